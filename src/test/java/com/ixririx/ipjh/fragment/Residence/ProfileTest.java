package com.ixririx.ipjh.fragment.Residence;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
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
public class ProfileTest {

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
    public void aResidentOpensTheirProfileFromMore() throws Exception {
        app.launch();
        app.logIn(app.nextOf(LoginActivity.class), "resident@example.com", "estate123");
        Activity home = app.nextOf(ResidenceHomeActivityBM.class);
        assertNotNull(home);
        app.tap(CommonUtilities.bottomNavigation.getChildAt(3));
        app.settle(500);
        app.tap(home.findViewById(R.id.img_profile_photo));
        app.settle(2500);
        app.show(home);
        assertTrue(StartFlow.texts(home).toString(), StartFlow.texts(home).contains("Aisha Rahman"));
        assertTrue(StartFlow.texts(home).toString(), StartFlow.texts(home).contains("resident@example.com"));
    }
}
