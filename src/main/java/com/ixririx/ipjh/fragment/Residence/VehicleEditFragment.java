/*
 * Lets a resident edit one vehicle's enable flag and the set of mobile app users linked to it,
 * then send the changes to a web service. onCreate reads the session and the vehicle fields from
 * the arguments bundle. onCreateView fills the read-only details, builds residentList from the
 * vehicle's current users (mode "delete"), and starts a background fetch that appends unassigned
 * users (mode "add"). The selection dialog flips each entry's "assigned" flag, and availableCount
 * caps how many can be checked. Save sends two comma-separated id lists: current users now
 * unassigned, and fetched users now assigned. On success the fragment is replaced by
 * VehicleDetailsFragment.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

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

public class VehicleEditFragment extends Fragment
{
    private static final String TAG = "VehicleEditFragment";

    private LinearLayout usersLayout;
    private LinearLayout mobileAppUsersLayout;
    private TextView hostNameText;
    private TextView carPlateText;
    private TextView vehicleTypeText;
    private TextView parkingLotText;
    private TextView accessCardText;
    private TextView uhfStickerText;
    private ImageButton navigateBackButton;
    private ImageView addUserImage;
    private Switch enableSwitch;
    private Button saveButton;
    /**
     * Both the success dialog and the user selection dialog are stored here, so each one's buttons
     * dismiss whichever dialog was created last.
     */
    private AlertDialog dialog;

    /**
     * Both background tasks put into this one instance, so a key set by one task stays in it until
     * the other task overwrites it.
     */
    RequestParams request = new RequestParams();
    /**
     * Each entry holds residentId, residentName, mode ("delete" for users already on the vehicle,
     * "add" for fetched unassigned users), assigned ("Y" or "N"), and previousState. previousState
     * is "" unless the selection dialog has changed the entry and the change has not yet been
     * confirmed or cancelled.
     */
    ArrayList<HashMap<Object, String>> residentList = new ArrayList<>();
    /**
     * response and isSuccess are written in each task's doInBackground and read in its
     * onPostExecute.
     */
    HashMap<String, Object> response;
    ProgressDialog progressDialog;
    SessionManager sessionManager;
    Boolean isSuccess, flag = false;
    JSONArray userArray;
    private String unassignedUsersAction = "getMyUnassignedBle2User";
    private String updateVehicleAction = "updtMyVehicle";
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    private String userName = "";
    private String fragmentFrom = "";
    private String vehicleId = "";
    private String parkingLot = "";
    private String vehicleType = "";
    private String vehicleNo = "";
    private String accessNo = "";
    private String usingLPR = "";
    private String usingRFID = "";
    private String usingBLE = "";
    private String rfidNo = "";
    private String enable = "";
    /**
     * JSON array text of objects with residentId and residentName, parsed by loadExistingUsers;
     * null when the caller passed none.
     */
    private String mobileUser = "";
    /**
     * totalMobileUser is the slot limit for the vehicle, and availableCount is the number of slots
     * still free while users are being selected.
     */
    private int totalMobileUser = 0;
    private int availableCount = 0;

    private ArrayList<String> addList = new ArrayList<>();
    private ArrayList<String> deleteList = new ArrayList<>();

    public VehicleEditFragment()
    {

    }

    private void popFragmentBackStack(int position)
    {
        // Pops the back stack down to and including the entry at the given position
        FragmentManager fm = getActivity().getSupportFragmentManager();

        if (fm.getBackStackEntryCount() > 0)
        {
            // POP_BACK_STACK_INCLUSIVE removes the entry at position and every entry above it. The
            // immediate variant finishes the pop before the caller runs its next transaction.
            fm.popBackStackImmediate(fm.getBackStackEntryAt(position).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    // Display the update success dialog
    private void showSuccessDialog()
    {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        builder.setCancelable(true);

        Button okBtn = view.findViewById(R.id.btn_ok);
        TextView title = view.findViewById(R.id.tv_msg);
        LinearLayout layout_root = view.findViewById(R.id.layout_root);

        // The themed drawables are applied only on API 21 and later; older devices keep the
        // layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            okBtn.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // If the message string cannot be loaded, the failure is only logged and the dialog still
        // opens with the layout's default text.
        try
        {
            title.setText(getResources().getString(R.string.txt_update_vehicle_success_msg));
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage() + "");
        }

        dialog = builder.create();
        // A transparent window background lets only the inflated layout's drawable show behind the
        // content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();

                Fragment newFragment = new VehicleDetailsFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                // Pass data from one fragment to another
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "VehicleEditFragment");
                bundle.putString("vehicleId", vehicleId);
                // totalMobileUser is sent as a string here, while this fragment reads its own copy
                // with getInt.
                bundle.putString("totalMobileUser", String.valueOf(totalMobileUser));

                // Remove this edit fragment from the back stack so that pressing back does not return to it
                popFragmentBackStack(1);

                newFragment.setArguments(bundle);
                fragmentManager.beginTransaction()
                        .replace(R.id.frame_container, newFragment)
                        .addToBackStack("VehicleEditFragment")
                        .commit();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // One ProgressDialog is created here and reused by both background tasks.
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // requireLogin runs before the stored user details are read.
        sessionManager.requireLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // Retrieve passed data from previous fragment
        Bundle bundle = this.getArguments();
        fragmentFrom = bundle.getString("FRAGMENT_FROM");
        vehicleId = bundle.getString("vehicleId");
        parkingLot = bundle.getString("parkingLot");
        vehicleType = bundle.getString("vehicleType");
        vehicleNo = bundle.getString("vehicleNo");
        accessNo = bundle.getString("accessNo");
        usingLPR = bundle.getString("usingLPR");
        usingRFID = bundle.getString("usingRFID");
        usingBLE = bundle.getString("usingBLE");
        rfidNo = bundle.getString("rfidNo");
        enable = bundle.getString("enable");
        mobileUser = bundle.getString("mobileUser");
        // getInt returns 0 when the key is absent, which leaves no free slots for mobile users.
        totalMobileUser = bundle.getInt("totalMobileUser");
        Log.d(TAG, "bundle: " + bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_vehicle_edit, container, false);

        // The views must be bound first, because setListeners and displayAssignedUsers use the
        // view fields. fetchUnassignedUsers runs last and asynchronously, so its entries are added
        // after the existing users.
        initViews(view);
        setListeners();
        loadExistingUsers();
        fetchUnassignedUsers();

        return view;
    }

    /**
     * Shows one checkbox per residentList entry and edits the entries' assigned flags directly as
     * boxes are toggled. Select keeps the edits, and Cancel rolls them back using previousState.
     */
    public void showMobileAppUsersDialog()
    {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_mobile_app_users, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        // The dialog cannot be dismissed by tapping outside it, so it only closes through Select
        // or Cancel. Both clear every pending previousState.
        builder.setCancelable(false);

        LinearLayout usersParentLayout = view.findViewById(R.id.ll_users_parent);

        Button selectBtn = view.findViewById(R.id.btn_select);
        Button cancelBtn = view.findViewById(R.id.btn_cancel);
        LinearLayout layout_root = view.findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            selectBtn.setBackgroundResource(R.drawable.common_dialog_button_left);
            cancelBtn.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        usersParentLayout.removeAllViews();
        // The listeners capture this array so that any toggle can enable or disable every other
        // row.
        CheckBox[] checkBoxes = new CheckBox[residentList.size()];

        for (int i = 0; i < residentList.size(); i++)
        {
            String residentId = residentList.get(i).get("residentId");
            String residentName = residentList.get(i).get("residentName");
            String assigned = residentList.get(i).get("assigned");
            String previousState = residentList.get(i).get("previousState");

            View userLayoutView = LayoutInflater.from(getContext()).inflate(R.layout.list_mobile_app_users, null);
            checkBoxes[i] = userLayoutView.findViewById(R.id.chk_user);
            checkBoxes[i].setText(residentName);
            // The initial state is set before the listener is attached, so it does not change
            // availableCount.
            checkBoxes[i].setChecked(assigned.equalsIgnoreCase("Y"));

            // The loop index is copied to a local because the anonymous listener can only capture
            // effectively final locals.
            int position = i;

            checkBoxes[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                {
                    try
                    {
                        if (isChecked)
                        {
                            // Cancel restores availableCount to its value from when the dialog
                            // opened, along with the assigned and previousState entries.
                            availableCount--;

                            // Previous state
                            if (residentList.get(position).get("previousState").equalsIgnoreCase(""))
                                residentList.get(position).put("previousState", residentList.get(position).get("assigned"));
                            // Current state
                            residentList.get(position).put("assigned", "Y");

                            for (int i = 0; i < residentList.size(); i++)
                            {
                                // Disable checkboxes which are empty if the available count is already 0
                                if (availableCount <= 0 && !checkBoxes[i].isChecked())
                                {
                                    checkBoxes[i].setEnabled(false);
                                }
                            }
                        } else
                        {
                            availableCount++;

                            // Previous state
                            if (residentList.get(position).get("previousState").equalsIgnoreCase(""))
                                residentList.get(position).put("previousState", residentList.get(position).get("assigned"));
                            // Current state
                            residentList.get(position).put("assigned", "N");

                            for (int i = 0; i < residentList.size(); i++)
                            {
                                // Unchecking frees a slot, so unchecked boxes are enabled again
                                // while availableCount is above 0. For example, with
                                // totalMobileUser 2 and two boxes checked, availableCount is 0.
                                // Unchecking one raises it to 1, and the rest become selectable.
                                if (availableCount > 0 && !checkBoxes[i].isChecked())
                                {
                                    checkBoxes[i].setEnabled(true);
                                }
                            }
                        }
                    } catch (IndexOutOfBoundsException e)
                    {
                        // An out-of-range index is only printed, so the toggle is left partly
                        // applied.
                        e.printStackTrace();
                    }
                }
            });

            // When the dialog opens with no free slots, unchecked rows start disabled.
            if (!checkBoxes[i].isChecked() && availableCount <= 0)
            {
                checkBoxes[i].setEnabled(false);
            }

            usersParentLayout.addView(userLayoutView);
        }

        // This snapshot is taken after the rows are built, and the listeners have not run yet, so
        // it equals the count at the moment the dialog opened.
        final int initialAvailableCount = availableCount;

        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Configure back to previous state when cancel clicked
                for (int i = 0; i < residentList.size(); i++)
                {
                    // An entry with an empty previousState was not touched in this session and
                    // keeps its assigned value.
                    if (!residentList.get(i).get("previousState").equalsIgnoreCase(""))
                    {
                        residentList.get(i).put("assigned", residentList.get(i).get("previousState"));
                        residentList.get(i).put("previousState", "");
                    }
                }

                availableCount = initialAvailableCount;

                dialog.dismiss();
            }
        });

        selectBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                for (int i = 0; i < residentList.size(); i++)
                {
                    // Select confirms the edits by clearing previousState and keeping the new
                    // assigned values. A later Cancel therefore cannot roll them back.
                    if (!residentList.get(i).get("previousState").equalsIgnoreCase(""))
                    {
                        residentList.get(i).put("previousState", "");
                    }
                }

                // Reload checked users into list upon selection of data in the dialog
                displayAssignedUsers();

                dialog.dismiss();

            }
        });

    }

    /**
     * Turns the mobileUser JSON into residentList entries, sets availableCount from the slot
     * limit, and shows the assigned users.
     */
    public void loadExistingUsers()
    {
        // Populate the existing users if there's any
        if (mobileUser != null)
        {
            try
            {
                // A JSONException is only logged. If the text fails to parse, availableCount keeps
                // its previous value. If one object fails partway through, the entries added
                // before it remain.
                JSONArray jsonArray = new JSONArray(mobileUser);

                // To set the available count to display
                availableCount = totalMobileUser - jsonArray.length();

                Log.d(TAG, "display availablecount: " + availableCount);

                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String residentId = jsonObject.getString("residentId");
                    String residentName = jsonObject.getString("residentName");

                    HashMap<Object, String> residentListMap = new HashMap<>();
                    residentListMap.put("residentId", residentId);
                    residentListMap.put("residentName", residentName);
                    // Mode "delete" marks a user already linked to the vehicle. Save reports such
                    // a user only if it is later unassigned.
                    residentListMap.put("mode", "delete");
                    residentListMap.put("assigned", "Y");

                    // For temporary storage purpose, because the checkbox could be unchecked to escape from the action
                    residentListMap.put("previousState", "");

                    residentList.add(residentListMap);
                }
            } catch (JSONException e)
            {
                Log.d(TAG, "json error: " + e.getMessage());
            }
        } else
        {
            // With no existing users, every slot is free.
            availableCount = totalMobileUser;
        }
        // Load the checked users into residential list
        displayAssignedUsers();
    }

    public void setListeners()
    {
        navigateBackButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // FragmentManager and pop back step to the previous fragment
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // popBackStack is asynchronous; the previous fragment returns after the
                // transaction runs.
                fragmentManager.popBackStack();
            }
        });

        addUserImage.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                showMobileAppUsersDialog();
            }

        });

        // Builds the add and delete id lists from residentList and sends them with the switch
        // state.
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                String residentId;

                addList.clear();
                deleteList.clear();

                for (int i = 0; i < residentList.size(); i++)
                {
                    residentId = residentList.get(i).get("residentId");
                    String mode = residentList.get(i).get("mode");
                    String assigned = residentList.get(i).get("assigned");

                    // Only changed entries are sent. For example, if existing user A is unchecked
                    // and fetched user B is checked, deleteList is [A] and addList is [B]. An
                    // existing user left checked, or a fetched user left unchecked, goes in
                    // neither list.
                    if (mode.equalsIgnoreCase("delete"))
                    {
                        if (assigned.equalsIgnoreCase("N"))
                        {
                            // addList and deleteList are fields and are cleared at the start of
                            // each save.
                            deleteList.add(residentId);
                        }
                    }

                    if (mode.equalsIgnoreCase("add"))
                    {
                        if (assigned.equalsIgnoreCase("Y"))
                        {
                            addList.add(residentId);
                        }
                    }
                }

                Log.d(TAG, "ble: " + usingBLE + " " + addList + " " + deleteList);

                // This local shadows the mobileUser field, so the original JSON is not changed.
                String mobileUser = "";
                String mobileUser2 = "";
                String enableText = "";

                if (enableSwitch.isChecked())
                {
                    enableText = "Y";
                } else
                {
                    enableText = "N";
                }

                // Joins ids with commas and no trailing comma. For example, [12, 15] becomes
                // "12,15", and an empty list gives "".
                for (int i = 0; i < addList.size(); i++)
                {
                    mobileUser += addList.get(i);

                    if (i != (addList.size() - 1))
                    {
                        mobileUser += ",";
                    }
                }

                for (int i = 0; i < deleteList.size(); i++)
                {
                    mobileUser2 += deleteList.get(i);

                    if (i != (deleteList.size() - 1))
                    {
                        mobileUser2 += ",";
                    }
                }

                Log.d(TAG, "addlist2: " + mobileUser);
                Log.d(TAG, "dellist2:" + mobileUser2);

                updateVehicle(vehicleId, enableText, mobileUser, mobileUser2);
            }

        });
    }

    public void initViews(View view)
    {
        usersLayout = view.findViewById(R.id.ll_users);
        mobileAppUsersLayout = view.findViewById(R.id.ll_mobile_app_users);
        saveButton = view.findViewById(R.id.btn_save);
        hostNameText = view.findViewById(R.id.tv_host_name);
        navigateBackButton = view.findViewById(R.id.img_navigate_back);
        carPlateText = view.findViewById(R.id.tv_car_plate_no);
        vehicleTypeText = view.findViewById(R.id.tv_vehicle_type);
        parkingLotText = view.findViewById(R.id.tv_parking_lot_no);
        accessCardText = view.findViewById(R.id.tv_access_card);
        uhfStickerText = view.findViewById(R.id.tv_uhf_sticker_no);
        addUserImage = view.findViewById(R.id.img_add_user);
        enableSwitch = view.findViewById(R.id.sw_enable);


        // Display Parking Access
        hostNameText.setText(getResources().getString(R.string.txt_car_park_access));
        carPlateText.setText(vehicleNo);

        // A switch on a String throws if vehicleType is null. Any type not listed leaves the text
        // empty.
        switch (vehicleType)
        {
            case "CAR":
                vehicleTypeText.setText(getResources().getString(R.string.txt_car));
                break;
            case "VAN":
                vehicleTypeText.setText(getResources().getString(R.string.txt_van));
                break;
            case "LORRY":
                vehicleTypeText.setText(getResources().getString(R.string.txt_lorry));
                break;
            case "MOTORCYCLE":
                vehicleTypeText.setText(getResources().getString(R.string.txt_motorcycle));
                break;
            default:
                vehicleTypeText.setText("");
                break;
        }

        parkingLotText.setText(parkingLot);
        accessCardText.setText(accessNo);

        // The sticker row is made visible only when RFID is "Y"; otherwise it keeps its layout
        // visibility.
        if (usingRFID.equalsIgnoreCase("Y"))
        {
            uhfStickerText.setVisibility(View.VISIBLE);
            uhfStickerText.setText(rfidNo);
        }

        // Display the Mobile App Users Table
        if (usingBLE.equalsIgnoreCase("Y"))
        {
            mobileAppUsersLayout.setVisibility(View.VISIBLE);
        }

        // Comparing with "Y" first means a null enable value leaves the switch off.
        if ("Y".equals(enable))
        {
            enableSwitch.setChecked(true);
        } else
        {
            enableSwitch.setChecked(false);
        }

    }

    public void fetchUnassignedUsers()
    {
        // Both the network check and the device check must pass before the fetch starts. On either
        // failure, the shared progress dialog is dismissed and an error message is shown.
        if (CommonUtilities.isNetworkAvailable(getActivity()))
        {

            if (CommonUtilities.isDeviceCompatible())
            {
                new GetMyUnassignedBle2UserTask(unassignedUsersAction, token).execute();
                CommonUtilities.pendingLogout = false;

            } else
            {
                CommonUtilities.dismissProgressDialog();

                String sMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), sMessage, false);
            }
        } else
        {

            CommonUtilities.dismissProgressDialog();

            String sMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), sMessage, false);
        }
    }

    /**
     * Follows the same checks as fetchUnassignedUsers before starting the update task with the
     * prepared id lists.
     */
    public void updateVehicle(String vehicleId, String enable, String mobileUser, String mobileUser2)
    {
        if (CommonUtilities.isNetworkAvailable(getActivity()))
        {

            if (CommonUtilities.isDeviceCompatible())
            {
                new UpdateMyVehicleTask(updateVehicleAction, token, vehicleId, enable, mobileUser, mobileUser2).execute();
                CommonUtilities.pendingLogout = false;

            } else
            {
                CommonUtilities.dismissProgressDialog();

                String sMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), sMessage, false);
            }
        } else
        {

            CommonUtilities.dismissProgressDialog();

            String sMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), sMessage, false);
        }
    }

    /**
     * Rebuilds the read-only list of assigned users on the main screen from residentList.
     */
    public void displayAssignedUsers()
    {
        // Load the checked users into the residential list
        if (residentList.size() > 0)
        {
            usersLayout.removeAllViews();
            // Only the slots of assigned entries are filled; the rest of the array stays null.
            CheckBox[] checkBoxes = new CheckBox[residentList.size()];

            for (int i = 0; i < residentList.size(); i++)
            {
                String residentName = residentList.get(i).get("residentName");
                String assigned = residentList.get(i).get("assigned");

                if (assigned.equalsIgnoreCase("Y"))
                {
                    View userLayoutView = LayoutInflater.from(getContext()).inflate(R.layout.list_mobile_app_users, null);
                    checkBoxes[i] = userLayoutView.findViewById(R.id.chk_user);
                    checkBoxes[i].setText(residentName);
                    checkBoxes[i].setChecked(assigned.equalsIgnoreCase("Y"));
                    // These boxes are disabled because they only show the selection; changes are
                    // made through the dialog.
                    checkBoxes[i].setEnabled(false);

                    usersLayout.addView(userLayoutView);
                }
            }

            usersLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the users not yet linked to any vehicle and appends them to residentList as
     * unchecked "add" entries.
     */
    private class GetMyUnassignedBle2UserTask extends AsyncTask<Void, Void, Void>
    {

        WebService webService = new WebService();
        private final String action;
        private final String token;

        GetMyUnassignedBle2UserTask(String action, String token)
        {
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            // The window background is set before show, and the custom loading layout replaces the
            // default content after show.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sRequestType", "GET");

            // The response must contain a "success" key, because its string form is parsed into
            // isSuccess.
            response = webService.invokeProjectService(request);
            isSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (isSuccess)
            {
                // Successfully get data
                try
                {
                    // The only caller passes the unassignedUsersAction field itself, so this
                    // comparison holds.
                    if (action == unassignedUsersAction)
                    {
                        userArray = new JSONArray(response.get("data").toString());

                        for (int i = 0; i < userArray.length(); i++)
                        {
                            JSONObject jsonObject = userArray.getJSONObject(i);
                            String userId = jsonObject.getString("residentId");
                            String userName = jsonObject.getString("residentName");

                            HashMap<Object, String> unassignedUserListMap = new HashMap<>();
                            unassignedUserListMap.put("residentId", userId);
                            unassignedUserListMap.put("residentName", userName);
                            unassignedUserListMap.put("mode", "add");
                            unassignedUserListMap.put("assigned", "N");
                            unassignedUserListMap.put("previousState", "");

                            // Populate Into Resident List
                            residentList.add(unassignedUserListMap);
                        }
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else
            {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            progressDialog.dismiss();

            // The isAdded check skips UI work if the fragment has already left its activity. A
            // successful fetch needs no UI step here.
            if (isAdded())
            {
                if (isSuccess)
                {

                }
            }
        }
    }

    /**
     * Sends the enable flag and the add and delete id lists for one vehicle, then shows the
     * success dialog if the update succeeds.
     */
    private class UpdateMyVehicleTask extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String vehicleId;
        private final String enable;
        private final String addIds;
        private final String deleteIds;

        UpdateMyVehicleTask(String action, String token, String vehicleId, String enable, String addIds, String deleteIds)
        {
            this.action = action;
            this.token = token;
            this.vehicleId = vehicleId;
            this.enable = enable;
            this.addIds = addIds;
            this.deleteIds = deleteIds;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sRequestType", "GET");
            request.put("iVehicleId", vehicleId);
            request.put("sEnable", enable);
            // The id lists are sent as comma-separated strings, which may be empty, under the
            // arr-prefixed keys.
            request.put("arrAddResidentId", addIds);
            request.put("arrDeleteResidentId", deleteIds);
            response = webService.invokeProjectService(request);
            isSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            progressDialog.dismiss();

            // showSuccessDialog needs the activity, so it runs only while the fragment is
            // attached. A failed update closes the progress dialog with no message.
            if (isAdded())
            {
                if (isSuccess)
                {
                    showSuccessDialog();
                }
            }
        }
    }
}
