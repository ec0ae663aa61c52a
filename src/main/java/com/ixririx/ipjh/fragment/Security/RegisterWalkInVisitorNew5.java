/*
 * Runs one step of the walk-in visitor registration flow as a Fragment. It shows the resident's
 * contacts as a tappable list that dials the chosen number, and optionally shows the visitor's
 * previous visit date. Then it either forwards all received data to RegisterWalkInVisitorNew4
 * (Approve) or clears the back stack and returns to a home menu (Decline). onCreate copies the
 * fragment arguments into fields and registers a broadcast receiver that can update the visitation
 * data later; onCreateView then binds views, wires listeners and fills the list, in that order.
 * Dialing shares pendingPhoneNumber and a SharedPreferences flag between callContactNumber and the
 * permission and activity-result callbacks.
 */
package com.ixririx.ipjh.fragment.Security;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.MoreUserMenuFragment;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * Description: Register Walk-In Visitor step that shows the previous visit date and the resident's contacts to call.
 */
public class RegisterWalkInVisitorNew5 extends Fragment {
    private static final String TAG = "RegisterWalkInVisitorNew5";
    /**
     * The only action the receiver reacts to; the same string is both the filter action and the
     * value checked again inside onReceive.
     */
    private static final String REG_WALK_IN_VISITOR_SHOW_LAST_VISIT = "com.ixririx.ipjh.walkin_show_last_visit";

    // -----------------------------------------------------------------------
    SessionManager sessionManager;
    String token;
    String userId;
    String companyId;
    String condoId;
    String companyName;
    // -----------------------------------------------------------------------

    RequestParams apiHelper = new RequestParams();
    private String addWalkInVisitorAction = "addWalkInVisitor2";
    private String addVisitorPhotoAction = "addVisitorPhoto";

    private String myVisitorAction = "myVisitor";
    // ArrayList Model
    ArrayList<HashMap<String,Object>> contactList = new ArrayList<HashMap<String, Object>>();
    /**
     * Received under "visitorPassValue" and passed on unchanged under the same key on Approve.
     */
    ArrayList<HashMap<String,Object>> visitorPassList = new ArrayList<HashMap<String, Object>>();
    // ------------------------------------------------------------------------
    private RecyclerView.Adapter contactAdapter;
    private RecyclerView.LayoutManager contactLayoutManager;
    private ImageButton backButton;


    private RecyclerView contactRecycler;
    private Button declineButton,approveButton;
    private TextView titleText,previousVisitDateText;



