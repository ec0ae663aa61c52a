package com.ixririx.ipjh.fragment.Admin;

import static com.ixririx.ipjh.activity.StartFlow.seeded;
import static org.junit.Assert.assertTrue;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VPHistoryTest {

    @Test
    public void theCommitteeSeesTheVacantPossessionAppointments() throws Exception {
        Screens screens = new Screens();
        try {
            screens.logIn("committee@example.com", CommitteeHomeActivityBM.class);
            List<String> shown = screens.more(R.string.txt_vp_history);
            assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Aisha Rahman", seeded("2026-06-10", "yyyy-MM-dd"), "14:00 - 16:00", "A-01-01")));
        } finally {
            screens.stop();
        }
    }
}
