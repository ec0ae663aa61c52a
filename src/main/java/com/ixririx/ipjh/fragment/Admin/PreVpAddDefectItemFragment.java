/*
 * Screen for entering one defect case for a pre-VP report: it collects a location, priority,
 * status, description and at least one photo, then posts them to the project web service. onCreate
 * reads the session token and the bundle (locations, report id, flow flags, "unit, street" text)
 * and registers a receiver that appends an attachment path each time its broadcast arrives.
 * onCreateView either resolves a property id from the stored block JSON and fetches locations with
 * getPreVpLocationTask, or fills the location spinner from the bundle list. "Add new case" posts
 * the case, uploads its attachments and moves on to PreVpAddMoreItemFragment. "Next" asks for a
 * comment, posts the case, then marks the report completed and opens PreVPInspectionFragment. The
 * background tasks and uploadAttachment all write the shared requestParams, response and
 * requestSucceeded fields, and isCompleting picks what happens after a case is posted.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.PhotoEditorActivity;
import com.ixririx.ipjh.entity.BlockStreet;
import com.ixririx.ipjh.entity.DefectReport.DefectBroadcast;
import com.ixririx.ipjh.entity.PreVp.PreVpCase;
import com.ixririx.ipjh.entity.PreVp.PreVpLocation;
import com.ixririx.ipjh.entity.UnitProperty;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.CustomWidget.CustomDialog.SimpleAppDialog;
import com.ixririx.ipjh.utils.CustomWidget.CustomDialog.SingleInputDialog;
import com.ixririx.ipjh.utils.ExifUtils;
import com.ixririx.ipjh.utils.FileUtilsPath;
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
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * The lifecycle order matters: onCreate must read the session and arguments and register the
 * receiver before onCreateView builds the spinners. The spinner listeners then keep the selected*
 * fields current, and the two bottom buttons read those fields when they submit.
 */
public class PreVpAddDefectItemFragment extends Fragment {

    /**
     * Used both as the log tag and as the back stack entry name for every transaction this screen
     * commits.
     */
    public static String TAG = PreVpAddDefectItemFragment.class.getSimpleName();
    private TextView titleView;
    private ImageButton backButton;
    private ConstraintLayout itemTitleLayout;
    private TextView itemNumberView;
    private LinearLayout detailsLayout;
    private ImageView moreIcon;
    private Spinner locationSpinner;
    private Spinner prioritySpinner;
    private Spinner statusSpinner;
    private TextInputLayout remarkLayout;
    private EditText remarkInput;
    private TextView remarkCountView;
    private ImageButton addAttachmentButton;
    private RecyclerView attachmentList;
    private Button nextButton;
    private Button addNewCaseButton;
    private RecyclerView.LayoutManager attachmentLayoutManager;
    private RecyclerView.Adapter attachmentAdapter;
    SessionManager sessionManager;
    private AccountSettingManager accountSettingManager;
    private BroadcastReceiver attachmentPathReceiver;
    private ProgressDialog progressDialog;
    private SharedPreferences permissionPrefs;
    private boolean returnedFromSettings = false;
    private List<String> locationNames;
    private List<String> locationIds;
    private List<String> priorityNames;
    private List<String> statusNames;
    private String selectedLocationId;
    private String selectedLocationName;
    private String selectedPriority;
    private String selectedStatus;

