/*
 * Shows the signed-in user's profile as loaded from the project web service, and lets the user
 * change the password, replace the profile photo, or open the edit-profile and account-deletion
 * screens. onCreate reads the session and starts GetUser, whose onPostExecute fills the views that
 * onCreateView bound. A photo change goes through showPhotoSourceDialog, the permission checks in
 * takePhotoWithPermission or pickPhotoFromGallery, then onActivityResult, which decodes the image
 * and starts UploadTask; a 2xx upload starts UpdtUser, which rewrites the session and relaunches
 * the home activity. The three web tasks share requestParams, responseMap and success as fields.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.fragment.AccountDeletion;
import com.ixririx.ipjh.helper.MultipartEntity;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DownloadProfilePhoto;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Objects;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * The edit-profile and account-deletion screens are added on top of this fragment with hide()
 * rather than replace(), so this instance and its fields stay alive while they are shown, and
 * popping the back stack shows it again without reloading.
 */
public class UserProfileFragment extends Fragment {

    /**
     * Bound in bindViews from the fragment_user_profile layout and filled by
     * GetUser.onPostExecute; they are null until onCreateView has run.
     */
    private TextView tvName, tvEmail, tvMobile, tvNationality, tvIdLicense;
    private ImageView imgPhoto, imgGender;
    private ImageButton btnChangePassword, btnEditProfile;
    private ProgressBar progressBar;
    private AppCompatButton deleteAccountButton;

    /**
     * Copied from the session in onCreate. UpdtUser passes them back unchanged to saveFullSession,
     * so any session field dropped here would be lost when the photo is updated.
     */
    private String token, userId, companyId, cloudCompanyId, companyName, companyType, companyPropertyType, companyLogo;
    /**
     * userName starts as null and is set from the server by GetUser, and that server value is what
     * UpdtUser saves into the session. savedUserGender and savedUserIdLicense are the session
     * copies, kept apart from the server's userSex and userIdentityNo so the session is rewritten
     * with its own values.
     */
    private String userType, userName, savedUserGender, savedUserIdLicense, userPhoto, unitNo = "", unitId = "", profileId;
    /**
     * Filled only by a successful GetUser; until then they are null, and the edit-profile and
     * account-deletion bundles carry those nulls. Values the server sent as JSON null arrive here
     * as the text "null".
     */
    private String userEmail, userSex, userMobile, userTelephone, userPhotoUrl, userNationality, userIdentityNo;
    private String accountCount;

    /**
     * Sent as the sAction parameter; each picks the server operation for GetUser, UpdtUser and
     * updtUserPassword in that order.
     */
    private  String actionGetUser = "getUser";
    private  String actionUpdtUserPhoto = "updtUserPhoto";
    private  String actionUpdtUserPassword = "updtUserPassword";
    private String accountsInfo = "", condoId, lotNo="";

    // upload photo
    private Bitmap photoBitmap;
    /**
     * uploadTimestamp is whole seconds, set in onActivityResult just before an upload.
     * uploadedPhotoUrl first holds only the file name userId + uploadTimestamp + ".jpg", and
     * UpdtUser.onPostExecute later prefixes it with the server's uploads path. uploadFieldName is
     * the multipart part name UploadTask sends the image under; photoBitmap above holds the last
     * decoded camera or gallery image.
     */
    private String uploadTimestamp, uploadedPhotoUrl, uploadFieldName = "myUsers";

    /**
     * Created in onCreate from the application context; used to read the user on start and to
     * rewrite the whole session after a photo update.
     */
    private SessionManager sessionManager;
    // data array
    private RequestParams requestParams = new RequestParams();
    /**
     * These fields and requestParams above are shared by all three web tasks: each task puts its
     * keys into the same requestParams and never removes any, so a later request also carries keys
     * set by an earlier one that it does not overwrite. responseMap and success are written on the
     * background thread and read in the matching onPostExecute.
     */
    HashMap<String, Object> responseMap;
    Boolean success;
    JSONArray dataArray;
    // change password
    private AlertDialog changePasswordDialog;
    /**
     * Kept as a field, like changePasswordDialog above it, so updtUserPassword can reach them: the
     * save button is disabled while a request runs and enabled again from the failure dialog, and
     * the success dialog cancels the change-password dialog.
     */
    private Button btnSavePassword;

    // request permission
    private SharedPreferences permissionPrefs;
    /**
     * permissionPrefs (file "permissionStatus") stores one boolean per permission name meaning
     * "asked at least once"; with shouldShowRequestPermissionRationale returning false, a true
     * flag is taken to mean the user blocked the prompt, so the app-settings dialog is shown
     * instead. awaitingSettingsReturn is set when that settings screen is opened from the camera
     * flow and is consumed in onActivityResult or onResume.
     */
    private boolean awaitingSettingsReturn = false;

    /**
     * Index 0 is the camera and index 1 is storage write; every permission check and every
     * permissionPrefs key in this class goes by these indexes, so reordering the array changes
     * which permission each branch tests.
     */
    String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private TextView toolbarTitle;
    private ImageButton toolbarIcon;

    /**
     * Read from the "FRAGMENT_FROM" argument in onCreate; in this class it is only logged.
     */
    private String fromFragment = "";

