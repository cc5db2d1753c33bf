/*
 * A ViewPager whose swipe paging stays off until setScroll(true) is called, while setCurrentItem
 * still changes pages either way. With paging off, both touch hooks return false, so the pager
 * neither intercepts nor consumes touches.
 */
package com.zenvitec.xt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NoScrollViewPager extends ViewPager {
    /**
     * Starts false, so a newly inflated pager ignores swipes.
     */
    private boolean scrollEnabled = false;

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The setCurrentItem and scrollTo overrides only call the superclass, so paging from code is
     * not affected by scrollEnabled.
     */
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }

    /**
     * Can be toggled at any time and takes effect on the next touch event.
     */
    public void setScroll(boolean scroll) {
        this.scrollEnabled = scroll;
    }

    /**
     * 禁止滑动时不拦截触摸事件，从而使viewPager不能切换
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        if (!scrollEnabled) {
            return false;
        }
        return super.onInterceptTouchEvent(motionEvent);
    }

    /**
     * 禁止滑动时不处理触摸事件，从而使viewPager不能切换
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (!scrollEnabled) {
            return false;
        }
        return super.onTouchEvent(motionEvent);
    }
}