    /**
     * Index 0 is the camera permission and index 1 is storage. Index 0 is also the key in
     * permissionPrefs that records that some permission request has already been made, in the
     * camera flow and in the gallery flow alike.
     */
    String[] permissions= {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * launchCamera builds an image-capture intent when this is true and a video-capture intent
     * otherwise. The take-photo option sets it to true only for the duration of its launchCamera
     * call.
     */
    private boolean takingPhoto = false;
    private boolean pendingFlag = false;
    private AlertDialog resultDialog;
    private File convertedImage;
    /**
     * These action names are sent as sAction. AddPreVpCaseTask compares its action to
     * addCaseAction with ==, which holds because submitPreVpCase passes this same field object.
     */
    private String addCaseAction = "addPreVpCase";
    private String addAttachmentAction = "addAttachment";
    private String setCompletedAction = "setPreVpCompleted";
    private String getLocationAction = "getPreVpLocation";
    private boolean isCompleting = false;
    private String remark;
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    private String unit = "";
    /**
     * Each entry maps attachmentType to the file extension, attachmentFile to the full path and
     * attachmentName to the file name. AttachmentAdapter keeps a reference to this same list, so a
     * removal in the adapter also shrinks what AddPreVpCaseTask uploads.
     */
    private ArrayList<HashMap<String, String>> attachments = new ArrayList<>();
    /**
     * Set by the camera result, the gallery result or the broadcast receiver. It is read by
     * addAttachmentToList, openPhotoEditor and the PreVpCase built after a successful add, so it
     * always holds the most recent path from any of these sources.
     */
    private String currentImagePath = "";
    private int attachmentCounter = 0;
    /**
     * Becomes part of the capture file name img_<14-digit timestamp>.jpg. onActivityResult looks
     * for that exact name again, so the value must not change between launchCamera and the result.
     */
    private String photoTimestamp = "";
    private String blockStreetsJson = "";
    private boolean withLift=false;
    private ArrayList<BlockStreet> blockStreets=new ArrayList<>();
    private ArrayList<BlockStreet> filteredBlockStreets=new ArrayList<>();
    /**
     * Keyed by block id. It holds every unit of each block that passed the status filter in
     * setupBlockUnits.
     */
    private HashMap<String, ArrayList<UnitProperty>> unitPropertyMap= new HashMap<>();
    private String streetName="";
    private String unitNumber="";
    private ArrayList<PreVpLocation> locations= new ArrayList<>();
    private String preVpId;
    private String previousScreen= "";
    private boolean isNextFlow= false;
    private String unitInfo;
    private ArrayList<PreVpCase> cases= new ArrayList<>();
    /**
     * True while the details section is hidden; toggleDetails flips it together with the section's
     * visibility and icon.
     */
    private boolean detailsCollapsedFlag= false;
    private String caseId;
    /**
     * requestParams, response and requestSucceeded are shared by every task and by
     * uploadAttachment, so the value a task reads in onPostExecute is whatever the last request on
     * any thread wrote.
     */
    RequestParams requestParams;
    HashMap<String, Object> response;
    Boolean requestSucceeded;
    private String errorMessage;
    private String propertyId;


    /**
     * Runs before onCreateView. Everything that view setup relies on (the token, the locations,
     * unitInfo, the flags) is filled in here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);
        sessionManager =new SessionManager(getActivity().getApplicationContext());
        // Checked before the user details are read, so the token and ids below come from an active
        // session.
        sessionManager.requireLogin();
        HashMap<String,String> details = sessionManager.getUserDetails();
        token = details.get("token");
        userId = details.get("userid");
        companyId = details.get("companyid");
        userType = details.get("usertype");
        accountSettingManager =new AccountSettingManager(getActivity().getApplicationContext());
        blockStreetsJson = accountSettingManager.getBlockDetails();
        // When the arguments are absent, locations keeps its empty initial list and the other
        // bundle fields stay null or false. When the arguments are present but lack the location
        // key, locations becomes null.
        Bundle args= getArguments();
        if(args!=null) {
            locations = (ArrayList<PreVpLocation>) args.getSerializable(PreVpItemDetailsFragment.LOCATION_KEY);
            preVpId = args.getString(PreVpItemDetailsFragment.PRE_VP_ID_KEY);
            isNextFlow= args.getBoolean(PreVpItemDetailsFragment.IS_NEW_REPORT_KEY);
            unitInfo= args.getString(PreVpItemDetailsFragment.UNIT_KEY);
            previousScreen = args.getString(PreVpItemDetailsFragment.FRAGMENT_FROM_KEY);
            Log.d(TAG, "bundle: "+args);
        }
        // unitInfo must read "unit, street". For example "12-34, Main Road" gives unitNumber
        // "12-34" and streetName "Main Road". Text without the ", " separator yields a single
        // part, and reading parts[1] then throws.
        if(!TextUtils.isEmpty(unitInfo)){
            String[] parts = unitInfo.split(", ");
            unitNumber= parts[0];
            streetName= parts[1];
            Log.d(TAG, "CHECKING UNIT " + unitNumber + " "+ streetName);
        }
        // Each broadcast with the attachment-path action replaces currentImagePath with its
        // "imagePath" extra and appends it to the list. This receiver is the only shown route by
        // which a path enters attachments.
        attachmentPathReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "received: " + intent.getAction());
                if(intent.getAction().equals("com.ixririx.ipjh.defect_report.get_attachment_path")){
                    currentImagePath = intent.getExtras().getString("imagePath");
                    Log.d(TAG, "image image 2 " + currentImagePath);
                    addAttachmentToList();
                }
            }
        };
        try {
            // Both branches register with RECEIVER_NOT_EXPORTED, so other apps cannot deliver to
            // this receiver. The branches differ only in which context they register with. Any
            // exception is caught and logged, and the screen then runs with no receiver.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
                ContextCompat.registerReceiver(getContext(), attachmentPathReceiver, DefectBroadcast.createActionFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
            }else{
                ContextCompat.registerReceiver(getActivity(), attachmentPathReceiver, DefectBroadcast.createActionFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * bindViews has to run before setupListeners and the spinner setup, because those dereference
     * the view fields it assigns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_pre_vp_add_defect_item, container, false);
        bindViews(view);
        setupListeners();
        // With unit text the locations come from the network: setupBlockUnits starts the fetch,
        // and the spinner is filled when it ends. Without unit text the bundle's list is shown at
        // once.
        if(!TextUtils.isEmpty(unitInfo)){
            setupBlockUnits();
        }else{
            setupLocationSpinner();
        }
        setupPrioritySpinner();
        setupStatusSpinner();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "DESTROY");
        // Unregisters with the receiver registered in onCreate; unregistering a receiver that never
        // registered throws.
        getActivity().unregisterReceiver(attachmentPathReceiver);
    }

    /**
     * Only request code 102, the storage request made by the gallery prompts, is handled here.
     * Results for code 100 from the camera prompts take no action in this method, so the user taps
     * the camera option again once it is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permission, grantResults);
        if (requestCode == 102) {
            // Only the first result is checked, because code 102 always asks for the single
            // storage permission. On a grant the any-type file picker opens, not the image-only
            // chooser.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openFilePicker();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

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
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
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

    /**
     * Casts every view by id, so the layout must contain each of these ids with a matching type.
     * After binding it sets the fixed texts and the horizontal attachment strip.
     */
    public void bindViews(View view){
        titleView = (TextView) view.findViewById(R.id.toolbar_title);
        backButton = (ImageButton) view.findViewById(R.id.toolbar_back_btn);
        itemTitleLayout = (ConstraintLayout) view.findViewById(R.id.cl_item_title);
        itemNumberView = (TextView) view.findViewById(R.id.tv_item_number);
        moreIcon =(ImageView) view.findViewById(R.id.iv_item_more);
        detailsLayout =(LinearLayout)  view.findViewById(R.id.ll_item_details);
        locationSpinner = (Spinner) view.findViewById(R.id.spin_location);
        prioritySpinner = (Spinner) view.findViewById(R.id.spin_priority);
        statusSpinner = (Spinner) view.findViewById(R.id.spin_status);
        remarkLayout = (TextInputLayout) view.findViewById(R.id.til_remark);
        remarkInput = (EditText) view.findViewById(R.id.edt_remark);
        remarkCountView = (TextView) view.findViewById(R.id.tv_count_remark);
        addAttachmentButton = (ImageButton) view.findViewById(R.id.ib_add_attachment);
        attachmentList =(RecyclerView) view.findViewById(R.id.rv_attachment);
        nextButton = (Button) view.findViewById(R.id.btn_next);
        addNewCaseButton =(Button) view.findViewById(R.id.btn_add_new_case);

        titleView.setText(getResources().getString(R.string.txt_add_defect));
        remarkLayout.setHint(getResources().getString(R.string.txt_defect_description).toUpperCase());
        // The item number label always reads 1 on this screen.
        itemNumberView.setText(getResources().getString(R.string.txt_defect_item) + " 1");
        attachmentList.setHasFixedSize(true);
        attachmentLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        attachmentList.setLayoutManager(attachmentLayoutManager);
        // The new-report flow labels the button "Next"; other entries label it "Submit".
        // onNextClick behaves the same either way.
        nextButton.setText(isNextFlow? getResources().getString(R.string.txt_next): getResources().getString(R.string.txt_submit));
    }

    /**
     * Parses the stored block JSON into blockStreets, keeps blocks with at least one usable unit,
     * maps block ids to their units, then finds the property id for the street and unit read from
     * unitInfo. A JSON parse error is logged and no location request is sent, so the spinner stays
     * empty.
     */
    public void setupBlockUnits(){
        Log.d(TAG, "blockdetails: " + blockStreetsJson);
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(blockStreetsJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                BlockStreet blockStreet = new BlockStreet(jsonObject);
                blockStreets.add(blockStreet);
            }
            Log.d(TAG, "blockstreetlist: " + blockStreets);
            // A block is kept as soon as one of its units has status "A" or "I" (any case). The
            // break stops after the first match, so each block is added at most once.
            for (int i = 0; i < blockStreets.size(); i++) {
                ArrayList<UnitProperty> units = new ArrayList<>(blockStreets.get(i).getUnits());
                if (units.size() > 0) {
                    for (int ii = 0; ii < units.size(); ii++) {
                        if(units.get(ii).getStatus().equalsIgnoreCase("A")||units.get(ii).getStatus().equalsIgnoreCase("I")){
                            filteredBlockStreets.add(blockStreets.get(i));
                            break;
                        }
                    }
                }
            }
            // Maps each kept block to all of its units, not only those with a matching status, so
            // a unit of a kept block can still be matched below.
            for (int i = 0; i < filteredBlockStreets.size(); i++) {
                ArrayList<UnitProperty> units= new ArrayList<>(filteredBlockStreets.get(i).getUnits());
                ArrayList<UnitProperty> unitPropertyList= new ArrayList<>();
                if(units.size()>0){
                    for(int ii= 0;ii<units.size();ii++){
                        UnitProperty unitProperty= filteredBlockStreets.get(i).getUnits().get(ii);
                        unitPropertyList.add(unitProperty);
                    }
                }
                unitPropertyMap.put(filteredBlockStreets.get(i).getId(), unitPropertyList);
            }
            Log.d(TAG, "filteredblockstreetlist: " + filteredBlockStreets);
            Log.d(TAG,"filteredunitpropertylist: "+unitPropertyMap);
            // find the block of the street, then the property id of the unit
            String selectedBlockId= "";
            for(int i=0; i<filteredBlockStreets.size(); i++){
                if(streetName.equalsIgnoreCase(filteredBlockStreets.get(i).getName())){
                    selectedBlockId= filteredBlockStreets.get(i).getId();
                    break;
                }
            }
            // The null check in the loop condition stops the loop at once when the block was not
            // found. propertyId then stays null and the request is still sent with that value.
            for(int ii=0; unitPropertyMap.get(selectedBlockId)!=null && ii<unitPropertyMap.get(selectedBlockId).size();ii++){
                if(unitPropertyMap.get(selectedBlockId).get(ii).getUnit().equalsIgnoreCase(unitNumber)){
                    propertyId = unitPropertyMap.get(selectedBlockId).get(ii).getPropertyId();
                    break;
                }
            }
            // Runs asynchronously. The location spinner is set up only in its onPostExecute, so it
            // stays without an adapter until the response arrives.
            new getPreVpLocationTask(getLocationAction, token, "ANDROID", propertyId).execute();
        } catch (JSONException e) {
            Log.d(TAG, "json error: " + e.getMessage());
        }
    }

