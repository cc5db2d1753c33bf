package com.zenvitec.xt.activity;

import android.widget.TextView;

import res.IdRes;
import res.LayoutRes;
import res.StringRes;

public class AgreementActivity extends BaseActivity {

    private TextView messageView;

    /**
     * 0 selects the first text and title pair, and any other value selects the second.
     * getTitleText reads this field, so it reflects the intent only after initViews has run.
     */
    int type = 0;

    @Override
    public void initViews() {
        setContentView(LayoutRes.a);
        messageView = findViewById(IdRes.y1);
        type = getIntent().getIntExtra("type", 0);
        if (type == 0) {
            messageView.setText(getString(StringRes.a));
        } else {
            messageView.setText(getString(StringRes.f));
        }
    }

    @Override
    public String getTitleText() {
        if (type == 0) {
            return getResources().getString(StringRes.c);
        } else {
            return getResources().getString(StringRes.g);
        }
    }
}
