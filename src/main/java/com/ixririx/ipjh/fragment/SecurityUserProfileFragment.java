package com.ixririx.ipjh.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
 * One guard's profile, opened from a guard list with the guard's user id in iUserID: getUser's
 * name, e-mail, mobile, nationality, ID and photo. Leaving it lets the list open a profile again
 * (the lists clear CommonUtilities.clickEnabled on a tap).
 */
public class SecurityUserProfileFragment extends Fragment {

    private TextView titleView, emailView, mobileView, nationalityView, idLicenseView;
    private ImageView logoCircleView;
    private View progressBar;
    private String token, guardUserId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        session.requireLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        guardUserId = getArguments() == null ? "" : getArguments().getString("iUserID", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_security_user_profile_new, container, false);
        titleView = view.findViewById(R.id.toolbar_title);
        emailView = view.findViewById(R.id.tv_email);
        mobileView = view.findViewById(R.id.tv_mobile);
        nationalityView = view.findViewById(R.id.tv_nationality);
        idLicenseView = view.findViewById(R.id.tv_id_license);
        logoCircleView = view.findViewById(R.id.img_logo_circle);
        progressBar = view.findViewById(R.id.pBar);
        view.findViewById(R.id.toolbar_icon).setVisibility(View.GONE);
        view.findViewById(R.id.ib_edit_profile).setVisibility(View.GONE);
        view.findViewById(R.id.ib_change_password).setVisibility(View.GONE);
        view.findViewById(R.id.toolbar_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        if (CommonUtilities.isNetworkAvailable(getActivity()) && CommonUtilities.isDeviceCompatible()) {
            new GetUser().execute();
        } else {
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CommonUtilities.clickEnabled = true;
    }

    private class GetUser extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... voids) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("sAction", "getUser");
            requestParams.put("sToken", token);
            requestParams.put("iCompanyUserId", guardUserId);
            Result result = new WebService().sendRequest(requestParams);
            return result.isSuccess() ? result.getDataObject() : null;
        }

        @Override
        protected void onPostExecute(JSONObject guard) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (guard == null || !isAdded()) {
                return;
            }
            titleView.setText(guard.optString("Name"));
            emailView.setText(guard.optString("Email"));
            mobileView.setText(guard.optString("Mobile"));
            nationalityView.setText(guard.optString("Nationality"));
            idLicenseView.setText(guard.optString("IdentityNo"));
            String photo = guard.optString("Photo");
            if (!photo.equals("") && !photo.equals("null")) {
                new DownloadImageTask(logoCircleView).execute(photo);
            } else {
                logoCircleView.setImageResource(R.drawable.default_photo_security_guard);
            }
        }
    }
}
