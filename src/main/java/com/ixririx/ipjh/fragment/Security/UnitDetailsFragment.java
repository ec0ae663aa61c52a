package com.ixririx.ipjh.fragment.Security;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The guard's directory entry of one unit, opened from DirectoryStreetBlockFragment (unit as
 * "UnitNo") or SearchDirectoryFragment (unit as "Unit"): the unit, its home telephone (intercom)
 * and its residents ("Resident", a JSON array of {name, mobile}); a tap on a number dials it.
 */
public class UnitDetailsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unit_details, container, false);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String unit = args.getString("UnitNo", args.getString("Unit", ""));
        String blockStreet = args.getString("BlockStreet");
        ((TextView) view.findViewById(R.id.tv_unit_details_unit)).setText(TextUtils.isEmpty(blockStreet) ? unit : unit + ", " + blockStreet);

        final String homeTel = args.getString("HomeTel", "");
        TextView homeTelView = view.findViewById(R.id.tv_unit_details_home_tel);
        homeTelView.setText(getResources().getString(R.string.txt_contact_no) + ": " + (TextUtils.isEmpty(homeTel) ? "-" : homeTel));
        homeTelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dial(homeTel);
            }
        });

        final List<String> mobiles = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        try {
            JSONArray residents = new JSONArray(args.getString("Resident", "[]"));
            for (int i = 0; i < residents.length(); i++) {
                mobiles.add(residents.getJSONObject(i).optString("mobile"));
                rows.add(residents.getJSONObject(i).optString("name") + "  " + residents.getJSONObject(i).optString("mobile"));
            }
        } catch (JSONException e) {
            rows.clear();
        }
        ListView residentList = view.findViewById(R.id.lv_unit_details_residents);
        residentList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        residentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                dial(mobiles.get(position));
            }
        });

        view.findViewById(R.id.img_navigate_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return view;
    }

    private void dial(String number) {
        if (!TextUtils.isEmpty(number)) {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
        }
    }
}
