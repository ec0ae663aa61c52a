/*
 * Shows one scanned visitor's details, lets the guard replace the visitor's identity-document
 * photo from the camera or gallery, and checks the visitor in. bindViews reads the fragment
 * arguments into fields and fills the views, then setListeners wires the buttons. openCamera and
 * openGallery run the runtime-permission flow; their results arrive in onActivityResult, which
 * shows the picture and sets hasNewPhoto. The check-in button starts CheckInVisitor, which posts
 * to the web service off the main thread. On success it starts UploadTaskIdentification when
 * hasNewPhoto is set, then shows a dialog whose button returns to the QR scanner.
 */
package com.ixririx.ipjh.fragment.Security;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ipjh.fragment.ScanQRcodeFragment;
import com.ixririx.ipjh.fragment.ScanQRcodeFragment2;
import com.ixririx.ipjh.fragment.VisitorProfileFragment;
import com.ixririx.ipjh.helper.MultipartEntity;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DownloadImageTask;
import com.ixririx.ipjh.utils.SendPushNotification;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Keeps the visitor's data in string fields that bindViews copies from the arguments. The edit
 * screen receives these fields again, and the check-in and upload tasks read them, so a value
 * changed here, such as passNo or visitorIdentityPhoto, is what those later steps use.
 */
public class SecurityQRcodeDetailFragment extends Fragment {

    private TextView visitorNameText;
    private ImageView visitorPhotoView;
    private LinearLayout iconLayout;
    private ImageView idLicenseImage;
    private RelativeLayout idLicenseLayout;
    private Button viewDetailButton;
    private Button checkInButton;

    private ImageButton navigateBackButton;
    private ImageButton editButton;

    /**
     * Session values filled in onCreate from SessionManager; token is sent as sToken in every
     * check-in request.
     */
    private String token;
    private String userId;
    private String condoId;

    /**
     * Visitor fields come from the argument keys read in bindViews; visitorIdentityPhoto is later
     * overwritten with a generated file name when a new photo is checked in.
     */
    private String visitorId;
    private String visitorName;
    private String visitorMobile;
    private String visitorNationality;
    private String visitorIdLicense;
    private String visitorPassport;
    private String visitorIdentityPhoto;
    private String visitorGender;
    private String visitorPhoto;
    private String visitorToken;
    private String visitPurpose;
    private String checkinType;
    private String noOfVisitor;
    private String withVehicle;
    private String vehicleType;
    private String vehicleNo;
    private String ownerName;
    private String unitNo;

    private String deviceTokenAction = "getDeviceToken";
    private String updateStatusAction = "updtVisitorStatus";
    private String notifyCheckinAction = "VISIT_NOTIFY_CHECKIN";

    private String checkOutType = "CHECK_OUT";
    /**
     * Built in CheckInVisitor.onPostExecute from a string resource, with the visitor's name put in
     * place of its placeholder.
     */
    String checkInMessage;
    /**
     * Kept as a field so the close button's listener can dismiss the same dialog it belongs to.
     */
    private AlertDialog successDialog;

    private SessionManager sessionManager;

    /**
     * Written by CheckInVisitor.doInBackground on the worker thread and read by its onPostExecute;
     * AsyncTask runs the two in order, so the read sees the written values.
     */
    HashMap<String, Object> response;
    Boolean success;

    /**
     * Records, under each permission's name, whether that permission was ever requested, so a
     * missing rationale can be told apart as "never asked" versus "asked and blocked".
     */
    private SharedPreferences permissionPrefs;

    private SendPushNotification pushNotifier;

    /**
     * Bitmap taken from the identity ImageView when check-in is tapped; it is uploaded only after
     * the server reports success.
     */
    private Bitmap identityBitmap;
    /**
     * Seconds since the epoch at check-in time, used in the generated identity-photo file name.
     */
    private String timestamp;

    private EditText userInput;
    private TextView idLicenseText;
    private TextView vehicleNoText;
    private TextView checkinTypeText;
    private TextView residentNameText;
    private TextView unitNoText;
    private ImageButton setLicenseButton;

    /**
     * Shared by every CheckInVisitor run; each run puts the same keys again, so later values
     * replace earlier ones.
     */
    RequestParams checkInParams = new RequestParams();
    RequestParams extraParams = new RequestParams();