    /**
     * Fetches the locations for one property. doInBackground replaces the fragment's locations
     * list on success, and onPostExecute either fills the spinner or shows the no-form dialog.
     */
    private class getPreVpLocationTask extends AsyncTask<Void, Void, Void> {
        private String action;
        private String token;
        private String application;
        private String propertyId;
        WebService webService = new WebService();

        getPreVpLocationTask(String action, String token, String application, String propertyId){
            this.action=action;
            this.token = token;
            this.application= application;
            this.propertyId= propertyId;
        }

        @Override
        protected  void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sApplication", application);
            requestParams.put("iPropertyId", propertyId);
            response = webService.invokeProjectService(requestParams);
            // The response map must contain "success" and "error". A missing key makes toString
            // throw on the background thread.
            requestSucceeded = Boolean.parseBoolean(response.get("success").toString());
            errorMessage= response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));
            if (requestSucceeded) {
                try {
                    JSONArray jArray = new JSONArray(response.get("data").toString());
                    // The list is replaced only when the call succeeds. On failure, or on a JSON
                    // error partway through, locations keeps the bundle value or holds the entries
                    // parsed before the error.
                    locations=new ArrayList<>();
                    for (int i = 0; i < jArray.length(); i++) {
                        PreVpLocation location = new PreVpLocation(jArray.getJSONObject(i));
                        locations.add(location);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }

            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // An empty or null list means the unit has no locations. The dialog's OK button leaves
            // the screen.
            if (locations!= null && locations.size()>0) {
                setupLocationSpinner();
            } else {
                showNoInspectionFormDialog();
            }
        }
    }

    /**
     * Called when the remark field loses focus. The soft keyboard is hidden using the window token
     * of the view that lost focus.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Prepares the capture file and its content URI first, then either launches the camera or runs
     * the permission prompts. From API 33 on only the camera permission is checked; below that
     * both camera and storage must be granted.
     */
    public void launchCamera() {
        Intent intent;
        if(takingPhoto){
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        }else{
            intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        }
        File mediaFile;
        // The same pattern gives the file name, for example img_ followed by 14 digits and .jpg.
        // Two captures within the same second would share a name.
        photoTimestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(Calendar.getInstance().getTimeInMillis());
        Log.d(TAG, "photoTime : " + photoTimestamp);
        // From API 29 on the file goes into the app-specific pictures directory; earlier it goes
        // into the external storage root. onActivityResult searches the same directory for each
        // version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Context context = getContext();
            Objects.requireNonNull(context);
            mediaFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "img_" + photoTimestamp + ".jpg");
        } else {
            mediaFile = new File(Environment.getExternalStorageDirectory(), "img_" + photoTimestamp + ".jpg");
        }
        // The camera app writes through this content URI. The file itself is created by the camera
        // app, not here.
        Uri fileUri = FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", mediaFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
            // Check for camera permission
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                // Permission is already granted, continue with your operation
                startActivityForResult(intent, 2);
                CommonUtilities.externalActivityLaunched = true;
                CommonUtilities.externalActivityLaunched = true;
            } else {
                // A rationale is available when the user has denied once without choosing "don't
                // ask again". ALLOW then repeats the request with code 100.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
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
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(permissions, 100);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(),  "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else {
                    // No rationale plus a stored flag is taken to mean "don't ask again", and the
                    // user is sent to the app settings page instead. No rationale without the flag
                    // means this is the first request, so it is made directly.
                    if(permissionPrefs.getBoolean(permissions[0],false)){
                        //Previously Permission Request was cancelled with 'Don't Ask Again',
                        //Redirect to Settings after showing dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        TextView myMsg = new TextView(getActivity());
                        myMsg.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                        myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                        myMsg.setTypeface(null, Typeface.BOLD);
                        myMsg.setTextSize(18);
                        myMsg.setPadding(60, 50, 0, 0);
                        builder.setCustomTitle(myMsg);
                        builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/><b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                        builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                returnedFromSettings = true;
                                //Redirect to app settings to allow permissions
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                startActivityForResult(intent, 101);
                                //Toast to show how to grant permissions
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
                    }else{
                        requestPermissions(permissions, 100);
                    }
                }
                // Written after every non-granted attempt, whichever branch ran. For example, the
                // first tap finds the flag false and requests; if the user then blocks the
                // permission, the next tap finds no rationale and a true flag and shows the
                // settings dialog.
                SharedPreferences.Editor editor = permissionPrefs.edit();
                editor.putBoolean(permissions[0],true);
                editor.commit();
            }
        }else{
            // Below API 33 the capture file lives on shared storage, so both permissions must be
            // granted before the camera starts.
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED)   {
                // Permission is already granted, continue with your operation
                startActivityForResult(intent, 2);
                CommonUtilities.externalActivityLaunched = true;
                CommonUtilities.externalActivityLaunched = true;
            } else {
                // The rationale dialog shows if either permission may still be explained; the
                // message below names only the permissions that need it.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView myMsg = new TextView(getActivity());
                    myMsg.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                    myMsg.setTypeface(null, Typeface.BOLD);
                    myMsg.setTextSize(18);
                    myMsg.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(myMsg);
                    String deny = "You denied camera and storage access";
                    // Chooses the text. If the camera needs no rationale, only storage is
                    // explained. Else if storage needs none, only the camera is explained. When
                    // both need one, both are explained. The deny toast follows the same choice.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])){
                        builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                        deny = "You denied storage access";
                    }else if(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])){
                        builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/>"));
                        deny = "You denied camera access";
                    }else{
                        builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/><b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                    }
                    // Copied into a variable that is never reassigned so the anonymous click
                    // listener can capture it.
                    String finalDeny = deny;
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(permissions, 100);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(),  finalDeny, Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else {
                    if(permissionPrefs.getBoolean(permissions[0],false)){
                        //Previously Permission Request was cancelled with 'Don't Ask Again',
                        //Redirect to Settings after showing dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        TextView myMsg = new TextView(getActivity());
                        myMsg.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                        myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                        myMsg.setTypeface(null, Typeface.BOLD);
                        myMsg.setTextSize(18);
                        myMsg.setPadding(60, 50, 0, 0);
                        builder.setCustomTitle(myMsg);
                        builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/><b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                        builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                returnedFromSettings = true;
                                //Redirect to app settings to allow permissions
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                startActivityForResult(intent, 101);
                                //Toast to show how to grant permissions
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
                    }else{
                        requestPermissions(permissions, 100);
                    }
                }
                SharedPreferences.Editor editor = permissionPrefs.edit();
                editor.putBoolean(permissions[0],true);
                editor.commit();
            }
        }
    }

    /**
     * Codes 2 (camera) and 3 (gallery or file picker) are processed only with RESULT_OK. Code 103
     * (returning from the settings page) is handled in the non-OK branch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "attachlist: " + attachments);
            Log.d(TAG, "photo Data: " + data);
            if (requestCode == 2) {
                try {
                    // Scans the capture directory for the file named from photoTimestamp. If there
                    // is no match, state is still the directory itself and its path becomes
                    // currentImagePath. A null listing throws into the catch below, which only
                    // logs.
                    File state;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Context context = getContext();
                        Objects.requireNonNull(context);
                        state = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString());
                    } else {
                        state = new File(Environment.getExternalStorageDirectory().toString());
                    }
                    Log.d(TAG,"file: "+ state);
                    File[] listFile = state.listFiles();
                    for (File file : listFile) {
                        if (file.getName().equals("img_" + photoTimestamp + ".jpg")) {
                            state = file;
                            break;
                        }
                    }
                    currentImagePath = state.getAbsolutePath();
                    Log.d(TAG, "attachmentPath: " + currentImagePath);
                    // Bytes are divided by 1048576 with integer division, so sizes round down to
                    // whole MiB. A file of 26,214,401 bytes gives 25 and passes; one of 27,262,976
                    // bytes gives 26 and gets the too-large dialog.
                    Long fileSize = new File(currentImagePath).length()/1048576;
                    HashMap fileData = new HashMap();
                    if(fileSize>25){
                        showResultDialog("ATT");
                    }else{
                        // The editor only receives the path. The attachment is added later, when
                        // the path broadcast reaches the receiver registered in onCreate.
                        openPhotoEditor();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 3) {
                try {
                    // The selected URI is turned into a file path: from API 30 on through
                    // copyUriToFile with the downloads directory, below it through getPathFromUri.
                    // A null path makes new File throw, and the catch only logs.
                    Uri selectedImageUri = data.getData();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        currentImagePath = FileUtilsPath.copyUriToFile(getActivity(), selectedImageUri, Environment.DIRECTORY_DOWNLOADS);
                    } else {
                        currentImagePath = FileUtilsPath.getPathFromUri(getActivity(), selectedImageUri);
                    }
                    Long fileSize = new File(currentImagePath).length()/1048576;
                    HashMap fileData = new HashMap();
                    if(fileSize>25) {
                        showResultDialog("ATT");
                    }else{
                        openPhotoEditor();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "attachmentlist: " + attachments);
        }else if(requestCode == 103){
            // The storage permission that the gallery flow requested is re-checked here; the file
            // picker opens only if it is granted.
            if(ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED){
                openFilePicker();
            }
        }
    }

    public void openGallery(){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Below API 33 the gallery needs storage, which the prompts request with code 102; from
        // API 33 on it opens without a check.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(getActivity(), permissions[1])
                != PackageManager.PERMISSION_GRANTED)   {
            //Check if user have previously denied getting permissions
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {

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
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access",
                                Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                // Reads the camera key, which is the same flag launchCamera writes, so a request
                // made earlier by either flow sends the user to the settings dialog here.
                if(permissionPrefs.getBoolean(permissions[0],false)){
                    //Previously Permission Request was cancelled with 'Don't Ask Again',
                    //Redirect to Settings after showing dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView myMsg = new TextView(getActivity());
                    myMsg.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                    myMsg.setTypeface(null, Typeface.BOLD);
                    myMsg.setTextSize(18);
                    myMsg.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(myMsg);
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            //Redirect to app settings to allow permissions
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            // Code 103 makes onActivityResult check storage again when the user
                            // comes back and open the file picker if it was granted.
                            startActivityForResult(intent, 103);
                            //Toast to show how to grant permissions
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
                }else{
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                }
            }
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0],true);
            editor.commit();
        } else {
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, 3);
            CommonUtilities.externalActivityLaunched = true;
        }
    }

    /**
     * Also reached after storage is granted through code 102 or 103. It accepts any MIME type, so
     * non-image files can reach the size check and the photo editor.
     */
    private void openFilePicker(){
        Intent intent= new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // Code 3 is handled in onActivityResult like a gallery result.
        startActivityForResult(intent, 3);
        CommonUtilities.externalActivityLaunched=true;
    }


    /**
     * Splits the path into type and name. For example "/x/y/img_a.jpg" gives type "jpg" and name
     * "img_a.jpg". A path with no dot makes the substring in the log call throw before anything is
     * added.
     */
    private void addAttachmentToList(){
        HashMap<String, String> attachmentData = new HashMap<>();
        Log.d(TAG, "IMAGE Image " + currentImagePath);
        Log.d(TAG, "format: " + currentImagePath.substring(currentImagePath.lastIndexOf(".")));
        attachmentData.put("attachmentType", currentImagePath.substring(currentImagePath.lastIndexOf(".") + 1));
        attachmentData.put("attachmentFile", currentImagePath);
        attachmentData.put("attachmentName", currentImagePath.substring(currentImagePath.lastIndexOf("/") + 1));
        attachments.add(attachmentData);
        Log.d(TAG, "1attachmentlist: " + attachments.size());
        // The first attachment creates the adapter and hides the add button. Later entries only
        // refresh it. When removals empty the list, the next add creates a fresh adapter over the
        // same list.
        if(attachments.size()==1){
            addAttachmentButton.setVisibility(View.GONE);
            attachmentAdapter = new PreVpAddDefectItemFragment.AttachmentAdapter(attachments);
            attachmentAdapter.notifyDataSetChanged();
            attachmentList.setAdapter(attachmentAdapter);
        }else{
            attachmentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows each attachment as a 120×120 thumbnail for image extensions, a VideoView for the
     * listed video extensions, or a generic icon. The remove button deletes an entry from the
     * fragment's own list.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<PreVpAddDefectItemFragment.AttachmentAdapter.ViewHolder> {
        private ArrayList<HashMap<String, String>> attachments = new ArrayList<>();

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumbnail;
            public ImageView removeButton;
            public VideoView videoView;

            public ViewHolder(View v) {
                super(v);
                thumbnail = (ImageView) v.findViewById(R.id.img_photo);
                removeButton = (ImageView) v.findViewById(R.id.img_remove);
                videoView = (VideoView) v.findViewById(R.id.vv_video);
            }
        }
        /**
         * Stores the given list itself, not a copy, so adds made by the fragment show up after
         * notifyDataSetChanged.
         */
        public AttachmentAdapter(ArrayList<HashMap<String, String>> attachments) {
            this.attachments = attachments;
        }

        @Override
        public int getItemCount() {
            return attachments.size();
        }

        @Override
        public void onBindViewHolder(PreVpAddDefectItemFragment.AttachmentAdapter.ViewHolder holder, int position) {
            final String type = attachments.get(position).get("attachmentType");
            String name = attachments.get(position).get("attachmentName");
            String attachmentId = attachments.get(position).get("attachmentId");
            final String path = attachments.get(position).get("attachmentFile");
            Log.d(TAG, "DOC: " + path);
            if (type.equalsIgnoreCase("png") || type.equalsIgnoreCase("pneg") || type.equalsIgnoreCase("jpg") || type.equalsIgnoreCase("jpeg")) {
                holder.thumbnail.setVisibility(View.VISIBLE);
                holder.videoView.setVisibility(View.GONE);
                Bitmap thumbnail = BitmapFactory.decodeFile(path);
                Bitmap rotatedImage = ExifUtils.rotateIfRequired(path, thumbnail);
                Bitmap imageBitmap = Bitmap.createScaledBitmap(rotatedImage, 120, 120, true);
                holder.thumbnail.setImageBitmap(imageBitmap);
            } else if (type.equalsIgnoreCase("avi")) {
                holder.thumbnail.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);
                try {
                    Uri videoUri = Uri.parse(path);
                    holder.videoView.setVideoURI(videoUri);
                    holder.videoView.seekTo(100);

                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else if (type.equalsIgnoreCase("flv")) {
                holder.thumbnail.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);
                try {
                    Uri videoUri = Uri.parse(path);
                    holder.videoView.setVideoURI(videoUri);
                    holder.videoView.seekTo(100);

                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else if (type.equalsIgnoreCase("wmv")) {
                holder.thumbnail.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);
                try {
                    Uri videoUri = Uri.parse(path);
                    holder.videoView.setVideoURI(videoUri);
                    holder.videoView.seekTo(100);

                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else if (type.equalsIgnoreCase("mov")) {
                holder.thumbnail.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);
                try {
                    Uri videoUri = Uri.parse(path);
                    holder.videoView.setVideoURI(videoUri);
                    holder.videoView.seekTo(100);

                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else if (type.equalsIgnoreCase("mp4")) {
                holder.thumbnail.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);
                try {
                    Uri videoUri = Uri.parse(path);
                    holder.videoView.setVideoURI(videoUri);
                    holder.videoView.seekTo(100);

                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else {
                holder.thumbnail.setImageResource(R.drawable.resources_other);
            }
            // Reads the adapter position at click time rather than the bound position, so the
            // right entry is removed even after earlier removals shifted the list.
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // remove attachment from list
                    attachments.remove(holder.getAdapterPosition());
                    notifyDataSetChanged();
                    // The add button returns once at most one entry is left, for example after
                    // removing one of two.
                    if(attachments.size()<=1){
                        addAttachmentButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @Override
        public PreVpAddDefectItemFragment.AttachmentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View caseItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_photo_video, parent, false);
            PreVpAddDefectItemFragment.AttachmentAdapter.ViewHolder vh = new PreVpAddDefectItemFragment.AttachmentAdapter.ViewHolder(caseItem);
            return vh;
        }
    }

    /**
     * Posts one case. On success it uploads every current attachment against the returned caseId,
     * all on the same background thread. onPostExecute then follows isCompleting: the add-new-case
     * path opens PreVpAddMoreItemFragment, the next path calls submitCompletion.
     */
    private class AddPreVpCaseTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String application;
        private final String preVpId;
        private final String locationId;
        private final String priority;
        private final String status;
        private final String description;

        WebService webService = new WebService();

        AddPreVpCaseTask(String action, String token, String application, String preVpId, String locationId, String priority, String status, String description) {
            this.action = action;
            this.token = token;
            this.application= application;
            this.preVpId= preVpId;
            this.locationId= locationId;
            this.priority= priority;
            this.status= status;
            // The value sent as sDescription is whatever transformSecureValue returns for the
            // text, computed when the task is built.
            this.description = CommonUtilities.transformSecureValue(description);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the shared loading dialog. This task's onPostExecute dismisses it, and so do
            // the network-failure branches of submitPreVpCase.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sApplication", application);
            requestParams.put("iPreVpId", preVpId);
            requestParams.put("iLocationId", locationId);
            requestParams.put("sPriority", priority);
            requestParams.put("sStatus", status);
            requestParams.put("sDescription", description);
            response = webService.invokeProjectService(requestParams);
            requestSucceeded = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (requestSucceeded) {
                try {
                    if(action== addCaseAction){
                        JSONObject data= new JSONObject(response.get("data").toString());
                        // A response without "caseId" throws JSONException; the catch logs it and
                        // no attachments are uploaded.
                        caseId= data.getString("caseId");
                        // upload the attachments after the case is added
                        if(attachments.size()>0){
                            for(int i=0;i<attachments.size();i++){
                                uploadAttachment(addAttachmentAction,"PJH_PREVP_REPORT_BEFORE", caseId,attachments.get(i).get("attachmentFile"));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // Skips all UI work when the fragment has been detached while the request ran.
            if(isAdded()){
                if(requestSucceeded) {
                    if(isCompleting){
                        CommonUtilities.dismissProgressDialog();
                        // Pops back stack entry 1 and everything above it before the new screen is
                        // added.
                        popBackStack(1);
                        // add case to the listing
                        PreVpCase preVpCase = new PreVpCase();
                        preVpCase.setLocation(selectedLocationName);
                        preVpCase.setPriority(selectedPriority);
                        preVpCase.setStatus(selectedStatus);
                        preVpCase.setDescription(remarkInput.getText().toString());
                        preVpCase.setImagePath(currentImagePath);
                        // Inserted at the front so the newest case comes first. The list starts
                        // empty for each instance of this fragment, so it holds only cases added
                        // here.
                        cases.add(0, preVpCase);
                        Fragment fragment = new PreVpAddMoreItemFragment();
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        Bundle caseDetails= new Bundle();
                        if(!TextUtils.isEmpty(previousScreen)){
                            caseDetails.putString(PreVpItemDetailsFragment.FRAGMENT_FROM_KEY,previousScreen);
                        }
                        caseDetails.putSerializable(PreVpItemDetailsFragment.LOCATION_KEY, locations);
                        caseDetails.putString(PreVpItemDetailsFragment.PRE_VP_ID_KEY, preVpId);
                        caseDetails.putBoolean(PreVpItemDetailsFragment.IS_NEW_REPORT_KEY, isNextFlow);
                        caseDetails.putSerializable(PreVpCaseListingFragment.CASES_BUNDLE_KEY, cases);
                        fragment.setArguments(caseDetails);
                        fm.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(TAG).commit();
                    }else{
                        // The next flow stored the dialog comment in remark before posting the
                        // case, so completion is sent with that comment.
                        submitCompletion(remark);
                    }
                }
            }
        }
    }

    /**
     * Marks the whole pre-VP report as completed with the user's comment. On success it clears the
     * back stack from entry 0 and opens the inspection screen.
     */
    private class SetPreVpCompletedTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String application;
        private final String preVpId;
        private final String comment;
        WebService webService = new WebService();

        SetPreVpCompletedTask(String action, String token, String application, String preVpId, String comment) {
            this.action = action;
            this.token = token;
            this.application= application;
            this.preVpId= preVpId;
            this.comment= comment;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sApplication", application);
            requestParams.put("iPreVpId", preVpId);
            requestParams.put("sComment", comment);
            response = webService.invokeProjectService(requestParams);
            requestSucceeded = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            if(isAdded()){
                // requestSucceeded is a field shared with AddPreVpCaseTask.
                if(requestSucceeded) {
                    // Entry 0 inclusive means the whole back stack is popped before the inspection
                    // screen is added.
                    popBackStack(0);
                    Fragment fragment = new PreVPInspectionFragment();
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(TAG).commit();
                }
            }
        }
    }

    /**
     * Pops the entry at pos and all entries above it. For example a stack [A, B, C] with pos 1
     * leaves [A]. The count check only protects pos 0: with a single entry, pos 1 throws.
     */
    private void popBackStack(int pos) {
        FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
        if (mFragmentManager.getBackStackEntryCount() > 0) {
            mFragmentManager.popBackStack(mFragmentManager.getBackStackEntryAt(pos).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Runs on the calling thread, here AddPreVpCaseTask's background thread. It sends one file
     * under key attachment1 with a type tag and the case id. Formats that need conversion are sent
     * as a JPEG copy, which is deleted only when the upload succeeds.
     */
    private void uploadAttachment(String action, String type, String typeId, String attachmentPath){
        WebService webService = new WebService();
        requestParams = new RequestParams();
        requestParams.put("sAction", action);
        requestParams.put("sToken", token);
        requestParams.put("sType", type);
        requestParams.put("iTypeId", typeId);
        requestParams.put("sRequestType","POST");
        if (!TextUtils.isEmpty(attachmentPath)) {
            try {
                Log.d("attachmentPath", attachmentPath);
                String attachmentFileFormat = attachmentPath.substring(attachmentPath.lastIndexOf('.') + 1);
                Log.d("attachmentFileFormat", attachmentFileFormat);
                if(ImageConvertUtils.needsConversion(attachmentFileFormat)){
                    convertedImage = ImageConvertUtils.convertToJpeg(getActivity(), attachmentPath);
                    requestParams.put(("attachment" + 1), convertedImage);
                    Log.d(TAG, "AddAttachment: Converted jpeg file has uploaded");
                }else{
                    requestParams.put(("attachment" + 1), new File(attachmentPath));
                    Log.d(TAG, "AddAttachment: " + attachmentFileFormat + " file has uploaded");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        response = webService.invokeProjectService(requestParams);
        requestSucceeded = Boolean.parseBoolean(response.get("success").toString());
        Log.d("RESPONSE", String.valueOf(response));
        if (requestSucceeded) {
            if(convertedImage!=null){
                ImageConvertUtils.deleteConvertedFile(convertedImage);
                convertedImage = null;
                Log.d(TAG, "convertedAttachmentImage cleared");
            }
        } else {
            Log.e(TAG, "Couldn't get any data from the url");
        }
    }

    /**
     * Builds a non-cancelable dialog. "ATT" shows the attachment-failed message with an alert
     * icon; "SUC" shows the report-success message and, on OK, leaves for the inspection screen.
     * Any other type leaves the message empty.
     */
    private void showResultDialog(final String type){
        LayoutInflater li = LayoutInflater.from(getActivity());
        View resultView = li.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder resultBuilder = new AlertDialog.Builder(getActivity());
        resultBuilder.setView(resultView);
        resultBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) resultView.findViewById(R.id.layout_root);
        ImageView iconImageView = (ImageView) resultView.findViewById(R.id.img_icon);
        Button okButton = (Button) resultView.findViewById(R.id.btn_ok);
        TextView message = (TextView) resultView.findViewById(R.id.tv_msg);

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            String finalMsg = "";
            if(type.equalsIgnoreCase("ATT")){
                iconImageView.setImageResource(R.drawable.icon_alert);
                finalMsg = getResources().getString(R.string.txt_upload_attachment_failed_msg);
                message.setText(finalMsg);
            }else if(type.equalsIgnoreCase("SUC")){
                iconImageView.setImageResource(R.drawable.dialog_icon_thick);
                finalMsg = getResources().getString(R.string.txt_pre_vp_report_success_msg);
                message.setText(finalMsg);
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }
        resultDialog = resultBuilder.create();
        // Must run after create, since the window exists only then. A transparent window
        // background lets the root's own drawable be the visible frame.
        resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        resultDialog.show();

        // Set buttons listener
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultDialog.dismiss();
                if(type.equalsIgnoreCase("SUC")){
                    popBackStack(0);
                    Fragment fragment = new PreVPInspectionFragment();
                    // Unlike the completion task, this path hides this fragment and adds the
                    // inspection screen on top of it rather than replacing it.
                    getActivity().getSupportFragmentManager().beginTransaction().hide(PreVpAddDefectItemFragment.this).add(R.id.frame_container, fragment).addToBackStack(TAG).commit();
                }
            }
        });
    }

    /**
     * Each call flips between the expanded and the collapsed state. The icon shows which state is
     * current.
     */
    private void toggleDetails(View view) {
        if(detailsCollapsedFlag) {
            detailsLayout.setVisibility(View.VISIBLE);
            moreIcon.setImageResource(R.drawable.icn_dot_vertical);
            detailsCollapsedFlag = false;
        }else{
            detailsLayout.setVisibility(View.GONE);
            moreIcon.setImageResource(R.drawable.icn_dot_horizontal);
            detailsCollapsedFlag = true;
        }
    }

    /**
     * Asks for an optional comment before completion. The counter text replaces "[count]" with the
     * current length. Input that lays out past 40 lines loses its last character on each change.
     * Submit hands the text and the description to onCommentConfirmed.
     */
    private void showCommentDialog(final String description){
        final SingleInputDialog dialog= new SingleInputDialog(getActivity());
        dialog.setTitle(getResources().getString(R.string.txt_comments_optional));
        dialog.addInputWatcher(1000, new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                dialog.getCountView().setText(getResources().getString(R.string.txt_count_per_1000_characters).replace("[count]", String.valueOf(s.length())));
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(dialog.getInputEdit().getLayout()!=null){
                    if(dialog.getInputEdit().getLayout().getLineCount()>40){
                        dialog.getInputEdit().getText().delete(dialog.getInputEdit().getText().length() - 1, dialog.getInputEdit().getText().length());
                    }
                }
            }
        });
        dialog.getCountView().setText(getResources().getString(R.string.txt_count_per_1000_characters).replace("[count]", "0"));
        dialog.setInputText("");
        dialog.setPositiveButton(getResources().getString(R.string.txt_submit), view -> onCommentConfirmed(dialog, description, view));
        dialog.show();
    }

    private void showPhotoMandatoryDialog(){
        SimpleAppDialog photoDialog= new SimpleAppDialog(getContext());
        photoDialog.setIconResource(R.drawable.icon_alert);
        photoDialog.setMessage(getResources().getString(R.string.txt_photo_mandatory));
        photoDialog.setOkButton(getResources().getString(R.string.txt_action_ok), view -> dismissDialog(photoDialog, view));
        photoDialog.show();
    }

    /**
     * Index 0 is a placeholder with id "", so the positions in locationNames and locationIds line
     * up with the spinner. Names are capitalized, for example "KITCHEN" becomes "Kitchen". An
     * empty name makes substring throw, and a null list throws at size().
     */
    private void setupLocationSpinner(){
        locationNames= new ArrayList<>();
        locationIds= new ArrayList<>();
        locationNames.add(getResources().getString(R.string.txt_please_select));
        locationIds.add("");
        for(int i=0;i<locations.size();i++){
            String nameFormatToLower = locations.get(i).getLocation();
            String nameFormatToUpper= nameFormatToLower.substring(0, 1).toUpperCase() + nameFormatToLower.substring(1).toLowerCase();
            locationNames.add(nameFormatToUpper);
            locationIds.add(locations.get(i).getLocationId());
        }
        ArrayAdapter<String> locationAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, locationNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // The placeholder becomes a zero-height GONE view so it cannot be picked. Real
                // rows ignore convertView so a hidden placeholder view is never reused for them.
                View view = null;
                if (position == 0) {
                    // Hide the placeholder item in the drop-down
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                }
                else {
                    view = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };
        Log.d(TAG,"spin typelist: "+locationNames);
        locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        locationSpinner.setAdapter(locationAdapter);
    }

    /**
     * The order placeholder, minor, major must stay in step with the listener, which maps by the
     * chosen text.
     */
    private void setupPrioritySpinner(){
        priorityNames= new ArrayList<>();
        priorityNames.add(getResources().getString(R.string.txt_please_select));
        priorityNames.add(getResources().getString(R.string.txt_minor));
        priorityNames.add(getResources().getString(R.string.txt_major));
        ArrayAdapter<String> priorityAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, priorityNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = null;
                if (position == 0) {
                    // Hide the placeholder item in the drop-down
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                }
                else {
                    view = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };
        Log.d(TAG,"spin typelist: "+priorityNames);
        priorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prioritySpinner.setAdapter(priorityAdapter);
    }

    /**
     * Same placeholder pattern as the other spinners. Coming from the case listing screen forces
     * "pending rectification" (index 1) and locks the spinner.
     */
    private void setupStatusSpinner(){
        statusNames= new ArrayList<>();
        statusNames.add(getResources().getString(R.string.txt_please_select));
        statusNames.add(getResources().getString(R.string.txt_pending_rectification));
        statusNames.add(getResources().getString(R.string.txt_rectified));
        ArrayAdapter<String> statusAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, statusNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = null;
                if (position == 0) {
                    // Hide the placeholder item in the drop-down
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                }
                else {
                    view = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };
        Log.d(TAG,"spin typelist: "+statusNames);
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(statusAdapter);
        if(previousScreen!=null&&previousScreen.equalsIgnoreCase("PreVpCaseListingFragment")){
            statusSpinner.setSelection(1);
            statusSpinner.setEnabled(false);
        }
    }

    /**
     * Wires every control. The spinner listeners turn positions into the selected* fields that the
     * submit paths send.
     */
    public void setupListeners() {

        backButton.setOnClickListener(view -> onBackClick(view));

        remarkInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the current length against 1000, for example "12/1000".
                remarkCountView.setText(String.valueOf(s.length()) + "/1000");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        remarkInput.setOnFocusChangeListener((view, hasFocus) -> onRemarkFocusChange(view, hasFocus));

        addAttachmentButton.setOnClickListener(view -> onAddAttachmentClick(view));

        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "position: "+position);
                // Position 0 is the placeholder and clears the selection. Any other position reads
                // the same index from both parallel lists.
                if(position>0){
                    selectedLocationName= locationNames.get(position).toString();
                    selectedLocationId = locationIds.get(position).toString();
                    Log.d(TAG,"selected_location_id: "+selectedLocationId);
                }else{
                    selectedLocationId="";
                    selectedLocationName="";
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        prioritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "position: "+position);
                if(position>0){
                    selectedPriority= priorityNames.get(position).toString();
                    // The mapping compares the shown text to "Minor". If that string resource
                    // reads differently, every choice is sent as "MA".
                    selectedPriority = selectedPriority.equalsIgnoreCase("Minor")? "MI": "MA";
                    Log.d(TAG,"selected_priority: "+selectedPriority);
                }else{
                    selectedPriority="";
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "position: "+position);
                if(position>0){
                    selectedStatus= statusNames.get(position).toString();
                    // Only the text "Rectified" maps to "A"; any other real choice is sent as "P".
                    selectedStatus = selectedStatus.equalsIgnoreCase("Rectified")? "A": "P";
                    Log.d(TAG,"selected_status: "+selectedStatus);
                }else{
                    selectedStatus="";
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        itemTitleLayout.setOnClickListener(view ->toggleDetails(view));

        addNewCaseButton.setOnClickListener(view -> onAddNewCaseClick(view));
        nextButton.setOnClickListener(view -> onNextClick(view));
    }

    private void onBackClick(View view) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void onRemarkFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            hideKeyboard(view);
        }
    }

    private void onAddAttachmentClick(View view) {
        showAttachmentOptions();
    }

    /**
     * The tapped option is found by comparing its text with the same string resources. Take photo
     * runs the camera flow, choose from gallery runs openGallery, and cancel only closes the list.
     */
    private void showAttachmentOptions() {
        final CharSequence[] options= {getResources().getString(R.string.txt_take_photo), getResources().getString(R.string.txt_choose_from_gallery), getResources().getString(R.string.txt_action_cancel)};
        AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(options[which].equals(getResources().getString(R.string.txt_take_photo))){
                    takingPhoto = true;
                    launchCamera();
                    takingPhoto = false;
                }else if(options[which].equals(getResources().getString(R.string.txt_choose_from_gallery))){
                    openGallery();
                }else if(options[which].equals(getResources().getString(R.string.txt_action_cancel))){
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Sets isCompleting to true, so a successful post opens the add-more screen. Checks run in the
     * order location, priority, status, and only the first missing one gets focus and a toast. A
     * photo is required before the case is posted with the typed description and no comment
     * dialog.
     */
    private void onAddNewCaseClick(View view) {
        boolean inputCheckFlag= true;
        View focusView= null;
        String errorMessage="";
        isCompleting= true;
        int selectedPosOfLocation= locationSpinner.getSelectedItemPosition();
        int selectedPosOfPriority= prioritySpinner.getSelectedItemPosition();
        int selectedPosOfStatus= statusSpinner.getSelectedItemPosition();
        if(selectedPosOfLocation==0){
            inputCheckFlag= false;
            focusView=locationSpinner;
            errorMessage= getResources().getString(R.string.txt_please_select_location);
        }else if(selectedPosOfPriority==0){
            inputCheckFlag= false;
            focusView=prioritySpinner;
            errorMessage= getResources().getString(R.string.txt_please_select_priority);
        }else if(selectedPosOfStatus==0){
            inputCheckFlag= false;
            focusView=statusSpinner;
            errorMessage= getResources().getString(R.string.txt_please_select_status);
        }
        if(!inputCheckFlag){
            if(focusView!=null){
                focusView.requestFocusFromTouch();
                Toast.makeText(getActivity(),errorMessage,Toast.LENGTH_SHORT).show();
            }
        }else{
            if(attachments.size()==0){
                showPhotoMandatoryDialog();
            }else{
                if(!TextUtils.isEmpty(remarkInput.getText().toString())){
                    submitPreVpCase(remarkInput.getText().toString(), selectedLocationId);
                }else{
                    submitPreVpCase("", selectedLocationId);
                }
            }
        }
    }

    /**
     * Sets isCompleting to false before validating, so the case task ends by requesting
     * completion. It uses the same checks as add new case, then opens the comment dialog with the
     * typed description.
     */
    private void onNextClick(View view) {
        isCompleting= false;
        boolean inputCheckFlag= true;
        View focusView= null;
        String errorMessage="";
        int selectedPosOfLocation= locationSpinner.getSelectedItemPosition();
        int selectedPosOfPriority= prioritySpinner.getSelectedItemPosition();
        int selectedPosOfStatus= statusSpinner.getSelectedItemPosition();
        if(selectedPosOfLocation==0){
            inputCheckFlag= false;
            focusView=locationSpinner;
            errorMessage= getResources().getString(R.string.txt_please_select_location);
        }else if(selectedPosOfPriority==0){
            inputCheckFlag= false;
            focusView=prioritySpinner;
            errorMessage= getResources().getString(R.string.txt_please_select_priority);
        }else if(selectedPosOfStatus==0){
            inputCheckFlag= false;
            focusView=statusSpinner;
            errorMessage= getResources().getString(R.string.txt_please_select_status);
        }
        if(!inputCheckFlag){
            if(focusView!=null){
                focusView.requestFocusFromTouch();
                Toast.makeText(getActivity(),errorMessage,Toast.LENGTH_SHORT).show();
            }
        }else{
            if(attachments.size()==0){
                showPhotoMandatoryDialog();
            }else{
                if(!TextUtils.isEmpty(remarkInput.getText().toString())){
                    showCommentDialog(remarkInput.getText().toString());
                }else{
                    showCommentDialog("");
                }
            }
        }
    }

    /**
     * Shown when the location fetch returns nothing. OK dismisses the dialog and leaves this
     * screen.
     */
    private void showNoInspectionFormDialog(){
        SimpleAppDialog unitErrorDialog= new SimpleAppDialog(getActivity());
        unitErrorDialog.setIconResource(R.drawable.icon_alert);
        unitErrorDialog.setMessage(getResources().getString(R.string.txt_unit_not_assign_inspection_form_error));
        unitErrorDialog.setOkButton(getResources().getString(R.string.txt_action_ok), view -> onUnitErrorOkClick(unitErrorDialog, view));
        unitErrorDialog.show();
    }

    private void onUnitErrorOkClick(SimpleAppDialog unitErrorDialog, View view){
        unitErrorDialog.dismiss();
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void onCommentConfirmed(SingleInputDialog dialog, String description, View view){
        String comment="";
        if(!TextUtils.isEmpty(dialog.getInputEdit().getText().toString())){
            comment= dialog.getInputEdit().getText().toString();
        }
        // Saved for AddPreVpCaseTask.onPostExecute, which sends it with the completion request
        // once the case is posted.
        this.remark= comment;
        if(!isCompleting){
            submitPreVpCase(description, selectedLocationId);
        }
        // In the next flow completion is requested only after the case task succeeds; otherwise
        // it is requested here.
        if(isCompleting){
            submitCompletion(comment);
        }
        dialog.dismiss();
    }

    private static void dismissDialog(SimpleAppDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Started with startActivity, not for a result. The attachment comes back only through the
     * path broadcast.
     */
    private void openPhotoEditor(){
        Intent intent = new Intent(getActivity(), PhotoEditorActivity.class);
        intent.putExtra("selectedImagePath", currentImagePath);
        startActivity(intent);
    }

    /**
     * Starts the case task only when the network and device checks pass. Priority and status come
     * from the fields the spinner listeners set; the location id is the argument. On a failed
     * check the loading dialog is dismissed and a message is shown.
     */
    private void submitPreVpCase(String description, String locationId) {
        Log.d(TAG, "YAAAAAAAA" + selectedLocationId);
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new AddPreVpCaseTask(addCaseAction, token, "ANDROID", preVpId, locationId, selectedPriority, selectedStatus, description).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String customMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), customMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String customMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), customMessage, false);
        }
    }

    /**
     * Same checks as submitPreVpCase, then starts the completion task. Its onPostExecute dismisses
     * the shared loading dialog.
     */
    private void submitCompletion(String comment) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new PreVpAddDefectItemFragment.SetPreVpCompletedTask(setCompletedAction, token, "ANDROID", preVpId, comment).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String customMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), customMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String customMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), customMessage, false);
        }
    }
}
