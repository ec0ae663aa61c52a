package com.ixririx.ipjh.guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import java.util.List;

import com.ixririx.ipjh.BottomMenu.GuestHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.LoginActivity;
import com.ixririx.ipjh.activity.StartFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.squareup.picasso.PicassoProvider;

@RunWith(RobolectricTestRunner.class)
public class GuestProjectsTest {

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

    @Test
    public void aGuestBrowsesTheProjectsAndRegistersInterest() throws Exception {
        app.launch();
        app.nextOf(LoginActivity.class).findViewById(R.id.btnGuest).performClick();
        Activity guest = app.nextOf(GuestHomeActivityBM.class);
        assertNotNull("Login's Guest opens the guest home", guest);
        app.settle(3000);
        app.show(guest);
        List<String> shown = StartFlow.texts(guest);
        assertTrue(shown.toString(), shown.contains("Kenanga Heights") && !shown.contains("Kenanga Square"));
        app.click(guest, "Kenanga Heights");
        app.settle(2500);
        app.show(guest);
        assertTrue(StartFlow.texts(guest).toString(), StartFlow.texts(guest).contains("Two towers beside the park."));
        app.click(guest, "Register");
        app.settle(1000);
        String[][] form = {{"edt_full_name", "Ivy Ong"}, {"edt_address", "1 Jalan Mawar"}, {"edt_city", "Cheras"},
                {"edt_postcode", "56000"}, {"edt_mobile_no", "123456789"}, {"edt_email", "ivy@example.com"}};
        for (String[] field : form) {
            ((EditText) guest.findViewById(guest.getResources().getIdentifier(field[0], "id", guest.getPackageName()))).setText(field[1]);
        }
        guest.findViewById(R.id.btn_submit).performClick();
        String dialog = app.dialogText(guest.getString(R.string.txt_register_success));
        assertTrue(dialog, dialog.contains(guest.getString(R.string.txt_register_success)));
        assertEquals("Ivy Ong", app.server.store().find("projectRegistration", "projectId", "1").optString("name"));
    }
}
