/*
 * Shows a paged list of facilities fetched from the project web service and opens a detail screen
 * for the one tapped. onCreateView builds the toolbar and list, installs a scroll listener and
 * asks loadFacilities for the first page at offset 0. loadFacilities checks connectivity and
 * starts a GetFacilitiesTask: its background step fills a per-task page list, and its UI step
 * appends that list to facilityList. The first successful page creates the adapter and the click
 * handler; later pages only notify the adapter. The fields loading, loadOffset and
 * previousTotalCount tie the scroll listener to the task, so only one further page is requested at
 * a time.
 */
package com.ixririx.ipjh.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.adapter.CustomFacilityAdapter;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;

public class FacilitiesFragment extends Fragment {

    /**
     * One dialog shared by every task: onPreExecute shows it and onPostExecute dismisses it.
     */
    ProgressDialog progressDialog;
    /**
     * Read once in onCreate to fill the session fields below.
     */
    SessionManager sessionManager;

    /**
     * Written by the background step of the running task and read back by its onPostExecute; each
     * new task overwrites them.
     */
    Boolean success;
    JSONArray dataArray;
    HashMap<String, Object> response;

    private TextView titleView, noBookingText;
    private RelativeLayout noBookingLayout;
    private LinearLayout facilityLayout;

    private ListView listView;
    private ImageView toolbarIcon;

    private CustomFacilityAdapter facilityAdapter;

    Fragment parentFragment = null;

    /**
     * Sent as sAction, and also compared by the task before it parses any rows.
     */
    private String action = "getFacilities";
    /**
     * One parameter set shared by all tasks rather than one per request.
     */
    RequestParams request = new RequestParams();

    /**
     * Backing list handed to the adapter on the first page. Only onPostExecute changes it,
     * clearing it for offset 0 and appending every successful page.
     */
    ArrayList<HashMap<String, Object>> facilityList = new ArrayList<>();

    /**
     * These keep their empty defaults when no user is logged in; token is the value each task
     * sends as sToken.
     */
    private String companyId = "", userId = "", token = "", userType="";
    /**
     * Scratch values for the row being parsed in doInBackground, overwritten on every row before
     * being copied into that row's map.
     */
    private String facilityId,facilityType,facilityName,facilityDescription,openTime,closeTime,breakStart,breakEnd,closeDay,personName,email,contact,
            totalCourt,enableBooking,deposit,advanceBookingDay,autoApproval,remark,maintenance,maintenanceStart,maintenanceEnd,allowToBook,iconUrl,
            documentType,document,photo1,photo2,photo3,photo4,photo5;

    private Boolean loggedIn = false;
    private String fromFragment = "";

