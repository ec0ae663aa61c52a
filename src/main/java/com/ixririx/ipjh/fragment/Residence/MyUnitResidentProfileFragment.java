package com.ixririx.ipjh.fragment.Residence;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.DownloadImageTask;

/**
 * One resident of the owner's unit, opened from the unit's resident list with the row's values as
 * arguments (USER_NAME, EMAIL, USER_RELATION, USER_STATUS, USER_ACTIVATION_CODE, PHOTO). The
 * activation code shows only while the resident has not activated the account.
 */
public class MyUnitResidentProfileFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_unit_resident_profile, container, false);
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        ((TextView) view.findViewById(R.id.toolbar_title)).setText(args.getString("USER_NAME", ""));
        ((TextView) view.findViewById(R.id.tv_email)).setText(args.getString("EMAIL", ""));
        ((TextView) view.findViewById(R.id.tv_relationship)).setText(args.getString("USER_RELATION", ""));
        String status = args.getString("USER_STATUS", "");
        ((TextView) view.findViewById(R.id.tv_status)).setText(status);
        TextView codeView = view.findViewById(R.id.tv_activation_code);
        String code = args.getString("USER_ACTIVATION_CODE", "");
        codeView.setText(code);
        codeView.setVisibility(code.equals("") || code.equals("null") || status.equalsIgnoreCase("Active") ? View.GONE : View.VISIBLE);
        String photo = args.getString("PHOTO", "");
        if (!photo.equals("") && !photo.equals("null")) {
            new DownloadImageTask((ImageView) view.findViewById(R.id.img_photo)).execute(photo);
        }
        view.findViewById(R.id.toolbar_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return view;
    }
}
