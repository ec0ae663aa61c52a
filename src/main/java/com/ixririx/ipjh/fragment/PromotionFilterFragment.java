/*
 * Lets the user pick promotion categories as checkboxes and hands the choice back to the fragment
 * that opened it. onCreate reads the session token and any previously chosen category ids from the
 * arguments. onCreateView binds the views and starts loadCategories, which runs fetchCategories
 * off the main thread; when the rows arrive, populateCategories builds one checkbox per category
 * behind a "select all" row. The checkbox listeners keep checkedCategoryIds in step with what is
 * ticked, and ignoreAllToggle separates a direct "select all" change from one caused by a single
 * box. Apply encodes the ids and delivers them to the target fragment through onActivityResult,
 * while back and cancel only pop the back stack.
 */
package com.ixririx.ipjh.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import org.apache.commons.lang3.StringUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.entity.ELoyalty.PromotionCategory;
import com.ixririx.ipjh.entity.LoadingProgress;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.NetworkUtils;
import com.ixririx.ipjh.utils.RequestParams;
import com.ixririx.ipjh.utils.Result;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import timber.log.Timber;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;

public class PromotionFilterFragment extends Fragment {

    private static final String logTag = PromotionFilterFragment.class.getSimpleName();

    private SessionManager session;
    private String token = "";
    private boolean allSelected = false;
    /**
     * Raised only while a single box is clearing the select-all box, so the select-all listener
     * knows not to untick every other box in turn.
     */
    private boolean ignoreAllToggle = false;

    private TextView toolbarTitle;

    private ImageButton backButton;

    private LinearLayout categoryContainer;

    private AppCompatButton applyButton;

    private AppCompatButton cancelButton;

    /**
     * Filled by fetchCategories on the io thread, then set to the list onNext receives, which is
     * the same object. populateCategories inserts the select-all entry at index 0, so checkbox i
     * matches categories.get(i).
     */
    private ArrayList<PromotionCategory> categories = new ArrayList<>();
    /**
     * Sized in populateCategories to one box per entry of categories, select-all included; the
     * listeners reach every box by position through this array.
     */
    private CheckBox[] categoryCheckBoxes;

    private LoadingProgress loadingProgress;
    private CompositeDisposable disposables;
    private Result webResult;

    /**
     * Ids currently ticked, in tick order, seeded from the arguments in onCreate. It can hold the
     * select-all id "0000000000" next to real category ids, and that id is sent on apply like any
     * other.
     */
    private ArrayList<String> checkedCategoryIds = new ArrayList<>();

    private String extraText = "";

