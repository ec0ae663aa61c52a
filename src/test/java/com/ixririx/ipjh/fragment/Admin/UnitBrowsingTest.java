package com.ixririx.ipjh.fragment.Admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.LoginActivity;
import com.ixririx.ipjh.activity.StartFlow;
import com.ixririx.ipjh.utils.CommonUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitBrowsingTest {

    private StartFlow app;

    @Before
    public void setUp() throws Exception {
        app = new StartFlow(System.out);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void anAdminBrowsesBlocksThenUnits() throws Exception {
        app.launch();
        app.logIn(app.nextOf(LoginActivity.class), "admin@example.com", "estate123");
        Activity home = app.nextOf(CommitteeHomeActivityBM.class);
        assertNotNull(home);
        app.tap(CommonUtilities.bottomNavigation.getChildAt(3));
        app.settle(500);
        app.click(home, home.getString(R.string.txt_manage_unit));
        app.settle(2500);
        app.show(home);
        assertTrue(StartFlow.texts(home).toString(), StartFlow.texts(home).containsAll(Arrays.asList("Block A", "Jalan Kenanga 1")));
        ListView blocks = home.findViewById(R.id.listview);
        app.tap(blocks.getChildAt(0));
        app.settle(2500);
        app.show(home);
        assertTrue(StartFlow.texts(home).toString(), StartFlow.texts(home).containsAll(Arrays.asList("A-01-02", "Benjamin Lee",
                home.getString(R.string.txt_rental), home.getString(R.string.txt_owner), home.getString(R.string.txt_active))));
        androidx.fragment.app.FragmentManager frames = ((androidx.fragment.app.FragmentActivity) home).getSupportFragmentManager();
        ListView units = frames.findFragmentById(R.id.frame_container).getView().findViewById(R.id.listview);
        app.tap(units.getChildAt(1));
        app.settle(2500);
        ListView residents = home.findViewById(R.id.lv_resident);
        assertTrue(StartFlow.texts(home).toString(), residents != null && residents.getCount() == 1);
        app.tap(residents.getChildAt(0));
        app.settle(1000);
        app.show(home);
        TextView email = frames.findFragmentById(R.id.frame_container).getView().findViewById(R.id.tv_owner_email);
        assertEquals("owner@example.com", email.getText().toString());
    }

    @Test
    public void anAdminSeesTheNeighbourhoodProfileFromMore() throws Exception {
        app.launch();
        app.logIn(app.nextOf(LoginActivity.class), "admin@example.com", "estate123");
        Activity home = app.nextOf(CommitteeHomeActivityBM.class);
        app.tap(CommonUtilities.bottomNavigation.getChildAt(3));
        app.settle(500);
        app.click(home, home.getString(R.string.txt_profile));
        app.settle(2000);
        View profile = ((androidx.fragment.app.FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
        assertEquals("Seri Kenanga Residences", ((TextView) profile.findViewById(R.id.tv_company_name)).getText().toString());
        assertEquals(home.getString(R.string.txt_high_rise), ((TextView) profile.findViewById(R.id.tv_property_type)).getText().toString());
    }
}
