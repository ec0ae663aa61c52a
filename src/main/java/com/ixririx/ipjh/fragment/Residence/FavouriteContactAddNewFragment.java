/*
 * Collects a new favourite visitor's name, mobile number, email, identity number, gender,
 * nationality, car plate and optional photo, and posts them to the project web service from a
 * background task. onCreate reads the session token and any prefilled name and mobile number from
 * the arguments. onCreateView binds the views, fills both spinners and wires the click handlers.
 * The photo comes from the camera or the gallery after a chain of runtime permission checks,
 * explanation dialogs and, when needed, a trip to the app settings screen; onActivityResult then
 * decodes the image into the preview and records photoPath and hasPhoto. Saving checks the name,
 * runs AddMyNewFavouriteVisitorTask and shows a success or failure dialog whose OK button finishes
 * the host activity with RESULT_OK.
 */
package com.ixririx.ipjh.fragment.Residence;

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
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.InputFilter;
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

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.CCP.CountryCodePicker;
import com.ixririx.ipjh.SearchableSpinner.SearchableSpinner;
import com.ixririx.ipjh.bean.Country;
import com.ixririx.ipjh.helper.DatabaseHandler;
import com.ixririx.ipjh.utils.CommonUtilities;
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

import com.loopj.android.http.RequestParams;

public class FavouriteContactAddNewFragment extends Fragment {

	private TextInputEditText nameEdit, mobileEdit, emailEdit, carPlateEdit, identityEdit;
	private CountryCodePicker countryCodePicker;
    private Spinner genderSpinner;
    private SearchableSpinner nationalitySpinner;
    private ImageView photoView, cameraIcon;
    private Button saveButton;
    private ImageButton backButton;
    private LinearLayout actionBarLayout, topContainer, bottomContainer;
    /**
     * Sent as the sAction parameter of the request that the background task builds.
     */
    private String actionName = "addMyNewFavouriteVisitor";
    /**
     * One params object shared by every AddMyNewFavouriteVisitorTask this fragment starts;
     * doInBackground puts all fields into it before the call.
     */
    RequestParams request = new RequestParams();
    private TextInputLayout nameLayout, emailLayout;

	/**
	 * Index 0 is the camera permission and index 1 the storage permission. The launch methods,
	 * onResume and onActivityResult read this array by those positions, and permissionPrefs keeps
	 * one flag per permission name.
	 */
	String[] permissions = new String[]{
		Manifest.permission.CAMERA,
		Manifest.permission.WRITE_EXTERNAL_STORAGE};

	private SessionManager sessionManager;
	/**
	 * Holds a boolean per permission name that is set once the app has asked for that permission.
	 * When no rationale is due, this flag tells a first request apart from a permanent denial.
	 */
	private SharedPreferences permissionPrefs;
	private String[] genderItems = null;
    private AlertDialog resultDialog;
    private String token = "";
	
	/**
	 * contactName and mobileNo may be prefilled from the fragment arguments in onCreate, before
	 * bindViews copies them into the inputs. photoPath is the absolute path of the chosen image.
	 * photoTimestamp names the camera output file so that onActivityResult can find it again.
	 */
	private String identityNo, gender = "", contactName = "", mobileNo = "", email = "", nationality = "", vehicleNo = "", photoPath = "", photoTimestamp;
	private String sourceFragment = "";
	/**
	 * hasPhoto decides whether the upload attaches photo1 and whether the gender spinner may swap
	 * the preview for a default picture. awaitingSettingsReturn is set just before the app
	 * settings are opened for camera access, so that onResume can retry the camera.
	 */
	private boolean hasPhoto = false, awaitingSettingsReturn = false;
	
