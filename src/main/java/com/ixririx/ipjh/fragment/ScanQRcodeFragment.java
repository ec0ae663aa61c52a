/*
 * Runs a security guard's QR scanning screen: camera preview frames are decoded with ZBar, or a
 * code is typed in, and the result is looked up through the web service as a resident or a
 * visitor. A decoded frame stops the preview and sets scanPaused; an AsyncTask (GetResident or
 * UserTask) then fills the many shared String fields on its background thread, and its
 * onPostExecute picks a dialog or a next task from the visit status and dates. Visitor check-in
 * goes through checkVisitorBlacklistTask before opening walk-in registration, and check-out goes
 * through updtVisitorStatus. Most dialog buttons end in resumeScanning, which restarts the preview
 * only after a camera read paused it. The camera is released in onPause unless navigatingState is
 * 1, and onResume reopens it under a fresh CameraPreview.
 */
package com.ixririx.ipjh.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.Security.EditVisitor1Fragment;
import com.ixririx.ipjh.fragment.Security.RegisterWalkInVisitorNew1;
import com.ixririx.ipjh.fragment.Security.SecurityHomeBottomMenuFragment;
import com.ixririx.ipjh.qrcode.CameraPreview;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DownloadImageTask;
import com.ixririx.ipjh.utils.SendEmailWebservices;
import com.ixririx.ipjh.utils.SendPushNotification;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import com.loopj.android.http.RequestParams;
import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every transaction here targets R.id.frame_container in the host activity's support fragment
 * manager, so the host layout must have that container.
 */
public class ScanQRcodeFragment extends Fragment {

    static {
        // Runs once when the class is first loaded, before onCreate builds the ImageScanner; if
        // the native library cannot be found, loading the class fails with a link error.
        System.loadLibrary("iconv");
    }

    ImageView photoView;
    /**
     * Filled by UserTask and GetResident on their background threads and read by the dialogs and
     * the navigation arguments after onPostExecute, so they always describe the latest lookup. The
     * action strings are the sAction values sent to the service. pendingVisitorId is never
     * reassigned here, so every visitor lookup sends an empty iVisitorId with the QR code.
     */
    private String scannedCode, visitorRecordId, visitorName, visitorGender, visitorMobile, visitorPhotoUrl, visitorIdLicense, visitorCount, blacklisted, visitorId
            , identityPhotoUrl, visitToken, departDate, departTime, visitDate, visitTime, blockstreetId, blacklistedStatus,
            unitId, unitNo, residentId, residentName, residentPhotoUrl, visitPurpose, visitStatus, visitPass, residentSex, residentUnitNoText, neighbourhoodId,
            companyId, authToken, updateStatusAction = "updtVisitorStatus", deviceTokenAction = "getDeviceToken",
            userId, userType, checkOutTime, checkedInDuration,
            stayDuration, getVisitorAction = "getVisitor2", pendingVisitorId = "", extraField, pendingAction, checkInAction = "VISIT_NOTIFY_CHECKIN",
            visitType, withVehicle, vehicleNo, checkInTime, recurring, getUserAction = "getUser", blacklistCheckAction = "checkVisitorBlacklist", idType, checkOutAction = "CHECK_OUT";

    /**
     * Shared by all four tasks: each doInBackground overwrites them and its onPostExecute reads
     * them back, so they hold only the most recent request's result.
     */
    HashMap<String, Object> responseMap;
    Boolean responseSuccess;
    JSONArray responseData;
    String statusMessage;

    RequestParams spareParams = new RequestParams();
    ArrayList<HashMap<String, String>> scanHistory = new ArrayList<>();
    /**
     * checkInStage 0 lets a camera read start a visitor lookup and lets the blacklist result open
     * walk-in registration; it becomes 1 after that navigation and is reset to 0 in onCreateView
     * and onResume. navigatingState is 1 only between openRegisterWalkIn and the next onResume.
     */
    private int checkInStage = 0, navigatingState = 0;
    /**
     * Created and configured in onCreate and used by previewCallback for every frame.
     */
    ImageScanner scanner;

    private boolean checkedVisitor;

    private CameraPreview cameraPreview;

    private Handler handler;
    private ImageButton backButton;
    private Camera camera;
    /**
     * Width of the manual entry field, chosen by screen density in buildScannerInput.
     */
    private int fieldWidth;

    /**
     * Kept as fields so the button listeners created inside each show method can dismiss the
     * dialog they belong to.
     */
    private AlertDialog residentDialog, blacklistDialog, actionSuccessDialog, checkOutDialog, pendingInviteDialog;

    private String emptyHint = "";

    /**
     * Compared with the visit's neighbourhoodId and the resident's CompanyId; a record with a
     * different id is shown as an invalid code.
     */
    private String condoId;

    /**
     * One instance is reused by every task; put overwrites keys of the same name, and keys from
     * earlier requests are not cleared.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Set when a frame yields a code; resumeScanning acts only while it is true and clears it, so
     * a second call does nothing.
     */
    private boolean scanPaused = false;
    private SendPushNotification pushNotifier;

