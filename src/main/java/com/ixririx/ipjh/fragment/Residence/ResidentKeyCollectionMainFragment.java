/*
 * Shows a resident's key-collection details and latest appointment, and lets them start a booking,
 * cancel one, or open the booking history. onCreateView reads the session token, binds the views,
 * wires the listeners and starts GetMyKCAppointmentTask. That task's onPostExecute parses the JSON
 * into the string fields, contactPersons and appointment, then calls showMyAppointment to set what
 * is visible. Cancelling runs from showCancelDialog through updateBooking and UpdtKCBookingTask to
 * showCancelSuccessDialog, which reloads a fresh instance. Both tasks share the requestParams,
 * response and success fields, and a cancel needs appointment already loaded.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputEditText;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.bean.MyAppointment;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class ResidentKeyCollectionMainFragment extends Fragment {
    private ProgressDialog progressDialog;
    /**
     * One parameter set is shared by both tasks for the life of this instance. put() replaces a
     * key's value, so sAction and sToken are rewritten on each request, while keys that only the
     * update task sets stay in the set afterwards.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Holds the result map of the last web call. doInBackground writes it and onPostExecute reads
     * it; the code expects a "success" entry and, for the load call, a "data" entry holding JSON
     * text.
     */
    HashMap<String, Object> response;
    MyAppointment appointment;
    TextView locationText, remarkText, alertText, appointmentDateText, appointmentStatusText, appointmentRemarkText;
    LinearLayout contactPersonContainer, alertLayout, yourAppointmentLayout, keyCollectionLayout, noKeyCollectionLayout, appointmentRemarkLayout;
    private LinearLayout disclaimerLayout;
    Button bookNowButton, cancelBookingButton;
    ImageButton navigateBackButton, bookingHistoryButton;
    /**
     * These settings are parsed from the DETAIL object. Each starts as an empty string, so
     * showMyAppointment's equalsIgnoreCase checks never see null when DETAIL is absent; in that
     * case none of the "y"/"n" flags match.
     */
    String token, advanceBookingDay = "", enableBooking = "", remark = "", allowOutstanding = "", hasOutstanding = "", address = "", approvalMethod = "", collected = "";
    /**
     * Display strings in the form name (mobile), filled by the load task and rendered one TextView
     * each.
     */
    ArrayList<String> contactPersons = new ArrayList<>();
    /**
     * Set on the background thread by whichever task ran last and read in that task's
     * onPostExecute.
     */
    boolean success;
    private AlertDialog dialog;
    private AppCompatCheckBox disclaimerCheckBox;

    /**
     * Must run before setListeners and before the load task, because both use these fields. The
     * ProgressDialog is tied to the hosting activity.
     */
    private void initViews(View view) {
        progressDialog = new ProgressDialog(getActivity());

        locationText = (TextView) view.findViewById(R.id.tv_location);
        appointmentRemarkLayout = (LinearLayout) view.findViewById(R.id.linear_appointment_remark);
        remarkText = (TextView) view.findViewById(R.id.tv_remark);
        bookNowButton = (Button) view.findViewById(R.id.btn_book_now);
        contactPersonContainer = (LinearLayout) view.findViewById(R.id.linear_contact_person_container);
        alertLayout = (LinearLayout) view.findViewById(R.id.linear_alert);
        alertText = (TextView) view.findViewById(R.id.tv_alert);
        navigateBackButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        bookingHistoryButton = (ImageButton) view.findViewById(R.id.img_booking_history);
        yourAppointmentLayout = (LinearLayout) view.findViewById(R.id.linear_your_appointment);
        appointmentDateText = (TextView) view.findViewById(R.id.tv_appointment_date);
        appointmentStatusText = (TextView) view.findViewById(R.id.tv_appointment_status);
        appointmentRemarkText = (TextView) view.findViewById(R.id.tv_appointment_remark);
        cancelBookingButton = (Button) view.findViewById(R.id.btn_cancel_booking);
        keyCollectionLayout = (LinearLayout) view.findViewById(R.id.linear_key_collection);
        noKeyCollectionLayout = (LinearLayout) view.findViewById(R.id.linear_no_key_collection);
        disclaimerCheckBox = (AppCompatCheckBox) view.findViewById(R.id.cb_disclaimer);
        disclaimerLayout = (LinearLayout) view.findViewById(R.id.linear_disclaimer);


        // These start hidden and showMyAppointment reveals them only when the loaded data calls
        // for it.
        alertLayout.setVisibility(View.GONE);
        yourAppointmentLayout.setVisibility(View.GONE);
        cancelBookingButton.setVisibility(View.GONE);
    }

    /**
     * Renders the parsed state on the main thread and needs appointment to be non-null. The steps
     * run in order: booking-disabled alert, outstanding alert, collected flag, contacts, address,
     * remark, appointment block, cancel button, and the disclaimer last. When both alert
     * conditions hold, the second plain if overwrites the alert text, so the outstanding message
     * and red colours win.
     */
    private void showMyAppointment() {
        keyCollectionLayout.setVisibility(View.VISIBLE);
        noKeyCollectionLayout.setVisibility(View.GONE);

        if (enableBooking.equalsIgnoreCase("n")) {
            alertText.setText(getResources().getString(R.string.txt_appointment_not_required));
            bookNowButton.setVisibility(View.GONE);
            alertLayout.setVisibility(View.VISIBLE);
        } if (allowOutstanding.equalsIgnoreCase("n") && hasOutstanding.equalsIgnoreCase("y")){
            alertText.setTextColor(getResources().getColor(R.color.status_reject_text_color));
            alertText.setText(getResources().getString(R.string.txt_outstanding_amount_uncleared));
            alertLayout.setBackgroundColor(getResources().getColor(R.color.light_red_background));
            bookNowButton.setVisibility(View.GONE);
            alertLayout.setVisibility(View.VISIBLE);
        }
        // A collected key hides booking and turns the status text green before the status switch
        // below sets its own text.
        if(collected.equalsIgnoreCase("y")){
            bookNowButton.setVisibility(View.GONE);
            appointmentStatusText.setTextColor(getResources().getColor(R.color.status_active));
        }

        // With no contacts, a single "-" placeholder fills the row. Views are appended, never
        // replaced, so each call adds to what the container already holds.
        if (contactPersons.size() > 0) {
            for (int i = 0; i < contactPersons.size(); i++) {
                TextView tv = new TextView(getContext());
                tv.setText(contactPersons.get(i));
                tv.setTextColor(getResources().getColor(R.color.txt_subtitle_black_color));
                contactPersonContainer.addView(tv);
            }
        } else {
            TextView tv = new TextView(getContext());
            tv.setText("-");
            tv.setTextColor(getResources().getColor(R.color.txt_subtitle_black_color));
            contactPersonContainer.addView(tv);
        }

        // The server may send the text "null", which is treated the same as an empty value.
        if (!address.isEmpty() && !address.equalsIgnoreCase("null")) {
            locationText.setText(address);
        } else {
            locationText.setText("-");
        }

        if (!remark.isEmpty() && !remark.equalsIgnoreCase("null")) {
            remarkText.setText(remark);
        } else {
            remarkText.setText("-");
        }

        // An empty id marks the placeholder appointment built when MY_BOOKING is absent; that case
        // hides the history button instead.
        if (!appointment.getId().isEmpty()) {
            yourAppointmentLayout.setVisibility(View.VISIBLE);
            bookingHistoryButton.setVisibility(View.VISIBLE);
            appointmentDateText.setText(appointment.getDate());
            // The capitalized raw status is only a fallback. The switch below replaces the text
            // for its seven known statuses, and any other status keeps this text and the default
            // colour.
            appointmentStatusText.setText(CommonUtilities.capitalize(appointment.getStatus()));

            if (!appointment.getRemark().isEmpty() && !appointment.getRemark().equalsIgnoreCase("null")) {
                appointmentRemarkLayout.setVisibility(View.VISIBLE);
                appointmentRemarkText.setText(appointment.getRemark());
            } else {
                appointmentRemarkLayout.setVisibility(View.GONE);
            }

            // Upper-casing makes the match case-insensitive. For example, "declined" with
            // enableBooking "Y" becomes DECLINED, which shows the book button and the red rejected
            // text. DECLINED, EXPIRED, CANCELLED and ABSENT offer rebooking only when booking is
            // enabled, while PENDING, APPROVED and COLLECTED always hide it.
            switch (appointment.getStatus().toUpperCase()) {
                case "PENDING":
                    bookNowButton.setVisibility(View.GONE);
                    appointmentStatusText.setText(getResources().getString(R.string.txt_pending_approval));
                    appointmentStatusText.setTextColor(getResources().getColor(R.color.status_pending_text_color));
                    break;
                case "APPROVED":
                    bookNowButton.setVisibility(View.GONE);
                    appointmentStatusText.setText(getResources().getString(R.string.txt_approved));
                    appointmentStatusText.setTextColor(getResources().getColor(R.color.status_active));
                    break;
                case "DECLINED":
                    if (enableBooking.equalsIgnoreCase("y")) {
                        bookNowButton.setVisibility(View.VISIBLE);
                    }
                    appointmentStatusText.setText(getResources().getString(R.string.txt_rejected));
                    appointmentStatusText.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                    break;
                case "EXPIRED":
                    if (enableBooking.equalsIgnoreCase("y")) {
                        bookNowButton.setVisibility(View.VISIBLE);
                    }
                    appointmentStatusText.setText(getResources().getString(R.string.txt_expired));
                    appointmentStatusText.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                    break;
                case "CANCELLED":
                    if (enableBooking.equalsIgnoreCase("y")) {
                        bookNowButton.setVisibility(View.VISIBLE);
                    }
                    appointmentStatusText.setText(getResources().getString(R.string.txt_cancelled));
                    appointmentStatusText.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                    break;
                case "ABSENT":
                    if (enableBooking.equalsIgnoreCase("y")) {
                        bookNowButton.setVisibility(View.VISIBLE);
                    }
                    appointmentStatusText.setText(getResources().getString(R.string.txt_unsuccessful));
                    appointmentStatusText.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                    break;
                case "COLLECTED":
                    bookNowButton.setVisibility(View.GONE);
                    appointmentStatusText.setText(getResources().getString(R.string.txt_collected));
                    appointmentStatusText.setTextColor(getResources().getColor(R.color.status_active));
                    break;

            }

        } else {
            bookingHistoryButton.setVisibility(View.GONE);
        }

        // Only pending or approved bookings can be cancelled
        if (appointment.getStatus().equalsIgnoreCase("PENDING") || appointment.getStatus().equalsIgnoreCase("APPROVED")) {
            cancelBookingButton.setVisibility(View.VISIBLE);
        } if (appointment.getStatus().equalsIgnoreCase("COLLECTED") && !appointment.hasRating() || appointment.getStatus().equalsIgnoreCase("CANCELLED")) {
            cancelBookingButton.setVisibility(View.GONE);
        }

        // The disclaimer follows the button's final visibility, so this check must stay after
        // every toggle above.
        if(bookNowButton.getVisibility() == View.VISIBLE){
            disclaimerLayout.setVisibility(View.VISIBLE);
        } else {
            disclaimerLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Wires all the click handlers once per view creation. The handlers read the fields that the
     * load task fills.
     */
    private void setListeners() {

        bookNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Booking is gated on the disclaimer. An unchecked box turns red and gets an error
                // indicator, which the checkbox's own listener clears.
                if(disclaimerCheckBox.isChecked()){
                    Fragment calFragment = new ResidentKeyCollectionOnlineBookingCalendarFragment();
                    androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("advanceBookingDay",advanceBookingDay);
                    calFragment.setArguments(bundle);
                    // add plus hide, rather than replace, keeps this instance and its loaded views
                    // alive. The back-stack entry lets Back reveal it again, and advanceBookingDay
                    // travels as a string argument.
                    fragmentManager.beginTransaction().add(R.id.frame_container, calFragment).hide(ResidentKeyCollectionMainFragment.this).addToBackStack("ResidentKeyCollectionMainFragment").setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out).commit();
                } else {
                    disclaimerCheckBox.setTextColor(getResources().getColor(R.color.red));
                    disclaimerCheckBox.setError("");
                }
            }
        });

        disclaimerCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any click clears the warning, whether it checks or unchecks the box.
                disclaimerCheckBox.setError(null);
                disclaimerCheckBox.setTextColor(getResources().getColor(R.color.black));
            }
        });

        cancelBookingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelDialog();
            }
        });

        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the top entry of the activity's fragment back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        bookingHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new ResidentKeyCollectionHistoryFragment();
                androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Uses the same add-and-hide pattern as booking, but passes no arguments.
                fragmentManager.beginTransaction().add(R.id.frame_container, fragment).hide(ResidentKeyCollectionMainFragment.this).addToBackStack("ResidentKeyCollectionMainFragment").commit();
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so only its two buttons close it. The reason text is sent as
     * typed and may be empty.
     */
    private void showCancelDialog() {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.dialog_cancel_booking, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        Button cancelBtn = (Button) view.findViewById(R.id.btn_cancel);
        Button continueBtn = (Button) view.findViewById(R.id.btn_continue);
        final TextInputEditText cancelReason = (TextInputEditText) view.findViewById(R.id.edt_cancel_reason);
        LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.layout_root);

        // The styled dialog drawables are applied only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            cancelBtn.setBackgroundResource(R.drawable.common_dialog_button_left_effect);
            continueBtn.setBackgroundResource(R.drawable.common_dialog_button_right_effect);
        }

        // Kept in a field so the click listeners can dismiss it. showCancelSuccessDialog reuses
        // the same field.
        dialog = builder.create();
        // A transparent window background lets the rounded layout drawable show without the
        // default frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before the request starts, so it does not sit over the
                // progress indicator.
                dialog.dismiss();
                String getReason = cancelReason.getText().toString();

                // MY_CANCEL is the type that UpdtKCBookingTask answers with the success dialog;
                // other types get the "Unknown Request!" toast.
                updateBooking("MY_CANCEL", getReason);
            }
        });

    }

    /**
     * Shown only after a successful cancel. Its OK button rebuilds the screen so the updated
     * status is fetched again.
     */
    private void showCancelSuccessDialog() {

        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.dialog_common3, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        Button actionBtn = (Button) view.findViewById(R.id.btn_ok);
        ImageView iconImg = (ImageView) view.findViewById(R.id.img_icon);
        TextView msg = (TextView) view.findViewById(R.id.tv_msg);
        LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            actionBtn.setBackgroundResource(R.drawable.common_dialog_button3);
        }

        iconImg.setImageResource(R.drawable.dialog_icon_thick);
        msg.setText(getResources().getString(R.string.txt_booking_successfully_cancelled) + "!");

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Clear the back stack and reload this screen
                Fragment fragment = new ResidentKeyCollectionMainFragment();
                androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Popping with a null name and POP_BACK_STACK_INCLUSIVE clears every entry. The
                // replace then installs a new instance whose onCreateView reloads from the server
                // with empty contacts and fresh request parameters.
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).commit();
            }
        });

    }

    /**
     * setContentView is called after show() so the custom indicator layout replaces the dialog's
     * own content. The cleared window background removes the default box.
     */
    private void showProgress(){
        progressDialog.setCancelable(false);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();
        progressDialog.setContentView(R.layout.loading_indicator_view);
    }

    /**
     * The token is read before the load starts because doInBackground sends it. Views are bound
     * before the listeners reference them, and the load comes last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_resident_key_collection_main, container, false);

        SessionManager sessionManager = new SessionManager(getActivity());
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");

        initViews(view);
        setListeners();
        loadMyAppointment();

        return view;
    }

    /**
     * Checks the network first, then device compatibility. Either failure dismisses
     * CommonUtilities' progress dialog and shows a message without starting the task, so the
     * layouts stay in their initial state.
     */
    public void loadMyAppointment() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isDeviceCompatible()) {
                new GetMyKCAppointmentTask().execute();
                CommonUtilities.pendingLogout = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * onPreExecute shows the spinner, doInBackground makes the blocking call, and onPostExecute
     * parses the result and updates the UI on the main thread.
     */
    private class GetMyKCAppointmentTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private String detail ="", myBooking ="";

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.put("sAction", "getMyKCAppointment");
            requestParams.put("sToken", token);

            response = webService.invokeProjectService(requestParams);

            // parseBoolean returns true only for the text "true" in any case; any other value
            // counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissed before any check, so the spinner also clears on failure.
            progressDialog.dismiss();
            Log.d("execution", "Post Execute called dimiss progress");
            // A failed request, or a false isAdded(), shows the no-key-collection layout instead.
            if (success && isAdded()) {
                try {
                    // The "data" text is parsed into an object whose DETAIL and MY_BOOKING values
                    // are themselves JSON strings, hence the second parse. A missing key makes
                    // getString throw, and the catch below handles it.
                    JSONObject data = new JSONObject(response.get("data").toString());
                    detail = data.getString("DETAIL");
                    myBooking = data.getString("MY_BOOKING");

                    // When DETAIL is absent the setting fields keep their current values, which
                    // are empty on first load.
                    if(!detail.isEmpty() && !detail.equalsIgnoreCase("null")){
                        JSONObject detailObj = new JSONObject(detail);
                        advanceBookingDay = detailObj.getString("advanceBookingDay");
                        enableBooking = detailObj.getString("enableBooking");
                        approvalMethod = detailObj.getString("approvalMethod");
                        remark = detailObj.getString("remark");
                        allowOutstanding = detailObj.getString("allowOutstanding");
                        hasOutstanding = detailObj.getString("hasOutstanding");
                        address = detailObj.getString("address");
                        collected = detailObj.getString("collected");

                        String contactPerson =  detailObj.getString("CONTACT_PERSON");

                        if(!contactPerson.isEmpty() && !contactPerson.equalsIgnoreCase("null")){
                            JSONArray detailArray = new JSONArray(contactPerson);

                            for(int i = 0; i < detailArray.length(); i++){
                                JSONObject object = detailArray.getJSONObject(i);

                                // For example, name "X" with mobile "123" becomes "X (123)".
                                // String concatenation converts whatever get returns to text.
                                String getName = object.get("name") + " (" + object.get("mobile")+")";
                                contactPersons.add(getName);
                            }
                        }
                    }

                    Log.d("dataMyBooking", myBooking);

                    // Each pass reassigns appointment, so only the last array element is kept.
                    if(!myBooking.isEmpty() && !myBooking.equalsIgnoreCase("null")){
                        JSONArray myBookingArray = new JSONArray(myBooking);

                        for(int i = 0; i < myBookingArray.length(); i++){
                            JSONObject object = myBookingArray.getJSONObject(i);
                            String id = object.getString("id");
                            String date = object.getString("date");
                            String status = object.getString("status");
                            String adminName = object.getString("adminName");
                            String remark = object.getString("remark");
                            String createdTime = object.getString("createdTime");
                            String modifiedTime = object.getString("modifiedTime");

                            // A rating is parsed only when RATING holds real text; otherwise the
                            // three rating fields are passed as null.
                            if(!object.getString("RATING").isEmpty() && !object.getString("RATING").equalsIgnoreCase("null")){
                                JSONObject rating = new JSONObject(object.getString("RATING"));
                                String ratingVal = rating.getString("rating");
                                String ratingRemark = rating.getString("remark");
                                String ratingTime = rating.getString("createdTime");

                                appointment = new MyAppointment(id, date, status,adminName,remark,createdTime,modifiedTime, ratingVal, ratingRemark, ratingTime);
                            } else {
                                appointment = new MyAppointment(id, date, status,adminName,remark,createdTime,modifiedTime,null,null,null);
                            }
                        }
                    } else {
                        // This placeholder has an empty id, which drives the no-appointment branch
                        // in showMyAppointment.
                        appointment = new MyAppointment("","","","","","","",null,null,null);
                    }

                } catch (JSONException e) {
                    // Any parse error hides the details and shows the no-key-collection layout.
                    // The return skips showMyAppointment, which needs appointment to be set.
                    e.printStackTrace();
                    keyCollectionLayout.setVisibility(View.GONE);
                    noKeyCollectionLayout.setVisibility(View.VISIBLE);
                    return;
                }

                showMyAppointment();

            } else {
                keyCollectionLayout.setVisibility(View.GONE);
                noKeyCollectionLayout.setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }
    }

    /**
     * Uses the same network and compatibility guards as loadMyAppointment. It depends on a prior
     * successful load, because the task sends appointment's id.
     */
    public void updateBooking(String type, String remark) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isDeviceCompatible()) {
                new UpdtKCBookingTask(type, remark).execute();
                CommonUtilities.pendingLogout = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Sends one booking update and reports the outcome. The spinner lifecycle matches
     * GetMyKCAppointmentTask.
     */
    private class UpdtKCBookingTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        String type, remark;

        public UpdtKCBookingTask(String type, String remark) {
            this.type = type;
            this.remark = remark;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.put("sAction", "updtKCBooking");
            requestParams.put("sToken", token);
            // Sends the id of the appointment from the last load as a single string under
            // arrBookingId.
            requestParams.put("arrBookingId", appointment.getId());
            requestParams.put("sType", type);
            requestParams.put("sRemark", remark);

            response = webService.invokeProjectService(requestParams);

            success = Boolean.parseBoolean(response.get("success").toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // The isAdded check keeps dialogs and resources away from a detached fragment. A
            // failed call or a detached fragment shows the "Failed" toast instead.
            if (success && isAdded()) {
                if (type.equalsIgnoreCase("MY_CANCEL")) {
                    showCancelSuccessDialog();
                } else {
                    Toast.makeText(getContext(), "Unknown Request!", Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(getContext(), "Failed", Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }
    }
}
