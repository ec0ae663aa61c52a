/*
 * Shows the visitors who are currently checked in and lets a user check one out. Rows are loaded
 * page by page from the project web service into the shared visitorList, which
 * CustomVisitorAdapter draws. The first load, search, swipe refresh, scrolling and the dialog
 * buttons all restart or extend that list through lastId, loadedCount and listKeyword. A
 * successful checkOutVisitor2task either shows a checked-out message or, when interlinked hardware
 * is configured, runs sendCheckOutCommands. That opens BLE2 gates by scanning, binding
 * BLELiftService and writing a command over GATT, and other locks through BluetoothManagerBLE, a
 * connect routine for the device type and openBioDoor. All dialogs share the single dialog field,
 * so each step dismisses the one showing before it opens the next.
 */
package com.ixririx.ipjh.fragment;

import com.nostra13.universalimageloader.core.assist.FailReason;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.graphics.Bitmap;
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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.BLE_lift.BLELiftService;
import com.ixririx.ipjh.BLE_lift.BleEncryptUtils;
import com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ipjh.activity.ShowImageByUrlActivity;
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
import com.ixririx.ipjh.fragment.Admin.CommitteeHomeBottomMenuFragment;
import com.ixririx.ipjh.fragment.Security.RegisterWalkInVisitorNew1;
import com.ixririx.ipjh.fragment.Security.SecurityHomeBottomMenuFragment;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import blefactory.BleManagerProvider;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Lifecycle order matters here. onCreate reads the session user, role and interlinked hardware and
 * creates controlHandler. onCreateView builds the toolbar, binds views and requests the first
 * page. onStop releases any GATT receiver and service binding left by a gate unlock. Most state
 * lives in fields shared by the list tasks, the adapter, the dialogs and the Bluetooth callbacks.
 */
public class VisitorCheckedInNewFragment extends Fragment  {

    /**
     * Static, so its value is shared by every instance of this screen. onCreateView hides the back
     * button when it equals "MoreUserMenuFragment" and shows it otherwise.
     */
    public static String callerFragmentTag = "";
    /**
     * Reused by the toolbar buttons, the item click and the walk-in button as the fragment about
     * to be shown. Because it is a field, it keeps its last value between clicks.
     */
    Fragment nextFragment = null;
    private AVLoadingIndicatorView loadingIndicator;
    private EditText searchInput;
    private ImageButton scanQrButton;
    private FloatingActionButton walkInFab;
    private ListView visitorListView;
    CoordinatorLayout visitorListContainer;
    SwipeRefreshLayout refreshLayout;
    ImageView noDataImage;
    TextView noEventText;
    LinearLayout noEventLayout;
    private CustomVisitorAdapter visitorAdapter;
    /**
     * Scratch fields that doInBackground overwrites for each JSON row before copying the values
     * into a row map, so after a page they hold the last row's values. getView also writes
     * identityPhotoUrl for each row it binds.
     */
    private String visitorId, visitorName, gender, photoUrl, identityPhotoUrl, visitorStatusCode, visitorStatus, identityType, identityNo, vehicleType,
            vehicleNo, visitTime, checkInTime, checkOutTime, checkedInDuration, visitorPass, visitToken;

    /**
     * Created in onCreate. It receives the lock follow-ups posted by onUnlockResult: the delayed
     * disconnect and the failure path.
     */
    private ControlFrgHandler controlHandler;
    int scrollOffset;
    /**
     * Page size, sent as iLimit. onScroll also uses it to tell whether the last page was full:
     * only a row count that is a multiple of 20 can have another page.
     */
    final int itemsPerPage = 20;
    /**
     * Offset of the page being requested, sent as iLastId. It is 0 for the first page, then 20, 40
     * and so on as onScroll adds itemsPerPage. Refresh, search and the dialog buttons reset it to
     * 0, and a failed later page subtracts 20 again.
     */
    int lastId = 0;
    /**
     * Web service action names, one for the list request and one for the check-out request.
     */
    private String listAction = "getNeighbourhoodVisitors";
    private String checkOutAction = "checkOutVisitor2";
    /**
     * Shared request body. GetTodayPreVisitor puts its keys into whatever instance is held here.
     * checkOutVisitor2task replaces it with a fresh instance, so the list keys are not sent with a
     * check-out.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Result of the latest web call. A task writes it in doInBackground and reads it in its own
     * onPostExecute, and requestSuccess is the parsed "success" value of that map.
     */
    HashMap<String, Object> response;
    JSONArray visitorJsonArray;
    Boolean requestSuccess;
    //set Json arraylist
    ArrayList<HashMap<String, Object>> visitorList = new ArrayList<HashMap<String, Object>>();

    ProgressDialog progressDialog = null;
    private SessionManager session;
    /**
     * Session values read in onCreate. token is sent with every list and check-out request, and
     * userType selects which controls, photo taps and back targets apply.
     */
    private String token = "", errorMessage, companyId = "", userType = "", condoId = "";
    private AccountSettingManager accSetting;
    /**
     * The one dialog this screen manages at a time. Every show method overwrites it, so a flow
     * that dismisses "dialog" dismisses whatever was shown last. Calls such as dialog.isShowing()
     * expect an earlier dialog to have created it.
     */
    private AlertDialog dialog;
    /**
     * State for locks other than BLE2. bleManager comes from BleManagerProvider in
     * initLockConnection; deviceName, deviceMacAddress and deviceType are copied from the matched
     * device.
     */
    private BluetoothManagerBLE bleManager;
    private String deviceName, deviceMacAddress, targetMacAddress, accessScopeId;
    private ZkBtDeviceType deviceType;
    /**
     * Static, so the device matched by the last lock search is visible to every instance and to
     * the static ControlFrgHandler.
     */
    public static ZKBluetoothDevice selectedDevice;
    private DoorAccessNearbyDeviceAdapter nearbyDeviceAdapter;
    /**
     * Gate characteristic found after service discovery. sendUnlockCommand writes the unlock
     * packet to it.
     */
    private BluetoothGattCharacteristic writeCharacteristic = null;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    /**
     * True from setScanning(true) until setScanning(false). The pending timeout runnable only
     * retries or gives up while this is still true, so stopping the scan also disarms that
     * runnable.
     */
    private boolean scanning;
    private Handler scanHandler;
    /**
     * Per-search lists recreated by startGateSearch. Only one of the two record lists is created,
     * depending on the API level.
     */
    private List<Integer> scannedRssiValues;
    private List<byte[]> scanRecords;
    private List<ScanResult> scanResults;
    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;
    private BluetoothLeScanner leScanner;
    private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * connectTimer limits one GATT connection attempt to 5 s after the service binds. hangTimer
     * limits a whole gate attempt, scanning included, to 24 s.
     */
    private CountDownTimer connectTimer = null;
    private CountDownTimer hangTimer = null;
    // scan timeout handling
    private long scanTimeout = 5000L;
    /**
     * Number of scan restarts in the current gate search, from 0 up to 2. resetSearchState resets
     * it together with scanTimeout.
     */
    private int searchRetries = 0;
    /**
     * Flags for the gate and lock flows. searchCancelled is set by the cancel buttons and silences
     * later not-found dialogs. unlockInProgress spans the 1 s after a gate command. gattConnected
     * follows the connected and disconnected broadcasts. gattReceiverRegistered and serviceBound
     * record what must still be undone, so each unregister or unbind runs once. connectionAlive
     * becomes true on the first tick of connectTimer. deviceFound marks a matched lock.
     */
    private boolean searchCancelled = false, unlockInProgress = false, gattConnected = false, gattReceiverRegistered = false, connectionAlive = false, serviceBound = false, deviceFound = false;
    /**
     * Loaded in onCreate from AccountSettingManager. sendCheckOutCommands reads each entry through
     * the keys "action", "type", "macAddress", "name", "pairingCode", "password" and "serialNo".
     * When the list is empty, a check-out ends with the plain checked-out dialog.
     */
    private ArrayList<HashMap<String, Object>> hardwareList = new ArrayList<>();
    private BLELiftService liftService;
    private BleEncryptUtils encryptUtils;
    /**
     * currentVisitorName is the visitor last checked out and is reused by every re-shown unlock
     * dialog. doorType is "DOOR" for gates and "LOCK" otherwise, and picks the unlock button text.
     * checkedOutMessage holds the built message text.
     */
    private String currentVisitorName, doorType, checkedOutMessage, visitorOut = "";
    /**
     * Characteristics of the gate service found on discovery; the loop in gattReceiver searches
     * them for the write characteristic.
     */
    private List<BluetoothGattCharacteristic> gattCharacteristics;
    /**
     * pendingRetry asks the next first-page load to check out the visitor with retryVisitorId again.
     * loadingMore stops a second page request while one is still in flight, and after the end of
     * the list ("No Record") until the list loads again.
     */
    Boolean pendingRetry = Boolean.FALSE, loadingMore = Boolean.FALSE;
    /**
     * retryCount counts "Invalid visitor id/token." failures since the last successful check-out.
     * loadedCount totals the rows received since the last reset; it decides between the empty
     * screen and an error on a later page, and it gates onScroll. selectedPosition keeps the
     * position of the row being retried.
     */
    int retryCount = 0, selectedPosition = 0, loadedCount = 0;
    private String retryVisitorId = "";
    /**
     * Shared singleton image loader.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Set by searchVisitors. It picks the search wording for the empty screen instead of the plain
     * wording.
     */
    private boolean searchMode = false;
    // keyword of the list currently shown, reused when loading further pages
    private String listKeyword = "";

