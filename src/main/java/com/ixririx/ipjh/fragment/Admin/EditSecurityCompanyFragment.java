/*
 * Edits an existing security company's details and logo, then posts them to the web service.
 * onCreate reads the company from the fragment arguments. onCreateView binds the views, attaches
 * listeners, fills the form from that company and builds the country spinner. Tapping the circular
 * logo opens a take-photo or gallery chooser, which goes through runtime permission checks,
 * explanation dialogs or the app settings screen before it starts the camera or gallery;
 * onActivityResult then previews the image and keeps its path in imgPath. Save validates the form,
 * prefixes phone country codes and hands everything to an AsyncTask that posts it and, on success,
 * shows a dialog that resets the back stack to the company info screen.
 */
package com.ixririx.ipjh.fragment.Admin;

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
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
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
import com.ixririx.ipjh.entity.SecurityCompany;
import com.ixririx.ipjh.helper.CircleImageView;
import com.ixririx.ipjh.helper.DatabaseHandler;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DownloadImageTask;
import com.ixririx.ipjh.utils.ExifUtils;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Instances need arguments holding a SecurityCompany under "securityCompanyObj" before their view
 * is created, because populating the form and the spinner reads that object directly.
 */
public class EditSecurityCompanyFragment extends Fragment {

    /**
     * 1 and 2 tag the camera and gallery activities, and 101 and 103 tag the app settings screen
     * opened for camera or storage; all four return through onActivityResult, so they must stay
     * distinct from each other.
     */
    private static final int REQUEST_ID_IMAGE_CAPTURE = 1;
    private static final int RESULT_LOAD_IMAGE = 2;
    /**
     * 100 and 102 are permission request codes handled in onRequestPermissionsResult: 100 for the
     * camera-plus-storage pair, 102 for storage alone.
     */
    private static final int REQUEST_CAMERA_AND_STORAGE = 100;
    private static final int ACCESS_CAMERA = 101;
    private static final int REQUEST_STORAGE = 102;
    private static final int ACCESS_STORAGE = 103;

    /**
     * action is sent as sAction with every update; token and the ids are filled from the session
     * in onCreate. fileName holds the timestamp part of the camera output name, shared by
     * takePhotoWithCamera, launchPhotoSource and onActivityResult.
     */
    private String
            action = "updtSecurityCompanyInfo2",
            token = "",
            userid = "",
            usertype = "",
            companyid = "",
            fileName = "";

    private SessionManager sessionManager;
    private LinearLayout linearLayout;
    private ScrollView scrollView;
    private ImageButton btn_navigate_back;
    private ImageView img_company_logo;
    private CircleImageView img_company_logo_circle;
    private ProgressBar pBar;
    private TextInputLayout til_company_name, til_company_registration_no,
            til_address, til_city, til_postcode, til_state;
    private EditText edt_company_name, edt_company_registration_no, edt_office_telephone_no,
            edt_guard_house_telephone_no_1, edt_guard_house_telephone_no_2,
            edt_address, edt_city, edt_postcode, edt_state;
    private SearchableSpinner spin_country;
    private CountryCodePicker ccp_office_tel, ccp_guard_house_telephone_1, ccp_guard_house_telephone_2;
    private Button btn_save;
    private AlertDialog alertDialog;
    /**
     * Set from the fragment arguments in onCreate; populateFields and setupCountrySpinner call its
     * getters without a null check.
     */
    private SecurityCompany securityCompany;

    /**
     * Request parameters shared by every update task this fragment starts. Because the object
     * outlives a single save, each put overwrites the key of the same name, and keys set by an
     * earlier save otherwise remain.
     */
    RequestParams h = new RequestParams();
    /**
     * Written by the task's doInBackground and read in onPostExecute, which runs afterwards on the
     * main thread.
     */
    HashMap<String, Object> result;
    Boolean succeed;

    /**
     * Private preferences keyed by permission name. A true value records that the permission was
     * requested before, and that is what sends later attempts without a rationale to the app
     * settings dialog.
     */
    private SharedPreferences permissionStatus;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Path of the image chosen for upload. The empty string means no new image; in that case the
     * task sends no photo1 part.
     */
    private String imgPath = "";

    /**
     * Set when the user opens app settings from the camera dialog, so that onResume can start the
     * camera once permission is back. It is cleared in onResume and in the ACCESS_CAMERA result
     * branch.
     */
    private boolean openActivityOnce = false;

