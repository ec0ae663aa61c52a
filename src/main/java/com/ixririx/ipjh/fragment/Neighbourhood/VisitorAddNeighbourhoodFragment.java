/*
 * Presents a form for adding a neighbourhood (name, type, address, city, state, country and an
 * optional photo) and sends it to the server. onCreate reads the session and the caller's
 * arguments. onCreateView builds the spinners and wires the listeners. When the user taps Add, the
 * fields are checked in a fixed order and then VisitorAddNeighbourhoodTask posts them in the
 * background. On success it keeps the logo name the server returns, starts UploadTask with the
 * photo held in bp, and shows the success dialog. The photo comes from the camera or the gallery
 * after permission checks. onActivityResult decodes and scales it into bp, and bp, logoName,
 * success and errorMessage are shared between the background work and the UI thread.
 */
package com.ixririx.ipjh.fragment.Neighbourhood;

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
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.bean.Country;
import com.ixririx.ipjh.helper.DatabaseHandler;
import com.ixririx.ipjh.helper.MultipartEntity;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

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
import java.util.List;
import java.util.Objects;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class VisitorAddNeighbourhoodFragment extends Fragment {

    /**
     * Root layout of the form; its touch listener hides the soft keyboard when the layout itself
     * holds focus.
     */
    private LinearLayout visitorLayout;

    private ScrollView visitorScrollView;

    /**
     * Text typed on the search screen; it is filled into the name field only when the caller
     * identifies itself as SearchNeighbourhoodFragmentNew.
     */
    private String searchInput;

    /**
     * Text of the selected country item, read when Add is tapped.
     */
    private String selectedCountry;

    /**
     * Field values captured from the inputs at the moment Add is tapped and handed to the task
     * constructor.
     */
    private String neighbourhoodName;

    private String address;

    private String city;

    private String state;

    /**
     * "Y" when a photo is held in bp at the moment Add is tapped, otherwise "N"; it is sent as
     * sWithLogo.
     */
    private String hasLogo;

    /**
     * Filled in the background from the Companylogo value of the first element in the server's
     * data array; UploadTask uses it as the name of the uploaded part.
     */
    private String logoName;

    /**
     * Remembers, keyed by permission name, whether that permission has been requested before. This
     * lets the launch methods tell a first request apart from a refusal where the system no longer
     * shows a rationale.
     */
    private SharedPreferences permissionPrefs;

    /**
     * Written by VisitorAddNeighbourhoodTask on its background thread and read in onPostExecute on
     * the UI thread, which runs only after doInBackground has returned.
     */
    HashMap<String, Object> response;
    java.lang.Boolean success;
    String errorMessage;
    JSONArray json_array;
    /**
     * Created in onCreate; supplies the login state and the user details map.
     */
    SessionManager sessionManager;

    /**
     * Type spinner; position 0 is the "please select" placeholder that validation rejects.
     */
    private Spinner neighbourhoodType;

    /**
     * Country spinner; its adapter hides item 0 in the dropdown, although that item is still the
     * default selection.
     */
    private Spinner countries;

    private TextView fragmentName;

    private ImageButton navigateBack;

    private Button add;

    private EditText inputCompanyName;

    private EditText inputAddress;

    private EditText inputCity;

    private EditText inputState;

    /**
     * Tapping it opens the photo source dialog; after a camera or gallery result it shows the
     * scaled bitmap.
     */
    private ImageView photoImage;

    /**
     * Holds whichever dialog showSuccessDialog or showErrorDialog created last, so their button
     * listeners dismiss it through this field.
     */
    private AlertDialog alertDialog3;

    /**
     * Seconds since the epoch, set when the add request succeeds.
     */
    private String timestamp;

    /**
     * Sent as sAction so the server knows which operation to run.
     */
    private String action = "addNeighbourhood";

    /**
     * A single instance kept on the fragment; each task run puts the same keys into it before
     * calling the web service.
     */
    RequestParams requestParams = new RequestParams();

    /**
     * The three type labels; the index of each label matters to the spinner listener and to
     * validation.
     */
    private String[] options = null;

    /**
     * Read from the session's "companyid" entry, and only when the user is logged in.
     */
    private String companyId = "";

    /**
     * Stays empty when the fragment has no arguments bundle, so the comparisons with it are simply
     * false.
     */
    private String fragmentFrom = "";

    /**
     * Set by the type spinner listener to HIGHRISE or LANDED; stays empty until the user picks a
     * real type.
     */
    private String propertyType = "";

    /**
     * Scaled photo chosen for the neighbourhood. Null means no photo, which makes hasLogo "N" and
     * skips the upload.
     */
    private Bitmap bp = null;

    /**
     * Set to true after any activity result that returns RESULT_OK.
     */
    private Boolean result = false;

    private String uploadImage = "";

    private int counter = 0;

    private String previousFragment = "";

    /**
     * Index 0 is the camera permission and index 1 is storage; the permission code throughout
     * refers to them by these indexes.
     */
    String[] appPermissions = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // pop every entry off the back stack
    private void clearBackStack() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            // Popping to the id of the bottom entry with the INCLUSIVE flag removes that entry and
            // every entry above it. An empty stack is left as it is.
            manager.popBackStack(manager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    //to launch the camera or gallery app
    private void openImageSource(int cameraGalleryCode) {
        // Called only after the permissions are known to be granted, from the permission result,
        // onResume and the settings return, so it does no checks itself. Code 1 is the camera and
        // code 2 is the gallery; any other code returns before isModuleLoaded is set.
        if (cameraGalleryCode == 1) {
            Intent dispatchTakePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Uses the same folder as launchCamera, so onActivityResult finds the photo.
            File photo;
            // On Android 10 and later the app-specific pictures folder is used; earlier versions
            // use the root of external storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                photo = new File(Objects.requireNonNull(getContext()).getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg");
            } else {
                photo = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
            }
            // The camera app writes the full-size image to this content URI instead of returning
            // it in the result intent.
            dispatchTakePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(getActivity(),
                            "com.ixririx.ipjh.provider",
                            photo));
            // Request code 4 sends the result to the camera branch of onActivityResult, which is
            // the only camera code that updates bp.
            startActivityForResult(dispatchTakePictureIntent, 4);
            CommonUtilities.isMenuLoaded = true;

        } else if (cameraGalleryCode == 2) {
            // Request code 5 sends the result to the gallery branch of onActivityResult, which is
            // the only gallery code that updates bp.
            startActivityForResult(new Intent
                    (Intent.ACTION_PICK, MediaStore
                            .Images.
                                    Media.EXTERNAL_CONTENT_URI), 5);

        } else {
            return;
        }
        CommonUtilities.isModuleLoaded = true;
    }

    /**
     * Builds a three-item list dialog: take photo, choose from gallery, cancel.
     */
    private void showPhotoOptions() {
        final CharSequence[] items = {
                getResources().getString(com.ixririx.ipjh.R.string.txt_take_photo),
                getResources().getString(com.ixririx.ipjh.R.string.txt_choose_from_gallery),
                getResources().getString(com.ixririx.ipjh.R.string.txt_action_cancel)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(com.ixririx.ipjh.R.string.txt_add_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The tapped item is matched by comparing its label with the resource strings
                // rather than by index, so the first matching label decides the branch.
                if (items[item].equals(getResources().getString(com.ixririx.ipjh.R.string.txt_take_photo))) {
                    launchCamera();
                } else if (items[item].equals(getResources().getString(com.ixririx.ipjh.R.string.txt_choose_from_gallery))) {
                    launchGallery();
                } else if (items[item].equals(getResources().getString(com.ixririx.ipjh.R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Non-cancellable dialog shown after a successful add. OK moves on to the search screen, and
     * Add New opens a fresh, empty form.
     */
    private void showSuccessDialog() {
        // Create dialog
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogUpdate = inflater.inflate(com.ixririx.ipjh.R.layout.dialog_success_add_neighbourhood, null);
        AlertDialog.Builder dialogBuilderUpdate = new AlertDialog.Builder(getActivity());
        dialogBuilderUpdate.setView(dialogUpdate);
        dialogBuilderUpdate.setCancelable(false);

        Button ok = (Button) dialogUpdate.findViewById(com.ixririx.ipjh.R.id.btn_ok);
        Button addNew = (Button) dialogUpdate.findViewById(com.ixririx.ipjh.R.id.btn_add_new);
        TextView tv_msg = (TextView) dialogUpdate.findViewById(com.ixririx.ipjh.R.id.tv_msg);
        ImageView img_icon = (ImageView) dialogUpdate.findViewById(com.ixririx.ipjh.R.id.img_icon);
        LinearLayout mainLayout = (LinearLayout) dialogUpdate.findViewById(com.ixririx.ipjh.R.id.layout_root);

        // Check android version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainLayout.setBackgroundResource(com.ixririx.ipjh.R.drawable.common_dialog);
            ok.setBackgroundResource(com.ixririx.ipjh.R.drawable.common_dialog_button_left);
            addNew.setBackgroundResource(com.ixririx.ipjh.R.drawable.common_dialog_button_right);
        }

        // Set text
        try {
            tv_msg.setText(getResources().getString(com.ixririx.ipjh.R.string.txt_success_add_neighbourhood));
            img_icon.setImageResource(com.ixririx.ipjh.R.drawable.dialog_icon_thick);
        } catch (Exception e) {
            Log.e("VisitorAddNeighbourhoodFragment", "" + e.getMessage());
        }

        // Show dialog
        alertDialog3 = dialogBuilderUpdate.create();
        // A transparent window background lets the layout's own drawable give the dialog its
        // shape.
        alertDialog3.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog3.show();

        // OK button action
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog3.dismiss();

                // This fragment is hidden rather than replaced, so it stays in the manager and
                // shows again when the new back stack entry is popped. The FRAGMENT_FROM marker
                // tells the search screen where it came from.
                Fragment fn = new SearchNeighbourhoodFragmentNew();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle arguments = new Bundle();
                arguments.putString("FRAGMENT_FROM", "VisitorAddNeighbourhoodFragment");
                fn.setArguments(arguments);
                fm.beginTransaction().hide(VisitorAddNeighbourhoodFragment.this)
                        .add(com.ixririx.ipjh.R.id.frame_container, fn)
                        .addToBackStack("VisitorAddNeighbourhoodFragment").commit();
            }
        });

        // Add new button action
        addNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog3.dismiss();

                Fragment fn = new VisitorAddNeighbourhoodFragment();
                // The stack is cleared before the new transaction, so the fresh form is added on
                // top of an emptied stack and Back does not return to the completed form.
                clearBackStack();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.beginTransaction().hide(VisitorAddNeighbourhoodFragment.this)
                        .add(com.ixririx.ipjh.R.id.frame_container, fn)
                        .addToBackStack("VisitorAddNeighbourhoodFragment").commit();
            }
        });
    }

    /**
     * Shows a message with an OK button that only dismisses it. An empty msg switches to the tick
     * icon and the invitation-sent text; any other msg shows the error icon with that text.
     */
    private void showErrorDialog(String msg) {
        // Create dialog
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(com.ixririx.ipjh.R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(false);

        LinearLayout mainLayout = (LinearLayout) view.findViewById(com.ixririx.ipjh.R.id.layout_root);
        Button ok = (Button) view.findViewById(com.ixririx.ipjh.R.id.btn_ok);
        TextView tv_msg = (TextView) view.findViewById(com.ixririx.ipjh.R.id.tv_msg);
        ImageView img_icon = (ImageView) view.findViewById(com.ixririx.ipjh.R.id.img_icon);

        // Check android version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainLayout.setBackgroundResource(com.ixririx.ipjh.R.drawable.common_dialog);
            ok.setBackgroundResource(com.ixririx.ipjh.R.drawable.common_dialog_button);
        }

        // Set text
        try {
            // A null msg throws here inside the try, so the failure is logged and the dialog opens
            // without text or an icon.
            if (msg.equals("")) {
                img_icon.setImageResource(com.ixririx.ipjh.R.drawable.dialog_icon_thick);
                msg = getResources().getString(com.ixririx.ipjh.R.string.txt_invitation_sent_successfully);
            } else {
                img_icon.setImageResource(com.ixririx.ipjh.R.drawable.icn_error);
            }
            tv_msg.setText(msg);
        } catch (Exception e) {
            Log.e("VisitorAddNeighbourhoodFragment", "" + e.getMessage());
        }

        // Show dialog
        alertDialog3 = dialogBuilder.create();
        alertDialog3.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog3.show();

        // OK button action
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog3.dismiss();
            }
        });
    }

    //initial method

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Private preferences file that holds the "already requested" flags used by launchCamera
        // and launchGallery.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);
        sessionManager = new SessionManager(getActivity());

        // companyId stays empty when the session is not logged in.
        if (sessionManager.isLoggedIn()) {
            sessionManager.requireLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            companyId = user.get("companyid");
        }

        Bundle bundle = getArguments();

        if (bundle != null) {

            fragmentFrom = bundle.getString("FRAGMENT_FROM");

            // The search text and the previous fragment name are read only when the caller marks
            // itself as SearchNeighbourhoodFragmentNew; otherwise searchInput stays null and is
            // never used.
            if (fragmentFrom.equalsIgnoreCase("SearchNeighbourhoodFragmentNew")) {
                searchInput = bundle.getString("input_search");
                previousFragment = bundle.getString("fragment_before");
            }
        }

        Log.d("VisitorAddNeighbourhoodFragment", "bundle: " + bundle);

    }

    /**
     * initViews must run before setListeners, because the listeners attach to the views it looks
     * up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(com.ixririx.ipjh.R.layout.fragment_visitor_add_neighbourhood, container, false);
        initViews(view);
        setListeners();

        return view;
    }

    //initialise the views which are used
    public void initViews(View view) {
        fragmentName = (TextView) view.findViewById(com.ixririx.ipjh.R.id.tv_sn_fragment_name);
        navigateBack = (ImageButton) view.findViewById(com.ixririx.ipjh.R.id.img_navigate_back);
        neighbourhoodType = (Spinner) view.findViewById(com.ixririx.ipjh.R.id.spin_neighbourhood_type);
        countries = (Spinner) view.findViewById(com.ixririx.ipjh.R.id.spin_country);
        add = (Button) view.findViewById(com.ixririx.ipjh.R.id.btn_create);
        inputCompanyName = (EditText) view.findViewById(com.ixririx.ipjh.R.id.edt_neighbourhood_name);
        inputAddress = (EditText) view.findViewById(com.ixririx.ipjh.R.id.edt_address);
        inputCity = (EditText) view.findViewById(com.ixririx.ipjh.R.id.edt_city);
        inputState = (EditText) view.findViewById(com.ixririx.ipjh.R.id.edt_state);
        photoImage = (ImageView) view.findViewById(com.ixririx.ipjh.R.id.img_photo);
        visitorLayout = (LinearLayout) view.findViewById(com.ixririx.ipjh.R.id.ll_visitor);
        visitorScrollView = (ScrollView) view.findViewById(com.ixririx.ipjh.R.id.sv_visitor);

        fragmentName.setText(getResources().getString(com.ixririx.ipjh.R.string.txt_visitor_add_neighbourhood));

        // Prefills the name with the search text the user came from, so that text does not have to
        // be typed again.
        if (fragmentFrom.equalsIgnoreCase("SearchNeighbourhoodFragmentNew")) {
            inputCompanyName.setText(searchInput);
        }

        // The spinners are filled only after every view has been found, because their setup
        // methods use the spinner fields.
        setupTypeSpinner();
        setupCountrySpinner();
    }

    //to hide the keyboard

    public void hideKeyboard(View view) {
        // Hides the keyboard using the window token of the given view, so any view attached to the
        // same window works.
        InputMethodManager inputMethodManager = (InputMethodManager)
                getActivity().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /* To launch the camera; asks for the camera and storage permissions when they are missing */
    public void launchCamera() {
        // The intent and the target file are built first, but the camera starts only when both
        // camera and storage are granted. Otherwise there are three cases. If a rationale is due,
        // an explanation dialog appears. If the preference shows no earlier request, the
        // permissions are asked for directly. Otherwise the user is sent toward app settings. For
        // example, a first tap asks for both under code 100, a tap after one refusal shows the
        // explanation, and a tap after a permanent refusal offers settings.
        Intent dispatchTakePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photo;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            photo = new File(Objects.requireNonNull(getContext()).getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg");
        } else {
            photo = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        }

        dispatchTakePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", photo));

        // Both permissions are needed: the camera to take the picture and storage for the copy
        // written in onActivityResult.
        if ((ContextCompat.checkSelfPermission(getActivity(),
                appPermissions[0]) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(getActivity(),
                        appPermissions[1]) == PackageManager.PERMISSION_GRANTED)) {

            startActivityForResult(dispatchTakePictureIntent, 4);
            CommonUtilities.isMenuLoaded = true;
            CommonUtilities.isModuleLoaded = true;
        } else {
            //a rationale should be shown for at least one of the permissions
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (getActivity(),
                            appPermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale
                    (getActivity(),
                            appPermissions[1])) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                TextView textView = new TextView(getActivity());
                textView.setText(getResources().getString(com.ixririx.ipjh.R.string.txt_allow_ipjh_permissions));
                textView.setTextColor(getResources().getColor(com.ixririx.ipjh.R.color.common_text_color));
                textView.setTypeface(null, Typeface.BOLD);
                textView.setTextSize(18);
                textView.setPadding(60, 50, 0, 0);
                alertDialogBuilder.setCustomTitle(textView);
                // The message covers only the permissions that still need a rationale: both texts,
                // camera only, or storage only. denied carries the matching toast text for the
                // DENY button.
                String denied = "";
                if (ActivityCompat.shouldShowRequestPermissionRationale
                        (getActivity(),
                                appPermissions[0])) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale
                            (getActivity(),
                                    appPermissions[1])) {
                        alertDialogBuilder.setMessage
                                (Html.fromHtml(
                                        "<b>Camera</b>" +
                                                "<br/>" +
                                                "This lets you use your camera inside of i-PjH" +
                                                "<br/>" +
                                                "<b>Storage</b>" +
                                                "<br/>" +
                                                "This lets i-PjH storage and access information like photos on your phone and its SD card."));
                        denied = "You denied camera and storage access";
                    } else {
                        alertDialogBuilder.setMessage
                                (Html.fromHtml(
                                        "<b>Camera</b>" +
                                                "<br/>" +
                                                "This lets you use your camera inside of i-PjH" +
                                                "<br/>"));
                        denied = "You denied camera access";
                    }
                } else {
                    alertDialogBuilder.setMessage
                            (Html.fromHtml
                                    ("<b>Storage</b>" +
                                            "<br/>" +
                                            "This lets i-PjH storage and access information like photos on your phone and its SD card."));
                    denied = "You denied storage access";
                }
                //this deny variable should be in final, to use it in inner class setNegativeButton
                final String deny = denied;
                // ALLOW asks for both permissions again under code 100, and
                // onRequestPermissionsResult handles the answer.
                alertDialogBuilder.setPositiveButton("ALLOW",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.cancel();
                                requestPermissions
                                        (appPermissions,
                                                100);
                            }
                        });

                alertDialogBuilder.setNegativeButton("DENY",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick
                                    (DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(),
                                        deny,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                alertDialogBuilder.show();
            } else if (!permissionPrefs.getBoolean
                    (appPermissions[0],
                            false)) {
                //first request
                requestPermissions
                        (appPermissions,
                                100);
            } else {
                // User Directly press never ask again
                AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(getActivity());
                TextView textView = new TextView(getActivity());
                textView.setText(getResources().getString(com.ixririx.ipjh.R.string.txt_allow_ipjh_permissions));
                textView.setTextColor(getResources().getColor(com.ixririx.ipjh.R.color.common_text_color));
                textView.setTypeface(null, Typeface.BOLD);
                textView.setTextSize(18);
                textView.setPadding(60, 50, 0, 0);
                alertDialogBuilder1.setCustomTitle(textView);
                alertDialogBuilder1.setMessage
                        (Html.fromHtml
                                ("<b>Camera</b><br/>This lets you use your camera inside of i-PjH" +
                                        "<br/><b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card." +
                                        "<br/><br/>To enable this, click App Settings below and activate Camera, " +
                                        "Storage under the Permissions menu."));
                // The settings screen opens under code 101; the flag set here lets onResume start
                // the camera if the permission was granted there.
                alertDialogBuilder1.setPositiveButton("APP SETTINGS",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick
                                    (DialogInterface dialog, int which) {
                                dialog.cancel();
                                // The flag is set before leaving, so onResume can open the camera when
                                // the user comes back with the permission granted.
                                returnedFromSettings = true;
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                startActivityForResult(intent, 101);
                                Toast.makeText(getActivity(),
                                        "Go to Permissions to " +
                                                "Grant Camera and Storage",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                alertDialogBuilder1.setNegativeButton("NOT NOW",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick
                                    (DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(),
                                        "You denied camera access",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                alertDialogBuilder1.show();
            }
            //remember that the camera permission has been requested
            SharedPreferences.Editor editor =
                    permissionPrefs.edit();
            // The flag is keyed on the camera permission only and is written on every path that
            // did not start the camera. So the next time no rationale is due, the settings dialog
            // appears instead of a fresh request.
            editor.putBoolean(appPermissions[0], true);
            editor.commit();
        }
    }

    //to launch gallery
    public void launchGallery() {

        // Only storage is needed here. The logic mirrors launchCamera, keyed on appPermissions[1],
        // with code 102 for requests and 103 for settings; the pick intent is launched under code
        // 5 only when storage is already granted.
        Intent i = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if ((ContextCompat.checkSelfPermission(getActivity(),
                appPermissions[1]) != PackageManager.PERMISSION_GRANTED)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (getActivity(),
                            appPermissions[1])) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                TextView textView = new TextView(getActivity());
                textView.setText(getResources().getString(com.ixririx.ipjh.R.string.txt_allow_ipjh_permissions));
                textView.setTextColor(getResources().getColor(com.ixririx.ipjh.R.color.common_text_color));
                textView.setTypeface(null, Typeface.BOLD);
                textView.setTextSize(18);
                textView.setPadding(60, 50, 0, 0);
                alertDialogBuilder.setCustomTitle(textView);
                alertDialogBuilder.setMessage
                        (Html.fromHtml
                                ("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                // ALLOW requests storage alone under code 102, whose grant opens the gallery.
                alertDialogBuilder.setPositiveButton("ALLOW",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick
                                    (DialogInterface dialog,
                                     int which) {
                                dialog.cancel();
                                requestPermissions
                                        (new String[]{appPermissions[1]},
                                                102);
                            }
                        });

                alertDialogBuilder.setNegativeButton("DENY",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick
                                    (DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(),
                                        "You denied storage access",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                alertDialogBuilder.show();
                //first time check
            } else if (!permissionPrefs.getBoolean(appPermissions[1],
                    false)) {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestPermissions(permissions, 102);
            } else {
                //User Directly press never ask again for storage
                AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(getActivity());
                TextView textView = new TextView(getActivity());
                textView.setText(getResources().getString(com.ixririx.ipjh.R.string.txt_allow_ipjh_permissions));
                textView.setTextColor(getResources().getColor(com.ixririx.ipjh.R.color.common_text_color));
                textView.setTypeface(null, Typeface.BOLD);
                textView.setTextSize(18);
                textView.setPadding(60, 50, 0, 0);
                alertDialogBuilder1.setCustomTitle(textView);
                alertDialogBuilder1.setMessage
                        (Html.fromHtml
                                ("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card." +
                                        "<br/><br/>To enable this, click App Settings below and activate " +
                                        "Storage under the Permissions menu."));
                // Settings opens under code 103. No flag is set here, so only the code 103 branch
                // of onActivityResult reacts to the return.
                alertDialogBuilder1.setPositiveButton("APP SETTINGS",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick
                                    (DialogInterface dialog, int which) {
                                dialog.cancel();
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                startActivityForResult(intent, 103);
                                Toast.makeText(getActivity(),
                                        "Go to Permissions to " +
                                                "Grant Storage",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                alertDialogBuilder1.setNegativeButton("NOT NOW",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick
                                    (DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(),
                                        "You denied storage access",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                alertDialogBuilder1.show();
            }
            //remember that the storage permission has been requested
            SharedPreferences.Editor editor =
                    permissionPrefs.edit();
            // The storage flag is separate from the camera flag, so a camera request does not mark
            // storage as asked through this key.
            editor.putBoolean(appPermissions[1], true);
            editor.commit();
        } else {
            startActivityForResult(i, 5);
            CommonUtilities.isModuleLoaded = true;
        }
    }

    //set up the touch, focus and click listeners
    public void setListeners() {
        // The touch listeners return false so the touch still reaches child views and scrolling;
        // the keyboard is hidden only when the touched container itself has focus.
        visitorLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        visitorScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Each text field hides the keyboard when it loses focus.
        inputCompanyName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        inputAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        inputCity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        inputState.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        navigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Back pops only the top entry, which shows the fragment that was hidden when this
                // one was added.
                getActivity().getSupportFragmentManager().popBackStack();

            }
        });

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Old errors are cleared first, so only the field that fails this time shows a
                // message.
                inputCompanyName.setError(null);
                inputAddress.setError(null);
                inputCity.setError(null);
                inputState.setError(null);

                // Store values at the time of the register attempt.
                neighbourhoodName = inputCompanyName.getText().toString();
                address = inputAddress.getText().toString();
                city = inputCity.getText().toString();
                state = inputState.getText().toString();

                int neighbourhoodTypeValue;
                // Position 0 is the placeholder, so any value above 0 is a real type; propertyType
                // itself is set separately by the spinner listener.
                neighbourhoodTypeValue = neighbourhoodType.getSelectedItemPosition();

                // The country list always starts with a fixed item that stays selected by default,
                // so there is always a selection to read.
                selectedCountry = countries.getSelectedItem().toString();

                boolean cancel = false;
                boolean selectionMissing = false;
                View focusView = null;

                if (TextUtils.isEmpty(neighbourhoodName)) {
                    inputCompanyName.setError(getString(com.ixririx.ipjh.R.string.error_field_required));
                    focusView = inputCompanyName;
                    cancel = true;
                } else if (neighbourhoodTypeValue == 0) {
                    focusView = neighbourhoodType;
                    selectionMissing = true;
                } else if (TextUtils.isEmpty(address)) {
                    inputAddress.setError(getString(com.ixririx.ipjh.R.string.error_field_required));
                    focusView = inputAddress;
                    cancel = true;
                } else if (TextUtils.isEmpty(city)) {
                    inputCity.setError(getString(com.ixririx.ipjh.R.string.error_field_required));
                    focusView = inputCity;
                    cancel = true;
                } else if (TextUtils.isEmpty(state)) {
                    inputState.setError(getString(com.ixririx.ipjh.R.string.error_field_required));
                    focusView = inputState;
                    cancel = true;
                } else if (selectedCountry == "") {
                    focusView = countries;
                    selectionMissing = true;
                }

                if (cancel) {
                    // There was an error; don't attempt add and focus the invalid field
                    focusView.requestFocus();
                } else if (selectionMissing) {
                    // A spinner has no selection
                    focusView.requestFocusFromTouch();
                    Toast.makeText(getActivity(), getResources().getString(com.ixririx.ipjh.R.string.txt_please_select_required_data), Toast.LENGTH_SHORT).show();
                } else {
                    // Network availability is checked first, then device compatibility. Either
                    // failure dismisses any open progress dialog and shows a message instead of
                    // sending.
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isDeviceCompatible()) {
                            // hasLogo records whether a photo is held right now. The upload itself
                            // later checks bp again when the request finishes.
                            if (bp != null) {
                                hasLogo = "Y";
                            } else {
                                hasLogo = "N";
                            }

                            (new VisitorAddNeighbourhoodFragment.VisitorAddNeighbourhoodTask(
                                    action,
                                    neighbourhoodName,
                                    propertyType,
                                    address,
                                    city,
                                    state,
                                    selectedCountry,
                                    hasLogo)).execute();

                            // Cleared only on the path that actually starts the request.
                            CommonUtilities.pendingLogout = false;

                        } else {
                            CommonUtilities.dismissProgressDialog();
                            String msg = getResources().getString(com.ixririx.ipjh.R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(), msg, false);
                        }
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String msg = getResources().getString(com.ixririx.ipjh.R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), msg, false);
                    }
                }
            }
        });

        // Opens the camera, gallery or cancel choice; the chosen image reaches photoImage through
        // onActivityResult.
        photoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhotoOptions();
            }
        });

    }

    //to set up the country spinner
    public void setupCountrySpinner() {
        // The list begins with one fixed country, followed by every country name from the local
        // database in the order returned. For example, a database holding A and B gives [fixed, A,
        // B], and the dropdown shows only A and B because item 0 is hidden.
        List<String> countryList = new ArrayList<>();
        List<Country> country;
        DatabaseHandler db = new DatabaseHandler(getActivity());

        country = db.getCountries();
        String countryName = "";
        String countryCode = "";

        countryList.add("Malaysia");

        for (Country ct : country) {
            countryCode = ct.getCode();
            countryName = ct.getName();

            countryCode.trim().equals("");
            //add items to the List
            countryList.add(countryName);
        }

        // Sets the selected item's text to the common font size in pixels each time the selection
        // changes; the view can be null, so it is checked first.
        countries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                float country = getResources().getDimension(com.ixririx.ipjh.R.dimen.common_font_size);
                TextView tv = (TextView) view;
                if (tv != null)
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, country);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Position 0 is drawn as a zero-height, GONE view so it cannot be picked from the list.
        // The other rows are built with a null convertView so that this empty view is never reused
        // for a real row.
        ArrayAdapter countryAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, countryList) {
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View row;
                if (position == 0) { //Hide the first item of Spinner
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    row = tv;
                } else {
                    row = super.getDropDownView(position, null, parent);
                }

                // The scrollbar is turned off on the popup each time a row is built.
                parent.setVerticalScrollBarEnabled(false);
                return row;
            }
        };
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        countries.setAdapter(countryAdapter);
    }

    //to set up the type spinner
    public void setupTypeSpinner() {
        // Fixed three-entry array: placeholder, high-rise and landed, in the order the listener's
        // switch expects.
        options = new String[3];

        options[0] = getResources().getString(com.ixririx.ipjh.R.string.txt_please_select);
        options[1] = getResources().getString(com.ixririx.ipjh.R.string.txt_high_rise);
        options[2] = getResources().getString(com.ixririx.ipjh.R.string.txt_landed);

        neighbourhoodType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Position 1 sets HIGHRISE and position 2 sets LANDED. Position 0 leaves
                // propertyType as it was, and that row is hidden in the dropdown anyway.
                switch (arg2) {
                    case 1:
                        propertyType = "HIGHRISE";
                        break;

                    case 2:
                        propertyType = "LANDED";
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // The closed spinner uses the app's own item layout, while the dropdown rows use the
        // platform layout set below. Position 0 is hidden the same way as in the country spinner.
        ArrayAdapter typeAdapter = new ArrayAdapter<String>(getActivity(), com.ixririx.ipjh.R.layout.spinner_with_front_change, options){
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View row;
                if (position == 0) { //Hide the first item of Spinner
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    row = tv;
                } else {
                    row = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return row;
            }
        };
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        neighbourhoodType.setAdapter(typeAdapter);
    }

    //handle the permission request results for the camera and the gallery
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Code 100 comes from the camera flow (camera and storage) and code 102 from the
        // storage-only flow.
        super.onRequestPermissionsResult(requestCode,
                permissions,
                grantResults);
        switch (requestCode) {
            case 100: {
                // All results must be granted, and an empty array from a cancelled request counts
                // as a refusal. For example, [GRANTED, DENIED] leaves the flag false and the
                // camera does not open.
                boolean hasAllAppsPermissions = grantResults.length > 0;
                //---Check if permission granted ----//
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        hasAllAppsPermissions = false;
                        break;
                    }
                }
                if (hasAllAppsPermissions) {
                    // permission was granted, open the camera
                    openImageSource(1);
                } else {
                    // The camera rationale is checked before storage, so only one explanation
                    // dialog appears per result.
                    if (ActivityCompat.shouldShowRequestPermissionRationale
                            (getActivity(),
                                    appPermissions[0])) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        TextView textView = new TextView(getActivity());
                        textView.setText(getResources().getString(com.ixririx.ipjh.R.string.txt_allow_ipjh_camera));
                        textView.setTextColor(getResources().getColor(com.ixririx.ipjh.R.color.common_text_color));
                        textView.setTypeface(null, Typeface.BOLD);
                        textView.setTextSize(18);
                        textView.setPadding(60, 50, 0, 0);
                        alertDialogBuilder.setCustomTitle(textView);
                        alertDialogBuilder.setMessage
                                ("This lets you use your camera inside of i-PjH");
                        alertDialogBuilder.setPositiveButton("ALLOW",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick
                                            (DialogInterface dialog,
                                             int which) {
                                        dialog.cancel();
                                        // Asks for the camera alone under code 100. The next
                                        // result array then has one entry, and the loop checks
                                        // only that entry.
                                        requestPermissions
                                                (new String[]{appPermissions[0]},
                                                        100);
                                    }
                                });

                        alertDialogBuilder.setNegativeButton("DENY",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick
                                            (DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        Toast.makeText(getActivity(),
                                                "You denied camera access",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                        alertDialogBuilder.show();
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale
                            (getActivity(),
                                    appPermissions[1])) {
                        AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(getActivity());
                        TextView textView = new TextView(getActivity());
                        textView.setText(getResources().getString(com.ixririx.ipjh.R.string.txt_allow_ipjh_storage));
                        textView.setTextColor(getResources().getColor(com.ixririx.ipjh.R.color.common_text_color));
                        textView.setTypeface(null, Typeface.BOLD);
                        textView.setTextSize(18);
                        textView.setPadding(60, 50, 0, 0);
                        alertDialogBuilder1.setCustomTitle(textView);
                        alertDialogBuilder1.setMessage
                                ("This lets i-PjH store and access information like photos on your phone and its SD card.");
                        alertDialogBuilder1.setPositiveButton("ALLOW",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick
                                            (DialogInterface dialog,
                                             int which) {
                                        dialog.cancel();
                                        // Asks for storage alone under code 102; a grant there
                                        // runs case 102, which opens the gallery rather than the
                                        // camera.
                                        requestPermissions
                                                (new String[]{appPermissions[1]},
                                                        102);
                                    }
                                });

                        alertDialogBuilder1.setNegativeButton("DENY",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick
                                            (DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        Toast.makeText(getActivity(),
                                                "You denied storage access",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                        // When no rationale is due for either permission, the system will not ask
                        // again, so only a toast is shown.
                        alertDialogBuilder1.show();
                    } else {
                        //Disabled state appears Go to App permissions to enable
                        Toast.makeText(getActivity(),
                                "Unable to get Permission",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
            break;
            // Only the first result is checked, since every code 102 request in this fragment asks
            // for storage alone.
            case 102: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, open the gallery
                    openImageSource(2);
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale
                            (getActivity(),
                                    appPermissions[1])) {
                        AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(getActivity());
                        TextView textView = new TextView(getActivity());
                        textView.setText(getResources().getString(com.ixririx.ipjh.R.string.txt_allow_ipjh_storage));
                        textView.setTextColor(getResources().getColor(com.ixririx.ipjh.R.color.common_text_color));
                        textView.setTypeface(null, Typeface.BOLD);
                        textView.setTextSize(18);
                        textView.setPadding(60, 50, 0, 0);
                        alertDialogBuilder1.setCustomTitle(textView);
                        alertDialogBuilder1.setMessage
                                ("This lets i-PjH store and access information like photos on your phone and its SD card.");
                        alertDialogBuilder1.setPositiveButton("ALLOW",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick
                                            (DialogInterface dialog,
                                             int which) {
                                        dialog.cancel();
                                        requestPermissions
                                                (new String[]{appPermissions[1]},
                                                        102);
                                    }
                                });

                        alertDialogBuilder1.setNegativeButton("DENY",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick
                                            (DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        Toast.makeText(getActivity(),
                                                "You denied storage access",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                        alertDialogBuilder1.show();
                    } else {
                        //Disabled state appears Go to App permissions to enable
                        Toast.makeText(getActivity(),
                                "Unable to get Permission",
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Set only by the camera's APP SETTINGS button; cleared only in the code 101 branch of
     * onActivityResult once the camera is granted.
     */
    private boolean returnedFromSettings = false;

    @Override
    public void onResume() {
        super.onResume();

        //returned from app setting camera
        if (returnedFromSettings) {
            // Only the camera permission is checked here, and the flag is not cleared here. The
            // camera opens on resume whenever the flag is still set and the camera is granted.
            if ((ContextCompat.checkSelfPermission(getActivity(),
                    appPermissions[0]) == PackageManager.PERMISSION_GRANTED)) {
                openImageSource(1);
            }
        }
    }

    //to get the result from the activities launched by the camera, gallery and settings apps
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Camera and gallery results are handled only when the result is RESULT_OK. The code 101
        // and 103 settings returns sit in the else branches, so they run whatever result the
        // settings screen sets.
        super.onActivityResult(requestCode, resultCode, intent);
        getActivity();
        if (resultCode == Activity.RESULT_OK) {
            // The photo is found by listing the folder the camera wrote to and matching the name
            // temp.jpg. If no file matches, f stays the folder, decoding gives no bitmap, scaling
            // throws, and the outer catch leaves bp unchanged.
            if (requestCode == 1 || requestCode == 4) {
                File f;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    f = new File(Objects.requireNonNull(getContext()).getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString());
                } else {
                    f = new File(Environment.getExternalStorageDirectory().toString());
                }
                File[] files = f.listFiles();
                for (File temp : files != null ? files : new File[0]) {
                    if (temp.getName().equals("temp.jpg")) {
                        f = temp;
                        break;
                    }
                }
                try {
                    Bitmap bitmap;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                    // Scaled to the fixed image-view width and height from resources, whatever the
                    // photo's aspect ratio.
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) getResources().getDimension(com.ixririx.ipjh.R.dimen.imgview_img_width), (int) getResources().getDimension(com.ixririx.ipjh.R.dimen.imgview_img_height), true);

                    // Only code 4 updates the view and bp; code 1 still runs through the scaling
                    // and the saved copy below.
                    if (requestCode == 4) {
                        photoImage.setImageBitmap(bitmap);
                        bp = bitmap;
                    }

                    // The temp file is deleted, and a copy is written to a fixed folder under
                    // external storage, named with the current time in milliseconds plus ".jpg".
                    // If that folder cannot be opened for writing, the exception is printed and
                    // the photo already on screen is kept.
                    String path = Environment.getExternalStorageDirectory()
                            + File.separator
                            + "i-PjH"
                            + File.separator
                            + "default";
                    f.delete();
                    OutputStream fOut = null;
                    String fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
                    File file = new File(path, fileName);
                    try {
                        fOut = new FileOutputStream(file);
                        // 100 means no compression, the lower you go, the stronger the compression
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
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
            } else if (requestCode == 2 || requestCode == 5) {

                // The gallery result is resolved to a file path through the MediaStore DATA
                // column, and the file is then decoded from that path, or from the content
                // URI when the path gives nothing.
                Uri selectedImage = intent.getData();
                String[] filePath = {MediaStore.Images.Media.DATA};

                Cursor c = getActivity().
                        getContentResolver().
                        query(selectedImage,
                                filePath,
                                null,
                                null,
                                null);
                // The query is expected to return a row whose DATA column holds a file path for
                // the picked image.
                c.moveToFirst();

                int columnIndex = c.getColumnIndex(filePath[0]);
                String picturePath = c.getString(columnIndex);
                c.close();

                // When decoding from the path gives no bitmap, the image is read from the content
                // URI instead.
                Bitmap bitmap = (BitmapFactory.decodeFile(picturePath));
                if (bitmap == null) {
                    bitmap = decodeFromUri(selectedImage);
                }

                // A bitmap that is still null is neither scaled nor shown, so bp keeps its earlier
                // value.
                if (bitmap != null) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) getResources().getDimension(com.ixririx.ipjh.R.dimen.imgview_img_width), (int) getResources().getDimension(com.ixririx.ipjh.R.dimen.imgview_img_height), true);
                }
                Log.w("VisitorAddNeighbourhoodFragment", "" + picturePath);

                if (requestCode == 5 && bitmap != null) {
                    photoImage.setImageBitmap(bitmap);
                    bp = bitmap;
                }
            }
            // Reached after either RESULT_OK branch, even when decoding failed.
            result = true;
        } else if (requestCode == 101) { //returning from setting
            // Back from the camera's settings screen under code 101; the camera opens only if the
            // camera permission is now granted.
            if ((ContextCompat.checkSelfPermission(getActivity(),
                    appPermissions[0]) == PackageManager.PERMISSION_GRANTED)) {
                // Clearing the flag here stops onResume from opening the camera a second time for the
                // same trip to settings.
                returnedFromSettings = false;
                openImageSource(1);
            }
        } else if (requestCode == 103) { //returning from setting
            // Back from the storage settings screen under code 103; the gallery opens only if
            // storage is now granted.
            if ((ContextCompat.checkSelfPermission(getActivity(),
                    appPermissions[1]) == PackageManager.PERMISSION_GRANTED)) {
                openImageSource(2);
            }
        }
    }

    private Bitmap decodeFromUri(Uri uri) {
        // The stream is closed automatically. An IOException gives null, and decodeStream also
        // gives null for data it cannot decode.
        try (InputStream in = getActivity().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uploads the logo after the neighbourhood has been created. It depends on logoName, which the
     * add task sets in the background, so it is started only from that task's onPostExecute. The
     * server's reply is only logged and never reaches the UI.
     */
    private class UploadTask extends AsyncTask<Bitmap, Void, Void> {

        @Override
        protected Void doInBackground(Bitmap... bitmaps) {
            // A null first bitmap makes the task return without sending anything.
            if (bitmaps[0] == null)
                return null;

            Bitmap logoBM = bitmaps[0];

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Compressed to JPEG at quality 50 into memory, and the part is read from a byte
            // stream over those bytes.
            logoBM.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            InputStream bais = new ByteArrayInputStream(baos.toByteArray());

            HttpResponse response = null;
            DefaultHttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(CommonUtilities.appServerUrl + "/upload_file.php");

            MultipartEntity mpEntity = new MultipartEntity();
            // The multipart field name is myLogo, and the server-chosen logoName is used as the
            // part's file name.
            mpEntity.addPart("myLogo", logoName, bais);

            post.setEntity(mpEntity);
            Log.i("VisitorAddNeighbourhoodFragment", "request " + post.getRequestLine());

            try {
                // A protocol or I/O failure is printed and leaves response null, so the status log
                // below is skipped.
                response = client.execute(post);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response != null)
                Log.i("VisitorAddNeighbourhoodFragment", "response " + response.getStatusLine().toString());

            // Both streams are closed after the request, whether or not it succeeded.
            try {
                bais.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * These overrides only call super; the upload has no completion or progress handling.
         */
        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
        }
    }

    /**
     * Sends one add request. The values are fixed at construction, so later edits to the form do
     * not affect a request already started. onPreExecute shows the loading dialog, and
     * doInBackground fills the shared requestParams and reads the result into the fragment's
     * fields. onPostExecute closes the loading dialog, then shows either the success or the error
     * dialog.
     */
    private class VisitorAddNeighbourhoodTask extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String companyName;
        private final String propertyType;
        private final String companyAddress;
        private final String companyArea;
        private final String companyState;
        private final String companyCountry;
        private final String withLogo;

        WebService webService = new WebService();

        VisitorAddNeighbourhoodTask(String action, String companyName, String propertyType, String companyAddress, String companyArea,
                                    String companyState, String companyCountry, String withLogo) {

            this.action = action;
            this.companyName = companyName;
            this.propertyType = propertyType;
            this.companyAddress = companyAddress;
            this.companyArea = companyArea;
            this.companyState = companyState;
            this.companyCountry = companyCountry;
            this.withLogo = withLogo;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The keys written here are the request fields the server expects for this action.
            requestParams.put("sAction", action);
            requestParams.put("sCompanyName", companyName);
            requestParams.put("sPropertyType", propertyType);
            requestParams.put("sCompanyAddress", companyAddress);
            requestParams.put("sCompanyArea", companyArea);
            requestParams.put("sCompanyState", companyState);
            requestParams.put("sCompanyCountry", companyCountry);
            requestParams.put("sWithLogo", withLogo);

            response = webService.invokeProjectService(requestParams);

            // parseBoolean gives true only for "true" in any letter case. For example, "TRUE"
            // gives true, while "1" or "yes" give false and lead to the error branch.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    json_array = new JSONArray(response.get("data").toString());
                    // Only the first element of the data array is read. A JSON failure is logged
                    // but leaves success true, so the success dialog still appears and logoName
                    // keeps its earlier value.
                    JSONObject object = json_array.getJSONObject(0);
                    logoName = object.getString("Companylogo");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("VisitorAddNeighbourhoodFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("VisitorAddNeighbourhoodFragment", "Couldn't get any data from the url");
                // The server's error text is kept for showErrorDialog in onPostExecute.
                errorMessage = response.get("error").toString();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(com.ixririx.ipjh.R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // The loading dialog opened in onPreExecute is closed before either result dialog is
            // shown.
            CommonUtilities.dismissProgressDialog();

            if (success) {
                try {
                    // Milliseconds are divided down to whole seconds, so 1234567 ms becomes
                    // "1234".
                    Long tsLong = System.currentTimeMillis() / 1000;
                    String ts = tsLong.toString();
                    timestamp = ts;

                    // bp is read again here rather than using the hasLogo snapshot, so the photo
                    // held when the request finishes is the one that gets uploaded.
                    if (bp != null) {
                        (new VisitorAddNeighbourhoodFragment.UploadTask()).execute(bp);
                    }
                    // The success dialog opens whether or not an upload was started, and it does
                    // not wait for the upload to finish.
                    showSuccessDialog();
                } catch (Exception e) {
                    Log.e("VisitorAddNeighbourhoodFragment", "Fail to save photo. Error:" + e.getMessage());
                }
            } else {
                // Reached when the server did not report success; errorMessage holds the server's
                // error text.
                showErrorDialog(errorMessage);
            }
        }
    }

}
