/*
 * Tests SystemInfoActivity and two gauge views against the PC service on a local port. setUp
 * starts the service with the card settings before each test, clearing ReceivedData, and tearDown
 * stops it. The first test logs in, taps the GPU clock gauge on the main screen, and waits until
 * the chart's private points list grows and the gauge's text matches the latest GpuClock reading.
 * The second opens the screen with an unknown key. The last draws gauges onto a recording canvas
 * to check where their end marks land.
 */
package com.zenvitec.xt;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.zenvitec.xt.Activity.MainActivity;
import com.zenvitec.xt.Activity.ReceivedData;
import com.zenvitec.xt.Activity.SystemInfoActivity;
import com.zenvitec.xt.view.CircleProgressBar;
import com.zenvitec.xt.view.GapCircleProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import pcservice.PcService;

import static com.zenvitec.xt.TestSupport.loginAndOpen;
import static com.zenvitec.xt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoActivityTest {
    private PcService service;

    @Before
    public void setUp() throws Exception {
        service = TestSupport.startService("stubs/pcservice/card.properties");
    }

    @After
    public void tearDown() throws Exception {
        service.stop();
    }

    /**
     * getDeclaredField looks only at the owner's own class, so a field declared in a superclass
     * would throw NoSuchFieldException here.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void gaugeAndChartSampleTheReadingEverySecond() throws Exception {
        MainActivity main = loginAndOpen(R.id.btn_system, MainActivity.class);
        main.findViewById(R.id.cp_gpu_hz).performClick();
        // The intent that the tap started is taken from the shadow application to build the detail
        // screen, since Robolectric does not launch started activities by itself.
        Activity detail = Robolectric.buildActivity(SystemInfoActivity.class, TestSupport.nextStarted()).setup().get();
        View chart = detail.findViewById(R.id.quXianView);
        View gauge = detail.findViewById(R.id.pb_main);
        List<?> points = (List<?>) field(chart, "points");
        int before = points.size();
        // Waiting for two more points, not one, shows that the chart keeps sampling rather than
        // adding a single point once.
        waitFor(() -> points.size() >= before + 2);
        waitFor(() -> {
            try {
                // The comparison uses whatever GpuClock value ReceivedData holds at each check, so
                // the wait ends once the gauge shows the current reading.
                return field(gauge, "text").equals(ReceivedData.info().get("GpuClock"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void unknownKeyLeavesTheChartEmpty() throws Exception {
        android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), SystemInfoActivity.class);
        intent.putExtra(SystemInfoActivity.KEY, "Bogus");
        Activity detail = Robolectric.buildActivity(SystemInfoActivity.class, intent).setup().get();
        // With an unknown key, the points field stays null rather than becoming an empty list.
        assertNull(field(detail.findViewById(R.id.quXianView), "points"));
    }

    /** Where a gauge, laid out 400 x 200, draws its end marks: distances from its centre. */
    private static List<Double> endMarks(View gauge) {
        List<Double> distances = new ArrayList<>();
        // The canvas records instead of drawing. Each circle's centre, and each line's start
        // point, becomes a distance from (200, 100), the centre of the 400x200 area.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                distances.add(Math.hypot(cx - 200, cy - 100));
            }

            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                distances.add(Math.hypot(startX - 200, startY - 100));
            }
        };
        // Measure and layout must come before draw so that the view has its 400x200 size when it
        // draws.
        gauge.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        gauge.layout(0, 0, 400, 200);
        gauge.draw(canvas);
        return distances;
    }

    @Test
    public void wideGaugesDrawTheirEndMarksOnTheRing() {
        // The ring is a circle on the shorter side: radius 100 less the stroke of 5.
        List<Double> dots = endMarks(new GapCircleProgressBar(RuntimeEnvironment.getApplication(), null));
        assertEquals(2, dots.size());
        // For example, a dot at (295, 100) gives hypot(95, 0) = 95; the 0.5 tolerance absorbs
        // float rounding.
        for (double distance : dots) assertEquals(95, distance, 0.5);
        // The start tick begins on the ring's outer edge, half a stroke further out.
        List<Double> tick = endMarks(new CircleProgressBar(RuntimeEnvironment.getApplication(), null));
        // Only the first recorded mark is checked. Half of the stroke of 5, added to 95, gives
        // 97.5, within the 0.5 tolerance around 97.
        assertEquals(97, tick.get(0), 0.5);
    }
}
