/*
 * Holds app-wide constants for the QR history and alarm screens, plus static helpers that other
 * classes call without an instance. setPreferenceQrcodeHistories joins a list into one string and
 * stores it in the default SharedPreferences under KEY_QRCODE_HISTORY.
 * getPreferenceQrcodeHistories splits that string back into a list, so the two must use the same
 * delimiter. setTimer schedules a PendingIntent with AlarmManager at an absolute wall-clock time,
 * choosing the call by Android version.
 */
package jp.mideren.sinchan2.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;

import jp.mideren.sinchan2.Sinchan2Application;

/**
 * アプリケーション共通クラス
 *
 */
public class Common {

	public static final String APP_TAG = "sinchan";

    /** パッケージ名 */
    public final static String PACKAGE_NAME = "jp.mideren.sinchan2";

    //QR機能 Start
    /** アラームに設定可能な最大数 */
    public static final int MAX_ALARM_SET_COUNT = 5;

    /** 最大QRCodeヒストリ保管数 */
    public static final int QRCODE_MAX_HISTORY_COUNT = 10;

    /** QRCodeロード間隔(ミリ秒) */
    public static final int QRCODE_READ_PERIOD = 3000;

    /** QRCodeロード間隔(ミリ秒) */
    public static final int QRCODE_READ_FIRST_PERIOD = 2000;

    /** 保存するQRCodeヒストリ キー名*/
    public static final String KEY_QRCODE_HISTORY = "QRCODE_HISTORY";
    /** 保存するQRCodeヒストリ キー初期値*/
    public static final String DEFAULT_QRCODE_HISTORY = null;

    //QR機能 End

    //アラーム画面 Start
    /** 鳴っている時間 (ミリ秒) */
    public static final long RING_TIME = 30 * 1000;

    /** スヌーズ時間 (ミリ秒 5分) */
    public static final long SNOOZE_PERIOD = 300 * 1000;

    /** バイブレーションパターン */
    public static final long[] VIBRATION_PATTERN = {1000, 1500 };

    /** 繰り返し鳴動回数 */
    public static final int MAX_RING_COUNT = 5;

    //アラーム画面 End

   /**
    * 共通メソッド
    */

    public static String getPkgName() {
    	Context context = Sinchan2Application.getInstance().getApplicationContext();
    	// The name from getPackageName is kept as the fallback, so if the PackageManager lookup
    	// throws, that name is returned unchanged.
    	String pkgName = context.getPackageName();
    	try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            pkgName = packageInfo.packageName;
        } catch (Exception e) {
        	//例外で処理は行わずパッケージ名を返却
        }

    	return pkgName;
    }

    //QR機能 Start

    /**
     * プリファレンスに保存されるQRCodeヒストリの取得
     * @return QRCode読み取り済みリスト
     */
    public static ArrayList<String> getPreferenceQrcodeHistories(Context context) {
    	ArrayList<String> qrcodeHistories = new ArrayList<String>();
    	// 保存済みのQRCodeヒストリを抽出
        SharedPreferences sharedPreferences
			= PreferenceManager.getDefaultSharedPreferences(context);
        String qrCodeTmp = sharedPreferences.getString(KEY_QRCODE_HISTORY, DEFAULT_QRCODE_HISTORY);
        // A missing key and an empty stored string both give an empty list, so callers never
        // receive null.
        if (qrCodeTmp != null && !qrCodeTmp.equals("")) {
        	// The delimiter is the two-character string written by setPreferenceQrcodeHistories,
        	// so an entry that itself contains it comes back as several entries.
        	String[] arrayStr = qrCodeTmp.split("¥t");// 区切り文字
        	qrcodeHistories = new ArrayList<String>(Arrays.asList(arrayStr));
        }
    	return qrcodeHistories;
    }

    /**
     * プリファレンスに保存するQRCodeヒストリを設定する。
     * @param qrcodeHistories QRCodeヒストリ
     */
    public static void setPreferenceQrcodeHistories(Context context, ArrayList<String> qrcodeHistories) {

    	// Stays null for a null or empty list, and getPreferenceQrcodeHistories reads a null value
    	// back as an empty list, so saving nothing clears the history.
    	String setHistories = null;
    	if (qrcodeHistories != null && qrcodeHistories.size() > 0) {
    		StringBuilder builder =  new StringBuilder();
    		for (String string : qrcodeHistories) {
    			builder.append(string).append("¥t");// 区切り文字
    		}
    		// Cuts the two-character delimiter appended after the last entry: for entries a and b
    		// the builder holds a¥tb¥t and the stored value is a¥tb.
    		setHistories = builder.substring(0, builder.length()-2);
    	}

    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.putString(KEY_QRCODE_HISTORY, setHistories);
    	// commit writes synchronously, so the history is stored before this method returns.
    	editor.commit();
    }
    //QR機能 End

    // タイマーセット関数
	public static void setTimer(AlarmManager am, Long mt,
			PendingIntent pi) {
		// From Lollipop the alarm is registered as an alarm clock, with the same PendingIntent
		// also used as its show intent. KitKat and later need setExact for exact delivery, and
		// older versions use plain set. mt is an absolute time in epoch milliseconds, matching
		// RTC_WAKEUP.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			am.setAlarmClock(new AlarmManager.AlarmClockInfo(mt, pi), pi);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			am.setExact(AlarmManager.RTC_WAKEUP, mt, pi);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, mt, pi);
		}
	}
}
