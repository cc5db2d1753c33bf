/*
 * Keeps the cursor at the end of the text: when the selection collapses to a single caret it moves
 * back to the end, while range selections are left as they are.
 */
package com.zenvitec.xt.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class LastInputEditText extends AppCompatEditText {

    public LastInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // selStart == selEnd表示没有选中内容，只有一个光标位置
        if (selStart == selEnd) {
            // A caret placed mid-text by a tap or an arrow key therefore ends up after the last
            // character.
            setSelection(getText().length());

        }
    }
}
