/*
 * Edits a visitor's details as the first step of a two-step form. It fills the fields from the
 * fragment arguments and lets the user change them by hand, from a camera or gallery photo with
 * OCR of a cropped ID card region, or from a card read through one of three readers. Then it
 * passes everything on to EditVisitor2Fragment. onCreate copies the arguments into fields and
 * prepares the Tess OCR files and crop frame, and onCreateView binds the views and, for a saved
 * reader type of 0, sets up the MyID reader. Photos come back through onActivityResult and OCR
 * runs in getOCRTask. Card data arrives through readCard, getFtReaderData or getFtBrReaderData,
 * which all write into the same EditTexts and spinners. The camera and storage permission requests
 * share request codes 100 to 103 and a SharedPreferences flag that tells a first request apart
 * from a permanent refusal.
 */
package com.ixririx.ipjh.fragment.Security;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.calsanix.reader.myid.MyID;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ipjh.CCP.CountryCodePicker;
import com.ixririx.ipjh.SearchableSpinner.SearchableSpinner;
import com.ixririx.ipjh.bean.Country;
import com.ixririx.ipjh.cardreader.FtBlueReadException;
import usb.packet.UsbSession;
import com.ixririx.ipjh.fragment.ScanQRcodeFragment;
import com.ixririx.ipjh.fragment.ScanQRcodeFragment2;
import com.ixririx.ipjh.helper.DatabaseHandler;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DownloadImageTask;
import com.ixririx.ipjh.utils.ExifUtils;
import com.ixririx.ipjh.utils.SessionManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import myidsdk.CardInfo;
import myidsdk.PermissionListener;
import myidsdk.ReaderException;
import myidsdk.ReaderStateListener;

import fenvevex.isenselib.OCRCardDetails;
import fenvevex.isenselib.OCRCardReader;
import fenvevex.isenselib.Result2;

import com.loopj.android.http.RequestParams;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.DecoderException;

/**
 * All form state lives in fields shared by the lifecycle methods, the dialogs and the inner
 * AsyncTask classes. Those tasks read and write these fields and the views directly from their
 * onPostExecute methods, so the order in which a read, a photo result and a submit happen decides
 * which values end up in the form.
 */
public class EditVisitor1Fragment extends Fragment {

    private static final String TAG = "EditVisitor";

    String token, companyName, userId, companyId, condoId;
    private Button readIdButton, nextButton;
    private ImageButton backButton, setLicenseButton;
    private ImageView photoView, idLicenseImage, uploadPhotoView;
    private EditText nameEdit, mobileEdit, idLicenseEdit, passportEdit, passNoEdit;
    private SearchableSpinner nationalitySpinner;
    private Spinner genderSpinner, idTypeSpinner;
    private CountryCodePicker countryPicker;
    private String[] genderItems = null;
    private String[] idTypeItems = null;
    RequestParams helper = new RequestParams();
    /**
     * Set once a real photo is known, either from a downloaded URL in bindViews or from any
     * successful onActivityResult. While it is false, picking a gender in genderSpinner swaps
     * photoView to the matching default picture.
     */
    private Boolean photoSet = false;
    /**
     * Taken from photoView and idLicenseImage in handleAction("Submit") and passed to the next
     * step as Parcelable arguments. They stay null when no photo qualifies.
     */
    private Bitmap visitorPhoto = null, identityPhoto = null;
    /**
     * Loaded from the arguments in onCreate. handleAction("Submit") refreshes the editable ones
     * from the views and forwards all of them under the same bundle keys they were read from.
     */
    private String visitorName, visitorGender, nationality, visitorMobile, idLicense, passport, visitPurpose, visitorId, visitorPhotoUrl, identityPhotoUrl, visitorToken, passNo, checkinType;
    /**
     * These visit and vehicle details have no view on this screen. They are carried from the
     * incoming arguments to EditVisitor2Fragment unchanged.
     */
    private String noOfVisitors, withVehicle, vehicleNo, vehicleType;
    /**
     * Passed to OCRCardReader as the detectFlag of each getOCRTask started after an ID capture.
     */
    private boolean ocrFlag = false;
    private AccountSettingManager settingManager;
    /**
     * Crop frame loaded by loadOcrSettings, in the coordinates of a portrait image ocrWidth wide
     * and ocrHeight tall. cropBitmap scales it to the size of the real photo.
     */
    private int ocrWidth, ocrHeight, ocrLeft, ocrTop, ocrRight, ocrBottom;
    /**
     * The ID card region cut from a request-4 camera capture and rotated per its EXIF data. It is
     * the image getOCRTask recognizes.
     */
    private Bitmap ocrBitmap;
    private OCRCardDetails ocrDetails;
    /**
     * Written by recognizeCard and read back in getOCRTask.onPostExecute, which uses them to fill
     * the name and number fields.
     */
    private String ocrIc, ocrName;
    /**
     * Set in showIdTypeDialog before the camera opens, and read after capture to choose between
     * CommonUtilities.OCR_TYPE_IC and OCR_TYPE_LICENSE. It stays "IC" unless the licence item was
     * picked.
     */
    private String idType_ = "IC";
    /**
     * The single dialog shared by showCapturingDialog and showInsertDialog. Each call replaces it,
     * and dismissDialog and the MyID state listener close whichever one is current.
     */
    private AlertDialog dialog;
    SessionManager session;
    ArrayAdapter<String> nationalityAdapter;
    private LinearLayout idLicenseLayout, passportLayout;
    /**
     * In the "SettingPrefs" file, saveReader says whether a reader was chosen and readerType
     * stores its kind. The stored kind is one higher than the branch number used in onCreateView
     * and handleAction.
     */
    private SharedPreferences settingPrefs;
    private SharedPreferences.Editor settingPrefsEditor;

    // Card reader variables
    private MyID myId;
    /**
     * Results of readCard's background read, kept in fields so its onPostExecute can move them
     * into the views. Nothing clears them, so a read that sets nothing leaves the previous values
     * in place.
     */
    private Object cardData;
    private String cardName, cardIdNumber, cardPassport, cardGender;
    private Bitmap cardPhoto;

    // Bluetooth reader variable
    ArrayList<BluetoothDevice> btDevices;
    BluetoothDevice btDevice;
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    /**
     * Session for readerType branch 1 over USB. initFtReader opens it, and getFtReaderData and
     * ftHandler use it.
     */
    private UsbSession ftReader;
    private PendingIntent permissionIntent;
    /**
     * Session for the Bluetooth branch. RunBluetooth builds it from the RFCOMM socket streams,
     * getFtBrReaderData reads through it, and StopBluetooth closes it.
     */
    private UsbSession brReader;

    // Android Original Bluetooth reader variable
    BluetoothAdapter btAdapter = null;

    /**
     * Service record UUID that RunBluetooth passes to createInsecureRfcommSocketToServiceRecord
     * when it connects to the paired reader.
     */
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    BluetoothSocket btSocket;
    InputStream btInput;
    OutputStream btOutput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // permissionPrefs must exist before requestCameraCapture or requestGalleryPick run,
        // because both read and write their per-permission flags in it.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        condoId = user.get("condoid");
        companyName = user.get("companyname");

        // getArguments must not be null here. Each getString passes the field's current value,
        // still null at this point, as the default, so a missing key leaves its field null.
        // bindViews and the spinner setup later call equals on visitorPhotoUrl, identityPhotoUrl,
        // passport, passNo, idLicense, visitorGender and nationality, so callers are expected to
        // supply those keys.
        Bundle bundle = this.getArguments();
        visitorId = bundle.getString("VISITOR_ID", visitorId);
        visitorName = bundle.getString("VISITOR_NAME", visitorName);
        visitorGender = bundle.getString("VISITOR_GENDER", visitorGender);
        nationality = bundle.getString("VISITOR_NATIONALITY", nationality);
        visitorMobile = bundle.getString("VISITOR_MOBILE", visitorMobile);
        visitorPhotoUrl = bundle.getString("VISITOR_PHOTO", visitorPhotoUrl);
        idLicense = bundle.getString("VISITOR_ID_LICENSE", idLicense);
        passport = bundle.getString("VISITOR_PASSPORT", passport);
        identityPhotoUrl = bundle.getString("VISITOR_IDENTITY_PHOTO", identityPhotoUrl);
        passNo = bundle.getString("VISITOR_PASS_NO", passNo);
        visitorToken = bundle.getString("VISITOR_TOKEN", visitorToken);
        visitPurpose = bundle.getString("VISIT_PURPOSE", visitPurpose);
        checkinType = bundle.getString("CHECKIN_TYPE", checkinType);
        noOfVisitors = bundle.getString("NO_OF_VISITOR", noOfVisitors);
        withVehicle = bundle.getString("WITHVEHICLE", withVehicle);
        vehicleType = bundle.getString("VEHICLE_TYPE", vehicleType);
        vehicleNo = bundle.getString("VEHICLE_NO", vehicleNo);

