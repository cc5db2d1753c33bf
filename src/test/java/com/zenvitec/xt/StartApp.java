/*
 * Runs the launcher path in Robolectric, with native graphics on a 360x640 dp xhdpi screen. It
 * prints every visible, non-empty text of the StartActivity window and of a popup that is still
 * showing, then writes a PNG of both. printTexts walks the view tree depth first. screenshot draws
 * the decor view and overlays the popup centred on it. start writes the resulting bitmap under
 * target/screenshots.
 */
package com.zenvitec.xt;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvitec.xt.Activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the app in Robolectric as the launcher would (App, then
 * StartActivity), prints the texts on screen and saves target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The window gains focus once it shows, as on a device.
        Activity activity = Robolectric.buildActivity(StartActivity.class).setup().windowFocusChanged(true).get();
        System.out.println("== " + activity.getClass().getSimpleName());
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A popup that was created but is no longer showing counts as absent, so neither its texts
        // nor its drawing are included.
        View content = popup != null && popup.isShowing() ? popup.getContentView() : null;
        if (content != null) {
            System.out.println("== popup");
            printTexts(content);
        }
        File file = new File("target/screenshots/start.png");
        // mkdirs returns false when the folder already exists; its result is ignored, and the
        // FileOutputStream below throws if the folder is still missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect on the pixels.
            screenshot(screen, content).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }

    static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all its children, even a child that
        // is itself visible.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The screen, with the popup's content drawn centred on it. */
    static Bitmap screenshot(View screen, View popup) {
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (popup != null) {
            // The topmost ancestor of the popup content is drawn, not the content alone, so
            // anything wrapped around the content is drawn too.
            View root = popup.getRootView();
            canvas.save();
            // Centring offset, for example: on the 720x1280 px screen that xhdpi gives, a 600x400
            // px popup root is drawn after moving the canvas by (60, 440).
            canvas.translate((screen.getWidth() - root.getWidth()) / 2f, (screen.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }
}
