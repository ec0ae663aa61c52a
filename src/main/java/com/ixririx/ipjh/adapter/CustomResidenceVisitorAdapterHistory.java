/*
 * Binds rows of a visitor history list from maps of strings, choosing for each row a photo,
 * check-in and check-out text, a coloured status circle and which status panels show. getView
 * reuses a ViewHolder kept in the row's tag, stores the position on the photo ImageView and
 * records the row's spinner in a position-indexed list. The photo load reports back through one
 * shared ImageLoadingListener, which reads that tag to find the item and the spinner, so the tag
 * and the list entry must be set before displayImage is called. A notes button opens a dialog with
 * the visitor's note, and the dialog is held in a field so its OK button can dismiss it.
 */
package com.ixririx.ipjh.adapter;

import com.nostra13.universalimageloader.core.assist.FailReason;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixririx.ipjh.R;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.nostra13.universalimageloader.core.ImageLoader;

public class CustomResidenceVisitorAdapterHistory extends SimpleAdapter {
    private final String tag = "CustomResidenceVisitorAdapterHistory";

    /**
     * Obtained from the context's layout inflater service in the constructor and used only to
     * inflate new rows.
     */
    public LayoutInflater inflater = null;

    private Context context;
    private ArrayList<HashMap<String, Object>> items = new ArrayList<>();

    /**
     * Each tap on a notes button overwrites this field, and each OK button dismisses whatever
     * dialog the field holds at the moment it is tapped.
     */
    private AlertDialog dialog;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Indexed by list position; putProgressBar pads it with null so any position can be set, and
     * the listener callbacks read the spinner back using the position stored in the ImageView tag.
     */
    private ArrayList<ProgressBar> progressBars = new ArrayList<>();
    /**
     * Overwritten with a decimal int string from getColor for statuses "A", "P" and "R", and with
     * the transparent colour for "C" and "T", so each row sets it before it is parsed.
     */
    private String statusColor = "#fffffff";

