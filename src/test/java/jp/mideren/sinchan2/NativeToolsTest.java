/*
 * Drives the timer and native tool screens under Robolectric. Each test opens an activity with a
 * "native_app" extra naming the fragment tag to show, then acts through the pages' JavaScript
 * bridges, button clicks and shadowed camera callbacks. The camera helpers run in a fixed order:
 * register a camera by facing, open the screen, fire the surface callbacks, set the preview sizes,
 * then deliver focus and NV21 frames carrying painted QR codes. Screens are found by fragment tag
 * and count only while visible, and each fragment's camera is read from its private mCamera field.
 */
package jp.mideren.sinchan2;

import static jp.mideren.sinchan2.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import jp.mideren.sinchan2.common.Common;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 11 to 15: timer pages and menus, light, mirror, QR reader and history. */
@RunWith(RobolectricTestRunner.class)
public class NativeToolsTest {

    /**
     * Registers shadow camera info under id 0 with the given facing, front or back.
     */
    private static void camera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * Puts the fragment tag in the "native_app" extra, runs the activity through setup and calls
     * Device.idle before the caller looks for fragments.
     */
    private static <T extends FragmentActivity> T open(Class<T> type, String screen) {
        Intent intent = new Intent(app(), type).putExtra("native_app", screen);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Device.idle();
        return activity;
    }

    /**
     * Yields null for a fragment that is added but not shown, so the != null checks below test
     * which screen is currently on top.
     */
    private static Fragment fragment(FragmentActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible() ? fragment : null;
    }

    /**
     * Reads the fragment's private mCamera field by reflection, so the fragment passed in must be
     * non-null.
     */
    private static Camera cameraOf(Fragment fragment) {
        return ReflectionHelpers.getField(fragment, "mCamera");
    }

    /**
     * The last URL loaded into the shadowed WebView is what tells the timer pages apart.
     */
    private static String page(View webView) {
        return shadowOf((WebView) webView).getLastLoadedUrl();
    }

    @Test
    public void timerPagesAndMenusSwitchScreens() {
        // Opening on the stopwatch tag loads the stopwatch page into that fragment's WebView.
        HybridTimerActivity hybrid = open(HybridTimerActivity.class, "stop_watch_fragment");
        assertEquals("http://localhost:18080/?page_id=9735", page(fragment(hybrid, "stop_watch_fragment").getView()));

        // The footer page's bridge is registered under the name "android", and calling its methods
        // directly plays the part of a tap inside the page.
        HybridTimerActivity.FooterMenuHandlerJs footer = (HybridTimerActivity.FooterMenuHandlerJs)
                shadowOf((WebView) hybrid.findViewById(R.id.webViewHybridTimerFooter)).getJavascriptInterface("android");
        footer.setFooterFragmentMode("kitchen");
        Device.idle();
        assertEquals("http://localhost:18080/?page_id=9644", page(fragment(hybrid, "kitchen_timer_fragment").getView()));
        footer.setFooterFragmentMode("stopwatch");
        Device.idle();
        assertTrue(fragment(hybrid, "stop_watch_fragment") != null);
        // After the sequence stopwatch, kitchen, stopwatch, back lands on the alarm list rather
        // than on the kitchen timer.
        hybrid.onBackPressed();
        Device.idle();
        assertTrue("back returns to the list", fragment(hybrid, "alarm_main_fragment") != null);
        footer.setFooterFragmentMode("kitchen");
        Device.idle();
        // The alarm mode switches straight from the kitchen timer to the list.
        footer.setFooterFragmentMode("alarm");
        Device.idle();
        assertTrue(fragment(hybrid, "alarm_main_fragment") != null);

        HybridTimerActivity.HeaderMenuHandlerJs header = (HybridTimerActivity.HeaderMenuHandlerJs)
                shadowOf((WebView) hybrid.findViewById(R.id.webViewHybridTimerHeader)).getJavascriptInterface("android");
        // While the kitchen timer is shown, the header's clock item returns to the alarm list.
        footer.setFooterFragmentMode("kitchen");
        header.onClickWebMenu("clock");
        Device.idle();
        assertTrue(fragment(hybrid, "alarm_main_fragment") != null);
        header.onClickWebMenu("tenki");
        Intent weather = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, weather.getAction());
        assertEquals(Uri.parse("http://" + app().getString(R.string.WEATHER_DOMAIN)), weather.getData());
        header.onClickWebMenu("10500");
        Intent main = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("?page_id=10500", main.getStringExtra(app().getString(R.string.EXTRA_KEYWORD_URLPARAM)));

