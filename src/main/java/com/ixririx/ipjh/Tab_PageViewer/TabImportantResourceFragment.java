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
import com.ixririx.ipjh.fragment.AnnouncementNewFragment;
import com.ixririx.ipjh.fragment.ImportantContactTabFragment;
import com.ixririx.ipjh.fragment.ImportantDocumentTabFragment;
import com.ixririx.ipjh.helper.TabLayoutHelper;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.HashMap;

public class TabImportantResourceFragment extends Fragment {
    private SessionManager sessionManager;
    private String token = "";
    private String companyId = "";
    private String condoId = "";
    private String targetId;
    private String userType;

    private TabLayoutHelper tabLayoutHelper;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private int pageCount = 3;
    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is non-null in onCreate because the fragment is attached by then; the
        // preferences are opened in private mode.
        preferences = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        // session manager
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // The login check runs before getUserDetails, so the details are read only after it.
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        condoId = user.get("condoid");
        // A String switch calls hashCode on its value, so the session must hold a "usertype"
        // entry; a null userType throws NullPointerException here.
        switch (userType)

        {
            case "SECGUARDHS":
            case "SECADMIN":
            case "SECGUARD":

                // The three listed types take the condo id, and every other string, including
                // unknown types, falls through to the company id; for example "SECADMIN" yields
                // condoId.
                targetId = condoId;
                break;
            default:
                targetId = companyId;
                break;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.common_tab_viewer_residence, null);


        // tab layout ui
        tabLayout = view.findViewById(R.id.tabs);
        viewPager = view.findViewById(R.id.viewpager);

        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        // With 3 pages and a limit of 3, every page is created up front and kept while the user
        // moves between tabs.
        viewPager.setOffscreenPageLimit(pageCount);

        //toolbar title
        TextView toolbarTitle = view.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_info_zone));        //toolbar action controller
        ImageButton mBtnAction = view.findViewById(R.id.toolbar_icon);
        // Hidden, and no listener is attached to it here.
        mBtnAction.setVisibility(View.GONE);


        // Made final so the posted runnable below can read it.
        final Bundle intent = this.getArguments();


        // assembly tab view
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
                tabLayoutHelper = new TabLayoutHelper(tabLayout, viewPager);
                tabLayoutHelper.setAutoAdjustEnabled(true);

                // Applied inside the runnable after setupWithViewPager, so the pager and the tab
                // strip start on the same page; a missing "selectedTab" key gives 0, the
                // announcements tab.
                if (intent != null) {
                    int tabSelected = intent.getInt("selectedTab");
                    viewPager.setCurrentItem(tabSelected);
                }
            }
        });

        return view;
    }

    /**
     * Positions 0 to 2 map to the same pages in getPageTitle and getItem; the null defaults are
     * only reached if pageCount grows past the handled cases.
     */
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

                    return getResources().getString(R.string.txt_announcements);
                case 1:
                    return getResources().getString(R.string.txt_documents);
                 case 2:
                    return getResources().getString(R.string.txt_contacts);


                default:
                    return null;
            }

        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return new AnnouncementNewFragment();
                case 1:
                    return new ImportantDocumentTabFragment();
                case 2:
                    return new ImportantContactTabFragment();
                default:
                    return null;
            }
        }

    }
}
