package com.ixririx.ipjh.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoInternetConnectionTest {

    private StartFlow app;

    @Before
    public void setUp() throws Exception {
        app = new StartFlow(System.out);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private void network(boolean connected) throws InterruptedException {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        shadowOf(wifi).setConnectionStatus(connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.settle(300);
    }

    @Test
    public void aResidentWhoLosesTheNetworkIsOfferedToGoOffline() throws Exception {
        app.launch();
        app.logIn(app.nextOf(LoginActivity.class), "resident@example.com", "estate123");
        assertNotNull(app.nextOf(ResidenceHomeActivityBM.class));
        app.settle(1000);
        network(false);
        Activity noInternet = app.nextOf(NoInternetConnectionActivity.class);
        assertNotNull("the lost network opens the no-internet screen", noInternet);
        app.tap(noInternet.findViewById(R.id.btn_go_offline));
        app.settle(300);
        assertTrue(noInternet.isFinishing());
        assertTrue("the home runs offline", ResidenceHomeActivityBM.offlineMode);
        network(true);
        assertFalse("and back online with the network", ResidenceHomeActivityBM.offlineMode);
    }
}
