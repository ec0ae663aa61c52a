/*
 * Lists the polls created by the signed-in admin, with a keyword search, a swipe-to-reveal delete
 * button and taps that open a poll's results. onCreate reads the session token, and onCreateView
 * wires the views and calls loadPolls, which empties pollList and runs GetMyPollTask. That task
 * posts to the project web service on a background thread and turns the "data" array into one map
 * per poll. On the UI thread it then swaps those maps into pollList behind a fresh
 * CustomPollAdapter. Deleting goes through showDeleteDialog, deletePoll and DeletePollTask, which
 * on success replaces the whole tab screen; both tasks write the shared requestParams, responseMap
 * and success fields.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.Tab_PageViewer.TabEPollingFragment;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;

public class MyPollFragment extends Fragment {

    /**
     * Full-screen spinner used only by GetMyPollTask; deleting uses the progress dialog kept by
     * CommonUtilities instead.
     */
    ProgressDialog loadingDialog;

    private ListView pollListView;
    private RelativeLayout noPollLayout;
    private EditText searchInput;
    private LinearLayout pollLayout;
    private Button addPollButton;
    private TextView noPollText;
    private AlertDialog dialog;

    /**
     * Scratch fields that GetMyPollTask overwrites for each row while it parses on its background
     * thread; only the maps built from them reach the list.
     */
    private String pollingTitle;
    private String pollingDescription;
    private int minimumResponse;
    private int winPercentage;
    private String pollingStatus;
    private String expiryDays;
    private String voted;
    private String creatorName;
    private String creatorGender;
    private String creatorPhoto;
    private int totalResponse;

    /**
     * Raw result of the latest web service call from either task; success and errorMessage are
     * read out of it.
     */
    HashMap<String, Object> responseMap;
    private CustomPollAdapter pollAdapter;

    Boolean success;
    String errorMessage;

    /**
     * Last parsed "data" array; onPostExecute reads only its length, and only for logging.
     */
    JSONArray pollsArray;

    Fragment pendingFragment = null;

    private String getPollingsAction = "getPollings";
    private String deletePollingAction = "deletePolling";
    /**
     * A single params object shared by both tasks; each task puts its own keys into it right
     * before calling the service.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Backing list of the adapter: one map per poll, with string values for every key except
     * "Questions", which holds a JSONArray.
     */
    ArrayList<HashMap<String,Object>> pollList = new ArrayList<> ();

    /**
     * These stay empty strings when no session is logged in, so requests are then sent with an
     * empty token.
     */
    private String companyId = "", userId = "", token = "", userType = "";
    private Boolean loggedIn = false;
    private String fromFragment= "";
    // Session Manager
    SessionManager sessionManager;

    ImageLoader appConfig = ImageLoader.getInstance();

    private int pollingId;
    int totalPolls;

    /**
     * A page is 30 rows; the scroll listener raises pageOffset by PAGE_SIZE per page, and
     * loadingMore stops repeated scroll callbacks from starting a second page request.
     */
    final int PAGE_SIZE = 30;
    int pageOffset = 0;
    Boolean loadingMore =false;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; inputs
     * arrive through the argument bundle read in onCreate.
     */
    public MyPollFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingDialog = new ProgressDialog(getActivity());
        // Session Manager
        sessionManager = new SessionManager(getActivity());
        // The session fields are filled only when a session exists, and requireLogin is called
        // only after isLoggedIn has returned true.
        if (sessionManager.isLoggedIn()){
            loggedIn = true;
            sessionManager.requireLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            token = user.get("token");
            companyId = user.get("companyid");
            userId = user.get("userid");
            userType= user.get("usertype");
        }

        // Get the argument bundle
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            // Get the string parameter
            fromFragment= bundle.getString("FRAGMENT_FROM");
            Log.d("MyPollFragment", "bundle: " + bundle);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Reuses the shared e-polling layout; the hint and empty-state text set below adapt it to
        // this list.
        View view = inflater.inflate(R.layout.fragment_epolling, container,false);
        // Keeps the soft keyboard closed when the screen opens, even though the layout holds a
        // search box.
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        searchInput = (EditText) view.findViewById(R.id.edt_input_search);
        pollListView = (ListView) view.findViewById(R.id.lv_poll);
        pollLayout = (LinearLayout) view.findViewById(R.id.ll_poll);
        addPollButton = (Button) view.findViewById(R.id.btn_add_now);
        noPollLayout = (RelativeLayout) view.findViewById(R.id.rl_no_poll);
        noPollText = (TextView) view.findViewById(R.id.tv_no_poll);

        searchInput.setHint(R.string.txt_poll_name);
        noPollText.setText(getResources().getString(R.string.txt_no_my_poll));
        //clear search text
        if (!searchInput.getText().toString().equals(""))
            searchInput.setText("");

        // Losing focus on the search box closes the keyboard.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        // Returning false lets the touch go on to the layout's children, so a tap there only
        // closes the keyboard when the touched view has focus.
        pollLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });
        searchInput.setOnKeyListener(new EditText.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter starts a search, so the matching key-up does not
                // search a second time; loadPolls reads the keyword itself from searchInput.
                if( (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) ) {
                    if(keyCode != KeyEvent.KEYCODE_ENTER) {
                        return true;
                    }
                    loadPolls("ADMIN", "MY");
                    hideKeyboard(v);
                    return true;
                }
                return false;
            }
        });
        addPollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new-poll screen gets this fragment's name under the FRAGMENT_FROM key.
                Fragment fragment = new NewPollFragment();
                FragmentManager fragmentManager =  getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "MyPollFragment");
                fragment.setArguments(bundle);
                // The new-poll screen is added over this fragment (or the tabs holding it), hidden
                // instead of replaced. Back then restores this view and its list without reloading.
                fragmentManager.beginTransaction()
                        .hide(CommonUtilities.screenOf(MyPollFragment.this))
                        .add(R.id.frame_container, fragment)
                        .addToBackStack("MyPollFragment")
                        .commit();
            }
        });
        pollListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            // load the next page once the last item of a full page is visible
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with 30 rows, 10 visible and the first visible row at 20, 20 + 10 ==
                // 30, so the last row is on screen. Then 30 % 30 == 0 counts as a full page,
                // pageOffset goes from 0 to 30 and loadPolls runs. A list no taller than the
                // screen never triggers this, and neither does a partial page such as 45 rows;
                // totalPolls must also be at least the row count.
                if(totalPolls >= totalItemCount && totalItemCount > visibleItemCount && firstVisibleItem + visibleItemCount == totalItemCount) {
                    if(totalItemCount != 0 && totalItemCount % PAGE_SIZE == 0 && !loadingMore){
                        loadingMore = true;
                        pageOffset = pageOffset + PAGE_SIZE;
                        loadPolls("ADMIN", "MY");
                    }
                }
            }
        });

        // The first load runs each time the view is inflated, with the search box just cleared.
        loadPolls("ADMIN", "MY");


        return view;
    }

    /**
     * Checks the network and the device before starting DeletePollTask. If either check fails, it
     * closes any shared progress dialog and shows a message instead, leaving the list untouched.
     */
    public void deletePoll(int pollingId) {
        String dialogMessage;

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new DeletePollTask(deletePollingAction, token, pollingId).execute();
                // pendingLogout is cleared only once a request has actually been started.
                CommonUtilities.pendingLogout = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                dialogMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), dialogMessage, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            dialogMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), dialogMessage, false);
        }

    }

    /**
     * role and type are sent as sRole and sType, and the callers here always pass "ADMIN" and
     * "MY". The keyword is read from the search box at call time, so an empty box sends an empty
     * sKeyword.
     */
    public void loadPolls(String role, String type) {
        String dialogMessage;
        String keyword;
        keyword = searchInput.getText().toString();

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                // Emptying the list and notifying the adapter blanks the rows at once while the
                // request runs; onPostExecute fills the list again.
                pollList.clear();
                if (pollAdapter != null) {
                    pollAdapter.notifyDataSetChanged();
                }
                // Each call starts a new task. Overlapping calls share requestParams and
                // the result fields, so their results can interleave.
                new GetMyPollTask(getPollingsAction, token, role, type, keyword).execute();
                CommonUtilities.pendingLogout = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                dialogMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), dialogMessage, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            dialogMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), dialogMessage, false);
        }

    }

    /**
     * Binds each poll map to a list_single_my_polling row by hand; getView is fully overridden, so
     * the empty from and to arrays leave SimpleAdapter no binding of its own to do.
     */
    public class CustomPollAdapter extends SimpleAdapter {

        private ArrayList<HashMap<String,String>> items = new ArrayList<> ();
        public LayoutInflater inflater = null;
        private ImageLoader adapterConfig = ImageLoader.getInstance();
        private ArrayList<ProgressBar> progressBars = new ArrayList<>();
        private Context context;

        public CustomPollAdapter(Context aContext, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(aContext, data, resource, from, to);
            context = aContext;
            // The cast succeeds at run time because generic types are erased; getView reads only
            // the keys whose values are strings.
            items = (ArrayList<HashMap<String,String>>) data;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Log.d("MyPollFragment", "polllist: " + items);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            try {
                ViewHolder holder;
                // Views are looked up once per inflated row and kept in the tag, so recycled rows
                // skip findViewById.
                if (convertView == null) {

                    convertView = inflater.inflate(R.layout.list_single_my_polling, null);

                    holder = new ViewHolder();
                    holder.titleView = (TextView) convertView.findViewById(R.id.tv_poll_name);
                    holder.responsesView = (TextView) convertView.findViewById(R.id.tv_responses);
                    holder.durationView = (TextView) convertView.findViewById(R.id.tv_remaining_duration);
                    holder.trashButton = (ImageButton) convertView.findViewById(R.id.img_trash);
                    holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.sl_reveal);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // LayDown keeps the trash view fixed underneath while the row surface slides away
                // from it.
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

                HashMap<String, String> itemDetails = (HashMap<String, String>) getItem(position);
                // GetMyPollTask stored the ids and counts as strings, so they are parsed back
                // here. A bad value throws and is caught below, leaving the row showing whatever
                // it was last bound to.
                final int pollingId = Integer.parseInt(itemDetails.get("pollingId"));
                final String pollingTitle = itemDetails.get("pollingTittle");
                final int totalResponse = Integer.parseInt(itemDetails.get("totalResponse"));
                final String expiryDays = itemDetails.get("expiryDays");
                final String pollingStatus = itemDetails.get("pollingStatus");

                holder.titleView.setText(pollingTitle);
                holder.responsesView.setText(getResources().getString(R.string.txt_responses)+": "+totalResponse);
                holder.durationView.setText(getResources().getString(R.string.txt_remaining_duration)+": "+expiryDays+" "+getResources().getString(R.string.txt_days));

                // Status "T" replaces the day count with the expired text; any other status keeps
                // the "N days" text built above.
                if(pollingStatus.equalsIgnoreCase("T"))
                    holder.durationView.setText(getResources().getString(R.string.txt_remaining_duration)+": "+getResources().getString(R.string.txt_expired));


                // The listener is set again on every bind, so a recycled row's trash button always
                // targets the poll now shown in that row.
                holder.trashButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDeleteDialog(pollingId);
                    }
                });

            } catch (Exception e){
                Log.e("CustomPollAdapter", "Error :" + e.getMessage());
            }


            return convertView;
        }

        private class ViewHolder {
            TextView titleView;
            TextView responsesView;
            TextView durationView;
            /**
             * Declared as ImageView, but it holds the ImageButton found above, which is a
             * subclass.
             */
            ImageView trashButton;
            SwipeLayout swipeLayout;
        }
    }

    /**
     * Confirmation dialog shown before a deletion; setCancelable(false) means only its two buttons
     * can close it.
     */
    private void showDeleteDialog(final int pollingId){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogView = inflater.inflate(R.layout.dialog_common_two_button, null);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        final LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        final Button buttonN = (Button) dialogView.findViewById(R.id.btn_negative);
        final Button buttonP = (Button) dialogView.findViewById(R.id.btn_positive);
        final TextView txtMessage = (TextView) dialogView.findViewById(R.id.tv_msg);
        final ImageView img = (ImageView) dialogView.findViewById(R.id.img_icon);

        // The rounded dialog backgrounds are applied only from Lollipop on; older versions keep
        // the layout's defaults.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            layout.setBackgroundResource(R.drawable.common_dialog);
            buttonN.setBackgroundResource(R.drawable.common_dialog_button_left);
            buttonP.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try{
            // The negative button carries the confirm label and starts the deletion, while the
            // positive button carries the back label and only closes the dialog.
            buttonN.setText(getResources().getString(R.string.txt_confirm));
            buttonP.setText(getResources().getString(R.string.txt_action_back));
            img.setImageResource(R.drawable.icon_alert);
            txtMessage.setText(getResources().getString(R.string.txt_delete_poll_msg));

        }catch(Exception e){
            Log.e("MyPollFragment", "" + e.getMessage());
        }

        dialog = dialogBuilder.create();
        // A transparent window background lets only the layout's own rounded background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        buttonN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // deletePoll runs before the dialog closes; the task it starts shows its own
                // loading dialog.
                deletePoll(pollingId);
                dialog.dismiss();

            }
        });

        buttonP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });
    }

    /**
     * Single-button notice shown instead of results when a poll with status "A" is tapped; it is
     * stored in the same dialog field as the delete dialog.
     */
    private void showOnGoingPollDialog(){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogView = inflater.inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        final LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        final Button buttonOk = (Button) dialogView.findViewById(R.id.btn_ok);
        final TextView txtMessage = (TextView) dialogView.findViewById(R.id.tv_msg);
        final ImageView img = (ImageView) dialogView.findViewById(R.id.img_icon);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            layout.setBackgroundResource(R.drawable.common_dialog);
            buttonOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try{
            img.setImageResource(R.drawable.icon_alert);
            txtMessage.setText(getResources().getString(R.string.txt_on_going_poll_msg));

        }catch(Exception e){
            Log.e("MyPollFragment", "" + e.getMessage());
        }

        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

    }

    /**
     * onPreExecute shows loadingDialog, and doInBackground collects the parsed polls into
     * loadedPolls away from the UI thread. onPostExecute then copies them into pollList, so the
     * adapter's data changes only on the UI thread.
     */
    private class GetMyPollTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String role;
        private final String type;
        private final String keyword;
        private final ArrayList<HashMap<String, Object>> loadedPolls = new ArrayList<HashMap<String, Object>>();

        GetMyPollTask(String action, String token , String role, String type, String keyword) {

            this.action = action;
            this.token = token;
            this.role = role;
            this.type = type;
            this.keyword = keyword;

        }


        @Override
        protected Void doInBackground(Void... arg0) {
            // The five keys are overwritten on the shared params object each time before the
            // service call.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sRole", role);
            requestParams.put("sType", this.type);
            requestParams.put("sKeyword", keyword);

            responseMap= webService.invokeProjectService(requestParams);
            // Boolean.valueOf returns true only for the text "true", ignoring case, so any other
            // value of "success" counts as failure.
            success = Boolean.valueOf(responseMap.get("success").toString());
            errorMessage= responseMap.get("error").toString();


            Log.d("RESPONSE", String.valueOf(responseMap));
            if(success) {
                try {

                    // This compares references; it holds because loadPolls passes the
                    // getPollingsAction field itself as the action.
                    if (action == getPollingsAction) {
                        // "data" is parsed as a JSON array string. A JSONException stops the loop,
                        // but rows already added stay in the list while success remains true.
                        pollsArray = new JSONArray(responseMap.get("data").toString());

                        for (int i = 0; i < pollsArray.length(); i++) {


                            JSONObject obj = pollsArray.getJSONObject(i);


                            pollingId = obj.getInt("pollingId");
                            pollingTitle = obj.getString("pollingTittle");
                            pollingDescription = obj.getString("pollingDesc");
                            minimumResponse = obj.getInt("minimumResponse");
                            winPercentage = obj.getInt("winPercentage");
                            pollingStatus = obj.getString("pollingStatus");
                            expiryDays = obj.getString("expiryDays");
                            voted = obj.getString("voted");
                            creatorName = obj.getString("creatorName");
                            creatorGender = obj.getString("creatorGender");
                            creatorPhoto = obj.getString("creatorPhoto");
                            totalResponse = obj.getInt("totalResponse");

                            // The text form of "Questions" is parsed again into an array, which is
                            // stored in the map as is.
                            JSONArray questions = new JSONArray(obj.getString("Questions"));



                            HashMap<String, Object> pollMap = new HashMap<>();

                            // Numbers are stored as strings because getView and onItemClick parse
                            // them back with Integer.parseInt.
                            pollMap.put("pollingId", Integer.toString(pollingId));
                            pollMap.put("pollingTittle", pollingTitle);
                            pollMap.put("pollingDesc", pollingDescription);
                            pollMap.put("minimumResponse", Integer.toString(minimumResponse));
                            pollMap.put("winPercentage", Integer.toString(winPercentage));
                            pollMap.put("pollingStatus", pollingStatus);
                            pollMap.put("expiryDays", expiryDays);
                            pollMap.put("voted", voted);
                            pollMap.put("creatorName", creatorName);
                            pollMap.put("creatorGender",creatorGender);
                            pollMap.put("creatorPhoto", creatorPhoto);
                            pollMap.put("Questions", questions);
                            pollMap.put("totalResponse", Integer.toString(totalResponse));

                            loadedPolls.add(pollMap);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MyPollFragment","Fail to catch json data. ");
                }
            }else{
                Log.e("MyPollFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The spinner closes before the result is shown, whether or not the call succeeded.
            loadingDialog.dismiss();
            pollList.clear();
            // The list is replaced, not appended to, so each load shows only the rows from its own
            // response.
            pollList.addAll(loadedPolls);
            if (success) {
                pollListView.setVisibility(View.VISIBLE);
                noPollLayout.setVisibility(View.GONE);

                Log.d("Jack", String.valueOf(pollsArray.length()));


                try {
                    // A new adapter is built and the item click listener is set again on every
                    // successful load.
                    pollAdapter = new CustomPollAdapter(getActivity(),pollList,R.layout.list_single_my_polling,new String[] {},new int[] {});

                    pollListView.setAdapter(pollAdapter);
                    pollListView.setTextFilterEnabled(true);
                    pollAdapter.notifyDataSetChanged();

                    pollListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            HashMap<String, Object> itemDetails = (HashMap<String, Object>) pollAdapter.getItem(position);
                            int pollingId = Integer.parseInt(itemDetails.get("pollingId").toString());
                            String pollingStatus = (String) itemDetails.get("pollingStatus");

                            Bundle bundle;
                            Fragment fragment;
                            // Status "T" opens PollResultFragment over this screen with the poll
                            // id, and "A" shows the on-going notice; any other status does nothing
                            // on tap.
                            if (pollingStatus.equalsIgnoreCase("T")) {
                                bundle = new Bundle();
                                bundle.putInt("pollingId", pollingId);
                                bundle.putString("FRAGMENT_FROM", "MyPollFragment");
                                fragment = new PollResultFragment();
                                fragment.setArguments(bundle);
                                getActivity().getSupportFragmentManager().beginTransaction()
                                        .hide(CommonUtilities.screenOf(MyPollFragment.this))
                                        .add(R.id.frame_container, fragment)
                                        .addToBackStack("MyPollFragment")
                                        .commit();
                            } else if (pollingStatus.equalsIgnoreCase("A")) {
                                showOnGoingPollDialog();
                            }

                        }
                    });

                }catch (Exception e){
                    Log.e("MyPollFragment", "Error :" + e.getMessage());
                }

            }else{
                // Any unsuccessful response swaps the list for the empty-state layout.
                pollListView.setVisibility(View.GONE);
                noPollLayout.setVisibility(View.VISIBLE);

            }

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            loadingDialog.setCancelable(false);
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loadingDialog.show();
            // ProgressDialog builds its own content when it is first shown, so the custom
            // indicator layout is set after show() to replace that content.
            loadingDialog.setContentView(R.layout.loading_indicator_view);
        }
    }

    /**
     * Deletes one poll by id and uses the CommonUtilities progress dialog rather than
     * loadingDialog.
     */
    private class DeletePollTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final int pollingId;

        DeletePollTask(String action, String token, int pollingId) {

            this.action = action;
            this.token = token;
            this.pollingId = pollingId;
        }


        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            // The polling id is sent as an integer param next to the "deletePolling" action and
            // token.
            requestParams.put("iPollingId", pollingId);

            responseMap = webService.invokeProjectService(requestParams);
            // Only the success flag is taken from the response; this task does not read the error
            // text.
            success = Boolean.valueOf(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // A screen left or recreated meanwhile is no longer added and shows nothing.
            if (!isAdded()) return;

            // On success the container is replaced with a new TabEPollingFragment without a back
            // stack entry, so the tabs and this list are rebuilt and reloaded. On failure the list
            // stays as it was.
            if (success) {

                Fragment fragment = new TabEPollingFragment();
                FragmentManager fragmentManager =  getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "MyPollFragment");
                fragment.setArguments(bundle);
                fragmentManager.beginTransaction()
                        .replace(R.id.frame_container, fragment)
                        .commit();
            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Started on the UI thread before the request, and closed again in onPostExecute.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    public void hideKeyboard(View view){
        // Needs an attached activity; hides the keyboard for the window of the given view, with
        // flag 0 requesting no special hide mode.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


}
