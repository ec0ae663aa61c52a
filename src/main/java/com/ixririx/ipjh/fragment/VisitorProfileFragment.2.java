package com.ixririx.ipjh.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.ixririx.ipjh.BLE_lift.BLELiftService;
import com.ixririx.ipjh.BLE_lift.BleEncryptUtils;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.ShowImageByUrlActivity;
import com.ixririx.ipjh.adapter.DoorAccessNearbyDeviceAdapter;
import com.ixririx.ipjh.doorAccessBt.BIOConnectAsyncTask;
import com.ixririx.ipjh.doorAccessBt.BioBtBusiness;
import com.ixririx.ipjh.doorAccessBt.BluetoothManagerBLE;
import com.ixririx.ipjh.doorAccessBt.BtSwitchBusiness;
import com.ixririx.ipjh.doorAccessBt.OperateCallBack;
import com.ixririx.ipjh.doorAccessBt.ZKBluetoothDevice;
import com.ixririx.ipjh.doorAccessBt.ZkBtDeviceType;
import com.ixririx.ipjh.utils.CommonUtilities;
import java.util.List;

public class VisitorProfileFragment extends Fragment {

    private String logTag = "VisitorProfileFragment";
    private String checkOutAction = "checkOutVisitor2";
    private String blacklistAction = "blacklistVisitor";
    private String checkInAction = "checkInVisitor2";
    private String checkInOutAction = "checkInOutVisitorSecondEntry";
    private String adminApproveBlacklistAction = "ADMIN_APPROVE_BLACKLIST";
    private String sessionToken = "", remark, visitorId, checkInRemark, checkInReference, checkOutRemark, blacklistReason, userRole = "", adminDecision = "", companyText, secondText, visitorName;
    private String[] reasonOptions;
    private ZkBtDeviceType deviceType;


    private TextView statusView;
    private AlertDialog confirmDialog, dialog;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGattCharacteristic gattCharacteristic = null;
    private BLELiftService liftService;
    private BleEncryptUtils bleEncryptUtils;
    private CountDownTimer connectTimer = null;
    private CountDownTimer hangTimer = null;

    private boolean isDisconnecting = false;

    private String deviceAddress;
    private String deviceAddress2;
    private String deviceName;

    private List<BluetoothGattCharacteristic> gattCharacteristics;
    private DoorAccessNearbyDeviceAdapter nearbyDeviceAdapter;
    private boolean gateConnected = false;
    private boolean isGattReceiverRegistered = false;
    private boolean isConnectedToDevice = false;
    private boolean isServiceBound = false;
    public static ZKBluetoothDevice connectedDevice;
    private BluetoothManagerBLE bluetoothManager2;
    private OperateCallBack operateCallback = new OperateCallBack() {
        @Override
        public void onResult(boolean success) {
            handleConnectResult(success);

            // This result is ignored, so the branch has no effect apart from the getter calls
            // themselves.
            if (success && bluetoothManager2.getConnectedDevice() != null) {
                bluetoothManager2.getConnectedDevice().getDeviceType().ordinal();
            }
        }
    };

