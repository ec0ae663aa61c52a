/*
 * Shows one emergency event to the signed-in user and lets security guards acknowledge it.
 * onCreate reads the session and the arguments, and onCreateView inflates the layout, binds the
 * views and starts the detail request. GetPanicEventDetailTask parses the response on a background
 * thread into shared fields and item lists, then fills the sender, details, contact, image and
 * comment sections on the main thread. An acknowledgement runs a second task that reloads the
 * details when it succeeds. Calling, attachment downloads and the permission dialogs share
 * callNumber and the pending download fields, which the permission and settings callbacks read
 * once the user answers.
 */
package com.ixririx.ipjh.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.ViewImageVideoActivity;
import com.ixririx.ipjh.activity.ViewImageViewPagerActivity;
import com.ixririx.ipjh.entity.NotificationSettings;
import com.ixririx.ipjh.helper.CircleImageView;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DownloadProfilePhoto;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Every screen it opens is added to frame_container while this fragment is hidden, not replaced.
 * Its views, loaded lists and expansion flags therefore survive until the user comes back through
 * the back stack.
 */
public class PanicEventDetailsNewFragment extends Fragment {

    /**
     * Each collapsible section has a title layout whose click shows or hides the matching contents
     * layout. It also swaps that section's vertical and horizontal indicator icons.
     */
    private LinearLayout rootLayout, senderLayout, socialMediaLayout, acknowledgeLayout, detailsTitleLayout, detailsContentsLayout, currentLocationContainer, residentAddressContainer,
            panicButtonOnLayout, panicButtonOffLayout, responseTimeLayout, emergencyContactTitleLayout, emergencyContactContentsLayout, managementTeamTitleLayout,
            managementTeamContentsLayout, guardHouseTitleLayout, guardHouseContentsLayout, imagesTitleLayout, imagesContentsLayout, noImagesLayout, commentTitleLayout,
            commentContentsLayout, noCommentLayout;

    private RelativeLayout currentLocationLayout, residentAddressLayout;

    private CircleImageView senderPhoto;

    private ImageButton backButton, callButton;

    private Button acknowledgeButton, leaveCommentButton;

    private ImageView locateCurrentLocationIcon, locateResidentAddressIcon, responseTypeIcon, detailsVertIndicator, detailsHorzIndicator,
            emergencyContactVertIndicator, emergencyContactHorzIndicator, managementTeamVertIndicator, managementTeamHorzIndicator,
            guardHouseVertIndicator, guardHouseHorzIndicator, imagesVertIndicator, imagesHorzIndicator, commentVertIndicator, commentHorzIndicator;

    /**
     * Each section's click handler reads its flag to choose the direction of the toggle. A flag
     * that disagrees with what is on screen makes the first tap look like it did nothing. Only
     * details starts expanded. leaveCommentEnabled starts true and only the role check in onCreate
     * clears it.
     */
    private boolean detailsExpanded = true, emergencyContactExpanded, managementTeamExpanded, guardHouseExpanded, imagesExpanded, commentsExpanded, leaveCommentEnabled = true;

    private ProgressBar imagesProgress, senderPhotoProgress;

    private TextView titleText, senderNameText, currentLocationText, residentAddressText, panicButtonOnText, panicButtonOffText, emergencyTypeText, responseTimeText,
            pageCountText, viewAllCommentsText, coverageText;

    private ImageAdapter imageAdapter;

    private ViewPager imagesPager;

    /**
     * The field is reassigned with a fresh LinearLayoutManager before each list gets it. A
     * RecyclerView needs its own LayoutManager instance, so one instance cannot be shared between
     * lists.
     */
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Replaced on every comment bind that has attachments, so each attachment grid gets its own
     * manager.
     */
    private GridLayoutManager gridLayoutManager;

    private RecyclerView emergencyContactList, managementTeamList, guardHouseList, commentList;

    private RecyclerView.Adapter emergencyContactAdapter, managementTeamAdapter, guardHouseAdapter, commentAdapter, attachmentAdapter;

    /**
     * Records, under each permission's name, whether that permission has already been requested. A
     * recorded request with no rationale to show sends the user to the settings screen instead of
     * asking again.
     */
    private SharedPreferences permissionPrefs;

    /**
     * Built while the fragment is constructed, which is on the main thread. The download thread
     * uses it to post dialog dismissal back to that thread.
     */
    private Handler handler = new Handler();

    private Runnable pendingRunnable = null;

    private AlertDialog errorDialog;

    /**
     * loadingDialog is created once in onCreate and shown by both tasks in turn. downloadDialog is
     * rebuilt for each download that actually starts.
     */
    private ProgressDialog loadingDialog, downloadDialog;

    private SessionManager sessionManager;

    /**
     * Most of these are written by the detail task on a background thread and read by
     * onPostExecute on the main thread. token, userType, userId, username, condoId and companyId
     * come from the session. fragmentFrom, fragmentFromRoot and panicId come from the arguments.
     * The three pending fields hold the last attachment chosen, so that a later permission or
     * settings result can resume its download.
     */
    private String token = "", userId = "", username = "", condoId, companyId, callNumber, senderName, senderGender, senderPhotoUrl, senderMobile,
            contactType, contactListJson, contactName, contactGender, contactPhoto, contactMobile, senderUnit, unitLatitude, unitLongitude, panicType = "", coverage = "",
            location, latitude, longitude, panicStart, panicEnd, acknowledged, acknowledgedType, acknowledgedTime, photo1, photo2, photo3, photo4, contactsJson,
            commenterName, commenterGender, commenterPhoto, commentText, commentDate, commentsJson, attachmentName, attachmentType, attachmentFile, attachmentsJson,
            userType = "", fragmentFrom, fragmentFromRoot = "", panicId, pendingDownloadUrl = "", pendingFileType = "", pendingFileName = "";

    /**
     * Each entry is a map keyed by the JSON field names. addImage fills imageBitmaps and imageUrls
     * together, so index n in one matches index n in the other. openImageViewer relies on that
     * match to open the URL of the page that was tapped.
     */
    private ArrayList<HashMap<String, Object>> emergencyContacts = new ArrayList<>(), managementTeamContacts = new ArrayList<>(), guardHouseContacts = new ArrayList<>(),
            commentItems = new ArrayList<>(), attachmentItems = new ArrayList<>(), imageBitmaps = new ArrayList<>(), imageUrls = new ArrayList<>();

    /**
     * Index 0 is CALL_PHONE and index 1 is READ_PHONE_STATE. The dialing path checks both, while
     * the return from the settings screen checks only index 0.
     */
    private String[] permissions = new String[] { Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE };

    private AccountSettingManager accountSettingManager;

    private NotificationSettings notificationSettings;

    /**
     * Sent as sAction. GetPanicEventDetailTask compares its action with detailAction using ==, so
     * it has to be handed this same field, as loadPanicDetails does.
     */
    String detailAction = "getPanicEventDetail2", acknowledgeAction = "acknowledgePanicIncident";

    /**
     * One instance is shared by both tasks. Each request puts the same three keys again, so the
     * values of the latest call replace the earlier ones before sending.
     */
    RequestParams requestParams = new RequestParams();

    /**
     * loadImageSync blocks while it fetches and decodes, so it is only reached through addImage
     * from the detail task's background thread.
     */
    ImageLoader imageDecoder = ImageLoader.getInstance();

    /**
     * response, success and errorMessage are written in a task's doInBackground and read in the
     * same task's onPostExecute. The two task types overwrite the same fields.
     */
    HashMap<String, Object> response;

    Boolean success;

    JSONArray panicEventData;

    String errorMessage;

    Bitmap bitmap;

