/*
 * Runs the unlock flow for one nearby boom-gate device, whose address and name come from the
 * launching intent. Once text-to-speech is ready, it speaks a prompt and opens the speech
 * recognizer. A spoken yes, a notification reply or the Unlock button leads to initBluetooth and
 * startConnect. Those steps bind BLELiftService, connect, wait for GATT services under a 5-second
 * watchdog, then write an encrypted packet to one characteristic. A 1-second check then finishes
 * the activity if a write-success broadcast arrived, or shows a failure dialog if it did not. The
 * flags gattReceiverRegistered and serviceBound guard each unregister and unbind, so the many
 * teardown paths (timeout, disconnect, cancel, success, destroy) can run in any order without
 * undoing the same thing twice.
 */
package com.ixririx.ipjh.activity;

import static android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH;
import static android.speech.RecognizerIntent.EXTRA_LANGUAGE;
import static android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL;
import static android.speech.RecognizerIntent.EXTRA_PROMPT;
import static android.speech.RecognizerIntent.EXTRA_RESULTS;
import static android.speech.RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS;
import static android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import com.ixririx.ipjh.BLE_lift.BLELiftService;
import com.ixririx.ipjh.BLE_lift.BleEncryptUtils;
import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements TextToSpeech.OnInitListener because onCreate passes this activity as the listener, so
 * the engine reports readiness through onInit below.
 */
