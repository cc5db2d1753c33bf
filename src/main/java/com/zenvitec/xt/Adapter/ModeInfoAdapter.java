/*
 * Supplies list rows showing a mode icon and its caption, with one row highlighted. getView reuses
 * rows through a ViewHolder stored in the view's tag. choice holds the highlighted index: that row
 * is drawn fully opaque and the others are dimmed to 40%. setChoice moves the highlight and asks
 * the list to redraw.
 */
package com.zenvitec.xt.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvitec.xt.Bean.ModeInfo;
import com.zenvitec.xt.R;

import java.util.List;

public class ModeInfoAdapter extends BaseAdapter {

    private Context context;
    private List<ModeInfo> list;
    /**
     * Starts at 0, so the first row is highlighted before any setChoice call; an index outside the
     * list highlights no row.
     */
    private int choice = 0;

    public ModeInfoAdapter(Context context, List<ModeInfo> list) {
        this.context = context;
        // The list is kept by reference, so the caller's later changes appear after
        // notifyDataSetChanged.
        this.list = list;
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
        // A row is inflated only when no recycled view is offered; reused rows carry their holder
        // in the tag, which avoids repeating findViewById.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_mode, viewGroup, false);
            holder.iv_main = view.findViewById(R.id.iv_main);
            holder.tv_message = view.findViewById(R.id.tv_message);
            view.setTag(holder);
        }else {
            holder = (ViewHolder) view.getTag();
        }

        ModeInfo modeInfo = list.get(i);
        holder.iv_main.setImageResource(modeInfo.getOnclick_id());
        // Alpha is set in both branches because a recycled row may still carry the previous row's
        // alpha.
        if (i == choice) {
            holder.iv_main.setAlpha(1f);
        }else {
            holder.iv_main.setAlpha(0.4f);
        }
        holder.tv_message.setText(modeInfo.getMeesage());
        return view;
    }

    public void setChoice(int choice) {
        this.choice = choice;
        // Rebinding the visible rows dims the old selection and brightens the new one.
        notifyDataSetChanged();
    }

    public static class ViewHolder{
        ImageView iv_main;
        TextView tv_message;
    }
}
