/*
 * On boot, time zone, time or date changes, or the app's own ALARM_RESET action, this receiver
 * sets the application's service-active flag to true. It then stores and acquires a partial wake
 * lock and starts both AlarmResetService and EventAlarmResetService to reschedule alarms.
 */
package jp.mideren.sinchan2.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import jp.mideren.sinchan2.SinConst;
import jp.mideren.sinchan2.Sinchan2Application;
import jp.mideren.sinchan2.service.AlarmResetService;
import jp.mideren.sinchan2.service.EventAlarmResetService;
import jp.mideren.sinchan2.util.Logger;

/**
 * アラームリセットブロードキャストレシーバ。
 * 起動完了や時刻変更時にアラームの再設定サービスを起動する。
 */
public class AlarmResetBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d("AlarmResetBroadcastReceiver onReceive action: " + intent.getAction());
		Log.i("sinchan", "リセット用レシーバー？");
		// アクションの取得
		String action= intent.getAction();
		if(Intent.ACTION_BOOT_COMPLETED.equals(action) // start up
				|| Intent.ACTION_TIMEZONE_CHANGED.equals(action)	// OS time change
		       	|| Intent.ACTION_TIME_CHANGED.equals(action)
		       	|| Intent.ACTION_DATE_CHANGED.equals(action)
				|| SinConst.ACTION_NAME_ALARM_RESET.equals(action))
		{
			Log.i("sinchan", "リセット用レシーバー内きた action:" + action);
			
			//===CPU動作許可　の設定
			PowerManager objPowerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock  objWakeLock = objPowerManager.newWakeLock(
					(PowerManager.PARTIAL_WAKE_LOCK
					| PowerManager.ON_AFTER_RELEASE),
					SinConst.TAG_WAKELOCK_ALARM_RESET);
			Sinchan2Application objApplication = Sinchan2Application.getInstance();

			// The previous flag value is discarded, so this sets the flag unconditionally.
			objApplication.setServiceActiveFlag(true);
			
			// Stored before acquire, in the reset slot shared with other code through the
			// application object.
			objApplication.setWakeLockForTimerReset(objWakeLock);
			objWakeLock.acquire();
	
			Intent intentServce = new Intent(context, AlarmResetService.class);
			// Both services are started from the same broadcast, one after the other.
			context.startService(intentServce);
	
			Intent intenteventService = new Intent(context, EventAlarmResetService.class);
			context.startService(intenteventService);
		}
	}
	
}