public class BoomGateNearbyActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

    private BluetoothManager bluetoothManager;
    // bluetooth adapter
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Used to pick the recognizer's reply out of onActivityResult.
     */
    private final int speechRequestCode = 100;
    private TextToSpeech tts;
    private String deviceName, address;
    private ImageView micIcon;
    private ImageButton navigateBackButton;
    private TextView deviceNameView;
    private EditText speechInput;
    private Button backButton, unlockButton;
    /**
     * Started in onInit; its onFinish launches voice input unless it is cancelled first.
     */
    private CountDownTimer speakTimer = null;
    /**
     * speakTimerRunning is true from the timer's first tick until onFinish. destroyed and
     * unlockPressed stop startVoiceInput from opening the recognizer after teardown or after a
     * manual unlock.
     */
    private boolean speakTimerRunning = false, destroyed = false, unlockPressed = false;
    private AlertDialog dialog;
    private BleEncryptUtils encryptUtils;
    /**
     * Set to true only by WriteSuccessBroadcastReceiver and read by the 1-second check that
     * onGattReady schedules.
     */
    private boolean writeSucceeded = false;

    /**
     * Filled in when gattReceiver finds the matching characteristic during service discovery;
     * onGattReady writes to it.
     */
    private BluetoothGattCharacteristic targetCharacteristic = null;
    private List<BluetoothGattCharacteristic> gattCharacteristics;
    private CountDownTimer connectTimer = null;
    /**
     * connectTimerTicked is true while the 5-second connect watchdog is counting and false after
     * it finishes. gattReceiver uses it to choose how to treat a disconnect. The other two flags
     * record whether gattReceiver is registered and whether the service is bound.
     */
    private boolean connectTimerTicked = false, gattConnected = false, gattReceiverRegistered = false, serviceBound = false;
    private BLELiftService bleService;

    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy.
     */
    public WriteSuccessBroadcastReceiver writeSuccessReceiver = new WriteSuccessBroadcastReceiver();
    WatchNotificationBroadcast watchNotificationReceiver = new WatchNotificationBroadcast();
    /**
     * A null adapter means the device has no Bluetooth, so it only shows a toast. A disabled
     * adapter shows the Bluetooth error dialog and no connection is tried. Only an enabled adapter
     * moves on to startConnect.
     */
    private void initBluetooth() {

        bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) { // device doesn't support bluetooth
            Toast.makeText(BoomGateNearbyActivity.this, getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
        } else {
            if (bluetoothAdapter.isEnabled()) {
                startConnect();
            } else {
                showBluetoothErrorDialog();
                Log.d("BoomGateNearbyActivity", "initialized but failed2 ");
            }

        }
    }

    /**
     * Listens for the WRITE_STATUS broadcast; only the exact text "Write Success" in its extra
     * sets writeSucceeded.
     */
    public class WriteSuccessBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.ixririx.ipjh.WRITE_STATUS".equals(intent.getAction())) { // write finish
                String writeText = intent.getStringExtra("com.ixririx.ipjh.WRITE_TEXT");
                if (writeText.equals("Write Success")) {
                    writeSucceeded = true;
                }
            }
        }
    }

    /**
     * Lowercases both the input and the localized keywords, then matches the whole string with
     * equals, not contains. For example, "Open" matches openStr, but "open the gate" matches
     * nothing. Unmatched or empty input does nothing, so the user can try again with the mic.
     */
    private void checkSpeechResult() {
        String speechText = speechInput.getText().toString().toLowerCase();

        String yesStr = getResources().getString(R.string.txt_action_yes).toLowerCase();
        String okStr = getResources().getString(R.string.txt_action_ok).toLowerCase();
        String sureStr = getResources().getString(R.string.txt_sure).toLowerCase();
        String alrightStr = getResources().getString(R.string.txt_alright).toLowerCase();
        String unlockStr = getResources().getString(R.string.txt_unlock).toLowerCase();
        String openStr = getResources().getString(R.string.txt_open).toLowerCase();

        String noStr = getResources().getString(R.string.txt_action_no).toLowerCase();
        String cancelStr = getResources().getString(R.string.txt_action_cancel).toLowerCase();
        String closeStr = getResources().getString(R.string.txt_close).toLowerCase();
        String quitStr = getResources().getString(R.string.txt_quit).toLowerCase();

        if (!speechText.isEmpty()) {

            if (speechText.equals(yesStr) || speechText.equals(okStr) || speechText.equals(sureStr) || speechText.equals(alrightStr) || speechText.equals(unlockStr) || speechText.equals(openStr)) {
                // The uppercased MAC is given to encryptUtils before connecting, because
                // onGattReady later builds its packet from that same instance.
                String macAddress = address.toUpperCase();
                encryptUtils.initWithMacAddress(macAddress);
                // Same path as the Unlock button, so a spoken confirmation and a tap start the
                // same connection attempt.
                initBluetooth();
            } else if (speechText.equals(noStr) || speechText.equals(cancelStr) || speechText.equals(quitStr) || speechText.equals(closeStr)) {
                finish();
            }
        }
    }

    /**
     * Handles a notification's remote-input reply. It puts the reply text into speechInput and
     * runs it through the same keyword check as recognized speech.
     */
    public class WatchNotificationBroadcast extends BroadcastReceiver {
        String replyText;

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.i_neighbour.REPLY_ACTION".equals(intent.getAction())) {
                Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
                // String.valueOf turns a missing reply (null) into the text "null", which matches
                // no keyword, so nothing happens.
                replyText = String.valueOf(remoteInput.getCharSequence("extra_voice_reply"));
                Log.d("BoomGateNearbyActivity", "receiveResultInput: " + replyText);

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                // Clears the notification with id ResidenceHomeActivityBM.defaultTabIndex - 1 once
                // its reply has been read.
                notificationManager.cancel(ResidenceHomeActivityBM.defaultTabIndex - 1);
                speechInput.setText(replyText);
                checkSpeechResult();
            }
        }
    }

    /**
     * Looks up the views. The mic stays disabled until onInit has the speech engine ready, and the
     * device-name label appears only when a non-empty name was passed in.
     */
    private void bindViews() {
        micIcon = (ImageView) findViewById(R.id.iv_mic);
        navigateBackButton = (ImageButton) findViewById(R.id.img_navigate_back);
        deviceNameView = (TextView) findViewById(R.id.tv_device_name);
        speechInput = (EditText) findViewById(R.id.edt_speak_input);
        backButton = (Button) findViewById(R.id.btn_back);
        unlockButton = (Button) findViewById(R.id.btn_unlock);

        micIcon.setEnabled(false);
        if (!TextUtils.isEmpty(deviceName)) {
            deviceNameView.setText(deviceName);
            deviceNameView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The four GATT actions that gattReceiver handles; startConnect registers with this filter.
     */
    private static IntentFilter gattIntentFilter() {

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Asks for free-form recognition in the default locale, with a 10,000,000 ms minimum input
     * length. The destroyed and unlockPressed checks stop the delayed speak timer or the mic from
     * reopening the recognizer after the activity is closing or after the user tapped Unlock. If
     * no recognizer is installed, a toast is shown.
     */
    private void startVoiceInput() {
        Intent intent = new Intent(ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(EXTRA_LANGUAGE_MODEL, LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(EXTRA_PROMPT, getResources().getString(R.string.txt_say_something));
        intent.putExtra(EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 10000000);
        try {
            if (!destroyed && !unlockPressed) {
                startActivityForResult(intent, speechRequestCode);
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_speech_input_not_supported), Toast.LENGTH_SHORT).show();
        }
    }

    private void setListeners() {
        micIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVoiceInput();
            }
        });

        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Sets unlockPressed and cancels a running speakTimer so its onFinish cannot launch the
        // recognizer over the unlock dialog. It then starts the same connection path as a spoken
        // confirmation.
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unlockPressed = true;
                if (speakTimerRunning) {
                    if (speakTimer != null) {
                        speakTimer.cancel();
                    }
                }

                String macAddress = address.toUpperCase();
                encryptUtils.initWithMacAddress(macAddress);
                initBluetooth();
            }
        });
    }

    /**
     * Clears the shared advertisement flag, then finishes directly rather than calling super.
     */
    @Override
    public void onBackPressed() {
        CommonUtilities.isAdvertisementShowing = false;
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras are read before bindViews, because bindViews shows deviceName.
        address = getIntent().getStringExtra("address");
        deviceName = getIntent().getStringExtra("device_name");
        Log.d("BoomGateNearbyActivity", "target address: " + address + ", device name: " + deviceName);

        setContentView(R.layout.activity_boom_gate_nearby);
        CommonUtilities.setOrientationByScreenSize(BoomGateNearbyActivity.this);
        // Construction starts engine setup asynchronously; onInit is called on this activity when
        // it completes.
        tts = new TextToSpeech(this, this);
        encryptUtils = new BleEncryptUtils();

        bindViews();
        setListeners();

        IntentFilter filterWriteStatus = new IntentFilter("com.ixririx.ipjh.WRITE_STATUS");
        // Registered as not exported, so only broadcasts from inside the app reach these
        // receivers. onDestroy unregisters both without a guard.
        ContextCompat.registerReceiver(this, writeSuccessReceiver, filterWriteStatus, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter filterReplyAction = new IntentFilter("com.i_neighbour.REPLY_ACTION");
        ContextCompat.registerReceiver(this, watchNotificationReceiver, filterReplyAction, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * destroyed is set first so that the pending onGattReady check and startVoiceInput stop early.
     * It then cancels the timers, releases GATT resources through their flags, and shuts down
     * text-to-speech.
     */
    @Override
    public void onDestroy() {
        Log.d("BoomGateNearbyActivity", "DESTROY");
        CommonUtilities.isAdvertisementShowing = false;
        destroyed = true;
        if (speakTimerRunning) {
            if(speakTimer != null) {
                speakTimer.cancel();
            }
        }
        if (connectTimer != null) {
            connectTimer.cancel();
        }

        // Sent on every destroy, whether or not an unlock was attempted.
        sendBroadcast(new Intent("com.ixririx.ipjh.boomgate.start_scan"));
        if (gattReceiverRegistered) {
            Log.d("BoomGateNearbyActivity", "unregister gatt");
            unregisterReceiver(gattReceiver);
            gattReceiverRegistered = false;
        }

        if (serviceBound) {
            Log.d("BoomGateNearbyActivity", "unbind service");
            unbindService(serviceConnection);
            serviceBound = false;
        }

        tts.shutdown();

        unregisterReceiver(writeSuccessReceiver);
        unregisterReceiver(watchNotificationReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == speechRequestCode && resultCode == RESULT_OK && data != null) {
            ArrayList<String> results = data.getStringArrayListExtra(EXTRA_RESULTS);
            // Only the first, top-ranked recognition result is checked.
            speechInput.setText(results.get(0));
            checkSpeechResult();
        }
    }

    /**
     * On success it sets US English, pitch 0.8 and normal rate. If that language is missing or
     * unsupported, it only logs: no prompt is spoken, the mic stays disabled and voice input does
     * not start by itself.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {

            int result = tts.setLanguage(Locale.US);
            tts.setPitch((float) 0.8);
            tts.setSpeechRate((float) 1.0);

            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
            } else {
                // A 1000 ms timer that ticks every 500 ms. The first tick comes right after start
                // and marks it running so the Unlock button can cancel it. About one second later
                // onFinish opens the recognizer, unless ResidenceHomeActivityBM.voiceInputBlocked
                // is set.
                speakTimer = new CountDownTimer(1000, 500) {
                    @Override
                    public void onTick(long l) {
                        speakTimerRunning = true;
                    }

                    @Override
                    public void onFinish() {
                        speakTimerRunning = false;

                        if (!ResidenceHomeActivityBM.voiceInputBlocked) {
                            startVoiceInput();
                        }

                    }
                }.start();

                // The prompt starts speaking while the timer counts, and the mic is enabled only
                // on this successful path.
                speak(getResources().getString(R.string.txt_boom_gate_unlock));
                micIcon.setEnabled(true);
            }

        } else {
            Log.e("TTS", "Initilization Failed!");
        }

    }

    /**
     * QUEUE_FLUSH drops any speech still queued, so a new message, such as the connection-failure
     * line, cuts off the previous one.
     */
    private void speak(String text) {
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }

    /**
     * Bound by startConnect. It runs when BLELiftService is available: it tries to initialize the
     * service and connect to the address, then arms the connect watchdog.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bleService = ((BLELiftService.LocalBinder) service).getService();

            // On a failed initialize it clears the progress UI and shows the Bluetooth error
            // dialog. Execution still continues to the connect and timer steps below.
            if (!bleService.initialize()) {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                CommonUtilities.dismissProgressDialog();
                showBluetoothErrorDialog();
                Log.d("BoomGateNearbyActivity", "initialized but failed1 ");
            }
            if (address != null) {
                bleService.connect(address);
            }

            // A 5-second watchdog that ticks every 500 ms. Service discovery, an early disconnect
            // or the Cancel button can cancel it. If it finishes, it shows the failure dialog,
            // speaks the failure and releases the receiver and binding. For example, if services
            // are found at 2 s the timer is cancelled and no failure appears; with no discovery by
            // 5 s, onFinish runs.
            connectTimer = new CountDownTimer(5000, 500) {
                @Override
                public void onTick(long l) {
                    connectTimerTicked = true;
                }

                @Override
                public void onFinish() {
                    connectTimerTicked = false;

                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    CommonUtilities.dismissProgressDialog();
                    showStatusDialog("UNLOCK_FAIL");
                    speak(getResources().getString(R.string.txt_connection_failed_please_try_again));

                    if (gattReceiverRegistered) {
                        Log.d("BoomGateNearbyActivity", "unregister gatt");
                        unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d("BoomGateNearbyActivity", "unbind service");
                        unbindService(serviceConnection);
                        serviceBound = false;
                    }
                }
            }.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called only when the service connection is lost unexpectedly, not on unbindService.
            bleService = null;
        }
    };

    /**
     * Dismisses any earlier dialog and shows the UNLOCKING dialog. Every per-attempt field is
     * reset so a retry starts fresh. Because both flags were just cleared, the register and bind
     * branches below run on each call.
     */
    private void startConnect() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        showStatusDialog("UNLOCKING");

        connectTimer = null;
        gattConnected = false;
        connectTimerTicked = false;
        serviceBound = false;
        gattReceiverRegistered = false;
        targetCharacteristic = null;
        gattCharacteristics = null;

        Log.d("BoomGateNearbyActivity", "trying to connect");

        if (!gattReceiverRegistered) {
            Log.d("BoomGateNearbyActivity", "register gatt");
            try {
                ContextCompat.registerReceiver(this, gattReceiver, gattIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
            } catch (Exception e) {
                e.printStackTrace();
            }

            gattReceiverRegistered = true;
        }

        if (!serviceBound) {
            Log.d("BoomGateNearbyActivity", "bind service");
            bindService(new Intent(this, BLELiftService.class), serviceConnection, BIND_AUTO_CREATE);

            serviceBound = true;
        }

    }

    /**
     * CONNECTED only records gattConnected. A DISCONNECTED after the watchdog has ticked releases
     * the receiver and the binding. A DISCONNECTED before the first tick cancels the watchdog and
     * clears gattConnected. SERVICES_DISCOVERED cancels a ticking watchdog and then looks for the
     * target characteristic.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                Log.d("BoomGateNearbyActivity", "connected");
                gattConnected = true;
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {
                if (connectTimerTicked) {
                    if (bleService != null) {
                        Log.d("BoomGateNearbyActivity", "disconnected");

                        if (gattReceiverRegistered) {
                            Log.d("BoomGateNearbyActivity", "unregister gatt");
                            unregisterReceiver(gattReceiver);
                            gattReceiverRegistered = false;
                        }

                        if (serviceBound) {
                            Log.d("BoomGateNearbyActivity", "unbind service");
                            unbindService(serviceConnection);
                            serviceBound = false;
                        }
                    }
                } else {
                    if (connectTimer != null) {
                        connectTimer.cancel();
                    }

                    gattConnected = false;
                }
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {
                if (connectTimerTicked) {
                    if (connectTimer != null) {
                        connectTimer.cancel();
                    }
                }

                // Only the first service with the expected UUID is searched. The outer break ends
                // the loop after it even when none of its characteristics match, and then
                // onGattReady is not called.
                for (BluetoothGattService service : bleService.getServices()) {
                    String serviceUUID = service.getUuid().toString();
                    if (serviceUUID.equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b")) {
                        gattCharacteristics = service.getCharacteristics();

                        for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                            String characteristicUUID = characteristic.getUuid().toString();

                            if (characteristicUUID.equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503")) {
                                Log.d("BoomGateNearbyActivity", "gatt discovered");
                                // The characteristic is stored before onGattReady runs, because
                                // onGattReady writes to this field.
                                targetCharacteristic = characteristic;
                                onGattReady();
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
     * Builds the packet from encryptUtils, which was set up with the device MAC earlier, and
     * writes it through the service. It then closes the UNLOCKING dialog and checks after one
     * second. The write status arrives asynchronously through WriteSuccessBroadcastReceiver, so
     * one second is the window. A success broadcast at 300 ms leads to finish at 1 s; one that
     * arrives at 1.2 s comes after the failure dialog is already shown.
     */
    private void onGattReady() {
        // build the packet and write it to the characteristic
        byte[] plainText = encryptUtils.buildA16010Packet("1");
        bleService.writeCharacteristic(targetCharacteristic, plainText);

        Log.d("BoomGateNearbyActivity", "initialized & seed generated & written: ");

        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        new CountDownTimer(1000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Stops here once onDestroy has run, so a closed activity does not unregister
                // again or show a dialog.
                if (destroyed) {
                    return;
                }
                if (writeSucceeded) {
                    if (gattReceiverRegistered) {
                        Log.d("BoomGateNearbyActivity", "unregister gatt");
                        unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }

                    if (serviceBound) {
                        Log.d("BoomGateNearbyActivity", "unbind service");
                        unbindService(serviceConnection);
                        serviceBound = false;
                    }

                    // On success the receiver and the binding are released before finishing.
                    finish();
                } else {
                    showStatusDialog("UNLOCK_FAIL");
                }
            }
        }.start();
    }

    /**
     * Builds a non-cancelable dialog for two statuses. UNLOCKING shows a Cancel button and
     * UNLOCK_FAIL shows an uppercase OK; any other status keeps the layout's default text. The
     * dialog is stored in the dialog field, replacing the previous reference, so later code
     * dismisses only the most recent one.
     */
    private void showStatusDialog(final String status) {
        View dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogLayout.findViewById(R.id.layout_root);
        ImageView icon = (ImageView) dialogLayout.findViewById(R.id.img_icon);
        Button btnOk = (Button) dialogLayout.findViewById(R.id.btn_ok);
        TextView txtMsg = (TextView) dialogLayout.findViewById(R.id.tv_msg);

        // The custom backgrounds are applied only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {

            String marginTxt;
            if (status.equalsIgnoreCase("UNLOCKING")) {
                icon.setImageResource(R.drawable.icn_more_door_access);
                txtMsg.setText(getResources().getString(R.string.txt_unlocking_gate));
                marginTxt = getResources().getString(R.string.txt_action_cancel);
                btnOk.setText(marginTxt);
            } else if (status.equalsIgnoreCase("UNLOCK_FAIL")) {
                icon.setImageResource(R.drawable.icon_alert);
                txtMsg.setText(getResources().getString(R.string.txt_connection_failed_please_try_again));
                marginTxt = getResources().getString(R.string.txt_action_ok).toUpperCase();
                btnOk.setText(marginTxt);
            }
        } catch (Exception ex) {
            Log.e("BoomGateNearbyActivity", "" + ex.getMessage());
        }

        dialog = dialogBuilder.create();
        // A transparent window background leaves only the layout's own background visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();


        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // Cancel during UNLOCKING aborts the attempt. If the device is connected it
                // disconnects first. The watchdog is cancelled so its failure dialog does not pop
                // up later. The guarded unregister and unbind below do nothing if the first block
                // already ran.
                if (status.equalsIgnoreCase("UNLOCKING")) {
                    if(gattConnected) {
                        bleService.disconnect();

                        if (gattReceiverRegistered) {
                            Log.d("BoomGateNearbyActivity", "unregister gatt");
                            unregisterReceiver(gattReceiver);
                            gattReceiverRegistered = false;
                        }

                        if (serviceBound) {
                            Log.d("BoomGateNearbyActivity", "unbind service");
                            unbindService(serviceConnection);
                            serviceBound = false;
                        }

                        if (connectTimer != null) {
                            connectTimer.cancel();
                        }
                    }

                    if (connectTimerTicked) {
                        if (connectTimer != null) {
                            connectTimer.cancel();
                        }
                    }

                    if (gattReceiverRegistered) {
                        Log.d("BoomGateNearbyActivity", "unregister gatt");
                        unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }

                    if (serviceBound) {
                        Log.d("BoomGateNearbyActivity", "unbind service");
                        unbindService(serviceConnection);
                        serviceBound = false;
                    }
                }
            }
        });
    }

    /**
     * Shows the connection-failed dialog that asks the user to turn Bluetooth on. Its "try again"
     * button only dismisses the dialog, so another attempt needs the mic or the Unlock button.
     */
    private void showBluetoothErrorDialog() {

        View dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_common2, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogLayout.findViewById(R.id.layout_root);
        ImageView icon = (ImageView) dialogLayout.findViewById(R.id.img_icon);
        Button btnOk = (Button) dialogLayout.findViewById(R.id.btn_ok);
        TextView txtTitle = (TextView) dialogLayout.findViewById(R.id.tv_title);
        TextView txtMsg = (TextView) dialogLayout.findViewById(R.id.tv_msg);
        // setAllCaps(false) keeps the button's text in its own case.
        btnOk.setAllCaps(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {

            icon.setImageResource(R.drawable.icn_error);
            txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
            txtTitle.setText(getResources().getString(R.string.txt_connection_failed));
            txtMsg.setText(getResources().getString(R.string.txt_make_sure_bt_on));
            btnOk.setText(getResources().getString(R.string.txt_try_again));

        } catch (Exception ex) {
            Log.e("BoomGateNearbyActivity", "" + ex.getMessage());
        }

        // This replaces the shared dialog reference, so later dismiss calls act on this dialog.
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();


        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }
}
