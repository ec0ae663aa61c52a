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

public class VisitorProfileFragment extends Fragment {

    private String logTag = "VisitorProfileFragment";

    private ImageButton backButton;
    private AlertDialog dialog;
    private AlertDialog confirmDialog;

    /**
     * Static, so the stored device is shared by every instance of this fragment and outlives any
     * single one.
     */
    public static ZKBluetoothDevice connectedDevice;
    private BluetoothManagerBLE bluetoothManager2;

    private final ServiceConnection liftServiceConnection;
    private BLELiftService liftService;
    private BleEncryptUtils bleEncryptUtils;
    private BluetoothGattCharacteristic gattCharacteristic = null;
    private List<BluetoothGattCharacteristic> gattCharacteristics;

    private CountDownTimer connectTimer = null;
    private CountDownTimer hangTimer = null;
    /**
     * 5000 ms, which is 5 seconds.
     */
    private long connectTimeoutMillis = 5000L;
    private boolean isConnected = false;
    private boolean isDisconnecting = false;
    private boolean gateConnected = false;
    private boolean isGattReceiverRegistered = false;
    private boolean isConnectedToDevice = false;
    private boolean isServiceBound = false;
    private boolean doorFound = false;

    HashMap<String, Object> response;

    Boolean success;

    private String getVisitorAction = "getVisitor2";

    private String checkOutAction = "checkOutVisitor2";

    private String blacklistAction = "blacklistVisitor";
    private String checkInAction = "checkInVisitor2";
    private String checkInOutAction = "checkInOutVisitorSecondEntry";

    private String guardBlacklistAction = "GUARD_BLACKLIST";
    private String adminBlacklistAction = "ADMIN_BLACKLIST";
    private String adminApproveBlacklistAction = "ADMIN_APPROVE_BLACKLIST";
    private String adminRejectBlacklist = "ADMIN_REJECT_BLACKLIST";

    JSONArray visitorDataArray, accessRecords;

    private int pageIndex = 1;
    private String displayCode = null;

    RequestParams requestParams = new RequestParams();
    RequestParams cardHistory = new RequestParams();
    RequestParams faceHistory = new RequestParams();
    ArrayList<HashMap<String, String>> dataList = new ArrayList<>();

    /**
     * The pattern puts two colons between hour and minute, so 9:05 in the morning formats as
     * "09::05".
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH::mm", Locale.ENGLISH);

    private String sessionToken = "";
    private String timeOutValue = "";
    private String remarkValue = "";
    private String visitorName, contactValue, purposeText, carPlateText, noteLabel, baseCode;
    private String condoId, companyId, gender, checkInTime, checkOutTime, idValue, contactNoteValue, hostNameCache, emailText;
    private String keyText, footerText, secondText, callNumber, checkInFootage2 = "", visitorPhoto, companyText, userRole = "";
    private int pageCount, retryCount, maxRetries, lineCount, extraFieldCount, totalCount;

    private List<String> approvalNames = new ArrayList<>();
    private List<String> cardNames = new ArrayList<>();
    private List<String> extraIdList = new ArrayList<>();

    private String[] extraFieldLabels, extraFieldTitles, extraFieldValues;

    private ArrayList<HashMap<String, Object>> visitorRecords = new ArrayList<>();
    private String accessType, cardText, expiryText, passText, cardNumber, adminDecision, visitorId, cardSecondaryText;
    private boolean hasPhoto = false;

    String[] phonePermissions = new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};
    private boolean actionsEnabled = true;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions requestOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

    private SharedPreferences prefs;
    private AccountSettingManager accountSettingManager;
    private SessionManager sessionManager;

    private LinearLayout personalInfoLayout, durationLayout, extraLayout, checkoutLayout, bottomLayout;
    private LinearLayout checkInOutInfoLayout, blacklistInfoLayout, checkInLayout, checkOutLayout, reasonLayout;
    private LinearLayout adminPendingBlacklistLayout;
    private LinearLayout adminButtonsLayout;
    private LinearLayout adminBlacklistApproveButton;
    private LinearLayout adminBlacklistRejectButton;
    private LinearLayout actionsView;
    private RelativeLayout blacklistLayout, guardBlacklistLayout;
    private View dividerView;

    private ImageView actionIcon, visitorPhotoView;

    private ImageButton btnAction, btnPlaceholder, btnCalendar, editButton, callButton, messageButton;

    private TextView codeTextView, nameLabel, accessTypeText;
    private TextView statusView, checkInTimeView;
    private TextView lockLabel, levelLabel, levelText, accessLabel, accessText;
    private TextView cardView, cctvText, deviceLabel, idLicenseText, blacklistTitle;
    private TextView contactLabel, idLabel, cardSecondaryView, reasonLabel, blacklistReasonText;
    private TextView emailView;
    private TextView blacklistDetailsText;

    private boolean isScanning;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    private List<ScanResult> scanResults;
    private List<Integer> foundRssiValues;
    private List<ScanFilter> scanFilters;
    private List<byte[]> packets;
    private ScanSettings scanSettings;
    private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ProgressBar progressBar;
    private String hostFirstName;
    private LinearLayout rowCard, rowRemark;
    private LinearLayout hostInfoLayout, approveRejectLayout, detailLayout;
    private SendPushNotification pushNotifier;
    private ControlFrgHandler controlHandler;
    private Handler scanHandler;
    private String withKey;
    private String expiryKey;
    private String accessTypeKey;
    private int scanRetries = 0;
    private ZkBtDeviceType currentDeviceType;
    private DoorAccessNearbyDeviceAdapter nearbyDeviceAdapter;
    private LinearLayout hostActionLayout, hostApproveButton, photoLayout;

    private String cctvNote;
    private BluetoothManager bluetoothManager;

    BroadcastReceiver receiver;

    private String lastAction, action, timeInText, timeOutText, lastVisitTime, nextVisitTime, checkInFootage, checkIn;
    private String mondayFlag, tuesdayFlag, wednesdayFlag, thursdayFlag, fridayFlag, saturdayFlag, sundayFlag;
    private String mondayTime, tuesdayTime, wednesdayTime, thursdayTime, fridayTime, saturdayTime, sundayTime;
    private String checkInRemark, checkOutRemark, checkIn2Time, checkout2Time, checkInReference, badgeText, nextValue, lastValue, extraFieldJson, extraField;
    private String deviceAddress, deviceName, caller, blacklistReason, blacklistRemark, blacklistInfo, expiryTime, guardType, blacklistText, targetDeviceType;

    /**
     * Holds the fragment through a WeakReference so queued messages do not keep a finished
     * fragment alive; when it has been collected, messages are dropped.
     */
    private static class ControlFrgHandler extends Handler {
        private WeakReference<VisitorProfileFragment> fragmentRef;

