/*
 * Application class. On create it loads the saved language and theme into static fields that
 * activities read, then registers itself for activity lifecycle callbacks. It uses those callbacks
 * to count started activities and reapplies the language when the app returns from the background.
 * It also installs the crash handler.
 */
package com.zenvitec.xt;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.zenvitec.xt.Utils.CrashHandler;
import com.zenvitec.xt.Utils.LanUtil;

public class App extends Application implements Application.ActivityLifecycleCallbacks {

    public static Application application;
    private final String TAG = getClass().getSimpleName();
    private boolean isRunInBackground;
    private int appCount;
    public static boolean isWhite;
    /**
     * AppTheme until a saved theme is loaded in onCreate.
     */
    public static int theme = R.style.AppTheme;
    /**
     * Empty means follow the system language.
     */
    public static String language = "";


    /**
     * 实现的Application的接口，并针对相应的系统调用情况写了控制逻辑，
     * 在这些系统调用的时候通过给个值为0 ，appCount加减来判断销毁和后台运行，如果值为0为后台反之为前台，
     * 在onCreate的时候注册回调监听。
     */
    @Override
    public void
    onCreate() {
        super.onCreate();
        application = this;
        language = LanUtil.getStringData(this, "language");
        if (LanUtil.contains(this, "theme"))
            theme = LanUtil.getIntData(this, "theme");
        registerActivityLifecycleCallbacks(this);
        initLanguage();
        CrashHandler.getInstance().init(getApplicationContext());
    }

    public boolean isSimpleChinese() {
        // With no chosen language, it checks the system locale; otherwise it compares the code
        // with "zh".
        return language.isEmpty() ? LanUtil.currentLanguageIsSimpleChinese(this) : language.equals("zh");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // appCount is the number of started, not yet stopped, activities. A start after it reached
        // 0 means the app came back from the background.
        appCount++;
        if (isRunInBackground) {
            //说明当前应用程序从后台切入前台
            Log.e("TAG", "从后台进入前台");
            isRunInBackground = false;
            initLanguage();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        appCount--;
        // Zero started activities means the app is in the background.
        if (appCount == 0) {
            //说明全部的Activity已经退出
            isRunInBackground = true;
            Log.e("TAG", "进入了后台");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    private void initLanguage() {
        // Applied here only below O and only with a chosen language. On N and later, activities
        // also apply it in BaseActivity.attachBaseContext.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !language.isEmpty()) {
            LanUtil.initAppLanguage(getApplicationContext(), language);
        }
    }
}
