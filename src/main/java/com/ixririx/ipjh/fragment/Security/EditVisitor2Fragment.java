/*
 * Edits a visitor's check-in details and sends them to the project web service, then uploads any
 * visitor photos. onCreate reads the session user and the visitor fields passed in the fragment
 * arguments. onCreateView binds the form and prefills it from those fields. The check-in button
 * validates the form and starts a CheckInVisitor task. When the service reports success, that task
 * starts the two photo uploads and shows a dialog that returns the user to the visitor list. The
 * fragment fields act as shared state: spinner listeners, the click handler and the background
 * tasks all read and write them, so each step depends on the earlier ones having filled them.
 */
package com.ixririx.ipjh.fragment.Security;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.Tab_PageViewer.TabVisitorFragment;
import com.ixririx.ipjh.helper.MultipartEntity;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

import com.loopj.android.http.RequestParams;

public class EditVisitor2Fragment extends Fragment implements View.OnClickListener {

    SessionManager sessionManager;

    String token;
    String companyName;
    String userId;
    String companyId;
    String condoId;
    /**
     * The CheckInVisitor task writes responseMap and checkInSuccess on its background thread, and
     * its onPostExecute reads them on the main thread once doInBackground has returned.
     */
    HashMap<String, Object> responseMap;
    Boolean checkInSuccess;

    /**
     * Kept in a field so the OK button's click listener, created after the dialog, can dismiss it.
     */
    private AlertDialog actionSuccessDialog;
    private String successMessage;

    private EditText purposeField;
    private Spinner vehicleTypeSpinner, checkInBySpinner;
    private EditText vehicleNoField;
    private Button checkInButton;
    private LinearLayout vehicleTypeLayout, vehicleNoLayout;
    private ImageButton backButton;

    /**
     * Filled from the fragment arguments in onCreate. withVehicle, vehicleType and vehicleNo are
     * later overwritten by the spinner listeners and by the check-in click, and those current
     * values are what gets sent.
     */
    private String visitorId, visitorName, visitorGender, visitorNationality, visitorMobile;
    private String visitorIdLicense, visitorPassport;
    private String visitorPassNo, visitorToken, visitPurpose, checkInType, noOfVisitors;
    private String withVehicle, vehicleType, vehicleNo;
    private Bitmap visitorPhoto, visitorIdentityPhoto;
    /**
     * Set on each check-in click. The upload tasks read photoFileName and identityPhotoFileName
     * from these fields when they run, not from values captured at start. filePrefix starts empty
     * until the first click.
     */
    private String timestamp, photoFileName, identityPhotoFileName, filePrefix = "";

    int defaultSpinnerIndex = 2;
    int vehicleTypeCount = 5;
    private String[] checkInTypes = null, vehicleTypes = null, checkInByOptions = null;

    /**
     * A single RequestParams lives as long as the fragment. Each CheckInVisitor run puts the same
     * sixteen keys into it, so a second run replaces the values of the first instead of adding to
     * them.
     */
    RequestParams requestParams = new RequestParams();
    private String blankText = "";

