/*
 * When started, takes a partial wake lock and, on a new thread, checks the event-alarm database
 * for an entry matching the current date and minute. A match deletes that entry and broadcasts the
 * event-alarm action. Either way the lock is released and the service stops. onCreate opens the
 * writable database that dateCheck and onDestroy use.
 */
package jp.mideren.sinchan2.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.PowerManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.mideren.sinchan2.SinConst;
import jp.mideren.sinchan2.database.EventAlarmDatabaseHelper;
import jp.mideren.sinchan2.util.Logger;
import jp.mideren.sinchan2.util.TextUtil;

public class EventAlarmService extends Service {

	private EventAlarmDatabaseHelper eventAlarmDbHelper;
	private SQLiteDatabase db;
	/**
	 * Acquired in onStart and released by mRunnable on both of its paths.
	 */
	private PowerManager.WakeLock mWakeLock;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

		eventAlarmDbHelper = new EventAlarmDatabaseHelper(getApplicationContext());
		db = eventAlarmDbHelper.getWritableDatabase();
	}

	@Override
	public void onDestroy() {
		db.close();
		super.onDestroy();
	}

	public void onStart(Intent intent, int startId) {
		//WAKELOCKの取得
        PowerManager powerManager = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // Taken before the thread starts so the CPU stays awake through the lookup and the
        // broadcast.
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, SinConst.TAG_WAKELOCK_ALARM_EVENT_SERVICE);
        mWakeLock.acquire();

        Thread thr = new Thread(null, mRunnable, "EventAlarmServiceThread");
		thr.start();
	}

	Runnable mRunnable = new Runnable() {
		public void run() {

			// DBに検索クエリを実行
			final boolean isFlag = dateCheck();

			if (!isFlag)
			{
				mWakeLock.release();
				// No match: release the lock and stop without broadcasting.
				stopSelf();
			}
			else
			{
				Intent eventAlarmBroadcast = new Intent();
				eventAlarmBroadcast.setAction(SinConst.ACTION_NAME_EVENT_ALARM_ACTION);
				// The broadcast carries only the action, with no extras.
				sendBroadcast(eventAlarmBroadcast);
				mWakeLock.release();
				stopSelf();
			}
		}
	};

	/**
	 * 起動時刻(年月日)を取得し、DBでの適合検索を行う
	 * @return 結果 該当あり：true ／ 該当なし：false
	 */
	private boolean dateCheck() {
		boolean result = false;

		// searchDate is today as yyyyMMdd. searchTime is characters 8 to 11 of yyyyMMddHHmmss, the
		// HHmm part; e.g. 20150715001530 gives "0015".
		final String searchDate = formatDate(TextUtil.getDate());
		final String searchTime = formatDateTime(TextUtil.getDatetime()).substring(8, 12);

		// The lookup uses today's date and this minute.
		final String dateData = eventAlarmDbHelper.eventAlarmSelectDate(db, searchDate, searchTime);

		Logger.i("searchDate:" + searchDate);
		Logger.i("searchTime:" + searchTime);
		Logger.i("dataTime:" + dateData);

		// Matches when dateData occurs inside today's date, e.g. "20150715" in "20150715". An
		// empty dateData means no row for this minute.
		if (!dateData.equals("") && searchDate.indexOf(dateData) != -1) {
			// 日付情報を除去
			eventAlarmDbHelper.delBydateTime(db, searchDate, searchTime);
			// delBydateTime gets the same date and minute that were used for the lookup.
			result = true;
		}
		return result;
	}

	/**
	 * Date型からString型(yyyyMMdd形式)に変換する。
	 * @param d 変更する日付
	 * @return 日付 (String型)
	 */
	private String formatDate(Date d) {
		// The default time zone applies; Locale.JAPANESE only sets the locale used for formatting.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.JAPANESE);
		return sdf.format(d);
	}

	/**
	 * Date型からString型(yyyyMMddHHmmss形式)に変換する。
	 * @param d 変更する時刻
	 * @return 日付時刻 (String型)
	 */
	private String formatDateTime(Date d) {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPANESE);
		return sdf.format(d);
	}

}