    /**
     * Receives the broadcasts listed in createGattIntentFilter while connectGattService has it
     * registered. The data-available action is in the filter but has no branch here, so it is
     * ignored.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // gattConnected tells the gate cancel button whether liftService must be disconnected
            // and released.
            if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                Log.d("Checked-InVisitor", "connected");
                gattConnected = true;
            }
            else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {
                // After connectTimer has ticked, a disconnect releases the receiver and the
                // binding, but only while liftService is set. Before that tick it only clears
                // gattConnected and cancels connectTimer, so the timer's onFinish does not run: no
                // failure toast and no re-offered unlock dialog.
                if(connectionAlive) {
                    if (liftService != null) {
                        Log.d("Checked-InVisitor", "disconnected");
                        if (gattReceiverRegistered) {
                            Log.d("Checked-InVisitor", "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattReceiverRegistered = false;
                        }
                        if (serviceBound) {
                            Log.d("Checked-InVisitor", "unbind service");
                            getActivity().unbindService(liftServiceConnection);
                            serviceBound = false;
                        }
                    }
                }else{
                    gattConnected = false;
                    if(connectTimer != null){
                        connectTimer.cancel();
                    }
                }
            }
            else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {
                // connectTimer was created in onServiceConnected right after connect was
                // requested, so it exists by the time discovery for that connection is delivered.
                connectTimer.cancel();

                for (BluetoothGattService gattService : liftService.getServices()) {
                    if (gattService.getUuid().toString().equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b")) {
                        gattCharacteristics = gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                            if (characteristic.getUuid().toString().equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503")) {
                                Log.d("Checked-InVisitor", "gatt discovered");
                                writeCharacteristic = characteristic;
                                sendUnlockCommand();
                                break;
                            }
                        }
                        // The outer loop stops at the matching service whether or not the
                        // characteristic was found in it. If the characteristic was not found, no
                        // command is sent and the still-running hang timer ends the attempt.
                        break;
                    }
                }
            }
        }
    };

    /**
     * Receives the binding made by connectGattService. It keeps the BLELiftService instance and
     * starts the GATT connection to the gate.
     */
    private final ServiceConnection liftServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            liftService = ((BLELiftService.LocalBinder) service).getService();

            // When initialize() reports failure, the dialog showing is replaced by the Bluetooth
            // error dialog.
            if (!liftService.initialize()) {
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                showBluetoothErrorDialog();
            }

            // targetMacAddress was set by connectBluetoothDevice before the search that led here.
            liftService.connect(targetMacAddress);

