/*
 * Runs the security guard's main screen. A four-tab bottom bar swaps fragments into
 * R.id.frame_container, and onBackPressed unwinds the fragment back stack using rules keyed on the
 * fragment type and the stack depth. onCreate reads the session, registers for in-app
 * "DISPLAY_MESSAGE" broadcasts, registers the push token in the background, copies the OCR data
 * files to external storage, and picks the first fragment from the launching intent's "caller"
 * extra. A panic message, from a broadcast or a launching notification, starts a looping alarm
 * through controlAlarm and fetches the event through GetPanicEventDetail2Task, whose result opens
 * a dialog that stops the alarm and then either acknowledges the event or reopens this activity on
 * it. State is shared through static fields here and in CommonUtilities, and the AsyncTasks write
 * activity fields in the background that their onPostExecute reads afterwards.
 */
package com.ixririx.ipjh.BottomMenu;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.Tab_PageViewer.TabVisitorFragment;
import com.ixririx.ipjh.activity.LoginActivity;
import com.ixririx.ipjh.entity.NotificationSettings;
import com.ixririx.ipjh.fragment.AboutFragment;
import com.ixririx.ipjh.fragment.Admin.EditSecurityCompanyFragment;
import com.ixririx.ipjh.fragment.AnnouncementNewFragment;
import com.ixririx.ipjh.fragment.CameraListingFragment;
import com.ixririx.ipjh.fragment.CameraSelectionFragment;
import com.ixririx.ipjh.fragment.DoorAccessListingFragment;
import com.ixririx.ipjh.fragment.EditAnnouncementFragment;
import com.ixririx.ipjh.fragment.EmergencyHistoryAGFragment;
import com.ixririx.ipjh.fragment.HelpFragment;
import com.ixririx.ipjh.fragment.ImportantContactTabFragment;
import com.ixririx.ipjh.fragment.ImportantDocumentTabFragment;
import com.ixririx.ipjh.fragment.LiftAccessListingFragment;
import com.ixririx.ipjh.fragment.MoreUserMenuFragment;
import com.ixririx.ipjh.fragment.NotificationFragment;
import com.ixririx.ipjh.fragment.PanicEventDetailsNewFragment;
import com.ixririx.ipjh.fragment.PreRegistration2Fragment;
import com.ixririx.ipjh.fragment.ScanQRResidentFragment;
import com.ixririx.ipjh.fragment.ScanQRSelectionFragment;
import com.ixririx.ipjh.fragment.ScanQRcodeFragment;
import com.ixririx.ipjh.fragment.ScanQRcodeFragment2;
import com.ixririx.ipjh.fragment.Security.DirectoryStreetBlockFragment;
import com.ixririx.ipjh.fragment.Security.EditVisitor1Fragment;
import com.ixririx.ipjh.fragment.Security.EditVisitor2Fragment;
import com.ixririx.ipjh.fragment.Security.NeighbourhoodDirectoryFragment;
import com.ixririx.ipjh.fragment.Security.RegisterWalkInVisitor1;
import com.ixririx.ipjh.fragment.Security.RegisterWalkInVisitorNew1;
import com.ixririx.ipjh.fragment.Security.RegisterWalkInVisitorNew2;
import com.ixririx.ipjh.fragment.Security.SearchDirectoryFragment;
import com.ixririx.ipjh.fragment.Security.SecurityHomeBottomMenuFragment;
import com.ixririx.ipjh.fragment.Security.SecurityQRcodeDetailFragment;
import com.ixririx.ipjh.fragment.Security.SecurityUserProfileNewFragment;
import com.ixririx.ipjh.fragment.Security.SecurityViewSecurityCompanyInfoTabFragment;
import com.ixririx.ipjh.fragment.Security.SecurityViewSecurityGuardsFragment;
import com.ixririx.ipjh.fragment.Security.UpdateDetailsFragment;
import com.ixririx.ipjh.fragment.SecurityUserProfileFragment;
import com.ixririx.ipjh.fragment.SettingFragment;
import com.ixririx.ipjh.fragment.TermsOfUseFragment;
import com.ixririx.ipjh.fragment.ViewAnnouncementFragment;
import com.ixririx.ipjh.fragment.VisitorBlacklistedNewFragment;
import com.ixririx.ipjh.fragment.VisitorCheckedInNewFragment;
import com.ixririx.ipjh.fragment.VisitorHistoryFragment;
import com.ixririx.ipjh.fragment.VisitorPreRegisterFragment;
import com.ixririx.ipjh.fragment.VisitorPreRegisterNewFragment;
import com.ixririx.ipjh.fragment.VisitorProfileFragment;
import com.ixririx.ipjh.fragment.WebviewFragment;
import com.ixririx.ipjh.gcm.ServerUtilities;
import com.ixririx.ipjh.gcm.WakeLocker;
import com.ixririx.ipjh.helper.CircleImageView;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CheckSession;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;

import com.aurelhubert.ahbottomnavigation.notification.AHNotification;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;

/**
 * Reopens itself from the panic dialog with new extras. onCreate reads the intent extras "caller",
 * "from", "typeid", "type", "title", "body" and the visit fields only when savedInstanceState is
 * null, so a recreated instance ignores them.
 */
public class SecurityHomeActivityBM extends AppCompatActivity {

    /**
     * The push-registration task started in onCreate. It is kept in a field so that onDestroy can
     * cancel it.
     */
    AsyncTask<Void, Void, Boolean> initTask;

    public static Boolean backEnabled = true;
    /**
     * Static, so it outlives any single instance. onBackPressed compares it with
     * currentFragmentName, and it sets it to "ScanQRActivity" when it pops EditVisitor1Fragment
     * off a stack of four entries.
     */
    public static String lastScanSource = "";
    private AccountSettingManager accountSettingManager;
    private NotificationSettings notificationSettings;
    /**
     * Only tabs 0 and 3 set this in the tab listener. Tabs 1 and 2 leave the earlier value in
     * place, and the VisitorProfileFragment branch of onBackPressed reads that value.
     */
    public static String currentFragmentName = "";
    /**
     * Written on the background thread by loadNotificationCount and read in its onPostExecute. A
     * failed request leaves the previous value, which starts at 0.
     */
    private int notificationCount = 0;
    private int pendingTabCount = 0;
    /**
     * Static reference to the most recently created instance, set in onCreate.
     */
    static Context instance;
    /**
     * Set to true at the end of onResume and to false in onDestroy. onPause does not clear it.
     */
    public static boolean isResumed;
    /**
     * The time of the previous back press on the home fragment when the back stack is empty.
     * Because it is static, the two-second exit window also holds across a recreated activity.
     */
    private static long lastBackPressTime;
    private SharedPreferences prefs;
    private CharSequence currentTitle;
    private Vibrator v;
    private LinearLayout bottomNavLayout;
    private LinearLayout dialogLayout;
    private AlertDialog dialog;
    /** Told how loading OpenCV's library went (0 success); served OpenCV has no loader callbacks. */
    interface OpenCvCallback {
        void onManagerConnected(int status);
    }

