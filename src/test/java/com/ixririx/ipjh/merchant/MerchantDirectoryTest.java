package com.ixririx.ipjh.merchant;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MerchantDirectoryTest {
    private Screens screens;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
        server = screens.app.server;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    /** The resident's More › Explore, once its categories and nearby stores have loaded. */
    private ExploreFragment explore() throws Exception {
        screens.logIn("resident@example.com", ResidenceHomeActivityBM.class);
        screens.more(R.string.txt_explore);
        ExploreFragment fragment = (ExploreFragment) screens.top();
        RecyclerView stores = fragment.rootView.findViewById(R.id.list_detail);
        for (int i = 0; i < 100 && stores.getAdapter() == null; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return fragment;
    }

    /** Explore's store list after a search for the given words, laid out at phone width. */
    private RecyclerView search(String words) throws Exception {
        ExploreFragment fragment = explore();
        android.widget.EditText search = fragment.rootView.findViewById(R.id.edt_input_search);
        search.setText(words);
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        screens.app.settle(3000);
        RecyclerView stores = fragment.rootView.findViewById(R.id.list_detail);
        stores.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        stores.layout(0, 0, 480, 1600);
        return stores;
    }

    /** Explore's category of the given name, tapped: its store list. */
    private RecyclerView open(String category) throws Exception {
        ExploreFragment fragment = explore();
        RecyclerView categories = fragment.rootView.findViewById(R.id.grid_detail);
        for (int i = 0; i < categories.getChildCount(); i++) {
            if (category.equals(((TextView) categories.getChildAt(i).findViewById(R.id.categoryName)).getText().toString())) screens.app.tap(categories.getChildAt(i));
        }
        Activity activity = screens.app.nextOf(ActivityCategoryStore.class);
        RecyclerView list = activity.findViewById(R.id.list_detail);
        View spinner = activity.findViewById(R.id.progressSpinner);
        for (int i = 0; i < 100 && spinner.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        return list;
    }

    /** A category of the explore screen lists the nearby stores of that category, from the merchant directory. */
    @Test
    public void listsTheStoresOfTheCategory() throws Exception {
        RecyclerView list = open("Food");
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Kedai Kopi Kenanga", ((TextView) list.getChildAt(0).findViewById(R.id.storeName)).getText().toString());
    }

    /** The resident's explore screen (More › Explore) shows the directory's categories and the nearby stores, nearest first. */
    @Test
    public void theExploreScreenListsCategoriesAndNearbyStores() throws Exception {
        ExploreFragment fragment = explore();
        RecyclerView stores = fragment.rootView.findViewById(R.id.list_detail);
        RecyclerView categories = fragment.rootView.findViewById(R.id.grid_detail);
        assertEquals(2, categories.getAdapter().getItemCount());
        // Each category shows its image from the merchant directory.
        android.widget.ImageView image = categories.getChildAt(0).findViewById(R.id.categoryImage);
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            screens.app.settle(50);
        }
        assertNotNull(image.getDrawable());
        assertEquals(2, stores.getAdapter().getItemCount());
        stores.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        stores.layout(0, 0, 480, 1600);
        assertEquals("Kedai Kopi Kenanga", ((TextView) stores.getChildAt(0).findViewById(R.id.storeName)).getText().toString());
    }

    /** A category without stores gets an empty store list: the spinner goes and no store is shown. */
    @Test
    public void aCategoryWithoutStoresShowsNoList() throws Exception {
        server.store().find("merchantStore", "store_id", "2").put("categoery_id", "9");
        assertEquals(0, open("Laundry").getAdapter().getItemCount());
    }

    /**
     * On the resident's explore screen (More › Explore) each store shows its distance from the
     * phone at the estate; a store opens its details: name and opening hours.
     */
    @Test
    public void aStoreOpensItsDetails() throws Exception {
        RecyclerView stores = explore().rootView.findViewById(R.id.list_detail);
        for (int i = 0; i < 100 && stores.getChildCount() == 0; i++) {
            screens.app.settle(50);
        }
        assertEquals("0.06Km", ((TextView) stores.getChildAt(0).findViewById(R.id.storeDistance)).getText().toString());
        screens.app.tap(stores.getChildAt(0));
        Activity details = screens.app.nextOf(ActivityListingDetails.class);
        TextView name = details.findViewById(R.id.txt_storename);
        for (int i = 0; i < 100 && name.getText().length() == 0; i++) {
            screens.app.settle(50);
        }
        assertEquals("Kedai Kopi Kenanga", name.getText().toString());
        assertEquals("Monday - Sunday\n07:00 AM - 03:00 PM", ((TextView) details.findViewById(R.id.txt_business_hours)).getText().toString().trim());
    }

    /** A search with no match on the explore screen (More › Explore) lists no store. */
    @Test
    public void aSearchWithNoMatchListsNoStore() throws Exception {
        RecyclerView stores = search("Nowhere");
        assertEquals(0, stores.getAdapter().getItemCount());
    }

    /** A store that has left the directory by the time it is tapped opens a message, not a crash. */
    @Test
    public void aStoreGoneFromTheDirectoryShowsAMessage() throws Exception {
        RecyclerView stores = explore().rootView.findViewById(R.id.list_detail);
        for (int i = 0; i < 100 && stores.getChildCount() == 0; i++) {
            screens.app.settle(50);
        }
        server.store().find("merchantStore", "store_id", "1").put("store_id", "9");
        screens.app.tap(stores.getChildAt(0));
        Activity details = screens.app.nextOf(ActivityListingDetails.class);
        String message = details.getString(R.string.txt_no_result);
        String dialog = screens.app.dialogText(message);
        assertTrue(dialog, dialog != null && dialog.contains(message));
    }

    /** After a search on the explore screen (More › Explore), one tap on a store opens its details once. */
    @Test
    public void aStoreTappedAfterASearchOpensOnce() throws Exception {
        RecyclerView stores = search("Kedai");
        screens.app.tap(stores.getChildAt(0));
        int opened = 0;
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && ActivityListingDetails.class.getName().equals(started.getComponent().getClassName())) opened++;
        }
        assertEquals(1, opened);
    }
}