    // Values passed in through the fragment arguments.
    private String residentId;
    private String residentIdNote = "";
    private String visitorId,qrDrivingLicenseId,qrVisitorGender,qrVisitorPhoto,qrVisitorIdPhoto,qrVisitorMobile,qrVisitorIdType,qrVisitorPass;
    private String visitorName;
    private String visitorNote = "";
    private String residentName;
    private String unitNo;
    private String propertyId;
    private String residentMobile;
    private String ownerMobile;
    private String noOfVisitor;
    private String visitPurpose;
    /**
     * fragmentFromRoot picks the Decline destination and hides the last-visit line when the flow
     * came from one of the two QR scan fragments.
     */
    private String purposeNote = "",fragmentFromRoot ="";
    private String visitorInfo = "", visitationInfo = "",hasPreviousData;
    /**
     * previousVisitDate starts empty; an empty value keeps the last-visit line from being shown,
     * both in setListeners and in the receiver.
     */
    private String idNoOrCarPlate = "", previousDataHasChanged = "", withVehicle,previousVisitDate = "";
    /**
     * Holds a flag keyed by the CALL_PHONE permission name, recording that phone permissions were
     * asked for before; callContactNumber uses it to tell a first request from a lasting denial.
     */
    private SharedPreferences permissionPrefs;
    /**
     * Raw contact maps from the "Contact" argument; loadContacts converts them into contactList
     * rows.
     */
    private ArrayList<HashMap<String, Object>> contactSource = new ArrayList<HashMap<String, Object>>();
    private String qrInputNo;
    private String qrVisitorToken;
    // Ask for Calling permission
    String[] requiredPermissions = new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE };

    // -------------------------------------------------------------------------

    //-----------------------------------------------------------------------------



    private static IntentFilter createShowLastVisitFilter() {

        // A filter holding just the one action, so visitorInfoReceiver is only called for
        // show-last-visit broadcasts.
        final IntentFilter filter = new IntentFilter();

        filter.addAction(REG_WALK_IN_VISITOR_SHOW_LAST_VISIT);

        return filter;

    }

    // --------------------------------------------------------------------------------------------------------
    private void popBackStackToIndex(int index){
        // With index 0 and POP_BACK_STACK_INCLUSIVE, the entry at the bottom and everything above
        // it are removed, which empties the whole back stack. The count check keeps
        // getBackStackEntryAt from being called on an empty stack.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // 1 pops inclusively up to the entry at the given index
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(index).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
    //-------------------------------------------------------------------------------------------------------

    // Pending parameter which to use for calling method
    private String pendingPhoneNumber = "";
    private void callPhone(String s) {
        // ACTION_CALL dials directly and needs CALL_PHONE; both callers reach this only after that
        // permission has been granted.
        Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + s));
        Intent chooser = Intent.createChooser(phoneIntent, getActivity().getResources().getString(R.string.txt_action_no_app));
        startActivity(chooser);
        // Sets the shared CommonUtilities flag after the call screen is launched, the same way the
        // granted branch of callContactNumber does.
        CommonUtilities.isNotificationEnabled = true;
    }
    // -----------------------------------------------------------------------------------------------------------------------------
    // Fragment life cycle

    /**
     * This method is like the onCreate method in our activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Opened before any click can happen, because callContactNumber reads and writes it.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        // Session manager
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Method to retrieve the current user information.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        condoId = user.get("condoid");
        companyName = user.get("companyname");
        // On Android 13 and later the receiver is registered as not exported, so broadcasts from
        // other apps are not delivered to it. Registration in onCreate keeps it active until
        // onDestroy, including while the fragment is only hidden by Approve.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(visitorInfoReceiver, createShowLastVisitFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(visitorInfoReceiver, createShowLastVisitFilter());
        }

            /*
            Bundle from past fragment, to determine where user came from
             */
        Bundle bundle = this.getArguments();
        if (bundle != null) {

            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            withVehicle = bundle.getString("withVehicle");
            idNoOrCarPlate = bundle.getString("idNoOrCarPlate");
            previousDataHasChanged = bundle.getString("previousDataHasChanged");
            hasPreviousData = bundle.getString("has_previous_data");
            // Unchecked cast of the serialized list; it becomes null when the key is absent.
            visitorPassList = (ArrayList<HashMap<String, Object>>) bundle.getSerializable("visitorPassValue");

            /*---------------------------------------------------------------------------------------------------------------*/
            if(hasPreviousData != null && hasPreviousData.equalsIgnoreCase("Y")) {
                visitorInfo = bundle.getString("visitor_info");
                visitationInfo = bundle.getString("visitation_info");
            }
            // The empty default keeps the later equalsIgnoreCase("") checks working when no date
            // was passed.
            previousVisitDate = bundle.getString("previousVisitDate", "");
            contactSource = (ArrayList<HashMap<String, Object>>) bundle.getSerializable("Contact");
            residentId = bundle.getString("residentId");
            residentName = bundle.getString("residentName");
            unitNo = bundle.getString("unitNo");
            propertyId = bundle.getString("propertyId");
            residentMobile = bundle.getString("residentMobile");
            ownerMobile = bundle.getString("ownerMobile");
            visitPurpose = bundle.getString("visitPurpose");
            noOfVisitor = bundle.getString("noOfVisitor");
            visitorId = bundle.getString("visitorId");
            visitorName = bundle.getString("visitorName");
            qrDrivingLicenseId = bundle.getString("qrDrivingLicenseId");
            qrVisitorGender = bundle.getString("qrVisitorGender");
            qrVisitorPhoto = bundle.getString("qrVisitorPhoto");
            qrVisitorIdPhoto = bundle.getString("qrVisitorIdPhoto");
            qrVisitorMobile = bundle.getString("qrVisitorMobile");
            qrVisitorIdType = bundle.getString("qrVisitorIdType");
            qrVisitorPass = bundle.getString("qrVisitorPass");
            qrInputNo = bundle.getString("qrInputNo");
            qrVisitorToken = bundle.getString("qrVisitorToken");
            Log.d(TAG, "bundle: " + bundle);
        }

    }

    /**
     * This method is like the onCreateView method in our activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the FragmentManager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_reg_walkin_visitor_new5, container, false);
        // Bind all Views
        bindViews(view);

        // Set listener to all Views that needed to listen to
        setListeners();

        // Load all Contacts into Contact Adapter.
        loadContacts();
        return view;



    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "DESTROY");
        // This pairs with the registration in onCreate. Unregistering a receiver that is not registered
        // throws an IllegalArgumentException, so both must stay in step.
        getActivity().unregisterReceiver(visitorInfoReceiver);
    }

    /**
     * This method is like the onRequestPermissionsResult method in our activity.
     * This is used for calling permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 100 is the request code used by every permission request in this class, whether made
        // directly or from a dialog.
        if (requestCode == 100) {
            // An empty result counts as not granted
            boolean allPermission = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermission = false;
                    break;
                }
            }
            if (allPermission) {
                callPhone(pendingPhoneNumber);
            } else {

                // shouldShowRequestPermissionRationale is false after the user has chosen not to
                // be asked again, so that case falls to the plain toast below. In the dialog,
                // ALLOW asks again for CALL_PHONE only, so the next result holds a single entry
                // and is judged on that permission alone.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {

                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_access_contacts));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage("Allow Gatewise make call and get contacts.");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else {
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Performs Approve or Decline for a visitor.
     *
     */
    public void handleVisitorDecision(String action) {

        // Both comparisons are exact and case-sensitive; any other string does nothing.
        if (action.equals("Approve")) {
            Fragment fragment = new RegisterWalkInVisitorNew4();
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            Bundle bundle = new Bundle();
            // Every argument this fragment received is copied forward, so the next step sees the
            // same state. This includes previousVisitDate and the visitation fields as last
            // updated by the receiver.
            bundle.putString("residentId", residentId);
            bundle.putString("residentName", residentName);
            bundle.putString("residentMobile", residentMobile);
            bundle.putString("ownerMobile", ownerMobile);
            bundle.putString("unitNo", unitNo);
            bundle.putString("propertyId", propertyId);
            bundle.putString("visitPurpose", visitPurpose);
            bundle.putString("visitor_info", visitorInfo);
            bundle.putString("visitorName",visitorName);
            bundle.putString("visitation_info", visitationInfo);
            bundle.putString("has_previous_data", hasPreviousData);
            bundle.putString("previousDataHasChanged", previousDataHasChanged);
            bundle.putString("withVehicle", withVehicle);
            bundle.putString("idNoOrCarPlate", idNoOrCarPlate);
            bundle.putString("noOfVisitor", noOfVisitor);
            bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
            bundle.putString("previousVisitDate", previousVisitDate);
            bundle.putString("visitorId", visitorId);
            bundle.putString("qrDrivingLicenseId", qrDrivingLicenseId);
            bundle.putString("qrVisitorGender", qrVisitorGender);
            bundle.putString("qrVisitorPhoto", qrVisitorPhoto);
            bundle.putString("qrVisitorIdPhoto", qrVisitorIdPhoto);
            bundle.putString("qrVisitorMobile", qrVisitorMobile);
            bundle.putString("qrVisitorIdType", qrVisitorIdType);
            bundle.putString("qrVisitorPass", qrVisitorPass);
            bundle.putString("qrInputNo", qrInputNo);
            bundle.putString("qrVisitorToken", qrVisitorToken);
            bundle.putSerializable("visitorPassValue", visitorPassList);
            fragment.setArguments(bundle);

            // Commit a new fragment.
            fragmentManager.beginTransaction().hide(this).add(R.id.frame_container, fragment).addToBackStack(TAG).commit();

        } else if (action.equals("Decline")) {
            Fragment fragment = null;
            // Computed before the back stack is popped, while the fields of this fragment are
            // still in use.
            boolean fromSecurityModule = fragmentFromRoot.equalsIgnoreCase("SecurityHomeBottomMenuFragment");
            // The pop and the following replace are both queued on the FragmentManager and run in
            // that order. The home fragment therefore lands in an empty stack, and the replace is
            // not added to the back stack.
            popBackStackToIndex(0);

            if(fromSecurityModule) {
                fragment = new SecurityHomeBottomMenuFragment();
            } else {
                fragment = new MoreUserMenuFragment();
            }

            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container,fragment).commit();
        }
    }

    // Bind all Views
    public void bindViews(View view) {
        titleText = (TextView) view.findViewById(R.id.tv_walkin_fragment_name);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        declineButton = (Button) view.findViewById(R.id.btn_decline);
        approveButton = (Button) view.findViewById(R.id.btn_approve);
        contactRecycler = (RecyclerView) view.findViewById(R.id.rv_contact);
        previousVisitDateText = (TextView) view.findViewById(R.id.tv_previous_visit_date);
        // Marks the list as keeping a fixed size when its contents change.
        contactRecycler.setHasFixedSize(true);
        // use a vertical linear layout manager
        contactLayoutManager = new LinearLayoutManager(getActivity(), 1, false);
        contactRecycler.setLayoutManager(contactLayoutManager);
        titleText.setText(getResources().getString(R.string.txt_walk_in_registration));
    }

    // Load all Contacts into Contact Adapter.
    public void loadContacts(){
        // Set up contact data into contact adapter.
        try{
            // Each HashMap in contactSource is wrapped as a JSONObject. getString then throws
            // JSONException for a missing key and turns non-string values into text.
            JSONArray contactArray = new JSONArray(contactSource);
            for (int i = 0; i < contactArray.length(); i++){
                JSONObject contactObject = contactArray.getJSONObject(i);
                String contactId = "";
                // The first contact gets an empty contactId and does not need the key; every later
                // one must carry "contactId". If it is missing, the exception ends the loop and
                // only the contacts already added stay in the list. Example: if the third of three
                // entries lacks it, the list shows two.
                if(i > 0){
                    contactId = contactObject.getString("contactId");
                }

                String priority = contactObject.getString("priority");
                String contactName = contactObject.getString("contactName");
                String mobile = contactObject.getString("mobile");

                HashMap<String,Object> temp = new HashMap<String, Object>();
                temp.put("contactId",contactId);
                temp.put("priority",priority);
                temp.put("name", contactName);
                temp.put("mobile", mobile);
                // "Y" only when both name and mobile are non-empty: name "A" with mobile "" gives
                // "N".
                temp.put("hasContact",!contactName.equalsIgnoreCase("") && !mobile.equalsIgnoreCase("") ? "Y" : "N");
                contactList.add(temp);

                // Assign the contactList data to a new ContactAdapter and attach it to the contact view.
                contactAdapter = new ContactAdapter(contactList);
                contactAdapter.notifyDataSetChanged();
                contactRecycler.setAdapter(contactAdapter);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "Fail to catch json data. "); }
        Log.d(TAG, "contactList: " + contactList);
    }

    /**
     * Reads "previousVisitDate" from the visitationInfo JSON object into the field the last-visit
     * line displays.
     */
    public void parsePreviousVisit() {

    try {
        // An empty string skips parsing, so previousVisitDate keeps its current value.
        if(!visitationInfo.equalsIgnoreCase("")) {
            JSONObject visitationJson = new JSONObject(visitationInfo);
            // The loop repeats the same read once per key, so the result equals a single read.
            // Example: {"previousVisitDate":"X","n":1} runs twice and sets "X" both times. An
            // empty object runs zero times, and a missing key with other keys present throws and
            // leaves the date unchanged.
            for(int i = 0; i < visitationJson.length();i++) {
                previousVisitDate = visitationJson.getString("previousVisitDate");
            }
        }
    } catch (JSONException e) {
        e.printStackTrace();
        Log.d(TAG, "Fail to catch json data. "); }
}

    /**
     * Dials right away when both phone permissions are held. Otherwise it picks one of three
     * paths: a rationale dialog that re-asks, a settings dialog when the preference flag shows the
     * permissions were asked for before without a rationale, or a direct first request. Each path
     * ends in onRequestPermissionsResult or onActivityResult, which dials pendingPhoneNumber.
     */
    public void callContactNumber(String number) {
        pendingPhoneNumber = number;
        // Built up front but used only in the granted branch; the other paths dial later through
        // callPhone.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        // Both permissions must be granted; holding CALL_PHONE alone still goes through the
        // request paths.
        if ((ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED)) {
            Intent chooser = Intent.createChooser(callIntent, getActivity().getResources().getString(R.string.txt_action_no_app));
            startActivity(chooser);
            CommonUtilities.isNotificationEnabled = true;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[1])) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow Gatewise make call and get contacts."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        // Asks for both permissions; the answer comes back to
                        // onRequestPermissionsResult with code 100.
                        requestPermissions(requiredPermissions, 100);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                // A stored true here, together with no rationale being due, is taken to mean the
                // system will not show the prompt again, so the user is sent to the app settings
                // instead. Example: first tap, nothing stored, so a direct request is made and the
                // flag is set; after a lasting denial the next tap lands here.
                if (permissionPrefs.getBoolean(requiredPermissions[0], false)) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow Gatewise make call and get contacts.<br/><br/>To enable this, click App Settings below and activate Phone under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            // Opens this app's details page in system settings, identified by its
                            // package name.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            // Request code 101 comes back through onActivityResult, which checks only CALL_PHONE
                            // before dialing.
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Phone", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else {
                    requestPermissions(requiredPermissions, 100);
                }
            }

            // Runs right after any dialog is shown, not after the user's choice, because show()
            // returns at once; every call without both permissions sets the flag. commit() writes
            // it synchronously.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(requiredPermissions[0], true);
            editor.commit();
        }
    }

    // Set listener to all views that needed to listen to
    public void setListeners() {
        // The "[date]" token in the string resource is replaced with the stored date. The line is
        // made visible only when the flow did not start from a QR scan fragment and a date is
        // known.
        if(!fragmentFromRoot.equals("ScanQRcodeFragment2") && !fragmentFromRoot.equals("ScanQRcodeFragment") && !previousVisitDate.equalsIgnoreCase("") ) {
            previousVisitDateText.setText(getResources().getString(R.string.txt_last_visit_on).replace("[date]",previousVisitDate));
            previousVisitDateText.setVisibility(View.VISIBLE);
            Log.d(TAG, "setOnClick: test2" + previousVisitDate);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Call back associated fragment on lower position
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Reverses the most recent back-stack transaction, such as the one that added this
                // fragment.
                fragmentManager.popBackStack();
            }
        });

        // Perform Decline button on clicked listener
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception from the fragment transaction is logged instead of reaching the
                // click handler.
                try {
                    handleVisitorDecision("Decline");
                } catch (Exception e) {

                    Log.e(TAG, "Error :" + e);
                }
            }
        });

        // Performs Approve button on clicked listener
        approveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    handleVisitorDecision("Approve");
                } catch (Exception e) {

                    Log.e(TAG, "Error :" + e);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the return from the app-settings screen. resultCode is not checked; the current
        // CALL_PHONE state decides whether to dial.
        if (requestCode == 101) {
            if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                callPhone(pendingPhoneNumber);
            }
        }
    }

    /**
     * Replaces visitorInfo, visitationInfo and hasPreviousData with the broadcast extras and
     * re-parses the date. It then shows the last-visit line under the same entry-point rule as
     * setListeners. Any exception is printed and the broadcast is otherwise ignored.
     */
    private final BroadcastReceiver visitorInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "visitor info received: " + intent.getAction());
            if (intent.getAction().equals(REG_WALK_IN_VISITOR_SHOW_LAST_VISIT)) {
                try {
                    // Obtain visitor and visitation info from the broadcast
                    visitorInfo = intent.getStringExtra("visitor_info");
                    visitationInfo = intent.getStringExtra("visitation_info");
                    hasPreviousData = intent.getStringExtra("has_previous_data");
                    // Must run before the display check below, because that check reads the
                    // previousVisitDate it sets.
                    parsePreviousVisit();

                    if (!fragmentFromRoot.equals("ScanQRcodeFragment2") && !fragmentFromRoot.equals("ScanQRcodeFragment") ){
                        // The receiver is registered in onCreate, before onCreateView has bound the views, so a
                        // broadcast can arrive while the text view is still null. An empty date
                        // also leaves the line hidden.
                        if(previousVisitDate.equalsIgnoreCase("") || previousVisitDateText == null) {
                            return;
                        }
                        previousVisitDateText.setText(getResources().getString(R.string.txt_last_visit_on).replace("[date]",previousVisitDate));
                        previousVisitDateText.setVisibility(View.VISIBLE);
                        return;
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * This contactAdapter view, which its contain an ImageView, Name and RelativeLayout.
     */
    public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ViewHolder> {
        /**
         * List of contact
         */
        private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        /**
         * -----------Contact Inner Class Adapter Constructor-------------
         */
        public ContactAdapter(ArrayList<HashMap<String, Object>> contacts) {
            // Keeps the caller's list reference rather than a copy, so later additions to
            // contactList are seen by getItemCount.
            this.items = contacts;
        }
        @Override
        public int getItemCount() {
            return items.size();
        }
        @Override
        public void onBindViewHolder(ContactAdapter.ViewHolder holder, int position) {
            // Only the name is displayed; the mobile is captured as final so the click listener
            // below can pass it to callContactNumber.
            String contactId = (String)items.get(position).get("contactId");
            String contactPriority = (String)items.get(position).get("priority");
            String contactName = (String)items.get(position).get("name");
            final String mobile = (String)items.get(position).get("mobile");
            String hasContact = (String)items.get(position).get("hasContact");

            holder.nameText.setText(contactName);

            // Linked with item clicked listener so that can call the selected contact mobile number
            holder.containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starts the permission-aware dialing flow of the outer fragment for this
                    // row's number.
                    callContactNumber(mobile);
                }
            });
        }
        @Override
        public ContactAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the row view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_contact, parent, false);
            ViewHolder vh = new ViewHolder(view);
            return vh;
        }

        /**
         * ------------Contact Inner Class-----------------
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView photoView;
            public TextView nameText;
            public RelativeLayout containerView;

            public ViewHolder(View v) {
                super(v);
                photoView = (ImageView) v.findViewById(R.id.img_photo);
                nameText = (TextView) v.findViewById(R.id.tv_contact_name);
                containerView = (RelativeLayout) v.findViewById(R.id.innerContainer);
            }
        }
    }
}