    private OpenCvCallback mOpenCVCallBack = new OpenCvCallback() {
        @Override
        public void onManagerConnected(int status) {
            // Both preferences live in the "iPjHAppPref" file opened in onCreate. An unset value
            // reads as an empty string.
            ocrSupported = prefs.getString("ocrIsSupported", "");
            ocrEnabled = prefs.getString("ocrIsEnabled", "");

            // An unset OCR switch defaults to "N". A value that is already stored is never
            // overwritten here.
            if(ocrEnabled.equalsIgnoreCase("")) {
                prefs.edit().putString("ocrIsEnabled", "N").apply();
            }

            // Status 0 means the library loaded, and every other value counts as a failure. Either
            // way ocrIsSupported is written only while it is still empty, so the first result is
            // kept for good. For example, if the first resume reports 255, "N" is stored; a later
            // resume that reports 0 finds "N" and returns without a change.
            switch (status) {
                case 0: {

                    if(ocrSupported.equalsIgnoreCase(""))
                        prefs.edit().putString("ocrIsSupported", "Y").apply();
                    else
                        return;
                }
                break;
                default: {

                    if(ocrSupported.equalsIgnoreCase(""))
                        prefs.edit().putString("ocrIsSupported", "N").apply();
                    else
                        return;
                }
                break;
            }
        }
    };
    /**
     * These fields are filled by the two AsyncTasks in doInBackground and read in their
     * onPostExecute on the main thread. The panic-detail task overwrites the sender and panic
     * fields for each array element that carries them, so the last such element wins.
     */
    HashMap<String, Object> responseMap;
    Boolean requestSuccess;
    JSONArray panicDetailArray;
    private String senderDetailJson, panicDetailJson, contactsJson;
    private String senderName, senderGender, senderPhoto, senderMobile, senderUnit, senderUnitLatitude, senderUnitLongitude;
    private String panicLocation, panicLatitude, panicLongitude, panicStartTime, panicEndTime, panicAcknowledged, acknowledgedType, acknowledgedTime, photo1, photo2, photo3, photo4;
    /**
     * Used as the log tag. It is also stored as CommonUtilities.currentActivityName, saved through
     * NotificationSettings, and passed to fragments as "FRAGMENT_FROM".
     */
    private String logTag = "SecurityHomeActivityBM";
    /**
     * Copied from the launching intent when it has a "from" extra. pendingTitle and pendingBody
     * feed the in-layout notification dialog when the toggle for the notification type is not "Y".
     */
    private String fromSource = "", callerName = "", notificationId = ""
            , notificationContent, notificationType, notificationTitle, notificationTypeId
            , pendingTitle = "", pendingBody = "";
    /**
     * Action names sent as "sAction". GetPanicEventDetail2Task compares its action with
     * panicDetailAction by reference, and that holds because fetchPanicDetail passes this same
     * field.
     */
    private String accountSettingAction = "getAccountSetting";
    private String panicDetailAction = "getPanicEventDetail2";
    private String acknowledgeAction = "acknowledgePanicIncident";
    /**
     * wasPaused makes onResume repeat the session check only after a real pause. The other four
     * are copies of NotificationSettings flags, refreshed in onCreate and handleMessageType.
     * AcknowledgePanicIncidentTask reads notifyEnabled and popupEnabled as they stood at the last
     * refresh.
     */
    private boolean wasPaused = false, alarmEnabled = false, notifyEnabled = false, popupEnabled = false, panicEnabled = false;
    /**
     * Stays "" when no token is obtained, including on emulators, where the token code is skipped.
     * An empty id makes initTask skip device registration.
     */
    private String pushRegistrationId = "", androidId, deviceInfo;
    private String username;
    private String companyName;
    private String userType;
    private int currentTab;
    private ImageView photoImageView;
    private String companyLogo;
    private String userPhoto;
    private String userId, userGender, condoId, profileId, profileIds, ocrSupported, ocrEnabled;
    private String sessionToken;
    /**
     * The tab that the listener last acted on. Selecting that same tab again is ignored.
     * resetTabIndex sets this to -1 so that the next selection always replaces the fragment.
     */
    private int previousTab = 0;
    /**
     * One instance shared by both panic tasks. Each put replaces the same three keys ("sAction",
     * "sToken", "iPanicId"), so every request carries the values of the task that sends it.
     */
    RequestParams requestParams = new RequestParams();
    ImageLoader imageCache = ImageLoader.getInstance();
    private AudioManager audioManager;
    /**
     * Pattern for Vibrator.vibrate: wait 0 ms, vibrate for 500 ms, then pause for 1000 ms. With
     * repeat index 0 it loops every 1.5 s until cancel is called.
     */
    private long[] pattern = {0, 500, 1000};
    private MediaPlayer alarmPlayer;
    private Ringtone alarmRingtone;
    /**
     * Created on the main thread in the field initializer, so alarmRunnable runs on the UI looper.
     * The runnable posts itself again every 250 ms while alarmPlaying is true.
     */
    private Handler alarmHandler = new Handler();
    private Runnable alarmRunnable = null;
    private boolean alarmPlaying = false;
    /**
     * Records which playback path started the alarm, so that "off" stops the Ringtone or the
     * MediaPlayer that is actually sounding.
     */
    private boolean usingMediaPlayer = false;

