/*
 * Robolectric tests for MainActivity after a login by IP against a local PcService. They cover
 * page selection and tabs, landscape mode, lost and reopened connections, timer cleanup on
 * recreation, one-click overclock, the readings page, how grid updates reach the main thread, and
 * sharing. The PcService is started in setUp, and its state map and log are used to shape the
 * replies and to check what the app sent. Private fields such as a gauge's text, the activity's
 * timer and its handler are read by reflection.
 */
package com.zenvitec.xt;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.hjq.bar.TitleBar;
import com.zenvitec.xt.Activity.GetDataActivity;
import com.zenvitec.xt.Activity.LoginActivity;
import com.zenvitec.xt.Activity.MainActivity;
import com.zenvitec.xt.Activity.ReceivedData;
import com.zenvitec.xt.Activity.SystemInfoActivity;
import com.zenvitec.xt.Bean.SystemInfo;
import com.zenvitec.xt.Utils.SocketClient;
import com.zenvitec.xt.view.NoScrollViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import pcservice.PcService;

import static com.zenvitec.xt.TestSupport.advance;
import static com.zenvitec.xt.TestSupport.loginAndOpen;
import static com.zenvitec.xt.TestSupport.nextStarted;
import static com.zenvitec.xt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Wi-Fi is reported as HomeNet at 433, and the readings test later expects that value in its Wi-Fi
 * speed row.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Not final, because pcClosingTheConnectionClosesTheSocketAndStartConnectsAgain swaps in a new
     * service, which tearDown then stops.
     */
    private PcService service;

    @Before
    public void setUp() throws Exception {
        service = TestSupport.startService("stubs/pcservice/card.properties");
        TestSupport.wifi("HomeNet", 433);
    }

    @After
    public void tearDown() throws Exception {
        service.stop();
    }

    /**
     * Reads the title that the TitleBar currently shows, which changes with the selected page.
     */
    static String title(MainActivity main) {
        return ((TitleBar) main.findViewById(R.id.title)).getTitle().toString();
    }

    /** A gauge's text, the value it shows. */
    static String gaugeText(View gauge) throws Exception {
        // The gauge keeps its shown value in a private String field named "text", which has no
        // getter, so it is read by reflection.
        Field text = gauge.getClass().getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(gauge);
    }

    /**
     * btn_light is the third success button, so the pager opens at index 2 with the matching
     * setting_title entry.
     */
    @Test
    public void opensOnLoginPageAndTabsSwitchPages() {
        MainActivity main = loginAndOpen(R.id.btn_light, MainActivity.class);
        NoScrollViewPager pager = main.findViewById(R.id.vp_main);
        String[] titles = main.getResources().getStringArray(R.array.setting_title);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(titles[2], title(main));
        // Clicking a tab moves the pager and title and recolours the tabs: the selected tab takes
        // the asserted colour value and the others are white.
        main.findViewById(R.id.tv_fan).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(titles[3], title(main));
        assertEquals(-15887617, ((TextView) main.findViewById(R.id.tv_fan)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) main.findViewById(R.id.tv_light)).getCurrentTextColor());
        main.findViewById(R.id.tv_system).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(titles[1], title(main));
    }

    /**
     * The "land" qualifier makes Robolectric load landscape resources.
     */
    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsOnlyReadingsWithoutTabsOrSwiping() {
        // Even though btn_fan asks for page 3, in landscape the pager stays on page 1 with the
        // system title and the tab row is gone.
        MainActivity main = loginAndOpen(R.id.btn_fan, MainActivity.class);
        NoScrollViewPager pager = main.findViewById(R.id.vp_main);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, main.findViewById(R.id.ll_choice).getVisibility());
        assertEquals(main.getString(R.string.system_title), title(main));
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // The pager consumes no touches in landscape, so a down event returns false and no swipe
        // can start.
        assertFalse(pager.onTouchEvent(down));
    }

    @Test
    public void lostConnectionReturnsToLogin() throws Exception {
        MainActivity main = loginAndOpen(R.id.btn_fan, MainActivity.class);
        // Disconnecting first makes the next send from the fan page find no connection.
        GetDataActivity.socketClient.disconnect();
        main.findViewById(R.id.vp_main).findViewById(R.id.btn_reset).performClick();
        // Real time for the sending thread to schedule its 5 s check.
        Thread.sleep(300);
        // The 5 s check then runs on the test clock, and once it is 100 ms past that mark the next
        // screen is LoginActivity.
        advance(5100);
        assertEquals(LoginActivity.class.getName(), TestSupport.nextScreen());
    }

    /**
     * When the PC side closes the connection, the client clears its socket field and closes the
     * old socket; start() then reconnects to a new service on the same client.
     */
    @Test
    public void pcClosingTheConnectionClosesTheSocketAndStartConnectsAgain() throws Exception {
        TestSupport.loginByIp("127.0.0.1");
        SocketClient client = GetDataActivity.socketClient;
        Socket socket = client.socket;
        // Stopping the service is what closes the connection on the PC side.
        service.stop();
        waitFor(() -> client.socket == null);
        assertTrue(socket.isClosed());
        // The field is reassigned so that tearDown stops this second service rather than the one
        // already stopped.
        service = TestSupport.startService("stubs/pcservice/card.properties");
        client.start();
        waitFor(() -> service.log.contains("GpuInfo acknowledged"));
    }

    /**
     * After recreation the old instance's timer must be cancelled, otherwise it would keep running
     * its tasks beside the new one.
     */
    @Test
    public void recreatedScreenStopsTheTimerOfTheOldOne() throws Exception {
        TestSupport.loginByIp("127.0.0.1").findViewById(R.id.btn_system).performClick();
        // Builds MainActivity from the intent that the system button started, so it opens on the
        // readings page.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup();
        MainActivity old = controller.get();
        controller.recreate();
        Field field = MainActivity.class.getDeclaredField("timer");
        field.setAccessible(true);
        Timer timer = (Timer) field.get(old);
        // Timer.schedule throws IllegalStateException once the timer has been cancelled, so this
        // proves cancel was called on the old timer.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1000));
    }

    /**
     * The first click needs the confirmation dialog and turns one-click on; the second click turns
     * it off without any dialog being confirmed here.
     */
    @Test
    public void oneClickOverclockAsksThenSends101And105() {
        MainActivity main = loginAndOpen(R.id.btn_overclock, MainActivity.class);
        View tvOnclick = main.findViewById(R.id.tv_onclick);
        main.findViewById(R.id.iv_onclick).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> service.log.contains("one-click overclock on"));
        // tv_onclick is visible while one-click is on and becomes invisible again when it is off.
        assertEquals(View.VISIBLE, tvOnclick.getVisibility());
        main.findViewById(R.id.iv_onclick).performClick();
        waitFor(() -> service.log.contains("one-click overclock off"));
        assertEquals(View.INVISIBLE, tvOnclick.getVisibility());
    }

    @Test
    public void oneClickUnsupportedShowsToastAndSendsNothing() {
        // Setting bOneClick to 0 before login makes the card report that one-click overclock is
        // not supported.
        service.state.put("bOneClick", "0");
        MainActivity main = loginAndOpen(R.id.btn_overclock, MainActivity.class);
        main.findViewById(R.id.iv_onclick).performClick();
        assertEquals(main.getString(R.string.one_click_message), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // Waits 300 ms of real time to give any stray send the chance to reach the service before
        // the log is checked.
        SystemClock.sleep(300);
        assertFalse(service.log.stream().anyMatch(line -> line.startsWith("one-click")));
    }

    /**
     * Once GClkCurr is set in the service state, the polled readings bring GpuClock to 2500, and
     * the gauges and grid follow.
     */
    @Test
    public void readingsPageShowsInfoValuesAndOpensDetail() throws Exception {
        MainActivity main = loginAndOpen(R.id.btn_system, MainActivity.class);
        service.state.put("GClkCurr", "100");
        GridView grid = main.findViewById(R.id.gv_main);
        // The grid must have its full eight rows and ReceivedData must hold the new clock before
        // the gauges are checked.
        waitFor(() -> grid.getCount() == 8 && "2500".equals(ReceivedData.info().get("GpuClock")));
        waitFor(() -> {
            try {
                return "2500".equals(gaugeText(main.findViewById(R.id.cp_gpu_hz)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Memory clock, board power and Wi-Fi speed come from the card data and from the 433 given
        // in setUp.
        assertEquals("1750", gaugeText(main.findViewById(R.id.cp_gpu_rom)));
        assertEquals("208", valueOf(grid, "Board power"));
        assertEquals("433", valueOf(grid, "Wi-Fi speed"));
        // Tapping the temperature gauge opens SystemInfoActivity with KEY "Temp".
        main.findViewById(R.id.cp_gpu_c).performClick();
        Intent detail = nextStarted();
        assertEquals(SystemInfoActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Temp", detail.getStringExtra(SystemInfoActivity.KEY));
    }

    /**
     * Searches the grid's items in order by caption and returns the first matching value, or null
     * if no row has that caption.
     */
    static String valueOf(GridView grid, String caption) {
        for (int i = 0; i < grid.getCount(); i++) {
            SystemInfo info = (SystemInfo) grid.getItemAtPosition(i);
            if (info.getMessage().equals(caption)) return info.getValue();
        }
        return null;
    }

    /**
     * The timer thread prepares the next rows and posts them to the handler, but the grid's item
     * objects are replaced only when the main looper runs that message.
     */
    @Test
    public void readingsGridKeepsItsRowsUntilTheMainThreadShowsNewOnes() throws Exception {
        MainActivity main = loginAndOpen(R.id.btn_system, MainActivity.class);
        GridView grid = main.findViewById(R.id.gv_main);
        Object shown = grid.getItemAtPosition(0);
        Field field = MainActivity.class.getDeclaredField("handler");
        field.setAccessible(true);
        // handler is a private field, read by reflection so the test can see whether message 0 is
        // queued.
        Handler handler = (Handler) field.get(main);
        // The timer thread builds the next rows and posts them; the grid's list stays as it is.
        long end = System.currentTimeMillis() + 10000;
        while (!handler.hasMessages(0) && System.currentTimeMillis() < end) Thread.sleep(20);
        // While the message waits in the queue, the first grid item is still the very same object.
        assertSame(shown, grid.getItemAtPosition(0));
        // Running the main looper delivers the message, and the grid then shows new item objects.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(shown, grid.getItemAtPosition(0));
    }

    /**
     * Tapping the title bar's right view first writes share/share.png in the cache directory, then
     * offers it through a chooser.
     */
    @Test
    public void shareOffersTheComposedImage() {
        MainActivity main = loginAndOpen(R.id.btn_system, MainActivity.class);
        ((TitleBar) main.findViewById(R.id.title)).getRightView().performClick();
        // The chooser wraps an ACTION_SEND intent, which carries an image/png stream URI from the
        // app's FileProvider authority.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.zenvitec.xt.fileprovider", uri.getAuthority());
        // The image must exist and be non-empty, so it was written before the chooser was started.
        File image = new File(main.getCacheDir(), "share/share.png");
        assertTrue(image.length() > 0);
    }
}
