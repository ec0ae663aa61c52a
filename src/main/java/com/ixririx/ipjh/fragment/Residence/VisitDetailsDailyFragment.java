/*
 * Shows one visitor's record to a resident. On creation it reads session values and the fragment
 * arguments, fetches the visitor from the project web service on a background task, and fills the
 * bound views from the parsed JSON by visit type, purpose, check-in type, gender, vehicle and
 * status. Buttons let the user call or text the visitor, with a runtime permission flow for calls,
 * open the calendar, add a favourite, share a link for a pending visit, collapse sections and edit
 * a personal note. The three web-service tasks share the fragment's requestParams, response and
 * success fields, and each onPostExecute reads what its own doInBackground stored there. Saving a
 * note sets notesUpdated, which makes the back button rebuild the visitors tab instead of only
 * popping back.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.Tab_PageViewer.TabResidentVisitorsFragment;
import com.ixririx.ipjh.helper.URLShortener;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DownloadProfilePhoto;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class VisitDetailsDailyFragment extends Fragment {

    /**
     * Name of the screen that opened this fragment, taken from the caller argument. The back
     * button compares it with NotificationDialogActivity to choose between handing the press to
     * the activity and managing the fragment back stack here.
     */
    private String caller;

    private ImageButton buttonNavigateBack;
    private ImageButton buttonCall;
    private ImageButton buttonMessage;
    private ImageButton buttonCalendar;
    private ImageButton buttonFavourite;
    private ImageButton buttonShare;
    private ImageButton buttonAddNotes;
    private ImageView imagePhoto;
    private ImageView imageMoreVisitorDetail;
    private ImageView imageMoreVisitationDetail;
    private ImageView imageMoreInOut;
    private ImageView imageNotesEdit;

    private TextView textVisitorName;
    private TextView textRejectReason;
    private TextView textVisitPurpose;
    private TextView textVisitDate;
    private TextView textVisitTime;
    private TextView textArrival;
    private TextView textDeparture;
    private TextView textCheckIn;
    private TextView textCheckOut;
    private TextView textVehicleType;
    private TextView textVehicleNo;
    private TextView textMobile;
    private TextView textEmail;
    private TextView textIdLicense;
    private TextView textVisitGroup;
    private TextView textNationality;
    private TextView textIdType;
    private TextView textIdentityNo;
    private TextView textGender;
    private TextView textNotes;

    private EditText editPersonalNotes;

    private LinearLayout layoutVisitDetails;
    private LinearLayout layoutVisitorDetails;
    private LinearLayout layoutRejectReason;
    private LinearLayout layoutOneTimeVisit;
    private LinearLayout layoutMultipleVisit;
    private LinearLayout layoutVisitGroup;
    private LinearLayout layoutVehicleType;
    private LinearLayout layoutVehicleNo;
    private LinearLayout layoutMobile;
    private LinearLayout layoutIdLicense;
    private LinearLayout layoutEmail;
    private LinearLayout layoutNationality;
    private LinearLayout layoutIdType;
    private LinearLayout layoutIdentityNo;
    private LinearLayout layoutInOutActivity;
    private LinearLayout layoutCheckIn;
    private LinearLayout layoutCheckOut;
    private LinearLayout layoutSubInOutActivity;
    private LinearLayout layoutPersonalNotesEdit;
    private LinearLayout layoutPersonalNotes;
    private LinearLayout layoutOverallVisitorDetails;
    private LinearLayout layoutGender;
    private LinearLayout layoutSocialMedia;

    private ProgressBar progressBar;

    /**
     * Used as the tag for every log line in this class and also as the back-stack name when the
     * update-existing favourite screen is added.
     */
    private String logTag = "VisitDetailsDailyFragment";

    /**
     * Private preference file named permissionStatus. callVisitor stores true under the CALL_PHONE
     * permission name once it has asked. A later call uses that flag to tell a first request apart
     * from a request the user has blocked.
     */
    private SharedPreferences permissionPrefs;
    private SessionManager sessionManager;
    /**
     * Holds the add-or-update favourite choice dialog so that both button handlers can dismiss it
     * after acting.
     */
    private AlertDialog favouriteDialog;
    /**
     * Shared by the send-QR-code dialog and the favourite success dialog. Each show replaces the
     * reference, and each button dismisses whichever dialog the field holds when it is clicked.
     */
    private AlertDialog actionDialog;

    /**
     * sAction value that AddMyFavouriteListTask sends to the web service.
     */
    private String addFavouriteAction = "addMyFavouriteList";
    private String visitorId;
    /**
     * Approval link built by the Share button in the QR dialog and read by
     * URLShort.doInBackground, so it has to be set before that task runs.
     */
    private String shareUrl;
    /**
     * token, userType and userIdValue start as empty strings and are replaced from the session map
     * in onCreate.
     */
    private String token = "";
    private String userType = "";
    private String userIdValue = "";
    private String condoId;
    private String companyId;
    /**
     * Company name from the session, not from the visitor record; URLShort puts it into the
     * neighbourhood placeholder of the share message. companyNameValue below holds the record's
     * own CompanyName.
     */
    private String companyName;
    private String visitorName;
    private String regFormType;
    private String sex;
    private String nationality;
    private String contactNo;
    private String visitorEmail;
    private String identityType;
    private String identityNo;
    private String withVehicle;
    private String vehicleType;
    private String vehicleNo;
    private String companyNameValue;
    private String status;
    /**
     * trackingNo and trackingNoLink are both read from the same TrackingNo key. Only
     * trackingNoLink is put into the approval link.
     */
    private String trackingNo;
    private String userId;
    private String ownerName;
    private String ownerEmail;
    private String unitNo;
    private String visitType;
    private String visitPurpose;
    private String checkinType;
    private String photoUrl;
    private String remark;
    private String visitDate;
    private String visitTime;
    private String departDate;
    private String departTime;
    private String checkInTime;
    private String checkOutTime;
    /**
     * Visitor token from the record, sent as the token query parameter of the approval link.
     */
    private String visitorToken;
    private String trackingNoLink;
    private String qrCode;
    private String shareLink;
    /**
     * Starts as the note returned by the server. The Save button overwrites it with the edited
     * text before the update request is sent.
     */
    private String personalNote;

    /**
     * Read with getInt from TotalVisitor and shown in brackets after the group label when the
     * check-in type is GROUP.
     */
    private int totalVisitor;

    /**
     * One RequestParams object is reused by every web-service task, and nothing in this fragment
     * clears it. Keys put by an earlier request are still in it when a later task sends its own
     * request.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * response and success are written in a task's doInBackground and read in its onPostExecute.
     * success is also set to false when the visitor JSON cannot be parsed.
     */
    HashMap<String, Object> response;
    Boolean success;
    JSONArray dataArray;

    /**
     * Collapse flags for the three expandable sections. They start true to match sections that are
     * visible when the layout is inflated, and each tap on the matching dots icon flips one of
     * them.
     */
    private Boolean visitorDetailsShown = true;
    private Boolean visitationDetailsShown = true;
    private Boolean inOutDetailsShown = true;

    /**
     * Set only after a personal note is saved. The back button then clears the back stack and
     * creates a new visitors tab instead of popping one entry.
     */
    private boolean notesUpdated = false;

    /**
     * sAction value sent by getVisitorTask.
     */
    private String getVisitorAction = "getVisitor";

    /**
     * Both permissions must be granted before a call is started. Index 0, CALL_PHONE, is also the
     * preference key for the asked-before flag and the only permission checked after returning
     * from app settings.
     */
    String callPermissions[] = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};

    /**
     * Pops back to the entry at index 0, inclusive, which removes that entry and every entry above
     * it and leaves the back stack empty. For example, with entries A, B and C on the stack,
     * popping A inclusive removes all three. With no entries nothing is popped.
     */
    private void popFragmentStack() {
        FragmentManager fManager = getActivity().getSupportFragmentManager();
        if(fManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = fManager.getBackStackEntryAt(0);
            fManager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Looks up every view from the inflated fragment layout. It must run before setClickListeners
     * and before getVisitorTask.onPostExecute writes into these fields.
     */
    private void bindViews(View v) {

        buttonNavigateBack = (ImageButton) v.findViewById(R.id.img_navigate_back);
        imagePhoto = (ImageView) v.findViewById(R.id.img_photo);
        textVisitorName = (TextView) v.findViewById(R.id.tv_visitor_name);

        layoutVisitDetails = (LinearLayout) v.findViewById(R.id.linear_visit_details);
        layoutVisitorDetails = (LinearLayout) v.findViewById(R.id.linear_visitor_details);
        layoutRejectReason = (LinearLayout) v.findViewById(R.id.linear_reject_reason);
        layoutOneTimeVisit = (LinearLayout) v.findViewById(R.id.linear_one_time_visit);
        layoutMultipleVisit = (LinearLayout) v.findViewById(R.id.linear_multiple_visit);
        layoutVisitGroup = (LinearLayout) v.findViewById(R.id.linear_visit_group);
        imageMoreVisitorDetail = (ImageView) v.findViewById(R.id.img_more_visitor_detail);
        imageMoreVisitationDetail = (ImageView) v.findViewById(R.id.img_more_visitation_detail);
        layoutVehicleType = (LinearLayout) v.findViewById(R.id.linear_vehicle_type);
        layoutVehicleNo = (LinearLayout) v.findViewById(R.id.linear_vehicle_no);
        layoutGender = (LinearLayout) v.findViewById(R.id.linear_gender);
        layoutIdType = (LinearLayout) v.findViewById(R.id.linear_id_type);
        layoutIdentityNo = (LinearLayout) v.findViewById(R.id.linear_identity_no);
        layoutEmail = (LinearLayout) v.findViewById(R.id.linear_email);
        layoutMobile = (LinearLayout) v.findViewById(R.id.linear_mobile);
        layoutIdLicense = (LinearLayout) v.findViewById(R.id.linear_id_license);
        layoutNationality = (LinearLayout) v.findViewById(R.id.linear_nationality);
        layoutInOutActivity = (LinearLayout) v.findViewById(R.id.linear_in_out_activity);
        layoutCheckIn = (LinearLayout) v.findViewById(R.id.linear_check_in);
        layoutCheckOut = (LinearLayout) v.findViewById(R.id.linear_check_out);
        imageMoreInOut = (ImageView) v.findViewById(R.id.img_more_in_out);
        layoutSubInOutActivity = (LinearLayout) v.findViewById(R.id.linear_sub_in_out_activity);
        buttonCall = (ImageButton) v.findViewById(R.id.img_call);
        buttonMessage = (ImageButton) v.findViewById(R.id.img_message);
        buttonCalendar = (ImageButton) v.findViewById(R.id.img_calender);
        buttonFavourite = (ImageButton) v.findViewById(R.id.img_favourite);
        buttonShare = (ImageButton) v.findViewById(R.id.img_share);
        progressBar = (ProgressBar) v.findViewById(R.id.pBar);
        imageNotesEdit = (ImageView) v.findViewById(R.id.img_notes_edit);
        buttonAddNotes = (ImageButton) v.findViewById(R.id.btn_add_notes);
        textNotes = (TextView) v.findViewById(R.id.tv_notes);
        layoutPersonalNotesEdit = (LinearLayout) v.findViewById(R.id.linear_personal_notes_edit);
        layoutPersonalNotes = (LinearLayout) v.findViewById(R.id.linear_personal_notes);
        editPersonalNotes = (EditText) v.findViewById(R.id.edt_personal_notes);
        layoutSocialMedia = (LinearLayout) v.findViewById(R.id.linear_social_media);
        layoutOverallVisitorDetails = (LinearLayout) v.findViewById(R.id.ll_overall_visitor_details);

        textRejectReason = (TextView) v.findViewById(R.id.tv_reject_reason);
        textVisitDate = (TextView) v.findViewById(R.id.tv_visit_date);
        textVisitTime = (TextView) v.findViewById(R.id.tv_visit_time);
        textArrival = (TextView) v.findViewById(R.id.tv_arrival);
        textDeparture = (TextView) v.findViewById(R.id.tv_departure);
        textCheckIn = (TextView) v.findViewById(R.id.tv_check_in);
        textCheckOut = (TextView) v.findViewById(R.id.tv_check_out);
        textVisitPurpose = (TextView) v.findViewById(R.id.tv_visit_purpose);
        textVisitGroup = (TextView) v.findViewById(R.id.tv_visit_group);
        textVehicleType = (TextView) v.findViewById(R.id.tv_vehicle_type);
        textVehicleNo = (TextView) v.findViewById(R.id.tv_vehicle_no);
        textEmail = (TextView) v.findViewById(R.id.tv_email);
        textMobile = (TextView) v.findViewById(R.id.tv_mobile);
        textIdLicense = (TextView) v.findViewById(R.id.tv_id_license);
        textNationality = (TextView) v.findViewById(R.id.tv_nationality);
        textIdType = (TextView) v.findViewById(R.id.tv_id_type);
        textIdentityNo = (TextView) v.findViewById(R.id.tv_identity_no);
        textGender = (TextView) v.findViewById(R.id.tv_gender);
    }

    /**
     * Starts an ACTION_CALL inside a chooser titled with the no-app string. It is reached only
     * from the permission result and settings return paths, after the call permission is known to
     * be granted. Afterwards it sets CommonUtilities.isNotificationEnabled to true.
     */
    private void callPhone(String contact_no) {
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contact_no));
        startActivity(Intent.createChooser(callIntent,getActivity().getResources().getString(R.string.txt_action_no_app)));
        CommonUtilities.isNotificationEnabled = true;
    }

    /**
     * Sends the given text as a plain-text ACTION_SEND with the share-link string as subject.
     * URLShort passes the whole composed message here, not only a URL.
     */
    private void shareText(String shareUrl) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_share_link));
        share.putExtra(Intent.EXTRA_TEXT, shareUrl);
        startActivity(Intent.createChooser(share, getResources().getString(R.string.txt_share_link)));
    }

    /**
     * Offers two choices for the favourite button: add this visitor as a new favourite, or open a
     * screen that updates an existing favourite with this visitor.
     */
    private void showFavouriteOptionsDialog() {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        View dialogView = factory.inflate(R.layout.dialog_add_fav_contact_option, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(dialogView);
        builder.setCancelable(true);

        Button buttonAddNew = (Button) dialogView.findViewById(R.id.btn_add_new);
        Button buttonUpdateExisting = (Button) dialogView.findViewById(R.id.btn_update_existing);
        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.ll_root);

        // The custom dialog backgrounds are applied only on API 21 and above. Older devices keep
        // the layout's own backgrounds.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            buttonUpdateExisting.setBackgroundResource(R.drawable.common_dialog_button_white);
        }

        favouriteDialog = builder.create();
        // A transparent window background lets the inflated layout's own background show instead
        // of the default dialog frame.
        favouriteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        favouriteDialog.show();

        buttonAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // addFavourite only starts the request after its network checks pass, and the
                // dialog closes right away, not when the request finishes.
                addFavourite("VISITOR", visitorId);
                favouriteDialog.dismiss();
            }
        });

        buttonUpdateExisting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This fragment is hidden rather than replaced, so its fetched fields and view
                // state stay in place when the back stack returns to it. The new screen receives
                // the source type and the visitor id.
                Fragment fragment = new FavouriteVisitorUpdateExistingFragment();
                Bundle b = new Bundle();
                b.putString("FRAGMENT_FROM", "VISITOR");
                b.putString("visitorId", visitorId);
                fragment.setArguments(b);
                getActivity().getSupportFragmentManager().beginTransaction().hide(VisitDetailsDailyFragment.this).add(R.id.frame_container, fragment).addToBackStack(logTag).commit();
                favouriteDialog.dismiss();
            }
        });
    }



    /**
     * Confirms sharing an approval link for this visit. The dialog cannot be cancelled by tapping
     * outside, so only Cancel or Share closes it.
     */
    private void showSendQrCodeDialog() {

        LayoutInflater factory = LayoutInflater.from(getActivity());
        View dialogView = factory.inflate(R.layout.dialog_send_qr_code, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button buttonShare = (Button) dialogView.findViewById(R.id.btn_share);
        Button buttonCancel = (Button) dialogView.findViewById(R.id.btn_cancel);
        TextView textviewTitle = (TextView) dialogView.findViewById(R.id.tv_title);
        TextView textviewMsg = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView imageviewIconTop = (ImageView) dialogView.findViewById(R.id.img_icon_top);
        ImageView imageviewIconBottom = (ImageView) dialogView.findViewById(R.id.img_icon_btm);


        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            buttonCancel.setBackgroundResource(R.drawable.common_dialog_button_left);
            buttonShare.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        // If any icon or string cannot be set, the error is logged and the dialog is still shown
        // with the layout's default content.
        try {
            imageviewIconTop.setImageResource(R.drawable.icon_alert);
            imageviewIconBottom.setImageResource(R.drawable.icn_qrcode_black);
            textviewTitle.setText(getResources().getString(R.string.txt_send_qrcode));
            textviewMsg.setText(getResources().getString(R.string.txt_notify_send_qrcode));
        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        actionDialog = builder.create();
        actionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        actionDialog.show();

        buttonCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                actionDialog.dismiss();

            }
        });

        buttonShare.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                actionDialog.dismiss();
                // Builds the link from baseUrl, the tracking number, sStatus=A and the visitor
                // token. It stores the link in shareUrl, which URLShort reads on its background
                // thread.
                shareUrl = CommonUtilities.baseUrl + "/visit_approval_process.php?iTrackNo=" + trackingNoLink + "&sStatus=A&token=" + visitorToken;
                new URLShort().execute();

            }
        });

    }

    /**
     * Confirms that the visitor was added to favourites. The dialog is shown only from
     * AddMyFavouriteListTask on success.
     */
    private void showActionSuccessDialog() {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        View dialogView = factory.inflate(R.layout.dialog_action_success, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button buttonOk = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView textviewMsg = (TextView) dialogView.findViewById(R.id.tv_msg);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            buttonOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            // Puts visitorName into the [visitor_name] placeholder of the success string. If
            // visitorName is null, replace throws, the catch logs it, and the layout's default
            // text stays.
            textviewMsg.setText(getResources().getString(R.string.txt_add_fav_success_msg).replace("[visitor_name]", visitorName));
        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        actionDialog = builder.create();
        actionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        actionDialog.show();

        buttonOk.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                actionDialog.dismiss();

            }
        });
    }

    /**
     * Checks the login, caches session values, reads the arguments and starts the visitor fetch
     * before any view exists. The results reach the views later, in getVisitorTask.onPostExecute.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();

        // The session map is read by the keys token, usertype, userid, condoid, companyid and
        // companyname.
        HashMap<String, String> user = sessionManager.getUserDetails();

        token = user.get("token");
        userType = user.get("usertype");
        userIdValue = user.get("userid");
        condoId = user.get("condoid");
        companyId = user.get("companyid");
        companyName = user.get("companyname");

        // The arguments must be set with caller and ID. getArguments() is used without a null
        // check, and caller must be non-null because the back button calls equalsIgnoreCase on it.
        Bundle bundle = this.getArguments();
        caller = bundle.getString("caller");
        visitorId = bundle.getString("ID");

        // The fetch starts only when the network is available and the device is compatible.
        // Otherwise any open progress dialog is dismissed, a message is shown, and the views keep
        // their layout defaults. pendingLogout is reset only after the task has been started.
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isDeviceCompatible()) {
                new getVisitorTask(getVisitorAction, token, visitorId).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_visit_details_daily, container, false);

        // bindViews has to come before setClickListeners, because the listeners are attached to
        // the fields it fills.
        bindViews(v);
        setClickListeners();

        return v;
    }

    /**
     * Loads one visitor by id with the cached token. It copies every field of the first data
     * element into fragment fields and then fills the screen on the UI thread.
     */
    private class getVisitorTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String token, visitorId, action;

        getVisitorTask(String action, String token, String visitorId) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The shared loading dialog opens before the request and is dismissed at the start of
            // onPostExecute, whether or not the request succeeded.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The keys sAction, iVisitorId and sToken go into the shared requestParams. A later
            // task sending the same keys overwrites these values.
            requestParams.put("sAction", action);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sToken", token);

            response = webService.invokeProjectService(requestParams);

            // The success value is compared as text: only "true", in any letter case, gives true.
            // For example "1" or "ok" parse to false, so nothing is filled in.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if(success) {
                try {
                    // Only the first element of "data" is read. An empty array throws
                    // JSONException, which is caught below and marks the request as failed.
                    dataArray = new JSONArray(response.get("data").toString());
                    JSONObject jsonObject = dataArray.getJSONObject(0);

                    // getString throws JSONException for a missing key, so every key listed here
                    // must be present or the whole fetch counts as failed. A JSON null comes back
                    // as the text "null", which is why later checks compare against "null".
                    visitorName = jsonObject.getString("VisitorName");
                    regFormType = jsonObject.getString("RegFormType");
                    sex = jsonObject.getString("Sex");
                    nationality = jsonObject.getString("Nationality");
                    contactNo = jsonObject.getString("ContactNo");
                    visitorEmail = jsonObject.getString("VisitorEmail");
                    identityType = jsonObject.getString("IdentityType");
                    identityNo = jsonObject.getString("IdentityNo");
                    withVehicle = jsonObject.getString("WithVehicle");
                    vehicleType = jsonObject.getString("VehicleType");
                    vehicleNo = jsonObject.getString("VehicleNo");
                    companyNameValue = jsonObject.getString("CompanyName");
                    status = jsonObject.getString("Status");
                    trackingNo = jsonObject.getString("TrackingNo");
                    userId = jsonObject.getString("UserId");
                    ownerName = jsonObject.getString("OwnerName");
                    ownerEmail = jsonObject.getString("OwnerEmail");
                    unitNo = jsonObject.getString("UnitNo");
                    visitType = jsonObject.getString("VisitType");
                    visitPurpose = jsonObject.getString("VisitPurpose");
                    checkinType = jsonObject.getString("CheckinType");
                    photoUrl = jsonObject.getString("Photo");
                    remark = jsonObject.getString("Remark");
                    visitDate = jsonObject.getString("VisitDate");
                    visitTime = jsonObject.getString("VisitTime");
                    departDate = jsonObject.getString("DepartDate");
                    departTime = jsonObject.getString("DepartTime");
                    checkInTime = jsonObject.getString("CheckIn");
                    checkOutTime = jsonObject.getString("CheckOut");
                    visitorToken = jsonObject.getString("VisitorToken");
                    trackingNoLink = jsonObject.getString("TrackingNo");
                    // getInt throws JSONException when TotalVisitor cannot be read as a number,
                    // which fails the fetch like a missing key.
                    totalVisitor = jsonObject.getInt("TotalVisitor");
                    qrCode = jsonObject.getString("qrcode");
                    shareLink = jsonObject.getString("sharelink");
                    personalNote = jsonObject.getString("PersonalNote");

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Forcing success to false makes onPostExecute skip all view updates after a
                    // parse error.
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
            CommonUtilities.dismissProgressDialog();

            // isAdded() stops the views from being filled if the fragment was detached while the
            // request ran. A failed fetch leaves every view at its layout default.
            if(isAdded() && success) {

                // The advertisement flag is turned on only after a successful load.
                CommonUtilities.isAdvertisementEnabled = true;

                // A blank photo value, or the text "null", selects a default image by gender
                // instead of a download. The spinner shows for 1000 ms and is then replaced by the
                // default image.
                if (photoUrl.equals("null") || photoUrl.trim().equals("") || photoUrl == null) {
                    progressBar.setVisibility(View.VISIBLE);
                    imagePhoto.setVisibility(View.GONE);
                    // sex still holds the raw code at this point. The gender block further down
                    // replaces it with a localized label, so this choice has to stay above that
                    // block.
                    if (sex.equalsIgnoreCase("M")) {
                        imagePhoto.setImageResource(R.drawable.default_photo_male_visitor);
                    } else if (sex.equalsIgnoreCase("F")) {
                        imagePhoto.setImageResource(R.drawable.default_photo_female_visitor);
                    } else {
                        imagePhoto.setImageResource(R.drawable.default_photo_male_visitor);
                    }

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            imagePhoto.setVisibility(View.VISIBLE);
                        }
                    }, 1000);
                } else
                    new DownloadProfilePhoto(photoUrl, sex, progressBar, imagePhoto).execute();

                textVisitorName.setText(visitorName);

                // The dates and check-in and check-out times are upper-cased before display.
                // visitDate keeps the upper-cased value, which URLShort later puts into the share
                // message.
                visitDate = visitDate.toUpperCase();
                checkInTime = checkInTime.toUpperCase();
                checkOutTime = checkOutTime.toUpperCase();

                textCheckIn.setText(checkInTime);
                textCheckOut.setText(checkOutTime);

                textNotes.setText(personalNote);

                // ONE shows the single date and time row. MULTIPLE hides that row and shows
                // arrival and departure. Any other visit type changes neither layout.
                if(visitType.equals("ONE")) {
                    layoutOneTimeVisit.setVisibility(View.VISIBLE);

                    // The one-time values are prefixed with a space. The multiple-visit values are
                    // joined as "date, time" instead.
                    textVisitDate.setText(" " + visitDate);
                    textVisitTime.setText(" " + visitTime);
                } else if(visitType.equals("MULTIPLE")) {
                    layoutOneTimeVisit.setVisibility(View.GONE);
                    layoutMultipleVisit.setVisibility(View.VISIBLE);

                    // departDate is upper-cased only on the multiple-visit path, the only place it
                    // is displayed.
                    departDate = departDate.toUpperCase();

                    textArrival.setText(visitDate + ", " + visitTime);
                    textDeparture.setText(departDate + ", " + departTime);
                }

                // Maps purpose codes to localized strings, matching them without regard to case.
                // For example "contractor" matches CONTRACTOR, while an unknown code such as
                // "DELIVERY" is shown as it is.
                String visitPurposeValue;
                if (visitPurpose.equalsIgnoreCase("FAMILY_FRIEND")) {
                    visitPurposeValue = getResources().getString(R.string.txt_family_friend);
                } else if (visitPurpose.equalsIgnoreCase("CONTRACTOR")) {
                    visitPurposeValue = getResources().getString(R.string.txt_contractor);
                } else if (visitPurpose.equalsIgnoreCase("DROPOFF")) {
                    visitPurposeValue = getResources().getString(R.string.txt_drop_off_pick_up);
                } else if (visitPurpose.equalsIgnoreCase("OPENHOUSE")) {
                    visitPurposeValue = getResources().getString(R.string.txt_open_house_party);
                } else if (visitPurpose.equalsIgnoreCase("OTHERS")) {
                    visitPurposeValue = getResources().getString(R.string.txt_others);
                } else if (visitPurpose.equalsIgnoreCase("FAMILY")) {
                    visitPurposeValue = getResources().getString(R.string.txt_family);
                } else if (visitPurpose.equalsIgnoreCase("FRIEND")) {
                    visitPurposeValue = getResources().getString(R.string.txt_friend);
                } else if (visitPurpose.equalsIgnoreCase("FUNERAL")) {
                    visitPurposeValue = getResources().getString(R.string.txt_funeral);
                } else if (visitPurpose.equalsIgnoreCase("CARPENTER")) {
                    visitPurposeValue = getResources().getString(R.string.txt_carpenter);
                } else if (visitPurpose.equalsIgnoreCase("PARTY")) {
                    visitPurposeValue = getResources().getString(R.string.txt_party);
                } else if (visitPurpose.equalsIgnoreCase("GAS")) {
                    visitPurposeValue = getResources().getString(R.string.txt_gas);
                } else if (visitPurpose.equalsIgnoreCase("TUTOR")) {
                    visitPurposeValue = getResources().getString(R.string.txt_tutor);
                } else if (visitPurpose.equalsIgnoreCase("WIRINGMAN")) {
                    visitPurposeValue = getResources().getString(R.string.txt_wiringman);
                } else {
                    visitPurposeValue = visitPurpose;
                }
                textVisitPurpose.setText(visitPurposeValue);

                // A check-in type that is empty or the text "null" hides the group row. Any other
                // value shows the row, but only GROUP and INDIVIDUAL set its text.
                if (!checkinType.equalsIgnoreCase("") && !checkinType.equals(null) && !checkinType.equals("null")) {
                    if (checkinType.equalsIgnoreCase("GROUP")) {
                        layoutVisitGroup.setVisibility(View.VISIBLE);
                        // The group label is followed by the total visitor count in brackets. With
                        // TotalVisitor 3 the text ends in " (3)".
                        textVisitGroup.setText(getResources().getString(R.string.txt_group) + " (" + totalVisitor + ")");
                    } else if (checkinType.equalsIgnoreCase("INDIVIDUAL")) {
                        textVisitGroup.setText(getResources().getString(R.string.txt_individual));
                    }
                    layoutVisitGroup.setVisibility(View.VISIBLE);
                } else {
                    layoutVisitGroup.setVisibility(View.GONE);
                }

                // M and F are replaced by the localized male and female labels, and this
                // overwrites the sex field. Any other non-empty code is shown as it is.
                if (!sex.equalsIgnoreCase("") && !sex.equals(null) && !sex.equals("null")) {
                    if (sex.equalsIgnoreCase("M")) {
                        sex = getResources().getString(R.string.txt_male);
                    } else if (sex.equalsIgnoreCase("F")) {
                        sex = getResources().getString(R.string.txt_female);
                    }

                    textGender.setText(sex);
                    layoutGender.setVisibility(View.VISIBLE);
                } else {
                    layoutGender.setVisibility(View.GONE);
                }

                // The vehicle rows appear only when WithVehicle is Y in any letter case. The
                // vehicle number is then shown even if it is empty.
                if (withVehicle.equalsIgnoreCase("Y")) {
                    String vType;
                    if (!TextUtils.isEmpty(vehicleType)) {
                        if (vehicleType.equalsIgnoreCase("CAR")) {
                            vType = getResources().getString(R.string.txt_car);
                        } else if (vehicleType.equalsIgnoreCase("LORRY")) {
                            vType = getResources().getString(R.string.txt_lorry);
                        } else if (vehicleType.equalsIgnoreCase("MOTORCYCLE")) {
                            vType = getResources().getString(R.string.txt_motorcycle);
                        } else if (vehicleType.equalsIgnoreCase("MOTOR")) {
                            vType = getResources().getString(R.string.txt_motor);
                        } else if (vehicleType.equalsIgnoreCase("VAN")) {
                            vType = getResources().getString(R.string.txt_van);
                        } else {
                            // An unrecognised non-empty vehicle type leaves the type text blank
                            // while its row stays visible. An empty type shows "-" instead.
                            vType = "";
                        }
                        textVehicleType.setText(vType);
                    } else {
                        textVehicleType.setText("-");
                    }
                    textVehicleNo.setText(vehicleNo);
                    layoutVehicleType.setVisibility(View.VISIBLE);
                    layoutVehicleNo.setVisibility(View.VISIBLE);
                } else {
                    layoutVehicleType.setVisibility(View.GONE);
                    layoutVehicleNo.setVisibility(View.GONE);
                }

                // Without a contact number, the call and message buttons are disabled and dimmed
                // to half opacity, and the mobile row is hidden.
                if (!contactNo.equalsIgnoreCase("") && !contactNo.equals(null) && !contactNo.equals("null")) {
                    textMobile.setText(contactNo);
                    layoutMobile.setVisibility(View.VISIBLE);
                } else {
                    buttonCall.setEnabled(false);
                    buttonCall.setAlpha((float) 0.5);
                    buttonMessage.setEnabled(false);
                    buttonMessage.setAlpha((float) 0.5);
                    layoutMobile.setVisibility(View.GONE);
                }

                // The ID or license line shows the identity number, or "-" when it is empty. Its
                // row's visibility is not changed here.
                if  (!TextUtils.isEmpty(identityNo)) {
                    textIdLicense.setText(identityNo);
                } else {
                    textIdLicense.setText("-");
                }

                // The email falls back to "-" when empty. Its row is not hidden either.
                textEmail.setText(!TextUtils.isEmpty(visitorEmail) ? visitorEmail : "-");
                if (!nationality.equalsIgnoreCase("") && !nationality.equals(null) && !nationality.equals("null")) {
                    textNationality.setText(nationality);
                    layoutNationality.setVisibility(View.VISIBLE);
                } else {
                    layoutNationality.setVisibility(View.GONE);
                }

                // The ID type and identity number rows are shown or hidden together, based only on
                // the identity type.
                if (!identityType.equalsIgnoreCase("") && !identityType.equals(null) && !identityType.equals("null")) {
                    textIdType.setText(identityType);
                    textIdentityNo.setText(identityNo);
                    layoutIdType.setVisibility(View.VISIBLE);
                    layoutIdentityNo.setVisibility(View.VISIBLE);
                } else {
                    layoutIdType.setVisibility(View.GONE);
                    layoutIdentityNo.setVisibility(View.GONE);
                }

                switch (status) {
                    case "A":
                        layoutSocialMedia.setBackgroundColor(getResources().getColor(R.color.status_approve_color));
                        layoutPersonalNotes.setVisibility(View.VISIBLE);
                        break;
                    case "P":
                        layoutSocialMedia.setBackgroundColor(getResources().getColor(R.color.status_pending_color));
                        buttonShare.setVisibility(View.VISIBLE);
                        break;
                    case "R":
                        layoutSocialMedia.setBackgroundColor(getResources().getColor(R.color.status_reject_color));
                        layoutRejectReason.setVisibility(View.VISIBLE);

                        // An empty remark shows the no-reason-provided string in place of a blank
                        // reject reason.
                        if(remark.isEmpty())
                            textRejectReason.setText(getResources().getString(R.string.txt_no_reason_provided));
                        else
                            textRejectReason.setText(remark);
                        break;
                    case "I":
                        layoutSocialMedia.setBackgroundColor(getActivity().getResources().getColor(R.color.background_social_media_bar));
                        layoutSocialMedia.setVisibility(View.VISIBLE);
                        layoutInOutActivity.setVisibility(View.VISIBLE);
                        layoutCheckIn.setVisibility(View.VISIBLE);
                        layoutCheckOut.setVisibility(View.GONE);
                        layoutPersonalNotes.setVisibility(View.VISIBLE);
                        break;
                    case "O":
                        layoutSocialMedia.setBackgroundColor(getActivity().getResources().getColor(R.color.background_social_media_bar));
                        layoutSocialMedia.setVisibility(View.VISIBLE);
                        layoutInOutActivity.setVisibility(View.VISIBLE);
                        layoutCheckIn.setVisibility(View.VISIBLE);
                        layoutCheckOut.setVisibility(View.VISIBLE);
                        layoutPersonalNotes.setVisibility(View.VISIBLE);
                        break;
                }

                // The action bar is made visible after the switch for every status, including
                // unmatched ones.
                layoutSocialMedia.setVisibility(View.VISIBLE);

                // If all fields are empty which have added dynamic code, visitor details layout would be hidden.
                if (layoutMobile.getVisibility() == View.GONE && layoutIdType.getVisibility() == View.GONE
                        && layoutNationality.getVisibility() == View.GONE && layoutIdentityNo.getVisibility() == View.GONE
                        && layoutGender.getVisibility() == View.GONE)
                    layoutOverallVisitorDetails.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs the network and device checks before starting AddMyFavouriteListTask. When either check
     * fails, a message dialog is shown instead.
     */
    public void addFavourite(String type, String id) {
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isDeviceCompatible()) {
                new AddMyFavouriteListTask(addFavouriteAction, token, type, id).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Sends the favourite type and visitor id with the cached token, then shows the success dialog
     * when the service reports success.
     */
    public class AddMyFavouriteListTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String token, action, favouriteType, visitorId;

        AddMyFavouriteListTask(String action, String token, String favouriteType, String visitorId) {
            this.action = action;
            this.token = token;
            this.favouriteType = favouriteType;
            this.visitorId = visitorId;
        }

        @Override
        protected void onPreExecute()  {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // These keys go into the same requestParams used by the visitor fetch. iVisitorId is
            // overwritten with the id passed to this task.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", favouriteType);
            requestParams.put("iVisitorId", visitorId);

            response = webService.invokeProjectService(requestParams);

            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            // A failure is only logged. onPostExecute shows nothing extra apart from closing the
            // loading dialog.
            if(!success) {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            CommonUtilities.dismissProgressDialog();
            // The success dialog is shown only while the fragment is still added.
            if(isAdded() && success) {
                showActionSuccessDialog();
            }
        }
    }

    /**
     * Saves the personal note for this visitor. On success it switches the notes area back from
     * editing to display.
     */
    private class addPersonalNotes extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String token, action, visitorId, notes;

        addPersonalNotes(String action, String token, String visitorId, String notes) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.notes = notes;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorId);
            // The notes text is sent exactly as typed, including an empty string when the field
            // was cleared.
            requestParams.put("sNotes", notes);

            response = webService.invokeProjectService(requestParams);

            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CommonUtilities.dismissProgressDialog();

            if(isAdded() && success) {

                // The edit row is hidden and the read-only notes row shown again, reversing what
                // the edit icon did.
                layoutPersonalNotesEdit.setVisibility(View.GONE);
                layoutPersonalNotes.setVisibility(View.VISIBLE);

                // The keyboard is hidden using the focused view's window token. If no view has
                // focus, the keyboard is left as it is.
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // personalNote already holds the edited text, set by the Save button before the
                // request was sent.
                textNotes.setText(personalNote);

                notesUpdated = true;
            }
        }
    }

   /**
    * Shortens shareUrl on a background thread, then composes the share message and opens the share
    * chooser.
    */
   private class URLShort extends AsyncTask<String, String, JSONObject> {
        String shortUrl;
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This task uses its own ProgressDialog rather than the CommonUtilities loading
            // dialog, so it opens and closes independently of that one.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.loading_progress));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            // URLShortener.shortenUrl is called with the configured shortener endpoint and
            // shareUrl. A null result leads to no share.
            URLShortener sh = new URLShortener();
            // Making a request to url and getting response
            return sh.shortenUrl(CommonUtilities.urlShortenerUrl, shareUrl);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // The progress dialog is dismissed first, so it closes whether a result arrived, was
            // null, or fails to parse.
            progressDialog.dismiss();

            try {
                if (json != null) {
                    // A result without an id key throws JSONException, which is caught below, so
                    // nothing is shared.
                    shortUrl = json.getString("id");
                    progressDialog.dismiss();

                    String shareMsg = "";
                    // Placeholders in the share template are replaced one by one with the visitor
                    // name, unit number, session company name, and arrival date and time.
                    shareMsg = getResources().getString(R.string.txt_share_text_url).replace("[visitor name]", visitorName);
                    shareMsg = shareMsg.replace("[unit no., street name]", unitNo);
                    shareMsg = shareMsg.replace("[neighbourhood name]", companyName);
                    shareMsg = shareMsg.replace("[arrival date, arrival time]", visitDate + ", " + visitTime);
                    // The form link placeholder is filled with shareLink from the visitor record.
                    shareMsg = shareMsg.replace("[formlink]", shareLink);

                    Log.d(logTag, "Text: " + shareMsg);
                    shareText(shareMsg);
                } else
                    progressDialog.dismiss();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Attaches a listener to every action button and toggle. It must run after bindViews, since it
     * uses the bound fields.
     */
    public void setClickListeners() {
        buttonNavigateBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // When opened from the notification dialog activity, the back press goes to the
                // activity. The fragment back stack is not touched and the advertisement flag is
                // not set.
                if (caller.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                } else {
                    // After a note was saved, the whole back stack is cleared and a new visitors
                    // tab replaces the container. Otherwise only the top entry is popped.
                    if (notesUpdated) {
                        Fragment fragment = new TabResidentVisitorsFragment();
                        popFragmentStack();

                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
                    } else {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                    CommonUtilities.isAdvertisementEnabled = true;
                }
            }
        });

        buttonFavourite.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showFavouriteOptionsDialog();
            }
        });

        buttonCall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // callVisitor starts the call directly when permissions are granted. Otherwise it
                // runs the request or explanation flow.
                callVisitor(contactNo);
            }
        });

        buttonMessage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The smsto URI opens a messaging app with the contact number as recipient, shown
                // through a chooser.
                Uri smsto = Uri.parse("smsto:" + contactNo);
                Intent i = new Intent(Intent.ACTION_SENDTO, smsto);
                startActivity(Intent.createChooser(i,getActivity().getResources().getString(R.string.txt_action_no_app)));
            }
        });

        buttonCalendar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the calendar app's time view at the current moment, using a URI of the
                // form time/<millis> under CalendarContract.CONTENT_URI.
                long startMillis = System.currentTimeMillis();
                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                builder.appendPath("time");
                ContentUris.appendId(builder, startMillis);
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setData(builder.build());
                    startActivity(intent);

            }
        });

        buttonShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSendQrCodeDialog();
            }
        });

        imageMoreVisitorDetail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each toggle hides or shows its section, flips its flag, and swaps between the
                // horizontal and vertical dots icons.
                if (visitorDetailsShown) {
                    layoutVisitorDetails.setVisibility(View.GONE);
                    visitorDetailsShown = false;
                    imageMoreVisitorDetail.setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_horizontal));
                } else {
                    layoutVisitorDetails.setVisibility(View.VISIBLE);
                    visitorDetailsShown = true;
                    imageMoreVisitorDetail.setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_vertical));
                }
            }
        });

        imageMoreVisitationDetail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (visitationDetailsShown) {
                    layoutVisitDetails.setVisibility(View.GONE);
                    visitationDetailsShown = false;
                    imageMoreVisitationDetail.setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_horizontal));
                } else {
                    layoutVisitDetails.setVisibility(View.VISIBLE);
                    visitationDetailsShown = true;
                    imageMoreVisitationDetail.setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_vertical));
                }
            }
        });

        imageMoreInOut.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if(inOutDetailsShown) {
                    layoutSubInOutActivity.setVisibility(View.GONE);
                    inOutDetailsShown = false;
                    imageMoreInOut.setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_horizontal));
                } else {
                    layoutSubInOutActivity.setVisibility(View.VISIBLE);
                    inOutDetailsShown = true;
                    imageMoreInOut.setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_vertical));
                }

            }
        });

        imageNotesEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to editing by swapping the read-only notes row for the edit row. The
                // field is prefilled with the current note.
                layoutPersonalNotesEdit.setVisibility(View.VISIBLE);
                layoutPersonalNotes.setVisibility(View.GONE);
                editPersonalNotes.setFocusable(true);
                editPersonalNotes.setText(personalNote);
            }
        });

        buttonAddNotes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // personalNote is overwritten before the network checks. If the request is not
                // sent or fails, it still holds the edited text while the displayed note stays
                // unchanged.
                personalNote = editPersonalNotes.getText().toString();
                if(CommonUtilities.isNetworkAvailable(getActivity())) {
                    if(CommonUtilities.isDeviceCompatible()) {
                        // updtPersonalNotes is the action name this screen sends for note updates.
                        new addPersonalNotes("updtPersonalNotes", token, visitorId, personalNote).execute();
                        CommonUtilities.pendingLogout = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
                }


            }
        });
    }

    /**
     * Calls right away when both permissions are granted. Otherwise it uses the two rationale
     * flags and the saved asked-before flag to pick a direct request (code 100), an explanation
     * dialog, or a dialog leading to app settings (code 101).
     */
    public void callVisitor(String number) {
        Intent intent=new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        // Both CALL_PHONE and READ_PHONE_STATE must be granted. If either is missing, the call is
        // not started.
        if (ContextCompat.checkSelfPermission(getActivity(),
                callPermissions[0])
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(),
                        callPermissions[1])
                        == PackageManager.PERMISSION_GRANTED) {
            startActivity(Intent.createChooser(intent, getActivity().getResources().getString(R.string.txt_action_no_app)));
            CommonUtilities.isNotificationEnabled = true;
        } else {
            // With both rationale flags false, the permission was either never requested or was
            // blocked. The asked-before preference flag tells the two cases apart: unset leads to
            // a direct request with code 100, set leads to the settings dialog.
            if(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), callPermissions[0]) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), callPermissions[1])) {
                if(permissionPrefs.getBoolean(callPermissions[0],false)) {
                    //Previously Permission Request was cancelled with 'Dont Ask Again',
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    // Padding values are given in pixels, so the title spacing varies with screen
                    // density.
                    title.setPadding(60, 50, 0, 0);
                    dialogBuilder.setCustomTitle(title);

                    dialogBuilder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow i-PjH make call and get contacts.<br/><br/>To enable this, click App Settings below and activate Phone under the Permissions menu."));
                    dialogBuilder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // Request code 101 is handled in onActivityResult when the user
                            // returns from the app settings screen.
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Phone", Toast.LENGTH_SHORT).show();
                        }
                    });
                    dialogBuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    dialogBuilder.show();
                } else {
                    //just request the permission
                    requestPermissions(callPermissions, 100);
                }
            } else {
                // When the system suggests a rationale, an explanation is shown first, and only
                // ALLOW sends the request with code 100.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                dialogBuilder.setCustomTitle(title);

                dialogBuilder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow i-PjH make call and get contacts."));
                dialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        requestPermissions(callPermissions, 100);
                    }
                });
                dialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                dialogBuilder.show();
            }
            // Remember that the permission has been requested
            SharedPreferences.Editor editor = permissionPrefs.edit();
            // The flag is written on every path that did not call, including the very first
            // request. The next tap with both rationale flags false therefore shows the settings
            // dialog instead of asking again.
            editor.putBoolean(callPermissions[0],true);
            editor.commit();
        }
    }

    /**
     * Handles code 100 from both request paths. If every result is granted it places the call;
     * otherwise it shows a toast or an explanation that asks for CALL_PHONE again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            boolean hasPermissions = false;
            // hasPermissions ends true only if every entry is granted. The loop stops at the first
            // denial. For example, GRANTED then DENIED gives false, and an empty result array also
            // gives false.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    hasPermissions = true;
                } else {
                    hasPermissions = false;
                    break;
                }
            }
            if (hasPermissions) {
                callPhone(contactNo);
                return;
            }
            // With neither rationale flag set after a denial, no further prompt is shown, only a
            // toast.
            if(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
            } else {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_access_contacts));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                dialogBuilder.setCustomTitle(title);

                dialogBuilder.setMessage("Allow i-PjH make call and get contacts.");
                dialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        // Only CALL_PHONE is requested again. Its result returns to this method
                        // with one entry, so granting it alone passes the loop and places the
                        // call.
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);
                    }
                });
                dialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                dialogBuilder.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 101 marks a return from the app settings screen. Only CALL_PHONE is checked again
        // here, and the call starts if it is now granted.
        if (requestCode == 101) {
            // Returning from app settings: check the permission again
            if (ContextCompat.checkSelfPermission(getActivity(),
                    callPermissions[0])
                    == PackageManager.PERMISSION_GRANTED) {
                callPhone(contactNo);
            }
        }
    }
}
