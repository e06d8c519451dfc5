package jp.mideren.sinchan2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

    /** MainActivity as the launcher starts it. */
    static MainActivity launchMain() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** The "android" interface MainActivity registered on its WebView, as the page reaches it. */
    static MainActivity.WebHandlerJs page(MainActivity main) {
        WebView webView = main.findViewById(R.id.webView1);
        return (MainActivity.WebHandlerJs) shadowOf(webView).getJavascriptInterface("android");
    }

    /** Waits for a service's worker thread to stop the service, then runs what it posted. */
    static void awaitStopped(Service service) throws InterruptedException {
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        idle();
    }
}