    /**
     * Builds and shows the change-password dialog. The save handler checks for empty fields, then
     * that the new password and retype match, then strength, and only then starts updtUserPassword
     * with MD5 hashes of the current and new passwords.
     */
    private void showChangePasswordDialog() {
        AlertDialog.Builder builder;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogView = inflater.inflate(R.layout.dialog_change_password, null);
        builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        btnSavePassword = (Button) dialogView.findViewById(R.id.btn_save);
        Button btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);
        final EditText edtCurPassword = (EditText) dialogView.findViewById(R.id.edt_cur_password);
        final EditText edtNewPassword = (EditText) dialogView.findViewById(R.id.edt_new_password);
        final EditText edtRetypePassword = (EditText) dialogView.findViewById(R.id.edt_retype_password);
        final LinearLayout linearError = (LinearLayout) dialogView.findViewById(R.id.linear_error);
        final TextView tvError = (TextView) dialogView.findViewById(R.id.tv_error);
        LinearLayout layout_root = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        // The rounded dialog backgrounds are applied only on Lollipop and later; older versions
        // keep the layout's default backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            btnSavePassword.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnCancel.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        btnSavePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean cancel = false;
                View focusView = null;

                // Reset errors.
                edtCurPassword.setError(null);
                edtNewPassword.setError(null);
                edtRetypePassword.setError(null);

                // Store the entered values.
                String curPassword= edtCurPassword.getText().toString();
                String newPassword= edtNewPassword.getText().toString();
                String rePassword= edtRetypePassword.getText().toString();

                // The checks run from the last field to the first, so when several are empty
                // focusView ends on the topmost one: with all three empty, each field gets an
                // error but focus goes to the current-password field.
                if (TextUtils.isEmpty(rePassword)) {
                    edtRetypePassword.setError(getString(R.string.error_field_required));
                    focusView = edtRetypePassword;
                    cancel = true;
                }
                if (TextUtils.isEmpty(newPassword)) {
                    edtNewPassword.setError(getString(R.string.error_field_required));
                    focusView = edtNewPassword;
                    cancel = true;
                }
                if (TextUtils.isEmpty(curPassword)) {
                    edtCurPassword.setError(getString(R.string.error_field_required));
                    focusView = edtCurPassword;
                    cancel = true;
                }

