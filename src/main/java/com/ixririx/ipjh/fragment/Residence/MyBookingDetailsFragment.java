/*
 * Shows one facility booking of the signed-in user and lets the user cancel or delete it. onCreate
 * reads the session token and the booking id from the arguments. onCreateView binds the views,
 * wires the listeners and starts GetMyBookingTask, whose onPostExecute fills in the text, the
 * icon, the slot list and the buttons that depend on the status. The cancel and delete buttons
 * open a confirmation dialog whose yes button starts UpdateBookingTask with status "C" or
 * DeleteBookingTask. After a successful reply, either task empties the back stack and shows
 * MyBookingFragment. All three tasks share the fragment's RequestParams, response map and success
 * flag: each writes them on its background thread and reads success on the main thread.
 */
package com.ixririx.ipjh.fragment.Residence;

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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DownloadProfilePhoto;
import com.ixririx.ipjh.utils.SendPushNotification;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * A fragment with no own state beyond its fields; it expects arguments carrying "bookingid" and
 * optionally "FRAGMENT_FROM" before onCreate runs.
 */
public class MyBookingDetailsFragment extends Fragment {

    /**
     * Also sent as the FRAGMENT_FROM argument to MyBookingFragment and used as the back stack name
     * of that transaction, so renaming it changes what the next screen sees.
     */
    private String logTag = "MyBookingDetailsFragment";
    /**
     * The three action strings go into the "sAction" request parameter. GetMyBookingTask compares
     * its action against this very field by reference, so the load path works because
     * requestBookings passes this field itself.
     */
    private String getBookingAction = "getFacilityBooking";
    private String deleteBookingAction = "deleteBooking";
    private String updateBookingAction = "updtBookingStatus";
    private SessionManager sessionManager;
    private ImageButton backButton;
    private TextView hostNameView, facilityNameView, bookingDateView, slotView, statusView, rejectReasonView;
    private ImageView photoView;
    private ProgressBar progressBar;
    private ScrollView scrollView;
    private Button cancelButton, deleteButton;
    /**
     * Kept as a field so the anonymous button listeners created in showConfirmDialog can dismiss
     * the dialog they belong to.
     */
    private AlertDialog confirmDialog;

    private SendPushNotification pushNotification;
    /**
     * One instance shared by all three tasks. Each task puts its keys into it from doInBackground
     * before calling the web service.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Written on a background thread by whichever task ran last. success holds that task's parsed
     * "success" flag and is read in the same task's onPostExecute.
     */
    HashMap<String, Object> response;
    Boolean success;

    private int bookingId;
    /**
     * These hold "" until onCreate copies the session values, so a task started before onCreate
     * would send an empty token.
     */
    private String token = "", userId = "", userType = "", fragmentFrom = "", condoId, companyId;
    /**
     * The booking fields below are filled from the last entry of this array and read later on the
     * main thread when the view is filled.
     */
    JSONArray bookings;
    private String facilityId, bookingStatus, bookingRemark, bookingDate, facilityName, facilityType, facilityIcon;
    private String residentName, unit, slot, latestTime;

    /**
     * Popping to the id of entry 0 with POP_BACK_STACK_INCLUSIVE removes every entry, so with
     * three entries the stack becomes empty, and with none nothing is popped. The pop is queued,
     * so a transaction committed right after it by the tasks runs after the pop and leaves a stack
     * of exactly one entry.
     */
    private void clearBackStack() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // pop up to and including the first back stack entry
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Must run before setClickListeners and before any task result arrives, because both
     * dereference these fields without null checks.
     */
    private void bindViews(View view) {
        backButton = view.findViewById(R.id.img_navigate_back);
        hostNameView = view.findViewById(R.id.tv_host_name);
        photoView = view.findViewById(R.id.img_photo);
        progressBar = view.findViewById(R.id.pBar);
        facilityNameView = view.findViewById(R.id.tv_facility_name);
        bookingDateView = view.findViewById(R.id.tv_booking_date);
        slotView = view.findViewById(R.id.tv_slot);
        statusView = view.findViewById(R.id.tv_status);
        rejectReasonView = view.findViewById(R.id.tv_reject_reason);
        cancelButton = view.findViewById(R.id.btn_cancel);
        deleteButton = view.findViewById(R.id.btn_delete);
        scrollView = view.findViewById(R.id.sv_mybooking_details);

        hostNameView.setText(getResources().getString(R.string.txt_my_booking));
    }

