/*
 * Shows the user's wishlist of development projects as a list that can be searched by name, sorted
 * by name or price, and narrowed by tags. The wishlist comes from one of two sources. It is either
 * taken from the caller's arguments, keeping only favourites, or, when a fragmentFrom argument is
 * set, built from a getProject web response parsed on a background thread. Three list fields are
 * shared by all steps: originalFullList holds the current wishlist, categoryListings the part that
 * name search runs over, and backupList the list to rebuild from when tag filters are cleared. The
 * tag filter screen is opened with request code 105, and its chosen tags come back through
 * onActivityResult. Favourite taps change the local database for guests, or send an
 * addProjectBookmark web request for signed-in users.
 */
package com.ixririx.ipjh.guest;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.Object.PojoDevListingAttachments;
import com.ixririx.ipjh.Object.PojoDevelopmentListing;
import com.ixririx.ipjh.Object.PojoDevelopmentTagDetails;
import com.ixririx.ipjh.adapter.CustomSortSpinnerAdapter;
import com.ixririx.ipjh.adapter.DevelopmentListingAdapter;
import com.ixririx.ipjh.helper.DatabaseHelper;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * Acts as the sort spinner's selection listener and the adapter's favourite and row click
 * listener. The spinner position it receives indexes sortSelection, whose order is fixed in
 * onCreate.
 */
public class GuestDevWishlistFragment extends Fragment implements AdapterView.OnItemSelectedListener, DevelopmentListingAdapter.onItemClickListener {

