package com.zenvitec.xt;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import com.zenvitec.xt.Activity.LoginActivity;
import com.zenvitec.xt.Activity.ReceivedData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import pcservice.PcService;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Helpers for tests that run the app against the PC service stand-in on 127.0.0.1:34000. */
public class TestSupport {

    /** Starts the stand-in; what an earlier test received is dropped, as in a new process. */
    public static PcService startService(String settings) throws Exception {
        ReceivedData.info().clear();
        ReceivedData.gpuInfo().clear();
        PcService service = new PcService(34000, settings);
        service.start();
        return service;
    }

    /** The phone's Wi-Fi connection as the app reads it. */
    public static void wifi(String ssid, int linkSpeed) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setLinkSpeed(linkSpeed);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    /** Runs the main looper (at real time) until the condition holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in 10 s");
    }

    /** Moves the main looper's clock on, running what falls due. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Types the IP in the login screen and connects; returns the screen on its success panel. */
    public static LoginActivity loginByIp(String ip) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_ip).performClick();
        ((EditText) login.findViewById(R.id.et_ip)).setText(ip);
        login.findViewById(R.id.btn_ip_connect).performClick();
        waitFor(() -> login.findViewById(R.id.rl_success).isShown());
        return login;
    }

    /** Logs in by IP and opens the main screen on page point from the success panel. */
    public static <T extends Activity> T loginAndOpen(int buttonId, Class<T> expected) {
        LoginActivity login = loginByIp("127.0.0.1");
        login.findViewById(buttonId).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next started screen of the app, past the system's permission requests. */
    public static String nextScreen() {
        Intent intent = nextStarted();
        while (intent != null && intent.getComponent() == null) intent = nextStarted();
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
