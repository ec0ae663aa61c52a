/*
 * Checks on a background thread whether the stored login is still valid on the server, then reacts
 * on the UI thread. doInBackground reads the token and user type from SessionManager, posts them
 * to WebService with the action "checkSession2", and reads the status of the first data record.
 * onPostExecute uses the success and active fields set there, plus the shared
 * CommonUtilities.projectCode and isDemoMode flags. An inactive session is logged out. An active
 * non-visitor session whose project code is not "PJH" gets a blocking session-expired dialog.
 */
package com.ixririx.ipjh.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixririx.ipjh.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class CheckSession extends AsyncTask<Void, Void, Boolean> {

    private String tag = CheckSession.class.getSimpleName();
    private SessionManager sessionManager;
    private AccountSettingManager accountSettingManager;
    HashMap<String, Object> response;
    /**
     * Parsed from the service reply in doInBackground; onPostExecute reads this field, and does
     * nothing at all when it is false.
     */
    Boolean success;
    private String action = "checkSession2";
    private String logoutAction = "Logout";
    RequestParams request = new RequestParams();
    JSONArray dataArray;

    private String token = "";
    private String userType = "";
    /**
     * Stays false unless the status is "Active", so a status such as "Suspended" or a JSON error
     * on a successful reply ends in logout.
     */
    private boolean active = false;

    Activity activity;

    public CheckSession(Activity activity){

        this.activity = activity;

    }

    /**
     * Builds a non-cancelable alert from dialog_common2 whose only exit is the OK button. Pressing
     * it dismisses the dialog, logs out with the given action string if a user is still logged in,
     * and always clears CommonUtilities.isDemoMode.
     */
    public static void showCommonDialog(String action, final Activity activity, String title, String msg) {
        LayoutInflater factory = LayoutInflater.from(activity);
        final View deleteDialogView = factory.inflate(
                R.layout.dialog_common2, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setView(deleteDialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout layout_root = (LinearLayout) deleteDialogView.findViewById(R.id.layout_root);
        ImageView img_icon = (ImageView) deleteDialogView.findViewById(R.id.img_icon);
        final Button btnOk = (Button) deleteDialogView.findViewById(R.id.btn_ok);
        TextView tv_msg = (TextView) deleteDialogView.findViewById(R.id.tv_msg);
        TextView tv_title = (TextView) deleteDialogView.findViewById(R.id.tv_title);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            img_icon.setImageResource(R.drawable.icon_alert);
            tv_title.setText(title);
            tv_msg.setText(msg);
        } catch (Exception ex) {
            Log.e("CommonUtilities", "" + ex.getMessage());
        }
        final android.app.AlertDialog alert = dialogBuilder.create();
        // The transparent window lets the layout's own rounded background show instead of the
        // default dialog frame.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alert.show();

        final SessionManager sessionManager = new SessionManager(activity.getApplicationContext());
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                // Skips logout when the session has already ended by the time the user presses OK.
                if (sessionManager.isLoggedIn()) {
                    CommonUtilities.logout(action, activity);
                }
                // Clearing the flag lets a later check show the dialog again.
                CommonUtilities.isDemoMode = false;
            }
        });
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        sessionManager = new SessionManager(activity.getApplicationContext());
        accountSettingManager = new AccountSettingManager(activity.getApplicationContext());
        sessionManager.requireLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");

        request = new RequestParams();
        request.put("sAction", action);
        request.put("sToken", token);
        response = new WebService().invokeProjectService(request);

        // Boolean.parseBoolean gives true only for "true" in any letter case; any other value
        // leaves the session untouched.
        success = Boolean.parseBoolean(response.get("success").toString());

        if (success) {
            try {
                dataArray = new JSONArray(response.get("data").toString());
                // Only the first record's status is read; further records are ignored.
                JSONObject dataObj = dataArray.getJSONObject(0);
                String activeCode = dataObj.getString("status");

                if(activeCode.equalsIgnoreCase("Inactive")){
                    active = false;
                } else if (activeCode.equalsIgnoreCase("Active")){
                    active = true;
                    // The project code is only refreshed for active sessions, and onPostExecute
                    // compares it right after.
                    CommonUtilities.projectCode = dataObj.getString("belongsTo");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(tag, "Fail to catch json data. ");
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        super.onPostExecute(success);


        if (this.success) {
            if (active) {
                // Visitors, sessions belonging to "PJH", and a dialog already on screen are all
                // excluded. For example, usertype "RESIDENT" with belongsTo "ABC" shows the dialog
                // once.
                if (!userType.equalsIgnoreCase("VISITOR") && !CommonUtilities.projectCode.equalsIgnoreCase("PJH") && !CommonUtilities.isDemoMode ) {

                    // Set before showing so that a repeated check cannot stack a second dialog
                    // until OK clears it.
                    CommonUtilities.isDemoMode = true;

                    String title = activity.getApplicationContext().getResources().getString(R.string.txt_session_expired);
                    String message = activity.getApplicationContext().getResources().getString(R.string.txt_failed_to_login_msg);
                    showCommonDialog(token,activity,title,message);
                }
            } else {
                CommonUtilities.logout(token, this.activity);
            }
        }

    }
}
