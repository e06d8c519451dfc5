/*
 * Re-registers stored event alarms that are not yet past. onCreate records the current date as
 * yyyyMMdd and time as HHmm once, then opens the event-alarm database. Each onStartCommand runs
 * mRunnable on a new thread and asks the system to redeliver the intent if the process is killed.
 * mRunnable reads all rows as one ';'-joined string, keeps entries at or after the recorded date
 * and minute, and registers each through EventAlarmManager. It then clears the application's
 * service-active flag, releases the timer-reset wake lock when setServiceActiveFlag returns false,
 * and stops the service.
 */
package jp.mideren.sinchan2.service;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import jp.mideren.sinchan2.EventAlarmManager;
import jp.mideren.sinchan2.Sinchan2Application;
import jp.mideren.sinchan2.database.EventAlarmDatabaseHelper;
import jp.mideren.sinchan2.util.Logger;

/**
 * イベントアラームを再設定するサービスクラス。
 */
public class EventAlarmResetService extends Service {
	/**
	 * Full class name, used as a prefix on log lines.
	 */
	private final String LOG_TAG = EventAlarmResetService.class.getName();

	/**
	 * DatabaseHelperのオブジェクト
	 */
	private EventAlarmDatabaseHelper mDatabaseHelper;

	/**
	 * SQLiteDatabase のオブジェクト
	 */
	private SQLiteDatabase mDatabase;

	/**
	 * 現在の年月日の文字列表現
	 */
	private String mNowDate;


	/**
	 * 現在の時分の文字列表現
	 */
	private String mNowTime;


	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * サービスの初期処理
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		Logger.i(LOG_TAG + " onCreate!");

		// 現在の年月日
		final Calendar beginTime = Calendar.getInstance();
		final SimpleDateFormat format_Date = new SimpleDateFormat("yyyyMMdd",
				Locale.JAPANESE);
		// Date and time are formatted from the same Calendar, so they describe one instant.
		// Because they are taken in onCreate, later starts of a running service compare against
		// that same instant.
		mNowDate = format_Date.format(beginTime.getTime());

		// 現在の時分
		final SimpleDateFormat format_Time = new SimpleDateFormat("HHmm",
				Locale.JAPANESE);
		mNowTime = format_Time.format(beginTime.getTime());

		// DBの初期化
		initDatabase();
		// Databaseの取得
		mDatabase = mDatabaseHelper.getWritableDatabase();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {

		Logger.d(LOG_TAG + " onStartCommand!");

		// 実処理スレッドの開始
		Thread thr = new Thread(null, mRunnable, "EventAlarmResetServiceThread");
		thr.start();
		Logger.d(LOG_TAG + "\u518d\u8a2d\u5b9a\u30b9\u30ec\u30c3\u30c9\u958b\u59cb\uff01");

		//サービスが強制終了された場合はIntentを再配信して再起動する
		return START_REDELIVER_INTENT;
}

	/**
	 * Databaseの初期処理を行う
	 */
	private void initDatabase() {
		Logger.i("init Database!");

		// DBを初期化
		try {
			mDatabaseHelper = new EventAlarmDatabaseHelper(this.getApplicationContext());

			// Opens a writable database once and closes it again to confirm access. On a null
			// result or any exception, the error is logged and stopSelf is called.
			SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
			if (db == null) {
				throw new Exception("eventalarm getReadableDatabase Failed!");
			} else {
				db.close();
			}

		} catch (Exception e) {
			Logger.e(LOG_TAG + " initDatabase: " + e.getMessage());
			Logger.e(LOG_TAG + " event alarm reset db initialize error!");
			stopSelf();
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		Logger.i("close database!");
		mDatabase.close();
		mDatabase = null;
		super.onDestroy();
	}

	/**
	 * 実際に発動する処理を記述する
	 */
	Runnable mRunnable = new Runnable() {
		public void run() {

			// Records come back joined with ';', e.g.
			// "date:20150715time:0015;date:20150716time:0730". An empty string means there are no
			// rows and nothing is registered.
			final String strTimes = mDatabaseHelper.selectAll(mDatabase);

			if (!(strTimes.isEmpty())) {
				//DBにレコードが存在しているので登録処理をする。

				// ";"で分けて配列に格納
				final String[] records = strTimes.split(";");
				String date;
				String time;
				int idxDate;
				int idxTime;
				for (String record : records) {
					// 既に時刻を過ぎた設定があれば、設定しない
					//recordの例：date:20150715time:0015

					idxDate = record.indexOf("date:") + 5; //date:の後ろの文字位置を取得
					// Adding 5 skips the prefix. For "date:20150715time:0015", idxDate is 5 and
					// date is "20150715", then idxTime is 18 and time is "0015".
					date = record.substring(idxDate, idxDate+8); // 文字位置からの8字
					idxTime = record.indexOf("time:") + 5; //time:の後ろの文字位置を取得
					time = record.substring(idxTime, idxTime+4); // 文字位置からの4字
					//日付チェック -> 時刻チェック
					if ((date.compareTo(mNowDate) > 0)
							|| (date.equals(mNowDate) && time.compareTo(mNowTime) >= 0)) {
						// 現在以降の日時設定のみアラーム設定する。過去時刻は設定しない。

						int year = Integer.parseInt(date.substring(0, 4));
						// The fixed-width digit strings above compare like numbers. With now at
						// 20150715 1230, an entry at 1230 the same day is kept and one at 1229 is
						// skipped. For "07", month is parsed as 7 and passed to addAlarm as is.
						int month = Integer.parseInt(date.substring(4, 6));
						int day = Integer.parseInt(date.substring(6, 8));
						int hour = Integer.parseInt(time.substring(0, 2));
						int min = Integer.parseInt(time.substring(2, 4));
						//アラーム登録
						EventAlarmManager eventAlarmManager = new EventAlarmManager(getApplicationContext());
						eventAlarmManager.addAlarm(year, month, day, hour, min, false);
					}
				}
			}

			final Sinchan2Application app = Sinchan2Application.getInstance();
			// Same wake-lock hand-off as in AlarmResetService: the timer-reset lock is released
			// only when the flag call returns false.
			final boolean isActive = app.setServiceActiveFlag(false);
			if (!isActive) {
				final android.os.PowerManager.WakeLock wakeLock = app
						.getWakeLockForTimerReset();
				wakeLock.release();
				app.setWakeLockForTimerReset(null);
				Logger.d("WakeLock release!");
			}
			Logger.d(LOG_TAG + "\u518d\u8a2d\u5b9a\u5b8c\u4e86\uff01");
			stopSelf();
		}
	};
}
