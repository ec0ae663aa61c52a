/*
 * Runs a panic screen that counts down three seconds, then texts an SOS to every stored emergency
 * contact over SMS, with an optional siren and camera torch. onCreate loads the SIM and network
 * state, the session user name and the contact list, binds the views, and starts a Handler
 * runnable that ticks once a second. When the count runs out, startAlarm sends the messages and
 * showSmsSent switches to the turn-off screen. statusIndex separates the countdown phase (0) from
 * the sent phase. Pausing, the confirm dialog and resuming stop and restart the ticks only in the
 * countdown phase; the torch and siren toggles act at once only in the sent phase.
 */
package com.ixririx.ipjh.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity owns the hardware it drives: the Camera opened in startAlarm, the MediaPlayer made
 * in setAlarmSound and the Vibrator. The back key is swallowed, so the screen closes only through
 * the confirm dialog or the turn-off button.
 */
public class PanicButtonOfflineActivity extends AppCompatActivity {
    private AccountSettingManager accountSettings;
    private AlertDialog confirmDialog;
    private ImageButton ambulanceButton;
    private Animation fadeInAnimation;
    private String residentName = "";
    private SessionManager sessionManager;
    private ImageButton burglaryButton;
    /**
     * emergencyType starts as GENERAL and is replaced only by buttonClickListener. Its value fills
     * the [emergency_type] placeholder in every SMS.
     */
    private String emergencyType = "GENERAL", contactId, contactMobile, contactName, contactsJson;
    private TextView helpTimeText;
    public LinearLayout helpBackground;
    private LinearLayout titleLayout, descriptionLayout, statusLayout;
    /**
     * isPanicIdle is cleared when the alarm starts. torchOn records that the camera was put into
     * torch mode, and setFlashlight needs it to decide whether "off" releases the camera.
     */
    private boolean isPanicIdle, torchOn;
    private ImageButton fireButton;
    private RelativeLayout cancelPanicLayout;
    private TextView alertStatusText;
    private boolean alarmTriggered, paused;
    private Vibrator vibrator;
    private MediaPlayer alarmPlayer;
    private Animation fadeOutAnimation;
    /**
     * soundEnabled and flashEnabled are the user's siren and torch choices, set by toggleAlarm.
     * networkAvailable stays false unless checkNetworkState finds both a SIM and a network
     * operator.
     */
    private boolean alarmSending, soundEnabled, flashEnabled, simAvailable, networkAvailable, hasEmergencyContacts;
    private Camera camera;
    private TextView descriptionText;
    private LinearLayout timerLayout, turnOffLayout;
    private Parameters cameraParameters;
    private Button cancelButton;
    private Context context;
    public LinearLayout timerBackground;
    public FrameLayout helpLayout;
    private ImageButton turnOffButton, soundButton, generalButton, flashButton;
    /**
     * The code compares statusIndex with the literal 0 for the countdown phase. It is set to
     * statusSent only in showSmsSent and back to 0 when the confirm dialog's positive button
     * finishes the activity.
     */
    private final int statusIdle = 0, statusCountdown = 1, statusAlarm = 2, statusSoundOn = 3, statusSent = 4;
    /**
     * Built with no arguments on the UI thread during construction, so posted runnables run on the
     * main looper and may touch views.
     */
    Handler handler = new Handler();
    Runnable runnable = null;
    /**
     * countdown is decremented before it is shown, so the value 3 gives the visible sequence 2, 1,
     * 0 before the alarm fires.
     */
    private int countdown = 3, statusIndex = 0;

    /**
     * Each map holds the keys "id", "name" and "mobile" as Strings. loadEmergencyContacts fills
     * the list and startAlarm reads it.
     */
    private ArrayList<HashMap<String, Object>> contacts = new ArrayList<>();

    private void loadSession() {
        this.sessionManager = new SessionManager(getApplicationContext());
        // The "username" entry goes into the [resident_name] placeholder of the SOS text.
        this.residentName = this.sessionManager.getUserDetails().get("username");
    }

    private void initContext() {
        this.context = getApplicationContext();
    }

