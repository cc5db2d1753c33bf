package com.zenvitec.xt;

import android.app.Activity;
import android.view.View;

import com.zenvitec.xt.Activity.MainActivity;
import com.zenvitec.xt.Activity.ReceivedData;
import com.zenvitec.xt.Activity.SystemInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import pcservice.PcService;

import static com.zenvitec.xt.TestSupport.loginAndOpen;
import static com.zenvitec.xt.TestSupport.waitFor;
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

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void gaugeAndChartSampleTheReadingEverySecond() throws Exception {
        MainActivity main = loginAndOpen(R.id.btn_system, MainActivity.class);
        main.findViewById(R.id.cp_gpu_hz).performClick();
        Activity detail = Robolectric.buildActivity(SystemInfoActivity.class, TestSupport.nextStarted()).setup().get();
        View chart = detail.findViewById(R.id.quXianView);
        View gauge = detail.findViewById(R.id.pb_main);
        List<?> points = (List<?>) field(chart, "points");
        int before = points.size();
        waitFor(() -> points.size() >= before + 2);
        waitFor(() -> {
            try {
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
        assertNull(field(detail.findViewById(R.id.quXianView), "points"));
    }
}