	/**
	 * Reads every input, normalises the mobile number and gender, and starts the upload only when
	 * the name is filled in; every other field may be empty.
	 */
	private void submitVisitor() {
        contactName     = nameEdit.getText().toString();
        mobileNo        = mobileEdit.getText().toString();
        email           = emailEdit.getText().toString();
        identityNo      = identityEdit.getText().toString();
        gender          = identityEdit.getText().toString();
        nationality     = nationalitySpinner.getSelectedItem().toString();
        vehicleNo       = carPlateEdit.getText().toString();
        
        // An empty number stays empty; otherwise the picker's code is put in front, e.g. +60 and
        // 123456789 become +60123456789.
        if (!TextUtils.isEmpty(mobileNo))
            mobileNo = countryCodePicker.getSelectedCountryCodeWithPlus() + mobileNo;
        
        // Gender comes from the spinner position alone: position 0 sends M and any other position
        // sends F, whatever was assigned above.
        if (genderSpinner.getSelectedItemPosition() == 0) {
            gender = "M";
        } else {
            gender = "F";
        }
        
        // A blank name shows an inline error and sends nothing, so the user can correct it and
        // press save again.
        if (contactName.isEmpty()) {
            nameEdit.setError(getResources().getString(R.string.error_field_required));
        } else {
            new AddMyNewFavouriteVisitorTask(actionName, token, contactName, gender, mobileNo, email, identityNo, nationality, vehicleNo, photoPath).execute();
        }
    }

	/**
	 * Must run after onCreate, because it copies the name and number taken from the arguments into
	 * the new views.
	 */
	private void bindViews(View view) {
        nameEdit             = view.findViewById(R.id.edt_name);
        mobileEdit           = view.findViewById(R.id.edt_mobile_no);
        emailEdit            = view.findViewById(R.id.edt_email);
        identityEdit         = view.findViewById(R.id.edt_driving_license_no);
        carPlateEdit         = view.findViewById(R.id.edt_car_plate_no);
        genderSpinner        = view.findViewById(R.id.spin_gender);
        nationalitySpinner   = view.findViewById(R.id.spin_nationality);
        photoView            = view.findViewById(R.id.img_photo);
        cameraIcon           = view.findViewById(R.id.camera_icon);
        saveButton           = view.findViewById(R.id.btn_save);
        backButton           = view.findViewById(R.id.img_navigate_back);
        actionBarLayout      = view.findViewById(R.id.ll_action_bar);
        topContainer         = view.findViewById(R.id.top_container);
        bottomContainer      = view.findViewById(R.id.bottom_container);
        countryCodePicker    = view.findViewById(R.id.ccp);
        nameLayout           = view.findViewById(R.id.lyt_name);
        emailLayout          = view.findViewById(R.id.lyt_email);
        nameLayout.setHint(getResources().getString(R.string.txt_name).toUpperCase());
        emailLayout.setHint(getResources().getString(R.string.txt_email).toUpperCase());

        // The car plate and identity number are turned to upper case as they are typed.
        addAllCapsFilter(carPlateEdit);
        addAllCapsFilter(identityEdit);
        // The gender spinner is set up before any prefill. Its default selection also makes the
        // listener show the male default photo while no photo has been chosen.
        setupGenderSpinner();
        setupNationalitySpinner();

        if (!contactName.isEmpty()) {
            nameEdit.setText(contactName);
        }

        // A number containing a plus sign is treated as international and handed whole to the
        // picker through setFullNumber. Any other number loses its first character, e.g.
        // 0123456789 is shown as 123456789.
        if (!mobileNo.isEmpty()) {
            if (mobileNo.contains("+")) {
                countryCodePicker.registerCarrierNumberEditText(mobileEdit);
                mobileEdit.setText(mobileNo);
                countryCodePicker.setFullNumber(mobileEdit.getText().toString());
            } else {
                mobileEdit.setText(mobileNo.substring(1));
            }
        }
	}

