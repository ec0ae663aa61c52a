/*
 * Shows the development-project home screen: a horizontal row of category tabs, a list of featured
 * projects, and toolbar buttons that open filter, wishlist and detail screens. onCreate reads the
 * session user, and onCreateView binds the views, wires listeners and calls loadProjects.
 * loadProjects runs getProjectTask, whose background step fills the categories, featured listings,
 * all-category projects and filter-tag fields; its onPostExecute then builds the adapters from
 * those fields on the UI thread. Searching and tag filtering both narrow the featured listings,
 * and each click hides this fragment and adds a new one on the back stack.
 */
package com.ixririx.ipjh.guest;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.Object.PojoArrTagSelection;
import com.ixririx.ipjh.Object.PojoDevListingAttachments;
import com.ixririx.ipjh.Object.PojoDevelopmentListing;
import com.ixririx.ipjh.Object.PojoDevelopmentTagDetails;
import com.ixririx.ipjh.Object.PojoDevelopmentTagNames;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.adapter.DevelopmentListingAdapter;
import com.ixririx.ipjh.adapter.DevelopmentListingCategoryAdapter;
import com.ixririx.ipjh.helper.DatabaseHelper;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * Registers itself as the click listener on both adapters, in onPostExecute and again whenever
 * onActivityResult rebuilds the listing adapter.
 */
public class GuestHomeFragment extends Fragment implements DevelopmentListingAdapter.onItemClickListener,DevelopmentListingCategoryAdapter.onItemClickListener{

    /**
     * Used as the log tag, as the back-stack entry name for every transaction here, and as an
     * argument to DevelopmentListingAdapter.
     */
    public static final String TAG = GuestHomeFragment.class.getSimpleName();
    public static final String ROLE_GUEST = "GUEST";
    /**
     * Local wishlist store; the background parse queries it to mark projects as favourites for
     * guests.
     */
    private DatabaseHelper databaseHelper;

    private getProjectTask projectTask;
    /**
     * Raw result of the web service call; its "success" and "error" entries must be present or
     * requireNonNull throws on the background thread.
     */
    private HashMap<String,Object> responseMap;
    // on post execute
    private Boolean success;
    /**
     * Filled from the response on every run, success or not.
     */
    private String errorMessage;
    /**
     * Parsed "data" section, set only when the response reports success.
     */
    private JSONObject dataObject;

    //general
    private SessionManager sessionManager;
    /**
     * Read from the session in onCreate; an empty userType, or the literal "null", is treated as a
     * guest everywhere in this class.
     */
    private String userId, userType;
    private ArrayList<Object> objectList = new ArrayList<>();
    private ArrayList<String> unusedNames = new ArrayList<>();
    private ArrayList<String> unusedLabels = new ArrayList<>();

    //Toolbar
    private ImageButton wishlistButton, filterButton, backButton;

    // layout views
    private LinearLayout searchLayout, searchInputLayout, resultsLayout;
    private RelativeLayout noResultLayout;
    private ImageView arrowIcon;
    private EditText searchInput;

    // category
    private RecyclerView categoryRecyclerView;
    /**
     * Shows featured projects through listingAdapter; search and tag filtering act on this list.
     */
    private RecyclerView listingRecyclerView; //development listing
    /**
     * Scratch list reassigned for each parsed project, so every PojoDevelopmentListing keeps its
     * own attachments rather than sharing one list.
     */
    private ArrayList<PojoDevListingAttachments> attachmentList;
    /**
     * Featured projects currently shown; onActivityResult can replace it with a filtered subset,
     * and only a reload restores the full set.
     */
    private ArrayList<PojoDevelopmentListing> listings;
    /**
     * Every project of every category, each tagged with its category id and name; category clicks
     * and the wishlist screen read it.
     */
    private ArrayList<PojoDevelopmentListing> originalFullList;
    /**
     * Filter tag groups from TAG_CATEGORY, passed to the filter and category screens only when
     * non-empty.
     */
    private ArrayList<PojoDevelopmentTagDetails> tagDetails;
    private ArrayList<PojoDevelopmentTagNames> tagNames;
    /**
     * Per-project label list: the status label first, then the project's tag names.
     */
    private ArrayList<String> projectLabels;
    /**
     * One entry per server category in array order, so an adapter position indexes straight back
     * into this list.
     */
    private ArrayList<PojoArrTagSelection> categories; // category tabs
    private DevelopmentListingAdapter listingAdapter;
    private DevelopmentListingCategoryAdapter categoryAdapter;
    /**
     * Set by a category click and passed to the filter screen; it stays null until a category has
     * been clicked.
     */
    private String selectedCategory; // selected category name