    private void startHangTimer() {
        long duration = 24000;

        Log.d(logTag, "hang period: " + duration);

        // Counts down 24000 ms with 1000 ms ticks. If no disconnect cancels it first, onFinish
        // treats the connection attempt as failed.
        hangTimer = new CountDownTimer(duration, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // The scan timer is reset before the isAdded() check, so it is cleared even when
                // onFinish skips the teardown.
                resetScanTimer();

                if (isAdded()) {
                    // Unregistering depends on the flag because unregistering a receiver that is
                    // not registered throws. The flag is cleared right after, so a later teardown
                    // path will not unregister it again.
                    if (isGattReceiverRegistered) {
                        Log.d(logTag, "unregister gatt from bluetooth hang timer");
                        getActivity().unregisterReceiver(gattReceiver);
                        isGattReceiverRegistered = false;
                    }

                    // Unbinding is guarded the same way, since unbinding a connection that is not
                    // bound throws.
                    if (isServiceBound) {
                        Log.d(logTag, "unbind service from bluetooth hang timer");
                        getActivity().unbindService(liftServiceConnection);
                        isServiceBound = false;
                    }

                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }.start();
    }

    private void cancelHangTimer() {
        Log.d(logTag, "cancel hang timer");

        if (hangTimer != null) {
            hangTimer.cancel();
        }
    }

    /**
     * Clears every connection flag before starting, so the registration and bind guards below
     * always run. A second call without a disconnect in between registers the receiver and binds
     * the service again.
     */
    private void connectBluetooth() {
        connectTimer = null;
        gateConnected = false;
        isConnectedToDevice = false;
        isServiceBound = false;
        isGattReceiverRegistered = false;
        gattCharacteristic = null;
        gattCharacteristics = null;

        Log.d(logTag, "trying to connect");

        if (!isGattReceiverRegistered) {
            Log.d(logTag, "register gatt");
            getActivity().registerReceiver(gattReceiver, createGattIntentFilter());
            isGattReceiverRegistered = true;
        }

        if (!isServiceBound) {
            Log.d(logTag, "bind service");
            Intent gattServiceIntent = new Intent(getActivity(), BLELiftService.class);
            getActivity().bindService(gattServiceIntent, liftServiceConnection, Activity.BIND_AUTO_CREATE);
            isServiceBound = true;
        }

    }

    private void connectBioDevice(String key, String mac, ZKBluetoothDevice device) {
        new BIOConnectAsyncTask(getActivity(), device, key, mac, false, false) {
            @Override
            protected void onConnectFailed(ZKBluetoothDevice device, int type, int status) {
                super.onConnectFailed(device, type, status);
                // When type equals status, the failure is reported as a pairing failure. Any other
                // combination is treated as a connection failure and also shows the checked-out
                // dialog.
                if (type == status) {
                    Log.d(logTag, "pairing fail");
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_pairing_fail),
                            Toast.LENGTH_SHORT).show();

                } else {
                    Log.d(logTag, "connect fail");
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_failed),
                            Toast.LENGTH_SHORT).show();

                    showCheckedOutDialog(visitorName);
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                // Runs for both outcomes. It always clears the connecting flag, and only a success
                // moves on to verification.
                handleConnectResult(success);
            }
        }.execute();
    }

    private void disconnectBluetooth() {
        // Raised for the one-second grace period below and lowered only when that timer finishes.
        // It marks that a teardown is already in progress.
        isDisconnecting = true;

        // The hang timer is cancelled first so its failure path cannot run during this deliberate
        // disconnect.
        cancelHangTimer();
        resetScanTimer();

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Sends the "1" A16010 packet through the still-bound service. This write has to happen
        // before the unbind, which is delayed by one second below.
        liftService.writeCharacteristic(gattCharacteristic,
                bleEncryptUtils.buildA16010Packet("1"));

        showCheckedOutDialog(visitorName);

        // The one-second delay gives the write above time to go out before the receiver is
        // unregistered and the service unbound.
        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                if (isGattReceiverRegistered) {
                    Log.d(logTag, "unregister gatt");
                    getActivity().unregisterReceiver(gattReceiver);
                    isGattReceiverRegistered = false;
                }

                if (isServiceBound) {
                    Log.d(logTag, "unbind service");
                    getActivity().unbindService(liftServiceConnection);
                    isServiceBound = false;
                }

                isDisconnecting = false;
            }
        }.start();
    }

    private void showVisitorOptionsDialog() {
        final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        final View promptView = layoutInflater.inflate(R.layout.dialog_add_fav_contact_option, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setCancelable(true);

        Button btnAddNew, btnUpload;
        LinearLayout linearLayout;
        View viewLine;

        btnAddNew = (Button) promptView.findViewById(R.id.btn_add_new);
        btnUpload = (Button) promptView.findViewById(R.id.btn_update_existing);
        linearLayout = (LinearLayout) promptView.findViewById(R.id.ll_root);
        viewLine = (View) promptView.findViewById(R.id.view_line);

        if (Build.VERSION.SDK_INT >= 21) {
            linearLayout.setBackgroundResource(R.drawable.common_dialog);
            btnUpload.setBackgroundResource(R.drawable.common_dialog_button_white);
        }

        btnAddNew.setText(getActivity().getResources().getString(R.string.txt_view_id));

        // The null check and isEmpty together mean a non-empty check-out remark switches the
        // second button to the check-out action. Otherwise it offers a check-in remark.
        if (checkOutRemark != null && !TextUtils.isEmpty(checkOutRemark)) {
            btnUpload.setText(getActivity().getResources().getString(R.string.txt_action_check_out_remark));
        } else {
            btnUpload.setText(getActivity().getResources().getString(R.string.txt_action_check_in_remark));
        }

        // Any role not listed here leaves both the button and the divider line in their layout
        // default state.
        switch (userRole) {
            case "OWNER":
            case "COMMITTEE":
            case "STAFF": {
                btnAddNew.setVisibility(View.VISIBLE);
            }
            break;
            case "SECADMIN":
            case "SECGUARD":
            case "SECGUARDHS": {
                btnAddNew.setVisibility(View.GONE);
                viewLine.setVisibility(View.GONE);
            }
            break;

        }

        // create an alert dialog
        confirmDialog = alertDialogBuilder.create();
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        confirmDialog.show();

        btnAddNew.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                try {
                    // A photo URL that is null, empty, or the literal text "null" counts as having
                    // no photo.
                    if (companyText == null || companyText.equalsIgnoreCase("") || companyText.equals("null")) {
                        showNoPhotoDialog();
                    } else {
                        Intent showImageByUrlActivity = new Intent(getActivity(), ShowImageByUrlActivity.class);
                        showImageByUrlActivity.putExtra("url", companyText);
                        showImageByUrlActivity.putExtra("from", "vstPrfFrg");
                        startActivity(showImageByUrlActivity);
                        getActivity().overridePendingTransition(0, 0);
                    }
                    confirmDialog.dismiss();
                } catch (Exception e) {
                    Log.e(logTag, "Error : " + e.getMessage());
                }
            }
        });

        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The action is chosen by comparing the button's current label with the string
                // resource, so both labels must stay distinct.
                if (btnUpload.getText().equals(getActivity().getResources().getString(R.string.txt_action_check_out_remark))) {
                    submitCheckInOut("");
                } else {
                    showRemarkDialog();
                }

                confirmDialog.dismiss();
            }
        });
    }

    private void initBluetoothAndConnect(String deviceName) {
        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        //validate if device able to use bluetooth
        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth),
                    Toast.LENGTH_SHORT).show();
        } else if (!bluetoothAdapter.isEnabled()){
            showConnectionFailedDialog();
        } else {
            // The value passed in as the device name is stored and used as the MAC address for
            // encryption.
            deviceAddress = deviceName;
            bleEncryptUtils.initWithMacAddress(deviceName);
            startGateSearch();
        }
    }

    private void submitCheckInOut(String remark) {
        String type;

        // This matches the button labelling rule: a non-empty check-out remark sends CHECKOUT, and
        // anything else sends CHECKIN.
        if (checkOutRemark != null && !TextUtils.isEmpty(checkOutRemark)) {
            type = "CHECKOUT";
        } else {
            type = "CHECKIN";
        }

        new checkInOutTask(checkInOutAction, sessionToken, visitorId, type, remark, secondText).execute();
    }

    /**
     * Needs both available network and a compatible device. When either is missing, a connection
     * error is reported and no task starts.
     */
    private void submitCheckIn() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                //execute async task for check-in
                new checkInVisitorTask(checkInAction, sessionToken, visitorId, checkInReference, secondText).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
        }
    }

    private void submitCheckOut() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                //execute async task for check-out
                new checkOutVisitorTask(checkOutAction, sessionToken, visitorId, secondText).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
        }
    }

    private void submitBlacklistVisitor() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                //execute async task for blacklisting
                new blackListVisitorTask(blacklistAction, sessionToken, adminDecision, visitorId, secondText, blacklistReason).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
        }
    }

    private void handleConnectResult(boolean success) {
        // The connecting flag is cleared on every result, success or failure, so a new connection
        // attempt is allowed afterwards.
        bluetoothManager2.setConnecting(false);

        if (success) {
            verifyBioDevice();
        }
    }

    private void verifyBioDevice() {
        if (bluetoothManager2.isBluetoothEnabled()) {
            // Runs operation 5 on the currently connected device, and the outcome goes to
            // handleCheckInResult.
            BioBtBusiness.operate(getActivity(), 5, bluetoothManager2
                            .getConnectedDevice(),
                    new OperateCallBack() {
                        @Override
                        public void onResult(boolean success) {
                            handleCheckInResult(success);
                        }
                    });
        } else {
            showConnectionFailedDialog();
        }
    }

    private void routeDeviceSelection(String primaryName, String secondaryName, String key, String mac) {
        // With an empty nearby list, the code goes straight to a search instead of trying to
        // match.
        if (nearbyDeviceAdapter.getCount() != 0) {
            matchNearbyDevice(primaryName, secondaryName, key, mac);
        } else {
            searchForDevice(primaryName, secondaryName, key, mac);
        }
    }

    private void matchNearbyDevice(String primaryName, String secondaryName, String key, String mac) {
        boolean isConnectDevice = false;

        // An exact name match on the primary name wins. The secondary name is tried only when no
        // device matches the primary. Among duplicate names, the first one in the list is used.
        for (ZKBluetoothDevice device : nearbyDeviceAdapter.getDevices()) {
            if (device.getName().equals(primaryName)) {
                connectedDevice = device;
                isConnectDevice = true;
                break;
            }
        }

        if (!isConnectDevice) {
            for (ZKBluetoothDevice device : nearbyDeviceAdapter.getDevices()) {
                if (device.getName().equals(secondaryName)) {
                    connectedDevice = device;
                    isConnectDevice = true;
                    break;
                }
            }
        }

        if (isConnectDevice) {
            deviceAddress2 = connectedDevice.getAddress();
            deviceName = connectedDevice.getName();
            deviceType = connectedDevice.getDeviceType();

            // Being already connected to the same address skips reconnecting and goes directly to
            // verification. Any other connected device is disconnected first.
            if (bluetoothManager2.isConnected()) {
                if (deviceAddress2.equals(bluetoothManager2.getConnectedDevice().getAddress())) {
                    verifyBioDevice();
                    return;
                }
                bluetoothManager2.disconnect(true);
            }
            connectByDeviceType(key, mac);
        } else {
            searchForDevice(primaryName, secondaryName, key, mac);
        }
    }

    private void connectByDeviceType(String key, String mac) {
        // Does nothing while a device is still reported as connected, so no second connection is
        // opened on top of the existing one.
        if (bluetoothManager2.getConnectedDevice() != null) {
            return;
        }

        bluetoothManager2.setConnecting(true);

        // MA300 and IX8 each use their own connect path, BIO_SWITCH uses the switch business with
        // the shared callback, and every other type falls back to the BIO async task.
        switch (connectedDevice.getDeviceType()) {
            case MA300:
                connectMa300Device(mac);
                return;
            case IX8:
                connectDoorDevice();
                return;

            case BIO_SWITCH: {
                BtSwitchBusiness.connectDevice(getActivity(), connectedDevice, mac, operateCallback);
                return;
            }

            default:
                connectBioDevice(key, mac, connectedDevice);
                return;
        }
    }

}