    /**
     * Runs before initialize, so checkNetworkState and loadEmergencyContacts overwrite these
     * defaults rather than the other way round.
     */
    private void initState() {
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            toolbar.hide();
        }
        this.isPanicIdle = true;
        this.torchOn = false;
        this.simAvailable = false;
        this.networkAvailable = false;
        this.hasEmergencyContacts = false;
    }

    /**
     * Worked timing: startCountdown posts the first tick after 1 s. Ticks at 1, 2 and 3 s show 2,
     * 1 and 0 with the drawables timer_2, timer_1 and timer_0. The tick at 4 s reaches -1 and
     * calls startAlarm. Each tick also vibrates for 500 ms.
     */
    private void createCountdownRunnable() {
        // Ticks once per second; when the countdown passes zero the alarm is started
        this.runnable = new Runnable() {
            @Override
            public void run() {
                PanicButtonOfflineActivity.this.alarmSending = false;
                PanicButtonOfflineActivity.this.vibrator.vibrate(500);
                PanicButtonOfflineActivity.this.countdown -= 1;
                if (PanicButtonOfflineActivity.this.countdown >= 0) {
                    PanicButtonOfflineActivity.this.helpTimeText.setText(String.valueOf(PanicButtonOfflineActivity.this.countdown));
                    // Picks the drawable whose resource name is "timer_" plus the current count,
                    // so a drawable must exist for each value from 0 to 2.
                    PanicButtonOfflineActivity.this.timerBackground.setBackgroundResource(PanicButtonOfflineActivity.this.getResources().getIdentifier("timer_" + PanicButtonOfflineActivity.this.countdown, "drawable", PanicButtonOfflineActivity.this.getPackageName()));
                }
                // countdown is reset to 3 before startAlarm, so a later restart of the runnable
                // counts the full three seconds again.
                if (PanicButtonOfflineActivity.this.countdown == -1) {
                    PanicButtonOfflineActivity.this.countdown = 3;
                    PanicButtonOfflineActivity.this.handler.removeCallbacks(PanicButtonOfflineActivity.this.runnable);
                    PanicButtonOfflineActivity.this.startAlarm();
                    return;
                }
                // Re-posting itself is what keeps the countdown going. onPause, showConfirmDialog
                // and the positive button stop it by removing this callback, and onResume and
                // dismissConfirmDialog start it again.
                PanicButtonOfflineActivity.this.handler.postDelayed(PanicButtonOfflineActivity.this.runnable, 1000);
            }
        };
    }

    /**
     * Must run after initContext, because the animations and the vibrator are fetched through
     * this.context.
     */
    private void initViews() {
        View helpView = findViewById(R.id.layout_help);
        this.helpLayout = (FrameLayout) findViewById(R.id.layout_help);
        // Sets the overlay background to half opacity (128 of 255). The background is shared with
        // helpLayout, because both come from the same view id.
        helpView.getBackground().setAlpha(128);
        this.helpBackground = (LinearLayout) findViewById(R.id.v_help_bg);
        this.titleLayout = (LinearLayout) findViewById(R.id.ll_title);
        this.descriptionLayout= (LinearLayout) findViewById(R.id.ll_description);
        this.statusLayout = (LinearLayout) findViewById(R.id.ll_status);
        this.alertStatusText = (TextView) findViewById(R.id.tv_alert_status);
        this.descriptionText = (TextView) findViewById(R.id.tv_description);
        this.cancelPanicLayout = (RelativeLayout) findViewById(R.id.rl_cancel_panic);
        this.generalButton = (ImageButton) findViewById(R.id.img_panic_general);
        this.burglaryButton = (ImageButton) findViewById(R.id.img_panic_burglary);
        this.ambulanceButton = (ImageButton) findViewById(R.id.img_panic_ambulance);
        this.fireButton = (ImageButton) findViewById(R.id.img_panic_fire);
        this.timerLayout = (LinearLayout) findViewById(R.id.ll_timer);
        this.turnOffLayout = (LinearLayout) findViewById(R.id.ll_turn_off);
        this.fadeInAnimation = AnimationUtils.loadAnimation(this.context, R.anim.fadein);
        this.fadeOutAnimation = AnimationUtils.loadAnimation(this.context, R.anim.fadeout);
        this.timerBackground = (LinearLayout) findViewById(R.id.v_timer_bg);
        this.timerLayout.setVisibility(View.VISIBLE);
        this.turnOffLayout.setVisibility(View.GONE);
        this.helpTimeText = (TextView) findViewById(R.id.tv_help_time);
        this.helpTimeText.setTypeface(null, Typeface.BOLD);
        this.flashButton = (ImageButton) findViewById(R.id.ib_toggle_flash);
        this.soundButton = (ImageButton) findViewById(R.id.ib_toggle_sound);
        // The flash and sound buttons are looked up just above this call because toggleAlarm sets
        // their backgrounds. With statusIndex still 0 it only clears both flags and shows the
        // "off" icons.
        toggleAlarm("Init");
        this.cancelButton = (Button) findViewById(R.id.btn_help_cancel);
        this.turnOffButton = (ImageButton) findViewById(R.id.ib_turn_off);
        // The vibrator is assigned here, before createCountdownRunnable and startCountdown,
        // because every tick calls it.
        this.vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private void releaseCamera() {
        // Keeps the camera in a local variable for the null check. After release the field is
        // nulled, so a second call does nothing.
        Camera camera = this.camera;
        if (camera != null) {
            camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }
    }

    /**
     * The four emergency-type buttons share one listener, which only records the type. Nothing
     * sends an SMS until the countdown ends.
     */
    private void setListeners() {
        flashButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a device without a camera flash the flag is never toggled and a toast
                // explains why, so startAlarm will not try to turn on the torch.
                if (PanicButtonOfflineActivity.this.context.getPackageManager().hasSystemFeature("android.hardware.camera.flash")) {
                    PanicButtonOfflineActivity.this.toggleAlarm("Flash");
                } else {
                    Toast toast = Toast.makeText(PanicButtonOfflineActivity.this, PanicButtonOfflineActivity.this.getResources().getString(R.string.txt_device_not_equipped_camera_flash), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });
        soundButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PanicButtonOfflineActivity.this.toggleAlarm("Sound");
            }
        });
        generalButton.setOnClickListener(buttonClickListener);
        burglaryButton.setOnClickListener(buttonClickListener);
        ambulanceButton.setOnClickListener(buttonClickListener);
        fireButton.setOnClickListener(buttonClickListener);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PanicButtonOfflineActivity.this.showConfirmDialog();
            }
        });
        // stopAlarm turns off the siren and torch before finish.
        turnOffButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PanicButtonOfflineActivity.this.stopAlarm();
                PanicButtonOfflineActivity.this.finish();
            }
        });
    }

    /**
     * Changing statusIndex here ends the countdown phase. From now on the flash and sound toggles
     * take effect immediately, and pause, resume and the dialog no longer touch the runnable.
     */
    private void showSmsSent() {
        this.statusIndex = this.statusSent;
        this.turnOffLayout.setVisibility(View.VISIBLE);
        this.titleLayout.setVisibility(View.INVISIBLE);
        this.timerLayout.setVisibility(View.GONE);
        this.descriptionText.setText(getResources().getString(R.string.txt_sos_sent_through_sms));
        this.alertStatusText.setText(getResources().getString(R.string.turn_off_panic));
    }

    /**
     * The first tick is delayed a full second, so the starting value 3 itself is never displayed
     * by the runnable.
     */
    private void startCountdown() {
        this.handler.postDelayed(this.runnable, 1000);
    }

    /**
     * The order matters. The context is needed by initViews. Network state and contacts must be
     * known before startAlarm can run. The runnable must exist before it is posted.
     */
    private void initialize() {
        initContext();
        checkNetworkState();
        loadSession();
        loadEmergencyContacts();
        initViews();
        setListeners();
        createCountdownRunnable();
        startCountdown();
    }

    /**
     * Reached only from the final countdown tick. The emergency-type buttons are disabled first,
     * so the type used in the messages can no longer change.
     */
    private void startAlarm() {
        this.alertStatusText.setText(getResources().getString(R.string.txt_sending_sms));
        this.cancelPanicLayout.setVisibility(View.GONE);
        this.statusLayout.setVisibility(View.VISIBLE);
        this.vibrator.vibrate(500);
        this.vibrator.cancel();
        this.isPanicIdle = false;
        this.alarmTriggered = true;
        this.alarmSending = true;
        this.generalButton.setEnabled(false);
        this.burglaryButton.setEnabled(false);
        this.ambulanceButton.setEnabled(false);
        this.fireButton.setEnabled(false);
        // If the camera cannot be opened the exception is only logged and camera stays null.
        // setFlashlight("on") then fails inside its try block and shows the flashlight toast
        // instead of crashing.
        try {
            this.camera = Camera.open();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Torch and siren follow the choices made with toggleAlarm during the countdown. Because
        // statusIndex is still 0, toggleAlarm had only stored them.
        if (this.flashEnabled) {
            setFlashlight("on");
        }
        if (this.soundEnabled) {
            setAlarmSound("on");
        }
        // SMS can only be sent with a network operator and at least one emergency contact
        if (this.networkAvailable && !this.contacts.isEmpty()) {
            // Only runs when checkNetworkState found an operator and at least one contact was
            // parsed.
            SmsManager emergencySMS = SmsManager.getDefault();
            for (int i = 0; i < this.contacts.size(); i++) {
                HashMap<String, Object> contact = this.contacts.get(i);
                String id = (String) contact.get("id");
                String name = (String) contact.get("name");
                String mobile = (String) contact.get("mobile");
                // Fills the four placeholders of the string resource per contact. Only
                // [emergency_contact_recipient] differs between messages; the date and time are
                // read again for each contact.
                String message = getResources().getString(R.string.txt_panic_sos_sms_message).replace("[emergency_contact_recipient]", name).replace("[resident_name]", this.residentName).replace("[emergency_type]", this.emergencyType).replace("[date, time]", CommonUtilities.getCurrentDateTime());
                // Each send has its own try block, so a failure for one number is logged and the
                // loop goes on to the rest. No sent or delivery intents are passed, so the screen
                // cannot learn whether a message arrived.
                try {
                    emergencySMS.sendTextMessage(mobile, null, message, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Waits about one second and then shows the sent screen; the tick callback is empty.
            // Until onFinish runs, statusIndex stays 0.
            new CountDownTimer(1000, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    showSmsSent();
                }
            }.start();
        } else {
            // Without a network operator or contacts no SMS is sent, so the screen says which is
            // missing instead of reporting the SOS as sent.
            showSmsSent();
            // Runs after showSmsSent and replaces the description it set. A missing contact list
            // is reported ahead of a missing network, and an absent SIM also lands on the
            // no-connection text.
            this.descriptionText.setText(getResources().getString(this.contacts.isEmpty() ? R.string.txt_no_emergency_contact : R.string.no_internet_connection));
        }
    }

    /**
     * Only undoes the outputs the user enabled. Sound and flash are switched off through the same
     * helpers that started them, so a player that is not playing is left alone.
     */
    private void stopAlarm() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.vibrator.cancel();
        if (this.soundEnabled) {
            setAlarmSound("off");
        }
        if (this.flashEnabled) {
            setFlashlight("off");
        }
    }

    /**
     * Called with "Init", "Flash" or "Sound"; any other string changes no flag but still redraws
     * the buttons. The switch flips the chosen flag. The code below then sets both icons from the
     * flags and, once statusIndex is non-zero, drives the siren and torch to match.
     */
    private void toggleAlarm(String type) {
        Log.d("PanicButtonOfflineActivity", "togglealarm type: " + type);
        switch (type) {
            case "Init":
                this.flashEnabled = false;
                this.soundEnabled = false;
                break;
            case "Flash":
                if (this.flashEnabled) {
                    this.flashEnabled = false;
                } else {
                    this.flashEnabled = true;
                }
                break;
            case "Sound":
                if (this.soundEnabled) {
                    this.soundEnabled = false;
                } else {
                    this.soundEnabled = true;
                }
                break;
            default:
                break;
        }

        // In the countdown phase this only updates the icon. The stored flag is applied later by
        // startAlarm.
        if (this.soundEnabled) {
            this.soundButton.setBackgroundResource(R.drawable.sound_on);
            if (this.statusIndex != 0) {
                setAlarmSound("on");
            }
        } else {
            this.soundButton.setBackgroundResource(R.drawable.sound_off);
            if (this.statusIndex != 0) {
                setAlarmSound("off");
            }
        }
        if (this.flashEnabled) {
            this.flashButton.setBackgroundResource(R.drawable.flash_on);
            if (this.statusIndex != 0) {
                setFlashlight("on");
            }
        } else {
            this.flashButton.setBackgroundResource(R.drawable.flash_off);
            if (this.statusIndex != 0) {
                setFlashlight("off");
            }
        }
    }

    /**
     * The countdown is paused while the dialog is open. The count keeps its value, so dismissing
     * with the negative button continues from where it stopped; for example, paused at 2, the next
     * tick shows 1.
     */
    private void showConfirmDialog() {
        Log.d("PanicButtonOfflineActivity", "status index: " + this.statusIndex);
        if (this.statusIndex == 0) {
            this.handler.removeCallbacks(this.runnable);
        }
        View confirmView = LayoutInflater.from(this).inflate(R.layout.dialog_common_confirm, null);
        AlertDialog.Builder customAlertView = new AlertDialog.Builder(this);
        customAlertView.setView(confirmView);
        // With setCancelable(false), back presses and outside touches do not cancel the dialog, so
        // it closes only through its two buttons.
        customAlertView.setCancelable(false);
        ImageView confirmIcon = (ImageView) confirmView.findViewById(R.id.img_icon);
        TextView confirmDescription = (TextView) confirmView.findViewById(R.id.tv_confirm_desc);
        Button confirmPositive = (Button) confirmView.findViewById(R.id.btn_positive);
        Button confirmNegative = (Button) confirmView.findViewById(R.id.btn_negative);
        LinearLayout confirm = (LinearLayout) confirmView.findViewById(R.id.ll_root);
        // The rounded dialog and button backgrounds are applied only on API 21 and above. Older
        // versions keep the layout's default backgrounds.
        if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            confirm.setBackgroundResource(R.drawable.common_dialog);
            confirmPositive.setBackgroundResource(R.drawable.common_dialog_button_right);
            confirmNegative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }
        confirmIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_alert));
        // The prompt depends on the phase: in the countdown only the panic is turned off, and
        // after the alarm the SOS is cancelled as well.
        confirmDescription.setText(getString(this.statusIndex == 0 ? R.string.proceed_turning_off_panic : R.string.proceed_turning_off_panic_and_cancel_sos));
        this.confirmDialog = customAlertView.create();
        // A transparent window background leaves only the inflated layout's own background visible
        // around the content.
        this.confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.confirmDialog.show();
        // The listeners are attached after show(); they work because the buttons belong to the
        // inflated view.
        confirmPositive.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PanicButtonOfflineActivity.this.statusIndex == 0) {
                    PanicButtonOfflineActivity.this.handler.removeCallbacks(PanicButtonOfflineActivity.this.runnable);
                }
                // Resets the count and stops the siren and torch before finishing, so nothing
                // keeps running after the activity closes.
                PanicButtonOfflineActivity.this.countdown = 3;
                PanicButtonOfflineActivity.this.stopAlarm();
                PanicButtonOfflineActivity.this.confirmDialog.dismiss();
                PanicButtonOfflineActivity.this.finish();
                PanicButtonOfflineActivity.this.statusIndex = 0;
            }
        });
        // The negative button and any cancel both go through dismissConfirmDialog, which restarts
        // the countdown if it was paused.
        confirmNegative.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PanicButtonOfflineActivity.this.dismissConfirmDialog();
            }
        });
        this.confirmDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                PanicButtonOfflineActivity.this.dismissConfirmDialog();
            }
        });
    }

    /**
     * Needs a camera opened by startAlarm. With camera still null, getParameters throws inside the
     * try block and the user sees the flashlight toast. "on" may be called again while the torch
     * is lit and simply sets torch mode once more.
     */
    private void setFlashlight(String state) {
        Log.d("PanicButtonOfflineActivity", "alarmflash: " + state);
        if (state.equals("on")) {
            try {
                if (!this.torchOn) {
                    this.torchOn = true;
                    this.cameraParameters = this.camera.getParameters();
                    this.cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    this.camera.setParameters(this.cameraParameters);
                } else {
                    this.cameraParameters = this.camera.getParameters();
                    this.cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    this.camera.setParameters(this.cameraParameters);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast flashMessage = Toast.makeText(this.context, getResources().getString(R.string.txt_exception_flashlight), Toast.LENGTH_SHORT);
                flashMessage.show();
            }
        } else if (state.equals("off") && this.torchOn) {
            releaseCamera();
        }
    }

    /**
     * isPlaying() is used as a probe. A null player throws NullPointerException and a released one
     * throws IllegalStateException, and either case builds a new player from R.raw.alarm before it
     * is used.
     */
    private void setAlarmSound(String state) {
        // Recreate the player when it is missing or already released
        try {
            this.alarmPlayer.isPlaying();
        } catch (NullPointerException nullPointerException) {
            this.alarmPlayer = MediaPlayer.create(this.context, R.raw.alarm);
        } catch (IllegalStateException illegalStateException) {
            this.alarmPlayer = MediaPlayer.create(this.context, R.raw.alarm);
        }
        if (state.equals("on")) {
            AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
            // Raises the media stream to its maximum volume with no flags, so no volume panel
            // appears, before starting the looping siren.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            this.alarmPlayer.start();
            this.alarmPlayer.setLooping(true);
        } else if (state.equals("off") && this.alarmPlayer.isPlaying()) {
            this.alarmPlayer.setLooping(false);
            this.alarmPlayer.stop();
            this.alarmPlayer.reset();
            this.alarmPlayer.release();
        }
    }

    /**
     * Resumes the ticks only in the countdown phase, with the usual one-second delay, so the count
     * continues from its current value.
     */
    private void dismissConfirmDialog() {
        if (this.statusIndex == 0) {
            this.handler.postDelayed(this.runnable, 1000);
        }
        this.confirmDialog.dismiss();
    }

    /**
     * A SIM state of 1 counts as no SIM; any other state counts as present. Without a SIM the
     * operator is never checked and networkAvailable keeps its default of false.
     */
    private void checkNetworkState() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyService.getSimState() == 1) {
            this.simAvailable = false;
        } else {
            this.simAvailable = true;
        }
        if (this.simAvailable) {
            // An empty or null operator string means the phone is not registered on a network, so
            // the SMS path in startAlarm is skipped.
            if (telephonyService.getNetworkOperator() == null || telephonyService.getNetworkOperator().isEmpty()) {
                this.networkAvailable = false;
            } else {
                this.networkAvailable = true;
            }
        }
    }

    /**
     * Parses the "emergency_contact" account setting, a JSON array of objects with "id", "name"
     * and "mobile". A null or empty value, or the text "null", leaves the list empty.
     */
    private void loadEmergencyContacts() {
        contacts = new ArrayList<>();
        this.accountSettings = new AccountSettingManager(getApplicationContext());
        this.contactsJson = this.accountSettings.getAccountSettingsMap().get("emergency_contact");
        if (this.contactsJson == null || this.contactsJson.isEmpty() || this.contactsJson.equalsIgnoreCase("null")) {
            this.hasEmergencyContacts = false;
        } else {
            this.hasEmergencyContacts = true;
        }
        if (this.hasEmergencyContacts) {
            try {
                // Example: the value [{"id":"5","name":"A","mobile":"123"}] yields one map with
                // those three strings. A missing key throws inside the loop, so the contacts
                // parsed before it stay in the list and the rest are dropped.
                JSONArray contactsArr = new JSONArray(this.contactsJson);
                for (int i = 0; i < contactsArr.length(); i++) {
                    JSONObject contactObject = contactsArr.getJSONObject(i);
                    // These fields are overwritten on each pass and end up holding the last
                    // contact. startAlarm reads only the maps in contacts.
                    this.contactId = contactObject.getString("id");
                    this.contactName = contactObject.getString("name");
                    this.contactMobile = contactObject.getString("mobile");
                    HashMap<String, Object> mapContacts = new HashMap<>();
                    mapContacts.put("id", this.contactId);
                    mapContacts.put("name", this.contactName);
                    mapContacts.put("mobile", this.contactMobile);
                    this.contacts.add(mapContacts);
                }
                Log.d("PanicButtonOfflineActivity", "Emergency contact list [" + this.contacts.size() + "]: " + this.contacts);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Without calling super the back key does nothing, so an alarm cannot be left by accident.
     */
    @Override
    public void onBackPressed() {
        Log.d("PanicButtonOfflineActivity", "Cannot be close because is panic button");
    }

    /**
     * Initialised with the instance, before onCreate, so setListeners can attach it. It marks the
     * tapped type as selected, shows the other three as normal and records the type.
     */
    private OnClickListener buttonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            PanicButtonOfflineActivity panicButtonOfflineActivity;
            String panicType;
            switch (v.getId()) {
                case R.id.img_panic_ambulance:
                    PanicButtonOfflineActivity.this.generalButton.setBackgroundResource(R.drawable.icn_panic_general_normal);
                    PanicButtonOfflineActivity.this.burglaryButton.setBackgroundResource(R.drawable.icn_panic_burglary_normal);
                    PanicButtonOfflineActivity.this.ambulanceButton.setBackgroundResource(R.drawable.icn_panic_ambulance_selected);
                    PanicButtonOfflineActivity.this.fireButton.setBackgroundResource(R.drawable.icn_panic_fire_normal);
                    panicButtonOfflineActivity = PanicButtonOfflineActivity.this;
                    panicType = "AMBULANCE";
                    break;
                case R.id.img_panic_burglary:
                    PanicButtonOfflineActivity.this.generalButton.setBackgroundResource(R.drawable.icn_panic_general_normal);
                    PanicButtonOfflineActivity.this.burglaryButton.setBackgroundResource(R.drawable.icn_panic_burglary_selected);
                    PanicButtonOfflineActivity.this.ambulanceButton.setBackgroundResource(R.drawable.icn_panic_ambulance_normal);
                    PanicButtonOfflineActivity.this.fireButton.setBackgroundResource(R.drawable.icn_panic_fire_normal);
                    panicButtonOfflineActivity = PanicButtonOfflineActivity.this;
                    panicType = "BURGLARY";
                    break;
                case R.id.img_panic_fire:
                    PanicButtonOfflineActivity.this.generalButton.setBackgroundResource(R.drawable.icn_panic_general_normal);
                    PanicButtonOfflineActivity.this.burglaryButton.setBackgroundResource(R.drawable.icn_panic_burglary_normal);
                    PanicButtonOfflineActivity.this.ambulanceButton.setBackgroundResource(R.drawable.icn_panic_ambulance_normal);
                    PanicButtonOfflineActivity.this.fireButton.setBackgroundResource(R.drawable.icn_panic_fire_selected);
                    panicButtonOfflineActivity = PanicButtonOfflineActivity.this;
                    panicType = "FIRE";
                    break;
                case R.id.img_panic_general:
                    PanicButtonOfflineActivity.this.generalButton.setBackgroundResource(R.drawable.icn_panic_general_selected);
                    PanicButtonOfflineActivity.this.burglaryButton.setBackgroundResource(R.drawable.icn_panic_burglary_normal);
                    PanicButtonOfflineActivity.this.ambulanceButton.setBackgroundResource(R.drawable.icn_panic_ambulance_normal);
                    PanicButtonOfflineActivity.this.fireButton.setBackgroundResource(R.drawable.icn_panic_fire_normal);
                    panicButtonOfflineActivity = PanicButtonOfflineActivity.this;
                    panicType = "GENERAL";
                    break;
                // A click from any view other than the four type buttons returns here, leaving
                // both the icons and emergencyType unchanged.
                default:
                    return;
            }
            panicButtonOfflineActivity.emergencyType = panicType;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialize, because initViews looks up every view by id.
        setContentView(R.layout.activity_panic_button_offline);
        CommonUtilities.setOrientationByScreenSize(this);
        initState();
        initialize();
    }

    /**
     * Releasing the camera turns the torch off if it is still lit when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseCamera();
        Log.e("PanicButtonOfflineActivity", "ondestroy");
    }

    /**
     * Only the countdown is stopped while the screen is in the background. After the alarm is
     * sent, the siren and torch keep running.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.paused = true;
        Log.e("PanicButtonOfflineActivity", "onPause: " + this.paused);
        if (this.paused && this.statusIndex == 0) {
            this.handler.removeCallbacks(this.runnable);
        }
    }

    /**
     * The paused flag guards the re-post. On the first resume after onCreate it is false, so the
     * runnable posted by startCountdown is not posted a second time, which would make the count
     * tick twice as fast.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e("PanicButtonOfflineActivity", "onResume: " + this.paused);
        if (this.paused) {
            this.paused = false;
            if (this.statusIndex == 0) {
                this.handler.postDelayed(this.runnable, 1000);
            }
        }
    }
}
