package jp.mideren.sinchan2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Plays the device's and the page's part for the tests. */
final class Device {

    private Device() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the seconds pass on the main thread's clock, running what falls due. */
    static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The intent the launcher starts the app with. */
    static Intent launchIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** MainActivity as the launcher starts it. */
    static MainActivity launchMain() {
        return Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();
    }

    /** The "android" interface MainActivity registered on its WebView, as the page reaches it. */
    static MainActivity.WebHandlerJs page(MainActivity main) {
        WebView webView = main.findViewById(R.id.webView1);
        return (MainActivity.WebHandlerJs) shadowOf(webView).getJavascriptInterface("android");
    }

    /** Runs what the app posts to the main thread until the condition holds (worker threads, AsyncTasks). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        idle();
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        idle();
    }

    /** Waits for a service's worker thread to stop the service, then runs what it posted. */
    static void awaitStopped(Service service) throws InterruptedException {
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    /** The page's login has finished: MainActivity wrote WEB_AUTH_FLAG "0". */
    static void authenticated() {
        app().getSharedPreferences(app().getString(R.string.FILE_NAME_PREFERENCE), 0).edit().putString("WEB_AUTH_FLAG", "0").commit();
    }

    /** The device has an alarm sound to play. */
    static void alarmSound() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60 * 1000, 0));
    }

    /** The device's clock shows this machine's time. */
    static void clock() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** Keeps a step that reads "now" twice within one minute of the clock. */
    static void awayFromMinuteEnd() throws InterruptedException {
        if (Calendar.getInstance().get(Calendar.SECOND) > 54) {
            Thread.sleep(6000);
        }
    }
}
