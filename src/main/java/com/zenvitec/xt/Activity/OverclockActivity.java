/*
 * Lets the user tune seven values, each shown as a SeekBar and as an editable number, and send
 * them over the socket connection. init() reads each value's Min, Curr and Max from
 * ReceiveData.initData and keeps Min in base, so bar progress 0 stands for Min and the box shows
 * progress plus base. Four mode buttons pick a preset slot whose bar progresses are saved locally
 * as a ';'-joined string and loaded back through setValue. Apply and reset go through confirmation
 * popups, and a data refresh reruns init() through the action listener.
 */
package com.zenvitec.xt.Activity;

import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvitec.xt.Bean.ClockInfo;
import com.zenvitec.xt.CallBack.ActionListener;
import com.zenvitec.xt.R;
import com.zenvitec.xt.Utils.LanUtil;
import com.zenvitec.xt.Utils.SocketClient;

public class OverclockActivity extends GetDataActivity {
    /**
     * One bar per value, in the order of names; the apply message and the reset popup read entries
     * by fixed index, and cb_1 and cb_2 drive indexes 0 and 1.
     */
    private SeekBar[] seekBars;
    /**
     * Number boxes parallel to seekBars; each shows the bar's progress plus base at the same
     * index.
     */
    private EditText[] edittext;
    /**
     * Built on first use and reused: the save success popup, the apply confirmation, the reset
     * confirmation and the apply success popup.
     */
    private PopupWindow popupWindow, pop_oc, pop_reset, pop_apply;
    /**
     * Min of each value; progress 0 stands for this number, so with Min -200 a progress of 250
     * shows 50.
     */
    private int[] base;
    /**
     * Runs the delayed auto-close of the two success popups, each posted with its popup as the
     * message token.
     */
    private Handler handler = new Handler();
    /**
     * Preset slot 1 to 4, which selects the stored key overclock_1 to overclock_4 for both saving
     * and loading.
     */
    private int choice = 1;
    /**
     * Key prefixes from R.array.overclock_key; init() appends Min, Curr and Max, and setValue and
     * the reset popup append Def.
     */
    private String[] names;
    private CheckBox cb_1, cb_2;

