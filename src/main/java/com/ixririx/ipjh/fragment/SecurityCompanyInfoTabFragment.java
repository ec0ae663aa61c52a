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
import com.ixririx.ipjh.entity.SecurityCompany;
import com.ixririx.ipjh.fragment.Admin.EditSecurityCompanyFragment;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DownloadImageTask;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;


import java.util.HashMap;

/**
 * The security company tab of the admin's Security screen (TabSecurityCompanyInfoFragment): the
 * company record from getSecurityCompany2; owner and staff open EditSecurityCompanyFragment
 * with it from the edit icon.
 */
public class SecurityCompanyInfoTabFragment extends Fragment {

    private TextView nameView, telephoneView, addressView, regNoView, guardHouseView;
    private ImageView logoView;
    private ImageButton editButton;
    private ProgressBar progressBar;
    private String token, userType;
    private SecurityCompany securityCompany;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        session.requireLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_security_view_security_company, container, false);
        view.findViewById(R.id.toolbar_back_btn).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.toolbar_title)).setText(getResources().getString(R.string.txt_security_company_profile2));
        nameView = view.findViewById(R.id.tv_company_name);
        telephoneView = view.findViewById(R.id.tv_company_telephone);
        view.findViewById(R.id.tv_company_email).setVisibility(View.GONE);
        addressView = view.findViewById(R.id.tv_company_address);
        regNoView = view.findViewById(R.id.tv_company_reg_no);
        guardHouseView = view.findViewById(R.id.tv_company_no_security);
        logoView = view.findViewById(R.id.img_logo);
        progressBar = view.findViewById(R.id.pBar);
        view.findViewById(R.id.img_call).setVisibility(View.GONE);
        view.findViewById(R.id.img_location).setVisibility(View.GONE);
        editButton = view.findViewById(R.id.toolbar_icon);
        editButton.setVisibility(View.GONE);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new EditSecurityCompanyFragment();
                Bundle args = new Bundle();
                args.putSerializable("securityCompanyObj", securityCompany);
                fragment.setArguments(args);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fragment).addToBackStack("SecurityCompanyInfoTabFragment").commit();
            }
        });

        if (CommonUtilities.isNetworkAvailable(getActivity()) && CommonUtilities.isDeviceCompatible()) {
            new GetSecurityCompany().execute();
        } else {
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
        return view;
    }

    private class GetSecurityCompany extends AsyncTask<Void, Void, SecurityCompany> {

        @Override
        protected SecurityCompany doInBackground(Void... voids) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("sAction", "getSecurityCompany2");
            requestParams.put("sToken", token);
            Result result = new WebService().sendRequest(requestParams);
            return result.isSuccess() && result.getDataObject() != null ? new SecurityCompany(result.getDataObject()) : null;
        }

        @Override
        protected void onPostExecute(SecurityCompany company) {
            progressBar.setVisibility(View.GONE);
            if (company == null || !isAdded()) {
                return;
            }
            securityCompany = company;
            nameView.setText(company.getCompanyName());
            telephoneView.setText(company.getOfficeTelephone(false));
            addressView.setText(company.getFullAddress());
            regNoView.setText(company.getCompanyRegNo(false));
            guardHouseView.setText(company.getGuardHouseTel1(false) + "\n" + company.getGuardHouseTel2(false));
            if (!company.getLogoUrl().equals("")) {
                new DownloadImageTask(logoView).execute(company.getLogoUrl());
            } else {
                logoView.setImageResource(R.drawable.default_security_logo);
            }
            if ("OWNER".equals(userType) || "STAFF".equals(userType)) {
                editButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