    /**
     * Index 0 is the camera permission and index 1 the storage permission. The checks and
     * preference keys below address them by index, so the order matters.
     */
    String[] permission = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Copies the company into the form. For each phone number, only a value containing '+' is
     * bound to its country code picker and passed to setFullNumber after being read back from the
     * field. A value without '+' goes into the field as it is, and its picker is not touched.
     */
    private void populateFields() {
        edt_company_name.setText(securityCompany.getCompanyName());
        edt_company_registration_no.setText(securityCompany.getCompanyRegNo(true));
        edt_address.setText(securityCompany.getAddress());
        edt_city.setText(securityCompany.getCity());
        edt_postcode.setText(securityCompany.getPostcode());
        edt_state.setText(securityCompany.getState());

        if (securityCompany.getOfficeTelephone(true).contains("+")) {
            ccp_office_tel.registerCarrierNumberEditText(edt_office_telephone_no);
            edt_office_telephone_no.setText(securityCompany.getOfficeTelephone(true));
            ccp_office_tel.setFullNumber(edt_office_telephone_no.getText().toString());
        } else {
            edt_office_telephone_no.setText(securityCompany.getOfficeTelephone(true));
        }

        if (securityCompany.getGuardHouseTel1(true).contains("+")) {
            ccp_guard_house_telephone_1.registerCarrierNumberEditText(edt_guard_house_telephone_no_1);
            edt_guard_house_telephone_no_1.setText(securityCompany.getGuardHouseTel1(true));
            ccp_guard_house_telephone_1.setFullNumber(edt_guard_house_telephone_no_1.getText().toString());
        } else {
            edt_guard_house_telephone_no_1.setText(securityCompany.getGuardHouseTel1(true));
        }

        if (securityCompany.getGuardHouseTel2(true).contains("+")) {
            ccp_guard_house_telephone_2.registerCarrierNumberEditText(edt_guard_house_telephone_no_2);
            edt_guard_house_telephone_no_2.setText(securityCompany.getGuardHouseTel2(true));
            ccp_guard_house_telephone_2.setFullNumber(edt_guard_house_telephone_no_2.getText().toString());
        } else {
            edt_guard_house_telephone_no_2.setText(securityCompany.getGuardHouseTel2(true));
        }

        // getLogoUrl is compared with equals, so it must not be null. With a URL,
        // DownloadImageTask fills the square view and the image loader fills the circular view,
        // caching in memory and on disk and applying EXIF orientation. The progress bar is hidden
        // straight away rather than when either load finishes.
        if (!securityCompany.getLogoUrl().equals("")) {
            new DownloadImageTask(img_company_logo).execute(securityCompany.getLogoUrl());

            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true).build();
            imageLoader.displayImage(securityCompany.getLogoUrl(), img_company_logo_circle, options);
            pBar.setVisibility(View.GONE);
            img_company_logo.setVisibility(View.VISIBLE);
            img_company_logo_circle.setVisibility(View.VISIBLE);

        } else {
            // Without a URL, both logo views show the bundled default logo and become visible at
            // once.
            pBar.setVisibility(View.GONE);
            img_company_logo.setVisibility(View.VISIBLE);
            img_company_logo_circle.setVisibility(View.VISIBLE);
            img_company_logo.setImageResource(R.drawable.default_security_logo);
            img_company_logo_circle.setImageResource(R.drawable.default_security_logo);
        }
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so data has to
     * arrive through arguments, as onCreate expects.
     */
    public EditSecurityCompanyFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened before any permission flow can run, since takePhotoWithCamera and
        // pickPhotoFromGallery both read and write it.
        permissionStatus = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        /**
         * check session
         */
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        // get user data from session
        HashMap<String, String> user = sessionManager.getUserDetails();
        // details from session
        token = user.get("token");
        companyid = user.get("companyid");
        userid = user.get("userid");
        usertype = user.get("usertype");

        // Without arguments, securityCompany stays null and onCreateView would then fail in
        // populateFields, so callers must supply the company under "securityCompanyObj".
        Bundle bundle = getArguments();

