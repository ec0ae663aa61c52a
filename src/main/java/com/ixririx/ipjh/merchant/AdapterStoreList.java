/*
 * Binds a list of store records to recycled RecyclerView cells, one cell per record. Each cell is
 * inflated from the store list layout, and its views are looked up once in ViewHolder.
 * onBindViewHolder then fills them from the record at that position: HTML-decoded name and
 * address, distance with a Km suffix, a featured badge, a store image and logo loaded by Glide
 * from the merchant base URL, and a star rating.
 */
package com.ixririx.ipjh.merchant;

import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.merchant_getset.Storegetset;
import com.ixririx.ipjh.utils.CommonUtilities;

import java.util.ArrayList;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class AdapterStoreList extends RecyclerView.Adapter<AdapterStoreList.ViewHolder> {

    private int itemsPerPage = 5;
    /**
     * Held by reference, not copied. The adapter shows whatever this list holds when RecyclerView
     * next asks for the count or binds a cell.
     */
    private ArrayList < Storegetset > stores;
    /**
     * Used only as the Glide scope for store images and logos.
     */
    private FragmentActivity fragment;

    public AdapterStoreList(FragmentActivity fragment, ArrayList<Storegetset> stores) {
        this.stores = stores;
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        return stores.size();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        View view = mInflater.inflate(R.layout.cell_home_storelist, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Storegetset storegetset = stores.get(position);
        holder.nameView.setText(Html.fromHtml(storegetset.getName()));
        holder.addressView.setText(Html.fromHtml(storegetset.getAddress()));
        // Distance is shown as given plus the unit, with no space: "2.5" becomes "2.5Km".
        holder.distanceView.setText(storegetset.getDistance() + "Km");

        // Both branches set visibility because cells are reused, so a badge left visible for an
        // earlier featured store must be hidden again. Only the exact string "1" counts as
        // featured, and INVISIBLE keeps the badge's space in the layout.
        if (!storegetset.getFeatured().equals("1")) {
            holder.featuredView.setVisibility(View.INVISIBLE);
        } else {
            holder.featuredView.setVisibility(View.VISIBLE);
        }

        // Spaces in file names are escaped for the URL, so "my shop.jpg" becomes "my%20shop.jpg".
        String s = storegetset.getThumbnail().replace(" ", "%20");
        String path = CommonUtilities.merchantUrl + "/uploads/images/store/" + s;
        Glide.with(fragment).load(path).apply(new RequestOptions()).into(holder.imageView);

        s = storegetset.getStoreLogo().replace(" ", "%20");
        path = CommonUtilities.merchantUrl + "/uploads/images/store/logo/" + s;
        Log.d("Logo: ", "" + path);
        Glide.with(fragment).load(path).apply(new RequestOptions()).into(holder.logoView);


        holder.ratingView.setFocusable(false);
        // The rating must be a numeric string such as "4.5"; any other text makes parseFloat throw
        // NumberFormatException.
        holder.ratingView.setRating(Float.parseFloat(storegetset.getRating()));
        holder.ratingView.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                Log.d("rate", "" + v);
            }
        });

    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        public TextView nameView;
        public TextView addressView;
        public TextView distanceView;
        public ImageView featuredView;
        public ImageView imageView;
        public ImageView logoView;
        public RatingBar ratingView;

        public ViewHolder(View view){
            super(view);

            // Views are found once per inflated cell here, so binding does not search the view
            // tree again.
            nameView = (TextView) view.findViewById(R.id.storeName);
            addressView = (TextView) view.findViewById(R.id.storeAddress);
            distanceView = (TextView) view.findViewById(R.id.storeDistance);
            featuredView = (ImageView) view.findViewById(R.id.storeFeatured);
            imageView = (ImageView) view.findViewById(R.id.storeImage);
            logoView = (ImageView) view.findViewById(R.id.storeLogo);
            ratingView = (RatingBar) view.findViewById(R.id.ratingBar);
        }

    }

}
