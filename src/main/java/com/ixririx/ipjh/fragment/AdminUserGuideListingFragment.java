/*
 * Shows the admin user guides as tappable rows in four collapsible sections, and opens each guide
 * in a web view that replaces this screen. onCreate reads the logged-in user's type and any
 * FRAGMENT_FROM argument, then resolves every row title from resources. onCreateView then inflates
 * the layout, binds the views and wires the listeners. Because of that order, each title field and
 * userType is already set when a click handler reads it. Each row handler passes a fixed guide
 * address and its title to openWebGuide. That method pushes a WebviewFragment onto the back stack,
 * so going back returns to this list.
 */
package com.ixririx.ipjh.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.HashMap;

public class AdminUserGuideListingFragment extends Fragment {

    private final String tag = "AdminUserGuideListingFragment";

    /**
     * Replaced in onCreate with the session's "usertype" entry, and read only by the unit owner
     * row's listener, at click time.
     */
    private String userType = "";
    /**
     * Set from the FRAGMENT_FROM argument only when arguments exist; otherwise it keeps its empty
     * default.
     */
    private String fragmentFrom = "";

    private ImageButton backButton;
    /**
     * Tappable rows; each opens exactly one guide page through openWebGuide, paired with one of
     * the title fields below.
     */
    private LinearLayout adminGuideLayout, abridgedVersionGuideLayout, paymentModuleGuideLayout,
            unitOwnerGuideLayout, tabletPanelGuideLayout, securityGuardGuideLayout, visitorGuideLayout,
            panicButtonGuideLayout, manageEventGuideLayout, epollingGuideLayout, facilityBookingGuideLayout,
            incidentReportGuideLayout, cloudSurveillanceGuideLayout, smartLiftGuideLayout,
            smartDoorGuideLayout, smartBarrierGuideLayout, eAnnouncementGuideLayout,
            edocumentsGuide, contactsGuide, manageAdminGuide, manageUnitGuide, committeeMembersGuide;
    private LinearLayout visitorManagementGuide;
    /**
     * Section containers that the matching "more" images show and hide; the rows above sit inside
     * them.
     */
    private LinearLayout generalGroup, securityGroup, managementGroup, smartDevicesGroup;
    /**
     * Toggle icons, one per section; each switches between horizontal and vertical dots to reflect
     * whether its section is open.
     */
    private ImageView generalMoreImage, securityMoreImage, managementMoreImage, smartDeviceMoreImage;

    /**
     * Localized row titles, resolved once in loadTitles so the click handlers only read fields
     * instead of hitting resources on every tap.
     */
    private String adminRoleTitle, abridgedVersionTitle, paymentModuleTitle, unitOwnerTitle,
            announcementsTitle, tabletPanelTitle, securityGuardsTitle, visitorTitle,
            visitorManagementTitle, panicButtonTitle, manageEventTitle, epollingTitle, facilityBookingTitle,
            incidentReportTitle, cloudSurveillanceTitle, smartLiftTitle, smartDoorTitle, smartBarrierTitle,
            eDocumentsTitle, contactsTitle, manageAdminTitle, manageUnitTitle, committeeMembersTitle;

    /**
     * The fragment framework recreates fragments through this no-argument constructor, so inputs
     * must arrive through the arguments Bundle rather than constructor parameters.
     */
    public AdminUserGuideListingFragment() {
        // Required empty public constructor
    }

