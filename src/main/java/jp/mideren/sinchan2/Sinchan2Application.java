/*
 * Application subclass that acts as the process-wide holder of shared state. onCreate stores the
 * instance in a static field so broadcast receivers can reach it through getInstance(), and
 * onTerminate clears it. The object holds a HolidayManager for holiday queries, a synchronized
 * service-active flag, three wake lock slots and two progress dialog slots. The receivers create a
 * wake lock, store it here and then acquire it, so other code can later find the same lock object
 * here.
 */
package jp.mideren.sinchan2;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;

import jp.mideren.sinchan2.holiday.HolidayManager;

/**
 * アプリケーション共通クラス。<br>
 * Application クラスをmanifestへ登録し、
 * 当クラスを利用することにより、
 * アプリケーションコンテキストのように使用できる。
 */
public final class Sinchan2Application extends Application {

	/**
	 * このアプリケーションのインスタンス
	 */
	private static Sinchan2Application instance = null;
	/**
	 * 祝日データを管理するクラス
	 */
	private HolidayManager holidayManager = null;
	
    /**
     * サービス動作フラグ
     */
    private boolean	mServiceActiveFlag = false;
    
    /**
     * 以下WakeLockのシングルトン
     */
    private PowerManager.WakeLock mObjWakeLockForTimerReset = null;	// リセット用
    /**
     * Filled by AlarmExecBroadcastReceiver just before it acquires the lock.
     */
    private PowerManager.WakeLock mObjWakeLockForAlarmClock = null;	// AlarmExecBroadcastReceiver用
    /**
     * Filled by EventAlarmReceiver just before it acquires the lock.
     */
    private PowerManager.WakeLock mObjWakeLockForEventAlarm = null;	// EventAlarmReceiver用
    
    /**
     * プログレスダイアログ設定
     * プログレスダイアログのシングルトン(Main/Alarm用）
     */
    private CustomProgressDialog mMainProgressDialog = null;
    /**
     * Dialog slots are plain fields with no synchronization, so they are meant to be read and
     * written from the UI thread.
     */
    private CustomProgressDialog mAlarmProgressDialog = null;
    
	/**
	 * Returns the object stored by onCreate. It is null before onCreate runs and after
	 * onTerminate.
	 */
	public static Sinchan2Application getInstance(){
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Clearing and then storing leaves the static field pointing at this newly created
		// Application object.
		removeInstance();
		saveInstance();

		// 休日取得のインスタンスを作成
		holidayManager = new HolidayManager();
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		removeInstance();
	}

	/**
	 * 休日取得の要求を行う。
	 */
	public void requestHoliday(){
		// HolidayManager is normally created in onCreate. This guard rebuilds it if the field is
		// somehow null, so requestHoliday never dereferences null.
		if (holidayManager == null) {
			// 万一nullの場合、念のため再度生成
			holidayManager = new HolidayManager();
		}
		holidayManager.requestHoliday();
	}

	/**
	 * 休日かどうかを返す。
	 * @return true：休日/false:休日ではない
	 */
	public boolean isHoliday(){
		// Defaults to false. If holidayManager is null or isHoliday throws anything at all, the
		// Throwable is swallowed and the day is treated as a non-holiday.
		boolean result = false;
		try {
			result = holidayManager.isHoliday();
		} catch (Throwable e) {
			// 取得できない場合はfalseを返す。
		}
		return result;
	}

	/**
	 * このアプリケーションのプリファレンスを取得
	 */
	public SharedPreferences getSharedPreferences() {
        // The preference file name comes from a string resource. This no-argument overload is
        // separate from the framework's getSharedPreferences(String, int), which it delegates to.
        String PREFERENCE_NAME = getResources().getString(R.string.PREFERENCE_NAME);
		// MODE_PRIVATE keeps the file readable only by this app.
		return getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	private void removeInstance() {
		instance = null;
	}

	private void saveInstance() {
		instance = this;
	}
    
    /**
     * サービス動作フラグ設定
    *
    * @return 設定前のフラグ
    */
   public synchronized boolean setServiceActiveFlag(boolean flg)
   {
       // Get-and-set under the object's lock. The caller receives the old value, which works as a
       // test-and-set: with the flag false, setServiceActiveFlag(true) returns false and leaves
       // the flag true.
       boolean result = mServiceActiveFlag;
       mServiceActiveFlag = flg;
       return result;
   }
   

   /**
    *  WakeLockのオブジェクトをセット(リセット用）
    */
   public void setWakeLockForTimerReset(PowerManager.WakeLock wl)
   {
       // Only the reference is kept. Acquiring and releasing the lock is up to the caller, and
       // each call overwrites the previously stored lock.
       mObjWakeLockForTimerReset = wl;
   }

   /**
    *  WakeLockのオブジェクトを取得(リセット用）
    */
   public PowerManager.WakeLock getWakeLockForTimerReset()
   {
       return mObjWakeLockForTimerReset;
   }
   
   /**
    *  WakeLockのオブジェクトをセット(for BroadcastReceiver 用）
    */
   public void setWakeLockForAlarmClock(PowerManager.WakeLock wl)
   {
       // Overwrites any lock stored by an earlier alarm broadcast.
       mObjWakeLockForAlarmClock = wl;
   }

   /**
    *  WakeLockのオブジェクトを取得(for BroadcastReceiver 用）
    */
   public PowerManager.WakeLock getWakeLockForAlarmClock()
   {
       return mObjWakeLockForAlarmClock;
   }
   
   /**
    *  WakeLockのオブジェクトをセット(for EventBroadcastReceiver 用）
    */
   public void setWakeLockForEventAlarm(PowerManager.WakeLock wl)
   {
       // Overwrites any lock stored by an earlier event alarm broadcast.
       mObjWakeLockForEventAlarm = wl;
   }
   
   /**
    *  WakeLockのオブジェクトを取得(for EventBroadcastReceiver 用）
    */
   public PowerManager.WakeLock getWakeLockForEventAlarm()
   {
       return mObjWakeLockForEventAlarm;
   }
   
   /**
    * Main画面ProgressDialog設定
    * 
    * @param objProgressDialog
    */
   public void setMainProgressDialog(CustomProgressDialog objProgressDialog)
   {
	   // Replaces the previous reference without dismissing that dialog.
	   mMainProgressDialog = objProgressDialog;
   }

   /**
    * Main画面ProgressDialog取得
    * 
    * @return ProgressDialog
    */
   public CustomProgressDialog getMainProgressDialog()
   {
       return mMainProgressDialog;
   }
   
   /**
    * Alarm画面ProgressDialog設定
    * 
    * @param objProgressDialog
    */
   public void setAlarmProgressDialog(CustomProgressDialog objProgressDialog)
   {
	   mAlarmProgressDialog = objProgressDialog;
   }

   /**
    * Alarm画面ProgressDialog取得
    * 
    * @return ProgressDialog
    */
   public CustomProgressDialog getAlarmProgressDialog()
   {
       return mAlarmProgressDialog;
   }
}
