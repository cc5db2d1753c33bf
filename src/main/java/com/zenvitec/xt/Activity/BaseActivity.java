/*
 * Base screen for the app's activities. onCreate applies the saved theme, then calls the
 * subclass's initView, which is expected to set the layout. It then makes the status bar
 * transparent and wires the title bar with id title when the layout has one. Clicking back on that
 * bar finishes the screen before any listener passed to setTitleClick runs, unless setTitleClick
 * is called after the bar is found. attachBaseContext applies App.language, and onResume and
 * onPause keep isPause current for subclasses.
 */
package com.zenvitec.xt.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.jaeger.library.StatusBarUtil;
import com.zenvitec.xt.App;
import com.zenvitec.xt.R;
import com.zenvitec.xt.Utils.LanUtil;

/**
 * AppCompatActivity基类
 *
 */
@SuppressLint("Registered")
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * True from onPause until the next onResume.
     */
    protected boolean isPause = false;
    protected TypedValue typedValue = new TypedValue();
    private TitleBar titleBar;
    private OnTitleBarListener onTitleBarListener = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before initView so the views it inflates use the saved theme; views made earlier
        // would keep the old one.
        setTheme(LanUtil.getIntData(this, "theme"));
        initView();
        //透明
        StatusBarUtil.setColor(this, getResources().getColor(R.color.normal), 0);
        StatusBarUtil.setTransparent(this);
        // Icon colour follows App.theme, not the value passed to setTheme above. The white theme
        // gets dark status-bar icons, and any other theme clears the flags to 0.
        if (App.theme == R.style.WhiteTheme) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(0);
        }
        // Looked up only after initView, because the bar exists once the subclass has set its
        // layout. A layout without it skips all title wiring.
        titleBar = findViewById(R.id.title);
        if (titleBar != null) {
            // A null name keeps whatever title the layout defines.
            if (setActivityName() != null)
                titleBar.setTitle(setActivityName());
            titleBar.setOnTitleBarListener(new OnTitleBarListener() {
                @Override
                public void onLeftClick(View v) {
                    // The default back action always closes the screen first, then forwards to a
                    // listener stored by setTitleClick.
                    finish();
                    if (onTitleBarListener != null) {
                        onTitleBarListener.onLeftClick(v);
                    }
                }

                @Override
                public void onTitleClick(View v) {
                    if (onTitleBarListener != null) {
                        onTitleBarListener.onTitleClick(v);
                    }
                }

                @Override
                public void onRightClick(View v) {
                    if (onTitleBarListener != null) {
                        onTitleBarListener.onRightClick(v);
                    }
                }
            });
        }
    }

    public abstract void initView();

    /**
     * 设置标题
     */
    public abstract @Nullable
    String setActivityName();

    /**
     * 设置title点击事件
     *
     * @param onTitleBarListener Listener
     */
    protected void setTitleClick(@Nullable final OnTitleBarListener onTitleBarListener) {
        // Once the bar exists, this replaces the default handler entirely, so back no longer
        // finishes and only forwards. A null listener turns every click into a no-op.
        if (titleBar != null) {
            titleBar.setOnTitleBarListener(new OnTitleBarListener() {
                @Override
                public void onLeftClick(View v) {
                    if (onTitleBarListener != null) {
                        onTitleBarListener.onLeftClick(v);
                    }
                }

                @Override
                public void onTitleClick(View v) {
                    if (onTitleBarListener != null) {
                        onTitleBarListener.onTitleClick(v);
                    }
                }

                @Override
                public void onRightClick(View v) {
                    if (onTitleBarListener != null) {
                        onTitleBarListener.onRightClick(v);
                    }
                }
            });
        } else {
            // Before onCreate has found the bar, for example when called from initView, the
            // listener is only stored. The default handler then forwards to it after finishing.
            this.onTitleBarListener = onTitleBarListener;
        }
    }

    protected void setStatusBar(){

    }

    /**
     * 显示Toast消息
     *
     * @param text String
     */
    protected void showToast(@NonNull String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    protected Activity getActivity() {
        return this;
    }

    protected Context getContext() {
        return this;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // On N and later with a chosen language, the base context is wrapped for that language. An
        // empty language keeps the system locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !App.language.isEmpty()) {
            super.attachBaseContext(LanUtil.initAppLanguage(newBase, App.language));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPause = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPause = true;
    }
}
