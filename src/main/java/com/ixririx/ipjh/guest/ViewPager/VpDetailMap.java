/*
 * Shows one image in its own fragment page, loaded by Picasso from a URL that newInstance stores
 * in the arguments under "mapImageUrl" and onCreateView reads back before bindViews runs.
 */
package com.ixririx.ipjh.guest.ViewPager;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.ixririx.ipjh.R;

public class VpDetailMap extends Fragment {

    private ImageView mapView;
    private String imageUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.item_vp_map, container, false);

        Bundle arg = getArguments();

        // A null or empty bundle leaves imageUrl null, which bindViews treats as no image.
        if (arg != null && !arg.isEmpty()) {
            imageUrl = arg.getString("mapImageUrl");
        }

        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        mapView = view.findViewById(R.id.iv_map);
        // The default news drawable is shown while loading and again if loading fails; fit and
        // centerCrop scale the image to fill the ImageView bounds, cropping what overflows.
        if (!TextUtils.isEmpty(imageUrl) && !imageUrl.equalsIgnoreCase("null")) {
            Picasso.get()
                    .load(imageUrl)
                    .placeholder(R.drawable.icn_default_news)
                    .error(R.drawable.icn_default_news)
                    .fit()
                    .centerCrop()
                    .into(mapView);
        } else {
            // With no usable URL the default drawable is loaded with the same scaling, so both
            // cases show the same default image.
            Picasso.get()
                    .load(R.drawable.icn_default_news)
                    .fit()
                    .centerCrop()
                    .into(mapView);
        }
    }

    public static VpDetailMap newInstance(String image){
        VpDetailMap vpDetailMap = new VpDetailMap();
        Bundle args = new Bundle();
        args.putString("mapImageUrl", image);
        vpDetailMap.setArguments(args);
        return vpDetailMap;
    }
}
