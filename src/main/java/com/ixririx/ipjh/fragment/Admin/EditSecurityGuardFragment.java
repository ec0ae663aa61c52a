/*
 * Shows a form pre-filled from a SecurityGuard passed in the fragment arguments, lets an admin
 * edit its fields and photo, and posts the changes to a web service. onCreate reads the session
 * token and the guard, and onCreateView binds the views, wires the listeners and fills the fields,
 * in that order. The photo comes from the camera or the gallery after a runtime-permission flow.
 * That flow uses request codes 100 and 102 for permission prompts, 101 and 103 for the app
 * settings screen, and 1 and 2 for image results, handled in onRequestPermissionsResult,
 * onActivityResult and onResume. Save validates the form, prefixes the mobile number with the
 * picked country code and starts an AsyncTask; on success a dialog clears the back stack and opens
 * the company info tabs.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.CCP.CountryCodePicker;
import com.ixririx.ipjh.SearchableSpinner.SearchableSpinner;
import com.ixririx.ipjh.Tab_PageViewer.TabSecurityCompanyInfoFragment;
import com.ixririx.ipjh.bean.Country;
import com.ixririx.ipjh.entity.SecurityGuard;
import com.ixririx.ipjh.helper.DatabaseHandler;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DownloadProfilePhoto;
import com.ixririx.ipjh.utils.ExifUtils;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import com.loopj.android.http.RequestParams;

public class EditSecurityGuardFragment extends Fragment
{
    private ImageButton backButton;
    /**
     * Kept as a field so the OK button listener, attached after the dialog is created, can dismiss
     * it.
     */
    private AlertDialog optionDialog;

    private LinearLayout contentLayout;
    private ScrollView scrollView;
    private ImageView photoView;
    private ImageView cameraIconView;
    private ProgressBar progressBar;
    private TextInputLayout nameLayout;
    private TextInputLayout positionLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout idNoLayout;
    private TextInputLayout workingPermitLayout;
    private EditText nameEdit;
    private EditText positionEdit;
    private EditText mobileEdit;
    private EditText emailEdit;
    private EditText idNoEdit;
    private EditText workingPermitEdit;
    private Spinner genderSpinner;
    private SearchableSpinner nationalitySpinner;
    private CountryCodePicker countryCodePicker;
    private Button saveButton;
    private SessionManager sessionManager;

    /**
     * Private preferences keyed by permission name, holding true once the permission flow has run
     * for that permission without a grant. shouldShowRequestPermissionRationale returns false both
     * before the first request and after a "don't ask again" denial, and this flag is what tells
     * those two cases apart.
     */
    private SharedPreferences permissionPrefs;

    /**
     * Sent as sAction in every update request built by UpdtSecurityGuard2Task.
     */
    private String actionName = "updtSecurityGuard2";
    /**
     * Token, user id and user type are filled from the session in onCreate; only the token is
     * passed on to the update request.
     */
    private String token = "";
    private String userId = "";
    private String userType = "";
    /**
     * Absolute path of the last image taken or picked. An empty string means no photo is attached,
     * which doInBackground checks before adding the photo1 part.
     */
    private String photoPath = "";
    /**
     * Set by takePhoto to a 14-digit yyyyMMddHHmmss stamp. It names the capture file
     * img_<stamp>.jpg, and both launchImageSource(1) and the request-code-1 result rebuild that
     * same name from it, so takePhoto must run before either.
     */
    private String photoTimestamp = "";

    /**
     * One instance lives as long as the fragment and is reused by every save. Each put replaces
     * the value already held under that key.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Filled in setupGenderSpinner; index 0 is male and index 1 is female, matching the "M"/"F"
     * mapping in the spinner listener.
     */
    private String[] genderOptions = null;
    /**
     * Read from the "securityGuardObj" argument. populateFields, both spinner setups and the save
     * handler dereference it, so the fragment needs that argument.
     */
    private SecurityGuard securityGuard;
    private String nameValue = "";
    private String positionValue = "";
    /**
     * Unlike the other values, this one is set only by the gender spinner listener and is not
     * re-read when Save is pressed.
     */
    private String genderValue = "";
    private String mobileValue = "";
    private String emailValue = "";
    private String nationalityValue = "";
    private String idNoValue = "";
    private String workingPermitValue = "";

    //  For checking if it that has come back from the settings screen or not
    private boolean awaitingSettingsReturn = false;
    /**
     * Index 0 is the camera permission and index 1 is storage. The code refers to them by index
     * throughout, so their order must stay as it is.
     */
    String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Both fields are written by doInBackground on the worker thread and read by onPostExecute on
     * the main thread.
     */
    HashMap<String, Object> responseMap;
    Boolean responseSuccess;

    public EditSecurityGuardFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Opens the preferences that record which permissions have already been asked for.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Checked before the user details are read, so the token and ids below come from a
        // logged-in session.
        sessionManager.requireLogin();

        HashMap<String, String> userPrefs = sessionManager.getUserDetails();// get user data from session
        token = userPrefs.get("token");
        userId = userPrefs.get("userid");
        userType = userPrefs.get("usertype");

        Bundle bundle = this.getArguments();
        if (bundle != null)
        {
            // The guard object arrives serialized in the arguments and is cast back here.
            securityGuard = (SecurityGuard) bundle.getSerializable("securityGuardObj");
            Log.d("EditSecurityGuardFragment", "bundle: " + bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_security_user_profile, container, false);

        // The order matters: setupListeners and populateFields both use fields that only bindViews
        // assigns.
        bindViews(view);
        setupListeners();
        populateFields();
        return view;
    }

    public void hideKeyboard(View view) // method to hide keyboard
    {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void popBackStack()
    {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Does nothing when the back stack is empty.
        if (fm.getBackStackEntryCount() > 0)
        {
            FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(0);
            // Popping inclusively from the id of entry 0 removes every entry, leaving only the
            // base content.
            fm.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void bindViews(View view)
    {
        contentLayout = view.findViewById(R.id.ll_security);
        scrollView = view.findViewById(R.id.sv_security);
        backButton = view.findViewById(R.id.img_navigate_back);
        photoView = view.findViewById(R.id.img_photo);
        cameraIconView = view.findViewById(R.id.camera_icon);
        progressBar = view.findViewById(R.id.pBar);
        nameLayout = view.findViewById(R.id.til_name);
        positionLayout = view.findViewById(R.id.til_position);
        emailLayout = view.findViewById(R.id.til_email);
        idNoLayout = view.findViewById(R.id.til_id_no);
        workingPermitLayout = view.findViewById(R.id.til_working_permit);
        nameEdit = view.findViewById(R.id.edt_name);
        positionEdit = view.findViewById(R.id.edt_position);
        mobileEdit = view.findViewById(R.id.edt_mobile);
        emailEdit = view.findViewById(R.id.edt_email);
        idNoEdit = view.findViewById(R.id.edt_id_no);
        workingPermitEdit = view.findViewById(R.id.edt_working_permit);
        countryCodePicker = view.findViewById(R.id.ccp);
        genderSpinner = view.findViewById(R.id.spin_gender);
        nationalitySpinner = view.findViewById(R.id.spin_nationality);
        saveButton = view.findViewById(R.id.btn_save);

        // Each floating hint shows its label string in upper case.
        nameLayout.setHint(getResources().getString(R.string.txt_name).toUpperCase());
        positionLayout.setHint(getResources().getString(R.string.txt_position).toUpperCase());
        emailLayout.setHint(getResources().getString(R.string.txt_email).toUpperCase());
        idNoLayout.setHint(getResources().getString(R.string.txt_id_no).toUpperCase());
        workingPermitLayout.setHint(getResources().getString(R.string.txt_working_permit).toUpperCase());

        // The AllCaps filter upper-cases typed characters and also the text set in populateFields.
        idNoEdit.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
    }

    private void populateFields()
    {
        final String loading = getResources().getString(R.string.loading_progress);
        // The loading dialog is closed by the one-second timer at the end of this method, not when
        // the photo download finishes.
        CommonUtilities.showLoadingDialog(getActivity(), loading);

        nameEdit.setText(securityGuard.getName());
        emailEdit.setText(securityGuard.getEmail(true));

        // When the stored number carries a "+", the picker is registered with the mobile field and
        // given the full number. This lets it select the matching country, so the field holds the
        // local part. Otherwise the number is shown as stored and the picker keeps its default
        // country.
        if (securityGuard.getMobile(true).contains("+"))
        {
            countryCodePicker.registerCarrierNumberEditText(mobileEdit);

            mobileEdit.setText(securityGuard.getMobile(true));
            countryCodePicker.setFullNumber(mobileEdit.getText().toString());
        }
        else
        {
            mobileEdit.setText(securityGuard.getMobile(true));
        }

        positionEdit.setText(securityGuard.getPosition());
        workingPermitEdit.setText(securityGuard.getPermitNo(true));
        idNoEdit.setText(securityGuard.getPassportNo(true));
        // Loads the guard's photo into photoView, passing the progress bar and camera icon along.
        // It runs as its own task, apart from the loading dialog.
        new DownloadProfilePhoto(securityGuard.getPhotoUrl(),securityGuard.getGender(),progressBar,photoView,cameraIconView,"SECGUARD").execute();

        // Both spinners read from securityGuard, so they are set up after its text fields are
        // filled.
        setupGenderSpinner();

        setupNationalitySpinner();

        // The Handler posts to the main thread. The progress dialog is dismissed after a fixed
        // 1000 ms, whether or not the spinners or the photo are ready.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                CommonUtilities.dismissProgressDialog();
            }
        }, 1000);
    }

    public static boolean isValidEmail(CharSequence target)
    {
        if (TextUtils.isEmpty(target))
        {
            return false;
        }
        else
        {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Starts the image source after permission has been granted. Type 1 opens the camera and type
     * 2 opens the gallery, using the same request codes that onActivityResult handles. Any other
     * value returns without setting either flag.
     */
    private void launchImageSource(int type)
    {
        if (type == 1) //  Open Camera
        {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Rebuilds the file name from photoTimestamp, so the camera writes to the file that
            // takePhoto named and that the request-code-1 result searches for.
            File f = new File(android.os.Environment.getExternalStorageDirectory(), "img_" + photoTimestamp + ".jpg");
            // The camera app gets a FileProvider content URI for the target file rather than a raw
            // file path.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", f));

            startActivityForResult(intent, 1);
            // The camera path sets isMenuLoaded as well; the gallery path sets only isModuleLoaded
            // below.
            CommonUtilities.isMenuLoaded = true;
        }
        else if (type == 2) //  Open Gallery
        {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2);
        }
        else
        {
            return;
        }
        CommonUtilities.isModuleLoaded = true;
    }

    private void showPhotoSourceDialog()
    {
        // The listener compares the clicked label with the resource strings instead of using the
        // index. If two labels were identical, the first matching branch would run.
        final CharSequence[] options =
        {
            getResources().getString(R.string.txt_take_photo),
            getResources().getString(R.string.txt_choose_from_gallery),
            getResources().getString(R.string.txt_action_cancel),
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));

        builder.setItems(options, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Photo selection is routed through takePhoto and pickFromGallery so the
                // permission checks run before any activity is launched.
                if (options[which].equals(getResources().getString(R.string.txt_take_photo)))
                {
                    takePhoto();
                }
                else if (options[which].equals(getResources().getString(R.string.txt_choose_from_gallery)))
                {
                    pickFromGallery();
                }
                else if (options[which].equals(getResources().getString(R.string.txt_action_cancel)))
                {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Starts the update only when both CommonUtilities checks pass. The task shows its own loading
     * dialog in onPreExecute. If either check fails, any open progress dialog is dismissed and a
     * message dialog explains the failure instead.
     */
    private void submitUpdate(String securityGuardId, String name, String gender, String workingPermitNo, String mobile, String email, String nationality, String idNo, String position, String photoFilePath)
    {
        if (CommonUtilities.isNetworkAvailable(getActivity()))
        {
            if (CommonUtilities.isDeviceCompatible())
            {
                new UpdtSecurityGuard2Task(actionName, token, securityGuardId, name, gender, workingPermitNo, mobile, email, nationality, idNo, position, photoFilePath).execute();
                // Clears the shared pendingLogout flag once the request has been started.
                CommonUtilities.pendingLogout = false;
            }
            else
            {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        }
        else
        {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    private void showSuccessDialog()
    {
        // Inflated with a null parent because the AlertDialog supplies the window that hosts it.
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        final ImageView image = (ImageView) dialogView.findViewById(R.id.img_icon);
        final Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        final TextView text = (TextView) dialogView.findViewById(R.id.tv_msg);
        final LinearLayout rLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        // The rounded dialog and button backgrounds are applied only on API 21 and above; older
        // devices keep the layout defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            rLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // Setting the icon or message is wrapped so that a failure is only logged and the dialog
        // still opens.
        try
        {
            image.setImageResource(R.drawable.dialog_icon_thick);
            text.setText(getResources().getString(R.string.txt_security_guard_updated_successfully_msg));
        }
        catch (Exception ex)
        {
            Log.e("EditSecurityGuardFragment", "" + ex.getMessage());
        }

        optionDialog = builder.create();
        // A transparent window background lets the layout's own background give the dialog its
        // shape.
        optionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        optionDialog.show();

        // Attached after show() is fine, because the listener is only looked up when the button is
        // clicked.
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                optionDialog.dismiss();
                // The back stack is cleared first, so the new tab fragment becomes the only
                // back-stack entry after this commit.
                popBackStack();
                Bundle args = new Bundle();
                // The tab fragment reads the "PERVIOUS_TAB" key with the spelling used here, so
                // the key must keep that spelling.
                args.putInt("PERVIOUS_TAB", 2);
                Fragment fragment = new TabSecurityCompanyInfoFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragment.setArguments(args);
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack("EditSecurityGuardFragment").commit();
            }
        });
    }

    /**
     * Builds the capture intent and file name first, so photoTimestamp is set even when the
     * permission flow runs instead. A later launchImageSource(1) can then reuse that name. The
     * camera opens at once only when both camera and storage are granted.
     */
    public void takePhoto()
    {
        final int CAMERA_CAPTURE = 1;
        //use standard intent to capture an image

        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        photoTimestamp = dateFormat.format(Calendar.getInstance().getTimeInMillis());
        File f = new File(android.os.Environment.getExternalStorageDirectory(), "img_" + photoTimestamp + ".jpg");
        // The content URI comes from FileProvider so the external camera app can write into the
        // file.
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", f));

        // Both permissions are required because the camera writes its image to external storage.
        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED)
        {
            //we can capture the image
            startActivityForResult(captureIntent, CAMERA_CAPTURE);
            CommonUtilities.isMenuLoaded = true;
            CommonUtilities.isModuleLoaded = true;
        }
        else
        {
            AlertDialog.Builder alertDialog;
            // some permissions aren't granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1]))
            {
                alertDialog = new AlertDialog.Builder(getActivity());
                TextView customTitle = new TextView(getActivity());
                customTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                customTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                customTitle.setTypeface(null, Typeface.BOLD);
                customTitle.setTextSize( 18);
                customTitle.setPadding(60, 50, 0, 0);
                alertDialog.setCustomTitle(customTitle);
                // Can show "EXTRA" Rationale for Multiple Permissions
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) &&
                        ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1]))
                {
                    // If neither permission is checked to not display again
                    alertDialog.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH" +
                            "<br/><b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone" +
                            " and its SD card."));
                    alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                            // The ALLOW buttons in all three branches re-request both permissions
                            // under code 100, even when only one is described.
                            requestPermissions(permissions, 100);
                        }
                    });
                    alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                            Toast.makeText(getActivity(),
                                    "You denied camera and storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialog.show();
                }
                else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]))
                {
                    alertDialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone" +
                            " and its SD card."));
                    alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                            requestPermissions(permissions, 100);
                        }
                    });
                    alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                            Toast.makeText(getActivity(),
                                    "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialog.show();
                }
                else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1]))
                {
                    alertDialog.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH" +
                            "<br/>"));
                    alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                            requestPermissions(permissions, 100);
                        }
                    });
                    alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                            Toast.makeText(getActivity(),
                                    "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialog.show();
                }
            }
            else
            {
                // No rationale is due here. If the flag for the camera is still false, this is
                // taken as the first request and the system prompt is shown directly.
                if (!permissionPrefs.getBoolean(permissions[0], false))
                {
                    // Directly request for required permissions, without explanation
                    requestPermissions(permissions, 100);
                }
                else
                {
                    //Previously Permission Request was cancelled with 'Don't Ask Again',
                    // Redirect to Settings after showing Information about why you need the permission
                    alertDialog = new AlertDialog.Builder(getActivity());
                    TextView customTitle = new TextView(getActivity());
                    customTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    customTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                    customTitle.setTypeface(null, Typeface.BOLD);
                    customTitle.setTextSize( 18);
                    customTitle.setPadding(60, 50, 0, 0);
                    alertDialog.setCustomTitle(customTitle);
                    alertDialog.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH" +
                            "<br/><b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone" +
                            " and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                    alertDialog.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                            //  For checking if it that has come back from the settings screen or not
                            awaitingSettingsReturn = true;
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // Request code 101 is handled in onActivityResult on the path where
                            // the result is not RESULT_OK, which is how the settings screen
                            // usually returns.
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                        }
                    });

                    alertDialog.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialog.show();
                }
            }
            // Written on every non-granted path, including the first direct request. The next time
            // neither rationale applies, the settings dialog is shown instead of the system
            // prompt.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    /**
     * Mirrors takePhoto for the gallery, but only the storage permission is needed. It uses code
     * 102 for the system prompt, 103 for the settings screen and permissions[1] as the preference
     * key.
     */
    public void pickFromGallery()
    {
        final int PICKFILE_REQUEST_CODE = 2;

        //use standard intent to capture an image
        Intent captureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        AlertDialog.Builder alertDialog;

        if (ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED)
        {
            //we can attach the image
            startActivityForResult(captureIntent, PICKFILE_REQUEST_CODE);
            CommonUtilities.isModuleLoaded = true;
        }
        else
        {
            // some permissions aren't granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1]))
            {
                alertDialog = new AlertDialog.Builder(getActivity());
                TextView customTitle = new TextView(getActivity());
                customTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                customTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                customTitle.setTypeface(null, Typeface.BOLD);
                customTitle.setTextSize( 18);
                customTitle.setPadding(60, 50, 0, 0);
                alertDialog.setCustomTitle(customTitle);
                alertDialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone" +
                        " and its SD card."));
                alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                        // Only storage is requested here. The result arrives under code 102, and a
                        // grant there opens the gallery.
                        requestPermissions(new String[]
                                        {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                102);
                    }
                });
                alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                        Toast.makeText(getActivity(),
                                "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialog.show();
            }
            else
            {
                if (!permissionPrefs.getBoolean(permissions[1], false))
                {
                    // Directly request for required permissions, without explanation
                    requestPermissions(new String[]
                                    {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                            102);
                }
                else
                {
                    //Previously Permission Request was cancelled with 'Don't Ask Again',
                    // Redirect to Settings after showing Information about why you need the permission
                    alertDialog = new AlertDialog.Builder(getActivity());
                    TextView customTitle = new TextView(getActivity());
                    customTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    customTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                    customTitle.setTypeface(null, Typeface.BOLD);
                    customTitle.setTextSize( 18);
                    customTitle.setPadding(60, 50, 0, 0);
                    alertDialog.setCustomTitle(customTitle);
                    alertDialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone" +
                            " and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                    alertDialog.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // No return flag is set on this path, so only onActivityResult with
                            // code 103 re-checks the permission and opens the gallery.
                            startActivityForResult(intent, 103);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                        }
                    });

                    alertDialog.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialog.show();
                }
            }
            // Marks storage as already asked, so a later attempt without a rationale goes to the
            // settings dialog.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[1], true);
            editor.commit();
        }
    }

    /**
     * Builds the nationality list from a placeholder at index 0, the guard's current nationality
     * at index 1 if it has one, and then each stored country's code, or its name when the code is
     * blank. Duplicates are then removed, keeping the first occurrence. For example, a current
     * "AA" with countries AA and BB gives [placeholder, AA, AA, BB], which becomes [placeholder,
     * AA, BB].
     */
    public void setupNationalitySpinner()
    {
        DatabaseHandler dbHandler = new DatabaseHandler(getActivity());
        List<Country> countryList = dbHandler.getCountries();

        List<String> countries = new ArrayList<>();
        countries.add(getResources().getString(R.string.txt_select_nationality));

        //  Add Current Nationality
        if (!securityGuard.getNationality(true).isEmpty() && !securityGuard.getNationality(true).equalsIgnoreCase("null"))
        {
            countries.add(securityGuard.getNationality(true));
        }
        for (Country data : countryList)
        {
            String code = (data.getCode());
            String name = (data.getName());
            // A code made only of whitespace falls back to the country name.
            if (code.trim().equals(""))
            {
                countries.add(name);
            }
            else
            {
                countries.add(code);
            }
        }

        // The pairwise comparison keeps the earliest copy of each string, which keeps the current
        // nationality at index 1. Matching is exact and case-sensitive, so "aa" and "AA" both
        // stay.
        for (int i = 0; i < countries.size(); i++)
        {
            for (int j = i + 1; j < countries.size(); j++)
            {
                if (countries.get(i).equals(countries.get(j)))
                {
                    countries.remove(j);
                    // Stepping j back after a removal makes the element that shifted into slot j
                    // get compared as well.
                    j--;
                }
            }
        }

        // Only resizes the text of the shown item. The selected view can be null, which the check
        // below guards against.
        nationalitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                TextView view = (TextView) selectedItemView;
                float fontSize = getResources().getDimension(R.dimen.common_font_size);
                if (view != null)
                {
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item,
                countries)
        {

            // Row 0 is replaced by a zero-height view with visibility GONE, so the placeholder
            // cannot be picked from the drop-down but can still show as the closed spinner's
            // value.
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent)
            {
                View mView;
                if (position == 0)
                {
                    TextView tv = new TextView(getContext());
                    // Set the View visibility GONE
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                }
                else
                {
                    // A null convertView is passed so the hidden placeholder view is never
                    // recycled into a visible row.
                    mView = super.getDropDownView(position, null, parent);
                }


                // Set scroll bar is false
                parent.setVerticalScrollBarEnabled(false);

                return mView;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nationalitySpinner.setAdapter(adapter);

        nationalitySpinner.setTitle(getResources().getString(R.string.txt_nationality));

        // Index 1 is the current nationality, because it was inserted there and the de-duplication
        // keeps first occurrences.
        if (!securityGuard.getNationality(true).isEmpty() && !securityGuard.getNationality(true).equalsIgnoreCase("null"))
        {
            nationalitySpinner.setSelection(1);
        }
    }

    /**
     * Code 100 covers the camera flow and code 102 the gallery flow. Other codes are not handled
     * here; the settings codes 101 and 103 come back through onActivityResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean allowed = false;

        AlertDialog.Builder alertDialog;
        switch (requestCode)
        {
            case 100:
                // An empty result array, which the system delivers when the request is
                // interrupted, leaves allowed false. Otherwise every result must be granted:
                // [GRANTED, DENIED] ends false.
                allowed = grantResults.length > 0;
                for (int res : grantResults)
                {
                    // can be call action only if ALL PERMISSIONS ARE GRANTED
                    allowed = allowed && (res == PackageManager.PERMISSION_GRANTED);
                }

                if (allowed)
                {

                    launchImageSource(1);
                }
                else
                {

                    // we will give warning to user that they haven't granted permissions.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA))
                    {
                        alertDialog = new AlertDialog.Builder(getActivity());
                        TextView customTitle = new TextView(getActivity());
                        customTitle.setText(getResources().getString(R.string.txt_allow_ipjh_camera));
                        customTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                        customTitle.setTypeface(null, Typeface.BOLD);
                        customTitle.setTextSize( 18);
                        customTitle.setPadding(60, 50, 0, 0);
                        alertDialog.setCustomTitle(customTitle);
                        alertDialog.setMessage("This lets you use your camera inside of i-PjH");
                        alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.cancel();
                                // Re-requests only the camera under code 100. With a single
                                // result, a grant of that one result is enough for the check above
                                // to open the camera.
                                requestPermissions(new String[]
                                                {
                                                        Manifest.permission.CAMERA
                                                },
                                        100);
                            }
                        });
                        alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.cancel();
                                Toast.makeText(getActivity(),
                                        "You denied camera access", Toast.LENGTH_SHORT).show();
                            }
                        });
                        alertDialog.show();
                    }
                    else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        alertDialog = new AlertDialog.Builder(getActivity());
                        TextView customTitle = new TextView(getActivity());
                        customTitle.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                        customTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                        customTitle.setTypeface(null, Typeface.BOLD);
                        customTitle.setTextSize( 18);
                        customTitle.setPadding(60, 50, 0, 0);
                        alertDialog.setCustomTitle(customTitle);
                        alertDialog.setMessage("This lets i-PjH store and access information like photos on your phone and its SD card.");
                        alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.cancel();
                                // The storage re-request is sent under code 102, whose grant leads
                                // to launchImageSource(2), the gallery.
                                requestPermissions(new String[]
                                                {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                        102);
                            }
                        });
                        alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.cancel();
                                Toast.makeText(getActivity(),
                                        "You denied storage access", Toast.LENGTH_SHORT).show();
                            }
                        });
                        alertDialog.show();
                    }
                    else
                    {
                        Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case 102:
                // Only the first result is checked, since the gallery flow requests storage alone.
                allowed = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (allowed)
                {
                    launchImageSource(2);
                }
                else
                {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        alertDialog = new AlertDialog.Builder(getActivity());
                        TextView customTitle = new TextView(getActivity());
                        customTitle.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                        customTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                        customTitle.setTypeface(null, Typeface.BOLD);
                        customTitle.setTextSize( 18);
                        customTitle.setPadding(60, 50, 0, 0);
                        alertDialog.setCustomTitle(customTitle);
                        alertDialog.setMessage("This lets i-PjH store and access information like photos on your phone and its SD card.");
                        alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.cancel();
                                requestPermissions(new String[]
                                                {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                        102);
                            }
                        });
                        alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.cancel();
                                Toast.makeText(getActivity(),
                                        "You denied storage access", Toast.LENGTH_SHORT).show();
                            }
                        });
                        alertDialog.show();
                    }
                    else
                    {
                        Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    /**
     * Each touch listener returns false so the touch still reaches the layout and scroll view,
     * while the keyboard is hidden when the touched container holds focus. The focus listeners
     * hide it whenever a field or button loses focus.
     */
    public void setupListeners()
    {
        contentLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (v.hasFocus())
                {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (v.hasFocus())
                {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        backButton.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    hideKeyboard(v);
                }
            }
        });

        photoView.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    hideKeyboard(v);
                }
            }
        });

        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    hideKeyboard(v);
                }
            }
        });

        positionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    hideKeyboard(v);
                }
            }
        });

        mobileEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    hideKeyboard(v);
                }
            }
        });

        emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    hideKeyboard(v);
                }
            }
        });

        idNoEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    hideKeyboard(v);
                }
            }
        });

        workingPermitEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    hideKeyboard(v);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Pops only the top entry, unlike the private popBackStack helper, which clears
                // the whole stack.
                fragmentManager.popBackStack();
            }
        });

        photoView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPhotoSourceDialog();
            }
        });

        // Reads all field values, checks name, position and email in that order, builds the full
        // mobile number and clears the nationality placeholder. Only when no check fails does it
        // call submitUpdate.
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard(v);
                boolean cancel = false;
                View focusView = null;

                nameValue = nameEdit.getText().toString();
                emailValue = emailEdit.getText().toString();
                mobileValue = mobileEdit.getText().toString();
                positionValue = positionEdit.getText().toString();
                idNoValue = idNoEdit.getText().toString();
                workingPermitValue = workingPermitEdit.getText().toString();
                // Returns the placeholder string when nothing was chosen, which is cleared further
                // down.
                nationalityValue = nationalitySpinner.getSelectedItem().toString();

                // The else-if chain flags only the first failing field. Mobile, ID number and
                // permit number may be left empty.
                if (TextUtils.isEmpty(nameValue))
                {
                    nameEdit.setError(getString(R.string.txt_please_fill_in) + " " + getString(R.string.txt_name).toLowerCase());
                    focusView = nameEdit;
                    cancel = true;
                }
                else if (TextUtils.isEmpty(positionValue))
                {
                    positionEdit.setError(getString(R.string.txt_please_fill_in) + " " + getString(R.string.txt_position).toLowerCase());
                    focusView = positionEdit;
                    cancel = true;
                }
                else if (!isValidEmail(emailValue))
                {
                    emailEdit.setError(getString(R.string.txt_invalid_email_address2));
                    focusView = emailEdit;
                    cancel = true;
                }

                // Only a non-empty number is prefixed. For example, "+44" and "7911123456" give
                // "+447911123456". This step runs even when validation failed, but its result is
                // discarded then.
                if(!TextUtils.isEmpty(mobileValue))
                {
                    // Process cc input
                    String cc = countryCodePicker.getSelectedCountryCodeWithPlus();
                    Log.d("EditSecurityGuardFragment", "cc: " + cc);
                    mobileValue = cc + mobileValue;
                }

                //  Null Strategy
                if(nationalityValue.equalsIgnoreCase(getResources().getString(R.string.txt_select_nationality)))
                {
                    nationalityValue = "";
                }

                if (cancel)
                {
                    // There was an error; don't attempt update and focus on the form field with the error.
                    focusView.requestFocus();
                }
                else
                {
                    // genderValue comes from the spinner listener, and photoPath stays empty
                    // unless an image was taken or picked.
                    submitUpdate(securityGuard.getSecurityGuardId(), nameValue, genderValue, workingPermitValue, mobileValue, emailValue, nationalityValue, idNoValue, positionValue, photoPath);
                }
            }
        });
    }

    /**
     * Runs after onActivityResult when returning from the settings screen. If the code-101 result
     * already found the permission and cleared the flag, this check is skipped, so the camera
     * opens once. Only the camera permission is checked here.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        //If it returns from Settings Screen
        if (awaitingSettingsReturn)
        {
            // The flag is cleared before the check, so a denied permission does not re-trigger the
            // camera on later resumes.
            awaitingSettingsReturn = false;
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED)
            {
                //Got Permission
                launchImageSource(1);
            }
        }
    }

    /**
     * Fills the two gender options and maps positions 0 and 1 to "M" and "F". It then selects the
     * guard's stored gender. An empty gender, or any value other than M or F, leaves the first
     * option selected.
     */
    public void setupGenderSpinner()
    {
        genderOptions = new String[2];
        genderOptions[0] = getResources().getString(R.string.txt_male);
        genderOptions[1] = getResources().getString(R.string.txt_female);

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                // The spinner's first child is the view showing the current selection, and its
                // text is resized to the shared font size.
                TextView view = (TextView) parentView.getChildAt(0);
                float fontSize = getResources().getDimension(R.dimen.common_font_size);
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

                // The spinner reports its selection through this listener, including the initial
                // one, which is how genderValue gets set before any save.
                switch (position)
                {
                    case 0:
                        genderValue = "M";
                        break;
                    case 1:
                        genderValue = "F";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
            }
        });

        //  Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, genderOptions)
        {
        };

        //  Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //  Apply the adapter to the spinner
        genderSpinner.setAdapter(adapter);

        if (!securityGuard.getGender().isEmpty())
        {
            if (securityGuard.getGender().equalsIgnoreCase("M"))
            {
                genderSpinner.setSelection(0);
            }
            else if (securityGuard.getGender().equalsIgnoreCase("F"))
            {
                genderSpinner.setSelection(1);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The activity reference is needed for the content resolver in the gallery branch.
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();

        //user is returning from capturing an image using the camera
        if (resultCode == getActivity().RESULT_OK)
        {
            if (requestCode == 1)
            {
                // Looks in the external storage root for img_<photoTimestamp>.jpg. If no file
                // matches, f still points at the directory, BitmapFactory gets no image from it,
                // and any exception in the block below is caught and only printed.
                File f = new File(android.os.Environment.getExternalStorageDirectory().toString());
                File[] files = f.listFiles();
                for (File temp : files != null ? files : new File[0])
                {
                    if (temp.getName().equals("img_" + photoTimestamp + ".jpg"))
                    {
                        f = temp;
                        break;
                    }
                }
                try
                {
                    Bitmap bm;
                    BitmapFactory.Options btmapOptions = new BitmapFactory.Options();

                    Bitmap camera_bm = BitmapFactory.decodeFile(f.getAbsolutePath(), btmapOptions);

                    Bitmap rotated_bm = ExifUtils.rotateIfRequired(f.getAbsolutePath(), camera_bm);

                    // The bitmap shown is scaled to 80% in each dimension, so 4000×3000 becomes
                    // 3200×2400. photoPath still points at the full-size file, and that file is
                    // what gets uploaded.
                    int width2 = (int) (rotated_bm.getWidth() * 0.8);// 80% of width
                    int height2 = (int) (rotated_bm.getHeight() * 0.8);// 80% of height

                    bm = Bitmap.createScaledBitmap(rotated_bm, width2, height2, true);

                    photoView.setImageBitmap(bm);
                    // photoPath is set only after the image has been decoded and shown, so a
                    // failed decode leaves the previous path in place.
                    photoPath = f.getAbsolutePath();
                    Log.d("EditSecurityGuardFragment", "path: " + photoPath);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else if (requestCode == 2)
            {
                try
                {
                    //data.getData returns the content URI for the selected Image
                    Uri selectedImage = data.getData();
                    String[] filePath = {MediaStore.Images.Media.DATA};
                    Cursor c = activity.getContentResolver().query(selectedImage, filePath, null, null, null);
                    c.moveToFirst();
                    int columnIndex = c.getColumnIndex(filePath[0]);
                    String galleryPath = c.getString(columnIndex);
                    c.close();
                    // Decoding reads from the resolved path rather than the URI, so the upload
                    // later has a real file to send.
                    Bitmap gallary_bm = BitmapFactory.decodeFile(galleryPath);

                    Bitmap rotated_bm = ExifUtils.rotateIfRequired(galleryPath, gallary_bm);

                    int width2 = (int) (rotated_bm.getWidth() * 0.8);// 80% of width
                    int height2 = (int) (rotated_bm.getHeight() * 0.8);// 80% of height

                    Bitmap bm = Bitmap.createScaledBitmap(rotated_bm, width2, height2, true);
                    photoPath = galleryPath;
                    Log.d("EditSecurityGuardFragment", "path gallery: " + photoPath);
                    photoView.setImageBitmap(bm);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        else if (requestCode == 101)
        {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED)
            {
                //Got Permission
                awaitingSettingsReturn = false;
                launchImageSource(1);
            }
        }
        else if (requestCode == 103)
        {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED)
            {
                //Got Permission
                launchImageSource(2);
            }
        }
    }

    /**
     * Holds a copy of every form value in final fields. onPreExecute shows the loading dialog on
     * the main thread, doInBackground fills the shared requestParams and calls the service
     * synchronously, and onPostExecute dismisses the dialog. The success dialog opens only when
     * the response reports success; otherwise nothing more is shown.
     */
    private class UpdtSecurityGuard2Task extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String securityGuardId;
        private final String name;
        private final String gender;
        private final String workingPermitNo;
        private final String mobile;
        private final String email;
        private final String nationality;
        private final String idNo;
        private final String position;
        private final String photoFilePath;

        UpdtSecurityGuard2Task(String action, String token, String securityGuardId, String name, String gender, String workingPermitNo, String mobile, String email, String nationality, String idNo, String position, String photoFilePath)
        {
            this.action = action;
            this.token = token;
            this.securityGuardId = securityGuardId;
            this.name = name;
            this.gender = gender;
            this.workingPermitNo = workingPermitNo;
            this.mobile = mobile;
            this.email = email;
            this.nationality = nationality;
            this.idNo = idNo;
            this.position = position;
            this.photoFilePath = photoFilePath;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            final String loading = getResources().getString(R.string.loading_progress);
            CommonUtilities.showLoadingDialog(getActivity(), loading);
        }

        @Override
        protected Void doInBackground(Void... arg)
        {
            requestParams.put("sRequestType", "POST");
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iSecurityGuardId", securityGuardId);
            requestParams.put("sName", name);
            requestParams.put("sGender", gender);
            requestParams.put("sPermitNo", workingPermitNo);
            requestParams.put("sMobile", mobile);
            requestParams.put("sEmail", email);
            requestParams.put("sNationality", nationality);
            requestParams.put("sPassportNo", idNo);
            requestParams.put("sPosition", position);
            // The photo1 part is added only when a path is present. A missing file is printed and
            // the request is still sent without the photo.
            if (!photoFilePath.equals(""))
            {
                try
                {
                    requestParams.put("photo1", new File(photoFilePath));
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
            }
            // Runs on the worker thread, so the blocking service call does not stall the UI.
            responseMap = webService.invokeProjectService(requestParams);
            // The response must contain a "success" entry. Its text is parsed with parseBoolean,
            // so only "true" in any letter case counts as success.
            responseSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            // Unboxes the Boolean written by doInBackground; a false result dismisses the loading
            // dialog and does nothing further.
            if (responseSuccess)
            {
                showSuccessDialog();
            }
        }
    }
}
