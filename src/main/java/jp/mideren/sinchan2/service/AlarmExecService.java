/*
 * Handles one fired alarm per start. It takes the alarm code from the start intent, holds a
 * partial wake lock, and on a single background thread looks the alarm up, re-arms it if it
 * repeats, and decides whether it rings today. If it rings, it updates a stored snooze counter and
 * broadcasts the notify command. onCreate opens the writable database and builds the AlarmDao
 * before any start is handled, and onDestroy stops the executor and closes that database. Each
 * queued task copies its own code, wake lock and start id into shared fields just before running
 * mRunnable, whose three outcomes each release that lock and stop with that start id.
 */
package jp.mideren.sinchan2.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.mideren.sinchan2.AlarmExecManager;
import jp.mideren.sinchan2.R;
import jp.mideren.sinchan2.SinConst;
import jp.mideren.sinchan2.dao.AlarmDao;
import jp.mideren.sinchan2.data.Alarm;
import jp.mideren.sinchan2.database.DatabaseHelper;
import jp.mideren.sinchan2.util.Logger;

/**
 * AlarmExecManagerを通じて呼びだされ、
 * 通知画面起動のブロードキャストを送信する。
 *
 */
public class AlarmExecService extends Service {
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
	 * WakeLockオブジェクト
	 */
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Values for the task now running, written on the executor thread. Because the executor runs
	 * one task at a time, a later start cannot replace them while an earlier run is still using
	 * them.
	 */
	private String mAlarmCode;
	/**
	 * The alarm row found for mAlarmCode, or null when the code has no row.
	 */
	private Alarm mAlarm;
	private int mStartId;

