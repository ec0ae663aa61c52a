/*
 * Shows one visitor's profile loaded from the project web service and lets the signed-in user act
 * on it according to role: check in with a reference number, add a second-entry remark, check out,
 * blacklist or clear a blacklist, call or text the visitor, and view the ID photo or captured
 * footage. Each request runs in an inner AsyncTask. Its doInBackground fills the shared response,
 * success and profile fields, and its onPostExecute updates the views or opens a result dialog.
 * When a check-out or remark succeeds and interlinked hardware records exist,
 * processVisitorActions walks them. For a gate it scans, then writes a packet through a bound
 * BLELiftService; for a door it finds the device through BluetoothManagerBLE and opens it. Timers,
 * flags and the single dialog field are shared across these paths, so each step dismisses or
 * releases what the previous step left open, and a time-tick receiver advances the duration text
 * on the status badge once a minute.
 */
package com.ixririx.ipjh.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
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
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.BLE_lift.BLELiftService;
import com.ixririx.ipjh.BLE_lift.BleEncryptUtils;
import com.ixririx.ipjh.activity.ShowImageByUrlActivity;
import com.ixririx.ipjh.adapter.DoorAccessNearbyDeviceAdapter;
import com.ixririx.ipjh.doorAccessBt.BluetoothManagerBLE;
import com.ixririx.ipjh.doorAccessBt.OperateCallBack;
import com.ixririx.ipjh.doorAccessBt.ZKBluetoothDevice;
import com.ixririx.ipjh.doorAccessBt.ZkBtDeviceType;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.SendPushNotification;
import com.ixririx.ipjh.utils.SessionManager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import android.app.Activity;
import android.text.TextUtils;
import com.ixririx.ipjh.doorAccessBt.BIOConnectAsyncTask;
import com.ixririx.ipjh.doorAccessBt.BioBtBusiness;
import com.ixririx.ipjh.doorAccessBt.BtSwitchBusiness;
import com.ixririx.ipjh.utils.CommonUtilities;
import android.graphics.Typeface;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import androidx.fragment.app.FragmentManager;
import blefactory.BleManagerProvider;
import com.ixririx.ipjh.doorAccessBt.BioBTGattAttributes;
import com.ixririx.ipjh.doorAccessBt.IX8ConnectAsyncTask;
import com.ixririx.ipjh.doorAccessBt.MA300ConnectAsyncTask;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;
import androidx.core.app.ActivityCompat;
import android.content.ContentUris;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.Html;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.ixririx.ipjh.fragment.Security.RegisterWalkInVisitorNew4;
import android.os.AsyncTask;
import com.ixririx.ipjh.utils.WebService;
import org.json.JSONException;
import org.json.JSONObject;
import com.ixririx.ipjh.utils.DownloadProfilePhoto;

/**
 * Almost all state lives in fields shared by the UI, the BLE callbacks, the timers and the inner
 * tasks. Only the tasks' doInBackground runs off the main thread, where it writes requestParams,
 * response, success and, in getVisitorTask, the parsed profile fields that onPostExecute then
 * reads.
 */
public class VisitorProfileFragment extends Fragment {


    /**
     * Besides tagging log lines, this value is passed as FRAGMENT_FROM and used as the back-stack
     * name whenever this fragment opens another screen, so changing it changes what those screens
     * receive.
     */
    private String logTag = "VisitorProfileFragment";

    private ImageButton backButton;
    /**
     * Holds the dialog created most recently. Nearly every show method overwrites it, so a later
     * dismiss() acts on whichever dialog was shown last, not necessarily the one that started the
     * flow.
     */
    private AlertDialog dialog;
    /**
     * Kept apart from dialog so the options menu from showVisitorOptionsDialog can be dismissed by
     * its own buttons even after one of them has put a new dialog into dialog.
     */
    private AlertDialog confirmDialog;

    /**
     * Static, so the door device chosen by matchNearbyDevice or searchForDevice is shared by every
     * instance and can be read by the static ControlFrgHandler without going through its weak
     * reference.
     */
    public static ZKBluetoothDevice connectedDevice;
    /**
     * Obtained in startBluetoothConnection and null until a lock record has been processed; the
     * door paths, ControlFrgHandler and the SEARCHING cancel button use it afterwards.
     */
    private BluetoothManagerBLE bluetoothManager2;

    /**
     * Final but assigned in the instance initializer below. The same object goes to bindService in
     * connectBluetooth and to every unbindService call, which must receive the connection that was
     * bound.
     */
    private final ServiceConnection liftServiceConnection;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected. The services-discovered
     * branch and disconnectBluetooth call it directly, so they expect the binding to have
     * completed first.
     */
    private BLELiftService liftService;
    /**
     * Created in onCreate and keyed with the gate's MAC in initBluetoothAndConnect;
     * disconnectBluetooth asks it for the packet it writes.
     */
    private BleEncryptUtils bleEncryptUtils;
    /**
     * The characteristic found by the services-discovered branch. connectBluetooth clears it
     * before each attempt, so an earlier gate's characteristic is not reused.
     */
    private BluetoothGattCharacteristic gattCharacteristic = null;
    /**
     * Characteristics of the matching service from the last discovery; connectBluetooth also
     * clears these.
     */
    private List<BluetoothGattCharacteristic> gattCharacteristics;

    /**
     * Created in onServiceConnected for every binding. connectBluetooth sets it to null first, and
     * the disconnect broadcast and the gate cancel button check for null before cancelling it.
     */
    private CountDownTimer connectTimer = null;
    /**
     * The overall 24-second limit on a gate attempt. startHangTimer creates it, and
     * cancelHangTimer cancels it on success, give-up or cancel.
     */
    private CountDownTimer hangTimer = null;
    /**
     * Scan period in milliseconds given to the delayed check in setScanning. Each retry adds 1000,
     * giving 5000, 6000 and 7000, and resetScanTimer puts it back to 5000.
     */
    private long connectTimeoutMillis = 5000L;
    /**
     * Set to false when a door or gate search starts and to true when the user cancels one. While
     * it is true, onScanFinished, onScanFailed and the connect timer skip their failure messages.
     */
    private boolean isConnected = false;
    private boolean isDisconnecting = false;
    /**
     * Becomes true on the GATT connected broadcast. The SEARCHING_GATE cancel button disconnects
     * and releases the lift service only while it is true.
     */
    private boolean gateConnected = false;
    /**
     * Tracks whether gattReceiver is registered, so the several timers and callbacks that release
     * it unregister it once. Together with isServiceBound it also makes the unlock button refuse a
     * new attempt.
     */
    private boolean isGattReceiverRegistered = false;
    /**
     * True from the connect timer's first tick until its onFinish. The disconnect broadcast uses
     * it to choose between releasing the service and stopping the timer.
     */
    private boolean isConnectedToDevice = false;
    /**
     * Tracks whether liftServiceConnection is bound, so only the first of the release paths calls
     * unbindService.
     */
    private boolean isServiceBound = false;
    /**
     * Set when a scanned device's name matches the requested door, and cleared at the start of
     * each door search.
     */
    private boolean doorFound = false;

    /**
     * Map returned by the last web-service call. Every task's doInBackground overwrites it and
     * reads its "success" entry.
     */
    HashMap<String, Object> response;

    /**
     * A Boolean object written by doInBackground and read in onPostExecute. AsyncTask runs
     * onPostExecute after doInBackground returns, so the value read is the one just written.
     */
    Boolean success;

    /**
     * This and the next four action names are sent as sAction by getVisitorTask,
     * checkOutVisitorTask, blackListVisitorTask, checkInVisitorTask and checkInOutTask
     * respectively.
     */
    private String getVisitorAction = "getVisitor2";

    private String checkOutAction = "checkOutVisitor2";

    private String blacklistAction = "blacklistVisitor";
    private String checkInAction = "checkInVisitor2";
    private String checkInOutAction = "checkInOutVisitorSecondEntry";

    /**
     * These four values are sent as sType by blackListVisitorTask through adminDecision.
     * getVisitorTask's onPostExecute picks one from role and status, and the dialog buttons can
     * replace it.
     */
    private String guardBlacklistAction = "GUARD_BLACKLIST";
    private String adminBlacklistAction = "ADMIN_BLACKLIST";
    private String adminApproveBlacklistAction = "ADMIN_APPROVE_BLACKLIST";
    private String adminRejectBlacklist = "ADMIN_REJECT_BLACKLIST";

    /**
     * visitorDataArray holds the response's data array. accessRecords holds the parsed EXTRA_FIELD
     * array and is cleared after a successful second-entry remark.
     */
    JSONArray visitorDataArray, accessRecords;

    private int pageIndex = 1;
    /**
     * Duration text produced by the time-tick receiver. While it is null the receiver parses its
     * digits from baseCode; from the first tick on, each update is built from the previous
     * displayCode.
     */
    private String displayCode = null;

    /**
     * Shared request object. Most tasks replace it with a new instance, while getVisitorTask puts
     * its keys into whichever instance is current, so keys left by an earlier request are sent
     * along.
     */
    RequestParams requestParams = new RequestParams();
    RequestParams cardHistory = new RequestParams();
    RequestParams faceHistory = new RequestParams();
    ArrayList<HashMap<String, String>> dataList = new ArrayList<>();

    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH::mm", Locale.ENGLISH);

    /**
     * Session token from SessionManager's user details, sent as sToken with every request.
     */
    private String sessionToken = "";
    private String timeOutValue = "";
    private String remarkValue = "";
    /**
     * visitorName fills the name label and the result messages, and purposeText holds visitPass.
     * noteLabel is reused by the time-tick receiver for the minute-tens text, and baseCode holds
     * checkedInDuration, the starting text of the duration clock.
     */
    private String visitorName, contactValue, purposeText, noteLabel, baseCode;
    /**
     * condoId and companyId come from the session, and gender picks the default photo. checkInTime
     * is the hour text built by the time-tick receiver, checkOutTime holds the value of the last
     * extra field parsed, hostNameCache the hour-tens digit text and emailText visitTime.
     */
    private String condoId, companyId, gender, checkInTime, checkOutTime, idValue, contactNoteValue, hostNameCache, emailText;
    /**
     * callNumber is the visitor's mobile, used by call and SMS, and checkInFootage2 is the footage
     * URL, which starts empty. visitorPhoto and companyText are the photo and ID-photo URLs.
     * secondText is visitToken, sent as sVisitorToken, and footerText holds withVehicle.
     */
    private String keyText, footerText, secondText, callNumber, checkInFootage2 = "", visitorPhoto, companyText, userRole = "";
    /**
     * retryCount, maxRetries, pageCount and lineCount hold digits of the duration clock in the
     * time-tick receiver. extraFieldCount counts the extra-field rows already added, so
     * addExtraFields does not add the same row twice.
     */
    private int pageCount, retryCount, maxRetries, lineCount, extraFieldCount, totalCount;

    /**
     * Collected in getVisitorTask from EXTRA_FIELD and copied into arrays: approvalNames holds
     * titles, cardNames values and extraIdList ids. All three are cleared before each parse.
     */
    private List<String> approvalNames = new ArrayList<>();
    private List<String> cardNames = new ArrayList<>();
    private List<String> extraIdList = new ArrayList<>();

    /**
     * Parallel arrays with one entry per extra field at the same index: extraFieldLabels holds
     * titles, extraFieldTitles ids and extraFieldValues values.
     */
    private String[] extraFieldLabels, extraFieldTitles, extraFieldValues;

    /**
     * Interlinked hardware records from AccountSettingManager; each map supplies action, type,
     * macAddress, model, name, pairingCode, password and serialNo. When the list is empty,
     * check-out and remark end with a plain message dialog instead of hardware actions.
     */
    private ArrayList<HashMap<String, Object>> visitorRecords = new ArrayList<>();
    /**
     * accessType is visitType, cardText checkout, passText Sunday's recurring flag and cardNumber
     * stayDuration. adminDecision is the sType of the next blacklist request, visitorId the ID
     * argument, cardSecondaryText checkin2Remak and expiryText the id of the last extra field
     * parsed.
     */
    private String accessType, cardText, expiryText, passText, cardNumber, adminDecision, visitorId, cardSecondaryText;
    private boolean hasPhoto = false;