        // The native tools header offers the same three items, but clock starts
        // HybridTimerActivity instead of switching fragments.
        NativeAppActivity nativeApp = open(NativeAppActivity.class, "native_mirror_fragment");
        NativeAppActivity.HeaderMenuHandlerJs nativeHeader = (NativeAppActivity.HeaderMenuHandlerJs)
                shadowOf((WebView) nativeApp.findViewById(R.id.webViewNativeAppHeader)).getJavascriptInterface("android");
        nativeHeader.onClickWebMenu("clock");
        assertEquals(HybridTimerActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        nativeHeader.onClickWebMenu("tenki");
        assertEquals(Intent.ACTION_VIEW, shadowOf(app()).getNextStartedActivity().getAction());
        nativeHeader.onClickWebMenu("10500");
        assertEquals("?page_id=10500", shadowOf(app()).getNextStartedActivity()
                .getStringExtra(app().getString(R.string.EXTRA_KEYWORD_URLPARAM)));
    }

    /** The light screen on a back camera whose flash offers the given modes (none: no flash). */
    private static NativeAppActivity light(String... flashModes) {
        camera(Camera.CameraInfo.CAMERA_FACING_BACK);
        NativeAppActivity activity = open(NativeAppActivity.class, "native_light_fragment");
        Camera camera = cameraOf(fragment(activity, "native_light_fragment"));
        Camera.Parameters params = camera.getParameters();
        // With modes listed, the flash starts off. With none, both flash keys are removed so the
        // parameters report no flash at all.
        if (flashModes.length > 0) {
            shadowOf(params).setSupportedFlashModes(flashModes);
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        } else {
            params.remove("flash-mode");
            params.remove("flash-mode-values");
        }
        // The parameters are written back to the camera the fragment holds, so the screen's later
        // reads see them.
        camera.setParameters(params);
        return activity;
    }

    /**
     * Reads the mode from the fragment's camera on each call, so it shows what the last button
     * press set.
     */
    private static String flashMode(NativeAppActivity activity) {
        return cameraOf(fragment(activity, "native_light_fragment")).getParameters().getFlashMode();
    }

