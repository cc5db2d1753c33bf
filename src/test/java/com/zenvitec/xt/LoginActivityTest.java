/*
 * Robolectric tests that drive the login flow against a local PcService, which is started from
 * card.properties before each test and stopped after it. Five routes are covered: typing an IP, a
 * timeout followed by a retry, reusing a saved PC, going back and continuing, and scanning a QR
 * code. Each test clicks through the activity's views and then checks which panels are shown, what
 * was saved with LanUtil, the service log or the shared GetDataActivity.socketClient. The last two
 * tests cover the buttons that open MainActivity and the camera-permission step on the start
 * screen.
 */
package com.zenvitec.xt;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hjq.bar.TitleBar;
import com.zenvitec.xt.Activity.GetDataActivity;
import com.zenvitec.xt.Activity.LoginActivity;
import com.zenvitec.xt.Activity.MainActivity;
import com.zenvitec.xt.Activity.StartActivity;
import com.zenvitec.xt.Utils.LanUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import pcservice.PcService;

import static com.zenvitec.xt.TestSupport.advance;
import static com.zenvitec.xt.TestSupport.loginByIp;
import static com.zenvitec.xt.TestSupport.nextStarted;
import static com.zenvitec.xt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test connects, or tries to connect, to the service started in setUp, so the tests depend
 * on setUp and tearDown running around each one.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The service is replaced on each run of setUp; tearDown must stop it so the next test can
     * start its own.
     */
    private PcService service;

    @Before
    public void setUp() throws Exception {
        service = TestSupport.startService("stubs/pcservice/card.properties");
        // This Wi-Fi name is the value the success panel is later expected to show in tv_wifiname.
        TestSupport.wifi("HomeNet", 72);
    }

    @After
    public void tearDown() throws Exception {
        service.stop();
    }

    /**
     * Casts the view with the given id to TextView, so it fails with ClassCastException if that id
     * belongs to another kind of view.
     */
    private static String text(LoginActivity login, int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    /**
     * The PC name and GPU name come from the service's card data, and the Wi-Fi name comes from
     * setUp. The name and IP are expected to be stored under the keys "name" and "ip" for a later
     * saved-PC login.
     */
    @Test
    public void typedIpShowsSuccessAndSavesPc() {
        LoginActivity login = loginByIp("127.0.0.1");
        // Lets 3.5 s pass on the test clock before the success panel's texts are read.
        advance(3500);
        assertEquals("DESKTOP-XT", text(login, R.id.tv_pcname));
        assertEquals("XT Graphics 7700 12GB", text(login, R.id.tv_gpuname));
        assertEquals("HomeNet", text(login, R.id.tv_wifiname));
        assertEquals("DESKTOP-XT", LanUtil.getStringData(login, "name"));
        assertEquals("127.0.0.1", LanUtil.getStringData(login, "ip"));
        // The service logs this line once it has handled the GpuInfo exchange, so the login also
        // completed the data request, not only the panel update.
        waitFor(() -> service.log.contains("GpuInfo acknowledged"));
    }

    @Test
    public void noAnswerShowsFailureAfterFiveSecondsAndAllowsRetry() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_ip).performClick();
        ((TextView) login.findViewById(R.id.et_ip)).setText("127.0.0.2");
        login.findViewById(R.id.btn_ip_connect).performClick();
        // At 4900 ms the timeout has not fired yet, so rl_failed must still be hidden.
        advance(4900);
        assertFalse(login.findViewById(R.id.rl_failed).isShown());
        // The clock now stands at 5100 ms in total, past the 5 s mark, so the failure panel is
        // visible.
        advance(200);
        assertTrue(login.findViewById(R.id.rl_failed).isShown());
        // After a failed attempt the shared client holds no socket, which lets the retry below
        // open a fresh one.
        assertNull(GetDataActivity.socketClient.socket);
        // Back to scanning, then a second try by IP connects.
        login.findViewById(R.id.btn_scan_login).performClick();
        login.findViewById(R.id.btn_ip).performClick();
        ((TextView) login.findViewById(R.id.et_ip)).setText("127.0.0.1");
        login.findViewById(R.id.btn_ip_connect).performClick();
        waitFor(() -> login.findViewById(R.id.rl_success).isShown());
    }

    /**
     * When an IP and a name are saved before the activity starts, the choice panel replaces the
     * scan panel and shows the saved IP.
     */
    @Test
    public void savedPcIsOfferedAndContinueConnects() {
        LanUtil.saveData(RuntimeEnvironment.getApplication(), "ip", "127.0.0.1");
        LanUtil.saveData(RuntimeEnvironment.getApplication(), "name", "DESKTOP-XT");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.findViewById(R.id.ll_choice).isShown());
        assertFalse(login.findViewById(R.id.rl_scan).isShown());
        assertEquals("127.0.0.1", text(login, R.id.tv_ip));
        login.findViewById(R.id.btn_continue_login).performClick();
        waitFor(() -> login.findViewById(R.id.rl_success).isShown());
    }

    /**
     * Going back from the success panel and logging in again must not leave the first attempt's
     * timeout armed.
     */
    @Test
    public void goingBackAndContinuingLogsInAgain() {
        LoginActivity login = loginByIp("127.0.0.1");
        // The title bar's left view acts as the back button here.
        View back = ((TitleBar) login.findViewById(R.id.title)).getLeftView();
        back.performClick();
        assertTrue(login.findViewById(R.id.ll_choice).isShown());
        login.findViewById(R.id.btn_continue_login).performClick();
        waitFor(() -> login.findViewById(R.id.rl_success).isShown());
        // Five seconds on the login still stands: no failure panel, the connection kept.
        advance(5100);
        assertFalse(login.findViewById(R.id.rl_failed).isShown());
        assertNotNull(GetDataActivity.socketClient.socket);
    }

    @Test
    public void scannedQrCodeConnects() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View scanner = login.findViewById(R.id.zx_main);
        // mCamera is a private field declared in the scanner view's superclass, so it is read by
        // reflection to reach the camera that Robolectric shadows.
        Field field = scanner.getClass().getSuperclass().getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame: the Y plane holds the code, the chroma plane stays neutral.
        byte[] frame = new byte[size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];
        // Filling with 128 sets every chroma byte to the neutral value; the luma bytes are
        // overwritten in the loop below.
        java.util.Arrays.fill(frame, (byte) 128);
        // The code is a square whose side equals the preview height, so it fits the frame
        // vertically.
        BitMatrix code = new QRCodeWriter().encode("127.0.0.1", BarcodeFormat.QR_CODE, size.height, size.height);
        // This centres the square horizontally; for a 640x480 preview, left is 80 and the code
        // covers columns 80 to 559.
        int left = (size.width - size.height) / 2;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Pixels outside the square count as light, which leaves white margins on both
                // sides of the code.
                boolean dark = x >= left && x < left + size.height && code.get(x - left, y);
                // Only the Y plane is written, at index y*width+x; 0 is black and 255 is white.
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // The decoded text is shown as a toast before the connection is made.
        assertEquals("127.0.0.1", ShadowToast.getTextOfLatestToast());
        waitFor(() -> login.findViewById(R.id.rl_success).isShown());
        assertEquals("127.0.0.1", LanUtil.getStringData(login, "ip"));
    }

    /**
     * The five success buttons map, in order, to page indexes 0 to 4 in the POINT extra of the
     * MainActivity intent.
     */
    @Test
    public void successButtonsOpenMainOnTheirPage() {
        LoginActivity login = loginByIp("127.0.0.1");
        int[] buttons = {R.id.btn_overclock, R.id.btn_system, R.id.btn_light, R.id.btn_fan, R.id.btn_setting};
        for (int point = 0; point < buttons.length; point++) {
            login.findViewById(buttons[point]).performClick();
            // Takes the intents started by the clicks one at a time, in the order the buttons were
            // clicked.
            Intent intent = nextStarted();
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(point, intent.getIntExtra(MainActivity.POINT, -1));
        }
        // The login screen finishes once it has opened the main screen, but it leaves the shared
        // socket connected.
        assertTrue(login.isFinishing());
        // The connection stays for the main screen.
        assertTrue(GetDataActivity.socketClient.socket.isConnected());
    }

    /**
     * "isFrist" is set to 1 before StartActivity is built, and the start button then asks for the
     * camera permission with request code 1.
     */
    @Test
    public void startButtonAsksForCameraThenOpensLogin() {
        LanUtil.saveData(RuntimeEnvironment.getApplication(), "isFrist", 1);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.btn_ok).performClick();
        assertEquals(1, shadowOf(start).getLastRequestedPermission().requestCode);
        // Consumes the intent for the system permission request, so the later nextStarted calls
        // only see what the results start.
        nextStarted(); // the system's permission request
        // A denial shows the need_permissions toast, starts nothing and keeps the start screen
        // open.
        start.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(start.getString(R.string.need_permissions), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        assertFalse(start.isFinishing());
        // Granting the permission on the shadow as well as in the result lets the activity go on
        // and open LoginActivity.
        shadowOf(start).grantPermissions(Manifest.permission.CAMERA);
        start.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }
}
