/*
 * Re-registers every stored alarm. onCreate opens the writable database and AlarmDao, and each
 * start runs mRunnable on a new thread. That thread loads all alarms ordered by sort_num ascending
 * and calls addAlarm on a fresh AlarmExecManager for each one. It then clears the application's
 * service-active flag and, when setServiceActiveFlag returns false, releases and clears the
 * application's timer-reset wake lock before stopping the service.
 */
package jp.mideren.sinchan2.service;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import java.util.ArrayList;

import jp.mideren.sinchan2.AlarmExecManager;
import jp.mideren.sinchan2.Sinchan2Application;
import jp.mideren.sinchan2.dao.AlarmDao;
import jp.mideren.sinchan2.data.Alarm;
import jp.mideren.sinchan2.database.DatabaseHelper;
import jp.mideren.sinchan2.util.Logger;

/**
 * 登録済みの全アラームを再設定するサービスクラス。
 */
public class AlarmResetService extends Service {
	/**
	 * DatabaseHelperのオブジェクト
	 */
	private DatabaseHelper mDatabaseHelper;

	/**
	 * SQLiteDatabase のオブジェクト
	 */
	private SQLiteDatabase mDatabase;

	/**
	 * AlarmDaoのオブジェクト
	 */
	private AlarmDao mAlarmDao;

	/**
	 * Filled by mRunnable from findAll; the empty list made in onCreate is replaced on each run.
	 */
	private ArrayList<Alarm> mArrayAllAlarms;



	/* (非 Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Logger.i("\u3053\u3053\uff1f");
		return null;
	}

	/* (非 Javadoc)
	 * サービスの初期処理
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		Logger.i("AlarmResetService onCreate!");
		//DBの初期化
		initDatabase();
		//Databaseの取得
		mDatabase = mDatabaseHelper.getWritableDatabase();
		mAlarmDao = new AlarmDao(mDatabase, getApplicationContext());
		mArrayAllAlarms = new ArrayList<Alarm>();
	}


	/**
	 * Each start begins a separate thread running mRunnable. The intent and startId are not used.
	 */
	public void onStart(Intent intent, int startId) {
		Logger.i("AlarmResetService onStart!");

		//実処理スレッドの開始
		Thread thr = new Thread(null, mRunnable, "AlarmResetServiceThread");
		thr.start();
		Logger.i("\u518d\u8a2d\u5b9a\u30b9\u30ec\u30c3\u30c9\u958b\u59cb\uff01");
	}




	/**
	 * Databaseの初期処理を行う
	 */
	private void initDatabase() {
		Logger.i("init Database!");

		// DBを初期化
		try {

			mDatabaseHelper = new DatabaseHelper (this.getApplicationContext());
			mDatabaseHelper.initializeDatabase();

			SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

			if (db == null) {
				throw new Exception("getReadableDatabase Failed!");
			} else {
				db.close();
			}

		} catch (Exception e) {
			Logger.e("initDatabase: " + e.getMessage());
			Logger.e("alarm reset db initialize error!");
			stopSelf();
		}
	}

	/* (非 Javadoc)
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
			mArrayAllAlarms = mAlarmDao.findAll("sort_num", "asc");
			// Every alarm is re-armed whether active or not. When one fires, AlarmExecService
			// stops without ringing if the alarm is inactive.
			for (Alarm alarm : mArrayAllAlarms) {
				 AlarmExecManager a_manager = new AlarmExecManager(AlarmResetService.this,alarm);
				 a_manager.addAlarm();
				 Logger.d("Alarm reset code= " + alarm.getCode());
			}

			final Sinchan2Application app = Sinchan2Application.getInstance();
			// The wake lock is released and cleared only when setServiceActiveFlag(false) returns
			// false. When it returns true, the lock is left as it is.
			final boolean isActive = app.setServiceActiveFlag(false);
			if (!isActive) {
				final android.os.PowerManager.WakeLock wakeLock = app
						.getWakeLockForTimerReset();
				wakeLock.release();
				app.setWakeLockForTimerReset(null);
				Logger.i("WakeLock release!");
			}
			Logger.i("\u518d\u8a2d\u5b9a\u5b8c\u4e86");
			// stopSelf without a start id stops the service even if another start arrived while
			// this thread ran.
			stopSelf();
			Logger.i("\u30b5\u30fc\u30d3\u30b9\u505c\u6b62");
		}
	};
}
