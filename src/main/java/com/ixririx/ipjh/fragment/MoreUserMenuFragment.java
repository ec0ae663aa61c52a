/*
 * Builds the "more" menu screen for the current user: a profile header with photo, name and an
 * account-switch button, then titled sections of icon grids whose contents depend on the user's
 * role. onCreate copies session values and calls applyMenuAvailability, which turns the module
 * settings, role permissions and availability maps of CommonUtilities into grey icons and
 * visibility flags. onCreateView then binds the header and calls buildMenuItems, which fills
 * CommonUtilities' shared section collections and inflates one grid per section through
 * addParentMenu and SubMenuAdapter. A tapped item's code reaches openMenuItem, which checks the
 * same rules again and either shows the access-denied dialog or adds the chosen screen over this
 * fragment on the back stack. The language item opens a dialog whose choice updates the app
 * locale, the stored preference and, through updtLanguage, the server, before the session is
 * rewritten and the role's home activity is started.
 */
package com.ixririx.ipjh.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.DrawerNew.NavDrawerItemNew;
import com.ixririx.ipjh.Tab_PageViewer.TabEPollingFragment;
import com.ixririx.ipjh.Tab_PageViewer.TabMyVisitsInfoFragment;
import com.ixririx.ipjh.Tab_PageViewer.TabPaymentFragment;
import com.ixririx.ipjh.Tab_PageViewer.TabResidentEmergencyHistoryFragment;
import com.ixririx.ipjh.Tab_PageViewer.TabResidentSecurityInfoFragment;
import com.ixririx.ipjh.Tab_PageViewer.TabResidentVisitorsFragment;
import com.ixririx.ipjh.Tab_PageViewer.TabSecurityCompanyInfoFragment;
import com.ixririx.ipjh.Tab_PageViewer.TabVisitorFragment;
import com.ixririx.ipjh.activity.ChooseLoginProfileActivityNew;
import com.ixririx.ipjh.fragment.Admin.AdminFacilityBookingFragment;
import com.ixririx.ipjh.fragment.Admin.PollListingFragment;
import com.ixririx.ipjh.fragment.Admin.PreVPInspectionFragment;
import com.ixririx.ipjh.fragment.Admin.UnitBlockStreetListFragment;
import com.ixririx.ipjh.fragment.Admin.VPHistoryFragment;
import com.ixririx.ipjh.fragment.Admin.handoverChecklist.HandoverChecklistFragment;
import com.ixririx.ipjh.fragment.MyAccount.UserProfileFragment;
import com.ixririx.ipjh.fragment.Security.SecurityUserProfileNewFragment;
import com.ixririx.ipjh.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.ipjh.fragment.Residence.AccountStatementListingFragment;
import com.ixririx.ipjh.fragment.Residence.FavouriteVisitorListingFragment;
import com.ixririx.ipjh.fragment.Residence.InformationFragment;
import com.ixririx.ipjh.fragment.Residence.InvitationFragment;
import com.ixririx.ipjh.fragment.Residence.MyBookingFragment;
import com.ixririx.ipjh.fragment.Residence.MyPaymentFragment;
import com.ixririx.ipjh.fragment.Residence.MyUnitResidentsListFragmentNew;
import com.ixririx.ipjh.fragment.Residence.PanicButtonTestFragment;
import com.ixririx.ipjh.fragment.Residence.ProfileFragment;
import com.ixririx.ipjh.fragment.Residence.ResidentKeyCollectionMainFragment;
import com.ixririx.ipjh.guest.GuestHomeFragment;
import com.ixririx.ipjh.helper.CircleImageView;
import com.ixririx.ipjh.merchant.ExploreFragment;
import com.ixririx.ipjh.merchant.FavouriteFragment;
import com.ixririx.ipjh.utils.AlertDialogManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A new instance must pass through onCreate before onCreateView: onCreate loads userType, the
 * header values and the icon fields, and onCreateView reads them when it binds the header and
 * builds the sections. The role strings OWNER, STAFF and COMMITTEE share one set of sections and
 * one profile screen, RESIDENT and RESIDENTOWNER another, and SECGUARD and SECGUARDHS a third. Any
 * other role, including the empty one of a logged-out user, gets no sections at all.
 */
public class MoreUserMenuFragment extends Fragment {

    /**
     * Reused by every updtLanguage run; each run puts the same four keys, so values from an
     * earlier run are replaced rather than added.
     */
    RequestParams requestParams = new RequestParams();

    ProgressDialog progressDialog;

    SessionManager sessionManager;

    /**
     * Both are written on the background thread of updtLanguage.doInBackground; requestSucceeded
     * is true only when the response's success value reads as "true" in any letter case.
     */
    HashMap<String, Object> responseMap;

    Boolean requestSucceeded;

    /**
     * Copied from the session in onCreate and written back unchanged by
     * updtLanguage.onPostExecute. Without a login, the fields that start as "" keep it, and
     * cloudCompanyId, companyType, companyPropertyType and condoId stay null.
     */
    private String companyId = "",
            userId = "",
            token = "",
            cloudCompanyId, userType = "",
            companyType, companyPropertyType,
            condoId, userPhoto = "", userName = "", userGender = "", userIdLicense = "";

    /**
     * Kept at "0" and "1" unless the session holds both the account count and the accounts info;
     * bindViews parses accountCount as a decimal integer to decide whether the switch button
     * shows.
     */
    private String accountCount = "0", accountsInfo = "1";

    /**
     * Resident unit values from the session; in this class they are used only to rebuild the
     * session after a language change.
     */
    private String unitNo = "", lotNo = "", unitId = "", profileId;

    /**
     * Set only in onCreate; setLanguage sends the new language to the server only when it is true.
     */
    private Boolean isLoggedIn = false;

    private String companyLogo, companyName;

    /**
     * The FRAGMENT_FROM argument; openProfileEditor compares it with "EditProfileFragment"
     * ignoring case. It stays "" when the fragment was created with no arguments.
     */
    private String fragmentFrom = "";

    private int menuCounter = 0;

    /**
     * Stays null when userPhoto is null, so the header then shows no bitmap.
     */
    private Bitmap profileBitmap = null;

    /**
     * Header views and the section container, found in bindViews; setClickListeners and
     * addParentMenu use them, so bindViews must run before both.
     */
    private RelativeLayout profileLayout;
    private CircleImageView profilePhoto;
    private TextView profileTitle;
    private ImageView switchImage;
    private LinearLayout parentMenuContainer;

    /**
     * The library's shared loader; the disk and memory caching options built in bindViews apply to
     * the profile photo loaded through it.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Drawable ids start coloured; applyMenuAvailability may replace any of them with a grey
     * variant, and buildMenuItems reads them afterwards, so the grey swap has to happen first.
     * Greying changes only the picture: the item still appears in its section and still reaches
     * openMenuItem when tapped.
     */
    private int profileIcon = R.drawable.icn_more_profile;
    private int manageUnitIcon = R.drawable.icn_more_manageunit;
    private int committeeIcon = R.drawable.icn_more_committee;
    private int securityIcon = R.drawable.icn_more_security;
    private int checkInVisitorIcon = R.drawable.icn_more_check_in_visitor;
    private int blacklistedIcon = R.drawable.icn_more_blacklisted;
    private int visitorIcon = R.drawable.icn_more_visitor;
    private int bookingIcon = R.drawable.icn_more_booking;
    private int eventIcon = R.drawable.icn_more_event;
    private int ePollingIcon = R.drawable.icn_more_epolling;
    private int liveViewIcon = R.drawable.icn_more_liveview;
    private int reportIcon = R.drawable.icn_more_report;
    private int emergencyHistoryIcon = R.drawable.menu_emergencyhistorypng;
    private int announcementIcon = R.drawable.icn_more_announcement;
    private int eDocumentIcon = R.drawable.icn_more_edocument;
    private int contactIcon = R.drawable.icn_more_contact;
    private int bleLiftIcon = R.drawable.icn_more_ble_lift;
    private int doorAccessIcon = R.drawable.icn_more_door_access;
    private int historyIcon = R.drawable.icn_more_history;
    private int facilityBookingIcon = R.drawable.icn_more_booking;
    private int facilitiesIcon = R.drawable.icn_more_facilities;
    private int eBillingIcon = R.drawable.icn_more_ebilling;
    private int accountStatementIcon = R.drawable.icn_more_account_statement;
    private int keyCollectionIcon = R.drawable.icn_more_kc;

    private int projectIcon = R.drawable.more_project;
    private int newsIcon = R.drawable.more_news;
    private int faqIcon = R.drawable.more_faq;
    private int defectReportIcon = R.drawable.icn_more_defect_report;
    private int preVpInspectionIcon = R.drawable.icn_prevp;
    private int handoverChecklistIcon = R.drawable.more_checklist;

    /**
     * keyCollectionVisible and defectReportVisible decide whether the key collection and defect
     * report items are built at all; neighbourKeyCollectionVisible picks the icon of the admin VP
     * history item and whether openMenuItem opens it. All start true, which is what a logged-out
     * user keeps.
     */
    private boolean neighbourMenuEnabled = true;
    private boolean keyCollectionVisible = true;
    private boolean defectReportVisible = true;
    private boolean neighbourKeyCollectionVisible = true;
    private boolean defectReportAllowed = true;
    // Cleared where their icons are greyed; openMenuItem refuses these items by the same rules.
    private boolean securityAllowed = true;
    private boolean doorAccessAllowed = true;
    private boolean bleLiftAllowed = true;
    private boolean liveViewAllowed = true;

    /**
     * Two-letter codes stored under languageCode in preferences and sent to the server.
     * selectedLanguageCode must be set before setLanguage runs, since setLanguage stores and sends
     * that field rather than its argument.
     */
    private String selectedLanguageCode;
    private String currentLanguageCode;
    private String savedLanguageCode;
    private String storedLanguageCode;

    /**
     * The app's private iPjHAppPref file, opened in onCreateView; setLanguage reads and writes
     * languageCode through it.
     */
    private SharedPreferences preferences;

    /**
     * Held so the option and cancel listeners can dismiss the dialog that showLanguageDialog last
     * created.
     */
    private AlertDialog languageDialog;

    private Locale locale;

    Fragment currentFragment = null;

    /**
     * Replaced by each addParentMenu call, so after buildMenuItems they refer to the last
     * section's adapter and grid; the earlier sections keep theirs through their own
     * RecyclerViews.
     */
    private RecyclerView.Adapter subMenuAdapter;

    private GridLayoutManager gridLayoutManager;

