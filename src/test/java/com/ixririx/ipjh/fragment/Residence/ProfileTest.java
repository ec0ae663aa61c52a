package com.ixririx.ipjh.fragment.Residence;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.LoginActivity;
import com.ixririx.ipjh.activity.StartFlow;
import com.ixririx.ipjh.utils.CommonUtilities;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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

    @Test
    public void aResidentChoosesBahasaMelayuAndTheHomeRestartsInMalay() throws Exception {
        app.launch();
        app.logIn(app.nextOf(LoginActivity.class), "resident@example.com", "estate123");
        Activity home = app.nextOf(ResidenceHomeActivityBM.class);
        app.settle(1000);
        app.tap(CommonUtilities.bottomNavigation.getChildAt(3));
        app.settle(1500);
        app.click(home, home.getString(R.string.txt_preferred_language));
        app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_melayu));
        Activity restarted = app.nextOf(ResidenceHomeActivityBM.class);
        app.settle(1500);
        app.show(restarted);
        // The restarted home's tabs read their words in Malay, and so does the sign-out's question.
        assertTrue(StartFlow.texts(restarted).toString(), StartFlow.texts(restarted).containsAll(Arrays.asList("UTAMA", "LAGI")));
        app.tap(CommonUtilities.bottomNavigation.getChildAt(3));
        app.click(restarted, "Log keluar");
        assertTrue(app.dialogText("Log keluar?").contains("Log keluar?"));
    }
}
