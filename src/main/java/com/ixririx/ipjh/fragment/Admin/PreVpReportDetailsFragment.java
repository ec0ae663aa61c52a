package com.ixririx.ipjh.fragment.Admin;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.entity.PreVp.PreVpReportDetails;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * One pre-VP inspection report: its summary and the way to its defect items, recommendation,
 * admin remarks and progress log.
 */
public class PreVpReportDetailsFragment extends Fragment {

    public static final String KEY_PRE_VP_ID = "pre_vp_id";
    public static final String KEY_PRE_VP_UNIT = "pre_vp_unit";
    public static final String KEY_TOKEN = "token";
    private static final String TAG = "PreVpReportDetailsFragment";
    private String token, preVpId, unit;
    private PreVpReportDetails details;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        if (getArguments() != null) {
            preVpId = getArguments().getString(KEY_PRE_VP_ID);
            unit = getArguments().getString(KEY_PRE_VP_UNIT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pre_vp_report_details, container, false);
        ((TextView) rootView.findViewById(R.id.toolbar_title)).setText(unit);
        rootView.findViewById(R.id.toolbar_back_btn).setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());
        rootView.findViewById(R.id.btn_cases).setOnClickListener(v -> {
            if (details == null) {
                return;
            }
            Bundle args = reportArgs();
            args.putString(PreVpItemDetailsFragment.PRE_VP_ID_KEY, preVpId);
            args.putSerializable(PreVpCaseListingFragment.CASES_BUNDLE_KEY, details.getCases());
            open(new PreVpCaseListingFragment(), args);
        });
        rootView.findViewById(R.id.btn_recommendation).setOnClickListener(v -> open(new PreVpRecommendationFragment(), reportArgs()));
        rootView.findViewById(R.id.btn_admin_remark).setOnClickListener(v -> {
            Bundle args = reportArgs();
            args.putString("type", "adminRemark");
            open(new PreVpAdminRemarkFragment(), args);
        });
        rootView.findViewById(R.id.btn_progress_update).setOnClickListener(v -> open(new PreVpProgressUpdateFragment(), reportArgs()));
        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.showMessageDialog(getActivity(), getString(R.string.no_internet_connection), false);
        } else if (!CommonUtilities.isDeviceCompatible()) {
            CommonUtilities.showMessageDialog(getActivity(), getString(R.string.lost_connection_to_host), false);
        } else {
            new GetDetailsTask().execute();
        }
        return rootView;
    }

    private Bundle reportArgs() {
        Bundle args = new Bundle();
        args.putString("fragment_from", TAG);
        args.putString(KEY_PRE_VP_ID, preVpId);
        args.putString(KEY_TOKEN, token);
        return args;
    }

    private void open(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, fragment).addToBackStack(TAG).commit();
    }

    private class GetDetailsTask extends AsyncTask<Void, Void, Void> {
        private PreVpReportDetails found;
        private String error;

        @Override
        protected void onPreExecute() {
            CommonUtilities.showLoadingDialog(getActivity(), getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            RequestParams params = new RequestParams();
            params.put("sAction", "getPreVpReportDetail");
            params.put("sToken", token);
            params.put("sApplication", "ANDROID");
            params.put("iPreVpId", preVpId);
            HashMap<String, Object> response = new WebService().invokeProjectService(params);
            error = response.get("error").toString();
            if (Boolean.parseBoolean(response.get("success").toString())) {
                try {
                    found = new PreVpReportDetails(new JSONObject(response.get("data").toString()));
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
            if (found == null) {
                CommonUtilities.showMessageDialog(getActivity(), error, false);
                return;
            }
            details = found;
            ((TextView) rootView.findViewById(R.id.tv_unit)).setText(details.getUnit());
            ((TextView) rootView.findViewById(R.id.tv_status)).setText(details.getPrevpStatus());
            ((TextView) rootView.findViewById(R.id.tv_total_case)).setText(details.getTotalCase());
            ((TextView) rootView.findViewById(R.id.tv_updated_by)).setText(details.getUpdatedBy());
            ((TextView) rootView.findViewById(R.id.tv_date)).setText(details.getModifiedTime());
        }
    }
}
