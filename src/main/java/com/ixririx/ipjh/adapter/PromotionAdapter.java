/*
 * Binds promotions to ListView rows. Each row shows a Glide-loaded banner with a cross-fade, a
 * title (or "-"), and a date range converted from yyyy-MM-dd to dd MMMM yyyy. The date line is
 * hidden when the start date is missing. Rows are reused through a ViewHolder kept in the row's
 * tag, so every branch resets what an earlier promotion may have left in the row. Exceptions
 * during binding go to CommonUtilities.logException under the class name.
 */
package com.ixririx.ipjh.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.entity.ELoyalty.PromotionList;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DateUtils;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import timber.log.Timber;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class PromotionAdapter extends BaseAdapter {

    /**
     * The simple class name, used as the log tag when binding fails.
     */
    private final static String TAG = PromotionAdapter.class.getSimpleName();

    private Context context;
    private ArrayList<PromotionList> promotions;
    public LayoutInflater inflater = null;
    private String filter;
    private ArrayList<String> selectedItems = new ArrayList<>(), selectedIds = new ArrayList<>();

    public PromotionAdapter(Context context, ArrayList<PromotionList> promotions) {
        this.context = context;
        this.promotions = promotions;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public PromotionList getItem(int position) {
        return promotions.get(position);
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    @Override
    public int getCount() {
        // Logs on every call, and the ListView calls getCount often during layout.
        Timber.d("how many: %s", String.valueOf(promotions.size()));
        return promotions.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        try {
            if (convertView == null) {
                // Inflated with no parent, so the layout root's params are not applied.
                convertView = inflater.inflate(R.layout.single_promotion, null);
                holder = new ViewHolder();

                holder.contentLayout = convertView.findViewById(R.id.ll_promotion_content);
                holder.photoView = convertView.findViewById(R.id.iv_promotion);
                holder.titleView = convertView.findViewById(R.id.tv_promo_title);
                holder.dateView = convertView.findViewById(R.id.tv_promo_date);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PromotionList promotionList = getItem(position);

            // Without a banner, any pending load is cancelled and the image of an earlier
            // promotion is cleared from a recycled row.
            if (TextUtils.isEmpty(promotionList.getBanner()) ||
                    promotionList.getBanner().equalsIgnoreCase("null")) {
                Glide.with(context).clear(holder.photoView);
                holder.photoView.setImageDrawable(null);
            } else {
                // Glide cancels any earlier request tied to this ImageView before starting this
                // one, so a fast-scrolled row won't show an earlier promotion's banner.
                Glide.with(context)
                        .load(promotionList.getBanner())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .centerCrop().into(holder.photoView);
            }

            // An empty title and the literal "null" both show "-".
            if (TextUtils.isEmpty(promotionList.getTitle()) ||
                    promotionList.getTitle().equalsIgnoreCase("null")) {
                holder.titleView.setText("-");
            } else {
                holder.titleView.setText(promotionList.getTitle());
            }

            if (TextUtils.isEmpty(promotionList.getStartDate()) ||
                    promotionList.getStartDate().equalsIgnoreCase("null")) {
                holder.dateView.setVisibility(View.GONE);
            } else {
                // A recycled row may have had its date hidden
                holder.dateView.setVisibility(View.VISIBLE);

                String strDateFrom = promotionList.getStartDate();
                // An end date that is missing or "null" stays empty. The empty string is still
                // passed to the converter, so what prints after " - " depends on DateUtils.
                String strDateTo = "";

                if (!TextUtils.isEmpty(promotionList.getEndDate()) &&
                        !promotionList.getEndDate().equalsIgnoreCase("null")) {
                    strDateTo = promotionList.getEndDate();
                }

                // Both ends are converted from year-month-day to a day, full month name and year
                // form, then joined with " - ".
                holder.dateView.setText(DateUtils.convertDateFormat("yyyy-MM-dd", "dd MMMM yyyy", strDateFrom) + " - " + DateUtils.convertDateFormat("yyyy-MM-dd", "dd MMMM yyyy", strDateTo));
            }
        } catch (Exception e) {
            // A failure leaves the row partly bound, and the row is still returned.
            CommonUtilities.logException(TAG, e);
        }
        return convertView;
    }

    /**
     * Held in the row's tag so a recycled row reuses its looked-up views.
     */
    private class ViewHolder {

        private LinearLayout contentLayout;

        private ImageView photoView;

        private TextView titleView;
        private TextView dateView;
    }
}
