/*
 * Shows an editable form, pre-filled from the fragment arguments, for one saved favourite visitor;
 * lets the user replace the visitor photo from the camera or the gallery; and posts the edited
 * values to the project web service. onCreate copies the session values and the arguments into
 * fields. onCreateView binds and fills the views, sets up the spinners and wires the listeners,
 * and the spinner listeners write server codes for gender, vehicle type and colour into the edit
 * fields. The save button copies the text fields into the same edit fields, checks that a name is
 * present and opens a confirmation dialog whose Yes button starts EditMyFavouriteListTask. The
 * photo flows pass through permission prompts, onRequestPermissionsResult, onActivityResult and
 * onResume, which share photoTimestamp, photoPath, photoChanged and openedAppSettings.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.provider.Settings;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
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

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.CCP.CountryCodePicker;
import com.ixririx.ipjh.SearchableSpinner.SearchableSpinner;
import com.ixririx.ipjh.bean.Country;
import com.ixririx.ipjh.helper.DatabaseHandler;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DownloadProfilePhoto;
import com.ixririx.ipjh.utils.ExifUtils;
import com.ixririx.ipjh.utils.FileUtilsPath;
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

/**
 * The fragment must be created with an arguments bundle that holds at least favId, visitType,
 * name, email, mobile, nationality, gender, carPlateNo, type and colour. onCreate reads the bundle
 * directly, and bindViews and the spinner setup call string methods on most of these values.
 */
public class FavouriteVisitorDetailEditFragment extends Fragment {

