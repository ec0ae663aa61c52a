/*
 * Runs a panic-button test screen: tapping the timer starts a vibrating countdown, and when it
 * reaches zero the code raises an alarm sound and/or camera flash according to a saved alert type,
 * then takes four still photos one after another with the back camera and saves them to the
 * gallery. The countdown ticks, the status-text animation and each camera open all run on
 * timerHandler. Each finished photo hands control back through a main-looper uiHandler to
 * showNextPhoto, which either schedules the next shot or saves all four. pictureIndex (1 to 5) and
 * stage carry progress between these callbacks. The cancel button only acts while the status text
 * is empty or shows the success string; it pauses the countdown and asks for confirmation before
 * stopping everything and returning to the home fragment.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PanicButtonTestFragment extends Fragment {
    public View rootView;
    public FrameLayout helpLayout;
    public LinearLayout helpBgLayout, timerLayout;

    private Context appContext;
    private SharedPreferences settingPrefs, loginPrefs;

    private Vibrator vibrator;

    private MediaPlayer alarmPlayer;
    private Camera camera;
    private Camera.Parameters cameraParams;

    private Button cancelButton;
    private Bitmap currentBitmap;
    private AlertDialog confirmDialog;
    private Animation fadeInAnim, fadeOutAnim;

    private Runnable statusTicker, countdownTask, cameraOpenTask;

    private boolean flashEnabled, alarmRunning;

    /**
     * Values stored in stage: idle before or after a failed capture, ready while photos are being
     * taken, active while they are being saved, done once all four are saved.
     */
    private final int phaseIdle = 0, phaseReady = 1, phaseActive = 2, phaseDone = 3;

    private TextView statusText, helpTimeText;

    /**
     * Read by statusTicker to pick which status message to show, and written by the camera task,
     * showNextPhoto, saveCapturedPhotos and resetCaptureStatus.
     */
    private int stage;

    /**
     * Runs the countdown, the status ticker and each camera-open task, so removing callbacks here
     * stops all of them.
     */
    private Handler timerHandler = new Handler();
    /**
     * Replaced by a fresh main-looper handler in the picture callback and in showNextPhoto;
     * cancelTimers and onDestroyView act on whichever instance this field holds at that moment.
     */
    private Handler uiHandler = new Handler();

    private byte[] pictureData = null;

    /**
     * pictureIndex is 1-based: it names the photo currently being taken, and it reaches 5 once all
     * four have been shown. alertType comes from preferences: any non-zero value turns on the
     * flash, and any value other than 1 plays the alarm sound, so 0 means sound only and 1 means
     * flash only.
     */
    private int pictureIndex, alertType = 0;
    private ImageView photoView1, photoView2, photoView3, photoView4;

    /**
     * Starts at four seconds; the first tick fires immediately and subtracts 1000, so the user
     * sees 3, 2, 1 before capture begins at 0.
     */
    private long countdownMillis = 4000L;

    private String lastSavedName, password, failText, successText;
    private String takingPictureText, uploadPictureText;
    private String debugLabelOne, debugLabelTwo;

    /**
     * Cycles ".", "..", "..." once per ticker run and is appended to the status message.
     */
    private String progressDots = "...";

    /**
     * One slot per photo, indexed by pictureIndex - 1.
     */
    private Bitmap[] capturedBitmaps = new Bitmap[4];

    private Uri[] savedUris = new Uri[4];

    /**
     * Rotates the whole bitmap about its origin with filtering; createBitmap sizes the result to
     * the rotated bounds, so a 4000x3000 image rotated by 90 comes back as 3000x4000.
     */
    public static Bitmap rotateBitmap(Bitmap original, int degrees) {
        int width = original.getWidth();
        int height = original.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(original, 0, 0, width, height, matrix, true);
    }

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {

        }
    };

    /** Handles data for raw picture */
    Camera.PictureCallback rawPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        }
    };

    /**
     * Handles data for jpeg picture
     */
    Camera.PictureCallback jpegPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The JPEG callback receives the encoded bytes, decodes them, turns them upright and
            // stores the result in the slot for the current pictureIndex.
            uiHandler = new Handler(Looper.getMainLooper());
            pictureData = data;

            Bitmap originalBitmap = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length);

            Camera.CameraInfo info = new Camera.CameraInfo();
            // The back camera's sensor orientation, such as 90 on many phones, is used as the
            // rotation angle, so the stored bitmap is upright for a portrait screen.
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
            int rotation = info.orientation;

            Bitmap rotatedBitmap = rotateBitmap(originalBitmap, rotation);
            capturedBitmaps[pictureIndex - 1] = rotatedBitmap;

            // The camera is released after every shot and reopened by scheduleCameraCapture for
            // the next one.
            releaseCamera();

            // Display and sequencing continue on the main thread through showNextPhoto.
            uiHandler.post(showNextPhoto);
        }
    };

    /**
     * Encodes the bitmap as full-quality JPEG into memory, makes sure a Pictures folder exists
     * under external storage, then inserts the bitmap into MediaStore under the given title and
     * returns the content URI string it reports, parsed as a Uri.
     */
    private Uri saveBitmapToGallery(Context context, Bitmap bitmap, String fileName) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        File wallpaperDirectory = new File(Environment.getExternalStorageDirectory() + "/Pictures");
        if(!wallpaperDirectory.exists()){
            wallpaperDirectory.mkdir();
        }
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, fileName, null);
        return Uri.parse(path);
    }

    /**
     * Drives the sequence after each shot: it shows photo N in its ImageView, advances
     * pictureIndex and opens the camera for the next shot. After the fourth shot it switches to
     * the upload message and reposts itself, so the next run sees pictureIndex 5 and saves.
     */
    Runnable showNextPhoto = new Runnable() {
        @Override
        public void run() {
            // Index 5 is reached only through the self-post after the fourth photo.
            if (pictureIndex == 5){
                saveCapturedPhotos();
                return;
            }

            Bitmap currentBitmap = capturedBitmaps[pictureIndex - 1];

            if (pictureIndex == 1)
                photoView1.setImageBitmap(currentBitmap);
            else if (pictureIndex == 2)
                photoView2.setImageBitmap(currentBitmap);
            else if (pictureIndex == 3)
                photoView3.setImageBitmap(currentBitmap);
            else if (pictureIndex == 4)
                photoView4.setImageBitmap(currentBitmap);

            pictureIndex++;

            // Resets the dots so the upload message starts from "..." before the ticker cycles it
            // again.
            if (pictureIndex == 5){
                progressDots = "...";
                String progressMsg = uploadPictureText + " " + progressDots;
                statusText.setText(progressMsg);
                stage = phaseActive;
                uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(showNextPhoto);
                return;
            }

            scheduleCameraCapture();
        }
    };

    private void initContext() {
        appContext = getActivity().getApplicationContext();
        Log.d("Sam", "Here =>" + debugLabelOne);
        Log.d("Sam", "Here =>" + debugLabelTwo);
    }

    private void loadStrings(){
        takingPictureText = getActivity().getResources().getString(R.string.takingpicture);
        uploadPictureText = getActivity().getResources().getString(R.string.uploadpicture);
        failText = getActivity().getResources().getString(R.string.password_fail);
        successText = getActivity().getResources().getString(R.string.success);
    }

    /**
     * Looks up the views, loads the fade animations and wires the timer tap that builds and starts
     * the countdown, plus the cancel button that pauses it.
     */
    private void bindViews(){
        View viewHelp = rootView.findViewById(R.id.layout_help);

        helpLayout = (FrameLayout)(rootView.findViewById(R.id.layout_help));

        // Alpha 240 out of 255 leaves the help background slightly see-through.
        viewHelp.getBackground().setAlpha(240);
        statusText = (TextView)rootView.findViewById(R.id.tv_view_status);

        helpBgLayout = (LinearLayout)rootView.findViewById(R.id.v_help_bg);
        fadeInAnim = AnimationUtils.loadAnimation(appContext, R.anim.fadein);
        fadeOutAnim = AnimationUtils.loadAnimation(appContext, R.anim.fadeout);

        timerLayout = (LinearLayout)rootView.findViewById(R.id.v_timer_bg);

        // Each visit starts the photo sequence at the first slot.
        pictureIndex = 1;
        photoView1 = (ImageView) rootView.findViewById(R.id.imageView1);
        photoView2 = (ImageView) rootView.findViewById(R.id.imageView2);
        photoView3 = (ImageView) rootView.findViewById(R.id.imageView3);
        photoView4 = (ImageView) rootView.findViewById(R.id.imageView4);

        timerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the timer stops a second tap from creating another set of runnables
                // and starting another countdown.
                timerLayout.setEnabled(false);
                LinearLayout topBarLinear = (LinearLayout)rootView.findViewById(R.id.linear_topbar);
                topBarLinear.setVisibility(View.VISIBLE);

                // Animates the status text with trailing dots once per second
                statusTicker = new Runnable() {
                    @Override
                    public void run() {
                        // The status shows the photo number while taking pictures and the upload
                        // message while saving; in the idle and done phases the text is left as is
                        // while the dots keep cycling.
                        if (stage == phaseReady) {
                            statusText.setText(takingPictureText + " " + String.valueOf(pictureIndex) + progressDots);
                        } else if (stage == phaseActive) {
                            statusText.setText(uploadPictureText + " " + progressDots);
                        }


                        // From "..." it goes to "" and then gets one dot, so the cycle runs ".",
                        // "..", "...", ".".
                        if (progressDots.length() == 3)
                            progressDots = "";

                        progressDots += ".";


                        // Schedule on the next whole second
                        long nextTs = SystemClock.uptimeMillis(), delta = 1000L - (nextTs % 1000L);
                        // Example: an uptime of 12345 ms gives a delta of 655, so the next run is
                        // at 13000; an uptime of exactly 12000 gives a delta of 1000, so it runs
                        // at 13000.
                        nextTs += delta;

                        timerHandler.postAtTime(statusTicker, nextTs);
                    }
                };

                helpTimeText = (TextView)rootView.findViewById(R.id.tv_help_time);
                helpTimeText.setTypeface(null, Typeface.BOLD);

                // Each tick vibrates, counts down one second, shows the remaining whole seconds,
                // swaps the timer image and re-posts itself at the next whole second until the
                // count hits zero.
                countdownTask = new Runnable() {
                    @Override
                    public void run() {
                        vibrator.vibrate(500L);

                        countdownMillis -= 1000L;

                        helpTimeText.setText(String.valueOf(countdownMillis / 1000L));

                        // At zero the count is reset for a later run, the alarm and status ticker
                        // start, the cancel button is dimmed, and the first photo is scheduled.
                        if (countdownMillis == 0L){
                            countdownMillis = 4000L;
                            timerHandler.removeCallbacks(countdownTask);
                            timerLayout.setBackground(getResources().getDrawable(R.drawable.timer_0));
                            stopAlarm();
                            cancelButton.setAlpha(0.5f);
                            scheduleCameraCapture();
                        } else {
                            if (countdownMillis == 1000L)
                                timerLayout.setBackground(getResources().getDrawable(R.drawable.timer_1));
                            else if (countdownMillis == 2000L)
                                timerLayout.setBackground(getResources().getDrawable(R.drawable.timer_2));
                            else if (countdownMillis == 3000L)
                                timerLayout.setBackground(getResources().getDrawable(R.drawable.timer_3));

                            cancelButton.setAlpha(1f);

                            // Same whole-second alignment as the status ticker, so both tick on
                            // shared boundaries.
                            long nextTs = SystemClock.uptimeMillis(), delta = 1000L - (nextTs % 1000L);
                            nextTs += delta;

                            timerHandler.postAtTime(countdownTask, nextTs);
                        }
                    }
                };

                // The player and vibrator are created only on the first tap; the cancel button
                // checks vibrator for null to ignore presses made before the countdown starts.
                alarmPlayer = MediaPlayer.create(appContext, R.raw.alarm);
                vibrator = (Vibrator)appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(500L);
                // The countdown can only start after the runnables above exist, because
                // startCountdown runs countdownTask directly.
                startCountdown();
            }
        });

        cancelButton = (Button)rootView.findViewById(R.id.btn_help_cancel);
        cancelButton.setAlpha(0.5f);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vibrator != null){
                    cancelButton.setEnabled(false);

                    // A non-empty status that is not the success text means photos are being taken
                    // or saved, so cancelling is refused and the button is re-enabled.
                    if (statusText.getText().length() > 0 && !statusText.getText().toString().equalsIgnoreCase(successText)){
                        cancelButton.setEnabled(true);
                        return;
                    }

                    if (statusText.getText().toString().equalsIgnoreCase(successText)) {

                    }
                    // The countdown is paused while the confirmation dialog is up; the dialog
                    // either resumes it or stops everything.
                    timerHandler.removeCallbacks(countdownTask);

                    showConfirmDialog();
                }
            }
        });
    }

    /**
     * Builds a custom non-cancelable confirmation dialog over the paused countdown: the negative
     * button resumes the countdown and the positive button stops all activity and navigates home.
     */
    private void showConfirmDialog() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common_confirm, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        ImageView icon = (ImageView) dialogView.findViewById(R.id.img_icon);
        TextView description = (TextView) dialogView.findViewById(R.id.tv_confirm_desc);
        Button btnPositive = (Button) dialogView.findViewById(R.id.btn_positive);
        Button btnNegative = (Button) dialogView.findViewById(R.id.btn_negative);
        LinearLayout mLayout=(LinearLayout) dialogView.findViewById(R.id.ll_root);

        // The rounded dialog and button backgrounds are applied only on API 21 and above.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            mLayout.setBackgroundResource(R.drawable.common_dialog);
            btnPositive.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnNegative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }
        icon.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.icon_alert));
        description.setText(getString(R.string.proceed_turning_off_panic));
        confirmDialog = builder.create();
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        confirmDialog.show();

        confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Resumes by posting countdownTask, which runs a tick right away, unless the
                // status already shows success.
                if (!statusText.getText().toString().equalsIgnoreCase(successText) && (statusText.getText().length() > 0 || stage != phaseReady || stage != phaseActive)){
                    timerHandler.post(countdownTask);
                }
                cancelButton.setEnabled(true);
                confirmDialog.dismiss();
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same resume rule as the cancel listener: anything except the success status
                // re-posts countdownTask, continuing from the remaining seconds.
                if (!statusText.getText().toString().equalsIgnoreCase(successText) && (statusText.getText().length() > 0 || stage != phaseReady || stage != phaseActive)){
                    timerHandler.post(countdownTask);
                }
                cancelButton.setEnabled(true);
                confirmDialog.dismiss();
            }
        });

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is reset so a new countdown would start from four seconds again.
                countdownMillis = 4000L;

                cancelTimers();

                confirmDialog.dismiss();

                // Selects the first bottom-navigation tab and replaces the container with the
                // residence home fragment, so this screen leaves the back stack.
                CommonUtilities.bottomNavigation.setCurrentItem(0);
                ResidenceHomeBottomMenuFragment fragment = new ResidenceHomeBottomMenuFragment();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
            }
        });

    }

    /**
     * Stops the preview and releases the camera. Clearing the field makes repeat calls from
     * onPause, onDestroyView and the capture path do nothing.
     */
    private void releaseCamera(){
        if (camera != null){
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Posts one shot's work to timerHandler: open the default camera, turn on the flash if the
     * alert type asks for it, start a preview on an off-screen texture and take a JPEG picture
     * that comes back in jpegPictureCallback.
     */
    private void scheduleCameraCapture() {
        cameraOpenTask = new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("safe camera open", String.valueOf(pictureIndex));

                    stage = phaseReady;
                    Camera oldCam;
                    oldCam = camera;
                    // Camera.open() returns the first back-facing camera, matching the back-camera
                    // orientation used to rotate the result.
                    camera = Camera.open();

                    // Flash is applied only when the alert type is non-zero and the device reports
                    // a flash.
                    if (alertType != 0 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                        enableFlash();
                    }

                    // Dummy preview surface so a picture can be taken without a visible preview
                    SurfaceTexture st = new SurfaceTexture(0);
                    camera.setPreviewTexture(st);
                    camera.startPreview();
                    camera.takePicture(null, null, jpegPictureCallback);
                } catch (Exception ex) {
                    Log.e(getString(R.string.app_name), "failed to open Camera");
                    ex.printStackTrace();
                    // On any failure the camera is freed and the status returns to idle, so the
                    // sequence stops at the current photo.
                    releaseCamera();
                    resetCaptureStatus();
                }
            }
        };

        timerHandler.post(cameraOpenTask);
    }

    /**
     * Ends the countdown vibration, starts the status ticker, and unless the alert type is 1
     * raises the music stream to its maximum and loops the alarm sound.
     */
    private void stopAlarm(){
        vibrator.vibrate(500L);
        vibrator.cancel();

        alarmRunning = false;

        // Running the ticker once shows the first status right away and sets it repeating on whole
        // seconds.
        statusTicker.run();

        if (alertType != 1){
            AudioManager audioManager = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
            alarmPlayer.start();
            alarmPlayer.setLooping(true);
        }
    }

    /**
     * Stops everything the countdown and capture started: vibration, the looping alarm (only when
     * it could have been started), the status ticker, pending photo display and, for flash modes,
     * the camera.
     */
    private void cancelTimers(){
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        vibrator.cancel();

        if (alertType != 1) {

            if (alarmPlayer.isPlaying()) {
                alarmPlayer.setLooping(false);
                alarmPlayer.stop();
            }
        }

        timerHandler.removeCallbacks(statusTicker);
        uiHandler.removeCallbacks(showNextPhoto);

        // Release the camera if the flash was turned on
        if (alertType != 0){
            if (flashEnabled) {
                releaseCamera();
            }

        }
    }

    /**
     * Sets flashEnabled before touching the camera, so cancelTimers knows to release it even if
     * applying the flash mode fails and only a toast is shown.
     */
    private void enableFlash(){
        try {
            flashEnabled = true;
            cameraParams = camera.getParameters();
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            camera.setParameters(cameraParams);
        } catch (Exception ex){
            ex.printStackTrace();
            Toast.makeText(appContext, getResources().getString(R.string.txt_exception_flashlight), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes all four captured bitmaps to the gallery, records their URIs, then marks the run done
     * with the success text; any exception sends the screen back to idle.
     */
    private void saveCapturedPhotos(){

        try {

            String fileName = "";
            lastSavedName = "";
            // The name is the current time with one-second resolution, in the same format on every
            // branch, so photos saved within the same second share a name.
            for (int i = 0; i < capturedBitmaps.length; i++) {
                currentBitmap = capturedBitmaps[i];
                SimpleDateFormat sdf;

                if (i == 0) {
                    sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                    fileName = sdf.format(new Date());
                } else if (i == 1) {
                    sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                    fileName = sdf.format(new Date());
                } else if (i == 2) {
                    sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                    fileName = sdf.format(new Date());
                } else {
                    sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                    fileName = sdf.format(new Date());
                }
                Log.d("Sam", String.valueOf(i) + " > " + fileName);
                // A private app file with the same name is opened and closed around the gallery
                // insert without writing any data to it.
                FileOutputStream fos = appContext.openFileOutput(fileName, Context.MODE_PRIVATE);

                savedUris[i] = saveBitmapToGallery(appContext, currentBitmap, fileName);

                fos.close();
            }
            cancelButton.setAlpha(1f);

            stage = phaseDone;
            // The success text is what re-enables cancelling and stops the dialog from resuming
            // the countdown.
            statusText.setText(successText);

            for (int i = 0; i < savedUris.length; i++) {
                Log.d("Sam", savedUris[i].toString());
            }
        } catch (Exception ex){
            ex.printStackTrace();
            resetCaptureStatus();
        }
    }

    /**
     * Returns to idle after a failure: stops the ticker, clears the status so cancelling is
     * allowed again and restores the cancel button's opacity.
     */
    private void resetCaptureStatus() {
        timerHandler.removeCallbacks(statusTicker);
        stage = phaseIdle;
        statusText.setText("");
        cancelButton.setAlpha(1f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_panicbutton_test, container, false);

        setupView();

        // The stored password and the panic alert type are read after setupView, so the click
        // handlers read alertType only when the countdown runs.
        loginPrefs = getActivity().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);

        password = loginPrefs.getString("password", "");

        settingPrefs = getActivity().getSharedPreferences("SettingPrefs", Context.MODE_PRIVATE);
        alertType = settingPrefs.getInt("PanicAlertType", 0);


        ImageButton imgBack = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);
        imgBack.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Passing null removes every pending runnable on both handlers, so no countdown tick,
        // ticker or camera task runs after the views are gone.
        timerHandler.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacksAndMessages(null);
        if (vibrator != null)
            vibrator.cancel();
        if (alarmPlayer != null && alarmPlayer.isPlaying()) {
            alarmPlayer.setLooping(false);
            alarmPlayer.stop();
        }
        releaseCamera();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The camera is freed whenever the fragment pauses, even in the middle of a shot.
        releaseCamera();
        Log.e("onPause", "enter");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.e("onResume", "enter");
    }

    /**
     * Resets the flash flag for this run and runs the first tick at once; later ticks follow on
     * whole-second boundaries.
     */
    public void startCountdown() {
        alarmRunning = true;
        flashEnabled = false;

        Log.e("sam", String.valueOf(alertType));

        countdownTask.run();

    }

    /**
     * The order matters: initContext sets the application context that bindViews uses to load the
     * animations.
     */
    public void setupView() {
        initContext();
        bindViews();
        loadStrings();
    }
}
