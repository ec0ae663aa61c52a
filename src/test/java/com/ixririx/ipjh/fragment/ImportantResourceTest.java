package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ImportantResourceTest {
    private Screens screens;

    @After
    public void tearDown() {
        if (screens != null) screens.stop();
    }

    /** The resident's More tab item of the given name, and the screen it opened. */
    private Fragment residentsMore(int item) throws Exception {
        screens = new Screens();
        screens.logIn("resident@example.com", ResidenceHomeActivityBM.class);
        screens.more(item);
        return screens.top();
    }

    /** The user logged in from the launcher, on the admin home. */
    private void logIn(String user) throws Exception {
        screens = new Screens();
        screens.logIn(user, CommitteeHomeActivityBM.class);
    }

    /** The texts the screen shows, in layout order. */
    private static String texts(Fragment screen) {
        return String.join(" | ", Screens.texts(screen.getView()));
    }

    /** The list's row at the flat position, scrolled to as a user scrolls. */
    private View row(ExpandableListView list, int position) throws Exception {
        list.setSelection(position);
        screens.app.settle(200);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String lastUrl() {
        return shadowOf((WebView) screens.top().getView().findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void infoZoneShowsDocumentsAndContacts() throws Exception {
        String shown = texts(residentsMore(R.string.txt_e_documents));
        screens.tab(0);
        shown += " | " + String.join(" | ", screens.more(R.string.txt_contacts));
        assertTrue(shown, shown.contains("Estate website") && shown.contains("Police station"));
    }

    @Test
    public void linkDocumentOpensInTheWebView() throws Exception {
        ImportantDocumentTabFragment f = (ImportantDocumentTabFragment) residentsMore(R.string.txt_e_documents);
        ExpandableListView documents = f.getView().findViewById(R.id.elv_document);
        int group = 0;
        while (!"Estate website".equals(((Map<?, ?>) documents.getExpandableListAdapter().getGroup(group)).get("documentName"))) group++;
        screens.app.tap(row(documents, documents.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group))));
        screens.app.settle(2000);
        assertTrue(screens.top() instanceof WebviewFragment);
        assertEquals("http://example.com", screens.top().getArguments().getString("url"));
    }

    @Test
    public void userGuideRowOpensItsGuide() throws Exception {
        UserGuideListingFragment f = (UserGuideListingFragment) residentsMore(R.string.txt_user_guide);
        String shown = texts(f);
        assertTrue(shown, shown.contains(f.getString(R.string.txt_panic_button)) && !shown.contains(f.getString(R.string.txt_role_admin)));
        screens.app.tap(f.getView().findViewById(R.id.linear_panic_button_guide));
        screens.app.settle(2000);
        assertTrue(screens.top() instanceof WebviewFragment);
        assertEquals(f.getString(R.string.txt_panic_button), screens.top().getArguments().getString("title"));
    }

    @Test
    public void adminOpensAGuideOfAFoldedGroup() throws Exception {
        logIn("admin@example.com");
        screens.more(R.string.txt_user_guide);
        AdminUserGuideListingFragment f = (AdminUserGuideListingFragment) screens.top();
        View guard = f.getView().findViewById(R.id.linear_security_guard_guide);
        assertFalse(guard.isShown());
        screens.app.tap(f.getView().findViewById(R.id.img_security_more));
        assertTrue(guard.isShown());
        screens.app.tap(guard);
        screens.app.settle(500);
        assertTrue(screens.top() instanceof WebviewFragment);
        assertEquals(f.getString(R.string.txt_security_guards), screens.top().getArguments().getString("title"));
    }

    @Test
    public void committeeMembersAreListed() throws Exception {
        String shown = texts(residentsMore(R.string.txt_committee_members));
        assertTrue(shown, shown.contains("Diana Wong | Chairperson") && shown.contains("Benjamin Lee | Treasurer"));
    }

    @Test
    public void theCommitteeListsItsMembers() throws Exception {
        logIn("committee@example.com");
        String shown = String.join(" | ", screens.more(R.string.txt_committee_members));
        assertTrue(shown, shown.contains("Diana Wong | Chairperson") && shown.contains("Benjamin Lee | Treasurer"));
    }

    @Test
    public void contactsAreCalledAndEmailedFromTheirCard() throws Exception {
        ImportantContactTabFragment f = (ImportantContactTabFragment) residentsMore(R.string.txt_contacts);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        ExpandableListView contacts = f.getView().findViewById(R.id.elv_contact);
        screens.app.tap(row(contacts, 1));
        screens.app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.iv_dc_call));
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0321000020", call.getDataString());

        screens.app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnIvClose));
        screens.app.tap(row(contacts, 0));
        screens.app.tap(row(contacts, 1));
        screens.app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.iv_dc_email));
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("manager@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /** A pull on the contacts while their first load still waits for the server lists each contact once. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPullWhileTheContactsLoadListsEachOnce() throws Exception {
        // the screen is drawn as a phone draws it, so the pulled spinner ends its move and refreshes
        ShadowView.setUseRealDrawTraversals(true);
        try {
            screens = new Screens();
            screens.logIn("resident@example.com", ResidenceHomeActivityBM.class);
            screens.tab(3);
            synchronized (screens.app.server.store()) { // the server is slow to answer
                screens.app.click(screens.home, screens.home.getString(R.string.txt_contacts));
                View list = screens.top().getView().findViewById(R.id.srl_refresh);
                long t = SystemClock.uptimeMillis();
                float x = list.getWidth() / 2f;
                list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 100, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, 600, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, 600, 0));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
            screens.app.settle(2500);
            assertEquals("Contacts | Management office | Police station", texts(screens.top()));
        } finally {
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    /** The user goes back while the contacts of an estate that has none still load: the app carries on at the More tab. */
    @Test
    public void goingBackWhileNoContactsLoadIsFine() throws Exception {
        screens = new Screens();
        screens.logIn("resident@example.com", ResidenceHomeActivityBM.class);
        screens.app.server.store().table("importantContact").clear();
        screens.app.server.store().table("contactFolder").clear();
        screens.tab(3);
        synchronized (screens.app.server.store()) { // the server is slow to answer
            screens.app.click(screens.home, screens.home.getString(R.string.txt_contacts));
            screens.app.tap(screens.top().getView().findViewById(R.id.toolbar_back_btn));
        }
        screens.app.settle(2500);
        assertFalse(screens.top() instanceof ImportantContactTabFragment);
    }

    @Test
    public void fileDocumentOfAFolderIsDownloaded() throws Exception {
        ImportantDocumentTabFragment f = (ImportantDocumentTabFragment) residentsMore(R.string.txt_e_documents);
        ExpandableListView documents = f.getView().findViewById(R.id.elv_document);
        screens.app.tap(row(documents, 0));
        screens.app.tap(row(documents, 1));
        screens.app.settle(2000);
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        Cursor request = downloads.query(new DownloadManager.Query());
        request.moveToFirst();
        assertEquals(screens.app.server.url().replace("http:", "https:") + "/uploads/documents/house-rules.txt",
                request.getString(request.getColumnIndex(DownloadManager.COLUMN_URI)));
        assertTrue(request.getString(request.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)).endsWith("rules_1.txt"));
    }

    @Test
    public void helpAboutAndTermsLoadTheirPages() throws Exception {
        logIn("admin@example.com");
        screens.more(R.string.txt_help);
        assertTrue(lastUrl(), lastUrl().endsWith("/help?sUserType=MANAGEMENT&sLang=EN"));
        screens.tab(0);
        assertTrue(screens.more(R.string.txt_about_us).contains(screens.home.getString(R.string.txt_about_us)));
        assertTrue(lastUrl().contains("/aboutus?sLang="));
        screens.tab(0);
        screens.more(R.string.txt_term_of_use);
        assertEquals("https://www.app-portal.example/terms", lastUrl());
    }
}
