/*
 * Static helpers shared by the app's screens. Key-value data lives in one private
 * SharedPreferences file reached through prefs, and missing keys read as "" or 0. initAppLanguage
 * changes the locale on the given resources and as the JVM default, and returns a configuration
 * context for callers to use. The other helpers read theme attributes, convert dp to pixels,
 * render a view to a bitmap and share it through a FileProvider, switch orientation, read Wi-Fi
 * details and set up popups.
 */
package com.zenvitec.xt.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.PopupWindow;

import androidx.core.content.FileProvider;

import com.zenvitec.xt.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Saved data (one SharedPreferences file), language, theme colours, screen and sharing helpers.
 */
public class LanUtil {

    /**
     * The single preferences file behind every getter and saver here.
     */
    private static final String PREFS = "xt_data";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean contains(Context context, String key) {
        return prefs(context).contains(key);
    }

    /** "" when nothing is saved under key. */
    public static String getStringData(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    /** 0 when nothing is saved under key. */
    public static int getIntData(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    /**
     * apply writes in the background; later getters see the new value at once, while the disk
     * write may finish afterwards.
     */
    public static void saveData(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void saveData(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /**
     * Only the first configured locale is checked. Language zh with any country other than TW, HK
     * or MO counts as simplified, so zh-CN and a bare zh return true and zh-TW returns false.
     */
    public static boolean currentLanguageIsSimpleChinese(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return locale.getLanguage().equals("zh") && !locale.getCountry().matches("TW|HK|MO");
    }

    /**
     * Applies the language code to the context's resources and the default locale, and returns a
     * context that carries it.
     */
    public static Context initAppLanguage(Context context, String language) {
        // "zh" maps to the simplified Chinese locale (zh_CN); any other code becomes a
        // language-only locale, so "ko" gives ko with no country.
        Locale locale = language.equals("zh") ? Locale.SIMPLIFIED_CHINESE : new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        // updateConfiguration changes the existing resources in place; the returned context
        // carries the same configuration for callers that attach it as a base context.
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        return context.createConfigurationContext(config);
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference to another resource is followed, so data holds the
        // final colour value.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    public static int getColorAccent(Context context) {
        return getAttrColor(context, R.attr.colorAccent);
    }

    public static int getDarkColorPrimary(Context context) {
        return getAttrColor(context, R.attr.colorPrimaryDark);
    }

    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5, which becomes 28 px, not 27.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** The view drawn into a bitmap; a view not laid out yet is laid out at the screen's size. */
    public static Bitmap getViewBp(View view) {
        // Zero width or height means the view has not been laid out. It is measured at exactly the
        // screen width and at most the screen height, then laid out at that measured size, which
        // the bitmap below takes.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            int width = view.getResources().getDisplayMetrics().widthPixels;
            int height = view.getResources().getDisplayMetrics().heightPixels;
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Saves the image in the cache folder and offers it to other apps. */
    public static void share(Activity activity, Bitmap bitmap) {
        // Each share overwrites the same cache file. The FileProvider authority built below from
        // the package name must cover this share folder, or getUriForFile throws.
        File file = new File(activity.getCacheDir(), "share/share.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // If writing fails, nothing is shared and the caller is not told.
            return;
        }
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the receiving app open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /** The screen follows the orientation sensor. */
    public static void openSensor(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /** The screen stays in portrait. */
    public static void closeSensor(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static String packageCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getTime() {
        return String.valueOf(System.currentTimeMillis());
    }

    private static WifiInfo wifiInfo(Context context) {
        // The Wi-Fi service is taken from the application context; a null manager yields null, and
        // callers then fall back to "" or "0".
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return manager == null ? null : manager.getConnectionInfo();
    }

    public static String getWIFISSID(Activity activity) {
        WifiInfo info = wifiInfo(activity);
        // getSSID reports the name wrapped in double quotes, which are stripped here.
        return info == null ? "" : info.getSSID().replace("\"", "");
    }

    /** The Wi-Fi link speed in Mbps. */
    public static String getNetSpeed(Context context) {
        WifiInfo info = wifiInfo(context);
        // getLinkSpeed reports -1 when the speed is unknown, so the value is floored at 0.
        return info == null ? "0" : String.valueOf(Math.max(0, info.getLinkSpeed()));
    }

    /**
     * A cancelable window closes on a touch outside it; every window takes the focus, so the
     * screen behind it gets no touches while it shows.
     */
    public static void setPopuwindow(PopupWindow popupWindow, boolean cancelable) {
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(cancelable);
        // 0x80000000 is half-transparent black in ARGB, which dims the screen behind a cancelable
        // popup; a background drawable is set in both cases.
        popupWindow.setBackgroundDrawable(new ColorDrawable(cancelable ? 0x80000000 : Color.TRANSPARENT));
    }
}
