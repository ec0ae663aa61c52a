package com.ixririx.ipjh.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The admin's form for a new event (EventListingFragment's add buttons): name, description, start and
 * end, and whether residents register; sent as addEvent, then back to the listing.
 */
public class EventAddEditFragment extends Fragment {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm";

    private String token;
    private EditText nameInput, descInput, startInput, endInput;
    private CheckBox requiredRegCheck;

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
        View view = inflater.inflate(R.layout.fragment_event_add_edit, container, false);
        nameInput = view.findViewById(R.id.edt_event_name);
        descInput = view.findViewById(R.id.edt_event_desc);
        startInput = view.findViewById(R.id.edt_event_start);
        endInput = view.findViewById(R.id.edt_event_end);
        requiredRegCheck = view.findViewById(R.id.cb_required_reg);

        view.findViewById(R.id.toolbar_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        view.findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        return view;
    }

    /** The date and time typed in the input, or null after marking the input when it is not one. */
    private Date dateOf(EditText input) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME, Locale.ENGLISH);
        format.setLenient(false);
        try {
            return format.parse(input.getText().toString().trim());
        } catch (ParseException e) {
            input.setError(DATE_TIME);
            return null;
        }
    }

    private void submit() {
        if (TextUtils.isEmpty(nameInput.getText().toString().trim())) {
            nameInput.setError(getString(R.string.error_field_required));
            nameInput.requestFocus();
            return;
        }
        Date start = dateOf(startInput);
        Date end = dateOf(endInput);
        if (start == null || end == null) {
            return;
        }
        if (end.before(start)) {
            endInput.setError(getString(R.string.txt_event_end_before_start));
            return;
        }
        String[] from = startInput.getText().toString().trim().split(" ");
        String[] to = endInput.getText().toString().trim().split(" ");
        final RequestParams requestParams = new RequestParams();
        requestParams.put("sAction", "addEvent");
        requestParams.put("sToken", token);
        requestParams.put("sEventName", CommonUtilities.transformSecureValue(nameInput.getText().toString().trim()));
        requestParams.put("sEventDesc", CommonUtilities.transformSecureValue(descInput.getText().toString().trim()));
        requestParams.put("sStartDate", from[0]);
        requestParams.put("sStartTime", from[1]);
        requestParams.put("sEndDate", to[0]);
        requestParams.put("sEndTime", to[1]);
        requestParams.put("sRequiredReg", requiredRegCheck.isChecked() ? "Y" : "N");

        new AsyncTask<Void, Void, HashMap<String, Object>>() {
            @Override
            protected HashMap<String, Object> doInBackground(Void... voids) {
                return new WebService().invokeProjectService(requestParams);
            }

            @Override
            protected void onPostExecute(HashMap<String, Object> responseMap) {
                if (!isAdded()) {
                    return;
                }
                if (Boolean.parseBoolean(String.valueOf(responseMap.get("success")))) {
                    // EventListingFragment reloads on this broadcast.
                    getActivity().sendBroadcast(new Intent("com.ixririx.ipjh.refresh_event_listing").setPackage(getActivity().getPackageName()));
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    Toast.makeText(getActivity(), String.valueOf(responseMap.get("error")), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }
}