    /**
     * Rows requested per call, and also the divisor that decides whether more rows may exist: a
     * list whose size is not a multiple of 30 is treated as complete.
     */
    final int pageSize = 30;
    /**
     * Offset of the last requested page; each scroll-triggered load grows it by pageSize, giving
     * 0, 30, 60 and so on.
     */
    int loadOffset = 0;
    /**
     * previousTotalCount holds the row count seen at the previous scroll event. The onScroll
     * condition needs it to be at least totalItemCount, so a page that has just grown the list
     * does not trigger another load at once.
     */
    int previousTotalCount;
    /**
     * Set by onScroll before a later page is requested and cleared by a successful onPostExecute.
     * A scroll that reaches the end again while a page is in flight therefore starts no second
     * request.
     */
    Boolean loading = false;
    ImageLoader imageLoader = ImageLoader.getInstance();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity());
        // When logged in, token, company id, user id and user type are copied from the stored user
        // details.
        if (sessionManager.isLoggedIn()){
            loggedIn = true;
            sessionManager.requireLogin();

            HashMap<String, String> user = sessionManager.getUserDetails();
            token = user.get("token");
            companyId = user.get("companyid");
            userId = user.get("userid");
            userType = user.get("usertype");
        }

        // The caller's FRAGMENT_FROM argument is kept in fromFragment when arguments were passed.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            Log.d("FacilitiesFragment", "bundle: " + bundle);
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_facilities, container,
                false);

        titleView = (TextView)rootView.findViewById(R.id.toolbar_title);
        titleView.setText(getResources().getString(R.string.txt_facilities));

        toolbarIcon = (ImageButton)rootView.findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);

        ImageButton backButton = (ImageButton)rootView.findViewById(R.id.toolbar_back_btn);
        backButton.setVisibility(View.VISIBLE);
        // Back pops the back stack, returning to the screen that added this fragment.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        listView = (ListView) rootView.findViewById(R.id.lv_facilities);

        facilityLayout = rootView.findViewById(R.id.ll_facility);
        noBookingLayout = rootView.findViewById(R.id.rl_no_booking);
        noBookingText = rootView.findViewById(R.id.tv_no_booking);

        // Touching the facility layout while it holds focus hides the keyboard. Returning false
        // leaves the touch unconsumed, so it still reaches the other handlers.
        facilityLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState){

            }

            @Override
            public void onScroll(
                    AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A load needs four conditions at once: the list did not just grow, it has more
                // rows than fit on screen, the last row is visible, and it is not empty. Example:
                // 30 rows with 8 visible and first visible row 22 gives 22 + 8 = 30, so the end is
                // reached.
                if(previousTotalCount >= totalItemCount && totalItemCount > visibleItemCount
                        && ((firstVisibleItem + visibleItemCount) == totalItemCount) && totalItemCount != 0){
                    // A size that is a whole number of pages means the last page came back full,
                    // so another may exist. With 30 rows, loadOffset goes from 0 to 30 and rows
                    // from offset 30 are requested. If that page returns 12 rows, the total is 42,
                    // 42 % 30 is 12, and no further load starts.
                    if(((totalItemCount%pageSize) == 0) && !loading){
                        loading = true;
                        int lastIndex = loadOffset+pageSize;
                        loadOffset = lastIndex;
                        loadFacilities(lastIndex, pageSize);
                    }
                }
                previousTotalCount = totalItemCount;
            }
        });

        // First page at offset 0; its result replaces the list and creates the adapter.
        loadFacilities(loadOffset, pageSize);

        return rootView;
    }



    /**
     * A task starts only when a network is available and CommonUtilities.isDeviceCompatible
     * passes. Otherwise the CommonUtilities progress dialog is dismissed and a message is shown.
     * offset becomes the task's lastId, which decides in onPostExecute whether the list is
     * replaced (0) or extended.
     */
    public void loadFacilities(int offset, int pageSize){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetFacilitiesTask(action, token, offset, pageSize).execute();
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
     * This task fetches one page of facilities. The background thread writes the shared fields
     * success, response, dataArray and the task's pageList, and onPostExecute reads them back on
     * the UI thread.
     */
    private class GetFacilitiesTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final ArrayList<HashMap<String, Object>> pageList = new ArrayList<>();
        private final String action;
        private final String token;
        /**
         * Row offset of this page, sent as iLastId; 0 marks the first page in onPostExecute.
         */
        private final int lastId;
        /**
         * Page size sent as iLimit.
         */
        private final int limit;

        GetFacilitiesTask(String action, String token, int lastId, int limit){
            this.action = action;
            this.token = token;
            this.lastId = lastId;
            this.limit = limit;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The user cannot dismiss the dialog while a page loads.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            // The custom content view is set after show, once the dialog has built its own layout,
            // so that layout does not replace it.
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // The shared request keeps the same four keys across calls, so each put replaces the
            // previous page's value under that key.
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iLastId", lastId);
            request.put("iLimit",limit);

            // Blocks this background thread until the service answers. The response map is
            // expected to hold success and, when that is true, data as JSON array text.
            response = webService.invokeProjectService(request);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    // The only constructor call passes the fragment's own action field, so this
                    // reference comparison matches and the rows are parsed.
                    if (action == FacilitiesFragment.this.action) {

                        dataArray = new JSONArray(response.get("data").toString());

                        // Rows of this page are collected in pageList. onPostExecute appends
                        // them to facilityList, which the adapter shares, on the UI thread.
                        pageList.clear();

                        // getString throws JSONException when a key is missing, which ends the
                        // loop. Rows added before that point stay in pageList, and onPostExecute
                        // still appends them because success is true.
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject c = dataArray.getJSONObject(i);
                            facilityId = c.getString("id");
                            facilityType = c.getString("type");
                            facilityName = c.getString("name");
                            facilityDescription = c.getString("description");
                            openTime = c.getString("opentime");
                            closeTime = c.getString("closeTime");
                            breakStart = c.getString("breakstart");
                            breakEnd = c.getString("breakend");
                            closeDay = c.getString("closeday");
                            personName = c.getString("personname");
                            email = c.getString("email");
                            contact = c.getString("contact");
                            totalCourt = c.getString("totalcourt");
                            enableBooking = c.getString("enablebooking");
                            deposit = c.getString("deposit");
                            advanceBookingDay = c.getString("advancbookingday");
                            autoApproval = c.getString("autoapproval");
                            remark = c.getString("Remark");
                            maintenance = c.getString("Maintenence");
                            maintenanceStart = c.getString("MaintenenceStart");
                            maintenanceEnd = c.getString("MaintenenceEnd");
                            allowToBook = c.getString("allowToBook");
                            iconUrl = c.getString("icon");
                            documentType = c.getString("documenttype");
                            document = c.getString("document");
                            photo1 = c.getString("photo1");
                            photo2 = c.getString("photo2");
                            photo3 = c.getString("photo3");
                            photo4 = c.getString("photo4");
                            photo5 = c.getString("photo5");

                            // Map keys reuse the service's key spellings. The click handler reads
                            // the same keys back and uses them again as bundle keys, so all three
                            // must stay in step.
                            HashMap<String, Object> fclMap = new HashMap<>();

                            fclMap.put("id", facilityId);
                            fclMap.put("type", facilityType);
                            fclMap.put("name", facilityName);
                            fclMap.put("description", facilityDescription);
                            fclMap.put("opentime", openTime);
                            fclMap.put("closeTime", closeTime);
                            fclMap.put("breakstart", breakStart);
                            fclMap.put("breakend", breakEnd);
                            fclMap.put("closeday", closeDay);
                            fclMap.put("personname", personName);
                            fclMap.put("email", email);
                            fclMap.put("contact", contact);
                            fclMap.put("totalcourt", totalCourt);
                            fclMap.put("enablebooking", enableBooking);
                            fclMap.put("deposit", deposit);
                            fclMap.put("advancbookingday", advanceBookingDay);
                            fclMap.put("autoapproval", autoApproval);
                            fclMap.put("Remark", remark);
                            fclMap.put("Maintenence", maintenance);
                            fclMap.put("MaintenenceStart", maintenanceStart);
                            fclMap.put("MaintenenceEnd", maintenanceEnd);
                            fclMap.put("allowToBook", allowToBook);

                            // The icon is downloaded synchronously on this background thread, so
                            // each row with an icon adds to the page's load time. An icon value of
                            // the literal text null, or an empty one, leaves the bitmap null.
                            Bitmap bmp = null;
                            //get image if icon url is not null
                            if (!iconUrl.equals("null") && !iconUrl.equals("")) {
                                bmp = imageLoader.loadImageSync(iconUrl);
                            }

                            // The map keeps both the URL and the bitmap; the click handler
                            // forwards only the URL.
                            fclMap.put("urlicon", iconUrl);
                            fclMap.put("bitmapicon", bmp);
                            Log.d("FacilitiesFragment", "bmp: " + bmp);

                            fclMap.put("documenttype", documentType);
                            fclMap.put("document", document);
                            fclMap.put("photo1", photo1);
                            fclMap.put("photo2", photo2);
                            fclMap.put("photo3", photo3);
                            fclMap.put("photo4", photo4);
                            fclMap.put("photo5", photo5);
                            // picture holds a drawable resource id written as text, not an image.
                            fclMap.put("picture", Integer.toString(R.drawable.icn_facility));

                            pageList.add(fclMap);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("FacilitiesFragment", "Fail to catch json data. ");
                }
            }
            else {
                Log.e("FacilitiesFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismissed on both outcomes, before the result is applied.
            progressDialog.dismiss();

            if (success) {

                // Offset 0 replaces the list, so reloading the first page does not duplicate rows;
                // later offsets append after the rows already shown.
                if (lastId == 0) {
                    facilityList.clear();
                }
                facilityList.addAll(pageList);

                listView.setVisibility(View.VISIBLE);
                noBookingLayout.setVisibility(View.GONE);

                // The adapter and the click listener are created only for the first page; later
                // pages only call notifyDataSetChanged on the adapter built here.
                if (lastId == 0) {

                    Log.d("Sam", String.valueOf(dataArray.length()));

                    try {
                        // If the fragment has no activity by the time the page arrives, adapter
                        // setup is skipped.
                        if (getActivity() != null) {
                            facilityAdapter = new CustomFacilityAdapter(getActivity(), facilityList, R.layout.list_single_facility, new String[]{}, new int[]{});
                            listView.setAdapter(facilityAdapter);
                            listView.setTextFilterEnabled(true);
                            facilityAdapter.notifyDataSetChanged();

                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                    // getItem returns the row map built in doInBackground. Each
                                    // string entry is copied into the bundle under the same key;
                                    // bitmapicon and picture are not passed on.
                                    HashMap<String, Object> obj = (HashMap<String, Object>) facilityAdapter.getItem(position);
                                    String fid = (String)obj.get("id");
                                    String ftype = (String)obj.get("type");
                                    String fname = (String)obj.get("name");
                                    String fdescription = (String)obj.get("description");
                                    String ftime = (String)obj.get("opentime");
                                    String fctime = (String)obj.get("closeTime");
                                    String fbstart = (String)obj.get("breakstart");
                                    String fbend = (String)obj.get("breakend");
                                    String fcloseday = (String)obj.get("closeday");
                                    String fperson = (String)obj.get("personname");
                                    String femail = (String)obj.get("email");
                                    String fcontact = (String)obj.get("contact");
                                    String ftotalc = (String)obj.get("totalcourt");
                                    String fenablebook = (String)obj.get("enablebooking");
                                    String fdeposit = (String)obj.get("deposit");
                                    String fabookday = (String)obj.get("advancbookingday");
                                    String fappoval = (String)obj.get("autoapproval");
                                    String fremark = (String)obj.get("Remark");
                                    String fmident = (String)obj.get("Maintenence");
                                    String fmidstart = (String)obj.get("MaintenenceStart");
                                    String fmidend = (String)obj.get("MaintenenceEnd");
                                    String fAllowTo = (String)obj.get("allowToBook");

                                    String furlicon = (String)obj.get("urlicon");
                                    String fdotype = (String)obj.get("documenttype");
                                    String fdocument = (String)obj.get("document");
                                    String fphoto1 = (String)obj.get("photo1");
                                    String fphoto2 = (String)obj.get("photo2");
                                    String fphoto3 = (String)obj.get("photo3");
                                    String fphoto4 = (String)obj.get("photo4");
                                    String fphoto5 = (String)obj.get("photo5");


                                    Bundle bundle = new Bundle();
                                    bundle.putString("id", fid);
                                    bundle.putString("type", ftype);
                                    bundle.putString("name", fname);
                                    bundle.putString("description", fdescription);
                                    bundle.putString("opentime", ftime);
                                    bundle.putString("closeTime", fctime);
                                    bundle.putString("breakstart", fbstart);
                                    bundle.putString("breakend", fbend);
                                    bundle.putString("closeday", fcloseday);
                                    bundle.putString("personname", fperson);
                                    bundle.putString("email", femail);
                                    bundle.putString("contact", fcontact);
                                    bundle.putString("totalcourt", ftotalc);
                                    bundle.putString("enablebooking", fenablebook);
                                    bundle.putString("deposit", fdeposit);
                                    bundle.putString("advancbookingday", fabookday);
                                    bundle.putString("autoapproval", fappoval);
                                    bundle.putString("Remark", fremark);
                                    bundle.putString("Maintenence", fmident);
                                    bundle.putString("MaintenenceStart", fmidstart);
                                    bundle.putString("MaintenenceEnd", fmidend);
                                    bundle.putString("allowToBook", fAllowTo);

                                    bundle.putString("urlicon", furlicon);
                                    bundle.putString("documenttype", fdotype);
                                    bundle.putString("document", fdocument);
                                    bundle.putString("photo1", fphoto1);
                                    bundle.putString("photo2", fphoto2);
                                    bundle.putString("photo3", fphoto3);
                                    bundle.putString("photo4", fphoto4);
                                    bundle.putString("photo5", fphoto5);

                                    // The detail fragment replaces this one in frame_container,
                                    // and the transaction is added to the back stack, so back
                                    // returns to this list.
                                    Fragment nextFragment = new FacilityBookingDetailsFragment();
                                    nextFragment.setArguments(bundle);
                                    getActivity().getSupportFragmentManager().beginTransaction()
                                            .replace(R.id.frame_container, nextFragment)
                                            .addToBackStack("FacilitiesFragment")
                                            .commit();
                                }
                            });
                        }
                    } catch (Exception e){
                        Log.e("FacilitiesFragment", "Error :" + e.getMessage());
                    }
                }

                else {
                    // Later pages reuse the adapter built by the first page.
                    facilityAdapter.notifyDataSetChanged();
                }

                // Cleared only on success, so the next scroll to the end can request another page.
                loading = false;

            }
            else if (lastId == 0) {
                // A failed first page hides the list and shows the empty-state text. A later page
                // that fails, such as an empty one past the last row, keeps the earlier pages.
                listView.setVisibility(View.GONE);
                noBookingLayout.setVisibility(View.VISIBLE);
                noBookingText.setText(getResources().getString(R.string.txt_no_facility_provided));
            }

        }
    }


    /**
     * Closes the soft keyboard for the window holding the given view; flag 0 asks for no special
     * hiding behaviour.
     */
    public void hideKeyboard(View view){
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),0);

    }

}
