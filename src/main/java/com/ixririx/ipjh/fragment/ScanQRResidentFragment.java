/*
 * Shows a scanned resident's photo, name and unit, and records a check-in or check-out with an
 * optional remark through a background web-service request. On success it shows a result dialog if
 * the account has no interlinked hardware. Otherwise processAccessRecords contacts each hardware
 * entry whose action matches the chosen one. A barrier gate is found by an LE scan for its stored
 * MAC, then reached by binding BLELiftService and listening for its GATT broadcasts, and an unlock
 * packet is written once the expected characteristic appears. A lock goes through a
 * BluetoothManagerBLE scan, a connect task for its type and BioBtBusiness.openDoor. All these
 * steps share one dialog field, the retry counters, two timers and the registered and bound flags,
 * so the paths that end a search dismiss the dialog, stop the timers and release what they hold.
 */
package com.ixririx.ipjh.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.BLE_lift.BLELiftService;
import com.ixririx.ipjh.BLE_lift.BleEncryptUtils;
import com.ixririx.ipjh.adapter.DoorAccessNearbyDeviceAdapter;
import com.ixririx.ipjh.doorAccessBt.BIOConnectAsyncTask;
import com.ixririx.ipjh.doorAccessBt.BioBTGattAttributes;
import com.ixririx.ipjh.doorAccessBt.BioBtBusiness;
import com.ixririx.ipjh.doorAccessBt.BluetoothManagerBLE;
import com.ixririx.ipjh.doorAccessBt.BtSwitchBusiness;
import com.ixririx.ipjh.doorAccessBt.IX8ConnectAsyncTask;
import com.ixririx.ipjh.doorAccessBt.MA300ConnectAsyncTask;
import com.ixririx.ipjh.doorAccessBt.OperateCallBack;
import com.ixririx.ipjh.doorAccessBt.ZKBluetoothDevice;
import com.ixririx.ipjh.doorAccessBt.ZkBtDeviceType;
import com.ixririx.ipjh.fragment.Security.SecurityHomeBottomMenuFragment;
import com.ixririx.ipjh.helper.CircleImageView;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DownloadProfilePhoto;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import com.loopj.android.http.RequestParams;

import blefactory.BleManagerProvider;

/**
 * Expects the arguments name, unit, gender, photo, residentId and propertyId; gender is read
 * whenever the photo URL is empty, so it must be present then. The host activity needs a support
 * FragmentManager and a view R.id.frame_container, which the dialogs' close buttons replace.
 */
public class ScanQRResidentFragment extends Fragment {

    View rootView;

    /**
     * checkAction holds "CHECKIN" or "CHECKOUT". The buttons set it before each submit, and the
     * task, processAccessRecords and the dialogs read it afterwards. Each dialog that shows a
     * check-in or check-out text rebuilds statusMessage.
     */
    private String token, residentId, propertyId, checkAction, fragmentFrom, photoUrl, residentName, unitName, gender, statusMessage;

    private ImageButton backBtn;
    private TextView nameText, unitText, countText;
    private EditText remarkText;
    private CircleImageView photoImageView;
    private Button checkInBtn, checkOutBtn;
    private ProgressBar progressBar;

    /**
     * CheckInOutResidentTask writes this on its background thread and onPostExecute reads it on
     * the UI thread; as a boxed Boolean it is null until the first response arrives.
     */
    Boolean success;

    /**
     * One instance lives as long as the fragment. Each task run puts the same six keys again, so a
     * later submit overwrites the earlier values rather than adding to them.
     */
    RequestParams requestParams = new RequestParams();
    JSONArray residentAccessListJson;
    /**
     * Raw response map from the web service; it must hold a "success" entry and, on success, a
     * "data" entry.
     */
    HashMap<String, Object> residentAccessMap;
    SessionManager sessionManager;
    private AccountSettingManager accountSettingManager;

    private BleEncryptUtils bleEncryptUtils;
    private BLELiftService mBLELiftService;
    /**
     * hangTimer caps a whole gate search at QR_DELAY_MILLIS, and connectTimer caps the GATT
     * connection at 5000 ms after the service is bound. Both are created on the main thread, so
     * their callbacks run there.
     */
    private CountDownTimer hangTimer = null, connectTimer = null;

    // isConnecting is true while the connect timer is ticking
    private boolean bluetoothConnected = false, isConnecting = false, smartDiscoverRegistered = false, isBound = false, isCancel = false, isDeviceFind = false;
    /**
     * Replaced on each startScanning; it carries the delayed retry runnables that toggleScan
     * posts.
     */
    private Handler mHandler;
    private BluetoothManager mBluetoothManager;
    /**
     * Set in initBluetooth. toggleScan and initScanSettings rely on it, so a gate search must go
     * through initBluetooth first.
     */
    private BluetoothAdapter mBluetoothAdapter;

    private List<ScanResult> scanResultList;
    private List<byte[]> scanRecordList;
    private List<Integer> rssiList;
    private BluetoothLeScanner scannerLe;
    private ScanSettings scanSettings;
    private List<ScanFilter> listFilter;
    private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private AlertDialog dialog;

    private BluetoothGattCharacteristic writeCharacteristic = null;
    private List<BluetoothGattCharacteristic> gattCharacteristics;
    /**
     * blunoAddress is the MAC of the gate being searched for; the scan callbacks match it and
     * BLELiftService.connect receives it. accessType is "DOOR" for a gate or "LOCK" for a lock,
     * and it picks the unlock button label.
     */
    private String blunoAddress, accessType;
    /**
     * Delay in ms before the next retry check. It starts at 5000 and grows by 1000 per retry, so
     * the three scan attempts last 5000, 6000 and 7000 ms, 18000 ms in all.
     */
    private long mPeriod = 5000;
    private int mRetryCount = 0;
    /**
     * True while a gate scan runs. Clearing it turns a pending retry runnable into a no-op, which
     * is how a found gate or a cancel stops the retries.
     */
    private boolean mScanning;
    /**
     * Each interlinked hardware entry is a map with the keys action, type, macAddress, model,
     * name, pairingCode, password and serialNo. onCreate replaces the list; an empty list means
     * check-in/out ends with a plain result dialog.
     */
    private ArrayList<HashMap<String, Object>> blueToothGateNameList = new ArrayList<>();
    private BluetoothManagerBLE bleManager;
    private DoorAccessNearbyDeviceAdapter deviceAdapter;
    private ZkBtDeviceType deviceType;

    private String deviceName, deviceId;
    /**
     * Static, so every instance shares it and it outlives this one. It is set when a lock is
     * matched and read by connectByType, the bio connect and the static ControlFrgHandler.
     */
    public static ZKBluetoothDevice scannedDevice;

    /**
     * Cap on one gate search: 24000 ms, which is 6000 ms more than the 18000 ms the three scan
     * attempts take.
     */
    private static final long QR_DELAY_MILLIS = 24000;

    /**
     * Sent as the sAction parameter of every check-in/out request.
     */
    private String apiMethod = "addResidentEntry";
    private boolean unlocking = false;

    /**
     * controller
     **/
    private ControlFrgHandler controlHandler;