    /**
     * Runs before any view exists, so it only reads state: the session and user details, the
     * arguments, the comment permission and the preference file. onCreateView and initViews then
     * depend on these fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once here and reused by both tasks, so only one loading indicator is ever on
        // screen.
        loadingDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // requireLogin comes before getUserDetails, so the user fields below are read only after
        // the login requirement has been applied.
        sessionManager.requireLogin();
        HashMap<String, String> loginUser = sessionManager.getUserDetails();
        token = loginUser.get("token");
        userType = loginUser.get("usertype");
        userId = loginUser.get("userid");
        username = loginUser.get("username");
        condoId = loginUser.get("condoid");
        companyId = loginUser.get("companyid");

        Log.d("PanicEventDetailsNewFragment", "usertype: " + userType);

        // Arguments are optional. Without them, panicId and fragmentFrom stay null and
        // fragmentFromRoot keeps its initial empty string.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            panicId = bundle.getString("PanicId");

            Log.d("PanicEventDetailsNewFragment", "bundle: " + bundle + fragmentFrom);
        }

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        accountSettingManager.getAccountSettingsMap();

        // The comment permission is consulted only once menu availability has loaded and the role
        // map is non-empty. Otherwise leaveCommentEnabled stays true. A non-empty map is used as
        // though it always holds the REPORT_EMERGENCY_EVENT_HISTORY entry, since get's result is
        // dereferenced directly.
        if (CommonUtilities.isMenuAvailabilityLoaded) {
            if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                if (!CommonUtilities.systemRoleManagers.get("REPORT_EMERGENCY_EVENT_HISTORY").isAllowed()) {
                    leaveCommentEnabled = false;
                }
            }
        }

        notificationSettings = new NotificationSettings(getActivity().getApplicationContext());
        // A private preferences file that stores the asked-before flags written by
        // checkCallPermissionAndDial and downloadWithPermission.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to its
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_panic_event_details, container, false);

        // initViews has to run first: it assigns every view the listeners use, and it also starts
        // the network load.
        initViews(rootView);
        setClickListeners();

        return rootView;
    }

    /**
     * Binds every view field, sets the title, turns off nested scrolling on the four lists and
     * then starts loadPanicDetails. The load comes last because its onPostExecute writes into
     * these views, and they must all be assigned by then.
     */
    public void initViews(View view) {
        backButton = view.findViewById(R.id.img_navigate_back);
        titleText = view.findViewById(R.id.tv_host_name);
        rootLayout = view.findViewById(R.id.ll_root);
        senderLayout = view.findViewById(R.id.ll_sender);
        socialMediaLayout = view.findViewById(R.id.ll_social_media);
        acknowledgeLayout = view.findViewById(R.id.ll_acknowledge);
        detailsTitleLayout = view.findViewById(R.id.ll_details_title);
        detailsContentsLayout = view.findViewById(R.id.ll_details_contents);
        currentLocationContainer = view.findViewById(R.id.ll_current_location);
        residentAddressContainer = view.findViewById(R.id.ll_resident_address);
        panicButtonOnLayout = view.findViewById(R.id.ll_panic_button_on);
        panicButtonOffLayout = view.findViewById(R.id.ll_panic_button_off);
        responseTimeLayout = view.findViewById(R.id.ll_response_time);
        emergencyContactTitleLayout = view.findViewById(R.id.ll_emergency_contact_title);
        emergencyContactContentsLayout = view.findViewById(R.id.ll_emergency_contact_contents);
        managementTeamTitleLayout = view.findViewById(R.id.ll_management_team_title);
        managementTeamContentsLayout = view.findViewById(R.id.ll_management_team_contents);
        guardHouseTitleLayout = view.findViewById(R.id.ll_guard_house_title);
        guardHouseContentsLayout = view.findViewById(R.id.ll_guard_house_contents);
        imagesTitleLayout = view.findViewById(R.id.ll_images_title);
        imagesContentsLayout = view.findViewById(R.id.ll_images_contents);
        noImagesLayout = view.findViewById(R.id.ll_no_images);
        commentTitleLayout = view.findViewById(R.id.ll_comment_title);
        commentContentsLayout = view.findViewById(R.id.ll_comment_contents);
        noCommentLayout = view.findViewById(R.id.ll_no_comment);
        currentLocationLayout = view.findViewById(R.id.rl_current_location);
        residentAddressLayout = view.findViewById(R.id.rl_resident_address);
        senderPhoto = view.findViewById(R.id.iv_sender_photo);
        callButton = view.findViewById(R.id.ib_call);
        locateCurrentLocationIcon = view.findViewById(R.id.iv_locate_current_location);
        locateResidentAddressIcon = view.findViewById(R.id.iv_locate_resident_address);
        responseTypeIcon = view.findViewById(R.id.iv_response_type);
        detailsVertIndicator = view.findViewById(R.id.iv_indicator_vert_details);
        detailsHorzIndicator = view.findViewById(R.id.iv_indicator_horz_details);
        emergencyContactVertIndicator = view.findViewById(R.id.iv_indicator_vert_emergency_contact);
        emergencyContactHorzIndicator = view.findViewById(R.id.iv_indicator_horz_emergency_contact);
        managementTeamVertIndicator = view.findViewById(R.id.iv_indicator_vert_management_team);
        managementTeamHorzIndicator = view.findViewById(R.id.iv_indicator_horz_management_team);
        guardHouseVertIndicator = view.findViewById(R.id.iv_indicator_vert_guard_house);
        guardHouseHorzIndicator = view.findViewById(R.id.iv_indicator_horz_guard_house);
        imagesVertIndicator = view.findViewById(R.id.iv_indicator_vert_images);
        imagesHorzIndicator = view.findViewById(R.id.iv_indicator_horz_images);
        commentVertIndicator = view.findViewById(R.id.iv_indicator_vert_comment);
        commentHorzIndicator = view.findViewById(R.id.iv_indicator_horz_comment);
        acknowledgeButton = view.findViewById(R.id.btn_acknowldge);
        leaveCommentButton = view.findViewById(R.id.btn_leave_comment);
        senderNameText = view.findViewById(R.id.tv_sender_name);
        currentLocationText = view.findViewById(R.id.tv_current_location);
        residentAddressText = view.findViewById(R.id.tv_resident_address);
        panicButtonOnText = view.findViewById(R.id.tv_panic_button_on);
        panicButtonOffText = view.findViewById(R.id.tv_panic_button_off);
        responseTimeText = view.findViewById(R.id.tv_response_time);
        pageCountText = view.findViewById(R.id.tv_page_count);
        viewAllCommentsText = view.findViewById(R.id.tv_view_all_comments);
        emergencyTypeText = view.findViewById(R.id.tv_emergency_type);
        coverageText = view.findViewById(R.id.tv_coverage_inside_outside);
        emergencyContactList = view.findViewById(R.id.rv_emergency_contact);
        managementTeamList = view.findViewById(R.id.rv_management_team);
        guardHouseList = view.findViewById(R.id.rv_guard_house);
        commentList = view.findViewById(R.id.rv_comment);
        senderPhotoProgress = view.findViewById(R.id.pb_sender_photo);
        imagesProgress = view.findViewById(R.id.pb_images);
        imagesPager = view.findViewById(R.id.vp_images);

        titleText.setText(getResources().getString(R.string.txt_emergency_event));

        // With nested scrolling off, these lists scroll together with the outer page instead of
        // each catching the scroll gesture.
        emergencyContactList.setNestedScrollingEnabled(false);
        managementTeamList.setNestedScrollingEnabled(false);
        guardHouseList.setNestedScrollingEnabled(false);
        commentList.setNestedScrollingEnabled(false);

        loadPanicDetails();
    }

    /**
     * Wires navigation, calling, acknowledging, the subscreens and the six collapsible sections.
     * Each subscreen gets FRAGMENT_FROM set to this fragment's name, and most also get PanicId, so
     * they can load the same event.
     */
    public void setClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the chain started from NotificationDialogActivity, back goes to the host
                // activity's onBackPressed. Otherwise only this fragment's back-stack entry is
                // popped.
                if (fragmentFromRoot.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();

                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }

                // After leaving, a pending notification update is cleared and the badge is
                // recomputed from the count for "MS" and this user type.
                if (notificationSettings.hasPendingUpdate()) {
                    notificationSettings.clearPendingUpdate();
                    CommonUtilities.updateNotificationBadge(getActivity(), notificationSettings.getBadgeCount("MS", userType), userType);
                }
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // callNumber is stored before dialing because the permission and settings
                // callbacks dial callNumber after the user answers, not the argument given here.
                callNumber = senderMobile;
                checkCallPermissionAndDial(senderMobile);
            }
        });

        acknowledgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                acknowledgePanic();
            }
        });

        leaveCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The comment screen is added on top while this fragment is hidden. This keeps
                // this fragment's views and data alive, and popping the back stack undoes both the
                // add and the hide together.
                Fragment addCommentFragment = new PanicEventAddCommentFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "PanicEventDetailsNewFragment");
                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                bundle.putString("PanicId", panicId);
                addCommentFragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_container, addCommentFragment).hide(PanicEventDetailsNewFragment.this).addToBackStack("PanicEventDetailsNewFragment").commit();
            }
        });

        viewAllCommentsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment viewAllCommentsFragment = new PanicEventViewAllCommentsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "PanicEventDetailsNewFragment");
                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                bundle.putString("PanicId", panicId);
                viewAllCommentsFragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_container, viewAllCommentsFragment).hide(PanicEventDetailsNewFragment.this).addToBackStack("PanicEventDetailsNewFragment").commit();
            }
        });

        currentLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reported location text and coordinates are passed as the strings received
                // from the server, without parsing. The row is made unclickable in onPostExecute
                // when the location is empty.
                Fragment locationFragment = new PanicEventLocationFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "PanicEventDetailsNewFragment");
                bundle.putString("Location", location);
                bundle.putString("Latitude", latitude);
                bundle.putString("Longitude", longitude);
                locationFragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_container, locationFragment).hide(PanicEventDetailsNewFragment.this).addToBackStack("PanicEventDetailsNewFragment").commit();
            }
        });

        residentAddressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same location screen, but with the sender's unit and the unit
                // coordinates instead of the reported position.
                Fragment locationFragment = new PanicEventLocationFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "PanicEventDetailsNewFragment");
                bundle.putString("Location", senderUnit);
                bundle.putString("Latitude", unitLatitude);
                bundle.putString("Longitude", unitLongitude);
                locationFragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_container, locationFragment).hide(PanicEventDetailsNewFragment.this).addToBackStack("PanicEventDetailsNewFragment").commit();
            }
        });

        // Every section toggles the same way. Collapsing hides the contents and shows the
        // horizontal indicator. Expanding shows the contents and the vertical indicator. The flag
        // is flipped last.
        detailsTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (detailsExpanded) {
                    detailsContentsLayout.setVisibility(View.GONE);
                    detailsHorzIndicator.setVisibility(View.VISIBLE);
                    detailsVertIndicator.setVisibility(View.GONE);
                    detailsExpanded = false;

                } else {
                    detailsContentsLayout.setVisibility(View.VISIBLE);
                    detailsHorzIndicator.setVisibility(View.GONE);
                    detailsVertIndicator.setVisibility(View.VISIBLE);
                    detailsExpanded = true;
                }
            }
        });

        emergencyContactTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // emergencyContactExpanded defaults to false, so the first tap takes the expand
                // branch.
                if (emergencyContactExpanded) {
                    emergencyContactContentsLayout.setVisibility(View.GONE);
                    emergencyContactHorzIndicator.setVisibility(View.VISIBLE);
                    emergencyContactVertIndicator.setVisibility(View.GONE);
                    emergencyContactExpanded = false;

                } else {
                    emergencyContactContentsLayout.setVisibility(View.VISIBLE);
                    emergencyContactHorzIndicator.setVisibility(View.GONE);
                    emergencyContactVertIndicator.setVisibility(View.VISIBLE);
                    emergencyContactExpanded = true;
                }
            }
        });

        managementTeamTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (managementTeamExpanded) {
                    managementTeamContentsLayout.setVisibility(View.GONE);
                    managementTeamHorzIndicator.setVisibility(View.VISIBLE);
                    managementTeamVertIndicator.setVisibility(View.GONE);
                    managementTeamExpanded = false;

                } else {
                    managementTeamContentsLayout.setVisibility(View.VISIBLE);
                    managementTeamHorzIndicator.setVisibility(View.GONE);
                    managementTeamVertIndicator.setVisibility(View.VISIBLE);
                    managementTeamExpanded = true;
                }
            }
        });

        guardHouseTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (guardHouseExpanded) {
                    guardHouseContentsLayout.setVisibility(View.GONE);
                    guardHouseHorzIndicator.setVisibility(View.VISIBLE);
                    guardHouseVertIndicator.setVisibility(View.GONE);
                    guardHouseExpanded = false;

                } else {
                    guardHouseContentsLayout.setVisibility(View.VISIBLE);
                    guardHouseHorzIndicator.setVisibility(View.GONE);
                    guardHouseVertIndicator.setVisibility(View.VISIBLE);
                    guardHouseExpanded = true;
                }
            }
        });

        // imagesExpanded also starts false, so the first tap on the images title shows the pager
        // contents.
        imagesTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (imagesExpanded) {
                    imagesContentsLayout.setVisibility(View.GONE);
                    imagesHorzIndicator.setVisibility(View.VISIBLE);
                    imagesVertIndicator.setVisibility(View.GONE);
                    imagesExpanded = false;

                } else {
                    imagesContentsLayout.setVisibility(View.VISIBLE);
                    imagesHorzIndicator.setVisibility(View.GONE);
                    imagesVertIndicator.setVisibility(View.VISIBLE);
                    imagesExpanded = true;
                }
            }
        });

        commentTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (commentsExpanded) {
                    commentContentsLayout.setVisibility(View.GONE);
                    commentHorzIndicator.setVisibility(View.VISIBLE);
                    commentVertIndicator.setVisibility(View.GONE);
                    commentsExpanded = false;

                } else {
                    commentContentsLayout.setVisibility(View.VISIBLE);
                    commentHorzIndicator.setVisibility(View.GONE);
                    commentVertIndicator.setVisibility(View.VISIBLE);
                    commentsExpanded = true;
                }
            }
        });
    }

    /**
     * Uses the same guard order as loadPanicDetails: network first, then device compatibility.
     * Either failure dismisses any shared progress dialog and shows a message, and no request is
     * sent.
     */
    private void acknowledgePanic() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                // panicId and token are passed into the task at this point, so the values at click
                // time are the ones sent.
                new AcknowledgePanicIncidentTask(acknowledgeAction, token, panicId).execute();
                CommonUtilities.pendingLogout = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            String errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
        }
    }

    /**
     * Both the first load and the reload after a successful acknowledgement come through here.
     */
    private void loadPanicDetails() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                // The task appends to these lists, so fresh lists are created first, leaving the
                // bound adapters on the old ones. Without this, the reload after an
                // acknowledgement would duplicate every entry.
                emergencyContacts = new ArrayList<>();
                managementTeamContacts = new ArrayList<>();
                guardHouseContacts = new ArrayList<>();
                commentItems = new ArrayList<>();
                attachmentItems = new ArrayList<>();
                imageBitmaps = new ArrayList<>();
                imageUrls = new ArrayList<>();

                // pendingLogout is reset right after the task starts, on the main thread, before
                // the request has finished.
                new GetPanicEventDetailTask(detailAction, token, panicId).execute();
                CommonUtilities.pendingLogout = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            String errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
        }
    }

    /**
     * Runs the detail request off the main thread. doInBackground writes the parsed results into
     * the fragment's fields and lists. onPostExecute runs on the main thread and reads them back
     * into the views.
     */
    private class GetPanicEventDetailTask extends AsyncTask<Void, Void, Void> {

        WebService w = new WebService();

        /**
         * The constructor stores the action, token and panic id in s, t and i, which
         * doInBackground sends.
         */
        private final String s, t, i;

        GetPanicEventDetailTask(String action, String token, String panicId) {
            s = action;
            t = token;
            i = panicId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
            // setContentView comes after show because ProgressDialog builds its own layout when
            // first shown, which would replace a view set earlier.
            loadingDialog.setCancelable(false);
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            loadingDialog.show();
            loadingDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams.put("sAction", s);
            requestParams.put("sToken", t);
            requestParams.put("iPanicId", i);

            // success uses Boolean.parseBoolean on the string form of the "success" value. "true"
            // in any letter case gives true, and any other text gives false.
            response = w.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // Holds for the detail load, because loadPanicDetails passes the detailAction
                    // field itself as s.
                    if (s == detailAction) {
                        panicEventData = new JSONArray(response.get("data").toString());

                        // Each array element overwrites the single-value fields, so with several
                        // elements the last one's sender and panic details are shown. Images,
                        // contacts and comments accumulate across all of them.
                        for (int j = 0; j < panicEventData.length(); j++) {
                            JSONObject object = panicEventData.getJSONObject(j);

                            JSONObject senderDetail = object.getJSONObject("SenderDetail");
                            senderName = senderDetail.getString("name");
                            senderGender = senderDetail.getString("gender");
                            senderPhotoUrl = senderDetail.getString("photo");
                            senderMobile = senderDetail.getString("mobile");
                            senderUnit = senderDetail.getString("unit");
                            unitLatitude = senderDetail.getString("unitLatitude");
                            unitLongitude = senderDetail.getString("unitLongitude");

                            JSONObject panicDetail = object.getJSONObject("PanicDetail");
                            panicType = panicDetail.getString("type");
                            coverage = panicDetail.getString("coverage");
                            location = panicDetail.getString("location");
                            latitude = panicDetail.getString("latitude");
                            longitude = panicDetail.getString("longitude");
                            panicStart = panicDetail.getString("panicStart");
                            panicEnd = panicDetail.getString("panicEnd");
                            acknowledged = panicDetail.getString("acknowledged");
                            acknowledgedType = panicDetail.getString("acknowledgedType");
                            acknowledgedTime = panicDetail.getString("acknowledgedTime");
                            photo1 = panicDetail.getString("photo1");
                            photo2 = panicDetail.getString("photo2");
                            photo3 = panicDetail.getString("photo3");
                            photo4 = panicDetail.getString("photo4");

                            // The order of these calls sets the pager order, and empty URLs are
                            // skipped. For example, an empty photo1 and a set photo2 make photo2
                            // the first page.
                            addImage(photo1);
                            addImage(photo2);
                            addImage(photo3);
                            addImage(photo4);

                            // The value is read as a string first. The text "null", which
                            // getString returns for a JSON null, means no contacts. Any other
                            // value is parsed again as an array.
                            contactsJson = object.getString("Contacts");
                            if (!contactsJson.equalsIgnoreCase("null")) {
                                JSONArray contactsDetail = new JSONArray(object.get("Contacts").toString());

                                for (int x = 0; x < contactsDetail.length(); x++) {
                                    JSONObject contactsObject = contactsDetail.getJSONObject(x);
                                    // The group's type, taken once per group, decides which list
                                    // each of its contacts joins.
                                    contactType = contactsObject.getString("type");
                                    contactListJson = contactsObject.getString("contacts");

                                    if (!contactListJson.equalsIgnoreCase("null")) {
                                        JSONArray contactArray = new JSONArray(contactsObject.get("contacts").toString());

                                        for (int y = 0; y < contactArray.length(); y++) {
                                            JSONObject contactObject = contactArray.getJSONObject(y);

                                            contactName = contactObject.getString("name");
                                            contactGender = contactObject.getString("gender");
                                            contactPhoto = contactObject.getString("photo");
                                            contactMobile = contactObject.getString("mobile");

                                            HashMap<String, Object> item = new HashMap<>();
                                            item.put("name", contactName);
                                            item.put("gender", contactGender);
                                            item.put("photo", contactPhoto);
                                            item.put("mobile", contactMobile);

                                            // RESIDENT goes to emergency contacts, ADMIN to the
                                            // management team and GUARD to the guard house,
                                            // matched ignoring case. Contacts of any other type
                                            // are parsed and then dropped.
                                            if (contactType.equalsIgnoreCase("RESIDENT")) {
                                                emergencyContacts.add(item);

                                            } else if (contactType.equalsIgnoreCase("ADMIN")) {
                                                managementTeamContacts.add(item);

                                            } else if (contactType.equalsIgnoreCase("GUARD")) {
                                                guardHouseContacts.add(item);
                                            }
                                        }
                                    }
                                }

                                Log.d("PanicEventDetailsNewFragment", "Emergency contact list: " + emergencyContacts);
                                Log.d("PanicEventDetailsNewFragment", "Management team list: " + managementTeamContacts);
                                Log.d("PanicEventDetailsNewFragment", "Guard house list: " + guardHouseContacts);
                            }

                            // Comments follow the same pattern as contacts: the text "null" means
                            // there are none.
                            commentsJson = object.getString("Comments");
                                if (!commentsJson.equalsIgnoreCase("null")) {
                                    JSONArray commentsDetail = new JSONArray(object.get("Comments").toString());

                                    for (int k = 0; k < commentsDetail.length(); k++) {
                                        JSONObject commentObject = commentsDetail.getJSONObject(k);

                                        commenterName = commentObject.getString("commenterName");
                                        commenterGender = commentObject.getString("commenterGender");
                                        commenterPhoto = commentObject.getString("commenterPhoto");
                                        commentText = commentObject.getString("comment");
                                        commentDate = commentObject.getString("commentDate");
                                        attachmentsJson = commentObject.getString("attachment");

                                        // A fresh list is made for every comment, so each comment
                                        // map keeps its own attachment list. Clearing and reusing
                                        // one list would make every comment show the last
                                        // comment's attachments.
                                        attachmentItems = new ArrayList<>();
                                        if (!attachmentsJson.equalsIgnoreCase("null")) {
                                            JSONArray attachmentArray = new JSONArray(commentObject.get("attachment").toString());

                                            for (int l = 0; l < attachmentArray.length(); l++) {
                                                JSONObject attachmentObject = attachmentArray.getJSONObject(l);

                                                attachmentName = attachmentObject.getString("attachmentName");
                                                attachmentType = attachmentObject.getString("attachmentType");
                                                attachmentFile = attachmentObject.getString("attachmentFile");

                                                HashMap<String, Object> contents = new HashMap<>();
                                                contents.put("attachmentName", attachmentName);
                                                contents.put("attachmentType", attachmentType);
                                                contents.put("attachmentFile", attachmentFile);

                                                attachmentItems.add(contents);
                                            }
                                        }

                                        Log.d("PanicEventDetailsNewFragment", "Attachment list: " + attachmentItems);

                                        HashMap<String, Object> contents = new HashMap<>();
                                        contents.put("commenterName", commenterName);
                                        contents.put("commenterGender", commenterGender);
                                        contents.put("commenterPhoto", commenterPhoto);
                                        contents.put("comment", commentText);
                                        contents.put("commentDate", commentDate);

                                        // hasAttachment is "Y" whenever the attachment value is
                                        // not the text "null". A present but empty array still
                                        // gives "Y", with an empty list.
                                        if (attachmentsJson.equalsIgnoreCase("null")) {
                                            contents.put("hasAttachment", "N");

                                        } else {
                                            contents.put("hasAttachment", "Y");
                                            contents.put("attachments", attachmentItems);
                                        }

                                        commentItems.add(contents);
                                    }
                                }

                                Log.d("PanicEventDetailsNewFragment", "Comment list: " + commentItems);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("PanicEventDetailsNewFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("PanicEventDetailsNewFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * The loading dialog is dismissed whatever the result. When success is false, nothing else
         * on screen changes and errorMessage is not shown.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();

            Log.d("PanicEventDetailsNewFragment", "status: " + success);

            if (success) {
                try {
                    // The sender photo loads asynchronously into senderPhoto, with gender and the
                    // progress bar passed along to DownloadProfilePhoto.
                    new DownloadProfilePhoto(senderPhotoUrl, senderGender, senderPhotoProgress, senderPhoto).execute();
                    senderLayout.setVisibility(View.VISIBLE);
                    socialMediaLayout.setVisibility(View.VISIBLE);
                    emergencyTypeText.setText(CommonUtilities.capitalize(panicType));

                    // The button is disabled and dimmed when the number is empty or is the text
                    // "null" that getString returns for a JSON null.
                    if (senderMobile.equalsIgnoreCase("null") || senderMobile.isEmpty()) {
                        callButton.setEnabled(false);
                        callButton.setAlpha(0.5f);
                    } else {
                        callButton.setAlpha(1f);
                        callButton.setEnabled(true);
                    }

                    senderNameText.setText(senderName);

                    // Only SECGUARD and SECGUARDHS users see the acknowledge row, and only while
                    // acknowledged is "N". For them, any value other than "N" or "Y" leaves the
                    // row as it already was.
                    if (userType.equalsIgnoreCase("SECGUARD") || userType.equalsIgnoreCase("SECGUARDHS")) {
                        if (acknowledged.equalsIgnoreCase("N")) {
                            acknowledgeLayout.setVisibility(View.VISIBLE);
                        } else if (acknowledged.equalsIgnoreCase("Y")) {
                            acknowledgeLayout.setVisibility(View.GONE);
                        }
                    } else {
                        acknowledgeLayout.setVisibility(View.GONE);
                    }

                    // An empty location shows "-". The locate icon becomes INVISIBLE rather than
                    // GONE, so the row keeps its layout, and the row stops responding to taps.
                    if (location.isEmpty()) {
                        currentLocationText.setText("-");
                        locateCurrentLocationIcon.setVisibility(View.INVISIBLE);
                        currentLocationLayout.setClickable(false);
                    } else {
                        currentLocationText.setText(location);
                        locateCurrentLocationIcon.setVisibility(View.VISIBLE);
                        currentLocationLayout.setClickable(true);
                    }

                    // Only "OUTSIDE", in any letter case, shows the coverage label. Other values
                    // leave it as the layout set it.
                    if (coverage.equalsIgnoreCase("OUTSIDE")) {
                        coverageText.setVisibility(View.VISIBLE);
                    }
                    residentAddressText.setText(senderUnit);

                    // Server times carry seconds, for example "10:00:00 AM" before the date, while
                    // the output drops them and uses a space-separated date. Locale.ENGLISH keeps
                    // month names and the AM/PM marker parseable whatever the device language.
                    SimpleDateFormat sdfDateInput = new SimpleDateFormat("hh:mm:ss a, dd-MMM-yyyy", Locale.ENGLISH);
                    SimpleDateFormat sdfDateOutput = new SimpleDateFormat("hh:mm a, dd MMM yyyy", Locale.ENGLISH);
                    Date dateInput = new Date();
                    Date overallInput = new Date();
                    Date endPanicResponseInput = new Date();
                    String panicOnTime = "", overallPanicTime = "", responseTime = "";
                    long overallPanicDuration = 0, responseTimeDuration = 0;

                    // A time that fails to parse leaves itself and the values after it empty
                    try {
                        dateInput = sdfDateInput.parse(panicStart);
                        panicOnTime = sdfDateOutput.format(dateInput);

                        if (!panicEnd.isEmpty()) {
                            overallInput = sdfDateInput.parse(panicEnd);
                            overallPanicTime = sdfDateOutput.format(overallInput);

                            // The duration is in whole seconds between start and end. For example,
                            // a start at 10:00:00 and an end at 10:01:30 on the same day give
                            // 90000 ms, which becomes 90 and displays as "(90s)".
                            long diff = overallInput.getTime() - dateInput.getTime();
                            overallPanicDuration = TimeUnit.MILLISECONDS.toSeconds(diff);
                        }

                        if (acknowledged.equalsIgnoreCase("Y")) {
                            endPanicResponseInput = sdfDateInput.parse(acknowledgedTime);
                            String acknowledgedOutput = sdfDateOutput.format(endPanicResponseInput);

                            // The response time counts from the panic start, not from its end. An
                            // acknowledgement 45 seconds after the start gives 45000 ms and
                            // displays "(45s)".
                            long difference = endPanicResponseInput.getTime() - dateInput.getTime();
                            responseTimeDuration = TimeUnit.MILLISECONDS.toSeconds(difference);

                            // The marker is upper-cased, with only the first style found replaced.
                            // Output that already has no lower-case marker is used unchanged.
                            if (acknowledgedOutput.contains("am")) {
                                responseTime = acknowledgedOutput.replace("am", "AM");
                            } else if (acknowledgedOutput.contains("pm")) {
                                responseTime = acknowledgedOutput.replace("pm", "PM");
                            } else {
                                responseTime = acknowledgedOutput;
                            }
                        }

                        if (panicOnTime.contains("am")) {
                            panicOnTime = panicOnTime.replace("am", "AM");
                        } else if (panicOnTime.contains("pm")) {
                            panicOnTime = panicOnTime.replace("pm", "PM");
                        }
                        if (overallPanicTime.contains("am")) {
                            overallPanicTime = overallPanicTime.replace("am", "AM");
                        } else if (overallPanicTime.contains("pm")) {
                            overallPanicTime = overallPanicTime.replace("pm", "PM");
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    panicButtonOnText.setText(panicOnTime);

                    // With no end time the off row shows "-". Any parsed end time is shown with
                    // its duration in seconds.
                    if (!panicEnd.isEmpty()) {
                        panicButtonOffText.setText(overallPanicTime + " (" + String.valueOf(overallPanicDuration) + "s)");
                    } else {
                        panicButtonOffText.setText("-");
                    }

                    // An acknowledged event shows the icon for its channel, and an unknown channel
                    // keeps the current icon. An unacknowledged one shows the hardware icon and
                    // "-".
                    if (acknowledged.equalsIgnoreCase("Y")) {
                        if (acknowledgedType.equalsIgnoreCase("MOBILE")) {
                            responseTypeIcon.setImageResource(R.drawable.icn_response_mobile);

                        } else if (acknowledgedType.equalsIgnoreCase("WEB")) {
                            responseTypeIcon.setImageResource(R.drawable.icn_response_web);

                        } else if (acknowledgedType.equalsIgnoreCase("HARDWARE")) {
                            responseTypeIcon.setImageResource(R.drawable.icn_response_hardware);
                        }

                        responseTimeText.setText(responseTime + " (" + String.valueOf(responseTimeDuration) + "s)");

                    } else if (acknowledged.equalsIgnoreCase("N")) {
                        responseTypeIcon.setImageResource(R.drawable.icn_response_hardware);
                        responseTimeText.setText("-");
                    }

                    // This branch also decides socialMediaLayout, which was made visible above.
                    // With no emergency contacts it is hidden again, along with the section.
                    if (emergencyContacts.size() > 0) {
                        socialMediaLayout.setVisibility(View.VISIBLE);
                        emergencyContactTitleLayout.setVisibility(View.VISIBLE);
                        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
                        emergencyContactList.setLayoutManager(layoutManager);
                        emergencyContactAdapter = new ContactAdapter(emergencyContacts);

                        // The new adapter has no observers yet, so this notify changes nothing.
                        // setAdapter on the next line is what makes the list draw.
                        emergencyContactAdapter.notifyDataSetChanged();
                        emergencyContactList.setAdapter(emergencyContactAdapter);

                    } else {
                        socialMediaLayout.setVisibility(View.GONE);
                        emergencyContactTitleLayout.setVisibility(View.GONE);
                        emergencyContactContentsLayout.setVisibility(View.GONE);
                    }

                    if (managementTeamContacts.size() > 0) {
                        managementTeamTitleLayout.setVisibility(View.VISIBLE);
                        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
                        managementTeamList.setLayoutManager(layoutManager);
                        managementTeamAdapter = new ContactAdapter(managementTeamContacts);

                        managementTeamAdapter.notifyDataSetChanged();
                        managementTeamList.setAdapter(managementTeamAdapter);

                    } else {
                        managementTeamTitleLayout.setVisibility(View.GONE);
                        managementTeamContentsLayout.setVisibility(View.GONE);
                    }

                    if (guardHouseContacts.size() > 0) {
                        guardHouseTitleLayout.setVisibility(View.VISIBLE);
                        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
                        guardHouseList.setLayoutManager(layoutManager);
                        guardHouseAdapter = new ContactAdapter(guardHouseContacts);

                        guardHouseAdapter.notifyDataSetChanged();
                        guardHouseList.setAdapter(guardHouseAdapter);

                    } else {
                        guardHouseTitleLayout.setVisibility(View.GONE);
                        guardHouseContentsLayout.setVisibility(View.GONE);
                    }

                    // setOffscreenPageLimit equals the image count, which keeps every page
                    // instantiated once created. Each reload adds another page listener, but they
                    // all write the same count text.
                    if (imageBitmaps.size() > 0) {
                        imagesProgress.setVisibility(View.GONE);
                        imagesPager.setVisibility(View.VISIBLE);
                        pageCountText.setVisibility(View.VISIBLE);
                        noImagesLayout.setVisibility(View.GONE);

                        imageAdapter = new ImageAdapter(getActivity(), imageBitmaps);
                        imagesPager.setAdapter(imageAdapter);
                        imagesPager.addOnPageChangeListener(pageChangeListener);
                        imagesPager.setOffscreenPageLimit(imageBitmaps.size());
                        imageAdapter.notifyDataSetChanged();

                        // The pager starts on its first page, so the count begins at 1. The
                        // listener keeps it current after that.
                        pageCountText.setText("1/" + imageBitmaps.size());

                    } else {
                        imagesProgress.setVisibility(View.GONE);
                        imagesPager.setVisibility(View.GONE);
                        pageCountText.setVisibility(View.GONE);
                        noImagesLayout.setVisibility(View.VISIBLE);
                    }

                    // The preview list binds commentItems directly. The full list opens from
                    // viewAllCommentsText with only the panic id.
                    if (commentItems.size() > 0) {
                        commentList.setVisibility(View.VISIBLE);
                        viewAllCommentsText.setVisibility(View.VISIBLE);
                        noCommentLayout.setVisibility(View.GONE);

                        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
                        commentList.setLayoutManager(layoutManager);
                        commentAdapter = new CommentAdapter(commentItems);

                        commentAdapter.notifyDataSetChanged();
                        commentList.setAdapter(commentAdapter);

                    } else {
                        commentList.setVisibility(View.GONE);
                        viewAllCommentsText.setVisibility(View.GONE);
                        noCommentLayout.setVisibility(View.VISIBLE);

                        // The leave-comment button is only set in the no-comments branch, and only
                        // for STAFF or OWNER users. In every other case it keeps the visibility
                        // the layout gave it.
                        if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                            if (leaveCommentEnabled) {
                                leaveCommentButton.setVisibility(View.VISIBLE);

                            } else {
                                leaveCommentButton.setVisibility(View.GONE);
                            }
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends acknowledgeAction for the current panic through the same shared requestParams. It
     * parses nothing from the reply except success.
     */
    private class AcknowledgePanicIncidentTask extends AsyncTask<Void, Void, Void> {

        WebService w = new WebService();

        private final String s, t, i;

        AcknowledgePanicIncidentTask(String action, String token, String panicId) {
            s = action;
            t = token;
            i = panicId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.setCancelable(false);
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            loadingDialog.show();
            loadingDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams.put("sAction", s);
            requestParams.put("sToken", t);
            requestParams.put("iPanicId", i);

            response = w.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            if (!success) {
                Log.e("PanicEventDetailsNewFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();

            Log.d("PanicEventDetailsNewFragment", "status: " + success);

            // On success the whole detail is fetched again. Once the server reports "Y", that
            // reload hides the acknowledge row and fills in the response time.
            if (success) {
                loadPanicDetails();

            } else {
                showErrorDialog("ACK");
            }
        }
    }

    /**
     * Called only from the detail task's background thread, because loadImageSync blocks. Empty
     * URLs are skipped. Whatever loadImageSync returns is stored with the URL, so the two lists
     * stay index-aligned.
     */
    private void addImage(String imageUrl) {
        bitmap = null;
        if (!imageUrl.isEmpty()) {
            bitmap = imageDecoder.loadImageSync(imageUrl);

            HashMap<String, Object> imageContents = new HashMap<>();
            imageContents.put("image", bitmap);
            imageBitmaps.add(imageContents);

            HashMap<String, Object> imageUrlContents = new HashMap<>();
            imageUrlContents.put("image", imageUrl);
            imageUrls.add(imageUrlContents);
        }
    }

    /**
     * A pager adapter over imageBitmaps. Each page inflates the shared image-or-video layout,
     * shows only the image part and opens the full viewer on tap.
     */
    public class ImageAdapter extends PagerAdapter {

        private Context context;

        private LayoutInflater inflater;

        private ArrayList<HashMap<String, Object>> images;

        public ImageAdapter(Context context, ArrayList<HashMap<String, Object>> images) {
            this.context = context;
            this.images = images;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough here.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page is inflated with no parent and then added to the container below. The
            // inflater field is replaced on every call.
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.view_pager_image_video, null);

            RelativeLayout attachFrame = view.findViewById(R.id.rl_attach);
            ImageView image = view.findViewById(R.id.img_attach);
            VideoView video = view.findViewById(R.id.vv_attach);
            LinearLayout videoOverlay = view.findViewById(R.id.ll_video_overlay);
            ProgressBar progressBar = view.findViewById(R.id.pBar);
            LinearLayout unsupportLayout = view.findViewById(R.id.ll_unsupport_file);

            Log.d("PanicEventDetailsNewFragment", "image: " + images.size() + " " + images);
            Bitmap bitmap = (Bitmap) images.get(position).get("image");

            image.setVisibility(View.VISIBLE);
            video.setVisibility(View.GONE);
            videoOverlay.setVisibility(View.GONE);
            unsupportLayout.setVisibility(View.GONE);
            image.setImageBitmap(bitmap);
            progressBar.setVisibility(View.GONE);

            setImageClickListeners(image, position, attachFrame);

            // ViewPager needs the view added to the container here. destroyItem removes the same
            // view when the page leaves the offscreen range.
            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Updates the page counter on every page change. Positions are zero-based, so position 2 of 4
     * images shows "3/4".
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int value) {

        }

        @Override
        public void onPageSelected(int position) {
            int currentImage = position + 1;

            pageCountText.setText(currentImage + "/" + imageBitmaps.size());
        }
    };

    /**
     * Both the page frame and the image open the viewer at the captured position. Taps on the
     * image go to the image's own listener, and taps elsewhere in the frame go to the frame's.
     */
    private void setImageClickListeners(View view, final int position, RelativeLayout rl1) {
        rl1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImageViewer(position);
            }
        });

        final ImageView image = (ImageView) view;
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImageViewer(position);
            }
        });
    }

    /**
     * Passes the whole URL list and the index. Because imageUrls is built alongside imageBitmaps,
     * the index points to the same photo as the tapped page.
     */
    public void openImageViewer(int position) {
        Intent intent = new Intent(getActivity(), ViewImageViewPagerActivity.class);
        intent.putExtra("images", imageUrls);
        intent.putExtra("image_position", position);
        getActivity().startActivity(intent);
    }

    /**
     * Used for image and video attachments of comments. formatType tells the viewer "image" or
     * "video", beside the file URL, extension and name.
     */
    public void openMediaViewer(String file, String type, String name, String formatType) {
        Intent intent = new Intent(getActivity(), ViewImageVideoActivity.class);
        intent.putExtra("attachmentFile", file);
        intent.putExtra("attachmentType", type);
        intent.putExtra("attachmentName", name);
        intent.putExtra("formatType", formatType);
        getActivity().startActivity(intent);
    }

    /**
     * Keeps a reference to the list it was given. loadPanicDetails swaps the fragment's fields to
     * new lists, so a bound adapter keeps its old list until onPostExecute creates a replacement.
     */
    public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ViewHolder> {

        private ArrayList<HashMap<String, Object>> contacts = new ArrayList<>();

        public ContactAdapter(ArrayList<HashMap<String, Object>> items) {
            contacts = items;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            HashMap<String, Object> data = contacts.get(position);
            Log.d("PanicEventDetailsNewFragment", "data " + position + ": " + data.toString());

            final String name = (String) data.get("name");
            final String gender = (String) data.get("gender");
            final String photo = (String) data.get("photo");
            final String mobile = (String) data.get("mobile");

            holder.nameText.setText(name);
            // A download starts on every bind, including when recycled rows are reused while
            // scrolling.
            new DownloadProfilePhoto(photo, gender, holder.photoProgress, holder.photo).execute();

            if (mobile.equalsIgnoreCase("null") || mobile.isEmpty()) {
                holder.callIcon.setEnabled(false);
                holder.callIcon.setAlpha(0.5f);
            } else {
                holder.callIcon.setAlpha(1f);
                holder.callIcon.setEnabled(true);
            }

            // The listener is set again on every bind, so a recycled row always dials the number
            // of the contact it is showing now.
            holder.callIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callNumber = mobile;
                    checkCallPermissionAndDial(mobile);
                }
            });
        }

        @Override
        public ContactAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_single_contact_call, parent, false);

            return new ViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            ProgressBar photoProgress;

            CircleImageView photo;

            TextView nameText;

            ImageView callIcon;

            public ViewHolder(View view) {
                super(view);
                photoProgress = view.findViewById(R.id.pb_contact_photo);
                photo = view.findViewById(R.id.iv_contact_photo);
                nameText = view.findViewById(R.id.tv_contact_name);
                callIcon = view.findViewById(R.id.iv_contact_call);
            }
        }
    }

    /**
     * Binds each comment's author, photo, reformatted date and text. When the comment has
     * attachments, it nests an attachment grid inside the row.
     */
    public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {

        private ArrayList<HashMap<String, Object>> comments = new ArrayList<>();

        public CommentAdapter(ArrayList<HashMap<String, Object>> items) {
            comments = items;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            HashMap<String, Object> data = comments.get(position);
            Log.d("PanicEventDetailsNewFragment", "data " + position + ": " + data.toString());

            final String name = (String) data.get("commenterName");
            final String gender = (String) data.get("commenterGender");
            final String photo = (String) data.get("commenterPhoto");
            final String comment = (String) data.get("comment");
            final String datetime = (String) data.get("commentDate");
            final String hasAttachment = (String) data.get("hasAttachment");

            holder.nameText.setText(name);
            new DownloadProfilePhoto(photo, gender, holder.photoProgress, holder.photo).execute();

            // Comment dates come with the date first and a named month. They are shown with a
            // numeric month, so "Mar" becomes "03". If parsing fails, the date text is empty.
            SimpleDateFormat sdfDateInput = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
            SimpleDateFormat sdfDateOutput = new SimpleDateFormat("dd/MM/yyyy, hh:mm a", Locale.ENGLISH);
            Date dateInput = new Date();
            String date = "";

            try {
                dateInput = sdfDateInput.parse(datetime);

                date = sdfDateOutput.format(dateInput);

                if (date.contains("am")) {
                    date = date.replace("am", "AM");
                } else if (date.contains("pm")) {
                    date = date.replace("pm", "PM");
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }

            holder.dateTimeText.setText(date);
            // The comment text goes through CommonUtilities.encodeSecureValue before display.
            holder.commentText.setText(CommonUtilities.encodeSecureValue(comment));

            // Attachments get a five-column grid with a new adapter on each bind. "N" hides the
            // grid. Any other value leaves whatever visibility the recycled row had.
            if (hasAttachment.equalsIgnoreCase("Y")) {
                ArrayList<HashMap<String, Object>> attachments = (ArrayList<HashMap<String, Object>>) data.get("attachments");
                holder.attachmentList.setVisibility(View.VISIBLE);
                holder.attachmentList.setNestedScrollingEnabled(false);
                gridLayoutManager = new GridLayoutManager(getActivity(), 5);
                holder.attachmentList.setLayoutManager(gridLayoutManager);
                attachmentAdapter = new AttachmentAdapter(attachments);

                attachmentAdapter.notifyDataSetChanged();
                holder.attachmentList.setAdapter(attachmentAdapter);

            } else if (hasAttachment.equalsIgnoreCase("N")) {
                holder.attachmentList.setVisibility(View.GONE);
            }
        }

        @Override
        public CommentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_single_panic_event_comment, parent, false);

            return new ViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            ProgressBar photoProgress;

            CircleImageView photo;

            TextView nameText, commentText, dateTimeText;

            RecyclerView attachmentList;

            public ViewHolder(View view) {
                super(view);
                photoProgress = view.findViewById(R.id.pb_commenter_photo);
                photo = view.findViewById(R.id.iv_commenter_photo);
                nameText = view.findViewById(R.id.tv_commenter_name);
                commentText = view.findViewById(R.id.tv_comment);
                dateTimeText = view.findViewById(R.id.tv_comment_datetime);
                attachmentList = view.findViewById(R.id.rv_attachment);
            }
        }
    }

    /**
     * Picks an icon from the file extension and, on tap, sorts the file into the same groups to
     * decide between downloading and opening a viewer.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {

        private ArrayList<HashMap<String, Object>> attachments = new ArrayList<>();

        public AttachmentAdapter(ArrayList<HashMap<String, Object>> items) {
            attachments = items;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            HashMap<String, Object> data = attachments.get(position);
            Log.d("PanicEventDetailsNewFragment", "data " + position + ": " + data.toString());

            final String file = (String) data.get("attachmentFile");
            final String name = (String) data.get("attachmentName");
            final String type = (String) data.get("attachmentType");

            // Extensions are matched ignoring case, and anything not listed gets the generic icon.
            if (type.equalsIgnoreCase("doc") || type.equalsIgnoreCase("docx")) {
                holder.icon.setImageResource(R.drawable.resources_doc);

            } else if (type.equalsIgnoreCase("xls") || type.equalsIgnoreCase("xlsx")) {
                holder.icon.setImageResource(R.drawable.resources_excel);

            } else if (type.equalsIgnoreCase("ppt") || type.equalsIgnoreCase("pptx")) {
                holder.icon.setImageResource(R.drawable.resources_ppt);

            } else if (type.equalsIgnoreCase("pdf")) {
                holder.icon.setImageResource(R.drawable.resources_pdf);

            } else if (type.equalsIgnoreCase("txt")) {
                holder.icon.setImageResource(R.drawable.resources_txt);

            } else if (type.equalsIgnoreCase("png") || type.equalsIgnoreCase("jpg")) {
                holder.icon.setImageResource(R.drawable.resources_image);

            } else if (type.equalsIgnoreCase("avi") || type.equalsIgnoreCase("flv") || type.equalsIgnoreCase("wmv") || type.equalsIgnoreCase("mov") || type.equalsIgnoreCase("mp4")) {
                holder.icon.setImageResource(R.drawable.resources_video);

            } else {
                holder.icon.setImageResource(R.drawable.resources_other);
            }

            holder.fileNameText.setText(name);

            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Documents and unknown types are downloaded, while images and videos open in
                    // the viewer straight from the URL. The pending fields are set after
                    // downloadWithPermission returns, but the permission callbacks run later, when
                    // they already hold this attachment.
                    if (type.equalsIgnoreCase("doc") || type.equalsIgnoreCase("docx") || type.equalsIgnoreCase("xls") || type.equalsIgnoreCase("xlsx") ||
                            type.equalsIgnoreCase("ppt") || type.equalsIgnoreCase("pptx") || type.equalsIgnoreCase("pdf") || type.equalsIgnoreCase("txt")) {
                        downloadWithPermission(file, type, name);
                        pendingDownloadUrl = file;
                        pendingFileType = type;
                        pendingFileName = name;

                    } else if (type.equalsIgnoreCase("png") || type.equalsIgnoreCase("jpg")) {
                        openMediaViewer(file, type, name, "image");

                    } else if (type.equalsIgnoreCase("avi") || type.equalsIgnoreCase("flv") || type.equalsIgnoreCase("wmv") || type.equalsIgnoreCase("mov") || type.equalsIgnoreCase("mp4")) {
                        openMediaViewer(file, type, name, "video");

                    } else {
                        downloadWithPermission(file, type, name);
                        pendingDownloadUrl = file;
                        pendingFileType = type;
                        pendingFileName = name;
                    }
                }
            });
        }

        @Override
        public AttachmentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_invoice_details_attachment, parent, false);

            return new ViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return attachments.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layout;

            ImageView icon;

            TextView fileNameText;

            public ViewHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.ll_attachment);
                icon = view.findViewById(R.id.iv_photo);
                fileNameText = view.findViewById(R.id.tv_file_name);
            }
        }
    }

    /**
     * Dials only when CALL_PHONE and READ_PHONE_STATE are both granted. Otherwise it shows a
     * rationale dialog, sends the user to app settings, or requests the permissions directly, then
     * marks the permission as asked before.
     */
    public void checkCallPermissionAndDial(String number) {
        final Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));

        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            // A chooser is used so the user can pick the calling app. The titled string is shown
            // if the chooser has to explain that no app can handle it.
            startActivity(Intent.createChooser(callIntent, getActivity().getResources().getString(R.string.txt_action_no_app)));
            CommonUtilities.externalActivityLaunched = true;

        } else {
            // The rationale dialog appears when the system says an explanation is due for either
            // permission. ALLOW requests both under code 100.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);

                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow HomeGuard make call and get contacts."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(permissions, 100);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });

                builder.show();

            } else {
                // No rationale plus a request already recorded is treated as a permanent denial.
                // The dialog offers the settings screen under code 101, and onActivityResult dials
                // if permission is granted on return.
                if (permissionPrefs.getBoolean(permissions[0], false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);

                    builder.setCustomTitle(title);
                    builder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow HomeGuard make call and get contacts.<br/><br/>To enable this, click App Settings below and activate Phone under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Phone", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                        }
                    });

                    builder.show();

                } else {
                    requestPermissions(permissions, 100);
                }
            }

            // The asked-before flag is written after every non-granted path, so the next attempt
            // without a rationale takes the settings route.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    /**
     * Mirrors the calling flow for WRITE_EXTERNAL_STORAGE, using code 102 for the runtime request
     * and 103 for the settings screen. The download resumes from the pending fields.
     */
    public void downloadWithPermission(String file, String type, String name) {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            downloadFile(file, type, name);
            CommonUtilities.externalActivityLaunched = true;

        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);

                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets HomeGuard storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });

                builder.show();

            } else {
                if (permissionPrefs.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);

                    builder.setCustomTitle(title);
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets HomeGuard storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            startActivityForResult(intent, 103);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });

                    builder.show();

                } else {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                }
            }

            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.commit();
        }
    }

    /**
     * Settings returns no useful result code, so the permission is checked directly. Code 103
     * resumes the pending download. Code 101 checks only CALL_PHONE and then dials callNumber.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 103) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                downloadFile(pendingDownloadUrl, pendingFileType, pendingFileName);
            }

        } else if (requestCode == 101) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                dialNumber(callNumber);
            }
        }
    }

    /**
     * Handles runtime results for calling under 100 and storage under 102. Each either resumes the
     * saved action or explains the denial.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 100: {
                // grantedAll starts false when the results are empty, which happens when the
                // request is interrupted, so no call is placed. Otherwise one denial among the two
                // results clears it.
                boolean grantedAll = grantResults.length > 0;

                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        grantedAll = false;
                        break;
                    }
                }

                if (grantedAll) {
                    dialNumber(callNumber);

                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        TextView title = new TextView(getActivity());
                        title.setText(getResources().getString(R.string.txt_allow_ipjh_access_contacts));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60, 50, 0, 0);

                        builder.setCustomTitle(title);
                        builder.setMessage("Allow HomeGuard make call and get contacts.");
                        builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // The retry asks only for CALL_PHONE, yet a later dial through
                                // checkCallPermissionAndDial still needs READ_PHONE_STATE too.
                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);
                            }
                        });
                        builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                            }
                        });

                        builder.show();

                    } else {
                        Toast toast = Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
            break;

            case 102: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadFile(pendingDownloadUrl, pendingFileType, pendingFileName);

                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        TextView title = new TextView(getActivity());
                        title.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60, 50, 0, 0);

                        builder.setCustomTitle(title);
                        builder.setMessage("This lets HomeGuard store and access information like photos on your phone and its SD card.");
                        builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                            }
                        });
                        builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                            }
                        });

                        builder.show();

                    } else {
                        Toast toast = Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            break;
        }
    }

    /**
     * Dials without checking permissions, so it is reached only from results where the grant has
     * just been confirmed.
     */
    private void dialNumber(String number) {
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        startActivity(Intent.createChooser(callIntent, getActivity().getResources().getString(R.string.txt_action_no_app)));
        CommonUtilities.externalActivityLaunched = true;
    }

    /**
     * Saves into the public Downloads folder under the attachment's name and opens the file when
     * done. A file already present under that name is opened as it is, without downloading again.
     */
    private void downloadFile(final String fileUrl, final String type, final String filename) {
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String destinationPath = downloadsDir.getPath() + File.separator + filename;
        final File destinationFile = new File(destinationPath);

        // The canonical path check refuses names that leave Downloads. For example, "../x.pdf"
        // resolves outside and leads to the file error dialog.
        if (!isInsideFolder(downloadsDir, destinationFile)) {
            Log.e("ERROR", "Invalid file name -> " + filename);
            showErrorDialog("FILE");
            return;
        }

        if (destinationFile.exists()) {
            openFile(destinationFile, type);

        } else {
            try {
                downloadDialog = new ProgressDialog(getActivity());
                downloadDialog.setTitle(getActivity().getResources().getString(R.string.txt_title_downloading));
                downloadDialog.setMessage(getActivity().getResources().getString(R.string.txt_document_downloading));
                downloadDialog.setIndeterminate(false);
                downloadDialog.setMax(100);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setCancelable(false);
                downloadDialog.show();
                downloadDialog.setProgress(0);

                // The download is queued with DownloadManager and then polled on this thread. UI
                // changes are posted back to the main thread.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            boolean downloading = true;

                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
                            DownloadManager downloadmanager = (DownloadManager) getActivity().getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
                            // Only spaces are encoded, as %20. Other characters in the URL are
                            // passed through as they are.
                            String url = fileUrl.replace(" ", "%20");
                            Uri uri = Uri.parse(url);
                            DownloadManager.Request request = new DownloadManager.Request(uri);
                            request.setTitle(filename);
                            // The request writes to the same Downloads path as destinationFile, so
                            // openFile finds the finished file there.
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            Long downloadId = downloadmanager.enqueue(request);

                            // Poll the download until it completes, fails or pauses, updating the progress dialog
                            while (downloading) {
                                final DownloadManager.Query q = new DownloadManager.Query();
                                q.setFilterById(downloadId);

                                Cursor cursor = downloadmanager.query(q);
                                cursor.moveToFirst();
                                final int downloadedBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                final int totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                                // On success, failure or pause the loop ends after this pass. The
                                // file is opened from the same path the request wrote to.
                                if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                                    downloading = false;
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            downloadDialog.dismiss();
                                            openFile(destinationFile, type);
                                        }
                                    });
                                } else if (downloadStatus == DownloadManager.STATUS_FAILED || downloadStatus == DownloadManager.STATUS_PAUSED) {
                                    downloading = false;
                                    CommonUtilities.endDownloadWait(getActivity(), downloadDialog, downloadStatus == DownloadManager.STATUS_FAILED);
                                }

                                // The 100L makes the multiplication use long arithmetic. With int,
                                // byte counts above 21474836 would overflow when multiplied by
                                // 100. For example, 512000 of 2048000 bytes gives 25.
                                final int progress = (int) ((downloadedBytes * 100L) / totalBytes);

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadDialog.setProgress(progress);
                                    }
                                });

                                // A new query and cursor are made on each pass, and each cursor is
                                // closed before the next.
                                cursor.close();
                            }

                        } catch (Exception ex) {
                            Log.e("ERROR", "Error -> " + ex.getMessage());
                            // Any exception on this thread dismisses the progress dialog through
                            // the main-thread handler, so the screen is not left blocked.
                            handler.post(new Runnable() {
                                public void run() {
                                    downloadDialog.dismiss();
                                }
                            });
                        }
                    }
                };

                t.start();

            } catch (Exception ex) {
                Log.e("ERROR", "Error -> " + ex.getMessage());
            }
        }
    }

    /**
     * Canonical paths resolve ".." and links before comparing. The trailing separator stops a
     * sibling such as "Downloads2" from matching the prefix "Downloads". An IOException counts as
     * outside.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private void openFile(File file, String type) {
        // The file is shared as a content URI from FileProvider, whose authority string has to
        // match the provider declared for the app.
        Uri uri = FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        switch (type) {
            case "doc":
            case "docx":
                intent.setDataAndType(uri, "application/msword");
                break;
            case "xls":
            case "xlsx":
                intent.setDataAndType(uri, "application/vnd.ms-excel");
                break;
            case "ppt":
            case "pptx":
                intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
                break;
            case "pdf":
                intent.setDataAndType(uri, "application/pdf");
                break;
            case "txt":
                intent.setDataAndType(uri, "text/plain");
                break;
            case "png":
            case "jpg":
                intent.setDataAndType(uri, "image/*");
                break;
            case "mov":
            case "mp4":
                intent.setDataAndType(uri, "video/*");
                break;
            default:
                intent.setDataAndType(uri, "application/*");
                break;
        }

        // Without this flag, the app that receives the view intent could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // When no installed app can open the type, the file error dialog is shown instead of
        // failing.
        try {
            startActivity(intent);

        } catch (ActivityNotFoundException ex) {
            showErrorDialog("FILE");
            Log.e("ERROR", "Error -> " + ex.getMessage());
        }
    }

    /**
     * Shows the shared alert layout with the file-open or acknowledge-failure message. Other error
     * types keep the layout's default text.
     */
    private void showErrorDialog(String errorType) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout layoutRoot = dialogView.findViewById(R.id.layout_root);
        ImageView icon = dialogView.findViewById(R.id.img_icon);
        Button okButton = dialogView.findViewById(R.id.btn_ok);
        TextView messageText = dialogView.findViewById(R.id.tv_msg);

        // The rounded backgrounds are applied only from Lollipop onward. Older versions keep the
        // layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            icon.setImageResource(R.drawable.icon_alert);

            if (errorType.equalsIgnoreCase("FILE")) {
                String errorMessage = getResources().getString(R.string.txt_file_failed_open_msg);
                messageText.setText(errorMessage);

            } else if (errorType.equalsIgnoreCase("ACK")) {
                String errorMessage = getResources().getString(R.string.txt_acknowledge_failed_msg);
                messageText.setText(errorMessage);
            }

        } catch (Exception ex) {
            Log.e("PanicEventDetailsNewFragment", "" + ex.getMessage());
        }

        errorDialog = builder.create();
        // The window background is cleared before showing, so only the custom layout's own
        // background is visible.
        errorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        errorDialog.show();

        // The dialog view already exists, so setting the listener after show still works. OK
        // dismisses the dialog stored in errorDialog.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any posted runnable held in pendingRunnable from the handler when the fragment
        // is destroyed.
        handler.removeCallbacks(pendingRunnable);
    }
}