    /**
     * type 1 opens the camera with request code 1 and type 2 opens the gallery with request code
     * 2. Any other value starts nothing but still sets isModuleLoaded. Callers use this only once
     * the needed permission is known to be granted.
     */
    private void startPhotoIntent(int type) {
        if (type == 1) {//take photo
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            SimpleDateFormat timeStamp = new SimpleDateFormat("yyyyMMddHHmmss");
            // A 14-digit stamp taken from the device clock. onActivityResult looks for exactly
            // img_<stamp>.jpg in the external storage root, so this field must not change between
            // the launch and the result.
            photoTimestamp = timeStamp.format(Calendar.getInstance().getTimeInMillis());
            String file_name = "/img_" + photoTimestamp + ".jpg";
            File file = new File(Environment.getExternalStorageDirectory(), file_name);

            // The camera app writes the full image to this file through the FileProvider
            // authority, so the result intent carries no image data.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", file));
            startActivityForResult(cameraIntent, 1);
            CommonUtilities.isMenuLoaded = true;
        } else if (type == 2) {//open gallery
            Intent openGalleryIntent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(openGalleryIntent, 2);
        }

        CommonUtilities.isModuleLoaded = true;
    }

    /**
     * Offers camera, gallery or cancel. A choice is matched by its text, so the three strings must
     * differ.
     */
    private void showPhotoOptionsDialog() {
        final CharSequence[] items = {
                getResources().getString(R.string.txt_take_photo),
                getResources().getString(R.string.txt_choose_from_gallery),
                getResources().getString(R.string.txt_action_cancel)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (items[which].equals(getResources().getString(R.string.txt_take_photo))) {
                    launchCameraWithPermission();
                } else if (items[which].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                    launchGalleryWithPermission();
                } else if (items[which].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });

        builder.show();
    }

