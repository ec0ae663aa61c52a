package com.ixririx.ipjh.fragment.Residence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import android.widget.TextView;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.PanicButtonOfflineActivity;
import com.ixririx.ipjh.activity.LoginActivity;
import com.ixririx.ipjh.fragment.Screens;
import com.ixririx.ipjh.utils.CommonUtilities;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PanicButtonTest {
    private Screens screens;

    @After
    public void tearDown() {
        if (screens != null) screens.stop();
    }

    /** The resident's phone, with its permissions given, last knew it was at 3.14, 101.69; answers its LocationManager. */
    private LocationManager residentWithAFixAt314() throws Exception {
        screens = new Screens();
        // The resident has allowed notifications, so the home asks for nothing before the panic button.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        screens.logIn("resident@example.com", ResidenceHomeActivityBM.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        CommonUtilities.isCameraPermissionGranted = true;
        CommonUtilities.isStoragePermissionGranted = true;
        CommonUtilities.isProfileLoaded = true;
        LocationManager lm = (LocationManager) screens.home.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(fixAt(3.14, 101.69));
        return lm;
    }

    private static Location fixAt(double latitude, double longitude) {
        Location here = new Location("gps");
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        return here;
    }

    /** The Home tab's panic button, held down, and the alert's countdown run out. */
    private void holdThePanicButton() throws Exception {
        screens.app.longPress(screens.home.findViewById(R.id.toolbar_home_icon));
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            screens.app.settle(2000);
        }
    }

    @Test
    public void countdownRaisesAlertWithLocationAndTurningOffStopsIt() throws Exception {
        residentWithAFixAt314();
        holdThePanicButton();
        assertEquals(2, screens.app.server.store().table("panic").size());
        JSONObject raised = screens.app.server.store().table("panic").get(1);
        assertEquals("1", raised.getString("userId"));
        assertEquals("3.14", raised.getString("latitude"));
        assertEquals("", raised.getString("panicEnd"));

        // The resident turns the alert off: the app goes back to its home's first tab.
        // The camera takes no photo here, so the alert ends with nothing to upload, and its Turn off turns it off.
        screens.app.tap(screens.top().getView().findViewById(R.id.ib_turn_off));
        screens.app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive));
        screens.app.settle(2000);
        assertNotEquals("", raised.getString("panicEnd"));
        assertTrue(screens.top() instanceof ResidenceHomeBottomMenuFragment);

        // The resident signs out; the estate's admin has the alert in the emergency history and opens it.
        screens.more(R.string.txt_sign_out);
        screens.app.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        screens.app.logIn(screens.app.nextOf(LoginActivity.class), "admin@example.com", "estate123");
        screens.home = (CommitteeHomeActivityBM) screens.app.nextOf(CommitteeHomeActivityBM.class);
        screens.app.settle(1000);
        screens.more(R.string.txt_emergency_history);
        Fragment notices = screens.top();
        String shown = String.join(" | ", Screens.texts(notices.getView()));
        assertTrue(shown, shown.contains("Aisha Rahman | (A-01-01)"));
        ListView list = notices.getView().findViewById(R.id.lvHistory);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (raised.getString("panicId").equals(((Map<?, ?>) list.getItemAtPosition(list.getFirstVisiblePosition() + i)).get("panicId"))) {
                screens.tap(list.getChildAt(i));
                break;
            }
        }
        Fragment event = screens.top();
        assertEquals(raised.getString("panicId"), event.getArguments().getString("PanicId"));
    }

    /** The alert goes out with the phone's last fix, and the fresh fix that comes after it moves the alert there. */
    @Test
    public void aFreshFixAfterTheAlertMovesIt() throws Exception {
        LocationManager lm = residentWithAFixAt314();
        holdThePanicButton();
        JSONObject raised = screens.app.server.store().table("panic").get(1);
        assertEquals("3.14", raised.getString("latitude"));
        shadowOf(lm).simulateLocation(fixAt(3.1412, 101.6869));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        screens.app.settle(2000);
        assertEquals("3.1412", raised.getString("latitude"));
        assertEquals("101.6869", raised.getString("longitude"));
    }

    @Test
    public void testModeCountsDownAndTakesFourPhotosButRaisesNoAlert() throws Exception {
        screens = new Screens();
        ShadowMediaPlayer.setMediaInfoProvider(siren -> new ShadowMediaPlayer.MediaInfo());
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        screens.logIn("resident@example.com", ResidenceHomeActivityBM.class);
        screens.more(R.string.txt_testing_mode);
        PanicButtonTestFragment f = (PanicButtonTestFragment) screens.top();
        screens.app.tap(f.getView().findViewById(R.id.v_timer_bg));
        for (int i = 0; i < 6; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            screens.app.settle(2000);
        }
        // The four photos are shown and saved to the device's gallery.
        for (int photo : new int[] {R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4}) {
            assertNotNull(((ImageView) f.getView().findViewById(photo)).getDrawable());
        }
        assertTrue(((TextView) f.getView().findViewById(R.id.tv_view_status)).getText().toString().equals(f.getString(R.string.success)));
        assertEquals(1, screens.app.server.store().table("panic").size());
    }

    @Test
    public void offlineAlertTextsEachEmergencyContact() throws Exception {
        screens = new Screens();
        screens.logIn("resident@example.com", ResidenceHomeActivityBM.class);
        PanicButtonOfflineActivity a = offlineFireAlert("[{\"id\":\"1\",\"name\":\"Hassan Rahman\",\"mobile\":\"60129000001\"}]", "50212");
        for (int i = 0; i < 6; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("60129000001", sms.getDestinationAddress());
        assertTrue(sms.getText(), sms.getText().contains("Hassan Rahman") && sms.getText().contains("FIRE"));
        assertEquals(a.getString(R.string.txt_sos_sent_through_sms), ((TextView) a.findViewById(R.id.tv_description)).getText().toString());
    }

    @Test
    public void offlineAlertWithNoWayToTextSaysWhyInsteadOfSent() throws Exception {
        screens = new Screens();
        screens.logIn("resident@example.com", ResidenceHomeActivityBM.class);
        PanicButtonOfflineActivity a = offlineFireAlert("[{\"id\":\"1\",\"name\":\"Hassan Rahman\",\"mobile\":\"60129000001\"}]", "");
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(a.getString(R.string.no_internet_connection), ((TextView) a.findViewById(R.id.tv_description)).getText().toString());

        // With the network back but no emergency contact stored, the screen says so.
        a = offlineFireAlert(null, "50212");
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(a.getString(R.string.txt_no_emergency_contact), ((TextView) a.findViewById(R.id.tv_description)).getText().toString());
    }

    /** The offline alarm opened with these stored emergency contacts (none when null) and network operator, FIRE tapped. */
    private PanicButtonOfflineActivity offlineFireAlert(String contacts, String operator) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("iPjHAccSettingsPref", Context.MODE_PRIVATE).edit()
                .putString("emergency_contact", contacts).commit();
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setNetworkOperator(operator);
        PanicButtonOfflineActivity a = Robolectric.buildActivity(PanicButtonOfflineActivity.class).setup().get();
        screens.app.tap(a.findViewById(R.id.img_panic_fire));
        return a;
    }
}
