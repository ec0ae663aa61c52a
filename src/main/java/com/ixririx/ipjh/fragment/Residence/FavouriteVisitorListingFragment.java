/*
 * Shows the signed-in user's favourite visitors as a swipeable list fetched from the project web
 * service, and lets the user add, open or delete entries. onCreate reads the session token and
 * arguments; onCreateView binds the views, and setListeners starts the first fetch through
 * loadFavouriteList, which runs GetMyFavouriteListsTask. That task's onPostExecute copies the
 * parsed rows into favouriteList and installs a fresh CustomFavListAdapter. Swiping a row reveals
 * a trash button that leads through showDeleteConfirmDialog and deleteFavourite to
 * DeleteMyFavouriteListTask, which on success clears the list and fetches it again. Both tasks
 * write into the same fragment fields requestParams, response and success, and adding goes through
 * showAddOptionsDialog to FavouriteContactAddNewActivity with request code 10, after which
 * onActivityResult refetches.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.FavouriteContactAddNewActivity;
import com.ixririx.ipjh.fragment.MoreUserMenuFragment;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;
import com.wang.avi.AVLoadingIndicatorView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one list, favouriteList, that every adapter created here displays. All network work goes
 * through the two inner AsyncTasks, whose callbacks run on the main thread and touch this
 * fragment's views only while isAdded() is true.
 */
public class FavouriteVisitorListingFragment extends Fragment {

    //layout
    private AVLoadingIndicatorView loadingIndicator;
    private ListView favouriteListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout noFavouriteLayout;
    /**
     * Replaced with a new instance after each successful fetch; DeleteMyFavouriteListTask calls
     * notifyDataSetChanged on whichever instance is current at that moment.
     */
    private CustomFavListAdapter favListAdapter;
    private TextView noFavouriteText;
    private ImageView toolbarIcon;
    private Button addNowButton;

    //session manager
    private SessionManager sessionManager;

    //shared preference
    private SharedPreferences permissionPrefs;

    //string
    private String getListAction = "getMyFavouriteLists";
    /**
     * Sent as sAction by deleteFavourite to remove one entry on the server.
     */
    private String deleteAction = "deleteMyFavouriteList";
    /**
     * Filled from SessionManager in onCreate and sent as sToken with every request.
     */
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    /**
     * Set to "ADMIN" in onCreate for Owner or Staff users; any other user type leaves it empty.
     */
    private String accessLevel = "";
    /**
     * Read from the FRAGMENT_ROOT_FAV argument only when that key is present; otherwise it keeps
     * its empty default.
     */
    private String rootFav = "";
    /**
     * Scratch fields reused by GetMyFavouriteListsTask while it parses each item; after a fetch
     * they hold the values of the last item parsed.
     */
    private String visitorName = "";
    private String visitorGender = "";
    private String visitorPhoto = "";
    private String visitorMobile = "";
    private String visitorEmail = "";
    private String visitorNationality = "";
    private String identityType = "";
    private String identityNo = "";
    private String vehicleType = "";
    private String vehicleNo = "";
    private String vehicleColor = "";
    private String favId;
    private String personalJson;
    private String vehicleJson;
    /**
     * Taken from the FRAGMENT_FROM argument and passed on to the detail screen as
     * FRAGMENT_FROM_ROOT.
     */
    private String fragmentFrom="";

    //web service
    RequestParams requestParams = new RequestParams();
    /**
     * Shared by both tasks: each doInBackground puts its keys into the same requestParams and
     * stores the reply and its success flag here, and each onPostExecute reads whatever success
     * the most recent doInBackground stored.
     */
    HashMap<String, Object> response;
    boolean success = false;
    JSONArray favouriteArray;

    //loader
    private String loadMode = "first";

    //array
    String[] permissions = new String[]{Manifest.permission.READ_CONTACTS};
    private boolean listReset = false;
    AlertDialog deleteDialog, addOptionsDialog;
    /**
     * Backing list for the adapter. The adapter keeps a reference to this same ArrayList, so
     * clearing or refilling it here changes what the ListView shows once notifyDataSetChanged is
     * called.
     */
    ArrayList<HashMap<String, Object>> favouriteList = new ArrayList<HashMap<String, Object>>();

