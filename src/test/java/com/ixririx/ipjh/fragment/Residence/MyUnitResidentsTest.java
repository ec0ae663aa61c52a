package com.ixririx.ipjh.fragment.Residence;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.LoginActivity;
import com.ixririx.ipjh.activity.StartFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyUnitResidentsTest {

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
    public void anOwnerSeesTheUnitsResidentsAndVehicles() throws Exception {
        app.launch();
        app.logIn(app.nextOf(LoginActivity.class), "owner@example.com", "estate123");
        Activity home = app.nextOf(ResidenceHomeActivityBM.class);
        assertNotNull(home);
        ((AppCompatActivity) home).getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, new MyUnitResidentsListFragmentNew()).addToBackStack(null).commit();
        app.settle(2500);
        app.show(home);
        List<String> shown = StartFlow.texts(home);
        assertTrue(shown.toString(), shown.contains("Benjamin Lee"));
        ExpandableListView list = home.findViewById(R.id.lv_my_unit_residents);
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        int carPark = groups.getGroupCount() - 1;
        assertTrue(groups.getGroup(carPark).toString().contains(home.getString(R.string.txt_car_park_access)));
        assertTrue(groups.getChild(carPark, 0).toString(), groups.getChild(carPark, 0).toString().contains("WXY 1234"));
    }
}
