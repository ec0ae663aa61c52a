/*
 * Hosts the pre-VP inspection screen: a toolbar with back and add buttons over two tabs, pending
 * and resolved, each a PreVPInspectionListingFragment. onCreate reads the session details and
 * account settings. onCreateView then runs initViews, setupTabs and setListeners in that order,
 * because the later two use the views that initViews binds. Each tab learns its status from the
 * REPORT_TYPE_KEY argument. The add button hides this screen and pushes PreVpReportAddFragment
 * onto the back stack.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.adapter.TabAdapter;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.HashMap;

public class PreVPInspectionFragment extends Fragment {

    /**
     * TAG is also used as the back-stack entry name when the add screen is pushed.
     */
    public static String TAG = PreVPInspectionFragment.class.getSimpleName();
    /**
     * These key and status strings are shared with PreVPInspectionListingFragment. That class
     * reads REPORT_TYPE_KEY in onCreate and compares the value it gets with PENDING_STATUS.
     */
    public static String REPORT_TYPE_KEY = "report_type";
    public static String PENDING_STATUS = "PENDING";
    public static String RESOLVED_STATUS = "RESOLVED";

    private ImageButton toolbarBackButton;
    private ImageButton toolbarIconButton;
    private TextView toolbarTitleView;

    private TabLayout tabLayout;
    private ViewPager viewPager;

    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType;

    private SessionManager sessionManager;
    private AccountSettingManager accountSettingManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // requireLogin is called before the user details are read from the session.
        sessionManager.requireLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        getArguments();

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        accountSettingManager.getAccountSettingsMap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pre_vp_inspection, container, false);

        // On API levels above GINGERBREAD, the main thread's StrictMode policy is replaced with
        // one that permits all operations, so disk and network calls on that thread raise no
        // StrictMode penalty.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        initViews(view);
        setupTabs();
        setListeners();

        return view;
    }

    public void initViews(View view){
        toolbarTitleView = view.findViewById(R.id.toolbar_title);
        toolbarBackButton = view.findViewById(R.id.toolbar_back_btn);
        toolbarIconButton = view.findViewById(R.id.toolbar_icon);
        tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.vp_tab);

        toolbarTitleView.setText(getString(R.string.txt_pre_vp_inspection));
        // The toolbar icon is shown with a round background and serves as the add button wired in
        // setListeners.
        toolbarIconButton.setVisibility(View.VISIBLE);
        toolbarIconButton.setBackgroundResource(R.drawable.bg_btn_round_navy_blue);
    }

    private void setupTabs() {
        // The child fragment manager is used because the tab fragments live inside this fragment,
        // not directly in the activity.
        TabAdapter adapter = new TabAdapter(getChildFragmentManager());

        Bundle pendingBundle = new Bundle();
        Bundle resolvedBundle = new Bundle();

        Fragment pendingTabFragment = new PreVPInspectionListingFragment();
        pendingBundle.putString(REPORT_TYPE_KEY, PENDING_STATUS);
        pendingTabFragment.setArguments(pendingBundle);

        Fragment resolvedTabFragment = new PreVPInspectionListingFragment();
        resolvedBundle.putString(REPORT_TYPE_KEY, RESOLVED_STATUS);
        resolvedTabFragment.setArguments(resolvedBundle);

        // The order of the addFragment calls sets the tab order: pending first, resolved second,
        // with titles from string resources.
        adapter.addFragment(pendingTabFragment, getResources().getString(R.string.txt_pending));
        adapter.addFragment(resolvedTabFragment, getResources().getString(R.string.txt_resolved));

        viewPager.setAdapter(adapter);
        // With only two pages, a limit of 2 keeps both pages attached. Switching tabs therefore
        // never tears down a listing and reloads it.
        viewPager.setOffscreenPageLimit(2);
        // setupWithViewPager builds the tabs from the adapter's page titles and keeps tab
        // selection and page position in step.
        tabLayout.setupWithViewPager(viewPager);
    }

    public void setListeners() {
        toolbarBackButton.setOnClickListener(this::onBackClicked);
        toolbarIconButton.setOnClickListener(this::onAddClicked);
    }

    private void onBackClicked(View view) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void onAddClicked(View view) {
        // Hiding this fragment instead of replacing it keeps it and its tabs alive. A back press
        // reverses the transaction and shows this fragment again.
        PreVpReportAddFragment fragment = new PreVpReportAddFragment();

        getActivity().getSupportFragmentManager().beginTransaction()
                .hide(this)
                .add(R.id.frame_container, fragment)
                .addToBackStack(TAG)
                .commit();
    }

}
