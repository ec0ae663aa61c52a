package com.ixririx.ipjh.Tab_PageViewer;

import android.content.Context;
import android.content.SharedPreferences;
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
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.MyAccount.AdvanceSearchMyVisitFragment;
import com.ixririx.ipjh.fragment.MyAccount.MyVisitCheckedInFragment;
import com.ixririx.ipjh.fragment.MyAccount.MyVisitHistoryFragment;
import com.ixririx.ipjh.fragment.MyAccount.MyVisitUpcomingFragment;
import com.ixririx.ipjh.helper.TabLayoutHelper;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.HashMap;

/**
 * Visit lists split into upcoming, checked-in and history, with a back button that pops the
 * activity's back stack.
 */
public class TabMyVisitsInfoFragment extends Fragment {
    private TabLayoutHelper tabLayoutHelper;
    private int pageCount = 3;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    private SharedPreferences preferences;
    private SessionManager sessionManager;
    private String token = "";
    private String companyId = "";
    private String userType = "";
    private String condoId = "";

    private String targetId;

    private String fragmentFrom="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        // session manager
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Login is checked first so the user details read next come from an active session.
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        condoId = user.get("condoid");
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without a "FRAGMENT_FROM" string, getString returns null and fragmentFrom ends up
            // null rather than "".
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            Log.d("TabMyVisitsInfoFragment","bundle: " + bundle + fragmentFrom);
        }
        // A null "usertype" in the session would throw here; a switch on a null String raises
        // NullPointerException.
        switch (userType)

        {
            // Guard and security admin roles target the condo; all others target the company.
            case "SECGUARDHS":
            case "SECADMIN":
            case "SECGUARD":

                targetId = condoId;
                break;
            default:
                targetId = companyId;
                break;

        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.common_tab_viewer_residence, null);

        // tab layout ui
        tabLayout = view.findViewById(R.id.tabs);
        viewPager = view.findViewById(R.id.viewpager);

        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        viewPager.setOffscreenPageLimit(pageCount);

        //toolbar title
        TextView mtoolbarTitle = view.findViewById(R.id.toolbar_title);
        mtoolbarTitle.setText(getResources().getString(R.string.txt_my_visit));

        //toolbar action controller
        final ImageButton mBtnAction = view.findViewById(R.id.toolbar_icon);
        // The search button is wired below but stays hidden, so its handler only runs if the
        // button is made visible.
        mBtnAction.setVisibility(View.GONE);
        mBtnAction.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_search2));
        mBtnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open the advanced search on top of this one
                CommonUtilities.navigateHomeByRole(getActivity(),userType);
                AdvanceSearchMyVisitFragment fragment = new AdvanceSearchMyVisitFragment();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.c(R.id.frame_container, fragment, null);
                fragmentTransaction.r(TabMyVisitsInfoFragment.this);
                fragmentTransaction.addToBackStack("fragment_advance_search");
                fragmentTransaction.k();
            }
        });

        //back button
        ImageButton backBtnMyVisit = view.findViewById(R.id.toolbar_back_btn);
        backBtnMyVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the activity's manager, so this pops whichever transaction was added last
                // in the activity, not only one added by this fragment.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });


        final Bundle intent = this.getArguments();
        if (intent != null) {
            // The key here is spelled "PERVIOUS_TAB"; a caller must use that exact spelling,
            // otherwise the pager falls back to tab 0.
            int pervious = intent.getInt("PERVIOUS_TAB");
            // Set before the tabs are bound; setupWithViewPager in the posted block then picks up
            // this current item.
            viewPager.setCurrentItem(pervious);
        }


        // assembly tab view
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
                tabLayoutHelper = new TabLayoutHelper(tabLayout, viewPager);
                tabLayoutHelper.setAutoAdjustEnabled(true);

            }
        });

        return view;
    }

    private class MyAdapter extends FragmentPagerAdapter {
        MyAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.txt_upcoming);
                case 1:
                    return getResources().getString(R.string.txt_checked_in2);
                case 2:
                    return getResources().getString(R.string.txt_history);
                default:
                    return null;
            }

        }

        /**
         * Every page gets "FRAGMENT_FROM_ROOT" set to this class name, so the page can tell which
         * screen opened it.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            Bundle bundle = new Bundle();
            bundle.putString("FRAGMENT_FROM_ROOT","TabMyVisitsInfoFragment");
            switch (position) {
                case 0:
                    fragment = new MyVisitUpcomingFragment();
                    break;
                case 1:
                    fragment = new MyVisitCheckedInFragment();
                    break;
                case 2:
                    fragment = new MyVisitHistoryFragment();
                    break;
                default:
                    // Returning here skips setArguments, which would otherwise run on a null
                    // fragment.
                    return null;
            }
            fragment.setArguments(bundle);
            return fragment;
        }
    }
}
