package com.ixririx.ipjh.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.Admin.EventDetailGalleryFragment;
import com.ixririx.ipjh.fragment.Admin.EventSendNoticeFragment;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * One event (getEventDetail): its name, dates, status and description, and the pages of the event:
 * notices, participants, gallery, inquiries (each opens its replies) and, for an admin, sending a
 * notice. Arguments: EventId (String), FRAGMENT_FROM, FRAGMENT_FROM_ROOT.
 */
public class EventDetailsFragment extends Fragment {

    private String token, userType, eventId = "", fragmentFromRoot = "";
    private boolean isAdmin;
    private JSONObject event;
    private TextView nameText, dateText, statusText, descText;
    private LinearLayout inquiriesLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        isAdmin = "OWNER".equalsIgnoreCase(userType) || "STAFF".equalsIgnoreCase(userType)
                || "COMMITTEE".equalsIgnoreCase(userType) || "COMMUNITY".equalsIgnoreCase(userType);
        Bundle bundle = getArguments();
        if (bundle != null) {
            eventId = bundle.getString("EventId", "");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_details, container, false);
        nameText = view.findViewById(R.id.tv_event_name);
        dateText = view.findViewById(R.id.tv_event_date);
        statusText = view.findViewById(R.id.tv_event_status);
        descText = view.findViewById(R.id.tv_event_desc);
        inquiriesLayout = view.findViewById(R.id.ll_inquiries);
        view.findViewById(R.id.btn_send_notice).setVisibility(isAdmin ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.toolbar_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        view.findViewById(R.id.btn_notices).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(new EventNoticeListingFragment(), intIdBundle());
            }
        });
        view.findViewById(R.id.btn_add_inquiry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(new EventDetailAddInquiryFragment(), intIdBundle());
            }
        });
        view.findViewById(R.id.btn_send_notice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(new EventSendNoticeFragment(), intIdBundle());
            }
        });
        view.findViewById(R.id.btn_participants).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = intIdBundle();
                bundle.putString("Participant", part("Participant"));
                open(new EventDetailParticipantFragment(), bundle);
            }
        });
        view.findViewById(R.id.btn_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = intIdBundle();
                bundle.putString("galleryArr", part("Gallery"));
                open(new EventDetailGalleryFragment(), bundle);
            }
        });

        new GetEventDetailTask().execute();
        return view;
    }

    /** The pages read EventId with getInt. */
    private Bundle intIdBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("FRAGMENT_FROM", "EventDetailsFragment");
        bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
        bundle.putInt("EventId", eventId.isEmpty() ? 0 : Integer.parseInt(eventId));
        return bundle;
    }

    /** A list of the loaded event as JSON text, "null" before it has loaded or when it has none. */
    private String part(String key) {
        JSONArray list = event == null ? null : event.optJSONArray(key);
        return list == null ? "null" : list.toString();
    }

    private void open(Fragment fragment, Bundle bundle) {
        fragment.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction()
                .hide(EventDetailsFragment.this)
                .add(R.id.frame_container, fragment)
                .addToBackStack("EventDetailsFragment")
                .commit();
    }

    private void showEvent() throws JSONException {
        JSONObject detail = event.getJSONArray("Detail").getJSONObject(0);
        nameText.setText(CommonUtilities.encodeSecureValue(detail.optString("eventName")));
        dateText.setText(detail.optString("eventStartDate") + " " + detail.optString("eventStartTime")
                + " - " + detail.optString("eventEndDate") + " " + detail.optString("eventEndTime"));
        statusText.setText(detail.optString("eventStatus"));
        descText.setText(CommonUtilities.encodeSecureValue(detail.optString("eventDesc")));

        final JSONArray inquiries = event.optJSONArray("Inquiry");
        inquiriesLayout.removeAllViews();
        for (int i = 0; inquiries != null && i < inquiries.length(); i++) {
            final JSONObject inquiry = inquiries.getJSONObject(i);
            TextView row = new TextView(getActivity());
            row.setPadding(0, 16, 0, 16);
            row.setText(inquiry.optString("name") + ": " + CommonUtilities.encodeSecureValue(inquiry.optString("message")));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "EventDetailsFragment");
                    bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                    bundle.putString("EventId", eventId);
                    bundle.putInt("InquirtId", inquiry.optInt("inquiryId"));
                    bundle.putString("inquiryArr", inquiries.toString());
                    bundle.putBoolean("hideReplyBox", false);
                    open(new EventDetailReplyInquiryFragment(), bundle);
                }
            });
            inquiriesLayout.addView(row);
        }
    }

    private class GetEventDetailTask extends AsyncTask<Void, Void, HashMap<String, Object>> {

        @Override
        protected HashMap<String, Object> doInBackground(Void... voids) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("sAction", "getEventDetail");
            requestParams.put("sToken", token);
            requestParams.put("iEventId", eventId);
            requestParams.put("sType", isAdmin ? "ADMIN" : "RESIDENT");
            return new WebService().invokeProjectService(requestParams);
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> responseMap) {
            if (!isAdded() || !Boolean.parseBoolean(String.valueOf(responseMap.get("success")))) {
                return;
            }
            try {
                event = new JSONArray(responseMap.get("data").toString()).getJSONObject(0);
                showEvent();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
