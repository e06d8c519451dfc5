/*
 * Handles the broadcast whose action equals the CMD_NOTIFY string resource. Both the alarm code
 * and snooze count extras are required; if either is missing, the receiver logs and returns.
 * Otherwise it creates a partial wake lock, stores it in Sinchan2Application, acquires it with no
 * timeout, and starts AlarmNotificationActivity with both extras copied over.
 */
package jp.mideren.sinchan2.broadcastreceiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import jp.mideren.sinchan2.AlarmNotificationActivity;
import jp.mideren.sinchan2.R;
import jp.mideren.sinchan2.SinConst;
import jp.mideren.sinchan2.Sinchan2Application;
import jp.mideren.sinchan2.util.Logger;

/**
 * アラーム通知を受信し、アラーム通知Activityを起動するクラス。
 */
public class AlarmExecBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	@SuppressLint("Wakelock")
	public void onReceive(Context context, Intent intent) {
		Logger.d("AlarmExecBroadcastReceiver onReceive action: " + intent.getAction());
		
		if (context.getResources().getString(R.string.CMD_NOTIFY).equals(intent.getAction())) {
			Logger.i("AlarmExecBroadcastReceiver action: " + intent.getAction());
			
			// アラームコードの取得
			String alarm_code = intent.getStringExtra(
					context.getResources().getString(R.string.KEY_ALARM_CODE));
			
			if(alarm_code == null){
				Logger.d("AlarmExecBroadcastReveiver code is Null!");
				return;
			}
			String countSnooze = intent.getStringExtra(SinConst.KEY_SNOOZE_COUNT);
			if(countSnooze == null){
				Logger.d("AlarmExecBroadcastReveiver snooze count is Null!");
				return;
			}
			Logger.i("AlarmExecBroadcastReceiver getAlarmCode: " + alarm_code);
			
			//===CPU動作許可　の設定
			PowerManager objPowerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			// PARTIAL_WAKE_LOCK keeps the CPU running while the screen may stay off.
			// ON_AFTER_RELEASE resets the user-activity timer when the lock is released.
			PowerManager.WakeLock  clockWakeLock = objPowerManager.newWakeLock(
					(PowerManager.PARTIAL_WAKE_LOCK
					| PowerManager.ON_AFTER_RELEASE),
					SinConst.TAG_WAKELOCK_ALARM_CLOCK);
			Sinchan2Application objApplication = Sinchan2Application.getInstance();
			// The lock is stored before acquire, so code that later reads it from the application
			// gets the same object.
			objApplication.setWakeLockForAlarmClock(clockWakeLock);
			clockWakeLock.acquire();
			
			// アラーム通知Activityの立ち上げ
			Intent notification = new Intent(context, AlarmNotificationActivity.class);
			notification.putExtra(
					context.getResources().getString(R.string.KEY_ALARM_CODE), alarm_code);
			notification.putExtra(SinConst.KEY_SNOOZE_COUNT, countSnooze);
			// NEW_TASK is required when starting an activity from a receiver's non-activity
			// context. CLEAR_TOP clears activities above an existing instance of
			// AlarmNotificationActivity in that task.
			notification.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(notification);
		}
	}
}
