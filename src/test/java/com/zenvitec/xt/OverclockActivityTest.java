/*
 * Robolectric tests for OverclockActivity, which is opened from the main screen's overclock page
 * after a login against a local PcService. Seven SeekBars are paired with seven EditTexts by
 * index, and each pair stays in sync: a bar's progress is the field's value plus an offset that
 * depends on the card's minimum. The tests cover ranges and clamping, voltage locks tied to
 * checkboxes and card flags, saving and loading presets as stored bar positions, a reset and an
 * apply that each wait for popup confirmation, and the ClockInfo line the service receives.
 */
package com.zenvitec.xt;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.zenvitec.xt.Activity.MainActivity;
import com.zenvitec.xt.Activity.OverclockActivity;
import com.zenvitec.xt.Activity.ReceivedData;
import com.zenvitec.xt.Utils.LanUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pcservice.PcService;

import static com.zenvitec.xt.TestSupport.loginAndOpen;
import static com.zenvitec.xt.TestSupport.nextStarted;
import static com.zenvitec.xt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts from a fresh OverclockActivity whose ranges are taken from the card's GPU info.
 */
@RunWith(RobolectricTestRunner.class)
public class OverclockActivityTest {
    private PcService service;
    private OverclockActivity overclock;
    /**
     * Both arrays hold bar/field pairs in the order sb_1..sb_7 and tv_1..tv_7, so index i in one
     * matches index i in the other.
     */
    private final SeekBar[] bars = new SeekBar[7];
    private final EditText[] fields = new EditText[7];

    @Before
    public void setUp() throws Exception {
        service = TestSupport.startService("stubs/pcservice/card.properties");
        MainActivity main = loginAndOpen(R.id.btn_overclock, MainActivity.class);
        // The overclock page's setting button starts OverclockActivity; that intent is then used
        // to build the activity.
        main.findViewById(R.id.btn_overclock_setting).performClick();
        overclock = Robolectric.buildActivity(OverclockActivity.class, nextStarted()).setup().get();
        int[] barIds = {R.id.sb_1, R.id.sb_2, R.id.sb_3, R.id.sb_4, R.id.sb_5, R.id.sb_6, R.id.sb_7};
        int[] fieldIds = {R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_4, R.id.tv_5, R.id.tv_6, R.id.tv_7};
        for (int i = 0; i < 7; i++) {
            bars[i] = overclock.findViewById(barIds[i]);
            fields[i] = overclock.findViewById(fieldIds[i]);
        }
    }

    @After
    public void tearDown() throws Exception {
        service.stop();
    }

    /**
     * Joins the seven field texts with single spaces, so an all-default screen reads "0 0 0 0 0
     * 100 83".
     */
    private String shown() {
        StringBuilder sb = new StringBuilder();
        for (EditText field : fields) sb.append(field.getText()).append(' ');
        return sb.toString().trim();
    }

