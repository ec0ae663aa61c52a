/*
 * Lets a signed-in user edit name, mobile number with country code, gender, nationality, identity
 * number and photo, then sends them to the server. onCreate loads session values and fragment
 * arguments into fields, and onCreateView then fills the views from them and wires the buttons. A
 * new photo comes from the camera or gallery through onActivityResult, behind runtime-permission
 * flows that use permissionPrefs and request codes 100, 101, 102 and 103. Saving runs
 * UpdtUser2Task, which sends the shared RequestParams in the background, then rewrites the whole
 * session and shows a dialog that leads to the role's home screen.
 */
package com.ixririx.ipjh.fragment.MyAccount;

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
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.CCP.CountryCodePicker;
import com.ixririx.ipjh.SearchableSpinner.SearchableSpinner;
import com.ixririx.ipjh.bean.Country;
import com.ixririx.ipjh.fragment.AccountDeletion;
import com.ixririx.ipjh.helper.DatabaseHandler;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DownloadProfilePhoto;
import com.ixririx.ipjh.utils.ExifUtils;
import com.ixririx.ipjh.utils.ImageConvertUtils;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * Keeps view references, values read in onCreate and inputs captured on save as fields. onCreate
 * must run before onCreateView because bindViews dereferences userType, mobile, gender and
 * nationality, so each of them must be non-null by then.
 */
public class UserEditProfileFragment extends Fragment {
    private EditText nameField;
    private EditText emailField;
    private EditText mobileField;
    private ImageView photoView;
    private ImageView cameraIcon;
    private ImageButton backButton;
    private Spinner genderSpinner;
    private Button saveButton;
    private SearchableSpinner nationalitySpinner;
    private EditText idLicenseField;
    private AlertDialog successDialog;
    private ProgressBar progressBar;
    private SharedPreferences permissionPrefs;

    /**
     * Created once with the fragment and filled again by each UpdtUser2Task run, so repeated saves
     * write into the same parameter set; a key put again takes the new value.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * actionName is the sAction value sent with every update. unitNo, unitId, profileId, lotNo and
     * the other session-derived strings are not edited here; onCreate overwrites their defaults
     * from the session and onPostExecute writes them back unchanged.
     */
    private String userName, mobile, email,gender,photoUrl,cloudCompanyId, actionName = "updtUser2",userType,nationality,idLicense,userTableName = "myUsers",unitNo = "",unitId = "",profileId,lotNo = "";
    private String[] genderOptions = null;
    private SessionManager session;
    /**
     * photoPath stays empty until a new picture is chosen; UpdtUser2Task attaches a file only when
     * it is non-empty, and after a successful upload it holds the photo value the server returned.
     * accountsInfoTemp and accountCount are carried from the session into saveFullSession.
     */
    private String token, companyId, companyName, userId, companyLogo, condoId, companyType, companyPropertyType,photoPath = "",userPhotoCache,accountCount,accountsInfoTemp = "";
    /**
     * Snapshot of the form taken in onSaveClick; mobileInput is digits only, prefixed with the
     * picker's code, and genderCode is "M" or "F".
     */
    private String nameInput, emailInput, mobileInput, genderCode, nationalityInput, idLicenseInput;
    /**
     * Written on the background thread in doInBackground and read there right after the service
     * call; success is the parsed "success" entry of the response.
     */
    HashMap<String, Object> response;
    Boolean success;
    JSONObject responseData;
    /**
     * bindViews clears this before starting the photo download; while it is true, changing the
     * gender spinner swaps the placeholder image to the male or female default.
     */
    public static boolean useDefaultPhoto;
    private boolean permissionRequested = false;
    private Button deleteAccountButton;
    /**
     * Set only when onActivityResult decodes and shows a new picture; while it is false,
     * onPostExecute saves photoUrl as the session photo.
     */
    private boolean photoChanged = false;
    /**
     * JPEG made from photoPath for the upload; it is deleted and reset to null once the server
     * reports success.
     */
    private File convertedPhoto = null;
    /**
     * Set when the user leaves for app settings from a camera dialog; onResume checks it to start
     * the camera once camera permission is granted, and the 101 result clears it.
     */
    private boolean awaitingSettingsReturn = false;
    /**
     * Index 0 is the camera and index 1 is storage throughout; each name is also the key under
     * which permissionPrefs records that the permission has been requested.
     */
    String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Linked to mobileField in bindViews; onSaveClick reads its selected code to build the full
     * number.
     */
    CountryCodePicker countryCodePicker;
    /**
     * 14-digit yyyyMMddHHmmss stamp taken when a capture starts; onActivityResult rebuilds "img_"
     * + timeStamp + ".jpg" from it to find the file the camera wrote, so each new capture start
     * replaces the name being looked for.
     */
    private String timeStamp = "";

