/*
 * Shows a three-page visitors screen for residence users, with upcoming, checked-in and history
 * pages. onCreate reads the session and derives scopeId from the user type. onCreateView builds
 * the pager and sets the title. It wires a back button that picks its destination from the depth
 * of the activity's back stack, then opens the tab passed in the arguments. Each page receives a
 * FRAGMENT_FROM_ROOT argument that names this screen. Tabs are bound to the pager in a posted
 * Runnable once the view has been returned.
 */
package com.ixririx.ipjh.Tab_PageViewer;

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
import com.ixririx.ipjh.fragment.MoreUserMenuFragment;
import com.ixririx.ipjh.fragment.Residence.FavouriteVisitorListingFragment;
import com.ixririx.ipjh.fragment.Residence.VisitorCheckedInFragment;
import com.ixririx.ipjh.fragment.Residence.VisitorHistoryFragment;
import com.ixririx.ipjh.fragment.Residence.VisitorUpcomingFragment;
import com.ixririx.ipjh.helper.TabLayoutHelper;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.HashMap;

public class TabResidentVisitorsFragment extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Must equal the number of cases in getItem and getPageTitle; because it also sets the
     * offscreen limit, all three pages stay created.
     */
    private int pageCount = 3;
    private String token = "";
    private String companyId = "";
    private String scopeId;
    private SessionManager sessionManager;
    private String userType;
    private SharedPreferences sharedPreferences;
    private String condoId = "";
    private TabLayoutHelper tabLayoutHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        // get user data from session
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        condoId = user.get("condoid");

        // SECADMIN, SECGUARD and SECGUARDHS use the condo id, while RESIDEENCEOWNER, RESIDENCE and
        // any other type use the company id. A null userType makes this switch throw
        // NullPointerException.
        switch (userType) {
            case "SECADMIN":
                scopeId = condoId;
                break;
            case "RESIDEENCEOWNER":
                scopeId = companyId;
                break;
            case "RESIDENCE":
                scopeId = companyId;
                break;
            case "SECGUARD":
                scopeId = condoId;
                break;
            case "SECGUARDHS":
                scopeId = condoId;
                break;
            default:
                // if userType not indicate any of type above, will assign scopeId as companyId
                scopeId = companyId;
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_tab_viewer_residence, null);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        viewPager.setOffscreenPageLimit(pageCount);

        // set title
        TextView titleTextView = (TextView) view.findViewById(R.id.toolbar_title);
        titleTextView.setText(getResources().getString(R.string.txt_visitors));
        // Screens with a density of 265 dpi or less get a fixed 25sp title; denser screens keep
        // the size set in the layout.
        if(getResources().getDisplayMetrics().densityDpi <= 265){
            titleTextView.setTextSize(25f);
        }

        // set back button
        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_container);
        ImageButton btn_prev = (ImageButton) view.findViewById(R.id.toolbar_back_btn);
        btn_prev.setVisibility(View.VISIBLE);
        // The back target depends on how many entries the activity's back stack holds at tap time.
        // A count of 2 returns to the favourite visitor list, 0 or 1 returns to the more menu, and
        // any larger count does nothing.
        btn_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.util.Log.d("TabResidenceVisitorsFragment", "onCount: " + fragmentManager.getBackStackEntryCount());
                // With two entries, the favourite list replaces the frame content without being
                // added to the back stack, then entry 1 and everything above it is popped, leaving
                // one entry. Both the commit and the pop are queued rather than run at once, so
                // the count check inside still sees 2.
                if(fragmentManager.getBackStackEntryCount() == 2){
                    FavouriteVisitorListingFragment favouriteVisitorListingFragment = new FavouriteVisitorListingFragment();
                    fragmentManager.beginTransaction().replace(R.id.frame_container, favouriteVisitorListingFragment).commit();
                    if (fragmentManager.getBackStackEntryCount() > 0) {
                        FragmentManager.BackStackEntry backEntry = fragmentManager.getBackStackEntryAt(1);
                        fragmentManager.popBackStack(backEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }else if(fragmentManager.getBackStackEntryCount() == 1 || fragmentManager.getBackStackEntryCount() == 0){
                    MoreUserMenuFragment moreUserMenuFragment = new MoreUserMenuFragment();
                    fragmentManager.beginTransaction().replace(R.id.frame_container, moreUserMenuFragment).commit();
                    if (fragmentManager.getBackStackEntryCount() > 0) {
                        FragmentManager.BackStackEntry backEntry = fragmentManager.getBackStackEntryAt(0);
                        fragmentManager.popBackStack(backEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }
            }
        });

        // receive data from previous fragment
        Bundle bundle = getArguments();
        if(bundle != null){
            // A missing PERVIOUS_TAB reads as 0, the upcoming page. The adapter is already set, so
            // the pager can move to the requested page before the tabs are bound.
            int preTab = bundle.getInt("PERVIOUS_TAB");
            viewPager.setCurrentItem(preTab);
        }


        // Deferred until after onCreateView returns. setupWithViewPager builds the tabs from
        // getPageTitle, and TabLayoutHelper then wraps the already bound pair.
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

    /**
     * Builds page fragments in the child fragment manager. getItem is asked only for positions
     * below getCount, and once a page is added it is reused rather than recreated.
     */
    private class MyAdapter extends FragmentPagerAdapter {

        MyAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        //This determines the fragment for each tab
        @Override
        public Fragment getItem(int position) {
            // A new Bundle is made on each call, so no two pages share an arguments object; the
            // value tells each page which screen holds it.
            Bundle bundle = new Bundle();
            bundle.putString("FRAGMENT_FROM_ROOT", "TabResidenceVisitorsFragment");
            // The order here fixes the tab order and must match getPageTitle: 0 is upcoming, 1 is
            // checked in and 2 is history.
            switch (position){
                case 0:
                    VisitorUpcomingFragment upcoming = new VisitorUpcomingFragment();
                    upcoming.setArguments(bundle);
                    return upcoming;
                case 1:
                    VisitorCheckedInFragment checkedIn = new VisitorCheckedInFragment();
                    checkedIn.setArguments(bundle);
                    return checkedIn;
                case 2:
                    VisitorHistoryFragment history = new VisitorHistoryFragment();
                    history.setArguments(bundle);
                    return history;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        //This determines the title for each tab
        @Override
        public CharSequence getPageTitle(int position) {
            // Generate title based on item position
            switch (position){
                case 0:
                    return getResources().getString(R.string.txt_upcoming);
                case 1:
                    return getResources().getString(R.string.txt_checked_in2);
                case 2:
                    return getResources().getString(R.string.txt_history);
            }
            // Reached only for positions outside 0 to 2, which getCount keeps the tab layout from
            // asking for.
            return null;
        }
    }
}
