package com.ixririx.ipjh.fragment.Security;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.Tab_PageViewer.TabVisitorFragment;
import com.ixririx.ipjh.fragment.AnnouncementNewFragment;
import com.ixririx.ipjh.fragment.CameraListingFragment;
import com.ixririx.ipjh.fragment.DoorAccessListingFragment;
import com.ixririx.ipjh.fragment.EmergencyHistoryAGFragment;
import com.ixririx.ipjh.fragment.ImportantContactTabFragment;
import com.ixririx.ipjh.fragment.ImportantDocumentTabFragment;
import com.ixririx.ipjh.fragment.LiftAccessListingFragment;
import com.ixririx.ipjh.fragment.PanicEventDetailsNewFragment;
import com.ixririx.ipjh.fragment.ScanQRSelectionFragment;
import com.ixririx.ipjh.fragment.VisitorBlacklistedNewFragment;
import com.ixririx.ipjh.fragment.VisitorCheckedInNewFragment;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.HashMap;

/**
 * Home screen of the security guard, tab 0 of SecurityHomeActivityBM. Each tile opens its screen
 * added over this one on the back stack under logTag, so the screens that look at the first back
 * stack entry return here, and Back comes back to the tiles.
 */
public class SecurityHomeBottomMenuFragment extends Fragment implements View.OnClickListener {

    private String logTag = "SecurityHomeBottomMenuFragment";
    private String companyName, userType;
    private String fragmentFrom = "", fragmentFromRoot = "", panicId = "";
    private TextView titleTextView;

    public SecurityHomeBottomMenuFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HashMap<String, String> user = new SessionManager(getActivity().getApplicationContext()).getUserDetails();
        companyName = user.get("companyname");
        userType = user.get("usertype");

        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("FRAGMENT_FROM")) {
                fragmentFrom = bundle.getString("FRAGMENT_FROM");
            }
            if (bundle.containsKey("FRAGMENT_FROM_ROOT")) {
                fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            }
            if (bundle.containsKey("PanicId")) {
                panicId = bundle.getString("PanicId");
            }
            Log.d(logTag, "bundle: " + bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_security_home_bottom_menu, container, false);

        titleTextView = (TextView) v.findViewById(R.id.toolbar_home_title);
        titleTextView.setText(companyName);

        // {tile id, its label}
        int[][] tiles = {{R.id.tv_scan_qr, R.string.txt_scan_qr_code}, {R.id.tv_walk_in, R.string.txt_walk_in_registration},
                {R.id.tv_checked_in, R.string.txt_checked_in_visitor}, {R.id.tv_blacklisted, R.string.txt_blacklisted_visitor},
                {R.id.tv_announcement, R.string.txt_announcements}, {R.id.tv_edocuments, R.string.txt_e_documents},
                {R.id.tv_contacts, R.string.txt_contacts}, {R.id.tv_emergency, R.string.txt_emergency_history},
                {R.id.tv_door_access, R.string.txt_smart_door}, {R.id.tv_lift_access, R.string.txt_smart_lift},
                {R.id.tv_ble_sync, R.string.txt_ble_card_sync}, {R.id.tv_visitors, R.string.txt_visitors},
                {R.id.tv_company_info, R.string.txt_security_company_profile}, {R.id.tv_security_guards, R.string.txt_security_guards},
                {R.id.tv_live_camera, R.string.txt_live_view_or_stream}, {R.id.tv_switch_neighbourhood, R.string.txt_switch_neighbourhood}};
        for (int[] tile : tiles) {
            TextView tileView = (TextView) v.findViewById(tile[0]);
            tileView.setText(tile[1]);
            tileView.setOnClickListener(this);
        }
        // Switching neighbourhood is the security admin home's item (SecurityAdminHomeActivityNew); the
        // guard's home (SecurityHomeActivityNew) has none.
        v.findViewById(R.id.tv_switch_neighbourhood).setVisibility("SECGUARD".equalsIgnoreCase(userType) ? View.GONE : View.VISIBLE);

        SecurityHomeActivityBM.currentFragmentName = logTag;
        if (savedInstanceState == null) {
            openTargetFragment();
        }
        return v;
    }

    /**
     * A panic notification opened from NotificationDialogActivity shows its details over the home.
     */
    private void openTargetFragment() {
        CommonUtilities.navigateHomeByRole(getActivity(), userType);

        if (fragmentFromRoot.equalsIgnoreCase("SecurityHomeActivityBM") && fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")) {
            Fragment panicEventDetailsNewFragment = new PanicEventDetailsNewFragment();
            Bundle bundle = new Bundle();
            bundle.putString("PanicId", panicId);
            bundle.putString("FRAGMENT_FROM", logTag);
            bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
            panicEventDetailsNewFragment.setArguments(bundle);
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.frame_container, panicEventDetailsNewFragment)
                    .addToBackStack(logTag)
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        companyName = new SessionManager(getActivity().getApplicationContext()).getUserDetails().get("companyname");
        titleTextView.setText(companyName);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        Fragment fragment;
        Bundle bundle = new Bundle();

        if (id == R.id.tv_scan_qr) {
            SecurityHomeActivityBM.lastScanSource = logTag;
            fragment = new ScanQRSelectionFragment();
        } else if (id == R.id.tv_walk_in) {
            fragment = new RegisterWalkInVisitorNew1();
        } else if (id == R.id.tv_checked_in) {
            fragment = new VisitorCheckedInNewFragment();
        } else if (id == R.id.tv_blacklisted) {
            fragment = new VisitorBlacklistedNewFragment();
        } else if (id == R.id.tv_announcement) {
            fragment = new AnnouncementNewFragment();
        } else if (id == R.id.tv_edocuments) {
            fragment = new ImportantDocumentTabFragment();
        } else if (id == R.id.tv_contacts) {
            fragment = new ImportantContactTabFragment();
        } else if (id == R.id.tv_emergency) {
            fragment = new EmergencyHistoryAGFragment();
        } else if (id == R.id.tv_door_access) {
            fragment = new DoorAccessListingFragment();
        } else if (id == R.id.tv_lift_access) {
            fragment = new LiftAccessListingFragment();
        } else if (id == R.id.tv_visitors) {
            fragment = new TabVisitorFragment();
        } else if (id == R.id.tv_company_info) {
            fragment = new SecurityViewSecurityCompanyInfoTabFragment();
        } else if (id == R.id.tv_security_guards) {
            fragment = new SecurityViewSecurityGuardsFragment();
        } else if (id == R.id.tv_live_camera) {
            fragment = new CameraListingFragment();
        } else if (id == R.id.tv_switch_neighbourhood) {
            fragment = new SecurityAssignedNeighbourhoodFragment();
            // The caller the admin home's menu names, which shows the screen's back button.
            bundle.putString("caller", "SecurityAdminHomeFragment");
        } else {
            fragment = new UpdateDetailsFragment();
        }

        CommonUtilities.navigateHomeByRole(getActivity(), userType);
        bundle.putString("FRAGMENT_FROM", logTag);
        bundle.putString("FRAGMENT_FROM_ROOT", logTag);
        fragment.setArguments(bundle);

        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.frame_container, fragment)
                .hide(SecurityHomeBottomMenuFragment.this)
                .addToBackStack(logTag)
                .commit();
    }
}
