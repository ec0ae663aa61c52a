/*
 * Shows news and events as two swipeable tabs in a ViewPager, with each page created as a child
 * fragment of this one. onCreate reads the user type from the session first, because initViews
 * uses it to decide whether the toolbar back button is shown. setupBackButton then makes that
 * button pop the activity's fragment back stack.
 */
package com.ixririx.ipjh.guest;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.Objects;

public class NewsEventsMainFragment extends Fragment {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SectionsPagerAdapter pagerAdapter;
    private SessionManager sessionManager;
    private String userType;
    private ImageButton backButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(Objects.requireNonNull(getActivity()).getApplicationContext());
        // The value may be missing from the map; a null or empty user type is handled in
        // initViews.
        userType = sessionManager.getUserDetails().get("usertype");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_view_pager_news_events, container, false);
        initViews(rootView);
        setupBackButton();
        return rootView;
    }

    private void initViews(View view) {
        backButton = view.findViewById(R.id.toolbar_back_btn);
        viewPager = view.findViewById(R.id.vp_main_news_events);
        tabLayout = view.findViewById(R.id.main_tab_layout);
        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        pagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager builds one tab per page and labels each one from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.setCurrentItem(0);
        Objects.requireNonNull(tabLayout.getTabAt(0)).select();

        // The back button is shown only when the session holds a user type that is neither empty
        // nor the literal text "null".
        if (TextUtils.isEmpty(userType) || userType.equalsIgnoreCase("null")) {
            backButton.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }
    }

    public void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStack();
            }
        });
    }

    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The pager asks only for positions 0 and 1 because getCount returns 2, so the null
            // fallback below is not reached from it.
            switch (position) {
                case 0:
                    return new NewsUpdateFragment();
                case 1:
                    return new EventUpdateFragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    // Titles come from the activity's resources, so requireNonNull throws if the
                    // fragment is detached when the tab labels are built.
                    return Objects.requireNonNull(getActivity()).getResources().getString(R.string.txt_news);
                case 1:
                    return Objects.requireNonNull(getActivity()).getResources().getString(R.string.txt_event);
            }
            return null;
        }
    }
}
