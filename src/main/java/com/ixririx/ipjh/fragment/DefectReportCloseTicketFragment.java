/*
 * Shows a form for closing a defect ticket and sends the close and optional reopen requests to the
 * project web service. The user picks an owner or non-owner role; a non-owner must also give a
 * name and a relationship, and every submission needs the disclaimer ticked. When a reopened case
 * id arrives in the arguments, a confirmation dialog with item counts comes first, and a
 * successful close is chained into a reopen request before the success dialog appears. Both
 * AsyncTasks write their results into the fragment's shared request, responseMap, success and
 * errorMessage fields. They also share one progress overlay that stays up across the chained
 * calls. The OK button on the success dialog then pops the back stack or opens the rate-review
 * screen, depending on the admin flag, the reopen id and showRateReview.
 */
package com.ixririx.ipjh.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.NetworkUtils;
import com.ixririx.ipjh.utils.ProgressOverlay;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * Arguments are read in onCreate under fragment_from, ticket_id, reopened_case_id,
 * selected_item_count and total_item_count; the two counts default to "0" when absent.
 */
public class DefectReportCloseTicketFragment extends Fragment {

    /**
     * Set to the live fragment in onCreate and cleared in onDestroy, so getInstance returns null
     * whenever no instance is alive.
     */
    private static DefectReportCloseTicketFragment instance = null;

    private AccountSettingManager accountSettingManager;

    private ImageButton backButton;
    private LinearLayout rootLayout, nameLayout, relationshipLayout;
    private View toolbarLayout;
    private TextView toolbarTitle, ownerRoleButton, nonOwnerRoleButton, disclaimerText;
    private EditText nameEdit, remarkEdit;
    private Spinner relationshipSpinner;
    /**
     * Index 0 holds the "please select" prompt; choosing it leaves relationship empty, which fails
     * non-owner validation.
     */
    private ArrayList<String> relationshipOptions;
    private CheckBox disclaimerCheck;
    private ScrollView contentScroll;
    private Button submitButton;
    private AlertDialog successDialog;

    /**
     * Each task replaces this with a fresh RequestParams at the start of doInBackground, so no
     * parameters carry over between calls.
     */
    private RequestParams request;
    /**
     * responseMap, success and errorMessage are written on a background thread and read in
     * onPostExecute; both tasks share them and overwrite each other's results.
     */
    private HashMap<String, Object> responseMap;
    private Boolean success;
    private String errorMessage;
    /**
     * A single overlay covers both requests when a reopen follows the close: closeTicketTask shows
     * it and either that task or reopenDefectItemTask dismisses it.
     */
    private ProgressOverlay progressOverlay = new ProgressOverlay();

    /**
     * Compared ignoring case with DefectReportCloseSeveralItemsFragment.TAG to decide how far the
     * success dialog pops the back stack and what the rate-review screen is told.
     */
    private String fragmentFrom;
    private String surveyAction = "getPJHUserSurvey";
    private String accountName, accountEmail, accountPhone;
    private String platform = "ANDROID";
    /**
     * Defaults to true and is changed through setShowRateReview; it is read only when the success
     * dialog's OK button is pressed.
     */
    private boolean showRateReview = true;

    private SessionManager sessionManager;
    private String token = "";
    private String userId = "";
    private String userName = "";
    private String userType = "";
    private String condoId = "", companyId = "", profileId = "";
    /**
     * Derived from userType in onCreate. It picks the sType value sent with the close request and
     * the navigation taken after success.
     */
    private boolean isAdmin = false;
    private String ticketId;
    /**
     * When non-empty, submission asks for confirmation first, a reopen request with this value as
     * arrCaseId follows the close, and the success message changes.
     */
    private String reopenedCaseId;
    /**
     * Holds either "OWNER" or "NONOWNER"; it is sent as sResidentType.
     */
    private String ownerType= "";
    private String name = "";
    private String relationship = "";
    private String remark = "";
    private boolean disclaimerChecked = false;
    /**
     * Kept as strings because they are substituted as text into the confirmation message
     * placeholders.
     */
    private String selectedItemCount, totalItemCount;

