/*
 * Shows a list of user-guide rows, each of which opens a fixed web guide URL with its title in a
 * WebviewFragment placed in frame_container. onCreate reads the session's user type and the
 * optional arguments, then caches every row title from string resources. onCreateView inflates the
 * layout, binds the rows, attaches listeners and then applies role rules, in that order, because
 * both later steps dereference the bound fields. Owner/staff and resident roles see a filtered
 * list, while any other or null user type is sent straight to one guide, with checkedFlag limiting
 * that jump to once per fragment instance.
 */
package com.ixririx.ipjh.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.HashMap;

/**
 * Holds no guide data of its own: each row's URL is written inline in its click listener, and the
 * title comes from the fields cached by loadTitles.
 */
public class UserGuideListingFragment extends Fragment {

    /**
     * userType starts as an empty string but is overwritten in onCreate with the session map
     * value, which can be null if the map has no "usertype" key; applyRoleVisibility checks for
     * that null, and fragmentFrom keeps its empty default when no arguments were passed.
     */
    private String token = "", userType = "", fragmentFrom="";
    private TextView tvHostName, tvUnitOwner;
    private ImageButton backButton;
    /**
     * The numbered pairs (visitor management 1/2, cloud surveillance 1/2) open the same URL with
     * the same title; applyRoleVisibility hides one of each pair per role group, so owner/staff
     * keep the 2 visitor-management row and the 1 cloud row, and residents keep the opposite ones.
     */
    private LinearLayout adminGuideLayout, adminAbridgedGuideLayout, paymentModuleGuideLayout, unitOwnerGuideLayout, securityGuardTabletPanelGuideLayout,
            securityGuardGuideLayout, visitorGuideLayout, panicButtonGuideLayout, manageEventGuideLayout, epollingGuideLayout, facilityBookingGuideLayout,
            incidentReportGuideLayout, cloudSurveillanceGuideLayout1, cloudSurveillanceGuideLayout2, smartLiftGuideLayout, smartDoorGuideLayout, smartBarrierGuideLayout,
            eAnnouncementGuideLayout, visitorManagementGuideLayout1, visitorManagementGuideLayout2, eDocumentsGuideLayout, contactsGuideLayout;
    /**
     * Filled once in onCreate and passed unchanged as the "title" argument of WebviewFragment; the
     * auto-redirect in applyRoleVisibility also reads securityGuardsTitle and visitorTitle, so
     * these must be loaded before onCreateView runs.
     */
    private String  announcementsTitle, securityGuardTabletPanelTitle, securityGuardsTitle, visitorTitle, visitorManagementResidentTitle, panicButtonTitle, manageEventTitle,
            epollingTitle, facilityBookingTitle, incidentReportTitle, cloudSurveillanceTitle, smartLiftTitle, smartDoorTitle, smartBarrierTitle, contactsTitle,
            eDocumentsTitle, roleAdminTitle, adminAbridgedTitle, paymentModuleTitle, unitOwnerTitle;

    /**
     * Survives view recreation because it is an instance field: after the user comes back from an
     * auto-opened guide, onCreateView runs again on the same instance, and the flag stops the
     * guide from being pushed a second time.
     */
    Boolean checkedFlag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireLogin is called before getUserDetails, so the session is checked before its token
        // and user type are read.
        SessionManager sessionManager = new SessionManager(getActivity());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        // Arguments are optional; when none were set the bundle is null and fragmentFrom stays
        // empty.
        Bundle bundle = this.getArguments();