        ControlFrgHandler(VisitorProfileFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            VisitorProfileFragment fragment = fragmentRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    // Message 8787 drops the door link, but only while a device is stored and the
                    // manager reports a connection.
                    case 8787:
                        if (connectedDevice != null && fragment.bluetoothManager2.isConnected()) {
                            fragment.bluetoothManager2.disconnect(true);
                        }
                        break;
                    // Message -6688 hands off to the fragment's open-door failure handling.
                    case -6688:
                        fragment.onOpenDoorFailed();
                }
            }
        }
    }

    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Actions are matched by their full intent strings, so they must equal what the lift
            // service broadcasts.
            if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                Log.d(logTag, "connected");
                gateConnected = true;
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {
                // A disconnect while the connect timer is running releases the receiver and
                // service, but only when liftService is still set.
                if (isConnectedToDevice) {
                    if (liftService != null) {
                        Log.d(logTag, "disconnected");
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
                    }
                } else {
                    // A disconnect after the timer has finished cancels the timer and marks the
                    // gate as not connected.
                    if (connectTimer != null) {
                        connectTimer.cancel();
                    }
                    gateConnected = false;
                }
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {
                // Discovery cancels the timeout before searching, so onFinish does not run after
                // the characteristic has been found.
                connectTimer.cancel();
                // Only the first service whose UUID matches is searched; the outer break stops the
                // loop after it even if no characteristic matched.
                for (BluetoothGattService service : liftService.getServices()) {
                    if (service.getUuid().toString().equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b")) {
                        gattCharacteristics = service.getCharacteristics();
                        Iterator charIterator = gattCharacteristics.iterator();

                        while (charIterator.hasNext()) {
                            BluetoothGattCharacteristic gattCharacteristic = (BluetoothGattCharacteristic) charIterator.next();
                            if (gattCharacteristic.getUuid().toString().equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503")) {
                                Log.d(logTag, "gatt discovered");
                                // The match is stored in the fragment field, which the local
                                // variable of the same name hides inside this loop.
                                VisitorProfileFragment.this.gattCharacteristic = gattCharacteristic;
                                // The link is closed as soon as the characteristic is found; the
                                // found value stays in the field.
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
        // Assigned in an instance initializer so the final field is set before any constructor
        // body runs; the connection and its timer reach back into fragment fields such as
        // deviceAddress, dialog and isConnected.
        liftServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                liftService = ((BLELiftService.LocalBinder) service).getService();
                if (!liftService.initialize()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    showConnectionFailedDialog();
                }
                // Connect is called even when initialize() returned false, so the failure dialog
                // and a connection attempt can both happen in one pass.
                liftService.connect(deviceAddress);
                // The timer gives the connection 5 seconds and ticks once a second; this literal
                // is separate from connectTimeoutMillis, so changing that field does not change
                // this window.
                connectTimer = new CountDownTimer(5000L, 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // isConnectedToDevice stays true only while the timer runs; the GATT
                        // receiver uses it to tell a disconnect during an attempt from one after
                        // the timer has finished.
                        isConnectedToDevice = true;
                    }

                    @Override
                    public void onFinish() {
                        // When the timer runs out, the attempt ends: the hang and scan timers are
                        // reset, any progress dialog closes and the lift receiver and service are
                        // released.
                        isConnectedToDevice = false;
                        cancelHangTimer();
                        resetScanTimer();
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // The failure toast and the checked-out dialog appear only if isConnected
                        // was never set during the attempt.
                        if (!isConnected) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                            VisitorProfileFragment.this.showCheckedOutDialog(visitorName);
                        }

                        // Each release checks and then clears its own flag, so a second pass here
                        // or in the receiver does not unregister or unbind twice.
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
                    }
                };
                connectTimer.start();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                liftService = null;
            }
        };
    }

    private BluetoothManagerBLE.ConnectionLostListener connectionLostListener = new BluetoothManagerBLE.ConnectionLostListener() {
        @Override
        public void onConnectionLost() {
            Log.d(logTag, " control fragment update !");
            // Sends message 888, which handleMessage has no case for, so it only goes through
            // super.handleMessage.
            controlHandler.obtainMessage(888).sendToTarget();
        }
    };

    private OperateCallBack operateCallback = new OperateCallBack() {

        @Override
        public void onResult(boolean b) {
            // The result is always passed on; the device type lookup only happens on success with
            // a current device, and its value is not used.
            handleConnectResult(b);
            if (b && bluetoothManager2.getCurrentDevice() != null) {
                bluetoothManager2.getCurrentDevice().getDeviceType().ordinal();
            }
        }
    };

    /**
     * Shows the check-in footage in a dialog; Picasso loads checkInFootage2 resized to 310 by 300
     * dp.
     */
    private void showImageDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_one_image_view, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(true);

        ImageView photoView = view.findViewById(R.id.child_img_view);

        // Converts dp to pixels for the screen density; at density 2.0, 310 dp is 620 px and 300
        // dp is 600 px.
        float widthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 310, getResources().getDisplayMetrics());
        float heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());

        Picasso.get()
                .load(checkInFootage2)
                .resize((int) widthPx, (int) heightPx)
                .into(photoView);

        dialog = builder.create();
        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Opens the photo in companyText in a full-screen viewer, or shows the no-photo dialog when it
     * is null, empty or the text "null".
     */
    private void openImageViewer() {
        try {
            // The server may send the text "null" instead of leaving the field out, so that string
            // counts as no photo.
            if (companyText == null || companyText.equalsIgnoreCase("") || companyText.equals("null")) {
                showNoPhotoDialog();
            } else {
                Intent intent = new Intent(getActivity(), ShowImageByUrlActivity.class);
                intent.putExtra("url", companyText);
                intent.putExtra("from", "vstPrfFrg");
                startActivity(intent);
                // Passing 0 for both animations makes the switch to the viewer happen without a
                // transition.
                getActivity().overridePendingTransition(0, 0);
            }
        } catch (Exception ex) {
            Log.e(logTag, "Error : " + ex.getMessage());
        }
    }

    /**
     * Builds a two-choice dialog, the ID or licence photo and the CCTV footage, by replacing the
     * common layout's contents.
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

        // Clears the children of the common layout so only the buttons added below are shown.
        rootLayout.removeAllViewsInLayout();

        int noElevationDpValue = 8;
        // 8 dp of top and bottom padding; at density 3.0 that is 24 px after rounding.
        float noElevationMarginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, noElevationDpValue, getResources().getDisplayMetrics());
        int noElevationDisplay = Math.round(noElevationMarginPx);

        rootLayout.setPadding(0, noElevationDisplay, 0, noElevationDisplay);

        // The rounded dialog background is set only on API 21 and later; older versions keep the
        // layout's default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
        }

        TextView topDivider = new TextView(getContext());
        topDivider.setBackgroundColor(getResources().getColor(R.color.txt_subtitle_black_color));
        topDivider.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        // Height is in pixels, so the divider is one pixel thick on any density.
        topDivider.setHeight(1);

        Button photoButton = new Button(getContext());
        photoButton.setText(getResources().getString(R.string.txt_id_driving_license_photo));
        photoButton.setAllCaps(false);
        photoButton.setTextColor(getResources().getColor(R.color.light_blue));
        photoButton.setBackgroundColor(Color.WHITE);

        rootLayout.addView(photoButton, lp);
        // The divider goes after the photo button, so it sits between the two choices.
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
                // Each choice closes this dialog before opening the next, because the next one
                // replaces the dialog field.
                VisitorProfileFragment.this.dialog.dismiss();
                openImageViewer();
            }
        });

        footageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Footage counts as missing when the URL is empty or the text "null";
                // checkInFootage2 starts as "" so it is not null before data loads.
                if (!checkInFootage2.isEmpty() && !checkInFootage2.equalsIgnoreCase("null")) {
                    VisitorProfileFragment.this.dialog.dismiss();
                    showImageDialog();
                } else {
                    VisitorProfileFragment.this.dialog.dismiss();
                    showNoFootageDialog();
                }
            }
        });

        // The dialog field is reassigned here, so only the dialog shown last can be closed through
        // it.
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Reuses the common dialog layout as an alert with its OK button hidden; it closes only by
     * back or an outside touch.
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

}
