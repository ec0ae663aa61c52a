/*
 * Runs a guard-side scanning screen: a BarcodeDetector limited to QR codes, or a code typed into
 * an overlaid text box, yields a code that goes to a resident lookup when it starts with R and
 * contains a dash, and to a visitor lookup through WebService otherwise. The visitor's status and
 * visit dates decide whether the guard sees a refusal, a check-out summary, or a blacklist check
 * that ends in the walk-in registration screen. A confirmed check-out walks the interlinked
 * hardware list. For CHECKOUT entries it either scans for a BLE2 barrier gate by MAC address and
 * writes an encrypted unlock packet through a bound BLELiftService, or finds a biometric lock by
 * name through BluetoothManagerBLE and opens it. The AsyncTasks share requestParams, responseMap
 * and requestSuccess and fill the visitor fields that the dialogs and argument bundles read later.
 * The single commonDialog field is overwritten by every dialog that uses it.
 */
package com.ixririx.ipjh.fragment;

import android.Manifest;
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.BLE_lift.BLELiftService;
import com.ixririx.ipjh.BLE_lift.BleEncryptUtils;
import com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM;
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
import com.ixririx.ipjh.fragment.Security.RegisterWalkInVisitorNew1;
import com.ixririx.ipjh.fragment.Security.SecurityHomeBottomMenuFragment;
import com.ixririx.ipjh.qrcode.CameraPreview2;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DownloadImageTask;
import com.ixririx.ipjh.utils.SendPushNotification;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import blefactory.BleManagerProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * Holds all scan, lookup and unlock state in fields, so a new scan overwrites what the previous
 * visitor left behind.
 */
public class ScanQRcodeFragment2 extends Fragment {

	/**
	 * Inflated in onCreateView; startCameraPreview looks up the camera frame inside it, so the
	 * preview can only start after the view exists.
	 */
	View rootView;
	private String residentNeighbourhoodId;
	/**
	 * Shared by the connection-failed, scan and checkout dialogs. Each show replaces the
	 * reference, so a later dismiss only reaches the newest dialog, which is why most paths check
	 * isShowing before dismissing.
	 */
	private AlertDialog commonDialog;
	private SessionManager session;

	/**
	 * token, userId, userType and condoId come from the session in onCreate. The rest are filled
	 * while a scanned or typed code is parsed and looked up.
	 */
	private String token, userId, userType, condoId, neighbourhoodId, qrCodeText, residentCodeFromQr, residentId,
			propertyId, qrCode, visitorPassId, notificationAction, visitorPassNoValue;
	/**
	 * Action names sent as the sAction parameter. Each AsyncTask receives one of these through its
	 * constructor.
	 */
	private String updateVisitorStatusAction = "updtVisitorStatus";
	private String checkOutVisitorAction = "checkOutVisitor2";
	private String getDeviceTokenAction = "getDeviceToken";
	private String getResidentAction = "getResident";
	private String checkVisitorBlacklistAction = "checkVisitorBlacklist";
	private String getVisitorAction = "getVisitor2";
	private String visitNotifyCheckInType = "VISIT_NOTIFY_CHECKIN";
	private String checkOutType = "CHECK_OUT";
	/**
	 * Static, so it is shared by every instance. It becomes true when a code is detected, and
	 * stopCameraPreview only stops CameraPreview2 while it is true.
	 */
	private static boolean cameraActive;
	/**
	 * editTextWidth sizes the manual entry box. backStackCount is recorded just before navigating
	 * away and checked in onResume.
	 */
	private int editTextWidth, backStackCount;
	/**
	 * 0 lets a detection start a lookup and lets openRegisterWalkIn run once. It is set to 1 after
	 * opening that screen and reset to 0 in onCreateView, and in onResume when the recorded back
	 * stack count was 1.
	 */
	private int navigationState = 0;
	BarcodeDetector qrDetector;
	/**
	 * countdownTicking turns true on the gate connect timer's ticks and false in its onFinish.
	 * gattReceiver reads it to decide how to treat a disconnect.
	 */
	private boolean scanPending, countdownTicking;
	private boolean checkOutFlag = false;
	/**
	 * passVisitorId is sent as iVisitorId. fragmentFromRootValue selects the pass check-out mode
	 * when it equals ScanPassCheckOut, and it must be non-null because equals is called on it
	 * directly.
	 */
	private String passVisitorId = "", lastMessage = "", fragmentFromRootValue = "";
	private ImageButton backButton;
	CameraSource cameraSource;
	private SendPushNotification pushNotification;
	private SharedPreferences permissionPrefs;
	private AccountSettingManager accountSettings;

	/**
	 * requestParams is one object reused by every task, so each request writes the same keys again
	 * and any key a task does not set keeps the previous task's value.
	 */
	RequestParams params = new RequestParams();
	ArrayList<HashMap<String, String>> dataList = new ArrayList<>();
	RequestParams requestParams = new RequestParams();
	/**
	 * Written in each task's doInBackground and read in its onPostExecute. Two tasks running at
	 * once would read each other's result.
	 */
	Boolean requestSuccess;

	//Response Parser
	HashMap<String, Object> responseMap;
	JSONArray dataArray;
	JSONObject residentJson;
	String checkedOutMessage;

	/**
	 * Filled from the VISITOR and VISITATION objects in UserTask. The check-out dialog, the
	 * blacklist check and the walk-in registration bundle all read them.
	 */
	private String visitorId, visitorName, visitorGender, visitorPhoto, visitorIdentityPhoto, visitorMobile, visitorIdType, visitorIdLicense,
			visitorToken, visitorExtraField, residentName, residentPhoto, residentGender, residentUnit,
			residentBlockstreetId, residentUnitId, residentUnitNo, visitType, totalVisitors, visitPurpose,
			visitStatus, visitPass, visitDate, visitTime, departDate, departTime,
			checkInTime, checkOutTime, checkInDuration, stayDuration, blacklistedFlag, recurringFlag,
			withVehicle, vehicleNo, blacklistedFromServer, accessType;

	//for biometric verification
	private final int initialCode = 0;
	/**
	 * bluetoothManager and bluetoothAdapter serve the gate path. bleManager and nearbyAdapter
	 * serve the biometric lock path and are created in initBleAndScan.
	 */
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothManagerBLE bleManager;
	private DoorAccessNearbyDeviceAdapter nearbyAdapter;
	private AlertDialog checkInDialog, checkOutDialog, successDialog;
	//for detect biometric connection lost
	private static class ControlFrgHandler extends Handler{

		/**
		 * Holds the fragment weakly, so messages still queued after the fragment is gone are
		 * dropped when the reference is cleared.
		 */
		private WeakReference<ScanQRcodeFragment2> fragmentRef;

		ControlFrgHandler(ScanQRcodeFragment2 fragment){
			fragmentRef = new WeakReference<>(fragment);
		}

		/**
		 * Only two codes act. -6688 reports a failed door opening, and 8787 disconnects the lock
		 * after a successful one. The other codes posted in this class (6688, -10 and 888) match
		 * no case and are ignored.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ScanQRcodeFragment2 fragment = fragmentRef.get();
			if(fragment != null) {
				switch (msg.what) {
					case -6688:
						fragment.onOpenDoorFailed();
						break;
					// Posted five seconds after a successful opening. The static selectedDevice
					// must still be set, otherwise the connection is left as it is.
					case 8787:
						//door opened, disconnect the device
						if(selectedDevice != null && fragment.bleManager.isConnected()) {
							fragment.bleManager.disconnect(true);
						}
						break;
				}
			}
		}
	}
	/**
	 * Describe the biometric device chosen by scanForDevice or connectToDevice. selectedDevice is
	 * static, so it is shared across instances and read by the static handler.
	 */
	private ZkBtDeviceType deviceType;
	public static ZKBluetoothDevice selectedDevice;
	private String selectedDeviceId;
	private String selectedDeviceName;
	private Fragment pendingFragment = null;
	//for Biometric
	public static void stopCameraPreview(){
		// The flag guards against stopping CameraPreview2 twice, because it is cleared before the
		// stop call.
		if(cameraActive){
			cameraActive = false;
			CameraPreview2.stop();
		}
	}

	/**
	 * Created in onCreate. Every Bluetooth callback that posts to it depends on onCreate having
	 * run first.
	 */
	private ControlFrgHandler controlHandler;
	/**
	 * Serves both as the GATT connect countdown in onServiceConnected and as the first scan
	 * timeout restored by resetRetryState.
	 */
	private static final long CONNECT_TIMEOUT = 5000;
	/**
	 * Grows by 1000 ms on each retry in setLeScanning: 5000 ms for the first try, 6000 for the
	 * second, 7000 for the third. A gate that is never seen gives up after 18000 ms.
	 */
	private long scanTimeoutMs = 5000;
	/**
	 * Counts gate scan restarts. At 2, the next timeout reports the gate as not found.
	 */
	private int retryCount = 0;
	/**
	 * searchCancelled is set by the cancel buttons so scan callbacks stop reporting.
	 * gattReceiverRegistered and serviceBound record what must be undone with unregisterReceiver
	 * and unbindService.
	 */
	private boolean searchCancelled = false, doorUnlocking = false, gattReceiverRegistered = false, gateConnected = false;
	/**
	 * Set in setupBluetooth. It is then used as the scan filter, as the address to match in scan
	 * results and as the GATT connect target.
	 */
	private String gateMacAddress;
	private BLELiftService bleService;
	private boolean serviceBound = false;
	/**
	 * Set when gattReceiver finds the expected characteristic. unlockGate writes the packet to it.
	 */
	private BluetoothGattCharacteristic unlockCharacteristic = null;
	private BleEncryptUtils encryptUtils;
	/**
	 * connectTimer limits the GATT connect to CONNECT_TIMEOUT. hangTimer caps the whole gate
	 * attempt at 24000 ms.
	 */
	private CountDownTimer connectTimer = null, hangTimer = null;

	/**
	 * Called at every end of a gate attempt, so the next attempt starts again at 5000 ms with no
	 * retries used.
	 */
	private void resetRetryState(){
		retryCount = 0;
		scanTimeoutMs = CONNECT_TIMEOUT;
	}

	private boolean deviceFound = false;
	/**
	 * Scans through bleManager for devices advertising BioBTGattAttributes.SERVICE_UUID. It stops
	 * at the first whose name equals serialNo, records it, then connects. If Bluetooth is off, it
	 * shows the connection-failed dialog instead.
	 */
	private void scanForDevice(final String serialNo, final String deviceName, final String pairingCode, final String password){

		if(bleManager.isBluetoothEnabled()){
			searchCancelled = false;
			// Shows the SEARCHING dialog. Its cancel button sets searchCancelled and stops this
			// scan.
			showScanDialog("SEARCHING", deviceName);
			nearbyAdapter.clearDevices();
			deviceFound = false;
			bleManager.startScanning(true, BioBTGattAttributes.SERVICE_UUID, new BluetoothManagerBLE.ConnScanCallback() {
				@Override
				public void onDeviceFound(ZKBluetoothDevice device) {
					// The name source is set before getName is read, so the comparison below uses
					// that source.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						device.setNameSource(1);
					}
					// Devices are matched by advertised name against the serial number, not by
					// address.
					if(device.getName().equals(serialNo)) {
						deviceFound = true;
						selectedDevice = device;
						selectedDeviceId = device.getAddress();
						selectedDeviceName = selectedDevice.getName();
						deviceType = selectedDevice.getDeviceType();
						// The device is added to the adapter first, so connectToDevice, which
						// searches the adapter by name, finds it at once instead of scanning
						// again.
						nearbyAdapter.addDevice(selectedDevice);

						// Any earlier connection is dropped, so connectByDeviceType does not
						// return early on a non-null connected device.
						if(bleManager.isConnected()) {
							bleManager.disconnect(true);
						}
						connectToDevice(serialNo, deviceName, pairingCode, password);

						bleManager.stopScanning();
					}
				}

				@Override
				public void onScanFinished() {
					Log.d("ScanQRcodeFragment2","scan stop");

					// Code -10 matches no case in ControlFrgHandler, so this message has no effect
					// there.
					controlHandler.obtainMessage(-10).sendToTarget();

					if(searchCancelled)
						Log.d("ScanQRcodeFragment2","cancel searching");
					else{
						// The scan may finish after the fragment is detached. isAdded guards the
						// getResources call inside showScanDialog, and an empty adapter means no
						// device with the serial number was seen.
						if(isAdded() && nearbyAdapter.getCount() == 0){
							if(commonDialog != null && commonDialog.isShowing())
								commonDialog.dismiss();
							showScanDialog("DOOR_NOT_FOUND", deviceName);
						}
					}
				}
			});
		}else{
			showConnectionFailedDialog();
		}
	}

