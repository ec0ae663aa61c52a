/*
 * Shows a horizontal grid of merchant categories above a vertical list of nearby stores, both
 * loaded as JSON from the REST service at CommonUtilities.merchantUrl. On view creation,
 * loadLocationAndCategories settles a latitude and longitude, then starts getcategory. That task's
 * background step fills the static categories list, and its UI step starts getstores, which fills
 * the static stores list and binds it to the list adapter. Scrolling to the bottom widens the
 * requested range and reruns getstores, and a search action repeats the whole chain with a search
 * term. The tasks share state through instance flags (isLoadingMore, isFirstLoad,
 * categoriesLoaded) and the two static lists, which each fetch replaces rather than appends to.
 */
package com.ixririx.ipjh.merchant;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.merchant_getset.Categoriesgetset;
import com.ixririx.ipjh.merchant_getset.Storegetset;
import com.ixririx.ipjh.utils.CommonUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import androidx.appcompat.app.AppCompatActivity;

public class ExploreFragment extends Fragment {

    private ProgressBar progressBar;
    /**
     * isLoadingMore marks a fetch started by scrolling, so getstores shows only the bottom
     * progress bar instead of the full spinner, and isFirstLoad lets the store list get its click
     * listener only once.
     */
    private Boolean isConnected, isSearching = false, categoriesLoaded = false, hasNoStores = false, isLoadingMore = false, isFirstLoad = true;
    private ConnectionDetector connectionDetector;
    /**
     * Replaced by each fetch and read by the click listeners, so a tap looks up the position in
     * whichever list was fetched most recently.
     */
    public static ArrayList<Storegetset> stores;
    public static ArrayList<Categoriesgetset> categories;
    private RecyclerView storeList, categoryGrid;
    private AdapterStoreList storeAdapter;
    private AdapterCategoryGrid categoryAdapter;
    private LinearLayout spinnerLayout;
    /**
     * storeResultState holds "notnull" when the last response carried a Stores array and "null"
     * when it carried only an id. lastStoreId and previousLastStoreId let paging detect that a
     * reload produced the same last store.
     */
    private String storeResultState, lastStoreId, previousLastStoreId, errorMessage, searchText;
    private Handler handler;
    /**
     * fromIndex is never assigned here, so it stays 0, and every request asks for the whole range
     * from 0 up to toIndex.
     */
    public int fromIndex, toIndex = 200;
    /**
     * Amount toIndex grows on each scroll-triggered load, e.g. 200 becomes 205 and the next
     * request asks for from=0&to=205.
     */
    private int defaultPageSize = 5;
    private NestedScrollView scrollView;
    private EditText searchInput;
    private ImageButton backButton,locationButton;
    /**
     * Fallback coordinates, used until a GPS fix is read and again whenever location permission is
     * missing or GPS is off.
     */
    public double latitude = 3.053396, longitude = 101.638271;
    private GPSTracker gpsTracker;
    private LinearLayoutManager listLayoutManager;
    private GridLayoutManager gridLayoutManager;
    public View rootView;
    AlertDialogManager dialogManager = new AlertDialogManager();
    private ImageView bannerView;