    /**
     * Looks up every view, then fills them from fields set in onCreate, starts the photo download,
     * builds both spinners, sizes the buttons by role and hands a number containing "+" to the
     * picker. The loading dialog shown here is dismissed one second later by the posted Runnable,
     * whether or not the photo download has finished.
     */
    private void bindViews(View view) {
        nameField = view.findViewById(R.id.edt_name);
        emailField = view.findViewById(R.id.edt_email);
        mobileField = view.findViewById(R.id.edt_mobile);
        photoView = view.findViewById(R.id.img_photo);
        cameraIcon = view.findViewById(R.id.camera_icon);
        backButton = view.findViewById(R.id.img_navigate_back);
        genderSpinner = view.findViewById(R.id.spin_gender);
        saveButton = view.findViewById(R.id.btn_save);
        nationalitySpinner = view.findViewById(R.id.spin_nationality);
        idLicenseField = view.findViewById(R.id.edt_id_license);
        progressBar = view.findViewById(R.id.pBar);
        deleteAccountButton = view.findViewById(R.id.btn_acc_deletion);
        countryCodePicker = view.findViewById(R.id.ccp);
        // Links the mobile field to the picker; the same call is made again below for numbers
        // containing a plus sign.
        countryCodePicker.registerCarrierNumberEditText(mobileField);
        // Populate fields
        CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        nameField.setText(userName);
        emailField.setText(email);
        mobileField.setText(mobile);
        idLicenseField.setText(idLicense);
        useDefaultPhoto = false;
        // The photo loads asynchronously into photoView; progressBar and cameraIcon are handed
        // over with gender and userType. useDefaultPhoto is cleared just before, so the gender
        // listener leaves the image alone while it loads.
        new DownloadProfilePhoto(photoUrl,gender,progressBar,photoView,cameraIcon,userType,"UserEditProfileFragment").execute();
        setupGenderSpinner();
        setupNationalitySpinner();
        // getDimension returns pixels for the current screen; the int casts truncate the
        // fractional part.
        int uploadBtnHeight = (int) getResources().getDimension(R.dimen.ptz_button_height);
        int widthV1 = (int) getResources().getDimension(R.dimen.ringMargin);
        int widthV2 = (int) getResources().getDimension(R.dimen.panicMargin3);
        // Residents see Save and Delete side by side, each at width 0 with weight 0.5 so they
        // split the row equally; any other role gets a fixed-width Save button and the Delete
        // button is removed from layout with GONE.
        if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER"))
        {
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, uploadBtnHeight, 0.5f);
            saveButton.setLayoutParams(lp2);
            deleteAccountButton.setLayoutParams(lp2);
            // Both buttons hold this same params object, so these margins apply to each of them at
            // the next layout pass.
            lp2.setMargins(widthV2, 0, widthV2, 0);
            deleteAccountButton.setVisibility(View.VISIBLE);
        }
        else
        {
            // Width is fixed to the ringMargin dimension with weight 0, so the lone Save button
            // does not stretch across the row.
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(widthV1, uploadBtnHeight, 0.0f);
            saveButton.setLayoutParams(lp2);
            deleteAccountButton.setVisibility(View.GONE);
        }
        // Only a stored number containing "+" is passed to the picker as a full number; otherwise
        // the number is shown as stored and the picker keeps whatever country it already had.
        if (mobile.contains("+")){
            countryCodePicker.registerCarrierNumberEditText(mobileField);
            mobileField.setText(mobile);
            countryCodePicker.setFullNumber(mobileField.getText().toString());
        }else{
            mobileField.setText(mobile);
        }
        // Keep the progress dialog visible briefly before dismissing it
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtilities.dismissProgressDialog();
            }
        }, 1000);
    }

    /**
     * Must run after bindViews, since every listener is set on a view that bindViews looked up.
     */
    public void setClickListeners() {
        photoView.setOnClickListener(this::onPhotoClick);
        backButton.setOnClickListener(this::onBackClick);
        saveButton.setOnClickListener(this::onSaveClick);
        deleteAccountButton.setOnClickListener(this::onDeleteAccountClick);
    }

    private void onPhotoClick(View view) {
        showPhotoOptions();
    }

    /**
     * Pops this fragment without saving, so edits in the form are discarded.
     */
    private void onBackClick(View view) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Hides the keyboard, copies the form into the input fields and sends them. The mobile is
     * reduced to digits and prefixed with getSelectedCountryCodeWithPlus(): if that returns "+44"
     * and "7700 900-123" was typed, the digits are "7700900123" and the sent value
     * "+447700900123". photoPath is still empty unless a new picture was chosen.
     */
    private void onSaveClick(View view) {
        hideKeyboard(view);
        nameInput = nameField.getText().toString();
        emailInput = emailField.getText().toString();
        // Every non-digit, including spaces, dashes and a leading plus, is dropped here; the code
        // is added back from the picker on the next step.
        mobileInput = mobileField.getText().toString().replaceAll("[^0-9]", "");
        try {
            // On any exception from the picker, the digits-only number from the previous line is
            // kept and sent without a code.
            mobileInput = countryCodePicker.getSelectedCountryCodeWithPlus() + mobileInput;
        }catch (Exception e){
            Log.e("UserEditProfileFragment", "Error :" + e.getMessage());
        }
        // The selected entry is whatever string the nationality list holds at that position: a
        // country code or, where a country has no code, its name.
        nationalityInput = nationalitySpinner.getSelectedItem().toString();
        idLicenseInput = idLicenseField.getText().toString();
        // Position 0 maps to "M"; any other position, including 1, maps to "F".
        genderCode = genderSpinner.getSelectedItemPosition() == 0 ? "M" : "F";
        BitmapDrawable drawable = (BitmapDrawable) photoView.getDrawable();
        Bitmap photoBitmap = drawable.getBitmap();
        updateProfile(actionName, token, nameInput, mobileInput, genderCode,
                nationalityInput, idLicenseInput, photoPath);
    }

    /**
     * Calls navigateHomeByRole first, then adds AccountDeletion into frame_container on top of
     * this fragment, which is hidden rather than removed and recorded under "UserProfile" so Back
     * shows it again. The bundle carries the name, email and mobile loaded in onCreate, not any
     * unsaved edits.
     */
    private void onDeleteAccountClick(View view) {
        CommonUtilities.navigateHomeByRole(getActivity(),userType);
        Fragment fragment = new AccountDeletion();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("userName", userName);
        bundle.putString("userEmail", email);
        bundle.putString("userMobile", mobile);
        fragment.setArguments(bundle);
        // send value to another fragment
        fm.beginTransaction().add(R.id.frame_container, fragment).hide(this)
                .addToBackStack("UserProfile").commit();
    }

    /**
     * Starts the camera for code 1 or the gallery for code 2 once permission is known to be
     * granted; it is called from the permission result, the settings result and onResume. Any
     * other code returns before isModuleLoaded is set.
     */
    private void launchImagePicker(int requestCode) {
        switch (requestCode) {
            case 1: {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // A fresh stamp is taken, replacing any name set earlier by openCamera, so
                // onActivityResult looks for this file.
                timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTimeInMillis());
                File photo;
                // Same location that openCamera uses and onActivityResult reads from
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    photo = new File(Objects.requireNonNull(getContext()).getExternalFilesDir(Environment.DIRECTORY_PICTURES), "img_" + timeStamp + ".jpg");
                } else {
                    photo = new File(Environment.getExternalStorageDirectory(), "img_" + timeStamp + ".jpg");
                }
                // The camera app writes the full image to this file through a FileProvider content
                // URI, since file URIs cannot be shared with other apps from Android 7 on; the
                // authority must match a provider declared for the app or getUriForFile throws.
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(getActivity(),
                                "com.ixririx.ipjh.provider", photo));
                // Result code 1 routes the reply to the camera branch of onActivityResult.
                startActivityForResult(intent, 1);
                CommonUtilities.isMenuLoaded = true;
                break;
            }
            case 2: {
                // Result code 2 routes the reply to the gallery branch of onActivityResult.
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, 2);
                break;
            }
            default:
                return;
        }
        CommonUtilities.isModuleLoaded = true;
    }
    /**
     * Matches the tapped label against the string resources rather than by index. Take photo goes
     * through openCamera's permission flow, Choose from gallery depends on the Android version,
     * and Cancel only closes the dialog.
     */
    private void showPhotoOptions() {
        final CharSequence[] photoOptions =
                {getResources().getString(R.string.txt_take_photo), getResources().getString(R.string.txt_choose_from_gallery),
                getResources().getString(R.string.txt_action_cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(photoOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (photoOptions[item].equals(getResources().getString(R.string.txt_take_photo))) {
                    UserEditProfileFragment.this.openCamera();
                } else if (photoOptions[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                    // From Android 13 (TIRAMISU) the picker is started here without the storage
                    // flow; below that, openGallery checks storage permission first.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(i, 2);
                        CommonUtilities.isModuleLoaded = true;
                    } else{
                        UserEditProfileFragment.this.openGallery();
                    }
                } else if (photoOptions[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }
    /**
     * Builds a non-cancelable dialog from dialog_action_success, so only OK closes it; OK
     * dismisses it and calls navigateToHome. The rounded backgrounds are applied from Lollipop on,
     * and the window background is made transparent so only the drawable's shape shows.
     */
    private void showSuccessDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_action_success, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        Button okButton = dialogView.findViewById(R.id.btn_ok);
        TextView messageText = dialogView.findViewById(R.id.tv_msg);
        LinearLayout rootLayout = dialogView.findViewById(R.id.layout_root);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }
        // A failure to set the message is logged, with + "" turning a null message into text, and
        // the dialog still appears.
        try {
            messageText.setText(getResources().getString(R.string.txt_update_successful));
        }catch (Exception e){
            Log.e("UserEditProfileFragment",e.getMessage() + "");
        }
        successDialog = dialogBuilder.create();
        successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        successDialog.show();
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                successDialog.dismiss();
                navigateToHome();
            }
        });
    }

    /**
     * Reads the session and the arguments into fields before any view exists. getArguments() must
     * return a Bundle; for a key it lacks, getString returns the field's current value, which is
     * still null on first creation, so the keys bindViews dereferences must be supplied.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permission status for Camera and Storage permissions
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        // SessionManager
        session = new SessionManager(getActivity().getApplicationContext());
        session.requireLogin();
        // All values read here except userPhotoCache are passed back to saveFullSession after a
        // save.
        HashMap<String, String> sessionDetails = session.getUserDetails();
        token = sessionDetails.get("token");
        userType = sessionDetails.get("usertype");
        companyId = sessionDetails.get("companyid");
        cloudCompanyId = sessionDetails.get("cloudcompanyid");
        companyName = sessionDetails.get("companyname");
        companyLogo = sessionDetails.get("companylogo");
        condoId = sessionDetails.get("condoid");
        userId = sessionDetails.get("userid");
        companyType = sessionDetails.get("companytype");
        companyPropertyType = sessionDetails.get("companypropertytype");
        userPhotoCache = sessionDetails.get("userphoto");
        accountsInfoTemp = sessionDetails.get("useraccountsinfo");
        accountCount = sessionDetails.get("useraccountcount");
        unitNo = sessionDetails.get("unitno");
        unitId = sessionDetails.get("unitid");
        profileId = sessionDetails.get("profileid");
        lotNo = sessionDetails.get("lotno");
        // Values passed in through the fragment arguments
        Bundle args = getArguments();
        // A missing key returns the second argument, the field's current value.
        userName = args.getString("userName", userName);
        email = args.getString("userEmail", email);
        mobile = args.getString("userMobile", mobile);
        photoUrl = args.getString("userPhoto", photoUrl);
        gender = args.getString("userGender", gender);
        nationality = args.getString("userNationality", nationality);
        idLicense = args.getString("userIdLicense", idLicense);
        Log.d("UserEditProfileFragment","photo: "+photoUrl);
    }

    /**
     * Inflates fragment_my_profile_edit unattached, then binds and wires it, so the view fields
     * exist only after this returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_profile_edit, container, false);
        bindViews(view);
        setClickListeners();

        return view;
    }
    /**
     * Uses the tapped view's window token, so any view in the same window works.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    /**
     * Picks the home activity from userType; types other than the five listed leave the intent
     * null and nothing happens. userType must be non-null, because a switch on a null String
     * throws. CLEAR_TOP brings an existing instance forward and closes those above it, the
     * "caller" extra marks where the request came from, and overridePendingTransition(0, 0)
     * removes the animation.
     */
    public void navigateToHome() {
        Intent intent = null;
        Log.d("UserEditProfileFragment",userType);
        switch (userType)
        {
            case "RESIDENT":
            case "RESIDENTOWNER":
                intent = new Intent(getActivity(), ResidenceHomeActivityBM.class);
                break;
            case "COMMITTEE":
            case "OWNER":
            case "STAFF":
                intent = new Intent(getActivity(), CommitteeHomeActivityBM.class);
                break;
        }
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle extra = new Bundle();
            extra.putString("caller", "EditProfileFragment");
            intent.putExtras(extra);
            startActivity(intent);
            getActivity().overridePendingTransition(0, 0);
        }
    }
    /**
     * Builds the capture intent and file name first, then starts the camera only if permission is
     * already granted. Otherwise it takes one of three routes: a rationale dialog when Android
     * offers one, a first request with code 100 when the permission was never asked, or a dialog
     * offering app settings (code 101) when it was asked before and no rationale is offered. Each
     * route without permission records the request in permissionPrefs.
     */
    public void openCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTimeInMillis());
        File photoFile;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            photoFile = new File(Objects.requireNonNull(getContext()).getExternalFilesDir(Environment.DIRECTORY_PICTURES), "img_" + timeStamp + ".jpg");
        } else {
            photoFile = new File(Environment.getExternalStorageDirectory(), "img_" + timeStamp + ".jpg");
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(getActivity(),
                        "com.ixririx.ipjh.provider", photoFile));
        // From Android 13 only the camera permission is checked here; below it both camera and
        // storage must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(cameraIntent, 1);
                CommonUtilities.isMenuLoaded = true;
                CommonUtilities.isModuleLoaded = true;
            } else {
                // A false rationale means either never asked or asked and blocked; the stored flag
                // tells the two apart.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                    if (permissionPrefs.getBoolean(permissions[0], false)) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        TextView title = new TextView(getActivity());
                        title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60, 50, 0, 0);
                        builder.setCustomTitle(title);
                        builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH" + "<br/>" +
                                "<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."
                                + "<br/><br/>To enable this, click App Settings below and activate Camera, Storage " +
                                "under the Permissions menu."));
                        builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // Set before leaving so onResume can start the camera on return if
                                // the permission was granted there.
                                awaitingSettingsReturn = true;
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                intent.setData(uri);
                                // Code 101 is handled in onActivityResult outside the RESULT_OK
                                // branch.
                                startActivityForResult(intent, 101);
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
                    } else {
                        // First request for both entries of permissions, answered in
                        // onRequestPermissionsResult under code 100.
                        requestPermissions(permissions, 100);
                    }
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and " +
                            "access information like photos on your phone and its SD card."));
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
                }
                // Written on each route without permission, before the user answers, so the next
                // refusal without a rationale leads to the settings dialog.
                SharedPreferences.Editor editor = permissionPrefs.edit();
                editor.putBoolean(permissions[0], true);
                editor.commit();
            }
        }else {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(cameraIntent, 1);
                CommonUtilities.isMenuLoaded = true;
                CommonUtilities.isModuleLoaded = true;
            } else {
                // Deny text used when only storage has a rationale; replaced below for the other
                // two cases.
                String cameraMessage = "You denied storage access";
                // Neither permission can be explained now, so the stored flag decides between a
                // first request and the settings dialog.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])
                        && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                    if (permissionPrefs.getBoolean(permissions[0], false)) {
//          user click "never ask again checkbox"
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        TextView title = new TextView(getActivity());
                        title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60, 50, 0, 0);
                        builder.setCustomTitle(title);
                        builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH" + "<br/>" +
                                "<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."
                                + "<br/>" + "<br/>To enable this, click App Settings below and activate Camera, Storage " +
                                "under the Permissions menu."));
                        builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                awaitingSettingsReturn = true;
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, 101);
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
                    } else {
                        requestPermissions(permissions, 100);
                    }
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);

                    //PERMISSION DESCRIPTION
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                        builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and " +
                                "access information like photos on your phone and its SD card."));
                    } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                        builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH" + "<br/>"));
                        cameraMessage = "You denied camera access";
                    } else {
                        builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH" + "<br/>" +
                                "<b>Storage</b><br/>This lets i-PjH storage and " +
                                "access information like photos on your phone and its SD card."));
                        cameraMessage = "You denied camera and storage access";
                    }
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(permissions, 100);
                        }
                    });
                    // The anonymous listener needs an effectively final value, and cameraMessage
                    // is reassigned above.
                    final String denyMessage = cameraMessage;
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), denyMessage, Toast.LENGTH_SHORT).show();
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
     * Code 100 answers the camera request (both permissions, or the camera alone when re-asked)
     * and 102 the storage request. On a grant the camera or gallery starts; on a refusal a
     * rationale dialog asks again when Android allows, otherwise only a toast appears.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 100:{
                // Starts false for an empty result array, as a cancelled request returns. For
                // results {GRANTED, DENIED} the loop stops at the second entry and leaves it
                // false.
                boolean allPermissionsGranted = grantResults.length > 0;

                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                        break;
                    }
                }

                // A full grant goes straight to launchImagePicker(1), which takes a new timestamp
                // and starts the camera.
                if (allPermissionsGranted) {
                    launchImagePicker(1);
                }else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_camera));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage("This lets you use your camera inside of i-PjH");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Asks for the camera alone under 100, so the result array then has
                            // one entry.
                            requestPermissions(new String[] {Manifest.permission.CAMERA}, 100);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage("This lets i-PjH store and access information like photos on your phone and its SD card.");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Requested under 102, whose grant opens the gallery through
                            // launchImagePicker(2).
                            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else {
                    // Neither permission can be explained any more, so no dialog is shown, only
                    // the toast.
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // Only the first result is read, since each request under this code asks for storage
            // alone.
            case 102: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchImagePicker(2);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage("This lets i-PjH store and access information like photos on your phone and its SD card.");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else {
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
    /**
     * Used below Android 13. If storage is already granted the picker starts with code 2.
     * Otherwise it shows a rationale dialog when Android offers one, makes a first request under
     * 102 when permissionPrefs has no record, or offers app settings (code 103) when storage was
     * requested before and no rationale is offered.
     */
    public void openGallery(){
        Intent openGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (ContextCompat.checkSelfPermission(getActivity(), permissions[1]) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                //PERMISSION DESCRIPTION
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets " +
                        "i-PjH storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                // No record in permissionPrefs means storage was never requested, so this is a
                // first request rather than a blocked one.
                if (!permissionPrefs.getBoolean(permissions[1], false)) {
                    // Storage permission not yet requested, so request it
                    requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                } else {
//          user click "never ask again checkbox"
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>" +
                            "This lets i-PjH storage and access information like photos on your phone and its SD card."
                            + "<br/>" + "<br/>To enable this, click App Settings below and activate Storage " +
                            "under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // This route does not set awaitingSettingsReturn, so only the 103
                            // result in onActivityResult opens the gallery on return.
                            startActivityForResult(intent, 103);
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
            }
            //permission requested
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[1], true);
            editor.commit();
        } else {
            // Permission is held, so the picker starts at once under code 2.
            startActivityForResult(openGallery, 2);
            CommonUtilities.isModuleLoaded = true;
        }
    }
    /**
     * The flag stays set until the 101 result clears it, so each resume while it is set rechecks
     * the camera permission and starts the camera once it is granted.
     */
    @Override
    public void onResume() {
        super.onResume();
        // When user returns from Settings after granting permission
        if (awaitingSettingsReturn) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                launchImagePicker(1);
            }
        }
    }
    /**
     * Builds the nationality list from the local country table. Entry 0 is the user's current
     * nationality, or "Malaysian" when it is empty; then each country adds its code, or its name
     * when the code is blank. Duplicates are removed keeping the first, so the current value stays
     * only at entry 0, which the spinner shows as the default selection. nationality must be
     * non-null.
     */
    public void setupNationalitySpinner() {
        DatabaseHandler db = new DatabaseHandler(getActivity());
        List<Country> countryList = db.getCountries();

        List<String> countryNames = new ArrayList<>();
        countryNames.add(nationality.equalsIgnoreCase("") || nationality.isEmpty() ? "Malaysian" : nationality);

        for (Country country : countryList) {
            String countryCode = country.getCode();
            String countryName = country.getName();
            // A blank or whitespace-only code falls back to the country's name.
            if (countryCode.trim().equals("")) {
                countryNames.add(countryName);
            } else {
                countryNames.add(countryCode);
            }
        }
        // Removes later copies of each entry; j is stepped back after a removal because the next
        // element shifts into position j. For example ["A", "B", "A", "A"] becomes ["A", "B"].
        for (int i = 0; i < countryNames.size(); i++) {
            for (int j = i + 1; j < countryNames.size(); j++) {
                if (countryNames.get(i).equals(countryNames.get(j))) {
                    countryNames.remove(j);
                    j--;
                }
            }
        }

        nationalitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
            }

            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Entry 0 is replaced in the drop-down by a zero-height, GONE TextView, so the current
        // value shows as the selection but cannot be picked from the list. Other rows are built
        // with a null convertView, so a recycled hidden view is never reused for a visible row.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, countryNames) {
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                } else {
                    view = super.getDropDownView(position, null, parent);
                }
                // Hides the list's scroll bar each time a drop-down row is built.
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nationalitySpinner.setAdapter(adapter);
        nationalitySpinner.setTitle(getResources().getString(R.string.txt_nationality));
    }
    /**
     * Fills the two options, then sets the selection from gender; any value other than "M" or "F"
     * leaves the spinner at position 0, and gender must be non-null. The listener writes gender
     * back on every selection and, while useDefaultPhoto is true, swaps the placeholder photo.
     */
    public void setupGenderSpinner() {
        // setting gender
        genderOptions = new String[2];
        genderOptions[0] = getString(R.string.txt_male);
        genderOptions[1] = getString(R.string.txt_female);

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected view can be null, so it is checked before resizing.
                TextView wow = (TextView) view;
                // getDimension already returns pixels, so the size is applied in COMPLEX_UNIT_PX
                // to avoid scaling it a second time.
                float fontSize = getResources().getDimension(R.dimen.common_font_size);

                if (wow != null) {
                    wow.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                }

                // Positions follow the order of genderOptions: 0 male, 1 female.
                switch (position) {
                    case 0:
                        gender = "M";
                        if (useDefaultPhoto) {
                            photoView.setImageResource(R.drawable.default_photo_male_user);
                        }
                        break;
                    case 1:
                        gender = "F";
                        if (useDefaultPhoto) {
                            photoView.setImageResource(R.drawable.default_photo_female_user);
                        }
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, genderOptions) {
        };

        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);

        // equalsIgnoreCase accepts "m" or "f" as well; the listener writes "M" or "F" when it
        // reports the selection.
        if (gender.equalsIgnoreCase("M")) {
            genderSpinner.setSelection(0);
        } else if (gender.equalsIgnoreCase("F")) {
            genderSpinner.setSelection(1);
        }
    }
    /**
     * Starts the upload only when a network is available and the device check passes; otherwise it
     * dismisses any progress dialog and shows the matching message. pendingLogout is cleared right
     * after the task starts, not when it finishes.
     */
    public void updateProfile(String actionName, String token, String name, String mobile, String gender, String nationality, String idLicense, String photoPath) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                UpdtUser2Task task = new UpdtUser2Task(actionName, token, name, mobile, gender, nationality, idLicense, photoPath);
                task.execute();
                CommonUtilities.pendingLogout = false;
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
     * Carries one save: the constructor copies the inputs, onPreExecute shows the loading dialog,
     * doInBackground sends the request and parses the reply off the main thread, and onPostExecute
     * dismisses the dialog, rebuilds the session and shows the success dialog. It writes the outer
     * response, success, responseData, photoPath and convertedPhoto fields.
     */
    private class UpdtUser2Task extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String name;
        private final String nationality;
        private final String mobile;
        private final String gender;
        private final String idLicense;
        private final String photoPath;

        UpdtUser2Task(String action, String token, String name, String mobile, String gender, String nationality, String idLicense, String photoPath) {
            this.action = action;
            this.token = token;
            this.name = name;
            this.nationality = nationality;
            this.mobile = mobile;
            this.gender = gender;
            this.idLicense = idLicense;
            this.photoPath = photoPath;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Each key is written on every run, so the shared params carry the values of the
            // latest save.
            requestParams.put("sRequestType", "POST");
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sName", name);
            requestParams.put("sNationality", nationality);
            requestParams.put("sMobile", mobile);
            requestParams.put("sGender", gender);
            requestParams.put("sIdentityNo", idLicense);
            // The photo is converted and attached only when photoPath is non-empty; if conversion
            // throws FileNotFoundException the request is still sent without a photo.
            if (!TextUtils.isEmpty(photoPath)) {
                try {
                    convertedPhoto = ImageConvertUtils.convertToJpeg(getActivity(), photoPath);
                    requestParams.put("photo1", convertedPhoto);
                    Log.d("convertProfileImage", "Successful");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // The call blocks this background thread until the reply is back, which is why it runs
            // in doInBackground.
            response = webService.invokeProjectService(requestParams);
            // The reply must contain "success" or toString throws; parseBoolean yields true only
            // for "true" in any letter case.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            // On success the reply's data object is parsed and its photo value stored in the
            // fragment's photoPath, which the qualified this selects over the task's own
            // photoPath; the converted file is then deleted. Any exception is printed and skips
            // the rest of the block.
            if (success) {
                try {
                    responseData = new JSONObject(response.get("data").toString());
                    UserEditProfileFragment.this.photoPath = responseData.get("photo").toString();
                    if (convertedPhoto != null){
                        ImageConvertUtils.deleteConvertedFile(convertedPhoto);
                        convertedPhoto = null;
                        Log.d("UserEditProfileFragment","convertedPhoto cleared");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }



        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the main thread after doInBackground; this method does not read success.
            CommonUtilities.dismissProgressDialog();
            if (!photoChanged){
                // photoUrl is the argument value from onCreate, so without a new picture the
                // session keeps the photo it had before this edit.
                UserEditProfileFragment.this.photoPath = photoUrl;
                Log.d("save_photo",UserEditProfileFragment.this.photoPath);
            }
            // The session is cleared first and then saved in full, so every value must be passed
            // back: unchanged ones come from onCreate's fields, and token, name, gender and
            // identity number from this task.
            session.clearSession();
            session.saveFullSession(token, userId, companyId, cloudCompanyId, companyType, companyPropertyType,
                    userType, name, gender, idLicense, companyName, condoId, companyLogo,UserEditProfileFragment.this.photoPath,
                    accountsInfoTemp, accountCount, unitNo, unitId, profileId, lotNo);
            // The dialog's OK button leads to navigateToHome.
            showSuccessDialog();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before doInBackground starts and dismissed in
            // onPostExecute.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Picture results are handled only with RESULT_OK: code 1 finds the captured file, code 2
     * reads the gallery path, and each shows a scaled preview and records photoPath with
     * photoChanged. Returns from app settings (101, 103) are handled outside that branch, since a
     * settings screen that sets no result reports RESULT_CANCELED.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == 1)
            {
                File f;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String path = Objects.requireNonNull(getContext()).getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString();
                    f = new File(path);
                }else {
                    String path = Environment.getExternalStorageDirectory().toString();
                    f = new File(path);
                }
                // The directory listing is searched for the name rebuilt from timeStamp; a null
                // listing is treated as empty. photoPath and photoChanged are set only if every
                // step in the try completes.
                File[] files = f.listFiles();
                for (File temp : files != null ? files : new File[0]) {
                    if (temp.getName().equals("img_" + timeStamp + ".jpg")) {
                        f = temp;
                        break;
                    }
                }
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                    Bitmap currentBitmap = ExifUtils.rotateIfRequired(f.getAbsolutePath(), bitmap);
                    // The preview is scaled to 20% per side, e.g. 4000×3000 becomes 800×600; only
                    // the display uses it, while the upload reads the full file at photoPath.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(currentBitmap, (int) (currentBitmap.getWidth() * 0.2), (int) (currentBitmap.getHeight() * 0.2), true);
                    photoView.setImageBitmap(scaledBitmap);
                    photoPath = f.getAbsolutePath();
                    photoChanged = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(requestCode == 2) {
                try {
                    // The picked URI is resolved to a file path through the MediaStore DATA
                    // column, since decoding, rotation and the later upload all take a path.
                    Uri selectedImage = data.getData();
                    String[] filePath = {MediaStore.Images.Media.DATA};
                    Cursor c = getActivity().getContentResolver().query(selectedImage,filePath, null, null, null);
                    // Only the first row is read; the query asks for the DATA column alone.
                    c.moveToFirst();

                    int columnIndex = c.getColumnIndex(filePath[0]);
                    String picturePath = c.getString(columnIndex);
                    c.close();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bmp = BitmapFactory.decodeFile(picturePath, options);
                    Bitmap rotatedBmp =  ExifUtils.rotateIfRequired(picturePath, bmp);
                    // Gallery previews keep 80% per side, e.g. 1000×800 becomes 800×640.
                    Bitmap bitmap = Bitmap.createScaledBitmap(rotatedBmp, (int) (rotatedBmp.getWidth() * 0.8), (int) (rotatedBmp.getHeight() * 0.8), true);

                    photoView.setImageBitmap(bitmap);
                    // The gallery file's own path becomes photoPath, so the upload reads that file
                    // directly.
                    photoPath = picturePath;
                    photoChanged = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 101) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0])
                    == PackageManager.PERMISSION_GRANTED) {
                awaitingSettingsReturn = false;
                launchImagePicker(1);
            }
        } else if (requestCode == 103) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[1])
                    == PackageManager.PERMISSION_GRANTED) {
                launchImagePicker(2);
            }
        }
    }
}
