/*
 * Binds pre-VP inspection reports to ListView rows. getView reuses rows through a ViewHolder kept
 * in the row's tag, then sets the unit, creation time, creator, case count and a "last updated"
 * line. The inspection type passed to the constructor decides, for every row, whether the
 * last-updated block appears: it is hidden when the type equals the fragment's pending status. Any
 * exception while binding is printed and the row is returned as it stands.
 */
package com.ixririx.ipjh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.entity.PreVp.PreVpReport;
import com.ixririx.ipjh.fragment.Admin.PreVPInspectionFragment;

import java.util.ArrayList;

public class PreVpInspectionsListingAdapter extends BaseAdapter {


    private Context context;
    private ArrayList<PreVpReport> reports = new ArrayList<PreVpReport>();
    /**
     * Compared without regard to case against PreVPInspectionFragment.PENDING_STATUS for every
     * row.
     */
    private String inspectionType;

    public LayoutInflater inflater = null;


    public PreVpInspectionsListingAdapter(Context context, String inspectionType, ArrayList<PreVpReport> reports) {
        this.context = context;
        // The list passed in replaces the empty list made at the field, and the adapter reads the
        // caller's list directly.
        this.reports = reports;
        this.inspectionType = inspectionType;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public PreVpReport getItem(int position) {
        return reports.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just its position, so ids change when reports are added or removed before
        // it.
        return position;
    }

    @Override
    public int getCount() {
        return reports.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        try {
            if (convertView == null) {
                // Inflated with no parent, so layout params on the layout's root are not applied.
                convertView = inflater.inflate(R.layout.single_inspection, null);
                holder = new ViewHolder();

                holder.lastUpdatedLayout = convertView.findViewById(R.id.ll_last_updated);
                holder.addressView = convertView.findViewById(R.id.tv_address);
                holder.dateTimeView = convertView.findViewById(R.id.tv_date_time);
                holder.nameView = convertView.findViewById(R.id.tv_name);
                holder.noOfCaseView = convertView.findViewById(R.id.tv_no_of_case);
                holder.lastUpdatedView = convertView.findViewById(R.id.tv_last_updated);
                holder.residentIcon = convertView.findViewById(R.id.icn_resident);
                holder.visitorIdIcon = convertView.findViewById(R.id.icn_visitor_id);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PreVpReport preVpReport = getItem(position);

            String strAddress = preVpReport.getUnit();
            String strDateTime = preVpReport.getCreatedTime();
            String strLastUpdatedBy = preVpReport.getUpdatedBy();
            String strName = preVpReport.getCreatedBy();
            String strNoOfCase = preVpReport.getTotalCase();
            String strModified = preVpReport.getModifiedTime();

            holder.addressView.setText(strAddress);
            // Changes lowercase meridiem markers to uppercase, so "10:30 pm" shows as "10:30 PM".
            holder.dateTimeView.setText(strDateTime
                    .replace("pm", "PM")
                    .replace("am", "AM"));

            // A null or empty creator shows "-" rather than a blank field.
            if(strName == null || strName.isEmpty()) {

                holder.nameView.setText("-");

            } else {

                holder.nameView.setText(strName);

            }

            holder.noOfCaseView.setText(strNoOfCase);

            // Visibility is set in both branches because a recycled row may come from the other
            // kind of state.
            if (inspectionType.equalsIgnoreCase(PreVPInspectionFragment.PENDING_STATUS)) {

                holder.lastUpdatedLayout.setVisibility(View.GONE);

            } else {

                holder.lastUpdatedLayout.setVisibility(View.VISIBLE);

                // The modified time alone decides between "-" and the full text, whatever the
                // updater value is.
                if(strModified == null || strModified.isEmpty()) {

                    holder.lastUpdatedView.setText("-");

                } else {

                    // The [name] and [date] placeholders in the string resource are filled first.
                    // The am/pm change then runs over the whole assembled text.
                    String strLastUpdatedText = context.getResources().getString(R.string.txt_last_updated_on_by)
                            .replace("[name]", strLastUpdatedBy)
                            .replace("[date]", strModified)
                            .replace("pm", "PM")
                            .replace("am", "AM");
                    holder.lastUpdatedView.setText(strLastUpdatedText);

                }
            }

        } catch (Exception e) {
            // A row that fails partway stays partly bound, possibly with text left from the data
            // it showed before.
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Created once for each inflated row and stored in its tag, so recycled rows skip the
     * findViewById lookups.
     */
    private class ViewHolder {

        LinearLayout lastUpdatedLayout;

        TextView addressView;
        TextView dateTimeView;
        TextView nameView;
        TextView noOfCaseView;
        TextView lastUpdatedView;

        ImageView residentIcon;
        ImageView visitorIdIcon;
    }

}