    /**
     * Pops back to the back-stack entry at index id, including that entry. With id 0 and three
     * entries, the name of entry 0 is looked up and popping inclusively by that name removes all
     * three. Nothing happens when the stack is empty.
     */
    private void popBackStackTo(int id) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count > 0) {
            // The entry is located by index but popped by name, so the pop goes down to that
            // entry's name.
            String backStackName = fm.getBackStackEntryAt(id).getName();
            fm.popBackStack(backStackName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Session values read here are only passed through to the check-in request. The token
        // becomes sToken.
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = sessionManager.getUserDetails();

        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        condoId = user.get("condoid");
        companyName = user.get("companyname");

        // The fragment must be created with an arguments Bundle. Each getString falls back to the
        // field's current value, which is still null in onCreate, so any missing key leaves that
        // field null.
        Bundle bundle = getArguments();
        visitorId = bundle.getString("VISITOR_ID", visitorId);
        visitorName = bundle.getString("VISITOR_NAME", visitorName);
        visitorGender = bundle.getString("VISITOR_GENDER", visitorGender);
        visitorNationality = bundle.getString("VISITOR_NATIONALITY", visitorNationality);
        visitorMobile = bundle.getString("VISITOR_MOBILE", visitorMobile);
        // The photos come in as Parcelable Bitmaps and may be absent. A null photo later means an
        // empty file name and no upload.
        visitorPhoto = (Bitmap) bundle.getParcelable("VISITOR_PHOTO");
        visitorIdLicense = bundle.getString("VISITOR_ID_LICENSE", visitorIdLicense);
        visitorPassport = bundle.getString("VISITOR_PASSPORT", visitorPassport);
        visitorIdentityPhoto = (Bitmap) bundle.getParcelable("VISITOR_IDENTITY_PHOTO");
        visitorPassNo = bundle.getString("VISITOR_PASS_NO", visitorPassNo);
        visitorToken = bundle.getString("VISITOR_TOKEN", visitorToken);
        visitPurpose = bundle.getString("VISIT_PURPOSE", visitPurpose);
        checkInType = bundle.getString("CHECKIN_TYPE", checkInType);
        noOfVisitors = bundle.getString("NO_OF_VISITOR", noOfVisitors);
        withVehicle = bundle.getString("WITHVEHICLE", withVehicle);
        vehicleType = bundle.getString("VEHICLE_TYPE", vehicleType);
        vehicleNo = bundle.getString("VEHICLE_NO", vehicleNo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_visitor2, container, false);
        bindViews(view);
        setListeners();

        return view;
    }

    /**
     * Looks up every view this class touches, then prefills the form. It must run before
     * setListeners, because the listeners are attached to the views found here.
     */
    public void bindViews(View view) {
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);

        purposeField = (EditText) view.findViewById(R.id.edt_purpose_visit);
        vehicleTypeSpinner = (Spinner) view.findViewById(R.id.spin_vehicle_type);
        vehicleNoField = (EditText) view.findViewById(R.id.edt_vehicle_no);
        checkInBySpinner = (Spinner) view.findViewById(R.id.spin_check_in_by);
        vehicleTypeLayout = (LinearLayout) view.findViewById(R.id.ll_vehicle_type);
        vehicleNoLayout = (LinearLayout) view.findViewById(R.id.ll_vehicle_no);
        checkInButton = (Button) view.findViewById(R.id.btn_check_in);

        // visitPurpose must be non-null here. Each known code is matched regardless of case and
        // replaced by its localized label. Any other value is shown unchanged, so a code of
        // "DELIVERY" appears as "DELIVERY".
        String visitPurposeName = "";
        if (visitPurpose.equalsIgnoreCase("FAMILY_FRIEND")) {
            visitPurposeName = getResources().getString(R.string.txt_family_friend);
        } else if (visitPurpose.equalsIgnoreCase("CONTRACTOR")) {
            visitPurposeName = getResources().getString(R.string.txt_contractor);
        }else if (visitPurpose.equalsIgnoreCase("DROPOFF")) {
            visitPurposeName = getResources().getString(R.string.txt_drop_off_pick_up);
        }else if (visitPurpose.equalsIgnoreCase("OPENHOUSE")) {
            visitPurposeName = getResources().getString(R.string.txt_open_house_party);
        }else if (visitPurpose.equalsIgnoreCase("OTHERS")) {
            visitPurposeName = getResources().getString(R.string.txt_others);
        }else if (visitPurpose.equalsIgnoreCase("FAMILY")) {
            visitPurposeName = getResources().getString(R.string.txt_family);
        }else if (visitPurpose.equalsIgnoreCase("FRIEND")) {
            visitPurposeName = getResources().getString(R.string.txt_friend);
        }else if (visitPurpose.equalsIgnoreCase("FUNERAL")) {
            visitPurposeName = getResources().getString(R.string.txt_funeral);
        }else if (visitPurpose.equalsIgnoreCase("CARPENTER")) {
            visitPurposeName = getResources().getString(R.string.txt_carpenter);
        }else if (visitPurpose.equalsIgnoreCase("PARTY")) {
            visitPurposeName = getResources().getString(R.string.txt_party);
        }else if (visitPurpose.equalsIgnoreCase("GAS")) {
            visitPurposeName = getResources().getString(R.string.txt_gas);
        }else if (visitPurpose.equalsIgnoreCase("TUTOR")) {
            visitPurposeName = getResources().getString(R.string.txt_tutor);
        }else if (visitPurpose.equalsIgnoreCase("WIRINGMAN")) {
            visitPurposeName = getResources().getString(R.string.txt_wiringman);
        }else {
            visitPurposeName = visitPurpose;
        }
        purposeField.setText(visitPurposeName);

        // The spinners are set up last because their listeners and initial selections show or hide
        // vehicleTypeLayout and vehicleNoLayout, which must already be bound.
        vehicleNoField.setText(vehicleNo);
        // setupVehicleTypeSpinner calls equalsIgnoreCase on vehicleType, and setupCheckInBySpinner
        // does the same on withVehicle, so both fields must be non-null by now.
        setupVehicleTypeSpinner();
        setupCheckInBySpinner();
    }

    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the form without sending anything. Changes made on this screen are
                // dropped with the fragment.
                getActivity().getSupportFragmentManager().popBackStack(); // Pop Back current fragment from back stack
            }
        });

        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // cancel marks an unselected spinner, which is reported with a toast. invalidField
                // marks an empty text field, which is reported with an inline error. Either one
                // blocks the request.
                boolean cancel = false;
                boolean invalidField = false;
                View focusView = null;

                // Position 0 is the hidden placeholder, so the user has not yet chosen between
                // vehicle and walk-in.
                if (checkInBySpinner.getSelectedItemPosition() == 0) {
                    cancel = true;
                    focusView = checkInBySpinner;
                } else if (checkInBySpinner.getSelectedItemPosition() == 1) {
                    // The vehicle type and the vehicle number are checked independently. If both
                    // are missing, both flags are set and focusView ends on vehicleNoField, since
                    // that check runs second.
                    if (vehicleTypeSpinner.getSelectedItemPosition() == 0) {
                        cancel = true;
                        focusView = vehicleTypeSpinner;
                    }
                    // vehicleNo is refreshed from the text box only on the vehicle path. The
                    // spinner listener keeps vehicleType current.
                    vehicleNo = vehicleNoField.getText().toString();
                    if (TextUtils.isEmpty(vehicleNo)) {
                        vehicleNoField.setError(getString(R.string.error_field_required));
                        invalidField = true;
                        focusView = vehicleNoField;
                    }
                } else if (checkInBySpinner.getSelectedItemPosition() == 2) {
                    // A walk-in sends empty vehicle fields even if the visitor was loaded with a
                    // vehicle.
                    vehicleType = "";
                    vehicleNo = "";
                }


                if (!invalidField && !cancel) {
                    // Whole seconds since the epoch, as a decimal string, used to build both
                    // upload file names.
                    Long ts = System.currentTimeMillis()/1000;
                    timestamp = ts.toString();

                    // The prefix is derived from visitorId by CommonUtilities.padLeft with width
                    // 10, then joined with the timestamp. A prefix P and a timestamp T give the
                    // name PT.jpg.
                    filePrefix = CommonUtilities.padLeft(visitorId, 10);

                    // An empty name tells the server there is no photo, and onPostExecute skips
                    // the matching upload because visitorPhoto is null.
                    if(visitorPhoto == null){
                        photoFileName = "";
                    }else {
                        photoFileName = filePrefix + timestamp + ".jpg";
                    }

                    if(visitorIdentityPhoto == null){
                        identityPhotoFileName = "";
                    }else {
                        // Built exactly like photoFileName, so when both photos are present, both
                        // names are the same PT.jpg string.
                        identityPhotoFileName = filePrefix + timestamp + ".jpg";
                    }

                    // The request is sent only when the network is available and
                    // CommonUtilities.isDeviceCompatible passes. Each failing check shows its own
                    // message dialog instead.
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isDeviceCompatible()) {
                            // The arguments are copied into the task's final fields now. Later
                            // spinner changes don't affect this request, but the upload file names
                            // are still read from the fragment fields.
                            new CheckInVisitor("updtAndCheckinVisitor", token, visitorId, visitorName, visitorNationality, visitorGender,
                                    visitorIdLicense, visitorPassport, visitorMobile, photoFileName, identityPhotoFileName,
                                    visitorToken, visitorPassNo, withVehicle, vehicleType, vehicleNo).execute();
                            // Cleared as soon as a check-in request starts.
                            CommonUtilities.pendingLogout = false;
                        } else {
                            // Dismisses any progress dialog still shown before the incompatibility
                            // message appears.
                            CommonUtilities.dismissProgressDialog();
                            String msg = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(), msg, false);
                        }
                    } else {
                        String msg = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), msg, true);
                    }

                } else {
                    // There was an error; focus the form field with an error.
                    if (invalidField) {
                        // For the vehicle path with an empty number, focusView is the number field
                        // that carries the error text.
                        focusView.requestFocus();
                    }
                    // When only cancel is set, focusView is the spinner that still sits on its
                    // placeholder. When both flags are set, it is vehicleNoField, as traced above.
                    if (cancel) {
                        focusView.requestFocusFromTouch();
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Builds five entries. Index 0 is a "select type" prompt, and indexes 1 to 4 map to the codes
     * the service receives.
     */
    public void setupVehicleTypeSpinner(){
        vehicleTypes = new String[vehicleTypeCount];
        vehicleTypes[0] = getResources().getString(R.string.txt_select_type);
        vehicleTypes[1] = getResources().getString(R.string.txt_motorcycle);
        vehicleTypes[2] = getResources().getString(R.string.txt_car);
        vehicleTypes[3] = getResources().getString(R.string.txt_van);
        vehicleTypes[4] = getResources().getString(R.string.txt_lorry);
        vehicleTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 leaves vehicleType unchanged, so the prompt never overwrites a code
                // that was already chosen.
                if (position == 1) {
                    vehicleType = "MOTORCYCLE";
                } else if (position == 2) {
                    vehicleType = "CAR";
                } else if (position == 3) {
                    vehicleType = "VAN";
                } else if (position == 4) {
                    vehicleType = "LORRY";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Position 0 becomes a zero-height, GONE TextView in the dropdown, so the prompt shows
        // only in the closed spinner. Passing null instead of convertView makes super build a
        // fresh row, so that hidden TextView is never reused for a real entry.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, vehicleTypes) {
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // First spinner item is hidden
                View view;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                } else {
                    view = super.getDropDownView(position, null, parent);
                }
                // Hides the dropdown's vertical scrollbar on every row request.
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vehicleTypeSpinner.setAdapter(adapter);
        // Preselects the spinner from the incoming code. "MOTOR" and "MOTORCYCLE" both select
        // index 1. An unknown or empty code leaves the prompt at index 0, so check-in by vehicle
        // fails validation until a type is picked.
        if(vehicleType.equalsIgnoreCase("MOTORCYCLE") || vehicleType.equalsIgnoreCase("MOTOR")) {
            vehicleTypeSpinner.setSelection(1);
        }
        if(vehicleType.equalsIgnoreCase("CAR")) {
            vehicleTypeSpinner.setSelection(2);
        }
        if(vehicleType.equalsIgnoreCase("VAN")) {
            vehicleTypeSpinner.setSelection(3);
        }
        if(vehicleType.equalsIgnoreCase("LORRY")) {
            vehicleTypeSpinner.setSelection(4);
        }
    }

    // Setup Check In By Spinner
    public void setupCheckInBySpinner(){
        // Index 0 is a fixed "Type" prompt, hidden in the dropdown just like the vehicle prompt.
        // Index 1 means vehicle and index 2 means walk-in, matching the positions the check-in
        // click tests.
        checkInByOptions = new String[3];
        checkInByOptions[0] = "Type";
        checkInByOptions[1] = getResources().getString(R.string.txt_vehicle);
        checkInByOptions[2] = getResources().getString(R.string.txt_walk_in);

        checkInBySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps withVehicle in step with the choice ("Y" or "N") and shows the vehicle
                // rows only for check-in by vehicle. Position 0 changes neither.
                if (position == 1) {
                    withVehicle = "Y";
                    vehicleTypeLayout.setVisibility(View.VISIBLE);
                    vehicleNoLayout.setVisibility(View.VISIBLE);
                }else if (position == 2) {
                    withVehicle = "N";
                    vehicleTypeLayout.setVisibility(View.GONE);
                    vehicleNoLayout.setVisibility(View.GONE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, checkInByOptions) {
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // First spinner item is hidden
                View view;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                } else {
                    view = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        checkInBySpinner.setAdapter(adapter);
        // Restores the choice from the incoming withVehicle flag. "Y" also shows the vehicle rows
        // right away.
        if(withVehicle.equalsIgnoreCase("Y")) {
            checkInBySpinner.setSelection(1);
            vehicleTypeLayout.setVisibility(View.VISIBLE);
            vehicleNoLayout.setVisibility(View.VISIBLE);
        }else if(withVehicle.equalsIgnoreCase("N")) {
            checkInBySpinner.setSelection(2);
        }else{
            checkInBySpinner.setSelection(0);
        }
    }

    /**
     * Sends the update-and-check-in request off the main thread. onPreExecute shows a loading
     * dialog, doInBackground calls the web service, and onPostExecute dismisses the dialog and
     * handles the reply.
     */
    private class CheckInVisitor extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String visitorIdValue;
        private final String name;
        private final String nationality;
        private final String sex;
        private final String identityNo;
        private final String passportNo;
        private final String mobile;
        private final String photo;
        private final String identityPhoto;
        private final String visitorToken;
        private final String reference;
        private final String withVehicleValue;
        private final String vehicleTypeValue;
        private final String vehicleNoValue;

        WebService webService = new WebService();

        /**
         * The argument order must match the call in the check-in click handler. reference receives
         * visitorPassNo, and photo and identityPhoto receive the generated file names, not image
         * data.
         */
        CheckInVisitor(String action, String token, String visitorId, String name, String nationality, String sex, String identityNo, String passportNo, String mobile, String photo, String identityPhoto, String visitorToken, String reference, String withVehicleValue, String vehicleTypeValue, String vehicleNoValue) {
            this.action = action;
            this.token = token;
            this.visitorIdValue = visitorId;
            this.name = name;
            this.nationality = nationality;
            this.sex = sex;
            this.identityNo = identityNo;
            this.passportNo = passportNo;
            this.mobile = mobile;
            this.photo = photo;
            this.identityPhoto = identityPhoto;
            this.visitorToken = visitorToken;
            this.reference = reference;
            this.withVehicleValue = withVehicleValue;
            this.vehicleTypeValue = vehicleTypeValue;
            this.vehicleNoValue = vehicleNoValue;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Fills the shared request parameters with the values captured by the constructor,
            // under the key names the service reads.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorIdValue);
            requestParams.put("sName", name);
            requestParams.put("sNationality", nationality);
            requestParams.put("sSex", sex);
            requestParams.put("sIdentityNo", identityNo);
            requestParams.put("sPassportNo", passportNo);
            requestParams.put("sMobile", mobile);
            requestParams.put("sPhoto", photo);
            requestParams.put("sIdentityPhoto", identityPhoto);
            requestParams.put("sVisitorToken", visitorToken);
            requestParams.put("sReference", reference);
            requestParams.put("sWithVehicle", withVehicleValue);
            requestParams.put("sVehicleNo", vehicleNoValue);
            requestParams.put("sVehicleType", vehicleTypeValue);

            // checkInSuccess comes from the "success" entry's string form. Boolean.parseBoolean
            // gives true only for "true" in any letter case, so "1" or "yes" counts as failure.
            responseMap = webService.invokeProjectService(requestParams);
            checkInSuccess = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE",String.valueOf(responseMap));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismisses the loading dialog opened in onPreExecute, whether or not the call
            // succeeded.
            CommonUtilities.dismissProgressDialog();

            // A failed check-in does nothing beyond dismissing the progress dialog, and the form
            // stays open for another attempt.
            if (checkInSuccess) {
                // The photo uploads start only after the check-in succeeds. They run as separate
                // tasks, and their outcome does not affect the success dialog.
                if (visitorPhoto != null) {
                    try {
                        new UploadTask().execute(visitorPhoto);
                    } catch (Exception e) {
                        Log.e("EditVisitor", "Fail to save photo. Error:" + e.getMessage());
                    }
                }

                if (visitorIdentityPhoto != null) {
                    try {
                        new UploadTaskIdentification().execute(visitorIdentityPhoto);
                    } catch (Exception e) {
                        Log.e("EditVisitor", "Fail to save photo. Error:" + e.getMessage());
                    }
                }

                // The resource text holds a "[visitor_name]" placeholder. Every occurrence is
                // replaced with visitorName, so "[visitor_name] checked in" for a visitor named
                // Sam becomes "Sam checked in".
                successMessage = getResources().getString(R.string.txt_visitor_checked_in);
                successMessage = successMessage.replace("[visitor_name]", visitorName);
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View confirmDialogView = inflater.inflate(R.layout.dialog_action_success, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setView(confirmDialogView);
                alertDialogBuilder.setCancelable(false);
                Button actionButton = (Button) confirmDialogView.findViewById(R.id.btn_ok);
                TextView messageView = confirmDialogView.findViewById(R.id.tv_msg);
                LinearLayout layout = confirmDialogView.findViewById(R.id.layout_root);
                int currentapiVersion = Build.VERSION.SDK_INT;

                // The rounded dialog and button backgrounds are applied only from Lollipop
                // onwards. Older devices keep the layout's own backgrounds.
                if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                    layout.setBackgroundResource(R.drawable.common_dialog);
                    actionButton.setBackgroundResource(R.drawable.common_dialog_button);
                }
                
                actionSuccessDialog = alertDialogBuilder.create();
                // The window background is made transparent so that only the layout's own
                // background shows around the dialog content.
                actionSuccessDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                actionSuccessDialog.show();
                // The message is set after show(). This works because messageView belongs to the
                // inflated view passed to the builder.
                messageView.setText(successMessage);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionSuccessDialog.dismiss();
                        // Take users back to the visitor list screen
                        popBackStackTo(0);
                        TabVisitorFragment tabVisitorFragment = new TabVisitorFragment();
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, tabVisitorFragment).addToBackStack("EditVisitor").commit(); // Show TabVisitorFragment in frame_container under the "EditVisitor" transaction name

                    }
                });
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This loading dialog stays open until onPostExecute dismisses it.
            String message = getResources().getString(R.string.loading_progress);
            CommonUtilities.showLoadingDialog(getActivity(), message);
        }
    }

    /**
     * Uploads the identity photo under the multipart field "visitorIdLicense". The result is only
     * logged, and no retry or user message follows.
     */
    private class UploadTaskIdentification extends AsyncTask<Bitmap, Void, Void> {

        @Override
        protected Void doInBackground(Bitmap... params) {
            // Guards against a null Bitmap passed to execute. The caller already checks for null
            // before starting.
            if (params[0] == null)
                return null;

            Bitmap bitmap = params[0];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Compresses the image to JPEG at quality 50 into memory, then wraps the bytes as a
            // stream for the multipart body.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
            InputStream in = new ByteArrayInputStream(bos.toByteArray());

            DefaultHttpClient httpClient = new DefaultHttpClient();
            // The upload goes to upload_file.php under the configured server URL, separately from
            // the check-in service call.
            HttpPost httpPost = new HttpPost(CommonUtilities.appServerUrl + "/upload_file.php");
            MultipartEntity reqEntity = new MultipartEntity();
            // The file name is read from the fragment field when this line runs, so a new check-in
            // click made before then would change it.
            reqEntity.addPart("visitorIdLicense", identityPhotoFileName, in);
            httpPost.setEntity(reqEntity);

            Log.i("EditVisitor", "request " + httpPost.getRequestLine());
            HttpResponse response = null;
            // Client-protocol and I/O errors are printed and swallowed. A missing response only
            // skips the status log line.
            try {
                response = httpClient.execute(httpPost);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response != null)
                Log.i("EditVisitor", "response " + response.getStatusLine().toString());

            // Both in-memory streams are closed here whether or not the upload succeeded.
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (bos != null)
                    bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

    }

    /**
     * Uploads the visitor photo under the multipart field "myVisitor" and names the file from
     * photoFileName. Apart from the field name and file name, it works step for step like
     * UploadTaskIdentification.
     */
    private class UploadTask extends AsyncTask<Bitmap, Void, Void> {

        @Override
        protected Void doInBackground(Bitmap... params) {
            if (params[0] == null)
                return null;

            Bitmap bitmap = params[0];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
            InputStream in = new ByteArrayInputStream(bos.toByteArray());

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(CommonUtilities.appServerUrl + "/upload_file.php");
            MultipartEntity reqEntity = new MultipartEntity();
            reqEntity.addPart("myVisitor", photoFileName, in);
            httpPost.setEntity(reqEntity);

            Log.i("EditVisitor", "request " + httpPost.getRequestLine());
            HttpResponse response = null;
            try {
                response = httpClient.execute(httpPost);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The status line is only logged. A server rejection is not reported to the user or to
            // the check-in flow.
            if (response != null)
                Log.i("EditVisitor", "response " + response.getStatusLine().toString());

            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (bos != null)
                    bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }
}
