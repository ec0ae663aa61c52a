package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.Residence.ContactNumberAddEditFragment;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    @Test
    public void residentCreatesContactWhoseSharedLinkLeadsToItsSignUp() throws Exception {
        host = new JobHost().as(1, "RESIDENT");
        EmergencyContactCreateNewFragment f = host.open(new EmergencyContactCreateNewFragment(), "FRAGMENT_FROM", "EmergencyContactFragment");
        TextView mobile = f.getView().findViewById(R.id.edt_nec_mobile);
        ((TextView) f.getView().findViewById(R.id.edt_nec_name)).setText("Nora Rahman");
        f.getView().findViewById(R.id.btn_save).performClick();
        assertEquals(f.getString(R.string.error_field_required), String.valueOf(mobile.getError()));

        mobile.setText("60129000009");
        f.getView().findViewById(R.id.btn_save).performClick();
        JobHost.settle();
        JSONObject contact = host.server.store().find("emergencyContact", "name", "Nora Rahman");
        assertEquals("60129000009", contact.getString("mobile"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_nec_share).performClick();
        JobHost.settle();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Matcher link = Pattern.compile("http\\S+/s/\\d+").matcher(share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), link.find());
        HttpURLConnection open = (HttpURLConnection) new URL(link.group()).openConnection();
        open.setInstanceFollowRedirects(false);
        assertTrue(open.getHeaderField("Location"), open.getHeaderField("Location")
                .endsWith("/emergency_signup.php?iEmergencyId=" + contact.getString("id") + "&sToken=" + contact.getString("linkToken")));
    }

    @Test
    public void residentAddsAndDeletesTheUnitsContactNumbers() throws Exception {
        host = new JobHost().as(1, "RESIDENT");
        ContactNumberAddEditFragment f = host.open(new ContactNumberAddEditFragment(), "FRAGMENT_FROM", "MyUnitResidentsListFragmentNew",
                "FRAGMENT_FROM_ROOT", "MyUnitResidentsListFragmentNew", "contact", "[{\"contactId\":\"1\",\"priority\":\"1\",\"name\":\"Aisha Rahman\",\"mobile\":\"60123000001\"}]");
        ViewGroup rows = f.getView().findViewById(R.id.ll_contact_number_parent);
        ((TextView) rows.getChildAt(1).findViewById(R.id.edt_contact_name)).setText("Hassan Rahman");
        ((TextView) rows.getChildAt(1).findViewById(R.id.edt_contact_number)).setText("129000001");
        f.getView().findViewById(R.id.btn_save).performClick();
        JobHost.settle();
        JSONObject added = host.server.store().find("unitContact", "name", "Hassan Rahman");
        assertEquals("2", added.getString("priority"));
        assertTrue(added.getString("mobile"), added.getString("mobile").endsWith("129000001"));

        rows.getChildAt(0).findViewById(R.id.ivTrash).performClick();
        JobHost.settle();
        assertNull(host.server.store().find("unitContact", "contactId", "1"));
    }
}
