/*
 * Shows a poll's rules as read-only text. onCreate reads the session's company id and token, then
 * reads the poll values from the arguments bundle into fields. onCreateView inflates the layout
 * and calls initViews, which fills the text views from those fields, and setListeners, which wires
 * the back button. The arguments must be read in onCreate before initViews runs, because initViews
 * only reads the stored fields.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.SessionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import com.loopj.android.http.RequestParams;

public class PollRulesFragment extends Fragment {

    private ImageButton backButton;
    private TextView fragmentNameView;
    private TextView expiredDateView;
    private TextView expiredTimeView;
    private TextView participantsView;
    private TextView minResponseView;
    private TextView minPercentageView;

    /**
     * These poll values come only from the arguments bundle; if none was passed, the strings stay
     * null and the ints stay 0.
     */
    private String pollingExpiry;
    private String participant;
    private int minimumResponse;
    private int winPercentage;

    private String token;

    SessionManager sessionManager;

    RequestParams request = new RequestParams();

    private String companyId = "";

    private String fragmentFrom = "";

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity());

        // Session values are read only when a user is logged in; otherwise companyId stays "" and
        // token stays null.
        if (sessionManager.isLoggedIn()) {
            sessionManager.requireLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            companyId = user.get("companyid");
            token = user.get("token");
        }

        // getInt returns 0 for a missing key, so an absent minimumResponse or winPercentage
        // displays as 0.
        Bundle bundle = getArguments();
        if (bundle != null){
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            pollingExpiry = bundle.getString("pollingExpiry");
            participant = bundle.getString("participant");
            minimumResponse = bundle.getInt("minimumResponse");
            winPercentage = bundle.getInt("winPercentage");
            Log.d("PollRulesFragment", "bundle: " + bundle);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_poll_rules, container, false);

        initViews(view);
        setListeners();

        return view;

    }

    public void initViews(View view){
        fragmentNameView = view.findViewById(R.id.tv_fragment_name);
        backButton = view.findViewById(R.id.img_navigate_back);
        expiredDateView = view.findViewById(R.id.tv_expired_date);
        expiredTimeView = view.findViewById(R.id.tv_expired_time);
        participantsView = view.findViewById(R.id.tv_participants);
        minResponseView = view.findViewById(R.id.tv_min_response);
        minPercentageView = view.findViewById(R.id.tv_min_percentage);

        fragmentNameView.setText(getResources().getString(R.string.txt_rules));
        minResponseView.setText(Integer.toString(minimumResponse));
        // The win percentage gets a percent sign appended, so a value of 60 displays as "60%".
        minPercentageView.setText(String.valueOf(winPercentage) + "%");

        // The expiry string must match the day, abbreviated month, four-digit year and 12-hour
        // time pattern. Locale.ENGLISH makes the month names and AM/PM markers parse and format
        // the same on any device locale.
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.ENGLISH);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

        try {
            Date expiredDate = dateTimeFormat.parse(pollingExpiry);
            String formattedDate = dateFormat.format(expiredDate);
            // The time, including its AM/PM marker, is upper-cased before display.
            String formattedTime = timeFormat.format(expiredDate).toUpperCase();

            expiredDateView.setText(formattedDate);
            expiredTimeView.setText(formattedTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The trimmed value must equal "ALL" exactly, case included; any other value shows the
        // owner-only label.
        if (participant.trim().equals("ALL")) {
            participantsView.setText(getResources().getString(R.string.txt_unit_owner_residents));
        } else {
            participantsView.setText(getResources().getString(R.string.txt_only_unit_owner));
        }
    }

    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

}
