/*
 * Shows the user manual as a PDF loaded from the app's assets, chosen by language. It first loads
 * the Chinese or English file according to LanUtil. It then resolves App.language, falling back to
 * the device locale when that is empty. For six language codes it loads the matching file, which
 * replaces the first one; any other code keeps the first pick.
 */
package com.zenvitec.xt.Activity;

import android.os.Build;
import androidx.annotation.RequiresApi;

import com.github.barteksc.pdfviewer.PDFView;
import com.hjq.bar.TitleBar;
import com.zenvitec.xt.App;
import com.zenvitec.xt.R;
import com.zenvitec.xt.Utils.LanUtil;

public class UserActivity extends BaseActivity {

    private PDFView pdfView;

    @Override
    public String setActivityName() {
        return getResources().getString(R.string.setting_3);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void initView() {
        setContentView(R.layout.activity_user);
        pdfView = findViewById(R.id.pdfView);
        findViewById(R.id.title).setBackgroundResource(R.color.white);
        ((TitleBar)findViewById(R.id.title)).setTitleColor(getResources().getColor(R.color.black));

        if (LanUtil.currentLanguageIsSimpleChinese(this)) {
            displayFromAssets("user_zh.pdf");
        }else {
            displayFromAssets("user_en.pdf");
        }
        // Filled once from the device's first locale; getLocales exists only from API 24 (N), so
        // older devices read the locale field.
        if (App.language.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                App.language = getResources().getConfiguration().getLocales().get(0).getLanguage();
            }else {
                App.language = getResources().getConfiguration().locale.getLanguage();
            }
        }
        // For zh and en this loads the same file a second time; the later load replaces the
        // earlier one.
        switch (App.language) {
            case "zh":
                displayFromAssets("user_zh.pdf");
                break;

            case "en":
                displayFromAssets("user_en.pdf");
                break;

            case "ja":
                displayFromAssets("user_ja.pdf");
                break;

            case "ko":
                displayFromAssets("user_ko.pdf");
                break;

            case "pt":
                displayFromAssets("user_pt.pdf");
                break;

            case "ru":
                displayFromAssets("user_ru.pdf");
                break;
        }
    }

    /**
     * Opens at the first page with swipe paging and no gap between pages; the name must match a
     * file in assets.
     */
    private void displayFromAssets(String assetFileName) {
        pdfView.fromAsset(assetFileName)
                .defaultPage(0)
                .enableSwipe(true)
                .spacing(0)
                .load();
    }
}
