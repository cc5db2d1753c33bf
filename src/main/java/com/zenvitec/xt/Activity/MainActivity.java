/*
 * Builds the app's main screen as five swipeable pages, in tab order overclock, system monitor,
 * lighting, fan and settings, and keeps a tab bar, a sliding cursor and the title in step with the
 * current page. Every page reads its limits and feature flags from ReceiveData.initData, and the
 * monitor page also reads live values from ReceiveData.data. A Timer thread rebuilds the monitor
 * rows each second and hands them to a UI-thread Handler, which swaps them into the grid and moves
 * the four dial gauges. The lighting and fan pages turn the user's choices into LedInfo and
 * FanInfo text, or single command bytes, and send them over the inherited socketClient. initView
 * must build all pages before the pager and its listeners are set up, and the monitor adapter has
 * to exist before the first timer tick. Finishing or destroying the activity cancels the timer.
 */
package com.zenvitec.xt.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.zenvitec.xt.Adapter.ModeInfoAdapter;
import com.zenvitec.xt.Adapter.SystemInfoAdapter;
import com.zenvitec.xt.Adapter.ViewPagerAdapter;
import com.zenvitec.xt.App;
import com.zenvitec.xt.Bean.FanInfo;
import com.zenvitec.xt.Bean.LedInfo;
import com.zenvitec.xt.Bean.ModeInfo;
import com.zenvitec.xt.Bean.SystemInfo;
import com.zenvitec.xt.CallBack.ActionListener;
import com.zenvitec.xt.R;
import com.zenvitec.xt.Utils.LanUtil;
import com.zenvitec.xt.Utils.SocketClient;
import com.zenvitec.xt.view.CircleProgressBar;
import com.zenvitec.xt.view.NoScrollViewPager;
import com.zenvitec.xt.view.RoundedImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import top.defaults.colorpicker.ColorObserver;
import top.defaults.colorpicker.ColorPickerView;

/**
 * Page index is the shared key across the class. vp_main pages, textViews, the setting_title array
 * and the POINT extra all use 0 overclock, 1 system, 2 light, 3 fan, 4 settings.
 */
public class MainActivity extends GetDataActivity {

    private NoScrollViewPager vp_main;
    private TextView tv_setting, tv_fan, tv_overclock, iv_switch,
            tv_light, tv_system, tv_r, tv_g, tv_b;
    private LinearLayout iv_success;
    private int lastPoint = 0;   //未选择前的位置
    private CircleProgressBar cp_gpu_hz;
    private CircleProgressBar cp_gpu_fan;
    private CircleProgressBar cp_gpu_c;
    private CircleProgressBar cp_gpu_rom;
    private ImageView cursor;
    /**
     * There is one Timer per activity, and finish(), restart() and onDestroy() cancel it. A
     * cancelled java.util.Timer cannot be scheduled again, so initSystem must run only once per
     * instance.
     */
    private Timer timer = new Timer();
    /**
     * initSystem's layout listener reads this flag. When it is true, the next layout pass hides
     * ll_model and clears it, so the hide happens once per set.
     */
    private boolean isShare = false;
    private LinearLayout ll_model;
    /**
     * Clock bounds come from GClkMax, GClkMin, MClkMax and MClkMin and stay 0 when a key is
     * missing. They turn raw MHz readings into a 0..100 gauge position.
     */
    private int gpu_hz_max, gpu_rom_max;
    private int gpu_hz_min;
    private int gpu_rom_min;
    private RoundedImageView iv_show_color;

    private SeekBar sb_r, sb_g, sb_b;
    private CheckBox btn_link;
    private LinearLayout ll_choice;
    /**
     * True while the lighting zones are locked. Reset and apply then only show a toast, and the
     * sync checkbox is drawn checked.
     */
    private boolean isLock = false;
    /**
     * The eight zone buttons, indexed 0..3 for LED 1 to 4, 4 for the logo and 5..7 for fans 1 to
     * 3. The same index is used by choice, index[] and the saved "light_" colour keys.
     */
    private View btn_led[];
    private ModeInfoAdapter modeInfoAdapter;
    private int modeIndex = 0;
    private List<ModeInfo> modeInfos = new ArrayList();
    /**
     * Maps a zone button index to the zone code sent in LedInfo. For example, choice 5 (fan 1) is
     * sent as "52" and choice 2 as "3".
     */
    private final int index[] = {1, 2, 3, 4, 51, 52, 53, 54};
    private PopupWindow popupWindow;
    /**
     * Starts at -1 so the first setChoice call has no previous button to turn back to blue.
     */
    private int lastChoice = -1;
    /**
     * The currently selected zone index, 0..7. It defaults to 1 when no feature flag selects
     * another one, and it also names the "light_" key used to save and restore colours.
     */
    private int choice = 1;

    /**
     * Set by the timer task before it posts rows and cleared by handleMessage. At most one row
     * rebuild is then waiting for the UI thread, and ticks that arrive meanwhile are dropped, not
     * queued.
     */
    private boolean isDelay = false;

    /**
     * The list the monitor grid's adapter holds. It is only replaced wholesale on the UI thread in
     * handleMessage, never edited in place by the timer thread.
     */
    private List<SystemInfo> list_data = new ArrayList<>();

    private SystemInfoAdapter systemInfoAdapter;


    /**
     * Created on the UI thread with the activity, so the adapter and progress bars can be touched
     * here. Each message carries the rows the timer task has just built; they replace list_data
     * here, on the thread that draws the grid.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only the timer task calls sendMessage on this handler. The dismiss runnables posted
            // with postAtTime run directly and never reach handleMessage, so msg.obj here is a row
            // list.
            list_data.clear();
            list_data.addAll((List<SystemInfo>) msg.obj);
            systemInfoAdapter.notifyDataSetChanged();
            // Temperature and fan percent are used directly as gauge progress, and the raw string
            // is shown as the label.
            if (ReceiveData.data.containsKey("Temp")) {
                cp_gpu_c.setProgress(Integer.parseInt(ReceiveData.data.get("Temp")), ReceiveData.data.get("Temp"));
            }
            if (ReceiveData.data.containsKey("Fan1")) {
                cp_gpu_fan.setProgress(Integer.parseInt(ReceiveData.data.get("Fan1")), ReceiveData.data.get("Fan1"));
            }
            // Normalises the clock to 0..99. For example, GpuClock 1500 with min 300 and max 1800
            // gives (1500 - 300) * 100 / 1501 = 79. The + 1 keeps the divisor at 1 or more when
            // both bounds are equal, including both missing (0).
            if (ReceiveData.data.containsKey("GpuClock")) {
                cp_gpu_hz.setProgress((Integer.parseInt(ReceiveData.data.get("GpuClock")) - gpu_hz_min) * 100 / (gpu_hz_max - gpu_hz_min + 1), ReceiveData.data.get("GpuClock"));
            }
            if (ReceiveData.data.containsKey("MemClock")) {
                cp_gpu_rom.setProgress((Integer.parseInt(ReceiveData.data.get("MemClock")) - gpu_rom_min) * 100 / (gpu_rom_max - gpu_rom_min + 1), ReceiveData.data.get("MemClock"));
            }
            // Lets the next timer tick build rows again, once this batch is on screen.
            isDelay = false;
            return false;
        }
    });
    private boolean isAnimation = false;
    private boolean isOpen = false;
    private PopupWindow pop_apply;
    private int lightMode;
    private int lightChoice = 0;

    /**
     * 24 mode icons, parallel to tv_mode. Mode id n uses iv_onclick[n - 1] and tv_mode[n - 1].
     */
    private final int[] iv_onclick = {R.mipmap.iv_1, R.mipmap.iv_2,
            R.mipmap.iv_3, R.mipmap.iv_4, R.mipmap.iv_5, R.mipmap.iv_6,
            R.mipmap.iv_7, R.mipmap.iv_8, R.mipmap.iv_9, R.mipmap.iv_10,
            R.mipmap.iv_11, R.mipmap.iv_12, R.mipmap.iv_13, R.mipmap.iv_14,
            R.mipmap.iv_15, R.mipmap.iv_16, R.mipmap.iv_17, R.mipmap.iv_18,
            R.mipmap.iv_19, R.mipmap.iv_20, R.mipmap.iv_21, R.mipmap.iv_22,
            R.mipmap.iv_23, R.mipmap.iv_24};
    /**
     * 24 mode names, index-aligned with iv_onclick.
     */
    private final int tv_mode[] = {R.string.tv_1, R.string.tv_2, R.string.tv_3,
            R.string.tv_4, R.string.tv_5, R.string.tv_6, R.string.tv_7,
            R.string.tv_8, R.string.tv_9, R.string.tv_10, R.string.tv_11,
            R.string.tv_12, R.string.tv_13, R.string.tv_14, R.string.tv_15,
            R.string.tv_16, R.string.tv_17, R.string.tv_18, R.string.tv_19,
            R.string.tv_20, R.string.tv_21, R.string.tv_22, R.string.tv_23,
            R.string.tv_24};
    /**
     * Intent extra key for the page to open in portrait. setActivityName uses the same value for
     * the first title.
     */
    public static final String POINT = "point";
    /**
     * Set to this in initView and never cleared here, so it points to the newest instance.
     */
    public static MainActivity mainActivity;

