/*
 * Lets a user add a case to a pre-VP report. Existing cases from the arguments are shown as
 * collapsible cards, with a form below for location, priority, status, remark and attachments. A
 * photo taken with the camera or picked from storage is handed to PhotoEditorActivity, and it
 * joins the attachment list only when a broadcast carrying its path reaches the receiver
 * registered in onCreate. Submitting posts the case and then uploads every attachment on one
 * background thread, sharing the request, response and success fields. Afterwards the screen
 * reopens itself with the new case appended, or finishes the report through a comment dialog or a
 * success dialog.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.PhotoEditorActivity;
import com.ixririx.ipjh.entity.DefectReport.DefectBroadcast;
import com.ixririx.ipjh.entity.DefectReport.DefectType;
import com.ixririx.ipjh.entity.PreVp.PreVpCase;
import com.ixririx.ipjh.entity.PreVp.PreVpLocation;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.CustomWidget.CustomDialog.SimpleAppDialog;
import com.ixririx.ipjh.utils.CustomWidget.CustomDialog.SingleInputDialog;
import com.ixririx.ipjh.utils.ExifUtils;
import com.ixririx.ipjh.utils.FileUtilsPath;
import com.ixririx.ipjh.utils.ImageConvertUtils;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * The receiver is registered on the host activity in onCreate and unregistered in onDestroy, so
 * the two calls must stay paired. Arguments are read in onCreate, before onCreateView binds views,
 * which matters because bindViews picks the submit label from nextMode.
 */
public class PreVpAddMoreItemFragment extends Fragment {

    private TextView toolbarTitle, itemNumberView, locationCountView;
    TextView remarkCountView;
    private ImageButton backButton, addAttachmentButton;
    private ImageView itemMoreImage, moreFormImage;
    private LinearLayout contentLayout, defectItemListLayout, itemFormLayout;
    private ConstraintLayout itemTitleLayout;
    private ScrollView scrollView;
    private Spinner locationSpinner,prioritySpinner,statusSpinner;
    private EditText remarkEditText;
    /**
     * Shared with every background call: AddPreVpCaseTask, SetPreVpCompletedTask and
     * uploadAttachment each replace request, response and success. Whatever ran last decides what
     * the next reader sees.
     */
    RequestParams request;
    private TextInputLayout remarkInputLayout;
    private Button submitButton,addNewCaseButton;
    private RecyclerView attachmentRecycler;
    private RecyclerView.LayoutManager layoutManager;
    private AttachmentAdapter attachmentAdapter;
    SessionManager sessionManager;
    HashMap<String, Object> response;
    /**
     * A Boolean rather than a boolean, so it is null until a task or upload has set it.
     */
    Boolean success;
    /**
     * Index 0 of each list is the "please select" placeholder, so a spinner position indexes these
     * lists directly and locationNames[i] pairs with locationIds[i].
     */
    private List<String> locationNames,locationIds,priorityNames,statusNames;
    private AlertDialog alertDialog;
    /**
     * The selected fields are filled by the spinner listeners in setupListeners and reset to ""
     * when the placeholder row is chosen. They are read at submit time and again when the new case
     * is built after a successful add.
     */
    private String selectedLocationName,selectedLocationId, selectedPriority, selectedStatus, profileId,preVpId,comments,sourceId;
    /**
     * Each entry is a map with the keys attachmentType, attachmentFile and attachmentName. The
     * same list object is later given to AttachmentAdapter, so removals made in the adapter shrink
     * this list too.
     */
    private ArrayList<HashMap<String, String>> attachments = new ArrayList<>();
    private ArrayList<DefectType> defectTypes = new ArrayList<>();

    private ArrayList<PreVpCase> caseList = new ArrayList<>();
    private ProgressDialog progressDialog;
    private  String tempRemark = "", tempLocation = "", newCaseId = "", sourceFragment = "", ticketId = "", rootSourceFragment = "";
    /**
     * takingPhoto picks image over video capture in openCamera. addingNewCase picks which branch
     * runs after a successful add. formExpanded is true while the form is hidden. nextMode comes
     * from the arguments and defaults to false.
     */
    private boolean takingPhoto = false, addingNewCase = false, pendingFlag = false, formExpanded = false,nextMode;
    private ArrayList<PreVpLocation> locations = new ArrayList<>();
    /**
     * Cases already on the report, one card each. A successful "add new case" appends to this list
     * before passing it on to the next instance of the fragment.
     */
    private ArrayList<PreVpCase> preVpCases = new ArrayList<>();

    /**
     * Path of the most recently captured or picked file. It is overwritten by onActivityResult and
     * by the broadcast receiver, and it is also stored as the recommendation of a case added
     * locally.
     */
    private String attachmentPath = "";
    private int counter = 0;
    /**
     * Holds one boolean under the camera permission name. It becomes true after the first time a
     * permission check fails, which later sends the flow to the app-settings dialog instead of a
     * direct request.
     */
    private SharedPreferences permissionPrefs;
    /**
     * Written by openCamera and read by onActivityResult to find the captured file by name, so
     * both must see the same value across the camera round trip.
     */
    private String photoTimestamp = "";
    private boolean returnedFromSettings = false;
    /**
     * Index 0 is the camera and index 1 is storage. The permission code below refers to them by
     * index.
     */
    String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private boolean test = false;
    /**
     * Holds a JPEG made by ImageConvertUtils during an upload. It is deleted and cleared only
     * after a successful upload.
     */
    private File convertedAttachmentFile;

    private BroadcastReceiver attachmentPathReceiver;

    //API ACTION
    private String getDefectReportDetailAction = "getDefectReportDetail";
    /**
     * Each action string is sent as the sAction parameter. The add-case task compares its own
     * action against addPreVpCaseAction.
     */
    private String getPreVpReportDetailAction = "getPreVpReportDetail";
    private String getDefectTypeAction = "getDefectType";
    private String addDefectCaseAction = "addDefectCase";
    private String addDefectAttachmentAction = "addDefectAttachment";
    private String setDefectCompletedAction = "setDefectCompleted";
    private String addPreVpCaseAction = "addPreVpCase";
    private String setPreVpCompletedAction = "setPreVpCompleted";
    private String addAttachmentAction = "addAttachment";

    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    private String userName = "";


    /**
     * Shows one 120×120 thumbnail per image attachment, or a video frame, in the horizontal
     * attachment strip, with a remove control on each item.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {

        /**
         * The empty list is replaced by the constructor argument. The fragment passes its own
         * attachments list, so both sides hold one shared instance.
         */
        private ArrayList<HashMap<String, String>> attachmentItems = new ArrayList<>();

        public AttachmentAdapter(ArrayList<HashMap<String, String>> attachmentItems) {
            this.attachmentItems = attachmentItems;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumbnailImage, removeImage;
            public VideoView videoView;

            public ViewHolder(View view) {
                super(view);
                thumbnailImage = view.findViewById(R.id.img_photo);
                removeImage = view.findViewById(R.id.img_remove);
                videoView = view.findViewById(R.id.vv_video);
            }
        }

