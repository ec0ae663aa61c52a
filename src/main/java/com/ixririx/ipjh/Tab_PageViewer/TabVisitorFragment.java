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
import com.ixririx.ipjh.fragment.VisitorBlacklistedNewFragment;
import com.ixririx.ipjh.fragment.VisitorCheckedInNewFragment;
import com.ixririx.ipjh.fragment.VisitorCheckedOutNewFragment;
import com.ixririx.ipjh.fragment.VisitorPreRegisterFragment;
import com.ixririx.ipjh.helper.TabLayoutHelper;

/**
 * The guard's visitor lists as tabs: pre-registered (0), checked in (1), checked out (2) and
 * blacklisted (3). "PERVIOUS_TAB" in the arguments picks the tab shown first.
 */
public class TabVisitorFragment extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private int pageCount = 4;
    private TabLayoutHelper tabLayoutHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_tab_viewer_security, null);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        viewPager.setOffscreenPageLimit(pageCount);

        TextView titleTextView = (TextView) view.findViewById(R.id.toolbar_title);
        titleTextView.setText(getResources().getString(R.string.txt_visitors));
        ImageButton iconImageButton = (ImageButton) view.findViewById(R.id.toolbar_icon);
        iconImageButton.setVisibility(View.GONE);

        Bundle bundle = getArguments();
        if (bundle != null) {
            viewPager.setCurrentItem(bundle.getInt("PERVIOUS_TAB"));
        }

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
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            bundle.putString("FRAGMENT_FROM_ROOT", "TabVisitorFragment");
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = new VisitorPreRegisterFragment();
                    break;
                case 1:
                    fragment = new VisitorCheckedInNewFragment();
                    break;
                case 2:
                    fragment = new VisitorCheckedOutNewFragment();
                    break;
                default:
                    fragment = new VisitorBlacklistedNewFragment();
                    break;
            }
            fragment.setArguments(bundle);
            return fragment;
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
                    return getResources().getString(R.string.txt_checked_out);
                default:
                    return getResources().getString(R.string.txt_blacklist);
            }
        }
    }
}
