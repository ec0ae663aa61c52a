/*
 * Shows one vehicle's car-park access details for the logged-in user. onCreate reads the session
 * token and user type, plus the vehicle id and mobile-user count from the fragment arguments.
 * onCreateView binds the views, wires the buttons and starts GetMyVehicleTask. That task posts the
 * request, parses the reply into fields of this fragment, and then fills the labels on the main
 * thread. The edit button passes those same fields to VehicleEditFragment, so they hold vehicle
 * data only after a load has succeeded.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class VehicleDetailsFragment extends Fragment {

    /**
     * Written by the background task and read by onPostExecute; success decides whether the labels
     * are filled at all.
     */
    HashMap<String, Object> response;
    Boolean success;
    SessionManager sessionManager;
    JSONArray vehicleList;
    ProgressDialog progressDialog;
    /**
     * One params object is kept for the fragment's lifetime; each run puts the same four keys
     * again, overwriting the earlier values.
     */
    RequestParams request = new RequestParams();
    /**
     * Names from the reply's mobileUser arrays, in reply order; the BLE section shows them one per
     * line.
     */
    ArrayList<String> residentNames = new ArrayList<>();
    Boolean loadingFlag = false;
    private TextView hostNameText, vehicleNoText, vehicleTypeText, parkingLotText, cardStickerIdText, mobileAppUsersText,
            statusText;
    private ImageButton navigateBackButton, editButton;
    private LinearLayout rfidLayout, bleLayout;
    /**
     * Filled from the reply by the task and forwarded unchanged as edit arguments; each stays null
     * until a reply element has been parsed.
     */
    private String vehicleId, parkingLot, vehicleType, vehicleNo, accessNo, usingLPR, usingRFID, usingBLE, rfidNo,
            enable, mobileUser;
    /**
     * The task compares its own action with this field by reference, so the same String object
     * must be passed to its constructor.
     */
    private String action = "getMyVehicle";
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    private String blankValue = "";
    private String fragmentFrom ="";
    private String requestedVehicleId = "";
    private String totalMobileUser = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Login is enforced before the session details are read, so the token and user type below
        // come from the stored session.
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

    // The fragment expects arguments carrying FRAGMENT_FROM, vehicleId and totalMobileUser; the
    // bundle is used without a null check.
    Bundle bundle = getArguments();

        fragmentFrom = bundle.getString("FRAGMENT_FROM");
        requestedVehicleId = bundle.getString("vehicleId");
        // Kept as text here and parsed to an int only when edit is tapped, so the caller must send
        // decimal digits.
        totalMobileUser = bundle.getString("totalMobileUser");
        Log.d("VehicleDetailsFragment", "bundle: " + bundle);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_vehicle_details, container, false);

        initViews(view);
        setupListeners();

        // Runs each time the view is created; coming back from the edit screen does not recreate
        // it, because that screen hides this fragment rather than replacing it.
        loadVehicleData();

        return view;
    }

    public void initViews(View view) {

        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);

        navigateBackButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        editButton = (ImageButton) view.findViewById(R.id.img_edit);

        vehicleNoText = (TextView) view.findViewById(R.id.tv_vehicle_no);
        vehicleTypeText = (TextView) view.findViewById(R.id.tv_vehicle_type);
        parkingLotText = (TextView) view.findViewById(R.id.tv_parking_lot_no);
        cardStickerIdText = (TextView) view.findViewById(R.id.tv_card_sticker_id);
        mobileAppUsersText = (TextView) view.findViewById(R.id.tv_mobile_app_users);
        statusText = (TextView) view.findViewById(R.id.tv_status);

        rfidLayout = (LinearLayout) view.findViewById(R.id.ll_rfid);
        bleLayout = (LinearLayout) view.findViewById(R.id.ll_ble_users);

        hostNameText.setText(getResources().getString(R.string.txt_car_park_access));

        // Only RESIDENTOWNER users get the edit button made visible; for others it keeps the
        // visibility set in the layout.
        if (userType.equalsIgnoreCase("RESIDENTOWNER"))
            editButton.setVisibility(View.VISIBLE);
    }

    public void loadVehicleData() {

        // The network check comes first, then the device check; each failure closes the shared
        // progress dialog and shows a different message, and no request is sent.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isDeviceCompatible()) {
                GetMyVehicleTask getMyVehicleTask = new GetMyVehicleTask(action, token, requestedVehicleId);
                getMyVehicleTask.execute();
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

    public void setupListeners() {

        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Fragment fragment = new VehicleEditFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "VehicleDetailsFragment");
                args.putString("vehicleId", vehicleId);
                args.putString("parkingLot", parkingLot);
                args.putString("vehicleType", vehicleType);
                args.putString("vehicleNo", vehicleNo);
                args.putString("accessNo", accessNo);
                args.putString("usingLPR", usingLPR);
                args.putString("usingRFID", usingRFID);
                args.putString("usingBLE", usingBLE);
                args.putString("rfidNo", rfidNo);
                args.putString("enable", enable);
                args.putString("mobileUser", mobileUser);
                // Sent as an int although it arrived as text, e.g. "3" becomes 3; text that does
                // not parse throws NumberFormatException here.
                args.putInt("totalMobileUser", Integer.parseInt(totalMobileUser));
                fragment.setArguments(args);

                // Hiding keeps this fragment and its loaded fields alive; popping the back stack
                // entry removes the edit screen and shows this one again as it was.
                fragmentManager.beginTransaction().hide(VehicleDetailsFragment.this).add(R.id.frame_container, fragment)
                        .addToBackStack("VehicleDetailsFragment")
                        .commit();

            }
        });
    }

    /**
     * Runs the request off the main thread; results reach the UI only through the outer fields
     * read in onPostExecute.
     */
    private class GetMyVehicleTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String vehicleId;

        GetMyVehicleTask(String action, String token, String vehicleId) {
            this.action = action;
            this.token = token;
            this.vehicleId = vehicleId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            // The window background is made transparent and the content view is replaced after
            // show(), so only loading_indicator_view appears; setCancelable(false) keeps it up
            // until onPostExecute dismisses it.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iVehicleId", vehicleId);
            request.put("sRequestType", "GET");
            response = webService.invokeProjectService(request);
            // The success entry is parsed from its text, so only "true", in any letter case,
            // counts as success.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // This holds because the constructor was given the outer action field itself.
                    if (action == VehicleDetailsFragment.this.action) {

                        vehicleList = new JSONArray(response.get("data").toString());
                        // An empty array counts as failure, so onPostExecute leaves the screen
                        // unfilled.
                        if (vehicleList.length() == 0)
                            success = false;

                        // Cleared on every successful reply so names from an earlier load are not
                        // shown twice.
                        residentNames.clear();

                        // Every element writes the same fields, so with several elements the last
                        // one's values are shown, while residentNames collects names from all of
                        // them.
                        for (int i = 0; i < vehicleList.length(); i++) {
                            JSONObject obj = vehicleList.getJSONObject(i);

                            VehicleDetailsFragment.this.vehicleId = obj.getString("vehicleId");
                            parkingLot = obj.getString("parkingLot");
                            vehicleType = obj.getString("vehicleType");
                            vehicleNo = obj.getString("vehicleNo");
                            accessNo = obj.getString("accessNo");
                            usingLPR = obj.getString("usingLPR");
                            usingRFID = obj.getString("usingRFID");
                            usingBLE = obj.getString("usingBLE");
                            rfidNo = obj.getString("rfidNo");
                            enable = obj.getString("enable");
                            // mobileUser holds a JSON array as text, or the text "null" when there are none
                            if (!obj.getString("mobileUser").equalsIgnoreCase("null")) {
                                // When the text is "null" this field is left unchanged, keeping
                                // any value from an earlier element or load.
                                mobileUser = obj.getString("mobileUser");
                                JSONArray array = new JSONArray(mobileUser);

                                for (int j = 0; j < array.length(); j++) {
                                    JSONObject objectMobileUser = array.getJSONObject(j);
                                    // The value is not used, but a missing residentId key still
                                    // throws JSONException and fails the whole load.
                                    objectMobileUser.getString("residentId");
                                    String residentName = objectMobileUser.getString("residentName");
                                    residentNames.add(residentName);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("VehicleDetailsFragment", "Fail to catch json data. ");
                    // Any missing key or malformed JSON fails the load; fields assigned before the
                    // error keep their new values.
                    success = false;
                }
            } else {
                Log.e("VehicleDetailsFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismissed before the success check, so the dialog closes on failure too.
            progressDialog.dismiss();

            // isAdded guards against the fragment having left its activity while the request ran;
            // on failure nothing is shown and no message appears.
            if (isAdded() && success) {

                vehicleNoText.setText(vehicleNo);

                String vehicleTypeString = "";

                // A type outside these four leaves the label empty.
                switch (vehicleType) {

                    case "CAR":
                        vehicleTypeString = getResources().getString(R.string.txt_car);
                        break;

                    case "VAN":
                        vehicleTypeString = getResources().getString(R.string.txt_van);
                        break;

                    case "LORRY":
                        vehicleTypeString = getResources().getString(R.string.txt_lorry);
                        break;

                    case "MOTORCYCLE":
                        vehicleTypeString = getResources().getString(R.string.txt_motorcycle);
                        break;
                }

                vehicleTypeText.setText(vehicleTypeString);

                parkingLotText.setText(parkingLot);

                // The RFID and BLE sections are only ever made visible here, never hidden, and the
                // flag is compared ignoring case.
                if (usingRFID.equalsIgnoreCase("Y")) {
                    rfidLayout.setVisibility(View.VISIBLE);
                    cardStickerIdText.setText(rfidNo);
                }

                if (usingBLE.equalsIgnoreCase("Y")) {
                    bleLayout.setVisibility(View.VISIBLE);

                    String mobileUserStr = "";
                    // Names are joined with line breaks and no trailing break, e.g. A and B give
                    // "A\nB"; an empty list shows "-".
                    if (residentNames.size() > 0) {
                        for (int i = 0; i < residentNames.size(); i++) {
                            mobileUserStr += residentNames.get(i);
                            if (i != residentNames.size() - 1)
                                mobileUserStr += "\n";
                        }
                        mobileAppUsersText.setText(mobileUserStr);
                    } else {
                        mobileAppUsersText.setText("-");
                    }
                }

                // Disabled is the default, so any enable value other than Y (in any case) is shown
                // as disabled.
                String statusStr = getResources().getString(R.string.txt_disabled);
                if (enable.equalsIgnoreCase("Y"))
                    statusStr = getResources().getString(R.string.txt_enabled);

                statusText.setText(statusStr);
            }
        }
    }

}
