/*
 * Shows one description text in its own fragment page; newInstance stores it in the arguments
 * under "msg", and onCreateView reads it back before bindViews sets the text.
 */
package com.ixririx.ipjh.guest.ViewPager;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;

public class VpDetailDesc extends Fragment {

    private String description;
    private TextView descriptionView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.item_vp_desc, container, false);

        Bundle arg = getArguments();
        if (arg != null) {
            description = arg.getString("msg");
        }
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        descriptionView = view.findViewById(R.id.tv_desc);
        // A null, empty or "null" (any case) description shows "-" instead.
        if (!TextUtils.isEmpty(description) && !description.equalsIgnoreCase("null")) {
            descriptionView.setText(description);
        } else {
            descriptionView.setText("-");
        }
    }
    public static VpDetailDesc newInstance(String desc){
        VpDetailDesc vpDetailDesc = new VpDetailDesc();
        Bundle args = new Bundle();
        // Kept in the arguments bundle, which the fragment framework restores when it recreates
        // the fragment.
        args.putString("msg", desc);
        vpDetailDesc.setArguments(args);
        return vpDetailDesc;
    }

}
