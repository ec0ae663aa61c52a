/*
 * Binds rows of the daily visitor list from maps whose Photo value is an already decoded Bitmap
 * rather than a URL. Each call looks up the child views again. It shows either that bitmap or a
 * default chosen by Sex, sets the name and a formatted VisitTime, and for statuses A, P and R
 * draws a small colored circle into the status image. Because the photo is set synchronously, the
 * progress bar is always hidden.
 */
package com.ixririx.ipjh.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.helper.CircleImageView;
import com.ixririx.ipjh.utils.CommonUtilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomVisitorDailyAdapter extends SimpleAdapter {
    private Context context;
    public LayoutInflater inflater = null;


    public CustomVisitorDailyAdapter(Context context, List<? extends Map<String, ?>> data,
                               int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_visitor_daily_item, null);
        }

        // Values are typed Object because Photo holds a Bitmap while the other keys hold strings.
        HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
        Bitmap photo = (Bitmap)item.get("Photo");
        String name = (String) item.get("VisitorName");
        String time = (String) item.get("VisitTime");
        String command = (String) item.get("Status");

        CircleImageView photoImg = (CircleImageView) convertView.findViewById(R.id.civ_child_photo);
        ImageView statusImg = (ImageView)convertView.findViewById(R.id.iv_child_status);
        ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.pb_child_photo);
        TextView timeTv = (TextView) convertView.findViewById(R.id.tv_child_time);
        TextView nameTv = (TextView) convertView.findViewById(R.id.tv_child_name);
        String timeConverted = CommonUtilities.formatTime(time);

        if(photo != null){
            photoImg.setImageBitmap(photo);
        }else{
            String sex = (String) item.get("Sex");
            // Sex values other than F, including M, get the male default; a null Sex throws here.
            if(sex.equals("M")){
                photoImg.setImageResource(R.drawable.default_photo_male_visitor);
            }else if(sex.equals("F")){
                photoImg.setImageResource(R.drawable.default_photo_female_visitor);
            }else{
                photoImg.setImageResource(R.drawable.default_photo_male_visitor);
            }
        }

        // The image is set synchronously above, so the photo is always shown and the bar hidden,
        // on recycled rows too.
        photoImg.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        nameTv.setText(name);
        timeTv.setText(timeConverted);

        // The color int is carried as its decimal string and parsed back below; an opaque color
        // has alpha 0xFF, so the int is negative, for example 0xFF00FF00 is -16711936, and
        // parseInt keeps the sign.
        String color = "";
        switch (command) {
            case "A":
                color = String.valueOf(context.getResources().getColor(R.color.status_approve_color));
                break;
            case "P":
                color = String.valueOf(context.getResources().getColor(R.color.status_pending_color));
                break;

            case "R":
                color = String.valueOf(context.getResources().getColor(R.color.status_reject_color));
                break;
            // For any other status, statusImg is cleared on this view.
            default:
                // Only known statuses get a status dot
                statusImg.setImageDrawable(null);
                return convertView;
        }

        // Draw a filled circle in the status color
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Integer.parseInt(color));
        // A center of 50,50 with radius 50 makes the circle touch all four edges of the 100 by 100
        // bitmap.
        canvas.drawCircle(50, 50, 50, paint);
        statusImg.setImageBitmap(bitmap);

        return convertView;
    }
}
