/*
 * Robolectric tests of MainActivity's WebView: each launches the activity through Device, then
 * drives its WebViewClient, back key, menu or new intents directly. Results are read from the
 * shadow WebView's loaded URL and call counts, the cookie manager, the preference file holding
 * WEB_AUTH_FLAG, dialogs, toasts and activities started on the shadow application. The page URL is
 * built from launch extras, and later loads and link clicks are judged against the app's own site.
 */
package jp.mideren.sinchan2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.Menu;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Resolves string resources and opens the same preference files the activity writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void opensPortalWithExtrasAndSetsCookies() {
        // The URL parameter extra is added to the site's base URL and the launcher extra appended
        // to it as launcher=alarm.
        Intent intent = Device.launchIntent()
                .putExtra(context.getString(R.string.EXTRA_KEYWORD_URLPARAM), "?page_id=10504")
                .putExtra(context.getString(R.string.EXTRA_KEYWORD_LAUNCHER), "alarm");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        WebView webView = main.findViewById(R.id.webView1);
        assertEquals("http://localhost:18080/?page_id=10504&launcher=alarm", shadowOf(webView).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(context.getString(R.string.TARGET_DOMAIN));
        // The activity marks native use with the is_native=1 cookie on the target domain.
        assertTrue(cookies, cookies.contains("is_native=1"));
    }

    @Test
    public void withoutNetworkShowsErrorWhoseOkFinishes() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes launch show MSG_E000001 instead of loading.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = Device.launchMain();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.MSG_E000001),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The error dialog's OK finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void pageLoadShowsProgressAndTheFinishWritesTheAuthResult() {
        MainActivity main = Device.launchMain();
        WebView webView = main.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Page start shows the progress dialog the application holds.
        client.onPageStarted(webView, "http://localhost:18080/", null);
        CustomProgressDialog progress = Sinchan2Application.getInstance().getMainProgressDialog();
        assertTrue(progress.isShowing());
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.FILE_NAME_PREFERENCE), 0);

        // A finished page without a member_id cookie writes WEB_AUTH_FLAG "1"; after the cookie is
        // set, the next finish writes "0".
        client.onPageFinished(webView, "http://localhost:18080/");
        assertFalse(progress.isShowing());
        assertEquals("1", prefs.getString("WEB_AUTH_FLAG", null));
        CookieManager.getInstance().setCookie(context.getString(R.string.TARGET_DOMAIN), "member_id=M123");
        client.onPageFinished(webView, "http://localhost:18080/");
        assertEquals("0", prefs.getString("WEB_AUTH_FLAG", null));
    }

    @Test
    public void linksLeaveTheAppOrDownload() {
        MainActivity main = Device.launchMain();
        WebView webView = main.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        Application app = Device.app();

        // mailto links open ACTION_SENDTO and other sites open ACTION_VIEW; true means the WebView
        // does not load them itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.jp"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://twitter.com/share"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        // With a member_id cookie present, leaving for an outside page stores its value as TRAN_ID
        // in the authstate preferences.
        CookieManager.getInstance().setCookie(context.getString(R.string.TARGET_DOMAIN), "member_id=M123");
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/shop"));
        assertEquals(Uri.parse("https://example.com/shop"), shadowOf(app).getNextStartedActivity().getData());
        assertEquals("M123", context.getSharedPreferences("authstate", 0).getString("TRAN_ID", null));
        // Pages of the app's own site return false and load inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:18080/?page_id=10500"));
        // The site's name appearing only in the query does not make a URL count as the site.
        assertTrue("the site's name in a query is still outside",
                client.shouldOverrideUrlLoading(webView, "https://example.com/share?from=localhost:18080"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

        // A URL ending in &dl=1 goes to DownloadManager with that suffix removed, and the WebView
        // does not load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://localhost:18080/files/card.pdf&dl=1"));
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(Uri.parse("http://localhost:18080/files/card.pdf"), shadowOf(request).getUri());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Id 0 matches the first request the shadow DownloadManager recorded; the completion
        // broadcast with a successful status shows the toast.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        Device.idle();
        assertEquals("ダウンロードしました", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackElseTheMenuAndBackAskToEnd() {
        MainActivity main = Device.launchMain();
        WebView webView = main.findViewById(R.id.webView1);
        webView.loadUrl("http://localhost:18080/?page_id=200");
        shadowOf(webView).setCanGoBack(true);
        // Back calls goBack when the WebView has history.
        main.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        // With no history, back asks MSG_C000001; the negative button leaves the activity running.
        main.onBackPressed();
        AlertDialog end = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.MSG_C000001), ((TextView) end.findViewById(android.R.id.message)).getText().toString());
        end.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertFalse(main.isFinishing());

        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // Reload reloads the WebView; end asks again, and only the positive button finishes.
        main.onOptionsItemSelected(menu.findItem(R.id.menuitem_reload));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        main.onOptionsItemSelected(menu.findItem(R.id.menuitem_end));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void httpAuthAsksForTheLoginAndNewIntentsAddTheirParameters() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Device.launchIntent()).setup();
        WebView webView = controller.get().findViewById(R.id.webView1);
        String[] given = new String[2];
        // Records the credentials the login dialog passes on.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                given[0] = user;
                given[1] = password;
            }
        };
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, handler, "localhost", "portal");
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.editUserId)).setText("user");
        ((EditText) login.findViewById(R.id.editPassword)).setText("pass");
        // The dialog's positive button hands the typed user ID and password to the handler.
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals("user", given[0]);
        assertEquals("pass", given[1]);

        // A new intent with only the URL parameter reloads the site with that parameter and no
        // launcher parameter.
        controller.pause().newIntent(new Intent(context, MainActivity.class)
                .putExtra(context.getString(R.string.EXTRA_KEYWORD_URLPARAM), "?page_id=300")).resume();
        assertEquals("http://localhost:18080/?page_id=300", shadowOf(webView).getLastLoadedUrl());
    }
}
