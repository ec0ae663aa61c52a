/*
 * Backs a searchable list with an ArrayAdapter whose item list can be narrowed by filter. The
 * constructor keeps a snapshot of the items in originalItems, and filter rebuilds the live list
 * from that snapshot. getCount, getItem and getView read the live list, so a caller must call
 * notifyDataSetChanged after filtering.
 */
package com.ixririx.ipjh.SearchableSpinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SearchableAdapter extends ArrayAdapter {
    Context context;
    LayoutInflater inflater;
    private List items = null;
    private int resourceId;
    /**
     * Snapshot copied at construction; every filter starts from it, so an earlier filter never
     * narrows a later one.
     */
    private ArrayList<String> originalItems;

    public SearchableAdapter(Context context, int textViewResourceId, List items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        this.resourceId = textViewResourceId;
        inflater = LayoutInflater.from(context);

        originalItems = new ArrayList();
        originalItems.addAll(items);
    }

    /**
     * Clears the live list, which is the same list object passed in and handed to ArrayAdapter,
     * then refills it. Null or empty text restores everything; otherwise it keeps, in original
     * order, each entry whose lowercase form contains charText. charText is not lowercased here,
     * so callers must pass it in lowercase. With entries "Apple" and "Grape", "ap" keeps both.
     */
    public void filter(String charText)
    {
        items.clear();
        if (charText == null || charText.length() == 0)
        {
            items.addAll(originalItems);
        }
        else
        {
            for (String items : originalItems)
            {
                if (items.toLowerCase().contains(charText))
                {
                    this.items.add(items);
                }
            }
        }
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;



        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(resourceId, null);
            holder.textView = (TextView) convertView.findViewById(android.R.id.text1);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textView.setText(items.get(position).toString());

        return convertView;
    }

    public class ViewHolder {
        TextView textView;
    }

}