    /**
     * Gates autoFocusRunnable; it is cleared on a decode and on release so a runnable already
     * posted skips its autoFocus call.
     */
    private boolean autoFocusActive = true;
    private String emptyNote = "";
    private boolean resultReceived = false;
    Fragment childFragment = null;
    //Runtime permission
    private SharedPreferences permissionPrefs;
    private boolean cameraPermissionPending = false;
    /**
     * Index 0 (camera) is checked in onResume and for request code 101, index 1 (storage) for
     * request code 103.
     */
    String[] requiredPermissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private SessionManager session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prefs file name "permissionStatus", private to the app.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);

        pushNotifier = new SendPushNotification();

        session = new SessionManager(getActivity().getApplicationContext());

        session.requireLogin();

        // The session map supplies the token sent as sToken, the user id sent as iCompanyUserId on
        // status updates, and the condo id used to reject codes from another site.
        HashMap<String, String> user = session.getUserDetails();
        authToken = user.get("token");
        userId = user.get("userid");
        condoId = user.get("condoid");
        userType = user.get("usertype");

        // Locks the host activity to portrait when this fragment is created; nothing in this class
        // restores the previous orientation.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Created on the main thread, so the delayed autofocus runnable it posts runs on the main
        // thread.
        handler = new Handler();

        // Camera.open() may fail, and in that case camera stays null until onResume tries again.
        // CameraPreview, resumeScanning() and the focus loop all use this same instance.
        camera = openCamera();

        // Symbol type 0 applies the setting to all symbologies; a density of 3 on both axes makes
        // ZBar scan every third row and column of each frame, trading some accuracy for speed.
        scanner = new ImageScanner();
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);
    }

    /**
     * Popping inclusively up to the first entry's name empties the whole back stack; used before
     * the blacklist dialog replaces the container with the home screen.
     */
    private void clearBackStack() {
        //clear back stack here
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Builds a full-size overlay on top of the camera preview: a bottom-margined horizontal row
     * holding a RelativeLayout with the code field and, to its end, an enter button aligned to the
     * field's top and bottom. It must be added after the preview so it draws above it.
     */
    private void buildScannerInput(FrameLayout intoView) {
        // Overlay holding the manual QR code entry field and its enter button.
        RelativeLayout qrCodeScannerParentView = new RelativeLayout(getActivity());
        RelativeLayout qrCodeScannerInputLayout = new RelativeLayout(getActivity());
        LinearLayout buttonsLayout = new LinearLayout(getActivity());
        qrCodeScannerParentView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        intoView.addView(qrCodeScannerParentView);
        RelativeLayout.LayoutParams buttonsLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams qrCodeScannerParentViewParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonsLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        int layoutMarginSize = (int) getResources().getDimension(R.dimen.activity_login_form_margin_size);
        int btnMarginSize = (int) getResources().getDimension(R.dimen.activity_login_button_margin_size);
        buttonsLayoutParam.setMargins(0, 0, 0, layoutMarginSize);

        qrCodeScannerInputLayout.setLayoutParams(qrCodeScannerParentViewParam);
        buttonsLayout.setLayoutParams(buttonsLayoutParam);
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        qrCodeScannerParentView.addView(buttonsLayout);

        buttonsLayout.addView(qrCodeScannerInputLayout);

        // Screens at 265 dpi or below take the width from one dimension resource and denser
        // screens from another; the result sizes the EditText.
        DisplayMetrics displayMatric = getResources().getDisplayMetrics();
        if (displayMatric.densityDpi <= 265) {
            fieldWidth = (int) getResources().getDimension(R.dimen.drawer_slider_width);
        } else {
            fieldWidth = (int) getResources().getDimension(R.dimen.profile_height);
        }
        int logoWidth = (int) getResources().getDimension(R.dimen.login_banner_logo_width);
        final EditText qrCodeNo = new EditText(getActivity());
        RelativeLayout.LayoutParams qrNoEditTxtParam = new RelativeLayout.LayoutParams(fieldWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        qrNoEditTxtParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        qrNoEditTxtParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        qrNoEditTxtParam.setMargins(0, 0, 0, layoutMarginSize);
        qrCodeNo.setLayoutParams(qrNoEditTxtParam);
        // A generated id is needed because the enter button's END_OF, ALIGN_TOP and ALIGN_BOTTOM
        // rules refer to the field by id.
        int identifier = qrCodeNo.generateViewId();
        qrCodeNo.setId(identifier);
        qrCodeNo.setBackground(getResources().getDrawable(R.drawable.custom_qr_code_edittext));
        qrCodeNo.setHint(getResources().getString(R.string.txt_enter_qrcode));
        qrCodeNo.setGravity(Gravity.BOTTOM);

        final ImageView enterBtn = new ImageView(getActivity());
        RelativeLayout.LayoutParams enterBtnParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        enterBtnParam.addRule(RelativeLayout.END_OF, identifier);
        enterBtnParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        enterBtnParam.addRule(RelativeLayout.ALIGN_TOP, identifier);
        enterBtnParam.addRule(RelativeLayout.ALIGN_BOTTOM, identifier);
        enterBtnParam.setMargins(0, 0, btnMarginSize, layoutMarginSize);
        enterBtn.setLayoutParams(enterBtnParam);
        enterBtn.setBackground(getResources().getDrawable(R.drawable.bg_qr_enter_button));
        qrCodeScannerInputLayout.addView(qrCodeNo);
        qrCodeScannerInputLayout.addView(enterBtn);
        // Typed codes follow the same routing as camera reads, but this path leaves the preview
        // running and scanPaused unset.
        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scannedCode = qrCodeNo.getText().toString();
                if (TextUtils.isEmpty(scannedCode)) {
                    Toast.makeText(getActivity(), "Please enter the QR code number", Toast.LENGTH_SHORT).show();
                } else {
                    scannedCode = qrCodeNo.getText().toString();
                    // A leading "R" marks a resident code, anything else a visitor code
                    String firstString = scannedCode.substring(0, 1);
                    String secondString = scannedCode.substring(1, scannedCode.length());
                    if (firstString.equalsIgnoreCase("R")) {
                        new GetResident(getUserAction, authToken, secondString).execute();
                    } else {
                        checkedVisitor = true;
                        // Unlike the camera path, this lookup is not gated by checkInStage.
                        new UserTask(getVisitorAction, authToken, pendingVisitorId, scannedCode).execute();
                    }
                }
            }
        });

        // Hides the keyboard whenever focus changes, both on gaining and on losing it.
        qrCodeNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                hideKeyboard(v);
            }
        });
    }

    /**
     * Camera.open() opens the first back-facing camera; any failure, including a camera held by
     * another app, is swallowed and returns null, so callers get either an open camera or null.
     */
    public static Camera openCamera() {
        Camera c = null;
        try {
            c = Camera.open();
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Request code 1 captures a photo into temp.jpg at the external storage root through the
     * FileProvider authority, code 2 picks from the gallery; onActivityResult handles both with
     * the same codes. Any other code returns before isModuleLoaded is set.
     */
    private void openImageSource(int requestCode) {
        if (requestCode == 1) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File f = new File(android.os.Environment.getExternalStorageDirectory(), "temp.jpg");
            Uri fileURI = FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", f);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileURI);
            startActivityForResult(takePictureIntent, 1);
            CommonUtilities.isMenuLoaded = true;
        } else if (requestCode == 2) {
            Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pickPhoto, 2);
        } else {
            return;
        }
        CommonUtilities.isModuleLoaded = true;
    }

    /**
     * The preview callback is removed before release so no frame arrives for a released camera,
     * and the field is nulled so onResume knows to open a new one; calling it again with no camera
     * does nothing.
     */
    private void releaseCamera() {
        if (camera != null) {
            autoFocusActive = false;
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // checkInStage is reset so a recreated view, for example after Back from another screen,
        // accepts a new visitor lookup.
        View qrCodeView = inflater.inflate(R.layout.activity_scan_qrcode, container, false);
        checkInStage = 0;
        // The camera may still be null here if openCamera failed in onCreate.
        cameraPreview = new CameraPreview(getActivity(), camera, previewCallback, autoFocusCallback);
        FrameLayout scanPreview = (FrameLayout) qrCodeView.findViewById(R.id.cameraPreview);
        // The preview is added first and the manual entry overlay after it, so the overlay draws
        // on top.
        scanPreview.addView(cameraPreview);
        buildScannerInput(scanPreview);

        backButton = (ImageButton) qrCodeView.findViewById(R.id.img_navigate_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back simply pops the most recent back stack entry of the host activity.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return qrCodeView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // navigatingState is 1 only while openRegisterWalkIn() is replacing this fragment. In
        // every other pause the camera is released so other apps can open it; onResume opens it
        // again.
        if (navigatingState != 1) {
            // Keep the camera only while navigating to the walk-in registration
            releaseCamera();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also covers the case where onPause kept the camera because navigatingState was 1.
        releaseCamera();
    }

    /**
     * Posted one second after each autofocus completes; together with autoFocusCallback this
     * repeats focusing for as long as autoFocusActive stays true.
     */
    private Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            if (autoFocusActive) {
                camera.autoFocus(autoFocusCallback);
            }
        }
    };

    /**
     * Handles each preview frame: the raw bytes are wrapped as a Y800 image of the current preview
     * size and scanned. When ZBar finds a symbol, the preview is stopped and the callback removed
     * so no further frames arrive, the sound plays, and the code is routed as in manual entry.
     * Nothing more happens until a dialog calls resumeScanning.
     */
    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Preview size is read on every frame so the image dimensions always match the byte
            // buffer of that frame.
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            // scanImage returns the number of symbols found, so any nonzero value means at least
            // one code was decoded.
            int result = scanner.scanImage(barcode);

            if (result != 0) {
                autoFocusActive = false;
                // The outer field is named explicitly because the callback's camera parameter
                // shadows it.
                ScanQRcodeFragment.this.camera.setPreviewCallback(null);
                ScanQRcodeFragment.this.camera.stopPreview();
                SymbolSet syms = scanner.getResults();
                // If one frame holds several codes, the loop leaves scannedCode with the last one.
                for (Symbol sym : syms) {
                    scannedCode = sym.getData();
                }
                //Get current time and set to checkIn time
                Calendar cal = Calendar.getInstance();
                // Records the read time on a 24-hour clock; a later UserTask overwrites
                // checkInTime with the server's check-in value.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                String currentCheckInTime = sdf.format(cal.getTime());
                checkInTime = currentCheckInTime;
                // Scanning stays paused until resumeScanning() is called
                scanPaused = true;
                // Play the scan sound through a notification
                NotificationManager nMN = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                Uri uri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.beep_sound);
                Notification mNotify = new NotificationCompat.Builder(getActivity().getApplicationContext())
                        .setSmallIcon(R.drawable.icn_pjh_logo)
                        .setSound(uri).build();
                // Using the same notification id each time replaces the previous one instead of
                // stacking a new notification per scan.
                nMN.notify(0, mNotify);
                String firstString = scannedCode.substring(0, 1);
                String secondString = scannedCode.substring(1, scannedCode.length());
                if (firstString.equalsIgnoreCase("R")) {
                    new GetResident(getUserAction, authToken, secondString).execute();
                } else {
                    checkedVisitor = true;
                    // After walk-in registration has been opened (stage 1), camera reads of
                    // visitor codes start no lookup until onResume resets the stage.
                    if (checkInStage == 0) {
                        new UserTask(getVisitorAction, authToken, pendingVisitorId, scannedCode).execute();
                    }
                }
            }
        }
    };

    // Mimic continuous auto-focusing
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        // The success flag is ignored; every completed focus schedules the next attempt 1000 ms
        // later on the handler.
        public void onAutoFocus(boolean success, Camera camera) {
            handler.postDelayed(autoFocusRunnable, 1000);
        }
    };

    /**
     * Code 100 covers camera plus storage for photo capture and code 102 covers storage for
     * gallery picking. On denial, a rationale dialog is offered only when Android says one should
     * be shown; its ALLOW re-requests just the missing permission, and the result comes back
     * through this same method.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // An empty result array, as when the request is interrupted, counts as not granted;
            // otherwise one denied entry is enough to fail.
            boolean allPermissionsGranted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }

            if (allPermissionsGranted) {
                openImageSource(1);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.CAMERA)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_camera));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage("This lets you use your camera inside of i-PjH");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage("This lets i-PjH store and access information like photos on your phone and its SD card.");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // This re-request uses code 102, so if storage is granted the next result
                        // opens the gallery (source 2) rather than the camera.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                Toast toast = Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT);
                toast.show();
            }
        } else if (requestCode == 102) {
            // Only the first result is checked, since code 102 always requests the single storage
            // permission.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImageSource(2);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage("This lets i-PjH store and access information like photos on your phone and its SD card.");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                Toast toast = Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Needs a view attached to a window, since its window token selects the keyboard to hide.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from walk-in registration clears the flag so the next pause releases the
        // camera again.
        if (navigatingState == 1) {
            navigatingState = 0;
        }
        // Opens the photo capture when a camera permission granted while away is found on return.
        if (cameraPermissionPending && ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
            openImageSource(1);
        }
        // Reset so a visitor code read after returning to this screen starts a lookup again.
        checkInStage = 0;
        // The camera released at pause is opened again, under a new preview beneath the manual
        // entry overlay, since the old preview holds the released camera.
        if (camera == null) {
            camera = openCamera();
            autoFocusActive = true;
            // getView() is non-null here because onCreateView has already built the layout.
            FrameLayout scanPreview = (FrameLayout) getView().findViewById(R.id.cameraPreview);
            scanPreview.removeView(cameraPreview);
            cameraPreview = new CameraPreview(getActivity(), camera, previewCallback, autoFocusCallback);
            scanPreview.addView(cameraPreview, 0);
        }
    }

    /**
     * Undoes the decode step of previewCallback in the same order it was stopped: the frame
     * callback is put back, the preview restarts, and the autofocus loop is restarted with a
     * direct autoFocus call since the posted runnable had stopped.
     */
    public void resumeScanning() {
        if (scanPaused) {
            scanPaused = false;
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            autoFocusActive = true;
            camera.autoFocus(autoFocusCallback);
        }
    }

    /**
     * Shows a non-cancelable message dialog whose only button resumes scanning; used for every
     * rejection outcome of a lookup.
     */
    public void showActionSuccess(String msg) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) v.findViewById(R.id.layout_root);
        ImageView imageViewPhoto = (ImageView) v.findViewById(R.id.img_photo);
        Button btnOK = (Button) v.findViewById(R.id.btn_ok);
        TextView txMessage = (TextView) v.findViewById(R.id.tv_msg);

        imageViewPhoto.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_alert));

        // The rounded backgrounds are applied only on Lollipop and later; older versions keep the
        // layout's defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOK.setBackgroundResource(R.drawable.common_dialog_button);
        }

        actionSuccessDialog = builder.create();
        actionSuccessDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        actionSuccessDialog.show();

        // Setting the text after show() still works because the dialog displays the same inflated
        // view.
        txMessage.setText(msg);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionSuccessDialog.dismiss();
                resumeScanning();
            }
        });
    }

    /**
     * Shown for a pending ("P") visit on its visit date. Cancelling resumes scanning; OK opens the
     * visitor edit screen with the looked-up visitor's details instead.
     */
    public void showPendingInviteDialog() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_visitor_check_in_invite_pending, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        builder.setCancelable(true);

        Button btnOk = (Button) v.findViewById(R.id.btn_ok);
        TextView txResidentName = (TextView) v.findViewById(R.id.tv_resident_name);
        TextView txUnitNo = (TextView) v.findViewById(R.id.tv_unit_no);
        ScrollView scrollViewRoot = (ScrollView) v.findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scrollViewRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }
        final String checkinType;
        // A count of "1" shows the individual label; any other value, such as "3", shows the group
        // label followed by "(3)".
        if (!visitorCount.equalsIgnoreCase("1")) {
            checkinType = getResources().getString(R.string.txt_group) + "(" + visitorCount + ")";

        } else {
            checkinType = getResources().getString(R.string.txt_individual);
        }
        //set resident name and unit
        txResidentName.setText(residentName);
        txUnitNo.setText(unitNo);

        pendingInviteDialog = builder.create();
        pendingInviteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pendingInviteDialog.show();

        pendingInviteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingInviteDialog.dismiss();
                resumeScanning();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pendingInviteDialog.dismiss();
                // Sets the shared static lastScanSource to this fragment's name before navigating.
                SecurityHomeActivityBM.lastScanSource = "ScanQRcodeFragment";
                try {
                    //jump to edit visitor (pending invite)
                    Fragment fragment = new EditVisitor1Fragment();
                    final FragmentManager fm = getActivity().getSupportFragmentManager();

                    Bundle args = new Bundle();
                    args.putString("VISITOR_ID", visitorId);
                    args.putString("VISITOR_NAME", visitorName);
                    args.putString("VISITOR_GENDER", visitorGender);
                    args.putString("VISITOR_MOBILE", visitorMobile);
                    args.putString("VISITOR_PHOTO", visitorPhotoUrl);
                    args.putString("VISITOR_ID_LICENSE", visitorIdLicense);
                    args.putString("VISITOR_IDENTITY_PHOTO", identityPhotoUrl);
                    args.putString("VISITOR_PASS_NO", visitPass);
                    args.putString("VISITOR_TOKEN", visitToken);
                    args.putString("VISIT_PURPOSE", visitPurpose);
                    args.putString("CHECKIN_TYPE", checkinType);
                    args.putString("NO_OF_VISITOR", visitorCount);
                    args.putString("WITHVEHICLE", withVehicle);
                    args.putString("VEHICLE_NO", vehicleNo);
                    fragment.setArguments(args);

                    // Removing this fragment and adding the editor commit together under the back
                    // stack name "ScanQRcodeFragment", so Back re-adds this fragment and rebuilds
                    // its view. Because navigatingState stays 0 here, the pause during this
                    // transaction releases the camera.
                    fm
                            .beginTransaction()
                            .remove(ScanQRcodeFragment.this)
                            .add(R.id.frame_container, fragment)
                            .addToBackStack("ScanQRcodeFragment")
                            .commit();

                } catch (Exception e) {
                    Log.e("ScanQRcodeFragment", "Error :" + e.getMessage());
                }
            }
        });
    }

    /**
     * Looks up a visitor and visit by QR code. doInBackground only copies the response into the
     * outer fields; onPostExecute then checks site, status, date and time and chooses between a
     * rejection message, the pending invite dialog, the check-out dialog, or the blacklist check
     * that leads to check-in.
     */
    private class UserTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String visitorId;
        private final String qrCode;
        WebService webService = new WebService();

        public UserTask(String action, String token, String visitorId, String qrCode) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.qrCode = qrCode;
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sQRCode", qrCode);

            responseMap = webService.invokeProjectService(requestParams);

            // The "success" value is read through toString and parsed, so only a case-insensitive
            // "true" counts as success.
            responseSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (responseSuccess) {
                try {
                    //get the values from webservice
                    responseData = new JSONArray(responseMap.get("data").toString());
                    JSONObject line1 = responseData.getJSONObject(0);
                    String visitorData = line1.getString("VISITOR");
                    String visitationData = line1.getString("VISITATION");

                    //Get the visitor details
                    JSONObject json = new JSONObject(visitorData);
                    // Qualified with the outer this because the task's own final visitorId field
                    // shadows the fragment's field.
                    ScanQRcodeFragment.this.visitorId = json.getString("id");
                    visitorName = json.getString("name");
                    visitorGender = json.getString("gender");
                    visitorPhotoUrl = json.getString("photo");
                    identityPhotoUrl = json.getString("IDphoto");
                    visitorMobile = json.getString("mobile");
                    idType = json.getString("IDType");
                    visitorIdLicense = json.getString("IDNo");
                    withVehicle = json.getString("withVehicle");
                    vehicleNo = json.getString("vehicleNo");
                    visitToken = json.getString("visitToken");
                    // getString throws on a missing key, so a partial record leaves the earlier
                    // fields with new values and the later ones with those of the previous scan.
                    extraField = json.getString("EXTRA_FIELD");

                    //Get the visitation details
                    json = new JSONObject(visitationData);
                    neighbourhoodId = json.getString("neighbourhoodId");
                    residentId = json.getString("residentId");
                    residentName = json.getString("residentName");
                    blockstreetId = json.getString("blockstreetId");
                    unitId = json.getString("unitId");
                    unitNo = json.getString("unit");
                    visitType = json.getString("visitType");
                    visitorCount = json.getString("totalVisitor");
                    visitPurpose = json.getString("visitPurpose");
                    visitStatus = json.getString("status");
                    visitPass = json.getString("visitPass");
                    visitDate = json.getString("visitDate");
                    visitTime = json.getString("visitTime");
                    departDate = json.getString("departDate");
                    departTime = json.getString("departTime");
                    // Replaces the scan timestamp set in previewCallback with the server's
                    // check-in value.
                    checkInTime = json.getString("checkin");
                    checkOutTime = json.getString("checkout");
                    checkedInDuration = json.getString("checkedInDuration");
                    stayDuration = json.getString("stayDuration");
                    blacklisted = json.getString("BLACKLISTED");
                    recurring = json.getString("RECURRING");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ScanQRcodeFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("ScanQRcodeFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog shown here is dismissed at the start of onPostExecute.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }


        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            //Parse webservice result
            if (responseSuccess) {
                // Order of checks: the visit must belong to this user's condo id, then the status
                // selects the branch: A or P (approved or pending), I, T, O, or anything else.
                if (neighbourhoodId.equals(condoId)) {
                    if (visitStatus.equals("A") || visitStatus.equals("P")) {
                        // Get current date by calender
                        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                        String dateString = formatter.format(Calendar.getInstance().getTime());

                        // Get current date of time
                        Date getDate = null;
                        Date visitorAllowedDate = null;

                        try {
                            getDate = formatter.parse(dateString);
                            visitorAllowedDate = formatter.parse(visitDate);
                            Log.d("ScanQRcodeFragment", "getDate: " + getDate);
                            Log.d("ScanQRcodeFragment", "getDate: " + visitorAllowedDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        //a visit date in the past means the QR code has expired
                        if (visitorAllowedDate.before(getDate)) {
                            statusMessage = getResources().getString(R.string.txt_qrcode_expired);
                            showActionSuccess(statusMessage);
                        } else if (visitorAllowedDate.after(getDate)) {
                            //deny check-in on a future date
                            statusMessage = "Visitors are only allowed to check-in an hour before and after the arrival time register.";
                            showActionSuccess(statusMessage);
                        } else {
                            //for security checkin invited visitor
                            if (visitStatus.equals("P")) {
                                //show pending invite alert
                                showPendingInviteDialog();

                            } else {
                                //get the currentTime of time
                                SimpleDateFormat dayFormatter = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                                String currentTime = dayFormatter.format(Calendar.getInstance().getTime());
                                try {
                                    Date now = dayFormatter.parse("11:59 PM");

                                    Date timeTime = dayFormatter.parse(currentTime);
                                    Date expectedTime = dayFormatter.parse(visitTime);
                                    // The window opens one hour before the expected time: a
                                    // visitTime of "02:00 PM" gives 01:00 PM, so a scan at 12:30
                                    // PM is refused and one at 03:00 PM continues to the blacklist
                                    // check, since the upper bound is 11:59 PM.
                                    Date beforeVisitDate = new Date(expectedTime.getTime() + TimeUnit.HOURS.toMillis(-1));
                                    if (timeTime.after(beforeVisitDate) && timeTime.before(now)) {
                                        verifyConnectionAndCheck();
                                    } else  // visitors are only allowed to check-in register
                                    {
                                        statusMessage = "Visitors are only allowed to check-in an hour before and after the arrival time register.";
                                        showActionSuccess(statusMessage);
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if (visitStatus.equals("I")) {
                        showCheckOutDialog();
                    } else if (visitStatus.equals("T")) {
                        statusMessage = getResources().getString(R.string.txt_qrcode_expired);
                        showActionSuccess(statusMessage);
                    } else if (visitStatus.equals("O")) {
                        // A MULTIPLE visit that has been checked out can be scanned again until
                        // its depart date and time; for any other visit type, status O means the
                        // code has been used.
                        if (visitType.equals("MULTIPLE")) {
                            //check if is after 'To Date'
                            // Get current date by calender
                            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                            String dateString = formatter.format(Calendar.getInstance().getTime());

                            // Get current date of time
                            Date getDate = null;
                            Date getDateTo = null;

                            try {
                                getDate = formatter.parse(dateString);
                                getDateTo = formatter.parse(departDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            //Check current time against depart time
                            SimpleDateFormat dayFormatter = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                            String timeNow = dayFormatter.format(Calendar.getInstance().getTime());
                            Date currentTime = null;
                            Date visitorAllowedTime = null;

                            try {
                                currentTime = dayFormatter.parse(timeNow);
                                visitorAllowedTime = dayFormatter.parse(departTime);
                                Log.d("ScanQRcodeFragment", "getTime: " + currentTime);
                                Log.d("ScanQRcodeFragment", "getTime: " + visitorAllowedTime);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            //same date - compare time
                            if (getDate.equals(getDateTo)) {
                                if (visitorAllowedTime.after(currentTime)) {
                                    verifyConnectionAndCheck();
                                } else {
                                    statusMessage = getResources().getString(R.string.txt_qrcode_used);
                                    showActionSuccess(statusMessage);
                                }
                            } else if (getDate.before(getDateTo)) {
                                // valid QR code
                                verifyConnectionAndCheck();
                            } else {
                                statusMessage = getResources().getString(R.string.txt_qrcode_used);
                                showActionSuccess(statusMessage);
                            }
                        } else {
                            statusMessage = getResources().getString(R.string.txt_qrcode_used);
                            showActionSuccess(statusMessage);
                        }
                    } else {
                        statusMessage = getResources().getString(R.string.txt_visitor_wait_approval);
                        showActionSuccess(statusMessage);
                    }

                } else {
                    statusMessage = getResources().getString(R.string.txt_qrcode_invalid);
                    showActionSuccess(statusMessage);
                }
            } else {
                statusMessage = getResources().getString(R.string.txt_qrcode_invalid);
                showActionSuccess(statusMessage);
            }
        }
    }

    /**
     * Asks the service whether the visitor's name and identity number are blacklisted, reading the
     * "blacklisted" flag from the first data element. No loading dialog is shown when it starts;
     * onPostExecute either blocks the visitor or opens walk-in registration.
     */
    private class checkVisitorBlacklistTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String identityNo;
        private final String visitorName;
        WebService webService = new WebService();

        /**
         * Argument order is name before identity number; verifyConnectionAndCheck passes
         * visitorName and visitorIdLicense in that order.
         */
        checkVisitorBlacklistTask(String action, String token, String visitorName, String identityNo) {
            this.action = action;
            this.token = token;
            this.visitorName = visitorName;
            this.identityNo = identityNo;
        }

        protected Void doInBackground(Void... params) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sVisitorName", visitorName);
            requestParams.put("sIdentityNo", identityNo);

            responseMap = webService.invokeProjectService(requestParams);

            responseSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (responseSuccess) {
                try {
                    responseData = new JSONArray(responseMap.get("data").toString());
                    JSONObject line1 = responseData.getJSONObject(0);

                    blacklistedStatus = line1.getString("blacklisted");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ScanQRcodeFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("ScanQRcodeFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }


        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            if (responseSuccess) {
                // Compared case-insensitively, so "y" also blocks the visitor.
                if (blacklistedStatus.equalsIgnoreCase("Y")) {
                    showBlacklistedDialog();
                } else {
                    // The stage check opens registration at most once per stage; it is set to 1
                    // only after the transaction has been committed.
                    if (checkInStage == 0) {
                        openRegisterWalkIn();
                        checkInStage = 1;
                    }
                    // Restarts the preview on the camera that openRegisterWalkIn kept open by
                    // setting navigatingState.
                    resumeScanning();
                }
            }
        }
    }


    /**
     * Hands the whole looked-up visitor and visit record to the walk-in registration screen as
     * string arguments.
     */
    public void openRegisterWalkIn(){
        SecurityHomeActivityBM.lastScanSource = "ScanQRcodeFragment";
        // Must be set before the transaction so the onPause it triggers keeps the camera; onResume
        // clears it when this fragment comes back.
        navigatingState = 1;
        Fragment fragment = new RegisterWalkInVisitorNew1();
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        Bundle args = new Bundle();
        args.putString("VISITOR_ID", visitorId);
        args.putString("VISITOR_NAME", visitorName);
        args.putString("VISITOR_GENDER", visitorGender);
        args.putString("VISITOR_PHOTO", visitorPhotoUrl);
        args.putString("VISITOR_IDENTITY_PHOTO", identityPhotoUrl);
        args.putString("VISITOR_MOBILE", visitorMobile);
        args.putString("VISITOR_ID_TYPE", idType);
        args.putString("VISITOR_ID_LICENSE", visitorIdLicense);
        args.putString("WITHVEHICLE", withVehicle);
        args.putString("VEHICLE_NO", vehicleNo);
        args.putString("VISITOR_TOKEN", visitToken);
        args.putString("VISITOR_PASS_NO", visitPass);
        args.putString("VISITOR_EXTRA_FIELD", extraField);
        args.putString("RESIDENT_ID", residentId);
        args.putString("RESIDENT_NAME", residentName);
        args.putString("RESIDENT_BLOCKSTREET_ID", blockstreetId);
        args.putString("RESIDENT_UNIT_ID", unitId);
        args.putString("RESIDENT_UNIT_NO", unitNo);
        args.putString("VISIT_TYPE", visitType);
        args.putString("TOTAL_VISITOR", visitorCount);
        args.putString("VISIT_PURPOSE", visitPurpose);
        args.putString("VISIT_STATUS", visitStatus);
        args.putString("VISIT_PASS", visitPass);
        args.putString("VISIT_DATE", visitDate);
        args.putString("VISIT_TIME", visitTime);
        args.putString("DEPART_DATE", departDate);
        args.putString("DEPART_TIME", departTime);
        args.putString("CHECK_IN", checkInTime);
        args.putString("CHECK_OUT", checkOutTime);
        args.putString("CHECK_IN_DURATION", checkedInDuration);
        args.putString("BLACKLISTED", blacklisted);
        args.putString("RECURRING", recurring);
        args.putString("FRAGMENT_FROM_ROOT","ScanQRcodeFragment");
        fragment.setArguments(args);
        int stackHeight = getActivity().getSupportFragmentManager().getBackStackEntryCount();
        // Both the removal and the replacement commit as one back stack entry named
        // "ScanQRcodeFragment", so Back brings this fragment back and onResume resets the stage
        // and flags.
        fm.beginTransaction()
                .remove(this)
                .replace(R.id.frame_container, fragment)
                .addToBackStack("ScanQRcodeFragment")
                .commit();
    }

    /**
     * Shows a non-cancelable blacklist warning with the visitor's name put in place of
     * "[visitor_name]". OK does not resume scanning; it empties the back stack and replaces the
     * container with the security home screen, so this fragment leaves the screen and its pause
     * and destroy callbacks release the camera.
     */
    public void showBlacklistedDialog() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        builder.setCancelable(false);

        Button btnOk = (Button) v.findViewById(R.id.btn_ok);
        TextView txMessage = (TextView) v.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) v.findViewById(R.id.img_icon);
        LinearLayout layoutRoot = (LinearLayout) v.findViewById(R.id.layout_root);
        try {
            imgIcon.setImageResource(R.drawable.icon_alert);
            txMessage.setText(Html.fromHtml("<b>" + getResources().getString(R.string.txt_visitor_blacklisted) + "</b><br/><br/>" +
                    getResources().getString(R.string.txt_visitor_blacklisted_msg).replace("[visitor_name]", visitorName)));
        } catch (Exception e) {
            Log.e("ScanQRcodeFragment", "" + e.getMessage());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        blacklistDialog = builder.create();
        blacklistDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        blacklistDialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                blacklistDialog.dismiss();
                clearBackStack();
                //load the security home page
                Fragment childFragment = new SecurityHomeBottomMenuFragment();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, childFragment).commit();
            }
        });
    }

    /**
     * Shows the resident found by GetResident with a photo. Both In and Out only dismiss the
     * dialog and resume scanning; neither records anything here.
     */
    public void showResidentProfileDialog() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_resident_profile, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        builder.setCancelable(false);
        Button btnIn = (Button) v.findViewById(R.id.btn_in);
        Button btnOut = (Button) v.findViewById(R.id.btn_out);
        TextView txName = (TextView) v.findViewById(R.id.tv_name);
        TextView txUnitNo = (TextView) v.findViewById(R.id.tv_unit_no);
        ImageView imageViewPhoto = (ImageView) v.findViewById(R.id.img_photo);
        LinearLayout layoutRoot = (LinearLayout) v.findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnIn.setBackgroundResource(R.drawable.common_dialog_button_left);
            btnOut.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        txName.setText(residentName);
        txUnitNo.setText(residentUnitNoText);

        // A JSON null read through getString arrives as the text "null", so that literal and blank
        // values fall back to the default picture.
        if (!residentPhotoUrl.equals("null") && !residentPhotoUrl.trim().equals("") && residentPhotoUrl != null) {
            new DownloadImageTask(imageViewPhoto).execute(residentPhotoUrl);
        } else {
            // "M" and any unrecognised value use the male default, "F" the female one, compared
            // case-insensitively.
            if (residentSex.equalsIgnoreCase("M")) {
                imageViewPhoto.setImageResource(R.drawable.default_photo_male_user);
            } else if (residentSex.equalsIgnoreCase("F")) {
                imageViewPhoto.setImageResource(R.drawable.default_photo_female_user);
            }else {
                imageViewPhoto.setImageResource(R.drawable.default_photo_male_user);
            }
        }

        residentDialog = builder.create();
        residentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        residentDialog.show();

        btnIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                residentDialog.dismiss();
                resumeScanning();

            }
        });

        btnOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                residentDialog.dismiss();
                resumeScanning();
            }
        });
    }

    /**
     * Sends a visitor status change with the guard's user id and the visit token, then shows the
     * outcome in a non-cancelable dialog whose OK resumes scanning.
     */
    private class updtVisitorStatus extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String companyUserId;
        private final String visitorId;
        private final String remark;
        private final String status;
        private final String reference;
        private final String visitorToken;
        WebService webService = new WebService();

        /**
         * In this file it is started only from the check-out dialog, with status "O" and null
         * remark and reference.
         */
        updtVisitorStatus(String action, String token, String visitorId,
                          String companyUserId, String status, String remark, String reference, String visitorToken) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.companyUserId = companyUserId;
            this.status = status;
            this.remark = remark;
            this.reference = reference;
            this.visitorToken = visitorToken;
        }

        protected Void doInBackground(Void... params) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("iCompanyUserId", companyUserId);
            requestParams.put("sStatus", status);
            requestParams.put("sRemark", remark);
            requestParams.put("sReference", reference);
            requestParams.put("sVisitorToken", visitorToken);

            responseMap = webService.invokeProjectService(requestParams);

            // Only the success flag is read; the response data is not used.
            responseSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            if (responseSuccess) {
                SendEmailWebservices sendEmailWebservices = new SendEmailWebservices();
                if (status.equals("I")) {
                    statusMessage = getResources().getString(R.string.txt_visitor_checked_in);
                    statusMessage = statusMessage.replace("[visitor_name]", visitorName);
                    pendingAction = checkInAction;
                } else if (status.equals("O")) {
                    statusMessage = getResources().getString(R.string.txt_visitor_checked_out);
                    statusMessage = statusMessage.replace("[visitor_name]", visitorName);
                    pendingAction = checkOutAction;
                }
            } else {
                // Any failed response shows this retry text in the same dialog.
                statusMessage = "Please try again.";
            }
            //Create status message box
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(v);
            builder.setCancelable(false);

            Button btnOK = (Button) v.findViewById(R.id.btn_ok);
            TextView txMessage = (TextView) v.findViewById(R.id.tv_msg);
            LinearLayout layoutRoot = (LinearLayout) v.findViewById(R.id.layout_root);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                layoutRoot.setBackgroundResource(R.drawable.common_dialog);
                btnOK.setBackgroundResource(R.drawable.common_dialog_button);
            }

            actionSuccessDialog = builder.create();
            actionSuccessDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            actionSuccessDialog.show();

            // The text is set after show(), once statusMessage has been chosen above.
            txMessage.setText(statusMessage);

            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionSuccessDialog.dismiss();
                    resumeScanning();
                }
            });
        }
    }

    /**
     * Shown for a visitor whose status is I. Back resumes scanning; Check Out sends the "O"
     * update, and that task's dialog resumes scanning when it is closed.
     */
    public void showCheckOutDialog() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_visitor_check_out, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        builder.setCancelable(false);

        Button btnBack = (Button) v.findViewById(R.id.btn_back);
        Button btnCheckOut = (Button) v.findViewById(R.id.btn_check_out);
        ImageView imgPhoto = (ImageView) v.findViewById(R.id.img_photo);
        TextView txName = (TextView) v.findViewById(R.id.tv_name);
        TextView txIdLicense = (TextView) v.findViewById(R.id.tv_id_license);
        TextView txVehicleNo = (TextView) v.findViewById(R.id.tv_vehicle_no);
        TextView txCheckInType = (TextView) v.findViewById(R.id.tv_checkin_type);
        TextView txPassNo = (TextView) v.findViewById(R.id.tv_pass_no);
        TextView txResidentName = (TextView) v.findViewById(R.id.tv_resident_name);
        TextView txUnitNo = (TextView) v.findViewById(R.id.tv_unit_no);
        LinearLayout layoutRoot = (LinearLayout) v.findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnBack.setBackgroundResource(R.drawable.common_dialog_button_left);
            btnCheckOut.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        // The same photo rule as the resident dialog, using the visitor default pictures.
        if (!visitorPhotoUrl.equals("null") && !visitorPhotoUrl.trim().equals("") && visitorPhotoUrl != null) {
            new DownloadImageTask(imgPhoto).execute(visitorPhotoUrl);
        } else {
            if (visitorGender.equalsIgnoreCase("M")) {
                imgPhoto.setImageResource(R.drawable.default_photo_male_visitor);
            } else if (visitorGender.equalsIgnoreCase("F")) {
                imgPhoto.setImageResource(R.drawable.default_photo_female_visitor);
            } else {
                imgPhoto.setImageResource(R.drawable.default_photo_male_visitor);
            }
        }
        txName.setText(visitorName);
        txIdLicense.setText(visitorIdLicense);
        txVehicleNo.setText(vehicleNo);

        // An empty vehicle number shows "-" instead of a blank field.
        if (vehicleNo == null || vehicleNo.equals("") || (vehicleNo.equals(null))) {
            txVehicleNo.setText("-");
        }

        String checkInType;

        // A count of "1" shows the individual label; any other count, such as "2", shows the group
        // label followed by "(2)".
        if (!visitorCount.equalsIgnoreCase("1")) {
            checkInType = getResources().getString(R.string.txt_group) + "(" + visitorCount + ")";

        } else {
            checkInType = getResources().getString(R.string.txt_individual);
        }
        txCheckInType.setText(checkInType);
        txPassNo.setText(visitPass);
        txResidentName.setText(residentName);
        txUnitNo.setText(unitNo);

        checkOutDialog = builder.create();
        checkOutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        checkOutDialog.show();

        btnCheckOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        //update the visitor status to checked out
                        new updtVisitorStatus(updateStatusAction, authToken, visitorId, userId, "O", null, null, visitToken).execute();
                        CommonUtilities.pendingLogout = Boolean.FALSE;
                        //Dismiss dialog because task is executing
                        checkOutDialog.dismiss();
                    } else {
                        // When the connection checks fail, a message dialog is shown and the
                        // check-out dialog stays open so the guard can retry or go Back.
                        CommonUtilities.dismissProgressDialog();
                        String message = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), message, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), message, false);
                }
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkOutDialog.dismiss();
                resumeScanning();
            }
        });
    }

    //check the connection, then the visitor blacklist before check-in
    public void verifyConnectionAndCheck() {
        // Uses the same two gates as check-out: a network must be available and the device must
        // pass the compatibility check. On either failure a message dialog is shown, and these
        // paths do not call resumeScanning.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new checkVisitorBlacklistTask(blacklistCheckAction, authToken, visitorName, visitorIdLicense).execute();
                CommonUtilities.pendingLogout = Boolean.FALSE;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Looks up the company user whose id followed the "R" prefix and copies name, company id, unit
     * text, sex and photo into the resident fields. A match with this condo id shows the profile
     * dialog, a mismatch shows an invalid-code dialog, and a failed request resumes scanning
     * without any message.
     */
    private class GetResident extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String residentCompanyUserId;
        WebService webService = new WebService();

        GetResident(String action, String token, String residentCompanyUserId) {
            this.action = action;
            this.token = token;
            this.residentCompanyUserId = residentCompanyUserId;
        }

        protected Void doInBackground(Void... params) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyUserId", residentCompanyUserId);

            responseMap = webService.invokeProjectService(requestParams);

            responseSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (responseSuccess) {
                try {
                    responseData = new JSONArray(responseMap.get("data").toString());
                    JSONObject line1 = responseData.getJSONObject(0);
                    residentName = line1.getString("Name");
                    companyId = line1.getString("CompanyId");
                    residentUnitNoText = line1.getString("UnitNo");
                    residentSex = line1.getString("Sex");
                    residentPhotoUrl = line1.getString("Photo");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ScanQRcodeFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("ScanQRcodeFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the request and dismissed first thing in onPostExecute.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            if (responseSuccess) {
                if (companyId.equals(condoId)) {
                    showResidentProfileDialog();
                } else {
                    //invalid resident
                    View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setView(v);
                    builder.setCancelable(false);

                    LinearLayout layoutRoot = (LinearLayout) v.findViewById(R.id.layout_root);

                    Button btnOk = (Button) v.findViewById(R.id.btn_ok);
                    TextView txMessage = (TextView) v.findViewById(R.id.tv_msg);
                    ImageView imgIcon = (ImageView) v.findViewById(R.id.img_icon);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        layoutRoot.setBackgroundResource(R.drawable.common_dialog);
                        btnOk.setBackgroundResource(R.drawable.common_dialog_button);
                    }
                    try {
                        imgIcon.setImageResource(R.drawable.icn_pjh_logo);
                        txMessage.setText(getResources().getString(R.string.txt_invalid_resident_qrcode));
                    } catch (Exception e) {
                        Log.e("AlertDialogManager", "" + e.getMessage());
                    }
                    final AlertDialog dialog = builder.create();
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            resumeScanning();
                        }
                    });
                }
            } else {
                resumeScanning();
            }
        }
    }
    /**
     * For an OK result, code 1 loads the captured temp.jpg and code 2 the picked gallery image;
     * each is scaled to the image view dimensions and shown. When the result is not OK, codes 101
     * and 103 re-check the camera or storage permission and open the matching source if it is
     * granted.
     */
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);

        Bitmap bitmap2 = null;
        int maxHeight = 0;
        int maxWidth = 0;

        maxHeight = (int) getResources().getDimension(R.dimen.imgview_img_height);
        maxWidth = (int) getResources().getDimension(R.dimen.imgview_img_width);

        if (resCode == Activity.RESULT_OK) {
            if (reqCode == 1) {
                File f = new File(Environment.getExternalStorageDirectory().toString());
                File[] files = f.listFiles();
                // listFiles returning null is treated as an empty folder; if temp.jpg is not
                // found, f still points at the folder, decoding returns null, and the outer catch
                // absorbs the failure.
                for (File temp : files != null ? files : new File[0]) {
                    if (temp.getName().equals("temp.jpg")) {
                        f = temp;
                        break;
                    }
                }
                try {
                    Bitmap bitmap;
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), bitmapOptions);
                    bitmap2 = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
                    photoView.setImageBitmap(bitmap2);

                    String path = android.os.Environment.getExternalStorageDirectory() + File.separator + "i-PjH" + File.separator + "default";
                    // The temporary capture is deleted once it has been decoded; the scaled copy
                    // is then written under a name built from the current time in milliseconds.
                    f.delete();
                    OutputStream fOut = null;
                    File file = new File(path, String.valueOf(System.currentTimeMillis()) + ".jpg");
                    try {
                        fOut = new FileOutputStream(file);
                        // The scaled image is written as JPEG at quality 85.
                        bitmap2.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                        fOut.flush();
                        fOut.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (reqCode == 2) {
                Uri imageUri = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // Resolves the picked content Uri to a file path through the media DATA column of
                // the first row, then decodes that file.
                Cursor cursor = getActivity().getContentResolver().query(imageUri, filePathColumn, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String filePath = cursor.getString(columnIndex);
                cursor.close();
                bitmap2 = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(filePath), maxWidth, maxHeight, true);
                Log.w("ScanQRcodeFragment", "" + filePath);
                photoView.setImageBitmap(bitmap2);
            }

            // Set after either source has been handled.
            resultReceived = true;

        }
          else if (reqCode == 101) {
            if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                cameraPermissionPending = false;
                openImageSource(1);
            }
        } else if (reqCode == 103) {
            if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
                openImageSource(2);
            }
        }
    }

}
