package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;

import com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ipjh.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The guard's first visitor tab: the visitors pre-registered for today, and the search in them. */
@RunWith(RobolectricTestRunner.class)
public class VisitorPreRegisterTest {

    private Screens screens;

    @After
    public void tearDown() {
        screens.stop();
    }

    @Test
    public void theGuardSeesTodaysPreRegisteredVisitorsAndSearchesThem() throws Exception {
        screens = new Screens();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        screens.app.server.store().find("visitor", "visitorId", "1").put("visitDate", today).put("status", "P");
        screens.logIn("guard@example.com", SecurityHomeActivityBM.class);
        screens.tap(R.string.txt_visitors); // its first tab, Upcoming
        GridView grid = screens.home.findViewById(R.id.grid_visitor);
        assertTrue(names(grid).contains("Farah Ismail"));
        EditText search = screens.home.findViewById(R.id.edt_input_search);
        search.setText("Gopal");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        screens.app.settle(1500);
        assertEquals(0, grid.getAdapter().getCount());
    }

    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(Screens.texts(grid.getAdapter().getView(i, null, grid)).get(0));
        }
        return names;
    }
}
