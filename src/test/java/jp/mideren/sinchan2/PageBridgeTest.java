/*
 * Calls MainActivity's JavaScript bridge directly and checks the effects. toNative starts the
 * native or timer activity whose fragment matches the tag, while the event alarm calls store a row
 * in the event alarm table and schedule an AlarmManager alarm that starts EventAlarmService.
 * ringEventAlarm fires that alarm, runs the service until it stops and returns its broadcast.
 * Tests then build EventAlarmNotificationActivity from the started intent to check time, sound,
 * vibration, stop and timeout. The steps share the database, the shadowed alarm manager and the
 * queue of started intents, read back through rows() and the shadows.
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
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import jp.mideren.sinchan2.database.EventAlarmDatabaseHelper;
import jp.mideren.sinchan2.service.EventAlarmService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2 and 3: the page's calls open the native screens and set, cancel and ring event alarms. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {

    /**
     * The application's alarm manager, whose Robolectric shadow records each scheduled alarm and
     * can fire one.
     */
    private final AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);

    /**
     * Renders every stored event alarm as selectAll formats it: one " date:..., time:...;" segment
     * per row, or "" when there are none. The database is closed even if the query throws.
     */
    private String rows() {
        EventAlarmDatabaseHelper helper = new EventAlarmDatabaseHelper(app());
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            return helper.selectAll(db);
        } finally {
            db.close();
        }
    }

    @Test
    public void toNativeOpensEachScreen() {
        MainActivity.WebHandlerJs page = Device.page(Device.launchMain());
        String[][] screens = {
                {"native_light_fragment", "NativeAppActivity"}, {"native_mirror_fragment", "NativeAppActivity"},
                {"native_qrcode_fragment", "NativeAppActivity"}, {"alarm_main_fragment", "HybridTimerActivity"},
                {"stop_watch_fragment", "HybridTimerActivity"}};
        // Each tag must start the listed activity, and building that activity from the started
        // intent must add a fragment under the same tag.
        for (String[] screen : screens) {
            page.toNative(screen[0]);
            Intent started = shadowOf(app()).getNextStartedActivity();
            assertEquals("jp.mideren.sinchan2." + screen[1], started.getComponent().getClassName());
            Class<? extends FragmentActivity> type = screen[1].equals("NativeAppActivity")
                    ? NativeAppActivity.class : HybridTimerActivity.class;
            FragmentActivity activity = Robolectric.buildActivity(type, started).setup().get();
            Device.idle();
            assertNotNull(screen[0], activity.getSupportFragmentManager().findFragmentByTag(screen[0]));
        }
    }

    @Test
    public void eventAlarmIsStoredScheduledAndCancelled() {
        MainActivity.WebHandlerJs page = Device.page(Device.launchMain());
        // The date is yyyyMMdd and the time HHmm. "20301218" and "0930" store one row and schedule
        // an alarm at 2030-12-18 09:30:00 in the default time zone, whose pending intent names
        // EventAlarmService.
        assertTrue(page.toEventAlarmSetBtn("20301218", "0930"));

        assertEquals(" date:20301218, time:0930;", rows());
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals("2030-12-18 09:30:00", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(at.getTime()));
        assertEquals(EventAlarmService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Deleting with the same date and time shows a toast, removes the row and cancels the
        // alarm.
        assertTrue(page.toEventAlarmDelBtn("20301218", "0930"));
        assertEquals(app().getString(R.string.TEXT_DELETED_ALARM_MESSAGE), ShadowToast.getTextOfLatestToast());
        assertEquals("", rows());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void refusedInputChangesNothing() {
        MainActivity.WebHandlerJs page = Device.page(Device.launchMain());
        // A null date, a three-digit time such as "930" and a null time on delete are all refused,
        // leaving no row and no alarm.
        page.toEventAlarmSetBtn(null, "0930");
        page.toEventAlarmSetBtn("20301218", "930");
        assertFalse(page.toEventAlarmDelBtn("20301218", null));
        assertEquals("", rows());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    private static String nextWeek() {
        // INTERVAL_DAY is a long, so 7 * 86,400,000 = 604,800,000 ms is computed without int
        // overflow. The result is then formatted as yyyyMMdd.
        return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + 7 * AlarmManager.INTERVAL_DAY));
    }

    /** Sets an event alarm for this minute (and, if asked, the same time next week) from the page and fires today's; returns the service's broadcast, if any. */
    private Intent ringEventAlarm(boolean withRow, boolean nextWeekToo) throws Exception {
        Device.awayFromMinuteEnd();
        Date now = new Date();
        // Today's date and the current minute in HHmm form, for example 14:05 as "1405", set the
        // alarm.
        String time = new SimpleDateFormat("HHmm").format(now);
        MainActivity.WebHandlerJs page = Device.page(Device.launchMain());
        page.toEventAlarmSetBtn(new SimpleDateFormat("yyyyMMdd").format(now), time);
        if (nextWeekToo) {
            page.toEventAlarmSetBtn(nextWeek(), time);
        }
        // Deleting every row after scheduling leaves an alarm whose minute has no stored event.
        if (!withRow) {
            SQLiteDatabase db = new EventAlarmDatabaseHelper(app()).getWritableDatabase();
            db.delete(EventAlarmDatabaseHelper.EVENT_ALARM, null, null);
            db.close();
        }
        // Fires the scheduled alarm, builds the service from the intent it started and runs one
        // start command. It then waits for the service to stop before reading broadcasts.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        Intent start = shadowOf(app()).getNextStartedService();
        EventAlarmService service = Robolectric.buildService(EventAlarmService.class, start).create().startCommand(0, 1).get();
        Device.awaitStopped(service);
        Intent broadcast = null;
        // Keeps the last broadcast with the event alarm action, so null means the service sent
        // none.
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if (SinConst.ACTION_NAME_EVENT_ALARM_ACTION.equals(sent.getAction())) {
                broadcast = sent;
            }
        }
        return broadcast;
    }

    @Test
    public void eventAlarmRingsAndStopOpensMain() throws Exception {
        Device.alarmSound();
        Device.authenticated();

        // Ringing consumes the row, and the service starts the notification screen.
        assertNotNull(ringEventAlarm(true, false));
        assertEquals("", rows());
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(EventAlarmNotificationActivity.class.getName(), started.getComponent().getClassName());

        Device.clock();
        // The screen shows the current time as HH:mm, vibrates and plays the MediaPlayer held in
        // mSoundAlarm.
        EventAlarmNotificationActivity ring = Robolectric.buildActivity(EventAlarmNotificationActivity.class, started).setup().get();
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date()),
                ((TextView) ring.findViewById(R.id.textAlarmNotificationTime)).getText().toString());
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(ring, "mSoundAlarm")).isPlaying());

        // Stop ends the vibration, opens MainActivity with the launcher extra "alarm" and finishes
        // the screen.
        ring.findViewById(R.id.buttonAlarmStop2).performClick();
        assertFalse(shadowOf(vibrator).isVibrating());
        Intent main = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("alarm", main.getStringExtra(app().getString(R.string.EXTRA_KEYWORD_LAUNCHER)));
        assertTrue(ring.isFinishing());
    }

    @Test
    public void unansweredEventAlarmStopsAfterThirtySeconds() throws Exception {
        Device.alarmSound();
        Device.authenticated();
        assertNotNull(ringEventAlarm(true, false));
        EventAlarmNotificationActivity ring = Robolectric.buildActivity(EventAlarmNotificationActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup().get();
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        // After thirty seconds the ringing stops by itself with the same result as pressing Stop.
        Device.later(30);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ring.isFinishing());
    }

    @Test
    public void minuteWithNoRowDoesNotRing() throws Exception {
        // With no row for the minute, nothing is broadcast.
        assertNull(ringEventAlarm(false, false));
    }

    @Test
    public void sameTimeOnAnotherDateKeepsItsRow() throws Exception {
        // Only today's row is consumed, and next week's row at the same time stays.
        assertNotNull(ringEventAlarm(true, true));
        assertEquals(" date:" + nextWeek() + ", time:" + new SimpleDateFormat("HHmm").format(new Date()) + ";", rows());
    }

    @Test
    public void notAuthenticatedFinishesWithoutRinging() {
        // Without Device.authenticated, the screen is finishing right after create and no
        // vibration starts.
        ActivityController<EventAlarmNotificationActivity> ring = Robolectric.buildActivity(EventAlarmNotificationActivity.class);
        ring.create();
        assertTrue(ring.get().isFinishing());
        assertFalse(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }
}
