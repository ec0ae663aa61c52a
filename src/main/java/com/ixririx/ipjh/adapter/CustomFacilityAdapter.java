/*
 * Binds each facility row of a list to one map of fields and lets the user open a booking screen
 * for that facility. getView reuses a cached ViewHolder or builds one, then fills the image, name,
 * opening hours, closing day and booking icon from the row's map. The image is either a supplied
 * bitmap or an icon chosen by facility type, and a delayed task hides the row's progress bar.
 * Tapping the booking icon replaces the activity's main container with a FacilityBookingFragment
 * built from the same row's fields.
 */
package com.ixririx.ipjh.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.FacilityBookingFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.nostra13.universalimageloader.core.ImageLoader;

public class CustomFacilityAdapter extends SimpleAdapter {
    private Context context;
    /**
     * Holds the same list object passed to the constructor, so its size tracks the adapter's data.
     */
    private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
    public LayoutInflater inflater = null;
    private ImageLoader helper = ImageLoader.getInstance();
    /**
     * One progress bar per position, added in order of first display; getView only adds to it and
     * nothing here reads it back.
     */
    private ArrayList<ProgressBar> progressBars = new ArrayList<>();

    public CustomFacilityAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        // The caller must pass an ArrayList of HashMap, or this cast throws ClassCastException at
        // construction.
        this.items = (ArrayList<HashMap<String, Object>>) data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = convertView;
        try {
            ViewHolder  holder;

            // A recycled row already carries its ViewHolder as a tag, so no lookups are repeated.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();

                if (progressBars.size() < items.size()) {
                    // A bar is recorded only when the position equals the list's current size, so
                    // positions must first appear as 0, 1, 2 and so on; for example, with three
                    // bars stored, position 3 adds one and position 5 adds nothing.
                    if(progressBars.size() == position){
                        progressBars.add(position, holder.progressBar);
                    }
                }
            }else {
                // Inflated without a parent, so the row's own root layout parameters are not
                // applied against the list.
                view = inflater.inflate(R.layout.list_single_facility, null);

                holder = new ViewHolder();

                holder.photo        = (ImageView) view.findViewById(R.id.iv_photo);
                holder.facilityName = (TextView) view.findViewById(R.id.tv_facility_name);
                holder.operationHours    = (TextView) view.findViewById(R.id.tv_operation_hours);
                holder.closeDay    = (TextView) view.findViewById(R.id.tv_close_day);
                holder.progressBar  = (ProgressBar) view.findViewById(R.id.pb_photo);
                holder.bookingIcon    = (ImageView) view.findViewById(R.id.img_booking);

                view.setTag(holder);

                if (progressBars.size() < items.size()) {
                    // The position tag is set only on newly inflated rows and is not refreshed
                    // when the row is reused.
                    holder.photo.setTag(position);
                    if (progressBars.size() == position) {
                        progressBars.add(position, holder.progressBar);
                    }
                }
            }

            HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);

            // Keys are case-sensitive and must match the producer's map exactly; a missing key
            // gives null here.
            final Bitmap    bitmapicon      = (Bitmap) item.get("bitmapicon");
            final String    id              = (String) item.get("id");
            final String    type            = (String) item.get("type");
            final String    name            = (String) item.get("name");
            final String    openTime        = (String) item.get("opentime");
            final String    closeTime       = (String) item.get("closeTime");
            final String    closeDay_       = (String) item.get("closeday");
            final String    enableBooking   = (String) item.get("enablebooking");
            final String    advancbookingday= (String) item.get("advancbookingday");
            final String    closeday        = (String) item.get("closeday");
            final String    autoapproval    = (String) item.get("autoapproval");
            final String    allowToBook     = (String) item.get("allowToBook");

            // A supplied bitmap takes priority over the type icon.
            if (bitmapicon != null) {
                try {
                    holder.photo.setImageBitmap(bitmapicon);

                } catch (Exception e) {
                    Log.e("CustomFacilityAdapter", "image loader Error :"+ e.getMessage());
                }
            }else{
                // DEFAULT ICON
                if(type.equals("null") || type.equals("")){
                    holder.photo.setImageResource(R.drawable.icn_facility);
                }else{
                    // ICON PER FACILITY TYPE
                    switch (type) {
                        case "OTHER":
                            holder.photo.setImageResource(R.drawable.icn_facility);
                            break;
                        case "SWIMMING_POOL":
                            holder.photo.setImageResource(R.drawable.icn_pool);
                            break;
                        case "GYM":
                            holder.photo.setImageResource(R.drawable.icn_gymroom);
                            break;
                        case "BASKETBALL":
                            holder.photo.setImageResource(R.drawable.icn_basketball);
                            break;
                        case "BARBEQUE_PIT":
                            holder.photo.setImageResource(R.drawable.icn_bbqpit);
                            break;
                        case "CHILD_PLAYGROUND":
                            holder.photo.setImageResource(R.drawable.icn_playground);
                            break;
                        case "SAUNAS":
                            holder.photo.setImageResource(R.drawable.icn_sauna);
                            break;
                        case "YOGA_ROOM":
                            holder.photo.setImageResource(R.drawable.icn_yoga);
                            break;
                        case "LAUNDRY_SERVICE":
                            holder.photo.setImageResource(R.drawable.icn_laundry);
                            break;
                        case "BADMINTON":
                            holder.photo.setImageResource(R.drawable.icn_badminton);
                            break;
                        case "TENNIS":
                            holder.photo.setImageResource(R.drawable.icn_tennis);
                            break;
                        case "SQUASH":
                            holder.photo.setImageResource(R.drawable.icn_squash);
                            break;
                        // An unrecognised type leaves whatever image the view already shows, which
                        // on a reused row is the previous item's.
                        default:
                            break;
                    }

                }
            }

            // Posts to the handler of the calling thread, and each getView call posts one more
            // task; after 1000 ms it reveals the photo and hides the spinner regardless of load
            // state.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    holder.photo.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                }
            }, 1000);

            holder.facilityName.setText(name);
            // For example, opentime "08:00" and closeTime "22:00" display as "08:00 - 22:00".
            holder.operationHours.setText(openTime +" - "+ closeTime);

            // Maps a three-letter day code to its localised "every day" text; "-" means no closing
            // day, and any other code leaves this empty.
            String closeDay = "";
            if(closeDay_.equals("-")){
                closeDay = context.getResources().getString(R.string.txt_none);
            }else if(closeDay_.equals("MON")){
                closeDay = context.getResources().getString(R.string.txt_every_monday);
            } else if(closeDay_.equals("TUE")) {
                closeDay = context.getResources().getString(R.string.txt_every_tuesday);
            } else if(closeDay_.equals("WED")){
                closeDay = context.getResources().getString(R.string.txt_every_wednesday);
            } else if(closeDay_.equals("THU")){
                closeDay = context.getResources().getString(R.string.txt_every_thursday);
            } else if(closeDay_.equals("FRI")) {
                closeDay = context.getResources().getString(R.string.txt_every_friday);
            } else if(closeDay_.equals("SAT")){
                closeDay = context.getResources().getString(R.string.txt_every_saturday);
            } else if(closeDay_.equals("SUN")){
                closeDay = context.getResources().getString(R.string.txt_every_sunday);
            }

            // For example, "MON" shows the close prefix, a space and the every-Monday text, while
            // "-" matches the none text and clears the field.
            if(!closeDay.equalsIgnoreCase(context.getResources().getString(R.string.txt_none))){
                holder.closeDay.setText(context.getResources().getString(R.string.txt_close2) + " " + closeDay);
            }else{
                holder.closeDay.setText("");
            }

            // GONE frees the icon's space, INVISIBLE keeps it; any other enablebooking value
            // leaves the visibility from the reused row.
            if(enableBooking.equalsIgnoreCase("Y")){
                if(allowToBook.equalsIgnoreCase("Y")){
                    holder.bookingIcon.setVisibility(View.VISIBLE);
                } else{
                    holder.bookingIcon.setVisibility(View.GONE);
                }
            } else if(enableBooking.equalsIgnoreCase("N")) {
                holder.bookingIcon.setVisibility(View.INVISIBLE);
            }

            // The listener is replaced on every bind, so it always captures this position's
            // values.
            holder.bookingIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = new FacilityBookingFragment();

                    Bundle args = new Bundle();
                    // The id must be numeric text; parsing runs at click time, outside getView's
                    // try block, so a bad value is not caught there.
                    args.putInt("id", Integer.parseInt(id));
                    args.putString("type", type);
                    args.putString("name", name);
                    args.putString("closeday", closeday);
                    args.putString("advancbookingday", advancbookingday);
                    args.putString("autoapproval", autoapproval);
                    args.putString("fragment_from", "CustomFacilityAdapter");
                    fragment.setArguments(args);
                    // The adapter's context must be a FragmentActivity that owns a frame_container
                    // view.
                    FragmentActivity activity = (FragmentActivity) context;
                    // Adding to the back stack lets the back button return to this list.
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack("CustomFacilityAdapter").commit();
                }
            });

        } catch (Exception e) {
            // Any failure during binding is only logged, and the view returned may be partly
            // filled or, if inflation failed, null.
            Log.e("CustomFacilityAdapter", "Error :"+ e.getMessage());
        }
        return view;
    }

    /**
     * Caches the row's child views so reused rows skip findViewById.
     */
    private class ViewHolder {
        ImageView photo;
        TextView facilityName;
        TextView operationHours;
        TextView closeDay;
        ProgressBar progressBar;
        ImageView bookingIcon;
    }

}
