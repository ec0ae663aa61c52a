/*
 * Loads a board's committee members from the project web service and shows them as an expandable
 * list of groups, each holding its members; tapping a member opens a detail dialog. onCreate reads
 * the token and user type from the session before onCreateView calls loadMembers, so both are set
 * when the request is built. GetCommitteeMembersTask sends the request and parses the reply off
 * the main thread into the shared fields groupList and childMap. It then hands both to
 * CommitteeMemberAdapter on the main thread. The adapter and the child click listener both find a
 * group's members by the group's "fodername" value.
 */
package com.ixririx.ipjh.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.helper.CircleImageView;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the request state, the parsed groups and members, and the views that show them; the nested
 * task and adapter read and write these fields directly.
 */
public class CommitteeMemberFragment extends Fragment {
    /**
     * Sent as the sAction parameter of every request and also quoted in the null-response log
     * line.
     */
    private String action                           = "getCommitteeMember2";
    private String token                            = "";
    private String userId                           = "";
    private String companyId                        = "";
    /**
     * Filled from the session in onCreate; compared case-insensitively with RESIDENTOWNER,
     * RESIDENT, STAFF and OWNER to pick empty-state messages and to decide whether
     * emergency-contact markers appear.
     */
    private String userType = "";

    /**
     * success, response and groupArray are written by doInBackground; success is also the value
     * that method returns.
     */
    boolean success;
    HashMap<String, Object> response;
    JSONArray groupArray;
    int groupCount;
    RequestParams request                               = new RequestParams();
    /**
     * groupList keeps group order with one map per group under the key "fodername"; childMap maps
     * that same name to the group's member list. Two groups with the same name both appear in
     * groupList but share one childMap entry, the one parsed last.
     */
    ArrayList<HashMap<String, Object>> groupList         = new ArrayList<>();
    HashMap<String, ArrayList<HashMap<String, Object>>> childMap = new HashMap<>();
    /**
     * Stays null until a load succeeds and onPostExecute builds it.
     */
    CommitteeMemberAdapter adapter = null;

    Boolean isLoading = Boolean.FALSE;
    final int pageSize = 20;
    int pageOffset = 0;
    Boolean isLastPage = Boolean.FALSE;
    /**
     * The image library's shared instance, used here to fetch member photos synchronously on the
     * background thread.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();

    String errorMessage;
    private SessionManager sessionManager;
    /**
     * Holds the most recently built member dialog; each showCommitteeDialog call replaces it.
     */
    private AlertDialog dialog;

    private LinearLayout noCommitteeLayout;
    private TextView     noCommitteeText;
    private ExpandableListView listView;