    /**
     * Builds a new ConnectionDetector for the current activity on every call and reports its
     * connectivity state.
     */
    private boolean checkInternetConnection() {
        connectionDetector = new ConnectionDetector(getActivity());

        if(connectionDetector.isConnected())
        {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Entry point for both the first load and each search: checks connectivity, picks coordinates,
     * and starts the category task, which in turn starts the store fetch. Without a connection
     * only a dialog is shown and nothing is fetched.
     */
    private void loadLocationAndCategories() {
        isConnected = checkInternetConnection();

        if (isConnected) {
            // Kept in a field because onActivityResult reads the fix from this same tracker after
            // the user returns from the location settings screen.
            gpsTracker = new GPSTracker(getActivity());
            if (gpsTracker.canGetLocation()) {
                try {
                    int permissionCoarseLocation = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
                    int permissionFineLocation = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);

                    // Both coarse and fine permission must be granted; if either is missing, the
                    // fallback coordinates are used and the fetch still goes ahead.
                    if (permissionCoarseLocation != PackageManager.PERMISSION_GRANTED
                            || permissionFineLocation != PackageManager.PERMISSION_GRANTED) {
                        dialogManager.showDialog(getActivity(), "Unable to determine your location", "Please allow location permission in app settings and restart i-Merchant app.", false);
                        latitude = 3.053396;
                        longitude = 101.638271;
                    } else {
                        latitude = gpsTracker.getLatitude();
                        longitude = gpsTracker.getLongitude();
                    }
                    Log.d("ExploreFragment", "LAT: " + latitude + " LNG: " + longitude);
                    // Stores are not requested here; getcategory starts getstores only after the
                    // categories have loaded.
                    getcategory categoryTask = new getcategory();
                    categoryTask.execute();
                } catch (NullPointerException | NumberFormatException ex) {

                }
            } else {
                // When GPS is off, the settings dialog is shown and no category task starts here;
                // loading resumes in onActivityResult once the user comes back from settings.
                showGpsSettingsDialog();
                latitude = 3.053396;
                longitude = 101.638271;
            }
        } else {
            dialogManager.showDialog(getActivity(), getString(R.string.lost_connection_to_host), getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Runs on a getstores background thread. It requests the nearby-store endpoint with the
     * current coordinates and range, plus an encoded search term while searching, and turns the
     * JSON reply into Storegetset entries.
     */
    private void fetchStores() {
        try {
            // Replaced first so a failed request leaves an empty list rather than stale entries.
            // The list is static and is handed to the adapter on the UI thread.
            stores = new ArrayList<Storegetset>();
            URL url;
            // for normal store query
            if (!isSearching) {
                url = new URL(CommonUtilities.merchantUrl + "/rest/nearbystore.php?lat=" + latitude+"&long="+longitude+"&from="+fromIndex+"&to="+toIndex+"");
            } else {// for search store query
                // The search text is URL-encoded as UTF-8 so spaces and symbols survive the query
                // string.
                url = new URL(CommonUtilities.merchantUrl + "/rest/nearbystore.php?lat=" + latitude+"&long="+longitude+"&from="+fromIndex+"&to="+toIndex+"&search="+URLEncoder.encode(searchText, "UTF-8")+"");
            }

            Log.d("URL", "" + url);
            URLConnection urlConnection = url.openConnection();
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            Log.d("input", "" + inputStream);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            // Lines are joined without separators, which leaves the JSON text parseable because
            // line breaks between tokens are not significant.
            String line = reader.readLine();
            String response = "";
            while (line != null) {
                response += line;
                line = reader.readLine();
            }
            Log.d("URL", "" + response);
            JSONObject parent = new JSONObject(response);
            Log.d("URL1", "" + parent);

            // The last key of the response decides whether stores or only an id came back
            Iterator<?> keys = parent.keys();
            String currentKey = "";
            while (keys.hasNext()) {
                currentKey = (String) keys.next();
                Log.d("currentkey", "" + currentKey);
            }

            // "Stores" means results came back; every entry is copied into a Storegetset with all
            // its fields as strings.
            if (currentKey.equals("Stores")) {
                storeResultState = "notnull";
                JSONArray jsonArray = parent.getJSONArray("Stores");
                Log.d("URL1", "" + jsonArray);
                // The last entry's id is recorded before the loop so the scroll listener can tell
                // whether a paging request brought in a new final store.
                JSONObject lastEntry = jsonArray.getJSONObject(jsonArray.length() - 1);
                lastStoreId = lastEntry.getString("store_id");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    Storegetset storegetset = new Storegetset();
                    storegetset.setStoreId(jsonObject.getString("store_id"));
                    storegetset.setStoreLogo(jsonObject.getString("storelogo"));
                    storegetset.setName(jsonObject.getString("name"));
                    storegetset.setAddress(jsonObject.getString("address"));
                    storegetset.setDistance(jsonObject.getString("distance"));
                    storegetset.setLatitude(jsonObject.getString("latitude"));
                    storegetset.setLongitude(jsonObject.getString("longitude"));
                    storegetset.setFeatured(jsonObject.getString("featured"));
                    storegetset.setRating(jsonObject.getString("overall"));
                    storegetset.setThumbnail(jsonObject.getString("thumbnail"));
                    String storeLogo = jsonObject.getString("store_id");
                    String thumbnail = jsonObject.getString("name");
                    Log.d("name", "" + storeLogo);
                    Log.d("name", "" + thumbnail);
                    stores.add(storegetset);
                }
            } else if (currentKey.equals("id")) {
                storeResultState = "null";
                JSONObject jsonObject = parent.getJSONObject("id");

                Storegetset storegetset = new Storegetset();
                storegetset.setStoreId(jsonObject.getString("id"));
                stores.add(storegetset);
            }
        } catch (MalformedURLException e) {
            errorMessage = e.getMessage();
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        } catch (JSONException e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        } catch (NullPointerException e) {
            errorMessage = e.getMessage();
        }
    }

    /**
     * Hides the soft keyboard using the window token of the activity's root decor view, so it
     * works whichever view has focus.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                getActivity().INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    /**
     * Walks the view tree depth-first, so every non-EditText descendant of the given view hides
     * the keyboard when touched.
     */
    private void attachHideKeyboardListener(View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard();
                    // Returning false leaves the touch unconsumed, so scrolling and clicks on
                    // these views still work.
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                attachHideKeyboardListener(innerView);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declares that this fragment takes part in the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching, as required for a fragment, and every view
        // lookup below depends on this layout.
        rootView = inflater.inflate(R.layout.fragment_explore, container, false);
        spinnerLayout = (LinearLayout) rootView.findViewById(R.id.progressSpinner);
        storeList = (RecyclerView) rootView.findViewById(R.id.list_detail);
        categoryGrid = (RecyclerView) rootView.findViewById(R.id.grid_detail);
        bannerView = (ImageView) rootView.findViewById(R.id.iv_banner);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        scrollView = (NestedScrollView) rootView.findViewById(R.id.main);
        searchInput = (EditText) rootView.findViewById(R.id.edt_input_search);
        backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        locationButton = (ImageButton) rootView.findViewById(R.id.img_location);

        // Both lists sit inside the NestedScrollView, so their own nested scrolling is turned off
        // and the outer scroll view does the scrolling and paging detection.
        storeList.setNestedScrollingEnabled(false);
        categoryGrid.setNestedScrollingEnabled(false);
        storeList.setHasFixedSize(true);
        categoryGrid.setHasFixedSize(true);

        ExploreFragment.this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Set up touch listener for non-text box views to hide keyboard.
        attachHideKeyboardListener(rootView.findViewById(R.id.main));

        // Both static lists are reset before the first load so no data from an earlier instance of
        // this screen is shown.
        stores = new ArrayList<Storegetset>();
        categories = new ArrayList<Categoriesgetset>();
        isFirstLoad = true;

        loadLocationAndCategories();

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action triggers a reload, and any other action
                // returns false so default handling goes on.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchText = v.getText().toString();
                    // An empty query turns searching off, so submitting a blank field reloads the
                    // plain nearby list.
                    isSearching = searchText.equals("") ? false : true;
                    hideKeyboard();
                    loadLocationAndCategories();
                    return true;
                }
                return false;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops this fragment off the back stack and hides the host's action bar; the cast
                // assumes the host activity is an AppCompatActivity.
                getActivity().getSupportFragmentManager().popBackStack();
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "map" extra set to "yes" is passed to ActivityMap.
                Intent i = new Intent(getActivity(), ActivityMap.class);
                i.putExtra("map", "yes");
                startActivity(i);
            }
        });

        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the named app if it is installed; if getLaunchIntentForPackage returns
                // null, it opens that package's market details page instead.
                String packageName = "com.ixririx.imerchant";
                Intent intent = getActivity().getPackageManager()
                        .getLaunchIntentForPackage(packageName);
                if (intent == null) {
                    intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id="
                                    + packageName));
                }
                // NEW_TASK starts the target in its own task instead of this app's.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
            }
        });

        listLayoutManager = new LinearLayoutManager(getActivity());
        storeList.setLayoutManager(listLayoutManager);
        // A one-row horizontal grid, so the categories scroll sideways in a single strip.
        gridLayoutManager = new GridLayoutManager(getActivity(), 1, GridLayoutManager.HORIZONTAL, false);
        categoryGrid.setLayoutManager(gridLayoutManager);

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The last child of the scroll view is its content; it is null until content has
                // been added.
                if (v.getChildAt(v.getChildCount() - 1) != null) {
                    // Triggers only at the bottom while scrolling down. For example, with content
                    // 3000 px tall and a 1200 px viewport, any downward move reaching scrollY 1800
                    // qualifies.
                    if (scrollY >= v.getChildAt(v.getChildCount() - 1).getMeasuredHeight() - v.getMeasuredHeight() &&
                            scrollY > oldScrollY) {

                        // Ignores scrolls while a page is loading and before any store id is
                        // known, which prevents overlapping requests.
                        if (!isLoadingMore && lastStoreId != null) {
                            // If the last id matches the one seen at the previous page request,
                            // the previous load added nothing new and the end toast is shown
                            // instead of fetching.
                            if (!lastStoreId.equals(previousLastStoreId)) {
                                previousLastStoreId = lastStoreId;
                                progressBar.setVisibility(View.VISIBLE);
                                toIndex+=defaultPageSize;
                                isLoadingMore = true;
                                getstores storeTask = new getstores();
                                storeTask.execute();
                            } else {
                                Toast.makeText(getActivity(), "End of record", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

            }
        });

        return rootView;
    }

    /**
     * Fetches categories in the background. On the UI thread it then starts the store fetch and
     * binds the category grid, provided the fragment is still attached.
     */
    public class getcategory extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            fetchCategories();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A result that arrives after the fragment is detached is dropped, so there is no
            // access to a missing activity.
            if (ExploreFragment.this.isAdded()) {
                // Stores are requested only after a successful category reply; otherwise the
                // spinner is hidden and the screen stays without stores.
                if (categoriesLoaded.equals(true)) {
                    getstores storeTask = new getstores();
                    storeTask.execute();
                    // Read before setAdapter so the click listener is added only on the first
                    // bind; a search rebinds the grid, and adding the listener again would stack
                    // listeners and open the screen more than once per tap.
                    boolean listenerNeeded = categoryGrid.getAdapter() == null;
                    categoryAdapter = new AdapterCategoryGrid(getActivity(), categories);
                    categoryGrid.setAdapter(categoryAdapter);

                    if (listenerNeeded) {
                    categoryGrid.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), storeList, new RecyclerTouchListener.ClickListener() {
                        @Override
                        public void onClick(View view, int position) {
                            // Reads from the static list at tap time, so it matches whatever the
                            // grid was last bound with.
                            Categoriesgetset category = categories.get(position);
                            Intent intent = new Intent(getActivity(), ActivityCategoryStore.class);
                            intent.putExtra("categorytype", category.getType());
                            intent.putExtra("catname", category.getName());
                            intent.putExtra("catimage", category.getImage());
                            intent.putExtra("catid", category.getCategoryId());
                            startActivity(intent);
                        }

                        @Override
                        public void onLongClick(View view, int position) {

                        }
                    }));
                    }
                } else {
                    spinnerLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Fetches stores in the background and, on the UI thread, rebinds the list adapter. It handles
     * both a full load with the centre spinner and a scroll page load with the bottom progress
     * bar.
     */
    public class getstores extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            fetchStores();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A page load keeps the list visible and relies on the bottom progress bar instead of
            // the full spinner.
            if (isLoadingMore.equals(false)) {
                spinnerLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (ExploreFragment.this.isAdded()) {
                // Page load finished: the bottom bar is hidden and isLoadingMore is cleared, which
                // lets the scroll listener request another page.
                if (isLoadingMore.equals(true)) {
                    progressBar.setVisibility(View.GONE);
                    isLoadingMore = false;
                    if (storeResultState.equals("null")) {
                        hasNoStores = true;
                    }
                } else {
                    handler = new Handler();
                    // The spinner is hidden and the banner shown after a 500 ms delay, not right
                    // away.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            spinnerLayout.setVisibility(View.GONE);
                            bannerView.setVisibility(View.VISIBLE);
                        }
                    }, 500);

                    // The store click listener is attached only after the first reply that
                    // actually has stores, and isFirstLoad keeps it from being added twice.
                    if ("notnull".equals(storeResultState)) {
                        if (isFirstLoad.equals(true)) {
                            isFirstLoad = false;
                        storeList.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), storeList, new RecyclerTouchListener.ClickListener() {
                            @Override
                            public void onClick(View view, int position) {
                                // The tapped position indexes the static list, which matches the
                                // adapter that was last bound.
                                Storegetset store = stores.get(position);
                                Intent intent = new Intent(getActivity(), ActivityListingDetails.class);
                                intent.putExtra("storeid", "" + store.getStoreId());
                                intent.putExtra("name", "" + store.getName());
                                intent.putExtra("rating", store.getRating());
                                intent.putExtra("distance", "" + store.getDistance());
                                startActivity(intent);
                            }

                            @Override
                            public void onLongClick(View view, int position) {
                            }
                        }));
                        }
                    }
                }

                // A new adapter is built over the freshly replaced list after every load, so
                // paging re-renders the whole range from index 0.
                storeAdapter = new AdapterStoreList(getActivity(), stores);
                storeList.setAdapter(storeAdapter);
                storeAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs on the getcategory background thread; it requests the category endpoint and fills the
     * list only when the reply's last key is "category".
     */
    public void fetchCategories() {
        try {
            // Runs on the background thread of getcategory, and replaces the static list before
            // filling it, so the list held by the shown category grid is not changed.
            categories = new ArrayList<Categoriesgetset>();
            URL url = new URL(CommonUtilities.merchantUrl + "/rest/category.php?action=category");
            Log.d("URL", "" + url);
            URLConnection urlConnection = url.openConnection();
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            Log.d("input", "" + inputStream);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = reader.readLine();
            String response = "";
            while (line != null) {
                response += line;
                line = reader.readLine();
            }
            Log.d("URL", "" + response);
            JSONObject parent = new JSONObject(response);
            Log.d("URL1", "" + parent);

            Iterator<?> keys = parent.keys();
            String currentKey = "";
            while (keys.hasNext()) {
                currentKey = (String) keys.next();
                Log.d("currentkey", "" + currentKey);
            }

            if (currentKey.equals("category")) {
                // Set before parsing the entries, so a failure partway through the array still
                // counts as loaded and leads to the store fetch.
                categoriesLoaded = true;

                JSONArray jsonArray = parent.getJSONArray("category");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Categoriesgetset categoriesgetset = new Categoriesgetset();
                    categoriesgetset.setName(jsonObject.getString("name"));
                    categoriesgetset.setImage(jsonObject.getString("image"));
                    categoriesgetset.setType(jsonObject.getString("type"));
                    categoriesgetset.setCategoryId(jsonObject.getString("category_id"));
                    categories.add(categoriesgetset);
                }
            }
    	} catch (MalformedURLException e) {
            errorMessage = e.getMessage();
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
            errorMessage = e.getMessage();
    	} catch (JSONException e) {
    		e.printStackTrace();
            errorMessage = e.getMessage();
    	} catch (NullPointerException e) {
    	    errorMessage = e.getMessage();
        }
    }

    /**
     * Asks the user whether to open the location settings. Request code 1 ties the return to the
     * matching branch in onActivityResult.
     */
    public void showGpsSettingsDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("GPS is settings");
        builder.setMessage("GPS is not enabled. Do you want to go to settings menu?");
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 1);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the dialog, so no category or store fetch is started.
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 1, the one used by showGpsSettingsDialog, resumes the load; other
        // results are ignored here.
        if (requestCode == 1) {
            try {
                int permissionCoarseLocation = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
                int permissionFineLocation = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);

                if (permissionCoarseLocation != PackageManager.PERMISSION_GRANTED
                        || permissionFineLocation != PackageManager.PERMISSION_GRANTED) {
                    dialogManager.showDialog(getActivity(), "Unable to determine your location", "Please allow location permission in app settings and restart i-Merchant app.", false);
                    latitude = 3.053396;
                    longitude = 101.638271;
                } else {
                    // Reads the fix from the existing tracker; if the user left GPS off, its
                    // values are used as they are.
                    latitude = gpsTracker.getLatitude();
                    longitude = gpsTracker.getLongitude();
                }
                Log.d("ExploreFragment", "LAT: " + latitude + " LNG: " + longitude);
                getcategory categoryTask = new getcategory();
                categoryTask.execute();
            } catch (NullPointerException | NumberFormatException ex){

            }
        }
    }
}
