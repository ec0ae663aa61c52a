package com.ixririx.ipjh.fragment.Admin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.entity.PreVp.PreVpCase;

import java.util.ArrayList;

/** The defect items of a pre-VP report; each opens its details. */
public class PreVpCaseListingFragment extends Fragment {

    public static final String CASES_BUNDLE_KEY = "pre_vp_cases";
    private static final String TAG = "PreVpCaseListingFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pre_vp_case_listing, container, false);
        ArrayList<PreVpCase> cases = (ArrayList<PreVpCase>) getArguments().getSerializable(CASES_BUNDLE_KEY);
        ((TextView) view.findViewById(R.id.toolbar_title)).setText(R.string.txt_cases);
        view.findViewById(R.id.toolbar_back_btn).setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());
        view.findViewById(R.id.tv_no_record).setVisibility(cases.isEmpty() ? View.VISIBLE : View.GONE);
        ListView listView = view.findViewById(R.id.lv_cases);
        listView.setAdapter(new ArrayAdapter<PreVpCase>(getActivity(), R.layout.list_single_pre_vp_item_detail, R.id.tv_item_number, cases) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                PreVpCase preVpCase = getItem(position);
                ((TextView) row.findViewById(R.id.tv_item_number)).setText(preVpCase.getSequence());
                ((TextView) row.findViewById(R.id.tv_location)).setText(preVpCase.getLocation());
                ((TextView) row.findViewById(R.id.tv_priority)).setText(preVpCase.getPriority());
                ((TextView) row.findViewById(R.id.tv_status)).setText(preVpCase.getStatus());
                ((TextView) row.findViewById(R.id.tv_remark)).setText(preVpCase.getDescription());
                return row;
            }
        });
        listView.setOnItemClickListener((parent, v, position, id) -> {
            Fragment fragment = new PreVpItemDetailsFragment();
            Bundle args = new Bundle(getArguments());
            args.putSerializable(PreVpItemDetailsFragment.CASE_KEY, cases.get(position));
            fragment.setArguments(args);
            getActivity().getSupportFragmentManager().beginTransaction().hide(this)
                    .add(R.id.frame_container, fragment).addToBackStack(TAG).commit();
        });
        return view;
    }
}
