package com.ixririx.ipjh.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.Result;
import com.ixririx.ipjh.utils.RequestParams;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DownloadImageTask;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The neighbourhood's profile (More › Profile): its name, property type and logo from getCompany.
 * The caller argument names the screen that opened it; back returns there.
 */
public class NeighbourhoodInformationFragmentNew extends Fragment {

    private TextView titleView, nameView, propertyTypeView;
    private ImageView logoView;
    private ProgressBar progressBar;
    private String token, condoId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        session.requireLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        condoId = user.get("condoid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_neighbourhood_information, container, false);
        titleView = view.findViewById(R.id.toolbar_title);
        titleView.setText(getResources().getString(R.string.txt_neighbourhood_profile));
        nameView = view.findViewById(R.id.tv_company_name);
        propertyTypeView = view.findViewById(R.id.tv_property_type);
        logoView = view.findViewById(R.id.img_logo);
        progressBar = view.findViewById(R.id.pBar);
        ImageButton back = view.findViewById(R.id.toolbar_back_btn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        if (CommonUtilities.isNetworkAvailable(getActivity()) && CommonUtilities.isDeviceCompatible()) {
            new GetCompanyDetail().execute();
        } else {
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
        return view;
    }

    private class GetCompanyDetail extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... voids) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("sAction", "getCompany");
            requestParams.put("sToken", token);
            requestParams.put("iCompanyId", condoId);
            Result result = new WebService().sendRequest(requestParams);
            return result.isSuccess() ? result.getDataObject() : null;
        }

        @Override
        protected void onPostExecute(JSONObject company) {
            progressBar.setVisibility(View.GONE);
            if (company == null || !isAdded()) {
                return;
            }
            nameView.setText(company.optString("CompanyName"));
            String propertyType = company.optString("PropertyType");
            propertyTypeView.setText(propertyType.equals("LANDED") ? R.string.txt_landed : R.string.txt_high_rise);
            String logo = company.optString("Logo");
            if (!logo.equals("")) {
                new DownloadImageTask(logoView).execute(logo);
            } else if (propertyType.equals("LANDED")) {
                logoView.setImageResource(R.drawable.icn_neighbourhood_landed);
            } else {
                logoView.setImageResource(R.drawable.icn_neighbourhood_highrise);
            }
        }
    }
}
