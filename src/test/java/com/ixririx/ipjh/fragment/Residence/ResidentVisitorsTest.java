package com.ixririx.ipjh.fragment.Residence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.EditText;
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
    public void favouritesListTheSavedVisitor() throws Exception {
        open(new FavouriteVisitorListingFragment());
        ListView favourites = home.findViewById(R.id.lv_favourite);
        assertEquals(1, favourites.getAdapter().getCount());
    }

    /** From the invitation screen's button to the guest form, with the arrival typed in. */
    private void guestForm() throws Exception {
        open(new InvitationFragment());
        home.findViewById(R.id.btn_invitation).performClick();
        app.settle(800);
        ((EditText) home.findViewById(R.id.edt_arrival)).setText("15-Jan-2030, 07:30 PM");
        home.findViewById(R.id.btn_invite_guest).performClick();
        app.settle(800);
    }

    @Test
    public void aResidentInvitesAGuestAndGetsThePass() throws Exception {
        guestForm();
        ((EditText) home.findViewById(R.id.edt_name)).setText("Kenny Wong");
        home.findViewById(R.id.btn_save).performClick();
        String shown = home.getString(R.string.txt_success_invitation_share_qr2);
        assertTrue(app.dialogText(shown).contains(shown));
        assertNotNull(app.server.store().find("visitor", "name", "Kenny Wong"));
    }

    @Test
    public void aGuestWithoutANameIsNotInvited() throws Exception {
        guestForm();
        int before = app.server.store().table("visitor").size();
        home.findViewById(R.id.btn_save).performClick();
        app.settle(800);
        assertEquals(home.getString(R.string.error_field_required), String.valueOf(((EditText) home.findViewById(R.id.edt_name)).getError()));
        assertEquals(before, app.server.store().table("visitor").size());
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
