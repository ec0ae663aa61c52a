/*
 * Shows incident reports in two swipeable tabs, pending and resolved, under a toolbar with a back
 * button and an add button. onCreate must run before onCreateView: it reads the logged-in user's
 * type and whether that role may report incidents, and onCreateView uses both to show or hide the
 * add button. The caller's FRAGMENT_FROM argument is stored in fromRoot. fromRoot decides whether
 * the back button is shown, and it is passed on to each tab page and to the add screen. Linking
 * the tabs to the pager is deferred with post until the layout is attached.
 */
package com.ixririx.ipjh.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.helper.TabLayoutHelper;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.HashMap;

/**
 * A simple {@link Fragment} subclass
 */
public class TabReportFragment extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private MyAdapter adapter;
    private TabLayoutHelper tabLayoutHelper;
    private AccountSettingManager accountSettingManager;
    private final String logTag = "TabReportFragment";
    /**
     * Serves both as the tab count in getCount and as the offscreen page limit, so with 2 both tab
     * pages stay in memory once created; getItem and getPageTitle only cover positions 0 and 1, so
     * more tabs need new cases there.
     */
    private int pageLimit = 2;
    private String fromRoot = "";
    private String userType = "";
    /**
     * Stays true unless the role permissions are loaded and the REPORT_INCIDENT_REPORT entry
     * denies access, so with no permission data the add button is kept for every user type.
     */
    private boolean reportAllowed = true;



    public TabReportFragment() {

    }
    SessionManager sessionManager;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        sessionManager = new SessionManager(getActivity());
        if (sessionManager.isLoggedIn()) {

            sessionManager.requireLogin();
            HashMap<String, String> userCredentials = sessionManager.getUserDetails();
            // userType keeps its empty default when no one is logged in, which matches neither
            // STAFF nor OWNER in onCreateView.
            userType = userCredentials.get("usertype");

            accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
            accountSettingManager.getAccountSettingsMap();

            // Incident reporting may be disabled for this role
            if (CommonUtilities.isMenuAvailabilityLoaded && !CommonUtilities.systemRoleManagers.isEmpty()) {
                if (!CommonUtilities.systemRoleManagers.get("REPORT_INCIDENT_REPORT").isAllowed()) {
                    reportAllowed = false;
                }
            }

        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.common_tab_viewer, container, false);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        // The child fragment manager ties the tab pages to this fragment's lifecycle, so they are
        // destroyed with it rather than left in the activity.
        adapter = new MyAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(pageLimit);

        TextView title = (TextView)rootView.findViewById(R.id.toolbar_title);
        title.setText(getResources().getString(R.string.txt_report));
        ImageButton toolbarIcon = (ImageButton) rootView.findViewById(R.id.toolbar_icon);
        toolbarIcon.setBackground(ContextCompat.getDrawable(getActivity() , R.drawable.ic_toolbar_add));

        // Example: usertype STAFF with reporting denied hides the button; the same role with
        // reporting allowed, or any other user type, shows it.
        if ((userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) && !reportAllowed) {
            toolbarIcon.setVisibility(View.GONE);
        }
        else {
            toolbarIcon.setVisibility(View.VISIBLE);
        }


        Bundle bundle = getArguments();
        if (bundle != null) {
            fromRoot = bundle.getString("FRAGMENT_FROM");
            Log.d(logTag, "bundle: " + bundle);
        }


        ImageButton img_back_btn = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);
        // When opened from CommitteeHomeActivityBM this screen acts as a root, so the back button
        // is hidden.
        if (fromRoot.equalsIgnoreCase("CommitteeHomeActivityBM")) {
            img_back_btn.setVisibility(View.GONE);
        }
        else {
            img_back_btn.setVisibility(View.VISIBLE);
        }

        img_back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtilities.navigateHomeByRole(getActivity() ,userType);

                Fragment f = new ReportAddFragmentNew();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "TabReportFragment");
                bundle.putString("FRAGMENT_FROM_ROOT", fromRoot);
                f.setArguments(bundle);
                // The list is hidden rather than replaced, so its views and selected tab survive;
                // popping the back stack entry named TabReportFragment removes the add screen and
                // shows this fragment again.
                fm.beginTransaction()
                        .hide(TabReportFragment.this)
                        .add(R.id.frame_container, f)
                        .addToBackStack("TabReportFragment")
                        .commit();

            }
        });

        final Bundle tabSavedState = this.getArguments();
        // setupWithViewPager runs after the view has been laid out, and isAdded skips the setup if
        // the fragment was removed before the runnable fires.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                if(TabReportFragment.this.isAdded()) {
                    tabLayout.setupWithViewPager(viewPager);
                    tabLayoutHelper = new TabLayoutHelper(tabLayout, viewPager);
                    tabLayoutHelper.setAutoAdjustEnabled(true);

                    if(tabSavedState != null) {
                        // getInt returns 0 when selectedTab is absent, so the pending tab opens by
                        // default.
                        int reselectTab = tabSavedState.getInt("selectedTab");
                        viewPager.setCurrentItem(reselectTab);
                    }
                }
            }
        });

        return rootView;
    }


    private class MyAdapter extends FragmentPagerAdapter{

        MyAdapter(FragmentManager fm){
            super(fm);
        }

        // This determines the fragment for each tab
        @Override
        public Fragment getItem(int mPosition) {

            // Each page gets a fresh bundle naming this screen and the root caller, the same
            // origin values the add screen receives.
            Bundle bundle = new Bundle();
            bundle.putString("FRAGMENT_FROM", "TabReportFragment");
            bundle.putString("FRAGMENT_FROM_ROOT", fromRoot);

            switch (mPosition){
                case 0:
                    ReportPendingFragment reportPendingFragment = new ReportPendingFragment();
                    reportPendingFragment.setArguments(bundle);
                    return reportPendingFragment;

                case 1:
                    ReportResolvedFragment reportResolvedFragment = new ReportResolvedFragment();
                    reportResolvedFragment.setArguments(bundle);
                    return reportResolvedFragment;

                default:
                    return null;
            }
        }

        // This determines the number of tabs
        @Override
        public int getCount() {
            return pageLimit;
        }

        // This determines the title for each tab
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.txt_pending);
                case 1:
                    return getResources().getString(R.string.txt_resolved);
            }
            return null;
        }
    }
}
