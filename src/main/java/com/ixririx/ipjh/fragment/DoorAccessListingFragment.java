/*
 * Lists the doors and barrier gates a user may open and opens them over Bluetooth LE, using server
 * data or a cached copy when offline or in cached mode. Door and gate JSON is flattened into lists
 * of string maps that feed two RecyclerView adapters, and a click on a row starts an unlock. A
 * door click first checks its weekly access-group window or today's booking slot, then scans with
 * BluetoothManagerBLE, connects by device type and opens the door, with results routed through
 * ControlFrgHandler. A gate click scans for one MAC address, binds BLELiftService, waits for GATT
 * service discovery through broadcasts and writes a packet built by BleEncryptUtils, while
 * connect, scan and hang timers drive retries and cleanup. The flows share state: the static
 * dialog, the unlocking flag that blocks new clicks, retry counters and periods, and the
 * gattRegistered and serviceBound flags that keep register/unregister and bind/unbind paired.
 */
package com.ixririx.ipjh.fragment;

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
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import blefactory.BleManagerProvider;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.BLE_lift.BLELiftService;
import com.ixririx.ipjh.BLE_lift.BleEncryptUtils;
import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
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
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import org.apache.commons.lang3.time.DateUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle order matters: onCreate reads the session, picks the visitor or normal cache and
 * registers writeReceiver. onCreateView binds the views and starts the first cached or online
 * load. onPause stops any gate scan and unbinds the lift service. onDestroy unregisters
 * writeReceiver and, if it is still registered, gattReceiver.
 */
public class DoorAccessListingFragment extends Fragment {

    private LinearLayout rootLayout, doorTitleLayout, doorContentsLayout, gateTitleLayout, gateContentsLayout;
    private RelativeLayout noDoorLayout;
    private RecyclerView doorList, gateList;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter doorAdapter = null;
    private RecyclerView.Adapter gateAdapter = null;
    /**
     * Static so that the static dismissDialog can reach it. Each status, Bluetooth-off or help
     * dialog overwrites this single reference, so a dismiss call closes only the dialog created
     * most recently.
     */
    private static AlertDialog dialog;

    private ImageButton backButton, questionButton;
    private TextView lastUpdateText;
    private SwipeRefreshLayout refreshLayout;
    private TextView messageText;

    /**
     * These action names are sent as sAction. The fragment passes these same field values into its
     * tasks, and each task parses the returned data only when its action matches the one it
     * expects.
     */
    private String smartAccessAction = "getSmartAccess";
    private String visitorLockAction = "getVisitorSmartLock";
    private String addResidentEntryAction = "addResidentEntry";

    /**
     * Filled in onCreate from the session. unitId stays empty unless the user type normalises to
     * RESIDENT, and an empty unitId makes addResidentEntryTask leave out iPropertyId.
     */
    private String token = "", companyId = "", userType = "", unitId = "", userId = "", sessionUserId = "";
    private SessionManager sessionManager;

    private String fragmentSource = "";
    private String visitorId = "";
    /**
     * True only when the arguments name MyVisitDetail2 as the source. It switches loading to the
     * visitor lock request and the visitor cache, and the gate section is then hidden.
     */
    private boolean isVisitorMode = false;

    /**
     * Scratch fields reused by every parse loop. Each JSON entry is read into them and then copied
     * into a new map, so after a parse they hold the values of the last entry read.
     */
    private String doorName, pairingCode, password, serialNumber, doorModel, doorType;
    private String weekDay, fullDay, startTime, endTime;
    private String bookingDate, allowEarlyAccess, earlyAccessDuration;
    private String gateId, gateName, gateType, gateAddress;
    private String lockData, ble2Data, accessGroupData, bookingData, bookingTimeData;
    /**
     * Cached JSON loaded in onCreate. For normal users it is the full data array, with Lock and
     * BLE2 in each item. In visitor mode it is a bare array of lock objects, which is what each
     * task saves.
     */
    private String savedLockData;
    /**
     * Set by a gate click and read by sendResidentEntry after the unlock packet is written.
     * sendResidentEntry rewrites entryType to CHECKIN or CHECKOUT, so every gate click must set it
     * again before the next unlock.
     */
    private String entryType, selectedGateId;
    private AccountSettingManager accountSettings;

    /**
     * Rows for the two RecyclerViews. The parse code appends to these lists, so callers empty or
     * replace them first; otherwise rows would be listed twice.
     */
    private ArrayList<HashMap<String, Object>> doorAccessItems = new ArrayList<>();
    /**
     * Reassigned for each door (access groups, bookings) or each booking (booking times) during
     * parsing. Each door map therefore keeps its own list even though the field is shared.
     */
    private ArrayList<HashMap<String, Object>> accessGroupItems = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> bookingItems = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> bookingTimeItems = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> gateAccessItems = new ArrayList<>();

    /**
     * Shared with the AsyncTasks. doInBackground writes the request, response and success values
     * here, and onPostExecute reads success back. Because these are fields and not locals, a task
     * reads whatever the last writer left in them.
     */
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> response;
    Boolean success;
    String errorText, errorMessage;

    JSONArray dataArray;

    // Handle bluetooth related Action
    private static final int MESSAGE_OPEN_DOOR_FINISH = 6688;
    private static final int MESSAGE_ADD_DEVICE = 0x10;
    private static final int MESSAGE_CLOSE_DOOR = 8787;
    private static final int MESSAGE_OPEN_DOOR_FAILED = -6688;
    /**
     * Sent from onScanFinished, but ControlFrgHandler has no case for it, so the default branch
     * handles it and nothing changes on screen.
     */
    private static final int MESSAGE_SCAN_FINISH = -10;
    private static final int MESSAGE_CONNECTION_LOST = 888;
    /**
     * Argument passed to buildA16010Packet when writeUnlockCommand builds the gate unlock packet.
     */
    private static final String CMD_UNLOCK_WITH_TIME = "1";

    // Bluetooth related variables
    private Handler handler;
    private String selectedDeviceName, selectedDeviceAddress;
    /**
     * scanning is true from prepareAndStartScan until setScanning(false), and the delayed scan
     * check reads it as "gate not yet found". searchCancelled is set by the dialog cancel buttons;
     * it stops connect-timer retries and suppresses the door-not-found dialog.
     */
    private boolean scanning;
    private boolean searchCancelled = false, deviceFound = false;
    /**
     * While true, new door and gate unlocks are blocked. The gate flow sets it in
     * writeUnlockCommand and clears it when the 3 s write check ends. The door flow sets and
     * clears it through updateLockIcon.
     */
    private boolean unlocking = false;
    /**
     * Gate timing in milliseconds. scanPeriod grows by 1000 on each search retry and connectPeriod
     * by 500 on each connect retry. resetConnectionState puts them back to 5000 and 4000.
     */
    private long scanPeriod = 5000, connectPeriod = 4000;
    private BluetoothLeScanner leScanner;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;
    private BluetoothAdapter bluetoothAdapter;
    private ScanCallback scanCallback;
    private List<ScanResult> scanResults;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Parallel to the devices list inside NearbyGateAdapter: index i in each list belongs to the
     * same device. scanRecords is created only below API 21, which is also the only path that
     * calls addDevice.
     */
    private List<byte[]> scanRecords;
    private List<Integer> rssiList;
    private BluetoothManager bluetoothManager;
    private String deviceAddress, deviceName;
    private ImageView lockImage;
    /**
     * Holds gate devices found by the pre-API-21 callback only. On newer API levels it stays
     * empty, so the scan check relies on the scanning flag to tell whether the gate was found.
     */
    private NearbyGateAdapter nearbyGateAdapter;

    // Bluetooth related variable
    private ImageView lockIcon;
    private DoorAccessNearbyDeviceAdapter nearbyDeviceAdapter;
    private BluetoothManagerBLE bleManager;
    /**
     * Public and static. It is set when a door is matched by name or serial number, and
     * ControlFrgHandler's close case reads it to decide whether to disconnect.
     */
    public static ZKBluetoothDevice selectedDevice;
    private ZkBtDeviceType selectedDeviceType;
    private ControlFrgHandler controlHandler;
    /**
     * retryCount counts gate connect retries (limit 6) and also chooses the branch after a failed
     * write. searchRetryCount counts rescans within one attempt (limit 2).
     */
    private int retryCount = 0, searchRetryCount = 0;
    private BLELiftService liftService;
    private BleEncryptUtils encryptUtils;
    private List<BluetoothGattCharacteristic> gattCharacteristics;
    private BluetoothGattCharacteristic writeCharacteristic = null;
    /**
     * connectTimer bounds one GATT connect attempt. hangTimer is a watchdog over the whole gate
     * attempt; it is cancelled once the unlock is written or the user cancels.
     */
    private CountDownTimer connectTimer = null, hangTimer = null;
    /**
     * timerTicking: the connect timer has ticked and has not yet finished. gattConnected: a
     * connected broadcast was seen. gattRegistered and serviceBound track receiver registration
     * and service binding, so each unregister or unbind runs once. unlockWritten is set by
     * writeReceiver and read 3 s after the write.
     */
    private boolean timerTicking = false, gattConnected = false, gattRegistered = false, serviceBound = false, unlockWritten = false;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it spans every gate attempt made
     * while the fragment exists.
     */
    public WriteSuccessBroadcastReceiver writeReceiver = new WriteSuccessBroadcastReceiver();

    /**
     * Time of the last accepted gate click, used by the 3000 ms double-click guard.
     */
    private long lastClickTime = 0;

