/*
 * Shows one visitor invited by a neighbour and lets the resident send that neighbour a
 * notification. onCreate reads the session token and the bundle's caller and ID. It then calls
 * loadVisitor, which runs GetNeighbourVisitorTask: the task posts the shared requestParams to the
 * web service, copies the first record into this fragment's string fields and fills the views
 * bound in onCreateView on the UI thread. The notify button runs NotifyNeighbourTask with the same
 * visitor id. On success that task reloads the record and sets visitorNotified, which changes
 * where the back button leads. Both tasks write the shared response and success fields in the
 * background and read them in onPostExecute.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.Tab_PageViewer.TabResidentVisitorsFragment;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DownloadProfilePhoto;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.HashMap;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvitedNeighbourDetailsFragment extends Fragment {

    private SessionManager sessionManager;
    /**
     * Both tasks overwrite these in doInBackground and read them in their own onPostExecute, so
     * they always hold the outcome of the most recent request.
     */
    HashMap<String, Object> response;
    Boolean success;
    /**
     * The parsed data array from the load response; only its element at index 0 is read.
     */
    JSONArray visitorData;

    /**
     * Most of these fields are filled from the loaded record. neighbourVisitorAction and
     * notifyVisitorAction are the sAction values that select the server operation for each task.
     */
    private String userId = "", userType = "", token = "", condoId, companyId, visitorName, photoUrl, unit,
            status, remark, visitDate, visitTime, departDate, departTime, visitPurpose,
            logTag = "InvitedNeighbourDetailsFragment", neighbourVisitorAction = "getNeighbourVisitor", visitorId,
            visitType, notified, visitorToken, gender = "", caller, notifiedTime,
            notifyVisitorAction = "notifyVisitorNeighbour";

    /**
     * Becomes true only after a notify request succeeds; the back button then rebuilds the
     * visitors tab instead of simply popping this fragment.
     */
    private boolean visitorNotified = false;

    private LinearLayout socialMediaLayout;
    private ImageButton backButton, calendarButton;
    private TextView visitorNameView, unitView, visitDateView, visitTimeView, notificationTimeView,
            visitPurposeView, arrivalView, departureView, rejectReasonView;
    private ImageView photoView;
    private LinearLayout visitDetailsLayout, visitorDetailsLayout, rejectReasonLayout, oneTimeVisitLayout, multipleVisitLayout;
    private Button notifyButton;
    private ProgressBar progressBar;

    /**
     * One RequestParams instance is shared by both tasks. Each put replaces the value under the
     * same key, so every request carries exactly sAction, iVisitorId and sToken with the latest
     * values.
     */
    RequestParams requestParams = new RequestParams();

    private Boolean trueValue = true, defaultFlag = trueValue;

    /**
     * Pops the first back-stack entry inclusively, which removes it and every entry above it. With
     * three entries the stack ends empty; with none, nothing happens.
     */
    private void popToRoot() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount()>0){
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(0);
            fragmentManager.popBackStack(entry.getId(),FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void bindViews(final View parent) {

        backButton = parent.findViewById(R.id.img_navigate_back);
        photoView = parent.findViewById(R.id.img_photo);

        visitorNameView = parent.findViewById(R.id.tv_visitor_name);
        rejectReasonView = parent.findViewById(R.id.tv_reject_reason);
        visitDateView = parent.findViewById(R.id.tv_visit_date);
        visitTimeView = parent.findViewById(R.id.tv_visit_time);
        arrivalView = parent.findViewById(R.id.tv_arrival);
        departureView = parent.findViewById(R.id.tv_departure);
        visitPurposeView = parent.findViewById(R.id.tv_visit_purpose);
        unitView = parent.findViewById(R.id.tv_unit_no);

        visitDetailsLayout = parent.findViewById(R.id.linear_visit_details);
        visitorDetailsLayout = parent.findViewById(R.id.linear_visitor_details);
        rejectReasonLayout = parent.findViewById(R.id.linear_reject_reason);
        oneTimeVisitLayout = parent.findViewById(R.id.linear_one_time_visit);
        multipleVisitLayout = parent.findViewById(R.id.linear_multiple_visit);
        notificationTimeView = parent.findViewById(R.id.tv_notification_time);

        notifyButton = parent.findViewById(R.id.btn_notify);

        calendarButton = parent.findViewById(R.id.img_calender);

        progressBar = parent.findViewById(R.id.pBar);
        socialMediaLayout = parent.findViewById(R.id.linear_social_media);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Login is enforced before the stored user details are read, so the token used below comes
        // from a logged-in session.
        sessionManager.requireLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        // get user data from session ,condominium id
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        // The arguments must carry "caller" and "ID". caller decides the back behaviour and ID is
        // sent as iVisitorId in both requests.
        Bundle intent = getArguments();
        caller = intent.getString("caller");
        visitorId = intent.getString("ID");
        Log.d(logTag, "bundle: "+intent);
        // Loading starts before any view exists; the results are only applied in onPostExecute,
        // which writes into the views that onCreateView binds.
        loadVisitor();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_invited_neighbour_details, container, false);
        // bind views
        bindViews(root);

        // setListeners attaches to the buttons found by bindViews, so it has to run after that
        // call.
        setListeners();
        return root;
    }

    /**
     * Checks network availability first, then device compatibility. Either failure dismisses any
     * open progress dialog and shows a message instead of sending a request. pendingLogout is
     * cleared only when the task actually starts.
     */
    public void loadVisitor() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetNeighbourVisitorTask(neighbourVisitorAction, token, visitorId).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String warning = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), warning, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String warning = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), warning, false);
        }
    }

    /**
     * Uses the same two guards as loadVisitor, but starts the notify task with notifyVisitorAction
     * for the current visitorId.
     */
    public void notifyNeighbour() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new NotifyNeighbourTask(notifyVisitorAction, token, visitorId).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String warning = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), warning, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String warning = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), warning, false);
        }
    }

    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the screen was opened from the notification dialog, the activity's own back
                // handling decides what comes next.
                if (caller.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                } else {
                    // After a successful notification, the whole back stack is cleared and a fresh
                    // visitors tab replaces frame_container, so that list is rebuilt. Otherwise
                    // only this fragment is popped.
                    if (visitorNotified) {
                        Fragment frag = new TabResidentVisitorsFragment();
                        popToRoot();
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, frag).commit();
                    } else {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                    // The advertisement flag is set back to true on both in-app return paths, but
                    // not when going back to the notification dialog.
                    CommonUtilities.isAdvertisementEnabled = true;
                }
            }
        });

        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Appends "time" and the current millis to CalendarContract.CONTENT_URI. Viewing
                // that URI opens the calendar app at the present moment, not at the visit's date.
                long startMillis = System.currentTimeMillis();
                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                builder.appendPath("time");
                ContentUris.appendId(builder, startMillis);
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());

                startActivity(intent);
            }
        });

        notifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyNeighbour();
            }
        });
    }

    private class GetNeighbourVisitorTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String token;
        private final String action;
        private final String visitorId;

        /**
         * Captures the action, token and id so that doInBackground reads fixed values instead of
         * the fragment's fields.
         */
        GetNeighbourVisitorTask(String action, String Token, String ID) {
            this.action = action;
            this.token = Token;
            this.visitorId = ID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog shown here is dismissed in onPostExecute whatever the result.
            CommonUtilities.showLoadingDialog(getActivity(),
                    getResources().getString(R.string.loading_progress));

        }

        @Override
        protected Void doInBackground(Void... voids) {

            requestParams.put("sAction", action);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sToken", token);

            response = webService.invokeProjectService(requestParams);
            // parseBoolean gives true only for the text "true" in any letter case, so a value such
            // as "1" counts as a failed request.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // Only the first record is used. An empty array or a missing key throws
                    // JSONException, which is logged and counts as failure, so nothing is shown.
                    visitorData = new JSONArray(response.get("data").toString());

                    JSONObject data = visitorData.getJSONObject(0);

                    visitorName = data.getString("Name");
                    status = data.getString("Status");
                    unit = data.getString("Unit");
                    visitType = data.getString("VisitType");
                    gender = data.getString("Gender");
                    visitPurpose = data.getString("VisitPurpose");
                    photoUrl = data.getString("Photo");
                    remark = data.getString("Remark");

                    visitDate = data.getString("VisitDate");
                    visitTime = data.getString("VisitTime");
                    departDate = data.getString("DepartDate");
                    departTime = data.getString("DepartTime");

                    visitorToken = data.getString("VisitorToken");
                    notified = data.getString("Notified");
                    notifiedTime = data.getString("NotifiedTime");

                } catch (JSONException e) {
                    e.printStackTrace();
                    success = false;
                    Log.d(logTag, "Fail to catch json data. ");
                }

            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog is dismissed before the isAdded check, so it closes even when the
            // fragment has left its activity. The views are touched only while the fragment is
            // still added.
            CommonUtilities.dismissProgressDialog();

            if (isAdded()) {

                if (success) {
                    CommonUtilities.isAdvertisementEnabled = true;

                    // The literal text "null" or a blank URL means there is no photo. Gender "M",
                    // or any value other than "F" (for example "" or "U"), gives the male default;
                    // only "F" gives the female one.
                    if (photoUrl.equals("null") || photoUrl.trim().equals("") || photoUrl == null) {
                        progressBar.setVisibility(View.VISIBLE);
                        photoView.setVisibility(View.GONE);
                        if (gender.equalsIgnoreCase("M") || !gender.equalsIgnoreCase("F")) {
                            photoView.setImageResource(R.drawable.default_photo_male_visitor);
                        } else {
                            photoView.setImageResource(R.drawable.default_photo_female_visitor);
                        }
                        // The spinner stays visible for 1000 ms and is then replaced by the
                        // default picture set above.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                photoView.setVisibility(View.VISIBLE);
                            }
                        }, 1000);
                    } else {
                        // For a real URL, DownloadProfilePhoto is given the URL, the gender, the
                        // spinner and the image view to fill.
                        new DownloadProfilePhoto(photoUrl, gender, progressBar, photoView).execute();
                    }

                    visitorNameView.setText(visitorName);
                    // Dates are upper-cased and then joined to the time as "date, time". A
                    // visitType other than "ONE" or "MULTIPLE" leaves both layouts as the layout
                    // file defines them.
                    visitDate = visitDate.toUpperCase();
                    departDate = departDate.toUpperCase();
                    if (visitType.equals("ONE")) {
                        oneTimeVisitLayout.setVisibility(View.VISIBLE);
                        multipleVisitLayout.setVisibility(View.GONE);
                        visitDateView.setText(visitDate + ", " + visitTime);
                    } else if (visitType.equals("MULTIPLE")) {
                        oneTimeVisitLayout.setVisibility(View.GONE);
                        multipleVisitLayout.setVisibility(View.VISIBLE);
                        arrivalView.setText(visitDate + ", " + visitTime);
                        departureView.setText(departDate + ", " + departTime);
                    }

                    String visitPurposeText;
                    // Known purpose codes are matched ignoring case to localized labels. Any other
                    // code is shown exactly as the server sent it.
                    if (visitPurpose.equalsIgnoreCase("FAMILY_FRIEND")) {
                        visitPurposeText = getResources().getString(R.string.txt_family_friend);
                    } else if (visitPurpose.equalsIgnoreCase("CONTRACTOR")) {
                        visitPurposeText = getResources().getString(R.string.txt_contractor);
                    } else if (visitPurpose.equalsIgnoreCase("DROPOFF")) {
                        visitPurposeText = getResources().getString(R.string.txt_drop_off_pick_up);
                    } else if (visitPurpose.equalsIgnoreCase("OPENHOUSE")) {
                        visitPurposeText = getResources().getString(R.string.txt_open_house_party);
                    } else if (visitPurpose.equalsIgnoreCase("OTHERS")) {
                        visitPurposeText = getResources().getString(R.string.txt_others);
                    } else if (visitPurpose.equalsIgnoreCase("FAMILY")) {
                        visitPurposeText = getResources().getString(R.string.txt_family);
                    } else if (visitPurpose.equalsIgnoreCase("FRIEND")) {
                        visitPurposeText = getResources().getString(R.string.txt_friend);
                    }
                    else if (visitPurpose.equalsIgnoreCase("FUNERAL")) {
                        visitPurposeText = getResources().getString(R.string.txt_funeral);
                    }
                    else if (visitPurpose.equalsIgnoreCase("CARPENTER")) {
                        visitPurposeText = getResources().getString(R.string.txt_carpenter);
                    }
                    else if (visitPurpose.equalsIgnoreCase("PARTY")) {
                        visitPurposeText = getResources().getString(R.string.txt_party);
                    }
                    else if (visitPurpose.equalsIgnoreCase("GAS")) {
                        visitPurposeText = getResources().getString(R.string.txt_gas);
                    }
                    else if (visitPurpose.equalsIgnoreCase("TUTOR")) {
                        visitPurposeText = getResources().getString(R.string.txt_tutor);
                    }
                    else if (visitPurpose.equalsIgnoreCase("WIRINGMAN")) {
                        visitPurposeText = getResources().getString(R.string.txt_wiringman);
                    } else {
                        visitPurposeText = visitPurpose;
                    }
                    visitPurposeView.setText(visitPurposeText);

                    // TextUtils.isEmpty treats both null and "" as empty, so either case shows
                    // "-".
                    if (!TextUtils.isEmpty(unit)) {
                        unitView.setText(unit);
                    } else {
                        unitView.setText("-");
                    }

                    // approved and pending keep the status bar; rejected and expired hide it with the calendar button
                    switch (status) {
                        // "A" returns early, so the calendar button and the status bar stay
                        // visible.
                        case "A":
                            socialMediaLayout.setBackgroundColor(getResources().getColor(R.color.status_approve_color));
                            socialMediaLayout.setVisibility(View.VISIBLE);
                            return;
                        // "T" reuses the reject colour and the reason row, with a fixed red text.
                        // It then breaks out to the lines after the switch, which hide the
                        // calendar button and the status bar.
                        case "T":
                            socialMediaLayout.setBackgroundColor(getResources().getColor(R.color.status_reject_color));
                            rejectReasonLayout.setVisibility(View.VISIBLE);
                            rejectReasonView.setTextColor(Color.parseColor("#ff0202"));
                            rejectReasonView.setText(getResources().getString(R.string.txt_expired));
                            break;
                        // "P" is the only status that shows the notify button. When Notified is
                        // "Y", the "[DateTime]" token in the message is replaced by notifiedTime,
                        // and the button is greyed and disabled. Any other value keeps the button
                        // enabled.
                        case "P":
                            socialMediaLayout.setBackgroundColor(getResources().getColor(R.color.status_pending_color));
                            socialMediaLayout.setVisibility(View.VISIBLE);
                            notifyButton.setVisibility(View.VISIBLE);
                            if (notified.equalsIgnoreCase("Y")) {
                                String messageText = getResources().getString(R.string.txt_last_nofication_sent).replace("[DateTime]", notifiedTime);
                                notificationTimeView.setText(messageText);
                                notificationTimeView.setVisibility(View.VISIBLE);
                                notifyButton.setBackgroundResource(R.drawable.button_grey_square);
                                notifyButton.setEnabled(false);
                            } else {
                                notificationTimeView.setVisibility(View.GONE);
                                notifyButton.setEnabled(true);
                            }
                            return;
                        case "R":
                            socialMediaLayout.setBackgroundColor(getResources().getColor(R.color.status_reject_color));
                            rejectReasonLayout.setVisibility(View.VISIBLE);
                            // An empty remark falls back to a fixed no-reason text, so the reason
                            // row is never blank.
                            if (remark.isEmpty()) {
                                rejectReasonView.setText(getResources().getString(R.string.txt_no_reason_provided));
                            } else {
                                rejectReasonView.setText(remark);
                            }
                            break;
                        // Any unrecognised status returns without changing the status bar, the
                        // reason row or the calendar button.
                        default:
                            return;

                    }
                    // Only the "T" and "R" cases reach these two lines.
                    calendarButton.setVisibility(View.GONE);
                    socialMediaLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    private class NotifyNeighbourTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String token;
        private final String action;
        private final String visitorId;

        NotifyNeighbourTask(String action, String Token, String ID) {
            this.action = action;
            this.token = Token;
            this.visitorId = ID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showLoadingDialog(getActivity(),
                    getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {

            requestParams.put("sAction", action);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sToken", token);

            response = webService.invokeProjectService(requestParams);
            // Same success parsing as the load task. The notify response's data is never read;
            // only the success flag matters.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (!success) {
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CommonUtilities.dismissProgressDialog();

            if (isAdded()) {

                if (success) {
                    // On success the record is reloaded while the button is still enabled. The
                    // reload brings back Notified and NotifiedTime, and the "P" case disables the
                    // button when Notified is "Y".
                    visitorNotified = true;
                    CommonUtilities.isAdvertisementEnabled = true;
                    if (notifyButton.isEnabled()) {
                        loadVisitor();
                    }

                }
            }
        }
    }
}
