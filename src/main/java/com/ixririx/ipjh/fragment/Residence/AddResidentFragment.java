/*
 * Lets the user invite a new resident to a unit: it reads session and unit details, shows a form
 * with name, email and a relationship spinner, and sends it to the project web service. On view
 * creation it binds views, wires listeners, builds the spinner (whose drop-down rows are filtered
 * by unit status, owner relation and the master-tenant flag), then fetches the account setting
 * that decides whether approval rules are shown. Both requests run as AsyncTasks that fill the
 * shared params, response and success fields on a background thread and read them back in
 * onPostExecute on the UI thread. A successful add opens a dialog that either offers to share the
 * activation link or only confirms, then resets the back stack to the residents list.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class AddResidentFragment extends Fragment {

    private ImageButton backButton;
    private EditText nameEdit, emailEdit;
    private Spinner relationshipSpinner;
    private Button sendButton;
    private LinearLayout residentLayout, approvalRulesLayout;
    private Button shareButton;

    /**
     * Filled from the fragment arguments in onCreate; unitStatus, ownerRelation and
     * masterTenantExist drive which spinner rows are shown.
     */
    private String unitId, unitStatus, masterTenantExist, ownerRelation;

    /**
     * Both action names are sent as sAction and also checked in doInBackground before the matching
     * data is parsed.
     */
    private String addUnitResidentAction = "addMyUnitResident";
    private String getAccountSettingAction = "getAccountSetting";

    private String token = "", userId = "", sessionUserType = "", companyId = "";
    /**
     * One RequestParams instance is reused by both tasks, so keys put by the account-setting
     * request stay present when the add request fills its own keys.
     */
    RequestParams params = new RequestParams();
    private SessionManager sessionManager;

    /**
     * Six entries indexed to match the spinner positions that the send handler maps to
     * relationship codes.
     */
    private String[] relationshipItems = null;
    /**
     * Written by whichever task ran last; addMyUnitResident reads it again in onPostExecute to
     * show the error text.
     */
    HashMap<String, Object> response;
    String activationLink;
    Boolean success;
    String error;
    /**
     * requiredApproval is set by GetAccountSetting and read by both the approval-rules layout and
     * the success dialog; residentName is also used to fill the dialog message.
     */
    private String residentName, residentEmail, relationship, companyName, requiredApproval, userType;
    /**
     * Kept as a field so the dialog buttons, whose listeners are created before the dialog exists,
     * can dismiss it.
     */
    private AlertDialog dialog;
    /**
     * Parsed account-setting rows from the last GetAccountSetting response.
     */
    JSONArray dataArray;

    private void bindViews(View view) {
        backButton = view.findViewById(R.id.img_navigate_back);
        nameEdit = view.findViewById(R.id.edt_name);
        emailEdit = view.findViewById(R.id.edt_email);
        relationshipSpinner = view.findViewById(R.id.spin_relationship);
        sendButton = view.findViewById(R.id.btn_send);
        residentLayout = view.findViewById(R.id.ll_resident);
        approvalRulesLayout = view.findViewById(R.id.ll_approval_rules);
        shareButton = view.findViewById(R.id.btn_share);
    }

    /**
     * Builds a plain-text ACTION_SEND intent and wraps it in a chooser, so the user always picks
     * the target app instead of a saved default.
     */
    private void shareLink(String shareContent) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Link");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
        startActivity(Intent.createChooser(shareIntent, "Share link"));
    }

    /**
     * Builds the non-cancelable confirmation shown after a successful add; which buttons appear
     * depends on requiredApproval fetched earlier by GetAccountSetting.
     */
    private void showResidentAddedDialog() {

        // inflate the resident added dialog layout
        View addView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_resident, null);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(addView);

        // need to make this false so our user
        // can not click outside dialog box
        // and it remains until user DOSE not
        // click ok button
        alertDialog.setCancelable(false);

        Button shareButton = addView.findViewById(R.id.btn_share);
        Button doneButton = addView.findViewById(R.id.btn_done);
        Button okButton = addView.findViewById(R.id.btn_ok);
        TextView msgTextView = addView.findViewById(R.id.tv_msg);
        ImageView iconImageView = addView.findViewById(R.id.img_icon);
        LinearLayout rootLayout = addView.findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            shareButton.setBackgroundResource(R.drawable.common_dialog_button_left);
            doneButton.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // Each template has a [resident_name] placeholder that is swapped for the typed name, e.g.
        // "Ann" replaces every occurrence.
        String newResidentMsg = getResources().getString(R.string.txt_new_resident_added).replace("[resident_name]", residentName);
        String newResidentMsgNoteEnabled = getResources().getString(R.string.txt_new_resident_added2).replace("[resident_name]", residentName);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message ends with a newline and the activationLink parsed from the add
                // response; it is null if that field could not be parsed.
                String messageToShare = "Hi there! I have added you as a resident for our unit at "
                        + companyName + ". Activate your account by clicking the link below." +
                        " The i-PjH App will allow you to send and accept visitations in the future. ".concat(" \n") + activationLink;
                shareLink(messageToShare);
            }
        });

        // Done clears the whole back stack via popToRoot, shows the residents list in
        // frame_container on a fresh back-stack entry, then dismisses the dialog.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddResidentFragment.this.popToRoot();
                MyUnitResidentsListFragmentNew murlfn = new MyUnitResidentsListFragmentNew();
                AddResidentFragment.this.getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, murlfn)
                        .addToBackStack("UserEditProfileFragment")
                        .commit();
                dialog.dismiss();
            }
        });

        // OK does exactly what Done does; the two exist only because each branch below shows a
        // different button set.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddResidentFragment.this.popToRoot();
                MyUnitResidentsListFragmentNew murlfn = new MyUnitResidentsListFragmentNew();
                AddResidentFragment.this.getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, murlfn)
                        .addToBackStack("UserEditProfileFragment")
                        .commit();
                dialog.dismiss();
            }
        });

        // With approval required ("Y", any case) only OK and the alert icon show, since there is
        // no link to share yet; any other value, including null, shows Share and Done.
        if ("Y".equalsIgnoreCase(requiredApproval)) {
            iconImageView.setImageResource(R.drawable.icon_alert);
            shareButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);
            okButton.setVisibility(View.VISIBLE);
            msgTextView.setText(newResidentMsgNoteEnabled);
        } else {
            iconImageView.setImageResource(R.drawable.dialog_icon_thick);
            shareButton.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.GONE);
            msgTextView.setText(newResidentMsg);
        }

        // finally creating the alert dialog and displaying it
        dialog = alertDialog.create();
        // A transparent window background lets the rounded dialog drawable show without the
        // default frame behind it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Pops back to the first back-stack entry inclusive, which empties the whole stack; with an
     * empty stack it does nothing.
     */
    private void popToRoot() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry backEntry = fragmentManager.getBackStackEntryAt(0);
            fragmentManager.popBackStack(backEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Loads the session token, user type and company details, then reads the unit details that the
     * spinner filter and the add request depend on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        sessionUserType = user.get("usertype");
        companyId = user.get("companyid");
        companyName = user.get("companyname");

        // Each getString falls back to the field's current value, which is null at this point,
        // when the key is absent.
        Bundle bundle = this.getArguments();
        unitId = bundle.getString("UNIT_ID", unitId);
        unitStatus = bundle.getString("UNIT_STATUS", unitStatus);
        masterTenantExist = bundle.getString("MASTER_TENANT_EXIST", masterTenantExist);
        ownerRelation = bundle.getString("OWNER_RELATION", ownerRelation);
        Log.d("UserEditProfileFragment", "bundle: " + bundle);
    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    public void hideKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void setupListeners() {

        // Returning false leaves the touch unconsumed, so the layout's children still get the
        // event after the keyboard is hidden.
        residentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Hides the keyboard when a text field loses focus, e.g. when moving to the spinner, which
        // does not take text input.
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Validates the form and, when the name is filled and a relationship chosen, starts
        // addMyUnitResident; the email is sent as typed without a check here.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                residentName = nameEdit.getText().toString();
                residentEmail = emailEdit.getText().toString();
                int relationshipPosition = relationshipSpinner.getSelectedItemPosition();

                View focusView;
                boolean nameVerify;
                boolean relationshipVerify;

                // The flags are true when a field fails: position 0 is the blank placeholder row.
                // Positions 1 to 5 map to FAMILY, FRIEND, MAID, MASTERTENANT and TENANT; for
                // example, picking row 3 sends MAID.
                if (relationshipPosition == 0) {
                    relationshipVerify = true;
                    focusView = relationshipSpinner;
                } else {
                    relationshipVerify = false;

                    if (relationshipPosition == 1) {
                        relationship = "FAMILY";
                    }
                    if (relationshipPosition == 2) {
                        relationship = "FRIEND";
                    }
                    if (relationshipPosition == 3) {
                        relationship = "MAID";
                    }
                    if (relationshipPosition == 4) {
                        relationship = "MASTERTENANT";
                    }
                    if (relationshipPosition == 5) {
                        relationship = "TENANT";
                    }
                    focusView = null;
                }

                residentName = nameEdit.getText().toString();

                // An empty name marks the field with an error and takes over focusView, so if both
                // checks fail only the name branch below runs and no toast is shown.
                if (TextUtils.isEmpty(residentName)) {
                    nameEdit.setError(getString(R.string.error_field_required));
                    nameVerify = true;
                    focusView = nameEdit;
                } else {
                    nameVerify = false;
                }


                if (!nameVerify && !relationshipVerify) {
                    String errorMsg;
                    // Network and device checks come first; on failure any open progress dialog is
                    // closed and a message dialog explains the cause instead of starting the task.
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isDeviceCompatible()) {
                            new addMyUnitResident(addUnitResidentAction, token, residentName, residentEmail, relationship).execute();
                            CommonUtilities.pendingLogout = false;
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            errorMsg = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
                        }
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        errorMsg = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
                    }
                } else {
                    // For a missing relationship the spinner gets focus from touch and a toast is
                    // shown, because a spinner has no error slot like an EditText.
                    if (nameVerify) {
                        focusView.requestFocus();
                    } else if (relationshipVerify) {
                        focusView.requestFocusFromTouch();
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Maps the session user type to the type the account-setting service expects, then starts
     * GetAccountSetting if network and device checks pass.
     */
    public void loadAccountSetting() {

        // For example, COMMITTEE becomes ADMIN and RESIDENTOWNER becomes RESIDENT; an unlisted
        // type leaves userType unchanged, which is null on the first call.
        switch (sessionUserType) {
            case "OWNER":
            case "STAFF":
            case "COMMITTEE":
                userType = "ADMIN";
                break;
            case "SECGUARD":
            case "SECADMIN":
            case "SECGUARDHS":
                userType = "SECGUARDHS";
                break;
            case "RESIDENT":
            case "RESIDENTOWNER":
                userType = "RESIDENT";
                break;
            default:
                break;
        }

        String errorMsg;
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                GetAccountSetting getAccountSetting = new GetAccountSetting(getAccountSettingAction, token, userType);
                getAccountSetting.execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
        }

    }

    /**
     * Fetches account settings for the mapped user type and stores requiredApproval, which then
     * toggles the approval-rules layout.
     */
    private class GetAccountSetting extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action, token, userType;

        GetAccountSetting(String action, String token, String userType) {
            this.action = action;
            this.token = token;
            this.userType = userType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        /**
         * Runs off the UI thread, so it only fills fields; all view changes wait for
         * onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... arg0) {

            params.put("sAction", action);
            params.put("sToken", token);
            params.put("sType", userType);

            response = webService.invokeProjectService(params);
            // Boolean.parseBoolean yields true only for the text "true" in any case; any other
            // value counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            error = String.valueOf(response.get("error").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    if (action == getAccountSettingAction) {
                        String data;
                        dataArray = new JSONArray(response.get("data").toString());

                        // Each row holds a RESIDENT_SETTING JSON string; the last row's
                        // requiredApproval wins, e.g. rows with "N" then "Y" leave "Y".
                        for (int i = 0; i < (dataArray.length()); i++) {
                            data = dataArray.getJSONObject(i).getString("RESIDENT_SETTING");
                            JSONObject dataObj = new JSONObject(data);
                            requiredApproval = dataObj.getString("requiredApproval");
                        }
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Log.d("UserEditProfileFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("UserEditProfileFragment", "Couldn't get any data from the url");
            }

            return null;

        }

        /**
         * On the UI thread, closes the loading dialog and shows the approval rules only when
         * requiredApproval is "Y" in any case.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            if ("Y".equalsIgnoreCase(requiredApproval)) {
                approvalRulesLayout.setVisibility(View.VISIBLE);
            } else {
                approvalRulesLayout.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Sends the new resident's name, email and relationship code; on success it stores the
     * activation link and opens the confirmation dialog.
     */
    private class addMyUnitResident extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action, token, name, email, relationship;

        addMyUnitResident(String action, String token, String name, String email, String relationship) {
            this.action = action;
            this.token = token;
            this.name = name;
            this.email = email;
            this.relationship = relationship;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            params.put("sAction", action);
            params.put("sToken", token);
            params.put("sName", name);
            params.put("sEmail", email);
            params.put("sOwnerRelationship", relationship);

            // The response map is expected to carry success and, on success, data holding an
            // activationLink field.
            response = webService.invokeProjectService(params);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    if (action == addUnitResidentAction) {
                        JSONObject jsonObject;
                        jsonObject = new JSONObject(response.get("data").toString());
                        activationLink = jsonObject.getString("activationLink");
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Log.d("UserEditProfileFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("UserEditProfileFragment", "Couldn't get any data from the url");
            }

            return null;

        }

        /**
         * A failed add shows the server's error text in a message dialog; success opens the dialog
         * built by showResidentAddedDialog.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            if (success) {
                showResidentAddedDialog();
            } else {
                String errorMsg = String.valueOf(response.get("error").toString());
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }
        }
    }

    /**
     * Order matters: views must be bound before listeners and the adapter are attached, and
     * loadAccountSetting runs last so its result can toggle the already bound approval layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_resident, container, false);
        bindViews(rootView);
        setupListeners();
        setupRelationshipSpinner();
        loadAccountSetting();
        return (rootView);
    }

    /**
     * Builds the relationship adapter with a blank row 0, so the spinner starts showing nothing
     * and the send handler can detect that no choice was made.
     */
    public void setupRelationshipSpinner() {

        relationshipItems = new String[6];
        // add dummy value to avoid displaying any default value on xml
        relationshipItems[0] = "";
        relationshipItems[1] = getResources().getString(R.string.txt_family);
        relationshipItems[2] = getResources().getString(R.string.txt_friend);
        relationshipItems[3] = getResources().getString(R.string.txt_maid);
        relationshipItems[4] = getResources().getString(R.string.txt_master_tenant);
        relationshipItems[5] = getResources().getString(R.string.txt_tenant);

        // Rows that must not be offered are replaced by a zero-height, GONE TextView; visible rows
        // ask the superclass with a null convertView so a hidden placeholder is never reused for
        // them.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, relationshipItems) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View mView = null;
                TextView mTextView;

                // For unitStatus "O" only Family, Friend and Maid (rows 1 to 3) stay visible.
                if (unitStatus.equalsIgnoreCase("O")) {
                    if (position == 0 || position == 4 || position == 5) {
                        //Hide dummy value position, hide Master Tenant position and hide Tenant position
                        mTextView = new TextView(getContext());
                        mView = mTextView;
                        mTextView.setHeight(0);
                        mTextView.setVisibility(View.GONE);
                    } else {
                        mView = super.getDropDownView(position, null, parent);
                    }
                }

                // For unitStatus "R" the owner relation and masterTenantExist decide the single
                // visible row: an OWNER with a master tenant ("Y") sees only Tenant, otherwise
                // only Master Tenant; a MASTERTENANT sees only Tenant.
                if (unitStatus.equalsIgnoreCase("R")) {
                    if (ownerRelation.equalsIgnoreCase("OWNER")) {
                        if (masterTenantExist.equalsIgnoreCase("Y")) {
                            //Hide dummy value position, hide Family position, hide Friend position, hide Maid position and hide Master Tenant position
                            if (position == 0 || position == 1 || position == 2 || position == 3 || position == 4) {
                                mTextView = new TextView(getContext());
                                mView = mTextView;
                                mTextView.setHeight(0);
                                mTextView.setVisibility(View.GONE);
                            } else {
                                mView = super.getDropDownView(position, null, parent);
                            }
                        } else {
                            //Hide dummy value position, hide Family position, hide Friend position, hide Maid position and hide Tenant position
                            if (position == 0 || position == 1 || position == 2 || position == 3 || position == 5) {
                                mTextView = new TextView(getContext());
                                mView = mTextView;
                                mTextView.setHeight(0);
                                mTextView.setVisibility(View.GONE);
                            } else {
                                mView = super.getDropDownView(position, null, parent);
                            }
                        }
                    }

                    if (ownerRelation.equalsIgnoreCase("MASTERTENANT")) {
                        //Hide dummy value position, hide Family position, hide Friend position, hide Maid position and hide Master Tenant position
                        if (position == 0 || position == 1 || position == 2 || position == 3 || position == 4) {
                            mTextView = new TextView(getContext());
                            mView = mTextView;
                            mTextView.setHeight(0);
                            mTextView.setVisibility(View.GONE);
                        } else {
                            mView = super.getDropDownView(position, null, parent);
                        }
                    }
                }

                // The scrollbar is turned off on the drop-down list, since the hidden zero-height
                // rows still count as list items.
                parent.setVerticalScrollBarEnabled(false);

                return mView;
            }
        };

        // Drop down layout style - list view with radio button
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        relationshipSpinner.setAdapter(arrayAdapter);
    }
}