    /**
     *
     * Bluetooth GATT callbacks
     *
     */

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs after bindService in registerGattAndBind. It starts the GATT connection to the
        // scanned address and then starts connectTimer. A services-discovered broadcast cancels
        // that timer; if none arrives within connectPeriod ms, the attempt is retried with a new
        // scan.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            liftService = ((BLELiftService.LocalBinder) service).getService();
            // When initialize fails, the search dialog is closed and the Bluetooth-off dialog is
            // shown.
            if (!liftService.initialize()) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                showBluetoothOffDialog();
            }
            liftService.connect(deviceAddress);
            Log.d("DoorAccessListingFragment", "connect to the address"
                    + ", connect period is " + connectPeriod);

            // With connectPeriod 4000 and a 1000 ms interval, the timer runs for about 4 s. onTick
            // only records that the timer is live, and gattReceiver reads that when a disconnect
            // arrives.
            connectTimer = new CountDownTimer(connectPeriod, 1000) {
                @Override
                public void onTick(long l) {
                    timerTicking = true;
                }

                @Override
                public void onFinish() {
                    timerTicking = false;

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    // A user cancel skips the retry, but the receiver and binding cleanup further
                    // down still runs.
                    if (!searchCancelled) {
                        // Allows up to six retries. Retries 1 to 6 use connectPeriod 4500, 5000
                        // and so on up to 7000 ms. Each retry gets the full three-window scan
                        // again because searchRetryCount and scanPeriod are reset.
                        if (retryCount < 6) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The delayed retry can outlive the fragment; the isAdded
                                    // check keeps it from touching resources or views after the
                                    // fragment is detached.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    retryCount++;
                                    connectPeriod += 500;

                                    messageText.setText(getResources().getString(R.string.txt_searching_for_door_retrying).replace("[count]", String.valueOf(retryCount)));
                                    searchRetryCount = 0;
                                    scanPeriod = 5000;

                                    // The old watchdog is cancelled before prepareAndStartScan
                                    // starts a new one sized with the larger connectPeriod.
                                    cancelHangTimer();
                                    prepareAndStartScan();
                                    Log.d("DoorAccessListingFragment", "Retry count: " + retryCount);
                                }
                            }, 500);
                        } else {
                            // After the sixth retry the attempt ends: the watchdog is stopped, the
                            // failure toast appears only if a dialog was still showing, and the
                            // counters return to their starting values.
                            cancelHangTimer();

                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                                Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                            }
                            resetConnectionState();
                        }
                    }

                    // Runs whether or not a retry was scheduled, so the receiver and binding from
                    // this attempt are released before the retry registers and binds again.
                    if (gattRegistered) {
                        Log.d("DoorAccessListingFragment", "unregister gatt");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattRegistered = false;
                    }

                    if (serviceBound) {
                        Log.d("DoorAccessListingFragment", "unbind service");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }
                }
            }.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            liftService = null;
        }
    };

    /**
     * Registered by registerGattAndBind for the actions from createGattIntentFilter. The
     * data-available action is among them but has no branch here.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                Log.d("DoorAccessListingFragment", "connected");
                gattConnected = true;
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {
                // Only onFinish clears timerTicking, so it stays true after connectTimer.cancel().
                // In that state a disconnect releases the receiver and binding, provided
                // liftService is still set.
                if (timerTicking) {
                    if (liftService != null) {
                        Log.d("DoorAccessListingFragment", "disconnected");
                        if (gattRegistered) {
                            Log.d("DoorAccessListingFragment", "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattRegistered = false;
                        }

                        if (serviceBound) {
                            Log.d("DoorAccessListingFragment", "unbind service");
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }
                    }
                } else {
                    // A disconnect that arrives before the timer has ticked stops the timer, so
                    // its onFinish will not retry.
                    if (connectTimer != null) {
                        connectTimer.cancel();
                    }
                    gattConnected = false;
                }
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {
                // Discovery ends the wait for a connection. Without this cancel, onFinish would
                // still fire and start a retry on top of the running unlock.
                if (connectTimer != null) {
                    connectTimer.cancel();
                }
                List<BluetoothGattService> services = liftService.getServices();

                // only the first matching service is examined
                outer:
                for (BluetoothGattService service : services) {
                    // The service and characteristic are chosen by fixed UUID strings.
                    // UUID.toString() gives lowercase hex, so these lowercase literals compare
                    // directly.
                    if (service.getUuid().toString().equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b")) {
                        gattCharacteristics = service.getCharacteristics();
                        for (BluetoothGattCharacteristic charac : gattCharacteristics) {
                            if (charac.getUuid().toString().equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503")) {
                                Log.d("DoorAccessListingFragment", "gatt discovered");
                                writeCharacteristic = charac;

                                // The unlock is written as soon as the characteristic is found;
                                // nothing else runs between discovery and write.
                                writeUnlockCommand();
                                break outer;
                            }
                        }
                        // Stops after the first matching service even when that service lacks the
                        // characteristic. In that case nothing is written and the hang timer ends
                        // the attempt.
                        break;
                    }
                }
            }
        }
    };

    /**
     * Writes the unlock packet, then checks 3 s later whether writeReceiver reported a write
     * status. The attempt ends inside that timer: receiver and binding are released, the icon goes
     * back to grey, unlocking is cleared and the counters are reset. When retryCount has already
     * reached 6, only the counters and unlocking are reset.
     */
    private void writeUnlockCommand() {
        // Set first so that list clicks are ignored while the write and its check are pending.
        unlocking = true;

        // Stops the watchdog; from here on, the 3 s check below ends the attempt.
        cancelHangTimer();

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        lockImage.setImageResource(R.drawable.icn_unlock_green);
        // writeCharacteristic was set by gattReceiver just before this call. The packet is built
        // from CMD_UNLOCK_WITH_TIME by encryptUtils, which initBluetoothAndScan set up with the
        // gate's MAC address.
        liftService.writeCharacteristic(writeCharacteristic, encryptUtils.buildA16010Packet(CMD_UNLOCK_WITH_TIME));

        // The entry is reported to the server only in online mode; this test is the negation of
        // the one bindViews uses to choose the cached list. For example, RESIDENT with isFlagI
        // false sends it, ADMIN with isCommitteeFlag true does not, and any other screen name
        // sends it.
        if (CommonUtilities.lastFragmentName.equals("RESIDENT") ? !ResidenceHomeActivityBM.isFlagI :
                !CommonUtilities.lastFragmentName.equals("ADMIN") || !CommitteeHomeActivityBM.isCommitteeFlag) {
            sendResidentEntry();
        }

        // after 3s, check whether the unlock command was written
        new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long l) {

            }

            // Any WRITE_STATUS broadcast that arrives within 3 s of the write counts as written.
            @Override
            public void onFinish() {
                if (unlockWritten) {   // only when successfully write will this go
                    if (gattRegistered) {
                        Log.d("DoorAccessListingFragment", "unregister gatt from gate unlocked timer is written");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattRegistered = false;
                    }

                    if (serviceBound) {
                        Log.d("DoorAccessListingFragment", "unbind service from gate unlocked timer is written");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }

                    lockImage.setImageResource(R.drawable.icn_lock_grey);
                    unlocking = false;
                    resetConnectionState();
                    unlockWritten = false;
                } else {
                    // When the status did not arrive in time, the write is not repeated. With
                    // retryCount under 6, after 200 ms the user gets a try-again toast, the icon
                    // turns grey and the receiver and binding are released.
                    if (retryCount < 6) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                Toast.makeText(getActivity(), "Something went wrong, please try again 30 seconds", Toast.LENGTH_SHORT).show();

                                // close icon after fail
                                lockImage.setImageResource(R.drawable.icn_lock_grey);

                                if (gattRegistered) {
                                    Log.d("DoorAccessListingFragment", "unregister gatt from gate unlocked timer not written");
                                    getActivity().unregisterReceiver(gattReceiver);
                                    gattRegistered = false;
                                }

                                if (serviceBound) {
                                    Log.d("DoorAccessListingFragment", "unbind service from gate unlocked timer not written");
                                    getActivity().unbindService(serviceConnection);
                                    serviceBound = false;
                                }

                                resetConnectionState();

                                unlocking = false;
                                unlockWritten = false;
                            }
                        }, 200);
                    } else {
                        // At six retries only the counters and unlocking are reset, and the
                        // failure toast appears only if a dialog is still showing.
                        Log.d("DoorAccessListingFragment", "not written, retry 6 times");
                        resetConnectionState();
                        unlocking = false;

                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Receives the write status broadcast. Any WRITE_STATUS intent sets unlockWritten; the status
     * text only changes what is logged.
     */
    public class WriteSuccessBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String logMsg = "";
            if ("com.ixririx.ipjh.WRITE_STATUS".equals(intent.getAction())) {
                unlockWritten = true;
                String statusStr = intent.getStringExtra("com.ixririx.ipjh.WRITE_TEXT");
                if (statusStr.equals("Write Success")) {
                    logMsg = "intent and string extra success";
                } else {
                    logMsg = " intent but string extra fail: " + statusStr;
                }
            } else {
                logMsg = "failed intent";
            }

            Log.d("DoorAccessListingFragment", logMsg);
        }
    }

    /**
     * cancel leaves hangTimer non-null. A repeated call only cancels the same timer again, and
     * with no timer yet only the log line runs.
     */
    private void cancelHangTimer() {
        Log.d("DoorAccessListingFragment", "cancel hang timer");
        if (hangTimer != null) {
            hangTimer.cancel();
        }
    }

    /**
     * Puts the gate retry state back to its start: no retries, a 5000 ms scan period and a 4000 ms
     * connect period. It is called on success, on final failure and on cancel, so the next click
     * starts from these values.
     */
    private void resetConnectionState() {
        retryCount = 0;
        searchRetryCount = 0;
        scanPeriod = 5000;
        connectPeriod = 4000;
    }

    /**
     * API 21 and above only: sets up a low-latency scan filtered on the chosen gate's MAC address,
     * so scanCallback sees only that device. Older versions use leScanCallback, which compares the
     * address itself. deviceAddress must be set before this runs.
     */
    private void initScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

            scanSettings = scanSettingsBuilder.build();

            scanFilters = new ArrayList<>();
            ScanFilter scanFilter = new ScanFilter.Builder()
                    .setDeviceAddress(deviceAddress)
                    .build();

            scanFilters.add(scanFilter);
        }
    }

    /**
     * Starting posts a check scanPeriod ms ahead and then begins scanning. Stopping ends the scan
     * only if one is running. The posted check drives the search retries and the gate-not-found
     * path.
     */
    private void setScanning(boolean start) {
        if (start) {
            Log.d("DoorAccessListingFragment", "scanning, scan period: " + scanPeriod);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Still scanning with no device recorded means the gate was not seen. Once a
                    // scan callback matches, it calls setScanning(false), and this check then does
                    // nothing.
                    if (nearbyGateAdapter.isEmpty() && scanning) {

                        // Two rescans, each with a longer window. For example, the first window is
                        // 5000 ms, then 6000, then 7000, so the gate is declared missing about 18
                        // s after the search starts.
                        if (searchRetryCount < 2) {
                            searchRetryCount++;
                            scanPeriod += 1000;

                            Log.d("DoorAccessListingFragment", "retry search count: " + searchRetryCount);

                            if (!searchCancelled) {
                                setScanning(false);
                            }
                            // The recursive start posts the next check using the enlarged
                            // scanPeriod.
                            setScanning(true);
                        } else {
                            if (!searchCancelled) {
                                setScanning(false);
                            }

                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            // Giving up: the watchdog is stopped and any receiver or binding is
                            // released before the not-found dialog is shown.
                            cancelHangTimer();
                            if (gattRegistered) {
                                Log.d("DoorAccessListingFragment", "unregister gatt from service connection timeout timer");
                                getActivity().unregisterReceiver(gattReceiver);
                                gattRegistered = false;
                            }

                            if (serviceBound) {
                                Log.d("DoorAccessListingFragment", "unbind service from service connection timeout timer");
                                getActivity().unbindService(serviceConnection);
                                serviceBound = false;
                            }

                            // search gate not found
                            showStatusDialog("GATE_NOT_FOUND", deviceName);
                        }
                    }
                }
            }, scanPeriod);

            // Set before scanning starts so that the check posted above sees an active scan.
            scanning = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                if (leScanner != null) {
                    leScanner.startScan(scanFilters, scanSettings, scanCallback);
                }
            }
        } else {
            if (scanning) {
                Log.d("DoorAccessListingFragment", "stop scanning");
                scanning = false;

                // When Bluetooth was turned off in the meantime, the stop call is skipped; the
                // scanning flag is still cleared.
                if (bluetoothAdapter.isEnabled()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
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

    /**
     * Watchdog for a whole gate attempt, lasting connectPeriod plus 19000 ms: 23000 ms with the
     * initial 4000, or 24000 ms after two connect retries. When it expires it closes the dialog
     * and resets the counters. If the fragment is still attached, it also releases the receiver
     * and binding and shows a failure toast.
     */
    private void startHangTimer() {
        long timeout = connectPeriod + 15000 + 3000 + 1000;
        Log.d("DoorAccessListingFragment", "hang period: " + timeout);

        hangTimer = new CountDownTimer(timeout, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                // dismissDialog and resetConnectionState do not need an attached activity, so they
                // run before the isAdded check.
                dismissDialog();
                resetConnectionState();

                if (isAdded()) {

                    if (gattRegistered) {
                        Log.d("DoorAccessListingFragment", "unregister gatt from bluetooth hang timer");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattRegistered = false;
                    }

                    if (serviceBound) {
                        Log.d("DoorAccessListingFragment", "unbind service from bluetooth hang timer");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }

                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                }
            }
        }.start();
    }

    /**
     * Starts one gate search attempt, both on the first click and on each connect retry. A new
     * Handler and NearbyGateAdapter replace the old ones; tasks already queued on the old handler
     * still run, but they read the new adapter through the field.
     */
    private void prepareAndStartScan() {
        handler = new Handler();
        nearbyGateAdapter = new NearbyGateAdapter();
        rssiList = new ArrayList<>();

        // Only the list that the active API path uses is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            scanRecords = new ArrayList<>();
        } else {
            scanResults = new ArrayList<>();
        }

        initScanCallbacks();
        initScanner();

        searchCancelled = false;
        scanning = true;

        // The searching dialog appears on the first attempt only; retries update messageText
        // instead, from the connect timer.
        if (retryCount == 0) {
            showStatusDialog("SEARCHING_GATE", deviceName);
        }

        startHangTimer();
        setScanning(true);
    }

    /**
     * Called from a scan callback once the gate's address is seen. Every per-connection flag and
     * characteristic reference is cleared first, so both blocks below run each time. The receiver
     * is registered before binding so it is ready before onServiceConnected starts the connect.
     */
    private void registerGattAndBind() {
        connectTimer = null;
        gattConnected = false;
        timerTicking = false;
        serviceBound = false;
        gattRegistered = false;
        writeCharacteristic = null;
        gattCharacteristics = null;

        Log.d("DoorAccessListingFragment", "trying to connect");

        if (!gattRegistered) {
            Log.d("DoorAccessListingFragment", "register gatt");
            // Registered as not exported, so only broadcasts from this app reach the receiver.
            ContextCompat.registerReceiver(getActivity(), gattReceiver, createGattIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
            gattRegistered = true;
        }

        // Bind to the service; the device is connected once the service is connected
        if (!serviceBound) {
            Log.d("DoorAccessListingFragment", "bind service");
            Intent gattServiceIntent = new Intent(getActivity(), BLELiftService.class);
            // BIND_AUTO_CREATE creates the service if needed; the connect itself happens in
            // onServiceConnected.
            getActivity().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * Door path: reuses a device already in the nearby list, or scans for one when the list is
     * empty.
     */
    private void connectWithCheckMethod(String serialNo, String doorName2, String pairingCode, String password, View view) {
        if (nearbyDeviceAdapter.getCount() != 0) {
            findAndConnectDevice(serialNo, doorName2, pairingCode, password, view);
        } else {
            scanForDevice(serialNo, doorName2, pairingCode, password, view);
        }
    }

    /**
     * Looks for the target among the listed devices by serial number first, then by door name. If
     * it is found and already connected at the same address, the door is opened at once; a
     * connection to another address is dropped first and a new one made. If it is not found, a
     * scan follows.
     */
    private void findAndConnectDevice(String serialNo, String doorName2, String pairingCode, String password, View view) {
        boolean foundTarget = false;

        //compare with serial no first
        for (ZKBluetoothDevice device : nearbyDeviceAdapter.getDevices()) {
            if (device.getName().equals(serialNo)) {
                selectedDevice = device;
                foundTarget = true;
                break;
            }
        }

        //if not yet found, compare with door name
        if (!foundTarget) {
            for (ZKBluetoothDevice device : nearbyDeviceAdapter.getDevices()) {
                if (device.getName().equals(doorName2)) {
                    selectedDevice = device;
                    foundTarget = true;
                    break;
                }
            }
        }

        if (foundTarget) {
            selectedDeviceAddress = selectedDevice.getAddress();
            selectedDeviceName = selectedDevice.getName();
            selectedDeviceType = selectedDevice.getDeviceType();

            if (bleManager.isConnected()) {
                if (selectedDeviceAddress.equals(bleManager.getConnectedDevice().getAddress())) {
                    verifyAndOpenDoor(view);
                } else {
                    bleManager.disconnect(true);
                    connectByDeviceType(pairingCode, password, view);
                }
            } else {
                connectByDeviceType(pairingCode, password, view);
            }
        } else {
            scanForDevice(serialNo, doorName2, pairingCode, password, view);
        }
    }

    /**
     * Scans by the door service UUID. Only a device whose name equals the door name stops the
     * scan. That device is added to the list, and findAndConnectDevice then picks it up by serial
     * number or name. If the scan ends with an empty list and was not cancelled, DOOR_NOT_FOUND is
     * shown.
     */
    private void scanForDevice(String serialNo, String doorName2, String pairingCode, String password, View view) {
        if (bleManager.isBluetoothEnabled()) {
            deviceFound = false;
            searchCancelled = false;

            showStatusDialog("SEARCHING", doorName2);

            // Cleared so that the empty-list test in onScanFinished reflects this scan only.
            nearbyDeviceAdapter.clearDevices();

            bleManager.startScanning(true, BioBTGattAttributes.SERVICE_UUID, new BluetoothManagerBLE.ConnScanCallback() {
                @Override
                public void onScanFinished() {
                    Log.d("DoorAccessListingFragment", "scan stop");

                    controlHandler.obtainMessage(MESSAGE_SCAN_FINISH).sendToTarget();

                    if (searchCancelled) {
                        Log.d("DoorAccessListingFragment", "cancel searching");
                    } else {
                        if (isAdded()) {
                            if (nearbyDeviceAdapter.getCount() == 0) {

                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }

                                // search device not found
                                showStatusDialog("DOOR_NOT_FOUND", doorName2);
                            }
                        }
                    }
                }

                @Override
                public void onDeviceFound(ZKBluetoothDevice device) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        device.setNameSource(1);
                    }

                    if (device.getName().equals(doorName2)) {
                        deviceFound = true;
                        selectedDevice = device;
                        selectedDeviceAddress = device.getAddress();
                        selectedDeviceName = selectedDevice.getName();
                        selectedDeviceType = selectedDevice.getDeviceType();

                        nearbyDeviceAdapter.addDevice(selectedDevice);

                        // Both branches call findAndConnectDevice; the connected branch first
                        // drops the current link.
                        if (bleManager.isConnected()) {
                            bleManager.disconnect(true);
                            findAndConnectDevice(serialNo, doorName2, pairingCode, password, view);
                        } else {
                            findAndConnectDevice(serialNo, doorName2, pairingCode, password, view);
                        }
                        // Scanning stops only after the connect has been started.
                        bleManager.stopScanning();
                    }
                }
            });
        } else {
            showBluetoothOffDialog();
        }
    }

    /**
     * Builds the callback for the active API path. Both callbacks stop scanning and call
     * registerGattAndBind on the first result whose address equals deviceAddress; only the old-API
     * callback records the device in nearbyGateAdapter.
     */
    private void initScanCallbacks() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice scanDevice, int rssi, byte[] scanRecord) {
                    if (scanDevice.getAddress().equals(deviceAddress)) {
                        Log.d("DoorAccessListingFragment", "device " + deviceAddress + " found");
                        nearbyGateAdapter.addDevice(scanDevice, rssi, scanRecord);
                        nearbyGateAdapter.notifyDataSetChanged();

                        setScanning(false);
                        registerGattAndBind();
                    }
                }
            };
        } else {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (result.getDevice().getAddress().equals(deviceAddress)) {
                        Log.d("DoorAccessListingFragment", "device " + deviceAddress + " found");

                        setScanning(false);
                        registerGattAndBind();
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {}

                @Override
                public void onScanFailed(int errorCode) {
                    Log.d("DoorAccessListingFragment", "Scan fail" + String.valueOf(errorCode));

                    // A scan failure is only logged; the posted scan check or the hang timer then
                    // ends the attempt.
                    if (searchCancelled) {
                        Log.d("DoorAccessListingFragment", "cancel searching");
                    }
                }
            };
        }
    }

    /**
     * Cached mode: the help button becomes a disabled offline icon, the last-update date is shown
     * when settings hold one, and the list is rebuilt from savedLockData.
     */
    private void loadCachedDoorList() {
        questionButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_wifi_off_white));
        questionButton.setEnabled(false);

        String latestUpdateDate = accountSettings.getLatestUpdateSmartAccess();
        Log.d("DoorAccessListingFragment", "last update: " + latestUpdateDate);

        if (latestUpdateDate != null && !latestUpdateDate.isEmpty()) {
            lastUpdateText.setVisibility(View.VISIBLE);
            lastUpdateText.setText(getResources().getString(R.string.txt_last_update_date).replace("[date]", latestUpdateDate));
        } else {
            lastUpdateText.setVisibility(View.GONE);
        }

        // parseDoorAndGateList appends rows, so the door list is replaced first.
        doorAccessItems = new ArrayList<>();
        parseDoorAndGateList(savedLockData);
    }

    /**
     * Online mode: normal help button, no last-update line, then either the visitor request or the
     * normal server request.
     */
    private void loadOnlineDoorList() {
        questionButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_question_white));
        questionButton.setEnabled(true);

        lastUpdateText.setVisibility(View.GONE);

        if (isVisitorMode) { // Case when user in My Visit fragment
            loadMyVisitDoors();
        }else {
            loadSmartAccessData();
        }
    }

    /**
     * Fetches lock and gate data for a normal user when the network is up and the device passes
     * the compatibility check. With no network it falls back to the cached JSON. Both lists are
     * replaced first because the parsers append.
     */
    private void loadSmartAccessData() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                doorAccessItems = new ArrayList<>();
                gateAccessItems = new ArrayList<>();

                new GetSmartAccessTask(smartAccessAction, token, userType).execute();

                CommonUtilities.pendingLogout = false;
            } else { //device is not compatible
                CommonUtilities.dismissProgressDialog();

                String text = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), text, false);
            }
        } else { //no internet
            doorAccessItems = new ArrayList<>();
            gateAccessItems = new ArrayList<>();

            parseDoorAndGateList(savedLockData);
            CommonUtilities.dismissProgressDialog();
        }
    }

    /**
     * Fetches getSmartAccess, caches the raw data array with the current time and flattens it into
     * door and gate maps in the background. onPostExecute then shows or hides the sections on the
     * main thread.
     */
    private class GetSmartAccessTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token, userType;

        GetSmartAccessTask(String action4, String sToken, String sType) {
            action = action4;
            token = sToken;
            userType = sType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams = new RequestParams();

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", userType);

            response = webService.invokeProjectService(requestParams);

            // The response map must carry success and error entries. success is parsed from text,
            // so anything other than "true", in any case, counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();

            Log.d("RESPONSE", "success: " + success);

            if (success) {
                try {
                    if (action == smartAccessAction) {
                        dataArray = new JSONArray(response.get("data").toString());
                        // The raw array is cached before parsing, so a later offline or
                        // cached-mode load gets the same data even if parsing fails below.
                        accountSettings.saveLockDetails(response.get("data").toString(), CommonUtilities.getCurrentDateTime());

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject dataObject = dataArray.getJSONObject(i);

                            lockData = dataObject.getString("Lock");
                            // A Lock value that reads null, in any case, means this data item has
                            // no doors.
                            if (!lockData.equalsIgnoreCase("null")) {    // make sure Lock is not null
                                JSONArray lockArray = new JSONArray(dataObject.get("Lock").toString());
                                for (int j = 0; j < lockArray.length(); j++) {
                                    JSONObject lockObject = lockArray.getJSONObject(j);

                                    doorName = lockObject.getString("name");
                                    pairingCode = lockObject.getString("pairingcode");
                                    password = lockObject.getString("password");
                                    serialNumber = lockObject.getString("serialno");
                                    doorModel = lockObject.getString("model");
                                    doorType = lockObject.getString("type");

                                    HashMap<String, Object> doorAccessMap = new HashMap<>();

                                    doorAccessMap.put("name", doorName);
                                    doorAccessMap.put("pairingcode", pairingCode);
                                    doorAccessMap.put("password", password);
                                    doorAccessMap.put("serialno", serialNumber);
                                    doorAccessMap.put("model", doorModel);
                                    doorAccessMap.put("type", doorType);

                                    // Every door map gets the common keys. ACCESSGROUP doors add
                                    // an accessGroup list of weekday windows, and BOOKING doors
                                    // add a booking list with time slots for each booking. Any
                                    // other type gets neither, and its row then shows no time and
                                    // opens without an access check.
                                    if (doorType.equalsIgnoreCase("ACCESSGROUP")) { // check is door type is access group or booking
                                        accessGroupData = lockObject.getString("ACCESSGROUP");    // make sure ACCESSGROUP is not null
                                        if (!accessGroupData.equalsIgnoreCase("null")) {
                                            JSONArray accessGroupArray = new JSONArray(lockObject.get("ACCESSGROUP").toString());
                                            accessGroupItems = new ArrayList<>();

                                            for (int k = 0; k < accessGroupArray.length(); k++) {
                                                JSONObject accessGroupObject = accessGroupArray.getJSONObject(k);

                                                weekDay = accessGroupObject.getString("day");
                                                fullDay = accessGroupObject.getString("fullday");
                                                startTime = accessGroupObject.getString("starttime");
                                                endTime = accessGroupObject.getString("endtime");

                                                // Upper-cased so the stored times read the same as
                                                // the hh:mm a output used in the access checks.
                                                startTime = toUpperAmPm(startTime);
                                                endTime = toUpperAmPm(endTime);

                                                HashMap<String, Object> accessGroupMap = new HashMap<>();

                                                accessGroupMap.put("day", weekDay);
                                                accessGroupMap.put("fullday", fullDay);
                                                accessGroupMap.put("starttime", startTime);
                                                accessGroupMap.put("endtime", endTime);

                                                accessGroupItems.add(accessGroupMap);
                                            }
                                            doorAccessMap.put("accessGroup", accessGroupItems);

                                            Log.d("DoorAccessListingFragment", "Access group list[" + accessGroupItems.size() + "]: " + accessGroupItems);
                                        }
                                    } else if (doorType.equalsIgnoreCase("BOOKING")) {
                                        bookingData = lockObject.getString("BOOKING");    // make sure BOOKING is not null
                                        if (!bookingData.equalsIgnoreCase("null")) {
                                            JSONArray bookingArray = new JSONArray(lockObject.get("BOOKING").toString());
                                            // A new list per door. The booking-time list below is
                                            // renewed for every booking.
                                            bookingItems = new ArrayList<>();

                                            for (int k = 0; k < bookingArray.length(); k++) {
                                                JSONObject bookingObject = bookingArray.getJSONObject(k);

                                                bookingDate = bookingObject.getString("bookingdate");

                                                allowEarlyAccess = bookingObject.getString("allowEarlyAccess");
                                                earlyAccessDuration = bookingObject.getString("earlyAccessDuration");

                                                // A new list per booking, so a booking whose
                                                // "bookingtime" is the text "null" gets an empty list.
                                                bookingTimeItems = new ArrayList<>();
                                                bookingTimeData = bookingObject.getString("bookingtime");    // make sure bookingtime is not null
                                                if (!bookingTimeData.equalsIgnoreCase("null")) {
                                                    JSONArray bookingTimeArray = new JSONArray(bookingObject.get("bookingtime").toString());

                                                    for (int m = 0; m < bookingTimeArray.length(); m++) {
                                                        JSONObject bookingTimeObject = bookingTimeArray.getJSONObject(m);

                                                        startTime = bookingTimeObject.getString("starttime");
                                                        endTime = bookingTimeObject.getString("endtime");

                                                        startTime = toUpperAmPm(startTime);
                                                        endTime = toUpperAmPm(endTime);

                                                        HashMap<String, Object> bookingTimeMap = new HashMap<>();

                                                        bookingTimeMap.put("starttime", startTime);
                                                        bookingTimeMap.put("endtime", endTime);

                                                        bookingTimeItems.add(bookingTimeMap);
                                                    }

                                                    Log.d("DoorAccessListingFragment", "Booking time list[" + bookingTimeItems.size() + "]: " + bookingTimeItems);
                                                }

                                                HashMap<String, Object> bookingMap = new HashMap<>();

                                                bookingMap.put("bookingdate", bookingDate);
                                                bookingMap.put("allowEarlyAccess", allowEarlyAccess);
                                                bookingMap.put("earlyAccessDuration", earlyAccessDuration);
                                                bookingMap.put("bookingtime", bookingTimeItems);

                                                bookingItems.add(bookingMap);
                                            }
                                            doorAccessMap.put("booking", bookingItems);

                                            Log.d("DoorAccessListingFragment", "Booking list[" + bookingItems.size() + "]: " + bookingItems);
                                        }
                                    }

                                    doorAccessItems.add(doorAccessMap);
                                }

                                Log.d("DoorAccessListingFragment", "Door access list[" + doorAccessItems.size() + "]");
                            }

                            // Gates come from BLE2 in the same data item. Each gate map keeps id,
                            // name, type and address; address is the MAC the scan looks for, and
                            // type decides between CHECKIN and CHECKOUT.
                            ble2Data = dataObject.getString("BLE2");    // make sure BLE2 is not null
                            if (!ble2Data.equalsIgnoreCase("null")) {
                                JSONArray ble2Array = new JSONArray(dataObject.get("BLE2").toString());
                                for (int j = 0; j < ble2Array.length(); j++) {
                                    JSONObject ble2Object = ble2Array.getJSONObject(j);

                                    gateId = ble2Object.getString("id");
                                    gateName = ble2Object.getString("name");
                                    gateType = ble2Object.getString("type");
                                    gateAddress = ble2Object.getString("address");

                                    HashMap<String, Object> ble2AccessMap = new HashMap<>();

                                    ble2AccessMap.put("id", gateId);
                                    ble2AccessMap.put("name", gateName);
                                    ble2AccessMap.put("type", gateType);
                                    ble2AccessMap.put("address", gateAddress);

                                    gateAccessItems.add(ble2AccessMap);
                                }

                                Log.d("DoorAccessListingFragment", "Gate access list[" + gateAccessItems.size() + "]: " + gateAccessItems);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed section stops parsing for the whole response; rows parsed before
                    // the error are kept.
                    e.printStackTrace();
                    Log.d("DoorAccessListingFragment", "Fail to catch json data. ");
                }
            } else {
                errorText = response.get("error").toString();
                Log.e("DoorAccessListingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            Log.d("DoorAccessListingFragment", "status: " + success);

            if (isAdded()) {
                // A successful response with at least one door or gate shows the list; a failure,
                // or two empty lists, shows the no-door layout. Gates are shown only when userType
                // is RESIDENT, and for other users the gate section stays hidden even when gates
                // were returned.
                if (success && (!doorAccessItems.isEmpty() || !gateAccessItems.isEmpty())) {
                    noDoorLayout.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);

                    if (doorAccessItems.isEmpty()) {
                        doorTitleLayout.setVisibility(View.GONE);
                        doorContentsLayout.setVisibility(View.GONE);
                    } else {
                        doorTitleLayout.setVisibility(View.VISIBLE);

                        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                        doorList.setLayoutManager(layoutManager);
                        doorAdapter = new DoorAccessAdapter(doorAccessItems);
                        doorAdapter.notifyDataSetChanged();
                        doorList.setAdapter(doorAdapter);

                        doorContentsLayout.setVisibility(View.VISIBLE);
                    }

                    if (userType.equalsIgnoreCase("RESIDENT")) {
                        if (gateAccessItems.isEmpty()) {
                            gateTitleLayout.setVisibility(View.GONE);
                            gateContentsLayout.setVisibility(View.GONE);
                        } else {
                            gateTitleLayout.setVisibility(View.VISIBLE);

                            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                            gateList.setLayoutManager(layoutManager);
                            gateAdapter = new GateAccessAdapter(gateAccessItems);
                            gateAdapter.notifyDataSetChanged();
                            gateList.setAdapter(gateAdapter);

                            gateContentsLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        gateTitleLayout.setVisibility(View.GONE);
                        gateContentsLayout.setVisibility(View.GONE);
                    }
                } else {
                    refreshLayout.setVisibility(View.GONE);
                    noDoorLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Binds one door row and attaches the click that checks access and starts the door connection.
     * The adapter keeps the list it is given, not a copy of it.
     */
    public class DoorAccessAdapter extends RecyclerView.Adapter<DoorAccessAdapter.ViewHolder> {
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();

        public DoorAccessAdapter(ArrayList<HashMap<String, Object>> item) {
            items = item;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            HashMap<String, Object> map = items.get(position);

            Log.d("DoorAccessListingFragment", "data " + position + ": " + map.get("name"));

            final String name = (String) map.get("name"), pairingCode = (String) map.get("pairingcode"),
                    password = (String) map.get("password"), serialNo = (String) map.get("serialno"),
                    model = (String) map.get("model"), type = (String) map.get("type");

            ArrayList<HashMap<String, Object>> tempAccessGroupItems = new ArrayList<>();
            ArrayList<HashMap<String, Object>> tempBookingItems = new ArrayList<>();
            ArrayList<HashMap<String, Object>> tempBookingTimeItems = new ArrayList<>();

            String accessTimeStr = "", timeString = "";

            holder.nameText.setText(name);

            // ACCESSGROUP rows show no time text; their windows are used only when the row is
            // clicked.
            if (type.equalsIgnoreCase("ACCESSGROUP")) { // check is door type is access group or booking
                if (map.get("accessGroup") != null) {
                    tempAccessGroupItems = (ArrayList<HashMap<String, Object>>) map.get("accessGroup");
                }
                holder.timeText.setVisibility(View.GONE);
            } else if (type.equalsIgnoreCase("BOOKING")) {
                if (map.get("booking") != null) {
                    tempBookingItems = (ArrayList<HashMap<String, Object>>) map.get("booking");
                }

                // Builds one "accessible on" line for each time slot of every booking, joined by
                // newlines, with no newline after the last slot of the last booking. With early
                // access Y and a duration of 15, a 09:00 AM - 10:00 AM slot is shown as starting
                // at 08:45 AM.
                if (!tempBookingItems.isEmpty()) {
                    for (int i = 0; i < tempBookingItems.size(); i++) {
                        HashMap<String, Object> temp = tempBookingItems.get(i);

                        String bookingDate = (String) temp.get("bookingdate");
                        String allowEarlyAccess = (String) temp.get("allowEarlyAccess");
                        String earlyAccessDuration = (String) temp.get("earlyAccessDuration");
                        // Every booking map has a bookingtime list, possibly empty, because both
                        // parsers put one into each booking.
                        tempBookingTimeItems = (ArrayList<HashMap<String, Object>>) temp.get("bookingtime");

                        if (!tempBookingTimeItems.isEmpty()) {
                            for (int j = 0; j < tempBookingTimeItems.size(); j++) {
                                HashMap<String, Object> bookingSlot = tempBookingTimeItems.get(j);

                                String startTime = (String) bookingSlot.get("starttime");
                                String endTime = (String) bookingSlot.get("endtime");

                                if (allowEarlyAccess.equalsIgnoreCase("Y")) {
                                    accessTimeStr = bookingDate + ", " + shiftTimeByMinutes(startTime, earlyAccessDuration) + " - " + endTime;
                                } else {
                                    accessTimeStr = bookingDate + ", " + startTime + " - " + endTime;
                                }

                                if (i == tempBookingItems.size() - 1) {
                                    if (j == tempBookingTimeItems.size() - 1) {
                                        timeString += getResources().getString(R.string.txt_accessible_on).replace("[date]", accessTimeStr);
                                    } else {
                                        timeString += getResources().getString(R.string.txt_accessible_on).replace("[date]", accessTimeStr) + "\n";
                                    }
                                } else {
                                    timeString += getResources().getString(R.string.txt_accessible_on).replace("[date]", accessTimeStr) + "\n";
                                }
                            }
                        }
                    }
                    holder.timeText.setVisibility(View.VISIBLE);
                    holder.timeText.setText(timeString);
                }
            } else {
                holder.timeText.setVisibility(View.GONE);
            }

            // Copied to final locals so the click listener can use the lists resolved for this
            // position.
            final ArrayList<HashMap<String, Object>> arraylist = tempAccessGroupItems;

            final ArrayList<HashMap<String, Object>> tempBook = tempBookingItems;

            holder.doorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Clicks are ignored while an unlock is in progress.
                    if (!unlocking) {

                        if (type.equalsIgnoreCase("ACCESSGROUP")) {
                            boolean allow = false;

                            // The weekday name is formatted with Locale.ENGLISH, so server day
                            // names must be full English names such as Monday; case is ignored.
                            String currentDay = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date());

                            // only the first entry for the current day is checked
                            for (int i = 0; i < arraylist.size(); i++) {
                                HashMap<String, Object> temp = arraylist.get(i);

                                String weekDay = (String) temp.get("day");
                                String fullDay = (String) temp.get("fullday");
                                String startTime = (String) temp.get("starttime");
                                String endTime = (String) temp.get("endtime");

                                if (weekDay.equalsIgnoreCase(currentDay)) {
                                    if (fullDay.equalsIgnoreCase("Y")) {
                                        allow = true;
                                        break;
                                    } else {
                                        SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

                                        // Compares times of day: both window ends and the current
                                        // time are parsed with hh:mm a onto the same base date.
                                        // With a window of 08:00 AM - 06:00 PM and the time 02:30
                                        // PM, d1 <= d3 <= d2 holds and access is granted. For a
                                        // window such as 10:00 PM - 02:00 AM, d1 is after d2, so
                                        // no time falls inside it.
                                        Date d1 = new Date(), d2 = new Date(), d3 = new Date();
                                        try {
                                            d1 = format.parse(startTime);
                                            d2 = format.parse(endTime);
                                            d3 = format.parse(format.format(new Date()));
                                            if ((d3.equals(d1) || d3.after(d1)) && (d3.before(d2) || d3.equals(d2))) {
                                                allow = true;
                                                break;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Reached when the day matched but the window did not contain
                                    // the current time, or a time failed to parse; either way
                                    // access is denied.
                                    break;
                                }
                            }

                            if (!allow) {
                                // access denied
                                showStatusDialog("DENIED", "");
                                return;
                            }
                        } else if (type.equalsIgnoreCase("BOOKING")) {
                            boolean allowAccess = false, allowSub = false;

                            // A booking date must equal this format exactly, ignoring case: a
                            // two-digit day, a three-letter English month and a four-digit year.
                            String currentDate = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date());

                            for (int i = 0; i < tempBook.size(); i++) {
                                HashMap<String, Object> temp = tempBook.get(i);

                                String bookingDate = (String) temp.get("bookingdate");

                                if (bookingDate.equalsIgnoreCase(currentDate)) {
                                    allowAccess = true;

                                    String allowEarlyAccess = (String) temp.get("allowEarlyAccess");
                                    String earlyAccessDuration = (String) temp.get("earlyAccessDuration");
                                    ArrayList<HashMap<String, Object>> subList = (ArrayList<HashMap<String, Object>>) temp.get("bookingtime");

                                    for (int j = 0; j < subList.size(); j++) {
                                        HashMap<String, Object> bookingSlot = subList.get(j);

                                        String startTime = (String) bookingSlot.get("starttime");
                                        String endTime = (String) bookingSlot.get("endtime");

                                        // Early access moves only the start time back by
                                        // earlyAccessDuration minutes. If shifting fails, the
                                        // start becomes an empty string, which fails to parse, so
                                        // that slot grants nothing.
                                        if (allowEarlyAccess.equalsIgnoreCase("Y")) {
                                            startTime = shiftTimeByMinutes(startTime, earlyAccessDuration);
                                        }

                                        SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

                                        Date d1 = new Date(), d2 = new Date(), d3 = new Date();
                                        try {
                                            d1 = format.parse(startTime);
                                            d2 = format.parse(endTime);
                                            d3 = format.parse(format.format(new Date()));
                                            if ((d3.equals(d1) || d3.after(d1)) && (d3.before(d2) || d3.equals(d2))) {
                                                allowSub = true;
                                                break;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // only the first booking for the current date is checked
                                if (allowAccess) {
                                    break;
                                }
                            }

                            // Access needs both a booking for today and a slot containing the
                            // current time; otherwise the denied dialog is shown and no connection
                            // is started.
                            if (!allowAccess || !allowSub) {
                                // access denied
                                showStatusDialog("DENIED", "");
                                return;
                            }
                        }
                        // The row's lock icon is passed along and later updated through
                        // updateLockIcon.
                        connectToDevice(serialNo, name, pairingCode, password, holder.lockIcon);
                    }
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_single_door_access, parent, false);

            return new ViewHolder(itemLayoutView);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout doorLayout;
            TextView nameText, timeText;
            ImageView lockIcon, unlockIcon;

            public ViewHolder(View itemLayout) {
                super(itemLayout);

                doorLayout = (LinearLayout) itemLayout.findViewById(R.id.ll_door_access);
                nameText = (TextView) itemLayout.findViewById(R.id.tv_door_name);
                timeText = (TextView) itemLayout.findViewById(R.id.tv_access_time);
                lockIcon = (ImageView) itemLayout.findViewById(R.id.iv_lock);
                unlockIcon = (ImageView) itemLayout.findViewById(R.id.iv_unlock);

            }
        }
    }

    /**
     * Binds one gate row. Gates have no time text and no access check, only a click that starts
     * the Bluetooth search for the gate's address.
     */
    public class GateAccessAdapter extends RecyclerView.Adapter<GateAccessAdapter.ViewHolder> {
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();

        public GateAccessAdapter(ArrayList<HashMap<String, Object>> item) {
            items = item;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            HashMap<String, Object> map = items.get(position);

            Log.d("DoorAccessListingFragment", "data " + position + ": " + map.toString());

            final String id = (String) map.get("id"), name = (String) map.get("name"), type = (String) map.get("type"), address = (String) map.get("address");

            holder.nameText.setText(name);
            holder.timeText.setVisibility(View.GONE);

            holder.doorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    //prevent double click
                    long now = System.currentTimeMillis();
                    // Clicks within 3000 ms of the last accepted click do nothing. lastClickTime
                    // is updated before the unlocking test, so a click refused because an unlock
                    // is running still restarts the 3 s window. For example, clicks at 0 ms and
                    // 2500 ms start one attempt.
                    if (now - lastClickTime > 3000) {
                        lastClickTime = now;

                        if (!unlocking) {
                            // entryType and selectedGateId are set just after the search starts;
                            // they are read only after the gate is found and the unlock is
                            // written.
                            initBluetoothAndScan(address, name, holder.lockIcon);
                            selectedGateId = id;
                            entryType = type;
                        } else {
                            Log.d("DoorAccessListingFragment", "click too fast, speed: " + (now - lastClickTime) + "ms");
                        }
                    }
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_single_door_access, parent, false);

            return new ViewHolder(itemLayoutView);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout doorLayout;
            TextView nameText, timeText;
            ImageView lockIcon, unlockIcon;

            public ViewHolder(View itemLayout) {
                super(itemLayout);

                doorLayout = (LinearLayout) itemLayout.findViewById(R.id.ll_door_access);
                nameText = (TextView) itemLayout.findViewById(R.id.tv_door_name);
                timeText = (TextView) itemLayout.findViewById(R.id.tv_access_time);
                lockIcon = (ImageView) itemLayout.findViewById(R.id.iv_lock);
                unlockIcon = (ImageView) itemLayout.findViewById(R.id.iv_unlock);

            }
        }
    }

    /**
     * A BaseAdapter used as a store for found gate devices. getView returns the view it is given
     * unchanged; the fragment uses addDevice, notifyDataSetChanged and the emptiness check.
     */
    private class NearbyGateAdapter extends BaseAdapter {
        private ArrayList<BluetoothDevice> devices;
        private LayoutInflater inflater;

        public NearbyGateAdapter() {
            super();
            devices = new ArrayList<>();
            inflater = LayoutInflater.from(getContext());
        }

        /**
         * A new device is appended to all three lists. A device seen again keeps its position, and
         * its rssi and scan record are replaced at that index, so the lists stay aligned.
         */
        public void addDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (!devices.contains(device)) {
                devices.add(device);
                rssiList.add(rssi);
                scanRecords.add(scanRecord);
            } else {
                rssiList.remove(devices.indexOf(device));
                rssiList.add(devices.indexOf(device), rssi);

                scanRecords.remove(devices.indexOf(device));
                scanRecords.add(devices.indexOf(device), scanRecord);
            }
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            return view;
        }
    }

    /**
     * Sends the open command over the connection held by bleManager. The callback stores the row's
     * lock icon and passes the result to controlHandler, so icon and dialog changes run on the
     * handler's thread.
     */
    private void verifyAndOpenDoor(final View view) {
        if (bleManager.isBluetoothEnabled()) {
            BioBtBusiness.openDoor(getActivity(), 5, bleManager.getConnectedDevice(), new OperateCallBack() {
                @Override
                public void onResult(boolean isSuccess) {
                    lockIcon = (ImageView) view;
                    scheduleDoorOpenResult(isSuccess);
                }
            });
        } else {
            showBluetoothOffDialog();
        }
    }

    /**
     * Success posts OPEN_DOOR_FINISH at once and CLOSE_DOOR 5000 ms later, so the icon stays green
     * and door clicks stay blocked for 5 s before the link is dropped. Failure posts
     * OPEN_DOOR_FAILED.
     */
    private void scheduleDoorOpenResult(boolean isSuccess) {
        if (isSuccess) {
            controlHandler.obtainMessage(MESSAGE_OPEN_DOOR_FINISH).sendToTarget();
            controlHandler.sendMessageDelayed(controlHandler.obtainMessage(MESSAGE_CLOSE_DOOR), 5000);
        } else {
            controlHandler.obtainMessage(MESSAGE_OPEN_DOOR_FAILED).sendToTarget();
        }
    }

    /**
     * Clears the connecting flag and, only on success, opens the door using the icon stored by
     * connectByDeviceType.
     */
    private void onConnectFinished(boolean button) {
        bleManager.setConnecting(false);
        if (button) {
            verifyAndOpenDoor(lockIcon);
        }
    }

    /**
     * Created in bindViews on the main thread, so messages are handled there. It holds the
     * fragment through a WeakReference, so the CLOSE_DOOR message delayed by 5 s does not keep a
     * discarded fragment reachable; messages that arrive after the fragment has been collected are
     * dropped.
     */
    private static class ControlFrgHandler extends Handler {
        private WeakReference<DoorAccessListingFragment> activityRef;

        ControlFrgHandler(DoorAccessListingFragment activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final DoorAccessListingFragment activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case MESSAGE_OPEN_DOOR_FINISH:
                        //open result here
                        activity.updateLockIcon(activity.lockIcon,"open");
                        break;
                    case MESSAGE_ADD_DEVICE:
                        activity.nearbyDeviceAdapter.addDevice((ZKBluetoothDevice) msg.obj);
                        break;
                    case MESSAGE_OPEN_DOOR_FAILED:
                        //open failed
                        activity.onOpenDoorFailed();
                        break;
                    // Greys the icon and clears unlocking, then disconnects if a door device was
                    // selected and the link is still up.
                    case MESSAGE_CLOSE_DOOR:
                        activity.updateLockIcon(activity.lockIcon,"close");
                        //close here
                        if (selectedDevice != null) {
                            if (activity.bleManager.isConnected()) {
                                activity.bleManager.disconnect(true);
                            }
                        }
                        break;
                    // A lost connection greys the icon without changing unlocking.
                    case MESSAGE_CONNECTION_LOST:
                        try {
                            activity.updateLockIcon(activity.lockIcon,"");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A failed open is reported with the same dialog used when Bluetooth is off.
     */
    public void onOpenDoorFailed() {
        Log.d("DoorAccessListingFragment", "open door failed");

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        showBluetoothOffDialog();
    }

    /**
     * Dismisses the current dialog, then sets the icon: "open" gives green and unlocking true,
     * "close" gives grey and unlocking false, and anything else gives grey with unlocking
     * unchanged. A null view skips both the icon and the flag.
     */
    public void updateLockIcon(ImageView view,String result) {
        Log.d("DoorAccessListingFragment", "open door result " + result);

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (view == null) {
            return;
        }

        int lockResource = R.drawable.icn_lock_grey;
        switch (result) {
            case "open":
                lockResource = R.drawable.icn_unlock_green;
                unlocking = true;
                break;
            case "close":
                unlocking = false;
                break;
            default:
                break;
        }
        view.setImageResource(lockResource);
    }

    /**
     * Moves a time in hh:mm a format back by minuteStr minutes. For example, "09:00 AM" and "15"
     * give "08:45 AM", and "12:10 AM" and "15" give "11:55 PM". An unparseable time returns an
     * empty string. minuteStr is parsed before the try block, so a non-numeric value throws out of
     * this method.
     */
    private String shiftTimeByMinutes(String time, String minuteStr) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        Date date = new Date();

        int minutes = 0 - Integer.parseInt(minuteStr);

        try {
            date = DateUtils.addMinutes(dateFormat.parse(time), minutes);
            time = dateFormat.format(date);
        } catch (Exception e) {
            time = "";
            e.printStackTrace();
        }

        return time;
    }

    /**
     * Actions that gattReceiver listens for. The data-available action is registered but has no
     * branch in onReceive.
     */
    private static IntentFilter createGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        //GATT EVENTS
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Shows the shared, non-cancellable status dialog for SEARCHING, DOOR_NOT_FOUND, DENIED,
     * SEARCHING_GATE or GATE_NOT_FOUND; any other type keeps the layout's default text. The single
     * button dismisses the dialog and, for the two search types, cancels the running search.
     */
    private void showStatusDialog(final String type, final String name) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        final LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        final ImageView iconImage = (ImageView) dialogView.findViewById(R.id.img_icon);
        final Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        // Kept in a field so that the gate retry can later change this dialog's message.
        messageText = (TextView) dialogView.findViewById(R.id.tv_msg);

        okButton.setAllCaps(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);

        }

        try {
            String btnText;
            if (type.equalsIgnoreCase("SEARCHING")) {
                iconImage.setImageResource(R.drawable.icn_more_door_access);
                messageText.setText(getResources().getString(R.string.txt_searching_for_door));

                btnText = getResources().getString(R.string.txt_action_cancel);
                okButton.setText(btnText);
            } else if (type.equalsIgnoreCase("DOOR_NOT_FOUND")) {
                iconImage.setImageResource(R.drawable.icon_alert);
                messageText.setText(getResources().getString(R.string.txt_door_not_found).replace("[door_name]", name));

                btnText = getResources().getString(R.string.txt_action_ok).toUpperCase();
                okButton.setText(btnText);
            } else if (type.equalsIgnoreCase("DENIED")) {
                iconImage.setImageResource(R.drawable.icon_alert);
                messageText.setText(getResources().getString(R.string.txt_access_denied));

                btnText = getResources().getString(R.string.txt_action_back);
                okButton.setText(btnText);
            } else if (type.equalsIgnoreCase("SEARCHING_GATE")) {
                iconImage.setImageResource(R.drawable.icn_more_door_access);
                messageText.setText(getResources().getString(R.string.txt_searching_barrier_gate));

                btnText = getResources().getString(R.string.txt_action_cancel);
                okButton.setText(btnText);
            } else if (type.equalsIgnoreCase("GATE_NOT_FOUND")) {
                iconImage.setImageResource(R.drawable.icon_alert);
                messageText.setText(getResources().getString(R.string.txt_barrier_gate_not_found).replace("[gate_name]", name));

                btnText = getResources().getString(R.string.txt_action_ok).toUpperCase();
                okButton.setText(btnText);
            }
        } catch (Exception e) {
            Log.e("DoorAccessListingFragment", "" + e.getMessage());
        }

        // Replaces the shared dialog reference; an earlier dialog that is still showing can no
        // longer be reached through it.
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // Door search cancel: searchCancelled makes onScanFinished skip the not-found
                // dialog, and any open door connection is dropped.
                if (type.equalsIgnoreCase("SEARCHING")) {
                    if (bleManager != null) {
                        Log.d("DoorAccessListingFragment", "stop scan");

                        searchCancelled = true;
                        bleManager.stopScanning();

                        if (bleManager.isConnected()) {
                            bleManager.disconnect(true);
                        }
                    }
                } else if (type.equalsIgnoreCase("SEARCHING_GATE")) {
                    // Gate search cancel: the watchdog is stopped. If GATT had connected, the
                    // link, receiver, binding and connect timer are torn down. The scan is then
                    // stopped and the counters reset; searchCancelled also keeps a still-running
                    // connect timer from retrying.
                    Log.d("DoorAccessListingFragment", "stop scan");

                    cancelHangTimer();

                    if (gattConnected) {
                        if (liftService != null) {
                            liftService.disconnect();
                        }

                        if (gattRegistered) {
                            Log.d("DoorAccessListingFragment", "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattRegistered = false;
                        }

                        if (serviceBound) {
                            Log.d("DoorAccessListingFragment", "unbind service");
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }

                        if (connectTimer != null) {
                            connectTimer.cancel();
                        }
                    }
                    searchCancelled = true;
                    setScanning(false);

                    resetConnectionState();
                } else if (type.equalsIgnoreCase("GATE_NOT_FOUND")) {
                    // Closing the not-found dialog stops the watchdog and resets the counters for
                    // the next click.
                    cancelHangTimer();

                    resetConnectionState();
                }
            }
        });
    }

    /**
     * Visitor counterpart of loadSmartAccessData. With no network it rebuilds the rows from the
     * cached bare lock array.
     */
    private void loadMyVisitDoors() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                doorAccessItems = new ArrayList<>();

                new GetDoorAccessForMyVisitTask(visitorLockAction, token, visitorId).execute();

                CommonUtilities.pendingLogout = false;
            } else { //device is not compatible
                CommonUtilities.dismissProgressDialog();

                String text = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), text, false);
            }
        } else { //no internet
            doorAccessItems = new ArrayList<>();
            parseMyVisitDoors(savedLockData);
            CommonUtilities.dismissProgressDialog();
        }
    }

    /**
     * Fetches the visitor's locks by visitor id. Every door gets the type MyVisit, so its row
     * shows no time and opens without an access check. No gates are requested.
     */
    private class GetDoorAccessForMyVisitTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token;
        private final String visitorId;

        GetDoorAccessForMyVisitTask(String action4, String sToken, String id) {
            action = action4;
            token = sToken;
            visitorId = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams = new RequestParams();

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorId);

            response = webService.invokeProjectService(requestParams);

            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();

            Log.d("RESPONSE", "success: " + success);

            if (success) {
                try {
                    if (action == visitorLockAction) {
                        dataArray = new JSONArray(response.get("data").toString());

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject dataObject = dataArray.getJSONObject(i);

                            lockData = dataObject.getString("Lock");
                            // The Lock text of each data item is saved in turn, so with several
                            // items the cache ends up holding the last item's locks.
                            // parseMyVisitDoors later reads this text as a bare array.
                            accountSettings.saveLockDetailsMyVisit(lockData, CommonUtilities.getCurrentDateTime());
                            if (!lockData.equalsIgnoreCase("null")) {    // make sure Lock is not null
                                JSONArray lockArray = new JSONArray(dataObject.get("Lock").toString());
                                for (int j = 0; j < lockArray.length(); j++) {
                                    JSONObject lockObject = lockArray.getJSONObject(j);

                                    doorName = lockObject.getString("name");
                                    pairingCode = lockObject.getString("pairingcode");
                                    password = lockObject.getString("password");
                                    serialNumber = lockObject.getString("serialno");
                                    doorModel = lockObject.getString("model");
                                    doorType = "MyVisit";

                                    HashMap<String, Object> doorAccessMap = new HashMap<>();

                                    doorAccessMap.put("name", doorName);
                                    doorAccessMap.put("pairingcode", pairingCode);
                                    doorAccessMap.put("password", password);
                                    doorAccessMap.put("serialno", serialNumber);
                                    doorAccessMap.put("model", doorModel);
                                    doorAccessMap.put("type", doorType);

                                    doorAccessItems.add(doorAccessMap);
                                }

                                Log.d("DoorAccessListingFragment", "Door access list[" + doorAccessItems.size() + "]");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("DoorAccessListingFragment", "Fail to catch json data. ");
                }
            } else {
                errorText = response.get("error").toString();
                Log.e("DoorAccessListingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            Log.d("DoorAccessListingFragment", "status: " + success);

            if (isAdded()) {
                // The decision rests on lockData, which holds the Lock text of the last data item
                // read.
                if (!success || lockData == null || lockData.equalsIgnoreCase("null")) { // if success return no result(null)
                    refreshLayout.setVisibility(View.GONE);
                    noDoorLayout.setVisibility(View.VISIBLE);
                } else {
                    noDoorLayout.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                    try {

                        gateTitleLayout.setVisibility(View.GONE);
                        gateContentsLayout.setVisibility(View.GONE);

                        doorTitleLayout.setVisibility(View.VISIBLE);

                        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                        doorList.setLayoutManager(layoutManager);
                        doorAdapter = new DoorAccessAdapter(doorAccessItems);
                        doorAdapter.notifyDataSetChanged();
                        doorList.setAdapter(doorAdapter);

                        doorContentsLayout.setVisibility(View.VISIBLE);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Offline visitor path: rebuilds MyVisit door rows from the cached bare lock array and shows
     * them, or shows the empty layout when the cache is null or empty. Rows are appended to
     * doorAccessItems as it stands.
     */
    private void parseMyVisitDoors(String json) {
        if (json == null || json.equalsIgnoreCase("null")) {
            refreshLayout.setVisibility(View.GONE);
            noDoorLayout.setVisibility(View.VISIBLE);
        } else {
            try {
                CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));

                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    doorName = jsonObject.getString("name");
                    pairingCode = jsonObject.getString("pairingcode");
                    password = jsonObject.getString("password");
                    serialNumber = jsonObject.getString("serialno");
                    doorModel = jsonObject.getString("model");
                    doorType = "MyVisit";

                    HashMap<String, Object> doorAccessMap = new HashMap<>();

                    doorAccessMap.put("name", doorName);
                    doorAccessMap.put("pairingcode", pairingCode);
                    doorAccessMap.put("password", password);
                    doorAccessMap.put("serialno", serialNumber);
                    doorAccessMap.put("model", doorModel);
                    doorAccessMap.put("type", doorType);

                    doorAccessItems.add(doorAccessMap);
                }
                Log.d("DoorAccessListingFragment", "(session) Door access list[" + doorAccessItems.size() + "]");

                CommonUtilities.dismissProgressDialog();

                if (isAdded()) {
                    if (doorAccessItems.isEmpty()) {
                        refreshLayout.setVisibility(View.GONE);
                        noDoorLayout.setVisibility(View.VISIBLE);
                    } else {
                        noDoorLayout.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.VISIBLE);

                        gateTitleLayout.setVisibility(View.GONE);
                        gateContentsLayout.setVisibility(View.GONE);

                        doorTitleLayout.setVisibility(View.VISIBLE);

                        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                        doorList.setLayoutManager(layoutManager);
                        doorAdapter = new DoorAccessAdapter(doorAccessItems);
                        doorAdapter.notifyDataSetChanged();
                        doorList.setAdapter(doorAdapter);

                        doorContentsLayout.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds door and gate rows from the cached data array saved by GetSmartAccessTask, with the
     * same rules as that task, then applies the same visibility logic. Rows are appended to both
     * lists as they stand.
     */
    private void parseDoorAndGateList(String json) {
        if (json == null || json.equalsIgnoreCase("null")) {
            refreshLayout.setVisibility(View.GONE);
            noDoorLayout.setVisibility(View.VISIBLE);
        } else {
            try {
                CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));

                dataArray = new JSONArray(json);
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject dataObject = dataArray.getJSONObject(i);

                    lockData = dataObject.getString("Lock");
                    if (!lockData.equalsIgnoreCase("null")) {    // make sure Lock is not null
                        JSONArray lockArray = new JSONArray(dataObject.get("Lock").toString());
                        for (int j = 0; j < lockArray.length(); j++) {
                            JSONObject lockObject = lockArray.getJSONObject(j);

                            doorName = lockObject.getString("name");
                            pairingCode = lockObject.getString("pairingcode");
                            password = lockObject.getString("password");
                            serialNumber = lockObject.getString("serialno");
                            doorModel = lockObject.getString("model");
                            doorType = lockObject.getString("type");

                            HashMap<String, Object> doorAccessMap = new HashMap<>();

                            doorAccessMap.put("name", doorName);
                            doorAccessMap.put("pairingcode", pairingCode);
                            doorAccessMap.put("password", password);
                            doorAccessMap.put("serialno", serialNumber);
                            doorAccessMap.put("model", doorModel);
                            doorAccessMap.put("type", doorType);

                            if (doorType.equalsIgnoreCase("ACCESSGROUP")) { // check is door type is access group or booking
                                accessGroupData = lockObject.getString("ACCESSGROUP");    // make sure ACCESSGROUP is not null
                                if (!accessGroupData.equalsIgnoreCase("null")) {
                                    JSONArray accessGroupArray = new JSONArray(lockObject.get("ACCESSGROUP").toString());
                                    accessGroupItems = new ArrayList<>();

                                    for (int k = 0; k < accessGroupArray.length(); k++) {
                                        JSONObject accessGroupObject = accessGroupArray.getJSONObject(k);

                                        weekDay = accessGroupObject.getString("day");
                                        fullDay = accessGroupObject.getString("fullday");
                                        startTime = accessGroupObject.getString("starttime");
                                        endTime = accessGroupObject.getString("endtime");

                                        startTime = toUpperAmPm(startTime);
                                        endTime = toUpperAmPm(endTime);

                                        HashMap<String, Object> accessGroupMap = new HashMap<>();

                                        accessGroupMap.put("day", weekDay);
                                        accessGroupMap.put("fullday", fullDay);
                                        accessGroupMap.put("starttime", startTime);
                                        accessGroupMap.put("endtime", endTime);

                                        accessGroupItems.add(accessGroupMap);
                                    }
                                    doorAccessMap.put("accessGroup", accessGroupItems);

                                    Log.d("DoorAccessListingFragment", "Access group list[" + accessGroupItems.size() + "]: " + accessGroupItems);
                                }
                            } else if (doorType.equalsIgnoreCase("BOOKING")) {
                                bookingData = lockObject.getString("BOOKING");    // make sure BOOKING is not null
                                if (!bookingData.equalsIgnoreCase("null")) {
                                    JSONArray bookingArray = new JSONArray(lockObject.get("BOOKING").toString());
                                    bookingItems = new ArrayList<>();

                                    for (int k = 0; k < bookingArray.length(); k++) {
                                        JSONObject bookingObject = bookingArray.getJSONObject(k);

                                        bookingDate = bookingObject.getString("bookingdate");

                                        allowEarlyAccess = bookingObject.getString("allowEarlyAccess");
                                        earlyAccessDuration = bookingObject.getString("earlyAccessDuration");

                                        bookingTimeItems = new ArrayList<>();
                                        bookingTimeData = bookingObject.getString("bookingtime");    // make sure bookingtime is not null
                                        if (!bookingTimeData.equalsIgnoreCase("null")) {
                                            JSONArray bookingTimeArray = new JSONArray(bookingObject.get("bookingtime").toString());

                                            for (int m = 0; m < bookingTimeArray.length(); m++) {
                                                JSONObject bookingTimeObject = bookingTimeArray.getJSONObject(m);

                                                startTime = bookingTimeObject.getString("starttime");
                                                endTime = bookingTimeObject.getString("endtime");

                                                startTime = toUpperAmPm(startTime);
                                                endTime = toUpperAmPm(endTime);

                                                HashMap<String, Object> bookingTimeMap = new HashMap<>();

                                                bookingTimeMap.put("starttime", startTime);
                                                bookingTimeMap.put("endtime", endTime);

                                                bookingTimeItems.add(bookingTimeMap);
                                            }

                                            Log.d("DoorAccessListingFragment", "Booking time list[" + bookingTimeItems.size() + "]: " + bookingTimeItems);
                                        }

                                        HashMap<String, Object> bookingMap = new HashMap<>();

                                        bookingMap.put("bookingdate", bookingDate);
                                        bookingMap.put("allowEarlyAccess", allowEarlyAccess);
                                        bookingMap.put("earlyAccessDuration", earlyAccessDuration);
                                        bookingMap.put("bookingtime", bookingTimeItems);

                                        bookingItems.add(bookingMap);
                                    }
                                    doorAccessMap.put("booking", bookingItems);

                                    Log.d("DoorAccessListingFragment", "Booking list[" + bookingItems.size() + "]: " + bookingItems);
                                }
                            }

                            doorAccessItems.add(doorAccessMap);
                        }

                        Log.d("DoorAccessListingFragment", "Door access list[" + doorAccessItems.size() + "]");
                    }

                    ble2Data = dataObject.getString("BLE2");    // make sure BLE2 is not null
                    if (!ble2Data.equalsIgnoreCase("null")) {
                        JSONArray ble2Array = new JSONArray(dataObject.get("BLE2").toString());
                        for (int j = 0; j < ble2Array.length(); j++) {
                            JSONObject ble2Object = ble2Array.getJSONObject(j);

                            gateId = ble2Object.getString("id");
                            gateName = ble2Object.getString("name");
                            gateType = ble2Object.getString("type");
                            gateAddress = ble2Object.getString("address");

                            HashMap<String, Object> ble2AccessMap = new HashMap<>();

                            ble2AccessMap.put("id", gateId);
                            ble2AccessMap.put("name", gateName);
                            ble2AccessMap.put("type", gateType);
                            ble2AccessMap.put("address", gateAddress);

                            gateAccessItems.add(ble2AccessMap);
                        }

                        Log.d("DoorAccessListingFragment", "Gate access list[" + gateAccessItems.size() + "]: " + gateAccessItems);
                    }
                }

                CommonUtilities.dismissProgressDialog();

                if (isAdded()) {
                    if (doorAccessItems.isEmpty() && gateAccessItems.isEmpty()) {
                        refreshLayout.setVisibility(View.GONE);
                        noDoorLayout.setVisibility(View.VISIBLE);
                    } else {
                        noDoorLayout.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.VISIBLE);

                        if (doorAccessItems.isEmpty()) {
                            doorTitleLayout.setVisibility(View.GONE);
                            doorContentsLayout.setVisibility(View.GONE);
                        } else {
                            doorTitleLayout.setVisibility(View.VISIBLE);

                            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                            doorList.setLayoutManager(layoutManager);
                            doorAdapter = new DoorAccessAdapter(doorAccessItems);
                            doorAdapter.notifyDataSetChanged();
                            doorList.setAdapter(doorAdapter);

                            doorContentsLayout.setVisibility(View.VISIBLE);
                        }

                        if (userType.equalsIgnoreCase("RESIDENT")) {
                            if (gateAccessItems.isEmpty()) {
                                gateTitleLayout.setVisibility(View.GONE);
                                gateContentsLayout.setVisibility(View.GONE);
                            } else {
                                gateTitleLayout.setVisibility(View.VISIBLE);

                                layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                                gateList.setLayoutManager(layoutManager);
                                gateAdapter = new GateAccessAdapter(gateAccessItems);
                                gateAdapter.notifyDataSetChanged();
                                gateList.setAdapter(gateAdapter);

                                gateContentsLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            gateTitleLayout.setVisibility(View.GONE);
                            gateContentsLayout.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pull-to-refresh in online mode: clears the door rows and reruns the visitor or normal
     * request. Without a network, it shows a message and leaves the current list in place.
     */
    private void refreshDoorList() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                refreshLayout.setRefreshing(true);

                doorAccessItems.clear();

                if (isVisitorMode) {
                    loadMyVisitDoors();
                } else {
                    loadSmartAccessData();
                }

                CommonUtilities.pendingLogout = false;
            } else { //device is not compatible
                CommonUtilities.dismissProgressDialog();
                String text = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), text, false);
            }
        } else { //no internet
            CommonUtilities.dismissProgressDialog();
            String text = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), text, false);
        }
        // Runs right after the request starts, so the swipe spinner stops at once; the loading
        // dialog shown by the task covers the wait.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Upper-cases a lowercase am or pm marker, so "9:00 am" becomes "9:00 AM". Only the first
     * marker kind found is replaced, and text with neither marker is returned unchanged.
     */
    private String toUpperAmPm(String time) {
        if (time.contains("am")) {
            time = time.replace("am", "AM");
        } else if (time.contains("pm")) {
            time = time.replace("pm", "PM");
        }

        return time;
    }

    /**
     * Reads the session, works out visitor mode and the matching cache, prepares encryptUtils and
     * registers writeReceiver. The cache is read here once; later cached-mode refreshes reuse this
     * value.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> details = sessionManager.getUserDetails();
        token = details.get("token");
        companyId = details.get("companyid");
        userType = details.get("usertype");
        userId = details.get("userid");

        // Normalize user type
        if (userType.equalsIgnoreCase("RESIDENTOWNER") || userType.equalsIgnoreCase("RESIDENT")) {
            // RESIDENTOWNER and RESIDENT both become RESIDENT, the only type that loads unitId and
            // sees gates. ADMIN and STAFF become STAFF, SECADMIN and SECGUARD become SECGUARDHS,
            // and any other value is sent unchanged.
            userType = "RESIDENT";
            unitId = details.get("unitid");
        } else if (userType.equalsIgnoreCase("ADMIN") || userType.equalsIgnoreCase("STAFF")) {
            userType = "STAFF";
        } else if (userType.equalsIgnoreCase("SECADMIN") || userType.equalsIgnoreCase("SECGUARD")) {
            userType = "SECGUARDHS";
        }

        sessionUserId = details.get("userid");


        Bundle bundle = getArguments();
        if (bundle != null ){
            fragmentSource = bundle.getString("FRAGMENT_FROM");
            visitorId = bundle.getString("visitorId");
            // Visitor mode needs both a FRAGMENT_FROM of MyVisitDetail2 and a visitorId in the
            // same arguments; visitorId is read even when the mode stays off.
            if (fragmentSource != null && fragmentSource.equals("MyVisitDetail2")){
                isVisitorMode = true;
                Log.d("DoorAccessListingFragment", "visitor id: " + visitorId);
            }else{
                isVisitorMode = false;
            }

        }else{
            isVisitorMode = false;
        }
        //Smart Access data for LockList
        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        // The visitor cache holds bare lock arrays and the normal cache holds full data arrays, so
        // each mode reads the cache its parser expects.
        if(isVisitorMode){
            savedLockData = accountSettings.getLockDetailsMyVisit();
        }else{
            savedLockData = accountSettings.getLockDetails();
        }

        Log.d("DoorAccessListingFragment", "lock from shared preference loaded: " + (savedLockData != null));

        encryptUtils = new BleEncryptUtils();
        // Registered as not exported; it is paired with the unregister in onDestroy.
        ContextCompat.registerReceiver(getActivity(), writeReceiver, new IntentFilter("com.ixririx.ipjh.WRITE_STATUS"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Inflates the layout. bindViews also starts the first load, so setListeners is wired after
     * the list views already exist.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_door_access_listing, viewGroup, false);

        bindViews(view);
        setListeners();

        return view;
    }

    /**
     * Unregisters gattReceiver only if it is still marked as registered; the lift service binding
     * is released in onPause.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(writeReceiver);

        if (gattRegistered) {
            getActivity().unregisterReceiver(gattReceiver);
            gattRegistered = false;
        }
    }

    /**
     * Leaving the screen ends any gate scan and releases the lift service: it is unbound if bound,
     * and then its GATT is closed. gattReceiver stays registered until a timer path or onDestroy
     * removes it.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled() && scanning) {
                setScanning(false);
            }
        }

        if (liftService != null) {
            if (serviceBound) {
                getActivity().unbindService(serviceConnection);
                serviceBound = false;
            }

            liftService.closeGatt();
            liftService = null;
        }
    }

    /**
     * Looks up the views, creates controlHandler on the main thread and then starts the first
     * load. The loaders write into these views, so the lookups must come first.
     */
    private void bindViews(final View view) {
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);

        doorTitleLayout = (LinearLayout) view.findViewById(R.id.ll_door_access_title);
        doorContentsLayout = (LinearLayout) view.findViewById(R.id.ll_door_access_contents);
        gateTitleLayout = (LinearLayout) view.findViewById(R.id.ll_gate_access_title);
        gateContentsLayout = (LinearLayout) view.findViewById(R.id.ll_gate_access_contents);

        noDoorLayout = (RelativeLayout) view.findViewById(R.id.rl_no_door_access);

        doorList = (RecyclerView) view.findViewById(R.id.rv_door_access);
        gateList = (RecyclerView) view.findViewById(R.id.rv_gate_access);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);

        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        questionButton = (ImageButton) view.findViewById(R.id.img_question);
        lastUpdateText =  (TextView) view.findViewById(R.id.tv_last_update);

        doorList.setNestedScrollingEnabled(false);
        gateList.setNestedScrollingEnabled(false);

        controlHandler = new ControlFrgHandler(this);

        // Cached mode applies when isFlagI is set after a RESIDENT screen, or when isCommitteeFlag
        // is set after an ADMIN screen; every other case loads from the server.
        if (CommonUtilities.lastFragmentName.equals("RESIDENT") ? ResidenceHomeActivityBM.isFlagI :
                CommonUtilities.lastFragmentName.equals("ADMIN") && CommitteeHomeActivityBM.isCommitteeFlag) {
            loadCachedDoorList();
        } else {
            loadOnlineDoorList();
        }
    }

    /**
     * Door path start: gets the BLE manager from BleManagerProvider, adds the connection-lost
     * listener and starts with a new nearby-device list.
     */
    private void connectToDevice(String serialNo, String doorName2, String pairingCode, String password, View view) {
        bleManager = (BluetoothManagerBLE) BleManagerProvider.getManager(getActivity(), 40);
        bleManager.addConnectionLostListener(connectionLostListener);
        nearbyDeviceAdapter = new DoorAccessNearbyDeviceAdapter(getActivity());
        if (bleManager.isBluetoothEnabled()) {
            connectWithCheckMethod(serialNo, doorName2, pairingCode, password, view);
        } else {
            nearbyDeviceAdapter.clearDevices();
            showBluetoothOffDialog();
        }
    }

    private BluetoothManagerBLE.ConnectionLostListener connectionLostListener = new BluetoothManagerBLE.ConnectionLostListener() {
        @Override
        public void onConnectionLost() {
            Log.d("DoorAccessListingFragment", " control fragment update !");
            controlHandler.obtainMessage(MESSAGE_CONNECTION_LOST).sendToTarget();
        }
    };

    /**
     * Stores the row icon for later updates, then connects according to the matched device's type,
     * doing nothing while a device is still connected. MA300 takes the password, the default type
     * takes the pairing code and password, IX8 takes neither, and BIO_SWITCH reports back through
     * operateCallback.
     */
    private void connectByDeviceType(String pairingCode, String password, View view) {
        lockIcon = (ImageView) view;
        if (bleManager.getConnectedDevice() != null) {
            return;
        }
        bleManager.setConnecting(true);
        switch (selectedDevice.getDeviceType()) {
            case MA300:
                connectMA300Device(password);
                break;
            case IX8:
                connectIX8Device();
                break;
            case BIO_SWITCH:
                BtSwitchBusiness.connect(getActivity(), selectedDevice, password, operateCallback);
                break;
            default:
                connectBioDevice(pairingCode, password, selectedDevice);
                break;
        }
    }

    /**
     * The IX8 and MA300 connects run as tasks whose result flag is passed to onConnectFinished on
     * the main thread.
     */
    private void connectIX8Device() {
        new IX8ConnectAsyncTask(getActivity(), selectedDevice) {
            @Override
            protected void onPostExecute(Boolean button) {
                super.onPostExecute(button);

                onConnectFinished(button);
            }
        }.execute();
    }

    private void connectMA300Device(String pwd) {
        new MA300ConnectAsyncTask(getActivity(), selectedDevice, pwd) {
            @Override
            protected void onPostExecute(Boolean button) {
                super.onPostExecute(button);

                onConnectFinished(button);
            }
        }.execute();
    }

    /**
     * Default-type connect. A failure shows a pairing toast or a connection toast depending on the
     * flag, and the final result still reaches onConnectFinished.
     */
    private void connectBioDevice(String pairingCode, String password, ZKBluetoothDevice device) {
        new BIOConnectAsyncTask(getActivity(), device, pairingCode, password,  false, false) {
            @Override
            protected void onConnectFailed(ZKBluetoothDevice device, int flag, int FLAG_PAIR_DEVICE) {
                super.onConnectFailed(device, flag, FLAG_PAIR_DEVICE);

                if (flag == FLAG_PAIR_DEVICE) {
                    Log.d("DoorAccessListingFragment", "pairing fail");
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_pairing_fail), Toast.LENGTH_SHORT).show();
                } else {
                    Log.d("DoorAccessListingFragment", "connect fail");
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_failed), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onPostExecute(Boolean button) {
                super.onPostExecute(button);
                onConnectFinished(button);
            }
        }.execute();
    }

    /**
     * Receives the result of a BIO_SWITCH connect; on success the door is opened through
     * onConnectFinished.
     */
    private OperateCallBack operateCallback = new OperateCallBack() {
        @Override
        public void onResult(boolean isSuccess) {
            onConnectFinished(isSuccess);
            if (isSuccess && bleManager.getConnectedDevice() != null) {
                switch (bleManager.getConnectedDevice().getDeviceType()) {
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Non-cancellable error dialog asking the user to turn Bluetooth on. It is used when Bluetooth
     * is off, when service initialize fails and when an open fails. Its button only closes it.
     */
    private void showBluetoothOffDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common2, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        final LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        final ImageView iconImage = (ImageView) dialogView.findViewById(R.id.img_icon);
        final Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        final TextView title = (TextView) dialogView.findViewById(R.id.tv_title);
        final TextView message = (TextView) dialogView.findViewById(R.id.tv_msg);

        okButton.setAllCaps(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            iconImage.setImageResource(R.drawable.icn_error);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setText(getResources().getString(R.string.txt_connection_failed));
            message.setText(getResources().getString(R.string.txt_make_sure_bt_on));
            okButton.setText(getResources().getString(R.string.txt_try_again));
        } catch (Exception e) {
            Log.e("DoorAccessListingFragment", "" + e.getMessage());
        }

        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Closes the shared dialog if it is showing; being static, it needs no fragment instance.
     */
    public static void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Gate path start. If Bluetooth is on, it stores the address, name and row icon for the scan
     * and write, vibrates, starts the search and sets up encryptUtils with the gate's MAC address.
     * No adapter gives an unsupported toast, and an adapter that is off gives the Bluetooth-off
     * dialog.
     */
    private void initBluetoothAndScan(final String address, final String name, ImageView image) {
        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                showBluetoothOffDialog();
            } else {
                deviceAddress = address;
                deviceName = name;
                lockImage = image;

                CommonUtilities.vibrate(getActivity(), 1000);

                prepareAndStartScan();

                encryptUtils.initWithMacAddress(deviceAddress);
            }
        }
    }

    /**
     * Cancellable help dialog. The contact placeholder in the string resource is replaced with a
     * coloured HTML fragment, which Html.fromHtml renders.
     */
    private void showHelpDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_door_access_question, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);

        final LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        final TextView contactText = (TextView) dialogView.findViewById(R.id.tv_contact);
        final TextView accessText = (TextView) dialogView.findViewById(R.id.tv_select_access);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog_greeting);
        }

        try {
            String htmlText;

            accessText.setText(getResources().getString(R.string.txt_select_door_or_barrier_gate));

            htmlText = getResources().getString(R.string.txt_contact_for_technical_issues);
            htmlText = htmlText.replace("[email]", "<font color='#01BAF3'>support@helpdesk.example</font>");
            contactText.setText(Html.fromHtml(htmlText));
        } catch (Exception e) {
            e.printStackTrace();
        }

        dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Reports the gate passage to the server without waiting for the result. ENTRY maps to CHECKIN
     * and every other value maps to CHECKOUT.
     */
    public void sendResidentEntry() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                if(entryType.equals("ENTRY")){ // request param value convert to CHECKIN OR CHECKOUT
                    entryType="CHECKIN";
                }else{
                    entryType="CHECKOUT";
                }

                // Following the constructor's argument order, the literal BUTTON fills the task's
                // entryType (sent as sEntryType) and CHECKIN or CHECKOUT fills type (sent as
                // sType). selectedGateId is sent as iHardwareId.
                new addResidentEntryTask(addResidentEntryAction, token, userType, userId, unitId, "BUTTON", entryType, selectedGateId).execute();

                CommonUtilities.pendingLogout = false;
            } else { //device is not compatible
                CommonUtilities.dismissProgressDialog();

                String text = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), text, false);
            }
        } else { //no internet
            CommonUtilities.dismissProgressDialog();

            String text = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), text, false);
        }
    }

    /**
     * Posts addResidentEntry in the background; the outcome is only logged.
     */
    private class addResidentEntryTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token, userType, residentId, propertyId, entryType, type, doorId;

        addResidentEntryTask(String action, String token, String userType, String residentId, String propertyId, String entryType, String type, String doorId) {
            this.action = action;
            this.token = token;
            this.userType = userType;
            this.residentId = residentId;
            this.propertyId = propertyId;
            this.entryType = entryType;
            this.type = type;
            this.doorId = doorId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sUserType", userType);
            requestParams.put("iResidentId", residentId);
            // Non-residents have an empty unitId, so iPropertyId is left out of their request.
            if (!propertyId.equals("")) {
                requestParams.put("iPropertyId", propertyId);
            }
            requestParams.put("sEntryType", entryType);
            requestParams.put("sType", type);
            requestParams.put("iHardwareId", doorId);

            response = webService.invokeProjectService(requestParams);

            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    dataArray = new JSONArray(response.get("data").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("DoorAccessListingFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("DoorAccessListingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (isAdded()) {
                Log.d("DoorAccessListingFragment", "status: " + success);
                Log.d("DoorAccessListingFragment", success ? "addResidentEntry Success" : "addResidentEntry Fail");
            }
        }
    }

    /**
     * Back pops the fragment back stack, the help button opens showHelpDialog, and
     * swipe-to-refresh behaves according to the mode.
     */
    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        questionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelpDialog();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Cached mode: clears both lists and re-parses savedLockData as it was loaded in
                // onCreate, with no network request. Online mode goes to refreshDoorList.
                if (CommonUtilities.lastFragmentName.equals("RESIDENT") ? ResidenceHomeActivityBM.isFlagI :
                        CommonUtilities.lastFragmentName.equals("ADMIN") && CommitteeHomeActivityBM.isCommitteeFlag) {
                    refreshLayout.setRefreshing(true);

                    doorAccessItems.clear();
                    gateAccessItems.clear();
                    parseDoorAndGateList(savedLockData);

                    refreshLayout.setRefreshing(false);
                } else {
                    refreshDoorList();
                }
            }
        });
    }

}
