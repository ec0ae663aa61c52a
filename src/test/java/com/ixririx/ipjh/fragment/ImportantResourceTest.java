package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertTrue;

import com.ixririx.ipjh.Tab_PageViewer.TabImportantResourceFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportantResourceTest {
    private JobHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void infoZoneShowsDocumentsAndContacts() throws Exception {
        host = new JobHost().as(1, "RESIDENT");
        String shown = JobHost.texts(host.open(new TabImportantResourceFragment(), "FRAGMENT_FROM", "MoreUserMenuFragment").getView());
        assertTrue(shown, shown.contains("Estate website") && shown.contains("Police station"));
    }

    @Test
    public void committeeMembersAreListed() throws Exception {
        host = new JobHost().as(1, "RESIDENT");
        String shown = JobHost.texts(host.open(new CommitteeMemberFragment(), "FRAGMENT_FROM", "MoreUserMenuFragment").getView());
        assertTrue(shown, shown.contains("Diana Wong | Chairperson") && shown.contains("Benjamin Lee | Treasurer"));
    }
}
