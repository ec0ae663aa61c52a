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

/**
 * SimpleAdapter supplies the data list and getItem. getView is fully overridden and never calls
 * super, so the from/to mapping passed in is not used for binding.
 */
public class CustomResidenceVisitorAdapter extends SimpleAdapter {

    /**
     * Used for colour lookups and for building the notes dialog inside click handlers, which run
     * after getView has returned.
     */
    private Context context;
    /**
     * Holds the same list object as the constructor's data argument, cast to ArrayList. Rows are
     * read through getItem rather than through this field.
     */
    private ArrayList<HashMap<String, Object>> visitorList = new ArrayList<HashMap<String, Object>>();
    public LayoutInflater inflater = null;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Indexed by list position. getView pads it with nulls up to the position before storing a
     * bar, so photoListener's get(position) finds a valid index.
     */
    private ArrayList<ProgressBar> photoProgressBars = new ArrayList<ProgressBar>();
    /**
     * This field is shared by all rows and holds the decimal string of a packed ARGB int. It is
     * always overwritten in the A, P, R and C branch before Integer.parseInt reads it, so the
     * initial value is never parsed.
     */
    private String statusColor = "#fffffff";
    private final String logTag = CustomResidenceVisitorAdapter.class.getSimpleName();
    /**
     * Holds the most recently shown notes dialog, and that dialog's OK button dismisses it.
     */
    private AlertDialog dialog;

    /**
     * A single listener serves every row. It finds the row through the Integer position tag that
     * getView sets on the ImageView before calling displayImage.
     */
    private ImageLoadingListener photoListener = new ImageLoadingListener() {
        // loading complete
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            ImageView imageView = (ImageView) view;
            int taggedWithPosition = (int) imageView.getTag();
            String photoURL = (String) ((HashMap) getItem(taggedWithPosition)).get("visitorPhoto");

            imageView.setImageBitmap(loadedImage);
            // On success the loaded bitmap is shown and the spinner for the same position is
            // hidden.
            ProgressBar currentPhotoProgressBar = photoProgressBars.get(taggedWithPosition);


            imageView.setVisibility(View.VISIBLE);
            currentPhotoProgressBar.setVisibility(View.GONE);


        }

        // loading started
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            ImageView imageView = (ImageView) view;
            int taggedWithPosition = (int) imageView.getTag();
            ProgressBar currentPhotoProgressBar = photoProgressBars.get(taggedWithPosition);