            // 5 s connection window with 1 s ticks. The first tick sets connectionAlive, which
            // changes how a later disconnect broadcast is handled. On finish, while the screen is
            // open, it releases everything and, unless the user cancelled, offers the unlock
            // dialog again.
            connectTimer = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    connectionAlive = true;
                }
                @Override
                public void onFinish() {
                    connectionAlive = false;
                    // A failed attempt also stops the 24 s hang timer and resets the retries, so
                    // the next search starts again with a 5 s scan window.
                    cancelHangTimer();
                    resetSearchState();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    // A theme change can recreate the screen within the window (onStop has
                    // then released both), as in the hang timer.
                    if (isAdded()) {
                        // A cancel by the user suppresses the toast and the re-offered unlock
                        // dialog, but the releases below still run.
                        if(!searchCancelled){
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                            showUnlockDialog(currentVisitorName);
                        }

                        if (gattReceiverRegistered) {
                            Log.d("Checked-InVisitor", "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattReceiverRegistered = false;
                        }

                        if (serviceBound) {
                            Log.d("Checked-InVisitor", "unbind service");
                            getActivity().unbindService(liftServiceConnection);
                            serviceBound = false;
                        }
                    }
                }
            }.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared when the service goes away. The disconnect branch of gattReceiver checks it
            // before releasing anything.
            liftService = null;
        }
    };

    /**
     * Registered with bleManager in initLockConnection. When the lock connection is lost, it posts
     * message 888 to controlHandler.
     */
    private BluetoothManagerBLE.ConnectionLostListener connectionLostListener =  new BluetoothManagerBLE.ConnectionLostListener() {
        @Override
        public void onConnectionLost() {
            Log.d("Checked-InVisitor"," control fragment update !");
            controlHandler.obtainMessage(888).sendToTarget();
        }
    };

    /**
     * Passed to BtSwitchBusiness.connect for BIO_SWITCH locks. finishConnecting clears the
     * connecting flag and opens the door when result is true.
     */
    private OperateCallBack operateCallback = new OperateCallBack() {
        @Override
        public void onResult(boolean result) {
            finishConnecting(result);
            if (result && bleManager.getConnectedDevice() != null) {
                bleManager.getConnectedDevice().getDeviceType().ordinal();
            }
        }
    };

    /**
     * Static and holding only a weak reference, so queued messages such as the 5 s delayed
     * disconnect do not keep the fragment alive. Once the fragment is collected, f.get() returns
     * null and messages are dropped.
     */
    private static class ControlFrgHandler extends Handler {
        private WeakReference<VisitorCheckedInNewFragment> f;

        ControlFrgHandler(VisitorCheckedInNewFragment frgInstance) {
            f = new WeakReference<>(frgInstance);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            VisitorCheckedInNewFragment controlFrg = f.get();
            if (controlFrg != null) {
                switch (msg.what) {
                    // Sent 5 s after a successful unlock. It drops the lock connection if a device
                    // was selected and the manager is still connected.
                    case 8787:
                        if (selectedDevice != null && controlFrg.bleManager.isConnected()) {
                            controlFrg.bleManager.disconnect(true);
                        }
                        break;
                    // Sent when opening the lock fails; onOpenDoorFailed replaces the dialog with
                    // the Bluetooth error dialog.
                    case -6688:
                        controlFrg.onOpenDoorFailed();
                        break;
                }
            }
        }
    }

    /**
     * Connects the default lock type through BIOConnectAsyncTask. Both the failure override and
     * onPostExecute feed into the same flow used by the other device types.
     */
    private void connectBioDevice(String macAddress, String pin, ZKBluetoothDevice bioBluetoothDevice) {
        new BIOConnectAsyncTask(getActivity(), bioBluetoothDevice, macAddress, pin, false, false) {
            @Override
            protected void onConnectFailed(ZKBluetoothDevice curBluetoothDevice, int pairState, int pairReason) {
                super.onConnectFailed(curBluetoothDevice, pairState, pairReason);
                // When pairState equals pairReason, the failure is treated as a pairing failure
                // and only a toast is shown. Any other failure shows a connection toast and offers
                // the unlock dialog again so the user can retry.
                if (pairState == pairReason) {
                    Log.d("Checked-InVisitor", "pairing fail");
                    if(dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_pairing_fail), Toast.LENGTH_SHORT).show();
                } else {
                    Log.d("Checked-InVisitor", "connect fail");
                    if(dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_failed), Toast.LENGTH_SHORT).show();
                    showUnlockDialog(currentVisitorName);
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // finishConnecting clears the manager's connecting flag and opens the door when
                // the connection succeeded.
                finishConnecting(result);
            }
        }.execute();
    }

    /**
     * Does nothing when no hang timer was started. The field keeps the timer after it is
     * cancelled, so repeated calls cancel that same timer again.
     */
    private void cancelHangTimer() {
        Log.d("Checked-InVisitor", "cancel hang timer");
        if (hangTimer != null) {
            hangTimer.cancel();
        }
    }

    /**
     * Entry point for one BLE2 gate. It stops with a toast when the device has no Bluetooth
     * adapter, and with the error dialog when Bluetooth is off, before any search state changes.
     */
    private void connectBluetoothDevice(String macAddr) {
        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
            return;
        } else if (!bluetoothAdapter.isEnabled()) {
            showBluetoothErrorDialog();
            return;
        }

        // Both must be set before startGateSearch. targetMacAddress is read by the scan filter,
        // the scan callbacks and liftService.connect, and the encryption helper is initialised
        // with the same address, so the unlock packet is built for this gate.
        targetMacAddress = macAddr;
        encryptUtils.initWithMacAddress(macAddr);

        // Also ends any earlier gate search still running: its scan, timeout runnable, hang timer
        // and dialog.
        startGateSearch();
    }

    /**
     * Pops every back-stack entry up to and including the first, which leaves the stack empty.
     * With an empty stack nothing happens.
     */
    private void popFragmentBackStack() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * One page request for the checked-in list. The network call runs in doInBackground and the
     * rows go into pageRows. onPostExecute merges them into visitorList on the main thread and
     * chooses between the list, the empty screen and a failed later page.
     */
    private class GetTodayPreVisitor extends AsyncTask<Void, Void, Void> {
        String action, token, type, keyword, caller;
        int lastId, limit;

        /**
         * Each task creates its own WebService.
         */
        WebService webService = new WebService();
        /**
         * Holds only this page's rows. They stay apart from visitorList until onPostExecute, so
         * the adapter's list is not changed off the main thread.
         */
        ArrayList<HashMap<String, Object>> pageRows = new ArrayList<HashMap<String, Object>>();

        /**
         * The constructor runs on the thread that creates the task, the main thread at every call
         * here, so listKeyword is updated before the request starts.
         */
        GetTodayPreVisitor(String action, String token, String type, String keyword, int lastId, int limit, String caller) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.keyword = keyword;
            this.lastId = lastId;
            this.limit = limit;
            this.caller = caller;
            // Only a first-page request records its keyword, so scroll pages keep asking with the
            // keyword of the list on screen.
            if (lastId == 0) {
                listKeyword = keyword;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // During a check-out retry no loader is shown, because the check-out's loading dialog
            // is still up. The first load ("first") uses the inline indicator. Search, refresh and
            // scroll show a modal loading dialog, but only while the fragment is attached.
            if (!pendingRetry) {
                if (caller.equalsIgnoreCase("first")) {
                    CommonUtilities.showLoader(loadingIndicator);
                } else if (isAdded()) {
                    CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Overwrites these keys in the shared requestParams instance.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", type);
            requestParams.put("sKeyword", keyword);
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", limit);
            // Blocking call, made on the background thread.
            response = webService.invokeProjectService(requestParams);

            // The response map must contain "success". It is parsed as text, and anything other
            // than "true" in any letter case counts as failure.
            requestSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            // On failure pageRows stays empty, so onPostExecute adds nothing.
            if (requestSuccess) {
                try {
                    visitorJsonArray = new JSONArray(response.get("data").toString());
                    // Counted before the rows are parsed. For example, pages of 20 and then 13
                    // rows take it from 0 to 20 and then to 33.
                    loadedCount = loadedCount + visitorJsonArray.length();
                    for (int i = 0; i < visitorJsonArray.length(); i++) {
                        JSONObject c = visitorJsonArray.getJSONObject(i);

                        // Storing JSON item in a Variable
                        visitorId = c.getString("id");
                        // getString throws JSONException when a key is missing, which ends the
                        // loop. Rows already built stay in pageRows and are still shown.
                        visitorName = c.getString("name");
                        gender = c.getString("gender");
                        photoUrl = c.getString("photo");
                        identityPhotoUrl = c.getString("identityPhoto");
                        visitorStatusCode = c.getString("status");
                        identityType = c.getString("identityType");
                        identityNo = c.getString("identityNo");
                        vehicleType = c.getString("vehicleType");
                        vehicleNo = c.getString("vehicleNo");
                        visitTime = c.getString("visitTime");
                        checkInTime = c.getString("checkIn");
                        checkOutTime = c.getString("checkOut");
                        checkedInDuration = c.getString("checkedInDuration");
                        visitorPass = c.getString("visitorPass");
                        visitToken = c.getString("visitToken");

                        Log.d("Checked-InVisitor", "doInBackground1: " + visitorName);
                        Log.d("Checked-InVisitor", "doInBackground2: " + visitorPass);
                        Log.d("Checked-InVisitor", "doInBackground3: " + checkedInDuration);
                        Log.d("Checked-InVisitor", "doInBackground4: " + visitToken);

                        // Row map read by CustomVisitorAdapter. Note that "visitorID" holds the
                        // visitor id, while "id" holds the identity number.
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("visitorID", visitorId);
                        map.put("id", identityNo);
                        map.put("name", visitorName);
                        map.put("status", visitorStatus);
                        map.put("checkIn", checkInTime);
                        map.put("gender", gender);
                        map.put("photo", photoUrl);
                        map.put("vehicleNo", vehicleNo);
                        map.put("visitorPass", visitorPass);
                        map.put("checkedInDuration", checkedInDuration);
                        map.put("visitToken", visitToken);
                        map.put("identityPhoto", identityPhotoUrl);

                        pageRows.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("Checked-InVisitor", "Fail to catch json data. ");
                }

            } else {
                Log.e("Checked-InVisitor", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on every outcome; after a failure pageRows is empty.
            visitorList.addAll(pageRows);
            // Hides the same kind of loader that onPreExecute chose for this caller.
            if (caller.equalsIgnoreCase("first")) {
                CommonUtilities.hideLoader(loadingIndicator);
            } else {
                CommonUtilities.dismissProgressDialog();
            }

            // Once the fragment is detached, nothing on screen is updated, even though the rows
            // were already added to visitorList.
            if (isAdded()) {
                if (requestSuccess) {

                    refreshLayout.setVisibility(View.VISIBLE);
                    visitorListContainer.setVisibility(View.VISIBLE);
                    noEventLayout.setVisibility(View.GONE);

                    // A first page (lastId 0) builds a new adapter over visitorList itself and
                    // sets the item click listener. Later pages only notify the adapter already
                    // bound to it.
                    if (lastId == 0) {
                        try {
                            if (getActivity()!= null) {
                                visitorAdapter = new CustomVisitorAdapter(getActivity(), visitorList, R.layout.list_item_visitor, new String[]{}, new int[]{});
                                visitorListView.setAdapter(visitorAdapter);
                                // Turns on ListView text filtering for this list.
                                visitorListView.setTextFilterEnabled(true);
                                visitorAdapter.notifyDataSetChanged();


                                //===================Display visitor details==========================//
                                visitorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                                        // Item clicks open the profile only while
                                        // CommonUtilities.isAdvertisementEnabled is true. The flag
                                        // is cleared first, so further taps do nothing until
                                        // something else sets it again.
                                        if(CommonUtilities.isAdvertisementEnabled){
                                            CommonUtilities.isAdvertisementEnabled = false;
                                            try{
                                                CommonUtilities.navigateHomeByRole(getActivity(), userType);

                                                // getItem returns the row map at the tapped
                                                // position, from which the visitor id is passed on
                                                // as "ID".
                                                HashMap<String, Object> map = (HashMap<String, Object>) visitorAdapter.getItem(position);
                                                String visitorID = (String) map.get("visitorID");

                                                nextFragment = new VisitorProfileFragment();
                                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                                //Pass Parameters To Next Fragment
                                                Bundle args = new Bundle();
                                                args.putString("ID", visitorID);
                                                args.putString("caller", "CheckInVisitor");
                                                nextFragment.setArguments(args);

                                                // The profile is added on top and this screen is
                                                // hidden rather than replaced, so the list and its
                                                // paging state survive the trip back.
                                                fragmentManager.beginTransaction()
                                                        .add(R.id.frame_container, nextFragment)
                                                        .hide(CommonUtilities.screenOf(VisitorCheckedInNewFragment.this))
                                                        .addToBackStack("VisitorProfileFragment")
                                                        .commit();

                                            }catch (Exception e){
                                                Log.d("Checked-InVisitor", e.getMessage());
                                            }
                                        } else {
                                            Log.d("Robin", "flag disable");
                                        }

                                    }
                                });
                                //==================================================================//

                                if (pendingRetry) {
                                    // retry the check-out of the previously selected visitor, found again by id
                                    for (int i = 0; i < visitorList.size(); i++) {
                                        // The retried visitor is found again by id rather than by
                                        // its old position. The check-out uses the visitToken from
                                        // the reloaded row and the row's current index.
                                        if (retryVisitorId.equals(visitorList.get(i).get("visitorID"))) {
                                            String visitToken = (String) visitorList.get(i).get("visitToken");
                                            String visitorName = (String) visitorList.get(i).get("name");
                                            new checkOutVisitor2task(checkOutAction, VisitorCheckedInNewFragment.this.token, retryVisitorId, visitToken, visitorName, i).execute();
                                            break;
                                        }
                                    }
                                    // Cleared whether or not the visitor was in the reloaded first
                                    // page. If it was not, no check-out is retried.
                                    pendingRetry = false;
                                }
                            }
                        } catch (Exception e) {
                            Log.e("Checked-InVisitor", "Error :" + e.getMessage());
                        }

                    } else { //only load more
                        // The adapter already holds visitorList, so the rows added above only need
                        // a notify.
                        visitorAdapter.notifyDataSetChanged();
                    }
                    // Lets onScroll request the next page.
                    loadingMore = false;
                } else if (loadedCount == 0) { //no data retrieved even if it's scroll
                    refreshLayout.setVisibility(View.GONE);
                    visitorListContainer.setVisibility(View.VISIBLE);
                    noEventLayout.setVisibility(View.VISIBLE);

                    if (searchMode) {
                        noEventText.setText(getResources().getString(R.string.txt_no_check_in_search));
                    } else {
                        noEventText.setText(getResources().getString(R.string.txt_no_check_in));
                    }
                } else {
                    // A page that failed other than with "No Record" (the end of the list) gives
                    // its offset back, so the next scroll asks for it again.
                    if (lastId != 0 && !"No Record".equals(response.get("error"))) {
                        // For example, a scroll that moved lastId from 20 to 40 and then failed
                        // with a network error sets lastId back to 20 and clears loadingMore.
                        VisitorCheckedInNewFragment.this.lastId -= itemsPerPage;
                        loadingMore = false;
                    }
                    // A failed request made with a limit of 1 still shows the list views.
                    if (limit == 1) {
                        refreshLayout.setVisibility(View.VISIBLE);
                        visitorListContainer.setVisibility(View.VISIBLE);
                        noEventLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Extends SimpleAdapter only for its row storage and getItem. It is built with empty from and
     * to arrays, so getView does all of the binding.
     */
    public class CustomVisitorAdapter extends SimpleAdapter {
        private Context context;
        private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        public LayoutInflater inflater = null;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        /**
         * Progress bars by list position. Gaps are filled with nulls when a bar is stored beyond
         * the current size.
         */
        private ArrayList<ProgressBar> progressBars = new ArrayList<>();

        /**
         * Row views looked up once per inflated row and kept as the row's tag.
         */
        private class ViewHolder {
            ImageView photoView, checkoutIcon;
            TextView nameText, idText, carText, checkInText, passText, durationText;
            LinearLayout checkInLayout, checkoutLayout;
            ImageLoader imageLoader;
            DisplayImageOptions displayOptions;
            ProgressBar progressBar;

        }

        /**
         * d is visitorList. It is cast and kept as items, so items.size() follows the list as
         * pages are added.
         */
        private CustomVisitorAdapter(Context c, List<? extends Map<String, ?>> d, int resource, String[] from, int[] to) {
            super(c, d, resource, from, to);
            context = c;
            items = (ArrayList<HashMap<String, Object>>) d;
            inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Binds one row. It reuses the holder of a recycled view, sets the role-based check-out
         * controls, and loads the photo or a default picture. It then wires the check-out and
         * identity-photo taps and fills the text fields.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder holder = null;

            try {
                if (convertView == null) {
                    // Inflated without a parent, so the layout parameters of the row layout's root
                    // are not applied.
                    vi = inflater.inflate(R.layout.list_item_visitor, null);
                    holder = new ViewHolder();

                    holder.photoView = (ImageView) vi.findViewById(R.id.ivPhoto);
                    holder.nameText = (TextView) vi.findViewById(R.id.tvName);
                    holder.idText = (TextView) vi.findViewById(R.id.tvID);
                    holder.carText = (TextView) vi.findViewById(R.id.tvCar);
                    holder.checkInText = (TextView) vi.findViewById(R.id.tvcheckin);
                    holder.progressBar = (ProgressBar) vi.findViewById(R.id.pb_photo);
                    holder.checkInLayout = (LinearLayout) vi.findViewById(R.id.llCheckin);
                    holder.passText = (TextView) vi.findViewById(R.id.tvPass);
                    holder.durationText = (TextView) vi.findViewById(R.id.tv_check_in_duration);
                    holder.checkoutIcon = (ImageView) vi.findViewById(R.id.img_security_checkout);
                    holder.checkoutLayout = (LinearLayout) vi.findViewById(R.id.ll_security_checkout);

                    holder.imageLoader = ImageLoader.getInstance();
                    // Photos are cached in memory and on disk, and their EXIF orientation is
                    // applied.
                    holder.displayOptions = new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .considerExifParams(true)
                            .build();

                    vi.setTag(holder);

                    // Keeps one progress bar per position. With a recycled view, a bar is added
                    // only when its position is the next index.
                    holder.photoView.setTag(position);
                    while (progressBars.size() <= position) progressBars.add(null);
                    // For example, a first inflation at position 3 with two bars stored adds nulls
                    // at indexes 2 and 3, then stores this bar at 3.
                    progressBars.set(position, holder.progressBar);

                } else {
                    holder = (ViewHolder) convertView.getTag();

                    // A recycled view adds its bar only when its position equals the current
                    // number of bars and there are fewer bars than rows. For example, 5 bars,
                    // position 5 and 12 rows inserts the bar at index 5.
                    if (progressBars.size() < items.size() && progressBars.size() == position) {
                        progressBars.add(position, holder.progressBar);
                    }
                }

                // Security roles get the check-out icon. Committee, owner and staff see the row's
                // check-out area without the icon, so only security roles can start a check-out
                // from the list. Other user types keep both views as inflated or recycled.
                holder.checkInLayout.setVisibility(View.VISIBLE);
                switch (userType) {
                    case "SECADMIN":
                    case "SECGUARD":
                    case "SECGUARDHS":
                        holder.checkoutLayout.setVisibility(View.VISIBLE);
                        holder.checkoutIcon.setVisibility(View.VISIBLE);
                        break;
                    case "COMMITTEE":
                    case "OWNER":
                    case "STAFF":
                        holder.checkoutLayout.setVisibility(View.VISIBLE);
                        holder.checkoutIcon.setVisibility(View.GONE);
                        break;
                }

                // getItem reads from the list given to the constructor, which is visitorList.
                HashMap<String, Object> data = (HashMap<String, Object>) getItem(position);

                String photo = (String) data.get("photo");
                String visitorName = (String) data.get("name");
                final String identityNumber = (String) data.get("id");
                String vehicleNumber = (String) data.get("vehicleNo");
                String checkInTime = (String) data.get("checkIn");
                final String visitorGender = (String) data.get("gender");
                String duration = (String) data.get("checkedInDuration");
                String visitorPass = (String) data.get("visitorPass");
                final String visitToken = (String) data.get("visitToken");
                final String visitorIds = (String) data.get("visitorID");
                final String identityPhoto = (String) data.get("identityPhoto");
                final ViewHolder finalHolder = holder;
                Log.d("Checked-InVisitor", "photo: " + photo);
                // An empty photo, or the text "null" that a JSON null becomes through getString,
                // shows a default picture. It is the female picture for "F", and the male picture
                // for "M" and for any other gender.
                if (TextUtils.isEmpty(photo) || photo.equalsIgnoreCase("null")) {
                    holder.photoView.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                    if (visitorGender.equalsIgnoreCase("M")) {
                        holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                    } else if (visitorGender.equalsIgnoreCase("F")) {
                        holder.photoView.setImageResource(R.drawable.default_photo_female_visitor);
                    } else {
                        holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                    }

                } else {
                    // While loading, the photo is hidden behind its progress bar. A failed or
                    // cancelled load falls back to the same gender defaults as above.
                    holder.imageLoader.displayImage(photo, holder.photoView, holder.displayOptions, new ImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            finalHolder.photoView.setVisibility(View.VISIBLE);
                            finalHolder.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingStarted(String s, View view) {
                            finalHolder.photoView.setVisibility(View.GONE);
                            finalHolder.progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            finalHolder.photoView.setVisibility(View.VISIBLE);
                            finalHolder.progressBar.setVisibility(View.GONE);
                            if (visitorGender.equalsIgnoreCase("M")) {
                                finalHolder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                            } else if (!visitorGender.equalsIgnoreCase("F")) {
                                finalHolder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                            } else {
                                finalHolder.photoView.setImageResource(R.drawable.default_photo_female_visitor);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                            finalHolder.photoView.setVisibility(View.VISIBLE);
                            finalHolder.progressBar.setVisibility(View.GONE);
                            if (visitorGender.equalsIgnoreCase("M")) {
                                finalHolder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                            } else if (!visitorGender.equalsIgnoreCase("F")) {
                                finalHolder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                            } else {
                                finalHolder.photoView.setImageResource(R.drawable.default_photo_female_visitor);
                            }
                        }
                    });
                }

                final String visitorName1 = visitorName;
                // The listener captures this row's token, id, name and position, so a recycled
                // view gets a new listener for its new row.
                holder.checkoutIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the confirmation dialog; the actual check-out starts only from its
                        // Yes button.
                        showCheckOutConfirmDialog(visitToken, visitorIds, visitorName1, position);
                    }
                });

                // Overwrites the shared field with each bound row's identity photo.
                identityPhotoUrl = identityPhoto;
                // Only committee, owner and staff get a photo tap, which opens the identity photo
                // full screen. Security roles get no listener here.
                switch (userType) {
                    case "OWNER":
                    case "COMMITTEE":
                    case "STAFF":
                        holder.photoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // An empty value or the text "null" shows the no-photo dialog
                                    // instead of opening the viewer.
                                    if (identityPhoto.equalsIgnoreCase("") || identityPhoto.equals("null") || identityPhoto == null) {
                                        showNoPhotoDialog();
                                    } else {
                                        Intent intent = new Intent(getActivity(), ShowImageByUrlActivity.class);
                                        intent.putExtra("url", identityPhoto);
                                        intent.putExtra("from", "vstChckIn");
                                        startActivity(intent);
                                        // Switches to the viewer without a transition animation.
                                        getActivity().overridePendingTransition(0, 0);
                                    }
                                } catch (Exception e) {
                                    Log.e("Checked-InVisitor", "Error : " + e.getMessage());
                                }
                            }
                        });
                        break;
                    case "SECADMIN":
                    case "SECGUARDHS":
                    case "SECGUARD":
                        break;
                }

                // Identity number, vehicle, check-in time, duration and pass each show "-" when
                // their value is empty.
                holder.nameText.setText(visitorName);
                if (!identityNumber.equalsIgnoreCase("") && !identityNumber.equalsIgnoreCase(null)) {
                    holder.idText.setText(identityNumber);
                    Log.d("Checked-InVisitor", "getView1: " + identityNumber);
                } else {
                    holder.idText.setText("-");
                }
                if (!vehicleNumber.equalsIgnoreCase("") && !vehicleNumber.equalsIgnoreCase(null)) {
                    holder.carText.setText(vehicleNumber);
                } else {
                    holder.carText.setText("-");
                }
                if (!checkInTime.equalsIgnoreCase("") && !checkInTime.equalsIgnoreCase(null)) {
                    holder.checkInText.setText(checkInTime);
                } else {
                    holder.checkInText.setText("-");
                }
                if (!duration.equalsIgnoreCase("") && !duration.equalsIgnoreCase(null)) {
                    holder.durationText.setText(duration);
                    Log.d("Checked-InVisitor", "getView1: " + duration);
                } else {
                    holder.durationText.setText("-");
                }
                if (!visitorPass.equalsIgnoreCase("") && !visitorPass.equalsIgnoreCase(null)) {
                    holder.passText.setText(visitorPass);
                    Log.d("Checked-InVisitor", "getView2: " + visitorPass);
                } else {
                    holder.passText.setText("-");
                }

            } catch (Exception e) {
                // Any exception leaves the row partly bound, but the view is still returned.
                Log.e("Checked-InVisitor", "Error :" + e.getMessage());
            }

            return vi;
        }

    }

    /**
     * Checks out one visitor, then either confirms or drives the interlinked hardware. A stale id
     * or token triggers one automatic reload and retry through pendingRetry.
     */
    private class checkOutVisitor2task extends AsyncTask<Void, Void, Void> {
        String action, token, visitorToken, visitorId, visitorName;
        WebService webService = new WebService();
        private int position;

        checkOutVisitor2task(String action, String token, String visitorId, String visitorToken, String visitorName, int position) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.visitorToken = visitorToken;
            this.visitorName = visitorName;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog stays up through the automatic retry, and the refresh it starts
            // shows no loader of its own.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A fresh instance, so keys from the last list request are not sent with the
            // check-out.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sVisitorToken", visitorToken);
            response = webService.invokeProjectService(requestParams);

            // The response map must contain "success"; any value other than "true" goes to the
            // error branch.
            requestSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (requestSuccess) {
                CommonUtilities.dismissProgressDialog();
                // Success clears the retry count, so a later stale token can again trigger one
                // automatic reload.
                retryCount = 0;
                // With no interlinked hardware, the check-out ends with the message dialog.
                // Otherwise the name is kept for the unlock dialogs and the hardware commands
                // start.
                if (hardwareList.size() == 0) {
                    checkedOutMessage = getResources().getString(R.string.txt_visitor_checked_out);
                    // For example, a template containing "[visitor_name]" becomes the same text
                    // with the visitor's name in its place.
                    checkedOutMessage = checkedOutMessage.replace("[visitor_name]", visitorName);
                    showVisitorCheckedOutDialog(checkedOutMessage);
                } else {
                    currentVisitorName = visitorName;
                    sendCheckOutCommands();
                }
            } else {
                try {
                    // The response map is turned into a JSONObject to read its "error" text.
                    JSONObject errorJson = new JSONObject(response);
                    errorMessage = errorJson.getString("error");
                    // Only this error triggers the retry. The list is cleared, and pendingRetry,
                    // retryVisitorId and selectedPosition are set. The first such failure reloads
                    // the first page, whose onPostExecute finds the visitor by id and checks out
                    // again. A second failure before any success (retryCount 2) shows a toast
                    // instead.
                    if (errorMessage.equals("Invalid visitor id/token.")) {
                        visitorList.clear(); //reset data
                        pendingRetry = true;
                        retryCount = retryCount + 1;
                        selectedPosition = position;
                        retryVisitorId = visitorId;

                        if (retryCount == 1) {
                            refreshVisitorList();
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_something_went_wrong_please_try_again), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_something_went_wrong_please_try_again), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs before the view exists. It requires a logged-in session, reads the user, picks
     * accessScopeId by role, and loads the interlinked hardware once per fragment creation. The
     * hardware list is not reloaded anywhere else in this class.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());

        session = new SessionManager(getActivity().getApplicationContext());
        session.requireLogin();

        // The user map is read through the keys "token", "companyid", "usertype" and "condoid".
        HashMap<String, String> user = session.getUserDetails();

        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        condoId = user.get("condoid");

        // Security roles use the condo id as the scope; every other role uses the company id.
        switch (userType) {
            case "SECADMIN":
            case "SECGUARD":
            case "SECGUARDHS":
                accessScopeId = condoId;
                break;
            default:
                accessScopeId = companyId;
                break;
        }

        accSetting = new AccountSettingManager(getActivity().getApplicationContext());
        encryptUtils = new BleEncryptUtils();

        hardwareList = accSetting.getInterlinkedHardwares(getActivity());
        // Must exist before any lock flow posts to it.
        controlHandler = new ControlFrgHandler(this);
    }

    /**
     * Builds the toolbar, binds the views and listeners, and requests the first page of checked-in
     * visitors.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d("Checked-InVisitor", "onCreateView: yes");

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_visitors_list, container, false);

        ImageButton buttonThree = (ImageButton) rootView.findViewById(R.id.toolbar_icon);
        buttonThree.setBackgroundResource(R.drawable.history_icon);
        TextView toolbar_title = (TextView) rootView.findViewById(R.id.toolbar_title);
        Log.d("Checked-InVisitor", "backStackEntryCount1: " + getActivity().getSupportFragmentManager().getBackStackEntryCount());
        toolbar_title.setText(getResources().getString(R.string.txt_checked_in_visitor));

        buttonThree.setVisibility(View.VISIBLE);
        // History opens on top with this screen hidden, and an entry named "Checked-InVisitor" is
        // pushed on the back stack.
        buttonThree.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                nextFragment = new VisitorHistoryFragment();
                //Pass Parameters To Next Fragment
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "Checked-InVisitor");
                nextFragment.setArguments(args);

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

                fragmentTransaction.hide(CommonUtilities.screenOf(VisitorCheckedInNewFragment.this));
                fragmentTransaction.add(R.id.frame_container, nextFragment);
                fragmentTransaction.addToBackStack("Checked-InVisitor");
                fragmentTransaction.commit();
            }
        });

        ImageButton buttonBack = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);

        if (callerFragmentTag.equalsIgnoreCase("MoreUserMenuFragment")) {
            buttonBack.setVisibility(View.GONE);
        } else {
            buttonBack.setVisibility(View.VISIBLE);
        }

        // Back picks a target from the role and the name of the bottom back-stack entry, pops the
        // top entry and shows the target in the frame container. It needs at least one back-stack
        // entry, because getBackStackEntryAt(0) throws on an empty stack.
        buttonBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentManager.BackStackEntry last_fragment = fragmentManager.getBackStackEntryAt(0);

                // Security roles return to the user menu, or to the security home after the whole
                // back stack is cleared. Committee, owner and staff return to their home or to the
                // user menu.
                switch (userType) {
                    case "SECADMIN":
                    case "SECGUARDHS":
                    case "SECGUARD":
                        if (last_fragment.getName().equals("MoreUserMenuFragment")) {
                            nextFragment = new MoreUserMenuFragment();
                        } else if (last_fragment.getName().equals("SecurityHomeBottomMenuFragment") || last_fragment.getName().equals("RegisterWalkInVisitorNew4")) {
                            nextFragment = new SecurityHomeBottomMenuFragment();
                            // go to root fragment ( Home )
                            popFragmentBackStack();
                        }
                        break;
                    case "STAFF":
                    case "COMMITTEE":
                    case "OWNER":
                        if (last_fragment.getName().equals("CommitteeHomeBottomMenuFragment")) {
                            nextFragment = new CommitteeHomeBottomMenuFragment();
                        } else if (last_fragment.getName().equals("MoreUserMenuFragment") || last_fragment.getName().equals("VisitorProfileFragment")) {
                            nextFragment = new MoreUserMenuFragment();
                        }
                        break;
                }

                FragmentManager fm = getActivity().getSupportFragmentManager();

                // When nextFragment is null, the click does nothing.
                if (nextFragment!=null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                    fm.beginTransaction().replace(R.id.frame_container, nextFragment).hide(CommonUtilities.screenOf(VisitorCheckedInNewFragment.this)).commit();
                }
            }
        });

        // Keeps the soft keyboard closed when the screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Must run before setListeners and the first fetch, because both use the views it looks
        // up.
        bindViews(rootView);

        scrollOffset = 0;

        DisplayMetrics displayMetrics = new DisplayMetrics();

        //noinspection deprecation
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int displayWidth = displayMetrics.widthPixels;
        int displayHeight = displayMetrics.heightPixels;

        Log.d("Checked-InVisitor", "displaywidth: " + displayWidth + " displayheight: " + displayHeight + " " + displayMetrics.density + " " + displayMetrics.densityDpi);

        // Only a display that reports exactly 1200 by 1920 pixels gets these fixed pixel sizes for
        // the two buttons.
        if (displayWidth == 1200 && displayHeight == 1920) {
            scanQrButton.getLayoutParams().height = 80;
            scanQrButton.getLayoutParams().width = 80;
            walkInFab.getLayoutParams().width = 120;
            walkInFab.getLayoutParams().height = 120;
        }

        //=========================================================
        //Listener
        //=========================================================
        setListeners();

        // First page request: offset lastId, 20 rows, an empty keyword, and the inline loader
        // ("first").
        fetchVisitors(listAction, token, "CHECKED_IN", "", lastId, itemsPerPage, "first");

        return rootView;
    }

    /**
     * Releases the GATT receiver and the lift service binding if a gate flow still holds them,
     * because both are tied to the activity. The flags make this a no-op when the timers have
     * already released them.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Unregister broadcast listeners
        if (gattReceiverRegistered) {
            Log.d("Checked-InVisitor", "unregister gatt by on stop");
            getActivity().unregisterReceiver(gattReceiver);
            gattReceiverRegistered = false;
        }

        if (serviceBound) {
            Log.d("Checked-InVisitor", "unbind service");
            getActivity().unbindService(liftServiceConnection);
            serviceBound = false;
        }

        // Clears the gate cooldown flag. The unlock button checks gattReceiverRegistered and
        // serviceBound, which are also cleared above.
        unlockInProgress = false;
    }

    /**
     * Looks up the list screen views and sets the search hint and the empty-screen image.
     */
    public void bindViews(View rootView) {
        visitorListView = (ListView) rootView.findViewById(R.id.list_visitor);
        searchInput = (EditText) rootView.findViewById(R.id.edt_input_search);
        scanQrButton = (ImageButton) rootView.findViewById(R.id.img_scan_qr);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefresh);
        walkInFab = (FloatingActionButton) rootView.findViewById(R.id.fab_walkin_registration);
        refreshLayout.setVisibility(View.VISIBLE);
        loadingIndicator = (AVLoadingIndicatorView) rootView.findViewById(R.id.loading_indicator);
        visitorListContainer = (CoordinatorLayout) rootView.findViewById(R.id.cl_visitorList);
        noEventText = (TextView) rootView.findViewById(R.id.tv_no_event);
        searchInput.setHint(getResources().getString(R.string.txt_search_by_visitor_name_id_plateNO_pass));
        noEventLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_event);
        noDataImage = (ImageView) rootView.findViewById(R.id.no_data_image);
        noDataImage.setImageResource(R.drawable.default_group_accnt_icon_devforce);

        // the QR scan and walk-in buttons are hidden for every user type
        switch (userType) {
            case "SECGUARDHS":
            case "SECADMIN":
            case "SECGUARD":
            default:
                scanQrButton.setVisibility(View.GONE);
                walkInFab.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Starts a list request only when the network is up and CommonUtilities.isDeviceCompatible()
     * returns true. Otherwise it closes any progress dialog and shows a message. Callers that
     * start over reset visitorList and paging themselves before calling it.
     */
    public void fetchVisitors(String action, String token, String type, String keyword, int lastId, int limit, String caller) {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetTodayPreVisitor(action, token, type, keyword, lastId, limit, caller).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String err_msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), err_msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String err_msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), err_msg, false);
        }
    }

    /**
     * Closes the soft keyboard for the window that holds the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    /**
     * Reached through message -6688 when a lock fails to open.
     */
    public void onOpenDoorFailed() {
        Log.d("Checked-InVisitor", "open door failed");
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        showBluetoothErrorDialog();
    }

    /**
     * Starts a new search from the text in the box. It clears the list and paging and requests
     * page one with the keyword, which the task constructor stores as listKeyword for later pages.
     */
    public void searchVisitors() {
        searchMode = true;
        String keywords = searchInput.getText().toString();
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                visitorList.clear();
                lastId = 0;
                loadedCount = 0;
                // The "search" caller makes the task use the modal loading dialog.
                new GetTodayPreVisitor(listAction, token, "CHECKED_IN", keywords, lastId, itemsPerPage, "search").execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String err_msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), err_msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String err_msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), err_msg, false);
        }
    }

    public void setListeners() {
        // Enter on key down runs the search and hides the keyboard. Returning true consumes that
        // key, while other keys pass through.
        searchInput.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    searchVisitors();
                    hideKeyboard(v);
                    return true;
                }
                return false;
            }
        });
        // Losing focus closes the keyboard.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        // Returning false leaves the touch to the list, so scrolling and item clicks still work.
        visitorListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });
        scanQrButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                CommonUtilities.navigateHomeByRole(getActivity(), userType);
                SecurityHomeActivityBM.lastScanSource = "TabVisitorFragment";
                // API 23 and above use ScanQRcodeFragment2; older versions use ScanQRcodeFragment.
                Fragment nextFragment = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new ScanQRcodeFragment2() : new ScanQRcodeFragment();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.frame_container, nextFragment);
                fragmentTransaction.hide(CommonUtilities.screenOf(VisitorCheckedInNewFragment.this));
                fragmentTransaction.addToBackStack("Checked-InVisitor");
                fragmentTransaction.commit();
            }
        });
        walkInFab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                CommonUtilities.navigateHomeByRole(getActivity(), userType);
                SecurityHomeActivityBM.lastScanSource = "TabVisitorFragment";
                nextFragment = new RegisterWalkInVisitorNew1();
                if (nextFragment != null) {
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_container, nextFragment).hide(CommonUtilities.screenOf(VisitorCheckedInNewFragment.this)).addToBackStack("Checked-InVisitor").commit();
                }
            }
        });
        // Pull-to-refresh reloads from page one and clears the search box.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshVisitorList();
            }
        });
        visitorListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            // Requests the next page when the last row is visible. For example, with 20 rows and 8
            // visible from index 12: 12 + 8 = 20, 20 % 20 == 0 and loadingMore is false, so lastId
            // goes from 0 to 20 and page two is fetched with listKeyword. A last page of 13 rows
            // makes 33, not a multiple of 20, so no further request follows.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Requires at least as many received rows as the list currently shows.
                if (loadedCount >= totalItemCount) {
                    // Only when the list is longer than the screen and scrolled to its end.
                    if ((totalItemCount > visibleItemCount) && (firstVisibleItem + visibleItemCount == totalItemCount)) {
                        // loadingMore is set before the request, so scroll events during the
                        // request do not send a second one.
                        if (totalItemCount != 0 && totalItemCount % itemsPerPage == 0 && !loadingMore) { //if it's paginated
                            loadingMore = true;
                            lastId = lastId + itemsPerPage;
                            // The "scroll" caller makes the task use the modal loading dialog.
                            fetchVisitors(listAction, token, "CHECKED_IN", listKeyword, lastId, itemsPerPage, "scroll");
                        }
                    }
                }
            }
        });
    }

    /**
     * Final message after a check-out when no hardware is linked. OK reloads the list from page
     * one with an empty keyword.
     */
    public void showVisitorCheckedOutDialog(String msg) {

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(v);
        // Not cancelable, so only OK closes it.
        alertDialog.setCancelable(false);
        //Get UI
        LinearLayout llayout = (LinearLayout) v.findViewById(R.id.layout_root);
        Button btnOK = (Button) v.findViewById(R.id.btn_ok);

        TextView msgView = (TextView) v.findViewById(R.id.tv_msg);
        ImageView msgImage = (ImageView) v.findViewById(R.id.img_icon);


        //Rounded Drawable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llayout.setBackgroundResource(R.drawable.common_dialog);
            btnOK.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            //Set Value
            msgImage.setImageResource(R.drawable.dialog_icon_thick);
            msgView.setText(msg);

        } catch (Exception e) {
            Log.e("Checked-InVisitor", "" + e.getMessage());
        }

        // Stored in the shared dialog field, replacing the reference to any earlier dialog.
        dialog = alertDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Clears the list and paging so the reload starts from the first page.
                visitorList.clear();
                lastId = 0;
                loadedCount = 0;
                fetchVisitors(listAction, token, "CHECKED_IN", "", lastId, itemsPerPage, "refresh");
            }
        });

    } //End method

    /**
     * Asks before checking out. Yes starts checkOutVisitor2task when the network is up and the
     * device check passes, and closes the dialog in either case.
     */
    public void showCheckOutConfirmDialog(final String visitorToken, final String visitorId, final String visitorName, final int position) {

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(v);
        alertDialog.setCancelable(false);
        //Get UI
        LinearLayout llayout = (LinearLayout) v.findViewById(R.id.layout_root);
        Button btnNegative = (Button) v.findViewById(R.id.btn_negative);
        Button btnPositive = (Button) v.findViewById(R.id.btn_positive);
        TextView msgView = (TextView) v.findViewById(R.id.tv_msg);
        ImageView msgImage = (ImageView) v.findViewById(R.id.img_icon);

        //Rounded Drawable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llayout.setBackgroundResource(R.drawable.common_dialog);
            btnPositive.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnNegative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {

            //Set Value
            btnPositive.setText(getResources().getString(R.string.txt_action_yes));
            msgImage.setImageResource(R.drawable.icon_alert);
            msgView.setText(getResources().getString(R.string.txt_do_check_out_visitor));

        } catch (Exception e) {
            Log.e("Checked-InVisitor", "" + e.getMessage());
        }

        dialog = alertDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnPositive.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        new checkOutVisitor2task(checkOutAction, token, visitorId, visitorToken, visitorName, position).execute();
                        CommonUtilities.pendingLogout = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String err_msg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), err_msg, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String err_msg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), err_msg, false);
                }
                dialog.dismiss();
            }
        });

        btnNegative.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // setCanceledOnTouchOutside(true) also makes the dialog cancelable, so a tap outside
        // closes it despite setCancelable(false) above.
        dialog.setCanceledOnTouchOutside(true);

    }//End method

    /**
     * Shown when a tapped row has no identity photo.
     */
    public void showNoPhotoDialog() {

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(v);
        alertDialog.setCancelable(false);
        //Get UI
        LinearLayout llayout = (LinearLayout) v.findViewById(R.id.layout_root);
        Button btnOK = (Button) v.findViewById(R.id.btn_ok);

        TextView msgView = (TextView) v.findViewById(R.id.tv_msg);
        ImageView msgImage = (ImageView) v.findViewById(R.id.img_icon);

        //Rounded Drawable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llayout.setBackgroundResource(R.drawable.common_dialog);
            btnOK.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            //Set Value
            msgImage.setImageResource(R.drawable.icon_alert);
            msgView.setText(getResources().getString(R.string.txt_no_photo_captured));


        } catch (Exception e) {
            Log.e("Checked-InVisitor", "" + e.getMessage());
        }

        dialog = alertDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    } //End method

    /**
     * Runs every interlinked hardware entry with action CHECKOUT. BLE2 entries go through the gate
     * flow and others through the lock flow. dialog and doorType are shared, so the last entry
     * sets doorType. Of several BLE2 entries only the last is searched for, as each gate search
     * ends the one before (see startGateSearch).
     */
    private void sendCheckOutCommands() {
        // Walks the entries in order, and each CHECKOUT entry starts its flow at once without
        // waiting for the earlier ones.
        for (int i = 0; i < hardwareList.size(); i++) {
            HashMap<String, Object> map = hardwareList.get(i);
            String accessType = (String) map.get("action");
            String hardwareType = (String) map.get("type");
            String macAddr = (String) map.get("macAddress");

            Log.d("Checked-InVisitor", "getInterlinkHardware: " + macAddr);

            String model = (String) map.get("model");
            String name = (String) map.get("name");
            String pairingCode = (String) map.get("pairingCode");
            String unlockPass = (String) map.get("password");
            String serialNumber = (String) map.get("serialNo");

            // Each entry needs non-null "type" and "action" values, because equals is called on
            // them.
            if (hardwareType.equals("BLE2")) {
                if (accessType.equals("CHECKOUT")) {
                    doorType = "DOOR";
                    // Starts a gate search for this MAC address.
                    connectBluetoothDevice(macAddr);
                } else {//hardware action is invalid
                    // A non-CHECKOUT entry shows the checked-out dialog only when it is the last
                    // entry and no dialog is showing. The dialog field must already hold a dialog,
                    // because isShowing() is called on it.
                    if (!dialog.isShowing() && hardwareList.size()-1 == i) {
                        checkedOutMessage = getResources().getString(R.string.txt_visitor_checked_out);
                        checkedOutMessage = checkedOutMessage.replace("[visitor_name]", currentVisitorName);
                        showVisitorCheckedOutDialog(checkedOutMessage);
                    }
                }
            } else {
                if (accessType.equals("CHECKOUT")) {
                    doorType = "LOCK";
                    // Starts the lock flow with the entry's serial number, name, pairing code and
                    // password.
                    initLockConnection(serialNumber, name, pairingCode, unlockPass);
                } else {//hardware action is invalid
                    if (!dialog.isShowing() && hardwareList.size()-1 == i) {
                        checkedOutMessage = getResources().getString(R.string.txt_visitor_checked_out);
                        checkedOutMessage = checkedOutMessage.replace("[visitor_name]", currentVisitorName);
                        showVisitorCheckedOutDialog(checkedOutMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles the result of BioBtBusiness.openDoor. On success it posts 6688, schedules 8787 for 5
     * s later to drop the lock connection, and replaces the dialog with the unlock dialog. On
     * failure it posts -6688, which shows the Bluetooth error dialog.
     */
    private void onUnlockResult(boolean result) {
        if (result) {
            controlHandler.obtainMessage(6688).sendToTarget();
            controlHandler.sendMessageDelayed(controlHandler.obtainMessage(8787), 5000);
            dialog.dismiss();
            showUnlockDialog(currentVisitorName);
        } else {
            controlHandler.obtainMessage(-6688).sendToTarget();
        }
    }

    /**
     * One dialog for all search states. status picks the icon, text and button label, and
     * deviceName fills the placeholder in the not-found texts; the gate flow passes the MAC
     * address.
     */
    private void showScanDialog(final String status, final String deviceName) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(v);
        alertDialog.setCancelable(false);
        //Get UI
        LinearLayout llayout = (LinearLayout) v.findViewById(R.id.layout_root);
        ImageView msgImage = (ImageView) v.findViewById(R.id.img_icon);
        Button btnOK = (Button) v.findViewById(R.id.btn_ok);
        TextView msgView = (TextView) v.findViewById(R.id.tv_msg);

        // Keeps the button text as set instead of uppercasing it.
        btnOK.setAllCaps(false);

        //Rounded Drawable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llayout.setBackgroundResource(R.drawable.common_dialog);
            btnOK.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            if (status.equalsIgnoreCase("SEARCHING")) {
                msgImage.setImageResource(R.drawable.icn_more_door_access);
                msgView.setText(getResources().getString(R.string.txt_searching_for_door));
                btnOK.setText(getResources().getString(R.string.txt_action_cancel));
            } else if (status.equalsIgnoreCase("DOOR_NOT_FOUND")) {
                msgImage.setImageResource(R.drawable.icon_alert);
                String msg = getResources().getString(R.string.txt_door_not_found);
                msg = msg.replace("[door_name]", deviceName);
                msgView.setText(msg);
                btnOK.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            } else if (status.equalsIgnoreCase("DENIED")) {
                msgImage.setImageResource(R.drawable.icon_alert);
                msgView.setText(getResources().getString(R.string.txt_access_denied));
                btnOK.setText(getResources().getString(R.string.txt_action_back));
            } else if (status.equalsIgnoreCase("SEARCHING_GATE")) {
                msgImage.setImageResource(R.drawable.icn_more_door_access);
                msgView.setText(getResources().getString(R.string.txt_searching_barrier_gate));
                btnOK.setText(getResources().getString(R.string.txt_action_cancel));
            } else if (status.equalsIgnoreCase("GATE_NOT_FOUND")) {
                msgImage.setImageResource(R.drawable.icon_alert);
                String msg = getResources().getString(R.string.txt_barrier_gate_not_found);
                msg = msg.replace("[gate_name]", deviceName);
                msgView.setText(msg);
                btnOK.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            }
        } catch (Exception e) {
            Log.e("Checked-InVisitor", "" + e.getMessage());
        }

        dialog = alertDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every status ends by showing the unlock dialog again after its own cleanup.
                dialog.dismiss();
                // Cancelling a lock search marks it cancelled so onScanFinished stays silent. It
                // then stops the scan and drops any lock connection.
                if (status.equalsIgnoreCase("SEARCHING")) {
                    if (bleManager != null) {
                        Log.d("Checked-InVisitor", "stop scan");
                        searchCancelled = true;
                        bleManager.stopScanning();
                        if (bleManager.isConnected()) {
                            bleManager.disconnect(true);
                        }
                    }
                } else if (status.equalsIgnoreCase("SEARCHING_GATE")) {
                    // Cancelling a gate search stops the hang timer and resets the retries. If
                    // GATT had connected, it disconnects and releases the lift service and cancels
                    // connectTimer. Then it stops the scan.
                    Log.d("Checked-InVisitor", "stop scan");
                    cancelHangTimer();
                    resetSearchState();
                    if (gattConnected) {
                        liftService.disconnect();
                        if (gattReceiverRegistered) {
                            Log.d("Checked-InVisitor", "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattReceiverRegistered = false;
                        }
                        if (serviceBound) {
                            Log.d("Checked-InVisitor", "unbind service");
                            getActivity().unbindService(liftServiceConnection);
                            serviceBound = false;
                        }
                        if (connectTimer != null) {
                            connectTimer.cancel();
                        }
                    }
                    searchCancelled = true;
                    // Clears scanning, so the pending timeout runnable does nothing when it fires.
                    setScanning(false);
                } else if (status.equalsIgnoreCase("GATE_NOT_FOUND")) {
                    // Resets the retries so the next search starts with a 5 s window.
                    cancelHangTimer();
                    resetSearchState();
                }
                showUnlockDialog(currentVisitorName);
            }
        });
    }

    private void startGateSearch() {
        // Every interlinked gate for check-out starts a search, and all share these fields: one
        // still running for an earlier gate ends here (its scan, retries, hang timer and dialog),
        // so nothing of it is left to dismiss or tear down this one.
        setScanning(false);
        // removeCallbacksAndMessages(null) drops the pending timeout runnable of the earlier
        // search.
        if (scanHandler != null) {
            scanHandler.removeCallbacksAndMessages(null);
        }
        cancelHangTimer();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Bound to the calling thread's looper, here the main thread, which then runs the timeout
        // runnables.
        scanHandler = new Handler();
        scannedRssiValues = new ArrayList<Integer>();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            scanRecords = new ArrayList<byte[]>();
        } else {
            scanResults = new ArrayList<ScanResult>();
        }

        // The callback must exist before setScanning(true) hands it to the scanner.
        createScanCallback();
        // Reads bluetoothAdapter and targetMacAddress, both set by connectBluetoothDevice.
        buildScanConfig();
        // Cleared so that a cancel from an earlier search does not silence this one.
        searchCancelled = false;
        scanning = true;
        showScanDialog("SEARCHING_GATE", targetMacAddress);
        // The 24 s hang timer covers the whole attempt: 5 + 6 + 7 = 18 s of scanning plus the 5 s
        // connection window fits inside it.
        startHangTimer();
        setScanning(true);
    }

    /**
     * Offers "try again", which returns to the unlock dialog; from there all hardware commands can
     * be sent again.
     */
    private void showBluetoothErrorDialog() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common2, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(v);
        alertDialog.setCancelable(false);
        //Get UI
        LinearLayout llayout = (LinearLayout) v.findViewById(R.id.layout_root);
        ImageView msgImage = (ImageView) v.findViewById(R.id.img_icon);
        Button btnOK = (Button) v.findViewById(R.id.btn_ok);
        TextView msgTitle = (TextView) v.findViewById(R.id.tv_title);
        TextView msgView = (TextView) v.findViewById(R.id.tv_msg);

        btnOK.setAllCaps(false);

        //Rounded Drawable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llayout.setBackgroundResource(R.drawable.common_dialog);
            btnOK.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            msgImage.setImageResource(R.drawable.icn_error);
            msgTitle.setTypeface(Typeface.DEFAULT_BOLD);
            msgTitle.setText(getResources().getString(R.string.txt_connection_failed));
            msgView.setText(getResources().getString(R.string.txt_make_sure_bt_on));
            btnOK.setText(getResources().getString(R.string.txt_try_again));
        } catch (Exception e) {
            Log.e("Checked-InVisitor", "" + e.getMessage());
        }

        dialog = alertDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showUnlockDialog(currentVisitorName);
            }
        });
    }

    private void initLockConnection(String sn, String name, String pin, String pass) {
        bleManager = (BluetoothManagerBLE) BleManagerProvider.getManager(getActivity(), 40);
        // The listener is added on every lock attempt.
        bleManager.addConnectionLostListener(connectionLostListener);
        nearbyDeviceAdapter = new DoorAccessNearbyDeviceAdapter(getActivity());

        // Goes on to connect only when Bluetooth is on; otherwise it shows the error dialog.
        if (bleManager.isBluetoothEnabled()) {
            connectDevice(sn, name, pin, pass);
        } else {
            showBluetoothErrorDialog();
        }
    }

    /**
     * Connects an IX8 lock to selectedDevice and opens it on success.
     */
    private void connectIX8Device() {
        new IX8ConnectAsyncTask(getActivity(), selectedDevice) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                finishConnecting(result);
            }
        }.execute();
    }

    /**
     * Connects an MA300 lock with the entry's password and opens it on success.
     */
    private void connectMA300Device(String devicePass) {
        new MA300ConnectAsyncTask(getActivity(), selectedDevice, devicePass) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                finishConnecting(result);
            }
        }.execute();
    }

    /**
     * Called by every connect path. It clears the connecting flag set in connectByDeviceType in
     * every case, and opens the door only on success.
     */
    private void finishConnecting(boolean success) {
        bleManager.setConnecting(false);
        if (success) {
            openBioDoor();
        }
    }

    /**
     * Resets the list, the paging and the search box, and requests page one with the modal loader.
     * The automatic check-out retry also uses it.
     */
    private void refreshVisitorList() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                refreshLayout.setRefreshing(true);
                visitorList.clear(); //reset data
                lastId = 0;
                loadedCount = 0;
                searchInput.setText("");
                searchInput.setHint(getResources().getString(R.string.txt_search_by_visitor_name_id_plateNO_pass));
                new GetTodayPreVisitor(listAction, token, "CHECKED_IN","", lastId, itemsPerPage, "refresh").execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String err_msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), err_msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String err_msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), err_msg, false);
        }
        // The spinner stops as soon as the request has started; the loading dialog shows progress
        // from then on.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Actions broadcast for the gate connection; connectGattService registers them together.
     */
    private static IntentFilter createGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Returns to no retries and the 5 s first scan window.
     */
    private void resetSearchState() {
        // reset retry count
        searchRetries = 0;
        // reset timeout
        scanTimeout = 5000L;
    }

    /**
     * Scans for locks advertising BioBTGattAttributes.SERVICE_UUID and acts on the first whose
     * name equals the serial number. onScanFinished shows "door not found" when nothing was
     * collected.
     */
    private void scanForDevice(final String lockSerialNumber, final String lockName, final String lockPin, final String lockPass) {
        if (bleManager.isBluetoothEnabled()) {
            searchCancelled = false;
            showScanDialog("SEARCHING", lockName);
            // Starts each scan with an empty device list, so onScanFinished counts only this
            // scan's matches.
            nearbyDeviceAdapter.clearDevices();
            deviceFound = false;
            bleManager.startScanning(true, BioBTGattAttributes.SERVICE_UUID, new BluetoothManagerBLE.ConnScanCallback() {
                @Override
                public void onDeviceFound(ZKBluetoothDevice bluetoothDevice) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        bluetoothDevice.setNameSource(1);
                    }
                    if (bluetoothDevice.getName().equals(lockSerialNumber)) {
                        deviceFound = true;
                        selectedDevice = bluetoothDevice;
                        // deviceName takes the address and deviceMacAddress takes the name, the
                        // same way findAndConnectDevice fills them.
                        deviceName = selectedDevice.getAddress();
                        deviceMacAddress = selectedDevice.getName();
                        deviceType = selectedDevice.getDeviceType();
                        nearbyDeviceAdapter.addDevice(selectedDevice);
                        // Any existing lock connection is dropped before connecting to the match.
                        if (bleManager.isConnected()) {
                            bleManager.disconnect(true);
                        }
                        // The match is already in nearbyDeviceAdapter, so findAndConnectDevice
                        // connects to it instead of scanning again.
                        findAndConnectDevice(lockSerialNumber, lockName, lockPin, lockPass);
                        bleManager.stopScanning();
                    }
                }

                @Override
                public void onScanFinished() {
                    Log.d("Checked-InVisitor", "scan stop");
                    controlHandler.obtainMessage(-10).sendToTarget();
                    // Stays silent after a cancel by the user or once the fragment is detached;
                    // otherwise an empty device list means the door was not found.
                    if (searchCancelled) {
                        Log.d("Checked-InVisitor", "cancel searching");
                    } else if (isAdded() && nearbyDeviceAdapter.getCount() == 0) {
                        if(dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        showScanDialog("DOOR_NOT_FOUND", lockName);
                    }
                }
            });
        } else {
            showBluetoothErrorDialog();
        }
    }

    /**
     * With true, it arms a timeout runnable for the current scanTimeout and starts the scan; with
     * false, it stops the scan if one is running. Each expiry while still scanning restarts the
     * scan with 1 s more, up to two restarts, and then gives up with "gate not found". For
     * example, windows of 5000, 6000 and 7000 ms make 18 s in all before giving up.
     */
    private void setScanning(boolean scan) {
        if (scan) {

            scanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scanning) {
                        // retry the scan
                        if (searchRetries < 2) {
                            searchRetries++;
                            // Each retry makes the next window 1 s longer.
                            scanTimeout = scanTimeout + 1000L;

                            Log.d("Checked-InVisitor", "retry search count: " + searchRetries);

                            // The old scan is stopped before the new one only when the search was
                            // not cancelled; setScanning(true) then re-arms the timeout.
                            if (!searchCancelled) {
                                setScanning(false);
                            }
                            setScanning(true);
                        } else {
                            // reach limit
                            if (!searchCancelled) {
                                setScanning(false);
                            }

                            // Giving up closes the searching dialog and ends the attempt the way
                            // the hang timer would, but with the not-found dialog.
                            if(dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            cancelHangTimer();
                            resetSearchState();
                            // The releases and the dialog wait for a screen still open, as in the
                            // hang timer (a theme change recreates it during the search).
                            if (isAdded()) {
                                if (gattReceiverRegistered) {
                                    Log.d("Checked-InVisitor", "unregister gatt from service connection timeout timer");
                                    getActivity().unregisterReceiver(gattReceiver);
                                    gattReceiverRegistered = false;
                                }

                                if (serviceBound) {
                                    Log.d("Checked-InVisitor", "unbind service from service connection timeout timer");
                                    getActivity().unbindService(liftServiceConnection);
                                    serviceBound = false;
                                }
                                showScanDialog("GATE_NOT_FOUND", targetMacAddress);
                            }
                        }
                    }
                }
            }, scanTimeout);

            // Set before the scan starts, so setScanning(false) can stop it.
            scanning = true;

            // Before API 21 the adapter scans without a filter and the callback matches the
            // address. From API 21 the scanner uses the address filter from buildScanConfig.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                // With no LE scanner, no scan starts, but the timeout runnable still runs through
                // its retries.
                if (leScanner != null) {
                    leScanner.startScan(scanFilters, scanSettings, scanCallback);
                }
            }
        } else {
            if (scanning) {
                Log.d("Checked-InVisitor", "stop scanning");

                scanning = false;
                // The stop calls are skipped while the adapter is off.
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
     * On API 21 and above, sets up a low-latency scan filtered to the gate's MAC address; earlier
     * versions need no setup.
     */
    private void buildScanConfig() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanFilters = new ArrayList<ScanFilter>();
            ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(targetMacAddress).build();
            scanFilters.add(scanFilter);
        }
    }

    /**
     * Builds the callback type for the API level. A result for targetMacAddress stops the scan and
     * binds the lift service.
     */
    private void createScanCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // A gate heard once the screen is gone (recreated by a theme change) is not
                    // linked, as onScanFailed shows nothing then; the retries end that scan.
                    if (isAdded() && device.getAddress().equals(targetMacAddress)) {
                        Log.d("Checked-InVisitor", "device " + targetMacAddress + " found");
                        // cancel scan
                        setScanning(false);
                        connectGattService();
                    }
                }
            };
        } else {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    if (isAdded() && device.getAddress().equals(targetMacAddress)) {
                        Log.d("Checked-InVisitor", "device " + targetMacAddress + " found");
                        // cancel scan
                        setScanning(false);
                        connectGattService();
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {

                }

                @Override
                public void onScanFailed(int errorCode) {
                    Log.d("Checked-InVisitor", "Scan fail"+String.valueOf(errorCode));
                    if (searchCancelled) {
                        Log.d("Checked-InVisitor", "cancel searching");
                    } else if (isAdded()) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        Log.d("Checked-InVisitor", "found not found: ");
                        showScanDialog("GATE_NOT_FOUND", targetMacAddress);
                    }
                }
            };
        }
    }

    /**
     * Limits a gate attempt to 24 s. onFinish closes the dialog and resets the retries. While the
     * fragment is attached, it also releases the receiver and the binding and shows a
     * connection-failed toast. sendUnlockCommand, the cancel button, connectTimer's finish, giving
     * up on the scan and a new search all cancel it first.
     */
    private void startHangTimer() {
        long timePeriod = 24000L;
        Log.d("Checked-InVisitor", "hang period: " + timePeriod);

        hangTimer = new CountDownTimer(timePeriod, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                resetSearchState();
                if (isAdded()) {
                    if (gattReceiverRegistered) {
                        Log.d("Checked-InVisitor", "unregister gatt from bluetooth hang timer");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d("Checked-InVisitor", "unbind service from bluetooth hang timer");
                        getActivity().unbindService(liftServiceConnection);
                        serviceBound = false;
                    }

                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                }
            }

        }.start();
    }

    /**
     * Clears the per-attempt GATT state, registers gattReceiver and then binds BLELiftService.
     * Registering first puts the receiver in place before the connection that onServiceConnected
     * starts can broadcast.
     */
    private void connectGattService() {
        // Until onServiceConnected creates a new timer, the null check in the disconnect branch
        // skips cancelling.
        connectTimer = null;
        gattConnected = false;
        connectionAlive = false;
        serviceBound = false;
        gattReceiverRegistered = false;
        writeCharacteristic = null;
        gattCharacteristics = null;

        Log.d("Checked-InVisitor", "trying to connect");

        if (!gattReceiverRegistered) {
            Log.d("Checked-InVisitor", "register gatt");
            getActivity().registerReceiver(gattReceiver, createGattIntentFilter());
            gattReceiverRegistered = true;
        }

        if (!serviceBound) {
            Log.d("Checked-InVisitor", "bind service");
            Intent lservice = new Intent(getActivity(), BLELiftService.class);
            // BIND_AUTO_CREATE creates the service if it is not running. The binding completes in
            // liftServiceConnection.onServiceConnected.
            getActivity().bindService(lservice, liftServiceConnection, getActivity().BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * Connects from the list of known devices when it has entries; otherwise it scans first.
     */
    private void connectDevice(String lockSerialNumber, String lockName, String lockPin, String lockPass) {
        if (nearbyDeviceAdapter.getCount() != 0) {
            findAndConnectDevice(lockSerialNumber, lockName, lockPin, lockPass);
        } else {
            scanForDevice(lockSerialNumber, lockName, lockPin, lockPass);
        }
    }

    /**
     * Matches by serial number first, then by lock name. A match that is already connected is
     * opened directly, and a different connected device is dropped first. No match starts a new
     * scan.
     */
    private void findAndConnectDevice(String lockSerialNumber, String lockName, String lockPin, String lockPass) {
        boolean deviceExist = false;

        for (ZKBluetoothDevice device : nearbyDeviceAdapter.getDevices()) {
            if ((device.getName().equals(lockSerialNumber))) {
                deviceExist = true;
                selectedDevice = device;
                break;
            }
        }

        if (!deviceExist) {
            for (ZKBluetoothDevice device : nearbyDeviceAdapter.getDevices()) {
                if ((device.getName().equals(lockName))) {
                    deviceExist = true;
                    selectedDevice = device;
                    break;
                }
            }
        }

        if (deviceExist) {
            deviceName = selectedDevice.getAddress();
            deviceMacAddress = selectedDevice.getName();
            deviceType = selectedDevice.getDeviceType();

            if (bleManager.isConnected()) {
                if (deviceName.equals(bleManager.getConnectedDevice().getAddress())) {
                    openBioDoor();
                } else {
                    bleManager.disconnect(true);
                    connectByDeviceType(lockPin, lockPass);
                }
            } else {
                connectByDeviceType(lockPin, lockPass);
            }
        } else {
            scanForDevice(lockSerialNumber, lockName, lockPin, lockPass);
        }
    }

    /**
     * Does nothing while the manager still reports a connected device. Otherwise it marks the
     * manager as connecting, which finishConnecting clears again. It then starts the connect
     * routine for the device type, with the BIO task as the default.
     */
    private void connectByDeviceType(String lockPin, String lockPass) {
        if (bleManager.getConnectedDevice() != null) {
            return;
        }

        bleManager.setConnecting(true);

        switch (selectedDevice.getDeviceType()) {
            case MA300:
                connectMA300Device(lockPass);
                break;
            case IX8:
                connectIX8Device();
                break;
            case BIO_SWITCH:
                BtSwitchBusiness.connect(getActivity(), selectedDevice, lockPass, operateCallback);
                break;
            default:
                connectBioDevice(lockPin, lockPass, selectedDevice);
                break;
        }
    }

    /**
     * Opens the connected lock through BioBtBusiness; the result arrives in onUnlockResult.
     */
    private void openBioDoor() {
        if (bleManager.isBluetoothEnabled()) {
            BioBtBusiness.openDoor(getActivity(), 5, bleManager.getConnectedDevice(), new OperateCallBack() {
                @Override
                public void onResult(boolean result) {
                    onUnlockResult(result);
                }
            });
        } else {
            showBluetoothErrorDialog();
        }
    }

    /**
     * Sends the unlock packet to the gate and starts a 1 s cooldown. The hang timer and retries
     * are stopped, and the searching dialog gives way to the unlock dialog. After 1 s the receiver
     * and binding are released and unlockInProgress is cleared.
     */
    private void sendUnlockCommand() {
        unlockInProgress = true;
        cancelHangTimer();
        resetSearchState();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // The packet comes from encryptUtils, which connectBluetoothDevice initialised with this
        // gate's MAC address.
        liftService.writeCharacteristic(writeCharacteristic, encryptUtils.buildA16010Packet("1"));
        showUnlockDialog(currentVisitorName);

        // A plain 1 s timer whose only work is in onFinish.
        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (gattReceiverRegistered) {
                    Log.d("Checked-InVisitor", "unregister gatt");
                    getActivity().unregisterReceiver(gattReceiver);
                    gattReceiverRegistered = false;
                }

                if (serviceBound) {
                    Log.d("Checked-InVisitor", "unbind service");
                    getActivity().unbindService(liftServiceConnection);
                    serviceBound = false;
                }

                unlockInProgress = false;
            }
        }.start();
    }

    /**
     * Shown after each hardware attempt. Unlock runs sendCheckOutCommands again for every
     * interlinked entry, and Close reloads the list from page one.
     */
    public void showUnlockDialog(String visitorName) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(v);
        alertDialog.setCancelable(false);
        //Get UI
        LinearLayout llayout = (LinearLayout) v.findViewById(R.id.layout_root);
        ImageView msgImage = (ImageView) v.findViewById(R.id.img_icon);
        Button btnClose = (Button) v.findViewById(R.id.btn_negative);
        Button btnUnlock = (Button) v.findViewById(R.id.btn_positive);
        TextView msgView = (TextView) v.findViewById(R.id.tv_msg);

        //Rounded Drawable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llayout.setBackgroundResource(R.drawable.common_dialog);
            btnUnlock.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnClose.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {
            msgImage.setImageResource(R.drawable.dialog_icon_thick);
            // doorType "DOOR" gives the gate label on the button; any other value gives the
            // lock-reader label.
            btnUnlock.setText(doorType.equals("DOOR") ? getActivity().getResources().getString(R.string.txt_action_unlock_gate) : getActivity().getResources().getString(R.string.txt_action_unlock_lockReader));
            btnClose.setText(getResources().getString(R.string.txt_close));
            String msg = getResources().getString(R.string.txt_visitor_checked_out);
            msg = msg.replace("[visitor_name]", visitorName);
            msgView.setText(msg);
        } catch (Exception e) {
            Log.e("Checked-InVisitor", "" + e.getMessage());
        }

        dialog = alertDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // Taps outside do not close it, so one of the two buttons must be used.
        dialog.setCanceledOnTouchOutside(false);

        btnUnlock.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flags stay set for the 1 s after a gate command, or until a timer or onStop
                // releases them. During that time a second command cannot be sent while the last
                // one's connection is still held.
                if (gattReceiverRegistered && serviceBound) {
                    Toast.makeText(getActivity(), "Gate is still open, please wait for a few seconds before trying again", Toast.LENGTH_LONG).show();
                } else {
                    dialog.dismiss();
                    sendCheckOutCommands();
                }
            }
        });

        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Close reloads the list from page one with an empty keyword.
                visitorList.clear();
                lastId = 0;
                loadedCount = 0;
                fetchVisitors(listAction, token, "CHECKED_IN", "", lastId, itemsPerPage, "refresh");
            }
        });

    } //End method
}
