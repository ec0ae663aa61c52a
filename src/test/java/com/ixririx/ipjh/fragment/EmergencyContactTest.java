package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixririx.ipjh.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EmergencyContactTest {
    private JobHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void residentViewsSharesAndDeletesTheirContact() throws Exception {
        host = new JobHost().as(1, "RESIDENT");
        EmergencyContactFragment f = host.open(new EmergencyContactFragment(), "FRAGMENT_FROM", "MoreUserMenuFragment");
        String shown = JobHost.texts(f.getView());
        assertTrue(shown, shown.contains("Hassan Rahman") && shown.contains("60129000001"));
        ListView list = f.getView().findViewById(R.id.lv_emergency_contact);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        JobHost.settle();
        assertTrue(host.top() instanceof EmergencyContactDetailFragment);
        String detail = JobHost.texts(host.top().getView());
        assertTrue(detail, detail.contains("Hassan Rahman"));

        host.top().getView().findViewById(R.id.img_share).performClick();
        JobHost.settle();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(host.server.url() + "/s/1"));

        host.top().getView().findViewById(R.id.img_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
        JobHost.settle();
        assertTrue(host.server.store().where("emergencyContact", "userId", "1").isEmpty());
    }

    @Test
    public void residentAddsNeighbourByNameOnlyWhenNamed() throws Exception {
        host = new JobHost().as(1, "RESIDENT");
        EmergencyAddNeighbourFragment f = host.open(new EmergencyAddNeighbourFragment(), "FRAGMENT_FROM", "EmergencyContactFragment");
        ListView units = f.getView().findViewById(R.id.lv_unit_street_all);
        int row = 0;
        while (!"1002".equals(((Map<?, ?>) units.getAdapter().getItem(row)).get("PropertyId"))) row++;
        units.performItemClick(null, row, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView name = dialog.findViewById(R.id.edt_residence_name);
        dialog.findViewById(R.id.btn_save).performClick();
        JobHost.settle();
        assertEquals(f.getString(R.string.error_field_required), String.valueOf(name.getError()));

        name.setText("Benjamin Lee");
        dialog.findViewById(R.id.btn_save).performClick();
        JobHost.settle();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_success).getVisibility());
        assertEquals("Benjamin Lee", host.server.store().find("emergencyContact", "contactUserId", "2").getString("name"));
    }

    @Test
    public void residentChoosesActiveContacts() throws Exception {
        host = new JobHost().as(1, "RESIDENT");
        host.server.store().find("emergencyContact", "id", "1").put("selected", "N");
        EmergencyContactEditFragment f = host.open(new EmergencyContactEditFragment(), "FRAGMENT_FROM", "EmergencyContactFragment");
        ListView list = f.getView().findViewById(R.id.lv_emergency_contact_edit);
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.ll_ece_top_wrapper).performClick();
        f.getView().findViewById(R.id.btn_ece_save).performClick();
        JobHost.settle();
        assertEquals("Y", host.server.store().find("emergencyContact", "id", "1").getString("selected"));
        assertTrue(host.top() instanceof EmergencyContactFragment);
    }
}