    ArrayList<HashMap<String, String>> tokenList = new ArrayList<HashMap<String, String>>();

    /**
     * Starts as the argument value but is replaced by the text in the input box each time check-in
     * is tapped.
     */
    private String passNo;

    /**
     * Set by onActivityResult once a camera or gallery image is shown; it decides both the file
     * name sent at check-in and whether the upload runs.
     */
    private boolean hasNewPhoto = false;

    private String photoPrefix = "";
    /**
     * Set when the camera flow sends the user to the app settings screen, and cleared when they
     * come back with both permissions granted.
     */
    private boolean awaitingSettings = false;
    /**
     * Index 0 is camera and index 1 is storage; openCamera, openGallery and onActivityResult all
     * rely on this order.
     */
    String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Pops the back stack down to and including the entry at the given index. The pop is done by
     * that entry's name, not its position, so which entries go depends on how the stacked entries
     * are named. The guard only checks that the stack is not empty, so the index must be below the
     * entry count.
     */
    private void popBackStackTo(int index) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(index);
            fm.popBackStack(first.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Must run after inflation and before setListeners. It requires arguments that carry every key
     * read below, because vehicleNo, checkinType, visitorPhoto, visitorGender and
     * visitorIdentityPhoto are dereferenced directly.
     */
    private void bindViews(View v) {
        visitorPhotoView = (ImageView) v.findViewById(R.id.img_photo);
        visitorNameText = (TextView) v.findViewById(R.id.tv_visitor_name);
        iconLayout = (LinearLayout) v.findViewById(R.id.linear_icon);
        idLicenseLayout = (RelativeLayout) v.findViewById(R.id.rl_id_license);
        viewDetailButton = (Button) v.findViewById(R.id.btn_view_detail);
        checkInButton = (Button) v.findViewById(R.id.btn_check_in);
        idLicenseImage = (ImageView) v.findViewById(R.id.img_id_license);

        navigateBackButton = (ImageButton) v.findViewById(R.id.ib_navigate_back);
        editButton = (ImageButton) v.findViewById(R.id.ib_edit);
        setLicenseButton  = (ImageButton) v.findViewById(R.id.ib_set_ld_license);

        userInput = (EditText) v.findViewById(R.id.etUserInput);
        idLicenseText = (TextView) v.findViewById(R.id.tv_id_license);
        vehicleNoText = (TextView) v.findViewById(R.id.tv_vehicle_no);
        checkinTypeText = (TextView) v.findViewById(R.id.tv_checkin_type);
        residentNameText = (TextView) v.findViewById(R.id.tv_resident_name);
        unitNoText = (TextView) v.findViewById(R.id.tv_unit_no);

        Bundle b = getArguments();

        visitorId = b.getString("VISITOR_ID");
        visitorName = b.getString("VISITOR_NAME");
        visitorGender = b.getString("VISITOR_GENDER");
        visitorNationality = b.getString("VISITOR_NATIONALITY");
        visitorMobile = b.getString("VISITOR_MOBILE");
        visitorPhoto = b.getString("VISITOR_PHOTO");
        visitorIdLicense = b.getString("VISITOR_ID_LICENSE");
        visitorPassport = b.getString("VISITOR_PASSPORT");
        visitorIdentityPhoto = b.getString("VISITOR_IDENTITY_PHOTO");
        passNo = b.getString("VISITOR_PASS_NO");
        visitorToken = b.getString("VISITOR_TOKEN");
        visitPurpose = b.getString("VISIT_PURPOSE");
        checkinType = b.getString("CHECKIN_TYPE");
        noOfVisitor = b.getString("NO_OF_VISITOR");
        withVehicle = b.getString("WITHVEHICLE");
        vehicleType = b.getString("VEHICLE_TYPE");
        vehicleNo = b.getString("VEHICLE_NO");
        ownerName = b.getString("OWNER_NAME");
        unitNo =  b.getString("UNIT_NO");

        //set up layout and data
        //set the value on details
        visitorNameText.setText(visitorName);
        idLicenseText.setText(visitorIdLicense);

        // The literal text "null" and blank values are both shown as "-".
        if (!vehicleNo.equals("null") && !vehicleNo.trim().equals("") && vehicleNo != null){
            vehicleNoText.setText(vehicleNo);
        }else{
            vehicleNoText.setText("-");
        }

        // Group visits show their head count, for example type "GROUP" with noOfVisitor "3" gives
        // "GROUP(3)"; other types show the type alone.
        String checkinTypeLabel = checkinType;
        if(checkinType.equalsIgnoreCase("GROUP")){
            checkinTypeLabel = checkinType + "(" + noOfVisitor + ")";
        }
        checkinTypeText.setText(checkinTypeLabel);

        residentNameText.setText(ownerName);
        unitNoText.setText(unitNo);

        //set up visitor profile photo
        if (!visitorPhoto.equals("null") && !visitorPhoto.trim().equals("") && visitorPhoto != null){
            new DownloadImageTask(visitorPhotoView).execute(visitorPhoto);
        }else{
            if(visitorGender.equalsIgnoreCase("M")){
                visitorPhotoView.setImageResource(R.drawable.default_photo_male_visitor);
            }else if(visitorGender.equalsIgnoreCase("F")){
                visitorPhotoView.setImageResource(R.drawable.default_photo_female_visitor);
            }else{
                visitorPhotoView.setImageResource(R.drawable.default_photo_male_visitor);
            }
        }

        //set up id license photo
        if (!visitorIdentityPhoto.equals("null") && !visitorIdentityPhoto.trim().equals("") && visitorIdentityPhoto != null){
            idLicenseLayout.setVisibility(View.VISIBLE);
            new DownloadImageTask(idLicenseImage).execute(visitorIdentityPhoto);
        }else{
            idLicenseLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the camera (code 1) or gallery (code 2) without any permission check, and is used
     * only by onActivityResult after the user returns from the settings screen. Codes 1 and 2
     * match the branches in onActivityResult; any other code returns before any flag is set.
     */
    private void launchImagePicker(int imageCode) {
        if (imageCode == 1) {
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes its full-size picture to temp.jpg at the external storage root,
            // passed through the FileProvider authority; onActivityResult looks for that same file
            // name.
            File file = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
            Uri imageUri = FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", file);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(cameraIntent, imageCode);
            CommonUtilities.isMenuLoaded = true;
        } else if (imageCode == 2) {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(galleryIntent, imageCode);
        } else {
            return;
        }
        CommonUtilities.isModuleLoaded = true;
    }

    /**
     * Only the "IdLicense" type gets item click handling; any other type shows a dialog with just
     * the title. Choices are matched by comparing label text with the same string resources used
     * to build the list.
     */
    private void showPhotoOptionsDialog(String type) {

        final CharSequence[] options = {getResources().getString(R.string.txt_take_photo), getResources().getString(R.string.txt_choose_from_gallery), getResources().getString(R.string.txt_action_cancel)};
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getResources().getString(R.string.txt_add_photo));

        if (type.equalsIgnoreCase("IdLicense")) {
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // Camera and gallery both go through their permission flows instead of
                    // launching directly.
                    if (options[item].equals(getResources().getString(R.string.txt_take_photo))) {
                        openCamera();
                    } else if (options[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                        openGallery();
                    } else if (options[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                        dialog.dismiss();
                    }
                }
            });
        }
        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Private preference file that holds the "already requested" flags used by openCamera and
        // openGallery.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();

        pushNotifier = new SendPushNotification();

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Runs before the user details are read, so the token, user id and condo id come from a
        // checked session.
        sessionManager.requireLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        condoId = user.get("condoid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews runs before setListeners because the listeners are attached to the views it
        // finds.
        View v =  inflater.inflate(R.layout.fragment_qrcode_detail, container, false);

        bindViews(v);
        setListeners();

        return v;
    }

    /**
     * Needs both camera and storage permission. With both granted it launches the camera with
     * request code 1. Otherwise it shows a rationale dialog, requests the permissions directly on
     * the first attempt, or, once the permissions were requested before and no rationale is
     * offered (the user blocked further prompts), sends the user to the app settings screen with
     * code 101.
     */
    public void  openCamera(){
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        Uri imageUri = FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", file);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        if(ContextCompat.checkSelfPermission(getActivity(), permissions[0])== PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(cameraIntent, 1);

            CommonUtilities.isMenuLoaded = true;
            CommonUtilities.isModuleLoaded = true;
        }else{
            // Entered when Android wants a rationale for at least one of the two permissions. The
            // inner checks pick the text. If the camera needs no rationale, the storage one must,
            // so only storage is explained, and the same reasoning applies the other way round.
            // When both need a rationale, both are explained.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                TextView alertTitle = new TextView(getActivity());
                alertTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                alertTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                alertTitle.setTypeface(null, Typeface.BOLD);
                alertTitle.setTextSize(18);
                alertTitle.setPadding(60,50,0,0);

                alertDialog.setCustomTitle(alertTitle);

                String message = "You denied camera and storage access";

                if(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])){
                    alertDialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                    message = "You denied storage access";
                }else if(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])){
                    alertDialog.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/>"));
                    message = "You denied camera access";
                }else{
                    alertDialog.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/><b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                }

                final String toastMsg = message;
                alertDialog.setPositiveButton("ALLOW",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();
                                // Request code 100 asks for both permissions together.
                                requestPermissions(permissions, 100);

                            }
                        });

                alertDialog.setNegativeButton("DENY",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_SHORT).show();
                            }
                        });
                alertDialog.show();
            } else {
                // No rationale for the camera can mean it was never requested or that further
                // prompts are blocked; the stored flag tells these apart, so the first attempt
                // gets the system prompt.
                if (!permissionPrefs.getBoolean(permissions[0], false)) {
                    requestPermissions(permissions, 100);
                }else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    TextView alertTitle = new TextView(getActivity());
                    alertTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    alertTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                    alertTitle.setTypeface(null, Typeface.BOLD);
                    alertTitle.setTextSize(18);
                    alertTitle.setPadding(60,50,0,0);

                    alertDialog.setCustomTitle(alertTitle);

                    alertDialog.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/><b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));

                    alertDialog.setPositiveButton("APP SETTINGS",
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.cancel();
                                    // The settings screen is opened with code 101;
                                    // onActivityResult re-checks both permissions on return and
                                    // opens the camera if they are now granted.
                                    awaitingSettings = true;
                                    // Open the specific App Info page:
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                    startActivityForResult(intent, 101);
                                    Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                                }
                            });

                    alertDialog.setNegativeButton("NOT NOW",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                                }
                            });
                    alertDialog.show();

                }
            }
            // Recorded after every path where a permission was missing, so later calls without a
            // rationale take the settings path instead of prompting again.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    /**
     * Same flow as openCamera but for storage only. It uses code 2 for the gallery, 102 for the
     * permission request and 103 for the settings screen. Here the settings path does not set
     * awaitingSettings.
     */
    public void openGallery(){
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if(ContextCompat.checkSelfPermission(getActivity(), permissions[1])== PackageManager.PERMISSION_GRANTED){
            startActivityForResult(galleryIntent, 2);
            CommonUtilities.isModuleLoaded = true;
        }else{
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                TextView alertTitle = new TextView(getActivity());
                alertTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                alertTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                alertTitle.setTypeface(null, Typeface.BOLD);
                alertTitle.setTextSize(18);
                alertTitle.setPadding(60,50,0,0);

                alertDialog.setCustomTitle(alertTitle);
                alertDialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                alertDialog.setPositiveButton("ALLOW",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                            }
                        });

                alertDialog.setNegativeButton("DENY",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                            }
                        });
                alertDialog.show();
            } else {
                if (!permissionPrefs.getBoolean(permissions[1], false)) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                }else {

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    TextView alertTitle = new TextView(getActivity());
                    alertTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    alertTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                    alertTitle.setTypeface(null, Typeface.BOLD);
                    alertTitle.setTextSize(18);
                    alertTitle.setPadding(60,50,0,0);

                    alertDialog.setCustomTitle(alertTitle);

                    alertDialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));

                    alertDialog.setPositiveButton("APP SETTINGS",
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.cancel();
                                    // Open the specific App Info page:
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                    startActivityForResult(intent, 103);
                                    Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                                }
                            });

                    alertDialog.setNegativeButton("NOT NOW",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                                }
                            });
                    alertDialog.show();

                }
            }
            // Marks storage as already requested so the next missing-rationale case opens the
            // settings dialog.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[1], true);
            editor.commit();
        }
    }

    public void setListeners() {
        // Adds the profile screen on top and hides this one instead of replacing it, so the picked
        // photo and typed pass number are still here when the user comes back.
        viewDetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = null;

                fragment = new VisitorProfileFragment();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle args = new Bundle();
                // The profile screen gets only the visitor id and a caller tag, not the full
                // visitor data.
                args.putString("ID", visitorId);
                args.putString("caller", "QRcodeDetail");
                fragment.setArguments(args);

                int count = getActivity().getSupportFragmentManager().getBackStackEntryCount();

                fragmentManager.beginTransaction().add(R.id.frame_container, fragment).hide(SecurityQRcodeDetailFragment.this).addToBackStack("SecurityQRcodeDetailFragment").commit();
            }
        });

        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed pass number replaces the argument value and is sent as sReference.
                passNo = userInput.getText().toString();

                // Nothing is sent without a network; the compatibility check comes next, and each
                // failure shows its own message dialog.
                boolean connected = CommonUtilities.isNetworkAvailable(getActivity());
                if (connected) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        if(hasNewPhoto){
                            Long tsLong = System.currentTimeMillis() / 1000;
                            timestamp = tsLong.toString();

                            // With a new photo, the file name is the padLeft result for visitorId
                            // and 10, then the seconds timestamp, then ".jpg". The same field
                            // later names the uploaded file, so the server record and the uploaded
                            // file share that name.
                            photoPrefix = CommonUtilities.padLeft(visitorId, 10);
                            visitorIdentityPhoto = photoPrefix + timestamp + ".jpg";
                            // The cast works because onActivityResult put a plain bitmap into this
                            // view with setImageBitmap before hasNewPhoto was set.
                            identityBitmap = ((BitmapDrawable) idLicenseImage.getDrawable()).getBitmap();

                            Log.d("SecurityQRcodeDetailFragment", "checkin");
                            new CheckInVisitor("checkinVisitor", token, visitorId, visitorIdentityPhoto, visitorToken, passNo).execute();
                        }else{
                            // Without a new photo, no identity photo name is sent and no upload
                            // follows.
                            new CheckInVisitor("checkinVisitor", token, visitorId, null, visitorToken, passNo).execute();

                            Log.d("SecurityQRcodeDetailFragment", "checkin");
                        }

                        CommonUtilities.pendingLogout = false;
                    }else{
                        CommonUtilities.dismissProgressDialog();

                        String msg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), msg, false);
                    }
                }else{
                    String msg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), msg, true);
                }
            }
        });

        // Returns to the QR scanner, using ScanQRcodeFragment2 on API 23 and later and
        // ScanQRcodeFragment below that.
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int count = getActivity().getSupportFragmentManager().getBackStackEntryCount();

                Fragment fragment = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    fragment = new ScanQRcodeFragment2();
                }else{
                    fragment = new ScanQRcodeFragment();
                }

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                // With two back-stack entries it pops from entry 0, with three from entry 1, then
                // replaces the container with a new scanner. Any other entry count leaves the
                // button with no effect.
                switch (count) {
                    case 2:
                        popBackStackTo(0);
                        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack("SecurityQRcodeDetailFragment").commit();
                        break;
                    case 3:
                        popBackStackTo(1);
                        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack("SecurityQRcodeDetailFragment").commit();
                        break;
                }
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View view) {
                                              // Records this screen in a static field of the home
                                              // activity before the edit screen opens.
                                              SecurityHomeActivityBM.lastScanSource = "SecurityQRcodeDetailFragment";

                                              Fragment fragment = null;

                                              fragment = new EditVisitor1Fragment();

                                              FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                              // Sends the same keys bindViews reads except
                                              // OWNER_NAME and UNIT_NO. passNo and
                                              // visitorIdentityPhoto carry their current values,
                                              // which an earlier check-in attempt may have
                                              // changed.
                                              Bundle args = new Bundle();

                                              args.putString("VISITOR_ID", visitorId);
                                              args.putString("VISITOR_NAME", visitorName);
                                              args.putString("VISITOR_GENDER", visitorGender);
                                              args.putString("VISITOR_NATIONALITY", visitorNationality);
                                              args.putString("VISITOR_MOBILE", visitorMobile);
                                              args.putString("VISITOR_PHOTO", visitorPhoto);
                                              args.putString("VISITOR_ID_LICENSE", visitorIdLicense);
                                              args.putString("VISITOR_PASSPORT", visitorPassport);
                                              args.putString("VISITOR_IDENTITY_PHOTO", visitorIdentityPhoto);
                                              args.putString("VISITOR_PASS_NO", passNo);
                                              args.putString("VISITOR_TOKEN", visitorToken);
                                              args.putString("VISIT_PURPOSE", visitPurpose);
                                              args.putString("CHECKIN_TYPE", checkinType);
                                              args.putString("NO_OF_VISITOR", noOfVisitor);
                                              args.putString("WITHVEHICLE", withVehicle);
                                              args.putString("VEHICLE_TYPE", vehicleType);
                                              args.putString("VEHICLE_NO", vehicleNo);

                                              fragment.setArguments(args);

                                              int count = getActivity().getSupportFragmentManager().getBackStackEntryCount();

                                              // Like the detail button, this adds and hides rather
                                              // than replaces, so this fragment and its state stay
                                              // alive underneath.
                                              fragmentManager.beginTransaction().add(R.id.frame_container, fragment).hide(SecurityQRcodeDetailFragment.this).addToBackStack("SecurityQRcodeDetailFragment").commit();

                                          }
                                      });

        setLicenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoOptionsDialog("IdLicense");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Bitmap bitmap = null;
        Activity activity = getActivity();

        // hasNewPhoto is set for any request code that returns RESULT_OK, unless the camera image
        // cannot be decoded or scaled. A cancelled camera or
        // gallery result leaves the earlier photo state as it was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) { // for camera
                // Lists the external storage root and looks for temp.jpg. If it is absent, f stays
                // the directory, decoding gives null, the scaling call throws, and the catch
                // returns before hasNewPhoto is set.
                File f = new File(Environment.getExternalStorageDirectory().toString());
                File[] files = f.listFiles();
                for (File temp : files != null ? files : new File[0]) {
                    if (temp.getName().equals("temp.jpg")) {
                        f = temp;
                        break;
                    }
                }
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                    // The bitmap is scaled to the fixed width and height from the dimension
                    // resources, whatever its original aspect ratio.
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);

                    idLicenseImage.setImageBitmap(bitmap);

                    // A JPEG copy at quality 85 is saved under a folder of the app on external
                    // storage, named by the current milliseconds. Write failures are only printed,
                    // so the photo is still shown and used.
                    String path = Environment.getExternalStorageDirectory() + File.separator + "i-PjH" + File.separator + "default";

                    // The temp file is deleted after decoding, so the next camera capture starts
                    // without an old picture.
                    f.delete();
                    OutputStream outFile = null;
                    File file = new File(path, String.valueOf(System.currentTimeMillis()) + ".jpg");
                    try {
                        outFile = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outFile);
                        outFile.flush();
                        outFile.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch(Exception e){
                    e.printStackTrace();
                    return;
                }

            } else if (requestCode == 2) {
                // The gallery Uri is resolved to a file path through the DATA column, and the
                // first row of the cursor is read before decoding.
                Uri imageUri = intent.getData();
                String[] imgPath = { MediaStore.Images.Media.DATA };
                Cursor cursor = getActivity().getContentResolver().query(imageUri, imgPath, null, null, null);
                cursor.moveToFirst();

                String photoPath = cursor.getString(cursor.getColumnIndex(imgPath[0]));

                cursor.close();

                bitmap = BitmapFactory.decodeFile(photoPath);
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);

                Log.w("SecurityQRcodeDetailFragment", "" + photoPath);
                idLicenseImage.setImageBitmap(bitmap);

            }
            hasNewPhoto = true;
        }else if(requestCode == 101){
            if(ContextCompat.checkSelfPermission(getActivity(), permissions[0])== PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
                awaitingSettings = false;
                launchImagePicker(1);
            }
        }else if(requestCode == 103){
            if(ContextCompat.checkSelfPermission(getActivity(), permissions[1])== PackageManager.PERMISSION_GRANTED) {
                launchImagePicker(2);
            }
        }
    }

    /**
     * Sends the check-in request for one visitor. onPreExecute shows the loading dialog on the
     * main thread, doInBackground calls the web service, and onPostExecute dismisses the dialog
     * and handles the result.
     */
    private class CheckInVisitor extends AsyncTask<Void, Void, Void> {

        /**
         * Values are captured when the task is built, so later changes to the fragment's fields do
         * not change the request that is sent.
         */
        private final String action;
        private final String token;
        private final String visitorId;
        private final String visitorIdentityPhoto;
        private final String visitorToken;
        private final String passNo;
        WebService webService = new WebService();

        CheckInVisitor(String action, String token, String visitorId, String visitorIdentityPhoto, String visitorToken, String passNo) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.visitorIdentityPhoto = visitorIdentityPhoto;
            this.visitorToken = visitorToken;
            this.passNo = passNo;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Filled into the fragment's shared params object; every key is put again on each run,
            // so nothing from an earlier run is left in the request.
            checkInParams.put("sAction", action);
            checkInParams.put("sToken", token);
            checkInParams.put("iVisitorId", visitorId);
            checkInParams.put("sIdentityPhoto", visitorIdentityPhoto);
            checkInParams.put("sVisitorToken", visitorToken);
            checkInParams.put("sReference", passNo);

            response = webService.invokeProjectService(checkInParams);
            // The result is true only when the response's "success" value reads "true" in any
            // letter case; any other text counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CommonUtilities.dismissProgressDialog();

            // On failure only the progress dialog is dismissed, with no message and no upload.
            if (success) {
               if(hasNewPhoto) {
                   try {
                       // The upload starts only after the server accepts the check-in, using the
                       // bitmap captured when the button was tapped.
                       new UploadTaskIdentification().execute(identityBitmap);
                   }catch(Exception e){
                       Log.e("SecurityQRcodeDetailFragment", "Fail to save photo. Error:" + e.getMessage());
                   }
               }

                checkInMessage = getResources().getString(R.string.txt_visitor_checked_in);
                // The name is the fragment's visitorName, since this task has no field of that
                // name.
                checkInMessage = checkInMessage.replace("[visitor_name]", visitorName);
                View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setView(v);
                alert.setCancelable(false);

                Button closeButton = (Button) v.findViewById(R.id.btn_ok);

                TextView checkInText = (TextView) v.findViewById(R.id.tv_msg);
                LinearLayout root = (LinearLayout) v.findViewById(R.id.layout_root);

                // The rounded dialog and button backgrounds are applied only on API 21 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    root.setBackgroundResource(R.drawable.common_dialog);
                    closeButton.setBackgroundResource(R.drawable.common_dialog_button);
                }

                successDialog = alert.create();
                // A transparent window background lets only the inflated layout's own background
                // show.
                successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                successDialog.show();

                checkInText.setText(checkInMessage);

                closeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        successDialog.dismiss();

                        Fragment fragment = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            fragment = new ScanQRcodeFragment2();
                        }else{
                            fragment = new ScanQRcodeFragment();
                        }

                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                        // After closing, the stack is popped from entry 0 and the scanner replaces
                        // the container, so the visitor screens are not left behind.
                        popBackStackTo(0);

                        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack("SecurityQRcodeDetailFragment").commit();
                    }
                });
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }


    /**
     * Uploads one identity bitmap. It compresses the bitmap to JPEG at quality 50 in memory and
     * posts it as a multipart part named visitorIdLicense to upload_file.php on the app server.
     * The part's file name is the fragment's visitorIdentityPhoto, set when check-in was tapped. A
     * null bitmap returns at once; request and stream errors are only printed, and nothing reports
     * the outcome to the user.
     */
    private class UploadTaskIdentification extends AsyncTask<Bitmap, Void, Void> {

        @Override
        protected Void doInBackground(Bitmap... params) {
            if (params[0] == null)
                return null;

            Bitmap bitmap = params[0];

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
            InputStream in = new ByteArrayInputStream(bos.toByteArray());

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(CommonUtilities.appServerUrl + "/upload_file.php");

            MultipartEntity reqEntity = new MultipartEntity();
            reqEntity.addPart("visitorIdLicense",
                    visitorIdentityPhoto, in);
            httppost.setEntity(reqEntity);

            Log.i("SecurityQRcodeDetailFragment", "request " + httppost.getRequestLine());

            HttpResponse response = null;
            try {
                response = httpclient.execute(httppost);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The status line is logged only when the request returned a response.
            if (response!=null)
                Log.i("SecurityQRcodeDetailFragment", "response " + response.getStatusLine().toString());

            // Both in-memory streams are closed even when the request failed.
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();

            }
            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }
}