    /**
     * Inflates the settings page. Each button either opens another activity in this app or fires
     * an ACTION_VIEW intent for a web address, and the logout button goes through this class's
     * finish, which also disconnects the socket.
     */
    private View initSetting() {
        View view_setting = LayoutInflater.from(this).inflate(R.layout.item_setting, null);
        TextView tv_version = view_setting.findViewById(R.id.tv_version);
        // Fills the version placeholder of setting_version with the value LanUtil.packageCode
        // returns.
        tv_version.setText(getResources().getString(R.string.setting_version, LanUtil.packageCode(getContext())));
        view_setting.findViewById(R.id.btn_setting1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), SettingInfoActivity.class));
            }
        });
        view_setting.findViewById(R.id.btn_setting2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), LanguageActivity.class));
            }
        });
        view_setting.findViewById(R.id.btn_setting8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), ThemeActivity.class));
            }
        });
        view_setting.findViewById(R.id.btn_setting9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setData(Uri.parse("http://www.vendor.example/__ZH_GB__/home5/XtremeTuner"));
                intent.setAction("android.intent.action.VIEW");
                startActivity(intent);
            }
        });
        view_setting.findViewById(R.id.btn_setting3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), UserActivity.class));
            }
        });
        view_setting.findViewById(R.id.btn_setting4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Picks one of two home pages by whether the current language is simplified
                // Chinese.
                if (LanUtil.currentLanguageIsSimpleChinese(getActivity())) {
                    intent.setData(Uri.parse("http://www.vendor.example"));
                } else {
                    intent.setData(Uri.parse("http://www.vendor-global.example/"));
                }
                intent.setAction("android.intent.action.VIEW");
                startActivity(intent);
            }
        });
        view_setting.findViewById(R.id.btn_setting5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setData(Uri.parse("https://www.facebook.com/examplevendor/"));
                intent.setAction("android.intent.action.VIEW");
                startActivity(intent);
            }
        });
        view_setting.findViewById(R.id.btn_setting6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setData(Uri.parse("https://www.instagram.com/examplevendor/"));
                intent.setAction("android.intent.action.VIEW");
                startActivity(intent);
            }
        });
        view_setting.findViewById(R.id.btn_setting7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setData(Uri.parse("https://www.weibo.com/examplevendor"));
                intent.setAction("android.intent.action.VIEW");
                startActivity(intent);
            }
        });
        view_setting.findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the overridden finish below, so logout also drops the socket connection
                // and stops the timer.
                finish();
            }
        });
        return view_setting;
    }

    /**
     * Inflates the lighting page and ties three colour inputs together: the colour wheel, three
     * 0..255 sliders with number labels, and eight preset buttons. It enables zone buttons from
     * initData flags, builds the first mode grid, sets up motherboard sync, and wires reset and
     * apply. btn_led and btn_link are assigned here before any setChoice or setLink call, which
     * both need them.
     */
    private View initLight() {
        View view_light = LayoutInflater.from(this).inflate(R.layout.item_light, null);
        btn_link = view_light.findViewById(R.id.btn_relevance);
        iv_show_color = view_light.findViewById(R.id.iv_show_color);
        sb_r = view_light.findViewById(R.id.sb_r);
        sb_b = view_light.findViewById(R.id.sb_b);
        sb_g = view_light.findViewById(R.id.sb_g);
        tv_r = view_light.findViewById(R.id.tv_r);
        tv_b = view_light.findViewById(R.id.tv_b);
        tv_g = view_light.findViewById(R.id.tv_g);
        ColorPickerView colorPicker = view_light.findViewById(R.id.colorPicker);
        colorPicker.subscribe(new ColorObserver() {
            @Override
            public void onColor(int color, boolean fromUser, boolean shouldPropagate) {
                // Only user drags are taken, so colour notifications the picker raises on its own
                // do not overwrite the sliders.
                if (fromUser) {
                    // Drops alpha and rebuilds 0xRRGGBB. For 0xFF336699: r 51, g 102, b 153,
                    // giving 51 * 65536 + 102 * 256 + 153 = 0x336699.
                    int r = (color & 0xff0000) >> 16;
                    int g = (color & 0xff00) >> 8;
                    int b = (color & 0xff);
                    setColor(r * 256 * 256 + g * 256 + b);
                }
            }
        });
        // The three slider listeners compute the preview colour from all three number labels, not
        // from the sliders, so the labels are what is read. setColor moves the sliders with
        // setProgress, which reports fromUser false, so these handlers skip that case and do not
        // re-parse.
        sb_r.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    tv_r.setText(progress + "");
                    // Adds opaque alpha to the packed RGB. For example, r 255, g 0, b 0 gives
                    // 0xFF000000 + 0xFF0000 = 0xFFFF0000.
                    int color = (0xff << 24) + Integer.parseInt(tv_r.getText().toString()) * 256 * 256
                            + Integer.parseInt(tv_g.getText().toString()) * 256
                            + Integer.parseInt(tv_b.getText().toString());
                    iv_show_color.setColorFilter(color);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sb_g.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    tv_g.setText(progress + "");
                    int color = (0xff << 24) + Integer.parseInt(tv_r.getText().toString()) * 256 * 256
                            + Integer.parseInt(tv_g.getText().toString()) * 256
                            + Integer.parseInt(tv_b.getText().toString());
                    iv_show_color.setColorFilter(color);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sb_b.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    tv_b.setText(progress + "");
                    int color = (0xff << 24) + Integer.parseInt(tv_r.getText().toString()) * 256 * 256
                            + Integer.parseInt(tv_g.getText().toString()) * 256
                            + Integer.parseInt(tv_b.getText().toString());
                    iv_show_color.setColorFilter(color);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        view_light.findViewById(R.id.btn_color_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor(0xFFFFFF);
            }
        });
        view_light.findViewById(R.id.btn_color_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor(0xFD0005);
            }
        });
        view_light.findViewById(R.id.btn_color_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor(0xFFBB09);
            }
        });
        view_light.findViewById(R.id.btn_color_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor(0xFFFF00);
            }
        });
        view_light.findViewById(R.id.btn_color_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor(0x00ff00);
            }
        });
        view_light.findViewById(R.id.btn_color_6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor(0x0072BE);
            }
        });
        view_light.findViewById(R.id.btn_color_7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor(0xFFC0CB);
            }
        });
        view_light.findViewById(R.id.btn_color_8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor(0x6B3396);
            }
        });
        // Button order here fixes the zone index used everywhere else, so index[] and the "light_"
        // keys depend on it.
        btn_led = new View[]{view_light.findViewById(R.id.btn_led_1),
                view_light.findViewById(R.id.btn_led_2),
                view_light.findViewById(R.id.btn_led_3),
                view_light.findViewById(R.id.btn_led_4),
                view_light.findViewById(R.id.btn_logo),
                view_light.findViewById(R.id.btn_fan_1),
                view_light.findViewById(R.id.btn_fan_2),
                view_light.findViewById(R.id.btn_fan_3)};
        LinearLayout ll_led = view_light.findViewById(R.id.ll_led);
        // The loop copies i into a final local so that each listener keeps its own position.
        for (int i = 0; i < btn_led.length; i++) {
            final int pos = i;
            btn_led[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setChoice runs first so that choice already holds the new zone when the
                    // saved colour key is built on the next line.
                    setChoice(pos);
                    // Restores the colour last applied for this zone, as saved by the apply
                    // button, in the packed r * 65536 + g * 256 + b form that setColor takes.
                    setColor(LanUtil.getIntData(getContext(), "light_" + choice));
                    choiceLightMode(pos);
                }
            });
        }

        // The later setChoice calls in this method overwrite earlier ones, so the final selection
        // is the last flag that matched in code order. GMother (zone 0) wins over GM001 (zone 1),
        // and both win over the zone 2 and 3 flags.
        if ((ReceiveData.initData.containsKey("GM002_2") && ReceiveData.initData.get("GM002_2").equals("1"))
                || (ReceiveData.initData.containsKey("GM002_3") && ReceiveData.initData.get("GM002_3").equals("1"))
                || (ReceiveData.initData.containsKey("GM002_4") && ReceiveData.initData.get("GM002_4").equals("1"))
                || (ReceiveData.initData.containsKey("GM005_2") && ReceiveData.initData.get("GM005_2").equals("1"))
                || (ReceiveData.initData.containsKey("GM005_3") && ReceiveData.initData.get("GM005_3").equals("1"))
                || (ReceiveData.initData.containsKey("GM005_4") && ReceiveData.initData.get("GM005_4").equals("1"))) {
            btn_led[3].setEnabled(true);
            ((Button) btn_led[3]).setTextColor(LanUtil.getAttrColor(getContext(), R.attr.text_color));
            setChoice(3);
        }
        // GM006Type 1029 or 9 turns button 2 into an "LED" group button. Its tag is set to 1, and
        // the reset button checks that tag to tell this layout from the plain one.
        if ((ReceiveData.initData.containsKey("GM006Type") && ReceiveData.initData.get("GM006Type").equals("1029"))
                || (ReceiveData.initData.containsKey("GM006Type") && ReceiveData.initData.get("GM006Type").equals("9"))) {
            ((Button) btn_led[2]).setText("LED");
            ((Button) btn_led[2]).setTextColor(LanUtil.getAttrColor(getContext(), R.attr.text_color));
            // reset reads this tag. A null tag means the plain four-zone layout.
            btn_led[2].setTag(1);
            setChoice(2);
            ll_led.setVisibility(View.VISIBLE);
            // The fan and logo checks run from 7 down to 4, so the lowest present sub-zone is the
            // one left selected, unless GM001 or GMother later selects 1 or 0.
            if (ReceiveData.initData.containsKey("GM006_4") && ReceiveData.initData.get("GM006_4").equals("1")) {
                btn_led[7].setTag(1);
                if (App.theme == R.style.WhiteTheme) {
                    ((ImageButton) btn_led[7]).setImageResource(R.mipmap.btn_fan_white);
                } else {
                    ((ImageButton) btn_led[7]).setImageResource(R.mipmap.btn_fan);
                }
                setChoice(7);
            }
            if (ReceiveData.initData.containsKey("GM006_3") && ReceiveData.initData.get("GM006_3").equals("1")) {
                btn_led[6].setTag(1);
                if (App.theme == R.style.WhiteTheme) {
                    ((ImageButton) btn_led[6]).setImageResource(R.mipmap.btn_fan_white);
                } else {
                    ((ImageButton) btn_led[6]).setImageResource(R.mipmap.btn_fan);
                }
                setChoice(6);
            }
            if (ReceiveData.initData.containsKey("GM006_2") && ReceiveData.initData.get("GM006_2").equals("1")) {
                btn_led[5].setTag(1);
                if (App.theme == R.style.WhiteTheme) {
                    ((ImageButton) btn_led[5]).setImageResource(R.mipmap.btn_fan_white);
                } else {
                    ((ImageButton) btn_led[5]).setImageResource(R.mipmap.btn_fan);
                }
                setChoice(5);
            }
            if (ReceiveData.initData.containsKey("GM006_1") && ReceiveData.initData.get("GM006_1").equals("1")) {
                btn_led[4].setTag(1);
                ((ImageButton) btn_led[4]).setImageResource(R.mipmap.btn_logo);
                setChoice(4);
            }
        }
        else if ((ReceiveData.initData.containsKey("GM002_1") && ReceiveData.initData.get("GM002_1").equals("1"))
                || (ReceiveData.initData.containsKey("GM005_1") && ReceiveData.initData.get("GM005_1").equals("1"))
                || (ReceiveData.initData.containsKey("GM006_1") && ReceiveData.initData.get("GM006_1").equals("1"))
                || (ReceiveData.initData.containsKey("GM006_2") && ReceiveData.initData.get("GM006_2").equals("1"))
                || (ReceiveData.initData.containsKey("GM006_3") && ReceiveData.initData.get("GM006_3").equals("1"))
                || (ReceiveData.initData.containsKey("GM006_4") && ReceiveData.initData.get("GM006_4").equals("1"))) {
            // Without GM006Type 1029 or 9, any GM002_1, GM005_1 or GM006_1 to _4 flag still
            // enables button 2 as an ordinary zone.
            btn_led[2].setEnabled(true);
            ((Button) btn_led[2]).setTextColor(LanUtil.getAttrColor(getContext(), R.attr.text_color));
            setChoice(2);
        }
        if (ReceiveData.initData.containsKey("GM001") && ReceiveData.initData.get("GM001").equals("1")) {
            btn_led[1].setEnabled(true);
            ((Button) btn_led[1]).setTextColor(LanUtil.getAttrColor(getContext(), R.attr.text_color));
            setChoice(1);
        }
        if (ReceiveData.initData.containsKey("GMother") && ReceiveData.initData.get("GMother").equals("1")) {
            btn_led[0].setEnabled(true);
            ((Button) btn_led[0]).setTextColor(LanUtil.getAttrColor(getContext(), R.attr.text_color));
            setChoice(0);
        }
        // The adapter holds the same modeInfos list that choiceLightMode clears and refills, so
        // each refill shows up in the grid.
        modeInfoAdapter = new ModeInfoAdapter(this, modeInfos);
        // The initial mode list is built only when GM005_1 is present; otherwise the grid stays
        // empty until a zone is tapped.
        if (ReceiveData.initData.containsKey("GM005_1")) {
            choiceLightMode(choice);
        }
        GridView gv_light = view_light.findViewById(R.id.gv_light);
        gv_light.setAdapter(modeInfoAdapter);
        // The grid position is turned into the mode id stored in that cell. Ids are not
        // contiguous: in zone 0 position 4 is id 12.
        gv_light.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                lightMode = modeInfos.get(position).getId();
                modeInfoAdapter.setChoice(position);
            }
        });

        CheckBox btn_mbsync = view_light.findViewById(R.id.btn_mbsync);
        // Motherboard sync is offered only for GM006Type 9 or GM005Type 3000. For any other card,
        // btn_mbsync keeps the enabled state from its layout.
        if ((ReceiveData.initData.containsKey("GM006Type") && ReceiveData.initData.get("GM006Type").equals("9"))
                || (ReceiveData.initData.containsKey("GM005Type") && ReceiveData.initData.get("GM005Type").equals("3000"))) {
            btn_mbsync.setEnabled(true);
            // The starting lock state comes from MBflag being "1", and a missing key counts as
            // unlocked.
            isLock = (ReceiveData.initData.containsKey("MBflag") && ReceiveData.initData.get("MBflag").equals("1"));
            ReceiveData.initSync(isLock, true);
            btn_mbsync.setTextColor(isLock ? LanUtil.getAttrColor(getContext(), R.attr.text_color)
                    : LanUtil.getAttrColor(getContext(), R.attr.hint_color));
            btn_mbsync.setBackgroundResource(isLock ? R.drawable.checkbox : R.drawable.shape_disable);
        }
        // Lock state can also change from the socket side. This listener re-reads
        // ReceiveData.isLock and isEnable and redraws the checkbox, using runOnUiThread so that
        // views are only touched on the UI thread.
        ReceiveData.setActionListener(new ActionListener() {
            @Override
            public void getDataSuccess() {

            }

            @Override
            public void getActionSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isLock = ReceiveData.isLock();
                        btn_mbsync.setEnabled(ReceiveData.isEnable());
                        btn_mbsync.setTextColor(isLock ? LanUtil.getAttrColor(getContext(), R.attr.text_color)
                                : LanUtil.getAttrColor(getContext(), R.attr.hint_color));
                        btn_mbsync.setBackgroundResource(isLock ? R.drawable.checkbox : R.drawable.shape_disable);
                    }
                });
            }

            @Override
            public void failed() {

            }
        });
        // The toggle updates the local state and look first, then sends command byte 112 to lock
        // or 113 to unlock. A later getActionSuccess callback can still overwrite isLock from
        // ReceiveData.
        btn_mbsync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLock = !isLock;
                btn_mbsync.setTextColor(isLock ? LanUtil.getAttrColor(getContext(), R.attr.text_color)
                        : LanUtil.getAttrColor(getContext(), R.attr.hint_color));
                btn_mbsync.setBackgroundResource(isLock ? R.drawable.checkbox : R.drawable.shape_disable);
                // socketClient comes from the base class and can be null. initView checks it, but
                // this call does not.
                socketClient.send(null, (byte) (isLock ? 112 : 113));
            }
        });
        // Reset reselects a default zone, picks mode id 1, highlights the first grid cell and
        // sends LedInfo.Reset with no payload. The sliders and the stored colours are left as they
        // are.
        view_light.findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLock) {
                    showToast(getString(R.string.lock_message));
                    return;
                }
                // In the plain layout, the loop scans zones 3 down to 0 and picks the highest
                // enabled one. For example, if only buttons 1 and 2 are enabled, it selects 2. In
                // the LED-group layout it picks the logo, zone 4.
                if (btn_led[2].getTag() == null) {
                    for (int i = 3; i >= 0; i--) {
                        if (btn_led[i].isEnabled()) {
                            setChoice(i);
                            break;
                        }
                    }
                } else {
                    setChoice(4);
                }
                lightMode = 1;
                modeInfoAdapter.setChoice(0);
                socketClient.send(null, LedInfo.Reset);
            }
        });
        // Apply sends the zone code, mode id, the three colour labels and the link flag. It then
        // saves the packed colour for this zone so that tapping the zone, or the next start,
        // restores it.
        view_light.findViewById(R.id.btn_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLock) {
                    showToast(getString(R.string.lock_message));
                    return;
                }
                LedInfo ledInfo;
                // The link flag is "1" only when btn_link is both checked and enabled. setLink
                // disables it for zones whose mode list has no linked option, so a stale check on
                // a disabled box sends "0".
                ledInfo = new LedInfo(ReceiveData.initData.get("GpuID"), index[choice] + "",
                        lightMode + "", tv_r.getText().toString(), tv_g.getText().toString(),
                        tv_b.getText().toString(), (btn_link.isChecked() && btn_link.isEnabled()) ? "1" : "0",
                        LanUtil.getTime());
                socketClient.send(ledInfo.toString(), LedInfo.Send);
                // Packs the labels as r * 65536 + g * 256 + b. For example, 51, 102, 153 is stored
                // as 3368601, which setColor splits back into the same three values.
                LanUtil.saveData(getContext(), "light_" + choice, Integer.parseInt(tv_r.getText().toString()) * 256 * 256
                        + Integer.parseInt(tv_g.getText().toString()) * 256 + Integer.parseInt(tv_b.getText().toString()));
                showApplySuccess();
            }
        });
        // Shows the stored colour of whatever zone the flag checks above left selected, or zone 1
        // if none matched.
        setColor(LanUtil.getIntData(this, "light_" + choice));
        return view_light;
    }

    /**
     * The overload for user and startup selections. It always clears the previous highlight.
     */
    private void setChoice(int pos) {
        setChoice(pos, false);
    }

    /**
     * Moves the red highlight to pos and sets the previous button back to blue; pos must be 0 to
     * 7. A logo or fan choice (pos >= 4) also turns button 2, the LED button they belong to, red;
     * any other non-auto call sets button 2 back to blue.
     */
    private void setChoice(int pos, boolean isAuto) {
        // choice changes before any view is touched, so callers that read choice right after this
        // get the new zone.
        choice = pos;
        // An isAuto call leaves the previous button red. Only this class's non-auto calls clear
        // it.
        if (lastChoice >= 0 && !isAuto) {
            btn_led[lastChoice].setBackgroundResource(R.mipmap.btn_blue_bg);
        }
        // Example: moving from zone 1 to zone 5 turns button 1 blue, turns button 2 red as the
        // group, and turns button 5 red.
        if (pos >= 4) {
            btn_led[2].setBackgroundResource(R.mipmap.btn_red_bg);
        }
        if (!isAuto && pos < 4) {
            btn_led[2].setBackgroundResource(R.mipmap.btn_blue_bg);
        }
        btn_led[pos].setBackgroundResource(R.mipmap.btn_red_bg);
        lastChoice = pos;
    }


    /**
     * Turns the link checkbox on or off and matches its text colour and background to that state.
     * Its checked flag is left as it is, and apply ignores it while disabled.
     */
    private void setLink(boolean enable) {
        btn_link.setEnabled(enable);
        btn_link.setTextColor(enable ? LanUtil.getAttrColor(getContext(), R.attr.text_color)
                : LanUtil.getAttrColor(getContext(), R.attr.hint_color));
        btn_link.setBackgroundResource(enable ? R.drawable.checkbox : R.drawable.shape_disable);
    }

    /**
     * Clears and refills the modeInfos list passed to modeInfoAdapter with the modes for one zone.
     * Zones 0 to 3 each list a subset; logo and fans get all 24. It then sets lightMode to the
     * first cell's mode and highlights that cell.
     */
    private void choiceLightMode(int choice) {
        // Mode ids passed to ModeInfo are 1-based and the icon and name arrays are 0-based, so
        // every entry uses index id - 1. For example, id 12 uses iv_onclick[11].
        switch (choice) {
            // Zone 0 lists five modes and never allows linking.
            case 0:
                modeInfos.clear();
                modeInfos.add(new ModeInfo(7, iv_onclick[6], getResources().getString(tv_mode[6])));
                modeInfos.add(new ModeInfo(8, iv_onclick[7], getResources().getString(tv_mode[7])));
                modeInfos.add(new ModeInfo(9, iv_onclick[8], getResources().getString(tv_mode[8])));
                modeInfos.add(new ModeInfo(10, iv_onclick[9], getResources().getString(tv_mode[9])));
                modeInfos.add(new ModeInfo(12, iv_onclick[11], getResources().getString(tv_mode[11])));
                setLink(false);
                break;
            // In cases 1 and 2 a missing GM005_1 .. GM005_4 or GM002_1 counts as not set.
            case 1:
                modeInfos.clear();
                modeInfos.add(new ModeInfo(1, iv_onclick[0], getResources().getString(tv_mode[0])));
                modeInfos.add(new ModeInfo(7, iv_onclick[6], getResources().getString(tv_mode[6])));
                modeInfos.add(new ModeInfo(8, iv_onclick[7], getResources().getString(tv_mode[7])));
                modeInfos.add(new ModeInfo(9, iv_onclick[8], getResources().getString(tv_mode[8])));
                modeInfos.add(new ModeInfo(10, iv_onclick[9], getResources().getString(tv_mode[9])));
                setLink(("1".equals(ReceiveData.initData.get("GM005_1"))
                        || "1".equals(ReceiveData.initData.get("GM005_2"))
                        || "1".equals(ReceiveData.initData.get("GM005_3"))
                        || "1".equals(ReceiveData.initData.get("GM005_4"))));
                break;
            // For zone 2, GM005_1 set to "1" gives the short five-mode list, and otherwise the
            // eleven-mode list is used.
            case 2:
                modeInfos.clear();
                if ("1".equals(ReceiveData.initData.get("GM005_1"))) {
                    modeInfos.add(new ModeInfo(1, iv_onclick[0], getResources().getString(tv_mode[0])));
                    modeInfos.add(new ModeInfo(7, iv_onclick[6], getResources().getString(tv_mode[6])));
                    modeInfos.add(new ModeInfo(8, iv_onclick[7], getResources().getString(tv_mode[7])));
                    modeInfos.add(new ModeInfo(9, iv_onclick[8], getResources().getString(tv_mode[8])));
                    modeInfos.add(new ModeInfo(10, iv_onclick[9], getResources().getString(tv_mode[9])));
                } else {
                    modeInfos.add(new ModeInfo(1, iv_onclick[0], getResources().getString(tv_mode[0])));
                    modeInfos.add(new ModeInfo(2, iv_onclick[1], getResources().getString(tv_mode[1])));
                    modeInfos.add(new ModeInfo(3, iv_onclick[2], getResources().getString(tv_mode[2])));
                    modeInfos.add(new ModeInfo(4, iv_onclick[3], getResources().getString(tv_mode[3])));
                    modeInfos.add(new ModeInfo(6, iv_onclick[5], getResources().getString(tv_mode[5])));
                    modeInfos.add(new ModeInfo(7, iv_onclick[6], getResources().getString(tv_mode[6])));
                    modeInfos.add(new ModeInfo(8, iv_onclick[7], getResources().getString(tv_mode[7])));
                    modeInfos.add(new ModeInfo(9, iv_onclick[8], getResources().getString(tv_mode[8])));
                    modeInfos.add(new ModeInfo(10, iv_onclick[9], getResources().getString(tv_mode[9])));
                    modeInfos.add(new ModeInfo(11, iv_onclick[10], getResources().getString(tv_mode[10])));
                    modeInfos.add(new ModeInfo(12, iv_onclick[11], getResources().getString(tv_mode[11])));
                }
                // Linking on zone 2 depends on the enabled state of buttons 3 and 1 paired with
                // GM002_1 or GM005_1. Those enabled states were set by initLight's flag checks,
                // which run before the first call here.
                setLink((btn_led[3].isEnabled() && "1".equals(ReceiveData.initData.get("GM002_1")))
                        || (btn_led[1].isEnabled() && "1".equals(ReceiveData.initData.get("GM005_1"))));
                break;
            // The order here is the order shown in the grid, so zone 3 opens on mode 9, its first
            // entry.
            case 3:
                modeInfos.clear();

                modeInfos.add(new ModeInfo(9, iv_onclick[8], getResources().getString(tv_mode[8])));
                modeInfos.add(new ModeInfo(1, iv_onclick[0], getResources().getString(tv_mode[0])));
                modeInfos.add(new ModeInfo(11, iv_onclick[10], getResources().getString(tv_mode[10])));
                modeInfos.add(new ModeInfo(4, iv_onclick[3], getResources().getString(tv_mode[3])));
                modeInfos.add(new ModeInfo(6, iv_onclick[5], getResources().getString(tv_mode[5])));
                modeInfos.add(new ModeInfo(7, iv_onclick[6], getResources().getString(tv_mode[6])));
                modeInfos.add(new ModeInfo(8, iv_onclick[7], getResources().getString(tv_mode[7])));
                modeInfos.add(new ModeInfo(12, iv_onclick[11], getResources().getString(tv_mode[11])));
                modeInfos.add(new ModeInfo(2, iv_onclick[1], getResources().getString(tv_mode[1])));
                modeInfos.add(new ModeInfo(3, iv_onclick[2], getResources().getString(tv_mode[2])));
                modeInfos.add(new ModeInfo(10, iv_onclick[9], getResources().getString(tv_mode[9])));
                setLink(true);
                break;
            // Indexes 4 to 7 (the logo and fans) get all 24 modes, with ids 1 to 24 in order.
            default:
                modeInfos.clear();
                for (int i = 0; i < iv_onclick.length; i++) {
                    modeInfos.add(new ModeInfo(i + 1, iv_onclick[i], getResources().getString(tv_mode[i])));
                }
                setLink(true);
                break;
        }
        // Every case adds at least one entry, so get(0) has an element. The first cell becomes the
        // selected mode, so a zone switch resets the mode choice.
        lightMode = modeInfos.get(0).getId();
        modeInfoAdapter.setChoice(0);
    }


    /**
     * The popup is inflated once and reused. Each call shows it and schedules a dismissal 2 s
     * later, under the popup as token, so a tap cancels every pending one. The dismissing runnable
     * checks isShowing, so it does nothing if the popup was already tapped away.
     */
    private void showSaveSuccess() {
        // The runnable is made on each call, but the token it is posted with is the single reused
        // popup.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        };
        // The first call inflates, builds and shows the popup, and later calls only show it again.
        // ll_choice is set in initView, so this must not run before initView.
        if (popupWindow == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(
                    LAYOUT_INFLATER_SERVICE);
            View view_pop = inflater.inflate(R.layout.popwindow_save, null);
            popupWindow = new PopupWindow(view_pop, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            LanUtil.setPopuwindow(popupWindow, true);
            view_pop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.removeCallbacksAndMessages(popupWindow);
                    popupWindow.dismiss();
                }
            });
            popupWindow.setAnimationStyle(R.style.pop_animation);
            popupWindow.showAtLocation(ll_choice, Gravity.CENTER, 0, 0);
        } else {
            popupWindow.showAtLocation(ll_choice, Gravity.CENTER, 0, 0);
        }
        // The dismissal is keyed to popupWindow as token, and the timer's data messages carry a
        // row list as obj. A tap-away's removeCallbacksAndMessages(popupWindow) therefore cancels
        // only these dismissals.
        handler.postAtTime(runnable, popupWindow, SystemClock.uptimeMillis() + 2 * 1000);
    }


    /**
     * Takes a packed 0xRRGGBB value and splits it into 0..255 parts. For example, 0x336699 gives b
     * 153, g 102 and r 51. The method writes them to the labels, the sliders and the preview. The
     * null check makes it a no-op until initLight has found the preview view.
     */
    private void setColor(int color) {
        if (iv_show_color != null) {
            // The % 256 steps keep each part in 0..255 for inputs from 0 to 0xFFFFFF.
            int b = color % 256;
            int g = color / 256 % 256;
            int r = color / 256 / 256 % 256;
            tv_r.setText(r + "");
            tv_g.setText(g + "");
            tv_b.setText(b + "");
            // setProgress here reports fromUser false to the slider listeners, so they do not
            // rebuild the colour a second time.
            sb_r.setProgress(r);
            sb_g.setProgress(g);
            sb_b.setProgress(b);
            // Adds full alpha so the preview tint is opaque.
            iv_show_color.setColorFilter((0xff << 24) + r * 256 * 256 + g * 256 + b);
        }
    }


    /**
     * Inflates the monitor page: four dial gauges that open SystemInfoActivity with a data key, a
     * label and a unit, and a grid of name/value rows. It seeds both from the current
     * ReceiveData.data, then schedules the repeating refresh. Must run once per activity, because
     * the timer field cannot be scheduled again after it is cancelled.
     */
    private View initSystem() {
        View view_system = LayoutInflater.from(this).inflate(R.layout.item_system, null);
        Intent intent_panel = new Intent(this, SystemInfoActivity.class);
        ll_model = view_system.findViewById(R.id.ll_model);
        // The layout listener stays registered, but it only acts on a layout pass that follows
        // setting isShare.
        ll_model.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (isShare) {
                    isShare = false;
                    ll_model.setVisibility(View.GONE);
                }
            }
        });
        // Each gauge passes the ReceiveData.data key it shows, plus a label and a unit, to
        // SystemInfoActivity.start.
        cp_gpu_hz = view_system.findViewById(R.id.cp_gpu_hz);
        cp_gpu_hz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemInfoActivity.start(getActivity(), getResources().getString(R.string.gpu_hz)
                        , "GpuClock", "GPU", "MHz");
            }
        });
        cp_gpu_fan = view_system.findViewById(R.id.cp_gpu_fan);
        cp_gpu_fan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemInfoActivity.start(getActivity(), getResources().getString(R.string.gpu_fan)
                        , "Fan1", "FAN", "%");
            }
        });
        cp_gpu_c = view_system.findViewById(R.id.cp_gpu_c);
        cp_gpu_c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemInfoActivity.start(getActivity(), getResources().getString(R.string.gpu_c)
                        , "Temp", "Temp", "℃");
            }
        });
        cp_gpu_rom = view_system.findViewById(R.id.cp_gpu_rom);
        cp_gpu_rom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemInfoActivity.start(getActivity(), getResources().getString(R.string.gpu_rom_hz)
                        , "MemClock", "Mem", "MHz");
            }
        });
        // Bounds are read before the first gauge update below, which normalises with them. Missing
        // keys leave them at 0.
        if (ReceiveData.initData.containsKey("GClkMax")) {
            gpu_hz_max = Integer.parseInt(ReceiveData.initData.get("GClkMax"));
        }
        if (ReceiveData.initData.containsKey("GClkMin")) {
            gpu_hz_min = Integer.parseInt(ReceiveData.initData.get("GClkMin"));
        }
        if (ReceiveData.initData.containsKey("MClkMax")) {
            gpu_rom_max = Integer.parseInt(ReceiveData.initData.get("MClkMax"));
        }
        if (ReceiveData.initData.containsKey("MClkMin")) {
            gpu_rom_min = Integer.parseInt(ReceiveData.initData.get("MClkMin"));
        }
        // unit, message and name are parallel string arrays. unit and message need at least as
        // many entries as name, since both are read at index i.
        final String[] unit = getResources().getStringArray(R.array.system_unit);
        final String[] message = getResources().getStringArray(R.array.system_list);
        final String[] name = getResources().getStringArray(R.array.system_name);
        // Wi-Fi is always listed, with LanUtil's network speed. Other names only get a row when
        // ReceiveData.data has that key, so the grid can be shorter than the name array.
        for (int i = 0; i < name.length; i++) {
            if (name[i].equals("Wi-Fi")) {
                list_data.add(new SystemInfo(name[i], LanUtil.getNetSpeed(getContext()), unit[i], message[i]));
            } else if (ReceiveData.data.containsKey(name[i])) {
                list_data.add(new SystemInfo(name[i], ReceiveData.data.get(name[i]), unit[i], message[i]));
            }
        }
        // The same scaling as handleMessage, so the first frame matches the later timed updates.
        if (ReceiveData.data.containsKey("Temp")) {
            cp_gpu_c.updateProgress(Integer.parseInt(ReceiveData.data.get("Temp")), ReceiveData.data.get("Temp"), false);
        }
        if (ReceiveData.data.containsKey("Fan1")) {
            cp_gpu_fan.updateProgress(Integer.parseInt(ReceiveData.data.get("Fan1")), ReceiveData.data.get("Fan1"), false);
        }
        if (ReceiveData.data.containsKey("GpuClock")) {
            cp_gpu_hz.updateProgress((Integer.parseInt(ReceiveData.data.get("GpuClock")) - gpu_hz_min) * 100 / (gpu_hz_max - gpu_hz_min + 1), ReceiveData.data.get("GpuClock"), false);
        }
        if (ReceiveData.data.containsKey("MemClock")) {
            cp_gpu_rom.updateProgress((Integer.parseInt(ReceiveData.data.get("MemClock")) - gpu_rom_min) * 100 / (gpu_rom_max - gpu_rom_min + 1), ReceiveData.data.get("MemClock"), false);
        }
        // The adapter is created before the timer is scheduled, and the first tick comes 2000 ms
        // later. handleMessage can therefore rely on systemInfoAdapter being set.
        systemInfoAdapter = new SystemInfoAdapter(this, list_data);
        GridView gv_main = view_system.findViewById(R.id.gv_main);
        gv_main.setAdapter(systemInfoAdapter);
        // Runs on the Timer's own thread, first after 2000 ms and then every 1000 ms. The rows go
        // into a new list here, and only the UI thread touches list_data.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // isPause comes from the base class. While it is true, ticks do nothing and the
                // rows stay as they are.
                if (isPause || isDelay) {
                    return;
                }
                // Set before building the rows so that no other tick starts until handleMessage
                // has applied this batch.
                isDelay = true;
                List<SystemInfo> rows = new ArrayList<>();
                for (int i = 0; i < name.length; i++) {
                    if (name[i].equals("Wi-Fi")) {
                        rows.add(new SystemInfo(name[i], LanUtil.getNetSpeed(getContext()), unit[i], message[i]));
                    } else if (ReceiveData.data.containsKey(name[i])) {
                        rows.add(new SystemInfo(name[i], ReceiveData.data.get(name[i]), unit[i], message[i]));
                    }
                }
                // The row list travels as msg.obj, so the UI thread takes it over without sharing
                // a list with this thread.
                Message msg = new Message();
                msg.obj = rows;
                handler.sendMessage(msg);
            }
        }, 2000, 1000);
        return view_system;
    }


    /**
     * Shows the shared "applied" popup for the lighting and fan apply buttons. Like
     * showSaveSuccess, it reuses one popup and schedules a dismissal 2 s later, keyed by pop_apply
     * as token.
     */
    private void showApplySuccess() {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (pop_apply != null && pop_apply.isShowing()) {
                    pop_apply.dismiss();
                }
            }
        };
        if (pop_apply == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(
                    LAYOUT_INFLATER_SERVICE);
            View view_pop = inflater.inflate(R.layout.popwindow_apply, null);
            pop_apply = new PopupWindow(view_pop, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            LanUtil.setPopuwindow(pop_apply, true);
            view_pop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancels any pending auto-dismiss for this popup before closing it, so a
                    // dismissal queued by an earlier show cannot fire on a later one.
                    handler.removeCallbacksAndMessages(pop_apply);
                    pop_apply.dismiss();
                }
            });
            pop_apply.setAnimationStyle(R.style.pop_animation);
            pop_apply.showAtLocation(ll_choice, Gravity.CENTER, 0, 0);
        } else {
            pop_apply.showAtLocation(ll_choice, Gravity.CENTER, 0, 0);
        }
        // A quick second apply adds a second dismissal. The earlier one can close the new showing
        // sooner than 2 s.
        handler.postAtTime(runnable, pop_apply, SystemClock.uptimeMillis() + 2 * 1000);
    }


    /**
     * Inflates the fan page. An auto/manual checkbox decides which sliders can move: the fan1/fan2
     * pair when bTrFans is "1", otherwise a single combined slider. Each slider's 0 is its minimum
     * speed, and the labels show the real value. Apply sends all three labels with the auto flag,
     * and reset goes back to automatic control on the device side and moves all sliders to their
     * minimum.
     */
    private View initFan() {
        View view_fan = LayoutInflater.from(this).inflate(R.layout.item_fan, null);
        final TextView tv_fan1_value = view_fan.findViewById(R.id.tv_fan1_value);
        final TextView tv_fan2_value = view_fan.findViewById(R.id.tv_fan2_value);
        final TextView tv_fan_other_value = view_fan.findViewById(R.id.tv_fan_other_value);
        final SeekBar sb_fan1 = view_fan.findViewById(R.id.sb_fan1);
        final SeekBar sb_fan2 = view_fan.findViewById(R.id.sb_fan2);
        final SeekBar sb_fan_other = view_fan.findViewById(R.id.sb_fan_other);
        final CheckBox cb_auto = view_fan.findViewById(R.id.cb_auto);
        // All sliders start disabled. Only unchecking auto enables them, because the listener
        // below reacts to changes and not to the starting state.
        sb_fan1.setEnabled(false);
        sb_fan2.setEnabled(false);
        sb_fan_other.setEnabled(false);
        cb_auto.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking auto locks the sliders and sends FanInfo.Reset at once, without waiting
                // for apply.
                if (isChecked) {
                    sb_fan1.setEnabled(false);
                    sb_fan2.setEnabled(false);
                    socketClient.send(null, FanInfo.Reset);
                    sb_fan_other.setEnabled(false);
                    cb_auto.setTextColor(LanUtil.getAttrColor(getContext(), R.attr.text_color));
                    cb_auto.setText(getResources().getString(R.string.fan_auto));
                    cb_auto.setGravity(Gravity.RIGHT | Gravity.CENTER);
                    cb_auto.setBackgroundResource(App.theme == R.style.WhiteTheme ? R.mipmap.iv_switch_on_white : R.mipmap.iv_switch_on);
                } else {
                    // A missing bTrFans counts as not set, which enables the combined slider.
                    if (ReceiveData.initData.containsKey("bTrFans") && ReceiveData.initData.get("bTrFans").equals("1")) {
                        sb_fan1.setEnabled(true);
                        sb_fan2.setEnabled(true);
                    } else {
                        sb_fan_other.setEnabled(true);
                    }
                    cb_auto.setText(getResources().getString(R.string.fan_manual));
                    cb_auto.setTextColor(LanUtil.getAttrColor(getContext(), R.attr.text_color));
                    cb_auto.setGravity(Gravity.LEFT | Gravity.CENTER);
                    cb_auto.setBackgroundResource(R.mipmap.iv_switch_off);
                }
            }
        });
        // Minimums default to 0 when their keys are missing.
        int fan1_min = ReceiveData.initData.containsKey("TFan1Min") ? Integer.parseInt(ReceiveData.initData.get("TFan1Min")) : 0;
        int fan2_min = ReceiveData.initData.containsKey("TFan2Min") ? Integer.parseInt(ReceiveData.initData.get("TFan2Min")) : 0;
        int fan_other_min = ReceiveData.initData.containsKey("FansMin") ? Integer.parseInt(ReceiveData.initData.get("FansMin")) : 0;

        tv_fan1_value.setText(fan1_min + "");
        tv_fan2_value.setText(fan2_min + "");
        tv_fan_other_value.setText(fan_other_min + "");
        // Slider range is max - min. For example, FansMin 30 and FansMax 100 give a 0..70 bar, and
        // progress 45 shows 75. setMax runs before setProgress because a slider clamps progress to
        // its current max.
        if (ReceiveData.initData.containsKey("TFan1Max")) {
            sb_fan1.setMax(Integer.parseInt(ReceiveData.initData.get("TFan1Max")) - fan1_min);
        }
        if (ReceiveData.initData.containsKey("TFan2Max")) {
            sb_fan2.setMax(Integer.parseInt(ReceiveData.initData.get("TFan2Max")) - fan2_min);
        }
        if (ReceiveData.initData.containsKey("FansMax")) {
            sb_fan_other.setMax(Integer.parseInt(ReceiveData.initData.get("FansMax")) - fan_other_min);
        }
        // The minimum is copied into a final local so the anonymous listener can add it back to
        // the progress.
        final int base_fan1 = fan1_min;
        sb_fan1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv_fan1_value.setText((progress + base_fan1) + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        final int base_fan2 = fan2_min;
        sb_fan2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv_fan2_value.setText((progress + base_fan2) + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        final int base_fan_other = fan_other_min;
        sb_fan_other.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv_fan_other_value.setText((progress + base_fan_other) + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The listeners are set before these setProgress calls, so the labels change to the
        // current speeds. For example, FanSpeed 60 with FansMin 30 shows progress 30 and the label
        // 60.
        if (ReceiveData.initData.containsKey("TFan1Curr")) {
            sb_fan1.setProgress(Integer.parseInt(ReceiveData.initData.get("TFan1Curr")) - fan1_min);
        }
        if (ReceiveData.initData.containsKey("TFan2Curr")) {
            sb_fan2.setProgress(Integer.parseInt(ReceiveData.initData.get("TFan2Curr")) - fan2_min);
        }
        if (ReceiveData.initData.containsKey("FanSpeed")) {
            sb_fan_other.setProgress(Integer.parseInt(ReceiveData.initData.get("FanSpeed")) - fan_other_min);
        }
        // Progress 0 makes each label show its minimum through the listeners. The auto checkbox is
        // left as it is.
        view_fan.findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                socketClient.send(null, FanInfo.Reset);
                sb_fan1.setProgress(0);
                sb_fan2.setProgress(0);
                sb_fan_other.setProgress(0);
            }
        });
        // Sends the label texts, not the slider positions, so the values already include the
        // minimum offsets. The fourth field is the fixed string "1", and the auto flag follows
        // cb_auto.
        view_fan.findViewById(R.id.btn_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FanInfo fanInfo = new FanInfo(ReceiveData.initData.get("GpuID"), tv_fan1_value.getText().toString(),
                        tv_fan2_value.getText().toString(), tv_fan_other_value.getText().toString(),
                        "1", cb_auto.isChecked() ? "1" : "0", LanUtil.getTime());
                socketClient.send(fanInfo.toString(), FanInfo.Send);
                showApplySuccess();
            }
        });

        return view_fan;
    }

    /**
     * Inflates the overclock page: a one-click toggle whose state is the visibility of tv_onclick,
     * and a button that opens OverclockActivity.
     */
    private View initOverclock() {

        View view_overclock = LayoutInflater.from(this).inflate(R.layout.item_overclock, null);
        final TextView tv_onclick = view_overclock.findViewById(R.id.tv_onclick);
        view_overclock.findViewById(R.id.iv_onclick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle only works when bOneClick is "1", and otherwise it shows a toast.
                if (ReceiveData.initData.containsKey("bOneClick") && ReceiveData.initData.get("bOneClick").equals("1")) {
                    // Turning on asks for confirmation and then sends command byte 101. Turning
                    // off sends byte 105 with no dialog. The label's visibility changes only after
                    // the send call has been made.
                    if (tv_onclick.getVisibility() == View.INVISIBLE) {
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.enter_title)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        socketClient.send(null, (byte) 101);
                                        tv_onclick.setVisibility(View.VISIBLE);
                                    }
                                }).setNegativeButton(R.string.no, null).show();
                    } else {
                        socketClient.send(null, (byte) 105);
                        tv_onclick.setVisibility(View.INVISIBLE);
                    }
                } else {
                    showToast(getString(R.string.one_click_message));
                }

            }
        });
        view_overclock.findViewById(R.id.btn_overclock_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), OverclockActivity.class));
            }
        });

        return view_overclock;
    }


    /**
     * Builds the whole screen: finds the tab views, builds all five pages in pager order, attaches
     * the share action and the page change listener, picks the first page from orientation or the
     * POINT extra, and sends a socket disconnect to the login screen.
     */
    @Override
    public void initView() {
        // The static handle is set before the pages are built.
        mainActivity = this;
        // Opaque blue used for the selected tab's text.
        final int color_check = 0xFF0D92FF;
        final TextView textViews[];
        setContentView(R.layout.activity_main);
        vp_main = findViewById(R.id.vp_main);
        tv_setting = findViewById(R.id.tv_setting);
        tv_fan = findViewById(R.id.tv_fan);
        tv_overclock = findViewById(R.id.tv_overclock);
        iv_success = findViewById(R.id.iv_success);
        ll_choice = findViewById(R.id.ll_choice);
        tv_light = findViewById(R.id.tv_light);
        tv_system = findViewById(R.id.tv_system);
        tv_overclock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vp_main.setCurrentItem(0);
            }
        });
        tv_system.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vp_main.setCurrentItem(1);
            }
        });
        tv_light.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vp_main.setCurrentItem(2);
            }
        });
        tv_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vp_main.setCurrentItem(4);
            }
        });
        tv_fan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vp_main.setCurrentItem(3);
            }
        });
        // Russian and Portuguese tab labels are set to text size 12.
        if (App.language.equals("ru") || App.language.equals("pt")) {
            tv_fan.setTextSize(12);
            tv_overclock.setTextSize(12);
            tv_light.setTextSize(12);
            tv_system.setTextSize(12);
            tv_setting.setTextSize(12);
        }
        // Tab order must match the views array below, because onPageSelected indexes both with the
        // same position.
        textViews = new TextView[]{tv_overclock, tv_system, tv_light, tv_fan, tv_setting};
        cursor = findViewById(R.id.cursor);
        // Pages are built before the adapter is set. initSystem also schedules the timer here, so
        // it runs once per initView.
        View view_overclock = initOverclock();
        View view_system = initSystem();
        View view_light = initLight();
        View view_fan = initFan();
        View view_setting = initSetting();
        final View views[] = {view_overclock, view_system, view_light, view_fan, view_setting};
        vp_main.setAdapter(new ViewPagerAdapter(views));
        final TitleBar titleBar = findViewById(R.id.title);
        // The title bar's right icon only shows on the system page, where onRightClick builds a
        // screen-sized share image and passes it to LanUtil.share. The image is the stretched
        // background, then a snapshot of the system page, then a logo 40 dp wide, then the model
        // text at the bottom centre.
        this.setTitleClick(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View v) {
                finish();
            }

            @Override
            public void onTitleClick(View v) {

            }

            @Override
            public void onRightClick(View v) {
                int width = LanUtil.getScreenWidth(getActivity());
                int height = LanUtil.getScreenHeight(getActivity());
                int logo_width = LanUtil.dip2px(getContext(), 40);
                int bottom_margin = LanUtil.dip2px(getContext(), 10);
                // Snapshot of page 1, the system page, drawn at the top-left over the background.
                Bitmap model_bt = LanUtil.getViewBp(views[1]);
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(20);
                paint.setColor(0xFF6699FF);
                Rect bounds = new Rect();
                // Fills the tv_model string with GpuDescribe. Its measured bounds are used to
                // place the logo and centre the text.
                String str = getResources().getString(R.string.tv_model
                        , ReceiveData.initData.get("GpuDescribe"));
                paint.getTextBounds(str, 0, str.length(), bounds);
                // The canvas takes the snapshot's pixel config and the full screen size.
                Bitmap empty_bt = Bitmap.createBitmap(width, height, model_bt.getConfig());
                Canvas canvas = new Canvas(empty_bt);
                BitmapFactory.Options bg_opts = new BitmapFactory.Options();
                bg_opts.inPreferredConfig = Bitmap.Config.RGB_565;
                bg_opts.inPurgeable = true;
                bg_opts.inInputShareable = true;
                Bitmap bg_bt = BitmapFactory.decodeResource(getResources(), R.mipmap.scan_login_bg, bg_opts);
                // Scales separately on each axis, so the background is stretched to the screen and
                // its aspect ratio can change.
                float scaleWidth = ((float) width) / bg_bt.getWidth();
                float scaleHeight = ((float) height) / bg_bt.getHeight();
                Matrix scaleMatrix = new Matrix();
                scaleMatrix.postScale(scaleWidth, scaleHeight);
                Bitmap scaleBgBt = Bitmap.createBitmap(bg_bt, 0, 0,
                        bg_bt.getWidth(), bg_bt.getHeight(), scaleMatrix, true);
                canvas.drawBitmap(scaleBgBt, 0, 0, paint);
                // After drawBitmap has copied its pixels onto the canvas bitmap, the scaled copy
                // can be released.
                scaleBgBt.recycle();
                canvas.drawBitmap(model_bt, 0, 0, paint);
                BitmapFactory.Options logo_opts = new BitmapFactory.Options();
                logo_opts.inPreferredConfig = Bitmap.Config.RGB_565;
                logo_opts.inPurgeable = true;
                logo_opts.inInputShareable = true;
                Bitmap logo_bt = BitmapFactory.decodeResource(getResources(), R.drawable.share_logo, logo_opts);
                // One factor for both axes keeps the logo's shape while making it logo_width
                // pixels wide.
                float scaleLogo = ((float) logo_width) / logo_bt.getWidth();
                Matrix matrixLogo = new Matrix();
                matrixLogo.postScale(scaleLogo, scaleLogo);
                Bitmap scaleLogoBt = Bitmap.createBitmap(logo_bt, 0, 0,
                        logo_bt.getWidth(), logo_bt.getHeight(), matrixLogo, true);
                logo_bt.recycle();
                // Centres the logo and places it directly above the text. With width 1080 and a
                // 120 px logo, x is 540 - 60 = 480, and its top is height - margin - text height -
                // logo height.
                canvas.drawBitmap(scaleLogoBt, empty_bt.getWidth() / 2 - logo_width / 2, height - bottom_margin
                        - bounds.height() - scaleLogoBt.getHeight(), paint);
                scaleLogoBt.recycle();
                // The text baseline sits bottom_margin above the bottom edge and is centred on its
                // measured width.
                canvas.drawText(str, empty_bt.getWidth() / 2 - bounds.width() / 2, height - bottom_margin, paint);
                LanUtil.share(getActivity(), empty_bt);
            }
        });
        this.vp_main.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int
                    positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Sensors are opened only on the system page and closed on every other page, and
                // the share icon follows the same rule.
                if (position == 1) {
                    LanUtil.openSensor(getActivity());
                    titleBar.setRightIcon(R.mipmap.share);
                } else {
                    LanUtil.closeSensor(getActivity());
                    titleBar.setRightIcon(R.drawable.none);
                }
                // The cursor moves in fifths of the screen width because there are five tabs. For
                // example, on a 1080 px screen going from tab 0 to tab 2 moves it from 0 to 432.
                TranslateAnimation ta = new TranslateAnimation(lastPoint * LanUtil.getScreenWidth(getActivity()) / 5,
                        position * LanUtil.getScreenWidth(getActivity()) / 5, 0, 0);
                ta.setDuration(500);
                // Keeps the cursor at its end position, because the animation does not move the
                // view itself.
                ta.setFillAfter(true);
                cursor.clearAnimation();
                cursor.startAnimation(ta);
                // The new tab is coloured before the old one is reset. lastPoint is updated last
                // so the next change knows where to start the cursor from.
                textViews[position].setTextColor(color_check);
                titleBar.setTitle(getResources().getStringArray(R.array.setting_title)[position]);
                // The previous tab goes back to white under AppTheme and to black under any other
                // theme.
                textViews[lastPoint].setTextColor(App.theme == R.style.AppTheme ? Color.WHITE : Color.BLACK);
                lastPoint = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // In landscape the screen is locked to the system page: swiping is off and the tab bar is
        // hidden. In portrait the POINT extra picks the start page, 0 if it is absent.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            vp_main.setCurrentItem(1);
            vp_main.setScroll(false);
            ll_choice.setVisibility(View.GONE);
        } else {
            vp_main.setCurrentItem(getIntent().getIntExtra(POINT, 0));
            vp_main.setScroll(true);
        }
        // A lost connection opens LoginActivity unless this activity is already finishing. The
        // activity itself is not finished here.
        if (socketClient != null) {
            socketClient.setOnDisconnectListener(new SocketClient.OnDisconnectListener() {
                @Override
                public void OnDisconnect() {
                    if (!isFinishing()) {
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    }
                }
            });
        }
    }


    /**
     * Gives the first title to match the starting page chosen in initView. POINT must be 0..4 to
     * index setting_title.
     */
    @Override
    public String setActivityName() {

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return getResources().getString(R.string.system_title);
        }
        return getResources().getStringArray(R.array.setting_title)[getIntent().getIntExtra(POINT, 0)];
    }

    /**
     * Disconnects the socket before finishing, then stops the monitor refresh. Every path through
     * this override ends the connection.
     */
    @Override
    public void finish() {
        socketClient.disconnect();
        super.finish();
        timer.cancel();
    }

    /**
     * Finishes without disconnecting, so the socket connection stays open.
     */
    protected void restart() {
        super.finish();
        timer.cancel();
    }

    /**
     * A screen destroyed without finish or restart, as on rotation, stops its timer here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

}
