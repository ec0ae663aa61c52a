/*
 * Shows a paged, searchable list of checked-out visitors fetched from the project web service,
 * twenty rows per request. onCreate reads the login session for the token and user type, and
 * onCreateView wires the views and listeners and then starts the first load. Each load runs a
 * GetTodayPreVisitor task that posts the action, token, type, keyword, offset and limit, parses
 * the JSON rows in the background, and appends them to the shared visitorItems list on the main
 * thread. Refresh and search clear that list and reset the offset fields first, while scrolling to
 * the bottom requests the next page with the keyword held in listKeyword. Tapping a row opens the
 * visitor profile, and tapping a photo opens the identity photo or a no-photo dialog.
 */
package com.ixririx.ipjh.fragment;

import com.nostra13.universalimageloader.core.assist.FailReason;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.ShowImageByUrlActivity;
import com.ixririx.ipjh.fragment.Security.RegisterWalkInVisitorNew1;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;
import com.wang.avi.AVLoadingIndicatorView;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorCheckedOutNewFragment extends Fragment {

    /**
     * Fragment built by the walk-in button or a row tap, held only until its transaction is
     * committed.
     */
    Fragment targetFragment = null;
    /**
     * Service action name sent as sAction on each request made from this screen.
     */
    private String apiAction = "getNeighbourhoodVisitors";
    /**
     * One parameter set shared by every load task; each doInBackground writes the same six keys
     * into it before calling the service.
     */
    RequestParams requestParams = new RequestParams();

    SwipeRefreshLayout refreshLayout;
    CoordinatorLayout coordinatorLayout;
    private ListView visitorListView;
    private EditText searchInput;
    private ImageButton qrScanButton;
    private CustomVisitorAdapter visitorAdapter;
    private FloatingActionButton walkInButton;
    private AVLoadingIndicatorView loadingIndicator;
    private AlertDialog noPhotoDialog;


    LinearLayout emptyLayout;
    TextView emptyText;
    ImageView emptyImage;

    /**
     * Rows backing the adapter. Each map holds visitorID, id (the identity number), name, status,
     * checkIn, checkOut, gender, photo, identityPhoto, vehicleNo and photoBmp. The adapter is
     * given this same list, so rows appended later appear after notifyDataSetChanged.
     */
    ArrayList<HashMap<String, Object>> visitorItems = new ArrayList<>();

    /**
     * Progress bars indexed by row position, read by imageListener through the position stored in
     * a photo's tag.
     */
    private ArrayList<ProgressBar> progressBars = new ArrayList<>();

    /**
     * Scratch values that doInBackground overwrites for each JSON row before copying them into
     * that row's map.
     */
    private String visitorId,visitorName,photoUrl,status,identityType,identityNo,vehicleType,
            vehicleNo,visitTime,checkIn,checkOut,identityPhotoUrl,gender,statusText;

    /**
     * Session values read in onCreate; scopeId is the condo id for the three security roles and
     * the company id for any other user type.
     */
    private String token = "", companyId = "", userType = "", condoId = "", scopeId;

    /**
     * Set once a search runs and used to choose the empty-list message; nothing in this class sets
     * it back to false.
     */
    private boolean searchActive = false;

    /**
     * Results of the latest request, written in doInBackground and read in onPostExecute of the
     * same task.
     */
    JSONArray dataArray;
    HashMap<String, Object> responseData;
    Boolean success;
    ProgressDialog progressDialog ;
    private SessionManager sessionManager ;

    /**
     * Rows per request. It is also the step by which the offset grows and the divisor the scroll
     * listener uses to tell whether the last response was a full page.
     */
    final int pageSize = 20;
    /**
     * Offset of the page most recently requested; 0 marks the first page of a fresh list.
     */
    int lastId = 0;
    /**
     * Total rows received since the last reset, added in the background as each response is
     * parsed.
     */
    int loadedCount = 0;
    /**
     * Blocks further scroll requests while a page is in flight or after the end of the list has
     * been reached.
     */
    Boolean loadingMore = false;
    // keyword of the list currently shown, reused when loading further pages
    private String listKeyword = "";

    //image loader
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Public no-argument constructor, which the framework needs in order to re-create the
     * fragment.
     */
    public VisitorCheckedOutNewFragment() { }


    /**
     * Pull-to-refresh handler. After the network and device checks it clears the rows and both
     * counters, empties the search field, and reloads page zero with no keyword in "refresh" mode,
     * which shows a loading dialog instead of the inline indicator.
     */
    private void refreshVisitors(){
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isDeviceCompatible()) {
                refreshLayout.setRefreshing(true);
                visitorItems.clear();
                lastId = 0;
                loadedCount = 0;
                searchInput.setText("");
                searchInput.setHint(getResources().getString(R.string.txt_search_by_visitor_name_id_plateNO));
                // Because the offset passed here is 0, the task constructor also resets
                // listKeyword to an empty string, so later scroll pages are unfiltered.
                new GetTodayPreVisitor(apiAction, token, "CHECKED_OUT", "", lastId, pageSize, "refresh").execute();
                CommonUtilities.pendingLogout = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
        // Runs as soon as execute returns, before the request finishes, so the swipe spinner stops
        // at once and the task's loading dialog covers the wait.
        refreshLayout.setRefreshing(false);

    }
    /**
     * Loads the session before any view exists because onCreateView and initViews branch on
     * userType.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Get user data from session
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        // login data
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        condoId = user.get("condoid");

        // The three security roles scope by condo id; any other user type falls through to the
        // company id.
        switch (userType) {
            case "SECGUARDHS":
                scopeId = condoId;
                break;
            case "SECADMIN":
                scopeId = condoId;
                break;
            case "SECGUARD" :
                scopeId = condoId;
                break;
            default:
                scopeId = companyId;
                break;

        }

    }

    /**
     * Inflates the shared visitor-list layout, sets the title to the checked-out label, adjusts
     * button sizes on one display size, and starts the first page load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visitors_list, container, false);
        // Keeps the soft keyboard hidden when the screen opens even though the search field is
        // present.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Must run before setListeners and loadVisitors, which both use the view fields it
        // assigns.
        initViews(view);

        TextView toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_checked_out));

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float density = displayMetrics.density;
        int densityDpi = displayMetrics.densityDpi;
        int displayWidth = displayMetrics.widthPixels;
        int displayHeight = displayMetrics.heightPixels;

        Log.d("Checked-OutVisitor","displaywidth: "+displayWidth+"" +
                " displayheight: "+displayHeight+"" +
                " "+density+"" +
                " "+densityDpi);

        // Only a display that reports exactly 1200 by 1920 pixels gets these sizes: the QR button
        // becomes 80 px square and the walk-in button 120 px square. Any other size keeps the
        // values from the layout.
        if(displayWidth == 1200 && displayHeight == 1920){

            qrScanButton.getLayoutParams().height = 80;

            qrScanButton.getLayoutParams().width = 80;

            walkInButton.getLayoutParams().width = 120;

            walkInButton.getLayoutParams().height = 120;
        }


        setListeners();

        // First request at offset lastId, which is 0 on a new instance, in "first" mode so the
        // inline indicator is used instead of a dialog.
        loadVisitors(apiAction, token, "CHECKED_OUT", "", lastId, pageSize, "first");

        return view;
    }

    /**
     * Finds every view the fragment uses and presets the empty view's text and image for
     * checked-out visitors.
     */
    public void initViews(View view){
        visitorListView = (ListView) view.findViewById(R.id.list_visitor);
        searchInput = (EditText) view.findViewById(R.id.edt_input_search);
        qrScanButton = (ImageButton) view.findViewById(R.id.img_scan_qr);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        walkInButton = (FloatingActionButton) view.findViewById(R.id.fab_walkin_registration);
        refreshLayout.setVisibility(View.VISIBLE);
        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.cl_visitorList);
        emptyLayout = (LinearLayout) view.findViewById(R.id.ll_no_event);
        emptyText = (TextView) view.findViewById(R.id.tv_no_event);
        emptyImage = (ImageView) view.findViewById(R.id.no_data_image);

        emptyText.setText(R.string.txt_no_check_out);
        emptyImage.setImageResource(R.drawable.ic_no_visitor_48dp_black_opicity_20);

        // The scan and walk-in buttons are hidden for every user type in this list
        switch (userType) {
            case "SECGUARDHS":
            case "SECADMIN":
            case "SECGUARD" :
            default:
                qrScanButton.setVisibility(View.GONE);
                walkInButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Starts one page request after the network and device checks, without touching the existing
     * rows. Callers decide beforehand whether the list is reset; the first load and scroll pages
     * both go through here.
     */
    public void loadVisitors(String apiAction, String token, String type, String keyword, int lastId, int pageSize, String loadMode){
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isDeviceCompatible()) {
                new GetTodayPreVisitor(apiAction, token, type, keyword, lastId, pageSize, loadMode).execute();
                CommonUtilities.pendingLogout = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Hides the soft keyboard using the window token of the given view, so any attached view in
     * the window works.
     */
    public void hideKeyboard(View view){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Runs a keyword search from the first page. It marks the screen as searched, clears the rows
     * and counters, and loads in "search" mode. An empty field still sends a request with an empty
     * keyword. As the offset is 0, the keyword is stored in listKeyword so scroll pages keep the
     * same filter.
     */
    public void searchVisitors(){
        searchActive = true;
        String keyword = searchInput.getText().toString();
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isDeviceCompatible()) {
                visitorItems.clear();
                lastId = 0;
                loadedCount = 0;
                new GetTodayPreVisitor(apiAction, token, "CHECKED_OUT", keyword, lastId, pageSize, "search").execute();
                CommonUtilities.pendingLogout = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    public void setListeners(){
        searchInput.setOnKeyListener(new View.OnKeyListener(){

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter starts a search, so one press sends one request.
                // Returning true consumes it, while other keys return false and reach the text
                // field as usual.
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    switch(keyCode){

                        case KeyEvent.KEYCODE_ENTER:
                            searchVisitors();
                            hideKeyboard(v);
                            return true;

                        default:
                            return false;
                    }
                }
                return false;
            }
        });

        // Hides the keyboard whenever the search field loses focus.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(v);
                }
            }
        });

        // Touching the list hides the keyboard if the list holds focus. It returns false so
        // scrolling and row clicks still happen.
        visitorListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()){
                    hideKeyboard(v);
                }
                return false;
            }
        });

        qrScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets navigation for the user's role and records this tab as the scan source
                // before the scan screen opens.
                CommonUtilities.navigateHomeByRole(getActivity(), userType);
                SecurityHomeActivityBM.lastScanSource = "TabVisitorFragment";
                // ScanQRcodeFragment2 is used from API 23 on
                Fragment t = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new ScanQRcodeFragment2() : new ScanQRcodeFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // Pops the top back-stack entry before adding the scan fragment. This screen is
                // hidden rather than removed, so its list and position remain when the user comes
                // back.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
                fm.beginTransaction()
                        .add(R.id.frame_container, t).hide(CommonUtilities.screenOf(VisitorCheckedOutNewFragment.this))
                        .addToBackStack("Checked-OutVisitor")
                        .commit();
            }
        });

        // Opens walk-in registration on top of this screen, which is hidden and kept under the
        // back-stack name "Checked-OutVisitor".
        walkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtilities.navigateHomeByRole(getActivity(), userType);
                SecurityHomeActivityBM.lastScanSource = "TabVisitorFragment";

                targetFragment = new RegisterWalkInVisitorNew1();
                if (targetFragment != null) {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.frame_container, targetFragment).hide(CommonUtilities.screenOf(VisitorCheckedOutNewFragment.this))
                            .addToBackStack("Checked-OutVisitor")
                            .commit();
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() { // implements method from interface
            @Override
            public void onRefresh() {
                refreshVisitors();
            }
        });

        // Infinite scroll: requests the next page once the last row is visible, all loaded rows
        // are in the list, and the list is longer than the screen.
        visitorListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The first test holds once every received row is in the adapter. The second skips
                // short lists that fit on one screen, where no scrolling can reach a new page.
                if (loadedCount >= totalItemCount && totalItemCount > visibleItemCount) {
                    if(firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                        // A total that is a multiple of the page size suggests the last response
                        // was full and more may follow. For example, 40 rows lead to a request at
                        // offset 40, while 35 rows stop here.
                        boolean loadMore = totalItemCount % pageSize == 0;
                        // loadingMore blocks repeat requests while onScroll keeps firing at the
                        // bottom. It is cleared on a successful load and on a scroll load that
                        // failed other than with "No Record", so after the end of the list no
                        // further pages are requested until the list is reloaded.
                        if (loadMore && !loadingMore) {
                            loadingMore = true;
                            // The offset advances by one page: 0 after the first load, then 20,
                            // then 40.
                            lastId = lastId + pageSize;
                            loadVisitors(apiAction, token, "CHECKED_OUT", listKeyword, lastId, pageSize, "scroll");
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows a non-cancelable message dialog saying no photo was captured; it closes only through
     * its OK button.
     */
    public void showNoPhotoDialog(){
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout mLayout = (LinearLayout)dialogView.findViewById(R.id.layout_root);
        Button mBtnOK = (Button)dialogView.findViewById(R.id.btn_ok);
        TextView mTvMsg = (TextView)dialogView.findViewById(R.id.tv_msg);
        ImageView iv = (ImageView)dialogView.findViewById(R.id.img_icon);

        // The rounded dialog and button backgrounds are applied only from API 21 on, and older
        // versions keep the layout defaults.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLayout.setBackgroundResource(R.drawable.common_dialog);
            mBtnOK.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try  {
            iv.setImageResource(R.drawable.icon_alert);
            mTvMsg.setText(getResources().getString(R.string.txt_no_photo_captured));
        }
        catch (Exception e) {
            Log.e("Checked-OutVisitor",""+ e.getMessage());
        }

        noPhotoDialog = alertDialogBuilder.create();
        // A transparent window background lets the layout's own drawable be the visible frame of
        // the dialog.
        noPhotoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        noPhotoDialog.show();

        // The OK listener is attached after show and dismisses the dialog stored in noPhotoDialog.
        mBtnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noPhotoDialog.dismiss();
            }
        });

    }

    /**
     * SimpleAdapter subclass built with empty from and to arrays, so the base class binds nothing
     * and getView fills every row itself from the row maps.
     */
    public class CustomVisitorAdapter extends SimpleAdapter {

        private Context context;
        private ArrayList<HashMap<String,Object>> items = new ArrayList<HashMap<String,Object>>();
        public LayoutInflater inflater=null;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        private ArrayList<ProgressBar> progressBars = new ArrayList<>();

        /**
         * Constructor
         *
         * @param context The context where the View associated with this SimpleAdapter is running
         * @param data    A List of Maps. Each entry in the List corresponds to one row in the list. The
         *                Maps contain the data for each row, and should include all the entries specified in
         *                "from"
         * @param resource                Resource identifier of a view layout that defines the views for this list
         *                                item. Unless you override them later, this layout defines both the content
         *                                and the background value for each item.
         * @param from                    A list of column names that will be added to the Map associated with each
         *                                item.
         * @param to                      The views that should display column in the "from" parameter. These should
         *                                all be TextViews.
         */
        private CustomVisitorAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            // The data is cast to ArrayList, so callers must pass an ArrayList of HashMap such as
            // visitorItems.
            this.items = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Child views of a row, cached in the row's tag so a recycled row skips the findViewById
         * lookups.
         */
        private class ViewHolder {
            LinearLayout checkInLayout,checkOutLayout;
            ImageView photo;
            TextView nameText, idText, carText,checkInText,checkOutText;
            ProgressBar progressBar;
            SwipeLayout swipeLayout;
        }

        /**
         * Binds one row: it inflates or reuses the view, sets the photo tap action, shows the
         * preloaded bitmap or a gender default, and fills the name, identity number, vehicle and
         * times, using "-" for empty values.
         */
        @Override
        public View getView(final int position, final View convertView, ViewGroup parent) {
            View vi = convertView;
            try {
                final ViewHolder holder;
                if (convertView == null) {
                    vi = inflater.inflate(R.layout.list_item_visitor, null);
                    holder = new ViewHolder();
                    holder.photo = (ImageView) vi.findViewById(R.id.ivPhoto);
                    holder.nameText = (TextView) vi.findViewById(R.id.tvName);
                    holder.idText = (TextView) vi.findViewById(R.id.tvID);
                    holder.carText = (TextView) vi.findViewById(R.id.tvCar);
                    holder.checkInText = (TextView) vi.findViewById(R.id.tvcheckin);
                    holder.checkOutText = (TextView) vi.findViewById(R.id.tvcheckout);
                    holder.progressBar = (ProgressBar) vi.findViewById(R.id.pb_photo);

                    holder.checkInLayout = (LinearLayout) vi.findViewById(R.id.llCheckin);
                    holder.checkOutLayout = (LinearLayout) vi.findViewById(R.id.llCheckout);

                    holder.swipeLayout = (SwipeLayout) vi.findViewById(R.id.sl_reveal);
                    vi.setTag(holder);
                    // A progress bar is recorded at its position for newly inflated rows. The
                    // image listener looks bars up by the row position
                    // stored in the photo's tag.
                    holder.photo.setTag(position);
                    while (progressBars.size() <= position) progressBars.add(null);
                    progressBars.set(position, holder.progressBar);
                } else {
                    holder = (ViewHolder) vi.getTag();
                    // A reused row adds its bar only when the bar list has exactly position
                    // entries and is still shorter than the item count.
                    if (progressBars.size() < items.size() && progressBars.size() == position) {
                        progressBars.add(position, holder.progressBar);
                    }
                }

                // Both time sections are made visible on each bind, so a reused row shows them as
                // well.
                holder.checkInLayout.setVisibility(View.VISIBLE);
                holder.checkOutLayout.setVisibility(View.VISIBLE);


                // The tap listener is replaced on each bind so it reads the row at the current
                // position, not the one the view first showed.
                holder.photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            // The identity photo is read from the tapped row.
                            String identityPhotoUrl = (String) ((HashMap<String, Object>) getItem(position)).get("identityPhoto");
                            // A null, empty or literal "null" URL shows the no-photo dialog.
                            // Otherwise the URL opens in the image viewer with no transition
                            // animation.
                            if(identityPhotoUrl == null ||
                                    identityPhotoUrl.equalsIgnoreCase("") ||
                                    identityPhotoUrl.equals("null")){
                                showNoPhotoDialog();
                            }else{
                                Intent i = new Intent(getActivity(),ShowImageByUrlActivity.class);
                                i.putExtra("url",identityPhotoUrl);
                                i.putExtra("from","vstChckIn");
                                startActivity(i);
                                getActivity().overridePendingTransition(0, 0);
                            }
                        }catch (Exception e){
                            Log.e("Checked-OutVisitor","Error : "+e.getMessage());
                        }
                    }
                });

                HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
                Bitmap photoBitmap = (Bitmap) item.get("photoBmp");
                String photoUrl = (String) item.get("photo");
                String visitorName = (String) item.get("name");
                String visitorId = (String) item.get("id");
                String vehicleNo = (String) item.get("vehicleNo");
                String status = (String) item.get("status");
                String checkInTime = (String) item.get("checkIn");
                String checkOutTime = (String) item.get("checkOut");
                String genderStatus = (String) item.get("gender");

                // The bitmap was fetched in the background while parsing. Without one, "F"
                // (ignoring case) gets the female default and any other value the male default.
                if (photoBitmap != null) {
                    try {
                        holder.photo.setImageBitmap(photoBitmap);
                    } catch (Exception e) {
                        Log.e("Checked-OutVisitor","image loader Error :"+e.getMessage());
                    }
                }else {
                    if(genderStatus.equalsIgnoreCase("M")){
                        holder.photo.setImageResource(R.drawable.default_photo_male_visitor);
                    }else if(genderStatus.equalsIgnoreCase("F")){
                        holder.photo.setImageResource(R.drawable.default_photo_female_visitor);
                    }else{
                        holder.photo.setImageResource(R.drawable.default_photo_male_visitor);
                    }
                }

                // One second after binding, the photo is shown and the row's progress bar hidden.
                // The Handler is created during binding on the main thread, so the runnable runs
                // there.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        holder.photo.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.GONE);
                    }
                }, 1000);

                holder.nameText.setText(visitorName);
                // Empty identity numbers, vehicle numbers and times are shown as "-".
                if(!visitorId.equalsIgnoreCase("") && !visitorId.equalsIgnoreCase(null)){
                    holder.idText.setText(visitorId);
                }else{
                    holder.idText.setText("-");
                }
                if(!vehicleNo.equalsIgnoreCase("") && !vehicleNo.equalsIgnoreCase(null)){
                    holder.carText.setText(vehicleNo);
                }else{
                    holder.carText.setText("-");
                }

                if(!checkInTime.equalsIgnoreCase("") && !checkInTime.equalsIgnoreCase(null)){
                    holder.checkInText.setText(checkInTime);
                }else{
                    holder.checkInText.setText("-");
                }

                if(!checkOutTime.equalsIgnoreCase("") && !checkOutTime.equalsIgnoreCase(null)){
                    holder.checkOutText.setText(checkOutTime);
                }else{
                    holder.checkOutText.setText("-");
                }

                return vi;
            } catch (Exception e) {
                Log.e("Checked-OutVisitor","Error :" +e.getMessage());
                return vi;
            }
        }
    }

    /**
     * One page request. Its fields fix the parameters at creation; the network call and parsing
     * run in the background, and the list and visibility updates run on the main thread.
     */
    private class GetTodayPreVisitor extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String type;
        private final String keyword;
        private final int lastIdValue;
        private final int limit;
        private final String loadMode;
        private final String token;

        /**
         * Built on the main thread. An offset of 0 means a fresh list, so the keyword is stored in
         * listKeyword for the scroll requests that follow.
         */
        GetTodayPreVisitor(String apiAction, String userToken, String type, String keyword, int lastIdValue, int limit, String loadMode) {
            this.action = apiAction;
            this.token = userToken;
            this.type = type;
            this.keyword = keyword;
            this.lastIdValue = lastIdValue;
            this.limit = limit;
            this.loadMode = loadMode;
            if (lastIdValue == 0) {
                listKeyword = keyword;
            }
        }

        WebService webService= new WebService();
        /**
         * Rows parsed by this task only, kept apart from visitorItems until onPostExecute appends
         * them on the main thread.
         */
        private final ArrayList<HashMap<String, Object>> newItems = new ArrayList<>();

        /**
         * Sends the request and turns each JSON row into a map for the adapter.
         */
        @Override
        protected Void doInBackground(Void... args) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", type);
            requestParams.put("sKeyword", keyword);
            requestParams.put("iLastId", lastIdValue);
            requestParams.put("iLimit", limit);
            // Request the visitor list from the server
            responseData = webService.invokeProjectService(requestParams);
            // Boolean.parseBoolean yields true only for the text "true" in any case, so any other
            // value takes the failure path.
            success = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE",String.valueOf(responseData));

            if (success) {
                try {
                    // The data field is parsed as a JSON array.
                    dataArray = new JSONArray(responseData.get("data").toString());
                    // The count grows by the number of rows reported before they are parsed.
                    loadedCount = loadedCount + dataArray.length();
                    for (int i=0; i < dataArray.length(); i++) {
                        // getString throws JSONException if a key is missing. That ends the loop,
                        // and the rows already collected are kept.
                        JSONObject c = dataArray.getJSONObject(i);
                        // Storing each json item in variable
                        visitorId = c.getString("id");
                        visitorName = c.getString("name");
                        gender = c.getString("gender");
                        photoUrl = c.getString("photo");
                        identityPhotoUrl = c.getString("identityPhoto");
                        status = c.getString("status");
                        identityType = c.getString("identityType");
                        identityNo = c.getString("identityNo");
                        vehicleType = c.getString("vehicleType");
                        vehicleNo = c.getString("vehicleNo");
                        visitTime = c.getString("visitTime");
                        checkIn = c.getString("checkIn");
                        checkOut = c.getString("checkOut");

                        HashMap<String, Object> visitor = new HashMap<String, Object>();

                        Bitmap photoBitmap = null;

                        // The photo is fetched synchronously on this background thread, but only
                        // for a URL that is neither empty nor the text "null"; otherwise the
                        // bitmap stays null and the row uses a gender default.
                        if(!photoUrl.equals("null") && !photoUrl.equals("")){
                            photoBitmap = imageLoader.loadImageSync(photoUrl);

                        }
                        // The server's visitor id goes under visitorID for the profile screen,
                        // while the identity number goes under id, which the row shows as the
                        // visitor's ID.
                        visitor.put("visitorID", visitorId);
                        visitor.put("id", identityNo);
                        visitor.put("name", visitorName);
                        visitor.put("status", statusText);
                        visitor.put("checkIn", checkIn);
                        visitor.put("checkOut", checkOut);
                        visitor.put("gender",gender);
                        visitor.put("photo",photoUrl);
                        visitor.put("identityPhoto", identityPhotoUrl);
                        visitor.put("vehicleNo",vehicleNo);
                        visitor.put("photoBmp", photoBitmap);
                        // Rows are collected here and appended to the shared visitorItems list
                        // on the main thread; callers that start a fresh load clear the list
                        // first, and a scroll load appends to it.
                        newItems.add(visitor);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("Checked-OutVisitor", "Fail to catch json data. ");
                }
            }else{
                Log.e("Checked-OutVisitor","Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * Runs on the main thread after the request finishes.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // New rows are appended before the isAdded check, so the backing list grows even when
            // the fragment is detached.
            visitorItems.addAll(newItems);

            // Hides whichever loader onPreExecute showed: the inline indicator for "first", the
            // dialog for other modes.
            if(loadMode.equalsIgnoreCase("first")){
                CommonUtilities.hideLoader(loadingIndicator);
            }else{
                CommonUtilities.dismissProgressDialog();
            }


            // View changes are made only while the fragment is attached to its activity.
            if (isAdded()) {
                if (success) {
                    // lastId keeps the offset just used, so the next scroll request follows on
                    // from it.
                    lastId = lastIdValue;

                    refreshLayout.setVisibility(View.VISIBLE);

                    coordinatorLayout.setVisibility(View.VISIBLE);

                    emptyLayout.setVisibility(View.GONE);

                    // First page: set up the adapter.
                    if (lastIdValue == 0) {
                        try {
                            if(getActivity() != null){
                                // prepare the adapter
                                visitorAdapter = new CustomVisitorAdapter(
                                        getActivity(), visitorItems,
                                        R.layout.list_item_visitor, new String[]{},
                                        new int[]{}
                                );
                                visitorListView.setAdapter(visitorAdapter);
                                visitorListView.setTextFilterEnabled(true);
                                visitorAdapter.notifyDataSetChanged();

                                visitorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // clickEnabled is cleared before navigating, so a second
                                        // tap is ignored until the flag is set true again.
                                        if(CommonUtilities.clickEnabled){
                                            CommonUtilities.clickEnabled = false;
                                            try {
                                                CommonUtilities.navigateHomeByRole(getActivity(), userType);
                                                // The row's visitorID is passed as "ID", with caller
                                                // "CheckInVisitor", to the profile fragment, which
                                                // is added on top while this screen is hidden.
                                                String visitorId = (String) ((HashMap) visitorAdapter.getItem(position)).get("visitorID");
                                                targetFragment = new VisitorProfileFragment();
                                                FragmentManager fm = getActivity().getSupportFragmentManager();
                                                Bundle bundle = new Bundle();
                                                bundle.putString("ID",visitorId);
                                                bundle.putString("caller","CheckInVisitor");
                                                targetFragment.setArguments(bundle);
                                                fm.beginTransaction().add(R.id.frame_container, targetFragment)
                                                        .hide(CommonUtilities.screenOf(VisitorCheckedOutNewFragment.this))
                                                        .addToBackStack("VisitorProfileFragment")
                                                        .commit();
                                            } catch (Exception e) { Log.d("Checked-OutVisitor", e.getMessage()); }
                                        }else{
                                            Log.d("Jack","flag disable");
                                        }
                                    }
                                });
                            }

                        } catch (Exception e){
                            Log.e("Checked-OutVisitor","Error :"+e.getMessage());
                        }
                    // Later pages: the adapter exists, so just refresh the list.
                    }else{
                        visitorAdapter.notifyDataSetChanged();
                    }

                    // Clearing the flag after a successful page allows the next scroll request.
                    loadingMore = false;

                } else {
                    // With no rows loaded at all, the list is hidden and the empty view shows the
                    // search or the plain message, depending on searchActive.
                    if (loadedCount==0){
                        // No data found, hide the refreshLayout and show emptyLayout
                        refreshLayout.setVisibility(View.GONE);
                        coordinatorLayout.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(View.VISIBLE);
                        if(searchActive){
                            emptyText.setText(getResources().getString(R.string.txt_no_check_in_search));
                        }else{
                            emptyText.setText(getResources().getString(R.string.txt_no_check_in));
                        }
                    }else{
                        // After some rows have loaded, a failed scroll load keeps the list on
                        // screen; any other load hides the list and shows the empty view. A page
                        // that failed other than with "No Record" (the end of the list) gives its
                        // offset back, so the next scroll asks for it again.
                        if(loadMode.equalsIgnoreCase("scroll")){
                            if (!"No Record".equals(responseData.get("error"))) {
                                // Example: a failed scroll request at offset 40 moves lastId back
                                // to 20, so the next scroll asks for 40 again.
                                lastId = lastId - pageSize;
                                loadingMore = false;
                            }
                            refreshLayout.setVisibility(View.VISIBLE);
                            coordinatorLayout.setVisibility(View.VISIBLE);
                            emptyLayout.setVisibility(View.GONE);
                        }else{
                            refreshLayout.setVisibility(View.GONE);
                            coordinatorLayout.setVisibility(View.VISIBLE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

        /**
         * Runs on the main thread before the request: "first" mode uses the inline indicator, and
         * any other mode shows a loading dialog, which onPostExecute hides again.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(loadMode.equalsIgnoreCase("first")){
                CommonUtilities.showLoader(loadingIndicator);
            }else{
                CommonUtilities.showLoadingDialog(getActivity(),getResources().getString(R.string.loading_progress));
            }


        }
    }

    /**
     * Universal Image Loader listener that switches between a row's photo and its progress bar.
     * The row is found from the position stored in the photo's tag, and the bar from progressBars
     * at that same position.
     */
    private ImageLoadingListener imageListener = new ImageLoadingListener() {
        @Override
        public void onLoadingComplete(String imageUri, View view,
                             Bitmap loadedImage) {
            ImageView iv = (ImageView) view;
            // The tag holds the row position that getView set on the photo.
            int location = (int) iv.getTag();
            String visitorPhoto = (String) ((HashMap) visitorAdapter.getItem(location)).get("Photo");
            iv.setImageBitmap(loadedImage);

            ProgressBar progressBar = progressBars.get(location);
            iv.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            ImageView iv = (ImageView) view;
            int location = (int) iv.getTag();
            ProgressBar progressBar = progressBars.get(location);
            iv.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view,
                           FailReason failReason) {
            ImageView iv = (ImageView) view;
            int location = (int) iv.getTag();
            try {
                // Reads the gender under OwnerGender: "F" gets the female user default and any
                // other value the male one. A null value throws, is logged, and leaves the image
                // unchanged.
                String visitorGender = (String) ((HashMap) visitorAdapter.getItem(location)).get("OwnerGender");
                if(visitorGender.equals("M") || !visitorGender.equals("F")){
                    iv.setImageResource(R.drawable.default_photo_male_user);
                } else if(visitorGender.equals("F")){
                    iv.setImageResource(R.drawable.default_photo_female_user);
                }
            }catch (Exception e){
                Log.wtf("Jack","Error :"+e.getMessage());
            }


            // Whatever happened to the image, the photo is shown and the progress bar hidden.
            ProgressBar progressBar = progressBars.get(location);
            iv.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        // On cancel the visibility is restored without changing the image.
        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            ImageView iv = (ImageView) view;
            int location = (int) iv.getTag();
            ProgressBar progressBar = progressBars.get(location);
            iv.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    };

}