	/**
	 * Runs the starts one after another, each with its own alarm code, wake lock and start id.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	/* (非 Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can be started but not bound.
		return null;
	}

	/* (非 Javadoc)
	 * サービスの初期処理
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		Logger.i("AlarmExecService onCreate!");
		//DBの初期化
		initDatabase();
		//Databaseの取得
		mDatabase = mDatabaseHelper.getWritableDatabase();
		// mRunnable reads alarms through this DAO over the writable database opened just above, so
		// it must exist before any start runs.
		mAlarmDao = new AlarmDao(mDatabase, getApplicationContext());
	}

	/***
	 * アラームコードを受け取り、WakeLockを取得して実処理スレッドを開始する。
	 */
	public void onStart(Intent intent, final int startId) {
		Logger.i("AlarmExecService onStart!");
		// A null intent, or a missing or empty code, only logs. No wake lock is taken and stopSelf
		// is not called.
		if(intent != null){
			final String alarmCode = intent.getStringExtra(getString(R.string.KEY_ALARM_CODE));
			if(alarmCode == null || alarmCode.equals("")){
				Logger.e("exec alarm code none.... not running.");
			}else{
				Logger.d("AlarmExecService alarm_code: " +  alarmCode);

				//WAKELOCKの取得
		        PowerManager powerManager = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
		        // The lock is acquired here on the calling thread, before the task is queued, so
		        // the CPU stays awake while the task waits in the queue and while it runs.
		        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, SinConst.TAG_WAKELOCK_ALARM_EXEC_SERVICE);
		        wakeLock.acquire();

		        //実処理スレッドの開始
				mExecutor.execute(new Runnable() {
					public void run() {
						mAlarmCode = alarmCode;
						mWakeLock = wakeLock;
						mStartId = startId;
						mRunnable.run();
					}
				});
				Logger.i("\u30b9\u30ec\u30c3\u30c9\u958b\u59cb\uff01");
			}
		}
	}

	/**
	 * Databaseの初期処理を行う
	 */
	private void initDatabase() {
		Logger.i("init Database!");

		// DBを初期化
		try {

			// initializeDatabase runs first. A readable database is then opened once and closed to
			// confirm it can be opened, and a null result is turned into an exception.
			mDatabaseHelper = new DatabaseHelper(this.getApplicationContext());
			mDatabaseHelper.initializeDatabase();

			SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

			if (db == null) {
				throw new Exception("getReadableDatabase Failed!");
			} else {
				db.close();
			}

		} catch (Exception e) {
			Logger.e("initDatabase: " + e.getMessage());
			//継続のしようがないのでWakeLock開放後即Service停止する。
			if (mWakeLock != null) {
				mWakeLock.release();
			}
			Logger.e("alarm exec db initialize error!");
			stopSelf();
		}
	}

	/* (非 Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		Logger.i("close database!");
		// shutdown refuses new tasks, but tasks that were already submitted are still run.
		mExecutor.shutdown();
		mDatabase.close();
		mDatabase = null;
		super.onDestroy();
	}

	/**
	 * 実際に発動する処理を記述する
	 */
	Runnable mRunnable = new Runnable() {
		public void run() {
			// Reads the alarm code, wake lock and start id that this start's task stored.
			mAlarm = mAlarmDao.findByCode(mAlarmCode);
			// An unknown code has nothing to ring. stopSelf(mStartId) stops the service only if no
			// later start has arrived, so queued starts are not cut off.
			if (mAlarm == null) {
			 Logger.d("exec Alarm none not running.  code: " + mAlarmCode);
			 //WAKELOCKの開放
			 mWakeLock.release();
			 stopSelf(mStartId);
			} else if (mAlarm.getActiveFlgToBoolean() == false) {
				//無効なアラーム
				Logger.d("exec Alarm none not running.  code: " + mAlarmCode);
				//WAKELOCKの開放
				mWakeLock.release();
				stopSelf(mStartId);
			}else{
				AlarmExecManager alarmExecManager = new AlarmExecManager(AlarmExecService.this,mAlarm);
				//繰り返し設定が入っている場合のみアラームを再設定する必要がある。
				String repeat = mAlarm.getRepeatCode();
				// A non-null, non-empty repeat code marks a repeating alarm. It is re-armed before
				// the today check, so it keeps its next occurrence even on days it does not ring.
				if(repeat != null && repeat.isEmpty() == false){
					//繰り返しアラームの場合はここでアラームを再設定する
					alarmExecManager.addAlarm();
				}

				// If the alarm is not due today, the lock is released and this start stops without
				// any broadcast.
				if(alarmExecManager.chkTodayAlarmDate() == false){
					//今日は鳴らさない
					Logger.i("Today not ring alarm  repeat:" + mAlarm.getRepeatCode());
					//WAKELOCKの開放
					mWakeLock.release();
					stopSelf(mStartId);
				}else{


				Logger.i("Today ring alarm  repeat:"   + mAlarm.getRepeatCode());

				//スヌーズ系判定
				int snoozeCount = 0;
				if(mAlarm.getSnoozeFlgToBoolean()){
					//SNOOZEが使用されている場合にいまのSNOOZE回数を判定する必要がある。
					SharedPreferences pref =  AlarmExecService.this.getSharedPreferences(getString(R.string.FILE_NAME_PREFERENCE), Context.MODE_PRIVATE);
					// Example: a scheduled ring stores 0 and sends 0. Each snooze ring reads the
					// stored count and adds one, so the first and second snoozes after it send 1
					// and 2. With snooze off, 0 is sent and the stored count is left unchanged.
					if(mAlarm.isScheduleAction()){
						//予定どおりのアラームの場合は回数をリセットする
						pref.edit().putInt("SNOOZE_COUNT", 0).commit();
					}else{
						//スヌーズアラームの場合はカウントアップ処理のみ
						int cnt = pref.getInt("SNOOZE_COUNT",0);
						cnt = cnt + 1;
						pref.edit().putInt("SNOOZE_COUNT", cnt).commit();
						snoozeCount = cnt;
					}
				}


				//通知画面を表示させるためにブロードキャストを送信する
				 Intent alarmBroadcast = new Intent();
				 alarmBroadcast.setAction(getString(R.string.CMD_NOTIFY));
				 alarmBroadcast.putExtra(AlarmExecService.this.getString(R.string.KEY_ALARM_CODE), mAlarmCode);
				 // The count goes out as a string, e.g. "2", not as an int extra.
				 alarmBroadcast.putExtra("SNOOZE_COUNT", "" + snoozeCount);

				// Activityから呼び出されるのに必要なフラグを立てる
				 alarmBroadcast.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				 // The lock is released and the start stopped only after the broadcast is sent, so
				 // the device stays awake until then.
				 sendBroadcast(alarmBroadcast);

				 //WAKELOCKの開放
				 mWakeLock.release();
				 Logger.i("\u901a\u77e5\u753b\u9762\u8d77\u52d5\u30e1\u30c3\u30bb\u30fc\u30b8\u9001\u3063\u305f");
				 stopSelf(mStartId);
				 Logger.i("\u30b5\u30fc\u30d3\u30b9\u505c\u6b62");
				}
			}
		}
	};
}
