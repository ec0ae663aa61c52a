/*
 * Shows one facility booking to an administrator and lets them approve or decline it. onCreate
 * reads the session, the fragment arguments and the permission flag. onCreateView binds the views
 * and starts GetMyBookingTask, which fetches the booking in the background and fills the screen.
 * Approve and Decline open confirmation dialogs that start UpdateBookingTask with status "A" or
 * "R". When the update succeeds, the back stack is cleared and the booking list fragment is shown.
 * Both tasks write shared fields (requestParams, response, success) that their onPostExecute then
 * reads.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DownloadProfilePhoto;
import com.ixririx.ipjh.utils.SendPushNotification;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.HashMap;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminFacilityBookingDetailsFragment extends Fragment {
    private String logTag = "AdminFacilityBookingDetailsFragment";
    /**
     * Values sent as sAction; each task receives one of these and puts it into the request.
     */
    private String getBookingAction = "getFacilityBooking", updateBookingAction = "updtBookingStatus";
    /**
     * A single parameter set shared by both tasks, so keys put by one request stay in it for the
     * next; later put calls replace the value under the same key.
     */
    RequestParams requestParams = new RequestParams();
    private String token = "", userId = "", userType = "", fragmentFrom = "";
    /**
     * Filled by GetMyBookingTask.doInBackground and read in its onPostExecute; they stay null
     * until a fetch succeeds.
     */
    private String facilityId, bookingStatus, bookingRemark, bookingDate, facilityName, facilityType, facilityIcon, residentName, unitNo, slots, latestTime, condoId, companyId;
    private int bookingId;
    JSONArray dataArray;
    /**
     * Result flag of the most recent task: set in doInBackground and checked in onPostExecute.
     */
    Boolean success;
    HashMap<String, Object> response;
    /**
     * Starts true and becomes false only through the permission check in onCreate; when false,
     * onPostExecute disables Approve and Decline.
     */
    private boolean canManageBooking = true;
    private ImageButton backButton;
    private TextView facilityNameView, bookingDateView, slotView, statusView, rejectReasonView, hostNameView, residentNameView, unitNoView;
    private ImageView photoView;
    private ProgressBar progressBar;
    private SessionManager sessionManager;
    private Button approveButton, declineButton;
    private AlertDialog alertDialog;
    private AccountSettingManager accountSettingManager;
    private RelativeLayout pendingStatusLayout;
    private ScrollView scrollView;
    private SendPushNotification pushNotification;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pushNotification = new SendPushNotification();

        // The application context keeps the session and settings helpers independent of this
        // fragment's lifetime.
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Called before the user details are read, so the token and ids below come from a
        // logged-in session.
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        condoId = user.get("condoid");
        companyId = user.get("companyid");
        // Callers must supply "bookingid" and "FRAGMENT_FROM"; the id keys both requests and the
        // origin string controls back navigation.
        Bundle bundleInfo = getArguments();
        bookingId = bundleInfo.getInt("bookingid");
        fragmentFrom = bundleInfo.getString("FRAGMENT_FROM");
        Log.d(logTag,"bundle: "+bundleInfo);

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        accountSettingManager.getAccountSettingsMap();
        // Management stays allowed unless menu availability has loaded, the role map is non-empty
        // and its facility-booking entry reports not allowed; all three must hold for the buttons
        // to be disabled.
        if(CommonUtilities.isMenuAvailabilityLoaded) {
            if(!CommonUtilities.systemRoleManagers.isEmpty()) {
                if(!CommonUtilities.systemRoleManagers.get("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING").isAllowed()) {
                    canManageBooking = false;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_admin_facility_booking_details, container, false);
        // Views are bound before the listeners are set and before the fetch starts, because both
        // use the view fields.
        bindViews(v);
        setClickListeners();
        loadBookingDetails();

        return v;
    }

    /**
     * Starts the fetch only when the network is available and the device check passes; otherwise
     * it closes any loading dialog and shows a message saying which check failed.
     */
    public void loadBookingDetails() {
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetMyBookingTask(getBookingAction,token,bookingId).execute();
                // Cleared right after the task is queued, while the request is still running in
                // the background.
                CommonUtilities.pendingLogout = false;
            } else {
                // Closes a loading dialog that may still be open before the error message is
                // shown.
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    public void setClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened from "NotificationDialogActivity", the whole activity's back handling
                // runs; from anywhere else only this fragment's back-stack entry is popped.
                if(fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast needs photoView to hold a BitmapDrawable; the preview reuses that
                // bitmap instead of loading the image again.
                Bitmap yourDrawable = ((BitmapDrawable) photoView.getDrawable()).getBitmap();
                // A full-screen translucent dialog that a tap outside or the close button
                // dismisses.
                final Dialog previewImageDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
                previewImageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                previewImageDialog.setCancelable(true);
                previewImageDialog.setCanceledOnTouchOutside(true);
                previewImageDialog.setContentView(R.layout.dialog_image_preview);

                Button cancelButtonIV = (Button) previewImageDialog.findViewById(R.id.btnIvClose);
                ImageView imageViewPreview = (ImageView) previewImageDialog.findViewById(R.id.iv_preview_image);
                imageViewPreview.setImageBitmap(yourDrawable);

                cancelButtonIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        previewImageDialog.dismiss();
                    }
                });

                previewImageDialog.show();
            }
        });

        // Both buttons pass the bookingId from the fragment arguments, not an id returned by the
        // server.
        approveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showApproveDialog(bookingId);
            }
        });

        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeclineDialog(bookingId);
            }
        });
    }

    /**
     * Looks up every view from the inflated layout; the fields set here are used by the listeners
     * and by GetMyBookingTask.onPostExecute.
     */
    private void bindViews(final View v) {
        backButton = (ImageButton) v.findViewById(R.id.img_navigate_back);
        hostNameView = (TextView) v.findViewById(R.id.tv_host_name);
        photoView = (ImageView) v.findViewById(R.id.img_photo);
        progressBar = (ProgressBar) v.findViewById(R.id.pBar);
        facilityNameView = (TextView) v.findViewById(R.id.tv_facility_name);
        bookingDateView = (TextView) v.findViewById(R.id.tv_booking_date);
        slotView = (TextView) v.findViewById(R.id.tv_slot);
        residentNameView = (TextView) v.findViewById(R.id.tv_resident_name);
        unitNoView = (TextView) v.findViewById(R.id.tv_unit_no);
        statusView = (TextView) v.findViewById(R.id.tv_status);
        rejectReasonView = (TextView) v.findViewById(R.id.tv_reject_reason);
        approveButton = (Button) v.findViewById(R.id.btn_approve);
        declineButton = (Button) v.findViewById(R.id.btn_decline);
        scrollView = (ScrollView) v.findViewById(R.id.sv_mybooking_details);
        pendingStatusLayout = (RelativeLayout) v.findViewById(R.id.rl_pending_status);

        // The shared header view gets this screen's title.
        hostNameView.setText(getResources().getString(R.string.txt_manage_facility_booking));
    }

    /**
     * Shows a two-button confirmation. Yes sends status "A" with an empty remark, and any other
     * tap only closes the dialog.
     */
    private void showApproveDialog(final int bookingId){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(dialogView);
        // Not cancelable, so the dialog closes only through one of its two buttons.
        dialog.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button negativeButton = (Button) dialogView.findViewById(R.id.btn_negative);
        Button positiveButton = (Button) dialogView.findViewById(R.id.btn_positive);
        TextView descView = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView iconView = (ImageView) dialogView.findViewById(R.id.img_icon);

        //if android version is lollipop(21) or above
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Rounded backgrounds apply only on API 21 and above; older devices keep the layout's
            // default look.
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            positiveButton.setBackgroundResource(R.drawable.common_dialog_button_right);
            negativeButton.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        // A failure while setting text or icon is only logged, and the dialog still shows.
        try {
            positiveButton.setText(getResources().getString(R.string.txt_action_yes));
            iconView.setImageResource(R.drawable.dialog_icon_thick);
            descView.setText(getResources().getString(R.string.txt_approve_booking));
        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }
        // The dialog is kept in the field alertDialog so the button listeners below can dismiss
        // it; opening the other dialog overwrites this reference.
        alertDialog = dialog.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        // Listeners are attached after show(); they act on the dialog later stored in alertDialog.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The update is started before the dialog is dismissed; the result screen appears
                // in UpdateBookingTask.onPostExecute.
                updateBookingStatus("A",bookingId,"");
                alertDialog.dismiss();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Like showApproveDialog, but it uses a layout with a reason field and sends status "R". It
     * refuses to submit while the reason is empty.
     */
    private void showDeclineDialog(final int bookingId) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_decline_booking, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(dialogView);
        dialog.setCancelable(false);

        Button positiveButton = (Button) dialogView.findViewById(R.id.btn_positive);
        Button negativeButton = (Button) dialogView.findViewById(R.id.btn_negative);
        TextView descView = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView iconView = (ImageView) dialogView.findViewById(R.id.img_icon);
        // Final so the positive-button listener can read the typed reason.
        final EditText reasonInput = (EditText) dialogView.findViewById(R.id.edt_reason);
        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        //if android version is lollipop(21) or above
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            positiveButton.setBackgroundResource(R.drawable.common_dialog_button_right);
            negativeButton.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {
            positiveButton.setText(getResources().getString(R.string.txt_action_yes));
            iconView.setImageResource(R.drawable.icon_alert);
            descView.setText(getResources().getString(R.string.txt_decline_booking));
        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }
        alertDialog = dialog.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the error from an earlier attempt before validating again.
                reasonInput.setError(null);
                String reason = reasonInput.getText().toString();
                boolean cancel = false;
                View focusView = null;

                // Check for empty field.
                if (TextUtils.isEmpty(reason)) {
                    reasonInput.setError(getString(R.string.error_field_required));
                    focusView = reasonInput;
                    cancel = true;
                }

                // An empty reason keeps the dialog open, shows the error and focuses the field.
                // Example: text "" leaves cancel true and sends nothing, while "Court closed"
                // sends status "R" with that remark.
                if(cancel) {
                    focusView.requestFocus();
                } else {
                    // The reason is sent exactly as typed, with no trimming, so a reason of only
                    // spaces passes the empty check.
                    updateBookingStatus("R",bookingId,reason);
                    alertDialog.dismiss();
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Uses the same network and device checks as loadBookingDetails before it starts
     * UpdateBookingTask.
     */
    public void updateBookingStatus(String status, int bookingId, String reason) {
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new UpdateBookingTask(updateBookingAction,token,bookingId,status,reason).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Fetches one booking. doInBackground sends the request and parses it into the fragment's
     * fields. onPostExecute runs on the UI thread after that and fills the views.
     */
    private class GetMyBookingTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action,token;
        private final int bookingId;

        GetMyBookingTask(String action, String token, int bookingId) {
            this.action = action;
            this.token = token;
            this.bookingId = bookingId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // These put calls run on the background thread and write into the fragment-wide
            // requestParams.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iBookingId", bookingId);

            // The service returns a map whose "success" entry is read as a boolean string; any
            // value other than "true" (case ignored) counts as failure.
            response = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if(success) {
                try {
                    if(action == getBookingAction) {
                        dataArray = new JSONArray(response.get("data").toString());
                        // An empty data array counts as failure, so onPostExecute leaves the
                        // screen untouched.
                        if (dataArray.length() == 0) {
                            success = false;
                        }
                        // Each object overwrites the same fields, so with several rows the last
                        // one decides what is shown.
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject obj = dataArray.getJSONObject(i);
                            facilityId = obj.getString("facilityid");
                            bookingStatus = obj.getString("bookingstatus");
                            bookingRemark = obj.getString("bookingremark");
                            bookingDate = obj.getString("bookingdate");
                            facilityName = obj.getString("facilityname");
                            facilityType = obj.getString("facilitytype");
                            facilityIcon = obj.getString("facilityicon");
                            residentName = obj.getString("residentname");
                            unitNo = obj.getString("unit");
                            slots = obj.getString("slot");
                            latestTime = obj.getString("latesttime");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(logTag,"Fail to catch json data. ");
                    success = false;
                }
            } else {
                Log.e(logTag,"Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog stays open until onPostExecute dismisses it, whether or not the
            // fetch succeeded.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The loading dialog is dismissed before success is checked, so a failed fetch closes
            // it and leaves the views as inflated.
            CommonUtilities.dismissProgressDialog();
            if(success) {
                facilityNameView.setText(facilityName);
                bookingDateView.setText(bookingDate);
                residentNameView.setText(residentName);
                // An empty unit string shows "-".
                unitNoView.setText(unitNo.equalsIgnoreCase("") ? "-" : unitNo);

                // An icon that is the literal text "null", blank, or does not contain ".jpg" uses
                // a bundled drawable chosen by facilityType; any other value is treated as an
                // image to download. Example: "pool.png" has no ".jpg", so the drawable is chosen
                // by type.
                if(facilityIcon.equals("null") || facilityIcon.trim().equals("") || facilityIcon == null || (!facilityIcon.contains(".jpg"))) {
                    progressBar.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.GONE);

                    //set img icon
                    if (facilityType.equals("null") || facilityType.equals("")) {
                        photoView.setImageResource(R.drawable.icn_facility);
                    } else {
                        // Each known type maps to its own drawable. A type with no matching case
                        // leaves photoView with the image from the layout.
                        switch(facilityType) {
                            case "BADMINTON":
                                photoView.setImageResource(R.drawable.icn_badminton);
                                break;
                            case "BARBEQUE_PIT":
                                photoView.setImageResource(R.drawable.icn_bbqpit);
                                break;
                            case "BASKETBALL":
                                photoView.setImageResource(R.drawable.icn_basketball);
                                break;
                            case "CHILD_PLAYGROUND":
                                photoView.setImageResource(R.drawable.icn_playground);
                                break;
                            case "LAUNDRY_SERVICE":
                                photoView.setImageResource(R.drawable.icn_laundry);
                                break;
                            case "GYM":
                                photoView.setImageResource(R.drawable.icn_gymroom);
                                break;
                            case "SWIMMING_POOL":
                                photoView.setImageResource(R.drawable.icn_pool);
                                break;
                            case "SQUASH":
                                photoView.setImageResource(R.drawable.icn_squash);
                                break;
                            case "TENNIS":
                                photoView.setImageResource(R.drawable.icn_tennis);
                                break;
                            case "SAUNAS":
                                photoView.setImageResource(R.drawable.icn_sauna);
                                break;
                            case "YOGA_ROOM":
                                photoView.setImageResource(R.drawable.icn_yoga);
                                break;
                            case "OTHER":
                                photoView.setImageResource(R.drawable.icn_facility);
                                break;
                        }
                    }

                    // The progress bar stays visible and the photo hidden for 1000 ms, then they
                    // swap, on the same path as the downloaded image.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            photoView.setVisibility(View.VISIBLE);
                        }
                    }, 1000);
                } else {
                    //get facility Icon
                    new DownloadProfilePhoto(facilityIcon, "", progressBar, photoView).execute();
                }

                // Only changes the buttons when the role check failed; they stay disabled and
                // greyed for the rest of the fragment's life.
                if(!canManageBooking) {
                    approveButton.setEnabled(false);
                    declineButton.setEnabled(false);
                    approveButton.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                    declineButton.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                    approveButton.setBackgroundResource(R.drawable.button_border_grey);
                    declineButton.setBackgroundResource(R.drawable.button_border_grey);
                }

                //get slot listing
                try {
                    // The slot field holds a JSON array string. Each element needs "slotname" and
                    // "courtname".
                    JSONArray array = new JSONArray(slots);
                    String slotListing = "";
                    for (int i=0;i<array.length();i++) {
                        JSONObject jsonObj = array.getJSONObject(i);
                        String courtName = jsonObj.getString("courtname");

                        // One line per slot in the form "slot (court)", joined by newlines with
                        // none after the last. Example: two slots give "9-10 (Court 1)\n10-11
                        // (Court 2)".
                        slotListing += jsonObj.getString("slotname")+" ("+courtName+")";
                        if(i != (array.length()-1)) {
                            slotListing += "\n";
                        }
                    }
                    slotView.setText(slotListing);
                } catch (JSONException e) {
                    // A bad slot array leaves slotView unchanged but still sets the status below.
                    e.printStackTrace();
                    Log.d(logTag,"Fail to catch json data. ");
                }

                // Each status code sets its own text and color. Only "P" makes pendingStatusLayout
                // visible, and only "R" shows the reject reason. A code not listed here leaves the
                // status views as the layout set them.
                switch (bookingStatus) {
                    case "P":
                        pendingStatusLayout.setVisibility(View.VISIBLE);
                        statusView.setTextColor(Color.parseColor("#ff9a02"));
                        statusView.setText(getResources().getString(R.string.txt_pending));
                        break;
                    case "A":
                        pendingStatusLayout.setVisibility(View.GONE);
                        statusView.setTextColor(Color.parseColor("#6fff1b"));
                        statusView.setText(getResources().getString(R.string.txt_approved));
                        break;
                    case "C":
                        pendingStatusLayout.setVisibility(View.GONE);
                        statusView.setTextColor(Color.parseColor("#ff0202"));
                        statusView.setText(getResources().getString(R.string.txt_cancelled));
                        break;
                    case "R":
                        pendingStatusLayout.setVisibility(View.GONE);
                        // A non-empty remark is shown after the reason label; an empty remark
                        // shows the no-reason text.
                        rejectReasonView.setText(!bookingRemark.equals("") ? (getResources().getString(R.string.txt_reason) + ": "+ bookingRemark) : getResources().getString(R.string.txt_no_reason_provided));
                        rejectReasonView.setVisibility(View.VISIBLE);
                        statusView.setTextColor(Color.parseColor("#ff0202"));
                        statusView.setText(getResources().getString(R.string.txt_status_reject));
                        break;
                    case "T":
                        pendingStatusLayout.setVisibility(View.GONE);
                        statusView.setTextColor(Color.parseColor("#ff0202"));
                        statusView.setText(getResources().getString(R.string.txt_expired));
                        break;
                    case "AT":
                        pendingStatusLayout.setVisibility(View.GONE);
                        statusView.setTextColor(Color.parseColor("#6fff1b"));
                        statusView.setText(getResources().getString(R.string.txt_auto_approved));
                        break;
                    case "NA":
                        pendingStatusLayout.setVisibility(View.GONE);
                        statusView.setTextColor(Color.parseColor("#ff0202"));
                        statusView.setText(getResources().getString(R.string.txt_unavailable));
                        break;
                }
            }
        }
    }

    /**
     * Sends the new status and remark for one booking. On success it replaces this screen with the
     * booking list.
     */
    private class UpdateBookingTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action,token,status,remark;
        private final int bookingId;

        UpdateBookingTask(String action, String token, int bookingId, String status, String remark) {
            this.action = action;
            this.token = token;
            this.bookingId = bookingId;
            this.status = status;
            this.remark = remark;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Reuses the shared requestParams, so the keys left by the earlier fetch are
            // overwritten with this request's values.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iBookingId", bookingId);
            requestParams.put("sStatus", status);
            requestParams.put("sRemark", remark);

            response = webService.invokeProjectService(requestParams);
            // Only the success flag is read; no other data from this response is used.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // On failure only the loading dialog is closed, and the detail screen stays as it was.
            if(success) {
                Fragment newFragment = new AdminFacilityBookingFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", logTag);

                // The back stack is cleared before the new transaction, so the list fragment
                // becomes the single back-stack entry under the name logTag.
                popToRootBackStack();
                newFragment.setArguments(bundle);
                // The new fragment receives FRAGMENT_FROM set to this fragment's logTag.
                fragmentManager.beginTransaction().replace(R.id.frame_container, newFragment).addToBackStack(logTag).commit();
            }
        }
    }

    /**
     * Pops every back-stack entry, by popping back to the first one inclusively. Example: with 3
     * entries it pops the entry with the first id and all 3 above it, leaving 0.
     */
    private void popToRootBackStack() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        int fragCount = fragmentManager.getBackStackEntryCount();
        // With an empty stack there is nothing to pop, and getBackStackEntryAt(0) is not called.
        if (fragCount > 0) {
            int first = fragmentManager.getBackStackEntryAt(0).getId();
            fragmentManager.popBackStack(first, fragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
