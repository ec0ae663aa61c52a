/*
 * Shows the stores near the device for a category passed in the launching intent, under a header
 * coloured by the category type, and lets the user narrow the list with a search term. onCreate
 * reads the extras, binds the header, wires the toolbar search box and calls loadStores.
 * loadStores checks connectivity and location, then starts a getcategorystore task. That task runs
 * fetchStores on a background thread to build the request, parse the JSON into the stores field
 * and set hasStores, then installs a new adapter on the main thread. The search listeners set
 * searchText and searchByCategory before each reload, and those two fields pick which request is
 * sent.
 */
package com.ixririx.ipjh.merchant;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.R;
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class ActivityCategoryStore extends AppCompatActivity {

    /**
     * Shows the lost-connection dialog when loadStores finds no network.
     */
    AlertDialogManager alertDialogManager = new AlertDialogManager();
    private Boolean connected;
    private ConnectionDetector connectionDetector;
    /**
     * Written by loadStores on the main thread and read by fetchStores on the background thread to
     * build the request URL.
     */
    double latitude, longitude;
    private GPSTracker gpsTracker;
    /**
     * Replaced with a fresh list by fetchStores on each load, then handed to a new adapter in
     * onPostExecute.
     */
    private ArrayList<Storegetset> stores;
    private AdapterStoreList adapter;
    /**
     * Points at the same list the current adapter was built from, so a click position indexes the
     * rows on screen.
     */
    private ArrayList<Storegetset> shownStores;
    private RecyclerView storeList;
    /**
     * Set by fetchStores to true only when the response's last key is "Stores", and to false for
     * "id". Other keys or a failed request leave it at its previous value. onPostExecute rebuilds
     * the list only when it is true.
     */
    private Boolean hasStores = false;
    private ImageView categoryImageView;
    private RelativeLayout categoryNameLayout;
    private TextView categoryNameView;
    private GradientDrawable circleBackground;
    /**
     * Holds the value last returned by colorForName.
     */
    private Integer color;
    private Toolbar toolbar;
    private EditText searchEditText;
    private FrameLayout imageCircleFrame;
    private LinearLayout progressSpinner;

    /**
     * Updated on every edit of the search box and sent URL-encoded when searchByCategory is true.
     */
    private String searchText;
    /**
     * Set to true by the keyboard search action and to false when the box is emptied. It chooses
     * between the plain and the search request.
     */
    private Boolean searchByCategory = false;

    private String categoryType;
    private String categoryName;
    private String categoryImage;
    private String categoryId;
    /**
     * Set by fetchStores to the message of whichever caught exception ended the request.
     */
    private String errorMessage;


    /**
     * Sent as the from and to query parameters. Nothing shown changes them, so every request asks
     * for the range 0 to 900.
     */
    int fromOffset = 0, toOffset = 900;

    //check if internet available
    private boolean isConnected() {
        // A new ConnectionDetector is created on each check.
        connectionDetector = new ConnectionDetector(this);
        if (connectionDetector.isConnected()) {
            return true;
        }
        return false;
    }

    //execute asynctask to load stores from server
    private void loadStores() {
        // Steps run in order: network, then location, then the task. A failure at either check
        // shows a dialog and sends no request.
        connected = isConnected();
        if (connected) {
            gpsTracker = new GPSTracker(this);
            if (gpsTracker.canGetLocation()) {
                try {
                    latitude = gpsTracker.getLatitude();
                    longitude = gpsTracker.getLongitude();
                    Log.d("Lat/Long", "LAT: " + latitude + " LNG: " + longitude);
                    // A fresh task object is needed each time, because an AsyncTask instance can
                    // be executed only once.
                    new getcategorystore().execute();
                } catch (NullPointerException ne) {
                } catch (NumberFormatException ne) {
                }
            } else {
                // No task is started when location is unavailable, so the current list stays as it
                // is.
                gpsTracker.showSettingsAlert();
            }
        } else {
            alertDialogManager.showDialog(this, getString(R.string.lost_connection_to_host), getString(R.string.no_internet_connection), Boolean.FALSE);
        }
    }

    //get color based on category type
    private int colorForName(String type) {
        Resources res;

        // Matching is exact and case-sensitive. For example, "green" gives R.color.green, while
        // "Green" or any unlisted name falls through to white. A null type throws at this first
        // equals call.
        if (type.equals("dark blue")) {
            res = getResources();
            color = res.getColor(R.color.dark_blue);
        } else if (type.equals("green")) {
            res = getResources();
            color = res.getColor(R.color.green);
        } else if (type.equals("orange")) {
            res = getResources();
            color = res.getColor(R.color.orange);
        } else if (type.equals("purple")) {
            res = getResources();
            color = res.getColor(R.color.purple);
        } else if (type.equals("light blue")) {
            res = getResources();
            color = res.getColor(R.color.light_blue);
        } else if (type.equals("red")) {
            res = getResources();
            color = res.getColor(R.color.red);
        } else if (type.equals("brown")) {
            res = getResources();
            color = res.getColor(R.color.brown);
        } else {
            res = getResources();
            color = res.getColor(R.color.white);
        }
        // The result is stored in the color field and also returned.
        return color;
    }

    //fetch all the stores based on category from corresponding API
    private void fetchStores() {
        try {
            // Each load fills a fresh list, so the list held by the adapter from an earlier load
            // is never changed on the background thread.
            stores = new ArrayList<>();
            URL mURL;
            // The plain request sends lat, long, from, to and category_id. The search branch adds
            // searchByCategory=true and an encoded search term, so "pizza & pasta" is sent as
            // pizza+%26+pasta.
            if (!searchByCategory) {
                mURL = new URL("" + CommonUtilities.merchantUrl + "/rest/nearbystore.php?lat=" + latitude + "&long=" + longitude + "&from=" + fromOffset + "&to=" + toOffset + "&category_id=" + categoryId);
            } else {
                // String.valueOf turns a searchText that was never set into the four letters null.
                mURL = new URL("" + CommonUtilities.merchantUrl + "/rest/nearbystore.php?lat=" + latitude + "&long=" + longitude + "&from=" + fromOffset + "&to=" + toOffset + "&category_id=" + categoryId + "&searchByCategory=true&search=" + URLEncoder.encode(String.valueOf(searchText), "UTF-8"));
            }
            Log.d("URL", "" + mURL);

            // Connects and opens the response stream. Any network failure surfaces as an
            // IOException caught below.
            URLConnection conn = mURL.openConnection();
            conn.connect();
            InputStream coonec = conn.getInputStream();
            Log.d("input", "" + coonec);
            // The stream is decoded with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(coonec));
            StringBuilder builder = new StringBuilder();
            String line;
            line = reader.readLine();
            // Lines are joined with no separator, which leaves JSON content unchanged apart from
            // newlines inside string values.
            while (line != null) {
                builder.append(line);
                line = reader.readLine();
            }
            Log.d("URL", "" + builder.toString());
            // Starts empty, so a response object with no keys matches neither branch and leaves
            // stores empty.
            String curentkey = "";
            JSONObject jObj = new JSONObject(builder.toString());
            Log.d("URL1", "" + jObj);
            Iterator<?> iterator = jObj.keys();
            // the response is interpreted by its last key
            while (iterator.hasNext()) {
                curentkey = (String) iterator.next();
                Log.d("currentkey", "" + curentkey);
            }
            // For example, a response {"Stores":[...]} fills the list, while {"id":{"id":"7"}}
            // yields one entry holding only that id.
            if (curentkey.equals("Stores")) {
                // Set before parsing, so a missing field in a later entry still leaves hasStores
                // true with the entries parsed so far.
                hasStores = true;
                JSONArray rec = jObj.getJSONArray("Stores");
                Log.d("URL1", "" + rec);
                for (int i = 0; i < rec.length(); i++) {
                    JSONObject mjsonobj = rec.getJSONObject(i);
                    Storegetset msinglestr = new Storegetset();
                    // Each getString throws JSONException when its key is absent, which stops the
                    // loop at that entry.
                    msinglestr.setStoreId(mjsonobj.getString("store_id"));
                    msinglestr.setStoreLogo(mjsonobj.getString("storelogo"));
                    msinglestr.setName(mjsonobj.getString("name"));
                    msinglestr.setAddress(mjsonobj.getString("address"));
                    msinglestr.setDistance(mjsonobj.getString("distance"));
                    msinglestr.setLatitude(mjsonobj.getString("latitude"));
                    msinglestr.setLongitude(mjsonobj.getString("longitude"));
                    msinglestr.setFeatured(mjsonobj.getString("featured"));
                    msinglestr.setRating(mjsonobj.getString("ratting"));
                    msinglestr.setThumbnail(mjsonobj.getString("thumbnail"));
                    String name = mjsonobj.getString("store_id");
                    String name1 = mjsonobj.getString("name");
                    Log.d("name", "" + name);
                    Log.d("name", "" + name1);
                    stores.add(msinglestr);
                }
            } else if (curentkey.equals("id")) {
                // A single entry carrying only an id is stored, but with hasStores false
                // onPostExecute leaves the shown list untouched.
                hasStores = false;
                JSONObject jsonObjectid = jObj.getJSONObject("id");
                Storegetset msinglestr = new Storegetset();
                msinglestr.setStoreId(jsonObjectid.getString("id"));
                stores.add(msinglestr);
            }

        } catch (MalformedURLException e) {
            // Each failure is recorded in errorMessage and swallowed, so the task still reaches
            // onPostExecute.
            e.printStackTrace();
            errorMessage = e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        } catch (final JSONException e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        } catch (NullPointerException ne) {
            errorMessage = ne.getMessage();
        }

    }

    // read category details from the intent extras
    private void readIntentExtras() {
        try {
            Intent intent = getIntent();

            // An extra that is absent leaves its field null.
            categoryType = intent.getStringExtra("categorytype");
            categoryName = intent.getStringExtra("catname");
            categoryImage = intent.getStringExtra("catimage");
            categoryId = intent.getStringExtra("catid");
        } catch (NullPointerException ne) {
            Log.e("Err: ", "" + ne.getLocalizedMessage());
        }
    }

    // show category details passed in through intent
    private void bindCategoryHeader() {
        // These views must exist in the content layout set in onCreate, so this runs after
        // setContentView.
        categoryImageView = findViewById(R.id.img_categories);
        imageCircleFrame = findViewById(R.id.imageCircleFrame);
        // The frame's background must be a GradientDrawable for this cast to succeed. Tinting it
        // colours the circle behind the category image.
        circleBackground = (GradientDrawable) imageCircleFrame.getBackground();
        categoryNameView = findViewById(R.id.categoryName);
        categoryNameLayout = findViewById(R.id.rel_iconCategoryName);
        categoryNameView.setText(categoryName);
        int categoryColour = colorForName(categoryType);
        circleBackground.setColor(categoryColour);
        // Built as merchantUrl, a slash, the image_path string and the image name, with no
        // separator added between the last two.
        String imagePath = CommonUtilities.merchantUrl + "/" + getResources().getString(R.string.image_path) +categoryImage;
        // Glide loads the image asynchronously and ties the request to this activity's lifecycle.
        Glide.with(this).load(imagePath).apply(new RequestOptions()).into(categoryImageView);
    }

    @Override
    public void onBackPressed() {
        // Reached from the toolbar up arrow as well as the device back key.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_store);
        toolbar = findViewById(R.id.catToolbar);
        storeList = findViewById(R.id.list_detail);
        progressSpinner = findViewById(R.id.progressSpinner);
        // The field and the local variable declared below look up the same view id, so both refer
        // to the same search box.
        searchEditText = toolbar.findViewById(R.id.searchEditText);

        storeList.setHasFixedSize(true);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FrameLayout searchboxContainer = toolbar.findViewById(R.id.searchboxContainer);
        EditText searchEditText = toolbar.findViewById(R.id.searchEditText);
        searchboxContainer.setVisibility(View.VISIBLE);
        searchEditText.setHint("Search Store");
        // Keeps the keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setupUI(findViewById(R.id.actCatStrMain));
        // Extras must be read before the header is bound, because the header uses the category
        // name, type and image.
        readIntentExtras();
        bindCategoryHeader();
        // Gives stores a non-null value before the first load runs.
        stores = new ArrayList<>();
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action triggers a reload. Other actions return false so the
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchByCategory = true;
                    hideKeyboard();
                    loadStores();
                    return true;
                }
                return false;
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit updates searchText, but only an empty box reloads. Clearing the
                // search returns the screen to the plain category list.
                searchText = s.toString();
                if (searchText.length() == 0) {
                    searchByCategory = false;
                    hideKeyboard();
                    loadStores();
                }
            }
        });
        // The first load is always the plain category request, since searchByCategory starts
        // false.
        loadStores();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The home id is the toolbar's up arrow, enabled in onCreate.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void hideKeyboard() {
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Uses the decor view's window token, so it works no matter which view has focus.
        inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    //hide keyboard when touched outside the editext field
    public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {

            // A view holds one touch listener, so this replaces any touch listener already set on
            // it. Returning false lets the touch continue to the view's normal handling.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard();
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            // Recurses through every descendant, so each non-EditText view in the tree hides the
            // keyboard on touch. Views added after this call are not covered.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    // execute asynctask to load stores
    public class getcategorystore extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on a background thread. AsyncTask runs onPostExecute only after this returns,
            // so the fields it sets are ready there.
            fetchStores();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The spinner is hidden whatever the outcome, including a failed request.
            progressSpinner.setVisibility(View.GONE);
            // Every successful load replaces the layout manager and adapter. The touch listener
            // is added only on the first one.
            if (hasStores.equals(true)) {
                // Checked before the adapter is replaced, since afterwards it is never null.
                boolean firstLoad = adapter == null;
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ActivityCategoryStore.this, LinearLayoutManager.VERTICAL, false);
                storeList.setLayoutManager(linearLayoutManager);
                adapter = new AdapterStoreList(ActivityCategoryStore.this, stores);
                shownStores = stores;
                storeList.setAdapter(adapter);
                // RecyclerView keeps every listener added to it. The single listener reads
                // shownStores at click time, so it still fits each later adapter.
                if (firstLoad) storeList.addOnItemTouchListener(new RecyclerTouchListener(ActivityCategoryStore.this, storeList, new RecyclerTouchListener.ClickListener() {

                    @Override
                    public void onClick(View view, int position) {
                        // The position is looked up in the list the adapter is showing.
                        Storegetset mstorlst = shownStores.get(position);
                        Intent intent = new Intent(ActivityCategoryStore.this, ActivityListingDetails.class);
                        // Appending an empty string turns a null id or name into the text null.
                        intent.putExtra("storeid", mstorlst.getStoreId() + "");
                        intent.putExtra("name", mstorlst.getName() + "");
                        startActivity(intent);
                    }

                    @Override
                    public void onLongClick(View view, int position) {

                    }
                }));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background work starts, so the spinner appears
            // for the whole request.
            progressSpinner.setVisibility(View.VISIBLE);
        }
    }
}
