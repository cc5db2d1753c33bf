/*
 * Lets the user switch between two themes with radio buttons. initView checks the button matching
 * App.theme, and a change saves the style id under "theme", updates App.theme, restarts the live
 * main screen if there is one and returns to it.
 */
package com.zenvitec.xt.Activity;

import android.content.Intent;
import android.widget.RadioGroup;

import com.zenvitec.xt.App;
import com.zenvitec.xt.R;
import com.zenvitec.xt.Utils.LanUtil;

public class ThemeActivity extends BaseActivity {

    @Override
    public String setActivityName() {
        return getResources().getString(R.string.theme);
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_theme);
        RadioGroup rg_theme = findViewById(R.id.rg_theme);
        // Any App.theme other than these two styles leaves neither button checked.
        switch (App.theme) {
            case R.style.AppTheme:
                rg_theme.check(R.id.rb_blue);
                break;
            case R.style.WhiteTheme:
                rg_theme.check(R.id.rb_white);
                break;
        }
        // The listener is attached after the initial check, so setting the starting selection does
        // not itself trigger a save and restart.
        rg_theme.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_blue:
                        refreshSelf(R.style.AppTheme);
                        break;
                    case R.id.rb_white:
                        refreshSelf(R.style.WhiteTheme);
                        break;
                }
            }
        });
    }

    /**
     * The theme is persisted and set in memory before MainActivity is restarted, so both hold the
     * new value when that screen is rebuilt.
     */
    public void refreshSelf(int theme) {

        LanUtil.saveData(getContext(), "theme", theme);
        App.theme = theme;
        if (MainActivity.mainActivity != null) {
            MainActivity.mainActivity.restart();
        }
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward and finishes the activities above it
        // in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

}
