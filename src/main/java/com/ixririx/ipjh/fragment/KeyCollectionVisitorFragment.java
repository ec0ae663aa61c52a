/*
 * Shows one booking loaded from a web service and lets the user approve, reject, cancel, mark it
 * collected or unsuccessful, edit its remark, or phone the resident. onCreateView binds the views,
 * wires the listeners and starts GetKcBookingDetailTask. That task's background step copies the
 * response's data fields into fragment fields, and its UI step uses the status to pick labels,
 * colours and which buttons show. The action buttons set adminAction and, directly or through a
 * dialog, call updateBookingStatus, which runs updateKcBookingTask; on success it broadcasts a
 * calendar refresh and opens a result dialog whose OK reloads the details. All three tasks write
 * the shared request, response and success fields, and phoning the resident goes through a runtime
 * permission flow that remembers earlier requests in SharedPreferences.
 */
package com.ixririx.ipjh.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.helper.CircleImageView;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.CustomWidget.CustomDialog.SingleInputDialog;
import com.ixririx.ipjh.utils.NetworkUtils;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * Fragment for Key Collection Booking Details
 */

public class KeyCollectionVisitorFragment extends Fragment {
    /**
     * The shared toolbar view inside the inflated layout; the back button, history icon and title
     * are looked up through it in onCreateView.
     */
    View toolbarView;

    /**
     * Rebuilt by each task's doInBackground before use, so whatever it holds between calls belongs
     * to the last task that ran.
     */
    RequestParams request = new RequestParams();
    /**
     * Result of the last web service call from any task, read right after the call on the
     * background thread.
     */
    HashMap<String, Object> response;
    /**
     * Holds whichever of the result, status or cancel-reason dialogs was created last. Their
     * button listeners dismiss whatever this field holds when they are clicked, not the dialog
     * they were built for.
     */
    AlertDialog dialog;
    /**
     * Written in each task's doInBackground and read in its onPostExecute to choose between the
     * success and failure UI. It is a Boolean object, so it is unboxed when tested and stays null
     * until the first task finishes.
     */
    Boolean success;
    private AccountSettingManager accountSettingManager;
    private SessionManager sessionManager;

    /**
     * The "permissionStatus" preferences; callNumber stores the CALL_PHONE name as a key here to
     * remember that the permission was already requested.
     */
    private SharedPreferences preferences;
    /**
     * Index 0 (CALL_PHONE) and index 1 (READ_PHONE_STATE) are checked separately by callNumber;
     * onActivityResult checks only index 0.
     */
    String[] permissions = new String[]{
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
    };

    private ImageButton backButton;
    private ImageButton toolbarIcon;

    private CircleImageView callImage;

    private RelativeLayout statusLayout;
    private RelativeLayout actionsLayout;
    private LinearLayout remarkLayout;

    private LinearLayout remarkContents;
    private LinearLayout detailsContents;
    private LinearLayout ownerContents;

    private LinearLayout updatedByLayout;
    private LinearLayout updatedOnLayout;

    private LinearLayout remarkTitle;
    private LinearLayout ownerTitle;
    private LinearLayout detailsTitle;

    private TextView statusText;
    private TextView remarkText;
    private TextView dateText;
    private TextView slotText;
    private TextView updatedByText;
    private TextView updatedOnText;
    private TextView lotNoText;
    private TextView unitNoText;
    private TextView contactText;
    private TextView outstandingText;

    private ImageView remarkArrowHorz;
    private ImageView remarkArrowVert;
    private ImageView detailsArrowHorz;
    private ImageView detailsArrowVert;
    private ImageView ownerArrowHorz;
    private ImageView ownerArrowVert;
    private ImageView editRemarkIcon;

    private Button positiveButton;
    private Button negativeButton;

    private String bookingId;

    private String unitId;
    private String residentNameArg;

    /**
     * Empty defaults that onCreate replaces with the logged-in user's session values.
     */
    private String token = "";
    private String userId = "";
    private String companyId = "";

    private String fromFragment;
    /**
     * The sType value for the next update: ADMIN_APPROVE, ADMIN_REJECT, ADMIN_CANCEL,
     * ADMIN_COLLECTED or ADMIN_ABSENT. Null means no action is selected. It must keep its value
     * until updateKcBookingTask's onPostExecute reads it to pick the result message.
     */
    private String adminAction = null;
    private String cancelRemark = "";
    private String remark;

    /**
     * Values sent as sAction; GetKcBookingDetailTask compares its own action against
     * actionGetBookingDetail before it parses the detail fields.
     */
    private String actionGetBookingDetail = "getKCBookingDetail";
    private String actionUpdateBooking = "updtKCBooking";
    private String actionEditRemark = "editKCRemark";
    /**
     * These fields are filled from the detail response on the background thread and rendered in
     * onPostExecute. Each one keeps its previous value if parsing stops before reaching it.
     */
    private String residentName;
    private String residentMobile;
    private String unit;
    private String lotNo;
    private String outstandingAmount;
    private String adminName;
    private String modifiedTime;
    private String date;
    private String time;
    private String status;

