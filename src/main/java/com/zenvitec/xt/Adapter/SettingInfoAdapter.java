/*
 * Builds rows that pair each string from the passed list with the caption at the same index in the
 * setting_info string array. Rows are recycled through a ViewHolder, and even rows get the theme's
 * accent background.
 */
package com.zenvitec.xt.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvitec.xt.R;
import com.zenvitec.xt.Utils.LanUtil;

import java.util.ArrayList;
import java.util.List;

public class SettingInfoAdapter extends BaseAdapter {

    private Context context;
    private List<String> list = new ArrayList<>();
    private String[] message;


    public SettingInfoAdapter(Context context, List<String> list) {
        this.context = context;
        this.list = list;
        // Captions are matched by position, so the list must not be longer than this array, or
        // message[i] throws ArrayIndexOutOfBoundsException.
        message = context.getResources().getStringArray(R.array.setting_info);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_setting_info, viewGroup, false);
            holder.tv_main = view.findViewById(R.id.tv_main);
            holder.tv_message = view.findViewById(R.id.tv_message);
            view.setTag(holder);
        }else {
            holder = (ViewHolder) view.getTag();
        }

        holder.tv_message.setText(message[i]);
        holder.tv_main.setText(list.get(i));
        // Rows 0, 2, 4 and so on get the accent colour and odd rows stay transparent; both cases
        // are set because rows are recycled.
        view.setBackgroundColor(i%2 == 0 ? LanUtil.getColorAccent(context) : Color.TRANSPARENT);
        return view;
    }

    public static class ViewHolder{
        TextView tv_main;
        TextView tv_message;
    }
}
