/*
 * Robolectric tests for the settings page of MainActivity and the screens it opens: product
 * information, language, theme, user guide, external links and logout. Each test logs in against a
 * local PcService and opens the settings page. The helper open() clicks a button, checks which
 * activity the resulting intent targets and builds that activity from it. Language and theme
 * choices go to LanUtil storage and to the static App fields, and tearDown resets those fields so
 * that later tests start in English with AppTheme.
 */
package com.zenvitec.xt;

import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.hjq.bar.TitleBar;
import com.zenvitec.xt.Activity.GetDataActivity;
import com.zenvitec.xt.Activity.LanguageActivity;
import com.zenvitec.xt.Activity.MainActivity;
import com.zenvitec.xt.Activity.SettingInfoActivity;
import com.zenvitec.xt.Activity.StartActivity;
import com.zenvitec.xt.Activity.ThemeActivity;
import com.zenvitec.xt.Activity.UserActivity;
import com.zenvitec.xt.Utils.LanUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import pcservice.PcService;

import static com.zenvitec.xt.TestSupport.loginAndOpen;
import static com.zenvitec.xt.TestSupport.nextStarted;
import static com.zenvitec.xt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Every test starts on the settings page of a logged-in MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private PcService service;
    /**
     * Several tests check this screen's finishing state after a choice, because it is the screen
     * that must be replaced.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        service = TestSupport.startService("stubs/pcservice/card.properties");
        // Without "Shaders" in its state, the service leaves the last information row to be shown
        // as "Unknown".
        service.state.remove("Shaders");
        main = loginAndOpen(R.id.btn_setting, MainActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        service.stop();
        // App.language and App.theme are static and outlive the activities, so they are restored
        // here to keep one test's choice out of the next.
        App.language = "";
        App.theme = R.style.AppTheme;
    }

    /**
     * Fails at once if the click starts a different activity than expected, so later assertions
     * never run on the wrong screen.
     */
    private <T extends android.app.Activity> T open(int button, Class<T> screen) {
        main.findViewById(button).performClick();
        Intent intent = nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void versionAndProductInformation() {
        assertEquals("Version 1.0.0", ((TextView) main.findViewById(R.id.tv_version)).getText().toString());
        SettingInfoActivity info = open(R.id.btn_setting1, SettingInfoActivity.class);
        ListView rows = info.findViewById(R.id.lv_main);
        String[] keys = info.getResources().getStringArray(R.array.setting_key);
        // There is one row per setting_key entry; row 4's caption comes from the adapter view, and
        // its value from the item itself.
        assertEquals(keys.length, rows.getCount());
        assertEquals("XT Graphics 7700 12GB", rows.getItemAtPosition(0));
        assertEquals("GDDR6", rows.getItemAtPosition(4));
        assertEquals("Unknown", rows.getItemAtPosition(7));
        android.view.View row = rows.getAdapter().getView(4, null, rows);
        assertEquals("Memory type", ((TextView) row.findViewById(R.id.tv_message)).getText().toString());
    }

    @Test
    public void languageChoiceIsSavedAndRestartsMainInIt() {
        LanguageActivity language = open(R.id.btn_setting2, LanguageActivity.class);
        RadioGroup group = language.findViewById(R.id.rg_language);
        // English is checked by default, because App.language is empty after tearDown.
        assertEquals(R.id.rb_english, group.getCheckedRadioButtonId());
        ((RadioButton) language.findViewById(R.id.rb_chinese)).setChecked(true);
        // Checking a radio button saves the choice right away, with no separate confirm step.
        assertEquals("zh", LanUtil.getStringData(language, "language"));
        assertTrue(main.isFinishing());
        assertTrue(language.isFinishing());
        Intent intent = nextStarted();
        // The restart intent carries FLAG_ACTIVITY_CLEAR_TOP, and both the old main screen and the
        // language screen finish.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The restarted screen shows its title and tab in Chinese, which proves the saved "zh" is
        // applied on creation.
        assertEquals("超频", ((TitleBar) restarted.findViewById(R.id.title)).getTitle().toString());
        assertEquals("设置", ((TextView) restarted.findViewById(R.id.tv_setting)).getText().toString());
        // The connection stays through the restart.
        assertTrue(GetDataActivity.socketClient.socket.isConnected());
    }

    @Test
    public void themeChoiceIsSavedAndUsedByScreens() {
        ThemeActivity theme = open(R.id.btn_setting8, ThemeActivity.class);
        assertEquals(R.id.rb_blue, ((RadioGroup) theme.findViewById(R.id.rg_theme)).getCheckedRadioButtonId());
        ((RadioButton) theme.findViewById(R.id.rb_white)).setChecked(true);
        // The theme is stored as the style resource id and is also set on App.theme, so screens
        // created later pick it up.
        assertEquals(R.style.WhiteTheme, LanUtil.getIntData(theme, "theme"));
        assertEquals(R.style.WhiteTheme, App.theme);
        assertTrue(main.isFinishing());
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get();
        // Both the restarted main screen and a new start screen resolve their text colour to
        // opaque black under WhiteTheme.
        assertEquals(0xFF000000, LanUtil.getAttrColor(restarted, R.attr.text_color));
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(0xFF000000, ((TextView) start.findViewById(R.id.tv_start)).getCurrentTextColor());
    }

    @Test
    public void userGuideLoadsTheSavedLanguagesPdf() {
        // Setting "ja" makes the guide load the user_ja.pdf asset.
        App.language = "ja";
        UserActivity guide = open(R.id.btn_setting3, UserActivity.class);
        // The PDF view copies the asset it opens to the cache folder.
        File copy = new File(guide.getCacheDir(), "user_ja.pdf-pdfview.pdf");
        // The copy is named after the asset with "-pdfview.pdf" appended, and it appears only once
        // loading has run.
        waitFor(copy::exists);
    }

    @Test
    public void linksOpenTheirAddressesAndLogoutDisconnects() {
        int[] buttons = {R.id.btn_setting9, R.id.btn_setting4, R.id.btn_setting5, R.id.btn_setting6, R.id.btn_setting7};
        // The hosts are listed in the same order as the buttons, each link opening an ACTION_VIEW
        // intent on its own host.
        String[] hosts = {"www.vendor.example", "www.vendor-global.example", "www.facebook.com", "www.instagram.com", "www.weibo.com"};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent view = nextStarted();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(hosts[i], view.getData().getHost());
        }
        // Logout finishes the main screen and leaves the shared client with no socket.
        main.findViewById(R.id.btn_logout).performClick();
        assertTrue(main.isFinishing());
        assertNull(GetDataActivity.socketClient.socket);
    }
}
