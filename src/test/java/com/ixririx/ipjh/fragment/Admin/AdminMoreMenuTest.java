package com.ixririx.ipjh.fragment.Admin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;


import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.CameraSelectionFragment;
import com.ixririx.ipjh.fragment.PanicEventDetailsNewFragment;
import com.ixririx.ipjh.fragment.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** The admin's More items whose screens no other test reaches: each opens by a tap from the admin home on the estate's data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class AdminMoreMenuTest {

    private Screens screens;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    /** The user logged in from the launcher, the More item tapped: what its screen shows. */
    private List<String> more(String user, int item) throws Exception {
        screens.logIn(user, CommitteeHomeActivityBM.class);
        return screens.more(item);
    }

    @Test
    public void theVisitorTabsShowTodaysVisitorAndTheOneInside() throws Exception {
        List<String> shown = more("admin@example.com", R.string.txt_visitors);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Irene Lim", "Hafiz Osman")));
    }

    @Test
    public void theCommitteeSeesTheVisitorsInside() throws Exception {
        List<String> shown = more("committee@example.com", R.string.txt_checked_in_visitor);
        assertTrue(shown.toString(), shown.contains("Hafiz Osman") && !shown.contains("Joseph Raj"));
    }

    @Test
    public void theVisitHistoryListsTheCheckedOutVisits() throws Exception {
        List<String> shown = more("admin@example.com", R.string.txt_visitor_history);
        assertTrue(shown.toString(), shown.contains("Gopal Nair"));
        assertFalse(shown.toString(), shown.contains("Hafiz Osman") || shown.contains("Irene Lim"));
    }

    @Test
    public void anAdminOpensAnEmergencyOfTheHistory() throws Exception {
        assertTrue(more("admin@example.com", R.string.txt_emergency_history).contains("Aisha Rahman"));
        ListView rows = screens.home.findViewById(R.id.lvHistory);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        screens.app.settle(2500);
        assertTrue(screens.top() instanceof PanicEventDetailsNewFragment);
        assertTrue(Screens.texts(screens.top().getView()).toString(), Screens.texts(screens.top().getView()).contains("Aisha Rahman"));
    }

    @Test
    public void theEstatesDoorsAreListed() throws Exception {
        List<String> shown = more("admin@example.com", R.string.txt_smart_door);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Block A Lobby", "Gym")));
    }

    @Test
    public void theEstatesLiftLevelsAreListed() throws Exception {
        List<String> shown = more("committee@example.com", R.string.txt_smart_lift);
        assertTrue(shown.toString(), screens.top() instanceof com.ixririx.ipjh.fragment.LiftAccessListingFragment && shown.containsAll(Arrays.asList("1", "2")));
    }

    @Test
    public void liveViewChoosesTheCameras() throws Exception {
        assertTrue(more("admin@example.com", R.string.txt_live_view_or_stream).contains(screens.home.getString(R.string.txt_no_camera_selected)));
        screens.tap(R.string.txt_choose_camera);
        assertTrue(screens.top() instanceof CameraSelectionFragment);
    }

    /** Farah's staff profile holds the Committee role, which may not view key collection: VP history (its appointments) is greyed and refused. */
    @Test
    public void vpHistoryIsRefusedWhereTheRoleMayNotViewKeyCollection() throws Exception {
        screens.logIn("two@example.com", com.ixririx.ipjh.activity.ChooseLoginProfileActivityNew.class);
        android.view.ViewGroup profiles = (android.view.ViewGroup) com.ixririx.ipjh.activity.StartFlow.tappable(screens.home.findViewById(R.id.rv_profiles));
        screens.app.tap(profiles.getChildAt(1).findViewById(R.id.cl_profile));
        screens.home = (androidx.fragment.app.FragmentActivity) screens.app.nextOf(CommitteeHomeActivityBM.class);
        screens.app.settle(1000);
        screens.more(R.string.txt_vp_history);
        assertTrue(screens.app.dialogText("Access denied").contains("Access denied"));
        assertTrue(screens.top() instanceof com.ixririx.ipjh.fragment.MoreUserMenuFragment);
        java.util.ArrayList<android.view.View> item = new java.util.ArrayList<>();
        screens.top().getView().findViewsWithText(item, screens.home.getString(R.string.txt_vp_history), android.view.View.FIND_VIEWS_WITH_TEXT);
        android.widget.ImageView icon = ((android.view.View) item.get(0).getParent()).findViewById(R.id.img_photo);
        assertTrue(org.robolectric.Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.icn_more_history_grey);
    }
}