            // The photo stays hidden while loading so only the spinner is visible in its place.
            imageView.setVisibility(View.GONE);
            currentPhotoProgressBar.setVisibility(View.VISIBLE);

        }

        // loading failed: fall back to the default photo for the gender
        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            ImageView imageView = (ImageView) view;
            int taggedWithPosition = (int) imageView.getTag();

            try {
                // On failure the default picture comes from the row's gender. "M", or any value
                // other than "F", gets the male default.
                String visitorGender = (String) ((HashMap) getItem(taggedWithPosition)).get("visitorGender");

                if (visitorGender.equals("M")) {
                    imageView.setImageResource(R.drawable.default_photo_male_visitor);
                } else if (visitorGender.equals("F")) {
                    imageView.setImageResource(R.drawable.default_photo_female_visitor);
                } else {
                    imageView.setImageResource(R.drawable.default_photo_male_visitor);
                }


            } catch (Exception e) {
                // This catches, for example, a missing gender, which makes equals throw. The
                // spinner is still hidden below, so the row never stays stuck in the loading
                // state.
                Log.wtf("Robin", "Error :" + e.getMessage());
            }

            ProgressBar currentPhotoProgressBar = photoProgressBars.get(taggedWithPosition);

            imageView.setVisibility(View.VISIBLE);
            currentPhotoProgressBar.setVisibility(View.GONE);


        }

        // loading cancelled
        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            // On cancellation the view keeps whatever image it already had, and the spinner is
            // hidden.
            ImageView imageView = (ImageView) view;
            int taggedWithPosition = (int) imageView.getTag();
            ProgressBar currentPhotoProgressBar = photoProgressBars.get(taggedWithPosition);

            imageView.setVisibility(View.VISIBLE);
            currentPhotoProgressBar.setVisibility(View.GONE);


        }


    };

    public CustomResidenceVisitorAdapter(Context context, List<? extends Map<String, ?>> data,
                                         int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        // The cast requires data to be an ArrayList of HashMaps; any other List type throws
        // ClassCastException here.
        visitorList = (ArrayList<HashMap<String, Object>>) data;
        inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * public view for custom row by row view
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means a fresh row is inflated and its views are cached in a holder
        // kept as the row's tag. Otherwise the recycled row's holder is reused.
        View vi = convertView;
        ViewHolder holder;
        try {
            if (convertView == null) {
               //inflate the layout
                vi = inflater.inflate(R.layout.list_single_resident_visitor_item, null);
                holder = new ViewHolder();
                holder.photo = (ImageView) vi.findViewById(R.id.img_photo);
                holder.photoProgress = (ProgressBar) vi.findViewById(R.id.pb_photo);
                holder.visitorName = (TextView) vi.findViewById(R.id.tv_visitor_name);
                holder.notesButton = (ImageButton) vi.findViewById(R.id.img_notes);
                holder.visitDate = (TextView) vi.findViewById(R.id.tv_visit_date);
                holder.statusIcon = (ImageView) vi.findViewById(R.id.iv_status);

                // photoProgressBars is indexed by list position and used by photoListener to find
                // the spinner for a tagged ImageView; a new row records its bar at its position.
                vi.setTag(holder);
                // The tag holds the position the photo callbacks use for both getItem and
                // photoProgressBars.
                holder.photo.setTag(position);
                while (photoProgressBars.size() <= position) photoProgressBars.add(null);
                photoProgressBars.set(position, holder.photoProgress);


            } else {
                // A recycled row still carries the previous position's tag and bar entry. Both are
                // rewritten below for the position now shown.
                holder = (ViewHolder) vi.getTag();
                // A recycled row's photo tag and bar follow the position it now shows.
                holder.photo.setTag(position);
                while (photoProgressBars.size() <= position) photoProgressBars.add(null);
                photoProgressBars.set(position, holder.photoProgress);
            }


            // Every field below is read as a String, so a non-String value throws
            // ClassCastException.
            HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);

            final String photoURL = (String) map.get("visitorPhoto");
            final String visitorGender = (String) map.get("visitorGender");

            // An empty URL means there is no photo, and the gender default is set directly. Any
            // other URL is passed to the loader, which drives the photoListener callbacks.
            if (!photoURL.equals("")) {
                imageLoader.displayImage(photoURL, holder.photo, photoListener);
            } else {
                if (visitorGender.equals("M")) {
                    holder.photo.setImageResource(R.drawable.default_photo_male_visitor);
                } else if (visitorGender.equals("F")) {
                    holder.photo.setImageResource(R.drawable.default_photo_female_visitor);
                } else {
                    holder.photo.setImageResource(R.drawable.default_photo_male_visitor);
                }
            }

            final String visitorName = (String) map.get("visitorName");
            holder.visitorName.setText(visitorName);
            String visitDate = (String) map.get("visitDate");
            String visitTime = (String) map.get("visitTime");
            // Both date and time are uppercased and joined with a comma; for example, date "mon"
            // and time "9:05 am" give "MON, 9:05 AM".
            visitDate = visitDate.toUpperCase();
            String visitDateTime = visitDate + ", " + visitTime.toUpperCase();

            holder.visitDate.setText(visitDateTime);


            // The note is read under the key "PersonalNote", unlike the camel-cased keys above.
            final String personalNote = (String) map.get("PersonalNote");

            //in case the user want to see the personal note
            holder.notesButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LayoutInflater flater = LayoutInflater.from(context);
                    View dialogView = flater.inflate(R.layout.dialog_show_personal_note, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setView(dialogView);
                    // With cancelable set to false, back and outside taps do not close the dialog;
                    // only the OK button does.
                    builder.setCancelable(false);

                    Button btnOkay = (Button) dialogView.findViewById(R.id.btn_ok);


                    TextView tvName = (TextView) dialogView.findViewById(R.id.tv_name);
                    TextView tvNotes = (TextView) dialogView.findViewById(R.id.tv_notes);
                    ImageView imgPhoto = (ImageView) dialogView.findViewById(R.id.img_photo);
                    LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);

                    // The custom dialog and button backgrounds are applied only on Lollipop and
                    // later; older versions keep the layout's own backgrounds.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        layoutRoot.setBackgroundResource(R.drawable.common_dialog);
                        btnOkay.setBackgroundResource(R.drawable.common_dialog_button);
                    }


                    tvName.setText(visitorName);
                    tvNotes.setText(personalNote);

                    // Here the literal string "null" is also treated as no photo. The row binding
                    // above only checks for an empty string.
                    if (!photoURL.equals("") && !photoURL.equals("null")) {
                        imageLoader.displayImage(photoURL, imgPhoto);
                    } else {
                        if (visitorGender.equals("M")) {
                            imgPhoto.setImageResource(R.drawable.default_photo_male_visitor);
                        } else if (visitorGender.equals("F")) {
                            imgPhoto.setImageResource(R.drawable.default_photo_female_visitor);
                        } else {
                            imgPhoto.setImageResource(R.drawable.default_photo_male_visitor);
                        }
                    }

                    dialog = builder.create();

                    if (dialog.getWindow() != null) {
                        // A transparent window background lets the layout's own background shape
                        // show as the dialog's outline.
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }

                    dialog.show();

                    btnOkay.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The handler closes the dialog through the field, which holds the
                            // dialog just created, because the handler is attached within the same
                            // click.
                            dialog.dismiss();
                        }
                    });
                }
            });

            String status = (String) map.get("status");
            boolean needShowNote = false;

            // Both "O" and "I" set needShowNote to true, since "O" falls through into "I". Every
            // other status leaves it false.
            switch (status)
            {
                case "O":
                    needShowNote = true;
                case "I":
                    needShowNote = true;
                    break;
                default:
                    break;
            }

            // Only statuses A, P, R and C draw a status dot. For any other status the icon is
            // cleared, so a recycled row does not keep the dot of the row it showed before.
            switch (status)
            {
                case "A":
                case "P":
                case "R":
                case "C":

                    switch (status)
                    {
                        case "A":
                            // getColor returns a packed ARGB int, and String.valueOf keeps it as a
                            // decimal. Opaque colours have the top byte set, so the value is
                            // negative, for example -16711936 for opaque green, and parseInt
                            // accepts that.
                            statusColor = String.valueOf(this.context.getResources().getColor(R.color.status_approve_color));
                            break;
                        case "R":
                            statusColor = String.valueOf(this.context.getResources().getColor(R.color.status_reject_color));
                            break;
                        case "P":
                            statusColor = String.valueOf(this.context.getResources().getColor(R.color.status_pending_color));
                            break;
                        case "C":
                            // Status C uses the same reject colour as R.
                            statusColor = String.valueOf(this.context.getResources().getColor(R.color.status_reject_color));
                            break;
                    }

                    int width = 100;
                    int height = 100;

                    // A 100 by 100 bitmap with a circle of radius 50 centred at (50, 50) gives a
                    // dot that touches all four edges.
                    Bitmap bg = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
                    Canvas bgCanvas = new Canvas(bg);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(Integer.parseInt(statusColor));
                    bgCanvas.drawCircle(width / 2, height / 2, width / 2, paint);
                    // A new bitmap is created on every bind of an A, P, R or C row.
                    holder.statusIcon.setImageBitmap(bg);
                    break;
                default:
                    holder.statusIcon.setImageDrawable(null);
                    break;
            }

            if(needShowNote && !personalNote.equals("")) {
                holder.notesButton.setVisibility(View.VISIBLE);
            }
            else {
                holder.notesButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }


        // The row is returned even when binding threw part-way. Fields after the failing step keep
        // their inflated or recycled content.
        return vi;
    }

    /**
     * Class for holding row cell views.
     */
    private class ViewHolder {
        /**
         * Each holder keeps the views found once at inflation, so binding a recycled row avoids
         * repeated findViewById calls.
         */
        ImageView photo;
        ImageButton notesButton;
        ProgressBar photoProgress;
        TextView visitorName;
        TextView visitDate;
        ImageView statusIcon;
    }
}
