/*
 * Robolectric checks of application start-up. Saved preferences for language, theme and the
 * first-run flag must shape the first screen. App.onCreate must install the crash handler, so an
 * uncaught exception is both written to a file and passed to the handler set before it. tearDown
 * resets App's static language and theme so that later tests start from the defaults.
 */
package com.zenvitec.xt;

import android.widget.TextView;

import com.zenvitec.xt.Activity.StartActivity;
import com.zenvitec.xt.Utils.LanUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() {
        App.language = "";
        App.theme = R.style.AppTheme;
    }

    @Test
    public void savedLanguageAndThemeApplyFromTheFirstScreen() {
        App app = (App) RuntimeEnvironment.getApplication();
        // The values are saved before app.onCreate so that it reads them, as it would on a real
        // launch.
        LanUtil.saveData(app, "language", "zh");
        LanUtil.saveData(app, "theme", R.style.WhiteTheme);
        LanUtil.saveData(app, "isFrist", 1);
        app.onCreate();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        TextView text = start.findViewById(R.id.tv_start);
        assertEquals("用手机调校您的显卡", text.getText().toString());
        assertEquals(24f, text.getTextSize() / start.getResources().getDisplayMetrics().scaledDensity, 0.01f);
        // The text size is converted from pixels back to sp through scaledDensity; 0xFF000000 is
        // opaque black, the text colour expected under the saved theme.
        assertEquals(0xFF000000, text.getCurrentTextColor());
    }

    @Test
    public void uncaughtExceptionIsWrittenThenHandedOn() throws Exception {
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // Set before onCreate so that CrashHandler.init keeps this lambda as the handler to pass
        // exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.set(throwable));
        App app = (App) RuntimeEnvironment.getApplication();
        app.onCreate();
        RuntimeException crash = new RuntimeException("card went away");
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        // The uncaught handler runs on the thread before it ends, so after join both the log file
        // and the handoff can be checked.
        thread.join();
        assertSame(crash, handedOn.get());
        File[] logs = new File(app.getFilesDir(), "crash").listFiles();
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("card went away"));
    }
}
