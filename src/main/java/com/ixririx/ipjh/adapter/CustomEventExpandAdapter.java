/*
 * Feeds an expandable list whose group maps each carry a "type" key; that string is the key into
 * the children map. getGroupView shows a localized title, the child count and the expand indicator
 * for each group. getChildView picks one of three row layouts. For BOOKING groups it chooses
 * between a compact and a separate-slot layout using a static flag on MyCalendarDetailsFragment,
 * and every other type gets a person row. Each child row's image view is tagged with a
 * "group-child" string, which also keys childViews and progressBars. The shared imageListener
 * parses that tag back into positions, so getChildView must bind a position before any image load
 * for it reports back.
 */
package com.ixririx.ipjh.adapter;

import com.nostra13.universalimageloader.core.assist.FailReason;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.Residence.MyCalendarDetailsFragment;
import com.ixririx.ipjh.helper.CircleImageView;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Keeps references to the caller's lists rather than copies, so data changes show up once the list
 * is asked to redraw.
 */
public class CustomEventExpandAdapter extends BaseExpandableListAdapter {
    private Activity activity;
    /**
     * Each map needs a "type" entry; getGroupView names BOOKING, VISITORS, MYVISIT and INVITE, and
     * getChild and getChildrenCount use the value to look up the children map.
     */
    private ArrayList<HashMap<String, String>> groups;
    /**
     * Keyed by group type, so two groups with the same type share one child list; the keys inside
     * each child map differ between booking rows and person rows.
     */
    private HashMap<String, ArrayList<HashMap<String, Object>>> children;
    /**
     * Stays null when the constructor gets a null activity; inflating then throws, and the
     * surrounding catch blocks return whatever convertView already held.
     */
    private LayoutInflater inflater = null;
    /**
     * Maps a "group-child" key to the progress bar of the row last bound at that position; binding
     * the same position again overwrites the entry, and the image listener reads it.
     */
    private HashMap<String, ProgressBar> progressBars = new HashMap<>();
    /**
     * Process-wide singleton, so every row and every adapter instance share one loader and its
     * caches.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * A one-attribute state set; applied to a state-list indicator drawable, it selects the item
     * declared for the expanded state.
     */
    private static final int[] STATE_EXPANDED = {
            android.R.attr.state_expanded
    };

    /**
     * Matches no state attribute, so a state-list drawable falls back to its default item.
     */
    private static final int[] STATE_EMPTY =  new int[0];

    // Group indicator drawable states, indexed by the expanded flag
    private static final int[][] STATE_SETS =  {
            STATE_EMPTY,
            STATE_EXPANDED
    };

    // Child views cached by "group-child" position
    HashMap<String, View> childViews = new HashMap<String, View>();