    //declare
    Boolean loadingFlag = false;

    //image loader
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Caches in memory and on disk and honours EXIF orientation; used for every row photo loaded
     * in getView.
     */
    DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();

    boolean needsReload = false;

    /**
     * Pops every back-stack entry, from the first one inclusive, leaving the stack empty; with no
     * entries it does nothing. FragmentManager runs the pop asynchronously rather than
     * immediately.
     */
    private void popBackStackToFirst(){
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if(fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = fragmentManager.getBackStackEntryAt(0);
            fragmentManager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Builds the add-choices dialog in code instead of using the layout's own children: the
     * dialog_common root is emptied, then three full-width buttons separated by 1-pixel dividers
     * are added.
     */
    private void showAddOptionsDialog(){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        builder.setCancelable(true);

        final LinearLayout layoutRoot = (LinearLayout) v.findViewById(R.id.layout_root);

        final LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        layoutRoot.removeAllViewsInLayout();

        // Converts 8 dp to pixels for the current screen; at a density of 2.0 this gives 16 px of
        // top and bottom padding.
        int paddingInDp = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        layoutRoot.setPadding(0, paddingInDp, 0, paddingInDp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //code for API version 21 or new.
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
        }

        TextView divider = new TextView(getContext());
        divider.setBackgroundColor(getResources().getColor(R.color.txt_subtitle_black_color));
        divider.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        divider.setHeight(1);

        TextView dividerTop = new TextView(getContext());
        dividerTop.setBackgroundColor(getResources().getColor(R.color.txt_subtitle_black_color));
        dividerTop.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        dividerTop.setHeight(1);

        Button btnAddNew = new Button(getContext());
        btnAddNew.setText(getResources().getString(R.string.txt_add_new));
        btnAddNew.setTextColor(getResources().getColor(R.color.light_blue));
        btnAddNew.setAllCaps(false);
        btnAddNew.setBackgroundColor(Color.WHITE);

        layoutRoot.addView(btnAddNew, buttonLayoutParams);
        layoutRoot.addView(dividerTop);

        Button btnAddVisitor = new Button(getContext());
        btnAddVisitor.setText(getResources().getString(R.string.txt_add_visitor_from_listing));
        btnAddVisitor.setTextColor(getResources().getColor(R.color.light_blue));
        btnAddVisitor.setAllCaps(false);
        btnAddVisitor.setBackgroundColor(Color.WHITE);

        layoutRoot.addView(btnAddVisitor, buttonLayoutParams);

        layoutRoot.addView(divider);

        Button btnImport= new Button(getContext());
        btnImport.setText(getResources().getString(R.string.txt_import_from_contact));
        btnImport.setTextColor(getResources().getColor(R.color.light_blue));
        btnImport.setAllCaps(false);
        btnImport.setBackgroundColor(Color.WHITE);

        layoutRoot.addView(btnImport, buttonLayoutParams);

        // All three buttons open FavouriteContactAddNewActivity with request code 10 and differ
        // only in actionCode (100, 200 or 300, one per button); onActivityResult reloads the list
        // when code 10 returns RESULT_OK.
        btnAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FavouriteContactAddNewActivity.class);
                intent.putExtra("actionCode",100);
                startActivityForResult(intent, 10);
                // addOptionsDialog is read at click time, after builder.create() below has
                // assigned it and the dialog has been shown.
                addOptionsDialog.dismiss();
            }
        });

        btnAddVisitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FavouriteContactAddNewActivity.class);
                intent.putExtra("actionCode",200);
                startActivityForResult(intent, 10);
                addOptionsDialog.dismiss();
            }
        });

        btnImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FavouriteContactAddNewActivity.class);
                intent.putExtra("actionCode",300);
                startActivityForResult(intent, 10);
                addOptionsDialog.dismiss();
            }
        });

        addOptionsDialog = builder.create();
        addOptionsDialog.setCanceledOnTouchOutside(true);
        // The transparent window background leaves only the layout's own background visible around
        // the buttons.
        addOptionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        addOptionsDialog.show();
    }

    /**
     * Asks for confirmation before deleting the entry with favouriteId. The dialog is not
     * cancelable, so back presses and outside touches don't close it; only its two buttons do.
     */
    private void showDeleteConfirmDialog(final String favouriteId){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dialog_common_two_button, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        builder.setCancelable(false);

        final LinearLayout layoutRoot = (LinearLayout) v.findViewById(R.id.layout_root);
        final Button btnPositive = (Button) v.findViewById(R.id.btn_positive);
        final Button btnNegative = (Button) v.findViewById(R.id.btn_negative);
        final TextView tvMsg = (TextView) v.findViewById(R.id.tv_msg);
        final ImageView imgIcon = (ImageView) v.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //code for API version 21 or new.
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnPositive.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnNegative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        // Failures while setting the texts and icon are logged, and the dialog is still shown with
        // whatever the layout holds.
        try{
            btnPositive.setText(getResources().getString(R.string.txt_action_yes));
            btnNegative.setText(getResources().getString(R.string.txt_action_cancel));

            //imgIcon
            imgIcon.setImageResource(R.drawable.icon_alert);
            tvMsg.setText(getResources().getString(R.string.txt_confirm_delete_fav_msg));
        }catch (Exception e){
            Log.e("FavouriteVisitorListingFragment", ""+e.getMessage());
        }

        deleteDialog = builder.create();
        deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        deleteDialog.show();

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete runs asynchronously; DeleteMyFavouriteListTask clears and reloads the
                // list only when the server reports success.
                deleteFavourite(favouriteId);
                listReset = false;
                deleteDialog.dismiss();
                needsReload = true;
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                needsReload = false;
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionPrefs = getActivity().getSharedPreferences("permissionStatus",getActivity().MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();

        //--> get user data
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        //for back pass parameter
        Bundle bundle = getArguments();
        // Arguments are optional; without a bundle, fragmentFrom and rootFav keep their empty
        // defaults.
        if(bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            if(bundle.containsKey("FRAGMENT_ROOT_FAV")) {
                rootFav = bundle.getString("FRAGMENT_ROOT_FAV");
            }
            Log.d("FavouriteVisitorListingFragment","bundle: "+bundle);
        }

        //set access level
        //if owner or Staff
        boolean isOwner = userType.equalsIgnoreCase("Owner");
        boolean isStaff = userType.equalsIgnoreCase("Staff");

        // Matching ignores case, so "owner" or "STAFF" also give ADMIN.
        if(isOwner || isStaff){
            accessLevel = "ADMIN";
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // View binding must come before setListeners, because setListeners attaches handlers to
        // those views and then starts the first fetch, whose callback updates them.
        View rootView = inflater.inflate(R.layout.fragment_favourite_visitor_listing, container, false);

        //layout
        initViews(rootView);

        setListeners();

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(contactIntent, 20);

        }
    }

    //call api
    public class GetMyFavouriteListsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Fetches the favourites and parses them into loadedList off the main thread.
         * onPostExecute then publishes loadedList into favouriteList, so the list data is replaced
         * only after a successful reply.
         */
        WebService webService = new WebService();

        private final String sAction;
        private final String sToken;
        /**
         * Filled only in doInBackground and read in onPostExecute, which AsyncTask runs after
         * doInBackground has finished.
         */
        private final ArrayList<HashMap<String, Object>> loadedList = new ArrayList<HashMap<String, Object>>();

        GetMyFavouriteListsTask(String action, String token ) {
            sAction = action;
            sToken = token;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Writes into the fragment-wide requestParams, overwriting the sAction and sToken
            // values of any earlier request.
            requestParams.put("sAction",sAction);
            requestParams.put("sToken" ,sToken);

            response = webService.invokeProjectService(requestParams);

            // Boolean.parseBoolean gives true only for the text "true" in any case; a value such
            // as "1" gives false, which skips parsing and leads to the empty state.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // Compares references, not text. It holds here because loadFavouriteList
                    // passes the getListAction field itself.
                    if (sAction == getListAction) {
                        // data holds an array of items, each with id, PERSONAL and VEHICLE
                        // strings; PERSONAL and VEHICLE are themselves JSON text that is parsed
                        // below.
                        favouriteArray = new JSONArray(response.get("data").toString());

                        // looping through all favourite items
                        for (int i = 0; i < favouriteArray.length(); i++) {
                            JSONObject d = favouriteArray.getJSONObject(i);

                           personalJson = "";
                           vehicleJson = "";
                           visitorName = visitorGender = visitorPhoto = visitorMobile = visitorEmail = visitorNationality = identityType = identityNo = "";
                           vehicleType = vehicleNo = vehicleColor = "";

                           // getString throws JSONException when a key is missing, which ends the
                           // loop. Items parsed before that stay in loadedList and success remains
                           // true, so they are still shown. For three items where the second lacks
                           // VEHICLE, only the first appears.
                           if (!d.getString("id").equalsIgnoreCase("")) {
                                favId = d.getString("id");
                            }
                            if (!d.getString("PERSONAL").equalsIgnoreCase("")) {
                                personalJson = d.getString("PERSONAL");
                            }
                            if (!d.getString("VEHICLE").equalsIgnoreCase("")) {
                                vehicleJson = d.getString("VEHICLE");
                            }

                            // personalJson, vehicleJson and the visitor fields are reset for each
                            // item, so an item with an empty field shows empty values.
                            if(!personalJson.equalsIgnoreCase("")) {
                                JSONObject personalData = new JSONObject(personalJson);

                                visitorName = personalData.getString("name");
                                visitorGender = personalData.getString("gender");
                                visitorPhoto = personalData.getString("photo");
                                visitorMobile = personalData.getString("mobile");
                                visitorEmail = personalData.getString("email");
                                visitorNationality = personalData.getString("nationality");
                                identityType = personalData.getString("identityType");
                                identityNo = personalData.getString("identityNo");
                            }
                            if(!vehicleJson.equalsIgnoreCase("")) {
                                JSONObject vehicleData = new JSONObject(vehicleJson);

                                vehicleType = vehicleData.getString("vehicleType");
                                vehicleNo = vehicleData.getString("vehicleNo");
                                vehicleColor = vehicleData.getString("vehicleColor");
                            }

                            // creating new HashMap
                            HashMap<String, Object> map = new HashMap<>();

                            // These row keys are read back by CustomFavListAdapter.getView and by
                            // the item click handler, which takes id.
                            map.put("id", favId);
                            map.put("name", visitorName);
                            map.put("gender", visitorGender);
                            map.put("photo",visitorPhoto);
                            map.put("mobile", visitorMobile);
                            map.put("email", visitorEmail);
                            map.put("nationality", visitorNationality);
                            map.put("identityType", identityType);
                            map.put("identityNo", identityNo);
                            map.put("vehicleType", vehicleType);
                            map.put("vehicleNo", vehicleNo);
                            map.put("vehicleColor", vehicleColor);

                            // adding HashList to ArrayList
                            loadedList.add(map);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("FavouriteVisitorListingFragment", "Fail to catch json data. ");
                }
            } else {
                // On failure loadedList stays empty, and onPostExecute shows the empty state.
                Log.e("FavouriteVisitorListingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // loadMode starts as "first", which shows the inline indicator; any other value would
            // use a modal loading dialog. onPostExecute hides whichever one matches.
            super.onPreExecute();
            if (loadMode.equalsIgnoreCase("first")) {
                CommonUtilities.showLoader(loadingIndicator);
            } else {
                CommonUtilities.showLoadingDialog(getActivity(),
                        getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The loader is hidden before the isAdded() check, so it is cleared even when the
            // fragment has been removed.
            if (loadMode.equalsIgnoreCase("first")) {
                CommonUtilities.hideLoader(loadingIndicator);
            } else {
                CommonUtilities.dismissProgressDialog();
            }
            // The fragment may have been detached while the request ran; without this check the
            // view and resource calls below would fail.
            if (isAdded()) {
                if (success) {
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    toolbarIcon.setVisibility(View.VISIBLE);
                    addNowButton.setVisibility(View.GONE);
                    noFavouriteLayout.setVisibility(View.GONE);
                    // Refills the same list object instead of swapping references, so the adapter
                    // created below and the delete task both see the new rows.
                    favouriteList.clear();
                    favouriteList.addAll(loadedList);
                    Log.d("FavouriteVisitorListingFragment", "favouriteContactList:"+favouriteList);
                    try {
                        if (getActivity() != null) {
                            // A fresh adapter with empty from and to arrays; getView does all the
                            // binding itself.
                            favListAdapter = new CustomFavListAdapter(getActivity(), favouriteList, R.layout.list_single_favourite_contact_item, new String[]{}, new int[]{});

                            favouriteListView.setAdapter(favListAdapter);
                            favouriteListView.setTextFilterEnabled(true);

                            favListAdapter.notifyDataSetChanged();

                            // The listener is set again after each successful fetch. It reads the
                            // id from the adapter row at the clicked position.
                            favouriteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                    try{
                                        String favouriteId = (String) ((HashMap<String, Object>) favListAdapter.getItem(position)).get("id");

                                        // Adding the detail screen, hiding this one and putting
                                        // the transaction on the back stack keeps this fragment
                                        // and its loaded list alive. Popping the back stack shows
                                        // the list again without a new fetch.
                                        Fragment fragment = new FavouriteVisitorDetailFragment();
                                        Bundle bundle = new Bundle();

                                        // FRAGMENT_FROM names this screen, and FRAGMENT_FROM_ROOT
                                        // carries on the FRAGMENT_FROM value this list was opened
                                        // with.
                                        bundle.putString("FRAGMENT_FROM","FavouriteVisitorListingFragment");
                                        bundle.putString("FRAGMENT_FROM_ROOT",fragmentFrom);
                                        bundle.putString("favId",favouriteId);
                                        fragment.setArguments(bundle);

                                        //add the detail fragment on top and hide this list
                                        getActivity().getSupportFragmentManager().beginTransaction()
                                                .add(R.id.frame_container, fragment)
                                                .hide(FavouriteVisitorListingFragment.this)
                                                .addToBackStack("FavouriteVisitorListingFragment").commit();

                                    } catch(IndexOutOfBoundsException e) {
                                        Log.e("FavouriteVisitorListingFragment", "Index out of bound Error :" + e.getMessage());
                                    }
                                }
                            });

                        }
                    } catch (Exception e){
                        Log.e("FavouriteVisitorListingFragment","Error :"+e.getMessage());
                    }


                    loadingFlag = false;
                } else {
                    //show the empty state
                    swipeRefreshLayout.setVisibility(View.GONE);
                    toolbarIcon.setVisibility(View.GONE);
                    addNowButton.setVisibility(View.VISIBLE);
                    noFavouriteLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    //call api
    public class DeleteMyFavouriteListTask extends AsyncTask<Void, Void, Void> {
        /**
         * Deletes one favourite on the server. The only local effect is a clear-and-refetch on
         * success.
         */
        WebService webService = new WebService();

        private final String sAction;
        private final String sToken;
        private final String arrFavouriteId;

        DeleteMyFavouriteListTask(String action, String token, String arrid ) {
            sAction = action;
            sToken = token;
            arrFavouriteId = arrid;
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams.put("sAction",sAction);
            requestParams.put("sToken" ,sToken);
            // Sent under the key arrFavouriteId, though this task passes a single id string.
            requestParams.put("arrFavouriteId" ,arrFavouriteId);

            response = webService.invokeProjectService(requestParams);

            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Always uses the modal loading dialog, which is dismissed in onPostExecute before the
            // isAdded() check.
            CommonUtilities.showLoadingDialog(getActivity(),
                    getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();
            if (isAdded()) {
                if (success) {
                    //reload the favourite list
                    favouriteList.clear();
                    // Emptying the list and notifying the adapter removes the deleted row at once;
                    // loadFavouriteList then fetches the server's current list. On failure nothing
                    // changes and no message is shown.
                    favListAdapter.notifyDataSetChanged();
                    loadFavouriteList();
                }
            }
        }
    }

    /**
     * Starts the delete only when a network is available and CommonUtilities.isDeviceCompatible()
     * passes. Otherwise it dismisses any open progress dialog and shows the matching message.
     */
    public void deleteFavourite(String id){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                DeleteMyFavouriteListTask visitorTask = new DeleteMyFavouriteListTask(deleteAction,token,id);
                visitorTask.execute();
                // Cleared right after the task starts, as every request path in this class does.
                CommonUtilities.pendingLogout = false;
            } else {
                String deviceCompatibleMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), deviceCompatibleMsg, false);
            }
        }else {
            String noInternetMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), noInternetMsg, false);
        }
    }

    /**
     * Looks up the views used by the tasks and listeners; it must run before setListeners and
     * before any task callback.
     */
    public void initViews(View view){
        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        favouriteListView = (ListView) view.findViewById(R.id.lv_favourite);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        noFavouriteLayout = (RelativeLayout) view.findViewById(R.id.rl_no_favourite_contact);
        noFavouriteText = (TextView) view.findViewById(R.id.tv_no_fav_contact);
        addNowButton = (Button) view.findViewById(R.id.btn_add_now);

        //toolbar
        TextView mTitle = (TextView) view.findViewById(R.id.toolbar_title);
        mTitle.setText(getResources().getString(R.string.txt_favourite_contact));

        //toolbar icon
        toolbarIcon = (ImageButton) view.findViewById(R.id.toolbar_icon);
        // Starts visible. GetMyFavouriteListsTask hides it when a fetch fails and shows it again
        // after a successful one, leaving the add-now button as the entry point in the empty
        // state.
        toolbarIcon.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icon_add_square));
        toolbarIcon.setVisibility(View.VISIBLE);

        //toolbar back
        ImageButton imageButton = view.findViewById(R.id.toolbar_back_btn);
        imageButton.setVisibility(View.VISIBLE);

        // Back replaces the container with MoreUserMenuFragment and then pops every back-stack
        // entry through popBackStackToFirst.
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Fragment fragment = new MoreUserMenuFragment();

                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                popBackStackToFirst();

            }
        });

    }

    /**
     * Starts GetMyFavouriteListsTask under the same network and device checks as deleteFavourite.
     * It is the single entry point for every fetch: the first load, pull to refresh, the return
     * from the add screen and the reload after a delete.
     */
    public void loadFavouriteList(){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                GetMyFavouriteListsTask visitorTask = new GetMyFavouriteListsTask(getListAction, token);
                visitorTask.execute();
                CommonUtilities.pendingLogout = false;
            } else {
                String deviceCompatibleMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), deviceCompatibleMsg, false);
            }
        }else {
            String noInternetMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), noInternetMsg, false);
        }
    }

    /**
     * Wires the two add entry points and pull-to-refresh, then starts the first fetch; this is why
     * onCreateView calls it after initViews.
     */
    public void setListeners(){

        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddOptionsDialog();
            }
        });

        // Repeats the network and device checks before calling loadFavouriteList, which checks
        // them again. The spinner is turned off right after the task starts, so progress shows
        // only through the task's own loader.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                String strMsg = "";
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        swipeRefreshLayout.setRefreshing(true);
                        loadFavouriteList();
                        CommonUtilities.pendingLogout = false;
                    } else {
                        strMsg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.dismissProgressDialog();
                        CommonUtilities.showMessageDialog(getActivity(), strMsg, false);
                    }

                } else {
                    strMsg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.dismissProgressDialog();
                    CommonUtilities.showMessageDialog(getActivity(), strMsg, false);
                }

                swipeRefreshLayout.setRefreshing(false);
            }
        });

        addNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddOptionsDialog();
            }
        });

        loadFavouriteList();

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from FavouriteContactAddNewActivity (request code 10) reloads
        // the list; other codes, such as 20 from the contact picker, get no handling here.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && requestCode == 10) {
            swipeRefreshLayout.setRefreshing(true);
            loadFavouriteList();
            CommonUtilities.pendingLogout = false;
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    //This is the subclass our ListView Adaptor
    public class CustomFavListAdapter extends SimpleAdapter {

        /**
         * Holds the same ArrayList instance the constructor receives, so it follows favouriteList;
         * getView reads only its size.
         */
        private ArrayList<HashMap<String, Object>> favouriteContactList = new ArrayList<HashMap<String, Object>>();
        public LayoutInflater inflater = null;
        private Context context;
        /**
         * Holds one progress bar per position, filled in order as rows are created, up to the
         * number of items.
         */
        private ArrayList<ProgressBar> progressBars = new ArrayList<>();

        /*
         **************** CustomAdapter Constructor *****************
         */
        public CustomFavListAdapter(Context applicationContext, List<? extends Map<String, ?>> favouriteContactList, int listSingleFavouriteContactItem, String[] strings, int[] ints) {
            // Empty from and to arrays mean SimpleAdapter binds no fields itself; getView fills
            // every row.
            super(applicationContext, favouriteContactList, listSingleFavouriteContactItem, strings, ints);

            // Take passed values
            context = applicationContext;
            // The cast needs an ArrayList; the fragment passes favouriteList, which is one.
            this.favouriteContactList = (ArrayList<HashMap<String, Object>>) favouriteContactList;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


/**
 * Builds or recycles a row, fills the name, mobile and photo from the row's map, and wires the
 * trash button to showDeleteConfirmDialog with that row's id. Any exception is logged and the view
 * is returned as it stands.
 */
@Override
public View getView(int i, View view, ViewGroup viewGroup) {
        try{
final ViewHolder mHolder;

        // A null view means no recycled row is available, so a new one is inflated and its
        // children are cached in a ViewHolder tag.
        if(view == null ) {

        view = inflater.inflate(R.layout.list_single_favourite_contact_item,null);
        mHolder =new ViewHolder();
        //initialize

                mHolder.tvMobile = (TextView) view.findViewById(R.id.tv_mobile);
                mHolder.tvName = (TextView) view.findViewById(R.id.tv_name);
                mHolder.ivPhoto = (ImageView) view.findViewById(R.id.iv_photo);
                mHolder.pbPhoto = (ProgressBar) view.findViewById(R.id.pb_photo);
                mHolder.swipeLayout = (SwipeLayout) view.findViewById(R.id.sl_reveal);
                mHolder.ibTrash = (ImageButton) view.findViewById(R.id.ib_trash);

                view.setTag(mHolder);

                // Records this row's progress bar at index i while fewer bars than items are
                // known. For a three-item list first drawn at positions 0, 1 and 2, the size goes
                // 1, 2, 3.
                if (progressBars.size() < favouriteContactList.size()) {
                        mHolder.ivPhoto.setTag(i);
                        progressBars.add(i, mHolder.pbPhoto);
                }

                }else {
                mHolder = (ViewHolder) view.getTag();
                // A recycled view adds its bar only when i equals the current count, so the bars
                // stay in position order without gaps.
                if(progressBars.size()<favouriteContactList.size() && progressBars.size()==i){
                        progressBars.add(i,mHolder.pbPhoto);
                }
                }

                // Dragging from the right edge lays the row over bottom_wrapper, which holds the
                // trash button.
                mHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                mHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, view.findViewById(R.id.bottom_wrapper));
                // This listener only logs swipe events; it changes no state.
                mHolder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
@Override
                public void onClose(SwipeLayout layout) {
                Log.d("FavouriteVisitorListingFragment", "onClose");
                }

@Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                Log.d("FavouriteVisitorListingFragment", "onUpdate");
                }

@Override
                public void onStartOpen(SwipeLayout layout) {
                Log.d("FavouriteVisitorListingFragment", "onStartOpen");
                }

@Override
                public void onOpen(SwipeLayout layout) {
                Log.d("FavouriteVisitorListingFragment", "onOpen");
                }

@Override
                public void onStartClose(SwipeLayout layout) {
                Log.d("FavouriteVisitorListingFragment", "onStartClose");
                }

@Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                Log.d("FavouriteVisitorListingFragment", "onHandRelease");
                }
                });

                //put value into item
                HashMap<String, Object> favouriteContact = (HashMap<String, Object>) getItem(i);

                // id is final because the trash click handler below captures it.
                final String id = (String) favouriteContact.get("id");
                String name = (String) favouriteContact.get("name");
                final String gender = (String) favouriteContact.get("gender");
                final String photo = (String) favouriteContact.get("photo");
                String mobile = (String) favouriteContact.get("mobile");
                String email = (String) favouriteContact.get("email");
                String nationality = (String) favouriteContact.get("nationality");
                String identityType = (String) favouriteContact.get("identityType");
                String identityNo = (String) favouriteContact.get("identityNo");
                String vehicleType = (String) favouriteContact.get("vehicleType");
                String vehicleNo = (String) favouriteContact.get("vehicleNo");
                String vehicleColor = (String) favouriteContact.get("vehicleColor");

                // Name and mobile are shown after passing through
                // CommonUtilities.encodeSecureValue rather than as stored.
                mHolder.tvName.setText(CommonUtilities.encodeSecureValue(name));
                mHolder.tvMobile.setText(CommonUtilities.encodeSecureValue(mobile));

                    //set photo
                    if(!photo.equalsIgnoreCase(null) && !photo.equalsIgnoreCase("null") && !photo.equalsIgnoreCase("")){
                        //load the photo from its url
                        imageLoader.displayImage(photo,mHolder.ivPhoto,imageOptions);
                        //if photo not found
                        if(mHolder.ivPhoto.getDrawable() == null){
                            // displayImage loads asynchronously, so right after the call the view
                            // may still have no drawable; in that case the gender default is set
                            // in the meantime.
                            if(!gender.equalsIgnoreCase("F")){
                                mHolder.ivPhoto.setImageResource(R.drawable.default_photo_male_visitor);
                            }else{
                                mHolder.ivPhoto.setImageResource(R.drawable.default_photo_female_visitor);
                            }
                        }

                    }else{
                        //if male or female
                        if(!gender.equalsIgnoreCase("F")){
                            // Any gender other than "F" in any case gets the male default: "M" or
                            // an empty value shows male, while "f" shows female.
                            mHolder.ivPhoto.setImageResource(R.drawable.default_photo_male_visitor);
                        }else{
                            mHolder.ivPhoto.setImageResource(R.drawable.default_photo_female_visitor);
                        }
                    }

                    // Copied to a final local so the delayed Runnable can capture it.
                    final ViewHolder finalHolder = mHolder;

                    // One second after each bind, the photo is shown and its progress bar hidden,
                    // whether or not the image has finished loading. The Handler is created on the
                    // main thread, where getView runs, so run() executes there too.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            finalHolder.ivPhoto.setVisibility(View.VISIBLE);
                            finalHolder.pbPhoto.setVisibility(View.GONE);
                        }
                    }, 1000);

                    // Set again on every bind, so a recycled row deletes the entry it currently
                    // shows.
                    mHolder.ibTrash.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    showDeleteConfirmDialog(id);
                    }
                    });

           }catch (Exception e){
                   Log.e("FavouriteVisitorListingFragment", "Error :" + e.getMessage());
           }
        return view;
        }

    /**
     * ************ ViewHolder Class *************
     */
    private class ViewHolder {
        /**
         * Child views of one row, stored as the row's tag so that recycled rows skip the
         * findViewById lookups.
         */
        TextView tvName;
        TextView tvMobile;
        ImageView ivPhoto;
        ProgressBar pbPhoto;
        SwipeLayout swipeLayout;
        ImageButton ibTrash;
    }
}
}
