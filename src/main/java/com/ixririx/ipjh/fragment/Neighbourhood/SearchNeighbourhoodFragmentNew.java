/*
 * Lets a visitor pick a neighbourhood, loading results along one of two paths. With a keyword, or
 * with both a property type and a country in the arguments, FilterNeighbourhoodTask runs a search
 * and fills a flat list. Otherwise the location-permission flow gets the device's state from the
 * geocoder and GetRecentVisitsTask fetches up to five recent visits; when a state was found, that
 * task's onPostExecute starts GetNearbyNeighbourhoodTask, which appends a nearby group to the same
 * expandable list. The three tasks share requestParams and the response fields, and the last two
 * also share groupList and childrenMap. A tap on any result is routed by status, owner flag and
 * unit count, and a cancelled task offers to retry the same load.
 */
package com.ixririx.ipjh.fragment.Neighbourhood;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.Tab_PageViewer.TabMyVisitsInfoFragment;
import com.ixririx.ipjh.adapter.CustomNeighbourhoodAdapterNew;
import com.ixririx.ipjh.fragment.PreRegistration1FragmentNew;
import com.ixririx.ipjh.utils.AppLocationService;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SearchNeighbourhoodFragmentNew extends Fragment {

    /**
     * Holds the destination fragment built by the latest navigation from this screen; each route
     * that opens pre-registration, the not-ready screen or the visits tab assigns a fresh instance
     * here before committing it.
     */
    Fragment pendingFragment = null;
    /**
     * Action names sent as sAction. FilterNeighbourhoodTask compares its action with searchAction
     * by reference, and that holds because performSearch hands over this very field.
     */
    String searchAction  = "searchNeighbourhoods";
    String recentByDeviceAction = "getRecentVisitNeighbourhoodByDeviceId";
    String recentByUserAction = "getRecentVisitNeighbourhoodByUserId";
    String nearbyAction = "getNearbyNeighbourhoods";

    private ListView neighbourhoodListView;
    private ImageButton filterButton, navigateBackButton, closeFilterButton;
    private EditText searchInputField;
    private Button addNeighbourhoodButton, inviteButton, signUpButton;
    private RelativeLayout filterResultLayout, noResultLayout;
    private LinearLayout visitorLayout;
    private ScrollView noResultScrollView;
    private TextView titleView, filterResultView, noResultMessage;
    private ExpandableListView visitsListView;

    // intent value
    private String neighbourhoodType = "";
    /**
     * Country half of the filter read from the arguments. Like neighbourhoodType (HIGHRISE, LANDED
     * or ALL), an empty string means unset, and the pair decides between the keyword search and
     * the location-based lists. onCreateView resets both unless both are non-empty.
     */
    private String country = "";

    // session
    SessionManager sessionManager;
    /**
     * Set from the session in onCreate; it decides whether recent visits are fetched by user id or
     * by the device's ANDROID_ID.
     */
    private Boolean loggedIn = false;
    /**
     * Company of the logged-in user. It is compared case-insensitively with a tapped row's
     * CompanyId to block visits to the user's own neighbourhood, and it stays empty when nobody is
     * logged in.
     */
    private String userCompanyId = "";
    private String userId = "";
    private String userType = "";
    /**
     * Assigned only when no session exists, and sent as sDeviceId so a guest's recent visits are
     * looked up per device.
     */
    private String androidId;

    /**
     * Stays empty unless the screen was opened from a calendar screen; each screen opened here
     * with a bundle receives it as fragment_before.
     */
    private String fragmentBefore = "";

    // response
    RequestParams requestParams = new RequestParams();
    /**
     * Filled in a task's doInBackground and read back in that task's onPostExecute; whichever task
     * ran last owns these values.
     */
    HashMap<String, Object> responseMap;
    Boolean requestSucceeded;
    JSONArray dataArray;
    /**
     * Per-row scratch values, overwritten for every JSON row before being copied into a fresh map.
     */
    private String companyId, companyName, companyArea, propertyType, companyStatus, companyTotalUnit, hasOwner, companyLogo;
    /**
     * Rows of the keyword search, handed directly to CustomNeighbourhoodAdapterNew and cleared
     * before every new search.
     */
    ArrayList<HashMap<String, Object>> filteredResults = new ArrayList<HashMap<String, Object>>();
    /**
     * Recent visits (at most five) and nearby results. Each list object is stored in childrenMap
     * under its group title, so clearing a list also empties that group in the model.
     */
    ArrayList<HashMap<String, Object>> recentVisits = new ArrayList<>();
    ArrayList<HashMap<String, Object>> nearbyResults = new ArrayList<>();

    private CustomNeighbourhoodAdapterNew neighbourhoodAdapter;

    /**
     * Model of the expandable list. groupList holds maps with a groupTitle key in the order groups
     * were added (recent visits first, then nearby), and childrenMap maps each title to that
     * group's rows. loadRecentVisits empties both before a new load.
     */
    ArrayList<HashMap<String, Object>> groupList = new ArrayList<>();
    HashMap<String, ArrayList<HashMap<String, Object>>> childrenMap = new HashMap<>();

    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Rebuilt after every load of the expandable list; loadRecentVisits only notifies it when one
     * already exists.
     */
    VisitNeighbourhoodAdapter visitAdapter = null;
    private Bitmap highriseIcon = null;
    private Bitmap landedIcon = null;

    /**
     * Loading dialog for the recent-then-nearby chain; the keyword search uses CommonUtilities'
     * loading dialog instead.
     */
    ProgressDialog progressDialog;

    Boolean locationFlag = false;
    /**
     * Set when recent visits came back empty or failed; the nearby task reads it so the
     * empty-state message appears only when nothing at all was found.
     */
    private boolean noResultFlag = false;
    private String fragmentFrom = "";
    private TextView messageView;

    private String titleText;

    /**
     * Request codes that tell the permission callback and onActivityResult which flow has
     * returned.
     */
    private static final int REQUEST_CODE_ACCESS_FINE_LOCATION = 100;
    private static final int REQUEST_CODE_APPLICATION_SETTING = 101;
    private static final int REQUEST_CODE_LOCATION_SETTING = 102;
    /**
     * Stores, per permission name, whether the app has already asked once.
     * requestLocationPermission writes true for both location permissions after any prompt or
     * dialog, which lets it tell a first request from a later one the system will no longer prompt
     * for.
     */
    SharedPreferences permissionPrefs;

    private Geocoder geocoder;
    /**
     * State name from the geocoder. Empty or null (TextUtils.isEmpty treats them alike) means only
     * recent visits load. A non-empty value makes the recent-visit task chain into the nearby
     * request, which sends it as sState. A failed lookup leaves the previous value in place.
     */
    private String adminArea = "";
    private AppLocationService locationService;
    private List<Address> addressList;

    // cache
    private Map<String, Bitmap> bitmapCache = new HashMap<>();

    /**
     * Kept in fields so the button listeners can dismiss the dialog they belong to when clicked.
     */
    private AlertDialog twoButtonDialog, ownNeighbourhoodDialog;

    /**
     * Empties the whole back stack by popping up to and including its first entry; with no entries
     * it does nothing. Used before opening the visits tab so that back from there does not return
     * through the screens that led here.
     */
    private void clearBackStack() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Shows a non-cancellable two-button dialog after a task was cancelled. The action tag picks
     * the retry: FILTER reruns performSearch, RECENT reruns loadRecentVisits and NEARBY reruns
     * loadNearbyNeighbourhoods. Cancel leaves the screen by popping the back stack, and an unknown
     * tag only dismisses on OK.
     */
    private void showTimeoutDialog(final String action) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogContent = inflater.inflate(R.layout.dialog_common_two_button, null);
        final android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogContent);
        dialogBuilder.setCancelable(false);

        LinearLayout rootLayout = dialogContent.findViewById(R.id.layout_root);
        Button negativeBtn = dialogContent.findViewById(R.id.btn_negative);
        Button positiveBtn =  dialogContent.findViewById(R.id.btn_positive);
        TextView msgTxt = dialogContent.findViewById(R.id.tv_msg);
        ImageView iconImgView = dialogContent.findViewById(R.id.img_icon);

        // Rounded backgrounds are applied only on Lollipop and later; older devices keep the
        // layout's defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            negativeBtn.setBackgroundResource(R.drawable.common_dialog_button_left);
            positiveBtn.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        // Resource lookups are wrapped so that a failure only logs and the dialog is still created
        // and shown.
        try {
            negativeBtn.setText(getResources().getString(R.string.txt_action_cancel));
            positiveBtn.setText(getResources().getString(R.string.txt_action_ok));
            msgTxt.setText(getResources().getString(R.string.txt_request_time_out));
            iconImgView.setImageResource(R.drawable.icn_pjh_logo);
        } catch (Exception e) {
            Log.e("SearchNeighbourhoodFragmentNew", "" + e.getMessage());
        }

        twoButtonDialog = dialogBuilder.create();
        // A transparent window background lets the layout's own rounded drawable form the visible
        // shape of the dialog.
        twoButtonDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        twoButtonDialog.show();

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                twoButtonDialog.dismiss();
                if (action.equals("FILTER")) {
                    performSearch();
                } else if (action.equals("RECENT")) {
                    loadRecentVisits();
                } else if (action.equals("NEARBY")){
                    loadNearbyNeighbourhoods();
                }
            }
        });

        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                twoButtonDialog.dismiss();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Tells users they cannot visit their own neighbourhood. The dialog is non-cancellable and
     * closes only through its OK button.
     */
    private void showOwnNeighbourhoodDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogContent = inflater.inflate(R.layout.dialog_common, null);
        final android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogContent);
        dialogBuilder.setCancelable(false);

        LinearLayout rootLayout = dialogContent.findViewById(R.id.layout_root);
        Button okButton = dialogContent.findViewById(R.id.btn_ok);
        TextView msgTxt = dialogContent.findViewById(R.id.tv_msg);
        ImageView iconImgView = dialogContent.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }
        iconImgView.setImageResource(R.drawable.icon_alert);
        msgTxt.setText(getResources().getString(R.string.txt_disable_visit_own_neighbourhood));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ownNeighbourhoodDialog.dismiss();
            }
        });

        ownNeighbourhoodDialog = dialogBuilder.create();
        ownNeighbourhoodDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ownNeighbourhoodDialog.show();
    }

    /**
     * Reads the session and arguments before any view exists, because onCreateView relies on
     * fragmentFrom, neighbourhoodType and country being set here. With no filter it starts the
     * location permission flow at once, so a prompt or dialog may appear before the view is shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());

        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        // Session manager
        sessionManager = new SessionManager(getActivity());
        // Check if user is already logged in or not
        if (sessionManager.isLoggedIn()) {
            loggedIn = true;
            sessionManager.requireLogin();
            // companyid, userid and usertype come from the session map. userid is sent by the
            // recent-visit request, and companyid blocks visits to the user's own neighbourhood.
            HashMap<String, String> user = sessionManager.getUserDetails();
            userCompanyId = user.get("companyid");
            userId = user.get("userid");
            userType = user.get("usertype");
        } else {
            // GET ANDROID ID
            androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.d("SearchNeighbourhoodFragmentNew", "android id: " + androidId);
        }

        // Both property-type icons are decoded once for each fragment instance.
        highriseIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icn_neighbourhood_highrise);
        landedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icn_neighbourhood_landed);

        // get bundle value
        Bundle intentBundle = getArguments();
        if (intentBundle != null) {
            fragmentFrom = intentBundle.getString("FRAGMENT_FROM");
            // Each default stays empty when its key is absent, and an empty value later means no
            // filter.
            if (intentBundle.containsKey("neighbourhood_type"))
                neighbourhoodType = intentBundle.getString("neighbourhood_type");
            if (intentBundle.containsKey("country"))
                country = intentBundle.getString("country");
            Log.d("SearchNeighbourhoodFragmentNew", "bundle: " + intentBundle);
        }

        // Without a filter, look up nearby neighbourhoods by location
        if (neighbourhoodType.equalsIgnoreCase("") && country.equalsIgnoreCase("")) {
            requestLocationPermission();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_neighbourhood_new, container, false);

        // This screen shows its own action bar inside the layout, made visible here.
        view.findViewById(R.id.ll_fake_action_bar).setVisibility(View.VISIBLE);
        titleView = view.findViewById(R.id.tv_title);
        titleView.setText(getResources().getString(R.string.txt_pre_registration));

        // Calendar entries keep their own back button and pass the source on as fragment_before.
        // The filter icon is the one in this screen's own action bar in either case.
        if (fragmentFrom.equalsIgnoreCase("MyCalendarFragment") || fragmentFrom.equalsIgnoreCase("MyCalendarDetails")) {
            navigateBackButton = view.findViewById(R.id.ib_navigate_back);
            navigateBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
            filterButton = view.findViewById(R.id.toolbar_icon);
            fragmentBefore = fragmentFrom;
        } else {
            ImageButton backButton = view.findViewById(R.id.toolbar_back_btn);
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().getSupportFragmentManager().popBackStack();
                    // After this screen is popped, callers from one of the three visit tabs get a
                    // fresh TabMyVisitsInfoFragment on an emptied back stack instead of whatever
                    // the pop revealed.
                    if (fragmentFrom.equalsIgnoreCase("MyVisitUpcoming") || fragmentFrom.equalsIgnoreCase("MyVisitCheckedIn") || fragmentFrom.equalsIgnoreCase("MyVisitorHistory")) {
                        pendingFragment = new TabMyVisitsInfoFragment();
                        clearBackStack();
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, pendingFragment).addToBackStack("SearchNeighbourhoodFragmentNew").commit();
                    }
                }
            });
        }

        filterButton = view.findViewById(R.id.toolbar_icon);
        filterButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_filter2));
        filterButton.setVisibility(View.VISIBLE);

        // block opening keyboard automatically
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        searchInputField = view.findViewById(R.id.edt_input_search);
        addNeighbourhoodButton = view.findViewById(R.id.btn_add_neighbourhood);
        inviteButton = view.findViewById(R.id.btn_invite);
        signUpButton = view.findViewById(R.id.btn_signup);
        filterResultLayout = view.findViewById(R.id.rl_filter_result);
        filterResultView = view.findViewById(R.id.txt_filter_result);
        closeFilterButton = view.findViewById(R.id.img_close_filter);
        noResultLayout = view.findViewById(R.id.rl_no_result);
        neighbourhoodListView = view.findViewById(R.id.lv_neighbourhood);
        visitorLayout = view.findViewById(R.id.ll_visitor);
        noResultScrollView = view.findViewById(R.id.sv_no_result);
        visitsListView = view.findViewById(R.id.lv_visits);
        // Result areas start hidden; the search or the location flow decides which one appears.
        filterResultLayout.setVisibility(View.GONE);
        noResultLayout.setVisibility(View.GONE);
        noResultScrollView.setVisibility(View.GONE);
        messageView = (TextView) view.findViewById(R.id.tv_msg);

        /**hide keyboard when focus out **/
        searchInputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Returning false lets the touch carry on to the children, so this only drops the keyboard
        // along the way.
        visitorLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Only an Enter key-down starts a search; every other key returns false so the field
        // handles typing normally.
        searchInputField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (keyCode != KeyEvent.KEYCODE_ENTER)
                        return true;
                    // Perform search for one keyword
                    performSearch();
                    hideKeyboard(v);

                    return true;
                }
                return false;
            }
        });

        // Opens the filter screen on top of this one. Hide plus add keeps this fragment and its
        // loaded lists alive, so back shows them again without a reload.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new SearchNeighbourhoodFilterFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("fragment_before", fragmentBefore);

                // The current type and country go along only when one of them is set; otherwise
                // the filter screen gets only fragment_before.
                if (!(neighbourhoodType ==  "" || neighbourhoodType == null) || !(country == "" || country == null)) {
                    bundle.putString("neighbourhood_type", neighbourhoodType);
                    bundle.putString("country", country);
                }

                fragment.setArguments(bundle);
                fragmentManager.beginTransaction().hide(SearchNeighbourhoodFragmentNew.this).add(R.id.frame_container, fragment).addToBackStack("SearchNeighbourhoodFragment").commit();
            }
        });

        // The add, invite and sign-up buttons each open their screen with the typed text as
        // input_search, so the user need not retype the neighbourhood name there.
        addNeighbourhoodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new VisitorAddNeighbourhoodFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "SearchNeighbourhoodFragmentNew");
                bundle.putString("input_search", searchInputField.getText().toString());
                bundle.putString("fragment_before",fragmentBefore);

                fragment.setArguments(bundle);
                fragmentManager.beginTransaction().hide(SearchNeighbourhoodFragmentNew.this).add(R.id.frame_container, fragment).addToBackStack("SearchNeighbourhoodFragmentNew").commit();
            }
        });

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new VisitorInviteNeighbourhoodFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "SearchNeighbourhoodFragmentNew");
                bundle.putString("input_search", searchInputField.getText().toString());
                bundle.putString("fragment_before",fragmentBefore);

                fragment.setArguments(bundle);
                fragmentManager.beginTransaction().hide(SearchNeighbourhoodFragmentNew.this).add(R.id.frame_container, fragment).addToBackStack("SearchNeighbourhoodFragmentNew").commit();
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new VisitorSignUpAsMasterAdminFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "SearchNeighbourhoodFragmentNew");
                bundle.putString("input_search", searchInputField.getText().toString());
                bundle.putString("fragment_before",fragmentBefore);

                fragment.setArguments(bundle);
                fragmentManager.beginTransaction().hide(SearchNeighbourhoodFragmentNew.this).add(R.id.frame_container, fragment).addToBackStack("SearchNeighbourhoodFragmentNew").commit();
            }
        });

        // Both filter parts must be set to show the filter banner and start a search. If only one
        // is set, both are reset: type LANDED with an empty country ends with both empty and no
        // search started here.
        if (neighbourhoodType.equalsIgnoreCase("") || neighbourhoodType == null || country.equalsIgnoreCase("") || country == null) {
            neighbourhoodType = "";
            country = "";
        } else {
            filterResultLayout.setVisibility(View.VISIBLE);

            // ALL shows both type names joined by " & "; only HIGHRISE, LANDED and ALL set a
            // title.
            if (neighbourhoodType.equals("ALL")) {
                titleText = getResources().getString(R.string.txt_landed)+" & "+getResources().getString(R.string.txt_high_rise);
            } else if (neighbourhoodType.equals("HIGHRISE")) {
                titleText = getResources().getString(R.string.txt_high_rise);
            } else if (neighbourhoodType.equals("LANDED")) {
                titleText = getResources().getString(R.string.txt_landed);
            }

            // The banner reads "<type title>; <country>".
            filterResultView.setText(titleText + "; " + country);
            // Closing the banner drops the filter and searches again. With the search box still
            // empty, performSearch falls through to the location flow; otherwise it searches for
            // the keyword alone.
            closeFilterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filterResultLayout.setVisibility(View.GONE);
                    neighbourhoodType = "";
                    country = "";
                    performSearch();
                }
            });

            // The filtered search runs as soon as the view exists, since onCreate does not start
            // the location flow when a filter is present.
            performSearch();
        }
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_ACCESS_FINE_LOCATION) {
            // Starts false, so an empty results array (Android sends one when the request is
            // interrupted) counts as not granted. With [GRANTED, DENIED] the loop sets true, then
            // false, and stops.
            boolean isAllGranted = false;

            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                    break;
                } else {
                    isAllGranted = true;
                }
            }

            if (isAllGranted) {
                retryLocation();
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_access_location));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18.0f);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage("This lets you use your location inside of i-PjH");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // This retry asks for fine location only, while the first request in
                            // requestLocationPermission asks for both.
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},REQUEST_CODE_ACCESS_FINE_LOCATION);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied location access", Toast.LENGTH_SHORT).show();
                            loadRecentVisits();
                        }
                    });
                    builder.show();
                } else {
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                    loadRecentVisits();
                }
            }
        }
    }

    /**
     * Opens the not-ready screen for a tapped neighbourhood. The click handlers pass "buzz" when
     * it has an owner and "invite" when it has none. This fragment is hidden, not removed, so back
     * returns to the same results.
     */
    public void openNotReadyFragment(String response, String visitCompanyId, String visitCompanyName, String visitPropertyType) {
        pendingFragment = new NeighbourhoodNotReadyResponseFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        Bundle bundle = new Bundle();
        bundle.putString("FRAGMENT_FROM", "SearchNeighbourhoodFragmentNew");
        bundle.putString("RESPONSE", response);
        bundle.putString("VISIT_COMPANY_ID", visitCompanyId);
        bundle.putString("VISIT_COMPANY_NAME", visitCompanyName);
        bundle.putString("VISIT_COMPANY_PROPERTY_TYPE", visitPropertyType);
        bundle.putString("fragment_before", fragmentBefore);

        pendingFragment.setArguments(bundle);
        fragmentManager.beginTransaction()
                .add(R.id.frame_container, pendingFragment)
                .hide(SearchNeighbourhoodFragmentNew.this)
                .addToBackStack("SearchNeighbourhoodFragmentNew")
                .commit();
    }

    /**
     * Set when the user is sent to the app's settings page, so that onResume knows to recheck the
     * permission on return.
     */
    private boolean awaitingSettingsReturn = false;
    /**
     * Fine location comes first, then coarse. Index 0 is the one rechecked after settings, and
     * both entries get their prefs flag written after a request.
     */
    String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Covers a return from the app settings page: if fine location is now granted, the lookup is
     * retried. onActivityResult clears the flag when it sees the grant, and after that this check
     * no longer retries.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Check if user just returned from App Settings screen
        if (awaitingSettingsReturn) {
            int isGranted = ContextCompat.checkSelfPermission(getActivity(), locationPermissions[0]);
            if (isGranted == PackageManager.PERMISSION_GRANTED) {
                retryLocation();
            }
        }
    }

    /**
     * Single entry point for every retry after a permission or settings change.
     */
    private void retryLocation() {
        detectAdminArea();
    }

    /**
     * Resolves the device's state: AppLocationService supplies coordinates, the geocoder turns
     * them into one address, and that address's admin area becomes adminArea. Once coordinates
     * exist, loadRecentVisits follows whether or not a state was found. Without a location fix the
     * GPS dialog appears instead.
     */
    public void detectAdminArea() {
        locationService = new AppLocationService(getActivity());
        if (locationService.isLocationFound()) {
            double latitude = locationService.getLatitude();
            double longitude = locationService.getLongitude();

            // Uses the device locale, so the admin area name comes back in that language where the
            // geocoder supports it.
            geocoder = new Geocoder(getActivity(), Locale.getDefault());

            try {
                addressList = geocoder.getFromLocation(latitude,longitude,1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // An empty or null address list is caught here, and recent visits then still load
                // without starting from a new area.
                adminArea = addressList.get(0).getAdminArea();

                Log.d("SearchNeighbourhoodFragmentNew","state: "+adminArea);
                CommonUtilities.isProfileLoaded = true;

                loadRecentVisits();
            } catch (IndexOutOfBoundsException | NullPointerException e) {
                e.printStackTrace();
                loadRecentVisits();
            }
        } else{
            showGpsDisabledDialog();
        }
    }

    /**
     * Starts the nearby request for the current adminArea after checking the network and device
     * compatibility; if either check fails, it closes any loading dialog and shows a message. The
     * nearby list is cleared first because the task appends to it.
     */
    public void loadNearbyNeighbourhoods() {
        String errMsg;
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                nearbyResults.clear();
                new GetNearbyNeighbourhoodTask(nearbyAction, adminArea).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                // API connection failed. Show alert dialog
                CommonUtilities.dismissProgressDialog();
                errMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            errMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
        }
    }

    /**
     * Clears the expandable model and refreshes any existing adapter so stale groups vanish. It
     * then fetches recent visits by user id when logged in, or by ANDROID_ID otherwise, after the
     * same network and compatibility checks as the other loads.
     */
    public void loadRecentVisits() {
        String errMsg = "";
        groupList.clear();
        childrenMap.clear();
        if (visitAdapter != null) visitAdapter.notifyDataSetChanged();
        if (loggedIn) {
            if (CommonUtilities.isNetworkAvailable(getActivity())) {
                if (CommonUtilities.isDeviceCompatible()) {
                    recentVisits.clear();
                    // With isByUser true the request sends iCompanyUserId, and the empty device id
                    // is not sent.
                    new GetRecentVisitsTask(recentByUserAction, true,"", userId).execute();
                    CommonUtilities.pendingLogout = false;
                } else {
                    // API connection failed. Show alert dialog
                    CommonUtilities.dismissProgressDialog();
                    errMsg = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
                }
            } else {
                // No Wifi or Mobile Network. Show alert dialog
                CommonUtilities.dismissProgressDialog();
                errMsg = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
            }
        } else {
            if (CommonUtilities.isNetworkAvailable(getActivity())) {
                if (CommonUtilities.isDeviceCompatible()) {
                    recentVisits.clear();
                    // Guest branch: sDeviceId carries ANDROID_ID and no user id is sent.
                    new GetRecentVisitsTask(recentByDeviceAction, false,androidId,"").execute();
                    CommonUtilities.pendingLogout = false;
                } else {
                    // API connection failed. Show alert dialog
                    CommonUtilities.dismissProgressDialog();
                    errMsg = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
                }
            } else {
                // No Wifi or Mobile Network. Show alert dialog
                CommonUtilities.dismissProgressDialog();
                errMsg = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
            }
        }
    }

    /**
     * Hides the soft keyboard for the window the given view belongs to.
     */
    public void hideKeyboard(View view) {
        InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Decides how to ask for location. With both permissions granted it goes straight to
     * detectAdminArea. Otherwise, if Android shows no rationale for either, the prefs flag
     * separates a first request, which prompts directly, from a later one, which offers the app
     * settings page. If a rationale applies, an explanatory dialog comes first. Declining any
     * dialog loads recent visits only.
     */
    public void requestLocationPermission() {
        boolean isFineLocAllowed = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean isCoarseLocAllowed = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (!(isFineLocAllowed && isCoarseLocAllowed)) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // The flag is false only before the first prompt, since every path below ends by
                // writing it true.
                if (!permissionPrefs.getBoolean(Manifest.permission.ACCESS_FINE_LOCATION, false)) {
                    requestPermissions(locationPermissions, REQUEST_CODE_ACCESS_FINE_LOCATION);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18.0f);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage(Html.fromHtml("<b>Find nearby places</b><br/>i-PjH needs access to your location to search for" +
                            "nearby places. You can always change this later from settings.<br/><br/>To enable this, click App Settings below "+
                            "and activate Location under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Marks the trip to settings so onResume rechecks the permission;
                            // onActivityResult also receives REQUEST_CODE_APPLICATION_SETTING when
                            // the settings page returns.
                            awaitingSettingsReturn = true;
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, REQUEST_CODE_APPLICATION_SETTING);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Location", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied location access", Toast.LENGTH_SHORT).show();
                            loadRecentVisits();
                        }
                    });
                    builder.show();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18.0f);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Find nearby places</b><br/>i-PjH needs access to your location to search for nearby" +
                        "places. You can always change this later from settings."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        requestPermissions(locationPermissions, REQUEST_CODE_ACCESS_FINE_LOCATION);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied location access", Toast.LENGTH_SHORT).show();
                        loadRecentVisits();
                    }
                });
                builder.show();
            }
            // Recorded after any request or dialog, so the next call treats a missing rationale as
            // a refusal the system will not prompt for and offers settings; commit writes
            // synchronously.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(locationPermissions[0], true);
            editor.putBoolean(locationPermissions[1], true);
            editor.commit();
        } else {
            // Already granted, so the state is resolved at once.
            detectAdminArea();
            CommonUtilities.isProfileLoaded = true;
        }
    }

    /**
     * Reads the keyword and decides what to load. With no keyword and no filter, every list is
     * cleared and the location flow starts again. Otherwise the search runs with the current type
     * and country after the usual network and compatibility checks; for example, an empty keyword
     * with type HIGHRISE and a country set still goes to the search task.
     */
    public void performSearch() {
        String searchKeyWord = searchInputField.getText().toString();

        if (searchKeyWord.equals("") && neighbourhoodType.equalsIgnoreCase("") && country.equalsIgnoreCase("")) {
            noResultLayout.setVisibility(View.GONE);
            noResultScrollView.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);
            visitsListView.setVisibility(View.GONE);
            filteredResults.clear();
            recentVisits.clear();
            nearbyResults.clear();

            requestLocationPermission();
        } else {
            String errMsg;
            if (CommonUtilities.isNetworkAvailable(getActivity())) {
                if (CommonUtilities.isDeviceCompatible()) {
                    filteredResults.clear();
                    new FilterNeighbourhoodTask(searchAction, searchKeyWord, neighbourhoodType, country).execute();
                    CommonUtilities.pendingLogout = false;
                } else {
                    // API connection failed. Show alert dialog
                    CommonUtilities.dismissProgressDialog();
                    errMsg = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
                }
            } else {
                // No Wifi or Mobile Network. Show alert dialog
                CommonUtilities.dismissProgressDialog();
                errMsg = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
            }
        }
    }

    /**
     * Offers the system location settings when no location was found. Settings comes back through
     * onActivityResult, which retries; Cancel falls back to recent visits only.
     */
    public void showGpsDisabledDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("GPS is settings");
        builder.setMessage("GPS is not enabled. Do you want to go to settings menu? \nYou are advised to set location mode as High Accuracy");
        builder.setPositiveButton("Settings",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, REQUEST_CODE_LOCATION_SETTING);
                    }
                });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        loadRecentVisits();
                    }
                });
        builder.show();
    }

    /**
     * After the app settings page, a granted fine permission clears the awaiting flag and retries;
     * any other outcome loads recent visits only.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_APPLICATION_SETTING) {
            int isGranted = ContextCompat.checkSelfPermission(getActivity(), locationPermissions[0]);
            if (isGranted == PackageManager.PERMISSION_GRANTED) {
                awaitingSettingsReturn = false;
                retryLocation();
            } else {
                loadRecentVisits();
            }
        } else if (requestCode == REQUEST_CODE_LOCATION_SETTING) {
            // After the location settings page, the retry waits one second so the location service
            // is queried a moment after the settings screen closes, not at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    retryLocation();
                }
            }, 1000);
        }
    }

    /**
     * Background keyword search. doInBackground builds the request on the shared requestParams and
     * fills filteredResults; onPostExecute, on the UI thread, shows them in the flat list or shows
     * the empty state. onCancelled offers a FILTER retry.
     */
    private class FilterNeighbourhoodTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String searchString, country;
        /**
         * Not final because ALL is replaced by an empty string before the request is sent.
         */
        private String propertyType;
        /**
         * Lets onPreExecute hand this very task to the shared timeout helper.
         */
        private FilterNeighbourhoodTask self;

        FilterNeighbourhoodTask(String action, String searchString, String propertyType, String country) {
            this.action = action;
            this.searchString = searchString;
            this.propertyType = propertyType;
            this.country = country;
            self = this;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // ALL is sent as an empty property type, while HIGHRISE or LANDED go out unchanged.
            if (propertyType.equals("ALL")) {
                propertyType = "";
            }

            requestParams.put("sAction", action);
            requestParams.put("sSearchString", searchString);
            requestParams.put("sPropertyType", propertyType);
            requestParams.put("sCountry", country);
            responseMap = webService.invokeProjectService(requestParams);
            // Boolean.parseBoolean yields true only for the text "true" in any case; any other
            // success value counts as failure.
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (requestSucceeded) {
                try {
                    // Compared by reference with searchAction; it matches because performSearch
                    // passes that same field.
                    if (action == searchAction) {
                        dataArray = new JSONArray(responseMap.get("data").toString());
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject object = dataArray.getJSONObject(i);
                            companyId = object.getString("CompanyId");
                            companyName = object.getString("CompanyName");
                            // Qualified with the outer instance because this task declares its own
                            // propertyType field, which would otherwise be written instead.
                            SearchNeighbourhoodFragmentNew.this.propertyType = object.getString("PropertyType");
                            companyStatus = object.getString("CompanyStatus");
                            companyTotalUnit = object.getString("CompanyTotalUnit");
                            hasOwner = object.getString("hasOwner");
                            companyLogo = object.getString("CompanyLogo");

                            HashMap<String, Object> items = new HashMap<String, Object>();
                            items.put("CompanyId", companyId);
                            items.put("CompanyName", companyName);
                            items.put("PropertyType", SearchNeighbourhoodFragmentNew.this.propertyType);
                            items.put("CompanyStatus", companyStatus);
                            items.put("CompanyTotalUnit", companyTotalUnit);
                            items.put("hasOwner", hasOwner);
                            items.put("CompanyLogo", companyLogo);
                            // Each row gets a fresh map, so rows never share the scratch values
                            // above.
                            filteredResults.add(items);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("SearchNeighbourhoodFragmentNew", "Fail to catch json data. ");
                }
            } else {
                Log.e("SearchNeighbourhoodFragmentNew", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs before the isAdded check, so the loading dialog and task timer are cleared even
            // if the fragment has already gone.
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.isAdvertisementEnabled = true;
            CommonUtilities.cancelTaskTimer();
            messageView.setVisibility(View.GONE);

            // Views are touched only while the fragment is attached; results arriving after it was
            // removed are dropped.
            if (isAdded()) {
                // A successful request shows the list even with zero rows; the empty state appears
                // only when the service reports failure.
                if (requestSucceeded) {
                    Log.d("Jack", String.valueOf(dataArray.length()));
                    neighbourhoodListView.setVisibility(View.VISIBLE);
                    try {
                        // A new adapter is built for every search over the same filteredResults
                        // list; the empty from and to arrays leave all binding to the adapter.
                        neighbourhoodAdapter = new CustomNeighbourhoodAdapterNew(getActivity(), filteredResults,
                                R.layout.list_single_neighbourhood_item, new String[]{}, new int[]{});
                        neighbourhoodAdapter.notifyDataSetChanged();
                        neighbourhoodListView.setAdapter(neighbourhoodAdapter);
                        neighbourhoodListView.setTextFilterEnabled(true);

                        neighbourhoodListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                                // Hide keyboard
                                hideKeyboard(view);
                            }
                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
                        });

                        neighbourhoodListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Rows come back from the adapter as the maps built in
                                // doInBackground.
                                HashMap<String, Object> item = (HashMap<String, Object>) neighbourhoodAdapter.getItem(position);

                                String companyId = (String) item.get("CompanyId");
                                String companyName = (String) item.get("CompanyName");
                                String propertyType = (String) item.get("PropertyType");
                                String hasOwner = (String) item.get("hasOwner");
                                // CompanyTotalUnit arrives as text: the string "null" becomes 0
                                // and anything else is parsed, so "12" gives 12.
                                int companyTotalUnit = (item.get("CompanyTotalUnit").toString().equals("null")) ? 0 : (Integer) Integer.parseInt(item.get("CompanyTotalUnit").toString());
                                String companyStatus = (String) item.get("CompanyStatus");

                                // A user's own company always gets the blocking dialog, whatever
                                // its status.
                                if (userCompanyId.equalsIgnoreCase(companyId)) {
                                    // open pop up message not able to visit own neighbourhood
                                    showOwnNeighbourhoodDialog();
                                } else {
                                    // Routing: P and N go to the not-ready screen ("buzz" with an
                                    // owner, "invite" without). A with an owner and at least one
                                    // unit opens pre-registration, A with an owner and 0 units
                                    // goes to buzz, and A without an owner goes to invite. Other
                                    // status letters or owner flags do nothing.
                                    switch(companyStatus) {
                                        case "P":
                                            if (hasOwner.equalsIgnoreCase("Y")) {
                                                // Company Not ready but has owner starts buzz
                                                openNotReadyFragment("buzz", companyId, companyName, propertyType);
                                            } else if (hasOwner.equalsIgnoreCase("N")) {
                                                // Company Not ready but has no owner starts invite
                                                openNotReadyFragment("invite", companyId, companyName, propertyType);
                                            }
                                            break;
                                        case "N":
                                            if (hasOwner.equalsIgnoreCase("Y")) {
                                                // Company Not ready but has owner starts buzz
                                                openNotReadyFragment("buzz", companyId, companyName, propertyType);
                                            } else if (hasOwner.equalsIgnoreCase("N")) {
                                                // Company Not ready but has no owner starts invite
                                                openNotReadyFragment("invite", companyId, companyName, propertyType);
                                            }
                                            break;
                                        case "A":
                                            if (hasOwner.equalsIgnoreCase("Y")) {
                                                // Company ready for pre-registration or add visitor
                                                if (companyTotalUnit > 0) {
                                                    // Pre-registration receives the company id and
                                                    // property type; this screen is hidden, so back
                                                    // returns to the same list.
                                                    pendingFragment = new PreRegistration1FragmentNew();
                                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("FRAGMENT_FROM", "SearchNeighbourhoodFragmentNew");
                                                    bundle.putString("companyId", companyId);
                                                    bundle.putString("propertyType", propertyType);
                                                    bundle.putString("fragment_before",fragmentBefore);

                                                    pendingFragment.setArguments(bundle);
                                                    fragmentManager.beginTransaction()
                                                            .add(R.id.frame_container, pendingFragment)
                                                            .hide(SearchNeighbourhoodFragmentNew.this)
                                                            .addToBackStack("SearchNeighbourhoodFragmentNew")
                                                            .commit();
                                                } else {
                                                    // Company Not ready but has owner starts buzz
                                                    openNotReadyFragment("buzz", companyId, companyName, propertyType);
                                                }
                                            } else if (hasOwner.equalsIgnoreCase("N")) {
                                                // Company Not ready but has no owner starts invite
                                                openNotReadyFragment("invite", companyId, companyName, propertyType);
                                            }
                                            break;
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        Log.e("SearchNeighbourhoodFragmentNew", "Error :" + e.getMessage());
                    }
                } else {
                    // A failed request shows the no-result area and its scroll container instead
                    // of the list.
                    noResultLayout.setVisibility(View.VISIBLE);
                    noResultScrollView.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Runs when the task ends cancelled: it closes the loading dialog and offers to rerun the
         * search.
         */
        @Override
        protected void onCancelled() {
            CommonUtilities.dismissProgressDialog();
            showTimeoutDialog("FILTER");
        }

        /**
         * Shows the loading dialog and hides the no-result area and visits list left from an
         * earlier load before the timeout helper starts watching this task.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
            noResultLayout.setVisibility(View.GONE);
            noResultScrollView.setVisibility(View.GONE);
            visitsListView.setVisibility(View.GONE);
            CommonUtilities.startTaskTimeout(self);
        }
    }

    /**
     * Fetches recent visits for the user or the device and, when a state is known, hands over to
     * the nearby task. Rows go into recentVisits, which is stored in childrenMap under the
     * recent-visits title.
     */
    private class GetRecentVisitsTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, deviceId, userId;
        private final Boolean isByUser;
        private GetRecentVisitsTask self;

        GetRecentVisitsTask(String action, Boolean isByUser, String deviceId, String userId) {
            this.action = action;
            this.deviceId = deviceId;
            this.userId = userId;
            this.isByUser = isByUser;
            self = this;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams.put("sAction", action);
            // Logged-in requests send iCompanyUserId and guest requests send sDeviceId; because
            // requestParams is shared, a key left by an earlier request of the other kind stays in
            // place.
            if (isByUser) {
                requestParams.put("iCompanyUserId", userId);
            } else
                requestParams.put("sDeviceId", deviceId);

            responseMap = webService.invokeProjectService(requestParams);
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (requestSucceeded) {
                try {
                    dataArray = new JSONArray(responseMap.get("data").toString());
                    // At most five rows are kept: 8 rows give a length of 5, and 3 rows give 3.
                    int length = (dataArray.length() > 5) ? 5 : dataArray.length();
                    for(int i=0; i < length; i++) {
                        JSONObject object = dataArray.getJSONObject(i);
                        companyId = object.getString("CompanyId");
                        companyName = object.getString("CompanyName");
                        companyArea = object.getString("CompanyArea");
                        propertyType = object.getString("PropertyType");
                        companyStatus = object.getString("CompanyStatus");
                        companyTotalUnit = object.getString("CompanyTotalUnit");
                        hasOwner = object.getString("hasOwner");
                        companyLogo = object.getString("CompanyLogo");

                        HashMap<String, Object> tier2 = new HashMap<>();
                        tier2.put("CompanyId", companyId);
                        tier2.put("CompanyName", companyName);
                        tier2.put("CompanyArea", companyArea);
                        tier2.put("PropertyType", propertyType);
                        tier2.put("CompanyStatus", companyStatus);
                        tier2.put("CompanyTotalUnit", companyTotalUnit);
                        tier2.put("hasOwner", hasOwner);
                        tier2.put("CompanyLogo", companyLogo);

                        recentVisits.add(tier2);
                    }

                    // The group is added whenever the server returned any row, so its title
                    // appears exactly when at least one child follows.
                    if(dataArray.length() > 0) {
                        HashMap<String, Object> title = new HashMap<>();
                        String groupTitle = getResources().getString(R.string.txt_recent_visits);
                        title.put("groupTitle", groupTitle);
                        groupList.add(title);
                        childrenMap.put(groupTitle, recentVisits);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("SearchNeighbourhoodFragmentNew", "Fail to catch json data. ");
                }
            } else {
                Log.e("SearchNeighbourhoodFragmentNew", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.isAdvertisementEnabled = true;
            CommonUtilities.cancelTaskTimer();
            if (isAdded()) {
                // With a state known, the nearby request is chained here and the loading dialog
                // stays open; that task skips showing it again and dismisses it when done, so one
                // dialog spans both requests.
                if (!TextUtils.isEmpty(adminArea)) {
                    loadNearbyNeighbourhoods();

                    // No recent visits: the nearby task will show the empty-state message if it
                    // finds nothing either.
                    if (childrenMap.isEmpty()) {
                        noResultFlag = true;
                    }
                } else {

                    // No state, so this is the last request: the dialog closes and only recent
                    // visits are shown.
                    progressDialog.dismiss();

                    if (requestSucceeded) {
                        try {
                            Log.d("Jack", String.valueOf(dataArray.length()));

                            // The list is visible only if rows came back, but an adapter is set
                            // either way so the view stays bound to the model.
                            if (dataArray.length() > 0) {
                                visitsListView.setVisibility(View.VISIBLE);
                            } else {
                                visitsListView.setVisibility(View.GONE);
                            }

                            visitAdapter = new VisitNeighbourhoodAdapter(getActivity(), groupList, childrenMap);
                            visitsListView.setAdapter(visitAdapter);
                            visitsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                            // Every group starts expanded; on this path that is at most the
                            // recent-visits group.
                            for(int i = 0; i < groupList.size(); i++) {
                                visitsListView.expandGroup(i);
                            }

                            visitsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                @Override
                                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                                }
                                @Override
                                public void onScrollStateChanged(AbsListView view, int scrollState) {
                                    // Hide keyboard
                                    hideKeyboard(view);
                                }
                            });

                            visitsListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                                @Override
                                public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                                    // The tapped row is looked up through its group's title,
                                    // matching how childrenMap is keyed.
                                    String groupTitle = (String) groupList.get(groupPosition).get("groupTitle");
                                    HashMap<String, Object> item = childrenMap.get(groupTitle).get(childPosition);

                                    String companyId = (String) item.get("CompanyId");
                                    String companyName = (String) item.get("CompanyName");
                                    String propertyType = (String) item.get("PropertyType");
                                    String hasOwner = (String) item.get("hasOwner");
                                    int companyTotalUnit = (item.get("CompanyTotalUnit").toString().equals("null")) ? 0 : (Integer) Integer.parseInt(item.get("CompanyTotalUnit").toString());
                                    String companyStatus = (String) item.get("CompanyStatus");

                                    if (userCompanyId.equalsIgnoreCase(companyId)) {
                                        // open pop up message not able to visit own neighbourhood
                                        showOwnNeighbourhoodDialog();
                                    } else {
                                        switch(companyStatus) {
                                            case "P":
                                                if (hasOwner.equalsIgnoreCase("Y")) {
                                                    // Company Not ready but has owner starts buzz
                                                    openNotReadyFragment("buzz", companyId, companyName, propertyType);
                                                } else if (hasOwner.equalsIgnoreCase("N")) {
                                                    // Company Not ready but has no owner starts invite
                                                    openNotReadyFragment("invite", companyId, companyName, propertyType);
                                                }
                                                break;
                                            case "N":
                                                if (hasOwner.equalsIgnoreCase("Y")) {
                                                    // Company Not ready but has owner starts buzz
                                                    openNotReadyFragment("buzz", companyId, companyName, propertyType);
                                                } else if (hasOwner.equalsIgnoreCase("N")) {
                                                    // Company Not ready but has no owner starts invite
                                                    openNotReadyFragment("invite", companyId, companyName, propertyType);
                                                }
                                                break;
                                            case "A":
                                                if (hasOwner.equalsIgnoreCase("Y")) {
                                                    // Company ready for pre-registration or add visitor
                                                    if (companyTotalUnit > 0) {
                                                        pendingFragment = new PreRegistration1FragmentNew();
                                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("FRAGMENT_FROM", "SearchNeighbourhoodFragmentNew");
                                                        bundle.putString("companyId", companyId);
                                                        bundle.putString("propertyType", propertyType);
                                                        bundle.putString("fragment_before",fragmentBefore);

                                                        pendingFragment.setArguments(bundle);
                                                        fragmentManager.beginTransaction()
                                                                .add(R.id.frame_container, pendingFragment)
                                                                .hide(SearchNeighbourhoodFragmentNew.this)
                                                                .addToBackStack("SearchNeighbourhoodFragmentNew")
                                                                .commit();
                                                    } else {
                                                        // Company Not ready but has owner starts buzz
                                                        openNotReadyFragment("buzz", companyId, companyName, propertyType);
                                                    }
                                                } else if (hasOwner.equalsIgnoreCase("N")) {
                                                    // Company Not ready but has no owner starts invite
                                                    openNotReadyFragment("invite", companyId, companyName, propertyType);
                                                }
                                                break;
                                        }
                                    }
                                    return true;
                                }
                            });
                        } catch (Exception e) {
                            Log.e("SearchNeighbourhoodFragmentNew", "Error :" + e.getMessage());
                        }
                    } else {
                        // On failure the descriptive message takes the place of the list.
                        noResultFlag = true;
                        messageView.setVisibility(View.VISIBLE);
                        messageView.setText(getResources().getString(R.string.txt_desc_search_neighbourhood));
                    }
                }
            }
        }

        /**
         * The request was cancelled: both possible loading dialogs are closed and a RECENT retry
         * is offered.
         */
        @Override
        protected void onCancelled() {
            CommonUtilities.dismissProgressDialog();
            progressDialog.dismiss();
            showTimeoutDialog("RECENT");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the fragment's own non-cancellable dialog with a transparent window and a
            // custom layout; the layout is set after show(), once the dialog's window exists.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
            CommonUtilities.startTaskTimeout(self);
        }
    }

    /**
     * Two-level list adapter over groupList and childrenMap, where each group is a title map and
     * each child a company row. Child counts and rows are looked up by the group's title, so every
     * title in groups needs an entry in the children map.
     */
    public class VisitNeighbourhoodAdapter extends BaseExpandableListAdapter {
        private Activity activity;
        private ArrayList<HashMap<String, Object>> groups;
        private HashMap<String, ArrayList<HashMap<String, Object>>> childrenByGroup;
        private LayoutInflater inflater = null;
        /**
         * Holds the ProgressBar last bound for each position key, kept for the adapter's lifetime.
         */
        private HashMap<String, ProgressBar> progressBars = new HashMap<>();
        private ImageLoader imageLoader = ImageLoader.getInstance();
        final private int[] noStateSet = {};
        final private int[] expandedStateSet = {android.R.attr.state_expanded};
        final private int[][] stateSets = {noStateSet, expandedStateSet};
        /**
         * Child rows are cached per "group-child" key and reused instead of the convertView the
         * list passes in, so each position keeps its own view; a new adapter per load starts with
         * an empty cache.
         */
        HashMap<String, View> childViewCache = new HashMap<>();


        public VisitNeighbourhoodAdapter(Activity activity, ArrayList<HashMap<String, Object>> groups, HashMap<String, ArrayList<HashMap<String, Object>>> children) {
            this.groups = groups;
            this.childrenByGroup = children;
            this.activity = activity;

            if (activity != null)
                inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Log.d("SearchNeighbourhoodFragmentNew","parentlist: "+groups+" childlist: "+children);
        }

        /**
         * Looks the row up through the group's title: group 1 with the nearby title and child 2
         * reads the third nearby row.
         */
        @Override
        public HashMap<String, Object> getChild(int groupPosition, int childPosition) {
            String parent = (String) getGroup(groupPosition).get("groupTitle");
            return childrenByGroup.get(parent).get(childPosition);
        }

        /**
         * Ids are plain positions, consistent with hasStableIds returning false.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        private class ViewHolderTier2 {
            private ImageLoader imageLoader =  ImageLoader.getInstance();
            private ImageView photoView;
            private ImageView statusView;
            private TextView nameView;
            private ProgressBar photoProgress;
        }

        /**
         * Binds one company row: the name, a remote logo or type icon, and a badge on rows that
         * are open for pre-registration.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // For group 1, child 3 the key is "1-3".
            String cacheKey = groupPosition + "-" + childPosition;
            HashMap<String, Object> item = getChild(groupPosition, childPosition);

            String title = (String) item.get("CompanyName");
            String type = (String) item.get("PropertyType");
            String status = (String) item.get("CompanyStatus");
            String hasOwner = (String) item.get("hasOwner");
            String imageUrl = (String) item.get("CompanyLogo");
            String totalUnit = (String) item.get("CompanyTotalUnit");

            String groupTitle = (String) getGroup(groupPosition).get("groupTitle");

            // The convertView argument is replaced here; only a view cached for this exact
            // position is reused.
            convertView = childViewCache.get(cacheKey);

            try {
                ViewHolderTier2 tier2;
                if (convertView == null) {
                    tier2 = new ViewHolderTier2();
                    convertView = inflater.inflate(R.layout.list_single_neighbourhood_item, null);
                    tier2.photoView = convertView.findViewById(R.id.img_photo);
                    tier2.photoProgress = convertView.findViewById(R.id.pb_photo);
                    tier2.nameView = convertView.findViewById(R.id.tv_neighbourhood_name);
                    tier2.statusView = convertView.findViewById(R.id.iv_status);
                    convertView.setTag(tier2);
                    childViewCache.put(cacheKey, convertView);
                } else {
                    tier2 = (ViewHolderTier2) convertView.getTag();
                }

                // Store the position
                tier2.photoView.setTag(cacheKey);
                progressBars.put(cacheKey, tier2.photoProgress);

                // set default value
                tier2.statusView.setVisibility(View.GONE);

                tier2.nameView.setText(title);

                // While the remote logo loads, the type icon serves as placeholder;
                // getIconResource maps HIGHRISE to the high-rise icon and anything else to the
                // landed one.
                DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(getIconResource(type)).build();
                // Only URLs containing ".jpg" are fetched remotely; any other value, including
                // null or empty, uses the local icon.
                if (imageUrl != null && !imageUrl.isEmpty() && imageUrl.contains(".jpg")) {
                    tier2.photoView.setVisibility(View.GONE);
                    tier2.photoProgress.setVisibility(View.VISIBLE);

                    // load image from internet
                    tier2.imageLoader.displayImage(imageUrl, tier2.photoView, options);

                    // displayImage returns before the download finishes, so the progress bar is
                    // hidden straight away and the placeholder covers the wait.
                    tier2.photoProgress.setVisibility(View.GONE);
                    tier2.photoView.setVisibility(View.VISIBLE);
                } else {
                    tier2.photoProgress.setVisibility(View.GONE);
                    // Set the corresponding image
                    if (type.equals("HIGHRISE")) {
                        tier2.photoView.setImageResource(R.drawable.icn_neighbourhood_highrise);
                    } else {
                        tier2.photoView.setImageResource(R.drawable.icn_neighbourhood_landed);
                    }
                    tier2.photoView.setVisibility(View.VISIBLE);
                }

                // Same unit rule as the click handlers: "null" counts as 0, so the badge shows for
                // status A, owner Y and more than zero units, which are exactly the rows whose tap
                // opens pre-registration.
                int companyTotalUnit = totalUnit.equals("null") ? 0 : Integer.parseInt(totalUnit);
                if (status.equalsIgnoreCase("A") && hasOwner.equalsIgnoreCase("Y") && companyTotalUnit>0) {
                    tier2.statusView.setImageResource(R.drawable.icn_pjh_logo);
                    tier2.statusView.setVisibility(View.VISIBLE);
                } else {
                    tier2.statusView.setImageResource(0);
                    tier2.statusView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        /**
         * Returns the size of the list stored under this group's title.
         */
        @Override
        public int getChildrenCount(int i) {
            String parent = (String) getGroup(i).get("groupTitle");
            return childrenByGroup.get(parent).size();
        }

        @Override
        public HashMap<String, Object> getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        private class ViewHolderTier1 {
            private TextView titleView;
            private LinearLayout groupLayout;
        }

        /**
         * Group header, inflated once per recycled view; it shows only the group title.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            HashMap<String, Object> group = getGroup(groupPosition);
            int childrenCount = getChildrenCount(groupPosition);
            try {
                ViewHolderTier1 tier1;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_neighbourhood_parent, null);
                    tier1 = new ViewHolderTier1();
                    tier1.groupLayout = convertView.findViewById(R.id.ll_group);
                    tier1.titleView = convertView.findViewById(R.id.tv_parent_title);
                    convertView.setTag(tier1);
                } else {
                    tier1 = (ViewHolderTier1)convertView.getTag();
                }

                // The title uses the same grey whether the group is expanded or collapsed.
                if(isExpanded){
                    tier1.titleView.setTextColor(Color.parseColor("#757575"));
                } else {
                    tier1.titleView.setTextColor(Color.parseColor("#757575"));
                }

                tier1.titleView.setText((String)group.get("groupTitle"));
            } catch (Exception e) {

            }
            return convertView;
        }

        /**
         * HIGHRISE gets the high-rise icon; LANDED and any other value get the landed icon.
         */
        private int getIconResource(String propertyType) {
            int defaultImage;
            if (propertyType.equals("HIGHRISE")) {
                defaultImage = R.drawable.icn_neighbourhood_highrise;
            } else if (propertyType.equals("LANDED")) {
                defaultImage = R.drawable.icn_neighbourhood_landed;
            } else {
                defaultImage = R.drawable.icn_neighbourhood_landed;
            }
            return defaultImage;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Children must be selectable, because ExpandableListView treats unselectable children as
         * disabled and then the child-click listeners would not fire.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Fetches neighbourhoods for adminArea, appends them as a group after recent visits and then
     * binds the whole expandable list. It is started from the recent-visit task's onPostExecute or
     * from a NEARBY retry.
     */
    private class GetNearbyNeighbourhoodTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, state;
        private GetNearbyNeighbourhoodTask self;

        GetNearbyNeighbourhoodTask(String action, String state) {
            this.action = action;
            this.state = state;
            self = this;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams.put("sAction", action);
            // The state name from the geocoder is sent as sState.
            requestParams.put("sState", state);
            responseMap = webService.invokeProjectService(requestParams);
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (requestSucceeded) {
                try {
                    dataArray = new JSONArray(responseMap.get("data").toString());
                    // Unlike recent visits, every returned row is kept.
                    for(int i=0; i < dataArray.length(); i++) {
                        JSONObject object = dataArray.getJSONObject(i);
                        companyId = object.getString("CompanyId");
                        companyName = object.getString("CompanyName");
                        companyArea = object.getString("CompanyArea");
                        propertyType = object.getString("PropertyType");
                        companyStatus = object.getString("CompanyStatus");
                        companyTotalUnit = object.getString("CompanyTotalUnit");
                        hasOwner = object.getString("hasOwner");
                        companyLogo = object.getString("CompanyLogo");

                        HashMap<String, Object> tier2 = new HashMap<>();
                        tier2.put("CompanyId", companyId);
                        tier2.put("CompanyName", companyName);
                        tier2.put("CompanyArea", companyArea);
                        tier2.put("PropertyType", propertyType);
                        tier2.put("CompanyStatus", companyStatus);
                        tier2.put("CompanyTotalUnit", companyTotalUnit);
                        tier2.put("hasOwner", hasOwner);
                        tier2.put("CompanyLogo", companyLogo);

                        nearbyResults.add(tier2);
                    }

                    // The nearby title is added after any recent group, so it shows second; with
                    // no rows no group is added.
                    if(dataArray.length() > 0) {
                        HashMap<String, Object> title = new HashMap<>();
                        String groupTitle = getResources().getString(R.string.txt_neighbourhoods_nearby);
                        title.put("groupTitle", groupTitle);
                        groupList.add(title);
                        childrenMap.put(groupTitle, nearbyResults);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("SearchNeighbourhoodFragmentNew", "Fail to catch json data. ");
                }
            } else {
                Log.e("SearchNeighbourhoodFragmentNew", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Closes the dialog that the recent-visit task left open.
            progressDialog.dismiss();
            CommonUtilities.isAdvertisementEnabled = true;
            CommonUtilities.cancelTaskTimer();
            if (isAdded()) {
                Log.d("SearchNeighbourhoodFragmentNew","listtier2: "+childrenMap);
                try {
                    // Either group, recent or nearby, makes the list visible; each group is
                    // expanded, and taps route the same way as in the other lists.
                    if (childrenMap.size() > 0) {
                        visitsListView.setVisibility(View.VISIBLE);
                        visitAdapter = new VisitNeighbourhoodAdapter(getActivity(), groupList, childrenMap);
                        visitsListView.setAdapter(visitAdapter);
                        visitsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                        for(int i = 0; i < groupList.size(); i++){
                            visitsListView.expandGroup(i);
                        }

                        visitsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                            }
                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                                // Hide keyboard
                                hideKeyboard(view);
                            }
                        });

                        visitsListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                            @Override
                            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                                String groupTitle = (String) groupList.get(groupPosition).get("groupTitle");
                                HashMap<String, Object> item = childrenMap.get(groupTitle).get(childPosition);

                                String companyId = (String) item.get("CompanyId");
                                String companyName = (String) item.get("CompanyName");
                                String propertyType = (String) item.get("PropertyType");
                                String hasOwner = (String) item.get("hasOwner");
                                int companyTotalUnit = (item.get("CompanyTotalUnit").toString().equals("null")) ? 0 : (Integer) Integer.parseInt(item.get("CompanyTotalUnit").toString());
                                String companyStatus = (String) item.get("CompanyStatus");

                                if (userCompanyId.equalsIgnoreCase(companyId)) {
                                    // open pop up message not able to visit own neighbourhood
                                    showOwnNeighbourhoodDialog();
                                } else {
                                    switch(companyStatus) {
                                        case "P":
                                            if (hasOwner.equalsIgnoreCase("Y")) {
                                                // Company Not ready but has owner starts buzz
                                                openNotReadyFragment("buzz", companyId, companyName, propertyType);
                                            } else if (hasOwner.equalsIgnoreCase("N")) {
                                                // Company Not ready but has no owner starts invite
                                                openNotReadyFragment("invite", companyId, companyName, propertyType);
                                            }
                                            break;
                                        case "N":
                                            if (hasOwner.equalsIgnoreCase("Y")) {
                                                // Company Not ready but has owner starts buzz
                                                openNotReadyFragment("buzz", companyId, companyName, propertyType);
                                            } else if (hasOwner.equalsIgnoreCase("N")) {
                                                // Company Not ready but has no owner starts invite
                                                openNotReadyFragment("invite", companyId, companyName, propertyType);
                                            }
                                            break;
                                        case "A":
                                            if (hasOwner.equalsIgnoreCase("Y")) {
                                                // Company ready for pre-registration or add visitor
                                                if (companyTotalUnit > 0) {
                                                    pendingFragment = new PreRegistration1FragmentNew();
                                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("FRAGMENT_FROM", "SearchNeighbourhoodFragmentNew");
                                                    bundle.putString("companyId", companyId);
                                                    bundle.putString("propertyType", propertyType);
                                                    bundle.putString("fragment_before",fragmentBefore);

                                                    pendingFragment.setArguments(bundle);
                                                    fragmentManager.beginTransaction()
                                                            .add(R.id.frame_container, pendingFragment)
                                                            .hide(SearchNeighbourhoodFragmentNew.this)
                                                            .addToBackStack("SearchNeighbourhoodFragmentNew")
                                                            .commit();
                                                } else {
                                                    // Company Not ready but has owner starts buzz
                                                    openNotReadyFragment("buzz", companyId, companyName, propertyType);
                                                }
                                            } else if (hasOwner.equalsIgnoreCase("N")) {
                                                // Company Not ready but has no owner starts invite
                                                openNotReadyFragment("invite", companyId, companyName, propertyType);
                                            }
                                            break;
                                    }
                                }
                                return true;
                            }
                        });
                    } else {
                        // Nothing in either group: the list hides, and the message appears only if
                        // recent visits came back empty or failed.
                        visitsListView.setVisibility(View.GONE);
                        if(noResultFlag) {
                            messageView.setVisibility(View.VISIBLE);
                            messageView.setText(getResources().getString(R.string.txt_desc_search_neighbourhood));
                        }
                    }
                } catch (Exception e) {
                    Log.e("SearchNeighbourhoodFragmentNew", "Error :" + e.getMessage());
                }
            }
        }

        @Override
        protected void onCancelled() {
            // A NEARBY retry reruns loadNearbyNeighbourhoods with the same adminArea.
            CommonUtilities.dismissProgressDialog();
            progressDialog.dismiss();
            showTimeoutDialog("NEARBY");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown only when no state is known; on the usual path it is still open
            // from the recent-visit task.
            if (TextUtils.isEmpty(adminArea)) {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
            CommonUtilities.startTaskTimeout(self);
        }
    }
}
