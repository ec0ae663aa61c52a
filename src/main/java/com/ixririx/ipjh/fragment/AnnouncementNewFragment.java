/*
 * Shows a paged, pull-to-refresh list of announcements fetched from a web service. Owner and staff
 * users can add announcements and can delete their own by swiping a row. The `announcements` list
 * of row maps is shared: the fetch task appends each page to it on the UI thread, and
 * CustomAnnouncementAdapter renders it, while `lastId`, `loadedCount` and `loadingMore` let the
 * scroll listener request later pages. Tapping an unread row first sends a READ status update, and
 * the detail screen opens only after that update succeeds. When a pending notification is being
 * opened, onCreate sends its READ update in place of the first list load, and the update task then
 * loads the list.
 */
package com.ixririx.ipjh.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.DrawerNew.NavDrawerItemNew;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;

public class AnnouncementNewFragment extends Fragment {

    private TextView toolbarTitle;
    private ImageView toolbarIcon;
    private ImageButton toolbarBackButton;
    private ListView announcementList;
    private LinearLayout announcementLayout;
    private CustomAnnouncementAdapter announcementAdapter;
    private AVLoadingIndicatorView loadingIndicator;
    private CoordinatorLayout coordinatorLayout;
    private FloatingActionButton addAnnouncementFab;
    private LinearLayout noAnnouncementLayout;
    private TextView noAnnouncementText;
    private Button addAnnouncementButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AccountSettingManager accountSettingManager;

    /**
     * Modal dialog that UpdateAnnouncementTask shows for any source other than direct. It is
     * created in onCreate so that it exists before any update runs.
     */
    ProgressDialog progressDialog;
    /**
     * Held in a field so that the button listeners, attached after the dialog is shown, can
     * dismiss it.
     */
    private AlertDialog confirmDialog;

    /**
     * Both tasks share these two fields rather than keeping their own copies. Each task writes
     * them in doInBackground and reads them back in its onPostExecute.
     */
    HashMap<String,Object> responseData;
    Boolean requestSucceeded;
    Fragment pendingFragment = null;

    /**
     * Holds the last page parsed by GetAnnouncements3Task; onPostExecute reads its length.
     */
    JSONArray announcementArray;
    SessionManager sessionManager;

    /**
     * Sent as sAction. GetAnnouncements3Task compares its action to this field by reference, and
     * the two match because loadAnnouncements passes this same field into the task.
     */
    private String getAnnouncementsAction = "getAnnouncements3";
    private String updateStatusAction = "updtAnnouncementStatus2";

    /**
     * A single RequestParams instance reused by both tasks; each doInBackground puts the keys it
     * needs into it before calling the service.
     */
    RequestParams requestParams = new RequestParams();

    /**
     * Backing list for the adapter, which keeps this same instance. Refresh, the refresh broadcast
     * and a successful delete all empty it before reloading.
     */
    ArrayList<HashMap<String, Object>> announcements = new ArrayList<HashMap<String, Object>>();

    private String companyId = "";
    private String userId = "";
    private String token = "";
    private String userType = "";
    private Boolean loggedIn = false;
    private String fragmentFrom = "";

    /**
     * Paging works in steps of this size: the first request sends iLastId 0, the next scroll
     * request sends 20, then 40, and so on.
     */
    final int pageSize = 20;
    /**
     * Offset sent as iLastId. The scroll listener raises it by pageSize, resetScrollLoad lowers it
     * again, and refresh and delete set it back to 0.
     */
    int lastId = 0;
    /**
     * Number of rows received from the server since the last reset. It is raised on the worker
     * thread, and the scroll listener and the empty-state check in onPostExecute read it.
     */
    int loadedCount = 0;
    /**
     * Blocks a second scroll request while one is in flight. It is cleared in a successful
     * onPostExecute or in resetScrollLoad.
     */
    Boolean loadingMore = false;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Set to false in onCreate when the announcements module setting is disabled. Owner and staff
     * users then get neither the toolbar add icon nor the empty-state add button.
     */
    private boolean announcementsEnabled = true;


    public AnnouncementNewFragment() {

    }