        if(bundle !=null){
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
        }
        // Runs in onCreate, where the fragment is attached and getResources is available, so every
        // title exists before any listener or the auto-redirect can use it.
        loadTitles();
    }

    private void loadTitles(){
        roleAdminTitle = getResources().getString(R.string.txt_role_admin);
        adminAbridgedTitle = getResources().getString(R.string.txt_admin_abridged_version);
        paymentModuleTitle = getResources().getString(R.string.txt_payment_module);
        unitOwnerTitle = getResources().getString(R.string.txt_role_unit_owner);
        announcementsTitle = getResources().getString(R.string.txt_announcements);
        securityGuardTabletPanelTitle = getResources().getString(R.string.txt_security_guard_tablet_panel);
        securityGuardsTitle = getResources().getString(R.string.txt_security_guards);
        visitorTitle = getResources().getString(R.string.txt_visitor2);
        visitorManagementResidentTitle = getResources().getString(R.string.txt_visitor_management_resident);
        panicButtonTitle = getResources().getString(R.string.txt_panic_button);
        manageEventTitle = getResources().getString(R.string.txt_manage_event);
        epollingTitle = getResources().getString(R.string.txt_epolling);
        facilityBookingTitle = getResources().getString(R.string.txt_facility_booking);
        incidentReportTitle = getResources().getString(R.string.txt_incident_report);
        cloudSurveillanceTitle = getResources().getString(R.string.txt_cloud_surveillance);
        smartLiftTitle = getResources().getString(R.string.txt_smart_lift);
        smartDoorTitle = getResources().getString(R.string.txt_smart_door);
        smartBarrierTitle = getResources().getString(R.string.txt_smart_barrier);
        contactsTitle = getResources().getString(R.string.txt_contacts);
        eDocumentsTitle = getResources().getString(R.string.txt_e_documents);
    }

    /**
     * Builds a WebviewFragment with "url" and "title" arguments and swaps it into frame_container;
     * the back-stack entry named "UserGuideListingFragment" lets the back action return to this
     * list.
     */
    public void openGuide(String guideLink, String title) {
        Fragment fragment = new WebviewFragment();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("url", guideLink);
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        // commit schedules the transaction rather than running it at once, so the replacement
        // happens after the current call, such as onCreateView, has returned.
        fm.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack("UserGuideListingFragment").commit();
    }

    /**
     * Must run after bindViews, because every listener is attached to a field that bindViews
     * assigns; a row id missing from the layout would leave its field null and fail here.
     */
    public void setClickListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the top back-stack entry, leaving this list for whatever screen added it.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        adminGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGuide("https://www.guides.example/implementation_guide", roleAdminTitle);
            }
        });
        adminAbridgedGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGuide("https://www.guides.example/user_admin_training", adminAbridgedTitle);
            }
        });
        paymentModuleGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGuide("https://www.guides.example/payment_module_admin_guide", paymentModuleTitle );
            }
        });
        // The unit-owner row always opens the same guide; only the title passed to the web view
        // depends on the role.
        unitOwnerGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // STAFF and OWNER, in any letter case, get the unit-owner title; every other user
                // type, including residents whose row label is changed to the user-guide text,
                // gets the general user-guide title.
                if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER") ){
                    openGuide("https://www.guides.example/unit_owneruser_guide", unitOwnerTitle);
                }
                else {
                    openGuide("https://www.guides.example/unit_owneruser_guide", getResources().getString(R.string.txt_user_guide));
                }

            }
        });
        eAnnouncementGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGuide("https://www.guides.example/admin_announcement", announcementsTitle);
            }
        });
        securityGuardTabletPanelGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGuide("https://www.guides.example/user_guide_tabletpanel", securityGuardTabletPanelTitle);
            }
        });
        securityGuardGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGuide("https://www.guides.example/guide_security_guard", securityGuardsTitle);
            }
        });
        visitorGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGuide("https://www.guides.example/visitor_account_guide", visitorTitle);
            }
        });
        visitorManagementGuideLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGuide("https://www.guides.example/visitor_management", visitorManagementResidentTitle );
            }
        });
        // Same destination and title as visitorManagementGuideLayout1; the two rows differ only in
        // which role group sees them.
        visitorManagementGuideLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    openGuide("https://www.guides.example/visitor_management", visitorManagementResidentTitle);
            }
        });
        panicButtonGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGuide("https://www.guides.example/user_guide_panic_btn", panicButtonTitle);
            }
        });
        manageEventGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGuide("https://www.guides.example/user_guide_manage_event", manageEventTitle);
            }
        });
        epollingGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGuide("https://www.guides.example/user_guide_epolling", epollingTitle);
            }
        });
        facilityBookingGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGuide("https://www.guides.example/user_guide_booking_facility", facilityBookingTitle);
            }
        });
        incidentReportGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGuide("https://www.guides.example/user_guide_incident_report", incidentReportTitle);
            }
        });
        cloudSurveillanceGuideLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGuide("https://www.guides.example/user_guide_cloud_surveillance", cloudSurveillanceTitle);
            }
        });
        // Same destination as cloudSurveillanceGuideLayout1; only role visibility tells the two
        // rows apart.
        cloudSurveillanceGuideLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGuide("https://www.guides.example/user_guide_cloud_surveillance", cloudSurveillanceTitle);
            }
        });
        smartLiftGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGuide("https://www.guides.example/user_guide_BLE-16_Lift", smartLiftTitle);
            }
        });
        smartDoorGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGuide("https://www.guides.example/smart_door_guide", smartDoorTitle);
            }
        });
        smartBarrierGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGuide("https://www.guides.example/smart_barrier_ble2_guide", smartBarrierTitle);
            }
        });
        eDocumentsGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGuide("https://www.guides.example/UG_e-documents", eDocumentsTitle);
            }
        });
        contactsGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGuide("https://www.guides.example/UG_contacts", contactsTitle);
            }
        });


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_guide_listing, container, false);
        // Keeps the soft keyboard hidden for the window while this list is shown, since the screen
        // has no text input.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        tvHostName = (TextView) view.findViewById(R.id.tv_host_name);
        // The shared header text view is given the user-guide title on each view creation.
        tvHostName.setText(getResources().getString(R.string.txt_user_guide));

        // The order is required: listeners need bound views, and role rules both hide bound rows
        // and may open a guide using cached titles.
        bindViews(view);
        setClickListeners();
        applyRoleVisibility();

        return view;
    }

    /**
     * Matches userType without regard to case. For example "resident" hides the admin, payment,
     * guard, tablet-panel and visitor rows plus the 2 visitor-management and 1 cloud rows, and
     * relabels the unit-owner row; "OWNER" only hides the 1 visitor-management and 2 cloud rows;
     * any other value opens a guide instead of filtering the list.
     */
    public void applyRoleVisibility() {

        if (userType != null) {

            if (userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF")) {
                visitorManagementGuideLayout1.setVisibility(View.GONE);
                cloudSurveillanceGuideLayout2.setVisibility(View.GONE);
            }

            else if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                adminGuideLayout.setVisibility(View.GONE);
                adminAbridgedGuideLayout.setVisibility(View.GONE);
                paymentModuleGuideLayout.setVisibility(View.GONE);
                securityGuardTabletPanelGuideLayout.setVisibility(View.GONE);
                securityGuardGuideLayout.setVisibility(View.GONE);
                visitorGuideLayout.setVisibility(View.GONE);
                visitorManagementGuideLayout2.setVisibility(View.GONE);
                cloudSurveillanceGuideLayout1.setVisibility(View.GONE);
                tvUnitOwner.setText(getResources().getString(R.string.txt_user_guide));
            }

            else if (!checkedFlag) {
                // Set before openGuide, so a later pass over this code sees the flag already true.
                // For example "SecGuard" opens the security guard guide, while a value such as
                // "VISITOR" or any unlisted role falls to the visitor account guide; the list view
                // is still returned and then replaced in frame_container by the web view.
                checkedFlag = true;
                // Other roles go straight to their single guide
                if (userType.equalsIgnoreCase("SECGUARDHS") || userType.equalsIgnoreCase("SECGUARD")) {
                    openGuide("https://www.guides.example/guide_security_guard", securityGuardsTitle);
                } else {
                    openGuide("https://www.guides.example/visitor_account_guide", visitorTitle);
                }
            }
        }
        else if (!checkedFlag) {
        // A null user type is treated like an unlisted role and goes to the visitor account guide,
        // also only once per instance.
        checkedFlag = true;
        openGuide("https://www.guides.example/visitor_account_guide", visitorTitle);
        }
    }

    /**
     * Looks up every row within the inflated view, so each id must exist in
     * fragment_user_guide_listing; the fields are replaced each time onCreateView runs, so they
     * always point at the current view.
     */
    public void bindViews(View view){

        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        adminGuideLayout = (LinearLayout)view.findViewById(R.id.linear_admin_guide);
        adminAbridgedGuideLayout = (LinearLayout)view.findViewById(R.id.linear_admin_abridged_version_guide);
        paymentModuleGuideLayout = (LinearLayout)view.findViewById(R.id.linear_payment_module_guide);
        unitOwnerGuideLayout = (LinearLayout)view.findViewById(R.id.linear_unit_owner_guide);
        securityGuardTabletPanelGuideLayout = (LinearLayout)view.findViewById(R.id.linear_security_guard_tablet_panel_guide);
        securityGuardGuideLayout = (LinearLayout)view.findViewById(R.id.linear_security_guard_guide);
        visitorGuideLayout = (LinearLayout)view.findViewById(R.id.linear_visitor_guide);
        visitorManagementGuideLayout1 = (LinearLayout)view.findViewById(R.id.linear_visitor_management_guide1);
        visitorManagementGuideLayout2 = (LinearLayout)view.findViewById(R.id.linear_visitor_management_guide2);
        panicButtonGuideLayout = (LinearLayout)view.findViewById(R.id.linear_panic_button_guide);
        manageEventGuideLayout = (LinearLayout)view.findViewById(R.id.linear_manage_event_guide);
        epollingGuideLayout = (LinearLayout)view.findViewById(R.id.linear_epolling_guide);
        facilityBookingGuideLayout = (LinearLayout)view.findViewById(R.id.linear_facility_booking_guide);
        incidentReportGuideLayout = (LinearLayout)view.findViewById(R.id.linear_incident_report_guide);
        cloudSurveillanceGuideLayout1 = (LinearLayout)view.findViewById(R.id.linear_cloud_surveillance_guide1);
        cloudSurveillanceGuideLayout2 = (LinearLayout)view.findViewById(R.id.linear_cloud_surveillance_guide2);
        smartLiftGuideLayout = (LinearLayout)view.findViewById(R.id.linear_smart_lift_guide);
        smartDoorGuideLayout = (LinearLayout)view.findViewById(R.id.linear_smart_door_guide);
        smartBarrierGuideLayout = (LinearLayout)view.findViewById(R.id.linear_smart_barrier_guide);
        eAnnouncementGuideLayout = (LinearLayout)view.findViewById(R.id.linear_eannouncement_guide);
        eDocumentsGuideLayout = (LinearLayout)view.findViewById(R.id.linear_edocuments_guide);
        contactsGuideLayout = (LinearLayout)view.findViewById(R.id.linear_contacts_guide);
        // tvUnitOwner is only used by applyRoleVisibility, which changes its text for resident
        // roles and leaves the layout's text for all others.
        tvUnitOwner = (TextView)view.findViewById(R.id.tv_unit_owner);
    }

}
