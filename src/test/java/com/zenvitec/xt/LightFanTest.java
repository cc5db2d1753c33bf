/*
 * Robolectric tests of the lighting and fan pages, run against a stub PC service. open starts the
 * service from a properties file, logs in and opens MainActivity on one page. The tests then
 * click, touch and check views, and read the commands the service received as lines in its log.
 * They wait for those lines because they arrive asynchronously. service and main are per-test
 * fields, and tearDown stops the service after each test.
 */
package com.zenvitec.xt;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvitec.xt.Activity.MainActivity;
import com.zenvitec.xt.Activity.ReceivedData;
import com.zenvitec.xt.Bean.ModeInfo;
import com.zenvitec.xt.Utils.LanUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import top.defaults.colorpicker.ColorPickerView;

import pcservice.PcService;

import static com.zenvitec.xt.TestSupport.loginAndOpen;
import static com.zenvitec.xt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LightFanTest {
    /**
     * Set through open or directly by a test; tearDown stops it.
     */
    private PcService service;
    private MainActivity main;

    private MainActivity open(String settings, int button) throws Exception {
        service = TestSupport.startService(settings);
        main = loginAndOpen(button, MainActivity.class);
        return main;
    }

    @After
    public void tearDown() throws Exception {
        service.stop();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Waits until some log line starts with prefix, then returns the last matching line, so
     * earlier commands with the same prefix are passed over.
     */
    private String lastLine(String prefix) {
        waitFor(() -> service.log.stream().anyMatch(line -> line.startsWith(prefix)));
        String found = null;
        // Iterates over an array copy of the log rather than the live collection.
        for (String line : service.log.toArray(new String[0])) if (line.startsWith(prefix)) found = line;
        return found;
    }

    /**
     * A down and an up at the same point, 10 ms apart, so seek bars and the colour wheel take a
     * tap at that position.
     */
    private void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Returns the id of the mode at a grid position, which the tests compare against the position.
     */
    private int modeId(int position) {
        return ((ModeInfo) ((GridView) main.findViewById(R.id.gv_light)).getItemAtPosition(position)).getId();
    }

    @Test
    public void ledCardZonesColoursApplyResetAndSavedColour() throws Exception {
        open("stubs/pcservice/card.properties", R.id.btn_light);
        GridView modes = main.findViewById(R.id.gv_light);
        CheckBox link = main.findViewById(R.id.btn_relevance);
        // GM006Type 9: LED row shown, zone 2 (GM001) enabled and chosen, its five modes, no link.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_led).getVisibility());
        assertEquals("LED", ((Button) main.findViewById(R.id.btn_led_3)).getText().toString());
        assertTrue(main.findViewById(R.id.btn_led_2).isEnabled());
        assertFalse(main.findViewById(R.id.btn_led_1).isEnabled());
        assertEquals(5, modes.getCount());
        assertFalse(link.isEnabled());
        // Preset, then slider, then wheel reach labels and sliders.
        main.findViewById(R.id.btn_color_2).performClick();
        // Preset 2 fills the red, green and blue labels with 253 0 5 and moves the red slider to
        // match.
        assertEquals("253 0 5", text(R.id.tv_r) + " " + text(R.id.tv_g) + " " + text(R.id.tv_b));
        assertEquals(253, ((SeekBar) main.findViewById(R.id.sb_r)).getProgress());
        SeekBar green = main.findViewById(R.id.sb_g);
        // Tapping at the last pixel of the green bar's width sets it to full scale, 255.
        touch(green, green.getWidth() - 1, green.getHeight() / 2f);
        assertEquals("255", text(R.id.tv_g));
        ColorPickerView wheel = main.findViewById(R.id.colorPicker);
        // The expected colour is read from the wheel at the touch point before touching, then
        // split into bytes: 0x00FF00 would give "0 255 0".
        int colour = wheel.colorAt(wheel.getWidth() - 1, wheel.getHeight() / 2f);
        touch(wheel, wheel.getWidth() - 1, wheel.getHeight() / 2f);
        assertEquals((colour >> 16 & 0xff) + " " + (colour >> 8 & 0xff) + " " + (colour & 0xff),
                text(R.id.tv_r) + " " + text(R.id.tv_g) + " " + text(R.id.tv_b));
        // Logo zone: all 24 modes and the link box.
        main.findViewById(R.id.btn_logo).performClick();
        assertEquals(24, modes.getCount());
        assertTrue(link.isEnabled());
        main.findViewById(R.id.btn_color_5).performClick();
        // Position 5 with id 5; the service line below reports it as mode 6.
        modes.performItemClick(modes, 5, 5);
        link.setChecked(true);
        main.findViewById(R.id.btn_apply).performClick();
        // The service logs the zone, mode, colour and link flag it received; the colour from
        // preset 5 arrives as rgb(0,255,0).
        assertEquals("LedInfo: zone 51 mode 6 rgb(0,255,0) link 1", lastLine("LedInfo"));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The zone's colour comes back when it is chosen again.
        main.findViewById(R.id.btn_led_2).performClick();
        main.findViewById(R.id.btn_logo).performClick();
        assertEquals("0 255 0", text(R.id.tv_r) + " " + text(R.id.tv_g) + " " + text(R.id.tv_b));
        // The logo zone's colour is also saved under the preference key light_4, as 0xRRGGBB.
        assertEquals(0x00FF00, LanUtil.getIntData(main, "light_4"));
        // Reset: 102, and the logo zone is chosen.
        main.findViewById(R.id.btn_led_2).performClick();
        main.findViewById(R.id.btn_reset).performClick();
        lastLine("lighting reset");
        main.findViewById(R.id.btn_apply).performClick();
        // Waiting for a second LedInfo line makes lastLine read the new apply rather than the
        // first one.
        waitFor(() -> service.log.stream().filter(line -> line.startsWith("LedInfo")).count() == 2);
        assertTrue(lastLine("LedInfo").startsWith("LedInfo: zone 51 mode 1 "));
        // Board sync on: 112, answered 0x74; locked, apply sends nothing.
        CheckBox sync = main.findViewById(R.id.btn_mbsync);
        assertTrue(sync.isEnabled());
        sync.performClick();
        lastLine("board sync on");
        // The service sets MBflag in its state once it has handled sync; only after that is apply
        // expected to be refused with the lock toast.
        waitFor(() -> "1".equals(service.state.get("MBflag")));
        main.findViewById(R.id.btn_apply).performClick();
        assertEquals(main.getString(R.string.lock_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void boardCardZonesLockAndSync() throws Exception {
        // The board card's settings come from the test resources folder; with them the LED row is
        // hidden and all four zones are enabled.
        open("src/test/resources/card-board.properties", R.id.btn_light);
        GridView modes = main.findViewById(R.id.gv_light);
        assertEquals(View.GONE, main.findViewById(R.id.ll_led).getVisibility());
        for (int id : new int[]{R.id.btn_led_1, R.id.btn_led_2, R.id.btn_led_3, R.id.btn_led_4}) {
            assertTrue(main.findViewById(id).isEnabled());
        }
        assertEquals(5, modes.getCount());
        assertEquals(7, modeId(0));
        assertFalse(main.findViewById(R.id.btn_relevance).isEnabled());
        // MBflag 1: locked until sync is turned off (113, answered 0x75).
        main.findViewById(R.id.btn_reset).performClick();
        assertEquals(main.getString(R.string.lock_message), ShadowToast.getTextOfLatestToast());
        // Gives a refused reset time to reach the service if it had been sent, so its absence from
        // the log shows it was held back.
        SystemClock.sleep(300);
        assertFalse(service.log.contains("lighting reset"));
        main.findViewById(R.id.btn_mbsync).performClick();
        lastLine("board sync off");
        // Zone 1 lists mode 7 first: apply sends the highlighted mode.
        main.findViewById(R.id.btn_apply).performClick();
        // Zone 1's grid starts with mode 7 (see modeId), and apply sends that one.
        assertTrue(lastLine("LedInfo").startsWith("LedInfo: zone 1 mode 7 "));
        main.findViewById(R.id.btn_reset).performClick();
        lastLine("lighting reset");
        main.findViewById(R.id.btn_apply).performClick();
        waitFor(() -> service.log.stream().filter(line -> line.startsWith("LedInfo")).count() == 2);
        // After the reset, apply targets zone 4 with mode 1.
        assertTrue(lastLine("LedInfo").startsWith("LedInfo: zone 4 mode 1 "));
    }

    @Test
    public void zonesWithoutTheirFlagsListModesWithoutLink() throws Exception {
        service = TestSupport.startService("stubs/pcservice/card.properties");
        // Removing the four GM005 keys from the service state before login gives a card whose
        // zones lack those flags.
        for (String key : new String[]{"GM005_1", "GM005_2", "GM005_3", "GM005_4"}) service.state.remove(key);
        main = loginAndOpen(R.id.btn_light, MainActivity.class);
        GridView modes = main.findViewById(R.id.gv_light);
        // With no zone chosen the grid is empty; zones 2 and 3 then list 5 and 11 modes, and the
        // link box stays disabled.
        assertEquals(0, modes.getCount());
        main.findViewById(R.id.btn_led_2).performClick();
        assertEquals(5, modes.getCount());
        main.findViewById(R.id.btn_led_3).performClick();
        assertEquals(11, modes.getCount());
        assertFalse(main.findViewById(R.id.btn_relevance).isEnabled());
    }

    @Test
    public void fanPageAutoManualResetAndApply() throws Exception {
        open("stubs/pcservice/card.properties", R.id.btn_fan);
        SeekBar fan1 = main.findViewById(R.id.sb_fan1), fan2 = main.findViewById(R.id.sb_fan2), shared = main.findViewById(R.id.sb_fan_other);
        CheckBox auto = main.findViewById(R.id.cb_auto);
        // With a maximum of 80, setting progress 50 below comes out as 70% in the service line.
        assertEquals(80, fan1.getMax());
        assertEquals("40 45 40", text(R.id.tv_fan1_value) + " " + text(R.id.tv_fan2_value) + " " + text(R.id.tv_fan_other_value));
        // While auto is checked every fan bar is disabled; unchecking it enables the two separate
        // bars but not the shared one on this card.
        assertFalse(fan1.isEnabled() || fan2.isEnabled() || shared.isEnabled());
        auto.setChecked(false);
        assertTrue(fan1.isEnabled() && fan2.isEnabled());
        assertFalse(shared.isEnabled());
        fan1.setProgress(50);
        main.findViewById(R.id.btn_apply).performClick();
        assertEquals("FanInfo: fan1 70% fan2 45% fans 40% auto 0", lastLine("FanInfo"));
        // The received-data map shared by the screens reports Fan1 as 70 once the service answers.
        waitFor(() -> "70".equals(ReceivedData.info().get("Fan1")));
        main.findViewById(R.id.btn_reset).performClick();
        lastLine("fans to auto");
        assertEquals("20 25 20", text(R.id.tv_fan1_value) + " " + text(R.id.tv_fan2_value) + " " + text(R.id.tv_fan_other_value));
        auto.setChecked(true);
        assertFalse(fan1.isEnabled() || fan2.isEnabled());
        // Checking auto again sends a second "fans to auto" command, in addition to the one from
        // reset.
        waitFor(() -> service.log.stream().filter("fans to auto"::equals).count() == 2);
    }

    @Test
    public void sharedFanBarWhenFansAreNotSeparate() throws Exception {
        open("src/test/resources/card-board.properties", R.id.btn_fan);
        ((CheckBox) main.findViewById(R.id.cb_auto)).setChecked(false);
        // On the board card, with auto off, only the shared bar is enabled and the separate fan 1
        // bar stays off.
        assertTrue(main.findViewById(R.id.sb_fan_other).isEnabled());
        assertFalse(main.findViewById(R.id.sb_fan1).isEnabled());
    }
}