    /**
     * Holds the fragment through a WeakReference, so a delayed message such as the 8787 posted
     * 5000 ms after a door opens neither keeps a gone fragment alive nor reaches it. Only the
     * codes -6688 and 8787 are handled.
     */
    private static class ControlFrgHandler extends Handler {
        private WeakReference<ScanQRResidentFragment> mFragReference;

        ControlFrgHandler(ScanQRResidentFragment fragment) {
            mFragReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Null once the fragment has been collected, in which case the message is dropped.
            ScanQRResidentFragment fragment = mFragReference.get();
            if (fragment != null) {
                switch (msg.what) {
                    // onDoorOpened sends this when the lock did not open.
                    case -6688:
                        fragment.onOpenFailed();
                        break;
                    // Sent 5000 ms after a door opened; it drops the lock link if it is still up.
                    case 8787:
                        if (scannedDevice != null) {
                            if (fragment.bleManager.isConnected()) {
                                fragment.bleManager.disconnect(true);
                            }
                        }
                        break;
                }
            }
        }
    }

    private BluetoothManagerBLE.ConnectionLostListener connectionLostListener = new BluetoothManagerBLE.ConnectionLostListener() {
        @Override
        public void onConnectionLost() {
            Log.d("ScanQRResidentFragment", " control fragment update !");
            controlHandler.obtainMessage(888).sendToTarget();
        }
    };

    /**
     * Result callback for the switch connect in connectBtSwitch. Every outcome goes to
     * onConnectFinished, which opens the door only on success.
     */
    private OperateCallBack operateCallBack = new OperateCallBack() {

        @Override
        public void onResult(boolean succeed) {
            onConnectFinished(succeed);
            if (succeed && bleManager.getConnectedDevice() != null) {
                switch (bleManager.getConnectedDevice().getDeviceType()) {
                    default:
                        break;
                }
            }
        }
    };

    /**
     * These are compared with UUID.toString(), which gives lowercase hex, so they must stay
     * lowercase to match the service and characteristic that onReceive looks for.
     */
    private static final String SERVICE_UUID = "ad11cf40-063f-11e5-be3e-0002a5d5c51b";
    private static final String CHAR_UUID = "bf3fbd80-063f-11e5-9e69-0002a5d5c503";

    public ScanQRResidentFragment() {
        // Required empty public constructor
    }

