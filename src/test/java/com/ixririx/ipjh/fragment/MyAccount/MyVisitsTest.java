package com.ixririx.ipjh.fragment.MyAccount;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubs.backend.StandInServer;

/**
 * A visitor member's own visits. The seed has no visitor-type profile to log in with, so the
 * session is the one Login2 hands out, saved as a visitor's.
 */
@RunWith(RobolectricTestRunner.class)
public class MyVisitsTest {

    private StandInServer server;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        CommonUtilities.liveServerUrl = server.url();
        CommonUtilities.useProductionUrls();
        String token;
        try (InputStream in = new URL(server.url() + "/webService/pjh_webservice.php?sAction=Login2&sUserName=two@example.com&sPassword=a7cb19a341f1ea78b5a3d581dc23c4e9").openStream()) {
            token = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("data").getJSONObject(0).getString("TOKEN");
        }
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(R.id.frame_container);
        activity.setContentView(frame);
        new SessionManager(activity).saveFullSession(token, "6", "101", "101", "NEIGHBOURHOOD", "", "VISITOR", "Farah", "F", "", "Seri", "", "", "", "", "1", "", "", "506", "");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open(Fragment fragment, BooleanSupplier shown) throws Exception {
        activity.getSupportFragmentManager().beginTransaction().add(R.id.frame_container, fragment).commitNow();
        for (int i = 0; i < 100 && !shown.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void upcomingListsTheVisitorsInvitation() throws Exception {
        Fragment upcoming = new MyVisitUpcomingFragment();
        upcoming.setArguments(new Bundle());
        open(upcoming, () -> {
            ListView list = activity.findViewById(R.id.listView);
            return list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        assertEquals(1, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void aVisitsDetailShowsTheHostAndUnit() throws Exception {
        Fragment detail = new MyVisitDetail2();
        Bundle args = new Bundle();
        args.putString("ID", "1");
        detail.setArguments(args);
        TextView[] host = new TextView[1];
        open(detail, () -> (host[0] = activity.findViewById(R.id.textMyVisitHost)).getText().length() > 0);
        assertEquals("Aisha Rahman", host[0].getText().toString());
        assertEquals("A-01-01", ((TextView) activity.findViewById(R.id.textMyVisitUnit)).getText().toString());
    }
}
