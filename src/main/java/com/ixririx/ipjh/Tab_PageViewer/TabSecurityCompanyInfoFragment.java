/*
 * Shows a two-page security screen, with a company profile page and a security guards page, where
 * each page is shown, swiped or locked according to role permissions. onCreateView reads the user
 * type and, once menu availability has loaded, clears the allow flags from the shared role map.
 * These flags then decide the opening page, whether swiping is allowed and whether the toolbar
 * icon shows. After the view is returned, a posted Runnable binds the tabs and gives the tab of a
 * forbidden page a disabled-looking custom view; tab touches are then ignored.
 */
package com.ixririx.ipjh.Tab_PageViewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.SecurityCompanyInfoTabFragment;
import com.ixririx.ipjh.fragment.SecurityGuardInfoTabFragment;
import com.ixririx.ipjh.helper.TabLayoutHelper;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DisableScrollingViewPager;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.HashMap;

public class TabSecurityCompanyInfoFragment extends Fragment {

    private TabLayout tabLayout;
    private DisableScrollingViewPager viewPager;
    private int pageCount = 2;
    private SessionManager sessionManager;
    private String userType;
    private TabLayoutHelper tabHelper;
    /**
     * Defaults to 1, which opens the company page. A PERVIOUS_TAB argument overwrites it, and only
     * the value 2 selects the guards page.
     */
    private int selectedTab = 1;
    private AccountSettingManager accountManager;
    /**
     * All three flags start true, so every page and the icon are allowed when menu availability
     * has not loaded or the role map is empty.
     */
    private boolean isCompanyAllow = true;
    private boolean isSGAllow = true;
    private boolean companyProfileAllowed = true;


    /**
     * Consumes every touch on every tab in the strip, not just the one at index, so no tab can be
     * tapped once this is called. It then gives the tab at index a custom view inflated from
     * custom_disable_tab with the given text. It must run after setupWithViewPager, which creates
     * the tabs, and index must be 0 or 1 here, or getTabAt returns null.
     */
    private void addDisabledTab(int index, String tabText)
    {
        // Child 0 of the TabLayout is cast to the LinearLayout strip that holds one view per tab.
        LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);

        for(int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true marks the event as handled, so the tab's own click handling
                    // never sees it.
                    return true;
                }
            });
        }

        View customTabForDisable = null;
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        customTabForDisable = layoutInflater.inflate(R.layout.custom_disable_tab,null);
        TextView tabTextForDisable = (TextView) customTabForDisable.findViewById(R.id.tab);
        tabTextForDisable.setText(tabText);
        tabLayout.getTabAt(index).setCustomView(customTabForDisable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_tab_viewer_security, null);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (DisableScrollingViewPager) view.findViewById(R.id.viewpager);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        userType = user.get("usertype");
        accountManager =  new AccountSettingManager(getActivity().getApplicationContext());

        // Flags change only after menu availability has loaded and the role map is non-empty.
        // isAllowed gates showing a page, while isEditAllowed on the company profile entry gates
        // only the toolbar icon.
        if(CommonUtilities.isMenuAvailabilityLoaded){
            if(!CommonUtilities.systemRoleManagers.isEmpty()){
                if (CommonUtilities.systemRoleManagers.get("SECURITY_COMPANY_PROFILE").isAllowed() == false)
                 isCompanyAllow = false;
            }
            if(!CommonUtilities.systemRoleManagers.isEmpty()){
                if (CommonUtilities.systemRoleManagers.get("SECURITY_SECURITY_GUARDS").isAllowed() == false)
                    isSGAllow = false;
            }
            if(!CommonUtilities.systemRoleManagers.isEmpty()){
                if (CommonUtilities.systemRoleManagers.get("SECURITY_COMPANY_PROFILE").isEditAllowed() == false)
                    companyProfileAllowed = false;
            }
        }

        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        viewPager.setOffscreenPageLimit(pageCount);

        // set title
        TextView titleTextView = (TextView) view.findViewById(R.id.toolbar_title);
        titleTextView.setText(getResources().getString(R.string.txt_security));

        // set icon
        ImageButton iconImageButton = (ImageButton) view.findViewById(R.id.toolbar_icon);
        // The icon starts hidden and disabled; only the STAFF/OWNER branch below can turn it on.
        iconImageButton.setBackgroundResource(R.color.common_background_color);
        iconImageButton.setVisibility(View.GONE);
        iconImageButton.setEnabled(false);

        switch (userType){
            case "STAFF":
            case "OWNER":
                // STAFF and OWNER see the pink, enabled icon only when the company profile is
                // editable; every other user type keeps it hidden and disabled.
                if(companyProfileAllowed) {
                    iconImageButton.setVisibility(View.VISIBLE);
                    iconImageButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.circle_pink));
                    iconImageButton.setEnabled(true);
                }else{
                    iconImageButton.setVisibility(View.GONE);
                    iconImageButton.setEnabled(false);
                }
            break;
            default:
                iconImageButton.setVisibility(View.GONE);
                iconImageButton.setEnabled(false);
            break;
        }

        // receive data from previous fragment
        Bundle bundle = getArguments();
        if(bundle != null){
            // getInt yields 0 when the key is missing. The branches below set the page again
            // whenever at least one page is allowed, so this first setCurrentItem then gets
            // replaced.
            selectedTab = bundle.getInt("PERVIOUS_TAB");
            viewPager.setCurrentItem(selectedTab);
        }

        // determine the target page and gen ignore disable tab
        if(isCompanyAllow){
            if(isSGAllow){
                viewPager.setPagingEnabled(true); // allow swipe left and right to navigate next and previous page
                if(selectedTab == 2){
                    viewPager.setCurrentItem(1);
                }else{
                    viewPager.setCurrentItem(0);
                }
            }else{
                viewPager.setPagingEnabled(false); // disable swipe left and right to navigate next and previous page
                viewPager.setCurrentItem(0);
            }
        }else{
            if(isSGAllow){
                viewPager.setPagingEnabled(false); // disable swipe left and right to navigate next and previous page
                viewPager.setCurrentItem(1);
            }
        }


        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                // setupWithViewPager rebuilds the tabs from getPageTitle, so the disabled custom
                // view has to be set after it, inside this same Runnable.
                tabLayout.setupWithViewPager(viewPager);
                tabHelper = new TabLayoutHelper(tabLayout, viewPager);
                tabHelper.setAutoAdjustEnabled(true);

                // gen disable tab for swipe disabled page
                if(isCompanyAllow){
                    if(!isSGAllow){
                        addDisabledTab(1, getResources().getString(R.string.txt_security_guards)); // gen disabled SG page  = 1
                     }
                }else{
                    if (isSGAllow){
                        addDisabledTab(0, getResources().getString(R.string.txt_security_company)); // gen disabled company page  = 0
                    }
                }
            }
        });
        return view;
    }

    private class MyAdapter extends FragmentPagerAdapter {

        MyAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        //This determines the fragment for each tab
        @Override
        public Fragment getItem(int position) {
            // 0 is the company page and 1 is the guards page, matching the indexes used by
            // addDisabledTab and the page selection above.
            switch (position){
                case 0:
                    SecurityCompanyInfoTabFragment company = new SecurityCompanyInfoTabFragment();
                    return company;
                case 1:
                    SecurityGuardInfoTabFragment guard = new SecurityGuardInfoTabFragment();
                    return guard;
            }
            return null;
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
                    return getResources().getString(R.string.txt_security_company);
                case 1:
                    return getResources().getString(R.string.txt_security_guards);
            }
            return null;
        }
    }

}
