package jp.mideren.sinchan2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import webhost.WebHost;

/**
 * The start (README: mvn -q test -Dtest=AppStart): runs the app as Android does, with the web
 * host stand-in running and the manifest's permissions granted as an install grants them;
 * Robolectric launches the launcher activity and what the screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        WebHost host = WebHost.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            WebView webView = main.findViewById(R.id.webView1);
            System.out.println("activity: " + main.getClass().getName());
            System.out.println("url:      " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("cookies:  " + CookieManager.getInstance().getCookie(main.getString(R.string.TARGET_DOMAIN)));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog:   " + shadowOf(dialog).getTitle() + " / "
                        + ((TextView) dialog.findViewById(android.R.id.message)).getText());
            }
        } finally {
            host.stop();
        }
    }
}
