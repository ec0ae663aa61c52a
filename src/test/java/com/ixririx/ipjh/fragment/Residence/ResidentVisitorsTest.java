package com.ixririx.ipjh.fragment.Residence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.Tab_PageViewer.TabResidentVisitorsFragment;
import com.ixririx.ipjh.activity.LoginActivity;
import com.ixririx.ipjh.activity.StartFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The resident's visitor screens, put into the resident home's frame as the app puts them. */
@RunWith(RobolectricTestRunner.class)
public class ResidentVisitorsTest {

    private StartFlow app;
    private FragmentActivity home;

    @Before
    public void setUp() throws Exception {
        app = new StartFlow(System.out);
        app.launch();
        app.logIn(app.nextOf(LoginActivity.class), "resident@example.com", "estate123");
        home = (FragmentActivity) app.nextOf(ResidenceHomeActivityBM.class);
        assertNotNull(home);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private void open(Fragment fragment) throws InterruptedException {
        home.getSupportFragmentManager().beginTransaction().add(R.id.frame_container, fragment).addToBackStack(null).commit();
        app.settle(1500);
        app.show(home);
    }

    @Test
    public void visitorsTabsListTheUpcomingInvitation() throws Exception {
        open(new TabResidentVisitorsFragment());
        ListView upcoming = home.findViewById(R.id.listView);
        assertEquals(1, upcoming.getAdapter().getCount());
        TextView name = upcoming.getAdapter().getView(0, null, upcoming).findViewById(R.id.tv_visitor_name);
        assertEquals("Farah Ismail", name.getText().toString());
    }

    @Test
    public void aVisitsDetailsShowTheVisitorAndTheNote() throws Exception {
        Fragment details = new VisitDetailsDailyFragment();
        Bundle args = new Bundle();
        args.putString("ID", "1");
        args.putString("caller", "VisitorUpcoming");
        details.setArguments(args);
        open(details);
        assertEquals("Farah Ismail", ((TextView) home.findViewById(R.id.tv_visitor_name)).getText().toString());
        assertEquals("Dinner", ((TextView) home.findViewById(R.id.tv_notes)).getText().toString());
    }
}
