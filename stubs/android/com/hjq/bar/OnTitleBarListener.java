// Stand-in for the title bar library's listener (not served by any registry here): the three
// clicks that com.hjq.bar.TitleBar reports.
package com.hjq.bar;

import android.view.View;

public interface OnTitleBarListener {
    void onLeftClick(View v);

    void onTitleClick(View v);

    void onRightClick(View v);
}
