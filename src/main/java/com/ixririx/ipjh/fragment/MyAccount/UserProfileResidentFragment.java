/*
 * Shows the signed-in user's profile and lets them change their password or open the edit screen.
 * onCreate reads the token, id and user type from the session, and onCreateView binds the views,
 * wires the click listeners and starts GetUser. GetUser fills the profile fields off the UI
 * thread, then shows them and either starts DownloadImageTask2 for the stored photo or draws a QR
 * code with the app logo. Both background tasks reuse the same requestParams object and write
 * their reply into the shared responseData and success fields, which their onPostExecute reads
 * back on the UI thread.
 */
package com.ixririx.ipjh.fragment.MyAccount;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.qrcode.QRCodeEncoder;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class UserProfileResidentFragment extends Fragment {

    private TextView toolbarTitle;
    private ImageButton toolbarIcon;
    private TextView nameView,emailView,mobileView,nationalityView,idLicenseView;
    private ImageView photoView,genderView;
    private ImageButton changePasswordButton,editProfileButton;
    private AlertDialog passwordDialog;
    /**
     * Each action string is sent as the sAction request parameter, which selects the operation the
     * project web service runs.
     */
    private String getUserAction = "getUser";
    private String updatePasswordAction = "updtUserPassword";

    /**
     * Profile fields below are written by GetUser.doInBackground and read later by onPostExecute
     * and by the edit-profile click, so they stay null until the first successful load.
     */
    JSONArray dataArray;
    /**
     * These start empty and are replaced in onCreate from the session, before onCreateView builds
     * any QR code from userId.
     */
    private String token = "", userId = "",userType="";
    private String name,mobile, telephone, email, gender, nationality, identityNo, photo;
    private LinearLayout loadingLayout;

    private SessionManager sessionManager;
    private Button saveButton;
    /**
     * Holds the last QR-plus-avatar image composed by GetUser or DownloadImageTask2.
     */
    private Bitmap avatarBitmap;
    HashMap<String, Object> responseData;
    /**
     * Shared by both tasks: each doInBackground sets it from the reply and its onPostExecute
     * branches on it, so a task reads the value its own background step wrote.
     */
    Boolean success;
    /**
     * One instance is reused by every request this fragment sends, so keys from an earlier call
     * are still held when a later call is built.
     */
    RequestParams requestParams = new RequestParams();

    /**
     * Must run before setClickListeners, which attaches listeners to the buttons and photo found
     * here.
     */
    private void bindViews(View rootView) {
        nameView = (TextView) rootView.findViewById(R.id.tv_name);
        emailView = (TextView) rootView.findViewById(R.id.tv_email);
        mobileView = (TextView) rootView.findViewById(R.id.tv_mobile);
        nationalityView = (TextView) rootView.findViewById(R.id.tv_nationality);
        idLicenseView = (TextView)rootView.findViewById(R.id.tv_id_license);
        photoView = (ImageView) rootView.findViewById(R.id.img_photo);
        genderView = (ImageView) rootView.findViewById(R.id.img_gender);

        changePasswordButton = (ImageButton) rootView.findViewById(R.id.btn_change_password);

        editProfileButton = (ImageButton) rootView.findViewById(R.id.btn_edit_profile);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.ll_loading);

        // The QR payload is the user id prefixed with R; for userId 42 the code encodes "R42". The
        // same payload is rebuilt wherever a QR image is drawn, so the code on screen stays the
        // same after GetUser replaces this first image.
        String contents = "R" + userId;

        //Initializing QRCodeEncorder Object
        QRCodeEncoder qrcodeEncoder = new QRCodeEncoder(contents, null,
                "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500);

        try {
            //Getting the bitmap from encoder
            Bitmap bitmapQRCode = qrcodeEncoder.encodeAsBitmap();
            // This plain QR code is only a placeholder until GetUser finishes and swaps in a
            // version with an avatar laid over it. If encoding fails, the image view keeps its
            // layout default.
            photoView.setImageBitmap(bitmapQRCode);

        } catch (WriterException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a non-cancelable dialog for the password change. The save listener validates locally,
     * hashes both passwords and starts updtUserPassword. That task's onPostExecute closes this
     * dialog or re-enables the save button, which is why passwordDialog and saveButton are fields
     * and not locals.
     */
    private void showChangePasswordDialog() {
        LayoutInflater linf = LayoutInflater.from(getActivity());
        final View view = linf.inflate(R.layout.dialog_change_password, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        saveButton = (Button) view.findViewById(R.id.btn_save);
        Button editCancelButton = (Button) view.findViewById(R.id.btn_cancel);
        final EditText currentPasswordField = (EditText) view.findViewById(R.id.edt_cur_password);
        final EditText newPasswordField = (EditText) view.findViewById(R.id.edt_new_password);
        final EditText retypePasswordField = (EditText) view.findViewById(R.id.edt_retype_password);
        final LinearLayout errorLayout = (LinearLayout) view.findViewById(R.id.linear_error);
        final TextView errorText = (TextView) view.findViewById(R.id.tv_error);
        LinearLayout dialogLayout = (LinearLayout) view.findViewById(R.id.layout_root);

        // The rounded dialog and button backgrounds are applied only on Lollipop and later. Older
        // devices keep the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialogLayout.setBackgroundResource(R.drawable.common_dialog);
            saveButton.setBackgroundResource(R.drawable.common_dialog_button_right);
            editCancelButton.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Reset errors.
                currentPasswordField.setError(null);
                newPasswordField.setError(null);
                retypePasswordField.setError(null);
                // Store values at the time of the save attempt.
                String cur_password = currentPasswordField.getText().toString();
                String new_password = newPasswordField.getText().toString();
                String retype_password = retypePasswordField.getText().toString();

                // cancel records that at least one field is empty. focusView records which field
                // takes focus.
                boolean cancel = false;
                View focusView = null;

                //validate retype password field
                if (TextUtils.isEmpty(retype_password)) {
                    retypePasswordField.setError(getString(R.string.error_field_required));
                    focusView = retypePasswordField;
                    cancel = true;
                }

                //Validate new password field
                if (TextUtils.isEmpty(new_password)) {
                    newPasswordField.setError(getString(R.string.error_field_required));
                    focusView = newPasswordField;
                    cancel = true;
                }

                //Validate current password field
                if (TextUtils.isEmpty(cur_password)) {
                    currentPasswordField.setError(getString(R.string.error_field_required));
                    focusView = currentPasswordField;
                    cancel = true;
                }

                // Only one outcome is shown per tap, in this order: empty fields, then a mismatch
                // between new and retyped password, then the strength rule. The strength rule
                // needs CommonUtilities.isValidPassword to pass and a length of at least 8, so a
                // seven-character password fails even if the helper accepts it.
                if (cancel) {
                    focusView.requestFocus();
                } else if (!new_password.equals(retype_password)) {
                    errorLayout.setVisibility(View.VISIBLE);
                    errorText.setText(getResources().getString(R.string.txt_password_not_match));
                } else if(CommonUtilities.isValidPassword(new_password) && new_password.length() >= 8) {
                    // All mandatory fields are already filled

                    errorLayout.setVisibility(View.GONE);
                    errorText.setText("");

                    // Both passwords are sent as MD5 hex digests from CommonUtilities.md5Hex,
                    // never as the typed text.
                    final String cur_pass = CommonUtilities.md5Hex(cur_password);
                    final String new_pass = CommonUtilities.md5Hex(new_password);

                    // Disable save button
                    saveButton.setEnabled(false);

                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isDeviceCompatible()) {
                            new updtUserPassword(updatePasswordAction, token, userId, cur_pass, new_pass).execute();
                            // The static pendingLogout flag is cleared as soon as the request is
                            // launched, not when the reply arrives.
                            CommonUtilities.pendingLogout = false;
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            String dialogMsg = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(), dialogMsg, false);
                        }
                    } else {
                        String dialogMsg = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), dialogMsg, true);
                    }

                } else {
                    errorLayout.setVisibility(View.VISIBLE);
                    errorText.setText(getResources().getString(R.string.txt_password_requirement));
                }

            }
        });

        // The window background is made transparent after create, so only the layout's own
        // drawable shape is visible around the content.
        passwordDialog = builder.create();

        passwordDialog.getWindow().
                setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        passwordDialog.show();

        // This listener is attached after show. That works because the button is part of the
        // dialog's view and is only clicked later.
        editCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordDialog.dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requireLogin is called before the session details are read, so token, userId and
        // userType come from the stored login. Any key missing from the map gives null.
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        userType = user.get("usertype");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_user_profile_resident, container, false);

        toolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_title);

        toolbarIcon = (ImageButton) rootView.findViewById(R.id.toolbar_icon);
        // The toolbar icon is made invisible rather than gone, so it still takes up its space in
        // the toolbar.
        toolbarIcon.setVisibility(View.INVISIBLE);

        bindViews(rootView);

        setClickListeners();

        // The profile is requested only when a network is available and the device check passes.
        // Otherwise a message dialog is shown and the screen keeps the QR placeholder from
        // bindViews.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetUser(getUserAction, token, userId).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String dialogMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), dialogMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String dialogMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), dialogMsg, false);
        }

        return rootView;
    }

    /**
     * Returns a bitmap the same size as source, keeping only the pixels inside a circle centred on
     * the image with radius width/2. Integer division is used, so a 75x75 input gets centre
     * (37,37) and radius 37. For a non-square input the circle is sized by the width alone.
     */
    public Bitmap makeCircleBitmap(Bitmap source) {
        //this is the Bitmap we are going to return, it will be
        //the same size as the source Bitmap, but everything
        //outside the circle will be transparent
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());

        paint.setAntiAlias(true);

        //draw a fully transparent canvas (if the source image had
        //any transparent areas, we want them transparent here as well)
        canvas.drawARGB(0, 0, 0, 0);

        //draw the circle mask
        paint.setColor(0xff424242);
        // The mask color only needs to be opaque. SRC_IN keeps the source's color and uses the
        // mask only for alpha, so the grey never appears in the output.
        canvas.drawCircle(source.getWidth() / 2, source.getHeight() / 2, source.getWidth() / 2, paint);

        //This will essentially be a logical AND operation
        //of the source Bitmap and the circle
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, rect, rect, paint);

        return output;
    }


    /**
     * The edit and photo listeners read fields at click time, not when they are attached, so they
     * see whatever GetUser has loaded by then.
     */
    public void setClickListeners() {
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangePasswordDialog();
            }
        });
        editProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes the values loaded by GetUser to the edit screen. If the profile has not
                // loaded yet, every value in the bundle is null.
                Fragment fragment = new UserEditProfileFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("userName", name);
                bundle.putString("userEmail", email);
                bundle.putString("userMobile", mobile);
                bundle.putString("userGender", gender);
                bundle.putString("userPhoto", photo);
                bundle.putString("userNationality", nationality);
                bundle.putString("userIdLicense", identityNo);

                fragment.setArguments(bundle);
                // Replaces the container content with the edit screen, hides the view given by
                // CommonUtilities.screenOf, and records the step on the back stack under
                // "UserProfile" so the back button returns here.
                fragmentManager.beginTransaction()
                        .replace(R.id.frame_container, fragment)
                        .hide(CommonUtilities.screenOf(UserProfileResidentFragment.this))
                        .addToBackStack("UserProfile")
                        .commit();
            }
        });

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast works because every image shown here is set through setImageBitmap,
                // which wraps the bitmap in a BitmapDrawable.
                Bitmap icon = ((BitmapDrawable)photoView.getDrawable()).getBitmap();
                // Shows the current QR or avatar image full screen on a translucent theme. Back, a
                // tap outside or the close button dismisses it.
                final Dialog previewDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
                previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                previewDialog.setCancelable(true);
                previewDialog.setCanceledOnTouchOutside(true);
                previewDialog.setContentView(R.layout.dialog_image_preview);
                Button closeButton = (Button) previewDialog.findViewById(R.id.btnIvClose);
                ImageView previewImage = (ImageView) previewDialog.findViewById(R.id.iv_preview_image);
                previewImage.setImageBitmap(icon);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        previewDialog.dismiss();
                    }
                });
                previewDialog.show();
            }
        });
    }

    /**
     * Loads the user record. The loading layout is visible from onPreExecute until onPostExecute,
     * and the profile views are filled only when success is still true after parsing.
     */
    private class GetUser extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String userId;


        /**
         * Each task instance creates its own WebService client, but the request parameters are
         * taken from the fragment's shared requestParams.
         */
        WebService webService = new WebService();

        GetUser(String action, String token, String userId) {
            this.action = action;
            this.token = token;
            this.userId = userId;

        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Call API
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyUserId", userId);
            // invokeProjectService is called on the background thread. The map it returns must
            // hold a "success" entry, because toString is called on it directly.
            responseData = webService.invokeProjectService(requestParams);
            // Boolean.parseBoolean gives true only for the text "true", ignoring case, so any
            // other value, including "1", counts as failure.
            success = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            if (success) {
                try {
                    // Only the first object of the data array is read. An empty array throws
                    // JSONException, which leads to the catch below.
                    dataArray = new JSONArray(responseData.get("data").toString());
                    JSONObject dataObj = dataArray.getJSONObject(0);

                    name = dataObj.getString("Name");
                    mobile = dataObj.getString("Mobile");
                    telephone = dataObj.getString("Telephone");
                    email = dataObj.getString("Email");
                    gender = dataObj.getString("Sex");
                    nationality = dataObj.getString("Nationality");
                    identityNo = dataObj.getString("IdentityNo");
                    photo = dataObj.getString("Photo");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("UserProfileResidentFragment", "Fail to catch json data. ");
                    // Clearing success here makes onPostExecute skip the whole UI update, so a
                    // malformed reply leaves the screen as bindViews drew it.
                    success = false;
                }

            } else {
                Log.e("UserProfileResidentFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            loadingLayout.setVisibility(View.GONE);

            if (success) {
                // JSONObject.getString turns a JSON null into the text "null", so that literal is
                // treated the same as a missing or blank photo value.
                if (photo != null && !photo.equals("null") && !photo.trim().equals("")) {

                    // A stored photo is loaded by DownloadImageTask2, which also draws the QR code
                    // with the round photo on top. A placeholder from the app logo is drawn only
                    // in the branch below.
                    new DownloadImageTask2(photoView).execute(photo);

                } else {
                    Bitmap bitmapQRCode;

                    String contents = "R" + userId;

                    //Initializing QRCodeEncorder Object
                    QRCodeEncoder qrcodeEncoder = new QRCodeEncoder(contents, null,
                            "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500);

                    try {
                        //Getting the bitmap from encoder
                        bitmapQRCode = qrcodeEncoder.encodeAsBitmap();

                        // When there is no photo, the app logo is shrunk to 75x75, cropped to a
                        // circle and laid over the QR code through CommonUtilities.overlayBitmaps.
                        final Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.icn_pjh_logo);

                        Bitmap bitmapDecode = Bitmap.createScaledBitmap(logoBitmap, 160, 160, true);

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        logoBitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
                        Bitmap chaticon = Bitmap.createScaledBitmap(logoBitmap, 75, 75, true);
                        final Bitmap avatarChatIcon = makeCircleBitmap(chaticon);

                        avatarBitmap = CommonUtilities.overlayBitmaps(bitmapQRCode, avatarChatIcon);
                        photoView.setImageBitmap(avatarBitmap);

                    } catch (WriterException e) {
                        e.printStackTrace();
                    }
                }

                nameView.setText(name);

                // Any gender value other than M or F, in either case, hides the gender icon
                // entirely instead of showing a default.
                if (gender.equalsIgnoreCase("M")){
                    genderView.setImageResource(R.drawable.icon_gender_male);
                }else if (gender.equalsIgnoreCase("F")){
                    genderView.setImageResource(R.drawable.icon_gender_female);
                }else{
                    genderView.setVisibility(View.GONE);
                }

                emailView.setText(email);
                mobileView.setText(mobile);
                nationalityView.setText(nationality);
                idLicenseView.setText(identityNo);

            }
        }
    }

    /**
     * Fetches the profile photo and shows it over the user's QR code. When the photo cannot be
     * loaded, a default picture chosen by user type and gender is used instead. The result goes to
     * the ImageView given to the constructor, or to photoView in the fallback branch.
     */
    public class DownloadImageTask2 extends AsyncTask<String, Void, Bitmap> {
        Bitmap photoBitmap = null;

        ImageView imageView;

        public DownloadImageTask2(ImageView imageView) {
            this.imageView = imageView;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];

            // The image is cached in memory and on disk, and EXIF orientation is taken into
            // account, so the photo is rotated the way it was taken.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();

            ImageLoader loader = ImageLoader.getInstance();

            // loadImageSync blocks until the image is ready, which is acceptable here because
            // doInBackground runs off the UI thread.
            photoBitmap = loader.loadImageSync(urldisplay, options);


            return photoBitmap;
        }

        protected void onPostExecute(Bitmap result) {
            Bitmap finalBitmapImage = null;


            // photoBitmap holds the same bitmap that doInBackground returned as result, so
            // checking the field is the same as checking result.
            if (photoBitmap != null) //If photo exist
            {
                Bitmap bitmapDecode = Bitmap.createScaledBitmap(photoBitmap, 160, 160, true);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                photoBitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
                // The photo is shrunk to 75x75 before being made round. This keeps the avatar
                // small against the 500-pixel QR code, so only the centre of the code is covered.
                Bitmap chaticon = Bitmap.createScaledBitmap(photoBitmap, 75, 75, true);

                Bitmap profileBitmap = makeCircleBitmap(chaticon);
                // Without a QR code the round photo alone is shown
                finalBitmapImage = profileBitmap;

                Bitmap bitmapQRCode;

                String contents = "R" + userId;

                //Initializing QRCodeEncorder Object
                QRCodeEncoder qrcodeEncoder = new QRCodeEncoder(contents, null,
                        "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500);

                try {
                    //Getting the bitmap from encoder
                    bitmapQRCode = qrcodeEncoder.encodeAsBitmap();
                    final Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.img_qr_logo);

                    finalBitmapImage = profileBitmap != null ? CommonUtilities.overlayBitmaps(bitmapQRCode, profileBitmap) : CommonUtilities.overlayBitmaps(bitmapQRCode, logoBitmap);
                } catch (WriterException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.d("UserProfileResidentFragment", "Error :" + e.getMessage());
                }

                // avatarBitmap and the displayed image stay in step. If QR encoding threw, both
                // get the round photo alone.
                avatarBitmap = finalBitmapImage;

                imageView.setImageBitmap(finalBitmapImage);


            } else {
                String contents = "R" + userId;

                //Initializing QRCodeEncorder Object
                QRCodeEncoder qrcodeEncoder = new QRCodeEncoder(contents, null,
                        "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500);
                try {
                    //Getting the bitmap from encoder
                    Bitmap bitmapQRCode = qrcodeEncoder.encodeAsBitmap();

                    Bitmap logoBitmap = null;
                    try {

                        // userType comes from the session, and its value is matched exactly, with
                        // case mattering. A visitor gets the visitor picture for their gender,
                        // falling back to male. SECGUARDHS and SECGUARD get the security logo
                        // whatever their gender. Any other type gets the user picture for their
                        // gender, also falling back to male. For example, a SECGUARD user with
                        // gender F gets the security logo.
                        if (userType.equals("visitor")){

                            if (gender.equalsIgnoreCase("M")){
                                logoBitmap = BitmapFactory.decodeResource(getResources(),
                                        R.drawable.default_photo_male_visitor);
                            }else if (gender.equalsIgnoreCase("F")) {
                                logoBitmap = BitmapFactory.decodeResource(getResources(),
                                        R.drawable.default_photo_female_visitor);
                            } else{
                                logoBitmap = BitmapFactory.decodeResource(getResources(),
                                        R.drawable.default_photo_male_visitor);
                            }
                        }else if (userType.equals("SECGUARDHS") || userType.equals("SECGUARD")){
                            logoBitmap = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.default_security_logo);
                        }else{

                            if (gender.equalsIgnoreCase("M")) {
                                logoBitmap = BitmapFactory.decodeResource(getResources(),
                                        R.drawable.default_photo_male_user);
                            }else if(gender.equalsIgnoreCase("F")){
                                logoBitmap = BitmapFactory.decodeResource(getResources(),
                                        R.drawable.default_photo_female_user);
                            }else{
                                logoBitmap = BitmapFactory.decodeResource(getResources(),
                                        R.drawable.default_photo_male_user);
                            }
                        }

                    } catch (Exception e) {
                        Log.e("UserProfileResidentFragment", "Error :" + e.getMessage());
                    }

                    // The chosen default picture goes through the same steps as a real photo:
                    // scaled to 75x75, cropped to a circle and laid over the QR code.
                    Bitmap bitmapDecode = Bitmap.createScaledBitmap(logoBitmap, 160, 160, true);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    logoBitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
                    Bitmap chaticon = Bitmap.createScaledBitmap(logoBitmap, 75, 75, true);
                    Bitmap avatarChatIcon = makeCircleBitmap(chaticon);

                    avatarBitmap = CommonUtilities.overlayBitmaps(bitmapQRCode, avatarChatIcon);
                    photoView.setImageBitmap(avatarBitmap);

                } catch (WriterException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the hashed current and new passwords for this user. A blocking progress dialog is
     * shown from onPreExecute until onPostExecute.
     */
    private class updtUserPassword extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String userId;
        private final String currentPassword;
        private final String newPassword;


        WebService webService = new WebService();

        updtUserPassword(String action, String token, String userId, String currentPassword, String newPassword) {
            this.action = action;
            this.token = token;
            this.userId = userId;
            this.currentPassword = currentPassword;
            this.newPassword = newPassword;

        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Call API
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyUserId", userId);
            // The values stored here are the MD5 hex digests computed in the save listener, not
            // the typed text.
            requestParams.put("sPassword", currentPassword);
            requestParams.put("sNewPassword", newPassword);
            responseData = webService.invokeProjectService(requestParams);
            // As in GetUser, only the text "true" counts as success. On failure the reply must
            // carry an "error" entry, which onPostExecute shows.
            success = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            AlertDialog alertDialog;

            // Either way the result dialog cannot be cancelled, so the user must press OK. On
            // success OK cancels the change-password dialog. On failure the password dialog stays
            // open and OK re-enables its save button so the user can try again.
            if (success) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getResources().getString(R.string.txt_password_changed_success)).setCancelable(false).setPositiveButton(getResources().getString(R.string.txt_action_ok),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                passwordDialog.cancel();
                            }
                        });
                alertDialog = builder.create();

            } else {

                // The server's error text is shown exactly as returned, with no local wording
                // added.
                final String errMessage = responseData.get("error").toString();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(errMessage).setCancelable(false).setPositiveButton(getResources().getString(R.string.txt_action_ok),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                // Enable save button
                                saveButton.setEnabled(true);
                            }
                        });
                alertDialog = builder.create();

            }

            alertDialog.show();

        }
    }
}