    /**
     * Looks up every view from the freshly inflated layout; if an id is absent, findViewById
     * returns null and the matching setOnClickListener call in setClickListeners throws, so layout
     * and ids must stay in step.
     */
    private void bindViews(View view) {
        backButton = view.findViewById(R.id.img_navigate_back);
        adminGuideLayout = view.findViewById(R.id.linear_admin_guide);
        abridgedVersionGuideLayout = view.findViewById(R.id.linear_admin_abridged_version_guide);
        paymentModuleGuideLayout = view.findViewById(R.id.linear_payment_module_guide);
        unitOwnerGuideLayout = view.findViewById(R.id.linear_unit_owner_guide);
        tabletPanelGuideLayout = view.findViewById(R.id.linear_security_guard_tablet_panel_guide);
        securityGuardGuideLayout = view.findViewById(R.id.linear_security_guard_guide);
        visitorGuideLayout = view.findViewById(R.id.linear_visitor_guide);
        visitorManagementGuide = view.findViewById(R.id.linear_visitor_management_guide);
        panicButtonGuideLayout = view.findViewById(R.id.linear_panic_button_guide);
        manageEventGuideLayout = view.findViewById(R.id.linear_manage_event_guide);
        epollingGuideLayout = view.findViewById(R.id.linear_epolling_guide);
        facilityBookingGuideLayout = view.findViewById(R.id.linear_facility_booking_guide);
        incidentReportGuideLayout = view.findViewById(R.id.linear_incident_report_guide);
        cloudSurveillanceGuideLayout = view.findViewById(R.id.linear_cloud_surveillance_guide);
        smartLiftGuideLayout = view.findViewById(R.id.linear_smart_lift_guide);
        smartDoorGuideLayout = view.findViewById(R.id.linear_smart_door_guide);
        smartBarrierGuideLayout = view.findViewById(R.id.linear_smart_barrier_guide);
        eAnnouncementGuideLayout = view.findViewById(R.id.linear_eannouncement_guide);
        edocumentsGuide = view.findViewById(R.id.linear_edocuments_guide);
        contactsGuide = view.findViewById(R.id.linear_contacts_guide);
        manageAdminGuide = view.findViewById(R.id.linear_manage_admin_guide);
        manageUnitGuide = view.findViewById(R.id.linear_manage_unit_guide);
        committeeMembersGuide = view.findViewById(R.id.linear_committee_members_guide);

        generalGroup = view.findViewById(R.id.group_general);
        securityGroup = view.findViewById(R.id.group_security);
        managementGroup = view.findViewById(R.id.group_management);
        smartDevicesGroup = view.findViewById(R.id.group_smart_devices);

        generalMoreImage = view.findViewById(R.id.img_general_more);
        securityMoreImage = view.findViewById(R.id.img_security_more);
        managementMoreImage = view.findViewById(R.id.img_management_more);
        smartDeviceMoreImage = view.findViewById(R.id.img_smart_device_more);

        // Security, management and smart devices start collapsed on every inflation; the general
        // section keeps whatever visibility the layout gives it.
        securityGroup.setVisibility(View.GONE);
        managementGroup.setVisibility(View.GONE);
        smartDevicesGroup.setVisibility(View.GONE);
    }

