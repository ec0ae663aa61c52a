/*
 * Binds rows of a block list, showing each entry's "name" and working out initials from it for a
 * text avatar in a fixed colour. Rows come from this adapter's own layout, not from
 * SimpleAdapter's from/to binding.
 */
package com.ixririx.ipjh.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixririx.ipjh.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

public class CustomBlockAdapter extends SimpleAdapter {

    public LayoutInflater inflater = null;
    private Context context;

    public CustomBlockAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                                           String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.list_block_list, null);
        }

        HashMap<String, Object> itemData = (HashMap<String,Object>) getItem(position);

        TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
        String SenderName = (String) itemData.get("name");

        String nameSub = "";
        // Initials are the first letters of the first two space-separated words, so "Jane Doe"
        // gives "JD". A single word has no sp[1] and falls to the catch, so "Jane" gives "J". A
        // null or empty name gives "". A leading space, as in " Jane", yields an empty first word
        // whose charAt throws, so the catch returns " ".
        try{
            String[] sp = SenderName.split(" ");

            String first = sp[0];
            String last = sp[1];

            String firstLetter = String.valueOf(first.charAt(0));
            String lastLetter = String.valueOf(last.charAt(0));

            nameSub = firstLetter + lastLetter;
        }catch (Exception e){
            nameSub = (SenderName == null || SenderName.isEmpty()) ? "" : String.valueOf(SenderName.charAt(0));
        }

        ColorGenerator avatarPalette = ColorGenerator.DEFAULT;

        int color = Color.parseColor("#4ccff6");

        TextDrawable.builder().build(nameSub,color);

        tv_name.setText(SenderName);

        return convertView;
    }
}