    /**
     * Runs before onCreateView, so the arguments and the hardware list are in place when bindViews
     * and the click handlers use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session token is sent with each check-in/out request.
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        token = sessionManager.getUserDetails().get("token");

        Bundle args = getArguments();
        // Without arguments every resident field stays null.
        if (args != null) {
            fragmentFrom = args.getString("FRAGMENT_FROM_ROOT");
            photoUrl = args.getString("photo");
            residentName = args.getString("name");
            unitName = args.getString("unit");
            gender = args.getString("gender");
            residentId = args.getString("residentId");
            propertyId = args.getString("propertyId");
        }

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        bleEncryptUtils = new BleEncryptUtils();
        // After a successful check-in/out, this list decides between a result dialog and
        // contacting hardware.
        blueToothGateNameList = accountSettingManager.getInterlinkedHardwares(getActivity());
        // Created once per fragment, so the lock callbacks can post to it at any later point.
        controlHandler = new ControlFrgHandler(ScanQRResidentFragment.this);

        // Pans the window rather than resizing it when the keyboard opens for the remark field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_qr_resident, container, false);

        // Views must be bound before the listeners are attached, because the listeners reach
        // through those fields.
        bindViews();
        setClickListeners();

        return rootView;
    }

    private void bindViews() {

        // buttons
        checkInBtn = (Button) rootView.findViewById(R.id.btn_in);
        checkOutBtn = (Button) rootView.findViewById(R.id.btn_out);

        remarkText = (EditText) rootView.findViewById(R.id.edt_scan_remark);
        backBtn = (ImageButton) rootView.findViewById(R.id.img_navigate_back);

        // imageview
        photoImageView = (CircleImageView) rootView.findViewById(R.id.img_photo);

        // textview
        nameText = (TextView) rootView.findViewById(R.id.tv_scanned_name);
        unitText = (TextView) rootView.findViewById(R.id.tv_scanned_unit);
        countText = (TextView) rootView.findViewById(R.id.txt_count);

        progressBar = (ProgressBar) rootView.findViewById(R.id.pBar);

        // null, the literal text "null" and blank all count as no photo. The default picture
        // follows gender, and only "F" in any case gives the female one: "f" is female, while "M",
        // "X" or "" are male.
        if (photoUrl == null || photoUrl.equals("null") || photoUrl.trim().equals("")) {
            progressBar.setVisibility(View.VISIBLE);
            photoImageView.setVisibility(View.GONE);
            if (gender.equalsIgnoreCase("M") || !gender.equalsIgnoreCase("F")) {
                photoImageView.setImageResource(R.drawable.default_photo_male_visitor);
            } else {
                photoImageView.setImageResource(R.drawable.default_photo_female_visitor);
            }
            // Shows the spinner for 1000 ms and then swaps in the default photo.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    photoImageView.setVisibility(View.VISIBLE);
                }
            }, 1000);
        } else {
            // With a real URL, the URL, gender, spinner and image view go to DownloadProfilePhoto.
            new DownloadProfilePhoto(photoUrl, gender, progressBar, photoImageView, "visitor").execute();
        }

        // put info into the views
        nameText.setText(residentName);
        unitText.setText(unitName);

        // Caps the remark at 100 characters; the counter below shows the current length, from 0 to
        // 100.
        remarkText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        remarkText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Closes the keyboard when the remark field loses focus.
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });
        remarkText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Counts the text after each edit, including pasted text that the length filter
                // has already cut.
                int length = editable.toString().length();
                countText.setText(String.valueOf(length));
            }
        });
    }

    private void setClickListeners() {

        checkInBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // checkAction is set before submitting, because the task's result handling and the
                // hardware matching read it afterwards.
                checkAction = "CHECKIN";
                submitCheckInOut();
            }
        });

        checkOutBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                checkAction = "CHECKOUT";
                submitCheckInOut();
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops only one entry, unlike the dialogs' close path, which clears the whole
                // stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Starts the request only when a network is available and the device is compatible; otherwise
     * it dismisses any progress dialog and shows the matching message. The remark is trimmed
     * first, so spaces alone send an empty remark.
     */
    public void submitCheckInOut() {

        String message;
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                String remark = remarkText.getText().toString().trim();
                // Argument order matters: apiMethod becomes sAction and checkAction becomes sType.
                new CheckInOutResidentTask(apiMethod, token, residentId, propertyId, checkAction, remark).execute();
                CommonUtilities.pendingLogout = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Pops back to and including the first back-stack entry, emptying the stack; it does nothing
     * when the stack is already empty.
     */
    private void popBackStack() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Sends one check-in/out request off the UI thread and, on success, either shows the result or
     * hands over to processAccessRecords. Results pass through the fragment's fields success and
     * residentAccessMap rather than the AsyncTask result.
     */
    private class CheckInOutResidentTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String actionType, token, residentId, propertyId, visitType, remark;

        CheckInOutResidentTask(String actionType, String token, String residentId, String propertyId, String visitType, String remark) {
            this.actionType = actionType;
            this.token = token;
            this.residentId = residentId;
            this.propertyId = propertyId;
            this.visitType = visitType;
            this.remark = remark;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String loadingText = getResources().getString(R.string.loading_progress);
            CommonUtilities.showLoadingDialog(getActivity(), loadingText);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The constructor arguments map onto the service's fields: actionType goes to sAction
            // and visitType (CHECKIN or CHECKOUT) goes to sType.
            requestParams.put("sAction", actionType);
            requestParams.put("sToken", token);
            requestParams.put("iResidentId", residentId);
            requestParams.put("iPropertyId", propertyId);
            requestParams.put("sType", visitType);
            requestParams.put("sRemark", remark);

            // call the web service
            residentAccessMap = webService.invokeProjectService(requestParams);
            // Boolean.parseBoolean gives true only for "true" in any case, so any other value,
            // such as "1", counts as a failure.
            success = Boolean.parseBoolean(residentAccessMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(residentAccessMap));
            if (success) {
                try {
                    // On a JSON error the previous array stays, and the check-in result still
                    // counts as success.
                    residentAccessListJson = new JSONArray(residentAccessMap.get("data").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ScanQRResidentFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("ScanQRResidentFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The loading dialog is dismissed even if the fragment has left, but the result is
            // acted on only while the fragment is still added.
            CommonUtilities.dismissProgressDialog();
            if (isAdded()) {

                Log.d("ScanQRResidentFragment", "status: " + success);

                // A failed request ends here with no message shown.
                if (success) {
                    // no interlinked hardware: only show the result
                    if (blueToothGateNameList.size() == 0) {
                        // Any action other than CHECKIN is reported as a check-out.
                        if (checkAction.equals("CHECKIN")) {
                            statusMessage = getResources().getString(R.string.txt_resident_checked_in);
                        } else {
                            statusMessage = getResources().getString(R.string.txt_resident_checked_out);
                        }
                        // Fills the [resident_name] placeholder of the string resource.
                        statusMessage = statusMessage.replace("[resident_name]", residentName);
                        showResultDialog(statusMessage);
                    } else {
                        // try connecting to gate
                        processAccessRecords();
                    }

                }
            }
        }
    }

    /**
     * Non-cancelable result dialog whose OK button leaves for SecurityHomeBottomMenuFragment. It
     * replaces the shared dialog field, so later paths that dismiss the dialog act on this one.
     */
    public void showResultDialog(String message) {

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.layout_root);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) view.findViewById(R.id.tv_msg);
        ImageView icon = (ImageView) view.findViewById(R.id.img_icon);

        // The rounded backgrounds are applied only from Lollipop on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            icon.setImageResource(R.drawable.dialog_icon_thick);
            tvMsg.setText(message);

        } catch (Exception e) {
            Log.e("ScanQRResidentFragment", "" + e.getMessage());
        }

        // The transparent window background lets the layout's own rounded background show.
        dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // pop
                Fragment fragment = new SecurityHomeBottomMenuFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                // Clears the back stack, then pops once more and replaces the container. Fragment
                // manager pops and commits are queued and run in order, so the new fragment lands
                // on an empty stack.
                popBackStack();

                // switch fragment
                Bundle bundle = new Bundle();
                // Tells the new fragment where it came from and to open tab index 1.
                bundle.putString("FRAGMENT_FROM", "ScanQRResidentFragment");
                bundle.putInt("PERVIOUS_TAB", 1);
                fragment.setArguments(bundle);

                getActivity().getSupportFragmentManager().popBackStack();

                fragmentManager.beginTransaction()
                        .replace(R.id.frame_container, fragment)
                        .hide(ScanQRResidentFragment.this)
                        .commit();
            }
        });
    }

    /**
     * Two-button dialog shown after a hardware attempt, whether it succeeded or failed. One button
     * retries the unlock; the other closes this screen the same way the result dialog does.
     */
    public void showUnlockDialog(final String residentName) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder alertDialogBuilde = new AlertDialog.Builder(getActivity());
        alertDialogBuilde.setView(view);
        alertDialogBuilde.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.layout_root);
        Button btnCheckIn = (Button) view.findViewById(R.id.btn_negative);
        Button btnUnlock = (Button) view.findViewById(R.id.btn_positive);
        TextView tvMsg = (TextView) view.findViewById(R.id.tv_msg);
        ImageView icon = (ImageView) view.findViewById(R.id.img_icon);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            btnUnlock.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnCheckIn.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {
            icon.setImageResource(R.drawable.dialog_icon_thick);
            // processAccessRecords sets accessType before any hardware path runs. "DOOR" labels
            // the button for a gate, and any other value labels it for a lock reader.
            String unlockText = accessType.equals("DOOR") ? getActivity().getResources().getString(R.string.txt_action_unlock_gate)
                    : getActivity().getResources().getString(R.string.txt_action_unlock_lockReader);

            btnUnlock.setText(unlockText);

            btnCheckIn.setText(getResources().getString(R.string.txt_close));

            // Any action other than CHECKOUT reads as a check-in.
            if (checkAction.equals("CHECKOUT")) {
                statusMessage = getResources().getString(R.string.txt_resident_checked_out).replace("[resident_name]", residentName);
            } else {
                statusMessage = getResources().getString(R.string.txt_resident_checked_in).replace("[resident_name]", residentName);
            }
            tvMsg.setText(statusMessage);

        } catch (Exception e) {
            Log.e("ScanQRResidentFragment", "" + e.getMessage());
        }

        dialog = alertDialogBuilde.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        btnUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The receiver is registered and the service bound from connectGattService until a
                // timer or a disconnect releases them, for example for 1000 ms after an unlock
                // write. A retry during that time is refused with a toast.
                if (smartDiscoverRegistered && isBound) {
                    Toast.makeText(getActivity(), "Gate is still open, please wait for a few seconds before trying again", Toast.LENGTH_LONG).show();
                } else {

                    // A retry runs processAccessRecords again over the whole hardware list, so
                    // every matching gate and lock is contacted again.
                    dialog.dismiss();

                    // connect to gate
                    processAccessRecords();
                }
            }
        });

        // The left button is labelled close, and it leaves the screen exactly as the result
        // dialog's OK does.
        btnCheckIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // pop
                Fragment fragment = new SecurityHomeBottomMenuFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                popBackStack();

                // switch fragment
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "ScanQRResidentFragment");
                bundle.putInt("PERVIOUS_TAB", 1);
                fragment.setArguments(bundle);

                getActivity().getSupportFragmentManager().popBackStack();

                fragmentManager.beginTransaction()
                        .replace(R.id.frame_container, fragment)
                        .hide(ScanQRResidentFragment.this)
                        .commit();
            }
        });
    }

    /**
     * Walks every interlinked hardware entry. An entry whose "action" matches the chosen
     * check-in/out is connected: "BLE2" entries as a barrier gate through BLELiftService, all
     * others as a lock through BluetoothManagerBLE. Entries that do not match only produce a
     * result dialog. Of several matching "BLE2" entries only the last is searched for, as each
     * gate search ends the one before (see startScanning).
     */
    private void processAccessRecords() {
        // Worked example with checkAction CHECKIN and entries [BLE2 CHECKIN, lock CHECKOUT]. The
        // first entry starts a gate search, and its searching dialog is still showing when the
        // last, mismatched entry is reached, so no result dialog appears. When all entries are
        // mismatched, the last one shows the result dialog.
        for (int i = 0; i < blueToothGateNameList.size(); i++) {
            // Each entry must carry non-null "type" and "action" strings, because equals is called
            // on both.
            HashMap<String, Object> map = blueToothGateNameList.get(i);
            String checkInOutAction = (String) map.get("action");
            String hwType = (String) map.get("type");
            String gateAdd = (String) map.get("macAddress");
            Log.d("ScanQRResidentFragment", "getInterlinkHardware: " + gateAdd);
            String deviceModel = (String) map.get("model");
            String deviceName = (String) map.get("name");
            String pairingCode = (String) map.get("pairingCode");
            String activationPassword = (String) map.get("password");
            String serialNo = (String) map.get("serialNo");

            // Only "BLE2" is a barrier gate; every other type goes to the lock path.
            if (hwType.equals("BLE2")) {   // barrier gate
                // An entry's action names the direction it serves, and the hardware is contacted
                // only when it equals the chosen checkAction.
                if (checkInOutAction.equals("CHECKOUT")) {   // checkout
                    if (checkAction.equals("CHECKOUT")) {        // checkout
                        accessType = "DOOR";
                        initBluetooth(gateAdd);
                    } else {                                     // checkin
                        // The result dialog is shown only from the last entry and only when no
                        // other dialog is on screen, so a running search dialog is not covered.
                        if (dialog != null) {
                            if (!dialog.isShowing() && i == blueToothGateNameList.size() - 1) {
                                statusMessage = getResources().getString(R.string.txt_resident_checked_in);
                                statusMessage = statusMessage.replace("[resident_name]", residentName);
                                showResultDialog(statusMessage);
                            }
                        } else {
                            if (i == blueToothGateNameList.size() - 1) {
                                statusMessage = getResources().getString(R.string.txt_resident_checked_in);
                                statusMessage = statusMessage.replace("[resident_name]", residentName);
                                showResultDialog(statusMessage);
                            }
                        }
                    }
                } else {                                         // checkin
                    if (checkAction.equals("CHECKIN")) {         // checkin
                        accessType = "DOOR";
                        initBluetooth(gateAdd);
                    } else { // checkout
                        if (dialog != null) {
                            if (!dialog.isShowing() && i == blueToothGateNameList.size() - 1) {
                                statusMessage = getResources().getString(R.string.txt_resident_checked_out);
                                statusMessage = statusMessage.replace("[resident_name]", residentName);
                                showResultDialog(statusMessage);
                            }
                        } else {
                            if (i == blueToothGateNameList.size() - 1) {
                                statusMessage = getResources().getString(R.string.txt_resident_checked_out);
                                statusMessage = statusMessage.replace("[resident_name]", residentName);
                                showResultDialog(statusMessage);
                            }
                        }
                    }
                }
            } else {    // lock
                // Locks follow the same matching rule, with accessType LOCK and the lock's serial
                // number, name, pairing code and password.
                if (checkInOutAction.equals("CHECKOUT")) {
                    if (checkAction.equals("CHECKOUT")) {
                        accessType = "LOCK";
                        connectLockDevice(serialNo, deviceName, pairingCode, activationPassword);
                    } else {
                        if (dialog != null) {
                            if (!dialog.isShowing() && i == blueToothGateNameList.size() - 1) {
                                statusMessage = getResources().getString(R.string.txt_resident_checked_in);
                                statusMessage = statusMessage.replace("[resident_name]", residentName);
                                showResultDialog(statusMessage);
                            }
                        } else {
                            if (i == blueToothGateNameList.size() - 1) {
                                statusMessage = getResources().getString(R.string.txt_resident_checked_in);
                                statusMessage = statusMessage.replace("[resident_name]", residentName);
                                showResultDialog(statusMessage);
                            }
                        }
                    }
                } else {
                    if (checkAction.equals("CHECKIN")) {
                        accessType = "LOCK";
                        connectLockDevice(serialNo, deviceName, pairingCode, activationPassword);
                    } else {
                        if (dialog != null) {
                            if (!dialog.isShowing() && i == blueToothGateNameList.size() - 1) {
                                statusMessage = getResources().getString(R.string.txt_resident_checked_out);
                                statusMessage = statusMessage.replace("[resident_name]", residentName);
                                showResultDialog(statusMessage);
                            }
                        } else {
                            if (i == blueToothGateNameList.size() - 1) {
                                statusMessage = getResources().getString(R.string.txt_resident_checked_out);
                                statusMessage = statusMessage.replace("[resident_name]", residentName);
                                showResultDialog(statusMessage);
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Without an adapter only a toast is shown. With Bluetooth off, the Bluetooth-off dialog
     * appears, and its button leads to the unlock dialog for a retry. The search starts only with
     * Bluetooth on.
     */
    private void initBluetooth(String mac) {
        mBluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
            return;
        }

        if (mBluetoothAdapter.isEnabled()) {
            // blunoAddress must be set before startScanning, because the scan filter, the
            // callbacks and the later connect all read it.
            blunoAddress = mac;
            // Seeds the packet builder with the gate's MAC; sendUnlockCommand later builds its
            // packet from this state.
            bleEncryptUtils.initWithMacAddress(mac);
            startScanning();

        } else {
            showBluetoothOffDialog();
        }
    }

    private void startScanning() {

        // Every interlinked gate of the chosen action starts a search, and all share these
        // fields: one still running for an earlier gate ends here (its scan, retries, hang timer
        // and dialog), so nothing of it is left to dismiss or tear down this one. A new Handler
        // on each attempt; retry runnables posted on the older one are removed first.
        toggleScan(false);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        cancelHangTimer();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        mHandler = new Handler();

        // Each search gets fresh lists; the older API keeps raw scan records and the newer one
        // keeps ScanResults.
        rssiList = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            scanRecordList = new ArrayList<>();
        } else {
            scanResultList = new ArrayList<>();
        }
        // Callbacks and settings are rebuilt before scanning, since the filter is bound to the
        // current blunoAddress.
        initScanCallbacks();
        initScanSettings();
        // A cancel from an earlier search must not silence this one's failure messages.
        isCancel = false;
        mScanning = true;

        // The searching dialog goes up first, so the hang timer and the retry path have a dialog
        // to dismiss.
        showScanDialog("SEARCHING_GATE", blunoAddress);
        startHangTimer();
        toggleScan(true);
    }

    /**
     * Before Lollipop the adapter scan has no filter, and the address check in onLeScan picks out
     * the gate. From Lollipop the ScanFilter already limits results to that address, and the check
     * repeats it.
     */
    private void initScanCallbacks() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
                    // Device addresses compare as exact strings. The stored MAC must therefore use
                    // the same uppercase, colon-separated form that BluetoothDevice reports. A gate
                    // heard once the screen is gone (recreated by a theme change) is not linked,
                    // as onScanFailed shows nothing then; the retries end that scan.
                    if (isAdded() && bluetoothDevice.getAddress().equals(blunoAddress)) {
                        Log.d("ScanQRResidentFragment", "device " + blunoAddress + " found");

                        // Stopping the scan also clears mScanning, so the pending retry runnable
                        // does nothing once the gate is heard.
                        toggleScan(false);

                        connectGattService();
                    }
                }
            };
        } else {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (isAdded() && result.getDevice().getAddress().equals(blunoAddress)) {
                        Log.d("ScanQRResidentFragment", "device " + blunoAddress + " found");

                        toggleScan(false);

                        connectGattService();
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {

                }

                @Override
                public void onScanFailed(int errorCode) {
                    // Only the newer API reports scan failures. The not-found dialog replaces the
                    // searching one, but the hang timer and any queued retry stay. A retry
                    // restarts the scan, since mScanning is still set.
                    Log.d("ScanQRResidentFragment", "Scan fail" + String.valueOf(errorCode));

                    if (isCancel) {
                        Log.d("ScanQRResidentFragment", "cancel searching");
                    } else {
                        if (isAdded()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            Log.d("ScanQRResidentFragment", "found not found: ");

                            showScanDialog("GATE_NOT_FOUND", blunoAddress);
                        }
                    }
                }
            };
        }
    }

    private void initScanSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // getBluetoothLeScanner returns null when Bluetooth is off; toggleScan then skips
            // starting and stopping the scan.
            scannerLe = mBluetoothAdapter.getBluetoothLeScanner();
            // Low-latency mode gives the quickest find while the searching dialog is up.
            scanSettings = new ScanSettings.Builder()

                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            //filter
            listFilter = new ArrayList<>();
            // Filters by the hardware address, which must be a valid uppercase MAC string;
            // otherwise build throws IllegalArgumentException.
            ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(blunoAddress).build();
            listFilter.add(scanFilter);
        }
    }

    /**
     * Ends a gate search that nothing else has finished within 24000 ms. It dismisses the dialog,
     * resets the retry state, releases the receiver and service binding if held, and shows a
     * failure toast. sendUnlockCommand, the retry and connect timeouts, and the dialog buttons
     * cancel it first.
     */
    private void startHangTimer() {
        Log.d("ScanQRResidentFragment", "hang period: " + QR_DELAY_MILLIS);

        hangTimer = new CountDownTimer(QR_DELAY_MILLIS, 1000) {

            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                // The scan itself is not stopped here; the retry runnable ends it.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // Resets the retry state so the next search starts again at 5000 ms.
                mRetryCount = 0;
                mPeriod = 5000;
                // The receiver and binding are tied to the activity, so releasing them waits for a
                // fragment that is still added.
                if (isAdded()) {
                    if (smartDiscoverRegistered) {
                        Log.d("ScanQRResidentFragment", "unregister gatt from bluetooth hang timer");
                        getActivity().unregisterReceiver(mSmartDiscoverReceiver);
                        smartDiscoverRegistered = false;
                    }

                    if (isBound) {
                        Log.d("ScanQRResidentFragment", "unbind service from bluetooth hang timer");
                        getActivity().unbindService(scanQRServiceConnection);
                        isBound = false;
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();

                }
            }
        }.start();
    }

    /**
     * Does nothing when no timer was started, and cancelling a finished timer has no effect.
     */
    private void cancelHangTimer() {
        Log.d("ScanQRResidentFragment", "cancel hang timer");
        if (hangTimer != null) {
            hangTimer.cancel();
        }
    }

    /**
     * Puts the retry state back to its start: 0 retries and 5000 ms.
     */
    private void resetRetry() {
        mRetryCount = 0;
        mPeriod = 5000;
    }

    // start or stop the LE scan for the gate; a running scan is retried twice before giving up
    private void toggleScan(boolean enable) {
        if (enable) {

            // Each start posts one check for mPeriod ms later. Trace from a fresh search: at 5000
            // ms comes retry 1 with period 6000. After 6000 more comes retry 2 with period 7000.
            // After 7000 more the count is 2, so the search gives up and shows the not-found
            // dialog, 18000 ms after it began.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (mScanning) {

                        if (mRetryCount < 2) {
                            mRetryCount++;
                            mPeriod += 1000;
                            Log.d("ScanQRResidentFragment", "retry search count: " + mRetryCount);
                            if (!isCancel) {
                                toggleScan(false);
                            }

                            // restart scanning
                            toggleScan(true);

                        } else {

                            // stop scanning
                            if (!isCancel) {
                                toggleScan(false);
                            }

                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            // Giving up cancels the hang timer, so its failure toast does not
                            // follow the not-found dialog.
                            cancelHangTimer();
                            resetRetry();

                            // The receiver and binding are released only if they are held.
                            // Unregistering a receiver that is not registered, or unbinding a
                            // service that is not bound, throws IllegalArgumentException. Both,
                            // and the dialog, wait for a screen still open, as in the hang
                            // timer (a theme change recreates it during the search).
                            if (isAdded()) {
                                if (smartDiscoverRegistered) {
                                    Log.d("ScanQRResidentFragment", "unregister gatt from service connection timeout timer");
                                    getActivity().unregisterReceiver(mSmartDiscoverReceiver);
                                    smartDiscoverRegistered = false;
                                }
                                if (isBound) {
                                    Log.d("ScanQRResidentFragment", "unbind service from service connection timeout timer");
                                    getActivity().unbindService(scanQRServiceConnection);
                                    isBound = false;
                                }

                                showScanDialog("GATE_NOT_FOUND", blunoAddress);
                            }
                        }
                    }
                }
            }, mPeriod);

            // Set before the scan starts, so a result arriving at once can stop it.
            mScanning = true;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.startLeScan(leScanCallback);
            } else {
                if (scannerLe != null) {
                    scannerLe.startScan(listFilter, scanSettings, scanCallback);
                }
            }

        } else {
            // A stop without a running scan does nothing, so repeated stops have no further
            // effect.
            if (mScanning) {
                Log.d("ScanQRResidentFragment", "stop scanning");
                mScanning = false;
                // With Bluetooth off the platform stop is skipped, but mScanning is still cleared.
                if (mBluetoothAdapter.isEnabled()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                        mBluetoothAdapter.stopLeScan(leScanCallback);
                    } else {
                        if (scannerLe != null) {
                            scannerLe.stopScan(scanCallback);
                        }
                    }
                }
            }
        }
    }

    // actions broadcast by BLELiftService
    private static IntentFilter createGattIntentFilter() {
        // These are the four actions BLELiftService broadcasts. onReceive compares against the
        // same strings, so both must change together.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Clears the per-connection state of any earlier gate attempt, then registers the receiver
     * before binding. The service's connect broadcasts start only after binding, so they find the
     * receiver in place.
     */
    private void connectGattService() {
        bluetoothConnected = false;
        isConnecting = false;
        isBound = false;
        smartDiscoverRegistered = false;
        connectTimer = null;
        writeCharacteristic = null;
        gattCharacteristics = null;
        Log.d("ScanQRResidentFragment", "trying to connect");

        if (!smartDiscoverRegistered) {
            Log.d("ScanQRResidentFragment", "register gatt");


            try {
                // Not exported on any API level: only this app's BLELiftService sends these
                // actions. From API 33 the flag is required; below it ContextCompat guards the
                // receiver with the app's own signature permission.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    ContextCompat.registerReceiver(getContext(), mSmartDiscoverReceiver, createGattIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
                } else {
                    ContextCompat.registerReceiver(getActivity(), mSmartDiscoverReceiver, createGattIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            smartDiscoverRegistered = true;
        }

        if (!isBound) {
            Log.d("ScanQRResidentFragment", "bind service");
            Intent intent = new Intent(getActivity(), BLELiftService.class);
            // BIND_AUTO_CREATE starts the service if needed. onServiceConnected follows
            // asynchronously on the main thread and starts the actual connect.
            getActivity().bindService(intent, scanQRServiceConnection, Context.BIND_AUTO_CREATE);
            isBound = true;
        }
    }

    // service binding
    private final ServiceConnection scanQRServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // LocalBinder hands back the service object itself, so calls go straight to it in this
            // process.
            mBLELiftService = ((BLELiftService.LocalBinder) service).getService();
            // If initialize returns false, the Bluetooth-off dialog takes the place of the
            // searching dialog.
            if (!mBLELiftService.initialize()) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                showBluetoothOffDialog();
            }

            // Automatically connects to the device upon successful start-up initialization.
            mBLELiftService.connect(blunoAddress);
            // Gives the GATT link 5000 ms to reach service discovery. CountDownTimer ticks once at
            // start, so isConnecting turns true almost at once and stays true until onFinish. A
            // discovery, or a disconnect outside that window, cancels the timer.
            connectTimer = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    isConnecting = true;
                }

                @Override
                public void onFinish() {

                    // Reached only when services were not discovered and the timer was not
                    // cancelled, so it ends the search as a failure.
                    isConnecting = false;
                    cancelHangTimer();
                    resetRetry();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    // A cancelled search shows no failure toast and no unlock dialog. Cleanup
                    // still runs, if the screen is still open (a cancelled search's unlock
                    // dialog can be closed, leaving it), as in the hang timer.
                    if (isAdded()) {
                        if (!isCancel) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                            showUnlockDialog(residentName);
                        }

                        if (smartDiscoverRegistered) {
                            Log.d("ScanQRResidentFragment", "unregister gatt");
                            getActivity().unregisterReceiver(mSmartDiscoverReceiver);
                            smartDiscoverRegistered = false;
                        }
                        if (isBound) {
                            Log.d("ScanQRResidentFragment", "unbind service");
                            getActivity().unbindService(scanQRServiceConnection);
                            isBound = false;
                        }
                    }
                }
            }.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called only when the service's process dies or the link breaks, not on
            // unbindService.
            mBLELiftService = null;
        }
    };

    //Handles various events fired by the Service.
    //ACTION_GATT_CONNECTED: connected to a GATT server.
    //ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    //ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    private final BroadcastReceiver mSmartDiscoverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A link that comes up or drops after the screen was left (a cancelled search's
            // connect goes on) is not handled, as the timers do nothing then.
            if (!isAdded()) {
                return;
            }
            // Only records the link; the cancel button reads this flag to decide whether to
            // disconnect.
            if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                Log.d("ScanQRResidentFragment", "connected");
                bluetoothConnected = true;
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {
                // A drop during the 5000 ms connect window releases the receiver and binding at
                // once. The connect timer still runs out and shows the failure toast and unlock
                // dialog.
                if (isConnecting) {
                    if (mBLELiftService != null) {
                        Log.d("ScanQRResidentFragment", "disconnected");
                        if (smartDiscoverRegistered) {
                            Log.d("ScanQRResidentFragment", "unregister gatt");
                            getActivity().unregisterReceiver(mSmartDiscoverReceiver);
                            smartDiscoverRegistered = false;
                        }
                        if (isBound) {
                            Log.d("ScanQRResidentFragment", "unbind service");
                            getActivity().unbindService(scanQRServiceConnection);
                            isBound = false;
                        }
                    }
                } else {
                    // A drop outside that window, for example after the unlock, stops the connect
                    // timer so it does not report a failure.
                    if (connectTimer != null) {
                        connectTimer.cancel();
                    }

                    bluetoothConnected = false;
                }
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {
                // Discovery ends the connect window. The first service with SERVICE_UUID is
                // searched for CHAR_UUID, and finding it writes the unlock packet. Otherwise
                // nothing is written and the hang timer ends the attempt.
                connectTimer.cancel();
                //list<BluetoothGattService>类型要素
                for (BluetoothGattService bluetoothGattService : mBLELiftService.getServices()) {
                    String bluetoothGattServiceUUID = bluetoothGattService.getUuid().toString();
                    if (bluetoothGattServiceUUID.equals(SERVICE_UUID)) {
                        gattCharacteristics = bluetoothGattService.getCharacteristics();
                        for (BluetoothGattCharacteristic bluetoothGattCharacteristic : gattCharacteristics) {
                            //Characteristic的每个要素
                            String characteristicUUID = bluetoothGattCharacteristic.getUuid().toString();
                            if (characteristicUUID.equals(CHAR_UUID)) {
                                Log.d("ScanQRResidentFragment", "gatt discovered");
                                // The characteristic is stored before sendUnlockCommand, which
                                // writes to it.
                                writeCharacteristic = bluetoothGattCharacteristic;
                                sendUnlockCommand();
                                return;
                            }
                        }
                        return;
                    }
                }
            }
        }
    };

    /**
     * Lock path: takes the BLE manager from BleManagerProvider and listens for lost connections.
     * It then looks for the lock, or shows the Bluetooth-off dialog.
     */
    private void connectLockDevice(String serialNo, String name, String pairingCode, String activationPassword) {

        bleManager = (BluetoothManagerBLE) BleManagerProvider.getManager(getActivity(), 40);
        bleManager.addConnectionLostListener(connectionLostListener);

        // A new adapter per attempt holds the locks this attempt's scan finds.
        deviceAdapter = new DoorAccessNearbyDeviceAdapter(getActivity());
        if (bleManager.isBluetoothEnabled()) {
            findDevice(serialNo, name, pairingCode, activationPassword);
        } else {
            showBluetoothOffDialog();
        }
    }

    /**
     * Devices already in the adapter are tried first; otherwise a scan starts.
     */
    private void findDevice(String serialNo, String name, String pairingCode, String activationPassword) {
        if (deviceAdapter.getCount() != 0) {
            connectKnownDevice(serialNo, name, pairingCode, activationPassword);
        } else {
            searchDevice(serialNo, name, pairingCode, activationPassword);
        }
    }

    // connect to an already listed device matching the serial number or the name
    private void connectKnownDevice(String serialNo, String deviceName, String pairingCode, String password) {
        boolean found = false;

        for (ZKBluetoothDevice device : deviceAdapter.getDevices()) {
            // The serial number is tried first over every listed device, then the configured name,
            // so a serial match wins even if another device carries the name.
            if (device.getName().equals(serialNo)) {
                scannedDevice = device;
                found = true;
                break;
            }
        }

        if (!found) {
            for (ZKBluetoothDevice device : deviceAdapter.getDevices()) {
                if (device.getName().equals(deviceName)) {
                    scannedDevice = device;
                    found = true;
                    break;
                }
            }
        }

        if (found) {
            deviceId = scannedDevice.getAddress();
            this.deviceName = scannedDevice.getName();
            deviceType = scannedDevice.getDeviceType();

            // If already linked to this lock, the door opens at once without reconnecting. If
            // linked to another device, that link is dropped, because connectByType refuses while
            // a device is connected.
            if (bleManager.isConnected()) {
                if (deviceId.equals(bleManager.getConnectedDevice().getAddress())) {
                    openDoor();
                    return;
                }
                bleManager.disconnect(true);
            }

            // connectByType reads the static scannedDevice set above.
            connectByType(pairingCode, password);

        } else {   // nothing is found
            searchDevice(serialNo, deviceName, pairingCode, password);
        }
    }

    private void connectByType(String pairingCode, String password) {
        // Skips when a device is still connected. The connecting flag set next is cleared in
        // onConnectFinished.
        if (bleManager.getConnectedDevice() != null) {
            return;
        }

        bleManager.setConnecting(true);
        // MA300, IX8 and BIO_SWITCH have their own connect; every other type goes through the bio
        // connect with pairing code and password.
        switch (scannedDevice.getDeviceType()) {
            case MA300:
                connectMa300Device(password);
                break;
            case IX8:
                connectIx8Device();
                break;
            case BIO_SWITCH:
                connectBtSwitch(password);
                break;
            default:
                connectBioDevice(pairingCode, password, scannedDevice);
                break;
        }
    }

    /**
     * Scans for devices advertising BioBTGattAttributes.SERVICE_UUID and picks the one whose name
     * equals the serial number; the configured name is not matched during the scan.
     */
    private void searchDevice(final String serialNo, final String deviceName, final String pairingCode, final String password) {
        if (bleManager.isBluetoothEnabled()) {
            isCancel = false;
            showScanDialog("SEARCHING", deviceName);

            deviceAdapter.clearDevices();
            isDeviceFind = false;

            bleManager.startScanning(true, BioBTGattAttributes.SERVICE_UUID, new BluetoothManagerBLE.ConnScanCallback() {

                @Override
                public void onDeviceFound(ZKBluetoothDevice device) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        device.setNameSource(1);

                    if (device.getName().equals(serialNo)) {
                        isDeviceFind = true;
                        scannedDevice = device;
                        deviceId = device.getAddress();
                        ScanQRResidentFragment.this.deviceName = scannedDevice.getName();
                        deviceType = scannedDevice.getDeviceType();

                        // Adding the device first lets connectKnownDevice find it by serial, so it
                        // connects instead of starting another search.
                        deviceAdapter.addDevice(scannedDevice);

                        if (bleManager.isConnected()) {
                            bleManager.disconnect(true);
                        }

                        connectKnownDevice(serialNo, deviceName, pairingCode, password);

                        // The scan is stopped after the connect has been started.
                        bleManager.stopScanning();
                    }
                }

                @Override
                public void onScanFinished() {
                    Log.d("ScanQRResidentFragment", "scan stop");
                    controlHandler.obtainMessage(-10).sendToTarget();
                    // A cancelled search ends without a message.
                    if (isCancel) {
                        Log.d("ScanQRResidentFragment", "cancel searching");
                    } else {
                        if (isAdded()) {
                            // The not-found dialog appears only when no device matched, since a
                            // match adds it to the adapter.
                            if (deviceAdapter.getCount() == 0) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }

                                showScanDialog("DOOR_NOT_FOUND", deviceName);
                            }
                        }
                    }
                }
            });
        } else {
            showBluetoothOffDialog();
        }
    }

    /**
     * Common end of every lock connect: clears the connecting flag and opens the door on success.
     * Nothing more is done here on failure.
     */
    private void onConnectFinished(boolean succeed) {
        bleManager.setConnecting(false);
        if (succeed) {
            openDoor();
        }
    }

    /**
     * Asks BioBtBusiness to open the connected lock and routes its result to onDoorOpened; with
     * Bluetooth off, the Bluetooth-off dialog appears instead.
     */
    private void openDoor() {
        if (bleManager.isBluetoothEnabled()) {
            BioBtBusiness.openDoor(getActivity(), 5, bleManager.getConnectedDevice(), new OperateCallBack() {

                @Override
                public void onResult(boolean succeed) {
                    onDoorOpened(succeed);
                }

            });
        } else {
            showBluetoothOffDialog();
        }
    }

    private void onDoorOpened(boolean succeed) {
        if (succeed) {
            controlHandler.obtainMessage(6688).sendToTarget();
            // The lock link is kept for 5000 ms after the door opens, then message 8787 drops it.
            controlHandler.sendMessageDelayed(controlHandler.obtainMessage(8787), 5000);

            // The searching dialog is closed and replaced by the unlock dialog, from which the
            // user may retry or close.
            dialog.dismiss();

            showUnlockDialog(residentName);

        } else {
            // A failure goes through the handler to onOpenFailed.
            controlHandler.obtainMessage(-6688).sendToTarget();
        }
    }

    private void connectIx8Device() {
        // Each connect task reports back in onPostExecute, on the main thread, after its own
        // handling.
        new IX8ConnectAsyncTask(getActivity(), scannedDevice) {

            @Override
            protected void onPostExecute(Boolean succeed) {
                super.onPostExecute(succeed);
                onConnectFinished(succeed);
            }
        }.execute();
    }

    private void connectMa300Device(String password) {
        new MA300ConnectAsyncTask(getActivity(), scannedDevice, password) {
            @Override
            protected void onPostExecute(Boolean succeed) {
                super.onPostExecute(succeed);
                onConnectFinished(succeed);
            }

        }.execute();
    }

    private void connectBioDevice(String pairingCode, String password, ZKBluetoothDevice scannedDevice) {
        new BIOConnectAsyncTask(getActivity(), scannedDevice, pairingCode, password,
                false, false) {
            @Override
            protected void onConnectFailed(ZKBluetoothDevice scannedDevice, int pairingCodeg, int passwordg) {
                super.onConnectFailed(scannedDevice, pairingCodeg, passwordg);
                if (pairingCodeg == passwordg) {
                    Log.d("ScanQRResidentFragment", "pairing fail");
                    if (ScanQRResidentFragment.this.dialog != null && ScanQRResidentFragment.this.dialog.isShowing()) {
                        ScanQRResidentFragment.this.dialog.dismiss();
                    }
                    Toast.makeText(ScanQRResidentFragment.this.getActivity(), ScanQRResidentFragment.this.getResources().getString(R.string.txt_pairing_fail), Toast.LENGTH_SHORT).show();
                } else {
                    Log.d("ScanQRResidentFragment", "connect fail");
                    if (ScanQRResidentFragment.this.dialog != null && ScanQRResidentFragment.this.dialog.isShowing()) {
                        ScanQRResidentFragment.this.dialog.dismiss();
                    }
                    Toast.makeText(ScanQRResidentFragment.this.getActivity(), ScanQRResidentFragment.this.getResources().getString(R.string.txt_connection_failed), Toast.LENGTH_SHORT).show();
                    showUnlockDialog(residentName);
                }
            }

            @Override
            protected void onPostExecute(Boolean succeed) {
                super.onPostExecute(succeed);
                onConnectFinished(succeed);
            }

        }.execute();
    }

    private void connectBtSwitch(String digitalPassword) {
        // The switch connect reports through operateCallBack, which calls onConnectFinished.
        BtSwitchBusiness.connect(getActivity(), scannedDevice, digitalPassword, operateCallBack);
    }

    /**
     * Single-button dialog for the search states SEARCHING, DOOR_NOT_FOUND, DENIED, SEARCHING_GATE
     * and GATE_NOT_FOUND, matched ignoring case. Any other type shows the layout's defaults.
     * Whatever the type, the button dismisses it and ends on the unlock dialog.
     */
    private void showScanDialog(String type, String switchName) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialogBuilde = new AlertDialog.Builder(getActivity());
        alertDialogBuilde.setView(view);
        alertDialogBuilde.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.layout_root);
        ImageView icon = (ImageView) view.findViewById(R.id.img_icon);
        final Button btnFirst = (Button) view.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) view.findViewById(R.id.tv_msg);

        btnFirst.setAllCaps(false);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            btnFirst.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            String btnText;
            if (type.equalsIgnoreCase("SEARCHING")) {

                icon.setImageResource(R.drawable.icn_more_door_access);
                tvMsg.setText(getResources().getString(R.string.txt_searching_for_door));
                btnText = getResources().getString(R.string.txt_action_cancel);
                btnFirst.setText(btnText);

            } else if (type.equalsIgnoreCase("DOOR_NOT_FOUND")) {

                icon.setImageResource(R.drawable.icon_alert);
                // switchName fills the [door_name] or [gate_name] placeholder; here it is the lock
                // name or the gate MAC.
                tvMsg.setText(getResources().getString(R.string.txt_door_not_found).replace("[door_name]", switchName));
                btnText = getResources().getString(R.string.txt_action_ok).toUpperCase();
                btnFirst.setText(btnText);
            } else if (type.equalsIgnoreCase("DENIED")) {
                icon.setImageResource(R.drawable.icon_alert);
                tvMsg.setText(getResources().getString(R.string.txt_access_denied));
                btnFirst.setText(getResources().getString(R.string.txt_action_back));
            } else if (type.equalsIgnoreCase("SEARCHING_GATE")) {

                icon.setImageResource(R.drawable.icn_more_door_access);
                tvMsg.setText(getResources().getString(R.string.txt_searching_barrier_gate));
                btnText = getResources().getString(R.string.txt_action_cancel);
                btnFirst.setText(btnText);

            } else if (type.equalsIgnoreCase("GATE_NOT_FOUND")) {

                icon.setImageResource(R.drawable.icon_alert);
                tvMsg.setText(getResources().getString(R.string.txt_barrier_gate_not_found).replace("[gate_name]", switchName));
                btnText = getResources().getString(R.string.txt_action_ok).toUpperCase();
                btnFirst.setText(btnText);
            }

        } catch (Exception e) {
            Log.e("ScanQRResidentFragment", "" + e.getMessage());
        }

        dialog = alertDialogBuilde.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Cancelling a lock search sets isCancel so onScanFinished stays silent, stops the
                // scan and drops any link already made.
                if (type.equalsIgnoreCase("SEARCHING")) {
                    if (bleManager != null) {
                        Log.d("ScanQRResidentFragment", "stop scan");
                        isCancel = true;
                        bleManager.stopScanning();
                        if (bleManager.isConnected()) {
                            bleManager.disconnect(true);
                        }
                    }
                } else if (type.equalsIgnoreCase("SEARCHING_GATE")) {
                    Log.d("ScanQRResidentFragment", "stop scan");

                    cancelHangTimer();
                    resetRetry();

                    if (bluetoothConnected) {
                        mBLELiftService.disconnect();
                        if (smartDiscoverRegistered) {
                            Log.d("ScanQRResidentFragment", "unregister gatt");
                            getActivity().unregisterReceiver(mSmartDiscoverReceiver);
                            smartDiscoverRegistered = false;
                        }
                        if (isBound) {
                            Log.d("ScanQRResidentFragment", "unbind service");
                            getActivity().unbindService(scanQRServiceConnection);
                            isBound = false;
                        }

                        if (connectTimer != null) {
                            connectTimer.cancel();
                        }
                    }

                    isCancel = true;
                    toggleScan(false);

                } else if (type.equalsIgnoreCase("GATE_NOT_FOUND")) {
                    cancelHangTimer();
                    resetRetry();
                }

                // Every button ends here, offering retry or close.
                showUnlockDialog(residentName);
            }
        });
    }

    /**
     * Ends the search (hang timer, retries, searching dialog), then writes the packet that
     * bleEncryptUtils builds for the gate MAC and shows the unlock dialog.
     */
    private void sendUnlockCommand() {
        unlocking = true;
        cancelHangTimer();
        resetRetry();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // onReceive stored writeCharacteristic just before this call.
        mBLELiftService.writeCharacteristic(writeCharacteristic, bleEncryptUtils.buildA16010Packet("1"));
        showUnlockDialog(residentName);

        // The receiver and binding are kept for 1000 ms after the write and then released, if the
        // screen is still open (closing the unlock dialog leaves it). While they are held, the
        // unlock button refuses a new attempt (see showUnlockDialog).
        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (isAdded()) {
                    if (smartDiscoverRegistered) {
                        Log.d("ScanQRResidentFragment", "unregister gatt");
                        getActivity().unregisterReceiver(mSmartDiscoverReceiver);
                        smartDiscoverRegistered = false;
                    }
                    if (isBound) {
                        Log.d("ScanQRResidentFragment", "unbind service");
                        getActivity().unbindService(scanQRServiceConnection);
                        isBound = false;
                    }
                }

                unlocking = false;
            }
        }.start();
    }

    /**
     * Shown when Bluetooth is off or a lock fails to open. Its button only leads to the unlock
     * dialog, from which the user retries.
     */
    private void showBluetoothOffDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common2, null);
        AlertDialog.Builder alertDialogBuilde = new AlertDialog.Builder(getActivity());
        alertDialogBuilde.setView(dialogView);
        alertDialogBuilde.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView icon = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button btnFirst = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView tvHeader = (TextView) dialogView.findViewById(R.id.tv_title);
        TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_msg);

        btnFirst.setAllCaps(false);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            btnFirst.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            String title;
            icon.setImageResource(R.drawable.icn_error);
            tvHeader.setTypeface(Typeface.DEFAULT_BOLD);
            title = getResources().getString(R.string.txt_connection_failed);
            tvHeader.setText(title);
            tvMsg.setText(getResources().getString(R.string.txt_make_sure_bt_on));
            btnFirst.setText(getResources().getString(R.string.txt_try_again));

        } catch (Exception e) {
            Log.e("ScanQRResidentFragment", "" + e.getMessage());
        }

        dialog = alertDialogBuilde.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                showUnlockDialog(residentName);
            }
        });
    }

    /**
     * Closes the soft keyboard for the window holding the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Replaces whatever dialog is showing with the Bluetooth-off dialog.
     */
    public void onOpenFailed() {
        Log.d("ScanQRResidentFragment", "open door failed");
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        showBluetoothOffDialog();
    }

}
