/*
 * Runs an emergency alert screen: after a short countdown it sounds an alarm, takes four still
 * photos with the camera, sends an alert with the device position to the project web service, and
 * uploads the photos against the alert id the service returns. Permission and GPS checks in
 * requestPermissions gate startPanicFeature, which loads the session token, builds the views and
 * handlers, and starts the countdown. Location fixes, the alert request, GPS updates and the photo
 * upload run on separate Handler loops and AsyncTasks that share fragment fields. panicId stays 0
 * until the alert request succeeds, and the GPS-update and upload loops poll every second until it
 * is set. The cancel button resets the alarm and capture, sends a stop request if an alert went
 * out, and returns to the home fragment.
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
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.location.Criteria;
import android.location.GpsStatus;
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
import android.os.Looper;
import android.os.SystemClock;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class PanicButtonFragment extends Fragment {


    // For sending emergency public alert
    private String sendAction = "sendPanicAlert";
    private String stopAction = "stopPanicAlert";

    /**
     * Values for alertType, read from the "PanicAlertType" preference. startAlarm, resetPanic and
     * takePicture compare against them to decide whether the looping alarm sound and the camera
     * flash are used.
     */
    private final int alertTypeNone = 0;
    private final int alertTypeSound = 1;
    private final int alertTypeVibrate = 2;
    private final int alertTypeBoth = 3;

    /**
     * Kept as strings and read at the moment each request task is built. Until the first fix
     * arrives, an alert is sent with both set to "0".
     */
    private String latitude = "0";
    private String longitude = "0";

    private Handler mainHandler = new Handler();
    /**
     * Replaced with a main-looper Handler inside the picture callbacks, so the removeCallbacks
     * calls in resetPanic and onDestroyView act on whichever instance last posted photoTask.
     */
    private Handler cameraHandler = new Handler();
    private byte[] pictureData = null;


    private TextView timerText;
    private TextView statusText;
    private Button cancelButton;

    /**
     * Stays alertTypeNone until onCreateView reads the preference. That read comes after
     * requestPermissions, but the value is first needed only when the countdown ends.
     */
    private int alertType = alertTypeNone;
    /**
     * Countdown in milliseconds, lowered by 1000 per tick. From 4000 the ticks show 3, 2 and 1,
     * and the fourth tick reaches 0 and fires the alarm, so the alert starts about three seconds
     * after startPanic. It is reset to 4000 on firing and on cancel.
     */
    private long countdownMillis = 4000;

    private MediaPlayer alarmPlayer;
    private Camera camera;
    private Camera.Parameters cameraParameters;
    private boolean flashOn;

    private String savedPassword, sessionToken = "", pendingText = "";
    private Vibrator vibrator;
    private boolean panicRunning;
    public View rootView;

    private Animation fadeInAnimation, fadeOutAnimation;
    private Context context;

    // DB
    private SessionManager sessionManager;
    private SharedPreferences loginPreferences;
    private SharedPreferences settingPreferences;

    private String takingPictureText, uploadPictureText;
    private String failMessage, successMessage;
    /**
     * The one params instance shared by every request task in this fragment. The tasks that follow
     * the alert replace it with a fresh instance before putting their own keys.
     */
    RequestParams requestParams = new RequestParams(); // Declare parameters sent for invoke API Class
    /**
     * Shared by every request task. Each doInBackground writes these on a worker thread, and
     * onPostExecute reads them back on the main thread; overlapping tasks overwrite each other's
     * result.
     */
    HashMap<String, Object> responseMap; // Declare hashmap to receive data from web service invoke API Class
    Boolean requestSucceeded; // Declare boolean for checking if the request succeeded

    // Private Variables
    JSONArray panicData;
    /**
     * 0 means no alert id has come back yet. sendPushAlert sets it from the service response, and
     * the location, GPS-update and upload loops branch or wait on it.
     */
    private int panicId = 0;

    /**
     * Set when the countdown fires. The cancel handler sends stopPushAlert only when it is true,
     * so cancelling during the countdown makes no server call.
     */
    boolean alertSent = false;

    boolean paused = false;

    private String dotsText = "...";
    /**
     * One slot per photo, filled at index photoIndex - 1. photoUris receives the MediaStore Uri of
     * each saved photo in the same order.
     */
    private Bitmap[] photos = new Bitmap[4];
    private Uri[] photoUris = new Uri[4];
    private String photoNames;
    /**
     * 1 while photos are being taken, 2 while they are saved and uploaded, 3 after a successful
     * upload. dotsTask picks its status text from this value.
     */
    private int uploadStage;
    /**
     * Number of the photo being taken, from 1 to 4. It becomes 5 once all four are captured, which
     * makes photoTask move on to savePhotos.
     */
    private int photoIndex;
    private Bitmap currentBitmap;

    // Pop-up panel
    public LinearLayout helpBackground, timerBackground;
    public FrameLayout helpLayout;


    // GPS variables
    boolean alertReady = false;
    /**
     * gpsLocked marks that the first fix after startLocationUpdates has been handled. sendingAlert
     * is true while a sendPushAlert request is in flight. The location listener uses both to
     * choose between triggering the alert and scheduling a GPS update.
     */
    boolean gpsLocked = false, sendingAlert = false;
    Handler sendAlertHandler = new Handler();
    /**
     * Polls once per second until the countdown sets alertReady. It then sends the alert with the
     * token and coordinates current at that moment, so the request never goes out before
     * initSession has loaded sessionToken.
     */
    Runnable sendAlertTask = new Runnable() {
        @Override
        public void run() {
            if (alertReady) {
                new sendPushAlert(sendAction, sessionToken, latitude, longitude).execute();
                sendAlertHandler.removeCallbacks(sendAlertTask);
            } else {
                sendAlertHandler.postDelayed(this, 1000);
            }

        }
    };

    Handler updateHandler = new Handler();
    /**
     * Built fresh by each later location fix. It waits for panicId, then sends one GPS update.
     */
    Runnable updateTask = null;

    Handler uploadHandler = new Handler();
    Runnable uploadTask = null;

    // Camera permission
    private final int cameraPermissionCode = 0;
    // Location permission
    private final int locationPermissionCode = 1;
    LocationManager locationManager;

    //---------------------------------------------------for permission----------------------------------
    private boolean gpsEnabled = false;

    /**
     * On Android M and above these copy the static grant flags in CommonUtilities. Below M,
     * cameraPermitted comes from a test open of the camera and the GPS state from the status
     * listener.
     */
    boolean cameraPermitted = false, locationPermitted = false;


    // Required empty public constructor
    public PanicButtonFragment() {
    }

    /**
     * Detects camera access by opening and immediately releasing the default camera. Any
     * exception, including a denied or busy camera, yields false.
     */
    private boolean isCameraAvailable() {
        Camera camera = null;
        boolean p = false;
        try {
            camera = Camera.open();
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
            }
            p = true;
        } catch (Exception localException) {
        }
        return p;
    }

    /**
     * Returns false and opens the system location settings when the GPS provider is off. The toast
     * text depends on the location mode. When GPS is on, it starts location updates and, below M,
     * also registers gpsStatusListener.
     */
    private boolean checkGpsEnabled() {
        boolean res = true;
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                res = false;
                String message = "";
                try {
                    // From KitKat the location mode selects the hint. Modes other than
                    // sensors-only, battery-saving and off leave the message empty.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        int mode = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
                        switch (mode) {
                            case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                            case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                                message = "Please choose High accuracy mode.";
                                break;
                            case Settings.Secure.LOCATION_MODE_OFF:
                                message = "Please turn on the GPS.";
                                break;
                        }
                    } else {
                        // Before KitKat the result becomes true again if any provider is allowed,
                        // even though GPS itself is off; the settings screen is still opened.
                        String locationProviders = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                        res = !TextUtils.isEmpty(locationProviders);
                        message = "Please turn on the GPS and choose High accuracy mode.";
                    }
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } else {
                // Below M, gpsEnabled is driven only by this status listener, which the pre-M
                // branch of requestPermissions reads 500 ms later.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    locationManager.addGpsStatusListener(gpsStatusListener);
                }
                startLocationUpdates();
            }
        }

        return res;
    }

    /**
     * Decides whether the panic feature can start. On M and above the permission requests are
     * asynchronous, so the grant flags read right after them reflect only earlier grants; on a
     * first run the feature starts when onResume calls this method again after the dialogs. Below
     * M it checks the camera and GPS directly, then decides after a 500 ms delay.
     */
    private void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestCameraPermission();
            requestLocationPermission();

            cameraPermitted = CommonUtilities.cameraPermissionGranted;
            locationPermitted = CommonUtilities.locationPermissionGranted;

            if (locationPermitted) {
                // Only on this path is gpsEnabled taken from checkGpsEnabled's return value.
                gpsEnabled = checkGpsEnabled();
            }

            if (cameraPermitted && gpsEnabled) {
                startPanicFeature();
            }
        } else {
            final ArrayList<String> permissionList = new ArrayList<>();
            // Below M, permissions are granted at install, so camera availability is tested by
            // opening it.
            cameraPermitted = isCameraAvailable();
            if (!cameraPermitted) {
                permissionList.add("Access camera");
            }

            // The return value is ignored here. gpsEnabled is set only if gpsStatusListener
            // receives a start, fix or satellite event within the 500 ms wait below.
            checkGpsEnabled();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!gpsEnabled) {
                        permissionList.add("Get location info");
                    }

                    // Joins the missing items. With both missing, the text is "Access camera and
                    // Get location info".
                    String message = TextUtils.join(" and ", permissionList);

                    if (cameraPermitted && gpsEnabled) {
                        startPanicFeature();
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Permission Denied")
                                .setMessage(getString(R.string.app_name) + " has been denied permission to " + message + ".")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ResidenceHomeBottomMenuFragment residenceHomeBottomMenuFragment = new ResidenceHomeBottomMenuFragment();
                                        if (getActivity() != null) {
                                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, residenceHomeBottomMenuFragment).commit();
                                        }
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                }
            }, 500);
        }
    }

    /**
     * Registers a listener on the best enabled provider for fine accuracy, at most every 5000 ms
     * or every 10 m. A last known location is fed to the listener at once so an alert can use it
     * before a new fix arrives.
     */
    private void startLocationUpdates() {
        // Acquire a reference to the system Location Manager
        gpsLocked = false;
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // Define a listener that responds to location updates
        LocationListener locationListener = new locationListener();
        // Fine accuracy with no altitude, bearing or power limits. getBestProvider is called with
        // enabledOnly true, so only a provider that is currently on can be chosen.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);

        String provider = locationManager.getBestProvider(criteria, true);

        // Register the listener with the Location Manager to receive location updates
        locationManager.requestLocationUpdates(provider, 5000, 10, locationListener);
        Location lastKnownLocation = locationManager.getLastKnownLocation(provider);

        if (lastKnownLocation != null) {
            locationListener.onLocationChanged(lastKnownLocation);
            // the call above unregistered the listener, so register again for the fresh fix
            locationManager.requestLocationUpdates(provider, 5000, 10, locationListener);
        } else {
            Log.d("PanicButtonFragment", "Location not available");
            // Send the alert without waiting for a location fix
            sendAlertHandler.post(sendAlertTask);

            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationListener);
        }
    }


    /**
     * Handles one fix per registration, because every call ends with removeUpdates(this). Each fix
     * updates the shared coordinates. The first fix after startLocationUpdates either triggers the
     * alert or, if an id exists, sends a GPS update. Later fixes, or fixes arriving while an alert
     * request is in flight, schedule a GPS update that waits for panicId.
     */
    private class locationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            latitude = "" + location.getLatitude();
            longitude = "" + location.getLongitude();

            // Posting sendAlertTask here does not send anything at once. It still waits for the
            // countdown to set alertReady.
            if (!gpsLocked && !sendingAlert) {
                gpsLocked = true;
                if (panicId == 0) {
                    sendAlertHandler.post(sendAlertTask);
                } else {
                    Toast.makeText(getActivity(), "Updating GPS location", Toast.LENGTH_SHORT).show();
                    new updateGPSLocation(latitude, longitude).execute();
                }
            } else {
                // Polls once per second while panicId is 0. Once the alert id exists, it sends the
                // latest coordinates and stops.
                updateTask = new Runnable() {
                    @Override
                    public void run() {
                        if (panicId == 0) {
                            updateHandler.postDelayed(this, 1000);

                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_update_gps_location), Toast.LENGTH_SHORT).show();
                            new updateGPSLocation(latitude, longitude).execute();
                            updateHandler.removeCallbacks(updateTask);
                        }
                    }
                };
                updateHandler.postDelayed(updateTask, 1000);
            }
            // Unregisters after every fix, so startLocationUpdates must register again to receive
            // another one.
            locationManager.removeUpdates(this);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d("PanicButtonFragment", "Enabled provider " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d("PanicButtonFragment", "Disabled provider " + provider);

        }
    }


    //-------------------------------------------for saving images----------------------------------------------------------
    private Uri saveBitmapToGallery(Context context, Bitmap b, String imgName) {
        // The JPEG bytes written to this stream are not used. The image is stored through
        // MediaStore.insertImage under the title imgName, and the returned content string is
        // parsed into the Uri that the upload later resolves to a file path.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        File file = new File(Environment.getExternalStorageDirectory() + "/Pictures");

        if (!file.exists()) {
            file.mkdir();
        }

        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), b, imgName, null);
        return Uri.parse(path);
    }

    /**
     * Resolves a MediaStore content Uri to its file path through the DATA column of the first row.
     * Returns "" when the query yields no cursor or a NullPointerException is caught, such as when
     * context is null.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        String result = "";
        String[] projection = {MediaStore.Images.Media.DATA};
        try {
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                result = cursor.getString(column_index);
                cursor.close();
            }
        }catch(NullPointerException e){
            Log.d("PanicButtonFragment", "context is null");
        }
        return result;

    }


    // Code Start --------------------------------------------------------------------------------------------------------------------------

    private void initSession() {
        // Must run before initViews, which uses context for the animations, the MediaPlayer and
        // the vibrator.
        context = getActivity().getApplicationContext();

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();

        // DB
        HashMap<String, String> userDetails = sessionManager.getUserDetails();
        // The session token sent as sToken with every request. It stays "" until this runs.
        sessionToken = userDetails.get("token");// get token from user details
    }

    /**
     * Status and result texts used later by dotsTask, the cancel check and the upload result. They
     * are loaded after initViews, but first needed when the countdown ends.
     */
    private void loadStrings() {
        takingPictureText = getActivity().getResources().getString(R.string.takingpicture);
        uploadPictureText = getActivity().getResources().getString(R.string.uploadpicture);
        failMessage = getActivity().getResources().getString(R.string.password_fail);
        successMessage = getActivity().getResources().getString(R.string.success);
    }

    private void initViews() {
        View v1 = rootView.findViewById(R.id.layout_help);
        helpLayout = (FrameLayout) rootView.findViewById(R.id.layout_help);
        // Alpha is on a 0-255 scale, so 240 leaves the help panel background about 94% opaque.
        v1.getBackground().setAlpha(240);  // value between 0-255

        statusText = (TextView) rootView.findViewById(R.id.tv_view_status);
        helpBackground = (LinearLayout) rootView.findViewById(R.id.v_help_bg);
        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fadein);
        fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fadeout);

        // Timer
        timerBackground = (LinearLayout) rootView.findViewById(R.id.v_timer_bg);
        // Photo numbering starts at 1; photos is indexed with photoIndex - 1.
        photoIndex = 1;

        photoView1 = (ImageView) rootView.findViewById(R.id.imageView1);
        photoView2 = (ImageView) rootView.findViewById(R.id.imageView2);
        photoView3 = (ImageView) rootView.findViewById(R.id.imageView3);
        photoView4 = (ImageView) rootView.findViewById(R.id.imageView4);

        // Status ticker that reposts itself on each whole second of uptime until removed. The dots
        // cycle ".", "..", "...": when the text has three dots it is cleared, then one dot is
        // added. In stage 3 it keeps rescheduling but changes no text.
        dotsTask = new Runnable() {
            @Override
            public void run() {
                if (uploadStage == 1) {
                    statusText.setText(takingPictureText + " " + String.valueOf(photoIndex) + dotsText);
                } else if (uploadStage == 2) {
                    statusText.setText(uploadPictureText + " " + dotsText);
                }

                if (dotsText.length() == 3)
                    dotsText = "";

                dotsText = dotsText + ".";

                long now = SystemClock.uptimeMillis();
                // Rounds up to the next whole second. With now = 12345 the next run is 12345 +
                // (1000 - 345) = 13000.
                long next = now + (1000 - now % 1000);

                mainHandler.postAtTime(dotsTask, next);
            }
        };

        timerText = (TextView) rootView.findViewById(R.id.tv_help_time);
        timerText.setTypeface(null, Typeface.BOLD);
        // One countdown tick. Each tick vibrates, lowers countdownMillis by 1000, shows the
        // seconds left and swaps the timer drawable. At 0 it stops, starts the alarm, marks the
        // alert as sent and ready, and starts the photo sequence. Otherwise it reposts itself on
        // the next whole second.
        timerTask = new Runnable() {
            @Override
            public void run() {
                // Cleared on every tick, so sendAlertTask keeps waiting until the final tick sets
                // it true.
                alertReady = false;
                vibrator.vibrate(500);
                countdownMillis = countdownMillis - 1000;
                timerText.setText(String.valueOf(countdownMillis / 1000));
                if (countdownMillis == 0) {
                    countdownMillis = 4000;
                    mainHandler.removeCallbacks(timerTask);
                    timerBackground.setBackground(getResources().getDrawable(R.drawable.timer_0));
                    startAlarm();

                    // Dimmed while the alert runs. It is restored to full opacity when the upload
                    // finishes or a capture, save or upload step fails.
                    cancelButton.setAlpha(0.5f);

                    alertSent = true;
                    alertReady = true;
                    takePicture();

                } else {
                    if (countdownMillis == 1000) {
                        timerBackground.setBackground(getResources().getDrawable(R.drawable.timer_1));
                    } else if (countdownMillis == 2000) {
                        timerBackground.setBackground(getResources().getDrawable(R.drawable.timer_2));
                    } else if (countdownMillis == 3000) {
                        timerBackground.setBackground(getResources().getDrawable(R.drawable.timer_3));
                    }

                    long now = SystemClock.uptimeMillis();
                    long next = now + (1000 - now % 1000);

                    mainHandler.postAtTime(timerTask, next);
                }
            }
        };

        // Cancel is allowed only while the status text is empty or equals the success text. That
        // covers the countdown, a failed capture or upload that cleared the text, and a finished
        // upload. While photos are being taken or sent, the click is ignored and the button
        // re-enabled.
        cancelButton = (Button) rootView.findViewById(R.id.btn_help_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelButton.setEnabled(false);
                if (statusText.getText().length() > 0 && !statusText.getText().toString().equalsIgnoreCase(successMessage)) {
                    cancelButton.setEnabled(true);
                    return;
                } else {
                    if (statusText.getText().toString().equalsIgnoreCase(successMessage)) {

                    }

                    // Stops any pending countdown tick and restores the 4000 ms start value before
                    // the capture and alarm are torn down.
                    mainHandler.removeCallbacks(timerTask);
                    countdownMillis = 4000;
                    resetPanic();

                    // The stop request carries the current panicId. If the alert response has not
                    // arrived yet, that is still 0.
                    if (alertSent) {
                        new stopPushAlert(stopAction, sessionToken, panicId).execute();
                    }

                    // Move back to the home fragment
                    ResidenceHomeBottomMenuFragment residenceHomeBottomMenuFragment = new ResidenceHomeBottomMenuFragment();
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, residenceHomeBottomMenuFragment).commit();

                    DrawerLayout drawLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
                    drawLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                }
            }
        });

        // Created once per startPanicFeature. startAlarm starts it looping and resetPanic stops
        // it.
        alarmPlayer = MediaPlayer.create(context, R.raw.alarm);


        // The opening vibration marks the screen's arrival; each countdown tick adds another.
        vibrator = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);

        vibrator.vibrate(500);
    }

    /**
     * Safe to call repeatedly: once released, camera is nulled so later calls do nothing.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Sets the shared grant flag only when the permission is already held. Otherwise it asks,
     * directly or after a rationale dialog, and onRequestPermissionsResult records the answer.
     */
    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                showPermissionDialog(getString(R.string.camera_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, cameraPermissionCode);
                    }
                });
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, cameraPermissionCode);

            }
        } else {
            // A static flag, so a grant persists for requestPermissions across fragment instances.
            CommonUtilities.cameraPermissionGranted = true;
        }
    }

    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                showPermissionDialog(getString(R.string.fine_location_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, locationPermissionCode);
                    }
                });
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, locationPermissionCode);
            }
        } else {
            CommonUtilities.locationPermissionGranted = true;
        }
    }


    /**
     * Rotates the bitmap by the given angle.
     */
    public static Bitmap rotateBitmap(Bitmap source, int angle) {
        int w = source.getWidth();
        int h = source.getHeight();

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Rotates the whole source around the matrix with filtering. A 640x480 source turned by 90
        // comes back as 480x640.
        return Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
    }


    private Runnable cameraOpenTask;
    /**
     * Captures one photo for the current photoIndex on the main thread. The legacy Camera API
     * needs a running preview before takePicture, so an off-screen SurfaceTexture serves as the
     * preview target. The JPEG arrives in jpegPictureCallback, which stores it and continues
     * through photoTask. Any failure releases the camera, stops the status ticker, clears the
     * status and re-enables cancel.
     */
    private void takePicture() {
        cameraOpenTask = new Runnable() {
            public void run() {
                try {
                    Log.d("safe camera open", String.valueOf(photoIndex));

                    // Switches dotsTask to the "taking picture N" text.
                    uploadStage = 1;

                    camera = Camera.open();
                    // The flash is set only when alertType is neither alertTypeNone nor
                    // alertTypeBoth and the device reports a flash.
                    if (alertType != alertTypeNone && alertType != alertTypeBoth && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                        enableFlash();
                    }

                    SurfaceTexture mSurfaceTexture = new SurfaceTexture(0);
                    camera.setPreviewTexture(mSurfaceTexture);
                    camera.startPreview();
                    camera.takePicture(null, null, jpegPictureCallback);

                } catch (Exception e) {
                    Log.e(getString(R.string.app_name), "failed to open Camera");
                    e.printStackTrace();
                    releaseCamera();
                    mainHandler.removeCallbacks(dotsTask);
                    statusText.setText("");
                    cancelButton.setEnabled(true);
                    cancelButton.setAlpha(1);
                }
            }
        };

        mainHandler.post(cameraOpenTask);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton("I'm sure", null)
                .setNegativeButton("Retry", okListener)
                .create()
                .show();
    }

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
        }
    };

    Camera.PictureCallback rawPictureCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
        }
    };

    /**
     * Decodes the JPEG, rotates it by the orientation reported for camera id 0, and stores it in
     * the current photo slot. It releases the camera before posting photoTask, because the next
     * takePicture opens the camera again. On a decode or rotate failure it resets the UI the same
     * way takePicture does and ends the sequence.
     */
    Camera.PictureCallback jpegPictureCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            cameraHandler = new Handler(Looper.getMainLooper());
            pictureData = data;

            try {

                Bitmap mBitmap = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length);

                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(0, info);

                mBitmap = rotateBitmap(mBitmap, info.orientation);

                PanicButtonFragment.this.photos[photoIndex - 1] = mBitmap;

                releaseCamera();

                cameraHandler.post(photoTask);
            } catch (Exception e) {
                Log.e("PanicButtonFragment", "Error :" + e.getMessage());
                releaseCamera();
                mainHandler.removeCallbacks(dotsTask);
                statusText.setText("");
                cancelButton.setEnabled(true);
                cancelButton.setAlpha(1);
                return;
            }
        }
    };


    /**
     * Shows the photo just taken in its ImageView and advances photoIndex. After photo 4 it
     * switches to upload stage 2 and posts itself once more, and that run, seeing photoIndex 5,
     * calls savePhotos. Otherwise it starts the next capture.
     */
    private Runnable photoTask = new Runnable() {
        public void run() {

            if (photoIndex == 5) {
                savePhotos();
            } else {
                Bitmap myBitmap = PanicButtonFragment.this.photos[photoIndex - 1];

                if (photoIndex == 1) {
                    photoView1.setImageBitmap(myBitmap);

                } else if (photoIndex == 2) {
                    photoView2.setImageBitmap(myBitmap);

                } else if (photoIndex == 3) {
                    photoView3.setImageBitmap(myBitmap);

                } else if (photoIndex == 4) {
                    photoView4.setImageBitmap(myBitmap);

                }

                photoIndex++;

                if (photoIndex == 5) {
                    dotsText = "...";
                    statusText.setText(uploadPictureText + " " + dotsText);

                    uploadStage = 2;

                    cameraHandler = new Handler(Looper.getMainLooper());
                    cameraHandler.post(photoTask);

                } else
                    takePicture();
            }
        }
    };

    /**
     * Runs when the countdown reaches 0. It stops vibration, starts the status ticker and disables
     * cancel. The looping alarm plays at full music-stream volume only when alertType is neither
     * alertTypeSound nor alertTypeBoth.
     */
    private void startAlarm() {
        vibrator.vibrate(500);
        vibrator.cancel();

        panicRunning = false;

        // The first run happens before takePicture sets uploadStage to 1, so the ticker then shows
        // no text until the next second.
        dotsTask.run();

        cancelButton.setEnabled(false);

        if (alertType != alertTypeSound && alertType != alertTypeBoth) {
            AudioManager audioManager = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

            alarmPlayer.start();
            alarmPlayer.setLooping(true);

        }


    }

    /**
     * Undoes startAlarm and the capture loop. Stopping the alarm and releasing the camera use the
     * same alertType conditions that started them, and the camera is released only if enableFlash
     * ran.
     */
    private void resetPanic() {
        //Hide the keyboard
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        vibrator.cancel();

        if (alertType != alertTypeSound && alertType != alertTypeBoth && alarmPlayer.isPlaying()) {
            alarmPlayer.setLooping(false);
            alarmPlayer.stop();
        }

        mainHandler.removeCallbacks(dotsTask);
        cameraHandler.removeCallbacks(photoTask);

        if (alertType != alertTypeNone && alertType != alertTypeBoth && flashOn) {
            releaseCamera();
        }
    }

    /**
     * flashOn is set before the parameters change, so resetPanic still releases the camera even if
     * setting the flash mode throws.
     */
    private void enableFlash() {
        try {
            flashOn = true;

            cameraParameters = camera.getParameters();
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            camera.setParameters(cameraParameters);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, getResources().getString(R.string.txt_exception_flashlight), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Saves all four photos to the gallery, then starts a once-per-second loop that waits for
     * panicId and uploads the saved Uris. Any exception, such as a null slot or failed insert,
     * stops the ticker, clears the status and re-enables cancel, and no upload is scheduled.
     */
    private void savePhotos() {
        try {
            photoNames = "";
            for (int i = 0; i < PanicButtonFragment.this.photos.length; i++) {
                currentBitmap = PanicButtonFragment.this.photos[i];

                String filename;

                // Every slot takes its name from the current time, formatted yyyyMMdd_HHmmss.
                // Photos saved within the same second therefore get the same name.
                if (i == 0) {
                    SimpleDateFormat imgFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                    filename = imgFormat.format(new Date());
                } else if (i == 1) {
                    SimpleDateFormat imgFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                    filename = imgFormat.format(new Date());
                } else if (i == 2) {
                    SimpleDateFormat imgFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                    filename = imgFormat.format(new Date());
                } else {
                    SimpleDateFormat imgFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                    filename = imgFormat.format(new Date());
                }

                String TAG = "Jack";
                Log.d(TAG, String.valueOf(i) + " > " + filename);

                // Creates an empty app-private file with the same name and closes it. The gallery
                // copy inserted next is the one that is uploaded.
                FileOutputStream fo = context.openFileOutput(filename, Context.MODE_PRIVATE);

                photoUris[i] = saveBitmapToGallery(context, currentBitmap, filename);

                fo.close();

            }

            // Uploads once, as soon as sendPushAlert has stored an alert id, then removes itself.
            uploadTask = new Runnable() {
                @Override
                public void run() {
                    if (panicId == 0) {
                        uploadHandler.postDelayed(this, 1000);
                    } else {
                        new UploadEmergencyPhotos(panicId, photoUris).execute();

                        uploadHandler.removeCallbacks(uploadTask);
                    }
                }
            };
            uploadHandler.postDelayed(uploadTask, 1000);

        } catch (Exception e) {
            e.printStackTrace();
            mainHandler.removeCallbacks(dotsTask);
            statusText.setText("");
            cancelButton.setEnabled(true);
            cancelButton.setAlpha(1);
        }
    }


    private Runnable dotsTask;
    private Runnable timerTask;
    private ImageView photoView1, photoView2, photoView3, photoView4;

    /**
     * Below M, this is the only place gpsEnabled changes after checkGpsEnabled: started, first-fix
     * and satellite events set it true; stopped and any other event set it false.
     */
    public GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {

        @Override
        public void onGpsStatusChanged(int event) {
            switch (event) {
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    gpsEnabled = true;
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    gpsEnabled = true;
                    break;
                case GpsStatus.GPS_EVENT_STARTED:
                    gpsEnabled = true;
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    gpsEnabled = false;
                    break;
                default:
                    gpsEnabled = false;
                    break;

            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.fragment_panicbutton, container, false);

        // Needs rootView already set, because on the granted path it runs startPanicFeature, whose
        // initViews looks views up in rootView.
        requestPermissions();

        loginPreferences = getActivity().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        savedPassword = loginPreferences.getString("password", "");

        settingPreferences = getActivity().getSharedPreferences("SettingPrefs", Context.MODE_PRIVATE);
        alertType = settingPreferences.getInt("PanicAlertType", alertTypeNone);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops pending polling loops, the countdown, capture and alarm so they do not run against
        // a destroyed view.
        sendAlertHandler.removeCallbacks(sendAlertTask);
        updateHandler.removeCallbacks(updateTask);
        uploadHandler.removeCallbacks(uploadTask);
        mainHandler.removeCallbacksAndMessages(null);
        cameraHandler.removeCallbacks(photoTask);
        if (alarmPlayer != null && alarmPlayer.isPlaying()) {
            alarmPlayer.stop();
        }
        releaseCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets onResume tell a return from another screen, such as a permission dialog or the
        // location settings, from the first resume.
        paused = true;

        Log.e("onPause", "enter");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Records the answer only in the shared flags. Nothing starts here; the next onResume
        // re-runs requestPermissions, which reads them.
        switch (requestCode) {
            case cameraPermissionCode:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CommonUtilities.cameraPermissionGranted = true;
                } else {
                    CommonUtilities.cameraPermissionGranted = false;
                }
                break;
            case locationPermissionCode:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CommonUtilities.locationPermissionGranted = true;
                } else {
                    CommonUtilities.locationPermissionGranted = false;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (paused) {
            paused = false;
            // timerTask stays null until initViews runs, so the checks repeat only while the
            // feature has not started yet.
            if (timerTask == null) {
                requestPermissions();
            }
        }

        Log.e("onResume", "enter");
    }


    /**
     * Locks the navigation drawer closed for the whole alert; the cancel handler unlocks it. Runs
     * the first countdown tick at once rather than after a second.
     */
    public void startPanic() {
        DrawerLayout drawLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        drawLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        panicRunning = true;
        flashOn = false;

        Log.e("jack", String.valueOf(alertType));

        timerTask.run();
    }

    /**
     * Order matters: initSession supplies context and the token, and initViews creates timerTask,
     * which startPanic runs.
     */
    public void startPanicFeature() {
        initSession();
        initViews();
        loadStrings();
        startPanic();
    }


    /**
     * Sends the latest coordinates for an existing alert. The response is stored in the shared
     * fields but drives no UI.
     */
    private class updateGPSLocation extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        // Private Variables
        private final String latitude, longitude;

        updateGPSLocation(String latitude, String longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Pass value with respect to their keys to API Class
            requestParams = new RequestParams();
            requestParams.put("sAction", "updtGPSLocation");
            requestParams.put("sToken", sessionToken);
            requestParams.put("iPanicId", panicId);
            requestParams.put("sLatitude", latitude);
            requestParams.put("sLongitude", longitude);

            // Runs on the background thread. The shared response fields are overwritten by
            // whichever task finishes last.
            responseMap = webService.invokeProjectService(requestParams);
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        public void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Uploads the saved gallery photos as emergencyPhoto1 to emergencyPhoto4 for the given alert.
     * On success it marks stage 3 and shows the success text, which also lets cancel go through.
     * On failure it shows the service's error message.
     */
    private class UploadEmergencyPhotos extends AsyncTask<Void, Void, Void> {
        WebService webService;
        int panicId = 0;
        Uri[] photos;

        UploadEmergencyPhotos(int panicId, Uri[] photos) {
            webService = new WebService();
            this.panicId = panicId;
            this.photos = photos;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Pass value with respect to their keys to API Class
            requestParams = new RequestParams();
            requestParams.put("sRequestType", "POST");
            requestParams.put("sAction", "uploadEmergencyPhotos");
            requestParams.put("sToken", sessionToken);
            requestParams.put("iPanicId", panicId);

            // index counts every Uri, so a photo whose file cannot be opened leaves a gap but
            // keeps the later keys matched to their slots.
            int index = 1;

            for (Uri uri : photos) {
                try {
                    String path = getRealPathFromUri(getActivity(), uri);
                    requestParams.put("emergencyPhoto" + index, new File(path));
                } catch (FileNotFoundException e) {
                    Log.d("PanicButtonFragment", "FileNotFoundException: ");
                    e.printStackTrace();
                }
                index++;
            }

            responseMap = webService.invokeProjectService(requestParams);
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());
            return null;
        }

        protected void onPostExecute(Void result) {
            if (requestSucceeded) {
                cancelButton.setEnabled(true);
                cancelButton.setAlpha(1);
                uploadStage = 3;
                statusText.setText(successMessage);

            } else {
                mainHandler.removeCallbacks(dotsTask);
                statusText.setText("");
                cancelButton.setEnabled(true);
                cancelButton.setAlpha(1);
                String errorMessage = String.valueOf(responseMap.get("error").toString());
                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
            }
        }

        public void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Sends the alert and stores the returned iPanicId. sendingAlert is true from onPreExecute
     * until a successful response. On failure it immediately starts a new request with the
     * fragment's current coordinates, so a fix that arrived in the meantime is included.
     */
    private class sendPushAlert extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        // Private Variables
        private final String action, token, latitude, longitude;

        sendPushAlert(String action, String token, String latitude, String longitude) {
            this.action = action;
            this.token = token;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Pass value with respect to their keys to API Class
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sLatitude", latitude);
            requestParams.put("sLongitude", longitude);

            // This task adds its keys to the shared requestParams instance as it is, without
            // creating a new one first.
            responseMap = webService.invokeProjectService(requestParams);
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());

            if (requestSucceeded) {
                try {
                    // The id comes from the first object of the "data" array. If parsing fails,
                    // panicId stays 0 and the polling loops keep waiting.
                    panicData = new JSONArray(responseMap.get("data").toString());
                    JSONObject jsonObject = panicData.getJSONObject(0);

                    panicId = jsonObject.getInt("iPanicId");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("PanicButtonFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("PanicButtonFragment", "Couldn't get any data from the url.Retrying");
            }

            return null;
        }


        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (requestSucceeded) {
                sendingAlert = false;
            } else {
                // Uses the fragment's coordinates, not this task's copies, so the retry carries
                // the newest position. Each retry is started with no delay.
                new sendPushAlert(sendAction, sessionToken, PanicButtonFragment.this.latitude, PanicButtonFragment.this.longitude).execute();
            }
        }

        public void onPreExecute() {
            super.onPreExecute();
            sendingAlert = true;
        }
    }

    /**
     * Ends the alert on the server. It takes panicId as a constructor argument, so the id captured
     * at cancel time is sent.
     */
    private class stopPushAlert extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        // Private Variables
        private final String action, token;
        private final int panicId;

        stopPushAlert(String action, String token, int panicId) {
            this.action = action;
            this.token = token;
            this.panicId = panicId;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Pass value with respect to their keys to API Class
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPanicId", panicId);

            responseMap = webService.invokeProjectService(requestParams);
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        public void onPreExecute() {
            super.onPreExecute();
        }
    }

}
