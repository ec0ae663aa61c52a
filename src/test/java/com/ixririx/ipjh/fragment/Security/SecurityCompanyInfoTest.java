package com.ixririx.ipjh.fragment.Security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.Tab_PageViewer.TabSecurityCompanyInfoFragment;
import com.ixririx.ipjh.fragment.Screens;
import com.ixririx.ipjh.utils.CommonUtilities;

import org.json.JSONObject;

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
        app.settle(1000);
        // Switching neighbourhood is the head of security's tile, not a guard's.
        assertFalse(StartFlow.texts(home).contains(home.getString(R.string.txt_switch_neighbourhood)));
        app.click(home, home.getString(R.string.txt_security_company_profile));
        app.settle(3000);
        app.show(home);
        assertTrue(StartFlow.texts(home).toString(), StartFlow.texts(home).contains("Perisai Guard Services Sdn Bhd"));
    }

    @Test
    public void aGuardSeesTheGuards() throws Exception {
        Screens screens = screens("guard@example.com", SecurityHomeActivityBM.class);
        screens.tap(R.string.txt_security_guards);
        View guards = top(screens);
        assertTrue(Screens.texts(guards).toString(), Screens.texts(guards).contains("Eddie Tan"));
        ListView list = guards.findViewById(R.id.common_listview);
        app.tap(list.getChildAt(0));
        app.settle(2000);
        assertTrue(Screens.texts(top(screens)).toString(), Screens.texts(top(screens)).contains("guard@example.com"));
        app.tap(top(screens).findViewById(R.id.toolbar_back_btn));
        app.settle(500);
        assertTrue("back on the list, a guard opens again", CommonUtilities.clickEnabled);
    }

    private Screens screens(String user, Class<?> home) throws Exception {
        app.stop();
        Screens screens = new Screens();
        app = screens.app;
        screens.logIn(user, home);
        return screens;
    }

    private static View top(Screens screens) {
        return screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
    }

    @Test
    public void anAdminEditsTheSecurityCompanyAndAGuard() throws Exception {
        Screens screens = screens("admin@example.com", CommitteeHomeActivityBM.class);
        screens.more(R.string.txt_security);
        TabSecurityCompanyInfoFragment company = (TabSecurityCompanyInfoFragment) screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        app.tap(company.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.toolbar_icon));
        app.settle(1500);
        EditText name = top(screens).findViewById(R.id.edt_company_name);
        assertEquals("Perisai Guard Services Sdn Bhd", name.getText().toString());
        name.setText("");
        app.tap(top(screens).findViewById(R.id.btn_save));
        assertNotNull("an empty name is asked for", name.getError());
        name.setText("Perisai Security Sdn Bhd");
        app.tap(top(screens).findViewById(R.id.btn_save));
        app.settle(2000);
        assertEquals("Perisai Security Sdn Bhd", app.server.store().find("securityCompany", "companyId", "101").optString("companyName"));

        screens.tab(0);
        screens.more(R.string.txt_security);
        TabSecurityCompanyInfoFragment tabs = (TabSecurityCompanyInfoFragment) screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        app.tap(((TabLayout) tabs.getView().findViewById(R.id.tabs)).getTabAt(1).view);
        app.settle(2000);
        ListView guards = tabs.getView().findViewById(R.id.lv_guards);
        app.tap(guards.getChildAt(0));
        app.settle(2000);
        ((EditText) top(screens).findViewById(R.id.edt_position)).setText("Supervisor");
        ((EditText) top(screens).findViewById(R.id.edt_email)).setText("eddie@example.com");
        app.tap(top(screens).findViewById(R.id.btn_save));
        app.settle(2000);
        JSONObject guard = app.server.store().find("user", "userId", "5");
        assertEquals("Supervisor", guard.optString("position"));
        assertEquals("eddie@example.com", guard.optString("email"));
        assertEquals("M", guard.optString("userGender"));
    }

    /** Saving the company with only its name changed keeps its numbers (the picker spaces their digits out). */
    @Test
    public void savingTheCompanyKeepsItsNumbers() throws Exception {
        Screens screens = screens("admin@example.com", CommitteeHomeActivityBM.class);
        screens.more(R.string.txt_security);
        TabSecurityCompanyInfoFragment company = (TabSecurityCompanyInfoFragment) screens.top();
        screens.tap(company.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.toolbar_icon));
        ((EditText) top(screens).findViewById(R.id.edt_company_name)).setText("Perisai Security Sdn Bhd");
        screens.tap(top(screens).findViewById(R.id.btn_save));
        JSONObject saved = app.server.store().find("securityCompany", "companyId", "101");
        assertEquals("Perisai Security Sdn Bhd +60320001234 +60320009001 +60320009002", saved.optString("companyName") + " "
                + (saved.optString("companyTelephone") + " " + saved.optString("guardHouseTel") + " " + saved.optString("guardHouseTel2")).replaceAll("[- ](?!\\+)", ""));
    }
}
