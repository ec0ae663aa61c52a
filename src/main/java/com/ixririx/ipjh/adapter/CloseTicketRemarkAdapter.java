/*
 * Supplies ListView rows for ticket-closing remarks, one row per CloseTicketRemark. Each row shows
 * the author, the created time and the remark text, plus a five-column grid of attachments backed
 * by CloseTicketRemarkAttachmentAdapter. Rows are recycled through a ViewHolder stored in the view
 * tag, so every field is set again on each bind.
 */
package com.ixririx.ipjh.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.entity.DefectReport.CloseTicketRemark;

import java.util.ArrayList;

public class CloseTicketRemarkAdapter extends BaseAdapter {

    private static final String TAG = CloseTicketRemarkAdapter.class.getSimpleName();

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<CloseTicketRemark> items;

    public CloseTicketRemarkAdapter(Context context, ArrayList<CloseTicketRemark> items){
        this.context = context;
        this.items = items;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public CloseTicketRemark getItem(int i){
        return items.get(i);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids do not stay stable when the list changes.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {
            ViewHolder holder;

            if(convertView == null){

                // Inflated only for a new row; recycled rows reuse the holder from the tag instead
                // of calling findViewById again.
                convertView = inflater.inflate(R.layout.list_single_close_ticket_remark, null);

                holder = new ViewHolder();

                holder.updater = (TextView) convertView.findViewById(R.id.tv_updater);
                holder.dateTime = (TextView) convertView.findViewById(R.id.tv_updated_datetime);
                holder.desc = (TextView) convertView.findViewById(R.id.tv_update_desc);
                holder.attachmentList = convertView.findViewById(R.id.rv_attachment);

                convertView.setTag(holder);

            }else{
                holder = (ViewHolder) convertView.getTag();
            }

            CloseTicketRemark remark = getItem(position);

            String updater = remark.getName();
            String dateTime = remark.getCreatedTime();
            String desc = remark.getRemark();

            // A null or empty name is shown as "-".
            if(TextUtils.isEmpty(updater)){
                updater = "-";
            }

            // Empty remark text hides the description view. Both branches set the visibility
            // because a recycled row may still carry the previous row's state.
            if(TextUtils.isEmpty(desc)){
                holder.desc.setVisibility(View.GONE);
            }else{
                holder.desc.setText(desc);
                holder.desc.setVisibility(View.VISIBLE);
            }

            holder.updater.setText(updater);
            // The date colour is reset on every bind so a recycled row always shows the subtitle
            // grey.
            holder.dateTime.setTextColor(context.getResources().getColor(R.color.txt_subtitle_grey_color));
            holder.dateTime.setText(dateTime);

            // A fresh attachment adapter is built on every bind, since a recycled row may still
            // hold another remark's attachments.
            if(remark.getAttachments() != null && !remark.getAttachments().isEmpty()){
                holder.attachmentList.setLayoutManager(new GridLayoutManager(context, 5));
                holder.attachmentAdapter = new CloseTicketRemarkAttachmentAdapter(context, remark.getAttachments());
                holder.attachmentList.setAdapter(holder.attachmentAdapter);
                holder.attachmentAdapter.notifyDataSetChanged();
                holder.attachmentList.setVisibility(View.VISIBLE);
                // Turns off nested scrolling so the grid does not pass scroll events on to the
                // list it sits in.
                holder.attachmentList.setNestedScrollingEnabled(false);
            }else{
                holder.attachmentList.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // Any error while binding is only printed, and the row is returned filled as far as
            // binding got.
            e.printStackTrace();
        }

        return convertView;
    }

    private class ViewHolder{
        TextView updater;
        TextView dateTime;
        TextView desc;
        RecyclerView attachmentList;
        CloseTicketRemarkAttachmentAdapter attachmentAdapter;
    }
}
