/*
 * Binds rows of a unit list from maps of strings, showing the unit number, the owner's name and
 * email, and occupancy and account status translated from codes into localized strings. Status
 * codes also set the text colour, and empty values or the literal text "null" display as "-".
 * Recycled rows are reused, but their child views are looked up again on every bind.
 */
package com.ixririx.ipjh.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixririx.ipjh.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomUnitAdapter extends SimpleAdapter {
    private Context context;
    public LayoutInflater inflater = null;

    public CustomUnitAdapter(Context context, List<? extends Map<String, ?>> data,
                             int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Inflates list_unit_list only when no recycled row is given; otherwise it rebinds the given
     * row in place.
     */
    @Override
    public View getView(int position, View view,
                        ViewGroup parent) {
        View rowView = view;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.list_unit_list, null);
        }

        @SuppressWarnings("unchecked")
        HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);

        TextView unitNoText = (TextView) rowView.findViewById(R.id.tv_unit_no);
        TextView ownerNameText = (TextView) rowView.findViewById(R.id.tv_owner_name);
        TextView ownerEmailText = (TextView) rowView.findViewById(R.id.tv_owner_email);
        TextView unitOccupancyText = (TextView) rowView.findViewById(R.id.tv_unit_occupancy_status);
        TextView unitStatusText = (TextView) rowView.findViewById(R.id.tv_unit_status);

        String unitNo = (String) item.get("unit");
        String ownerName = (String) item.get("name");
        String ownerEmail = (String) item.get("email");
        String unitOccupancy = (String) item.get("occupancyStatus");
        String unitStatus = (String) item.get("status");

        // Known occupancy codes are replaced with string resources, and any other code is shown as
        // received. A null occupancy or status makes its string switch throw NullPointerException,
        // which propagates out of getView.
        switch (unitOccupancy) {
            case "RENTAL":
                unitOccupancy = context.getResources().getString(R.string.txt_rental);
                break;
            case "OWNER":
                unitOccupancy = context.getResources().getString(R.string.txt_owner);
                break;
            case "VACANT":
                unitOccupancy = context.getResources().getString(R.string.txt_vacant);
                break;
            case "NON_MEMBER":
                unitOccupancy = context.getResources().getString(R.string.txt_non_member);
                break;
        }
        String statusCode = "";
        // Each known status gets a fixed colour parsed from hex. For an unknown code the text
        // colour is not set, so a recycled row keeps the colour of the item it showed before.
        switch (unitStatus) {
            case "PENDING":
                unitStatus = context.getResources().getString(R.string.txt_pending_activation);
                statusCode = "#fba40c";
                unitStatusText.setTextColor(Color.parseColor(statusCode));
                break;
            case "ACTIVE":
                unitStatus = context.getResources().getString(R.string.txt_active);
                statusCode = "#70e41b";
                unitStatusText.setTextColor(Color.parseColor(statusCode));
                break;
            case "SUSPENDED":
                unitStatus = context.getResources().getString(R.string.txt_suspended);
                statusCode = "#ef0707";
                unitStatusText.setTextColor(Color.parseColor(statusCode));
                break;
        }

        unitNoText.setText(unitNo);

        // Both an empty value and the literal text "null" show "-". The occupancy and status
        // checks below apply the same rule to the values after translation.
        if (!TextUtils.isEmpty(ownerName) && !ownerName.equals("null")) {
            ownerNameText.setText(ownerName);
        } else {
            ownerNameText.setText("-");
        }

        if (!TextUtils.isEmpty(ownerEmail) && !ownerEmail.equals("null")) {
            ownerEmailText.setText(ownerEmail);
        } else {
            ownerEmailText.setText("-");
        }

        if (!TextUtils.isEmpty(unitOccupancy) && !unitOccupancy.equals("null")) {
            unitOccupancyText.setText(unitOccupancy);
        } else {
            unitOccupancyText.setText("-");
        }

        if (!TextUtils.isEmpty(unitStatus) && !unitStatus.equals("null")) {
            unitStatusText.setText(unitStatus);
        } else {
            unitStatusText.setText("-");
        }

        return rowView;
    }
}