        @Override
        public int getItemCount() {
            return attachmentItems.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // All four values come from the map built in addAttachmentToList. The attachmentId key
            // is never put there, so attachId is null.
            String type = attachmentItems.get(position).get("attachmentType");
            String name = attachmentItems.get(position).get("attachmentName");
            String attachId = attachmentItems.get(position).get("attachmentId");
            String attachmentFile = attachmentItems.get(position).get("attachmentFile");
            Log.d("DefectReportAddMoreItemFragment", "DOC: " + attachmentFile);
            // Extensions are compared without regard to case, so "JPG" and "jpg" both show a
            // thumbnail. The full file is decoded and passed to ExifUtils.rotateIfRequired, then
            // scaled to a 120×120 square whatever its aspect ratio.
            if (type.equalsIgnoreCase("png") || type.equalsIgnoreCase("pneg") || type.equalsIgnoreCase("jpg") || type.equalsIgnoreCase("jpeg")) {
                holder.thumbnailImage.setVisibility(View.VISIBLE);
                holder.videoView.setVisibility(View.GONE);
                Bitmap thumbnailBitmap = BitmapFactory.decodeFile(attachmentFile);
                thumbnailBitmap = ExifUtils.rotateIfRequired(attachmentFile, thumbnailBitmap);
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(thumbnailBitmap, 120, 120, true);
                holder.thumbnailImage.setImageBitmap(resizedBitmap);
            } else if (type.equalsIgnoreCase("avi") || type.equalsIgnoreCase("flv") || type.equalsIgnoreCase("wmv") || type.equalsIgnoreCase("mov") || type.equalsIgnoreCase("mp4")) {
                holder.thumbnailImage.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);
                try {
                    Uri myUri = Uri.parse(attachmentFile);
                    holder.videoView.setVideoURI(myUri);
                    holder.videoView.seekTo(100);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else {
                holder.thumbnailImage.setImageResource(R.drawable.resources_other);
            }

            // The position is read at click time, not taken from the bind, because earlier
            // removals shift positions. notifyDataSetChanged then rebinds every item.
            holder.removeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attachmentItems.remove(holder.getAdapterPosition());
                    AttachmentAdapter.this.notifyDataSetChanged();
                    // The add button was hidden when the first attachment arrived. Removing an
                    // item brings it back once five or fewer remain; for example, removing the
                    // only attachment leaves 0 and shows the button again.
                    if (attachmentItems.size() <= 5) {
                        addAttachmentButton.setVisibility(View.VISIBLE);
                    }
                }
            });

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.grid_item_photo_video, parent, false);

            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Called before getUserDetails, so the token and ids below are read for a logged-in
        // session. They are later sent as sToken with every request.
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        profileId = user.get("profileid");

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The casts are unchecked. If the key is missing, locations is null, which
            // setupLocationSpinner guards against.
            locations = ((ArrayList<PreVpLocation>) bundle.getSerializable(PreVpItemDetailsFragment.LOCATION_KEY));
            preVpId = bundle.getString(PreVpItemDetailsFragment.PRE_VP_ID_KEY);
            // Bundle.getBoolean returns false when the key is absent, so a missing flag means the
            // submit label shows Submit and no comment dialog follows.
            nextMode = bundle.getBoolean(PreVpItemDetailsFragment.IS_NEW_REPORT_KEY);
            sourceId = bundle.getString(PreVpItemDetailsFragment.PRE_VP_STATUS_KEY);
            preVpCases = ((ArrayList<PreVpCase>) bundle.getSerializable(PreVpCaseListingFragment.CASES_BUNDLE_KEY));
            ticketId = bundle.getString("ticket_id");
            sourceFragment = bundle.getString("fragment_from");
            rootSourceFragment = bundle.getString("fragment_from_root");
            Log.d("DefectReportAddMoreItemFragment", "bundle: " + bundle);
        }
        // Receives the final file path for a new attachment. Camera and picker results only open
        // the editor; an attachment enters the list only when this broadcast arrives.
        attachmentPathReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("DefectReportAddMoreItemFragment", "received: " + intent.getAction());
                // The filter from DefectBroadcast may match more actions, so the action string is
                // checked again before the path is read.
                if (intent.getAction().equals("com.ixririx.ipjh.defect_report.get_attachment_path")) {

                    attachmentPath = intent.getExtras().getString("imagePath");
                    Log.d("DefectReportAddMoreItemFragment", "image image 2 " + attachmentPath);
                    addAttachmentToList();
                }

            }
        };
        // Registered on the activity with RECEIVER_NOT_EXPORTED, so only broadcasts from inside
        // the app are delivered. onDestroy must unregister it from the same activity.
        ContextCompat.registerReceiver(getActivity(), attachmentPathReceiver, DefectBroadcast.createActionFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pre_vp_add_more_item, container, false);
        bindViews(view);
        setupListeners();

        // The task builds one card per existing case off the main thread and posts each addView
        // back to the UI thread.
        new DisplayDefectItemListDetail().execute();

        // This runs on the main thread while onCreateView is still executing, so the cards posted
        // by the task can only be added after it. The container is therefore cleared before they
        // arrive.
        if (defectItemListLayout != null) {
            defectItemListLayout.removeAllViews();
        }

        setupLocationSpinner();
        setupPrioritySpinner();
        setupStatusSpinner();

        return view;
    }

    /**
     * Builds the existing-case cards, then numbers the new item on the form.
     */
    private class DisplayDefectItemListDetail extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... args) {
            // Runs on the background thread, but every view change inside buildDefectItemView is
            // posted to the UI thread through runOnUiThread.
            for (int i = 0; i < preVpCases.size(); i++) {
                buildDefectItemView(i);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismisses any shared progress dialog left from the previous screen. No dialog is
            // shown by this task itself.
            CommonUtilities.dismissProgressDialog();

            // The fragment may have been removed while the task ran, and getResources needs it
            // attached.
            if (isAdded()) {
                if (caseList == null) {
                    caseList = new ArrayList<>();
                }

                // The form continues the numbering after the existing cards. For example, with 3
                // cases the cards read 1–3 and the form reads 4.
                String itemNumber = getResources().getString(R.string.txt_defect_item) + " " + (preVpCases.size() + 1);
                itemNumberView.setText(itemNumber);
            }
        }
    }

    /**
     * Inflates one collapsed card for the case at position and fills it from the case's fields.
     * The recommendation field is treated as a local photo path.
     */
    private void buildDefectItemView(int position) {

        View itemDetailView = LayoutInflater.from(getContext()).inflate(R.layout.list_single_pre_vp_item_detail, null);
        String locationName = preVpCases.get(position).getLocation();
        String priority = preVpCases.get(position).getPriority();
        String remark = preVpCases.get(position).getRemark();
        String status = preVpCases.get(position).getStatus();
        String beforePhoto = preVpCases.get(position).getRecommendation();

        ConstraintLayout itemTitleLayout = itemDetailView.findViewById(R.id.cl_item_title);
        TextView itemNumberView = itemDetailView.findViewById(R.id.tv_item_number);
        ImageView itemMoreImage = itemDetailView.findViewById(R.id.iv_item_more);
        LinearLayout itemDetailsLayout = itemDetailView.findViewById(R.id.ll_item_details);
        TextView locationView = itemDetailView.findViewById(R.id.tv_location);
        TextView priorityView = itemDetailView.findViewById(R.id.tv_priority);
        TextView remarkView = itemDetailView.findViewById(R.id.tv_remark);
        TextView statusView = itemDetailView.findViewById(R.id.tv_status);
        LinearLayout attachmentParentLayout = itemDetailView.findViewById(R.id.ll_before_photo);
        ImageView beforePhotoImage = itemDetailView.findViewById(R.id.iv_before_photo);

        LinearLayout defectAttachmentParentLayout = itemDetailView.findViewById(R.id.ll_before_photo);
        ImageView defectImageView = itemDetailView.findViewById(R.id.iv_before_photo);

        String itemNumber = getResources().getString(R.string.txt_defect_item) + " " + (position + 1);
        itemNumberView.setText(itemNumber);
        locationView.setText(locationName);
        itemMoreImage.setImageResource(R.drawable.icn_dot_horizontal);
        // Any priority code other than "MI", including null-free unknown codes, shows as major.
        if (priority.equalsIgnoreCase("MI")) {
            priorityView.setText(getResources().getString(R.string.txt_minor));
        } else {
            priorityView.setText(getResources().getString(R.string.txt_major));
        }

        // An empty or null remark shows "-" instead of a blank line.
        if (TextUtils.isEmpty(remark)) {
            remarkView.setText("-");
        } else {
            remarkView.setText(remark);
        }

        // Only status "A" counts as rectified and gets the primary colour. Every other code shows
        // as pending rectification.
        if (status.equalsIgnoreCase("A")) {
            statusView.setText(getResources().getString(R.string.txt_rectified));
            statusView.setTextColor(getResources().getColor(R.color.primary));
        } else {
            statusView.setText(getResources().getString(R.string.txt_pending_rectification));
            statusView.setTextColor(getResources().getColor(R.color.status_pending_text_color));
        }

        //attachment
        if (!TextUtils.isEmpty(beforePhoto)) {// photo exist
            attachmentParentLayout.setVisibility(View.VISIBLE);

            Bitmap attachBitmap = BitmapFactory.decodeFile(beforePhoto);
            attachBitmap = ExifUtils.rotateIfRequired(beforePhoto, attachBitmap);
            beforePhotoImage.setImageBitmap(attachBitmap);

        } else {
            attachmentParentLayout.setVisibility(View.GONE);
        }

        // Cards start collapsed. Tapping the title toggles the details and swaps the dot icon.
        itemDetailsLayout.setVisibility(View.GONE);

        itemTitleLayout.setOnClickListener(v -> toggleItemDetails(itemDetailsLayout, itemMoreImage, v));

        // These are posted once per card. With N existing cases, N extra remark watchers are
        // added, and the add-attachment click listener is replaced by one that calls
        // showPhotoSourceDialog(true). So the alternate request codes 202 and 203 are used only
        // when at least one case exists.
        getActivity().runOnUiThread(this::addRemarkWatcher);
        getActivity().runOnUiThread(this::setupAddAttachmentListener);
        getActivity().runOnUiThread(() -> addItemView(itemDetailView));

    }

    /**
     * Fills the location spinner with a placeholder row plus one entry per location. Names and ids
     * are added in step, so a selected position maps to the matching id.
     */
    private void setupLocationSpinner() {
        locationNames = new ArrayList<String>();
        locationIds = new ArrayList<String>();
        locationNames.add(getResources().getString(R.string.txt_please_select));
        locationIds.add(getResources().getString(R.string.txt_please_select));
        if (locations != null) {
            for (int i = 0; i < locations.size(); i++) {
                // Capitalize the first character of the location name
                String locationName = locations.get(i).getLocation();
                // Only the first letter is upper-cased and the rest is lowered. For example,
                // "BLOCK A" becomes "Block a".
                String capitalizedLocationName = locationName.substring(0, 1).toUpperCase() + locationName.substring(1).toLowerCase();
                locationNames.add(capitalizedLocationName);
                locationIds.add(locations.get(i).getLocationId());
            }
        }
        // The placeholder row is hidden in the drop-down by returning a zero-height, gone
        // TextView. Real rows get null as the convertView, so that hidden view is never reused for
        // them.
        ArrayAdapter<String> spinAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, locationNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if (position == 0) {

                    // Hide first row
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }
                // Hide scroll bar
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };
        Log.d("DefectReportAddMoreItemFragment", "spin typelist: " + locationNames);
        spinAdapter.setDropDownViewResource((android.R.layout.simple_spinner_dropdown_item));
        locationSpinner.setAdapter(spinAdapter);
    }
    /**
     * Offers placeholder, minor and major in that order. The listener turns the chosen text into
     * "MI" or "MA".
     */
    private void setupPrioritySpinner() {
        priorityNames = new ArrayList<String>();
        priorityNames.add(getResources().getString(R.string.txt_please_select));
        priorityNames.add(getResources().getString(R.string.txt_minor));
        priorityNames.add(getResources().getString(R.string.txt_major));

        ArrayAdapter<String> spinAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, priorityNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if (position == 0) {

                    // Hide first row
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }
                // Hide scroll bar
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };
        Log.d("DefectReportAddMoreItemFragment", "spin typelist: " + priorityNames);
        spinAdapter.setDropDownViewResource((android.R.layout.simple_spinner_dropdown_item));
        prioritySpinner.setAdapter(spinAdapter);
    }

    /**
     * Offers placeholder, pending rectification and rectified. The listener turns the chosen text
     * into "A" or "P".
     */
    private void setupStatusSpinner() {
        statusNames = new ArrayList<String>();
        statusNames.add(getResources().getString(R.string.txt_please_select));
        statusNames.add(getResources().getString(R.string.txt_pending_rectification));
        statusNames.add(getResources().getString(R.string.txt_rectified));


        ArrayAdapter<String> spinAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, statusNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if (position == 0) {

                    // Hide first row
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }
                // Hide scroll bar
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };
        Log.d("DefectReportAddMoreItemFragment", "spin typelist: " + statusNames);
        spinAdapter.setDropDownViewResource((android.R.layout.simple_spinner_dropdown_item));
        statusSpinner.setAdapter(spinAdapter);

        // When opened from the case listing, status is fixed at index 1. The selection listener
        // then stores "P", because that text is not "Rectified".
        if (sourceFragment != null && sourceFragment.equalsIgnoreCase("PreVpCaseListingFragment")) {
            statusSpinner.setSelection(1); // set status P
            statusSpinner.setEnabled(false); // disable user to change status value
        }
    }

    /**
     * The card's details and its icon change together: horizontal dots when collapsed, vertical
     * dots when expanded.
     */
    private static void toggleItemDetails(LinearLayout itemDetailsLayout, ImageView itemMoreImage, View v) {
        if (itemDetailsLayout.getVisibility() == View.VISIBLE) {
            itemDetailsLayout.setVisibility(View.GONE);
            itemMoreImage.setImageResource(R.drawable.icn_dot_horizontal);
        } else {
            itemDetailsLayout.setVisibility(View.VISIBLE);
            itemMoreImage.setImageResource(R.drawable.icn_dot_vertical);
        }
    }

    /**
     * Added once per existing card. beforeTextChanged sees the text before an edit, but the
     * onTextChanged watcher from setupListeners runs later in the same edit, so the count left on
     * screen reflects the new length.
     */
    private void addRemarkWatcher() {
        remarkEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The length is prefixed to the resource suffix. For example, 12 characters shows
                // "12" followed by that suffix.
                remarkCountView.setText(String.valueOf(s.length()) + getActivity().getString(R.string.txt_0_of_500_characters));
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void onAddAttachmentClicked(View v) {
        showPhotoSourceDialog(true);
    }

    private void setupAddAttachmentListener() {
        addAttachmentButton.setOnClickListener(this::onAddAttachmentClicked);
    }

    private void addItemView(View itemDetailView) {
        defectItemListLayout.addView(itemDetailView);
    }

    /**
     * Looks up every view used by the fragment and sets the fixed texts. It must run before
     * setupListeners, which attaches handlers to these views.
     */
    public void bindViews(View v) {
        toolbarTitle = v.findViewById(R.id.toolbar_title);
        backButton = v.findViewById(R.id.toolbar_back_btn);
        scrollView = v.findViewById(R.id.sv_defect_report);
        contentLayout = v.findViewById(R.id.ll_defect_report);
        defectItemListLayout = v.findViewById(R.id.ll_defect_item_list_parent);
        itemTitleLayout = v.findViewById(R.id.cl_item_title);
        itemNumberView = v.findViewById(R.id.tv_defect_item_number);
        itemMoreImage = v.findViewById(R.id.iv_item_more);
        locationCountView = v.findViewById(R.id.tv_count_location);
        remarkCountView = v.findViewById(R.id.tv_count_remark);
        moreFormImage = v.findViewById(R.id.img_more_form);
        itemFormLayout = v.findViewById(R.id.ll_defect_item_form);
        locationSpinner = v.findViewById(R.id.spin_location);
        prioritySpinner = v.findViewById(R.id.spin_priority);
        statusSpinner = v.findViewById(R.id.spin_status);
        remarkEditText = v.findViewById(R.id.edt_remark);
        remarkInputLayout = v.findViewById(R.id.til_remark);
        addAttachmentButton = v.findViewById(R.id.ib_add_attachment);
        attachmentRecycler = v.findViewById(R.id.rv_attachment);
        submitButton = v.findViewById(R.id.btn_submit);
        addNewCaseButton = v.findViewById(R.id.btn_add_new_case);


        // The attachment strip scrolls horizontally, one thumbnail after another.
        attachmentRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        attachmentRecycler.setLayoutManager(layoutManager);

        toolbarTitle.setText(getResources().getString(R.string.txt_add_new));
        remarkInputLayout.setHint(getResources().getString(R.string.txt_defect_description).toUpperCase());
        // nextMode only changes the label here. The branch that follows a successful submit also
        // reads it.
        submitButton.setText(nextMode ? getResources().getString(R.string.txt_next) : getResources().getString(R.string.txt_submit));
        remarkCountView.setText("0" + getResources().getString(R.string.txt_0_of_500_characters));


        // Scrolls to the bottom one second later, so cards posted meanwhile by
        // DisplayDefectItemListDetail are included in the scroll extent.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        }, 1000);

    }


    /**
     * Wires every handler for the form. Some click listeners set here can later be replaced by the
     * runnables posted from buildDefectItemView.
     */
    public void setupListeners() {
        backButton.setOnClickListener(this::goBack);

        // Returning false leaves the touch to the view itself, so scrolling still works. The
        // keyboard is only hidden when the touched view holds focus.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        contentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        remarkEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        remarkEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the new length after each edit, with the same suffix used in bindViews.
                remarkCountView.setText(String.valueOf(s.length()) + getResources().getString(R.string.txt_0_of_500_characters));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The flag is true while the form is hidden. Starting at false, the first tap hides the
        // form and the next one shows it again.
        itemTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (formExpanded) {
                    itemFormLayout.setVisibility(View.VISIBLE);
                    itemMoreImage.setImageResource(R.drawable.icn_dot_vertical);
                    formExpanded = false;
                } else {
                    itemFormLayout.setVisibility(View.GONE);
                    itemMoreImage.setImageResource(R.drawable.icn_dot_horizontal);
                    formExpanded = true;
                }
            }
        });

        // Uses the non-alternate request codes 2 and 3. If existing cards were built, this
        // listener is replaced by the one from setupAddAttachmentListener.
        addAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {
                showPhotoSourceDialog(false);
            }
        });

        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("DefectReportAddMoreItemFragment", "position: " + position);
                // Position 0 is the hidden placeholder, so choosing it clears both fields to "".
                if (position > 0) {
                    selectedLocationName = locationNames.get(position);
                    selectedLocationId = locationIds.get(position);
                    Log.d("DefectReportAddMoreItemFragment", "selected_location_id: " + selectedLocationId);
                } else {
                    selectedLocationId = "";
                    selectedLocationName = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        prioritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("DefectReportAddMoreItemFragment", "position: " + position);
                if (position > 0) {
                    selectedPriority = priorityNames.get(position);
                    // The literal "Minor" is compared with the spinner text. Any other
                    // non-placeholder choice becomes "MA".
                    if (selectedPriority.equalsIgnoreCase("Minor")) {
                        selectedPriority = "MI";
                    } else {
                        selectedPriority = "MA";
                    }
                    Log.d("DefectReportAddMoreItemFragment", "selected_priority: " + selectedPriority);
                } else {
                    selectedPriority = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("DefectReportAddMoreItemFragment", "position: " + position);
                if (position > 0) {
                    selectedStatus = statusNames.get(position);
                    // The literal "Rectified" is compared with the spinner text. Any other
                    // non-placeholder choice becomes "P".
                    if (selectedStatus.equalsIgnoreCase("Rectified")) {
                        selectedStatus = "A";
                    } else {
                        selectedStatus = "P";
                    }
                    Log.d("DefectReportAddMoreItemFragment", "selected_status: " + selectedStatus);
                } else {
                    selectedStatus = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Submits the case and then finishes, according to nextMode. The same checks run for the
        // "add new case" button, which differs only in setting addingNewCase to true.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addingNewCase = false;
                int locationSelectedPosition = locationSpinner.getSelectedItemPosition();
                int prioritySelectedPosition = prioritySpinner.getSelectedItemPosition();
                int statusSelectedPosition = statusSpinner.getSelectedItemPosition();
                String remark = "";

                boolean anyEmpty = false;
                View viewToScroll = null;
                String reminder = ""; //use for toast message

                // Checks run in a fixed order: location, then priority, then status. Only the
                // first missing field is focused and named in the toast.
                if (locationSelectedPosition == 0) {
                    anyEmpty = true;
                    viewToScroll = locationSpinner;
                    reminder = getResources().getString(R.string.txt_please_select_location);
                } else if (prioritySelectedPosition == 0) {
                    anyEmpty = true;
                    viewToScroll = prioritySpinner;
                    reminder = getResources().getString(R.string.txt_please_select_priority);
                } else if (statusSelectedPosition == 0) { //status checking
                    anyEmpty = true;
                    viewToScroll = statusSpinner;
                    reminder = getResources().getString(R.string.txt_please_select_status);
                }

                if (anyEmpty) {
                    if (viewToScroll != null) {
                        viewToScroll.requestFocusFromTouch();
                        Toast.makeText(getActivity(), reminder, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // At least one attachment is required before anything is sent. Without one, a
                    // dialog explains this and no request is made.
                    if (attachments.size() == 0) {
                        showPhotoRequiredDialog();
                    } else {
                        // The remark is optional and stays "" when the field is empty.
                        if (!TextUtils.isEmpty(remarkEditText.getText().toString())) {
                            remark = remarkEditText.getText().toString();
                        }
                        submitPreVpCase(remark, selectedLocationId);
                    }
                }
            }
        });
        addNewCaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This flag is read in AddPreVpCaseTask.onPostExecute to reopen the screen for
                // another case instead of finishing the report.
                addingNewCase = true;
                int locationSelectedPosition = locationSpinner.getSelectedItemPosition();
                int prioritySelectedPosition = prioritySpinner.getSelectedItemPosition();
                int statusSelectedPosition = statusSpinner.getSelectedItemPosition();
                String remark = "";

                boolean anyEmpty = false;
                View viewToScroll = null;
                String reminder = ""; //use for toast message

                if (locationSelectedPosition == 0) {
                    anyEmpty = true;
                    viewToScroll = locationSpinner;
                    reminder = getResources().getString(R.string.txt_please_select_location);
                } else if (prioritySelectedPosition == 0) {
                    anyEmpty = true;
                    viewToScroll = prioritySpinner;
                    reminder = getResources().getString(R.string.txt_please_select_priority);
                } else if (statusSelectedPosition == 0) { //status checking
                    anyEmpty = true;
                    viewToScroll = statusSpinner;
                    reminder = getResources().getString(R.string.txt_please_select_status);
                }

                if (anyEmpty) {
                    if (viewToScroll != null) {
                        viewToScroll.requestFocusFromTouch();
                        Toast.makeText(getActivity(), reminder, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (attachments.size() == 0) {
                        showPhotoRequiredDialog();
                    } else {
                        if (!TextUtils.isEmpty(remarkEditText.getText().toString())) {
                            remark = remarkEditText.getText().toString();
                        }
                        submitPreVpCase(remark, selectedLocationId);
                    }
                }
            }
        });
    }
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Pops only the top back-stack entry, returning to whatever screen opened this one.
     */
    private void goBack(View v) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Starts the add-case request only when a network is available and
     * CommonUtilities.isDeviceCompatible passes. Otherwise it shows the matching message and sends
     * nothing.
     */
    private void submitPreVpCase(String remark, String locationId) {
        Log.d("DefectReportAddMoreItemFragment", "YAAAAAAAA" + selectedLocationId);
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                // Priority and status come from the fields set by the spinner listeners. The
                // location id is the argument, which callers pass as selectedLocationId.
                new AddPreVpCaseTask(addPreVpCaseAction, token, "ANDROID", preVpId, locationId, selectedPriority, selectedStatus, remark).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }


    /**
     * Creates the case on the server, then uploads its attachments inside the same doInBackground.
     * Constructor values are copied, so edits made to the form after launch do not change the
     * request.
     */
    private class AddPreVpCaseTask extends AsyncTask<Void, Void, Void> {
        WebService service = new WebService();
        private final String token, application, action, preVpId, locationId, priority, status, remark;

        AddPreVpCaseTask(String action, String token, String pgm, String preVpId, String locationId, String priority, String status, String remark) {
            this.action = action;
            this.token = token;
            this.application = pgm;
            this.preVpId = preVpId;
            this.locationId = locationId;
            this.priority = priority;
            this.status = status;
            // The remark is passed through CommonUtilities.transformSecureValue before it is
            // stored for sending.
            this.remark = CommonUtilities.transformSecureValue(remark);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog shown here is dismissed in onPostExecute on both the success and
            // failure paths, as long as the fragment is still added.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sApplication", application);
            request.put("iPreVpId", preVpId);
            request.put("iLocationId", locationId);
            request.put("sPriority", priority);
            request.put("sStatus", status);
            request.put("sRemark", remark);

            response = service.invokeProjectService(request);

            // A failed case creation leaves success false, so onPostExecute only dismisses the
            // dialog.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // This is a reference comparison. It holds for every task built by
                    // submitPreVpCase, because that method passes this very field.
                    if (action == addPreVpCaseAction) {
                        JSONObject jObject = new JSONObject(response.get("data").toString());
                        // The new case id from the response's data object becomes the iTypeId of
                        // each upload.
                        newCaseId = jObject.getString("caseId");

                        // Uploads run one after another on this background thread. Each one
                        // overwrites response and success, so after this loop success reflects the
                        // last upload rather than the case creation. For example, with two
                        // attachments, a failed second upload makes onPostExecute take the failure
                        // path.
                        if (attachments.size() > 0) {
                            for (int i = 0; i < attachments.size(); i++) {
                                uploadAttachment(addAttachmentAction, "PJH_PREVP_REPORT_BEFORE", newCaseId, attachments.get(i).get("attachmentFile"));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("DefectReportAddMoreItemFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("DefectReportAddMoreItemFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Nothing is shown if the fragment was detached while the request ran.
            if (isAdded()) {
                if (success) {
                    // Read once so the branch follows the button that started this submit.
                    boolean finalAdding = addingNewCase;
                    CommonUtilities.dismissProgressDialog();
                    if (finalAdding) {
                        // Pops entry 1 and everything above it before opening the fresh form. For
                        // example, a stack of [A, B, C] is left as [A].
                        popBackStackToIndex(1);
                        // The new case is built locally from the current selections, so the next
                        // screen can show it without reloading. The last attachment path stands in
                        // as its photo.
                        PreVpCase preVpCase = new PreVpCase();
                        preVpCase.setLocation(selectedLocationName);
                        preVpCase.setPriority(selectedPriority);
                        preVpCase.setStatus(selectedStatus);
                        preVpCase.setRemark(remarkEditText.getText().toString());
                        preVpCase.setRecommendation(attachmentPath);
                        preVpCases.add(preVpCases.size(), preVpCase);

                        // A new instance of this fragment gets the same locations, report id,
                        // nextMode and source, plus the lengthened case list. Its form therefore
                        // numbers the next item one higher.
                        Fragment caseListingFragment = new PreVpAddMoreItemFragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(PreVpItemDetailsFragment.LOCATION_KEY, locations);
                        bundle.putString(PreVpItemDetailsFragment.PRE_VP_ID_KEY, PreVpAddMoreItemFragment.this.preVpId);
                        bundle.putBoolean(PreVpItemDetailsFragment.IS_NEW_REPORT_KEY, nextMode);
                        bundle.putString("fragment_from", sourceFragment);
                        bundle.putSerializable(PreVpCaseListingFragment.CASES_BUNDLE_KEY, preVpCases);
                        caseListingFragment.setArguments(bundle);
                        fragmentManager.beginTransaction()
                                .replace(R.id.frame_container, caseListingFragment)
                                .addToBackStack("DefectReportAddMoreItemFragment")
                                .commit();
                    } else {

                        // In next mode the report is finished through the comment dialog and
                        // SetPreVpCompletedTask. Otherwise the success dialog opens directly.
                        if (nextMode) {
                            showCommentDialog();
                        } else {
                            showResultDialog("SUC");
                        }
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                }
            }
        }
    }

    /**
     * Pops the entry at index together with every entry above it, using POP_BACK_STACK_INCLUSIVE.
     * For example, index 0 empties the whole stack. Nothing happens when the stack is empty.
     */
    private void popBackStackToIndex(int index) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(index).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Asks whether to take a photo or choose one. altRequest is passed on unchanged and only
     * decides which request codes are used later.
     */
    private void showPhotoSourceDialog(boolean altRequest) {

        final CharSequence[] items = {getResources().getString(R.string.txt_take_photo), getResources().getString(R.string.txt_choose_from_gallery), getResources().getString(R.string.txt_action_cancel)};

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(getResources().getString(R.string.txt_add_photo));

        alertDialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Items are matched by their displayed text, so the three resource strings must
                // stay distinct.
                if (items[which].equals(getResources().getString(R.string.txt_take_photo))) {
                    // openCamera reads this flag to choose image capture over video capture, so it
                    // is set for the length of the call and cleared afterwards.
                    takingPhoto = true;
                    openCamera(altRequest);
                    takingPhoto = false;

                } else if (items[which].equals(getResources().getString(R.string.txt_choose_from_gallery))) {

                    openGallery(altRequest);

                } else if (items[which].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();

                }
            }
        });
        alertDialog.show();
    }

    /**
     * Builds a capture intent whose output goes to a timestamped file. It starts the camera if
     * permissions allow, and otherwise runs the permission dialogs. The timestamp is saved so
     * onActivityResult can find the file.
     */
    public void openCamera(boolean altRequest) {
        Intent camera = null;

        if (takingPhoto) {
            camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            camera = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        }

        // The pattern gives a 14-digit timestamp to the second. Two captures within the same
        // second share one file name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Calendar cal = Calendar. getInstance();
        photoTimestamp = sdf.format( cal.getTimeInMillis());
        Log.d("DefectReportAddMoreItemFragment", "photoTime : " + photoTimestamp);

        File outputFile;
        int codeToTest = Build.VERSION.SDK_INT;
        // From Android Q the file goes in the app's own external pictures directory; before that,
        // in the root of external storage. onActivityResult picks the directory with the same
        // test, so the two must change together.
        if (codeToTest >= Build.VERSION_CODES.Q) {
            outputFile = new File(Objects.requireNonNull(getContext()).getExternalFilesDir(Environment.DIRECTORY_PICTURES), "img_" + this.photoTimestamp + ".jpg");
        } else {
            outputFile = new File(Environment.getExternalStorageDirectory(), "img_" + this.photoTimestamp + ".jpg");
        }

        // The output file is exposed through FileProvider under this authority, which must match
        // the provider the app declares.
        camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider",
                outputFile));

        // From Tiramisu only the camera permission is checked. On older versions both camera and
        // storage must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getActivity(), PERMISSIONS[0])
                    == PackageManager.PERMISSION_GRANTED) {
                // Code 202 marks the alternate flow and code 2 the normal one. onActivityResult
                // treats both as camera results.
                if (altRequest) {
                    startActivityForResult(camera, 202);
                    CommonUtilities.isMenuLoaded = true;
                    CommonUtilities.isModuleLoaded = true;
                } else {
                    startActivityForResult(camera, 2);
                    CommonUtilities.isMenuLoaded = true;
                    CommonUtilities.isModuleLoaded = true;
                }


            } else {
                // When the system says to show a rationale, the dialog's ALLOW requests both
                // permissions with code 100.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), PERMISSIONS[0])) {

                    //Show Information about why you need the permission
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView allowTitle = new TextView(getActivity());
                    allowTitle.setText(this.getResources().getString(R.string.txt_allow_ipjh_permissions));
                    allowTitle.setTextColor(this.getResources().getColor(R.color.common_text_color));
                    allowTitle.setTypeface(null, Typeface.BOLD);
                    allowTitle.setTextSize(18);
                    allowTitle.setPadding(60, 50, 0, 0);

                    builder.setCustomTitle(allowTitle);
                    builder.setMessage(Html.fromHtml("<b>Storage</b>" +
                            "<br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));

                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                            requestPermissions(PERMISSIONS, 100);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();

                } else if (!permissionPrefs.getBoolean(PERMISSIONS[0], false)) {
                    requestPermissions(PERMISSIONS, 100);
                } else {

                    //Permission was already asked for and denied: point the user to the app settings
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView allowTitle = new TextView(getActivity());
                    allowTitle.setText(this.getResources().getString(R.string.txt_allow_ipjh_permissions));
                    allowTitle.setTextColor(this.getResources().getColor(R.color.common_text_color));
                    allowTitle.setTypeface(null, Typeface.BOLD);
                    allowTitle.setTextSize(18);
                    allowTitle.setPadding(60, 50, 0, 0);

                    builder.setCustomTitle(allowTitle);
                    builder.setMessage(Html.fromHtml("<b>Camera</b>" +
                            "<br/>This lets you use your camera inside of i-PjH" +
                            "<br/><b>Storage</b>" +
                            "<br/>This lets i-PjH storage and access information like " +
                            "photos on your phone and its SD card." +
                            "<br/><br/>To enable this, click App Settings below and activate " +
                            "Camera, Storage under the Permissions menu."));

                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                            returnedFromSettings = true;
                            //need to go to the settings

                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);

                            intent.setData(uri);
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                }

                // Written after every path in which the permission was missing. This is what
                // routes a later failed check to the settings dialog.
                SharedPreferences.Editor editor = permissionPrefs.edit();
                editor.putBoolean(PERMISSIONS[0], true);
                editor.commit();
            }
        }

        else {
            if (ContextCompat.checkSelfPermission(getActivity(), PERMISSIONS[0])
                    == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(), PERMISSIONS[1])
                            == PackageManager.PERMISSION_GRANTED) {

                if (altRequest) {
                    startActivityForResult(camera, 202);
                    CommonUtilities.isMenuLoaded = true;
                    CommonUtilities.isModuleLoaded = true;
                } else {
                    startActivityForResult(camera, 2);
                    CommonUtilities.isMenuLoaded = true;
                    CommonUtilities.isModuleLoaded = true;
                }

            } else {

                // The rationale dialog's text depends on which permissions still need a rationale.
                // For example, only storage needing one gives the camera-only message.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), PERMISSIONS[0]) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), PERMISSIONS[1])) {

                    //Show Information about why you need the permission
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView allowTitle = new TextView(getActivity());
                    allowTitle.setText(this.getResources().getString(R.string.txt_allow_ipjh_permissions));
                    allowTitle.setTextColor(this.getResources().getColor(R.color.common_text_color));
                    allowTitle.setTypeface(null, Typeface.BOLD);
                    allowTitle.setTextSize(18);
                    allowTitle.setPadding(60, 50, 0, 0);

                    builder.setCustomTitle(allowTitle);
                    String toast1 = "";

                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), PERMISSIONS[0])) {
                        builder.setMessage(Html.fromHtml("<b>Storage</b>" +
                                "<br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                        toast1 = "You denied storage access";

                    } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), PERMISSIONS[1])) {
                        builder.setMessage(Html.fromHtml("<b>Camera</b>" +
                                "<br/>This lets you use your camera inside of i-PjH" +
                                "<br/>"));
                        toast1 = "You denied camera access";

                    } else {
                        builder.setMessage(Html.fromHtml("<b>Camera</b>" +
                                "<br/>This lets you use your camera inside of i-PjH" +
                                "<br/><b>Storage</b>" +
                                "<br/>This lets i-PjH storage and access information like " +
                                "photos on your phone and its SD card."));
                        toast1 = "You denied camera and storage access";

                    }
                    String finalToast = toast1;
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                            requestPermissions(PERMISSIONS, 100);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), finalToast,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();

                } else if (!permissionPrefs.getBoolean(PERMISSIONS[0], false)) {
                    requestPermissions(PERMISSIONS, 100);
                } else {

                    //Permission was already asked for and denied: point the user to the app settings
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView allowTitle = new TextView(getActivity());
                    allowTitle.setText(this.getResources().getString(R.string.txt_allow_ipjh_permissions));
                    allowTitle.setTextColor(this.getResources().getColor(R.color.common_text_color));
                    allowTitle.setTypeface(null, Typeface.BOLD);
                    allowTitle.setTextSize(18);
                    allowTitle.setPadding(60, 50, 0, 0);

                    builder.setCustomTitle(allowTitle);
                    builder.setMessage(Html.fromHtml("<b>Camera</b>" +
                            "<br/>This lets you use your camera inside of i-PjH" +
                            "<br/><b>Storage</b>" +
                            "<br/>This lets i-PjH storage and access information like " +
                            "photos on your phone and its SD card." +
                            "<br/><br/>To enable this, click App Settings below and activate " +
                            "Camera, Storage under the Permissions menu."));

                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                            returnedFromSettings = true;
                            //need to go to the settings

                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);

                            intent.setData(uri);
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                }

                SharedPreferences.Editor editor = permissionPrefs.edit();
                editor.putBoolean(PERMISSIONS[0], true);
                editor.commit();
            }
        }
    }

    /**
     * Below Tiramisu, the storage permission is required before the picker opens, and the request
     * uses codes 104 or 102. Otherwise an image-only picker opens with code 203 or 3.
     */
    public void openGallery(boolean altRequest) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(getActivity(), PERMISSIONS[1]) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), PERMISSIONS[0])) {

                //Show Information about why you need the permission
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView allowTitle = new TextView(getActivity());
                allowTitle.setText(this.getResources().getString(R.string.txt_allow_ipjh_permissions));
                allowTitle.setTextColor(this.getResources().getColor(R.color.common_text_color));
                allowTitle.setTypeface(null, Typeface.BOLD);
                allowTitle.setTextSize(18);
                allowTitle.setPadding(60, 50, 0, 0);

                builder.setCustomTitle(allowTitle);
                builder.setMessage(Html.fromHtml("<b>Storage</b>" +
                        "<br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));

                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                        if (altRequest) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 104);
                        } else {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access",
                                Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();

            } else if (!permissionPrefs.getBoolean(PERMISSIONS[0], false)) {
                // Request code 104 stands for the alternate flow and 102 for the normal one.
                // onRequestPermissionsResult maps them back when it opens the picker.
                if (altRequest) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 104);
                } else {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                }
            } else {

                //Permission was already asked for and denied: point the user to the app settings
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView allowTitle = new TextView(getActivity());
                allowTitle.setText(this.getResources().getString(R.string.txt_allow_ipjh_permissions));
                allowTitle.setTextColor(this.getResources().getColor(R.color.common_text_color));
                allowTitle.setTypeface(null, Typeface.BOLD);
                allowTitle.setTextSize(18);
                allowTitle.setPadding(60, 50, 0, 0);

                builder.setCustomTitle(allowTitle);
                builder.setMessage(Html.fromHtml("<b>Storage</b>" +
                        "<br/>This lets i-PjH storage and access information like photos on your phone and its SD card." +
                        "<br/><br/>To enable this, click App Settings below and activate " +
                        "Storage under the Permissions menu."));

                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                        //need to go to the settings

                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);

                        intent.setData(uri);
                        // Settings are opened with 105 or 103. A return from settings is not
                        // RESULT_OK, so onActivityResult rechecks storage under those codes and
                        // opens the picker if it was granted.
                        if (altRequest) {
                            startActivityForResult(intent, 105);
                        } else {
                            startActivityForResult(intent, 103);
                        }
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });

                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access",
                                Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }

            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(PERMISSIONS[0], true);
            editor.commit();
        } else {
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            // Accepts images only. openFilePicker, used after a permission grant, accepts any type
            // instead.
            startActivityForResult(intent, altRequest ? 203 : 3);
            CommonUtilities.isModuleLoaded = true;

        }
    }

    /**
     * Only the storage codes 102 and 104 have a case here. Results for code 100 from the camera
     * flow leave the switch without further action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 102:
            case 104:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    // The alternate flag is recovered from the request code: 104 gives true and
                    // 102 gives false.
                    openFilePicker(requestCode == 104);

                } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView allowTitle = new TextView(getActivity());
                    allowTitle.setText(this.getResources().getString(R.string.txt_allow_ipjh_storage));
                    allowTitle.setTextColor(this.getResources().getColor(R.color.common_text_color));
                    allowTitle.setTypeface(null, Typeface.BOLD);
                    allowTitle.setTextSize(18);
                    allowTitle.setPadding(60, 50, 0, 0);

                    builder.setCustomTitle(allowTitle);
                    builder.setMessage("This lets i-PjH store and access information like photos on your phone and its SD card.");

                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                            // Asks again with the same request code, so the answer comes back to
                            // this same case.
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();


                } else {
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Opens a picker for any file type with code 203 or 3, so the result is handled like a gallery
     * pick.
     */
    private void openFilePicker(boolean altRequest) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, altRequest ? 203 : 3);
        CommonUtilities.isModuleLoaded = true;
    }

    /**
     * Turns a camera or picker result into a file path, checks its size and opens the photo
     * editor. The attachment itself is added later, by the broadcast receiver.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            Log.d("DefectReportAddMoreItemFragment", "attachlist: " + attachments);
            Log.d("DefectReportAddMoreItemFragment", "photo Data: " + data);

            if(requestCode == 2 || requestCode == 202)
            {	//From Camera

                try {
                    File outputFile;
                    int codeToTest = Build.VERSION.SDK_INT;
                    if (codeToTest >= Build.VERSION_CODES.Q) {
                        // The directory is chosen with the same Q test used in openCamera, so the
                        // search looks where the capture was written.
                        outputFile = new File(Objects.requireNonNull(getContext()).getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString());
                    } else {
                        outputFile = new File(Environment.getExternalStorageDirectory().toString());
                    }
                    Log.d("DefectReportAddMoreItemFragment", "file: " + outputFile);

                    File f = outputFile;
                    // Looks for the file named from the saved photoTimestamp. If there is no
                    // match, f stays the directory itself.
                    for (File temp : f.listFiles()) {
                        if (temp.getName().equals("img_" + this.photoTimestamp + ".jpg")) {
                            f = temp;
                            break;
                        }
                    }

                    this.attachmentPath = f.getAbsolutePath();
                    Log.d("DefectReportAddMoreItemFragment", "attachmentPath: " + attachmentPath);

                    // The size is found in whole megabytes by integer division. For example,
                    // 26,214,400 bytes gives 25 and passes, while 27,262,976 bytes gives 26 and
                    // shows the attachment-failed dialog.
                    Long kbs = new File(attachmentPath).length() / 1024 / 1024; //MB
                    HashMap<String, String> hashMap = new HashMap<>();
                    String attachmentFormat = attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1);
                    String attachmentName = attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1);
                    if (kbs > 25) {
                        showResultDialog("ATT");
                    } else {
                        openPhotoEditor();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            else if(requestCode == 3 || requestCode == 203)
            {
                try {
                    Uri currUri = data.getData();
                    // From Android R the picked content is copied into a file under the Downloads
                    // directory name. Before that, the path is resolved straight from the URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        this.attachmentPath = FileUtilsPath.copyUriToFile(getActivity(), currUri, Environment.DIRECTORY_DOWNLOADS);
                    } else {
                        this.attachmentPath = FileUtilsPath.getPathFromUri(getActivity(), currUri);
                    }
                    Long kbs = new File(attachmentPath).length() / 1024 / 1024; //MB
                    HashMap<String, String> hashMap = new HashMap<>();
                    String attachmentFormat = attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1);
                    String attachmentName = attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1);

                    if (kbs > 25) {
                        showResultDialog("ATT");
                    } else {
                        openPhotoEditor();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d("DefectReportAddMoreItemFragment", "attachmentlist: " + attachments);

        } else {
            // Returning from app settings never gives RESULT_OK, so codes 103 and 105 are handled
            // here. The storage permission is checked again and the picker opens if it was granted.
            if (requestCode == 103 || requestCode == 105) {
                if (ContextCompat.checkSelfPermission(getActivity(), PERMISSIONS[1])
                        == PackageManager.PERMISSION_GRANTED) {
                    openFilePicker(requestCode == 105);
                }
            }
        }
    }

    /**
     * Started with startActivity, not for a result. The edited image comes back through the
     * broadcast handled by attachmentPathReceiver.
     */
    private void openPhotoEditor() {
        Intent editor = new Intent(getActivity(),
                PhotoEditorActivity.class);
        editor.putExtra("selectedImagePath", attachmentPath);
        startActivity(editor);
    }

    /**
     * Adds the current attachmentPath to the list as a map of type, path and name. For example,
     * ".../img_1.jpg" gives type "jpg" and name "img_1.jpg".
     */
    private void addAttachmentToList() {

        HashMap<String, String> hashMap = new HashMap<>();
        Log.d("DefectReportAddMoreItemFragment", "IMAGE Image " + attachmentPath);

        String attachmentFormat = attachmentPath.substring(attachmentPath.lastIndexOf("."));
        Log.d("DefectReportAddMoreItemFragment", "format: " + attachmentFormat);
        attachmentFormat = attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1);
        hashMap.put("attachmentType", attachmentFormat);
        hashMap.put("attachmentFile", attachmentPath);
        String attachmentName = attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1);
        hashMap.put("attachmentName", attachmentName);

        attachments.add(hashMap);
        Log.d("DefectReportAddMoreItemFragment", "1attachmentlist: " + attachments.size());
        // The adapter is created on the first attachment and shares the attachments list. The add
        // button is hidden here, and the adapter's remove handler shows it again.
        if (attachments.size() == 1) { // first attachment: set up the adapter
            addAttachmentButton.setVisibility(View.GONE);
            attachmentAdapter = new AttachmentAdapter(attachments);
            attachmentAdapter.notifyDataSetChanged();
            attachmentRecycler.setAdapter(attachmentAdapter);
        } else {
            attachmentAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Asks for optional comments before the report is marked completed. The counter and the
     * 40-line limit are enforced while the user types.
     */
    private void showCommentDialog() {
        SingleInputDialog dialog = new SingleInputDialog(getActivity());
        dialog.setInputHint(this.getResources().getString(R.string.txt_comments_optional));
        dialog.addInputWatcher(1000, new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // "[count]" in the resource text is replaced with the current length. For example,
                // 37 characters puts 37 in place of the token.
                dialog.getCountView().setText(PreVpAddMoreItemFragment.this.getResources().getString(R.string.txt_count_per_1000_characters).replace("[count]", String.valueOf(s.length())));
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (dialog.getInputEdit().getLayout() != null) {
                    // limit the comment to 40 lines
                    if (dialog.getInputEdit().getLayout().getLineCount() > 40) {
                        // Removes the last character whenever the laid-out text runs past 40
                        // lines, so extra lines are trimmed one character per edit.
                        dialog.getInputEdit().getText().delete(dialog.getInputEdit().getText().length() - 1, dialog.getInputEdit().getText().length());
                    }
                }
            }
        });
        dialog.getCountView().setText(this.getResources().getString(R.string.txt_count_per_1000_characters).replace("[count]", "0"));
        dialog.setInputText("");
        dialog.setPositiveButton(this.getResources().getString(R.string.txt_submit), v -> onCommentSubmitted(dialog, v));
        dialog.show();
    }

    /**
     * Empty input is sent as "", not as null. The dialog is dismissed right after the completion
     * task is launched.
     */
    private void onCommentSubmitted(SingleInputDialog dialog, View v) {
        comments = "";
        if (!TextUtils.isEmpty(dialog.getInputEdit().getText().toString())) {
            comments = dialog.getInputEdit().getText().toString();
        }
        submitPreVpCompletion(comments);
        dialog.dismiss();

    }

    /**
     * Runs the same network and CommonUtilities.isDeviceCompatible checks as submitPreVpCase, then
     * launches the completion task with the report id and the comment.
     */
    private void submitPreVpCompletion(String comment) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new SetPreVpCompletedTask(setPreVpCompletedAction, token, "ANDROID", preVpId, comment).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }

    }

    /**
     * Marks the report completed on the server with the comment. Unlike AddPreVpCaseTask, it shows
     * no loading dialog of its own.
     */
    private class SetPreVpCompletedTask extends AsyncTask<Void, Void, Void> {
        WebService service = new WebService();
        private final String action, token, application, preVpId,comment;

        SetPreVpCompletedTask(String action, String token, String pgm, String preVpId,String comment) {
            this.action = action;
            this.token = token;
            this.application = pgm;
            this.preVpId = preVpId;
            this.comment = comment;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sApplication", application);
            request.put("iPreVpId", preVpId);
            request.put("sComment", comment);

            response = service.invokeProjectService(request);

            // Overwrites the shared success field. Only this value decides whether the success
            // dialog appears.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            if (isAdded()) {
                // On failure the progress dialog is dismissed and nothing else is shown.
                if (success) {
                    showResultDialog("SUC");
                }
            }
        }
    }

    /**
     * Shown when the form is submitted without any attachment. The OK button only closes the
     * dialog.
     */
    private void showPhotoRequiredDialog() {
        SimpleAppDialog dialog = new SimpleAppDialog(this.getContext());
        dialog.setIconResource(R.drawable.icon_alert);
        dialog.setMessage(this.getResources().getString(R.string.txt_photo_mandatory));
        dialog.setOkButton(this.getResources().getString(R.string.txt_action_ok), v -> dismissDialog(dialog, v));
        dialog.show();
    }

    // Close the dialog
    private static void dismissDialog(SimpleAppDialog dialog, View v) {
        dialog.dismiss();
    }
    /**
     * Builds the shared result dialog. "ATT" gives the attachment-failed alert, "SUC" gives the
     * success message, and any other type leaves the message blank. The dialog cannot be
     * cancelled, so its button is the only way out.
     */
    private void showResultDialog(String type) {
        String messageTxt = "";
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.layout_root);
        ImageView icon = (ImageView) view.findViewById(R.id.img_icon);
        Button btn = (Button) view.findViewById(R.id.btn_ok);
        TextView messageText = (TextView) view.findViewById(R.id.tv_msg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            btn.setBackgroundResource(R.drawable.common_dialog_button);
        }
        try {
            if (type.equalsIgnoreCase("ATT")) {
                icon.setImageResource(R.drawable.icon_alert);
                messageTxt = getResources().getString(R.string.txt_upload_attachment_failed_msg);
                messageText.setText(messageTxt);
            } else if (type.equalsIgnoreCase("SUC")) {
                icon.setImageResource(R.drawable.dialog_icon_thick);
                messageTxt = getResources().getString(R.string.txt_pre_vp_report_success_msg);
                messageText.setText(messageTxt);
            }
        } catch (Exception ex) {
            Log.e("DefectReportAddMoreItemFragment", "" + ex.getMessage());
        }

        alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Only "SUC" navigates away. "ATT" just closes the dialog, leaving the form as it
                // was.
                if (type.equalsIgnoreCase("SUC")) {
                    // This clears the whole back stack from index 0 before the inspection screen
                    // replaces what it leaves in the frame (the More menu).
                    popBackStackToIndex(0);

                    PreVPInspectionFragment preVPInspectionFragment = new PreVPInspectionFragment();
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.frame_container, preVPInspectionFragment)
                            .addToBackStack("DefectReportAddMoreItemFragment")
                            .commit();

                }
            }
        });
    }

    /**
     * Makes one blocking upload and must be called off the main thread; here it runs inside
     * AddPreVpCaseTask.doInBackground. It sets the shared request, response and success fields.
     */
    private void uploadAttachment(String sAction,String sType,String typeId,String attachmentPath) {
        WebService service = new WebService();
        request = new RequestParams();
        request.put("sAction", sAction);
        request.put("sToken", token);
        request.put("sType", sType);
        request.put("iTypeId", typeId);
        request.put("sRequestType", "POST");


        if (! TextUtils.isEmpty(attachmentPath)) {

            try {
                Log.d("attachmentPath", attachmentPath);

                // The extension after the last dot decides whether ImageConvertUtils first turns
                // the file into a JPEG. The converted file is sent in place of the original.
                String attachmentFileFormat = attachmentPath.substring(attachmentPath.lastIndexOf('.') + 1);
                Log.d("attachmentFileFormat", attachmentFileFormat);
                if (ImageConvertUtils.needsConversion(attachmentFileFormat)) {
                    convertedAttachmentFile = ImageConvertUtils.convertToJpeg(getActivity(), attachmentPath);
                    request.put("attachment1", convertedAttachmentFile);
                    Log.d("DefectReportAddMoreItemFragment", "AddAttachment: Converted jpeg file has uploaded");
                } else {
                    request.put("attachment1", new File(attachmentPath));
                    Log.d("DefectReportAddMoreItemFragment", "AddAttachment: " + attachmentFileFormat + " file has uploaded");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        response = service.invokeProjectService(request);
        success = Boolean.parseBoolean(response.get("success").toString());
        Log.d("RESPONSE", String.valueOf(response));
        // The converted JPEG is deleted only after a successful upload. After a failure it stays
        // in convertedAttachmentFile until the next conversion replaces it.
        if (success) {
            if (convertedAttachmentFile != null) {
                ImageConvertUtils.deleteConvertedFile(convertedAttachmentFile);
                convertedAttachmentFile = null;
                Log.d("DefectReportAddMoreItemFragment", "convertedAttachmentImage cleared");
            }
        } else {
            Log.e("DefectReportAddMoreItemFragment", "Couldn't get any data from the url");
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("DefectReportAddMoreItemFragment", "DESTROY");
        // Undoes the registration from onCreate, on the same activity, so no broadcast reaches
        // this fragment after it is destroyed.
        getActivity().unregisterReceiver(attachmentPathReceiver);
    }

}
