package com.ixririx.ipjh.fragment.Security;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.LoginActivity;
import com.ixririx.ipjh.activity.StartFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityCompanyInfoTest {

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
    public void aGuardSeesTheSecurityCompany() throws Exception {
        app.launch();
        app.logIn(app.nextOf(LoginActivity.class), "guard@example.com", "estate123");
        Activity home = app.nextOf(SecurityHomeActivityBM.class);
        assertNotNull(home);
        ((AppCompatActivity) home).getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, new SecurityViewSecurityCompanyInfoTabFragment()).commit();
        app.settle(3000);
        app.show(home);
        assertTrue(StartFlow.texts(home).toString(), StartFlow.texts(home).contains("Perisai Guard Services Sdn Bhd"));
    }
}