    private String createdTime;
    private String resultMessage;
    /**
     * The optional remark typed in the status dialog, passed as sRemark for ADMIN_COLLECTED and
     * ADMIN_ABSENT.
     */
    private String statusRemark = "";

    private String userType = "";
    /**
     * Taken from the newVpId of the update response and used as the id for the reload that follows
     * the result dialog.
     */
    private String newVisitorPassId;

    private SingleInputDialog remarkDialog;
    /**
     * Set once in onCreate from the account settings; together with canViewDetailsFlag it decides
     * whether Approve and Reject show for a PENDING booking.
     */
    private boolean canApprove;
    /**
     * Stays true unless onCreate finds the NEIGHBOUR_KEY_COLLECTION module setting loaded and
     * disabled. When false, the action buttons are never made visible.
     */
    private boolean canViewDetailsFlag = true;

    JSONArray bookingDataArray;
    JSONObject bookingData;

    /**
     * Closes the soft keyboard for the window holding the given view; the status dialog calls it
     * when its background is touched.
     */
    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Starts the call without checking permissions, so it is only called after a grant is
     * confirmed in onRequestPermissionsResult or onActivityResult. The chooser uses
     * txt_action_no_app as its title.
     */
    private void startCall(String callNumber) {
        String uri = "tel:" + callNumber;

        Intent intentResult = new Intent(Intent.ACTION_CALL,
                Uri.parse(uri));
        startActivity(Intent.createChooser(intentResult, getActivity().getResources().getString(R.string.txt_action_no_app)));
        // Sets the shared isNotificationEnabled flag after launching the call, the same as
        // callNumber does on its granted path.
        CommonUtilities.isNotificationEnabled = true;
    }

    /**
     * Needs bindViews and the toolbar lookups in onCreateView to have run first, because every
     * listener is attached to a field those steps set.
     */
    private void setupClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the history list for the unit. unitId comes from the detail response, so
                // it is null if the icon is tapped before the details load.
                Fragment fragment = new KeyCollectionHistoryFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("bundle_propertyId", unitId);
                args.putString("bundle_residentName", residentNameArg);
                fragment.setArguments(args);

