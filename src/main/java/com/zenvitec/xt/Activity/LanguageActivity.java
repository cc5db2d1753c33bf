/*
 * Language picker. On open it fills App.language from the system locale when nothing was chosen,
 * then checks the matching button. Choosing a button saves the code, updates App.language,
 * restarts MainActivity and closes this screen.
 */
package com.zenvitec.xt.Activity;

import android.content.Intent;
import android.os.Build;
import android.widget.RadioGroup;

import com.zenvitec.xt.App;
import com.zenvitec.xt.R;
import com.zenvitec.xt.Utils.LanUtil;

public class LanguageActivity extends BaseActivity {

    @Override
    public void initView() {
        setContentView(R.layout.activity_language);
        RadioGroup rg_language = findViewById(R.id.rg_language);
        // Only when no language was saved. This writes the system locale's language code into the
        // global value even if the user picks nothing.
        if (App.language.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                App.language = getResources().getConfiguration().getLocales().get(0).getLanguage();
            } else {
                App.language = getResources().getConfiguration().locale.getLanguage();
            }
        }
        // Codes other than these six leave every button unchecked.
        switch (App.language) {
            case "en":
                rg_language.check(R.id.rb_english);
                break;
            case "ja":
                rg_language.check(R.id.rb_japanese);
                break;
            case "ko":
                rg_language.check(R.id.rb_korean);
                break;
            case "pt":
                rg_language.check(R.id.rb_portuguese);
                break;
            case "ru":
                rg_language.check(R.id.rb_russian);
                break;
            case "zh":
                rg_language.check(R.id.rb_chinese);
                break;
        }
        // The listener is attached after the initial check, so that programmatic check does not
        // call refreshSelf.
        rg_language.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_english:
                        refreshSelf("en");
                        break;
                    case R.id.rb_japanese:
                        refreshSelf("ja");
                        break;
                    case R.id.rb_korean:
                        refreshSelf("ko");
                        break;
                    case R.id.rb_portuguese:
                        refreshSelf("pt");
                        break;
                    case R.id.rb_russian:
                        refreshSelf("ru");
                        break;
                    case R.id.rb_chinese:
                        refreshSelf("zh");
                        break;
                }
            }
        });
    }

    @Override
    public String setActivityName() {
        return getResources().getString(R.string.language_selection);
    }

    public void refreshSelf(String language) {
        // Saved under "language", which App.onCreate reads on the next launch.
        LanUtil.saveData(getContext(), "language", language);
        App.language = language;
        // Its return value is unused here; activities created later pick up App.language through
        // BaseActivity.attachBaseContext.
        LanUtil.initAppLanguage(getContext(), language);
        if (MainActivity.mainActivity != null)
            MainActivity.mainActivity.restart();
        Intent intent = new Intent(LanguageActivity.this, MainActivity.class);
        // CLEAR_TOP reuses a MainActivity already in the task and finishes the activities above
        // it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();

    }

}
