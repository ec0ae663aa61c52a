package com.ixririx.ipjh.BottomMenu;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.MoreMenuGuestModeFragment;
import com.ixririx.ipjh.guest.GuestHomeFragment;
import com.ixririx.ipjh.guest.NewsEventsMainFragment;
import com.ixririx.ipjh.utils.CommonUtilities;

/**
 * Home of the guest mode that LoginActivity's Guest button opens, with no one logged in: the
 * project listing, news and events, and the guest More menu, whose "exit guest mode" finishes this
 * activity and so returns to the login screen.
 */
public class GuestHomeActivityBM extends AppCompatActivity {

    private String logTag = "GuestHomeActivityBM";
    private int selectedTabIndex, currentTabIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtilities.currentActivityName = logTag;

        setContentView(R.layout.activity_home_bottom_menu);
        CommonUtilities.setOrientationByScreenSize(this);

        CommonUtilities.bottomNavigation = (AHBottomNavigation) findViewById(R.id.layout_bnve).findViewById(R.id.bottom_navigation);

        AHBottomNavigationItem tab1 = new AHBottomNavigationItem(getResources().getString(R.string.txt_home).toUpperCase(), getResources().getDrawable(R.drawable.tab_home), getResources().getColor(R.color.white));
        AHBottomNavigationItem tab2 = new AHBottomNavigationItem(getResources().getString(R.string.txt_news_and_events).toUpperCase(), getResources().getDrawable(R.drawable.more_news), getResources().getColor(R.color.white));
        AHBottomNavigationItem tab3 = new AHBottomNavigationItem(getResources().getString(R.string.txt_more).toUpperCase(), getResources().getDrawable(R.drawable.tab_menu), getResources().getColor(R.color.white));

        CommonUtilities.bottomNavigation.addItem(tab1);
        CommonUtilities.bottomNavigation.addItem(tab2);
        CommonUtilities.bottomNavigation.addItem(tab3);

        CommonUtilities.bottomNavigation.setTitleTextSize(9.0f, 9.0f);
        CommonUtilities.bottomNavigation.setDefaultBackgroundColor(Color.parseColor("#333333"));
        CommonUtilities.bottomNavigation.setAccentColor(Color.parseColor("#FFFFFF"));
        CommonUtilities.bottomNavigation.setInactiveColor(Color.parseColor("#747474"));
        CommonUtilities.bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);

        setupBottomNavigation();

        if (savedInstanceState == null) {
            CommonUtilities.bottomNavigation.setCurrentItem(0);
        }
    }

    public void setupBottomNavigation() {
        CommonUtilities.bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int itemViewId, boolean selected) {
                Fragment selectedFragment = null;

                switch (itemViewId) {
                    case 0:
                        selectedTabIndex = 0;
                        selectedFragment = new GuestHomeFragment();
                        break;

                    case 1:
                        selectedTabIndex = 1;
                        selectedFragment = new NewsEventsMainFragment();
                        break;

                    case 2:
                        selectedTabIndex = 2;
                        selectedFragment = new MoreMenuGuestModeFragment();
                        break;
                }

                if (currentTabIndex != selectedTabIndex && selectedFragment != null) {
                    currentTabIndex = selectedTabIndex;
                    FragmentManager fm = getSupportFragmentManager();

                    // Clear back stack when bottom navigation page changed
                    if (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }

                    fm.beginTransaction()
                            .replace(R.id.frame_container, selectedFragment)
                            .commit();
                }

                return true;
            }
        });
    }

    /**
     * With a back stack, one entry is popped; on another tab Back returns to the Home tab; on the
     * Home tab it leaves guest mode.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Log.d(logTag, "count: " + fm.getBackStackEntryCount());

        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else if (currentTabIndex != 0) {
            CommonUtilities.bottomNavigation.setCurrentItem(0);
        } else {
            super.onBackPressed();
        }
    }
}
