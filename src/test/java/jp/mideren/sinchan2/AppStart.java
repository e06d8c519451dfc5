package jp.mideren.sinchan2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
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
            Application app = Device.app();
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
            MainActivity main = Device.launchMain();
            Device.idle();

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