    /**
     * Runs before onCreateView, so the session copies and the grey icons are ready when the menu
     * is built. A logged-out user skips the session block entirely: the strings keep their
     * defaults, userType stays "", and applyMenuAvailability is not called, so every icon stays
     * coloured.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());

        // Used here for the login check and the user details; updtLanguage makes its own instance
        // for the session rewrite.
        sessionManager = new SessionManager(getActivity());

        if (sessionManager.isLoggedIn()) {
            isLoggedIn = true;
            sessionManager.requireLogin();

            // getUserDetails returns a raw map, so each value is cast to String; a key absent from
            // the session gives null.
            HashMap user = sessionManager.getUserDetails();

            Log.d("MoreUserMenuFragment", "user: " + user.keySet());

            userName = (String) user.get("username");
            userGender = (String) user.get("usergender");
            userIdLicense = (String) user.get("userIdLicense");
            companyId = (String) user.get("companyid");
            cloudCompanyId = (String) user.get("cloudcompanyid");
            companyName = (String) user.get("companyname");
            userType = (String) user.get("usertype");
            companyLogo = (String) user.get("companylogo");
            userId = (String) user.get("userid");
            token = (String) user.get("token");
            companyType = (String) user.get("companytype");
            companyPropertyType = (String) user.get("companypropertytype");
            condoId = (String) user.get("condoid");
            userPhoto = (String) user.get("userphoto");

            // Both keys must be present for either to be copied; with only one of them, the
            // defaults "0" and "1" stay and the switch button stays hidden.
            if (user.get("useraccountcount") != null &&
                    user.get("useraccountsinfo") != null) {
                accountsInfo = (String) user.get("useraccountsinfo");
                accountCount = (String) user.get("useraccountcount");
            }

            unitNo = (String) user.get("unitno");
            lotNo = (String) user.get("lotno");
            unitId = (String) user.get("unitid");
            profileId = (String) user.get("profileid");

            // The icon swap reads the CommonUtilities maps as they are at this moment;
            // openMenuItem reads the same maps again on every tap, so later changes reach the
            // access checks but not the icons already built.
            applyMenuAvailability();
        }

        // FRAGMENT_FROM decides whether onCreateView reopens the profile screen at once through
        // openProfileEditor.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");

            Log.d("MoreUserMenuFragment", "bundle: " + bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_more_user_menu, container, false);

        // Replaces the thread policy with one that permits everything, so the synchronous image
        // load in bindViews may do network and disk work on this thread without a StrictMode
        // penalty.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD)
        {
            android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Opened before the menu is built, since setLanguage later reads and writes languageCode
        // in this file.
        preferences = getActivity().getApplicationContext().getSharedPreferences("iPjHAppPref", Context.MODE_PRIVATE);

        // Runs before the views are bound; it needs only userType and fragmentFrom, both set in
        // onCreate, and when it opens a profile screen this fragment is hidden under it.
        openProfileEditor();

        // bindViews must come first: setClickListeners attaches to the header views it finds, and
        // buildMenuItems appends sections to parentMenuContainer.
        bindViews(view);
        setClickListeners();
        buildMenuItems(userType);

        return view;
    }

    /**
     * Fills the header from the onCreate copies and picks the profile picture: the user's photo
     * when its path is usable and the load succeeds, otherwise a bundled default chosen by role
     * and gender.
     */
    public void bindViews(View v) {
        parentMenuContainer = (LinearLayout) v.findViewById(R.id.ll_menu_parent);
        profileLayout = (RelativeLayout) v.findViewById(R.id.rl_profile);
        profilePhoto = (CircleImageView) v.findViewById(R.id.img_profile_photo);
        profileTitle = (TextView) v.findViewById(R.id.tv_profile_title);
        switchImage = (ImageView) v.findViewById(R.id.img_switch);

        // Shown for any logged-in role; for the empty userType the layout's own visibility is left
        // in place.
        if (!userType.equalsIgnoreCase("")) {
            profileLayout.setVisibility(View.VISIBLE);
        }

        profileTitle.setText(userName);

        if (userPhoto != null) {
            // A usable path is not the text "null", not empty, and contains ".jpg" anywhere in it;
            // a path such as photo.png goes straight to the default pictures in the else branch.
            if (!userPhoto.equals("null") && !userPhoto.equals("") && userPhoto.contains(".jpg")) {
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .considerExifParams(true)
                        .cacheOnDisk(true)
                        .cacheInMemory(true)
                        .build();

                // Blocks this thread until the image is fetched or fails, which is what the
                // relaxed thread policy allows; a failed load returns null and falls through to
                // the defaults.
                profileBitmap = imageLoader.loadImageSync(userPhoto, options);

                // Defaults: VISITOR gets the visitor pictures, SECGUARD and SECGUARDHS the
                // security logo whatever the gender, and every other role the user pictures.
                // Gender "F" in any case selects the female picture; "M" and every other value
                // select the male one. For example, a RESIDENT with gender "f" gets
                // default_photo_female_user.
                if (profileBitmap == null) {
                    if (userType.equalsIgnoreCase("VISITOR")) {
                        if (userGender.equalsIgnoreCase("M")) {
                            profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_photo_male_visitor);
                        } else if (userGender.equalsIgnoreCase("F")) {
                            profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_photo_female_visitor);
                        } else {
                            profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_photo_male_visitor);
                        }
                    } else {
                        if (userType.equalsIgnoreCase("SECGUARDHS") || userType.equalsIgnoreCase("SECGUARD")) {
                            profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_security_logo);
                        } else {
                            if (userGender.equalsIgnoreCase("M")) {
                                profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_photo_male_user);
                            } else if (userGender.equalsIgnoreCase("F")) {
                                profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_photo_female_user);
                            } else {
                                profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_photo_male_user);
                            }
                        }
                    }
                }
            } else {
                // Same choice of defaults as in the failed-load branch, here for a photo path that
                // fails the usable-path test.
                if (userType.equalsIgnoreCase("VISITOR")) {
                    if (userGender.equalsIgnoreCase("M")) {
                        profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_photo_male_visitor);
                    } else if (userGender.equalsIgnoreCase("F")) {
                        profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_photo_female_visitor);
                    } else {
                        profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_photo_male_visitor);
                    }
                } else {
                    if (userType.equalsIgnoreCase("SECGUARDHS") || userType.equalsIgnoreCase("SECGUARD")) {
                        profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_security_logo);
                    } else {
                        if (userGender.equalsIgnoreCase("M")) {
                            profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_photo_male_user);
                        } else if (userGender.equalsIgnoreCase("F")) {
                            profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_photo_female_user);
                        } else {
                            profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_photo_male_user);
                        }
                    }
                }
            }
        }

        // Only the null-photo path leaves profileBitmap null at this point.
        profilePhoto.setImageBitmap(profileBitmap);

        // Example: accountCount "2" shows the switch button, while "1" or the default "0" hides
        // it.
        if (Integer.parseInt(accountCount) > 1) {
            switchImage.setVisibility(View.VISIBLE);
        } else {
            switchImage.setVisibility(View.GONE);
        }
    }

    /**
     * Clears and refills the two shared CommonUtilities collections: residentDrawerItems holds the
     * section titles in display order, and drawerItemsByGroup maps each title to its items. Each
     * item carries a code that openMenuItem dispatches on, a localised title and an icon id from
     * the fields set earlier. The title strings double as map keys, so each put key must be the
     * same string as the title added to residentDrawerItems.
     */
    public void buildMenuItems(String role) {

        // Both are shared static collections, so the sections of whichever call filled them last
        // are replaced here; without the clear, a second call would show every section twice.
        CommonUtilities.residentDrawerItems.clear();
        CommonUtilities.drawerItemsByGroup.clear();

        List<NavDrawerItemNew> eInfoItems = new ArrayList<NavDrawerItemNew>();
        List<NavDrawerItemNew> neighbourhoodItems = new ArrayList<NavDrawerItemNew>();
        List<NavDrawerItemNew> EAdminItems = new ArrayList<NavDrawerItemNew>();
        List<NavDrawerItemNew> EFunctionItems = new ArrayList<NavDrawerItemNew>();
        List<NavDrawerItemNew> settingsItems = new ArrayList<NavDrawerItemNew>();
        List<NavDrawerItemNew> communityItems = new ArrayList<NavDrawerItemNew>();
        List<NavDrawerItemNew> marketingItems = new ArrayList<NavDrawerItemNew>();
        List<NavDrawerItemNew> loyaltyItems = new ArrayList<NavDrawerItemNew>();
        List<NavDrawerItemNew> visitorItems = new ArrayList<NavDrawerItemNew>();
        List<NavDrawerItemNew> emergencyItems = new ArrayList<NavDrawerItemNew>();
        List<NavDrawerItemNew> paymentItems = new ArrayList<NavDrawerItemNew>();

        // Only the roles below produce sections. Any other role leaves both shared lists
        // empty, so the loop adds nothing.
        switch (role) {
            // Admin roles get three sections: system admin, e-info and settings. The system admin
            // section has 18 fixed items plus key collection (45) and defect report (44) when
            // their modules are not disabled, so at most 20, which fills five rows of the
            // four-column grid.
            case "OWNER":
            case "STAFF":
            case "COMMITTEE":
                CommonUtilities.residentDrawerItems.add(new NavDrawerItemNew(this.getString(R.string.txt_system_admin), 0));
                CommonUtilities.residentDrawerItems.add(new NavDrawerItemNew(this.getString(R.string.txt_e_info), 0));
                CommonUtilities.residentDrawerItems.add(new NavDrawerItemNew(this.getString(R.string.txt_settings), 0));

                EAdminItems.add(new NavDrawerItemNew(0, this.getString(R.string.txt_profile), profileIcon));
                EAdminItems.add(new NavDrawerItemNew(1, this.getString(R.string.txt_manage_unit), manageUnitIcon));

                // Code 45 opens the admin key collection screen; residents get code 46 instead,
                // with a different screen.
                if (keyCollectionVisible) {
                    EAdminItems.add(new NavDrawerItemNew(45, this.getString(R.string.txt_key_collection), keyCollectionIcon));
                }

                if (defectReportVisible) {
                    EAdminItems.add(new NavDrawerItemNew(44, this.getString(R.string.txt_defect_report), defectReportIcon));
                }

                EAdminItems.add(new NavDrawerItemNew(10, this.getString(R.string.txt_feedback_inquiry), reportIcon));
                EAdminItems.add(new NavDrawerItemNew(50, this.getString(R.string.txt_pre_vp_inspection), preVpInspectionIcon));
                EAdminItems.add(new NavDrawerItemNew(51, this.getString(R.string.txt_handover_checklist), handoverChecklistIcon));
                EAdminItems.add(new NavDrawerItemNew(90, this.getString(R.string.txt_facility_booking), bookingIcon));
                EAdminItems.add(new NavDrawerItemNew(91, this.getString(R.string.txt_epolling), ePollingIcon));
                EAdminItems.add(new NavDrawerItemNew(92, this.getString(R.string.txt_manage_event), eventIcon));
                EAdminItems.add(new NavDrawerItemNew(94, this.getString(R.string.txt_security), securityIcon));
                EAdminItems.add(new NavDrawerItemNew(95, this.getString(R.string.txt_visitors), visitorIcon));
                EAdminItems.add(new NavDrawerItemNew(96, this.getString(R.string.txt_checked_in_visitor), checkInVisitorIcon));
                EAdminItems.add(new NavDrawerItemNew(97, this.getString(R.string.txt_blacklisted_visitor), blacklistedIcon));
                EAdminItems.add(new NavDrawerItemNew(98, this.getString(R.string.txt_visitor_history), R.drawable.icn_more_history));
                EAdminItems.add(new NavDrawerItemNew(99, this.getString(R.string.txt_smart_door), doorAccessIcon));
                EAdminItems.add(new NavDrawerItemNew(100, this.getString(R.string.txt_smart_lift), bleLiftIcon));
                EAdminItems.add(new NavDrawerItemNew(101, this.getString(R.string.txt_emergency_history), emergencyHistoryIcon));
                EAdminItems.add(new NavDrawerItemNew(102, this.getString(R.string.txt_live_view_or_stream), liveViewIcon));
                // Only this item reads neighbourKeyCollectionVisible for its icon; its grey
                // history drawable is picked here rather than through an icon field.
                EAdminItems.add(new NavDrawerItemNew(104, this.getString(R.string.txt_vp_history), neighbourKeyCollectionVisible ? R.drawable.icn_more_history : R.drawable.icn_more_history_grey));

                // Codes 13 to 17 are shared with the resident e-info section, so both roles reach
                // the same cases of openMenuItem.
                eInfoItems.add(new NavDrawerItemNew(13, this.getResources().getString(R.string.txt_e_documents), eDocumentIcon));
                eInfoItems.add(new NavDrawerItemNew(14, this.getResources().getString(R.string.txt_contacts), contactIcon));
                eInfoItems.add(new NavDrawerItemNew(15, this.getString(R.string.txt_project_listing), projectIcon));
                eInfoItems.add(new NavDrawerItemNew(16, this.getString(R.string.txt_news_and_events), newsIcon));
                eInfoItems.add(new NavDrawerItemNew(17, this.getString(R.string.txt_faq), faqIcon));
                eInfoItems.add(new NavDrawerItemNew(93, this.getString(R.string.txt_announcements), announcementIcon));
                eInfoItems.add(new NavDrawerItemNew(103, this.getString(R.string.txt_committee_members), committeeIcon));

                // Code 20 opens SettingFragment and 21 shows the logout dialog; 105 to 108 open
                // the admin guide, about, help and terms screens with FRAGMENT_FROM naming this
                // menu and no access check.
                settingsItems.add(new NavDrawerItemNew(20, this.getString(R.string.txt_settings), com.ixririx.ipjh.R.drawable.icn_more_settings));
                settingsItems.add(new NavDrawerItemNew(105, this.getString(R.string.txt_user_guide), com.ixririx.ipjh.R.drawable.icn_more_info));
                settingsItems.add(new NavDrawerItemNew(106, this.getString(R.string.txt_about_us), com.ixririx.ipjh.R.drawable.icn_more_info));
                settingsItems.add(new NavDrawerItemNew(107, this.getString(R.string.txt_help), com.ixririx.ipjh.R.drawable.icn_more_info));
                settingsItems.add(new NavDrawerItemNew(108, this.getString(R.string.txt_term_of_use), com.ixririx.ipjh.R.drawable.icn_more_info));
                settingsItems.add(new NavDrawerItemNew(21, this.getString(R.string.txt_sign_out), com.ixririx.ipjh.R.drawable.icn_more_signout));

                // Keys are the same strings added to residentDrawerItems, which addParentMenu uses
                // for its lookup.
                CommonUtilities.drawerItemsByGroup.put(this.getString(R.string.txt_system_admin), EAdminItems);
                CommonUtilities.drawerItemsByGroup.put(this.getString(R.string.txt_e_info), eInfoItems);
                CommonUtilities.drawerItemsByGroup.put(this.getString(R.string.txt_settings), settingsItems);
                break;
            // Resident roles get seven sections in this order: e-info, visitors, emergency,
            // e-billing, neighbourhood, e-loyalty and settings.
            case "RESIDENT":
            case "RESIDENTOWNER":
                CommonUtilities.residentDrawerItems.add(new NavDrawerItemNew(this.getString(R.string.txt_e_info), 0));
                CommonUtilities.residentDrawerItems.add(new NavDrawerItemNew(this.getString(R.string.txt_visitors), 0));
                CommonUtilities.residentDrawerItems.add(new NavDrawerItemNew(this.getString(R.string.txt_emergency), 0));
                CommonUtilities.residentDrawerItems.add(new NavDrawerItemNew(this.getString(R.string.txt_e_billing), 0));
                CommonUtilities.residentDrawerItems.add(new NavDrawerItemNew(this.getString(R.string.txt_neighbourhood), 0));
                CommonUtilities.residentDrawerItems.add(new NavDrawerItemNew(this.getString(R.string.txt_e_loyalty), 0));
                CommonUtilities.residentDrawerItems.add(new NavDrawerItemNew(this.getString(R.string.txt_settings), 0));

                // Announcements (60) and events (61) share their cases with the admin codes 93 and
                // 92.
                eInfoItems.add(new NavDrawerItemNew(60, this.getString(R.string.txt_announcements), announcementIcon));
                eInfoItems.add(new NavDrawerItemNew(61, this.getString(R.string.txt_event), eventIcon));
                eInfoItems.add(new NavDrawerItemNew(13, this.getResources().getString(R.string.txt_e_documents), eDocumentIcon));
                eInfoItems.add(new NavDrawerItemNew(14, this.getResources().getString(R.string.txt_contacts), contactIcon));
                eInfoItems.add(new NavDrawerItemNew(15, this.getString(R.string.txt_project_listing), projectIcon));
                eInfoItems.add(new NavDrawerItemNew(16, this.getString(R.string.txt_news_and_events), newsIcon));
                eInfoItems.add(new NavDrawerItemNew(17, this.getString(R.string.txt_faq), faqIcon));
                eInfoItems.add(new NavDrawerItemNew(62, this.getString(R.string.txt_user_guide), R.drawable.icn_more_info));

                // The visitor, emergency and payment sections follow the groups of the resident
                // drawer (ResidenceHomeActivityNew), under its titles.
                visitorItems.add(new NavDrawerItemNew(63, this.getString(R.string.txt_visitors), visitorIcon));
                visitorItems.add(new NavDrawerItemNew(64, this.getString(R.string.txt_invite_visitor), visitorIcon));
                visitorItems.add(new NavDrawerItemNew(84, this.getString(R.string.txt_favourite_contact), visitorIcon));
                visitorItems.add(new NavDrawerItemNew(65, this.getString(R.string.txt_pre_registration), R.drawable.navi_icon_my_profile));
                visitorItems.add(new NavDrawerItemNew(66, this.getString(R.string.txt_my_visit), R.drawable.navi_icon_my_profile));

                emergencyItems.add(new NavDrawerItemNew(67, this.getString(R.string.txt_emergency_history), emergencyHistoryIcon));
                emergencyItems.add(new NavDrawerItemNew(69, this.getString(R.string.txt_testing_mode), R.drawable.icn_panicbutton_side));
                emergencyItems.add(new NavDrawerItemNew(70, this.getString(R.string.txt_emergency_contact), R.drawable.icn_panicbutton_side));

                paymentItems.add(new NavDrawerItemNew(71, this.getString(R.string.txt_e_billing), eBillingIcon));
                paymentItems.add(new NavDrawerItemNew(72, this.getString(R.string.txt_my_payment), R.drawable.sidemenu_payment));
                paymentItems.add(new NavDrawerItemNew(73, this.getString(R.string.txt_account_statement), accountStatementIcon));

                // The profile item reuses code 0, the same case as the admin profile item.
                neighbourhoodItems.add(new NavDrawerItemNew(0, this.getString(R.string.txt_profile), profileIcon));
                neighbourhoodItems.add(new NavDrawerItemNew(74, this.getString(R.string.txt_my_unit), R.drawable.icn_more_manageunit));

                // Only RESIDENTOWNER gets the key collection item, and only while the
                // KEY_COLLECTION module is not disabled; a RESIDENT does not see it.
                if (keyCollectionVisible) {
                    if (role.equalsIgnoreCase("RESIDENTOWNER")) {
                        neighbourhoodItems.add(new NavDrawerItemNew(46, this.getString(R.string.txt_key_collection), keyCollectionIcon));
                    }
                }

                // A disabled DEFECT_REPORT module drops this item here as well as from the admin
                // section.
                if (defectReportVisible) {
                    neighbourhoodItems.add(new NavDrawerItemNew(44, this.getString(R.string.txt_defect_report), defectReportIcon));
                }

                neighbourhoodItems.add(new NavDrawerItemNew(10, this.getString(R.string.txt_feedback_inquiry), reportIcon));
                neighbourhoodItems.add(new NavDrawerItemNew(75, this.getString(R.string.txt_facilities), facilitiesIcon));
                neighbourhoodItems.add(new NavDrawerItemNew(76, this.getString(R.string.txt_facility_booking), facilityBookingIcon));
                neighbourhoodItems.add(new NavDrawerItemNew(77, this.getString(R.string.txt_epolling), ePollingIcon));
                neighbourhoodItems.add(new NavDrawerItemNew(78, this.getString(R.string.txt_committee_members), committeeIcon));
                neighbourhoodItems.add(new NavDrawerItemNew(79, this.getString(R.string.txt_security), securityIcon));
                neighbourhoodItems.add(new NavDrawerItemNew(80, this.getString(R.string.txt_smart_door), doorAccessIcon));
                neighbourhoodItems.add(new NavDrawerItemNew(81, this.getString(R.string.txt_smart_lift), bleLiftIcon));

                // The member card and promotion items (22, 23) and the explore and favourite
                // screens (82, 83) open with no module or role check.
                marketingItems.add(new NavDrawerItemNew(22, this.getString(R.string.txt_member_card), R.drawable.icn_more_member_card));
                marketingItems.add(new NavDrawerItemNew(23, this.getString(R.string.txt_promotion), R.drawable.icn_more_promotion));
                marketingItems.add(new NavDrawerItemNew(82, this.getString(R.string.txt_explore), R.drawable.navi_icon_imerchant));
                marketingItems.add(new NavDrawerItemNew(83, this.getString(R.string.txt_favourite), R.drawable.navi_icon_imerchant));

                // Residents get the language dialog (35) and the information screen (36) in place
                // of the admin settings items; sign out keeps code 21.
                settingsItems.add(new NavDrawerItemNew(35, this.getString(R.string.txt_preferred_language), com.ixririx.ipjh.R.drawable.icn_more_language));
                settingsItems.add(new NavDrawerItemNew(36, this.getString(R.string.txt_information), com.ixririx.ipjh.R.drawable.icn_more_info));
                settingsItems.add(new NavDrawerItemNew(21, this.getString(R.string.txt_sign_out), com.ixririx.ipjh.R.drawable.icn_more_signout));

                CommonUtilities.drawerItemsByGroup.put(this.getString(R.string.txt_e_info), eInfoItems);
                CommonUtilities.drawerItemsByGroup.put(this.getString(R.string.txt_visitors), visitorItems);
                CommonUtilities.drawerItemsByGroup.put(this.getString(R.string.txt_emergency), emergencyItems);
                CommonUtilities.drawerItemsByGroup.put(this.getString(R.string.txt_e_billing), paymentItems);
                CommonUtilities.drawerItemsByGroup.put(this.getString(R.string.txt_neighbourhood), neighbourhoodItems);
                CommonUtilities.drawerItemsByGroup.put(this.getString(R.string.txt_e_loyalty), marketingItems);
                CommonUtilities.drawerItemsByGroup.put(this.getString(R.string.txt_settings), settingsItems);
                break;
            // Security guard roles get only the settings section, holding settings and sign out.
            case "SECGUARD":
            case "SECGUARDHS":
                CommonUtilities.residentDrawerItems.add(new NavDrawerItemNew(this.getString(R.string.txt_settings), 0));
                settingsItems.add(new NavDrawerItemNew(20, this.getString(R.string.txt_settings), com.ixririx.ipjh.R.drawable.icn_more_settings));
                settingsItems.add(new NavDrawerItemNew(21, this.getString(R.string.txt_sign_out), com.ixririx.ipjh.R.drawable.icn_more_signout));
                CommonUtilities.drawerItemsByGroup.put(this.getString(R.string.txt_settings), settingsItems);
                break;
        }

        Log.d("MoreUserMenuFragment", "listDrawerParent2: " + CommonUtilities.residentDrawerItems);
        Log.d("MoreUserMenuFragment", "listDrawerChild2: " + CommonUtilities.drawerItemsByGroup);

        // One inflated section per title, appended in the order the titles were added.
        for (int i = 0; i < CommonUtilities.residentDrawerItems.size(); i++) {
            addParentMenu(i);
        }
    }

    // Switches menu icons to their grey variants for disabled modules or roles without access
    private void applyMenuAvailability() {
        // Each block below swaps in a grey icon (and clears the flag of an item whose rule is no
        // single module and role for isMenuAllowed). Greyed items stay tappable, and
        // openMenuItem repeats the check before opening anything.
        if (!CommonUtilities.systemRoleManagers.isEmpty()) {
            // NEIGHBOUR_PROFILE only greys the profile icon; openMenuItem case 0 refuses by the
            // same role.
            if (CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_PROFILE")) {
                if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_PROFILE").isAllowed()) {
                    profileIcon = R.drawable.icn_more_profile_grey;
                }
            }
        }

        if (!CommonUtilities.systemRoleManagers.isEmpty()) {
            if (CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_MANAGE_UNIT")) {
                if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_MANAGE_UNIT").isAllowed()) {
                    manageUnitIcon = R.drawable.icn_more_manageunit_grey;
                }
            }
        }

        if (!CommonUtilities.systemRoleManagers.isEmpty()) {
            if (CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_COMMITTEE_MEMBER")) {
                if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_COMMITTEE_MEMBER").isAllowed()) {
                    committeeIcon = R.drawable.icn_more_committee_grey;
                }
            }
        }

        // Both role keys must be present and both refused to grey the security icon; with either
        // one allowed or absent, security stays coloured and securityAllowed stays true.
        if (!CommonUtilities.systemRoleManagers.isEmpty()) {
            if (CommonUtilities.systemRoleManagers.containsKey("SECURITY_COMPANY_PROFILE") &&
                    CommonUtilities.systemRoleManagers.containsKey("SECURITY_SECURITY_GUARDS")) {
                if (!CommonUtilities.systemRoleManagers.get("SECURITY_COMPANY_PROFILE").isAllowed() &&
                        !CommonUtilities.systemRoleManagers.get("SECURITY_SECURITY_GUARDS").isAllowed()) {
                    securityIcon = R.drawable.icn_more_security_grey;
                    securityAllowed = false;
                }
            }
        }

        // One role greys the three visitor icons; the visitor history item (98) keeps its own
        // drawable, though openMenuItem checks the same role for it.
        if (!CommonUtilities.systemRoleManagers.isEmpty()) {
            if (CommonUtilities.systemRoleManagers.containsKey("VISITOR_MANAGE_VISITOR")) {
                if (!CommonUtilities.systemRoleManagers.get("VISITOR_MANAGE_VISITOR").isAllowed()) {
                    checkInVisitorIcon = R.drawable.icn_more_check_in_visitor_grey;
                    blacklistedIcon = R.drawable.icn_more_blacklisted_grey;
                    visitorIcon = R.drawable.icn_more_visitor_grey;
                }
            }
        }

        // FACILITIES disabled greys the booking and facilities icons together. Otherwise,
        // including when the module map is empty or lacks the key, the booking role greys only
        // bookingIcon, the icon of the admin booking item (90); the resident items 75 and 76 use
        // the other two icons and follow the module alone.
        if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
            if (CommonUtilities.moduleSettingManagers.containsKey("FACILITIES")) {
                if (!CommonUtilities.moduleSettingManagers.get("FACILITIES").isEnabled()) {
                    facilityBookingIcon = R.drawable.icn_more_booking_grey;
                    facilitiesIcon = R.drawable.icn_more_facilities_grey;
                    bookingIcon = R.drawable.icn_more_booking_grey;
                } else {
                    if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                        if (CommonUtilities.systemRoleManagers.containsKey("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING")) {
                            if (!CommonUtilities.systemRoleManagers.get("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING").isAllowed()) {
                                bookingIcon = R.drawable.icn_more_booking_grey;
                            }
                        }
                    }
                }
            } else {
                if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                    if (CommonUtilities.systemRoleManagers.containsKey("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING")) {
                        if (!CommonUtilities.systemRoleManagers.get("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING").isAllowed()) {
                            bookingIcon = R.drawable.icn_more_booking_grey;
                        }
                    }
                }
            }
        } else {
            if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                if (CommonUtilities.systemRoleManagers.containsKey("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING")) {
                    if (!CommonUtilities.systemRoleManagers.get("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING").isAllowed()) {
                        bookingIcon = R.drawable.icn_more_booking_grey;
                    }
                }
            }
        }

        // This block and the six after it share one shape: a present, disabled module greys the
        // icon, and every other path falls through to the role check. The outcome matches the rule
        // of isMenuAllowed for the same module and role pair. Example: MANAGE_EVENT enabled and
        // NEIGHBOUR_MANAGE_EVENT present but not allowed give a grey event icon.
        if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
            if (CommonUtilities.moduleSettingManagers.containsKey("MANAGE_EVENT")) {
                if (!CommonUtilities.moduleSettingManagers.get("MANAGE_EVENT").isEnabled()) {
                    eventIcon = R.drawable.icn_more_event_grey;
                } else {
                    if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                        if (CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_MANAGE_EVENT")) {
                            if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_MANAGE_EVENT").isAllowed()) {
                                eventIcon = R.drawable.icn_more_event_grey;
                            }
                        }
                    }
                }
            } else {
                if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                    if (CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_MANAGE_EVENT")) {
                        if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_MANAGE_EVENT").isAllowed()) {
                            eventIcon = R.drawable.icn_more_event_grey;
                        }
                    }
                }
            }
        } else {
            if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                if (CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_MANAGE_EVENT")) {
                    if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_MANAGE_EVENT").isAllowed()) {
                        eventIcon = R.drawable.icn_more_event_grey;
                    }
                }
            }
        }

        if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
            if (CommonUtilities.moduleSettingManagers.containsKey("E-POLLING")) {
                if (!CommonUtilities.moduleSettingManagers.get("E-POLLING").isEnabled()) {
                    ePollingIcon = R.drawable.icn_more_epolling_grey;
                } else {
                    if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                        if (CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_E_POLLING")) {
                            if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_E_POLLING").isAllowed()) {
                                ePollingIcon = R.drawable.icn_more_epolling_grey;
                            }
                        }
                    }
                }
            } else {
                if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                    if (CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_E_POLLING")) {
                        if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_E_POLLING").isAllowed()) {
                            ePollingIcon = R.drawable.icn_more_epolling_grey;
                        }
                    }
                }
            }
        } else {
            if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                if (CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_E_POLLING")) {
                    if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_E_POLLING").isAllowed()) {
                        ePollingIcon = R.drawable.icn_more_epolling_grey;
                    }
                }
            }
        }

        if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
            if (CommonUtilities.moduleSettingManagers.containsKey("INCIDENT_REPORT")) {
                if (!CommonUtilities.moduleSettingManagers.get("INCIDENT_REPORT").isEnabled()) {
                    reportIcon = R.drawable.icn_more_report_grey;
                } else {
                    if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                        if (CommonUtilities.systemRoleManagers.containsKey("REPORT_INCIDENT_REPORT")) {
                            if (!CommonUtilities.systemRoleManagers.get("REPORT_INCIDENT_REPORT").isAllowed()) {
                                reportIcon = R.drawable.icn_more_report_grey;
                            }
                        }
                    }
                }
            } else {
                if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                    if (CommonUtilities.systemRoleManagers.containsKey("REPORT_INCIDENT_REPORT")) {
                        if (!CommonUtilities.systemRoleManagers.get("REPORT_INCIDENT_REPORT").isAllowed()) {
                            reportIcon = R.drawable.icn_more_report_grey;
                        }
                    }
                }
            }
        } else {
            if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                if (CommonUtilities.systemRoleManagers.containsKey("REPORT_INCIDENT_REPORT")) {
                    if (!CommonUtilities.systemRoleManagers.get("REPORT_INCIDENT_REPORT").isAllowed()) {
                        reportIcon = R.drawable.icn_more_report_grey;
                    }
                }
            }
        }

        // A disabled PANIC_BUTTON module also greys historyIcon; a role refusal greys only the
        // emergency history icon.
        if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
            if (CommonUtilities.moduleSettingManagers.containsKey("PANIC_BUTTON")) {
                if (!CommonUtilities.moduleSettingManagers.get("PANIC_BUTTON").isEnabled()) {
                    emergencyHistoryIcon = R.drawable.menu_emergencyhistorypng_grey;
                    historyIcon = R.drawable.icn_more_history_grey;
                } else {
                    if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                        if (CommonUtilities.systemRoleManagers.containsKey("REPORT_EMERGENCY_EVENT_HISTORY")) {
                            if (!CommonUtilities.systemRoleManagers.get("REPORT_EMERGENCY_EVENT_HISTORY").isAllowed()) {
                                emergencyHistoryIcon = R.drawable.menu_emergencyhistorypng_grey;
                            }
                        }
                    }
                }
            } else {
                if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                    if (CommonUtilities.systemRoleManagers.containsKey("REPORT_EMERGENCY_EVENT_HISTORY")) {
                        if (!CommonUtilities.systemRoleManagers.get("REPORT_EMERGENCY_EVENT_HISTORY").isAllowed()) {
                            emergencyHistoryIcon = R.drawable.menu_emergencyhistorypng_grey;
                        }
                    }
                }
            }
        } else {
            if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                if (CommonUtilities.systemRoleManagers.containsKey("REPORT_EMERGENCY_EVENT_HISTORY")) {
                    if (!CommonUtilities.systemRoleManagers.get("REPORT_EMERGENCY_EVENT_HISTORY").isAllowed()) {
                        emergencyHistoryIcon = R.drawable.menu_emergencyhistorypng_grey;
                    }
                }
            }
        }

        if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
            if (CommonUtilities.moduleSettingManagers.containsKey("ANNOUNCEMENTS")) {
                if (!CommonUtilities.moduleSettingManagers.get("ANNOUNCEMENTS").isEnabled()) {
                    announcementIcon = R.drawable.icn_more_announcement_grey;
                } else {
                    if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                        if (CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_ANNOUNCEMENTS")) {
                            if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_ANNOUNCEMENTS").isAllowed()) {
                                announcementIcon = R.drawable.icn_more_announcement_grey;
                            }
                        }
                    }
                }
            } else {
                if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                    if (CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_ANNOUNCEMENTS")) {
                        if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_ANNOUNCEMENTS").isAllowed()) {
                            announcementIcon = R.drawable.icn_more_announcement_grey;
                        }
                    }
                }
            }
        } else {
            if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                if (CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_ANNOUNCEMENTS")) {
                    if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_ANNOUNCEMENTS").isAllowed()) {
                        announcementIcon = R.drawable.icn_more_announcement_grey;
                    }
                }
            }
        }

        if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
            if (CommonUtilities.moduleSettingManagers.containsKey("E-DOCUMENTS")) {
                if (!CommonUtilities.moduleSettingManagers.get("E-DOCUMENTS").isEnabled()) {
                    eDocumentIcon = R.drawable.icn_more_edocument_grey;
                } else {
                    if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                        if (CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_DOCUMENTS")) {
                            if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_DOCUMENTS").isAllowed()) {
                                eDocumentIcon = R.drawable.icn_more_edocument_grey;
                            }
                        }
                    }
                }
            } else {
                if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                    if (CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_DOCUMENTS")) {
                        if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_DOCUMENTS").isAllowed()) {
                            eDocumentIcon = R.drawable.icn_more_edocument_grey;
                        }
                    }
                }
            }
        } else {
            if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                if (CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_DOCUMENTS")) {
                    if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_DOCUMENTS").isAllowed()) {
                        eDocumentIcon = R.drawable.icn_more_edocument_grey;
                    }
                }
            }
        }

        if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
            if (CommonUtilities.moduleSettingManagers.containsKey("CONTACTS")) {
                if (!CommonUtilities.moduleSettingManagers.get("CONTACTS").isEnabled()) {
                    contactIcon = R.drawable.icn_more_contact_grey;
                } else {
                    if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                        if (CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_CONTACTS")) {
                            if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_CONTACTS").isAllowed()) {
                                contactIcon = R.drawable.icn_more_contact_grey;
                            }
                        }
                    }
                }
            } else {
                if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                    if (CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_CONTACTS")) {
                        if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_CONTACTS").isAllowed()) {
                            contactIcon = R.drawable.icn_more_contact_grey;
                        }
                    }
                }
            }
        } else {
            if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                if (CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_CONTACTS")) {
                    if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_CONTACTS").isAllowed()) {
                        contactIcon = R.drawable.icn_more_contact_grey;
                    }
                }
            }
        }

        // Door access turns grey when both availability entries exist and both are unavailable,
        // or, with at least one available, when both SMART_BARRIER and SMART_LOCK exist and are
        // disabled. Example: ble2 unavailable, smartlock available, SMART_BARRIER disabled and
        // SMART_LOCK enabled leave it coloured. If either availability key is missing, nothing in
        // this block changes.
        if (!CommonUtilities.menuAvailabilityManagers.isEmpty()) {
            if (CommonUtilities.menuAvailabilityManagers.containsKey("ble2_availability") &&
                    CommonUtilities.menuAvailabilityManagers.containsKey("smartlock_availability")) {
                if (!CommonUtilities.menuAvailabilityManagers.get("ble2_availability").isAvailable() &&
                        !CommonUtilities.menuAvailabilityManagers.get("smartlock_availability").isAvailable()) {
                    doorAccessIcon = R.drawable.icn_more_door_access_grey;
                    doorAccessAllowed = false;
                } else {
                    if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
                        if (CommonUtilities.moduleSettingManagers.containsKey("SMART_BARRIER") &&
                                CommonUtilities.moduleSettingManagers.containsKey("SMART_LOCK")) {
                            if (!CommonUtilities.moduleSettingManagers.get("SMART_BARRIER").isEnabled() &&
                                    !CommonUtilities.moduleSettingManagers.get("SMART_LOCK").isEnabled()) {
                                doorAccessIcon = R.drawable.icn_more_door_access_grey;
                                doorAccessAllowed = false;
                            }
                        }
                    }
                }
            }
        }

        // The BLE_LIFT module is looked up with get, so a missing key leaves the lift allowed; a
        // missing blelift_availability entry skips the whole check.
        if (!CommonUtilities.menuAvailabilityManagers.isEmpty()) {
            if (CommonUtilities.menuAvailabilityManagers.containsKey("blelift_availability")) {
                if (!CommonUtilities.menuAvailabilityManagers.get("blelift_availability").isAvailable()) {
                    bleLiftIcon = R.drawable.icn_more_ble_lift_grey;
                    bleLiftAllowed = false;
                } else {
                    if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
                        if (CommonUtilities.moduleSettingManagers.get("BLE_LIFT") != null && !CommonUtilities.moduleSettingManagers.get("BLE_LIFT").isEnabled()) {
                            bleLiftIcon = R.drawable.icn_more_ble_lift_grey;
                            bleLiftAllowed = false;
                        }
                    }
                }
            }
        }

        // Same shape as the lift check, for the live view item (102) and its flag, using the
        // EPICAMERA module.
        if (!CommonUtilities.menuAvailabilityManagers.isEmpty()) {
            if (CommonUtilities.menuAvailabilityManagers.containsKey("epicamera_availability")) {
                if (!CommonUtilities.menuAvailabilityManagers.get("epicamera_availability").isAvailable()) {
                    liveViewIcon = R.drawable.icn_more_liveview_grey;
                    liveViewAllowed = false;
                } else {
                    if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
                        if (CommonUtilities.moduleSettingManagers.get("EPICAMERA") != null && !CommonUtilities.moduleSettingManagers.get("EPICAMERA").isEnabled()) {
                            liveViewIcon = R.drawable.icn_more_liveview_grey;
                            liveViewAllowed = false;
                        }
                    }
                }
            }
        }

        // E-billing and account statement depend on their modules only, matching the null role
        // that openMenuItem passes for codes 71 and 73.
        if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
            if (CommonUtilities.moduleSettingManagers.containsKey("E-BILLING")) {
                if (!CommonUtilities.moduleSettingManagers.get("E-BILLING").isEnabled()) {
                    eBillingIcon = R.drawable.icn_more_ebilling_grey;
                }
            }
        }

        if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
            if (CommonUtilities.moduleSettingManagers.containsKey("ACCOUNT_STATEMENT")) {
                if (!CommonUtilities.moduleSettingManagers.get("ACCOUNT_STATEMENT").isEnabled()) {
                    accountStatementIcon = R.drawable.icn_more_account_statement_grey;
                }
            }
        }

        // KEY_COLLECTION disabled hides the key collection items but leaves
        // neighbourKeyCollectionVisible true. Only a refused NEIGHBOUR_KEY_COLLECTION role clears
        // that flag, greying the VP history item (104) and making openMenuItem refuse it. Example:
        // module enabled and role refused: the key collection items are still built, with a grey
        // icon, and VP history turns grey too.
        if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
            if (CommonUtilities.moduleSettingManagers.containsKey("KEY_COLLECTION")) {
                if (CommonUtilities.moduleSettingManagers.get("KEY_COLLECTION") != null) {
                    if (!CommonUtilities.moduleSettingManagers.get("KEY_COLLECTION").isEnabled()) {
                        keyCollectionIcon = R.drawable.icn_more_kc_grey;
                        keyCollectionVisible = false;
                    } else {
                        if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                            if (CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_KEY_COLLECTION")) {
                                if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_KEY_COLLECTION").isAllowed()) {
                                    keyCollectionIcon = R.drawable.icn_more_kc_grey;
                                    neighbourKeyCollectionVisible = false;
                                }
                            }
                        }
                    }
                } else {
                    if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                        if (CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_KEY_COLLECTION")) {
                            if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_KEY_COLLECTION").isAllowed()) {
                                keyCollectionIcon = R.drawable.icn_more_kc_grey;
                                neighbourKeyCollectionVisible = false;
                            }
                        }
                    }
                }
            } else {
                if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                    if (CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_KEY_COLLECTION")) {
                        if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_KEY_COLLECTION").isAllowed()) {
                            keyCollectionIcon = R.drawable.icn_more_kc_grey;
                            neighbourKeyCollectionVisible = false;
                        }
                    }
                }
            }
        } else {
            if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                if (CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_KEY_COLLECTION")) {
                    if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_KEY_COLLECTION").isAllowed()) {
                        keyCollectionIcon = R.drawable.icn_more_kc_grey;
                        neighbourKeyCollectionVisible = false;
                    }
                }
            }
        }

        // A disabled DEFECT_REPORT module removes item 44 from the sections; a role refusal leaves
        // it built with a grey icon, and openMenuItem then shows the access-denied dialog for it.
        if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
            if (CommonUtilities.moduleSettingManagers.containsKey("DEFECT_REPORT")) {
                if (CommonUtilities.moduleSettingManagers.get("DEFECT_REPORT") != null) {
                    if (!CommonUtilities.moduleSettingManagers.get("DEFECT_REPORT").isEnabled()) {
                        defectReportIcon = R.drawable.icn_more_defect_report_grey;
                        defectReportVisible = false;
                    } else {
                        if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                            if (CommonUtilities.systemRoleManagers.containsKey("REPORT_DEFECT_REPORT")) {
                                if (!CommonUtilities.systemRoleManagers.get("REPORT_DEFECT_REPORT").isAllowed()) {
                                    defectReportIcon = R.drawable.icn_more_defect_report_grey;
                                    defectReportAllowed = false;
                                }
                            }
                        }
                    }
                } else {
                    if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                        if (CommonUtilities.systemRoleManagers.containsKey("REPORT_DEFECT_REPORT")) {
                            if (!CommonUtilities.systemRoleManagers.get("REPORT_DEFECT_REPORT").isAllowed()) {
                                defectReportIcon = R.drawable.icn_more_defect_report_grey;
                                defectReportAllowed = false;
                            }
                        }
                    }
                }
            } else {
                if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                    if (CommonUtilities.systemRoleManagers.containsKey("REPORT_DEFECT_REPORT")) {
                        if (!CommonUtilities.systemRoleManagers.get("REPORT_DEFECT_REPORT").isAllowed()) {
                            defectReportIcon = R.drawable.icn_more_defect_report_grey;
                            defectReportAllowed = false;
                        }
                    }
                }
            }
        } else {
            if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                if (CommonUtilities.systemRoleManagers.containsKey("REPORT_DEFECT_REPORT")) {
                    if (!CommonUtilities.systemRoleManagers.get("REPORT_DEFECT_REPORT").isAllowed()) {
                        defectReportIcon = R.drawable.icn_more_defect_report_grey;
                        defectReportAllowed = false;
                    }
                }
            }
        }
    }

    /**
     * Builds one section: a title row and a four-column grid of its items, appended to
     * parentMenuContainer. The position indexes residentDrawerItems, and that entry's title is the
     * key into drawerItemsByGroup.
     */
    public void addParentMenu(int position) {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        // Inflated with no parent, so the root's layout attributes from the XML are not applied
        // and addView gives it the container's default layout parameters.
        View view = layoutInflater.inflate(R.layout.list_single_item_more_menu_parent2, null);

        RelativeLayout parent = view.findViewById(R.id.rl_menu_parent_title);
        TextView title = (TextView) view.findViewById(R.id.tv_menu_parent_name);
        RecyclerView subMenuRecyclerView = view.findViewById(R.id.rv_submenu);

        // Uppercased with the default locale for display only; the map lookup uses the original
        // title.
        title.setText(CommonUtilities.residentDrawerItems.get(position).getTitle().toUpperCase());

        // Nested scrolling is off so the grid does not take part in nested scrolling with a
        // scrolling parent. The grid lays out items in rows of four in list order; seven items,
        // for example, give two rows.
        subMenuRecyclerView.setNestedScrollingEnabled(false);
        gridLayoutManager = new GridLayoutManager(getContext(), 4, RecyclerView.VERTICAL, false);

        subMenuRecyclerView.setLayoutManager(gridLayoutManager);

        // The adapter holds the list stored in the map, not a copy, so it shows exactly the items
        // buildMenuItems put there.
        subMenuAdapter = new SubMenuAdapter(CommonUtilities.drawerItemsByGroup.get(CommonUtilities.residentDrawerItems.get(position).getTitle()));
        subMenuAdapter.notifyDataSetChanged();

        subMenuRecyclerView.setAdapter(subMenuAdapter);

        // Sections stack in the order addParentMenu is called; the container comes from the
        // freshly inflated view, so a recreated view starts empty and does not duplicate them.
        parentMenuContainer.addView(view);
    }

    /**
     * Binds one section's items to icon-and-name cells and sends each tap to openMenuItem with the
     * item's code.
     */
    public class SubMenuAdapter extends RecyclerView.Adapter<SubMenuAdapter.ViewHolder> {

        private List<NavDrawerItemNew> items;

        public SubMenuAdapter(List<NavDrawerItemNew> items) {
            this.items = items;
        }

        /**
         * Inflated against the grid with attachToRoot false, so the cell's XML layout parameters
         * apply when the grid adds it.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_single_item_more_menu_child2, parent, false);
            return new ViewHolder(view);
        }

        /**
         * The item's code is captured on each bind, so a recycled holder's click opens the item it
         * currently shows.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final NavDrawerItemNew ndin = items.get(position);
            final int menuId = ndin.getCode();

            // Visibility is set on every bind so a cell reused from another position shows its
            // icon and name.
            holder.mainContainer.setVisibility(View.VISIBLE);
            holder.photoImage.setImageResource(ndin.getIcon());
            holder.photoImage.setVisibility(View.VISIBLE);
            holder.menuName.setVisibility(View.VISIBLE);
            holder.menuName.setText(ndin.getTitle());

            holder.mainContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Called on every tap before openMenuItem, including taps that end in the
                    // access-denied dialog or the logout dialog.
                    CommonUtilities.navigateHomeByRole(getActivity(), userType);

                    openMenuItem(menuId);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Caches the cell's views once per inflated cell so binding does no lookups.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            private LinearLayout mainContainer;
            private RelativeLayout innerContainer;
            private RelativeLayout photoContainer;
            private ImageView photoImage;
            private TextView menuName;

            public ViewHolder(View view) {
                super(view);

                mainContainer = (LinearLayout) view.findViewById(R.id.mainContainer);
                innerContainer = (RelativeLayout) view.findViewById(R.id.innerContainer);
                photoContainer = (RelativeLayout) view.findViewById(R.id.rl_photo);
                photoImage = (ImageView) view.findViewById(R.id.img_photo);
                menuName = (TextView) view.findViewById(R.id.tv_menu_name);
            }
        }
    }

    /**
     * The photo and the name open the same profile screen, chosen by role, over this fragment; the
     * switch button opens the account chooser.
     */
    public void setClickListeners() {
        profilePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtilities.navigateHomeByRole(getActivity(), userType);

                Fragment fragment = null;

                // Admin roles open UserProfileFragment, guard roles
                // SecurityUserProfileNewFragment, and resident roles ProfileFragment with
                // FRAGMENT_FROM naming this menu.
                switch (userType) {
                    case "OWNER":
                    case "STAFF":
                    case "COMMITTEE":
                        fragment = new UserProfileFragment();
                        break;
                    case "SECGUARD":
                    case "SECGUARDHS":
                        fragment = new SecurityUserProfileNewFragment();
                        break;
                    case "RESIDENT":
                    case "RESIDENTOWNER":
                        fragment = new ProfileFragment();

                        Bundle args = new Bundle();
                        args.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                        fragment.setArguments(args);
                        break;
                }

                // Hides this menu and adds the screen on top in frame_container under the back
                // stack name MoreUserMenuFragment, so Back pops the transaction, removing the
                // screen and showing this menu again with its state kept.
                getActivity().getSupportFragmentManager().beginTransaction().hide(MoreUserMenuFragment.this)
                        .add(R.id.frame_container, fragment).addToBackStack("MoreUserMenuFragment")
                        .commit();
            }
        });

        // Same role switch and transaction as the photo listener.
        profileTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtilities.navigateHomeByRole(getActivity(), userType);

                Fragment fragment = null;

                switch (userType) {
                    case "OWNER":
                    case "STAFF":
                    case "COMMITTEE":
                        fragment = new UserProfileFragment();
                        break;
                    case "SECGUARD":
                    case "SECGUARDHS":
                        fragment = new SecurityUserProfileNewFragment();
                        break;
                    case "RESIDENT":
                    case "RESIDENTOWNER":
                        fragment = new ProfileFragment();

                        Bundle args = new Bundle();
                        args.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                        fragment.setArguments(args);
                        break;
                }

                getActivity().getSupportFragmentManager().beginTransaction().hide(MoreUserMenuFragment.this)
                        .add(R.id.frame_container, fragment).addToBackStack("MoreUserMenuFragment")
                        .commit();
            }
        });

        // Reachable only when accountCount is above 1, since bindViews hides the button otherwise.
        switchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ChooseLoginProfileActivityNew.class);
                intent.putExtra("FRAGMENT_FROM", "More");
                getActivity().startActivity(intent);
            }
        });
    }

    /**
     * Reopens the role's profile screen as soon as the view is created when this menu was opened
     * with FRAGMENT_FROM "EditProfileFragment" in any letter case; the screen sits above the
     * hidden menu on the back stack.
     */
    private void openProfileEditor() {
        if (fragmentFrom.equalsIgnoreCase("EditProfileFragment")) {

            CommonUtilities.navigateHomeByRole(getActivity(), userType);

            Fragment fragment = null;

            switch (userType) {
                case "OWNER":
                case "STAFF":
                case "COMMITTEE":
                    fragment = new UserProfileFragment();
                    break;
                case "SECGUARD":
                case "SECGUARDHS":
                    fragment = new SecurityUserProfileNewFragment();
                    break;
                case "RESIDENT":
                case "RESIDENTOWNER":
                    fragment = new ProfileFragment();

                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                    fragment.setArguments(args);
                    break;
            }

            getActivity().getSupportFragmentManager().beginTransaction().hide(MoreUserMenuFragment.this)
                    .add(R.id.frame_container, fragment).addToBackStack("MoreUserMenuFragment")
                    .commit();
        }
    }

    /**
     * The module and role rule of the checks in openMenuItem, for one module and one role (either
     * may be null): a module that is present and disabled denies, then a role that is present and
     * not allowed denies. A denial shows the access-denied dialog.
     */
    private boolean isMenuAllowed(String module, String role) {
        // Example: E-BILLING present and disabled with a null role makes the module term false, so
        // the result is false and the dialog shows. ANNOUNCEMENTS enabled with
        // NEIGHBOUR_ANNOUNCEMENTS absent makes both terms true, so the screen opens. An empty
        // module or role map counts as allowed.
        return isMenuAllowed((module == null || CommonUtilities.moduleSettingManagers.get(module) == null
                || CommonUtilities.moduleSettingManagers.get(module).isEnabled())
                && (role == null || !CommonUtilities.systemRoleManagers.containsKey(role)
                || CommonUtilities.systemRoleManagers.get(role).isAllowed()));
    }

    /** The answer of an item's rule (its icon's flag); a denial shows the access-denied dialog. */
    private boolean isMenuAllowed(boolean allowed) {
        // Returns the flag unchanged, so callers use the call itself as their if condition.
        if (!allowed) {
            CommonUtilities.showAccessDeniedDialog(getActivity());
        }
        return allowed;
    }

    /** The screen with FRAGMENT_FROM naming this menu, for the items whose screens read it. */
    private Fragment fromMenu(Fragment fragment) {
        // Makes a new bundle each time, so any arguments set on the screen earlier are replaced.
        Bundle bundle = new Bundle();
        bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
        fragment.setArguments(bundle);
        return fragment;
    }

    // Opens the screen for a sub menu id after checking module settings and role permissions
    private void openMenuItem(int menuId) {
        // Every case either sets fragment or leaves it null; a null fragment, from a refusal, a
        // dialog item (21, 35) or an unknown code, skips the transaction at the end.
        Fragment fragment = null;

        // A fresh empty bundle per call; several cases replace it with another before adding their
        // own FRAGMENT_FROM.
        Bundle bundle = new Bundle();

        switch (menuId) {
            // Profile and manage unit check only their role: an empty role map or a missing key
            // allows, and these two screens get the key caller instead of FRAGMENT_FROM.
            case 0:
                if (CommonUtilities.systemRoleManagers.isEmpty()) {
                    fragment = new NeighbourhoodInformationFragmentNew();

                    bundle.putString("caller", "MoreUserMenuFragment");
                    fragment.setArguments(bundle);
                } else {
                    if (!CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_PROFILE")) {
                        fragment = new NeighbourhoodInformationFragmentNew();

                        bundle.putString("caller", "MoreUserMenuFragment");
                        fragment.setArguments(bundle);
                    } else {
                        if (CommonUtilities.systemRoleManagers.get("NEIGHBOUR_PROFILE").isAllowed()) {
                            fragment = new NeighbourhoodInformationFragmentNew();

                            bundle.putString("caller", "MoreUserMenuFragment");
                            fragment.setArguments(bundle);
                        } else {
                            CommonUtilities.showAccessDeniedDialog(getActivity());
                        }
                    }
                }
                break;
            case 1:
                if (CommonUtilities.systemRoleManagers.isEmpty()) {
                    fragment = new UnitBlockStreetListFragment();

                    bundle.putString("caller", "MoreUserMenuFragment");
                    fragment.setArguments(bundle);
                } else {
                    if (!CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_MANAGE_UNIT")) {
                        fragment = new UnitBlockStreetListFragment();

                        bundle.putString("caller", "MoreUserMenuFragment");
                        fragment.setArguments(bundle);
                    } else {
                        if (CommonUtilities.systemRoleManagers.get("NEIGHBOUR_MANAGE_UNIT").isAllowed()) {
                            fragment = new UnitBlockStreetListFragment();

                            bundle.putString("caller", "MoreUserMenuFragment");
                            fragment.setArguments(bundle);
                        } else {
                            CommonUtilities.showAccessDeniedDialog(getActivity());
                        }
                    }
                }
                break;
            // The shared lines after this branch call setArguments on fragment, so each refusal
            // here returns at once instead of breaking with fragment still null. Example:
            // INCIDENT_REPORT present and enabled with REPORT_INCIDENT_REPORT present and refused:
            // the dialog shows and nothing opens.
            case 10:
                if (CommonUtilities.moduleSettingManagers.isEmpty()) {
                    if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                        if (CommonUtilities.systemRoleManagers.containsKey("REPORT_INCIDENT_REPORT")) {
                            if (CommonUtilities.systemRoleManagers.get("REPORT_INCIDENT_REPORT").isAllowed()) {
                                fragment = new FeedbackInquiryListingFragment();
                                bundle = new Bundle();
                            } else {
                                CommonUtilities.showAccessDeniedDialog(getActivity());
                                return;
                            }
                        } else {
                            fragment = new FeedbackInquiryListingFragment();
                            bundle = new Bundle();
                        }
                    } else {
                        fragment = new FeedbackInquiryListingFragment();
                        bundle = new Bundle();
                    }
                } else {
                    if (!CommonUtilities.moduleSettingManagers.containsKey("INCIDENT_REPORT")) {
                        fragment = new FeedbackInquiryListingFragment();
                        bundle = new Bundle();
                    } else {
                        if (!CommonUtilities.moduleSettingManagers.get("INCIDENT_REPORT").isEnabled()) {
                            CommonUtilities.showAccessDeniedDialog(getActivity());
                            return;
                        }

                        if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                            if (CommonUtilities.systemRoleManagers.containsKey("REPORT_INCIDENT_REPORT")) {
                                if (CommonUtilities.systemRoleManagers.get("REPORT_INCIDENT_REPORT").isAllowed()) {
                                    fragment = new FeedbackInquiryListingFragment();
                                    bundle = new Bundle();
                                } else {
                                    CommonUtilities.showAccessDeniedDialog(getActivity());
                                    return;
                                }
                            } else {
                                fragment = new FeedbackInquiryListingFragment();
                                bundle = new Bundle();
                            }
                        } else {
                            fragment = new FeedbackInquiryListingFragment();
                            bundle = new Bundle();
                        }
                    }
                }

                // Reached only with a fragment set, since every refusing path in this case
                // returned.
                bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                fragment.setArguments(bundle);
                break;
            // Without a return, a refused path here leaves fragment null and the final null check
            // stops the transaction. A present E-DOCUMENTS module must be enabled, then
            // NEIGHBOUR_DOCUMENTS, if present, must be allowed.
            case 13:
                if (CommonUtilities.moduleSettingManagers.isEmpty()) {
                    if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                        if (CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_DOCUMENTS")) {
                            if (CommonUtilities.systemRoleManagers.get("NEIGHBOUR_DOCUMENTS").isAllowed()) {
                                fragment = new ImportantDocumentTabFragment();
                            } else {
                                CommonUtilities.showAccessDeniedDialog(getActivity());
                            }
                        } else {
                            fragment = new ImportantDocumentTabFragment();
                        }
                    } else {
                        fragment = new ImportantDocumentTabFragment();
                    }
                } else {
                    if (CommonUtilities.moduleSettingManagers.containsKey("E-DOCUMENTS")) {
                        if (CommonUtilities.moduleSettingManagers.get("E-DOCUMENTS").isEnabled()) {
                            if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                                if (CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_DOCUMENTS")) {
                                    if (CommonUtilities.systemRoleManagers.get("NEIGHBOUR_DOCUMENTS").isAllowed()) {
                                        fragment = new ImportantDocumentTabFragment();
                                    } else {
                                        CommonUtilities.showAccessDeniedDialog(getActivity());
                                    }
                                } else {
                                    fragment = new ImportantDocumentTabFragment();
                                }
                            } else {
                                fragment = new ImportantDocumentTabFragment();
                            }
                        } else {
                            CommonUtilities.showAccessDeniedDialog(getActivity());
                        }
                    } else {
                        fragment = new ImportantDocumentTabFragment();
                    }
                }
                break;
            // Same rule as e-documents, with the CONTACTS module and the NEIGHBOUR_CONTACTS role.
            case 14:
                if (CommonUtilities.moduleSettingManagers.isEmpty()) {
                    if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                        if (CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_CONTACTS")) {
                            if (CommonUtilities.systemRoleManagers.get("NEIGHBOUR_CONTACTS").isAllowed()) {
                                fragment = new ImportantContactTabFragment();
                            } else {
                                CommonUtilities.showAccessDeniedDialog(getActivity());
                            }
                        } else {
                            fragment = new ImportantContactTabFragment();
                        }
                    } else {
                        fragment = new ImportantContactTabFragment();
                    }
                } else {
                    if (CommonUtilities.moduleSettingManagers.containsKey("CONTACTS")) {
                        if (CommonUtilities.moduleSettingManagers.get("CONTACTS").isEnabled()) {
                            if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                                if (CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_CONTACTS")) {
                                    if (CommonUtilities.systemRoleManagers.get("NEIGHBOUR_CONTACTS").isAllowed()) {
                                        fragment = new ImportantContactTabFragment();
                                    } else {
                                        CommonUtilities.showAccessDeniedDialog(getActivity());
                                    }
                                } else {
                                    fragment = new ImportantContactTabFragment();
                                }
                            } else {
                                fragment = new ImportantContactTabFragment();
                            }
                        } else {
                            CommonUtilities.showAccessDeniedDialog(getActivity());
                        }
                    } else {
                        fragment = new ImportantContactTabFragment();
                    }
                }
                break;
            // Codes 15 to 17 open GuestHomeFragment, the news and events screen and
            // ProjectFaqFragment with no check and no arguments.
            case 15:
                fragment = new GuestHomeFragment();
                break;
            case 16:
                fragment = new com.ixririx.ipjh.guest.NewsEventsMainFragment();
                break;
            case 17:
                fragment = new ProjectFaqFragment();
                break;
            // SettingFragment and InformationFragment (36) both receive FRAGMENT_FROM naming this
            // menu.
            case 20:
                fragment = new SettingFragment();

                bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                fragment.setArguments(bundle);
                break;
            // Shows the logout dialog with the session token; fragment stays null, so no screen is
            // added.
            case 21:
                new AlertDialogManager().showLogoutDialog(getActivity(), token);
                break;
            case 22:
                fragment = new MembershipFragment();
                break;
            case 23:
                fragment = new PromotionListingFragment();
                break;
            // Opens the language dialog; the choice is handled by languageOptionClickListener, not
            // by a screen here.
            case 35:
                showLanguageDialog();
                break;
            case 36:
                fragment = new InformationFragment();

                bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                fragment.setArguments(bundle);
                break;
            // As with code 10, refusals return before the shared setArguments. A DEFECT_REPORT key
            // mapped to null counts as no module setting, so only the role decides, just as when
            // the key is missing.
            case 44:
                if (CommonUtilities.moduleSettingManagers.isEmpty()) {
                    if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                        if (CommonUtilities.systemRoleManagers.containsKey("REPORT_DEFECT_REPORT")) {
                            if (CommonUtilities.systemRoleManagers.get("REPORT_DEFECT_REPORT").isAllowed()) {
                                fragment = new DefectReportListingFragment();
                                bundle = new Bundle();
                            } else {
                                CommonUtilities.showAccessDeniedDialog(getActivity());
                                return;
                            }
                        } else {
                            fragment = new DefectReportListingFragment();
                            bundle = new Bundle();
                        }
                    } else {
                        fragment = new DefectReportListingFragment();
                        bundle = new Bundle();
                    }
                } else {
                    if (CommonUtilities.moduleSettingManagers.containsKey("DEFECT_REPORT")) {
                        if (CommonUtilities.moduleSettingManagers.get("DEFECT_REPORT") != null) {
                            if (CommonUtilities.moduleSettingManagers.get("DEFECT_REPORT").isEnabled()) {
                                if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                                    if (CommonUtilities.systemRoleManagers.containsKey("REPORT_DEFECT_REPORT")) {
                                        if (CommonUtilities.systemRoleManagers.get("REPORT_DEFECT_REPORT").isAllowed()) {
                                            fragment = new DefectReportListingFragment();
                                            bundle = new Bundle();
                                        } else {
                                            CommonUtilities.showAccessDeniedDialog(getActivity());
                                            return;
                                        }
                                    } else {
                                        fragment = new DefectReportListingFragment();
                                        bundle = new Bundle();
                                    }
                                } else {
                                    fragment = new DefectReportListingFragment();
                                    bundle = new Bundle();
                                }
                            } else {
                                CommonUtilities.showAccessDeniedDialog(getActivity());
                                return;
                            }
                        } else {
                            if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                                if (CommonUtilities.systemRoleManagers.containsKey("REPORT_DEFECT_REPORT")) {
                                    if (CommonUtilities.systemRoleManagers.get("REPORT_DEFECT_REPORT").isAllowed()) {
                                        fragment = new DefectReportListingFragment();
                                        bundle = new Bundle();
                                    } else {
                                        CommonUtilities.showAccessDeniedDialog(getActivity());
                                        return;
                                    }
                                } else {
                                    fragment = new DefectReportListingFragment();
                                    bundle = new Bundle();
                                }
                            } else {
                                fragment = new DefectReportListingFragment();
                                bundle = new Bundle();
                            }
                        }
                    } else {
                        fragment = new DefectReportListingFragment();
                        bundle = new Bundle();
                    }
                }

                bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                fragment.setArguments(bundle);
                break;
            // The admin key collection checks only NEIGHBOUR_KEY_COLLECTION; the module is not
            // read here, and a disabled module keeps code 45 out of the sections altogether.
            case 45:
                if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                    if (CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_KEY_COLLECTION")) {
                        if (CommonUtilities.systemRoleManagers.get("NEIGHBOUR_KEY_COLLECTION").isAllowed()) {
                            fragment = new KeyCollectionMainFragment();
                        } else {
                            CommonUtilities.showAccessDeniedDialog(getActivity());
                        }
                    } else {
                        fragment = new KeyCollectionMainFragment();
                    }
                } else {
                    fragment = new KeyCollectionMainFragment();
                }
                break;
            // The resident key collection checks only the module: a missing key or a key mapped to
            // null allows, and a present, disabled module shows the dialog.
            case 46:
                if (CommonUtilities.moduleSettingManagers.isEmpty()) {
                    fragment = new ResidentKeyCollectionMainFragment();
                } else {
                    if (CommonUtilities.moduleSettingManagers.containsKey("KEY_COLLECTION")) {
                        if (CommonUtilities.moduleSettingManagers.get("KEY_COLLECTION") == null || CommonUtilities.moduleSettingManagers.get("KEY_COLLECTION").isEnabled()) {
                            fragment = new ResidentKeyCollectionMainFragment();
                        } else {
                            CommonUtilities.showAccessDeniedDialog(getActivity());
                        }
                    } else {
                        fragment = new ResidentKeyCollectionMainFragment();
                    }
                }
                break;
            // The resident entries open their screens as the resident drawer
            // (ResidenceHomeActivityNew) opens them, behind the rule that greys their icon in
            // applyMenuAvailability. The admin's items that open the same screen share its case.
            case 60:
            case 93:
                if (isMenuAllowed("ANNOUNCEMENTS", "NEIGHBOUR_ANNOUNCEMENTS")) {
                    fragment = fromMenu(new AnnouncementNewFragment());
                }
                break;
            case 61:
            case 92:
                if (isMenuAllowed("MANAGE_EVENT", "NEIGHBOUR_MANAGE_EVENT")) {
                    fragment = fromMenu(new EventListingFragment());
                }
                break;
            case 62:
                fragment = fromMenu(new UserGuideListingFragment());
                break;
            case 63:
                if (isMenuAllowed(null, "VISITOR_MANAGE_VISITOR")) {
                    fragment = new TabResidentVisitorsFragment();
                }
                break;
            case 64:
                if (isMenuAllowed(null, "VISITOR_MANAGE_VISITOR")) {
                    fragment = new InvitationFragment();
                }
                break;
            // Pre-registration (65), my visits (66), panic test (69), emergency contact (70), my
            // payment (72), my unit (74) and the merchant screens open with no access check.
            case 65:
                fragment = new SearchNeighbourhoodFragmentNew();
                break;
            case 66:
                fragment = new TabMyVisitsInfoFragment();
                break;
            // Admin code 101 uses the same module and role pair, for its own emergency history
            // screen.
            case 67:
                if (isMenuAllowed("PANIC_BUTTON", "REPORT_EMERGENCY_EVENT_HISTORY")) {
                    fragment = fromMenu(new TabResidentEmergencyHistoryFragment());
                }
                break;
            case 69:
                fragment = new PanicButtonTestFragment();
                break;
            case 70:
                fragment = new EmergencyContactFragment();
                break;
            // TabPaymentFragment and the payment screens it opens return to the resident home
            // after a payment when their root is "ResidenceHomeBottomMenuFragment".
            case 71:
                if (isMenuAllowed("E-BILLING", null)) {
                    fragment = new TabPaymentFragment();
                    bundle.putString("FRAGMENT_FROM", "ResidenceHomeBottomMenuFragment");
                    fragment.setArguments(bundle);
                }
                break;
            case 72:
                fragment = new MyPaymentFragment();
                break;
            case 73:
                if (isMenuAllowed("ACCOUNT_STATEMENT", null)) {
                    fragment = fromMenu(new AccountStatementListingFragment());
                }
                break;
            case 74:
                fragment = new MyUnitResidentsListFragmentNew();
                break;
            case 75:
                // Both resident facility items check only the FACILITIES module, so the booking
                // role that greys the admin booking icon does not affect them.
                if (isMenuAllowed("FACILITIES", null)) {
                    fragment = new FacilitiesFragment();
                }
                break;
            case 76:
                if (isMenuAllowed("FACILITIES", null)) {
                    fragment = new MyBookingFragment();
                }
                break;
            case 77:
                // The poll listing gets FRAGMENT_FROM "ResidentHomeActivity" rather than this
                // menu's name, unlike most screens opened here.
                if (isMenuAllowed("E-POLLING", "NEIGHBOUR_E_POLLING")) {
                    fragment = new PollListingFragment();
                    bundle.putString("FRAGMENT_FROM", "ResidentHomeActivity");
                    fragment.setArguments(bundle);
                }
                break;
            case 78:
            case 103:
                if (isMenuAllowed(null, "NEIGHBOUR_COMMITTEE_MEMBER")) {
                    fragment = new CommitteeMemberFragment();
                }
                break;
            // Security, the door list and the lift list are refused by the rules that grey their
            // icons (two roles, or the availability and module flags). The door and lift lists read
            // the resident home's offline flags (lastFragmentName "RESIDENT"), so they open in the
            // resident home.
            case 79:
                if (isMenuAllowed(securityAllowed)) {
                    fragment = new TabResidentSecurityInfoFragment();
                }
                break;
            case 80:
            case 99:
                if (isMenuAllowed(doorAccessAllowed)) {
                    fragment = fromMenu(new DoorAccessListingFragment());
                }
                break;
            case 81:
            case 100:
                if (isMenuAllowed(bleLiftAllowed)) {
                    fragment = fromMenu(new LiftAccessListingFragment());
                }
                break;
            case 82:
                fragment = new ExploreFragment();
                break;
            case 83:
                fragment = new FavouriteFragment();
                break;
            // The favourites list goes back to this menu.
            case 84:
                if (isMenuAllowed(null, "VISITOR_MANAGE_VISITOR")) {
                    fragment = fromMenu(new FavouriteVisitorListingFragment());
                }
                break;
            // Pre-VP inspection and the handover checklist open for admins with no access check.
            case 50:
                fragment = new PreVPInspectionFragment();
                break;
            case 51:
                fragment = new HandoverChecklistFragment();
                break;
            // Admin facility booking needs both the FACILITIES module and the booking role; with
            // the module enabled and the role refused, the dialog shows and nothing opens.
            case 90:
                if (isMenuAllowed("FACILITIES", "FACILITY_BOOKING_MANAGE_FACILITY_BOOKING")) {
                    fragment = fromMenu(new AdminFacilityBookingFragment());
                }
                break;
            case 91:
                if (isMenuAllowed("E-POLLING", "NEIGHBOUR_E_POLLING")) {
                    fragment = new TabEPollingFragment();
                }
                break;
            // Items 94 and 102 are refused by the rules that grey their icons (two roles, or the
            // availability and module flags).
            case 94:
                if (isMenuAllowed(securityAllowed)) {
                    fragment = new TabSecurityCompanyInfoFragment();
                }
                break;
            case 95:
                if (isMenuAllowed(null, "VISITOR_MANAGE_VISITOR")) {
                    fragment = new TabVisitorFragment();
                }
                break;
            case 96:
                if (isMenuAllowed(null, "VISITOR_MANAGE_VISITOR")) {
                    fragment = new VisitorCheckedInNewFragment();
                }
                break;
            case 97:
                if (isMenuAllowed(null, "VISITOR_MANAGE_VISITOR")) {
                    fragment = new VisitorBlacklistedNewFragment();
                }
                break;
            case 98:
                if (isMenuAllowed(null, "VISITOR_MANAGE_VISITOR")) {
                    fragment = fromMenu(new VisitorHistoryFragment());
                }
                break;
            case 101:
                if (isMenuAllowed("PANIC_BUTTON", "REPORT_EMERGENCY_EVENT_HISTORY")) {
                    fragment = fromMenu(new EmergencyHistoryAGFragment());
                }
                break;
            case 102:
                if (isMenuAllowed(liveViewAllowed)) {
                    fragment = new CameraListingFragment();
                }
                break;
            // The flag is cleared only by a refused NEIGHBOUR_KEY_COLLECTION role in
            // applyMenuAvailability; a disabled KEY_COLLECTION module leaves it true.
            case 104:
                if (isMenuAllowed(neighbourKeyCollectionVisible)) {
                    fragment = new VPHistoryFragment();
                }
                break;
            case 105:
                fragment = fromMenu(new AdminUserGuideListingFragment());
                break;
            case 106:
                fragment = fromMenu(new AboutFragment());
                break;
            case 107:
                fragment = fromMenu(new HelpFragment());
                break;
            case 108:
                fragment = fromMenu(new TermsOfUseFragment());
                break;
        }

        // Same hide, add and back stack step as the profile listeners, so Back returns to this
        // menu.
        if (fragment != null) {
            getActivity().getSupportFragmentManager().beginTransaction().hide(MoreUserMenuFragment.this)
                    .add(R.id.frame_container, fragment).addToBackStack("MoreUserMenuFragment")
                    .commit();
        }
    }

    /**
     * Applies the locale for the given language to this fragment's resources, then stores and
     * sends selectedLanguageCode if it differs from the stored code. Callers must set
     * selectedLanguageCode first; the language argument only feeds the Locale.
     */
    public void setLanguage(final String language) {
        locale = new Locale(language);

        Resources res = this.getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
        conf.locale = locale;
        // updateConfiguration changes the shared Resources object, so strings loaded after this
        // call come in the new language; views already showing text keep theirs.
        res.updateConfiguration(conf, dm);

        currentLanguageCode = selectedLanguageCode;
        storedLanguageCode = preferences.getString("languageCode", "");

        // Example: stored "EN" and a choice of Melayu give "MY", which differs, so it is written
        // and, when logged in, sent to the server. Choosing English again matches "EN": the locale
        // is still applied, but nothing is written or sent and the home activity is not opened
        // again.
        if (!storedLanguageCode.equals(selectedLanguageCode)) {
            // commit writes synchronously, so the new code is saved before the server call starts.
            preferences.edit().putString("languageCode", selectedLanguageCode).commit();

            // The server call is what leads to the session rewrite and the home activity, both in
            // updtLanguage.onPostExecute; a logged-out user gets only the locale and the stored
            // code.
            if (isLoggedIn) {
                new updtLanguage("updtLanguage", token, userId, selectedLanguageCode).execute();
            }
        }
    }

    /**
     * Shared by the four language buttons; it dismisses the dialog first, then pairs each button
     * with a stored code and a Locale language.
     */
    private View.OnClickListener languageOptionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            languageDialog.dismiss();

            // Each case sets selectedLanguageCode before calling setLanguage, which reads that
            // field.
            switch (v.getId()) {
                case R.id.btn_chinese_simplified:
                    selectedLanguageCode = "SC";
                    setLanguage("zh");
                    break;
                case R.id.btn_chinese_traditional:
                    selectedLanguageCode = "TC";
                    setLanguage("za");
                    break;
                case R.id.btn_english:
                    selectedLanguageCode = "EN";
                    setLanguage("en");
                    break;
                case R.id.btn_melayu:
                    selectedLanguageCode = "MY";
                    setLanguage("ms");
                    break;
            }

            // Read after setLanguage, so it holds the code just written when the choice changed,
            // or the earlier stored one otherwise.
            savedLanguageCode = preferences.getString("languageCode", "");
        }
    };

    /**
     * Builds the dialog from dialog_language_option; the language buttons go through
     * languageOptionClickListener and cancel only closes it.
     */
    private void showLanguageDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View promptView = inflater.inflate(R.layout.dialog_language_option, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(promptView);
        // Not cancelable, so Back and outside taps leave it open; only a language button or cancel
        // closes it.
        builder.setCancelable(false);

        Button btnChineseSimplified;
        Button btnChineseTraditional;
        Button btnEnglish;
        Button btnMelayu;
        Button btnCancel;
        LinearLayout layoutRoot;

        btnChineseSimplified = (Button) promptView.findViewById(R.id.btn_chinese_simplified);
        btnChineseTraditional = (Button) promptView.findViewById(R.id.btn_chinese_traditional);
        btnEnglish = (Button) promptView.findViewById(R.id.btn_english);
        btnMelayu = (Button) promptView.findViewById(R.id.btn_melayu);
        btnCancel = (Button) promptView.findViewById(R.id.btn_cancel);
        layoutRoot = (LinearLayout) promptView.findViewById(R.id.layout_root);

        // On API 21 and above the dialog root and cancel button take the shared dialog drawables;
        // older versions keep the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnCancel.setBackgroundResource(R.drawable.common_dialog_button_white);
        }

        languageDialog = builder.create();
        // The window background is made transparent, so only the layout's own background is drawn
        // around the content.
        languageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        languageDialog.show();

        // Listeners are set after show on this same thread, so no tap can be handled before they
        // are in place.
        btnChineseSimplified.setOnClickListener(languageOptionClickListener);
        btnChineseTraditional.setOnClickListener(languageOptionClickListener);
        btnEnglish.setOnClickListener(languageOptionClickListener);
        btnMelayu.setOnClickListener(languageOptionClickListener);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                languageDialog.dismiss();
            }
        });
    }

    /**
     * Starts the role's home activity with caller naming this menu; for the guard roles and any
     * other role no intent is made and nothing happens.
     */
    public void openHomeActivity() {
        Log.d("MoreUserMenuFragment", userType);

        Intent i = null;

        switch (userType) {
            case "OWNER":
                i = new Intent(getActivity(), CommitteeHomeActivityBM.class);
                break;
            case "STAFF":
                i = new Intent(getActivity(), CommitteeHomeActivityBM.class);
                break;
            case "COMMITTEE":
                i = new Intent(getActivity(), CommitteeHomeActivityBM.class);
                break;
            case "RESIDENT":
                i = new Intent(getActivity(), ResidenceHomeActivityBM.class);
                break;
            case "RESIDENTOWNER":
                i = new Intent(getActivity(), ResidenceHomeActivityBM.class);
                break;
        }

        if (i != null) {
            // CLEAR_TOP finishes any activities above an existing instance of the target in the
            // task.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Bundle extras = new Bundle();
            extras.putString("caller", "MoreUserMenuFragment");
            i.putExtras(extras);

            startActivity(i);

            // Zero animations, so the switch to the home activity shows no transition.
            getActivity().overridePendingTransition(0, 0);
        }
    }

    /**
     * Sends the chosen language to the server off the main thread, then rebuilds the session from
     * this fragment's copies and opens the home activity. The action, token, user id and language
     * come in through the constructor; execute passes no parameters.
     */
    public class updtLanguage extends AsyncTask<String, Context, Void> {

        WebService webService = new WebService();

        /**
         * token and userId shadow the fragment's fields of the same names; onPostExecute names the
         * outer ones through MoreUserMenuFragment.this, and both hold the same values because
         * setLanguage passes the fragment's own.
         */
        private final String action, token, userId, language;

        public updtLanguage(String action, String token, String userId, String language) {
            this.action = action;
            this.token = token;
            this.userId = userId;
            this.language = language;
        }

        /**
         * Shows the shared loading dialog on the main thread before the request starts;
         * onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showLoadingDialog(getActivity(), getResources().
                    getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(String... params) {
            // Fills the fragment's shared requestParams with the action name, token, company user
            // id and language code.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyUserId", userId);
            requestParams.put("sLanguage", language);

            // invokeProjectService runs synchronously on this background thread; the map it
            // returns must carry a success value for the next line.
            responseMap = webService.invokeProjectService(requestParams);
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            return null;
        }

        /**
         * Runs on the main thread after the request, whatever the response said.
         */
        @Override
        protected void onPostExecute(Void result) {
            CommonUtilities.dismissProgressDialog();

            // The fragment may have been detached while the request ran; when it is not added, the
            // session rewrite and home activity are skipped, though the loading dialog is still
            // dismissed.
            if (isAdded()) {
                SessionManager sessionManager = new SessionManager(getActivity());

                // The session is cleared and saved again from the copies made in onCreate, so any
                // session values that changed since onCreate are replaced by those copies.
                sessionManager.clearSession();
                sessionManager.saveFullSession(MoreUserMenuFragment.this.token, MoreUserMenuFragment.this.userId, companyId, cloudCompanyId,
                        companyType, companyPropertyType, userType, userName,
                        userGender, userIdLicense, companyName, condoId,
                        companyLogo, userPhoto, accountsInfo, accountCount,
                        unitNo, unitId, profileId, lotNo);

                // Runs only after the session has been saved again.
                openHomeActivity();
            }
        }
    }
}