    /**
     * Builds the yes/no dialog for action "cancel" or "delete". Any other action leaves the
     * layout's default message, and the yes button then only closes the dialog. The dialog cannot
     * be dismissed by back press or an outside touch, so it closes only through its two buttons.
     */
    private void showConfirmDialog(final String action) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(getActivity());
        confirmDialogBuilder.setView(dialogView);
        confirmDialogBuilder.setCancelable(false);

        LinearLayout rootLayout = dialogView.findViewById(R.id.layout_root);
        Button btnNegativeLayout = dialogView.findViewById(R.id.btn_negative);
        Button btnPositiveLayout = dialogView.findViewById(R.id.btn_positive);
        TextView msgLayoutTv = dialogView.findViewById(R.id.tv_msg);
        ImageView iconLayout = dialogView.findViewById(R.id.img_icon);

        //check android version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            btnPositiveLayout.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnNegativeLayout.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        // Text and icon setup is wrapped so a resource lookup failure only logs and the dialog
        // still appears with the layout defaults.
        try {
            btnPositiveLayout.setText(getResources().getString(R.string.txt_action_yes));

            iconLayout.setImageResource(R.drawable.icon_alert);

            if (action.equalsIgnoreCase("cancel")) {
                String displayMessage = getResources().getString(R.string.txt_cancel_booking);
                msgLayoutTv.setText(displayMessage);
            } else if (action.equalsIgnoreCase("delete")) {
                String displayMessage = getResources().getString(R.string.txt_delete_booking);
                msgLayoutTv.setText(displayMessage);
            }

        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        confirmDialog = confirmDialogBuilder.create();
        // The transparent window background lets the rounded drawable of the root layout show
        // instead of the default dialog frame.
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.show();

        // Listeners are attached after show(); the buttons belong to the inflated view, so this
        // order still works.
        btnPositiveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (action.equalsIgnoreCase("cancel")) {
                    // Cancelling is sent as a status update with code "C", the same code the
                    // status switch shows as cancelled, rather than as a delete.
                    requestBookingStatusUpdate("C");
                } else if (action.equalsIgnoreCase("delete")) {
                    requestDeleteBooking();
                }
                confirmDialog.dismiss();
            }
        });

        btnNegativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });
    }

    /**
     * requireLogin runs before the user details are read, so the token, type and ids come from the
     * current session.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pushNotification = new SendPushNotification();

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        Bundle extras = getArguments();
        // Bundle.getInt returns 0 when "bookingid" is absent, and that 0 would be sent as
        // iBookingId. getArguments must not be null here, or this line throws.
        bookingId = extras.getInt("bookingid");
        // Read by the back button to choose between popping this fragment's own entry and
        // delegating to the activity's back handling.
        fragmentFrom = extras.getString("FRAGMENT_FROM");

        Log.d(logTag, "bundle: " + extras);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_booking_details,
                container, false);

        // Order matters: views are bound before listeners use them, and the load starts last
        // because its onPostExecute writes into those views.
        bindViews(rootView);
        setClickListeners();
        requestBookings();

        return rootView;
    }

    /**
     * Shares the gate used by requestBookings and requestBookingStatusUpdate. With no network, or
     * when isDeviceCompatible is false, it dismisses any progress dialog and shows a message
     * instead of starting a task.
     */
    public void requestDeleteBooking() {

        String noInternetConnectionMsg = null;
        String lostCconnectionToHostMsg = null;
        //check internet available
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                final DeleteBookingTask task = new DeleteBookingTask(deleteBookingAction, token, bookingId);
                // The task runs asynchronously, so this method returns at once; the result is
                // handled later in DeleteBookingTask.onPostExecute.
                task.execute();
                // Resets the shared logout flag in CommonUtilities as soon as the request is
                // started, not after it completes.
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                //Lost connection to host
                lostCconnectionToHostMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), lostCconnectionToHostMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            noInternetConnectionMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noInternetConnectionMsg, false);
        }
    }

    /**
     * Starts the load of the single booking identified by bookingId; called once from
     * onCreateView.
     */
    public void requestBookings() {

        String noInternetConnectionMsg = null;
        String lostCconnectionToHostMsg = null;
        //check internet available
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                final GetMyBookingTask task = new GetMyBookingTask(getBookingAction, token, bookingId);
                task.execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                //Lost connection to host
                lostCconnectionToHostMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), lostCconnectionToHostMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            noInternetConnectionMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noInternetConnectionMsg, false);
        }
    }

    /**
     * Wires the back arrow, the photo preview and the two action buttons; the cancel and delete
     * buttons only open the confirmation dialog.
     */
    public void setClickListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first comparison is case-sensitive and the second ignores case. Only these
                // two origins go through onBackPressed; every other origin, including a null one,
                // pops the top back stack entry.
                if (!"MyCalendarDetails".equals(fragmentFrom) && !"NotificationDialogActivity".equalsIgnoreCase(fragmentFrom)) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    getActivity().onBackPressed();
                }
            }
        });

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast assumes the image view currently holds a BitmapDrawable, which is the
                // drawable set either by the loaded photo or by one of the icon resources.
                BitmapDrawable drawable = (BitmapDrawable) photoView.getDrawable();
                final Bitmap bitmap = drawable.getBitmap();

                // A translucent full-screen dialog shows the current bitmap enlarged; it closes
                // through the close button, a touch outside or back.
                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setContentView(R.layout.dialog_image_preview);

                Button closeButton = dialog.findViewById(R.id.btnIvClose);

                ImageView image = dialog.findViewById(R.id.iv_preview_image);
                image.setImageBitmap(bitmap);

                closeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                    }
                });
                dialog.show();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmDialog("cancel");
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmDialog("delete");
            }
        });
    }

    /**
     * Loads the booking. doInBackground fills the shared fields, and onPostExecute, on the main
     * thread, renders them only when success is still true.
     */
    private class GetMyBookingTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final int bookingId;
        private final String token;

        GetMyBookingTask(String action, String token, int bookingId) {
            this.action = action;
            this.token = token;
            this.bookingId = bookingId;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Writes into the fragment's shared RequestParams, so the parameters of the last task
            // to run are the ones present in it.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iBookingId", bookingId);

            response = webService.invokeProjectService(requestParams);
            // Boolean.parseBoolean yields true only for the text "true" in any case, so a missing
            // value rendered as "null" or any other text counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));


            if (success) {
                try {
                    // Reference comparison that holds for tasks built by requestBookings, which
                    // pass the getBookingAction field itself.
                    if (action == getBookingAction) {
                        bookings = new JSONArray(response.get("data").toString());
                        // Each entry overwrites the same fields, so the last entry wins. An empty
                        // array holds no booking and counts as a failure, so onPostExecute shows
                        // no fields that this load did not fill.
                        success = bookings.length() > 0;
                        for (int i = 0; i < bookings.length(); i++) {
                            JSONObject c = bookings.getJSONObject(i);
                            facilityId = c.getString("facilityid");
                            bookingStatus = c.getString("bookingstatus");
                            bookingRemark = c.getString("bookingremark");
                            bookingDate = c.getString("bookingdate");
                            facilityName = c.getString("facilityname");
                            facilityType = c.getString("facilitytype");
                            facilityIcon = c.getString("facilityicon");
                            residentName = c.getString("residentname");
                            unit = c.getString("unit");
                            slot = c.getString("slot");
                            latestTime = c.getString("latesttime");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog opened here is closed by dismissProgressDialog in onPostExecute,
            // whether the load succeeded or not.
            CommonUtilities.showLoadingDialog(getActivity(),getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // The dialog is dismissed first, so a fragment that was detached meanwhile does not
            // leave it showing. The early return avoids getResources, which throws when the
            // fragment is not attached.
            if (!isAdded()) return;
            if (success) {
                facilityNameView.setText(facilityName);
                bookingDateView.setText(bookingDate);

                //load photo
                if (facilityIcon == null || facilityIcon.equals("null") || facilityIcon.trim().equals("") || !facilityIcon.contains(".jpg")) {
                    progressBar.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.GONE);

                    // For example, facilityType "TENNIS" selects icn_tennis, "OTHER" and an empty
                    // or "null" type select the generic facility icon, and an unlisted type keeps
                    // whatever image the view already had.
                    if (facilityType.equals("null") || facilityType.equals("")) {
                        photoView.setImageResource(R.drawable.icn_facility);
                    } else {
                        switch (facilityType) {
                            case "GYM":
                                photoView.setImageResource(R.drawable.icn_gymroom);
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
                            case "BARBEQUE_PIT":
                                photoView.setImageResource(R.drawable.icn_bbqpit);
                                break;
                            case "SWIMMING_POOL":
                                photoView.setImageResource(R.drawable.icn_pool);
                                break;
                            case "YOGA_ROOM":
                                photoView.setImageResource(R.drawable.icn_yoga);
                                break;
                            case "LAUNDRY_SERVICE":
                                photoView.setImageResource(R.drawable.icn_laundry);
                                break;
                            case "BADMINTON":
                                photoView.setImageResource(R.drawable.icn_badminton);
                                break;
                            case "BASKETBALL":
                                photoView.setImageResource(R.drawable.icn_basketball);
                                break;
                            case "CHILD_PLAYGROUND":
                                photoView.setImageResource(R.drawable.icn_playground);
                                break;
                            case "OTHER":
                                photoView.setImageResource(R.drawable.icn_facility);
                                break;
                            default:
                                break;
                        }
                    }
                    // The Handler is created on the main thread here, so the delayed swap of
                    // progress bar and photo also runs on the main thread, after 1000 ms.
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            photoView.setVisibility(View.VISIBLE);
                        }
                    }, 1000);
                } else {
                    // The downloader receives the progress bar and the image view, so it
                    // presumably controls their visibility itself instead of this delayed swap.
                    new DownloadProfilePhoto(facilityIcon, "", progressBar, photoView).execute();
                }

                //set slot
                try {
                    // The slot field is itself a JSON array text. For example,
                    // [{"slotname":"10:00-11:00","courtname":"Court
                    // 1"},{"slotname":"11:00-12:00","courtname":"Court 2"}] becomes "10:00-11:00
                    // (Court 1)" and "11:00-12:00 (Court 2)" on two lines. The local names hide
                    // the response map and the slot field within this block.
                    JSONArray response = new JSONArray(slot);
                    String slot = "";
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject c = response.getJSONObject(i);
                        String courtName = c.getString("courtname");
                        slot = slot + c.getString("slotname") + " (" + courtName + ")";

                        // The newline goes between entries only, so the text has no trailing line
                        // break; an empty array leaves the slot view empty.
                        if (i != response.length() - 1) {
                           slot = slot + "\n";
                        }
                    }

                    slotView.setText(slot);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }

                //set booking status
                switch (bookingStatus) {
                    case "P": //pending
                        cancelButton.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.GONE);
                        statusView.setTextColor(Color.parseColor("#ff9a02"));
                        statusView.setText(getResources().getString(R.string.txt_pending));
                        break;
                    case "A": //approved
                        cancelButton.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.GONE);
                        statusView.setTextColor(Color.parseColor("#6fff1b"));
                        statusView.setText(getResources().getString(R.string.txt_approved));
                        break;
                    case "R":  //rejected
                        cancelButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.VISIBLE);
                        // "R" and "NA" also reveal the remark line and fall back to a fixed
                        // message when the remark is empty.
                        if (!bookingRemark.equals("")) {
                            rejectReasonView.setText(getResources().getString(R.string.txt_reason) + ": " + bookingRemark);
                        } else {
                            rejectReasonView.setText(getResources().getString(R.string.txt_no_reason_provided));
                        }
                        rejectReasonView.setVisibility(View.VISIBLE);
                        statusView.setTextColor(Color.parseColor("#ff0202"));
                        statusView.setText(getResources().getString(R.string.txt_status_reject));
                        break;
                    case "C":  //cancelled
                        cancelButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.VISIBLE);
                        statusView.setTextColor(Color.parseColor("#ff0202"));
                        statusView.setText(getResources().getString(R.string.txt_cancelled));
                        break;
                    case "NA":  //Not Available
                        cancelButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.VISIBLE);
                        if (!bookingRemark.equals("")) {
                            rejectReasonView.setText(getResources().getString(R.string.txt_reason) + ": " + bookingRemark);
                        } else {
                            rejectReasonView.setText(getResources().getString(R.string.txt_no_reason_provided));
                        }
                        rejectReasonView.setVisibility(View.VISIBLE);
                        statusView.setTextColor(Color.parseColor("#ff0202"));
                        statusView.setText(getResources().getString(R.string.txt_unavailable));
                        break;
                    case "AT":  //auto approved
                        cancelButton.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.GONE);
                        statusView.setTextColor(Color.parseColor("#6fff1b"));
                        statusView.setText(getResources().getString(R.string.txt_auto_approved));
                        break;
                    case "T":  //expired
                        cancelButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.VISIBLE);
                        statusView.setTextColor(Color.parseColor("#ff0202"));
                        statusView.setText(getResources().getString(R.string.txt_expired));
                        break;
                }
            }
        }
    }

    /**
     * Deletes the booking on the server; only the success flag of the reply is used.
     */
    private class DeleteBookingTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final int bookingId;
        private final String token;

        DeleteBookingTask(String action, String token, int bookingId) {
            this.action = action;
            this.token = token;
            this.bookingId = bookingId;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iBookingId", bookingId);

            response = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(),getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // A screen left or recreated meanwhile is no longer added and shows nothing. On
            // failure the loading dialog closes and the user stays on this screen with no message.
            if (!isAdded()) return;
            if (success) {
                // The list screen replaces this one. clearBackStack runs before the commit, so the
                // new list screen ends up as the only back stack entry and back does not return to
                // the deleted booking.
                Fragment fragment = new MyBookingFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();

                Bundle extras = new Bundle();
                extras.putString("FRAGMENT_FROM", logTag);

                clearBackStack();
                fragment.setArguments(extras);
                fm.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(logTag).commit();
            }
        }
    }

    /**
     * Takes the new status code, for example "C" when the confirmation dialog cancels the booking,
     * and sends it with an empty remark through UpdateBookingTask, using the same network and
     * compatibility gate as the other requests.
     */
    public void requestBookingStatusUpdate(final String status) {

        String noInternetConnectionMsg = null;
        String lostCconnectionToHostMsg = null;
        //check internet available
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                final UpdateBookingTask task = new UpdateBookingTask(updateBookingAction, token, bookingId, status, "");
                task.execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                //Lost connection to host
                lostCconnectionToHostMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), lostCconnectionToHostMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            noInternetConnectionMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noInternetConnectionMsg, false);
        }
    }

    /**
     * Sends a status change with an optional remark; on success it navigates to the booking list
     * the same way DeleteBookingTask does.
     */
    private class UpdateBookingTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final int bookingId;
        private final String status, token;
        private final String remark;

        UpdateBookingTask(String action, String token, int bookingId, String status, String remark) {
            this.action = action;
            this.token = token;
            this.bookingId = bookingId;
            this.status = status;
            this.remark = remark;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iBookingId", bookingId);
            // Adds sStatus and sRemark to the shared parameters on top of the three keys every
            // task sends.
            requestParams.put("sStatus", status);
            requestParams.put("sRemark", remark);

            response = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(),getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // Same guard as the other tasks: a detached fragment skips the navigation, which would
            // otherwise dereference getActivity.
            if (!isAdded()) return;
            if (success) {
                Fragment fragment = new MyBookingFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();

                Bundle extras = new Bundle();
                extras.putString("FRAGMENT_FROM", logTag);

                // Empties the stack before adding the list screen, so it becomes the only entry
                // and back does not reopen the booking that was just changed.
                clearBackStack();
                fragment.setArguments(extras);
                fm.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(logTag).commit();
            }
        }
    }
}
