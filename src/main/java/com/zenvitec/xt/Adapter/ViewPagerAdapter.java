/*
 * Pager adapter over a fixed array of prebuilt page views, in which each page's key object is the
 * view itself.
 */
package com.zenvitec.xt.Adapter;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public class ViewPagerAdapter extends PagerAdapter {

    private View[] views = new View[0];

    public ViewPagerAdapter(View[] views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.length;
    }

    // 判断view是否就是该页的对象
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    // 初始化，加载view容器
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The view is added when its page is shown and removed in destroyItem, so the same
        // instance is reused when the user pages back.
        container.addView(views[position]);
        return views[position];
    }

    // 回收
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is what instantiateItem returned, which is the page view itself.
        container.removeView((View) object);
    }
}
