/*
 * Shows the installed app version against the server's latest, rewrites the device's labelled
 * contacts from server data, and pushes card numbers to BLE hardware units listed by the server.
 * On creation it queues two server tasks. One fills the version banner; the other fills a list of
 * hardware units, each row carrying an update button. The contact sync is a chain of steps:
 * permission check, important-contacts fetch, account-settings fetch, then delete-and-reinsert of
 * labelled device contacts, with each step raising a shared progress bar. The hardware update
 * binds BLELiftService, waits for GATT service discovery, fetches card numbers, writes them as hex
 * commands, confirms completion with the server and reloads the list. All tasks share the request,
 * response and success fields, and progressDialog and progressBar belong to whichever flow created
 * them last.
 */
package com.ixririx.ipjh.fragment.Security;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.BLE_lift.BLELiftService;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class UpdateDetailsFragment extends Fragment {

    /**
     * Each task's doInBackground replaces this with a fresh instance before putting its own
     * parameters, so it holds only the most recent request's values.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * responseMap, requestSuccess and errorMessage are written by the doInBackground of whichever
     * task ran last. Each onPostExecute then picks its branch from the requestSuccess value it
     * finds here, not from a value of its own.
     */
    HashMap<String, Object> responseMap;
    SessionManager sessionManager;
    AccountSettingManager accountSettingManager;
    Boolean requestSuccess;
    /**
     * Set to false at the end of several successful onPostExecute branches.
     */
    private Boolean taskRunning;
    String errorMessage;
    /**
     * currentVersion comes from the package manager in loadCurrentVersion; latestVersion comes
     * from the server in GetAppVersionTask. compareVersions orders the two to decide whether the
     * update banner shows.
     */
    private String currentVersion, latestVersion;
    /**
     * Display text of the last finished contact sync. onCreate turns a missing stored value into
     * an empty string, and bindViews shows "-" for that case.
     */
    private String lastUpdateTime;
    String importantContactsData;
    /**
     * Reused by each task that parses a JSON array from the response's "data" entry; it holds only
     * the last parsed array.
     */
    JSONArray dataArray;
    JSONObject transactionJson;
    Fragment nextFragment;
    /**
     * selectedBleId is the id of the row whose update button was last pressed, and syncBle2 sends
     * it. uhfNumbers keeps the server's UHF value as raw text, which may be the literal text
     * "null". transactionId is passed on to completeSyncBle2.
     */
    private String selectedBleId = "", uhfNumbers, transactionId;
    private ScrollView mainScrollView;

    private Button appUpdateButton, systemUpdateButton;

    private ListView bleListView;

    private ImageButton navigateBackButton;
    private Handler handler;
    private boolean scanning;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;

    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;
    /**
     * progressDialog is created by showDownloadProgressDialog or showSyncProgressDialog.
     * commonDialog holds the most recent result dialog, and that dialog's OK button dismisses
     * whatever this field holds at click time.
     */
    private AlertDialog progressDialog, commonDialog;
    /**
     * Lives inside progressDialog. The setProgress calls throughout assume one of the two progress
     * dialogs was shown first, since those methods are the only places it is assigned.
     */
    private ProgressBar progressBar;
    /**
     * prepareBleConnection launches the system enable-Bluetooth prompt only while this is false.
     */
    private boolean enableRequestPending = false;

    /**
     * When true at service discovery, a handler runnable repeatedly reads every readable
     * characteristic of the matched service. The runnable stops itself as soon as this turns
     * false.
     */
    private boolean readLoopEnabled = false;
    /**
     * These account-setting values are parsed in GetAccountSetting's background step and saved
     * through accountSettingManager in its onPostExecute.
     */
    private String blockName, watermark, interlinkWithHardware;
    private String extraFieldJson, visitorPassAvailable;
    private String requiredIdentityType, requiredGender, requiredMobile, requiredApproval, visitIntervalTime;

    String userId, condoId, companyName, userType, token, companyId;
    /**
     * Each task is constructed with one of these exact String objects and checks it with ==
     * against the same field. That check matches because the identical reference is passed in.
     */
    private String getAppVersionAction = "getAppVersion", getImportantContactsAction = "getCompanyImportantContacts2", getAccountSettingAction = "getAccountSetting";
    private String getBle2Action = "getBLE2", syncBle2Action = "syncBLE2UHFNo", completeSyncBle2Action = "completeSyncBLE2";
    private String deviceType = "ANDROID";

    //GATT connection
    private BluetoothGattCharacteristic writeCharacteristic = null;
    /**
     * Leading hex digits of every command written to the write characteristic in SyncBle2Task.
     */
    private String commandPrefix = "A304";
    private BLELiftService bleLiftService;
    /**
     * Address of the unit whose row was tapped, set in the row's click handler before the service
     * is bound. onServiceConnected connects to it, and the disconnect handler reconnects to it.
     */
    String bleAddress;
    /**
     * Every characteristic of the matched service, kept so the read loop can walk them.
     */
    private List<BluetoothGattCharacteristic> gattCharacteristics2;
    /**
     * Limits a hardware update to 32 seconds; its onFinish runs the failure teardown. SyncBle2Task
     * cancels it once all cards are written, and the no-card path cancels it too.
     */
    private CountDownTimer connectionTimer = null;
    /**
     * True once the timer has ticked and false after it finishes. bleGattReceiver uses it to
     * choose between reconnecting and giving up on a dropped link.
     */
    private boolean connectionTimerActive = false;
    private boolean gattConnected = false;

    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Rows of the hardware list. GetBLE2Task only appends to it, so each reload path clears it
     * first to avoid duplicated rows.
     */
    ArrayList<HashMap<String, Object>> bleEntries = new ArrayList<HashMap<String, Object>>();

    private CustomBleListAdapter bleListAdapter;
    private ScanCallback scanCallback;
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Set when the user is sent to the app-settings screen for contacts; onResume checks it to
     * resume the sync.
     */
    private boolean returnedFromSettings;

    /**
     * Both lists are loaded from accountSettingManager at the end of GetAccountSetting and
     * consumed by syncContactsWithDevice. unitContacts entries use the keys blockName, unitName,
     * priority, contactName and mobile; phoneContacts entries use contactName and contactTel.
     */
    private ArrayList<HashMap<String, Object>> unitContacts = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> phoneContacts = new ArrayList<>();

    private TextView currentVersionText, latestUpdateText, latestVersionText;
    private LinearLayout latestVersionLayout;
    /**
     * Index 0 is read access and index 1 is write access. The sync starts at once only when both
     * are granted.
     */
    String[] contactPermissions  = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    /**
     * Stores whether each contact permission has been requested before. requestContactPermissions
     * uses this to tell a first request from a request the system will no longer show.
     */
    private SharedPreferences permissionPrefs;
    private Runnable readCharacteristicsRunnable;

    private String fragmentFrom;
    /**
     * Static, so it is visible without an instance. onCreate sets it from the arguments:
     * NOTIFICATION_FRAGMENT when opened from the notification screen, HOME_FRAGMENT otherwise.
     */
    public static String fragmentOrigin = "";

    public UpdateDetailsFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Private preference file holding the per-permission "already requested" flags described
        // at permissionPrefs.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Session values read once here. token goes into every server request, and userType is
        // sent as the account-setting type.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        condoId = user.get("condoid");
        companyName = user.get("companyname");
        userType = user.get("usertype");

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());

        // A missing stored value becomes an empty string so later isEmpty checks can show "-"
        // instead.
        lastUpdateTime = accountSettingManager.getLatestUpdate();
        if (lastUpdateTime == null) {
            lastUpdateTime = "";
        }

        // Expects arguments to be set. For a non-empty bundle, FRAGMENT_FROM decides fragmentFrom
        // and the static origin; for example "NotificationFragment" yields NOTIFICATION_FRAGMENT,
        // and any other value yields HOME_FRAGMENT.
        Bundle bundle = getArguments();
        if (!bundle.isEmpty()) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM", fragmentFrom);
            if (fragmentFrom.equals("NotificationFragment")) {
                fragmentOrigin = "NOTIFICATION_FRAGMENT";
            } else {
                fragmentOrigin = "HOME_FRAGMENT";
            }
        }
    }

    /**
     * Method to initialised Bluetooth
     */
    private void initBluetooth() {
        // On Android 6 and later, BLE scanning needs location permission. The request is asked
        // here but not awaited, so the rest of the method runs immediately whatever the user
        // answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION};
            requestPermissions(PERMISSIONS, 1);
        }

        // Created on the thread that calls this method, the main thread when reached from a row's
        // click. It is then used to stop scans, drive the read loop and post failure dialogs from
        // SyncBle2Task's background thread.
        handler = new Handler();

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth; that case gets only a toast here.
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), R.string.txt_no_support_bluetooth, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Order matters here. loadCurrentVersion must run before bindViews, which prints
        // currentVersion, and the views must be bound before the listeners and tasks that use
        // them.
        View view = inflater.inflate(R.layout.fragment_update_details, container, false);

        loadCurrentVersion();

        bindViews(view);

        setClickListeners();

        // AsyncTask.execute queues tasks on one serial background executor, so the version request
        // and the hardware-list request run one after the other and do not overwrite the shared
        // response fields mid-flight.
        getAppVersion();

        /**
         * Start: BLE Hardware
         */
        getBle2List();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. A throw on the first call skips the second, and both cases end in the log.
        try {
            getActivity().unregisterReceiver(stateReceiver);
            getActivity().unregisterReceiver(bleGattReceiver);
        } catch (Exception e) {
            Log.e("UpdateDetailsFragment", "onPause: " + e.getMessage());
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Only stateReceiver is released on pause; bleGattReceiver stays registered so an update
        // in progress keeps receiving GATT events.
        try {
            if (stateReceiver != null) {
                getActivity().unregisterReceiver(stateReceiver);
            }
        } catch (Exception e) {
            Log.e("UpdateDetailsFragment", "onPause: " + e.getMessage());
        }
    }

    /**
     * Binding BLELiftService from a row's update button lands here. The service is initialised and
     * connected to bleAddress, then the 32-second limit starts; the receiver registered just
     * before binding reports progress from there.
     */
    final ServiceConnection bleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName bleComponentName, IBinder bleIBinder) {
            bleLiftService = ((BLELiftService.LocalBinder) bleIBinder).getService();
            bleLiftService.initialize();
            bleLiftService.connect(bleAddress);

            // 32 seconds with one-second ticks. onFinish is the failure path, so any success path
            // must cancel this timer before it fires.
            connectionTimer = new CountDownTimer(32000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Setting the flag on each tick means a disconnect after the first tick is
                    // retried rather than treated as final.
                    connectionTimerActive = true;
                }

                @Override
                public void onFinish() {
                    // Timeout teardown: close the progress dialog, stop GATT events, disconnect
                    // and release the service, rebuild the list and report failure. The isAdded
                    // check prevents touching the activity after the fragment has been detached.
                    connectionTimerActive = false;
                    if (!isAdded()) {
                        return;
                    }
                    dismissProgressDialog();
                    getActivity().unregisterReceiver(bleGattReceiver);
                    if (bleLiftService != null) {
                        bleLiftService.disconnect();
                        bleLiftService.closeGatt();
                        getActivity().unbindService(bleServiceConnection);
                    }
                    // Cleared before reloading because GetBLE2Task appends; without this, every
                    // row would appear twice.
                    bleEntries.clear();
                    getBle2List();
                    showBleUpdateDialog("FAIL");
                }
            };
            connectionTimer.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName bleComponentName) {
            // Called only when the service process is lost unexpectedly; an ordinary unbind does
            // not reach here.
            bleLiftService = null;
        }
    };

    /**
     * Handles the broadcasts listed in createGattIntentFilter while an update is running. Service
     * discovery is the step that starts the server request for card numbers.
     */
    final BroadcastReceiver bleGattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context bleContext, Intent bleIntent) {
            final String bleAction_gatt = bleIntent.getAction();
            // Records the link as up; discovery itself is driven by BLELiftService, and its result
            // arrives as the services-discovered action below.
            if ("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED".equals(bleAction_gatt)) {
                gattConnected = true;

            } else if ("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED".equals(bleAction_gatt)) {
                // While the 32-second limit is running, a dropped link is retried against the same
                // address. Otherwise the timer is cancelled and the link is marked down, with no
                // further attempt.
                if (connectionTimerActive) {
                    if (bleLiftService != null) {
                        bleLiftService.connect(bleAddress);
                    }
                } else {
                    if (connectionTimer != null) {
                        connectionTimer.cancel();
                    }
                    gattConnected = false;
                }
            } else if ("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED".equals((bleAction_gatt))) {
                try {
                    // Progress 50 marks discovery, after 25 for the scan start.
                    if (progressBar != null) {
                        progressBar.setProgress(50);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                List<BluetoothGattService> gattService;
                gattService = bleLiftService.getServices();
                // Only the service with the fixed service UUID is used. Within it, the
                // characteristic with the second fixed UUID becomes the write target for card
                // commands, and the whole characteristic list is kept for the read loop.
                for (BluetoothGattService eachService : gattService) {
                    String serviceUUIDString = eachService.getUuid().toString();

                    if (serviceUUIDString.equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b")) {
                        gattCharacteristics2 = eachService.getCharacteristics();
                        for (BluetoothGattCharacteristic eachCharacteristic : eachService.getCharacteristics()) {
                            String characteristicUUIDString = eachCharacteristic.getUuid().toString();
                            if (characteristicUUIDString.equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503"))
                                writeCharacteristic = eachCharacteristic;
                        }

                        // The adapter is checked again because Bluetooth may have been switched
                        // off since binding. If it is off, the update ends at once with the
                        // failure dialog instead of a server call.
                        if (bluetoothAdapter.isEnabled()) {
                            syncBle2(selectedBleId);
                        } else {
                            dismissProgressDialog();
                            showBleUpdateDialog("FAIL");
                        }

                    }
                }

                // The loop below runs on handler's thread. Each pass reads every characteristic
                // that has the read property, sleeping 10 ms between reads, then reposts itself
                // with no delay, so it repeats until readLoopEnabled turns false.
                if (readLoopEnabled) {
                    readCharacteristicsRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (!readLoopEnabled) {
                                return;
                            }

                            for (BluetoothGattCharacteristic eachCharacteristic : gattCharacteristics2) {
                                int charaProp = eachCharacteristic.getProperties();
                                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                                    bleLiftService.readCharacteristic(eachCharacteristic);
                                    try {
                                        Thread.sleep(10);
                                    } catch (InterruptedException e) {
                                    }
                                }
                            }
                            handler.postDelayed(this, 0);
                        }

                    };

                    // Start reading Characteristics for active service
                    handler.postDelayed(readCharacteristicsRunnable, 100);
                }
            } else if ("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE".equals(bleAction_gatt)) {
                // Incoming data is not handled here
            }
        }
    };


    /**
     * Guards the server call: when there is no network or the device check fails, the
     * CommonUtilities loading dialog is dismissed and a message is shown instead of starting the
     * task. getBle2List, completeSyncBle2, getAppVersion and getImportantContacts repeat this same
     * guard.
     */
    private void syncBle2(String bleId){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new SyncBle2Task(syncBle2Action, token, bleId).execute();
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
     * Fetches the card numbers and transaction id for one hardware unit, then, still off the main
     * thread, writes them to the unit's write characteristic. onPostExecute either aborts when the
     * server had no cards or moves on to completeSyncBle2.
     */
    private class SyncBle2Task extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String requestAction, requestToken, bleId;

        SyncBle2Task(String sAction, String sToken, String ibleId) {
            this.requestAction = sAction;
            this.requestToken = sToken;
            this.bleId = ibleId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", this.requestAction);
            requestParams.put("sToken", this.requestToken);
            requestParams.put("iBLE2Id", this.bleId);

            responseMap = webService.invokeProjectService(requestParams);
            // The response map must hold "success" and "error" entries; the success text is parsed
            // with Boolean.parseBoolean, so any text other than a case-insensitive "true" counts
            // as failure.
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseMap));
            Log.d("UpdateDetailsFragment", "status: " + requestSuccess);

            if (requestSuccess) {
                // Parsing the fetched Json Object

                try {

                    if (requestAction == syncBle2Action) {
                        if (bluetoothAdapter.isEnabled()) {
                            // The data object carries TransactionId and UHF. UHF is kept as raw
                            // text because the server may send the literal null, which
                            // onPostExecute checks for.
                            transactionJson = new JSONObject(responseMap.get("data").toString());
                            transactionId = transactionJson.getString("TransactionId");
                            uhfNumbers = transactionJson.getString("UHF");

                            try {
                                if (bluetoothAdapter.isEnabled()) {
                                    progressBar.setProgress(70);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                // When UHF is the text "null", this constructor throws a
                                // JSONException. The catch below then skips every write, and
                                // onPostExecute takes its no-card branch.
                                JSONArray uhfNoArr = new JSONArray(uhfNumbers);
                                // A first command, commandPrefix followed by FF, is written before
                                // any card numbers.
                                String rightBytes = commandPrefix + "FF";
                                bleLiftService.writeCharacteristic(writeCharacteristic, hexStringToBytes(rightBytes));

                                for (int i = 0; i < uhfNoArr.length(); i++) {
                                    // Each entry is a decimal string turned into lowercase hex,
                                    // left-padded to six digits, prefixed with 01, then placed
                                    // after commandPrefix. For example, "1000" gives 3e8, padded
                                    // to 0003e8, giving commandPrefix followed by 010003e8.
                                    // hexStringToBytes then turns that into commandPrefix's bytes
                                    // followed by 01 00 03 e8.
                                    String myHexNo = Integer.toHexString(Integer.parseInt(uhfNoArr.getString(i)));

                                    String uhfCommand = commandPrefix;
                                    String uhfFormat = "";
                                    // uhfFormat is used only for its length. Hex that is already
                                    // six digits or longer is sent without padding.
                                    if (myHexNo.length() < 6) {
                                        uhfFormat += myHexNo;
                                        int prefixZero = 6 - uhfFormat.length();
                                        for (int j = 0; j < prefixZero; j++) {
                                            myHexNo = "0" + myHexNo;
                                        }
                                    }

                                    myHexNo = "01" + myHexNo;
                                    uhfCommand += myHexNo;
                                    bleLiftService.writeCharacteristic(writeCharacteristic, hexStringToBytes(uhfCommand));
                                }

                                // All writes are done, so the 32-second timer is cancelled to keep
                                // its failure teardown from firing, and the bar moves to 85.
                                try {
                                    if (progressBar != null) {
                                        connectionTimer.cancel();
                                        progressBar.setProgress(85);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // doInBackground runs off the main thread, so the dialog work is
                            // posted to handler, which was created on the main thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();
                                    showBleUpdateDialog("FAIL");
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("UpdateDetailsFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("UpdateDetailsFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Runs only when the request succeeded and the fragment is still attached; a failed
            // request leaves the progress dialog and the connection to the timeout path.
            if (isAdded() && requestSuccess) {
                try {
                    if (getActivity() != null) {
                        /**
                         * Complete Sync BLE-2
                         */

                        /* No UHF numbers returned */
                        if (uhfNumbers.equals("null")) {
                            // The literal text null for UHF means there is nothing to write. The
                            // same teardown as the timeout path runs, and a no-card message is
                            // shown instead of the generic failure.
                            connectionTimer.cancel();
                            dismissProgressDialog();
                            getActivity().unregisterReceiver(bleGattReceiver);
                            bleLiftService.disconnect();
                            bleLiftService.closeGatt();
                            getActivity().unbindService(bleServiceConnection);
                            bleEntries.clear();
                            getBle2List();
                            showUhfCardDialog("FAIL");
                        } else {
                            // Cards were written, so the server is told the transaction finished;
                            // that task performs the teardown and shows success.
                            completeSyncBle2(transactionId);
                        }

                    }
                } catch (Exception e) {
                    Log.e("UpdateDetailsFragment", "onPostExecute Error:" + e.getMessage());
                }
                taskRunning = false;
            }
        }
    }

    /**
     * Starts GetBLE2Task behind the usual network and device guard. The task appends to
     * bleEntries, so reload callers clear the list first.
     */
    private void getBle2List(){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetBLE2Task(getBle2Action, token).execute();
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
     * AsyncTask to get BLE2 List
     */
    //Get BLE List
    private class GetBLE2Task extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String requestAction, requestToken;


        GetBLE2Task(String sAction, String sToken) {
            this.requestAction = sAction;
            this.requestToken = sToken;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", this.requestAction);
            requestParams.put("sToken", this.requestToken);

            responseMap = webService.invokeProjectService(requestParams);
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseMap));
            Log.d("UpdateDetailsFragment", "status: " + requestSuccess);

            if (requestSuccess) {

                // Parsing the fetched Json Object

                try {
                    // Each array element becomes one row map. A LAST_TRANSACTION value equal to
                    // the text null leaves the date, count and status empty, and getView shows
                    // that combination as "no history".
                    if (requestAction == getBle2Action) {
                        dataArray = new JSONArray(responseMap.get("data").toString());
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject eachData = dataArray.getJSONObject(i);
                            String bleID = eachData.getString("BLE2Id");
                            String bleName = eachData.getString("BLE2Name");
                            String bleAddress = eachData.getString("BLE2Address");
                            String lastTransaction = eachData.getString("LAST_TRANSACTION");
                            HashMap<String, Object> bleMap = new HashMap<String, Object>();

                            String transactionDate = "";
                            String cardCount = "";
                            String status = "";
                            bleMap.put("bleID", bleID);
                            bleMap.put("bleName", bleName);
                            bleMap.put("bleAddress", bleAddress);
                            // LAST_TRANSACTION is itself JSON text and is parsed again to read its
                            // date, totalCard and status.
                            if (!lastTransaction.equalsIgnoreCase("null")) {
                                JSONObject lastTransactionObj = new JSONObject(lastTransaction);
                                transactionDate = lastTransactionObj.getString("date");
                                cardCount = lastTransactionObj.getString("totalCard");
                                status = lastTransactionObj.getString("status");
                            }
                            bleMap.put("transactionDate", transactionDate);
                            bleMap.put("transactionCardCount", cardCount);
                            bleMap.put("transactionStatus", status);

                            // The row is added to the shared list, which the adapter created in
                            // onPostExecute displays.
                            bleEntries.add(bleMap);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("UpdateDetailsFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("UpdateDetailsFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Closes the CommonUtilities loading dialog opened by GetAppVersionTask, which the
            // serial executor runs just before this task. It runs whether or not this request
            // succeeded.
            CommonUtilities.dismissProgressDialog();
            if (isAdded() && requestSuccess) {
                try {
                    if (getActivity() != null) {
                        // The empty from/to arrays leave SimpleAdapter's own binding unused;
                        // getView fills every view itself.
                        bleListAdapter = new CustomBleListAdapter(getActivity(), bleEntries, R.layout.list_single_ble2_hardware, new String[]{},
                                new int[]{});
                        bleListView.setAdapter(bleListAdapter);
                        bleListView.setTextFilterEnabled(true);
                        bleListAdapter.notifyDataSetChanged();

                        //Set inside ScrollView can Scrollable or not
                        bleListView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // The list sits inside mainScrollView. On press it stops the
                                // scroll view from claiming the gesture, and on release it hands
                                // the gesture back. Every event is passed to the list itself, and
                                // returning true keeps any other listener from handling it.
                                int action = event.getAction();
                                switch (action) {
                                    case MotionEvent.ACTION_DOWN:
                                        // Disallow ScrollView to intercept touch events.
                                        v.getParent().requestDisallowInterceptTouchEvent(true);
                                        break;

                                    case MotionEvent.ACTION_UP:
                                        // Allow ScrollView to intercept touch events.
                                        v.getParent().requestDisallowInterceptTouchEvent(false);
                                        break;
                                }

                                // Handle ListView touch events.
                                v.onTouchEvent(event);
                                return true;
                            }
                        });

                        // Opens BLEHardwareNameFragment for the tapped unit with its id and
                        // last-transaction fields. This fragment is hidden rather than replaced,
                        // so its list and state survive, and the named back-stack entry returns to
                        // it.
                        bleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                HashMap<String, Object> item = (HashMap<String, Object>) bleListAdapter.getItem(position);
                                String bleID = (String) item.get("bleID");
                                String transactionDate = (String) item.get("transactionDate");
                                String transactionCardCount = (String) item.get("transactionCardCount");
                                String transactionStatus = (String) item.get("transactionStatus");

                                nextFragment = new BLEHardwareNameFragment();
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                Bundle bundle = new Bundle();
                                bundle.putString("bleID", bleID);
                                bundle.putString("date", transactionDate);
                                bundle.putString("vehicleCount", transactionCardCount);
                                bundle.putString("status", transactionStatus);
                                bundle.putString("caller", "UpdateDetailsFragment");
                                nextFragment.setArguments(bundle);
                                fragmentManager.beginTransaction()
                                        .add(R.id.frame_container, nextFragment)
                                        .hide(UpdateDetailsFragment.this)
                                        .addToBackStack("UpdateDetailsFragment")
                                        .commit();
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e("UpdateDetailsFragment", "onPostExecute Error:" + e.getMessage());
                }

                taskRunning = false;
            }
        }
    }

    //Custom BLE ListView adapter
    public class CustomBleListAdapter extends SimpleAdapter {

        /**
         * The adapter keeps SimpleAdapter's data storage; getView below inflates and binds each
         * row itself through a ViewHolder.
         */
        private Context context;
        private ArrayList<HashMap<String, Object>> bleItems = new ArrayList<HashMap<String, Object>>();
        public LayoutInflater layoutInflater = null;

        @SuppressWarnings("unchecked")
        public CustomBleListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            // The cast requires the caller to pass an ArrayList of HashMap, as GetBLE2Task does
            // with bleEntries.
            this.bleItems = (ArrayList<HashMap<String, Object>>) data;
            layoutInflater = (LayoutInflater) context
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            try {
                // A fresh row is inflated and its views looked up once, then cached in the tag.
                // Recycled rows reuse the cached holder instead of repeating findViewById.
                if (convertView == null) {

                    convertView = layoutInflater.inflate(R.layout.list_single_ble2_hardware, null);
                    holder = new ViewHolder();

                    holder.titleText = (TextView) convertView.findViewById(R.id.tv_ble2_title);
                    holder.lastUpdateText = (TextView) convertView.findViewById(R.id.tv_ble_last_update);
                    holder.vehicleCountText = (TextView) convertView.findViewById(R.id.tv_ble_vehicle_access);
                    holder.resultText = (TextView) convertView.findViewById(R.id.tv_ble_true_status);
                    holder.statusText = (TextView) convertView.findViewById(R.id.tv_ble_status);
                    holder.updateButton = (Button) convertView.findViewById(R.id.btn_ble_update);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                HashMap<String, Object> bleMap = (HashMap<String, Object>) getItem(position);

                final String bleId = (String) bleMap.get("bleID");
                final String bleName = (String) bleMap.get("bleName");
                final String bleAddress = (String) bleMap.get("bleAddress");
                String transactionDate = (String) bleMap.get("transactionDate");
                String transactionCardCount = (String) bleMap.get("transactionCardCount");
                String transactionStatus = (String) bleMap.get("transactionStatus");

                holder.titleText.setText(bleName);

                // A row with an empty date, count and status shows "-" as its last update and
                // hides the count, result and status views. Any non-empty field shows the date and
                // vehicle count, along with the result line.
                if (transactionDate.equalsIgnoreCase("") && transactionCardCount.equalsIgnoreCase("") && transactionStatus.equalsIgnoreCase("")) {
                    holder.lastUpdateText.setText(getResources().getString(R.string.txt_last_update) + ": " + "-");
                    holder.vehicleCountText.setVisibility(View.GONE);
                    holder.resultText.setVisibility(View.GONE);
                    holder.statusText.setVisibility(View.GONE);
                } else {
                    holder.lastUpdateText.setText(getResources().getString(R.string.txt_last_update) + ": " + transactionDate);
                    holder.vehicleCountText.setText(getResources().getString(R.string.txt_total_vehicle) + ": " + transactionCardCount);

                    // A status of "I" is shown as a red failure; any other value, including empty,
                    // is shown as a green success.
                    if (transactionStatus.equals("I")) {
                        holder.resultText.setTextColor(Color.parseColor("#FF0000"));
                        holder.resultText.setText(getResources().getString(R.string.failed));
                    } else {
                        holder.resultText.setTextColor(Color.parseColor("#32CD32"));
                        holder.resultText.setText(getResources().getString(R.string.success));
                    }
                }

                // Starts a hardware update for this row. The id and address are stored first
                // because the service connection and the discovery step read them later.
                // initBluetooth must run before prepareBleConnection, which needs
                // bluetoothAdapter, and the GATT receiver is registered before binding so no early
                // broadcast is lost.
                holder.updateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedBleId = bleId;

                        UpdateDetailsFragment.this.bleAddress = bleAddress;
                        initBluetooth();
                        prepareBleConnection();

                        // When Bluetooth was off, prepareBleConnection has only launched the
                        // enable prompt, which returns asynchronously. Nothing is bound here, so
                        // the user presses update again after enabling.
                        if (bluetoothAdapter.isEnabled()) {
                            getActivity().registerReceiver(bleGattReceiver, createGattIntentFilter());
                            Intent gattServiceIntent = new Intent(getActivity(), BLELiftService.class);
                            getActivity().bindService(gattServiceIntent, bleServiceConnection, Activity.BIND_AUTO_CREATE);
                        }
                    }
                });

            } catch (Exception e) {
                Log.e("UpdateDetailsFragment", "Error: " + e.getMessage());
            }
            return convertView;
        }

        //ViewHolder
        public class ViewHolder {

            /**
             * Cached row views, looked up once per inflated row in getView.
             */
            TextView titleText;
            TextView lastUpdateText;
            TextView vehicleCountText;
            TextView resultText;
            TextView statusText;
            Button updateButton;

        }
    }

    /**
     * The four GATT actions handled by bleGattReceiver; the receiver is registered with this
     * filter just before the service is bound.
     */
    private static IntentFilter createGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");

        return intentFilter;
    }


    //AsyncTask
    private class GetImportantContactTask extends AsyncTask<Void, Void, Void> {

        /**
         * First server step of the contact sync. It fetches the important-contacts text, saves it
         * on success, then hands on to getAccountSetting.
         */
        WebService webService = new WebService();
        private final String requestAction, requestToken;


        GetImportantContactTask(String sAction, String sToken) {
            this.requestAction = sAction;
            this.requestToken = sToken;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Creates the progress dialog and the progressBar that every later step of the contact
            // sync advances.
            showDownloadProgressDialog();

        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", this.requestAction);
            requestParams.put("sToken", this.requestToken);

            responseMap = webService.invokeProjectService(requestParams);
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseMap));
            Log.d("UpdateDetailsFragment", "status: " + requestSuccess);

            if (requestSuccess) {

                // Parsing the fetched Json Object

                try {
                    if (requestAction == getImportantContactsAction) {
                        // The raw data text is kept as-is and saved by accountSettingManager in
                        // onPostExecute.
                        importantContactsData = responseMap.get("data").toString();
                        progressBar.setProgress(10);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("UpdateDetailsFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("UpdateDetailsFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A failed fetch skips only the save; the chain still advances to 20 and runs
            // getAccountSetting, which can then use contacts saved by an earlier sync.
            if (isAdded()) {
                if (requestSuccess) {

                    accountSettingManager.saveImportantContact(importantContactsData);
                }
                progressBar.setProgress(20);
                getAccountSetting();
            }
        }

    }

    private class completeSyncBLE2Task extends AsyncTask<Void, Void, Void> {

        /**
         * Final server step of a hardware update: it reports the transaction as complete, then on
         * success releases the GATT link and reloads the list.
         */
        WebService webService = new WebService();
        private final String requestAction, requestToken, transactionId;

        completeSyncBLE2Task(String sAction, String sToken, String itransactionId) {
            this.requestAction = sAction;
            this.requestToken = sToken;
            this.transactionId = itransactionId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", this.requestAction);
            requestParams.put("sToken", this.requestToken);
            requestParams.put("iTransactionId", this.transactionId);

            responseMap = webService.invokeProjectService(requestParams);
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseMap));
            Log.d("UpdateDetailsFragment", "status: " + requestSuccess);

            if (requestSuccess) {
                try {
                    if (requestAction == completeSyncBle2Action) {

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("UpdateDetailsFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Only a successful completion tears down the connection, rebuilds the list and shows
            // the success dialog.
            if (isAdded() && requestSuccess) {
                try {
                    if (getActivity() != null) {
                        try {
                            if (progressBar != null) {
                                progressBar.setProgress(100);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Teardown order: stop receiving GATT events, disconnect and close GATT,
                        // then unbind, mirroring the timeout path in the service connection.
                        getActivity().unregisterReceiver(bleGattReceiver);
                        bleLiftService.disconnect();
                        bleLiftService.closeGatt();
                        getActivity().unbindService(bleServiceConnection);

                        // The shown list is cleared and its adapter told, then GetBLE2Task fills a
                        // new bleEntries off the main thread, which its own adapter shows.
                        bleEntries.clear();
                        bleListAdapter.notifyDataSetChanged();
                        bleEntries = new ArrayList<HashMap<String, Object>>();
                        getBle2List();
                        dismissProgressAndShowBleSuccess();
                    }

                } catch (Exception e) {
                    Log.e("UpdateDetailsFragment", "onPostExecute Error:" + e.getMessage());
                }
                taskRunning = false;
            }
        }
    }

    /**
     * Entry for the completion request, called from SyncBle2Task's onPostExecute once cards have
     * been written; it uses the same guard as syncBle2.
     */
    private void completeSyncBle2(String transactionId) {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new completeSyncBLE2Task(completeSyncBle2Action, token, transactionId).execute();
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
     * Restarts the contact-sync chain after permission is granted later, either from
     * onRequestPermissionsResult or from onResume. Unlike the granted branch of
     * requestContactPermissions, it does not set CommonUtilities.contactSyncRequested.
     */
    private void retryGetImportantContacts(){
        getImportantContacts();
    }

    private void setClickListeners() {

        // fragmentFrom must be set by the arguments here. A value of NotificationDialogActivity,
        // in any case, goes through the activity's back handling; every other value pops this
        // fragment's back-stack entry.
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (fragmentFrom.equals("NotificationFragment")) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else if (fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        //Update Button on Click Listener
        appUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appPackageName = getActivity().getPackageName();

                // Tries the store app through a market URI first. If no app handles that,
                // ActivityNotFoundException triggers the web page for the same package instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        systemUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The system update starts with the permission check, which starts the contact
                // sync once both contact permissions are held.
                requestContactPermissions();
            }
        });
    }


    private void bindViews(View view) {

        navigateBackButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        latestVersionLayout = (LinearLayout) view.findViewById(R.id.ll_latest_version);
        latestVersionText = (TextView) view.findViewById(R.id.tv_latest_version);
        currentVersionText = (TextView) view.findViewById(R.id.tv_current_version);
        latestUpdateText = (TextView) view.findViewById(R.id.tv_latest_update);
        appUpdateButton = (Button) view.findViewById(R.id.btn_app_update);
        systemUpdateButton = (Button) view.findViewById(R.id.btn_system_update);
        bleListView = (ListView) view.findViewById(R.id.lv_ble_hardwares);
        mainScrollView = (ScrollView) view.findViewById(R.id.sv_main);

        // The version is shown with a leading "v", so versionName 1.2.3 appears as v1.2.3.
        currentVersionText.setText("v" + currentVersion);

        // lastUpdateTime was normalised to a non-null value in onCreate; an empty one is shown as
        // "-".
        if(lastUpdateTime != null && !lastUpdateTime.isEmpty()){
            latestUpdateText.setText(lastUpdateTime);
        }else{
            latestUpdateText.setText("-");
        }

    }


    private void loadCurrentVersion() {
        // Reads this package's versionName. If the lookup fails, currentVersion stays null.
        PackageManager manager = getActivity().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            currentVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts the version check behind the same network and device guard as syncBle2.
     */
    public void getAppVersion() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetAppVersionTask(getAppVersionAction, token, deviceType).execute();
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

    //AsyncTask
    private class GetAppVersionTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String requestAction, requestToken, requestType;


        GetAppVersionTask(String sAction, String sToken, String device_type) {
            this.requestAction = sAction;
            this.requestToken = sToken;
            this.requestType = device_type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Opens the CommonUtilities loading dialog. It is closed by GetBLE2Task's
            // onPostExecute, which the serial executor runs after this task.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", this.requestAction);
            requestParams.put("sToken", this.requestToken);
            requestParams.put("sType", this.requestType);

            responseMap = webService.invokeProjectService(requestParams);
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseMap));
            Log.d("UpdateDetailsFragment", "status: " + requestSuccess);

            if (requestSuccess) {

                // Parsing the fetched Json Object

                try {
                    // When the array holds several entries, the last one's version wins; an empty
                    // array leaves latestVersion unchanged.
                    if (requestAction == getAppVersionAction) {
                        dataArray = new JSONArray(responseMap.get("data").toString());
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject eachData = dataArray.getJSONObject(i);
                            latestVersion = eachData.getString("version");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("UpdateDetailsFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("UpdateDetailsFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded() && requestSuccess) {

                //method for latest and current apk version

                if (latestVersion != null && compareVersions(currentVersion, latestVersion) < 0) {
                    latestVersionText.setText("v" + latestVersion);
                    latestVersionLayout.setVisibility(View.VISIBLE);
                    appUpdateButton.setVisibility(View.VISIBLE);
                } else {
                    latestVersionLayout.setVisibility(View.GONE);
                    appUpdateButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Starts the contact-sync chain through GetImportantContactTask, behind the network and device
     * guard.
     */
    private void getImportantContacts() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetImportantContactTask(getImportantContactsAction, token).execute();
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
     * Second server step of the contact sync. Besides the usual guard, failure here also closes
     * the contact progress dialog right away, because the chain cannot continue.
     */
    public void getAccountSetting() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetAccountSetting(getAccountSettingAction, token, userType).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }


    /**
     * Fetches account settings and saves them, then loads the two contact lists and schedules
     * syncContactsWithDevice half a second later.
     */
    private class GetAccountSetting extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String requestAction, requestToken, requestType;

        GetAccountSetting(String sAction, String sToken, String sType) {
            this.requestAction = sAction;
            this.requestToken = sToken;
            this.requestType = sType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", this.requestAction);
            requestParams.put("sToken", this.requestToken);
            requestParams.put("sType", this.requestType);

            responseMap = webService.invokeProjectService(requestParams);
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseMap));
            Log.d("UpdateDetailsFragment", "status: " + requestSuccess);

            if (requestSuccess) {

                // Parsing the fetched Json Object

                try {
                    if (requestAction == getAccountSettingAction) {
                        // Every level is parsed from text: VISITOR_SETTING is JSON text holding
                        // WALKIN_SETTING and EXTRA_FIELD as further text. When the array has
                        // several entries, each field keeps the last entry's value.
                        dataArray = new JSONArray(responseMap.get("data").toString());
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject eachData = dataArray.getJSONObject(i);
                            blockName = eachData.getString("BLOCK");
                            String visitorSetting = eachData.getString("VISITOR_SETTING");
                            JSONObject visitorSettingObj = new JSONObject(visitorSetting);
                            String walkinSetting = visitorSettingObj.getString("WALKIN_SETTING");
                            JSONObject walkinSettingObj = new JSONObject(walkinSetting);
                            requiredIdentityType = walkinSettingObj.getString("requiredIdentityType");
                            requiredGender = walkinSettingObj.getString("requiredGender");
                            requiredMobile = walkinSettingObj.getString("requiredMobile");
                            requiredApproval = walkinSettingObj.getString("requiredApproval");
                            visitIntervalTime = walkinSettingObj.getString("visitIntervalTime");
                            watermark = walkinSettingObj.getString("watermark");
                            extraFieldJson = visitorSettingObj.getString("EXTRA_FIELD");

                            // EXTRA_FIELD equal to the text null skips the check. Any other value
                            // must parse as a JSON array; a malformed one throws, which skips the
                            // rest of the parsing and the progress step to 30.
                            if (!extraFieldJson.equalsIgnoreCase("null")) {
                                // Validates the extra field JSON
                                new JSONArray(extraFieldJson);
                            }
                            String visitorPass = eachData.getString("VISITOR_PASS");
                            JSONArray visitorPassDataArr = new JSONArray(visitorPass);
                            // Only the last pass entry's "available" value is kept. An empty array
                            // leaves the previous value in visitorPassAvailable.
                            for (int j = 0; j < visitorPassDataArr.length(); j++) {
                                JSONObject each = visitorPassDataArr.getJSONObject(j);
                                visitorPassAvailable = each.getString("available");
                            }

                            interlinkWithHardware = eachData.getString("INTERLINK_WITH_HARDWARE");
                        }

                        progressBar.setProgress(30);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("UpdateDetailsFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("UpdateDetailsFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // On success every parsed setting is saved. extraFieldJson is skipped while still
            // null, meaning no entry reached it during parsing.
            if (isAdded() && requestSuccess) {
                accountSettingManager.saveBlockDetails(blockName);
                progressBar.setProgress(35);

                if(extraFieldJson != null) {
                    accountSettingManager.saveVisitorExtraField(extraFieldJson);
                }

                progressBar.setProgress(45);

                accountSettingManager.saveRequiredIdentityType(requiredIdentityType);
                accountSettingManager.saveRequiredGender(requiredGender);
                accountSettingManager.saveRequiredMobile(requiredMobile);
                accountSettingManager.saveRequiredApproval(requiredApproval);
                accountSettingManager.saveVisitIntervalTime(visitIntervalTime);
                accountSettingManager.saveVisitWatermark(watermark);
                accountSettingManager.saveAvailablePass(visitorPassAvailable);
                accountSettingManager.saveHardwareInterlink(interlinkWithHardware);

                // Both lists are read after this step's saves and consumed by
                // syncContactsWithDevice.
                unitContacts = accountSettingManager.getContactList(getActivity());
                phoneContacts = accountSettingManager.getImportantContactList(getActivity());

                progressBar.setProgress(50);

                // The sync starts after a 500 ms one-shot timer, so it runs on the main thread
                // once the bar has shown 50.
                new CountDownTimer(500, 500) {

                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        syncContactsWithDevice();
                    }
                }.start();

            } else if (isAdded()) {
                // A failed settings request ends the chain here by closing the progress dialog
                // without touching device contacts.
                dismissProgressDialog();
            }
        }
    }

    private void dismissProgressDialog() {
        // The dismissal happens one second later, so the bar's final value stays visible for a
        // moment. A dialog that is not showing is left alone, and nothing is scheduled.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                //wait other progress finish
                new CountDownTimer(1000, 500) {

                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        progressDialog.dismiss();
                    }
                }.start();
            }
        }
    }

    private void dismissProgressAndShowSuccess(){
        // Same one-second delayed dismissal, followed by the contact-sync success dialog. No
        // success dialog appears if the progress dialog was not showing.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                //wait other progress finish
                new CountDownTimer(1000, 500) {

                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        progressDialog.dismiss();
                        showSystemUpdateDialog("SUCCESS");
                    }
                }.start();
            }
        }
    }

    private void dismissProgressAndShowBleSuccess(){
        // Same one-second delayed dismissal, followed by the hardware-update success dialog;
        // nothing is shown unless the progress dialog was showing.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                //wait other progress finish
                new CountDownTimer(1000, 500) {

                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        progressDialog.dismiss();
                        showBleUpdateDialog("SUCCESS");
                    }
                }.start();
            }
        }
    }


    /**
     * Runs on the main thread from a timer. It first finds device phone rows carrying the fixed
     * label that this method writes on its own inserts, and deletes the raw contacts that own
     * them. Half a second later it inserts the important and unit contacts again with that label.
     * Repeating a sync therefore replaces the previous sync's contacts instead of duplicating
     * them.
     */
    private void syncContactsWithDevice(){

        ContentResolver cr = getActivity().getContentResolver();
        List<HashMap<String, Object>> contacts = new ArrayList<HashMap<String, Object>>();
        // All phone rows are queried with no projection or selection; the label filter is applied
        // in Java below.
        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,null,null, null);

        while (phones.moveToNext()) {
            String name=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phoneNumberTitle = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String title = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
            // This stores the id of the raw contact that owns this phone row.
            long id = phones.getLong(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));

            // Only an exact label match is collected, so contacts the user created without that
            // label are untouched.
            if(title != null && title.equals("i-PjH")){
                HashMap<String, Object> contactMap = new HashMap<String, Object>();
                contactMap.put("name", name);
                contactMap.put("phone", phoneNumberTitle);
                contactMap.put("id", id);
                contacts.add(contactMap);
            }

        }
        phones.close();
        Log.d("UpdateDetailsFragment", "Query list[" + contacts.size() + "]: " + contacts);

        // The bar reaches 65 once the scan of existing contacts is done, then 80 after the
        // deletes.
        progressBar.setProgress(65);

        if(!contacts.isEmpty()) {
            for (int i = 0; i < contacts.size(); i++) {
                HashMap<String, Object> contactMap = contacts.get(i);
                String name = (String) contactMap.get("name");
                long id = (long) contactMap.get("id");

                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                // The delete matches the raw contact by id, so only the raw contact holding the
                // labelled phone row is removed. On the first failure the error dialog is shown and the
                // remaining deletes are skipped.
                ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI).withSelection(ContactsContract.RawContacts._ID + "=?", new String[]{String.valueOf(id)}).build());

                try {
                    getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                } catch (Exception e) {
                    e.printStackTrace();
                    showSystemUpdateDialog("FAIL");
                    break;
                }

            }
        }

        progressBar.setProgress(80);

        // Inserts start 500 ms after the deletes.
        new CountDownTimer(500, 500) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                // Add important contacts to contacts list
                if (phoneContacts != null && !phoneContacts.isEmpty()) {
                    // Each important contact gets its own batch, so a failing insert is logged and
                    // the next contact still goes in. Entries without a name or phone skip that
                    // data row.
                    for (int i = 0; i < phoneContacts.size(); i++) {
                        HashMap<String, Object> contactMap = phoneContacts.get(i);
                        String contactName = (String) contactMap.get("contactName");
                        String contactTel = (String) contactMap.get("contactTel");

                        // Add contacts to device list
                        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

                        // A raw contact with null account type and name is a local contact not
                        // tied to any sync account. Its insert is operation 0 of the batch.
                        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                .build());

                        //------------------------------------------------------ Names
                        if (contactName != null) {
                            // The back reference to operation 0 puts the new raw contact's id into
                            // this row's RAW_CONTACT_ID, which links the name to the contact
                            // created above.
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactName)
                                    .build());
                        }

                        // The number is stored as a mobile with the fixed custom label. That label
                        // is what the next sync searches for to delete these rows.
                        if (contactTel != null) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactTel)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, "i-PjH")
                                    .build());
                        }
                        try {
                            getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (!unitContacts.isEmpty()){
                    // Unit contacts are inserted the same way as the important contacts, one batch
                    // each.
                    for (int j=0; j<unitContacts.size(); j++){
                        HashMap<String, Object> contactMap = unitContacts.get(j);
                        String block = (String) contactMap.get("blockName");
                        String unit = (String) contactMap.get("unitName");
                        String priority = (String) contactMap.get("priority");
                        String contactName = (String) contactMap.get("contactName");
                        String contactTel = (String) contactMap.get("mobile");

                        // The unit is put in front of the name, so unit 12 and name Lobby become
                        // "12 - Lobby", and a missing unit becomes "null". The result is never
                        // null, so the name row is added for every entry.
                        contactName = unit + " - " + contactName;

                        // Add contacts to device list
                        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

                        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                .build());

                        //------------------------------------------------------ Names
                        if (contactName != null) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactName)
                                    .build());
                        }

                        if (contactTel != null) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactTel)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, "i-PjH")
                                    .build());
                        }

                        try {
                            getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

                // The chain finishes here: the bar completes, the success dialog follows one
                // second later, and the sync time is stored and shown.
                progressBar.setProgress(100);
                dismissProgressAndShowSuccess();
                updateLastUpdateTime();
            }
        }.start();
    }

    private void updateLastUpdateTime(){
        // Formats as two-digit day, English short month, four-digit year, then 12-hour time with
        // an AM or PM marker. Locale.ENGLISH keeps the month names English whatever the device
        // language.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
        Date date = new Date();
        String dateTime = "";
        try {
            dateTime = simpleDateFormat.format(date);
        }catch (Exception e){
            e.printStackTrace();
        }
        accountSettingManager.saveLatestUpdate(dateTime);
        // The value is read back from accountSettingManager, so the screen shows what was actually
        // stored.
        lastUpdateTime = accountSettingManager.getLatestUpdate();
        if(lastUpdateTime != null && !lastUpdateTime.isEmpty()){
            latestUpdateText.setText(lastUpdateTime);
        }else{
            latestUpdateText.setText("-");
        }
    }

    /**
     * Converts a string of hex values to an array of bytes.
     */
    private static byte[] hexStringToBytes(String hexString) {
        // Each pair of hex digits becomes one byte, high digit first, so the input must hold an
        // even number of hex digits. Case does not matter. For example, "0A1B" gives 0x0A and
        // 0x1B, and "ff" gives (15 << 4) + 15 = 255, stored as the byte -1.
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(
                    hexString.charAt(i + 1), 16));
        }
        return data;
    }

    private static int compareVersions(String first, String second) {
        // Splits both versions on dots and compares part by part as numbers, returning -1, 0 or 1.
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            // Non-digits are stripped from each part, and a missing or emptied part counts as 0.
            // For example, "1.3b" reads as 1.3, and "2.0" equals "2".
            String a = i < firstParts.length ? firstParts[i].replaceAll("\\D", "") : "";
            String b = i < secondParts.length ? secondParts[i].replaceAll("\\D", "") : "";
            // Compared as long values, so "1.2.10" against "1.2.9" gives 10 - 9 = 1 at the third
            // part and returns 1; string order would have ranked them the other way.
            long diff = (a.isEmpty() ? 0 : Long.parseLong(a)) - (b.isEmpty() ? 0 : Long.parseLong(b));
            if (diff != 0) {
                return diff < 0 ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Result dialog for the contact sync. SUCCESS, FAIL and ERROR choose the icon and message; any
     * other state keeps the layout's defaults. It cannot be cancelled, so only OK closes it.
     */
    private void showSystemUpdateDialog(String state) {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView iconImage = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView msg_text = (TextView) dialogView.findViewById(R.id.tv_msg);

        // The custom background drawables are applied only on Android 5.0 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            if (state.equalsIgnoreCase("SUCCESS")) {
                iconImage.setImageResource(R.drawable.dialog_icon_thick);
                String message = getResources().getString(R.string.txt_system_updated);
                msg_text.setText(message);
            }else if(state.equalsIgnoreCase("FAIL")) {
                iconImage.setImageResource(R.drawable.icon_alert);
                String message = getResources().getString(R.string.txt_device_not_allow_modify_contact);
                msg_text.setText(message);
            }else if(state.equalsIgnoreCase("ERROR")) {
                iconImage.setImageResource(R.drawable.icon_alert);
                String message = getResources().getString(R.string.error_retry);
                msg_text.setText(message);
            }

            String txtAction = getResources().getString(R.string.txt_action_ok);
            okButton.setText(txtAction);

        } catch (Exception e) {
            Log.e("UpdateDetailsFragment", "" + e.getMessage());
        }

        commonDialog = builder.create();
        // A transparent window background leaves the layout's own drawable as the visible dialog
        // shape.
        commonDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        commonDialog.show();

        // OK dismisses the dialog held in commonDialog when the click happens, which is the one
        // just created unless another result dialog has replaced it since.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commonDialog.dismiss();

            }
        });

    }

    /**
     * Result dialog for a hardware update, with SUCCESS or FAIL texts; otherwise it is built the
     * same way as showSystemUpdateDialog.
     */
    private void showBleUpdateDialog(String state) {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView iconImage = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView msg_text = (TextView) dialogView.findViewById(R.id.tv_msg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            if (state.equalsIgnoreCase("SUCCESS")) {
                iconImage.setImageResource(R.drawable.dialog_icon_thick);
                String message = getResources().getString(R.string.txt_update_ble_success);
                msg_text.setText(message);
            }else if(state.equalsIgnoreCase("FAIL")) {
                iconImage.setImageResource(R.drawable.icon_alert);
                String message = getResources().getString(R.string.txt_update_ble_fail);
                msg_text.setText(message);
            }

            String txtAction = getResources().getString(R.string.txt_action_ok);
            okButton.setText(txtAction);

        } catch (Exception e) {
            Log.e("UpdateDetailsFragment", "" + e.getMessage());
        }

        commonDialog = builder.create();
        commonDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        commonDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commonDialog.dismiss();
            }
        });

    }

    /**
     * Show warning dialog
     */
    private void showUhfCardDialog(String state) {

        // Same dialog as showBleUpdateDialog, except FAIL shows the message used when the server
        // returned no UHF cards. SUCCESS reuses the hardware-update success text.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView iconImage = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView msg_text = (TextView) dialogView.findViewById(R.id.tv_msg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            if (state.equalsIgnoreCase("SUCCESS")) {
                iconImage.setImageResource(R.drawable.dialog_icon_thick);
                String message = getResources().getString(R.string.txt_update_ble_success);
                msg_text.setText(message);
            }else if(state.equalsIgnoreCase("FAIL")) {
                iconImage.setImageResource(R.drawable.icon_alert);
                String message = getResources().getString(R.string.txt_no_uhf_card);
                msg_text.setText(message);
            }

            String txtAction = getResources().getString(R.string.txt_action_ok);
            okButton.setText(txtAction);

        } catch (Exception e) {
            Log.e("UpdateDetailsFragment", "" + e.getMessage());
        }

        commonDialog = builder.create();
        commonDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        commonDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commonDialog.dismiss();
            }
        });

    }


    /**
     * Builds the non-cancellable contact-sync progress dialog and replaces both progressDialog and
     * progressBar. The bar has a 0–100 range and starts at 2.
     */
    private void showDownloadProgressDialog() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common_progress2, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        TextView tvProgressDesc = (TextView) dialogView.findViewById(R.id.tv_progress_desc);
        tvProgressDesc.setText(getString(R.string.txt_download_process_warning));

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.ll_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
        }

        // The bar is looked up in this dialog's layout; each later progress step of the contact
        // sync writes to this instance.
        progressBar = (ProgressBar) dialogView.findViewById(R.id.pb_download);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setProgress(2);

        progressDialog = builder.create();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();
    }

    /**
     * Scan for BLE
     *
     * @param enable true to start scanning, false to stop
     */
    private void scanBleDevices(final boolean enable) {
        // Starting schedules a stop 10 seconds later on handler, then scans with the legacy
        // adapter call below Android 5.0 and with leScanner, its filters and its settings from
        // then on. Stopping does the same stop at once. handler and bluetoothAdapter must come
        // from initBluetooth, and the scanner and callbacks from prepareBleConnection.
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed stop is skipped while Bluetooth is off; the same check guards
                    // the immediate stop below.
                    scanning = false;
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
            }, 10000);

            scanning = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                if (leScanner != null) {
                    leScanner.startScan(scanFilters, scanSettings, scanCallback);
                }
            }
        } else {
            scanning = false;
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

    /**
     * Same layout as showDownloadProgressDialog with the syncing text. It is shown when a hardware
     * update starts, and its bar is advanced by the GATT and sync steps.
     */
    private void showSyncProgressDialog() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common_progress2, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        TextView tvProgressDesc = (TextView) dialogView.findViewById(R.id.tv_progress_desc);
        tvProgressDesc.setText(getString(R.string.txt_syncing_process_warning));

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.ll_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
        }

        progressBar = (ProgressBar) dialogView.findViewById(R.id.pb_download);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setProgress(2);

        progressDialog = builder.create();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();
    }

    //Scan Callback
    private void initScanCallbacks() {
        // Builds only the callback style that the device's API level uses; both callbacks just log
        // results, so the connection relies on the address from the server list rather than on
        // scan results.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            leScanCallback =
                    new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                            Log.i("Result + RSSI", scanRecord.toString() + rssi);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                    };
        } else {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    Log.i("onHmm", result.toString() + result.getRssi());
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {

                }

                @Override
                public void onScanFailed(int errorCode) {

                }
            };
        }
    }

    /**
     * Registered in prepareBleConnection and in onResume, and unregistered in onPause and
     * onDestroy.
     */
    BroadcastReceiver stateReceiver;

    /**
     * Prepares a hardware update. With Bluetooth on, it configures the scan, shows the syncing
     * progress dialog and starts a scan; with Bluetooth off, it launches the enable prompt
     * instead.
     */
    private void prepareBleConnection() {
        initScanCallbacks();
        //Register Broadcast Receiver for Bluetooth Enabling for Android
        getActivity().registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // enabling Bluetooth.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // Low-latency mode and the all-matches callback type report every matching
            // advertisement as soon as it is seen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
                scanSettings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .build();
                ParcelUuid.fromString("f05abac0-3936-11e5-87a6-0002a5d5c51b");
                scanFilters = new ArrayList<>();
                // Two filters are set: one for the fixed manufacturer id and byte pattern, one for
                // a fixed device name. The scanner reports a device that matches either filter.
                ScanFilter scanFilter = new ScanFilter.Builder()
                        .setManufacturerData(205, new byte[]{(byte) 0xfe, 0x14, (byte) 0xad, 0x11, (byte) 0xcf,
                                0x40, 0x06, 0x3f, 0x11, (byte) 0xe5, (byte) 0xbe, 0x3e, 0x00, 0x02, (byte) 0xa5, (byte) 0xd5, (byte) 0xc5})
                        .build();
                scanFilters.add(scanFilter);

                ScanFilter scanFilter2 = new ScanFilter.Builder().setDeviceName("Quintic BLE").build();
                scanFilters.add(scanFilter2);
            }
            /** Start: Display Scanning Progress Dialog */
            showSyncProgressDialog();

            /** Start: Start Scanning */
            scanBleDevices(true);
            // The syncing dialog shown just above started the bar at 2; scan start moves it to 25.
            progressBar.setProgress(25);

        } else if (!bluetoothAdapter.isEnabled() && !enableRequestPending) {
            // The result of the enable prompt goes to onActivityResult. The row's click handler
            // checks isEnabled right after this call, before the user can answer, so no binding
            // happens on this press.
            Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBT, REQUEST_ENABLE_BT);
        }
    }


    /**
     * Checking if the contact permissions has been granted
     *
     */

    public void requestContactPermissions(){
        // With both contact permissions held, the sync starts at once. Otherwise one of three
        // paths runs: a rationale dialog, a direct request, or a dialog pointing to app settings
        // for a request the system will no longer show.
        if (ContextCompat.checkSelfPermission(getActivity(), contactPermissions[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), contactPermissions[1]) == PackageManager.PERMISSION_GRANTED){

            CommonUtilities.contactSyncRequested = true;
            getImportantContacts();

        } else {
            // The rationale dialog appears when the system reports that either permission deserves
            // an explanation; ALLOW then issues the request with code 100.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), contactPermissions[0])
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), contactPermissions[1])){
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView customTitle = new TextView(getActivity());
                customTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                customTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                customTitle.setTypeface(null, Typeface.BOLD);
                customTitle.setTextSize(18);
                customTitle.setPadding(60,50,0,0);
                builder.setCustomTitle(customTitle);
                builder.setMessage(Html.fromHtml("<b>Access device contacts</b><br/>SiteLink needs access to modify device contacts. " +
                        "You can always change this later from settings."));
                builder.setCancelable(false);
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(contactPermissions, 100);
                    }
                });
                builder.show();

            } else {
                // No rationale and no earlier request means a first ask, so the system dialog is
                // requested directly.
                if (!permissionPrefs.getBoolean(contactPermissions[0], false)){
                    requestPermissions(contactPermissions,100);

                } else {
                    // No rationale after an earlier request means the system will not show its
                    // dialog again, so the user is sent to this app's settings screen.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView customTitle = new TextView(getActivity());
                    customTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    customTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                    customTitle.setTypeface(null, Typeface.BOLD);
                    customTitle.setTextSize(18);
                    customTitle.setPadding(60,50,0,0);
                    builder.setCustomTitle(customTitle);
                    builder.setMessage(Html.fromHtml("<b>Access device contacts</b><br/>SiteLink needs access to modify device contacts. " +
                            "You can always change this later from settings.<br/><br/>To enable this, click App Settings below and activate Contacts under the Permissions menu."));
                    builder.setCancelable(false);
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Set before opening settings so onResume restarts the sync when the
                            // user comes back with read access granted.
                            returnedFromSettings = true;
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(),"Go to Permissions to Grant Contacts", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                }
            }

            // Every path that lacked the permissions records both as requested, which later lets
            // the settings path be told apart from a first request.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(contactPermissions[0], true);
            editor.putBoolean(contactPermissions[1], true);
            editor.commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        switch (requestCode) {
            case 100:
                // Starts false, so an empty result array, as when the request is interrupted,
                // counts as denied. The loop stops at the first denial; for example GRANTED then
                // DENIED gives false.
                boolean allPermissionsGranted = false;
                for (int grantResult : grantResults) {
                    allPermissionsGranted = grantResult == PackageManager.PERMISSION_GRANTED;
                    if (!allPermissionsGranted) {
                        break;
                    }
                }

                if (allPermissionsGranted){
                    retryGetImportantContacts();

                } else {
                    // If the system would still explain the read permission, the whole check runs
                    // again; otherwise only a toast reports that the permission was not granted.
                    boolean shouldRequestForContacts = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), contactPermissions[0]);
                    if (shouldRequestForContacts){
                        requestContactPermissions();

                    } else {
                        Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

        }


    }



    /**
     * A cancelled enable-Bluetooth prompt returns early without being passed on to the superclass;
     * every other result goes to it unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code for enabling Bluetooth
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the read permission is checked here. The flag is cleared before retrying so that
        // later resumes do not start the sync again.
        if(returnedFromSettings && ContextCompat.checkSelfPermission(getActivity(), contactPermissions[0]) == PackageManager.PERMISSION_GRANTED){
            returnedFromSettings = false;
            retryGetImportantContacts();
        }

        // stateReceiver is registered for the unlock broadcast on each resume, and onPause
        // unregisters it.
        getActivity().registerReceiver(stateReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbind the service and close the connection to gatt service
        if (bleLiftService != null) {
            // The service is unbound only while it reports itself bound. GATT is closed and the
            // reference dropped either way, so later callbacks see no service.
            if (bleLiftService.isBound)
                getActivity().unbindService(bleServiceConnection);
            bleLiftService.closeGatt();
            bleLiftService = null;
        }
    }

}