    /**
     * Both permissions are needed before callPhone places a call. Index 0 doubles as the
     * SharedPreferences key recording that the permission was asked for before.
     */
    String[] phonePermissions = new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};
    /**
     * Cleared in onCreate when the VISITOR_MANAGE_VISITOR role manager is loaded and not allowed.
     * getVisitorTask then hides the blacklist and whitelist buttons for resident roles.
     */
    private boolean actionsEnabled = true;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions requestOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

    /**
     * The "permissionStatus" preferences, read and written by callPhone.
     */
    private SharedPreferences prefs;
    /**
     * Supplies the interlinked hardware records loaded in onCreate.
     */
    private AccountSettingManager accountSettingManager;
    /**
     * requireLogin is called on it in onCreate before the user details are read.
     */
    private SessionManager sessionManager;

    /**
     * View references filled by bindViews. Several field names differ from their layout ids, so
     * check bindViews to see which widget each field holds.
     */
    private LinearLayout personalInfoLayout, durationLayout, extraLayout, checkoutLayout, bottomLayout;
    private LinearLayout checkInOutInfoLayout, blacklistInfoLayout, checkInLayout, checkOutLayout, reasonLayout;
    private LinearLayout adminPendingBlacklistLayout;
    private LinearLayout adminButtonsLayout;
    private LinearLayout adminBlacklistApproveButton;
    private LinearLayout adminBlacklistRejectButton;
    private RelativeLayout blacklistLayout, guardBlacklistLayout;
    private View dividerView;

    private ImageView actionIcon, visitorPhotoView;

    private ImageButton btnAction, btnPlaceholder, btnCalendar, editButton, callButton, messageButton;

    private TextView codeTextView, nameLabel, accessTypeText;
    private TextView statusView, checkInTimeView;
    private TextView lockLabel, levelLabel, accessLabel, accessText;
    private TextView cardView, deviceLabel, idLicenseText, blacklistTitle;
    private TextView contactLabel, idLabel, cardSecondaryView, reasonLabel, blacklistReasonText;
    private TextView emailView;
    private TextView blacklistDetailsText;

    /**
     * True while a gate scan runs. The delayed check posted by setScanning acts only while it is
     * still true.
     */
    private boolean isScanning;
    /**
     * Set in initBluetoothAndConnect. initLeScanner and setScanning use it, so a gate scan must
     * start from that method.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * leScanner, scanFilters, scanSettings and scanCallback serve Lollipop and later;
     * leScanCallback serves older versions through startLeScan.
     */
    private BluetoothLeScanner leScanner;
    private List<ScanResult> scanResults;
    private List<Integer> foundRssiValues;
    private List<ScanFilter> scanFilters;
    private List<byte[]> packets;
    private ScanSettings scanSettings;
    private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Shown while the visitor photo loads, and hidden after one second when there is no photo URL.
     */
    private ProgressBar progressBar;
    /**
     * Holds visitDate, shown with emailText as the expected arrival "date, time".
     */
    private String hostFirstName;
    private LinearLayout rowCard, rowRemark;
    private LinearLayout hostInfoLayout, approveRejectLayout, detailLayout;
    private SendPushNotification pushNotifier;
    /**
     * Created in bindViews on the main thread, so its messages are handled there.
     */
    private ControlFrgHandler controlHandler;
    /**
     * Created in startGateSearch on the calling thread's looper and used only for the delayed scan
     * checks.
     */
    private Handler scanHandler;
    private String withKey;
    private String expiryKey;
    private String accessTypeKey;
    /**
     * Counts scan periods already extended. The delayed check retries while it is below 2, so a
     * search spans three periods.
     */
    private int scanRetries = 0;
    private ZkBtDeviceType currentDeviceType;
    /**
     * Holds door devices found for the current lock record. startBluetoothConnection replaces it
     * with a new adapter on every call.
     */
    private DoorAccessNearbyDeviceAdapter nearbyDeviceAdapter;
    private LinearLayout hostActionLayout, hostApproveButton, photoLayout;

    /**
     * Holds the visitor's IDNo, shown as the ID number and passed to the edit screen.
     */
    private String cctvNote;
    private BluetoothManager bluetoothManager;

    /**
     * The ACTION_TIME_TICK receiver created in onStart and unregistered in onPause.
     */
    BroadcastReceiver receiver;

    /**
     * action is checkRemark or checkOut and must be set before processVisitorActions;
     * showCheckedOutDialog's unlock button calls that method again with the same value. lastAction
     * holds the RECURRING text, timeInText is totalVisitor and timeOutText is visitPurpose.
     */
    private String lastAction, action, timeInText, timeOutText, lastVisitTime, nextVisitTime, checkInFootage, checkIn;
    private String mondayFlag, tuesdayFlag, wednesdayFlag, thursdayFlag, fridayFlag, saturdayFlag, sundayFlag;
    private String mondayTime, tuesdayTime, wednesdayTime, thursdayTime, fridayTime, saturdayTime, sundayTime;
    /**
     * checkOutRemark holds the visitation's checkin2 value. When it is non-empty, remark actions
     * become CHECKOUT, the options button reads check-out remark and only CHECKOUT records run.
     * checkInReference is the text typed in the check-in dialog.
     */
    private String checkInRemark, checkOutRemark, checkIn2Time, checkout2Time, checkInReference, badgeText, nextValue, lastValue, extraFieldJson, extraField;
    /**
     * deviceAddress is the gate MAC used for the scan filter, the service connection and
     * BleEncryptUtils setup. targetDeviceType is DOOR for gate records and LOCK for lock records
     * and picks the unlock label. blacklistReason is sent as sRemark, and guardType is set from
     * the role by two dialogs.
     */
    private String deviceAddress, deviceName, caller, blacklistReason, blacklistRemark, blacklistInfo, expiryTime, guardType, blacklistText, targetDeviceType;

    /**
     * Handles door messages on the looper it was created on. It holds the fragment through a
     * WeakReference, so a delayed MESSAGE_CLOSE_DOOR does not keep a destroyed fragment reachable.
     */
    private static class ControlFrgHandler extends Handler {
        private WeakReference<VisitorProfileFragment> fragmentRef;

        ControlFrgHandler(VisitorProfileFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // When the fragment has already been collected, the message is simply dropped.
            VisitorProfileFragment fragment = fragmentRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    // Posted by handleCheckInResult 5 s after a successful open; it disconnects
                    // the door manager if it is still connected.
                    case MESSAGE_CLOSE_DOOR:
                        if (connectedDevice != null && fragment.bluetoothManager2.isConnected()) {
                            fragment.bluetoothManager2.disconnect(true);
                        }
                        break;
                    // Codes 888, 6688 and -10, which other methods post, match no case here.
                    case MESSAGE_OPEN_DOOR_FAILED:
                        fragment.onOpenDoorFailed();
                }
            }
        }
    }

    /**
     * Follows the lift service's GATT broadcasts during a gate attempt. connectBluetooth registers
     * it; the timers, the disconnect branch or a cancel unregister it.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Action strings are compared exactly against those registered by
            // createGattIntentFilter.
            if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                Log.d(logTag, "connected");
                gateConnected = true;
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {
                // A disconnect while the connect timer is running releases the receiver and
                // service, but only when liftService is still set. Both go through the activity
                // the receiver runs in, which stays known after this fragment is detached.
                if (isConnectedToDevice) {
                    if (liftService != null) {
                        Log.d(logTag, "disconnected");
                        if (isGattReceiverRegistered) {
                            Log.d(logTag, "unregister gatt");
                            context.unregisterReceiver(gattReceiver);
                            isGattReceiverRegistered = false;
                        }
                        if (isServiceBound) {
                            Log.d(logTag, "unbind service");
                            context.unbindService(liftServiceConnection);
                            isServiceBound = false;
                        }
                    }
                } else {
                    // A disconnect outside the timer window stops the connect timer, if one
                    // exists, and clears gateConnected.
                    if (connectTimer != null) {
                        connectTimer.cancel();
                    }
                    gateConnected = false;
                }
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {
                // Discovery cancels the 5-second connect timer, so its failure handling does not
                // run for an attempt that reached this point.
                connectTimer.cancel();
                // Services are matched by UUID text. The first matching service ends the loop
                // whether or not one of its characteristics matched.
                for (BluetoothGattService service : liftService.getServices()) {
                    if (service.getUuid().toString().equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b")) {
                        gattCharacteristics = service.getCharacteristics();
                        Iterator charIterator = gattCharacteristics.iterator();

                        while (charIterator.hasNext()) {
                            // This local shadows the field; the field is set only for the
                            // characteristic whose UUID matches.
                            BluetoothGattCharacteristic gattCharacteristic = (BluetoothGattCharacteristic) charIterator.next();
                            if (gattCharacteristic.getUuid().toString().equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503")) {
                                Log.d(logTag, "gatt discovered");
                                VisitorProfileFragment.this.gattCharacteristic = gattCharacteristic;
                                // The write to the found characteristic happens inside
                                // disconnectBluetooth, which also schedules the release of the
                                // receiver and the binding.
                                disconnectBluetooth();
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
    };

    {
        // Runs once bindService in connectBluetooth has bound BLELiftService. It connects to the
        // gate and starts the 5-second window within which service discovery must arrive.
        liftServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Casting to BLELiftService.LocalBinder hands back the service object itself.
                liftService = ((BLELiftService.LocalBinder) service).getService();
                if (!liftService.initialize()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    showConnectionFailedDialog();
                }
                // deviceAddress was set by initBluetoothAndConnect before the scan that led here.
                liftService.connect(deviceAddress);
                // The timer gives the connection 5 seconds and ticks once a second; this literal
                // is separate from connectTimeoutMillis, so changing that field does not change
                // this window. The receiver and service are released through the activity they
                // were registered with, which stays known after this fragment is detached.
                final Activity host = getActivity();
                connectTimer = new CountDownTimer(5000L, 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // CountDownTimer delivers its first tick right after start, so this flag
                        // turns true at once and stays true until onFinish.
                        isConnectedToDevice = true;
                    }

                    @Override
                    public void onFinish() {
                        // onFinish is reached only when discovery did not cancel the timer within
                        // 5 s.
                        isConnectedToDevice = false;
                        cancelHangTimer();
                        resetScanTimer();
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // The failure toast and the checked-out dialog appear only while the
                        // fragment is attached and if isConnected was never set during the attempt.
                        if (isAdded() && !isConnected) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                            VisitorProfileFragment.this.showCheckedOutDialog(visitorName);
                        }

                        if (isGattReceiverRegistered) {
                            Log.d(logTag, "unregister gatt");
                            host.unregisterReceiver(gattReceiver);
                            isGattReceiverRegistered = false;
                        }
                        if (isServiceBound) {
                            Log.d(logTag, "unbind service");
                            host.unbindService(liftServiceConnection);
                            isServiceBound = false;
                        }
                    }
                };
                connectTimer.start();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clears the reference only; isServiceBound keeps its value.
                liftService = null;
            }
        };
    }

    private BluetoothManagerBLE.ConnectionLostListener connectionLostListener = new BluetoothManagerBLE.ConnectionLostListener() {
        @Override
        public void onConnectionLost() {
            Log.d(logTag, " control fragment update !");
            // Code 888 is posted whenever the door manager reports a lost connection.
            controlHandler.obtainMessage(888).sendToTarget();
        }
    };

    /**
     * Shows the check-in footage at 310 by 300 dp converted to pixels, e.g. 620 by 600 px at
     * density 2.0. Picasso loads the URL held in checkInFootage2.
     */
    private void showImageDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_one_image_view, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(true);

        ImageView photoView = view.findViewById(R.id.child_img_view);

        float widthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 310, getResources().getDisplayMetrics());
        float heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());

        Picasso.get()
                .load(checkInFootage2)
                .resize((int) widthPx, (int) heightPx)
                .into(photoView);

        dialog = builder.create();
        // The transparent window lets the layout's own rounded background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * companyText holds the ID-photo URL; null, empty or the text "null" count as no photo.
     */
    private void openImageViewer() {
        try {
            if (companyText == null || companyText.equalsIgnoreCase("") || companyText.equals("null")) {
                showNoPhotoDialog();
            } else {
                Intent intent = new Intent(getActivity(), ShowImageByUrlActivity.class);
                intent.putExtra("url", companyText);
                intent.putExtra("from", "vstPrfFrg");
                startActivity(intent);
                // overridePendingTransition(0, 0) opens the viewer without an animation.
                getActivity().overridePendingTransition(0, 0);
            }
        } catch (Exception ex) {
            Log.e(logTag, "Error : " + ex.getMessage());
        }
    }

    /**
     * Offered to resident roles when both an ID photo and footage exist. The two buttons are built
     * in code and added to the dialog_common root.
     */
    private void showFootageOptionsDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(view);
        builder.setCancelable(true);

        LinearLayout rootLayout = view.findViewById(R.id.layout_root);

        // construct default LayoutParams
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // The template's own children are removed so only the buttons built below appear.
        rootLayout.removeAllViewsInLayout();

        // 8 dp of top and bottom padding, rounded to pixels, e.g. 24 px at density 3.0.
        int noElevationDpValue = 8;
        float noElevationMarginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, noElevationDpValue, getResources().getDisplayMetrics());
        int noElevationDisplay = Math.round(noElevationMarginPx);

        rootLayout.setPadding(0, noElevationDisplay, 0, noElevationDisplay);

        // The rounded dialog background is applied only on Lollipop and later; the same check
        // recurs in every dialog here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
        }

        TextView topDivider = new TextView(getContext());
        topDivider.setBackgroundColor(getResources().getColor(R.color.txt_subtitle_black_color));
        topDivider.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        // A 1-pixel line separates the two buttons.
        topDivider.setHeight(1);

        Button photoButton = new Button(getContext());
        photoButton.setText(getResources().getString(R.string.txt_id_driving_license_photo));
        photoButton.setAllCaps(false);
        photoButton.setTextColor(getResources().getColor(R.color.light_blue));
        photoButton.setBackgroundColor(Color.WHITE);

        rootLayout.addView(photoButton, lp);
        rootLayout.addView(topDivider);

        Button footageButton = new Button(getContext());
        footageButton.setText(getResources().getString(R.string.txt_cctv_footage));
        footageButton.setAllCaps(false);
        footageButton.setTextColor(getResources().getColor(R.color.light_blue));
        footageButton.setBackgroundColor(Color.WHITE);

        rootLayout.addView(footageButton, lp);

        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The options dialog is in the dialog field at this point, so it is dismissed
                // before openImageViewer may replace the field.
                VisitorProfileFragment.this.dialog.dismiss();
                openImageViewer();
            }
        });

        footageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again here, so a footage value that is empty or "null" leads to the
                // no-footage message.
                if (!checkInFootage2.isEmpty() && !checkInFootage2.equalsIgnoreCase("null")) {
                    VisitorProfileFragment.this.dialog.dismiss();
                    showImageDialog();
                } else {
                    VisitorProfileFragment.this.dialog.dismiss();
                    showNoFootageDialog();
                }
            }
        });

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * The OK button is hidden, so the dialog closes only by touching outside it or pressing back.
     */
    private void showNoFootageDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(view);
        builder.setCancelable(true);

        LinearLayout rootLayout = view.findViewById(R.id.layout_root);
        Button okButton = view.findViewById(R.id.btn_ok);
        TextView messageText = view.findViewById(R.id.tv_msg);
        ImageView iconImage = view.findViewById(R.id.img_icon);

        okButton.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
        }

        iconImage.setImageResource(R.drawable.icon_alert);
        messageText.setText(getResources().getString(R.string.txt_no_footage_captured));

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    private String remark;
    private String[] reasonOptions;
    private ZkBtDeviceType deviceType;
    private String deviceAddress2;
    /**
     * Passed to BtSwitchBusiness.connect for BIO_SWITCH devices; its result goes to
     * handleConnectResult like the other device types.
     */
    private OperateCallBack operateCallback = new OperateCallBack() {
        @Override
        public void onResult(boolean success) {
            handleConnectResult(success);

            if (success && bluetoothManager2.getConnectedDevice() != null) {
                bluetoothManager2.getConnectedDevice().getDeviceType().ordinal();
            }
        }
    };

    private void startHangTimer() {
        // Total time before a gate attempt gives up. The three scan periods of 5000, 6000 and 7000
        // ms add up to 18000 ms, less than these 24000 ms.
        long duration = 24000;

        Log.d(logTag, "hang period: " + duration);

        // Ticks once a second but does nothing on the ticks; only onFinish matters.
        hangTimer = new CountDownTimer(duration, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                // Whatever dialog is showing when time runs out is dismissed first.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // The scan timer is reset before the isAdded() check, so it is cleared even when
                // onFinish skips the teardown.
                resetScanTimer();

                // The receiver and binding are released through getActivity, which isAdded keeps
                // non-null here.
                if (isAdded()) {
                    if (isGattReceiverRegistered) {
                        Log.d(logTag, "unregister gatt from bluetooth hang timer");
                        getActivity().unregisterReceiver(gattReceiver);
                        isGattReceiverRegistered = false;
                    }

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

    /**
     * Does nothing when no hang timer was ever created; cancelling a timer that already finished
     * has no effect.
     */
    private void cancelHangTimer() {
        Log.d(logTag, "cancel hang timer");

        if (hangTimer != null) {
            hangTimer.cancel();
        }
    }

    /**
     * Starts the connection once the scan has found the gate. It registers gattReceiver, then
     * binds BLELiftService, whose onServiceConnected connects to deviceAddress and starts the
     * connect timer.
     */
    private void connectBluetooth() {
        // Every flag and characteristic from the previous attempt is reset first, so the checks
        // below always pass and register and bind afresh.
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
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to this receiver.
            ContextCompat.registerReceiver(getActivity(), gattReceiver, createGattIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
            isGattReceiverRegistered = true;
        }

        if (!isServiceBound) {
            Log.d(logTag, "bind service");
            Intent gattServiceIntent = new Intent(getActivity(), BLELiftService.class);
            // BIND_AUTO_CREATE creates the service if it is not running. isServiceBound is set at
            // once, before onServiceConnected arrives.
            getActivity().bindService(gattServiceIntent, liftServiceConnection, Activity.BIND_AUTO_CREATE);
            isServiceBound = true;
        }

    }

    /**
     * Connects to a BIO-type door device in the background using its pairing key and password.
     * Success reaches handleConnectResult through onPostExecute.
     */
    private void connectBioDevice(String key, String mac, ZKBluetoothDevice device) {
        new BIOConnectAsyncTask(getActivity(), device, key, mac, false, false) {
            @Override
            protected void onConnectFailed(ZKBluetoothDevice device, int type, int status) {
                super.onConnectFailed(device, type, status);
                // Equal type and status values are handled as a pairing failure with a toast. Any
                // other pair is a connection failure, which also returns to the result dialog.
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
                handleConnectResult(success);
            }
        }.execute();
    }

    private void disconnectBluetooth() {
        // Marks the release phase, which ends when the 1-second timer below finishes.
        isDisconnecting = true;

        // The gate was found, so the overall timer is cancelled and the scan counters reset before
        // writing.
        cancelHangTimer();
        resetScanTimer();

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // bleEncryptUtils was keyed with this gate's MAC in initBluetoothAndConnect, so the packet
        // is built for that gate.
        liftService.writeCharacteristic(gattCharacteristic,
                bleEncryptUtils.buildA16010Packet("1"));

        // Shows the result dialog again. While both registration flags are still true, its unlock
        // button refuses a new attempt.
        showCheckedOutDialog(visitorName);

        // The receiver and binding are released one second after the write, not immediately after
        // it.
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

    /**
     * Menu reached from btnAction only for the security roles, which hide the view-ID button and
     * divider below. The other button handles the second-entry remark.
     */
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
        viewLine = promptView.findViewById(R.id.view_line);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            linearLayout.setBackgroundResource(R.drawable.common_dialog);
            btnUpload.setBackgroundResource(R.drawable.common_dialog_button_white);
        }

        // Label of the first button. The second button's label is chosen from checkOutRemark below
        // and later compared to decide its action.
        btnAddNew.setText(getActivity().getResources().getString(R.string.txt_view_id));

        // A non-empty checkin2 value means a second check-in is on record, so the button offers
        // the check-out remark.
        if (checkOutRemark != null && !TextUtils.isEmpty(checkOutRemark)) {
            btnUpload.setText(getActivity().getResources().getString(R.string.txt_action_check_out_remark));
        } else {
            btnUpload.setText(getActivity().getResources().getString(R.string.txt_action_check_in_remark));
        }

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
        // Kept in confirmDialog rather than dialog, so showRemarkDialog can fill dialog while this
        // menu is dismissed separately.
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        confirmDialog.show();

        btnAddNew.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                try {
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

                // The button text selects the action: the check-out remark label submits at once
                // with an empty remark, while the check-in label opens the remark dialog.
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
        // The adapter kept here is also used by setScanning and initLeScanner for the scan that
        // follows.
        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        //validate if device able to use bluetooth
        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth),
                    Toast.LENGTH_SHORT).show();
        } else if (!bluetoothAdapter.isEnabled()){
            showConnectionFailedDialog();
        } else {
            // The parameter holds the record's macAddress; it becomes deviceAddress for the scan
            // filter and the service connection.
            deviceAddress = deviceName;
            // The encryption helper is keyed before the scan, so disconnectBluetooth can build its
            // packet as soon as the characteristic is found.
            bleEncryptUtils.initWithMacAddress(deviceName);
            startGateSearch();
        }
    }

    /**
     * Sends the second-entry remark. The type follows the same checkin2 rule as the options menu:
     * any non-empty checkin2 gives CHECKOUT, and an empty one gives CHECKIN.
     */
    private void submitCheckInOut(String remark) {
        String type;

        // A null checkin2 is handled like an empty one and gives CHECKIN.
        if (checkOutRemark != null && !TextUtils.isEmpty(checkOutRemark)) {
            type = "CHECKOUT";
        } else {
            type = "CHECKIN";
        }

        // secondText is the visitToken, sent as sVisitorToken.
        new checkInOutTask(checkInOutAction, sessionToken, visitorId, type, remark, secondText).execute();
    }

    private void submitCheckIn() {
        // Network and device checks come first. If either fails, the progress dialog is dismissed
        // and a message dialog is shown instead of sending the request.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                //execute async task for check-in
                new checkInVisitorTask(checkInAction, sessionToken, visitorId, checkInReference, secondText).execute();
                // Cleared each time a request is started.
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

    /**
     * Same checks as submitCheckIn; the request carries only the visitor id and token.
     */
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

    /**
     * Sends adminDecision as sType and blacklistReason as sRemark, so both should hold the
     * intended values before this is called.
     */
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
        // The connecting flag set by connectByDeviceType is cleared whether the connect succeeded
        // or not.
        bluetoothManager2.setConnecting(false);

        if (success) {
            // Only a successful connection goes on to open the door.
            verifyBioDevice();
        }
    }

    /**
     * Opens the connected door through BioBtBusiness and hands the result to handleCheckInResult.
     * If Bluetooth is off, the connection-failed dialog appears instead.
     */
    private void verifyBioDevice() {
        if (bluetoothManager2.isBluetoothEnabled()) {
            BioBtBusiness.openDoor(getActivity(), 5, bluetoothManager2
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

    /**
     * Uses devices already in the adapter when any exist, otherwise scans. The parameters are the
     * record's serialNo, name, pairingCode and password.
     */
    private void routeDeviceSelection(String primaryName, String secondaryName, String key, String mac) {
        if (nearbyDeviceAdapter.getCount() != 0) {
            matchNearbyDevice(primaryName, secondaryName, key, mac);
        } else {
            searchForDevice(primaryName, secondaryName, key, mac);
        }
    }

    /**
     * Looks for a nearby device whose name equals the serialNo first and the record name second.
     * It then connects to that device, or scans when neither name matches.
     */
    private void matchNearbyDevice(String primaryName, String secondaryName, String key, String mac) {
        boolean isConnectDevice = false;

        for (ZKBluetoothDevice device : nearbyDeviceAdapter.getDevices()) {
            // Names are compared exactly, including case.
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

        // The matched device's address, name and type are kept for the connect step.
        if (isConnectDevice) {
            deviceAddress2 = connectedDevice.getAddress();
            deviceName = connectedDevice.getName();
            deviceType = connectedDevice.getDeviceType();

            // If already connected to this same address, the door is opened without reconnecting;
            // a different connected device is disconnected first.
            if (bluetoothManager2.isConnected()) {
                if (deviceAddress2.equals(bluetoothManager2.getConnectedDevice().getAddress())) {
                    verifyBioDevice();
                    return;
                }
                bluetoothManager2.disconnect(true);
            }
            connectByDeviceType(key, mac);
        } else {
            // Falls back to a scan, which calls this method again with the found device in the
            // adapter.
            searchForDevice(primaryName, secondaryName, key, mac);
        }
    }

    /**
     * key receives the record's pairingCode and mac its password, as passed down from
     * startBluetoothConnection. The device type picks the connect routine.
     */
    private void connectByDeviceType(String key, String mac) {
        // Returns without connecting while the manager still reports a connected device.
        if (bluetoothManager2.getConnectedDevice() != null) {
            return;
        }

        // Marks the manager as connecting; handleConnectResult clears the mark when the chosen
        // routine reports back.
        bluetoothManager2.setConnecting(true);

        // MA300 uses the password and IX8 needs only the device. BIO_SWITCH uses the password with
        // operateCallback, and every other type goes to connectBioDevice with key and password.
        switch (connectedDevice.getDeviceType()) {
            case MA300:
                connectMa300Device(mac);
                return;
            case IX8:
                connectDoorDevice();
                return;

            case BIO_SWITCH: {
                BtSwitchBusiness.connect(getActivity(), connectedDevice, mac, operateCallback);
                return;
            }

            default:
                connectBioDevice(key, mac, connectedDevice);
                return;
        }
    }
    /**
     * Message codes for ControlFrgHandler; they only have to differ from the other codes posted to
     * it (888, 6688 and -10).
     */
    private static final int MESSAGE_CLOSE_DOOR = 8787;
    private static final int MESSAGE_OPEN_DOOR_FAILED = -6688;
    private ImageView iconView;
    private TextView carPlateText;
    private TextView expectedArrivalText;
    private TextView detailText2View;
    private TextView checkedInText;
    private LinearLayout blacklistButtonLayout;
    private LinearLayout dynamicTextLayout;
    private View actionsView;

    private LinearLayout layoutExtra;
    private TextView labelText;

    private ImageButton backButton2, backButton3;

    /**
     * Looks up every view from the inflated layout, adjusts the footage button on dense screens
     * and creates controlHandler. setClickListeners needs these fields filled first.
     */
    private void bindViews(View view){
        backButton = view.findViewById(R.id.img_navigate_back);
        btnAction = view.findViewById(R.id.ib_view_id_footage);
        editButton = view.findViewById(R.id.ib_edt);

        iconView = view.findViewById(R.id.img_photo);
        nameLabel = view.findViewById(R.id.tv_visitor_name);

        blacklistDetailsText = view.findViewById(R.id.tv_blacklist_details);
        blacklistReasonText = view.findViewById(R.id.tv_blacklist_reason);

        idLicenseText = view.findViewById(R.id.tv_id_license);
        carPlateText = view.findViewById(R.id.tv_car_plate_no);
        expectedArrivalText = view.findViewById(R.id.tv_expected_arrival);

        accessLabel = view.findViewById(R.id.tv_resident_name);
        detailText2View = view.findViewById(R.id.tv_unit_no);
        accessTypeText = view.findViewById(R.id.tv_visit_type);
        reasonLabel = view.findViewById(R.id.tv_num_of_visitor);
        deviceLabel = view.findViewById(R.id.tv_visit_purpose);
        lockLabel = view.findViewById(R.id.tv_visitor_pass);
        checkedInText = view.findViewById(R.id.tv_checked_in);

        blacklistInfoLayout = view.findViewById(R.id.ll_blacklist);
        personalInfoLayout = view.findViewById(R.id.ll_personal_info);
        reasonLayout = view.findViewById(R.id.ll_visitation_info);
        checkInOutInfoLayout = view.findViewById(R.id.ll_checkinout_info);
        blacklistButtonLayout = view.findViewById(R.id.linear_whitelist_visitor);

        checkoutLayout = view.findViewById(R.id.ll_checkout);
        extraLayout = view.findViewById(R.id.ll_visitor_pass);
        durationLayout = view.findViewById(R.id.ll_duration);
        actionIcon = view.findViewById(R.id.iv_checkin_timer);
        checkInTimeView = view.findViewById(R.id.tv_checked_out);
        cardView = view.findViewById(R.id.tv_duration);
        deviceLabel = view.findViewById(R.id.tv_visit_purpose);

        layoutExtra = view.findViewById(R.id.btn_whitelist);
        checkInLayout = view.findViewById(R.id.linear_check_in);
        checkOutLayout = view.findViewById(R.id.linear_check_out);

        dynamicTextLayout = view.findViewById(R.id.ll_dynamic_tv);
        contactLabel = view.findViewById(R.id.tv_in_time);
        statusView = view.findViewById(R.id.tv_out_time);

        cardSecondaryView = view.findViewById(R.id.tv_check_in_remark);
        hostInfoLayout = view.findViewById(R.id.ll_remark_info);

        callButton = view.findViewById(R.id.img_call);
        smsButton = view.findViewById(R.id.img_message);
        btnPlaceholder = view.findViewById(R.id.img_email);
        btnCalendar = view.findViewById(R.id.img_calender);

        hostActionLayout = view.findViewById(R.id.linear_host_action);
        hostApproveButton = view.findViewById(R.id.btn_host_approve);
        rowRemark = view.findViewById(R.id.linear_social_media);
        guardBlacklistLayout = view.findViewById(R.id.linear_security_action);
        blacklistLayout = view.findViewById(R.id.linear_security_action_end);
        actionsView = view.findViewById(R.id.view_midpoint);

        bottomLayout = view.findViewById(R.id.btn_security_checkin);
        approveRejectLayout = view.findViewById(R.id.btn_security_checkout);
        adminButtonsLayout = view.findViewById(R.id.btn_security_blacklist);

        rowCard = view.findViewById(R.id.linear_status);
        codeTextView = view.findViewById(R.id.tv_status);

        adminPendingBlacklistLayout = view.findViewById(R.id.linear_security_admin_pending_blacklist_action);
        adminBlacklistApproveButton = view.findViewById(R.id.btn_security_admin_blacklist_approve);
        adminBlacklistRejectButton = view.findViewById(R.id.btn_security_admin_blacklist_reject);

        blacklistTitle = view.findViewById(R.id.txt_report_visitor_blacklist);

        progressBar = view.findViewById(R.id.pBar);

        // Above 265 dpi the footage button is set to 24 by 24 dp, e.g. 48 by 48 px at 320 dpi.
        if(getResources().getDisplayMetrics().densityDpi > 265){
            btnAction.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            btnAction.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            btnAction.requestLayout();
        }

        // The handler is created here on the main thread, so its messages run there.
        controlHandler = new ControlFrgHandler(this);
    }

    /**
     * Shows one of five search states; status picks the icon, text and button label. doorName
     * fills the [door_name] or [gate_name] placeholder, and for gates it is the MAC address.
     */
    private void showStatusDialog(String status, String doorName) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        // Not cancelable, so the dialog goes away only through its button or an explicit dismiss
        // elsewhere.
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView ivIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button btnOk = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_msg);

        btnOk.setAllCaps(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            // Status strings are compared ignoring case; any other status leaves the template's
            // icon and text unchanged.
            if (status.equalsIgnoreCase("SEARCHING")) {
                ivIcon.setImageResource(R.drawable.icn_more_door_access);
                tvMsg.setText(getResources().getString(R.string.txt_searching_for_door));
                btnOk.setText(getResources().getString(R.string.txt_action_cancel));
            } else if (status.equalsIgnoreCase("DOOR_NOT_FOUND")) {
                ivIcon.setImageResource(R.drawable.icon_alert);
                // e.g. a door named Lobby A turns the placeholder into Lobby A within the
                // not-found text.
                tvMsg.setText(getResources().getString(R.string.txt_door_not_found).replace("[door_name]", doorName));
                btnOk.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            } else if (status.equalsIgnoreCase("DENIED")) {
                ivIcon.setImageResource(R.drawable.icon_alert);
                tvMsg.setText(getResources().getString(R.string.txt_access_denied));
                btnOk.setText(getResources().getString(R.string.txt_action_back));
            } else if (status.equalsIgnoreCase("SEARCHING_GATE")) {
                ivIcon.setImageResource(R.drawable.icn_more_door_access);
                tvMsg.setText(getResources().getString(R.string.txt_searching_barrier_gate));
                btnOk.setText(getResources().getString(R.string.txt_action_cancel));
            } else if (status.equalsIgnoreCase("GATE_NOT_FOUND")) {
                ivIcon.setImageResource(R.drawable.icon_alert);
                tvMsg.setText(getResources().getString(R.string.txt_barrier_gate_not_found).replace("[gate_name]", doorName));
                btnOk.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            }
        } catch (Exception ex) {
            Log.e(logTag, "" + ex.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        // Every status ends by showing the result dialog again after its own cleanup, so the user
        // can retry the unlock.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // Cancelling a door search sets isConnected so that onScanFinished skips
                // DOOR_NOT_FOUND, then stops the scan and drops any connection.
                if (status.equalsIgnoreCase("SEARCHING")) {
                    if (bluetoothManager2 != null) {
                        Log.d(logTag, "stop scan");
                        isConnected = true;
                        bluetoothManager2.stopScanning();
                        if (bluetoothManager2.isConnected()) {
                            bluetoothManager2.disconnect(true);
                        }
                    }
                } else if (status.equalsIgnoreCase("SEARCHING_GATE")) {
                    // Cancelling a gate search cancels the hang timer, resets the scan counters
                    // and stops the scan. The service is released here only when the GATT link was
                    // already up.
                    Log.d(logTag, "stop scan");
                    cancelHangTimer();
                    resetScanTimer();
                    if (gateConnected) {
                        liftService.disconnect();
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
                        if (connectTimer != null) {
                            connectTimer.cancel();
                        }
                    }
                    // Set so that scan callbacks arriving after the cancel show no not-found
                    // dialog.
                    isConnected = true;
                    setScanning(false);
                } else if (status.equalsIgnoreCase("GATE_NOT_FOUND")) {
                    cancelHangTimer();
                    resetScanTimer();
                }
                showCheckedOutDialog(visitorName);
            }
        });
    }
    /**
     * Adds a title and value TextView pair to dynamicTextLayout for each extra field whose index
     * is not yet covered by extraFieldCount. e.g. 3 fields on the first load add rows 0 to 2, and
     * a reload with 4 fields adds only row 3.
     */
    private void addExtraFields(){
        // extraFieldTitles has the same length as extraFieldLabels, since both come from lists
        // filled in the same loop.
        Log.d(logTag, "getExtraField: " + extraFieldTitles.length);
        for (int i = 0; i < extraFieldLabels.length; i++){
            final String title = extraFieldLabels[i];
            String value = extraFieldValues[i];

            // Rows already added are skipped, so a reload does not duplicate them.
            if(extraFieldCount <= i){
                labelText = new TextView(getActivity());
                levelLabel = new TextView(getActivity());

                // generate id
                labelText.setId(View.generateViewId());
                // Generated ids keep the new views distinct inside the layout.
                levelLabel.setId(View.generateViewId());

                //set style
                labelText.setText(title);

                //show "-" if no value in key
                if(!TextUtils.isEmpty(value))
                    levelLabel.setText(value);
                else
                    levelLabel.setText("-");

                labelText.setTextColor(getResources().getColor(R.color.txt_subtitle_light_black_color));
                levelLabel.setTextColor(getResources().getColor(R.color.black));
                labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_font_size));
                levelLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_font_size));
                labelText.setAllCaps(true);
                levelLabel.setAllCaps(true);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams levelTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

                // This margin goes under each value except the last, separating it from the next
                // title.
                levelTextParams.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.common_container_margin_size));

                // The last value keeps the plain parameters, so the list ends without an extra
                // gap.
                if(i != extraFieldLabels.length - 1)
                    levelLabel.setLayoutParams(levelTextParams);
                else
                    levelLabel.setLayoutParams(params);

                labelText.setLayoutParams(params);

                //add created view to dynamic layout
                dynamicTextLayout.addView(labelText);
                dynamicTextLayout.addView(levelLabel);

                // Counts rows, not fields. The fields labelText and levelLabel end up referring to
                // the last row added.
                extraFieldCount++;

            }
        }
    }
    /**
     * Shown when Bluetooth is off, when the lift service fails to initialize, or when a door open
     * fails. Its only button returns to the result dialog so the user can retry the unlock.
     */
    private void showConnectionFailedDialog(){
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common2, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView ivIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button btnOk = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tv_title);
        TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_msg);

        btnOk.setAllCaps(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            ivIcon.setImageResource(R.drawable.icn_error);
            tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
            tvTitle.setText(getResources().getString(R.string.txt_connection_failed));
            tvMsg.setText(getResources().getString(R.string.txt_make_sure_bt_on));
            btnOk.setText(getResources().getString(R.string.txt_try_again));

        } catch (Exception ex) {
            Log.e(logTag, "" + ex.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showCheckedOutDialog(visitorName);
            }
        });
    }
    private String userId = "";

    private String[] permission;
    private String hundredsCounterText = null;
    private String deviceKey;
    /**
     * Read by showCommonDialog's OK button: remark reloads the profile, checkIn, blacklist and
     * checkOut open another screen, and any other value only dismisses.
     */
    private String dialogAction;

    // Runs the interlinked door/lock action of each hardware record, or shows the matching dialog after the last record
    private void processVisitorActions() {

        // Each record is checked against the current action. Matching BLE2 and lock records start
        // a connection and continue; only the last record, when nothing is showing, produces a
        // closing message.
        for (int i = 0; i < visitorRecords.size(); i++) {

            HashMap<String, Object> record = visitorRecords.get(i);

            // action, type, macAddress and the lock fields are read as strings from each record
            // map.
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

            // checkRemark comes from checkInOutTask; any other action value takes the last branch,
            // which checkOutVisitorTask sets as checkOut.
            if (action.equals("checkRemark")) {

                // The checkin2 value decides which record action counts: CHECKOUT when present,
                // CHECKIN otherwise.
                if (checkOutRemark != null && !TextUtils.isEmpty(checkOutRemark)) {

                    if (interlinkAction.equals("CHECKOUT")) {

                        // BLE2 records drive the gate path and SMART_LOCK records the door path.
                        // Other types start nothing but still skip the closing message.
                        if (type.equals("BLE2")) {

                            targetDeviceType = "DOOR";
                            initBluetoothAndConnect(getInterlinkHardware);
                        }

                        else if (type.equals("SMART_LOCK")) {

                            targetDeviceType = "LOCK";
                            startBluetoothConnection(deviceName, deviceTitle, deviceToken, devicePassword);
                        }

                        // A record that started a connection does not reach showCommonDialog; its
                        // own flow shows the result dialog later.
                        continue;
                    }
                    else {

                        // If an earlier record already opened a dialog, the remaining records add
                        // nothing. e.g. with records CHECKOUT-BLE2 then CHECKIN-BLE2 and Bluetooth
                        // on, the first opens SEARCHING_GATE and the second is skipped.
                        if (dialog.isShowing()) {

                            continue;
                        }
                        else {

                            // Only the last record produces the closing message. e.g. a single
                            // CHECKIN record during a check-out remark, with no dialog showing,
                            // leads to the check-out remark message.
                            if ((i == visitorRecords.size() - 1)) {

                                // remark makes the OK button reload the profile.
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

                    // Mirror of the branch above for the check-in side.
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

                // In the check-out branch the type is checked first. Any non-BLE2 type with a
                // CHECKOUT action is treated as a lock, not only SMART_LOCK.
                if (type.equals("BLE2")) {

                    targetDeviceType = "DOOR";

                    // The gate path starts only for records whose action is CHECKOUT.
                    if(interlinkAction.equals("CHECKOUT")) {

                        initBluetoothAndConnect(getInterlinkHardware);
                        continue;
                    }
                    else {

                        // Same rule as the remark branches: a showing dialog skips the record, and
                        // only the last record shows the checked-out message.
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

                else {

                    // Lock records start with their serialNo, name, pairingCode and password
                    // fields.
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

            // Reached only when the last record set text without starting a connection.
            showCommonDialog(text);

        }

    }

    /**
     * Loads the profile through getVisitorTask after the network and device checks; it is called
     * from onCreate and again after remarks.
     */
    private void loadVisitorProfile() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isDeviceCompatible()) {

                new getVisitorTask(getVisitorAction, sessionToken, visitorId).execute();
                // pendingLogout is cleared each time the request starts.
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

    /**
     * Called with the door-open result. Success posts code 6688, schedules MESSAGE_CLOSE_DOOR in
     * 5000 ms and returns to the result dialog. Failure posts MESSAGE_OPEN_DOOR_FAILED, which
     * shows the connection-failed dialog.
     */
    private void handleCheckInResult(boolean isCheckInSuccess) {

        if (isCheckInSuccess) {

            controlHandler.obtainMessage(6688).sendToTarget();

            // The door manager is disconnected through the handler 5 s after a successful open.
            Message msg = controlHandler.obtainMessage(MESSAGE_CLOSE_DOOR);
            controlHandler.sendMessageDelayed(msg, 5000);

            // The SEARCHING dialog is dismissed here before the result dialog replaces it.
            dialog.dismiss();

            showCheckedOutDialog(visitorName);

        } else {

            // The failure is routed through the handler to onOpenDoorFailed rather than handled
            // inline.
            controlHandler.obtainMessage(MESSAGE_OPEN_DOOR_FAILED).sendToTarget();
        }
    }

    /**
     * Starts the gate scan after initBluetoothAndConnect has set bluetoothAdapter and
     * deviceAddress. The callbacks must exist before scanning starts, and initLeScanner must run
     * before setScanning(true).
     */
    private void startGateSearch() {

        scanHandler = new Handler();
        // Fresh lists for this attempt; which one is created depends on the platform's scan API.
        foundRssiValues = new ArrayList<>();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            packets = new ArrayList<>();

        } else {

            scanResults = new ArrayList<>();
        }

        initScanCallbacks();

        //scans BLE devices and delivers result
        initLeScanner();

        // A new search resets the cancel marker so not-found dialogs can appear again.
        isConnected = false;
        isScanning = true;

        // The status dialog is shown before the timers start, and its cancel button stops them.
        showStatusDialog("SEARCHING_GATE", deviceAddress);

        // Starts the 24-second overall limit alongside the first 5-second scan period.
        startHangTimer();
        // Starts the first scan period; on newer versions the filter reports only deviceAddress.
        setScanning(true);
    }

    /**
     * Starts the door path for a lock record: it gets the manager, registers the connection-lost
     * listener and routes by whether a nearby device is already known.
     */
    private void startBluetoothConnection(String deviceName, String deviceTitle, String deviceToken, String devicePassword) {

        // 40 is passed as given to BleManagerProvider, and the result is cast to
        // BluetoothManagerBLE.
        bluetoothManager2 = (BluetoothManagerBLE) BleManagerProvider.getManager(getActivity(), 40);
        // The listener is added on every call.
        bluetoothManager2.addConnectionLostListener(connectionLostListener);
        // A new adapter per call replaces the one from an earlier record.
        nearbyDeviceAdapter = new DoorAccessNearbyDeviceAdapter(getActivity());

        if (bluetoothManager2.isBluetoothEnabled()) {

            routeDeviceSelection(deviceName, deviceTitle, deviceToken, devicePassword);

        } else {

            showConnectionFailedDialog();
        }
    }

    /**
     * IX8 devices connect with the device alone; the result goes to handleConnectResult.
     */
    private void connectDoorDevice() {

        IX8ConnectAsyncTask task = new IX8ConnectAsyncTask(getActivity(), connectedDevice) {

            @Override
            protected void onPostExecute(Boolean connResult) {

                super.onPostExecute(connResult);

                // The connection result is forwarded unchanged, so a failed connect also clears
                // the connecting flag.
                handleConnectResult(connResult);
            }
        };

        task.execute();
    }

    /**
     * The parameter carries the record's password, passed in as the mac argument of
     * connectByDeviceType.
     */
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
     * Lists the broadcast actions gattReceiver is registered for in connectBluetooth.
     */
    private static IntentFilter createGattIntentFilter() {

        IntentFilter filter = new IntentFilter();

        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");

        return filter;
    }

    /**
     * Places the call directly with ACTION_CALL. It is reached only after CALL_PHONE was found
     * granted, either from the permission result or on return from the settings screen.
     */
    private void callPhoneNumber(String username) {

        String phoneNumber = username;

        String posted_by = "tel:" + phoneNumber;

        // The parameter holds a phone number, which is turned into a tel: URI.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(posted_by));

        startActivity(Intent.createChooser(callIntent, getActivity().getResources().getString(R.string.txt_action_no_app)));

        // Flags that another app is being opened.
        CommonUtilities.externalActivityLaunched = true;
    }

    /**
     * Restores the retry count and the first scan period after a gate attempt ends, e.g. 7000 back
     * to 5000.
     */
    private void resetScanTimer() {

        scanRetries = 0;
        connectTimeoutMillis = 5000;
    }

    /**
     * Scans for door devices advertising the BioBTGattAttributes service and stops at the first
     * whose name equals deviceName. If none turns up, onScanFinished shows DOOR_NOT_FOUND.
     */
    private void searchForDevice(String deviceName, String deviceTitle, String deviceToken, String devicePassword) {

        if (bluetoothManager2.isBluetoothEnabled()) {

            // Cleared so the end-of-scan callback can report that no door was found.
            isConnected = false;

            showStatusDialog("SEARCHING", deviceTitle);

            // Devices from an earlier search are dropped, so the empty check in onScanFinished
            // reflects this scan only.
            nearbyDeviceAdapter.clearDevices();

            doorFound = false;

            //begin scan
            bluetoothManager2.startScanning(true, BioBTGattAttributes.SERVICE_UUID, new BluetoothManagerBLE.ConnScanCallback() {

                @Override
                public void onDeviceFound(ZKBluetoothDevice device) {

                    // setNameSource(1) is applied only on Lollipop and later, before the name is
                    // compared.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        device.setNameSource(1);
                    }

                    // Only the serialNo is matched here; the record name is tried only in
                    // matchNearbyDevice.
                    if (device.getName().equals(deviceName)) {

                        doorFound = true;

                        connectedDevice = device;
                        deviceAddress2 = device.getAddress();
                        deviceKey = connectedDevice.getName();

                        deviceType = connectedDevice.getDeviceType();

                        // Adding the device lets matchNearbyDevice find it by name in the adapter.
                        nearbyDeviceAdapter.addDevice(connectedDevice);

                        // Any existing connection is dropped before connecting to the found
                        // device.
                        if (bluetoothManager2.isConnected()) {

                            bluetoothManager2.disconnect(true);
                        }

                        // Goes back through matchNearbyDevice, which now finds the device and
                        // connects by its type.
                        matchNearbyDevice(deviceName, deviceTitle, deviceToken, devicePassword);

                        // The scan stops after the connection step has started.
                        bluetoothManager2.stopScanning();
                    }
                }

                @Override
                public void onScanFinished() {

                    Log.d(logTag, "scan stop");

                    // Code -10 matches no case in ControlFrgHandler.
                    controlHandler.obtainMessage(-10).sendToTarget();

                    // After a cancel isConnected is true, so no dialog is shown.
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

    /**
     * true posts a delayed check and starts scanning; false stops a running scan. The delayed
     * check either retries with a period 1000 ms longer or, after two retries, gives up and shows
     * GATE_NOT_FOUND.
     */
    private void setScanning(boolean enable) {

        if (enable) {

            // e.g. 5000 for the first period, then 6000 and 7000.
            Log.d(logTag, "scanning, scan period: " + connectTimeoutMillis);

            //Stops scanning after a pre-defined scan period.

            scanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // A scan already stopped by a found device or a cancel leaves isScanning
                    // false, so this older delayed check does nothing.
                    if (isScanning) {

                        // Two retries are allowed: the checks after the 5000 and 6000 ms periods
                        // retry, and the one after the 7000 ms period gives up, 18 s after the
                        // first start.
                        if (scanRetries < 2) {

                            scanRetries++;
                            // The next period is one second longer.
                            connectTimeoutMillis += 1000;

                            Log.d(logTag, "retry search count: " + scanRetries);

                            // The stop is skipped while isConnected is true; the start below runs
                            // in either case and posts the next check.
                            if (!isConnected) {

                                setScanning(false);
                            }

                            // Posts the next delayed check with the longer period and restarts the
                            // scan.
                            setScanning(true);

                        } else {

                            // Giving up: the scan is stopped, the search dialog closed, both
                            // timers reset, and any receiver and binding released.
                            if (!isConnected) {

                                setScanning(false);
                            }

                            // The SEARCHING_GATE dialog is closed before GATE_NOT_FOUND replaces
                            // it.
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            cancelHangTimer();
                            resetScanTimer();

                            if (isGattReceiverRegistered) {

                                Log.d(logTag, "unregister gatt from service connection timeout timer");
                                getActivity().unregisterReceiver(gattReceiver);
                                isGattReceiverRegistered = false;
                            }

                            if (isServiceBound) {

                                Log.d(logTag, "unbind service from service connection timeout timer");
                                getActivity().unbindService(liftServiceConnection);
                                isServiceBound = false;
                            }

                            // The not-found text names the gate by its MAC address.
                            showStatusDialog("GATE_NOT_FOUND", deviceAddress);
                        }
                    }
                }
            }, connectTimeoutMillis);

            // Set before starting, so the delayed check posted above sees the scan as running.
            isScanning = true;

            // Older versions scan unfiltered through the adapter callback; newer ones use the
            // filtered LE scanner.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                bluetoothAdapter.startLeScan(leScanCallback);

            } else {
                //different way on start scan and device found

                if (leScanner != null) {

                    leScanner.startScan(scanFilters, scanSettings, scanCallback);
                }
            }

        } else {

            // A second stop call does nothing once isScanning is false.
            if (isScanning) {

                Log.d(logTag, "stop scanning");

                isScanning = false;

                // Stopping is skipped when Bluetooth is already off.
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
     * Builds low-latency settings and a filter on deviceAddress, so the newer scanner reports only
     * the target gate.
     */
    private void initLeScanner() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            leScanner = bluetoothAdapter.getBluetoothLeScanner();

            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            scanFilters = new ArrayList<>();

            // deviceAddress must already hold the gate MAC, which initBluetoothAndConnect sets.
            ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(deviceAddress).build();

            scanFilters.add(scanFilter);
        }
    }

    /**
     * Creates the callback for the scan API in use. Both callbacks compare the found address with
     * deviceAddress and, on a match, stop scanning and call connectBluetooth.
     */
    private void initScanCallbacks() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

                    // The address is compared here because the old API has no filter.
                    if (device.getAddress().equals(deviceAddress)) {

                        Log.d(logTag, "device " + deviceAddress + " found");

                        // The scan stops before connecting, and the pending delayed check then
                        // finds isScanning false.
                        setScanning(false);

                        connectBluetooth();
                    }
                }
            };

        } else {

            scanCallback = new ScanCallback() {

                @Override
                public void onScanResult(final int callbackType, final ScanResult result) {

                    // Compared again even though the scanner is filtered by address.
                    if (result.getDevice().getAddress().equals(deviceAddress)) {

                        Log.d(logTag, "device " + deviceAddress + " found");

                        setScanning(false);

                        connectBluetooth();
                    }
                }

                @Override
                public void onBatchScanResults(List< ScanResult > results) {

                }

                // A scan start failure ends the search like a not-found result unless the user
                // cancelled.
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

    /**
     * Reads the session, the arguments and the interlinked records, then starts loading the
     * profile before the view is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Holds the flag that callPhone uses to tell a first permission request from a later one.
        prefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);
        pushNotifier = new SendPushNotification();
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Login is required before the session details are read below.
        sessionManager.requireLogin();

        HashMap< String, String > userDetails = sessionManager.getUserDetails();
        sessionToken = userDetails.get("token");
        userRole = userDetails.get("usertype");
        userId = userDetails.get("userid");
        condoId = userDetails.get("condoid");
        companyId = userDetails.get("companyid");

        // The arguments must include caller, which the back button compares, and ID, the visitor
        // id sent with every request.
        Bundle arguments = getArguments();
        caller = arguments.getString("caller");
        visitorId = arguments.getString("ID");

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        // Loaded once here; every check-out and remark in this fragment uses this list.
        visitorRecords = accountSettingManager.getInterlinkedHardwares(getActivity());
        accountSettingManager.getAccountSettingsMap();

        // The role manager is consulted only once system roles are loaded and the map is
        // non-empty; otherwise actionsEnabled stays true.
        if (CommonUtilities.isSystemRoleLoaded && !CommonUtilities.systemRoleManagers.isEmpty()) {

            if (!CommonUtilities.systemRoleManagers.get("VISITOR_MANAGE_VISITOR").isAllowed()) {

                actionsEnabled = false;
            }
        }

        loadVisitorProfile();

        // Created after the load request starts; it is needed only once a gate record runs.
        bleEncryptUtils = new BleEncryptUtils();
    }

    /**
     * toggleSoftInput with SHOW_FORCED shows the keyboard whatever view has focus.
     */
    public void showSoftKeyboard(View view) {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * bindViews must run before setClickListeners, which attaches listeners to the bound views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_visitor_profile, container, false);
        bindViews(rootView);
        setClickListeners();

        // The back-stack depth is only logged.
        FragmentManager fm = getActivity().getSupportFragmentManager();

        Log.d(logTag, "backStackCount: " + fm.getBackStackEntryCount());

        return rootView;
    }

    /**
     * Not cancelable; the OK button is the way to close it.
     */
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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            layout.setBackgroundResource(R.drawable.common_dialog);
            buttonOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {

            imgIcon.setImageResource(R.drawable.icon_alert);
            tvMsg.setText(getResources().getString(R.string.txt_no_photo_captured));
        } catch (Exception ex) {

            Log.e(logTag, "" + ex.getMessage());
        }

        dialog = builder.create();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

            }
        });
    }

    private TextView profileTitleText, profileSubtitleText, profileStatusText, profileDetailText;
    private ImageView profileImage;

    /**
     * Central result dialog. The right button repeats the hardware actions; the left one closes,
     * going to the checked-in list after a check-out or reloading the profile after a remark.
     */
    public void showCheckedOutDialog(final String visitorName) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View promptsView = inflater.inflate(R.layout.dialog_common_two_button, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layout = (LinearLayout) promptsView.findViewById(R.id.layout_root);

        ImageView img_icon = (ImageView)promptsView.findViewById(R.id.img_icon);
        Button btn_left = (Button) promptsView.findViewById(R.id.btn_negative);
        Button btn_right = (Button) promptsView.findViewById(R.id.btn_positive);
        TextView tv_msg = (TextView) promptsView.findViewById(R.id.tv_msg);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            btn_right.setBackgroundResource(R.drawable.common_dialog_button_right);
            btn_left.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try{
            String message="";
            // DOOR labels the button for a gate, and any other value labels it for a lock reader.
            if (targetDeviceType.equals("DOOR"))
                btn_right.setText(getActivity().getResources().getString(R.string.txt_action_unlock_gate));
            else
                btn_right.setText(getActivity().getResources().getString(R.string.txt_action_unlock_lockReader));
            btn_left.setText(getResources().getString(R.string.txt_close));
            // The message follows the same action and checkin2 rules as processVisitorActions.
            if ( action.equals("checkRemark")) {
                if ( checkOutRemark != null && !TextUtils.isEmpty(checkOutRemark))
                    message = getActivity().getResources().getString(R.string.txt_checkOut_remark);
                else
                    message = getActivity().getResources().getString(R.string.txt_checkIn_remark);
            } else {
                 // [visitor_name] is replaced with the name passed in.
                 message = getActivity().getResources().getString(R.string.txt_visitor_checked_out).replace("[visitor_name]", visitorName);
            }
            tv_msg.setText(message);
            img_icon.setImageResource(R.drawable.dialog_icon_thick);
        } catch ( Exception e ) {
            Log.e(logTag, "" + e.getMessage());
        }

        dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        btn_right.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // While both flags are true, a gate attempt or its one-second release is still in
                // progress, so a new attempt is refused with a toast.
                if (isGattReceiverRegistered && isServiceBound) {
                    Toast.makeText(getActivity(), "Gate is still open, please wait for a few seconds before trying again", Toast.LENGTH_LONG).show();
                } else {
                    dialog.dismiss();
                    // Runs the records again with the current action.
                    processVisitorActions();
                }
            }
        });

        btn_left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();

                // After a check-out, the profile is left for the checked-in list; after a remark,
                // it is reloaded in place.
                if ( !action.equals("checkRemark") ){
                    VisitorCheckedInNewFragment checkInFragment = new VisitorCheckedInNewFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", logTag);
                    args.putInt("PERVIOUS_TAB", 1);
                    checkInFragment.setArguments(args);
                    // The back stack is popped before the list replaces the container, and the new
                    // screen is not added to the back stack.
                    getActivity().getSupportFragmentManager().popBackStack();
                    fragmentManager.beginTransaction().replace(R.id.frame_container, checkInFragment).hide(VisitorProfileFragment.this).commit();
                } else {
                    loadVisitorProfile();
                }
            }
        });
    }

    /**
     * Asks for a second-entry remark of up to 100 characters. The button labelled Continue submits
     * it through submitCheckInOut, and the one labelled Cancel closes.
     */
    public void showRemarkDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View promptsView = inflater.inflate(R.layout.dialog_prompt_two_btn, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layout = (LinearLayout) promptsView.findViewById(R.id.ll_visitor_pass);
        Button cancel_btn = (Button) promptsView.findViewById(R.id.btn_check_in_cancel);
        Button checkIn_btn = (Button) promptsView.findViewById(R.id.btn_check_in1);
        final EditText edt_remark = (EditText) promptsView.findViewById(R.id.edt_txt_dialog);
        edt_remark.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});

        TextView tv_title_remark = (TextView) promptsView.findViewById(R.id.tv_title_dialog);
        ImageView img_alert = (ImageView) promptsView.findViewById(R.id.img_exit2);
        LinearLayout ll_wordCount = (LinearLayout) promptsView.findViewById(R.id.ll_wordCount);
        final TextView tv_WordCount = (TextView) promptsView.findViewById(R.id.tvWordCount);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) getActivity().getResources().getDimension(R.dimen.rv_menu_img_height),
                (int) getActivity().getResources().getDimension(R.dimen.rv_menu_img_height));

        // An anchor of 0 removes ALIGN_PARENT_END, so the icon is centred horizontally instead.
        params.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.setMargins(0, (int) getActivity().getResources().getDimension(R.dimen.common_margin_size), 0, 0);

        img_alert.setLayoutParams(params);
        img_alert.requestLayout();

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tv_title_remark.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tv_title_remark.setLayoutParams(layoutParams);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            checkIn_btn.setBackgroundResource(R.drawable.common_dialog_button_left);
            cancel_btn.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try{
            edt_remark.setFilters( new InputFilter[]{ new InputFilter.LengthFilter(100) } );
            ll_wordCount.setVisibility(View.VISIBLE);
            // cancel_btn carries the Continue label and submits; checkIn_btn carries the Cancel
            // label and only dismisses.
            cancel_btn.setText(getActivity().getResources().getString(R.string.txt_continue));
            img_alert.setBackground(getActivity().getResources().getDrawable(R.drawable.icon_alert));
            checkIn_btn.setText( getResources().getString(R.string.txt_action_cancel) );
            tv_title_remark.setText( getResources().getString(R.string.txt_action_check_in_remark) );
        } catch ( Exception e ) {
            Log.e(logTag, "" + e.getMessage());
        }

        dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);

        img_alert.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // The remark is read from the text box and submitted only when the network and device
        // checks pass.
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                checkInRemark = String.valueOf(edt_remark.getText());

                // The dialog stays open after a failed check, so the typed text is kept.
                Boolean isNeedDismiss = Boolean.FALSE;

                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        submitCheckInOut(checkInRemark);
                        isNeedDismiss = Boolean.TRUE;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
                    }
                } else {
                    CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
                }

                if (isNeedDismiss)
                    dialog.dismiss();
            }
        });

        checkIn_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        edt_remark.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Shows the number of characters, e.g. "gate B" gives 6; the filter caps it at
                // 100.
                int wordCount = editable.toString().length();
                tv_WordCount.setText(String.valueOf(wordCount));
            }
        });
    }

    /**
     * Confirms a blacklist request with the current adminDecision. Yes sends it and immediately
     * shows the blacklisted list without waiting for the response.
     */
    public void showBlacklistDialog() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View promptsView = inflater.inflate(R.layout.dialog_common_two_button, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(promptsView);
        // Not cancelable; one of the two buttons has to be chosen.
        alertDialogBuilder.setCancelable(false);

        LinearLayout layout = (LinearLayout) promptsView.findViewById(R.id.layout_root);

        Button negative_btn = (Button) promptsView.findViewById(R.id.btn_negative);
        Button positive_btn = (Button) promptsView.findViewById(R.id.btn_positive);
        TextView tv_msg = (TextView) promptsView.findViewById(R.id.tv_msg);
        ImageView img_icon = (ImageView) promptsView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            positive_btn.setBackgroundResource(R.drawable.common_dialog_button_right);
            negative_btn.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try{

            positive_btn.setText(getResources().getString(R.string.txt_action_yes));
            img_icon.setImageResource(R.drawable.icon_alert);
            tv_msg.setText(getResources().getString(R.string.txt_blacklist_warning));

        } catch ( Exception e ) {
            Log.e(logTag, "" + e.getMessage());
        }

        dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        positive_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // adminDecision was set by getVisitorTask, or by the blacklist button when the
                // status is a pending blacklist.
                submitBlacklistVisitor();
                dialog.dismiss();
                VisitorBlacklistedNewFragment blacklistedFAtNewragment = new VisitorBlacklistedNewFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", logTag);
                args.putInt("PERVIOUS_TAB", 1);
                blacklistedFAtNewragment.setArguments(args);
                // The list is added over this fragment, which is hidden and kept on the back stack
                // under logTag.
                fragmentManager.beginTransaction().add(R.id.frame_container, blacklistedFAtNewragment).hide(VisitorProfileFragment.this).addToBackStack(logTag).commit();

            }
        });

        negative_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Declines a pending blacklist: Yes sends ADMIN_REJECT_BLACKLIST and opens the blacklisted
     * list on the back stack.
     */
    public void showDeclinePendingDialog() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View promptsView = inflater.inflate(R.layout.dialog_common_two_button, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layout = (LinearLayout) promptsView.findViewById(R.id.layout_root);

        Button negative_btn = (Button) promptsView.findViewById(R.id.btn_negative);
        Button positive_btn = (Button) promptsView.findViewById(R.id.btn_positive);
        TextView tv_msg = (TextView) promptsView.findViewById(R.id.tv_msg);
        ImageView img_icon = (ImageView) promptsView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            positive_btn.setBackgroundResource(R.drawable.common_dialog_button_right);
            negative_btn.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try{

            positive_btn.setText(getResources().getString(R.string.txt_action_yes));
            img_icon.setImageResource(R.drawable.icon_alert);
            tv_msg.setText(getResources().getString(R.string.txt_decline_pending_blacklist));

        } catch ( Exception e ) {
            Log.e(logTag, "" + e.getMessage());
        }

        dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        positive_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Overrides whatever decision getVisitorTask chose for this status.
                adminDecision = adminRejectBlacklist;
                submitBlacklistVisitor();
                dialog.dismiss();
                VisitorBlacklistedNewFragment blacklistedFAtNewragment = new VisitorBlacklistedNewFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", logTag);
                args.putInt("PERVIOUS_TAB", 1);
                blacklistedFAtNewragment.setArguments(args);
                fragmentManager.beginTransaction().add(R.id.frame_container, blacklistedFAtNewragment).hide(VisitorProfileFragment.this).addToBackStack(logTag).commit();

            }
        });

        negative_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Removes a blacklist; the two-button dialog's Yes sends ADMIN_REJECT_BLACKLIST, as the
     * decline dialog does.
     */
    public void showWhitelistDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage( getActivity().getResources().getString(R.string.txt_remove_blacklist) )
                .setCancelable(false)
                .setPositiveButton( getActivity().getResources().getString(R.string.txt_action_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setNegativeButton( getActivity().getResources().getString(R.string.txt_action_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.create();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View promptsView = inflater.inflate(R.layout.dialog_common_two_button, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layout = (LinearLayout) promptsView.findViewById(R.id.layout_root);

        Button negative_btn = (Button) promptsView.findViewById(R.id.btn_negative);
        Button positive_btn = (Button) promptsView.findViewById(R.id.btn_positive);
        TextView tv_msg = (TextView) promptsView.findViewById(R.id.tv_msg);
        ImageView img_icon = (ImageView) promptsView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            positive_btn.setBackgroundResource(R.drawable.common_dialog_button_right);
            negative_btn.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try{

            positive_btn.setText(getResources().getString(R.string.txt_action_yes));
            img_icon.setImageResource(R.drawable.icon_alert);
            tv_msg.setText(getResources().getString(R.string.txt_whitelist_warning));

        } catch ( Exception e ) {
            Log.e(logTag, "" + e.getMessage());
        }

        dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        positive_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Same decision as declining a pending blacklist.
                adminDecision = adminRejectBlacklist;
                submitBlacklistVisitor();
                dialog.dismiss();
                VisitorBlacklistedNewFragment blacklistedFAtNewragment = new VisitorBlacklistedNewFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", logTag);
                args.putInt("PERVIOUS_TAB", 1);
                blacklistedFAtNewragment.setArguments(args);
                // replace without addToBackStack, so back does not return to this profile, unlike
                // the blacklist and decline dialogs.
                fragmentManager.beginTransaction().replace(R.id.frame_container, blacklistedFAtNewragment).hide(VisitorProfileFragment.this).commit();

            }
        });

        negative_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Unregisters the time-tick receiver registered in onStart. A receiver that is not registered
     * makes unregisterReceiver throw IllegalArgumentException, which is caught.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {  if (receiver != null) getActivity().unregisterReceiver(receiver); } catch (IllegalArgumentException e) { e.printStackTrace(); }
    }

    /**
     * Handles request code 100 from callPhone. If all permissions are granted it places the call;
     * otherwise it shows a toast or a rationale dialog, depending on whether the system would show
     * a rationale.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 100:
                // true only when there is at least one result and every permission was granted
                boolean states = false;

                // e.g. results GRANTED then DENIED stop at the second entry.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        states = false;
                        break;
                    } else {
                        states = true;
                    }
                }

                if (states) {
                    callPhoneNumber(callNumber);
                } else {
                    // With no rationale for either permission only a toast is shown; otherwise a
                    // dialog offers to ask again.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE) && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                        Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                    } else {
                        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(getActivity());

                        TextView textViewTitle = new TextView(getActivity());
                        textViewTitle.setText(getResources().getString(R.string.txt_allow_ipjh_access_contacts));
                        textViewTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                        textViewTitle.setTypeface(null, Typeface.BOLD);
                        textViewTitle.setTextSize(18f);
                        textViewTitle.setPadding(60, 50, 0, 0);
                        alert.setCustomTitle(textViewTitle);

                        alert.setMessage("Allow i-PjH make call and get contacts.");
                        alert.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // The new request asks for CALL_PHONE only.
                                requestPermissions(new String[] {Manifest.permission.CALL_PHONE}, 100);
                            }
                        });
                        alert.setNegativeButton("DENY", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                            }
                        });
                        alert.show();
                    }
                }
                break;

            default:
                break;
        }
    }

    private ImageView btIcon;
    private TextView btStatusView, hintUnlockCodeView;
    private LinearLayout codeLayout;

    @Override
    public void onResume() {
        super.onResume();
        if (receiver == null)
            getActivity().registerReceiver(receiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }
    private int hundredsDigit;
    private String tenThousandsCounterText, hundredsDigitText, visitorInfo, visitorNote, visitorDetail;

    /**
     * Builds a new time-tick receiver on each start and registers it with the host activity;
     * onPause unregisters it.
     */
    @Override
    public void onStart() {
        super.onStart();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A compareTo result of zero means the action equals ACTION_TIME_TICK.
                if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                    // Nothing happens until getVisitorTask has stored checkedInDuration in
                    // baseCode.
                    if(baseCode != null) {
                        // each tick advances the shown time by one minute, carrying into the higher digits
                        if (baseCode.length() == 6) {
                            // Digits are parsed from baseCode only on the first tick. For a
                            // six-character code such as 08:47X, retryCount gets 7 from index 4,
                            // maxRetries 4 from index 3, hundredsDigit 8 from index 1 and
                            // pageCount 0 from index 0; indices 2 and 5 are copied through.
                            if(displayCode == null) {
                                lastVisitTime = String.valueOf(baseCode.charAt(baseCode.length() - 2));
                                nextVisitTime = String.valueOf(baseCode.charAt(baseCode.length() - 3));
                                hundredsDigitText = String.valueOf(baseCode.charAt(baseCode.length() - 5));
                                hostNameCache = String.valueOf(baseCode.charAt(baseCode.length() - 6));

                                retryCount = Integer.parseInt(lastVisitTime);
                                maxRetries = Integer.parseInt(nextVisitTime);
                                hundredsDigit = Integer.parseInt(hundredsDigitText);
                                pageCount = Integer.parseInt(hostNameCache);
                            }

                            // A minute-ones value of 9 carries into the tens.
                            if (retryCount == 9) {
                                // Minute tens at 5 together with ones at 9 carry into the hour.
                                if (maxRetries == 5) {
                                    // Hour ones at 9 carry into the hour tens, e.g. 09:59X becomes
                                    // 10:00X.
                                    if (hundredsDigit == 9) {
                                        retryCount = 0;
                                        maxRetries = 0;
                                        hundredsDigit = 0;
                                        pageCount++;
                                        expiryTime = String.valueOf(retryCount);
                                        noteLabel = String.valueOf(maxRetries);
                                        hundredsCounterText = String.valueOf(hundredsDigit);
                                        checkInTime = String.valueOf(pageCount);
                                        // This branch copies the separator and last character from
                                        // baseCode even after displayCode exists.
                                        displayCode = checkInTime + hundredsCounterText + baseCode.substring(2, 3) + noteLabel + expiryTime + baseCode.substring(5);
                                    } else if (hundredsDigit == 3 && pageCount == 2) {
                                        retryCount = 0;
                                        maxRetries = 0;
                                        hundredsDigit = 0;
                                        pageCount = 0;
                                        expiryTime = String.valueOf(retryCount);
                                        noteLabel = String.valueOf(maxRetries);
                                        hundredsCounterText = String.valueOf(hundredsDigit);
                                        checkInTime = String.valueOf(pageCount);
                                        displayCode = "1D " + checkInTime + hundredsCounterText + baseCode.substring(2, 3) + noteLabel + expiryTime + baseCode.substring(5);
                                    } else {
                                        // Hour ones advance, e.g. 12:59X becomes 13:00X.
                                        retryCount = 0;
                                        maxRetries = 0;
                                        hundredsDigit = hundredsDigit + 1;
                                        expiryTime = String.valueOf(retryCount);
                                        noteLabel = String.valueOf(maxRetries);
                                        hundredsCounterText = String.valueOf(hundredsDigit);
                                        // The first update copies the fixed characters from
                                        // baseCode, and later ones from displayCode.
                                        displayCode = displayCode == null
                                                ? baseCode.substring(0, 1) + hundredsCounterText + baseCode.substring(2, 3) + noteLabel + expiryTime + baseCode.substring(5)
                                                : displayCode.substring(0, 1) + hundredsCounterText + displayCode.substring(2, 3) + noteLabel + expiryTime + displayCode.substring(5);
                                    }

                                } else {
                                    // Minute tens advance, e.g. 12:39X becomes 12:40X.
                                    retryCount = 0;
                                    maxRetries++;
                                    expiryTime = String.valueOf(retryCount);
                                    noteLabel = String.valueOf(maxRetries);
                                    displayCode = displayCode == null
                                            ? baseCode.substring(0, 3) + noteLabel + expiryTime + (baseCode.substring(5))
                                            : displayCode.substring(0, 3) + noteLabel + expiryTime + (displayCode.substring(5));
                                }
                            } else {
                                // Minute ones advance, e.g. 12:34X becomes 12:35X.
                                retryCount++;
                                expiryTime = String.valueOf(retryCount);
                                displayCode = displayCode == null
                                        ? baseCode.substring(0, 4) + expiryTime + (baseCode.substring(5))
                                        : displayCode.substring(0, 4) + expiryTime + (displayCode.substring(5));
                            }

                        } else if (baseCode.length() == 9) {
                            // Nine-character codes carry a leading counter. For 1D 12:34X the
                            // parse gives lineCount 1 from index 0, pageCount 1 from index 3,
                            // hundredsDigit 2 from index 4, maxRetries 3 from index 6 and
                            // retryCount 4 from index 7; indices 1, 2, 5 and 8 are copied.
                            if(displayCode == null) {
                                lastVisitTime = String.valueOf(baseCode.charAt(baseCode.length() - 2));
                                nextVisitTime = String.valueOf(baseCode.charAt(baseCode.length() - 3));
                                hundredsDigitText = String.valueOf(baseCode.charAt(baseCode.length() - 5));
                                hostNameCache = String.valueOf(baseCode.charAt(baseCode.length() - 6));
                                // The leading digit parsed here feeds lineCount.
                                String tenThousandsDigitText = String.valueOf(baseCode.charAt(0));

                                retryCount = Integer.parseInt(lastVisitTime);
                                maxRetries = Integer.parseInt(nextVisitTime);
                                hundredsDigit = Integer.parseInt(hundredsDigitText);
                                pageCount = Integer.parseInt(hostNameCache);
                                lineCount = Integer.parseInt(tenThousandsDigitText);
                            }

                            if (retryCount == 9) {
                                if (maxRetries == 5) {

                                    // e.g. 1D 09:59X becomes 1D 10:00X.
                                    if (hundredsDigit == 9) {
                                        retryCount = 0;
                                        maxRetries = 0;
                                        hundredsDigit = 0;
                                        pageCount++;
                                        expiryTime = String.valueOf(retryCount);
                                        noteLabel = String.valueOf(maxRetries);
                                        hundredsCounterText = String.valueOf(hundredsDigit);
                                        checkInTime = String.valueOf(pageCount);
                                        displayCode = displayCode == null
                                                ? baseCode.substring(0, 3) + checkInTime + hundredsCounterText + baseCode.substring(5, 6) + noteLabel + expiryTime + baseCode.substring(8)
                                                : displayCode.substring(0, 3) + checkInTime + hundredsCounterText + displayCode.substring(5, 6) + noteLabel + expiryTime + displayCode.substring(8);
                                    } else if (hundredsDigit == 3 && pageCount == 2) {
                                        // Hour 23 wraps and the leading counter advances, e.g. 1D
                                        // 23:59X becomes 2D 00:00X.
                                        retryCount = 0;
                                        maxRetries = 0;
                                        hundredsDigit = 0;
                                        pageCount = 0;
                                        lineCount++;
                                        expiryTime = String.valueOf(retryCount);
                                        noteLabel = String.valueOf(maxRetries);
                                        hundredsCounterText = String.valueOf(hundredsDigit);
                                        checkInTime = String.valueOf(pageCount);
                                        tenThousandsCounterText = String.valueOf(lineCount);

                                        displayCode = displayCode == null
                                                ? tenThousandsCounterText + baseCode.substring(1, 3) + checkInTime + hundredsCounterText + baseCode.substring(5, 6) + noteLabel + expiryTime + baseCode.substring(8)
                                                : tenThousandsCounterText + displayCode.substring(1, 3) + checkInTime + hundredsCounterText + displayCode.substring(5, 6) + noteLabel + expiryTime + displayCode.substring(8);
                                    } else {
                                        // e.g. 1D 12:59X becomes 1D 13:00X.
                                        retryCount = 0;
                                        maxRetries = 0;
                                        hundredsDigit++;
                                        expiryTime = String.valueOf(retryCount);
                                        noteLabel = String.valueOf(maxRetries);
                                        hundredsCounterText = String.valueOf(hundredsDigit);
                                        displayCode = displayCode == null
                                                ? baseCode.substring(0, 4) + hundredsCounterText + baseCode.substring(5, 6) + noteLabel + expiryTime + baseCode.substring(8)
                                                : displayCode.substring(0, 4) + hundredsCounterText + displayCode.substring(5, 6) + noteLabel + expiryTime + displayCode.substring(8);
                                    }

                                } else {
                                    // e.g. 1D 12:39X becomes 1D 12:40X.
                                    retryCount = 0;
                                    maxRetries++;
                                    expiryTime = String.valueOf(retryCount);
                                    noteLabel = String.valueOf(maxRetries);
                                    displayCode = displayCode == null
                                            ? baseCode.substring(0, 6) + noteLabel + expiryTime + baseCode.substring(8)
                                            : displayCode.substring(0, 6) + noteLabel + expiryTime + displayCode.substring(8);
                                }
                            } else {
                                // e.g. 1D 12:34X becomes 1D 12:35X.
                                retryCount++;
                                expiryTime = String.valueOf(retryCount);
                                displayCode = displayCode == null
                                        ? baseCode.substring(0, 7) + expiryTime + (baseCode.substring(8))
                                        : displayCode.substring(0, 7) + expiryTime + (displayCode.substring(8));
                            }
                        } else {
                            // Codes of any other length leave the badge unchanged.
                            return;
                        }

                        // The badge shows the new text; before the first tick it shows baseCode,
                        // which getVisitorTask sets for status I.
                        codeTextView.setText(displayCode);
                    }
                }
            }
        };
        // The receiver is registered on the host returned by getActivity(), so it must be unregistered there
        // too.
        getActivity().registerReceiver(receiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }
    private ImageButton smsButton;
    private String accessType2;
    private LinearLayout approveBlacklistLayout;
    private LinearLayout declineBlacklistLayout;
    private TextView headerText;
    private TextView infoText;
    private String companyName;
    private String[] optionItems;
    private TextView detailText;
    private String visitorEmail;
    private String carPlate;
    private ImageView photoView;
    private String idPhoto;
    private String idNumber;
    private int previousTab;
    private LinearLayout whitelistLayout;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The visitor lists take taps again once this profile is gone (they clear the flag on a tap).
        CommonUtilities.clickEnabled = true;
        try {
            if (this.receiver != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.receiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard for the window that holds the given view.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Reached through MESSAGE_OPEN_DOOR_FAILED; closes the showing dialog and offers a retry
     * through the connection-failed dialog.
     */
    public void onOpenDoorFailed() {
        Log.d(this.logTag, "open door failed");
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        showConnectionFailedDialog();
    }

    /**
     * Calls the visitor when CALL_PHONE and READ_PHONE_STATE are both granted. Otherwise it asks
     * for them, explains why, or sends the user to the app's settings, depending on earlier
     * requests and the rationale state.
     */
    public void callPhone(String number) {
        Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        // Both permissions must be granted; one alone is not enough.
        if (ContextCompat.checkSelfPermission(getActivity(), this.phonePermissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), this.phonePermissions[1]) == PackageManager.PERMISSION_GRANTED) {
            startActivity(Intent.createChooser(i, getActivity().getResources().getString(R.string.txt_action_no_app)));
            CommonUtilities.x = true;
            return;
        }
        // Neither permission shows a rationale both before the first request and after the user
        // has blocked further requests; the stored flag tells these two cases apart.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), this.phonePermissions[0]) && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), this.phonePermissions[1])) {
            // First time: ask directly. The result arrives in onRequestPermissionsResult with code
            // 100.
            if (!this.prefs.getBoolean(this.phonePermissions[0], false)) {
                requestPermissions(this.phonePermissions, 100);
            } else {
                // Asked before and now blocked: the dialog can only point to the app settings.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView alertDialogTitle = new TextView(getActivity());
                alertDialogTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                alertDialogTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                alertDialogTitle.setTypeface(null, Typeface.BOLD);
                alertDialogTitle.setTextSize(18.0f);
                alertDialogTitle.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(alertDialogTitle);
                builder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow i-PjH make call and get contacts.<br/><br/>To enable this, click App Settings below and activate Phone under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.cancel();
                        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", VisitorProfileFragment.this.getActivity().getPackageName(), null);
                        settingsIntent.setData(uri);
                        // Request code 101 brings the user back through onActivityResult, which
                        // places the call if CALL_PHONE is then granted.
                        VisitorProfileFragment.this.startActivityForResult(settingsIntent, 101);
                        Toast.makeText(VisitorProfileFragment.this.getActivity(), "Go to Permissions to Grant Phone", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.cancel();
                        Toast.makeText(VisitorProfileFragment.this.getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }
        } else {
            // A rationale is expected, so the dialog explains and asks again on ALLOW.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            TextView alertDialogTitle = new TextView(getActivity());
            alertDialogTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
            alertDialogTitle.setTextColor(getResources().getColor(R.color.common_text_color));
            alertDialogTitle.setTypeface(null, Typeface.BOLD);
            alertDialogTitle.setTextSize(18.0f);
            alertDialogTitle.setPadding(60, 50, 0, 0);
            builder.setCustomTitle(alertDialogTitle);
            builder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow i-PjH make call and get contacts."));
            builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.cancel();
                    VisitorProfileFragment.this.requestPermissions(VisitorProfileFragment.this.phonePermissions, 100);
                }
            });
            builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.cancel();
                    Toast.makeText(VisitorProfileFragment.this.getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                }
            });
            builder.show();
        }
        // Recorded after every path that did not place the call, so a later call with no rationale
        // shown goes to the settings dialog.
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putBoolean(this.phonePermissions[0], true);
        editor.commit();
    }

    /**
     * Returning from app settings with request code 101 places the call if CALL_PHONE is now
     * granted; only that permission is checked here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101 && ContextCompat.checkSelfPermission(getActivity(), this.phonePermissions[0]) == PackageManager.PERMISSION_GRANTED) {
            callPhoneNumber(this.callNumber);
        }
    }

    /**
     * Wires every button after bindViews has filled the view fields; the role and status rules
     * decide what each button opens.
     */
    public void setClickListeners() {
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // caller must be non-null because it is compared with equals. All three branches
                // pop the back stack, and only the last also sets CommonUtilities.X.
                if (VisitorProfileFragment.this.caller.equals("QRcodeDetail")) {
                    VisitorProfileFragment.this.getActivity().getSupportFragmentManager().getBackStackEntryCount();
                    VisitorProfileFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                    VisitorProfileFragment.this.getActivity().getSupportFragmentManager().getBackStackEntryCount();
                } else if (VisitorProfileFragment.this.caller.equalsIgnoreCase("VisitorHistoryFragment")) {
                    VisitorProfileFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    VisitorProfileFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                    CommonUtilities.X = true;
                }
            }
        });
        this.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisitorProfileFragment.this.callPhone(VisitorProfileFragment.this.callNumber);
            }
        });
        this.smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // smsto: with the mobile number opens a messaging app chosen by the user.
                Uri uri = Uri.parse("smsto:" + VisitorProfileFragment.this.callNumber);
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                VisitorProfileFragment visitorProfileFragment = VisitorProfileFragment.this;
                visitorProfileFragment.startActivity(Intent.createChooser(smsIntent, visitorProfileFragment.getActivity().getResources().getString(R.string.txt_action_no_app)));
            }
        });
        this.btnPlaceholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        this.btnCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the calendar app at the current time through a CalendarContract time URI.
                long startMillis = System.currentTimeMillis();
                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                builder.appendPath("time");
                ContentUris.appendId(builder, startMillis);
                Intent launchCalendarIntent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
                VisitorProfileFragment.this.startActivity(launchCalendarIntent);
            }
        });
        // Security roles get the options menu. Resident roles get the ID photo, the footage, a
        // chooser between both, or a no-footage message.
        this.btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean images = false;
                boolean footage = false;
                String str = VisitorProfileFragment.this.userRole;
                switch (str) {
                    case "SECGUARDHS":
                    case "SECADMIN":
                    case "SECGUARD":
                        VisitorProfileFragment.this.showVisitorOptionsDialog();
                        break;
                    case "OWNER":
                    case "STAFF":
                    case "COMMITTEE":
                        // A photo or footage counts only when its value is non-empty and not the
                        // text "null".
                        if (!TextUtils.isEmpty(VisitorProfileFragment.this.companyText) && !VisitorProfileFragment.this.companyText.equalsIgnoreCase("null")) {
                            images = true;
                        }
                        if (!TextUtils.isEmpty(VisitorProfileFragment.this.checkInFootage2) && !VisitorProfileFragment.this.checkInFootage2.equalsIgnoreCase("null")) {
                            footage = true;
                        }
                        // e.g. a photo present with no footage opens the photo viewer directly.
                        if (images && footage) {
                            VisitorProfileFragment.this.showFootageOptionsDialog();
                        } else if (images) {
                            VisitorProfileFragment.this.openImageViewer();
                        } else if (footage) {
                            VisitorProfileFragment.this.showImageDialog();
                        } else {
                            VisitorProfileFragment.this.showNoFootageDialog();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        // Opens the walk-in registration screen prefilled with the visitor's details, over this
        // fragment and on the back stack.
        this.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new RegisterWalkInVisitorNew4();
                FragmentManager fragmentManager = VisitorProfileFragment.this.getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                // Each value is passed only when non-empty and not "null", so the edit screen gets
                // no placeholder text.
                if (!TextUtils.isEmpty(VisitorProfileFragment.this.visitorName) && !VisitorProfileFragment.this.visitorName.equals("null")) {
                    args.putString("visitorName", VisitorProfileFragment.this.visitorName);
                }
                if (!TextUtils.isEmpty(VisitorProfileFragment.this.cctvNote) && !VisitorProfileFragment.this.cctvNote.equals("null")) {
                    args.putString("visitorIdNumber", VisitorProfileFragment.this.cctvNote);
                }
                args.putString("FRAGMENT_FROM_ROOT", "vstPrfFrg");
                args.putString("visitorId", VisitorProfileFragment.this.visitorId);
                if (!TextUtils.isEmpty(VisitorProfileFragment.this.callNumber) && !VisitorProfileFragment.this.callNumber.equals("null")) {
                    args.putString("visitorMobile", VisitorProfileFragment.this.callNumber);
                }
                if (!TextUtils.isEmpty(VisitorProfileFragment.this.gender) && !VisitorProfileFragment.this.gender.equals("null")) {
                    args.putString("visitorGender", VisitorProfileFragment.this.gender);
                }
                if (!TextUtils.isEmpty(VisitorProfileFragment.this.carPlate) && !VisitorProfileFragment.this.carPlate.equals("null")) {
                    args.putString("visitorCarPlate", VisitorProfileFragment.this.carPlate);
                }
                if (!TextUtils.isEmpty(VisitorProfileFragment.this.companyText) && !VisitorProfileFragment.this.companyText.equals("null")) {
                    args.putString("visitorIdPhoto", VisitorProfileFragment.this.companyText);
                }
                // visitorPhoto is passed whenever it is non-null and not "null", including an
                // empty string.
                if (VisitorProfileFragment.this.visitorPhoto != null && !VisitorProfileFragment.this.visitorPhoto.equals("null")) {
                    args.putString("visitorPhoto", VisitorProfileFragment.this.visitorPhoto);
                }
                if (VisitorProfileFragment.this.extraField != null && !VisitorProfileFragment.this.extraField.equals("null") && !VisitorProfileFragment.this.extraField.equals("")) {
                    args.putString("visitorExtraField", VisitorProfileFragment.this.extraField);
                }
                fragment.setArguments(args);
                // add and hide keep this fragment alive under the new screen, so back returns to
                // it.
                fragmentManager.beginTransaction().add(R.id.frame_container, fragment).hide(VisitorProfileFragment.this).addToBackStack(VisitorProfileFragment.this.logTag).commit();
            }
        });
        // Opens the reference-number prompt for check-in.
        this.checkInLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisitorProfileFragment.this.showCheckInDialog();
            }
        });
        // Opens the check-out confirmation.
        this.checkOutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisitorProfileFragment.this.showCheckOutDialog();
            }
        });
        // Residents on a pending blacklist approve it. Other residents and the security roles
        // enter a reason through showBlacklistDialog2.
        this.blacklistLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = VisitorProfileFragment.this.userRole;
                switch (str) {
                    case "OWNER":
                    case "STAFF":
                    case "COMMITTEE":
                        // accessType2 holds the visitation status, so this button needs a loaded
                        // profile.
                        if (VisitorProfileFragment.this.accessType2.equals("PB")) {
                            VisitorProfileFragment.this.adminDecision = VisitorProfileFragment.this.adminApproveBlacklistAction;
                            VisitorProfileFragment.this.showBlacklistDialog();
                            break;
                        }
                        // not pending blacklist: continue with the guard flow
                    case "SECGUARDHS":
                    case "SECADMIN":
                    case "SECGUARD":
                        VisitorProfileFragment.this.showBlacklistDialog2();
                        break;
                    default:
                        break;
                }
            }
        });
        // The whitelist button removes a blacklist through showWhitelistDialog.
        this.layoutExtra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisitorProfileFragment.this.showWhitelistDialog();
            }
        });
        // Opens the same confirmation as the blacklist button, sending the current adminDecision.
        this.adminBlacklistApproveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisitorProfileFragment.this.showBlacklistDialog();
            }
        });
        // Decline sets ADMIN_REJECT_BLACKLIST inside its own dialog.
        this.adminBlacklistRejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisitorProfileFragment.this.showDeclinePendingDialog();
            }
        });
    }

    /**
     * Shows a single message and acts on dialogAction when OK is tapped, so dialogAction must be
     * set before calling.
     */
    public void showCommonDialog(String msg) {
        View dialoglayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder commondialog = new AlertDialog.Builder(getActivity());
        commondialog.setView(dialoglayout);
        // Not cancelable; the OK handler below is how it closes.
        commondialog.setCancelable(false);
        LinearLayout layout_root = (LinearLayout) dialoglayout.findViewById(R.id.layout_root);
        Button btn_ok = (Button) dialoglayout.findViewById(R.id.btn_ok);
        TextView tv_msg = (TextView) dialoglayout.findViewById(R.id.tv_msg);
        ImageView img_icon = (ImageView) dialoglayout.findViewById(R.id.img_icon);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            btn_ok.setBackgroundResource(R.drawable.common_dialog_button);
        }
        try {
            img_icon.setImageResource(R.drawable.dialog_icon_thick);
            tv_msg.setText(msg);
        } catch (Exception e) {
            Log.e(this.logTag, "" + e.getMessage());
        }
        this.dialog = commondialog.create();
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.dialog.show();
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisitorProfileFragment.this.dialog.dismiss();
                String action = VisitorProfileFragment.this.dialogAction;
                Fragment fragment;
                // checkIn and the remark reload return early; blacklist and checkOut share the
                // code after the switch.
                switch (action) {
                    // The profile is reloaded to show the new remark.
                    case "remark":
                        VisitorProfileFragment.this.loadVisitorProfile();
                        VisitorProfileFragment.this.dialog.dismiss();
                        return;
                    case "checkIn": {
                        Fragment checkedInFragment = new VisitorCheckedInNewFragment();
                        FragmentManager checkedInManager = VisitorProfileFragment.this.getActivity().getSupportFragmentManager();
                        Bundle checkedInArgs = new Bundle();
                        checkedInArgs.putString("FRAGMENT_FROM", VisitorProfileFragment.this.logTag);
                        checkedInArgs.putInt("PERVIOUS_TAB", 1);
                        checkedInFragment.setArguments(checkedInArgs);
                        // The back stack is popped before the new screen goes in. checkIn, blacklist
                        // and checkOut all use replace; none of them is added to the back stack.
                        VisitorProfileFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                        checkedInManager.beginTransaction().replace(R.id.frame_container, checkedInFragment).hide(VisitorProfileFragment.this).commit();
                        return;
                    }
                    // blacklist opens the blacklisted list, and checkOut the checked-in list.
                    case "blacklist":
                        fragment = new VisitorBlacklistedNewFragment();
                        break;
                    case "checkOut":
                        fragment = new VisitorCheckedInNewFragment();
                        break;
                    default:
                        return;
                }
                FragmentManager fragmentManager = VisitorProfileFragment.this.getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", VisitorProfileFragment.this.logTag);
                args.putInt("PERVIOUS_TAB", 1);
                fragment.setArguments(args);
                // Popping first removes the entry that showed this profile before the list
                // replaces the container.
                VisitorProfileFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).hide(VisitorProfileFragment.this).commit();
            }
        });
    }
    private TextView nameView,contactView;

    private ImageView companyImg;

    /**
     * Asks for a blacklist reason of up to 100 characters and sends it with the current
     * adminDecision.
     */
    public void showBlacklistDialog2(){

        // guardType is B for SECADMIN and PB for the guard roles; other roles leave it unchanged.
        if (userRole.equalsIgnoreCase("SECADMIN")){
            guardType = "B";
        } else if (userRole.equalsIgnoreCase("SECGUARD")||
                userRole.equalsIgnoreCase("SECGUARDHS")){
            guardType = "PB";
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_prompt_two_btn, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout bgDialogLayout = (LinearLayout) view.findViewById(R.id.ll_visitor_pass);
        Button cancelBtn = (Button) view.findViewById(R.id.btn_check_in_cancel);
        Button btnCheckIn = view.findViewById(R.id.btn_check_in1);
        EditText editReason = view.findViewById(R.id.edt_txt_dialog);
        editReason.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        TextView titleDialog = view.findViewById(R.id.tv_title_dialog);
        ImageView exit2 =  view.findViewById(R.id.img_exit2);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bgDialogLayout.setBackgroundResource(R.drawable.common_dialog);
            btnCheckIn.setBackgroundResource(R.drawable.common_dialog_button_left);
            cancelBtn.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try {
            btnCheckIn.setText(getResources().getString(R.string.txt_action_yes));
            cancelBtn.setText(getResources().getString(R.string.txt_action_cancel));
            titleDialog.setText(getResources().getString(R.string.txt_reason_blacklist));
        }catch (Exception e){
            Log.e(logTag,""+ e.getMessage());
        }


        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // Touching outside closes it like the cancel button, without sending anything.
        dialog.setCanceledOnTouchOutside(true);

        exit2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean check = true;

                blacklistReason = String.valueOf(editReason.getText());

                // An empty reason marks the field and keeps the dialog open.
                if (TextUtils.isEmpty(blacklistReason)) {
                    editReason.setError(getString(R.string.error_field_required));
                    check = false;

                } else {
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isDeviceCompatible()) {
                            submitBlacklistVisitor();
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            String msg = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(), msg, false);
                            check = false;
                        }
                    } else {
                        String msg = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), msg, false);
                        check = false;
                    }
                }
                // The dialog closes only after a request was sent.
                if (check ==true){
                    dialog.dismiss();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }




    /**
     * Asks for a check-in reference and sends it through submitCheckIn; the dialog closes only
     * when the request was started.
     */
    public void showCheckInDialog(){

        if (userRole.equalsIgnoreCase("SECADMIN")){
            guardType = "B";
        } else if (userRole.equalsIgnoreCase("SECGUARD")||
                userRole.equalsIgnoreCase("SECGUARDHS")){
            guardType = "PB";
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_prompt_two_btn, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout bgDialogLayout = (LinearLayout) view.findViewById(R.id.ll_visitor_pass);
        Button cancelBtn = (Button) view.findViewById(R.id.btn_check_in_cancel);
        Button btnCheckIn = view.findViewById(R.id.btn_check_in1);
        EditText editReason = view.findViewById(R.id.edt_txt_dialog);
        TextView titleDialog = view.findViewById(R.id.tv_title_dialog);
        ImageView exit2 =  view.findViewById(R.id.img_exit2);

        // Input is upper-cased and cut at five characters, e.g. typing ab12cd gives AB12C.
        editReason.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(5)});

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bgDialogLayout.setBackgroundResource(R.drawable.common_dialog);
            btnCheckIn.setBackgroundResource(R.drawable.common_dialog_button_left);
            cancelBtn.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try {
            btnCheckIn.setText(getResources().getString(R.string.txt_action_check_in));
            cancelBtn.setText(getResources().getString(R.string.txt_action_cancel));
            titleDialog.setText(getResources().getString(R.string.txt_enter_reference_no));
        }catch (Exception e){
            Log.e(logTag,""+ e.getMessage());
        }


        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);

        exit2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        btnCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean check = true;

                checkInReference = String.valueOf(editReason.getText());

                // An empty reference marks the field and keeps the dialog open.
                if (TextUtils.isEmpty(checkInReference)) {
                    editReason.setError(getString(R.string.error_field_required));
                    check = false;

                } else {
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isDeviceCompatible()) {

                            // The keyboard listener is attached only once a valid reference has
                            // been submitted.
                            editReason.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (!hasFocus) {
                                        hideKeyboard(v);
                                    }else {
                                        showSoftKeyboard(v);
                                    }
                                }
                            });

                            // checkInReference is stored before this call, which reads it.
                            submitCheckIn();
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            String msg = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(), msg, false);
                            check = false;
                        }
                    } else {
                        String msg = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), msg, false);
                        check = false;
                    }
                }
                if (check ==true){
                    dialog.dismiss();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    /**
     * Asks for confirmation before checking the visitor out; Yes starts checkOutVisitorTask and
     * closes the dialog.
     */
    public void showCheckOutDialog(){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_common_two_button, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout bgDialogLayout = (LinearLayout) view.findViewById(R.id.layout_root);
        Button cancelBtn = (Button) view.findViewById(R.id.btn_negative);
        Button btnCheckOut = (Button) view.findViewById(R.id.btn_positive);
        TextView textView = (TextView) view.findViewById(R.id.tv_msg);
        ImageView imageView = view.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bgDialogLayout.setBackgroundResource(R.drawable.common_dialog);
            btnCheckOut.setBackgroundResource(R.drawable.common_dialog_button_right);
            cancelBtn.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {
            btnCheckOut.setText(getResources().getString(R.string.txt_action_yes));
            imageView.setImageResource(R.drawable.icon_alert);
            textView.setText(getResources().getString(R.string.txt_do_check_out_visitor));
        }catch (Exception e){
            Log.e(logTag,""+ e.getMessage());
        }


        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));



        dialog.show();
        btnCheckOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is started before the dialog closes; submitCheckOut shows its own
                // message if a check fails.
                submitCheckOut();
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Sends the check-in with the typed reference. On success it shows the checked-in message,
     * whose OK button opens the checked-in list.
     */
    private class checkInVisitorTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String token, action, visitorId, visitorToken, reference;

        checkInVisitorTask(String action,String token,String visitorId, String reference, String visitorToken){
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.visitorToken = visitorToken;
            this.reference = reference;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // A new RequestParams replaces the shared one, so no keys from an earlier request are
            // sent.
            requestParams = new RequestParams();
            requestParams.put("sAction",action);
            requestParams.put("sToken",token);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sReference", reference);
            requestParams.put("sVisitorToken", visitorToken);

            response = webService.invokeProjectService(requestParams);
            // parseBoolean yields true only for the text true in any letter case, so any other
            // value counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            Log.d(logTag,"status: "+success);

            if (success) {
                String nextAction = checkInAction;

            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog shown here is closed in onPostExecute while the fragment is
            // attached.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A detached fragment skips every step below.
            if(isAdded()){
                CommonUtilities.dismissProgressDialog();

                // A failed request shows a generic toast rather than a dialog.
                if (success) {
                    try {
                        if (getActivity() != null) {

                            // [visitor_name] in the string is replaced with the loaded name.
                            String msg = getResources().getString(R.string.txt_visitor_checked_in).replace("[visitor_name]", visitorName);
                            dialogAction = "checkIn";
                            showCommonDialog(msg);

                        }
                    } catch (Exception e) {
                        Log.e(logTag, "onPostExecute Error:" + e.getMessage());
                    }
                }else {
                    Toast.makeText(getActivity(),"Something went wrong, Please try again", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Sends a blacklist action with adminDecision as sType and the reason as sRemark, without a
     * loading dialog. A success message appears only for decisions other than rejecting and for
     * statuses other than PB.
     */
    private class blackListVisitorTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String token, action, type,visitorId, visitorToken,remark;

        blackListVisitorTask(String action,String token,String type, String visitorId, String visitorToken,String remark){
            this.action = action;
            this.token = token;
            this.type = type;
            this.visitorId = visitorId;
            this.visitorToken = visitorToken;
            this.remark = remark;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // A new RequestParams, so the sType and sRemark keys belong to this request only.
            requestParams = new RequestParams();
            requestParams.put("sAction",action);
            requestParams.put("sToken",token);
            requestParams.put("sType",type);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sVisitorToken", visitorToken);
            // remark is the reason typed in showBlacklistDialog2, or the value kept from an
            // earlier entry.
            requestParams.put("sRemark", remark);

            response = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            Log.d(logTag,"status: "+success);
            if (success) {
                String nextAction = blacklistAction;

            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Success is required as well as attachment; a failed request shows nothing.
            if(isAdded() && success){
                try {
                    if (getActivity() != null) {
                        // A reject decision or a PB status shows no message here.
                        if(adminDecision.equalsIgnoreCase(adminRejectBlacklist)){
                            Log.d(logTag,"no more popup for pb. Only 1 popup");
                        } else if(accessType2.equals("PB")){
                            Log.d(logTag,"no more popup for PB. Only 1 popup");
                        }else {
                            // Other decisions show the blacklisted message with dialogAction
                            // blacklist, which opens the blacklisted list on OK.
                            String msg = getResources().getString(R.string.txt_blacklisted_successfully).replace("[visitor_name]", visitorName);
                            dialogAction = "blacklist";
                            showCommonDialog(msg);
                        }
                    }
                } catch (Exception e) {
                    Log.e(logTag, "onPostExecute Error:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Fields filled from the profile: cctvText is IDType and extraItemTitle the last extra-field
     * title. detailLine1 and detailLine2 are residentName and unit, and departDate is the
     * departure date. addressValue, identityValue, levelText and photoValue are recurring-schedule
     * values.
     */
    private String cctvText, extraItemTitle, detailLine1, detailLine2, departDate, checkedInDuration, addressValue, identityValue, levelText, photoValue;

    /**
     * Sends the check-out. On success it either shows the checked-out message or runs the
     * interlinked records with action checkOut.
     */
    private class checkOutVisitorTask extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String visitorToken;
        private final String visitorId;

        checkOutVisitorTask(String ac, String tk, String id, String vt) {
            action = ac;
            token = tk;
            visitorId = id;
            visitorToken = vt;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog opened here is hidden in onPostExecute, but only inside the
            // branch guarded by isAdded().
            CommonUtilities.showLoadingDialog(getActivity(),
                    getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // A fresh RequestParams carries only the four keys below.
            requestParams = new RequestParams();

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sVisitorToken", visitorToken);

            response = webService.invokeProjectService(requestParams);

            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            Log.d(logTag, "status: " + success);

            if (success) {
                String currentAction = checkOutAction;
            } else {
                Log.e(logTag,"Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded()) {
                CommonUtilities.dismissProgressDialog();
                // A failed check-out only closes the loading dialog.
                if (!success) {
                } else {
                    try {
                        if (getActivity() != null) {
                            // Without pending visitor records the checkout message is shown directly
                            if (visitorRecords.size() == 0) {
                                String checkedOutMessage = getResources()
                                        .getString(R.string.txt_visitor_checkedout_msg)
                                        .replace("[name]", visitorName);
                                dialogAction = "checkOut";
                                showCommonDialog(checkedOutMessage);
                            } else {
                                // The action is set before the records run, since both
                                // processVisitorActions and the result dialog read it.
                                VisitorProfileFragment.this.action = "checkOut";
                                processVisitorActions();
                            }
                        }
                    } catch (Exception e) {
                        Log.e(logTag, "onPostExecute Error:" + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Fetches the visitor and visitation and parses them into fields in the background.
     * onPostExecute then fills the views and sets the role- and status-dependent buttons.
     */
    private class getVisitorTask extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String id;

        getVisitorTask(String ac, String tk, String i) {
            action = ac;
            token = tk;
            id = i;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Keys go into the current shared requestParams rather than a new one; put replaces
            // earlier values of the same key.
            requestParams.put("sAction", action);
            requestParams.put("iVisitorId", id);
            requestParams.put("sToken", token);

            response = webService.invokeProjectService(requestParams);

            // Same parseBoolean rule as the other tasks.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // Only the first element of data is read.
                    visitorDataArray = new JSONArray(response.get("data").toString());
                    JSONObject jsonObject = visitorDataArray.getJSONObject(0);
                    // VISITOR and VISITATION are read as strings and parsed again below. getString
                    // throws JSONException for an absent key; the catch then leaves all later
                    // fields as they were.
                    String visitorJson = jsonObject.getString("VISITOR");
                    String visitJson = jsonObject.getString("VISITATION");

                    JSONObject visitorObject = new JSONObject(visitorJson);
                    visitorName = visitorObject.getString("name");
                    gender = visitorObject.getString("gender");
                    visitorPhoto = visitorObject.getString("photo");
                    // IDphoto is stored in companyText, which the photo buttons and the edit
                    // screen read.
                    companyText = visitorObject.getString("IDphoto");
                    callNumber = visitorObject.getString("mobile");
                    cctvText = visitorObject.getString("IDType");
                    cctvNote = visitorObject.getString("IDNo");
                    footerText = visitorObject.getString("withVehicle");
                    carPlate = visitorObject.getString("vehicleNo");
                    // visitToken is sent as sVisitorToken by every action request.
                    secondText = visitorObject.getString("visitToken");
                    // EXTRA_FIELD is a JSON array in text form, an empty string, or the text
                    // "null".
                    extraField = visitorObject.getString("EXTRA_FIELD");

                    // Extra fields arrive as a JSON array of {id, title, value} entries
                    if (extraField != null && (!extraField.equals("null") && !extraField.equals(""))) {
                        // Lists and arrays are cleared so a reload replaces the previous fields.
                        extraIdList.clear();
                        approvalNames.clear();
                        cardNames.clear();
                        extraFieldLabels = null;
                        extraFieldValues = null;
                        extraFieldTitles = null;
                        accessRecords = new JSONArray(extraField);

                        // e.g. [{"id":"a1","title":"Floor","value":"3"}] adds a1, Floor and 3 to
                        // the three lists at index 0.
                        for (int index = 0; index < accessRecords.length(); index++) {
                            JSONObject jo = accessRecords.getJSONObject(index);
                            expiryText = jo.getString("id");
                            extraIdList.add(expiryText);
                            extraItemTitle = jo.getString("title");
                            checkOutTime = jo.getString("value");
                            approvalNames.add(extraItemTitle);
                            cardNames.add(checkOutTime);
                        }

                        // toArray fills the presized array, which then becomes the field.
                        extraFieldTitles = new String[extraIdList.size()];
                        extraFieldTitles = extraIdList.toArray(extraFieldTitles);
                        extraFieldLabels = new String[approvalNames.size()];
                        extraFieldLabels = approvalNames.toArray(extraFieldLabels);
                        extraFieldValues = new String[cardNames.size()];
                        extraFieldValues = cardNames.toArray(extraFieldValues);

                        for (String arrayId : extraFieldTitles) {
                            Log.d(logTag, "arrayId: " + arrayId);
                        }
                        for (String arrayTitle : extraFieldLabels) {
                            Log.d(logTag, "arrayTitle: " + arrayTitle);
                        }
                        for (String arrayValue : extraFieldValues) {
                            Log.d(logTag, "arrayValue: " + arrayValue);
                        }
                    }

                    // Visitation values below are stored under field names that differ from their
                    // keys; the key in each getString call shows what a field holds.
                    JSONObject visitationObject = new JSONObject(visitJson);
                    detailLine1 = visitationObject.getString("residentName");
                    detailLine2 = visitationObject.getString("unit");
                    accessType = visitationObject.getString("visitType");
                    timeInText = visitationObject.getString("totalVisitor");
                    timeOutText = visitationObject.getString("visitPurpose");
                    // status drives the badge, the role buttons and the blacklist checks.
                    accessType2 = visitationObject.getString("status");
                    purposeText = visitationObject.getString("visitPass");
                    // visitDate goes to hostFirstName and visitTime to emailText; both are shown
                    // together as the expected arrival.
                    hostFirstName = visitationObject.getString("visitDate");
                    emailText = visitationObject.getString("visitTime");
                    departDate = visitationObject.getString("departDate");
                    badgeText = visitationObject.getString("departTime");
                    // checkinTime, with a lower-case t, is the visitation's check-in value;
                    // checkInTime is the clock's hour text.
                    checkinTime = visitationObject.getString("checkin");
                    cardText = visitationObject.getString("checkout");
                    // checkedInDuration is the starting text of the duration clock.
                    baseCode = visitationObject.getString("checkedInDuration");
                    cardNumber = visitationObject.getString("stayDuration");
                    // Overwrites the initial empty string with the footage value from the server.
                    checkInFootage2 = visitationObject.getString("checkInFootage");
                    blacklistInfo = visitationObject.getString("BLACKLISTED");

                    // BLACKLISTED is parsed only when it is neither empty nor the text "null".
                    if (blacklistInfo != null && (!blacklistInfo.equals("null")
                            && !blacklistInfo.equals(""))) {
                        JSONObject blacklistObject = new JSONObject(blacklistInfo);
                        reportedBy = blacklistObject.getString("blacklistedby");
                        reportedOn = blacklistObject.getString("blacklistedTime");
                        blacklistRemark = blacklistObject.getString("remark");
                    }

                    // RECURRING holds a JSON object as text when the visit recurs.
                    lastAction = visitationObject.getString("RECURRING");

                    if (lastAction != null && (!lastAction.equals("null") && !lastAction.equals(""))) {
                        JSONObject recurringObject = new JSONObject(lastAction);
                        addressValue = recurringObject.getString("StartDate");
                        identityValue = recurringObject.getString("EndDate");
                        passText = recurringObject.getString("Sunday");
                        mondayFlag = recurringObject.getString("Monday");
                        keyText = recurringObject.getString("Tuesday");
                        wednesdayFlag = recurringObject.getString("Wednesday");
                        levelText = recurringObject.getString("Thursday");
                        fridayFlag = recurringObject.getString("Friday");
                        contactValue = recurringObject.getString("Saturday");
                        idValue = recurringObject.getString("SundayTime");
                        contactNoteValue = recurringObject.getString("MondayTime");
                        lastValue = recurringObject.getString("TuesdayTime");
                        nextValue = recurringObject.getString("WednesdayTime");
                        photoValue = recurringObject.getString("ThursdayTime");
                        fridayTime = recurringObject.getString("FridayTime");
                        saturdayTime = recurringObject.getString("SaturdayTime");
                    }

                    // checkin2 and checkout2 describe a second entry; a non-empty checkin2
                    // switches remark handling to check-out.
                    checkOutRemark = visitationObject.getString("checkin2");
                    checkout2Time = visitationObject.getString("checkout2");
                    cardSecondaryText = visitationObject.getString("checkin2Remak");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                Log.e(logTag,"Couldn't get any data from the url");
            }
            return null;
        }
    

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Opens the loading dialog that is closed at the start of onPostExecute.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void response) {
            super.onPostExecute(response);

            // Closed before the attachment check, unlike the other tasks that open one.
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.isAdvertisementEnabled = true;

            // Runs only when isAdded() holds and success is TRUE; success is a Boolean, so a null value
            // here throws on unboxing instead of skipping the block.
            if (isAdded() && success) {

                // Without a photo URL, the default picture for the gender is prepared while the
                // progress bar shows for one second.
                if (visitorPhoto == null || visitorPhoto.equals("null") || visitorPhoto.trim().equals("")) {
                    progressBar.setVisibility(View.VISIBLE);
                    iconView.setVisibility(View.GONE);
                    // Gender M, and any value other than F, gets the male picture.
                    if (gender.equalsIgnoreCase("M")) {
                        iconView.setImageResource(R.drawable.default_photo_male_visitor);
                    } else if (gender.equalsIgnoreCase("F")) {
                        iconView.setImageResource(R.drawable.default_photo_female_visitor);
                    } else {
                        iconView.setImageResource(R.drawable.default_photo_male_visitor);
                    }
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            iconView.setVisibility(View.VISIBLE);
                        }
                    }, 1000);
                } else {
                    // With a URL, the address, gender, progress bar and image view are handed to
                    // DownloadProfilePhoto.
                    new DownloadProfilePhoto(visitorPhoto, gender, progressBar, iconView, "visitor").execute();
                }

                // Empty text fields show "-" instead of a blank.
                if (!TextUtils.isEmpty(visitorName)) {
                    nameLabel.setText(visitorName);
                } else {
                    nameLabel.setText("-");
                }

                if (!TextUtils.isEmpty(cctvNote)) {
                    idLicenseText.setText(cctvNote);
                } else {
                    idLicenseText.setText("-");
                }

                if (!TextUtils.isEmpty(detailLine1) && !detailLine1.equals("null")) {
                    accessLabel.setText(detailLine1);
                } else {
                    accessLabel.setText("-");
                }

                if (!TextUtils.isEmpty(detailLine2) && !detailLine2.equals("null")) {
                    detailText2View.setText(detailLine2);
                } else {
                    detailText2View.setText("-");
                }

                if (carPlate != null && !carPlate.equals("")) {
                    carPlateText.setText(carPlate);
                } else if (carPlate.equals("")) {
                    carPlateText.setText("-");
                }

                if (accessType != null || !visitorPhoto.equals("null")) {
                    if (accessType.equalsIgnoreCase("ONE")) {
                        accessTypeText.setText(getResources().getString(R.string.txt_one_time));
                    } else if (accessType.equalsIgnoreCase("Multiple")) {
                        accessTypeText.setText(getResources().getString(R.string.txt_multiple_inout));
                    } else {
                        accessTypeText.setText(getResources().getString(R.string.txt_recurring));
                    }
                }

                // Blacklist details appear for statuses PB and B, combining reporter and time into
                // one line.
                if (blacklistInfo != null && (accessType2.equals("PB") || accessType2.equals("B"))) {
                    if (blacklistRemark.equals("")) {
                        blacklistReasonText.setText("-");
                    } else {
                        blacklistReasonText.setText(blacklistRemark);
                    }
                    blacklistDetailsText.setText(getResources().getString(R.string.txt_reported_by) + " " + reportedBy + " " + getResources().getString(R.string.txt_on) + " " + reportedOn);
                }

                // A count of "0" is shown as "1"
                String timeIn = !timeInText.equalsIgnoreCase("0") ? timeInText : "1";
                reasonLabel.setText(timeIn);

                if (!TextUtils.isEmpty(cardText) && !cardText.equals("null")) {
                    checkInTimeView.setText(cardText);
                } else {
                    checkInTimeView.setText("-");
                }

                // stayDuration is shown as received.
                cardView.setText(cardNumber);

                // Rows already added on an earlier load are kept, and only new ones are appended.
                if (extraField != null && !extraField.equals("null") && !extraField.equals("")) {
                    addExtraFields();
                }

                // Purpose codes map to localized labels; an unlisted code leaves the label as it
                // was.
                switch (timeOutText) {
                    case "DROPOFF":
                        deviceLabel.setText(getResources().getString(R.string.txt_drop_off_pick_up));
                        break;
                    case "CONTRACTOR":
                        deviceLabel.setText(getResources().getString(R.string.txt_contractor));
                        break;
                    // Family, FAMILY, FRIEND and FAMILY_FRIEND all share one label.
                    case "Family":
                    case "FAMILY":
                    case "FRIEND":
                    case "FAMILY_FRIEND":
                        deviceLabel.setText(getResources().getString(R.string.txt_family_friend));
                        break;
                    case "OPENHOUSE":
                        deviceLabel.setText(getResources().getString(R.string.txt_open_house_party));
                        break;
                    case "OTHERS":
                        deviceLabel.setText(getResources().getString(R.string.txt_others));
                        break;
                }

                // An empty visit pass shows "-".
                if (!purposeText.equalsIgnoreCase("")) {
                    lockLabel.setText(purposeText);
                } else {
                    lockLabel.setText("-");
                }

                // The second-entry row appears only when checkin2 has a value.
                if (checkOutRemark != null && !checkOutRemark.equals("null") && !TextUtils.isEmpty(checkOutRemark)) {
                    contactLabel.setText(checkOutRemark);

                    // An absent checkout2 or remark shows "-" while the section stays visible.
                    if (checkout2Time != null && !checkout2Time.equals("null") && !TextUtils.isEmpty(checkout2Time)) {
                        statusView.setText(checkout2Time);
                    } else {
                        statusView.setText("-");
                    }

                    if (cardSecondaryText != null && !cardSecondaryText.equals("null") && !TextUtils.isEmpty(cardSecondaryText)) {
                        cardSecondaryView.setText(cardSecondaryText);
                    } else {
                        cardSecondaryView.setText("-");
                    }
                    hostInfoLayout.setVisibility(View.VISIBLE);
                }

                // Shown as "date, time" from visitDate and visitTime.
                expectedArrivalText.setText(hostFirstName + ", " + emailText);

                // Uses checkinTime, the visitation check-in value, not the clock text.
                if (checkinTime != null && !checkinTime.equals("null") && !checkinTime.equals("")) {
                    checkedInText.setText(checkinTime);
                } else {
                    checkedInText.setText("-");
                }

                // Status badge and layouts depend on the visitor's status code
                String accessCode = accessType2;
                switch (accessCode) {
                    case "I":
                        rowCard.setVisibility(View.VISIBLE);
                        rowCard.setBackgroundColor(getResources().getColor(R.color.common_text_color));
                        actionIcon.setVisibility(View.VISIBLE);
                        codeTextView.setText(baseCode);
                        btnAction.setVisibility(View.VISIBLE);
                        extraLayout.setVisibility(View.VISIBLE);
                        checkoutLayout.setVisibility(View.GONE);
                        break;
                    // Status O shows the checkout and duration sections.
                    case "O":
                        checkoutLayout.setVisibility(View.VISIBLE);
                        durationLayout.setVisibility(View.VISIBLE);
                        btnAction.setVisibility(View.VISIBLE);
                        extraLayout.setVisibility(View.VISIBLE);
                        break;
                    // Statuses P and A show a coloured badge and hide the check-in and check-out
                    // info.
                    case "P":
                        rowCard.setVisibility(View.VISIBLE);
                        rowCard.setBackgroundColor(getResources().getColor(R.color.status_pending_color));
                        // getActivity() supplies the resources and application context for this badge; its
                        // code is shown nowhere here.
                        codeTextView.setText(getActivity().getResources().getString(R.string.txt_status_pending));
                        codeTextView.setTextAppearance(getActivity().getApplicationContext(), R.style.RobotoBold);
                        checkInOutInfoLayout.setVisibility(View.GONE);
                        break;
                    case "A":
                        rowCard.setVisibility(View.VISIBLE);
                        rowCard.setBackgroundColor(getResources().getColor(R.color.status_approve_color));
                        codeTextView.setText(getActivity().getResources().getString(R.string.txt_approved));
                        codeTextView.setTextAppearance(getActivity().getApplicationContext(), R.style.RobotoBold);
                        checkInOutInfoLayout.setVisibility(View.GONE);
                        break;
                    // B and PB show the blacklist section. The visitation and check-in/out
                    // sections are hidden when there is neither a check-in value nor a visit pass.
                    case "B":
                        rowCard.setVisibility(View.VISIBLE);
                        rowCard.setBackgroundColor(getResources().getColor(R.color.status_blacklist_color));
                        codeTextView.setText(getActivity().getResources().getString(R.string.txt_status_blacklist));
                        codeTextView.setTextAppearance(getActivity().getApplicationContext(), R.style.RobotoBold);
                        btnAction.setVisibility(View.VISIBLE);
                        blacklistInfoLayout.setVisibility(View.VISIBLE);
                        if (checkinTime.equals("") && purposeText.equals("")) {
                            reasonLayout.setVisibility(View.GONE);
                            checkInOutInfoLayout.setVisibility(View.GONE);
                        }
                        break;
                    case "PB":
                        rowCard.setVisibility(View.VISIBLE);
                        rowCard.setBackgroundColor(getResources().getColor(R.color.status_pending_color));
                        codeTextView.setText(getActivity().getResources().getString(R.string.txt_status_pending_blacklist));
                        codeTextView.setTextAppearance(getActivity().getApplicationContext(), R.style.RobotoBold);
                        btnAction.setVisibility(View.VISIBLE);
                        blacklistInfoLayout.setVisibility(View.VISIBLE);
                        if (checkinTime.equals("") && purposeText.equals("")) {
                            reasonLayout.setVisibility(View.GONE);
                            checkInOutInfoLayout.setVisibility(View.GONE);
                        }
                        break;
                }

                // Security roles get blacklist and action buttons by status, with the
                // GUARD_BLACKLIST decision. Resident roles get blacklist or whitelist buttons with
                // admin decisions, each shown only when actionsEnabled.
                switch (userRole) {
                    case "SECADMIN":
                    case "SECGUARD":
                    case "SECGUARDHS":
                        blacklistTitle.setText(getResources().getString(R.string.txt_blacklist));
                        switch (accessType2) {
                            // Status I: the footage button's background becomes the settings icon,
                            // and for these roles the button opens the options menu.
                            case "I":
                                guardBlacklistLayout.setVisibility(View.VISIBLE);
                                blacklistLayout.setVisibility(View.VISIBLE);
                                adminButtonsLayout.setVisibility(View.GONE);
                                bottomLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT));
                                // GUARD_BLACKLIST is the decision later sent by
                                // showBlacklistDialog2.
                                adminDecision = guardBlacklistAction;
                                btnAction.setBackground(getActivity().getResources().getDrawable(R.drawable.tab_settings));
                                break;
                            // Status A also shows the edit button.
                            case "A":
                                guardBlacklistLayout.setVisibility(View.VISIBLE);
                                blacklistLayout.setVisibility(View.VISIBLE);
                                approveRejectLayout.setVisibility(View.GONE);
                                bottomLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT));
                                adminDecision = guardBlacklistAction;
                                editButton.setVisibility(View.VISIBLE);
                                break;
                            // Status O hides the footage button.
                            case "O":
                                blacklistLayout.setVisibility(View.VISIBLE);
                                actionsView.setVisibility(View.GONE);
                                adminButtonsLayout.setVisibility(View.GONE);
                                approveRejectLayout.setVisibility(View.GONE);
                                btnAction.setVisibility(View.GONE);
                                adminDecision = guardBlacklistAction;
                                break;
                            case "P":
                                blacklistLayout.setVisibility(View.VISIBLE);
                                actionsView.setVisibility(View.GONE);
                                adminButtonsLayout.setVisibility(View.GONE);
                                approveRejectLayout.setVisibility(View.GONE);
                                adminDecision = guardBlacklistAction;
                                break;
                            // Blacklisted statuses add no buttons for security roles.
                            case "B":
                                Log.d(logTag, "Blacklist No Button");
                                break;
                            case "PB":
                                Log.d(logTag, "Pending Blacklist No Button ");
                                break;
                        }
                        break;
                    case "COMMITTEE":
                    case "STAFF":
                    case "OWNER":
                        // These statuses get the blacklist button, with ADMIN_BLACKLIST as the
                        // decision.
                        switch (accessType2) {
                            case "A":
                            case "I":
                            case "O":
                            case "P":
                                // actionsEnabled, from the role manager check in onCreate, hides
                                // the button without changing the decision.
                                if (actionsEnabled) {
                                    blacklistLayout.setVisibility(View.VISIBLE);
                                } else {
                                    blacklistLayout.setVisibility(View.GONE);
                                }
                                actionsView.setVisibility(View.GONE);
                                adminButtonsLayout.setVisibility(View.GONE);
                                approveRejectLayout.setVisibility(View.GONE);
                                adminDecision = adminBlacklistAction;
                                break;
                            // Blacklisted: the blacklist button is hidden and the whitelist layout
                            // is shown centred; the decision is ADMIN_REJECT_BLACKLIST.
                            case "B":
                                guardBlacklistLayout.setVisibility(View.VISIBLE);
                                actionsView.setVisibility(View.GONE);
                                adminButtonsLayout.setVisibility(View.GONE);
                                approveRejectLayout.setVisibility(View.GONE);
                                blacklistLayout.setVisibility(View.GONE);
                                if (actionsEnabled) {
                                    blacklistButtonLayout.setVisibility(View.VISIBLE);
                                } else {
                                    blacklistButtonLayout.setVisibility(View.GONE);
                                }
                                // The existing layout params gain CENTER_HORIZONTAL rather than
                                // being replaced.
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) blacklistButtonLayout.getLayoutParams();
                                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                                blacklistButtonLayout.setLayoutParams(layoutParams);
                                adminDecision = adminRejectBlacklist;
                                break;
                            // Pending blacklist: the blacklist button approves through its click
                            // listener, and the whitelist layout is shown beside it.
                            case "PB":
                                guardBlacklistLayout.setVisibility(View.VISIBLE);
                                if (actionsEnabled) {
                                    blacklistLayout.setVisibility(View.VISIBLE);
                                    blacklistTitle.setText(getResources().getString(R.string.txt_blacklist));
                                } else {
                                    blacklistLayout.setVisibility(View.GONE);
                                }
                                adminButtonsLayout.setVisibility(View.GONE);
                                approveRejectLayout.setVisibility(View.GONE);
                                if (actionsEnabled) {
                                    blacklistButtonLayout.setVisibility(View.VISIBLE);
                                } else {
                                    blacklistButtonLayout.setVisibility(View.GONE);
                                }
                                bottomLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT));
                                blacklistButtonLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT));
                                break;
                        }
                        break;
                }
            }
        }
    }
    /**
     * The visitation's checkin value; separate from checkInTime, which holds the clock's hour
     * text.
     */
    private String checkinTime;
    /**
     * Reporter and time from the BLACKLISTED object, shown in the blacklist details line.
     */
    private String reportedBy;
    private String reportedOn;
    private String visitorRemark;

    private String userRoleName = "";
    private String accessText2;

    private TextView headerTextView;
    private TextView detailTextView;
    private AlertDialog alertDialog;

    /**
     * Sends the second-entry remark with type CHECKIN or CHECKOUT. On success it shows the remark
     * message or runs the interlinked records with action checkRemark.
     */
    private class checkInOutTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String visitorId;
        private final String type;
        private final String remark;
        private final String visitorToken;

        checkInOutTask(String action, String token, String visitorId, String type, String remark, String visitorToken) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.type = type;
            this.remark = remark;
            this.visitorToken = visitorToken;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A fresh RequestParams carries the six keys below.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sType", type);
            requestParams.put("sRemark", remark);
            requestParams.put("sVisitorToken", visitorToken);

            response = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            Log.d(logTag, "status: " + success);

            if (success) {
                action.equals(checkInOutAction);
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // When isAdded() is false nothing below runs, including the dismissal of the loading
            // dialog.
            if (!isAdded()) return;

            CommonUtilities.dismissProgressDialog();

            // A failed request only closes the loading dialog.
            if (success) {
                try {
                    if (getActivity() != null){
                        // Without records, dialogAction remark makes the OK button reload the
                        // profile, and the message names check-out or check-in according to
                        // checkin2.
                        if (visitorRecords.size() == 0) {
                            dialogAction = "remark";

                            if (checkOutRemark != null && !TextUtils.isEmpty(checkOutRemark))
                                showCommonDialog(getResources().getString(R.string.txt_checkOut_remark));
                            else
                                showCommonDialog(getActivity().getResources().getString(R.string.txt_checkIn_remark));
                        } else {
                            // The action is set before processVisitorActions and the result dialog
                            // read it.
                            VisitorProfileFragment.this.action = "checkRemark";
                            processVisitorActions();
                        }

                        // reset record data
                        accessRecords = null;
                        // extraField is cleared here, and the next reload sets it again from the
                        // response.
                        extraField = null;
                    }
                } catch (Exception e) {
                    Log.e(logTag, "onPostExecute Error:" + e.getMessage());
                }
            }
        }
    }
}