    @Override
    public void initView() {
        setContentView(R.layout.activity_overclock);
        final TextView btn_mode1 = findViewById(R.id.btn_mode1);
        final TextView btn_mode2 = findViewById(R.id.btn_mode2);
        final TextView btn_mode3 = findViewById(R.id.btn_mode3);
        final TextView btn_mode4 = findViewById(R.id.btn_mode4);
        // Each mode button selects its slot, colours itself orange while the other three take the
        // theme's dark primary colour, and loads that slot's stored progresses; an empty stored
        // string makes setValue fall back to the defaults.
        btn_mode1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choice = 1;
                btn_mode1.setTextColor(0xFFF66503);
                btn_mode2.setTextColor(LanUtil.getDarkColorPrimary(getContext()));
                btn_mode3.setTextColor(LanUtil.getDarkColorPrimary(getContext()));
                btn_mode4.setTextColor(LanUtil.getDarkColorPrimary(getContext()));
                setValue(LanUtil.getStringData(getContext(), "overclock_" + choice));
            }
        });
        btn_mode2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choice = 2;
                btn_mode1.setTextColor(LanUtil.getDarkColorPrimary(getContext()));
                btn_mode2.setTextColor(0xFFF66503);
                btn_mode3.setTextColor(LanUtil.getDarkColorPrimary(getContext()));
                btn_mode4.setTextColor(LanUtil.getDarkColorPrimary(getContext()));
                setValue(LanUtil.getStringData(getContext(), "overclock_" + choice));
            }
        });
        btn_mode3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choice = 3;
                btn_mode1.setTextColor(LanUtil.getDarkColorPrimary(getContext()));
                btn_mode2.setTextColor(LanUtil.getDarkColorPrimary(getContext()));
                btn_mode3.setTextColor(0xFFF66503);
                btn_mode4.setTextColor(LanUtil.getDarkColorPrimary(getContext()));
                setValue(LanUtil.getStringData(getContext(), "overclock_" + choice));
            }
        });
        btn_mode4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choice = 4;
                btn_mode1.setTextColor(LanUtil.getDarkColorPrimary(getContext()));
                btn_mode2.setTextColor(LanUtil.getDarkColorPrimary(getContext()));
                btn_mode3.setTextColor(LanUtil.getDarkColorPrimary(getContext()));
                btn_mode4.setTextColor(0xFFF66503);
                setValue(LanUtil.getStringData(getContext(), "overclock_" + choice));
            }
        });
        // Both arrays must keep the same length and order, because init() and setValue index them
        // with the same i.
        seekBars = new SeekBar[]{findViewById(R.id.sb_1),
                findViewById(R.id.sb_2),
                findViewById(R.id.sb_3),
                findViewById(R.id.sb_4),
                findViewById(R.id.sb_5),
                findViewById(R.id.sb_6),
                findViewById(R.id.sb_7)};
        edittext = new EditText[]{findViewById(R.id.tv_1),
                findViewById(R.id.tv_2),
                findViewById(R.id.tv_3),
                findViewById(R.id.tv_4),
                findViewById(R.id.tv_5),
                findViewById(R.id.tv_6),
                findViewById(R.id.tv_7)};
        // Sized here because init(), setValue and the listeners all read base.
        base = new int[seekBars.length];
        names = getResources().getStringArray(R.array.overclock_key);
        // Runs before the enable checks and before setValue, so every bar has its max and base
        // before any preset progress is applied.
        init();
        // The first bar starts locked; afterwards only cb_1 changes this.
        seekBars[0].setEnabled(false);
        // A bPVolt value of "0" locks the second bar; a missing key leaves it enabled.
        if (ReceiveData.initData.containsKey("bPVolt")) {
            if (ReceiveData.initData.get("bPVolt").equals("0")) {
                seekBars[1].setEnabled(false);
            }
        }
        // Same rule for the third bar with bMVolt.
        if (ReceiveData.initData.containsKey("bMVolt")) {
            if (ReceiveData.initData.get("bMVolt").equals("0")) {
                seekBars[2].setEnabled(false);
            }
        }
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores raw progresses (offsets from base), not the shown numbers, e.g.
                // "0;120;0;300;50;10;0" for seven bars.
                StringBuffer sb = new StringBuffer();
                for (SeekBar seekBar : seekBars) {
                    sb.append(seekBar.getProgress() + ";");
                }
                // Cutting the last character drops the trailing ';'; with seven bars the buffer is
                // never empty here.
                LanUtil.saveData(getContext(), "overclock_" + choice, sb.substring(0, sb.length() - 1));
                showSaveSuccess();
            }
        });

        findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkReset();
            }
        });

        cb_1 = findViewById(R.id.cb_1);
        cb_1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Unchecking returns the bar to progress 0, its Min, before locking it; whether
                // the bar is enabled is also sent as a flag on apply.
                if (!isChecked) {
                    seekBars[0].setProgress(0);
                }
                seekBars[0].setEnabled(isChecked);
            }
        });

        cb_2 = findViewById(R.id.cb_2);
        cb_2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking enables the second bar even when the bPVolt check locked it.
                if (!isChecked) {
                    seekBars[1].setProgress(0);
                }
                seekBars[1].setEnabled(isChecked);
            }
        });

        findViewById(R.id.btn_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkApply();
            }
        });

        // Only a data refresh is handled: it reruns init(), which replaces the bar positions with
        // the received current values. finish() clears this listener.
        ReceiveData.setActionListener(new ActionListener() {
            @Override
            public void failed() {

            }

            @Override
            public void getDataSuccess() {
                init();
            }

            @Override
            public void getActionSuccess() {

            }
        });
        // Loads slot 1's stored progresses over the current values init() just set; it must come
        // after init() because setValue reads base.
        setValue(LanUtil.getStringData(getContext(), "overclock_" + choice));
        // A lost connection opens the login screen unless this one is already closing.
        socketClient.setOnDisconnectListener(new SocketClient.OnDisconnectListener() {

            @Override
            public void OnDisconnect() {
                if (!isFinishing()) {
                    startActivity(new Intent(OverclockActivity.this, LoginActivity.class));
                }
            }
        });
    }

    /**
     * Reads Min, Curr and Max for each value and sets up its bar and box. Example with Min 100,
     * Curr 80, Max 400: base is 100, Curr is raised to 100, the bar's max is 300 and its progress
     * 0. Runs again on every data refresh.
     */
    private void init() {
        for (int i = 0; i < seekBars.length; i++) {
            base[i] = Integer.parseInt(ReceiveData.initData.get(names[i] + "Min"));
            int value = Integer.parseInt(ReceiveData.initData.get(names[i] + "Curr"));
            if (value < base[i]) {
                value = base[i];
            }
            edittext[i].setText(value + "");
            // The bar range 0..Max-Min mirrors Min..Max in the box.
            seekBars[i].setMax(Integer.parseInt(ReceiveData.initData.get(names[i] + "Max")) - base[i]);
            final int index = i;
            // setOnSeekBarChangeListener replaces any earlier listener, so reruns do not stack
            // seek listeners the way text watchers would.
            seekBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    edittext[index].setText((progress + base[index]) + "");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // Set after the listener is installed, so moving to the starting position updates the
            // box through onProgressChanged.
            seekBars[i].setProgress(value - base[i]);
            // A data refresh runs init() again; each field keeps the one watcher added first.
            if (edittext[i].getTag() != null) continue;
            edittext[i].setTag(index);
            edittext[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // An empty field or a lone "-" is skipped so a negative number can be typed
                    // without a parse error. The bar then rewrites the text, and this stops once
                    // the progress no longer changes. A value past the bar's ends is shown as the
                    // end the bar stops at, even when the bar was already there.
                    if (editable.length() > 0 && !editable.toString().equals("-")) {
                        // With base 100 and bar max 300, typing 500 gives progress 400; the bar
                        // stops at 300 and the box is rewritten to 400.
                        int progress = Integer.parseInt(editable.toString()) - base[index];
                        seekBars[index].setProgress(progress);
                        if (seekBars[index].getProgress() != progress)
                            edittext[index].setText((seekBars[index].getProgress() + base[index]) + "");
                    }
                }
            });
        }
    }

    /**
     * Applies a preset: an empty string loads each value's Def, or a shown 0 when Def is missing;
     * otherwise the ';'-separated numbers are bar progresses as saved by the save button, applied
     * to the bars in order.
     */
    private void setValue(String value) {
        if (value.isEmpty()) {
            for (int i = 0; i < seekBars.length; i++) {
                // -base[i] is the progress for a shown 0. With Min 100 it is -100: the bar clamps
                // it to 0, the box is then set to "0", and the watcher finds the bar short of -100
                // and rewrites the box to 100.
                int x = -base[i];
                if (ReceiveData.initData.containsKey(names[i] + "Def")) {
                    x = Integer.parseInt(ReceiveData.initData.get(names[i] + "Def")) - base[i];
                }
                seekBars[i].setProgress(x);
                edittext[i].setText((x + base[i]) + "");
            }
        } else {
            String[] values = value.split(";");
            for (int i = 0; i < values.length; i++) {
                // Saved values are offsets, so the shown number is x plus the current base; if Min
                // has changed since saving, the same preset shows a shifted number.
                int x = Integer.parseInt(values[i]);
                seekBars[i].setProgress(x);
                edittext[i].setText((x + base[i]) + "");
            }
        }
    }

    /**
     * Shows the full-screen apply success popup for 2 seconds or until it is tapped.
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
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.popwindow_apply, null);
            pop_apply = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            LanUtil.setPopuwindow(pop_apply, true);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removing by the popup token drops the pending auto-close, so it cannot close
                    // a later showing early.
                    handler.removeCallbacksAndMessages(pop_apply);
                    pop_apply.dismiss();
                }
            });
            pop_apply.setAnimationStyle(R.style.pop_animation);
            // seekBars[1] only serves as the anchor view; Gravity.CENTER centres the popup in the
            // window.
            pop_apply.showAtLocation(seekBars[1], Gravity.CENTER, 0, 0);
        } else {
            pop_apply.showAtLocation(seekBars[1], Gravity.CENTER, 0, 0);
        }
        // Posted under the popup as token, so a tap cancels the closing of every earlier call too.
        handler.postAtTime(runnable, pop_apply, SystemClock.uptimeMillis() + 2000);
    }

    /**
     * Same show, tap and 2-second close pattern as showApplySuccess, using the save layout and
     * popupWindow.
     */
    private void showSaveSuccess() {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        };
        if (popupWindow == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.popwindow_save, null);
            popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            LanUtil.setPopuwindow(popupWindow, true);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handler.removeCallbacksAndMessages(popupWindow);
                    popupWindow.dismiss();
                }
            });
            popupWindow.setAnimationStyle(R.style.pop_animation);
            popupWindow.showAtLocation(seekBars[1], Gravity.CENTER, 0, 0);
        } else {
            popupWindow.showAtLocation(seekBars[1], Gravity.CENTER, 0, 0);
        }
        // A pending close from an earlier untapped call is not removed here, so a popup shown
        // again while it is still open closes at the earlier deadline.
        handler.postAtTime(runnable, popupWindow, SystemClock.uptimeMillis() + 2000);
    }

    /**
     * Asks for confirmation before sending; the popup and its button handlers are built once and
     * reused on later showings.
     */
    private void checkApply() {
        if (pop_oc == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.popwindow_oc, null);
            pop_oc = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            LanUtil.setPopuwindow(pop_oc, false);
            layout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pop_oc.dismiss();
                }
            });
            layout.findViewById(R.id.btn_enter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The message takes GpuID from the received data, boxes 3 and 4, "1" or "0"
                    // for whether the first bar is enabled, boxes 0, 1, 2, 5 and 6, a fixed "1"
                    // and LanUtil.getTime(); boxes hold shown numbers, not progresses.
                    ClockInfo info = new ClockInfo(ReceiveData.initData.get("GpuID"),
                            edittext[3].getText().toString(), edittext[4].getText().toString(),
                            seekBars[0].isEnabled() ? "1" : "0",
                            edittext[0].getText().toString(), edittext[1].getText().toString(),
                            edittext[2].getText().toString(), edittext[5].getText().toString(),
                            edittext[6].getText().toString(), "1", LanUtil.getTime());
                    // The success popup follows the send call directly; no reply is checked here.
                    socketClient.send(info.toString(), ClockInfo.Send);
                    pop_oc.dismiss();
                    showApplySuccess();
                }
            });
            pop_oc.setAnimationStyle(R.style.pop_animation);
            pop_oc.showAtLocation(seekBars[1], Gravity.CENTER, 0, 0);
        } else {
            pop_oc.showAtLocation(seekBars[1], Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Asks for confirmation, then moves the bars only; nothing is saved or sent until save or
     * apply is pressed.
     */
    private void checkReset() {
        if (pop_reset == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.popwindow_reset, null);
            pop_reset = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            LanUtil.setPopuwindow(pop_reset, false);
            layout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pop_reset.dismiss();
                }
            });
            layout.findViewById(R.id.btn_enter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Bars 0 to 2 go to progress 0, their Min.
                    seekBars[0].setProgress(0);
                    seekBars[1].setProgress(0);
                    seekBars[2].setProgress(0);
                    // Unchecking cb_1 locks the first bar through its listener if it was checked;
                    // cb_2 is left as it is.
                    cb_1.setChecked(false);
                    // Bars 3 and 4 aim at a shown 0; when Min is positive the bar clamps to 0 and
                    // the box shows Min.
                    seekBars[3].setProgress(-base[3]);
                    seekBars[4].setProgress(-base[4]);
                    // Bars 5 and 6 go to their Def value from the received data.
                    seekBars[5].setProgress(Integer.parseInt(ReceiveData.initData.get(names[5] + "Def")) - base[5]);
                    seekBars[6].setProgress(Integer.parseInt(ReceiveData.initData.get(names[6] + "Def")) - base[6]);
                    pop_reset.dismiss();
                }
            });
            pop_reset.setAnimationStyle(R.style.pop_animation);
            pop_reset.showAtLocation(seekBars[1], Gravity.CENTER, 0, 0);
        } else {
            pop_reset.showAtLocation(seekBars[1], Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Clearing the listener stops later data refreshes from calling init() on this closed screen.
     */
    @Override
    public void finish() {
        super.finish();
        ReceiveData.setActionListener(null);
    }

    @Override
    public String setActivityName() {
        return getResources().getString(R.string.overclock_setting);
    }
}
