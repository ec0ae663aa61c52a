/*
 * Shows promotions as a paged list loaded 20 rows at a time, with keyword search, a category
 * filter and pull-to-refresh. loadPromotions is the entry point for every fetch: it can reset the
 * paging state, then runs fetchPromotions off the main thread and hands the rows to an observer.
 * That observer appends them to promotions and switches between the list and the no-data view.
 * Paging rests on lastId, totalLoaded, isLoading and reachedEnd, which the scroll listener checks
 * before requesting the next page. The filter screen's choice returns through onActivityResult,
 * which stores the encoded ids and reloads from the first page.
 */
package com.ixririx.ipjh.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.reactivex.disposables.CompositeDisposable;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.adapter.PromotionAdapter;
import com.ixririx.ipjh.entity.ELoyalty.PromotionList;
import com.ixririx.ipjh.entity.LoadingProgress;
import com.ixririx.ipjh.utils.ClickUtils;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.NetworkUtils;
import com.ixririx.ipjh.utils.RequestParams;
import com.ixririx.ipjh.utils.Result;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import androidx.transition.Slide;

import org.json.JSONArray;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;
import timber.log.Timber;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class PromotionListingFragment extends Fragment {

    public static final String logTag = PromotionListingFragment.class.getSimpleName();

    private TextView toolbarTitle;
    private ImageButton backButton;
    private ImageButton filterButton;

    private LinearLayout rootLayout;

    private EditText searchEditText;

    /**
     * Trimmed text from the search box, sent as sKeyword on every request, later pages and
     * refreshes included, so paging stays inside the current search.
     */
    private String searchKeyword = "";

    private ListView promotionListView;
    private SwipeRefreshLayout dataRefreshLayout;
    private SwipeRefreshLayout noDataRefreshLayout;
    private TextView noDataText;

    private LoadingProgress loadingProgress;
    private PromotionAdapter adapter;

    private String token = "";
    private SessionManager session;

    /**
     * Value sent as iLastId: 0 for the first page, raised by 20 for each page the scroll listener
     * requests. onNext compares it with 0 to tell the first page from later ones.
     */
    private int lastId = 0;
    /**
     * Running count of rows received since the last reset. fetchPromotions adds to it on the io
     * thread, and the scroll listener compares it with the adapter count.
     */
    private int totalLoaded = 0;

    /**
     * True from subscription until onComplete, so repeated scroll events do not start a second
     * page while one is in flight.
     */
    private boolean isLoading = false;
    /**
     * Set when a page comes back empty or fails and cleared only by a reset; while set, the scroll
     * listener requests no more pages.
     */
    private boolean reachedEnd = false;

    /**
     * Last server response, written on the io thread and read by onError for its message.
     */
    private Result webResult;

    /**
     * Accumulates every fetched page. The adapter is given this list at lastId 0.
     */
    private ArrayList<PromotionList> promotions = new ArrayList<>();
    private CompositeDisposable disposables;

    private boolean filterActive = false;
    /**
     * Base64 of the comma-joined category ids from the filter screen, sent as arrCategoryId; an
     * empty string means no category filter.
     */
    private String categoryIds = "";
    /**
     * Bundle key under which openFilter passes the ticked ids; PromotionFilterFragment reads the
     * list back with the same key.
     */
    public static String selectedCategoryKey = "selectedCategory";

    /**
     * Raw ids from the last applied filter, passed back to the filter screen so its boxes open
     * pre-ticked.
     */
    private ArrayList<String> checkedCategories = new ArrayList<>();
    /**
     * Value of the "fragment_from" argument; onBackClicked uses it to decide how to leave this
     * screen.
     */
    private String fromScreen = "";
    private boolean searchActive = false;

    public PromotionListingFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_promotion_listing, container, false);
        this.initViews(view);
        // A full reset, so the first request goes out with lastId 0 and the loader dialog shown.
        this.loadPromotions(true, true, searchActive);
        this.bindListeners();

        return view;
    }

    private void initViews(View view) {

        rootLayout = view.findViewById(R.id.ll_root);
        toolbarTitle = view.findViewById(R.id.toolbar_title);
        backButton = view.findViewById(R.id.toolbar_back_btn);
        filterButton = view.findViewById(R.id.ib_filter);
        searchEditText = view.findViewById(R.id.edt_search_promo);
        promotionListView = view.findViewById(R.id.lv_promotion);
        dataRefreshLayout = view.findViewById(R.id.srl_has_data);
        noDataRefreshLayout = view.findViewById(R.id.srl_no_data);
        noDataText = view.findViewById(R.id.tv_no_data);

        toolbarTitle.setText(getResources().getString(R.string.txt_membership_promotion));

        loadingProgress = new LoadingProgress(getActivity());
        disposables = new CompositeDisposable();
    }

    private Observable<ArrayList<PromotionList>> createPromotionObservable() {
        // fetchPromotions runs at subscription time, so each request reads the lastId, keyword and
        // category filter current at that moment.
        return Observable.fromCallable(() -> fetchPromotions());
    }

    private DisposableObserver<ArrayList<PromotionList>> createPromotionObserver(boolean searchActive) {
        return new DisposableObserver<ArrayList<PromotionList>>() {
            @Override
            public void onComplete() {
                loadingProgress.dismiss();
                // isLoading is cleared only here, after onNext has appended the page, which
                // re-enables paging from the scroll listener.
                isLoading = false;
            }

            @Override
            public void onError(Throwable e) {

                Timber.d("on error: %s", webResult.getMessage());
                // A failure on the first page swaps in the no-data view; a failed later page keeps
                // the rows already shown.
                if (lastId == 0) {
                    noDataRefreshLayout.setVisibility(View.VISIBLE);
                    showNoDataMessage(getResources().getString(R.string.txt_no_promotion_available));
                    dataRefreshLayout.setVisibility(View.GONE);
                }

                loadingProgress.dismiss();
                // Stops further paging after a failure until the next reset clears it.
                reachedEnd = true;

                webResult.isInvalidSession();

            }

            @Override
            public void onNext(ArrayList<PromotionList> promotionLists) {

                Timber.d("count how:%s", promotionLists.size());
                // Rows are appended to the same list the adapter wraps, so notifyDataSetChanged is
                // enough to show later pages.
                promotions.addAll(promotionLists);
                if (promotionLists.isEmpty()) {
                    reachedEnd = true;
                }

                // An empty first page shows the no-data message. A later empty page
                // still refreshes the adapter.
                if (!promotionLists.isEmpty() || lastId != 0) {

                    // A new adapter is built only for the first page, which follows every reset
                    // that clears promotions.
                    if (lastId == 0) {
                        adapter = new PromotionAdapter(getActivity(), promotions);
                        adapter.setFilter(logTag);
                        promotionListView.setAdapter(adapter);
                    }

                    adapter.notifyDataSetChanged();
                    noDataRefreshLayout.setVisibility(View.GONE);
                    dataRefreshLayout.setVisibility(View.VISIBLE);

                } else {
                    // adapter is still null when the very first load returns no rows. After a
                    // later reset it still wraps the cleared list, and refreshing it empties the
                    // old rows.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    noDataRefreshLayout.setVisibility(View.VISIBLE);
                    showNoDataMessage(getResources().getString(R.string.txt_no_promotion_available));
                    dataRefreshLayout.setVisibility(View.GONE);
                }

            }
        };
    }

    /**
     * refreshList resets to the first page and showLoader controls the dialog. If the connection
     * check fails, nothing is fetched and no reset happens.
     */
    private void loadPromotions(boolean refreshList, boolean showLoader, boolean searchActive) {
        if (NetworkUtils.checkConnectionAndShowError(getActivity(), true, false)) {

            if (refreshList) {
                promotions.clear();
                lastId = 0;
                totalLoaded = 0;
                reachedEnd = false;
            }

            // Each subscription is kept in disposables so onDestroyView can cancel it; the fetch
            // runs on Schedulers.io() and the observer on the main thread.
            disposables.add(createPromotionObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(subscription -> onLoadStart(showLoader, subscription))
                    .subscribeWith(createPromotionObserver(searchActive)));
        }
    }

    /**
     * Returns the rows parsed from the response, or null when the server reports
     * failure. A null result reaches the observer's error path.
     */
    private ArrayList fetchPromotions() {
        WebService webService = new WebService();
        RequestParams params = new RequestParams();
        params.putStringParam("sAction", "getPromotionList");
        params.putStringParam("sToken", token);
        params.putStringParam("sApplication", "ANDROID");
        params.putStringParam("sKeyword", searchKeyword);
        params.putStringParam("arrCategoryId", categoryIds);
        // This page size of 20 matches the step added to lastId and the multiple-of-20 test in the
        // scroll listener; all three change together.
        params.putIntParam("iLimit", 20);
        params.putIntParam("iLastId", lastId);

        webResult = webService.sendRequest(params);
        ArrayList<PromotionList> fetched = new ArrayList<>();
        if (webResult.isSuccess()) {
            try {
                JSONArray jaData = webResult.getDataArray();
                // The whole array is counted before parsing. If a row then throws, the rows parsed
                // so far are returned while totalLoaded already includes the rest.
                totalLoaded = totalLoaded + jaData.length();

                Timber.d("FACILITY JA : %s", jaData);
                Timber.d("FACILITY JA : %s", totalLoaded);

                for (int i = 0; i < jaData.length(); i++) {
                    PromotionList promotions = new PromotionList(jaData.getJSONObject(i));
                    fetched.add(promotions);
                }
            } catch (Exception e) {
                CommonUtilities.logException(logTag, e);
            }
        } else {
            return null;
        }

        return fetched;
    }

    @Override
    public void onDestroyView() {
        // Disposing the pending fetch keeps onNext and onError away from views that no longer
        // exist. isLoading is reset because onComplete will not run for a disposed fetch.
        disposables.clear();
        isLoading = false;
        loadingProgress.dismiss();
        super.onDestroyView();
    }

    /**
     * Runs from doOnSubscribe once the fetch is subscribed; every caller in this class passes
     * showLoader as true.
     */
    private void onLoadStart(boolean showLoader, Disposable subscription) {
        if (showLoader) {
            loadingProgress.show();
        }
        isLoading = true;

    }

    private void onBackClicked(View view) {

        // When opened from NotificationDialogActivity, the activity's own back handling runs
        // instead of popping this fragment.
        if (!TextUtils.isEmpty(fromScreen) && fromScreen.equals("NotificationDialogActivity"))
            getActivity().onBackPressed();
        else
            getActivity().getSupportFragmentManager().popBackStack();
    }

    private boolean onSearchAction(TextView view, int actionID, KeyEvent event) {

        if (actionID == EditorInfo.IME_ACTION_SEARCH) {
            // A blank box becomes an empty keyword for this and all later requests.
            searchKeyword = searchEditText.getText().toString().trim();

            if (TextUtils.isEmpty(searchKeyword))
                searchKeyword = "";

            searchActive = true;
            // Paging is reset here directly, so loadPromotions is called without its own reset
            // step.
            promotions.clear();
            lastId = 0;
            totalLoaded = 0;
            reachedEnd = false;
            loadPromotions(false, true, searchActive);
            CommonUtilities.hideKeyboard(getActivity(), view);
            // Returning true consumes the search action; any other editor action returns false and
            // gets the default handling.
            return true;
        }
        return false;
    }

    private void openFilter(View view) {

        PromotionFilterFragment fragment = new PromotionFilterFragment();
        fragment.setEnterTransition(new Slide(Gravity.END));
        fragment.setAllowEnterTransitionOverlap(false);
        // Request code 105 is matched in onActivityResult to pick up the filter result.
        fragment.setTargetFragment(PromotionListingFragment.this, 105);

        // Arguments are set only when a filter is in effect; otherwise the filter screen finds no
        // arguments and opens with nothing ticked.
        if (!checkedCategories.isEmpty()) {
            Bundle args = new Bundle();
            args.putSerializable(selectedCategoryKey, checkedCategories);
            fragment.setArguments(args);
        }

        // add rather than replace keeps this fragment and its loaded rows alive under the filter,
        // so the result reaches it and popping returns to the same list.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.frame_container, fragment)
                .addToBackStack(logTag)
                .commit();
    }

    private void onRefreshPromotions() {
        // loadPromotions only starts an asynchronous fetch, so the swipe spinner is cleared at
        // once and the loader dialog shows progress instead. The layout is then locked for 500 ms
        // against repeated pulls.
        dataRefreshLayout.setRefreshing(true);
        loadPromotions(true, true, searchActive);
        dataRefreshLayout.setRefreshing(false);
        disableRefreshTemporarily(dataRefreshLayout);
    }

    private void onRefreshNoData() {
        noDataRefreshLayout.setRefreshing(true);
        loadPromotions(true, true, searchActive);
        noDataRefreshLayout.setRefreshing(false);
        disableRefreshTemporarily(dataRefreshLayout);
    }

    private void onPromotionClicked(AdapterView<?> adapterView, View view, int position, long id) {

        // The row is read first; a tap that ClickUtils.isFastClick(500) flags as fast is then
        // dropped.
        PromotionList promotionList = adapter.getItem(position);

        if (ClickUtils.isFastClick(500)) {
            return;
        }

        PromotionDetailsFragment fragment = new PromotionDetailsFragment();
        fragment.setEnterTransition(new Slide(Gravity.END));
        fragment.setAllowEnterTransitionOverlap(false);
        Bundle args = new Bundle();
        // The details screen receives only the row's promo id.
        args.putString("promoId", promotionList.getPromoId());

        fragment.setArguments(args);

        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.frame_container, fragment)
                .addToBackStack(logTag)
                .commit();

    }

    private void showNoDataMessage(String message) {
        noDataText.setText(message);
    }

    /**
     * Static so either refresh layout can use it. The layout is disabled now and re-enabled in
     * onFinish of a CountDownTimer whose single 500 ms interval ends the wait; the timer needs a
     * thread with a Looper, such as the main thread.
     */
    public static void disableRefreshTemporarily(final SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setEnabled(false);
        new CountDownTimer(500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                swipeRefreshLayout.setEnabled(true);
            }
        }.start();
    }


    private void bindListeners() {

        CommonUtilities.attachHideKeyboardOnTouch(getActivity(), rootLayout);

        backButton.setOnClickListener(view -> onBackClicked(view));

        searchEditText.setOnEditorActionListener((view, actionID, event) -> onSearchAction(view, actionID, event));

        filterButton.setOnClickListener(view -> openFilter(view));

        dataRefreshLayout.setOnRefreshListener(() -> onRefreshPromotions());

        noDataRefreshLayout.setOnRefreshListener(() -> onRefreshNoData());

        promotionListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Request the next page of 20 once the end of a full page is visible
                if (totalLoaded >= totalItemCount) {
                    // A list that fits on screen never pages, because the last row is visible
                    // without scrolling.
                    if (totalItemCount > visibleItemCount) {
                        if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                            if (totalItemCount % 20 == 0) {

                                // onScroll fires many times while the bottom is visible; isLoading
                                // blocks a second request for the same page, and reachedEnd blocks
                                // paging after an empty or failed page.
                                if (isLoading || reachedEnd) {

                                    return;

                                } else {
                                    lastId = lastId + 20;

                                    loadPromotions(false, true, searchActive);
                                }
                            }
                        }
                    }
                }

            }
        });

        promotionListView.setOnItemClickListener((adapterView, view, position, id) -> onPromotionClicked(adapterView, view, position, id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(getActivity().getApplicationContext());
        session.requireLogin();

        HashMap<String, String> user = session.getUserDetails();
        // This token is sent with every promotion request.
        token = user.get("token");

        Bundle bundle = getArguments();

        if (bundle != null) {
            // Null when the argument is absent; onBackClicked tests it with TextUtils.isEmpty,
            // which accepts null.
            fromScreen = bundle.getString("fragment_from");

            Log.d(logTag, "bundle: " + bundle);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 105 is the request code openFilter gives the filter screen; any other result is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 105) {
            categoryIds = data.getStringExtra("checkedCategory");
            checkedCategories = (ArrayList<String>) data.getSerializableExtra("checkedCategoryList");

            Log.d(logTag, "CHECKING BASE64 " + categoryIds);

            // An empty selection clears the category filter, so requests go out with an empty
            // arrCategoryId.
            if (checkedCategories.size() == 0)
                categoryIds = "";

            // A full reset reloads from the first page with the new filter and the current
            // keyword.
            loadPromotions(true, true, searchActive);
        }
    }
}
