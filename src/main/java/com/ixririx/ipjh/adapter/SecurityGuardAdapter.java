/*
 * Lists security guards by name with a photo loaded through Universal Image Loader. One shared
 * listener swaps each row between its photo and its progress bar as a load starts, completes,
 * fails or is cancelled. Because the listener receives only the image view, getView writes the
 * row's current position into the photo's tag and records that row's bar in progressBars at the
 * same index. The listener reads both back to find the bar. A row with an empty photo URL skips
 * loading and shows the default drawable. getView drops any exception silently.
 */
package com.ixririx.ipjh.adapter;

import com.nostra13.universalimageloader.core.assist.FailReason;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.entity.SecurityGuard;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;

public class SecurityGuardAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<SecurityGuard> guards;

    public LayoutInflater inflater = null;

    /**
     * Library singleton; displayImage only works once it has been configured elsewhere.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Indexed by row position; positions not yet shown hold null.
     */
    private ArrayList<ProgressBar> progressBars = new ArrayList<>();

    /**
     * One listener serves every row; the tag set in getView is all it uses to tell rows apart.
     */
    private ImageLoadingListener imageListener = new ImageLoadingListener() {

        @Override
        public void onLoadingComplete(String uri, View view,
                                      Bitmap loadedImage) {
            ImageView imageView = (ImageView) view;
            // The tag holds the position the row shows now.
            int position = (int) imageView.getTag();

            String filePath = guards.get(position).getPhotoUrl();

            imageView.setImageBitmap(loadedImage);

            // Found through the position tag, so this is the bar of the row that last recorded
            // this position.
            ProgressBar bar = progressBars.get(position);
            imageView.setVisibility(View.VISIBLE);
            bar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            ImageView imageView = (ImageView) view;
            int position = (int) imageView.getTag();
            ProgressBar bar = progressBars.get(position);
            // The photo is hidden and the bar shown until a completion, failure or cancellation
            // callback reverses this.
            imageView.setVisibility(View.GONE);
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view,
                                    FailReason failReason) {
            ImageView imageView = (ImageView) view;
            int position = (int) imageView.getTag();
            ProgressBar bar = progressBars.get(position);
            imageView.setVisibility(View.VISIBLE);
            bar.setVisibility(View.GONE);

            try {
                // All three gender cases set the same default drawable. An exception here, such as
                // from a null gender, is only logged.
                String gender = guards.get(position).getGender();
                if (gender.equals("M")) {

                    imageView.setImageResource(R.drawable.default_photo_security_guard);

                } else if (gender.equals("F")) {

                    imageView.setImageResource(R.drawable.default_photo_security_guard);
                } else {

                    imageView.setImageResource(R.drawable.default_photo_security_guard);

                }
            } catch (Exception e) {
                Log.wtf("Robin", "Error :" + e.getMessage());
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            ImageView imageView = (ImageView) view;
            int position = (int) imageView.getTag();
            ProgressBar bar = progressBars.get(position);
            imageView.setVisibility(View.VISIBLE);
            // A cancelled load shows the photo view again with whatever image it already held.
            bar.setVisibility(View.GONE);
        }

    };


    /**
     * The list must really be an ArrayList; any other List type makes this cast throw
     * ClassCastException.
     */
    public SecurityGuardAdapter(Context context, List<SecurityGuard> guards) {

        this.context = context;
        this.guards = (ArrayList<SecurityGuard>) guards;

        if (context != null) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

    }


    @Override
    public int getCount() {
        return guards.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end return null instead of throwing; negative ones still throw.
        if (guards.size() > position)
            return guards.get(position);

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        try {

            if (convertView == null) {

                convertView = inflater.inflate(R.layout.list_single_security_guard_item, null);

                holder = new ViewHolder();

                holder.photoView = convertView.findViewById(R.id.img_photo);
                holder.progressBar = convertView.findViewById(R.id.pb_photo);
                holder.nameView = convertView.findViewById(R.id.tv_user_name);

                convertView.setTag(holder);

                // Pads the list with nulls so set() at this position is in range. With 0 entries
                // and position 3, four nulls are added and index 3 then takes the bar.
                holder.photoView.setTag(position);
                if (progressBars.size() < guards.size()) {
                    while (progressBars.size() <= position) {
                        progressBars.add(null);
                    }
                }
                progressBars.set(position, holder.progressBar);
            } else {
                holder = (ViewHolder) convertView.getTag();
                // A recycled row's photo tag and bar follow the position it now shows.
                holder.photoView.setTag(position);
                while (progressBars.size() <= position) progressBars.add(null);
                progressBars.set(position, holder.progressBar);
            }

            // Reached on both paths, after the tag and bar mapping for this position are up to
            // date.
            SecurityGuard guard = guards.get(position);

            String strImageUrl = guard.getPhotoUrl();

            // A non-empty URL starts an asynchronous load, whose callbacks control the visibility
            // of the photo and the bar.
            if (!strImageUrl.equals("")) {
                imageLoader.displayImage(strImageUrl, holder.photoView, imageListener);

            } else {

                // Visibility is set explicitly because a recycled row may have been left with its
                // bar showing by an earlier load.
                holder.progressBar.setVisibility(View.GONE);
                holder.photoView.setVisibility(View.VISIBLE);
                holder.photoView.setImageResource(R.drawable.default_photo_security_guard);

            }

            String strName = guard.getName();

            holder.nameView.setText(strName);

        } catch (Exception ignored) {

        }

        // If an exception occurred before inflation finished, whatever convertView holds at that
        // point is returned.
        return convertView;
    }


    /**
     * Stored in the row's tag so recycled rows skip the view lookups.
     */
    private class ViewHolder {
        ImageView photoView;
        ProgressBar progressBar;
        TextView nameView;
    }


}
