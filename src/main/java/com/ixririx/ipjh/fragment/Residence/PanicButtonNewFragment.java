/*
 * Runs a panic alert on one screen through the phases held in 'phase': countdown, photo capture,
 * photo preview with an upload countdown, uploading and finished. onCreateView reads settings and
 * calls init, which must set up the session, views, strings and Runnables before
 * checkPermissionsAndStart can start the countdown, because the Runnables use views and fields
 * that the earlier steps assign. Five member Handler and Runnable pairs run the timed work, and
 * several re-post themselves each second until a shared field such as countingDown or panicId
 * changes, so the location listener, the countdown and the network tasks meet without calling one
 * another. Four AsyncTask classes post to the project web service and write into the fragment's
 * shared request, response, success and panicId fields. Photo capture chains itself through
 * pictureCallback, savePhotoToStorage and scheduleNextPhoto until four attempts are made or a
 * cancel is pending.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/*
Panic screen: counts down from 3, then sends a panic alert with the current location ('sendPanicAlert'), turns on the
chosen alarm sound and/or flash and takes up to 4 photos with the camera. The photos are saved to the gallery and
uploaded ('uploadEmergencyPhotos') after a countdown, unless the user picks which photos to upload or skips the upload.
Turning off the panic calls 'stopPanicAlert' and returns to the home menu.
 */
public class PanicButtonNewFragment extends Fragment{
    public View rootView;
    public FrameLayout helpLayout;
    public LinearLayout helpBackground;
    public LinearLayout timerBackground;
    private Context context;

    private SessionManager sessionManager;
    private SharedPreferences loginPrefs;
    private SharedPreferences settingPrefs;
    private String password;
    /**
     * 1-based number of the current capture attempt. initViews sets it to 1 and scheduleNextPhoto
     * raises it up to 4. Failed attempts count too, because the error paths also call
     * scheduleNextPhoto.
     */
    private int photoIndex;
    /**
     * Open only between Camera.open in openCameraAndCapture and releaseCamera, and null otherwise.
     * setFlash works on this instance, so flash can only be applied while a shot is in progress.
     */
    private Camera camera;
    private Parameters cameraParameters;

    //view related objects
    private LinearLayout descriptionLayout, statusLayout, timerLayout, previewLayout, turnOffLayout;
    private RelativeLayout currentStatusLayout, selectedPhotoLayout1, selectedPhotoLayout2, selectedPhotoLayout3, selectedPhotoLayout4;
    private RelativeLayout photoLayout1, photoLayout2, photoLayout3, photoLayout4;
    private LinearLayout cancelUploadLayout, uploadSkipLayout;
    private TextView alertStatusText, currentStatusText, loadingDotsText, helpTimeText;
    private ImageButton flashButton, soundButton, turnOffButton;
    private Button cancelUploadButton, uploadButton, skipButton, helpCancelButton;
    private ImageView photoView1, photoView2, photoView3, photoView4;
    private Animation fadeInAnimation, fadeOutAnimation;

    /**
     * Kept as strings and "0" until the first fix. sendAlertTask and gpsTask read these fields
     * when they run, not when they are posted, so the server gets the latest known fix.
     */
    private String latitude = "0", longitude = "0";
    /**
     * Encoded as 0 sound only, 1 flash only, 2 both and 3 neither (see toggleAlertOption).
     * initViews replaces the value read in onCreateView.
     */
    private int alertType = 0;
    /**
     * countdownSeconds goes back to 3 after a finished countdown or a confirmed turn-off.
     * uploadCountdownSeconds goes back to 10 when the upload fires or the automatic upload is
     * cancelled.
     */
    private int countdownSeconds = 3, uploadCountdownSeconds = 10;
    /**
     * Holds one of the five phase constants below. showCancelDialog, resumeAfterCancel and
     * toggleAlertOption branch on it.
     */
    private int phase = 0;
    //state flag
    private final int phaseCountdown = 0, phaseCapturing = 1, phasePhotosReady = 2, phaseUploading = 3, phaseDone = 4;

    /**
     * Filled from the session in initSession and sent as sToken with every request.
     */
    private String token = "";
    private String placeholderText = "";
    /**
     * response, request, success and dataArray are overwritten by whichever AsyncTask ran its
     * background step last. Each onPostExecute reads success and response from these fields.
     */
    HashMap<String, Object> response;
    RequestParams request = new RequestParams();
    Boolean success;
    JSONArray dataArray;
    /**
     * Stays 0 until sendPushAlert parses iPanicId. gpsTask and the location listener treat 0 as
     * "sendPanicAlert has not answered yet".
     */
    private int panicId = 0;

    //strings and UI
    private String takingPhotoMessage, photosSavedMessage, uploadPictureMessage, selectPhotoMessage, photosUploadedMessage;
    private String successMessage, passwordFailMessage, turnOffPanicMessage, sosRequestSentMessage;
    private AlertDialog progressDialog, confirmDialog;
    /**
     * Static, and assigned again with each upload dialog, where it is reset to 0 of 100.
     */
    public static ProgressBar uploadProgressBar;
    private Vibrator vibrator;
    private boolean panicIdle;
    /**
     * panicStarted lets stopAllAlerts send stopPanicAlert and stops startCountdown from running
     * again. cancelPending is set while the cancel dialog is open during capture, and
     * scheduleNextPhoto posts nothing while it is set. countdownStarted stops the repeated calls
     * from onResume from restarting the countdown.
     */
    boolean panicStarted = false, paused = false, cancelPending = false, countdownStarted = false;
    /**
     * Starts at three dots, so the first dotsTask run wraps it to a single dot.
     */
    private String loadingDots = "...";

    //photo data
    private ArrayList<Bitmap> capturedBitmaps = new ArrayList<>();
    /**
     * Gallery Uris in capture order, one for each photo that was inserted into MediaStore.
     */
    private ArrayList<Uri> savedUris = new ArrayList<>();
    /**
     * Maps a 0-based photo position to its gallery Uri. It stays empty unless the user cancels the
     * automatic upload.
     */
    private HashMap<Integer, Uri> selectedUris = new HashMap<>();

    //timing
    boolean countingDown = false, uploadTicking = false, locationFound = false;
    /**
     * True from sendPushAlert.onPreExecute until a successful response, and it stays true across
     * retries.
     */
    boolean alertSending = false;
    Handler alertHandler = new Handler();
    Runnable sendAlertTask = null;
    Handler countdownHandler = new Handler();
    Runnable countdownTask = null;
    Handler dotsHandler = new Handler();
    Runnable dotsTask = null;
    Handler uploadHandler = new Handler();
    Runnable uploadTask = null;
    Handler gpsHandler = new Handler();
    Runnable gpsTask = null;
    LocationManager locationManager;
    private LocationListener activeLocationListener;
    /**
     * These are the codes 0, 1 and 2 of toggleAlertOption's encoding, where 0 means sound only, 1
     * flash only and 2 both. Code 3, neither, has no constant.
     */
    private final int modeOff = 0, modeSound = 1, modeFlash = 2;