    /**
     * Asks for a password before leaving; onBackPressed uses it only on the handheld terminal
     * model. The input is compared with the system setting "SECURITY_SETTINGS_PASSWORD". On a
     * match the dialog closes, "sys.home_key_to_app" is written as 0 unless it already reads 0 (a
     * missing value reads as 1), and the activity finishes. A wrong entry does nothing, and the
     * dialog stays open until it is cancelled.
     */
    private void showExitPasswordDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);

        View dialogView = inflater.inflate(R.layout.dialog_exit_password, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(true);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView imgIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button btnOk = (Button) dialogView.findViewById(R.id.btn_ok);
        final EditText edtInput = (EditText) dialogView.findViewById(R.id.edt_input);

        // The rounded drawables are applied only from Lollipop on. Older versions keep the
        // backgrounds from the layout.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        dialog = builder.create();
        // A transparent window background lets the layout's own rounded drawable set the visible
        // shape of the dialog.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Settings.System.getString returns null when the key is missing. equals(null) is
                // then false, so no input can pass the check.
                if(edtInput.getText().toString().equals(android.provider.Settings.System.getString(getContentResolver(),"SECURITY_SETTINGS_PASSWORD"))) {
                    dialog.dismiss();
                    if (android.provider.Settings.System.getInt(getContentResolver(), "sys.home_key_to_app", 1) != 0) {
                        android.provider.Settings.System.putInt(getContentResolver(), "sys.home_key_to_app", 0);
                    }
                    finish();
                }
            }
        });

    }

    /**
     * Builds the panic dialog, which cannot be cancelled, from the fields that
     * GetPanicEventDetail2Task parsed. Both buttons first close the panic in NotificationSettings,
     * drop any pending notification refresh, and stop the alarm. Acknowledge then sends
     * acknowledgePanic. View Details instead restarts this activity with caller
     * "NotificationDialogActivity" and the panic id. The new dialog replaces whatever the dialog
     * field held before.
     */
    private void showPanicAlertDialog(final String type, final String panicId, String senderAvatar, String senderGender, String senderName, String senderAddress
            , String triggerAddress, String triggerTime, String acknowledgeStatus) {

        LayoutInflater inflater = LayoutInflater.from(SecurityHomeActivityBM.this);

        View dialogView = inflater.inflate(R.layout.dialog_notification_panic_alert, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(SecurityHomeActivityBM.this);
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        CircleImageView imgPhoto = (CircleImageView) dialogView.findViewById(R.id.img_photo);
        TextView tvName = (TextView) dialogView.findViewById(R.id.tv_name);
        TextView tvCurrentLocation = (TextView) dialogView.findViewById(R.id.tv_current_location);
        TextView txtResidentAddress = (TextView) dialogView.findViewById(R.id.txt_resident_address);
        TextView tvResidentAddress = (TextView) dialogView.findViewById(R.id.tv_resident_address);
        TextView tvTriggerTime = (TextView) dialogView.findViewById(R.id.tv_panic_alarm_triggered_datetime);
        Button btnAcknowledge = (Button) dialogView.findViewById(R.id.btn_acknowledge);
        Button btnViewDetails = (Button) dialogView.findViewById(R.id.btn_view_details);

        try {
            // An avatar that is the text "null" or empty falls back to a default picture chosen by
            // gender. "F" gets the female picture, and "M" or any other value gets the male one.
            if (senderAvatar.equals("null") || senderAvatar.equals("")) {
                if (senderGender.equalsIgnoreCase("M")) {
                    imgPhoto.setImageResource(R.drawable.default_photo_male_user);
                } else if (senderGender.equalsIgnoreCase("F")) {
                    imgPhoto.setImageResource(R.drawable.default_photo_female_user);
                } else {
                    imgPhoto.setImageResource(R.drawable.default_photo_male_user);
                }
            } else {
                // loadImageSync blocks until the image is decoded or fails. A null bitmap takes
                // the same gender default as a missing avatar.
                Bitmap bitmap = imageCache.loadImageSync(senderAvatar);
                if (bitmap != null) {
                    imgPhoto.setImageBitmap(bitmap);
                } else {
                    if (senderGender.equalsIgnoreCase("M")) {
                        imgPhoto.setImageResource(R.drawable.default_photo_male_user);
                    } else if (senderGender.equalsIgnoreCase("F")) {
                        imgPhoto.setImageResource(R.drawable.default_photo_female_user);
                    } else {
                        imgPhoto.setImageResource(R.drawable.default_photo_male_user);
                    }
                }
            }

            tvName.setText(senderName);
            // An empty trigger address is shown as "-" so the location row is never blank.
            if (triggerAddress.equalsIgnoreCase(""))
                tvCurrentLocation.setText("-");
            else
                tvCurrentLocation.setText(triggerAddress);
            tvResidentAddress.setText(senderAddress);
            tvTriggerTime.setText(triggerTime);
            // An acknowledgement status of "Y" hides Acknowledge and leaves View Details alone.
            // "N" shows both, with left and right button backgrounds. Any other value leaves the
            // button as the layout defines it, without the Lollipop backgrounds.
            if (acknowledgeStatus.equalsIgnoreCase("Y")) {
                btnAcknowledge.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    layoutRoot.setBackgroundResource(R.drawable.common_dialog);
                    btnViewDetails.setBackgroundResource(R.drawable.common_dialog_button);
                }
            } else if (acknowledgeStatus.equalsIgnoreCase("N")) {
                btnAcknowledge.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    layoutRoot.setBackgroundResource(R.drawable.common_dialog);
                    btnAcknowledge.setBackgroundResource(R.drawable.common_dialog_button_left);
                    btnViewDetails.setBackgroundResource(R.drawable.common_dialog_button_right);
                }
            }
            txtResidentAddress.setVisibility(View.VISIBLE);
            tvResidentAddress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Log.e(logTag, "" + ex.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnAcknowledge.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                notificationSettings.closePanic(type, panicId);
                // When the activity was opened from a notification, the refresh flag and the
                // pending type and id are cleared, so later screens do not act on that
                // notification again.
                if (CommonUtilities.isRefreshing) {
                    CommonUtilities.isRefreshing = false;
                    CommonUtilities.pendingNotificationType = "";
                    CommonUtilities.pendingNotificationId = "";
                }
                // controlAlarm does nothing unless isFirstLaunch is true. It is therefore set
                // first, so that the following "off" takes effect.
                CommonUtilities.isFirstLaunch = true;
                controlAlarm("off");
                acknowledgePanic(panicId);
                dialog.dismiss();
            }
        });

        btnViewDetails.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                notificationSettings.closePanic(type, panicId);
                if (CommonUtilities.isRefreshing) {
                    CommonUtilities.isRefreshing = false;
                    CommonUtilities.pendingNotificationType = "";
                    CommonUtilities.pendingNotificationId = "";
                }
                CommonUtilities.isFirstLaunch = true;
                controlAlarm("off");
                // onCreate reads these extras when it builds a new instance and passes the panic
                // id to SecurityHomeBottomMenuFragment as "PanicId".
                Intent intent = new Intent(SecurityHomeActivityBM.this, SecurityHomeActivityBM.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("caller", "NotificationDialogActivity");
                intent.putExtra("panicid", panicId);
                startActivity(intent);

                dialog.dismiss();
            }
        });
    }

    /**
     * Starts the panic alarm on "on" and stops it on "off"; any other status does nothing. The
     * whole method is skipped unless CommonUtilities.isFirstLaunch is true. The normal path plays
     * the bundled alarm as a Ringtone at maximum ring volume, replayed every 250 ms by
     * alarmRunnable, together with a looping vibration. If raising the ring volume throws
     * SecurityException, it falls back to a looping MediaPlayer on the music stream. While
     * alarmPlaying is true, a second "on" starts nothing.
     */
    private void controlAlarm(String status) {
        if (CommonUtilities.isFirstLaunch) {
            // Every call builds a new runnable and stores it here. So "off" removes a runnable
            // that was never posted. The one that "on" posted runs once more within 250 ms, finds
            // alarmPlaying false, stops the ringtone and does not post itself again.
            alarmRunnable = new Runnable() {
                @Override
                public void run() {
                    if (alarmPlaying) {
                        alarmRingtone.play();
                        alarmHandler.postDelayed(alarmRunnable, 250);
                    } else {
                        alarmRingtone.stop();
                    }
                }
            };

            v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            try {
                if (status.equals("on")) {
                    // STREAM_RING is raised to its maximum. This is the call that can throw
                    // SecurityException and send control to the MediaPlayer fallback below.
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);

                    usingMediaPlayer = false;

                    try {
                        if (!alarmPlaying) {
                            // Repeat index 0 loops the whole pattern from its start until
                            // v.cancel().
                            v.vibrate(pattern, 0);
                            // The URI is built from the package name and the raw resource id of
                            // the alarm sound. Other failures in this block are printed and leave
                            // alarmPlaying false.
                            alarmRingtone = RingtoneManager.getRingtone(this, Uri.parse("android.resource://com.ixririx.ipjh/" + R.raw.alarm));
                            alarmPlaying = true;
                            alarmHandler.post(alarmRunnable);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (status.equals("off")) {
                    // Vibration is cancelled on both paths, even when no alarm is playing.
                    v.cancel();

                    // Ringtone path: clearing alarmPlaying is what makes the next scheduled run of
                    // the runnable stop the ringtone.
                    if (!usingMediaPlayer) {
                        if (alarmPlaying) {
                            alarmPlaying = false;
                            alarmHandler.removeCallbacks(alarmRunnable);
                        }
                    } else {// MediaPlayer
                        // MediaPlayer path: the player is stopped and released only if it is still
                        // playing. The released instance stays in alarmPlayer, and the next
                        // fallback probe replaces it.
                        if (alarmPlaying) {
                            alarmPlaying = false;
                            if (alarmPlayer.isPlaying()) {
                                alarmPlayer.setLooping(false);
                                alarmPlayer.stop();
                                alarmPlayer.reset();
                                alarmPlayer.release();
                            }
                        }
                    }
                }
            } catch (SecurityException e) {
                Log.d(logTag, "alarmSound Error: " + e.getMessage());

                // fall back to MediaPlayer on the music stream
                usingMediaPlayer = true;

                try {
                    // Probe for a usable player. It throws NullPointerException when none exists
                    // yet or onDestroy has set it to null, and IllegalStateException when the
                    // player is unusable; either way a new player is created from the raw alarm.
                    alarmPlayer.isPlaying();
                } catch (NullPointerException np) {
                    alarmPlayer = MediaPlayer.create(this, R.raw.alarm);
                } catch (IllegalStateException is) {
                    alarmPlayer = MediaPlayer.create(this, R.raw.alarm);
                }

                // Only "on" starts playback here, and alarmPlaying guards against a second start.
                // MediaPlayer.create returns a prepared player, so start can follow directly after
                // the music volume is raised.
                if (status.equals("on")) {
                    if (!alarmPlaying) {
                        alarmPlaying = true;
                        v.vibrate(pattern, 0);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                        alarmPlayer.start();
                        alarmPlayer.setLooping(true);
                    }
                }
            }
        }
    }


    /**
     * Acts on one broadcast message type. It refreshes the four NotificationSettings flags and
     * then handles "MODULE_SETTING", "PANIC" and "PANIC_CANCEL" without regard to case. Other
     * types are ignored, and typeId is not read.
     */
    private void handleMessageType(String messageType, String typeId) {
        alarmEnabled = notificationSettings.isPanicOrSirenkit();
        notifyEnabled = notificationSettings.isModuleOrSystem();
        popupEnabled = notificationSettings.isDialogOnHold();
        panicEnabled = notificationSettings.isDialogTriggered();
        if (messageType.equalsIgnoreCase("MODULE_SETTING")) {
            // The update-settings dialog is shown only when the triggered flag is set and the
            // on-hold flag is not. The triggered flag is cleared first, so the same message does
            // not show the dialog twice.
            if (panicEnabled && (!popupEnabled)) {
                notificationSettings.clearDialogTriggered();
                CommonUtilities.showUpdateSettingDialog(this, messageType, userType);
            }
        } else if (messageType.equalsIgnoreCase("PANIC")) {
            // If the update dialog may be up, it is dismissed so the panic dialog can take its
            // place. The fetch uses the notificationTypeId field, which onReceive sets just before
            // it calls this method.
            if (notifyEnabled && popupEnabled)
                CommonUtilities.updateDialog.dismiss();
            controlAlarm("on");
            fetchPanicDetail(notificationTypeId);
        } else if (messageType.equalsIgnoreCase("PANIC_CANCEL")) {
            controlAlarm("off");
        }
    }

    /**
     * Makes sure the Tess directory tree exists under external storage: Tess/tessdata for the
     * three traineddata files and Tess/imgs for ocr.jpg. Each file is copied from raw resources
     * only when it is missing, so existing files are never refreshed. mkdirs results are not
     * checked, and a failed directory shows up later as a logged copy failure.
     */
    private void prepareTessData() {
        File tessDir = new File(Environment.getExternalStorageDirectory(), "Tess");
        File tessDataDir = new File(Environment.getExternalStorageDirectory() + "/Tess", "tessdata");
        File imgDir = new File(Environment.getExternalStorageDirectory() + "/Tess", "imgs");
        File eLang = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "eng.traineddata");
        File numLang = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "num.traineddata");
        File ocrLang = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "ocr.traineddata");
        File ocrImg = new File(Environment.getExternalStorageDirectory() + "/Tess/imgs", "ocr.jpg");

        if (!tessDir.exists()) {
            tessDir.mkdirs();
        }
        if (!tessDataDir.exists()) {
            tessDataDir.mkdirs();
        }
        if (!imgDir.exists()) {
            imgDir.mkdirs();
        }
        if (!eLang.exists()) {
            copyRawResource(R.raw.eng, "eng.traineddata");
        }
        if (!numLang.exists()) {
            copyRawResource(R.raw.num, "num.traineddata");
        }
        if(!ocrLang.exists()) {
            copyRawResource(R.raw.ocr, "ocr.traineddata");
        }
        if(!ocrImg.exists()) {
            copyRawResource(R.raw.ocrimg, "ocr.jpg");
        }
    }

    /**
     * Pops the entry at index count and everything above it. popBackStackTo(0) empties the stack,
     * and popBackStackTo(1) keeps only the first entry. count must be below the entry count, or
     * getBackStackEntryAt throws; callers use 0 with at least one entry and 1 with three entries.
     */
    private void popBackStackTo(int count) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(count).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Copies one raw resource into the Tess tree. The destination folder is chosen by name: any
     * name that contains "data", for example "eng.traineddata", goes to Tess/tessdata, and every
     * other name, for example "ocr.jpg", goes to Tess/imgs.
     */
    private void copyRawResource(int rawResId, String fileDest) {

        String filePath = "";

        if(fileDest.contains("data"))
            filePath = Environment.getExternalStorageDirectory()+"/Tess/tessdata/"+fileDest;
        else
            filePath = Environment.getExternalStorageDirectory()+"/Tess/imgs/"+fileDest;

        InputStream in = null;
        FileOutputStream out = null;

        try {
            in = getResources().openRawResource(rawResId);
            out = new FileOutputStream(filePath);

            byte[] buff = new byte[1024];
            int read = 0;

            try {
                // read returns -1 at the end of the stream, so the loop writes only the filled
                // part of each 1024-byte buffer and stops there.
                while ((read = in.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Fetches the unread count with "getNotificationCount2" for the session token and profile id,
     * then shows it as a badge on the notifications tab. A JSON or null-response error is only
     * logged, and the badge is then set from the value already held.
     */
    private void loadNotificationCount() {

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... arg0) {

                WebService webService = new WebService();
                RequestParams requestParams = new RequestParams();

                //Requesting web service
                requestParams.put("sAction", "getNotificationCount2");
                requestParams.put("sToken", sessionToken);
                requestParams.put("iProfileId", profileId);

                HashMap<String, Object> countMap = webService.invokeProjectService(requestParams);

                try {
                    JSONObject jsonCount = new JSONObject(countMap.get("data").toString());

                    // Expects the "data" entry to be a JSON object with an integer "count". A
                    // missing "data" entry ends in the NullPointerException catch below.
                    notificationCount = jsonCount.getInt("count");
                } catch (JSONException je) {
                    Log.e(logTag, "getNotificationCount2 Error Occurred while parsing [Server's JSON response might be invalid]! e:" + je);
                } catch (NullPointerException ne) {
                    Log.e(logTag, "Webservice getNotificationCount2 returns null. Error: " + ne);
                }
                return null;
            }

            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                AHNotification displayOptions;

                // A count of 0 or less leaves the badge untouched rather than clearing it. Counts
                // are capped for display: 7 shows "7" and 150 shows "99+".
                if (notificationCount > 0) {
                    if (notificationCount > 99) {
                        displayOptions = new AHNotification.Builder().setText("99+").build();
                    } else {
                        displayOptions = new AHNotification.Builder().setText(String.valueOf(notificationCount)).build();
                    }

                    // Index 2 is the notifications tab, the third item that onCreate adds.
                    CommonUtilities.bottomNavigation.setNotification(displayOptions, 2);
                }
            }
        };

        CommonUtilities.executeAsyncTask(task);
    }

    /**
     * Maps tab positions to fragments: 0 home, 1 NeighbourhoodDirectoryFragment, 2
     * NotificationFragment, 3 MoreUserMenuFragment. The positions follow the order of addItem in
     * onCreate. Call it after bottomNavigation is assigned.
     */
    public void setupBottomNavigation() {
        CommonUtilities.bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {

                Fragment selectedFragment = null;

                switch (position) {
                    case 0:
                        currentTab = 0;
                        currentFragmentName = "SecurityHomeBottomMenuFragment";
                        selectedFragment = new SecurityHomeBottomMenuFragment();
                        break;
                    case 1:
                        currentTab = 1;
                        selectedFragment = new NeighbourhoodDirectoryFragment();
                        Bundle neighbourhoodBundle = new Bundle();
                        neighbourhoodBundle.putString("FRAGMENT_FROM", logTag);
                        selectedFragment.setArguments(neighbourhoodBundle);
                        break;
                    case 2:
                        currentTab = 2;
                        selectedFragment = new NotificationFragment();
                        Bundle notificationBundle = new Bundle();
                        notificationBundle.putString("FRAGMENT_FROM", logTag);
                        break;
                    case 3:
                        currentTab = 3;
                        currentFragmentName = "MoreUserMenuFragment";
                        selectedFragment = new MoreUserMenuFragment();
                        break;
                }

                // Reselecting the tab that is already shown does nothing. Otherwise the whole back
                // stack is popped from its first entry inclusive before the new fragment replaces
                // the container, so no screen pushed on top survives a tab change.
                if ((previousTab != currentTab) && (selectedFragment != null)) {
                    previousTab = currentTab;
                    FragmentManager fMgr = getSupportFragmentManager();
                    if (fMgr.getBackStackEntryCount() > 0)
                        fMgr.popBackStack(fMgr.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fMgr.beginTransaction().replace(R.id.frame_container, selectedFragment).commit();
                }

                // The listener always returns true, so every tap is accepted as a selection,
                // including one that changes nothing.
                return true;
            }
        });
    }

    /**
     * A fragment that is already added skips the superclass call. Every other fragment is passed
     * on as usual.
     */
    @Override
    public void onAttachFragment(Fragment frag) {
        if (frag.isAdded())
            return;

        super.onAttachFragment(frag);
    }

    /**
     * Back handling depends on the number of back-stack entries and the type of the fragment in
     * frame_container. With one entry, only the listed fragment types react. Two to four entries
     * mostly pop one level, but the visitor-edit and QR-detail screens return to a fresh scanner.
     * With an empty stack, the home fragment needs a second press within two seconds to leave, and
     * any other fragment is replaced by its parent screen or by home.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        Log.d(logTag, "count: " + fm.getBackStackEntryCount() + " frag: " + frag);

        if (fm.getBackStackEntryCount() > 0) {
            if (fm.getBackStackEntryCount() == 1) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);

                // With exactly one entry, a fragment outside this list gets no back action at all,
                // and the press is swallowed.
                if ((!(fragment instanceof EditVisitor2Fragment))
                        && (!(fragment instanceof RegisterWalkInVisitorNew2))
                        && (!(fragment instanceof DirectoryStreetBlockFragment))
                        && (!(fragment instanceof SearchDirectoryFragment))
                        && (!(fragment instanceof TabVisitorFragment))
                        && (!(fragment instanceof RegisterWalkInVisitorNew1))
                        && (!(fragment instanceof NeighbourhoodDirectoryFragment))
                        && (!(fragment instanceof SecurityViewSecurityCompanyInfoTabFragment))
                        && (!(fragment instanceof SecurityViewSecurityGuardsFragment))
                        && (!(fragment instanceof AnnouncementNewFragment))
                        && (!(fragment instanceof ImportantDocumentTabFragment))
                        && (!(fragment instanceof ImportantContactTabFragment))
                        && !(fragment instanceof SettingFragment)
                        && !(fragment instanceof SecurityUserProfileNewFragment)
                        && !(fragment instanceof DoorAccessListingFragment)
                        && !(fragment instanceof ScanQRcodeFragment)
                        && !(fragment instanceof ScanQRcodeFragment2)
                        && !(fragment instanceof PanicEventDetailsNewFragment)
                        && !(fragment instanceof UpdateDetailsFragment)
                        && !(fragment instanceof EmergencyHistoryAGFragment)
                        && !(fragment instanceof ViewAnnouncementFragment)
                        && !(fragment instanceof LiftAccessListingFragment)
                        && !(fragment instanceof VisitorHistoryFragment)
                        && !(fragment instanceof VisitorProfileFragment)
                        && !(fragment instanceof CameraListingFragment)
                        && !(fragment instanceof VisitorPreRegisterNewFragment)
                        && !(fragment instanceof VisitorBlacklistedNewFragment)
                        && !(fragment instanceof VisitorCheckedInNewFragment)
                        && !(fragment instanceof ScanQRSelectionFragment)) {
                    return;
                }
                else if ((fragment instanceof DirectoryStreetBlockFragment) || (fragment instanceof SearchDirectoryFragment)) {
                    fm.popBackStack();
                } else if ((fragment instanceof RegisterWalkInVisitorNew1)) {
                    fm.popBackStack();
                } else if (fragment instanceof VisitorHistoryFragment || fragment instanceof VisitorProfileFragment) {
                    fm.popBackStack();
                } else if ((fragment instanceof ScanQRcodeFragment) || (fragment instanceof ScanQRcodeFragment2)) {
                    fm.popBackStack();
                } else if ((fragment instanceof PanicEventDetailsNewFragment) || (fragment instanceof ViewAnnouncementFragment)) {
                    // Leaving the panic details also shows a pending module/system settings dialog
                    // when NotificationSettings reports one, after clearing the triggered flag so
                    // it is shown only once.
                    if ((fragment instanceof PanicEventDetailsNewFragment) && notificationSettings.isModuleOrSystem()) {
                        notificationSettings.clearDialogTriggered();
                        CommonUtilities.showUpdateSettingDialog(this, notificationSettings.findPendingDialogType("MS", userType), userType);
                    }
                    fm.popBackStack();
                } else if (fragment instanceof UpdateDetailsFragment) {
                    // UpdateDetailsFragment returns one level only when it was opened from the
                    // notifications screen. From anywhere else it empties the stack and shows
                    // home.
                    if (!UpdateDetailsFragment.fragmentOrigin.equals("NOTIFICATION_FRAGMENT")) {
                        popBackStackTo(0);
                        Fragment homeFragment = new SecurityHomeBottomMenuFragment();
                        FragmentTransaction airFr = getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, homeFragment);
                        airFr.commit();
                    } else {
                        fm.popBackStack();
                    }
                } else if (fragment instanceof ScanQRSelectionFragment) {
                    // The scan-selection screen always returns to a fresh home fragment on an
                    // empty stack.
                    popBackStackTo(0);
                    Fragment homeFragment = new SecurityHomeBottomMenuFragment();
                    FragmentTransaction airFr = getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, homeFragment);
                    airFr.commit();
                } else {
                    fm.popBackStack();
                }
            } else if (fm.getBackStackEntryCount() == 2) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);

                // With two entries, these screens simply return to the screen underneath.
                if ((fragment instanceof DirectoryStreetBlockFragment) || (fragment instanceof SecurityUserProfileFragment) || (fragment instanceof ViewAnnouncementFragment) || (fragment instanceof WebviewFragment) || (fragment instanceof HelpFragment) || (fragment instanceof AboutFragment) || (fragment instanceof EditAnnouncementFragment) || (fragment instanceof SearchDirectoryFragment) || (fragment instanceof RegisterWalkInVisitorNew1) || (fragment instanceof TermsOfUseFragment) || (fragment instanceof PanicEventDetailsNewFragment) || fragment instanceof VisitorHistoryFragment || fragment instanceof CameraSelectionFragment || fragment instanceof VisitorPreRegisterFragment
                        || (fragment instanceof VisitorBlacklistedNewFragment) || (fragment instanceof VisitorCheckedInNewFragment) || (fragment instanceof ScanQRResidentFragment)) {
                    fm.popBackStack();
                } else if ((fragment instanceof EditVisitor1Fragment) || (fragment instanceof SecurityQRcodeDetailFragment)) {
                    Fragment scanQrcodeFragment;

                    // The scanner is ScanQRcodeFragment2 on Marshmallow and later and
                    // ScanQRcodeFragment below that, the same choice as in the three-entry case.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        scanQrcodeFragment = new ScanQRcodeFragment2();
                    else scanQrcodeFragment = new ScanQRcodeFragment();

                    FragmentManager fn = getSupportFragmentManager();
                    // The stack is emptied first, and the scanner is then pushed under the name
                    // "EditVisitor". The result is a single entry, so the next back press follows
                    // the one-entry rules for the scanner, which pop it.
                    popBackStackTo(0);
                    FragmentTransaction air = fn.beginTransaction()
                            .replace(R.id.frame_container, scanQrcodeFragment)
                            .addToBackStack("EditVisitor");
                    air.commit();
                } else if (fragment instanceof VisitorProfileFragment) {
                    // Both condition branches are empty, so every VisitorProfileFragment case ends
                    // in the same single pop.
                    if (((lastScanSource.equalsIgnoreCase("") && currentFragmentName.equalsIgnoreCase("MoreUserMenuFragment"))) || ((lastScanSource.equals("SecurityHomeBottomMenuFragment") && currentFragmentName.equals(""))
                            || ((lastScanSource.equalsIgnoreCase("SecurityHomeBottomMenuFragment") && currentFragmentName.equalsIgnoreCase("SecurityHomeBottomMenuFragment"))))) {
                        //Nothing
                    } else if (((lastScanSource.equalsIgnoreCase("SecurityHomeBottomMenuFragment") && currentFragmentName.equalsIgnoreCase("MoreUserMenuFragment")))) {
                        //Nothing
                    }
                    fm.popBackStack();
                } else {
                    fm.popBackStack();
                }
            } else if (fm.getBackStackEntryCount() == 3) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
                Fragment scanQrcodeFragment;
                // With three entries, the scanner comes back only when lastScanSource is
                // "ScanQRActivity". Entries above the first are popped, the current fragment is
                // hidden, and the scanner is added on top under "EditVisitor".
                if (((fragment instanceof EditVisitor1Fragment) || (fragment instanceof SecurityQRcodeDetailFragment))
                        && lastScanSource.equals("ScanQRActivity")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        scanQrcodeFragment = new ScanQRcodeFragment2();
                    else scanQrcodeFragment = new ScanQRcodeFragment();
                    FragmentManager newFm = getSupportFragmentManager();
                    popBackStackTo(1);
                    FragmentTransaction air = newFm.beginTransaction()
                            .hide(fragment)
                            .add(R.id.frame_container, scanQrcodeFragment)
                            .addToBackStack("EditVisitor");
                    air.commit();
                } else {
                    fm.popBackStack();
                }
            } else if (fm.getBackStackEntryCount() == 4) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
                // Popping EditVisitor1Fragment from four entries marks the scan source. Trace:
                // four entries, back leaves three. If EditVisitor1Fragment or
                // SecurityQRcodeDetailFragment is then on top, the next back press takes the
                // scanner branch above.
                if ((fragment instanceof EditVisitor1Fragment)) {
                    lastScanSource = "ScanQRActivity";
                }
                fm.popBackStack();
            } else {
                fm.popBackStack();
            }

        } else {
            // With an empty back stack the bar is always moved to the home tab first, whatever
            // fragment is shown.
            CommonUtilities.bottomNavigation.setCurrentItem(0);
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
            if (fragment instanceof SecurityHomeBottomMenuFragment) {
                // Two-press exit. The first press at 10000 ms shows the toast. A second press at
                // 11500 ms passes, since 10000 + 2000 > 11500. A press at 12500 ms instead shows
                // the toast again. The time is recorded after every press.
                if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                    // On the handheld terminal model, exit goes through the password dialog
                    // instead of finishing directly.
                    if (Build.MODEL.equalsIgnoreCase("Android Handheld Terminal")) {
                        showExitPasswordDialog();
                    } else {
                        super.onBackPressed();
                        finish();
                        // During logout the whole task is finished, so no activity below this one
                        // stays behind. The flag is then reset.
                        if (CommonUtilities.isLoggingOut) {
                            finishAffinity();
                            CommonUtilities.isLoggingOut = false;
                        }
                    }
                } else {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_press_back_leave), Toast.LENGTH_SHORT).show();
                }
                lastBackPressTime = System.currentTimeMillis();
            } else {
                // With no back stack, these screens go to their parent screen: the walk-in form to
                // the visitor tabs, and the company editor to the company info tabs. Everything
                // else goes home.
                if (fragment instanceof RegisterWalkInVisitor1)
                    fm.beginTransaction().replace(R.id.frame_container, new TabVisitorFragment()).commit();
                else if (fragment instanceof EditSecurityCompanyFragment)
                    fm.beginTransaction().replace(R.id.frame_container, new SecurityViewSecurityCompanyInfoTabFragment()).commit();
                else
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new SecurityHomeBottomMenuFragment()).commit();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    /**
     * Sets up the screen in a fixed order. It checks the session, loads user and account settings,
     * handles any pending settings dialog, and prepares the OCR files. It then registers the
     * receiver and push token, builds the bottom bar and its listener, and chooses the first
     * fragment from the intent. The notification count loads on every creation, but the
     * first-fragment routing runs only without saved state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtilities.currentActivityName = logTag;
        instance = this;
        CommonUtilities.lastFragmentName = "SECURITY";
        // Starts the background session check. onResume repeats it after each pause.
        CommonUtilities.executeAsyncTask(new CheckSession(SecurityHomeActivityBM.this));
        setContentView(R.layout.activity_home_bottom_menu);
        CommonUtilities.setOrientationByScreenSize(this);
        // The same preference file that mOpenCVCallBack reads for the OCR flags.
        prefs = getApplicationContext().getSharedPreferences("iPjHAppPref", MODE_PRIVATE);
        SessionManager sessionManager = new SessionManager(getApplicationContext());
        HashMap<String, String> user = sessionManager.getUserDetails();
        username = user.get("username");
        companyName = user.get("companyname");
        userType = user.get("usertype");
        companyLogo = user.get("companylogo");
        userId = user.get("userid");
        condoId = user.get("condoid");
        sessionToken = user.get("token");
        userPhoto = user.get("userphoto");
        userGender = user.get("usergender");
        profileId = user.get("profileid");
        androidId = android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        // androidId is the raw secure id. deviceInfo comes from CommonUtilities.getAndroidId and
        // is the value sent with device registration.
        deviceInfo = CommonUtilities.getAndroidId(this);
        accountSettingManager = new AccountSettingManager(getApplicationContext());
        accountSettingManager.loadMenuAvailability();
        accountSettingManager.loadModuleSettings(getApplicationContext());
        accountSettingManager.loadSystemRoles(getApplicationContext());
        notificationSettings = new NotificationSettings(getApplicationContext());
        alarmEnabled = notificationSettings.isPanicOrSirenkit();
        notifyEnabled = notificationSettings.isModuleOrSystem();
        popupEnabled = notificationSettings.isDialogOnHold();
        panicEnabled = notificationSettings.isDialogTriggered();
        notificationSettings.saveActivityName(logTag);
        // A pending settings dialog is shown at start only when the module/system flag and the
        // triggered flag are set and the on-hold flag is not. The triggered flag is cleared first.
        if (notifyEnabled && !popupEnabled && panicEnabled) {
            notificationSettings.clearDialogTriggered();
            CommonUtilities.showUpdateSettingDialog(this, notificationSettings.findPendingDialogType("MS", userType), userType);
        }

        // Runs on the main thread before the UI is built, so the first launch pays for copying the
        // OCR files.
        prepareTessData();

        // Emulators skip receiver registration, the push token and the status-bar colouring.
        // pushRegistrationId then stays "", and initTask registers nothing.
        if (!CommonUtilities.isEmulator()) {
            try {
                // The receiver is not exported, so only broadcasts from inside this app with
                // action "com.ixririx.ipjh.DISPLAY_MESSAGE" reach it. onDestroy catches the
                // exception thrown when it was never registered.
                ContextCompat.registerReceiver(this, messageReceiver, new IntentFilter("com.ixririx.ipjh.DISPLAY_MESSAGE"), ContextCompat.RECEIVER_NOT_EXPORTED);
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            pushRegistrationId = FirebaseInstanceId.getInstance().getToken();

            // A null token is stored as "" so that initTask's equals check cannot fail on it.
            if (pushRegistrationId == null) pushRegistrationId = "";
            Log.i(logTag, "Device registered: regId = " + pushRegistrationId);

            // Makes the status bar draw its own background in the action bar colour, from Lollipop
            // on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(this.getResources().getColor(R.color.actionbar_background));
            }
        }

        final Context activity = this;
        // Sets five CommonUtilities fields from device values: the platform label, "EPIC_" plus
        // the user id, "Y", the device model and the device info. It then passes them to
        // ServerUtilities.registerDevice with the token, but only when a push id exists.
        initTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... arg0) {
                CommonUtilities.apiUrl = "android";
                CommonUtilities.reportUrl = "EPIC_" + userId;
                CommonUtilities.clientCode = "Y";
                CommonUtilities.imageUrl = android.os.Build.MODEL;
                CommonUtilities.appBaseUrl = deviceInfo;
                try {
                    if (!pushRegistrationId.equals("")) {
                        ServerUtilities.registerDevice(activity, sessionToken, CommonUtilities.apiUrl, CommonUtilities.reportUrl, CommonUtilities.clientCode, CommonUtilities.imageUrl, pushRegistrationId, deviceInfo);
                    }
                } catch (NullPointerException npe) {
                    if (pushRegistrationId == null)
                        Log.i(logTag, "No need to worry, regId is null because it's in emulator");
                    else
                        Log.e(logTag, "Please check this error:" + npe);
                }
                return null;
            }
        };
        CommonUtilities.executeAsyncTask(initTask);

        // Without a neighbourhood (null, the text "null" or empty), a dialog that cannot be
        // cancelled forces the user out. OK finishes, clears the account settings, logs out, and
        // opens LoginActivity. The rest of onCreate still runs behind the dialog.
        if (condoId == null || condoId.equals("null") || condoId.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.txt_no_neighbourhood_contact_supervisor))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                            accountSettingManager.clearAll();
                            sessionManager.logoutAndRedirect();
                            Intent i = new Intent(SecurityHomeActivityBM.this, LoginActivity.class);
                            startActivity(i);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        getLayoutInflater();
        View activityView = findViewById(R.id.ll_main);
        photoImageView = (ImageView) findViewById(R.id.img_photo);
        dialogLayout = (LinearLayout) findViewById(R.id.ll_dialog);
        bottomNavLayout = (LinearLayout) findViewById(R.id.ll_bnve);
        View bottomNavigationView = findViewById(R.id.layout_bnve);
        // bottomNavigation is a static in CommonUtilities. Other code reaches the bar through it,
        // and it points to this instance's view from here on.
        CommonUtilities.bottomNavigation = (AHBottomNavigation) bottomNavigationView.findViewById(R.id.bottom_navigation);

        // The notification toggle map is filled only once per process. The Firebase branch below
        // looks up the pending type in it.
        if (CommonUtilities.notificationToggles.isEmpty())
            CommonUtilities.initNotificationToggles();

        CommonUtilities.observeKeyboardVisibility(activityView);

        // The items are added in tab-index order, 0 to 3. setCurrentItem(2) and setCurrentItem(3),
        // the badge on index 2 and the listener switch all depend on this order.
        AHBottomNavigationItem homeMenu = new AHBottomNavigationItem(getResources().getString(R.string.txt_home).toUpperCase(), getResources().getDrawable(R.drawable.tab_home), getResources().getColor(R.color.white));
        AHBottomNavigationItem intercomHistoryMenu = new AHBottomNavigationItem(getResources().getString(R.string.txt_intercom).toUpperCase(), getResources().getDrawable(R.drawable.tab_intercom), getResources().getColor(R.color.white));
        AHBottomNavigationItem myVisitorMenu = new AHBottomNavigationItem(getResources().getString(R.string.txt_notifications).toUpperCase(), getResources().getDrawable(R.drawable.tab_notification), getResources().getColor(R.color.white));
        AHBottomNavigationItem moreMenu = new AHBottomNavigationItem(getResources().getString(R.string.txt_more).toUpperCase(), getResources().getDrawable(R.drawable.tab_menu), getResources().getColor(R.color.white));

        CommonUtilities.bottomNavigation.addItem(homeMenu);
        CommonUtilities.bottomNavigation.addItem(intercomHistoryMenu);
        CommonUtilities.bottomNavigation.addItem(myVisitorMenu);
        CommonUtilities.bottomNavigation.addItem(moreMenu);
        CommonUtilities.bottomNavigation.setTitleTextSize(9, 9);

        CommonUtilities.bottomNavigation.setDefaultBackgroundColor(Color.parseColor("#333333"));
        CommonUtilities.bottomNavigation.setAccentColor(Color.parseColor("#FFFFFF"));
        CommonUtilities.bottomNavigation.setInactiveColor(Color.parseColor("#747474"));
        CommonUtilities.bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        setupBottomNavigation();

        // Intent routing runs only on a fresh start. After recreation, the FragmentManager
        // restores the fragments that were shown.
        if (savedInstanceState == null) {

            Bundle bundle = getIntent().getExtras();

            if (bundle != null) {
                String caller = bundle.getString("caller");
                fromSource = "";
                // Notification launches carry "from". Their extras are kept for the routing below,
                // and the type and id go into CommonUtilities as the pending notification.
                if (bundle.containsKey("from")) {
                    fromSource = bundle.getString("from");
                    profileIds = bundle.getString("profileids");
                    notificationId = bundle.getString("notificationid");
                    callerName = caller;
                    CommonUtilities.pendingNotificationId = bundle.getString("typeid");
                    CommonUtilities.pendingNotificationType = bundle.getString("type");
                    pendingTitle = bundle.getString("title");
                    pendingBody = bundle.getString("body");
                }

                // caller is read without a null check, and every branch compares against it. A
                // caller that matches none of them falls through to the home fragment.
                if (caller.equalsIgnoreCase("VisitRegistrationFormFragment")) {

                    String visitCompanyId = bundle.getString("VISIT_COMPANY_ID");
                    String visitCompanyName = bundle.getString("VISIT_COMPANY_NAME");
                    String visitPersonId = bundle.getString("VISIT_PERSON_ID");
                    String visitPersonName = bundle.getString("VISIT_PERSON_NAME");
                    String visitPersonEmail = bundle.getString("VISIT_PERSON_EMAIL");
                    String visitUnitId = bundle.getString("VISIT_UNIT_ID");
                    String visitUnitNo = bundle.getString("VISIT_UNIT_NO");
                    String visitBlock = bundle.getString("VISIT_BLOCK");
                    String visitLevel = bundle.getString("VISIT_LEVEL");
                    String visitStreet = bundle.getString("VISIT_STREET");

                    Fragment visitFragment = new PreRegistration2Fragment();
                    Bundle visitorRegistrationBundle = new Bundle();
                    visitorRegistrationBundle.putString("VISIT_COMPANY_ID", visitCompanyId);
                    visitorRegistrationBundle.putString("VISIT_COMPANY_NAME", visitCompanyName);
                    visitorRegistrationBundle.putString("VISIT_PERSON_ID", visitPersonId);
                    visitorRegistrationBundle.putString("VISIT_PERSON_NAME", visitPersonName);
                    visitorRegistrationBundle.putString("VISIT_PERSON_EMAIL", visitPersonEmail);
                    visitorRegistrationBundle.putString("VISIT_UNIT_ID", visitUnitId);
                    visitorRegistrationBundle.putString("VISIT_UNIT_NO", visitUnitNo);
                    visitorRegistrationBundle.putString("VISIT_BLOCK", visitBlock);
                    visitorRegistrationBundle.putString("VISIT_LEVEL", visitLevel);
                    visitorRegistrationBundle.putString("VISIT_STREET", visitStreet);
                    visitFragment.setArguments(visitorRegistrationBundle);
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, visitFragment).commit();
                    Log.d(logTag, "Redirected login from ----->" + caller);
                } else if (caller.equalsIgnoreCase("SettingFragment")) {
                    CommonUtilities.bottomNavigation.setCurrentItem(3);
                    Fragment profileFragment = new SettingFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, profileFragment).commit();
                } else if (caller.equalsIgnoreCase("EditProfileFragment")) {
                    Fragment profileFragment = new SecurityUserProfileNewFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, profileFragment).commit();

                } else if (caller.equalsIgnoreCase("NotificationDialogActivity")) {
                    // isRefreshing marks that a notification opened the screen. The panic dialog's
                    // buttons clear it together with the pending type and id.
                    CommonUtilities.isRefreshing = true;
                    String panicId = bundle.getString("panicid");
                    Fragment frag = new SecurityHomeBottomMenuFragment();
                    Bundle bd = new Bundle();
                    bd.putString("FRAGMENT_FROM", caller);
                    bd.putString("FRAGMENT_FROM_ROOT", logTag);
                    bd.putString("PanicId", panicId);
                    frag.setArguments(bd);
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, frag).commit();

                } else if (caller.equalsIgnoreCase("MyFirebaseMessagingService")) {
                    notificationSettings.turnOffShowingNotification(notificationId);
                    if (CommonUtilities.notificationToggles.containsKey(CommonUtilities.pendingNotificationType) && (CommonUtilities.notificationToggles.get(CommonUtilities.pendingNotificationType).equalsIgnoreCase("Y"))) {
                        CommonUtilities.isRefreshing = true;
                        // "NOTIFICATION" selects tab 2, and the tab listener then puts
                        // NotificationFragment in place. "ANNOUNCEMENT" opens home with
                        // FRAGMENT_FROM set. "NOTIFICATION_PANIC" starts the alarm, shows home and
                        // fetches the pending panic. Any other value shows no fragment from here.
                        if (fromSource.equalsIgnoreCase("NOTIFICATION")) {
                            CommonUtilities.bottomNavigation.setCurrentItem(2);
                        } else if (fromSource.equalsIgnoreCase("ANNOUNCEMENT")) {
                            Fragment frag = new SecurityHomeBottomMenuFragment();
                            Bundle bd = new Bundle();
                            bd.putString("FRAGMENT_FROM", logTag);
                            frag.setArguments(bd);
                            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, frag).commit();
                        } else if (fromSource.equalsIgnoreCase("NOTIFICATION_PANIC")) {
                            controlAlarm("on");
                            Fragment homeFragment = new SecurityHomeBottomMenuFragment();
                            Bundle b = new Bundle();
                            homeFragment.setArguments(b);
                            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, homeFragment).commit();
                            fetchPanicDetail(CommonUtilities.pendingNotificationId);
                        }
                    } else {
                        // The dialog is drawn inside ll_dialog, which is made visible first, and
                        // home loads underneath it.
                        dialogLayout.setVisibility(View.VISIBLE);
                        CommonUtilities.showNotificationDialog(this, pendingTitle, pendingBody, false, dialogLayout);
                        Fragment homeFragment = new SecurityHomeBottomMenuFragment();
                        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, homeFragment).commit();
                    }
                } else if (caller.equalsIgnoreCase("UpdateSettingDialog")) {
                    // Opened from the update-settings dialog: the module entry is closed in
                    // NotificationSettings before home is shown.
                    notificationSettings.closeModule();
                    Fragment homeFragment = new SecurityHomeBottomMenuFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, homeFragment).commit();
                } else {
                    Fragment homeFragment = new SecurityHomeBottomMenuFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, homeFragment).commit();
                }
            } else {
                Fragment homeFragment = new SecurityHomeBottomMenuFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, homeFragment).commit();
            }
            // Resets the tab memory after routing, so that the first tab tap, even on the tab
            // already shown, replaces the routed fragment.
            resetTabIndex();
        }

        // Runs on every creation, including after recreation, so the badge is refreshed each time.
        loadNotificationCount();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Releases everything this instance started. The pending push task is cancelled and the
     * receiver is unregistered; that call throws when the receiver was never registered, as on
     * emulators, and the error is logged. The alarm's runnable, vibration, ringtone and player are
     * also stopped.
     */
    @Override
    protected void onDestroy() {
        isResumed = false;
        if (initTask != null)
            initTask.cancel(true);

        try {
            unregisterReceiver(messageReceiver);
        } catch (Exception e) {
            Log.e("UnRegister Receiver Err", "> " + e.getMessage());
        }

        alarmPlaying = false;
        // Passing null removes every pending callback on alarmHandler, so the alarm runnable
        // cannot run after destruction.
        alarmHandler.removeCallbacksAndMessages(null);
        if (v != null)
            v.cancel();
        if (alarmRingtone != null)
            alarmRingtone.stop();
        if (alarmPlayer != null) {
            alarmPlayer.release();
            // Setting the player to null makes a later fallback probe take its
            // NullPointerException branch and create a new player.
            alarmPlayer = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Makes the next onResume repeat the session check.
        wasPaused = true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the bundled OpenCV when it loads. Otherwise it loads the library itself (served
        // OpenCV has no manager to ask), and the callback then records whether OCR is supported.
        if (!OpenCVLoader.initDebug()) {
            Log.d(logTag, "OpenCv problem");
            // initLocal's result is mapped to 0 or 255, so the callback gets a success-or-failure
            // status either way. This runs on every resume, but the stored flags change only while
            // they are still unset.
            mOpenCVCallBack.onManagerConnected(OpenCVLoader.initLocal() ? 0 : 255);
        } else {
            Log.d(logTag, "OpenCv initiated success");
            mOpenCVCallBack.onManagerConnected(0);
        }

        // onCreate already started a session check, so a second one runs only after the activity
        // has actually been paused.
        if (wasPaused) {
            wasPaused = false;
            CommonUtilities.executeAsyncTask(new CheckSession(SecurityHomeActivityBM.this));
        }

        isResumed = true;
    }

    /**
     * Fetches one panic event with the given action, token and id. It shows the loading dialog
     * before the request, and in onPostExecute it dismisses that dialog and, on success, opens the
     * panic dialog. Results go into activity fields, not into the task's return value.
     */
    private class GetPanicEventDetail2Task extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String panicId;
        private final String token;

        GetPanicEventDetail2Task(String action, String sessionToken, String panicId) {
            this.action = action;
            this.panicId = panicId;
            this.token = sessionToken;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPanicId", panicId);
            responseMap = webService.invokeProjectService(requestParams);
            // "success" is parsed as a boolean, so only "true" in any letter case counts. Any
            // other text is false, and the alarm then keeps running with no dialog to stop it.
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (requestSuccess) {
                try {
                    if (action == panicDetailAction) {
                        panicDetailArray = new JSONArray(responseMap.get("data").toString());
                        // Each element may carry "SenderDetail", "PanicDetail" and "Contacts" as
                        // strings that hold JSON. Empty strings are skipped, and a missing key
                        // throws JSONException, which ends the parsing with only a log line.
                        for (int i = 0; i < panicDetailArray.length(); i++) {
                            JSONObject panicObject = panicDetailArray.getJSONObject(i);

                            if (!panicObject.getString("SenderDetail").equalsIgnoreCase("")) {
                                senderDetailJson = panicObject.getString("SenderDetail");
                                JSONObject senderObject = new JSONObject(senderDetailJson);
                                senderName = senderObject.getString("name");
                                senderGender = senderObject.getString("gender");
                                senderPhoto = senderObject.getString("photo");
                                senderMobile = senderObject.getString("mobile");
                                senderUnit = senderObject.getString("unit");
                                senderUnitLatitude = senderObject.getString("unitLatitude");
                                senderUnitLongitude = senderObject.getString("unitLongitude");
                            }

                            if (!panicObject.getString("PanicDetail").equalsIgnoreCase("")) {
                                panicDetailJson = panicObject.getString("PanicDetail");
                                JSONObject detailObject = new JSONObject(panicDetailJson);
                                panicLocation = detailObject.getString("location");
                                panicLatitude = detailObject.getString("latitude");
                                panicLongitude = detailObject.getString("longitude");
                                panicStartTime = detailObject.getString("panicStart");
                                panicEndTime = detailObject.getString("panicEnd");
                                panicAcknowledged = detailObject.getString("acknowledged");
                                acknowledgedType = detailObject.getString("acknowledgedType");
                                acknowledgedTime = detailObject.getString("acknowledgedTime");
                                photo1 = detailObject.getString("photo1");
                                photo2 = detailObject.getString("photo2");
                                photo3 = detailObject.getString("photo3");
                                photo4 = detailObject.getString("photo4");
                            }

                            if (!panicObject.getString("Contacts").equalsIgnoreCase("")) {
                                contactsJson = panicObject.getString("Contacts");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            if (requestSuccess) {
                // The dialog is filled from the last parsed values. senderUnit is shown as the
                // resident address and panicLocation as the trigger address.
                showPanicAlertDialog("PANIC", panicId, senderPhoto, senderGender, senderName, senderUnit, panicLocation, panicStartTime, panicAcknowledged);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(SecurityHomeActivityBM.this, getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Sends the acknowledgement for the panic id when the network is available and the device is
     * reported compatible. Otherwise any progress dialog is dismissed and a message explains which
     * check failed. fetchPanicDetail runs the same checks.
     */
    public void acknowledgePanic(String panicId) {
        //Check for network connectivity
        Resources res;
        int textResId;
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isDeviceCompatible()) {
                AcknowledgePanicIncidentTask acknowledgePanicIncidentTask = new AcknowledgePanicIncidentTask(acknowledgeAction, sessionToken, panicId);
                acknowledgePanicIncidentTask.execute();
                // pendingLogout is cleared once the request has been started, whatever its result
                // turns out to be.
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                res = getResources();
                textResId = R.string.lost_connection_to_host;
                CommonUtilities.showMessageDialog(this, res.getString(textResId), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            res = getResources();
            textResId = R.string.no_internet_connection;
            CommonUtilities.showMessageDialog(this, res.getString(textResId), false);
        }
    }

    /**
     * Posts the acknowledgement with the shared requestParams and records only whether it
     * succeeded. In onPostExecute, a success may be followed by the pending module/system settings
     * dialog.
     */
    private class AcknowledgePanicIncidentTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String panicId;
        private final String token;

        AcknowledgePanicIncidentTask(String action, String sessionToken, String panicId) {
            this.action = action;
            this.panicId = panicId;
            this.token = sessionToken;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPanicId", panicId);
            responseMap = webService.invokeProjectService(requestParams);
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (!requestSuccess) {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            if (requestSuccess) {
                // On success, a pending settings dialog held while the panic was shown is opened
                // now. The triggered flag is cleared first so that it is shown only once.
                if (notifyEnabled && popupEnabled) {
                    notificationSettings.clearDialogTriggered();
                    CommonUtilities.showUpdateSettingDialog(SecurityHomeActivityBM.this, notificationSettings.findPendingDialogType("MS", userType), userType);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(SecurityHomeActivityBM.this, getResources().getString(R.string.loading_progress));
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        currentTitle = title;
        getActionBar().setTitle(currentTitle);
    }

    public void resetTabIndex() {
        // -1 matches no tab index, so the listener treats the next selection as a change.
        previousTab = -1;
    }

    /**
     * Handles the in-app "DISPLAY_MESSAGE" broadcasts registered in onCreate. It copies the
     * message extras into activity fields and passes any typed message to handleMessageType.
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The wake lock is acquired and released right away, before the message is read.
            WakeLocker.acquire(getApplicationContext());
            WakeLocker.release();

            if (intent.getAction().equalsIgnoreCase("com.ixririx.ipjh.DISPLAY_MESSAGE")) {
                // getExtras is assumed to be present; a broadcast without extras would throw here.
                // Only content, title, type and typeid are kept in fields.
                notificationContent = intent.getExtras().getString("content");
                notificationTitle = intent.getExtras().getString("title");
                notificationType = intent.getExtras().getString("type");
                notificationTypeId = intent.getExtras().getString("typeid");
                intent.getExtras().getString("profileids");
                intent.getExtras().getString("notificationId");

                // A message without a type is ignored. Its title and content stay in the fields
                // until the next message arrives.
                if (notificationType != null) {
                    handleMessageType(notificationType, notificationTypeId);
                }
            }
        }
    };

    /**
     * Starts GetPanicEventDetail2Task for a panic id when the network and device checks pass.
     * Otherwise it dismisses any progress dialog and shows a message, and any alarm that is
     * already sounding keeps going, since only the panic dialog stops it.
     */
    public void fetchPanicDetail(String panicId) {
        //Check for network connectivity
        Resources res;
        int textResId;
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isDeviceCompatible()) {
                // panicDetailAction is passed as the field itself, and that keeps the task's
                // reference comparison of the action true.
                GetPanicEventDetail2Task getPanicEventDetailTask = new GetPanicEventDetail2Task(panicDetailAction, sessionToken, panicId);
                getPanicEventDetailTask.execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                res = getResources();
                textResId = R.string.lost_connection_to_host;
                CommonUtilities.showMessageDialog(this, res.getString(textResId), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            res = getResources();
            textResId = R.string.no_internet_connection;
            CommonUtilities.showMessageDialog(this, res.getString(textResId), false);
        }
    }

}
