/*
 * Shows the signed-in user's favourite visitors in a list and sends an invitation for the one the
 * user taps, using the visit details passed in the fragment arguments. onCreate reads the session
 * and the arguments, and onCreateView wires the views and starts GetMyFavouriteListsTask. That
 * task's onPostExecute fills favouriteList, sets CustomFavListAdapter and installs the tap
 * handler, which goes through sendGuestInvitation to SendGuestInvitationTask. On success,
 * showInviteSuccessDialog offers sharing; the share result, or the dialog's exit image, clears the
 * back stack and opens the favourite listing or the calendar, depending on FRAGMENT_ROOT_FAV. Both
 * tasks write the shared response, success and responseData fields.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.FavouriteContactAddNewActivity;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;

// Sends an invitation to a visitor picked from the favourite list
public class FavouriteVisitorFromInviteListingFragment extends Fragment {
    /**
     * Request parameters reused by every GetMyFavouriteListsTask run; each run puts the same two
     * keys, so later runs overwrite the earlier values instead of adding new ones.
     */
    RequestParams request = new RequestParams();
    /**
     * Written by both tasks in doInBackground and read again in their onPostExecute; success
     * decides which branch each onPostExecute takes.
     */
    HashMap<String, Object> response;
    boolean success;
    JSONArray responseData;

    private SessionManager sessionManager;

    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String companyName = "";
    private String userType = "";
    private String accessLevel = "";
    private String fragmentFrom = "";
    /**
     * Only ever holds "first" in this class, so GetMyFavouriteListsTask shows and hides the inline
     * loading indicator instead of the progress dialog.
     */
    private String loadMode = "first";

    /**
     * Sent as sAction. GetMyFavouriteListsTask parses the reply's data only when its action is
     * this very listAction object.
     */
    private String listAction = "getMyFavouriteLists";
    private String inviteAction = "sendInvitationToVisitor2";

    private SwipeRefreshLayout     swipeRefresh;
    private RelativeLayout         noFavLayout;
    private TextView               tvNoFavContact;
    private Button                 addNowButton;
    private ListView               favouriteListView;

    private CustomFavListAdapter       favouriteAdapter;
    private ImageView                  toolbarIcon;

    private RelativeLayout closeLayout;

    private AVLoadingIndicatorView loadingIndicator;

    ArrayList<HashMap<String, Object>> favouriteList = new ArrayList<>();

    /**
     * Scratch values that the list parse loop overwrites record by record before copying them into
     * a row map; they do not hold the tapped visitor, which is read from the row instead.
     */
    private String visitorId;
    private String personalJson  = "";
    private String vehicleJson   = "";
    private String visitorName   = "";
    private String gender        = "";
    private String photo         = "";
    private String mobile        = "";
    private String email         = "";
    private String nationality   = "";
    private String identityType  = "";
    private String identityNo    = "";
    private String vehicleType   = "";
    private String vehicleNo     = "";
    private String vehicleColor  = "";
    private String withVehicle   = "N";
    private String invitationType= "";
    private String visitorList   = "";
    private String fragmentRootFav = "";

    /**
     * unitNo comes from the session; shareLink is set by SendGuestInvitationTask and later placed
     * into the share text; both feed the share template in showInviteSuccessDialog.
     */
    private String unitNo;
    private String qrCode;
    private String shareLink;

    /**
     * Visit details taken from the arguments and passed unchanged into every invitation;
     * arrivalDateTime is also parsed again for the share text.
     */
    private String visitType = "";
    private String visitPurpose = "";
    private String arrivalDateTime = "";
    private String departureDateTime = "";

    Boolean         isLoading     = false;

    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Holds the add-visitor dialog or the success dialog, whichever was created last; button
     * handlers and onActivityResult dismiss whatever it holds at that moment.
     */
    private AlertDialog dialog;
    /**
     * Request code for the share chooser. The add-contact screens use 10, so onActivityResult can
     * tell the two kinds of result apart.
     */
    private final int defaultRequestCode = 1;

    public FavouriteVisitorFromInviteListingFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requireLogin runs before the user details are read; the token read here is sent with
        // both the list request and the invitation request.
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token                = user.get("token");
        userId               = user.get("userid");
        companyId            = user.get("companyid");
        companyName          = user.get("companyname");
        userType             = user.get("usertype");
        unitNo               = user.get("unitno");

        // Each value is null when its key is absent from the arguments. FRAGMENT_ROOT_FAV alone
        // falls back to an empty string, which later sends the user to the calendar screen.
        // Without any arguments the fields keep their empty defaults.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            fragmentFrom              = bundle.getString("FRAGMENT_FROM");
            visitType                 = bundle.getString("visit_type");
            visitPurpose              = bundle.getString("visit_purpose");
            arrivalDateTime           = bundle.getString("arrival_datetime");
            departureDateTime         = bundle.getString("departure_datetime");
            invitationType            = bundle.getString("invitation_type");
            visitorList               = bundle.getString("visitor_list");

            if (bundle.containsKey("FRAGMENT_ROOT_FAV")){
                fragmentRootFav = bundle.getString("FRAGMENT_ROOT_FAV");
            } else {
                fragmentRootFav = "";
            }

            Log.d("FavouriteVisitorFromInviteListingFragment", "bundle: "+bundle);
        }

        // The comparison ignores case, so "owner" or "STAFF" also give ADMIN; any other user type
        // leaves accessLevel empty.
        boolean isOwner = userType.equalsIgnoreCase("Owner");
        boolean isStaff = userType.equalsIgnoreCase("Staff");
        if(isOwner || isStaff) accessLevel = "ADMIN";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View layout = inflater.inflate(R.layout.fragment_favourite_visitor_from_invite_listing, container, false);

        loadingIndicator     = layout.findViewById(R.id.loading_indicator);
        favouriteListView    = layout.findViewById(R.id.lv_favourite);
        swipeRefresh         = layout.findViewById(R.id.srl_refresh);
        noFavLayout          = layout.findViewById(R.id.rl_no_fav_list);
        tvNoFavContact       = layout.findViewById(R.id.tv_no_fav_contact);
        addNowButton         = layout.findViewById(R.id.btn_add_now);

        ImageButton toolbarBackButton = layout.findViewById(R.id.toolbar_back_btn);
        toolbarBackButton.setVisibility(View.VISIBLE);
        toolbarBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With entries on the back stack only the top one is popped. With none, the home
                // menu fragment replaces the container and this fragment is removed in the same
                // transaction.
                if(getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0 ){

                    getActivity().getSupportFragmentManager().popBackStack();

                } else {

                    Fragment fragment = new ResidenceHomeBottomMenuFragment();
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).remove(FavouriteVisitorFromInviteListingFragment.this).commit();

                    // To pop all the fragment in stack including the establish one
                    popBackStackTo(0);
                }
            }
        });

        // Set Toolbar Title
        TextView toolbarTitleText = layout.findViewById(R.id.toolbar_title);
        toolbarTitleText.setText(getResources().getString(R.string.txt_favourite_contact));

        toolbarIcon = layout.findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Runs the same network and device checks as loadFavouriteList, showing the
                // matching message when one fails.
                if (CommonUtilities.isNetworkAvailable(getActivity())) {

                    if (CommonUtilities.isDeviceCompatible()) {

                        // The spinner is switched off again at the end of this callback, right
                        // after the task starts, so progress during the reload comes from the
                        // task's own loader.
                        swipeRefresh.setRefreshing(true);

                        // The list is cleared before the reload starts; the loaded rows are put
                        // into it on the main thread once the load has finished.
                        favouriteList.clear();
                        if (favouriteAdapter != null) favouriteAdapter.notifyDataSetChanged();

                        new GetMyFavouriteListsTask(listAction, token).execute();
                        CommonUtilities.pendingLogout = false;

                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
                    }

                } else {
                    CommonUtilities.dismissProgressDialog();
                    String errorMsg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
                }

                swipeRefresh.setRefreshing(false);
            }
        });

        addNowButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showAddVisitorDialog();
            }
        });

        // The first load starts once the views exist, because GetMyFavouriteListsTask uses the
        // loading indicator, list and empty layout in its pre and post steps.
        loadFavouriteList();

        return layout;
    }

    // Pops the back stack down to and including the entry at the given index; the pop is queued,
    // so the caller still has its activity for the screen it opens next
    private void popBackStackTo(int indexTo) {

        FragmentManager fragmentManager =  getActivity().getSupportFragmentManager();

        // An empty stack is left alone, since there is no entry at any index to read. With index 0
        // every entry is removed, e.g. three entries all pop at once.
        if(fragmentManager.getBackStackEntryCount() > 0){
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(indexTo);
            int toFragmentId = entry .getId();
            fragmentManager.popBackStack(toFragmentId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

    }

    /**
     * Builds a three-option menu in the common dialog layout: add new, add from listing and import
     * from contact. Each option starts FavouriteContactAddNewActivity with its own actionCode,
     * 100, 200 or 300, and request code 10, whose OK result reloads the list.
     */
    private void showAddVisitorDialog(){

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(true);

        LinearLayout layout_root    = dialogView.findViewById(R.id.layout_root);

        LinearLayout.LayoutParams buttParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The inflated layout's own children are removed so that only the buttons and lines added
        // below are shown.
        layout_root.removeAllViewsInLayout();

        // 8 dp converted to pixels for the top and bottom padding, e.g. 16 px on a screen with
        // density 2.0, after rounding.
        int pixel = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,8,getResources().getDisplayMetrics()));
        layout_root.setPadding(0, pixel, 0, pixel);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
        }


        TextView vLine1 = new TextView(getContext());
        vLine1.setBackgroundColor(getResources().getColor(R.color.txt_subtitle_black_color));
        vLine1.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        // One-pixel-tall text views act as divider lines between the buttons.
        vLine1.setHeight(1);

        TextView vLine2 = new TextView(getContext());
        vLine2.setBackgroundColor(getResources().getColor(R.color.txt_subtitle_black_color));
        vLine2.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        vLine2.setHeight(1);

        Button addNewButt = new Button(getContext());
        addNewButt.setText(getResources().getString(R.string.txt_add_new));
        addNewButt.setAllCaps(false);
        addNewButt.setTextColor(getResources().getColor(R.color.light_blue));
        addNewButt.setBackgroundColor(Color.WHITE);

        layout_root.addView(addNewButt, buttParams);

        layout_root.addView(vLine1);

        Button importFavouriteButton = new Button(getContext());
        importFavouriteButton.setText(getResources().getString(R.string.txt_add_visitor_from_listing));
        importFavouriteButton.setAllCaps(false);
        importFavouriteButton.setTextColor(getResources().getColor(R.color.light_blue));
        importFavouriteButton.setBackgroundColor(Color.WHITE);

        layout_root.addView(importFavouriteButton, buttParams);

        layout_root.addView(vLine2);

        Button importContactButton = new Button(getContext());
        importContactButton.setText(getResources().getString(R.string.txt_import_from_contact));
        importContactButton.setTextColor(getResources().getColor(R.color.light_blue));
        importContactButton.setAllCaps(false);
        importContactButton.setBackgroundColor(Color.WHITE);

        layout_root.addView(importContactButton, buttParams);

        // The handlers read the dialog field, which is assigned before show, so it is set by the
        // time any button can be clicked.
        addNewButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                Intent intent = new Intent(getActivity(), FavouriteContactAddNewActivity.class);
                intent.putExtra("actionCode", 100);

                startActivityForResult(intent, 10);
            }
        });

        importFavouriteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(),FavouriteContactAddNewActivity.class);
                intent.putExtra("actionCode", 200);

                startActivityForResult(intent, 10);
                dialog.dismiss();
            }
        });

        importContactButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(),FavouriteContactAddNewActivity.class);
                intent.putExtra("actionCode", 300);

                startActivityForResult(intent, 10);

                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Starts GetMyFavouriteListsTask only when the network is available and the device check
     * passes. Otherwise any progress dialog is dismissed and a message names the check that
     * failed. Called when the view is created and after an add-contact screen returns OK.
     */
    public void loadFavouriteList(){

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isDeviceCompatible()) {

                new GetMyFavouriteListsTask(listAction, token).execute();
                // pendingLogout is cleared each time a request is actually started.
                CommonUtilities.pendingLogout = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
        }
    }

    /**
     * Uses the same checks as loadFavouriteList, then hands all twenty values to
     * SendGuestInvitationTask in the same order. Every parameter is a String, so the order must
     * match the task's constructor or values land in the wrong request keys.
     */
    public void sendGuestInvitation(String sAction, String sToken, String sPlatform, String sVisitType, String sVisitPurpose, String sVisitDateTime, String sDepartDateTime, String sName,
                                String sMobile, String sGender, String sNationality, String sIdentityType, String sIdentityNo, String sCheckinType, String sTotalVisitor,
                                String sWithVehicle, String sVehicleType, String sVehicleNo, String sVehicleColor, String sPhotoPath){

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isDeviceCompatible()) {

                new SendGuestInvitationTask(sAction, sToken, sPlatform, sVisitType, sVisitPurpose, sVisitDateTime, sDepartDateTime, sName, sMobile,
                        sGender, sNationality, sIdentityType, sIdentityNo, sCheckinType, sTotalVisitor, sWithVehicle,
                        sVehicleType, sVehicleNo, sVehicleColor, sPhotoPath).execute();
                CommonUtilities.pendingLogout = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
        }
    }

    /**
     * Loads the favourite list. doInBackground sends the request and turns each record into a row
     * map in loadedList; onPostExecute, on the main thread, moves those rows into favouriteList
     * and sets up the adapter. Keeping the rows apart until then means the list the adapter reads
     * changes only on the main thread.
     */
    public class GetMyFavouriteListsTask  extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final ArrayList<HashMap<String, Object>> loadedList = new ArrayList<>();

        // Constructor
        GetMyFavouriteListsTask(String getAction, String getToken) {
            action = getAction;
            token  = getToken;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The request object is a field; SendGuestInvitationTask builds its own request, so
            // its keys, such as sRequestType or the photo file, are not added to this one.
            request.put("sAction", action);
            request.put("sToken", token);

            response = webService.invokeProjectService(request);

            // parseBoolean is true only for the text "true" in any letter case, so any other reply
            // value counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {

                try {

                    // Compared by reference; both places that create this task pass the listAction
                    // field itself, so the branch runs for them.
                    if ( action == listAction) {

                        // data is the text of a JSON array of records, each with id, PERSONAL and
                        // VEHICLE. PERSONAL and VEHICLE are themselves JSON object texts, parsed
                        // below.
                        responseData = new JSONArray(response.get("data").toString());

                        for (int i = 0; i < responseData.length(); ++i) {
                            JSONObject rec = responseData.getJSONObject(i);

                            // Values that come back empty are not overwritten, so a record with an
                            // empty id or PERSONAL keeps the value from the previous record in the
                            // loop.
                            if(!rec.getString("id").equalsIgnoreCase("")) visitorId         = rec.getString("id");
                            if(!rec.getString("PERSONAL").equalsIgnoreCase("")) personalJson    = rec.getString("PERSONAL");
                            vehicleJson     = rec.getString("VEHICLE");

                            if(!personalJson.equalsIgnoreCase("")){
                                // A key missing from PERSONAL or VEHICLE throws JSONException,
                                // which ends the loop. Rows added before it stay in loadedList,
                                // and since success is still true, those rows are shown.
                                JSONObject contactData = new JSONObject(personalJson);

                                visitorName  = contactData.getString("name");
                                gender       = contactData.getString("gender");
                                photo        = contactData.getString("photo");
                                mobile       = contactData.getString("mobile");
                                email        = contactData.getString("email");
                                nationality  = contactData.getString("nationality");
                                identityType = contactData.getString("identityType");
                                identityNo   = contactData.getString("identityNo");
                            }

                            // withVehicle is "Y" only for a record with a vehicle; a record
                            // without one gets "N" and empty vehicle fields.
                            if(!vehicleJson.equalsIgnoreCase("")){
                                JSONObject vehicleData = new JSONObject(vehicleJson);

                                withVehicle = "Y";
                                vehicleType = vehicleData.getString("vehicleType");
                                vehicleNo = vehicleData.getString("vehicleNo");
                                vehicleColor = vehicleData.getString("vehicleColor");
                            } else {
                                withVehicle = "N";
                                vehicleType = "";
                                vehicleNo = "";
                                vehicleColor = "";
                            }

                            // Each row gets its own copy of the current scratch values. The tap
                            // handler reads every key except id and email.
                            HashMap<String, Object> row = new HashMap<String, Object>();

                            row.put("id", visitorId);
                            row.put("name", visitorName);
                            row.put("gender", gender);
                            row.put("photo", photo);
                            row.put("mobile", mobile);
                            row.put("email", email);
                            row.put("nationality", nationality);
                            row.put("identityType", identityType);
                            row.put("identityNo", identityNo);
                            row.put("vehicleType", vehicleType);
                            row.put("vehicleNo", vehicleNo);
                            row.put("vehicleColor", vehicleColor);
                            row.put("withVehicle", withVehicle);

                            loadedList.add(row);
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("FavouriteVisitorFromInviteListingFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("FavouriteVisitorFromInviteListingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The indicator is hidden before the isAdded check, so it is removed even when the
            // fragment has been detached in the meantime.
            if (loadMode.equalsIgnoreCase("first"))   CommonUtilities.hideLoader(loadingIndicator);
            else                                      CommonUtilities.dismissProgressDialog();

            if (isAdded()) {

                if (success) {

                    // Rows are swapped in here, replacing whatever the list held, including rows
                    // from a previous load.
                    favouriteList.clear();
                    favouriteList.addAll(loadedList);

                    swipeRefresh.setVisibility(View.VISIBLE);
                    noFavLayout.setVisibility(View.GONE);

                    try {

                        if (getActivity() != null) {

                            // A new adapter over favouriteList is made on each load. The empty
                            // from and to arrays leave all binding to
                            // CustomFavListAdapter.getView.
                            favouriteAdapter = new CustomFavListAdapter(getActivity(), favouriteList, R.layout.list_single_favourite_contact_item, new String[] {}, new int[] {});

                            favouriteListView.setAdapter(favouriteAdapter);

                            favouriteListView.setTextFilterEnabled(true);

                            favouriteAdapter.notifyDataSetChanged();

                            // A tap sends an invitation for that row with fixed values: platform
                            // ANDROID, check-in type INDIVIDUAL and one visitor in total. The
                            // row's photo value is passed as the photo path.
                            favouriteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                    try{

                                        HashMap item = (HashMap) favouriteAdapter.getItem(position);
                                        String thisVisitorName = (String) item.get("name");
                                        String thisGender = (String) item.get("gender");
                                        String thisPhoto = (String) item.get("photo");
                                        String thisMobile = (String) item.get("mobile");
                                        String thisNationality = (String) item.get("nationality");
                                        String thisIdentityType = (String) item.get("identityType");
                                        String thisIdentityNo = (String) item.get("identityNo");
                                        String thisVehicleType = (String) item.get("vehicleType");
                                        String thisVehicleNo = (String) item.get("vehicleNo");
                                        String thisVehicleColor = (String) item.get("vehicleColor");
                                        String thisWithVehicle = (String) item.get("withVehicle");

                                        sendGuestInvitation(inviteAction, FavouriteVisitorFromInviteListingFragment.this.token, "ANDROID", visitType, visitPurpose, arrivalDateTime, departureDateTime, thisVisitorName, thisMobile,
                                                thisGender, thisNationality, thisIdentityType, thisIdentityNo, "INDIVIDUAL", "1", thisWithVehicle, thisVehicleType, thisVehicleNo,
                                                thisVehicleColor, thisPhoto);

                                    } catch (IndexOutOfBoundsException e) {
                                        Log.e("FavouriteVisitorFromInviteListingFragment", "Index out of bound Error :"+e.getMessage());
                                    }
                                }
                            });
                        }

                    } catch (Exception e) {
                        Log.e("FavouriteVisitorFromInviteListingFragment", "Error :"+e.getMessage());
                    }


                    // isLoading is set back to false only on a successful load.
                    isLoading = false;
                } else {
                    // A failed load hides the list and shows the empty-list layout with its add
                    // button, through which contacts can be added and the list reloaded.
                    swipeRefresh.setVisibility(View.GONE);
                    noFavLayout.setVisibility(View.VISIBLE);
                }

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // This indicator stays visible until onPostExecute hides it, even if the fragment is
            // no longer attached.
            if(loadMode.equalsIgnoreCase("first"))  CommonUtilities.showLoader(loadingIndicator);
            else                                    CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Renders each favourite row with name, mobile and photo, falling back to a gender-based
     * default picture. Its data is the same favouriteList the fragment fills, so changes to that
     * list followed by notifyDataSetChanged redraw the rows.
     */
    public class CustomFavListAdapter extends SimpleAdapter {

        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();

        public LayoutInflater inflater=null;

        /**
         * Progress bars indexed by row position, filled in getView as rows are bound.
         */
        private ArrayList<ProgressBar> progressBars = new ArrayList<>();
        private ImageLoader imageLoader = ImageLoader.getInstance();
        private Context context;

        public CustomFavListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
        {
            super(context, data, resource, from, to);

            this.context       = context;
            // The cast keeps the very list that was passed in, so items follows favouriteList as
            // it changes; its size bounds the progress bar list in getView.
            items              = (ArrayList) data;
            inflater           = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            try {

                ViewHolder holder;

                // A new row view gets a ViewHolder stored as its tag, so a reused view skips the
                // findViewById calls.
                if (convertView == null) {

                    convertView = inflater.inflate(R.layout.list_single_favourite_contact_item, null);

                    holder = new ViewHolder();

                    holder.mobileView = convertView.findViewById(R.id.tv_mobile);
                    holder.nameView   = convertView.findViewById(R.id.tv_name);
                    holder.photoView  = convertView.findViewById(R.id.iv_photo);
                    holder.photoProgress = convertView.findViewById(R.id.pb_photo);
                    holder.swipeLayout = convertView.findViewById(R.id.sl_reveal);

                    convertView.setTag(holder);

                    // Remember each new row's progress bar by position.
                    holder.photoView.setTag(position);
                    while (progressBars.size() <= position) progressBars.add(null);
                    // Padding with nulls makes the index exist, e.g. an empty list at position 3
                    // gets four slots, and slot 3 then takes this bar.
                    progressBars.set(position, holder.photoProgress);

                } else {
                    holder = (ViewHolder) convertView.getTag();

                    // A reused view appends its bar only when the list has exactly position
                    // entries and fewer than the row count, e.g. size 4, position 4 and 10 rows
                    // appends at index 4; otherwise the list stays as it is.
                    if(progressBars.size() < items.size() && progressBars.size() == position){ // Remember each row's progress bar by position
                        progressBars.add(position, holder.photoProgress);
                    }
                }

                // The drag edge would reveal bottom_wrapper from the right, but swiping is
                // switched off further down, so rows cannot be opened by hand.
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, convertView.findViewById(R.id.bottom_wrapper));

                // This listener only logs each stage of a swipe.
                holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override
                    public void onStartOpen(SwipeLayout layout) {
                        Log.d("FavouriteVisitorFromInviteListingFragment", "onStartOpen");
                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                        Log.d("FavouriteVisitorFromInviteListingFragment", "onHandRelease");
                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {
                        Log.d("FavouriteVisitorFromInviteListingFragment", "onStartClose");
                    }

                    @Override
                    public void onOpen(SwipeLayout layout) {
                        Log.d("FavouriteVisitorFromInviteListingFragment", "onOpen");
                    }

                    @Override
                    public void onClose(SwipeLayout layout) {
                        Log.d("FavouriteVisitorFromInviteListingFragment", "onClose");
                    }

                    @Override
                    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                        Log.d("FavouriteVisitorFromInviteListingFragment", "onUpdate");
                    }
                });

                holder.swipeLayout.setSwipeEnabled(false);

                // getItem returns the row map built by GetMyFavouriteListsTask. Only name, mobile,
                // photo and gender are used for display.
                HashMap item = (HashMap) getItem(position);
                String thisVisitorId = (String) item.get("id");
                String thisVisitorName = (String) item.get("name");
                String thisGender = (String) item.get("gender");
                String thisPhoto = (String) item.get("photo");
                String thisMobile = (String) item.get("mobile");
                String thisEmail = (String) item.get("email");
                String thisNationality = (String) item.get("nationality");
                String thisIdentityType = (String) item.get("identityType");
                String thisIdentityNo = (String) item.get("identityNo");
                String thisVehicleType = (String) item.get("vehicleType");
                String thisVehicleNo = (String) item.get("vehicleNo");
                String thisVehicleColor = (String) item.get("vehicleColor");

                holder.nameView.setText(CommonUtilities.encodeSecureValue(thisVisitorName));
                holder.mobileView.setText(CommonUtilities.encodeSecureValue(thisMobile));

                // An empty photo or the text "null" uses a default picture: female for "F" in any
                // case, male for "M" and for any other value.
                if (thisPhoto.equalsIgnoreCase(null) || thisPhoto.equalsIgnoreCase("null") || thisPhoto.equalsIgnoreCase("")){

                    if(thisGender.equalsIgnoreCase("M"))        holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                    else if(thisGender.equalsIgnoreCase("F"))   holder.photoView.setImageResource(R.drawable.default_photo_female_visitor);
                    else                                        holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                } else {

                    // displayImage may still be loading when it returns, so the view can be empty
                    // right after the call; the gender default then fills it until the image
                    // arrives.
                    this.imageLoader.displayImage(thisPhoto, holder.photoView);

                    if (holder.photoView.getDrawable() == null) {

                        if (thisGender.equalsIgnoreCase("M"))
                            holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                        else if (thisGender.equalsIgnoreCase("F"))
                            holder.photoView.setImageResource(R.drawable.default_photo_female_visitor);
                        else holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                    }
                }

                final ViewHolder currentHolder = holder;

                // One second after binding, the photo is shown and its progress bar hidden,
                // whether or not the image has finished loading.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        currentHolder.photoView.setVisibility(View.VISIBLE);
                        currentHolder.photoProgress.setVisibility(View.GONE);
                    }
                }, 1000);

            } catch (Exception e){
                // Any error while binding is logged, and the row view is returned in whatever
                // state it reached.
                Log.e("FavouriteVisitorFromInviteListingFragment", "Error :"+e.getMessage());
            }

            return convertView;
        }

        private class ViewHolder {
            TextView      nameView;
            TextView      mobileView;
            ImageView     photoView;
            ProgressBar   photoProgress;
            SwipeLayout   swipeLayout;
        }
    }

    /**
     * Posts one invitation built from the constructor values, attaching the visitor photo as a
     * file when a path is given, and reads the QR code and share link from the first record of the
     * reply. On success onPostExecute opens the success dialog; on failure the progress dialog is
     * closed and nothing more is shown.
     */
    private class SendGuestInvitationTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String platform;
        private final String visitType;
        private final String visitPurpose;
        private final String visitDateTime;
        private final String departDateTime;
        private final String name;
        private final String mobile;
        private final String gender;
        private final String nationality;
        private final String identityType;
        private final String identityNo;
        private final String checkinType;
        private final String totalVisitor;
        private final String withVehicle;
        private final String vehicleType;
        private final String vehicleNo;
        private final String vehicleColor;
        private final String photoPath;

        // Constructor
        SendGuestInvitationTask(String sAction, String sToken, String sPlatform, String sVisitType, String sVisitPurpose, String sVisitDateTime, String sDepartDateTime, String sName,
                                String sMobile, String sGender, String sNationality, String sIdentityType, String sIdentityNo, String sCheckinType, String sTotalVisitor,
                                String sWithVehicle, String sVehicleType, String sVehicleNo, String sVehicleColor, String sPhotoPath) {

            action               = sAction;
            token                = sToken;
            platform             = sPlatform;
            visitType            = sVisitType;
            visitPurpose         = sVisitPurpose;
            visitDateTime        = sVisitDateTime;
            departDateTime       = sDepartDateTime;
            name                 = sName;
            mobile               = sMobile;
            gender               = sGender;
            nationality          = sNationality;
            identityType         = sIdentityType;
            identityNo           = sIdentityNo;
            checkinType          = sCheckinType;
            totalVisitor         = sTotalVisitor;
            withVehicle          = sWithVehicle;
            vehicleType          = sVehicleType;
            vehicleNo            = sVehicleNo;
            vehicleColor         = sVehicleColor;
            photoPath            = sPhotoPath;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // A fresh request for each invitation, separate from the field used for list loads.
            RequestParams request = new RequestParams();

            request.put("sRequestType", "POST");

            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sPlatform", platform);
            request.put("sVisitType", visitType);
            request.put("sVisitPurpose", visitPurpose);
            request.put("sVisitDateTime", visitDateTime);
            request.put("sDepartDateTime", departDateTime);
            request.put("sName", name);
            request.put("sMobile", mobile);
            request.put("sGender", gender);
            request.put("sNationality", nationality);
            request.put("sIdentityType", identityType);
            request.put("sIdentityNo", identityNo);
            request.put("sCheckinType", checkinType);
            request.put("sTotalVisitor", totalVisitor);
            request.put("sWithVehicle", withVehicle);
            request.put("sVehicleType", vehicleType);
            request.put("sVehicleNo", vehicleNo);
            request.put("sVehicleColor", vehicleColor);

            // An empty path sends no file. A path naming no existing file is logged, and the
            // request goes on without the photo.
            if(!photoPath.equals("")){
                try {
                    request.put("myVisitor1", new File(photoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            response = webService.invokeProjectService(request);

            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {

                try {

                    // Only the first record is read. An empty array throws JSONException, which is
                    // logged, leaving qrCode and shareLink as they were while success stays true.
                    responseData = new JSONArray(response.get("data").toString());

                    JSONObject rec = responseData.getJSONObject(0);

                    qrCode = rec.getString("qrcode");
                    shareLink = rec.getString("sharelink");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("FavouriteVisitorFromInviteListingFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("FavouriteVisitorFromInviteListingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            if (isAdded()) {

                if (success) {

                    try {
                        // Building the dialog is wrapped so that an error is logged rather than
                        // thrown from this main-thread callback.
                        showInviteSuccessDialog(name, photoPath, gender, identityNo, vehicleNo, totalVisitor);
                    } catch (Exception e) {
                        Log.e("FavouriteVisitorFromInviteListingFragment", e.getMessage());
                    }

                }
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Shows a success dialog that the back button cannot close, with two ways on. The OK button,
     * labelled invite, builds the share text and opens the share chooser; the exit image closes
     * the dialog and leaves for the listing or calendar screen. Of the parameters, only sName is
     * used, in the share text.
     */
    private void showInviteSuccessDialog(String sName, String sPhotoPath, String sGender, String sIdentityNo, String sVehicleNo, String sTotalVisitor){

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_close_button, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout layout_root   = dialogView.findViewById(R.id.layout_root);

        // Kept in a field so that onActivityResult can show this close area when the share chooser
        // returns without RESULT_OK.
        closeLayout = dialogView.findViewById(R.id.rl_close);
        ImageView exitImage = dialogView.findViewById(R.id.img_exit2);

        Button okButton   = dialogView.findViewById(R.id.btn_ok);
        TextView msgText      = dialogView.findViewById(R.id.tv_msg);
        ImageView iconPic     = dialogView.findViewById(R.id.img_icon);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {

            okButton.setAllCaps(false);
            okButton.setText(getResources().getString(R.string.txt_invite));

            msgText.setText(getResources().getString(R.string.txt_success_invitation_share_qr2));
            iconPic.setImageResource(R.drawable.dialog_icon_thick);

        } catch(Exception e) {
            Log.e("FavouriteVisitorFromInviteListingFragment", ""+e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        exitImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // FRAGMENT_ROOT_FAV of "FavouriteVisitor", in any case, returns to the favourite
                // listing; anything else, including the empty default, goes to the calendar. In
                // both branches the back stack is cleared before the new screen replaces the
                // container.
                if (fragmentRootFav.equalsIgnoreCase("FavouriteVisitor")){
                    Fragment fragment = null;

                    popBackStackTo(0);

                    fragment = new FavouriteVisitorListingFragment();

                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "FavouriteVisitorFromInviteListingFragment");
                    fragment.setArguments(bundle);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
                } else {
                    Fragment fragment = null;

                    popBackStackTo(0);

                    fragment = new MyCalendarFragment();

                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "FavouriteVisitorFromInviteListingFragment");
                    fragment.setArguments(bundle);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String arriveDate = "";
                String arriveTime = "";

                // arrivalDateTime must match "dd-MMM-yyyy, hh:mm a" with English month names. It
                // is split into a date in "dd MMM yyyy" and a time in "hh:mm a". If parsing fails,
                // both parts stay empty and the placeholder becomes just ", ".
                SimpleDateFormat dateChangeFormat = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                SimpleDateFormat firstFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                SimpleDateFormat secondFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

                try {
                    Date newDate = dateChangeFormat.parse(arrivalDateTime);

                    arriveDate = firstFormat.format(newDate);
                    arriveTime = secondFormat.format(newDate);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The template's placeholders are replaced by the visitor name, the session's unit
                // number and company name, the arrival date and time, and the share link returned
                // with the invitation.
                String shareTextUrl = getResources().getString(R.string.txt_share_text_url);
                shareTextUrl = shareTextUrl.replace("[visitor name]", sName);
                shareTextUrl = shareTextUrl.replace("[unit no., street name]", unitNo);
                shareTextUrl = shareTextUrl.replace("[neighbourhood name]", companyName);
                shareTextUrl = shareTextUrl.replace("[arrival date, arrival time]", arriveDate + ", " + arriveTime);
                shareTextUrl = shareTextUrl.replace("[formlink]", shareLink);

                shareText(shareTextUrl);
            }
        });
    }

    // Opens the share chooser with the given text
    private void shareText(String shareLinkResult){

        try {

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_share_link));
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareLinkResult);
            // Started for a result with defaultRequestCode, so the chooser's return reaches the
            // navigation branch of onActivityResult.
            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.txt_share_link)), defaultRequestCode);

        } catch (ActivityNotFoundException e) {
            Log.d("FavouriteVisitorFromInviteListingFragment", "Activity Not found: "+e.getMessage());
        }
    }

    // Handles results from the add-contact screen and the share chooser
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == Activity.RESULT_OK)
        {

            // Code 10 belongs to all three add-contact buttons. The reload replaces the rows
            // already shown.
            if(requestCode == 10){
                // Request code 10 comes only from the add-visitor menu, so an OK from any of its
                // three options reloads the list.
                loadFavouriteList();

            } else if(requestCode == defaultRequestCode){

                dialog.dismiss();

                // Uses the same routing as the success dialog's exit image: the back stack is
                // cleared, then the favourite listing opens when FRAGMENT_ROOT_FAV is
                // "FavouriteVisitor" and the calendar otherwise.
                boolean result = fragmentRootFav.equalsIgnoreCase("FavouriteVisitor");

                Bundle bundle;

                Fragment fragment;

                popBackStackTo(0);

                if (result){

                    fragment = new FavouriteVisitorListingFragment();

                    bundle = new Bundle();
                } else {

                    fragment = new MyCalendarFragment();

                    bundle = new Bundle();
                }

                bundle.putString("FRAGMENT_FROM", "FavouriteVisitorFromInviteListingFragment");
                fragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
            }

        }
        else if (requestCode == defaultRequestCode)
        {
            // A chooser closed without RESULT_OK shows the close area found in
            // showInviteSuccessDialog, which must have run first because closeLayout is set only
            // there.
            closeLayout.setVisibility(View.VISIBLE);
        }

    }
}