                // focusView is never null here, because every branch that sets cancel also sets
                // focusView.
                if (cancel) {
                    focusView.requestFocus();

                } else {
                    // A mismatch or a weak password is reported in the inline error row of the
                    // dialog instead of as a field error.
                    if(!newPassword.equals(rePassword)) {
                        linearError.setVisibility(View.VISIBLE);
                        tvError.setText(getResources().getString(R.string.txt_password_not_match));

                    }else {

                        boolean isStrong = CommonUtilities.isValidPassword(newPassword);
                        // Both tests must pass: a seven-character password fails on length even
                        // when isValidPassword accepts it.
                        if(isStrong && newPassword.length() >=8) {

                            linearError.setVisibility(View.GONE);
                            tvError.setText("");

                            // Neither password leaves the device in plain text; the server
                            // receives only the two hex MD5 digests.
                            String hashedCurPass = CommonUtilities.md5Hex(curPassword);
                            String hashedPass = CommonUtilities.md5Hex(newPassword);
                            // Disabled before the request starts so repeated taps cannot send the
                            // change twice; the OK button of the failure dialog in
                            // updtUserPassword enables it again.
                            btnSavePassword.setEnabled(false);
                            // Same guard used at every call site in this class: network first,
                            // then device compatibility, each with its own message when it fails.
                            if (CommonUtilities.isNetworkAvailable(getActivity())) {
                                if (CommonUtilities.isDeviceCompatible()) {
                                    new updtUserPassword(actionUpdtUserPassword, token, userId, hashedCurPass, hashedPass).execute();
                                    // Cleared right after the request is started, as at the other
                                    // call sites of this class.
                                    CommonUtilities.pendingLogout = false;
                                } else {
                                    CommonUtilities.dismissProgressDialog();
                                    String message = getResources().getString(R.string.lost_connection_to_host);
                                    CommonUtilities.showMessageDialog(getActivity(), message, false);
                                }

                            } else {
                                String message = getResources().getString(R.string.no_internet_connection);
                                CommonUtilities.showMessageDialog(getActivity(), message, true);
                            }

                        }else {
                            linearError.setVisibility(View.VISIBLE);
                            tvError.setText(getResources().getString(R.string.txt_password_requirement));
                        }
                    }
                }
            }
        });

        // The window background is made transparent so only the layout's own rounded drawable
        // shows around the dialog.
        changePasswordDialog = builder.create();
        changePasswordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        changePasswordDialog.show();

        // Attached after create() so changePasswordDialog is already assigned when the cancel
        // button can be pressed.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePasswordDialog.dismiss();
            }
        });

    }

    /**
     * Must run before setClickListeners, which attaches listeners to the buttons and image found
     * here.
     */
    private void bindViews(View v) {

        tvName = (TextView) v.findViewById(R.id.tv_name);
        tvEmail = (TextView) v.findViewById(R.id.tv_email);
        tvMobile = (TextView) v.findViewById(R.id.tv_mobile);

        tvNationality = (TextView) v.findViewById(R.id.tv_nationality);
        tvIdLicense = (TextView) v.findViewById(R.id.tv_id_license);

        imgPhoto = (ImageView) v.findViewById(R.id.img_photo);

        btnChangePassword = (ImageButton) v.findViewById(R.id.btn_change_password);
        btnEditProfile = v.findViewById(R.id.btn_edit_profile);
        imgGender = (ImageView) v.findViewById(R.id.img_gender);
        progressBar = (ProgressBar) v.findViewById(R.id.pBar);

        deleteAccountButton = v.findViewById(R.id.btn_acc_deletion);

    }

    /**
     * Passes the name, email and mobile from GetUser, which are null if that request has not
     * succeeded. The back-stack entry lets Back remove AccountDeletion and show this fragment
     * again.
     */
    private void openAccountDeletion(View view) {
        Fragment accountDeletionFragment = new AccountDeletion();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("userName", userName);
        bundle.putString("userEmail", userEmail);
        bundle.putString("userMobile", userMobile);
        accountDeletionFragment.setArguments(bundle);
        fm.beginTransaction().hide(this).add(R.id.frame_container, accountDeletionFragment).addToBackStack("UserProfileFragment")
                .commit();

    }

    /**
     * Starts the capture or pick activity once permission is known to be granted; it is called
     * from onRequestPermissionsResult, onResume and onActivityResult. Mode 1 points the camera at
     * temp.jpg through the FileProvider authority, in the app pictures directory on Android 10 and
     * later and in the external storage root before that; onActivityResult looks for the file in
     * that same directory, so both paths must change together. Mode 2 opens the gallery picker,
     * and any other mode returns before setting isModuleLoaded.
     */
    private void launchPhotoIntent(int mode) {
        switch (mode) {
            case 1:
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File f = new File(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                        : android.os.Environment.getExternalStorageDirectory(), "temp.jpg");
                Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", f);

                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(cameraIntent, 1);
                CommonUtilities.isMenuLoaded = true;
                break;
            case 2:
                Intent galleryIntent = new Intent(
                        Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(galleryIntent, 2);
                break;
            default:
                return;
        }
        CommonUtilities.isModuleLoaded = true;
    }

    /**
     * Lists the photo sources and dispatches by comparing the chosen item's text with the same
     * string resources, so the three labels must stay distinct.
     */
    private void showPhotoSourceDialog() {

        final CharSequence[] items = {
                getResources().getString(R.string.txt_take_photo),
                getResources().getString(R.string.txt_choose_from_gallery),
                getResources().getString(R.string.txt_action_cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (items[item].equals(getResources().getString(R.string.txt_take_photo))) {
                    takePhotoWithPermission();

                } else if (items[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                    // On Android 13 and later the gallery opens without the storage check; on
                    // older versions pickPhotoFromGallery checks and may request storage
                    // permission first.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        Intent galleryIntent = new Intent(
                                Intent.ACTION_PICK,
                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(galleryIntent, 2);
                        CommonUtilities.isModuleLoaded = true;

                    } else {
                        pickPhotoFromGallery();
                    }

                } else if (items[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();


                }

            }

        });
        builder.show();



    }

    /**
     * Reads the session after requireLogin, then starts GetUser right away; the task's
     * onPostExecute writes to views that are bound later in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        // get user data from session
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        companyId = user.get("companyid");
        cloudCompanyId = user.get("cloudcompanyid");
        companyName = user.get("companyname");
        companyLogo = user.get("companylogo");
        condoId = user.get("condoid");
        userId = user.get("userid");
        companyType = user.get("companytype");
        companyPropertyType = user.get("companypropertytype");
        userPhoto = user.get("userphoto");
        savedUserGender = user.get("usergender");
        savedUserIdLicense = user.get("userIdLicense");
        accountsInfo = user.get("useraccountsinfo");
        accountCount = user.get("useraccountcount");
        unitNo = user.get("unitno");
        lotNo = user.get("lotno");
        unitId = user.get("unitid");
        profileId = user.get("profileid");

        // read the fragment arguments
        Bundle bundle = getArguments();
        // The bundle is optional; without it fromFragment keeps its default empty string.
        if (bundle != null) {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            Log.d("UserProfileFragment","bundle: " + bundle + fromFragment);
        }

        // When there is no network or the device check fails, the profile is not requested and the
        // views keep their layout defaults.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetUser(actionGetUser, token, userId).execute();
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
     * Inflates the profile layout, sets the toolbar, then binds views and listeners in that order.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_user_profile, container, false);

        toolbarTitle = (TextView) v.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_my_profile));

        toolbarIcon = (ImageButton)v.findViewById(R.id.toolbar_icon);
        // INVISIBLE rather than GONE keeps the icon's space, so the toolbar title does not move.
        toolbarIcon.setVisibility(View.INVISIBLE);

        ImageButton toolbarBackButton = (ImageButton)v.findViewById(R.id.toolbar_back_btn);
        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the back-stack entry that showed this fragment, returning to whatever was
                // below it.
                getActivity().getSupportFragmentManager().popBackStack();

            }
        });

        bindViews(v);
        setClickListeners();

        return v;
    }

    /**
     * Handles the answers to requestPermissions: 100 is the camera request (camera alone, or
     * camera and storage together) and 102 is storage for the gallery. A grant opens the matching
     * picker through launchPhotoIntent; a denial may show an explanation dialog whose ALLOW asks
     * again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 100:
                //pick image from camera

                boolean allPermissionClear = grantResults.length > 0;
                // Every result must be granted; an empty result array, which happens when the
                // request is interrupted, counts as a denial because the flag starts false for a
                // length of zero. For results [GRANTED, DENIED] the loop stops at index 1 and the
                // camera stays closed.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) { // Selected permission is not granted, set the check variable to false
                        allPermissionClear = false;
                        break;
                    }
                }
                if (allPermissionClear) {
                    launchPhotoIntent(1);// permission granted, can open the camera here
                } else {
                    // These lines run the first time – we should explain to the user why we need the permission.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.CAMERA)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        TextView title = new TextView(getActivity());
                        title.setText(getResources().getString(R.string.txt_allow_ipjh_camera));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60,50, 0,0);//(left, top, right, bottom)
                        builder.setCustomTitle(title);

                        builder.setMessage("This lets you use your camera inside of HomeApp");

                        builder.setPositiveButton("ALLOW",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // Asks again for the camera alone under code 100, so the
                                        // result comes back to this same case with a single entry.
                                        requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 100);
                                    }
                                });

                        builder.setNegativeButton("DENY",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            TextView title = new TextView(getActivity());
                            title.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                            title.setTextColor(getResources().getColor(R.color.common_text_color));
                            title.setTypeface(null, Typeface.BOLD);
                            title.setTextSize(18);
                            title.setPadding(60,50, 0,0);//(left, top, right, bottom)

                            builder.setCustomTitle(title);
                            builder.setMessage("This lets HomeApp store and access information like photos on your phone and its SD card.");

                            builder.setPositiveButton("ALLOW",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            // Re-asks for storage under code 102, which is handled
                                            // by the gallery case below and so opens the gallery,
                                            // not the camera, if granted.
                                            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102); // Asking user if explanation is not required or explanation has been given
                                        }
                                    });

                            builder.setNegativeButton("DENY",
                                    new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                                            }
                            });

                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            Toast T = Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT);
                            T.show();
                        }
                    }
                }
                break;

            // Only the first result is checked, since code 102 is always requested with the single
            // storage permission.
            case 102:
                //pick image from gallery
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, can open the gallery here
                    launchPhotoIntent(2);

                } else {
                    // These lines run the first time – we should explain to the user why we need the permission.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        TextView title = new TextView(getActivity());
                        title.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60,50, 0,0);//(left, top, right, bottom)

                        builder.setCustomTitle(title);
                        builder.setMessage("This lets HomeApp store and access information like photos on your phone and its SD card.");

                        builder.setPositiveButton("ALLOW",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102); // Asking user if explanation is not required or explanation has been given
                                    }
                                });

                        builder.setNegativeButton("DENY",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        Toast T = Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG);
                        T.show();
                    }
                }
                break;

            default:
                break;
        }

    }

    /**
     * Covers a return from the app settings screen opened by the camera flow. onActivityResult
     * runs before onResume and clears the flag when it launches the camera itself, so the camera
     * is not opened twice.
     */
    @Override
    public void onResume() {
        super.onResume();
        // returning from the app settings screen with the camera permission granted
        if (awaitingSettingsReturn) {
            awaitingSettingsReturn = false;
            // Only the camera permission is tested here, even on versions where storage was asked
            // for too.
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                launchPhotoIntent(1);
            }
        }
    }

    /**
     * Sets the listeners for change password, edit profile, photo and account deletion; it needs
     * bindViews to have run first.
     */
    public void setClickListeners() {

        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showChangePasswordDialog();

            }
        });


        btnEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Called before the edit fragment is added; this class does not show what it does
                // with the role.
                CommonUtilities.navigateHomeByRole(getActivity(), userType);

                Fragment userEditProfile = new UserEditProfileFragment();

                Bundle bundle = new Bundle();
                // These are the server values loaded by GetUser, not the session copies, so the
                // edit screen gets nulls if the profile never loaded.
                bundle.putString("userName", userName);
                bundle.putString("userEmail", userEmail);
                bundle.putString("userMobile", userMobile);
                bundle.putString("userGender", userSex);
                bundle.putString("userNationality", userNationality);
                bundle.putString("userIdLicense", userIdentityNo);
                bundle.putString("userPhoto", userPhotoUrl);

                FragmentManager fm = getActivity().getSupportFragmentManager();
                userEditProfile.setArguments(bundle);
                // The back-stack entry lets Back remove the edit fragment and show this one again.
                fm.beginTransaction().add(R.id.frame_container, userEditProfile).hide(UserProfileFragment.this).addToBackStack("UserProfile").commit();

            }
        });

        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhotoSourceDialog();

            }
        });

        deleteAccountButton.setOnClickListener(view -> openAccountDeletion(view));

    }

    /**
     * Picks the home activity from userType: two resident types go to one activity and committee,
     * owner and staff go to the other. Any other type leaves intentHome null and nothing is
     * started. userType must not be null, because a switch on a null String throws.
     */
    public void navigateToHomeActivity() {
        Log.d("UserProfileFragment", userType);
        Intent intentHome = null;
        switch (userType) {
            case "RESIDENT":
            case "RESIDENTOWNER":
                intentHome = new Intent(getActivity(), ResidenceHomeActivityBM.class);
                break;
            case "COMMITTEE":
            case "OWNER":
            case "STAFF":
                intentHome = new Intent(getActivity(), CommitteeHomeActivityBM.class);
                break;
        }

        if (intentHome != null) {
            // CLEAR_TOP finishes the activities above an existing home activity instead of
            // stacking a new one over them, and the "caller" extra lets the home activity see
            // where the request came from.
            intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundleCaller = new Bundle();
            bundleCaller.putString("caller", "EditProfileFragment");
            intentHome.putExtras(bundleCaller);
            startActivity(intentHome);
            getActivity().overridePendingTransition(0, 0);
        }
    }

    /**
     * Opens the camera when permission is already held and otherwise decides between asking,
     * explaining or sending the user to app settings. On Android 13 and later only the camera
     * permission is tested; on older versions both camera and storage must be granted. After any
     * non-granted path the camera flag in permissionPrefs is set, so a later denial without
     * rationale leads to the settings dialog.
     */
    public void takePhotoWithPermission() {

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Android 10 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The output file matches the one launchPhotoIntent and onActivityResult use; the
            // intent built here is only started when permission is already granted, since after a
            // grant launchPhotoIntent builds its own.
            File picsDir = Objects.requireNonNull(getContext()).getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File f = new File(picsDir, "temp.jpg");
            Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", f);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

        } else {
            // Android 9 and below
            File picsDir = Environment.getExternalStorageDirectory();

            File f = new File(picsDir, "temp.jpg");
            Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", f);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int a = ContextCompat.checkSelfPermission(getActivity(), permissions[0]);

            // Already granted: the camera opens directly and the method returns before the
            // permission flag is written.
            if (a == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(cameraIntent, 1);
                CommonUtilities.isMenuLoaded = true;
                CommonUtilities.isModuleLoaded = true;
                return;
            }

            // The system wants a rationale, so an explanation dialog is shown and ALLOW asks for
            // both permissions under code 100.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);

                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets HomeApp storage and access information like photos on your phone and its SD card."));

                builder.setPositiveButton("ALLOW",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                requestPermissions(permissions, 100); // Asking user if explanation is not required or explanation has been given
                            }
                        });

                builder.setNegativeButton("DENY",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            } else {
                // No rationale: a false flag means the permission was never asked, so the system
                // prompt is used; a true flag means the prompt will not appear, so the user is
                // sent to app settings instead.
                if (!permissionPrefs.getBoolean(permissions[0], false)) {
                    requestPermissions(permissions, 100);
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);//(left, top, right, bottom)

                    builder.setCustomTitle(title);

                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of HomeApp<br/>"
                            + "<b>Storage</b><br/>This lets HomeApp storage and access information like photos on your phone and its SD card.<br/><br/>"
                            + "To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));

                    builder.setPositiveButton("APP SETTINGS",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                    // Set before opening settings so onActivityResult (code 101)
                                    // or onResume can open the camera if the user grants the
                                    // permission there.
                                    awaitingSettingsReturn = true;

                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                    intent.setData(uri);
                                    // Code 101 is handled in the non-OK branch of
                                    // onActivityResult, where results from the settings screen
                                    // arrive.
                                    startActivityForResult(intent, 101);
                                    Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();


                                }
                            });

                    builder.setNegativeButton("NOT NOW",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();

                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }

            // Written after the request or dialog has started; commit writes synchronously, so the
            // next tap already sees the flag.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();

        } else {

            // Below Android 13 both the camera and the storage permissions must be granted before
            // the camera opens.
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(cameraIntent, 1);
                CommonUtilities.isMenuLoaded = true;
                CommonUtilities.isModuleLoaded = true;
                return;
            }

            // Neither permission needs a rationale: first request versus blocked prompt is decided
            // by the camera flag, as in the branch for Android 13 and later.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                if (!permissionPrefs.getBoolean(permissions[0], false)) {
                    requestPermissions(permissions, 100);
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);//(left, top, right, bottom)

                    builder.setCustomTitle(title);

                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of HomeApp<br/>"
                            + "<b>Storage</b><br/>This lets HomeApp storage and access information like photos on your phone and its SD card.<br/><br/>"
                            + "To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));

                    builder.setPositiveButton("APP SETTINGS",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    dialog.cancel();

                                    awaitingSettingsReturn = true;

                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                    intent.setData(uri);
                                    startActivityForResult(intent, 101);
                                    Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();

                                }
                            });

                    builder.setNegativeButton("NOT NOW",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();

                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);//(left, top, right, bottom)

                builder.setCustomTitle(title);

                String toastMsg = "You denied storage access";
                // At least one permission needs a rationale. The message names the permission that
                // does: when the camera needs none the rationale must be for storage, when storage
                // needs none it is for the camera, and otherwise both are named; the DENY toast
                // uses the same choice.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                    builder.setMessage(android.text.Html.fromHtml("<b>Storage</b><br/>This lets HomeApp storage and access information like photos on your phone and its SD card."));
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                    builder.setMessage(android.text.Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of HomeApp<br/>"));
                    toastMsg = "You denied camera access";
                } else {
                    builder.setMessage(android.text.Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of HomeApp<br/>"
                            + "<b>Storage</b><br/>This lets HomeApp storage and access information like photos on your phone and its SD card."));
                    toastMsg = "You denied camera and storage access";
                }

                builder.setPositiveButton("ALLOW",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                requestPermissions(permissions, 100); // Asking user if explanation is not required or explanation has been given
                            }
                        });

                String finalToastMsg = toastMsg;
                builder.setNegativeButton("DENY",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), finalToastMsg, Toast.LENGTH_SHORT).show();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }

            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    /**
     * Opens the gallery once storage permission is held; otherwise it explains, asks under code
     * 102, or sends the user to app settings under code 103, using the storage flag in
     * permissionPrefs in the same way takePhotoWithPermission uses the camera flag.
     */
    public void pickPhotoFromGallery() {

        Intent galleryIntent = new Intent(
                Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // no permission granted for storage
        if (ContextCompat.checkSelfPermission(getActivity(), permissions[1]) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);//(left, top, right, bottom)

                builder.setCustomTitle(title);

                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets HomeApp storage and access information like photos on your phone and its SD card."));

                builder.setPositiveButton("ALLOW",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102); // Asking user if explanation is not required or explanation has been given
                            }
                        });

                builder.setNegativeButton("DENY",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            } else {
                // A false flag means storage was never asked, so the system prompt is used; a true
                // flag with no rationale means the prompt is blocked, so the settings dialog is
                // shown.
                if (!permissionPrefs.getBoolean(permissions[1], false)) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);//(left, top, right, bottom)

                    builder.setCustomTitle(title);

                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets HomeApp storage and access information like photos on your phone and its SD card.<br/><br/>"
                            + "To enable this, click App Settings below and activate Storage under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                    intent.setData(uri);
                                    // Code 103 is checked in the non-OK branch of onActivityResult
                                    // and opens the gallery if storage was granted in settings.
                                    startActivityForResult(intent, 103);
                                    Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                                }
                            });

                    builder.setNegativeButton("NOT NOW",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }

            // Written on every path where permission was missing, including after the dialogs, so
            // the next call can tell a first request from a blocked one.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[1], true);
            editor.commit();
        } else {
            startActivityForResult(galleryIntent, 2);
            CommonUtilities.isModuleLoaded = true;
        }


    }

    /**
     * On RESULT_OK, code 1 loads the camera's temp.jpg and code 2 loads the picked gallery image
     * into photoBitmap, then any non-null photoBitmap is uploaded. Otherwise codes 101 and 103,
     * the returns from the settings screen, open the camera or gallery if the permission is now
     * held.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Activity activity = getActivity();

        if (resultCode == activity.RESULT_OK) {
            //get photo
            if(requestCode == 1){
                File f = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String picsDir = Objects.requireNonNull(getContext()).getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString();
                    f = new File(picsDir);
                }else{
                    String picsDir = Environment.getExternalStorageDirectory().toString();
                    f = new File(picsDir);
                }

                // Searches the directory for temp.jpg. If it is absent f stays the directory,
                // decodeFile returns null, the scaling call throws inside the try, and photoBitmap
                // keeps its earlier value.
                File[] files = f.listFiles();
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


                    // Halves both sides before display and upload: a 4000 x 3000 photo becomes
                    // 2000 x 1500, a quarter of the pixels.
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.5), (int) (bitmap.getHeight() * 0.5), true);

                    imgPhoto.setImageBitmap(bitmap);

                    photoBitmap = bitmap;

                    // A local copy is saved under i-PjH/default in the external storage root,
                    // named by the current milliseconds, so each photo gets its own file (a clock
                    // value of 1234 gives 1234.jpg); write errors are only printed and do not stop
                    // the upload.
                    String path = android.os.Environment
                            .getExternalStorageDirectory()
                            + java.io.File.separator
                            + "i-PjH"
                            + java.io.File.separator
                            + "default";

                    // temp.jpg is deleted before the copy is written, so the next capture starts
                    // without an old file of that name.
                    f.delete();

                    OutputStream outFile = null;
                    String filename = String.valueOf(System.currentTimeMillis()) + ".jpg";
                    File file = new File(path, filename);
                    try {
                        outFile = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outFile);
                        outFile.flush();
                        outFile.close();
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
            }
            else {

                try {
                    if(requestCode == 2){

                        // Gets a file path from the picked content URI through the MediaStore DATA
                        // column and decodes that file at full size, without the halving used for
                        // camera photos.
                        Uri selectedImageUri = data.getData();
                        String[] filePath = { MediaStore.Images.Media.DATA };
                        Cursor c = getActivity().getContentResolver().query(selectedImageUri, filePath, null, null, null);
                        c.moveToFirst();
                        int columnIndex = c.getColumnIndex(filePath[0]);
                        String picturePath = c.getString(columnIndex);
                        c.close();
                        Bitmap thumbnail = (BitmapFactory.decodeFile(picturePath));
                        Log.w("UserProfileFragment", "" + picturePath);

                        imgPhoto.setImageBitmap(thumbnail);

                        photoBitmap = thumbnail;

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Seconds since the epoch, used in the uploaded file name: with a clock of 1234567 ms
            // this is "1234", and for userId "42" uploadedPhotoUrl becomes "421234.jpg".
            // UploadTask rebuilds the same name from these fields for the multipart file name.
            uploadTimestamp = Long.valueOf(System.currentTimeMillis() / 1000L).toString();

            if (CommonUtilities.isNetworkAvailable(getActivity())) {
                if (CommonUtilities.isDeviceCompatible()) {
                    // The upload runs after any RESULT_OK result as long as photoBitmap holds an
                    // image, including one kept from an earlier pick.
                    if (photoBitmap != null) {
                        uploadedPhotoUrl = userId + uploadTimestamp + ".jpg";
                        new UploadTask().execute(photoBitmap);
                    }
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

        }else{
            // Reached with a non-OK result, which is how returns from the app settings screen
            // arrive. Clearing awaitingSettingsReturn before opening the camera keeps onResume,
            // which runs next, from opening it a second time.
            if(requestCode == 101) {

                int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), permissions[0]);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    awaitingSettingsReturn = false;
                    launchPhotoIntent(1);
                }

            } else if (requestCode == 103) {
                int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), permissions[1]);
                if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    launchPhotoIntent(2);
                }
            }
        }

    }

    // upload user photo
    private class UploadTask extends AsyncTask<Bitmap, Void, Void> {

        /**
         * Written on the background thread and read in onPostExecute to decide whether UpdtUser
         * runs.
         */
        private boolean uploaded = false;

        /**
         * Compresses the bitmap to JPEG at quality 50 in memory and posts it as multipart data to
         * upload_file.php on the app server, under uploadFieldName with the file name userId +
         * uploadTimestamp + ".jpg". A null bitmap returns without any request.
         */
        @Override
        protected Void doInBackground(Bitmap... bitmaps) {

            if (bitmaps[0] == null) {
                return null;
            }

            Bitmap bitmap = bitmaps[0];

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);

            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                    stream.toByteArray());

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost postRequest = new HttpPost(CommonUtilities.appServerUrl + "/upload_file.php");

            MultipartEntity reqEntity = new MultipartEntity();
            reqEntity.addPart(uploadFieldName, userId + uploadTimestamp + ".jpg", byteArrayInputStream);
            postRequest.setEntity(reqEntity);

            Log.i("UserProfileFragment", "request " + postRequest.getRequestLine());
            HttpResponse response = null;
            try {
                // A protocol or I/O failure is only printed; response stays null and uploaded
                // stays false.
                response = httpClient.execute(postRequest);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response != null) {
                Log.i("UserProfileFragment", "response " + response.getStatusLine().toString());
                // Integer division keeps only the status class: 200 or 204 gives 2 and counts as
                // uploaded, while 302 gives 3 and 404 gives 4 and do not.
                uploaded = response.getStatusLine().getStatusCode() / 100 == 2;
            }

            try {
                if (byteArrayInputStream != null) {
                    byteArrayInputStream.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Only a 2xx upload leads to UpdtUser, which records the bare file name on the server;
            // a failed upload changes nothing on the server or in the session.
            if (uploaded) {
                // submit request
                new UpdtUser(actionUpdtUserPhoto, token, userId, uploadedPhotoUrl).execute();
            }
        }
    }

    // get user data
    private class GetUser extends AsyncTask<Void, Void, Void> {

        /**
         * The task keeps its own copies of action, token and userId, so later changes to the
         * fragment fields do not affect a request already started.
         */
        private final String action, token, userId;
        WebService webService = new WebService();

        // constructor
        GetUser(String action, String token, String userId) {
            this.action = action;
            this.token = token;
            this.userId = userId;
        }

        /**
         * Shows the shared loading dialog, which onPostExecute dismisses whether or not the
         * request succeeded.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Keys go into the shared requestParams field, so a later task's request also carries
            // these keys unless it overwrites them.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyUserId", this.userId);


            // get json
            responseMap = webService.invokeProjectService(requestParams);

            // get success result
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            // responseMap must contain "success", or the parse above throws on the background
            // thread.
            Log.d("RESPONSE", String.valueOf(responseMap));

            // do something if the response is true
            if (success) {
                try {
                    // Only the first object of the "data" array is read. A missing key throws
                    // JSONException, which leaves the fields set before that key filled and the
                    // later ones unchanged, while success stays true.
                    dataArray = new JSONArray(responseMap.get("data").toString());


                    JSONObject objectDetails = dataArray.getJSONObject(0);

                    userName = objectDetails.getString("Name");
                    userMobile = objectDetails.getString("Mobile");
                    userTelephone = objectDetails.getString("Telephone");
                    userEmail = objectDetails.getString("Email");
                    userSex = objectDetails.getString("Sex");
                    userNationality = objectDetails.getString("Nationality");
                    userIdentityNo = objectDetails.getString("IdentityNo");
                    userPhotoUrl = objectDetails.getString("Photo");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("UserProfileFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("UserProfileFragment", "Couldn't get any data from the url");
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // isAdded stops view updates once the fragment is detached; the views used below are
            // the ones bound in onCreateView.
            if (isAdded()) {
                if (success) {
                    // The literal text "null" is checked because org.json's getString turns a JSON
                    // null into that string. A real photo URL is loaded by DownloadProfilePhoto,
                    // which is given the progress bar and image view.
                    if (userPhotoUrl != null && !userPhotoUrl.equals("null") && !userPhotoUrl.trim().equals("")) {

                        DownloadProfilePhoto downloadProfilePhoto = new DownloadProfilePhoto(userPhotoUrl, userSex, progressBar, imgPhoto, userType);
                        downloadProfilePhoto.execute();

                    } else {

                        // No stored photo: a default image is chosen, by user type for the two
                        // security-guard types and by sex for others, with anything other than "M"
                        // or "F" falling back to the male image. The progress bar is shown for one
                        // second before the image appears.
                        progressBar.setVisibility(View.VISIBLE);
                        imgPhoto.setVisibility(View.GONE);
                        if (userType.equals("SECGUARDHS") || userType.equals("SECGUARD")) {
                            imgPhoto.setImageResource(R.drawable.default_security_logo);
                        } else {
                            if ("M".equalsIgnoreCase(userSex)) {
                                imgPhoto.setImageResource(R.drawable.default_photo_male_user);
                            } else if ("F".equalsIgnoreCase(userSex)) {
                                imgPhoto.setImageResource(R.drawable.default_photo_female_user);
                            } else {
                                imgPhoto.setImageResource(R.drawable.default_photo_male_user);

                            }
                        }
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                imgPhoto.setVisibility(View.VISIBLE);
                            }
                        }, 1000);

                    }

                    tvName.setText(userName);
                    // The gender icon is hidden when the sex is neither "M" nor "F", case ignored.
                    if ("M".equalsIgnoreCase(userSex)) {
                        imgGender.setImageResource(R.drawable.icon_gender_male);
                    } else if ("F".equalsIgnoreCase(userSex)) {
                        imgGender.setImageResource(R.drawable.icon_gender_female);
                    } else {
                        imgGender.setVisibility(View.GONE);
                    }
                    // Empty values and the text "null" are both shown as "-" in the four text
                    // fields below.
                    if (!TextUtils.isEmpty(userEmail) && !userEmail.equalsIgnoreCase("null")) {
                        tvEmail.setText(userEmail);

                    } else {
                        tvEmail.setText("-");
                    }

                    if (!TextUtils.isEmpty(userMobile) && !userMobile.equalsIgnoreCase("null")) {
                        tvMobile.setText(userMobile);

                    } else {
                        tvMobile.setText("-");
                    }

                    if (!TextUtils.isEmpty(userNationality) && !userNationality.equalsIgnoreCase("null")) {
                        tvNationality.setText(userNationality);

                    } else {
                        tvNationality.setText("-");
                    }

                    if (!TextUtils.isEmpty(userIdentityNo) && !userIdentityNo.equalsIgnoreCase("null")) {
                        tvIdLicense.setText(userIdentityNo);

                    } else {
                        tvIdLicense.setText("-");
                    }

                    // The edit and password buttons are made visible only here, after a successful
                    // load.
                    btnEditProfile.setVisibility(View.VISIBLE);
                    btnChangePassword.setVisibility(View.VISIBLE);


                }

            }
        }




    }

    // update profile photo
    private class UpdtUser extends AsyncTask<Void, Void, Void> {

        /**
         * The task keeps its own copies of its request values; photo is the bare file name, not a
         * full URL.
         */
        private final String action, token, userId, photo;
        WebService webService = new WebService();

        // constructor
        UpdtUser(String action, String token, String userId, String photo) {
            this.action = action;
            this.token = token;
            this.userId = userId;
            this.photo = photo;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Sends the new photo's file name as sPhoto; responseMap must contain "success", or the
         * parse throws on the background thread.
         */
        @Override
        protected Void doInBackground(Void... params) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyUserId", this.userId);
            requestParams.put("sPhoto", photo);


            // get json
            responseMap = webService.invokeProjectService(requestParams);
            // get success result
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // On failure nothing is shown, and the session keeps the old photo.
            if (success) {

                // The full URL is the app server address, "/uploads/Users/" and the file name,
                // e.g. ".../uploads/Users/421234.jpg", and it replaces the session's photo entry.
                uploadedPhotoUrl = CommonUtilities.appServerUrl + "/uploads/Users/" + uploadedPhotoUrl;

                // The session is cleared and rewritten with every field read in onCreate, except
                // the photo URL and userName, which come from GetUser, so a null userName is saved
                // as null if the profile never loaded.
                sessionManager.clearSession();
                sessionManager.saveFullSession(
                        token,
                        userId,
                        companyId,
                        cloudCompanyId,
                        companyType,
                        companyPropertyType,
                        userType,
                        userName,
                        savedUserGender,
                        savedUserIdLicense,
                        companyName,
                        condoId,
                        companyLogo,
                        uploadedPhotoUrl,
                        accountsInfo,
                        accountCount,
                        unitNo,
                        unitId,
                        profileId,
                        lotNo);
                // The home activity is relaunched so other screens read the new session photo.
                navigateToHomeActivity();


            }

        }
    }

    /**
     * Sends the MD5 hashes of the current and new passwords, then shows a result dialog: success
     * closes the change-password dialog, and failure shows the server's "error" text and
     * re-enables the save button, leaving the dialog open for another try.
     */
    private class updtUserPassword extends AsyncTask<Void, Void, Void> {

        private final String action, token, userId, password, newPassword;
        WebService webService = new WebService();

        // constructor
        updtUserPassword(String action, String token, String userId, String password, String newPassword) {
            this.action = action;
            this.token = token;
            this.userId = userId;
            this.password = password;
            this.newPassword = newPassword;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {

            // The password hashes stay in the shared requestParams after this request, since no
            // task removes keys.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyUserId", this.userId);
            requestParams.put("sPassword", password);
            requestParams.put("sNewPassword", newPassword);

            // get json
            responseMap = webService.invokeProjectService(requestParams);
            // get success result
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            AlertDialog alertDialog;

            // Both dialogs are not cancelable, so the user must press OK, which is where the
            // follow-up action runs.
            if (success) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getResources().getString(R.string.txt_password_changed_success))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.txt_action_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        changePasswordDialog.cancel();
                                    }
                                });
                alertDialog = builder.create();

            } else {
                // On failure responseMap must contain "error"; its text is shown to the user as it
                // is.
                String errorMessage = responseMap.get("error").toString();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(errorMessage)
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.txt_action_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        btnSavePassword.setEnabled(true);
                                    }
                                });
                alertDialog = builder.create();

            }
            alertDialog.show();


        }
    }


}