        if (bundle != null) {
            securityCompany = (SecurityCompany) bundle.getSerializable("securityCompanyObj");
            Log.d("EditSecurityCompanyFragment", "bundle: " + bundle);
        }
    }

    //Hide keyboard
    public void hideKeyboard(View v) {
        // v only supplies the window token, so any view attached to the form's window can be
        // passed to close the keyboard.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Starts the camera writing to a fresh file in external storage. When either permission is
     * missing, it runs the permission flow instead and does not start the camera.
     */
    public void takePhotoWithCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The name is the capture time down to the second as 14 digits, so files are named img_
        // plus those digits plus .jpg. fileName is stored before the permission check, so a later
        // launchPhotoSource call after a grant reuses the same name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        fileName = dateFormat.format(Calendar.getInstance().getTimeInMillis());
        File photo = new File(Environment.getExternalStorageDirectory(), "img_" + fileName + ".jpg");
        // getUriForFile throws IllegalArgumentException unless this authority and the file's
        // directory are configured for a FileProvider. The URI is built even when permissions are
        // missing, although it is used only in the granted branch.
        Uri photoUri = FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", photo);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // The intent starts only when both camera and storage are granted.
        if (ContextCompat.checkSelfPermission(getActivity(), permission[0])
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), permission[1])
                == PackageManager.PERMISSION_GRANTED) {

            startActivityForResult(intent, REQUEST_ID_IMAGE_CAPTURE);
            CommonUtilities.externalActivityLaunched = true;
            CommonUtilities.externalActivityLaunched = true;
        } else {
            // Camera and Storage permission have not been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (getActivity(), permission[0])
                    || ActivityCompat.shouldShowRequestPermissionRationale
                    (getActivity(), permission[1])) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView myMsg = new TextView(getActivity());
                myMsg.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                myMsg.setTypeface(null, Typeface.BOLD);
                myMsg.setTextSize(18);
                myMsg.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(myMsg);

                String message;

                // This branch runs only when at least one rationale flag is true. So if the camera
                // flag is false, the storage flag is true and the text covers storage alone; the
                // next test picks the camera text, and the last case covers both. Example: camera
                // false and storage true give the storage message and the "You denied storage
                // access" toast on DENY.
                if (!ActivityCompat.shouldShowRequestPermissionRationale
                        (getActivity(), permission[0])){
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                    message = "You denied storage access";
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale
                        (getActivity(), permission[1])){
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/>"));
                    message = "You denied camera access";
                } else {
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/><b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                    message = "You denied camera and storage access";
                }

                // Copied into a final local so that the DENY listener can capture it.
                final String msg = message;
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Calling the fragment's own requestPermissions delivers the answer to
                        // this fragment's onRequestPermissionsResult rather than only to the
                        // activity.
                        EditSecurityCompanyFragment.this.requestPermissions(
                                permission,
                                REQUEST_CAMERA_AND_STORAGE);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();

            } else if (permissionStatus.getBoolean(permission[0], false)) {
                //Previously Permission Request was cancelled with 'Dont Ask Again',
                // Redirect to Settings after showing Information about why you need the permission
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // Reached when no rationale is advised but the camera key is already true in
                // permissionStatus, meaning an earlier request was made. The system may then skip
                // its own prompt, so this dialog offers the app settings screen instead.
                TextView myMsg = new TextView(getActivity());
                myMsg.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                myMsg.setTypeface(null, Typeface.BOLD);
                myMsg.setTextSize(18);
                myMsg.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(myMsg);

                builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/><b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Set before leaving, so that onResume can open the camera on return if
                        // permission was granted in settings.
                        openActivityOnce = true;
                        Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        myAppSettings.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                        // Started for a result under ACCESS_CAMERA; that branch of
                        // onActivityResult checks the camera permission again before launching.
                        startActivityForResult(myAppSettings, ACCESS_CAMERA);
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
            else {
                //just request the permission
                requestPermissions(permission, REQUEST_CAMERA_AND_STORAGE);
            }

            // Runs after whichever branch above, so every attempt that lacks a permission stores
            // true for the camera key. Example: on the first tap the flag is false and a plain
            // request is made; the flag becomes true. If the user then blocks further prompts, the
            // next tap finds no rationale and a true flag and shows APP SETTINGS.
            SharedPreferences.Editor editor = permissionStatus.edit();
            editor.putBoolean(permission[0],true);
            // commit writes synchronously, so the flag is saved before the user can tap again.
            editor.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_security_company, container, false);

        // bindViews must run first, because setListeners and populateFields use the bound view
        // fields. The spinner is built last, and it selects the company's country when there is
        // one.
        bindViews(view);
        setListeners();

        populateFields();

        setupCountrySpinner();

        return view;
    }

    /**
     * Opens the gallery picker once storage is granted. Otherwise it follows the same three-way
     * flow as the camera path (rationale dialog, settings dialog or plain request), but for
     * storage alone and with REQUEST_STORAGE and ACCESS_STORAGE.
     */
    public void pickPhotoFromGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if (ContextCompat.checkSelfPermission(getActivity(), permission[1])
                == PackageManager.PERMISSION_GRANTED) {

            startActivityForResult(galleryIntent, RESULT_LOAD_IMAGE);
            CommonUtilities.externalActivityLaunched = true;
        } else {
            // Storage permission have not been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (getActivity(), permission[1])) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView myMsg = new TextView(getActivity());
                myMsg.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                myMsg.setTypeface(null, Typeface.BOLD);
                myMsg.setTextSize(18);
                myMsg.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(myMsg);

                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        EditSecurityCompanyFragment.this.requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                                , REQUEST_STORAGE);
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
            } else if (permissionStatus.getBoolean(permission[1], false)) {
                //Previously Permission Request was cancelled with 'Dont Ask Again',
                // Redirect to Settings after showing Information about why you need the permission
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // Reached when no rationale is advised but an earlier attempt already stored true
                // for the storage key.
                TextView myMsg = new TextView(getActivity());
                myMsg.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                myMsg.setTypeface(null, Typeface.BOLD);
                myMsg.setTextSize(18);
                myMsg.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(myMsg);

                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        myAppSettings.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                        // Unlike the camera path, no flag is set here; the return is handled only
                        // through the ACCESS_STORAGE branch of onActivityResult.
                        startActivityForResult(myAppSettings, ACCESS_STORAGE);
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
            else {
                //just request the permission
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
            }

            // Stored after every branch, so from the second attempt on, a missing rationale leads
            // to the settings dialog rather than a plain request.
            SharedPreferences.Editor editor = permissionStatus.edit();
            editor.putBoolean(permission[1], true);
            editor.commit();
        }
    }

    /**
     * Wires keyboard hiding, the photo chooser, back navigation and save. It has to be called
     * after bindViews.
     */
    public void setListeners() {

        // Returning false leaves the touch unconsumed, so scrolling and child views still receive
        // the event. The keyboard is hidden only when the touched container itself has focus.
        linearLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Each focus listener below hides the keyboard when its view loses focus, and does nothing
        // when the view gains focus.
        btn_navigate_back.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        img_company_logo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        img_company_logo_circle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        edt_company_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        edt_company_registration_no.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        edt_company_registration_no.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        edt_guard_house_telephone_no_1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        edt_guard_house_telephone_no_2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        edt_address.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        edt_city.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        edt_postcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        edt_state.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Only the circular logo opens the photo chooser; the square logo has no click listener.
        img_company_logo_circle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoOptions();
            }
        });

        btn_navigate_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the top back stack entry, returning to the previous screen without saving
                // anything.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Reads every field, checks that the company name is filled, prefixes the phone numbers
        // and submits. With an empty name, the field shows the error and takes focus instead, and
        // nothing is sent.
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);

                String companyName = edt_company_name.getText().toString();
                String companyRegNo = edt_company_registration_no.getText().toString();
                String companyTel = edt_office_telephone_no.getText().toString();
                String guardHouseTelNo1 = edt_guard_house_telephone_no_1.getText().toString();
                String guardHouseTelNo2 = edt_guard_house_telephone_no_2.getText().toString();
                String address = edt_address.getText().toString();
                String city = edt_city.getText().toString();
                String postcode = edt_postcode.getText().toString();
                String state = edt_state.getText().toString();
                // getSelectedItem is used without a null check, so the spinner needs an adapter
                // with at least the placeholder row, which setupCountrySpinner always adds.
                String country = spin_country.getSelectedItem().toString();

                boolean cancel = false;
                View focusView = null;

                // Company name is the only required field; every other field may be empty and is
                // sent as an empty string.
                if (TextUtils.isEmpty(companyName)) {
                    edt_company_name.setError(getString(R.string.txt_please_fill_in) + " " + getString(R.string.txt_company_name).toLowerCase());
                    focusView = edt_company_name;
                    cancel = true;
                }

                // An empty number stays empty. Otherwise the picker's code is put in front of the
                // typed text by plain concatenation: a prefix of "+44" and the text "2079460000"
                // give "+442079460000".
                if (!TextUtils.isEmpty(companyTel)) {
                    String phCode = ccp_office_tel.getSelectedCountryCodeWithPlus();
                    Log.d("EditSecurityCompanyFragment", "cc telephone: " + phCode);

                    companyTel = phCode + companyTel;
                }

                if (!TextUtils.isEmpty(guardHouseTelNo1)) {
                    String phCode = ccp_guard_house_telephone_1.getSelectedCountryCodeWithPlus();
                    Log.d("EditSecurityCompanyFragment", "cc guard house tel no1: " + phCode);

                    guardHouseTelNo1 = phCode + guardHouseTelNo1;
                }

                if (!TextUtils.isEmpty(guardHouseTelNo2)) {
                    String phCode = ccp_guard_house_telephone_2.getSelectedCountryCodeWithPlus();
                    Log.d("EditSecurityCompanyFragment", "cc guard house tel no2: " + phCode);

                    guardHouseTelNo2 = phCode + guardHouseTelNo2;
                }

                // The placeholder row means no choice, so it is sent as an empty country rather
                // than as its display text.
                if (country.equalsIgnoreCase(getResources().getString(R.string.txt_select_country))) {
                    country = "";
                }

                // focusView is non-null here, because cancel is only ever set together with it.
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // imgPath is the fragment field, so a photo chosen earlier in this fragment is
                    // also uploaded with any later save.
                    submitCompanyUpdate(companyName, companyTel, companyRegNo, guardHouseTelNo1, guardHouseTelNo2,
                            address, city, postcode, state, country, imgPath);
                }

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_AND_STORAGE) {
            // allowed starts true only if results exist, and the loop turns it false at the first
            // denied result. Example: [GRANTED, DENIED] leaves allowed true after the first entry
            // and false after the second; an empty array leaves it false from the start.
            boolean allowed = grantResults.length > 0;
            for (int res : grantResults) {
                // if user granted all permissions.
                if (allowed) {
                    allowed = res == PackageManager.PERMISSION_GRANTED;
                } else {
                    allowed = false;
                    break;
                }
            }
            if (allowed) {
                // Both permissions are granted, so the camera starts using the fileName already
                // set in takePhotoWithCamera.
                launchPhotoSource(REQUEST_ID_IMAGE_CAPTURE);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale
                    (getActivity(), Manifest.permission.CAMERA)) {

                // When the camera still warrants a rationale, ALLOW asks for the camera alone but
                // under REQUEST_CAMERA_AND_STORAGE, so the answer comes back into this branch, and
                // the loop above then sees a single result.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView myMsg = new TextView(getActivity());
                myMsg.setText(getResources().getString(R.string.txt_allow_ipjh_camera));
                myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                myMsg.setTypeface(null, Typeface.BOLD);
                myMsg.setTextSize(18);
                myMsg.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(myMsg);

                builder.setMessage("This lets you use your camera inside of i-PjH");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(
                                new String[]{Manifest.permission.CAMERA},
                                REQUEST_CAMERA_AND_STORAGE);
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
            } else if (ActivityCompat.shouldShowRequestPermissionRationale
                    (getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Otherwise, if storage warrants a rationale, ALLOW asks for storage alone under
                // REQUEST_STORAGE, whose granted path opens the gallery rather than the camera.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView myMsg = new TextView(getActivity());
                myMsg.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                myMsg.setTypeface(null, Typeface.BOLD);
                myMsg.setTextSize(18);
                myMsg.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(myMsg);

                builder.setMessage("This lets i-PjH store and access information like photos on your phone and its SD card.");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        EditSecurityCompanyFragment.this.requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                                , REQUEST_STORAGE);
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
                // Neither permission advises a rationale, so only a toast is shown and no dialog
                // is offered.
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_STORAGE) {
            // Results for the storage-only request: a grant opens the gallery; otherwise a
            // rationale dialog or a toast follows, as in the branch above.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchPhotoSource(RESULT_LOAD_IMAGE);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale
                    (getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView myMsg = new TextView(getActivity());
                myMsg.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                myMsg.setTypeface(null, Typeface.BOLD);
                myMsg.setTextSize(18);
                myMsg.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(myMsg);

                builder.setMessage("This lets i-PjH store and access information like photos on your phone and its SD card.");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        EditSecurityCompanyFragment.this.requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                                , REQUEST_STORAGE);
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
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Completes the camera flow started from the settings dialog. If openActivityOnce is still set
     * and the camera is granted, the camera opens. The flag is cleared every time, so the camera
     * opens at most once per trip to settings.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (openActivityOnce && ContextCompat.checkSelfPermission(getActivity(), permission[0])
                == PackageManager.PERMISSION_GRANTED) {
            launchPhotoSource(REQUEST_ID_IMAGE_CAPTURE);

        }
        openActivityOnce = false;
    }

    /**
     * Starts the camera or the gallery for the given request code without checking permissions
     * itself; each caller in this class checks the relevant grant first. Any other code returns
     * without launching anything.
     */
    private void launchPhotoSource(int REQUEST_CODE) {
        if (REQUEST_CODE == REQUEST_ID_IMAGE_CAPTURE) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // This path reuses the timestamped name set in takePhotoWithCamera. onActivityResult searches
            // for "img_" + fileName + ".jpg", so that file name must match what was passed to the
            // camera.
            File photo = new File(Environment.getExternalStorageDirectory(), "img_" + fileName + ".jpg");
            Uri photoUri = FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", photo);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, REQUEST_ID_IMAGE_CAPTURE);
            CommonUtilities.externalActivityLaunched = true;
        } else if (REQUEST_CODE == RESULT_LOAD_IMAGE) {
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, RESULT_LOAD_IMAGE);
        } else {
            return;
        }
        CommonUtilities.externalActivityLaunched = true;
    }

    /**
     * Handles camera and gallery images when resultCode is RESULT_OK. Returns from the app
     * settings screens are matched only in the outer else branch, that is, when resultCode is
     * anything other than RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();

        if (resultCode == activity.RESULT_OK) {
            if (requestCode == REQUEST_ID_IMAGE_CAPTURE) {
                // look up the photo file written by the camera app
                File myDir = new File(Environment.getExternalStorageDirectory().toString());
                // Scans the storage root for img_ plus fileName plus .jpg. listFiles returns null
                // when the directory can't be read, and that null is replaced by an empty array.
                // If nothing matches, myDir stays the directory itself.
                File[] files = myDir.listFiles();
                for (File f : files != null ? files : new File[0]) {
                    if (f.getName().equals("img_" + fileName + ".jpg")) {
                        myDir = f;
                        break;
                    }
                }

                try {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decoded at full size with default options, then rotated by ExifUtils
                    // according to the file at the same path.
                    Bitmap bitmap = BitmapFactory.decodeFile(myDir.getAbsolutePath(), options);

                    Bitmap rotatedBitmap = ExifUtils.rotateIfRequired(myDir.getAbsolutePath(), bitmap);
                    // Scaled to 80 percent in each direction with filtering: 4000 x 3000 becomes
                    // 3200 x 2400. The int cast truncates, so a width of 1001 becomes 800.
                    Bitmap prof = Bitmap.createScaledBitmap(rotatedBitmap,
                            (int) (rotatedBitmap.getWidth() * 0.8),
                            (int) (rotatedBitmap.getHeight() * 0.8), true);

                    img_company_logo.setImageBitmap(prof);
                    img_company_logo_circle.setImageBitmap(prof);

                    // Stored only after decoding and scaling succeed. On any exception, the catch
                    // below prints it and imgPath keeps its previous value.
                    imgPath = myDir.getAbsolutePath();

                    Log.d("EditSecurityCompanyFragment", "path: " + imgPath);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (requestCode == RESULT_LOAD_IMAGE) {

                try {

                    // data is the picker's result intent. Its content URI is resolved to a file
                    // path through the MediaStore DATA column of the first row.
                    Uri selectedImage = data.getData();
                    String[] filePath = {MediaStore.Images.Media.DATA};
                    Cursor c = getActivity().getContentResolver().query(selectedImage, filePath, null, null, null);
                    c.moveToFirst();
                    int columnIndex = c.getColumnIndex(filePath[0]);
                    String picturePath = c.getString(columnIndex);
                    // The path is stored before decoding, so a picked image that fails to decode
                    // is still uploaded. A null DATA column keeps the previous path.
                    if (picturePath != null) imgPath = picturePath;
                    c.close();

                    // Decoding, rotation and the 80 percent scale follow the same steps as the
                    // camera branch, and the result replaces both logo previews.
                    Bitmap thumbnail_profie = (BitmapFactory.decodeFile(picturePath));

                    Bitmap updRotp = ExifUtils.rotateIfRequired(picturePath, thumbnail_profie);
                    Bitmap prof = Bitmap.createScaledBitmap(updRotp,
                            (int) (updRotp.getWidth() * 0.8),
                            (int) (updRotp.getHeight() * 0.8), true);

                    Log.d("EditSecurityCompanyFragment", "path gallery: " + picturePath);

                    img_company_logo.setImageBitmap(prof);
                    img_company_logo_circle.setImageBitmap(prof);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == ACCESS_CAMERA) {
            // The user has returned from the camera settings screen; if the camera is now granted,
            // it opens. On return, onActivityResult runs before onResume, so clearing
            // openActivityOnce here keeps onResume from opening the camera a second time.
            if (ContextCompat.checkSelfPermission(getActivity(), permission[0])
                    == PackageManager.PERMISSION_GRANTED) {
                openActivityOnce = false;
                launchPhotoSource(REQUEST_ID_IMAGE_CAPTURE);
            }
        } else if (requestCode == ACCESS_STORAGE) {
            // After the storage settings screen, the gallery opens once storage is granted;
            // otherwise nothing happens.
            if (ContextCompat.checkSelfPermission(getActivity(), permission[1])
                    == PackageManager.PERMISSION_GRANTED) {
                launchPhotoSource(RESULT_LOAD_IMAGE);
            }
        }
    }

    /**
     * Shows a three-item chooser. Items are matched by their text against the same string
     * resources, not by index, so the branches keep working if the order changes.
     */
    private void showPhotoOptions() {
        final CharSequence[] items = {getResources().
                getString(R.string.txt_take_photo),
                getResources().getString(R.string.txt_choose_from_gallery),
                getResources().getString(R.string.txt_action_cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (items[i].equals
                        (getResources().getString(R.string.txt_take_photo))) {
                    takePhotoWithCamera();
                } else if (items[i].equals
                        (getResources().getString(R.string.txt_choose_from_gallery))) {
                    pickPhotoFromGallery();
                } else if (items[i].equals
                        (getResources().getString(R.string.txt_action_cancel))) {
                    dialogInterface.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Builds the country list: the placeholder first, then the company's own country, then every
     * country from the local database. Duplicates are then removed, keeping the first occurrence.
     * This order puts the company's country at index 1, which the selection at the end relies on.
     */
    private void setupCountrySpinner() {
        DatabaseHandler db = new DatabaseHandler(getActivity());
        List<Country> list = db.getCountries();

        List<String> countryList = new ArrayList<String>();
        countryList.add(getResources().getString(R.string.txt_select_country));

        // A country equal to "null" in any letter case is treated as missing, just like an empty
        // one; getCountry itself must not return null.
        if (!securityCompany.getCountry().isEmpty() && !securityCompany.getCountry().equalsIgnoreCase("null")) {
            countryList.add(securityCompany.getCountry());
        }

        // Each country's name is added, whether or not its code is blank.
        for (Country c : list) {
            String id = c.getCode();
            String country = c.getName();
            if (!id.trim().equals("")) {
                countryList.add(country);
            } else {
                countryList.add(country);
            }
        }

        // Removes duplicates pair by pair. After remove(j), the next item shifts into slot j, so
        // j-- makes the loop check it too. Example: [placeholder, Peru, Chile, Peru] keeps the
        // first Peru at index 1 and drops the last one.
        for (int i = 0; i < countryList.size(); i++) {
            for (int j = i + 1; j < countryList.size(); j++) {
                if (countryList.get(i).equals(countryList.get(j))) {
                    countryList.remove(j);
                    j--;
                }
            }
        }

        // using to change selected item textSize
        spin_country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Restyles the closed spinner's selected row; view may be null, hence the check.
            // getDimension returns pixels, so the size is applied with COMPLEX_UNIT_PX rather than
            // being scaled again.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView selectedText = (TextView) view;
                float textSize = getResources().getDimension(R.dimen.common_font_size);
                if (selectedText != null) {
                    selectedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter =
                new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, countryList) {
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View mView;
                        // Index 0 is the placeholder. In the dropdown it becomes a zero-height
                        // GONE view, so it can't be picked from the list, yet it still shows in
                        // the closed spinner while it is selected.
                        if (position == 0) {
                            TextView tv = new TextView(getContext());
                            tv.setHeight(0);
                            tv.setVisibility(View.GONE);
                            mView = tv;
                        } else {
                            // Pass convertView as null to prevent reuse of special case views
                            mView = super.getDropDownView(position, null, parent);
                        }

                        // Applied on every call, which hides the dropdown list's vertical scroll
                        // bar.
                        parent.setVerticalScrollBarEnabled(false);

                        return mView;
                    }
                };

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spin_country.setAdapter(dataAdapter);
        spin_country.setTitle(getResources().getString(R.string.txt_country));

        if (!securityCompany.getCountry().isEmpty() && !securityCompany.getCountry().equalsIgnoreCase("null")) {
            // Index 1 holds the company's country only when the same check above added it.
            // Otherwise the spinner stays on the placeholder, which save turns into an empty
            // country.
            spin_country.setSelection(1);
        }
    }

    /**
     * Starts the upload when the network is available and the device check passes. Otherwise it
     * dismisses any open progress dialog and shows the matching error. The progress dialog for a
     * started upload is shown by the task's onPreExecute.
     */
    private void submitCompanyUpdate(String companyName, String companyTel, String companyRegNo,
                                     String guardHouseTelNo1, String guardHouseTelNo2,
                                     String address, String city, String postcode, String state,
                                     String country, String imgPath) {
        String errorMsg = null;

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new UpdtSecurityCompanyInfo2Task(action, token, companyName, companyTel, companyRegNo,
                        guardHouseTelNo1, guardHouseTelNo2, address, city,
                        postcode, state, country, imgPath).execute();
                // Cleared only on the path that actually starts the task.
                CommonUtilities.pendingLogout = false;
                return;
            } else {
                CommonUtilities.dismissProgressDialog();
                errorMsg = getResources().getString(R.string.lost_connection_to_host);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            errorMsg = getResources().getString(R.string.no_internet_connection);
        }

        CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
    }

    /**
     * Posts the form to the web service off the main thread. All values are copied in at
     * construction, so the background step never reads views.
     */
    private class UpdtSecurityCompanyInfo2Task extends AsyncTask<Void, Void, Void> {

        WebService ws = new WebService();
        private final String action,
                token,
                companyName,
                companyTelephone,
                companyRegNo,
                guardHouseTel1,
                guardHouseTel2,
                address,
                city,
                postcode,
                state,
                country,
                photoPath;

        UpdtSecurityCompanyInfo2Task(String action, String token, String companyName, String companyTel,
                                     String companyRegNo, String guardHouseTel1, String guardHouseTel2,
                                     String address, String city, String postcode, String state,
                                     String country, String photoPath) {
            this.action = action;
            this.token = token;
            this.companyName = companyName;
            this.companyTelephone = companyTel;
            this.companyRegNo = companyRegNo;
            this.guardHouseTel1 = guardHouseTel1;
            this.guardHouseTel2 = guardHouseTel2;
            this.address = address;
            this.city = city;
            this.postcode = postcode;
            this.state = state;
            this.country = country;
            this.photoPath = photoPath;
        }

        /**
         * Runs on a background thread and writes the fragment fields h, result and succeed, which
         * onPostExecute reads once this returns.
         */
        @Override

        protected Void doInBackground(Void... unused) {
            // These parameter names are what the web service receives, so renaming a key changes
            // the request.
            h.put("sRequestType", "POST");
            h.put("sAction", action);
            h.put("sToken", token);
            h.put("sCompanyName", companyName);
            h.put("sCompanyTelephone", companyTelephone);
            // from edt_company_registration_no
            h.put("sCompanyRegNo", companyRegNo);
            h.put("sGuardHouseTel", guardHouseTel1);
            h.put("sGuardHouseTel2", guardHouseTel2);
            h.put("sCompanyAddress", address);
            h.put("sCompanyArea", city);
            h.put("sCompanyPostcode", postcode);
            h.put("sCompanyState", state);
            h.put("sCompanyCountry", country);
            // photoPath comes from imgPath, which starts as an empty string and is only ever
            // replaced by non-null paths. An empty path sends no photo1. RequestParams.put with a
            // File throws FileNotFoundException when the file is missing, and the request then
            // goes out without the photo.
            if (!photoPath.equals("")) {
                try {
                    h.put("photo1", new File(photoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // result must contain "success". Its string form is parsed with Boolean.parseBoolean,
            // which gives true only for "true" in any letter case, so any other value counts as
            // failure.
            result = ws.invokeProjectService(h);
            succeed = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            // succeed unboxes here. On failure the progress dialog is closed and nothing else is
            // shown.
            if (succeed) {
                showUpdateSuccessDialog();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before doInBackground starts; onPostExecute dismisses it.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Shows a non-cancelable confirmation. Only the OK button closes it, and OK leaves this screen
     * for the company info tab.
     */
    private void showUpdateSuccessDialog() {
        View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(convertView);
        alertDialogBuilder.setCancelable(false);

        ImageView img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
        Button btn_ok = (Button) convertView.findViewById(R.id.btn_ok);
        TextView txt_msg = (TextView) convertView.findViewById(R.id.tv_msg);
        LinearLayout layout_root = (LinearLayout) convertView.findViewById(R.id.layout_root);

        // Custom backgrounds are applied only from API 21 on; older versions keep the layout's
        // defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            btn_ok.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            img_icon.setImageResource(R.drawable.dialog_icon_thick);

            String succUpdMsg = getResources().getString(R.string.txt_security_company_updated_successfully_msg);

            txt_msg.setText(succUpdMsg);

        } catch (Exception e) {
            Log.e("EditSecurityCompanyFragment", "" + e.getMessage());
        }

        alertDialog = alertDialogBuilder.create();
        // A transparent window background lets only the inflated layout's own background show.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        // The listener is attached after show, to the button inside the view that was already
        // inflated.
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

                Fragment fragment = new TabSecurityCompanyInfoFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // The back stack is emptied before the replace, so afterwards it holds only the
                // entry added here for the info tab.
                clearBackStack();
                fragmentManager.beginTransaction()
                        .replace(R.id.frame_container, fragment)
                        .addToBackStack(EditSecurityCompanyFragment.class.getSimpleName())
                        .commit();
            }
        });
    }

    /**
     * Pops everything down to and including the first entry, which empties the back stack; with no
     * entries, it does nothing.
     */
    private void clearBackStack() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(0);
            fm.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Looks up every view from the inflated layout; this must run before any other method touches
     * these fields.
     */
    private void bindViews(View view) {
        linearLayout = view.findViewById(R.id.ll_security);
        scrollView = view.findViewById(R.id.sv_security);
        btn_navigate_back = view.findViewById(R.id.img_navigate_back);
        img_company_logo = view.findViewById(R.id.img_logo);
        img_company_logo_circle = view.findViewById(R.id.img_logo_circle);
        pBar = view.findViewById(R.id.pBar);
        til_company_name = view.findViewById(R.id.til_company_name);
        til_company_registration_no = view.findViewById(R.id.til_company_registration_no);
        til_address = view.findViewById(R.id.til_address);
        til_city = view.findViewById(R.id.til_city);
        til_postcode = view.findViewById(R.id.til_postcode);
        til_state = view.findViewById(R.id.til_state);
        edt_company_name = view.findViewById(R.id.edt_company_name);
        edt_company_registration_no = view.findViewById(R.id.edt_company_registration_no);
        edt_office_telephone_no = view.findViewById(R.id.edt_office_telephone_no);
        edt_guard_house_telephone_no_1 = view.findViewById(R.id.edt_guard_house_tel_no1);
        edt_guard_house_telephone_no_2 = view.findViewById(R.id.edt_guard_house_tel_no2);
        edt_address = view.findViewById(R.id.edt_address);
        edt_city = view.findViewById(R.id.edt_city);
        edt_postcode = view.findViewById(R.id.edt_postcode);
        edt_state = view.findViewById(R.id.edt_state);
        ccp_office_tel = view.findViewById(R.id.ccp_office_tel_no);
        ccp_guard_house_telephone_1 = view.findViewById(R.id.ccp_guard_house_tel1);
        ccp_guard_house_telephone_2 = view.findViewById(R.id.ccp_guard_house_tel2);
        spin_country = view.findViewById(R.id.spin_country);
        btn_save = view.findViewById(R.id.btn_save);

        // The floating hints are set in code from string resources, upper-cased with the default
        // locale.
        til_company_name.setHint(getResources().getString(R.string.txt_company_name).toUpperCase());
        til_company_registration_no.setHint(getResources().getString(R.string.txt_company_registration_no).toUpperCase());
        til_address.setHint(getResources().getString(R.string.txt_address).toUpperCase());
        til_city.setHint(getResources().getString(R.string.txt_city).toUpperCase());
        til_postcode.setHint(getResources().getString(R.string.txt_postcode).toUpperCase());
        til_state.setHint(getResources().getString(R.string.txt_state).toUpperCase());
    }
}
