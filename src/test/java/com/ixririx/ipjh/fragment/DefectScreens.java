package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.LoginActivity;
import com.ixririx.ipjh.activity.StartFlow;
import com.ixririx.ipjh.utils.CommonUtilities;

import org.junit.After;
import org.junit.Before;

import java.io.File;
import java.io.FileOutputStream;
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
        app.tap(CommonUtilities.bottomNavigation.getChildAt(tab));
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

    /** Taps the view that shows the text and answers what the screen then shows. */
    protected List<String> tap(Activity home, int text) throws Exception {
        app.click(home, home.getString(text));
        app.settle(1500);
        app.show(home);
        return StartFlow.texts(home);
    }

    /** Taps the first row of the list and answers what the screen then shows. */
    protected List<String> openFirstRow(Activity home, int list) throws Exception {
        ListView rows = (ListView) shown(home.getWindow().getDecorView(), list);
        app.tap(rows.getChildAt(0));
        app.settle(1500);
        app.show(home);
        return StartFlow.texts(home);
    }

    /** Opens the screen's Admin remark, sends the remark and answers what the screen then shows. */
    protected List<String> sendAdminRemark(Activity home, String remark) throws Exception {
        app.click(home, home.getString(R.string.txt_admin_remark));
        app.settle(1500);
        ((EditText) home.findViewById(R.id.edt_remark)).setText(remark);
        app.tap(shown(home.getWindow().getDecorView(), R.id.ib_send_remark));
        app.settle(2000);
        app.show(home);
        return StartFlow.texts(home);
    }

    /** The view of the id on the screen shown, past the hidden screens under it. */
    protected static View shown(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected List<String> press(Activity home, int button) throws Exception {
        app.tap(shown(home.getWindow().getDecorView(), button));
        app.settle(2000);
        app.show(home);
        return StartFlow.texts(home);
    }

    /** A photo taken for the screen shown, handed to it as the photo editor does, on the given action. */
    protected void attachPhoto(Activity home, String action) throws Exception {
        File photo = new File(home.getFilesDir(), "defect.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        home.sendBroadcast(new Intent(action).setPackage(home.getPackageName()).putExtra("imagePath", photo.getAbsolutePath()));
        app.settle(500);
    }
}
