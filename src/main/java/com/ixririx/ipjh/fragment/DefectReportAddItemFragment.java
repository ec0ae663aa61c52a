package com.ixririx.ipjh.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Step 2 of a new defect report: opens the ticket for the unit and owner chosen in step 1, then
 * hands it on to the item screen, where items and photos are added and the ticket submitted.
 */
public class DefectReportAddItemFragment extends Fragment {

    private static final String TAG = "DefectReportAddItemFragment";
    private String token, fragmentFromRoot, propertyId, residentId, ownerType, personalName,
            ownerRelationship, reportLocation, locationRemark;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFromRoot = bundle.getString("fragment_from_root");
            propertyId = bundle.getString("property_id");
            residentId = bundle.getString("resident_id");
            ownerType = bundle.getString("owner_type");
            personalName = bundle.getString("personal_name");
            ownerRelationship = bundle.getString("owner_relationship");
            reportLocation = bundle.getString("report_location");
            locationRemark = bundle.getString("location_remark");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_defect_report_add_item, container, false);
        ((TextView) view.findViewById(R.id.toolbar_title)).setText(R.string.txt_add_defect);
        ((TextView) view.findViewById(R.id.tv_owner_name)).setText(personalName);
        ((TextView) view.findViewById(R.id.tv_location)).setText(locationRemark);
        view.findViewById(R.id.toolbar_back_btn).setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());
        view.findViewById(R.id.btn_next).setOnClickListener(v -> {
            if (!CommonUtilities.isNetworkAvailable(getActivity())) {
                CommonUtilities.showMessageDialog(getActivity(), getString(R.string.no_internet_connection), false);
            } else if (!CommonUtilities.isDeviceCompatible()) {
                CommonUtilities.showMessageDialog(getActivity(), getString(R.string.lost_connection_to_host), false);
            } else {
                new AddTicketTask().execute();
            }
        });
        return view;
    }

    private class AddTicketTask extends AsyncTask<Void, Void, Void> {
        private String ticketId, error;

        @Override
        protected void onPreExecute() {
            CommonUtilities.showLoadingDialog(getActivity(), getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            RequestParams params = new RequestParams();
            params.put("sAction", "addDefectTicket");
            params.put("sToken", token);
            params.put("iPropertyId", propertyId);
            params.put("iResidentId", residentId);
            params.put("sOwnerType", ownerType);
            params.put("sName", personalName);
            params.put("sOwnerRelationship", ownerRelationship);
            params.put("sReportLocation", reportLocation);
            params.put("sLocationRemark", locationRemark);
            HashMap<String, Object> response = new WebService().invokeProjectService(params);
            error = response.get("error").toString();
            if (Boolean.parseBoolean(response.get("success").toString())) {
                try {
                    ticketId = new JSONObject(response.get("data").toString()).getString("ticketId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            CommonUtilities.dismissProgressDialog();
            if (!isAdded()) {
                return;
            }
            if (ticketId == null) {
                CommonUtilities.showMessageDialog(getActivity(), error, false);
                return;
            }
            Fragment fragment = new DefectReportAddMoreItemFragment();
            Bundle args = new Bundle();
            args.putString("fragment_from", TAG);
            args.putString("fragment_from_root", fragmentFromRoot);
            args.putString("ticket_id", ticketId);
            fragment.setArguments(args);
            getActivity().getSupportFragmentManager().beginTransaction().hide(DefectReportAddItemFragment.this)
                    .add(R.id.frame_container, fragment).addToBackStack(TAG).commit();
        }
    }
}
