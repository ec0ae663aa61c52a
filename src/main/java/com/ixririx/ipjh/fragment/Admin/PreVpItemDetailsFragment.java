package com.ixririx.ipjh.fragment.Admin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.entity.PreVp.PreVpCase;

/**
 * One defect item of a pre-VP report, with the way to upload its rectification progress. Its keys
 * name the arguments the pre-VP item screens pass to each other.
 */
public class PreVpItemDetailsFragment extends Fragment {

    public static final String FRAGMENT_FROM_KEY = "fragment_from";
    public static final String LOCATION_KEY = "pre_vp_locations";
    public static final String PRE_VP_ID_KEY = "pre_vp_id";
    public static final String IS_NEW_REPORT_KEY = "is_new_report";
    public static final String PRE_VP_STATUS_KEY = "pre_vp_status";
    public static final String UNIT_KEY = "unit";
    static final String CASE_KEY = "pre_vp_case";
    private static final String TAG = "PreVpItemDetailsFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pre_vp_item_details, container, false);
        PreVpCase preVpCase = (PreVpCase) getArguments().getSerializable(CASE_KEY);
        String preVpId = getArguments().getString(PRE_VP_ID_KEY);
        String token = getArguments().getString(PreVpReportDetailsFragment.KEY_TOKEN);
        ((TextView) view.findViewById(R.id.toolbar_title)).setText(preVpCase.getSequence());
        ((TextView) view.findViewById(R.id.tv_location)).setText(preVpCase.getLocation());
        ((TextView) view.findViewById(R.id.tv_priority)).setText(preVpCase.getPriority());
        ((TextView) view.findViewById(R.id.tv_status)).setText(preVpCase.getStatus());
        ((TextView) view.findViewById(R.id.tv_description)).setText(preVpCase.getDescription());
        ((TextView) view.findViewById(R.id.tv_remark)).setText(preVpCase.getRemark());
        view.findViewById(R.id.toolbar_back_btn).setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());
        view.findViewById(R.id.btn_rectification_progress).setOnClickListener(v -> {
            Fragment fragment = new UploadRectificationProgressFragment();
            Bundle args = new Bundle();
            args.putString(UploadRectificationProgressFragment.fragmentFromKey, TAG);
            args.putString(UploadRectificationProgressFragment.tokenKey, token);
            args.putString(UploadRectificationProgressFragment.caseIdKey, preVpCase.getCaseId());
            args.putString(UploadRectificationProgressFragment.remarkKey, preVpCase.getRemark());
            args.putString(UploadRectificationProgressFragment.preVpIdKey, preVpId);
            args.putString(UploadRectificationProgressFragment.itemNumberKey, preVpCase.getSequence());
            args.putSerializable(UploadRectificationProgressFragment.attachmentKey, preVpCase.getAttachments());
            fragment.setArguments(args);
            getActivity().getSupportFragmentManager().beginTransaction().hide(this)
                    .add(R.id.frame_container, fragment).addToBackStack(TAG).commit();
        });
        return view;
    }
}
