/*
 * Binds a list of resident maps to grid cells that show a photo, a name and a relationship label.
 * getView inflates or reuses a cell, keeps its views in a ViewHolder stored as the cell's tag,
 * tags the photo view with its position and records the cell's progress bar in progressBars at
 * that position. imageListener reads that position tag back to find which bar to toggle while the
 * shared ImageLoader fetches the photo. Any exception during binding is logged and the view is
 * returned as it stands.
 */
package com.ixririx.ipjh.adapter;

import com.nostra13.universalimageloader.core.assist.FailReason;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixririx.ipjh.R;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnitResidentsAdapter extends SimpleAdapter {
    private ArrayList<HashMap<String, String>> items = new ArrayList<>();
    public LayoutInflater inflater = null;
    private ImageLoader imageLoader;
    private Context context;
    /**
     * Indexed by adapter position, not by cell; getView pads it with nulls so the index exists,
     * and entries for positions never bound stay null.
     */
    private ArrayList<ProgressBar> progressBars = new ArrayList<>();
    /**
     * Each callback receives the ImageView given to displayImage and casts its Integer tag to a
     * position, so getView must set that tag before calling displayImage.
     */
    private ImageLoadingListener imageListener = new ImageLoadingListener() {

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            ImageView img = (ImageView) view;
            int position = (Integer) img.getTag();
            String userId;
            userId = ((HashMap<String, String>) getItem(position)).get("Photo");
            // The bitmap is set by hand here as well as by the loader, then the spinner gives way
            // to the image.
            img.setImageBitmap(loadedImage);
            ProgressBar pb = progressBars.get(position);
            img.setVisibility(View.VISIBLE);
            pb.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingStarted(String arg0, View arg1) {
            ImageView img = (ImageView) arg1;
            int position = (Integer) img.getTag();
            ProgressBar pb = progressBars.get(position);
            // While a fetch runs, the photo is hidden and the spinner for that position shown.
            img.setVisibility(View.GONE);
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            ImageView img = (ImageView) view;
            int position = (Integer) img.getTag();
            ProgressBar pb = progressBars.get(position);
            // On failure the spinner is hidden and the photo view shown again, but no fallback
            // drawable is set here.
            img.setVisibility(View.VISIBLE);
            pb.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingCancelled(String arg0, View arg1) {
            ImageView img = (ImageView) arg1;
            int position = (Integer) img.getTag();
            ProgressBar pb = progressBars.get(position);
            // A cancelled load restores the same visibility as a failed one.
            img.setVisibility(View.VISIBLE);
            pb.setVisibility(View.GONE);
        }
    };
    public UnitResidentsAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        this.items = (ArrayList<HashMap<String, String>>) data;
        // Used in getView to inflate R.layout.grid_item_resident for new cells.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        try{
            // A null convertView means a fresh cell, inflated with no parent root.
            if (convertView == null) {
                v = inflater.inflate(R.layout.grid_item_resident, null);
                holder = new ViewHolder();

                holder.photo =(ImageView) v.findViewById(R.id.img_photo);
                holder.progressBar = (ProgressBar) v.findViewById(R.id.pb_photo);
                holder.name = (TextView) v.findViewById(R.id.tv_name);
                holder.relationship = (TextView) v.findViewById(R.id.tv_relationship);

                v.setTag(holder);
                // A new cell records its progress bar at its position.
                holder.photo.setTag(position);
                while (progressBars.size() <= position) progressBars.add(null);
                progressBars.set(position, holder.progressBar);
            } else {
                holder = (ViewHolder) v.getTag();
                // A recycled cell's photo tag and bar follow the position it now shows.
                holder.photo.setTag(position);
                while (progressBars.size() <= position) progressBars.add(null);
                progressBars.set(position, holder.progressBar);
            }

            // Keys read below are lowercase: "photo", "gender", "name" and "relation".
            HashMap<String, String> temp = (HashMap<String, String>) getItem(position);

            String photo = temp.get("photo");
            String gender = temp.get("gender");
            String name = temp.get("name");
            String relationship = temp.get("relation");

            // An empty string or the literal text "null" counts as no photo: the spinner is hidden
            // and a gender default shown, female for "F" and male for "M" or any other value.
            if (photo.equals("") || photo.equals("null")) {
                holder.progressBar.setVisibility(View.GONE);
                holder.photo.setVisibility(View.VISIBLE);

                switch (gender){
                    case "M":
                        holder.photo.setImageResource(R.drawable.default_photo_male_user);
                        break;
                    case "F":
                        holder.photo.setImageResource(R.drawable.default_photo_female_user);
                        break;
                    default:
                        holder.photo.setImageResource(R.drawable.default_photo_male_user);
                        break;
                }

            } else {
                // Otherwise the fetch runs asynchronously and imageListener switches the photo and
                // spinner visibility.
                imageLoader.displayImage(photo, holder.photo, imageListener);
            }

            holder.name.setText(name);

            // A relationship that is empty, null or the text "null" in any case shows "-"; known
            // codes match case-insensitively, so "tenant" becomes R.string.txt_tenant, and unknown
            // codes are shown as given.
            if(!TextUtils.isEmpty(relationship) && !relationship.equalsIgnoreCase("null")){
                if(relationship.equalsIgnoreCase("OWNER")){
                    relationship = context.getResources().getString(R.string.txt_owner);
                }else if(relationship.equalsIgnoreCase("FAMILY")){
                    relationship = context.getResources().getString(R.string.txt_family);
                }else if(relationship.equalsIgnoreCase("RELATIVE")){
                    relationship = context.getResources().getString(R.string.txt_relative);
                }else if(relationship.equalsIgnoreCase("FRIEND")){
                    relationship = context.getResources().getString(R.string.txt_friend);
                }else if(relationship.equalsIgnoreCase("TENANT")){
                    relationship = context.getResources().getString(R.string.txt_tenant);
                }else if(relationship.equalsIgnoreCase("MASTERTENANT")){
                    relationship = context.getResources().getString(R.string.txt_master_tenant);
                }
                holder.relationship.setText(relationship);
            }else{
                holder.relationship.setText("-");
            }

        }catch (Exception ex){
            // Only the message is logged, so a cell can be returned half bound if any field lookup
            // above throws.
            Log.d("Robin", "Error :" + ex.getMessage());
        }

        return v;
    }

    // View holder for gridview recycle views
    private class ViewHolder {
        ImageView photo;
        /**
         * The same bar that getView stores in progressBars for the listener to toggle.
         */
        ProgressBar progressBar;
        TextView name;
        TextView relationship;
    }
}