    /**
     * Must run on the main thread with the fetched list, which it changes by inserting the
     * select-all entry first. For a server list of 3 categories, both the list and
     * categoryCheckBoxes end up with 4 entries and box 0 is select-all.
     */
    private void populateCategories(ArrayList<PromotionCategory> categories) {
        LinearLayout mInnerLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mInnerLayout.setLayoutParams(params);
        mInnerLayout.setOrientation(LinearLayout.VERTICAL);

        PromotionCategory promotionCategory = new PromotionCategory();
        promotionCategory.setCategory(getResources().getString(R.string.txt_select_all));
        // A fixed id lets the select-all row be added to and removed from checkedCategoryIds the
        // same way as a real category.
        promotionCategory.setCategoryId("0000000000");
        categories.add(0, promotionCategory);
        categoryCheckBoxes = new CheckBox[categories.size()];

        for (int i = 0; i < categories.size(); i++) {
            // Inflated without a parent and added to mInnerLayout afterwards, so each row sits in
            // the vertical inner layout in list order.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.single_checkbox_square, null);
            categoryCheckBoxes[i] = view.findViewById(R.id.cb_slot);

            categoryCheckBoxes[i].setText(categories.get(i).getCategory());

            Timber.d("CHECKING %s", categories.get(i).getCategoryId());
            if (!checkedCategoryIds.isEmpty()) {

                for (int j = 0; j < checkedCategoryIds.size(); j++) {
                    if (checkedCategoryIds.get(j).equalsIgnoreCase(categories.get(i).getCategoryId())) {
                        // Ids match regardless of case. The box is ticked before its listener is
                        // attached, so this pre-ticking adds nothing to checkedCategoryIds.
                        categoryCheckBoxes[i].setChecked(true);
                    }

                }
            }

            final int index = i;

            // The listener runs after the box's state has changed, and setChecked only calls it
            // when the state actually flips, so re-ticking an already ticked box adds no duplicate
            // id.
            categoryCheckBoxes[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                    try {
                        if (isChecked) {

                            // Ticking select-all ticks every box; each box that was unticked fires
                            // its own listener and adds its id, and the select-all id is added
                            // after the loop. Example: with boxes 1 and 2 unticked, the list gains
                            // id1, id2, then "0000000000".
                            if (index == 0) {
                                allSelected = true;
                                for (int i = 0; i < categoryCheckBoxes.length; i++) {
                                    categoryCheckBoxes[i].setChecked(true);
                                }
                            }

                            checkedCategoryIds.add(categories.get(index).getCategoryId());
                            Log.d("question %s", categories.get(index).getCategoryId());
                            Log.d("question all", "all " + checkedCategoryIds);

                        } else {

                            // A direct untick of select-all clears every box. Each real box then
                            // runs its single-box branch, where setChecked(false) on the already
                            // unticked box 0 fires nothing, and removes its own id.
                            if (index == 0) {

                                allSelected = false;
                                // ignoreAllToggle is reset by the single-box branch right after it
                                // clears "select all", so a direct uncheck still cascades.
                                if (!ignoreAllToggle) {
                                    for (int i = 0; i < categoryCheckBoxes.length; i++) {
                                        categoryCheckBoxes[i].setChecked(false);
                                    }
                                    ignoreAllToggle = false;
                                }

                            } else {

                                // Unchecking a single category clears "select all" without unchecking the rest
                                ignoreAllToggle = true;
                                // Box 0's listener runs now with ignoreAllToggle set, so it only
                                // drops the select-all id. Example: ids [id1, id2, "0000000000"];
                                // unticking box 2 removes "0000000000" here and id2 below, leaving
                                // [id1] with box 1 still ticked.
                                categoryCheckBoxes[0].setChecked(false);
                                ignoreAllToggle = false;

                            }

                            // ArrayList.remove(Object) drops only the first matching id and leaves
                            // the list unchanged when the id is absent.
                            checkedCategoryIds.remove(categories.get(index).getCategoryId());
                            Log.d("question unchecked %s", categories.get(index).getCategoryId());
                            Log.d("question all 2", "all " + checkedCategoryIds);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        // An index outside categories or the checkbox array is printed and the
                        // selection is left as it was.
                        e.printStackTrace();
                    }
                }
            });
            mInnerLayout.addView(view);
        }
        categoryContainer.addView(mInnerLayout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_promotion_filter, container, false);
        this.initViews(view);
        // The fetch is started before the click listeners are bound. The result arrives
        // asynchronously on the thread from AndroidSchedulers.mainThread(), so both views exist by then.
        this.loadCategories();
        this.bindClickListeners();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Disposing the pending fetch stops onNext from building checkboxes once the views are
        // gone; the dialog is dismissed in case the fetch was still running.
        disposables.clear();
        loadingProgress.dismiss();
        super.onDestroyView();
    }

    private void bindClickListeners() {

        backButton.setOnClickListener(view -> onBackClicked(view));

        cancelButton.setOnClickListener(view -> onCancelClicked(view));

        applyButton.setOnClickListener(view -> onApplyClicked(view));
    }

    private void initViews(View view) {

        toolbarTitle = view.findViewById(R.id.toolbar_title);
        backButton = view.findViewById(R.id.toolbar_back_btn);
        categoryContainer = view.findViewById(R.id.ll_category);
        applyButton = view.findViewById(R.id.btn_apply);
        cancelButton = view.findViewById(R.id.btn_cancel);

        toolbarTitle.setText(getResources().getString(R.string.txt_filter));

        loadingProgress = new LoadingProgress(getActivity());
        disposables = new CompositeDisposable();
    }

    private void loadCategories() {

        // When the connection check fails no request is made and the category container stays
        // empty.
        if (NetworkUtils.checkConnectionAndShowError(getActivity(), true, false)) {
            // fetchCategories runs on the scheduler from Schedulers.io() and results are delivered on
            // AndroidSchedulers.mainThread(). The subscription is kept in disposables.
            disposables.add(createCategoryObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(subscription -> showLoading(subscription))
                    .subscribeWith(createCategoryObserver()));
        }
    }

    private Observable<ArrayList<PromotionCategory>> createCategoryObservable() {
        // fromCallable runs fetchCategories at subscription time on the io thread. A null return
        // reaches onError as a NullPointerException, so a failed server response only dismisses
        // the loader.
        return Observable.fromCallable(() -> fetchCategories());
    }

    private DisposableObserver<ArrayList<PromotionCategory>> createCategoryObserver() {
        return new DisposableObserver<ArrayList<PromotionCategory>>() {
            @Override
            public void onComplete() {
                loadingProgress.dismiss();
            }

            @Override
            public void onError(Throwable e) {
                loadingProgress.dismiss();
            }

            @Override
            public void onNext(ArrayList<PromotionCategory> promotionCategories) {
                // The received list is the one fetchCategories filled; the checkboxes are built
                // from it on the main thread.
                categories = promotionCategories;
                populateCategories(categories);
            }
        };
    }

    private void showLoading(Disposable subscription) {
        loadingProgress.show();
    }

    /**
     * Runs on the io thread. Each parsed row is appended to the categories field and that list is
     * returned. A failed response returns null, and a parsing exception is logged and the rows
     * parsed before it are returned.
     */
    private ArrayList fetchCategories() {
        WebService webService = new WebService();
        RequestParams params = new RequestParams();
        params.putStringParam("sAction", "getPromoCategory");
        params.putStringParam("sToken", token);
        params.putStringParam("sApplication", "ANDROID");

        webResult = webService.sendRequest(params);
        if (webResult.isSuccess()) {
            try {
                JSONArray jaData = webResult.getDataArray();

                for (int i = 0; i < jaData.length(); i++) {
                    categories.add(new PromotionCategory(jaData.getJSONObject(i)));
                }

                return categories;

            } catch (Exception e) {
                CommonUtilities.logException(logTag, e);
            }
        } else {
            return null;
        }

        return categories;
    }

    private void onBackClicked(View view) {

        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void onCancelClicked(View view) {

        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void onApplyClicked(View view) {
        // Example: ticked ids ["12", "15"] join to "12,15", whose UTF-8 bytes encode with NO_WRAP
        // to "MTIsMTU=", with no trailing line break. With nothing ticked both the join and the
        // Base64 text are empty.
        String categoryId = StringUtils.join(checkedCategoryIds, ",");
        byte[] data = new byte[0];
        try {
            data = categoryId.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String base64 = Base64.encodeToString(data, Base64.NO_WRAP);

        Log.d("base : %s", categoryId);
        Log.d("base : %s", base64);

        // The Intent is never started; it only carries two extras into the target's
        // onActivityResult. The listing sends the Base64 text as its category filter and keeps the
        // raw list to pre-tick boxes on the next visit.
        Intent i = new Intent(getActivity(), PromotionFilterFragment.class);
        i.putExtra("checkedCategory", base64);
        i.putExtra("checkedCategoryList", checkedCategoryIds);

        // With no fragment manager or no target fragment, nothing is delivered and this screen
        // stays open.
        if (getFragmentManager() != null && getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(getActivity().getApplicationContext());
        session.requireLogin();

        HashMap<String, String> user = session.getUserDetails();
        // This token is sent with every category request made by fetchCategories.
        token = user.get("token");

        Bundle bundle = getArguments();
        // The listing sets arguments only when it has a non-empty selection to restore; otherwise
        // checkedCategoryIds keeps its empty initial list.
        if (bundle != null) {
            checkedCategoryIds = (ArrayList<String>) bundle.getSerializable(PromotionListingFragment.selectedCategoryKey);

            Log.d(logTag, "bundle: " + bundle);
        }
    }
}
