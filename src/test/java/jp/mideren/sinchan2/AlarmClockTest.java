/*
 * Robolectric tests that drive the alarm clock from its stored rows to its ringing screen: alarms
 * are written straight through AlarmDao, the list and setting screens are operated inside
 * HybridTimerActivity, and firings go through the shadow AlarmManager into AlarmExecService. The
 * helpers share one lazily opened SQLiteDatabase and, in the holiday test, a WebHost; close
 * releases both after each test. Within a test, ring must come before ringingScreen, because ring
 * fires the alarm and ringingScreen takes the activity start the service queued. Background work
 * is waited on through Device.await, which polls the condition and drains the main looper between
 * polls.
 */
package jp.mideren.sinchan2;

import static jp.mideren.sinchan2.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import jp.mideren.sinchan2.dao.AlarmDao;
import jp.mideren.sinchan2.data.Alarm;
import jp.mideren.sinchan2.database.DatabaseHelper;
import jp.mideren.sinchan2.database.EventAlarmDatabaseHelper;
import jp.mideren.sinchan2.service.AlarmExecService;
import jp.mideren.sinchan2.service.AlarmResetService;
import jp.mideren.sinchan2.service.EventAlarmResetService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import webhost.WebHost;

/** Jobs 4 to 8: alarm list, setting, ringing, reset and holidays. */
@RunWith(RobolectricTestRunner.class)
public class AlarmClockTest {

    /**
     * scheduledFor and fire read this manager's shadow to find and fire what the app scheduled.
     */
    private final AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    /**
     * Its shadow reports whether the ringing screen has started vibration or the unanswered
     * timeout has stopped it.
     */
    private final Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
    /**
     * Opened on the first dao call and closed in close; each test instance starts with null.
     */
    private SQLiteDatabase db;
    /**
     * Set only by the holiday test; close stops it after that test.
     */
    private WebHost host;

    /**
     * The schema is initialized once before the first writable open; later calls wrap the same
     * connection in a new AlarmDao, so reads see the rows the app saved through its own screens
     * and services.
     */
    private AlarmDao dao() throws Exception {
        if (db == null) {
            DatabaseHelper helper = new DatabaseHelper(app());
            helper.initializeDatabase();
            db = helper.getWritableDatabase();
        }
        return new AlarmDao(db, app());
    }

    /**
     * Runs after every test, failing ones included; either field may be null when the test did not
     * use it.
     */
    @After
    public void close() {
        if (db != null) {
            db.close();
        }
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Fails the test at once if AlarmDao.save reports false; fields not passed in keep whatever
     * Alarm starts with.
     */
    private Alarm save(String code, String title, long time, String repeat, boolean active, boolean holiday, boolean snooze) throws Exception {
        Alarm alarm = new Alarm();
        alarm.setCode(code);
        alarm.setTitle(title);
        alarm.setAlarmTimeMillis(time);
        alarm.setRepeatCode(repeat);
        alarm.setActiveFlg(active);
        alarm.setHolidayFlg(holiday);
        alarm.setSnoozeFlg(snooze);
        assertTrue(dao().save(alarm));
        return alarm;
    }

    /**
     * Seconds and milliseconds keep the current time's values, so at(7, 0) called at 15:42:31
     * gives today 07:00:31; comparisons therefore go through hhmm.
     */
    private static long at(int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        return cal.getTimeInMillis();
    }

    /**
     * Formats in the default time zone, the same one Calendar uses in at, so a 6:45 trigger reads
     * "06:45".
     */
    private static String hhmm(long millis) {
        return new SimpleDateFormat("HH:mm").format(new Date(millis));
    }

    /** HybridTimerActivity as the page's toNative("alarm_main_fragment") opens it. */
    private HybridTimerActivity openAlarmList() {
        // The bridge call only records an activity start on the shadow application; the intent is
        // taken from there and the activity built from it.
        Device.page(Device.launchMain()).toNative("alarm_main_fragment");
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // setup runs the activity to resumed, and the idle afterwards runs posted work so its
        // first fragment is attached before the test looks up views.
        HybridTimerActivity hybrid = Robolectric.buildActivity(HybridTimerActivity.class, intent).setup().get();
        Device.idle();
        return hybrid;
    }

    /**
     * Reads the private mSaveTask by reflection, so call it right after each action that starts a
     * save; polling ends when that task reports FINISHED or when Device.await gives up.
     */
    private static void awaitSave(HybridTimerActivity hybrid) throws InterruptedException {
        Device.await(() -> ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(hybrid, "mSaveTask")).getStatus() == AsyncTask.Status.FINISHED);
    }