    /**
     * Needs the fragment to be attached, since getResources is used; it runs from onCreate, which
     * is why the fields are filled before onCreateView wires any listener.
     */
    private void loadTitles() {
        adminRoleTitle = getResources().getString(R.string.txt_role_admin);
        abridgedVersionTitle = getResources().getString(R.string.txt_admin_abridged_version);
        paymentModuleTitle = getResources().getString(R.string.txt_payment_module);
        unitOwnerTitle = getResources().getString(R.string.txt_role_unit_owner);
        announcementsTitle = getResources().getString(R.string.txt_announcements);
        tabletPanelTitle = getResources().getString(R.string.txt_security_guard_tablet_panel);
        securityGuardsTitle = getResources().getString(R.string.txt_security_guards);
        visitorTitle = getResources().getString(R.string.txt_visitor2);
        visitorManagementTitle = getResources().getString(R.string.txt_visitor_management_resident);
        panicButtonTitle = getResources().getString(R.string.txt_panic_button);
        manageEventTitle = getResources().getString(R.string.txt_manage_event);
        epollingTitle = getResources().getString(R.string.txt_epolling);
        facilityBookingTitle = getResources().getString(R.string.txt_facility_booking);
        incidentReportTitle = getResources().getString(R.string.txt_incident_report);
        cloudSurveillanceTitle = getResources().getString(R.string.txt_cloud_surveillance);
        smartLiftTitle = getResources().getString(R.string.txt_smart_lift);
        smartDoorTitle = getResources().getString(R.string.txt_smart_door);
        smartBarrierTitle = getResources().getString(R.string.txt_smart_barrier);
        eDocumentsTitle = getResources().getString(R.string.txt_e_documents);
        contactsTitle = getResources().getString(R.string.txt_contacts);
        manageAdminTitle = getResources().getString(R.string.txt_manage_admin_system_role);
        manageUnitTitle = getResources().getString(R.string.txt_manage_unit);
        committeeMembersTitle = getResources().getString(R.string.txt_committee_members);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read the logged-in user's type from the session
        SessionManager sessionManager = new SessionManager(getActivity());
        // The login check runs before the user details are read, so the details come from a
        // session that has passed it.
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        // HashMap.get yields null when "usertype" is missing, which replaces the empty-string
        // default.
        userType = user.get("usertype");

        // Arguments are optional; a fragment created without a Bundle skips this and leaves
        // fragmentFrom empty.
        if (getArguments() != null) {
            fragmentFrom = getArguments().getString("FRAGMENT_FROM");
        }

        // Titles are loaded here rather than in onCreateView, so they are set once per fragment
        // instance and are not reloaded when the view is rebuilt after returning from a guide.
        loadTitles();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_admin_user_guide_listing, container, false);
        // bindViews must run before setClickListeners, because the listeners are attached to the
        // fields it fills; reversing the two calls would dereference unset fields.
        bindViews(view);
        setClickListeners();
        return view;
    }

    /**
     * Builds a WebviewFragment whose arguments carry the address under "url" and the label under
     * "title". It then swaps that fragment into the activity's frame_container. For example,
     * tapping the smart lift row passes the smart lift page and smartLiftTitle. getActivity() is
     * only reached from click handlers, which fire while this fragment's view is shown.
     */
    public void openWebGuide(String webUrl, String title) {
        Fragment fragment = new WebviewFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("url", webUrl);
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        // replace removes this fragment's view, and addToBackStack lets a pop undo the swap. On
        // return, onCreateView runs again, so the sections collapse back to their initial state
        // and the listeners are rebound.
        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack("AdminUserGuideListingFragment").commit();
    }

    public void setClickListeners() {
        // Pops the most recent back stack entry from the activity's fragment manager, leaving this
        // screen the way it was entered.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Each row listener below follows the same pattern: a fixed guide address plus the title
        // field loaded in onCreate, handed to openWebGuide.
        adminGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebGuide("https://www.userguide.example/implementation_guide", adminRoleTitle);
            }
        });

        abridgedVersionGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebGuide("https://www.userguide.example/user_admin_training", abridgedVersionTitle);
            }
        });

        paymentModuleGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebGuide("https://www.userguide.example/payment_module_admin_guide", paymentModuleTitle);
            }
        });

        unitOwnerGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String unitOwnerGuideTitle;
                // Picks only the title, never the page. "STAFF" or "OWNER" in any letter case gets
                // the unit owner title. Any other type, for example "ADMIN", gets the generic user
                // guide string, which is fetched here at click time rather than in loadTitles.
                if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER"))
                    unitOwnerGuideTitle = unitOwnerTitle;
                else unitOwnerGuideTitle = getResources().getString(R.string.txt_user_guide);

                openWebGuide("https://www.userguide.example/unit_owneruser_guide", unitOwnerGuideTitle);
            }
        });

        // This row is labelled with announcementsTitle, the title loaded from txt_announcements.
        eAnnouncementGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebGuide("https://www.userguide.example/admin_announcement", announcementsTitle);
            }
        });

        tabletPanelGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebGuide("https://www.userguide.example/user_guide_tabletpanel", tabletPanelTitle);
            }
        });

        securityGuardGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebGuide("https://www.userguide.example/guide_security_guard", securityGuardsTitle);
            }
        });

        visitorGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebGuide("https://www.userguide.example/visitor_account_guide", visitorTitle);
            }
        });

        // Kept in its own field declaration but handled like every other row.
        visitorManagementGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebGuide("https://www.userguide.example/visitor_management", visitorManagementTitle);
            }
        });

        panicButtonGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebGuide("https://www.userguide.example/user_guide_panic_btn", panicButtonTitle);
            }
        });

        manageEventGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebGuide("https://www.userguide.example/user_guide_manage_event", manageEventTitle);
            }
        });

        epollingGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebGuide("https://www.userguide.example/user_guide_epolling", epollingTitle);
            }
        });

        facilityBookingGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebGuide("https://www.userguide.example/user_guide_booking_facility", facilityBookingTitle);
            }
        });

        incidentReportGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebGuide("https://www.userguide.example/user_guide_incident_report", incidentReportTitle);
            }
        });

        cloudSurveillanceGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebGuide("https://www.userguide.example/user_guide_cloud_surveillance", cloudSurveillanceTitle);
            }
        });

        smartLiftGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebGuide("https://www.userguide.example/user_guide_BLE-16_Lift", smartLiftTitle);
            }
        });

        smartDoorGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebGuide("https://www.userguide.example/smart_door_guide", smartDoorTitle);
            }
        });

        smartBarrierGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebGuide("https://www.userguide.example/smart_barrier_ble2_guide", smartBarrierTitle);
            }
        });

        edocumentsGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebGuide("https://www.userguide.example/UG_e-documents", eDocumentsTitle);
            }
        });

        contactsGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebGuide("https://www.userguide.example/UG_contacts", contactsTitle);
            }
        });

        manageAdminGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebGuide("https://www.userguide.example/UG_manage_admin", manageAdminTitle);
            }
        });

        manageUnitGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebGuide("https://www.userguide.example/UG_manage_unit", manageUnitTitle);
            }
        });

        committeeMembersGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebGuide("https://www.userguide.example/UG_committee", committeeMembersTitle);
            }
        });

        // The toggle tests for VISIBLE only. An open section collapses to GONE and shows
        // horizontal dots. A GONE or INVISIBLE section opens and shows vertical dots.
        generalMoreImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // General is not hidden in bindViews, so whether its first tap closes or opens it
                // depends on the visibility set in the layout.
                if (generalGroup.getVisibility() == View.VISIBLE) {
                    generalGroup.setVisibility(View.GONE);
                    generalMoreImage.setImageResource(R.drawable.icn_dot_horizontal);
                }
                else {
                    generalGroup.setVisibility(View.VISIBLE);
                    generalMoreImage.setImageResource(R.drawable.icn_dot_vertical);
                }
            }
        });

        // Security starts GONE from bindViews, so the first tap opens it and switches the icon to
        // vertical dots, and the second tap closes it again.
        securityMoreImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (securityGroup.getVisibility() == View.VISIBLE) {
                    securityGroup.setVisibility(View.GONE);
                    securityMoreImage.setImageResource(R.drawable.icn_dot_horizontal);
                }
                else {
                    securityGroup.setVisibility(View.VISIBLE);
                    securityMoreImage.setImageResource(R.drawable.icn_dot_vertical);
                }
            }
        });

        // Same VISIBLE-versus-anything-else toggle as the other sections; the management section
        // starts hidden, so it also needs one tap to open.
        managementMoreImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (managementGroup.getVisibility() == View.VISIBLE) {
                    managementGroup.setVisibility(View.GONE);
                    managementMoreImage.setImageResource(R.drawable.icn_dot_horizontal);
                }
                else {
                    managementGroup.setVisibility(View.VISIBLE);
                    managementMoreImage.setImageResource(R.drawable.icn_dot_vertical);
                }
            }
        });

        // Smart devices works the same way; all four toggles are independent, so any number of
        // sections can be open at once.
        smartDeviceMoreImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (smartDevicesGroup.getVisibility() == View.VISIBLE) {
                    smartDevicesGroup.setVisibility(View.GONE);
                    smartDeviceMoreImage.setImageResource(R.drawable.icn_dot_horizontal);
                }
                else {
                    smartDevicesGroup.setVisibility(View.VISIBLE);
                    smartDeviceMoreImage.setImageResource(R.drawable.icn_dot_vertical);
                }
            }
        });
    }

    /**
     * Only delegates to the superclass; all view setup already happened in onCreateView, so
     * anything added here would run after the listeners are attached.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
