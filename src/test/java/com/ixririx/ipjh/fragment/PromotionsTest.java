package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.LoginActivity;
import com.ixririx.ipjh.activity.StartFlow;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {

    private StartFlow app;

    @Before
    public void setUp() throws Exception {
        app = new StartFlow(System.out);
        // Android creates the manifest's providers when the app starts; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.ixririx.ipjh.com.squareup.picasso");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The resident's home, after the tile of the given id is tapped. */
    private Activity homeTile(int tile) throws Exception {
        app.launch();
        app.logIn(app.nextOf(LoginActivity.class), "resident@example.com", "estate123");
        Activity home = app.nextOf(ResidenceHomeActivityBM.class);
        assertNotNull(home);
        app.settle(1000);
        home.findViewById(tile).performClick();
        app.settle(2500);
        app.show(home);
        return home;
    }

    @Test
    public void aResidentOpensTheMembershipCardFromTheHome() throws Exception {
        Activity home = homeTile(R.id.ll_member_card);
        assertTrue(StartFlow.texts(home).toString(), StartFlow.texts(home).containsAll(java.util.Arrays.asList("Aisha Rahman", "6012 3000 0000 0001")));
    }

    @Test
    public void aResidentOpensThePromotionsFromTheHome() throws Exception {
        Activity home = homeTile(R.id.ll_promotion);
        assertTrue(StartFlow.texts(home).toString(), StartFlow.texts(home).contains("10% off at Kedai Kopi Kenanga"));
    }
}
