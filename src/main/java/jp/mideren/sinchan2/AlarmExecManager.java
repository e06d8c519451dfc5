/*
 * Schedules, snoozes and cancels one stored Alarm through AlarmManager, and decides whether that
 * alarm should ring today. Each scheduling method builds an Intent for AlarmExecService that
 * carries the alarm code. It wraps that Intent in a PendingIntent whose request code is the
 * numeric alarm code, then either hands it to Common.setTimer or cancels it. chkTodayAlarmDate
 * combines the application's holiday state with the alarm's holiday flag, repeat days and active
 * flag. Every method reads the Alarm given to the constructor.
 */
package jp.mideren.sinchan2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import jp.mideren.sinchan2.common.Common;
import jp.mideren.sinchan2.data.Alarm;
import jp.mideren.sinchan2.service.AlarmExecService;
import jp.mideren.sinchan2.util.Logger;

/**
 * アラーム実行管理クラス
 *
 */
public class AlarmExecManager {
    /** アプリ Context */
    private Context mContext;

    /** AlarmManager */
    private AlarmManager mAlarmManager;

    /** 設定されたアラーム */
    private Alarm mSetAlarm;

    /** ペンディングインテント */
    private PendingIntent mPendingIntent;

    /**
     * コンストラクタ
     * 新しく設定したアラームをセットする
     *
     * @param context
     * @param setAlarm
     */
    public AlarmExecManager(Context context, Alarm setAlarm){
        mContext = context;
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mSetAlarm = setAlarm;
        // mPendingIntent is replaced by each add, snooze or delete call, so it only reflects the
        // most recent one.
        mPendingIntent = null;

        Logger.i("Alarm Manager初期化完了");
    }