    /**
     * View references, assigned in bindViews. They are valid only after onCreateView has run, and
     * the listeners and onActivityResult depend on them.
     */
    private EditText nameEdit, mobileEdit, emailEdit, idTypeEdit, idNoEdit, carPlateEdit, streetEdit, unitNoEdit, neighbourhoodEdit;
    private Spinner genderSpinner, vehicleTypeSpinner, vehicleColourSpinner;
    private Button saveButton;
    private ImageView photoView, cameraView;
    private ImageButton backButton;
    private ProgressBar progressBar;
    private ScrollView scrollView;
    private SearchableSpinner nationalitySpinner;
    private SharedPreferences permissionPrefs;
    private AlertDialog alertDialog;
    private SessionManager sessionManager;
    private TextView neighbourhoodInfoText;
    private LinearLayout neighbourhoodLayout;
    /**
     * Session values copied in onCreate; only token is sent to the server here. editAction is the
     * fixed action name that EditMyFavouriteListTask sends as sAction.
     */
    private String token, userType, companyId, cloudCompanyId, companyName, companyLogo, condoId, userId, companyType, companyPropertyType,
            userPhoto, userAccountCount, userAccountsInfo = "", unitNo = "", unitId = "", editAction = "editMyFavouriteList";
    /**
     * Values sent by submitEdit. The save click fills name, mobile, email, nationality, ID and
     * plate. Only the spinner listeners set gender, vehicle type and vehicle colour, so those keep
     * whatever the last selection event wrote.
     */
    private String editName, editMobile, editEmail, editNationality, editIdNo, editIdType, editGender, editCarPlateNo, editVehicleType,
            editVehicleColour;
    /**
     * photoChanged becomes true on any RESULT_OK in onActivityResult, and the save click clears
     * photoPath while it is false. openedAppSettings is set only when the camera settings dialog
     * sends the user to the app settings screen.
     */
    private boolean photoChanged = false, openedAppSettings = false;
    /**
     * responseMap and isSuccess are written by the task on its background thread and read in
     * onPostExecute. isSuccess stays null until the first response arrives.
     */
    HashMap<String, Object> responseMap;
    /**
     * Created once per fragment instance, so every task run puts its keys into this same object,
     * and a later put with the same key replaces the earlier value.
     */
    RequestParams requestParams = new RequestParams();
    Boolean isSuccess;
    /**
     * Start as empty strings. Keys read with containsKey in onCreate keep "" when absent. The
     * others are assigned straight from getString, which returns null for a missing key.
     */
    private String favId = "", visitType = "", visitorName = "", visitorEmail = "", visitorMobile = "", visitorIdType = "", visitorIdNo = "", visitorNationality = "", visitorGender = "", visitorCarPlateNo = "", visitorVehicleType = "", visitorVehicleColour = "", visitorNeighbourhoodName = "", visitorStreet = "", visitorUnitNo = "", visitorPhotoUrl = "";
    CountryCodePicker countryCodePicker;
    private String key = "myUsers";
    /**
     * Labels for the three plain spinners. Each array index equals the spinner position that its
     * selection listener maps to a code.
     */
    private String[] genderOptions = null, vehicleTypeOptions = null, vehicleColourOptions = null;
    /**
     * Absolute path of the file to upload as photo1. An empty string means no photo is sent.
     */
    private String photoPath = "";
    private Bitmap visitorPhoto;
    /**
     * Fourteen-digit yyyyMMddHHmmss stamp set by takePhoto. It names the capture file
     * img_<stamp>.jpg, which pickImage(1) and onActivityResult rebuild and search for, so all
     * three must see the same value.
     */
    private String photoTimestamp = "";
    /**
     * Index 0 is the camera permission and index 1 is storage. The same strings serve as keys in
     * permissionPrefs, marking that a prompt has already been shown.
     */
    String[] cameraPermissions = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};

    public FavouriteVisitorDetailEditFragment() {
    }

    /**
     * Pops the entry at entryIndex together with every entry above it. For example, on a stack of
     * three entries, popBackStackTo(1) removes the second and third and leaves the first.
     * entryIndex must be less than the entry count, because the guard only checks that the stack
     * is non-empty.
     */
    private void popBackStackTo(int entryIndex) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(entryIndex);
            int entryId = entry.getId();
            fragmentManager.popBackStack(entryId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Loads session and argument data into fields before any view exists, so that bindViews and
     * the spinner setup can read them during onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Private preference file whose per-permission flags tell takePhoto and pickFromGallery
        // whether the user has already been prompted once.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Called before the user details are read, so the fields below come from a logged-in
        // session.
        sessionManager.requireLogin();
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
        userAccountsInfo = user.get("useraccountsinfo");
        userAccountCount = user.get("useraccountcount");
        unitNo = user.get("unitno");
        unitId = user.get("unitid");

        // getArguments() must not be null; the lines below read from it without a check.
        Bundle bundle = getArguments();

        favId = bundle.getString("favId");
        visitType = bundle.getString("visitType");
        visitorName = bundle.getString("name");
        visitorEmail = bundle.getString("email");
        visitorMobile = bundle.getString("mobile");
        // containsKey keeps the "" default for optional keys; a key that is present but holds null
        // still yields null.
        if (bundle.containsKey("idType"))
            visitorIdType = bundle.getString("idType");
        if (bundle.containsKey("idNo"))
            visitorIdNo = bundle.getString("idNo");
        visitorNationality = bundle.getString("nationality");
        visitorGender = bundle.getString("gender");
        visitorCarPlateNo = bundle.getString("carPlateNo");
        visitorVehicleType = bundle.getString("type");
        visitorVehicleColour = bundle.getString("colour");
        if (bundle.containsKey("neighbourhoodName"))
            visitorNeighbourhoodName = bundle.getString("neighbourhoodName");
        if (bundle.containsKey("street"))
            visitorStreet = bundle.getString("street");
        if (bundle.containsKey("unitNo"))
            visitorUnitNo = bundle.getString("unitNo");
        if (bundle.containsKey("photo"))
            visitorPhotoUrl = bundle.getString("photo");

        // Logs the whole argument bundle, including the visitor's contact and ID details.
        Log.d("FavouriteVisitorDetailEditFragment", "bundle: " + bundle);
    }

    //binding UI
    private void bindViews(View rootView) {
        // Must run after onCreate, because the fill steps below read the visitor fields that
        // onCreate copied from the arguments.
        nameEdit = (EditText) rootView.findViewById(R.id.edt_name);
        mobileEdit = (EditText) rootView.findViewById(R.id.edt_mobile);
        emailEdit = (EditText) rootView.findViewById(R.id.edt_email);
        nationalitySpinner = (SearchableSpinner) rootView.findViewById(R.id.spin_nationality);
        idTypeEdit = (EditText) rootView.findViewById(R.id.edt_id_type);
        idNoEdit = (EditText) rootView.findViewById(R.id.edt_id_no);

        //vehicle plate all in caps
        carPlateEdit = (EditText) rootView.findViewById(R.id.edt_car_plate_no);
        // Adds AllCaps on top of any filters already on the plate field, so typed letters are
        // upper-cased while other filters from the layout stay in force.
        setAllCapsFilter(carPlateEdit);

        streetEdit = (EditText) rootView.findViewById(R.id.edt_street);
        unitNoEdit = (EditText) rootView.findViewById(R.id.edt_unit_no);
        neighbourhoodEdit = (EditText) rootView.findViewById(R.id.edt_neighbourhood_name);
        neighbourhoodInfoText = (TextView) rootView.findViewById(R.id.tv_neighbourhood_information);
        neighbourhoodLayout = (LinearLayout) rootView.findViewById(R.id.ll_neighbourhood);
        photoView = (ImageView) rootView.findViewById(R.id.img_photo);
        cameraView = (ImageView) rootView.findViewById(R.id.img_camera);
        backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        genderSpinner = (Spinner) rootView.findViewById(R.id.spin_gender);
        vehicleTypeSpinner = (Spinner) rootView.findViewById(R.id.spin_vehicle_type);
        vehicleColourSpinner = (Spinner) rootView.findViewById(R.id.spin_vehicle_colour);
        saveButton = (Button) rootView.findViewById(R.id.btn_save);
        scrollView = (ScrollView) rootView.findViewById(R.id.sv_favourite);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pBar);
        countryCodePicker = (CountryCodePicker) rootView.findViewById(R.id.ccp);

        // The loading dialog is closed by the delayed runnable at the end of this method, one
        // second later, whether or not the photo download has finished.
        CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        // The name is passed through CommonUtilities.encodeSecureValue before display, while the
        // other fields are shown as received.
        nameEdit.setText(CommonUtilities.encodeSecureValue(visitorName));

        // The neighbourhood heading and section stay visible only when visitType equals MYVISIT,
        // ignoring case; for any other visit type both are removed from layout.
        if (!visitType.equalsIgnoreCase("MYVISIT")) {
            neighbourhoodInfoText.setVisibility(View.GONE);
            neighbourhoodLayout.setVisibility(View.GONE);
        }

        // Empty values are shown as "-". The save click turns "-" back into "" only for email and
        // car plate; a mobile of "-" is left as it is and gets no country prefix.
        if (!visitorEmail.equalsIgnoreCase(null) && !visitorEmail.equalsIgnoreCase("")) {
            emailEdit.setText(visitorEmail);
        } else {
            emailEdit.setText("-");
        }

        //set MOBILE
        if (!visitorMobile.equalsIgnoreCase(null) && !visitorMobile.equalsIgnoreCase("")) {
            // Only numbers that contain "+" are tied to the country code picker and passed to
            // setFullNumber; other numbers are shown as they are. On save, the picker's selected
            // code is prepended to the field text in both cases.
            if (visitorMobile.contains("+")) {
                countryCodePicker.registerCarrierNumberEditText(mobileEdit);
                mobileEdit.setText(visitorMobile);
                countryCodePicker.setFullNumber(mobileEdit.getText().toString());
            } else {
                mobileEdit.setText(visitorMobile);
            }
        } else {
            mobileEdit.setText("-");
        }

        //set ID Type
        if (!visitorIdType.equalsIgnoreCase(null) && !visitorIdType.equalsIgnoreCase("")) {
            // The ID type and number fields are for display only; the save click sends the values
            // from the arguments, so text typed here is not submitted.
            idTypeEdit.setText(visitorIdType);
        } else {
            idTypeEdit.setText("-");
        }

        //set ID Number
        if (!visitorIdNo.equalsIgnoreCase(null) && !visitorIdNo.equalsIgnoreCase("")) {
            idNoEdit.setText(visitorIdNo);
        } else {
            idNoEdit.setText("-");
        }

        //set Vehicle Number
        if (!visitorCarPlateNo.equalsIgnoreCase(null) && !visitorCarPlateNo.equalsIgnoreCase("")) {
            carPlateEdit.setText(visitorCarPlateNo);
        } else {
            carPlateEdit.setText("-");
        }

        if (visitorNeighbourhoodName != null && !visitorNeighbourhoodName.equalsIgnoreCase("")) {
            neighbourhoodEdit.setText(visitorNeighbourhoodName);
        } else {
            neighbourhoodEdit.setText("-");
        }

        if (visitorStreet != null && !visitorStreet.equalsIgnoreCase("")) {
            streetEdit.setText(visitorStreet);
        } else {
            streetEdit.setText("-");
        }

        if (visitorUnitNo != null && !visitorUnitNo.equalsIgnoreCase("")) {
            unitNoEdit.setText(visitorUnitNo);
        } else {
            unitNoEdit.setText("-");
        }
        //download pic and check for gender and spinners
        DownloadProfilePhoto downloadProfilePhoto = new DownloadProfilePhoto(visitorPhotoUrl, visitorGender, progressBar, photoView, cameraView, "visitor");
        downloadProfilePhoto.execute();
        // Each setup call attaches an adapter and may preselect a position. The selection
        // listeners then fill editGender, editVehicleType and editVehicleColour before the user
        // touches anything.
        setupGenderSpinner();
        setupVehicleTypeSpinner();
        setupColourSpinner();
        setupNationalitySpinner();

        // The Handler posts to the thread that created it, here the UI thread, so the dismiss runs
        // on the main thread after 1000 ms.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtilities.dismissProgressDialog();
            }
        }, 1000);
    }

    //to pick the images
    private void pickImage(int code) {
        // Code 1 relaunches the camera and code 2 opens the gallery; any other code returns before
        // the shared flag is set. Both codes are reached only after a permission has been granted,
        // from onRequestPermissionsResult, onResume or onActivityResult.
        if (code == 1) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Rebuilds the same img_<photoTimestamp>.jpg path that takePhoto created, so the
            // capture lands where onActivityResult searches for it. On Android Q and later this is
            // the app's own Pictures folder; below Q it is the root of external storage.
            File photo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                photo = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                        "img_" + photoTimestamp + ".jpg");
            } else {
                photo = new File(Environment.getExternalStorageDirectory(),
                        "img_" + photoTimestamp + ".jpg");
            }

            // FileProvider.getUriForFile throws IllegalArgumentException if the file lies outside
            // the paths configured for this authority, so the provider setup must cover both
            // locations.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(getActivity(),
                            "com.ixririx.ipjh.provider",
                            photo));
            startActivityForResult(takePictureIntent, 1);
            // Sets the same static CommonUtilities flags that takePhoto sets on its direct launch
            // path.
            CommonUtilities.isMenuLoaded = true;

        } else if (code == 2) {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(photoPickerIntent, 2);

        } else {
            return;
        }
        CommonUtilities.isModuleLoaded = true;

    }

    /**
     * The tapped item is matched by its label text rather than by its index, so the three resource
     * strings must stay distinct for each choice to reach its own branch.
     */
    private void showPhotoChooser() {
        final CharSequence[] items = {getResources().getString(R.string.txt_take_photo), getResources().getString(R.string.txt_choose_from_gallery),
                getResources().getString(R.string.txt_action_cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getResources().getString(R.string.txt_take_photo))) {
                    takePhoto();
                } else if (items[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                    pickFromGallery();
                } else if (items[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Copies the existing filters into an array one slot longer and puts AllCaps at the end. For
     * example, [LengthFilter] becomes [LengthFilter, AllCaps].
     */
    private void setAllCapsFilter(EditText editText) {
        InputFilter[] editTextFilters = editText.getFilters();
        InputFilter[] newFilters = new InputFilter[editTextFilters.length + 1];
        System.arraycopy(editTextFilters, 0, newFilters, 0, editTextFilters.length);
        newFilters[editTextFilters.length] = new InputFilter.AllCaps();
        editText.setFilters(newFilters);
    }

    //dialog box for confirmation
    private void showConfirmDialog() {
        // Builds a non-cancelable two-button dialog, so it can be closed only with its buttons.
        AlertDialog.Builder builder;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common_two_button,null);
        builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout root = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button button_negative = (Button) dialogView.findViewById(R.id.btn_negative);
        Button button_positive = (Button) dialogView.findViewById(R.id.btn_positive);
        TextView messageText = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView icon = (ImageView) dialogView.findViewById(R.id.img_icon);

        // The custom dialog backgrounds are applied only on Lollipop and later; older versions
        // keep the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            root.setBackgroundResource(R.drawable.common_dialog);
            button_positive.setBackgroundResource(R.drawable.common_dialog_button_right);
            button_negative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }


        // Resource or view failures here are only logged, and the dialog is still created and
        // shown below.
        try {
            button_positive.setText(getResources().getString(R.string.txt_action_yes));
            icon.setImageResource(R.drawable.icon_alert);
            // The placeholder is replaced with visitorName from the arguments, not with the name
            // just typed in the form.
            messageText.setText(getResources().getString(R.string.txt_alert_edit_fav_msg).replace("[visitor_name]", visitorName));
        } catch (Exception e) {
            Log.e("FavouriteVisitorDetailEditFragment", "" + e.getMessage());
        }


        alertDialog = builder.create();
        // A transparent window background leaves only the inflated layout's own background visible
        // around the content.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        // Yes starts the upload through submitEdit before closing this dialog. The task's
        // onPreExecute then shows the loading dialog.
        button_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEdit();
                alertDialog.dismiss();
            }
        });

        button_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews must come before setListeners, because the listeners are attached to the view
        // fields that bindViews assigns.
        View view = inflater.inflate(R.layout.fragment_favourite_visitor_detail_edit, container, false);

        bindViews(view);
        setListeners();

        return view;
    }

    //to submit the details
    public void submitEdit() {
        // Checks network availability first and then CommonUtilities.isDeviceCompatible. When
        // either check fails, any progress dialog is dismissed and a message dialog is shown
        // instead of starting the task.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                // The current edit values are copied into the task's final fields here, so changes
                // to this fragment's fields after this point do not reach the request.
                EditMyFavouriteListTask task = new EditMyFavouriteListTask(editAction, token, favId, editName, editMobile, editEmail, editGender, editNationality, editIdType, editIdNo, editVehicleType, editCarPlateNo, editVehicleColour, photoPath);
                task.execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Hides the soft keyboard using the window token of whichever view is passed in.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    //listeners for UI
    public void setListeners() {
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhotoChooser();
            }
        });

        // Returns false so the scroll view still handles the touch and scrolls, while the keyboard
        // is hidden whenever the scroll view has focus.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops only the top back stack entry and discards the unsaved edits.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Collects the form into the edit fields, normalises placeholders and empty spinner
        // choices, and then either marks the missing name or asks for confirmation. Nothing is
        // sent until Yes is pressed in showConfirmDialog.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);

                boolean cancel = false;
                View focusView = null;

                // Reset errors.
                nameEdit.setError(null);

                editName = nameEdit.getText().toString();
                editMobile = mobileEdit.getText().toString();
                editEmail = emailEdit.getText().toString();
                // The nationality spinner's position 0 holds the visitor's current value, or
                // Malaysian when it had none, so an untouched spinner submits that value.
                editNationality = nationalitySpinner.getSelectedItem().toString();
                // The ID values come from the arguments rather than from the ID fields.
                editIdType = visitorIdType;
                editIdNo = visitorIdNo;
                editCarPlateNo = carPlateEdit.getText().toString();

                Log.d("FavouriteVisitorDetailEditFragment", "save_mobile: " + editMobile);


                // Prepends the picker's selected code to any mobile text other than "" or "-". For
                // example, code "+44" and field text "7700900123" give "+447700900123". If reading
                // the code throws, the error is logged and the unprefixed number is kept.
                if (!editMobile.equalsIgnoreCase("") && !editMobile.equalsIgnoreCase("-")) {
                    try {
                        String CountryCode;
                        CountryCode = countryCodePicker.getSelectedCountryCodeWithPlus();
                        editMobile = CountryCode + editMobile;
                    } catch (Exception e) {
                        Log.e("FavouriteVisitorDetailEditFragment", "Error :" + e.getMessage());
                    }
                }

                Log.d("FavouriteVisitorDetailEditFragment", "2save_mobile: " + editMobile);


                // With no successful photo result, any earlier path is cleared, so the task sends
                // no photo1 part.
                if (!photoChanged) {
                    photoPath = "";
                }
                Log.d("FavouriteVisitorDetailEditFragment", "savephoto: " + photoPath);

                if (editEmail.equalsIgnoreCase("-")) {
                    editEmail = "";
                }
                if (editCarPlateNo.equalsIgnoreCase("-")) {
                    editCarPlateNo = "";
                }
                Log.d("FavouriteVisitorDetailEditFragment", "savevehicletype: " + editVehicleType + " savevehiclecolor: " + editVehicleColour);
                Log.d("FavouriteVisitorDetailEditFragment", "vehicletype position: " + vehicleTypeSpinner.getSelectedItemPosition() + " vehiclecolor position: " + vehicleColourSpinner.getSelectedItemPosition());

                // Position 0 is the prompt entry, and the listeners only assign a code for
                // positions 1 and up. Without this reset, the field would stay null or keep an
                // earlier choice.
                if (vehicleTypeSpinner.getSelectedItemPosition() == 0) {
                    editVehicleType = "";
                }
                if (vehicleColourSpinner.getSelectedItemPosition() == 0) {
                    editVehicleColour = "";
                }

                // The name is the only required field; every other field may be empty or "-".
                if (TextUtils.isEmpty(editName)) {
                    nameEdit.setError(getString(R.string.error_field_required));
                    focusView = nameEdit;
                    cancel = true;
                }
                // On an error, focus moves to the name field with its error shown, and the
                // confirmation dialog is not opened.
                if (cancel) {
                    // There was an error; focus the field with the error.
                    focusView.requestFocus();
                } else {
                    showConfirmDialog();
                }
            }
        });
    }

    //to take a photo with the camera
    public void takePhoto() {
        // Stamps a new file name, builds its content URI, and then either launches the camera at
        // once under request 1 or goes through the permission prompts that eventually reach
        // pickImage(1) with this same stamp.
        final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        photoTimestamp = sdf.format(Calendar.getInstance().getTimeInMillis());
        Log.d("FavouriteVisitorDetailEditFragment", "photoTime : " + photoTimestamp);

        File photo = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File pictureFolder = this.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            photo = new File(pictureFolder, "img_" + photoTimestamp + ".jpg");
        } else {
            photo = new File(Environment.getExternalStorageDirectory(), "img_" + photoTimestamp + ".jpg");
        }
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(getActivity(),
                        "com.ixririx.ipjh.provider",
                        photo));

        // The camera is launched here only when both the camera and storage permissions are
        // already granted; missing either one leads to a prompt.
        if (ContextCompat.checkSelfPermission(getActivity(), cameraPermissions[0]) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), cameraPermissions[1]) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after a plain earlier denial. If only
            // storage has a rationale, the storage text is shown; if only camera has one, the
            // camera text; if both do, the combined text. Every ALLOW button re-requests both
            // permissions under code 100.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraPermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraPermissions[1])) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView customTitle = new TextView(getActivity());
                customTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                customTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                customTitle.setTypeface(null, Typeface.BOLD);
                customTitle.setTextSize(18);
                customTitle.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(customTitle);

                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraPermissions[0]) == false) {
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(cameraPermissions, 100);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraPermissions[1]) == false) {
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/>"));
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(cameraPermissions, 100);

                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH" +
                            "<br/><b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(cameraPermissions, 100);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera and storage access", Toast.LENGTH_SHORT).show();
                        }
                    });

                }
                builder.show();
            } else {
                // With no rationale, the flag tells a first request apart from a permanent denial.
                // If the flag is unset, the system prompt appears directly. If it is set, the user
                // is offered the app settings screen under request 101, with openedAppSettings
                // marking the trip.
                if (!permissionPrefs.getBoolean(cameraPermissions[0], false)) {
                    requestPermissions(cameraPermissions, 100);
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView customTitle = new TextView(getActivity());
                    customTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    customTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                    customTitle.setTypeface(null, Typeface.BOLD);
                    customTitle.setTextSize(18);
                    customTitle.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(customTitle);
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH" +
                            "<br/><b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.<br/>" +
                            "<br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            openedAppSettings = true;
                            Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            appSettingsIntent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            startActivityForResult(appSettingsIntent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                }
            }
            // The flag is written on every non-granted path, before the user has answered any
            // prompt. The next call without a rationale therefore goes to the app settings dialog.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(cameraPermissions[0], true);
            editor.commit();
        } else {
            // Permissions are already granted, so the camera opens with the prepared output URI
            // and onActivityResult receives request code 1.
            startActivityForResult(takePictureIntent, 1);
            CommonUtilities.isMenuLoaded = true;
            CommonUtilities.isModuleLoaded = true;
        }
    }

    //to pick the image from gallery
    public void pickFromGallery() {
        // Mirrors takePhoto for the gallery, but checks only storage (cameraPermissions[1]). It
        // requests code 102 and uses 103 for the settings screen, which leads to pickImage(2) once
        // storage is granted.
        final Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (ContextCompat.checkSelfPermission(getActivity(), cameraPermissions[1]) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraPermissions[1])) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView customTitle = new TextView(getActivity());
                customTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                customTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                customTitle.setTypeface(null, Typeface.BOLD);
                customTitle.setTextSize(18);
                customTitle.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(customTitle);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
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
                // No rationale and no flag means a first request; with the flag set, the settings
                // dialog is shown instead. The flag is written after this branch in every
                // non-granted case.
                if (!permissionPrefs.getBoolean(cameraPermissions[1], false)) {
                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView customTitle = new TextView(getActivity());
                    customTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    customTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                    customTitle.setTypeface(null, Typeface.BOLD);
                    customTitle.setTextSize(18);
                    customTitle.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(customTitle);
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.<br/>" +
                            "<br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            appSettingsIntent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            startActivityForResult(appSettingsIntent, 103);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                }
            }
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(cameraPermissions[1], true);
            editor.commit();
        } else {
            startActivityForResult(photoPickerIntent, 2);
            CommonUtilities.isModuleLoaded = true;
        }
    }

    /**
     * Code 100 comes from the camera flow and code 102 from the gallery flow; both open the picker
     * on success and otherwise show a retry dialog or a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 100) {
            // allow ends true only when every entry is granted, and it stays false for an empty
            // array, which a cancelled request delivers. For example, [GRANTED, DENIED] ends
            // false.
            boolean allow = false;
            for (int x : grantResults) {
                if (x == PackageManager.PERMISSION_GRANTED) {
                    allow = true;
                } else {
                    allow = false;
                    break;
                }
            }
            if (allow) {
                // Opens the camera with the photoTimestamp that takePhoto set before asking, so
                // onActivityResult finds the matching file.
                pickImage(1);
            } else {
                // With a camera rationale, only CAMERA is re-requested under code 100, so a grant
                // of that one permission alone makes allow true on the next callback.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.CAMERA)) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView customTitle = new TextView(getActivity());
                    customTitle.setText(getResources().getString(R.string.txt_allow_ipjh_camera));
                    customTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                    customTitle.setTypeface(null, Typeface.BOLD);
                    customTitle.setTextSize(18);
                    customTitle.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(customTitle);
                    builder.setMessage("This lets you use your camera inside of i-PjH");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 100);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView customTitle = new TextView(getActivity());
                    customTitle.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                    customTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                    customTitle.setTypeface(null, Typeface.BOLD);
                    customTitle.setTextSize(18);
                    customTitle.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(customTitle);
                    builder.setMessage("This lets i-PjH store and access information like photos on your phone and its SD card.");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(cameraPermissions, 100);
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
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 102) {
            // Only the first result is checked, because the gallery flow requests storage alone.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage(2);
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView customTitle = new TextView(getActivity());
                    customTitle.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                    customTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                    customTitle.setTypeface(null, Typeface.BOLD);
                    customTitle.setTextSize(18);
                    customTitle.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(customTitle);
                    builder.setMessage("This lets i-PjH store and access information like photos on your phone and its SD card.");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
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
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // openedAppSettings is only set by the camera settings path and is reset on the first
        // resume after returning, so the camera opens at most once for that visit.
        if (openedAppSettings) {
            openedAppSettings = false;
            // Only the camera permission is checked here before pickImage(1) relaunches the
            // capture into the file named by the earlier stamp.
            if (ContextCompat.checkSelfPermission(getActivity(), cameraPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                pickImage(1);
            }
        }
    }

    //spinner for nationalty
    public void setupNationalitySpinner() {
        // Builds the list with the visitor's current nationality first, then one entry per
        // country: its code, or its name when the code is blank. Duplicates are removed
        // afterwards.
        DatabaseHandler dbh = new DatabaseHandler(getActivity());
        List<Country> countryList = dbh.getCountries();
        List<String> spinnerArray = new ArrayList<String>();

        // An empty nationality falls back to the literal default "Malaysian" at position 0, which
        // becomes the default selection.
        if (!visitorNationality.equalsIgnoreCase("") && !visitorNationality.isEmpty()) {
            spinnerArray.add(visitorNationality);
        } else {
            spinnerArray.add("Malaysian");
        }

        for (Country country : countryList) {
            String code = country.getCode();
            String name = country.getName();

            // getCode must not return null, since trim() is called on it.
            if (code.trim().equals(""))
                spinnerArray.add(name);
            else
                spinnerArray.add(code);
        }

        //to remove duplicate from list
        for (int i = 0; i < spinnerArray.size(); i++) {
            for (int j = i + 1; j < spinnerArray.size(); j++) {
                if (spinnerArray.get(i).equals(spinnerArray.get(j))) {
                    spinnerArray.remove(j);
                    j--;
                }
            }
        }

        nationalitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int posision,long id) {
                // Only resizes the selected text; the view can be null when a selection is
                // reported without a laid-out view, hence the check.
                TextView spinnerTxt = (TextView)view;
                float fontSize = getResources().getDimension(R.dimen.common_font_size);
                if(spinnerTxt!= null){
                    spinnerTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Position 0 is drawn in the open dropdown as a zero-height, gone TextView, so that entry
        // shows only as the closed spinner's default. Other rows pass null instead of convertView,
        // so a recycled hidden row is never reused for a visible one.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, spinnerArray) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if (position == 0) {
                    //Set first position dropdown value to ... text size to 0.
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nationalitySpinner.setAdapter(adapter);
        nationalitySpinner.setTitle(getResources().getString(R.string.txt_nationality));
    }

    //to compare the gender
    public void setupGenderSpinner() {
        // Two entries whose positions map to the codes M and F in the listener.
        genderOptions = new String[2];
        genderOptions[0] = getString(R.string.txt_male);
        genderOptions[1] = getString(R.string.txt_female);

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int posision,long id) {
                TextView spinnerTxt = (TextView)view;
                float fontSize = getResources().getDimension(R.dimen.common_font_size);
                if(spinnerTxt!= null){
                    spinnerTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
                }

                // Only positions 0 and 1 exist, so every selection event assigns editGender.
                switch (posision) {
                    case 0:
                        editGender = "M";
                        break;
                    case 1:
                        editGender = "F";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, genderOptions) {
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(adapter);

        // For a gender other than M or F the spinner stays at position 0, so the initial selection
        // event reports M.
        if (visitorGender.equalsIgnoreCase("M")) {
            genderSpinner.setSelection(0);
        } else if (visitorGender.equalsIgnoreCase("F")) {
            genderSpinner.setSelection(1);
        }
    }

    //get all the different colours of vehicle
    public void setupColourSpinner() {
        // Fourteen entries: a prompt at index 0 and thirteen localized colour labels.
        vehicleColourOptions = new String[14];
        vehicleColourOptions[0] = getResources().getString(R.string.txt_please_select);
        vehicleColourOptions[1] = getResources().getString(R.string.txt_black);
        vehicleColourOptions[2] = getResources().getString(R.string.txt_blue);
        vehicleColourOptions[3] = getResources().getString(R.string.txt_brown);
        vehicleColourOptions[4] = getResources().getString(R.string.txt_gold);
        vehicleColourOptions[5] = getResources().getString(R.string.txt_green);
        vehicleColourOptions[6] = getResources().getString(R.string.txt_grey);
        vehicleColourOptions[7] = getResources().getString(R.string.txt_orange);
        vehicleColourOptions[8] = getResources().getString(R.string.txt_pink);
        vehicleColourOptions[9] = getResources().getString(R.string.txt_purple);
        vehicleColourOptions[10] = getResources().getString(R.string.txt_red);
        vehicleColourOptions[11] = getResources().getString(R.string.txt_silver);
        vehicleColourOptions[12] = getResources().getString(R.string.txt_white);
        vehicleColourOptions[13] = getResources().getString(R.string.txt_yellow);

        vehicleColourSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int posision,long id) {
                // Maps positions 1 to 13 to fixed upper-case English codes whatever the label
                // language. Position 0 leaves editVehicleColour unchanged, which is why the save
                // click clears it.
                if (posision == 1) {
                    editVehicleColour = "BLACK";
                } else if (posision == 2) {
                    editVehicleColour = "BLUE";
                } else if (posision == 3) {
                    editVehicleColour = "BROWN";
                } else if (posision == 4) {
                    editVehicleColour = "GOLD";
                } else if (posision == 5) {
                    editVehicleColour = "GREEN";
                } else if (posision == 6) {
                    editVehicleColour = "GREY";
                } else if (posision == 7) {
                    editVehicleColour = "ORANGE";
                } else if (posision == 8) {
                    editVehicleColour = "PINK";
                } else if (posision == 9) {
                    editVehicleColour = "PURPLE";
                } else if (posision == 10) {
                    editVehicleColour = "RED";
                } else if (posision == 11) {
                    editVehicleColour = "SILVER";
                } else if (posision == 12) {
                    editVehicleColour = "WHITE";
                } else if (posision == 13) {
                    editVehicleColour = "YELLOW";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Same hidden position 0 dropdown row as the nationality adapter, but the closed spinner
        // uses the spinner_with_front_change layout.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, vehicleColourOptions) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if (position == 0) {
                    //Set first position dropdown value to ... text size to 0.
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vehicleColourSpinner.setAdapter(adapter);

        // Preselects the colour whose localized label matches the stored value, ignoring case. For
        // example, stored BLACK matches a label Black at index 1, and the listener then sets BLACK
        // again. If no label matches, which includes a null value, the spinner stays on the
        // prompt.
        for (int x = 0; x < vehicleColourOptions.length; x++) {
            if (vehicleColourOptions[x].equalsIgnoreCase(visitorVehicleColour)) {
                vehicleColourSpinner.setSelection(x);
            }
        }
    }

    //get all the different type of vehicle
    public void setupVehicleTypeSpinner() {
        // Five entries: a prompt at index 0 and four types that the listener maps to CAR, LORRY,
        // MOTORCYCLE and VAN.
        vehicleTypeOptions = new String[5];
        vehicleTypeOptions[0] = getResources().getString(R.string.txt_select_type);
        vehicleTypeOptions[1] = getResources().getString(R.string.txt_car);
        vehicleTypeOptions[2] = getResources().getString(R.string.txt_lorry);
        vehicleTypeOptions[3] = getResources().getString(R.string.txt_motorcycle);
        vehicleTypeOptions[4] = getResources().getString(R.string.txt_van);

        vehicleTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int posision,long id) {
                if (posision == 1) {
                    editVehicleType = "CAR";
                } else if (posision == 2) {
                    editVehicleType = "LORRY";
                } else if (posision == 3) {
                    editVehicleType = "MOTORCYCLE";
                } else if (posision == 4) {
                    editVehicleType = "VAN";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, vehicleTypeOptions) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if (position == 0) {
                    //Set first position dropdown value to ... text size to 0.
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vehicleTypeSpinner.setAdapter(adapter);

        // Preselects by comparing the localized labels with the stored type, ignoring case, so a
        // stored value only matches when the label text equals it.
        for (int x = 0; x < vehicleTypeOptions.length; x++) {
            if (vehicleTypeOptions[x].equalsIgnoreCase(visitorVehicleType)) {
                vehicleTypeSpinner.setSelection(x);
            }
        }
    }

    /**
     * RESULT_OK handles the camera (1) and the gallery (2) and marks the photo as changed. Other
     * result codes are checked only for the returns from app settings (101 and 103), which reopen
     * the picker once the needed permission is granted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        File mediaStorageDir = null;
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {

                // Rebuilds the same folder that takePhoto and pickImage wrote into.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
                    mediaStorageDir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString());
                } else {
                    mediaStorageDir = new File(Environment.getExternalStorageDirectory().toString());
                }
                File takePicturePath = mediaStorageDir;
                //get file from path that retrieve
                File takePicture = takePicturePath;
                // Searches the folder for img_<photoTimestamp>.jpg. If no file matches,
                // takePicture stays pointed at the folder itself.
                File[] path = takePicturePath.listFiles();
                for (File file : path) {
                    if (file.getName().equals("img_" + photoTimestamp + ".jpg")) {
                        takePicture = file;
                        break;
                    }
                }

                try {
                    //return the photos in low quality and correct view
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    final Bitmap cameraphoto = BitmapFactory.decodeFile(takePicture.getAbsolutePath(), opts);
                    Bitmap correctedBitmap = ExifUtils.rotateIfRequired(takePicture.getAbsolutePath(), cameraphoto);
                    // Scales to 20% of each side for the preview, truncating to whole pixels. For
                    // example, 4000×3000 becomes 800×600. Only this small copy is shown and kept
                    // in visitorPhoto.
                    Bitmap bitmapHalf = Bitmap.createScaledBitmap(correctedBitmap, (int) (correctedBitmap.getWidth() * 0.2), (int) (correctedBitmap.getHeight() * 0.2), true);
                    photoView.setImageBitmap(bitmapHalf);
                    visitorPhoto = bitmapHalf;
                    Log.d("FavouriteVisitorDetailEditFragment", "visitorPhoto "+visitorPhoto);

                    // The full-size file path is kept for the upload; the scaled bitmap is used
                    // only on screen.
                    photoPath = takePicture.getAbsolutePath();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                try {
                    if (requestCode == 2) {
                        final Uri imageUri = data.getData();
                        // On Android R and later, the upload path is the file returned by
                        // FileUtilsPath.copyUriToFile for the picked URI. Below R, the path is
                        // resolved from the URI with getPathFromUri.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            final String selectFilePath = FileUtilsPath.copyUriToFile(getActivity(), imageUri, Environment.DIRECTORY_DOWNLOADS);
                            photoPath = selectFilePath;
                        } else {
                            photoPath = FileUtilsPath.getPathFromUri(getActivity(), imageUri);
                        }


                        //return the photos in low quality
                        final Bitmap selectedImage = BitmapFactory.decodeFile(photoPath);
                        Bitmap correctedBitmap = ExifUtils.rotateIfRequired(photoPath, selectedImage);
                        // Same 20% preview scaling as the camera branch; photoPath still points at
                        // the unscaled file.
                        Bitmap bitmapHalf = Bitmap.createScaledBitmap(correctedBitmap, (int) (correctedBitmap.getWidth() * 0.2), (int) (correctedBitmap.getHeight() * 0.2), true);
                        photoView.setImageBitmap(bitmapHalf);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Set for every RESULT_OK whatever the request code, even when decoding threw and was
            // caught above.
            photoChanged = true;
        } else {
            // Returns from the app settings screen arrive here when they are not RESULT_OK; the
            // picker reopens only if the relevant permission is now granted.
            if (requestCode == 101) {
                if (ContextCompat.checkSelfPermission(getActivity(), cameraPermissions[0]) == PackageManager.PERMISSION_GRANTED) { //checking permissions
                    // Clears the flag before onResume runs, which follows this callback, so the
                    // camera is not launched a second time there.
                    openedAppSettings = false;
                    pickImage(1);
                }
            } else if (requestCode == 103) {
                if (ContextCompat.checkSelfPermission(getActivity(), cameraPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
                    pickImage(2);
                }
            }
        }
    }

    //to edit my favourite lists
    private class EditMyFavouriteListTask extends AsyncTask<Void, Void, Void> {

        /**
         * The form values copied at construction, so the request uses the state captured when
         * submitEdit ran.
         */
        private final String action, token, favouriteId, name, mobile, email, gender, nationality, identityType, identityNo, vehicleType,
                vehicleNo, vehicleColour, photoPath;
        WebService webService = new WebService();

        EditMyFavouriteListTask(String action, String token, String favouriteId, String name, String mobile, String email, String gender, String nationality,
                                String identityType, String identityNo, String vehicleType, String vehicleNo, String vehicleColour, String photoPath) {
            this.action = action;
            this.token = token;
            this.favouriteId = favouriteId;
            this.name = name;
            this.mobile = mobile;
            this.email = email;
            this.gender = gender;
            this.nationality = nationality;
            this.identityType = identityType;
            this.identityNo = identityNo;
            this.vehicleType = vehicleType;
            this.vehicleNo = vehicleNo;
            this.vehicleColour = vehicleColour;
            this.photoPath = photoPath;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Puts each value into the shared requestParams under the server's parameter names,
            // including the fixed sRequestType POST.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iFavouriteId", favouriteId);
            requestParams.put("sName", name);
            requestParams.put("sMobile", mobile);
            requestParams.put("sEmail", email);
            requestParams.put("sGender", gender);
            requestParams.put("sNationality", nationality);
            requestParams.put("sIdentityType", identityType);
            requestParams.put("sIdentityNo", identityNo);
            requestParams.put("sVehicleType", vehicleType);
            requestParams.put("sVehicleNo", vehicleNo);
            requestParams.put("sVehicleColor", vehicleColour);
            requestParams.put("sRequestType", "POST");

            // A photo part is added only for a non-empty path. If the file cannot be opened, the
            // error is printed and the request is still sent without the photo.
            if (!photoPath.equals("")) {
                try {
                    Log.d("FavouriteVisitorDetailEditFragment", "photo1:" + photoPath);
                    requestParams.put("photo1", new File(photoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Runs on the AsyncTask worker thread. Boolean.parseBoolean returns true only for
            // "true" ignoring case, so "TRUE" counts as success while "1" or "yes" do not.
            responseMap = webService.invokeProjectService(requestParams);
            isSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            return null;
        }

        /**
         * Runs on the UI thread after the request. On failure it shows a toast and stays on this
         * screen; on success it rebuilds the back stack with a new detail screen.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Closes the loading dialog that onPreExecute opened, on both outcomes.
            CommonUtilities.dismissProgressDialog();

            // Boolean.TRUE.equals also treats a null isSuccess as failure.
            if (!Boolean.TRUE.equals(isSuccess)) {
                Toast.makeText(getActivity(), "Unable to save changes", Toast.LENGTH_SHORT).show();
                return;
            }

            // Pops the second back stack entry and everything above it. For example, on a
            // three-entry stack only the first entry remains, and the new detail fragment for the
            // same favId is pushed on top of it.
            popBackStackTo(1);
            Fragment fragment = new FavouriteVisitorDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putString("favId", favId);
            bundle.putString("FRAGMENT_FROM", "FavouriteVisitorDetailEditFragment");
            fragment.setArguments(bundle);
            // Opens a fresh detail screen only when isSuccess is true.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack("FavouriteVisitorDetailEditFragment").commit();
        }

        /**
         * Shows the loading dialog on the UI thread before doInBackground starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }
}
