package com.ixririx.ipjh.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilitiesTest {

    private final String live = CommonUtilities.liveServerUrl;
    private final String test = CommonUtilities.testServerUrl;

    @After
    public void restoreServer() {
        CommonUtilities.liveServerUrl = live;
        CommonUtilities.testServerUrl = test;
        CommonUtilities.useProductionUrls();
    }

    @Test
    public void loginPasswordIsSentAsLowercaseMd5Hex() {
        assertEquals("5ebe2294ecd0e0f08eab7690d2a6ee69", CommonUtilities.md5Hex("secret"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", CommonUtilities.md5Hex(""));
    }

    @Test
    public void liveTestSwitchPointsEveryServerFieldAtTheSetting() {
        CommonUtilities.liveServerUrl = "http://127.0.0.1:1111";
        CommonUtilities.testServerUrl = "http://127.0.0.1:2222";

        CommonUtilities.useProductionUrls();
        assertEquals("http://127.0.0.1:1111", CommonUtilities.appServerUrl);
        assertEquals("http://127.0.0.1:1111", CommonUtilities.getAppBaseUrl());
        assertEquals("http://127.0.0.1:1111", CommonUtilities.merchantUrl);
        assertEquals("http://127.0.0.1:1111", CommonUtilities.baseUrl);

        CommonUtilities.useTestUrls();
        assertEquals("http://127.0.0.1:2222", CommonUtilities.appServerUrl);
        assertEquals("http://127.0.0.1:2222", CommonUtilities.adHubUrl);
        assertEquals(CommonUtilities.TEST_WEB_URL, CommonUtilities.baseUrl);
    }

    @Test
    public void serverReachableOnlyWhileItListens() throws Exception {
        int port;
        try (ServerSocket server = new ServerSocket(0)) {
            port = server.getLocalPort();
            CommonUtilities.liveServerUrl = "http://127.0.0.1:" + port;
            CommonUtilities.useProductionUrls();
            assertTrue(CommonUtilities.isDeviceCompatible());
        }
        assertFalse(CommonUtilities.isDeviceCompatible());
    }

    @Test
    public void networkCheckShowsTheReasonWhenOffline() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        assertFalse(NetworkUtils.checkConnectionAndShowError(activity, true, false));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("No internet connection"));
    }

    @Test
    public void networkCheckPassesWithNetworkAndServer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try (ServerSocket server = new ServerSocket(0)) {
            CommonUtilities.liveServerUrl = "http://127.0.0.1:" + server.getLocalPort();
            CommonUtilities.useProductionUrls();
            assertTrue(NetworkUtils.checkConnectionAndShowError(activity, true, false));
        }
        assertFalse(NetworkUtils.checkConnectionAndShowError(activity, false, false));
    }

    @Test
    public void logoutWipesTheSessionAndOpensLogin() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getSharedPreferences("iNeighbourPref", Context.MODE_PRIVATE).edit()
                .putBoolean("IsLoggedIn", true).putString("token", "t1").commit();

        CommonUtilities.logout("t1", activity);

        assertTrue(activity.getSharedPreferences("iNeighbourPref", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals("com.ixririx.ipjh.activity.LoginActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messageDialogClosesItsActivityOnlyWhenAsked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CommonUtilities.showMessageDialog(activity, "gone", true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());

        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        CommonUtilities.showMessageDialog(other, "stay", false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(other.isFinishing());
    }
}
