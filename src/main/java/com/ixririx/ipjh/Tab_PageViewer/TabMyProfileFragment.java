package com.ixririx.ipjh.Tab_PageViewer;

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
import com.ixririx.ipjh.fragment.MyAccount.UserProfileResidentFragment;
import com.ixririx.ipjh.fragment.Residence.MyPaymentFragment;
import com.ixririx.ipjh.fragment.Residence.MyUnitResidentsListFragment;
import com.ixririx.ipjh.helper.TabLayoutHelper;
import com.ixririx.ipjh.utils.CheckSession;
import com.ixririx.ipjh.utils.CommonUtilities;

public class TabMyProfileFragment extends Fragment {

    private TabLayoutHelper tabLayoutHelper;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private int pageCount = 3;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



        // The check starts before inflation and runs through CommonUtilities.executeAsyncTask, so
        // the view is built without waiting for its result.
        CommonUtilities.executeAsyncTask(new CheckSession(getActivity()));


        // A null parent means the view is not attached here; the framework attaches the returned
        // view.
        View view = inflater.inflate(R.layout.common_tab_viewer, null);

        tabLayout = view.findViewById(R.id.tabs);
        viewPager = view.findViewById(R.id.viewpager);

        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        // A limit equal to the 3 pages keeps every page alive, so tab switches do not recreate
        // them.
        viewPager.setOffscreenPageLimit(pageCount);


        //toolbar
        TextView mtoolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        mtoolbarTitle.setText(getResources().getString(R.string.txt_my_account));

        ImageButton mBtnAction = view.findViewById(R.id.toolbar_icon);
        // Hidden, and no listener is attached to it here.
        mBtnAction.setVisibility(View.GONE);


        // Made final so the posted runnable can read it after onCreateView returns.
        final Bundle intent = this.getArguments();

        // assembly tab view
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
                tabLayoutHelper = new TabLayoutHelper(tabLayout, viewPager);
                tabLayoutHelper.setAutoAdjustEnabled(true);

                // The page is chosen after the tabs are bound; a missing "selectedTab" key gives
                // 0, the profile tab.
                if (intent != null) {
                    int selectedTab = intent.getInt("selectedTab");
                    viewPager.setCurrentItem(selectedTab);
                }
            }
        });

        return view;
    }

    /**
     * The adapter draws pages from the child fragment manager, so the pages share this fragment's
     * lifecycle.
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
                    return getResources().getString(R.string.txt_my_profile);
                case 1:
                    return getResources().getString(R.string.txt_my_unit);
                case 2:
                    return getResources().getString(R.string.txt_my_payment);
                default:
                    return null;
            }

        }

        @Override
        public Fragment getItem(int position) {
            // Positions match getPageTitle one for one; the null default is not requested while
            // pageCount is 3.
            switch (position) {
                case 0:
                    return new UserProfileResidentFragment();

                case 1:
                    return new MyUnitResidentsListFragment();

                case 2:
                    return new MyPaymentFragment();

                default:
                    return null;
            }
        }
    }
}