	/**
	 * Called from initBleAndScan right after a new adapter is created, so on that path the adapter
	 * is empty and a scan is chosen. connectToDevice itself falls back to scanning when no name
	 * matches.
	 */
	private void scanOrConnect(String serialNo, String deviceName, String pairingCode, String password){
		if(nearbyAdapter.getCount() == 0)
			scanForDevice(serialNo, deviceName, pairingCode, password);
		else
			connectToDevice(serialNo, deviceName, pairingCode, password);
	}

	/**
	 * Runs once bindService in connectToGate has connected. It starts the GATT connection to the
	 * gate and a CONNECT_TIMEOUT countdown, which gattReceiver cancels when services are
	 * discovered.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			bleService = ((BLELiftService.LocalBinder) binder).getService();
			// A failed initialize shows the failure dialog. The connect call below still runs
			// afterwards.
			if (!bleService.initialize()) {
				if(commonDialog!=null && commonDialog.isShowing())
					commonDialog.dismiss();
				showConnectionFailedDialog();
			}

			bleService.connect(gateMacAddress);
			// Ticks every 1000 ms over 5000 ms. onFinish runs only if the timer was not cancelled,
			// either by service discovery or by a disconnect that arrives outside the ticking
			// state.
			connectTimer = new CountDownTimer(CONNECT_TIMEOUT, 1000) {

				@Override
				public void onTick(long l) {
					countdownTicking = true;
				}

				@Override
				public void onFinish() {
					// Timeout path: stops the hang timer, resets the retries, and unless the guard
					// cancelled, shows a toast and returns to the checkout dialog so the unlock
					// can be tried again.
					countdownTicking = false;
					cancelHangTimer();
					resetRetryState();
					if(commonDialog != null && commonDialog.isShowing())
						commonDialog.dismiss();
					if(!searchCancelled){
						Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
						showCheckoutDialog(visitorName);
					}
					// The flags keep unregisterReceiver and unbindService from running twice when
					// another path has already released them.
					if(gattReceiverRegistered){
						Log.d("ScanQRcodeFragment2","unregister gatt");
						getActivity().unregisterReceiver(gattReceiver);
						gattReceiverRegistered = false;
					}
					if(serviceBound){
						Log.d("ScanQRcodeFragment2","unbind service");
						getActivity().unbindService(serviceConnection);
						serviceBound = false;
					}
				}
			};
			connectTimer.start();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the reference is cleared. serviceBound is left as it is, so a later release
			// path still calls unbindService.
			bleService = null;
		}
	};

	/**
	 * Order matters: the callbacks and the scanner must exist before setLeScanning(true) uses
	 * them. The hang timer starts just before the scan, so it measures the whole attempt.
	 */
	private void startScan(){
		scanHandler = new Handler();
		integerList = new ArrayList<>();
		// Below API 21 the older adapter callback API is used, so only the list that matches the
		// API level is created.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			rawScanResults = new ArrayList<>();
		} else {
			scanResults = new ArrayList<>();
		}

