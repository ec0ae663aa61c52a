/*
 * Runs a full-screen panic alert: a countdown from 3, then an SOS sent to the project web service
 * with the chosen emergency type, the user's coordinates and an inside/outside flag, while up to
 * four photos are taken without an on-screen preview and stored in the gallery. Control moves
 * through Handler-posted runnables and callbacks rather than loops: timerRunnable leads into
 * startAlarm, while openCameraSafely, pictureCallback, saveCapturedBitmap and takeNextPhoto pass
 * the photo sequence from one shot to the next. pushRunnable and locationRunnable poll every
 * second until alarmLive or panicId let them send a request. The int status field and flags such
 * as dialogPending, sending and locationRequested are shared by these callbacks and by the inner
 * AsyncTask classes, which write panicId, responseMap and successFlag back onto the activity.
 * After the photos, a ten-second countdown uploads them unless the user picks photos or skips;
 * back is ignored, so the turn-off dialog is the way out.
 */
package com.ixririx.ipjh.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.gcm.WakeLocker;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.AppLocationService;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * Keeps all panic-screen state in fields so the runnables, listeners and inner AsyncTasks can read
 * and change it; everything that touches views runs on the main thread through the handlers
 * declared below.
 */
public class PanicButtonNewActivity extends AppCompatActivity {

    private LinearLayout descriptionLayout;
    private LinearLayout statusLayout;
    private TextView alertStatusView;
    private TextView loadingDotsView;
    private RelativeLayout currentStatusLayout;
    private TextView currentStatusView;
    private ImageButton generalButton;
    private ImageButton burglaryButton;
    private ImageButton fireButton;
    private ImageButton ambulanceButton;
    private LinearLayout timerLayout;
    private LinearLayout previewLayout;
    private LinearLayout turnOffLayout;
    private RelativeLayout photoLayout1;
    private RelativeLayout photoLayout2;
    private RelativeLayout photoLayout3;
    private RelativeLayout photoLayout4;
    private RelativeLayout selectedLayout1;
    private RelativeLayout selectedLayout2;
    private RelativeLayout selectedLayout3;
    private RelativeLayout selectedLayout4;
    private LinearLayout cancelUploadLayout;
    private LinearLayout uploadSkipLayout;
    private ImageView photoView1;
    private ImageView photoView2;
    private ImageView photoView3;
    private ImageView photoView4;
    private ImageButton flashButton;
    private ImageButton soundButton;
    private ImageButton turnOffButton;
    private Button helpCancelButton;
    private Button cancelUploadButton;
    private Button uploadButton;
    private Button skipButton;
    private TextView helpTimeView;

    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    /**
     * Static so the inner sendPushAlert task can close the upload dialog when its request fails;
     * it is set in UploadEmergencyPhotos.onPreExecute and stays null until the first upload.
     */
    public static AlertDialog uploadDialog = null;
    public static ProgressBar progressBar;

    private SharedPreferences settingPrefs;
    private SharedPreferences loginPrefs;
    SharedPreferences.Editor prefsEditor;
    private SharedPreferences panicPrefs;

    public LinearLayout helpBackground;
    public LinearLayout timerBackground;
    public FrameLayout helpLayout;
    private Bitmap timerBitmap;
    private AlertDialog confirmDialog;
    private Context context;

    private boolean ready; 
    private boolean flashOn; 
    /**
     * Set by startAlarm; stopAlarm sends the stop request to the server only when this is true, so
     * turning the panic off during the countdown sends nothing.
     */
    boolean alarmTriggered; 
    /**
     * Set in onPause so that onResume resumes location, timer and photos only after a real pause
     * and not on the first resume that follows onCreate.
     */
    boolean paused; 
    /**
     * While true, takeNextPhoto schedules nothing, which holds the photo sequence while the
     * turn-off dialog is open or the activity is paused.
     */
    boolean dialogPending; 
    /**
     * Set when an upload starts; after that, a failing sendPushAlert closes the upload dialog and
     * shows the server error.
     */
    boolean uploadPending;
    private boolean panicEnabled; 
    /**
     * True from sendPushAlert.onPreExecute until its onPostExecute; stopPushAlert and
     * UploadEmergencyPhotos wait on it, and the location code treats it like a request already
     * made.
     */
    boolean sending; 
    /**
     * Decides whether the next location fix starts the alert or only becomes a later GPS update;
     * requestLocation clears it and getLocationStatus or the listener sets it again.
     */
    boolean locationRequested; 
    /**
     * False on every countdown tick and true once startAlarm runs; pushRunnable keeps re-posting
     * itself until it is true, so the alert cannot go out before the countdown ends.
     */
    boolean alarmLive; 
    boolean uploadTicking; 

	private Bitmap capturedBitmap;
	private Bitmap previewBitmap;
	/**
	 * Decoded and rotated photos in capture order; its size decides whether takeNextPhoto shows
	 * the preview and how many ImageViews showPhotoPreview fills. A photo is added before it is
	 * saved, so a save that throws leaves this list longer than savedUris.
	 */
	private ArrayList<Bitmap> capturedBitmaps = new ArrayList<Bitmap>();
	/**
	 * Gallery URIs of the saved photos in capture order; UploadEmergencyPhotos sends all of them
	 * when selectedUris is empty.
	 */
	private ArrayList<Uri> savedUris = new ArrayList<Uri>();
	/**
	 * Maps a zero-based photo position to its gallery URI. It is filled only after the user
	 * cancels the automatic upload, so the automatic path always finds it empty and uploads every
	 * saved photo.
	 */
	private HashMap<Integer, Uri> selectedUris = new HashMap<Integer, Uri>();
	/**
	 * One-based number of the photo being taken; bindViews sets it to 1 and takeNextPhoto raises
	 * it up to 4.
	 */
	private int photoIndex;

    private String password;
    private String passwordFailText;
    private String takingPhotoText;
    private String pendingText = "";
    private String successText;
    private String savedText;
    private String uploadPictureText;
    private String uploadedText;
    private String selectPhotoText;
    private String sosSentText;
    private String turnOffText;
    private String dotsText = "...";
    /**
     * Sent to the server exactly as stored; they stay "0" until a location fix or
     * getLocationStatus replaces them.
     */
    private String currentLatitude = "0";
    private String currentLongitude = "0";
    /**
     * Server name of the emergency type, changed by alarmTypeListener and read when pushRunnable
     * builds the alert.
     */
    private String alertType = "GENERAL";
    /**
     * "INSIDE" or "OUTSIDE" as computed by getLocationStatus, sent as the cover value of the
     * alert.
     */
    private String locationStatus = "INSIDE";

    private int panicAlertType = 0;
    /**
     * Countdown value: each tick lowers it, so 3 shows 2, 1 and 0, and the tick that reaches -1
     * resets it to 3 and starts the alarm.
     */
    private int timerCount = 3;
    /**
     * Seconds left before the automatic upload; uploadRunnable lowers it, and it is reset to 10
     * whenever the countdown ends or is cancelled.
     */
    private int uploadCountdown = 10;
    /**
     * Screen phase: stateIdle during the countdown, stateActive while photos are taken,
     * stateUpload at the preview, 3 while an upload runs and 4 once the turn-off screen shows.
     * Pause, resume and the turn-off dialog act only on the first two values.
     */
    private int status = 0;

    private String sessionToken = "";
    private String userId = "";
    private SessionManager sessionManager;
    private AccountSettingManager accountSettings;
    /**
     * Centre and radius loaded from account settings; the strings are parsed only in
     * getLocationStatus, and empty values leave the centre at 0,0 there.
     */
    private String panicLatitude = "";
    private String panicLongitude = "";
    private int panicRadius = 0;
    private AppLocationService locationService;
    LocationManager locationManager;

    /**
     * Shared by the inner AsyncTasks: each doInBackground replaces these fields and its
     * onPostExecute reads them back on the main thread.
     */
    RequestParams requestParams = new RequestParams();
    Boolean successFlag;
    HashMap<String, Object> responseMap;
    JSONArray dataArray;

    /**
     * Server id of the current alert, written by sendPushAlert; 0 means no id yet, which keeps
     * locationRunnable polling and makes a location fix start the alert instead of a GPS update.
     */
    private int panicId = 0;
    /**
     * Open only between openCameraSafely and releaseCamera; the torch used by setFlash lives on
     * this camera, so it goes off whenever the camera is released.
     */
    private Camera camera;
    private Camera.Parameters cameraParameters;
    private final int modeNone = 0;
    private final int modeFlash = 1;
    private final int modeSound = 2;
    private final int modeBoth = 3;
    private final int modeMax = 4;
    private Vibrator vibrator;
    private MediaPlayer alarmPlayer;
	
