/*
 * Shows one promotion for the logged-in user, fetches the user's membership data, and handles
 * redeeming the promotion. onCreate reads the session token and the promoId argument. onCreateView
 * binds the views and starts two background requests, one for the promotion detail and one for the
 * membership info; both drive the same LoadingProgress. The detail result fills the screen,
 * including a timed photo slideshow and the redeem button state. Redeeming is a third request
 * whose success opens a fullscreen code dialog; closing that dialog reloads the detail.
 * onDestroyView stops the slideshow timer and disposes all pending requests.
 */
package com.ixririx.ipjh.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import com.google.android.material.tabs.TabLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.adapter.PromotionPhotosAdapter;
import com.ixririx.ipjh.entity.Attachment;
import com.ixririx.ipjh.entity.ELoyalty.LastRedemption;
import com.ixririx.ipjh.entity.ELoyalty.MembershipInfo;
import com.ixririx.ipjh.entity.ELoyalty.PromotionDetail;
import com.ixririx.ipjh.entity.LoadingProgress;
import com.ixririx.ipjh.utils.ClickUtils;
import com.ixririx.ipjh.utils.CustomWidget.CustomDialog.AppDialog;
import com.ixririx.ipjh.utils.CustomWidget.CustomDialog.SimpleAppDialog;
import com.ixririx.ipjh.utils.DateUtils;
import com.ixririx.ipjh.utils.NetworkUtils;
import com.ixririx.ipjh.utils.RequestParams;
import com.ixririx.ipjh.utils.Result;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;
import com.bumptech.glide.Glide;

public class PromotionDetailsFragment extends androidx.fragment.app.Fragment {
    private static final String TAG = PromotionDetailsFragment.class.getSimpleName();

    private TextView toolbarTitle;
    private ImageButton toolbarBackButton;
    private ImageButton toolbarIcon;
    private LinearLayout mainContentLayout;
    private ViewPager photosPager;
    private TabLayout photosTabLayout;
    private ImageView defaultPhoto;
    private TextView titleText;
    private TextView dateText;
    private TextView descriptionText;
    private TextView detailsText;
    private TextView termsTitleText;
    private TextView termsDetailsText;
    private ConstraintLayout companyDetailsLayout;
    private LinearLayout companyDetailsContainer;
    private ImageView companyLogo;
    private TextView companyNameText;
    private TextView companyAddressText;
    private TextView companyContactText;
    private TextView vendorWebsiteText;
    private TextView vendorWebsiteLinkText;
    private TextView picText;
    private LinearLayout bottomLayout;
    private AppCompatButton redeemButton;
    private TextView remainingRedemptionText;
    private LinearLayout lastRedemptionLayout;
    private TextView lastRedeemText;
    private TextView lastRedeemDateText;
    private ImageView moreButton;

    /**
     * Session token read in onCreate and sent as sToken with every request.
     */
    private String token = "";
    /**
     * Promotion id from the fragment arguments, sent as iPromoId; it stays null when no arguments
     * were given.
     */
    private String promoId;

    private SessionManager sessionManager;
    private LoadingProgress loadingProgress;
    private CompositeDisposable disposables;
    /**
     * The three Result fields are written on the io thread inside the fetch methods and read later
     * on the main thread, as redeemResult is in the redemption observer's onError.
     */
    private Result membershipResult;
    private Result detailResult;
    private Result redeemResult;

    /**
     * Set by bindPromotionDetail; the click handlers read it and assume a detail has already been
     * bound.
     */
    private PromotionDetail promotionDetail;
    private PromotionPhotosAdapter photosAdapter;
    /**
     * Stays null until the membership request succeeds; the redeem success path and the two reopen
     * handlers do nothing without it.
     */
    private MembershipInfo membershipInfo;
    /**
     * Last successful redemption response, kept for building the fullscreen dialog of a
     * non-STANDARD code.
     */
    private LastRedemption lastRedemption;

    // Timer
    Timer photoTimer;
    /**
     * Index of the next slideshow page; it is not reset when the slideshow restarts, so a restart
     * continues from where the old timer stopped.
     */
    int photoIndex = 0;
    final long slideshowInitialDelay = 500;
    final long slideshowPeriod = 3000;