    private String addSignatureAction = "addDefectSignature";
    private String reopenAction = "reOpenUnsolvedCase";

    public DefectReportCloseTicketFragment() {
        request = new RequestParams();
    }

    /**
     * Pops the entry at bsIndex together with every entry above it. For example, with 5 entries,
     * index 4 pops only the top one and index 3 pops the top two. The guard checks only that the
     * stack is non-empty, so callers must pass an index between 0 and count minus 1.
     */
    private void popBackStackTo(int bsIndex) {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry baseEntry = manager.getBackStackEntryAt(bsIndex);
            manager.popBackStack(baseEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Starts the close request only when a network is available and the device check passes;
     * otherwise it dismisses any common progress dialog and shows the matching message. It is
     * reached from the submit button directly or from the confirmation dialog's positive button.
     */
    private void closeTicket() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                // The task copies the current field values in its constructor, so later edits to
                // the form don't change a request already in flight.
                new closeTicketTask(addSignatureAction, token, ticketId, ownerType, name, relationship, remark).execute();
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
     * The back button and title are looked up inside the toolbar view rather than the root. The
     * layout then starts in the owner state, matching what the owner button's handler sets.
     */
    private void bindViews(View view) {
        toolbarLayout = view.findViewById(R.id.layout_toolbar);
        backButton = toolbarLayout.findViewById(R.id.toolbar_back_btn);
        rootLayout = view.findViewById(R.id.ll_root);
        nameLayout = view.findViewById(R.id.ll_name);
        relationshipLayout = view.findViewById(R.id.ll_relationship);
        toolbarTitle = toolbarLayout.findViewById(R.id.toolbar_title);
        ownerRoleButton = view.findViewById(R.id.tv_role_owner);
        nonOwnerRoleButton = view.findViewById(R.id.tv_role_non_unit_owner);
        disclaimerText = view.findViewById(R.id.tv_disclaimer);
        nameEdit = view.findViewById(R.id.edt_name);
        remarkEdit = view.findViewById(R.id.edt_remark);
        relationshipSpinner = view.findViewById(R.id.spin_relationship);
        disclaimerCheck = view.findViewById(R.id.cb_disclaimer);
        contentScroll = view.findViewById(R.id.sv_content);
        submitButton = view.findViewById(R.id.btn_submit);

        toolbarTitle.setText(getResources().getString(R.string.txt_close_ticket));

        // by default, is owner
        ownerType = "OWNER";
        nameLayout.setVisibility(View.GONE);
        relationshipLayout.setVisibility(View.GONE);
    }

    public static DefectReportCloseTicketFragment getInstance() {
        return instance;
    }

    public String getReopenedCaseId() {
        return reopenedCaseId;
    }

    /**
     * Uses the given view's window token, so any attached view in the same window can be passed.
     */
    private void hideKeyboard(View popupContent) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(popupContent.getWindowToken(), 0);
    }

    /**
     * Runs only after a successful close while a reopen id is present. If the connection check
     * fails, no reopen request is sent.
     */
    private void reopenDefectItem() {
        if (NetworkUtils.checkConnectionAndShowError(getActivity(), true, false)) {
            new reopenDefectItemTask(reopenAction, token, ticketId, reopenedCaseId).execute();
        }
    }

    private void setClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Returning false lets the touch continue to child views and scrolling; the listener only
        // drops the keyboard when the touched view holds focus.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }

                return false;
            }
        });

        contentScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }

                return false;
            }
        });

        // Hides the keyboard as soon as the name field loses focus. The remark field below uses
        // the same rule.
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View View, boolean b) {
                if (!b) {
                    hideKeyboard(View);
                }
            }
        });

        remarkEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View View, boolean b) {
                if (!b) {
                    hideKeyboard(View);
                }
            }
        });

        // Switching to owner hides the name and relationship rows and swaps the blue highlight to
        // this button; the non-owner handler below does the reverse and sets "NONOWNER".
        ownerRoleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ownerType = "OWNER";
                nameLayout.setVisibility(View.GONE);
                relationshipLayout.setVisibility(View.GONE);
                ownerRoleButton.setBackground(getResources().getDrawable(R.drawable.button_blue_square2));
                nonOwnerRoleButton.setBackground(getResources().getDrawable(R.drawable.button_grey_square2));
            }
        });

        nonOwnerRoleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ownerType = "NONOWNER";
                nameLayout.setVisibility(View.VISIBLE);
                relationshipLayout.setVisibility(View.VISIBLE);
                ownerRoleButton.setBackground(getResources().getDrawable(R.drawable.button_grey_square2));
                nonOwnerRoleButton.setBackground(getResources().getDrawable(R.drawable.button_blue_square2));
            }
        });

        disclaimerCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                disclaimerChecked = checked;

                Log.d("DRCloseTicketFragment", "disclaimer checked: " + disclaimerChecked);
            }
        });

        // Validation for a non-owner checks, in order, a non-empty name, a chosen relationship and
        // the ticked disclaimer; an owner needs only the disclaimer. The first check that fails
        // shows its error and returns. Once all pass, a non-empty reopenedCaseId routes through
        // the confirmation dialog and an empty one calls closeTicket directly.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears any earlier name error so a stale message doesn't stay after the role
                // changes or the input is corrected.
                nameEdit.setError(null);

                remark = remarkEdit.getText().toString();
                if (remark == null)
                    remark = "";

                if (ownerType.equals("NONOWNER")) {
                    name = nameEdit.getText().toString();
                    if (TextUtils.isEmpty(name)) {
                        nameEdit.setError(getResources().getString(R.string.txt_please_insert_name));
                        nameEdit.requestFocus();
                        return;
                    } else {
                        if (TextUtils.isEmpty(relationship)) {
                            relationshipSpinner.requestFocusFromTouch();
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_relationship), Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            if (!disclaimerChecked) {
                                disclaimerCheck.requestFocusFromTouch();
                                Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_mark_disclaimer_message), Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                // confirmation
                                if (!TextUtils.isEmpty(reopenedCaseId)) {
                                    showConfirmCloseDialog();
                                    return;
                                }
                            }
                        }
                    }
                } else {
                    // Owner submissions always send an empty sName, even if a name was typed while
                    // non-owner was selected.
                    name = "";
                    if (!disclaimerChecked) {
                        disclaimerCheck.requestFocusFromTouch();
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_mark_disclaimer_message), Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        // confirmation
                        if (!TextUtils.isEmpty(reopenedCaseId)) {
                            showConfirmCloseDialog();
                            return;
                        }
                    }
                }

                // close ticket
                closeTicket();
            }
        });
    }

    /**
     * The options list is built from string resources with the placeholder first. The selection
     * listener is attached before the adapter, and the closing setSelection(0) makes the
     * placeholder the starting choice.
     */
    private void setupRelationshipSpinner() {
        relationshipOptions = new ArrayList <>();
        relationshipOptions.add(getResources().getString(R.string.txt_please_select));
        relationshipOptions.add(getResources().getString(R.string.txt_family));
        relationshipOptions.add(getResources().getString(R.string.txt_relative));
        relationshipOptions.add(getResources().getString(R.string.txt_friend));
        relationshipOptions.add(getResources().getString(R.string.txt_tenant));

        // spinner item selection
        relationshipSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 maps to an empty string so the placeholder counts as no choice.
                // Position 3, for example, stores the friend label text.
                relationship = i == 0 ? "" : relationshipSpinner.getSelectedItem().toString();

                Log.d("DRCloseTicketFragment", "selected relationship: " + relationship);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, relationshipOptions) {
        };
        // The closed spinner uses the app's own item layout, while the open list uses the
        // platform's standard dropdown row.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        relationshipSpinner.setAdapter(adapter);
        relationshipSpinner.setSelection(0);
    }

    /**
     * The confirmation dialog can't be cancelled by back or outside touch. Positive dismisses it
     * and calls closeTicket; negative only dismisses it, leaving the form as it was.
     */
    private void showConfirmCloseDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);

        // dialog builder
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button buttonPositive = (Button) dialogView.findViewById(R.id.btn_positive);
        Button buttonNegative = (Button) dialogView.findViewById(R.id.btn_negative);
        TextView txtTitle = (TextView) dialogView.findViewById(R.id.tv_title);
        TextView txtMsg = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView imageIcon = (ImageView) dialogView.findViewById(R.id.img_icon);

        // The custom rounded backgrounds are applied only on API 21 and above; older versions keep
        // the layout's defaults.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            buttonPositive.setBackgroundResource(R.drawable.common_dialog_button_right);
            buttonNegative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try
        {
            imageIcon.setImageResource(R.drawable.icon_alert);
            txtTitle.setText(getResources().getString(R.string.txt_confirm_close_ticket));
            txtTitle.setVisibility(View.VISIBLE);
            buttonPositive.setAllCaps(true);

            // Substitutes the counts into the message: selected "3" and total "10" put 3 and 10
            // where [selectedItemCount] and [totalCount] stood. Any exception here is only logged,
            // and the dialog is still shown.
            txtMsg.setText(getResources().getString(R.string.txt_close_several_item_confirmation_message).replace("[selectedItemCount]", selectedItemCount).replace("[totalCount]", totalItemCount));
        }
        catch(Exception ex)
        {
            Log.e("DRCloseTicketFragment", "" + ex.getMessage());
        }

        // show dialog
        final AlertDialog dialog = dialogBuilder.create();
        // The transparent window background lets the layout's own rounded drawable show instead of
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // positive button click event
        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close dialog
                dialog.dismiss();
                closeTicket();
            }
        });

        // negative button click event
        buttonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close dialog
                dialog.dismiss();
            }
        });
    }

    /**
     * Builds a non-cancellable one-button dialog whose message depends on whether a reopen id was
     * given; the OK handler below then decides where navigation goes.
     */
    private void showCloseSuccessDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        // dialog builder
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button button = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView txtMsg = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView imageIcon = (ImageView) dialogView.findViewById(R.id.img_icon);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            button.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try
        {
            imageIcon.setImageResource(R.drawable.dialog_icon_thick);

            String message = TextUtils.isEmpty(reopenedCaseId) ? getResources().getString(R.string.txt_ticket_has_been_successfully_closed) : getResources().getString(R.string.txt_selected_items_close_successfully);
            txtMsg.setText(message);
        }
        catch(Exception ex)
        {
            Log.e("DRCloseTicketFragment", "" + ex.getMessage());
        }

        successDialog = dialogBuilder.create();
        successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        successDialog.show();

        // An admin pops one entry. A non-admin with no reopen id either opens rate review or pops
        // back by depth; the reopen case pops by depth as well.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                successDialog.dismiss();

                if (isAdmin) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    if (TextUtils.isEmpty(reopenedCaseId)) {
                        if (showRateReview) {
                            Bundle bundle = new Bundle();
                            bundle.putString("fragment_from", "DRCloseTicketFragment");
                            bundle.putString("ticket_id", ticketId);
                            // True when this screen was opened from the close-several-items
                            // screen, matched ignoring case.
                            bundle.putBoolean("is_close_several_item", fragmentFrom.equalsIgnoreCase(DefectReportCloseSeveralItemsFragment.TAG));

                            DefectReportRateReviewFragment fragment = new DefectReportRateReviewFragment();
                            fragment.setArguments(bundle);

                            // Hiding instead of replacing keeps this fragment and its state, so
                            // going back from rate review shows it again.
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .hide(DefectReportCloseTicketFragment.this)
                                    .add(R.id.frame_container, fragment)
                                    .addToBackStack("DRCloseTicketFragment")
                                    .commit();
                        } else {
                            // With 6 entries, coming from several items gives index 4, which pops
                            // two entries; coming from elsewhere gives index 5, which pops one.
                            int backStackSize = getActivity().getSupportFragmentManager().getBackStackEntryCount();

                            if (fragmentFrom.equalsIgnoreCase(DefectReportCloseSeveralItemsFragment.TAG)) {
                                backStackSize -= 2;
                            } else {
                                backStackSize -= 1;
                            }

                            popBackStackTo(backStackSize);
                        }
                    } else {
                        // Two is subtracted in total, so with 6 entries index 4 pops the top two
                        // entries.
                        int backStackSize = getActivity().getSupportFragmentManager().getBackStackEntryCount();
                        backStackSize = backStackSize - 1;

                        backStackSize -= 1;
                        popBackStackTo(backStackSize);
                    }
                }
            }
        });
    }

    /**
     * Registers the instance, requires a login, then loads session details, account settings, the
     * admin flag and the arguments before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");
        profileId = user.get("profileid");

        Log.d("DRCloseTicketFragment", "usertype: " + userType);

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        accountName = accountSettingManager.getEnableGift();
        accountEmail = accountSettingManager.getUserSurveyId();
        accountPhone = accountSettingManager.getSurveyId();

        // RESIDENT and RESIDENTOWNER give false and STAFF and OWNER give true, all ignoring case;
        // any other or empty type keeps the default false.
        if (!TextUtils.isEmpty(userType)) {
            if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                isAdmin = false;
            } else if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                isAdmin = true;
            }
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("fragment_from");
            ticketId = bundle.getString("ticket_id");
            reopenedCaseId = bundle.getString("reopened_case_id");
            selectedItemCount = bundle.getString("selected_item_count", "0");
            totalItemCount = bundle.getString("total_item_count", "0");
            Log.d("DRCloseTicketFragment", "bundle: " + bundle);
        }
    }

    /**
     * bindViews must run first because the listener and spinner setup dereference the views it
     * assigns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_defect_report_close_ticket, container, false);

        bindViews(view);
        setClickListeners();
        setupRelationshipSpinner();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        instance = null;
    }

    /**
     * Because the flag is read only when OK is pressed on the success dialog, it can be set at any
     * time before then.
     */
    public void setShowRateReview(boolean showRateReview) {
        this.showRateReview = showRateReview;
    }

    /**
     * Sends the close request: it shows the overlay on the UI thread, calls the service on a
     * background thread, then handles the result back on the UI thread.
     */
    private class closeTicketTask extends AsyncTask<Void, Void, Void>
    {
        WebService webService;

        private final String action;
        private final String token;
        private final String ticketId;
        private final String ownerType;
        private final String name;
        private final String relationship;
        private final String remark;
        private final String userType;

        /**
         * The sType sent is "ADMIN" or "RESIDENT" derived from isAdmin, not the raw session user
         * type. The remark passes through CommonUtilities.transformSecureValue before it is
         * stored.
         */
        closeTicketTask(String action, String token, String ticketId, String ownerType, String name, String relationship, String remark)
        {
            webService = new WebService();

            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.ownerType = ownerType;
            this.name = name;
            this.relationship = relationship;
            this.remark = CommonUtilities.transformSecureValue(remark);

            userType = isAdmin ? "ADMIN" : "RESIDENT";
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressOverlay.show(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            request = new RequestParams();

            // api action
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iTicketId", ticketId);
            request.put("sType", userType);
            request.put("sResidentType", ownerType);
            request.put("sName", name);
            request.put("sOwnerRelationship", relationship);
            request.put("sRemark", remark);

            // The service call blocks the background thread. Boolean.parseBoolean gives true only
            // for the text "true" in any case, so any other value counts as failure.
            responseMap = webService.invokeProjectService(request);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (!success)
            {
                Log.e("DRCloseTicketFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            // With a reopen pending, the overlay stays up so it also covers the follow-up request,
            // which dismisses it.
            if (TextUtils.isEmpty(reopenedCaseId)) {
                progressOverlay.dismiss();
            }

            // Skips all UI work if the fragment was detached while the request ran, because
            // getActivity and getResources need an attached fragment.
            if (isAdded())
            {
                if (success)
                {
                    if (TextUtils.isEmpty(reopenedCaseId)) {
                        // Both broadcasts carry show_progress false and ask their receivers to
                        // reload the defect details and the report listing.
                        Intent intent = new Intent("com.ixririx.ipjh.defect_report.get_defect_details");
                        intent.putExtra("show_progress", false);
                        getActivity().sendBroadcast(intent);

                        Intent intentRefreshReport = new Intent("com.ixririx.ipjh.defect_report.refresh_report_listing");
                        intentRefreshReport.putExtra("show_progress", false);
                        getActivity().sendBroadcast(intentRefreshReport);

                        // show dialog
                        showCloseSuccessDialog();
                    } else {
                        // reopen defect item
                        reopenDefectItem();
                    }
                }
                else
                {
                    Toast.makeText(getActivity(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();

                    // No reopen task will run after a failure, so the overlay kept up for the
                    // chain has to be dismissed here.
                    if (!TextUtils.isEmpty(reopenedCaseId)) {
                        progressOverlay.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Sends the reopen request for the case ids after a successful close, and reads a ticketId
     * back from the response's data JSON when the call succeeds.
     */
    private class reopenDefectItemTask extends AsyncTask<Void, Void, Void>
    {
        WebService webService;

        private final String action;
        private final String token;
        private final String ticketId;
        private final String caseIds;
        private String returnedTicketId;

        reopenDefectItemTask(String action, String token, String ticketId, String caseIds)
        {
            webService = new WebService();

            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.caseIds = caseIds;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            request = new RequestParams();

            // api action
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iTicketId", ticketId);
            request.put("arrCaseId", caseIds);

            responseMap = webService.invokeProjectService(request);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseMap));

            // If parsing the data fails, the exception is only logged and returnedTicketId stays
            // null, so the details broadcast goes out without a ticket_id extra.
            if (success)
            {
                try {
                    // get returned ticket id
                    JSONObject job = new JSONObject(responseMap.get("data").toString());
                    returnedTicketId = job.getString("ticketId");
                } catch (Exception e) {
                    Log.d("DRCloseTicketFragment", "exception", e);
                }
            }
            else
            {
                Log.e("DRCloseTicketFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            // Closes the overlay that closeTicketTask opened and left up for this chained request,
            // whatever the result.
            progressOverlay.dismiss();

            if (isAdded())
            {
                if (success)
                {
                    Intent intent = new Intent("com.ixririx.ipjh.defect_report.get_defect_details");
                    intent.putExtra("show_progress", false);
                    // The ticket id is attached only when it is non-empty and isn't the text
                    // "null", so receivers get an extra only when there is a real id.
                    if (!TextUtils.isEmpty(returnedTicketId) && !returnedTicketId.equalsIgnoreCase("null")) {
                        intent.putExtra("ticket_id", returnedTicketId);
                    }
                    getActivity().sendBroadcast(intent);

                    Intent intentRefreshReport = new Intent("com.ixririx.ipjh.defect_report.refresh_report_listing");
                    intentRefreshReport.putExtra("show_progress", false);
                    getActivity().sendBroadcast(intentRefreshReport);

                    // show dialog
                    showCloseSuccessDialog();
                }
                else
                {
                    Toast.makeText(getActivity(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