    /**
     * Passes the data to SimpleAdapter, which serves getItem, and keeps the same list cast to
     * ArrayList, so the caller must pass an ArrayList or the cast throws ClassCastException.
     */
    public CustomResidenceVisitorAdapterHistory(Context context, List<? extends Map<String, ?>> data,
                                                int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        //noinspection unchecked
        this.items = (ArrayList<HashMap<String, Object>>) data;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Reuses the recycled row's holder or inflates a new row, then binds the item at this
     * position. All the work runs inside one try block that swallows any exception, so a bad item
     * leaves the row bound only up to the failing step.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final View localView = view;
        final ViewHolder holder;

        try {
            // A recycled row already carries its holder as a tag; its image tag and spinner are
            // recorded again for the position it now shows.
            if (localView != null) {
                holder = (ViewHolder) localView.getTag();
                // for image loader position binder
                holder.imageView.setTag(position);
                putProgressBar(position, holder.progressBar);
            }else {
                final View newView = inflater.inflate(R.layout.list_single_resident_visitor_item_history, null);
                // Assigned so that the method returns the new row; localView stays null for the
                // rest of this call.
                view = newView;
                holder = new ViewHolder();
                holder.imageView = (ImageView) newView.findViewById(R.id.img_photo);
                holder.progressBar = (ProgressBar) newView.findViewById(R.id.pb_photo);
                holder.nameText = (TextView) newView.findViewById(R.id.tv_visitor_name);
                holder.notesButton = (ImageButton) newView.findViewById(R.id.img_notes);
                holder.dateText = (TextView) newView.findViewById(R.id.tv_visit_date);
                holder.statusIcon = (ImageView) newView.findViewById(R.id.iv_status);
                holder.checkOutText = (TextView) newView.findViewById(R.id.tv_check_out);
                holder.checkInLayout = (LinearLayout) newView.findViewById(R.id.linear_check_in_history);
                holder.checkOutLayout = (LinearLayout) newView.findViewById(R.id.linear_check_out_history);
                holder.expiredLayout = (LinearLayout) newView.findViewById(R.id.linear_expired);
                holder.declinedLayout = (LinearLayout) newView.findViewById(R.id.linear_declined);
                holder.cancelledLayout = (LinearLayout) newView.findViewById(R.id.linear_cancelled);

                newView.setTag(holder);
                // for image loader position binder
                holder.imageView.setTag(position);
                putProgressBar(position, holder.progressBar);
            }
            // getItem returns the element of the data list, and the cast requires every element to
            // be a HashMap.
            final HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);

            final String photo = (String) item.get("visitorPhoto");
            final String gender = (String) item.get("visitorGender");

            // A non-empty photo value is loaded asynchronously, and the listener swaps the spinner
            // and the image. An empty value shows a default picture at once, which is male unless
            // the gender is "F". photo and gender must be non-null, or equals throws and the outer
            // catch ends binding for this row.
            if (!photo.equals("")) {
                imageLoader.displayImage(photo, holder.imageView, imageLoadingListener);
            } else if (gender.equals("M")) {
                holder.imageView.setImageResource(R.drawable.default_photo_male_visitor);
            } else if (gender.equals("F")) {
                holder.imageView.setImageResource(R.drawable.default_photo_female_visitor);
            } else {
                holder.imageView.setImageResource(R.drawable.default_photo_male_visitor);
            }

            final String name = (String) item.get("visitorName");
            final String visitDate = (String) item.get("visitDate");
            final String visitTime = (String) item.get("visitTime");
            String checkIn = (String) item.get("checkIn");
            String checkOut = (String) item.get("checkOut");


            holder.nameText.setText(name);

            // An empty or null check-in or check-out value shows "-", so a recycled row never
            // keeps the previous visitor's times.
            if (!TextUtils.isEmpty(checkIn)) {
                holder.dateText.setText(checkIn);
            } else {
                holder.dateText.setText("-");
            }

            if (!TextUtils.isEmpty(checkOut)) {
                holder.checkOutText.setText(checkOut);
            } else {
                holder.checkOutText.setText("-");
            }

            final String personalNote = (String) item.get("PersonalNote");

            // A new listener is set on every bind, so the dialog shows the name, note and photo
            // captured as final locals for this row and not those of an item the row showed
            // before.
            holder.notesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    final View dialoglayout = inflater.inflate(R.layout.dialog_show_personal_note, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setView(dialoglayout);
                    builder.setCancelable(false);

                    Button btnOk = (Button) dialoglayout.findViewById(R.id.btn_ok);
                    TextView tvName = (TextView) dialoglayout.findViewById(R.id.tv_name);
                    TextView tvNotes = (TextView) dialoglayout.findViewById(R.id.tv_notes);
                    ImageView imgPhoto = (ImageView) dialoglayout.findViewById(R.id.img_photo);

                    LinearLayout layoutRoot = (LinearLayout) dialoglayout.findViewById(R.id.layout_root);

                    // The dialog and button background drawables are applied only on API 21 and
                    // above; older versions keep the layout's defaults.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        layoutRoot.setBackgroundResource(R.drawable.common_dialog);
                        btnOk.setBackgroundResource(R.drawable.common_dialog_button);
                    }

                    tvName.setText(name);
                    tvNotes.setText(personalNote);

                    // Here both an empty value and the literal text "null" count as no photo, and
                    // the gender default follows the same male-unless-"F" rule.
                    if (photo.equals("") || photo.equals("null")) {
                        if (gender.equals("M")) {
                            imgPhoto.setImageResource(R.drawable.default_photo_male_visitor);
                        } else if (gender.equals("F")) {
                            imgPhoto.setImageResource(R.drawable.default_photo_female_visitor);
                        } else {
                            imgPhoto.setImageResource(R.drawable.default_photo_male_visitor);
                        }
                    } else {
                        // Loaded without the shared listener, so no spinner is involved and the
                        // dialog image's tag is never read.
                        imageLoader.displayImage(photo, imgPhoto);
                    }


                    dialog = builder.create();
                    // With the window background cleared, what shows around the content is the
                    // layout's own background.
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                    dialog.show();

                    // Set after show; it dismisses the dialog held in the field, which is this one
                    // unless another has been created since.
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                }
            });

            // Defaults to false, so any status branch that never sets it leaves the notes button
            // hidden.
            boolean showNote = false;

            // A null status makes the string switch throw NullPointerException, and the outer
            // catch then leaves the panels, icon and notes button as they were from the row's
            // previous use. An unknown code matches no case and also keeps the old panels and
            // icon, but the notes button is then hidden.
            String status = (String) item.get("status");

            switch (status) {
                case "O":
                    holder.checkInLayout.setVisibility(View.VISIBLE);
                    holder.checkOutLayout.setVisibility(View.VISIBLE);
                    holder.expiredLayout.setVisibility(View.GONE);
                    holder.declinedLayout.setVisibility(View.GONE);
                    holder.cancelledLayout.setVisibility(View.GONE);
                    holder.statusIcon.setImageDrawable(null);
                    break;
                // "O" and "I" clear the status icon, so a recycled row does not keep the circle
                // of an earlier item.
                case "I":
                    holder.checkInLayout.setVisibility(View.VISIBLE);
                    holder.checkOutLayout.setVisibility(View.VISIBLE);
                    holder.expiredLayout.setVisibility(View.GONE);
                    holder.declinedLayout.setVisibility(View.GONE);
                    holder.cancelledLayout.setVisibility(View.GONE);
                    holder.statusIcon.setImageDrawable(null);
                    showNote = true;
                    break;
                case "A":
                case "R":
                case "C":
                case "P":
                case "T":
                    // The nested switch sets statusColor and the panels for each letter, and the
                    // shared drawing code after it reads statusColor, so every letter listed here
                    // must assign it first.
                    switch (status) {
                        case "A":
                            // approve
                            statusColor = String.valueOf(context.getResources().getColor(R.color.status_approve_color));
                            showNote = true;
                            holder.checkInLayout.setVisibility(View.VISIBLE);
                            holder.checkOutLayout.setVisibility(View.VISIBLE);
                            holder.expiredLayout.setVisibility(View.GONE);
                            holder.declinedLayout.setVisibility(View.GONE);
                            holder.cancelledLayout.setVisibility(View.GONE);
                            break;
                        case "P":
                            // pending
                            statusColor = String.valueOf(context.getResources().getColor(R.color.status_pending_color));
                            showNote = false;
                            holder.checkInLayout.setVisibility(View.VISIBLE);
                            holder.checkOutLayout.setVisibility(View.VISIBLE);
                            holder.expiredLayout.setVisibility(View.GONE);
                            holder.declinedLayout.setVisibility(View.GONE);
                            holder.cancelledLayout.setVisibility(View.GONE);
                            break;
                        case "R":
                            // reject
                            statusColor = String.valueOf(context.getResources().getColor(R.color.status_reject_color));
                            showNote = false;
                            holder.checkInLayout.setVisibility(View.GONE);
                            holder.checkOutLayout.setVisibility(View.GONE);
                            holder.expiredLayout.setVisibility(View.GONE);
                            holder.declinedLayout.setVisibility(View.VISIBLE);
                            holder.cancelledLayout.setVisibility(View.GONE);
                            break;
                        case "C":
                            // cancel
                            statusColor = String.valueOf(Color.TRANSPARENT);
                            holder.checkInLayout.setVisibility(View.GONE);
                            holder.checkOutLayout.setVisibility(View.GONE);
                            holder.expiredLayout.setVisibility(View.GONE);
                            holder.declinedLayout.setVisibility(View.GONE);
                            holder.cancelledLayout.setVisibility(View.VISIBLE);
                            break;
                        case "T":
                            // expired
                            statusColor = String.valueOf(Color.TRANSPARENT);
                            holder.checkInLayout.setVisibility(View.GONE);
                            holder.checkOutLayout.setVisibility(View.GONE);
                            holder.expiredLayout.setVisibility(View.VISIBLE);
                            holder.declinedLayout.setVisibility(View.GONE);
                            holder.cancelledLayout.setVisibility(View.GONE);
                            break;
                    }

                    // Draws a 100 by 100 pixel bitmap holding a filled circle of radius 50 at its
                    // centre, so the circle touches all four edges and the corners stay
                    // transparent.
                    Bitmap bm = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bm);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // statusColor holds the decimal text of an ARGB int, and parseInt turns it
                    // back into the same int. For example, opaque black 0xFF000000 is stored as
                    // "-16777216" and parses back unchanged, while transparent is stored as "0".
                    paint.setColor(Integer.parseInt(statusColor));
                    canvas.drawCircle(50, 50, 50, paint);

                    holder.statusIcon.setImageBitmap(bm);
                    break;
            }

            // The notes button shows only for statuses "I" and "A" with a non-empty note; an
            // empty or missing note hides it.
            if (showNote && !TextUtils.isEmpty(personalNote)) {
                holder.notesButton.setVisibility(View.VISIBLE);
            } else {
                holder.notesButton.setVisibility(View.GONE);
            }

        } catch (Exception ignored) {
        }

        // For a recycled row this is the view passed in; for a new row it is the inflated one once
        // inflate has returned.
        return view;
    }

    /**
     * Grows the list with nulls until the index exists, then replaces that entry. For example,
     * with size 2 and position 4 it appends three nulls, giving size 5, and sets index 4. When a
     * row is recycled to a new position, its spinner stays in the list at its old index as well.
     */
    private void putProgressBar(int position, ProgressBar progressBar) {
        while (progressBars.size() <= position) {
            progressBars.add(null);
        }
        progressBars.set(position, progressBar);
    }

    /**
     * Caches the row's child views once at inflation, so later binds skip findViewById; it is
     * stored as the row's tag.
     */
    private class ViewHolder {
        ImageView imageView;
        ProgressBar progressBar;
        TextView nameText;
        ImageButton notesButton;
        TextView dateText;
        ImageView statusIcon;
        TextView checkOutText;
        LinearLayout checkInLayout, checkOutLayout, expiredLayout, declinedLayout, cancelledLayout;
    }

    /**
     * Shared by all rows; every callback relies on the ImageView tag set on each bind and on a
     * spinner stored at that position.
     */
    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        // The position comes from the ImageView tag as it is when the callback runs, not as it was
        // when the load began. The method shows the bitmap, then reverses onLoadingStarted by
        // showing the image and hiding the spinner.
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            ImageView imageView = (ImageView) view;
            int position = (int) imageView.getTag();
            HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
            String photo = (String) item.get("visitorPhoto");

            imageView.setImageBitmap(loadedImage);
            ProgressBar progressBar = progressBars.get(position);

            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            ImageView imageView = (ImageView) view;
            int position = (int) imageView.getTag();
            ProgressBar progressBar = progressBars.get(position);

            imageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            ImageView imageView = (ImageView) view;
            int position = (int) imageView.getTag();

            try {
                // Fall back to the default photo for the gender of the item at this position
                HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
                String gender = (String) item.get("visitorGender");

                if (gender.equals("M")) {
                    imageView.setImageResource(R.drawable.default_photo_male_visitor);
                } else if (gender.equals("F")) {
                    imageView.setImageResource(R.drawable.default_photo_female_visitor);
                } else {
                    imageView.setImageResource(R.drawable.default_photo_male_visitor);
                }
            } catch (Exception e) {
                Log.wtf("Jack", "Error :" + e.getMessage());
            }
            ProgressBar progressBar = progressBars.get(position);

            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            ImageView imageView = (ImageView) view;
            int position = (int) imageView.getTag();
            ProgressBar progressBar = progressBars.get(position);

            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    };
}
