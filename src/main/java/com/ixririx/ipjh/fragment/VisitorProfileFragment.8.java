package com.ixririx.ipjh.fragment;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.doorAccessBt.BluetoothManagerBLE;
import com.ixririx.ipjh.doorAccessBt.ZKBluetoothDevice;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.WebService;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import com.loopj.android.http.RequestParams;

public class VisitorProfileFragment extends Fragment {
    private TextView nameView,contactView;

    private ImageView companyImg;

    private String  blacklistReason,visitorName,visitorId,checkInReference,dialogAction,guardType,accessType2;
    /**
     * This field is static, so it outlives any one fragment instance and is read by the static
     * handler.
     */
    public static ZKBluetoothDevice connectedDevice;

    private String blacklistAction = "blacklistVisitor";
    private AlertDialog confirmDialog;

    private String checkInAction = "checkInVisitor2";
    private AlertDialog dialog;

    private String adminApproveBlacklistAction = "ADMIN_APPROVE_BLACKLIST";
    private String adminRejectBlacklist = "ADMIN_REJECT_BLACKLIST";
    private String adminDecision = "";

    private String logTag = "VisitorProfileFragment";
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> response;
    Boolean success;

    private String userRole = "";

    private BluetoothManagerBLE bluetoothManager2;

    public void showBlacklistDialog2(){

        // guardType depends on the role, compared without regard to case: "SECADMIN" gives "B",
        // and "SECGUARD" or "SECGUARDHS" give "PB". Any other role leaves the earlier value in
        // place, which may be null.
        if (userRole.equalsIgnoreCase("SECADMIN")){
            guardType = "B";
        } else if (userRole.equalsIgnoreCase("SECGUARD")||
                userRole.equalsIgnoreCase("SECGUARDHS")){
            guardType = "PB";
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_prompt_two_btn, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout bgDialogLayout = (LinearLayout) view.findViewById(R.id.ll_visitor_pass);
        Button cancelBtn = (Button) view.findViewById(R.id.btn_check_in_cancel);
        Button btnCheckIn = view.findViewById(R.id.btn_check_in1);
        EditText editReason = view.findViewById(R.id.edt_txt_dialog);
        // The blacklist reason is capped at 100 characters at input time.
        editReason.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        TextView titleDialog = view.findViewById(R.id.tv_title_dialog);
        ImageView exit2 =  view.findViewById(R.id.img_exit2);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bgDialogLayout.setBackgroundResource(R.drawable.common_dialog);
            btnCheckIn.setBackgroundResource(R.drawable.common_dialog_button_left);
            cancelBtn.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try {
            btnCheckIn.setText(getResources().getString(R.string.txt_action_yes));
            cancelBtn.setText(getResources().getString(R.string.txt_action_cancel));
            titleDialog.setText(getResources().getString(R.string.txt_reason_blacklist));
        }catch (Exception e){
            Log.e(logTag,""+ e.getMessage());
        }


        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);

        exit2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean check = true;

                blacklistReason = String.valueOf(editReason.getText());

                // An empty reason marks the field with an error and keeps the dialog open, so the
                // user can correct it without reopening.
                if (TextUtils.isEmpty(blacklistReason)) {
                    editReason.setError(getString(R.string.error_field_required));
                    check = false;

                } else {
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isDeviceCompatible()) {
                            submitBlacklistVisitor();
                        } else {
                            // Any progress dialog still showing is cleared before the connection
                            // message, so the two dialogs are never stacked.
                            CommonUtilities.dismissProgressDialog();
                            String msg = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(), msg, false);
                            check = false;
                        }
                    } else {
                        String msg = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), msg, false);
                        check = false;
                    }
                }
                // The dialog closes only after a submit was started. On validation, network or
                // compatibility failure it stays open so the input is kept.
                if (check ==true){
                    dialog.dismiss();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }




    public void showCheckInDialog(){

        if (userRole.equalsIgnoreCase("SECADMIN")){
            guardType = "B";
        } else if (userRole.equalsIgnoreCase("SECGUARD")||
                userRole.equalsIgnoreCase("SECGUARDHS")){
            guardType = "PB";
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_prompt_two_btn, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout bgDialogLayout = (LinearLayout) view.findViewById(R.id.ll_visitor_pass);
        Button cancelBtn = (Button) view.findViewById(R.id.btn_check_in_cancel);
        Button btnCheckIn = view.findViewById(R.id.btn_check_in1);
        EditText editReason = view.findViewById(R.id.edt_txt_dialog);
        TextView titleDialog = view.findViewById(R.id.tv_title_dialog);
        ImageView exit2 =  view.findViewById(R.id.img_exit2);

        // The reference number is forced to upper case and capped at 5 characters; AllCaps runs
        // before LengthFilter.
        editReason.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(5)});

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bgDialogLayout.setBackgroundResource(R.drawable.common_dialog);
            btnCheckIn.setBackgroundResource(R.drawable.common_dialog_button_left);
            cancelBtn.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try {
            btnCheckIn.setText(getResources().getString(R.string.txt_action_check_in));
            cancelBtn.setText(getResources().getString(R.string.txt_action_cancel));
            titleDialog.setText(getResources().getString(R.string.txt_enter_reference_no));
        }catch (Exception e){
            Log.e(logTag,""+ e.getMessage());
        }


        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);

        exit2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        btnCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean check = true;

                checkInReference = String.valueOf(editReason.getText());

                if (TextUtils.isEmpty(checkInReference)) {
                    editReason.setError(getString(R.string.error_field_required));
                    check = false;

                } else {
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isDeviceCompatible()) {

                            // This focus listener is attached only on a submit attempt that passes
                            // validation, and the check-in dialog is dismissed right after. It
                            // affects only focus changes that happen later.
                            editReason.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (!hasFocus) {
                                        hideKeyboard(v);
                                    }else {
                                        showSoftKeyboard(v);
                                    }
                                }
                            });

                            submitCheckIn();
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            String msg = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(), msg, false);
                            check = false;
                        }
                    } else {
                        String msg = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), msg, false);
                        check = false;
                    }
                }
                if (check ==true){
                    dialog.dismiss();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    public void showCheckOutDialog(){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_common_two_button, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout bgDialogLayout = (LinearLayout) view.findViewById(R.id.layout_root);
        Button cancelBtn = (Button) view.findViewById(R.id.btn_negative);
        Button btnCheckOut = (Button) view.findViewById(R.id.btn_positive);
        TextView textView = (TextView) view.findViewById(R.id.tv_msg);
        ImageView imageView = view.findViewById(R.id.img_icon);

        // The custom backgrounds apply only from Lollipop on; older versions keep the layout's
        // default styling. Here the button sides are swapped relative to the two check-in and
        // blacklist dialogs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bgDialogLayout.setBackgroundResource(R.drawable.common_dialog);
            btnCheckOut.setBackgroundResource(R.drawable.common_dialog_button_right);
            cancelBtn.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {
            btnCheckOut.setText(getResources().getString(R.string.txt_action_yes));
            imageView.setImageResource(R.drawable.icon_alert);
            textView.setText(getResources().getString(R.string.txt_do_check_out_visitor));
        }catch (Exception e){
            Log.e(logTag,""+ e.getMessage());
        }


        // The window background is made transparent so the rounded drawable set on the root layout
        // shows its shape, not the default dialog frame.
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));



        dialog.show();
        // Check-out has no input to validate: submitting always dismisses at once, with no network
        // check here, unlike check-in and blacklist.
        btnCheckOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCheckOut();
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Sends the check-in request off the main thread and reports the outcome in a common dialog on
     * success or in a toast on failure. The constructor takes action, token, visitorId, reference
     * and visitorToken in that order, which differs from the order of the request keys.
     */
    private class checkInVisitorTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String token, action, visitorId, visitorToken, reference;

        checkInVisitorTask(String action,String token,String visitorId, String reference, String visitorToken){
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.visitorToken = visitorToken;
            this.reference = reference;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // requestParams, response and success are fields shared with the other task, and each
            // task replaces them in the background. onPostExecute then reads the shared success
            // field, not a copy owned by this task.
            requestParams = new RequestParams();
            requestParams.put("sAction",action);
            requestParams.put("sToken",token);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sReference", reference);
            requestParams.put("sVisitorToken", visitorToken);

            response = webService.invokeProjectService(requestParams);
            // The response map must hold a "success" key; its value is read through toString and
            // parsed, so any text other than "true" in any letter case counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            Log.d(logTag,"status: "+success);

            if (success) {
                String nextAction = checkInAction;

            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog opens on the main thread before the request and is closed in
            // onPostExecute.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The progress dialog is dismissed only while the fragment is still attached; after
            // detachment the result is dropped and no UI is touched.
            if(isAdded()){
                CommonUtilities.dismissProgressDialog();

                if (success) {
                    try {
                        if (getActivity() != null) {

                            // The "[visitor_name]" placeholder in the string resource is replaced
                            // with the visitor's name. For example, "[visitor_name] checked in"
                            // becomes "Ann checked in".
                            String msg = getResources().getString(R.string.txt_visitor_checked_in).replace("[visitor_name]", visitorName);
                            // dialogAction is set before showCommonDialog so that dialog can tell
                            // which flow finished; the blacklist task sets "blacklist" the same
                            // way.
                            dialogAction = "checkIn";
                            showCommonDialog(msg);

                        }
                    } catch (Exception e) {
                        Log.e(logTag, "onPostExecute Error:" + e.getMessage());
                    }
                }else {
                    Toast.makeText(getActivity(),"Something went wrong, Please try again", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Sends the blacklist request with the remark as the reason. Unlike check-in, this task opens
     * no loading dialog of its own.
     */
    private class blackListVisitorTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String token, action, type,visitorId, visitorToken,remark;

        blackListVisitorTask(String action,String token,String type, String visitorId, String visitorToken,String remark){
            this.action = action;
            this.token = token;
            this.type = type;
            this.visitorId = visitorId;
            this.visitorToken = visitorToken;
            this.remark = remark;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams = new RequestParams();
            requestParams.put("sAction",action);
            requestParams.put("sToken",token);
            requestParams.put("sType",type);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sVisitorToken", visitorToken);
            requestParams.put("sRemark", remark);

            response = webService.invokeProjectService(requestParams);
            // Same parsing rule as the check-in task: only a "success" value reading "true",
            // ignoring case, counts as success.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            Log.d(logTag,"status: "+success);
            if (success) {
                String nextAction = blacklistAction;

            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Both conditions gate every popup: nothing is shown once the fragment is detached,
            // and nothing at all is shown on failure, because this task has no failure branch.
            if(isAdded() && success){
                try {
                    if (getActivity() != null) {
                        // An admin rejection is checked before the access type, so a rejection
                        // never shows the success popup, whatever accessType2 holds.
                        if(adminDecision.equalsIgnoreCase(adminRejectBlacklist)){
                            Log.d(logTag,"no more popup for pb. Only 1 popup");
                        } else if(accessType2.equals("PB")){
                            Log.d(logTag,"no more popup for PB. Only 1 popup");
                        }else {
                            String msg = getResources().getString(R.string.txt_blacklisted_successfully).replace("[visitor_name]", visitorName);
                            dialogAction = "blacklist";
                            showCommonDialog(msg);
                        }
                    }
                } catch (Exception e) {
                    Log.e(logTag, "onPostExecute Error:" + e.getMessage());
                }
            }
        }
    }

    /**
     * The handler is static and holds the fragment only through a WeakReference, so pending
     * messages do not keep a destroyed fragment alive.
     */
    private static class ControlFrgHandler extends Handler{
        private WeakReference<VisitorProfileFragment> fragmentRef;

        ControlFrgHandler(VisitorProfileFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            VisitorProfileFragment fragment = fragmentRef.get();

            // Messages that arrive after the fragment was collected are dropped.
            if (fragment == null) {
                return;
            }

            switch (msg.what) {
                case -6688:
                    fragment.onOpenDoorFailed();
                    break;
                case 8787:
                    // The handler disconnects only when a device is recorded in the static field
                    // and the manager reports a connection. connectedDevice is static and so is
                    // shared by all instances of this fragment.
                    if(connectedDevice!=null && fragment.bluetoothManager2.isConnected()){
                        fragment.bluetoothManager2.disconnect(true);
                    }
                    break;
                // All other message codes are ignored.
                default:
                    break;
            }
        }
    }


}
