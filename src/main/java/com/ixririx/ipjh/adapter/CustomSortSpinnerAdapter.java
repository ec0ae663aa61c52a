/*
 * Supplies spinner entries whose drop-down hides the first entry. Position 0 gets a new
 * zero-height TextView marked GONE, so it takes no space. Every other position comes from the
 * superclass built with a null convertView, so that hidden view is never reused for a visible
 * entry. getView is not overridden, so the closed spinner still shows position 0 normally.
 */
package com.ixririx.ipjh.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomSortSpinnerAdapter extends ArrayAdapter<String> {
    private ArrayList<String> items = new ArrayList<>();

    public CustomSortSpinnerAdapter(Context context, int textViewResourceId,
                              ArrayList<String> objects) {
        super(context, textViewResourceId, objects);
        items = objects;
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        View mView = convertView;
        if (position == 0) {
            // Hidden
            TextView tv = new TextView(getContext());
            tv.setVisibility(View.GONE);
            tv.setHeight(0);
            tv.setVisibility(View.GONE);
            mView = tv;
        } else {
            mView = super.getDropDownView(position, null, parent);
        }
        return mView;
    }
}
