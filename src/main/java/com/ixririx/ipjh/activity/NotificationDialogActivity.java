/*
 * Opens when a notification is tapped. It reads the notification's extras into fields and into the
 * static pending type and id in CommonUtilities, then either shows a dialog with the title and
 * body or opens the matching detail fragment in frame_container. After opening a target it loads
 * the first 20 notifications from the server into CommonUtilities.notificationList. It then marks
 * the entry whose typeid matches the pending id as read with a second request. Both requests run
 * as AsyncTasks that share the activity's request, response and success fields. Panic types get
 * neither dialog nor fragment.
 */
package com.ixririx.ipjh.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.entity.NotificationSettings;
import com.ixririx.ipjh.fragment.DefectReportDetailsFragment;
import com.ixririx.ipjh.fragment.KeyCollectionVisitorFragment;
import com.ixririx.ipjh.fragment.PromotionListingFragment;
import com.ixririx.ipjh.fragment.ReportDetailFragmentNew;
import com.ixririx.ipjh.fragment.Residence.ResidentKeyCollectionMainFragment;
import com.ixririx.ipjh.helper.Notifications;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDialogActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Shared by both tasks: GetNotifications2Task replaces it in its constructor, and
     * UpdtNotificationStatusTask adds its keys to whichever instance is current.
     */
    RequestParams request = new RequestParams();
    ImageLoader imageLoader = ImageLoader.getInstance();
    SessionManager sessionManager;

    private LinearLayout llMain, llDialog;
    private ProgressDialog progressDialog;
    // action cmd names
    private String notificationsAction = "getNotifications2";
    /**
     * Sent as sAction by updateNotificationStatus when an entry is marked read.
     */
    private String notificationStatusAction = "updtNotificationStatus";
    private String announcementStatusAction = "updtAnnouncementStatus2";

    private LinearLayout layoutMain;
    /**
     * Holds the raw result of whichever task's doInBackground ran last; success and data are
     * derived from it.
     */
    HashMap<String, Object> response;
    /**
     * Only notificationId starts as an empty string; the other fields stay null until onNewIntent
     * finds a "caller" extra.
     */
    private String from,title ,body,profileIds,caller,notificationId = "";
    Boolean success;
    JSONArray data;
    String errorMessage;
    /**
     * These stay empty strings when no session is logged in, so requests are then sent with an
     * empty token and profile id.
     */
    private String companyId = "",userId = "",token = "",userType = "",profileId = "",username = "",userGender = "",userIdLicense = "",userPhoto = "";
    private Boolean loggedIn = false;
    private NotificationSettings notificationSettings;
    private String lastType="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any task runs, because UpdtNotificationStatusTask shows it in
        // onPreExecute and dismisses it in onPostExecute.
        progressDialog =new ProgressDialog(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_notification_dialog);

        CommonUtilities.setOrientationByScreenSize(this);

         ImageButton toolbarBackbtn = (ImageButton) findViewById(R.id.toolbar_back_btn);
        llMain = (LinearLayout) findViewById(R.id.ll_main);
        layoutMain = (LinearLayout) findViewById(R.id.layout_main);
        llDialog = (LinearLayout) findViewById(R.id.ll_dialog);


        sessionManager = new SessionManager(this);
        if(sessionManager.isLoggedIn()){
            loggedIn = true;
            sessionManager.requireLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            this.token = user.get("token");
            this.companyId = user.get("companyid");
            this.userId = user.get("userid");
            this.userType = user.get("usertype");
            this.profileId = user.get("profileid");
            this.username = user.get("username");
            this.userGender = user.get("usergender");
            this.userIdLicense = user.get("userIdLicense");
            this.userPhoto = user.get("userphoto");
        }

        // Must exist before the extras are read, since turnOffShowingNotification is called with
        // the notification id right after.
        notificationSettings = new NotificationSettings(getApplicationContext());
        // permissive thread policy for API level 10 and above
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();

            StrictMode.setThreadPolicy(policy);
        }

        // Change Notification bar color at API level >= 21
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(this.getResources().getColor(R.color.actionbar_background));
        }

        // Read the notification extras from the launching intent
        onNewIntent(this.getIntent());

        // The id comes from the launching intent; it is still the empty default when the intent
        // carried no "caller" extra.
        notificationSettings.turnOffShowingNotification(notificationId);
        Log.d("NotificationDialogActivity","usertype: "+userType+" type: "+CommonUtilities.pendingNotificationType+" typeid: "+CommonUtilities.pendingNotificationId);
        // Because the pending type and id are static, an intent without a "caller" extra falls
        // back to the values of an earlier notification. For example, a "REPORT" whose toggle is
        // "Y" opens the report screen, while "AppKilled", a type missing from notificationToggles,
        // or a toggle other than "Y" shows the dialog instead.
        if (!CommonUtilities.pendingNotificationType.equalsIgnoreCase("PANIC") && !CommonUtilities.pendingNotificationType.equalsIgnoreCase("PANIC_SIRENKIT")){
            if (CommonUtilities.pendingNotificationType.equalsIgnoreCase("AppKilled") || !CommonUtilities.notificationToggles.containsKey(CommonUtilities.pendingNotificationType) || !CommonUtilities.notificationToggles.get(CommonUtilities.pendingNotificationType).equalsIgnoreCase("Y")){
                llDialog.setVisibility(View.VISIBLE);
                CommonUtilities.showNotificationDialog(this,title,body,true,llDialog );
            }else{
                openNotificationTarget(CommonUtilities.pendingNotificationType,CommonUtilities.pendingNotificationId);
            }
        }


    }
    /**
     * Starts the status task only when CommonUtilities reports both a network and a compatible
     * device. Otherwise it closes the CommonUtilities progress dialog and shows the matching
     * message. pendingLogout is cleared as soon as the task is started, without waiting for its
     * result.
     */
    private void updateNotificationStatus(String notificationId,String statusType) {
        if (CommonUtilities.isNetworkAvailable(this)) {
            // If no connectivity occurs, there is no need to ping the host name resolution to validate
            // the Internet connection.
            if (CommonUtilities.isDeviceCompatible()) {
                UpdtNotificationStatusTask updtNotificationStatusTask = new UpdtNotificationStatusTask(notificationStatusAction,token,notificationId,statusType);
                updtNotificationStatusTask.execute();
                CommonUtilities.pendingLogout = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(this, message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(this, message, false);
        }
    }

    /**
     * Sends one status change for a notification. The server's answer is only logged, and a
     * failure is not shown to the user.
     */
    private class UpdtNotificationStatusTask extends AsyncTask<Void, Void, Void> {

        private final String notificationId, token, action, newStatus;
        WebService webService = new WebService();

        UpdtNotificationStatusTask(String action, String token, String notificationId, String newStatus) {
            this.action = action;
            this.token = token;
            this.notificationId = notificationId;
            this.newStatus = newStatus;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // These keys are added to the shared request, so any keys already left in it by
            // GetNotifications2Task are sent along too.
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iNotificationId", notificationId);
            request.put("sStatusType", newStatus);

            response = webService.invokeProjectService(request);
            // The response must contain a "success" key; parseBoolean yields true only for the
            // text "true" in any case, and anything else counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (!success) {
                Log.e("NotificationDialogActivity", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // The pending id and type are cleared only while CommonUtilities.isRefreshing is set,
            // so otherwise they stay available to later screens.
            if (CommonUtilities.isRefreshing) {
                CommonUtilities.isRefreshing = false;
                CommonUtilities.pendingNotificationId = "";
                CommonUtilities.pendingNotificationType = "";
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            // Set after show(), so that the loading indicator replaces the layout the dialog
            // builds for itself when first shown.
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }

    /**
     * Also reached directly from onCreate for the launching intent. Extras without a "caller" key
     * leave every field and the static pending values unchanged.
     */
    @Override
    public void onNewIntent(Intent intent) {
        // Check if we need to handle any intents
        Bundle b = intent.getExtras();
        if (b != null && b.containsKey("caller")) {
            body = b.getString("body");
            title = b.getString("title");
            caller = b.getString("caller");
            CommonUtilities.pendingNotificationType = b.getString("type");
            CommonUtilities.pendingNotificationId = b.getString("typeid");
            profileIds = b.getString("profileids");
            from = b.getString("from");
            notificationId = b.getString("notificationid");
        }
    }

    /**
     * Each type group is checked by its own if, so a type outside every group opens nothing, yet
     * the notification list is still loaded and the read update still sent. "REPORT" and some
     * defect types need an exact-case match, while others ignore case.
     */
    private void openNotificationTarget(String notificationType,String notificationTypeId){

        if (notificationType.equals("REPORT")) {
            Fragment fragment = new ReportDetailFragmentNew();
            // The id is parsed as a double and then cast, so "15.0" and "15" both give 15, and
            // "15.7" is cut to 15.
            Bundle bundle = new Bundle();
            // Throws NumberFormatException when typeid is not a numeric string.
            bundle.putInt("report_id", (int) Double.parseDouble(notificationTypeId));
            bundle.putString("FRAGMENT_FROM", "NotificationDialogActivity");
            bundle.putString("FRAGMENT_FROM_ROOT", "NotificationDialogActivity");
            fragment.setArguments(bundle);

            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        }
        if (notificationType.equals("KEY_COLLECTION_UPDATE") || notificationType.equals("KEY_COLLECTION_REMINDER")
                || notificationType.equals("KEY_COLLECTION_CREATED")) {
            // Create fragment and give it an argument to identify what fragment called from
            Fragment fragment;
            Bundle bundle;
            // Residents and resident owners get the key collection main screen with no id, and
            // every other user type gets the visitor screen with the booking id taken from typeid.
            if (userType.equalsIgnoreCase("RESIDENT")|| userType.equalsIgnoreCase("RESIDENTOWNER")){
                fragment = new ResidentKeyCollectionMainFragment();
                bundle = new Bundle();
                bundle.putString("fragment_from", "NotificationDialogActivity");
            }else{
                fragment = new KeyCollectionVisitorFragment();
                bundle = new Bundle();
                bundle.putString("fragment_from","NotificationDialogActivity");
                bundle.putString("bundle_bookingId", notificationTypeId);
            }
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        }
        if (notificationType.equals("DEFECT_REPORT_RESIDENT") || notificationType.equals("DEFECT_REPORT_ADMIN")||notificationType.equals("DEFECT_REPORT_REMINDER")
                || notificationType.equalsIgnoreCase("DEFECT_REPORT_REMINDER_OWNER1")|| notificationType.equals("DEFECT_REPORT_REMINDER_OWNER2")
                || notificationType.equalsIgnoreCase("DEFECT_REPORT_REMINDER_OWNER3") || notificationType.equalsIgnoreCase("DEFECT_REPORT_SUBMITTED_ADMIN")
                || notificationType.equalsIgnoreCase("DEFECT_REPORT_APPROVED_ADMIN") || notificationType.equalsIgnoreCase("DEFECT_REPORT_APPROVED_RESIDENT")
                || notificationType.equalsIgnoreCase("DEFECT_REPORT_REJECTED_ADMIN") || notificationType.equalsIgnoreCase("DEFECT_REPORT_REJECTED_RESIDENT")
                || notificationType.equalsIgnoreCase("DEFECT_REPORT_APPROVED_PARTIAL_RESIDENT")||notificationType.equalsIgnoreCase("DEFECT_REPORT_STATUS_PS_RESIDENT")) {

            // Create fragment and give it an argument to identify what fragment called from
            Fragment fragment = new DefectReportDetailsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("fragment_from", "NotificationDialogActivity");
            // The ticket id is passed as the raw typeid string together with the type, so the
            // detail screen can tell which defect event opened it.
            bundle.putString("ticket_id", notificationTypeId);
            bundle.putString("noti_type",notificationType);
            fragment.setArguments(bundle);

            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        }
        if (notificationType.equals("PJH_NEW_PROMOTION")) {

            // Create fragment and give it an argument to identify what fragment called from
            Fragment fragment = new PromotionListingFragment();
            Bundle bundle = new Bundle();
            bundle.putString("fragment_from", "NotificationDialogActivity");
            fragment.setArguments(bundle);

            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        }
        // Requests the first page: lastId 0 and at most 20 items.
        loadNotifications(0, 20);

    }

    /**
     * The shared list is cleared before the request is sent, so it stays empty until the task
     * finishes, and it remains empty if the request fails. errorMessage is set only in the
     * no-network branch.
     */
    private void loadNotifications(int lastId, int limit) {
        if (CommonUtilities.isNetworkAvailable(this)) {
            // If no connectivity occurs, there is no need to ping the host name resolution to validate
            // the Internet connection.
            if (CommonUtilities.isDeviceCompatible()) {

                CommonUtilities.notificationList.clear();
                GetNotifications2Task getNotifications2Task = new GetNotifications2Task(notificationsAction,token,profileId,lastId,limit);
                getNotifications2Task.execute((Void) null);

            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(this, message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            errorMessage = message;
            CommonUtilities.showMessageDialog(this, message, false);
        }
    }
    /**
     * Fetches one page of notifications, turns each JSON item into a Notifications entry in the
     * shared list, and then marks the pending one as read.
     */
    private class GetNotifications2Task extends AsyncTask<Void, Void, Boolean> {

        private final String action, token, profileId;
        private final int lastId, limit;
        WebService webService = new WebService();

        GetNotifications2Task(String action, String token, String profileId, int lastId, int limit) {
            this.action = action;
            this.token = token;
            this.profileId = profileId;
            this.lastId = lastId;
            this.limit = limit;

            // The request is built on the calling thread in the constructor, which replaces the
            // shared request object before doInBackground runs.
            request = new RequestParams();
            request.put("sAction",action);
            request.put("sToken", this.token);
            request.put("iProfileId", this.profileId);
            request.put("iLastId", this.lastId);
            request.put("iLimit", this.limit);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            response = webService.invokeProjectService(request);
            success = Boolean.parseBoolean(response.get("success").toString());

            if (success){
                try {
                    // If parsing fails here, success is set to false so onPostExecute() does not
                    // read data.
                    data = new JSONArray(response.get("data").toString());
                } catch (JSONException e) {
                    Log.e("NotificationDialogActivity", "getNotification Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                    success = false;
                } catch (NullPointerException e) {
                    Log.e("NotificationDialogActivity", "Webservice " + action + " returns null. Error: " + e);
                    success = false;
                }
            }
            // True only when the server reported success and "data" parsed as a JSON array.
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                if (data.length() > 0) {
                    for (int i = 0; i < data.length(); i++) {
                        try {
                            JSONObject jsonObject = data.getJSONObject(i);
                            // The ten values follow a fixed order that the Notifications
                            // constructor receives as an array. An item missing any key throws and
                            // is skipped alone, and the rest of the page is still added.
                            String[] contentArray = new String[] {
                                    jsonObject.getString("id"),
                                    jsonObject.getString("userphoto"),
                                    jsonObject.getString("gender"),
                                    jsonObject.getString("title"),
                                    jsonObject.getString("createdtime"),
                                    jsonObject.getString("content"),
                                    jsonObject.getString("read"),
                                    jsonObject.getString("type"),
                                    jsonObject.getString("typeid"),
                                    jsonObject.getString("senderid")
                            };

                            // Each entry starts with all three flags false.
                            Notifications notifications = new Notifications(contentArray, false,false,false);

                            CommonUtilities.notificationList.add(notifications);

                        } catch (JSONException e) {
                            Log.e("NotificationDialogActivity", "Error:" + e);
                        }
                    }
                }
                // Mark the notification that opened this screen as read
                for (int i=0;i<CommonUtilities.notificationList.size();i++){

                    // Matches typeid exactly after removing every ".0" from both ids, e.g. pending
                    // "15.0" becomes "15"; an empty pending id matches nothing. Only the first
                    // match is marked read and sent to the server.
                    if (!CommonUtilities.pendingNotificationId.isEmpty() && CommonUtilities.notificationList.get(i).getTypeId().replace(".0","").equals(CommonUtilities.pendingNotificationId.replace(".0",""))) {
                        // The read flag is set locally before the server answers, so the list
                        // shows the entry as read even if the update fails.
                        CommonUtilities.notificationList.get(i).setRead(true);
                        // Sends the entry's own notification id, not its typeid. This starts
                        // UpdtNotificationStatusTask with its blocking progress dialog.
                        updateNotificationStatus(CommonUtilities.notificationList.get(i).getId(),"READ");
                        break;

                    }
                }

            } else {

                // Shown both when the server reports failure and when the data cannot be parsed;
                // an empty page shows no toast.
                Toast.makeText(NotificationDialogActivity.this, getResources().getString(R.string.txt_no_result_found),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

}
