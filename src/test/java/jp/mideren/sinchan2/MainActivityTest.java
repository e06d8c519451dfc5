package jp.mideren.sinchan2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Intent launch() {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    @Test
    public void opensPortalWithExtrasAndSetsCookies() {
        Intent intent = launch()
                .putExtra(context.getString(R.string.EXTRA_KEYWORD_URLPARAM), "?page_id=10504")
                .putExtra(context.getString(R.string.EXTRA_KEYWORD_LAUNCHER), "alarm");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        WebView webView = main.findViewById(R.id.webView1);
        assertEquals("http://localhost:18080/?page_id=10504&launcher=alarm", shadowOf(webView).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(context.getString(R.string.TARGET_DOMAIN));
        assertTrue(cookies, cookies.contains("is_native=1"));
    }

    @Test
    public void withoutNetworkShowsErrorWhoseOkFinishes() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch()).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.MSG_E000001),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
