/*
 * Displays property development listings as RecyclerView rows, turning each
 * PojoDevelopmentListing's string fields into text, colours and an image, and hiding rows whose
 * data is missing. Values arrive as strings in which both an empty string and the literal text
 * "null" mean absent, so each field is checked for both before use. Prices pass through
 * formatPrice and formatCount to become short figures such as "1.5M", and the first attachment's
 * URL is loaded with Picasso. Taps reach one onItemClickListener as adapter positions, which index
 * into the same list that getListings returns and updateListings replaces.
 */
package com.ixririx.ipjh.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.ixririx.ipjh.Object.PojoDevListingAttachments;
import com.ixririx.ipjh.Object.PojoDevelopmentListing;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.guest.GuestHomeFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class DevelopmentListingAdapter extends RecyclerView.Adapter<DevelopmentListingAdapter.ListingHolder> {

    /**
     * The list the adapter draws from; getListings returns this same object and updateListings
     * swaps it, so positions passed to the listener index into it.
     */
    private ArrayList<PojoDevelopmentListing> listings;
    private onItemClickListener listener;
    private Context context;
    /**
     * Compared case-insensitively with GuestHomeFragment.ROLE_GUEST while binding; when it
     * matches, the favourite icon is hidden on the row.
     */
    private String role;
    /**
     * When non-empty and not the text "null", favourite state comes from each listing's string
     * flag instead of its boolean.
     */
    private String userFlag;

    public DevelopmentListingAdapter (Context ctx, ArrayList<PojoDevelopmentListing> lists, String role, String userFlag) {
        context = ctx;
        listings = lists;
        this.role = role;
        this.userFlag = userFlag;
    }

    /**
     * Divides by the largest power of 1000 not above the count and adds that power's suffix,
     * keeping at most one decimal. For 1500, exp is 1, giving 1.5 and 'k', so "1.5k". For 2500000,
     * exp is 2, giving "2.5M". Values below 1000, including zero and negatives, are returned as
     * plain digits.
     */
    private static String formatCount (long count) {
        if (count < 1000) return "" + count;
        int exp = (int) (Math.log(count) / Math.log(1000));
        return String.format("%s%c", new DecimalFormat("0.#").format(count / Math.pow(1000, exp)), "kMBTPE".charAt(exp-1));
    }

    /** A numeric price shortened by formatCount; any other text as given. */
    public static String formatPrice (String price) {
        try {
            // The cast to long drops any fraction before shortening, so "1234.9" becomes 1234 and
            // then "1.2k".
            return formatCount((long) Double.parseDouble(price));
        } catch (NumberFormatException e) {
            return price;
        }
    }

    /** A price as a number for sorting, or NaN (after every number) when it is not one. */
    public static double parsePrice (String price) {
        try {
            return Double.parseDouble(price);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * Looks up the row's views once per inflation so binding can skip findViewById, and routes the
     * row's two kinds of tap to the adapter's listener.
     */
    public class ListingHolder extends RecyclerView.ViewHolder {

        public TextView nameText, typeText, bedroomText, bathroomText, carparkText, priceText, areaText, statusText;
        public LinearLayout bedroomLayout, bathroomLayout, carparkLayout, typeLayout, priceLayout, areaLayout;
        public ImageView devImage, favIcon;

        public ListingHolder (View view) {
            super(view);

            nameText = view.findViewById(R.id.tv_dev_name);
            typeText = view.findViewById(R.id.tv_building_type);
            bedroomText = view.findViewById(R.id.tv_bedroom_amount);
            bathroomText = view.findViewById(R.id.tv_bathroom_amount);
            carparkText = view.findViewById(R.id.tv_carpark_amount);
            priceText = view.findViewById(R.id.tv_dev_price);
            areaText = view.findViewById(R.id.tv_dev_area);
            statusText = view.findViewById(R.id.tv_dev_status);
            devImage = view.findViewById(R.id.iv_dev);
            favIcon = view.findViewById(R.id.iv_fav);
            bedroomLayout = view.findViewById(R.id.ll_bedroom);
            bathroomLayout = view.findViewById(R.id.ll_bathroom);
            carparkLayout = view.findViewById(R.id.ll_carpark);
            typeLayout = view.findViewById(R.id.ll_bulding_type);
            priceLayout = view.findViewById(R.id.ll_price);
            areaLayout = view.findViewById(R.id.ll_dev_area);

            // A tap anywhere on the row reports onItemClick2, while the favourite icon has its own
            // listener below and reports onFavouriteClick instead.
            view.setOnClickListener(v -> onRowClick(v));
            favIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        // NO_POSITION occurs while the row is being removed or the data refreshed,
                        // so such taps are dropped instead of passing -1 on.
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onFavouriteClick(favIcon, position);
                        }
                    }
                }
            });
        }

        private void onRowClick(View view) {
            if (listener != null) {
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    listener.onItemClick2(pos);
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ListingHolder holder, int position) {

        PojoDevelopmentListing list = listings.get(position);

        // guests cannot mark favourites
        if (role.equalsIgnoreCase(GuestHomeFragment.ROLE_GUEST)) {
            holder.favIcon.setVisibility(View.GONE);
        }

        // assign
        String devArea = list.getLocation();
        String devName = list.getProjectName();
        String devType = list.getBuildingType();
        String devStatus = list.getStatus();
        String devBedroomFrom = list.getBedroomMin();
        String devBedroomTo = list.getBedroomMax();
        String devBathroomFrom = list.getBathroomMin();
        String devBathroomTo = list.getBathroomMax();
        String devCarparkFrom = list.getCarparkMin();
        String devCarparkTo = list.getCarparkMax();
        String devPrice = list.getPrice();
        String devCurrency = list.getCurrency();
        ArrayList<PojoDevListingAttachments> listAttachment = list.getAttachments();
        list.getCategoryName();
        boolean favListingBool = list.isFavourite();
        String favListingStr = list.getFavouriteFlag();
        String priceHighlight = list.getPriceHighlight();

        // favourite
        if (!TextUtils.isEmpty(userFlag) && !userFlag.equalsIgnoreCase("null")) {
            // A string flag of "Y", in any case, shows the filled icon; anything else, including
            // an empty flag, shows the empty icon.
            if (!TextUtils.isEmpty(favListingStr) && !favListingStr.equalsIgnoreCase("null")
                    && favListingStr.equalsIgnoreCase("Y")) {
                holder.favIcon.setImageResource(R.drawable.icn_favourite_on);
            } else {
                holder.favIcon.setImageResource(R.drawable.icn_favourite_off);
            }
        } else {
            // Without a user flag the listing's boolean decides. Each path sets an image, so a
            // recycled row never keeps the previous listing's icon.
            if (favListingBool) {
                holder.favIcon.setImageResource(R.drawable.icn_favourite_on);
            } else {
                holder.favIcon.setImageResource(R.drawable.icn_favourite_off);
            }
        }

        // A recycled holder may have had these rows hidden by an earlier listing, so all are made
        // visible first and hidden again below only where this listing lacks the data.
        holder.areaLayout.setVisibility(View.VISIBLE);
        holder.priceLayout.setVisibility(View.VISIBLE);
        holder.typeLayout.setVisibility(View.VISIBLE);
        holder.bedroomLayout.setVisibility(View.VISIBLE);
        holder.bathroomLayout.setVisibility(View.VISIBLE);
        holder.carparkLayout.setVisibility(View.VISIBLE);

        // area
        if (TextUtils.isEmpty(devArea) || devArea.equalsIgnoreCase("null")) {
            holder.areaLayout.setVisibility(View.GONE);
        } else {
            holder.areaText.setText(devArea);
        }

        // name
        if (!TextUtils.isEmpty(devName) && !devName.equalsIgnoreCase("null")) {
            holder.nameText.setText(devName);
        }

        // price
        if (TextUtils.isEmpty(devPrice) || devPrice.equalsIgnoreCase("null")) {
            holder.priceLayout.setVisibility(View.GONE);
        } else {
            // A price of "0" hides the price row instead of showing "RM 0". A numeric price is
            // shortened by formatCount, and any other text is shown as given.
            if (!devPrice.equalsIgnoreCase("0")) {
                // Without a usable currency the price is prefixed with "RM". For example "450000"
                // with no currency shows "RM 450k", and with currency "USD" shows "USD 450k".
                if (TextUtils.isEmpty(devCurrency) || devCurrency.equalsIgnoreCase("null")) {
                    String price = formatPrice(devPrice);
                    String set_price = "RM " + price;
                    holder.priceText.setText(set_price);
                } else {
                    String price = formatPrice(devPrice);
                    String set_price = devCurrency + " " + price;
                    holder.priceText.setText(set_price);
                }
            } else {
                holder.priceLayout.setVisibility(View.GONE);
            }
        }

        // price highlight
        if (TextUtils.isEmpty(priceHighlight) || priceHighlight.equalsIgnoreCase("null")) {
            // The colour is set in each branch so a red highlight from a previously bound listing
            // does not carry over; only "Y", in any case, turns the price red.
            holder.priceText.setTextColor(context.getResources().getColor(R.color.txt_subtitle_black_color));
        } else {
            if (priceHighlight.equalsIgnoreCase("Y")) {
                holder.priceText.setTextColor(context.getResources().getColor(R.color.dev_color_red_price));
            } else {
                holder.priceText.setTextColor(context.getResources().getColor(R.color.txt_subtitle_black_color));
            }
        }

        // type
        if (TextUtils.isEmpty(devType) || devType.equalsIgnoreCase("null")) {
            holder.typeLayout.setVisibility(View.GONE);
        } else {
            // The type is wrapped in parentheses, so "Condo" shows as "(Condo)".
            String type = "(" + devType + ")";
            holder.typeText.setText(type);
        }

        // bathroom
        if (TextUtils.isEmpty(devBathroomFrom) || devBathroomFrom.equalsIgnoreCase("null")) {
            holder.bathroomLayout.setVisibility(View.GONE);
        } else {
            // A range is shown only when both ends are present, as "2-3" for 2 and 3; a missing
            // upper end hides the row, and so does a range of exactly "0" to "0".
            if (!TextUtils.isEmpty(devBathroomTo) && !devBathroomTo.equalsIgnoreCase("null")) {
                String set_bathroom = devBathroomFrom + "-" + devBathroomTo;
                holder.bathroomText.setText(set_bathroom);
                if (devBathroomFrom.equalsIgnoreCase("0")  && devBathroomTo.equalsIgnoreCase("0")) {
                    holder.bathroomLayout.setVisibility(View.GONE);
                }
            } else {
                holder.bathroomLayout.setVisibility(View.GONE);
            }
        }

        // bedroom
        if (TextUtils.isEmpty(devBedroomFrom) || (devBedroomFrom.equalsIgnoreCase("null") || TextUtils.isEmpty(devBedroomTo) || devBedroomTo.equalsIgnoreCase("null"))) {
            holder.bedroomLayout.setVisibility(View.GONE);
        } else {
            // Reached only when both ends are present, as the condition above folds both
            // missing-end checks together; "0-0" is written but then hidden, as for bathrooms.
            String set_bedroom = devBedroomFrom + "-" + devBedroomTo;
            holder.bedroomText.setText(set_bedroom);
            if (devBedroomFrom.equalsIgnoreCase("0") && devBedroomTo.equalsIgnoreCase("0")) {
                holder.bedroomLayout.setVisibility(View.GONE);
            }
        }

        // carpark
        if (TextUtils.isEmpty(devCarparkFrom) || devCarparkFrom.equalsIgnoreCase("null")) {
            holder.carparkLayout.setVisibility(View.GONE);
        } else {
            // Carparks use the same rule as bathrooms: both ends needed, and "0" to "0" hides the
            // row.
            if (!TextUtils.isEmpty(devCarparkTo) && !devCarparkTo.equalsIgnoreCase("null")) {
                String set_carpark = devCarparkFrom + "-" + devCarparkTo;
                holder.carparkText.setText(set_carpark);
                if (devCarparkFrom.equalsIgnoreCase("0") && devCarparkTo.equalsIgnoreCase("0")) {
                    holder.carparkLayout.setVisibility(View.GONE);
                }
            } else {
                holder.carparkLayout.setVisibility(View.GONE);
            }
        }

        // status/label
        if (!TextUtils.isEmpty(devStatus) && !devStatus.equalsIgnoreCase("null")) {
            // Each known status code maps to its own label and tint: N, RM, CT, UC and SO. Any
            // other code leaves the label's text and tint as they were.
            switch (devStatus) {
                case "N" :
                    holder.statusText.setText(context.getResources().getString(R.string.txt_new));
                    holder.statusText.setBackgroundTintList(context.getResources().getColorStateList(R.color.dev_color_new));
                    break;
                case "RM" :
                    holder.statusText.setText(context.getResources().getString(R.string.txt_ready));
                    holder.statusText.setBackgroundTintList(context.getResources().getColorStateList(R.color.dev_color_ready));
                    break;
                case "CT" :
                    holder.statusText.setText(context.getResources().getString(R.string.txt_completed));
                    holder.statusText.setBackgroundTintList(context.getResources().getColorStateList(R.color.dev_color_completed));
                    break;
                case "UC" :
                    holder.statusText.setText(context.getResources().getString(R.string.txt_under_construct));
                    holder.statusText.setBackgroundTintList(context.getResources().getColorStateList(R.color.dev_color_under_construct));
                    break;
                case "SO" :
                    holder.statusText.setText(context.getResources().getString(R.string.txt_sold_out));
                    holder.statusText.setBackgroundTintList(context.getResources().getColorStateList(R.color.dev_color_sold_out));
                    break;
            }
        }

        // image
        if (listAttachment != null && !listAttachment.isEmpty()) {

            // Only the first attachment is used as the row's image.
            String headerImageStr = listAttachment.get(0).getUrl();

            if (!TextUtils.isEmpty(headerImageStr) && !headerImageStr.equalsIgnoreCase("null")) {

                // The placeholder shows while the download runs, and the same drawable replaces it
                // if loading fails.
                RequestCreator rs = Picasso.get().load(headerImageStr)
                        .placeholder(R.drawable.icn_default_news)
                        .error(R.drawable.icn_default_news);

                // fit() sizes the decoded image to the ImageView, waiting until the view is
                // measured, and centerCrop() fills it while cropping the overflow.
                rs.fit().centerCrop().into(holder.devImage);

            }

        } else {

            // A listing with no attachments shows the default drawable; loading it through Picasso
            // also cancels any earlier request still bound to this recycled view.
            RequestCreator rs = Picasso.get()
                    .load(R.drawable.icn_default_news);

            rs.fit().centerCrop().into(holder.devImage);
        }

    }

    @NonNull
    @Override
    public ListingHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        LayoutInflater li = LayoutInflater.from(context);
        // Passing the parent with attachToRoot false gives the row the RecyclerView's layout
        // parameters without adding it; RecyclerView adds it itself.
        View view = li.inflate(R.layout.item_development_listing, viewGroup, false);
        return new ListingHolder(view);
    }

    /**
     * Implemented by the screen that owns the adapter; both methods receive the adapter position
     * of the tapped row.
     */
    public interface onItemClickListener {
        void onItemClick2 (int pos);
        void onFavouriteClick (ImageView imageView, int pos);
    }

    /**
     * Until this is called, taps on rows and icons are ignored.
     */
    public void setOnItemClickListener (onItemClickListener lis) {
        listener = lis;
    }

    @Override
    public int getItemCount() {
        return listings.size();
    }

    /**
     * Replaces the whole list and redraws every row; the passed list itself is kept, so later
     * changes made to it elsewhere need another notify to appear.
     */
    public void updateListings (ArrayList<PojoDevelopmentListing> lists) {
        listings = lists;
        notifyDataSetChanged();
    }

    public ArrayList<PojoDevelopmentListing> getListings () {
        return listings;
    }
}
