package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.LoginActivity;
import com.ixririx.ipjh.activity.StartFlow;
import com.ixririx.ipjh.utils.CommonUtilities;

import org.junit.After;
import org.junit.Before;

import java.util.List;

/** Opens the defect, pre-VP and handover screens as the admin reaches them, on the stand-in server. */
public abstract class DefectScreens {

    protected StartFlow app;

    @Before
    public void startApp() throws Exception {
        app = new StartFlow(System.out);
    }

    @After
    public void stopApp() {
        app.stop();
    }

    /** Logs the seeded admin in and opens the given tab of the admin home. */
    protected Activity adminTab(int tab) throws Exception {
        return homeTab("admin@example.com", CommitteeHomeActivityBM.class, tab);
    }

    /** Logs the seeded user in and opens the given tab of the home the user lands on. */
    protected Activity homeTab(String user, Class<? extends Activity> type, int tab) throws Exception {
        app.launch();
        app.logIn(app.nextOf(LoginActivity.class), user, "estate123");
        Activity home = app.nextOf(type);
        assertNotNull(home);
        CommonUtilities.bottomNavigation.setCurrentItem(tab);
        app.settle(1500);
        app.show(home);
        return home;
    }

    /** The admin's More menu item of the given name, opened. */
    protected Activity moreItem(int name) throws Exception {
        Activity home = adminTab(3);
        app.click(home, home.getString(name));
        app.settle(1500);
        app.show(home);
        return home;
    }

    /** Taps the first row of the list and answers what the screen then shows. */
    protected List<String> openFirstRow(Activity home, int list) throws Exception {
        ListView rows = home.findViewById(list);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        app.settle(1500);
        app.show(home);
        return StartFlow.texts(home);
    }

    /** Opens the screen's Admin remark, sends the remark and answers what the screen then shows. */
    protected List<String> sendAdminRemark(Activity home, String remark) throws Exception {
        app.click(home, home.getString(R.string.txt_admin_remark));
        app.settle(1500);
        ((EditText) home.findViewById(R.id.edt_remark)).setText(remark);
        home.findViewById(R.id.ib_send_remark).performClick();
        app.settle(2000);
        app.show(home);
        return StartFlow.texts(home);
    }
}
