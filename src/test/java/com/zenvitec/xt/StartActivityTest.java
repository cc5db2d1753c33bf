/*
 * Drives StartActivity in Robolectric through a first launch. After setup and window focus a
 * privacy popup must be showing, and a later loss and regain of focus must not open a second one.
 * Its OK button dismisses it only once the agree box is ticked, after which the "isFrist" key must
 * be found through LanUtil.
 */
package com.zenvitec.xt;

import android.widget.CheckBox;
import android.widget.PopupWindow;

import com.zenvitec.xt.Activity.StartActivity;
import com.zenvitec.xt.Utils.LanUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void launcherShowsPrivacyPopupUntilAgreed() {
        // Focus is sent after setup to mimic the window gaining focus once it shows on a device,
        // which is when the test expects the popup.
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup().windowFocusChanged(true);
        StartActivity activity = controller.get();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        // The popup takes the focus from the screen, and the screen may get it back (after a
        // permission dialog): no second popup.
        controller.windowFocusChanged(false);
        // assertSame rather than a null check: a newly created popup would become the shadow's
        // latest one and fail here.
        assertSame(popup, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        controller.windowFocusChanged(true);
        assertSame(popup, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        // OK without the box ticked keeps the popup.
        popup.getContentView().findViewById(R.id.btn_ok).performClick();
        assertTrue(popup.isShowing());
        ((CheckBox) popup.getContentView().findViewById(R.id.cb_agree)).setChecked(true);
        popup.getContentView().findViewById(R.id.btn_ok).performClick();
        assertFalse(popup.isShowing());
        // Only the presence of the key is asserted, not its value.
        assertTrue(LanUtil.contains(activity, "isFrist"));
    }
}