    /**
     * Both checks are needed because a fragment can still be found by its tag after it stops being
     * visible.
     */
    private static boolean showing(HybridTimerActivity hybrid, String tag) {
        return hybrid.getSupportFragmentManager().findFragmentByTag(tag) != null
                && hybrid.getSupportFragmentManager().findFragmentByTag(tag).isVisible();
    }

    /**
     * Matches on the alarm code extra of each pending intent's saved intent and returns the first
     * match, or null when none is scheduled.
     */
    private ScheduledAlarm scheduledFor(String code) {
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (code.equals(intent.getStringExtra(app().getString(R.string.KEY_ALARM_CODE)))) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void alarmListShowsSavedAlarmsAndItsCheckSavesAtOnce() throws Exception {
        // Saved out of time order: 07:00, 06:30, 22:00.
        save("0700000", "平日", at(7, 0), "", true, true, false);
        save("0630000", "月水", at(6, 30), "0,2", true, false, false);
        save("2200000", "毎日", at(22, 0), "0,1,2,3,4,5,6", false, true, false);
        HybridTimerActivity hybrid = openAlarmList();

        ListView list = hybrid.findViewById(R.id.listViewAlarmSettingList);
        // Makes the ListView create its child rows so getChildAt returns views.
        shadowOf(list).populateItems();
        // Rows come back by time of day, not save order; an empty repeat code shows
        // TEXT_ALARM_REPEAT_NONE, "0,2" shows "月,水", all seven days show
        // TEXT_ALARM_REPEAT_EVERY_DAY, and the holiday flag picks HOLIDAY_ON or HOLIDAY_OFF.
        String[][] expected = {
                {"月水", "06:30", "月,水", app().getString(R.string.TEXT_ALARM_REPEAT_HOLIDAY_OFF), "true"},
                {"平日", "07:00", app().getString(R.string.TEXT_ALARM_REPEAT_NONE), app().getString(R.string.TEXT_ALARM_REPEAT_HOLIDAY_ON), "true"},
                {"毎日", "22:00", app().getString(R.string.TEXT_ALARM_REPEAT_EVERY_DAY), app().getString(R.string.TEXT_ALARM_REPEAT_HOLIDAY_ON), "false"}};
        for (int i = 0; i < expected.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.textListAlarmTitle)).getText().toString());
            assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.textListAlarmTime)).getText().toString());
            assertEquals(expected[i][2], ((TextView) row.findViewById(R.id.textListAlarmRepeat)).getText().toString());
            assertEquals(expected[i][3], ((TextView) row.findViewById(R.id.textListAlarmHolidaySet)).getText().toString());
            assertEquals(Boolean.parseBoolean(expected[i][4]), ((CheckBox) row.findViewById(R.id.checkAlarmListSetting)).isChecked());
        }
        // Two alarms are active here; after both are switched off below none is, and the mark
        // becomes GONE.
        View mark = hybrid.findViewById(R.id.imageAlarmMark);
        assertEquals(View.VISIBLE, mark.getVisibility());

        // Each checkbox click saves at once; waiting for each save before the next click keeps
        // mSaveTask pointing at the task just started.
        for (int i = 0; i < 2; i++) {
            list.getChildAt(i).findViewById(R.id.checkAlarmListSetting).performClick();
            awaitSave(hybrid);
        }
        assertFalse(dao().findByCode("0630000").getActiveFlgToBoolean());
        assertFalse(dao().findByCode("0700000").getActiveFlgToBoolean());
        // Switching the alarm off leaves its entry with the alarm manager;
        // execServiceRingsOnlyForActiveAlarmsOnTheirDays shows an inactive alarm is not rung when
        // that entry fires.
        assertNotNull(scheduledFor("0630000"));
        assertEquals(View.GONE, mark.getVisibility());

        // With three alarms, below the limit of five, the add button opens the setting fragment.
        hybrid.findViewById(R.id.lLayoutAddAlarm).performClick();
        Device.idle();
        assertTrue(showing(hybrid, "alarm_setting_fragment"));
    }

    @Test
    public void addAtFiveAlarmsShowsTheLimitInstead() throws Exception {
        // Codes 1200000 to 1200004 at 12:00 to 12:04, so five distinct rows reach the limit.
        for (int i = 0; i < 5; i++) {
            save("120000" + i, "a" + i, at(12, i), "", true, true, false);
        }
        HybridTimerActivity hybrid = openAlarmList();
        hybrid.findViewById(R.id.lLayoutAddAlarm).performClick();
        Device.idle();
        // At five alarms the add button only shows a toast and the list stays on screen.
        assertEquals(app().getString(R.string.TEXT_ALARM_ADD_COUNT_OVER), ShadowToast.getTextOfLatestToast());
        assertFalse(showing(hybrid, "alarm_setting_fragment"));
    }

    @Test
    public void settingSavesSchedulesAndDeletes() throws Exception {
        HybridTimerActivity hybrid = openAlarmList();
        hybrid.findViewById(R.id.lLayoutAddAlarm).performClick();
        Device.idle();

        // updateTime changes only the picker; the positive button hands 06:45 to the setting
        // screen.
        hybrid.findViewById(R.id.lLayoutSetTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) hybrid.findViewById(R.id.editAlarmTitle)).setText("朝");
        hybrid.findViewById(R.id.lLayoutSetRepeat).performClick();
        AlertDialog repeat = (AlertDialog) ShadowDialog.getLatestDialog();
        // Day checkboxes are children in order, so checking children 0 and 2 gives repeat code
        // "0,2", as asserted below.
        LinearLayout days = repeat.findViewById(R.id.lLayoutRepeatCheck);
        ((CheckBox) days.getChildAt(0)).setChecked(true);
        ((CheckBox) days.getChildAt(2)).setChecked(true);
        ((CheckBox) repeat.findViewById(R.id.checkAlarmNationalHoliday)).setChecked(false);
        repeat.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((CheckBox) hybrid.findViewById(R.id.checkAlarmSnooze)).setChecked(true);
        ((CheckBox) hybrid.findViewById(R.id.checkAlarmVibe)).setChecked(false);
        // The set button saves on mSaveTask and schedules the alarm; awaitSave waits for it and
        // drains what it posted.
        hybrid.findViewById(R.id.imageButtonAlarmSet).performClick();
        awaitSave(hybrid);

        // Only one row exists, so the sort column does not affect this result.
        List<Alarm> saved = dao().findAll("sort_num", "asc");
        assertEquals(1, saved.size());
        Alarm alarm = saved.get(0);
        assertEquals("朝", alarm.getTitle());
        assertEquals("06:45", hhmm(alarm.getAlarmTimeMillis()));
        assertEquals("0,2", alarm.getRepeatCode());
        assertFalse(alarm.getHolidayFlgToBoolean());
        assertTrue(alarm.getSnoozeFlgToBoolean() && alarm.getSoundFlgToBoolean() && alarm.getActiveFlgToBoolean());
        assertFalse(alarm.getVibeFlgToBoolean());
        ScheduledAlarm scheduled = scheduledFor(alarm.getCode());
        assertEquals(AlarmExecService.class.getName(), shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName());
        // The trigger must be the next 06:45: at 08:00 it is tomorrow's, 22 h 45 min ahead, and at
        // 05:00 it is today's, always within the next 24 hours.
        assertEquals("06:45", hhmm(scheduled.getTriggerAtMs()));
        assertTrue(scheduled.getTriggerAtMs() > System.currentTimeMillis()
                && scheduled.getTriggerAtMs() <= System.currentTimeMillis() + 24 * 3600 * 1000L);
        // After saving, the screen returns to the list fragment.
        assertTrue(showing(hybrid, "alarm_main_fragment"));

        ListView list = hybrid.findViewById(R.id.listViewAlarmSettingList);
        shadowOf(list).populateItems();
        // Clicking the row reopens the setting fragment for that alarm, where the delete button
        // is.
        shadowOf(list).performItemClick(0);
        Device.idle();
        // Delete asks for confirmation; only the positive button removes the alarm.
        hybrid.findViewById(R.id.imageButtonAlarmDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitSave(hybrid);
        // Deleting removes both the database row and the scheduled entry.
        assertEquals(0, dao().getAllAlarmCount());
        assertNull(scheduledFor(alarm.getCode()));
        assertTrue(showing(hybrid, "alarm_main_fragment"));
    }

    /** Fires the alarm scheduled for the code and runs AlarmExecService; returns its CMD_NOTIFY broadcast, if any. */
    private Intent fire(String code) throws Exception {
        // Firing only records a service start; the service is then built from that intent and
        // started by hand with start id 1.
        shadowOf(alarmManager).fireAlarm(scheduledFor(code));
        Intent start = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(AlarmExecService.class, start).create().startCommand(0, 1);
        // The newest wake lock after the start is taken as the service's; its release marks the
        // service's work as finished.
        PowerManager.WakeLock serviceLock = ShadowPowerManager.getLatestWakeLock();
        Device.await(() -> !serviceLock.isHeld());
        List<Intent> sent = notifications();
        // Cleared so a later fire in the same test returns only its own notification.
        shadowOf(app()).clearBroadcastIntents();
        // The last CMD_NOTIFY sent, or null when the service chose not to ring.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    /** The CMD_NOTIFY broadcasts sent so far, in order. */
    private static List<Intent> notifications() {
        List<Intent> notify = new ArrayList<>();
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if (app().getString(R.string.CMD_NOTIFY).equals(sent.getAction())) {
                notify.add(sent);
            }
        }
        return notify;
    }

    private Intent ring(Alarm alarm) throws Exception {
        // Schedules the alarm through the app's own AlarmExecManager; the alarm must already be
        // saved, since a deleted alarm fires but rings nothing.
        new AlarmExecManager(app(), alarm).addAlarm();
        return fire(alarm.getCode());
    }

    private AlarmNotificationActivity ringingScreen() {
        // The service's ring queues this activity start; ringingScreen must follow ring so there
        // is one to take.
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(AlarmNotificationActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AlarmNotificationActivity.class, started).setup().get();
    }

    @Test
    public void alarmMadeBeforeTenRingsAndStopOpensMain() throws Exception {
        // Without WEB_AUTH_FLAG "0" the screen turns the alarm off without ringing, and without a
        // registered media source the shadow player has nothing to play.
        Device.authenticated();
        Device.alarmSound();
        // The alarm time is now and the repeat code empty, so it rings once on firing.
        Alarm alarm = save("0123456", "朝", System.currentTimeMillis(), "", true, true, false);

        Intent notify = ring(alarm);
        assertEquals("0123456", notify.getStringExtra(app().getString(R.string.KEY_ALARM_CODE)));
        assertEquals("0", notify.getStringExtra(SinConst.KEY_SNOOZE_COUNT));
        AlarmNotificationActivity screen = ringingScreen();
        MediaPlayer player = ReflectionHelpers.getField(screen, "mSoundAlarm");
        assertTrue(player.isPlaying());
        assertTrue(shadowOf(vibrator).isVibrating());

        // Stop silences the player, opens MainActivity with launcher "alarm" and marks the
        // one-shot alarm inactive.
        screen.findViewById(R.id.buttonAlarmStop2).performClick();
        assertFalse(player.isPlaying());
        Intent main = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("alarm", main.getStringExtra(app().getString(R.string.EXTRA_KEYWORD_LAUNCHER)));
        assertFalse(dao().findByCode("0123456").getActiveFlgToBoolean());
    }

    @Test
    public void snoozeRingsAgainFiveMinutesOnAndCountsUp() throws Exception {
        Device.authenticated();
        Device.alarmSound();
        // ring and the snooze both read the current minute; at 12:00:57 the wait moves the start
        // to 12:01:03, keeping both in one minute.
        Device.awayFromMinuteEnd();
        Alarm alarm = save("1234567", "朝", System.currentTimeMillis(), "", true, true, true);
        assertEquals("0", ring(alarm).getStringExtra(SinConst.KEY_SNOOZE_COUNT));

        AlarmNotificationActivity screen = ringingScreen();
        long pressed = System.currentTimeMillis();
        screen.findViewById(R.id.buttonAlarmSnooze).performClick();
        ScheduledAlarm snooze = scheduledFor("1234567");
        // The snooze entry lies five minutes after the press, within two seconds: a press at
        // 10:00:00 expects 10:05:00 ± 2 s.
        assertTrue(Math.abs(snooze.getTriggerAtMs() - pressed - 5 * 60 * 1000) < 2000);
        assertTrue(screen.isFinishing());

        // five minutes on: the alarm's own minute has passed
        alarm.setAlarmTimeMillis(alarm.getAlarmTimeMillis() - 5 * 60 * 1000);
        // Saved so the snooze firing sees an alarm whose time has gone by; it then carries count
        // "1", one more than the first ring.
        dao().save(alarm);
        assertEquals("1", fire("1234567").getStringExtra(SinConst.KEY_SNOOZE_COUNT));
    }

    @Test
    public void unansweredAlarmSnoozesAfterThirtySeconds() throws Exception {
        Device.authenticated();
        Device.alarmSound();
        Alarm alarm = save("1300000", "朝", System.currentTimeMillis(), "", true, true, true);
        ring(alarm);
        AlarmNotificationActivity screen = ringingScreen();
        assertTrue(shadowOf(vibrator).isVibrating());

        // Thirty seconds on the main looper's clock with no button pressed stops vibration,
        // schedules a snooze and closes the screen.
        Device.later(30);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNotNull(scheduledFor("1300000"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void twoAlarmsAtOneTimeBothRing() throws Exception {
        long now = System.currentTimeMillis();
        for (String code : new String[] {"1400001", "1400002"}) {
            // Both alarms are scheduled and fired before any service runs, so two service starts
            // wait in the queue.
            new AlarmExecManager(app(), save(code, code, now, "", true, true, false)).addAlarm();
            shadowOf(alarmManager).fireAlarm(scheduledFor(code));
        }
        // One service instance handles both starts, ids 1 and 2, and each start takes its own wake
        // lock.
        ServiceController<AlarmExecService> service = Robolectric.buildService(AlarmExecService.class,
                shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
        PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
        Device.await(() -> !first.isHeld() && !second.isHeld());

        List<String> rung = new ArrayList<>();
        for (Intent sent : notifications()) {
            rung.add(sent.getStringExtra(app().getString(R.string.KEY_ALARM_CODE)));
        }
        // Both alarms notify, in firing order, and both wake locks end released.
        assertEquals(Arrays.asList("1400001", "1400002"), rung);
        assertFalse(first.isHeld());
        assertFalse(second.isHeld());
    }

    @Test
    public void execServiceRingsOnlyForActiveAlarmsOnTheirDays() throws Exception {
        long now = System.currentTimeMillis();
        // DAY_OF_WEEK runs Sunday 1 to Saturday 7; adding 5 mod 7 maps Monday 2 to 0 and Sunday 1
        // to 6, the numbering repeat codes use.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7; // 0 = Monday
        Alarm inactive = save("1000001", "off", now, "", false, true, false);
        assertNull(ring(inactive));

        // (today + 1) % 7 is tomorrow, wrapping Sunday 6 to Monday 0.
        Alarm otherDay = save("1000002", "other", now, "" + (today + 1) % 7, true, true, false);
        assertNull(ring(otherDay));
        // A repeating alarm skipped on a wrong day is still scheduled for a later day.
        assertNotNull("a repeating alarm is scheduled again", scheduledFor("1000002"));
        Alarm thisDay = save("1000003", "this", now, "" + today, true, true, false);
        assertNotNull(ring(thisDay));

        // Today is written as a holiday in the JSON form the application reads; once saved, it is
        // used in place of the bundled assets file.
        String todayJson = "{\"holidays\":[{\"holiday\":\"" + new SimpleDateFormat("yyyy-MM-dd").format(new Date())
                + "\",\"holiday_name\":\"test\"}]}";
        Sinchan2Application.getInstance().getSharedPreferences().edit()
                .putString(app().getString(R.string.CONFIG_KEY_HOLIDAYS), todayJson).commit();
        // Holiday flag false means the alarm skips holidays; flag true rings on them.
        Alarm skipsHolidays = save("1000004", "workday", now, "", true, false, false);
        assertNull(ring(skipsHolidays));
        Alarm ringsOnHolidays = save("1000005", "holiday", now, "", true, true, false);
        assertNotNull(ring(ringsOnHolidays));

        // The deleted alarm's entry is still scheduled, so firing reaches the service, which finds
        // no row.
        dao().deleteAlarmByCode("1000005");
        assertNull("a missing alarm does not ring", ring(ringsOnHolidays));
    }

    @Test
    public void notAuthenticatedTurnsTheAlarmOffWithoutRinging() throws Exception {
        // Device.authenticated is not called, so WEB_AUTH_FLAG is not "0".
        Alarm alarm = save("1100000", "朝", System.currentTimeMillis(), "0,1,2,3,4,5,6", true, true, false);
        ring(alarm);
        Intent started = shadowOf(app()).getNextStartedActivity();
        // Only create is run because the screen finishes during it, before any sound or vibration,
        // and turns even this repeating alarm off.
        AlarmNotificationActivity screen = Robolectric.buildActivity(AlarmNotificationActivity.class, started).create().get();
        assertTrue(screen.isFinishing());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(dao().findByCode("1100000").getActiveFlgToBoolean());
    }

    @Test
    public void resetSchedulesEveryAlarmAndFutureEventAlarms() throws Exception {
        // One active one-shot alarm and one inactive repeating alarm; reset must schedule both.
        save("0700000", "a", at(7, 0), "", true, true, false);
        save("2000000", "b", at(20, 0), "0", false, true, false);
        EventAlarmDatabaseHelper eventHelper = new EventAlarmDatabaseHelper(app());
        SQLiteDatabase events = eventHelper.getWritableDatabase();
        // One future and one past event at the same time of day; only the future one is to be
        // scheduled.
        eventHelper.eventAlarmInsert(events, "20301218", "0930");
        eventHelper.eventAlarmInsert(events, "20200101", "0930");
        events.close();

        // the first start after an update sends ALARM_RESET, as boot and clock changes do
        Device.launchMain();
        Device.idle();
        List<String> started = new ArrayList<>();
        // Drains every queued service start so both reset services can be looked for.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            started.add(intent.getComponent().getClassName());
        }
        assertTrue(started.contains(AlarmResetService.class.getName()));
        assertTrue(started.contains(EventAlarmResetService.class.getName()));

        // A boot broadcast queues both reset services again; they are taken in the order
        // AlarmResetService then EventAlarmResetService.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.idle();
        AlarmResetService reset = Robolectric.buildService(AlarmResetService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1).get();
        // Each reset service stops itself from a worker thread; waiting for that also drains what
        // it posted.
        Device.awaitStopped(reset);
        EventAlarmResetService eventReset = Robolectric.buildService(EventAlarmResetService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1).get();
        Device.awaitStopped(eventReset);

        assertNotNull(scheduledFor("0700000"));
        assertNotNull(scheduledFor("2000000"));
        // Counts scheduled entries aimed at EventAlarmService; there must be exactly one, at the
        // future event's date and time.
        int events2030 = 0;
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().endsWith("EventAlarmService")) {
                assertEquals("2030-12-18 09:30", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(alarm.getTriggerAtMs())));
                events2030++;
            }
        }
        assertEquals(1, events2030);
        // The reset wake lock must be released and the application's reference to it cleared.
        assertNull(Sinchan2Application.getInstance().getWakeLockForTimerReset());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void holidaysAreFetchedFromTheHostWhenDue() throws Exception {
        host = WebHost.start();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        host.setHolidays("{\"holidays\":[{\"holiday\":\"" + today + "\",\"holiday_name\":\"test\"}]}");
        Sinchan2Application application = Sinchan2Application.getInstance();
        // Read directly so the expectation follows whatever the bundled file lists for today.
        String asset = new String(Files.readAllBytes(Paths.get("src/main/assets/holidays.json")), "UTF-8");
        assertEquals("from assets while nothing is saved", asset.contains(today), application.isHoliday());

        Device.launchMain();
        String key = app().getString(R.string.CONFIG_KEY_HOLIDAYS);
        // Launching MainActivity fetches holidays from the host; the saved key's appearance marks
        // the fetch as done.
        Device.await(() -> application.getSharedPreferences().contains(key));
        assertTrue(application.isHoliday());

        // The next fetch date is stored as yyyy/MM/dd; today's date is parsed back through the
        // same format so both sides are midnight.
        String next = application.getSharedPreferences().getString(app().getString(R.string.CONFIG_KEY_HOLIDAYS_NEXTDATE), null);
        long days = (new SimpleDateFormat("yyyy/MM/dd").parse(next).getTime() - new SimpleDateFormat("yyyy/MM/dd").parse(
                new SimpleDateFormat("yyyy/MM/dd").format(new Date())).getTime()) / (24 * 3600 * 1000L);
        // A next date 35 days from today gives 35; only 30 to 39 passes.
        assertTrue(days + " days", days >= 30 && days <= 39);
    }
}