                // Adds the history fragment and hides this one instead of replacing it, so this
                // fragment keeps its views and loaded fields. Popping the
                // "KeyCollectionVisitorFragment" back stack entry shows it again.
                fragmentManager.beginTransaction().add(R.id.frame_container, fragment).hide(KeyCollectionVisitorFragment.this).addToBackStack("KeyCollectionVisitorFragment").commit();
            }
        });
        remarkTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the three sections toggles the same way: a visible horizontal arrow
                // means the section is collapsed, so a tap swaps the arrow images and shows or
                // hides the contents.
                if (remarkArrowHorz.getVisibility() == View.VISIBLE) {
                    remarkArrowHorz.setVisibility(View.GONE);
                    remarkArrowVert.setVisibility(View.VISIBLE);
                    remarkContents.setVisibility(View.VISIBLE);
                } else {
                    remarkArrowVert.setVisibility(View.GONE);
                    remarkArrowHorz.setVisibility(View.VISIBLE);
                    remarkContents.setVisibility(View.GONE);
                }
            }
        });

        callImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // residentMobile is set only once the details have loaded; callNumber builds the
                // "tel:" URI from it as it is.
                callNumber(residentMobile);
            }
        });

        detailsTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (detailsArrowHorz.getVisibility() == View.VISIBLE) {
                    detailsArrowHorz.setVisibility(View.GONE);
                    detailsArrowVert.setVisibility(View.VISIBLE);
                    detailsContents.setVisibility(View.VISIBLE);
                } else {
                    detailsArrowVert.setVisibility(View.GONE);
                    detailsArrowHorz.setVisibility(View.VISIBLE);
                    detailsContents.setVisibility(View.GONE);
                }
            }
        });

        ownerTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ownerArrowHorz.getVisibility() == View.VISIBLE) {
                    ownerArrowHorz.setVisibility(View.GONE);
                    ownerArrowVert.setVisibility(View.VISIBLE);
                    ownerContents.setVisibility(View.VISIBLE);
                } else {
                    ownerArrowVert.setVisibility(View.GONE);
                    ownerArrowHorz.setVisibility(View.VISIBLE);
                    ownerContents.setVisibility(View.GONE);
                }
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons are made visible only for PENDING and APPROVED. PENDING approves
                // right away with an empty remark; APPROVED opens the status dialog, where the
                // radio buttons pick the action.
                if (status.equals("PENDING")) {
                    adminAction = "ADMIN_APPROVE";
                    updateBookingStatus("");
                } else {
                    showStatusDialog();
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button rejects a pending booking and cancels an approved one. The
                // choice is stored before the reason dialog opens because that dialog's Continue
                // uses adminAction as it stands.
                adminAction = status.equals("PENDING") ? "ADMIN_REJECT" : "ADMIN_CANCEL";

                showCancelReasonDialog(getActivity().getResources().getString(R.string.txt_cancel_reason));
            }
        });

        editRemarkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRemarkDialog();
            }
        });
    }

    /**
     * Dismisses any earlier remark dialog first so only one is open. A new dialog is built on each
     * open, prefilled with the current remark.
     */
    private void showRemarkDialog() {
        if (remarkDialog != null)
            remarkDialog.dismiss();

        remarkDialog = new SingleInputDialog(getActivity());
        remarkDialog.setTitle(getResources().getString(R.string.txt_remark));
        // The 500 is passed together with the watcher. The counter replaces "[count]" in the label
        // with the current length, so typing "abc" shows the label with 3 in place of [count].
        remarkDialog.addInputWatcher(500, new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                remarkDialog.getCountView().setText(getResources().getString(R.string.txt_count_per_500_characters).replace("[count]", String.valueOf(s.length())));
            }

            @Override
            public void afterTextChanged(Editable s) {
                // keep the remark within 10 lines
                if (remarkDialog.getInputEdit().getLayout() != null && remarkDialog.getInputEdit().getLayout().getLineCount() > 10)
                    remarkDialog.getInputEdit().getText().delete(remarkDialog.getInputEdit().getText().length() - 1, remarkDialog.getInputEdit().getText().length());
            }
        });
        // The counter starts at 0 before the remark is prefilled on the next line.
        remarkDialog.getCountView().setText(getResources().getString(R.string.txt_count_per_500_characters).replace("[count]", "0"));
        // remark comes from the detail response and may be null, or the text "null" when the
        // server sent a JSON null.
        remarkDialog.setInputText(remark);
        remarkDialog.setPositiveButton(getResources().getString(R.string.txt_action_ok).toUpperCase(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remarkDialog.getInputEdit().setError(null);
                // An empty remark only marks the field with an error and keeps the dialog open. A
                // non-empty one is submitted, and the dialog closes only after the server reports
                // success.
                if (TextUtils.isEmpty(remarkDialog.getInputText())) {
                    remarkDialog.getInputEdit().setError(getResources().getString(R.string.error_field_required));
                    remarkDialog.getInputEdit().requestFocus();
                } else {
                    submitRemark(remarkDialog.getInputText());
                }
            }
        });
        remarkDialog.show();
    }

    private void submitRemark(String remark) {
        // The task starts only when the connectivity check returns true; otherwise the helper is
        // expected to show the error itself.
        if (NetworkUtils.checkConnectionAndShowError(getActivity(), true, false))
            new updateKcRemarkTask(remark).execute();
    }

    /**
     * Sends the new remark for the current bookingId. On success it updates both the saved remark
     * and the remark row, so the next remark dialog opens with the saved text.
     */
    private class updateKcRemarkTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String remark;

        updateKcRemarkTask(String remark) {
            this.remark = remark;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Replaces the shared request so no parameters from a previous task are sent.
            request = new RequestParams();
            request.put("sAction", actionEditRemark);
            request.put("sToken", token);
            request.put("iBookingId", bookingId);
            request.put("sRemark", remark);
            response = webService.invokeProjectService(request);
            // parseBoolean returns true only for "true" in any case, so a missing-text or "false"
            // value goes to the retry toast.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                Log.d("KeyCollectionVisitorFragment", "Status update success");
            } else {
                Log.e("KeyCollectionVisitorFragment", "Couldn't get any data from the url");
            }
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
            // Skips all UI work when the fragment has been detached while the request was running,
            // because getResources and the views would no longer be usable.
            if (isAdded()) {
                CommonUtilities.dismissProgressDialog();
                if (success) {
                    remarkDialog.dismiss();
                    // The task's remark field shadows the fragment's, so the fragment field is
                    // named explicitly. It is updated only after the server accepts the change.
                    KeyCollectionVisitorFragment.this.remark = remark;
                    remarkText.setText(KeyCollectionVisitorFragment.this.remark);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_retry), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Looks up every content view from the inflated layout. It must run before setupClickListeners
     * and before any task reaches onPostExecute, since both use these fields.
     */
    private void bindViews(View view) {
        remarkText = (TextView) view.findViewById(R.id.tv_remark_reason);
        statusText = (TextView) view.findViewById(R.id.tv_status);
        dateText = (TextView) view.findViewById(R.id.tv_date);
        slotText = (TextView) view.findViewById(R.id.tv_slot);
        updatedByText = (TextView) view.findViewById(R.id.tv_updated_by);
        updatedOnText = (TextView) view.findViewById(R.id.tv_updated_on);
        lotNoText = (TextView) view.findViewById(R.id.tv_lotno);
        unitNoText = (TextView) view.findViewById(R.id.tv_unitno);
        contactText = (TextView) view.findViewById(R.id.tv_contact);
        outstandingText = (TextView) view.findViewById(R.id.tv_outstanding);

        remarkArrowHorz = (ImageView) view.findViewById(R.id.iv_indicator_horz_remark);
        remarkArrowVert = (ImageView) view.findViewById(R.id.iv_indicator_vert_remark);
        detailsArrowHorz = (ImageView) view.findViewById(R.id.iv_indicator_horz_details);
        detailsArrowVert = (ImageView) view.findViewById(R.id.iv_indicator_vert_details);
        ownerArrowHorz = (ImageView) view.findViewById(R.id.iv_indicator_horz_owner);
        ownerArrowVert = (ImageView) view.findViewById(R.id.iv_indicator_vert_owner);

        editRemarkIcon = (ImageView) view.findViewById(R.id.iv_edit_remark);

        actionsLayout = (RelativeLayout) view.findViewById(R.id.just_fill_views);
        statusLayout = (RelativeLayout) view.findViewById(R.id.rl_status);
        updatedByLayout = (LinearLayout) view.findViewById(R.id.ll_updated_by);
        updatedOnLayout = (LinearLayout) view.findViewById(R.id.ll_updated_on);
        remarkLayout = (LinearLayout) view.findViewById(R.id.ll_remark);
        remarkContents = (LinearLayout) view.findViewById(R.id.ll_remark_contents);
        detailsContents = (LinearLayout) view.findViewById(R.id.ll_details_contents);
        ownerContents = (LinearLayout) view.findViewById(R.id.ll_owner_contents);

        remarkTitle = (LinearLayout) view.findViewById(R.id.ll_remark_title);
        ownerTitle = (LinearLayout) view.findViewById(R.id.ll_owner_title);
        detailsTitle = (LinearLayout) view.findViewById(R.id.ll_details_title);

        positiveButton = (Button) view.findViewById(R.id.btn_positive);
        negativeButton = (Button) view.findViewById(R.id.btn_negative);

        callImage = (CircleImageView) view.findViewById(R.id.img_call);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opens the preferences used by callNumber to tell a first permission request from a
        // repeat one.
        preferences = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Checks for a logged-in session before the user details are read for the token and ids.
        sessionManager.requireLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // Arguments are optional; without them bookingId and the title name stay null and the
        // detail request is sent with a null id.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            bookingId = bundle.getString("bundle_bookingId");
            residentNameArg = bundle.getString("bundle_residentName");
        }

        canApprove = accountSettingManager.isApprover();

        // The flag is cleared only when all three conditions hold; if the settings are not loaded
        // or the map is empty, details and actions stay allowed.
        if (CommonUtilities.isModuleSettingLoaded &&
                !CommonUtilities.moduleSettingManagers.isEmpty()
                &&
                !CommonUtilities.moduleSettingManagers.get("NEIGHBOUR_KEY_COLLECTION").isEnabled()
        )
            canViewDetailsFlag = false;

    }

    /**
     * Calls at once when both permissions are granted. Otherwise it picks a path: the rationale
     * dialog when the system says to explain, the App Settings dialog when a request was already
     * recorded in preferences, or a plain permission request.
     */
    public void callNumber(String callNumber) {
        String phoneNo = "tel:" + callNumber;
        // Request code 100 must match the PERMISSION_ALL case in onRequestPermissionsResult, which
        // then starts the call.
        final int PERMISSION_ALL = 100;
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNo));


        if ((ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED)) {
            startActivity(Intent.createChooser(intent, getActivity().getResources().getString(R.string.txt_action_no_app)));
            CommonUtilities.isNotificationEnabled = true;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                //Show Information about why you need the permission
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18f);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow i-PjH make call and get contacts."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(permissions, PERMISSION_ALL);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else if (preferences.getBoolean(permissions[0], false)) {
                //Previously Permission Request was cancelled with 'Dont Ask Again',
                // Redirect to Settings after showing Information about why you need the permission
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18f);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml(
                        "<b>Phone</b><br/>Allow i-PjH make call and get contacts.<br/><br/>To enable this, click App Settings below and activate Phone under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        // Request code 101 is the one onActivityResult checks on return from the
                        // system settings screen, before it calls.
                        startActivityForResult(intent, 101);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Phone", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                //just request the permission
                requestPermissions(permissions, PERMISSION_ALL);
            }

            // Recorded on every path where permission is missing. Trace: on the first tap nothing
            // is recorded and the permission is simply requested; after a denial the rationale
            // dialog shows; once the system stops offering a rationale, the recorded key sends
            // later taps to the settings dialog.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: toolbar lookups, then bindViews, then listeners, and only then the
        // detail request, whose onPostExecute writes into the bound views.
        View rootView = inflater.inflate(R.layout.fragment_key_collection_visitor, container, false);

        toolbarView = rootView.findViewById(R.id.common_toolbar);
        backButton = (ImageButton) toolbarView.findViewById(R.id.toolbar_back_btn);
        toolbarIcon = (ImageButton) toolbarView.findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.VISIBLE);
        toolbarIcon.setBackgroundResource(R.drawable.icon_history);
        backButton.setBackgroundResource(R.drawable.nav_btn_back);
        backButton.setVisibility(View.VISIBLE);
        ((TextView) toolbarView.findViewById(R.id.toolbar_title)).setText(residentNameArg);

        bindViews(rootView);
        setupClickListeners();
        loadBookingDetail(bookingId);

        return rootView;
    }

    /**
     * Shows the outcome of an update in a dialog that cannot be cancelled, so OK is its only exit.
     * OK clears adminAction and reloads the details with newVisitorPassId rather than the original
     * bookingId.
     */
    public void showResultDialog(String msg) {
        View checkInView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(checkInView);
        alert.setCancelable(false);
        final LinearLayout dialogLayout = (LinearLayout) checkInView.findViewById(R.id.layout_root);
        Button okButton = (Button) checkInView.findViewById(R.id.btn_ok);
        TextView dialogText = (TextView) checkInView.findViewById(R.id.tv_msg);
        ImageView iconImage = (ImageView) checkInView.findViewById(R.id.img_icon);

        // The custom drawables are applied only on Lollipop and later; older devices keep the
        // layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialogLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            iconImage.setImageResource(R.drawable.dialog_icon_thick);
            dialogText.setText(msg);
        } catch (Exception e) {
            Log.e("KeyCollectionVisitorFragment", e.getMessage() + "");
        }

        dialog = alert.create();
        // A transparent window background lets the layout's drawable shape show without the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adminAction = null;
                dialog.dismiss();
                loadBookingDetail(newVisitorPassId);
            }
        });

    }

    /**
     * Lets the user mark an approved booking as collected or unsuccessful and add an optional
     * remark of up to 100 characters. The local buttons shadow the fragment's action buttons of
     * the same names.
     */
    public void showStatusDialog() {
        View checkInView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_selective_two_buttons, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(checkInView);
        builder.setCancelable(false);
        final LinearLayout dialogLayout = (LinearLayout) checkInView.findViewById(R.id.layout_root);
        Button negativeButton = (Button) checkInView.findViewById(R.id.btn_negative);
        Button positiveButton = (Button) checkInView.findViewById(R.id.btn_positive);
        final EditText editText = (EditText) checkInView.findViewById(R.id.edt_remark);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});

        TextView titleText = (TextView) checkInView.findViewById(R.id.tv_title);
        ImageView iconImage = (ImageView) checkInView.findViewById(R.id.img_icon);
        TextView msgText = (TextView) checkInView.findViewById(R.id.tv_msg);
        TextView msg2Text = (TextView) checkInView.findViewById(R.id.tv_msg2);

        RadioButton firstRadio = (RadioButton) checkInView.findViewById(R.id.first_radio);
        RadioButton secondRadio = (RadioButton) checkInView.findViewById(R.id.second_radio);
        RadioGroup radioGroup = (RadioGroup) checkInView.findViewById(R.id.radio_group);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialogLayout.setBackgroundResource(R.drawable.common_dialog);
            positiveButton.setBackgroundResource(R.drawable.common_dialog_button_right);
            negativeButton.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {
            iconImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_alert));

            positiveButton.setText(getResources().getString(R.string.txt_update));
            negativeButton.setText(getResources().getString(R.string.txt_action_cancel));
            titleText.setText(getResources().getString(R.string.txt_select_status));
            msgText.setText(getResources().getString(R.string.txt_select_status));
            msg2Text.setText(getResources().getString(R.string.txt_remark_optional));

            firstRadio.setText(getResources().getString(R.string.txt_collected));
            secondRadio.setText(getResources().getString(R.string.txt_unsuccessful));

            // Choosing a radio button is the only thing in this dialog that sets adminAction; the
            // first radio maps to ADMIN_COLLECTED and the second to ADMIN_ABSENT.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.first_radio) {
                        adminAction = "ADMIN_COLLECTED";
                    } else if (checkedId == R.id.second_radio) {
                        adminAction = "ADMIN_ABSENT";
                    }

                }
            });

            // Touches on the dialog background close the keyboard. Returning true consumes the
            // touch so nothing else handles it.
            dialogLayout.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(v);
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("KeyCollectionVisitorFragment", e.getMessage() + "");
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // Called after show, this makes the dialog cancelable again despite the builder setting,
        // so a touch outside cancels it and runs the listener below.
        dialog.setCanceledOnTouchOutside(true);


        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling clears the choice so a later dialog or update does not reuse a radio
                // selection that was never confirmed.
                adminAction = null;
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean dismiss = false;
                // Captured before the checks so the remark is stored even when the update cannot
                // start.
                statusRemark = String.valueOf(editText.getText());

                // adminAction is null until a radio button is picked, because the cancel paths, a
                // failed update and the result dialog reset it.
                if (adminAction != null) {
                    // These checks repeat the ones in updateBookingStatus so that the dialog
                    // closes only when the update was actually started; on any failure it stays
                    // open with the text kept.
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isDeviceCompatible()) {
                            updateBookingStatus(statusRemark);
                            dismiss = true;
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
                        }

                    } else {
                        CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
                    }
                } else {
                    Toast.makeText(getActivity(), "Please select a status before proceeding", Toast.LENGTH_SHORT).show();
                }

                if (dismiss) {
                    dialog.dismiss();
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adminAction = null;
                dialog.dismiss();
            }
        });
    }

    /**
     * Asks for an optional reason before a reject or cancel. The layout's btn_check_in1 is used as
     * Cancel and btn_check_in_cancel as Continue, and adminAction must already be set by the
     * caller.
     */
    public void showCancelReasonDialog(String msg) {
        View checkInView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_prompt_two_btn, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(checkInView);
        builder.setCancelable(false);
        final LinearLayout dialogLayout = (LinearLayout) checkInView.findViewById(R.id.ll_visitor_pass);
        Button negativeButton = (Button) checkInView.findViewById(R.id.btn_check_in1);
        Button positiveButton = (Button) checkInView.findViewById(R.id.btn_check_in_cancel);
        TextView titleText = (TextView) checkInView.findViewById(R.id.tv_title_dialog);
        final EditText editText = (EditText) checkInView.findViewById(R.id.edt_txt_dialog);
        ImageView iconImage = (ImageView) checkInView.findViewById(R.id.img_icon);
        ImageView iconImage2 = (ImageView) checkInView.findViewById(R.id.img_exit2);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialogLayout.setBackgroundResource(R.drawable.common_dialog);
            negativeButton.setBackgroundResource(R.drawable.common_dialog_button_left);
            positiveButton.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try {
            iconImage.setVisibility(View.VISIBLE);
            iconImage2.setVisibility(View.GONE);
            iconImage.setImageResource(R.drawable.icon_alert);
            positiveButton.setText(getActivity().getResources().getString(R.string.txt_continue));
            negativeButton.setText(getActivity().getResources().getString(R.string.txt_action_cancel));

            // Centers the title in its RelativeLayout parent and centers its text, since the
            // layout is shared with other prompts.
            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
            relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            titleText.setLayoutParams(relativeParams);
            titleText.setGravity(Gravity.CENTER_HORIZONTAL);
            titleText.setText(msg);
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});

        } catch (Exception e) {
            Log.e("KeyCollectionVisitorFragment", e.getMessage() + "");
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean dismiss = false;
                // An empty reason is allowed and is sent as an empty sRemark.
                cancelRemark = String.valueOf(editText.getText());

                // As in the status dialog, the dialog closes only when the update was started, so
                // a network failure leaves the typed reason in place.
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        updateBookingStatus(cancelRemark);
                        dismiss = true;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
                    }
                } else {
                    CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
                }

                if (dismiss) {
                    dialog.dismiss();
                }

            }

        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adminAction = null;
                dialog.dismiss();
            }
        });
    }

    /**
     * Sends the current adminAction as sType for the single bookingId. adminAction must not change
     * until the task finishes, because the result message is chosen from the field, not from the
     * value passed here.
     */
    public void updateBookingStatus(String remark) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new updateKcBookingTask(actionUpdateBooking, token, bookingId, adminAction, remark).execute();
                // The pendingLogout flag is cleared whenever the request is started;
                // loadBookingDetail does the same.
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        final int PERMISSION_ALL = 100;

        switch (requestCode) {
            case PERMISSION_ALL: {
                // Counts as granted only when there is at least one result and every result is
                // granted. For example, [GRANTED, DENIED] gives false, and an empty array, as when
                // the request was interrupted, also gives false.
                boolean permissionGranted = grantResults.length > 0;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }

                if (permissionGranted) {
                    startCall(residentMobile);
                } else {
                    // After a denial that the system still allows to explain, the retry asks only
                    // for CALL_PHONE under the same code, so the next result has one entry.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                        //Show Information about why you need the permission
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        TextView title = new TextView(getActivity());
                        title.setText(getResources().getString(R.string.txt_allow_ipjh_access_contacts));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(18f);
                        title.setPadding(60, 50, 0, 0);
                        builder.setCustomTitle(title);
                        builder.setMessage("Allow i-PjH make call and get contacts.");
                        builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_ALL);
                            }
                        });
                        builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                            }
                        });
                        builder.show();
                    } else {
                        Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 101 is the code used when callNumber opens the app settings. On return only CALL_PHONE
        // is checked before calling.
        if (requestCode == 101) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                startCall(residentMobile);
            }
        }
    }

    /**
     * The bookingId parameter shadows the field. It is the original id on first load and
     * newVisitorPassId on the reload after an update.
     */
    public void loadBookingDetail(final String bookingId) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                // Both network checks must pass or only a message is shown, and the screen stays
                // as it was.
                new GetKcBookingDetailTask(actionGetBookingDetail, token, bookingId).execute();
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
     * Fetches one booking and renders it. doInBackground stores the parsed fields on the fragment,
     * and onPostExecute turns the status into text, colour and button visibility before filling
     * the detail rows.
     */
    public class GetKcBookingDetailTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String bookingId;

        GetKcBookingDetailTask(String action, String token, String bookingId) {
            this.action = action;
            this.token = token;
            this.bookingId = bookingId;
        }

        @SuppressLint("LongLogTag")
        @Override
        protected Void doInBackground(Void... params) {
            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iBookingId", bookingId);

            response = webService.invokeProjectService(request);
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                // The only caller passes actionGetBookingDetail, so this branch runs for every
                // successful response.
                if (action.equals(actionGetBookingDetail)) {
                    try {

                        // The data entry is turned into text and parsed again as a JSON object.
                        // getString throws for a missing key, which stops parsing there and leaves
                        // every later field at its previous value.
                        bookingData = new JSONObject(response.get("data").toString());

                        date = bookingData.getString("date");
                        time = bookingData.getString("time");
                        status = bookingData.getString("status");
                        residentName = bookingData.getString("residentName");
                        residentMobile = bookingData.getString("residentMobile");
                        unit = bookingData.getString("unit");
                        unitId = bookingData.getString("unitId");
                        lotNo = bookingData.getString("lotNo");
                        remark = bookingData.getString("remark");
                        outstandingAmount = bookingData.getString("outstandingAmount");
                        adminName = bookingData.getString("adminName");
                        modifiedTime = bookingData.getString("modifiedTime");
                        createdTime = bookingData.getString("createdTime");

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("KeyCollectionVisitorFragment", "Fail to catch json data. ");
                    }
                }
            } else {
                Log.e("KeyCollectionVisitorFragment", "Couldn't get any data from the url");
            }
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
            if (isAdded()) {
                CommonUtilities.dismissProgressDialog();
                if (success) {

                    // Visibility changes made here are not reset at the start of a render. A
                    // reload keeps whatever an earlier status hid or showed unless the new case
                    // sets that view again, and an unknown status changes none of the status
                    // views.
                    switch (status) {
                        case "CANCELLED":
                        case "DECLINED":
                        case "ABSENT":
                            // The outer case groups the three closed statuses that share the
                            // colour and remark handling; this inner switch only picks the label.
                            // Only ABSENT also allows editing the remark.
                            switch (status) {
                                case "CANCELLED":
                                    statusText.setText(getActivity().getResources().getString(R.string.txt_cancelled));
                                    break;
                                case "DECLINED":
                                    statusText.setText(getActivity().getResources().getString(R.string.txt_rejected));
                                    break;
                                case "ABSENT":
                                    statusText.setText(getActivity().getResources().getString(R.string.txt_unsuccessful));
                                    editRemarkIcon.setVisibility(View.VISIBLE);
                                    break;
                                default:
                                    break;
                            }

                            statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_reject_text_color));
                            // A null remark leaves the row's text unchanged. An empty value or the
                            // text "null" shows "-".
                            if (remark != null)
                                if (!TextUtils.isEmpty(remark) && !remark.equals("null"))
                                    remarkText.setText(remark);
                                else
                                    remarkText.setText("-");

                            actionsLayout.setVisibility(View.GONE);
                            remarkLayout.setVisibility(View.VISIBLE);
                            break;
                        case "EXPIRED":
                            statusText.setText(getActivity().getResources().getString(R.string.txt_expired));
                            // EXPIRED and PENDING hide the updated-by and updated-on rows; the
                            // other cases do not touch them.
                            updatedByLayout.setVisibility(View.GONE);
                            updatedOnLayout.setVisibility(View.GONE);
                            statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_reject_color));
                            actionsLayout.setVisibility(View.GONE);
                            break;
                        case "PENDING":
                            statusText.setText(getActivity().getResources().getString(R.string.txt_pending_approval));
                            updatedByLayout.setVisibility(View.GONE);
                            updatedOnLayout.setVisibility(View.GONE);
                            statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_pending_color));
                            // Approve and Reject appear only for an approver whose module setting
                            // allows it; otherwise the button bar is hidden.
                            if (canApprove && canViewDetailsFlag) {
                                actionsLayout.setVisibility(View.VISIBLE);
                                positiveButton.setText(getActivity().getResources().getString(R.string.txt_approve));
                                negativeButton.setText(getActivity().getResources().getString(R.string.txt_reject));
                            } else
                                actionsLayout.setVisibility(View.GONE);
                            break;
                        case "COLLECTED":
                            statusText.setText(getActivity().getResources().getString(R.string.txt_collected));
                            statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_approve_color));
                            if (remark != null)
                                if (!TextUtils.isEmpty(remark) && !remark.equals("null"))
                                    remarkText.setText(remark);
                                else
                                    remarkText.setText("-");
                            remarkLayout.setVisibility(View.VISIBLE);
                            editRemarkIcon.setVisibility(View.VISIBLE);
                            actionsLayout.setVisibility(View.GONE);
                            break;
                        case "APPROVED":
                            statusText.setText(getActivity().getResources().getString(R.string.txt_approved));
                            statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_approve_color));
                            // APPROVED shows Update Status and Cancel without checking canApprove.
                            // When the module setting forbids it, the bar's visibility is left as
                            // it was.
                            if (canViewDetailsFlag) {
                                actionsLayout.setVisibility(View.VISIBLE);
                                positiveButton.setText(getActivity().getResources().getString(R.string.txt_update_status));
                                negativeButton.setText(getActivity().getResources().getString(R.string.txt_booking_cancel));
                            }
                            break;
                        default:
                            break;
                    }

                    // Each detail row follows the same rule: null leaves the text unchanged, and
                    // an empty value or the text "null" shows "-".
                    if (date != null)
                        if (!TextUtils.isEmpty(date) && !date.equals("null"))
                            dateText.setText(date);
                        else
                            dateText.setText("-");
                    if (time != null)
                        if (!TextUtils.isEmpty(time) && !time.equals("null"))
                            slotText.setText(time);
                        else
                            slotText.setText("-");
                    if (adminName != null)
                        if (!TextUtils.isEmpty(adminName) && !adminName.equals("null"))
                            updatedByText.setText(adminName);
                        else
                            updatedByText.setText("-");
                    if (modifiedTime != null)
                        if (!TextUtils.isEmpty(modifiedTime) && !modifiedTime.equals("null"))
                            updatedOnText.setText(modifiedTime);
                        else
                            updatedOnText.setText("-");
                    if (lotNo != null)
                        if (!TextUtils.isEmpty(lotNo) && !lotNo.equals("null"))
                            lotNoText.setText(lotNo);
                        else
                            lotNoText.setText("-");
                    if (unit != null)
                        if (!TextUtils.isEmpty(unit) && !unit.equals("null"))
                            unitNoText.setText(unit);
                        else
                            unitNoText.setText("-");
                    if (residentMobile != null)
                        if (!TextUtils.isEmpty(residentMobile) && !residentMobile.equals("null"))
                            contactText.setText(residentMobile);
                        else
                            contactText.setText("-");
                    // The amount is shown with "RM " in front, so "120.00" is displayed as "RM
                    // 120.00".
                    if (outstandingAmount != null)
                        if (!TextUtils.isEmpty(outstandingAmount) && !outstandingAmount.equals("null"))
                            outstandingText.setText("RM " + outstandingAmount);
                        else
                            outstandingText.setText("-");


                }
                else {
                    // A failed load shows a toast and leaves the screen by popping the back stack.
                    Toast.makeText(getActivity(), "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        }
    }

    /**
     * Sends the status change for the booking and reads the newVpId from the response. On success
     * it shows a message chosen from adminAction and broadcasts a calendar refresh.
     */
    public class updateKcBookingTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String bookingIds;
        private final String type;
        private final String remark;

        updateKcBookingTask(String action, String token, String bookingIds, String type, String remark) {
            this.action = action;
            this.token = token;
            this.bookingIds = bookingIds;
            this.type = type;
            this.remark = remark;
        }

        @Override
        protected Void doInBackground(Void... params) {
            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            // A single booking id string is sent under arrBookingId.
            request.put("arrBookingId", bookingIds);
            request.put("sType", type);
            request.put("sRemark", remark);

            response = webService.invokeProjectService(request);
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    //parse outer json array
                    bookingDataArray = new JSONArray(response.get("data").toString());
                    // Each element overwrites newVisitorPassId, so only the last element's newVpId
                    // is kept. optString gives an empty string when the key is missing, and an
                    // empty array leaves the previous value.
                    for (int i = 0; i < bookingDataArray.length(); i++) {

                        JSONObject c = bookingDataArray.getJSONObject(i);
                        newVisitorPassId = c.optString("newVpId");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d("KeyCollectionVisitorFragment", "Status update success");
            } else {
                Log.e("KeyCollectionVisitorFragment", "Couldn't get any data from the url");
            }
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
            // For a failed update the progress dialog is dismissed and the action is cleared;
            // nothing else is shown.
            if (isAdded()) {
                CommonUtilities.dismissProgressDialog();
                if (success) {

                    // Switches on the fragment field, not on this task's type. An action outside
                    // the listed cases leaves resultMessage at its previous value.
                    switch (adminAction) {
                        case "ADMIN_APPROVE":
                            resultMessage = String.valueOf(Html.fromHtml("<b>" + getResources().getString(R.string.success) + "</b><br/>" +
                                    getResources().getString(R.string.txt_apt_approved)));
                            break;
                        case "ADMIN_COLLECTED":
                        case "ADMIN_ABSENT":
                            resultMessage = String.valueOf(Html.fromHtml("<b>" + getResources().getString(R.string.success) + "</b><br/>" +
                                    getResources().getString(R.string.txt_status_updated)));
                            break;
                        case "ADMIN_CANCEL":
                            resultMessage = String.valueOf(Html.fromHtml("<b>" + getResources().getString(R.string.txt_cancelled) + "</b><br/>" +
                                    getResources().getString(R.string.txt_apt_cancelled)));
                            break;
                        case "ADMIN_REJECT":
                            resultMessage = String.valueOf(Html.fromHtml("<b>" + getResources().getString(R.string.txt_rejected) + "</b><br/>" +
                                    getResources().getString(R.string.txt_apt_declined)));
                            break;
                        default:
                            break;
                    }

                    // Tells other parts of the app to refresh the calendar; show_progress false is
                    // passed to the receiver.
                    Intent updateCalendar = new Intent("com.ixririx.ipjh.refresh_calendar");
                    updateCalendar.putExtra("show_progress", false);
                    getActivity().sendBroadcast(updateCalendar);

                    // The result dialog's OK clears adminAction and triggers the reload, so the
                    // new status appears only after it is dismissed.
                    showResultDialog(resultMessage);

                } else {
                    adminAction = null;
                }
            }
        }
    }
}