    /**
     * Stores the lists by reference and gets the inflater from the activity; nothing is validated
     * here, so a group type missing from the children map surfaces only later as a
     * NullPointerException in getChild or getChildrenCount.
     */
    public CustomEventExpandAdapter(Activity act, ArrayList<HashMap<String, String>> grps,
                                    HashMap<String, ArrayList<HashMap<String, Object>>> chldren) {
        this.groups = grps;
        this.children = chldren;
        activity = act;
        if (activity != null)
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Resolves the child in two steps, group position to type string and type string to list. For
     * example, group 0 typed "VISITORS" and child 2 give children.get("VISITORS").get(2).
     */
    @Override
    public HashMap<String, Object> getChild(int groupPosition, int childPosition) {
        String rightAnswer = getGroup(groupPosition).get("type");
        return children.get(rightAnswer).get(childPosition);
    }

    /**
     * Child ids are plain positions, which matches hasStableIds returning false.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Binds one child row. BOOKING groups use the booking layouts and all other types use the
     * person layout with a formatted time and an avatar. Each path reuses a cached view only when
     * its tag holds the right holder, and inflates and caches a new one otherwise.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        String type = getGroup(groupPosition).get("type");
        // Group 1, child 3 gives "1-3". The same string is the image view tag and the key in
        // childViews and progressBars, and the listener splits it on "-" to recover both
        // positions.
        String viewId = groupPosition + "-" + childPosition;
        HashMap<String, Object> childData = getChild(groupPosition, childPosition);
        // The view recycled by the list is replaced by the one cached for this exact position, or
        // by null, which forces inflation. A position therefore keeps its own view across scrolls,
        // and the reuse checks below only guard against a view cached for a different layout.
        convertView = childViews.get(viewId);

        if (type.equals("BOOKING")) {

            // Read on every bind, so changing the fragment's flag switches the layout on the next
            // redraw. The cached view for the old layout then fails the holder check and is
            // re-inflated.
            boolean separateSlot = MyCalendarDetailsFragment.separateSlot;
            ViewHolderTier2Booking viewHolderBook = null;
            ViewHolderTier2 viewHolder = null;
            Bitmap bitmap = null, bm;
            String text = "";
            String color = "#fffffff";
            if (!separateSlot) {
                // A bitmap already present in the child data is shown directly; this layout never
                // hands the image to the loader.
                bm = (Bitmap) childData.get("bitmapicon");
                String facilityType = (String) childData.get("facilitytype");
                String facilityName = (String) childData.get("facilityname");
                String bookingStatus = (String) childData.get("bookingstatus");
                String bookingDate = (String) childData.get("bookingdate");
                String slotSummary = (String) childData.get("slotsummary");
                String slotName = (String) childData.get("latesttime");
                // Parsed before the try block, so a missing or non-numeric "bookingid" propagates
                // a NumberFormatException out of getChildView instead of being caught below.
                int bookingId = Integer.parseInt((String) childData.get("bookingid"));
                try {
                    // Reuse needs the compact booking holder; a cached view holding the
                    // separate-slot or person holder is replaced.
                    if (convertView == null || !(convertView.getTag() instanceof ViewHolderTier2Booking)) {
                        viewHolderBook = new ViewHolderTier2Booking();
                        convertView = inflater.inflate(R.layout.list_single_event_child_booking, null);
                        viewHolderBook.imgPhoto = (ImageView) convertView.findViewById(R.id.img_photo);
                        viewHolderBook.tvFacilityName = (TextView) convertView.findViewById(R.id.tv_facility_name);
                        viewHolderBook.tvBookingDate = (TextView) convertView.findViewById(R.id.tv_booking_date);
                        viewHolderBook.tvSlot = (TextView) convertView.findViewById(R.id.tv_slot);
                        viewHolderBook.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
                        viewHolderBook.pbPhoto = (ProgressBar) convertView.findViewById(R.id.pb_photo);
                        convertView.setTag(viewHolderBook);
                        // The new view replaces whatever was cached under this position.
                        childViews.put(viewId, convertView);
                    } else {
                        viewHolderBook = (ViewHolderTier2Booking) convertView.getTag();
                    }

                    // Tagging the image view with the position key lets the shared listener map a
                    // callback back to this row.
                    viewHolderBook.imgPhoto.setTag(viewId);
                    // Registered even though this layout makes no loader call, so the map always
                    // has a progress bar for every bound position.
                    progressBars.put(viewId, viewHolderBook.pbPhoto);

                    if (bm != null) {
                        try {
                            viewHolderBook.imgPhoto.setImageBitmap(bm);
                        } catch (Exception e) {
                            Log.e("CustomEventExpandAdapter", "image loader Error :" + e.getMessage());
                        }
                    } else {
                        // Treats the literal text "null" the same as an empty type. A real null
                        // would throw here, and the outer catch would return the half-bound view.
                        if (facilityType.equals("null") || facilityType.equals("")) {
                            viewHolderBook.imgPhoto.setImageResource(R.drawable.icn_facility);
                        } else {
                            // Types not listed leave the image view showing whatever it held
                            // before, including an image from an earlier bind of this cached view.
                            switch (facilityType) {
                                case "SAUNAS":
                                    viewHolderBook.imgPhoto.setImageResource(R.drawable.icn_sauna);
                                    break;
                                case "SQUASH":
                                    viewHolderBook.imgPhoto.setImageResource(R.drawable.icn_squash);
                                    break;
                                case "TENNIS":
                                    viewHolderBook.imgPhoto.setImageResource(R.drawable.icn_tennis);
                                    break;
                                case "BARBEQUE_PIT":
                                    viewHolderBook.imgPhoto.setImageResource(R.drawable.icn_bbqpit);
                                    break;
                                case "SWIMMING_POOL":
                                    viewHolderBook.imgPhoto.setImageResource(R.drawable.icn_pool);
                                    break;
                                case "YOGA_ROOM":
                                    viewHolderBook.imgPhoto.setImageResource(R.drawable.icn_yoga);
                                    break;
                                case "GYM":
                                    viewHolderBook.imgPhoto.setImageResource(R.drawable.icn_gymroom);
                                    break;
                                case "OTHER":
                                    viewHolderBook.imgPhoto.setImageResource(R.drawable.icn_facility);
                                    break;
                                case "LAUNDRY_SERVICE":
                                    viewHolderBook.imgPhoto.setImageResource(R.drawable.icn_laundry);
                                    break;
                                case "BADMINTON":
                                    viewHolderBook.imgPhoto.setImageResource(R.drawable.icn_badminton);
                                    break;
                                case "BASKETBALL":
                                    viewHolderBook.imgPhoto.setImageResource(R.drawable.icn_basketball);
                                    break;
                                case "CHILD_PLAYGROUND":
                                    viewHolderBook.imgPhoto.setImageResource(R.drawable.icn_playground);
                                    break;
                            }
                        }
                        // No async load happens on this path, so the image is shown and the
                        // spinner hidden straight away.
                        viewHolderBook.imgPhoto.setVisibility(View.VISIBLE);
                        viewHolderBook.pbPhoto.setVisibility(View.GONE);
                    }

                    viewHolderBook.tvFacilityName.setText(facilityName);
                    viewHolderBook.tvBookingDate.setText(bookingDate);
                    viewHolderBook.tvSlot.setText(slotSummary);

                    // C, T, NA and R show red, A and AT green, P orange. Any other code leaves the
                    // text empty and the colour from the previous bind.
                    switch (bookingStatus) {
                        case "C":
                            viewHolderBook.tvStatus.setTextColor(Color.parseColor("#ff0202"));
                            text = activity.getString(R.string.txt_cancelled);
                            break;
                        case "T":
                            viewHolderBook.tvStatus.setTextColor(Color.parseColor("#ff0202"));
                            text = activity.getString(R.string.txt_expired);
                            break;
                        case "NA":
                            viewHolderBook.tvStatus.setTextColor(Color.parseColor("#ff0202"));
                            text = activity.getString(R.string.txt_unavailable);
                            break;
                        case "R":
                            viewHolderBook.tvStatus.setTextColor(Color.parseColor("#ff0202"));
                            text = activity.getString(R.string.txt_status_reject);
                            break;
                        case "A":
                            viewHolderBook.tvStatus.setTextColor(Color.parseColor("#6fff1b"));
                            text = activity.getString(R.string.txt_approved);
                            break;
                        case "AT":
                            viewHolderBook.tvStatus.setTextColor(Color.parseColor("#6fff1b"));
                            text = activity.getString(R.string.txt_auto_approved);
                            break;
                        case "P":
                            viewHolderBook.tvStatus.setTextColor(Color.parseColor("#ff9a02"));
                            text = activity.getString(R.string.txt_pending);
                            break;
                    }

                    viewHolderBook.tvStatus.setText(text);
                    // Both exits of this try return, so the status-dot code after the outer
                    // if-else runs only on the separate-slot path.
                    return convertView;

                } catch (Exception e) {
                    return convertView;
                }
            } else {
                String facilityType = (String) childData.get("facilitytype");
                String facilityName = (String) childData.get("facilityname");
                String courtName = (String) childData.get("courtname");
                String slotName = (String) childData.get("slotname");
                String facilityIcon = (String) childData.get("urlicon");
                String slotStatus = (String) childData.get("bookingstatus");
                try {
                    // Both the separate-slot and person layouts use ViewHolderTier2, and only the
                    // separate-slot layout fills tvFacilityName. A non-null tvFacilityName marks a
                    // view inflated for this layout, and the person branch applies the opposite
                    // test.
                    if (convertView == null || !(convertView.getTag() instanceof ViewHolderTier2)
                            || ((ViewHolderTier2) convertView.getTag()).tvFacilityName == null) {
                        viewHolder = new ViewHolderTier2();
                        convertView = inflater.inflate(R.layout.list_single_event_child_booking_separate, null);
                        viewHolder.civPhoto = (CircleImageView) convertView.findViewById(R.id.civ_child_photo);
                        viewHolder.ivStatus = (ImageView) convertView.findViewById(R.id.iv_child_status);
                        viewHolder.pbPhoto = (ProgressBar) convertView.findViewById(R.id.pb_child_photo);
                        viewHolder.tvFacilityName = (TextView) convertView.findViewById(R.id.tv_facility_name);
                        viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_child_time);
                        viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_child_name);
                        convertView.setTag(viewHolder);
                        childViews.put(viewId, convertView);
                    } else {
                        viewHolder = (ViewHolderTier2) convertView.getTag();
                    }

                    viewHolder.civPhoto.setTag(viewId);
                    progressBars.put(viewId, viewHolder.pbPhoto);

                    viewHolder.tvFacilityName.setText(facilityName);
                    viewHolder.tvTime.setText(slotName);
                    viewHolder.tvName.setText(courtName);

                    // Only icon strings containing ".jpg" go to the loader; anything else, blank
                    // included, gets the built-in icon for the facility type. A null "urlicon"
                    // throws here and the catch returns the view.
                    if (facilityIcon.equals("") || facilityIcon.trim().equals("") || !facilityIcon.contains(".jpg")) {
                        if (facilityType.equals("null") || facilityType.equals("")) {
                            viewHolder.civPhoto.setImageResource(R.drawable.icn_facility);
                        } else {
                            switch (facilityType) {
                                case "SAUNAS":
                                    viewHolder.civPhoto.setImageResource(R.drawable.icn_sauna);
                                    break;
                                case "SQUASH":
                                    viewHolder.civPhoto.setImageResource(R.drawable.icn_squash);
                                    break;
                                case "TENNIS":
                                    viewHolder.civPhoto.setImageResource(R.drawable.icn_tennis);
                                    break;
                                case "BARBEQUE_PIT":
                                    viewHolder.civPhoto.setImageResource(R.drawable.icn_bbqpit);
                                    break;
                                case "SWIMMING_POOL":
                                    viewHolder.civPhoto.setImageResource(R.drawable.icn_pool);
                                    break;
                                case "YOGA_ROOM":
                                    viewHolder.civPhoto.setImageResource(R.drawable.icn_yoga);
                                    break;
                                case "GYM":
                                    viewHolder.civPhoto.setImageResource(R.drawable.icn_gymroom);
                                    break;
                                case "OTHER":
                                    viewHolder.civPhoto.setImageResource(R.drawable.icn_facility);
                                    break;
                                case "LAUNDRY_SERVICE":
                                    viewHolder.civPhoto.setImageResource(R.drawable.icn_laundry);
                                    break;
                                case "BADMINTON":
                                    viewHolder.civPhoto.setImageResource(R.drawable.icn_badminton);
                                    break;
                                case "BASKETBALL":
                                    viewHolder.civPhoto.setImageResource(R.drawable.icn_basketball);
                                    break;
                                case "CHILD_PLAYGROUND":
                                    viewHolder.civPhoto.setImageResource(R.drawable.icn_playground);
                                    break;
                            }
                        }
                        viewHolder.civPhoto.setVisibility(View.VISIBLE);
                        viewHolder.pbPhoto.setVisibility(View.GONE);

                    } else {
                        // Loads asynchronously; imageListener toggles the spinner and, on failure,
                        // swaps in the same type icon chosen above.
                        imageLoader.displayImage(facilityIcon, viewHolder.civPhoto, imageListener);
                    }

                    // The colour travels as the decimal text of the ARGB int and is parsed back at
                    // the setColor call. For example, opaque green 0xFF00FF00 becomes "-16711936",
                    // which Integer.parseInt accepts.
                    switch (slotStatus) {
                        case "A":
                        case "AT":
                            color = String.valueOf(activity.getResources().getColor(R.color.status_approve_color));
                            break;
                        case "P":
                            color = String.valueOf(activity.getResources().getColor(R.color.status_pending_color));
                            break;
                        case "R":
                        case "C":
                        case "T":
                        case "NA":
                            color = String.valueOf(activity.getResources().getColor(R.color.status_reject_color));
                            break;
                    }

                    // A 100x100 bitmap with a radius-50 circle centred at (50, 50) exactly fills
                    // it with a round dot; the image view scales it to its own size.
                    bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(Integer.parseInt(color));
                    canvas.drawCircle(50, 50, 50, paint);
                } catch (Exception e) {
                    return convertView;
                }
            }
            // Reached only by the separate-slot path, where bitmap holds the dot just drawn; any
            // failure here is ignored and the row is still returned.
            try {
                viewHolder.ivStatus.setImageBitmap(bitmap);
            } catch (Exception e) {
            }
        }else {
            ViewHolderTier2 viewHolder = null;
            Bitmap bitmap = null;
            String color = "#fffffff";
            String name = (String) childData.get("name");
            String time = (String) childData.get("time");
            String photo = (String) childData.get("photo");
            String gender = (String) childData.get("gender");
            String status = (String) childData.get("status");
            try {
                // Reuse needs a ViewHolderTier2 whose tvFacilityName is null, which is how person
                // rows are told apart from separate-slot booking rows.
                if (convertView == null || !(convertView.getTag() instanceof ViewHolderTier2)
                        || ((ViewHolderTier2) convertView.getTag()).tvFacilityName != null) {
                    viewHolder = new ViewHolderTier2();
                    convertView = inflater.inflate(R.layout.list_single_event_child, null);
                    viewHolder.civPhoto = (CircleImageView) convertView.findViewById(R.id.civ_child_photo);
                    viewHolder.ivStatus = (ImageView) convertView.findViewById(R.id.iv_child_status);
                    viewHolder.pbPhoto = (ProgressBar) convertView.findViewById(R.id.pb_child_photo);
                    viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_child_time);
                    viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_child_name);
                    convertView.setTag(viewHolder);
                    childViews.put(viewId, convertView);
                } else {
                    viewHolder = (ViewHolderTier2) convertView.getTag();
                }

                viewHolder.civPhoto.setTag(viewId);
                progressBars.put(viewId, viewHolder.pbPhoto);

                // Time values must be "HH:mm:ss" text; formatTime returns null when parsing fails,
                // and that null is passed to setText.
                viewHolder.tvTime.setText(formatTime(time));
                viewHolder.tvName.setText(name);

                // With no photo URL, the avatar depends on group type and gender: MYVISIT uses the
                // user pictures and every other type the visitor pictures. Any gender other than
                // "F" gets the male picture.
                if (!photo.equals("")) {
                    imageLoader.displayImage(photo, viewHolder.civPhoto, imageListener);
                } else {
                    if (type.equals("MYVISIT")) {
                        if (gender.equals("M"))
                            viewHolder.civPhoto.setImageResource(R.drawable.default_photo_male_user);
                        else if (gender.equals("F")) {
                            viewHolder.civPhoto.setImageResource(R.drawable.default_photo_female_user);
                        } else {
                            viewHolder.civPhoto.setImageResource(R.drawable.default_photo_male_user);
                        }
                    } else {
                        if (gender.equals("M"))
                            viewHolder.civPhoto.setImageResource(R.drawable.default_photo_male_visitor);
                        else if (gender.equals("F")) {
                            viewHolder.civPhoto.setImageResource(R.drawable.default_photo_female_visitor);
                        } else {
                            viewHolder.civPhoto.setImageResource(R.drawable.default_photo_male_visitor);
                        }
                    }
                }

                // Only approved, pending and rejected entries get a status dot
                if (status.equals("R") || status.equals("P") || status.equals("A")){
                    switch (status) {
                        case "A":
                            color = String.valueOf(activity.getResources().getColor(R.color.status_approve_color));
                            break;
                        case "P":
                            color = String.valueOf(activity.getResources().getColor(R.color.status_pending_color));
                            break;
                        case "R":
                            color = String.valueOf(activity.getResources().getColor(R.color.status_reject_color));
                            break;
                    }

                    bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(Integer.parseInt(color));
                    canvas.drawCircle(50, 50, 50, paint);
                } else {
                    // Leaves ivStatus untouched, so a cached view keeps any dot drawn on an
                    // earlier bind.
                    return convertView;
                }

            } catch (Exception e) {
                return convertView;
            }

            // Applies the dot built above; reached only when the status was A, P or R and no
            // exception occurred.
            try {
                viewHolder.ivStatus.setImageBitmap(bitmap);
            } catch (Exception e) {
            }
        }
        return convertView;
    }

    /**
     * One listener serves every row. It keeps no state of its own and finds the row and its
     * spinner through the image view's position tag.
     */
    private ImageLoadingListener imageListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            ImageView imageView = (ImageView) view;
            // The tag is the string set in getChildView; the progress bar lookup depends on that
            // position having been bound first.
            String viewId = (String) imageView.getTag();
            ProgressBar progressBar = progressBars.get(viewId);

            // Hides the image and shows the spinner while the loader fetches, reversing the
            // visibility set during binding.
            imageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            ImageView imageView = (ImageView) view;
            String viewId = (String) imageView.getTag();
            // For "2-0", the parts give group 2 and child 0, so the row's data is read again from
            // the current lists.
            String[] arrTag = viewId.split("-");
            int groupPosition = Integer.parseInt(arrTag[0]);
            int childPosition = Integer.parseInt(arrTag[1]);
            HashMap<String, Object> childData = getChild(groupPosition, childPosition);
            ProgressBar progressBar = progressBars.get(viewId);

            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            String type = getGroup(groupPosition).get("type");
            // Repeats getChildView's fallback choice: the facility-type icon for booking rows and
            // the gender- and type-based avatar for the others.
            if (type.equals("BOOKING")) {
                String facilityType = (String) childData.get("facilitytype");
                if (facilityType.equals("null") || facilityType.equals("")) {
                    imageView.setImageResource(R.drawable.icn_facility);
                } else {
                    switch (facilityType) {
                        case "SAUNAS":
                            imageView.setImageResource(R.drawable.icn_sauna);
                            break;
                        case "SQUASH":
                            imageView.setImageResource(R.drawable.icn_squash);
                            break;
                        case "TENNIS":
                            imageView.setImageResource(R.drawable.icn_tennis);
                            break;
                        case "BARBEQUE_PIT":
                            imageView.setImageResource(R.drawable.icn_bbqpit);
                            break;
                        case "SWIMMING_POOL":
                            imageView.setImageResource(R.drawable.icn_pool);
                            break;
                        case "YOGA_ROOM":
                            imageView.setImageResource(R.drawable.icn_yoga);
                            break;
                        case "GYM":
                            imageView.setImageResource(R.drawable.icn_gymroom);
                            break;
                        case "OTHER":
                            imageView.setImageResource(R.drawable.icn_facility);
                            break;
                        case "LAUNDRY_SERVICE":
                            imageView.setImageResource(R.drawable.icn_laundry);
                            break;
                        case "BADMINTON":
                            imageView.setImageResource(R.drawable.icn_badminton);
                            break;
                        case "BASKETBALL":
                            imageView.setImageResource(R.drawable.icn_basketball);
                            break;
                        case "CHILD_PLAYGROUND":
                            imageView.setImageResource(R.drawable.icn_playground);
                            break;
                    }
                }
            } else {
                String gender = (String) childData.get("gender");
                if (type.equals("MYVISIT")) {
                    if (gender.equals("M"))
                        imageView.setImageResource(R.drawable.default_photo_male_user);
                    else if (gender.equals("F")) {
                        imageView.setImageResource(R.drawable.default_photo_female_user);
                    } else {
                        imageView.setImageResource(R.drawable.default_photo_male_user);
                    }
                } else {
                    if (gender.equals("M"))
                        imageView.setImageResource(R.drawable.default_photo_male_visitor);
                    else if (gender.equals("F")) {
                        imageView.setImageResource(R.drawable.default_photo_female_visitor);
                    } else {
                        imageView.setImageResource(R.drawable.default_photo_male_visitor);
                    }
                }
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            // A cancelled load only restores visibility; unlike a failure, it sets no fallback
            // image.
            ImageView imageView = (ImageView) view;
            String viewId = (String) imageView.getTag();
            ProgressBar progressBar = progressBars.get(viewId);

            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            ImageView imageView = (ImageView) view;
            String viewId = (String) imageView.getTag();
            String[] arrTag = viewId.split("-");
            int groupPosition = Integer.parseInt(arrTag[0]);
            int childPosition = Integer.parseInt(arrTag[1]);
            HashMap<String, Object> childData = getChild(groupPosition, childPosition);
            // Booking rows load their image from the "urlicon" key and have no "photo" key, so
            // that key is read for them.
            String photoURI = (String) childData.get(getGroup(groupPosition).get("type").equals("BOOKING") ? "urlicon" : "photo");

            // Compares the URI currently stored for this position with the one just loaded. On a
            // mismatch the bitmap is dropped, but the spinner is still hidden below.
            if (photoURI.equals(imageUri))
                imageView.setImageBitmap(loadedImage);

            ProgressBar progressBar = progressBars.get(viewId);
            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    };

    /**
     * Turns "HH:MM:SS" into something like "09:30 AM " (the trailing space is intentional), so
     * "14:05:00" comes out as "02:05 PM " and "12:30:00" as "12:30 PM ". Output depends on the
     * default locale.
     */
    public static String formatTime(String time) {
        // New formatter instances are made on every call; SimpleDateFormat keeps mutable parse
        // state, so per-call instances avoid sharing it between callers.
        SimpleDateFormat inputFormat = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm a ");
        Date dt = null;
        // Stays null when parsing throws ParseException, and null is what the caller then
        // receives.
        String formattedTime = null;
        try {
            if(time != "null"){
                dt = inputFormat.parse(time);
                formattedTime = outputFormat.format(dt);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedTime;
    }

    /**
     * Counts the list for the group's type, so groups sharing a type report the same count.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        String rightAnswer = getGroup(groupPosition).get("type");
        return children.get(rightAnswer).size();
    }

    @Override
    public HashMap<String, String> getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Unlike child rows, group rows reuse the recycled convertView the list passes in, and the
     * ViewHolderTier1 tag avoids repeated view lookups.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        HashMap<String, String> group = getGroup(groupPosition);
        // Counted before binding so both the indicator visibility and the count label use the same
        // value.
        int childsCount = getChildrenCount(groupPosition);
        ViewHolderTier1 viewHolderGroup = null;
        try {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_single_event, null);
                viewHolderGroup = new ViewHolderTier1();
                viewHolderGroup.tvTitle = (TextView) convertView.findViewById(R.id.tv_parent_title);
                viewHolderGroup.tvChildCount = (TextView) convertView.findViewById(R.id.tv_child_count);
                convertView.setTag(viewHolderGroup);
            } else {
                viewHolderGroup = (ViewHolderTier1) convertView.getTag();
            }

            // The indicator view is optional in the layout. INVISIBLE, rather than GONE, keeps its
            // space so titles stay aligned when a group has no children.
            View imageViews = convertView.findViewById(R.id.iv_navigation);
            if (imageViews != null) {
                ImageView image = (ImageView) imageViews;
                if (childsCount == 0) {
                    image.setVisibility(View.INVISIBLE);
                } else {
                    image.setVisibility(View.VISIBLE);
                    // Index 1 selects the expanded state set and index 0 the empty one; the
                    // drawable changes only if it is stateful.
                    final int stateSetIndex = (isExpanded ? 1 : 0);
                    final Drawable drawable = image.getDrawable();
                    drawable.setState(STATE_SETS[stateSetIndex]);
                }
            }
            String type = group.get("type");
            String typeName = "";
            // Types outside these four leave the title empty.
            switch (type) {
                case "BOOKING":
                    typeName = activity.getString(R.string.txt_facility_booking);
                    break;
                case "VISITORS":
                    typeName = activity.getString(R.string.txt_visitors);
                    break;
                case "MYVISIT":
                    typeName = activity.getString(R.string.txt_my_visit);
                    break;
                case "INVITE":
                    typeName = activity.getString(R.string.txt_invitation);
                    break;
            }

            viewHolderGroup.tvTitle.setText(typeName);
            // Three children give " (3)" after the title.
            viewHolderGroup.tvChildCount.setText(" (" + childsCount + ")");

        } catch (Exception e) {
        }
        return convertView;
    }

    /**
     * Ids are positions, so the list cannot use them to track items across data changes.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    /**
     * Caches the group row's title and count views, found once at inflation.
     */
    private class ViewHolderTier1 {
        private TextView tvTitle;
        private TextView tvChildCount;
    }

    /**
     * Shared by the separate-slot booking layout and the person layout; tvFacilityName is filled
     * only for the booking layout, and both reuse checks rely on that.
     */
    private class ViewHolderTier2 {
        private CircleImageView civPhoto;
        private ImageView ivStatus;
        private TextView tvFacilityName;
        private TextView tvTime;
        private TextView tvName;
        private ProgressBar pbPhoto;
    }

    /**
     * Holder for the compact booking layout, whose image view is a plain ImageView rather than
     * CircleImageView.
     */
    private class ViewHolderTier2Booking {
        ImageView imgPhoto;
        TextView tvFacilityName, tvBookingDate, tvSlot, tvStatus;
        ProgressBar pbPhoto;
    }
}
