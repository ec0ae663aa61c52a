/*
 * Shows the development listings of one category, passed in through the fragment arguments, in a
 * RecyclerView with a result count, a name search box, a sort spinner and toolbar buttons for
 * back, wishlist and tag filter. onCreate reads the arguments and sort labels; onCreateView then
 * finds the views, wires the listeners and fills the list, in that order because each step uses
 * fields the step before sets. Three lists are kept in step: the full list, a tag-filtered subset
 * and the adapter's list. Sorting reorders the full list and the other two follow it, the tag
 * filter result comes back through onActivityResult with request code 105, and searching narrows
 * the tag-filtered subset. Row taps open a details screen, and favourite taps either toggle a
 * local database entry when no user type is stored or flip a flag on the listing.
 */
package com.ixririx.ipjh.guest;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.Object.PojoDevelopmentListing;
import com.ixririx.ipjh.Object.PojoDevelopmentTagDetails;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.adapter.CustomSortSpinnerAdapter;
import com.ixririx.ipjh.adapter.DevelopmentListingAdapter;
import com.ixririx.ipjh.helper.DatabaseHelper;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

/**
 * Serves as the adapter's listener for row and favourite clicks and as the sort spinner's
 * selection listener.
 */
public class GuestCategoryFragment extends Fragment implements DevelopmentListingAdapter.onItemClickListener,
        AdapterView.OnItemSelectedListener {

    /**
     * Used as the back stack entry name for each screen opened from here, and passed to the
     * adapter.
     */
    public static final String TAG = GuestCategoryFragment.class.getSimpleName();
    private ImageButton toolbarButton, favouriteButton, filterButton;
    /**
     * userType comes from the session once in onCreate. An empty value or the text "null" selects
     * the local database path in onFavouriteClick.
     */
    private String categoryName, sortByLabel, sortAlphabeticLabel,
            sortPriceLabel, sortPriceReverseLabel, userType;
    /**
     * categoryListings is the category's full list and is sorted in place. backupList points to
     * the same list object, so it sees the same order, and categoryListings is reset to it after a
     * tag filter. tagFilteredListings holds the last tag filter result, or the full list, and is
     * what the search box searches. originalFullList is only passed on to the wishlist screen.
     */
    private ArrayList<PojoDevelopmentListing> categoryListings, backupList, originalFullList, tagFilteredListings;
    private ArrayList<PojoDevelopmentTagDetails> tagDetails;
    private TextView txtResultsFound, toolbarTitleTextView;
    private RecyclerView recyclerView;
    private LinearLayout llHasLayout;
    private RelativeLayout rlNoResult;
    private DevelopmentListingAdapter developmentListingAdapter;
    private SessionManager sessionManager;
    private DatabaseHelper databaseHelper;
    private ArrayList<String> filterTagSelected;
    /**
     * Positions in categoryListings of the listings that passed the last tag filter.
     */
    private ArrayList<Integer> selectedFilterIndex;
    private Spinner sortSpinner;
    /**
     * Four labels are added in onCreate. A label's index is the spinner position handled in
     * onItemSelected, and index 0 is the unsorted prompt.
     */
    private ArrayList<String> sortStringList = new ArrayList<>();
    private EditText searchInput;

    public GuestCategoryFragment() {
        // Required empty public constructor
    }

    /**
     * Matches a case-insensitive substring of the project name. An empty filter text matches every
     * listing, so clearing the box shows the whole tag-filtered list again. The adapter instance
     * is kept and only its list is replaced.
     */
    private void filterListings(String filterText) {
        ArrayList<PojoDevelopmentListing> filteredList = new ArrayList<>();

        // Filtering reads tagFilteredListings, so the search box narrows the result of the tag
        // filter further.
        for (PojoDevelopmentListing listing : tagFilteredListings) {
            if (listing.getProjectName().toLowerCase().contains(filterText.toLowerCase())) {
                filteredList.add(listing);
            }
        }
        developmentListingAdapter.updateListings(filteredList);
    }

    /**
     * Must run before setUpListeners and showListings, because both use the views found here.
     */
    private void initViews(View view){

        View toolbar = view.findViewById(R.id.layout_toolbar);
        toolbarButton = toolbar.findViewById(R.id.toolbar_back_btn);
        toolbarTitleTextView = toolbar.findViewById(R.id.toolbar_title);
        llHasLayout = view.findViewById(R.id.ll_has_layout);
        rlNoResult = view.findViewById(R.id.rl_no_result);
        recyclerView = view.findViewById(R.id.rv_guest_category);
        txtResultsFound = view.findViewById(R.id.tv_results_found);
        sortSpinner = view.findViewById(R.id.spin_sort);
        searchInput = view.findViewById(R.id.edt_input_search);

        toolbarTitleTextView.setText(categoryName);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        favouriteButton = view.findViewById(R.id.toolbar_icon_start);
        filterButton = view.findViewById(R.id.toolbar_icon);
        favouriteButton.setBackgroundResource(R.drawable.ic_guest_wishlist);
        filterButton.setBackgroundResource(R.drawable.ic_filter);
        favouriteButton.setVisibility(View.VISIBLE);
        filterButton.setVisibility(View.VISIBLE);

        // The spinner is given sortStringList as onCreate built it. A selection at position 0
        // leaves the list unchanged.
        ArrayAdapter sortStringAdapter =
                new CustomSortSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, sortStringList);
        sortStringAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(sortStringAdapter);
        sortSpinner.setOnItemSelectedListener(this);
    }

    /**
     * For a non-empty list, backupList and tagFilteredListings are pointed at categoryListings
     * itself rather than at copies. A new adapter is then built and the list layout shown. For a
     * null or empty list, the no-result layout is shown and the filter button is hidden.
     */
    private void showListings(){
        if (categoryListings != null && !categoryListings.isEmpty()) {
            backupList = categoryListings;
            tagFilteredListings = categoryListings;
            String countString = String.valueOf(categoryListings.size());
            // Example: with 12 listings, the "[count]" placeholder in the string becomes "12".
            String txtCountResultsFound = getActivity().getResources().getString(R.string.txt_count_results_found)
                    .replace("[count]", countString);
            developmentListingAdapter = new DevelopmentListingAdapter(getActivity(), categoryListings, TAG, userType);
            txtResultsFound.setText(txtCountResultsFound);
            recyclerView.setAdapter(developmentListingAdapter);
            developmentListingAdapter.setOnItemClickListener(this);
            llHasLayout.setVisibility(View.VISIBLE);
            rlNoResult.setVisibility(View.GONE);
        } else {
            rlNoResult.setVisibility(View.VISIBLE);
            llHasLayout.setVisibility(View.GONE);
            filterButton.setVisibility(View.GONE);
        }
    }

    /**
     * Uses case-sensitive String.compareTo order, so "Zeta" sorts before "alpha". It is the
     * pre-Android N fallback in onItemSelected, so both branches give the same order.
     */
    private static int compareByName(PojoDevelopmentListing a, PojoDevelopmentListing b){
        return a.getProjectName().compareTo(b.getProjectName());
    }

    private void setUpListeners(){
        toolbarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the back stack and returns to the screen that added this one.
                Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStack();
            }
        });

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GuestDevelopmentFilterFragment guestDevelopmentFilterFragment = new GuestDevelopmentFilterFragment();
                Bundle bundle = new Bundle();
                // Tag details are passed only when there are listings; otherwise the bundle stays
                // empty. selectedCategory is always an empty string here.
                if (categoryListings != null && !categoryListings.isEmpty()) {
                    bundle.putString("selectedCategory", "");
                    bundle.putSerializable("pojoDevelopmentTagDetails", tagDetails);
                }
                guestDevelopmentFilterFragment.setArguments(bundle);
                FragmentManager fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(GuestCategoryFragment.this);
                // Request code 105 matches the check in onActivityResult, which reads the chosen
                // tags back through this target fragment.
                guestDevelopmentFilterFragment.setTargetFragment(GuestCategoryFragment.this, 105);
                fragmentTransaction.replace(R.id.frame_container, guestDevelopmentFilterFragment);
                fragmentTransaction.addToBackStack(TAG).commit();
            }
        });

        favouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new GuestDevWishlistFragment();
                FragmentManager fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
                Bundle bundle = new Bundle();
                // The wishlist gets originalFullList as it was passed into this fragment, not the
                // category's list.
                bundle.putSerializable("originalFullList", originalFullList);
                fragment.setArguments(bundle);
                fragmentManager.beginTransaction().remove(GuestCategoryFragment.this).
                        replace(R.id.frame_container,fragment).addToBackStack(TAG).commit();
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }
            @Override
            public void afterTextChanged(Editable s) {
                // Filter the RecyclerView based on the input text
                if (categoryListings != null && !categoryListings.isEmpty()) {
                    // Runs only when listings exist. That also keeps filterListings from reading
                    // tagFilteredListings before showListings has set it.
                    filterListings(s.toString());
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(Objects.requireNonNull(getActivity()).getApplicationContext());
        userType = sessionManager.getUserDetails().get("usertype");

        databaseHelper = new DatabaseHelper(getActivity());
        Bundle bundle = getArguments();
        // Arguments are optional. With none, categoryListings stays null and the screen shows the
        // no-result layout.
        if (bundle != null && !bundle.isEmpty()) {
            categoryName = bundle.getString("selectedRegionTagName");
            categoryListings = (ArrayList<PojoDevelopmentListing>) bundle.getSerializable("selectedCategoryListing");
            tagDetails = (ArrayList<PojoDevelopmentTagDetails>) bundle.getSerializable("pojoDevelopmentTagDetails");
            originalFullList = (ArrayList<PojoDevelopmentListing>) bundle.getSerializable("originalFullList");
        }

        databaseHelper = new DatabaseHelper(getActivity());

        sortByLabel = getActivity().getResources().getString(R.string.txt_sort_by);
        sortAlphabeticLabel = getActivity().getResources().getString(R.string.txt_sort_alphabetic);
        sortPriceLabel = getActivity().getResources().getString(R.string.txt_sort_price);
        sortPriceReverseLabel = getActivity().getResources().getString(R.string.txt_sort_price_reverse);

        // The order matters: positions 1 to 3 are the cases in onItemSelected.
        sortStringList.add(sortByLabel);
        sortStringList.add(sortAlphabeticLabel);
        sortStringList.add(sortPriceLabel);
        sortStringList.add(sortPriceReverseLabel);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guest_category, container, false);

        initViews(view);
        setUpListeners();
        showListings();

        return view;
    }

    @Override
    public void onFavouriteClick(ImageView view, int position) {
        // position indexes the adapter's current list, which can be a search or tag subset. The
        // listing is therefore taken from that list, not from categoryListings.
        PojoDevelopmentListing pojoDevelopmentListing = developmentListingAdapter.getListings().get(position);
        String id = pojoDevelopmentListing.getProjectId();
        String image = pojoDevelopmentListing.getLocation();
        String name = pojoDevelopmentListing.getProjectName();
        boolean isFavourite = pojoDevelopmentListing.isFavourite();
        String favouriteFlag = pojoDevelopmentListing.getFavouriteFlag();
        // With no stored user type, the favourite is stored in the local database, keyed by id and
        // name, and the listing's isFavourite is flipped to match.
        if (TextUtils.isEmpty(userType) || userType.equalsIgnoreCase("null")) {
            if (isFavourite) {
                databaseHelper.removeFavourite(id, name);
                developmentListingAdapter.getListings().get(position).setFavourite(false);
            } else {
                databaseHelper.addFavourite(id, image, name);
                developmentListingAdapter.getListings().get(position).setFavourite(true);
            }
        } else {
            // With a user type, only the listing's flag changes: an empty, "null" or "Y" flag
            // becomes "N", and any other value becomes "Y". No database call is made on this path.
            if (TextUtils.isEmpty(favouriteFlag) || favouriteFlag.equalsIgnoreCase("null") || favouriteFlag.equalsIgnoreCase("Y")) {
                developmentListingAdapter.getListings().get(position).setFavouriteFlag("N");
            } else {
                developmentListingAdapter.getListings().get(position).setFavouriteFlag("Y");
            }
        }

        // Rebinds all rows so the favourite icon shows the new state.
        developmentListingAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick2(int position) {
        GuestDevListingDetailsFragment guestDevListingDetailsFragment = new GuestDevListingDetailsFragment();
        FragmentManager fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        // A null item leaves the bundle empty.
        PojoDevelopmentListing clickedItem = developmentListingAdapter.getListings().get(position);
        Bundle bundle = new Bundle();
        if (clickedItem != null) {
            bundle.putSerializable("clickedItem", clickedItem);
        }
        guestDevListingDetailsFragment.setArguments(bundle);
        fragmentManager.beginTransaction().remove(GuestCategoryFragment.this).
                replace(R.id.frame_container,guestDevListingDetailsFragment).addToBackStack(TAG).commit();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

        // Position 0 and any position above 3 return before the reordering below. A null or empty
        // list skips sorting entirely.
        if (categoryListings != null && !categoryListings.isEmpty()) {
            switch (position){
                default:
                    return;
                case 1:
                    // Both branches sort by project name with String.compareTo.
                    // Comparator.comparing needs API 24.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        Collections.sort(categoryListings,Comparator.comparing(PojoDevelopmentListing::getProjectName));
                    else {
                        Collections.sort(categoryListings, (a,b)->compareByName(a,b));
                    }
                    break;
                case 2:
                    Collections.sort(categoryListings,new Comparator<PojoDevelopmentListing>() {
                        @Override
                        public int compare(PojoDevelopmentListing o1, PojoDevelopmentListing o2) {
                            // getPrice is parsed as a number here. A price that cannot be read
                            // as a number sorts after all others.
                            return Double.compare(DevelopmentListingAdapter.parsePrice(o1.getPrice()), DevelopmentListingAdapter.parsePrice(o2.getPrice()));
                        }
                    });
                    break;
                case 3:
                    // Uses the same price parse as case 2 with the arguments swapped, which puts
                    // the highest price first.
                    Collections.sort(categoryListings,new Comparator<PojoDevelopmentListing>() {
                        @Override
                        public int compare(PojoDevelopmentListing o1, PojoDevelopmentListing o2) {
                            return Double.compare(DevelopmentListingAdapter.parsePrice(o2.getPrice()), DevelopmentListingAdapter.parsePrice(o1.getPrice()));
                        }
                    });
                    break;
            }

            // The full list is sorted in place. The tag-filtered list and the adapter's list are
            // subsets of it, so they are reordered to follow the full list's new order.
            Comparator<PojoDevelopmentListing> byFullListOrder = (a, b) ->
                    Integer.compare(categoryListings.indexOf(a), categoryListings.indexOf(b));
            // indexOf uses equals and scans the full list, so each comparison costs a linear
            // search. Example: the full list sorted to [C, A, B] and a subset [A, C] give indexes
            // 1 and 0, so the subset becomes [C, A]. When tagFilteredListings is the full list
            // object itself, this sort leaves its order unchanged.
            Collections.sort(tagFilteredListings, byFullListOrder);
            Collections.sort(developmentListingAdapter.getListings(), byFullListOrder);
            // Rebinds every row so the new order shows without replacing the adapter.
            developmentListingAdapter.notifyItemRangeChanged(0, developmentListingAdapter.getItemCount());
        }
    }

    /**
     * No action is taken when the selection is cleared.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the filter screen's result is handled here, matching the request code set in
        // setUpListeners.
        if (resultCode == Activity.RESULT_OK && requestCode == 105){
            filterTagSelected = (ArrayList<String>) data.getSerializableExtra("selectedFilterTags");
            if (filterTagSelected != null && !filterTagSelected.isEmpty()) {
                if (categoryListings != null && !categoryListings.isEmpty()) {
                    selectedFilterIndex = new ArrayList<>();
                    for (int i = 0; i < categoryListings.size(); i++) {
                        // A listing passes only if its labels contain every selected tag. Trace
                        // with tags [A, B]: finding A sets the match to true. B is missing, so the
                        // match becomes false and isAlreadyCheck stops further checks, and the
                        // listing is dropped.
                        boolean isContainTagMatch = false;
                        boolean isAlreadyCheck = false;
                        for (int j = 0; j < filterTagSelected.size(); j++) {
                            if (!isAlreadyCheck) {
                                if (categoryListings.get(i).getLabels().contains(filterTagSelected.get(j))) {
                                    isContainTagMatch = true;

                                } else {
                                    isAlreadyCheck = true;
                                    isContainTagMatch = false;
                                }
                            }
                        }
                        if (isContainTagMatch) {
                            selectedFilterIndex.add(i);
                        }
                    }
                    if (selectedFilterIndex != null && !selectedFilterIndex.isEmpty()) {
                        ArrayList<PojoDevelopmentListing> matchedCategoryListing = new ArrayList<>();
                        // Walks categoryListings in order, so matched listings keep the current
                        // sort order.
                        for (int i = 0; i < categoryListings.size(); i++) {
                            for (int j = 0; j< selectedFilterIndex.size(); j++) {
                                if (selectedFilterIndex.get(j) == i) {
                                    matchedCategoryListing.add(categoryListings.get(i));
                                }
                            }
                        }

                        if (!matchedCategoryListing.isEmpty()) {
                            // categoryListings points at the matched list only long enough to
                            // build the adapter and the count. It is reset to backupList at the
                            // end, so sorting and later filters still work on the full list.
                            categoryListings = new ArrayList<>();
                            categoryListings = matchedCategoryListing;
                            tagFilteredListings = matchedCategoryListing;
                            developmentListingAdapter = new DevelopmentListingAdapter(getActivity(), categoryListings, TAG, userType);
                            recyclerView.setAdapter(developmentListingAdapter);
                            String countString = String.valueOf(categoryListings.size());
                            String txtCountResultsFound = getActivity().getResources().getString(R.string.txt_count_results_found)
                                    .replace("[count]", countString);
                            txtResultsFound.setText(txtCountResultsFound);
                            developmentListingAdapter.setOnItemClickListener(this);
                            llHasLayout.setVisibility(View.VISIBLE);
                            rlNoResult.setVisibility(View.GONE);
                            categoryListings = backupList;
                        }
                    } else {
                        // When nothing matches, the no-result layout shows while the filter button
                        // stays visible, and tagFilteredListings keeps its previous value.
                        rlNoResult.setVisibility(View.VISIBLE);
                        llHasLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                // An empty or missing tag selection restores the full list. backupList is the same
                // object that sorting reorders, so the current sort order is kept.
                categoryListings = backupList;
                showListings();
            }
        }
    }
}
