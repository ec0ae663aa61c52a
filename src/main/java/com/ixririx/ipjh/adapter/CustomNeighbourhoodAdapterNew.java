/*
 * Binds neighbourhood rows, each a map of text fields, to a list row with a logo, a name and a
 * status badge. getView reuses or builds a ViewHolder, then shows either a local icon by property
 * type or a remote logo through the shared ImageLoader, using the type icon as the loading image.
 * The badge appears only for active companies that have an owner and a positive unit count.
 */
package com.ixririx.ipjh.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixririx.ipjh.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class CustomNeighbourhoodAdapterNew extends SimpleAdapter {
    private Context context;
    private ArrayList<HashMap<String, String>> items = new ArrayList<>();
    public LayoutInflater inflater = null;
    /**
     * Filled with one progress bar per position in order of first display; nothing here reads it.
     */
    private ArrayList<ProgressBar> progressBars = new ArrayList<>();

    public CustomNeighbourhoodAdapterNew(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        // The caller must pass an ArrayList of HashMap with String values, or this cast fails at
        // construction.
        this.items = (ArrayList<HashMap<String, String>>) data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private class ViewHolder {
        ImageView photo;
        TextView name;
        ImageView status;
        ProgressBar progressBar;
        /**
         * Each holder refers to the ImageLoader singleton, so every row shares one loader and its
         * cache.
         */
        ImageLoader helper = ImageLoader.getInstance();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        try {
            ViewHolder holder;

            if (convertView == null) {
                view = inflater.inflate(R.layout.list_single_neighbourhood_item, null);

                holder = new ViewHolder();
                holder.photo = (ImageView) view.findViewById(R.id.img_photo);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.pb_photo);
                holder.name = (TextView) view.findViewById(R.id.tv_neighbourhood_name);
                holder.status = (ImageView) view.findViewById(R.id.iv_status);

                view.setTag(holder);

                if (progressBars.size() < items.size()) {
                    holder.photo.setTag(position);
                    // Only the next position in sequence is added; for example, with two bars
                    // stored, position 2 adds one while position 4 adds nothing.
                    if (progressBars.size() == position) {
                        progressBars.add(position, holder.progressBar);
                    }
                }
            } else {
                holder = (ViewHolder) convertView.getTag();

                if (progressBars.size() < items.size()) {
                    if(progressBars.size() == position){
                        progressBars.add(position, holder.progressBar);
                    }
                }
            }

            HashMap<String, String> item = (HashMap<String, String>) getItem(position);

            final String companyLogo = item.get("CompanyLogo");
            final String propertyType = item.get("PropertyType");

            // A null PropertyType throws here and the outer catch logs it, leaving the row partly
            // bound.
            int defaultResId = getTypeIcon(propertyType);

            DisplayImageOptions imageoptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(defaultResId)
                    .build();

            // Only URLs containing ".jpg" are loaded; for example, "logo.png" or an empty value
            // falls back to the local type icon.
            if (companyLogo == null || companyLogo.isEmpty() || (!companyLogo.contains(".jpg"))) {
                holder.progressBar.setVisibility(View.GONE);
                if(propertyType.equals("HIGHRISE")){
                    holder.photo.setImageResource(R.drawable.icn_neighbourhood_highrise);
                }else{
                    if(propertyType.equals("LANDED")){
                        holder.photo.setImageResource(R.drawable.icn_neighbourhood_landed);
                    }else{
                        // Any type other than HIGHRISE shows the landed icon.
                        holder.photo.setImageResource(R.drawable.icn_neighbourhood_landed);
                    }
                }
                holder.photo.setVisibility(View.VISIBLE);
            } else {
                holder.photo.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                // Universal Image Loader loads asynchronously and shows the type icon from the
                // options until the image arrives, so the spinner is hidden straight away.
                holder.helper.displayImage(companyLogo, holder.photo, imageoptions);
                holder.progressBar.setVisibility(View.GONE);
                holder.photo.setVisibility(View.VISIBLE);
            }

            String companyName = item.get("CompanyName");
            holder.name.setText(companyName);

            String companyStatus = item.get("CompanyStatus");
            String itemHasOwner = item.get("hasOwner");
            String itemHasTotalUnit = item.get("CompanyTotalUnit");
            // The text "null" counts as zero units; any other non-numeric value throws
            // NumberFormatException, which the outer catch logs.
            int numTotalUnit = itemHasTotalUnit.equals("null") ? 0 : Integer.parseInt(item.get("CompanyTotalUnit"));

            // For example, status "A", owner "Y" and units "12" show the badge; units "null"
            // become 0 and hide it.
            if (companyStatus.equalsIgnoreCase("A") && itemHasOwner.equalsIgnoreCase("Y") && numTotalUnit > 0) {
                holder.status.setImageResource(R.drawable.icn_pjh_logo);
                holder.status.setVisibility(View.VISIBLE);
            } else{
                // Clearing the image stops a reused row from keeping the previous item's badge.
                holder.status.setImageResource(0);
                holder.status.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e("CustomNeighbourhoodAdapterNew", "Error :" + e.getMessage());
        }
        return view;
    }

    /**
     * Gives the placeholder drawable for a property type: HIGHRISE maps to the highrise icon, and
     * every other value, including LANDED, maps to the landed icon.
     */
    private int getTypeIcon(String type) {
        int TypeIcon = R.drawable.icn_neighbourhood_landed;

        if (type.equals("HIGHRISE")) {
            TypeIcon = R.drawable.icn_neighbourhood_highrise;
        } else if (type.equals("LANDED")) {
            TypeIcon = R.drawable.icn_neighbourhood_landed;
        }

        return TypeIcon;
    }
}
