/*
 * Shows emergency history as two tabs inside the shared tab-viewer layout. onCreate reads the
 * session details and chooses targetId from the user type; onCreateView attaches the adapter at
 * once, restores the requested tab from the arguments and makes the back button pop the activity's
 * back stack. The caller's FRAGMENT_FROM is kept and passed on to both child pages.
 */
package com.ixririx.ipjh.Tab_PageViewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.EmergencyHistoryAGFragment;
import com.ixririx.ipjh.fragment.EmergencyHistoryResidentFragment;
import com.ixririx.ipjh.helper.TabLayoutHelper;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.HashMap;

public class TabResidentEmergencyHistoryFragment extends Fragment {

    private ViewPager viewPager;
    private int tabCount = 2;
    private SessionManager sessionManager;
    private SharedPreferences permissions;
    private String token = "";
    private String companyId = "";
    private TabLayout tabLayout;
    private TabLayoutHelper tabLayoutHelper;
    private String userType;
    private String condoId = "";
    private String targetId;
    private String fromFragment = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissions = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String,String> user = sessionManager.getUserDetails();

        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        condoId = user.get("condoid");

        // security users are scoped to the condo, everyone else to the company
        switch (userType){
            case ("RESIDENCE"):
            case ("RESIDEENCEOWNER"):
            default:
                targetId = companyId;
                break;
            case ("SECADMIN"):
            case ("SECGUARD"):
            case ("SECGUARDHS"):
                targetId = condoId;
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.common_tab_viewer_residence,null);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        // No network data is needed, so the adapter is attached synchronously, unlike the payment
        // tabs.
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        viewPager.setOffscreenPageLimit(tabCount);

        TextView txtTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
        txtTitle.setText(getResources().getString(R.string.txt_emergency_history));

        ImageButton btnBackBtn = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);
        btnBackBtn.setVisibility(View.VISIBLE);
        btnBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.popBackStack();
            }
        });

        Bundle bundle = this.getArguments();
        if(bundle !=null) {
            // getItem reads fromFragment each time it creates a page, so the value assigned here
            // is what the child pages receive.
            fromFragment = bundle.getString("FRAGMENT_FROM");
            // getInt returns 0 when "PERVIOUS_TAB" is absent, so the first tab is selected by
            // default.
            int previousTab = bundle.getInt("PERVIOUS_TAB");
            viewPager.setCurrentItem(previousTab);
        }

        // Posting defers binding the tab strip until after the current main-thread work has
        // finished.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
                tabLayoutHelper = new TabLayoutHelper(tabLayout,viewPager);
                tabLayoutHelper.setAutoAdjustEnabled(true);
            }
        });
        return rootView;
    }

    /**
     * Pages are created on demand by the child fragment manager, one per position 0 and 1, each
     * carrying the caller's FRAGMENT_FROM.
     */
    private class MyAdapter extends FragmentPagerAdapter {

        MyAdapter(FragmentManager fm) {

            super(fm);
        }

        @Override
        public int getCount() {

            return tabCount;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle;
            Fragment fragment;

            switch (position) {
                case 0:
                    bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", fromFragment);
                    fragment = new EmergencyHistoryResidentFragment();
                    fragment.setArguments(bundle);
                    return fragment;
                case 1:
                    bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", fromFragment);
                    fragment = new EmergencyHistoryAGFragment();
                    fragment.setArguments(bundle);
                    return fragment;
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    // Tab titles follow the same position order as getItem.
                    return getResources().getString(R.string.txt_personal);
                case 1:
                    return getResources().getString(R.string.txt_emergency_contact);
            }
            return null;
        }
    }

}
