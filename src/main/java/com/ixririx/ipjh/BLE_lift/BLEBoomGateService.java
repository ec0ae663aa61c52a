/*
 * Scans over Bluetooth LE for gates listed in the stored lock details and announces the first
 * match to the rest of the app. onCreate parses the BLE2 entries of each lock into gateAccessList.
 * onStartCommand registers the receivers, fetches the Bluetooth adapter and, when it is enabled,
 * calls setupScanning; the adapter has to be set before then because buildScanFilters and
 * setScanning use it. A scan callback that sees a listed address stops the scan and broadcasts
 * gate_found with that address and gate name, first launching the app if it is not in the
 * foreground. Broadcasts then drive the service: start_scan arms a five-minute timer that rescans
 * when it ends, Bluetooth turning on triggers a rescan, and stop_service ends the service.
 */
package com.ixririx.ipjh.BLE_lift;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 *
 * Service for boom gate scanning
 *
 */

public class BLEBoomGateService extends Service {

    // Handles the message inside the thread
    private final class ServiceHandler extends Handler {

        // Handler
        public ServiceHandler(Looper looper) {
            // Binds the handler to the looper of the background HandlerThread created in onCreate,
            // so its messages run off the main thread.
            super(looper);
        }

        // Message handler
        @Override
        public void handleMessage(Message msg) {}
    }

    // Service handler
    private ServiceHandler serviceHandler;

    // Looper
    private Looper looper;

    // Package name
    String packageName = "com.ixririx.ipjh";

    // Bluetooth objects
    public static CountDownTimer scanTimer;
    /**
     * Set true on each tick of the scan timer; the Bluetooth receiver checks it before cancelling
     * that timer. Both fields are static, so they are shared by every instance and readable from
     * other classes.
     */
    public static boolean scanTimerRunning;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private Handler handler;
    private BluetoothLeScanner leScanner;

    // Lock details
    private String lockDetails;
    private String ble2Value;
    private String gateId;
    private String gateName;
    private String gateType;
    private String gateAddress;
    /**
     * Overwritten with each gate's address as the scan callbacks walk the gate list, so after a
     * match it holds the matched gate's address; notifyGateFound reads it, in the delayed path
     * five seconds later.
     */
    private String currentAddress;
    JSONArray lockList;
    private AccountSettingManager accountSettings;
    /**
     * Each entry is a map with the keys id, name, type and address; while it is empty
     * setupScanning starts no scan.
     */
    private ArrayList<HashMap<String, Object>> gateAccessList = new ArrayList<>();

    // Scanning objects
    private NearbyLeDeviceAdapter deviceAdapter;
    private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Kept parallel by index with the adapter's device list, and with scanRecords before Lollipop
     * or scanResults from Lollipop on.
     */
    private List<Integer> rssiList;
    private List<byte[]> scanRecords;
    private List<ScanFilter> scanFilters;
    private List<ScanResult> scanResults;
    private ScanSettings scanSettings;

    // Flags
    private boolean scanning;
    private boolean homeReady = false;
    private boolean serviceStopped = false;
    private boolean scanPending = false;
    private boolean isPaired = false;
    private BluetoothGattCharacteristic gattCharacteristic = null;
    private boolean scanStarted = false;
    private boolean boundFlag = false;
    /**
     * True once onStartCommand finds the adapter enabled and sets up scanning, and cleared when
     * Bluetooth turns off; the STATE_ON branch only sets up scanning while it is false.
     */
    private boolean adapterOn = false;

    // Boom gate operation broadcast filter
    private static IntentFilter makeBoomGateFilter(){
        // operationReceiver consumes these four actions. It has no branch for gate_found, so this
        // service's own gate_found broadcasts reach it and are only logged.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixririx.ipjh.boomgate.gate_found");
        intentFilter.addAction("com.ixririx.ipjh.boomgate.home_ready");
        intentFilter.addAction("com.ixririx.ipjh.boomgate.start_scan");
        intentFilter.addAction("com.ixririx.ipjh.boomgate.stop_service");

        return intentFilter;
    }

    // Bluetooth broadcast receiver
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("BLEBoomGateService","BT received");
            // A missing extra yields ERROR, which hits the empty default case, so nothing happens.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