    /**
     * アラーム追加メソッド
     * 新しく設定したアラームをセットする
     */
    public void addAlarm(){
        Intent intent = new Intent(mContext, AlarmExecService.class);

        String code = mSetAlarm.getCode();
        if(code != null){
            intent.putExtra(mContext.getResources().getString(R.string.KEY_ALARM_CODE), code);
            // parseInt throws NumberFormatException when the code is not a decimal integer; a null
            // code goes to the else branch instead.
            int requestCode = Integer.parseInt(code); // リクエストコードはアラームコードを使用

            // The action takes part in PendingIntent matching but the extra does not, so delAlarm
            // sets the same action to find and cancel this alarm.
            intent.setAction( mContext.getString(R.string.CMD_NOTIFY));

            mPendingIntent = PendingIntent.getService(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Calendar set_calendar = getAlarmCalendar();

            Logger.d(System.currentTimeMillis() + "：現在秒");
            Logger.d(set_calendar.getTimeInMillis() + "ms");

            // Cancelling first removes any alarm already registered for this PendingIntent before
            // the new trigger time is scheduled.
            mAlarmManager.cancel(mPendingIntent);

            Common.setTimer(mAlarmManager, set_calendar.getTimeInMillis(), mPendingIntent);

            Logger.i("アラームセット完了！");
        }else{
            Logger.d("AlarmExecManager code not found! code=" + code);
        }
    }

    /**
     * スヌーズアラームを追加するメソッド
     */
    public void snoozeAlarm(){
        Intent intent = new Intent(mContext, AlarmExecService.class);

        String code = mSetAlarm.getCode();
        if(code != null){
            intent.putExtra(mContext.getResources().getString(R.string.KEY_ALARM_CODE), code);
            int requestCode = Integer.parseInt(code); // リクエストコードはアラームコードを使用

            // No action is set here, so this PendingIntent does not match the daily one from
            // addAlarm even though the request code is the same; FLAG_ONE_SHOT lets it fire only
            // once.
            mPendingIntent = PendingIntent.getService(mContext, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
            Calendar set_calendar = Calendar.getInstance();
            // Setting the millisecond field to SNOOZE_PERIOD replaces the current milliseconds,
            // and the lenient Calendar carries the excess into seconds and minutes, so the trigger
            // lands SNOOZE_PERIOD ms after the start of the current second.
            set_calendar.set(Calendar.MILLISECOND, (int) Common.SNOOZE_PERIOD); // 現在時刻に5分を加算（ミリ秒で加算）

            Logger.d(System.currentTimeMillis() + "：現在秒");
            Logger.d(set_calendar.getTimeInMillis() + "ms");

            Common.setTimer(mAlarmManager, set_calendar.getTimeInMillis(), mPendingIntent);

            Logger.i("スヌーズアラームセット完了！");
        }else{
            Logger.d("AlarmExecManager snoozeAlarm code not found! code=" + code);
        }

    }

    /**
     * アラーム削除メソッド
     * 設定したアラームを削除する
     */
    public void delAlarm(){
        Intent intent = new Intent(mContext, AlarmExecService.class);

        String code = mSetAlarm.getCode();
        if(code != null){
            intent.putExtra(mContext.getResources().getString(R.string.KEY_ALARM_CODE), code);
            int requestCode = Integer.parseInt(code); // リクエストコードはアラームコードを使用

            intent.setAction( mContext.getString(R.string.CMD_NOTIFY));
            // Rebuilt with the same class, action and request code as in addAlarm so that
            // AlarmManager.cancel matches the registered alarm.
            mPendingIntent = PendingIntent.getService(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            mAlarmManager.cancel(mPendingIntent);

            Logger.i("アラーム削除完了！");
        }else{
            Logger.d("AlarmExecManager delete code not found! code=" + code);
        }
    }

    /**
     * Returns the next occurrence of the alarm's hour and minute with seconds cleared. Example:
     * for a 07:30 alarm at 08:00, today's 07:30 is past, so one day is added and the result is
     * tomorrow at 07:30. At 07:30:20 the result also rolls to tomorrow, because 07:30:00 is
     * already earlier than now.
     */
    private Calendar getAlarmCalendar()
    {
        Calendar alm = Calendar.getInstance();
        alm.setTimeInMillis(mSetAlarm.getAlarmTimeMillis());

        // 設定 Calendar に今日の時分を設定
        Calendar set_calendar = Calendar.getInstance();
        set_calendar.set(Calendar.HOUR_OF_DAY, alm.get(Calendar.HOUR_OF_DAY));
        set_calendar.set(Calendar.MINUTE, alm.get(Calendar.MINUTE));
        set_calendar.set(Calendar.SECOND, 0);
        set_calendar.set(Calendar.MILLISECOND, 0);

        // 現在時刻より前の時刻であれば　一日分プラスする
        if(set_calendar.getTimeInMillis() < System.currentTimeMillis()){
            set_calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        return set_calendar;
    }

    /**
     * アラームの曜日コード（0=月曜）をCalendarのDAY_OF_WEEKに変換して返す
     *
     * @param alarm_day
     * @return
     */
    private int convertCalendarDayOfWeekInt(int alarm_day)
    {
        // Maps 0..5 to Calendar.MONDAY (2) through SATURDAY (7) and maps 6 to SUNDAY (1). Any
        // other input keeps 0, which equals no DAY_OF_WEEK value and so never matches.
        int ret_day = 0;
        switch (alarm_day)
        {
        case 0:
            ret_day = 2;
            break;
        case 1:
            ret_day = 3;
            break;
        case 2:
            ret_day = 4;
            break;
        case 3:
            ret_day = 5;
            break;
        case 4:
            ret_day = 6;
            break;
        case 5:
            ret_day = 7;
            break;
        case 6:
            ret_day = 1;
            break;
        }

        return ret_day;
    }

    /**
     * 今日、アラーム日付に該当するかをチェックする
     * @return
     */
    public boolean chkTodayAlarmDate()
    {
        Sinchan2Application app = Sinchan2Application.getInstance();

        // 今日が休日かどうかチェック
        boolean isHoliday = app.isHoliday();
        // On a holiday, an alarm whose holiday flag is off is rejected before the weekday check.
        Logger.d("chkTodayAlarmDate isHoliday=" + isHoliday);

        // 休日の場合、休日フラグをチェック
        if ((isHoliday) && (! mSetAlarm.getHolidayFlgToBoolean()))
        {
            Logger.i("Today is Holiday! not ring!");
            return false;
        }

        // アラーム日付をチェック
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);

        String[] repeatArray  = mSetAlarm.getRepeatCodeToArray();
        // With no repeat days the alarm is one-shot, so the answer is just its active flag; for
        // repeating alarms the active flag is not consulted here.
        if ((repeatArray == null) || (repeatArray.length == 0) || repeatArray[0].equals("")){
            return mSetAlarm.getActiveFlgToBoolean();
        }

        for(int i = 0; i < repeatArray.length; i++){
            // Integer.valueOf throws NumberFormatException on a non-numeric entry. Example: entry
            // "0" maps to Calendar.MONDAY and matches only when today is Monday.
            if (convertCalendarDayOfWeekInt(Integer.valueOf(repeatArray[i])) == day){
                return true;
            }
        }

        return false;
    }

}