    /**
     * Fills and shows the member dialog from the raw strings of one child entry. Empty unit and
     * mobile become "-", an empty remark hides its row, known position names are swapped for
     * localized strings, and the photo falls back to a gender placeholder. Every string argument
     * must be non-null, because each one goes through equals or equalsIgnoreCase.
     */
    private void showCommitteeDialog(String name, String position, String duration, String unitNo, String mobile, String remark, Bitmap image, String gender, String isUnitNoMobileShared, String isEmergencyContact) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_committee_info, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);

        TextView tvName = (TextView) dialogView.findViewById(R.id.tv_name);
        TextView tvPosition = (TextView) dialogView.findViewById(R.id.tv_position);
        TextView tvDuration = (TextView) dialogView.findViewById(R.id.tv_duration);
        TextView tvUnitNo = (TextView) dialogView.findViewById(R.id.tv_unit_no);
        TextView tvMobile = (TextView) dialogView.findViewById(R.id.tv_mobile);
        TextView tvRemark = (TextView) dialogView.findViewById(R.id.tv_remark);
        ImageView imgPhoto = (ImageView) dialogView.findViewById(R.id.img_photo);
        LinearLayout linearUnitNo = (LinearLayout) dialogView.findViewById(R.id.linear_unitno);
        LinearLayout linearMobile = (LinearLayout) dialogView.findViewById(R.id.linear_mobile);
        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        LinearLayout llRemark = (LinearLayout) dialogView.findViewById(R.id.ll_remark);
        ImageView ivEmrgencyContact = (ImageView) dialogView.findViewById(R.id.iv_emergency_contact);

        // The custom background drawable is applied only on API 21 and later; older devices keep
        // the layout's own background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);

        }

        // The dialog is shown before its texts are filled; this works because the TextViews belong
        // to dialogView, which is already the dialog's content.
        dialog = dialogBuilder.create();
        // A transparent window background leaves only the layout's own background visible around
        // the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        if(unitNo.equals("")) {
            unitNo = "-";
        }

        if(mobile.equals("")) {
            mobile = "-";
        }

        // An empty remark hides the whole remark row, so the "-" placeholder is set on a hidden
        // view.
        if(remark.equals("")) {
            llRemark.setVisibility(View.GONE);
            remark = "-";

        } else {
            llRemark.setVisibility(View.VISIBLE);
        }

        tvName.setText(name);

        // The match ignores case: "treasurer" shows R.string.txt_treasurer, while a title with no
        // branch, such as "Auditor", is shown exactly as received.
        if(position.equalsIgnoreCase("Chairman (President)")) {
            position = getResources().getString(R.string.txt_chairman);

        } else if(position.equalsIgnoreCase("Treasurer")) {
            position = getResources().getString(R.string.txt_treasurer);

        } else if(position.equalsIgnoreCase("Secretary")) {
            position = getResources().getString(R.string.txt_secretary);

        } else if(position.equalsIgnoreCase("Vice Chairman (Vice President)")) {
            position = getResources().getString(R.string.txt_vice_chairman);

        } else if(position.equalsIgnoreCase("Vice Treasurer")) {
            position = getResources().getString(R.string.txt_vice_treasurer);

        } else if(position.equalsIgnoreCase("Vice Secretary")) {
            position = getResources().getString(R.string.txt_vice_secretary);

        } else if(position.equalsIgnoreCase("Member")) {
            position = getResources().getString(R.string.txt_member);
        }

        tvPosition.setText(position);
        tvDuration.setText(duration);
        tvRemark.setText(remark);

        // Only the exact, case-sensitive "Y" reveals the unit and mobile rows; "y" or "N" leaves
        // them with the visibility set in the layout.
        if(isUnitNoMobileShared.equals("Y")) {
            linearUnitNo.setVisibility(View.VISIBLE);
            linearMobile.setVisibility(View.VISIBLE);

            tvUnitNo.setText(unitNo);
            tvMobile.setText(mobile);
        }

        if(image!=null) {
            imgPhoto.setImageBitmap(image);

        } else {
            // "M", an empty gender and any value other than "F" all get the male placeholder.
            if(gender.equals("M")) {
                imgPhoto.setImageResource(R.drawable.default_photo_male_user);

            } else if(gender.equals("F")) {
                imgPhoto.setImageResource(R.drawable.default_photo_female_user);

            } else {
                imgPhoto.setImageResource(R.drawable.default_photo_male_user);
            }
        }

        // The emergency-contact icon is shown only to user types other than RESIDENTOWNER and
        // RESIDENT, and only when the member's flag is "Y", ignoring case.
        if(!userType.equalsIgnoreCase("RESIDENTOWNER") && !userType.equalsIgnoreCase("RESIDENT")) {
            if(isEmergencyContact.equalsIgnoreCase("Y")) {
                ivEmrgencyContact.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Shows a loading dialog, calls the service and parses the reply on a worker thread, then
     * builds the list or the empty-state view on the main thread. Its Boolean result is the
     * service's own success flag.
     */
    private class GetCommitteeMembersTask extends AsyncTask<Void, Void, Boolean> {
        WebService webService     = new WebService();
        private final String apiAction;
        /**
         * This field hides the fragment's token; loadMembers passes the fragment's value in
         * through the constructor.
         */
        private final String token;


        GetCommitteeMembersTask(String apiAction, String token){
            this.apiAction      = apiAction;
            this.token   = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The matching dismissal is the dismissProgressDialog call at the start of
            // onPostExecute.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // A fresh parameter set is built on each run, carrying only sAction and sToken.
            request = new RequestParams();
            request.put("sAction", apiAction);
            request.put("sToken", token);

            response = webService.invokeProjectService(request);
            // Boolean.parseBoolean is true only for the text "true" in any case; any other value
            // of the success entry, such as "1", counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());

            try {
                if (success) {
                    // "data" holds a JSON array of groups; each group has fodername, foderperiod
                    // and members.
                    groupArray = new JSONArray(response.get("data").toString());
                    groupList = new ArrayList<>();
                    childMap = new HashMap<>();

                    // groupCount is assigned on every run, so it matches the current data array.
                    groupCount=groupArray.length();

                    // The loop bound is groupCount, the number of groups in this response.
                    for(int i=0; i<groupCount; i++) {
                        JSONObject groupObj = groupArray.getJSONObject(i);

                        String groupName = groupObj.getString("fodername");
                        String groupPeriod = groupObj.getString("foderperiod").replaceAll("\\s+", "");
                        // members is read as a string and parsed again, so it is accepted either
                        // as a nested array (getString returns its JSON text) or as a string
                        // holding JSON.
                        JSONArray childArray = new JSONArray(groupObj.getString("members"));

                        HashMap<String, Object> group = new HashMap<>();
                        group.put("fodername", groupName);
                        // groupList and childMap are replaced at the start of each successful
                        // load, so a repeated load does not add the same groups again.
                        groupList.add(group);

                        ArrayList<HashMap<String, Object>> childList = new ArrayList<>();

                        int childSize = childArray.length();

                        // A group with no members still gets one placeholder child, so it shows a
                        // row carrying the empty-board message.
                        if(childSize>0) {
                            for (int j = 0; j < childSize; j++) {
                                JSONObject childObj = childArray.getJSONObject(j);

                                HashMap<String, Object> child = new HashMap<>();

                                child.put("name", childObj.getString("name"));
                                child.put("mobile", childObj.getString("mobile"));
                                child.put("gender", childObj.getString("gender"));
                                child.put("position", childObj.getString("position"));
                                child.put("status", childObj.getString("status"));
                                child.put("remarks", childObj.getString("remarks"));
                                child.put("duration", childObj.getString("duration"));
                                child.put("unit", childObj.getString("unit"));
                                child.put("share", childObj.getString("share"));
                                child.put("isEmergencyContact", childObj.getString("isEmergencyContact"));
                                // "no" marks a real member; the adapter shows the member layout
                                // and the click listener opens the dialog only for this value.
                                child.put("empty", "no");

                                Bitmap bmpPhoto;

                                // A photo of "null" or "" stores a null bitmap so the views fall
                                // back to the gender placeholder. Any other value is downloaded
                                // synchronously here, so every photo is fetched before the list
                                // appears.
                                if (childObj.getString("photo").equals("null") || childObj.getString("photo").equals("")) {
                                    bmpPhoto = null;
                                } else {
                                    bmpPhoto = imageLoader.loadImageSync(childObj.getString("photo"));
                                }

                                child.put("photo", bmpPhoto);

                                childList.add(child);
                            }

                        } else {
                            // Every string key gets "" rather than being left out, so the
                            // adapter's equals and equalsIgnoreCase calls on these values find a
                            // non-null string.
                            HashMap<String, Object> child = new HashMap<>();

                            child.put("name", "");
                            child.put("mobile", "");
                            child.put("gender", "");
                            child.put("position", "");
                            child.put("status", "");
                            child.put("remarks", "");
                            child.put("duration", "");
                            child.put("unit", "");
                            child.put("share", "");
                            child.put("photo", null);
                            child.put("empty", "yes");
                            child.put("isEmergencyContact", "");

                            childList.add(child);
                        }

                        // Keyed by group name, so a repeated name replaces the members stored for
                        // the earlier group.
                        childMap.put(groupName, childList);
                    }
                }

            } catch (JSONException e) {
                // A parse error stops the loop at the failing group. Groups already added stay in
                // groupList, and success keeps its value, so a true reply still shows the groups
                // parsed so far.
                Log.e("CommitteeMemberFragment", "getSelectedEmergencyContacts Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);

            } catch (NullPointerException e) {
                Log.e("CommitteeMemberFragment", "Webservice " + action + " returns null. Error: " + e);
            }
            // The result reflects the service's flag, not whether parsing finished.
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // The loading dialog is dismissed before the isAdded check, so it closes even if the
            // fragment has been detached meanwhile.
            CommonUtilities.dismissProgressDialog();

            // When the fragment is no longer attached, getActivity returns null and resources
            // cannot be read, so the result is dropped.
            if (isAdded()) {
                if (success) {

                    Log.d("CommitteeMemberFragment", "listtier1: "+groupList+" listtier2: "+childMap);

                    // The group indicator sits between 40dp and 10dp from the right edge. At width
                    // 1080 and density 3, dpToPx gives 120 and 30, so the bounds are 960 to 1050.
                    // The relative variant is used from API 18 on.
                    DisplayMetrics display = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(display);
                    int width = display.widthPixels;
                    if (android.os.Build.VERSION.SDK_INT <android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
                    listView.setIndicatorBounds(width - dpToPx(40), width -dpToPx(10));
                    else
                        listView.setIndicatorBoundsRelative(width - dpToPx(40), width -dpToPx(10));

                    // The adapter keeps references to the same groupList and childMap that the
                    // click listener below reads, so both see one data set.
                    adapter = new CommitteeMemberAdapter(getActivity(), groupList, childMap);
                    listView.setAdapter(adapter);
                    listView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
                    // The first group is expanded only when there is at least one group.
                    if (adapter.getGroupCount() > 0) {
                        listView.expandGroup(0);
                    }
                    listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                            // Finds the child the same way the adapter's getChild does: by the
                            // group's name, then by index within that group's list.
                            String parentName = (String)groupList.get(groupPosition).get("fodername");

                            HashMap<String, Object> child = childMap.get(parentName).get(childPosition);

                            String name = (String)child.get("name");
                            String mobile = (String)child.get("mobile");
                            String gender = (String)child.get("gender");
                            String position = (String)child.get("position");
                            String status = (String)child.get("status");
                            String remarks = (String)child.get("remarks");
                            String duration = (String)child.get("duration");
                            String unit = (String)child.get("unit");
                            Bitmap bmpPhoto = (Bitmap)child.get("photo");
                            String isUnitNoMobileShared = (String)child.get("share");
                            String empty = (String)child.get("empty");
                            String isEmergencyContact = (String)child.get("isEmergencyContact");

                            // Placeholder rows open nothing, but returning true still marks the
                            // click as handled.
                            if(empty.equalsIgnoreCase("no")) {

                                showCommitteeDialog(name, position, duration, unit, mobile, remarks, bmpPhoto, gender, isUnitNoMobileShared, isEmergencyContact);
                            }

                            return true;
                        }
                    });

                } else {

                    // On failure the list is hidden and the message layout shown. User types other
                    // than the four listed keep the layout's default text.
                    listView.setVisibility(View.GONE);
                    noCommitteeLayout.setVisibility(View.VISIBLE);

                    if(userType.equalsIgnoreCase("RESIDENTOWNER") || userType.equalsIgnoreCase("RESIDENT")) {
                        noCommitteeText.setText(getResources().getString(R.string.txt_committee_board_not_added2));

                    } else if(userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                        noCommitteeText.setText(getResources().getString(R.string.txt_committee_board_not_permitted));
                    }
                }
            }
        }
    }

    /**
     * Starts the load only when a network is available and the device passes the compatibility
     * check. Each failing branch closes any progress dialog and shows a non-fatal message dialog
     * instead.
     */
    private void loadMembers(){
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isDeviceCompatible()) {
                GetCommitteeMembersTask getEc = new GetCommitteeMembersTask(action, token);
                getEc.execute();
                // The flag is cleared as soon as the task is started, without waiting for its
                // result.
                CommonUtilities.pendingLogout = false;

            } else{
                CommonUtilities.dismissProgressDialog();
                String messageLostConnection = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), messageLostConnection, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token           = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        Log.d("CommitteeMemberFragment", "usertype: "+userType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_committee_member, container, false);
        noCommitteeLayout = (LinearLayout) view.findViewById(R.id.ll_no_committee_board);
        noCommitteeText = (TextView) view.findViewById(R.id.tv_no_committee_board);
        listView = (ExpandableListView)view.findViewById(R.id.lv_committee_member);

        TextView title = (TextView) view.findViewById(R.id.toolbar_title);
        title.setText(getResources().getString(R.string.txt_committee_members));

        ImageButton btnInfo     = (ImageButton) view.findViewById(R.id.toolbar_icon);
        // The toolbar's info icon is hidden on this screen, and the back button pops the fragment
        // back stack.
        btnInfo.setVisibility(View.GONE);


        ImageButton backButton = (ImageButton)view.findViewById(R.id.toolbar_back_btn);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });


        // Above API 10, the thread policy is replaced with one that permits everything, so
        // StrictMode does not flag disk or network work on the thread running onCreateView.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        loadMembers();

        return view;
    }

    /**
     * Two-tier adapter: groups come from a list in display order, and each group's children come
     * from the map under that group's fodername.
     */
    public class CommitteeMemberAdapter extends BaseExpandableListAdapter {
        private String tag = "CommitteeMemberAdapter";

        private Activity activity;
        private ArrayList<HashMap<String, Object>> groups;
        private HashMap<String,ArrayList<HashMap<String, Object>>> children;
        private LayoutInflater inflater = null;
        /**
         * Maps each "group-child" key to the progress bar of the row last bound for it; filled in
         * getChildView.
         */
        private HashMap<String, ProgressBar> progressBars;
        private ImageLoader photoLoader = ImageLoader.getInstance();

        private class ViewHolderTier1 {
            private LinearLayout groupLayout;
            private TextView titleView;
        }

        private class ViewHolderTier2{
            private CircleImageView photo;
            private ProgressBar progressBar;
            private ImageView statusIcon;
            private TextView nameText;
            private TextView positionText;
            private TextView emptyText;
            private LinearLayout childLayout;
            private LinearLayout noBoardLayout;
            private LinearLayout emergencyLayout;
        }

        private final int[] emptyState = new int[] { };
        private final int[] expandedState = new int[] { android.R.attr.state_expanded };
        private final int[][] stateSets = new int[][] {
                emptyState,
                expandedState };

        /**
         * Holds one inflated row per "group-child" key for the adapter's lifetime. getChildView
         * returns the cached row for a position rather than reusing the convertView passed in.
         */
        HashMap<String, View> viewCache = new HashMap<>();

        /**
         * inflater is set only when an activity is given; row creation depends on it.
         */
        public CommitteeMemberAdapter(Activity activity, ArrayList<HashMap<String, Object>> groups, HashMap<String, ArrayList<HashMap<String, Object>>> children){
            progressBars      = new HashMap<String, ProgressBar>();

            this.groups    = groups;
            this.children  = children;
            this.activity  = activity;

            if (activity!=null) {
                inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            Log.d(tag, "parentlist: "+this.groups+" childlist: "+this.children);
        }

        @Override
        public HashMap<String, Object> getChild(int groupPosition, int childPosition) {
            // Resolves the group's fodername first, then indexes that name's member list.
            return children.get(this.getGroup(groupPosition).get("fodername")).get(childPosition);
        }

        @Override
        public HashMap<String, Object> getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // IDs are plain positions; hasStableIds returns false to match.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolderTier2 holder;

            // Example: group 1, child 3 gives the key "1-3", which is used for the view cache, the
            // photo tag and the progress-bar map.
            String viewKey = groupPosition+"-"+childPosition;

            HashMap<String, Object> child = getChild(groupPosition, childPosition);
            final String name = (String)child.get("name");
            final String gender = (String)child.get("gender");
            String position = (String)child.get("position");
            String status = (String)child.get("status");
            String remarks = (String)child.get("remarks");
            String duration = (String)child.get("duration");
            final Bitmap photo = (Bitmap)child.get("photo");
            String mobile = (String)child.get("mobile");
            String empty = (String)child.get("empty");
            String isEc = (String)child.get("isEmergencyContact");

            String parentName = (String)(getGroup(groupPosition)).get("fodername");

            // Child views are cached per position instead of recycling convertView
            convertView = viewCache.get(viewKey);

            try{
                if(convertView == null){
                    holder = new ViewHolderTier2();
                    convertView = inflater.inflate(R.layout.list_single_committee_child, null);

                    holder.photo			= (CircleImageView) convertView.findViewById(R.id.civ_child_photo);
                    holder.progressBar     	= (ProgressBar) convertView.findViewById(R.id.pb_child_photo);
                    holder.statusIcon       = (ImageView) convertView.findViewById(R.id.iv_child_status);
                    holder.nameText			= (TextView) convertView.findViewById(R.id.tv_child_name);
                    holder.positionText	    = (TextView) convertView.findViewById(R.id.tv_child_position);
                    holder.childLayout      = (LinearLayout) convertView.findViewById(R.id.ll_child);
                    holder.noBoardLayout    = (LinearLayout) convertView.findViewById(R.id.ll_no_committee_board);
                    holder.emptyText        = (TextView) convertView.findViewById(R.id.tv_no_committee_board);
                    holder.emergencyLayout = (LinearLayout) convertView.findViewById(R.id.ll_emergency_contact);

                    convertView.setTag(holder);

                    viewCache.put(viewKey, convertView);
                }

                else{
                    holder = (ViewHolderTier2)convertView.getTag();
                }

                // The photo view is tagged with its key, and its progress bar is recorded under
                // the same key.
                holder.photo.setTag(viewKey);
                progressBars.put(viewKey, holder.progressBar);


                if(position.equalsIgnoreCase("Chairman (President)")) {
                    position = getResources().getString(R.string.txt_chairman);

                } else if(position.equalsIgnoreCase("Treasurer")) {
                    position = getResources().getString(R.string.txt_treasurer);

                } else if(position.equalsIgnoreCase("Secretary")) {
                    position = getResources().getString(R.string.txt_secretary);

                } else if(position.equalsIgnoreCase("Vice Chairman (Vice President)")) {
                    position = getResources().getString(R.string.txt_vice_chairman);

                } else if(position.equalsIgnoreCase("Vice Treasurer")) {
                    position = getResources().getString(R.string.txt_vice_treasurer);

                } else if(position.equalsIgnoreCase("Vice Secretary")) {
                    position = getResources().getString(R.string.txt_vice_secretary);

                } else if(position.equalsIgnoreCase("Member")) {
                    position = getResources().getString(R.string.txt_member);
                }

                holder.positionText.setText(position);

                holder.nameText.setText(name);

                if(photo!=null) {
                    holder.photo.setImageBitmap(photo);

                } else {
                    if(gender.equals("M")) {
                        holder.photo.setImageResource(R.drawable.default_photo_male_user);

                    } else if(gender.equals("F")) {
                        holder.photo.setImageResource(R.drawable.default_photo_female_user);

                    } else {
                        holder.photo.setImageResource(R.drawable.default_photo_male_user);
                    }
                }

                // Status "I", ignoring case, draws a 100x100 bitmap holding a filled circle of
                // radius 50 centered at (50,50) in status_reject_color. Any other status makes the
                // icon INVISIBLE, so it still keeps its space.
                if(status.equalsIgnoreCase("I")) {
                    holder.statusIcon.setVisibility(View.VISIBLE);

                    Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // Converting the color int to text and parsing it back yields the same int.
                    paint.setColor(Integer.parseInt(String.valueOf(activity.getResources().getColor(R.color.status_reject_color))));
                    canvas.drawCircle(50, 50, 50, paint);
                    holder.statusIcon.setImageBitmap(bitmap);

                } else {
                    holder.statusIcon.setVisibility(View.INVISIBLE);
                }

                // The empty flag picks the member layout or the no-board layout; any value other
                // than "yes" or "no" leaves both as they were.
                if(empty.equalsIgnoreCase("no")) {
                    holder.childLayout.setVisibility(View.VISIBLE);
                    holder.noBoardLayout.setVisibility(View.GONE);

                } else if(empty.equalsIgnoreCase("yes")) {
                    holder.childLayout.setVisibility(View.GONE);
                    holder.noBoardLayout.setVisibility(View.VISIBLE);

                    if(userType.equalsIgnoreCase("RESIDENTOWNER") || userType.equalsIgnoreCase("RESIDENT")) {
                        holder.emptyText.setText(getResources().getString(R.string.txt_committee_board_not_added2));

                    } else if(userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                        holder.emptyText.setText(getResources().getString(R.string.txt_committee_board_not_permitted));
                    }
                }

                // As in the dialog, the emergency marker appears only for non-resident user types
                // and members flagged "Y".
                if(!userType.equalsIgnoreCase("RESIDENTOWNER") && !userType.equalsIgnoreCase("RESIDENT")) {

                    if(isEc.equalsIgnoreCase("Y")) {
                        holder.emergencyLayout.setVisibility(View.VISIBLE);
                    }

                }

            }catch(Exception e){
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Each group has at least one child, because doInBackground adds a placeholder to
            // empty groups.
            return children.get(this.getGroup(groupPosition).get("fodername")).size();
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            HashMap<String, Object> group = getGroup(groupPosition);
            int childSize   = getChildrenCount(groupPosition);
            ViewHolderTier1 holder;

            try{
                if(convertView == null){
                    convertView = inflater.inflate(R.layout.list_single_committee, null);

                    holder = new ViewHolderTier1();
                    holder.groupLayout		= (LinearLayout) convertView.findViewById(R.id.ll_group);
                    holder.titleView		= (TextView) convertView.findViewById(R.id.tv_parent_title);
                    convertView.setTag(holder);

                }
                else{
                    holder	= (ViewHolderTier1)convertView.getTag();
                }

                // Expanded groups use common_text_color for the title; collapsed ones use grey
                // #666666.
                if(isExpanded) {
                    holder.titleView.setTextColor(getResources().getColor(R.color.common_text_color));

                } else {
                    holder.titleView.setTextColor(Color.parseColor("#666666"));

                }

                holder.titleView.setText((String)group.get("fodername"));
            }catch(Exception e){

            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every row is selectable, including placeholders; the click listener itself skips the
            // placeholders.
            return true;
        }

    }

    /**
     * Converts dp to pixels and rounds by adding 0.5 before truncating. For example, 40dp at
     * density 2.75 gives 110.5, which becomes 110.
     */
    public int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int)( dp * density + 0.5f);
    }
}