    @Test
    public void lightTurnsTheTorchOnAndOff() {
        NativeAppActivity activity = light(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_TORCH);
        // Pressing the off button sets torch mode and swaps both the base image and the button to
        // their on versions. Pressing on reverses all of it.
        activity.findViewById(R.id.buttonLightOff).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageLightBaseOn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imageLightBaseOff).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonLightOn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonLightOff).getVisibility());

        activity.findViewById(R.id.buttonLightOn).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageLightBaseOff).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonLightOff).getVisibility());
    }

    @Test
    public void lightUsesFlashOnWithoutTorch() {
        // Without FLASH_MODE_TORCH among the supported modes, the light falls back to
        // FLASH_MODE_ON.
        NativeAppActivity activity = light(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON);
        activity.findViewById(R.id.buttonLightOff).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, flashMode(activity));
    }

    @Test
    public void withoutACameraOrFlashEachToolSaysSo() {
        // With no camera registered, the light screen toasts TEXT_LIGHT_NONE as soon as it opens,
        // and a press leaves the on image hidden.
        ShadowCamera.clearCameraInfo();
        NativeAppActivity lightScreen = open(NativeAppActivity.class, "native_light_fragment");
        assertEquals(app().getString(R.string.TEXT_LIGHT_NONE), ShadowToast.getTextOfLatestToast());
        lightScreen.findViewById(R.id.buttonLightOff).performClick();
        assertEquals(View.GONE, lightScreen.findViewById(R.id.imageLightBaseOn).getVisibility());

        // A back camera alone does not serve the mirror, which toasts TEXT_MIRROR_NONE once its
        // surface is created.
        camera(Camera.CameraInfo.CAMERA_FACING_BACK);
        surface(open(NativeAppActivity.class, "native_mirror_fragment").findViewById(R.id.surfaceMirror));
        assertEquals(app().getString(R.string.TEXT_MIRROR_NONE), ShadowToast.getTextOfLatestToast());

        // The first step already left TEXT_LIGHT_NONE as the latest toast, so without this reset
        // the next check would pass even if the flashless camera showed no toast.
        ShadowToast.reset();
        NativeAppActivity noFlash = light();
        noFlash.findViewById(R.id.buttonLightOff).performClick();
        assertEquals("a camera without flash", app().getString(R.string.TEXT_LIGHT_NONE), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, noFlash.findViewById(R.id.imageLightBaseOn).getVisibility());

        ShadowCamera.clearCameraInfo();
        // A front camera alone makes the QR reader toast TEXT_QRCODE_CAMERA_NONE.
        camera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        surface(open(NativeAppActivity.class, "native_qrcode_fragment").findViewById(R.id.surfaceQrcode));
        assertEquals(app().getString(R.string.TEXT_QRCODE_CAMERA_NONE), ShadowToast.getTextOfLatestToast());
    }

    /** The device creates the view's surface. */
    private static FakeSurfaceHolder surface(View view) {
        FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
        // The callbacks are copied first, so a callback that adds or removes callbacks during
        // surfaceCreated cannot break the iteration.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        return holder;
    }

    /** The camera offers these preview sizes, and the surface is sized width x height. */
    private static Camera.Size preview(Camera camera, FakeSurfaceHolder holder, int width, int height, int[]... sizes) {
        // Starts a fresh supported-size list holding exactly the given sizes and stores it on the
        // camera. It then reports a surface change so the fragment picks a size, and reads the
        // chosen size back from the camera.
        Camera.Parameters params = camera.getParameters();
        shadowOf(params).initSupportedPreviewSizes();
        for (int[] size : sizes) {
            shadowOf(params).addSupportedPreviewSize(size[0], size[1]);
        }
        camera.setParameters(params);
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
        return camera.getParameters().getPreviewSize();
    }

    @Test
    public void mirrorPreviewsTheFrontCameraSizedToTheView() {
        camera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        NativeAppActivity activity = open(NativeAppActivity.class, "native_mirror_fragment");
        SurfaceView view = activity.findViewById(R.id.surfaceMirror);
        FakeSurfaceHolder holder = surface(view);
        Camera camera = cameraOf(fragment(activity, "native_mirror_fragment"));
        // Creating the surface hands the fake holder to the front camera as its preview display.
        assertEquals(holder, shadowOf(camera).getPreviewDisplay());

        // The view is 720x1280 portrait and the sizes are landscape, so the limit is 1280x720.
        // 1920x1080 is too large, and 1280x720 fits exactly and beats 640x480, so it is chosen.
        // The view's layout becomes 720 wide by 1280 high.
        Camera.Size size = preview(camera, holder, 720, 1280, new int[] {1920, 1080}, new int[] {1280, 720}, new int[] {640, 480});
        assertEquals(1280, size.width);
        assertEquals(720, size.height);
        assertEquals(720, view.getLayoutParams().width);
        assertEquals(1280, view.getLayoutParams().height);
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void previewKeepsTheViewSizeWhenNoCameraSizeFits() {
        camera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        NativeAppActivity activity = open(NativeAppActivity.class, "native_mirror_fragment");
        FakeSurfaceHolder holder = surface(activity.findViewById(R.id.surfaceMirror));
        // The only size offered, 640x480, exceeds the 400x300 that a 300x400 view allows. The
        // preview therefore keeps the view's own size, turned to landscape as 400x300.
        Camera.Size size = preview(cameraOf(fragment(activity, "native_mirror_fragment")), holder, 300, 400, new int[] {640, 480});
        assertEquals(400, size.width);
        assertEquals(300, size.height);
    }

    @Test
    public void previewTakesTheLargestFittingSizeFromAnAscendingList() {
        // Both camera screens get the sizes in ascending order. A search that stopped at the first
        // fit would return 640x480, so the expected width of 1280 proves that the largest fitting
        // size wins.
        String[] screens = {"native_mirror_fragment", "native_qrcode_fragment"};
        int[] surfaces = {R.id.surfaceMirror, R.id.surfaceQrcode};
        int[] facings = {Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_BACK};
        for (int i = 0; i < screens.length; i++) {
            // Cameras are cleared on each pass because the mirror uses a front camera and the
            // reader a back one.
            ShadowCamera.clearCameraInfo();
            camera(facings[i]);
            NativeAppActivity activity = open(NativeAppActivity.class, screens[i]);
            FakeSurfaceHolder holder = surface(activity.findViewById(surfaces[i]));
            Camera.Size size = preview(cameraOf(fragment(activity, screens[i])), holder, 720, 1280,
                    new int[] {640, 480}, new int[] {1280, 720}, new int[] {1920, 1080});
            assertEquals(screens[i], 1280, size.width);
        }
    }

    /** A 640x480 NV21 frame, white, with a QR code of the text drawn at (x, y) unless text is null. */
    private static byte[] frame(String text, int x, int y) throws Exception {
        // NV21 holds a full luma plane and then a half-size chroma plane: 640*480 = 307200 luma
        // bytes plus 153600, for 460800 in all. Only the luma plane is set to 255 for white, and
        // the chroma bytes stay zero.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, 0, 640 * 480, (byte) 255);
        if (text != null) {
            // Encoding at 160x160 gives a 160x160 matrix, and each dark cell zeroes the luma byte
            // at row y + j, column x + i.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160);
            for (int i = 0; i < 160; i++) {
                for (int j = 0; j < 160; j++) {
                    if (code.get(i, j)) {
                        // At (240, 160) the code covers columns 240 to 399 and rows 160 to 319,
                        // centred on (320, 240). At (470, 310) it covers columns 470 to 629 and
                        // rows 310 to 469, still inside the frame but in the lower right corner.
                        nv21[(y + j) * 640 + x + i] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    /**
     * Opens the reader on a back camera offering a single 640x480 preview size, the same size
     * frame() builds.
     */
    private NativeAppActivity qrReader() {
        camera(Camera.CameraInfo.CAMERA_FACING_BACK);
        NativeAppActivity activity = open(NativeAppActivity.class, "native_qrcode_fragment");
        FakeSurfaceHolder holder = surface(activity.findViewById(R.id.surfaceQrcode));
        preview(camera(activity), holder, 720, 1280, new int[] {640, 480});
        return activity;
    }

    /**
     * Unlike fragment(), this finds the reader by tag without requiring it to be visible.
     */
    private static Camera camera(NativeAppActivity activity) {
        return cameraOf(activity.getSupportFragmentManager().findFragmentByTag("native_qrcode_fragment"));
    }

    /** The reading timer ticks, the camera focuses and delivers the frame. */
    private static void read(NativeAppActivity activity, byte[] frame) throws Exception {
        Camera camera = camera(activity);
        // Waits until the reader asks for autofocus, reports focus success, and only then hands
        // the frame to the preview callback.
        Device.await(() -> shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        shadowOf(camera).invokePreviewCallback(frame);
    }

    @Test
    public void qrReaderDecodesTheCentreAndKeepsTenInTheHistory() throws Exception {
        // Ten stored entries, old0 to old9, fill the history before any read.
        ArrayList<String> earlier = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            earlier.add("old" + i);
        }
        Common.setPreferenceQrcodeHistories(app(), earlier);
        NativeAppActivity activity = qrReader();

        // A blank frame yields only the tutorial toast. The corner code, whose position is traced
        // in frame(), opens no result dialog.
        read(activity, frame(null, 0, 0));
        assertEquals(app().getString(R.string.TEXT_QRCODE_READ_TUTORIAL), ShadowToast.getTextOfLatestToast());
        read(activity, frame("https://example.jp/corner", 470, 310));
        assertFalse("a code outside the guide is not read", ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // The centred code opens the result dialog. Storing it drops the oldest entry, old0, so
        // the list stays at ten, with old1 first and the new text at index 9.
        read(activity, frame("https://example.jp/qr", 240, 160));
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("https://example.jp/qr", ((TextView) result.findViewById(R.id.textQrReadResult)).getText().toString());
        ArrayList<String> history = Common.getPreferenceQrcodeHistories(app());
        assertEquals(10, history.size());
        assertEquals("old1", history.get(0));
        assertEquals("https://example.jp/qr", history.get(9));

        // No autofocus is requested while the result is shown. The negative button closes the
        // dialog and reading starts again.
        assertFalse(shadowOf(camera(activity)).hasRequestedAutoFocus());
        result.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.await(() -> shadowOf(camera(activity)).hasRequestedAutoFocus());
        assertTrue("closing the result reads again", shadowOf(camera(activity)).hasRequestedAutoFocus());
    }

    @Test
    public void historyListsNewestFirstAndDeletesAfterConfirmation() {
        // The entries are stored oldest first as "first", "second", and the history list must show
        // them newest first.
        Common.setPreferenceQrcodeHistories(app(), new ArrayList<>(Arrays.asList("first", "second")));
        NativeAppActivity activity = qrReader();
        activity.findViewById(R.id.imageButtonToQrHistory).performClick();
        Device.idle();
        ListView list = activity.findViewById(R.id.listViewQrcodeHistory);
        // populateItems lays out the list's rows so that getChildAt can return them.
        shadowOf(list).populateItems();
        assertEquals("second", ((TextView) list.getChildAt(0).findViewById(R.id.textQrHistoryWord)).getText().toString());
        assertEquals("first", ((TextView) list.getChildAt(1).findViewById(R.id.textQrHistoryWord)).getText().toString());

        // Deleting takes the positive button of the confirmation dialog. Afterwards the stored
        // list is empty and the empty message replaces the list.
        activity.findViewById(R.id.buttonDeleteHistory).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertTrue(Common.getPreferenceQrcodeHistories(app()).isEmpty());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewQrcodeHistoryNone).getVisibility());

        // Both the on-screen back button and the back key return from the history to the reader.
        activity.findViewById(R.id.imageButtonBackToQr).performClick();
        Device.idle();
        assertTrue(fragment(activity, "native_qrcode_fragment") != null);
        activity.findViewById(R.id.imageButtonToQrHistory).performClick();
        Device.idle();
        activity.onBackPressed();
        Device.idle();
        assertTrue("the back key returns to the reader", fragment(activity, "native_qrcode_fragment") != null);
    }

    @Test
    public void recreatedScreensKeepOneFragmentAndTheirBackStep() {
        // The activity is recreated while the history screen is shown. The manager must then hold
        // a single fragment, and the back step to the reader must survive.
        camera(Camera.CameraInfo.CAMERA_FACING_BACK);
        ActivityController<NativeAppActivity> tools = Robolectric.buildActivity(NativeAppActivity.class,
                new Intent(app(), NativeAppActivity.class).putExtra("native_app", "native_qrcode_fragment")).setup();
        tools.get().findViewById(R.id.imageButtonToQrHistory).performClick();
        Device.idle();
        tools.recreate();
        Device.idle();
        assertEquals(1, tools.get().getSupportFragmentManager().getFragments().size());
        tools.get().onBackPressed();
        Device.idle();
        assertTrue("back still returns to the reader", fragment(tools.get(), "native_qrcode_fragment") != null);

        // With no "native_app" extra, the timer opens on the alarm list, and recreating it also
        // keeps a single fragment.
        ActivityController<HybridTimerActivity> timer = Robolectric.buildActivity(HybridTimerActivity.class).setup();
        Device.idle();
        timer.recreate();
        Device.idle();
        assertEquals(1, timer.get().getSupportFragmentManager().getFragments().size());
        assertTrue(fragment(timer.get(), "alarm_main_fragment") != null);
    }
}
