/*
 * Binds visitor grid cells from string maps: each row gets a photo, a name and a time whose source
 * field depends on the visit status. A photo with a URL loads asynchronously through the shared
 * ImageLoader, and the single imageListener toggles the photo and its progress bar. The listener
 * finds that bar through the row position, which getView stores as the photo view's tag and uses
 * to fill progressBars. getView must therefore record the tag and the bar before it calls
 * displayImage. The two static helpers turn stored time strings into 12-hour clock text.
 */
package com.ixririx.ipjh.adapter;

import com.nostra13.universalimageloader.core.assist.FailReason;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixririx.ipjh.R;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.nostra13.universalimageloader.core.ImageLoader;

public class CustomVisitor2Adapter extends SimpleAdapter {
    private Context context;
    private ArrayList<HashMap<String, String>> items = new ArrayList<>();
    public LayoutInflater inflater = null;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    // Progress bars indexed by item position; the position is stored as the photo view's tag
    private ArrayList<ProgressBar> progressBars = new ArrayList<>();
    private String defaultColor = "#fffffff";

    public CustomVisitor2Adapter(Context context, List<? extends Map<String, ?>> data,
                                int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        // A list that is not an ArrayList fails here with a ClassCastException; the map and value
        // types are not checked by this cast.
        this.items = (ArrayList<HashMap<String, String>>) data;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" and returns only the clock part as "hh:mm a " with a trailing
     * space. It returns null when the input cannot be parsed.
     */
    public static String formatDateTime(String pTime) {
        String xTime = null;
        // This pattern reads the stored 24-hour value, and only the clock fields of the parsed
        // Date reach the output pattern, so the date part is dropped.
        SimpleDateFormat _12HourSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        SimpleDateFormat _24HourSDF = new SimpleDateFormat("hh:mm a ", Locale.ENGLISH);
        String _12HourTime = "";
        try {
            Date _24HourDt;
            if (pTime != "null") {
                _24HourDt = _12HourSDF.parse(pTime);
                _12HourTime= _24HourSDF.format(_24HourDt);
                xTime=_12HourTime;
                return _12HourTime;
            } else{
                _12HourTime=null;
                xTime=_12HourTime;
                return null;
            }


        } catch (ParseException e) {
            e.printStackTrace();
            // xTime is assigned only after a successful format, so it is still null when parsing
            // fails.
            return xTime;
        }

    }

    /**
     * Same output as formatDateTime, but the input is only "HH:mm:ss". For example, "09:30:00"
     * becomes "09:30 AM ".
     */
    public static String formatTime(String pTime) {
        String xTime = null;
        SimpleDateFormat _12HourSDF = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        // Both formats use the same default time zone, so the hour written back is the hour that
        // was parsed.
        SimpleDateFormat _24HourSDF = new SimpleDateFormat("hh:mm a ", Locale.ENGLISH);
        String _12HourTime = "";
        try {
            Date _24HourDt;
            if (pTime != "null") {
                _24HourDt = _12HourSDF.parse(pTime);
                _12HourTime= _24HourSDF.format(_24HourDt);
                xTime=_12HourTime;
                return _12HourTime;
            } else{
                _12HourTime=null;
                xTime=_12HourTime;
                return null;
            }


        } catch (ParseException e) {
            e.printStackTrace();
            return xTime;
        }

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String visitorName = "";
        String visitTime="";
        try {
            ViewHolder holder = null;

            // With no recycled row, a row is inflated, its child views are found once and they are
            // kept in a ViewHolder on the row's tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.grid_item_visitor, null);

                holder = new ViewHolder();
                holder.photo = (ImageView) convertView.findViewById(R.id.img_photo);
                holder.progressBar = (ProgressBar)convertView.findViewById(R.id.pb_photo);
                holder.visitorName = (TextView) convertView.findViewById(R.id.tv_visitor_name);
                holder.visitTime = (TextView)convertView.findViewById(R.id.tv_visit_time);


                convertView.setTag(holder);

                // Each new view records its bar at its position.
                holder.photo.setTag(position);
                while (progressBars.size() <= position) progressBars.add(null);
                // After the padding loop the list has at least position + 1 entries; for example,
                // with size 2 and position 4 nulls go in at 2, 3 and 4, then index 4 gets this
                // bar.
                progressBars.set(position, holder.progressBar);
            } else {
                holder = (ViewHolder) convertView.getTag();
                // A recycled view's photo tag and bar follow the position it now shows.
                holder.photo.setTag(position);
                while (progressBars.size() <= position) progressBars.add(null);
                // Earlier positions that this recycled view showed keep their old entries, which
                // still point to this same bar.
                progressBars.set(position, holder.progressBar);
            }

            // getItem reads the list passed to the constructor; if a row lacks a key that is read
            // below, a later call throws, and the catch at the end returns the row with only the
            // fields set so far.
            HashMap<String, String> item = (HashMap<String, String>) getItem(position);
            String imgUrl = item.get("Photo");
            String sex = item.get("Sex");

            // An empty URL picks a default drawable by Sex; a non-empty URL starts an asynchronous
            // load whose progress and result the imageListener applies.
            if (!imgUrl.equals("")) {
                imageLoader.displayImage(imgUrl, holder.photo, imageListener);
            } else {
                // Any Sex value other than F, including M, shows the male default.
                if(sex.equals("M")){
                    holder.photo.setImageResource(R.drawable.default_photo_male_visitor);
                }else if(sex.equals("F")){
                    holder.photo.setImageResource(R.drawable.default_photo_female_visitor);
                }else{
                    holder.photo.setImageResource(R.drawable.default_photo_male_visitor);
                }

            }
            visitorName = item.get("VisitorName");

            holder.visitorName.setText(visitorName);

            // The default drawables above never trigger imageListener, so this check is what hides
            // the bar for them; it also hides the bar whenever a recycled view still holds a
            // drawable.
            if(holder.photo.getDrawable() != null){
                holder.progressBar.setVisibility(View.GONE);
            }

            String visitStatus = item.get("Status");
            switch (visitStatus){
                case "A":
                    visitTime= formatTime(item.get("VisitTime"));
                    break;
                case "R":
                    visitTime= formatTime(item.get("VisitTime"));
                    break;
                case "P":
                    visitTime= formatTime(item.get("VisitTime"));
                    break;
                case "PB":
                    visitTime= formatTime(item.get("VisitTime"));
                    break;
                case "B":
                    visitTime= formatTime(item.get("VisitTime"));
                    break;
                case "I":
                    visitTime = item.get("CheckIn");
                    visitTime = formatDateTime(visitTime);
                    break;
                case "O":
                    visitTime = item.get("CheckOut");
                    visitTime = formatDateTime(visitTime);
                    break;
                default:
                    visitTime="";
                    break;
            }

            holder.visitTime.setText(visitTime);

        }catch (Exception e){}

        // Returned even after a caught exception, so the list may get a partly bound row.
        return convertView;
    }