    /**
     * Becomes true once a redemption dialog closes and is not set back, so every later
     * startPhotoSlideshow call reuses photoUrls.
     */
    private boolean refreshPending = false;
    /**
     * Photo list handed to PromotionPhotosAdapter; it is filled only while refreshPending is
     * false.
     */
    private ArrayList<Attachment> photoUrls = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_promotion_details, container, false);

        // bindViews must run first because it creates the disposables container and
        // LoadingProgress that both load methods use; the two requests then run at the same time.
        bindViews(rootView);
        setClickListeners();
        loadPromotionDetail();
        loadMembershipInfo();

        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // requireLogin runs before the user details are read; the token is then taken from the
        // "token" entry of the returned map.
        sessionManager.requireLogin();
        HashMap<String, String> getToken = sessionManager.getUserDetails();
        token = getToken.get("token");
        if (getArguments() != null) {
            promoId = getArguments().getString("promoId");

            Log.d(TAG, "check bundle " + promoId);
        }
    }

    /**
     * Looks up every view from the inflated layout, sets the toolbar title and the map icon, and
     * creates the per-view helpers.
     */
    private void bindViews(View view) {
        toolbarTitle = view.findViewById(R.id.toolbar_title);
        toolbarBackButton = view.findViewById(R.id.toolbar_back_btn);
        toolbarIcon = view.findViewById(R.id.toolbar_icon);
        mainContentLayout = view.findViewById(R.id.ll_main_content);
        photosPager = view.findViewById(R.id.vp_promotion_photos);
        photosTabLayout = view.findViewById(R.id.tab_layout);
        defaultPhoto = view.findViewById(R.id.iv_default_photo);
        titleText = view.findViewById(R.id.tv_title);
        dateText = view.findViewById(R.id.tv_date);
        descriptionText = view.findViewById(R.id.tv_description);
        detailsText = view.findViewById(R.id.tv_details);
        termsTitleText = view.findViewById(R.id.tv_terms_conditions_title);
        termsDetailsText = view.findViewById(R.id.tv_terms_conditions_details);
        companyDetailsLayout = view.findViewById(R.id.cl_company_details);
        companyDetailsContainer = view.findViewById(R.id.ll_company_details);
        companyLogo = view.findViewById(R.id.iv_company_logo);
        companyNameText = view.findViewById(R.id.tv_company_name);
        companyAddressText = view.findViewById(R.id.tv_company_address);
        companyContactText = view.findViewById(R.id.tv_company_contact);
        picText = view.findViewById(R.id.tv_pic);
        vendorWebsiteText = view.findViewById(R.id.tv_vendor_website);
        vendorWebsiteLinkText = view.findViewById(R.id.tv_vendor_website_link);
        bottomLayout = view.findViewById(R.id.ll_bottom);
        redeemButton = view.findViewById(R.id.btn_redeem);
        remainingRedemptionText = view.findViewById(R.id.tv_remaining_redemption);
        lastRedemptionLayout = view.findViewById(R.id.ll_last_redemption);
        lastRedeemText = view.findViewById(R.id.tv_last_redeem);
        lastRedeemDateText = view.findViewById(R.id.tv_last_redeem_date);
        moreButton = view.findViewById(R.id.iv_more);

        toolbarTitle.setText(getResources().getString(R.string.txt_promotion));
        toolbarIcon.setBackground(getResources().getDrawable(R.drawable.icn_map_location));
        toolbarIcon.setVisibility(View.VISIBLE);

        loadingProgress = new LoadingProgress(getActivity());

        // One CompositeDisposable holds all three request types, so disposing it in onDestroyView
        // cancels every request still running.
        disposables = new CompositeDisposable();
    }

    /**
     * Starts only when NetworkUtils reports a connection. The fetch runs on Schedulers.io and the
     * result is delivered on the main thread; the loader shows at subscription time.
     */
    private void loadMembershipInfo() {
        if (NetworkUtils.checkConnectionAndShowError(getActivity(), true, false)) {
            disposables.add(membershipInfoSource()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> showLoadingForMembership(disposable))
                    .subscribeWith(membershipInfoObserver())
            );
        }
    }

    private Observable<MembershipInfo> membershipInfoSource() {
        // When the fetch returns null, RxJava 2's fromCallable signals an error rather than
        // emitting an item, so a failed request ends in onError rather than onNext.
        return Observable.fromCallable(() -> fetchMembershipInfo());
    }

    /**
     * Only stores the membership info; nothing on screen is updated here. Completion and error
     * both dismiss the shared loader.
     */
    private DisposableObserver<MembershipInfo> membershipInfoObserver() {
        return new DisposableObserver<MembershipInfo>() {
            @Override
            public void onComplete() {
                loadingProgress.dismiss();
            }

            @Override
            public void onError(Throwable e) {
                loadingProgress.dismiss();
            }

            @Override
            public void onNext(MembershipInfo info) {
                membershipInfo = info;
            }
        };
    }

    /**
     * The Disposable argument is not used; the method only shows the shared loader.
     */
    private void showLoadingForMembership(Disposable disposable) {
        loadingProgress.show();
    }

    /**
     * Blocking call on the io thread. It returns null when Result.isSuccess is false, which routes
     * the outcome to the observer's onError.
     */
    private MembershipInfo fetchMembershipInfo() {
        WebService webService = new WebService();

        RequestParams requestParams = new RequestParams();
        requestParams.put("sAction", "getMembershipInfo");
        requestParams.put("sToken", token);
        requestParams.put("sApplication", "ANDROID");
        membershipResult = webService.sendRequest(requestParams);
        if (membershipResult.isSuccess()) {
            return new MembershipInfo(membershipResult.getData());
        }
        return null;
    }

    /**
     * Same threading and connection check as loadMembershipInfo. onDialogClosed also calls it
     * after a redemption, which leads to a second bind on the same views.
     */
    private void loadPromotionDetail() {
        if (NetworkUtils.checkConnectionAndShowError(getActivity(), true, false)) {
            disposables.add(promotionDetailSource()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> showLoadingForDetail(disposable))
                    .subscribeWith(promotionDetailObserver())
            );
        }
    }

    private Observable<PromotionDetail> promotionDetailSource() {
        return Observable.fromCallable(() -> fetchPromotionDetail());
    }

    private DisposableObserver<PromotionDetail> promotionDetailObserver() {
        return new DisposableObserver<PromotionDetail>() {
            @Override
            public void onComplete() {
                loadingProgress.dismiss();
            }

            @Override
            public void onError(Throwable e) {
                loadingProgress.dismiss();
            }

            @Override
            public void onNext(PromotionDetail detail) {
                // Binding happens on the main thread because of observeOn, which also makes the
                // Handler created in startPhotoSlideshow post to the main looper.
                bindPromotionDetail(detail);
            }
        };
    }

    private void showLoadingForDetail(Disposable disposable) {
        loadingProgress.show();
    }

    /**
     * Same request shape as the membership fetch, plus iPromoId. A failed response yields null and
     * therefore onError, which only dismisses the loader.
     */
    private PromotionDetail fetchPromotionDetail() {
        WebService webService = new WebService();

        RequestParams requestParams = new RequestParams();
        requestParams.put("sAction", "getPromotionDetail");
        requestParams.put("sToken", token);
        requestParams.put("sApplication", "ANDROID");
        requestParams.put("iPromoId", promoId);

        detailResult = webService.sendRequest(requestParams);
        if (detailResult.isSuccess()) {
            return new PromotionDetail(detailResult.getData());
        }
        return null;
    }

    /**
     * Wraps redeemPromotion so its null-on-failure result turns into onError, where the server
     * message is examined.
     */
    private Observable<LastRedemption> redemptionSource() {
        return Observable.fromCallable(() -> redeemPromotion());
    }

    /**
     * Success shows the redeemed code; failure maps three known server messages to dialogs. Both
     * branches dismiss the loader first.
     */
    private DisposableObserver<LastRedemption> redemptionObserver() {
        return new DisposableObserver<LastRedemption>() {
            @Override
            public void onComplete() {
                loadingProgress.dismiss();
            }

            @Override
            public void onError(Throwable e) {
                loadingProgress.dismiss();
                // redeemResult was set by redeemPromotion before it returned null, so its message
                // carries the server's reason. Only the three listed messages, compared ignoring
                // case, produce a dialog; any other error only dismisses the loader.
                if (redeemResult.getMessage().equalsIgnoreCase("FULLY_REDEEMED")) {
                    SimpleAppDialog dialog = new SimpleAppDialog(getActivity());
                    dialog.setIconResource(R.drawable.icn_error);
                    dialog.setTitle(getResources().getString(R.string.txt_fully_redeemed));
                    dialog.setMessage(getResources().getString(R.string.txt_promotion_fully_redeemed));
                    dialog.show();
                } else if (redeemResult.getMessage().equalsIgnoreCase("USER_REDEMPTION_EXCEEDED")) {
                    SimpleAppDialog dialog = new SimpleAppDialog(getActivity());
                    dialog.setIconResource(R.drawable.icn_error);
                    dialog.setTitle(getResources().getString(R.string.txt_redeemed));
                    dialog.setMessage(getResources().getString(R.string.txt_reached_maximum_redemption));
                    dialog.show();
                } else if (redeemResult.getMessage().equalsIgnoreCase("NO_MEMBERSHIP")) {
                    SimpleAppDialog dialog = new SimpleAppDialog(getActivity());
                    dialog.setIconResource(R.drawable.icon_alert);
                    dialog.setTitle(getResources().getString(R.string.txt_membership_pending));
                    dialog.setMessage(getResources().getString(R.string.txt_processing_membership_account));
                    // Only this dialog gets an explicit OK button, wired to dismissDialog.
                    dialog.setOkButton(getResources().getString(R.string.txt_action_ok), v -> dismissDialog(dialog, v));
                    dialog.show();
                }
            }

            @Override
            public void onNext(LastRedemption redemption) {
                lastRedemption = redemption;

                // Without loaded membership info no dialog opens, even though the redemption
                // succeeded and lastRedemption was stored.
                if (null != membershipInfo) {
                    RedeemFullscreenDialog dialog;
                    String username = membershipInfo.getName();
                    String cardNo = membershipInfo.getCardNo();
                    String qrCode;
                    String redeemedDatetime;

                    // For a STANDARD code the dialog shows the promotion's fixed code and the
                    // device's current time. Any other code type uses the code and time returned
                    // by the redemption.
                    if (promotionDetail.getCodeType().equalsIgnoreCase("STANDARD")) {
                        qrCode = promotionDetail.getStandardCode();
                        redeemedDatetime = DateUtils.formatNow("dd MMM yyyy hh:mm aa");
                    } else {
                        qrCode = lastRedemption.getRedeemCode();
                        redeemedDatetime = lastRedemption.getRedeemTime();
                    }
                    dialog = RedeemFullscreenDialog.newInstance(qrCode, username, cardNo, redeemedDatetime);
                    // The dialog is shown before the close listener is attached; closing it
                    // triggers onDialogClosed and so reloads the detail.
                    dialog.show(getFragmentManager(), RedeemFullscreenDialog.TAG);
                    dialog.setCloseListener(dialog1 -> onDialogClosed(dialog1));
                }
            }
        };
    }

    /**
     * Sends the redeemPromotion action for promoId on the io thread. On success the response data
     * becomes a LastRedemption; otherwise it returns null.
     */
    private LastRedemption redeemPromotion() {
        WebService webService = new WebService();

        RequestParams requestParams = new RequestParams();
        requestParams.put("sAction", "redeemPromotion");
        requestParams.put("sToken", token);
        requestParams.put("sApplication", "ANDROID");
        requestParams.put("iPromoId", promoId);

        // Stored in the field so onError can read the message after this method returned null.
        redeemResult = webService.sendRequest(requestParams);
        if (redeemResult.isSuccess()) {
            return new LastRedemption(redeemResult.getData());
        }
        return null;
    }

    private void showLoadingForRedeem(Disposable disposable) {
        loadingProgress.show();
    }

    /**
     * Fills every section from the detail. Empty title, description, details and terms leave the
     * previous text in place, which matters on the reload after a redemption.
     */
    private void bindPromotionDetail(PromotionDetail promotionDetail) {
        mainContentLayout.setVisibility(View.VISIBLE);

        // Stores the detail in the field so the click handlers and startPhotoSlideshow can read
        // it.
        this.promotionDetail = promotionDetail;
        if (!TextUtils.isEmpty(promotionDetail.getTitle())) {
            titleText.setText(this.promotionDetail.getTitle());
        }
        String fromDate = "";
        String toDate = "";
        if (!TextUtils.isEmpty(this.promotionDetail.getStartDate())) {
            fromDate = DateUtils.convertDateFormat("yyyy-MM-dd",
                    "dd MMMM yyyy", this.promotionDetail.getStartDate());
        }
        if (!TextUtils.isEmpty(this.promotionDetail.getEndDate())) {
            toDate = DateUtils.convertDateFormat("yyyy-MM-dd",
                    "dd MMMM yyyy", this.promotionDetail.getEndDate());
        }

        // Each date is converted from yyyy-MM-dd to dd MMMM yyyy. An empty date leaves its side
        // blank, so a missing end date shows the start date followed by " - ".
        dateText.setText(fromDate + " - " + toDate);
        // Runs before the text sections are filled and restarts the slideshow timer on each bind.
        startPhotoSlideshow();
        if (!TextUtils.isEmpty(this.promotionDetail.getDescription())) {
            descriptionText.setText(this.promotionDetail.getDescription());
        }
        if (!TextUtils.isEmpty(this.promotionDetail.getDetails())) {
            detailsText.setText(this.promotionDetail.getDetails());
        }
        termsTitleText.setText(getResources().getString(R.string.txt_terms_and_conditions));
        if (!TextUtils.isEmpty(this.promotionDetail.getTerm())) {
            termsDetailsText.setText(this.promotionDetail.getTerm());
        }

        // A missing company hides the whole company block. Otherwise the logo loads through Glide
        // with a crossfade and a placeholder.
        if (null != this.promotionDetail.getCompany()) {
            companyDetailsLayout.setVisibility(View.VISIBLE);
            Glide.with(getActivity()).load(this.promotionDetail.getCompany().getLogo())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .placeholder(R.drawable.icn_default_news)
                    .into(companyLogo);
            companyNameText.setText(this.promotionDetail.getCompany().getName());
            String address1 = this.promotionDetail.getCompany().getAddress();
            String address2 = this.promotionDetail.getCompany().getPostCode();
            String address3 = this.promotionDetail.getCompany().getState();
            String address4 = this.promotionDetail.getCompany().getCountry();
            // The address resource is a template; each bracketed placeholder is replaced by the
            // matching company field.
            String fullCompanyAddress = getResources().getString(R.string.txt_company_address_promotion)
                    .replace("[company_address]", address1)
                    .replace("[company_postcode]", address2)
                    .replace("[company_state]", address3)
                    .replace("[company_country]", address4);
            companyAddressText.setText(fullCompanyAddress);
            picText.setText(this.promotionDetail.getCompany().getPicName());
            companyContactText.setText(this.promotionDetail.getCompany().getContactNo());

            // Linkify turns phone-number matches into tel: links, and LinkMovementMethod makes
            // those links tappable inside the TextView.
            if (!TextUtils.isEmpty(this.promotionDetail.getCompany().getContactNo())) {
                Linkify.addLinks(companyContactText,
                        Patterns.PHONE,
                        "tel:",
                        Linkify.sPhoneNumberMatchFilter,
                        Linkify.sPhoneNumberTransformFilter);
                companyContactText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } else {
            companyDetailsLayout.setVisibility(View.GONE);
        }
        // With no website only the label is hidden here; the link view's visibility is set only in
        // the non-empty branch.
        if (!TextUtils.isEmpty(this.promotionDetail.getWebsite())) {
            vendorWebsiteText.setText(getResources().getString(R.string.txt_vendor_website));
            vendorWebsiteLinkText.setText(this.promotionDetail.getWebsite());
            vendorWebsiteLinkText.setVisibility(View.VISIBLE);
        } else {
            vendorWebsiteText.setVisibility(View.GONE);
        }
        // UNIQUE promotions show a remaining count and are blocked when none are left. Any other
        // code type is limited to one redemption per calendar day.
        if (this.promotionDetail.getCodeType().equalsIgnoreCase("UNIQUE")) {
            // The check compares strings, so only the exact text "0" counts as none left. For
            // example, "0" gives a disabled button and "5" gives an enabled Redeem button.
            if (this.promotionDetail.getRemainingRedemption().equalsIgnoreCase("0")) {
                // The count goes into the [redeem_amount] placeholder and is parsed with
                // Html.fromHtml. A zero is shown in red bold; other counts are shown in bold only.
                String remainingStr = "<font color=#FF0000><b>" + this.promotionDetail.getRemainingRedemption() + "</font></b>";
                String txtRemainingRedeemAmount = getResources().getString(R.string.txt_remaining_redeem_amount);
                remainingRedemptionText.setText(Html.fromHtml(txtRemainingRedeemAmount.replace("[redeem_amount]", remainingStr)));

                redeemButton.setEnabled(false);
                redeemButton.setBackground(getResources().getDrawable(R.drawable.home_button_selected));
                // When the user's own last redemption exists, the label reads Redeemed; otherwise
                // the promotion is treated as fully redeemed by everyone.
                if (null != this.promotionDetail.getLastRedemption()) {
                    redeemButton.setText(getResources().getString(R.string.txt_redeemed));
                } else {
                    redeemButton.setText(getResources().getString(R.string.txt_fully_redeemed));
                }
            } else {
                String remainingStr = "<b>" + this.promotionDetail.getRemainingRedemption() + "</b>";
                String txtRemainingRedeemAmount = getResources().getString(R.string.txt_remaining_redeem_amount);
                remainingRedemptionText.setText(Html.fromHtml(txtRemainingRedeemAmount.replace("[redeem_amount]", remainingStr)));

                redeemButton.setEnabled(true);
                redeemButton.setBackground(getResources().getDrawable(R.drawable.home_button_blue));
                redeemButton.setText(getResources().getString(R.string.txt_redeem));
            }
            remainingRedemptionText.setVisibility(View.VISIBLE);
        } else {
            remainingRedemptionText.setVisibility(View.GONE);
            // Starts as false so the enabled Redeem state below is applied unless today's
            // redemption is found.
            boolean isRedeemed = false;
            if (null != this.promotionDetail.getLastRedemption()) {
                String currentDate = DateUtils.formatNow("yyyy-MM-dd");
                // Both sides become yyyy-MM-dd strings: today from the device clock, and the last
                // redemption with its time part dropped. A redemption made earlier in the day
                // therefore disables the button until the date changes.
                String dbOriDate = DateUtils.convertDateFormat("yyyy-MM-dd HH:mm:ss",
                        "yyyy-MM-dd", this.promotionDetail.getLastRedemption().getRedeemTime());

                if (dbOriDate.equalsIgnoreCase(currentDate)) {
                    redeemButton.setEnabled(false);
                    redeemButton.setBackground(getResources().getDrawable(R.drawable.home_button_selected));
                    redeemButton.setText(getResources().getString(R.string.txt_redeemed));
                    isRedeemed = true;
                }
            }

            if (!isRedeemed) {
                redeemButton.setEnabled(true);
                redeemButton.setBackground(getResources().getDrawable(R.drawable.home_button_blue));
                redeemButton.setText(getResources().getString(R.string.txt_redeem));
            }
        }

        // Any last redemption, whatever the code type, shows an underlined "redeemed at" time in
        // dd MMM yyyy hh:mm aa form; tapping it reopens the code dialog.
        if (null != this.promotionDetail.getLastRedemption()) {
            String dateStr = "<u>" + DateUtils.convertDateFormat("yyyy-MM-dd HH:mm:ss",
                    "dd MMM yyyy hh:mm aa",
                    this.promotionDetail.getLastRedemption().getRedeemTime()) + "</u>";
            lastRedeemText.setText(getResources().getString(R.string.txt_redeemed_at));
            lastRedemptionLayout.setVisibility(View.VISIBLE);
            lastRedeemDateText.setText(Html.fromHtml(dateStr));
        } else {
            lastRedemptionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the six clickable views. The handlers for the map, website, redeem and more views read
     * promotionDetail, so they expect the detail to have been bound before a tap.
     */
    private void setClickListeners() {
        toolbarBackButton.setOnClickListener(v -> onBackClick(v));
        toolbarIcon.setOnClickListener(v -> openMap(v));
        vendorWebsiteLinkText.setOnClickListener(v -> openWebsite(v));
        redeemButton.setOnClickListener(v -> onRedeemClick(v));
        lastRedeemDateText.setOnClickListener(v -> onRedeemedDateClick(v));
        moreButton.setOnClickListener(v -> onMoreClick(v));
    }

    private void onBackClick(View v) {
        // Goes back by popping the host activity's fragment back stack.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void openMap(View v) {
        // ClickUtils.isFastClick with 500 ignores rapid repeat taps. A company with a non-empty
        // name is also required.
        if (!ClickUtils.isFastClick(500) && null != promotionDetail.getCompany()
                && !TextUtils.isEmpty(promotionDetail.getCompany().getName())) {
            String address1 = this.promotionDetail.getCompany().getAddress();
            String address2 = this.promotionDetail.getCompany().getPostCode();
            String address3 = this.promotionDetail.getCompany().getState();
            String address4 = this.promotionDetail.getCompany().getCountry();
            // The four address parts are joined with single spaces into the map query and opened
            // through ACTION_VIEW.
            String address = address1 + " " + address2 + " " + address3 + " " + address4;
            String url = "http://maps.google.com/maps?q=" + address;
            Intent intent;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }

    private void openWebsite(View v) {
        if (!ClickUtils.isFastClick(500)) {
            String link;
            if (promotionDetail.getWebsite().startsWith("https://") || promotionDetail.getWebsite().startsWith("http://")) {
                link = promotionDetail.getWebsite();
            } else {
                link = "http://" + promotionDetail.getWebsite();
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            startActivity(intent);
        }
    }

    private void onRedeemClick(View v) {
        // A positive day difference from the start date is treated as the promotion not having
        // started yet, and only an error dialog is shown. Zero or a negative value goes to the
        // confirmation dialog.
        long daysDiff = DateUtils.getDaysDifference("yyyy-MM-dd", promotionDetail.getStartDate());

        if (daysDiff > 0) {
            SimpleAppDialog dialog = new SimpleAppDialog(getActivity());
            dialog.setIconResource(R.drawable.icn_error);
            dialog.setMessage(getResources().getString(R.string.txt_promotion_not_start_yet));
            dialog.show();
        } else {
            AppDialog dialog = new AppDialog(getActivity());
            dialog.setIconResource(R.drawable.icon_alert);
            dialog.setTitle(getResources().getString(R.string.txt_confirmation));
            dialog.setMessage(getResources().getString(R.string.txt_confirm_redeem_msg));
            // Only the Yes button is wired here; it starts the request through confirmRedeem.
            dialog.setPositiveButton(getResources().getString(R.string.txt_action_yes),
                    extraView -> confirmRedeem(dialog, extraView));
            dialog.show();
        }
    }

    /**
     * Starts the redemption request and then closes the confirmation dialog; the loader appears as
     * soon as the request subscribes.
     */
    private void confirmRedeem(AppDialog dialog, View v) {
        redeemPromotionRequest();

        dialog.dismiss();
    }

    /**
     * Same connection check and thread switch as the two load methods, with the redemption
     * observer handling both outcomes.
     */
    private void redeemPromotionRequest() {
        if (NetworkUtils.checkConnectionAndShowError(getActivity(), true, false)) {
            disposables.add(redemptionSource()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> showLoadingForRedeem(disposable))
                    .subscribeWith(redemptionObserver())
            );
        }
    }

    private void dismissDialog(SimpleAppDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Reopens the fullscreen dialog from the detail's stored last redemption. It does nothing
     * until the membership info has loaded.
     */
    private void onRedeemedDateClick(View v) {
        if (null == membershipInfo) {
            return;
        }
        RedeemFullscreenDialog dialog = RedeemFullscreenDialog.newInstance(promotionDetail.getLastRedemption().getRedeemCode(),
                membershipInfo.getName(),
                membershipInfo.getCardNo(),
                promotionDetail.getLastRedemption().getRedeemTime());
        dialog.show(getFragmentManager(), RedeemFullscreenDialog.TAG);
    }

    /**
     * Does the same as onRedeemedDateClick: it shows the last redemption's code and time together
     * with the member's name and card number.
     */
    private void onMoreClick(View v) {
        if (null == membershipInfo) {
            return;
        }
        RedeemFullscreenDialog dialog = RedeemFullscreenDialog.newInstance(promotionDetail.getLastRedemption().getRedeemCode(),
                membershipInfo.getName(),
                membershipInfo.getCardNo(),
                promotionDetail.getLastRedemption().getRedeemTime());
        dialog.show(getFragmentManager(), RedeemFullscreenDialog.TAG);
    }

    /**
     * Fills the pager from the detail's attachments and starts a Timer that advances pages. With
     * no photos the default image is shown instead.
     */
    private void startPhotoSlideshow() {
        // Photos are only collected on the first load; a reload after redeeming keeps the existing list
        if (!refreshPending) {
            photoUrls.clear();
            if (!promotionDetail.getAttachments().isEmpty()) {
                photoUrls.addAll(promotionDetail.getAttachments());
            }
        }
        if (photoUrls.size() > 0) {
            photosAdapter = new PromotionPhotosAdapter(getActivity(), photoUrls);
            photosPager.setAdapter(photosAdapter);
            photosTabLayout.setupWithViewPager(photosPager, true);
            defaultPhoto.setVisibility(View.GONE);
            photosPager.setVisibility(View.VISIBLE);
            photosTabLayout.setVisibility(View.VISIBLE);

            // The Timer runs on its own thread, so each tick is posted through this Handler to the
            // main thread before the ViewPager is touched.
            final Handler handler = new Handler();
            final Runnable slideshowTask = new Runnable() {
                public void run() {
                    // Wrap back to the first photo after the last one
                    if (photoIndex == photoUrls.size()) {
                        photoIndex = 0;
                    }
                    // The page is set first and the index is advanced afterwards. With three
                    // photos, ticks show pages 0, 1 and 2; the next tick finds the index at 3 and
                    // resets it to 0.
                    photosPager.setCurrentItem(photoIndex++, true);
                }
            };

            // Cancelling first keeps a rebind from leaving two timers advancing the same pager.
            if (photoTimer != null) {
                photoTimer.cancel();
            }
            photoTimer = new Timer();
            // The first page change happens after 500 ms, then one every 3000 ms. Each call to
            // this method replaces the previous Timer.
            photoTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(slideshowTask);
                }
            }, slideshowInitialDelay, slideshowPeriod);
        } else {
            defaultPhoto.setVisibility(View.VISIBLE);
            photosPager.setVisibility(View.GONE);
            photosTabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called when the fullscreen code dialog closes. It marks the reload so the photo list is
     * kept, then fetches the detail again to refresh the remaining count and redeem state.
     */
    private void onDialogClosed(DialogInterface dialog1) {
        refreshPending = true;
        loadPromotionDetail();
    }

    @Override
    public void onDestroyView() {
        // The timer is cancelled and cleared here so no tick posts to a pager whose view is gone.
        // Disposing the container ends all three request types that may still be running.
        if (photoTimer != null) {
            photoTimer.cancel();
            photoTimer = null;
        }
        disposables.dispose();
        super.onDestroyView();
    }
}
