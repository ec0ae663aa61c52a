/*
 * Binds each current visit row from a map of strings: the resident photo or a gender default, an
 * upper-cased date and time line, a coloured status dot, and a QR button. The button's visibility
 * depends on status, registration form type and visitor type. getView creates or recycles a row
 * through a ViewHolder, stores the position on the photo and the row's progress bar in
 * progressBars, then starts an image load that imageLoadListener tracks by that position.
 * statusColor is adapter-wide state written by the status switch and parsed right after.
 */
package com.ixririx.ipjh.adapter;

import com.nostra13.universalimageloader.core.assist.FailReason;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.qrcode.QRCodeEncoder;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

public class MyVisitsAdapter extends SimpleAdapter {

    private Context context;

    private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    public LayoutInflater inflater = null;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Indexed by row position, each entry is the bar of the row that last bound that position;
     * positions never bound hold null.
     */
    private ArrayList<ProgressBar> progressBars = new ArrayList<ProgressBar>();

    /**
     * Written as the decimal string of an ARGB int by the status switch in getView and parsed back
     * in the same call; all rows share it.
     */
    private String statusColor = "#fffffff";

    /**
     * The caller must pass an ArrayList, or the cast throws ClassCastException; SimpleAdapter's
     * getItem reads rows from the same list.
     */
    public MyVisitsAdapter(Context c, List<? extends Map<String, ?>> items, int res, String[] from, int[] to) {
        super(c, items, res, from, to);

        this.context = c;
        this.items = (ArrayList<HashMap<String, Object>>) items;
        this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns the recycled row or a newly inflated one, with every view rebound because a recycled
     * row still carries the previous position's content. The outer catch ignores any exception, so
     * a row is returned with only the parts set before the throw.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View l = null;
        ViewHolder holder;
        l = convertView;

        try {
            if (convertView == null) {
                l = inflater.inflate(R.layout.list_single_resident_visitor_item, null);

                holder = new ViewHolder();

                holder.photo = ((ImageView) l.findViewById(R.id.img_photo));
                holder.progressBar = ((ProgressBar) l.findViewById(R.id.pb_photo));

                holder.visitorName = ((TextView) l.findViewById(R.id.tv_visitor_name));
                holder.visitDate = ((TextView) l.findViewById(R.id.tv_visit_date));
                holder.notesButton = (ImageButton) l.findViewById(R.id.img_notes);

                holder.statusIcon = ((ImageView) l.findViewById(R.id.iv_status));

                l.setTag(holder);

                // The photo's tag holds the row index so the image listener can find its progress bar
                holder.photo.setTag(position);
                while (progressBars.size() <= position) progressBars.add(null);
                progressBars.set(position, holder.progressBar);

            } else {

                holder = (ViewHolder) l.getTag();

                // A recycled row's photo tag and bar follow the position it now shows.
                holder.photo.setTag(position);
                while (progressBars.size() <= position) progressBars.add(null);
                // The padding loop above appends nulls until the index exists; for position 3 and
                // size 1, slots 1 to 3 are added before set.
                progressBars.set(position, holder.progressBar);

            }

            // The values below are cast to String, so a value of another type throws and ends
            // binding through the outer catch.
            HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);

            final String photoURL = (String) item.get("residentPhoto");
            String gender = (String) item.get("residentGender");
            final String qrCodeText = (String) item.get("qrCode");

            // A null photoURL or null gender throws here. An empty URL uses a default photo:
            // female only for "F", male for "M" and for any other code.
            if (!photoURL.equals(""))
                imageLoader.displayImage(photoURL, holder.photo, imageLoadListener);
            else{
                 
                if (gender.equals("M") || !gender.equals("F")) {
                    holder.photo.setImageResource(R.drawable.default_photo_male_user);
                } else {
                    holder.photo.setImageResource(R.drawable.default_photo_female_user);
                }
                 
            }

            String name = (String) item.get("residentName");

            holder.visitorName.setText(name);
            String date = (String) item.get("visitDate");
            String time = (String) item.get("visitTime");

            // A null date or time throws here. For date "today" and time "9:30 am", the text
            // becomes "TODAY, 9:30 AM".
            String visitDateTime = date.toUpperCase() + ", " + time.toUpperCase();
            holder.visitDate.setText(visitDateTime);

            // The listener is replaced on every bind so that a recycled row encodes its current
            // item's code, captured in the final qrCodeText.
            holder.notesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String value = qrCodeText;
                    QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(value,null,"TEXT_TYPE", BarcodeFormat.QR_CODE.toString(),500);
                    Bitmap bitmap = null;
                    try{
                        // On WriterException the trace is printed and the dialog still opens,
                        // previewing a null bitmap.
                        bitmap = qrCodeEncoder.encodeAsBitmap();
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }

                    // A translucent, untitled dialog that closes on back, on a touch outside it,
                    // or on its close button.
                    final Dialog dialog = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setContentView(R.layout.dialog_image_preview);

                    Button dialogButton = (Button) dialog.findViewById(R.id.btnIvClose);
                    ImageView previewImage = dialog.findViewById(R.id.iv_preview_image);

                    previewImage.setImageBitmap(bitmap);

                    dialogButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            });

            String status = (String) item.get("status");
            String regFormType = (String) item.get("regFormType");
            String visitorType = (String) item.get("visitorType");

            // Switching on a null status throws and the outer catch ends binding. Only "A", "P",
            // "R" and "C" get a dot; any other status, such as "I", takes the default branch.
            switch (status) {
                case "A":
                case "P":
                case "R":
                case "C": {
                    switch (status) {
                        case "A":
                            statusColor = String.valueOf(context.getResources().getColor(R.color.status_approve_color));
                            break;
                        case "P":
                            statusColor = String.valueOf(context.getResources().getColor(R.color.status_pending_color));
                            break;
                        case "R":
                            statusColor = String.valueOf(context.getResources().getColor(R.color.status_reject_color));
                            break;
                        case "C":
                            // Cancelled visits use the same reject colour as "R".
                            statusColor = String.valueOf(context.getResources().getColor(R.color.status_reject_color));
                            break;
                    }

                    // Draw a filled circle in the status colour as the status icon
                    Bitmap mDynamicIcon = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                    Canvas canvas1 = new Canvas(mDynamicIcon);

                    Paint dotAttribute = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // getColor gives an ARGB int that can be negative; String.valueOf kept the
                    // minus sign, so parseInt returns the same value.
                    dotAttribute.setColor(Integer.parseInt(statusColor));
                    // A radius of 50 centred at (50, 50) fills the 100 by 100 bitmap edge to edge.
                    canvas1.drawCircle(50, 50, 50, dotAttribute);
                    holder.statusIcon.setImageBitmap(mDynamicIcon);

                    break;
                }
                default:
                    // Clearing the icon removes a dot left on a recycled row by an earlier
                    // position.
                    holder.statusIcon.setImageDrawable(null);
                    break;
            }

            holder.notesButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icn_qrcode_blue));

            // For approved or checked-in visits the QR button depends on the form and visitor type
            if(status.equals("A") || status.equals("I")){
                // PRE-REG shows the button for NEIGHBOUR and VISITOR, while INVITE and WALK-IN
                // hide it for those same two types.
                if(regFormType.equals("PRE-REG")) {
                    if (visitorType.equals("NEIGHBOUR")) {
                        holder.notesButton.setVisibility(View.VISIBLE);
                    } else if (visitorType.equals("VISITOR")) {
                        holder.notesButton.setVisibility(View.VISIBLE);
                    }
                } else if(regFormType.equals("INVITE") || regFormType.equals("WALK-IN")) {
                    if(visitorType.equals("NEIGHBOUR") || visitorType.equals("VISITOR")) {
                        holder.notesButton.setVisibility(View.GONE);
                    }
                }
            } else {
                // Every status other than "A" and "I" hides the button.
                holder.notesButton.setVisibility(View.GONE);
            }

        } catch (Exception ex) {

        }

        return l;
    }

    /**
     * Holds a row's child views so a recycled row needs no findViewById calls; it is kept as the
     * row's tag.
     */
    private class ViewHolder {
        ImageView photo;
        ProgressBar progressBar;

        TextView visitorName;
        TextView visitDate;

        ImageView statusIcon;

        ImageButton notesButton;
    }

    /**
     * Shared by every row's image load. Each callback turns the ImageView tag back into a position
     * and uses it to find that row's bar in progressBars, so the tag must be set before
     * displayImage runs.
     */
    private ImageLoadingListener imageLoadListener = new ImageLoadingListener() {

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {

            ImageView imageView = (ImageView) view;
            int position = (int) imageView.getTag();

            String photoURL = (String) ((HashMap<String, Object>) getItem(position)).get("residentPhoto");
            imageView.setImageBitmap(bitmap);

            ProgressBar progressBar = progressBars.get(position);

            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);


        }

        @Override
        public void onLoadingStarted(String s, View view) {

            ImageView imageView = (ImageView) view;
            int position = (int) imageView.getTag();

            ProgressBar progressBar = progressBars.get(position);

            imageView.setVisibility(View.GONE);
            // During a load the photo is hidden and the bar is shown; completion, failure and
            // cancellation each swap them back.
            progressBar.setVisibility(View.VISIBLE);


        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
            ImageView imageView = (ImageView) view;
            int position = (int) imageView.getTag();

            try {
                // An out-of-range position or a null gender is caught and logged, and the
                // visibility reset below still runs.
                String gender = (String) ((HashMap<String, Object>) getItem(position)).get("residentGender");

                if (gender.equals("M")) {
                    imageView.setImageResource(R.drawable.default_photo_male_user);
                } else if (gender.equals("F")) {
                    imageView.setImageResource(R.drawable.default_photo_female_user);
                } else {
                    imageView.setImageResource(R.drawable.default_photo_male_user);
                }
            } catch(Exception e){
                Log.wtf("Tobin", "Error :" + e.getMessage());
            }

            ProgressBar progressBar = progressBars.get(position);
            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

        }

        @Override
        public void onLoadingCancelled(String s, View view) {

            // Cancellation leaves the image unchanged but makes the view visible and hides the
            // bar.
            ImageView imageView = (ImageView) view;
            int position = (int) imageView.getTag();
            ProgressBar progressBar = progressBars.get(position);

            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

        }
    };

}
