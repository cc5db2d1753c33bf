/*
 * Shows one live reading, chosen by the key in the launch intent, as a gap-circle gauge plus a
 * scrolling line chart. start packs title, key, name and unit into the intent, and initView reads
 * them back, maps the key to one of four fixed point lists, timers and Y maxima, and sets up the
 * chart. The first time a key's list is empty, a timer task is scheduled that reads
 * ReceiveData.data once per second, appends the value, trims the history to 150 points and reports
 * through the static listener. That listener updates the gauge and chart when the key matches.
 * finish clears the listener, but the timer is not cancelled, so sampling continues with nobody to
 * notify.
 */
package com.zenvitec.xt.Activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.zenvitec.xt.R;
import com.zenvitec.xt.Utils.LanUtil;
import com.zenvitec.xt.view.GapCircleProgressBar;
import com.zenvitec.xt.view.PointDataBean;
import com.zenvitec.xt.view.QuXianView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SystemInfoActivity extends GetDataActivity {

    /**
     * Intent extra names that start writes and that setActivityName and initView read back.
     */
    public static final String TITLE = "title";
    public static final String KEY = "key";
    public static final String NAME = "name";
    public static final String UNIT = "unit";

    private GapCircleProgressBar pb_main;

    private QuXianView quXianView;

    /**
     * Timers and point lists are static, so sampling and history carry on across instances of this
     * screen; each key has its own timer and list. The lists are synchronized: the timer thread
     * changes them while the chart copies them to draw.
     */
    private static Timer timer1 = new Timer();
    private static Timer timer2 = new Timer();
    private static Timer timer3 = new Timer();
    private static Timer timer4 = new Timer();

    private int i = 0;

    private static List<PointDataBean> pointDataBeans1 = Collections.synchronizedList(new ArrayList<>());
    private static List<PointDataBean> pointDataBeans2 = Collections.synchronizedList(new ArrayList<>());
    private static List<PointDataBean> pointDataBeans3 = Collections.synchronizedList(new ArrayList<>());
    private static List<PointDataBean> pointDataBeans4 = Collections.synchronizedList(new ArrayList<>());

    /**
     * Static so timer tasks, which outlive any one screen, report to whichever screen registered
     * last; while it is null, ticks only record points.
     */
    private static GetDataListener getDataListener = null;


    /**
     * The key must be one of the four handled in initView, or the screen shows its texts without a
     * chart or gauge feed.
     */
    public static void start(Activity activity, String title, String key, String name, String unit) {
        Intent intent = new Intent(activity, SystemInfoActivity.class);
        intent.putExtra(TITLE, title);
        intent.putExtra(KEY, key);
        intent.putExtra(NAME, name);
        intent.putExtra(UNIT, unit);
        activity.startActivity(intent);
    }

    @Override
    public String setActivityName() {
        return getIntent().getStringExtra(TITLE);
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_system_info);
        pb_main = findViewById(R.id.pb_main);
        quXianView = findViewById(R.id.quXianView);
        int color = LanUtil.getDarkColorPrimary(this);
        quXianView.initPaint(color);
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra(NAME));
        ((TextView) findViewById(R.id.tv_unit)).setText(getIntent().getStringExtra(UNIT));
        List<PointDataBean> pointDataBeans;
        Timer timer;
        final int max;
        final String key = getIntent().getStringExtra(KEY);
        // KEY must be present, since a switch on a null String throws NullPointerException.
        switch (key) {
            case "GpuClock":
                pointDataBeans = pointDataBeans1;
                timer = timer1;
                max = 4000;
                break;
            case "Fan1":
                pointDataBeans = pointDataBeans2;
                timer = timer2;
                max = 100;
                break;
            case "Temp":
                pointDataBeans = pointDataBeans3;
                timer = timer3;
                max = 120;
                break;
            case "MemClock":
                pointDataBeans = pointDataBeans4;
                timer = timer4;
                max = 12000;
                break;
            default:
                // Unknown keys return before the chart gets data or a timer is scheduled.
                return;

        }
        int min = 0;
        quXianView.setYValues(pointDataBeans, max, min);
        // Five evenly spaced labels from min to max; for MemClock (max 12000) they are 0, 3000,
        // 6000, 9000, 12000, and integer division rounds down when the span is not a multiple of
        // four.
        quXianView.setyLables(new int[]{min,min + (max - min) / 4,min + (max - min) / 2,min + (max - min) * 3 / 4,max});
        // Replacing the static listener means only the newest screen receives updates; the
        // callback runs on the timer thread, hence postInvalidate for the chart.
        getDataListener = new GetDataListener() {
            @Override
            public void data(float pro, int num, String str) {
                // All four timers share this one listener, so readings for other keys are filtered
                // out here.
                if (key.equals(str)) {
                    // pro is the fraction of the range, so Temp at 60 gives 60/120 = 0.5, shown as
                    // progress 50 with the text "60".
                    pb_main.setProgress((int) (pro * 100), (num + ""));
                    quXianView.postInvalidate();
                }
            }
        };
        // An empty list means this key has not been sampled yet in this process; a returning
        // screen reuses the running timer and its history instead of adding a second task.
        if (pointDataBeans.isEmpty()) {
            // The seed point at min gives the chart something to draw before the first tick.
            pointDataBeans.add(new PointDataBean(" ", min));
            // The first run is after one second, then once every second.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // A missing key reads as 0; a stored value that is not a plain integer makes
                    // parseInt throw, which ends this Timer's thread.
                    int num = 0;
                    if (ReceiveData.data.containsKey(key)) {
                        num = Integer.parseInt(ReceiveData.data.get(key));
                    }

                    // Not clamped, so GpuClock at 5000 against max 4000 gives 1.25.
                    float pro = (num - min) / (float)(max - min);
                    pointDataBeans.add(new PointDataBean(" ", num));
                    // Dropping the oldest point caps the history at 150 points, about 150 seconds
                    // at this period.
                    if (pointDataBeans.size() > 150) {
                        pointDataBeans.remove(0);
                    }
                    if (getDataListener != null) {
                        getDataListener.data(pro, num, key);
                    }

                }
            }, 1000, 1000);

        }

    }

    @Override
    public void finish() {
        super.finish();
        // Stops callbacks into this screen's views; the timer and its points are left running, so
        // the history keeps growing.
        getDataListener = null;
    }

    /**
     * Receives the fraction of the range, the raw value and the key that produced them.
     */
    public interface GetDataListener {
        void data(float pro, int num, String str);
    }
}
