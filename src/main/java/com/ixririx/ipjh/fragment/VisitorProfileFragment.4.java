package com.ixririx.ipjh.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import blefactory.BleManagerProvider;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.BLE_lift.BleEncryptUtils;
import com.ixririx.ipjh.adapter.DoorAccessNearbyDeviceAdapter;
import com.ixririx.ipjh.doorAccessBt.BioBTGattAttributes;
import com.ixririx.ipjh.doorAccessBt.BluetoothManagerBLE;
import com.ixririx.ipjh.doorAccessBt.IX8ConnectAsyncTask;
import com.ixririx.ipjh.doorAccessBt.MA300ConnectAsyncTask;
import com.ixririx.ipjh.doorAccessBt.ZKBluetoothDevice;
import com.ixririx.ipjh.doorAccessBt.ZkBtDeviceType;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SendPushNotification;
import com.ixririx.ipjh.utils.SessionManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class VisitorProfileFragment extends Fragment {

    private SharedPreferences prefs;
    private SendPushNotification pushNotifier;
    private String sessionToken = "";
    private String userId = "";
    private String userRole = "";
    private String condoId, companyId;
    private String visitorId;
    HashMap<String, Object> response;

    private ArrayList<HashMap<String, Object>> visitorRecords = new ArrayList<>();

    private ImageView iconView;
    private TextView statusView;

    private AlertDialog dialog;
    private SessionManager sessionManager;
    private AccountSettingManager accountSettingManager;
    private boolean actionsEnabled = true;
    private String checkOutRemark;

    // For door access (bt)
    private String deviceAddress;
    private String deviceAddress2;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;
    private List<Integer> foundRssiValues;
    private List<byte[]> packets;
    private List<ScanResult> scanResults;

    private Handler scanHandler;
    private boolean isScanning;

    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback scanCallback;

    private BluetoothManagerBLE bluetoothManager2;
    private DoorAccessNearbyDeviceAdapter nearbyDeviceAdapter;
    public static ZKBluetoothDevice connectedDevice;
    private ControlFrgHandler controlHandler;
    private String caller;
    private String companyText;

    private String[] permission;

    private String logTag = "VisitorProfileFragment";
    private String hundredsCounterText = null;
    private BleEncryptUtils bleEncryptUtils;
    private String deviceKey;
    private String action;
    private String dialogAction;
    private String visitorName;
    private String getVisitorAction = "getVisitor2";
    private String targetDeviceType;
    private String checkInAction = "checkInVisitor2";
    private String adminApproveBlacklistAction = "ADMIN_APPROVE_BLACKLIST";
    private long connectTimeoutMillis = 5000L;
    private int scanRetries = 0;
    private boolean isConnected = false;
    private boolean isGattReceiverRegistered = false;
    private boolean isServiceBound = false;
    private boolean doorFound = false;
    private BluetoothManagerBLE.ConnectionLostListener connectionLostListener = new BluetoothManagerBLE.ConnectionLostListener() {

        @Override
        public void onConnectionLost() {

            Log.d(logTag, " control fragment update !");

            controlHandler.obtainMessage(888).sendToTarget();

        }
    };

    private ZkBtDeviceType deviceType;

    // Runs the interlinked door/lock action of each hardware record, or shows the matching dialog after the last record
    private void processVisitorActions() {

        // Each record drives its door or lock action as it is met; only the last record, when no
        // dialog is already showing, ends in a message dialog, so earlier non-matching records
        // fall through with continue and never reach showCommonDialog.
        for (int i = 0; i < visitorRecords.size(); i++) {

            HashMap<String, Object> record = visitorRecords.get(i);

            String interlinkAction = (String) record.get("action");
            String type = (String) record.get("type");
            String getInterlinkHardware = (String) record.get("macAddress");

            Log.d(logTag, "getInterlinkHardware: " + getInterlinkHardware);

            String deviceModel = (String) record.get("model");
            String deviceTitle = (String) record.get("name");
            String deviceToken = (String) record.get("pairingCode");
            String devicePassword = (String) record.get("password");
            String deviceName = (String) record.get("serialNo");

            String text = null;

            // action must be set before this runs; a null action throws here, and so do records
            // whose "action" or "type" is missing.
            if (action.equals("checkRemark")) {

                // A non-empty check-out remark selects the check-out interlink action; an empty or
                // null remark selects the check-in interlink action.
                if (checkOutRemark != null && !TextUtils.isEmpty(checkOutRemark)) {

                    if (interlinkAction.equals("CHECKOUT")) {

                        if (type.equals("BLE2")) {

                            targetDeviceType = "DOOR";
                            initBluetoothAndConnect(getInterlinkHardware);
                        }

                        else if (type.equals("SMART_LOCK")) {

                            targetDeviceType = "LOCK";
                            startBluetoothConnection(deviceName, deviceTitle, deviceToken, devicePassword);
                        }

                        continue;
                    }
                    else {

                        // dialog must already exist here; if it is null this throws. A showing
                        // dialog suppresses the remark prompt so two dialogs are not stacked.
                        if (dialog.isShowing()) {

                            continue;
                        }
                        else {

                            // Only the last record may set the prompt text, so the remark dialog
                            // appears at most once per pass.
                            if ((i == visitorRecords.size() - 1)) {

                                dialogAction = "remark";
                                Resources res = getActivity().getResources();
                                text = res.getText(R.string.txt_checkOut_remark).toString();

                            }
                            else {

                                continue;
                            }
                        }
                    }
                }
                else {

                    if (interlinkAction.equals("CHECKIN")) {

                        if (type.equals("BLE2")) {

                            targetDeviceType = "DOOR";
                            initBluetoothAndConnect(getInterlinkHardware);
                        }

                        else if (type.equals("SMART_LOCK")) {

                            targetDeviceType = "LOCK";
                            startBluetoothConnection(deviceName, deviceTitle, deviceToken, devicePassword);
                        }

                        continue;
                    }
                    else {

                        if (dialog.isShowing()) {

                            continue;
                        }
                        else {

                            if ((i == visitorRecords.size() - 1)) {

                                dialogAction = "remark";
                                Resources res = getActivity().getResources();
                                text = res.getText(R.string.txt_checkIn_remark).toString();

                            }
                            else {

                                continue;
                            }
                        }
                    }
                }
            }
            else { //check out

                // BLE2 records open a door by MAC address; any other type in this branch is
                // treated as a smart lock reached by serial number.
                if (type.equals("BLE2")) {

                    targetDeviceType = "DOOR";

                    if(interlinkAction.equals("CHECKOUT")) {

                        initBluetoothAndConnect(getInterlinkHardware);
                        continue;
                    }
                    else {

                        if (dialog.isShowing()) {

                            continue;
                        }
                        else {


                            if ((i == visitorRecords.size() - 1)) {

                                Resources res = getResources();
                                // visitorName must be loaded before this line; replace throws on a
                                // null replacement string.
                                text = res.getText(R.string.txt_visitor_checkedout_msg).toString().replace("[name]", visitorName);
                                dialogAction = "checkOut";
                            }
                            else {

                                continue;
                            }
                        }
                    }
                }

                else {

                    if(interlinkAction.equals("CHECKOUT")) {

                        targetDeviceType = "LOCK";
                        startBluetoothConnection(deviceName, deviceTitle, deviceToken, devicePassword);
                        continue;
                    }
                    else {

                        if (dialog.isShowing()) {

                            continue;
                        }
                        else {

                            if ((i == visitorRecords.size() - 1)) {

                                Resources res = getResources();
                                text = res.getText(R.string.txt_visitor_checkedout_msg).toString().replace("[name]", visitorName);
                                dialogAction = "checkOut";
                            }
                            else {

                                continue;
                            }
                        }
                    }
                }
            }

            // Reached only when text was set by the last record; with an empty record list this
            // loop never runs and no dialog is shown.
            showCommonDialog(text);

        }

    }

    private void loadVisitorProfile() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isDeviceCompatible()) {

                // refreshRequired is cleared as soon as the request is sent, not when it
                // completes.
                new getVisitorTask(getVisitorAction, sessionToken, visitorId).execute();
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

    private void handleCheckInResult(boolean isCheckInSuccess) {

        if (isCheckInSuccess) {

            // 6688 reports success now and 8787 follows five seconds later; the handler decides
            // what each code does.
            controlHandler.obtainMessage(6688).sendToTarget();

            Message msg = controlHandler.obtainMessage(8787);
            controlHandler.sendMessageDelayed(msg, 5000);

            dialog.dismiss();

            showCheckedOutDialog(visitorName);

        } else {

            // A failed check-in only posts -6688 and leaves the current dialog open.
            controlHandler.obtainMessage(-6688).sendToTarget();
        }
    }

    private void startGateSearch() {

        // Each gate search makes a new handler and new result lists, so nothing found in an
        // earlier search carries over.
        scanHandler = new Handler();
        foundRssiValues = new ArrayList<>();

        // API levels below 21 collect raw packets through the old LeScanCallback; 21 and above
        // collect ScanResult objects.
        if (Build.VERSION.SDK_INT < 21) {

            packets = new ArrayList<>();

        } else {

            scanResults = new ArrayList<>();
        }

        initScanCallbacks();

        //scans BLE devices and delivers result
        initLeScanner();

        // These flags are read by the timeout runnable posted in setScanning, so they must be set
        // before scanning starts.
        isConnected = false;
        isScanning = true;

        showStatusDialog("SEARCHING_GATE", deviceAddress);

        startHangTimer();
        setScanning(true);
    }

    private void startBluetoothConnection(String deviceName, String deviceTitle, String deviceToken, String devicePassword) {

        // 40 selects the manager kind handed back by the provider; the result is cast to
        // BluetoothManagerBLE.
        bluetoothManager2 = (BluetoothManagerBLE) BleManagerProvider.getManager(getActivity(), 40);
        // The connection-lost listener posts 888 to controlHandler, so controlHandler must exist
        // before any connection drops.
        bluetoothManager2.addConnectionLostListener(connectionLostListener);
        nearbyDeviceAdapter = new DoorAccessNearbyDeviceAdapter(getActivity());

        // With Bluetooth off, the connection-failed dialog is shown and no device routing happens.
        if (bluetoothManager2.isBluetoothEnabled()) {

            routeDeviceSelection(deviceName, deviceTitle, deviceToken, devicePassword);

        } else {

            showConnectionFailedDialog();
        }
    }

    private void connectDoorDevice() {

        // connectedDevice is static and must be set by a scan before this runs; the connect result
        // is passed to handleConnectResult on the main thread.
        IX8ConnectAsyncTask task = new IX8ConnectAsyncTask(getActivity(), connectedDevice) {

            @Override
            protected void onPostExecute(Boolean connResult) {

                super.onPostExecute(connResult);

                handleConnectResult(connResult);
            }
        };

        task.execute();
    }

    private void connectMa300Device(String password) {
        MA300ConnectAsyncTask task = new MA300ConnectAsyncTask(getActivity(), connectedDevice, password) {

            @Override
            protected void onPostExecute(Boolean connResult) {

                super.onPostExecute(connResult);

                handleConnectResult(connResult);
            }
        };

        task.execute();
    }

    /**
     * These four actions must match the names the GATT service broadcasts, or gattReceiver
     * receives nothing.
     */
    private static IntentFilter createGattIntentFilter() {

        IntentFilter filter = new IntentFilter();

        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");

        return filter;
    }

    private void callPhoneNumber(String username) {

        String phoneNumber = username;

        String posted_by = "tel:" + phoneNumber;

        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(posted_by));

        // ACTION_CALL places the call directly and needs the call-phone permission; the chooser
        // title is shown when no app can handle it.
        startActivity(Intent.createChooser(callIntent, getActivity().getResources().getString(R.string.txt_action_no_app)));

        // The flag marks that an external app was opened, so the host can tell this pause apart
        // from a normal one.
        CommonUtilities.externalActivityLaunched = true;
    }

    /**
     * Restores the values used by setScanning: no retries and a 5000 ms first scan period.
     */
    private void resetScanTimer() {

        scanRetries = 0;
        connectTimeoutMillis = 5000;
    }

    private void searchForDevice(String deviceName, String deviceTitle, String deviceToken, String devicePassword) {

        if (bluetoothManager2.isBluetoothEnabled()) {

            isConnected = false;

            showStatusDialog("SEARCHING", deviceTitle);

            nearbyDeviceAdapter.clearDevices();

            doorFound = false;

            //begin scan
            bluetoothManager2.startScanning(true, BioBTGattAttributes.SERVICE_UUIDS, new BluetoothManagerBLE.ConnScanCallback() {

                @Override
                public void onDeviceFound(ZKBluetoothDevice device) {

                    // Name source 1 is set only on API 21 and above before the name is compared.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        device.setNameSource(1);
                    }

                    // A device is matched by exact name equal to deviceName; getName returning
                    // null would throw here.
                    if (device.getName().equals(deviceName)) {

                        doorFound = true;

                        connectedDevice = device;
                        deviceAddress2 = device.getAddress();
                        deviceKey = connectedDevice.getName();

                        deviceType = connectedDevice.getDeviceType();

                        nearbyDeviceAdapter.addDevice(connectedDevice);

                        // An open connection is dropped before matching so the new device can be
                        // connected.
                        if (bluetoothManager2.isConnected()) {

                            bluetoothManager2.disconnect(true);
                        }

                        matchNearbyDevice(deviceName, deviceTitle, deviceToken, devicePassword);

                        // Scanning stops only after matching begins, so onScanFinished may still
                        // fire while a connection is in progress.
                        bluetoothManager2.stopScanning();
                    }
                }

                @Override
                public void onScanFinished() {

                    Log.d(logTag, "scan stop");

                    // -10 is posted on every scan end, before isConnected is checked.
                    controlHandler.obtainMessage(-10).sendToTarget();

                    if (isConnected) {

                        Log.d(logTag, "cancel searching");
                    } else {

                        if (isAdded()) {

                            // DOOR_NOT_FOUND is shown only when isAdded() holds and no device was added
                            // during this scan.
                            if (nearbyDeviceAdapter.getCount() == 0) {

                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }

                                showStatusDialog("DOOR_NOT_FOUND", deviceTitle);
                            }
                        }
                    }
                }
            });

        } else {

            showConnectionFailedDialog();
        }
    }

    private void setScanning(boolean enable) {

        if (enable) {

            Log.d(logTag, "scanning, scan period: " + connectTimeoutMillis);

            //Stops scanning after a pre-defined scan period.

            scanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // A match in the scan callbacks clears isScanning, which makes this timeout do
                    // nothing.
                    if (isScanning) {

                        if (scanRetries < 2) {

                            scanRetries++;
                            connectTimeoutMillis += 1000;

                            Log.d(logTag, "retry search count: " + scanRetries);

                            if (!isConnected) {

                                // The scan is stopped and then started again so the longer period
                                // takes effect; a connected device keeps its scan state.
                                setScanning(false);
                            }

                            setScanning(true);

                        } else {

                            if (!isConnected) {

                                setScanning(false);
                            }

                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            // Timers, counters, the receiver and the service binding are released
                            // before the not-found status is shown, so the next search starts
                            // fresh.
                            cancelHangTimer();
                            resetScanTimer();

                            // The flags guard against unregistering or unbinding twice, which
                            // would throw IllegalArgumentException.
                            if (isGattReceiverRegistered) {

                                Log.d(logTag, "unregister gatt from service connection timeout timer");
                                // getActivity() is null if the fragment has been detached when the
                                // timer fires.
                                getActivity().unregisterReceiver(gattReceiver);
                                isGattReceiverRegistered = false;
                            }

                            if (isServiceBound) {

                                Log.d(logTag, "unbind service from service connection timeout timer");
                                getActivity().unbindService(liftServiceConnection);
                                isServiceBound = false;
                            }

                            showStatusDialog("GATE_NOT_FOUND", deviceAddress);
                        }
                    }
                }
            }, connectTimeoutMillis);

            // isScanning is set after the timeout is posted; the runnable only reads it later, on
            // the same handler thread.
            isScanning = true;

            if (Build.VERSION.SDK_INT < 21) {

                bluetoothAdapter.startLeScan(leScanCallback);

            } else {
                //different way on start scan and device found

                if (leScanner != null) {

                    // leScanner is null when Bluetooth is off, and then no scan starts; the
                    // timeout still runs.
                    leScanner.startScan(scanFilters, scanSettings, scanCallback);
                }
            }

        } else {

            if (isScanning) {

                Log.d(logTag, "stop scanning");

                isScanning = false;

                // Stopping a scan while the adapter is off can throw, so the stop call is skipped
                // and only the flag is cleared.
                if (bluetoothAdapter.isEnabled()) {

                    if (Build.VERSION.SDK_INT < 21) {

                        bluetoothAdapter.stopLeScan(leScanCallback);
                    } else {

                        if (leScanner != null) {

                            leScanner.stopScan(scanCallback);
                        }
                    }
                }
            }
        }
    }

    private void initLeScanner() {

        if (Build.VERSION.SDK_INT >= 21) {

            leScanner = bluetoothAdapter.getBluetoothLeScanner();

            // Low latency scans most often, which finds the gate sooner at the cost of battery.
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            scanFilters = new ArrayList<>();

            // The filter matches only deviceAddress, so deviceAddress must be set before this
            // runs; the callbacks still compare the address.
            ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(deviceAddress).build();

            scanFilters.add(scanFilter);
        }
    }

    private void initScanCallbacks() {

        if (Build.VERSION.SDK_INT < 21) {

            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

                    // Stopping the scan before connecting avoids scanning and GATT connection
                    // running at the same time, and stops repeat callbacks from connecting twice.
                    if (device.getAddress().equals(deviceAddress)) {

                        Log.d(logTag, "device " + deviceAddress + " found");

                        setScanning(false);

                        connectBluetooth();
                    }
                }
            };

        } else {

            scanCallback = new ScanCallback() {

                @Override
                public void onScanResult(final int callbackType, final ScanResult result) {

                    if (result.getDevice().getAddress().equals(deviceAddress)) {

                        Log.d(logTag, "device " + deviceAddress + " found");

                        setScanning(false);

                        connectBluetooth();
                    }
                }

                // Batch results are not used; with the default report delay, results arrive
                // through onScanResult.
                @Override
                public void onBatchScanResults(List< ScanResult > results) {

                }

                @Override
                public void onScanFailed(int errorCode) {

                    Log.d(logTag, "Scan fail" + String.valueOf(errorCode));

                    // A scan failure after connecting is ignored; otherwise GATE_NOT_FOUND is
                    // shown only when isAdded() holds.
                    if (isConnected) {

                        Log.d(logTag, "cancel searching");
                    } else {

                        if (isAdded()) {

                            if (dialog != null && dialog.isShowing()) {

                                dialog.dismiss();
                            }

                            Log.d(logTag, "found not found: ");

                            showStatusDialog("GATE_NOT_FOUND", deviceAddress);
                        }
                    }
                }
            };
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity's MODE_PRIVATE constant is read through the instance and has the same value
        // as Context.MODE_PRIVATE.
        prefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);
        pushNotifier = new SendPushNotification();
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // The session fields are read only after requireLogin has run.
        sessionManager.requireLogin();

        HashMap< String, String > userDetails = sessionManager.getUserDetails();
        sessionToken = userDetails.get("token");
        userRole = userDetails.get("usertype");
        userId = userDetails.get("userid");
        condoId = userDetails.get("condoid");
        companyId = userDetails.get("companyid");

        Bundle arguments = getArguments();
        // The arguments must hold "caller" and "ID"; a fragment created without arguments throws
        // here.
        caller = arguments.getString("caller");
        visitorId = arguments.getString("ID");

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        // The interlinked hardware list from account settings replaces the empty list the field
        // started with.
        visitorRecords = accountSettingManager.getInterlinkedHardwares(getActivity());
        accountSettingManager.getAccountSettingsMap();

        // Permission checks apply only when enabled and loaded; an empty map leaves actions on. A
        // map without VISITOR_MANAGE_VISITOR throws.
        if (CommonUtilities.isSystemRoleLoaded && !CommonUtilities.systemRoleManagers.isEmpty()) {

            if (!CommonUtilities.systemRoleManagers.get("VISITOR_MANAGE_VISITOR").isAllowed()) {

                actionsEnabled = false;
            }
        }

        // The profile request starts in onCreate, before any views exist.
        loadVisitorProfile();

        bleEncryptUtils = new BleEncryptUtils();
    }

    public void showSoftKeyboard(View view) {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // SHOW_FORCED toggles the keyboard for the whole window; the view argument is not used.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_visitor_profile, container, false);
        bindViews(rootView);
        setClickListeners();

        FragmentManager fm = getActivity().getSupportFragmentManager();

        Log.d(logTag, "backStackCount: " + fm.getBackStackEntryCount());

        return rootView;
    }

    public void showNoPhotoDialog() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout layout = view.findViewById(R.id.layout_root);
        Button buttonOk = view.findViewById(R.id.btn_ok);
        TextView tvMsg = view.findViewById(R.id.tv_msg);
        ImageView imgIcon = view.findViewById(R.id.img_icon);

        // The rounded backgrounds are applied only on API 21 and above; older versions keep the
        // layout defaults.
        if (Build.VERSION.SDK_INT >= 21) {

            layout.setBackgroundResource(R.drawable.common_dialog);
            buttonOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {

            imgIcon.setImageResource(R.drawable.icon_alert);
            tvMsg.setText(getResources().getString(R.string.txt_no_photo_captured));
        } catch (Exception ex) {

            Log.e(logTag, "" + ex.getMessage());
        }

        // This replaces the shared dialog field, so checks in processVisitorActions then see this
        // dialog.
        dialog = builder.create();

        // A transparent window lets the layout's own rounded background show without the default
        // frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

            }
        });
    }

}