    public static final String TAG = GuestDevWishlistFragment.class.getSimpleName();
    private ImageButton backButton, filterButton;
    private RecyclerView categoryRecyclerView;
    private DevelopmentListingAdapter listingAdapter;
    private TextView resultsCountText;
    private LinearLayout resultsLayout;
    private Spinner sortSpinner;
    private RelativeLayout noResultLayout;
    /**
     * Any fragmentFrom value other than empty or the text "null" makes showListings load the
     * wishlist from the server instead of from the arguments.
     */
    private String fragmentFrom, sortByLabel, sortAlphabeticLabel, sortPriceLabel, sortPriceReverseLabel;
    private ArrayList<String> sortSelection = new ArrayList<>();
    /**
     * After showListings, originalFullList and categoryListings point to the same favourites list,
     * while backupList keeps the list it was built from. A tag filter later points
     * categoryListings at a subset and leaves originalFullList alone.
     */
    private ArrayList<PojoDevelopmentListing> originalFullList, categoryListings, backupList;
    private ArrayList<PojoDevelopmentTagDetails> tagDetailList;
    /**
     * Written by both tasks in doInBackground and read in their onPostExecute, so it always
     * reflects the most recent request.
     */
    private Boolean success;
    /**
     * Throughout the class, a userType that is empty or the text "null" marks a guest, and any
     * other value marks a signed-in user.
     */
    private String errorMessage, userType, token, userId;
    private ArrayList<PojoDevListingAttachments> attachmentList;
    private JSONObject dataObject;
    private ArrayList<String> projectLabels;
    private DatabaseHelper databaseHelper;
    /**
     * Replaced with a new instance at the start of each task's doInBackground, so parameters from
     * one request never carry into the next.
     */
    private RequestParams requestParams = new RequestParams();
    private HashMap<String, Object> responseMap;
    private getProjectTask projectTask;
    private EditText searchInput;
    /**
     * Tags chosen on the filter screen; a project stays in the filtered list only if its labels
     * contain all of them.
     */
    private ArrayList<String> filterTags;
    /**
     * Positions in originalFullList of the projects that passed the last tag filter.
     */
    private ArrayList<Integer> filteredIndexes;
    private SessionManager sessionManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Session details are read once here: token is sent with bookmark requests, userId with
        // getProject, and userType picks the guest or signed-in path.
        sessionManager = new SessionManager(Objects.requireNonNull(getActivity()).getApplicationContext());
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        databaseHelper = new DatabaseHelper(getActivity());
        Bundle bundle = getArguments();
        // Arguments are optional; without them fragmentFrom and originalFullList stay null, and
        // showListings shows the empty state.
        if (bundle != null && !bundle.isEmpty()) {
            fragmentFrom = bundle.getString("fragmentFrom");
            originalFullList = (ArrayList<PojoDevelopmentListing>) bundle.getSerializable("originalFullList");
            tagDetailList = (ArrayList<PojoDevelopmentTagDetails>) bundle.getSerializable("pojoDevelopmentTagDetails");
        }
        sortByLabel = Objects.requireNonNull(getActivity()).getResources().getString(R.string.txt_sort_by);
        sortAlphabeticLabel = getActivity().getResources().getString(R.string.txt_sort_alphabetic);
        sortPriceLabel = getActivity().getResources().getString(R.string.txt_sort_price);
        sortPriceReverseLabel = getActivity().getResources().getString(R.string.txt_sort_price_reverse);
        // The order of these four adds matters: onItemSelected treats position 0 as the
        // placeholder, 1 as name order, 2 as rising price and 3 as falling price.
        sortSelection.add(sortByLabel);
        sortSelection.add(sortAlphabeticLabel);
        sortSelection.add(sortPriceLabel);
        sortSelection.add(sortPriceReverseLabel);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_guest_category, container, false);

        // Views must be found before listeners are attached and before showListings sets the
        // adapter and toggles the result and empty layouts.
        initViews(rootView);
        setListeners();
        showListings();

        return rootView;
    }

    /**
     * Starts a bookmarkProjectTask only when the network is up and the device check passes.
     * Otherwise it closes any loading dialog and shows the matching message, and nothing is sent.
     */
    private void bookmarkProject(String token, String projectId, String bookmark, int position) {
        if (CommonUtilities.isNetworkAvailable(Objects.requireNonNull(getActivity()))) {
            if (CommonUtilities.isDeviceCompatible()) {
                bookmarkProjectTask bookmarkProjectTask = new bookmarkProjectTask(token, projectId, bookmark, position);
                bookmarkProjectTask.execute();
                // Cleared only once the task has been started.
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void filterListings(String filterResults) {
        // Example: the text "sky" keeps "Skyline Residence" because both sides are lowercased.
        // Empty text keeps every item, because contains("") is true for any string.
        ArrayList<PojoDevelopmentListing> filterdNames = new ArrayList<>();
        for (PojoDevelopmentListing pojoDevelopmentListing : categoryListings) {
            if (pojoDevelopmentListing.getProjectName().toLowerCase().contains(filterResults.toLowerCase())) {
                filterdNames.add(pojoDevelopmentListing);
            }
        }
        // Only the adapter's list is replaced. categoryListings, the wishlist or its tag-filtered
        // part, stays unchanged, so clearing the search restores every item of it.
        listingAdapter.updateListings(filterdNames);
    }

    /**
     * Finds the views, sets the toolbar title and filter icon, and links the spinner to
     * sortSelection.
     */
    private void initViews(View view) {
        View toolbar = view.findViewById(R.id.layout_toolbar);
        backButton = toolbar.findViewById(R.id.toolbar_back_btn);
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        resultsLayout = view.findViewById(R.id.ll_has_layout);
        noResultLayout = view.findViewById(R.id.rl_no_result);
        categoryRecyclerView = view.findViewById(R.id.rv_guest_category);
        resultsCountText = view.findViewById(R.id.tv_results_found);
        sortSpinner = view.findViewById(R.id.spin_sort);
        searchInput = view.findViewById(R.id.edt_input_search);
        filterButton = view.findViewById(R.id.toolbar_icon);
        title.setText(Objects.requireNonNull(getActivity()).getResources().getString(R.string.txt_wishlist));
        // The filter icon is shown by default; showListings hides it again when no list was passed
        // in.
        filterButton.setBackgroundResource(R.drawable.ic_toolbar_filter);
        filterButton.setVisibility(View.VISIBLE);
        categoryRecyclerView.setHasFixedSize(true);
        categoryRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        CustomSortSpinnerAdapter sortSpinnerAdapter = new CustomSortSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, sortSelection);
        sortSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(sortSpinnerAdapter);
        // Selecting position 0, the placeholder, returns early in onItemSelected, so the spinner's
        // first selection leaves the list order as it was.
        sortSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Chooses between a server load and the passed-in list. It keeps only favourites, shows them
     * with a result count, and otherwise falls through to the empty layout.
     */
    private void showListings() {
        // A server load shows its result later, in getProjectTask.onPostExecute, not here.
        if (!TextUtils.isEmpty(fragmentFrom) && !fragmentFrom.equalsIgnoreCase("null")) {
            fetchProjects();
        } else {
            if (originalFullList == null || originalFullList.isEmpty()) {
                // The filter icon is hidden when there is nothing to filter. Control then drops to
                // the empty-state lines at the end of this branch.
                filterButton.setVisibility(View.GONE);
            } else {
                // Kept before favourites are picked out, so a later reset in onActivityResult can
                // run this selection again over the full passed-in list.
                backupList = originalFullList;
                if (!TextUtils.isEmpty(userType) && !userType.equalsIgnoreCase("null")) {
                    categoryListings = new ArrayList<>();
                    for (int i = 0; i < originalFullList.size(); i++) {
                        // Signed-in users' favourites are those whose server bookmark flag is "Y",
                        // in any letter case.
                        if (originalFullList.get(i).getFavouriteFlag().equalsIgnoreCase("Y")) {
                            categoryListings.add(originalFullList.get(i));
                        }
                    }
                    if (!categoryListings.isEmpty()) {
                        String resultsFound = String.valueOf(categoryListings.size());
                        // Example: with 3 favourites, the "[count]" placeholder in the string
                        // resource becomes "3".
                        String result =
                                Objects.requireNonNull(getActivity()).getResources().getString(R.string.txt_count_results_found).replace("[count]", resultsFound);
                        resultsCountText.setText(result);
                        // From here originalFullList, categoryListings and the list given to the
                        // adapter are one and the same object.
                        originalFullList = categoryListings;
                        listingAdapter = new DevelopmentListingAdapter(getActivity(), originalFullList, TAG, userType);
                        categoryRecyclerView.setAdapter(listingAdapter);
                        listingAdapter.setOnItemClickListener(this);
                        resultsLayout.setVisibility(View.VISIBLE);
                        noResultLayout.setVisibility(View.GONE);
                        // Returning here skips the empty-state lines below, which run only when no
                        // favourite was found.
                        return;
                    }
                } else {
                    categoryListings = new ArrayList<>();
                    for (int i = 0; i < originalFullList.size(); i++) {
                        // Guests' favourites use the item's local favourite flag instead of the
                        // server bookmark flag.
                        if (originalFullList.get(i).isFavourite()) {
                            categoryListings.add(originalFullList.get(i));
                        }
                    }
                    if (!categoryListings.isEmpty()) {
                        String resultsFound = String.valueOf(categoryListings.size());
                        String result =
                                Objects.requireNonNull(getActivity()).getResources().getString(R.string.txt_count_results_found).replace("[count]", resultsFound);
                        resultsCountText.setText(result);
                        originalFullList = categoryListings;
                        listingAdapter = new DevelopmentListingAdapter(getActivity(), originalFullList, TAG, userType);
                        categoryRecyclerView.setAdapter(listingAdapter);
                        listingAdapter.setOnItemClickListener(this);
                        resultsLayout.setVisibility(View.VISIBLE);
                        noResultLayout.setVisibility(View.GONE);
                        return;
                    }
                }
            }
            // Reached when the passed-in list was missing or empty, or when it held no favourites.
            noResultLayout.setVisibility(View.VISIBLE);
            resultsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same checks as bookmarkProject, but starts the getProject load, and keeps the task in
     * projectTask.
     */
    private void fetchProjects() {
        if (CommonUtilities.isNetworkAvailable(Objects.requireNonNull(getActivity()))) {
            if (CommonUtilities.isDeviceCompatible()) {
                projectTask = new getProjectTask();
                projectTask.execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping the back stack brings back whichever fragment added this one.
                Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStack();
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The whole current text is read on each edit, so deleting characters widens the
                // results again.
                String filterResults = searchInput.getText().toString();
                filterListings(filterResults);
            }
        });

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GuestDevelopmentFilterFragment guestDevelopmentFilterFragment = new GuestDevelopmentFilterFragment();
                Bundle bundle = new Bundle();
                // Tag details are passed only when the caller supplied them; otherwise the filter
                // screen receives an empty bundle.
                if (tagDetailList != null && !tagDetailList.isEmpty()) {
                    bundle.putString("selectedCategory", "");
                    bundle.putSerializable("pojoDevelopmentTagDetails", tagDetailList);
                }
                guestDevelopmentFilterFragment.setArguments(bundle);
                FragmentTransaction fragmentTransaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                // This fragment is hidden rather than replaced, so its list, search text and sort
                // order are still there when the filter screen closes.
                fragmentTransaction.hide(GuestDevWishlistFragment.this);
                // Request code 105 is the value onActivityResult checks before it reads the
                // selected tags.
                guestDevelopmentFilterFragment.setTargetFragment(GuestDevWishlistFragment.this, 105);
                fragmentTransaction.add(R.id.frame_container, guestDevelopmentFilterFragment);
                fragmentTransaction.addToBackStack(TAG);
                fragmentTransaction.commit();
            }
        });
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onFavouriteClick(ImageView favButton, int position) {
        // position indexes the adapter's current list, which may be narrowed by search or
        // reordered by sorting, not originalFullList.
        PojoDevelopmentListing listModel = listingAdapter.getListings().get(position);
        String projectId = listModel.getProjectId();
        String location = listModel.getLocation();
        String projectName = listModel.getProjectName();
        boolean matchedAllIds = listModel.isFavourite();
        String bookmark = listModel.getFavouriteFlag();
        String bookmarkProjId = listModel.getProjectId();
        // Guests keep their wishlist in the local database, signed-in users on the server
        if (TextUtils.isEmpty(userType) || userType.equalsIgnoreCase("null")) {
            // Guest path: the row stays in the list with its flag changed. It leaves the wishlist
            // only when showListings selects favourites again.
            if (matchedAllIds) {
                databaseHelper.removeFavourite(projectId, projectName);
                listingAdapter.getListings().get(position).setFavourite(false);
            } else {
                databaseHelper.addFavourite(projectId, location, projectName);
                listingAdapter.getListings().get(position).setFavourite(true);
            }
            listingAdapter.notifyDataSetChanged();
        } else {
            // Signed-in path: the opposite flag is sent, "N" when the project is bookmarked and
            // "Y" otherwise. The local flag changes only after the server reports success.
            if (!TextUtils.isEmpty(bookmark) && !bookmark.equalsIgnoreCase("null") && bookmark.equalsIgnoreCase("Y")) {
                bookmarkProject(token, bookmarkProjId, "N", position);
            } else {
                bookmarkProject(token, bookmarkProjId, "Y", position);
            }
        }
    }

    @Override
    public void onItemClick2(int position) {
        GuestDevListingDetailsFragment guestDevListingDetailsFragment = new GuestDevListingDetailsFragment();
        FragmentManager fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        PojoDevelopmentListing clickedItem = listingAdapter.getListings().get(position);
        Bundle bundle = new Bundle();
        if (clickedItem != null) {
            bundle.putSerializable("clickedItem", clickedItem);
        }
        guestDevListingDetailsFragment.setArguments(bundle);
        fragmentManager.beginTransaction().hide(this).add(R.id.frame_container, guestDevListingDetailsFragment).addToBackStack(TAG).commit();
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Nothing is sorted before a wishlist has been loaded.
        if (originalFullList != null && !originalFullList.isEmpty()) {
            switch (position) {
                case 1:
                    // Comparator.comparing needs API 24, so older devices use compareByName. Both
                    // orders use case-sensitive String.compareTo, so "Zeta" sorts before "apple",
                    // since capital letters come first.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Collections.sort(listingAdapter.getListings(), Comparator.comparing(PojoDevelopmentListing::getProjectName));
                    } else {
                        Collections.sort(listingAdapter.getListings(), (left, right) -> compareByName(left, right));
                    }
                    break;
                case 2:
                    Collections.sort(listingAdapter.getListings(), new Comparator<PojoDevelopmentListing>() {
                        @Override
                        public int compare(PojoDevelopmentListing pojoDevelopmentListing, PojoDevelopmentListing t1) {
                            // Prices are compared as numbers, so "900" sorts before "1200".
                            // A price that cannot be read as a number sorts after all others.
                            return Double.compare(DevelopmentListingAdapter.parsePrice(pojoDevelopmentListing.getPrice()), DevelopmentListingAdapter.parsePrice(t1.getPrice()));
                        }
                    });
                    break;
                case 3:
                    Collections.sort(listingAdapter.getListings(), new Comparator<PojoDevelopmentListing>() {
                        @Override
                        public int compare(PojoDevelopmentListing pojoDevelopmentListing, PojoDevelopmentListing t1) {
                            // The arguments are swapped relative to case 2, which gives highest
                            // price first.
                            return Double.compare(DevelopmentListingAdapter.parsePrice(t1.getPrice()), DevelopmentListingAdapter.parsePrice(pojoDevelopmentListing.getPrice()));
                        }
                    });
                    break;
                default:
                    // "Sort by" placeholder: leave the list as it is
                    return;
            }
            // Each position may hold a different item after sorting, so every row is redrawn.
            listingAdapter.notifyItemRangeChanged(0, listingAdapter.getListings().size());
        }
    }

    private static int compareByName(PojoDevelopmentListing left, PojoDevelopmentListing right) {
        // Case-sensitive, and throws if either project name is null.
        return left.getProjectName().compareTo(right.getProjectName());
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 105) {
            filterTags = (ArrayList<String>) data.getSerializableExtra("selectedFilterTags");
            // A missing or empty tag list counts as clearing the filter and takes the restore
            // branch at the end.
            if (filterTags != null && !filterTags.isEmpty()) {
                if (originalFullList != null && !originalFullList.isEmpty()) {
                    filteredIndexes = new ArrayList<>();
                    // A project is kept only if it carries every selected tag
                    for (int i = 0; i < originalFullList.size(); i++) {
                        // isItemExist stops checking after the first missing tag. Example: tags
                        // [A, B] and labels [A, C]: A matches and sets true, B misses and sets
                        // false and stops, so the project is left out.
                        boolean isExistProject = false;
                        boolean isItemExist = false;
                        for (int k = 0; k < filterTags.size(); k++) {
                            if (!isItemExist) {
                                // For projects loaded in getProjectTask, the labels hold the
                                // localized status text followed by the tag names, so a status
                                // text can match a filter tag too.
                                if (originalFullList.get(i).getLabels().contains(filterTags.get(k))) {
                                    isExistProject = true;
                                } else {
                                    isExistProject = false;
                                    isItemExist = true;
                                }
                            }
                        }
                        if (isExistProject) {
                            filteredIndexes.add(i);
                        }
                    }
                    if (filteredIndexes != null && !filteredIndexes.isEmpty()) {
                        categoryListings = new ArrayList<>();
                        // Walking originalFullList in order keeps the wishlist order. Each index
                        // appears once in filteredIndexes, so no project is added twice.
                        for (int i = 0; i < originalFullList.size(); i++) {
                            for (int j = 0; j < filteredIndexes.size(); j++) {
                                if (filteredIndexes.get(j) == i) {
                                    categoryListings.add(originalFullList.get(i));
                                }
                            }
                        }
                        if (!categoryListings.isEmpty()) {
                            // The adapter receives the filtered subset, and the field is then
                            // pointed back at the wishlist it held before filtering. A later filter
                            // is therefore applied to the whole wishlist, not to the previous result.
                            ArrayList<PojoDevelopmentListing> wishlist = originalFullList;
                            originalFullList = new ArrayList<>();
                            originalFullList = categoryListings;
                            listingAdapter = new DevelopmentListingAdapter(getActivity(), originalFullList, TAG, userType);
                            categoryRecyclerView.setAdapter(listingAdapter);
                            String resultsFound = String.valueOf(originalFullList.size());
                            String result =
                                    Objects.requireNonNull(getActivity()).getResources().getString(R.string.txt_count_results_found).replace("[count]", resultsFound);
                            resultsCountText.setText(result);
                            listingAdapter.setOnItemClickListener(this);
                            resultsLayout.setVisibility(View.VISIBLE);
                            noResultLayout.setVisibility(View.GONE);
                            originalFullList = wishlist;
                        }
                    } else {
                        // No project carried every selected tag.
                        noResultLayout.setVisibility(View.VISIBLE);
                        resultsLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                // backupList is the list favourites were taken from, so showListings rebuilds the
                // unfiltered wishlist. When fragmentFrom is set it reloads from the server
                // instead.
                originalFullList = backupList;
                showListings();
            }
        }
    }

    /**
     * Loads all projects with getProject off the main thread and keeps only the user's favourites
     * in originalFullList. onPostExecute then shows them. The fields it writes are read on the
     * main thread after doInBackground ends.
     */
    private class getProjectTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog is closed in onPostExecute, or earlier on a failed response or a
            // JSON error.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams = new RequestParams();
            requestParams.put("sAction", "getProject");
            requestParams.put("sApplication", "ANDROID");
            requestParams.put("sProject", "PJH");
            requestParams.put("iCompanyUserId", userId);
            responseMap = webService.invokeProjectService(requestParams);
            // requireNonNull throws if the response map lacks a success or error entry.
            success = Boolean.parseBoolean(Objects.requireNonNull(responseMap.get("success")).toString());
            errorMessage = Objects.requireNonNull(responseMap.get("error")).toString();
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (success) {
                try {
                    String json = Objects.requireNonNull(responseMap.get("data")).toString();
                    dataObject = new JSONObject(json);
                    // Android's optString gives "" for a missing key and the text "null" for a
                    // JSON null, which is why both are checked here and below.
                    String category = dataObject.optString("CATEGORY");
                    if (!TextUtils.isEmpty(category) && !category.equalsIgnoreCase("null")) {
                        JSONArray categoryArray = new JSONArray(category);
                        if (categoryArray.length() > 0) {
                            // categoryListings is only emptied here; onPostExecute points it at
                            // the new list.
                            categoryListings = new ArrayList<>();
                            originalFullList = new ArrayList<>();
                            for (int i = 0; i < categoryArray.length(); i++) {
                                JSONObject categoryObject = categoryArray.getJSONObject(i);
                                String catId = categoryObject.optString("catId");
                                String catName = categoryObject.optString("catName");
                                String project = categoryObject.optString("PROJECT");
                                if (!TextUtils.isEmpty(project) && !project.equalsIgnoreCase("null")) {
                                    JSONArray projectArray = new JSONArray(project);
                                    if (projectArray.length() > 0) {
                                        for (int j = 0; j < projectArray.length(); j++) {
                                            // New lists are made for each project, so one
                                            // project's attachments and labels are never appended
                                            // to lists already passed to an earlier project's
                                            // listing.
                                            attachmentList = new ArrayList<>();
                                            projectLabels = new ArrayList<>();
                                            JSONObject projectObject = projectArray.getJSONObject(j);
                                            String projectId = projectObject.optString("projectId");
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
                                            String attachment = projectObject.optString("ATTACHMENT");
                                            if (!TextUtils.isEmpty(attachment) && !attachment.equalsIgnoreCase("null")) {
                                                JSONArray attachmentArray = new JSONArray(attachment);
                                                if (attachmentArray.length() > 0) {
                                                    for (int atchCount = 0; atchCount < attachmentArray.length(); atchCount++) {
                                                        JSONObject attachmentObject = attachmentArray.getJSONObject(atchCount);
                                                        String attachmentId = attachmentObject.optString("attachmentId");
                                                        String type = attachmentObject.optString("type");
                                                        String attachmentLink = attachmentObject.optString("attachmentLink");
                                                        attachmentList.add(new PojoDevListingAttachments(attachmentId, type, attachmentLink));
                                                    }
                                                }
                                            }
                                            // A status code outside these five leaves an empty
                                            // string, which is still added as the first label.
                                            String projectStatus = "";
                                            switch (status) {
                                                case "N":
                                                    projectStatus = Objects.requireNonNull(getActivity()).getResources().getString(R.string.txt_new_project);
                                                    break;
                                                case "CT":
                                                    projectStatus = getActivity().getResources().getString(R.string.txt_completed);
                                                    break;
                                                case "UC":
                                                    projectStatus = getActivity().getResources().getString(R.string.txt_under_construct);
                                                    break;
                                                case "SO":
                                                    projectStatus = getActivity().getResources().getString(R.string.txt_sold_out);
                                                    break;
                                                case "RM":
                                                    projectStatus = getActivity().getResources().getString(R.string.txt_ready);
                                                    break;
                                            }
                                            projectLabels.add(projectStatus);
                                            String tags = projectObject.optString("TAG");
                                            if (!TextUtils.isEmpty(tags) && !tags.equalsIgnoreCase("null")) {
                                                JSONArray tagArray = new JSONArray(tags);
                                                if (tagArray.length() > 0) {
                                                    for (int k = 0; k < tagArray.length(); k++) {
                                                        JSONObject tagObject = tagArray.getJSONObject(k);
                                                        String tagName = tagObject.optString("tagName");
                                                        projectLabels.add(tagName);
                                                    }
                                                }
                                            }
                                            // Signed-in users rely on the server's userBookmark
                                            // flag; guests rely on the local database having a
                                            // favourite row for this project.
                                            boolean isFavourite = false;
                                            if (!TextUtils.isEmpty(userType) && !userType.equalsIgnoreCase("null")) {
                                                isFavourite = !TextUtils.isEmpty(userBookmark) && !userBookmark.equalsIgnoreCase("null") && userBookmark.equalsIgnoreCase("Y");
                                            } else {
                                                isFavourite = databaseHelper.getFavouriteCount() > 0 && databaseHelper.containsFavourite(projectId, location, projectName);
                                            }
                                            // Only favourites are added, so originalFullList ends
                                            // up holding just the wishlist, grouped in category
                                            // order.
                                            if (!TextUtils.isEmpty(userType) && !userType.equalsIgnoreCase("null")) {
                                                if (!TextUtils.isEmpty(userBookmark) && !userBookmark.equalsIgnoreCase("null") && userBookmark.equalsIgnoreCase("Y")) {
                                                    originalFullList.add(new PojoDevelopmentListing(catId, catName, projectId, projectName, location, address, status, buildingType, currency, price, website, landType, landTitle, landTenture, completionYear, buildUpSize, minRoom, maxRoom, minBathroom, maxBathroom, minParking, maxParking, totalUnit, developer, projectDescription, projectHighlight, feature, userBookmark, markPriceAsRed, landSize, availability, availabilitySpace, attachmentList, projectLabels, isFavourite));
                                                }
                                            } else {
                                                if (isFavourite) {
                                                    // true here always matches isFavourite, because this
                                                    // line runs only when it is true.
                                                    originalFullList.add(new PojoDevelopmentListing(catId, catName, projectId, projectName, location, address, status, buildingType, currency, price, website, landType, landTitle, landTenture, completionYear, buildUpSize, minRoom, maxRoom, minBathroom, maxBathroom, minParking, maxParking, totalUnit, developer, projectDescription, projectHighlight, feature, userBookmark, markPriceAsRed, landSize, availability, availabilitySpace, attachmentList, projectLabels, true));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException jsonException) {
                    // success stays true, so onPostExecute shows the projects parsed before the
                    // bad JSON was reached.
                    CommonUtilities.dismissProgressDialog();
                    jsonException.printStackTrace();
                }
            } else {
                // The empty state for a failed response is shown in onPostExecute.
                CommonUtilities.dismissProgressDialog();
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // If the fragment was detached while loading, the result is dropped, and views and
            // resources are not touched.
            if (isAdded()) {
                CommonUtilities.dismissProgressDialog();
                try {
                    if (success) {
                        if (originalFullList == null || originalFullList.isEmpty()) {
                            noResultLayout.setVisibility(View.VISIBLE);
                            resultsLayout.setVisibility(View.GONE);
                        } else {
                            // backupList, categoryListings and the adapter's list all point to the
                            // same fetched list, just as showListings leaves them.
                            backupList = originalFullList;
                            categoryListings = originalFullList;
                            listingAdapter = new DevelopmentListingAdapter(getActivity(), originalFullList, TAG, userType);
                            categoryRecyclerView.setAdapter(listingAdapter);
                            listingAdapter.setOnItemClickListener(GuestDevWishlistFragment.this);
                        }
                    } else {
                        // Shown for a failed response, and the catch below does the same for any
                        // error while setting the adapter.
                        noResultLayout.setVisibility(View.VISIBLE);
                        resultsLayout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    noResultLayout.setVisibility(View.VISIBLE);
                    resultsLayout.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends one bookmark change for a project and, on success, records the new flag on the row at
     * the saved position.
     */
    private class bookmarkProjectTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        /**
         * These fields shadow the fragment's own token and hold the values for this one request.
         */
        private String token, projectId, bookmark;
        private int position;

        bookmarkProjectTask(String token, String projectId, String bookmark, int position) {
            this.token = token;
            this.projectId = projectId;
            this.bookmark = bookmark;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams = new RequestParams();
            requestParams.put("sAction", "addProjectBookmark");
            requestParams.put("sToken", token);
            requestParams.put("sApplication", "ANDROID");
            requestParams.put("sProject", "PJH");
            requestParams.put("iProjectId", projectId);
            // sBookmark carries the new state, "Y" to add the bookmark and "N" to remove it.
            requestParams.put("sBookmark", bookmark);
            responseMap = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(Objects.requireNonNull(responseMap.get("success")).toString());
            errorMessage = Objects.requireNonNull(responseMap.get("error")).toString();
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (success) {
                Log.d(TAG, "registration Success");
            } else {
                // The failure toast is shown later, in onPostExecute.
                CommonUtilities.dismissProgressDialog();
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (isAdded()) {
                CommonUtilities.dismissProgressDialog();
                try {
                    if (success) {
                        // The list position saved at tap time gets the flag that was just sent,
                        // and the rows are redrawn.
                        if (bookmark.equalsIgnoreCase("Y")) {
                            // position was taken from the adapter's list when the heart was
                            // tapped, so the same list is updated here.
                            listingAdapter.getListings().get(position).setFavouriteFlag("Y");
                            listingAdapter.notifyDataSetChanged();
                        } else {
                            listingAdapter.getListings().get(position).setFavouriteFlag("N");
                            listingAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // The row keeps its old flag, so tapping again sends the same request.
                        Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
