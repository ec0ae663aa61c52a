/*
 * Shows one store's details and products, which it fetches from the merchant server in two
 * background tasks that run one after the other. onCreate finds the views, requests the map
 * asynchronously and connects the location provider. readIntentExtras then reads the store and
 * branch ids and, when the device is online, starts the details task. That task's onPostExecute
 * binds text, pager, marker and button actions from the first entry of storeList, checks the local
 * favourite table, and only then starts the products task, which fills the grid. The latitude and
 * longitude fields are shared: the store position sets them first, each location update overwrites
 * them, and the map, share and permission handlers read whichever value was written last.
 */
package com.ixririx.ipjh.merchant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.tabs.TabLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.merchant_getset.Getsetfav;
import com.ixririx.ipjh.merchant_getset.Productgetset;
import com.ixririx.ipjh.merchant_getset.Storegetset;
import com.ixririx.ipjh.utils.CommonUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

/**
 * Screen for one store: it loads the store details, then its products, from the merchant server,
 * and shows them with a map, an image pager and a product grid. The store marker is placed once
 * both the details are bound and onMapReady has run, whichever comes last.
 */
public class ActivityListingDetails extends AppCompatActivity implements OnMapReadyCallback,
        LocationProvider.LocationCallback {
    //Initialize Variables
    String storeId, branchId;
    /**
     * Null until onMapReady runs, and showStoreMarker does nothing while it is null.
     */
    private GoogleMap googleMap;
    /**
     * Holds the message of the last exception caught by either fetch method. The details task's
     * onPostExecute reads it when no store arrived, and it stays null if nothing failed.
     */
    String errorMessage;
    /**
     * Set by bindStoreDetails from the comma-split morephoto string before the pager adapter is
     * built. The adapter reads its length once, at construction.
     */
    String[] imageNames = null;

    ImageView pagerImage, storeLogoView;
    ImageView productViewerImage;
    GridView gridView;
    Button backButton, favButton, productTabButton, detailsTabButton, outsideClickButton, favIcon;
    TextView nameText, addressText, phoneText, businessHoursText, descriptionText, statusText;
    RelativeLayout productContainer, detailsContainer, imageViewerOverlay, imageViewerFrame;
    private CameraUpdate cameraUpdate;
    TableLayout businessHoursTable;
    TabLayout tabLayout;

    /**
     * Comes from the "distance" intent extra and is copied into every parsed store. The favourite
     * delete loop can overwrite it.
     */
    String distance;
    String imageUrl;
    String email, storeNote, shareText, shareLink;
    String favouriteName, favouriteAddress, favouriteLogo;

    // Button states for the tabs
    int tabState = 1;

    //Initialize ArrayList here
    ArrayList<Storegetset> storeList, branchList;
    /**
     * fetchProducts appends to this list and never clears it. An empty list after the products
     * task switches the screen to the details tab.
     */
    ArrayList<Productgetset> productList;
    /**
     * Only the favourite delete branch adds to this list, using whatever rows the delete query's
     * cursor reports.
     */
    ArrayList<Getsetfav> favouriteList;

    // product cell values
    String productImageUrl;
    String productName, productPrice, productQuantity;
    String morePhotos[] = null;
    private LocationProvider locationProvider;
    /**
     * Receives the cursor from the favourite delete query and is closed in that same branch.
     */
    Cursor cursor = null;
    public ImageLoader imageLoader;
    /**
     * Replaced by a fresh adapter, together with database, on each favourite check or favourite
     * click.
     */
    DBAdapter dbAdapter;
    SQLiteDatabase database;

    // currentTime
    String currentDateTime;
    // Manually set the value

    public double defaultLatitude = 3.053396, defaultLongitude = 101.638271;
    // Current location, first filled with the store position
    double latitude, longitude;
    /**
     * Maps each CustomMarker to the map Marker created for it. ensureMarkerMap creates it on first
     * use, and zoomToBounds walks its keys.
     */
    private HashMap<CustomMarker, Marker> markerMap;
    private Iterator<Map.Entry<CustomMarker, Marker>> markerIterator;
    /**
     * Null until bindStoreDetails builds it. Together with googleMap it decides whether
     * showStoreMarker can place the marker.
     */
    CustomMarker storeMarker;


    // Connection Detector Class
    ConnectionDetector connectionDetector;

    // Alert dialog manager
    AlertDialogManager alertManager = new AlertDialogManager();

    /**
     * Result of checkConnection at startup. It decides whether the details task runs and whether
     * the tab and back listeners are attached.
     */
    Boolean connected;

    /**
     * Holds the most recently created message dialog. The OK listener dismisses whatever this
     * field refers to when the button is clicked.
     */
    private AlertDialog messageDialog;

	/**
	 * Inflates the shared dialog layout and makes the dialog non-cancelable, so back presses and
	 * outside touches leave it open and only OK closes it.
	 */
	private  void showMessageDialog(String message) {
		View view = LayoutInflater.from(ActivityListingDetails.this).inflate(R.layout.dialog_common, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(ActivityListingDetails.this);
		builder.setView(view);
		builder.setCancelable(false);

		LinearLayout layout_root = (LinearLayout) view.findViewById(R.id.layout_root);
		Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
		TextView tv_msg = (TextView) view.findViewById(R.id.tv_msg);
		ImageView img_icon = (ImageView)view.findViewById(R.id.img_icon);

		// The custom background drawables are applied only on Lollipop and later; older devices
		// keep the layout's own backgrounds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			layout_root.setBackgroundResource(R.drawable.common_dialog);
			btn_ok.setBackgroundResource(R.drawable.common_dialog_button);
		}

		// If setting the icon or the text throws, the failure is only logged and the dialog is
		// still built and shown.
		try {
			img_icon.setImageResource(R.drawable.ineighbourlogo);
			tv_msg.setText(message);
		} catch (Exception e) {
			Log.e("ActivityStoreDetails", e.getMessage()+"");
		}

		messageDialog = builder.create();
		// A transparent window background lets the inflated layout's own background define how the
		// dialog looks.
		messageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		messageDialog.show();

		// The listener is attached after show(), which still works because the button belongs to
		// the dialog's view.
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				messageDialog.dismiss();
			}
		});
	}

    /*
     * Check whether the shown data is "favourited" from sqlite, if yes,
     * change the icon into "favourited" one
     */
    private void checkFavouriteState(){
        // Reads the first store, which the details onPostExecute guarantees exists because it
        // returns early when storeList is empty.
        final Storegetset newStoreList = storeList.get(0);

        dbAdapter = new DBAdapter(this);
        try {
            // An IOException from createDatabase is rethrown as an unchecked Error that nothing on
            // this screen catches.
            dbAdapter.createDatabase();
        } catch (IOException e) {
            throw new Error("Unable TO Create DataBase");
        }
        dbAdapter.openDatabase();
        database = dbAdapter.getReadableDatabase();

        String sql = "SELECT * FROM favourite WHERE store_id=?";

        // Binding the id as a query argument keeps the store id out of the SQL text.
        Cursor cursor = database.rawQuery(sql, new String[]{newStoreList.getStoreId()});
        int rows = cursor.getCount();
        // Any matching row turns on the filled heart. When there is no match, the icon is left as
        // the layout defines it.
        if (rows != 0){
            favIcon.setBackground(getResources().getDrawable(R.drawable.icn_love));
        }
    }

    /**
     * Builds a new ConnectionDetector on every call and returns its isConnected result.
     */
    private boolean checkConnection() {
        connectionDetector = new ConnectionDetector(ActivityListingDetails.this);

        // get Internet status
        Boolean isInternetPresent = connectionDetector.isConnected();

        // check for Internet status
        return isInternetPresent;
    }

    /**
     * Runs on the products task's background thread. It reads the whole response, parses the
     * "Products" array, and appends one Productgetset per element to productList.
     */
    private void fetchProducts(){
        try {
            // storeId is appended to the query string exactly as it came from the intent extra.
            URL url = new URL(CommonUtilities.merchantUrl+"/rest/manage_products.php?storeid="+storeId);

            Log.d("URL",""+url);
            URLConnection connection =  url.openConnection();
            connection.connect();
            InputStream input = connection.getInputStream();
            Log.d("input",""+input);
            BufferedReader reader=new BufferedReader(new InputStreamReader(input));

            // Lines are joined without separators, which is harmless for JSON because newlines
            // there are only whitespace.
            String line=reader.readLine();
            String result="";
            while(line != null)
            {
                result=result + line;
                line=reader.readLine();
            }
            Log.d("URLTOTAL",""+result);

            JSONObject jsonObject = new JSONObject(result);
            JSONArray jsonarray=jsonObject.getJSONArray("Products");

            Log.d("URL1",""+jsonarray);

            // Each element must have name, image, price and quantity keys. A missing key throws
            // JSONException, which ends the loop, and products added before that point stay in the
            // list.
            for (int i = 0; i < jsonarray.length(); i++) {
                jsonObject = jsonarray.getJSONObject(i);

                Productgetset newProductList = new Productgetset();
                newProductList.setName(jsonObject.getString("name"));
                newProductList.setImage(jsonObject.getString("image"));
                newProductList.setPrice(jsonObject.getString("price"));
                newProductList.setQuantity(jsonObject.getString("quantity"));
                productList.add(newProductList);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // Each handled failure only records its message in errorMessage, so the caller learns
            // about problems through that field rather than through an exception.
            errorMessage = e.getMessage();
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
     * Runs on the details task's background thread. It rebuilds storeList from the "Stores" array
     * of the detail_store response and formats each store's business hours into one display
     * string.
     */
    private void fetchStoreDetails() {
        try {
            // Get current time
            Calendar c = Calendar.getInstance();
            // The English locale keeps the digits and layout of the timestamp predictable,
            // whatever the device locale is.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            String formattedDate = dateFormat.format(c.getTime());
            // The single space between the date and the time becomes %20 so that the timestamp can
            // sit in the URL query unencoded.
            currentDateTime = formattedDate.replace(" ", "%20");

            Log.d("DB DATE: ",""+currentDateTime);

            // Clearing first makes storeList hold only this response's stores.
            storeList.clear();

            // branchId is "0" when the intent carried no branch extra, as set in readIntentExtras.
            URL url = new URL(CommonUtilities.merchantUrl+"/rest/detail_store.php?store_id="+storeId+"&branch_id="+branchId+"&datetime="+currentDateTime);

            Log.d("URL",""+url);
            URLConnection connection =  url.openConnection();
            connection.connect();
            InputStream input = connection.getInputStream();
            Log.d("input",""+input);
            BufferedReader reader=new BufferedReader(new InputStreamReader(input));

            String line=reader.readLine();
            String result="";
            while(line != null)
            {
                result=result + line;
                line=reader.readLine();
            }
            Log.d("URLTOTAL",""+result);

            JSONObject jsonObject = new JSONObject(result);
            JSONArray jsonarray=jsonObject.getJSONArray("Stores");

            Log.d("URL1",""+jsonarray);
            // Every listed key is read with getString. A missing key throws JSONException, which
            // the outer catch records, and only stores already added remain.
            for (int i = 0; i < jsonarray.length(); i++) {
                jsonObject = jsonarray.getJSONObject(i);

                Storegetset newStoreList = new Storegetset();
                newStoreList.setName(jsonObject.getString("name"));
                newStoreList.setType(jsonObject.getString("type"));
                newStoreList.setStoreId(jsonObject.getString("store_id"));

                newStoreList.setAddress(jsonObject.getString("address"));
                newStoreList.setDescription(jsonObject.getString("description"));
                newStoreList.setLatitude(jsonObject.getString("lat"));
                newStoreList.setTotalReview(jsonObject.getString("total_review"));
                newStoreList.setLongitude(jsonObject.getString("long"));
                newStoreList.setRating(jsonObject.getString("ratting"));
                newStoreList.setSmsNo(jsonObject.getString("sms no"));
                newStoreList.setEmail(jsonObject.getString("email"));
                newStoreList.setWebsite(jsonObject.getString("website"));
                newStoreList.setCategoryId(jsonObject.getString("categoery_id"));
                newStoreList.setPhoneNo(jsonObject.getString("phone no"));
                newStoreList.setImages(jsonObject.getString("images"));
                newStoreList.setStoreLogo(jsonObject.getString("storelogo"));
                newStoreList.setFeatured(jsonObject.getString("featured"));
                newStoreList.setThumbnail(jsonObject.getString("thumbnail"));
                newStoreList.setCreatedAt(jsonObject.getString("created_at"));
                newStoreList.setUpdatedAt(jsonObject.getString("updated_at"));
                newStoreList.setDescription(jsonObject.getString("description"));
                newStoreList.setOpenStatus(jsonObject.getString("openstatus"));
                newStoreList.setMorePhoto(jsonObject.getString("morephoto"));

                // business hours
                JSONArray jsonbusinesshours=jsonObject.getJSONArray("businesshours");

                String openingHour="";

                for (int j =0; j<jsonbusinesshours.length(); j++) {

                    JSONObject business_details = jsonbusinesshours.getJSONObject(j);

                    String businessTime = "";
                    String businessTime1="";
                    // Converts server times from 24-hour form into 12-hour form. For example,
                    // "17:30:00" is parsed by displayFormat1 and formatted by displayFormat2 as
                    // "05:30 PM".
                    SimpleDateFormat displayFormat1 = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
                    SimpleDateFormat displayFormat2 = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

                    Date businessHoursFrom=null;
                    Date businessHoursTo=null;

                    // A parse failure is only printed, which leaves the matching Date null.
                    try {
                        businessHoursFrom = displayFormat1.parse(business_details.getString("hours_from"));
                        businessHoursTo = displayFormat1.parse(business_details.getString("hours_to"));
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                    // If either parse failed, format receives null and throws
                    // NullPointerException. The outer catch then records it, and no further stores
                    // are added.
                    businessTime= displayFormat2.format(businessHoursFrom);
                    businessTime1= displayFormat2.format(businessHoursTo);

                    // Each entry adds two lines. A days value D with "09:00:00" to "17:30:00"
                    // produces "D\n09:00 AM - 05:30 PM\n".
                    openingHour += (business_details.getString("days")+"\n"+businessTime+" - "+businessTime1+"\n");

                }

                newStoreList.setBusinessHours(openingHour);
                // The same intent distance is stored on every parsed store.
                newStoreList.setDistance(distance);

                storeList.add(newStoreList);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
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

    // Intent get data
    private void readIntentExtras(){
        // Getting intent (shared)
        Intent intent = getIntent();

        // Put that value inside intent data
        try {
            // Missing extras give null. Only branchId is given a default, "0", so the detail URL
            // always has a branch value.
            storeId = intent.getStringExtra("storeid");
            branchId = intent.getStringExtra("branchid");
            if(branchId==null){
                branchId="0";
            }
            distance = intent.getStringExtra("distance");
            Log.d("STOREID",""+storeId);
            Log.d("BRANCHID",""+branchId);
        } catch (NullPointerException e) {
        }

        // Initialize ArrayList
        storeList = new ArrayList<Storegetset>();
        productList = new ArrayList<Productgetset>();
        branchList = new ArrayList<Storegetset>();

        favouriteList = new ArrayList<Getsetfav>();

        // imageLoader is created here, although the pager, logo and grid images shown on this
        // screen load through Glide.
        imageLoader=new ImageLoader(this);

        // check internet connectivity
        connected = checkConnection();

        // Offline, only the dialog is shown. The details task never runs, and the back and tab
        // listeners are never attached.
        if(connected) {
            // run background task
            new getstorefulldetail().execute();
            setupBackButton();
            setupTabListeners();
        } else {
            alertManager.showDialog(ActivityListingDetails.this,
                    getString(R.string.lost_connection_to_host),
                    getString(R.string.no_internet_connection), Boolean.FALSE);
        }
    }

    /**
     * Fallback used by the mail button. It opens a chooser for any app handling message/rfc822,
     * addressed to the email field that the mail click sets just before calling this.
     */
    private  void sendEmail() {
        // Needs storeList to have an entry, which holds whenever the mail button can be reached.
        Storegetset newStoreList = storeList.get(0);

        String[] TO = {email};

        // store link
        String storeLink =  "https://play.google.com/store/apps/details?id=" + this.getPackageName();

        String emailText = "";

        emailText +="";
        emailText += "Hi there, \n\n";
        emailText += "I found this interesting place via i-Merchants.\n\n\n";
        emailText += newStoreList.getName() + "\n";
        emailText += newStoreList.getAddress() + "\n\n\n\n";
        emailText +="Download i-Merchants, your neighbourhood directory app: " + storeLink;

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email messages.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, TO);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Check out this place I found in i-Merchants!");
        intent.putExtra(Intent.EXTRA_TEXT, emailText);

        try {
            // When no app can take the intent, ActivityNotFoundException is caught and a toast is
            // shown instead.
            startActivity(Intent.createChooser(intent, getString(R.string.email_choose_from_client)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, getString(R.string.email_no_client), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * tabState is 1 while products are shown and 2 while details are shown. Each button acts only
     * when the other tab is active, so a second click on the active tab changes nothing.
     */
    private void setupTabListeners(){
        // Product tab button listener
        productTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swap the view only for non-active tabs
                if (tabState == 2){
                    tabState = 1; // 1 = Product tab selected
                    detailsTabButton.setBackgroundColor(getResources().getColor(R.color.tabButtonNormal));
                    productTabButton.setBackgroundColor(getResources().getColor(R.color.tabButtonSelected));
                    detailsContainer.setVisibility(View.GONE);
                    productContainer.setVisibility(View.VISIBLE);
                    // The business hours table is visible only together with the details
                    // container.
                    businessHoursTable.setVisibility(View.GONE); // hide businesshours


                }
            }
        });

        // Details tab listener
        detailsTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swap the view only for non-active tabs
                if (tabState == 1){
                    tabState = 2; // 2 = Details tab selected
                    productTabButton.setBackgroundColor(getResources().getColor(R.color.tabButtonNormal));
                    detailsTabButton.setBackgroundColor(getResources().getColor(R.color.tabButtonSelected));
                    productContainer.setVisibility(View.GONE);
                    detailsContainer.setVisibility(View.VISIBLE);
                    businessHoursTable.setVisibility(View.VISIBLE); // show businesshours
                }
            }
        });
    }

    /**
     * Needs storeList to have an entry. imageNames must be set before setupImagePager, because the
     * pager adapter reads it while being constructed.
     */
    private void bindStoreDetails(){
        final Storegetset newStoreList = storeList.get(0);

        // To split the whole String to become individual index
        String imageNamesPiecesString = newStoreList.getMorePhoto();
        // For example, a morephoto value of ["a.jpg","b.jpg"] splits into the pieces ["a.jpg" and
        // "b.jpg"]; the pager strips the brackets and quotes later.
        imageNames = imageNamesPiecesString.split(",");

        setupImagePager();

        // Set store logo picture
        String imgPath = newStoreList.getStoreLogo();

        // The logo URL is the server base, then the logo upload folder, then the stored file name.
        String logoUrl = CommonUtilities.merchantUrl+"/uploads/images/store/logo/"+imgPath;
        Log.d("Image Path",""+imgPath);

        Glide.with(ActivityListingDetails.this)
                .load(logoUrl)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(storeLogoView);

        // Set store details
        final String storeName = newStoreList.getName();
        final String storeAddress = newStoreList.getAddress();
        final String storePhone = newStoreList.getPhoneNo();

        String desc = newStoreList.getDescription();
        String storeStatus = newStoreList.getOpenStatus();
        String businessHours = newStoreList.getBusinessHours();

        nameText.setText(storeName);
        addressText.setText(storeAddress);
        phoneText.setText(storePhone);
        // The description passes through CommonConfig.trimTrailing before it is shown.
        descriptionText.setText(CommonConfig.trimTrailing(desc));
        statusText.setText(storeStatus);
        businessHoursText.setText(businessHours);

        // Map part
        double storeLatitude = 0, storeLongitude = 0;

        // storeLatitude is assigned last, so if either string fails to parse, both store
        // coordinates stay 0. For example, "3.1" with "abc" places the marker at 0,0 and leaves
        // the latitude and longitude fields unchanged.
        try {
            double parsedLatitude = Double.parseDouble(newStoreList.getLatitude());
            storeLongitude = Double.parseDouble(newStoreList.getLongitude());
            latitude = Double.parseDouble(newStoreList.getLatitude());
            longitude = Double.parseDouble(newStoreList.getLongitude());
            storeLatitude = parsedLatitude;
        } catch (NumberFormatException e) {
        }

        // showStoreMarker is called right after the CustomMarker below is built. If the map is not
        // ready yet, onMapReady places the marker later.
        Log.d("latitude: ","" + storeLatitude +"Longitude: " + storeLongitude);

        // Add marker
        storeMarker = new CustomMarker("markerOne", storeLatitude, storeLongitude);

        // The marker is placed here, or in onMapReady when the map arrives later.
        showStoreMarker();

        // outside click button - hide the image viewer overlay
        outsideClickButton.setOnClickListener(new View.OnClickListener() {
            // Hides the product image viewer that the grid item click opens.
            @Override
            public void onClick(View view) {
                imageViewerOverlay.setVisibility(View.GONE);
                imageViewerFrame.setVisibility(View.GONE);
            }
        });

        // Replaces the empty listener that setupBackButton put on the same button. It toggles the
        // store's row in the local favourite table and then shows a message dialog.
        favButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String message;

                // The database is opened again on every click, in the same way as
                // checkFavouriteState.
                dbAdapter = new DBAdapter(ActivityListingDetails.this);
                try {
                    dbAdapter.createDatabase();
                } catch (IOException ioe) {
                    throw new Error("Unable TO Create DataBase");
                }
                dbAdapter.openDatabase();

                database = dbAdapter.getReadableDatabase();

                String sql = "SELECT * FROM favourite WHERE store_id=?";
                Cursor favouriteCursor = database.rawQuery(sql, new String[]{newStoreList.getStoreId()});
                int rows = favouriteCursor.getCount();
                Log.d("Table Data: ", " " + rows);
                // An existing row means the store is a favourite, so this branch greys the icon
                // and removes the row.
                if (rows != 0) {
                    favIcon.setBackground(getResources().getDrawable(R.drawable.icn_love_grey));
                    database = dbAdapter.getWritableDatabase();

                    // The delete statement runs through rawQuery. Any rows its cursor reports are
                    // copied into favouriteList.
                    cursor = database.rawQuery("Delete from favourite where store_id =?;", new String[]{newStoreList.getStoreId()});
                    if (cursor.getCount() != 0) {

                        if (cursor.moveToFirst()) {
                            do {
                                Getsetfav newfavouriteList = new Getsetfav();
                                // This loop writes into the activity's storeId and distance
                                // fields, which the rest of the screen also reads.
                                storeId = cursor.getString(cursor.getColumnIndex("store_id"));
                                favouriteName = cursor.getString(cursor.getColumnIndex("name"));
                                favouriteAddress = cursor.getString(cursor.getColumnIndex("address"));
                                favouriteLogo = cursor.getString(cursor.getColumnIndex("store_logo"));
                                distance = cursor.getString(cursor.getColumnIndex("distance"));

                                // add together
                                newfavouriteList.setName(favouriteName);
                                newfavouriteList.setAddress(favouriteAddress);
                                newfavouriteList.setStoreLogo(favouriteLogo);
                                newfavouriteList.setStoreId(storeId);
                                newfavouriteList.setDistance(distance);
                                // add it to list

                                favouriteList.add(newfavouriteList);

                            } while (cursor.moveToNext());
                        }

                    } // end of the if (cursor.getCount()

                    // close
                    cursor.close();
                    // Closing the cursor, then the database, then the adapter ends this branch's
                    // database use.
                    database.close();
                    dbAdapter.close();

                    message = getResources().getString(R.string.favRemoved);

                } else {
                    // With no row, the store is added. The row holds store_id, name, address,
                    // store_logo, distance and store_image taken from the bound store.
                    favIcon.setBackground(getResources().getDrawable(R.drawable.icn_love));
                    database = dbAdapter.getWritableDatabase();

                    ContentValues values = new ContentValues();
                    Log.d("fav", "" + newStoreList.getStoreId());
                    Log.d("fav", "" + newStoreList.getAddress());
                    values.put("store_id", newStoreList.getStoreId());
                    values.put("name", newStoreList.getName());
                    values.put("address", newStoreList.getAddress());
                    values.put("store_logo", newStoreList.getStoreLogo());
                    values.put("distance", newStoreList.getDistance());
                    values.put("store_image", newStoreList.getMorePhoto());
                    database.insert("favourite", null, values);

                    dbAdapter.close();

                    message = getResources().getString(R.string.favAdded);
                }

                // show message dialog
				showMessageDialog(message);

            }

        });


        /*
         * Button section
         */
        // phone button clicked
        Button phoneButton = (Button) findViewById(R.id.btn_phone);
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call, so
        // no call permission is needed.
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uri = "tel:"+storePhone;
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(uri));
                startActivity(intent);
            }
        });

        // share button clicked
        Button shareButton = (Button) findViewById(R.id.btn_share);
        // Builds a two-button dialog: the positive button shares plain text through a chooser, and
        // the negative button sends to one fixed messaging app package.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(ActivityListingDetails.this);
                final AlertDialog dialog = alert.create();
                dialog.setIcon(R.mipmap.ic_launcher);
                dialog.setTitle("i-Merchants");
                dialog.setMessage(getString(R.string.sharetitle));
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.more), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // add name, address and the app link

                            shareText=""+Html.fromHtml(newStoreList.getName())+"\n"+Html.fromHtml(newStoreList.getAddress())
                                    +"\n\n\n"+"https://play.google.com/store/apps/details?id=" + getPackageName();

                            shareLink = "https://play.google.com/store/apps/details?id=" + getPackageName();

                            String FullLink = shareLink;
                            // 第一步Intent

                            Intent textIntent = new Intent(Intent.ACTION_SEND);
                            textIntent.setType("text/plain");
                            textIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            // 加上主题
                            textIntent.putExtra(Intent.EXTRA_SUBJECT, "i-Merchants App");
                            // 第二步Extra_text
                            textIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            // 第三步 加上chooser这一层标题
                            startActivity(Intent.createChooser(textIntent, "Share"));

                        } catch (NullPointerException e) {

                        }
                    }
                });
                // This text also carries a directions link. If the fixed package is not installed,
                // ActivityNotFoundException leads to a toast.
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.whatsapp), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // complete the field which needed in adding space etc
                            String directionLink = "http://maps.google.com/maps?saddr=" +newStoreList.getLatitude()+","+ newStoreList.getLongitude()+"&daddr=" +latitude+","+ longitude;
                            String storeLink =  "https://play.google.com/store/apps/details?id=" + getPackageName();

                            String emailText = "";

                            emailText +="";
                            emailText += "Hi there, \n\n";
                            emailText += "I found this interesting place via i-Merchants.\n\n\n";
                            emailText += newStoreList.getName() + "\n";
                            emailText += newStoreList.getAddress() + "\n\n";
                            emailText += "\n"+ directionLink + "\n\n";
                            emailText +="Download i-Merchants, your neighbourhood directory app: " + storeLink;

                            Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
                            whatsappIntent.setType("text/plain");
                            whatsappIntent.setPackage("com.whatsapp");
                            whatsappIntent.putExtra(Intent.EXTRA_TEXT, emailText);
                            startActivity(whatsappIntent);

                            Log.i("Whatsapp ", ""+whatsappIntent);

                        } catch (NullPointerException e) {


                        }catch (android.content.ActivityNotFoundException ex){
                            Toast.makeText(ActivityListingDetails.this, "Whatsapp have not been installed.", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                dialog.show();

            }
        });

        // Map button clicked
        Button mapButton = (Button) findViewById(R.id.btn_map);
        // Without fine location permission, it asks for it with request code 1, and
        // onRequestPermissionsResult opens directions once it is granted. With permission already
        // held, it opens a geo URI with the store address as the query.
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d("STORE LATITUDE",""+latitude);
                Log.d("STORE LONGITUDE",""+longitude);
                Log.d("STORE NAME", "" + storeAddress);



                if (ContextCompat.checkSelfPermission(ActivityListingDetails.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ActivityListingDetails.this,
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                } else {
                    // if with location permission
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("geo:"+latitude+","+longitude+"?q="+Uri.encode(storeAddress)));
                    // The intent is sent to one fixed maps activity by explicit class name.
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    startActivity(intent);

                }
            }
        });

        // Web button clicked
        Button webButton = (Button) findViewById(R.id.btn_web);
        webButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The website string is used as the URI as it is. When no activity can open it,
                // the catch below shows a toast.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(newStoreList.getWebsite()));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ActivityListingDetails.this, "No website available", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Mail button clicked
        Button mailButton = (Button) findViewById(R.id.btn_mail);
        mailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email field is set before the attempt, so the sendEmail fallback in the
                // catch addresses the same recipient.
                email = newStoreList.getEmail();
                try {

                    String storeLink =  "https://play.google.com/store/apps/details?id=" + getPackageName();
                    String emailText = "";

                    emailText +="";
                    emailText += "Hi there, \n\n";
                    emailText += "I found this interesting place via i-Merchants.\n\n\n";
                    emailText += newStoreList.getName() + "\n";
                    emailText += newStoreList.getAddress() + "\n\n\n\n";
                    emailText +="Download i-Merchants, your neighbourhood directory app: " + storeLink;

                    // Targets one fixed mail compose activity. Any exception on the way, including
                    // a missing activity, falls back to sendEmail's chooser.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
                   intent.putExtra(Intent.EXTRA_EMAIL,new String[]{newStoreList.getEmail()});
                   intent.setData(Uri.parse(newStoreList.getEmail()));

                    intent.putExtra(Intent.EXTRA_SUBJECT, "Check out this place I found in i-Merchants!");
                   intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, emailText);
                    startActivity(intent);
                } catch (Exception e) {
                    sendEmail();
                }


            }
        });

        // Review button clicked
        Button reviewButton = (Button) findViewById(R.id.btn_review);
        reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ActivityReview receives the store id under the "id" extra, as a string.
                Intent intent = new Intent(getApplicationContext(), ActivityReview.class);
                intent.putExtra("id", "" + newStoreList.getStoreId());
                startActivity(intent);

            }
        });

    }

    /**
     * Button section
     */
    private void setupBackButton(){

        // Back button
        backButton.setOnClickListener(new View.OnClickListener() {
            // Runs only when the device was online at startup, since readIntentExtras calls
            // setupBackButton only in that case.
            @Override
            public void onClick(View v) {
                finish();
                ActivityListingDetails.this.onBackPressed();
            }
        });

        //if click on fav icon
        favButton.setOnClickListener(new View.OnClickListener() {
            // This empty listener stays in place until bindStoreDetails sets the real favourite
            // toggle on the same button.
            @Override
            public void onClick(View v) {

            }
        });

    } // setupBackButton

    /**
     * The adapter captures storeList's first entry and imageNames when it is constructed, so it
     * must be built after both are set. Passing true to setupWithViewPager makes the tab
     * indicators refresh when the adapter's data changes.
     */
    private void setupImagePager(){
        /* Image pager section */
        CustomPagerAdapter imgPagerAdapter = new CustomPagerAdapter(this);
        ViewPager pager = (ViewPager) findViewById(R.id.storeImagePager);
        pager.setAdapter(imgPagerAdapter);

        tabLayout.setupWithViewPager(pager, true);
    }

    /**
     * Records the pair so that zoomToBounds can later include this marker's position.
     */
    public void addMarker(CustomMarker marker,Marker googleMarker){
        ensureMarkerMap();
        markerMap.put(marker, googleMarker);
    }

    /**
     * Called from both bindStoreDetails and onMapReady. It returns until both the map and the
     * store marker exist, so whichever call comes second places the marker.
     */
    private void showStoreMarker() {
        if (googleMap == null || storeMarker == null) {
            return;
        }
        Storegetset newStoreList = storeList.get(0);
        // The marker hue is 330, passed to defaultMarker. The title joins the name and the address
        // with no separator between them.
        Marker markerGoogleOne = googleMap.addMarker(new MarkerOptions().position(
                new LatLng(storeMarker.getLatitude(), storeMarker.getLongitude()))
                .icon(BitmapDescriptorFactory.defaultMarker((float) 330))
                .title(newStoreList.getName()+newStoreList.getAddress()));

        addMarker(storeMarker, markerGoogleOne);

        // move camera
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(storeMarker.getLatitude(), storeMarker.getLongitude()), 15f));
    }

    @Override
    public void onMapReady(GoogleMap googleMapView) {
        // Stores the map and tries to place the marker in case the store details were bound first.
        googleMap = googleMapView;
        showStoreMarker();
    }

    // Create the marker map on first use
    public void ensureMarkerMap() {
        // Creates the map only once, so markers added earlier are kept.
        if (markerMap == null) {
            markerMap = new HashMap<>();
        }
    }

    /**
     * Includes every stored marker position in a bounds builder, then animates the camera to those
     * bounds using newLatLngBounds with a width of 200, a height of 400 and a padding of 17.
     */
    public void zoomToBounds(int padding) {

        // iterate hashmap , get key
        markerIterator = markerMap.entrySet().iterator();

        // This is a builder class for building bounds
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        while (markerIterator.hasNext()) {
            // get key
            CustomMarker key = markerIterator.next().getKey();
            builder.include(new LatLng(key.getLatitude(), key.getLongitude()));
        }

        // create bounds based on builder object
        LatLngBounds bounds = builder.build();
        Log.d("bounds", "" + bounds);

        // movement camera update object
        cameraUpdate = CameraUpdateFactory.newLatLngBounds(
                bounds, 200, 400, 17);


        // Animate camera using camera update
        googleMap.animateCamera(cameraUpdate);
    }

    public void zoomToMarkers(View view) {
        // Calls zoomToBounds with a padding of 120.
        zoomToBounds(120);
    }
    /**
     * Carousel Image Pager - START
     */
    class CustomPagerAdapter extends PagerAdapter {

        Context context;
        LayoutInflater inflater;

        /**
         * This initializer runs when the adapter is constructed, so storeList must already hold a
         * store at that point.
         */
        final Storegetset newStoreList = storeList.get(0);

        // + 1 = add the store cover image when the store is featured
        int imgLength = imageNames.length;
        /**
         * For example, three photo names with featured set to "true" give an imageLength of 4;
         * otherwise imageLength stays 3.
         */
        int imageLength = 0;

        public CustomPagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Only the exact string "true" adds the extra cover page at index 0.
            if (newStoreList.getFeatured().equals("true")) {
                imageLength = imgLength + 1;
            } else {
                imageLength = imgLength;
            }
        }


        /**
         * Removes the page view that instantiateItem added for this position.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Remove viewpager_item.xml from ViewPager
            container.removeView((RelativeLayout) object);
        }


        @Override
        public int getCount() {
            return imageLength;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the RelativeLayout root inflated from image_pager, so it is
            // compared by identity.
            return view == ((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Declare Variables

            View itemView = inflater.inflate(R.layout.image_pager, container,
                    false);

            try {
                pagerImage = (ImageView) itemView.findViewById(R.id.imagePager);

                // for a featured store index 0 shows the cover image, the rest show the more photos
                if(position==0 && imageLength > imgLength) {
                    imageUrl = CommonUtilities.merchantUrl+"/uploads/images/store/"+ newStoreList.getThumbnail();
                } else {
                    // the /uploads/images/store/morephoto

                    String  morephotoName = imageNames[position-(imageLength-imgLength)].replace("[", "").replace("]", "").replace("\"","");

                    // Brackets and quotes are removed from each piece first, so "b.jpg"] becomes
                    // b.jpg before it is added to the morephoto URL.
                    imageUrl = CommonUtilities.merchantUrl+"/uploads/images/store/morephoto/"+morephotoName;
                }

                Glide.with(ActivityListingDetails.this)
                        .load(imageUrl)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .centerCrop()
                        .into(pagerImage);

                // Add viewpager_item.xml to ViewPager
                container.addView(itemView);
            } catch (NullPointerException e) {

            }

            // If a NullPointerException was caught above, the view is returned without having been
            // added to the container.
            return itemView;

        } // instantiateItem
    }//CustomPagerAdapter
    /**
     * Carousel Image Pager - END
     */

    /**
     * Grid View Adapter
     */
    public class LazyAdapter extends BaseAdapter {

        private Activity activity;
        private LayoutInflater inflater = null;
        //Typeface will create a global typeface that can be used by any sub item
        Typeface typeface = Typeface.createFromAsset(getAssets(),
                "fonts/Roboto-Medium.ttf");
        private int selectedIndex = -1;


        // List of the item inside
        private ArrayList<Productgetset> products;

        /**
         * Keeps a reference to the caller's product list, so getCount and getView read productList
         * directly.
         */
        public LazyAdapter(Activity a, ArrayList<Productgetset> c) {
            activity = a;
            products = c;
            inflater = (LayoutInflater) a
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
            return products.size();
        }
        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the product at that position.
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled convertView is reused as it is, so every field shown in it has to be set
            // again below.
            if (convertView == null)
                // inflate the listing detail product
            v = inflater.inflate(R.layout.cell_storedetail_products, null);

            try {
                ImageView productImage = (ImageView) v.findViewById(R.id.productImg);
                TextView productNameView = (TextView) v.findViewById(R.id.lblProductName);
                TextView productPriceView = (TextView) v.findViewById(R.id.lblProductPrice);
                TextView productStat = (TextView) v.findViewById(R.id.lblProductStat);

                // cell name strings
                productImageUrl = CommonUtilities.merchantUrl+"/"+getString(R.string.product_path)+products.get(position).getImage();
                                // The image URL is the server base, then the product_path string
                                // resource, then the product's image name.
                                Glide.with(ActivityListingDetails.this)
                                        .load(productImageUrl)
                                        .transition(DrawableTransitionOptions.withCrossFade())
                                        .into(productImage);


                productQuantity = products.get(position).getQuantity();
                productPrice = products.get(position).getPrice();
                productName = products.get(position).getName();

                // A quantity that is not an integer throws here, before any text is set, so the
                // cell keeps whatever text it already had.
                Integer intquantity = Integer.parseInt(productQuantity);
                productNameView.setText(productName);

// if avaliable or outofstock
                if (!productPrice.equals("0.00")) {
                    // For example, price "12.50" with quantity "5" shows "RM 12.50" and
                    // "Available", while quantity "0" shows "Out of Stock".
                    productPriceView.setText("RM " + productPrice);
                    productStat.setText((intquantity > 0) ? "Available" : "Out of Stock");
                } else {
                    // A price of exactly "0.00" hides both the price and the stock text.
                    productPriceView.setText("");
                    productStat.setText("");
                }

            } catch (NullPointerException ne) {

            } catch (NumberFormatException ne) {

            }

            return v;

        }

    }

    /**
     * GetStoreDetail - GetData from a restful url
     */
    public class getstorefulldetail extends AsyncTask<Void, Void, Void> {

        /**
         * No setup is done before the fetch.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Runs the network read and JSON parse off the main thread. The views are touched only
            // later, in onPostExecute.
            fetchStoreDetails();

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after fetchStoreDetails has finished.
            super.onPostExecute(result);

            // When fetchStoreDetails added no store, for example after a network or JSON error,
            // the error is shown and nothing is bound.
            if (storeList.isEmpty()) {
                showMessageDialog(errorMessage != null ? errorMessage : getString(R.string.txt_no_result));
                return;
            }
            // storeNote is read from the first store, which the empty check above guarantees
            // exists.
            storeNote = storeList.get(0).getStoreNote();
            // begin set the object value
            bindStoreDetails();

            // check if the store is already favourited
            checkFavouriteState();

            productTabButton.setText("Products");

            // The products fetch starts only after the details have been bound, which chains the
            // two requests.
            new getStoreProducts().execute();
        }
    }

    /**
     * getstoreproducts - GetData from a restful url
     */
    public class getStoreProducts extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Appends to productList on the background thread. The grid is built only afterwards,
            // in onPostExecute.
            fetchProducts();

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Check if the product data has no product
            // Make the tab to details tab
            if (productList.isEmpty()) {
                // Setting tabState to 2 keeps the tab listeners consistent, so a later tap on the
                // product tab still switches back.
                tabState = 2;
                productTabButton.setText("Products");
                productTabButton.setBackgroundColor(getResources().getColor(R.color.tabButtonNormal));
                detailsTabButton.setBackgroundColor(getResources().getColor(R.color.tabButtonSelected));
                productContainer.setVisibility(View.GONE);
                detailsContainer.setVisibility(View.VISIBLE);
                businessHoursTable.setVisibility(View.VISIBLE); // show businesshours
            }

            // Add existing data into listview
            BaseAdapter listViewAdapter = new LazyAdapter(
                    ActivityListingDetails.this, productList);

            // Activate notifychange
            listViewAdapter.notifyDataSetChanged();

            gridView.setAdapter(listViewAdapter);

            // A tap fills the viewer overlay with the tapped product's image, name and price, and
            // then shows the overlay.
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    TextView productViewerTitle = (TextView) findViewById(R.id.viewerLblProductName);
                    TextView productViewerCaption = (TextView) findViewById(R.id.viewerLblProductPrice);

                    String initialprice = productList.get(position).getPrice();

                    String productImageUrl = CommonUtilities.merchantUrl+"/"+getString(R.string.product_path)+ productList.get(position).getImage();

                    Glide.with(ActivityListingDetails.this)
                            .load(productImageUrl)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(productViewerImage);
                    productViewerTitle.setText(productList.get(position).getName());
                    // Unlike the grid cell, the viewer shows the price without the RM prefix, and
                    // it hides a price of "0.00".
                    if (!initialprice.equals("0.00")) {
                        productViewerCaption.setText(productList.get(position).getPrice());
                    } else {
                        productViewerCaption.setText("");
                    }
                    // The outsideClickButton listener set in bindStoreDetails hides these two
                    // views again.
                    imageViewerOverlay.setVisibility(View.VISIBLE);
                    imageViewerFrame.setVisibility(View.VISIBLE);
                }
            });

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every findViewById below depends on this layout being set first.
        setContentView(R.layout.activity_store_details);

        backButton = (Button) findViewById(R.id.storeDetailsBackBtn);
        favButton = (Button) findViewById(R.id.storeDetailsFavBtn);
        storeLogoView = (ImageView) findViewById(R.id.storeLogo);
        gridView = (GridView) findViewById(R.id.grid_view);

        productTabButton = (Button) findViewById(R.id.btnProduct);
        detailsTabButton = (Button) findViewById(R.id.btnDetails);
        detailsContainer = (RelativeLayout) findViewById(R.id.detailsContainer);
        productContainer = (RelativeLayout) findViewById(R.id.productContainer);

        nameText = (TextView) findViewById(R.id.txt_storename);
        addressText = (TextView) findViewById(R.id.txt_storeadd);
        phoneText = (TextView) findViewById(R.id.txt_storephone);

        imageViewerOverlay = (RelativeLayout) findViewById(R.id.imageViewerIdentifier);
        imageViewerFrame = (RelativeLayout) findViewById(R.id.imageViewerFrame);
        outsideClickButton = (Button) findViewById(R.id.btnOutsideClick);
        productViewerImage = (ImageView) findViewById(R.id.viewerProductImg);

        // favIcon points to the same view as favButton, so icon changes show on the button that
        // was tapped.
        favIcon = (Button) findViewById(R.id.storeDetailsFavBtn);

        businessHoursTable=(TableLayout)findViewById(R.id.tableLayout);

        statusText = (TextView)findViewById(R.id.storeStatus);
        descriptionText = (TextView)findViewById(R.id.txt_description);
        businessHoursText = (TextView)findViewById(R.id.txt_business_hours);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);


        // Setup google maps
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapFragment);
        // onMapReady is called later with the map, and the store marker may or may not have been
        // built by then.
        mapFragment.getMapAsync(this);

        // The provider reports positions through onLocationFound, and readIntentExtras is called
        // right after it connects.
        locationProvider = new LocationProvider(this, this);
        locationProvider.connect();

        // Identify incoming intent and read the extras
        readIntentExtras();


    }


    /**
     * Disconnects location updates while the screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        locationProvider.disconnect();
    }

    /**
     * Reads the first store before checking the request code, so it expects the details to have
     * been loaded.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        final Storegetset newStoreList = storeList.get(0);
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Request code 1 comes from the map button. When permission is granted, this
                    // opens a directions URL from the store coordinates to the latitude and
                    // longitude fields; a denied or cancelled request opens nothing.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?saddr=" +newStoreList.getLatitude()+","+ newStoreList.getLongitude()+"&daddr=" +latitude+","+ longitude));
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

                    startActivity(intent);

                }
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        // Reconnects the location provider that onPause disconnected.
        super.onResume();
        // Resume connection
        locationProvider.connect();
    }

    /**
     * Location Provider implementation
     */
    @Override
    public void onLocationFound(Location location) {
        // Each update overwrites the latitude and longitude fields that bindStoreDetails first set
        // to the store position.
        Log.d("Activity Store Details", location.toString());
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }


}