        // Both run once per fragment instance. The Tess files must be on external storage before
        // any OCR runs, and the crop frame must be loaded before cropBitmap handles a captured ID
        // photo.
        prepareTessFiles();
        loadOcrSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_visitor, container, false);
        // The reader setup sits in its own try, so an exception there is only printed and the view
        // is still bound and returned below.
        try {
            UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

            settingPrefs = getActivity().getSharedPreferences("SettingPrefs", Context.MODE_PRIVATE);
            settingPrefsEditor = settingPrefs.edit();

            Boolean savedReader = settingPrefs.getBoolean("saveReader", false);
            Log.d(TAG, "usb here");
            if (savedReader) {
                // readerType is stored one higher than the branch number. A stored 1 gives 0
                // (MyID), 2 gives 1 (the USB reader in initFtReader) and 3 gives 2 (Bluetooth),
                // while the default 0 gives -1 and matches no branch.
                int savedReaderType = settingPrefs.getInt("readerType", 0) - 1;
                Log.d(TAG, "getSavedReader :" + savedReaderType);
                if (savedReaderType == 0) {
                    // myId is created only here, so initMyIdReader, which handleAction also calls
                    // for branch 0, depends on this view having been created while reader type 0
                    // was saved.
                    myId = new MyID();

                    Log.d(TAG, "reader here");
                    if (!deviceList.isEmpty()) {
                        UsbDevice device = null;
                        // The loop keeps the last device the map yields, and permission is
                        // requested for that one. Any other device MyID needs permission for is
                        // handled by the permission listener set in initMyIdReader.
                        for (UsbDevice d : usbManager.getDeviceList().values()) {
                            device = d;
                        }
                        if (device != null) {
                            Log.d(TAG, "request permission");
                            // From Build.VERSION_CODES.S on, a PendingIntent must state its
                            // mutability, so FLAG_MUTABLE is passed there and 0 on older versions.
                            // The broadcast is limited to this app's package by setPackage.
                            usbManager.requestPermission(device, PendingIntent.getBroadcast(getActivity(), 0, new Intent("com.android.example.USB_PERMISSION").setPackage(getActivity().getPackageName()), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
                        }
                    }
                    // The listeners are registered and the reader is initialized even when no USB
                    // device is attached.
                    initMyIdReader();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // bindViews finds the views and builds the spinners. It must run before setClickListeners,
        // which attaches listeners to the views that bindViews found.
        bindViews(rootView);
        setClickListeners();
        return rootView;
    }

    private void showIdTypeDialog() { // Show an alert dialog for selecting the ID type
        final CharSequence[] items = {getResources().getString(R.string.txt_ic), getResources().getString(R.string.txt_driving_license), getResources().getString(R.string.txt_action_cancel)};
        // Initiate the alert dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Set title for the dialog
        builder.setTitle(getResources().getString(R.string.txt_id_type));
        // Set items to choose for the dialog
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Check which item is selected
                if (items[item].equals(getResources().getString(R.string.txt_ic))) { // If 'IC' is selected
                    // idType_ is set before the camera opens because the choice is only read once
                    // the photo returns, inside onActivityResult's timer, to choose the OCR mode.
                    // Both choices use request code 4, so the photo goes through cropBitmap and
                    // OCR.
                    idType_ = "IC";
                    requestCameraCapture(4); // Request to start the camera to capture IC
                } else if (items[item].equals(getResources().getString(R.string.txt_driving_license))) { // If ID License is selected
                    idType_ = "LICENSE";
                    requestCameraCapture(4); // Request to start the camera to capture the license
                } else if (items[item].equals(getResources().getString(R.string.txt_action_cancel))) { // If 'Cancel' is selected
                    dialog.dismiss(); // Dismiss the dialog
                }
            }
        });
        // Show the alert dialog that has been created
        builder.show();
    }

    /**
     * Builds the Tess folder tree under external storage and copies each bundled raw resource into
     * it only when its target file is missing, so later launches reuse the files. The folders are
     * created first because copyRawResource opens a FileOutputStream on a path inside them, and
     * that open fails if the directory does not exist.
     */
    private void prepareTessFiles() {
        File tessFolder = new File(Environment.getExternalStorageDirectory(), "Tess");
        File tessData = new File(Environment.getExternalStorageDirectory() + "/Tess", "tessdata");
        File tessImg = new File(Environment.getExternalStorageDirectory() + "/Tess", "imgs");
        File eng = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "eng.traineddata");
        File num = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "num.traineddata");
        File ocr = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "ocr.traineddata");
        File ocrimg = new File(Environment.getExternalStorageDirectory() + "/Tess/imgs", "ocr.jpg");

        if (!tessFolder.exists()) { // Create the Tess folder if it doesnt exist yet
            tessFolder.mkdirs();
        }
        if (!tessData.exists()) { // Create the tessdata folder if it doesnt exist yet
            tessData.mkdirs();
        }
        if (!tessImg.exists()) {
            tessImg.mkdirs();
        }
        if (!eng.exists()) { // Copy the eng traineddata if it doesn't exist yet in the folder
            copyRawResource(R.raw.eng, "eng.traineddata");
        }
        if (!num.exists()) { // Copy the num traineddata if it doesn't exist yet in the folder
            copyRawResource(R.raw.num, "num.traineddata");
        }
        if (!ocr.exists()) {
            copyRawResource(R.raw.ocr, "ocr.traineddata");
        }
        if (!ocrimg.exists()) {
            copyRawResource(R.raw.ocrimg, "ocr.jpg");
        }
        if (!new File(tessData, "ocrb.traineddata").exists()) { // OCRCardReader loads the ocrb and tha data too
            copyRawResource(R.raw.ocrb, "ocrb.traineddata");
        }
        if (!new File(tessData, "tha.traineddata").exists()) {
            copyRawResource(R.raw.tha, "tha.traineddata");
        }
    }

    /**
     * Pops by name rather than by index. It reads the name of the entry at position count, counted
     * from the bottom of the back stack, and pops to and including a state with that name. count
     * must be below getBackStackEntryCount(); the back button passes 1 when three entries exist
     * and 0 when two exist.
     */
    private void popBackTo(int count) {
        FragmentManager manager = getActivity().getSupportFragmentManager();

        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(count);
            String str = first.getName();
            manager.popBackStack(str, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void dismissDialog() {
        if (null != dialog) { // Dismiss the dialog if not null
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * The null check skips the release when no MyID reader was created. Clearing both listeners
     * before close detaches this fragment's callbacks from the reader.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (myId != null) {
            myId.setPermissionListener(null);
            myId.setStateListener(null);
            myId.close();
        }
        Log.d(TAG, "destroy");
    }

    /**
     * The reader is released when the view is torn down as well, since its listeners open dialogs
     * and read views. onDestroy repeats the same release for the fragment itself.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (myId != null) {
            myId.setPermissionListener(null);
            myId.setStateListener(null);
            myId.close();
        }
        Log.d(TAG, "destroy view");
    }

    private void copyRawResource(int id, String name) { // Method to copy raw resource to another location
        int file; // Initiate variable for the number of bytes read
        String path; // Initiate variable for the path destination
        // The folder is chosen from the name. Any name containing "data", such as every
        // .traineddata file, goes to Tess/tessdata, and anything else, such as "ocr.jpg", goes to
        // Tess/imgs.
        if (name.contains("data")) {
            path = Environment.getExternalStorageDirectory() + "/Tess/tessdata/" + name; // Save the traineddata to the tessdata directory of Tess folder
        } else {
            path = Environment.getExternalStorageDirectory() + "/Tess/imgs/" + name;// Save the jpg to the imgs directory of Tess folder
        }
        try {
            InputStream inputStream = getResources().openRawResource(id); // Create the input stream object and open the raw resource as stream
            OutputStream outStream = new FileOutputStream(path); // Open the file using the output stream
            byte[] buffer = new byte[1024]; // Create a variable of byte array to contain the data from input stream with the size of 1024
            // The inner finally closes both streams whether the copy completes or a read or write
            // throws. The outer catches print the error and return normally to prepareTessFiles.
            try {
                while ((file = inputStream.read(buffer)) > 0) { // Loop the data from input stream into the buffer memory until there is no more data read
                    outStream.write(buffer, 0, file); // For each loop within while, output stream will write the buffer into the file
                }
            } finally { // Finally close the input stream and output stream
                inputStream.close();
                outStream.close();
            }
        } catch (FileNotFoundException e) { // File not found exception alert
            e.printStackTrace();
        } catch (IOException e) { // IO exception alert
            e.printStackTrace();
        }
    }

    /**
     * Maps the saved OCR frame onto the captured photo and copies that region into a new bitmap
     * with the photo's config. A strictly portrait photo is scaled straight from the ocrWidth by
     * ocrHeight frame. A landscape or square photo treats the frame as turned a quarter turn, so
     * it swaps the axes and measures the new top and bottom from ocrWidth minus right and minus
     * left.
     */
    private Bitmap cropBitmap(final Bitmap image) {
        int targetWidth = image.getWidth();
        int targetHeight = image.getHeight();
        double scaleX, scaleY;
        int targetLeft, targetTop, targetRight, targetBottom;

        // Portrait example: a 1200x1600 photo with a 600x800 frame of left 60, top 100, right 540,
        // bottom 400. Here scaleX = 1200/600 = 2 and scaleY = 1600/800 = 2, giving the source rect
        // 120, 200, 1080, 800.
        if (targetWidth <= targetHeight && targetWidth != targetHeight) {
            scaleX = (double) targetWidth / (double) ocrWidth;
            scaleY = (double) targetHeight / (double) ocrHeight;
            targetLeft = (int) ((double) ocrLeft * scaleX);
            targetTop = (int) ((double) ocrTop * scaleY);
            targetRight = (int) ((double) ocrRight * scaleX);
            targetBottom = (int) ((double) ocrBottom * scaleY);
        } else {
            // Landscape example with the same frame on a 1600x1200 photo. scaleX = 1600/800 = 2
            // and scaleY = 1200/600 = 2, so left = 100*2 = 200, top = (600-540)*2 = 120, right =
            // 400*2 = 800 and bottom = (600-60)*2 = 1080. The crop is 600 wide and 960 tall.
            scaleX = (double) targetWidth / (double) ocrHeight;
            scaleY = (double) targetHeight / (double) ocrWidth;
            targetLeft = (int) ((double) ocrTop * scaleX);
            targetTop = (int) ((double) (ocrWidth - ocrRight) * scaleY);
            targetRight = (int) ((double) ocrBottom * scaleX);
            targetBottom = (int) ((double) (ocrWidth - ocrLeft) * scaleY);
        }

        Log.d(TAG, "(crop ratio) x: " + scaleX + "; y: " + scaleY);
        Log.d(TAG, "width: " + image.getWidth() + "\nheight: " + image.getHeight() + "\nleft: " + targetLeft + "\ntop: " + targetTop + "\nright: " + targetRight + "\nbottom: " + targetBottom);

        // createBitmap rejects a width or height of zero or less, so the saved frame needs right
        // above left and bottom above top. In the portrait example w = 960 and h = 600.
        int w = targetRight - targetLeft;
        int h = targetBottom - targetTop;
        Bitmap newImg = Bitmap.createBitmap(w, h, image.getConfig());
        Canvas canvas = new Canvas(newImg);
        int dleft = 0;
        int dtop = 0;
        int dright = dleft + w;
        int dbottom = dtop + h;
        Rect dest = new Rect(dleft, dtop, dright, dbottom);
        Log.d(TAG, "dest right: " + dright + "; dest bottom: " + dbottom);
        Rect src = new Rect(targetLeft, targetTop, targetRight, targetBottom);
        // Drawing src into a dest rect of the same size copies the region pixel for pixel with no
        // scaling.
        canvas.drawBitmap(image, src, dest, null);
        return newImg;
    }

    /**
     * Shows a non-cancelable message dialog while OCR runs and stores it in the shared dialog
     * field. The dialog has no button, so it only closes when getOCRTask.onPostExecute calls
     * dismissDialog.
     */
    private void showCapturingDialog() {
        LayoutInflater factory = LayoutInflater.from(getActivity()); // Initiate a factory object to inflate a new view
        View dialogView = factory.inflate(R.layout.dialog_common_no_button, null); // Inflate dialog_common_no_button.xml as a new View for the dialog

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout layout = dialogView.findViewById(R.id.layout_root);
        ImageView logoImg = dialogView.findViewById(R.id.img_icon);
        TextView msgTxt = dialogView.findViewById(R.id.tv_msg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Set background for layout if the SDK is Lollipop and above
            layout.setBackgroundResource(R.drawable.common_dialog);
        }

        try {
            logoImg.setImageResource(R.drawable.icon_alert); // Set image for the logo
            msgTxt.setText(getResources().getString(R.string.txt_capturing_data)); // Set text for the 'msg' TextView
        } catch (Exception e) { // Catch alert if there is any errors
            Log.e(TAG, "" + e.getMessage());
        }
        dialog = builder.create(); // Create the builder
        // The window background is made transparent so that only the inflated layout's own
        // background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // Set the dialog background color to transparent
        dialog.show(); // Show the dialog
    }

    /**
     * Reads the crop frame that cropBitmap scales. Each value is cast from Object to int, so every
     * key must be present and hold an Integer. A missing key fails on unboxing and a value of any
     * other type fails the cast.
     */
    private void loadOcrSettings() {
        settingManager = new AccountSettingManager(this.getActivity().getApplicationContext());
        HashMap<String, Object> settings = settingManager.getOcrSettings();
        ocrWidth = (int) settings.get("width_ocr");
        ocrHeight = (int) settings.get("height_ocr");
        ocrLeft = (int) settings.get("left_ocr");
        ocrTop = (int) settings.get("top_ocr");
        ocrRight = (int) settings.get("right_ocr");
        ocrBottom = (int) settings.get("bottom_ocr");
        Log.d(TAG, "(from setting)\nwidth: " + ocrWidth + "\nheight: " + ocrHeight + "\nleft: " + ocrLeft + "\ntop: " + ocrTop + "\nright: " + ocrRight + "\nbottom: " + ocrBottom);
    }

    private Result2 recognizeCard(Bitmap image, OCRCardDetails ocrDetails, boolean detectFlag, int mode) { // Method to start the OCR detection
        OCRCardDetails card = new OCRCardDetails(); // Create a new object of OCRCardDetails for the card
        OCRCardDetails result = new OCRCardDetails(); // Create a new object of OCRCardDetails for the result of the card (name & IC details)
        Result2 detect = null; // Initiate a result details

        OCRCardReader reader = new OCRCardReader(); // Initiate OCR card reader
        // getOCRCardDetails fills the result object passed to it and returns a separate status
        // object. That status is only logged here and handed back to the caller.
        detect = reader.getOCRCardDetails(image, result, detectFlag, mode); // Get (return) the result details given the processed image
        Log.d(TAG, "OCR status: " + detect.status);

        card.name = result.name;
        card.ic = result.ic;
        card.address = result.address;
        card.nationality = result.nationality;
        card.type = result.type;

        // ocrName and ocrIc carry the result to getOCRTask.onPostExecute, which reads them after
        // this method has run on the UI thread.
        ocrName = card.name;
        ocrIc = card.ic;
        Log.d(TAG, "name: " + ocrName + "; ic: " + ocrIc);
        return detect;
    }

    /**
     * Asks the user to insert a reader ("READER") or a card ("CARD"); any other type keeps the
     * layout's default message text. The dialog is stored in the shared field so the MyID state
     * listener can close it when a card arrives. The OK button also closes it.
     */
    private void showInsertDialog(String type) {
        LayoutInflater factory = LayoutInflater.from(getActivity()); // Initiate a factory object to inflate a new view
        View dialogView = factory.inflate(R.layout.dialog_common, null); // Inflate dialog_common.xml as a new View for the dialog

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout layout = dialogView.findViewById(R.id.layout_root);
        Button okBtn = dialogView.findViewById(R.id.btn_ok);
        TextView msgTxt = dialogView.findViewById(R.id.tv_msg);
        ImageView logoImg = dialogView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Set backgrounds if the SDK is Lollipop and above
            layout.setBackgroundResource(R.drawable.common_dialog);
            okBtn.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            logoImg.setImageResource(R.drawable.icn_pjh_logo); // Set image for the logo
            if (type.equals("READER")) {
                msgTxt.setText(getResources().getString(R.string.txt_insert_reader)); // Set text for the 'msg' TextView
            } else if (type.equals("CARD")) {
                msgTxt.setText(getResources().getString(R.string.txt_insert_card)); // Set text for the 'msg' TextView
            }
        } catch (Exception e) { // Catch alert if there is any errors
            Log.e(TAG, "" + e.getMessage());
        }
        dialog = builder.create(); // Create the builder
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // Set the dialog background color to transparent
        dialog.show(); // Show the dialog

        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Runs card OCR on a cropped bitmap and writes the recognized name and number into the form.
     * The constructor copies its arguments into fields because the work only happens later, when
     * the task executes.
     */
    private class getOCRTask extends AsyncTask<Void, Void, Void> {

        Bitmap image;
        boolean detectFlag;
        int ocrMode;

        getOCRTask(Bitmap image, boolean detectFlag, int ocrMode) {
            this.image = image;
            this.detectFlag = detectFlag;
            this.ocrMode = ocrMode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The recognition is posted to the UI thread with runOnUiThread, so doInBackground
            // returns at once. onPostExecute, also on the UI thread, then reads the ocrName and
            // ocrIc fields that recognizeCard sets.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recognizeCard(image, ocrDetails, detectFlag, ocrMode);
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Closes the capturing dialog opened in onActivityResult before the fields are filled.
            dismissDialog();

            // Dots, backslashes and slashes are stripped from the recognized name, so "A. B/C"
            // becomes "A BC". A null or empty result writes "-", so OCR never leaves either field
            // blank.
            if (ocrName != null && !ocrName.isEmpty()) {
                nameEdit.setText(ocrName.replace(".", "").replace("\\", "").replace("/", ""));
            } else {
                nameEdit.setText("-");
            }
            // Spaces are removed from the number, so "12 34 56" becomes "123456".
            if (ocrIc != null && !ocrIc.isEmpty()) {
                idLicenseEdit.setText(ocrIc.replace(" ", ""));
            } else {
                idLicenseEdit.setText("-");
            }
        }
    }

    /**
     * Request codes 1 and 4 capture with the camera, and 2 and 5 pick from the gallery. The code
     * comes back unchanged in onActivityResult, which uses it to choose the ImageView and to
     * decide whether OCR runs. An unknown code returns before the externalActivityLaunched flag is
     * set.
     */
    private void startImageSource(int request) {
        switch (request) {
            case 1: // Take photo from camera (Visitor photo)
            case 4: // Take photo from camera (ID License)
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // Create intent with action image capture
                // The camera writes the full-size photo to temp.jpg at the external storage root
                // through a FileProvider content URI. onActivityResult later looks for that file
                // by name.
                File file = new File(Environment.getExternalStorageDirectory(), "temp.jpg"); // Create a file for the image capture
                Uri photoUri = FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", file); // Use file provider to get URI for the authority and the file path
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri); // Put the output file into 'photoUri'
                startActivityForResult(intent, request); // Start the action based on intent and the photoUri file
                CommonUtilities.externalActivityLaunched = true;
                break;
            case 2: // Choose from gallery (Visitor photo)
            case 5: // Choose from gallery (ID License)
                startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), request);
                break;
            default:
                return;
        }
        CommonUtilities.externalActivityLaunched = true;
    }

    /**
     * Handles the two request codes the permission helpers use: 100 for camera together with
     * storage, and 102 for storage alone.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100:
                // The flag starts true only when results exist, so an empty result array, which
                // Android delivers when the request is interrupted, counts as not granted.
                boolean allPermissionsGranted = grantResults.length > 0;
                for (int i = 0; i < grantResults.length; i++) { // Check if all permissions are granted
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) { // If one of the request is not granted, set allPermissionsGranted to false
                        allPermissionsGranted = false;
                        break;
                    }
                }
                if (allPermissionsGranted) { // If all permissions are granted
                    // A full grant under code 100 opens the camera with request 1, the visitor
                    // photo.
                    startImageSource(1); // Open the camera activity to take photos
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) { // User click 'Deny' option
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_camera));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alertDialog.setCustomTitle(title);
                    alertDialog.setMessage("This lets you use your camera inside of i-PjH");
                    alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 100);
                        }
                    });
                    alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialog.show();

                } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // The storage ALLOW button re-requests with code 102, so a grant continues in
                    // the 102 case below and opens the gallery.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alertDialog.setCustomTitle(title);

                    alertDialog.setMessage("This lets i-PjH store and access information like photos on your phone and its SD card.");
                    alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }
                    });
                    alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialog.show();
                } else { // Something went wrong
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                }
                break;
            case 102: // Case for WRITE_EXTERNAL_STORAGE Grant Permission
                // Only the first result is checked because every request with code 102 in this
                // fragment asks for WRITE_EXTERNAL_STORAGE alone. A grant opens the gallery with
                // request 2, the visitor photo.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // User click 'Allow' option
                    startImageSource(2); // Open gallery if permission is granted
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder storageDialog = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    storageDialog.setCustomTitle(title);

                    storageDialog.setMessage("This lets i-PjH store and access information like photos on your phone and its SD card.");

                    storageDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }
                    });
                    storageDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    storageDialog.show();
                } else { // Something went wrong
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Set when the user is sent to the app settings screen from requestCameraCapture. onResume
     * checks it together with the camera permission to reopen the camera on return.
     */
    private boolean openedAppSettings = false;
    /**
     * Index 0 is CAMERA and index 1 is WRITE_EXTERNAL_STORAGE. The permission helpers, onResume
     * and onActivityResult refer to them by these indexes and also use them as keys in
     * permissionPrefs.
     */
    String permissions[] = {android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Records, per permission name, that a request has been made before.
     * shouldShowRequestPermissionRationale is false both before the first request and after a
     * permanent refusal, so this flag is what lets the helpers tell the two apart.
     */
    private SharedPreferences permissionPrefs;

    /**
     * Reopens the camera after a trip to the app settings once the camera permission is granted.
     * For request 101, onActivityResult runs before onResume and clears openedAppSettings when it
     * opens the camera itself, so this check then does not open a second camera.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (openedAppSettings && ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) { // User Grant permission after that
            startImageSource(1); // Open camera activity if permission is granted
        }
    }

    /**
     * "Submit" validates the form and opens EditVisitor2Fragment with every field in its
     * arguments. "ReadID" starts the saved card reader. Any other action does nothing.
     */
    public void handleAction(String action) {
        if (action.equals("Submit")) {
            boolean cancel = false;
            boolean nameEmpty = false;
            View focusView = null;

            // A non-empty mobile number is prefixed with the picker's code, so "+65" and
            // "91234567" give "+6591234567". If the picker throws, "+60" is used instead, and an
            // empty number stays empty.
            visitorMobile = mobileEdit.getText().toString();
            if (!TextUtils.isEmpty(visitorMobile)) {
                try {
                    visitorMobile = countryPicker.getSelectedCountryCodeWithPlus() + visitorMobile;
                } catch (Exception e) {
                    Log.e(TAG, "Error :" + e.getMessage());
                    visitorMobile = "+60" + visitorMobile;
                }
            }

            // Position 0 of idTypeSpinner and of genderSpinner is the hidden hint item, so leaving
            // either on it blocks the submit. Position 1 keeps the ID or licence number and clears
            // passport, and position 2 does the opposite, so only one of the two is sent.
            if (idTypeSpinner.getSelectedItemPosition() == 0) {
                focusView = idTypeSpinner;
                cancel = true;
            } else if (idTypeSpinner.getSelectedItemPosition() == 1) {
                idLicense = idLicenseEdit.getText().toString();
                passport = "";
            } else if (idTypeSpinner.getSelectedItemPosition() == 2) {
                passport = passportEdit.getText().toString();
                idLicense = "";
            }
            if (genderSpinner.getSelectedItemPosition() == 0) {
                focusView = genderSpinner;
                cancel = true;
            }
            // The nationality is the spinner's current text. Unless the user picks another item,
            // that is the preset value that setupNationalitySpinner placed at position 0.
            nationality = nationalitySpinner.getSelectedItem().toString();

            visitorName = nameEdit.getText().toString();
            if (TextUtils.isEmpty(visitorName)) {
                nameEdit.setError(getString(R.string.error_field_required));
                focusView = nameEdit;
                nameEmpty = true;
            }

            passNo = passNoEdit.getText().toString();

            // The photo is sent only when photoView shows something other than the two default
            // pictures. Comparing constant states tells those default drawables apart from a
            // captured or downloaded image, and the cast expects any other drawable to be a
            // BitmapDrawable.
            if (photoView.getDrawable() != null && photoView.getDrawable().getConstantState() != getResources().getDrawable(
                    R.drawable.default_photo_male_visitor).getConstantState() && photoView.getDrawable().getConstantState() != getResources().getDrawable(
                    R.drawable.default_photo_female_visitor).getConstantState()) {
                Log.d("Robin", "Chosen Photo");
                visitorPhoto = ((BitmapDrawable) photoView.getDrawable()).getBitmap();
            } else {
                Log.d("Robin", "No Photo");
            }

            // Unlike photoView, no default-picture comparison is made here; any drawable in
            // idLicenseImage is taken.
            if (idLicenseImage.getDrawable() != null) {
                Log.d("Robin", "Chosen Identity Photo");
                identityPhoto = ((BitmapDrawable) idLicenseImage.getDrawable()).getBitmap();
            } else {
                Log.d("Robin", "No Identity Photo");
            }

            // The next step is added on top and this fragment is hidden rather than replaced, so
            // its views and fields are still there when the user comes back. The back stack entry
            // is named "EditVisitor", the name popBackTo pops by.
            if (!nameEmpty && !cancel) {
                try {
                    Fragment fragment = new EditVisitor2Fragment();
                    FragmentManager fragManager = getActivity().getSupportFragmentManager();
                    Bundle args = new Bundle(); // put the bundle with members variable data values
                    args.putString("VISITOR_ID", visitorId);
                    args.putString("VISITOR_NAME", visitorName);  // put the visitor name to bundle
                    args.putString("VISITOR_GENDER", visitorGender);
                    args.putString("VISITOR_NATIONALITY", nationality);
                    args.putString("VISITOR_MOBILE", visitorMobile);
                    // The bitmaps are stored as Parcelables; a null bitmap is stored as a null
                    // value under its key.
                    args.putParcelable("VISITOR_PHOTO", visitorPhoto);
                    args.putString("VISITOR_ID_LICENSE", idLicense);
                    args.putString("VISITOR_PASSPORT", passport);
                    args.putParcelable("VISITOR_IDENTITY_PHOTO", identityPhoto);
                    args.putString("VISITOR_PASS_NO", passNo);
                    args.putString("VISITOR_TOKEN", visitorToken);

                    args.putString("VISIT_PURPOSE", visitPurpose);
                    args.putString("CHECKIN_TYPE", checkinType);
                    args.putString("NO_OF_VISITOR", noOfVisitors);
                    args.putString("WITHVEHICLE", withVehicle);
                    args.putString("VEHICLE_TYPE", vehicleType);
                    args.putString("VEHICLE_NO", vehicleNo);

                    fragment.setArguments(args); // bundle the visitor information into the EditVisitor2Fragment

                    fragManager.beginTransaction().add(R.id.frame_container, fragment).hide(EditVisitor1Fragment.this).addToBackStack("EditVisitor")
                            .commit();
                } catch (Exception e) {
                    Log.e(TAG, "Error :" + e.getMessage());
                }
            } else {
                // Later checks overwrite focusView, so focus goes to the last failing field in the
                // order ID type, gender, name. When the name is empty, both requestFocus and
                // requestFocusFromTouch target nameEdit.
                if (nameEmpty) {
                    focusView.requestFocus(); // request focus from the 'focusView' for input
                }
                if (cancel) {
                    focusView.requestFocusFromTouch();
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_field_required), Toast.LENGTH_LONG).show();

                }
            }
        }
        // The reader branch comes from the saved readerType minus one, as in onCreateView. Without
        // a saved reader the user is told to select one, and any exception in this branch is only
        // logged.
        if (action.equals("ReadID")) {
            try {
                Activity currentActivity = getActivity();
                UsbManager usbManager = (UsbManager) currentActivity.getSystemService(Context.USB_SERVICE);
                HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                String message;

                settingPrefs = getActivity().getSharedPreferences("SettingPrefs", Context.MODE_PRIVATE);
                settingPrefsEditor = settingPrefs.edit();
                Boolean savedReader = settingPrefs.getBoolean("saveReader", false);

                if (savedReader) {

                    int savedReaderType = settingPrefs.getInt("readerType", 0) - 1;
                    Log.d(TAG, "getSavedReader :" + savedReaderType);
                    if (savedReaderType == 0) {
                        // For branch 0 the MyID reader is initialized whether or not a USB device
                        // is attached. When none is attached, the insert-reader message is shown
                        // as well.
                        if (!deviceList.isEmpty()) {
                            initMyIdReader();

                        } else {
                            initMyIdReader();
                            message = getResources().getString(R.string.txt_insert_reader);
                            CommonUtilities.showMessageDialog(getActivity(), message, false);
                        }
                    } else if (savedReaderType == 1) {
                        // The USB reader path needs at least one attached device, and initFtReader
                        // takes the first one the device list yields.
                        if (!deviceList.isEmpty()) {
                            initFtReader();

                        } else {
                            message = getResources().getString(R.string.txt_insert_reader);
                            CommonUtilities.showMessageDialog(getActivity(), message, false);
                        }
                    } else if (savedReaderType == 2) {
                        // The Bluetooth path needs an adapter that exists and is switched on.
                        // RunBluetooth then finds the paired reader and connects off the UI
                        // thread.
                        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (defaultAdapter == null) {
                            // Device doesn't support Bluetooth
                            message = getResources().getString(R.string.txt_no_support_bluetooth);
                            CommonUtilities.showMessageDialog(getActivity(), message, false);
                        } else {
                            // Device support Bluetooth
                            if (defaultAdapter.isEnabled()) {
                                new RunBluetooth().execute();
                            } else {
                                // Bluetooth not enable
                                message = getResources().getString(R.string.txt_connect_reader);
                                CommonUtilities.showMessageDialog(getActivity(), message, false);
                            }
                        }
                    }
                } else {
                    message = getResources().getString(R.string.txt_select_reader);
                    CommonUtilities.showMessageDialog(getActivity(), message, false);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error on Reader :" + e.getMessage());
            }
        }
    }

    /**
     * Closes the Bluetooth reader session and then its socket in the background, behind a loading
     * dialog, and clears btSocket afterwards.
     */
    private class StopBluetooth extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                brReader.getStatus();
                brReader.close();
                btSocket.close();
                btSocket = null;
                Log.d("CardReader", "Reader Off ");

            } catch (FtBlueReadException e) {
                e.printStackTrace();
                Log.e("CardReader", "Error : " + e.toString());
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("CardReader", "Error : " + e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
        }
    }


    /**
     * Reads the card through the USB session ftReader with fixed command sequences, one group per
     * field, then rebuilds the face photo from a chunked read and fills the form. Each group sends
     * its commands in order and keeps only the response to the last one. A command that throws is
     * skipped, so a field whose group fails stays null.
     */
    public class getFtReaderData extends AsyncTask<String, Context, Void> {
        private ProgressDialog progressDialog;
        /**
         * Command pieces shared by the groups below; each group appends its own hex tail to
         * readApduA, readApduB and readApduC.
         */
        String selectApdu = "00A404000AA0000000744A504E0010";
        String readApduA = "C832000005080000";
        String readApduB = "CC0000000801000100";
        String readApduC = "CC060000";
        byte apduCommand[];
        /**
         * One response buffer and one length array are reused by every exchange, so each response
         * is converted before the next decode overwrites it. responseLength[0] holds the byte
         * count of the latest response.
         */
        byte[] responseBuffer = new byte[1024];
        int[] responseLength = new int[2];
        String gender;
        String name, icNo, licenseNo;
        Bitmap photo = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Getting data");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... strings) {
            String data = "";

            // SELECT FILE
            String tempApdu[] = {selectApdu, readApduA + "0100", readApduB + "1E" + "010100", readApduC + "01"};
            // Only the response to the last command of the group is converted from bytes to hex to
            // ASCII and kept, here as gender. The other commands run for their effect on the
            // reader.
            for (int i = 0; i < tempApdu.length; i++) {
                apduCommand = CommonUtilities.hexStringToBytes(tempApdu[i]);
                try {
                    int result = ftReader.decode(apduCommand.length, apduCommand, responseLength, responseBuffer);
                    if (result == 0) {
                        if (i == tempApdu.length - 1) {
                            gender = CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(responseBuffer, responseLength[0]));
                        }
                    }
                } catch (Exception e) {

                }
            }

            //  DRIVE LICENSE NO
            String temSelectApdu11[] = {readApduA + "0D00", readApduB + "11010D00", readApduC + "0D"};
            for (int i = 0; i < temSelectApdu11.length; i++) {
                apduCommand = CommonUtilities.hexStringToBytes(temSelectApdu11[i]);
                try {
                    int result = ftReader.decode(apduCommand.length, apduCommand, responseLength, responseBuffer);

                    if (result == 0) {
                        if (i == temSelectApdu11.length - 1) {
                            licenseNo = CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(responseBuffer, responseLength[0]));
                        }
                    }
                } catch (Exception e) {

                }
            }

            // IC NO
            String temSelectApdu2[] = {readApduA + "0800", readApduB + "1F010800", readApduC + "08"};
            for (int i = 0; i < temSelectApdu2.length; i++) {
                apduCommand = CommonUtilities.hexStringToBytes(temSelectApdu2[i]);
                try {
                    int result = ftReader.decode(apduCommand.length, apduCommand, responseLength, responseBuffer);

                    if (result == 0) {
                        if (i == temSelectApdu2.length - 1) {
                            icNo = CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(responseBuffer, responseLength[0])); // get IC no
                        }
                    }
                } catch (Exception e) {

                }
            }

            // Name
            String temSelectApdu3[] = {readApduA + "2800", readApduB + "E9002800", readApduC + "28"};
            for (int i = 0; i < temSelectApdu3.length; i++) {
                apduCommand = CommonUtilities.hexStringToBytes(temSelectApdu3[i]);
                try {
                    int result = ftReader.decode(apduCommand.length, apduCommand, responseLength, responseBuffer);

                    if (result == 0) {
                        if (i == temSelectApdu3.length - 1) {
                            name = CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(responseBuffer, responseLength[0]));
                            // Tabs and newlines are removed from the name text before it is shown.
                            name = name.replaceAll("\t", "");
                            name = name.replaceAll("\n", "");
                        }
                    }
                } catch (Exception e) {

                }
            }

            // PROFILE PHOTO
            int maxOffSet = 5100;
            // The photo is read in steps of 255 from offset 3 for as long as offset plus 255 stays
            // at or under 5100. That gives 20 reads at offsets 3, 258, 513 and so on up to 4848,
            // and the loop stops at 4848 because 4848 + 255 = 5103.
            int offSet = 3;
            int in2;

            boolean isEnd = true;

            String dehexAsci;

            do {
                StringBuilder in = new StringBuilder(Integer.toHexString(offSet));
                String offSetHex;

                // The offset goes into the command low byte first. For 3, hex "3" is padded to
                // "03" and followed by "00", giving "0300". For 258, hex "102" becomes "02"
                // followed by "01", giving "0201".
                if (in.length() < 2 && in.length() > 0) {
                    in.insert(0, '0'); // pad with leading zero if needed
                    offSetHex = in.append(" 00").toString();
                } else {
                    // Low byte first, then the high byte
                    offSetHex = in.substring(1, 3) + " 0" + in.substring(0, 1);
                }

                offSetHex = offSetHex.replace(" ", "");
                String temSelectProfilePhoto[] = {readApduA + "FF00", "CC0000000802000100" + offSetHex + "FF00", readApduC + "FF"};
                for (int i = 0; i < temSelectProfilePhoto.length; i++) {

                    apduCommand = CommonUtilities.hexStringToBytes(temSelectProfilePhoto[i]);

                    try {
                        int result = ftReader.decode(apduCommand.length, apduCommand, responseLength, responseBuffer);
                        if (result == 0) {
                            if (i == temSelectProfilePhoto.length - 1) {
                                String output2 = CommonUtilities.bytesToHexString(responseBuffer, responseLength[0]);
                                // The last four hex digits, two bytes, of each chunk's response
                                // are dropped before the chunk is appended to data.
                                output2 = output2.substring(0, output2.length() - 4);
                                data = data + output2;
                            }
                        }

                    } catch (Exception e) {

                    }
                }
                in2 = offSet + 255;
                if (in2 > maxOffSet) {
                    isEnd = false;
                    offSet = offSet + (maxOffSet - offSet);
                } else {
                    isEnd = true;
                    offSet = offSet + 255;
                }
            } while (isEnd);

            try {
                // data is one long hex string, and decodeHex turns it into the image bytes. The
                // Base64 encode followed by decode hands back those same bytes, which
                // BitmapFactory decodes and which are then scaled to the image view size. A hex
                // decoding error is printed and leaves photo null.
                byte[] hexAsciByte = Hex.decodeHex(data.toCharArray());
                byte[] hexByte = Base64.encodeBase64(hexAsciByte);
                dehexAsci = new String(hexByte, "UTF-8");
                byte[] dehexByte = Base64.decodeBase64(dehexAsci.getBytes("UTF-8"));

                photo = BitmapFactory.decodeByteArray(dehexByte, 0, dehexByte.length);
                photo = Bitmap.createScaledBitmap(photo, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);

            } catch (DecoderException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // Gender text "L" selects the male item at position 1 and "P" the female item at
            // position 2. Any other text leaves the spinner unchanged.
            if (gender.equalsIgnoreCase("L")) {
                genderSpinner.setSelection(1);
            } else if (gender.equalsIgnoreCase("P")) {
                genderSpinner.setSelection(2);
            }

            nameEdit.setText(name);

            // An empty licence number falls back to the IC number in the same field.
            if (licenseNo.equals("")) {
                idLicenseEdit.setText(icNo);
            } else {
                idLicenseEdit.setText(licenseNo);
            }

            photoView.setImageBitmap(photo);
            // The upload hint is hidden once the card photo is shown.
            uploadPhotoView.setVisibility(View.GONE);

        }
    }

    /**
     * Wires MyID's state and permission callbacks to this fragment and then initializes the
     * reader, so myId must already exist. A card insertion closes any current dialog and starts
     * readCard with the value the callback passes. The no-card and no-reader states each send a
     * broadcast and ask the user to insert the missing item.
     */
    public void initMyIdReader() {
        myId.setStateListener(new ReaderStateListener() {
            public void onReaderStateChanged(final String variable, final short state) {
                if (state == 8195) { // Card inserted
                    Log.d(TAG, "inserted");
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    new readCard().execute(variable);
                } else if (state == 8194) { // No card
                    Log.d(TAG, "no card");
                    // The no-card and no-reader states send the same action-only broadcast before
                    // prompting.
                    Intent in = new Intent("com.ixririx.ipjh.fragment.Security");
                    getActivity().sendBroadcast(in);
                    showInsertDialog("CARD");
                } else if (state == 8193) { // No reader
                    Log.d(TAG, "no reader");
                    Intent in = new Intent("com.ixririx.ipjh.fragment.Security");
                    getActivity().sendBroadcast(in);
                    // Any current dialog is closed before the insert-reader prompt replaces it in
                    // the shared field.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    showInsertDialog("READER");
                }
            }
        });
        // When MyID reports a device that needs permission, the request goes through UsbManager
        // with the same package-limited broadcast PendingIntent used in onCreateView.
        myId.setPermissionListener(new PermissionListener() {
            public void onPermissionRequired(final UsbDevice device) {
                UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
                usbManager.requestPermission(device, PendingIntent.getBroadcast(getActivity(), 0, new Intent("com.android.example.USB_PERMISSION").setPackage(getActivity().getPackageName()), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
            }
        });
        Log.d(TAG, "end");
        try {
            Log.d(TAG, "start init");
            // Initialization errors are only printed; the listeners registered above stay in place
            // either way.
            myId.initialize(getActivity(), true);
            Log.d(TAG, "end init");
        } catch (ReaderException e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects to the card reported by the state listener, reads its data and photo off the UI
     * thread, and then fills the form. A loading dialog covers the whole read.
     */
    public class readCard extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(String... variables) {
            String variable = variables[0];
            try {
                myId.connect(variable);
                cardData = myId.readIdCard();

                // The card fields are set only when readIdCard returns a CardInfo; any other
                // result leaves them as they were.
                if (cardData instanceof CardInfo) {
                    CardInfo cardInfo = (CardInfo) cardData;
                    cardPhoto = myId.readPhoto();

                    cardName = cardInfo.getName();

                    cardIdNumber = cardInfo.getIdNumber();
                    cardPassport = cardInfo.getPassport();
                    cardGender = cardInfo.getGender();
                }

            } catch (ReaderException e) {
                e.printStackTrace();

                // The message dialog and powerOff are posted to the UI thread because
                // doInBackground runs on a worker thread and must not touch the views.
                EditVisitor1Fragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.txt_invalid_card), false);
                        myId.powerOff();
                    }
                });

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            CommonUtilities.dismissProgressDialog();

            // isAdded guards the view updates because the read can finish after the fragment has
            // been detached.
            if (isAdded()) {
                if (cardGender != null && !cardGender.isEmpty()) {
                    if (cardGender.equalsIgnoreCase("L")) {
                        genderSpinner.setSelection(1);
                    } else if (cardGender.equalsIgnoreCase("P")) {
                        genderSpinner.setSelection(2);
                    }
                }

                if (cardName != null && !cardName.isEmpty()) {
                    nameEdit.setText(cardName);
                }

                // The number field takes the ID number, or the passport number when the ID number
                // is empty. The type spinner then moves to position 1, the ID or licence item.
                if ((cardIdNumber != null && !cardIdNumber.isEmpty()) || (cardPassport != null && !cardPassport.isEmpty())) {
                    if (cardIdNumber.isEmpty()) {
                        idLicenseEdit.setText(cardPassport);
                    } else {
                        idLicenseEdit.setText(cardIdNumber);
                    }
                    idTypeSpinner.setSelection(1);
                }

                if (cardPhoto != null) {
                    photoView.setImageBitmap(cardPhoto);
                }
            }
        }
    }

    /**
     * Opens the USB card reader on the first attached device, registers ftHandler for status
     * messages and, when a card is present and readInfo returns 0, starts getFtReaderData.
     */
    public void initFtReader() {

        String devicePath = null;
        usbManager = (UsbManager) this.getActivity().getSystemService(Context.USB_SERVICE);

        // Use the first attached USB device
        Iterator<UsbDevice> iterator = usbManager.getDeviceList().values().iterator();
        // The name of the first device is used to find the same device again in a second pass over
        // the list.
        if (iterator.hasNext()) {
            devicePath = iterator.next().getDeviceName();
            Log.d("CardReader", "deviceName =>" + devicePath);
        }

        if (devicePath != null) {
            for (UsbDevice d : usbManager.getDeviceList().values()) {
                if (devicePath.equals(d.getDeviceName())) {
                    // A session left over from an earlier read is closed before a new one replaces
                    // it.
                    if (ftReader != null) {
                        ftReader.close();
                    }
                    usbDevice = d;

                    // requestPermission only shows the system prompt and answers later by
                    // broadcast, so right after it hasPermission is normally still false and the
                    // method returns. Once permission is granted, the user presses Read ID again.
                    if (!usbManager.hasPermission(this.usbDevice)) {
                        this.usbManager.requestPermission(this.usbDevice, this.permissionIntent);
                    }
                    if (usbManager.hasPermission(this.usbDevice)) { // after granted the permission
                        ftReader = new UsbSession(usbManager, usbDevice, null);
                    } else {

                        return;
                    }
                    break;
                }
            }
        }


        int deviceStatus;
        // A 512-byte buffer for readBytes; only its first two bytes are logged, as major.minor.
        byte[] version = new byte[512];
        int[] len = new int[1];

        try {
            ftReader.open();
            Log.d("CardReader", "open success ");
            Log.d("CardReader", "ManufacturerName: " + ftReader.getProduct());
            Log.d("CardReader", "Reader: " + ftReader.getSerial());
            Log.d("CardReader", "DK Version:" + ftReader.getVersion());

            ftReader.readBytes(version, len);
            Log.d("CardReader", "Reader Version:" + version[0] + "." + version[1]);
            ftReader.setHandler(ftHandler);

            // Only a present card leads to a read. Status values other than 1, 2 and 3 end here
            // with no message.
            deviceStatus = ftReader.getMode();
            if (deviceStatus == 1) { // Card present
                int resultCode = ftReader.readInfo();
                if (resultCode == 0) {
                    Log.d("CardReader", "powerOn success !");
                    new getFtReaderData().execute();
                }
                else {
                    Log.d("CardReader", "powerOn failed !");
                }
            } else if (deviceStatus == 2) { // Card unknown
                CommonUtilities.showMessageDialog(getActivity(), "IFD card unknown", false);
            } else if (deviceStatus == 3) { // Card absent
                CommonUtilities.showMessageDialog(getActivity(), "IFD card absent", false);
            }
        } catch (Exception ex) {
            // Any exception from the open onward is logged and shown to the user as the same retry
            // message.
            Log.d("CardReader", "Error : " + ex.getMessage());
            CommonUtilities.showMessageDialog(getActivity(), "Failed.Please try again.", false);
        }
    }

    /**
     * Receives the status messages ftReader posts after setHandler. Only the card status message
     * is acted on, with arg1 carrying the state. On a present card the handler queries the status
     * and runs readInfo again but does not start getFtReaderData, and the other states are only
     * logged.
     */
    private final Handler ftHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 57345) { // Card status message
                switch (msg.arg1) {
                    case 3:
                        Log.d("CardReader", "IFD card absent");
                        break;
                    case 1:
                        Log.d("CardReader", "IFD card persent");
                        try {
                            ftReader.getStatus();
                            ftReader.readInfo();
                        } catch (FtBlueReadException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        Log.d("CardReader", "IFD card unknown");
                        break;
                    case 612:
                        Log.d("CardReader", "IFD IFD error");
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Handles the results of every activity this fragment starts. On RESULT_OK, codes 1 and 2 fill
     * the visitor photo, 4 and 5 fill the ID image, and code 3 fills fields from extras; only a
     * camera ID capture (4) goes through crop and OCR. The settings-screen codes 101 and 103 are
     * handled in the non-OK branch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { // When activity is call back back to the fragment


        super.onActivityResult(requestCode, resultCode, data);
        File file = null;

        Activity currentActivity = getActivity(); // Call getActivity()
        if (resultCode == currentActivity.RESULT_OK) { // Check if the result code is OK
            if (requestCode == 1 || requestCode == 4) { // Check if the result code is Take Photo for visitor details or ID License photo
                String root = Environment.getExternalStorageDirectory().toString(); // Get the root for external storage
                File myDir = new File(root); // Create myDir file for the root
                file = myDir;
                // The listing finds temp.jpg at the external storage root by name. If it is
                // missing, file stays the root directory itself.
                File[] files = myDir.listFiles(); // List files under myDir
                for (File mFile : files != null ? files : new File[0]) { // For each loop iterate to list the files in myDir
                    String ftitle = mFile.getName();
                    if (ftitle.equals("temp.jpg")) { // If the file name is the same with temp.jpg, assign it as new result File
                        file = mFile;
                        break;
                    }
                }
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap capturedBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    // The crop is taken from the unrotated photo, so cropBitmap picks its branch
                    // from the raw width and height. The cut-out is then rotated per the EXIF data
                    // of the same file.
                    if (requestCode == 4) {
                        ocrBitmap = cropBitmap(capturedBitmap);
                        ocrBitmap = ExifUtils.rotateIfRequired(file.getAbsolutePath(), ocrBitmap);
                    }
                    capturedBitmap = ExifUtils.rotateIfRequired(file.getAbsolutePath(), capturedBitmap);
                    // The displayed image is rotated, then scaled to the image view dimensions,
                    // and this scaled copy is also the one saved below.
                    capturedBitmap = Bitmap.createScaledBitmap(capturedBitmap, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);
                    if (requestCode == 4) {
                        idLicenseImage.setImageBitmap(capturedBitmap);
                        showCapturingDialog();
                        // A 10 ms CountDownTimer moves the OCR start to a later main-thread
                        // callback, after the capturing dialog has been shown.
                        new CountDownTimer(10, 10) {
                            public void onTick(long millisUntilFinished) {
                            }

                            public void onFinish() {
                                Log.d(TAG, "selected id  type: " + idType_);
                                // This listener replaces the one from setupIdTypeSpinner with the
                                // same row switching, just before the spinner moves to position 1
                                // for either ID type.
                                idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        if (position == 1) { // ID License position is 1
                                            idLicenseLayout.setVisibility(View.VISIBLE);
                                            passportLayout.setVisibility(View.GONE);
                                        } else if (position == 2) { // Passport position is 2
                                            idLicenseLayout.setVisibility(View.GONE);
                                            passportLayout.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });
                                // idType_ picks the OCR mode. Both modes select spinner position
                                // 1, the ID or licence item, and run OCR on ocrBitmap.
                                if (idType_.equals("IC")) {
                                    idTypeSpinner.setSelection(1); // ID License position is 1
                                    getOCRTask ocr = new getOCRTask(ocrBitmap, ocrFlag, CommonUtilities.OCR_TYPE_IC);
                                    ocr.execute();
                                } else if (idType_.equals("LICENSE")) {
                                    idTypeSpinner.setSelection(1); // ID License position is 1
                                    getOCRTask ocr = new getOCRTask(ocrBitmap, ocrFlag, CommonUtilities.OCR_TYPE_LICENSE);
                                    ocr.execute();
                                }
                            }
                        }.start();
                    } else {
                        photoView.setImageBitmap(capturedBitmap);
                    }
                    // The temp file is deleted, and the scaled image is saved as a JPEG at quality
                    // 85 in a default folder on external storage, named by the current time in
                    // milliseconds.
                    String saveDir = Environment.getExternalStorageDirectory() + File.separator + "i-PjH" + File.separator + "default";
                    file.delete();
                    File imageFile = new File(saveDir, String.valueOf(System.currentTimeMillis()) + ".jpg");
                    try {
                        FileOutputStream out = new FileOutputStream(imageFile); // Open the file using output stream
                        capturedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out); // Compress the bitmap image
                        out.flush();
                        out.close();
                    } catch (FileNotFoundException e) { // File not found exception
                        e.printStackTrace();
                    } catch (IOException e) { // IO exception
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 2 || requestCode == 5) { // Choose from gallery for visitor photo or id license photo
                // The gallery URI is resolved to a file path through the MediaStore DATA column,
                // and the decoded image is scaled to the image view size. Request 5 goes to
                // idLicenseImage and request 2 to photoView.
                Uri uri = data.getData();
                String[] proj = new String[]{MediaStore.Images.Media.DATA};
                Cursor cursor = getActivity().getContentResolver().query(uri, proj, null, null, null);
                cursor.moveToFirst();
                String filePath = cursor.getString(cursor.getColumnIndex(proj[0]));
                cursor.close();
                Bitmap bp = BitmapFactory.decodeFile(filePath);
                Bitmap resultImg = Bitmap.createScaledBitmap(bp, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);
                Log.w(TAG, "" + filePath);

                if (requestCode == 5) {
                    idLicenseImage.setImageBitmap(resultImg);
                } else {
                    photoView.setImageBitmap(resultImg);
                }
            } else if (requestCode == 3 && data != null) {
                String name = data.getStringExtra("name");
                String gender = data.getStringExtra("visitor_gender");
                String nric = data.getStringExtra("nric");
                String ic1 = data.getStringExtra("oldIC");

                if (gender.equalsIgnoreCase("L")) {
                    genderSpinner.setSelection(1);
                } else if (gender.equalsIgnoreCase("P")) {
                    genderSpinner.setSelection(2);
                }

                nameEdit.setText(name);

                if (nric.equals("")) {
                    idLicenseEdit.setText(ic1);
                } else {
                    idLicenseEdit.setText(nric);
                }
            }
            // Any successful result, including code 3, marks the photo as set, so later gender
            // changes no longer swap in the default picture.
            photoSet = true;
        } else if (requestCode == 101) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) { // User Grant permission after that
                openedAppSettings = false;
                startImageSource(1); // Take photo from camera activity if permission is granted
            }
        } else if (requestCode == 103) {
            // The return from the storage settings opens the gallery for the visitor photo.
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) { // User Grant permission after that
                startImageSource(2); // Choose from gallery if permission is granted
            }
        }
    }

    /**
     * Finds every view, fills it from the fields loaded in onCreate and then builds the three
     * spinners. It must run after onCreate has read the arguments and before setClickListeners.
     */
    public void bindViews(View bindView) {

        readIdButton = bindView.findViewById(R.id.btn_read_id);
        nextButton = bindView.findViewById(R.id.btn_next);
        backButton = bindView.findViewById(R.id.img_navigate_back);
        photoView = bindView.findViewById(R.id.img_photo);
        uploadPhotoView = bindView.findViewById(R.id.img_upload_photo);
        nameEdit = bindView.findViewById(R.id.edt_name);
        nationalitySpinner = bindView.findViewById(R.id.spin_nationality);
        genderSpinner = bindView.findViewById(R.id.spin_gender);
        idTypeSpinner = bindView.findViewById(R.id.spin_id_type);
        mobileEdit = bindView.findViewById(R.id.edt_mobile);
        idLicenseEdit = bindView.findViewById(R.id.edt_id_license);
        passportEdit = bindView.findViewById(R.id.edt_passport_no);
        setLicenseButton = bindView.findViewById(R.id.img_set_ld_license);
        idLicenseImage = bindView.findViewById(R.id.img_id_license);
        countryPicker = bindView.findViewById(R.id.ccp);
        passNoEdit = bindView.findViewById(R.id.edt_visitor_pass);
        idLicenseLayout = bindView.findViewById(R.id.ll_id_license);
        passportLayout = bindView.findViewById(R.id.ll_passport);


        // A photo URL that is present and not the text "null" is downloaded into photoView and
        // marks the photo as set. Otherwise the default picture follows visitorGender, with the
        // male picture for anything other than "F".
        if (!visitorPhotoUrl.equals("null") && !visitorPhotoUrl.trim().equals("") && visitorPhotoUrl != null) { // Check if member has profile photo or not

            photoSet = true;
            new DownloadImageTask(photoView).execute(visitorPhotoUrl);

        } else {
            if (visitorGender.equalsIgnoreCase("M")) {
                photoView.setImageResource(R.drawable.default_photo_male_visitor);
            } else if (visitorGender.equalsIgnoreCase("F")) {
                photoView.setImageResource(R.drawable.default_photo_female_visitor);
            } else {
                photoView.setImageResource(R.drawable.default_photo_male_visitor);
            }
        }

        nameEdit.setText(visitorName);
        idLicenseEdit.setText(idLicense);

        // The strings "null" and "-", in any letter case, are shown as an empty field; passNo
        // below follows the same rule.
        if (!passport.equalsIgnoreCase("null") && !passport.equalsIgnoreCase("-")) {
            passportEdit.setText(passport);
        } else {
            passportEdit.setText("");
        }

        if (!identityPhotoUrl.equals("null") && !identityPhotoUrl.trim().equals("") && identityPhotoUrl != null) { // Check if member has identity photo or not
            new DownloadImageTask(idLicenseImage).execute(identityPhotoUrl);
        }

        // The picker is registered with mobileEdit before the stored number is set, and is then
        // given the full stored number.
        countryPicker.registerCarrierNumberEditText(mobileEdit);
        mobileEdit.setText(visitorMobile);

        if (!passNo.equalsIgnoreCase("null") && !passNo.equalsIgnoreCase("-")) {
            passNoEdit.setText(passNo);
        } else {
            passNoEdit.setText("");
        }

        countryPicker.setFullNumber(mobileEdit.getText().toString());
        // The spinners are built last because their setup reads nationality, visitorGender,
        // idLicense and passport and, through their listeners, changes the input rows and the
        // photo.
        setupNationalitySpinner();
        setupGenderSpinner();
        setupIdTypeSpinner();

    }

    /**
     * Opens the camera when camera and storage are both granted. Otherwise it shows an explanation
     * dialog when a rationale is due, makes a direct request the first time, or, once a request is
     * recorded in permissionPrefs, shows a dialog leading to the app settings. The CAMERA flag is
     * written on every path except the granted one, so a later refusal with no rationale leads to
     * the settings dialog.
     */
    public void requestCameraCapture(int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // Create intent with action image capture
        File file = new File(Environment.getExternalStorageDirectory(), "temp.jpg"); // Create a file for the image capture
        Uri photoUri = FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", file); // Use file provider to get URI for the authority and the file path
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri); // Put the output file into 'photoUri'
        if ((ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED)) { // Both are already granted
            startActivityForResult(intent, requestCode); // Start the action based on intent and the photoUri file
            CommonUtilities.externalActivityLaunched = true;
            CommonUtilities.externalActivityLaunched = true;
            return;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) { // fail from dialog
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            TextView title = new TextView(getActivity());
            title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
            title.setTextColor(getResources().getColor(R.color.common_text_color));
            title.setTypeface(null, Typeface.BOLD);
            title.setTextSize(18);
            title.setPadding(60, 50, 0, 0);
            alertDialog.setCustomTitle(title);

            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                alertDialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(permissions, 100);
                    }
                });
                alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                alertDialog.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/>"));
                alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(permissions, 100);
                    }
                });
                alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                alertDialog.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/>" +
                        "<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(permissions, 100);
                    }
                });
                alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied camera and storage access", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            alertDialog.show();
        } else if (!permissionPrefs.getBoolean(permissions[0], false)) {
            requestPermissions(permissions, 100);
        } else { // first install to this alertDialog, then user click 'never ask again'
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            TextView title = new TextView(getActivity());
            title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
            title.setTextColor(getResources().getColor(R.color.common_text_color));
            title.setTypeface(null, Typeface.BOLD);
            title.setTextSize(18);
            title.setPadding(60, 50, 0, 0);
            alertDialog.setCustomTitle(title);
            alertDialog.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/>" +
                    "<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>" +
                    "To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
            alertDialog.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    openedAppSettings = true;
                    // Code 101 sends the return into onActivityResult, which opens the camera if
                    // access was granted. openedAppSettings lets onResume make the same check.
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS); // Go directly to app settings
                    intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                    startActivityForResult(intent, 101); // 101: To open camera activity and take photos
                    Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                }
            });
            alertDialog.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                }
            });
            alertDialog.show();
        }
        // commit writes the flag synchronously, so the very next call already sees that a request
        // was made.
        SharedPreferences.Editor prefsEditor = permissionPrefs.edit();
        prefsEditor.putBoolean(permissions[0], true);
        prefsEditor.commit();
    }

    /**
     * Follows the same scheme as requestCameraCapture but for storage alone. It launches the
     * gallery directly when access is granted, shows a rationale dialog or makes a first-time
     * request with code 102 otherwise, and shows a settings dialog with code 103 once the storage
     * flag in permissionPrefs is set.
     */
    public void requestGalleryPick(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if ((ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED)) {
            startActivityForResult(intent, requestCode);
            CommonUtilities.externalActivityLaunched = true;
            return;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            TextView title = new TextView(getActivity());
            title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
            title.setTextColor(getResources().getColor(R.color.common_text_color));
            title.setTypeface(null, Typeface.BOLD);
            title.setTextSize(18);
            title.setPadding(60, 50, 0, 0);
            alertDialog.setCustomTitle(title);

            alertDialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
            alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                }
            });
            alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                }
            });
            alertDialog.show();
        } else if (!permissionPrefs.getBoolean(permissions[1], false)) {
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            TextView title = new TextView(getActivity());
            title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
            title.setTextColor(getResources().getColor(R.color.common_text_color));
            title.setTypeface(null, Typeface.BOLD);
            title.setTextSize(18);
            title.setPadding(60, 50, 0, 0);
            alertDialog.setCustomTitle(title);
            alertDialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>" +
                    "To enable this, click App Settings below and activate Storage under the Permissions menu."));
            alertDialog.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS); // Go directly to app settings
                    intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                    startActivityForResult(intent, 103); // 103: Choose picture from gallery
                    Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                }
            });
            alertDialog.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                }
            });
            alertDialog.show();
        }
        SharedPreferences.Editor prefsEditor = permissionPrefs.edit();
        prefsEditor.putBoolean(permissions[1], true);
        prefsEditor.commit();
    }

    /**
     * Builds the ID type spinner with a hint at position 0, licence at 1 and passport at 2, and
     * shows the input row that matches the stored values. A stored ID or licence number takes
     * priority over a passport. With neither, both rows are hidden and the hint stays selected.
     */
    public void setupIdTypeSpinner() { // ID type spinner
        idTypeItems = new String[3];
        idTypeItems[0] = getResources().getString(R.string.txt_select_type);
        idTypeItems[1] = getResources().getString(R.string.txt_id_license);
        idTypeItems[2] = getResources().getString(R.string.txt_passport);

        // Selecting position 0 changes no layout, so the rows keep whatever visibility they had.
        idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 1) { // ID License position is 1
                    idLicenseLayout.setVisibility(View.VISIBLE);
                    passportLayout.setVisibility(View.GONE);
                } else if (position == 2) { // Passport position is 2
                    idLicenseLayout.setVisibility(View.GONE);
                    passportLayout.setVisibility(View.VISIBLE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> idTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, idTypeItems) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                // In the dropdown the hint item is replaced by an invisible zero-height TextView,
                // so it can show as the closed spinner's text but cannot be picked. convertView is
                // not reused, so that hidden view is never recycled into a real row.
                if (position == 0) {
                    // Hide the hint item in dropdown menu
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                } else {
                    view = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };
        idTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  // Specify the layout to use when the list of choices appears

        idTypeSpinner.setAdapter(idTypeAdapter);
        if (!idLicense.equals("")) {
            idLicenseLayout.setVisibility(View.VISIBLE);
            passportLayout.setVisibility(View.GONE);
            idTypeSpinner.setSelection(1); // ID License position is 1
        } else if (!passport.equals("")) {
            idLicenseLayout.setVisibility(View.GONE);
            passportLayout.setVisibility(View.VISIBLE);
            idTypeSpinner.setSelection(2); // Passport position is 2
        } else {
            idLicenseLayout.setVisibility(View.GONE);
            passportLayout.setVisibility(View.GONE);
            idTypeSpinner.setSelection(0); // Select Type position is 0
        }
    }

    /**
     * Builds the nationality list from the countries table with a preset value first: the stored
     * nationality, or "Malaysian" when it is empty. Each country adds its code, or its name when
     * the code is blank, and duplicates are then removed keeping the first copy. The preset
     * therefore keeps position 0, which stays selected while hidden from the dropdown.
     */
    public void setupNationalitySpinner() { // Set up method for nationality spinner
        DatabaseHandler db = new DatabaseHandler(getActivity());
        List<Country> nationalityList = db.getCountries();
        ArrayList<String> items = new ArrayList<String>();
        String code;
        items.add((!nationality.equals("")) ? nationality : "Malaysian");
        for (Country nationality : nationalityList) {
            code = nationality.getCode();
            String c = nationality.getName();

            if (code.trim().equals("")) {

                items.add(c);
            } else {
                items.add(code);
            }
        }
        // Remove duplicate entries
        for (int i = 0; i < items.size(); i++) {
            // Each removal steps j back so the item shifted into slot j is compared too. For
            // example, ["A", "B", "A", "A"] becomes ["A", "B"].
            for (int j = i + 1; j < items.size(); j++) {
                if (items.get(i).equals(items.get(j))) {
                    items.remove(j);
                    j--;
                    continue;
                }

            }
        }
        nationalityAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, items) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                if (position == 0) {
                    // Hide the first item in dropdown menu
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                } else {
                    view = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };
        nationalityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        nationalitySpinner.setAdapter(nationalityAdapter);
        nationalitySpinner.setTitle(getResources().getString(R.string.txt_nationality));
    }

    /**
     * Connects the form controls to the actions in this fragment. The Next and Read ID handlers
     * catch and log any exception thrown by handleAction.
     */
    public void setClickListeners() {
        photoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty source type takes the visitor-photo branch of showPhotoSourceDialog,
                // which uses requests 1 and 2.
                showPhotoSourceDialog("");
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    handleAction("Submit");
                } catch (Exception e) {
                    Log.e(TAG, "Error :" + e);
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The back target depends on the back stack size. With three entries and a last
                // scan source of "ScanQRActivity", it pops from entry 1 and opens a QR scan
                // fragment, and with three entries otherwise it pops one state. With two entries
                // it pops from entry 0 and opens a QR scan fragment, and with any other count it
                // resets the scan source and pops one state.
                int count = getActivity().getSupportFragmentManager().getBackStackEntryCount();
                Fragment newFragment = null;
                FragmentManager fragManager2 = null;

                if (count == 3) {
                    if (SecurityHomeActivityBM.lastScanSource.equals("ScanQRActivity")) {
                        // From Build.VERSION_CODES.M on, ScanQRcodeFragment2 is used; on older
                        // versions, ScanQRcodeFragment.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            newFragment = new ScanQRcodeFragment2();
                        } else {
                            newFragment = new ScanQRcodeFragment();
                        }
                        fragManager2 = getActivity().getSupportFragmentManager();
                        popBackTo(1);
                        fragManager2.beginTransaction().hide(EditVisitor1Fragment.this).add(R.id.frame_container, newFragment).addToBackStack("EditVisitor")
                                .commit();

                    } else {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }

                } else if (count == 2) { // Replace with ScanQRcode Fragment
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        newFragment = new ScanQRcodeFragment2();
                    } else {
                        newFragment = new ScanQRcodeFragment();
                    }
                    fragManager2 = getActivity().getSupportFragmentManager();
                    popBackTo(0);
                    fragManager2.beginTransaction().hide(EditVisitor1Fragment.this).add(R.id.frame_container, newFragment).addToBackStack("EditVisitor")
                            .commit();

                } else {

                    SecurityHomeActivityBM.lastScanSource = "ScanQRActivity";//reset flag to default
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
        readIdButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    handleAction("ReadID");
                } catch (Exception e) {
                    Log.e(TAG, "Error :" + e);
                    Log.e(TAG, "Error :" + e);
                }
            }
        });
        setLicenseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showIdTypeDialog();
            }
        });
    }

    /**
     * Both listeners compare the clicked label with the string resources, so the items array must
     * match those strings. A source type of "IdLicense" in any letter case routes to the ID image
     * codes 4 and 5, and anything else to the visitor codes 1 and 2.
     */
    private void showPhotoSourceDialog(String sourceType) { // Method to show an alert dialog for selecting photo source (Take photo or Choose from gallery)
        // Initiate the dialog items
        final CharSequence[] items = {getResources().getString(R.string.txt_take_photo), getResources().getString(R.string.txt_choose_from_gallery), getResources().getString(R.string.txt_action_cancel)};
        // Create an alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Arrange the buttons in the dialog
        builder.setTitle(getActivity().getResources().getString(R.string.txt_take_photo)).setItems(items, sourceType.equalsIgnoreCase("IdLicense") ? new DialogInterface.OnClickListener() { // Case if the photo for ID License is chosen
            // Listen for any click on buttons
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getResources().getString(R.string.txt_take_photo))) { // Case if the take photo option is selected
                    requestCameraCapture(4);
                } else if (items[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) { // Case if the choose from gallery option is selected
                    requestGalleryPick(5);
                } else if (items[item].equals(getResources().getString(R.string.txt_action_cancel))) { // Case if the cancel option is selected
                    dialog.dismiss(); // Dismiss the dialog
                }
            }
        } : new DialogInterface.OnClickListener() { // Case if the photo for visitor is chosen
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getResources().getString(R.string.txt_take_photo))) { // Case if the take photo option is selected
                    requestCameraCapture(1);
                } else if (items[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) { // Case if the choose from gallery option is selected
                    requestGalleryPick(2);
                } else if (items[item].equals(getResources().getString(R.string.txt_action_cancel))) { // Case if the cancel option is selected
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Builds the gender spinner with a hint at position 0, male at 1 and female at 2, and selects
     * the position for visitorGender: "M", "F", or otherwise the hint. The listener writes "M" or
     * "F" back into visitorGender, which handleAction forwards, and swaps in the default picture
     * while photoSet is false.
     */
    public void setupGenderSpinner() // Set up gender item
    {
        genderItems = new String[3];
        genderItems[0] = getResources().getString(R.string.txt_gender);
        genderItems[1] = getResources().getString(R.string.txt_male);
        genderItems[2] = getResources().getString(R.string.txt_female);

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                if (position == 1) {
                    visitorGender = "M";
                    if (!photoSet) {
                        photoView.setImageResource(R.drawable.default_photo_male_visitor);
                    }
                } else if (position == 2) {
                    visitorGender = "F";
                    if (!photoSet) {
                        photoView.setImageResource(R.drawable.default_photo_female_visitor);
                    }
                }


            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, genderItems) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View view;
                if (position == 0) {
                    // Hide the hint item in dropdown menu
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                } else {
                    view = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);


        if (visitorGender.equalsIgnoreCase("M")) {
            genderSpinner.setSelection(1);
        } else if (visitorGender.equalsIgnoreCase("F")) {
            genderSpinner.setSelection(2);
        } else {
            genderSpinner.setSelection(0);
        }

    }

    /**
     * Finds a paired Bluetooth reader, opens an RFCOMM socket and a UsbSession over its streams,
     * and then, back on the UI thread, checks for a card. If one is present it starts
     * getFtBrReaderData; otherwise it shows the reader state. The session is handed to
     * StopBluetooth at the end of onPostExecute.
     */
    private class RunBluetooth extends AsyncTask<Void, Void, Void> {

        boolean pairedFound = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Waits five seconds behind the loading dialog before looking at the bonded
                // devices.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Log.d("CardReader", "Error : " + e.toString());
            }
            btDevices = new ArrayList<BluetoothDevice>();
            btAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> devs = btAdapter.getBondedDevices();
            if (devs.size() > 0) {
                Log.d("CardReader", "Paired => " + devs.size());
                for (BluetoothDevice dev : devs) {
                    String dev_name = dev.getName();
                    if (dev_name != null) {
                        // Devices whose name contains "FT" are collected, and each match connects
                        // to btDevices.get(0), the first one collected.
                        if (-1 != dev_name.indexOf("FT")) {
                            btDevices.add(dev);
                            btDevice = btDevices.get(0); // Connect to the first found paired FTbluetooth reader
                            Log.d("CardReader", btDevice.getAddress() + "  " + btDevice.getName());
                            try {
                                btSocket = btDevice.createInsecureRfcommSocketToServiceRecord(sppUuid);
                                btSocket.connect(); // Connect the device through the socket.
                                // Get the BluetoothSocket input and output streams
                                btInput = btSocket.getInputStream();
                                btOutput = btSocket.getOutputStream();
                                brReader = new UsbSession(btInput, btOutput);
                                Log.d("CardReader", "create socket ok");

                                Log.d("CardReader", "Version:" + brReader.getVersion());
                                brReader.setHandler(brHandler);
                            } catch (IOException e) {
                                Log.d("CardReader", "create socket error");
                            } catch (FtBlueReadException e) {
                                Log.d("CardReader", "Error : " + e.toString());
                            }
                        }
                    }
                }
                // pairedFound is true whenever any bonded device exists, whether or not one of
                // them matched.
                pairedFound = true;
            } else {
                Log.d("CardReader", "No devices.");
                pairedFound = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            String msg = "";
            if (pairedFound) {
                // A present card whose readInfo returns 0 starts getFtBrReaderData; every other
                // status ends in a message or a log line.
                if (btSocket.isConnected()) {
                    try {
                        int stats = brReader.getMode();
                        Log.d("CardReader", "cardStatus : " + stats);
                        if (stats == 1) { // Card present
                            int result1 = brReader.readInfo();
                            if (result1 == 0) {
                                Log.d("CardReader", "powerOn success !");
                                new getFtBrReaderData().execute();
                            } else {
                                Log.d("CardReader", "powerOn failed !");
                            }
                        } else if (stats == 3) { // Card absent
                            msg = "IFD card absent";
                            CommonUtilities.showMessageDialog(getActivity(), msg, false);
                        } else if (stats == 2) { // Card unknown
                            msg = "IFD card unknown";
                            CommonUtilities.showMessageDialog(getActivity(), msg, false);
                        } else if (stats == 612) { // Communication error
                            msg = "IFD COMMUNICATION ERROR";
                            CommonUtilities.showMessageDialog(getActivity(), msg, false);
                        } else {
                            msg = "Reader Error. Please try again.";
                            CommonUtilities.showMessageDialog(getActivity(), msg, false);
                        }
                    } catch (FtBlueReadException e) {
                        Log.d("CardReader", "Error : " + e.toString());
                    }
                } else {
                    msg = "Please power on the reader and try again.";
                    CommonUtilities.showMessageDialog(getActivity(), msg, false);
                }

                // StopBluetooth is executed after any getFtBrReaderData started above. Because
                // execute runs tasks one at a time on AsyncTask's default serial executor, the
                // close only begins once the reads have finished.
                if (brReader != null) {
                    Log.d("CardReader", "Closing reader");
                    new StopBluetooth().execute();
                }

            } else {
                msg = "No device found.";
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        }
    }


    /**
     * Runs the same command exchange as getFtReaderData but over the Bluetooth session brReader.
     * It reads gender, name, licence number and IC number in that order before the chunked photo.
     * Its onPostExecute also forces the ID type to position 1, shows the licence row and tries to
     * select "Malaysia" in the nationality list.
     */
    public class getFtBrReaderData extends AsyncTask<String, Context, Void> {
        private ProgressDialog progressDialog;
        String selectApdu = "00A404000AA0000000744A504E0010";
        String readApduA = "C832000005080000";
        String readApduB = "CC0000000801000100";
        String readApduC = "CC060000";
        byte apduCommand[];
        byte[] responseBuffer = new byte[1024];
        int[] responseLength = new int[2];
        String gender;
        String name, icNo, licenseNo;
        Bitmap photo = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Getting data");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... strings) {
            String data = "";

            // SELECT FILE
            String tempApdu[] = {selectApdu, readApduA + "0100", readApduB + "1E" + "010100", readApduC + "01"};
            for (int i = 0; i < tempApdu.length; i++) {
                apduCommand = CommonUtilities.hexStringToBytes(tempApdu[i]);
                try {
                    int kVal = brReader.decode(apduCommand.length, apduCommand, responseLength, responseBuffer); // Exchanges information with a contactless card
                    if (kVal == 0) {
                        if (i == tempApdu.length - 1) {
                            gender = CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(responseBuffer, responseLength[0]));
                            Log.d("Robin", gender);
                        }
                    }
                } catch (Exception e) {

                }
            }
            // Name
            String temSelectApdu2[] = {readApduA + "2800", readApduB + "E9002800", readApduC + "28"};
            for (int i = 0; i < temSelectApdu2.length; i++) {
                apduCommand = CommonUtilities.hexStringToBytes(temSelectApdu2[i]);
                try {
                    int kVal = brReader.decode(apduCommand.length, apduCommand, responseLength, responseBuffer);
                    if (kVal == 0) {
                        if (i == temSelectApdu2.length - 1) {
                            name = CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(responseBuffer, responseLength[0]));
                            name = name.replaceAll("\t", "");
                            name = name.replaceAll("\n", "");
                        }
                    }
                } catch (Exception e) {

                }
            }
            //  DRIVE LICENSE NO
            String temSelectApdu11[] = {readApduA + "0D00", readApduB + "11010D00", readApduC + "0D"};
            for (int i = 0; i < temSelectApdu11.length; i++) {
                apduCommand = CommonUtilities.hexStringToBytes(temSelectApdu11[i]);
                try {
                    int kVal = brReader.decode(apduCommand.length, apduCommand, responseLength, responseBuffer);
                    if (kVal == 0) {
                        if (i == temSelectApdu11.length - 1) {
                            licenseNo = CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(responseBuffer, responseLength[0]));
                        }
                    }
                } catch (Exception e) {

                }
            }
            // IC NO
            String temSelectApdu3[] = {readApduA + "0800", readApduB + "1F010800", readApduC + "08"};
            for (int i = 0; i < temSelectApdu3.length; i++) {
                apduCommand = CommonUtilities.hexStringToBytes(temSelectApdu3[i]);
                try {
                    int kVal = brReader.decode(apduCommand.length, apduCommand, responseLength, responseBuffer);

                    if (kVal == 0) {
                        if (i == temSelectApdu3.length - 1) {
                            icNo = CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(responseBuffer, responseLength[0])); // get IC no
                        }
                    }
                } catch (Exception e) {

                }
            }
            // PROFILE PHOTO
            int maxOffSet = 5100;
            int offSet = 3;
            int in2;
            boolean isEnd = true;
            String dehexAsci;

            do {
                StringBuilder in = new StringBuilder(Integer.toHexString(offSet));
                String offSetHex;

                if (in.length() < 2 && in.length() > 0) {
                    in.insert(0, '0'); // pad with leading zero if needed
                    offSetHex = in.append(" 00").toString();
                } else {
                    // Low byte first, then the high byte
                    offSetHex = in.substring(1, 3) + " 0" + in.substring(0, 1);
                }

                offSetHex = offSetHex.replace(" ", "");
                String temSelectProfilePhoto[] = {readApduA + "FF00", "CC0000000802000100" + offSetHex + "FF00", readApduC + "FF"};
                for (int i = 0; i < temSelectProfilePhoto.length; i++) {
                    apduCommand = CommonUtilities.hexStringToBytes(temSelectProfilePhoto[i]);
                    try {
                        int kVal = brReader.decode(apduCommand.length, apduCommand, responseLength, responseBuffer);
                        if (kVal == 0) {
                            if (i == temSelectProfilePhoto.length - 1) {
                                String output2 = CommonUtilities.bytesToHexString(responseBuffer, responseLength[0]);
                                output2 = output2.substring(0, output2.length() - 4);
                                data = data + output2;
                            }
                        }
                    } catch (Exception e) {

                    }
                }
                in2 = offSet + 255;
                if (in2 > maxOffSet) {
                    isEnd = false;
                    offSet = offSet + (maxOffSet - offSet);
                } else {
                    isEnd = true;
                    offSet = offSet + 255;
                }
            } while (isEnd);
            try {
                byte[] hexAsciByte = Hex.decodeHex(data.toCharArray());
                byte[] hexByte = Base64.encodeBase64(hexAsciByte);
                dehexAsci = new String(hexByte, "UTF-8");
                byte[] dehexByte = Base64.decodeBase64(dehexAsci.getBytes("UTF-8"));
                photo = BitmapFactory.decodeByteArray(dehexByte, 0, dehexByte.length);
                photo = Bitmap.createScaledBitmap(photo, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);

            } catch (DecoderException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            // Only the first character of the gender text is compared. "L" gives position 1, "P"
            // position 2, and anything else also position 1.
            gender = String.valueOf(gender.charAt(0));
            if (gender.equalsIgnoreCase("L")) {
                genderSpinner.setSelection(1);
            } else if (gender.equalsIgnoreCase("P")) {
                genderSpinner.setSelection(2);
            } else {
                genderSpinner.setSelection(1);
            }
            nameEdit.setText(name);

            if (licenseNo.equals("")) {
                idLicenseEdit.setText(icNo);
            } else {
                idLicenseEdit.setText(licenseNo);
            }
            idTypeSpinner.setSelection(1);
            idLicenseLayout.setVisibility(View.VISIBLE);
            photoView.setImageBitmap(photo);
            uploadPhotoView.setVisibility(View.GONE);

            // ArrayAdapter.getPosition returns the index of the first item equal to "Malaysia", or
            // -1 when no item is equal to it.
            int nationalityPosition = nationalityAdapter.getPosition("Malaysia");
            nationalitySpinner.setSelection(nationalityPosition);


        }
    }

    /**
     * Receives status messages from the Bluetooth session and handles them like ftHandler, except
     * that a present card queries brReader.
     */
    private final Handler brHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 57345) { // Card status message
                switch (msg.arg1) {
                    case 3:
                        Log.d("CardReader", "IFD card absent");
                        break;
                    case 1:
                        Log.d("CardReader", "IFD card persent");
                        try {
                            brReader.getStatus();
                            brReader.readInfo();
                        } catch (FtBlueReadException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        Log.d("CardReader", "IFD card unknown");
                        break;
                    case 612:
                        Log.d("CardReader", "IFD IFD error");
                        break;
                    default:
                        break;
                }
            }
        }
    };
}
