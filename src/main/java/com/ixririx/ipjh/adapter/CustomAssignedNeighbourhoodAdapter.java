/*
 * Builds grid cells for assigned neighbourhoods from maps of row data, showing each entry's logo
 * and company name. getView inflates its own cell layout rather than using SimpleAdapter's from/to
 * binding, so the keys it reads are fixed in the code.
 */
package com.ixririx.ipjh.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixririx.ipjh.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomAssignedNeighbourhoodAdapter extends SimpleAdapter {
    private Context context;
    public LayoutInflater inflater = null;

    public CustomAssignedNeighbourhoodAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                                   String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.grid_item_assigned_neighbourhood, null);
        }

        // Each data item must be a HashMap, not just any Map, or this cast throws. "Logo" must
        // hold a Bitmap or null, and "CompanyName" must hold a String.
        HashMap<String, Object> itemData = (HashMap<String,Object>) getItem(position);

        Bitmap photo = (Bitmap) itemData.get("Logo");

        Log.d("DEBUG", String.valueOf(photo));

        ImageView img_logo = convertView.findViewById(R.id.img_logo);

        // A missing or null logo falls back to the default drawable, which also replaces any
        // bitmap left over in a recycled cell.
        if(photo != null){
                img_logo.setImageBitmap(photo);
        } else {
            img_logo.setImageResource(R.drawable.default_logo);
        }

        TextView tv_name = convertView.findViewById(R.id.tv_name);
        TextView tv_area = convertView.findViewById(R.id.tv_area);


        tv_name.setText((String) itemData.get("CompanyName"));

        return convertView;
    }


}
