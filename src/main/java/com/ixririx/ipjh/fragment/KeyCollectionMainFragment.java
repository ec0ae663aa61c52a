package com.ixririx.ipjh.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The staff key-collection hub (More › Key collection, the admin home's tile): loads the company's
 * booking settings and pending count (getKCAppointmentCount), then opens the booking calendar, which
 * needs enableBooking and advanceBookingDay, or the booking search.
 */
public class KeyCollectionMainFragment extends Fragment {

    private String token;
    private String enableBooking = "N";
    private String advanceBookingDay = "0";
    private TextView pendingText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_key_collection_main, container, false);
        pendingText = view.findViewById(R.id.tv_kc_pending);

        view.findViewById(R.id.toolbar_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        view.findViewById(R.id.tv_kc_calendar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("enableBooking", enableBooking);
                bundle.putString("advanceBookingDay", advanceBookingDay);
                open(new KeyCollectionCalendarFragment(), bundle);
            }
        });
        view.findViewById(R.id.tv_kc_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(new KeyCollectionSearchFragment(), new Bundle());
            }
        });

        new GetSettingsTask().execute();
        return view;
    }

    private void open(Fragment fragment, Bundle bundle) {
        fragment.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.frame_container, fragment)
                .hide(KeyCollectionMainFragment.this)
                .addToBackStack("KeyCollectionMainFragment")
                .commit();
    }

    private class GetSettingsTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... voids) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("sAction", "getKCAppointmentCount");
            requestParams.put("sToken", token);
            HashMap<String, Object> responseMap = new WebService().invokeProjectService(requestParams);
            try {
                if (Boolean.parseBoolean(String.valueOf(responseMap.get("success")))) {
                    return new JSONObject(responseMap.get("data").toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject data) {
            if (data == null || !isAdded()) {
                return;
            }
            enableBooking = data.optString("enableBooking", enableBooking);
            advanceBookingDay = data.optString("advanceBookingDay", advanceBookingDay);
            pendingText.setText(getString(R.string.txt_kc_pending_count, data.optString("PENDING", "0")));
        }
    }
}