    /**
     * Appends AllCaps after the existing filters instead of replacing them, so filters from the
     * layout, such as a length limit, keep working; a field with one filter ends up with two.
     */
    private void addAllCapsFilter(TextInputEditText editText) {
        InputFilter[] filters = editText.getFilters();
        InputFilter[] newFilters = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, newFilters, 0, filters.length);
        newFilters[filters.length] = new InputFilter.AllCaps();
        editText.setFilters(newFilters);
    }

    /**
     * Taps on the action bar and on both containers only hide the keyboard. The photo and the
     * camera icon open the photo dialog. Save hides the keyboard before validating. Back finishes
     * the activity without setting a result.
     */
    private void setClickListeners() {
	    actionBarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
            }
        });

        topContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
            }
        });

        bottomContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
            }
        });

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoOptionsDialog();
            }
        });

        cameraIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoOptionsDialog();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                submitVisitor();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                getActivity().finish();
            }
        });
    }

    /**
     * Chooses the success or failure layout from type and fills it with the matching message. The
     * dialog can't be cancelled, so it stays until OK is pressed.
     */
    private void showResultDialog(int type) {//1 = success, otherwise failure
        int layoutResourceId;

        if (type == 1) {
            layoutResourceId = R.layout.dialog_action_success;
        } else {
            layoutResourceId = R.layout.dialog_action_fail;
        }

        View dialogView = LayoutInflater.from(getActivity()).inflate(layoutResourceId, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);
        final Button btnOK = dialogView.findViewById(R.id.btn_ok);
        TextView tvMsg = dialogView.findViewById(R.id.tv_msg);
        LinearLayout mainLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        // The custom backgrounds are applied only from Lollipop on; older versions keep the
        // layout's own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainLayout.setBackgroundResource(R.drawable.common_dialog);
            btnOK.setBackgroundResource(R.drawable.common_dialog_button);
        }

        String msg;

        if (type == 1) {
            msg = getResources().getString(R.string.txt_visitor_added_successfully);
        } else {
            msg = getResources().getString(R.string.txt_visitor_add_fail);
        }

        // The [name] placeholder in either message is replaced by the name last read in
        // submitVisitor; with the name X, "[name] added" becomes "X added".
        String newMsg = msg.replace("[name]", contactName);

        try {
            tvMsg.setText(newMsg);
        } catch (Exception e) {
            Log.e("FavouriteContactAddNewFragment", "" + e.getMessage());
        }

        resultDialog = builder.create();
        // The transparent window lets the layout's own background set the dialog's visible shape,
        // without the default frame.
        resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        resultDialog.show();

        // OK ends the flow whatever the outcome: the host activity receives RESULT_OK even after a
        // failure, and is then closed.
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resultDialog.dismiss();
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in a private preferences file, so the asked-before flags survive restarts.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> userDetails = sessionManager.getUserDetails();
        // The token travels with every request as sToken.
        token = userDetails.get("token");

        // Arguments are optional; without them, the name, number and source stay empty.
        Bundle bundle = getArguments();

        if (bundle != null) {
            contactName = bundle.getString("contactName", contactName);
            mobileNo = bundle.getString("contactMobileNumber", mobileNo);
            sourceFragment = bundle.getString("FRAGMENT_FROM", sourceFragment);
        }
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views are bound before the listeners are set, because setClickListeners uses the bound
        // fields.
        View view = inflater.inflate(R.layout.fragment_favourite_contact_add_new, container, false);
        bindViews(view);
        setClickListeners();
        return view;
    }

	/**
	 * Handles request code 100 (camera plus storage, from the camera path) and 102 (storage alone,
	 * from the gallery path). On a grant it launches the matching intent; otherwise it explains
	 * again or reports that the permission can't be obtained.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Stays false for an empty result array, which Android delivers when the request is
		// interrupted, so that case counts as a denial.
		boolean granted = false;

		if (requestCode == 100) {
			// Every entry must be granted; the first denial sets false and stops the loop, e.g.
			// [granted, denied] gives false.
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				} else {
					granted = true;
				}
			}

			if (granted) {//permission given
				startPhotoIntent(1);
			} else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {//permission denied, requestPermissions again
				// The camera rationale is checked before the storage one, so when both are due
				// only this dialog appears, and its ALLOW asks for the camera alone.
				AlertDialog.Builder alert;
				TextView title;

				alert = new AlertDialog.Builder(getActivity());
				title = new TextView(getActivity());
				title.setText(getResources().getString(R.string.txt_allow_ipjh_camera));
				title.setTextColor(getResources().getColor(R.color.common_text_color));
				title.setTypeface(null, Typeface.BOLD);
				title.setTextSize(18);
				title.setPadding(60, 50, 0, 0);
				alert.setCustomTitle(title);

				alert.setMessage("This lets you use your camera inside of i-PjH");
				alert.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// Reuses code 100, so the answer comes back through this same branch.
						requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
					}
				});
				alert.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
					}
				});
				
				alert.show();
			} else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				AlertDialog.Builder alert;
				TextView title;

				alert = new AlertDialog.Builder(getActivity());
				title = new TextView(getActivity());
				title.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
				title.setTextColor(getResources().getColor(R.color.common_text_color));
				title.setTypeface(null, Typeface.BOLD);
				title.setTextSize(18);
				title.setPadding(60, 50, 0, 0);
				alert.setCustomTitle(title);

				alert.setMessage("This lets i-PjH store and access information like photos on your phone and its SD card.");
				alert.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// Here ALLOW asks for both permissions again under code 100.
						requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
					}
				});
				alert.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
					}
				});

				alert.show();
			} else {//got permission not granted, after DENY & DON'T ASK AGAIN
				// Reached when neither permission has a rationale due, which after a denial means
				// the system will no longer show its prompt.
				Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 102) {
			// Only the first result is checked, because code 102 asks for storage alone.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {//only storage permission
				startPhotoIntent(2);
			} else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				AlertDialog.Builder alert;
				TextView title;

				alert = new AlertDialog.Builder(getActivity());
				title = new TextView(getActivity());
				title.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
				title.setTextColor(getResources().getColor(R.color.common_text_color));
				title.setTypeface(null, Typeface.BOLD);
				title.setTextSize(18);
				title.setPadding(60, 50, 0, 0);
				alert.setCustomTitle(title);

				alert.setMessage("This lets i-PjH store and access information like photos on your phone and its SD card.");
				alert.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
					}
				});
				alert.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
					}
				});

				alert.show();
			} else {//got permission not granted, after DENY & DON'T ASK AGAIN
				Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
			}
		}
	}
	@Override
    public void onResume() {
        super.onResume();

        // Reopens the camera after a return from app settings if camera access was granted there;
        // storage is not checked. onActivityResult for code 101 runs before onResume and clears
        // the flag, so this acts when that result doesn't reach the 101 branch, such as when
        // settings return RESULT_OK.
        if (awaitingSettingsReturn && ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            startPhotoIntent(1);
        }
    }
	
	/**
	 * Runs the upload off the main thread. onPreExecute shows a loading dialog, doInBackground
	 * builds and sends the request, and onPostExecute hides the dialog and shows the result. All
	 * values are captured at construction except hasPhoto, which is read from the fragment when
	 * the request is built.
	 */
	private class AddMyNewFavouriteVisitorTask extends AsyncTask<Void, Void, Void> {
        private final String actionName;
        private final String token;
        private final String contactName;
        private final String gender;
        private final String mobileNo;
        private final String email;
        private final String identityNo;
        private final String nationality;
        private final String vehicleNo;
        private final String photoPath;
        HashMap<String, Object> httpRequest;
        Boolean success;

        AddMyNewFavouriteVisitorTask(String actionName, String token, String contactName, String gender, String mobileNo, String email, String identityNo, String nationality, String vehicleNo, String photoPath) {
            this.actionName = actionName;
            this.token = token;
            this.contactName = contactName;
            this.gender = gender;
            this.mobileNo = mobileNo;
            this.email = email;
            this.identityNo = identityNo;
            this.nationality = nationality;
            this.vehicleNo = vehicleNo;
            this.photoPath = photoPath;
        }

        /**
         * Blocks on the web service call. Boolean.parseBoolean gives true only for the text "true"
         * in any letter case, so a response value such as "1" counts as a failure.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            request.put("sRequestType", "POST");
            request.put("sAction", actionName);
            request.put("sToken", token);
            request.put("sName", contactName);
            request.put("sMobile", mobileNo);
            request.put("sEmail", email);
            request.put("sIdentityNo", identityNo);
            request.put("sGender", gender);
            request.put("sNationality", nationality);
            request.put("sVehicleNo", vehicleNo);

            // A missing photo file is only logged, and the visitor is still sent without photo1.
            if (hasPhoto) {
                try {
                    request.put("photo1", new File(photoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            WebService webService = new WebService();
            httpRequest = webService.invokeProjectService(request);
            success = Boolean.parseBoolean(httpRequest.get("success").toString());
            Log.d("RESPONSE", String.valueOf(httpRequest));
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // Success maps to dialog type 1 and failure to 0.
            showResultDialog(success ? 1 : 0);
        }
    }

    /**
     * Function to hideKeyboard.
     */
    public void hideKeyboard(View view) {
        // Uses the given view's window token, so any view in the fragment's window will do.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

	/**
	 * Opens the camera when both camera and storage are granted. Otherwise it shows a rationale
	 * dialog, asks the system directly on the first request, or after that points the user to app
	 * settings. Every path except the direct launch ends by marking the camera permission as asked
	 * in permissionPrefs.
	 */
	public void launchCameraWithPermission() {
		// The output file and photoTimestamp are set before the permission check, so the stamp
		// changes even when the camera isn't opened; startPhotoIntent makes a fresh stamp when the
		// camera is launched later.
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		SimpleDateFormat timeStamp = new SimpleDateFormat("yyyyMMddHHmmss");
		photoTimestamp = timeStamp.format(Calendar.getInstance().getTimeInMillis());
		String file_name = "/img_" + photoTimestamp + ".jpg";
		File file = new File(Environment.getExternalStorageDirectory(), file_name);

		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", file));

		if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED &&
			ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
			startActivityForResult(cameraIntent, 1);
			CommonUtilities.isMenuLoaded = true;
			CommonUtilities.isModuleLoaded = true;
			return;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
			AlertDialog.Builder alert;
			TextView title;
			String permissionType;

			alert = new AlertDialog.Builder(getActivity());
			title = new TextView(getActivity());
			title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
			title.setTextColor(getResources().getColor(R.color.common_text_color));
			title.setTypeface(null, Typeface.BOLD);
			title.setTextSize(18);
			title.setPadding(60, 50, 0, 0);
			alert.setCustomTitle(title);

			// In this branch at least one rationale is due. If the camera rationale is false, only
			// storage needs explaining; if the storage rationale is false, only the camera does;
			// otherwise both are listed.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
				alert.setMessage(Html.fromHtml(
					"<b>Storage</b><br/>" +
						"This lets i-PjH storage and access information like photos on your phone and its SD card."));
				permissionType = "You denied storage access";
			} else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
				alert.setMessage(Html.fromHtml(
					"<b>Camera</b><br/>" +
						"This lets you use your camera inside of i-PjH<br/>"));
				permissionType = "You denied camera access";
			} else {
				alert.setMessage(Html.fromHtml(
					"<b>Camera</b><br/>" +
						"This lets you use your camera inside of i-PjH<br/>" +
						"<b>Storage</b><br/>" +
						"This lets i-PjH storage and access information like photos on your phone and its SD card."));
				permissionType = "You denied camera and storage access";
			}

			alert.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					requestPermissions(permissions, 100);
				}
			});

			alert.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					Toast.makeText(getActivity(), permissionType, Toast.LENGTH_SHORT).show();
				}
			});

			alert.show();
		} else if (!permissionPrefs.getBoolean(permissions[0], false)) {//requestPermission
			// No rationale is due and the asked flag is unset, so this is the first request and
			// the system dialog is shown directly.
			requestPermissions(permissions, 100);
		} else {//dialog pointing to app settings
			// The permission was asked before and no rationale is due, so the system won't prompt
			// again and only app settings can grant access.
			AlertDialog.Builder alert;
			TextView title;

			alert = new AlertDialog.Builder(getActivity());
			title = new TextView(getActivity());
			title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
			title.setTextColor(getResources().getColor(R.color.common_text_color));
			title.setTypeface(null, Typeface.BOLD);
			title.setTextSize(18);
			title.setPadding(60, 50, 0, 0);
			alert.setCustomTitle(title);

			alert.setMessage(Html.fromHtml(
				"<b>Camera</b><br/>" +
					"This lets you use your camera inside of i-PjH<br/>" +
					"<b>Storage</b><br/>" +
					"This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>" +
					"To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
			alert.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// Set before leaving, so that onResume can retry the camera when the user
					// comes back.
					awaitingSettingsReturn = true;
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
					intent.setData(uri);
					// Code 101 returns to onActivityResult, which clears the flag and opens the
					// camera if access was granted.
					startActivityForResult(intent, 101);
					Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
				}
			});

			alert.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
				}
			});

			alert.show();
		}

		//update permissionStatus
		SharedPreferences.Editor editor = permissionPrefs.edit();
		// Runs on every path except the direct launch, including the first system request, so the
		// next call with no rationale due goes to the settings dialog.
		editor.putBoolean(permissions[0], true);
		editor.commit();
	}

	/**
	 * Gallery counterpart of launchCameraWithPermission, driven only by the storage permission and
	 * by request codes 2, 102 and 103. It never sets awaitingSettingsReturn, so a return from
	 * settings is handled only in onActivityResult.
	 */
	public void launchGalleryWithPermission() {
		Intent openGalleryIntent = new Intent(Intent.ACTION_PICK,
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		if (ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
			startActivityForResult(openGalleryIntent, 2);
			CommonUtilities.isModuleLoaded = true;
			return;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
			AlertDialog.Builder alert;
			TextView title;

			alert = new AlertDialog.Builder(getActivity());
			title = new TextView(getActivity());
			title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
			title.setTextColor(getResources().getColor(R.color.common_text_color));
			title.setTypeface(null, Typeface.BOLD);
			title.setTextSize(18);
			title.setPadding(60, 50, 0, 0);
			alert.setCustomTitle(title);

			alert.setMessage(Html.fromHtml(
				"<b>Storage</b><br/>" +
					"This lets i-PjH storage and access information like photos on your phone and its SD card."));

			alert.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
				}
			});
			alert.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
				}
			});

			alert.show();
		} else if (!permissionPrefs.getBoolean(permissions[1], false)) {//requestPermission
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
		} else {//dialog pointing to app settings
			AlertDialog.Builder alert;
			TextView title;

			alert = new AlertDialog.Builder(getActivity());
			title = new TextView(getActivity());
			title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
			title.setTextColor(getResources().getColor(R.color.common_text_color));
			title.setTypeface(null, Typeface.BOLD);
			title.setTextSize(18);
			title.setPadding(60, 50, 0, 0);
			alert.setCustomTitle(title);

			alert.setMessage(Html.fromHtml(
				"<b>Storage</b><br/>" +
					"This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>" +
					"To enable this, click App Settings below and activate Storage under the Permissions menu."));
			alert.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
					intent.setData(uri);
					startActivityForResult(intent, 103);
					Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
				}
			});

			alert.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
				}
			});

			alert.show();
		}

		//update permissionStatus
		SharedPreferences.Editor editor = permissionPrefs.edit();
		// Same marking as on the camera path, here for the storage flag.
		editor.putBoolean(permissions[1], true);
		editor.commit();
	}

	//run time dropdown list
	public void setupNationalitySpinner() {
		DatabaseHandler db = new DatabaseHandler(getActivity());
		List<Country> countryList = db.getCountries();
		List<String> contactNames = new ArrayList<>();
		contactNames.add("Malaysian");

		for (Country cn : countryList) {
			String countryCode = cn.getCode();
			String countryName = cn.getName();

			//fall back to the other value when blank
			if (countryCode.trim().equals("")) {
				contactNames.add(countryName);
			} else {
				contactNames.add(countryCode);
			}
		}

		//remove duplicate words
		for (int j = 0; j < contactNames.size(); j++) {
			// Keeps the first occurrence of each entry, in order. The i-- after a removal makes
			// the loop check the element that shifted into slot i, so [A, B, A, A] becomes [A, B].
			String str = contactNames.get(j);

			for (int i = j + 1; i < contactNames.size(); i++) {
				if (contactNames.get(i).equals(str)) {
					contactNames.remove(i);
					i--;
				}
			}
		}

		// Resizes the selected item's view to the common font size; the view may be null, hence
		// the check.
		nationalitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				TextView tvText = (TextView) view;

				//size
				float fontSize = getResources().getDimension(R.dimen.common_font_size);

				if (tvText != null) {
					tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
			android.R.layout.simple_spinner_item, contactNames) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View mView = null;

				// The first entry is drawn as a gone, zero-height view, so it can't be picked from
				// the list, yet it stays the initial selection shown in the closed spinner.
				if (position == 0) {//hidden first line
					TextView tv = new TextView(getContext());
					tv.setHeight(0);
					tv.setVisibility(View.GONE);
					mView = tv;
				} else {//Set and display visible
					// Passing null as convertView makes each visible row inflate fresh instead of
					// reusing a recycled row, which could be the hidden zero-height view.
					mView = super.getDropDownView(position, null, parent);
				}

				//Hide scrollbar
				parent.setVerticalScrollBarEnabled(false);
				return mView;
			}
		};

		// Drop down layout style - list view with radio button
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		nationalitySpinner.setAdapter(dataAdapter);
		nationalitySpinner.setTitle(getResources().getString(R.string.txt_nationality));
	}

	/**
	 * Dispatches on the request code. Codes 1 and 2 act only when resultCode is RESULT_OK, while
	 * 101 and 103 (returns from app settings) are checked only when it is not, because they sit on
	 * the else branch.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1) {//camera
				// Scans the external storage root for the file named at launch.
				File files = new File(Environment.getExternalStorageDirectory().toString());
				File listFile[] = files.listFiles();
				//falls back to the storage directory when the new photo is not found
				File fileToDelete = files;

				for (File file : listFile) {
					if (file.getName().equals("img_" + photoTimestamp + ".jpg")) {
						fileToDelete = file;
						break;
					}
				}

				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Any failure here, including a missing file, is only logged and leaves the
					// previous preview, photoPath and hasPhoto unchanged.
					Bitmap bitmap = BitmapFactory.decodeFile(fileToDelete.getAbsolutePath(), options);
					bitmap = ExifUtils.rotateIfRequired(fileToDelete.getAbsolutePath(), bitmap);

					//set image 1
					Bitmap photoNew = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.2), (int) (bitmap.getHeight() * 0.2), true);
					photoView.setImageBitmap(photoNew);
					// The full-size file is what gets uploaded; the scaled bitmap is only for
					// display.
					photoPath = fileToDelete.getAbsolutePath();
					hasPhoto = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == 2) {//gallery
				try {
					// The gallery URI is resolved to a file path through the DATA column, so the
					// same decode-by-path and upload-by-path code can be used.
					Uri selectedImage = intent.getData();
					String[] filePath = {MediaStore.Images.Media.DATA};
					Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePath, null, null, null);
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePath[0]);
					String picturePath = cursor.getString(columnIndex);
					cursor.close();

					BitmapFactory.Options options = new BitmapFactory.Options();
					Bitmap bitmap = BitmapFactory.decodeFile(picturePath, options);
					bitmap = ExifUtils.rotateIfRequired(picturePath, bitmap);

					//set image 1
					Bitmap photoNew = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.8), (int) (bitmap.getHeight() * 0.8), true);
					photoView.setImageBitmap(photoNew);
					photoPath = picturePath;
					hasPhoto = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (requestCode == 101) {//from setting
			// Cleared here so that onResume does not open the camera a second time.
			awaitingSettingsReturn = false;
			if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {//camera
				startPhotoIntent(1);
			}
		} else if (requestCode == 103) {//from setting
			// Only storage is checked before the gallery is reopened.
			if (ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {//storage
				startPhotoIntent(2);
			}
		}
	}

	/**
	 * Fills the spinner with male then female; position 0 maps to M and position 1 to F, matching
	 * submitVisitor.
	 */
	public void setupGenderSpinner() {
		genderItems = new String[2];
		genderItems[0] = getString(R.string.txt_male);
		genderItems[1] = getString(R.string.txt_female);

		genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				TextView tvText = (TextView) view;

				//size
				float fontSize = getResources().getDimension(R.dimen.common_font_size);

				if (tvText != null) {
					tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				}

				// While no photo has been chosen, the preview follows the selected gender's
				// default picture; a chosen photo is never replaced.
				if (i == 0) {//male
					gender = "M";

					if (!hasPhoto) {
						photoView.setImageResource(R.drawable.default_photo_male_visitor);
					}
				} else if (i == 1) {//female
					gender = "F";

					if (!hasPhoto) {
						photoView.setImageResource(R.drawable.default_photo_female_visitor);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
			android.R.layout.simple_spinner_item, genderItems);

		// Drop down layout style - list view with radio button
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		genderSpinner.setAdapter(dataAdapter);
		// Makes male the default, which through the listener also sets the male default photo.
		genderSpinner.setSelection(0);
	}
}