    /**
     * Each Handler is built with the activity on the main thread, so its runnable may touch views;
     * onDestroy removes all five runnables.
     */
    Handler pushHandler = new Handler();
    Runnable pushRunnable = null;
    Handler timerHandler = new Handler();
    Runnable timerRunnable = null;
	Handler dotsHandler = new Handler();
	Runnable dotsRunnable = null;
	Handler uploadHandler = new Handler();
	Runnable uploadRunnable = null;
    Handler locationHandler = new Handler();
    Runnable locationRunnable = null;

    private final int stateIdle = 0;
    private final int stateActive = 1;
	private final int stateUpload = 2;

    private boolean locationGranted = false;
    boolean soundEnabled = false;
    boolean flashEnabled = false;
	
	/**
	 * Maps a MediaStore content URI back to a file path by reading the DATA column of the first
	 * row. It returns an empty string when the query yields no cursor or a NullPointerException is
	 * caught, and UploadEmergencyPhotos turns the path into the File it attaches.
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		String filePath = "";
		String[] projection = {MediaStore.Images.Media.DATA};
		
		try {
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if(cursor != null) {
				int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				filePath = cursor.getString(columnIndex);
				cursor.close();
			}
		}catch (NullPointerException e) {
			Log.d("PanicButtonNewActivity", "context is null");
		}
		return filePath;
	}
	
	/**
	 * Highlights the tapped type, dims the other three, and stores its server name in alertType.
	 * The value is only read when pushRunnable fires, so a change made during the countdown still
	 * reaches the alert; taps from any other view return with nothing changed.
	 */
	private View.OnClickListener alarmTypeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String value = "";
			switch(v.getId()) {
				case R.id.img_panic_general:
					generalButton.setBackgroundResource(R.drawable.icn_panic_general_selected);
					burglaryButton.setBackgroundResource(R.drawable.icn_panic_burglary_normal);
					ambulanceButton.setBackgroundResource(R.drawable.icn_panic_ambulance_normal);
					fireButton.setBackgroundResource(R.drawable.icn_panic_fire_normal);
					value = "GENERAL";
					break;
				case R.id.img_panic_burglary:
					generalButton.setBackgroundResource(R.drawable.icn_panic_general_normal);
					burglaryButton.setBackgroundResource(R.drawable.icn_panic_burglary_selected);
					ambulanceButton.setBackgroundResource(R.drawable.icn_panic_ambulance_normal);
					fireButton.setBackgroundResource(R.drawable.icn_panic_fire_normal);
					value = "BURGLARY";
					break;
				case R.id.img_panic_fire:
					generalButton.setBackgroundResource(R.drawable.icn_panic_general_normal);
					burglaryButton.setBackgroundResource(R.drawable.icn_panic_burglary_normal);
					ambulanceButton.setBackgroundResource(R.drawable.icn_panic_ambulance_normal);
					fireButton.setBackgroundResource(R.drawable.icn_panic_fire_selected);
					value = "FIRE";
					break;
				case R.id.img_panic_ambulance:
					generalButton.setBackgroundResource(R.drawable.icn_panic_general_normal);
					burglaryButton.setBackgroundResource(R.drawable.icn_panic_burglary_normal);
					ambulanceButton.setBackgroundResource(R.drawable.icn_panic_ambulance_selected);
					fireButton.setBackgroundResource(R.drawable.icn_panic_fire_normal);
					value = "AMBULANCE";
					break;
				default:
					return;
			}
			alertType = value;
		}
	};
	
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
		}
	};
	
	Camera.PictureCallback emptyPictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};
	
	/**
	 * Runs once per takePicture: decodes the JPEG bytes, rotates them, keeps the bitmap, frees the
	 * camera and saves to the gallery, whose helper schedules the next shot. On any exception the
	 * camera is released and takeNextPhoto is called, so a failed shot still uses up one of the
	 * four numbers.
	 */
	Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
                Camera.CameraInfo info = new Camera.CameraInfo();
                // The rotation uses the orientation reported for camera id 0.
                Camera.getCameraInfo(0, info);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Gives the decoder a fixed 16 KB scratch buffer instead of letting it allocate
                // its own.
                options.inTempStorage = new byte[16 * 1024];
                Camera.Size size = camera.getParameters().getPictureSize();
                int height = size.height;
                int width  = size.width;
                Log.d("Picture Size", "Height:" + Integer.toString(height) + ", Width:" + Integer.toString(width));
                int mb = (width * height) / 1024000;
                // A 4000x3000 capture has 12,000,000 pixels, at least 2073600, so inSampleSize 2
                // decodes it at 2000x1500 and a quarter of the memory; smaller captures decode at
                // full size.
                if(size.height*size.width>=2073600){
                    options.inSampleSize = 2;
                }else{
                    options.inSampleSize = 1;
                }
                Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                capturedBitmap = rotateBitmap(b, info.orientation);
                capturedBitmaps.add(capturedBitmap);
                // Releasing here also drops the torch; openCameraSafely opens the camera again for
                // the next shot and turns the torch back on if flash is chosen.
                releaseCamera();
                if (photoIndex <= 4) {
                    saveCapturedBitmap(capturedBitmap);
                }
			}catch (Exception e) {
				Log.e("PanicButtonNewActivity", "Error :" + e.getMessage());
				releaseCamera();
				takeNextPhoto();
			}
		}
	};

	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			WakeLocker.acquire(PanicButtonNewActivity.this.getApplicationContext());
			WakeLocker.release();
		}
	};

    /**
     * Takes photo number photoIndex. The preview is sent to a SurfaceTexture that is never
     * attached to a view, because the camera needs a preview target before takePicture. The four
     * type buttons are disabled from the first shot on, fixing the choice shown on screen.
     */
    private void openCameraSafely(){
        try {
        	status = stateActive;
			Log.d("PanicButtonNewActivity", "safe camera open: " + String.valueOf(photoIndex) + " isflashenabled: " + flashEnabled);
            String str = takingPhotoText + " " + String.valueOf(photoIndex);
            currentStatusView.setText(str);
            generalButton.setEnabled(false);
            burglaryButton.setEnabled(false);
            ambulanceButton.setEnabled(false);
            fireButton.setEnabled(false);
            // A failure here or in any later step lands in the catch below, which retries through
            // takeNextPhoto.
            camera = Camera.open();
            // The torch is set before configureCameraPicture, which reads the parameters again and
            // therefore keeps the torch mode when it writes the picture size.
            if (flashEnabled) {
                setFlash("on");
            	}
            configureCameraPicture();
            SurfaceTexture texture = new SurfaceTexture(0);
            camera.setPreviewTexture(texture);
            camera.startPreview();
            camera.takePicture(null, null, pictureCallback);
        }catch (Exception e){
            Toast.makeText(this, getResources().getString(R.string.txt_cant_connect_camera), Toast.LENGTH_SHORT).show();
            Log.e(getString(R.string.app_name), "failed to open Camera");
            e.printStackTrace();
            // takeNextPhoto waits one more second itself, so the next attempt starts about two
            // seconds after a failure, with photoIndex already moved on.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    takeNextPhoto();
                }
            }, 1000);
        }
    }

	/**
	 * Names the photo after the current second, creates an empty private file with that name,
	 * inserts the bitmap into the gallery and records its URI. takeNextPhoto runs after both
	 * checked exceptions as well; an unchecked exception skips it here but reaches
	 * pictureCallback's catch, which calls it instead.
	 */
	private void saveCapturedBitmap(Bitmap bitmap){
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        Log.d("PanicButtonNewActivity", "what file name?: " + timeStamp);
        FileOutputStream fos;
        Uri savedUri;

        try {
            fos = context.openFileOutput(timeStamp, Context.MODE_PRIVATE);
            savedUri = saveBitmapToGallery(context, bitmap, timeStamp);
            savedUris.add(savedUri);
            fos.close();
        }
        catch(FileNotFoundException e){
        	e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        	takeNextPhoto();
    	}
	
	/**
	 * Picks the first supported size with at least 2073600 pixels, or else the largest size seen.
	 * Example: [640x480, 2592x1944, 4000x3000] stops at 2592x1944 with 5,038,848 pixels; [640x480,
	 * 1280x720] ends with 1280x720, the larger at 921,600.
	 */
	private void configureCameraPicture(){
		cameraParameters = camera.getParameters();
        // Continuous-picture focus keeps focus running on the hidden preview, since takePicture is
        // called right after startPreview without an explicit autofocus step.
        cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
	    List<Camera.Size> mSupportedPictureSize = cameraParameters.getSupportedPictureSizes();
		int index = 0;
		int maxPixels = 0;
	    for (int i = 0; i < mSupportedPictureSize.size(); i++) {
		    Camera.Size cs = mSupportedPictureSize.get(i);
		    if(cs.height*cs.width>=2073600){
	        	index = i;
		        break;
	        }
	        else if (cs.height * cs.width > maxPixels) {
	        	index=i;
	        	maxPixels = cs.height * cs.width;
        	}
	    }
	    cameraParameters.setPictureSize(mSupportedPictureSize.get(index).width, mSupportedPictureSize.get(index).height);
	    camera.setParameters(cameraParameters);
	}

	/**
	 * Returns a new bitmap rotated by degrees with filtering, leaving the input untouched; 90 on a
	 * 4000x3000 input gives 3000x4000.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix mtx = new Matrix();
        mtx.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    	}

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton("I'm sure", null)
            .setNegativeButton("Retry", listener)
            .create()
            .show();
    	}
    
    /**
     * Final screen once the photo phase is over. forceUpload true comes from the skip button or
     * from having no photos and shows only the turn-off prompt; false comes after a successful
     * upload and shows the uploaded text with the turn-off hint below. Setting status to 4 puts
     * pause, resume and the turn-off dialog outside their idle and active cases.
     */
    private void showUploadStatus(boolean forceUpload) {
    	status = 4;
    	dotsHandler.removeCallbacks(dotsRunnable);
    	loadingDotsView.setVisibility(View.GONE);
    	if (forceUpload) {
    		alertStatusView.setText(turnOffText);
	    	currentStatusView.setText("");
	    	currentStatusLayout.setVisibility(View.INVISIBLE);
    	}
    	else {
    		alertStatusView.setText(uploadedText);
	    	currentStatusView.setText(turnOffText);
	    	currentStatusLayout.setVisibility(View.VISIBLE);
    	}
    	turnOffLayout.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.GONE);
        timerLayout.setVisibility(View.GONE);
    	}

	/**
	 * Runs when the countdown passes zero. Setting alarmLive lets the waiting pushRunnable send
	 * the alert; then the dots animation starts, the sound starts if chosen, and the first photo
	 * is taken. The flash is left to openCameraSafely because the torch needs an open camera.
	 */
	private void startAlarm() {
		alertStatusView.setText(sosSentText);
		statusLayout.setVisibility(View.VISIBLE);
		descriptionLayout.setVisibility(View.GONE);
		vibrator.vibrate(500);
		vibrator.cancel();
		ready = false;
		alarmTriggered = true;
		alarmLive = true;
        dotsHandler.post(dotsRunnable);
        if (soundEnabled) {
        	setSound("on");
    	}
        openCameraSafely();
		}

	/**
	 * Called from the turn-off dialog. stopPushAlert waits for any in-flight send and then uses
	 * the current panicId, so an id that arrives after this call is still stopped. Turning the
	 * flash off releases the camera.
	 */
	private void stopAlarm() {
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    if (alarmTriggered) {
	        new stopPushAlert(panicId).execute();
	    	}
		vibrator.cancel();
		if (soundEnabled)
			setSound("off");
		if (flashEnabled)
			setFlash("off");
		}
	
	/**
	 * Flips or clears the sound and flash choices and redraws both buttons. During the countdown
	 * (status 0) only the choice is stored, for startAlarm and openCameraSafely to apply; in any
	 * later phase it takes effect at once. Any other value changes no flag but still redraws and
	 * re-applies the current state.
	 */
	private void toggleAlarmType(String value) {
    	Log.d("PanicButtonNewActivity", "togglealarm type: " + value);
 		switch (value) {
 		case "Init":
 			flashEnabled = false;
 			soundEnabled = false;
 			break;
 		case "Flash":
 			if (flashEnabled)
 				flashEnabled = false;
 			else
 				flashEnabled = true;
 			break;
 		case "Sound":
 			if (soundEnabled)
 				soundEnabled = false;
 			else
 				soundEnabled = true;
 			break;
 		}

 	// Set image resource.
 		if (soundEnabled) {
 			soundButton.setBackgroundResource(R.drawable.sound_on);
 			// A non-zero status means the alarm has started, so the player is started or stopped
 			// right away.
 			if (status != 0) {
 	        	setSound("on");
 	    	}
 	    }
 		else {	
 			soundButton.setBackgroundResource(R.drawable.sound_off);
 			if (status != 0) {
 	        	setSound("off");
 	    	}
 	    }
 		if (flashEnabled)
			{
	        flashButton.setBackgroundResource(R.drawable.flash_on);
	        // With no camera open, setFlash fails inside its own try and only shows its toast.
	        if (status != 0) {
	        	setFlash("on");
	        	}
			}
	    else
	    	{
		    flashButton.setBackgroundResource(R.drawable.flash_off);
		    if (status != 0) {
		    	setFlash("off");
		    	}
	    	}

		}
	
	/**
	 * Opens a non-cancelable confirm dialog and freezes progress while it is shown: in the
	 * countdown the timer is removed, and during photos dialogPending stops the next shot from
	 * being scheduled. A shot already scheduled still runs, since takeNextPhoto checks the flag
	 * only when it schedules; in later phases the upload countdown keeps running behind the
	 * dialog.
	 */
	private void showTurnOffDialog(){
		Log.d("PanicButtonNewActivity", "status index: " + status);
		if (status == stateIdle) {
	        timerHandler.removeCallbacks(timerRunnable);
	    	}
		if (status == stateActive) {
	        dialogPending = true;
	    	}
	    View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_common_confirm, null);

	    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	    alertDialog.setView(promptView);
	    alertDialog.setCancelable(false);

	    ImageView headIcon = (ImageView) promptView.findViewById(R.id.img_icon);
	    TextView descText = (TextView) promptView.findViewById(R.id.tv_confirm_desc);
	    Button btnPositive = (Button) promptView.findViewById(R.id.btn_positive);
	    Button btnNegative = (Button) promptView.findViewById(R.id.btn_negative);
	    LinearLayout llRoot = (LinearLayout) promptView.findViewById(R.id.ll_root);

	    // From Lollipop on, the rounded dialog and button backgrounds replace the defaults.
	    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        llRoot.setBackgroundResource(R.drawable.common_dialog);
	        btnPositive.setBackgroundResource(R.drawable.common_dialog_button_right);
	        btnNegative.setBackgroundResource(R.drawable.common_dialog_button_left);
	    }

	    headIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_alert));
	    // Countdown and photo phases get the plain turn-off text; later phases, after the alert
	    // went out, get the variant that also mentions cancelling the SOS.
	    descText.setText(status == stateIdle || status == stateActive ?
	            getString(R.string.proceed_turning_off_panic) :
	            getString(R.string.proceed_turning_off_panic_and_cancel_sos)
	    );

	    confirmDialog = alertDialog.create();
	    // A transparent window lets the inflated layout's own background show as the dialog shape.
	    confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    confirmDialog.show();

	    //Positive button turns the panic off, negative button resumes it
	    btnPositive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (status == stateIdle) {
			        timerHandler.removeCallbacks(timerRunnable);
			    	}

				// stopAlarm runs before finish so the stop request is queued while the activity is
				// still alive; the push and location callbacks are removed so no alert or GPS
				// update is sent after turning off.
				timerCount = 3;
				stopAlarm();
				confirmDialog.dismiss();

		        pushHandler.removeCallbacks(pushRunnable);
		        locationHandler.removeCallbacks(locationRunnable);
		        if (capturedBitmap != null) {
		        	capturedBitmap.recycle();
		        	capturedBitmap = null;
			    	}

			    if (timerBitmap != null) {
			        timerBitmap.recycle();
			        timerBitmap = null;
			    	}

			    // Frees bitmaps held by the help background views before the activity finishes.
			    cleanUp(findViewById(R.id.v_help_bg));
			    Runtime.getRuntime().gc();
			    finish();
			    status = stateIdle;
			}
	    });

	    btnNegative.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
	            onTurnOffCancelled();
	        }
	    });

	    // The Retry-style negative button and a cancel both go through onTurnOffCancelled, which
	    // resumes whichever phase was frozen.
	    confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        @Override
	        public void onCancel(DialogInterface dialogInterface) {
	            onTurnOffCancelled();
	        }
	    });
    }

	/**
	 * Clears bitmaps and drawable callbacks under view so the images can be collected before
	 * finish, then asks the runtime to collect.
	 */
	public void cleanUp(View view) {
	    releaseViewTree(view);
	    System.gc();
	}

	/**
	 * Walks the tree depth-first: children are cleared before their parent drops them. AdapterView
	 * is skipped for removeAllViews because that call throws UnsupportedOperationException on
	 * adapter-backed views.
	 */
	private void releaseViewTree(View view) {
	    if (view.getBackground() != null) {
	        // Unsetting the callback stops the drawable from keeping a reference to its view.
	        view.getBackground().setCallback(null);
	    }

	    if (view instanceof ImageView) {
	        ((ImageView) view).setImageBitmap(null);
	    } else if (view instanceof ViewGroup) {
	        ViewGroup group = (ViewGroup) view;
	        for (int i = 0; i < group.getChildCount(); i++) {
	            releaseViewTree(group.getChildAt(i));
	        }

	        if (!(view instanceof AdapterView)) {
	            group.removeAllViews();
	        }
	    }
	}

	/**
	 * Starts the upload only when CommonUtilities reports both a network and a compatible device;
	 * otherwise any open progress dialog is closed and a message names the reason. Called by
	 * uploadRunnable when its countdown ends and by the upload button.
	 */
	private void uploadPhotos() {
	    if (CommonUtilities.isNetworkAvailable(this)) {
	        boolean isCompatible = CommonUtilities.isDeviceCompatible();

	        if (isCompatible) {
	            new UploadEmergencyPhotos().execute();
	            // Lets a later failing sendPushAlert close the upload dialog and show its error.
	            uploadPending = true;
	            CommonUtilities.pendingLogout = false;
	        } else {
	            CommonUtilities.dismissProgressDialog();
	            CommonUtilities.showMessageDialog(this, getResources().getString(R.string.lost_connection_to_host), false);
	        }
	    } else {
	        CommonUtilities.dismissProgressDialog();
	        CommonUtilities.showMessageDialog(this, getResources().getString(R.string.no_internet_connection), false);
	    }

    }
	
	/**
	 * Undoes the freeze set by showTurnOffDialog: the countdown resumes on the next one-second
	 * tick, or the photo sequence continues with the next photo number.
	 */
	private void onTurnOffCancelled() {
		if(status == stateIdle) {
			timerHandler.postDelayed(timerRunnable, 1000);
		}
		if(status == stateActive) {
			dialogPending = false;
			takeNextPhoto();
		}
		confirmDialog.dismiss();
    }
	
	/**
	 * "on" puts the open camera into torch mode once, guarded by flashOn; if no camera is open,
	 * getParameters fails inside the try and a toast is shown. "off" turns the torch off by
	 * releasing the whole camera, which also clears flashOn. Other values do nothing.
	 */
	private void setFlash(String value){
		Log.d("PanicButtonNewActivity", "alarmflash: " + value);
        if (value.equals("on")) {
            if(!flashOn){
            	try {
            	cameraParameters = camera.getParameters();
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(cameraParameters);
            	flashOn = true;
            	} catch (Exception e) {
        			e.printStackTrace();
        			Toast.makeText(context, getResources().getString(R.string.txt_exception_flashlight), Toast.LENGTH_SHORT).show();
        		}
               }
        } else if (value.equals("off")) {
            if(flashOn){
            releaseCamera();
            }
        } 
		}

	/**
	 * Calling isPlaying first probes the player: a null player throws NullPointerException and a
	 * released one throws IllegalStateException, and either case builds a fresh one, so "on" works
	 * again after an "off" released it. "on" sets the music stream to maximum volume and loops the
	 * alarm; "off" acts only while it is playing.
	 */
	private void setSound(String value) {
        try {
            alarmPlayer.isPlaying();
        } catch (NullPointerException | IllegalStateException e) {
            alarmPlayer = MediaPlayer.create(context, R.raw.alarm);
        }

        if (value.equals("on")) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Flag 0 changes the volume without showing the system volume panel.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            alarmPlayer.start();
            alarmPlayer.setLooping(true);
        } else if (value.equals("off")) {
            if(alarmPlayer.isPlaying()){
            alarmPlayer.setLooping(false);
            alarmPlayer.stop();
            alarmPlayer.reset();
            alarmPlayer.release();
            }
        }
		}
	
	/**
	 * Schedules the next step one second later unless dialogPending holds it. Trace: after photo 1
	 * is saved, 1 < 4 so photo 2 is taken, and so on; after photo 4, the preview opens when any
	 * bitmap was kept and the turn-off screen opens when none was. photoIndex never passes 4.
	 */
	private void takeNextPhoto(){
		Log.d("PanicButtonNewActivity", "anotherPhotoOrPreview: " + photoIndex);
	    if (!dialogPending) {
	        new Handler().postDelayed(new Runnable() {
	            @Override
	            public void run() {
	                if (photoIndex < 4) {
	                	photoIndex++;
	                	openCameraSafely();
	                } else if (photoIndex == 4) {
	                    int count = capturedBitmaps.size();
	                    if (count > 0)
	                        showPhotoPreview(count);
	                    else
	                        showUploadStatus(true);
                    }
                }
            }, 1000);
        }
    }
	
	/**
	 * Fills iv_photo1 up to iv_photoN from the kept bitmaps, looked up by resource name so index x
	 * maps to view x+1; a missing id is skipped. It then shows the preview with the cancel button
	 * and starts the ten-second upload countdown.
	 */
	private void showPhotoPreview(int count) {
    	status = stateUpload;
    	
    	for (int x = 0; x < count; x++) {
    		previewBitmap = capturedBitmaps.get(x);
        	int identifier = getResources().getIdentifier("iv_photo" + (x+1), "id", getPackageName());
	        if (identifier!=0)
	        	((ImageView) findViewById(identifier)).setImageBitmap(previewBitmap);
			}
    	
    	alertStatusView.setText(savedText);
    	uploadHandler.postDelayed(uploadRunnable, 1000);
    	previewLayout.setVisibility(View.VISIBLE);
    	timerLayout.setVisibility(View.GONE);
    	turnOffLayout.setVisibility(View.GONE);
    	cancelUploadLayout.setVisibility(View.VISIBLE);
    	uploadSkipLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Does nothing when no camera is open, so every path can call it; clearing flashOn lets the
	 * next setFlash("on") enable the torch again.
	 */
	private void releaseCamera(){
        if (camera != null){
        	camera.stopPreview();
            camera.release();        
            camera = null;
            flashOn = false;
        }
}
	//Request the needed permissions and start the countdown once they are granted
	private void checkPermissions() {
	    // From Marshmallow on, each request method only sets its CommonUtilities flag when the
	    // permission is already granted. When any is missing the countdown is not started here;
	    // onResume posts timerRunnable after a pause while status is still idle.
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
	        //Check if the permissions has approved or haven't approved
	        requestCameraPermission();
	        requestStoragePermission();
	        requestLocationPermission();

	        // isProfileLoaded marks the location permission, so the GPS check runs only once that
	        // is granted.
	        if (CommonUtilities.isProfileLoaded) {
	        	locationGranted = checkLocationEnabled();
	        	}

	        if (CommonUtilities.isMenuLoaded && CommonUtilities.isModuleLoaded && locationGranted) {
	        	startCountdown();
	        	}

	    	}
	    else {
	    	// Before Marshmallow the permissions are granted at install, so the countdown starts
	    	// at once, whatever checkLocationEnabled returns.
	    	checkLocationEnabled();
	    	startCountdown();
	    	}
		}

	/**
	 * Returns false when GPS is off on KitKat or later, after showing a hint chosen from the
	 * location mode and opening the location settings; otherwise it registers for location through
	 * requestLocation. Example: battery-saving mode gives the high-accuracy hint.
	 */
	private boolean checkLocationEnabled() {
	    boolean enabled = true;

	    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

	    if (locationManager != null) {
	        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

	        if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? !isGPSEnabled : false) {
	            enabled = false;
	            String message = "";

	            try {
	                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	                    int mode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
	                    Log.d("PanicButtonNewActivity", "loc mode: " + mode);

	                    switch (mode) {
	                        case Settings.Secure.LOCATION_MODE_OFF:
	                            message = getResources().getString(R.string.txt_turn_on_GPS);
	                            break;
	                        case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
	                        case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
	                            message = getResources().getString(R.string.txt_choose_high_accuracy_mode);
	                            break;
	                        case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
	                        	break;
	                    }
	                } else {
	                    String locationError = Settings.Secure.getString(
	                            getContentResolver(),
	                            Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
	                    enabled = !TextUtils.isEmpty(locationError);
	                    message = getResources().getString(R.string.txt_turn_on_GPS_and_High_accuracy_mode);
	                }

	            } catch (Settings.SettingNotFoundException e) {
	                e.printStackTrace();
	                Log.d("PanicButtonNewActivity", "error: " + e);
	            }

	            // Leaving for the settings screen pauses this activity, so onResume calls
	            // requestLocation once the user comes back.
	            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	        } else { // GPS is on, or the SDK is below KitKat where it doesn't have to be turned on
	            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	            	locationGranted = true;
	            	}

	            //Request location updates
	            requestLocation();
	        }
	    }

	    return enabled;
	}

	/**
	 * Clears locationRequested, then either asks for fine location with request code 2 or
	 * registers one listener on the best enabled provider and on GPS. getLocationStatus, called
	 * between the two registrations, sets locationRequested again unless a send is running, so the
	 * listener's first fix usually becomes a GPS update through locationRunnable. The alert itself
	 * starts through pushRunnable when there is no panic id and nothing is being sent.
	 */
	private void requestLocation() {
		locationRequested = false;
	    //Get the permission is not approved or haven't approved
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
	            showConfirmDialog(getString(R.string.fine_location_cancel), new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    //Request permission
	                    ActivityCompat.requestPermissions(PanicButtonNewActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
	                }
	            });
	        } else {
	            //If location permission hasn't approved, request the system to approved it
	            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
	        }
	    } else {
	    	CommonUtilities.isProfileLoaded = true;
	    	locationListener locJ =  new locationListener();

	    	Criteria criteria = new Criteria();
	        criteria.setAccuracy(Criteria.ACCURACY_FINE);
	        criteria.setAltitudeRequired(false);
	        criteria.setBearingRequired(false);
	        criteria.setCostAllowed(true);
	        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
	        String provider = locationManager.getBestProvider(criteria, true);

	        // Updates at most every 5000 ms and only after 10 m of movement.
	        locationManager.requestLocationUpdates(provider, 5000, 10, locJ);
	        Log.d("PanicButtonNewActivity","Location not available");
	        locationStatus = getLocationStatus();
	        if (panicId == 0 && !sending) {
	            // Removing before posting keeps a single pending copy from this method, since
	            // onResume can call requestLocation again.
	            pushHandler.removeCallbacks(pushRunnable);
	            pushHandler.post(pushRunnable);
	        }
	        // The same listener is registered on GPS too, so whichever provider answers first
	        // supplies the fix.
	        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locJ);
	    }
	}

	/**
	 * Uses request code 0; when granted already, the camera flag isMenuLoaded is set here,
	 * otherwise onRequestPermissionsResult sets it.
	 */
	private void requestCameraPermission() {
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
	            showConfirmDialog(getString(R.string.camera_cancel), new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    //Request permission
	                    ActivityCompat.requestPermissions(PanicButtonNewActivity.this, new String[]{Manifest.permission.CAMERA}, 0);
	                }
	            });
	        } else {
	            //If camera permission hasn't approved, request the system to approved it
	            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
	        }
	    } else {
	        CommonUtilities.isMenuLoaded = true;
	    }
	}

	/**
	 * Uses request code 1; the storage flag is isModuleLoaded.
	 */
	private void requestStoragePermission() {
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            showConfirmDialog(getString(R.string.write_storage_cancel), new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    ActivityCompat.requestPermissions(PanicButtonNewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
	                }
	            });
	        } else {
	            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
	        }
	    } else {
	        CommonUtilities.isModuleLoaded = true;
	    }
	}

	/**
	 * Uses request code 2, the same code requestLocation uses; the location flag is
	 * isProfileLoaded.
	 */
	private void requestLocationPermission() {
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
	            showConfirmDialog(getString(R.string.fine_location_cancel), new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    ActivityCompat.requestPermissions(PanicButtonNewActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
	                }
	            });
	        } else {
	            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
	        }
	    } else {
	        CommonUtilities.isProfileLoaded = true;
	    }
	}

	/**
	 * Inserts the bitmap into MediaStore as a gallery image titled filename and returns the
	 * resulting content URI, which getPathFromUri later maps back to a file for upload.
	 */
	private Uri saveBitmapToGallery(Context context, Bitmap bitmap, String filename) {
        Uri photoLink;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
	    File f = new File(Environment.getExternalStorageDirectory() + "/Pictures");
	    if (!f.exists()) {
    		f.mkdir();
    	}
	    String mPath = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, filename, null);
	    photoLink = Uri.parse(mPath);
	    return photoLink;
	    }

	/**
	 * Builds the five runnables once, before checkPermissions can post them. Each re-posts itself
	 * on its own Handler until its condition ends it, and onDestroy removes all of them.
	 */
	private void createRunnables() {
		dotsRunnable = new Runnable() {
			@Override
			public void run() {
				// Cycles the dots every 500 ms: dotsText starts as "...", so the first run shows
				// ".", then "..", then "...", then "." again.
				if (dotsText.length() == 3) {
					dotsText = "";}
				dotsText += ".";
				loadingDotsView.setText(dotsText);
				dotsHandler.postDelayed(dotsRunnable, 500);
				}
			};
		
        timerRunnable = new Runnable() {
        	@Override
            public void run() {
        		// Kept false on every tick so pushRunnable keeps waiting until startAlarm sets it.
        		alarmLive = false;
        		vibrator.vibrate(500);
        		// Trace from 3: the first tick shows 2, then 1, then 0; the fourth tick reaches -1
        		// and starts the alarm, about four seconds after startCountdown.
        		timerCount -= 1;
        		if (timerCount >= 0) {
        			helpTimeView.setText(String.valueOf(timerCount));
	                // The countdown image is the drawable named "timer_" followed by the current
	                // count.
	                int id = getResources().getIdentifier(((timerCount==0) ? "timer_0" : "timer_"+timerCount),
                            "drawable", getPackageName());
	                timerBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), id);
	                ByteArrayOutputStream stream = new ByteArrayOutputStream();
	                timerBitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);
	                BitmapDrawable bitmapdrawable = new BitmapDrawable(getResources(),timerBitmap);
	                timerBackground.setBackgroundDrawable(bitmapdrawable);
	                }
        		if (timerCount == -1) {
    	            // Resetting to 3 means a countdown resumed after a later turn-off or pause
    	            // starts from 3 again.
    	            timerCount = 3;
    	            timerHandler.removeCallbacks(timerRunnable);
		            startAlarm();
    	            }
        		else {
        		    timerHandler.postDelayed(timerRunnable, 1000);
        		}
            }
        };
                
        pushRunnable = new Runnable() {
            @Override
            public void run() {
            	// The alert uses the type, cover and coordinates current when this runs, so a late
            	// type change or location fix is included.
            	if (alarmLive) {
                new sendPushAlert(alertType,locationStatus,currentLatitude,currentLongitude).execute();
                pushHandler.removeCallbacks(pushRunnable);
	            	}
            	else {
                pushHandler.postDelayed(this,1000); // Naps and tries again.
            		}
                }
        	};
        
        locationRunnable = new Runnable() {
            @Override
            public void run() {
            	// Waits for sendPushAlert to store a panic id, then sends the latest coordinates
            	// once and stops.
            	if (panicId == 0) {
            		locationHandler.postDelayed(this, 1000);
            		} else {
            			Log.d("PanicButtonNewActivity", "here panicIdCheckerUpdateRunnable");
                    Toast.makeText(PanicButtonNewActivity.this, getResources().getString(R.string.txt_update_gps_location), Toast.LENGTH_SHORT).show();
                        new updateGPSLocation(currentLatitude, currentLongitude).execute();
	                locationHandler.removeCallbacks(locationRunnable);
	            	}
        		}
        	};
        		
        uploadRunnable = new Runnable() {
			@Override
			public void run() {
				uploadTicking = false;
				// Trace from 10: the first tick shows 9 and the tenth shows 0, resets the value to
				// 10 and starts the upload.
				uploadCountdown -= 1;
				// The string resource carries a "[seconds]" placeholder that is replaced by the
				// remaining count.
				String str = getString(R.string.photo_will_be_uploaded_in).replace("[seconds]", String.valueOf(uploadCountdown));
                currentStatusView.setText(str);
				if (uploadCountdown == 0)
				{
					uploadCountdown = 10;
					uploadHandler.removeCallbacks(uploadRunnable);					
	        		uploadPhotos();
				}
				else
				{
					uploadHandler.postDelayed(uploadRunnable, 1000);
				}
			}
		};
	}

	/**
	 * One-shot listener: each fix stores the coordinates and then unregisters, so requestLocation
	 * must run again for another fix.
	 */
	private class locationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            currentLatitude = "" +  location.getLatitude();
            currentLongitude = "" +  location.getLongitude();
            Log.d("PanicButtonNewActivity", "Latitude="+ currentLatitude + ",Longitude="+ currentLongitude);
        	// Once an alert was requested or is being sent, the fix becomes a GPS update that
        	// locationRunnable sends when the panic id exists; otherwise the fix starts the alert,
        	// or updates it directly if an id already exists.
        	if (locationRequested || sending)
        		locationHandler.postDelayed(locationRunnable, 1000);
            else
        	{
        		locationRequested = true;
            	if (panicId == 0) 
            		pushHandler.post(pushRunnable);
    			else 
        		{
    		    	Log.d("PanicButtonNewActivity", "here location listener");
    	            Toast.makeText(PanicButtonNewActivity.this,getResources().getString(R.string.txt_update_gps_location), Toast.LENGTH_SHORT).show();
    	                new updateGPSLocation(currentLatitude,currentLongitude).execute();
        		}
        	}
        	// removeUpdates drops both registrations made for this listener by requestLocation.
        	locationManager.removeUpdates(this);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {
            Log.d("PanicButtonNewActivity", "Enabled provider " + s);
        }

        @Override
        public void onProviderDisabled(String s) {
            Log.d("PanicButtonNewActivity", "Disabled provider " + s);
        }
    };

	/**
	 * The first tick fires one second after this call.
	 */
	public void startCountdown() {
		timerHandler.postDelayed(timerRunnable, 1000);
	}

	/**
	 * Order matters: loadAccountSettings sets context, which bindViews needs for animations and
	 * the vibrator, and createRunnables runs before checkPermissions so the runnables exist when
	 * the countdown or alert may be posted.
	 */
	public void initialize() {
	    //Initialize user session information
		loadAccountSettings();
	   	bindViews();
	   	loadStrings();
	   	createRunnables();
	   
	    checkPermissions();
	   
	    }
	
	/**
	 * Stores the application context used later by toasts, camera saves and the player, reads the
	 * session token and user id, and loads the panic geofence. Each setting is used only when
	 * present, non-empty and not the text "null"; for example panic_enable "y" enables the check,
	 * and panic_radius "500" gives 500.
	 */
	private void loadAccountSettings() {
		context = getApplicationContext();
	    sessionManager = new SessionManager(getApplicationContext());
	    sessionManager.requireLogin();

	    //Get user information
	    HashMap<String, String> user = sessionManager.getUserDetails();
	    sessionToken = user.get("token");
	    userId = user.get("userid");

	    //Get account settings
	    accountSettings = new AccountSettingManager(getApplicationContext());
	    HashMap<String, String> settings = accountSettings.getAccountSettingsMap();
	    Log.d("PanicButtonNewActivity", "accsetting: " + settings);


	    if (settings.get("panic_enable") != null) {
	        if (!settings.get("panic_enable").isEmpty()
	                && !settings.get("panic_enable").equalsIgnoreCase("null")) {
	            if (settings.get("panic_enable").equalsIgnoreCase("Y")) {
	            	panicEnabled = true;
	                }
	            }
	        }
	    if (settings.get("panic_latitude") != null) {
	        if (!settings.get("panic_latitude").isEmpty()
	                && !settings.get("panic_latitude").equalsIgnoreCase("null")) {
	            panicLatitude = settings.get("panic_latitude");
	            }
	        }
	    if (settings.get("panic_longitude") != null) {
	        if (!settings.get("panic_longitude").isEmpty()
	                && !settings.get("panic_longitude").equalsIgnoreCase("null")) {
	            panicLongitude = settings.get("panic_longitude");
	            }
	        }
	    if (settings.get("panic_radius") != null) {
	        if (!settings.get("panic_radius").isEmpty()
	                && !settings.get("panic_radius").equalsIgnoreCase("null")) {
	            panicRadius = Integer.parseInt(settings.get("panic_radius"));
	            }
	        }
		}

	private void bindViews() {
		View helpview = findViewById(R.id.layout_help);
	    helpLayout = (FrameLayout) findViewById(R.id.layout_help);
	    Drawable alpha = helpview.getBackground();
	    // Alpha 240 of 255 leaves the help background slightly see-through.
	    alpha.setAlpha(240);
	    helpBackground = (LinearLayout) findViewById(R.id.v_help_bg);
	    descriptionLayout = (LinearLayout) findViewById(R.id.ll_description);
	    statusLayout = (LinearLayout) findViewById(R.id.ll_status);
	    alertStatusView = (TextView) findViewById(R.id.tv_alert_status);
	    currentStatusLayout = (RelativeLayout) findViewById(R.id.rl_current_status);
	    currentStatusView = (TextView) findViewById(R.id.tv_current_status);
	    loadingDotsView = (TextView) findViewById(R.id.tv_loading_dots);
	    generalButton = (ImageButton) findViewById(R.id.img_panic_general);
	    burglaryButton = (ImageButton) findViewById(R.id.img_panic_burglary);
	    ambulanceButton = (ImageButton) findViewById(R.id.img_panic_ambulance);
	    fireButton = (ImageButton) findViewById(R.id.img_panic_fire);
	    timerLayout = (LinearLayout) findViewById(R.id.ll_timer);
	    previewLayout = (LinearLayout) findViewById(R.id.ll_preview);
	    turnOffLayout = (LinearLayout) findViewById(R.id.ll_turn_off);
	    photoLayout1 = (RelativeLayout) findViewById(R.id.rl_photo1);
	    photoLayout2 = (RelativeLayout) findViewById(R.id.rl_photo2);
	    photoLayout3 = (RelativeLayout) findViewById(R.id.rl_photo3);
	    photoLayout4 = (RelativeLayout) findViewById(R.id.rl_photo4);
	    // Photos are numbered from 1, which takingPhotoText shows and takeNextPhoto counts up to
	    // 4.
	    photoIndex = 1;
	    photoView1 = (ImageView) findViewById(R.id.iv_photo1);
	    photoView2 = (ImageView) findViewById(R.id.iv_photo2);
	    photoView3 = (ImageView) findViewById(R.id.iv_photo3);
	    photoView4 = (ImageView) findViewById(R.id.iv_photo4);
	    selectedLayout1 = (RelativeLayout) findViewById(R.id.rl_photo_selected1);
	    selectedLayout2 = (RelativeLayout) findViewById(R.id.rl_photo_selected2);
	    selectedLayout3 = (RelativeLayout) findViewById(R.id.rl_photo_selected3);
	    selectedLayout4 = (RelativeLayout) findViewById(R.id.rl_photo_selected4);
	    cancelUploadLayout = (LinearLayout) findViewById(R.id.ll_cancel_upload);
	    uploadSkipLayout = (LinearLayout) findViewById(R.id.ll_upload_skip);
	    fadeInAnimation = AnimationUtils.loadAnimation(context,R.anim.fadein);
	    fadeOutAnimation = AnimationUtils.loadAnimation(context,R.anim.fadeout);
	    timerBackground = (LinearLayout) findViewById(R.id.v_timer_bg);
	    timerLayout.setVisibility(View.VISIBLE);
	    previewLayout.setVisibility(View.GONE);
	    turnOffLayout.setVisibility(View.GONE);
			
	    helpTimeView = (TextView) findViewById(R.id.tv_help_time);
	    helpTimeView.setTypeface(null, Typeface.BOLD);

	    flashButton = (ImageButton) findViewById(R.id.ib_toggle_flash);
	    flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Devices without a camera flash keep the flash off and only get a toast.
                if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
                    toggleAlarmType("Flash");
                else
                    Toast.makeText(PanicButtonNewActivity.this, getResources().getString(R.string.txt_device_not_equipped_camera_flash), Toast.LENGTH_SHORT).show();
            }
        });

	    soundButton = (ImageButton) findViewById(R.id.ib_toggle_sound);
	    soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAlarmType("Sound");
            }
        });
			
	    generalButton.setOnClickListener(alarmTypeListener);
	    burglaryButton.setOnClickListener(alarmTypeListener);
	    ambulanceButton.setOnClickListener(alarmTypeListener);
	    fireButton.setOnClickListener(alarmTypeListener);
	    // Starts with sound and flash off and the buttons drawn to match; status is still 0, so
	    // nothing is applied yet.
	    toggleAlarmType("Init");
	    
	    helpCancelButton = (Button) findViewById(R.id.btn_help_cancel);
	    helpCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTurnOffDialog();
			}
	    	
	    });

	    // Stops the automatic upload and switches to manual choice: every saved photo starts
	    // selected with its overlay shown, and tapping a photo toggles its overlay and its entry
	    // in selectedUris.
	    cancelUploadButton = (Button) findViewById(R.id.btn_cancel_upload);
	    cancelUploadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    uploadHandler.removeCallbacks(uploadRunnable);
			    dotsHandler.removeCallbacks(dotsRunnable);
			    loadingDotsView.setVisibility(View.GONE);
			    uploadCountdown = 10;
			    currentStatusView.setText(selectPhotoText);
			    int photoCount = savedUris.size();
			    String selectedStrId;
			    
			    // Pre-selects one entry per saved URI, keyed by zero-based position.
			    for (int i = 1; i <= photoCount; i++) {
					selectedStrId = "rl_photo_selected" + i;
					int identifier = getResources().getIdentifier(selectedStrId, "id", getPackageName());
					if (identifier!=0) {
						RelativeLayout relativeLayout = (RelativeLayout) findViewById(identifier);
						relativeLayout.setVisibility(View.VISIBLE);
					}
					int idx = i-1;
					selectedUris.put(idx, savedUris.get(idx));
				}
			    
			    for (int i = 1; i <= savedUris.size(); i++) {
					String photoStrId = "rl_photo" + i;
					int identifier = getResources().getIdentifier(photoStrId, "id", getPackageName());

					if (identifier!=0) {
						RelativeLayout photoLayout = (RelativeLayout) findViewById(identifier);
						// The tag carries the one-based photo number and the overlay id so the
						// shared click handler knows which photo was tapped.
						photoLayout.setTag(new int[]{i, getResources().getIdentifier("rl_photo_selected" + i, "id", getPackageName())});
						photoLayout.setOnClickListener(new View.OnClickListener() {
												
							@Override
							public void onClick(View v) {
								int[] idx = (int[]) v.getTag();
								int index = idx[0];
								int resource = idx[1];
								int uriIdx = index-1;
								RelativeLayout relativeLayout = (RelativeLayout) findViewById(resource);

								if (selectedUris.containsKey(uriIdx)) {
									relativeLayout.setVisibility(View.GONE);
									selectedUris.remove(uriIdx);
								} else {
									relativeLayout.setVisibility(View.VISIBLE);
									selectedUris.put(uriIdx, savedUris.get(uriIdx));
								}

							}
						});
					}
				}
			    uploadSkipLayout.setVisibility(View.VISIBLE);
			    cancelUploadLayout.setVisibility(View.GONE);
			}
			    	
	    });

	    uploadButton = (Button) findViewById(R.id.btn_upload);
	    uploadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty selection is refused here, so a manual upload never falls back to
				// sending every saved photo.
				if(selectedUris.isEmpty())
					Toast.makeText(PanicButtonNewActivity.this, getResources().getString(R.string.txt_please_select_photo_upload), Toast.LENGTH_LONG).show();
				else
					uploadPhotos();
			}
	    	
	    });
	    
	    skipButton = (Button) findViewById(R.id.btn_skip);
	    skipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    // Skipping ends the photo phase without uploading.
			    showUploadStatus(true);
			}
	    	
	    });
	    
	    turnOffButton = (ImageButton) findViewById(R.id.ib_turn_off);
	    turnOffButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    showTurnOffDialog();
			}
	    	
	    });
	    
	    // Obtained last; timerRunnable first uses it one second after the countdown starts.
	    vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	private void loadStrings() {
		sosSentText = getResources().getString(R.string.sos_request_sent);
		takingPhotoText = getResources().getString(R.string.taking_photo);
		savedText = getResources().getString(R.string.photos_saved_to_gallery);
		uploadPictureText = getResources().getString(R.string.uploadpicture);
		selectPhotoText = getResources().getString(R.string.select_photo_to_upload);
		uploadedText = getResources().getString(R.string.photos_uploaded_and_sent);
		turnOffText = getResources().getString(R.string.turn_off_panic);
		passwordFailText = getResources().getString(R.string.password_fail);
		successText = getResources().getString(R.string.success);
		}
	
	/**
	 * Returns "OUTSIDE" only when panicEnabled is set and the current fix is at least panicRadius
	 * away from the panic centre, otherwise "INSIDE". It also overwrites currentLatitude and
	 * currentLongitude with the fix it used. The check runs only when no request is marked and
	 * nothing is being sent, and it marks one.
	 */
	public String getLocationStatus() {
		String status = "INSIDE";
		locationService = new AppLocationService(this);
		if (locationRequested || sending) {}
		else
		{
		locationRequested = true;
		if (locationService.isLocationFound() == true) {
            double latitude_neighbourhoob = 0;
            double longitude_neighbourhoob = 0;
            double distance_neighbourhoob = 0;
	        double latitude_current = 0;
			double longitude_current = 0;
			float latitude_distance = 0;
			float results[] = new float[1];
			
			latitude_current = locationService.getLatitude();
            longitude_current = locationService.getLongitude();

            locationService.updateLocation();
            // Both strings are parsed once either is set.
            if (!TextUtils.isEmpty(panicLatitude) || !TextUtils.isEmpty(panicLongitude)) {
                latitude_neighbourhoob = Double.parseDouble(panicLatitude);
                longitude_neighbourhoob = Double.parseDouble(panicLongitude);
                // Dividing both the radius and the metres from distanceBetween by 1000 keeps them
                // on the same scale, so the test amounts to metres against panicRadius.
                distance_neighbourhoob = panicRadius / 1000.0;
            }
            Log.d("PanicButtonNewActivity", "location_current: " + latitude_current + " " + longitude_current);
            Log.d("PanicButtonNewActivity", "location_neighbourhoob: " + latitude_neighbourhoob + " " + longitude_neighbourhoob);
            currentLatitude = String.valueOf(latitude_current);
            currentLongitude = String.valueOf(longitude_current);

            try {
                // distanceBetween writes the distance in metres to results[0]; on an
                // IllegalArgumentException it stays 0.
                Location.distanceBetween(latitude_current,longitude_current,latitude_neighbourhoob,longitude_neighbourhoob, results);
            } catch (IllegalArgumentException e) {
                Log.e("Error",e.getMessage());
            }

            Log.d("PanicButtonNewActivity", "location result: " + results[0]);

            latitude_distance = results[0] / 1000;

            Log.d("PanicButtonNewActivity", "location_distance: " + latitude_distance);

            // Example: radius 500 is 0.5 and a fix 800 m away gives 0.8, so the status is
            // "OUTSIDE"; at 300 m it stays "INSIDE".
            if(panicEnabled) {
                if (latitude_distance >= distance_neighbourhoob) {
                    status = "OUTSIDE";
                } else {
                    status = "INSIDE";
                    }
                }
            }
	    	}
		return status;
		}
	
	/**
	 * Sends the panic alert and stores the returned panic id; the sending flag spans the request
	 * so dependent tasks can wait for it.
	 */
	private class sendPushAlert extends AsyncTask<Void, Void, Void> {
		WebService webService = new WebService();
		private final String action = "sendPanicAlert";
		
		private final String alertType;
		private final String cover;
	    private final String latitude;
	    private final String longitude;
		
		/**
		 * Takes the values current when pushRunnable fires.
		 */
		sendPushAlert(String type, String cover, String latitude, String longitude) {
			this.alertType = type;
			this.cover = cover;
			this.latitude = latitude;
			this.longitude = longitude;
	        Log.d("PanicButtonNewActivity", "mType: " + type);
			}
		
		protected void onPreExecute(){
			super.onPreExecute();
			sending = true;
		    }
		
		@Override
		protected Void doInBackground(Void... arg0) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", sessionToken);
            requestParams.put("sType", alertType);
            requestParams.put("sCover", cover);
            requestParams.put("sLatitude", latitude);
            requestParams.put("sLongitude", longitude);
            responseMap = webService.invokeProjectService(requestParams);
            // A "success" value other than the text true counts as failure.
            successFlag = Boolean.parseBoolean(responseMap.get("success").toString());

            if (successFlag) {
                try {
                    dataArray = new JSONArray(responseMap.get("data").toString());
                    JSONObject object = dataArray.getJSONObject(0);
                    // Written on the activity, where locationRunnable, stopPushAlert and
                    // UploadEmergencyPhotos read it.
                    panicId = object.getInt("iPanicId");
                    Log.d("PanicButtonNewActivity", "panic id: " + panicId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("PanicButtonNewActivity", "Fail to catch json data. ");
                }
            } else {
                Log.e("PanicButtonNewActivity", "Couldn't get any data from the url.Retrying");
            }

            return null;
		}
		
		@Override
	    protected void onPostExecute(Void result) {
			super.onPostExecute(result);

            SharedPreferences preferences = getSharedPreferences("PanicButtonCooldownPreference", MODE_PRIVATE);
            // 15 * 60 * 1000 = 900000 ms, so an alert at 10:00:00 stores 10:15:00 under the user
            // id, written whether or not the request succeeded.
            long cooldownDurationInMill = 15 * (60 * 1000);
            Date dateTime = new Date(System.currentTimeMillis() + cooldownDurationInMill);
            String dateString = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH).format(dateTime);

            SharedPreferences.Editor preferenceEditor = preferences.edit();
                preferenceEditor.putString(userId, dateString);
                preferenceEditor.commit();

            // Clearing it here on the main thread is what lets stopPushAlert and
            // UploadEmergencyPhotos leave their wait.
            sending = false;
            if (successFlag) {
                String panicHappenTime = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(Calendar.getInstance().getTime());
                // Persists the running alert so it can be stopped later; stopPushAlert clears
                // these entries.
                prefsEditor = panicPrefs.edit();
                prefsEditor.putBoolean("stopPanic", false);
                prefsEditor.putInt("iPanicId", panicId);
                prefsEditor.putString("emergencyType", alertType);
                prefsEditor.putString("panicStart", panicHappenTime);
                prefsEditor.commit();
            } else {
                // A failure is reported only when an upload has started, by closing its dialog and
                // showing the server error.
                if (uploadPending) {
                    if (uploadDialog != null) {
                        if (uploadDialog.isShowing()) {
                            uploadDialog.dismiss();
                        }
                    }
                    String errorMsg = String.valueOf(responseMap.get("error").toString());
                    CommonUtilities.showMessageDialog(PanicButtonNewActivity.this, errorMsg, false);
                }
            }
	    }
	}

	/**
	 * Sends the latest coordinates for the current panic id; the result is only stored in
	 * successFlag.
	 */
	private class updateGPSLocation extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String latitude;
        private final String longitude;

        updateGPSLocation(String latitude, String longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", "updtGPSLocation");
            requestParams.put("sToken", sessionToken);
            // panicId is read when the request is built, not when the task was created.
            requestParams.put("iPanicId", panicId);
            requestParams.put("sLatitude", latitude);
            requestParams.put("sLongitude", longitude);
            responseMap = webService.invokeProjectService(requestParams);
            successFlag = Boolean.parseBoolean(responseMap.get("success").toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	super.onPostExecute(result);
        }
    }
	
	/**
	 * Uploads the chosen photos for the current alert behind a non-cancelable progress dialog,
	 * then shows the final screen or the server error.
	 */
	private class UploadEmergencyPhotos extends AsyncTask<Void, Integer, Void> {
        WebService webService = new WebService();
        int panicId = 0;
        ArrayList<Uri> photoUris = new ArrayList<Uri>();
        
        /**
         * An empty selection means the automatic upload, which sends every saved photo; otherwise
         * only the selected URIs are sent.
         */
        UploadEmergencyPhotos() {
            panicId = PanicButtonNewActivity.this.panicId;

            if(selectedUris.isEmpty())
            	photoUris = savedUris;
            else
            	photoUris.addAll(selectedUris.values());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Status 3 takes the upload out of the pause, resume and turn-off cases for idle and
            // active.
            status = 3;
            View promptView = LayoutInflater.from(PanicButtonNewActivity.this).inflate(R.layout.dialog_common_progress, null);

            android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(PanicButtonNewActivity.this);
            alertDialog.setView(promptView);
            alertDialog.setCancelable(false);

            TextView descText = (TextView) promptView.findViewById(R.id.tv_progress_desc);
            LinearLayout llRoot = (LinearLayout) promptView.findViewById(R.id.ll_root);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                llRoot.setBackgroundResource(R.drawable.common_dialog);
            }
            descText.setText(getString(R.string.photos_uploading_do_not_interrupt));
            progressBar = (ProgressBar) promptView.findViewById(R.id.pb_horizontal);
			progressBar.setMax(100);
			progressBar.setProgress(0);
			uploadDialog = alertDialog.create();
            uploadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			uploadDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
        	// Holds the request until sendPushAlert.onPostExecute has run, so the panic id read
        	// next is the one the server returned.
        	while (sending){}
    		panicId = PanicButtonNewActivity.this.panicId;
			requestParams = new RequestParams();
            requestParams.put("sRequestType", "POST");
			requestParams.put("sAction", "uploadEmergencyPhotos");
			requestParams.put("sToken", sessionToken);
			requestParams.put("iPanicId", panicId);
			File file;
			int index = 1;
			String path;
			
			// Files go out as emergencyPhoto1, emergencyPhoto2 and so on in list order.
			for (Uri uri : photoUris){
				try {
					path = getPathFromUri(PanicButtonNewActivity.this,uri);
					file = new File(path);
					requestParams.put("emergencyPhoto"+index, file);
				} catch (FileNotFoundException e) {
					Log.d("PanicButtonNewActivity", "FileNotFoundException: ");
					e.printStackTrace();
				}
				// The number advances even when a file cannot be attached, so three photos with
				// the second missing send emergencyPhoto1 and emergencyPhoto3.
				index++;
			}
			
			responseMap = webService.invokeProjectService(requestParams);
			successFlag = Boolean.parseBoolean(responseMap.get("success").toString());
            return null;
            
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.d("PanicButtonNewActivity","Progress="+ values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Both outcomes close the dialog; only success moves on to the turn-off screen.
            if (successFlag) {
                uploadDialog.dismiss();
                showUploadStatus(false);
            	}
            else {
                uploadDialog.dismiss();
                String errorMsg = String.valueOf(responseMap.get("error").toString());
                CommonUtilities.showMessageDialog(PanicButtonNewActivity.this, errorMsg, false);
            	}
        }
    }
	
	/**
	 * Sends the stop request for the current alert and, on success, clears everything stored in
	 * panicPrefs.
	 */
	private class stopPushAlert extends AsyncTask<Void, Void, Void> {
		WebService webService = new WebService();
		private final String action = "stopPanicAlert";
		
		private int panicId;
		
		stopPushAlert(int id) {
			panicId = id;
			}
		
		protected void onPreExecute(){
			super.onPreExecute();
		    }
		
		@Override
		protected Void doInBackground(Void... arg0) {
        	while (sending){}
    		// Replaces the id passed to the constructor with the one current after the wait,
    		// covering an alert id that arrived after stopAlarm.
    		panicId = PanicButtonNewActivity.this.panicId;
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", sessionToken);
            requestParams.put("iPanicId", panicId);
            responseMap = webService.invokeProjectService(requestParams);
            successFlag = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            return null;
		}
		
		@Override
	    protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (successFlag) {
                prefsEditor = panicPrefs.edit();
                prefsEditor.clear();
                prefsEditor.commit();
            	}
	    }
	}
	
	/**
	 * Back does nothing, so only the turn-off dialog can close the screen.
	 */
	@Override
	public void onBackPressed() {
		Log.d("PanicButtonNewActivity", "Cannot be close because is panic button");
	}

	/**
	 * The preferences are loaded before initialize because a sendPushAlert started from there
	 * later writes to panicPrefs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_panicbutton_new);
		CommonUtilities.setOrientationByScreenSize(this);
	    setupActionBar();
	    loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
	    password = loginPrefs.getString("password", "");
	    settingPrefs = getSharedPreferences("SettingPrefs", MODE_PRIVATE);
	    panicAlertType = settingPrefs.getInt("PanicAlertType", 0);
	    panicPrefs = getSharedPreferences("panicPrefs", MODE_PRIVATE);

	    initialize();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return true;
	}

	/**
	 * Removes all five runnables and releases the camera so nothing fires on a destroyed screen;
	 * tasks already started keep running.
	 */
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    Log.e("PanicButtonNewActivity", "ondestroy");
	    pushHandler.removeCallbacks(pushRunnable);
	    dotsHandler.removeCallbacks(dotsRunnable);
	    timerHandler.removeCallbacks(timerRunnable);
	    uploadHandler.removeCallbacks(uploadRunnable);
	    releaseCamera();
	    locationHandler.removeCallbacks(locationRunnable);
	    if (timerBitmap != null) {
	        timerBitmap.recycle();
	        timerBitmap = null;

		    }
	    Runtime.getRuntime().gc();
	    finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    return super.onOptionsItemSelected(item);
	}

	/**
	 * Freezes the countdown, or holds the photo sequence through dialogPending, until onResume.
	 */
	@Override
	public void onPause(){
	    super.onPause();
	    paused = true;
	    Log.e("PanicButtonNewActivity", "onPause: " + paused);

	    if (paused) {
			if(status == stateIdle) {
				timerHandler.removeCallbacks(timerRunnable);
		    	}
			if(status == stateActive) {
		        dialogPending = true;
		    	}
	    	}
		}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only records each result in its CommonUtilities flag, by request code: 0 camera, 1 storage,
	 * 2 location; the countdown is started by onResume, not here.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    //Record whether each requested permission was granted
	    switch (requestCode) {
	        case 0:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                CommonUtilities.isMenuLoaded = true;
	            } else {
	            	CommonUtilities.isMenuLoaded = false;
	            	}
	            break;
	            
	        case 1:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                CommonUtilities.isModuleLoaded = true;
	            } else {
	            	CommonUtilities.isModuleLoaded = false;
	            	}
	            break;
	            
	        case 2:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	CommonUtilities.isProfileLoaded = true;
	            } else {
	            	CommonUtilities.isProfileLoaded = false;
	            	}
	            break;
	            
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        }
		}

	/**
	 * After a pause, requests location again, which may post the alert, then resumes the countdown
	 * or the photo sequence according to status.
	 */
	@Override
	public void onResume(){
	    super.onResume();
	    Log.e("PanicButtonNewActivity", "onResume: " + paused);
	    if (paused) {
	    	paused = false;
	        requestLocation();
			if(status == stateIdle) {
				timerHandler.postDelayed(timerRunnable, 1000);
		    	}

			if(status == stateActive) {
			    dialogPending = false;
			    takeNextPhoto();
		    	}
	    	}
		}
	
	/**
	 * Hides the action bar for the full-screen panic layout and resets ready and flashOn before
	 * initialize runs.
	 */
	public void setupActionBar() {
	    ActionBar actionBar = getSupportActionBar();
	    if (actionBar != null) {
	        actionBar.hide();
	        }
	    ready = true;
	    flashOn = false;
		}
	}
