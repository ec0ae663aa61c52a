/*
 * Shows a two-page security screen for residence users: a guard-house page and a security-guard
 * page, with tab titles supplied by the adapter. onCreate reads the session's token, company,
 * condo and user type, and derives scopeId from the user type. onCreateView builds the pager,
 * toolbar and back button, reads userType again, and opens the tab named in the caller's
 * arguments. The tab strip is bound to the pager only in a posted Runnable, after the view has
 * been returned. The back button pops the host activity's fragment back stack.
 */
package com.ixririx.ipjh.Tab_PageViewer;

import android.content.SharedPreferences;
import android.os.Bundle;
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
import com.ixririx.ipjh.fragment.Residence.ResidentGuardHouseInfoFragment;
import com.ixririx.ipjh.fragment.Residence.ResidentSecurityGuardInfoFragment;
import com.ixririx.ipjh.helper.TabLayoutHelper;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.HashMap;

public class TabResidentSecurityInfoFragment extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Serves both as the adapter's page count and as the offscreen limit, so it must match the
     * cases in getItem and getPageTitle.
     */
    private int pageCount = 2;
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

        // SECADMIN, SECGUARD and SECGUARDHS scope to the condo id, while RESIDEENCEOWNER and
        // RESIDENCE scope to the company id; for example, a SECGUARD user whose condoid is 7 gets
        // scopeId 7. A null userType makes this switch throw NullPointerException.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_tab_viewer_residence, null);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        // With a limit of 2 and only 2 pages, both page fragments stay created while the pager is
        // shown, rather than being torn down when off screen.
        viewPager.setOffscreenPageLimit(pageCount);

        // get data from session
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // A fresh SessionManager is made here and userType is read again, replacing the value set
        // in onCreate; the other session fields are not refreshed.
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        userType = user.get("usertype");

        // set title
        TextView titleTextView = (TextView) view.findViewById(R.id.toolbar_title);
        titleTextView.setText(getResources().getString(R.string.txt_security));

        // set icon
        ImageButton iconImageButton = (ImageButton) view.findViewById(R.id.toolbar_icon);

        // set back button
        ImageButton btn_prev = (ImageButton) view.findViewById(R.id.toolbar_back_btn);
        btn_prev.setVisibility(View.VISIBLE);
        btn_prev.setOnClickListener(prev_btn_click);

        // Only STAFF and OWNER users see the toolbar icon, drawn on the circle_pink background;
        // every other type hides it with GONE, so it takes no space.
        switch (userType){
            case "STAFF":
            case "OWNER":
                iconImageButton.setVisibility(View.VISIBLE);
                iconImageButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.circle_pink) );
                break;
            default:
                iconImageButton.setVisibility(View.GONE);
                break;
        }

        // receive data from previous fragment
        Bundle bundle = getArguments();
        if(bundle != null){
            // getInt returns 0 when the key is absent, so a bundle without PERVIOUS_TAB opens the
            // first page.
            int preTab = bundle.getInt("PERVIOUS_TAB");
            viewPager.setCurrentItem(preTab);
        }


        // Posted to the tab layout's queue, so it runs after onCreateView has returned.
        // setupWithViewPager builds the tabs from getPageTitle, and TabLayoutHelper is created
        // only after that, on the bound pair.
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

    // handle prev button icon click
    private View.OnClickListener prev_btn_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the activity's fragment manager, not the child manager that holds the pages, so
            // it leaves this whole screen.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    };

    /**
     * Pages live in the child fragment manager passed in from onCreateView. The pager asks getItem
     * only for positions below getCount, and it reuses fragments it has already added instead of
     * asking again.
     */
    private class MyAdapter extends FragmentPagerAdapter {

        MyAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        //This determines the fragment for each tab
        @Override
        public Fragment getItem(int position) {
            // Position 0 is the guard-house page and 1 is the security-guard page, the same order
            // as the titles below; null is returned only for positions outside that range.
            switch (position){
                case 0:
                    ResidentGuardHouseInfoFragment guardHouse = new ResidentGuardHouseInfoFragment();
                    return guardHouse;
                case 1:
                    ResidentSecurityGuardInfoFragment guardInfo = new ResidentSecurityGuardInfoFragment();
                    return guardInfo;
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
                    return getResources().getString(R.string.txt_guard_house);
                case 1:
                    return getResources().getString(R.string.txt_security_guards);
            }
            return null;
        }
    }
}
