/*
 * Shows the signed-in user's membership card number, cardholder name and phone. onCreateView first
 * binds the views, which also creates the loading dialog and the CompositeDisposable. Only then
 * does loadMembership use those, after which the click listeners are attached. The request runs on
 * an RxJava io thread through fetchMembershipInfo, and the loading dialog shows on subscribe. On
 * the main thread a result is stored and displayed, while an error shows a pending-membership
 * dialog whose OK leaves the screen, and onDestroyView disposes the subscription and closes the
 * loading dialog.
 */
package com.ixririx.ipjh.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.entity.ELoyalty.MembershipInfo;
import com.ixririx.ipjh.entity.LoadingProgress;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CustomWidget.CustomDialog.SimpleAppDialog;
import com.ixririx.ipjh.utils.NetworkUtils;
import com.ixririx.ipjh.utils.RequestParams;
import com.ixririx.ipjh.utils.Result;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.HashMap;

public class MembershipFragment extends Fragment {

    public static final String TAG = MembershipFragment.class.getSimpleName();

    /**
     * Holds the membership subscription; disposing it in onDestroyView stops results from reaching
     * views that are gone.
     */
    private CompositeDisposable disposables;

    private String token = "";
    private String userId = "";
    private String username = "";
    private String userType = "";
    private String condoId;
    private String companyId;

    private LinearLayout contentLayout;
    private TextView titleView;
    private ImageButton backButton;

    private TextView cardNumberMainView;
    private TextView cardholderNameMainView;
    private TextView cardNumberView;
    private TextView cardholderNameView;
    private TextView phoneNumberView;
    private AppCompatButton showMoreButton;

    private SessionManager sessionManager;
    /**
     * Last response from fetchMembershipInfo, written on the io thread.
     */
    private Result response;
    private LoadingProgress loadingProgress;
    private AccountSettingManager accountSettingManager;

    private MembershipInfo membershipInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();