    /**
     * Set once flash mode is applied to the open camera. releaseCamera clears it, so every new
     * camera opening must apply flash again.
     */
    private boolean torchOn;
    /**
     * Set on API 23 and up from checkLocationSettings. checkPermissionsAndStart does not start the
     * countdown while it is false.
     */
    private boolean locationEnabled = false;
    /**
     * Derived from alertType in toggleAlertOption, and read by startPanic, openCameraAndCapture
     * and stopAllAlerts.
     */
    boolean soundEnabled = false, flashEnabled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_panicbutton_new, container, false);
        resetFlags();

        loginPrefs = getActivity().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        password = loginPrefs.getString("password", "");
        settingPrefs = getActivity().getSharedPreferences("SettingPrefs", Context.MODE_PRIVATE); //alert type
        // initViews later replaces this value with the "init" call to toggleAlertOption.
        alertType = settingPrefs.getInt("PanicAlertType", modeOff);
        // settingPrefs must be set before init, because initViews writes the alert type through
        // it.
        init();

        return rootView;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();

        // Removes pending posts of each member Runnable, so none of them runs against a destroyed
        // view.
        alertHandler.removeCallbacks(sendAlertTask);
        gpsHandler.removeCallbacks(gpsTask);
        countdownHandler.removeCallbacks(countdownTask);
        // Cleared so that a later view of this fragment can start the countdown again.
        countdownStarted = false;
        uploadHandler.removeCallbacks(uploadTask);
        dotsHandler.removeCallbacks(dotsTask);
        // Unregisters the one listener that requestLocation registered last.
        if (locationManager != null && activeLocationListener != null) {
            locationManager.removeUpdates(activeLocationListener);
        }
        if (mp != null) {
            mp.release();
            mp = null;
        }
        releaseCamera();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Marks that the next onResume must redo the permission and location checks, for example
        // after the system permission dialog or the location settings screen.
        paused = true;
        Log.e("onPause","enter");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Stores each answer in a static CommonUtilities flag that checkPermissionsAndStart reads
        // later. Nothing restarts here; the check runs again in onResume.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //Permission granted (camera permission)
                    CommonUtilities.isCameraPermissionGranted = true;
                } else { //permission denied
                    CommonUtilities.isCameraPermissionGranted = false;
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //Permission granted (storage permission)
                    CommonUtilities.isStoragePermissionGranted = true;
                } else { //permission denied
                    CommonUtilities.isStoragePermissionGranted = false;
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //Permission granted (location permission)
                    // The location answer is stored in isProfileLoaded, which
                    // checkPermissionsAndStart treats as the location permission flag.
                    CommonUtilities.isProfileLoaded = true;
                } else { //permission denied
                    CommonUtilities.isProfileLoaded = false;
                }
                break;
            }

            default: {//do nothing
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a resume that follows a pause runs the checks again. The first resume after
        // onCreateView skips them because init has already run them.
        if(paused) {
            paused = false;
            checkPermissionsAndStart();
        }
        Log.e("onResume","enter");
    }

    public void resetFlags() {
        panicIdle = true;
        torchOn = false;
    }

    public void startCountdown() {
        // Repeat calls from onResume return here once a countdown or panic is under way.
        if (panicStarted || countdownStarted) {
            return;
        }
        countdownStarted = true;
        // The first tick comes one second after this call.
        countdownHandler.postDelayed(countdownTask, 1000);
    }

    public void init() {
        // Order matters: initViews needs the context from initSession, and initRunnables must
        // create the tasks before checkPermissionsAndStart posts them through requestLocation and
        // startCountdown.
        initSession();
        initViews();
        loadStrings();
        initRunnables();
        checkPermissionsAndStart();
    }

    //starts the countdown once camera, storage and location are available
    private void checkPermissionsAndStart() {
        // On API 23 and up, each request method sets its flag when the permission is already held,
        // and otherwise shows the request. The countdown starts only when the camera flag, the
        // storage flag and the location settings all pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestCameraPermission();
            requestStoragePermission();
            requestLocationPermission();
            // Location settings are checked only once location permission is known.
            // checkLocationSettings goes on to requestLocation, which registers for updates.
            if (CommonUtilities.isProfileLoaded) {
                locationEnabled = checkLocationSettings();
            }
            if (!CommonUtilities.isCameraPermissionGranted || !CommonUtilities.isStoragePermissionGranted || !locationEnabled) {
                return;
            }
        } else {
            // Below API 23 permissions are granted at install. The location check result is
            // ignored here and the countdown starts at once.
            checkLocationSettings();
        }
        startCountdown();
    }

    private void initSession() {
        context = getActivity().getApplicationContext();
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
    }

    private void loadStrings() {
        sosRequestSentMessage = getActivity().getResources().getString(R.string.sos_request_sent);
        takingPhotoMessage = getActivity().getResources().getString(R.string.taking_photo);
        photosSavedMessage = getActivity().getResources().getString(R.string.photos_saved_to_gallery);
        uploadPictureMessage = getActivity().getResources().getString(R.string.uploadpicture);
        selectPhotoMessage = getActivity().getResources().getString(R.string.select_photo_to_upload);
        photosUploadedMessage = getActivity().getResources().getString(R.string.photos_uploaded_and_sent);
        turnOffPanicMessage = getActivity().getResources().getString(R.string.turn_off_panic);
        passwordFailMessage = getActivity().getResources().getString(R.string.password_fail);
        successMessage = getActivity().getResources().getString(R.string.success);
    }

    private void initRunnables() {//initialise task for start panic
        // If the fragment is not attached, all five tasks stay null. Each task re-posts itself on
        // its own Handler, and removeCallbacks with the same object stops it.
        if (isAdded()) {
            dotsTask = new Runnable() {//loading dots
                @Override
                public void run() {
                    // Cycles the text ".", "..", "..." every 500 ms. At three dots it starts over
                    // from one.
                    if (loadingDots.length() == 3) {
                        loadingDots = "";
                    }
                    loadingDots += ".";
                    loadingDotsText.setText(loadingDots);
                    dotsHandler.postDelayed(dotsTask, 500);
                }
            };

            countdownTask = new Runnable() {//new countdown action
                @Override
                public void run() {
                    countingDown = false;
                    // Each tick vibrates for 500 ms.
                    vibrator.vibrate(500);

                    // From 3 the ticks show 2, 1 and 0. The fourth tick makes it -1.
                    countdownSeconds--;
                    if (countdownSeconds >= 0) {
                        helpTimeText.setText(String.valueOf(countdownSeconds));
                        // Picks the drawable named timer_ plus the number. getIdentifier gives 0
                        // when no such drawable exists.
                        int resourceId = getResources().getIdentifier("timer_" + countdownSeconds, "drawable", getActivity().getPackageName());
                        timerBackground.setBackgroundResource(resourceId);
                    }
                    // At -1 it resets to 3 for a later countdown and starts the panic, about four
                    // seconds after startCountdown.
                    if (countdownSeconds == -1) {
                        countdownSeconds = 3;
                        countdownHandler.removeCallbacks(countdownTask);
                        startPanic();
                    } else {
                        countdownHandler.postDelayed(countdownTask, 1000);
                    }
                }
            };

            sendAlertTask = new Runnable() {
                @Override
                public void run() {
                    // Waits for startPanic to set countingDown. The alert then carries the
                    // coordinates held at that moment.
                    if(countingDown) {//ready to send alert
                        new sendPushAlert(latitude, longitude).execute();
                        // removeCallbacks also drops a second pending copy that the location
                        // listener may have posted. So one run starts one sendPanicAlert.
                        alertHandler.removeCallbacks(sendAlertTask);//stop the runnable
                    }else{//check again in a second
                        alertHandler.postDelayed(this, 1000);
                    }
                }
            };

            gpsTask = new Runnable() {
                @Override
                public void run() {
                    // Polls each second until sendPushAlert has stored a panicId, since the
                    // location update must name the panic.
                    if(panicId == 0){//retrieve panicId from sosAlert first
                        gpsHandler.postDelayed(this, 1000);
                    }else{
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_update_gps_location), Toast.LENGTH_SHORT).show();
                        new updateGPSLocation(latitude, longitude).execute();
                        gpsHandler.removeCallbacks(gpsTask);
                    }
                }
            };

            uploadTask = new Runnable() {//upload countdown action
                @Override
                public void run() {
                    uploadTicking = false;
                    // From 10 the ticks show 9 down to 0, so the upload starts about ten seconds
                    // after showCapturedPhotos.
                    uploadCountdownSeconds--;
                    String desc = getString(R.string.photo_will_be_uploaded_in);
                    // The string resource holds a "[seconds]" placeholder that is swapped for the
                    // count.
                    String countdown = desc.replace("[seconds]", String.valueOf(uploadCountdownSeconds));
                    currentStatusText.setText(countdown);

                    // This automatic path runs only while selectedUris is empty, so
                    // UploadEmergencyPhotos sends every saved photo.
                    if (uploadCountdownSeconds == 0) {
                        uploadCountdownSeconds = 10;
                        uploadHandler.removeCallbacks(uploadTask);
                        uploadPhotos();
                    } else {
                        uploadHandler.postDelayed(uploadTask, 1000);
                    }
                }
            };
        }
    }

    private void initViews() {
        View backColor = rootView.findViewById(R.id.layout_help);
        helpLayout = rootView.findViewById(R.id.layout_help);
        // setAlpha takes 0 to 255, so 240 leaves the background nearly opaque.
        backColor.getBackground().setAlpha(240);

        helpBackground = rootView.findViewById(R.id.v_help_bg);

        descriptionLayout = rootView.findViewById(R.id.ll_description);
        statusLayout = rootView.findViewById(R.id.ll_status);
        alertStatusText = rootView.findViewById(R.id.tv_alert_status);
        currentStatusLayout = rootView.findViewById(R.id.rl_current_status);
        currentStatusText = rootView.findViewById(R.id.tv_current_status);
        loadingDotsText = rootView.findViewById(R.id.tv_loading_dots);
        timerLayout = rootView.findViewById(R.id.ll_timer);
        previewLayout = rootView.findViewById(R.id.ll_preview);
        turnOffLayout = rootView.findViewById(R.id.ll_turn_off);

        //photoLayout
        photoLayout1 = rootView.findViewById(R.id.rl_photo1);
        photoLayout2 = rootView.findViewById(R.id.rl_photo2);
        photoLayout3 = rootView.findViewById(R.id.rl_photo3);
        photoLayout4 = rootView.findViewById(R.id.rl_photo4);

        // The first capture attempt is numbered 1, and scheduleNextPhoto counts up from here.
        photoIndex = 1;
        photoView1 = rootView.findViewById(R.id.iv_photo1);
        photoView2 = rootView.findViewById(R.id.iv_photo2);
        photoView3 = rootView.findViewById(R.id.iv_photo3);
        photoView4 = rootView.findViewById(R.id.iv_photo4);

        selectedPhotoLayout1 = rootView.findViewById(R.id.rl_photo_selected1);
        selectedPhotoLayout2 = rootView.findViewById(R.id.rl_photo_selected2);
        selectedPhotoLayout3 = rootView.findViewById(R.id.rl_photo_selected3);
        selectedPhotoLayout4 = rootView.findViewById(R.id.rl_photo_selected4);

        cancelUploadLayout = rootView.findViewById(R.id.ll_cancel_upload);
        uploadSkipLayout = rootView.findViewById(R.id.ll_upload_skip);

        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fadein); //animation
        fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fadeout);

        timerBackground = rootView.findViewById(R.id.v_timer_bg);
        // At start only the timer is shown. The preview and turn-off rows appear in later phases.
        timerLayout.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.GONE);
        turnOffLayout.setVisibility(View.GONE);

        helpTimeText = rootView.findViewById(R.id.tv_help_time);
        helpTimeText.setTypeface(null, Typeface.BOLD);//set help countdown text
        flashButton = rootView.findViewById(R.id.ib_toggle_flash);
        flashButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //Check if the device camera has flash or not
                if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    alertType = toggleAlertOption(alertType, "flash");
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_device_not_equipped_camera_flash), Toast.LENGTH_SHORT).show();
                }
            }
        });

        soundButton = rootView.findViewById(R.id.ib_toggle_sound);
        soundButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                alertType = toggleAlertOption(alertType, "sound");
            }
        });
        // Passing 3 (modeOff + 3) shows both buttons as off, and 3 is also written to
        // "PanicAlertType". The 'alertType' field is set to the same value.
        alertType = toggleAlertOption(modeOff + 3, "init");//start with sound and flash off

        helpCancelButton = rootView.findViewById(R.id.btn_help_cancel);
        helpCancelButton.setOnClickListener(new View.OnClickListener() {//cancel panic
            @Override
            public void onClick(View view) {
                showCancelDialog();
            }
        });

        cancelUploadButton = rootView.findViewById(R.id.btn_cancel_upload);
        cancelUploadButton.setOnClickListener(new View.OnClickListener() {//cancel upload
            @Override
            public void onClick(View view) {
                // Stops the automatic upload and the dots, and resets the counter to 10.
                uploadHandler.removeCallbacks(uploadTask);
                dotsHandler.removeCallbacks(dotsTask);
                loadingDotsText.setVisibility(View.GONE);
                uploadCountdownSeconds = 10;
                currentStatusText.setText(selectPhotoMessage);

                // Pre-selects every saved photo: each overlay named rl_photo_selectedN is shown
                // and its Uri is stored under key N-1. Uploading without changes therefore sends
                // them all.
                int totalCapturedPhotos = savedUris.size();
                for(int index = 1; index <= totalCapturedPhotos; index++){
                    int selectedLayoutId = getResources().getIdentifier("rl_photo_selected" + index, "id", getActivity().getPackageName());
                    if(selectedLayoutId != 0) {
                        RelativeLayout selectedLayout = rootView.findViewById(selectedLayoutId);
                        selectedLayout.setVisibility(View.VISIBLE);
                    }

                    selectedUris.put(index - 1, savedUris.get(index - 1));
                }

                // Each tile's tag pairs its 1-based index with its overlay id. One listener class
                // then serves all tiles by reading the tag.
                for(int index = 1; index <= savedUris.size(); index++){
                    int photoLayoutId = getResources().getIdentifier("rl_photo" + index, "id", getActivity().getPackageName());

                    if(photoLayoutId != 0) {
                        RelativeLayout photoLayout = rootView.findViewById(photoLayoutId);
                        photoLayout.setTag(new int[]{index, getResources().getIdentifier("rl_photo_selected" + index, "id", getActivity().getPackageName())});

                        photoLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int[] indexPair = (int[]) view.getTag();
                                int imageIndex = indexPair[0];
                                int selectedLayoutId = indexPair[1];
                                // Converts to the 0-based key used by selectedUris and savedUris.
                                // For example, tile 2 maps to key 1.
                                imageIndex--;
                                RelativeLayout selectedLayout = rootView.findViewById(selectedLayoutId);

                                // A tap on a selected tile hides its overlay and drops its key. A
                                // tap on an unselected tile shows the overlay and adds it back.
                                if (selectedUris.containsKey(imageIndex)) {//is deselected
                                    selectedLayout.setVisibility(View.GONE);
                                    selectedUris.remove(imageIndex);
                                } else {//is checked
                                    selectedLayout.setVisibility(View.VISIBLE);
                                    selectedUris.put(imageIndex, savedUris.get(imageIndex));
                                }
                            }
                        });
                    }
                }

                // Swaps the cancel row for the upload and skip row.
                uploadSkipLayout.setVisibility(View.VISIBLE);
                cancelUploadLayout.setVisibility(View.GONE);
            }
        });

        uploadButton = rootView.findViewById(R.id.btn_upload);
        uploadButton.setOnClickListener(new View.OnClickListener() {//upload the selected photos to server
            @Override
            public void onClick(View view) {
                // An empty selection is refused here, because UploadEmergencyPhotos would treat it
                // as "send every saved photo".
                if(selectedUris.isEmpty()) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_photo_upload), Toast.LENGTH_LONG).show();
                } else {
                    uploadPhotos();
                }
            }
        });

        skipButton = rootView.findViewById(R.id.btn_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {//skip the upload
            @Override
            public void onClick(View view) {
                // Goes to the finished state with the skipped text and uploads nothing. The panic
                // stays active until turn-off is confirmed.
                showFinishedState(true);
            }
        });

        turnOffButton = rootView.findViewById(R.id.ib_turn_off);
        turnOffButton.setOnClickListener(new View.OnClickListener() {//turn off panic and return to main menu
            @Override
            public void onClick(View view) {
                showCancelDialog();
            }
        });

        // Used by the countdown ticks, startPanic and stopAllAlerts.
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Sends sendPanicAlert with the coordinates given to the constructor and stores the returned
     * iPanicId in the fragment's panicId.
     */
    private class sendPushAlert extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action = "sendPanicAlert";
        private final String latitude, longitude;

        sendPushAlert(String latitude, String longitude){
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // While this is true, a new fix in the location listener goes to gpsTask instead of
            // posting the alert again.
            alertSending = true;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Replaces the fragment's shared request object before filling it.
            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sLatitude", latitude);
            request.put("sLongitude", longitude);

            response = webService.invokeProjectService(request);

            // parseBoolean is true only for the text "true", ignoring case. Any other value, such
            // as "1", counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());

            if (success) {
                try {
                    // The panic id is taken from the first object of the data array.
                    dataArray = new JSONArray(response.get("data").toString());
                    JSONObject dataObject = dataArray.getJSONObject(0);
                    panicId = dataObject.getInt("iPanicId");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("PanicButtonNewFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("PanicButtonNewFragment", "Couldn't get any data from the url.Retrying");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Once the fragment is detached, the result is dropped and there is no retry.
            if (isAdded()) {
                if (success) { //request success
                    alertSending = false;
                } else { //request failed, retry again with the latest location
                    // Retries at once with no delay and with the fragment's current coordinates,
                    // so a fix that arrived meanwhile is used. It repeats until a success or until
                    // the fragment is detached.
                    new sendPushAlert(PanicButtonNewFragment.this.latitude, PanicButtonNewFragment.this.longitude).execute();//POST latitude, longitude parameters
                }
            }
        }
    }

    /**
     * Sends stopPanicAlert for the panicId given to the constructor. This is 0 when sendPanicAlert
     * had not answered by then.
     */
    private class stopPushAlert extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action = "stopPanicAlert";
        private final int panicId;

        stopPushAlert(int panicId){
            this.panicId = panicId;
        }

        @Override
        protected Void doInBackground(Void... params) {

            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iPanicId", panicId);

            response = webService.invokeProjectService(request);

            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Sends updtGPSLocation with the coordinates given to the constructor and the fragment's
     * panicId as it stands when the background step runs.
     */
    private class updateGPSLocation extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action = "updtGPSLocation";
        private final String latitude, longitude;

        updateGPSLocation(String latitude, String longitude){
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iPanicId", panicId);

            request.put("sLatitude", latitude);
            request.put("sLongitude", longitude);

            response = webService.invokeProjectService(request);

            success = Boolean.parseBoolean(response.get("success").toString());

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    private void showCancelDialog() {
        // Removing the tick pauses the countdown and keeps countdownSeconds, so a resume carries
        // on from the same number.
        if(phase == phaseCountdown) {//pause the countdown
            countdownHandler.removeCallbacks(countdownTask);
        }
        // A shot in progress is not interrupted. The pending flag makes the next scheduleNextPhoto
        // post nothing, so the chain halts after the current photo. In later phases nothing is
        // paused, and the upload countdown keeps running behind the dialog.
        if(phase == phaseCapturing){//stop the photo capturing
            cancelPending = true;
        }

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View dialogView = layoutInflater.inflate(R.layout.dialog_common_confirm, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        // Back presses and outside taps do not dismiss the dialog, so the cancel listener below
        // runs only on a programmatic cancel.
        dialogBuilder.setCancelable(false);

        ImageView iconImage = dialogView.findViewById(R.id.img_icon);
        TextView descriptionText = dialogView.findViewById(R.id.tv_confirm_desc);
        Button positiveButton = dialogView.findViewById(R.id.btn_positive);
        Button negativeButton = dialogView.findViewById(R.id.btn_negative);
        LinearLayout dialogLayout = dialogView.findViewById(R.id.ll_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialogLayout.setBackgroundResource(R.drawable.common_dialog);
            positiveButton.setBackgroundResource(R.drawable.common_dialog_button_right);
            negativeButton.setBackgroundResource(R.drawable.common_dialog_button_left);
        }
        iconImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_alert));

        String description;
        // Once photos are ready, the SOS has already gone out, so the text also mentions
        // cancelling it.
        if(phase == phaseCountdown || phase == phaseCapturing) {
            description = getString(R.string.proceed_turning_off_panic);
        }else{
            description = getString(R.string.proceed_turning_off_panic_and_cancel_sos);
        }
        descriptionText.setText(description);

        confirmDialog = dialogBuilder.create();
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(phase == phaseCountdown){
                    countdownHandler.removeCallbacks(countdownTask);
                }

                // Reset so the next countdown starts from 3.
                countdownSeconds = 3;
                stopAllAlerts();
                confirmDialog.dismiss();
                // Selects the first bottom navigation item and replaces this fragment with the
                // home menu, which destroys this view and runs onDestroyView.
                CommonUtilities.bottomNavigation.setCurrentItem(0);
                Fragment fragment = new ResidenceHomeBottomMenuFragment();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
                phase = phaseCountdown;
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resumeAfterCancel();
            }
        });

        confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resumeAfterCancel();
            }
        });
    }

    private void resumeAfterCancel() {//continue where the panic was paused
        // Re-posts the tick one second later. For example, paused while 2 was shown, the next tick
        // shows 1.
        if(phase == phaseCountdown){
            countdownHandler.postDelayed(countdownTask, 1000);
        }
        // The pending flag may have stopped a scheduleNextPhoto call, so the chain is restarted
        // here after the flag is cleared.
        if(phase == phaseCapturing){
            cancelPending = false;
            scheduleNextPhoto();
        }
        confirmDialog.dismiss();
    }

    private void stopAllAlerts(){
        // Keeps the soft keyboard hidden.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // stopPanicAlert is sent only after startPanic. A cancel during the countdown reaches the
        // server with nothing.
        if(panicStarted) {
            new stopPushAlert(panicId).execute();
        }

        vibrator.cancel();
        // setSound and setFlash run only for the outputs the current alert type turned on.
        if(soundEnabled){
            setSound("off");
        }

        if(flashEnabled){
            setFlash("off");
        }
    }

    //alert types: 0 sound only, 1 flash only, 2 sound and flash, 3 none
    private int toggleAlertOption(int alertType, String alertOption){
        // A sound tap flips sound on or off: 0 and 3 swap, 1 and 2 swap. A flash tap flips flash:
        // 0 and 2 swap, 1 and 3 swap. For example, from 3 a flash tap gives 1, then a sound tap
        // gives 2, which is both.
        switch(alertOption){
            case "sound": {
                switch (alertType) {
                    case modeOff:
                        alertType = 3;//0 -> 3 (turn off sound and flash)
                        break;
                    case modeSound:
                        alertType = modeFlash;//1 -> 2 (turn on sound and flash)
                        break;
                    case modeFlash:
                        alertType = modeSound;//2 -> 1 (turn on flash only)
                        break;
                    case 3:
                        alertType = modeOff;//3 -> 0 (turn on sound only)
                        break;
                }
                break;
            }
            case "flash":{
                switch (alertType) {
                    case modeOff:
                        alertType = modeFlash;//0 -> 2 (turn on sound and flash)
                        break;
                    case modeSound:
                        alertType = 3;//1 -> 3 (turn off sound and flash)
                        break;
                    case modeFlash:
                        alertType = modeOff;//2 -> 0 (turn on sound only)
                        break;
                    case 3:
                        alertType = modeSound;//3 -> 1 (turn on flash only)
                        break;
                }
                break;
            }
            default:{//init
                //keep the given alert type
                break;
            }
        }

        // Turns the code into the two output flags. A value outside 0 to 3 leaves both flags as
        // they were.
        switch (alertType) {
                case modeOff:
                    soundEnabled = true;
                    flashEnabled = false;
                    break;
                case modeSound:
                    soundEnabled = false;
                    flashEnabled = true;
                    break;
                case modeFlash:
                    soundEnabled = true;
                    flashEnabled = true;
                    break;
                case 3:
                    soundEnabled = false;
                    flashEnabled = false;
                    break;
        }

        if(soundEnabled){
            soundButton.setBackgroundResource(R.drawable.sound_on);
            // During the countdown only the button images change, and startPanic and
            // openCameraAndCapture apply the flags later. In any other phase the change takes
            // effect at once.
            if(phase != phaseCountdown) {//not in countdown
                setSound("on");
            }
        }else{
            soundButton.setBackgroundResource(R.drawable.sound_off);
            if(phase != phaseCountdown) {//not in countdown
                setSound("off");
            }
        }

        if(flashEnabled){
            flashButton.setBackgroundResource(R.drawable.flash_on);
            if(phase != phaseCountdown) {
                // Between shots 'camera' is null, so setFlash ends in its catch and shows the
                // flashlight error toast.
                setFlash("on");
            }
        }else{
            flashButton.setBackgroundResource(R.drawable.flash_off);
            if(phase != phaseCountdown) {
                setFlash("off");
            }
        }

        // Stores the code with apply, which writes in the background.
        settingPrefs.edit().putInt("PanicAlertType", alertType).apply();
        return alertType;
    }

    private void uploadPhotos() {//make an API call to upload photos
        new UploadEmergencyPhotos().execute();
    }

    private class UploadEmergencyPhotos extends AsyncTask<Void, Integer, Void> {
        WebService webService = new WebService();
        int panicId = 0;
        ArrayList<Uri> photoUris = new ArrayList<>();

        /**
         * Copies panicId and the photo list when constructed. The list is every saved photo when
         * nothing is selected, and the selected photos otherwise.
         */
        UploadEmergencyPhotos() {
            panicId = PanicButtonNewFragment.this.panicId;

            if(selectedUris.isEmpty()){
                photoUris = savedUris;
            }else{
                photoUris.addAll(selectedUris.values());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // From here the cancel dialog shows the text that also mentions cancelling the SOS.
            phase = phaseUploading;
            //start uploading dialog
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View dialogView = layoutInflater.inflate(R.layout.dialog_common_progress, null);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setView(dialogView);
            dialogBuilder.setCancelable(false);

            TextView descText = dialogView.findViewById(R.id.tv_progress_desc);
            descText.setText(getString(R.string.photos_uploading_do_not_interrupt));
            LinearLayout dialogLayout = dialogView.findViewById(R.id.ll_root);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dialogLayout.setBackgroundResource(R.drawable.common_dialog);
            }
            // Resets the static progress bar to 0 out of 100.
            uploadProgressBar = dialogView.findViewById(R.id.pb_horizontal);
            uploadProgressBar.setMax(100);
            uploadProgressBar.setProgress(0);

            progressDialog = dialogBuilder.create();
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            request = new RequestParams();
            request.put("sRequestType", "POST");
            request.put("sAction", "uploadEmergencyPhotos");
            request.put("sToken", token);
            request.put("iPanicId", panicId);

            // Photos go out as emergencyPhoto1, emergencyPhoto2 and so on, in list order.
            int imageIndex = 1;
            for(Uri photoUri: photoUris){
                try {
                    // The path is "" when the MediaStore query returns no cursor.
                    String filePath = PanicButtonNewFragment.getFilePathFromUri(PanicButtonNewFragment.this.getActivity(), photoUri);
                    // A missing file throws here. That photo is skipped, but the numbering still
                    // advances: a missing second photo leaves a gap between emergencyPhoto1 and
                    // emergencyPhoto3.
                    request.put("emergencyPhoto" + imageIndex, new File(filePath));
                } catch (FileNotFoundException e) {
                    Log.d("PanicButtonNewFragment", "FileNotFoundException: ");
                    e.printStackTrace();
                }
                imageIndex++;
            }

            response = webService.invokeProjectService(request);

            success = Boolean.parseBoolean(response.get("success").toString());
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            Log.d("jdoe", "Progress=" + progress[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // On success the finished state shows the uploaded text. On failure the server's
            // "error" text is shown in a dialog and the phase stays uploading.
            if (isAdded()) {
                if (success) {
                    progressDialog.dismiss();
                    showFinishedState(false);
                } else {
                    progressDialog.dismiss();
                    String error = String.valueOf(response.get("error").toString());
                    CommonUtilities.showMessageDialog(getActivity(), error, false);
                }
            }
        }
    }

    /**
     * Reached after a skip, after a run with no photo captured, and after a successful upload.
     */
    private void showFinishedState(boolean skipped){//when skipped and uploaded
        phase = phaseDone;
        // Stops the loading dots.
        dotsHandler.removeCallbacks(dotsTask);
        loadingDotsText.setVisibility(View.GONE);
        if(skipped){//skipped or no photo
            alertStatusText.setText(turnOffPanicMessage);
            currentStatusText.setText("");
            currentStatusLayout.setVisibility(View.INVISIBLE);
        }else{//photos uploaded
            alertStatusText.setText(photosUploadedMessage);
            currentStatusText.setText(turnOffPanicMessage);
            currentStatusLayout.setVisibility(View.VISIBLE);
        }
        turnOffLayout.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.GONE);
        timerLayout.setVisibility(View.GONE);
    }

    private void startPanic() {
        // Runs when the countdown reaches -1. It moves the screen from the description to the
        // status view.
        alertStatusText.setText(sosRequestSentMessage); //update status text
        statusLayout.setVisibility(View.VISIBLE);
        descriptionLayout.setVisibility(View.GONE);

        vibrator.vibrate(500);
        vibrator.cancel();

        panicIdle = false;
        panicStarted = true;
        // Releases sendAlertTask, which has been waiting on this flag.
        countingDown = true;
        dotsHandler.post(dotsTask);//animated loading dot text

        // The flags were set by toggleAlertOption. During the countdown they only changed the
        // buttons.
        if(soundEnabled){
            setSound("on");//turn on alarm sound
        }

        openCameraAndCapture();//flash also turned on if flashEnabled
    }

    private void openCameraAndCapture() {
        try {
            // The cancel dialog now sets cancelPending instead of pausing a tick.
            phase = phaseCapturing;

            String cameraMsg = takingPhotoMessage + " " + String.valueOf(photoIndex);
            Log.d("safe camera open", String.valueOf(photoIndex));

            //open default backcamera
            currentStatusText.setText(cameraMsg);
            // Camera.open returns the first back-facing camera, or null when there is none. A null
            // here makes the next calls throw into the catch below.
            camera = Camera.open();

            // Flash must be applied on every opening, because releaseCamera after the previous
            // shot cleared torchOn.
            if(flashEnabled){
                setFlash("on");
            }

            // Preview must be running before takePicture works. An offscreen texture lets it run
            // without a visible view.
            SurfaceTexture surfaceTexture = new SurfaceTexture(0);
            camera.setPreviewTexture(surfaceTexture);
            camera.startPreview();
            // Only the JPEG callback is given, so pictureCallback receives compressed bytes.
            camera.takePicture(null, null, pictureCallback);

        } catch (Exception e) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_cant_connect_camera), Toast.LENGTH_SHORT).show();
            Log.e(getString(R.string.app_name), "failed to open Camera");
            e.printStackTrace();

            //when camera is unavailable
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    scheduleNextPhoto();
                }
            }, 1000);
        }
    }

    private void scheduleNextPhoto(){
        // While a cancel is pending nothing is posted. resumeAfterCancel calls this method again
        // later.
        if(!cancelPending) {//user didn't choose to turn it off
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // Trace: photo 1 is taken, then index 2, 3 and 4 follow one second apart.
                    // After the fourth, index is 4 and the preview or finished state follows.
                    if (photoIndex < 4) {//keep taking photo
                        photoIndex += 1;
                        openCameraAndCapture();//wait for 1 second after capturing the photo before taking another photo
                    } else if(photoIndex == 4){//photo limit reached, activate on timer
                        // capturedBitmaps is checked, not savedUris, so a photo that decoded but
                        // failed to save still leads to the preview.
                        int capturedPhotoCount = capturedBitmaps.size();

                        if(capturedPhotoCount > 0){//have photo
                            showCapturedPhotos(capturedPhotoCount);
                        }else{//no photo
                            showFinishedState(true);
                        }
                    }
                }
            }, 1000);
        }
    }

    private void showCapturedPhotos(int numberOfPhoto){
        phase = phasePhotosReady;
        // Fills the views named iv_photo1 to iv_photoN, one for each captured photo.
        for(int index = 0; index < numberOfPhoto; index++) {
            // After the fragment is detached, the views are left as they are.
            if (getActivity() != null) {
                Bitmap photo = capturedBitmaps.get(index);
                int photoViewId = getResources().getIdentifier("iv_photo" + (index + 1), "id", getActivity().getPackageName());
                if(photoViewId != 0) {
                    ImageView photoView = rootView.findViewById(photoViewId);
                    photoView.setImageBitmap(photo);
                }
            }
        }

        alertStatusText.setText(photosSavedMessage);
        // The first upload tick comes one second later.
        uploadHandler.postDelayed(uploadTask, 1000);
        previewLayout.setVisibility(View.VISIBLE);
        timerLayout.setVisibility(View.GONE);
        turnOffLayout.setVisibility(View.GONE);

        cancelUploadLayout.setVisibility(View.VISIBLE);
        uploadSkipLayout.setVisibility(View.GONE);
    }

    /**
     * Rotates about the origin, and createBitmap shifts the result back into view with filtering.
     * For example, 90 degrees turns a 4000x3000 photo into 3000x4000.
     */
    public static Bitmap rotateBitmap(Bitmap source, int angle) {
        int w = source.getWidth();
        int h = source.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
    }

    ShutterCallback shutterCallback = new ShutterCallback() {

        @Override
        public void onShutter() {
        }
    };

    PictureCallback rawPictureCallback = new PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        }
    };

    PictureCallback pictureCallback = new PictureCallback() {

        @Override
        public void onPictureTaken(final byte[] data, final Camera camera) {
            try {
                // Decodes the JPEG bytes from takePicture into a full-size bitmap.
                Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);

                //Camera portrait mode fix
                android.hardware.Camera.CameraInfo info =
                        new android.hardware.Camera.CameraInfo();
                // The rotation comes from the orientation reported for camera id 0. It is the
                // clockwise angle, in degrees, that makes the image upright in the screen's
                // natural orientation.
                android.hardware.Camera.getCameraInfo(0, info);
                photo = rotateBitmap(photo, info.orientation);
                capturedBitmaps.add(photo);

                // Released before saving, so the next openCameraAndCapture can open the camera
                // again. This also clears torchOn.
                releaseCamera();

                //save photo to the gallery
                if(photoIndex <= 4){//not yet photo limit
                    savePhotoToStorage(photo);
                }
            } catch (Exception e) {
                Log.e("PanicButtonNewFragment", "Error :" + e.getMessage());
                releaseCamera();
                scheduleNextPhoto();
            }
        }
    };

    private void savePhotoToStorage(Bitmap photo){
        Uri photoUri;
        // Photos taken within the same second get the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String filename = timeStamp;
        FileOutputStream outputStream;

        try {
            // Creates an empty private file with that name, and the stream is only closed. The
            // photo itself goes to the gallery below.
            outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            photoUri = saveBitmapToGallery(context, photo, filename);
            savedUris.add(photoUri);
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Schedules the next attempt whether or not the save succeeded.
        scheduleNextPhoto();
    }

    private void setFlash(String status) {//param: on/off
        // FLASH_MODE_ON fires the flash when a picture is taken. The torchOn check stops it from
        // being applied twice to the same open camera.
        if(status.equals("on")){
            if(!torchOn){//flash light is not turned on
                try {
                    cameraParameters = camera.getParameters();
                    cameraParameters.setFlashMode(Parameters.FLASH_MODE_ON);
                    camera.setParameters(cameraParameters);
                    torchOn = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, getResources().getString(R.string.txt_exception_flashlight), Toast.LENGTH_SHORT).show();
                }
            }
        }else if (status.equals("off")){
            // Turning the flash off releases the whole camera, which also ends any preview in
            // progress.
            if(torchOn) {
                releaseCamera();
            }
        }
    }

    private MediaPlayer mp;
    private void setSound(String status){
        try {
            // isPlaying is used as a probe. It throws NullPointerException before the first use
            // and IllegalStateException after release, and either case creates a new player.
            mp.isPlaying();
        } catch(NullPointerException | IllegalStateException e) {
            mp = MediaPlayer.create(context, R.raw.alarm);
        }

        if (status.equals("on")) {//turn alarm on
            AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));//max music volume
            // Raises the music stream to its maximum. Flag 0 shows no volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

            mp.start();//start alarm sound
            mp.setLooping(true);//loop it
        }else if(status.equals("off")){
            // A player that is not playing is left untouched. One that is playing is stopped and
            // released, so the next call creates a new player.
            if(mp.isPlaying()) {
                mp.setLooping(false);
                mp.stop();

                mp.reset();
                mp.release();
            }
        }
    }

    private void releaseCamera(){
        // Does nothing when no camera is open, so repeated calls from the callbacks, setFlash and
        // onDestroyView do no harm.
        if (camera != null){
            camera.stopPreview();
            camera.release();
            camera = null;
            torchOn = false;
        }
    }

    private Uri saveBitmapToGallery(Context inContext, Bitmap bitmap, String fName) {//add to gallery directly
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // Makes sure the Pictures folder exists on external storage. mkdir creates only this last
        // level.
        String path = Environment.getExternalStorageDirectory() + "/Pictures";

        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdir();
        }
        // insertImage writes the bitmap to MediaStore and returns its content Uri as a string, or
        // null on failure. Uri.parse throws on null.
        return Uri.parse(MediaStore.Images.Media.insertImage(inContext.getContentResolver(), bitmap, fName, null));
    }

    public static String getFilePathFromUri(Context context, Uri contentUri) {
        // Returns "" when the query gives no cursor or throws NullPointerException.
        String filePath= "";
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);

            if (cursor != null) {
                // Reads the DATA column of the first row, which holds the file path.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                filePath = cursor.getString(column_index);
                cursor.close();
            }
        }catch (NullPointerException ex){
            Log.d("PanicButtonNewFragment","context is null");
        }
        return filePath;
    }

    private boolean checkLocationSettings(){
        // Stores the manager in the field that requestLocation and onDestroyView use.
        locationManager = (LocationManager) PanicButtonNewFragment.this.getActivity().getSystemService(Context.LOCATION_SERVICE);
        // This local shadows the field, and its value is what gets returned. It stays true when no
        // LocationManager is available.
        boolean locationEnabled = true;

        if(locationManager != null) {
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // On KitKat and up with GPS off, the check fails: a toast gives the reason and the
            // location settings screen opens. Coming back triggers the recheck in onResume.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !gpsEnabled) {
                String msg = "";
                locationEnabled = false;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        int locationMode = android.provider.Settings.Secure.getInt(PanicButtonNewFragment.this.getActivity().getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE);

                        // Off asks for GPS to be turned on. Battery saving and sensors only ask
                        // for high accuracy mode.
                        switch (locationMode) {
                            case android.provider.Settings.Secure.LOCATION_MODE_OFF:// Off
                                msg = getResources().getString(R.string.txt_turn_on_GPS);
                                break;
                            case android.provider.Settings.Secure.LOCATION_MODE_BATTERY_SAVING:// Power saving
                                msg = getResources().getString(R.string.txt_choose_high_accuracy_mode);
                                break;
                            case android.provider.Settings.Secure.LOCATION_MODE_SENSORS_ONLY:// Device
                                msg = getResources().getString(R.string.txt_choose_high_accuracy_mode);
                                break;
                        }
                    } else {
                        String locationProviders = android.provider.Settings.Secure.getString(PanicButtonNewFragment.this.getActivity().getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                        locationEnabled = !TextUtils.isEmpty(locationProviders);
                        msg = getResources().getString(R.string.txt_turn_on_GPS_and_High_accuracy_mode);
                    }
                } catch (android.provider.Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                // The message is empty when the mode matches no case or the setting cannot be
                // read.
                Toast.makeText(PanicButtonNewFragment.this.getActivity(), msg, Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } else {
                // Below KitKat the field is set directly, since checkPermissionsAndStart ignores
                // the return value there.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                    this.locationEnabled = true;
                }
                // With GPS on, the location fix and the alert flow start right away.
                requestLocation();
            }
        }

        return  locationEnabled;
    }

    /**
     * Request codes 0, 1 and 2 match the cases in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 0;
    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog shows only after an earlier denial. Its Retry button requests
            // again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(),
                    Manifest.permission.CAMERA)) {//show  message this function is required
                showPermissionRationale(getString(R.string.camera_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{Manifest.permission.CAMERA},
                                        MY_PERMISSIONS_REQUEST_CAMERA);
                            }
                        });
            } else {//without any reason
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);
            }
        } else {//permission granted
            // Already granted, so no dialog appears and the flag is set at once.
            CommonUtilities.isCameraPermissionGranted = true;
        }
    }

    /**
     * The answer for this request is kept in isProfileLoaded.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 2;
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this.getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {//show  message this function is required
                showPermissionRationale(getString(R.string.fine_location_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        });
            } else {//without any reason
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
        }else{//permission granted
            // Already granted, so the location flag is set without asking.
            CommonUtilities.isProfileLoaded = true;
        }
    }

    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 1;
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(PanicButtonNewFragment.this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {//show  message this function is required
                showPermissionRationale(getString(R.string.write_storage_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_STORAGE);
                            }
                        });
            } else {//without any reason
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_STORAGE);
            }
        } else {//permission granted
            // Already granted, so the storage flag is set without asking.
            CommonUtilities.isStoragePermissionGranted = true;
        }

    }

    private void requestLocation() {
        // Cleared so the next fix counts as the first one.
        locationFound = false;
        if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {//show  message this function is required
                showPermissionRationale(getString(R.string.fine_location_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        });
            } else {//without any reason
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            }
        } else {//permission granted, proceed the following statement
            // Marks location permission as granted for checkPermissionsAndStart.
            CommonUtilities.isProfileLoaded = true;

            LocationListener locationListener = new locationListener();
            activeLocationListener = locationListener;
            Criteria criteria = new Criteria();
            // Asks for the enabled provider that best fits fine accuracy, with no altitude or
            // bearing needed, cost allowed and any power use.
            criteria.setAccuracy(Criteria.ACCURACY_FINE);//fine accuracy
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
            String bestProvider = locationManager.getBestProvider(criteria, true);

            // Register the listener with the Location Manager to receive location updates
            locationManager.requestLocationUpdates(bestProvider, 5000, 10, locationListener);

            Location lastKnownLocation  = locationManager.getLastKnownLocation(bestProvider);
            if(lastKnownLocation != null){//refresh once location is found
                // Handles the cached fix at once. The listener posts the alert and then
                // unregisters itself.
                locationListener.onLocationChanged(lastKnownLocation);
                // the call above unregistered the listener, so register again for the fresh fix
                locationManager.requestLocationUpdates(bestProvider, 5000, 10, locationListener);
            }else{
                Log.d("PanicButtonNewFragment", "Location not available");
                alertHandler.post(sendAlertTask);//send sosAlert with the current (default) latitude and longitude
                // Also listens on the GPS provider directly.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationListener);
            }
        }
    }

    private class locationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // Stored as decimal strings, the form in which the requests send them.
            latitude = location.getLatitude() + "";
            longitude = location.getLongitude() + "";
            Log.d("jdoe", "Latitude=" + latitude + ",Longitude=" + longitude);

            // First fix while no alert request is in flight: before panicId is known it posts
            // sendAlertTask, which still waits for the countdown to end. After that it updates the
            // server right away.
            if(!locationFound && !alertSending) {//first location and not sending sosAlert
                locationFound = true;

                if(panicId == 0) {//api sendPanicAlert is not consumed yet
                    alertHandler.post(sendAlertTask);//send sosAlert to backend
                }else{//api sendPanicAlert is consumed already, update location to backend
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_update_gps_location), Toast.LENGTH_SHORT).show();
                    new updateGPSLocation(latitude, longitude).execute();
                }
            }else{//location found or sending sosAlert by api, update location at the backend
                // For any other fix, gpsTask sends it once panicId is known. For example, a fix
                // that arrives while the first alert request is in flight is sent as a location
                // update after the answer comes.
                gpsHandler.postDelayed(gpsTask, 1000);
            }

            // Unregisters after each fix, so each registration delivers a single location.
            locationManager.removeUpdates(this);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
            Log.d("PanicButtonNewFragment", "Enabled provider " + provider);
        }

        public void onProviderDisabled(String provider) {
            Log.d("PanicButtonNewFragment", "Disabled provider " + provider);
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        //this function will appear when permission is rejected before
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton("I'm sure", null)
                .setNegativeButton("Retry", listener)
                .create()
                .show();
    }
}
