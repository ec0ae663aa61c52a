/*
 * Runs a test panic sequence on one screen. Tapping the timer background reveals the category and
 * sound/flash toggles and starts a vibrating countdown of 3, 2, 1, 0 on mainHandler. At zero it
 * starts the alarm and takes four back-camera photos one after another: takePhoto opens the
 * camera, jpegPictureCallback decodes, rotates and stores each shot, and photoDisplayRunnable
 * shows it and asks for the next one. After the fourth photo, saveAllPhotos inserts them into the
 * media store and an 11-second countdown leads to a final screen that stops the alarm when tapped.
 * The runnables share panicState, photoIndex, countdownMillis and dotsSuffix, and they run on the
 * main looper.
 */
package com.ixririx.ipjh.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.gcm.WakeLocker;
import com.ixririx.ipjh.utils.CommonUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PanicButtonTestActivity extends AppCompatActivity {

    private String TAG = "PanicButtonTestActivity";

    //Common
    private Context appContext;
    private String logInfoA;
    private String logInfoB;
    private ImageView photoView1, photoView2, photoView3, photoView4;
    /**
     * One-based number of the photo being taken. It runs from 1 to 4 during capture, and reaching
     * 5 means all four are stored. initViews sets it to 1.
     */
    private int photoIndex;

    //Common
    private String takingPictureMsg;
    private String uploadPictureMsg;
    private String passwordFailMsg;
    private String successMsg;

    //XML
    private TextView statusText;
    private TextView timeText;
    private TextView sosFirstText;
    private TextView sosSecondText;
    private ImageButton backButton;
    private ImageButton soundToggleButton;
    private ImageButton flashToggleButton;

    //Runnable and Handlers
    private Handler mainHandler = new Handler();
    /**
     * Replaced with a fresh main-looper handler in jpegPictureCallback and photoDisplayRunnable.
     * stopAlarm and onDestroy clear whichever instance is current at that moment.
     */
    private Handler cameraHandler = new Handler();
    private Runnable updateStatusRunnable;

    //Animators
    private Animation fadeInAnim;
    private Animation fadeOutAnim;

    //Status States
    private final int STATE_IDLE = 0;
    private final int STATE_CAPTURING = 1;
    private final int STATE_UPLOADING = 2;
    private final int STATE_DONE = 3;
    private int panicState;
    private ImageButton generalButton;
    private ImageButton burglaryButton;
    private ImageButton ambulanceButton;
    private ImageButton fireButton;

    //Flash Attr
    private Camera cameraDevice;
    private Camera.Parameters cameraParams;

    //Sound Attr
    private MediaPlayer alarmPlayer;

    //Panic Button Attr
    private Vibrator vibrator;

    //Camera Attr
    private byte[] pictureData = null;

    /**
     * Set by categoryClickListener to GENERAL, BURGLARY, AMBULANCE or FIRE.
     */
    private String alarmCategory = "GENERAL";
    /**
     * Flipped by toggleAlarm. startAlarm and stopAlarm read both flags to decide whether to switch
     * sound and flash on or off.
     */
    boolean soundEnabled = false;
    boolean flashEnabled = false;
    /**
     * Set to true by enableFlash during a capture and reset to false in startCountdown. stopAlarm
     * releases the camera for it only when alarmType is also nonzero.
     */
    private boolean flashOn;
    boolean pendingFlag = false;
    /**
     * Read from the PanicAlertType setting in onCreate. startAlarm sets it to 1 when flash is
     * enabled. Any nonzero value makes each capture call enableFlash, if the device reports a
     * flash.
     */
    private int alarmType = 0;
    private boolean panicActive;
    /**
     * Remaining countdown in milliseconds. Each tick subtracts 1000 before displaying, so 4000
     * shows 3, 2, 1 and then 0.
     */
    private long countdownMillis = 4000;
    /**
     * Set by onPause and cleared by onResume, which uses it to decide whether to repost the
     * countdown.
     */
    boolean pausedFlag = false;
    /**
     * Torch state for setFlashAlarm. "on" applies torch mode only while this is false, and "off"
     * releases the camera only while it is true.
     */
    private boolean flashlightOn;
    public LinearLayout helpBgLayout, toggleButtonLayout, timerBgLayout, panicImagesLayout, imageTakenLayout;
    public FrameLayout helpLayout;
    private SharedPreferences settingPrefs;
    private String passwordValue;
    private SharedPreferences loginPrefs;
    RelativeLayout toggleWrapLayout;
    private Button cancelButton;
    private AlertDialog confirmDialog;
    /**
     * Animated dots shown after status messages. updateStatusRunnable empties it when it reaches
     * three characters and then appends one, so it cycles ".", "..", "...".
     */
    private String dotsSuffix = "...";
    private ArrayList<Bitmap> capturedBitmaps = new ArrayList<>();
    /**
     * Holds the four captured photos, stored at index photoIndex - 1.
     */
    private Bitmap[] photoBitmaps = new Bitmap[4];
    private ArrayList<Uri> savedUriList = new ArrayList<Uri>();
    private Bitmap currentBitmap;

    private String lastSavedName;
    /**
     * Content URIs returned by the media store, one per photo and in the same order as
     * photoBitmaps.
     */
    private Uri[] savedUris = new Uri[4];

    /**
     * Asks whether to turn the panic off. The cancel handler has already removed the countdown, so
     * keeping it reposts the countdown and re-enables the cancel button. Confirming resets the
     * countdown, stops the alarm and closes the screen.
     */
    private void showConfirmDialog() {
        View mDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_common_confirm, null);
        android.app.AlertDialog.Builder mBuilder = new android.app.AlertDialog.Builder(this);
        mBuilder.setView(mDialogView);
        mBuilder.setCancelable(false);

        ImageView imgIcon = (ImageView) mDialogView.findViewById(R.id.img_icon);
        TextView tvDesc = (TextView) mDialogView.findViewById(R.id.tv_confirm_desc);
        Button btnPositive = (Button) mDialogView.findViewById(R.id.btn_positive);
        Button btnNegative = (Button) mDialogView.findViewById(R.id.btn_negative);

        LinearLayout llRoot = (LinearLayout) mDialogView.findViewById(R.id.ll_root);

        // On API 21 and later the dialog root and buttons get the drawable backgrounds. Older
        // versions keep the layout's defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llRoot.setBackgroundResource(R.drawable.common_dialog);
            btnPositive.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnNegative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        imgIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_alert));
        tvDesc.setText(getString(R.string.txt_turn_off_panic_request_msg));

        confirmDialog = mBuilder.create();
        // A transparent window background lets only the layout's own drawable show around the
        // content.
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.show();

        confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Once the status line reads the success message the sequence is finished, so the
                // countdown is not posted again.
                if (!statusText.getText().toString().equalsIgnoreCase(successMsg)) {
                    if ((statusText.getText().length() > 0) || (panicState != STATE_CAPTURING) || (panicState != STATE_UPLOADING)) {
                        mainHandler.post(countdownRunnable);
                    }
                }
                cancelButton.setEnabled(true);
                confirmDialog.dismiss();
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!statusText.getText().toString().equalsIgnoreCase(successMsg)) {
                    if ((statusText.getText().length() > 0) || (panicState != STATE_CAPTURING) || (panicState != STATE_UPLOADING)) {
                        mainHandler.post(countdownRunnable);
                    }
                }
                cancelButton.setEnabled(true);
                confirmDialog.dismiss();
            }
        });

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting to 4000 means any later countdown again starts by showing 3.
                countdownMillis = 4000;
                stopAlarm();
                confirmDialog.dismiss();
                finish();
            }
        });
    }

    /**
     * Adds or removes one RelativeLayout rule and assigns the params back so the change is laid
     * out. The view's layout params must be RelativeLayout.LayoutParams, or the cast throws.
     */
    private void setRelativeRule(View view, int property, boolean flag) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view
                .getLayoutParams();
        if (flag) {
            params.addRule(property);
        } else {
            params.removeRule(property);
        }
        view.setLayoutParams(params);
    }

    private final BroadcastReceiver wakeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Calls WakeLocker.acquire and then release back to back on each broadcast it
            // receives.
            WakeLocker.acquire(getApplicationContext());
            WakeLocker.release();
        }
    };

    /**
     * "on" switches the open camera to torch mode, once per flashlightOn cycle. "off" releases the
     * camera when the torch was set. Any other string does nothing, and a failure is shown as a
     * toast.
     */
    private void setFlashAlarm(String s) {
        Log.d(TAG, "alarmflash: " + s);
        if (s.equals("on")) {
            if (!flashlightOn) {
                try {
                    flashlightOn = true;
                    cameraParams = cameraDevice.getParameters();
                    cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    cameraDevice.setParameters(cameraParams);

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(appContext, getResources().getString(R.string.txt_exception_flashlight), Toast.LENGTH_SHORT).show();
                }
            }

        } else {
            if (s.equals("off")) {
                if (flashlightOn) {
                    releaseCamera();
                }
            }
        }
    }

    private void setSoundAlarm(String s) {
        // Probes the player. A null player throws NullPointerException and a released one throws
        // IllegalStateException, and either way a new player is created. This lets "on" work again
        // after an earlier "off" released it.
        try {
            alarmPlayer.isPlaying();
        } catch (NullPointerException | IllegalStateException ex) {
            alarmPlayer = MediaPlayer.create(appContext, R.raw.alarm);
        }
        if (s.equals("on")) {
            AudioManager audioMgmt = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            // Raises the music stream to its maximum volume before starting playback in a loop.
            audioMgmt.setStreamVolume(AudioManager.STREAM_MUSIC, audioMgmt.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            alarmPlayer.start();
            alarmPlayer.setLooping(true);

        } else {
            if (s.equals("off")) {
                if (alarmPlayer.isPlaying()) {
                    alarmPlayer.setLooping(false);
                    alarmPlayer.stop();
                    alarmPlayer.reset();
                    alarmPlayer.release();
                }
            }
        }
    }

    /**
     * Stores the bitmap in the device gallery and returns its content URI. insertImage returns the
     * URI as a string, or null when the insert fails. A null makes Uri.parse throw, and the catch
     * in saveAllPhotos then skips the remaining photos and the result screen.
     */
    private Uri saveBitmapToGallery(Context context, Bitmap b, String fileName) {
        ByteArrayOutputStream outstr = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, outstr);
        String url = null;
        File directory = new File(Environment.getExternalStorageDirectory() + "/Pictures");
        // mkdir creates only this last directory level.
        if (!directory.exists()) {
            directory.mkdir();
        }
        url = MediaStore.Images.Media.insertImage(context.getContentResolver(), b, fileName, null);
        return Uri.parse(url);
    }

    private void initContext() {
        // The application context is used for toasts, animations, system services and the alarm
        // player.
        appContext = getApplicationContext();
        Log.d(TAG, "Here =>" + logInfoA);
        Log.d(TAG, "Here =>" + logInfoB);
    }

    private void loadMessages() {
        takingPictureMsg = getResources().getString(R.string.takingpicture);
        uploadPictureMsg = getResources().getString(R.string.uploadpicture);
        passwordFailMsg = getResources().getString(R.string.password_fail);
        successMsg = getResources().getString(R.string.success);
    }

    /**
     * Binds the views and sets the starting layout: photo strip hidden and disabled, image-taken
     * panel gone, toggle wrapper centred and cancel button dimmed. The whole panic flow is wired
     * here as click listeners, so nothing starts until the timer background is tapped.
     */
    private void initViews() {
        View helpView = findViewById(R.id.layout_help);
        helpLayout = (FrameLayout) findViewById(R.id.layout_help);
        helpView.getBackground().setAlpha(240);
        statusText = (TextView) findViewById(R.id.tv_view_status);
        sosFirstText = (TextView) findViewById(R.id.tv_sos_first);
        sosSecondText = (TextView) findViewById(R.id.tv_sos_second);
        backButton = (ImageButton) findViewById(R.id.img_navigate_back);
        generalButton = (ImageButton) findViewById(R.id.img_panic_general);
        burglaryButton = (ImageButton) findViewById(R.id.img_panic_burglary);
        ambulanceButton = (ImageButton) findViewById(R.id.img_panic_ambulance);
        fireButton = (ImageButton) findViewById(R.id.img_panic_fire);

        panicImagesLayout = (LinearLayout) findViewById(R.id.ll_panic_images);
        panicImagesLayout.setVisibility(View.INVISIBLE);
        panicImagesLayout.setEnabled(false);

        helpBgLayout = (LinearLayout) findViewById(R.id.v_help_bg);
        fadeInAnim = AnimationUtils.loadAnimation(appContext, R.anim.fadein);
        fadeOutAnim = AnimationUtils.loadAnimation(appContext, R.anim.fadeout);
        toggleButtonLayout = (LinearLayout) findViewById(R.id.ll_toggle_button);
        toggleWrapLayout = (RelativeLayout) findViewById(R.id.rl_wrap_toggle);
        timerBgLayout = (LinearLayout) findViewById(R.id.v_timer_bg);

        setRelativeRule(toggleWrapLayout, RelativeLayout.CENTER_IN_PARENT, true);

        photoIndex = 1;
        photoView1 = (ImageView) findViewById(R.id.iv_photo_panic1);
        photoView2 = (ImageView) findViewById(R.id.iv_photo_panic2);
        photoView3 = (ImageView) findViewById(R.id.iv_photo_panic3);
        photoView4 = (ImageView) findViewById(R.id.iv_photo_panic4);

        soundToggleButton = (ImageButton) findViewById(R.id.ib_toggle_sound);

        imageTakenLayout = (LinearLayout) findViewById(R.id.ll_image_taken);
        imageTakenLayout.setVisibility(View.GONE);

        // Tapping the timer background starts the sequence. The background disables itself first
        // so a second tap cannot start a second countdown. The tap then shows the controls, moves
        // the wrapper out of the centre, enables the category buttons and builds the status and
        // countdown runnables.
        timerBgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timerBgLayout.setEnabled(false);
                sosSecondText.setVisibility(View.GONE);
                soundToggleButton.setVisibility(View.VISIBLE);
                flashToggleButton.setVisibility(View.VISIBLE);
                LinearLayout titlebar = (LinearLayout) findViewById(R.id.linear_topbar);
                titlebar.setVisibility(View.VISIBLE);
                setRelativeRule(toggleWrapLayout, RelativeLayout.CENTER_IN_PARENT, false);
                panicImagesLayout.setVisibility(View.VISIBLE);
                panicImagesLayout.setEnabled(true);
                generalButton.setOnClickListener(categoryClickListener);
                burglaryButton.setOnClickListener(categoryClickListener);
                ambulanceButton.setOnClickListener(categoryClickListener);
                fireButton.setOnClickListener(categoryClickListener);

                // Rewrites the status line with the capture or upload message and the current
                // dots, and reschedules itself every second until stopAlarm removes it. Its first
                // run comes from startAlarm while panicState is still IDLE, so that run only
                // advances the dots.
                updateStatusRunnable = new Runnable() {
                    @Override
                    public void run() {
                        String message = "";
                        if (panicState == STATE_CAPTURING) {
                            message = takingPictureMsg + " " + String.valueOf(photoIndex) + dotsSuffix;
                            statusText.setText(message);

                        } else {
                            if (panicState == STATE_UPLOADING) {
                                message = uploadPictureMsg + " " + dotsSuffix;
                                statusText.setText(message);
                            }
                        }

                        if (dotsSuffix.length() == 3) {
                            dotsSuffix = "";
                        }

                        dotsSuffix = dotsSuffix + ".";
                        // schedule on the next full second
                        long time = SystemClock.uptimeMillis();
                        // Aligns the tick to the next full second of uptime. For example, 12345
                        // gives 12345 + (1000 - 345) = 13000, and exactly 13000 gives 14000.
                        long nextUpdateTime = time + (1000 - time % 1000);
                        mainHandler.postAtTime(updateStatusRunnable, nextUpdateTime);
                    }
                };

                timeText = (TextView) findViewById(R.id.tv_help_time);
                timeText.setTypeface(null, Typeface.BOLD);

                // Runs one countdown tick: it vibrates, subtracts a second, shows the remaining
                // seconds and swaps the timer drawable. From 4000, the first call shows 3, then 2,
                // then 1, then 0, each on the next full second.
                countdownRunnable = new Runnable() {
                    @Override
                    public void run() {
                        vibrator.vibrate(500L);
                        countdownMillis = countdownMillis - 1000;
                        timeText.setText(String.valueOf(countdownMillis / 1000));
                        // At zero the counter resets to 4000 and pending ticks are removed.
                        // startAlarm then runs before takePhoto, so alarmType already reflects the
                        // flash toggle when the first capture opens the camera.
                        if (countdownMillis == 0) {
                            countdownMillis = 4000;
                            mainHandler.removeCallbacks(countdownRunnable);
                            timerBgLayout.setBackground(getResources().getDrawable(R.drawable.timer_0));
                            startAlarm();
                            // A dimmed cancel button marks that capture has begun. Ticks before
                            // zero restore full opacity.
                            cancelButton.setAlpha(0.5f);

                            takePhoto();
                        } else {
                            if (countdownMillis == 1000) {
                                timerBgLayout.setBackground(getResources().getDrawable(R.drawable.timer_1));
                            } else {
                                if (countdownMillis == 2000) {
                                    timerBgLayout.setBackground(getResources().getDrawable(R.drawable.timer_2));
                                } else {
                                    if (countdownMillis == 3000) {
                                        timerBgLayout.setBackground(getResources().getDrawable(R.drawable.timer_3));
                                    }
                                }
                            }
                            cancelButton.setAlpha(1.0f);

                            long time = SystemClock.uptimeMillis();
                            long nextUpdateTime = time + (1000 - time % 1000);
                            mainHandler.postAtTime(countdownRunnable, nextUpdateTime);
                        }
                    }
                };

                // The player and vibrator are created here, so until this tap vibrator stays null
                // and the cancel button does nothing.
                alarmPlayer = MediaPlayer.create(appContext, R.raw.alarm);
                vibrator = (Vibrator) appContext.getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(500L);
                startCountdown();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        flashToggleButton = (ImageButton) findViewById(R.id.ib_toggle_flash);
        flashToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flash toggle changes state only when the device reports a camera flash.
                // Otherwise a toast explains why.
                if (appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    toggleAlarm("Flash");
                } else {
                    Toast.makeText(PanicButtonTestActivity.this, getResources().getString(R.string.txt_device_not_equipped_camera_flash), Toast.LENGTH_SHORT).show();
                }
            }
        });

        soundToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAlarm("Sound");
            }
        });

        cancelButton = (Button) findViewById(R.id.btn_help_cancel);
        cancelButton.setAlpha(0.5f);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null vibrator means the countdown was never started, so the tap is ignored.
                if (vibrator != null) {
                    // The button is disabled first to block repeated taps while the choice is
                    // made.
                    cancelButton.setEnabled(false);
                    // While the status line holds text other than the success message, as
                    // updateStatusRunnable writes during capture and upload, the tap only
                    // re-enables the button. Otherwise the countdown is paused and the confirm
                    // dialog opens.
                    if ((statusText.getText().length() > 0) && (!statusText.getText().toString().equalsIgnoreCase(successMsg))) {
                        cancelButton.setEnabled(true);
                    } else {
                        mainHandler.removeCallbacks(countdownRunnable);
                        showConfirmDialog();
                    }
                }
            }
        });
    }

    /**
     * Stops the preview and releases the camera, then sets the field to null. Repeated calls
     * therefore do nothing, and the next capture opens a fresh instance.
     */
    private void releaseCamera() {
        if (cameraDevice != null) {

            cameraDevice.stopPreview();
            cameraDevice.release();
            cameraDevice = null;
        }
    }

    /**
     * Rotates by the given degrees with bilinear filtering. For example, 90 turns a 4000x3000
     * image into 3000x4000.
     */
    public static Bitmap rotateBitmap(Bitmap original, int orientation) {
        int width = original.getWidth();
        int height = original.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        return Bitmap.createBitmap(original, 0, 0, width, height, matrix, true);
    }

    /**
     * Handles a single photo of the four and is called again from photoDisplayRunnable for each
     * following one. Category and toggle buttons are disabled so settings cannot change during
     * capture. The actual camera work is posted to mainHandler.
     */
    private void takePhoto() {
        sosSecondText.setVisibility(View.VISIBLE);
        cancelButton.setEnabled(false);
        cancelButton.setVisibility(View.GONE);
        sosFirstText.setText(getResources().getString(R.string.sos_request_sent));
        sosSecondText.setText(getResources().getString(R.string.taking_photo) + " " + String.valueOf(photoIndex) + dotsSuffix);

        generalButton.setEnabled(false);
        burglaryButton.setEnabled(false);
        ambulanceButton.setEnabled(false);
        fireButton.setEnabled(false);
        flashToggleButton.setEnabled(false);
        soundToggleButton.setEnabled(false);
        takePhotoRunnable = new Runnable() {
            @Override
            public void run() {
                try {

                    // If Camera.open fails, for example because the camera is busy or the
                    // permission is missing, the error is logged, the alarm is stopped and the
                    // screen closes.
                    Log.d(TAG, "safe camera open: " + String.valueOf(photoIndex));
                    // Switching to CAPTURING here makes updateStatusRunnable show "taking picture
                    // N" and makes cancel taps be ignored.
                    panicState = STATE_CAPTURING;

                    // With no argument, Camera.open opens the first back-facing camera.
                    // jpegPictureCallback reads orientation for that same facing.
                    cameraDevice = Camera.open();

                    if (alarmType != 0) {
                        if (appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                            enableFlash();
                        }
                    }

                    // capture without a visible preview
                    SurfaceTexture surfaceTexture = new SurfaceTexture(0);
                    cameraDevice.setPreviewTexture(surfaceTexture);
                    cameraDevice.startPreview();

                    // Only the JPEG callback is registered. It runs later on the looper of the
                    // thread that opened the camera, which here is the main thread.
                    cameraDevice.takePicture(null, null, jpegPictureCallback);

                } catch (Exception e) {
                    Log.e(TAG, "failed to open Camera");
                    e.printStackTrace();
                    releaseCamera();
                    stopAlarm();
                    finish();
                }
            }
        };

        mainHandler.post(takePhotoRunnable);
    }

    /**
     * The short vibration is cancelled at once, which ends countdown buzzing. Running
     * updateStatusRunnable directly starts its one-second cycle. Sound starts now only if it was
     * toggled on, and an enabled flash only sets alarmType so that captures use it.
     */
    private void startAlarm() {
        vibrator.vibrate(500L);
        vibrator.cancel();
        panicActive = false;
        updateStatusRunnable.run();

        if (soundEnabled) {
            setSoundAlarm("on");
        }
        if (flashEnabled) {
            alarmType = 1;
        }
    }

    /**
     * Undoes the alarm. It hides the keyboard, stops vibration and playback, and cancels the
     * status and photo-display runnables. It releases the camera if flash was used during capture,
     * then switches off sound and torch according to the toggles.
     */
    private void stopAlarm() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        vibrator.cancel();

        if (alarmType == 1 || alarmPlayer.isPlaying()) {
            alarmPlayer.setLooping(false);
            alarmPlayer.stop();
        }

        mainHandler.removeCallbacks(updateStatusRunnable);
        cameraHandler.removeCallbacks(photoDisplayRunnable);

        if (alarmType != 0) {
            if (flashOn) {
                releaseCamera();
            }
        }

        if (soundEnabled) {
            setSoundAlarm("off");
        }
        if (flashEnabled) {
            setFlashAlarm("off");
        }
    }

    /**
     * "Init" clears both flags, "Flash" and "Sound" each flip one, and other strings change
     * nothing. Both button drawables are then redrawn from the flags. For example, tapping Sound
     * while idle sets soundEnabled and shows sound_on, but plays nothing, since panicState is
     * still 0.
     */
    private void toggleAlarm(String s) {
        Log.d(TAG, "togglealarm type: " + s);
        switch (s) {
            case "Init": {
                flashEnabled = false;
                soundEnabled = false;
                break;
            }
            case "Flash": {
                if (flashEnabled) {
                    flashEnabled = false;
                } else {
                    flashEnabled = true;
                }
                break;
            }
            case "Sound":
                if (soundEnabled) {
                    soundEnabled = false;
                } else {
                    soundEnabled = true;
                }
                break;
            default:
                break;
        }

        if (soundEnabled) {
            soundToggleButton.setBackgroundResource(R.drawable.sound_on);
            if (panicState != 0) {
                setSoundAlarm("on");
            }
        } else {
            soundToggleButton.setBackgroundResource(R.drawable.sound_off);
            if (panicState != 0) {
                setSoundAlarm("off");
            }
        }

        if (flashEnabled) {
            flashToggleButton.setBackgroundResource(R.drawable.flash_on);
            if (panicState != 0)

                setFlashAlarm("on");
        } else {
            flashToggleButton.setBackgroundResource(R.drawable.flash_off);
            if (panicState != 0) {
                setFlashAlarm("off");
            }
        }
    }

    /**
     * FLASH_MODE_ON fires the flash with the picture rather than keeping a steady torch. flashOn
     * is set before the attempt, so stopAlarm will release the camera even if setting the mode
     * failed.
     */
    private void enableFlash() {
        try {
            flashOn = true;
            cameraParams = cameraDevice.getParameters();
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            cameraDevice.setParameters(cameraParams);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(appContext, getResources().getString(R.string.txt_exception_flashlight), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inserts each of the four photos into the gallery, named by the current time to the second,
     * and collects their URIs. It then switches the screen to the photos-saved layout and starts
     * the closing countdown.
     */
    private void saveAllPhotos() {
        try {
            lastSavedName = "";
            for (int i = 0; i < photoBitmaps.length; i++) {
                currentBitmap = photoBitmaps[i];
                SimpleDateFormat sdf;
                String currentDateandTime;

                if (i == 0) {
                    sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                    currentDateandTime = sdf.format(new Date());
                } else if (i == 1) {
                    sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                    currentDateandTime = sdf.format(new Date());
                } else if (i == 2) {
                    sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                    currentDateandTime = sdf.format(new Date());
                } else {
                    sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                    currentDateandTime = sdf.format(new Date());
                }

                String fileName = currentDateandTime;
                Log.d(TAG, String.valueOf(i) + " > " + fileName);

                FileOutputStream outStream = appContext.openFileOutput(fileName, Context.MODE_PRIVATE);

                savedUris[i] = saveBitmapToGallery(appContext, currentBitmap, fileName);
                outStream.close();

            }
            cancelButton.setAlpha(1.0f);
            // Setting DONE ends capture and upload. The success message written below lets the
            // cancel button and dialog recognise the finished sequence.
            panicState = STATE_DONE;

            panicImagesLayout.setVisibility(View.GONE);

            flashToggleButton.setVisibility(View.GONE);
            soundToggleButton.setVisibility(View.GONE);
            timerBgLayout.setVisibility(View.GONE);
            imageTakenLayout.setVisibility(View.VISIBLE);
            timerBgLayout.setBackground(getResources().getDrawable(R.drawable.timer_still_alarm));
            sosFirstText.setText(getResources().getString(R.string.photos_saved_to_gallery));

            // An 11-second countdown ticking every second. onTick shows the remaining whole
            // seconds, truncated: 10998 ms shows 10.
            new CountDownTimer(11000, 1000) {
                @Override
                public final void onTick(long l) {
                    sosSecondText.setText(getResources().getString(R.string.proceed_photo_success) + " " + (int) (l * 0.001f) + dotsSuffix);
                }

                @Override
                public final void onFinish() {
                    cancelButton.setVisibility(View.INVISIBLE);
                    cancelButton.setEnabled(false);
                    panicImagesLayout.setVisibility(View.INVISIBLE);
                    panicImagesLayout.setEnabled(false);
                    sosFirstText.setText(getResources().getString(R.string.successful));
                    sosSecondText.setText(getResources().getString(R.string.turn_off_panic));
                    imageTakenLayout.setVisibility(View.GONE);
                    timerBgLayout.setEnabled(true);
                    timeText.setVisibility(View.GONE);
                    setRelativeRule(toggleWrapLayout, RelativeLayout.CENTER_IN_PARENT, true);
                    timerBgLayout.setVisibility(View.VISIBLE);
                    timerBgLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            stopAlarm();
                            finish();
                        }
                    });
                }
            }.start();

            sosSecondText.setText(getResources().getString(R.string.proceed_photo_success));
            statusText.setText(successMsg);

            for (int i = 0; i < savedUris.length; i++) {
                Log.d(TAG, savedUris[i].toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };

    Camera.PictureCallback rawPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        }
    };

    /**
     * Decodes the JPEG and rotates it by the back camera's sensor orientation, then stores it in
     * the slot for photoIndex. The camera is released before the display step runs, because the
     * next takePhoto opens it again.
     */
    Camera.PictureCallback jpegPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            cameraHandler = new Handler(Looper.getMainLooper());
            pictureData = data;
            Bitmap realImage = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
            realImage = rotateBitmap(realImage, info.orientation);
            photoBitmaps[photoIndex - 1] = realImage;
            releaseCamera();
            cameraHandler.post(photoDisplayRunnable);
        }
    };

    private Runnable countdownRunnable, photoDisplayRunnable, takePhotoRunnable;

    {
        // Shows the newest photo in its thumbnail and advances photoIndex. The next photo is
        // requested until all four exist. After the fourth (4 becomes 5), the state switches to
        // UPLOADING and this runnable is reposted, and that second run takes the photoIndex == 5
        // branch and calls saveAllPhotos.
        photoDisplayRunnable = new Runnable() {
            @Override
            public void run() {
                // all four photos taken
                if (photoIndex == 5) {
                    saveAllPhotos();
                    return;
                }

                Bitmap currentPhoto = photoBitmaps[photoIndex - 1];

                if (photoIndex == 1) {
                    photoView1.setImageBitmap(currentPhoto);
                } else if (photoIndex == 2) {
                    photoView2.setImageBitmap(currentPhoto);
                } else if (photoIndex == 3) {
                    photoView3.setImageBitmap(currentPhoto);
                } else if (photoIndex == 4) {
                    photoView4.setImageBitmap(currentPhoto);
                }

                photoIndex++;

                if (photoIndex == 5) {
                    dotsSuffix = "...";
                    String message = uploadPictureMsg + " " + dotsSuffix;
                    statusText.setText(message);
                    panicState = STATE_UPLOADING;

                    cameraHandler = new Handler(Looper.getMainLooper());
                    cameraHandler.post(photoDisplayRunnable);
                } else {
                    takePhoto();
                }
            }
        };
    }

    /**
     * Runs the first tick synchronously, so 3 appears right away. Later ticks schedule themselves.
     */
    public void startCountdown() {
        panicActive = true;
        flashOn = false;
        Log.e(TAG, String.valueOf(alarmType));
        countdownRunnable.run();
    }

    /**
     * super is not called, so the back key cannot leave the panic screen.
     */
    @Override public void onBackPressed() {
        Log.d(TAG, "Cannot be close because is panic button");
    }

    /**
     * Highlights the tapped category, resets the other three to their normal drawables and records
     * the category name.
     */
    private View.OnClickListener categoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.img_panic_general:
                	generalButton.setBackgroundResource(R.drawable.icn_panic_general_selected);
    				burglaryButton.setBackgroundResource(R.drawable.icn_panic_burglary_normal);
    				ambulanceButton.setBackgroundResource(R.drawable.icn_panic_ambulance_normal);
    				fireButton.setBackgroundResource(R.drawable.icn_panic_fire_normal);
    				alarmCategory = "GENERAL";
    		        break;
                case R.id.img_panic_burglary:
                    generalButton.setBackgroundResource(R.drawable.icn_panic_general_normal);
    				burglaryButton.setBackgroundResource(R.drawable.icn_panic_burglary_selected);
    				ambulanceButton.setBackgroundResource(R.drawable.icn_panic_ambulance_normal);
    				fireButton.setBackgroundResource(R.drawable.icn_panic_fire_normal);
    				alarmCategory = "BURGLARY";
    		        break;
                case R.id.img_panic_ambulance:
                    generalButton.setBackgroundResource(R.drawable.icn_panic_general_normal);
    				burglaryButton.setBackgroundResource(R.drawable.icn_panic_burglary_normal);
    				ambulanceButton.setBackgroundResource(R.drawable.icn_panic_ambulance_selected);
    				fireButton.setBackgroundResource(R.drawable.icn_panic_fire_normal);
    				alarmCategory = "AMBULANCE";
    		        break;
                case R.id.img_panic_fire:
                    generalButton.setBackgroundResource(R.drawable.icn_panic_general_normal);
    				burglaryButton.setBackgroundResource(R.drawable.icn_panic_burglary_normal);
    				ambulanceButton.setBackgroundResource(R.drawable.icn_panic_ambulance_normal);
    				fireButton.setBackgroundResource(R.drawable.icn_panic_fire_selected);
    				alarmCategory = "FIRE";
    		        break;
                default:
                	break;
            }
        }
    };
    
    /**
     * Views are built before the preferences are read. alarmType comes from PanicAlertType,
     * defaulting to 0 (no flash during capture).
     */
    @Override protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.fragment_panicbutton_test);
        CommonUtilities.setOrientationByScreenSize(this);
        initAll();
        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        passwordValue = loginPrefs.getString("password", "");
        settingPrefs = getSharedPreferences("SettingPrefs", Context.MODE_PRIVATE);
        alarmType = settingPrefs.getInt("PanicAlertType", 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items added shows an empty options menu.
        return true;
    }

    /**
     * Passing null removes every pending callback and message on both handlers. The camera,
     * vibration and player are released after that, so no posted runnable can use them afterwards.
     */
    @Override
    public void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        cameraHandler.removeCallbacksAndMessages(null);
        releaseCamera();
        if (vibrator != null) {
            vibrator.cancel();
        }
        if (alarmPlayer != null) {
            alarmPlayer.release();
            alarmPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is reported as handled without calling super, so default key actions are
        // skipped.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The camera is released whenever the screen pauses. The countdown is removed only outside
     * capture and upload, and onResume may post it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        pausedFlag = true;
        releaseCamera();

        Log.e(TAG, "onPause: " + pausedFlag);
        if (pausedFlag) {
            Log.d(TAG, "what Word: " + sosFirstText.getText().toString());
            if ((panicState != STATE_CAPTURING) && (panicState != STATE_UPLOADING)) {
                mainHandler.removeCallbacks(countdownRunnable);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.e(TAG, "onResume: " + pausedFlag);
        if (pausedFlag) {
            pausedFlag = false;
            // Restarts the countdown only while it is still running, that is before takePhoto
            // sets the "request sent" text and while the confirm dialog is not showing.
            if (countdownRunnable != null && panicState == STATE_IDLE
                    && !sosFirstText.getText().toString().equals(getResources().getString(R.string.sos_request_sent))
                    && (confirmDialog == null || !confirmDialog.isShowing())) {

                // The countdown continues from the stored countdownMillis rather than starting
                // over.
                mainHandler.post(countdownRunnable);
            }
        }
    }

    /**
     * initContext must run first, because initViews loads the animations with appContext.
     */
    public void initAll() {
        initContext();
        initViews();
        loadMessages();
    }
}