            // Check advertisement flag
            Log.d("BLEBoomGateService","boomGateNearbyIsRunning: "+CommonUtilities.isAdvertisementShowing);

            switch(state){
                case BluetoothAdapter.STATE_OFF:
                    Log.d("BLEBoomGateService","bluetooth off");
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Log.d("BLEBoomGateService","bluetooth turning off");

                    // Cancel active timer
                    if(scanTimerRunning && scanTimer != null) scanTimer.cancel();

                    adapterOn = false;
                    break;
                case BluetoothAdapter.STATE_ON:
                    Log.d("BLEBoomGateService","bluetooth on");

                    // Start scanning
                    if(!CommonUtilities.isAdvertisementShowing && !adapterOn) setupScanning();
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    Log.d("BLEBoomGateService","bluetooth turning on");
                    break;
                default:
            }
        }
    };

    // Broadcast receiver for any operation involved
    private final BroadcastReceiver operationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("BLEBoomGateService","Operation received: "+intent.getAction());

            // Check broadcast action
            if(intent.getAction().equals("com.ixririx.ipjh.boomgate.home_ready")){
                homeReady = true;
            }else if(intent.getAction().equals("com.ixririx.ipjh.boomgate.start_scan")){
                startScanTimer();
            }else if(intent.getAction().equals("com.ixririx.ipjh.boomgate.stop_service")){
                // Set before stopSelf so that onDestroy skips the service_stop broadcast, which is
                // sent only for stops that were not requested.
                serviceStopped = true;
                stopSelf();
            }
        }
    };

    // Load lock details
    private void loadLockDetails() {
        // Called once from onCreate, so later start commands reuse the list parsed here.
        accountSettings = new AccountSettingManager(getApplicationContext());
        lockDetails = accountSettings.getLockDetails();

        // Testing
        Log.d("BLEBoomGateService","lock details: "+lockDetails);

        // Extract BLE2 value
        if(lockDetails != null) parseGateList(lockDetails);
    }

    // Method to parse the lock details
    private void parseGateList(String lockDetails) {
        // The literal text "null" is treated like a missing value. For example, a lock whose BLE2
        // holds a two-object array adds two entries, and a lock whose BLE2 is "null" adds none.
        if (lockDetails != null && !lockDetails.equalsIgnoreCase("null")) {
            try {
                JSONObject allLockData;
                // Starts from an empty list so that a second parse does not duplicate entries. If
                // an exception aborts the parse, the entries added before it are kept.
                gateAccessList = new ArrayList<>();

                JSONArray data = new JSONArray(lockDetails);

                lockList = data;

                for (int i = 0; i < lockList.length(); i++) {

                    // Get each data inside the array
                    allLockData = lockList.getJSONObject(i);

                    // getString throws if a lock has no BLE2 key, and the catch then ends parsing
                    // for all remaining locks.
                    ble2Value = allLockData.getString("BLE2");
                    if (!ble2Value.equalsIgnoreCase("null")) {

                        JSONArray ble2DataArray;
                        JSONObject dataSetting;

                        // Convert the ble 2 value into jsonarray
                        ble2DataArray = new JSONArray(allLockData.get("BLE2").toString());

                        // Get each data and store into a variable
                        for (int x = 0; x < ble2DataArray.length(); x++) {
                            dataSetting = ble2DataArray.getJSONObject(x);
                            gateId = dataSetting.getString("id");
                            gateName = dataSetting.getString("name");
                            gateType = dataSetting.getString("type");
                            // A gate object lacking any of the four keys throws here and stops the
                            // whole parse.
                            gateAddress = dataSetting.getString("address");

                            HashMap<String,Object> gateData = new HashMap<>();
                            gateData.put("id",gateId);
                            gateData.put("name",gateName);
                            gateData.put("type",gateType);
                            gateData.put("address",gateAddress);

                            gateAccessList.add(gateData);
                        }

                        // Testing
                        Log.d("BLEBoomGateService", "Gate access list["+gateAccessList.size()+"]: " + gateAccessList);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Method for gate found
    private void notifyGateFound(final String name){
        // In the foreground the broadcast goes out at once; in the background the app is launched
        // first and the broadcast is delayed.
        if(isAppInBackground()){
            // Open this app first
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);

            if(launchIntent != null){
                // NEW_TASK is required to start an activity from a Service context, and CLEAR_TASK
                // clears any existing task of the app first.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(launchIntent);

                    // Give the app time to start before announcing the gate
                    new CountDownTimer(5000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            // Notify service
                            Intent intent = new Intent("com.ixririx.ipjh.boomgate.gate_found");
                            // setPackage limits delivery to receivers inside this app.
                            intent.setPackage(getPackageName());
                            // currentAddress is read when the timer finishes, not when the gate
                            // was found, so a new match within those five seconds changes the
                            // value sent.
                            intent.putExtra("address",currentAddress);
                            intent.putExtra("device_name", name);
                            sendBroadcast(intent);

                            Log.d("BLEBoomGateService","gate found sent");
                        }
                    }.start();
            }
        }else{
            // Notify service
            Intent intent = new Intent("com.ixririx.ipjh.boomgate.gate_found");
            // setPackage limits delivery to this app, as in the delayed branch.
            intent.setPackage(getPackageName());
            intent.putExtra("address",currentAddress);
            intent.putExtra("device_name", name);
            sendBroadcast(intent);

            Log.d("BLEBoomGateService","gate found sent");
        }
    }

    // Method to start scan timer
    private void startScanTimer() {
        // 300000 ms is five minutes with one-second ticks, about 300 of them; when it finishes,
        // setupScanning rebuilds the callbacks and starts a fresh scan. The static field points to
        // the newest timer.
        scanTimer = new CountDownTimer(300000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                scanTimerRunning = true;

                // Sets the activity's static flag again on every tick while the countdown runs.
                ResidenceHomeActivityBM.isFlagM = true;

                Log.d("BLEBoomGateService","tick: "+millisUntilFinished);
            }

            @Override
            public void onFinish() {
                setupScanning();
            }
        }.start();
    }

    // Setup scanning
    private void setupScanning(){
        // handler
        handler = new Handler();

        // A new adapter and new lists on each setup discard the devices recorded in earlier
        // rounds.
        deviceAdapter = new NearbyLeDeviceAdapter();

        rssiList = new ArrayList<>();

        // The lists match the API path: addScanRecord writes scanRecords and addScanResult writes
        // scanResults, so only the list used on this device is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            scanRecords = new ArrayList<>();
        }else{
            scanResults = new ArrayList<>();
        }

        // Continue with scanning only when gate list is not empty
        if(!gateAccessList.isEmpty()){
            createScanCallbacks();
            buildScanFilters();

            scanning = true;

            setScanning(true);
        }
    }

    // Create Scan Callback
    private void createScanCallbacks() {

        // Below Lollipop the legacy adapter callback is used; from Lollipop on, the ScanCallback
        // used by BluetoothLeScanner.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            leScanCallback = new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice bluetoothDevice, final int i, final byte[] bytes) {
                    //Process the new device

                    for (int x = 0; x < gateAccessList.size(); x++) {

                        HashMap<String, Object> gateData = gateAccessList.get(x);

                        currentAddress = (String) gateData.get("address");
                        String deviceName = (String) gateData.get("name");

                        // Case-sensitive here, unlike the case-insensitive check in the Lollipop
                        // path, so a stored address must match the device's reported form exactly.
                        if (bluetoothDevice.getAddress().equals(currentAddress)) {
                            Log.d("BLEBoomGateService", "device " + currentAddress + " found, name: " + deviceName);

                            // The int is the RSSI and the bytes are the raw advertisement record.
                            deviceAdapter.addScanRecord(bluetoothDevice, i, bytes);
                            deviceAdapter.notifyDataSetChanged();

                            // Stop scanning
                            setScanning(false);

                            // Gate found
                            notifyGateFound(deviceName);

                            // The break ends the loop at the first matching gate, so each scan
                            // result produces at most one notification.
                            break;
                        }
                    }


                }
            };
        } else {

            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(final int callbackType, final ScanResult result) {

                    for (int x = 0; x < gateAccessList.size(); x++) {

                        HashMap<String, Object> gateData = gateAccessList.get(x);

                        currentAddress = (String) gateData.get("address");
                        String deviceName = (String) gateData.get("name");

                        // Case-insensitive, so a gate address stored in lower case still matches.
                        if (result.getDevice().getAddress().equalsIgnoreCase(currentAddress)) {
                            // Replaces the stored form with the device's own address, so the
                            // broadcast carries the address as reported.
                            currentAddress = result.getDevice().getAddress();
                            Log.d("BLEBoomGateService", "device " + currentAddress + " found, name: " + deviceName);

                            deviceAdapter.addScanResult(result.getDevice(), result.getRssi(), result);
                            deviceAdapter.notifyDataSetChanged();

                            // Stop scanning
                            setScanning(false);

                            // Gate found
                            notifyGateFound(deviceName);

                            break;
                        }
                    }

                }

                // The default settings deliver results one at a time through onScanResult, so
                // batches are not expected.
                @Override
                public void onBatchScanResults(List<ScanResult> results) {

                }

                @Override
                public void onScanFailed(int errorCode) {
                    // A failure is only logged; the scanning flag stays true and nothing retries.
                    Log.d("BLEBoomGateService", "Scan fail"+String.valueOf(errorCode));
                }
            };
        }
    }

    // Build scan settings and filters for API 21 onwards
    private void buildScanFilters() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Relies on bluetoothAdapter set in onStartCommand; this returns null while Bluetooth
            // is off, and setScanning then starts nothing.
            leScanner = bluetoothAdapter.getBluetoothLeScanner();

            ScanSettings.Builder builder = new ScanSettings.Builder();
            //Scan mode
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            scanSettings = builder.build();

            // One address filter per gate
            scanFilters = new ArrayList<>();

            for (int x = 0; x < gateAccessList.size(); x++) {
                HashMap<String, Object> gateData = gateAccessList.get(x);

                // ScanFilter accepts only upper-case addresses, so stored addresses are
                // upper-cased before building the filter.
                String address = ((String) gateData.get("address")).toUpperCase();

                ScanFilter scanFilter = new ScanFilter.Builder()
                        .setDeviceAddress(address)
                        .build();

                // A result is reported when it matches any filter in the list, so every listed
                // gate is scanned for at once.
                scanFilters.add(scanFilter);
            }
        }
    }

    // Start or stop scanning
    private void setScanning(boolean enable) {

        if (enable) {
            scanning = true;

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                bluetoothAdapter.startLeScan(leScanCallback);
            }else{
                if (leScanner != null) {
                    // With a null scanner nothing starts, yet scanning stays true.
                    leScanner.startScan(scanFilters, scanSettings, scanCallback);
                }
            }
        }else{
            // Only acts when a scan is marked running, so repeated stop calls do nothing.
            if(scanning){
                Log.d("BLEBoomGateService", "stop scanning");
                scanning = false;

                // When the adapter is off, the stop call is skipped but the flag is still cleared.
                if(bluetoothAdapter.isEnabled()){
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }else{
                        if (leScanner != null) {
                            leScanner.stopScan(scanCallback);
                        }
                    }
                }
            }
        }
    }

    // Keeps track of the gate devices found while scanning
    private class NearbyLeDeviceAdapter extends BaseAdapter {
        /**
         * The index of each device lines up with rssiList and with scanRecords or scanResults.
         */
        private ArrayList<BluetoothDevice> devices;
        private LayoutInflater inflater = null;


        public NearbyLeDeviceAdapter() {
            super();
            devices = new ArrayList<BluetoothDevice>();
        }

        //Add new bluetooth device without advanced scanning
        public void addScanRecord(BluetoothDevice device, int rssi, byte[] scanRecord) {

            // contains relies on BluetoothDevice equality, which compares addresses.
            if (!devices.contains(device)) {// New device
                devices.add(device);

                rssiList.add(rssi);
                scanRecords.add(scanRecord);

            } else {//Old device

                // indexOf returns an int, so remove picks the index overload; a device at index 2
                // has its RSSI removed at 2 and the new one inserted at 2.
                rssiList.remove(devices.indexOf(device));
                rssiList.add(devices.indexOf(device), rssi);
                scanRecords.remove(devices.indexOf(device));
                scanRecords.add(devices.indexOf(device), scanRecord);
            }
        }

        //Add new bluetooth device with advanced scanning
        public void addScanResult(BluetoothDevice device, int rssi, ScanResult result) {

            if (!devices.contains(device)) {// New device
                devices.add(device);

                rssiList.add(rssi);
                scanResults.add(result);

            } else {//Old device

                // Same index replacement as addScanRecord, applied to scanResults.
                rssiList.remove(devices.indexOf(device));
                rssiList.add(devices.indexOf(device), rssi);
                scanResults.remove(devices.indexOf(device));
                scanResults.add(devices.indexOf(device), result);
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
            // Returns the supplied view unchanged; nothing is inflated, as the adapter only
            // records devices.
            return view;
        }
    }

    // On bind
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only used in started mode.
        return null;
    }

    // On create
    @Override
    public void onCreate() {
        Log.d("BLEBoomGateService","Service is created");

        // Start up the thread running the service. Note that we create a separate thread because the service normally runs in the process's main
        // thread, which we don't want to block.
        HandlerThread serviceThread = new HandlerThread("ServiceStartArguments", 5);

        // The thread must be started before getLooper can return its looper.
        serviceThread.start();

        looper = serviceThread.getLooper();
        serviceHandler = new ServiceHandler(looper);

        // The gate list is loaded once per service instance, before any start command can set up
        // scanning.
        loadLockDetails();
    }

    // On destroy
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the timer the static field currently refers to, then stops any active scan
        // before the receivers go.
        if(scanTimer != null) scanTimer.cancel();
        setScanning(false);
        // Both receivers are registered only in onStartCommand, and the Bluetooth one only when an
        // adapter exists, so the Bluetooth one is unregistered only when an adapter was found.
        if(bluetoothAdapter != null) unregisterReceiver(bluetoothStateReceiver);
        unregisterReceiver(operationReceiver);
        Log.d("BLEBoomGateService","Service is destroyed");

        // Sent only when neither stop_service nor onTaskRemoved caused the stop, so listeners
        // learn of other stops.
        if(!serviceStopped) sendBroadcast(new Intent("com.ixririx.ipjh.boomgate.service_stop").setPackage(getPackageName()));
    }

    // Check if app is in the background
    private boolean isAppInBackground() {
        // Defaults to background and turns false only when a foreground-importance process lists
        // this app's package.
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                Log.d("BLEBoomGateService","app: "+getApplicationContext().getPackageName());
                for (String activeProcess : processInfo.pkgList) {

                    Log.d("BLEBoomGateService","active app: "+activeProcess);

                    if (activeProcess.equals(getApplicationContext().getPackageName())) {
                        isInBackground = false;
                        break;
                    }
                }
            }
        }

        Log.d("BLEBoomGateService","is in background: "+isInBackground);

        return isInBackground;
    }

    // Service start command
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("BLEBoomGateService","Service is started");

        // On start, boom gate home is not ready
        homeReady = false;
        // Cleared on each start so that a later stop that was not requested sends service_stop
        // again.
        serviceStopped = false;

        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        serviceHandler.sendMessage(msg);

        // Register operation broadcast receiver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a context-registered receiver must declare whether it is exported;
            // NOT_EXPORTED keeps out broadcasts from other apps.
            registerReceiver(operationReceiver, makeBoomGateFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(operationReceiver, makeBoomGateFilter());
        }

        // Register Bluetooth broadcast receiver
        bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // Null on devices without Bluetooth; then no state receiver is registered and no scan
        // starts.
        bluetoothAdapter = bluetoothManager.getAdapter();

        if(bluetoothAdapter != null){
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(bluetoothStateReceiver,filter);

            if(bluetoothAdapter.isEnabled()){
                adapterOn = true;
                // Stops any running scan with the current callback before setupScanning replaces
                // it, since the old callback could not be stopped after replacement and
                // onStartCommand can run again.
                setScanning(false);
                setupScanning();
            }
        }

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    // On task removed
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        Log.d("BLEBoomGateService","Task removed");

        // Marks the stop as requested so onDestroy skips the service_stop broadcast.
        serviceStopped = true;

        stopSelf();
    }
}
