/*
 * Groups the app's constants: the authentication timeout of 5 * 60 = 300 seconds, preference file
 * names and keys, the string codes written under those keys, broadcast action names, wake lock
 * tags and an intent extra key. Fields in an interface are implicitly public, static and final, so
 * callers read them as SinConst.NAME. The code values overlap across groups ("1" is the
 * in-progress auth state, the error auth result and the ordinary message type), so a value only
 * has meaning together with the key it was stored under.
 */
package jp.mideren.sinchan2;

/**
 * 定数をまとめたインターフェース。
 */
public interface SinConst {

	/**
	 * 認証必要有効時間（単位：sec）
	 */
	static final int AUTH_TIMEOUT_SEC = 5 * 60;
	
	/**
	 * 認証フラグ受け渡し用キーワード
	 */
	static final String EXTRA_KEYWORD_AUTH_END_FLAG = "authendflag";
	
	/**
	 * プリファレンスファイル名（認証)
	 */
	static final String PREFERENCE_FILE_NAME_AUTH = "authstate";
	
	/**
	 * プリファレンスキー（認証フラグ設定）
	 */
	static final String PREFERENCE_KEY_WEB_AUTH_FLAG = "WEB_AUTH_FLAG";
	
	/**
	 * プリファレンスキー（トランID）
	 */
	static final String PREFERENCE_KEY_TRAN_ID = "TRAN_ID";

	/**
	 * プリファレンスキー（認証処理状態）
	 */
	static final String PREFERENCE_KEY_AUTH_STATE = "AUTH_STATE";

	/**
	 * プリファレンスキー（認証結果）
	 */
	static final String PREFERENCE_KEY_AUTH_RESULT = "AUTH_RESULT";

	/**
	 * プリファレンスキー（認証エラーメッセージ）
	 */
	static final String PREFERENCE_KEY_AUTH_MSG = "AUTH_MSG";

	/**
	 * プリファレンスキー（認証処理日時）
	 */
	static final String PREFERENCE_KEY_AUTH_DATETIME = "AUTH_DATETIME";

	/**
	 * プリファレンスキー（クッキー設定）
	 */
	static final String PREFERENCE_KEY_EXEC_0401 = "COOKIE_EXEC_0401";

	/**
	 * 認証処理状態：認証処理中
	 */
	static final String VALUE_AUTH_STATE_EXEC = "1";

	/**
	 * 認証処理状態：認証処理終了
	 */
	static final String VALUE_AUTH_STATE_END = "2";

	/**
	 * 認証結果：正常
	 */
	static final String VALUE_AUTH_RESULT_SUCCESS = "0";

	/**
	 * 認証結果：異常
	 */
	static final String VALUE_AUTH_RESULT_ERROR = "1";

	// メッセージ種別
	/**
	 * メッセージ種別コード：通常（ﾌﾟｯｼｭ）メッセージ
	 */
	static final String MESSAGE_TYPE_ORDINARY = "1";	// 通常メッセージ
	/**
	 * メッセージ種別コード：アラーム（ﾌﾟｯｼｭ）メッセージ
	 */
	static final String MESSAGE_TYPE_ALARM = "2";		// アラームメッセージ
	/**
	 * メッセージ種別コード：ニュース（ﾌﾟｯｼｭ）メッセージ
	 */
	static final String MESSAGE_TYPE_NEWS = "3";		// ニュースメッセージ
	/**
	 * メッセージ種別コード：カレンダー（ﾌﾟｯｼｭ）メッセージ（画像あり）
	 */
	static final String MESSAGE_TYPE_CAL_IMAGE = "4";	// カレンダメッセージ（画像あり）
	/**
	 * メッセージ種別コード：カレンダー（ﾌﾟｯｼｭ）メッセージ（画像なし）
	 */
	static final String MESSAGE_TYPE_CAL_NOIMAGE = "5";	// カレンダメッセージ（画像なし）
	
	/**
	 * ブロードキャストアクションの一意名称
	 */
	static final String ACTION_NAME_ALARM_RESET = SinConst.class.getPackage().getName() + ".ALARM_RESET";
	
	/**
	 * Built from this package's name, so it is "jp.mideren.sinchan2.EventAlarmAction".
	 * EventAlarmReceiver only acts on a broadcast whose action equals this string exactly, so
	 * whatever sends the broadcast must use the same constant.
	 */
	static final String ACTION_NAME_EVENT_ALARM_ACTION = SinConst.class.getPackage().getName() + ".EventAlarmAction";
	
	
	/**
	 * WakeLockのタグ名称（Reset用）
	 */
	static final String TAG_WAKELOCK_ALARM_RESET = SinConst.class.
			getPackage().getName() + ".AlarmReset";
	
	/**
	 * WakeLockのタグ名称（AlarmExecBroadcastReceiver用）
	 */
	static final String TAG_WAKELOCK_ALARM_CLOCK = SinConst.class.
			getPackage().getName() + ".AlarmClock";
	
	/**
	 * WakeLockのタグ名称（EventAlarmReceiver用）
	 */
	static final String TAG_WAKELOCK_ALARM_EVENT = SinConst.class.
			getPackage().getName() + ".AlarmEvent";

	/**
	 * WakeLockのタグ名称（AlarmExecService用）
	 */
	static final String TAG_WAKELOCK_ALARM_EXEC_SERVICE = SinConst.class.
			getPackage().getName() + ".AlarmExecServce";
	
	/**
	 * WakeLockのタグ名称（EventAlarmService用）
	 */
	static final String TAG_WAKELOCK_ALARM_EVENT_SERVICE = SinConst.class.
			getPackage().getName() + ".AlarmEventServce";
	
	/**
	 * The quoted strings, not the constant names, are what get written as preference keys.
	 * Changing a string makes values saved under the old key unreadable.
	 */
	static final String PREF_KEY_ALARM_TIME_HEIGHT = "ALARM_TIME_HIEGHT";
	/**
	 * Width key for the alarm time layout, stored alongside the height key above.
	 */
	static final String PREF_KEY_ALARM_TIME_WIDTH = "ALARM_TIME_WIDTH";
	/**
	 * Text size key for the alarm time layout.
	 */
	static final String PREF_KEY_ALARM_TIME_TEXT_SIZE = "ALARM_TIME_TEXT_SIZE";
	/**
	 * レイアウト情報保存用Preferenceファイル名
	 */
	static final String PREF_FILE_NAME_LAYOUT_INFO = "LayoutInfo";
	
	/**
	 * Intent extra key for the snooze count. AlarmExecBroadcastReceiver reads it as a String,
	 * drops the broadcast when it is absent, and passes it on unchanged to
	 * AlarmNotificationActivity.
	 */
	static final String KEY_SNOOZE_COUNT = "SNOOZE_COUNT";
}
