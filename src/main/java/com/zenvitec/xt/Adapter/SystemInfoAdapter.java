/*
 * Lists SystemInfo entries as rows showing a value, its unit and a description. Rows are recycled
 * through a ViewHolder kept in the view's tag. refresh swaps in new entries by emptying and
 * refilling the stored list in place, then notifies the list to redraw.
 */
package com.zenvitec.xt.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvitec.xt.Bean.SystemInfo;
import com.zenvitec.xt.R;

import java.util.ArrayList;
import java.util.List;

public class SystemInfoAdapter extends BaseAdapter {

    private Context context;
    private List<SystemInfo> list = new ArrayList<>();

    public SystemInfoAdapter(Context context, List<SystemInfo> list) {
        this.context = context;
        // The caller's list is stored as is, so refresh empties and refills that same object, and
        // the caller sees the change.
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated and its views looked up only when nothing is recycled; otherwise the
        // holder is read back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_system_info, parent, false);
            holder = new ViewHolder();
            holder.tv_main = convertView.findViewById(R.id.tv_main);
            holder.tv_unit = convertView.findViewById(R.id.tv_unit);
            holder.tv_message = convertView.findViewById(R.id.tv_message);
            holder.line_left = convertView.findViewById(R.id.line_left);
            holder.line_top = convertView.findViewById(R.id.line_top);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        // All three texts are set on every bind, so a recycled row never shows stale values.
        SystemInfo systemInfo = list.get(position);
        holder.tv_main.setText(systemInfo.getValue());
        holder.tv_unit.setText(systemInfo.getUnit());
        holder.tv_message.setText(systemInfo.getMessage());
        return convertView;
    }

    public static class ViewHolder{
        TextView tv_main;
        TextView tv_unit;
        TextView tv_message;
        View line_left;
        View line_top;
    }

    /**
     * An empty list is ignored, so the rows keep their last data instead of going blank.
     */
    public void refresh(List<SystemInfo> list) {
        if (list.size() > 0) {
            this.list.clear();
            this.list.addAll(list);
            notifyDataSetChanged();
        }
    }
}
