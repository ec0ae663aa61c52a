/*
 * Collects a visitor's profile details, prefilled from the fragment arguments, and lets the user
 * attach a profile photo from the camera or the gallery. Before a picker starts, the runtime
 * permissions are checked. The submit button validates the fields and posts everything through
 * VisitorSignUpTask. The task writes the server reply into shared fields (success, errorMessage,
 * userId, token, photoUrl), which onPostExecute and showResultDialog read back on the main thread.
 * The photo path runs showPhotoOptions → checkCameraPermission or checkGalleryPermission →
 * onRequestPermissionsResult → launchImageSource → onActivityResult, which fills photoBitmap and
 * the attachments map that submit passes on. photoTime links the camera launch to the later file
 * lookup, and permissionPrefs remembers which permissions have already been requested.
 */
package com.ixririx.ipjh.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.BottomMenu.GuestHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.CCP.CountryCodePicker;
import com.ixririx.ipjh.SearchableSpinner.SearchableSpinner;
import com.ixririx.ipjh.bean.Country;
import com.ixririx.ipjh.helper.DatabaseHandler;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.ExifUtils;
import com.ixririx.ipjh.utils.FileUtilsPath;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class MyProfileForVisitorSignUpFragment extends Fragment {

    /**
     * Intent to the guest home screen, built only in the success branch of the result dialog's OK
     * button.
     */
    private Intent returnIntent;
    /**
     * Filled by VisitorSignUpTask from the first element of the reply's data array, then handed to
     * session.saveFullSession when the success dialog is confirmed.
     */
    private String token, userId;
    /**
     * Written on the background thread in doInBackground and read on the main thread in
     * onPostExecute. success is a boxed Boolean that stays null until a reply has been parsed.
     */
    HashMap<String, Object> response;
    JSONArray dataArray;
    String errorMessage;
    Boolean success;
    SessionManager session;

    private LinearLayout visitorLayout;

    private TextView titleView;
    private ImageButton backButton;
    private ScrollView scrollView;

    private ImageView profileImage, cameraIcon;
    private EditText nameInput, emailInput, mobileInput, idNoInput, addressInput, cityInput, postcodeInput, stateInput, workAddressInput, workCityInput, workPostcodeInput, workStateInput;
    private Spinner genderSpinner, idTypeSpinner;
    private TextView idNoLabel;
    private SearchableSpinner nationalitySpinner, countrySpinner, workCountrySpinner;
    private Button submitButton;
    CountryCodePicker countryCodePicker;

    /**
     * The last three are read from the session only when a user is already logged in, and are
     * passed through unchanged to saveFullSession after signup.
     */
    private String companyId = "", accountsInfoValue = "", accountCount, profileId;
    /**
     * In both arrays, index 0 is a prompt entry that the drop-down adapters hide, so a position of
     * 0 means nothing has been chosen yet.
     */
    private String[] genderOptions = null, idTypeOptions = null;
    /**
     * photoTime is a 14-digit yyyyMMddHHmmss stamp that names the camera file img_<photoTime>.jpg.
     * onActivityResult searches for exactly that name, so it must not change between the camera
     * launch and its result.
     */
    private String identityType, photoFileName, photoTime = "", photoUrl;
    /**
     * actionName is sent as sAction. The bundle* values come from the arguments in onCreate. The
     * input* values are snapshots taken from the fields each time submit is pressed.
     */
    private String actionName = "signupVisitorMember2", bundleName, bundleEmail, bundleMobile, bundlePassword, policy, updateFlag, gender, nationality, photoAttached, appVersion, deviceVersion, deviceModel, workCountry, country, inputName, inputEmail, inputMobile, inputIdNo, inputAddress, inputCity, inputPostcode, inputState, inputWorkAddress, inputWorkCity, inputWorkPostcode, inputWorkState;
    /**
     * A single instance is shared by every submission, so each put replaces the value left under
     * that key by an earlier attempt.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Holds the most recently shown result or upload dialog, so that its OK button listener can
     * dismiss it.
     */
    private android.app.AlertDialog dialog;
    private String defaultValue = "", attachmentPath;
    /**
     * The scaled preview of the chosen photo. When it is non-null at submit time, photoAttached is
     * sent as "Y".
     */
    private Bitmap photoBitmap = null;

    /**
     * Set after any successful activity result, so that later gender changes no longer overwrite
     * the chosen photo with a default avatar.
     */
    private Boolean photoChanged = false;

    /**
     * Keys are attachmentType, attachmentFile and attachmentName. The map is replaced on every
     * photo result and left empty when the file is over 25 MB. The task uploads photo1 only when
     * the map is non-empty.
     */
    private HashMap<String, String> attachments = new HashMap<String, String>();

    /**
     * Request 1 opens the camera with result code 4, and request 2 opens the gallery picker with
     * result code 5. Any other value returns without starting anything. This is called after a
     * permission grant and after returning from the settings screen.
     */
    private void launchImageSource(int requestCode) {
        Intent intent;
        if (requestCode == 1){
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // A fresh stamp is taken on every launch, replacing the one made in
            // checkCameraPermission, so the file lookup in onActivityResult uses the name created
            // here.
            photoTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTimeInMillis());
            // From Android Q the file goes in the app's own Pictures directory; earlier versions
            // use the root of external storage. onActivityResult picks the same directory using
            // the same version test.
            File root = new File(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? Objects.requireNonNull(getContext()).getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    : Environment.getExternalStorageDirectory(), "img_" + photoTime + ".jpg");
            // The camera app writes into a file owned by this app, so the file is shared as a
            // content URI. The authority must match the FileProvider declared for the app.
            Uri selectedImage = FileProvider.getUriForFile(getActivity(),
                    "com.ixririx.ipjh.provider", root);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, selectedImage);
            startActivityForResult(intent, 4);
            CommonUtilities.isMenuLoaded = true;
        }else if(requestCode == 2){
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, 5);
        }else {
            return;
        }
        CommonUtilities.isModuleLoaded = true;
    }

    /**
     * Tries the file path first. If that decode yields null, it reopens the picked item through
     * the content resolver and decodes the stream. It returns null when both attempts fail, and
     * stream errors are only logged.
     */
    private Bitmap decodePickedImage(String path, Uri uri) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            // try-with-resources closes the stream even when decoding throws.
            try (InputStream in = getActivity().getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("MyProfileForVisitorSignUpFragment", "" + e.getMessage());
            }
        }
        return bitmap;
    }

    /**
     * Shows a three-item chooser. The clicked label is compared against the same string resources,
     * so the branch taken depends on label text rather than on list position.
     */
    private void showPhotoOptions(){
        final CharSequence[] options = {getResources().getString(R.string.txt_take_photo),
                getResources().getString(R.string.txt_choose_from_gallery), getResources().getString(R.string.txt_action_cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals(getResources().getString(R.string.txt_take_photo))) {
                    checkCameraPermission();
                } else if (options[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                    // From Android 13 the gallery picker starts directly with no permission
                    // request. Older versions go through checkGalleryPermission, which asks for
                    // storage access first.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, 5);
                        CommonUtilities.isModuleLoaded = true;
                    }else {
                       checkGalleryPermission();
                    }
                } else if (options[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Expects result "success" or "error". Any other value leaves the message and icon at their
     * layout defaults. The dialog is non-cancelable, so only its OK button closes it, and on
     * success that button also stores the session and leaves this screen.
     */
    private void showResultDialog(String result, String error){
        View dialogView;
        AlertDialog.Builder builder;
        LinearLayout dialogLinearLayout;
        ImageView imageView;

        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        dialogLinearLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button mOkButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView mMessageText = (TextView) dialogView.findViewById(R.id.tv_msg);
        imageView = (ImageView) dialogView.findViewById(R.id.img_icon);

        // The rounded dialog backgrounds are applied only from Lollipop; older devices keep the
        // plain layout backgrounds.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            dialogLinearLayout.setBackgroundResource(R.drawable.common_dialog);
            mOkButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            if(result.equalsIgnoreCase("success")){
                mMessageText.setText(getResources().getString(R.string.txt_account_activation_dialog));
                imageView.setImageResource(R.drawable.dialog_icon_thick);
            }
            else if(result.equalsIgnoreCase("error")){
                mMessageText.setText(error);
                imageView.setImageResource(R.drawable.icn_error);
            }
        } catch (Exception e){
            Log.e("MyProfileForVisitorSignUpFragment", "" + e.getMessage());
        }

        // Kept in the field so the OK listener below, which refers to the field, dismisses this
        // same instance.
        dialog = builder.create();
        // The transparent window background lets the rounded drawable set on the layout show
        // without a rectangular frame behind it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if(result.equalsIgnoreCase("success")){
                    try{
                        // Positional call. "VISITOR" is the user type, and the empty strings fill
                        // slots this screen has no data for. token, userId and photoUrl are the
                        // values that VisitorSignUpTask set.
                        session.saveFullSession(token, userId, "", "", "", "",
                                "VISITOR", inputName, gender, "", "", "", "",
                                photoUrl, accountsInfoValue, accountCount, "", "", profileId, "");

                        // The activity is finished and the new task is cleared, so Back from the
                        // guest home screen cannot return to this signup form.
                        returnIntent = new Intent(getActivity(), GuestHomeActivityBM.class);
                        getActivity().finish();
                        returnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(returnIntent);
                    } catch (Exception e){
                        Log.e("MyProfileForVisitorSignUpFragment", "ERROR:Undefine user type login." + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Shown when a chosen photo file is larger than 25 MB. Unlike the result dialog, it can be
     * dismissed by back or an outside tap, and OK only closes it.
     */
    private void showUploadErrorDialog(){
        View dialogView;
        AlertDialog.Builder builder;
        ImageView imageView;
        Button mOkButton;
        TextView mMessageText;
        LinearLayout dialogLinearLayout;
        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(true);

        imageView = (ImageView) dialogView.findViewById(R.id.img_icon);
        mOkButton = (Button) dialogView.findViewById(R.id.btn_ok);
        mMessageText = (TextView) dialogView.findViewById(R.id.tv_msg);
        dialogLinearLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        try {
            imageView.setImageResource(R.drawable.icon_alert);
            mMessageText.setText(getResources().getString(R.string.txt_upload_attachment_failed_msg));
        } catch (Exception e){
            Log.e("MyProfileForVisitorSignUpFragment", "" + e.getMessage());
        }

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            dialogLinearLayout.setBackgroundResource(R.drawable.common_dialog);
            mOkButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // Create the alert dialog
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned before any permission check, because both check methods and
        // onRequestPermissionsResult read it to tell a first request from a repeat.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        session = new SessionManager(getActivity());

        // Session details are loaded only for a logged-in user. Otherwise companyId stays "" and
        // the other three stay null.
        if (session.isLoggedIn()) {
            session.requireLogin();
            HashMap<String, String> user = session.getUserDetails();
            companyId = user.get("companyid");
            accountsInfoValue = user.get("useraccountsinfo");
            accountCount = user.get("useraccountcount");
            profileId = user.get("profileid");
        }

        // Reads the signup data passed by the previous screen. Policy and Update are later sent as
        // sAgreeTerm and sAllowEmail, and Password is hashed before sending.
        Bundle bundle = getArguments();
        if(bundle != null){
            bundleName = bundle.getString("Name");
            bundleEmail = bundle.getString("Email");
            // Sex goes straight into gender. setupGenderSpinner calls equalsIgnoreCase on it, so
            // the arguments must carry this key.
            gender = bundle.getString("Sex");
            bundleMobile = bundle.getString("Mobile");
            bundlePassword = bundle.getString("Password");
            policy = bundle.getString("Policy");
            updateFlag = bundle.getString("Update");
        }

        Log.d("MyProfileForVisitorSignUpFragment", "bundle: " + (bundle != null ? bundle.keySet() : null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_profile_for_visitor_signup, container,false);

        // Runs before the views are bound, so the version strings are ready before submit can be
        // pressed.
        loadAppVersionInfo();
        // bindViews must run before setupClickListeners, which attaches listeners to the fields
        // that bindViews assigns.
        bindViews(view);//Bind all views with id from here
        setupClickListeners();//Click listeners for objects here
        return view;
    }

    /**
     * Looks up every view and fills the name, email and mobile fields from the arguments. It then
     * builds the five spinners.
     */
    public void bindViews(View view){
        titleView = (TextView)view.findViewById(R.id.tv_name);
        backButton = (ImageButton)view.findViewById(R.id.img_navigate_back);

        visitorLayout = (LinearLayout)view.findViewById(R.id.ll_visitor);
        scrollView = (ScrollView)view.findViewById(R.id.sv_visitor_signup);

        profileImage = (ImageView)view.findViewById(R.id.img_photo);
        cameraIcon = (ImageView)view.findViewById(R.id.camera_icon);
        nameInput = (EditText)view.findViewById(R.id.edt_name);
        emailInput = (EditText)view.findViewById(R.id.edt_email);
        mobileInput = (EditText)view.findViewById(R.id.edt_mobile);
        genderSpinner = (Spinner)view.findViewById(R.id.spin_gender);
        nationalitySpinner = (SearchableSpinner)view.findViewById(R.id.spin_nationality);
        idTypeSpinner = (Spinner)view.findViewById(R.id.spin_id_type);
        idNoLabel = (TextView)view.findViewById(R.id.tv_id_no);
        idNoInput = (EditText)view.findViewById(R.id.edt_id_no);
        addressInput = (EditText)view.findViewById(R.id.edt_address);
        cityInput = (EditText)view.findViewById(R.id.edt_city);
        postcodeInput = (EditText)view.findViewById(R.id.edt_postcode);
        stateInput = (EditText)view.findViewById(R.id.edt_state);
        countrySpinner = (SearchableSpinner)view.findViewById(R.id.spin_country);
        workAddressInput = (EditText)view.findViewById(R.id.edt_work_address);
        workCityInput = (EditText)view.findViewById(R.id.edt_work_city);
        workPostcodeInput = (EditText)view.findViewById(R.id.edt_work_postcode);
        workStateInput = (EditText)view.findViewById(R.id.edt_work_state);
        workCountrySpinner = (SearchableSpinner)view.findViewById(R.id.spin_work_country);
        submitButton = (Button)view.findViewById(R.id.btn_submit);
        countryCodePicker = view.findViewById(R.id.ccp);
        // The mobile field is registered with the picker before its text is set, and setFullNumber
        // receives that text only after mobileInput has been filled.
        countryCodePicker.registerCarrierNumberEditText(mobileInput);

        titleView.setText(getResources().getString(R.string.txt_my_profile));
        nameInput.setText(bundleName);
        emailInput.setText(bundleEmail);
        mobileInput.setText(bundleMobile);
        countryCodePicker.setFullNumber(mobileInput.getText().toString());

        // The gender spinner is set up first. Its initial selection writes into profileImage and
        // cameraIcon, which are bound above.
        setupGenderSpinner();
        setupNationalitySpinner();
        setupIdTypeSpinner();
        setupCountrySpinner();
        setupWorkCountrySpinner();
    }

    /**
     * Builds appVersion as "v<versionName> (Build <versionCode>)" and deviceVersion as "<release>
     * (<sdk>)". These are sent with the signup request. If the package lookup fails, appVersion
     * stays null.
     */
    public void loadAppVersionInfo(){
        PackageManager pm = getActivity().getPackageManager();
        PackageInfo pInfo = null;
        try {
            pInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
            appVersion = "v" + pInfo.versionName + " (Build " + pInfo.versionCode +")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        deviceVersion = Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
        deviceModel = Build.MODEL;
    }

    /**
     * Uses the given view's window token, so any view attached to this window can be passed.
     */
    public void hideKeyboard(View view){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Starts the camera immediately when the needed permissions are granted. Otherwise it follows
     * one of three paths: a rationale dialog that asks again, a direct request when this screen
     * has never asked, or a dialog that opens the app settings when the system no longer shows a
     * rationale. Grants return through request code 100, and the settings screen through 101.
     */
    public void checkCameraPermission(){
        // The capture intent and its file URI are built before any check. They are used only on
        // the already-granted path; after a later grant, launchImageSource(1) builds its own.
        Intent captureImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File imagePath = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            photoTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTimeInMillis());
            Log.d("MyProfileForVisitorSignUpFragment", "photoTime : " + photoTime);
            File pictureDir = Objects.requireNonNull(getContext()).getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            imagePath = new File(pictureDir, "img_" + photoTime + ".jpg");
        } else {
            photoTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTimeInMillis());
            Log.d("MyProfileForVisitorSignUpFragment", "photoTime : " + photoTime);
            imagePath = new File(Environment.getExternalStorageDirectory(), "img_" + photoTime + ".jpg");
        }

        Uri selectedImage = FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", imagePath);
        captureImage.putExtra(MediaStore.EXTRA_OUTPUT, selectedImage);

        // From Android 13 only CAMERA (permissions[0]) is required. Older versions also require
        // WRITE_EXTERNAL_STORAGE (permissions[1]).
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ){

            if(ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED){
                startActivityForResult(captureImage, 4);
                CommonUtilities.isMenuLoaded = true;
                CommonUtilities.isModuleLoaded = true;
            } else {
                // A rationale is offered when the user has denied once but has not blocked further
                // prompts. ALLOW then re-requests both permissions under code 100.
                if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),permissions[0])){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView myMsg = new TextView(getActivity());
                    myMsg.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                    myMsg.setTypeface(null, Typeface.BOLD);
                    myMsg.setTextSize(18);
                    myMsg.setPadding(60, 50, 0,0);
                    builder.setCustomTitle(myMsg);
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets AcmeApp storage and access information like photos on your phone and its SD card."));
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(permissions, 100);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else if(!permissionPrefs.getBoolean(permissions[0], false)){
                    requestPermissions(permissions, 100);
                } else {
                    // Reached when the permission was requested before and the system offers no
                    // rationale. Only the settings screen can grant it now.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView myMsg = new TextView(getActivity());
                    myMsg.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                    myMsg.setTypeface(null, Typeface.BOLD);
                    myMsg.setTextSize(18);
                    myMsg.setPadding(60, 50, 0,0);
                    builder.setCustomTitle(myMsg);
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of AcmeApp<br/><b>Storage</b><br/>This lets AcmeApp storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Tells onResume that the user went to settings from the camera flow,
                            // so the camera can start when they come back with permission granted.
                            returnFromSettings = true;
                            Intent goToSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            goToSettings.setData(Uri.fromParts("package", getActivity().getPackageName(),null));
                            startActivityForResult(goToSettings, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                }
                // The flag is stored as soon as any dialog or request is shown, not after the user
                // answers. On a later tap with no rationale, this sends the user to the settings
                // dialog.
                SharedPreferences.Editor editor = permissionPrefs.edit();
                editor.putBoolean(permissions[0], true);
                editor.commit();
            }

        } else {

            // Below Android 13 both permissions must be granted before the camera starts.
            if(ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(captureImage, 4);
                CommonUtilities.isMenuLoaded = true;
                CommonUtilities.isModuleLoaded = true;
            } else {

                // Taken when at least one of the two permissions still offers a rationale.
                if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),permissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),permissions[1])){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView myMsg = new TextView(getActivity());
                    myMsg.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                    myMsg.setTypeface(null, Typeface.BOLD);
                    myMsg.setTextSize(18);
                    myMsg.setPadding(60, 50, 0,0);
                    builder.setCustomTitle(myMsg);
                    String errorMsg = "";

                    // The message names only the permission that still needs explaining. With no
                    // rationale for camera, storage is the one with a rationale, and the reverse.
                    // When both have one, both are named.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                        builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets AcmeApp storage and access information like photos on your phone and its SD card."));
                        errorMsg = "You denied storage access";
                    }else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                        builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of AcmeApp<br/>"));
                        errorMsg = "You denied camera access";
                    }
                    else {
                        builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of AcmeApp<br/><b>Storage</b><br/>This lets AcmeApp storage and access information like photos on your phone and its SD card."));
                        errorMsg = "You denied camera and storage access";
                    }
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(permissions, 100);
                        }
                    });
                    // Copied into an effectively final local so the anonymous listener can capture
                    // it.
                    String finalErrorMsg = errorMsg;
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), finalErrorMsg, Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else if(!permissionPrefs.getBoolean(permissions[0], false)){
                    requestPermissions(permissions, 100);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView myMsg = new TextView(getActivity());
                    myMsg.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                    myMsg.setTypeface(null, Typeface.BOLD);
                    myMsg.setTextSize(18);
                    myMsg.setPadding(60, 50, 0,0);
                    builder.setCustomTitle(myMsg);
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of AcmeApp<br/><b>Storage</b><br/>This lets AcmeApp storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            returnFromSettings = true;
                            Intent goToSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            goToSettings.setData(Uri.fromParts("package", getActivity().getPackageName(),null));
                            startActivityForResult(goToSettings, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                }
                SharedPreferences.Editor editor = permissionPrefs.edit();
                editor.putBoolean(permissions[0], true);
                editor.commit();
            }
        }

    }

    /**
     * Used only below Android 13. It checks WRITE_EXTERNAL_STORAGE (permissions[1]) before opening
     * the gallery. Grants return through request code 102, and the settings screen through 103.
     */
    public void checkGalleryPermission(){

        Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if(ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED){
            startActivityForResult(pickPhoto, 5);
            CommonUtilities.isModuleLoaded = true;
        } else {
            // On ALLOW, only the storage permission is requested, under code 102, which
            // onRequestPermissionsResult maps to launching the gallery.
            if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),permissions[1])){
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView myMsg = new TextView(getActivity());
                myMsg.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                myMsg.setTypeface(null, Typeface.BOLD);
                myMsg.setTextSize(18);
                myMsg.setPadding(60, 50, 0,0);
                builder.setCustomTitle(myMsg);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets AcmeApp storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions
                                (new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else if(!permissionPrefs.getBoolean(permissions[1], false)){
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            } else {
                // The settings screen is started under 103 without setting returnFromSettings, so
                // the gallery restarts only from onActivityResult and never from onResume.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView myMsg = new TextView(getActivity());
                myMsg.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                myMsg.setTypeface(null, Typeface.BOLD);
                myMsg.setTextSize(18);
                myMsg.setPadding(60, 50, 0,0);
                builder.setCustomTitle(myMsg);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets AcmeApp storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent goToSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        goToSettings.setData(Uri.fromParts("package", getActivity().getPackageName(),null));
                        startActivityForResult(goToSettings, 103);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }
            // Records under the storage permission's key that a request or dialog has been shown,
            // so a later tap with no rationale goes to the settings dialog.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[1], true);
            editor.commit();
        }
    }

    /**
     * Builds the nationality choices from the local country table. The list starts with
     * "Malaysian", which sits at position 0 and is hidden in the drop-down. Each country adds its
     * code when the code is non-blank and its name otherwise, and duplicates are then removed.
     */
    public void setupNationalitySpinner(){
        DatabaseHandler db = new DatabaseHandler(getActivity());
        List<Country> ctList = db.getCountries(); //Get the country list
        List<String> nationalityValue = new ArrayList<>();

        nationalityValue.add("Malaysian");

        for (Country ct : ctList)
        {
            String countryCode = ct.getCode(), countryName = ct.getName();

            // getCode must not return null, because trim is called on it.
            if(countryCode.trim().equals("")){
                nationalityValue.add(countryName);
            } else{
                nationalityValue.add(countryCode);
            }
        }

        //remove duplicate items
        for(int i = 0; i < nationalityValue.size(); i++) {
            // Keeps the first occurrence of each value. Decrementing j after remove makes the next
            // check look at the element that shifted into slot j. Example: [Malaysian, A, B, A, A]
            // becomes [Malaysian, A, B].
            for (int j = i + 1; j < nationalityValue.size(); j++) {
                if (nationalityValue.get(i).equals(nationalityValue.get(j))) {
                    nationalityValue.remove(j);
                    j--;
                }
            }
        }

        // Position 0 is replaced by a zero-height, gone view, so it cannot be picked from the open
        // list but can still show as the selected value.
        ArrayAdapter<String> nationalityAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, nationalityValue){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                if (position == 0) {
                    // Hide the hint item
                    TextView tv = new TextView(getContext());
                    view = tv;
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                } else {
                    // Passing null instead of convertView forces a fresh view, so the zero-height
                    // view built for position 0 is never reused for a real row.
                    view = super.getDropDownView(position, null, parent);
                }

                // Turns off the scroll bar of the list that hosts the drop-down rows.
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };
        nationalityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nationalitySpinner.setAdapter(nationalityAdapter);
        nationalitySpinner.setTitle(getResources().getString(R.string.txt_nationality));
    }

    /**
     * Wires the touch, focus, back and submit handlers. It must run after bindViews.
     */
    public void setupClickListeners(){

        // The keyboard is hidden only when the touched container itself has focus. Returning false
        // lets the touch continue to children and to scrolling.
        visitorLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()){
                    hideKeyboard(v);
                }
                return false;
            }
        });

        scrollView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()){
                    hideKeyboard(v);
                }
                return false;
            }
        });

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoOptions();
            }
        });

        // Each text field hides the keyboard when it loses focus. The same listener is repeated
        // for all twelve fields.
        nameInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    hideKeyboard(view);
                }
            }
        });
        emailInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    hideKeyboard(view);
                }
            }
        });
        mobileInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    hideKeyboard(view);
                }
            }
        });
        idNoInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    hideKeyboard(view);
                }
            }
        });
        addressInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    hideKeyboard(view);
                }
            }
        });
        cityInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    hideKeyboard(view);
                }
            }
        });
        postcodeInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    hideKeyboard(view);
                }
            }
        });
        stateInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    hideKeyboard(view);
                }
            }
        });
        workAddressInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    hideKeyboard(view);
                }
            }
        });
        workCityInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    hideKeyboard(view);
                }
            }
        });
        workPostcodeInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    hideKeyboard(view);
                }
            }
        });
        workStateInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    hideKeyboard(view);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the previous fragment on the activity's back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Takes a snapshot of all fields and checks the required ones. The task starts only when
        // validation passes and both connectivity checks succeed.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset errors.
                nameInput.setError(null);
                emailInput.setError(null);
                mobileInput.setError(null);
                String countryCode = "";

                inputName = nameInput.getText().toString();
                inputEmail = emailInput.getText().toString();
                inputMobile = mobileInput.getText().toString();
                inputIdNo = idNoInput.getText().toString();
                inputAddress = addressInput.getText().toString();
                inputCity = cityInput.getText().toString();
                inputPostcode = postcodeInput.getText().toString();
                inputState = stateInput.getText().toString();
                inputWorkAddress = workAddressInput.getText().toString();
                inputWorkCity = workCityInput.getText().toString();
                inputWorkPostcode = workPostcodeInput.getText().toString();
                inputWorkState = workStateInput.getText().toString();

                // The gender spinner position is used instead of its text, because position 0 is
                // the hidden prompt.
                int gsp = genderSpinner.getSelectedItemPosition();
                nationality = nationalitySpinner.getSelectedItem().toString();
                country = countrySpinner.getSelectedItem().toString();
                workCountry = workCountrySpinner.getSelectedItem().toString();

                identityType = idTypeSpinner.getSelectedItem().toString();

                View focusView = null;
                boolean cancel = false;

                // Checks stop at the first empty required text field, in the order name, email,
                // mobile, setting an inline error and marking the form as cancelled. An unselected
                // gender only sets the focus target, and a toast is shown for it below.
                if (TextUtils.isEmpty(inputName)){
                    nameInput.setError(getString(R.string.error_field_required));
                    focusView = nameInput;
                    cancel = true;
                } else if (TextUtils.isEmpty(inputEmail)){
                    emailInput.setError(getString(R.string.error_field_required));
                    focusView = emailInput;
                    cancel = true;
                } else if (TextUtils.isEmpty(inputMobile)){
                    mobileInput.setError(getString(R.string.error_field_required));
                    focusView = mobileInput;
                    cancel = true;
                } else if (gsp == 0 ){
                    focusView = genderSpinner;
                } else if(  nationality != ""){

                } else {
                    focusView = nationalitySpinner;
                }

                // Prefixes the picker's country code, so selecting "+44" with the text
                // "7700900123" sends "+447700900123". This runs even when validation fails, but
                // the value is sent only after a later successful pass.
                if(!TextUtils.isEmpty(inputMobile)){
                    countryCode = countryCodePicker.getSelectedCountryCodeWithPlus();
                    Log.d("MyProfileForVisitorSignUpFragment", "cc: " + countryCode);
                    inputMobile = countryCode+inputMobile;
                }

                // Clears the type when no ID number was entered, so a type is never sent without a
                // number.
                if(TextUtils.isEmpty(inputIdNo) && (!identityType.equals(""))){
                    identityType = "";
                }

                // Inline field errors take priority and only move focus. Missing selections show a
                // toast instead.
                if(cancel) {

                    focusView.requestFocus();

                } else if (gsp == 0 || nationality == ""){

                    focusView.requestFocusFromTouch();
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_required_data), Toast.LENGTH_SHORT).show();

                } else {

                    // Only the md5Hex digest of the password from the arguments is sent, as
                    // sPassword.
                    String checkPassword = CommonUtilities.md5Hex(bundlePassword);

                    // When there is no network or the host check fails, any progress dialog is
                    // dismissed and a message is shown. Nothing is sent.
                    if(!CommonUtilities.isNetworkAvailable(getActivity())){  //Checking for network connection.
                        CommonUtilities.dismissProgressDialog();
                        String errorMessage = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                    } else if(!CommonUtilities.isDeviceCompatible()) { //Checking the connection to the host.
                        CommonUtilities.dismissProgressDialog();
                        String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                    } else {
                        // "Y" only when a preview bitmap exists. The file itself travels
                        // separately through the attachments map.
                        photoAttached = photoBitmap != null ? "Y" : "N";

                        // Arguments are positional and must follow the constructor order. policy
                        // arrives as agreeTerm and updateFlag as allowEmail.
                        new VisitorSignUpTask(actionName, inputName, inputEmail, checkPassword, inputMobile, gender,
                                nationality, identityType, inputIdNo, inputAddress, inputCity, inputPostcode, inputState,
                                country, inputWorkAddress, inputWorkCity, inputWorkPostcode, inputWorkState, workCountry, photoAttached,
                                deviceModel, deviceVersion, appVersion, policy, updateFlag, attachments).execute((Void)null);
                        CommonUtilities.pendingLogout = false;

                    }
                }
            }
        });
    }

    /**
     * Builds the home country list with "Malaysia" at the hidden position 0, followed by each
     * country's name. Both branches add the name, and duplicates are not removed here.
     */
    public void setupCountrySpinner(){
        DatabaseHandler db = new DatabaseHandler(getActivity());
        List<Country> ctList = db.getCountries(); //Get the country list
        List<String> country = new ArrayList<>();

        country.add("Malaysia");

        for (Country ct : ctList)
        {
            String countryCode = ct.getCode(), countryName = ct.getName();

            if(countryCode.trim().equals("")){
                country.add(countryName);
            } else{
                country.add(countryName);
            }
        }

        // Re-applies the common font size to the view shown for each new selection.
        countrySpinner.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                TextView tv = (TextView) view;

                // getDimension already returns pixels, so the size is set with COMPLEX_UNIT_PX to
                // avoid scaling it a second time. The view can be null, hence the check.
                float fontSize = getResources().getDimension(R.dimen.common_font_size);

                if (tv != null)
                {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Uses the platform spinner item layout rather than the custom one, with the same
        // hidden-first-row drop-down as the nationality list.
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, country){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                if (position == 0) {
                    // Hide the hint item
                    TextView tv = new TextView(getContext());
                    view = tv;
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                } else {
                    view = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countryAdapter);
        countrySpinner.setTitle(getResources().getString(R.string.txt_country));
    }

    /**
     * Offers a prompt, male and female. Selecting position 1 or 2 sets gender to "M" or "F" and,
     * until a photo has been picked, shows the matching default avatar.
     */
    public void setupGenderSpinner(){
        genderOptions = new String[3];
        genderOptions[0] = getResources().getString(R.string.txt_please_select);
        genderOptions[1] = getResources().getString(R.string.txt_male);
        genderOptions[2] = getResources().getString(R.string.txt_female);

        genderSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                switch(position)
                {
                    case 0:
                        break;
                    case 1:
                        gender = "M";
                        // Once photoChanged is true, the user's photo stays in place and only the
                        // gender code changes.
                        if(photoChanged){
                            break;
                        }
                        profileImage.setImageResource(R.drawable.default_photo_male_user);
                        break;
                    case 2:
                        gender = "F";
                        if(photoChanged){
                            break;
                        }
                        profileImage.setImageResource(R.drawable.default_photo_female_user);
                        break;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, genderOptions){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                if (position == 0) {
                    // Hide the hint item
                    TextView tv = new TextView(getContext());
                    view = tv;
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                } else {
                    view = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);

        // Preselects from the gender in the arguments. For any value other than M or F, the method
        // returns before making the photo and camera icon visible.
        if(gender.equalsIgnoreCase("M")){
            genderSpinner.setSelection(1);
            profileImage.setImageResource(R.drawable.default_photo_male_user);
        } else if(gender.equalsIgnoreCase("F")){
            genderSpinner.setSelection(2);
            profileImage.setImageResource(R.drawable.default_photo_female_user);
        } else{
            return;
        }

        profileImage.setVisibility(View.VISIBLE);
        cameraIcon.setVisibility(View.VISIBLE);
    }

    /**
     * The ID type list holds a prompt, driving license, ID number and passport. The selection
     * listener sets identityType and reveals the number field with matching limits.
     */
    public void setupIdTypeSpinner(){
        idTypeOptions = new String[4];
        idTypeOptions[0] = getResources().getString(R.string.txt_select_type);
        idTypeOptions[1] = getResources().getString(R.string.txt_driving_license);
        idTypeOptions[2] = getResources().getString(R.string.txt_id_no);
        idTypeOptions[3] = getResources().getString(R.string.txt_passport);

        idTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // A fresh 15-character limit is installed on every selection. setFilters replaces
                // all earlier filters, so the ID number case can narrow it afterwards.
                InputFilter[] filterArray;
                filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(15);
                idNoInput.setFilters(filterArray);

                switch(position)
                {
                    case 1:
                        identityType = "LICENSE";
                        idNoLabel.setVisibility(View.VISIBLE);
                        idNoLabel.setText(getResources().getString(R.string.txt_driving_license));
                        idNoInput.setVisibility(View.VISIBLE);
                        idNoInput.setInputType(InputType.TYPE_CLASS_TEXT);
                        break;
                    // The ID number type switches the field to digits only and lowers the limit to
                    // 12 characters.
                    case 2:
                        idNoLabel.setVisibility(View.VISIBLE);
                        idNoLabel.setText(getResources().getString(R.string.txt_id_no));
                        identityType = "ID";
                        idNoInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                        InputFilter[] filterArray2;
                        filterArray2 = new InputFilter[1];
                        filterArray2[0] = new InputFilter.LengthFilter(12);
                        idNoInput.setVisibility(View.VISIBLE);
                        idNoInput.setFilters(filterArray2);
                        break;
                    case 3:
                        idNoLabel.setVisibility(View.VISIBLE);
                        idNoLabel.setText(getResources().getString(R.string.txt_passport));
                        identityType = "PASSPORT";
                        idNoInput.setVisibility(View.VISIBLE);
                        idNoInput.setInputType(InputType.TYPE_CLASS_TEXT);
                        break;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> idTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, idTypeOptions){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                if (position == 0) {
                    // Hide the hint item
                    TextView tv = new TextView(getContext());
                    view = tv;
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                } else {
                    view = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };
        idTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        idTypeSpinner.setAdapter(idTypeAdapter);
    }

    /**
     * Same list, listener and adapter as the home country spinner, applied to the work country
     * field.
     */
    public void setupWorkCountrySpinner(){
        DatabaseHandler db = new DatabaseHandler(getActivity());
        List<Country> ctList = db.getCountries(); //Get the country list
        List<String> country = new ArrayList<>();

        country.add("Malaysia");

        for (Country ct : ctList)
        {
            String countryCode = ct.getCode(), countryName = ct.getName();

            if(countryCode.trim().equals("")){
                country.add(countryName);
            } else{
                country.add(countryName);
            }
        }

        workCountrySpinner.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                TextView tv = (TextView) view;

                float fontSize = getResources().getDimension(R.dimen.common_font_size);

                if (tv != null)
                {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, country){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                if (position == 0) {
                    // Hide the hint item
                    TextView tv = new TextView(getContext());
                    view = tv;
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                } else {
                    view = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        workCountrySpinner.setAdapter(countryAdapter);
        workCountrySpinner.setTitle(getResources().getString(R.string.txt_country));
    }

    /**
     * Sends the signup form on a background thread. onPreExecute shows a loading dialog.
     * doInBackground fills the shared requestParams, calls the web service and stores the parsed
     * reply in the fragment's fields. onPostExecute dismisses the dialog and shows the result.
     */
    private class VisitorSignUpTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        private final String action, name, email, password, mobile, gender, nationality, identityType, identityNo, address, city, postcode, state, country,
                workAddress, workCity, workPostcode, workState, workCountry, photoAttached, deviceModel, deviceVersion, appVersion, agreeTerm, allowEmail;
        /**
         * Only the attachmentFile entry is read. An empty or null map means no photo part is sent.
         */
        private final HashMap<String, String> photoAttachments;


        VisitorSignUpTask (String action, String name, String email, String password, String mobile, String gender, String nationality, String identityType, String identityNo, String address,
                           String city, String postcode, String state, String country, String workAddress, String workCity, String workPostcode, String workState, String workCountry, String photoAttached,
                           String deviceModel, String deviceVersion, String appVersion, String agreeTerm, String allowEmail, HashMap<String, String> photoAttachments){
            this.action = action;
            this.email = email;
            this.password = password;
            this.name = name;
            this.mobile = mobile;
            this.gender = gender;
            this.nationality = nationality;
            this.identityType = identityType;
            this.identityNo = identityNo;
            this.address = address;
            this.city = city;
            this.postcode = postcode;
            this.state = state;
            this.country = country;
            this.workAddress = workAddress;
            this.workCity = workCity;
            this.workPostcode = workPostcode;
            this.workState = workState;
            this.workCountry = workCountry;
            this.photoAttached = photoAttached;
            this.deviceModel = deviceModel;
            this.deviceVersion = deviceVersion;
            this.appVersion = appVersion;
            this.agreeTerm = agreeTerm;
            this.allowEmail = allowEmail;
            this.photoAttachments = photoAttachments;
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams.put("sAction", action);
            requestParams.put("sRequestType", "POST");
            requestParams.put("sEmail", email);
            requestParams.put("sPassword", password);
            requestParams.put("sName", name);
            requestParams.put("sMobile", mobile);
            requestParams.put("sGender", gender);
            requestParams.put("sNationality", nationality);
            requestParams.put("sIdentityType", identityType);
            requestParams.put("sIdentityNo", identityNo);
            requestParams.put("sAddress", address);
            requestParams.put("sCity", city);
            requestParams.put("sPostcode", postcode);
            requestParams.put("sState", state);
            requestParams.put("sCountry", country);
            requestParams.put("sWorkAddress", workAddress);
            requestParams.put("sWorkCity", workCity);
            requestParams.put("sWorkPostcode", workPostcode);
            requestParams.put("sWorkState", workState);
            requestParams.put("sWorkCountry", workCountry);
            requestParams.put("sDeviceModel", deviceModel);
            requestParams.put("sDeviceVersion", deviceVersion);
            requestParams.put("sAppVersion", appVersion);
            requestParams.put("sAgreeTerm", agreeTerm);
            requestParams.put("sAllowEmail", allowEmail);

            // When the file cannot be added, the exception is printed and the request goes out
            // without photo1.
            if(photoAttachments != null && !photoAttachments.isEmpty() ) {
                Log.d("MyProfileForVisitorSignUpFragment", "put photo");
                try {
                    requestParams.put("photo1", new File(photoAttachments.get("attachmentFile")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A synchronous call, allowed here because doInBackground runs off the main thread.
            response = webService.invokeProjectService(requestParams);
            // The reply must contain "success". parseBoolean yields true only for "true" in any
            // letter case, and every other value counts as a failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", "success: " + success);

            if(success) {
                try {
                    dataArray = new JSONArray(response.get("data").toString());
                    // Only the first element of the data array is read.
                    JSONObject singleResult = dataArray.getJSONObject(0);

                    userId = singleResult.getString("userId");
                    token = singleResult.getString("token");
                    photoUrl = singleResult.getString("userPhoto");
                    // Keeps the part after the last slash, so ".../users/p12.jpg" gives "p12.jpg".
                    // With no slash, lastIndexOf returns -1 and the whole string is kept.
                    photoFileName = photoUrl.substring(photoUrl.lastIndexOf("/") + 1);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MyProfileForVisitorSignUpFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("MyProfileForVisitorSignUpFragment", "Couldn't get any data from the url");
                // The server's "error" text becomes the message shown in the error dialog.
                errorMessage = response.get("error").toString();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(final Void success) {
            super.onPostExecute(success);

            CommonUtilities.dismissProgressDialog();

            // The parameter named success shadows the fragment's field, so the field is read
            // through the outer instance.
            if (MyProfileForVisitorSignUpFragment.this.success) {

                showResultDialog("success", "");

            } else {

                showResultDialog("error", errorMessage);
            }
        }
    }

    /**
     * Code 100 comes from the camera flows and 102 from the gallery flows. Each launches its
     * picker on a grant, or offers a retry dialog or a toast on a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Toast toast;

        switch (requestCode) {
            case 100: {

                // An empty result array counts as not granted. Any single denial also fails, so
                // [GRANTED, DENIED] leaves permissionGranted false.
                boolean permissionGranted = grantResults.length > 0;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }

                if (permissionGranted) {

                    launchImageSource(1);

                } else {

                    // Camera is explained first. The storage retry is offered only when the camera
                    // has no rationale to show, and with neither, only a toast appears.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        TextView myMsg = new TextView(getActivity());
                        myMsg.setText(getResources().getString(R.string.txt_allow_ipjh_camera));
                        myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                        myMsg.setTypeface(null, Typeface.BOLD);
                        myMsg.setTextSize(18);
                        myMsg.setPadding(60, 50, 0, 0);
                        builder.setCustomTitle(myMsg);
                        builder.setMessage("This lets you use your camera inside of AcmeApp");
                        builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // The retry asks for CAMERA alone under code 100, so granting it
                                // alone starts the camera.
                                requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
                            }
                        });
                        builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                            }
                        });
                        builder.show();
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)){

                        // This retry asks for storage under code 102, which launches the gallery
                        // rather than the camera when granted.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        TextView myMsg = new TextView(getActivity());
                        myMsg.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                        myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                        myMsg.setTypeface(null, Typeface.BOLD);
                        myMsg.setTextSize(18);
                        myMsg.setPadding(60, 50, 0, 0);
                        builder.setCustomTitle(myMsg);
                        builder.setMessage("This lets AcmeApp store and access information like photos on your phone and its SD card.");
                        builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                            }
                        });
                        builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                            }
                        });
                        builder.show();
                    } else {
                        toast = Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
                // Returning here keeps the camera case from running on into case 102.
                return;
            }

            case 102: {

                // Only the first result is checked, because the gallery requests ask for a single
                // permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchImageSource(2);

                } else {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)){

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        TextView myMsg = new TextView(getActivity());
                        myMsg.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                        myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                        myMsg.setTypeface(null, Typeface.BOLD);
                        myMsg.setTextSize(18);
                        myMsg.setPadding(60, 50, 0, 0);
                        builder.setCustomTitle(myMsg);
                        builder.setMessage("This lets AcmeApp store and access information like photos on your phone and its SD card.");
                        builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                            }
                        });
                        builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                            }
                        });
                        builder.show();
                    } else {
                        toast = Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        }
    }

    /**
     * Maps a permission name to true once this screen has shown a request or dialog for it.
     * onCreate opens it before any check runs.
     */
    private SharedPreferences permissionPrefs;
    /**
     * Set when the settings screen is opened from the camera flow. It is cleared in onResume or in
     * onActivityResult, whichever handles the return first.
     */
    private boolean returnFromSettings = false;
    /**
     * Index 0 is CAMERA and index 1 is WRITE_EXTERNAL_STORAGE. The checks and preference keys
     * throughout the class rely on this order.
     */
    String[] permissions= new String[]{
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    public void onResume(){
        super.onResume();

        // onActivityResult runs before onResume and clears the flag when it has already started
        // the camera, so the camera is not launched twice.
        if(returnFromSettings){
            returnFromSettings = false;
            if(ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED){
                launchImageSource(1);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Photo results are handled only for RESULT_OK. The settings returns (101 and 103) are
        // examined only in the other branches.
        if (resultCode == Activity.RESULT_OK) {
            // Codes 1 and 4 are camera results, but only 4 also updates the preview and
            // photoBitmap.
            if (requestCode == 1 || requestCode == 4) {
                File photoFile;
                // Starts from the same directory that launchImageSource used, then looks inside it
                // for the file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    photoFile = new File(Objects.requireNonNull(getContext()).getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString());
                } else {
                    photoFile = new File(Environment.getExternalStorageDirectory().toString());
                }

                // Look up the photo taken by the camera
                File[] files = photoFile.listFiles();
                // A null listing becomes an empty array. When no file matches img_<photoTime>.jpg,
                // photoFile stays the directory, decoding fails, and the catch block leaves the
                // previous photo state in place.
                for (File file : files != null ? files : new File[0]) {
                    if (file.getName().equals("img_" + photoTime + ".jpg")) {
                        photoFile = file;
                        break;
                    }
                }

                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);
                    // Rotates the bitmap according to the file's EXIF orientation before scaling,
                    // so the preview appears upright.
                    Bitmap rotatedBitmap = ExifUtils.rotateIfRequired(photoFile.getAbsolutePath(), bitmap);
                    // Scales to one fifth per side, and the int casts truncate: 4032×3024 becomes
                    // 806×604. Only the preview is shrunk, and the upload uses the full file.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(rotatedBitmap, (int) (rotatedBitmap.getWidth() * 0.2),
                            (int) (rotatedBitmap.getHeight() * 0.2), true);
                    if (requestCode == 4) {
                        profileImage.setImageBitmap(scaledBitmap);
                        photoBitmap = scaledBitmap;
                    }

                    // The attachment points at the full-size camera file, not at the scaled
                    // bitmap.
                    attachmentPath = photoFile.getAbsolutePath();
                    Log.d("MyProfileForVisitorSignUpFragment", "attachmentPath: " + attachmentPath);
                    // Integer division truncates to whole megabytes, so a 25.9 MB file counts as
                    // 25 and passes, while 26 MB is rejected.
                    long fileSizeMb = new File(attachmentPath).length() / (1024 * 1024);
                    // A new map is created before the size check, so a rejected file leaves the
                    // map empty and no earlier photo is uploaded.
                    attachments = new HashMap<String, String>();
                    if (fileSizeMb > 25) {
                        showUploadErrorDialog();
                    } else {
                        Log.d("MyProfileForVisitorSignUpFragment", "format: " + attachmentPath.substring(attachmentPath.lastIndexOf(".")));
                        // The type is the text after the last dot and the name is the text after
                        // the last slash, so "/p/img_1.jpg" gives "jpg" and "img_1.jpg".
                        attachments.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                        attachments.put("attachmentFile", attachmentPath);
                        attachments.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 2 || requestCode == 5) {
                // Codes 2 and 5 are gallery results, but only 5 updates the preview and
                // photoBitmap.
                Uri selectedImage = data.getData();
                // The DATA column holds the item's file path. Only the first row of the cursor is
                // read.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();
                String picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                cursor.close();

                // decodePickedImage falls back to the content URI when the path cannot be decoded.
                Bitmap bitmap = ExifUtils.rotateIfRequired(picturePath, decodePickedImage(picturePath, selectedImage));
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.2),
                        (int) (bitmap.getHeight() * 0.2), true);
                Log.w("MyProfileForVisitorSignUpFragment", "" + picturePath);
                if (requestCode == 5) {
                    profileImage.setImageBitmap(scaledBitmap);
                    photoBitmap = scaledBitmap;
                }

                try {
                    // From Android R the picked content is copied into a file under the Downloads
                    // directory to get a real path for the upload. Older versions resolve the URI
                    // to an existing path.
                    attachmentPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            ? FileUtilsPath.copyUriToFile(getActivity(), selectedImage, Environment.DIRECTORY_DOWNLOADS)
                            : FileUtilsPath.getPathFromUri(getActivity(), selectedImage);
                    Log.d("MyProfileForVisitorSignUpFragment", "attachmentPath: " + attachmentPath);
                    // Same 25 MB limit and map layout as the camera branch.
                    long fileSizeMb = new File(attachmentPath).length() / (1024 * 1024);
                    attachments = new HashMap<String, String>();
                    if (fileSizeMb > 25) {
                        showUploadErrorDialog();
                    } else {
                        Log.d("MyProfileForVisitorSignUpFragment", "format: " + attachmentPath.substring(attachmentPath.lastIndexOf(".")));
                        attachments.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                        attachments.put("attachmentFile", attachmentPath);
                        attachments.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Set for every RESULT_OK result, so gender selections stop replacing the preview with
            // a default avatar.
            photoChanged = true;
        } else if (requestCode == 101) {
            // Returning from settings under 101 starts the camera if CAMERA was granted there, and
            // clears the flag so onResume does not start it a second time.
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                returnFromSettings = false;
                launchImageSource(1);
            }
        } else if (requestCode == 103 && ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            // Returning from settings under 103 opens the gallery once storage has been granted.
            launchImageSource(2);
        }
    }
}
