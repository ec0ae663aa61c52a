/*
 * Shows the user's facility bookings in a paged, searchable list, loaded from a web service and
 * drawn by an inner adapter whose rows can be swiped to reveal a delete button. onCreate reads
 * session credentials and the facility_require_booking setting. onCreateView wires the toolbar,
 * search box and scroll listener, then asks loadBookings for the first page. loadBookings and
 * deleteBooking check the network and device first, then start GetMyBookingTask or
 * DeleteBookingTask. Both tasks write the fragment's shared requestParams, response and success
 * fields. Fetched rows are added to bookingList on the main thread, and a successful delete clears
 * the list and reloads from offset 0.
 */
package com.ixririx.ipjh.fragment.Residence;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.daimajia.swipe.SwipeLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.FacilityBookingFragment;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBookingFragment extends Fragment
{
    //    Declare Fragment
    Fragment phoneFragment = null;

    //    Declare Adapter
    private CustomBookingAdapter bookingAdapter;

    //    Declare Instance
    private SessionManager sessionManager;
    /**
     * Supplies the account settings map, which is read once in onCreate.
     */
    private AccountSettingManager accountSettingManager;
    /**
     * These action names are sent as sAction. loadBookings passes this very getBookingsAction
     * field to GetMyBookingTask, which compares references to decide whether to parse rows.
     */
    private String getBookingsAction = "getMyFacilityBookings";
    private String deleteBookingAction = "deleteBooking";
    /**
     * One RequestParams object serves every request from both tasks. Each request puts its own
     * keys again, so a key that a request does not set keeps the value from an earlier request.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Written in whichever task's doInBackground ran last, and read back in that task's
     * onPostExecute.
     */
    HashMap<String, Object> response;
    Boolean success;
    String error;
    JSONArray data;
    /**
     * The adapter is given this list object itself, so clearing or appending it and then calling
     * notifyDataSetChanged is what updates the ListView.
     */
    ArrayList<HashMap<String, Object>> bookingList = new ArrayList<>();
    /**
     * Filled from the session only when the user is logged in; otherwise these stay empty and an
     * empty token is sent.
     */
    private String companyId = "", userId = "", token = "", userType = "";
    private Boolean isLoggedIn = FALSE;
    /**
     * Holds the FRAGMENT_FROM argument, which is passed on as FRAGMENT_FROM_ROOT when
     * FacilityBookingFragment is opened.
     */
    private String fragmentFrom = "";
    /**
     * Scratch fields for the row being parsed in doInBackground. Each loop pass overwrites them
     * and then copies them into a new map.
     */
    private int bookingId;
    private String bookingStatus;
    private String bookingRemark;
    private String facilityId;
    private String facilityType;
    private String facilityName;
    private String bookingDate;
    private String facilityIcon;
    private String latestTime;

    //    Declare Layout
    private TextView toolbarTitle, noBookingText;
    private ImageView toolbarIcon;
    private LinearLayout bookingLayout, myBookingLayout;
    private Button bookNowButton;
    private AlertDialog dialog;
    private RelativeLayout noBookingLayout;
    //    Declare Widget
    private ListView listView;
    private EditText searchInput;
    /**
     * pageSize is how many rows one request asks for. pageOffset is sent as iLastId and grows by
     * pageSize for each extra page. loadedCount adds up the rows received over all pages.
     */
    final int pageSize = 20;
    int pageOffset = 0, loadedCount;
    /**
     * Set in onScroll when a next-page request starts, and cleared only after a successful
     * response. While it is true the scroll listener makes no further requests.
     */
    Boolean isLoading = false;
    /**
     * doInBackground uses this loader to fetch facility icons synchronously, off the main thread.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();

    //    Variable for booking
    private boolean isBookingRequired = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity());
        // Credentials are read only for a logged-in session, using the keys token, companyid,
        // userid and usertype from the session details map.
        if (sessionManager.isLoggedIn())
        {
            isLoggedIn = TRUE;
            sessionManager.requireLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            token = user.get("token");
            companyId = user.get("companyid");
            userId = user.get("userid");
            userType = user.get("usertype");
        }
        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        HashMap<String, String> accountSettings = accountSettingManager.getAccountSettingsMap();
        // The setting must be present, non-empty and not the literal text null before it is
        // compared with Y. Any other value leaves isBookingRequired false.
        if (accountSettings.get("facility_require_booking") != null && !accountSettings.get("facility_require_booking").isEmpty()
                && !accountSettings.get("facility_require_booking").equalsIgnoreCase("null"))
        {
            if (accountSettings.get("facility_require_booking").equalsIgnoreCase("Y"))
                isBookingRequired = true;
        }
        // Arguments are optional; without them fragmentFrom stays empty.
        Bundle bundleTwo = this.getArguments();
        if (bundleTwo != null)
        {
            fragmentFrom = bundleTwo.getString("FRAGMENT_FROM");
            Log.d("MyBookingFragment", "bundle: " + bundleTwo);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View myView = inflater.inflate(R.layout.fragment_my_booking, container, false);

        // The toolbar's add icon opens FacilityBookingFragment, just as the book-now button does.
        toolbarTitle = (TextView) myView.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_facility_booking));
        toolbarIcon = (ImageButton) myView.findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.VISIBLE);
        toolbarIcon.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_toolbar_add));
        ImageButton toolbarBackButton = (ImageButton) myView.findViewById(R.id.toolbar_back_btn);
        toolbarBackButton.setVisibility(View.VISIBLE);
        // Back pops the activity's back stack, which shows again whatever this fragment was added
        // over.
        toolbarBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Keeps the soft keyboard hidden when the screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        searchInput = (EditText) myView.findViewById(R.id.edt_input_search);
        listView = (ListView) myView.findViewById(R.id.lv_my_booking);
        bookingLayout = (LinearLayout) myView.findViewById(R.id.ll_booking);
        myBookingLayout = (LinearLayout) myView.findViewById(R.id.ll_my_booking);
        bookNowButton = (Button) myView.findViewById(R.id.btn_book_now);
        noBookingLayout = (RelativeLayout) myView.findViewById(R.id.rl_no_booking);
        noBookingText = (TextView) myView.findViewById(R.id.tv_no_booking);

        // Clears any leftover search text, so the first request made below at the end of this
        // method carries an empty keyword.
        if (!searchInput.getText().toString().equals(""))
            searchInput.setText("");
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Hides the keyboard when the search box loses focus.
                if (!hasFocus)
                    hideKeyboard(v);
            }
        });

        bookingLayout.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                // Returns false so the touch is not consumed and the layout still gets its normal
                // handling.
                if (v.hasFocus())
                    hideKeyboard(v);
                return false;
            }
        });

        searchInput.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only an Enter key-down is handled; every other event returns false at once and
                // goes on to the EditText. The shown list is cleared first so the new keyword's
                // rows are not appended to the old results.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    bookingList.clear();
                    if (bookingAdapter != null) bookingAdapter.notifyDataSetChanged();
                }
                else return false;
                // Reached only for Enter, so this switch always takes the KEYCODE_ENTER case.
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_ENTER:
                        // A new search starts again from the first page
                        pageOffset = 0;
                        loadBookings(pageOffset, pageSize);
                        hideKeyboard(v);
                        return true;
                }
                return false;
            }
        });

        // Hiding this fragment instead of replacing it keeps the loaded list and scroll state. The
        // back-stack entry brings it back when the user returns.
        toolbarIcon.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Fragment newFragment = new FacilityBookingFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("fragment_from", "MyBookingFragment");
                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFrom);
                newFragment.setArguments(bundle);
                fragmentManager
                        .beginTransaction()
                        .hide(MyBookingFragment.this)
                        .add(R.id.frame_container, newFragment)
                        .addToBackStack("MyBookingFragment")
                        .commit();
            }
        });

        // Same arguments and transaction as the toolbar add icon, so both entry points open
        // FacilityBookingFragment the same way.
        bookNowButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Fragment newFragment = new FacilityBookingFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("fragment_from", "MyBookingFragment");
                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFrom);
                newFragment.setArguments(bundle);
                fragmentManager
                        .beginTransaction()
                        .hide(MyBookingFragment.this)
                        .add(R.id.frame_container, newFragment)
                        .addToBackStack("MyBookingFragment")
                        .commit();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // Any change of scroll state hides the keyboard.
                hideKeyboard(view);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Requests the next page only when the last row is visible, all loaded rows are
                // shown and no request is pending. Example: after one full page, loadedCount and
                // totalItemCount are both 20. With 8 rows visible and firstVisibleItem at 12, 12+8
                // equals 20 and 20 % 20 is 0, so the offset becomes 20 and page two is fetched. A
                // short page breaks the multiple-of-20 test and stops paging. The literal 20 must
                // match pageSize.
                if ((loadedCount >= totalItemCount) && (totalItemCount > visibleItemCount) && (firstVisibleItem + visibleItemCount == totalItemCount) && (totalItemCount != 0) && ((totalItemCount % 20) == 0) && !isLoading)
                {
                    isLoading = true;
                    pageOffset += pageSize;
                    loadBookings(pageOffset, pageSize);
                }
            }
        });
        // Each time the view is created, the current pageOffset is requested; the first time this
        // is offset 0.
        loadBookings(pageOffset, pageSize);
        return myView;
    }

    /**
     * SimpleAdapter over bookingList with empty from and to arrays, so all binding happens in
     * getView.
     */
    public class CustomBookingAdapter extends SimpleAdapter
    {
        /**
         * After the constructor runs, this is the same list object as bookingList, so data.size()
         * follows rows appended later.
         */
        private ArrayList<HashMap<String, Object>> data = new ArrayList<>();
        public LayoutInflater inflater = null;
        private Context context;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        /**
         * Progress bars indexed by row position. getView fills the list and the image callbacks
         * read from it by position.
         */
        private ArrayList<ProgressBar> progressBars = new ArrayList<>();

        /**
         * Each callback reads the row position from the Integer tag on the ImageView, finds that
         * row's progress bar, and shows or hides the photo and the bar.
         */
        private ImageLoadingListener imageLoadListener = new ImageLoadingListener()
        {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ImageView imageView = (ImageView)view;
                final int position = (int)imageView.getTag();
                final HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
                imageView.setImageBitmap(loadedImage);

                ProgressBar progressBar = progressBars.get(position);
                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                ImageView imageView = (ImageView)view;
                final int position = (int)imageView.getTag();

                ProgressBar progressBar = progressBars.get(position);

                imageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                ImageView imageView = (ImageView)view;
                final int position = (int)imageView.getTag();

                ProgressBar progressBar = progressBars.get(position);

                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                ImageView imageView = (ImageView)view;
                final int position = (int)imageView.getTag();

                ProgressBar progressBar = progressBars.get(position);

                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        };

        public CustomBookingAdapter(Context context, List<? extends Map<String, ?>> data,
                                    int itemStyle, String[] from, int[] to)
        {
            super(context, data, itemStyle, from, to);
            this.context = context;
            // The cast needs an ArrayList of HashMaps, which bookingList, passed in from
            // onPostExecute, is.
            this.data = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Log.d("MyBookingFragment", "booklist: " + this.data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View rowView = convertView;
            ViewHolder holder;
            String bookingStatusText = "";

            try
            {
                // The photo tag and the progressBars slot are set only when a row is inflated, so
                // a reused row keeps the position it was first created for.
                if (rowView == null)
                {
                    rowView = inflater.inflate(R.layout.list_single_booking, null);

                    holder = new ViewHolder();
                    holder.photo = (ImageView) rowView.findViewById(R.id.img_photo);
                    holder.facilityName = (TextView) rowView.findViewById(R.id.tv_facility_name);
                    holder.bookingDate = (TextView) rowView.findViewById(R.id.tv_booking_date);
                    holder.bookingTime = (TextView) rowView.findViewById(R.id.tv_booking_time);
                    holder.statusText = (TextView) rowView.findViewById(R.id.tv_status);
                    holder.progressBar = (ProgressBar) rowView.findViewById(R.id.pb_photo);
                    holder.trashButton = (ImageButton) rowView.findViewById(R.id.img_trash);
                    holder.swipeLayout = (SwipeLayout) rowView.findViewById(R.id.sl_reveal);

                    rowView.setTag(holder);

                    // Progress bars are stored by row position, since image callbacks find theirs
                    // through the Integer tag set on the photo.
                    holder.photo.setTag(position);
                    while (progressBars.size() <= position) progressBars.add(null);
                    progressBars.set(position, holder.progressBar);
                }
                else
                {
                    holder = (ViewHolder) rowView.getTag();

                    // For a reused row, its bar is appended only while the list is shorter than
                    // data and exactly position long. Example: size 7, position 7 and 20 rows puts
                    // the bar at index 7.
                    if (progressBars.size() < data.size()) {
                        if (progressBars.size() == position )
                            progressBars.add(position, holder.progressBar);
                    }
                }

                // In LayDown mode, dragging from the right edge reveals the bottom_wrapper view
                // under the row.
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                holder.swipeLayout.addDrag(
                        SwipeLayout.DragEdge.Right, rowView.findViewById(R.id.bottom_wrapper));
                // Adds another listener each time the row is bound; all of them only log.
                holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener()
                {
                    @Override
                    public void onStartOpen(SwipeLayout layout)
                    {
                        Log.d("MyBookingFragment", "onStartOpen");
                    }

                    @Override
                    public void onOpen(SwipeLayout layout)
                    {
                        Log.d("MyBookingFragment", "onOpen");
                    }

                    @Override
                    public void onStartClose(SwipeLayout layout)
                    {
                        Log.d("MyBookingFragment", "onStartClose");
                    }

                    @Override
                    public void onClose(SwipeLayout layout)
                    {
                        Log.d("MyBookingFragment", "onClose");
                    }

                    @Override
                    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset)
                    {
                        Log.d("MyBookingFragment", "onUpdate");
                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float xvel, float yvel)
                    {
                        Log.d("MyBookingFragment", "onHandRelease");

                    }
                });

                // Values come from the map built in doInBackground. bookingid was stored as a
                // string, so it is parsed back to an int here.
                final HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
                Bitmap bmp = (Bitmap) item.get("bitmapicon");
                String facilityType = (String) item.get("facilitytype");
                String facilityName = (String) item.get("facilityname");
                String bookingStatus = (String) item.get("bookingstatus");
                String bookingDate = (String) item.get("bookingdate");
                String latestTime = (String) item.get("latesttime");
                final int bookingId = Integer.parseInt(item.get("bookingid").toString());

                // With no downloaded bitmap, a built-in drawable is chosen by facility type. An
                // empty type or "null" gives the generic icon, and an unknown type leaves whatever
                // image the view already held.
                if (bmp == null)
                {
                    if (facilityType.equals("null") || facilityType.equals(""))
                        holder.photo.setImageResource(R.drawable.icn_facility);
                    else
                    {
                        switch (facilityType)
                        {
                            case "BADMINTON":
                                holder.photo.setImageResource(R.drawable.icn_badminton);
                                break;
                            case "SQUASH":
                                holder.photo.setImageResource(R.drawable.icn_squash);
                                break;
                            case "TENNIS":
                                holder.photo.setImageResource(R.drawable.icn_tennis);
                                break;
                            case "BASKETBALL":
                                holder.photo.setImageResource(R.drawable.icn_basketball);
                                break;
                            case "SWIMMING_POOL":
                                holder.photo.setImageResource(R.drawable.icn_pool);
                                break;
                            case "SAUNAS":
                                holder.photo.setImageResource(R.drawable.icn_sauna);
                                break;
                            case "GYM":
                                holder.photo.setImageResource(R.drawable.icn_gymroom);
                                break;
                            case "YOGA_ROOM":
                                holder.photo.setImageResource(R.drawable.icn_yoga);
                                break;
                            case "CHILD_PLAYGROUND":
                                holder.photo.setImageResource(R.drawable.icn_playground);
                                break;
                            case "BARBEQUE_PIT":
                                holder.photo.setImageResource(R.drawable.icn_bbqpit);
                                break;
                            case "LAUNDRY_SERVICE":
                                holder.photo.setImageResource(R.drawable.icn_laundry);
                                break;
                            case "OTHER":
                                holder.photo.setImageResource(R.drawable.icn_facility);
                                break;
                            default:
                                break;
                        }
                    }
                }
                else
                {
                    try {
                        holder.photo.setImageBitmap(bmp);
                    } catch (Exception e) {
                        Log.e("CustomEventExpandAdapter", "image loader Error :" + e.getMessage());
                    }
                }

                // One second after binding, the photo is shown and the progress bar hidden,
                // whatever the image loading state is.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        holder.photo.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.GONE);
                    }
                }, 1000);

                holder.facilityName.setText(facilityName);
                holder.bookingDate.setText(bookingDate);
                holder.bookingTime.setText(latestTime);
                // Each status code sets a text color and a label. Swipe, which reveals the delete
                // control, is turned on only for R, T, NA and C. An unknown code shows an empty
                // label and keeps the previous color and swipe state.
                switch (bookingStatus)
                {
                    case "P":
                        holder.statusText.setTextColor(Color.parseColor("#ff9a02"));
                        bookingStatusText = context.getString(R.string.txt_pending);
                        holder.swipeLayout.setSwipeEnabled(false);
                        break;
                    case "A":
                        holder.statusText.setTextColor(Color.parseColor("#6fff1b"));
                        bookingStatusText = context.getString(R.string.txt_approved);
                        holder.swipeLayout.setSwipeEnabled(false);
                        break;
                    case "AT":
                        holder.statusText.setTextColor(Color.parseColor("#6fff1b"));
                        bookingStatusText = context.getString(R.string.txt_auto_approved);
                        holder.swipeLayout.setSwipeEnabled(false);
                        break;
                    case "R":
                        holder.statusText.setTextColor(Color.parseColor("#ff0202"));
                        bookingStatusText = context.getString(R.string.txt_status_reject);
                        holder.swipeLayout.setSwipeEnabled(true);
                        break;
                    case "T":
                        holder.statusText.setTextColor(Color.parseColor("#ff0202"));
                        bookingStatusText = context.getString(R.string.txt_expired);
                        holder.swipeLayout.setSwipeEnabled(true);
                        break;
                    case "NA":
                        holder.statusText.setTextColor(Color.parseColor("#ff0202"));
                        bookingStatusText = context.getString(R.string.txt_unavailable);
                        holder.swipeLayout.setSwipeEnabled(true);
                        break;
                    case "C":
                        holder.statusText.setTextColor(Color.parseColor("#ff0202"));
                        bookingStatusText = context.getString(R.string.txt_cancelled);
                        holder.swipeLayout.setSwipeEnabled(true);
                        break;
                }
                holder.statusText.setText(" " + bookingStatusText);

                // The trash button asks for confirmation, then deletes using this row's booking
                // id.
                holder.trashButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        showConfirmDialog("delete", bookingId);
                    }
                });
            }
            catch (Exception e)
            {
                // Any error while binding is logged and the row is returned only partly bound.
                Log.e("CustomBookingAdapter", "Error :" + e.getMessage());
            }
            return rowView;
        }

        private class ViewHolder
        {
            ImageView photo;
            TextView facilityName, bookingDate, bookingTime, statusText;
            ProgressBar progressBar;
            ImageView trashButton;
            SwipeLayout swipeLayout;
        }
    }

    /**
     * Fetches one page of bookings: lastId carries the page offset and keyword the search text.
     * Parsing runs in the background and all UI and list changes run on the main thread.
     */
    private class GetMyBookingTask extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService();
        private final String action, token, keyword;
        private final int lastId, limit;
        private final ArrayList<HashMap<String, Object>> pageRows = new ArrayList<>();

        GetMyBookingTask(String action, String token, int lastId, int limit, String keyword)
        {
            this.action = action;
            this.token = token;
            this.lastId = lastId;
            this.limit = limit;
            this.keyword = keyword;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Shows the loading dialog before the request; onPostExecute dismisses it.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            // Request keys: sAction, sToken, iLastId (the offset), iLimit (the page size) and
            // sKeyword.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", limit);
            requestParams.put("sKeyword", keyword);

            response = webService.invokeProjectService(requestParams);

            // Reads success and error with toString, so the response map must contain both keys.
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));
            if (success)
            {
                try
                {
                    if (action == getBookingsAction)
                    {
                        data = new JSONArray(response.get("data").toString());
                        // Grows by the rows returned; for example two full pages give 40. onScroll
                        // compares it with the ListView total.
                        loadedCount += data.length();
                        for (int i = 0; i < data.length(); i++)
                        {
                            final JSONObject object = data.getJSONObject(i);
                            bookingId = object.getInt("bookingid");
                            facilityId = object.getString("facilityid");
                            bookingStatus = object.getString("bookingstatus");
                            bookingRemark = object.getString("bookingremark");
                            bookingDate = object.getString("bookingdate");
                            facilityName = object.getString("facilityname");
                            facilityType = object.getString("facilitytype");
                            facilityIcon = object.getString("facilityicon");
                            latestTime = object.getString("latesttime");

                            // The slot value arrives as a JSON string holding an array, so it is
                            // parsed into a JSONArray.
                            JSONArray slot = new JSONArray(object.getString("slot"));
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("bookingid", Integer.toString(bookingId));
                            map.put("facilityid", facilityId);
                            map.put("bookingstatus", bookingStatus);
                            map.put("bookingremark", bookingRemark);
                            map.put("bookingdate", bookingDate);
                            map.put("facilityname", facilityName);
                            map.put("facilitytype", facilityType);
                            map.put("latesttime", latestTime);
                            map.put("slot", slot);

//                            urlicon, bitmapicon
                            Bitmap bmp = null;
                            // The icon is fetched synchronously on this background thread unless
                            // the URL is empty or "null". The result, possibly null, goes into the
                            // row as bitmapicon.
                            if (!facilityIcon.equals("null") && !facilityIcon.equals(""))
                            {
                                bmp = imageLoader.loadImageSync(facilityIcon);
                            }
                            map.put("urlicon", facilityIcon);
                            map.put("bitmapicon", bmp);
                            Log.d("MyBookingFragment", "bmp: " + bmp);

                            // Rows are collected for this page on the background thread; they are
                            // appended to the shared bookingList, and the adapter told of the
                            // change, only later, in onPostExecute.
                            pageRows.add(map);
                        }
                    }
                }
                catch (JSONException e)
                {
                    // A JSON error stops the loop; rows already added to pageRows are still
                    // appended later.
                    e.printStackTrace();
                    Log.d("MyBookingFragment", "Fail to catch json data. ");
                }
            }
            else
            {
                Log.e("MyBookingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // Rows are appended before success is checked; an unsuccessful response adds nothing
            // because pageRows is still empty.
            bookingList.addAll(pageRows);
            if (success)
            {
                myBookingLayout.setVisibility(View.VISIBLE);
                noBookingLayout.setVisibility(View.GONE);
                // Only the first page builds the adapter and click listener; later pages just
                // notify the existing adapter.
                if (lastId == 0)
                {
                    Log.d("Jack", String.valueOf(data.length()));
                    try
                    {
                        bookingAdapter = new CustomBookingAdapter(getActivity(), bookingList, R.layout.list_single_booking,
                                new String[]{}, new int[]{});
                        listView.setAdapter(bookingAdapter);
                        listView.setTextFilterEnabled(true);
                        bookingAdapter.notifyDataSetChanged();

                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                                        {
                                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                                            {
                                                                // Opens MyBookingDetailsFragment with the row's
                                                                // bookingid and FRAGMENT_FROM, hiding this fragment
                                                                // and adding a back-stack entry.
                                                                HashMap<String, Object> customAdapterModel = (HashMap) bookingAdapter.getItem(position);
                                                                int bId = Integer.parseInt(customAdapterModel.get("bookingid").toString());

                                                                Bundle bookingDetailsBundle = new Bundle();
                                                                bookingDetailsBundle.putInt("bookingid", bId);
                                                                bookingDetailsBundle.putString("FRAGMENT_FROM", "MyBookingFragment");

                                                                Fragment detailsFragment = new MyBookingDetailsFragment();
                                                                detailsFragment.setArguments(bookingDetailsBundle);
                                                                getActivity().getSupportFragmentManager().beginTransaction()
                                                                        .hide(MyBookingFragment.this)
                                                                        .add(R.id.frame_container, detailsFragment)
                                                                        .addToBackStack("MyBookingFragment")
                                                                        .commit();
                                                            }
                                                        }
                        );

                    }
                    catch (Exception e)
                    {
                        Log.e("MyBookingFragment", "Error :" + e.getMessage());
                    }
                }
                else
                {
                    bookingAdapter.notifyDataSetChanged();
                }
                // The only place isLoading is reset; an unsuccessful response leaves it as it was.
                isLoading = false;
            }
            else
            {
                // An unsuccessful first page shows the empty state. With a keyword it shows the
                // no-result text and hides book-now; without one, isBookingRequired picks the
                // message and whether the add icon and book-now button are visible.
                if (lastId == 0)
                {
                    myBookingLayout.setVisibility(View.GONE);
                    noBookingLayout.setVisibility(View.VISIBLE);
                    if (!keyword.equals(""))
                    {
                        noBookingText.setText(getResources().getString(R.string.txt_no_result_found));
                        bookNowButton.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        // -----------------------------------------------------------------------------------------------
                        // If Booking Required Mode Is On
                        // -----------------------------------------------------------------------------------------------
                        if (isBookingRequired)
                        {
                            noBookingText.setText(getResources().getString(R.string.txt_no_booking));
                            bookNowButton.setVisibility(View.VISIBLE);
                            toolbarIcon.setVisibility(View.VISIBLE);
                        }
                        // -----------------------------------------------------------------------------------------------
                        // If Booking Required Mode Is Off
                        // -----------------------------------------------------------------------------------------------
                        else
                        {
                            noBookingText.setText(getResources().getString(R.string.txt_no_booking2));
                            bookNowButton.setVisibility(View.INVISIBLE);
                            toolbarIcon.setVisibility(View.GONE);
                        }
                    }
                }
                else
                {
                    // An unsuccessful later page keeps the rows already shown.
                    bookingAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the service to delete one booking by iBookingId, using the shared requestParams and
     * success fields.
     */
    private class DeleteBookingTask extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService();
        private final String action, token;
        private final int bookingId;

        DeleteBookingTask(String action, String token, int bookingId)
        {
            this.action = action;
            this.token = token;
            this.bookingId = bookingId;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iBookingId", bookingId);

            response = webService.invokeProjectService(requestParams);

            // Only success is read from this response; no error text is kept.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            if (success)
            {
                // After a successful delete the list restarts from offset 0. Since lastId is 0, a
                // new adapter is built. loadedCount is not reset, so it stays at least the list
                // total and the scroll check's first condition still holds.
                pageOffset = 0;
                bookingList.clear();
                bookingAdapter.notifyDataSetChanged();
                loadBookings(pageOffset, pageSize);
            }
        }
    }

    public void deleteBooking(int bookingId)
    {
        String message;

        // Checks network availability, then device compatibility. If either fails, the open
        // progress dialog is dismissed and a message is shown instead of sending the request.
        if (CommonUtilities.isNetworkAvailable(getActivity()))
        {
            if (CommonUtilities.isDeviceCompatible())
            {
                new DeleteBookingTask(deleteBookingAction, token, bookingId).execute();
                // pendingLogout is cleared right after the task is started.
                CommonUtilities.pendingLogout = FALSE;
            }
            else
            {
                CommonUtilities.dismissProgressDialog();
                message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        }
        else
        {
            CommonUtilities.dismissProgressDialog();
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    public void loadBookings(int pageOffset, int pageSize)
    {
        String message;
        // The keyword is read when the call is made, so a later page uses whatever text is then in
        // the search box. The parameters shadow the fields of the same name.
        String keyword = searchInput.getText().toString();

        if (CommonUtilities.isNetworkAvailable(getActivity()))
        {
            if (CommonUtilities.isDeviceCompatible())
            {
                new GetMyBookingTask(getBookingsAction, token, pageOffset, pageSize, keyword).execute();
                CommonUtilities.pendingLogout = FALSE;
            }
            else
            {
                CommonUtilities.dismissProgressDialog();
                message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        }
        else
        {
            CommonUtilities.dismissProgressDialog();
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    public void hideKeyboard(View v)
    {
        // Hides the keyboard using the window token of the given view.
        InputMethodManager imM = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imM.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Builds a two-button confirmation dialog. The action "cancel" or "delete" picks the message
     * text; only "delete" leads to a request.
     */
    private void showConfirmDialog(String action, int bookingId)
    {
        final String Action = action;
        final int BookingId = bookingId;
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(dialogView);
        alert.setCancelable(false);

        LinearLayout layout_root = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button btnNegative = (Button) dialogView.findViewById(R.id.btn_negative);
        Button btnPositive = (Button) dialogView.findViewById(R.id.btn_positive);
        TextView msgTxt = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView icon = (ImageView) dialogView.findViewById(R.id.img_icon);

        // The rounded backgrounds are applied only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            btnPositive.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnNegative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try
        {
            btnPositive.setText(getResources().getString(R.string.txt_action_yes));
            icon.setImageResource(R.drawable.icon_alert);
            if (Action.equalsIgnoreCase("cancel"))
                msgTxt.setText(getResources().getString(R.string.txt_cancel_booking));
            else if (Action.equalsIgnoreCase("delete"))
                msgTxt.setText(getResources().getString(R.string.txt_delete_booking));
        }
        catch (Exception ex)
        {
            Log.e("MyBookingFragment", "" + ex.getMessage());
        }

        // The dialog field holds the dialog shown last, and both button handlers dismiss that one.
        dialog = alert.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnPositive.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The condition is true exactly when the action equals "delete", ignoring case, so
                // "cancel" only closes the dialog.
                if (!Action.equalsIgnoreCase("cancel") && Action.equalsIgnoreCase("delete"))
                    deleteBooking(BookingId);
                dialog.dismiss();
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }
}
