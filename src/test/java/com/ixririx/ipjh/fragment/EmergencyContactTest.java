package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.ixririx.ipjh.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmergencyContactTest {
    private JobHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void residentViewsTheirContactAndOpensIt() throws Exception {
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
    }
}