    /**
     * Confirms the most recently shown popup by clicking its btn_enter, and fails if that popup is
     * not showing.
     */
    private static void confirm() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.btn_enter).performClick();
    }

    @Test
    public void barsComeFromGpuInfoAndFollowTheFields() {
        // Ranges from Min/Max; an empty preset shows the defaults: 0 offsets, Def targets.
        assertEquals(500, bars[3].getMax());
        // Bar 6 has a range of 30 steps; the preset test later saves 88 as 28, which puts that
        // range at 60 to 90.
        assertEquals(30, bars[6].getMax());
        // The first five fields are offsets at 0, and the last two are targets at their defaults
        // of 100 and 83.
        assertEquals("0 0 0 0 0 100 83", shown());
        // Field 3 at 0 puts bar 3 at progress 200, so the offset is 200 and the 500 steps span
        // -200 to 300.
        assertEquals(200, bars[3].getProgress());
        fields[3].setText("150");
        // 150 plus the 200 offset gives progress 350.
        assertEquals(350, bars[3].getProgress());
        // A lone "-" and an empty text cannot be parsed as numbers, and the bar keeps its last
        // position instead of moving.
        fields[3].setText("-");
        fields[3].setText("");
        assertEquals(350, bars[3].getProgress());
        // The direction is reversed here: with a 50 offset on bar 5, progress 70 writes 120 into
        // field 5.
        bars[5].setProgress(70);
        assertEquals("120", fields[5].getText().toString());
    }

    @Test
    public void valuesPastTheEndsShowTheEndTheBarStopsAt() {
        // 300 is the top of the -200 to 300 range, so the bar reaches its maximum of 500.
        fields[3].setText("300");
        assertEquals(500, bars[3].getProgress());
        // Values beyond an end are replaced by that end, so 400 becomes 300 and -250 becomes -200.
        fields[3].setText("400");
        assertEquals("300", fields[3].getText().toString());
        fields[3].setText("-200");
        fields[3].setText("-250");
        assertEquals("-200", fields[3].getText().toString());
    }

    /**
     * Bar 0 unlocks only while cb_1 is checked; bars 1 and 2 start out enabled or locked by the
     * card's bPVolt and bMVolt flags.
     */
    @Test
    public void voltageLocksFollowBoxesAndCard() {
        assertFalse(bars[0].isEnabled());
        assertTrue(bars[1].isEnabled());   // bPVolt 1
        assertFalse(bars[2].isEnabled());  // bMVolt 0
        CheckBox cb1 = overclock.findViewById(R.id.cb_1);
        cb1.setChecked(true);
        assertTrue(bars[0].isEnabled());
        bars[0].setProgress(40);
        // Unchecking locks the bar again and returns its progress to 0, dropping the 40 set above.
        cb1.setChecked(false);
        assertFalse(bars[0].isEnabled());
        assertEquals(0, bars[0].getProgress());
        CheckBox cb2 = overclock.findViewById(R.id.cb_2);
        // After cb_2 is checked and unchecked, bar 1 is locked even though the card had it enabled
        // at the start.
        cb2.setChecked(true);
        cb2.setChecked(false);
        assertFalse(bars[1].isEnabled());
    }

    /**
     * Presets are saved as the seven bar positions, joined by semicolons, under "overclock_2" for
     * mode 2.
     */
    @Test
    public void presetsSaveAndLoad() {
        overclock.findViewById(R.id.btn_mode2).performClick();
        fields[3].setText("120");
        fields[6].setText("88");
        overclock.findViewById(R.id.btn_save).performClick();
        // 120 plus 200 gives 320, field 4 at 0 sits at 500, 100 sits at 50, and 88 sits at 28.
        assertEquals("0;0;0;320;500;50;28", LanUtil.getStringData(overclock, "overclock_2"));
        // Switching to mode 1 loads the defaults, because nothing has been saved for that mode.
        overclock.findViewById(R.id.btn_mode1).performClick();
        assertEquals("0 0 0 0 0 100 83", shown());
        overclock.findViewById(R.id.btn_mode2).performClick();
        assertEquals("0 0 0 120 0 100 88", shown());
    }

    @Test
    public void resetMovesBarsAfterConfirmation() {
        ((CheckBox) overclock.findViewById(R.id.cb_1)).setChecked(true);
        // cb_1 is checked first so that bar 0 is enabled and field 0 can take 30.
        fields[0].setText("30");
        fields[1].setText("20");
        fields[3].setText("200");
        fields[4].setText("-300");
        fields[5].setText("110");
        overclock.findViewById(R.id.btn_reset).performClick();
        // Before confirmation the reset changes nothing, so the typed values remain in place.
        assertEquals("30 20 0 200 -300 110 83", shown());
        confirm();
        // After confirmation, every pair returns to its default, cb_1 is cleared and bar 0 is
        // locked again.
        assertEquals("0 0 0 0 0 100 83", shown());
        assertFalse(((CheckBox) overclock.findViewById(R.id.cb_1)).isChecked());
        assertFalse(bars[0].isEnabled());
    }

    /**
     * Apply waits for the popup to be confirmed before it sends anything; the readings then pick
     * up the clocks that the service reports afterwards.
     */
    @Test
    public void applySendsClockInfoAndReadingsFollow() {
        fields[3].setText("100");
        fields[4].setText("250");
        fields[5].setText("110");
        overclock.findViewById(R.id.btn_apply).performClick();
        // 300 ms of real time lets any premature send reach the service log before the check.
        android.os.SystemClock.sleep(300);
        assertFalse(service.log.stream().anyMatch(line -> line.startsWith("ClockInfo")));
        confirm();
        waitFor(() -> service.log.stream().anyMatch(line -> line.startsWith("ClockInfo")));
        // Fields left at their defaults are sent as 0 for all voltages and 83 for temperature,
        // next to the typed 100, 250 and 110.
        assertEquals("ClockInfo: gpu 100 MHz, memory 250 MHz, voltages 0/0/0 mV (change 0), power 110%, temperature 83",
                service.log.stream().filter(line -> line.startsWith("ClockInfo")).findFirst().get());
        waitFor(() -> "2500".equals(ReceivedData.info().get("GpuClock")) && "2000".equals(ReceivedData.info().get("MemClock")));
    }
}
