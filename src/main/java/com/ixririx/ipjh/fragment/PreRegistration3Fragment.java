/*
 * Collects a visitor's own details for a pre-registered visit and submits them to the project web
 * service. onCreate reads the visit chosen on earlier screens from its arguments. It starts
 * GetExtraField, which adds one EditText per company-defined field, and, for a logged-in user,
 * getUserDetail, which prefills the form. Submit runs validateAndSubmit and then addVisitor; on
 * success that task starts the photo and QR uploads, the extra-field values, any weekly schedule,
 * push registration and the host email. The six web-service tasks share requestParams, responseMap
 * and requestSuccess, and image capture goes through a permission flow keyed by request codes 1, 2
 * and 100 to 103.
 */
package com.ixririx.ipjh.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.os.Handler;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gcm.GCMRegistrar;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.CCP.CountryCodePicker;
import com.ixririx.ipjh.SearchableSpinner.SearchableSpinner;
import com.ixririx.ipjh.bean.Country;
import com.ixririx.ipjh.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.ipjh.fragment.Residence.FavouriteVisitorListingFragment;
import com.ixririx.ipjh.gcm.ServerUtilitiesVisitor;
import com.ixririx.ipjh.gcm.WakeLocker;
import com.ixririx.ipjh.helper.DatabaseHandler;
import com.ixririx.ipjh.helper.MultipartEntity;
import com.ixririx.ipjh.qrcode.QRCodeEncoder;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DownloadProfilePhoto;
import com.ixririx.ipjh.utils.SendEmailWebservices;
import com.ixririx.ipjh.utils.SendPushNotification;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

public class PreRegistration3Fragment extends Fragment {

	// Layout components
	private LinearLayout visitorGroupLayout, extraFieldLayout, visitor1Layout,
			visitor2Layout, visitor3Layout, visitor4Layout, visitor5Layout,
			rootLayout;
	private Button cancelButton, submitButton;
	/**
	 * Holds the nationality labels built in populateNationalitySpinner, where index 0 is always
	 * "Malaysian".
	 */
	private SearchableSpinner nationalitySpinner;
	/**
	 * genderSpinner position 0 means "M" and 1 means "F"; a visitorGroupSpinner position p above 0
	 * stands for a group of p + 1 people.
	 */
	private Spinner genderSpinner, visitorGroupSpinner;
	private ImageButton backButton;
	private ImageView photoView, uploadPhotoView;
	private ScrollView contentScrollView;
	/**
	 * The five visitor name fields belong to the rows visitor1Layout to visitor5Layout, and
	 * validation reads each one only while its row is visible. dynamicEditText and dynamicLabel
	 * only ever hold the last extra field that GetExtraField built.
	 */
	private EditText nameEditText, mobileEditText, emailEditText,
			identityEditText, visitorName1EditText, visitorName2EditText,
			visitorName3EditText, visitorName4EditText, visitorName5EditText,
			dynamicEditText;
	private TextView dynamicLabel;
	private CountryCodePicker countryCodePicker;
	private ProgressBar progressBar;

	// Values from previous fragment
	private String companyId, companyName, personId, personName, personEmail,
			unitId, unitNo, blockName, levelNo, streetName, visitType,
			visitPurpose, checkInType, recurringStartDate, recurringEndDate,
			visitDate, visitTime, departureDate, departureTime, settingPhoto,
			fragmentFrom, checkInBy, vehicleType, vehicleNo;

	// Recurring schedule
	private String recurringSunday = "N", recurringMonday = "N",
			recurringTuesday = "N", recurringWednesday = "N",
			recurringThursday = "N", recurringFriday = "N",
			recurringSaturday = "N", recurringSundayTime = "",
			recurringMondayTime = "", recurringTuesdayTime = "",
			recurringWednesdayTime = "", recurringThursdayTime = "",
			recurringFridayTime = "", recurringSaturdayTime = "";

	// Generated value
	private String gender, photoType, photoPrefix, photoTimestamp,
			photoFileName, fieldValue, fieldId, visitorName = "",
			visitorEmail = "", visitorNationality = "", visitorMobile = "",
			visitorIdentityNo = "", visitorName1 = "", visitorName2 = "",
			visitorName3 = "", visitorName4 = "", visitorName5 = "";
	/**
	 * validateAndSubmit sets this in GROUP mode from the spinner. For any other check-in type it
	 * keeps its initial 0, which is sent as sTotalVisitor and passed to the one-time visit email.
	 */
	private int groupSize = 0;

	// User details
	String userId = "", token, sessionCompanyId, userType, companyType;
	/**
	 * getUserDetail fills these on a background thread and reads them on the main thread in its
	 * onPostExecute. hostUserId is also set to userId in onCreate and is sent as the visitor
	 * member id, so it stays null when nobody is logged in.
	 */
	private String hostName, hostSex, hostMobile, hostEmail, hostNationality,
			hostIdentityNo, hostPhotoUrl, hostUserId;

	// add Visitor
	private String visitorId, visitorToken, trackingNo, webServiceAction;

	// Constant
	private final String getUserAction = "getUser",
			addVisitorAction = "addPreVisitor",
			addVisitorPhotoAction = "addVisitorPhoto",
			addExtraFieldAction = "addExtraField",
			getExtraFieldAction = "getExtraField",
			getDeviceTokenAction = "getDeviceToken",
			pendingOneIndividualStatus = "PENDING_ONE_INDV_RESIDENT",
			pendingOneGroupStatus = "PENDING_ONE_GROUP_RESIDENT",
			pendingMultiStatus = "PENDING_MULTI_RESIDENT",
			pendingRecurringStatus = "PENDING_RECURRING_RESIDENT";

	// Listing
	private String[] visitorGroupNos = null, genderLabels = null;

	// Device
	private String gcmRegId, deviceId;

	// Network related
	RequestParams requestParams = new RequestParams();
	RequestParams secondaryParams = new RequestParams();
	/**
	 * photoTaken decides two things. While it is false, a gender change swaps the male or female
	 * placeholder into photoView; once it is true, addVisitor uploads whatever bitmap photoView
	 * shows. It starts true for logged-in users and turns true on any RESULT_OK in
	 * onActivityResult.
	 */
	Boolean isLoggedIn = false, isPhotoDownloaded = false,
			photoTaken = false;
	SessionManager sessionManager;

	// Get JSON array from web service
	HashMap<String, Object> responseMap;
	/**
	 * responseMap, responseArray and requestSuccess are plain fields that every web-service task
	 * overwrites in doInBackground, so a reader sees whichever request wrote last. addVisitor
	 * reads them in its onPostExecute before it starts its follow-up tasks.
	 */
	Boolean requestSuccess;
	JSONArray responseArray;
	ArrayList<HashMap<String, String>> resultList = new ArrayList<HashMap<String, String>>();

	// Extra fields
	int extraFieldCount = 0;
	/**
	 * Holds one map per extra field, with keys FieldId and FieldName, in the order the server
	 * returned them. Entry k pairs with the EditText given id k, and that pairing is how
	 * submission matches each typed value to its field id.
	 */
	ArrayList<HashMap<String, String>> extraFields = new ArrayList<HashMap<String, String>>();

	// Dialog
	private AlertDialog alertDialog;

	// Fragment management
	private int backStackCount;

	// Set static for fragment checking
	public static boolean isFragmentVisible;

	// Progress Dialog
	ProgressDialog progressDialog;

	// Push
	private SendPushNotification pushNotifier;

	// Permission status
	private SharedPreferences permissionPrefs;