    /**
     * One listener serves every row; each callback reads the position back from the photo's tag
     * and uses it to index progressBars, so an Integer tag must be set before displayImage.
     */
    private ImageLoadingListener imageListener = new ImageLoadingListener() {

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            ImageView img = (ImageView) view;
            // Unboxes the Integer tag stored in getView.
            int pos = (int) img.getTag();
            HashMap<String, String> item = (HashMap<String, String>) getItem(pos);
            String thumb = item.get("Photo");

            img.setImageBitmap(loadedImage);
            // The bar at this position is the one getView stored for the view that now shows it.
            progressBars.get(pos).setVisibility(View.GONE);
            img.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            ImageView img = (ImageView) view;
            int pos = (int) img.getTag();
            ProgressBar progressBar = progressBars.get(pos);

            // While loading, the photo is hidden and only the bar shows.
            img.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            ImageView img = (ImageView) view;
            int pos = (int) img.getTag();
            ProgressBar progressBar = progressBars.get(pos);

            // On failure the photo view comes back with whatever drawable it already held, and the
            // bar is hidden.
            img.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            ImageView img = (ImageView) view;
            int pos = (int) img.getTag();
            ProgressBar progressBar = progressBars.get(pos);

            // Same restore as on failure.
            img.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    };

    /**
     * Caches the child views found once per inflated row; it is stored as the row's tag.
     */
    private class ViewHolder {
        ImageView photo;
        ProgressBar progressBar;
        TextView visitorName,visitTime;
    }
}
