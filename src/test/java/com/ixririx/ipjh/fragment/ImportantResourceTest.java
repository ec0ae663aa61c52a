package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import com.ixririx.ipjh.R;

import com.ixririx.ipjh.Tab_PageViewer.TabImportantResourceFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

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
    public void linkDocumentOpensInTheWebView() throws Exception {
        host = new JobHost().as(1, "RESIDENT");
        ImportantDocumentTabFragment f = host.open(new ImportantDocumentTabFragment(), "FRAGMENT_FROM", "TabImportantResourceFragment");
        ExpandableListView documents = f.getView().findViewById(R.id.elv_document);
        int group = 0;
        while (!"Estate website".equals(((Map<?, ?>) documents.getExpandableListAdapter().getGroup(group)).get("documentName"))) group++;
        documents.performItemClick(null, group, 0);
        JobHost.settle();
        assertTrue(host.top() instanceof WebviewFragment);
        assertEquals("http://example.com", host.top().getArguments().getString("url"));
    }

    @Test
    public void userGuideRowOpensItsGuide() throws Exception {
        host = new JobHost().as(1, "RESIDENT");
        UserGuideListingFragment f = host.open(new UserGuideListingFragment(), "FRAGMENT_FROM", "MoreUserMenuFragment");
        String shown = JobHost.texts(f.getView());
        assertTrue(shown, shown.contains(f.getString(R.string.txt_panic_button)) && !shown.contains(f.getString(R.string.txt_role_admin)));
        f.getView().findViewById(R.id.linear_panic_button_guide).performClick();
        JobHost.settle();
        assertTrue(host.top() instanceof WebviewFragment);
        assertEquals(f.getString(R.string.txt_panic_button), host.top().getArguments().getString("title"));
    }

    @Test
    public void committeeMembersAreListed() throws Exception {
        host = new JobHost().as(1, "RESIDENT");
        String shown = JobHost.texts(host.open(new CommitteeMemberFragment(), "FRAGMENT_FROM", "MoreUserMenuFragment").getView());
        assertTrue(shown, shown.contains("Diana Wong | Chairperson") && shown.contains("Benjamin Lee | Treasurer"));
    }
}