		createScanCallback();
		initLeScanner();
		searchCancelled = false;
		scanning = true;
		showScanDialog("SEARCHING_GATE", gateMacAddress);
		startHangTimer();
		setLeScanning(true);
	}

	/**
	 * Lists the four broadcast actions gattReceiver handles. BLELiftService is expected to send
	 * them while the receiver is registered by connectToGate.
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
	 * Tracks the gate connection. A connect marks gateConnected, a disconnect releases or cancels
	 * depending on the countdown, and discovered services are searched for the unlock
	 * characteristic, which triggers unlockGate.
	 */
	private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
				Log.d("ScanQRcodeFragment2", "connected");
				gateConnected = true;
			} else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {
				// countdownTicking is cleared only in the timer's onFinish, and cancel does not
				// call onFinish. After a timer cancelled on discovery it stays true, so a later
				// disconnect comes through this branch and releases the receiver and service.
				if(countdownTicking){
					if(bleService != null) {
						Log.d("ScanQRcodeFragment2", "disconnected");

						if (gattReceiverRegistered) {
							Log.d("ScanQRcodeFragment2", "unregister gatt");
							getActivity().unregisterReceiver(gattReceiver);
							gattReceiverRegistered = false;
						}
						if (serviceBound) {
							Log.d("ScanQRcodeFragment2", "unbind service");
							getActivity().unbindService(serviceConnection);
							serviceBound = false;
						}
					}
				}else{
					// A disconnect before the first tick cancels the connect timer, so its timeout
					// handling never runs for this attempt.
					if (connectTimer != null)
						connectTimer.cancel();
					gateConnected = false;
				}
			} else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {
				// Discovery ends the connect countdown, so its timeout cannot tear down the
				// service while the unlock is written.
				connectTimer.cancel();
				final List<BluetoothGattService> gattServices = bleService.getServices();
				for (BluetoothGattService gattService : gattServices) {
					// The service and characteristic are compared with fixed UUID strings. The
					// outer loop stops at the first matching service even when it lacks the
					// characteristic, and in that case unlockGate is not called.
					if(gattService.getUuid().toString().equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b")){
						gattCharacteristics = gattService.getCharacteristics();

						for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
							if(characteristic.getUuid().toString().equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503")){
								Log.d("ScanQRcodeFragment2","gatt discovered");
								unlockCharacteristic = characteristic;
								unlockGate();
								break;
							}
						}
						break;
					}
				}
			}
		}
	};

	/**
	 * True while a gate scan runs. A pending timeout runnable checks it, so finding the gate turns
	 * that runnable into a no-op.
	 */
	private boolean scanning;
	private Handler scanHandler;
	// BLE
	private BluetoothLeScanner leScanner;
	private ScanSettings scanSettings;
	private List<ScanFilter> scanFilters;

	/**
	 * Filled neither here nor in the callbacks; startScan only allocates the list for the running
	 * API level.
	 */
	private List<byte[]> rawScanResults; // Devices with Android SDK < 21
	private List<ScanResult> scanResults; // Devices with Android SDK >= 21
	private List<Integer> integerList;
	private List<BluetoothGattCharacteristic> gattCharacteristics;
	private ScanCallback scanCallback;
	private BluetoothAdapter.LeScanCallback leScanCallback;


	/**
	 * Enabling posts a timeout runnable and starts the scan. Disabling stops the scan only if one
	 * is marked running and Bluetooth is still on, since stopping with the adapter off is skipped.
	 */
	private void setLeScanning(boolean enable){
		if(enable) {
			// Retries the search a few times before reporting the gate as not found.
			scanHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Each enable posts a new runnable and none is removed. Only a runnable that
					// finds scanning still true acts, so the timeouts from earlier tries end as
					// no-ops once the gate is found or the scan is stopped.
					if (scanning) {
						// Up to two restarts, each with a 1000 ms longer timeout. Trace: the first
						// expiry sets retryCount to 1 and restarts at 6000 ms, the second sets it
						// to 2 and restarts at 7000 ms, and the third reaches the give-up branch.
						if(retryCount < 2) {
							retryCount++;
							scanTimeoutMs = scanTimeoutMs + 1000;
							Log.d("ScanQRcodeFragment2", "retry search count: " + retryCount);
							if(!searchCancelled)
								setLeScanning(false);
							setLeScanning(true);
						}else {
							// Give-up path: stops the scan, clears the timers, releases any
							// receiver or service and shows GATE_NOT_FOUND. Its OK button leads
							// back to the checkout dialog.
							if(!searchCancelled)
								setLeScanning(false);

							if(commonDialog != null && commonDialog.isShowing())
								commonDialog.dismiss();

							cancelHangTimer();
							resetRetryState();
							if(gattReceiverRegistered){
								Log.d("ScanQRcodeFragment2","unregister gatt from service connection timeout timer");
								getActivity().unregisterReceiver(gattReceiver);
								gattReceiverRegistered = false;
							}
							if(serviceBound){
								Log.d("ScanQRcodeFragment2","unbind service from service connection timeout timer");
								getActivity().unbindService(serviceConnection);
								serviceBound = false;
							}
							showScanDialog("GATE_NOT_FOUND", gateMacAddress);
						}
					}
				}
			}, scanTimeoutMs);

			// Set before the scan starts, so a result that arrives right away can clear it through
			// setLeScanning(false).
			scanning = true;

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				bluetoothAdapter.startLeScan(leScanCallback);
			} else {
				if (leScanner != null)
					leScanner.startScan(scanFilters, scanSettings, scanCallback);
			}
		} else {
			if (scanning) {
				Log.d("ScanQRcodeFragment2","stop scanning");
				scanning = false;
				if (bluetoothAdapter.isEnabled()) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						bluetoothAdapter.stopLeScan(leScanCallback);
					} else {
						if (leScanner != null)
							leScanner.stopScan(scanCallback);
					}
				}
			}
		}
	}

	/**
	 * From API 21 it uses a low-latency scan with a filter on the gate's MAC address, so the
	 * scanner only reports that device.
	 */
	private void initLeScanner() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			leScanner = bluetoothAdapter.getBluetoothLeScanner();
			scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
			scanFilters = new ArrayList<>();
			ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(gateMacAddress).build();
			scanFilters.add(scanFilter);
		}
	}

	/**
	 * Both variants match the gate by address, stop scanning first and then connect. Stopping
	 * first clears scanning, so the retry runnable stays idle during the connect.
	 */
	private void createScanCallback() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			leScanCallback = new BluetoothAdapter.LeScanCallback() {
				@Override
				public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
					if(bluetoothDevice.getAddress().equals(gateMacAddress)) {
						Log.d("ScanQRcodeFragment2","device " + gateMacAddress + " found");
						setLeScanning(false);
						connectToGate();
					}
				}
			};
		} else {
			scanCallback = new ScanCallback() {
				// With no report delay set in initLeScanner, results arrive one at a time through
				// onScanResult, so this stays empty.
				@Override
				public void onBatchScanResults(List<ScanResult> results) {

				}

				// A scan failure skips the retry logic and goes straight to GATE_NOT_FOUND, unless
				// the guard cancelled or the fragment is detached.
				@Override
				public void onScanFailed(int errorCode) {
					Log.d("ScanQRcodeFragment2", "Scan fail" + String.valueOf(errorCode));

					if(searchCancelled)
						Log.d("ScanQRcodeFragment2","cancel searching");
					else{
						if(isAdded()){
							if(commonDialog != null && commonDialog.isShowing())
								commonDialog.dismiss();
							Log.d("ScanQRcodeFragment2","found not found: ");
							showScanDialog("GATE_NOT_FOUND", gateMacAddress);
						}
					}
				}

				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					final BluetoothDevice bluetoothDevice = result.getDevice();
					if(bluetoothDevice.getAddress().equals(gateMacAddress)) {
						Log.d("ScanQRcodeFragment2","device " + gateMacAddress + " found");
						setLeScanning(false);
						connectToGate();
					}
				}
			};
		}
	}

	/**
	 * Clears every per-attempt flag and reference from a previous attempt, then registers the
	 * receiver and binds the service. Because the flags were just cleared, both registration steps
	 * run on every call.
	 */
	private void connectToGate(){
		connectTimer = null;
		gateConnected = false;
		countdownTicking = false;
		serviceBound = false;
		gattReceiverRegistered = false;
		unlockCharacteristic = null;
		gattCharacteristics = null;
		Log.d("ScanQRcodeFragment2","trying to connect");

		if(!gattReceiverRegistered) {
			Log.d("ScanQRcodeFragment2","register gatt");
			getActivity().registerReceiver(gattReceiver, createGattIntentFilter());
			gattReceiverRegistered = true;
		}

		if(!serviceBound) {
			Log.d("ScanQRcodeFragment2","bind service");
			Intent gattServiceIntent = new Intent(getActivity(), BLELiftService.class);
			// Binding is asynchronous; the connect itself happens later in
			// serviceConnection.onServiceConnected.
			getActivity().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			serviceBound = true;
		}
	}

	/**
	 * Posts code 888, which ControlFrgHandler does not handle, so a lost lock connection only
	 * produces the log line.
	 */
	private BluetoothManagerBLE.ConnectionLostListener connectionLostListener = new BluetoothManagerBLE.ConnectionLostListener() {
		@Override
		public void onConnectionLost() {
			Log.d("ScanQRcodeFragment2", " control fragment update !");
			controlHandler.obtainMessage(888).sendToTarget();
		}
	};

	/**
	 * Completion callback for BtSwitchBusiness.connect. It routes the result into
	 * onConnectFinished like the AsyncTask paths.
	 */
	private OperateCallBack operateCallback = new OperateCallBack() {
		@Override
		public void onResult(boolean is_success) {
			onConnectFinished(is_success);
			if(is_success && bleManager.getConnectedDevice() != null){
				bleManager.getConnectedDevice().getDeviceType().ordinal();
			}
		}
	};

	/**
	 * Common end of every lock connect path. It clears the connecting flag set in
	 * connectByDeviceType, and only a success goes on to open the door.
	 */
	private void onConnectFinished(boolean is_success){
		bleManager.setConnecting(false);
		if(is_success){
			startBiometricOperation();
		}
	}

	/**
	 * Checks Bluetooth again because the connect may have finished after it was switched off. The
	 * open result arrives through onOpenDoorResult.
	 */
	private void startBiometricOperation(){
		if(bleManager.isBluetoothEnabled()) {
			BioBtBusiness.openDoor(getActivity(), 5, bleManager.getConnectedDevice(), new OperateCallBack() {
				@Override
				public void onResult(boolean is_success) {
					onOpenDoorResult(is_success);
				}
			});
		}else{
			showConnectionFailedDialog();
		}
	}

	/**
	 * On success it schedules the disconnect five seconds later through code 8787 and returns to
	 * the checkout dialog. On failure it posts -6688, so onOpenDoorFailed runs through the
	 * handler.
	 */
	private void onOpenDoorResult(boolean flag){
		if (flag) {
			controlHandler.obtainMessage(6688).sendToTarget();
			Message msg = controlHandler.obtainMessage(8787);
			controlHandler.sendMessageDelayed(msg, 5000);
			commonDialog.dismiss();
			showCheckoutDialog(visitorName);
		}else{
			controlHandler.obtainMessage(-6688).sendToTarget();
		}
	}
	/**
	 * Public so the static handler can call it. It replaces any open dialog with the
	 * connection-failed dialog, whose button returns to the checkout dialog.
	 */
	public void onOpenDoorFailed(){
		Log.d("ScanQRcodeFragment2","open door failed");
		if(commonDialog != null && commonDialog.isShowing())
			commonDialog.dismiss();
		showConnectionFailedDialog();
	}

	/**
	 * An already connected device skips the whole routine. Otherwise it marks the manager as
	 * connecting and picks the connect routine by device type, and every branch ends in
	 * onConnectFinished.
	 */
	private void connectByDeviceType(String pairingCode, String password){
		if(bleManager.getConnectedDevice() != null)
			return;

		bleManager.setConnecting(true);

		switch (selectedDevice.getDeviceType()){
			case MA300:
				connectMa300(password);
				break;
			case IX8:
				connectIx8();
				break;
			// The switch variant connects with the password only. The default branch also needs
			// the pairing code.
			case BIO_SWITCH:
				BtSwitchBusiness.connect(getActivity(), selectedDevice, password, operateCallback);
				break;
			default:
				connectBiometric(pairingCode, password, selectedDevice);
				break;
		}
	}

	/**
	 * The task reports its Boolean result on the UI thread in onPostExecute, which feeds
	 * onConnectFinished.
	 */
	private void connectIx8(){
		new IX8ConnectAsyncTask(getActivity(), selectedDevice) {
			@Override
			protected void onPostExecute(Boolean aBoolean) {
				super.onPostExecute(aBoolean);
				onConnectFinished(aBoolean);
			}
		}.execute();
	}

	private void connectMa300(String password) {
		new MA300ConnectAsyncTask(getActivity(), selectedDevice, password){
			@Override
			protected void onPostExecute(Boolean aBoolean) {
				super.onPostExecute(aBoolean);
				onConnectFinished(aBoolean);
			}
		}.execute();
	}

	/**
	 * onConnectFailed tells a final failure (currentTime equal to totalTime, shown as a pairing
	 * failure) apart from an earlier one (shown as a connection failure). Both dismiss the
	 * searching dialog.
	 */
	private void connectBiometric(String pairingCode, String password, ZKBluetoothDevice device) {
		new BIOConnectAsyncTask(getActivity(), device, pairingCode, password, false, false){
			@Override
			protected void onConnectFailed(ZKBluetoothDevice device, int currentTime, int totalTime) {
				super.onConnectFailed(device, currentTime, totalTime);
				if(currentTime == totalTime) {
					Log.d("ScanQRcodeFragment2","pairing fail");
					if(commonDialog != null && commonDialog.isShowing())
						commonDialog.dismiss();
					Toast.makeText(getActivity(), getResources().getString(R.string.txt_pairing_fail), Toast.LENGTH_SHORT).show();
				} else{
					Log.d("ScanQRcodeFragment2","connect fail");
					if(commonDialog != null && commonDialog.isShowing())
						commonDialog.dismiss();
					Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_failed), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected void onPostExecute(Boolean aBoolean) {
				super.onPostExecute(aBoolean);
				onConnectFinished(aBoolean);
			}
		}.execute();
	}
	/**
	 * Searches the adapter by serial number first and by device name second. Trace: an entry with
	 * serialNo A and name Gate matches a listed device named Gate only in the second loop. When
	 * nothing matches, it scans.
	 */
	private void connectToDevice(String serialNo, String deviceName, String pairingCode, String password){
		boolean hasDevice = false;

		for(ZKBluetoothDevice device : nearbyAdapter.getDevices()){
			if(device.getName().equals(serialNo)) {
				hasDevice = true;
				selectedDevice = device;
				break;
			}
		}

		if(!hasDevice){
			for(ZKBluetoothDevice device : nearbyAdapter.getDevices()){
				if(device.getName().equals(deviceName)) {
					hasDevice = true;
					selectedDevice = device;
					break;
				}
			}
		}

		if(hasDevice) {
			selectedDeviceId = selectedDevice.getAddress();
			selectedDeviceName = selectedDevice.getName();
			deviceType = selectedDevice.getDeviceType();
			if(bleManager.isConnected()){
				// Already connected to the same address: the door is opened directly without
				// reconnecting.
				if(selectedDeviceId.equals(bleManager.getConnectedDevice().getAddress())){
					startBiometricOperation();
					return;
				}
				// A connection to another device is dropped first, so connectByDeviceType does not
				// take its early return.
				bleManager.disconnect(true);
			}
			connectByDeviceType(pairingCode, password);
		}else{
			scanForDevice(serialNo, deviceName, pairingCode, password);
		}
	}

	/**
	 * The gate path starts here. Without a Bluetooth adapter only a toast is shown. With Bluetooth
	 * off the failure dialog is shown.
	 */
	private void setupBluetooth(String macAddress){
		bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		// Is Bluetooth supported on this device?
		if (bluetoothAdapter != null) {

			// Is Bluetooth turned on?
			if (bluetoothAdapter.isEnabled()) {
				gateMacAddress = macAddress;
				// The encryption helper is keyed with the gate's MAC before the scan, so
				// buildA16010Packet in unlockGate already has it.
				encryptUtils.initWithMacAddress(gateMacAddress);
				startScan();
			} else {
				showConnectionFailedDialog();
			}

		} else {
			// Bluetooth is not supported.
			Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
		}
	}

	private boolean isTab = false;
	ImageView photoView;

	/**
	 * Stops the hang timer and retries first, so neither tears the connection down while the
	 * packet is written. The receiver and service are released after one second.
	 */
	private void unlockGate(){
		doorUnlocking = true;
		cancelHangTimer();
		resetRetryState();
		if(commonDialog != null && commonDialog.isShowing())
			commonDialog.dismiss();
		// The packet is written once with the argument "1". No write result is awaited before the
		// checkout dialog appears.
		bleService.writeCharacteristic(unlockCharacteristic,
				encryptUtils.buildA16010Packet("1"));

		showCheckoutDialog(visitorName);
		// While the receiver and service stay bound during this second, the checkout dialog's
		// unlock button refuses a new attempt. Clearing both flags in onFinish reopens it.
		new CountDownTimer(1000, 1000) {

			@Override
			public void onTick(long l) {}

			@Override
			public void onFinish() {
				if(gattReceiverRegistered){
					Log.d("ScanQRcodeFragment2","unregister gatt");
					getActivity().unregisterReceiver(gattReceiver);
					gattReceiverRegistered = false;
				}
				if(serviceBound){
					Log.d("ScanQRcodeFragment2","unbind service");
					getActivity().unbindService(serviceConnection);
					serviceBound = false;
				}
				doorUnlocking = false;
			}
		}.start();
	}

	/**
	 * Safe to call when no timer was ever started, because of the null check.
	 */
	private void cancelHangTimer(){
		Log.d("ScanQRcodeFragment2","cancel hang timer");
		if(hangTimer != null)
			hangTimer.cancel();
	}

	/**
	 * Uses the dialog_common2 layout with a title. The retry button only goes back to the checkout
	 * dialog and does not restart Bluetooth itself.
	 */
	private void showConnectionFailedDialog(){

		LayoutInflater inflaterDialog = LayoutInflater.from(getActivity());
		View view = inflaterDialog.inflate(R.layout.dialog_common2, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		builder.setCancelable(false);

		LinearLayout rootLayout = view.findViewById(R.id.layout_root);
		ImageView imageView = view.findViewById(R.id.img_icon);
		Button okButton = view.findViewById(R.id.btn_ok);
		TextView titleText = view.findViewById(R.id.tv_title);
		TextView msgText = view.findViewById(R.id.tv_msg);

		okButton.setAllCaps(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			rootLayout.setBackgroundResource(R.drawable.common_dialog);
			okButton.setBackgroundResource(R.drawable.common_dialog_button);
		}

		// Resource lookups are wrapped in a try, so a failure only leaves the dialog texts unset.
		try {
			imageView.setImageResource(R.drawable.icn_error);
			titleText.setTypeface(Typeface.DEFAULT_BOLD);
			titleText.setText(getResources().getString(R.string.txt_connection_failed));
			msgText.setText(getResources().getString(R.string.txt_make_sure_bt_on));
			okButton.setText(getResources().getString(R.string.txt_try_again));
		} catch (Exception exception) {
			Log.e("ScanQRcodeFragment2", "" + exception.getMessage());
		}

		commonDialog = builder.create();

		//Transparent dialog
		commonDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		commonDialog.show();

		//To handle dialog button
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				commonDialog.dismiss();

				showCheckoutDialog(visitorName);
			}
		});
	}

	/**
	 * The action string picks the icon, text and button label, compared case-insensitively. An
	 * action not listed keeps the layout's defaults. The name replaces the [door_name] or
	 * [gate_name] placeholder.
	 */
	private void showScanDialog(final String action, final String deviceName){

		LayoutInflater inflaterDialog = LayoutInflater.from(getActivity());
		View view = inflaterDialog.inflate(R.layout.dialog_common, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		builder.setCancelable(false);

		LinearLayout rootLayout = view.findViewById(R.id.layout_root);
		ImageView imageView = view.findViewById(R.id.img_icon);
		Button okButton = view.findViewById(R.id.btn_ok);
		TextView msgText = view.findViewById(R.id.tv_msg);

		okButton.setAllCaps(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			rootLayout.setBackgroundResource(R.drawable.common_dialog);
			okButton.setBackgroundResource(R.drawable.common_dialog_button);
		}

		try {
			// SEARCHING and SEARCHING_GATE offer a cancel button. The not-found and DENIED
			// variants offer an acknowledgement.
			if(action.equalsIgnoreCase("SEARCHING")) {
				imageView.setImageResource(R.drawable.icn_more_door_access);
				msgText.setText(getResources().getString(R.string.txt_searching_for_door));
				okButton.setText(getResources().getString(R.string.txt_action_cancel));
			}else if(action.equalsIgnoreCase("DOOR_NOT_FOUND")) {
				imageView.setImageResource(R.drawable.icon_alert);
				msgText.setText(getResources().getString(R.string.txt_door_not_found)
						.replace("[door_name]", deviceName));
				okButton.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
			}else if(action.equalsIgnoreCase("DENIED")) {
				imageView.setImageResource(R.drawable.icon_alert);
				msgText.setText(getResources().getString(R.string.txt_access_denied));
				okButton.setText(getResources().getString(R.string.txt_action_back));
			}else if(action.equalsIgnoreCase("SEARCHING_GATE")) {
				imageView.setImageResource(R.drawable.icn_more_door_access);
				msgText.setText(getResources().getString(R.string.txt_searching_barrier_gate));
				okButton.setText(getResources().getString(R.string.txt_action_cancel));
			}else if(action.equalsIgnoreCase("GATE_NOT_FOUND")) {
				imageView.setImageResource(R.drawable.icon_alert);
				msgText.setText(getResources().getString(R.string.txt_barrier_gate_not_found)
						.replace("[gate_name]", deviceName));
				okButton.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
			}
		} catch (Exception exception) {
			Log.e("ScanQRcodeFragment2", "" + exception.getMessage());
		}

		commonDialog = builder.create();

		//Transparent dialog
		commonDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		commonDialog.show();

		//To handle dialog button
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				commonDialog.dismiss();

				// SEARCHING cancels the biometric scan. searchCancelled is set first, so
				// onScanFinished does not then show DOOR_NOT_FOUND.
				if(action.equalsIgnoreCase("SEARCHING")) {
					if (bleManager!=null) {
						Log.d("ScanQRcodeFragment2","stop scan");
						searchCancelled = true;
						bleManager.stopScanning();
						if(bleManager.isConnected()) {
							bleManager.disconnect(true);
						}
					}
				}else if(action.equalsIgnoreCase("SEARCHING_GATE")){
					// Cancelling the gate search clears the timers. If the gate was already
					// connected, it also disconnects, releases the receiver and service and
					// cancels the connect timer before the scan is stopped.
					Log.d("ScanQRcodeFragment2","stop scan");
					cancelHangTimer();
					resetRetryState();
					if(gateConnected){
						bleService.disconnect();
						if(gattReceiverRegistered){
							Log.d("ScanQRcodeFragment2","unregister gatt");
							getActivity().unregisterReceiver(gattReceiver);
							gattReceiverRegistered = false;
						}
						if(serviceBound){
							Log.d("ScanQRcodeFragment2","unbind service");
							getActivity().unbindService(serviceConnection);
							serviceBound = false;
						}
						if(connectTimer != null)
							connectTimer.cancel();
					}
					searchCancelled = true;
					setLeScanning(false);
				}else if(action.equalsIgnoreCase("GATE_NOT_FOUND")) {
					// Acknowledging GATE_NOT_FOUND only clears the timers again. Every branch then
					// returns to the checkout dialog.
					cancelHangTimer();
					resetRetryState();
				}
				showCheckoutDialog(visitorName);
			}
		});
	}

	/**
	 * A fixed 24000 ms cap on a gate attempt, above the 18000 ms a scan takes with all retries. It
	 * is cancelled by unlockGate, the connect timeout, the give-up path and the cancel button.
	 */
	private void startHangTimer(){
		long time = 24000;
		Log.d("ScanQRcodeFragment2","hang period: " + time);
		hangTimer = new CountDownTimer(time, 1000){

			@Override
			public void onTick(long l) {
			}

			@Override
			public void onFinish() {
				// If the timer runs out, nothing else finished the attempt. It dismisses whatever
				// dialog is open, and releases the receiver and service only while attached,
				// because getActivity is needed.
				if(commonDialog!=null && commonDialog.isShowing())
					commonDialog.dismiss();
				resetRetryState();
				if(isAdded()) {
					if(gattReceiverRegistered){
						Log.d("ScanQRcodeFragment2","unregister gatt from bluetooth hang timer");
						getActivity().unregisterReceiver(gattReceiver);
						gattReceiverRegistered = false;
					}
					if(serviceBound){
						Log.d("ScanQRcodeFragment2","unbind service from bluetooth hang timer");
						getActivity().unbindService(serviceConnection);
						serviceBound = false;
					}
					Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
				}
			}
		}.start();
	}

	/**
	 * Used for cancelled passes and blacklisted visitors. Its button leaves this screen entirely,
	 * clearing the back stack and showing SecurityHomeBottomMenuFragment.
	 */
	private void showErrorDialog(String msg) {

		LayoutInflater inflaterDialog = LayoutInflater.from(getActivity());
		View view = inflaterDialog.inflate(R.layout.dialog_common, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		builder.setCancelable(false);

		Button okButton = view.findViewById(R.id.btn_ok);
		TextView msgText = view.findViewById(R.id.tv_msg);
		ImageView imageView = view.findViewById(R.id.img_icon);
		LinearLayout rootLayout = view.findViewById(R.id.layout_root);


		try {
			imageView.setImageResource(R.drawable.icon_alert);
			// Only a cancelled pass (status C) relabels the button; the blacklist path keeps the
			// layout's label.
			if(visitStatus != null) {
				if(visitStatus.equals("C")) {
					okButton.setText(getActivity().getResources().getString(R.string.txt_action_back));
				}
			}
			msgText.setText(msg);
		} catch (Exception exception) {
			Log.e("ScanQRcodeFragment2", "" + exception.getMessage());
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			rootLayout.setBackgroundResource(R.drawable.common_dialog);
			okButton.setBackgroundResource(R.drawable.common_dialog_button);
		}

		commonDialog = builder.create();

		//Transparent dialog
		commonDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		commonDialog.show();

		//To handle dialog button
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				commonDialog.dismiss();

				stopCameraPreview();
				scanQrCode();

				// Index 0 with POP_BACK_STACK_INCLUSIVE pops every entry before the home fragment
				// replaces the container.
				popBackStackTo(0);
				Fragment fragmentChange = new SecurityHomeBottomMenuFragment();
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragmentChange).commit();
			}
		});
	}

	/**
	 * Stores its dialog in successDialog, not commonDialog, so processCheckOutQueue's isShowing
	 * check does not see it. Its button re-arms the detector.
	 */
	private void showSuccessDialog(String msg) {

		LayoutInflater inflaterDialog = LayoutInflater.from(getActivity());
		View view = inflaterDialog.inflate(R.layout.dialog_action_success, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		builder.setCancelable(false);

		Button okButton = view.findViewById(R.id.btn_ok);
		TextView msgText = view.findViewById(R.id.tv_msg);
		LinearLayout rootLayout = view.findViewById(R.id.layout_root);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			rootLayout.setBackgroundResource(R.drawable.common_dialog);
			okButton.setBackgroundResource(R.drawable.common_dialog_button);
		}

		successDialog = builder.create();

		//Transparent dialog
		successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		successDialog.show();

		msgText.setText(msg);


		//To handle dialog button
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				successDialog.dismiss();

				stopCameraPreview();
				scanQrCode();
			}
		});
	}

	/**
	 * Shows a Spanned message, so bold and line breaks built with Html.fromHtml survive. It
	 * releases the camera before re-arming the detector.
	 */
	public void showHtmlErrorDialog(Spanned msg) {

		LayoutInflater inflaterDialog = LayoutInflater.from(getActivity());
		View view = inflaterDialog.inflate(R.layout.dialog_action_success, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		builder.setCancelable(false);

		ImageView photoImage = view.findViewById(R.id.img_photo);
		Button okButton = view.findViewById(R.id.btn_ok);
		TextView msgText = view.findViewById(R.id.tv_msg);
		LinearLayout rootLayout = view.findViewById(R.id.layout_root);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			rootLayout.setBackgroundResource(R.drawable.common_dialog);
			okButton.setBackgroundResource(R.drawable.common_dialog_button);
		}

		photoImage.setImageDrawable(getActivity().getResources().getDrawable((R.drawable.icon_alert)));

		successDialog = builder.create();

		//Transparent dialog
		successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		successDialog.show();

		msgText.setText(msg);


		//To handle dialog button
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				successDialog.dismiss();

				releaseCamera();
				stopCameraPreview();
				scanQrCode();
			}
		});
	}

	/**
	 * Holds its dialog in a local variable, so none of the commonDialog checks elsewhere see it.
	 */
	private void showInvalidResidentDialog() {

		LayoutInflater inflaterDialog = LayoutInflater.from(getActivity());
		View view = inflaterDialog.inflate(R.layout.dialog_common, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		builder.setCancelable(false);

		LinearLayout rootLayout = view.findViewById(R.id.layout_root);
		Button okButton = view.findViewById(R.id.btn_ok);
		TextView msgText = view.findViewById(R.id.tv_msg);
		ImageView imageView = view.findViewById(R.id.img_icon);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			rootLayout.setBackgroundResource(R.drawable.common_dialog);
			okButton.setBackgroundResource(R.drawable.common_dialog_button);
		}
		try {
			imageView.setImageResource(R.drawable.icn_pjh_logo);
			msgText.setText(getResources().getString(R.string.txt_invalid_resident_qrcode));
		} catch (Exception exception) {
			Log.e("AlertDialogManager", "" + exception.getMessage());
		}

		AlertDialog dialog = builder.create();

		//Transparent dialog
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.show();

		//To handle dialog button
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();

				stopCameraPreview();
				scanQrCode();
			}
		});
	}

	/**
	 * Despite the name, it shows the alert icon and serves for refusals and error texts from
	 * UserTask and checkOutVisitor as well. Its button releases the camera and re-arms scanning.
	 */
	public void showVisitorSuccessDialog(String msg) {

		LayoutInflater inflaterDialog = LayoutInflater.from(getActivity());
		View view = inflaterDialog.inflate(R.layout.dialog_action_success, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		builder.setCancelable(false);

		ImageView photoImage = view.findViewById(R.id.img_photo);
		Button okButton = view.findViewById(R.id.btn_ok);
		TextView msgText = view.findViewById(R.id.tv_msg);
		LinearLayout rootLayout = view.findViewById(R.id.layout_root);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			rootLayout.setBackgroundResource(R.drawable.common_dialog);
			okButton.setBackgroundResource(R.drawable.common_dialog_button);
		}

		try {
			photoImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_alert));
		} catch (Exception exception) {
			Log.e("ScanQRcodeFragment2", "showDialog2 exception: " + exception.getMessage());
		}

		successDialog = builder.create();

		//Transparent dialog
		successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		successDialog.show();

		msgText.setText(msg);

		//To handle dialog button
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				successDialog.dismiss();

				releaseCamera();
				stopCameraPreview();
				scanQrCode();
			}
		});
	}

	/**
	 * Shown after a check-out or after an unlock attempt, so the guard can unlock again or close.
	 * The positive label depends on accessType, which processCheckOutQueue sets to DOOR or LOCK.
	 */
	public void showCheckoutDialog(final String visitorName) {

		LayoutInflater inflaterDialog = LayoutInflater.from(getActivity());
		View view = inflaterDialog.inflate(R.layout.dialog_common_two_button, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		builder.setCancelable(false);

		LinearLayout rootLayout = view.findViewById(R.id.layout_root);
		ImageView imageView = view.findViewById(R.id.img_icon);
		Button btn1 = view.findViewById(R.id.btn_negative);
		Button btn2 = view.findViewById(R.id.btn_positive);
		TextView msgText = view.findViewById(R.id.tv_msg);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			rootLayout.setBackgroundResource(R.drawable.common_dialog);
			btn2.setBackgroundResource(R.drawable.common_dialog_button_right);
			btn1.setBackgroundResource(R.drawable.common_dialog_button_left);
		}

		try {
			imageView.setImageResource(R.drawable.dialog_icon_thick);
			// A null accessType throws inside the try, and the catch only logs, so the dialog
			// still shows with the layout's labels.
			if(accessType.equals("DOOR")){
				btn2.setText(getActivity().getResources().getString(R.string.txt_action_unlock_gate));
			}else{
				btn2.setText(getActivity().getResources().getString(R.string.txt_action_unlock_lockReader));
			}
			btn1.setText(getResources().getString(R.string.txt_close));
			msgText.setText(getResources().getString(R.string.txt_visitor_checked_out).replace("[visitor_name]", visitorName));
		} catch (Exception exception) {
			Log.e("ScanQRcodeFragment2", "" + exception.getMessage());
		}

		commonDialog = builder.create();

		//Transparent dialog
		commonDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		commonDialog.show();

		commonDialog.setCanceledOnTouchOutside(false);

		//To handle dialog button
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both flags true means a gate unlock is still in its one-second release window,
				// so the request is refused with a toast.
				if(gattReceiverRegistered == true && serviceBound == true){
					Toast.makeText(getActivity(), "Gate is still open, please wait for a few seconds before trying again", Toast.LENGTH_LONG).show();
				}else{
					// Re-running the queue repeats the unlock for every CHECKOUT entry, not only
					// the one that failed.
					commonDialog.dismiss();
					// unlock gate
					processCheckOutQueue();
				}
			}
		});

		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				commonDialog.dismiss();
				stopCameraPreview();
				scanQrCode();
			}
		});
	}

	/**
	 * Walks the interlinked hardware entries. Each CHECKOUT entry starts its own unlock right away
	 * without waiting for earlier ones, and all share the same Bluetooth fields and commonDialog.
	 */
	private void processCheckOutQueue(){
		for(int i = 0; i < interlinkList.size(); i++){
			HashMap<String, Object> interlinkHardware = interlinkList.get(i);

			String action = (String) interlinkHardware.get("action");
			String type = (String) interlinkHardware.get("type");
			String macAddress = (String) interlinkHardware.get("macAddress");
			Log.d("ScanQRcodeFragment2", "getInterlinkHardware: " + macAddress);
			String model = (String) interlinkHardware.get("model");
			String name = (String) interlinkHardware.get("name");
			String pairingCode = (String) interlinkHardware.get("pairingCode");
			String password = (String) interlinkHardware.get("password");
			String serialNo = (String) interlinkHardware.get("serialNo");

			// BLE2 entries use the MAC-addressed gate path. All other types use the biometric lock
			// path with serial number, name, pairing code and password.
			if(type.equals("BLE2")){
				if(action.equals("CHECKOUT")){
					accessType = "DOOR";
					setupBluetooth(macAddress);
					continue;
				}
			}else{
				if(action.equals("CHECKOUT")){
					accessType = "LOCK";
					initBleAndScan(serialNo, name, pairingCode, password);
					continue;
				}
			}
			// The success message is shown only at the last entry while no other dialog is open
			if((commonDialog == null || !commonDialog.isShowing()) && i == interlinkList.size() - 1){
				// Reached only by entries that are not CHECKOUT. Trace: with a BLE2 CHECKOUT first
				// and another entry last, the gate search dialog is showing by index 1, so this
				// success message is skipped.
				checkedOutMessage = getResources().getString(R.string.txt_visitor_checked_out);
				checkedOutMessage = checkedOutMessage.replace("[visitor_name]", visitorName);
				showSuccessDialog(checkedOutMessage);
			}
		}
	}

	/**
	 * Creates a new nearby adapter each time, so devices found on an earlier check-out are not
	 * reused. The connection-lost listener is added on every call.
	 */
	private void initBleAndScan(String serialNo, String deviceName, String pairingCode, String password){
		bleManager = (BluetoothManagerBLE) BleManagerProvider.getManager(getActivity(), 40);
		bleManager.addConnectionLostListener(connectionLostListener);
		nearbyAdapter = new DoorAccessNearbyDeviceAdapter(getActivity());
		if(bleManager.isBluetoothEnabled()){
			scanOrConnect(serialNo, deviceName, pairingCode, password);
		}else{
			showConnectionFailedDialog();
		}
	}

	public void showInvitePendingDialog() {

		LayoutInflater inflaterDialog = LayoutInflater.from(getActivity());
		View view = inflaterDialog.inflate(R.layout.dialog_visitor_check_in_invite_pending, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		// Unlike the other dialogs it can be cancelled. Cancelling only stops the preview and does
		// not re-arm the detector.
		builder.setCancelable(true);

		Button btnOk = view.findViewById(R.id.btn_ok);
		TextView tvName = view.findViewById(R.id.tv_resident_name);
		TextView tvUnitNo = view.findViewById(R.id.tv_unit_no);
		ScrollView rootLayout = view.findViewById(R.id.layout_root);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			rootLayout.setBackgroundResource(R.drawable.common_dialog);
			btnOk.setBackgroundResource(R.drawable.common_dialog_button);
		}

		if(!totalVisitors.equalsIgnoreCase("1"))
		{
			getResources().getString(R.string.txt_group);
		}
		else
		{
			getResources().getString(R.string.txt_individual);
		}

		tvName.setText(residentName);
		tvUnitNo.setText(residentUnitNo);

		checkInDialog = builder.create();
		//Transparent dialog
		checkInDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		checkInDialog.show();

		checkInDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				checkInDialog.dismiss();

				stopCameraPreview();
			}
		});

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkInDialog.dismiss();

				// Records this screen as the scan source before handing over to the walk-in
				// registration.
				SecurityHomeActivityBM.lastScanSource = "ScanQRcodeFragment2";

				try {
					Fragment fragment = new RegisterWalkInVisitorNew1();
					FragmentManager fm = getActivity().getSupportFragmentManager();
					Bundle args = new Bundle();

					args.putString("VISITOR_ID", visitorId);
					args.putString("VISITOR_NAME", visitorName);
					args.putString("VISITOR_GENDER", visitorGender);
					args.putString("VISITOR_PHOTO", visitorPhoto);
					args.putString("VISITOR_IDENTITY_PHOTO", visitorIdentityPhoto);
					args.putString("VISITOR_MOBILE",visitorMobile);
					args.putString("VISITOR_ID_TYPE", visitorIdType);
					args.putString("VISITOR_ID_LICENSE", visitorIdLicense);
					args.putString("WITHVEHICLE", withVehicle);
					args.putString("VEHICLE_NO",vehicleNo);
					args.putString("VISITOR_TOKEN", visitorToken);
					args.putString("VISITOR_PASS_NO", visitPass);
					args.putString("VISITOR_EXTRA_FIELD", visitorExtraField);
					args.putString("RESIDENT_ID", residentId);
					args.putString("RESIDENT_NAME", residentName);
					args.putString("RESIDENT_BLOCKSTREET_ID", residentBlockstreetId);
					args.putString("RESIDENT_UNIT_ID", residentUnitId);
					args.putString("RESIDENT_UNIT_NO", residentUnitNo);
					args.putString("VISIT_TYPE", visitType);
					args.putString("TOTAL_VISITOR", totalVisitors);
					args.putString("VISIT_PURPOSE", visitPurpose);
					args.putString("VISIT_STATUS", visitStatus);
					args.putString("VISIT_PASS", visitPass);
					args.putString("VISIT_DATE", visitDate);
					args.putString("VISIT_TIME", visitTime);
					args.putString("DEPART_DATE", departDate);
					args.putString("DEPART_TIME", departTime);
					args.putString("CHECK_IN", checkInTime);
					args.putString("CHECK_OUT", checkOutTime);
					args.putString("CHECK_IN_DURATION", checkInDuration);
					args.putString("BLACKLISTED",blacklistedFlag);
					args.putString("RECURRING", recurringFlag);
					args.putString("FRAGMENT_FROM_ROOT", "ScanQRcodeFragment2");

					fragment.setArguments(args);

					// The back stack size before this transaction is stored. onResume resets
					// navigationState when it was 1.
					backStackCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
					Log.d("ScanQRcodeFragment2","backStackEntryCount11: "+ backStackCount);
					// Removes this fragment and adds the registration screen in one transaction.
					// It is added to the back stack, so Back returns here.
					fm.beginTransaction().remove(ScanQRcodeFragment2.this).add(R.id.frame_container, fragment).addToBackStack("ScanQRcodeFragment2").commit();

					scanQrCode();
				}catch(Exception e){
					Log.e("ScanQRcodeFragment2", "Error :" + e.getMessage());
				}
			}
		});
	}

	/**
	 * Check-out summary for a visitor whose status is I (checked in). Confirming sends
	 * checkOutVisitor, whose result leads to the success dialog or the hardware queue.
	 */
	public void showCheckOutDialog() {

		LayoutInflater inflaterDialog = LayoutInflater.from(getActivity());
		View view = inflaterDialog.inflate(R.layout.dialog_visitor_check_out, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		builder.setCancelable(false);

		Button btnBack = (Button)view.findViewById(R.id.btn_back);
		Button btnCheckOut = (Button)view.findViewById(R.id.btn_check_out);
		ImageView ivPhoto = (ImageView) view.findViewById(R.id.img_photo);
		TextView tvName = view.findViewById(R.id.tv_name);
		TextView tvIdentityNo= view.findViewById(R.id.tv_id_license);
		TextView tvVehicleNo= view.findViewById(R.id.tv_vehicle_no);
		TextView tvCheckInType = view.findViewById(R.id.tv_checkin_type);
		TextView tvPassNo = view.findViewById(R.id.tv_pass_no);
		TextView tvResidentName = view.findViewById(R.id.tv_resident_name);
		TextView tvUnitNo = view.findViewById(R.id.tv_unit_no);
		LinearLayout rootLayout = view.findViewById(R.id.layout_root);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			rootLayout.setBackgroundResource(R.drawable.common_dialog);
			btnBack.setBackgroundResource(R.drawable.common_dialog_button_left);
			btnCheckOut.setBackgroundResource(R.drawable.common_dialog_button_right);
		}

		// The photo comes from the network unless the field is the text null or blank. Otherwise
		// only gender F gets the female default, and every other value gets the male default.
		String visitType = null;
		// Fetch and store Profile Photo in BitMap
		if(!visitorPhoto.equals("null") && !visitorPhoto.trim().equals("") && visitorPhoto != null) {
			DownloadImageTask readTask = new DownloadImageTask(ivPhoto);
			readTask.execute(visitorPhoto);
		}
		else if(!visitorGender.equalsIgnoreCase("M") && visitorGender.equalsIgnoreCase("F"))
		{
			ivPhoto.setImageResource(R.drawable.default_photo_female_visitor);
		}
		else{
			ivPhoto.setImageResource(R.drawable.default_photo_male_visitor);
		}

		// Any count other than "1" is shown as a group with the count. Trace: totalVisitors "3"
		// gives the group label followed by "(3)".
		if(!totalVisitors.equalsIgnoreCase("1"))
		{
			visitType = getResources().getString(R.string.txt_group) + "(" + totalVisitors + ")";
		}
		else {
			visitType = getResources().getString(R.string.txt_individual);
		}

		tvName.setText(visitorName);
		tvIdentityNo.setText(visitorIdLicense);
		tvVehicleNo.setText(vehicleNo);
		// An empty or null vehicle number is shown as "-".
		if ((vehicleNo == null) || (vehicleNo.equals("")) || (vehicleNo.equals(null))) {
			tvVehicleNo.setText("-");
		}
		tvCheckInType.setText(visitType);
		tvPassNo.setText(visitPass);
		tvResidentName.setText(residentName);
		tvUnitNo.setText(residentUnitNo);

		checkOutDialog = builder.create();
		//Transparent dialog
		checkOutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		checkOutDialog.show();

		btnCheckOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The task is sent only with a network and a compatible device. Otherwise a
				// message dialog explains the reason and the summary stays open.
				if (CommonUtilities.isNetworkAvailable(getActivity())) {
					if (CommonUtilities.isDeviceCompatible()) {
						new checkOutVisitor(checkOutVisitorAction, token, visitorId, visitorToken).execute();
						CommonUtilities.pendingLogout = false;
						checkOutDialog.dismiss();
					} else {
						CommonUtilities.dismissProgressDialog();
						String noSystemNotificationMsg = getResources().getString(R.string.lost_connection_to_host);
						CommonUtilities.showMessageDialog(getActivity(), noSystemNotificationMsg, false);
					}
				} else {
					CommonUtilities.dismissProgressDialog();
					String noSystemNotificationMsg = getResources().getString(R.string.no_internet_connection);
					CommonUtilities.showMessageDialog(getActivity(), noSystemNotificationMsg, false);
				}
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkOutDialog.dismiss();

				stopCameraPreview();
				scanQrCode();
			}
		});
	}

	/**
	 * Pops the entry at index and every entry above it. With an empty back stack it does nothing.
	 */
	private void popBackStackTo(int index){
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		if(fragmentManager.getBackStackEntryCount() > 0) {
			int id = fragmentManager.getBackStackEntryAt(index).getId();
			fragmentManager.popBackStackImmediate(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	/**
	 * Sets up everything the view and callbacks rely on: the session values, the launch mode from
	 * the arguments, the QR-only detector, the interlinked hardware list, the encryption helper
	 * and the handler.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// permissionStatus is read in checkCameraPermission as a boolean keyed by the camera
		// permission name.
		permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
		pushNotification = new SendPushNotification();

		session = new SessionManager(getActivity().getApplicationContext());
		// The login check runs before the user details below are read.
		session.requireLogin();

		HashMap<String,String> user = session.getUserDetails();
		token = user.get("token");
		userId = user.get("userid");
		userType = user.get("usertype");
		condoId = user.get("condoid");
		// Without arguments, fragmentFromRootValue keeps its empty default, which selects the
		// normal visitor mode.
		Bundle args = getArguments();

		if (args != null) {
			fragmentFromRootValue = args.getString("FRAGMENT_FROM_ROOT");
		}

		// The screen is held in portrait while this fragment is created.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Barcode detector restricted to the QR code format
		qrDetector = new BarcodeDetector.Builder(getActivity().getApplicationContext()).setBarcodeFormats(Barcode.QR_CODE).build();
		// A detector that is not operational only triggers a toast. Creation continues and no code
		// will be detected.
		if (!qrDetector.isOperational()) {
			Toast.makeText(getActivity(), getResources().getString(R.string.txt_not_setup_detector), Toast.LENGTH_SHORT).show();
		}

		accountSettings = new AccountSettingManager(getActivity().getApplicationContext());

		encryptUtils = new BleEncryptUtils();
		// Read once here, so hardware settings changed later only take effect when the fragment is
		// recreated.
		interlinkList = accountSettings.getInterlinkedHardwares(getActivity());
		controlHandler = new ControlFrgHandler(this);
	}

	/**
	 * Installs a fresh processor on the detector. Each dialog that returns to scanning calls this
	 * again to re-arm detection after the detector was released.
	 */
	public void scanQrCode(){
		// Frame to preview the camera and to detect QR Code
		qrDetector.setProcessor(new Detector.Processor<Barcode>() {
			@Override
			public void release() {}

			@Override
			public void receiveDetections(Detector.Detections<Barcode> detections) {
				final SparseArray<Barcode> qrCodes = detections.getDetectedItems();

				// Only the first detected code is used. Frames without a code are ignored.
				if (qrCodes.size() != 0) {
					qrCodeText = qrCodes.valueAt(0).displayValue;

					//retrieve device time for check-in time
					Calendar c = Calendar.getInstance();

					// set the format to sdf
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
					// The device time, formatted as yyyy-MM-dd HH:mm:ss, is kept as the check-in
					// time, though a successful UserTask later overwrites it with the server's
					// checkin value.
					String formattedDate = sdf.format(c.getTime());
					checkInTime = formattedDate;
					cameraActive = true;
					// Releasing the detector after the first hit keeps further frames from
					// starting more lookups.
					qrDetector.release();

					// Detections arrive off the UI thread. The beep, the parsing and the AsyncTask
					// start run on the UI thread.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MediaPlayer qrScanSound = MediaPlayer.create(getContext(), R.raw.beep_sound);
							qrScanSound.start();

							final String qrCodeType;

							// The first character is the code type; R marks a resident code.
							qrCodeType = qrCodeText.substring(0,1);
							qrCodeText.substring(1,qrCodeText.length());

							scanPending = true;

							// In pass check-out mode the scanned text is sent as a pass number,
							// with the QR code and visitor id sent as null.
							if(fragmentFromRootValue.equals("ScanPassCheckOut"))
							{
								visitorPassNoValue = qrCodeText;
								qrCodeText = null;
								passVisitorId = null;
							}

							if(navigationState == 0) {
								// The ScanPassCheckOut test comes before contains, so a qrCodeText
								// nulled above is never dereferenced.
								if (qrCodeType.equalsIgnoreCase("R") && !fragmentFromRootValue.equals("ScanPassCheckOut") && qrCodeText.contains("-")) {

									qrCodeText = qrCodeText.substring(1,qrCodeText.length());
									// Trace: R123-45 becomes 123-45, giving resident code 123 and
									// property id 45.
									residentCodeFromQr = qrCodeText.substring(0,qrCodeText.indexOf("-"));
									propertyId = qrCodeText.substring(qrCodeText.indexOf("-") + 1,qrCodeText.length());

									new GetResident(getResidentAction, token, residentCodeFromQr, propertyId).execute();
								} else {
									// Everything that is not a resident code goes to the visitor
									// lookup, including codes that start with R but have no dash.
									new UserTask(getVisitorAction, token, passVisitorId, qrCodeText,visitorPassNoValue).execute();
								}
							}
						}
					});

				}
			}
		});
	}

	/**
	 * Builds the camera source from the detector made in onCreate, starts the preview through the
	 * permission check, then arms the detector.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		Log.d("ScanQRcodeFragment2","on create view");

		rootView = inflater.inflate(R.layout.activity_scan_qrcode2, container, false);

		// Requests a 640 by 480 preview with autofocus. onRequestPermissionsResult rebuilds it the
		// same way if it has been released.
		cameraSource = new CameraSource.Builder(getActivity(), qrDetector).setRequestedPreviewSize(640, 480).setAutoFocusEnabled(true).build();

		navigationState = 0;


		checkCameraPermission();
		scanQrCode();

		backButton = rootView.findViewById(R.id.img_navigate_back);
		// Back only pops one back stack entry and does not release the camera here; onPause does
		// that.
		backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getActivity().getSupportFragmentManager().popBackStack();
				}
		});

		return rootView;
	}

	/**
	 * Resident lookup for an R-type code. Its result either opens ScanQRResidentFragment or shows
	 * the invalid-resident dialog.
	 */
	private class GetResident extends AsyncTask<Void, Void, Void> {

		WebService webService = new WebService();

		private final String getAction, getToken, getResidentCode, getPropertyId;

		GetResident(String action, String token ,String residentCode, String propertyId) {
			getAction = action;
			getToken = token;
			getResidentCode = residentCode;
			getPropertyId = propertyId;
		}

		@Override
		protected Void doInBackground(Void... params) {


			requestParams.put("sAction", getAction);
			requestParams.put("sToken", getToken);
			requestParams.put("iResidentId",getResidentCode);
			requestParams.put("iPropertyId",getPropertyId);

			responseMap = webService.invokeProjectService(requestParams);
			// The response must contain a success key. Its text is parsed as a boolean, so
			// anything other than "true" (in any case) counts as failure.
			requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
			Log.d("RESPONSE",String.valueOf(responseMap));

			// On success the data object supplies the resident's neighbourhood, name, gender,
			// photo and unit. A JSON error is only logged and leaves earlier values in place.
			if(requestSuccess) {
				try {
					residentJson = new JSONObject(responseMap.get("data").toString());
					residentNeighbourhoodId = residentJson.getString("neighbourhoodId");
					residentName = residentJson.getString("name");
					residentGender = residentJson.getString("gender");
					residentPhoto = residentJson.getString("photo");
					residentUnit = residentJson.getString("unit");
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d("ScanQRcodeFragment2","Fail to catch json data. ");
				}
			} else {
				Log.e("ScanQRcodeFragment2", "Couldn't get any data from the url");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			//Stop progress dialog
			CommonUtilities.dismissProgressDialog();

			if(requestSuccess) {
				// A resident from another neighbourhood than the guard's condo is rejected with
				// the invalid-resident dialog.
				if(residentNeighbourhoodId.equals(condoId))
				{
					Fragment fragment = null;
					SecurityHomeActivityBM.lastScanSource = "ScanQRcodeFragment2";
					fragment = new ScanQRResidentFragment();

					FragmentManager fm = getActivity().getSupportFragmentManager();
					Bundle args = new Bundle();
					args.putString("photo", residentPhoto);
					args.putString("name", residentName);
					args.putString("gender", residentGender);
					args.putString("unit", residentUnit);
					args.putString("residentId", residentCodeFromQr);
					args.putString("propertyId", propertyId);
					args.putString("FRAGMENT_FROM_ROOT", "ScanQRcodeFragment2");

					fragment.setArguments(args);

					backStackCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
					Log.d("ScanQRcodeFragment2","backStackEntryCount11: "+ backStackCount);
					// Removes this fragment and replaces the container with the resident screen,
					// adding the change to the back stack.
					fm.beginTransaction().remove(ScanQRcodeFragment2.this).replace(R.id.frame_container, fragment).addToBackStack("ScanQRcodeFragment2").commit();
				}
				else{
					showInvalidResidentDialog();
				}
			}
			else
			{
				// A failed lookup silently re-arms scanning without a message.
				stopCameraPreview();
				scanQrCode();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The camera is released before the lookup, so the resident screen or dialog gets it
			// free.
			releaseCamera();
			CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
		}
	}

	/**
	 * Visitor lookup by visitor id, QR code or pass number. Its status and dates choose between a
	 * refusal, a check-out summary, pending approval and the blacklist check.
	 */
	private class UserTask extends AsyncTask<Void, Void, Void> {

		WebService webService = new WebService();

		private final String getAction, getToken, getVisitorId, getQrCode, getVisitorPassNo;

		UserTask(String action, String token ,String visitorId, String qrCode, String visitorPassNo) {
			getAction = action;
			getToken = token;
			getVisitorId = visitorId;
			getQrCode = qrCode;
			getVisitorPassNo = visitorPassNo;
		}

		@Override
		protected Void doInBackground(Void... params) {

			requestParams.put("sAction", getAction);
			requestParams.put("sToken", getToken);
			requestParams.put("iVisitorId",getVisitorId);
			requestParams.put("sQRCode", getQrCode);
			requestParams.put("sVisitorPassNo", getVisitorPassNo);


			responseMap = webService.invokeProjectService(requestParams);
			requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
			Log.d("RESPONSE",String.valueOf(responseMap));

			if(requestSuccess) {
				try {
					// The data array's first element holds VISITOR and VISITATION as nested JSON
					// strings, each parsed again below. An empty array throws a JSONException,
					// which is only logged.
					dataArray = new JSONArray(responseMap.get("data").toString());

					JSONObject jsonObject = dataArray.getJSONObject(0);
					String getObjectVisitor = jsonObject.getString("VISITOR");
					String getObjectVisitation = jsonObject.getString("VISITATION");

					jsonObject = new JSONObject(getObjectVisitor);
					visitorId = jsonObject.getString("id");
					visitorName = jsonObject.getString("name");
					visitorGender = jsonObject.getString("gender");
					visitorPhoto = jsonObject.getString("photo");
					visitorIdentityPhoto = jsonObject.getString("IDphoto");
					visitorMobile = jsonObject.getString("mobile");
					visitorIdType = jsonObject.getString("IDType");
					visitorIdLicense = jsonObject.getString("IDNo");
					withVehicle = jsonObject.getString("withVehicle");
					vehicleNo = jsonObject.getString("vehicleNo");
					Log.d("ScanQRcodeFragment2","vehicalNo"+vehicleNo);
					visitorToken = jsonObject.getString("visitToken");
					visitorExtraField = jsonObject.getString("EXTRA_FIELD");

					// The VISITATION object gives the neighbourhood checked against condoId, the
					// resident details, the status and the visit and depart date and time.
					jsonObject = new JSONObject(getObjectVisitation);
					neighbourhoodId = jsonObject.getString("neighbourhoodId");
					residentId = jsonObject.getString("residentId");
					residentName = jsonObject.getString("residentName");
					residentBlockstreetId = jsonObject.getString("blockstreetId");
					residentUnitId = jsonObject.getString("unitId");
					residentUnitNo = jsonObject.getString("unit");
					visitType	= jsonObject.getString("visitType");
					totalVisitors = jsonObject.getString("totalVisitor");
					visitPurpose = jsonObject.getString("visitPurpose");
					qrCode = jsonObject.getString("qrCode");
					visitorPassId = jsonObject.getString("visitorPassId");
					visitStatus = jsonObject.getString("status");
					visitPass  = jsonObject.getString("visitPass");
					visitDate = jsonObject.getString("visitDate");
					visitTime = jsonObject.getString("visitTime");
					departDate = jsonObject.getString("departDate");
					departTime = jsonObject.getString("departTime");
					checkInTime	= jsonObject.getString("checkin");
					checkOutTime	= jsonObject.getString("checkout");
					checkInDuration	= jsonObject.getString("checkedInDuration");
					stayDuration	= jsonObject.getString("stayDuration");
					blacklistedFlag = jsonObject.getString("BLACKLISTED");
					recurringFlag = jsonObject.getString("RECURRING");


				} catch (JSONException e) {
					e.printStackTrace();
					Log.d("ScanQRcodeFragment2","Fail to catch json data. ");
				}
			} else {
				Log.e("ScanQRcodeFragment2", "Couldn't get any data from the url");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			CommonUtilities.dismissProgressDialog();

			String message = "";

			if(requestSuccess) {
				// Normal mode with a pass from this condo. Pass check-out mode or another
				// neighbourhood goes to the else branch below.
				if(neighbourhoodId.equals(condoId) && !fragmentFromRootValue.equals("ScanPassCheckOut"))
				{
					// Status A is an approved visit, checked against today's date and the arrival
					// time.
					if (visitStatus.equals("A")) {
						// Both dates are formatted and parsed as dd MMM yyyy, so they compare at
						// midnight and only the day counts.
						SimpleDateFormat dateFormatFromString = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
						String getDate = dateFormatFromString.format(Calendar.getInstance().getTime());

						Date date1 = null;
						Date date2 = null;

						try {
							date1 = dateFormatFromString.parse(getDate);
							date2 = dateFormatFromString.parse(visitDate);
							Log.d("ScanQRcodeFragment2", "getDate: " + date1);
							Log.d("ScanQRcodeFragment2", "getDate: " + date2);
						} catch (ParseException e) {
							e.printStackTrace();
						}

						// An earlier visit day means expired. A later one gets the arrival window
						// message. Only the visit day itself goes on to the time check.
						if(date2.before(date1)){
							message = getResources().getString(R.string.txt_qrcode_expired);
						}else if(date2.after(date1)){
							message = "Visitors are only allowed to check-in an hour before and after the arrival time register.";
						} else {
							if (visitStatus.equals("P")) {
								showInvitePendingDialog();
								return;
							}

							// The hh:mm a times parse onto the same base day, so only the clock
							// time is compared. Trace: visit time 10:00 AM opens the window at
							// 09:00 AM, so 09:30 AM proceeds to the blacklist check and 08:30 AM
							// is refused.
							SimpleDateFormat timeFormatFromString = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
							String getTime = timeFormatFromString.format(Calendar.getInstance().getTime());
							try {
								// Acts as the end of the window. A time after 11:59 PM falls
								// outside it.
								Date date11 = timeFormatFromString.parse("11:59 PM");
								Date date22 = timeFormatFromString.parse(getTime);
								Date date13 = timeFormatFromString.parse(visitTime);
								if(date22.after(new Date(date13.getTime() + TimeUnit.HOURS.toMillis(-1))) && date22.before(date11)){
									checkVisitorBlacklist();
									return;
								}
								showVisitorSuccessDialog("Visitors are only allowed to check-in an hour before and after the arrival time register.");
								return;
							} catch (ParseException e) {
								e.printStackTrace();
								return;
							}
						}
					} else if (visitStatus.equals("P")) {
						// Status P is still waiting for the resident's approval.
						message = getResources().getString(R.string.txt_visitor_wait_approval);
					} else if (visitStatus.equals("I")) {
						showCheckOutDialog();
						return;
					} else if (visitStatus.equals("T")) {
						message = getResources().getString(R.string.txt_qrcode_expired);
					} else if (visitStatus.equals("C")) {
						// Status C is a cancelled pass. showErrorDialog leaves for the home screen
						// instead of re-arming scanning.
						message = getActivity().getResources().getString(R.string.txt_pass_cancelled);
						showErrorDialog(message);
						return;
					} else if (visitStatus.equals("O")) {

						// Status O is a used pass. Only a MULTIPLE visit still before its
						// departure may check in again.
						message = getResources().getString(R.string.txt_qrcode_used);

						if (visitType.equals("MULTIPLE")){

							// The dates are compared by day and the times by clock only. Trace:
							// depart date today at 06:00 PM with the current time 05:00 PM
							// proceeds, and any day before the depart date proceeds whatever the
							// time.
							SimpleDateFormat dateFormatFromString = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
							String getDate = dateFormatFromString.format(Calendar.getInstance().getTime());

							Date date11 = null;
							Date date2 = null;
							try {
								date11 = dateFormatFromString.parse(getDate);
								date2 = dateFormatFromString.parse(departDate);
							} catch (ParseException e) {
								e.printStackTrace();
							}

							// print current time
							SimpleDateFormat timeFormatFromString = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
							String getTime = timeFormatFromString.format(Calendar.getInstance().getTime());
							Date date13 = null;
							Date date22 = null;
							try {
								date13 = timeFormatFromString.parse(getTime);
								date22 = timeFormatFromString.parse(departTime);
								Log.d("ScanQRcodeFragment2", "getTime: " + date13);
								Log.d("ScanQRcodeFragment2", "getTime: " + date22);
							} catch (ParseException e) {
								e.printStackTrace();
							}

							if (date11.equals(date2))
							{
								if (date22.after(date13)) {
									checkVisitorBlacklist();
									return;
								}
							}
							else if (date11.before(date2))
							{
								checkVisitorBlacklist();
								return;
							}
						}
					}
					else {
						// Any other status is treated as waiting for approval.
						message = getResources().getString(R.string.txt_visitor_wait_approval);
					}
				}
				else {
					// In pass check-out mode only a checked-in pass from this condo gets the
					// check-out summary; anything else is invalid.
					if(neighbourhoodId.equals(condoId) && fragmentFromRootValue.equals("ScanPassCheckOut") && visitStatus.equals("I")) {
						showCheckOutDialog();
						return;
					}
					message = getResources().getString(R.string.txt_qrcode_invalid);
				}
			}
			else
			{
				// In pass check-out mode with available passes enabled, a failed lookup names the
				// scanned pass number as not used, in bold HTML.
				if(fragmentFromRootValue.equals("ScanPassCheckOut") && accountSettings.getAvailablePass()!= null && accountSettings.getAvailablePass().equals("Y"))
				{
					message = "<b>" + getResources().getString(R.string.txt_invalid_visitor_pass) + "</b>";
					message = message + "<br/><br/>";

					message = message + getResources().getString(R.string.txt_pass_not_used).replace("[visitor_pass_no]", visitorPassNoValue);

					showHtmlErrorDialog(Html.fromHtml(message));
					return;
				}
				message = getResources().getString(R.string.txt_qrcode_invalid);
			}
			// Every path that did not return shows its message with the alert icon, and the button
			// re-arms scanning.
			showVisitorSuccessDialog(message);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
		}
	}

	/**
	 * Sends the check-out for the visitor id and token from UserTask, then either reports success
	 * or runs the hardware queue.
	 */
	private class checkOutVisitor extends AsyncTask<Void, Void, Void> {

		WebService webService = new WebService();

		private final String getAction, getToken, getVisitorId, getVisitorToken;

		checkOutVisitor(String action, String token, String visitorId, String visitorToken) {
			getAction = action;
			getToken = token;
			getVisitorId = visitorId;
			getVisitorToken = visitorToken;
		}

		@Override
		protected Void doInBackground(Void... params) {


			requestParams.put("sAction", getAction);
			requestParams.put("sToken", getToken);
			requestParams.put("iVisitorId",getVisitorId);
			requestParams.put("sVisitorToken", getVisitorToken);

			// Only the success flag is read. The error text, if any, is read from responseMap in
			// onPostExecute.
			responseMap = webService.invokeProjectService(requestParams);
			requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
			Log.d("RESPONSE",String.valueOf(responseMap));

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			//Stop progress dialog
			CommonUtilities.dismissProgressDialog();
			// isAdded guards against a response that arrives after the fragment is detached, which
			// would make getResources fail.
			if(requestSuccess && isAdded()) {
				// With no interlinked hardware the check-out ends with the success dialog.
				// Otherwise processCheckOutQueue opens the gates or locks and the success message
				// comes from there.
				if(interlinkList.size() == 0){
					checkedOutMessage = getResources().getString(R.string.txt_visitor_checked_out);
					checkedOutMessage = checkedOutMessage.replace("[visitor_name]", visitorName);
					notificationAction = visitNotifyCheckInType;
					showSuccessDialog(checkedOutMessage);
				}else{
					processCheckOutQueue();
				}
			}
			else if(isAdded())
			{
				// The refusal is shown; its OK button starts scanning again.
				showVisitorSuccessDialog(responseMap.get("error").toString());
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
		}
	}

	/**
	 * Asks the server whether the visitor's name and ID number are blacklisted before the walk-in
	 * registration opens.
	 */
	private class checkVisitorBlacklistTask extends AsyncTask<Void, Void, Void> {

		WebService webService = new WebService();

		private final String getAction, getToken, getVisitorName, getIdentityNo;

		checkVisitorBlacklistTask(String action, String token, String visitorName, String identityNo) {
			getAction = action;
			getToken = token;
			getVisitorName = visitorName;
			getIdentityNo = identityNo;
		}

		@Override
		protected Void doInBackground(Void... params) {


			requestParams.put("sAction", getAction);
			requestParams.put("sToken", getToken);
			requestParams.put("sVisitorName", getVisitorName);
			requestParams.put("sIdentityNo", getIdentityNo);

			responseMap = webService.invokeProjectService(requestParams);
			requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
			Log.d("RESPONSE",String.valueOf(responseMap));

			// parse data to variables
			if(requestSuccess) {
				try {

					// The first data element carries a blacklisted field. Only Y, in any case,
					// counts as blacklisted.
					dataArray = new JSONArray(responseMap.get("data").toString());
					JSONObject jsonObject = dataArray.getJSONObject(0);
					blacklistedFromServer = jsonObject.getString("blacklisted");

				} catch (JSONException e) {
					e.printStackTrace();
					Log.d("ScanQRcodeFragment2","Fail to catch json data. ");
				}
			} else {
				Log.e("ScanQRcodeFragment2", "Couldn't get any data from the url");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// A failed request does nothing here: neither a dialog nor navigation, and the
			// progress dialog is not dismissed.
			if(requestSuccess) {

				// The camera is released before either the error dialog or the registration screen
				// takes over.
				releaseCamera();

				if(blacklistedFromServer.equalsIgnoreCase("Y")){
					String blacklistedMsg = "";

					blacklistedMsg = "<b>" + getResources().getString(R.string.txt_visitor_blacklisted) + "</b>";
					blacklistedMsg = blacklistedMsg + "<br/>";
					blacklistedMsg = blacklistedMsg + "<br/>";
					blacklistedMsg = blacklistedMsg + getResources().getString(R.string.txt_visitor_blacklisted_msg).replace("[visitor_name]", visitorName);

					// String.valueOf on the Spanned keeps only the plain text, so the bold and
					// line breaks are lost before showErrorDialog.
					blacklistedMsg = String.valueOf(Html.fromHtml(blacklistedMsg));

					showErrorDialog(blacklistedMsg);
				}
				else {
					// navigationState limits this to one registration screen per visit to this
					// fragment. The detector is re-armed after it opens.
					if (navigationState == 0) {
						openRegisterWalkIn();
						// for run one time only
						navigationState = 1;
					}
					stopCameraPreview();
					scanQrCode();
				}

				//Stop progress dialog
				CommonUtilities.dismissProgressDialog();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Three cases: permission granted starts the preview, a previous denial shows an explanation
	 * first, and otherwise the stored flag chooses between asking directly and sending the guard
	 * to the app settings.
	 */
	private void checkCameraPermission() {
		// isMenuLoaded must be true before startCameraPreview adds the preview.
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) { // already allowed
			CommonUtilities.isMenuLoaded = true;
			startCameraPreview();
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) { //deny once

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			TextView title = new TextView(getActivity());
			title.setText(getResources().getString(R.string.txt_allow_ipjh_camera));
			title.setTextColor(getResources().getColor(R.color.common_text_color));
			title.setTypeface(null, Typeface.BOLD);
			title.setTextSize(18);
			title.setPadding(60, 50, 0, 0);
			builder.setCustomTitle(title);
			builder.setMessage("This lets you use your camera inside of i-Estate");
			builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// Request code 0 is handled in onRequestPermissionsResult.
					requestPermissions(new String[] {Manifest.permission.CAMERA}, 0);
				}
			});
			builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
				}
			});
			builder.show();
		} else {

			// user denied flag for Manifest.permission.CAMERA
			if (!permissionPrefs.getBoolean(Manifest.permission.CAMERA, false)) {
				// Directly request for required permission
				requestPermissions(new String[] {Manifest.permission.CAMERA}, 0);
			} else {
				// Used when the stored flag is true. The system prompt is skipped and the guard is
				// sent to the app settings.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				TextView title = new TextView(getActivity());
				title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
				title.setTextColor(getResources().getColor(R.color.common_text_color));
				title.setTypeface(null, Typeface.BOLD);
				title.setTextSize(18);
				title.setPadding(60, 50, 0, 0);
				builder.setCustomTitle(title);
				builder.setMessage(Html.fromHtml(
						"<b>Camera</b><br/>This lets you use your camera inside of i-Estate<br/><br/>"
								+ "To enable this, click App Settings below and activate Camera under the Permissions menu."));
				builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
						// Request code 101 brings the result back to onActivityResult, which
						// checks the permission again.
						startActivityForResult(intent, 101);
						Toast.makeText(getActivity(), "Go to Permissions to Grant Camera", Toast.LENGTH_SHORT).show();
					}
				});
				builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
					}
				});
				builder.show();
			}
		}
	}

	/**
	 * Marks the pause and releases the camera, so another screen can open it.
	 */
	@Override
	public void onPause() {
		Log.d("ScanQRcodeFragment2","on pause");
		super.onPause();
		cameraPaused = true;

		releaseCamera();
	}

	/**
	 * Trace: onPause sets it true, then releaseCamera sets it false whenever a camera source
	 * existed, so startCameraPreview only takes its paused branch if onPause ran with no camera
	 * source.
	 */
	boolean cameraPaused = false;
	/**
	 * Only runs after the camera permission has been granted. In the paused branch it stops the
	 * old preview instead of adding a new one.
	 */
	private void startCameraPreview(){

		if(CommonUtilities.isMenuLoaded){

			if(cameraPaused){
				cameraPaused = false;
				CameraPreview2.stop();
			}else{
				// Adds the preview to the camera frame, then overlays the manual entry box above
				// it.
				CameraPreview2 preview = new CameraPreview2(getActivity(), cameraSource);

				FrameLayout previewCamera = rootView.findViewById(R.id.cameraPreview);
				previewCamera.addView(preview);

				addQrInputView(previewCamera);
			}
		}
	}

	/**
	 * Sets the source to null after release, so a second call does nothing.
	 * onRequestPermissionsResult rebuilds the source when it is null.
	 */
	private void releaseCamera(){
		if(cameraSource != null) {
			cameraSource.release();
			cameraSource = null;
			cameraPaused = false;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 0:
				// An empty result array, which can come from an interrupted request, counts as
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// User allowed camera permission
					CommonUtilities.isMenuLoaded = true;
					if(cameraSource == null)
						cameraSource = new CameraSource.Builder(getActivity(), qrDetector).setRequestedPreviewSize(640, 480).setAutoFocusEnabled(true).build();
					startCameraPreview();
				} else {
					// User denied camera permission
					CommonUtilities.isMenuLoaded = false;
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		Log.d("ScanQRcodeFragment2","on resume");
		super.onResume();

		// A count of 1, recorded when navigating away, resets navigationState, so the next scan
		// can open the registration screen again.
		if(backStackCount == 1) {
			navigationState = 0;
		}
	}

	/**
	 * Passes every visitor and visit field to RegisterWalkInVisitorNew1. Unlike
	 * showInvitePendingDialog it replaces the container instead of adding to it.
	 */
	public void openRegisterWalkIn(){

		SecurityHomeActivityBM.lastScanSource = "ScanQRcodeFragment2";
		Fragment fragment = new RegisterWalkInVisitorNew1();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Bundle args = new Bundle();

		args.putString("VISITOR_ID", visitorId);
		args.putString("VISITOR_NAME", visitorName);
		args.putString("VISITOR_GENDER", visitorGender);
		args.putString("VISITOR_PHOTO", visitorPhoto);
		args.putString("VISITOR_IDENTITY_PHOTO", visitorIdentityPhoto);
		args.putString("VISITOR_MOBILE",visitorMobile);
		args.putString("VISITOR_ID_TYPE", visitorIdType);
		args.putString("VISITOR_ID_LICENSE", visitorIdLicense);
		args.putString("WITHVEHICLE", withVehicle);
		args.putString("VEHICLE_NO",vehicleNo);
		args.putString("VISITOR_TOKEN", visitorToken);
		args.putString("VISITOR_PASS_NO", visitPass);
		args.putString("VISITOR_EXTRA_FIELD", visitorExtraField);
		args.putString("RESIDENT_ID", residentId);
		args.putString("RESIDENT_NAME", residentName);
		args.putString("RESIDENT_BLOCKSTREET_ID", residentBlockstreetId);
		args.putString("RESIDENT_UNIT_ID", residentUnitId);
		args.putString("RESIDENT_UNIT_NO", residentUnitNo);
		args.putString("VISIT_TYPE", visitType);
		args.putString("TOTAL_VISITOR", totalVisitors);
		args.putString("VISIT_PURPOSE", visitPurpose);
		args.putString("VISIT_STATUS", visitStatus);
		args.putString("VISIT_PASS", visitPass);
		args.putString("VISIT_DATE", visitDate);
		args.putString("VISIT_TIME", visitTime);
		args.putString("DEPART_DATE", departDate);
		args.putString("DEPART_TIME", departTime);
		args.putString("CHECK_IN", checkInTime);
		args.putString("CHECK_OUT", checkOutTime);
		args.putString("CHECK_IN_DURATION", checkInDuration);
		args.putString("BLACKLISTED",blacklistedFlag);
		args.putString("RECURRING", recurringFlag);
		args.putString("FRAGMENT_FROM_ROOT", "ScanQRcodeFragment2");

		fragment.setArguments(args);

		backStackCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
		Log.d("ScanQRcodeFragment2","backStackEntryCount11: "+ backStackCount);
		// Added to the back stack under this fragment's name, so Back returns to the scanner.
		fm.beginTransaction().remove(ScanQRcodeFragment2.this).replace(R.id.frame_container, fragment).addToBackStack("ScanQRcodeFragment2").commit();
	}

	/**
	 * Hides the soft keyboard for the given view's window.
	 */
	public void hideKeyboard(View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Builds the manual entry row in code: a full-size container, a horizontally centred row with
	 * a bottom margin, and inside it the text box with a camera icon that acts as the submit
	 * button.
	 */
	private void addQrInputView(FrameLayout contentView){

		final RelativeLayout layoutContainer = new RelativeLayout(getActivity());
		final RelativeLayout layoutRel = new RelativeLayout(getActivity());
		final LinearLayout layoutLin = new LinearLayout(getActivity());

		layoutContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		contentView.addView(layoutContainer);

		RelativeLayout.LayoutParams linParams = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams relParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		//set position
		linParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// Both margins come from dimension resources and are cast to whole pixels.
		int margins = (int) getResources().getDimension(R.dimen.activity_login_form_margin_size);
		int maginsImg = (int) getResources().getDimension(R.dimen.activity_login_button_margin_size);

		linParams.setMargins(0, 0, 0, margins);
		layoutRel.setLayoutParams(relParams);
		layoutLin.setLayoutParams(linParams);

		layoutLin.setOrientation(LinearLayout.HORIZONTAL);
		layoutContainer.addView(layoutLin);
		layoutLin.addView(layoutRel);

		// Screens at 265 dpi or lower take the drawer_slider_width dimension as the box width, and
		// denser screens take profile_height.
		if(getResources().getDisplayMetrics().densityDpi <= 265) {
			editTextWidth = (int) getResources().getDimension(R.dimen.drawer_slider_width);
		} else {
			editTextWidth = (int) getResources().getDimension(R.dimen.profile_height);
		}

		getResources().getDimension(R.dimen.login_banner_logo_width);

		//Edit text
		final EditText editText = new EditText(getActivity());
		RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams(editTextWidth,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		editTextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		editTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		editTextParams.setMargins(0, 0, 0, margins);
		editText.setLayoutParams(editTextParams);
		// A generated id lets the camera icon be placed with END_OF and aligned to the text box.
		int editTextId = EditText.generateViewId();
		editText.setId(editTextId);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!editText.hasFocus()) {
					hideKeyboard(v);
				}
			}
		});
		editText.setBackground(getResources().getDrawable(R.drawable.custom_qr_code_edittext));
		editText.setHint(getResources().getString(R.string.txt_enter_qrcode));
		editText.setGravity(Gravity.BOTTOM);


		//Imageview
		final ImageView cameraImg = new ImageView(getActivity());
		int imgViewWidth = (int) getResources().getDimension(R.dimen.imgview_icon_camera_width);
		getResources().getDimension(R.dimen.drawer_slider_height2);
		RelativeLayout.LayoutParams cameraImgParams = new RelativeLayout.LayoutParams(imgViewWidth,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		cameraImgParams.addRule(RelativeLayout.END_OF, editTextId);
		cameraImgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		cameraImgParams.addRule(RelativeLayout.ALIGN_TOP, editTextId);
		cameraImgParams.addRule(RelativeLayout.ALIGN_BOTTOM, editTextId);
		cameraImgParams.setMargins(0, 0, maginsImg, margins);
		cameraImg.setLayoutParams(cameraImgParams);
		cameraImg.setBackground(getResources().getDrawable(R.drawable.camera_icon_inactive));


		layoutRel.addView(editText);
		layoutRel.addView(cameraImg);

		// Submitting parses the typed text the same way as a scanned code, but does not depend on
		// navigationState.
		cameraImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				hideKeyboard(view);

				qrCodeText = editText.getText().toString();

				// An empty box only triggers a toast, so substring is never called on an empty
				// string here.
				if(TextUtils.isEmpty(qrCodeText)){
					Toast.makeText(getActivity(), "Please enter the Visitor Pass number",Toast.LENGTH_SHORT).show();
				}else{

					String qrCodeType;

					qrCodeType = qrCodeText.substring(0,1);
					qrCodeText.substring(1,qrCodeText.length());

					// The ScanPassCheckOut test is checked before the pass number is moved, so in
					// pass mode the typed text always goes to the visitor lookup as a pass number.
					if(qrCodeType.equalsIgnoreCase("R") && !fragmentFromRootValue.equals("ScanPassCheckOut") && qrCodeText.contains("-")) {

						qrCodeText = qrCodeText.substring(1,qrCodeText.length());
						residentCodeFromQr = qrCodeText.substring(0,qrCodeText.indexOf("-"));
						propertyId = qrCodeText.substring(qrCodeText.indexOf("-") + 1,qrCodeText.length());

						new GetResident(getResidentAction, token, residentCodeFromQr, propertyId).execute();
					}
					else{
						if(fragmentFromRootValue.equals("ScanPassCheckOut"))
						{
							visitorPassNoValue = qrCodeText;
							qrCodeText = null;
						}
						scanPending = true;
						new UserTask(getVisitorAction, token, passVisitorId, qrCodeText, visitorPassNoValue).execute();
					}
				}
			}
		});
		// A view keeps a single focus listener, so this one replaces the listener above, and the
		// keyboard is hidden on every focus change.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				hideKeyboard(view);
			}
		});

	}

	/**
	 * Starts the blacklist check only with a network and a compatible device. Otherwise a message
	 * dialog is shown. Any exception is caught and logged.
	 */
	public void checkVisitorBlacklist(){
		try{
			if(CommonUtilities.isNetworkAvailable(getActivity())) {
				if(CommonUtilities.isDeviceCompatible()) {
					new checkVisitorBlacklistTask(checkVisitorBlacklistAction, token, visitorName, visitorIdLicense).execute();
					CommonUtilities.pendingLogout = false;
				} else {
					CommonUtilities.dismissProgressDialog();
					String noSystemNotificationMsg = getResources().getString(R.string.lost_connection_to_host);
					CommonUtilities.showMessageDialog(getActivity(), noSystemNotificationMsg, false);
				}
			} else {
				CommonUtilities.dismissProgressDialog();
				String noSystemNotificationMsg = getResources().getString(R.string.no_internet_connection);
				CommonUtilities.showMessageDialog(getActivity(), noSystemNotificationMsg, false);
			}
		}catch(Exception e){
			e.getMessage();
			Log.d("ScanQRcodeFragment2","checkVisitorBlacklist: " + e);
		}
	}

	/**
	 * Loaded in onCreate. Each entry is a map with action, type, macAddress, model, name,
	 * pairingCode, password and serialNo, read in processCheckOutQueue.
	 */
	private ArrayList<HashMap<String, Object>> interlinkList = new ArrayList<>();

	private boolean photoTaken = false;
	/**
	 * Handles the camera photo (request code 1), the gallery pick (request code 2), and the return
	 * from the app settings (request code 101).
	 */
	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		Activity activity = getActivity();

		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1) {
				// Looks for temp.jpg in the external storage root. If it is missing, f stays the
				// directory itself.
				File f = new File(Environment.getExternalStorageDirectory().toString());
				File[] files = f.listFiles();
				for (File temp : files != null ? files : new File[0]) {
					if (temp.getName().equals("temp.jpg")) {
						f = temp;
						break;
					}
				}
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();

					Bitmap bitmap;
					bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
					int width = (int) getResources().getDimension(R.dimen.imgview_img_width);
					int height = (int) getResources().getDimension(R.dimen.imgview_img_height);

					// The photo is scaled to the imgview_img_width and imgview_img_height
					// dimensions before it is shown and saved.
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

					photoView.setImageBitmap(scaledBitmap);

					// The scaled copy is saved as JPEG at quality 85 into a fixed subfolder, named
					// by the current time in milliseconds, and the temporary file is deleted.
					String filePath = String.valueOf(Environment.getExternalStorageDirectory()) + File.separator + "i-Estate" + File.separator + "default";

					f.delete();
					OutputStream outFile = null;
					File file = new File(filePath, String.valueOf(System.currentTimeMillis()) + ".jpg");

					try {
						outFile = new FileOutputStream(file);
						scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 85, outFile);
						outFile.flush();
						outFile.close();
					} catch (FileNotFoundException e)
					{ e.printStackTrace(); }
					catch (IOException e)
					{ e.printStackTrace(); }
					catch (Exception e)
					{ e.printStackTrace(); }

				} catch (Exception e) { e.printStackTrace(); }

			} else if (requestCode == 2) {

				// The gallery result is resolved to a file path through the DATA column of the
				// media store, then decoded and scaled like the camera photo.
				Uri selectedImage = data.getData();
				String[] filePath = {MediaStore.Images.Media.DATA};
				Cursor c = getActivity().getContentResolver().query(selectedImage, filePath, null, null, null);
				c.moveToFirst();
				int columnIndex = c.getColumnIndex(filePath[0]);
				String picturePath = c.getString(columnIndex);
				c.close();
				int width = (int) getResources().getDimension(R.dimen.imgview_img_width);
				int height = (int) getResources().getDimension(R.dimen.imgview_img_height);

				Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(picturePath), width, height, true);

				Log.w("ScanQRcodeFragment2", "" + picturePath);

				photoView.setImageBitmap(bitmap);

			}
			photoTaken = true;
		} else if (requestCode == 101) {
			// Back from the app settings: if camera permission is now granted, the preview starts
			// without asking again.
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) { // already allowed
				CommonUtilities.isMenuLoaded = true;
				startCameraPreview();
			}
		}
	}

}