        // Get user data from session
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        username = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());

        Bundle bundle = getArguments();
        if (bundle != null) {
            Log.d(TAG, "bundle: " + bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_membership, container, false);

        bindViews(view);
        loadMembership();
        setupListeners();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Disposing first keeps the observer from touching the views or the dialog once they are
        // released.
        disposables.dispose();
        loadingProgress.dismiss();
        super.onDestroyView();
    }

    private void bindViews(View view) {
        titleView = view.findViewById(R.id.toolbar_title);
        contentLayout = view.findViewById(R.id.ll_content);
        backButton = view.findViewById(R.id.toolbar_back_btn);
        cardNumberMainView = view.findViewById(R.id.tv_card_number_main);
        cardholderNameMainView = view.findViewById(R.id.tv_cardholder_name_main);
        cardNumberView = view.findViewById(R.id.tv_card_number);
        cardholderNameView = view.findViewById(R.id.tv_cardholder_name);
        phoneNumberView = view.findViewById(R.id.tv_phone_number);
        showMoreButton = view.findViewById(R.id.btn_show_more);

        titleView.setText(getResources().getString(R.string.txt_membership_card));

        // Created here, so bindViews must run before loadMembership and onDestroyView, which both
        // use these objects.
        loadingProgress = new LoadingProgress(getActivity());
        disposables = new CompositeDisposable();
    }

    private void loadMembership() {
        // With no connection the helper shows its own error and no request is made.
        if (!NetworkUtils.checkConnectionAndShowError(getActivity(), true, false)) {
            return;
        }
        // subscribeOn runs fetchMembershipInfo on an io thread, observeOn delivers onNext, onError
        // and onComplete on the main thread, and doOnSubscribe shows the loading dialog once
        // subscribed.
        disposables.add(
                createMembershipObservable()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(this::showLoading)
                        .subscribeWith(createMembershipObserver())
        );
    }

    private Observable<MembershipInfo> createMembershipObservable() {
        // fromCallable emits the single returned value and completes. In RxJava 2 a null return,
        // which fetchMembershipInfo gives for a failed response, is delivered as an error, as is
        // any exception thrown by the call.
        return Observable.fromCallable(() -> {
            return fetchMembershipInfo();
        });
    }

    private DisposableObserver<MembershipInfo> createMembershipObserver() {
        return new DisposableObserver<MembershipInfo>() {
            @Override
            public void onNext(MembershipInfo membershipInfo) {
                MembershipFragment.this.membershipInfo = membershipInfo;
                displayMembership(membershipInfo);
            }

            @Override
            public void onError(Throwable error) {
                // Any error, including a failed response, dismisses the loading dialog and shows
                // the pending-membership message in place of the card.
                loadingProgress.dismiss();

                SimpleAppDialog dialog = new SimpleAppDialog(getActivity());
                dialog.setTitle(getResources().getString(R.string.txt_membership_pending));
                dialog.setIconResource(R.drawable.icon_alert);
                dialog.setMessage(getResources().getString(R.string.txt_processing_membership_account));
                dialog.setOkButton(getResources().getString(R.string.txt_action_ok), v -> onOkClicked(dialog, v));
                dialog.show();
            }

            private void onOkClicked(SimpleAppDialog dialog, View v) {
                // OK leaves this screen by popping the back stack and then closes the dialog.
                getActivity().getSupportFragmentManager().popBackStack();
                dialog.dismiss();
            }

            @Override
            public void onComplete() {
                // Loading is dismissed on completion, after onNext has already shown the card.
                loadingProgress.dismiss();
            }
        };
    }

    private void showLoading(Disposable subscription) {
        loadingProgress.show();
    }

    /**
     * Runs on the io thread. It sends getMembershipInfo with the session token and the ANDROID
     * application value, and builds a MembershipInfo from the response's data object only when the
     * response reports success.
     */
    private MembershipInfo fetchMembershipInfo() {
        WebService webService = new WebService();
        RequestParams params = new RequestParams();
        params.put("sAction", "getMembershipInfo");
        params.put("sToken", token);
        params.put("sApplication", "ANDROID");
        response = webService.sendRequest(params);

        if (response.isSuccess()) {
            return new MembershipInfo(response.getDataObject());
        }

        return null;
    }

    private void setupListeners() {
        backButton.setOnClickListener(this::onBackClicked);
        showMoreButton.setOnClickListener(this::onShowMoreClicked);
    }

    private void onBackClicked(View view) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void onShowMoreClicked(View view) {
        PromotionListingFragment fragment = new PromotionListingFragment();

        // This fragment is hidden rather than replaced, and the transaction goes on the back stack
        // under TAG, so Back removes the promotion list and shows this fragment again with its
        // views kept.
        getActivity().getSupportFragmentManager().beginTransaction().hide(this)
                .add(R.id.frame_container, fragment)
                .addToBackStack(TAG)
                .commit();
    }

    private void displayMembership(MembershipInfo item) {
        // The content becomes visible only once card data arrives; an empty number or name leaves
        // those views as they were, while an empty phone falls back to "-".
        contentLayout.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(item.getCardNo())) {
            StringBuilder sb = new StringBuilder(item.getCardNo());
            // Group the card number in blocks of four digits
            for (int i = 4; i < sb.length(); i += 5) {
                sb.insert(i, ' ');
            }

            String formattedCardNumber = sb.toString();
            cardNumberView.setText(formattedCardNumber);
            cardNumberMainView.setText(formattedCardNumber);
        }

        if (!TextUtils.isEmpty(item.getName())) {
            cardholderNameView.setText(item.getName());
            cardholderNameMainView.setText(item.getName());
        }

        if (!TextUtils.isEmpty(item.getMobile())) {
            phoneNumberView.setText(item.getMobile());
        } else {
            phoneNumberView.setText("-");
        }
    }
}
