package com.ixririx.ipjh.Tab_PageViewer;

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
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.Admin.MyPollFragment;
import com.ixririx.ipjh.fragment.Admin.NewPoll2Fragment;
import com.ixririx.ipjh.fragment.Admin.SharedPollFragment;
import com.ixririx.ipjh.helper.TabLayoutHelper;

/**
 * Hosts the two poll lists in a ViewPager under a shared toolbar; the add button swaps in the new
 * poll screen.
 */
public class TabEPollingFragment extends Fragment {
    private TabLayoutHelper tabLayoutHelper;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private int pageCount = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_tab_viewer, null);

        // tab layout ui
        tabLayout = view.findViewById(R.id.tabs);
        viewPager = view.findViewById(R.id.viewpager);

        // The child fragment manager scopes the page fragments to this fragment, so they are torn
        // down with it and not left in the activity's manager.
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        // With a limit of pageCount (2), both pages stay alive once built, so switching tabs never
        // recreates a poll list.
        viewPager.setOffscreenPageLimit(pageCount);

        //toolbar
        TextView mtoolbarTitle = view.findViewById(R.id.toolbar_title);
        mtoolbarTitle.setText(getResources().getString(R.string.txt_epolling));

        //toolbar action controller
        ImageButton mBtnAction = view.findViewById(R.id.toolbar_icon);
        mBtnAction.setVisibility(View.VISIBLE);
        mBtnAction.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_add));
        mBtnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open the new poll screen on top of this one
                NewPoll2Fragment fragment = new NewPoll2Fragment();
                // Replacing this fragment and adding the step to the back stack lets back return
                // here with the pager rebuilt from onCreateView.
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.c(R.id.frame_container, fragment, null);
                fragmentTransaction.r(TabEPollingFragment.this);
                fragmentTransaction.addToBackStack("TabEPollingFragment");
                fragmentTransaction.k();
            }
        });

        Bundle intent = this.getArguments();
        if (intent != null) {
            // A missing "PREVIOUS_TAB" key reads as 0, so the first tab is the default.
            int previousTab = intent.getInt("PREVIOUS_TAB");
            // This runs before the tab strip is bound; the tabs pick up the current item when
            // setupWithViewPager runs in the posted block below.
            viewPager.setCurrentItem(previousTab);
        }


        // assembly tab view
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                // Binding is posted so it runs after the view is attached and laid out, not during
                // inflation.
                tabLayout.setupWithViewPager(viewPager);
                tabLayoutHelper = new TabLayoutHelper(tabLayout, viewPager);
                tabLayoutHelper.setAutoAdjustEnabled(true);
            }
        });

        return view;
    }

    /**
     * Page count, titles and page fragments must agree by index; a position past pageCount gets a
     * null title and a null fragment.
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
                    return getResources().getString(R.string.txt_my_poll);
                case 1:
                    return getResources().getString(R.string.txt_shared_poll);
                default:
                    return null;
            }

        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new MyPollFragment();
                case 1:
                    return new SharedPollFragment();
                default:
                    return null;
            }
        }
    }
}
