/*
 * For broadcasts whose action equals SinConst.ACTION_NAME_EVENT_ALARM_ACTION, this receiver stores
 * and acquires a partial wake lock in the application's event slot. It then starts
 * EventAlarmNotificationActivity.
 */
package jp.mideren.sinchan2.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import jp.mideren.sinchan2.EventAlarmNotificationActivity;
import jp.mideren.sinchan2.SinConst;
import jp.mideren.sinchan2.Sinchan2Application;

/**
 * イベントアラーム通知Activity起動用クラス。
 */
public class EventAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(SinConst.ACTION_NAME_EVENT_ALARM_ACTION.equals(intent.getAction()))
		{
			//===CPU動作許可　の設定
			PowerManager objPowerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock  objWakeLock = objPowerManager.newWakeLock(
					(PowerManager.PARTIAL_WAKE_LOCK
					| PowerManager.ON_AFTER_RELEASE),
					SinConst.TAG_WAKELOCK_ALARM_EVENT);
			Sinchan2Application objApplication = Sinchan2Application.getInstance();
			objApplication.setWakeLockForEventAlarm(objWakeLock);
			objWakeLock.acquire();
			
			// NotificationActivityに飛ぶ
			Intent activityIntent = new Intent(context, EventAlarmNotificationActivity.class);
			// No extras from the incoming intent are passed on. NEW_TASK is needed because a
			// receiver's context is not an activity.
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
									Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(activityIntent);
			
		}

	}

}
