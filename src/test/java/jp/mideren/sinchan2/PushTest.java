/*
 * Robolectric tests for push registration, notice-flag parsing, message notifications and the
 * NotificationActivity dialog. Each test gets a fresh WebHost, checks what it recorded, and reads
 * the registration state from the app's preferences. Robolectric only records startService calls,
 * so runPushServices drains them and runs each push service on the test thread. Registration is
 * driven from the settings page through saveSettings and the notice dialog, then followed through
 * the started services to the host and the stored state.
 */
package jp.mideren.sinchan2;

import static jp.mideren.sinchan2.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import webhost.WebHost;

/** Jobs 9 and 10: push registration with the push service and the web host, and messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private WebHost host;
    /**
     * Opened by resource names, so keys and file name follow strings.xml rather than literals
     * copied into the test.
     */
    private final SharedPreferences prefs = app().getSharedPreferences(app().getString(R.string.FILE_NAME_PREFERENCE), Context.MODE_PRIVATE);

    @Before
    public void start() throws Exception {
        // A new host per test starts with no registrations and status 200; stop in @After frees
        // port 18080, which the next start must bind again or throw.
        host = WebHost.start();
        // not the first start after an update
        prefs.edit().putInt(app().getString(R.string.PREFERENCE_KEY_VERSION_CODE), 1).commit();
    }

    @After
    public void stop() {
        host.stop();
    }

    private String state() {
        // "" means no registration state has been stored yet.
        return prefs.getString(app().getString(R.string.PREFERENCE_KEY_GCM_REGIST_STATE), "");
    }

    /** Runs the push services the app started, as Android runs them. */
    private static void runPushServices() {
        // Each call pops one recorded intent, so services started while another is handled, such
        // as the registration answer GCMRegistrar delivers to GCMIntentService, are picked up by
        // the same loop; intents for other components are dropped.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(GCMRegistIntentService.class.getName())) {
                // handleIntent runs onHandleIntent synchronously, so its effects are visible when
                // the loop moves on.
                Robolectric.buildIntentService(GCMRegistIntentService.class, intent).create().handleIntent();
            } else if (name.equals(GCMIntentService.class.getName())) {
                Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
            }
        }
    }

    /** The settings page opens, the user saves with the notice cookie, and the page finishes again. */
    private static WebView saveSettings(MainActivity main, String noticeFlag) {
        WebView webView = main.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String url = "http://localhost:18080/" + app().getString(R.string.DISPLAYED_URL_SETTING);
        client.onPageFinished(webView, url);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(app().getString(R.string.TARGET_DOMAIN), "member_id=M123");
        // The value is URL-encoded: "1%3A1" is "1:1" and "1%3A0" is "1:0".
        cookies.setCookie(app().getString(R.string.TARGET_DOMAIN), "notice_flag=" + noticeFlag);
        client.onPageFinished(webView, url);
        return webView;
    }

    private String registerFromSettings() {
        MainActivity main = Device.launchMain();
        WebView webView = saveSettings(main, "1%3A1");
        // Saving with notices on first loads the notice prompt and starts nothing; registration
        // waits until the notice is accepted.
        assertEquals("the notice is shown first", "javascript:returnflag(0)", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(app()).getAllStartedServices().isEmpty());
        Device.page(main).acceptNoticeLisence();
        runPushServices();
        // Gives "" when no registration answer was handled, so callers can tell failure from
        // success.
        return GCMRegistrar.getRegistrationId(app());
    }

    @Test
    public void settingsRegisterAndUnregisterWithThePushServiceAndTheHost() {
        String id = registerFromSettings();
        assertFalse(id.isEmpty());
        // The host keys each posted registration id to the member id from the member_id cookie.
        assertEquals("M123", host.registrations().get(id));
        assertEquals(app().getString(R.string.GCM_REGIST_STATE_REGIST_END), state());

        // Saving again with flag 1:0 drives unregistration: the stored id becomes "", the host
        // drops its entry, and the state returns to REGIST_END.
        saveSettings(Device.launchMain(), "1%3A0");
        runPushServices();
        assertEquals("", GCMRegistrar.getRegistrationId(app()));
        assertTrue(host.registrations().isEmpty());
        assertEquals(app().getString(R.string.GCM_REGIST_STATE_REGIST_END), state());
    }

    @Test
    public void hostFailureLeavesTheRestartStateThatTheNextStartResumes() {
        // With 500 the host records nothing, so the id is stored locally while the state is left
        // at the host-restart value.
        host.setRegisterStatus(500);
        String id = registerFromSettings();
        assertEquals(app().getString(R.string.GCM_REGIST_STATE_ON_REGIST_HOST_RESTART), state());
        assertTrue(host.registrations().isEmpty());

        host.setRegisterStatus(200);
        // The next launch resumes from that state and posts the same id, which is why the earlier
        // id is looked up.
        Device.launchMain();
        runPushServices();
        assertEquals("M123", host.registrations().get(id));
        assertEquals(app().getString(R.string.GCM_REGIST_STATE_REGIST_END), state());
    }

    @Test
    public void noticeFlagsMergeSavedAndCookieFlags() {
        MainActivity main = Device.launchMain();
        String key = app().getString(R.string.PREFERENCE_KEY_NOTICE_FLAG);
        prefs.edit().putString(key, "1:0,2:1").commit();
        // Saved "1:0,2:1" merged with cookie "3:0,2:0" gives "1:0,2:0,3:0": the cookie overrides
        // key 2 and adds key 3, and saved-only key 1 is kept.
        assertEquals(0, main.parseNoticeFlag("is_native=1; notice_flag=3%3A0%2C2%3A0"));
        assertEquals("1:0,2:0,3:0", prefs.getString(key, null));
        assertEquals(1, main.parseNoticeFlag("notice_flag=2%3A1"));
        assertEquals("1:0,2:1,3:0", prefs.getString(key, null));
        // An empty notice_flag gives -1.
        assertEquals(-1, main.parseNoticeFlag("notice_flag="));
    }

    private static Intent message(String type, String messageD) {
        // message_d holds '#'-separated parts; the next test shows the first becoming the button
        // label, the second the title, the third the body.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("type", type).putExtra("message", "新着のお知らせ").putExtra("message_d", messageD)
                .putExtra("url", "?page_id=1").putExtra("url2", "?page_id=2");
        return intent.setClassName(app(), GCMIntentService.class.getName());
    }

    @Test
    public void messageIsNotifiedAndItsDialogOpensTodaysPage() {
        Device.clock();
        Robolectric.buildIntentService(GCMIntentService.class, message("4", "今日へ#見出し#本文")).create().handleIntent();

        // The notification is read back under id 0.
        Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        View row = notification.contentView.apply(app(), new FrameLayout(app()));
        assertEquals("新着のお知らせ", ((TextView) row.findViewById(R.id.text)).getText().toString());
        assertEquals(new SimpleDateFormat("yy/MM/dd").format(new Date()), ((TextView) row.findViewById(R.id.when)).getText().toString());
        // Tapping the notification opens MainActivity with url, not url2.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("?page_id=1", open.getStringExtra(app().getString(R.string.EXTRA_KEYWORD_URLPARAM)));

        // Handling the message also starts NotificationActivity, taken here as the next started
        // activity.
        Intent dialogIntent = shadowOf(app()).getNextStartedActivity();
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, dialogIntent).setup().get();
        Device.idle();
        Dialog dialog = activity.mFragment.getDialog();
        assertEquals("見出し", ((TextView) dialog.findViewById(R.id.textTitle)).getText().toString());
        assertEquals("本文", ((TextView) dialog.findViewById(R.id.textViewOrdinary)).getText().toString());
        assertEquals("今日へ", ((TextView) dialog.findViewById(R.id.btnDaily)).getText().toString());
        // btnDaily opens MainActivity with url and finishes the dialog activity.
        dialog.findViewById(R.id.btnDaily).performClick();
        Intent main = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("?page_id=1", main.getStringExtra(app().getString(R.string.EXTRA_KEYWORD_URLPARAM)));
        assertTrue(activity.isFinishing());
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void eachDialogTypeShowsItsPanelsAndANewMessageRewritesIt() {
        // type: ordinary message, alarm message, ordinary buttons, alarm buttons
        String[][] types = {{"1", "tftf"}, {"3", "tfft"}, {"4", "tftf"}, {"5", "fttf"}, {"2", "ftft"}};
        ActivityController<NotificationActivity> controller = null;
        for (String[] type : types) {
            Intent intent = new Intent(app(), NotificationActivity.class)
                    .putExtra(app().getString(R.string.EXTRA_KEYWORD_TYPE), type[0])
                    .putExtra(app().getString(R.string.EXTRA_KEYWORD_MESSAGE), "A#B#C");
            if (controller == null) {
                controller = Robolectric.buildActivity(NotificationActivity.class, intent).setup();
            } else {
                // Later types reach the same activity through newIntent, so each pass checks that
                // a new message rewrites the shown dialog.
                controller.newIntent(intent);
            }
            Device.idle();
            Dialog dialog = controller.get().mFragment.getDialog();
            // The type is the assertion message, so a failure names the type.
            assertEquals(type[0], type[1], "" + (shown(dialog, R.id.layoutMsgOrdinary) ? "t" : "f")
                    + (shown(dialog, R.id.layoutMsgAlerm) ? "t" : "f") + (shown(dialog, R.id.layoutBtnOrdinary) ? "t" : "f")
                    + (shown(dialog, R.id.layoutBtnAlerm) ? "t" : "f"));
        }
        Dialog dialog = controller.get().mFragment.getDialog();
        assertEquals("A#B#C", ((TextView) dialog.findViewById(R.id.textViewAlerm)).getText().toString());

        // url2 arrives by newIntent; btnWeekly then opens the url2 page.
        controller.newIntent(controller.get().getIntent().putExtra(app().getString(R.string.EXTRA_KEYWORD_URLPARAM2), "?page_id=2"));
        dialog.findViewById(R.id.btnWeekly).performClick();
        assertEquals("?page_id=2", shadowOf(app()).getNextStartedActivity().getStringExtra(app().getString(R.string.EXTRA_KEYWORD_URLPARAM)));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void closeButtonOnlyFinishes() {
        Intent intent = new Intent(app(), NotificationActivity.class)
                .putExtra(app().getString(R.string.EXTRA_KEYWORD_TYPE), "1")
                .putExtra(app().getString(R.string.EXTRA_KEYWORD_MESSAGE), "本文");
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        Device.idle();
        activity.mFragment.getDialog().findViewById(R.id.btnClose).performClick();
        assertTrue(activity.isFinishing());
        // Close starts no activity.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void quitMessageStartsUnregistration() {
        // A type "99" message sets the state to ON_UNREGIST_GCM and starts GCMRegistIntentService
        // with that state as its "state" extra; the service is not run, so only the request is
        // checked.
        Robolectric.buildIntentService(GCMIntentService.class, message("99", "")).create().handleIntent();
        assertEquals(app().getString(R.string.GCM_REGIST_STATE_ON_UNREGIST_GCM), state());
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(GCMRegistIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals(state(), started.getStringExtra("state"));
    }
}
