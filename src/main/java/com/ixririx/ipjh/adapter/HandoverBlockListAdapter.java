/*
 * Lists building blocks of a handover checklist in a ListView, showing each block's name and how
 * many of its units have been handed over. Rows are recycled through a ViewHolder kept in the
 * view's tag, and the count turns red when no unit has been handed over and green otherwise.
 */
package com.ixririx.ipjh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.entity.HandoverChecklist.HandoverBlocks;

import java.util.ArrayList;

public class HandoverBlockListAdapter extends BaseAdapter {
    public LayoutInflater inflater;

    private ArrayList<HandoverBlocks> blocks;
    private Context context;

    public HandoverBlockListAdapter (Context ctx, ArrayList<HandoverBlocks> list) {
        context = ctx;
        blocks = list;

        // The inflater is fetched once here and reused for every row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return blocks.size();
    }

    @Override
    public HandoverBlocks getItem(int position) {
        return blocks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Any exception while binding is printed and swallowed, and whatever convertView holds at
        // that point is returned, so a failure in one row's data does not propagate out of
        // getView.
        try {

            ViewHolder holder;

            if (convertView == null) {

                convertView = inflater.inflate(R.layout.list_single_handover_block, null);
                holder = new ViewHolder();

                holder.nameText = convertView.findViewById(R.id.tv_block_name);
                holder.countText = convertView.findViewById(R.id.tv_handedover_count);

                convertView.setTag(holder);

            } else {
                // A recycled row already carries its holder in its tag, so its views are not
                // looked up again.
                holder = (ViewHolder) convertView.getTag();
            }

            HandoverBlocks block = getItem(position);
            String blockName = block.getBlockName();
            int totalUnit = block.getTotalUnit();
            int totalUnitHandover = block.getTotalUnitHandover();

            // set block data
            holder.nameText.setText(blockName);

            // set handover count
            if (totalUnitHandover == 0) {
                holder.countText.setTextColor(context.getResources().getColor(R.color.red));
            } else {
                holder.countText.setTextColor(context.getResources().getColor(R.color.green));
            }
            // For 3 of 10 units this reads "3/10 " followed by the handed-over label text.
            String count = totalUnitHandover + "/" + totalUnit + " " + context.getString(R.string.txt_handed_over);
            holder.countText.setText(count);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private class ViewHolder {
        TextView nameText;
        TextView countText;
    }
}
