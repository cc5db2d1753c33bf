// Stand-in for the title bar library's TitleBar view (not served by any registry here): a back
// text on the left, a centred title and an icon on the right, each reporting its click to the
// OnTitleBarListener. Only the members the app calls.
package com.hjq.bar;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class TitleBar extends FrameLayout {

    private final TextView leftView;
    private final TextView titleView;
    private final ImageView rightView;
    private OnTitleBarListener listener;

    /**
     * The attrs go only to FrameLayout, so layout attributes such as a title or icons have no
     * effect in this stub, unlike the library's TitleBar, which reads them.
     */
    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                context.getResources().getDisplayMetrics());
        setMinimumHeight(height);
        TypedValue color = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, color, true);
        leftView = new TextView(context);
        // A "<" text takes the place of the back arrow drawable the library shows by default.
        leftView.setText("<");
        leftView.setTextSize(22);
        leftView.setGravity(Gravity.CENTER);
        leftView.setMinWidth(height);
        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setGravity(Gravity.CENTER);
        rightView = new ImageView(context);
        rightView.setPadding(height / 4, height / 4, height / 4, height / 4);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.CENTER));
        addView(leftView, new LayoutParams(LayoutParams.WRAP_CONTENT, height, Gravity.START | Gravity.CENTER_VERTICAL));
        addView(rightView, new LayoutParams(height, height, Gravity.END | Gravity.CENTER_VERTICAL));
        leftView.setOnClickListener(v -> { if (listener != null) listener.onLeftClick(v); });
        titleView.setOnClickListener(v -> { if (listener != null) listener.onTitleClick(v); });
        rightView.setOnClickListener(v -> { if (listener != null) listener.onRightClick(v); });
    }

    public void setOnTitleBarListener(OnTitleBarListener listener) {
        this.listener = listener;
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
        leftView.setTextColor(color);
    }

    public TextView getLeftView() {
        return leftView;
    }

    public ImageView getRightView() {
        return rightView;
    }

    public void setRightIcon(int id) {
        rightView.setImageResource(id);
    }
}
