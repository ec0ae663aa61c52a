package com.ixririx.ipjh.fragment.Security;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.Tab_PageViewer.TabVisitorFragment;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

/**
 * Walk-in registration, visitor's details: name, mobile, ID and car plate, gender. Reached with the
 * visit chosen in the earlier steps (RegisterWalkInVisitorNew5's "Approve"), or from
 * VisitorProfileFragment's edit button (FRAGMENT_FROM_ROOT "vstPrfFrg") with the visitor's own
 * values. Submitting sends "addWalkInVisitor2", which registers and checks the visitor in.
 */
public class RegisterWalkInVisitorNew4 extends Fragment {

    private String addWalkInVisitorAction = "addWalkInVisitor2";
    private String token;
    private Bundle args = new Bundle();
    private EditText nameEdit, mobileEdit, idNoEdit, carPlateEdit;
    private RadioButton femaleRadio;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HashMap<String, String> user = new SessionManager(getActivity().getApplicationContext()).getUserDetails();
        token = user.get("token");
        if (getArguments() != null) {
            args = getArguments();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reg_walkin_visitor_new4, container, false);
        ((TextView) view.findViewById(R.id.tv_walkin_fragment_name)).setText(getResources().getString(R.string.txt_walk_in_registration));
        nameEdit = view.findViewById(R.id.et_walkin_visitor_name);
        mobileEdit = view.findViewById(R.id.et_walkin_visitor_mobile);
        idNoEdit = view.findViewById(R.id.et_walkin_visitor_id_no);
        carPlateEdit = view.findViewById(R.id.et_walkin_visitor_car_plate);
        femaleRadio = view.findViewById(R.id.rb_walkin_visitor_female);

        // idNoOrCarPlate from the first step is the car plate when the visitor came by car, else the ID.
        boolean withVehicle = "Y".equals(args.getString("withVehicle"));
        String inputNo = args.getString("idNoOrCarPlate", "");
        nameEdit.setText(args.getString("visitorName", ""));
        mobileEdit.setText(args.getString("visitorMobile", args.getString("qrVisitorMobile", "")));
        idNoEdit.setText(args.getString("visitorIdNumber", withVehicle ? args.getString("qrDrivingLicenseId", "") : inputNo));
        carPlateEdit.setText(args.getString("visitorCarPlate", withVehicle ? inputNo : ""));
        femaleRadio.setChecked("F".equalsIgnoreCase(args.getString("visitorGender", args.getString("qrVisitorGender"))));

        ((ImageButton) view.findViewById(R.id.img_navigate_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        ((Button) view.findViewById(R.id.btn_walkin_submit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        return view;
    }

    private void submit() {
        if (TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
            nameEdit.setError(getResources().getString(R.string.txt_field_required));
            return;
        }
        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
            return;
        }
        RequestParams params = new RequestParams();
        params.put("sAction", addWalkInVisitorAction);
        params.put("sToken", token);
        params.put("iVisitorId", args.getString("visitorId", ""));
        params.put("iResidentId", args.getString("residentId", ""));
        params.put("iPropertyId", args.getString("propertyId", ""));
        params.put("sVisitPurpose", args.getString("visitPurpose", ""));
        params.put("sTotalVisitor", args.getString("noOfVisitor", ""));
        params.put("sName", nameEdit.getText().toString().trim());
        params.put("sMobile", mobileEdit.getText().toString().trim());
        params.put("sGender", femaleRadio.isChecked() ? "F" : "M");
        params.put("sIdentityNo", idNoEdit.getText().toString().trim());
        params.put("sVehicleNo", carPlateEdit.getText().toString().trim());
        params.put("sWithVehicle", carPlateEdit.getText().toString().trim().isEmpty() ? "N" : "Y");
        new AddWalkInVisitorTask(params).execute();
    }

    private class AddWalkInVisitorTask extends AsyncTask<Void, Void, HashMap<String, Object>> {
        private final RequestParams params;

        AddWalkInVisitorTask(RequestParams params) {
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected HashMap<String, Object> doInBackground(Void... voids) {
            return new WebService().invokeProjectService(params);
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> response) {
            CommonUtilities.dismissProgressDialog();
            if (!isAdded()) {
                return;
            }
            if (!Boolean.parseBoolean(String.valueOf(response.get("success")))) {
                CommonUtilities.showMessageDialog(getActivity(), String.valueOf(response.get("error")), false);
                return;
            }
            String name = nameEdit.getText().toString().trim();
            if ("vstPrfFrg".equals(args.getString("FRAGMENT_FROM_ROOT"))) {
                Toast.makeText(getActivity(), getResources().getString(R.string.txt_update_successful), Toast.LENGTH_SHORT).show();
                getActivity().getSupportFragmentManager().popBackStack();
                return;
            }
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_visitor_checked_in).replace("[visitor_name]", name), Toast.LENGTH_SHORT).show();
            // The checked-in list opens on top, recorded under this step's name (see
            // VisitorCheckedInNewFragment's back button).
            Fragment tabs = new TabVisitorFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("PERVIOUS_TAB", 1);
            tabs.setArguments(bundle);
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, tabs).addToBackStack("RegisterWalkInVisitorNew4").commit();
        }
    }
}
