/*
 * Shows one of two text screens chosen by the integer "type" intent extra, which defaults to 0: 0
 * selects the first text and title, and any other value selects the second.
 */
package com.zenvitec.xt.Activity;

import android.widget.TextView;

import com.zenvitec.xt.R;

public class AgreementActivity extends BaseActivity {

    private TextView messageView;

    int type = 0;

    @Override
    public void initView() {
        setContentView(R.layout.a);
        messageView = findViewById(R.id.y1);
        type = getIntent().getIntExtra("type", 0);
        if (type == 0) {
            messageView.setText(getString(R.string.a));
        } else {
            messageView.setText(getString(R.string.f));
        }
    }

    @Override
    public String setActivityName() {
        // The type field is set only in initView, so a call made before initView returns the
        // type-0 title.
        if (type == 0) {
            return getResources().getString(R.string.c);
        } else {
            return getResources().getString(R.string.g);
        }
    }
}
