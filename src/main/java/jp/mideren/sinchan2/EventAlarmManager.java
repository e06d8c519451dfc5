/*
 * Schedules and cancels one-time triggers of EventAlarmService at a given date and minute.
 * addAlarm and rejectAlarm both build a Calendar in the default time zone and get the
 * PendingIntent through getPendingIntent. That request code depends only on the trigger time, so
 * cancelling with the same date and time matches the scheduled alarm. The last PendingIntent built
 * is kept for stopAlarm.
 */
package jp.mideren.sinchan2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.Calendar;

import jp.mideren.sinchan2.common.Common;
import jp.mideren.sinchan2.service.EventAlarmService;
import jp.mideren.sinchan2.util.Logger;

/**
 * スケジュールアラームの追加、解除を行うクラス
 *
 */
public class EventAlarmManager {
    /**
     * Holds the PendingIntent from the latest addAlarm or rejectAlarm call and stays null until
     * one of them runs.
     */
    private PendingIntent mAlarmSender;
    Context c;
    AlarmManager am;

    /**
     * コンストラクタ
     * @param c
     */
    public EventAlarmManager(Context c){
        this.c = c;
        am = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * アラーム追加メソッド（オーバーロード）
     *
     * @param alarmYear
     * @param alarmMonth
     * @param alarmDay
     * @param alarmHour
     * @param alarmMinute
     */
    public void addAlarm(
            int alarmYear,
            int alarmMonth,
            int alarmDay,
            int alarmHour,
            int alarmMinute){
        // This overload always shows the confirmation toast.
        addAlarm(alarmYear, alarmMonth, alarmDay, alarmHour, alarmMinute, true);
    }

    /**
     * アラーム追加メソッド
     * 設定日時に通知
     *
     * @param alarmYear
     * @param alarmMonth
     * @param alarmDay
     * @param alarmHour
     * @param alarmMinute
     * @param isDisplayMessage
     */
    public void addAlarm(
            int alarmYear,
            int alarmMonth,
            int alarmDay,
            int alarmHour,
            int alarmMinute,
            boolean isDisplayMessage){

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.YEAR, alarmYear);
        // Callers pass months 1 to 12. Example: month 3, day 15, 9, 5 becomes Calendar.MONTH 2 at
        // 09:05:00.000. Seconds and milliseconds are cleared so rejectAlarm rebuilds the same
        // millisecond value.
        cal.set(Calendar.MONTH, alarmMonth - 1); // JAVA.UTILのMONTHは0が1月なので-1する
        cal.set(Calendar.DAY_OF_MONTH, alarmDay);
        cal.set(Calendar.HOUR_OF_DAY, alarmHour);
        cal.set(Calendar.MINUTE, alarmMinute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        if(isDisplayMessage){
            Toast.makeText(c, c.getString(R.string.TEXT_SET_ALARM_MESSAGE), Toast.LENGTH_LONG).show();
        }

        mAlarmSender = getPendingIntent(cal);
        Common.setTimer(am, cal.getTimeInMillis(), mAlarmSender);

        Logger.i("設定日時：" + alarmYear + "/" + alarmMonth + "/" + alarmDay + " " + alarmHour + ":" + alarmMinute);

        Logger.i("スケジュールアラームセット完了");

    }

    /**
     * アラーム解除メソッド
     * 設定日時のアラームを解除する
     *
     * @param alarmYear
     * @param alarmMonth
     * @param alarmDay
     * @param alarmHour
     * @param alarmMinute
     */
    public void rejectAlarm(
            int alarmYear,
            int alarmMonth,
            int alarmDay,
            int alarmHour,
            int alarmMinute){

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.YEAR, alarmYear);
        // Built field by field exactly as in addAlarm, so the same arguments give the same
        // millisecond value and therefore the same PendingIntent.
        cal.set(Calendar.MONTH, alarmMonth - 1); // JAVA.UTILのMONTHは0が1月なので-1する
        cal.set(Calendar.DAY_OF_MONTH, alarmDay);
        cal.set(Calendar.HOUR_OF_DAY, alarmHour);
        cal.set(Calendar.MINUTE, alarmMinute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Unlike addAlarm, the deletion toast is always shown.
        Toast.makeText(c, c.getString(R.string.TEXT_DELETED_ALARM_MESSAGE), Toast.LENGTH_LONG).show();

        mAlarmSender = getPendingIntent(cal);

        am.cancel(mAlarmSender);

        Logger.i(cal.getTimeInMillis() + "ms");

        Logger.i("スケジュールアラーム解除完了");
    }

    /**
     * 最後に設定・解除したアラームを取り消す
     */
    public void stopAlarm(){
        Logger.i("");
        am.cancel(mAlarmSender);
    }

    private PendingIntent getPendingIntent(Calendar cal){

        Intent intent = new Intent(c, EventAlarmService.class);
        // The request code is the hash of the decimal millisecond string, so it depends only on
        // the trigger time; the Intent has no action or extras, which leaves the request code as
        // the only thing that separates alarms.
        int code = String.valueOf(cal.getTimeInMillis()).hashCode();
        // FLAG_UPDATE_CURRENT returns the existing PendingIntent for the same code and Intent,
        // which lets am.cancel find the scheduled one.
        PendingIntent pendingIntent = PendingIntent.getService(c, code, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }
}