    /**
     * Reads session values, launch arguments and the module flag before any view exists, because
     * initViews, the role checks and every request depend on userType, token and
     * announcementsEnabled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity());

        // When no one is logged in, token, the ids and userType stay empty strings, so every role
        // check in this class takes its non-owner, non-staff branch.
        if (sessionManager.isLoggedIn()) {
            loggedIn = true;
            sessionManager.requireLogin();
            HashMap<String, String> userDetails = sessionManager.getUserDetails();
            token = userDetails.get("token");
            companyId = userDetails.get("companyid");
            userId = userDetails.get("userid");
            userType = userDetails.get("usertype");
        }

        Bundle bundle = getArguments();

        if (bundle != null) {

            fragmentFrom = bundle.getString("FRAGMENT_FROM");

            Log.d("AnnouncementNewFragment", "bundle: " + bundle);
        }

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        accountSettingManager.getAccountSettingsMap();
        // The module flag is checked only once settings have loaded and the map has entries;
        // otherwise announcements stay enabled by default.
        if (CommonUtilities.isModuleSettingLoaded) {
            if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
                if (!CommonUtilities.moduleSettingManagers.get("NEIGHBOUR_ANNOUNCEMENTS").isEnabled()) {
                    announcementsEnabled = false;
                }
            }
        }

        // While a notification is being opened, it is marked read here. setListeners then skips
        // its own first load, because UpdateAnnouncementTask loads the list when this update
        // finishes.
        if (CommonUtilities.isRefreshing) {
            openPendingAnnouncement();
        }

        // EditAnnouncementFragment sends this after a save; unregistered in onDestroy.
        ContextCompat.registerReceiver(getActivity(), refreshReceiver, new IntentFilter("com.ixririx.ipjh.refresh_announcement_listing"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Restarts paging from offset 0 with the refresh source, so the loading dialog is shown. The
     * finished task builds a new adapter, because its lastId is 0.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            announcements.clear();
            lastId = 0;
            loadedCount = 0;
            loadAnnouncements(lastId, pageSize, "refresh");
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, against the same activity.
        getActivity().unregisterReceiver(refreshReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // initViews must run before setListeners, which attaches handlers to the views found here
        // and may start the first load.
        View rootView = inflater.inflate(R.layout.fragment_announcement_new, container, false);

        initViews(rootView);
        setListeners();

        return rootView;
    }

    /**
     * Binds the views and sets up the toolbar. The add icon is shown only to OWNER or STAFF users,
     * matched ignoring case, and only while announcements are enabled.
     */
    public void initViews(View view) {

        toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        toolbarIcon = (ImageButton) view.findViewById(R.id.toolbar_icon);
        toolbarBackButton = (ImageButton) view.findViewById(R.id.toolbar_back_btn);
        // Keeps the soft keyboard hidden when this screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        announcementList = (ListView) view.findViewById(R.id.lv_announcement);
        announcementLayout = (LinearLayout) view.findViewById(R.id.ll_announcement);
        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.cl_announcement_list);
        addAnnouncementFab = (FloatingActionButton) view.findViewById(R.id.fab_add_announcement);
        noAnnouncementLayout = (LinearLayout) view.findViewById(R.id.ll_no_announcement);
        noAnnouncementText = (TextView) view.findViewById(R.id.tv_no_announcement);
        addAnnouncementButton = (Button) view.findViewById(R.id.btn_add_announcement);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);

        toolbarTitle.setText(getResources().getString(R.string.txt_announcements));
        toolbarIcon.setBackgroundResource(R.drawable.ic_toolbar_add);
        toolbarIcon.setVisibility(View.GONE);
        toolbarBackButton.setVisibility(View.VISIBLE);
        if (userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF")) {
            if (announcementsEnabled) {
                toolbarIcon.setVisibility(View.VISIBLE);
            } else {
                toolbarIcon.setVisibility(View.GONE);
            }
        } else {
            toolbarIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a fetch for pageSize rows after offset curLastId, but only when the network is up and
     * the device check passes. If either check fails, it undoes a scroll request's offset step,
     * closes any loading dialog and shows the matching message. The source (first, refresh or
     * scroll) is carried into the task, where it chooses between the inline loader and the modal
     * dialog.
     */
    public void loadAnnouncements(int curLastId, int pageSize, String source) {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isDeviceCompatible()) {
                new GetAnnouncements3Task(getAnnouncementsAction, token, userType, curLastId, pageSize, source).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                resetScrollLoad(source);
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }

        } else {
            resetScrollLoad(source);
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Rolls back the step the scroll listener took before calling loadAnnouncements, so that the
     * next scroll asks for the same page again. For example, lastId 40 goes back to 20 and
     * loadingMore is cleared. First and refresh loads never advanced lastId, so they are left
     * alone.
     */
    private void resetScrollLoad(String source) {
        if (source.equalsIgnoreCase("scroll")) {
            loadingMore = false;
            lastId -= pageSize;
        }
    }

    public void hideKeyboard(View view){

        // Closes the soft keyboard attached to the given view's window.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Wires the toolbar, the add button, pull-to-refresh, touch and scroll handlers. It then
     * starts the first page load, unless a pending notification's update task will start it.
     */
    public void setListeners() {

        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the most recent back-stack entry from the activity's fragment manager.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        addAnnouncementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens EditAnnouncementFragment in Add mode. Hiding this fragment rather than
                // replacing it keeps its list and state alive, and the back-stack entry shows it
                // again on back.
                Fragment addAnnouncementFragment = new EditAnnouncementFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "AnnouncementNewFragment");
                bundle.putString("action_type", "Add");
                addAnnouncementFragment.setArguments(bundle);

                fragmentManager.beginTransaction()
                        .hide(AnnouncementNewFragment.this)
                        .add(R.id.frame_container, addAnnouncementFragment)
                        .addToBackStack("AnnouncementNewFragment")
                        .commit();
            }
        });

        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same transaction as the add button, reached from the toolbar icon that initViews
                // shows only to owner and staff users.
                Fragment addAnnouncementFragment = new EditAnnouncementFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "AnnouncementNewFragment");
                bundle.putString("action_type", "Add");
                addAnnouncementFragment.setArguments(bundle);

                fragmentManager.beginTransaction()
                        .hide(AnnouncementNewFragment.this)
                        .add(R.id.frame_container, addAnnouncementFragment)
                        .addToBackStack("AnnouncementNewFragment")
                        .commit();
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Network and device are checked before anything is cleared, so a failed check
                // leaves the current list on screen.
                if (CommonUtilities.isNetworkAvailable(getActivity())) {

                    if (CommonUtilities.isDeviceCompatible()) {

                        // The indicator is turned off again at the end of this same call. Progress
                        // is then shown by the loading dialog that the refresh source opens.
                        swipeRefreshLayout.setRefreshing(true);
                        announcements.clear();
                        lastId = 0;
                        loadedCount = 0;
                        loadAnnouncements(lastId, pageSize, "refresh");
                        CommonUtilities.pendingLogout = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String msg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), msg, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String msg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), msg, false);
                }

                swipeRefreshLayout.setRefreshing(false);
            }
        });

        announcementLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Hides the keyboard only if the touched layout holds focus. Returning false lets
                // the touch continue to the child views.
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }

                return false;
            }
        });

        announcementList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Request the next page once the end of a full page has been reached
                if (loadedCount >= totalItemCount) {

                    // Worked case with pageSize 20. After the first page, totalItemCount and
                    // loadedCount are both 20. With 8 rows visible from index 12, 12 + 8 == 20 and
                    // 20 % 20 == 0, so the next page is requested. A short page of 15 rows makes
                    // the total 35, which is not a multiple of 20, so no further requests are made
                    // until a refresh.
                    if (totalItemCount > visibleItemCount && (firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0 && totalItemCount % pageSize == 0 && !loadingMore) {

                        // Set before the request so that further onScroll calls at the bottom
                        // don't repeat it. If the request can't be sent, resetScrollLoad undoes
                        // both changes.
                        loadingMore = true;
                        lastId += pageSize;

                        loadAnnouncements(lastId, pageSize, "scroll");
                    }
                }
            }
        });

        // During a pending-notification open, the first load comes from UpdateAnnouncementTask
        // instead of here.
        if (!CommonUtilities.isRefreshing) {
            loadAnnouncements(lastId, pageSize, "first");
        }
    }

    /**
     * Sends one status change (READ or DELETE here) for one announcement, with the same network
     * and device checks as loadAnnouncements. Only openPendingAnnouncement passes the direct
     * source, which skips the progress dialog.
     */
    public void updateAnnouncement(String announcementId, String statusType,String source) {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isDeviceCompatible()) {
                new UpdateAnnouncementTask(updateStatusAction, token, announcementId, statusType, source).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }


    /**
     * SimpleAdapter is used only for its data list and getItem. The from and to arrays are empty,
     * so every field is bound in getView.
     */
    public class CustomAnnouncementAdapter extends SimpleAdapter {
        private Context context;
        private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        public LayoutInflater inflater = null;
        private ImageLoader imageLoader = ImageLoader.getInstance();

        public CustomAnnouncementAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            // The cast requires the data to be an ArrayList of HashMap, which announcements is.
            this.items = (ArrayList<HashMap<String, Object>>) data;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            try {
                // Fresh rows are inflated and their views cached in a ViewHolder tag; recycled
                // rows reuse the cached views.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_announcement, null);

                    holder = new ViewHolder();

                    holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
                    holder.contentView = (TextView) convertView.findViewById(R.id.tvContent);
                    holder.timeView = (TextView) convertView.findViewById(R.id.tvTime);
                    holder.trashIcon = (ImageView) convertView.findViewById(R.id.ivTrash);
                    holder.itemBackground = (LinearLayout) convertView.findViewById(R.id.ll_noti_bg);
                    holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.sl_reveal);

                    convertView.setTag(holder);
                } else
                    holder = (ViewHolder) convertView.getTag();

                // Runs on every bind, for new and recycled rows alike. Dragging from the right
                // reveals bottom_wrapper, which is laid under the row surface.
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, convertView.findViewById(R.id.bottom_wrapper));
                // The listener only logs swipe events.
                holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override
                    public void onStartOpen(SwipeLayout swipeLayout) {
                        Log.d("AnnouncementNewFragment", "onStartOpen");
                    }

                    @Override
                    public void onHandRelease(SwipeLayout swipeLayout, float v, float v1) {
                        Log.d("AnnouncementNewFragment", "onHandRelease");
                    }

                    @Override
                    public void onStartClose(SwipeLayout swipeLayout) {
                        Log.d("AnnouncementNewFragment", "onStartClose");
                    }

                    @Override
                    public void onOpen(SwipeLayout swipeLayout) {
                        Log.d("AnnouncementNewFragment", "onOpen");
                    }

                    @Override
                    public void onClose(SwipeLayout swipeLayout) {
                        Log.d("AnnouncementNewFragment", "onClose");
                    }

                    @Override
                    public void onUpdate(SwipeLayout swipeLayout, int i, int i1) {
                        Log.d("AnnouncementNewFragment", "onUpdate");
                    }
                });

                // Each row map comes from GetAnnouncements3Task, which stores every field as a
                // String except senderPhoto.
                HashMap<String, Object> paymentListItemData = (HashMap<String, Object>) getItem(position);

                final String announcementId = (String) paymentListItemData.get("announcementId");
                String senderId = (String) paymentListItemData.get("senderId");
                String title = (String) paymentListItemData.get("title");
                String content = (String) paymentListItemData.get("content");
                final String read = (String) paymentListItemData.get("read");
                String status = (String) paymentListItemData.get("status");
                String postNow = (String) paymentListItemData.get("postNow");
                String postTime = (String) paymentListItemData.get("postTime");
                String createdTime = (String) paymentListItemData.get("createdTime");

                // Read rows get the unread tint with 0x33 alpha, so they look paler. A read value
                // other than Y or N leaves the background the recycled row already had.
                if (read.equalsIgnoreCase("Y")) {
                    holder.itemBackground.setBackgroundColor(Color.parseColor("#33eef9fd"));
                } else if (read.equalsIgnoreCase("N")) {
                    holder.itemBackground.setBackgroundColor(Color.parseColor("#eef9fd"));
                }

                holder.titleView.setText(CommonUtilities.encodeSecureValue(title));
                holder.contentView.setText(CommonUtilities.encodeSecureValue(content));

                String createdTimeString = "";
                int textColor = 0;

                // Status A with postNow Y shows the created time as relative text, and status A
                // otherwise shows the post time. Any other status shows the scheduled message in
                // the error color, with its [date, time] placeholder replaced by the relative post
                // time.
                if (status.equalsIgnoreCase("A")) {
                    if (postNow.equalsIgnoreCase("Y")) {
                        textColor = getResources().getColor(R.color.txt_subtitle_light_black_color);
                        createdTimeString = CommonUtilities.getRelativeTimeFromDisplay(getContext(), createdTime);
                    } else {
                        textColor = getResources().getColor(R.color.txt_subtitle_light_black_color);
                        createdTimeString = CommonUtilities.getRelativeTimeFromDisplay(getContext(), postTime);
                    }
                } else {
                    textColor = getResources().getColor(R.color.txt_error);
                    createdTimeString = getResources().getString(R.string.txt_scheduled_to_post_on_msg).replace("[date, time]", CommonUtilities.getRelativeTimeFromDisplay(getContext(), postTime));
                }

                holder.timeView.setTextColor(textColor);
                holder.timeView.setText(createdTimeString);

                // Swipe, and so the trash button, is enabled only for OWNER or STAFF users on
                // announcements they sent. The senderId comparison ignores case.
                if (userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF")) {
                    if (senderId.equalsIgnoreCase(userId)) {
                        holder.swipeLayout.setSwipeEnabled(true);
                    } else {
                        holder.swipeLayout.setSwipeEnabled(false);
                    }
                } else {
                    holder.swipeLayout.setSwipeEnabled(false);
                }

                // A new listener is set on each bind so that it carries this row's announcement
                // id.
                holder.trashIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDeleteConfirmDialog(announcementId, read);
                    }
                });

            } catch (Exception ex) {
                // A failure while binding is only logged, and the row is still returned, possibly
                // partly filled.
                Log.e("AnnouncementNewFragment", "Error :" + ex.getMessage());
            }

            return convertView;
        }

        /**
         * Caches a row's child views in its tag so that recycled rows skip findViewById.
         */
        private class ViewHolder {

            TextView titleView;
            TextView contentView;
            TextView timeView;
            ImageView trashIcon;
            LinearLayout itemBackground;
            SwipeLayout swipeLayout;
        }
    }

    /**
     * Shows a two-button confirmation built from a shared layout. It can't be cancelled by back or
     * an outside touch, so one of its buttons must close it. Yes sends a DELETE with an empty
     * source, which shows the progress dialog and, on success, reloads the list from offset 0.
     */
    private void showDeleteConfirmDialog(final String announcementId, final String status) {
        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogLayout.findViewById(R.id.layout_root);
        ImageView imgIcon = (ImageView) dialogLayout.findViewById(R.id.img_icon);
        Button btnNegative = (Button) dialogLayout.findViewById(R.id.btn_negative);
        Button btnPositive = (Button) dialogLayout.findViewById(R.id.btn_positive);
        TextView tvMsg = (TextView) dialogLayout.findViewById(R.id.tv_msg);

        // On Lollipop and later, the root and buttons get the dialog background drawables; older
        // versions keep the layout's own backgrounds.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnPositive.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnNegative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {
            imgIcon.setImageResource(R.drawable.icon_alert);
            btnPositive.setText(getResources().getString(R.string.txt_action_yes).toUpperCase());
            btnNegative.setText(getResources().getString(R.string.txt_action_cancel).toUpperCase());

            tvMsg.setText(getResources().getString(R.string.txt_delete_announcement_msg2));

        } catch (Exception ex) {
            Log.e("AnnouncementNewFragment", "" + ex.getMessage());
        }

        confirmDialog = dialogBuilder.create();
        // A transparent window background lets only the layout's own background show.
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.show();

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
                updateAnnouncement(announcementId, "DELETE", "");
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });

    }


    /**
     * Fetches one page: the request and JSON parsing run off the UI thread into pageItems.
     * onPostExecute then appends those rows to announcements on the UI thread and updates the
     * views. The task's own lastId and limit fields hide the fragment's, so every check below sees
     * the values this request was made with.
     */
    private class GetAnnouncements3Task extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String userType;
        private final int lastId;
        private final int limit;
        private final String source;
        private final ArrayList<HashMap<String, Object>> pageItems = new ArrayList<HashMap<String, Object>>();

        GetAnnouncements3Task(String action, String token, String userType, int lastId, int limit, String source) {
            this.action = action;
            this.token = token;
            this.userType = userType;
            this.lastId = lastId;
            this.limit = limit;
            this.source = source;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A first load shows the inline loader inside the layout; refresh and scroll loads
            // show the modal loading dialog.
            if (source.equalsIgnoreCase("first")) {
                CommonUtilities.showLoader(loadingIndicator);
            } else {
                CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", userType);
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", limit);

            responseData = webService.invokeProjectService(requestParams);
            // Any success value other than the text true, ignoring case, counts as failure.
            // onPostExecute then shows either the empty state or a no-more toast.
            requestSucceeded = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));

            if (requestSucceeded) {

                try {

                    // Reference comparison; it matches because loadAnnouncements passes the
                    // getAnnouncementsAction field itself.
                    if (action == getAnnouncementsAction) {

                        announcementArray = new JSONArray(responseData.get("data").toString());
                        // Raised here on the worker thread by the full page length, before the
                        // rows reach the list.
                        loadedCount += announcementArray.length();

                        for (int i = 0; i < announcementArray.length(); i++) {

                            JSONObject jObject = announcementArray.getJSONObject(i);

                            String announcementId = jObject.getString("announcementId");
                            String senderId = jObject.getString("senderId");
                            String senderName = jObject.getString("senderName");
                            String senderGender = jObject.getString("senderGender");
                            String senderPhotoPath = jObject.getString("senderPhoto");
                            String title = jObject.getString("title");
                            String content = jObject.getString("content");
                            // getString throws when a key is missing, which ends parsing partway
                            // through the page. Rows already parsed stay in pageItems and are
                            // still appended.
                            String read = jObject.getString("read");
                            String status = jObject.getString("status");
                            String postNow = jObject.getString("postNow");
                            String postTime = jObject.getString("postTime");
                            String shareManagement = jObject.getString("shareManagement");
                            String shareResidentOwner = jObject.getString("shareResidentOwner");
                            String shareResident = jObject.getString("shareResident");
                            String shareCommittee = jObject.getString("shareCommittee");
                            String shareSecurity = jObject.getString("shareSecurity");
                            String createdTime = jObject.getString("createdTime");
                            String modifiedTime = jObject.getString("modifiedTime");

                            HashMap<String, Object> announcementMap = new HashMap<String, Object>();

                            announcementMap.put("announcementId", announcementId);
                            announcementMap.put("senderId", senderId);
                            announcementMap.put("senderName", senderName);
                            announcementMap.put("senderGender", senderGender);
                            announcementMap.put("title", title);
                            announcementMap.put("content", content);
                            announcementMap.put("read", read);
                            announcementMap.put("status", status);
                            announcementMap.put("postNow", postNow);
                            announcementMap.put("postTime", postTime);
                            announcementMap.put("shareManagement", shareManagement);
                            announcementMap.put("shareResidentOwner", shareResidentOwner);
                            announcementMap.put("shareResident", shareResident);
                            announcementMap.put("shareCommittee", shareCommittee);
                            announcementMap.put("shareSecurity", shareSecurity);
                            announcementMap.put("createdTime", createdTime);
                            announcementMap.put("modifiedTime", modifiedTime);

                            Bitmap senderPhoto = null;

                            // getString gives the text null for a JSON null, so both that and an
                            // empty path skip the download. Photos are loaded synchronously on
                            // this worker thread, so each row with a photo lengthens the task.
                            if ((!senderPhotoPath.equals("null") && !senderPhotoPath.equals(""))) {
                                senderPhoto = imageLoader.loadImageSync(senderPhotoPath);
                            }

                            announcementMap.put("senderPhoto", senderPhoto);

                            pageItems.add(announcementMap);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("AnnouncementNewFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("AnnouncementNewFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Appended before the isAdded check, so the list grows even when the fragment is no
            // longer attached.
            announcements.addAll(pageItems);

            // Closes whichever loader onPreExecute opened for this source.
            if (source.equalsIgnoreCase("first")) {
                CommonUtilities.hideLoader(loadingIndicator);
            } else {
                CommonUtilities.dismissProgressDialog();
            }

            if (isAdded()) {
                if (requestSucceeded == true) {

                    coordinatorLayout.setVisibility(View.VISIBLE);
                    noAnnouncementLayout.setVisibility(View.GONE);

                    // This task's own lastId is 0 for first, refresh and post-delete loads, which
                    // build a new adapter over the shared list; later pages only notify the
                    // existing adapter.
                    if (lastId == 0) {

                        Log.d("Sam", String.valueOf(announcementArray.length()));

                        try {

                            if (getActivity() != null) {

                                // The adapter shares the announcements list, not a copy. Rows
                                // added in onPostExecute appear once the adapter is notified.
                                announcementAdapter = new CustomAnnouncementAdapter(getActivity(), announcements, R.layout.list_single_announcement, new String[]{}, new int[]{});

                                announcementList.setAdapter(announcementAdapter);
                                announcementList.setTextFilterEnabled(true);

                                announcementAdapter.notifyDataSetChanged();

                                // The click listener is replaced each time a new adapter is built.
                                announcementList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                                        try {

                                            HashMap<String, Object> announcement = (HashMap<String, Object>) announcementAdapter.getItem(position);
                                            final String announcementId = (String) announcement.get("announcementId");
                                            String read = (String) announcement.get("read");

                                            // An unread tap decrements the Announcements badge
                                            // under the e-info drawer group, marks the row read
                                            // locally, tints it and sends READ. The detail screen
                                            // then opens from UpdateAnnouncementTask, and only if
                                            // that update succeeds. A read tap opens the detail
                                            // screen at once.
                                            if (read.equalsIgnoreCase("N")) {

                                                // Groups and items are matched by their titles
                                                // against string resources, so any other group or
                                                // item is left unchanged.
                                                for (Map.Entry<String, List<NavDrawerItemNew>> entry : CommonUtilities.drawerItemsByGroup.entrySet()) {

                                                    String groupTitle = entry.getKey();
                                                    List<NavDrawerItemNew> navDrawerItems = entry.getValue();

                                                    if (groupTitle.equals(getString(R.string.txt_e_info))) {
                                                        for (NavDrawerItemNew item : navDrawerItems) {
                                                            if (item.getTitle().equals(getString(R.string.txt_announcements))) {
                                                                item.setBadgeCount(item.getBadgeCount() - 1);
                                                            }
                                                        }
                                                    }
                                                }

                                                ((LinearLayout) view.findViewById(R.id.ll_noti_bg)).setBackgroundColor(Color.parseColor("#33eef9fd"));
                                                // position indexes the same list the adapter reads,
                                                // so the read flag survives later rebinds of this
                                                // row.
                                                announcements.get(position).put("read", "Y");

                                                updateAnnouncement(announcementId, "READ", "");

                                            } else {

                                                // Opens the detail screen for this announcement,
                                                // hiding the list so it returns on back.
                                                Fragment announcementFragment = new ViewAnnouncementFragment();

                                                Bundle bundle = new Bundle();
                                                bundle.putString("announcementId", announcementId);
                                                bundle.putString("FRAGMENT_FROM", "AnnouncementNewFragment");
                                                announcementFragment.setArguments(bundle);

                                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                                fragmentManager.beginTransaction()
                                                        .hide(AnnouncementNewFragment.this)
                                                        .add(R.id.frame_container, announcementFragment)
                                                        .addToBackStack("AnnouncementNewFragment")
                                                        .commit();
                                            }

                                        } catch (IndexOutOfBoundsException ex) {
                                            // A stale position is logged and the tap is ignored.
                                            Log.e("AnnouncementNewFragment", "Index out of bound Error :" + ex.getMessage());
                                        }
                                    }
                                });
                            }

                        } catch (Exception ex) {
                            Log.e("AnnouncementNewFragment", "Error :" + ex.getMessage());
                        }
                    } else {
                        announcementAdapter.notifyDataSetChanged();
                    }

                    // Cleared only on success, which lets the scroll listener request the next
                    // page.
                    loadingMore = false;
                } else {

                    Log.d("Sam", String.valueOf(loadedCount));

                    // A loadedCount of 0 means nothing has been received since the last reset, so
                    // the empty-state layout replaces the list. Otherwise the rows already shown
                    // stay and a toast reports that there are no more.
                    if (loadedCount == 0) {

                        coordinatorLayout.setVisibility(View.GONE);
                        noAnnouncementLayout.setVisibility(View.VISIBLE);
                        toolbarIcon.setVisibility(View.GONE);

                        // Owner and staff users with the module enabled get the add button and the
                        // no-new text. With the module disabled they get no button and a different
                        // text. Other users get no button.
                        if (userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF")) {
                            if (announcementsEnabled) {
                                addAnnouncementButton.setVisibility(View.VISIBLE);
                                noAnnouncementText.setText(getResources().getString(R.string.txt_no_new_announcement));
                            }else {
                                addAnnouncementButton.setVisibility(View.GONE);
                                noAnnouncementText.setText(getResources().getString(R.string.txt_no_announcement_yet2));
                            }
                        }else {
                            addAnnouncementButton.setVisibility(View.GONE);
                            noAnnouncementText.setText(getResources().getString(R.string.txt_no_new_announcement));
                        }

                    } else {

                        // limit is this task's own value; the toast appears unless the request
                        // asked for a single row.
                        if (limit != 1) {
                            Toast.makeText(getActivity(), "No more announcement", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends one status change and reacts on the UI thread. A DELETE reloads from offset 0 and a
     * READ opens the detail screen. A direct update made while isRefreshing is set leads to a list
     * load whether it succeeds or fails.
     */
    private class UpdateAnnouncementTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String announcementId;
        private final String statusType;
        private final String source;

        UpdateAnnouncementTask(String action, String token, String announcementId, String statusType, String source) {
            this.action = action;
            this.token = token;
            this.announcementId = announcementId;
            this.statusType = statusType;
            this.source = source;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The direct source skips the modal, so opening a pending notification shows no
            // progress dialog.
            if (!source.equalsIgnoreCase("direct")) {
                progressDialog.setCancelable(false);
                // The content view is set after show, which replaces the default progress layout
                // with loading_indicator_view on a transparent window.
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iAnnouncementId", announcementId);
            requestParams.put("sStatusType", statusType);
            requestParams.put("sRequestType", "GET");

            responseData = webService.invokeProjectService(requestParams);
            // Same success test as the fetch task: anything other than the text true counts as
            // failure.
            requestSucceeded = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));

            if (!requestSucceeded) {
                Log.e("AnnouncementNewFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!source.equalsIgnoreCase("direct")) {
                progressDialog.dismiss();
            }

            if (isAdded()) {
                if (requestSucceeded == true) {

                    if (statusType.equalsIgnoreCase("DELETE")) {

                        // Resets paging and empties the list, then falls through to the first load
                        // below. That load rebuilds the adapter, because the new task's lastId is
                        // 0.
                        lastId = 0;
                        loadedCount = 0;
                        announcements.clear();

                    } else if (statusType.equalsIgnoreCase("READ")) {

                        Fragment announcementFragment = new ViewAnnouncementFragment();

                        Bundle bundle = new Bundle();
                        bundle.putString("announcementId", announcementId);
                        bundle.putString("FRAGMENT_FROM", "AnnouncementNewFragment");
                        announcementFragment.setArguments(bundle);

                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        fragmentManager.beginTransaction()
                                .hide(AnnouncementNewFragment.this)
                                .add(R.id.frame_container, announcementFragment)
                                .addToBackStack("AnnouncementNewFragment")
                                .commit();

                        // Clearing the pending flags stops a later onCreate from reopening this
                        // notification. The list is loaded now, because setListeners skipped its
                        // first load.
                        if (CommonUtilities.isRefreshing) {
                            CommonUtilities.isRefreshing = false;
                            CommonUtilities.pendingNotificationId = "";
                            CommonUtilities.pendingNotificationType = "";
                        } else {
                            // An ordinary READ from a tap returns without a reload, since the row
                            // is already marked read locally.
                            return;
                        }
                    } else {
                        // Status types other than DELETE and READ end here with no reload.
                        return;
                    }

                    loadAnnouncements(lastId, pageSize, "first");
                } else if (source.equalsIgnoreCase("direct") && CommonUtilities.isRefreshing) {
                    CommonUtilities.isRefreshing = false;
                    loadAnnouncements(lastId, pageSize, "first");
                }
            }
        }
    }

    /**
     * Uses the stored pending notification id as the announcement id and sends READ with the
     * direct source.
     */
    private void openPendingAnnouncement() {
        updateAnnouncement(CommonUtilities.pendingNotificationId, "READ", "direct");
    }
}
