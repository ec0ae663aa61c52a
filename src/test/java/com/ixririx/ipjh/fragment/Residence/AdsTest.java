package com.ixririx.ipjh.fragment.Residence;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.Screens;
import com.ixririx.ipjh.utils.CommonUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The estate's in-app ads, switched on in its IADV setting (the seed's): the profile's banner and the calendar's pop-up. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private Screens screens;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
        screens.logIn("resident@example.com", ResidenceHomeActivityBM.class);
    }

    @After
    public void tearDown() {
        CommonUtilities.isDebugMode = false;
        screens.stop();
    }

    /** Lets half a second pass, on the main looper's clock too (the ad screens wait on timers). */
    private void later() throws Exception {
        screens.app.settle(300);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /** The page the ad hub serves at the URL the web view loaded (waits up to 10 s for it). */
    private String page(WebView web) throws Exception {
        for (int i = 0; i < 20 && shadowOf(web).getLastLoadedUrl() == null; i++) later();
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void theProfileShowsTheBannerAd() throws Exception {
        // The More tab's header (the resident's name) opens their profile.
        screens.tab(3);
        screens.app.tap(screens.home.findViewById(R.id.tv_profile_title));
        screens.app.settle(2500);
        ProfileFragment profile = (ProfileFragment) screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(page(profile.getView().findViewById(R.id.webView)).contains("Kenanga Heights"));
        assertTrue(profile.getView().findViewById(R.id.ll_advertisement).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theCalendarPopsUpTheFullScreenAd() throws Exception {
        // An invitation's pass, closed, leaves the resident on their calendar.
        screens.more(R.string.txt_invite_visitor);
        screens.app.tap(screens.home.findViewById(R.id.btn_invitation));
        screens.app.settle(800);
        ((EditText) screens.home.findViewById(R.id.edt_arrival)).setText("16-Jan-2030, 07:30 PM");
        screens.app.tap(screens.home.findViewById(R.id.btn_invite_guest));
        screens.app.settle(800);
        ((EditText) screens.home.findViewById(R.id.edt_name)).setText("Kenny Wong");
        screens.app.tap(screens.home.findViewById(R.id.btn_save));
        screens.app.dialogText(screens.home.getString(R.string.txt_success_invitation_share_qr2));
        // Invite opens the share sheet; shared nothing, the dialog shows its close.
        screens.app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        shadowOf(screens.home).receiveResult(shadowOf(screens.home).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
        screens.app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.img_exit2));
        for (int i = 0; i < 20 && !(ShadowDialog.getLatestDialog() != null && findWeb(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null); i++) {
            later();
        }
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertTrue(page(findWeb(popup.getWindow().getDecorView())).contains("Year-end sale"));
    }

    private static WebView findWeb(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = findWeb(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
