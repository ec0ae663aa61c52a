/*
 * Shows a searchable list of shared polls fetched from the project web service and sends taps on
 * each row to a voting screen, a result screen or an "already voted" dialog. onCreate reads the
 * session token, user type and caller name. onCreateView wires the search box and list, picks the
 * request role from the caller, then calls loadPolls. loadPolls empties the shared pollItems list
 * and starts a GetMyPollTask. That task parses the response into maps off the UI thread, then on
 * the UI thread copies them into pollItems and attaches a new CustomPollAdapter over that same
 * list, which builds each row and its click handlers.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedPollFragment extends Fragment {

    Fragment pendingFragment = null;
    private ListView pollListView;
    private CustomPollAdapter pollAdapter;
    /**
     * Backing list for the list view: the adapter is built over this same ArrayList object, so
     * clearing or refilling it here changes what the adapter shows after notifyDataSetChanged.
     */
    ArrayList<HashMap<String, Object>> pollItems = new ArrayList<HashMap<String, Object>>();
    private LinearLayout pollLayout;
    private Button addPollButton;
    private RelativeLayout noPollLayout;
    private TextView noPollText;
    private EditText searchInput;

    //web
    RequestParams request = new RequestParams();
    /**
     * Written by the background task and read back in onPostExecute; success decides whether the
     * list or the empty-state layout is shown.
     */
    HashMap<String, Object> responseMap;
    Boolean success;
    String errorMessage;

    /**
     * Passed as the task's action, and also compared against it inside doInBackground to decide
     * whether the response is parsed as a poll list.
     */
    String pollAction = "getPollings";
    JSONArray pollsArray;
    private String companyId  = "";
    private String userId  = "";
    private String token  = "";
    private String userType = "";
    SessionManager sessionManager;
    private Boolean loggedIn = false;

    ProgressDialog loadingDialog;

    /**
     * Scratch fields the background task overwrites for every poll while parsing; each poll's
     * values are copied into its own map before the next poll is read.
     */
    private int pollingId, minimumResponse, winPercentage, optionId, totalResponse;
    private String pollingTitle,pollingDescription,pollingStatus, expiryDays, creatorName, creatorGender, voted, creatorPhoto, question, questionDescription, option, optionAnswer, optionResponse, responsePercentage ;

    /**
     * Caller name from the arguments; it decides both the toolbar title setup and whether role
     * becomes "ADMIN". Stays empty when the fragment has no arguments.
     */
    private String fromScreen = "";
    private String role = "";

    private ImageButton toolbarIcon;
    private TextView titleText;

    private AlertDialog votedDialog;

    /**
     * Loads the session values once per fragment instance, so the token, company, user id and user
     * type used by later requests come from whoever was logged in when the fragment was created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadingDialog = new ProgressDialog(requireActivity());

        sessionManager = new SessionManager(requireActivity());
        // Only a logged-in session fills token and userType; otherwise they stay empty strings and
        // requests go out with an empty token.
        if(sessionManager.isLoggedIn()){
            loggedIn = true;
            sessionManager.requireLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            token = user.get("token");
            companyId = user.get("companyid");
            userId = user.get("userid");
            userType = user.get("usertype");

            Log.d("SharedPollFragment", "usertype: " + userType);
        }
        
        // FRAGMENT_FROM is set by the screen that opened this one; the fragments this one opens
        // set it to "SharedPollFragment" in the same way.
        Bundle bundle = this.getArguments();
        if(bundle != null){
            fromScreen = bundle.getString("FRAGMENT_FROM");
            Log.d("SharedPollFragment", "bundle: " + bundle + fromScreen);

        }

    }

    /**
     * Inflates the poll layout, configures it for the caller, attaches the input listeners and
     * then runs the first load, so the list starts filling as soon as the view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_epolling, container, false);

        // Only when opened from one of these resident screens does this fragment set the toolbar
        // title itself; the toolbar icon is given a search drawable and then hidden, so no toolbar
        // action is offered.
        if(fromScreen.equalsIgnoreCase("ResidentHomeActivity") || fromScreen.equalsIgnoreCase("VotingFragment") || fromScreen.equalsIgnoreCase("ResidentMenuFragment") || fromScreen.equalsIgnoreCase("ResidenceHomeBottomMenuFragment") || fromScreen.equalsIgnoreCase("MoreUserMenuFragment")) {
            titleText = view.findViewById(R.id.toolbar_title);
            titleText.setText(getResources().getString(R.string.txt_epolling));

            toolbarIcon = (ImageButton) view.findViewById(R.id.toolbar_icon);
            toolbarIcon.setBackground(ContextCompat.getDrawable(requireActivity(), R.drawable.icn_search2));
            toolbarIcon.setVisibility(View.GONE);
        }

        // Keeps the soft keyboard closed when the screen opens, even though the search box is
        // present.
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        searchInput = (EditText) view.findViewById(R.id.edt_input_search);
        pollListView = (ListView) view.findViewById(R.id.lv_poll);
        pollLayout = (LinearLayout) view.findViewById(R.id.ll_poll);
        addPollButton = (Button) view.findViewById(R.id.btn_add_now);
        noPollLayout = (RelativeLayout) view.findViewById(R.id.rl_no_poll);
        noPollText = (TextView) view.findViewById(R.id.tv_no_poll);
        //initialize view here
        searchInput.setHint(R.string.txt_search);
        noPollText.setText(getResources().getString(R.string.txt_no_shared_poll));
        // Adding polls is not offered from this screen; the click handler below only runs if
        // something makes the button visible.
        addPollButton.setVisibility(View.GONE);

        // Clears any leftover search text so the first load runs without a keyword.
        if(!searchInput.getText().toString().equals("")){
            searchInput.setText("");
        }

        // Any caller not in this resident list, including an absent or unknown source, loads polls
        // in the ADMIN role; the resident sources match those of the title block above.
        if(!fromScreen.equalsIgnoreCase("ResidentHomeActivity") && !fromScreen.equalsIgnoreCase("VotingFragment") && !fromScreen.equalsIgnoreCase("ResidentMenuFragment") && !fromScreen.equalsIgnoreCase("ResidenceHomeBottomMenuFragment") && !fromScreen.equalsIgnoreCase("MoreUserMenuFragment")){
            role = "ADMIN";
        }

        // Closes the keyboard as soon as the search box loses focus.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(!hasFocus){
                    hideKeyboard(v);
                }
            }
        });

        // Tapping the surrounding layout closes the keyboard if that layout holds focus; returning
        // false lets the touch continue to child views and the list.
        pollLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent arg1) {

                if(v.hasFocus()){
                    hideKeyboard(v);

                }
                return false;
            }

        });

        // Enter on key-down runs the search: loadPolls reads the current text of this box as the
        // keyword. The key is consumed, and every other key is passed on by returning false.
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            loadPolls(role, "");
                            hideKeyboard(v);
                            return true;

                        default:
                            return true;
                    }
                }
                return false;
            }
        });

        // Opens the new-poll screen on top of this one; this fragment is hidden, not removed, and
        // the back stack entry lets Back return to it with its list intact.
        addPollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment addPollFragment = new NewPollFragment();
                FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM","SharedPollFragment");
                addPollFragment.setArguments(bundle);

                fragmentManager.beginTransaction().hide(CommonUtilities.screenOf(SharedPollFragment.this)).add(R.id.frame_container, addPollFragment).addToBackStack("SharedPollFragment").commit();
            }
        });

        // Scroll handler meant for paging: when the last row is visible it may advance pageOffset
        // and reload.
        pollListView.setOnScrollListener(new AbsListView.OnScrollListener()  {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                if (previousTotalItems >= totalItemCount && totalItemCount > visibleItemCount
                        && firstVisibleItem + visibleItemCount == totalItemCount) {
                    boolean nextPage = false;

                    // A next page is assumed only when the row count is a whole number of pages:
                    // 60 rows with pageSize 30 qualify, 45 rows do not.
                    if (totalItemCount != 0 && totalItemCount % pageSize == 0) {//Check if next page is available
                        nextPage = true;
                    }

                    // isLoading guards against starting a second page request while one is already
                    // running.
                    if (nextPage && isLoading == false) {//is next page is available, and not under loading state
                        isLoading = true;
                        pageOffset = pageOffset + pageSize;
                        loadPolls(role,"");
                    }
                }

            }
        });

        loadPolls(role, "");

        return view;
    }

    /**
     * Page size that the scroll handler uses to decide whether a full page came back.
     */
    final int pageSize = 30;
    int previousTotalItems;

    /**
     * Starts a poll request for the given role and type, using the current search text as the
     * keyword. It checks the network first, then device compatibility, and shows a message dialog
     * instead of loading if either check fails.
     */
    public void loadPolls(String role, String type){

        String keyword = searchInput.getText().toString();

        if(CommonUtilities.isNetworkAvailable(requireActivity())){
            if(CommonUtilities.isDeviceCompatible()){

                // Empties the visible list before the request so old rows are not shown while
                // loading; the adapter, if one exists, is told to redraw.
                pollItems.clear();
                if (pollAdapter != null) {
                    pollAdapter.notifyDataSetChanged();
                }

                // The task gets pollAction itself, which is what lets its reference comparison on
                // the action succeed.
                new GetMyPollTask(pollAction, token, role, type, keyword).execute();

                CommonUtilities.pendingLogout = false;

            }else{
                // The failure paths dismiss the shared progress dialog kept by CommonUtilities,
                // not this fragment's loadingDialog, which has not been shown on this path.
                CommonUtilities.dismissProgressDialog();
                String message;
                message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(requireActivity(),message,false);
            }
        }else {
            CommonUtilities.dismissProgressDialog();
            String message;
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(requireActivity(),message,false);
        }

    }

    /**
     * Paging state: pageOffset grows by pageSize each time the scroll handler requests another
     * page.
     */
    Boolean isLoading = false;
    int pageOffset = 0;
    /**
     * Runs one poll request: shows a non-cancelable loading dialog, parses the response into
     * a task-local list off the UI thread, then fills pollItems and builds the adapter on the UI
     * thread.
     */
    private class GetMyPollTask extends AsyncTask<Void, Void, Void> {

        /**
         * Results are collected here, off the UI thread, and only copied into pollItems in
         * onPostExecute, so the adapter's list is never changed from the background thread.
         */
        private final ArrayList<HashMap<String, Object>> loadedItems = new ArrayList<HashMap<String, Object>>();

        private final String action;
        private final String token;
        private final String role;
        private final String type;
        private final String keyword;
        WebService webService = new WebService();

        GetMyPollTask(String action, String token, String role, String type, String keyword) {
            this.action = action;
            this.token = token;
            this.role = role;
            this.type = type;
            this.keyword = keyword;
        }

        /**
         * Shows the non-cancelable loading dialog on the UI thread before the request; its window
         * is made transparent and its content replaced after show() so only the custom indicator
         * layout is visible.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.setCancelable(false);
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loadingDialog.show();
            loadingDialog.setContentView(R.layout.loading_indicator_view);
        }

        /**
         * Sends the request through the shared request object, so each call sets the same five
         * keys again. The raw response map supplies "success", "error" and "data"; "data" is a
         * JSON array of polls.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sRole", role);
            request.put("sType", type);
            request.put("sKeyword", keyword);

            responseMap = webService.invokeProjectService(request);
            // Boolean.parseBoolean is true only for the text "true" (any case); any other value
            // marks the call as failed.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseMap));

            // On failure nothing is parsed, loadedItems stays empty, and onPostExecute shows the
            // empty-state layout.
            if (success){
                try{

                    // Reference comparison with the fragment's pollAction field; it holds because
                    // loadPolls passes that very field in as the action.
                    if(action == pollAction){

                        //Add data to array list here
                        pollsArray = new JSONArray(responseMap.get("data").toString());

                        // Each array element becomes one map in loadedItems. A missing key throws
                        // JSONException, which ends the loop and keeps only the polls already
                        // added.
                        for (int i = 0; i < pollsArray.length(); i++) {

                            JSONObject registeredPoll = pollsArray.getJSONObject(i);
                            pollingId = registeredPoll.getInt("pollingId");
                            pollingTitle = registeredPoll.getString("pollingTittle");
                            pollingDescription = registeredPoll.getString("pollingDesc");
                            minimumResponse = registeredPoll.getInt("minimumResponse");
                            winPercentage = registeredPoll.getInt("winPercentage");
                            pollingStatus = registeredPoll.getString("pollingStatus");
                            expiryDays = registeredPoll.getString("expiryDays");
                            voted = registeredPoll.getString("voted");
                            creatorName = registeredPoll.getString("creatorName");
                            creatorGender = registeredPoll.getString("creatorGender");
                            creatorPhoto = registeredPoll.getString("creatorPhoto");
                            totalResponse = registeredPoll.getInt("totalResponse");

                            JSONArray questions = new JSONArray(registeredPoll.getString("Questions"));
                            for (int j = 0; j < questions.length(); j++) {

                                JSONObject question = questions.getJSONObject(j);
                                SharedPollFragment.this.question = question.getString("question");
                                questionDescription = question.getString("questionDescription");

                                JSONArray options = new JSONArray(question.getString("Options"));
                                for (int k = 0; k < options.length(); k++) {

                                    JSONObject option = options.getJSONObject(k);
                                    optionId = option.getInt("optionId");
                                    SharedPollFragment.this.option = option.getString("option");
                                    optionAnswer = option.getString("optionAnswer");
                                    optionResponse = option.getString("optionResponse");
                                    responsePercentage = option.getString("responsePercentage");
                                }
                            }

                            HashMap<String, Object> nameList = new HashMap<>();
                            // Numbers are stored as strings; the adapter parses pollingId and
                            // totalResponse back with Integer.parseInt.
                            nameList.put("pollingId", Integer.toString(pollingId));
                            nameList.put("pollingTittle", pollingTitle);
                            nameList.put("pollingDesc", pollingDescription);
                            nameList.put("minimumResponse", Integer.toString(minimumResponse));
                            nameList.put("winPercentage", Integer.toString(winPercentage));
                            nameList.put("pollingStatus", pollingStatus);
                            nameList.put("expiryDays", expiryDays);
                            nameList.put("voted", voted);
                            nameList.put("creatorName", creatorName);
                            nameList.put("creatorGender", creatorGender);
                            nameList.put("totalResponse", Integer.toString(totalResponse));
                            // A photo value of the text "null" or an empty string is stored as a
                            // null bitmap, which makes the adapter show a default photo chosen by
                            // gender.
                            if(creatorPhoto.equals("null") || creatorPhoto.equals("")){
                                nameList.put("creatorPhoto", null);
                            }else{
                                // Downloads and decodes the creator photo synchronously; this is
                                // acceptable here only because doInBackground runs off the UI
                                // thread, and each photo adds to the loading time.
                                Bitmap userPhoto = imageLoader.loadImageSync(creatorPhoto);
                                nameList.put("creatorPhoto", userPhoto);
                            }


                            loadedItems.add(nameList);

                        }

                    }


                } catch (JSONException e) {
                    e.printStackTrace();

                    Log.d("SharedPollFragment", "Fail to catch json data. ");

                }
            }else{
                Log.e("SharedPollFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * Runs on the UI thread: it closes the loading dialog, swaps the parsed rows into
         * pollItems, and then chooses between the list and the empty-state layout based on
         * success.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            loadingDialog.dismiss();
            // Replaces the contents of the existing list object instead of reassigning the field,
            // so any adapter built over pollItems still sees the current rows.
            pollItems.clear();
            pollItems.addAll(loadedItems);

            // A successful response with zero polls still shows the list view, just empty; only a
            // failed call shows the no-poll layout.
            if(success){

                pollListView.setVisibility(View.VISIBLE);
                noPollLayout.setVisibility(View.GONE);

                Log.d("Jack", String.valueOf(pollsArray.length()));
                try {

                    // A new adapter is built over pollItems on every successful load; the empty
                    // from/to arrays leave all row binding to getView.
                    pollAdapter = new CustomPollAdapter(requireActivity(), pollItems, R.layout.list_single_shared_polling, new String[] {}, new int[] {});
                    pollListView.setAdapter(pollAdapter);
                    pollListView.setTextFilterEnabled(true);
                    pollAdapter.notifyDataSetChanged();

                } catch (Exception ex) {
                    Log.e("SharedPollFragment", "Error :" + ex.getMessage());
                }



            }else{

                pollListView.setVisibility(View.GONE);
                noPollLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows a non-cancelable message that the poll was already voted on; only the OK button closes
     * it.
     */
    private void showVotedDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(requireActivity());
        @SuppressLint("InflateParams") View promptView = layoutInflater.inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity());

        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setCancelable(false);
        LinearLayout rootView = (LinearLayout) promptView.findViewById(R.id.layout_root);
        Button okBtn = (Button) promptView.findViewById(R.id.btn_ok);
        TextView msgTxt = (TextView) promptView.findViewById(R.id.tv_msg);
        ImageView iconImg = (ImageView) promptView.findViewById(R.id.img_icon);

        // The custom rounded backgrounds are applied only on Lollipop and later; older versions
        // keep the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootView.setBackgroundResource(R.drawable.common_dialog);
            okBtn.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            iconImg.setImageResource(R.drawable.icn_poll_voted_green_round);
            msgTxt.setText(getResources().getString(R.string.txt_voted_msg));


        } catch (Exception ex) {
            Log.e("SharedPollFragment", "" + ex.getMessage());

        }

        // The window background is made transparent after create() so the layout's own background
        // shape shows instead of the default dialog frame.
        votedDialog = alertDialogBuilder.create();
        votedDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        votedDialog.show();

        //did not allow user to click outside alertdialog to dismiss

        okBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                votedDialog.dismiss();
            }
        });
    }

    /**
     * Hides the soft keyboard for the window that holds the given view, using that view's window
     * token.
     */
    public void hideKeyboard(View v){

        ((InputMethodManager)requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Shared image loader singleton, used by the background task to fetch creator photos.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Row adapter for the poll list. It reads each map by key instead of using SimpleAdapter's
     * from/to binding, and attaches the click handlers that open voting, result or voted-dialog
     * screens.
     */
    public class CustomPollAdapter extends SimpleAdapter {

        private ArrayList<HashMap<String, Object>> pollItems = new ArrayList<HashMap<String, Object>>();
        public LayoutInflater inflater = null;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        private Context context;
        private ArrayList<ProgressBar> progressBars = new ArrayList<ProgressBar>();

        /**
         * data must be an ArrayList of HashMaps because of the cast below; the fragment passes its
         * own pollItems, so both hold the same list object.
         */
        public CustomPollAdapter(
                Context context,
                List< ? extends Map< String, ? >> data,
                int resource,
                String[] from,
                int[] to
        ) {
            super(context, data, resource, from, to);
            this.context=context;
            pollItems = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Log.d("SharedPollFragment", "polllist: " + pollItems);

        }

        /**
         * Builds or reuses a row, fills it from the map at this position and sets its click
         * handlers. Any exception is logged and the row is returned partly filled instead of
         * crashing the list.
         */
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View vi = convertView;

            try {

                ViewHolder holder;
                // Row views are looked up once and cached in a ViewHolder tag; recycled rows reuse
                // that holder.
                if(convertView==null){


                    vi = inflater.inflate(R.layout.list_single_shared_polling, null);


                    holder = new ViewHolder();
                    holder.photo = (ImageView) vi.findViewById(R.id.img_photo);
                    holder.photoProgress = (ProgressBar) vi.findViewById(R.id.pb_photo);
                    holder.pollNameText = (TextView) vi.findViewById(R.id.tv_poll_name);
                    holder.responsesText = (TextView) vi.findViewById(R.id.tv_totalresponses_remduration);
                    holder.createdByText = (TextView) vi.findViewById(R.id.tv_created_by);
                    holder.resultText = (TextView) vi.findViewById(R.id.tv_result);
                    holder.votedIcon = (ImageView) vi.findViewById(R.id.img_voted);
                    vi.setTag(holder);

                }
                else{

                    holder = (ViewHolder)vi.getTag();

                }

                // getItem returns the map at this position in the backing list; numeric fields
                // arrive as strings and are parsed back here.
                HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
                final int pollingId = Integer.parseInt(item.get("pollingId").toString());
                final String pollingTitle =  (String) item.get("pollingTittle");
                final int totalResponse = Integer.parseInt(item.get("totalResponse").toString());
                final String expiryDays =  (String) item.get("expiryDays");
                final String creatorName =  (String) item.get("creatorName");
                final String creatorGender =  (String) item.get("creatorGender");
                final  Bitmap creatorPhoto =  (Bitmap)item.get("creatorPhoto");
                final String voted = (String) item.get("voted");
                final String pollingStatus = (String) item.get("pollingStatus");

                // The creator photo is chosen in this order: the downloaded bitmap, then a female
                // default for "F", and the male default for "M" or any other gender value.
                if(creatorPhoto != null){
                    holder.photo.setImageBitmap(creatorPhoto);
                } else{
                    if(creatorGender.equals("M")){
                        holder.photo.setImageResource(R.drawable.default_photo_male_user);
                    }else{
                        if(creatorGender.equals("F")){
                            holder.photo.setImageResource(R.drawable.default_photo_female_user);
                        }else{
                            holder.photo.setImageResource(R.drawable.default_photo_male_user);
                        }
                    }
                }

                // For example, expiryDays "5" gives the remaining-duration label, ": 5 ", then the
                // days label; status "T" replaces this with the expired text.
                String remainingDays = getResources().getString(R.string.txt_remaining_duration) + ": " + expiryDays + " " + getResources().getString(R.string.txt_days);

                holder.pollNameText.setText(pollingTitle);
                holder.createdByText.setText(getResources().getString(R.string.txt_created_by).replace("[name]",creatorName));

                // Status "T" shows the result link and hides the vote icon. Status "A" does the
                // opposite, with a green icon when voted is "Y" and red when it is "N". Any other
                // status leaves both views as the recycled row last set them.
                if(pollingStatus.equalsIgnoreCase("T")){
                    holder.resultText.setVisibility(View.VISIBLE);
                    holder.votedIcon.setVisibility(View.GONE);
                    remainingDays = getResources().getString(R.string.txt_remaining_duration) + ": " + getResources().getString(R.string.txt_expired);
                }else if(pollingStatus.equalsIgnoreCase("A")){
                    holder.resultText.setVisibility(View.GONE);
                    holder.votedIcon.setVisibility(View.VISIBLE);

                    if(voted.equalsIgnoreCase("Y")){
                        holder.votedIcon.setImageResource(R.drawable.icn_green_poll);
                    }else if(voted.equalsIgnoreCase("N")){
                        holder.votedIcon.setImageResource(R.drawable.icn_red_poll);
                    }
                }

                // The line reads as the responses label, ": ", the count, two spaces, then the
                // duration text; for example, 12 responses and 5 days gives "<responses>: 12
                // <duration>: 5 <days>".
                String responses = getResources().getString(R.string.txt_responses) + ": " + totalResponse;
                holder.responsesText.setText(responses + "  " + remainingDays);

                // After one second the photo is shown and its progress bar hidden, whether or not
                // a photo was actually downloaded.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        holder.photo.setVisibility(View.VISIBLE);
                        holder.photoProgress.setVisibility(View.GONE);

                    }
                }, 1000);

                // Tapping the vote icon opens the voted dialog when voted is exactly "Y".
                // Otherwise it opens VotingFragment with this poll's id and the session user type,
                // hiding this list behind it.
                holder.votedIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // This check is case-sensitive, unlike the icon colour check above, so a
                        // "y" value shows a green icon but still opens the voting screen.
                        if(voted.equals("Y")){
                            showVotedDialog();
                        }else{

                            Fragment votingFragment = new VotingFragment();

                            FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();

                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM","SharedPollFragment");
                            bundle.putInt("pollingId", pollingId);
                            bundle.putString("userType", userType);
                            votingFragment.setArguments(bundle);

                            fragmentManager.beginTransaction().hide(CommonUtilities.screenOf(SharedPollFragment.this)).add(R.id.frame_container, votingFragment).addToBackStack("SharedPollFragment").commit();

                        }

                    }
                });

                // The result link opens PollResultFragment for this poll; this fragment stays
                // hidden on the back stack so Back returns to the same list.
                holder.resultText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM","SharedPollFragment");
                        bundle.putInt("pollingId", pollingId);
                        Fragment pollResultFragment = new PollResultFragment();
                        pollResultFragment.setArguments(bundle);

                        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                        fragmentManager.beginTransaction().hide(CommonUtilities.screenOf(SharedPollFragment.this)).add(R.id.frame_container, pollResultFragment).addToBackStack("SharedPollFragment").commit();

                    }
                });


            } catch (Exception ex) {
                Log.e("CustomPollAdapter","Error :"+ex.getMessage());
            }

            return vi;
        }

        /**
         * Caches one row's child views so getView avoids calling findViewById again for recycled
         * rows.
         */
        private class ViewHolder {
            ImageView photo;
            ProgressBar photoProgress;
            TextView pollNameText, responsesText, createdByText, resultText;
            ImageView votedIcon;

        }

    }

}