	/**
	 * Runs before any view exists: it reads the session, the arguments and the device id, then
	 * starts the loading tasks. The onPostExecute of both tasks writes into views bound by
	 * bindViews, so onCreateView must have run by then. VISIT_TYPE, CHECK_IN_TYPE and
	 * SETTING_PHOTO must be present, because methods are called on them here and in bindViews.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get shared preferences
		permissionPrefs = getActivity().getSharedPreferences(
				"permissionStatus", Context.MODE_PRIVATE);

		progressDialog = new ProgressDialog(getActivity());
		sessionManager = new SessionManager(getActivity());
		pushNotifier = new SendPushNotification();

		// Check user logged in or not
		if (sessionManager.isLoggedIn()) {
			isLoggedIn = true;

			sessionManager.requireLogin();
			HashMap<String, String> user = sessionManager.getUserDetails();

			// Get saved details from session manager
			token = user.get("token");
			userId = user.get("userid");
			sessionCompanyId = user.get("companyid");
			userType = user.get("usertype");
			companyType = user.get("companytype");

			Log.d("VisitorPreRegistration", "User is Logged In.");
			// Must come after the session reads above, because it passes token and userId into the
			// task it starts.
			loadUserDetails();
			// A logged-in user's form shows a downloaded profile photo or a placeholder. Marking
			// it as taken stops the gender spinner from replacing it and makes addVisitor upload
			// it.
			photoTaken = true;
			hostUserId = userId;
		}

		// Get unique device id, used in push notification
		deviceId = Settings.Secure.getString(getActivity().getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// Get value from previous fragment
		Bundle bundle = getArguments();
		// Bundle.getString returns null for any key the previous screen did not put, and these
		// fields keep that null.
		companyId = bundle.getString("VISIT_COMPANY_ID");
		companyName = bundle.getString("VISIT_COMPANY_NAME");
		personId = bundle.getString("VISIT_PERSON_ID");
		personName = bundle.getString("VISIT_PERSON_NAME");
		personEmail = bundle.getString("VISIT_PERSON_EMAIL");
		unitId = bundle.getString("VISIT_UNIT_ID");
		unitNo = bundle.getString("VISIT_UNIT_NO");
		blockName = bundle.getString("VISIT_BLOCK");
		levelNo = bundle.getString("VISIT_LEVEL");
		streetName = bundle.getString("VISIT_STREET");
		settingPhoto = bundle.getString("SETTING_PHOTO");
		visitType = bundle.getString("VISIT_TYPE");
		checkInType = bundle.getString("CHECK_IN_TYPE");
		visitPurpose = bundle.getString("PURPOSE_VISIT");
		checkInBy = bundle.getString("CHECK_IN_BY");
		vehicleType = bundle.getString("VEHICLE_TYPE");
		vehicleNo = bundle.getString("VEHICLE_NO");
		visitDate = bundle.getString("VISIT_DATE");
		visitTime = bundle.getString("VISIT_TIME");
		departureDate = bundle.getString("DEPARTURE_DATE");
		departureTime = bundle.getString("DEPARTURE_TIME");
		// fragment_from is optional. Defaulting it to "" keeps the equalsIgnoreCase calls in the
		// cancel and success handlers from running on null.
		if (bundle.containsKey("fragment_from")) {
			fragmentFrom = bundle.getString("fragment_from");
		} else {
			fragmentFrom = "";
		}

		// Only REGULAR visits carry a weekly schedule. Other types keep the "N" flags and empty
		// times from the field initialisers, and the schedule task and recurring email are also
		// limited to REGULAR.
		if (visitType.equals("REGULAR")) {
			recurringStartDate = bundle.getString("START_DATE");
			recurringEndDate = bundle.getString("END_DATE");
			recurringSunday = bundle.getString("RECURRING_SUNDAY");
			recurringMonday = bundle.getString("RECURRING_MONDAY");
			recurringTuesday = bundle.getString("RECURRING_TUESDAY");
			recurringWednesday = bundle.getString("RECURRING_WEDNESDAY");
			recurringThursday = bundle.getString("RECURRING_THURSDAY");
			recurringFriday = bundle.getString("RECURRING_FRIDAY");
			recurringSaturday = bundle.getString("RECURRING_SATURDAY");
			recurringSundayTime = bundle.getString("RECURRING_SUNDAY_TIME");
			recurringMondayTime = bundle.getString("RECURRING_MONDAY_TIME");
			recurringTuesdayTime = bundle.getString("RECURRING_TUESDAY_TIME");
			recurringWednesdayTime = bundle
					.getString("RECURRING_WEDNESDAY_TIME");
			recurringThursdayTime = bundle.getString("RECURRING_THURSDAY_TIME");
			recurringFridayTime = bundle.getString("RECURRING_FRIDAY_TIME");
			recurringSaturdayTime = bundle.getString("RECURRING_SATURDAY_TIME");
		}

		Log.d("VisitorPreRegistration", "bundle: " + bundle);

		// Load extra fields (form layout)
		loadExtraFields();
	}

	/**
	 * Binding must come before setupListeners, because the listeners attach to the fields that
	 * bindViews fills.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Initialize the view
		View rootView = inflater.inflate(R.layout.fragment_pre_registration3,
				container, false);

		// Binding view layout
		bindViews(rootView);

		setupListeners();

		return rootView;
	}

	/**
	 * Handles four request codes. With RESULT_OK, code 1 is the camera, which wrote temp.jpg to
	 * the storage root, and code 2 is the gallery, which returns a content URI; both paths scale
	 * the image to the imgview dimensions and show it. Without RESULT_OK, codes 101 and 103 are
	 * returns from the app settings screen: the permission is checked again and the matching
	 * picker opens if it is now granted.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Activity activity = getActivity();
		if (resultCode == activity.RESULT_OK) {
			if (requestCode == 1) {

				// Scans the storage root for the file the camera wrote. If no temp.jpg is there, f
				// stays the directory, decodeFile yields no bitmap, scaling throws, and the outer
				// catch swallows it so the view keeps its old image.
				File f = new File(Environment.getExternalStorageDirectory()
						.toString());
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

					bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(),
							bitmapOptions);
					bitmap = Bitmap
							.createScaledBitmap(
									bitmap,
									(int) getResources()
											.getDimension(
													R.dimen.imgview_img_width),
									(int) getResources()
											.getDimension(
													R.dimen.imgview_img_height),
									true);
					photoView.setImageBitmap(bitmap);

					// After the image is shown, the temp file is deleted and the scaled bitmap is
					// saved as a quality-85 JPEG named by the current time in milliseconds.
					// Nothing here creates the target folder; if it is absent, FileOutputStream
					// throws FileNotFoundException, which is logged, and the photo stays on
					// screen.
					String path = Environment.getExternalStorageDirectory()
							.toString();
					File sourceDirectory = new File(path + File.separator
							+ "i-PjH" + File.separator + "default");
					f.delete();
					FileOutputStream outFile;

					File file = new File(sourceDirectory, String.valueOf(System
							.currentTimeMillis()) + ".jpg");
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
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (requestCode == 2) {

				try {
					// Resolves the gallery URI to a file path through the MediaStore DATA column
					// and decodes that file. If the provider returns no row or no path, an
					// exception follows and the catch below absorbs it.
					Uri selectedImage = data.getData();
					String[] filePath = { MediaStore.Images.Media.DATA };
					Cursor c = getActivity().getContentResolver()
							.query(selectedImage, filePath, null, null, null);
					c.moveToFirst();
					int columnIndex = c.getColumnIndex(filePath[0]);
					String picturePath = c.getString(columnIndex);
					c.close();
					Bitmap thumbnail = (BitmapFactory.decodeFile(picturePath));

					thumbnail = Bitmap.createScaledBitmap(
							thumbnail,
							(int) getResources().getDimension(
									R.dimen.imgview_img_width),
							(int) getResources().getDimension(
									R.dimen.imgview_img_height), true);

					Log.w("VisitorPreRegistration", "" + picturePath);
					photoView.setImageBitmap(thumbnail);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Set for any RESULT_OK request code. From then on, gender changes no longer replace
			// the photo, and addVisitor uploads photoView's bitmap.
			photoTaken = true;
		} else {
			// Code 101 is the settings screen opened from takePhoto, and only CAMERA is checked
			// again here.
			if (requestCode == 101) {
				if (ContextCompat.checkSelfPermission(getActivity(), cameraPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
					// Clears the flag so onResume does not open the camera a second time.
					cameraPermissionPending = false;
					launchImageIntent(1);
				}
			} else if (requestCode == 103) {
				// Code 103 is the settings screen opened from pickFromGallery; a storage grant
				// there goes straight to the gallery picker.
				if (ContextCompat.checkSelfPermission(getActivity(), cameraPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
					launchImageIntent(2);
				}
			}
		}
	}

	/**
	 * Looks up every view, applies the visibility rules set by the arguments and the login state,
	 * and builds the three spinners. It reads checkInType and settingPhoto, so onCreate must have
	 * run first. It also stores the back stack count at this moment, and the cancel button reads
	 * it later: 0 means the screen was shown with no back stack entries.
	 */
	public void bindViews(View origin) {
		// get button controls
		cancelButton = (Button) origin.findViewById(R.id.btn_cancel);
		submitButton = (Button) origin.findViewById(R.id.btn_submit);
		backButton = (ImageButton) origin.findViewById(R.id.img_navigate_back);
		photoView = (ImageView) origin.findViewById(R.id.img_photo);
		uploadPhotoView = (ImageView) origin.findViewById(R.id.img_upload_photo);
		progressBar = (ProgressBar) origin.findViewById(R.id.pBar);

		// get text controls
		nameEditText = (EditText) origin.findViewById(R.id.edt_name);
		nationalitySpinner = (SearchableSpinner) origin.findViewById(R.id.spin_nationality);
		genderSpinner = (Spinner) origin.findViewById(R.id.spin_gender);
		mobileEditText = (EditText) origin.findViewById(R.id.edt_mobile);
		emailEditText = (EditText) origin.findViewById(R.id.edt_email);
		identityEditText = (EditText) origin.findViewById(R.id.edt_id_license);
		visitorGroupSpinner = (Spinner) origin
				.findViewById(R.id.spin_visitor_group_no);

		// get linear layout
		contentScrollView = (ScrollView) origin.findViewById(R.id.sv_content);
		rootLayout = (LinearLayout) origin.findViewById(R.id.linear_root);
		visitorGroupLayout = (LinearLayout) origin
				.findViewById(R.id.linear_visitor_group);
		visitor1Layout = (LinearLayout) origin
				.findViewById(R.id.linear_visitor1);
		visitor2Layout = (LinearLayout) origin
				.findViewById(R.id.linear_visitor2);
		visitor3Layout = (LinearLayout) origin
				.findViewById(R.id.linear_visitor3);
		visitor4Layout = (LinearLayout) origin
				.findViewById(R.id.linear_visitor4);
		visitor5Layout = (LinearLayout) origin
				.findViewById(R.id.linear_visitor5);

		visitorName1EditText = (EditText) origin
				.findViewById(R.id.edt_visitor_name1);
		visitorName2EditText = (EditText) origin
				.findViewById(R.id.edt_visitor_name2);
		visitorName3EditText = (EditText) origin
				.findViewById(R.id.edt_visitor_name3);
		visitorName4EditText = (EditText) origin
				.findViewById(R.id.edt_visitor_name4);
		visitorName5EditText = (EditText) origin
				.findViewById(R.id.edt_visitor_name5);
		extraFieldLayout = (LinearLayout) origin
				.findViewById(R.id.linear_extra);
		countryCodePicker = (CountryCodePicker) origin.findViewById(R.id.ccp);

		// The group-size block is shown only for GROUP check-ins, and validateAndSubmit's group
		// checks are limited to that type too.
		if (checkInType.equalsIgnoreCase("GROUP")) {
			visitorGroupLayout.setVisibility(View.VISIBLE);
		}

		// Hide profile photo
		if (settingPhoto.equals("0")) {
			// Only a SETTING_PHOTO value of "0" hides the upload icon; any other value leaves it
			// shown.
			uploadPhotoView.setVisibility(View.GONE);
			photoView.setClickable(false);
		}

		// Show progress bar briefly when not logged in
		if (!isLoggedIn) {
			// Guests have no profile download, so the spinner shows for a fixed 1000 ms before the
			// male placeholder appears, the same delay getUserDetail uses when no photo URL is
			// given.
			progressBar.setVisibility(View.VISIBLE);
			photoView.setVisibility(View.GONE);
			uploadPhotoView.setVisibility(View.GONE);

			// Placeholder while load photo
			photoView.setImageResource(R.drawable.default_photo_male_visitor);

			// Stop progress bar
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
					photoView.setVisibility(View.VISIBLE);
					uploadPhotoView.setVisibility(View.VISIBLE);
				}
			}, 1000);
		}

		// Setup gender listener for spinner
		setupGenderSpinner();

		// Setup nationality listener for spinner
		populateNationalitySpinner();

		// Setup visitorGroup listener for spinner
		setupVisitorGroupSpinner();

		// Check back stack for fragment managing
		backStackCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
	}

	/**
	 * Attaches keyboard hiding to the scroll area, the text fields and the spinners, and adds the
	 * click handlers for cancel, back, photo and submit. The touch listeners return false, so each
	 * touch still reaches the view's own handling, such as scrolling or opening a spinner.
	 */
	public void setupListeners() {
		// Listener for keyboard
		rootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v.hasFocus())
					hideKeyboard(v);
				return false;
			}
		});
		contentScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v.hasFocus())
					hideKeyboard(v);
				return false;
			}
		});
		// Each name, mobile and identity field hides the keyboard when it loses focus, using that
		// field's own window token.
		nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard(v);
				}
			}
		});
		mobileEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard(v);
				}
			}
		});
		identityEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard(v);
				}
			}
		});
		visitorName1EditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard(v);
				}
			}
		});
		visitorName2EditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard(v);
				}
			}
		});
		visitorName3EditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard(v);
				}
			}
		});
		visitorName4EditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard(v);
				}
			}
		});
		visitorName5EditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard(v);
				}
			}
		});

		genderSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v.hasFocus())
					hideKeyboard(v);
				return false;
			}
		});
		nationalitySpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v.hasFocus())
					hideKeyboard(v);
				return false;
			}
		});

		countryCodePicker.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v.hasFocus())
					hideKeyboard(v);
				return false;
			}
		});

		// End of keyboard listener

		// Cancel button listener
		cancelButton.setOnClickListener(new View.OnClickListener() {
			// Has three exits. If the back stack was empty at bind time, everything is popped and
			// a new SearchNeighbourhoodFragmentNew replaces the container. If the screen was
			// opened from FavouriteVisitorDetailFragment, only the top entry is popped. Otherwise
			// the stack is popped up to and including the entry named
			// "SearchNeighbourhoodFragmentNew", which has an effect only if an entry of that name
			// exists.
			@Override
			public void onClick(View v) {
				if (backStackCount == 0) {
					SearchNeighbourhoodFragmentNew searchNeighbourhoodFragmentNew = new SearchNeighbourhoodFragmentNew();
					popBackStackFragment();
					getActivity().getSupportFragmentManager().beginTransaction()
							.replace(R.id.frame_container,
									searchNeighbourhoodFragmentNew).commit();
				} else {
					if (fragmentFrom
							.equalsIgnoreCase("FavouriteVisitorDetailFragment")) {
						getActivity().getSupportFragmentManager().popBackStack();
					} else {
						getActivity().getSupportFragmentManager()
								.popBackStackImmediate("SearchNeighbourhoodFragmentNew", FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}
				}
			}
		});

		// Back button listener
		backButton.setOnClickListener(new View.OnClickListener() {
			// Pops only the top entry, while cancel may clear much more of the stack.
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		// Photo listener
		photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.hasFocus())
					hideKeyboard(v);
				showPhotoOptionsDialog();
			}
		});

		// submit button listener
		submitButton.setOnClickListener(new View.OnClickListener() {
			// Any exception thrown while validating or starting the task is only logged, so the
			// user sees no message in that case.
			@Override
			public void onClick(View v) {
				try {
					hideKeyboard(v);
					validateAndSubmit("Submit");
				} catch (Exception e) {
					Log.e("VisitorPreRegistration", "Error :" + e);
				}
			}
		});

	}

	/**
	 * The spinner position maps straight to the code sent as sSex: 0 is "M" and 1 is "F". The
	 * listener is attached before the adapter, so the spinner's first reported selection, position
	 * 0, sets gender to "M" even if the user never touches it.
	 */
	public void setupGenderSpinner() {
		genderLabels = new String[2];
		genderLabels[0] = getResources().getString(R.string.txt_male);
		genderLabels[1] = getResources().getString(R.string.txt_female);

		genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					gender = "M";
					if (!photoTaken) {
						photoView
								.setImageResource(R.drawable.default_photo_male_visitor);
					}
					break;
				case 1:
					gender = "F";
					if (!photoTaken) {
						photoView
								.setImageResource(R.drawable.default_photo_female_visitor);
					}
					break;
				default:
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_with_front_change, genderLabels) {

		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genderSpinner.setAdapter(adapter);
	}

	/**
	 * Index 0 is an empty placeholder, and indexes 1 to 4 hold the sizes "2" to "5". For example,
	 * "4" at position 3 shows rows 1 to 4, so for every real choice the number of visible name
	 * rows equals the chosen size.
	 */
	public void setupVisitorGroupSpinner() {
		visitorGroupNos = new String[5];
		visitorGroupNos[0] = "";
		visitorGroupNos[1] = "2";
		visitorGroupNos[2] = "3";
		visitorGroupNos[3] = "4";
		visitorGroupNos[4] = "5";

		visitorGroupSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// All five name rows are hidden, then one row is shown per group member.
						// Validation then reads only rows that are visible.
						visitor1Layout.setVisibility(View.GONE);
						visitor2Layout.setVisibility(View.GONE);
						visitor3Layout.setVisibility(View.GONE);
						visitor4Layout.setVisibility(View.GONE);
						visitor5Layout.setVisibility(View.GONE);
						if (position >= 1) {
							visitor1Layout.setVisibility(View.VISIBLE);
							visitor2Layout.setVisibility(View.VISIBLE);
						}
						if (position >= 2)
							visitor3Layout.setVisibility(View.VISIBLE);
						if (position >= 3)
							visitor4Layout.setVisibility(View.VISIBLE);
						if (position >= 4)
							visitor5Layout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_with_front_change, visitorGroupNos) {
			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				View mView;
				// Position 0 gets a zero-height, hidden TextView so the placeholder cannot be
				// picked from the list. super receives null instead of convertView, so this blank
				// view is never recycled as a real row.
				if (position == 0) {
					TextView tv = new TextView(getContext());
					mView = tv;
					tv.setHeight(0);
					tv.setVisibility(View.GONE);
				} else {
					mView = super.getDropDownView(position, null, parent);
				}
				parent.setVerticalScrollBarEnabled(false);
				return mView;
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		visitorGroupSpinner.setAdapter(adapter);
	}

	/**
	 * Starts getUserDetail only when CommonUtilities reports both a network and a compatible
	 * device; otherwise a message dialog appears and the form is not prefilled. showErrorDialog
	 * calls back into this method to retry after a timeout.
	 */
	public void loadUserDetails() {

		if (CommonUtilities
				.isNetworkAvailable(getActivity()) == true) {
			if (CommonUtilities
					.isDeviceCompatible() == true) {
				new getUserDetail(getUserAction, token, userId).execute();

				CommonUtilities.pendingLogout = false;
			} else {
				CommonUtilities
						.dismissProgressDialog();
				String message = getResources().getString(R.string.lost_connection_to_host);
				CommonUtilities.showMessageDialog(getActivity(), message,
						false);
			}
		} else {
			String message = getResources().getString(R.string.no_internet_connection);
			CommonUtilities.showMessageDialog(getActivity(), message, true);
		}

	}

	// Load the logged-in user's details to prefill the form
	private class getUserDetail extends AsyncTask<Void, Void, Void> {

		// web service
		WebService webService = new WebService();

		// request values
		private final String action, token, companyUserId;
		/**
		 * self lets onPreExecute hand this task to CommonUtilities.startTaskTimeout, and
		 * onPostExecute ends that timer with cancelTaskTimer.
		 */
		private getUserDetail self;
		private boolean userRequestSuccess;

		getUserDetail(String action, String token, String companyUserId) {

			this.action = action;
			this.token = token;
			this.companyUserId = companyUserId;
			this.self = this;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			CommonUtilities.startTaskTimeout(self);

		}

		@Override
		protected Void doInBackground(Void... arg0) {

			// requestParams is one object shared by the web-service tasks. put replaces a key of
			// the same name, but keys from earlier requests stay in it, so sToken put here is
			// still present in later requests.
			requestParams.put("sAction", action);
			requestParams.put("sToken", token);
			requestParams.put("iCompanyUserId", companyUserId);

			responseMap = webService.invokeProjectService(requestParams);

			// responseMap must hold a "success" entry. Boolean.parseBoolean turns only the text
			// "true", in any letter case, into success.
			requestSuccess = Boolean.parseBoolean(responseMap.get("success")
					.toString());
			userRequestSuccess = requestSuccess;

			Log.d("RESPONSE", String.valueOf(responseMap));

			if (requestSuccess) {
				try {
					responseArray = new JSONArray(responseMap.get("data")
							.toString());

					// read response array
					JSONObject after_jsonobj = responseArray.getJSONObject(0);

					// Only the first data row is read. A missing key throws JSONException, which
					// stops reading, so the host fields after it keep their earlier values.
					hostName = after_jsonobj.getString("Name");
					hostNationality = after_jsonobj.getString("Nationality");
					hostMobile = after_jsonobj.getString("Mobile");
					hostEmail = after_jsonobj.getString("Email");
					hostSex = after_jsonobj.getString("Sex");
					hostIdentityNo = after_jsonobj.getString("IdentityNo");
					hostPhotoUrl = after_jsonobj.getString("Photo");

				} catch (JSONException e) {
					e.printStackTrace();
					Log.d("VisitorPreRegistration",
							"Fail to catch json data. ");
				}

			} else {
				Log.e("VisitorPreRegistration",
						"Couldn't get any data from the url");
			}

			return null;
		}

		/**
		 * Runs instead of onPostExecute when the task is cancelled. The dialog's OK runs
		 * loadUserDetails again, and its Cancel pops the back stack.
		 */
		@Override
		protected void onCancelled() {
			showErrorDialog("USER_DETAIL");
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			CommonUtilities.cancelTaskTimer();

			// Views are filled only when isAdded() holds and the request succeeded. This task's own
			// flag is read, since requestSuccess is shared by every task in this fragment.
			if (isAdded() && userRequestSuccess) {
				hostUserId = userId;

				// Populate data to default layout display

				// Gender
				if (hostSex.equalsIgnoreCase("M")) {
					// Changing the selection fires the spinner listener, which sets gender;
					// photoTaken is already true, so the placeholder is left alone.
					genderSpinner.setSelection(0);
				} else if (hostSex.equalsIgnoreCase("F")) {
					genderSpinner.setSelection(1);
				}

				// org.json's getString returns the text "null" for a JSON null, and these checks
				// turn such values into empty fields.
				if (hostName.equals("null")) {
					hostName = "";
				}
				if (hostEmail.equals("null")) {
					hostEmail = "";
				}
				if (hostMobile.equals("null")) {
					hostMobile = "";
				}
				if (hostIdentityNo.equals("null")) {
					hostIdentityNo = "";
				}

				nameEditText.setText(hostName);

				// A logged-in user's email comes from the account and cannot be edited. The field
				// stays visible, so it still goes through the email checks in validateAndSubmit.
				emailEditText.setEnabled(false);
				emailEditText.setText(hostEmail);


				// A number containing "+" is passed to the country code picker through
				// setFullNumber after the field is registered with the picker. A number without
				// "+" is shown unchanged, and on submit validateAndSubmit puts the picker's
				// selected code in front of it.
				if (hostMobile.contains("+")) {
					countryCodePicker.registerCarrierNumberEditText(mobileEditText);
					mobileEditText.setText(hostMobile);
					countryCodePicker
							.setFullNumber(mobileEditText.getText()
									.toString());
				} else {
					mobileEditText.setText(hostMobile);
				}



				identityEditText.setText(hostIdentityNo);

				Log.d("Sam", "here => " + hostNationality);

				// An empty nationality selects "Malaysian", the entry populateNationalitySpinner
				// always puts at index 0. The value "Malaysia" is first changed to "Malaysian" so
				// that it matches that entry.
				if (!hostNationality.equals("")) {
					if (hostNationality.equals("Malaysia")) {
						hostNationality = "Malaysian";
					}
					nationalitySpinner
							.setSelection(((ArrayAdapter<String>) nationalitySpinner
									.getAdapter()).getPosition(hostNationality));
				} else {
					nationalitySpinner
							.setSelection(((ArrayAdapter<String>) nationalitySpinner
									.getAdapter()).getPosition("Malaysian"));
				}

				Log.d("Sam", "here => " + hostNationality);

				if (!hostNationality.equals("")) {
					if (hostNationality.equals("Malaysia")) {
						hostNationality = "Malaysian";
					}
					nationalitySpinner
							.setSelection(((ArrayAdapter<String>) nationalitySpinner
									.getAdapter()).getPosition(hostNationality));
				} else {
					nationalitySpinner
							.setSelection(((ArrayAdapter<String>) nationalitySpinner
									.getAdapter()).getPosition("Malaysian"));
				}

				// DownloadProfilePhoto receives the progress bar and both image views and takes
				// over showing them. The other branch picks a placeholder from hostSex, female
				// only for "F", and reveals it after the same 1000 ms delay used for guests.
				if (hostPhotoUrl != "") {
					new DownloadProfilePhoto(hostPhotoUrl, hostSex,
							progressBar, photoView, uploadPhotoView).execute();
				} else {
					// Show progress bar and load photo if no profile photo
					progressBar.setVisibility(View.VISIBLE);
					photoView.setVisibility(View.GONE);
					uploadPhotoView.setVisibility(View.GONE);

					// Placeholder while load photo
					if (hostSex.equals("M")) {
						photoView
								.setImageResource(R.drawable.default_photo_male_visitor);
					} else if (hostSex.equals("F")) {
						photoView
								.setImageResource(R.drawable.default_photo_female_visitor);
					} else {
						photoView
								.setImageResource(R.drawable.default_photo_male_visitor);
					}

					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisibility(View.GONE);
							photoView.setVisibility(View.VISIBLE);
							uploadPhotoView.setVisibility(View.VISIBLE);
						}
					}, 1000);
				}
			}
		}
	}

	/**
	 * Acts only for the "Submit" operation. It clears old errors, then checks extra fields, group
	 * names, identity, email and name in that order; each failed check sets cancel and replaces
	 * focusView, so the last failure gets focus. For example, with identity and name both empty,
	 * both show errors and name gets focus. Only when no check fails does it call submitVisitor,
	 * which reads the visitor fields filled here.
	 */
	public void validateAndSubmit(String operation) {

		if (operation.equals("Submit")) {

			// Reset errors.
			nameEditText.setError(null);
			mobileEditText.setError(null);
			identityEditText.setError(null);
			visitorName1EditText.setError(null);
			visitorName2EditText.setError(null);
			visitorName3EditText.setError(null);
			visitorName4EditText.setError(null);
			visitorName5EditText.setError(null);

			if (extraFieldCount != 0) {
				for (int j = 0; j < extraFieldCount; j++) {
					// Extra-field EditTexts are found by the ids 0 to extraFieldCount - 1 given in
					// GetExtraField. The lookup covers the whole activity, so it relies on no
					// other view there using those small ids.
					TextView view = (TextView) getActivity().findViewById(j);
					view.setError(null);
				}
			}

			boolean cancel = false;
			boolean cancelPartly = false;
			View focusView = null;

			if (extraFieldCount != 0) {
				for (int j = 0; j < extraFieldCount; j++) {
					TextView extra = (TextView) getActivity().findViewById(j);
					fieldValue = extra.getText().toString();

					// Check for a required extra field
					if (TextUtils.isEmpty(fieldValue)) {
						// Every extra field is required, and an empty one blocks submission.
						extra.setError(getString(R.string.error_field_required));
						focusView = extra;
						cancel = true;
					}
				}
			}

			if (checkInType.equals("GROUP")) {

				// Relies on ArrayAdapter item ids being equal to positions. Position 2, shown as
				// "3", gives groupSize 3. The empty placeholder at position 0 gives 1, but that
				// case is rejected just below.
				groupSize = (int) visitorGroupSpinner.getSelectedItemId() + 1;

				// An unchosen size sets cancelPartly rather than cancel, because a spinner has no
				// error text. It is reported with a toast and a focus-from-touch request instead.
				if (visitorGroupSpinner.getSelectedItemPosition() == 0) {
					focusView = visitorGroupSpinner;
					cancelPartly = true;
				}

				// Check for a group visitor
				if (visitor1Layout.getVisibility() == View.VISIBLE) {
					// Names are read only from visible rows. A hidden row leaves its visitorName
					// field at the value from an earlier attempt, or at its initial "", and that
					// value is still passed to addVisitor.
					visitorName1 = visitorName1EditText.getText().toString();
					if (TextUtils.isEmpty(visitorName1)) {
						visitorName1EditText
								.setError(getString(R.string.error_field_required));
						focusView = visitorName1EditText;
						cancel = true;
					}
				}
				if (visitor2Layout.getVisibility() == View.VISIBLE) {
					visitorName2 = visitorName2EditText.getText().toString();
					if (TextUtils.isEmpty(visitorName2)) {
						visitorName2EditText
								.setError(getString(R.string.error_field_required));
						focusView = visitorName2EditText;
						cancel = true;
					}
				}
				if (visitor3Layout.getVisibility() == View.VISIBLE) {
					visitorName3 = visitorName3EditText.getText().toString();
					if (TextUtils.isEmpty(visitorName3)) {
						visitorName3EditText
								.setError(getString(R.string.error_field_required));
						focusView = visitorName3EditText;
						cancel = true;
					}
				}
				if (visitor4Layout.getVisibility() == View.VISIBLE) {
					visitorName4 = visitorName4EditText.getText().toString();
					if (TextUtils.isEmpty(visitorName4)) {
						visitorName4EditText
								.setError(getString(R.string.error_field_required));
						focusView = visitorName4EditText;
						cancel = true;
					}
				}
				if (visitor5Layout.getVisibility() == View.VISIBLE) {
					visitorName5 = visitorName5EditText.getText().toString();
					if (TextUtils.isEmpty(visitorName5)) {
						visitorName5EditText
								.setError(getString(R.string.error_field_required));
						focusView = visitorName5EditText;
						cancel = true;
					}
				}
			}

			visitorIdentityNo = identityEditText.getText().toString();

			// Check for an identity number
			if (TextUtils.isEmpty(visitorIdentityNo)) {
				identityEditText
						.setError(getString(R.string.error_field_required));
				focusView = identityEditText;
				cancel = true;
			}

			// The text is read before any code prefix is added. An empty mobile stays "", and
			// mobile is not a required field.
			visitorMobile = mobileEditText.getText().toString();

			// Prefix mobile with the selected country code

			try {
				// A non-empty number gets the picker's code in front: if the picker returns "+60"
				// and the field holds "123456789", visitorMobile becomes "+60123456789". If the
				// picker call fails, the error is logged and the bare number is kept.
				if (!TextUtils.isEmpty(visitorMobile)) {
					visitorMobile = countryCodePicker.getSelectedCountryCodeWithPlus() + visitorMobile;
				}
			} catch (Exception e) {
				Log.e("VisitorPreRegistration", "Error : " + e.getMessage());
			}

			// Email is checked only while its field is visible. An empty value gets the required
			// error; otherwise CommonUtilities.isValidEmail decides.
			if (emailEditText.getVisibility() == View.VISIBLE) {
				visitorEmail = emailEditText.getText().toString();

				// Check for a valid Email
				if (TextUtils.isEmpty(visitorEmail)) {
					emailEditText
							.setError(getString(R.string.error_field_required));
					focusView = emailEditText;
					cancel = true;
				} else if (!CommonUtilities
						.isValidEmail(visitorEmail)) {
					emailEditText
							.setError(getString(R.string.error_invalid_email));
					focusView = emailEditText;
					cancel = true;
				}
			}

			visitorName = nameEditText.getText().toString();

			// Check for a name
			if (TextUtils.isEmpty(visitorName)) {
				nameEditText.setError(getString(R.string.error_field_required));
				focusView = nameEditText;
				cancel = true;
			}

			// The nationality spinner always has at least the "Malaysian" entry, so
			// getSelectedItem returns a value even when the user picked nothing.
			visitorNationality = nationalitySpinner.getSelectedItem()
					.toString();

			// cancel focuses the last failing field. cancelPartly also requests focus from touch
			// on focusView, which is the group spinner only if no later check failed, and it shows
			// a required-field toast.
			if (cancel || cancelPartly) {
				// There was an error; don't attempt submit and focus the first
				// form field with an error.
				if (cancel)
					focusView.requestFocus();
				if (cancelPartly) {
					focusView.requestFocusFromTouch();
					Toast.makeText(
							getActivity(),
							getActivity().getResources().getString(
									R.string.error_field_required),
							Toast.LENGTH_LONG).show();
				}

			} else {
				submitVisitor();
			}
		}
	}

	/**
	 * Hides the soft keyboard for the window that the given view belongs to; the view does not
	 * need to hold focus.
	 */
	public void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Uses the same network and device guard as loadUserDetails before it starts GetExtraField for
	 * companyId; showErrorDialog calls it again to retry after a timeout.
	 */
	public void loadExtraFields() {

		if (CommonUtilities
				.isNetworkAvailable(getActivity()) == true) {
			if (CommonUtilities
					.isDeviceCompatible() == true) {
				new GetExtraField(getExtraFieldAction, companyId).execute();

				CommonUtilities.pendingLogout = false;
			} else {
				CommonUtilities
						.dismissProgressDialog();
				String message = getResources().getString(R.string.lost_connection_to_host);
				CommonUtilities.showMessageDialog(getActivity(), message,
						false);
			}
		} else {
			String message = getResources().getString(R.string.no_internet_connection);
			CommonUtilities.showMessageDialog(getActivity(), message, true);
		}

	}

	/**
	 * Passes the fields filled by validateAndSubmit, plus the arguments read in onCreate, into
	 * addVisitor by position. personId becomes hostId, unitId becomes propertyId, hostUserId
	 * becomes visitorMemberId and checkInBy becomes withVehicle, so this order must follow the
	 * constructor. The timeout dialog also calls this method, which resends the last validated
	 * values without validating again.
	 */
	public void submitVisitor() {

		if (CommonUtilities
				.isNetworkAvailable(getActivity()) == true) {
			if (CommonUtilities
					.isDeviceCompatible() == true) {
				new addVisitor(addVisitorAction, companyId, personId, unitId,
						hostUserId, unitNo, blockName, levelNo, streetName,
						personName, visitorName, visitorEmail,
						visitorMobile, gender, visitorNationality,
						visitorIdentityNo, checkInBy, vehicleType, vehicleNo,
						visitType, visitPurpose, checkInType, visitDate,
						visitTime, departureDate, departureTime, groupSize,
						visitorName1, visitorName2, visitorName3, visitorName4,
						visitorName5).execute();

				CommonUtilities.pendingLogout = false;
			} else {
				CommonUtilities
						.dismissProgressDialog();
				String message = getResources().getString(R.string.lost_connection_to_host);
				CommonUtilities.showMessageDialog(getActivity(), message,
						false);
			}
		} else {
			String message = getResources().getString(R.string.no_internet_connection);
			CommonUtilities.showMessageDialog(getActivity(), message, true);
		}

	}

	/**
	 * Fetches the company's extra form fields and shows each one as a label plus an EditText in
	 * extraFieldLayout. doInBackground sets extraFieldCount and adds to extraFields. onPostExecute
	 * builds the views from both and gives the k-th EditText id k, the id that validateAndSubmit
	 * and addVisitor use to find it again.
	 */
	private class GetExtraField extends AsyncTask<Void, Void, Void> {

		// web service
		WebService webService = new WebService();

		// request values
		private final String action, companyId;
		private GetExtraField self;

		GetExtraField(String action, String companyId) {

			this.action = action;
			this.companyId = companyId;
			this.self = this;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			CommonUtilities.startTaskTimeout(self);

		}

		@Override
		protected Void doInBackground(Void... arg0) {

			requestParams.put("sAction", action);
			requestParams.put("iCompanyId", companyId);

			responseMap = webService.invokeProjectService(requestParams);

			requestSuccess = Boolean.parseBoolean(responseMap.get("success")
					.toString());

			Log.d("RESPONSE", String.valueOf(responseMap));

			if (requestSuccess) {
				try {
					responseArray = new JSONArray(responseMap.get("data")
							.toString());

					extraFieldCount = responseArray.length();

					for (int i = 0; i < responseArray.length(); i++) {
						// read response array
						JSONObject after_jsonobj = responseArray
								.getJSONObject(i);

						String fieldId = after_jsonobj.getString("FieldId");
						String fieldName = after_jsonobj.getString("FieldName");

						// Collect field to list
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("FieldId", fieldId);
						map.put("FieldName", fieldName);
						// Entries are added, not replaced, so each run of this task puts its
						// fields after any already in the list.
						extraFields.add(map);

						Log.d("VisitorPreRegistration",
								String.valueOf(extraFields));
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Log.d("VisitorPreRegistration",
							"Fail to catch json data. ");
				}

			} else {
				Log.e("VisitorPreRegistration",
						"Couldn't get any data from the url");
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			showErrorDialog("EXTRA_FIELD");
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			CommonUtilities.cancelTaskTimer();

			// Views are built only while the fragment is attached and the shared requestSuccess
			// reports success.
			if (isAdded() && requestSuccess) {
				for (int k = 0; k < extraFieldCount; k++) {
					dynamicEditText = new EditText(getActivity());
					final String fieldName = extraFields.get(k).get("FieldName");

					// setId(k), with k counting from 0, links each EditText to extraFields.get(k).
					// Changing these ids would break the lookups in validateAndSubmit and
					// addVisitor.
					dynamicEditText.setId(k);
					dynamicEditText.setTextSize(12);
					dynamicEditText.setPadding(20, 0, 0, 0);

					dynamicLabel = new TextView(getActivity());
					dynamicLabel.setText(fieldName);
					dynamicLabel.setTextColor(getResources().getColor(
							R.color.txt_subtitle_color));
					dynamicLabel.setTextAppearance(getActivity()
							.getApplicationContext(),
							R.style.RobotoSan);
					dynamicLabel.setAllCaps(true);
					dynamicLabel
							.setTextSize(
									TypedValue.COMPLEX_UNIT_PX,
									getResources().getDimension(
											R.dimen.common_font_size_new));

					// setBackground exists only from API 16 (JELLY_BEAN), so older devices use the
					// deprecated setBackgroundDrawable with the same drawable.
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
						dynamicEditText.setBackgroundDrawable((getResources()
								.getDrawable(R.drawable.custom_edittext)));
					} else {
						dynamicEditText.setBackground(getResources().getDrawable(
								R.drawable.custom_edittext));
					}

					dynamicEditText.setSingleLine(true);

					// Each field spans the full width, is edt_form_height tall, and has a 20-pixel
					// bottom margin before the next label.
					LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							((int) getResources().getDimension(
									R.dimen.edt_form_height)));
					layoutParams2.setMargins(0, 0, 0, 20);
					dynamicEditText.setLayoutParams(layoutParams2);

					// Each label is added just before its field, so the pairs appear in the order
					// the server returned them.
					extraFieldLayout.addView(dynamicLabel);
					extraFieldLayout.addView(dynamicEditText);

				}
			}
		}
	}

	/**
	 * Posts the visitor registration. On success it starts the follow-up work: the photo and QR
	 * uploads, the extra-field values, the weekly schedule, push registration, the host email and
	 * the success dialog. token is copied from the fragment instead of being passed in, and
	 * deviceId is read from the fragment when the request is built. doInBackground sets visitorId,
	 * trackingNo and visitorToken, which onPostExecute then uses.
	 */
	@SuppressWarnings("deprecation")
	private class addVisitor extends AsyncTask<Void, Void, Void> {

		// web service
		WebService webService = new WebService();

		// request values
		private String action, token, companyId, hostId, propertyId,
				visitorMemberId, unitNo, blockName, levelNo, streetName,
				ownerName, visitorName, visitorEmail, visitorContactNo, sex,
				nationality, identityNo, withVehicle, vehicleType, vehicleNo,
				visitType, visitPurpose, checkInType, visitDate, visitTime,
				departDate, departTime, visitor1, visitor2, visitor3, visitor4,
				visitor5;
		/**
		 * Sent as sTotalVisitor: the group size from validateAndSubmit, or 0 outside GROUP
		 * check-ins.
		 */
		private final int totalVisitor;

		private addVisitor self;

		addVisitor(String action, String companyId, String hostId,
				String propertyId, String visitorMemberId, String unitNo,
				String blockName, String levelNo, String streetName,
				String ownerName, String visitorName, String visitorEmail,
				String visitorContactNo, String sex, String nationality,
				String identityNo, String withVehicle, String vehicleType,
				String vehicleNo, String visitType, String visitPurpose,
				String checkInType, String visitDate, String visitTime,
				String departDate, String departTime, int totalVisitor,
				String visitor1, String visitor2, String visitor3,
				String visitor4, String visitor5) {

			this.action = action;
			this.token = PreRegistration3Fragment.this.token;
			this.companyId = companyId;
			this.hostId = hostId;
			this.propertyId = propertyId;
			this.visitorMemberId = visitorMemberId;
			this.unitNo = unitNo;
			this.blockName = blockName;
			this.levelNo = levelNo;
			this.streetName = streetName;
			this.ownerName = ownerName;
			this.visitorName = visitorName;
			this.visitorEmail = visitorEmail;
			this.visitorContactNo = visitorContactNo;
			this.sex = sex;
			this.nationality = nationality;
			this.identityNo = identityNo;
			this.withVehicle = withVehicle;
			this.vehicleType = vehicleType;
			this.vehicleNo = vehicleNo;
			this.visitType = visitType;
			this.visitPurpose = visitPurpose;
			this.checkInType = checkInType;
			this.visitDate = visitDate;
			this.visitTime = visitTime;
			this.departDate = departDate;
			this.departTime = departTime;
			this.totalVisitor = totalVisitor;
			this.visitor1 = visitor1;
			this.visitor2 = visitor2;
			this.visitor3 = visitor3;
			this.visitor4 = visitor4;
			this.visitor5 = visitor5;
			this.self = this;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The loading dialog covers the whole request and is dismissed in both onPostExecute
			// and onCancelled.
			CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
			CommonUtilities.startTaskTimeout(self);
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			// sPlatform is fixed to "ANDROID". sDeviceId comes from the fragment, and every other
			// value comes from the constructor.
			requestParams.put("sAction", action);
			requestParams.put("sToken", token);
			requestParams.put("iCompanyId", companyId);
			requestParams.put("sPlatform", "ANDROID");
			requestParams.put("sDeviceId", deviceId);
			requestParams.put("iHostId", hostId);
			requestParams.put("iPropertyId", propertyId);
			requestParams.put("iVisitorMemberId", visitorMemberId);
			requestParams.put("sUnitNo", unitNo);
			requestParams.put("sBlockName", blockName);
			requestParams.put("sLevelNo", levelNo);
			requestParams.put("sStreetName", streetName);
			requestParams.put("sOwnerName", ownerName);
			requestParams.put("sVisitorName", visitorName);
			requestParams.put("sVisitorEmail", visitorEmail);
			requestParams.put("sVisitorContactNo", visitorContactNo);
			requestParams.put("sSex", sex);
			requestParams.put("sNationality", nationality);
			requestParams.put("sIdentityNo", identityNo);
			requestParams.put("sWithVehicle", withVehicle);
			requestParams.put("sVehicleNo", vehicleNo);
			requestParams.put("sVehicleType", vehicleType);
			requestParams.put("sVisitType", visitType);
			requestParams.put("sVisitPurpose", visitPurpose);
			requestParams.put("sCheckinType", checkInType);
			requestParams.put("sVisitDate", visitDate);
			requestParams.put("sVisitTime", visitTime);
			requestParams.put("sDepartDate", departDate);
			requestParams.put("sDepartTime", departTime);
			requestParams.put("sTotalVisitor", totalVisitor);
			requestParams.put("sVisitor1", visitor1);
			requestParams.put("sVisitor2", visitor2);
			requestParams.put("sVisitor3", visitor3);
			requestParams.put("sVisitor4", visitor4);
			requestParams.put("sVisitor5", visitor5);

			responseMap = webService.invokeProjectService(requestParams);

			requestSuccess = Boolean.parseBoolean(responseMap.get("success")
					.toString());

			Log.d("RESPONSE", String.valueOf(responseMap));

			if (requestSuccess) {
				try {
					responseArray = new JSONArray(responseMap.get("data")
							.toString());

					// read response array
					JSONObject after_jsonobj = responseArray.getJSONObject(0);

					// These three values drive onPostExecute. visitorId names the photos and links
					// the follow-up requests, trackingNo becomes the QR code and the email
					// reference, and visitorToken goes into the email.
					visitorId = after_jsonobj.getString("VisitorId");
					trackingNo = after_jsonobj.getString("TrackingNo");
					visitorToken = after_jsonobj.getString("VisitorToken");

				} catch (JSONException e) {
					e.printStackTrace();
					Log.d("VisitorPreRegistration",
							"Fail to catch json data. ");
				}

			} else {
				Log.e("VisitorPreRegistration",
						"Couldn't get any data from the url");
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			CommonUtilities.dismissProgressDialog();
			showErrorDialog("ADD_VISITOR");
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			CommonUtilities.dismissProgressDialog();
			CommonUtilities.cancelTaskTimer();

			// The success branch starts every follow-up request without waiting for any of them,
			// and their results do not change what the user is shown.
			if (requestSuccess) {

				// The prefix comes from visitorId through CommonUtilities.padLeft with 10, and
				// both uploaded file names start with it.
				photoPrefix = CommonUtilities.padLeft(visitorId, 10);

				if (photoTaken) {
					try {

						// Seconds since the epoch, kept in a field because UploadTask builds the
						// server file name from photoPrefix and photoTimestamp when it runs, and
						// addVisitorPhoto must record that same name.
						Long photoTimestampLong = System.currentTimeMillis() / 1000;
						photoTimestamp = photoTimestampLong.toString();

						// photoType must be set before each new UploadTask, because the task
						// copies it when it is constructed. This task uploads as "myVisitor" even
						// though photoType changes to "myQRCode" a few lines later.
						photoType = "myVisitor";
						// The cast expects photoView to hold a BitmapDrawable. Any other drawable
						// throws ClassCastException, which the catch below absorbs, and then
						// neither the upload nor the photo record is sent.
						Bitmap drawableBitmap = ((BitmapDrawable) photoView
								.getDrawable()).getBitmap();

						// Upload to server
						new UploadTask().execute(drawableBitmap);

						photoFileName = photoPrefix + photoTimestamp + ".jpg";
						new addVisitorPhoto(addVisitorPhotoAction, visitorId,
								photoFileName).execute();
					} catch (Exception e) {
						Log.e("VisitorPreRegistration",
								"Fail to save photo. Error:" + e.getMessage());
					}
				}

				// The tracking number is encoded as a QR code and uploaded as "myQRCode", named by
				// the prefix alone with no timestamp.
				String qrCodeData = trackingNo;
				String qrCodeFormat = BarcodeFormat.QR_CODE.toString();

				QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(qrCodeData,
						null, "TEXT_TYPE", qrCodeFormat, 200);

				try {
					Bitmap myBitmap = qrCodeEncoder.encodeAsBitmap();
					photoType = "myQRCode";
					new UploadTask().execute(myBitmap);
				} catch (WriterException e) {
					e.printStackTrace();
				}

				// Starts one addExtraField request per field, pairing the text of the EditText
				// with id i with the FieldId of extraFields entry i.
				if (extraFieldCount != 0) {
					for (int i = 0; i < extraFieldCount; i++) {
						TextView view = (TextView) getActivity()
								.findViewById(i);
						fieldValue = view.getText().toString();
						fieldId = extraFields.get(i).get("FieldId");
						new addExtraField(addExtraFieldAction, fieldId,
								visitorId, fieldValue).execute();
					}
				}

				// The schedule task copies the recurring times here, before the formatting further
				// down, so the server receives the times as they came in the arguments and only
				// the email gets them formatted.
				if (visitType.equals("REGULAR")) {
					new addRegularSchedule("addRegularSchedule", visitorId,
							recurringSunday, recurringMonday, recurringTuesday,
							recurringWednesday, recurringThursday,
							recurringFriday, recurringSaturday,
							recurringSundayTime, recurringMondayTime,
							recurringTuesdayTime, recurringWednesdayTime,
							recurringThursdayTime, recurringFridayTime,
							recurringSaturdayTime, recurringStartDate,
							recurringEndDate).execute();
				}

				// Register for push
				registerForPush();

				// Format visit purpose
				visitPurpose = CommonUtilities.formatVisitPurpose(visitPurpose);

				// visitPurpose was just reformatted by CommonUtilities.formatVisitPurpose after
				// the request had already sent it, so only the emails see the formatted value.
				// Each visit type picks its own status action.
				SendEmailWebservices sendEmailWebservices = new SendEmailWebservices();

				// Send mail
				if (visitType.equals("ONE")) {
					// GROUP check-ins use the group status; every other one-time check-in uses the
					// individual status. Both pass the five names and groupSize to the email.
					if (checkInType.equals("GROUP")) {
						webServiceAction = pendingOneGroupStatus;
					} else {
						webServiceAction = pendingOneIndividualStatus;
					}

					sendEmailWebservices
							.sendOneTimeVisitEmail(webServiceAction, personEmail, trackingNo,
									personName, visitorName, visitPurpose,
									visitDate, visitTime, visitorName1,
									visitorName2, visitorName3, visitorName4,
									visitorName5, visitorToken, companyName,
									String.valueOf(groupSize));
				}

				if (visitType.equals("MULTIPLE")) {
					webServiceAction = pendingMultiStatus;

					sendEmailWebservices.sendMultipleVisitEmail(webServiceAction, personEmail,
							trackingNo, personName, visitorName, visitPurpose,
							visitDate, visitTime, departureDate, departureTime,
							visitorToken, companyName);
				}

				if (visitType.equals("REGULAR")) {

					// Only non-empty times go through CommonUtilities.formatTime; days without a
					// time keep "" in the email.
					if (!recurringSundayTime.equals("")) {
						recurringSundayTime = CommonUtilities
								.formatTime(recurringSundayTime);
					}

					if (!recurringMondayTime.equals("")) {
						recurringMondayTime = CommonUtilities
								.formatTime(recurringMondayTime);
					}

					if (!recurringTuesdayTime.equals("")) {
						recurringTuesdayTime = CommonUtilities
								.formatTime(recurringTuesdayTime);
					}

					if (!recurringWednesdayTime.equals("")) {
						recurringWednesdayTime = CommonUtilities
								.formatTime(recurringWednesdayTime);
					}

					if (!recurringThursdayTime.equals("")) {
						recurringThursdayTime = CommonUtilities
								.formatTime(recurringThursdayTime);
					}

					if (!recurringFridayTime.equals("")) {
						recurringFridayTime = CommonUtilities
								.formatTime(recurringFridayTime);
					}

					if (!recurringSaturdayTime.equals("")) {
						recurringSaturdayTime = CommonUtilities
								.formatTime(recurringSaturdayTime);
					}

					webServiceAction = pendingRecurringStatus;

					sendEmailWebservices.sendRecurringVisitEmail(webServiceAction, personEmail,
							trackingNo, personName, visitorName, visitPurpose,
							recurringSunday, recurringMonday, recurringTuesday,
							recurringWednesday, recurringThursday,
							recurringFriday, recurringSaturday,
							recurringSundayTime, recurringMondayTime,
							recurringTuesdayTime, recurringWednesdayTime,
							recurringThursdayTime, recurringFridayTime,
							recurringSaturdayTime, recurringStartDate,
							recurringEndDate, visitorToken, companyName);
				}

				// Shown as soon as the follow-up tasks are launched, without waiting for any of
				// them.
				showSuccessDialog();

			} else {
				// A failed registration only shows a message, and the form keeps its values for
				// another try.
				CommonUtilities.showMessageDialog(
						getActivity(),
						getResources().getString(
								R.string.txt_registration_unsuccessful), false);
			}
		}
	}

	/**
	 * Opens the camera only when both CAMERA and WRITE_EXTERNAL_STORAGE are granted. Otherwise it
	 * takes one of three routes: a rationale dialog whose ALLOW asks again with code 100; a direct
	 * request with code 100 on the first attempt; or, once asking has been refused for good, a
	 * dialog leading to app settings with code 101. The camera writes to temp.jpg at the storage
	 * root through the FileProvider authority, which must match the provider declared for the app.
	 */
	public void takePhoto() {
		// Launch Camera
		final Intent camera = new Intent(
				"android.media.action.IMAGE_CAPTURE");

		File file = new File(Environment.getExternalStorageDirectory(),
				"temp.jpg");
		// getUriForFile throws IllegalArgumentException if the file's location is not covered by
		// the provider's configured paths.
		Uri _mUri = FileProvider.getUriForFile(getActivity(),
				"com.ixririx.ipjh.provider", file);

		// Put extra
		camera.putExtra(MediaStore.EXTRA_OUTPUT, _mUri);
		if (ContextCompat.checkSelfPermission(getActivity(), cameraPermissions[0]) != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(getActivity(), cameraPermissions[1]) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraPermissions[0])
					|| ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraPermissions[1])) {

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				TextView title = new TextView(getActivity());
				title.setText(getResources().getString(
						R.string.txt_allow_ipjh_permissions));
				title.setTextColor(getResources().getColor(R.color.common_text_color));
				title.setTypeface(null, Typeface.BOLD);
				title.setTextSize(18);
				title.setPadding(60, 50, 0, 0);
				builder.setCustomTitle(title);

				String text = "<b>Camera</b><br/>"
						+ "This lets you use your camera inside of i-PjH<br/>"
						+ "<b>Storage</b><br/>"
						+ "This lets i-PjH storage and access information like photos on your phone and its SD card.";

				// The message names only the permissions that still warrant a rationale: without a
				// camera rationale only the storage text remains, and without a storage rationale
				// only the camera text remains.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraPermissions[0])) {
					text = "<b>Storage</b><br/>"
							+ "This lets i-PjH storage and access information like photos on your phone and its SD card.";

				} else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraPermissions[1])) {
					text = "<b>Camera</b><br/>"
							+ "This lets you use your camera inside of i-PjH<br/>";

				}
				builder.setMessage(Html.fromHtml(text));

				builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						requestPermissions(cameraPermissions, 100);
					}
				});
				// Computed once when the dialog is built, using the same rationale tests as the
				// message above.
				final String denyMessage = !ActivityCompat
						.shouldShowRequestPermissionRationale(getActivity(), cameraPermissions[0]) ? "You denied storage access"
						: (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
								cameraPermissions[1]) ? "You denied camera access"
								: "You denied camera and storage access");
				builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								Toast.makeText(getActivity(),
										denyMessage,
										Toast.LENGTH_SHORT).show();
							}
						});
				builder.show();
			} else {
				// shouldShowRequestPermissionRationale returns false both before the first request
				// and after a permanent denial. The preference flag tells these two cases apart:
				// it is unset before the first request and set afterwards.
				if (!permissionPrefs.getBoolean(cameraPermissions[0], false)) {
					requestPermissions(cameraPermissions, 100);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					TextView title = new TextView(getActivity());
					title.setText(getResources().getString(
							R.string.txt_allow_ipjh_permissions));
					title.setTextColor(getResources().getColor(R.color.common_text_color));
					title.setTypeface(null, Typeface.BOLD);
					title.setTextSize(18);
					title.setPadding(60, 50, 0, 0);
					builder.setCustomTitle(title);

					String text = "<b>Camera</b><br/>"
							+ "This lets you use your camera inside of i-PjH<br/>"
							+ "<b>Storage</b><br/>"
							+ "This lets i-PjH storage and access information like photos on your phone and its SD card."
							+ "<br/><br/>"
							+ "To enable this, click App Settings below and activate Camera, Storage under the Permissions menu.";

					builder.setMessage(Html.fromHtml(text));

					builder.setPositiveButton("APP SETTINGS",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									// Tells onResume to open the camera when the user comes back from
									// settings with the permission granted.
									cameraPermissionPending = true;
									Intent intent = new Intent(
											Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									Uri uri = Uri.fromParts("package",
											getActivity()
													.getPackageName(),
											null);
									intent.setData(uri);
									startActivityForResult(intent, 101);
									Toast.makeText(
											getActivity(),
											"Go to Permissions to Grant Camera and Storage",
											Toast.LENGTH_SHORT).show();
								}
							});
					builder.setNegativeButton("NOT NOW",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									Toast.makeText(getActivity(),
											"You denied camera access",
											Toast.LENGTH_SHORT).show();
								}
							});
					builder.show();
				}
			}
			// Written on every path that lacks full permission. From then on, a missing rationale
			// counts as a permanent denial and leads to the settings dialog.
			SharedPreferences.Editor editor = permissionPrefs.edit();
			editor.putBoolean(cameraPermissions[0], true);
			editor.commit();
		} else {
			startActivityForResult(camera, 1);
			CommonUtilities.isMenuLoaded = true;
			CommonUtilities.isModuleLoaded = true;
		}
	}

	/**
	 * Set when the user leaves for app settings from takePhoto. onResume opens the camera while it
	 * is set and CAMERA is granted, and onActivityResult for code 101 clears it when CAMERA is
	 * granted.
	 */
	private boolean cameraPermissionPending = false;
	/**
	 * Index 0 is CAMERA and index 1 is WRITE_EXTERNAL_STORAGE. The permission code refers to them
	 * by these indexes throughout and also uses the names as keys in permissionPrefs.
	 */
	String[] cameraPermissions = new String[] {
			Manifest.permission.CAMERA,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/**
	 * Code 100 comes from camera requests, which ask for both permissions or, from the follow-up
	 * dialog, for CAMERA alone. Code 102 comes from storage-only requests. An empty grantResults,
	 * as when a request is interrupted, counts as a refusal in both cases.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case 100:
			// For example, results {PERMISSION_GRANTED, PERMISSION_DENIED} stop at the second
			// entry and leave cameraStorageGranted false. A single PERMISSION_GRANTED from a
			// CAMERA-only request counts as full success and opens the camera.
			boolean cameraStorageGranted = grantResults.length > 0;
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					cameraStorageGranted = false;
					break;
				}
			}

			if (cameraStorageGranted) {
				launchImageIntent(1);
			} else {
				// After a refusal, the camera rationale takes priority. If only storage still
				// warrants a rationale, the storage dialog asks again with code 102, and a grant
				// for that code opens the gallery picker rather than the camera.
				if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraPermissions[0])) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					TextView title = new TextView(getActivity());
					title.setText(getResources().getString(R.string.txt_allow_ipjh_camera));
					title.setTextColor(getResources().getColor(R.color.common_text_color));
					title.setTypeface(null, Typeface.BOLD);
					title.setTextSize(18);
					title.setPadding(60, 50, 0, 0);
					builder.setCustomTitle(title);

					String text = "This lets you use your camera inside of i-PjH";

					builder.setMessage(text);
					builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							requestPermissions(new String[] { Manifest.permission.CAMERA }, 100);
						}
					});
					builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
								}
							});
					builder.show();
				} else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraPermissions[1])) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					TextView title = new TextView(getActivity());
					title.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
					title.setTextColor(getResources().getColor(R.color.common_text_color));
					title.setTypeface(null, Typeface.BOLD);
					title.setTextSize(18);
					title.setPadding(60, 50, 0, 0);
					builder.setCustomTitle(title);

					String text = "This lets i-PjH store and access information like photos on your phone and its SD card.";

					builder.setMessage(text);
					builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 102);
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
			break;
		// Storage grants from pickFromGallery and from the dialogs above arrive here and open the
		// gallery. A refusal that still warrants a rationale asks again; any other refusal ends
		// with a toast.
		case 102:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				launchImageIntent(2);
			} else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraPermissions[1])) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				TextView title = new TextView(getActivity());
				title.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
				title.setTextColor(getResources().getColor(R.color.common_text_color));
				title.setTypeface(null, Typeface.BOLD);
				title.setTextSize(18);
				title.setPadding(60, 50, 0, 0);
				builder.setCustomTitle(title);

				String text = "This lets i-PjH store and access information like photos on your phone and its SD card.";

				builder.setMessage(text);
				builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 102);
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

	/**
	 * isFragmentVisible is a static flag that other classes can read. It is set on every resume
	 * and cleared only in onDestroy.
	 */
	@Override
	public void onResume() {
		super.onResume();
		isFragmentVisible = true;
		// Only CAMERA is checked before the camera reopens after a return from the settings
		// screen.
		if ((cameraPermissionPending)
				&& (ContextCompat.checkSelfPermission(getActivity(), cameraPermissions[0]) == PackageManager.PERMISSION_GRANTED)) {
			launchImageIntent(1);
		}
	}

	/**
	 * Runs a storage-only version of takePhoto's permission flow: a rationale dialog or a
	 * first-time request with code 102, or a settings dialog with code 103 once permission has
	 * been refused for good, using the storage permission name as its preference key. If the
	 * permission is already held, it opens the gallery picker with code 2.
	 */
	public void pickFromGallery() {
		final Intent camera = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		if (ContextCompat.checkSelfPermission(getActivity(), cameraPermissions[1]) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraPermissions[1])) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				TextView title = new TextView(getActivity());
				title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
				title.setTextColor(getResources().getColor(R.color.common_text_color));
				title.setTypeface(null, Typeface.BOLD);
				title.setTextSize(18);
				title.setPadding(60, 50, 0, 0);
				builder.setCustomTitle(title);

				String text = "<b>Storage</b><br/>"
						+ "This lets i-PjH storage and access information like photos on your phone and its SD card.";

				builder.setMessage(Html.fromHtml(text));

				builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 102);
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
				if (!permissionPrefs.getBoolean(cameraPermissions[1], false)) {
					requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 102);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					TextView title = new TextView(getActivity());
					title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
					title.setTextColor(getResources().getColor(R.color.common_text_color));
					title.setTypeface(null, Typeface.BOLD);
					title.setTextSize(18);
					title.setPadding(60, 50, 0, 0);
					builder.setCustomTitle(title);

					String text = "<b>Storage</b><br/>"
							+ "This lets i-PjH storage and access information like photos on your phone and its SD card."
							+ "<br/><br/>"
							+ "To enable this, click App Settings below and activate Storage under the Permissions menu.";

					builder.setMessage(Html.fromHtml(text));
					builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
										Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
										intent.setData(uri);
										startActivityForResult(intent, 103);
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
			startActivityForResult(camera, 2);
			CommonUtilities.isModuleLoaded = true;
		}
	}

	/**
	 * Builds the nationality labels from the local country table, using each country's code, or
	 * its name when the code is blank, after a fixed first entry "Malaysian". Duplicates are then
	 * removed, keeping the first occurrence, so a country whose label is also "Malaysian" does not
	 * appear twice.
	 */
	public void populateNationalitySpinner() {
		DatabaseHandler db = new DatabaseHandler(getActivity());
		List<Country> countryList = db.getCountries();
		List<String> list = new ArrayList<String>();

		list.add("Malaysian");

		for (Country cn : countryList) {
			String code = cn.getCode();
			String name = cn.getName();
			if (code.trim().equals("")) {
				list.add(name);
			} else {
				list.add(code);
			}
		}

		// j-- makes the loop recheck the slot that a removal shifts into. For example,
		// ["A","B","A","A"] with i = 0 removes index 2, steps back, then finds "A" at the new
		// index 2 and removes it, leaving ["A","B"].
		for (int i = 0; i < list.size(); i++) {
			for (int j = i + 1; j < list.size(); j++) {
				if (list.get(i).equals(list.get(j))) {
					list.remove(j);
					j--;
				}
			}
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_with_front_change, list) {
			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				View mView;
				// As in the group spinner, position 0 is hidden in this adapter's dropdown, so
				// "Malaysian" is reached only as the default or by a selection made in code.
				if (position == 0) {
					TextView tv = new TextView(getContext());
					mView = tv;
					tv.setHeight(0);
					tv.setVisibility(View.GONE);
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

	/**
	 * Matches the tapped item against the same string resources by its text, so the three entries
	 * must keep distinct texts. Take photo leads to takePhoto and gallery leads to
	 * pickFromGallery.
	 */
	private void showPhotoOptionsDialog() {
		// Choose how to add photo
		final CharSequence[] items = {
				getActivity().getResources().getString(R.string.txt_take_photo),
				getActivity().getResources().getString(R.string.txt_choose_from_gallery),
				getActivity().getResources().getString(R.string.txt_action_cancel) };

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getActivity().getResources().getString(R.string.txt_add_photo));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (items[item].equals(getActivity().getResources().getString(
						R.string.txt_take_photo))) {
					takePhoto();
				} else if (items[item].equals(getActivity().getResources().getString(
						R.string.txt_choose_from_gallery))) {
					pickFromGallery();
				} else if (items[item].equals(getActivity().getResources().getString(
						R.string.txt_action_cancel))) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}

	/**
	 * Uploads one bitmap as a multipart POST to the server's upload script, compressed to
	 * quality-50 JPEG. The part name is the photo type captured at construction. The file name is
	 * photoPrefix plus photoTimestamp for "myVisitor", or photoPrefix alone otherwise, and both
	 * are read from the fragment when the task runs. A null bitmap skips the upload, and network
	 * errors are only logged.
	 */
	private class UploadTask extends AsyncTask<Bitmap, Void, Void> {

		// Photo type captured when the task is created
		private final String uploadType = photoType;

		@Override
		protected Void doInBackground(Bitmap... bitmaps) {
			if (bitmaps[0] == null)
				return null;
			Bitmap bitmap = bitmaps[0];
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
			InputStream in = new ByteArrayInputStream(stream.toByteArray());
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(CommonUtilities.serverUrl
					+ "/upload_file.php");

			MultipartEntity reqEntity = new MultipartEntity();

			if (uploadType.equals("myVisitor")) {
				reqEntity.addPart(uploadType, photoPrefix + photoTimestamp
						+ ".jpg", in);
			} else {
				reqEntity.addPart(uploadType, photoPrefix + ".jpg", in);
			}

			httppost.setEntity(reqEntity);
			Log.i("VisitorPreRegistration",
					"request " + httppost.getRequestLine());
			HttpResponse response = null;
			try {
				response = httpclient.execute(httppost);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (response != null)
				Log.i("VisitorPreRegistration",
						"response " + response.getStatusLine().toString());

			try {
				// Both streams are closed whether or not the POST succeeded.
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
		}

		@Override
		protected void onProgressUpdate(Void... unused) {

		}
	}

	// Add pre visitor photo
	private class addVisitorPhoto extends AsyncTask<Void, Void, Void> {

		// web service
		WebService webService = new WebService();

		// request values
		private final String action, visitorId, photoName;

		/**
		 * Records photoName for visitorId on the server, so the name must match the one UploadTask
		 * sends for "myVisitor". It writes the shared requestSuccess and responseMap but does not
		 * act on either.
		 */
		addVisitorPhoto(String action, String visitorId,
				String photoName) {

			this.action = action;
			this.visitorId = visitorId;
			this.photoName = photoName;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... arg0) {

			requestParams.put("sAction", action);
			requestParams.put("iVisitorId", visitorId);
			requestParams.put("sPhoto", photoName);

			responseMap = webService.invokeProjectService(requestParams);

			requestSuccess = Boolean.parseBoolean(responseMap.get("success")
					.toString());

			Log.d("RESPONSE", String.valueOf(responseMap));

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

		}
	}

	// Add recurring visit schedule
	private class addRegularSchedule extends AsyncTask<Void, Void, Void> {

		// web service
		WebService webService = new WebService();

		// request values
		private final String action, visitorId, sunday, monday, tuesday,
				wednesday, thursday, friday, saturday, sundayTime, mondayTime,
				tuesdayTime, wednesdayTime, thursdayTime, fridayTime,
				saturdayTime, startDate, endDate;

		/**
		 * Takes the seven day flags, the seven times and the date range as received in onCreate's
		 * arguments, and sends them under visitorId. Its result only decides whether a log line is
		 * written.
		 */
		addRegularSchedule(String action, String visitorId,
				String sunday, String monday, String tuesday,
				String wednesday, String thursday, String friday,
				String saturday, String sundayTime, String mondayTime,
				String tuesdayTime, String wednesdayTime, String thursdayTime,
				String fridayTime, String saturdayTime, String startDate,
				String endDate) {

			this.action = action;
			this.visitorId = visitorId;
			this.sunday = sunday;
			this.monday = monday;
			this.tuesday = tuesday;
			this.wednesday = wednesday;
			this.thursday = thursday;
			this.friday = friday;
			this.saturday = saturday;
			this.sundayTime = sundayTime;
			this.mondayTime = mondayTime;
			this.tuesdayTime = tuesdayTime;
			this.wednesdayTime = wednesdayTime;
			this.thursdayTime = thursdayTime;
			this.fridayTime = fridayTime;
			this.saturdayTime = saturdayTime;
			this.startDate = startDate;
			this.endDate = endDate;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... arg0) {

			requestParams.put("sAction", action);
			requestParams.put("iVisitorId", visitorId);
			requestParams.put("sSunday", sunday);
			requestParams.put("sMonday", monday);
			requestParams.put("sTuesday", tuesday);
			requestParams.put("sWednesday", wednesday);
			requestParams.put("sThursday", thursday);
			requestParams.put("sFriday", friday);
			requestParams.put("sSaturday", saturday);
			requestParams.put("sSundayTime", sundayTime);
			requestParams.put("sMondayTime", mondayTime);
			requestParams.put("sTuesdayTime", tuesdayTime);
			requestParams.put("sWednesdayTime", wednesdayTime);
			requestParams.put("sThursdayTime", thursdayTime);
			requestParams.put("sFridayTime", fridayTime);
			requestParams.put("sSaturdayTime", saturdayTime);
			requestParams.put("sStartDate", startDate);
			requestParams.put("sEndDate", endDate);

			responseMap = webService.invokeProjectService(requestParams);

			requestSuccess = Boolean.parseBoolean(responseMap.get("success")
					.toString());

			Log.d("RESPONSE", String.valueOf(responseMap));

			// The failure log is written only while the fragment is still attached.
			if (isAdded()) {
				if (!requestSuccess) {
					Log.e("VisitorPreRegistration",
							"Couldn't get any data from the url");
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

		}
	}

	// Add extra field data
	private class addExtraField extends AsyncTask<Void, Void, Void> {

		// web service
		WebService webService = new WebService();

		// request values
		private final String action, fieldId, visitorId, value;

		/**
		 * Sends one typed value for one field, and each instance carries its own fieldId and
		 * value. Because requestParams is shared, keys put by earlier requests of other kinds are
		 * still present when this one is sent.
		 */
		addExtraField(String action, String fieldId, String visitorId,
				String value) {

			this.action = action;
			this.fieldId = fieldId;
			this.visitorId = visitorId;
			this.value = value;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... arg0) {

			requestParams.put("sAction", action);
			requestParams.put("iFieldId", fieldId);
			requestParams.put("iVisitorId", visitorId);
			requestParams.put("sValue", value);

			responseMap = webService.invokeProjectService(requestParams);

			requestSuccess = Boolean.parseBoolean(responseMap.get("success")
					.toString());

			Log.d("RESPONSE", String.valueOf(responseMap));

			if (!requestSuccess) {
				Log.e("VisitorPreRegistration",
						"Couldn't get any data from the url");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

		}
	}

	/**
	 * Shows a two-button timeout dialog that cannot be cancelled, for whichever task was
	 * cancelled. OK retries by calling loadExtraFields, loadUserDetails or submitVisitor. Cancel
	 * pops the back stack for the two loading tasks, but after a failed submission it only closes
	 * the dialog and leaves the form. Any other whichFunction value just closes it.
	 */
	private void showErrorDialog(final String whichFunction) {

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View promptView = inflater.inflate(
				R.layout.dialog_common_two_button, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		alertDialogBuilder.setView(promptView);

		// setup a dialog window
		alertDialogBuilder.setCancelable(false);
		LinearLayout layout = (LinearLayout) promptView
				.findViewById(R.id.layout_root);
		Button negativeBtn = (Button) promptView.findViewById(R.id.btn_negative);
		Button positiveBtn = (Button) promptView.findViewById(R.id.btn_positive);
		TextView text = (TextView) promptView.findViewById(R.id.tv_msg);
		ImageView image = (ImageView) promptView.findViewById(R.id.img_icon);

		// Set background, title and body for the dialog
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			// The rounded dialog backgrounds are applied only from LOLLIPOP (API 21) on; older
			// versions keep the layout's own backgrounds.
			layout.setBackgroundResource(R.drawable.common_dialog);
			negativeBtn.setBackgroundResource(R.drawable.common_dialog_button_left);
			positiveBtn.setBackgroundResource(R.drawable.common_dialog_button_right);
		}
		try {
			negativeBtn.setText(getResources().getString(
					R.string.txt_action_cancel));
			positiveBtn
					.setText(getResources().getString(
							R.string.txt_action_ok)
							.toUpperCase());
			text.setText(getResources().getString(
					R.string.txt_request_time_out));
			image.setImageResource(R.drawable.icn_pjh_logo);
		} catch (Exception e) {
			Log.e("VisitorPreRegistration", "" + e.getMessage());
		}

		alertDialog = alertDialogBuilder.create();
		// A transparent window background lets the layout's own shape show in place of the default
		// dialog frame.
		alertDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		alertDialog.show();

		positiveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				alertDialog.dismiss();
				if (whichFunction.equals("EXTRA_FIELD")) {
					loadExtraFields();
				} else if (whichFunction.equals("USER_DETAIL")) {
					loadUserDetails();
				} else if (whichFunction.equals("ADD_VISITOR")) {
					submitVisitor();
				}
			}
		});

		negativeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				alertDialog.dismiss();
				if (whichFunction.equals("EXTRA_FIELD")
						|| whichFunction.equals("USER_DETAIL")) {
					getActivity().getSupportFragmentManager().popBackStack();
				}
			}
		});
	}

	/**
	 * Its only button clears the whole back stack and replaces the container: with
	 * FavouriteVisitorListingFragment when the flow began from FavouriteVisitorDetailFragment, or
	 * with a new SearchNeighbourhoodFragmentNew otherwise. The replacement is not added to the
	 * back stack.
	 */
	private void showSuccessDialog() {

		// Show success dialog
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View promptView = inflater.inflate(
				R.layout.dialog_action_success, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		alertDialogBuilder.setView(promptView);

		// setup a dialog window
		alertDialogBuilder.setCancelable(false);
		Button positiveBtnSuccess = (Button) promptView.findViewById(R.id.btn_ok);
		TextView text = (TextView) promptView.findViewById(R.id.tv_msg);
		LinearLayout layout = (LinearLayout) promptView
				.findViewById(R.id.layout_root);

		// Set background and body for the dialog
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			layout.setBackgroundResource(R.drawable.common_dialog);
			positiveBtnSuccess.setBackgroundResource(R.drawable.common_dialog_button);
		}
		try {
			String msg = getResources().getString(
					R.string.txt_pre_registration_success);
			text.setText(msg);

		} catch (Exception e) {
			Log.e("VisitorPreRegistration", "" + e.getMessage());
		}

		alertDialog = alertDialogBuilder.create();
		alertDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		alertDialog.show();

		positiveBtnSuccess.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				Fragment fragment;
				FragmentManager fragmentManager;

				// Send user back to starting fragment
				if (fragmentFrom
						.equalsIgnoreCase("FavouriteVisitorDetailFragment")) {
					alertDialog.dismiss();
					fragment = new FavouriteVisitorListingFragment();
					popBackStackFragment();
					fragmentManager = getActivity().getSupportFragmentManager();
					// FRAGMENT_FROM tells the listing screen that it was reached from this screen.
					Bundle bundle = new Bundle();
					bundle.putString("FRAGMENT_FROM", "VisitorPreRegistration");
					fragment.setArguments(bundle);
				} else {
					alertDialog.dismiss();
					fragment = new SearchNeighbourhoodFragmentNew();
					popBackStackFragment();
					fragmentManager = getActivity().getSupportFragmentManager();
				}

				fragmentManager.beginTransaction()
						.replace(R.id.frame_container,
								fragment).commit();
			}
		});
	}

	// Pop back stack fragment
	private void popBackStackFragment() {
		// Popping by the id of entry 0 with POP_BACK_STACK_INCLUSIVE removes every entry and
		// leaves the stack empty; with no entries, nothing happens.
		FragmentManager manager = getActivity().getSupportFragmentManager();
		if (manager.getBackStackEntryCount() > 0) {
			manager.popBackStack(manager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	/**
	 * Opens the camera for 1 or the gallery for 2 with no permission checks, so callers reach it
	 * only after a grant is confirmed. The camera case points EXTRA_OUTPUT at temp.jpg, where
	 * onActivityResult looks for the file. Any other number returns without setting the
	 * CommonUtilities flags.
	 */
	private void launchImageIntent(int selectedNo) {
		switch (selectedNo) {
		case 1:
			final Intent camera = new Intent(
					"android.media.action.IMAGE_CAPTURE");

			File file = new File(Environment.getExternalStorageDirectory(),
					"temp.jpg");
			Uri _mUri = FileProvider.getUriForFile(getActivity(),
					"com.ixririx.ipjh.provider", file);

			// Put extra
			camera.putExtra(MediaStore.EXTRA_OUTPUT, _mUri);
			startActivityForResult(camera, 1);
			CommonUtilities.isMenuLoaded = true;
			break;
		case 2:
			final Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

			startActivityForResult(gallery, 2);
			break;
		default:
			return;
		}

		CommonUtilities.isModuleLoaded = true;
	}

	/**
	 * Kept in a field so that onDestroy can cancel it.
	 */
	AsyncTask<Void, Void, Boolean> getRegistrationTask;

	/**
	 * Registers the device with GCM and registers the push receiver, then reports the registration
	 * id for this visitor on a background task. If GCMRegistrar has no id yet, register is called,
	 * gcmRegId stays "" here, and the task skips the server call this time. Before that call, the
	 * task fills CommonUtilities' static device fields: the platform, "VISITOR_" plus visitorId as
	 * owner, the active flag, the device model and the device id.
	 */
	private void registerForPush() {

		if (CommonUtilities.isGcmDisabled() == false) {
			GCMRegistrar.checkDevice(getActivity());
			GCMRegistrar.checkManifest(getActivity());
			try {
				// ContextCompat.registerReceiver takes an export flag, which newer Android
				// versions require for receivers registered at runtime; RECEIVER_EXPORTED lets
				// broadcasts from other apps reach this receiver. Registration errors are logged
				// and push setup continues.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					ContextCompat.registerReceiver(getContext(), pushReceiver, new IntentFilter(
                            "com.ixririx.ipjh.DISPLAY_MESSAGE"), Context.RECEIVER_EXPORTED);
				} else {
					getActivity().registerReceiver(pushReceiver,
							new IntentFilter(
									"com.ixririx.ipjh.DISPLAY_MESSAGE"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			gcmRegId = GCMRegistrar.getRegistrationId(getActivity());
			if (gcmRegId.equals("")) {
				GCMRegistrar.register(getActivity(), "YOUR_GCM_SENDER_ID");
			}
			Log.i("VisitorPreRegistration", "Device registered: regId = "
                    + gcmRegId);
		}
		getRegistrationTask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {

				CommonUtilities.devicePlatform = "android";
				CommonUtilities.deviceOwner = "VISITOR_" + visitorId;
				CommonUtilities.deviceActive = "Y";
				CommonUtilities.deviceModel = Build.MODEL;
				CommonUtilities.deviceUniqueId = deviceId;

				try {

					if (!gcmRegId.equals("")) {
						ServerUtilitiesVisitor.register(getActivity(),
								visitorId, companyId,
								CommonUtilities.devicePlatform, CommonUtilities.deviceOwner,
								CommonUtilities.deviceActive, CommonUtilities.deviceModel,
								gcmRegId, deviceId);
					}
				} catch (NullPointerException e) {
					// A NullPointerException while gcmRegId is null is logged as informational;
					// any other one is logged as an error.
					if (gcmRegId == null) {
						Log.i("VisitorPreRegistration",
								"No need to worry, regId is null because it's in emulator");
					} else {
						Log.e("VisitorPreRegistration",
								"Please check this error:" + e);
					}
				}
				return null;
			}

		};
		getRegistrationTask.execute(null, null, null);

	}

	/**
	 * Receives the DISPLAY_MESSAGE action registered in registerForPush. It takes a wake lock and
	 * releases it at once, and does nothing else with the intent.
	 */
	private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Acquire a wake lock
			WakeLocker.acquire(getActivity());

			// Release the wake lock
			WakeLocker.release();

		}
	};

	/**
	 * Cancels the push registration task and unregisters the receiver. unregisterReceiver throws
	 * IllegalArgumentException when registerForPush never ran, as after a failed or abandoned
	 * submission. The catch absorbs that exception, which also skips GCMRegistrar.onDestroy in
	 * that case.
	 */
	@Override
	public void onDestroy() {
		isFragmentVisible = false;
		if (getRegistrationTask != null) {
			getRegistrationTask.cancel(true);
		}
		try {
			getActivity().unregisterReceiver(pushReceiver);
			GCMRegistrar.onDestroy(getActivity());
		} catch (Exception e) {
			Log.e("UnRegister Receiver Err", "> " + e.getMessage());
		}
		super.onDestroy();
	}

}
