package com.ixririx.ipjh.fragment.Residence;

import static org.junit.Assert.assertTrue;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.fragment.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResidentKeyCollectionTest {

    @Test
    public void residentSeesTheirAppointmentWithTheOfficesRemark() throws Exception {
        Screens screens = new Screens();
        try {
            screens.logIn("resident@example.com", ResidenceHomeActivityBM.class);
            ResidentKeyCollectionMainFragment main = screens.open(new ResidentKeyCollectionMainFragment(), "MoreUserMenuFragment");
            List<String> shown = Screens.texts(main.getView());
            assertTrue(shown.toString(), shown.containsAll(Arrays.asList("2026-12-18", "Pending approval",
                    "Management office, Block A ground floor", "Bring your sale and purchase agreement and identity card.")));
        } finally {
            screens.stop();
        }
    }
}
