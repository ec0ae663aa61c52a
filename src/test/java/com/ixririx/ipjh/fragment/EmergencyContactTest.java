package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.StartFlow;
import com.ixririx.ipjh.fragment.Residence.ContactNumberAddEditFragment;
import com.ixririx.ipjh.helper.EmergencyContacts;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class EmergencyContactTest {
    private final Screens screens;

    public EmergencyContactTest() throws Exception {
        screens = new Screens();
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    /** The resident's More › Emergency contact, then the button of it with the given id (0 for none). */
    private Fragment emergencyContacts(int button) throws Exception {
        screens.logIn("resident@example.com", ResidenceHomeActivityBM.class);
        screens.more(R.string.txt_emergency_contact);
        if (button != 0) {
            screens.app.tap(screens.top().getView().findViewById(button));
            screens.app.settle(2000);
        }
        return screens.top();
    }

    @Test
    public void residentViewsSharesAndDeletesTheirContact() throws Exception {
        // A contact added through the shared link, the kind the app lets a resident delete.
        screens.app.server.store().find("emergencyContact", "id", "1").put("linkToken", "t1");
        EmergencyContactFragment f = (EmergencyContactFragment) emergencyContacts(0);
        String shown = String.join(" | ", Screens.texts(f.getView()));
        assertTrue(shown, shown.contains("Hassan Rahman") && shown.contains("60129000001"));
        ListView list = f.getView().findViewById(R.id.lv_emergency_contact);
        assertEquals(1, list.getAdapter().getCount());
        screens.app.tap(list.getChildAt(0));
        screens.app.settle(2000);
        assertTrue(screens.top() instanceof EmergencyContactDetailFragment);
        String detail = String.join(" | ", Screens.texts(screens.top().getView()));
        assertTrue(detail, detail.contains("Hassan Rahman"));

        screens.app.tap(screens.top().getView().findViewById(R.id.img_share));
        screens.app.settle(2000);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(screens.app.server.url() + "/s/1"));

        screens.app.tap(screens.top().getView().findViewById(R.id.img_delete));
        screens.app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete));
        screens.app.settle(2000);
        assertTrue(screens.app.server.store().where("emergencyContact", "userId", "1").isEmpty());
        // The contacts list shows alone, not over the More menu
        assertTrue(StartFlow.screenShownAlone(screens.home) instanceof EmergencyContactFragment);
    }

    @Test
    public void residentAddsNeighbourByNameOnlyWhenNamed() throws Exception {
        EmergencyAddNeighbourFragment f = (EmergencyAddNeighbourFragment) emergencyContacts(R.id.btn_emy_add_neighbour);
        screens.app.tap(f.getView().findViewById(R.id.btn_select_all));
        ListView units = f.getView().findViewById(R.id.lv_unit_street_all);
        int row = 0;
        while (!"1002".equals(((Map<?, ?>) units.getAdapter().getItem(row)).get("PropertyId"))) row++;
        units.setSelection(row);
        StartFlow.tappable(units);
        screens.app.tap(units.getChildAt(row - units.getFirstVisiblePosition()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView name = dialog.findViewById(R.id.edt_residence_name);
        screens.app.tap(dialog.findViewById(R.id.btn_save));
        screens.app.settle(2000);
        assertEquals(f.getString(R.string.error_field_required), String.valueOf(name.getError()));

        name.setText("Benjamin Lee");
        screens.app.tap(dialog.findViewById(R.id.btn_save));
        screens.app.settle(2000);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_success).getVisibility());
        assertEquals("Benjamin Lee", screens.app.server.store().find("emergencyContact", "contactUserId", "2").getString("name"));
        // Done leads to the contacts alone, not over the More menu and the neighbours' list
        screens.app.tap(dialog.findViewById(R.id.btn_done));
        screens.app.settle(2000);
        assertTrue(StartFlow.screenShownAlone(screens.home) instanceof EmergencyContactFragment);
    }

    @Test
    public void residentChoosesActiveContacts() throws Exception {
        screens.app.server.store().find("emergencyContact", "id", "1").put("selected", "N");
        EmergencyContactEditFragment f = (EmergencyContactEditFragment) emergencyContacts(R.id.btn_emy_choose_active);
        ListView list = f.getView().findViewById(R.id.lv_emergency_contact_edit);
        assertEquals(1, list.getAdapter().getCount());
        screens.app.tap(list.getChildAt(0).findViewById(R.id.ll_ece_top_wrapper));
        screens.app.tap(f.getView().findViewById(R.id.btn_ece_save));
        screens.app.settle(2000);
        assertEquals("Y", screens.app.server.store().find("emergencyContact", "id", "1").getString("selected"));
        assertTrue(screens.top() instanceof EmergencyContactFragment);
        // Save leads to the contacts alone, not over the More menu
        assertTrue(StartFlow.screenShownAlone(screens.home) instanceof EmergencyContactFragment);
    }

    @Test
    public void residentScrollingToTheEndOfTheChoicesSeesTheNextPageOnce() throws Exception {
        for (int i = 2; i <= 40; i++) { // 40 contacts: two full pages
            screens.app.server.store().insert("emergencyContact", "id", new JSONObject().put("id", String.valueOf(100 + i))
                    .put("userId", "1").put("name", "Contact " + i).put("mobile", "60129" + (100000 + i)));
        }
        EmergencyContactEditFragment f = (EmergencyContactEditFragment) emergencyContacts(R.id.btn_emy_choose_active);
        ListView list = f.getView().findViewById(R.id.lv_emergency_contact_edit);
        list.setSelection(list.getCount() - 1); // scrolled to the end
        StartFlow.tappable(list);
        screens.app.settle(2000);
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((EmergencyContacts) list.getAdapter().getItem(i)).getContactId());
        }
        assertEquals("40 40", list.getAdapter().getCount() + " " + ids.size());
    }

    @Test
    public void residentCreatesContactWhoseSharedLinkLeadsToItsSignUp() throws Exception {
        EmergencyContactCreateNewFragment f = (EmergencyContactCreateNewFragment) emergencyContacts(R.id.btn_emy_create_new);
        TextView mobile = f.getView().findViewById(R.id.edt_nec_mobile);
        ((TextView) f.getView().findViewById(R.id.edt_nec_name)).setText("Nora Rahman");
        screens.app.tap(f.getView().findViewById(R.id.btn_save));
        assertEquals(f.getString(R.string.error_field_required), String.valueOf(mobile.getError()));

        mobile.setText("60129000009");
        screens.app.tap(f.getView().findViewById(R.id.btn_save));
        screens.app.settle(2000);
        JSONObject contact = screens.app.server.store().find("emergencyContact", "name", "Nora Rahman");
        assertEquals("60129000009", contact.getString("mobile"));
        Dialog saved = ShadowDialog.getLatestDialog();
        screens.app.tap(saved.findViewById(R.id.btn_nec_share));
        screens.app.settle(2000);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Matcher link = Pattern.compile("http\\S+/s/\\d+").matcher(share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), link.find());
        HttpURLConnection open = (HttpURLConnection) new URL(link.group()).openConnection();
        open.setInstanceFollowRedirects(false);
        assertTrue(open.getHeaderField("Location"), open.getHeaderField("Location")
                .endsWith("/emergency_signup.php?iEmergencyId=" + contact.getString("id") + "&sToken=" + contact.getString("linkToken")));
        // Done leads to the contacts alone, not over the More menu
        screens.app.tap(saved.findViewById(R.id.btn_nec_done));
        screens.app.settle(2000);
        assertTrue(StartFlow.screenShownAlone(screens.home) instanceof EmergencyContactFragment);
    }

    @Test
    @Config(qualifiers = "w400dp-h2000dp")
    public void anOwnerAddsAndDeletesTheUnitsContactNumbers() throws Exception {
        // The owner's More › My unit, and the edit button of its contact numbers.
        screens.logIn("owner@example.com", ResidenceHomeActivityBM.class);
        screens.more(R.string.txt_my_unit);
        ViewGroup rows = contactNumbers();
        ((TextView) rows.getChildAt(1).findViewById(R.id.edt_contact_name)).setText("Hassan Rahman");
        ((TextView) rows.getChildAt(1).findViewById(R.id.edt_contact_number)).setText("129000001");
        screens.app.tap(screens.top().getView().findViewById(R.id.btn_save));
        screens.app.settle(2000);
        JSONObject added = screens.app.server.store().find("unitContact", "name", "Hassan Rahman");
        assertEquals("2", added.getString("priority"));
        assertTrue(added.getString("mobile"), added.getString("mobile").endsWith("129000001"));

        // OK returns to My unit; the number added, shown there again, can be swiped away (the first can't).
        screens.app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        screens.app.settle(2000);
        rows = contactNumbers();
        screens.app.swipeLeft(rows.getChildAt(1).findViewById(R.id.sl_contact_child));
        screens.app.tap(rows.getChildAt(1).findViewById(R.id.ivTrash));
        screens.app.settle(2000);
        assertNull(screens.app.server.store().find("unitContact", "name", "Hassan Rahman"));
        assertNotNull(screens.app.server.store().find("unitContact", "contactId", "2"));
    }

    /** My unit's edit button of the contact numbers, tapped: the rows of the numbers' screen. */
    private ViewGroup contactNumbers() throws Exception {
        ViewGroup groups = screens.top().getView().findViewById(R.id.lv_my_unit_residents);
        for (int i = 0; i < groups.getChildCount(); i++) {
            View edit = groups.getChildAt(i).findViewById(R.id.iv_edit_contact);
            if (edit != null && edit.getVisibility() == View.VISIBLE) {
                screens.app.tap(edit);
                break;
            }
        }
        screens.app.settle(2000);
        return ((ContactNumberAddEditFragment) screens.top()).getView().findViewById(R.id.ll_contact_number_parent);
    }

    @Test
    public void residentSavesActiveContactsWithoutChangingThem() throws Exception {
        // Contact 1 is preset active by the server; saving untouched keeps it active.
        EmergencyContactEditFragment f = (EmergencyContactEditFragment) emergencyContacts(R.id.btn_emy_choose_active);
        screens.app.tap(f.getView().findViewById(R.id.btn_ece_save));
        screens.app.settle(2000);
        assertEquals("Y", screens.app.server.store().find("emergencyContact", "id", "1").getString("selected"));
        assertTrue(screens.top() instanceof EmergencyContactFragment);
    }

    @Test
    @Config(qualifiers = "w400dp-h2000dp")
    public void anOwnerWhoLeavesOutTheNumberKeepsTheNameTyped() throws Exception {
        screens.logIn("owner@example.com", ResidenceHomeActivityBM.class);
        screens.more(R.string.txt_my_unit);
        ViewGroup rows = contactNumbers();
        TextView name = rows.getChildAt(1).findViewById(R.id.edt_contact_name);
        TextView number = rows.getChildAt(1).findViewById(R.id.edt_contact_number);
        name.setText("Hassan Rahman");
        screens.app.tap(screens.top().getView().findViewById(R.id.btn_save));
        screens.app.settle(2000);
        assertTrue(screens.top() instanceof ContactNumberAddEditFragment);
        assertEquals("Hassan Rahman", name.getText().toString());
        assertEquals(screens.top().getString(R.string.txt_error_fill_contact_no), String.valueOf(number.getError()));
        assertNull(screens.app.server.store().find("unitContact", "name", "Hassan Rahman"));
    }
}