    //filter
    ArrayList<String> selectedFilterTags;
    /**
     * Positions in listings that matched every selected filter tag, in ascending order.
     */
    ArrayList<Integer> filteredIndexes;


    //api
    private String action = "getProject";
    /**
     * Replaced at the start of each background run, so no parameter from an earlier request
     * carries over.
     */
    private RequestParams requestParams = new RequestParams();

    // search expand
    private boolean searchExpanded = false;

    public GuestHomeFragment() {
        // Required empty public constructor
    }

    /**
     * Fetches and parses the project data off the UI thread; doInBackground only writes fields,
     * and onPostExecute reads them afterwards to build the UI.
     */
    private class getProjectTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        /**
         * Captured in onPreExecute on the UI thread, so the background parse can look up status
         * label strings without calling back into the fragment.
         */
        Resources resources;

        /**
         * Parses three optional sections of "data": CATEGORY, FEATURED_PROJECT and TAG_CATEGORY.
         * Each is skipped when optString gives "" (missing key) or "null" (an explicit JSON null).
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Sends the action, the fixed application and project identifiers, and the session
            // user id, which may be null for guests.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sApplication", "ANDROID");
            requestParams.put("sProject", "PJH");
            requestParams.put("iCompanyUserId", userId);
            responseMap = webService.invokeProjectService(requestParams);
            // parseBoolean yields true only for "true" in any letter case, so any other value,
            // such as "1", counts as failure.
            success = Boolean.parseBoolean(Objects.requireNonNull(responseMap.get("success")).toString());

            errorMessage = Objects.requireNonNull(responseMap.get("error")).toString();

            Log.d("RESPONSE", String.valueOf(responseMap));

            // On failure only the dialog is dismissed here; onPostExecute then shows the no-result
            // layout.
            if (success) {

                try {
                    // The data entry is re-parsed from its string form, so it must serialise to a
                    // JSON object.
                    dataObject = new JSONObject(Objects.requireNonNull(responseMap.get("data")).toString());

                    // Build Category List //
                    String category = dataObject.optString("CATEGORY");

                    // optString turns an explicit JSON null into the string "null", so that string
                    // is rejected along with the empty one.
                    if (!TextUtils.isEmpty(category) && !category.equalsIgnoreCase("null")) {
                        JSONArray categoryArray = new JSONArray(category);
                        JSONObject categoryObject;

                        // Created whenever CATEGORY is present, even for an empty array; an empty
                        // list leaves the tabs without an adapter.
                        categories = new ArrayList<>();

                        // listings and originalFullList are created here when at least one
                        // category exists; the featured section below creates listings afresh.
                        if (categoryArray.length() > 0) {

                            // listings holds the featured projects, originalFullList every project of every category
                            listings = new ArrayList<>();
                            // Both lists are created only when at least one category exists; with
                            // none, listings may stay null until the featured section runs.
                            originalFullList = new ArrayList<>();

                            // Each category adds its tab title before its projects are checked, so
                            // a category with no projects still gets a tab and indexes stay
                            // aligned with the array.
                            for (int j = 0; j < categoryArray.length(); j++) {


                                // Below now is Category Section Object
                                categoryObject = categoryArray.getJSONObject(j);
                                String categoryId = categoryObject.optString("catId");
                                String categoryName = categoryObject.optString("catName");


                                // Json Array Format
                                String project = categoryObject.optString("PROJECT");

                                // Add Category List Title //
                                categories.add(new PojoArrTagSelection(categoryName));


                                // Projects of this category
                                if (!TextUtils.isEmpty(project) && !project.equalsIgnoreCase("null")) {
                                    JSONArray projectArray = new JSONArray(project);
                                    JSONObject projectObject;

                                    if (projectArray.length() > 0) {
                                        // Each project gets fresh attachment and label lists;
                                        // reusing one list would make every project show the last
                                        // project's data.
                                        for (int k = 0; k < projectArray.length(); k++) {

                                            // Initialise ArrayList Here //
                                            attachmentList = new ArrayList<>();
                                            projectLabels = new ArrayList<>();


                                            // Below Now is Category Section Project Details Object
                                            projectObject = projectArray.getJSONObject(k);

                                            // Details of each individual project
                                            String projectId = projectObject.optString("projectId");
                                            // optString returns "" for a missing key, so none of
                                            // these strings is ever null and the switch on status
                                            // below cannot throw.
                                            String projectName = projectObject.optString("projectName");
                                            String location = projectObject.optString("location");
                                            String address = projectObject.optString("address");
                                            String status = projectObject.optString("status");
                                            String buildingType = projectObject.optString("buildingType");
                                            String currency = projectObject.optString("currency");
                                            String price = projectObject.optString("price");
                                            String website = projectObject.optString("website");
                                            String landType = projectObject.optString("landType");
                                            String landTitle = projectObject.optString("landTitle");
                                            String landTenture = projectObject.optString("landTenture");
                                            String completionYear = projectObject.optString("completionYear");
                                            String buildUpSize = projectObject.optString("buildUpSize");
                                            String minRoom = projectObject.optString("minRoom");
                                            String maxRoom = projectObject.optString("maxRoom");
                                            String minBathroom = projectObject.optString("minBathroom");
                                            String maxBathroom = projectObject.optString("maxBathroom");
                                            String minParking = projectObject.optString("minParking");
                                            String maxParking = projectObject.optString("maxParking");
                                            String totalUnit = projectObject.optString("totalUnit");
                                            String developer = projectObject.optString("developer");
                                            String projectDescription = projectObject.optString("projectDescription");
                                            String projectHighlight = projectObject.optString("projectHighlight");
                                            String feature = projectObject.optString("feature");
                                            String userBookmark = projectObject.optString("userBookmark");
                                            String markPriceAsRed = projectObject.optString("markPriceAsRed");
                                            String landSize = projectObject.optString("landSize");
                                            String availability = projectObject.optString("availability");
                                            String availabilitySpace = projectObject.optString("availabilitySpace");

                                            // Another Array Format Inside This Level
                                            String attachment = projectObject.optString("ATTACHMENT");

                                            JSONArray attachmentArray;
                                            JSONObject attachmentObject;

                                            // Only a non-empty array yields attachments; a missing
                                            // ATTACHMENT leaves this project with an empty list.
                                            if (!TextUtils.isEmpty(attachment) && !attachment.equalsIgnoreCase("null")) {
                                                attachmentArray = new JSONArray(attachment);
                                                if (attachmentArray.length() > 0) {
                                                    for (int l = 0; l < attachmentArray.length(); l++) {

                                                        attachmentObject = attachmentArray.getJSONObject(l);
                                                        String attachmentId = attachmentObject.optString("attachmentId");
                                                        String type = attachmentObject.optString("type");
                                                        String attachmentLink = attachmentObject.optString("attachmentLink");

                                                        // Attachments of this project
                                                        attachmentList.add(new PojoDevListingAttachments(attachmentId, type, attachmentLink));
                                                    }
                                                }
                                            }

                                            // Status label first, then the tag names
                                            String labelText = "";
                                            // Maps the status code to a localised label; an
                                            // unknown code leaves "" as the label. For example,
                                            // status "UC" with tags "Freehold" and "Pool" gives
                                            // the labels [under-construction text, "Freehold",
                                            // "Pool"].
                                            switch (status) {
                                                case "N":
                                                    labelText = resources.getString(R.string.txt_new_project);
                                                    break;
                                                case "CT":
                                                    labelText = resources.getString(R.string.txt_completed);
                                                    break;
                                                case "UC":
                                                    labelText = resources.getString(R.string.txt_under_construct);
                                                    break;
                                                case "SO":
                                                    labelText = resources.getString(R.string.txt_sold_out);
                                                    break;
                                                case "RM":
                                                    labelText = resources.getString(R.string.txt_ready);
                                                    break;
                                            }
                                            // Added even when empty, so the status always sits at
                                            // index 0 of the labels.
                                            projectLabels.add(labelText);

                                            // Get Tag Data //
                                            String tag = projectObject.optString("TAG");
                                            // Tag names are appended in server order after the
                                            // status label; filtering later matches against these
                                            // exact strings.
                                            if (!TextUtils.isEmpty(tag) && !tag.equalsIgnoreCase("null")) {
                                                JSONArray tagArray = new JSONArray(tag);
                                                if (tagArray.length() > 0) {
                                                    for (int m = 0; m < tagArray.length(); m++) {
                                                        String tagName = tagArray.getJSONObject(m).optString("tagName");
                                                        projectLabels.add(tagName);
                                                    }
                                                }
                                            }

                                            // Logged-in users use the server bookmark, guests the local wishlist database
                                            boolean marked;
                                            // A logged-in user is marked only when userBookmark
                                            // equals "Y" in any letter case.
                                            if (!TextUtils.isEmpty(userType) && !userType.equalsIgnoreCase("null")) {
                                                marked = !TextUtils.isEmpty(userBookmark) && !userBookmark.equalsIgnoreCase("null") && userBookmark.equalsIgnoreCase("Y");
                                            } else {
                                                // A guest is marked when the local database holds a
                                                // favourite with the same id, location and name; the
                                                // count check first skips the lookup on an empty
                                                // table.
                                                marked = databaseHelper.getFavouriteCount() > 0 && databaseHelper.containsFavourite(projectId,location,projectName);
                                            }

                                            // Category id and name are stored with each project so
                                            // that category clicks can select them again by name.
                                            originalFullList.add(new PojoDevelopmentListing(categoryId, categoryName, projectId, projectName, location, address, status, buildingType, currency, price, website, landType, landTitle, landTenture, completionYear, buildUpSize, minRoom, maxRoom, minBathroom, maxBathroom, minParking, maxParking, totalUnit, developer, projectDescription, projectHighlight, feature, userBookmark, markPriceAsRed, landSize, availability, availabilitySpace, attachmentList, projectLabels, marked));

                                        }
                                    }
                                }
                            }
                        }
                    }

                    /// Feature Project ///

                    String featurProject = dataObject.optString("FEATURED_PROJECT");
                    // Featured projects fill listings afresh; if this section is absent or empty,
                    // listings stays empty or null and onPostExecute shows the no-result layout.
                    if (!TextUtils.isEmpty(featurProject) && !featurProject.equalsIgnoreCase("null")) {
                        JSONArray featuredProjectArray = new JSONArray(featurProject);
                        JSONObject featuredProjectObject;

                        if (featuredProjectArray.length() > 0) {
                            // Replaces the list created in the category section, so a parse run
                            // only ever shows featured projects here.
                            listings = new ArrayList<>();
                            for (int n = 0; n < featuredProjectArray.length(); n++) {
                                featuredProjectObject = featuredProjectArray.getJSONObject(n);

                                // Initialise ArrayList Here //
                                attachmentList = new ArrayList<>();
                                projectLabels = new ArrayList<>();

                                String projectId = featuredProjectObject.optString("projectId");
                                String projectName = featuredProjectObject.optString("projectName");
                                String location = featuredProjectObject.optString("location");
                                String address = featuredProjectObject.optString("address");
                                String status = featuredProjectObject.optString("status");
                                String buildingType = featuredProjectObject.optString("buildingType");
                                String currency = featuredProjectObject.optString("currency");
                                String price = featuredProjectObject.optString("price");
                                String website = featuredProjectObject.optString("website");
                                String landType = featuredProjectObject.optString("landType");
                                String landTitle = featuredProjectObject.optString("landTitle");
                                String landTenture = featuredProjectObject.optString("landTenture");
                                String completionYear = featuredProjectObject.optString("completionYear");
                                String buildUpSize = featuredProjectObject.optString("buildUpSize");
                                String minRoom = featuredProjectObject.optString("minRoom");
                                String maxRoom = featuredProjectObject.optString("maxRoom");
                                String minBathroom = featuredProjectObject.optString("minBathroom");
                                String maxBathroom = featuredProjectObject.optString("maxBathroom");
                                String minParking = featuredProjectObject.optString("minParking");
                                String maxParking = featuredProjectObject.optString("maxParking");
                                String totalUnit = featuredProjectObject.optString("totalUnit");
                                String developer = featuredProjectObject.optString("developer");
                                String projectDescription = featuredProjectObject.optString("projectDescription");
                                String projectHighlight = featuredProjectObject.optString("projectHighlight");
                                String feature = featuredProjectObject.optString("feature");
                                String userBookmark = featuredProjectObject.optString("userBookmark");
                                String markPriceAsRed = featuredProjectObject.optString("markPriceAsRed");
                                String landSize = featuredProjectObject.optString("landSize");
                                String availability = featuredProjectObject.optString("availability");
                                String availabilitySpace = featuredProjectObject.optString("availabilitySpace");

                                // Another Array Format Inside This Level
                                String attachment = featuredProjectObject.optString("ATTACHMENT");

                                JSONArray attachmentArray;
                                JSONObject attachmentObject;

                                if (!TextUtils.isEmpty(attachment) && !attachment.equalsIgnoreCase("null")) {
                                    attachmentArray = new JSONArray(attachment);
                                    if (attachmentArray.length() > 0) {
                                        for (int j = 0; j < attachmentArray.length(); j++) {

                                            attachmentObject = attachmentArray.getJSONObject(j);
                                            String attachmentId = attachmentObject.optString("attachmentId");
                                            String type = attachmentObject.optString("type");
                                            String attachmentLink = attachmentObject.optString("attachmentLink");

                                            // Attachments of this project
                                            attachmentList.add(new PojoDevListingAttachments(attachmentId, type, attachmentLink));
                                        }
                                    }
                                }

                                // Status label first, then the tag names
                                String labelText = "";
                                switch (status) {
                                    case "N":
                                        labelText = resources.getString(R.string.txt_new_project);
                                        break;
                                    case "CT":
                                        labelText = resources.getString(R.string.txt_completed);
                                        break;
                                    case "UC":
                                        labelText = resources.getString(R.string.txt_under_construct);
                                        break;
                                    case "SO":
                                        labelText = resources.getString(R.string.txt_sold_out);
                                        break;
                                    case "RM":
                                        labelText = resources.getString(R.string.txt_ready);
                                        break;
                                }
                                projectLabels.add(labelText);

                                // Get Tag Data //
                                String tag = featuredProjectObject.optString("TAG");
                                if (!TextUtils.isEmpty(tag) && !tag.equalsIgnoreCase("null")) {
                                    JSONArray tagArray = new JSONArray(tag);
                                    if (tagArray.length() > 0) {
                                        for (int j = 0; j < tagArray.length(); j++) {
                                            String tagName = tagArray.getJSONObject(j).optString("tagName");
                                            projectLabels.add(tagName);
                                        }
                                    }
                                }

                                // Featured entries carry empty category id and name and are always
                                // created unmarked, unlike the category entries above.
                                listings.add(new PojoDevelopmentListing("", "", projectId, projectName, location, address, status, buildingType, currency, price, website, landType, landTitle, landTenture, completionYear, buildUpSize, minRoom, maxRoom, minBathroom, maxBathroom, minParking, maxParking, totalUnit, developer, projectDescription, projectHighlight, feature, userBookmark, markPriceAsRed, landSize, availability, availabilitySpace, attachmentList, projectLabels, false));

                            }
                        }
                    }

                    // Filter Tag ///
                    String tagCategory = dataObject.optString("TAG_CATEGORY");
                    // Builds the filter groups; a tag category without tags is skipped, so every
                    // stored group has at least one name.
                    if (!TextUtils.isEmpty(tagCategory) && !tagCategory.equalsIgnoreCase("null")) {

                        JSONArray tagCategoryArray = new JSONArray(tagCategory);
                        JSONObject tagCategoryObject;

                        if (tagCategoryArray.length() > 0) {

                            tagDetails = new ArrayList<>();

                            for (int d = 0; d < tagCategoryArray.length(); d++) {
                                tagCategoryObject = tagCategoryArray.getJSONObject(d);

                                String tagCategoryName = tagCategoryObject.optString("tagCatName");
                                String tag = tagCategoryObject.optString("TAG");

                                if (!TextUtils.isEmpty(tag) && !tag.equalsIgnoreCase("null")) {
                                    JSONArray tagArray = new JSONArray(tag);
                                    if (tagArray.length() > 0) {
                                        // A fresh name list per category keeps each group's tags
                                        // separate.
                                        tagNames = new ArrayList<>();
                                        for (int t = 0; t < tagArray.length(); t++) {
                                            String tagName = tagArray.getJSONObject(t).optString("tagName");
                                            tagNames.add(new PojoDevelopmentTagNames(tagName));
                                        }
                                        tagDetails.add(new PojoDevelopmentTagDetails(tagCategoryName, tagNames));
                                    }
                                }
                            }
                        }

                    }

                } catch (JSONException e) {
                    // success stays true here, so onPostExecute still builds adapters from
                    // whatever lists were filled before the bad JSON.
                    CommonUtilities.dismissProgressDialog();
                    e.printStackTrace();
                }
            } else {
                CommonUtilities.dismissProgressDialog();
                Log.e(TAG, "Couldn't get any data from the url");
            }
            // Results travel through the fields, not the return value.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            resources = getResources();
            // Dismissed either in a failure branch of doInBackground or in onPostExecute.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Skips all UI work when the fragment is no longer attached; in that case this method
            // leaves the dialog open.
            if (isAdded()) {
                CommonUtilities.dismissProgressDialog();
                try {
                    if (success) {

                        // Set all Available TAB //
                        if (categories != null && !categories.isEmpty()) {
                            // Tab positions map to indexes in categories, which onItemClick and
                            // onTagClick read back.
                            categoryAdapter = new DevelopmentListingCategoryAdapter(getActivity(), categories);
                            categoryRecyclerView.setAdapter(categoryAdapter);
                            categoryAdapter.setOnItemClickListener(GuestHomeFragment.this);
                        }


                        // Set Listing Information For Each Project //
                        if (listings != null && !listings.isEmpty()) {
                            // Built over listings itself, so search and tag filtering later work
                            // against the same data the adapter starts with.
                            listingAdapter = new DevelopmentListingAdapter(getActivity(), listings, TAG, userType);
                            listingRecyclerView.setAdapter(listingAdapter);
                            listingAdapter.setOnItemClickListener(GuestHomeFragment.this);
                        } else {
                            // No featured projects hides the results area and the filter button,
                            // even if categories were parsed.
                            noResultLayout.setVisibility(View.VISIBLE);
                            resultsLayout.setVisibility(View.GONE);
                            filterButton.setVisibility(View.GONE);
                        }

                    } else {
                        // When Response Success == False (Error)
                        noResultLayout.setVisibility(View.VISIBLE);
                        resultsLayout.setVisibility(View.GONE);
                        filterButton.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // Incase For Unexpected Reason Causes Exception //
                    noResultLayout.setVisibility(View.VISIBLE);
                    resultsLayout.setVisibility(View.GONE);
                    filterButton.setVisibility(View.GONE);
                    e.printStackTrace();
                }

            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before onCreateView, so userId and userType are set before bindViews and the
        // background task read them.
        super.onCreate(savedInstanceState);

        /// For Guest Check //
        sessionManager = new SessionManager(Objects.requireNonNull(getActivity()).getApplicationContext());
        // A missing entry gives null, which the guest checks treat the same as an empty string.
        HashMap<String, String> user = sessionManager.getUserDetails();
        userId = user.get("userid");
        userType = user.get("usertype");

        // SQLite initialise DB //
        databaseHelper = new DatabaseHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home_guest, container, false);

        // Views must be bound before listeners attach to them and before onPostExecute sets their
        // adapters.
        bindViews(view);

        setUpListeners();
        loadProjects();

        // Pan mode keeps the layout size fixed and moves the window so the focused search field
        // stays visible above the keyboard.
        Objects.requireNonNull(getActivity()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return view;
    }

    private void bindViews(View view) {

        TextView tvTitle = view.findViewById(R.id.toolbar_title);
        backButton = view.findViewById(R.id.toolbar_back_btn);
        tvTitle.setText(getResources().getString(R.string.txt_development_listing));

        wishlistButton = view.findViewById(R.id.toolbar_icon_start);
        filterButton = view.findViewById(R.id.toolbar_icon);

        searchLayout = view.findViewById(R.id.ll_search);
        searchInputLayout = view.findViewById(R.id.ll_edt_search);
        searchInput = view.findViewById(R.id.edt_input_search);
        arrowIcon = view.findViewById(R.id.iv_arrow_down);
        categoryRecyclerView = view.findViewById(R.id.rv_categories);
        listingRecyclerView = view.findViewById(R.id.rv_dev_listing);
        resultsLayout = view.findViewById(R.id.ll_has_results);
        noResultLayout = view.findViewById(R.id.rl_no_result);

        // Setup Toolbar
        wishlistButton.setBackgroundResource(R.drawable.ic_toolbar_wishlist);
        filterButton.setBackgroundResource(R.drawable.ic_toolbar_filter);
        wishlistButton.setVisibility(View.VISIBLE);
        filterButton.setVisibility(View.VISIBLE);

        // The back button is hidden for guests and shown for logged-in users.
        if (TextUtils.isEmpty(userType) || userType.equalsIgnoreCase("null")) {
            backButton.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }


        // RecyclerViews Initialisation //
        listingRecyclerView.setHasFixedSize(true);
        listingRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        categoryRecyclerView.setHasFixedSize(true);
        // Category tabs scroll horizontally; the listing list scrolls vertically.
        categoryRecyclerView.setLayoutManager(new LinearLayoutManager(Objects.requireNonNull(getActivity()).getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
    }

    /**
     * Starts the fetch only when a network is available and the device check passes; otherwise it
     * dismisses any open dialog and shows an error message. Called on view creation and when the
     * filter screen returns no tags.
     */
    private void loadProjects() {
        if (CommonUtilities.isNetworkAvailable(Objects.requireNonNull(getActivity()))) {

            if (CommonUtilities.isDeviceCompatible()) {
                projectTask = new getProjectTask();
                projectTask.execute();
                // Cleared only when the task actually starts.
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Wires the toolbar, the search toggle and live search; call it only after bindViews has
     * assigned the views.
     */
    public void setUpListeners() {

        // Filter Listing //
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tag groups and the selected category are sent only when tag groups exist;
                // otherwise the filter screen gets an empty bundle.
                Fragment fragment = new GuestDevelopmentFilterFragment();
                Bundle bundle = new Bundle();
                if (tagDetails != null && !tagDetails.isEmpty()) {
                    bundle.putString("selectedCategory", selectedCategory);
                    bundle.putSerializable("pojoDevelopmentTagDetails", tagDetails);
                }

                fragment.setArguments(bundle);
                FragmentTransaction transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                // Hiding instead of replacing keeps this fragment and its lists alive, so popping
                // the back stack shows it again unchanged.
                transaction.hide(GuestHomeFragment.this);

                // Request code 105 is the one onActivityResult checks to read the selected tags.
                fragment.setTargetFragment(GuestHomeFragment.this, 105);
                transaction.add(R.id.frame_container, fragment);
                transaction.addToBackStack(GuestHomeFragment.TAG);
                transaction.commit();
            }
        });

        // Wishlist of listing //
        wishlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new GuestDevWishlistFragment();
                FragmentManager manager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
                Bundle bundle = new Bundle();
                // Sent as is, so the wishlist screen may receive null when no categories were
                // parsed.
                bundle.putSerializable("originalFullList", originalFullList);
                fragment.setArguments(bundle);
                manager.beginTransaction().hide(GuestHomeFragment.this).add(R.id.frame_container, fragment).addToBackStack(GuestHomeFragment.TAG).commit();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the most recent back-stack entry in the activity's fragment manager.
                Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStack();
            }
        });

        // Expand Search Search //
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the search field and swaps the arrow icon; the searchExpanded flag
                // tracks which state is showing.
                if (searchExpanded) {
                    searchInputLayout.setVisibility(View.GONE);
                    arrowIcon.setImageResource(R.drawable.ic_arrow_expand);
                    searchExpanded = false;
                } else {
                    searchInputLayout.setVisibility(View.VISIBLE);
                    arrowIcon.setImageResource(R.drawable.ic_arrow_collapse);
                    searchExpanded = true;
                }
            }
        });

        // Actual Search //
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Search runs only after featured projects are loaded; before that, typed text has
                // no effect.
                if (listings != null && !listings.isEmpty()) {
                    int size = listings.size();
                    filterListings(s.toString());
                }
            }
        });
    }

    /**
     * Case-insensitive substring match on project names over the current listings, which may
     * already be tag-filtered. For example, "park" matches "Green Park Residences", and empty text
     * matches every item. Only the adapter is updated, so deleting the text brings back the whole
     * list.
     */
    private void filterListings(String searchText) {
        // filter according to the searched name
        ArrayList<PojoDevelopmentListing> filteredList = new ArrayList<>();
        for (PojoDevelopmentListing listing : listings) {
            if (listing.getProjectName().toLowerCase().contains(searchText.toLowerCase())) {
                filteredList.add(listing);
            }
        }
        listingAdapter.updateListings(filteredList);
    }

    @Override
    public void onFavouriteClick(ImageView imageView, int position) {
        // Not used for guests
    }

    // For Go To Listing Details Card //
    @Override
    public void onItemClick2(int position) {
        // The position is resolved against the adapter's current list, so it stays correct while a
        // search has narrowed what is shown.
        GuestDevListingDetailsFragment fragment = new GuestDevListingDetailsFragment();
        FragmentManager manager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();

        // Get the clicked item
        PojoDevelopmentListing clickedItem = listingAdapter.getListings().get(position);
        Bundle bundle = new Bundle();
        if (clickedItem != null) {
            bundle.putSerializable("clickedItem", clickedItem);
        }

        fragment.setArguments(bundle);

        manager.beginTransaction().hide(GuestHomeFragment.this).add(R.id.frame_container, fragment).addToBackStack(GuestHomeFragment.TAG).commit();
    }

    // For Go To Entire Category Series Page //
    @Override
    public void onItemClick(int position) {

        // Collects every project whose category name matches the tab label, ignoring letter case;
        // two categories with the same name would therefore be merged. The list is null when
        // originalFullList is null or empty.
        selectedCategory = categories.get(position).getLabel();
        ArrayList<PojoDevelopmentListing> selectedCategoryListing = null;

        // Collect the listings of the selected category
        if (originalFullList != null && !originalFullList.isEmpty()) {
            selectedCategoryListing = new ArrayList<>();
            for (int x = 0; x < originalFullList.size(); x++) {
                if (originalFullList.get(x).getCategoryName().equalsIgnoreCase(selectedCategory)) {
                    selectedCategoryListing.add(originalFullList.get(x));
                }
            }
        }

        GuestCategoryFragment fragment = new GuestCategoryFragment();
        FragmentManager manager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();

        Bundle bundle = new Bundle();
        // The category name travels under this key together with its projects, the tag groups and
        // the full project list.
        bundle.putString("selectedRegionTagName", selectedCategory);

        if (selectedCategoryListing != null && !selectedCategoryListing.isEmpty()) {
            bundle.putSerializable("selectedCategoryListing", selectedCategoryListing);
        }
        if (tagDetails != null && !tagDetails.isEmpty()) {

            bundle.putSerializable("pojoDevelopmentTagDetails", tagDetails);

        }

        // Always sent, even when null or empty.
        bundle.putSerializable("originalFullList", originalFullList);
        fragment.setArguments(bundle);

        manager.beginTransaction().hide(GuestHomeFragment.this).add(R.id.frame_container, fragment).addToBackStack(GuestHomeFragment.TAG).commit();
    }

    @Override
    public void onTagClick(TextView v, int position) {
        // Same flow as onItemClick: collects the tab's projects by category name and opens the
        // category screen.
        selectedCategory = categories.get(position).getLabel();
        ArrayList<PojoDevelopmentListing> selectedCategoryListing = null;

        // Collect the listings of the selected category
        if (originalFullList != null && !originalFullList.isEmpty()) {
            selectedCategoryListing = new ArrayList<>();
            for (int x = 0; x < originalFullList.size(); x++) {
                if (originalFullList.get(x).getCategoryName().equalsIgnoreCase(selectedCategory)) {
                    selectedCategoryListing.add(originalFullList.get(x));
                }
            }
        }

        GuestCategoryFragment fragment = new GuestCategoryFragment();
        FragmentManager manager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();

        Bundle bundle = new Bundle();
        bundle.putString("selectedRegionTagName", selectedCategory);

        if (selectedCategoryListing != null && !selectedCategoryListing.isEmpty()) {

            bundle.putSerializable("selectedCategoryListing", selectedCategoryListing);
        }
        if (tagDetails != null && !tagDetails.isEmpty()) {

            bundle.putSerializable("pojoDevelopmentTagDetails", tagDetails);

        }

        bundle.putSerializable("originalFullList", originalFullList);

        fragment.setArguments(bundle);
        manager.beginTransaction().hide(GuestHomeFragment.this).add(R.id.frame_container, fragment).addToBackStack(GuestHomeFragment.TAG).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the filter screen's OK result sent with request code 105.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 105) {
                // An empty or absent tag list reloads everything, which is the only path that
                // restores listings after an earlier filter.
                selectedFilterTags = (ArrayList<String>) data.getSerializableExtra("selectedFilterTags");

                if (selectedFilterTags != null && !selectedFilterTags.isEmpty()) {
                    if (listings != null && !listings.isEmpty()) {
                        filteredIndexes = new ArrayList<>();

                        // A listing matches only if its labels contain every selected tag,
                        // compared as exact strings. Once a tag is missing, inner stops further
                        // checks and moveToNext stays false. For example, labels [status,
                        // "Freehold", "Pool"] match ["Pool", "Freehold"] but not ["Pool",
                        // "Leasehold"].
                        for (int j = 0; j < listings.size(); j++) {
                            // A listing matches only when it carries every selected tag
                            boolean moveToNext = false;
                            boolean inner = false;
                            for (int k = 0; k < selectedFilterTags.size(); k++) {
                                if (!inner) {
                                    if (listings.get(j).getLabels().contains(selectedFilterTags.get(k))) {
                                        moveToNext = true;
                                    } else {
                                        moveToNext = false;
                                        inner = true;
                                    }
                                }
                            }

                            if (moveToNext)
                                filteredIndexes.add(j);
                        }

                        // Rebuilds the matches in original listing order, since the indexes were
                        // collected in ascending order.
                        if (filteredIndexes != null && !filteredIndexes.isEmpty()) {
                            ArrayList<PojoDevelopmentListing> filteredListing = new ArrayList<>();
                            for (int i = 0; i < listings.size(); i++) {
                                for (int j = 0; j < filteredIndexes.size(); j++) {
                                    if (filteredIndexes.get(j) == i) {
                                        filteredListing.add(listings.get(i));
                                    }
                                }
                            }

                            // When nothing matches, listings and the adapter are left unchanged.
                            // On a match, listings becomes the subset, so later searches and
                            // filters narrow it further.
                            if (!filteredListing.isEmpty()) {
                                listings = new ArrayList<>();
                                listings = filteredListing;
                                listingAdapter = new DevelopmentListingAdapter(getActivity(), listings, TAG, userType);
                                listingRecyclerView.setAdapter(listingAdapter);
                                listingAdapter.setOnItemClickListener(GuestHomeFragment.this);
                            }
                        }
                    }

                } else {
                    // No tags selected: reload all projects
                    loadProjects();
                }
            }
        }

    }

}
