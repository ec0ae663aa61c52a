/*
 * Drives a resident home screen with a bottom menu of shortcuts and a chain of start-up pop-ups:
 * membership card, greeting message, then resident survey. A first-time user gets the membership
 * lookup through RxJava on an IO thread. Dismissing its dialog, or a failed lookup, leads on to
 * the greeting, and showing the greeting starts the survey lookup; a returning user starts at the
 * greeting or, once it has been shown, goes straight to the survey. Greeting and survey are
 * fetched by AsyncTasks that write their results into the fragment's own fields, including one
 * shared request-parameter object, and read them back in onPostExecute on the main thread. Static
 * flags in CommonUtilities carry greeting, notification and module-setting state across fragment
 * instances, and menu taps add a detail fragment over the same container with a back-stack entry
 * so Back returns here.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.ResidentSurveyActivity;
import com.ixririx.ipjh.entity.ELoyalty.MembershipInfo;
import com.ixririx.ipjh.entity.LoadingProgress;
import com.ixririx.ipjh.fragment.AnnouncementNewFragment;
import com.ixririx.ipjh.fragment.DefectReportListingFragment;
import com.ixririx.ipjh.fragment.ImportantContactTabFragment;
import com.ixririx.ipjh.fragment.ImportantDocumentTabFragment;
import com.ixririx.ipjh.fragment.MembershipFragment;
import com.ixririx.ipjh.fragment.MembershipFullscreenDialog;
import com.ixririx.ipjh.fragment.PanicEventDetailsNewFragment;
import com.ixririx.ipjh.fragment.PromotionListingFragment;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.NetworkUtils;
import com.ixririx.ipjh.utils.RequestParams;
import com.ixririx.ipjh.utils.Result;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;


import io.reactivex.observers.DisposableObserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.Observable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.schedulers.Schedulers;

/**
 * Must be attached to an activity whose layout has R.id.frame_container, since every navigation
 * here goes through getActivity().getSupportFragmentManager() into that container.
 */
public class ResidenceHomeBottomMenuFragment extends Fragment {

    /**
     * Serves three roles: the log tag, the FRAGMENT_FROM value handed to each opened fragment, and
     * the back-stack entry name.
     */
    private String logTag = "ResidenceHomeBottomMenuFragment";

    /**
     * greetingAction and surveyAction are the sAction values sent to the project service, and each
     * task checks its actionName against them before parsing. The survey strings at the end hold
     * the raw Y/N text of the last survey reply and are read in GetSurveys.onPostExecute.
     */
    private String applicationName = "ANDROID", username, companyName, userType, companyLogo, userId, token, companyType, companyPropertyType, profileId,
            phoneNumber, greetingAction = "getGreetingMessage", greetingSubject, greetingDescription, surveyAction = "getPJHUserSurvey", surveyId, userSurveyId, enableSurvey, enableGift,
            surveyCompleted, allowSurvey1, doneSurvey1, allowSurvey2, doneSurvey2, allowSurvey3, doneSurvey3;
    /**
     * One parameter set shared by both AsyncTasks; each task puts its keys into this same
     * instance, replacing values of the same keys from an earlier request.
     */
    com.loopj.android.http.RequestParams requestParams = new com.loopj.android.http.RequestParams();
    /**
     * Together with requestSucceeded, written on an AsyncTask worker thread by whichever task ran
     * last and read back in onPostExecute.
     */
    HashMap<String, Object> responseData;
    Boolean requestSucceeded;
    /**
     * Assigned in showGreetingDialog; each call replaces the reference.
     */
    private AlertDialog greetingDialog;
    JSONArray greetingArray;
    JSONObject surveyObject;
    /**
     * Filled by the image loader on the greeting task's worker thread; if the loader returns null,
     * setImageBitmap(null) leaves the logo view empty.
     */
    private Bitmap greetingLogo = null;
    private Bitmap placeholderBitmap = null;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Last fragment opened from this screen; each navigation overwrites it.
     */
    Fragment currentFragment = null;

    private LinearLayout edocumentsLayout, contactsLayout, defectReportLayout, memberCardLayout, promotionLayout;
    private RelativeLayout onlineModeLayout;
    private TextView toolbarTitle;
    private ImageView toolbarIcon;
    private SharedPreferences permissionPrefs, firstTimePrefs;
    /**
     * Only index 0, CALL_PHONE, is read, in onActivityResult for request code 101.
     */
    String[] callPermissions = {android.Manifest.permission.CALL_PHONE,
            android.Manifest.permission.READ_PHONE_STATE};
    private AccountSettingManager accountSettingManager;

    /**
     * Empty defaults make the equalsIgnoreCase checks in showPendingFragments simply fail when the
     * arguments lack these keys.
     */
    private String fragmentFrom = "", fragmentFromRoot = "", panicId = "";

    /**
     * membership
     */
    private CompositeDisposable compositeDisposable;
    /**
     * Set on the IO thread by fetchMembershipInfo and holds the last membership reply.
     */
    private Result serviceResult;
    private MembershipInfo membershipInfo;
    /**
     * Created anew in each onCreateView. It is shown when the membership subscription starts, and
     * dismissed on completion, on error or when the view is destroyed.
     */
    private LoadingProgress loadingProgress;


    /*** Checking if the current module is turn off or on *****/
    private boolean documentsEnabled = true, contactsEnabled = true, defectReportEnabled = true, greetingShown = false;

    public ResidenceHomeBottomMenuFragment() {
        // Required empty public constructor
    }

    /**
     * Loads user identity, arguments and module flags once per instance; the tasks rely on token,
     * profileId and userType being set here before onCreateView runs.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        firstTimePrefs = getActivity().getSharedPreferences("first_time_user", Context.MODE_PRIVATE);

        // Session values are copied into fields; a key missing from the map leaves its field null,
        // and token and profileId go straight into the service requests.
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        Log.d(logTag, "user: " + user);
        username = user.get("username");
        companyName = user.get("companyname");
        userType = user.get("usertype");
        companyLogo = user.get("companylogo");
        userId = user.get("userid");
        token = user.get("token");
        companyType = user.get("companytype");
        companyPropertyType = user.get("companypropertytype");
        profileId = user.get("profileid");

        // Kept as a field because the first-time flag and the survey settings are read and written
        // through it later.
        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        HashMap<String, String> settings = accountSettingManager.getAccountSettingsMap();
        Log.d(logTag, "setting: " + settings);

        // Arguments are optional; without them the navigation fields keep their empty defaults.
        Bundle bundle = getArguments();
        if (bundle != null) {

            if (bundle.containsKey("FRAGMENT_FROM")) {
                fragmentFrom = bundle.getString("FRAGMENT_FROM");
            }
            if (bundle.containsKey("FRAGMENT_FROM_ROOT")) {
                fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            }

            if (bundle.containsKey("PanicId")) {
                panicId = bundle.getString("PanicId");
            }
            Log.d(logTag, "bundle: " + bundle);
        }

        // Module flags are fixed here for the life of this instance, so a later change to the
        // module settings takes effect only in a new instance.
        loadModuleFlags();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_residence_home_bottom_menu, container, false);

        // True on any device this code runs on. Lifting every thread-policy check lets disk and
        // network calls on the main thread proceed without StrictMode penalties.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestNotificationPermission();
        }

        toolbarTitle = (TextView) view.findViewById(R.id.toolbar_home_title);
        // The ImageButton cast fits the ImageView field because ImageButton extends ImageView.
        toolbarIcon = (ImageButton) view.findViewById(R.id.toolbar_home_icon);
        edocumentsLayout = (LinearLayout) view.findViewById(R.id.ll_edocuments);
        contactsLayout = (LinearLayout) view.findViewById(R.id.ll_contacts);
        defectReportLayout = (LinearLayout) view.findViewById(R.id.ll_defect_report);
        memberCardLayout = (LinearLayout) view.findViewById(R.id.ll_member_card);
        promotionLayout = (LinearLayout) view.findViewById(R.id.ll_promotion);
        onlineModeLayout = (RelativeLayout) view.findViewById(R.id.rl_online_mode);

        toolbarTitle.setText(companyName);

        // membership
        loadingProgress = new LoadingProgress(getActivity());
        // A new container per view is needed because the previous one was disposed in
        // onDestroyView, and a disposed CompositeDisposable disposes anything added to it at once.
        compositeDisposable = new CompositeDisposable();

        // Must come after the findViewById calls above, since every listener is set on one of
        // those fields.
        setupClickListeners();

        //Check whether login the app for the first time
        if (accountSettingManager.isFirstTimeUser()) {
            // First-time users start at the membership lookup. The greeting and survey follow only
            // through the membership observer's error path or the membership dialog's dismissal.
            Log.d(logTag, "CHECKING FIRST TIME USER"+accountSettingManager.isFirstTimeUser());
            // membership
            loadMembershipInfo();
        } else {
            //first time user will not get the greeting msg
            if (!CommonUtilities.greetingMessageShown) {
                // The greeting is requested when no module settings are loaded at all or
                // GREETING_MESSAGE is enabled. If that entry is disabled, neither greeting nor
                // survey starts from here. The static flag is set as soon as the request starts,
                // so later views in the same process take the survey branch even before the
                // greeting arrives.
                if (CommonUtilities.moduleSettingManagers.isEmpty() || CommonUtilities.moduleSettingManagers.get("GREETING_MESSAGE").isEnabled()) {
                    fetchGreetingMessage();
                    CommonUtilities.greetingMessageShown = true;
                }
            } else {
                // The greeting was already shown earlier in this process, so only the survey
                // lookup runs.
                fetchSurveys();
            }
        }

        // These display metrics are only logged.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int displayWidth = displayMetrics.widthPixels;
        int displayHeight = displayMetrics.heightPixels;
        float density = displayMetrics.density;
        int densityDpi = displayMetrics.densityDpi;

        Log.d(logTag, "displaywidth: " + displayWidth + " displayheight: " + displayHeight + " " + density + " " + densityDpi);

        // On recreation the FragmentManager restores the fragments it already held, so pending
        // notification screens are added only on a fresh creation, which avoids a second copy.
        if (savedInstanceState == null) {
            showPendingFragments();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Disposing stops membership callbacks from reaching dialogs after the view is gone; the
        // null checks cover a view whose creation did not reach these fields.
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
        }
        if (loadingProgress != null) {
            loadingProgress.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * The two branches below need different FRAGMENT_FROM values, so at most one notification
     * screen opens per call.
     */
    private void showPendingFragments() {

        CommonUtilities.navigateHomeByRole(getActivity(), userType);

        //NOTIFICATION
        if (fragmentFrom.equalsIgnoreCase("ResidenceHomeActivityBM") && CommonUtilities.fromNotification && CommonUtilities.notificationModule.contains("ANNOUNCEMENT")) {
            // Clearing the static notification state before navigating makes the announcement open
            // once per notification and not again on the next home view.
            CommonUtilities.fromNotification = false;
            CommonUtilities.notificationModule.remove("ANNOUNCEMENT");
            currentFragment = new AnnouncementNewFragment();
            Bundle bundle = new Bundle();
            bundle.putString("FRAGMENT_FROM", logTag);
            currentFragment.setArguments(bundle);
            // add plus hide keeps this fragment alive beneath the new one. The back-stack entry
            // named by logTag lets Back pop the announcement and show this screen again.
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_container, currentFragment).hide(this).addToBackStack(logTag).commit();
        }

        //Panic Details Fragment
        if (fragmentFromRoot.equalsIgnoreCase("ResidenceHomeActivityBM") && fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")) {
            // PanicId and FRAGMENT_FROM_ROOT are forwarded unchanged to the panic details screen.
            Fragment panicDetailFragment = new PanicEventDetailsNewFragment();
            Bundle b = new Bundle();
            b.putString("PanicId", panicId);
            b.putString("FRAGMENT_FROM", logTag);
            b.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
            panicDetailFragment.setArguments(b);
            // Unlike the other navigations, this one does not hide the home fragment, which stays
            // in the container beneath the panic screen.
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_container, panicDetailFragment).addToBackStack(logTag).commit();
        }
    }

    /*******
     *around for Loyalty Membership
     *********/
    private void loadMembershipInfo() {
        // When the connection check fails, nothing further starts, so no greeting or survey
        // follows for this view. Otherwise the lookup runs on an IO thread and results arrive on
        // the main thread. The subscription is tracked so onDestroyView can cancel it.
        if (NetworkUtils.checkConnectionAndShowError(getActivity(), true, false)) {
            compositeDisposable.add(createMembershipObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(this::onMembershipLoaded)
                    .subscribeWith(createMembershipObserver()));
        }
    }

    /**
     * fromCallable defers fetchMembershipInfo until subscription. In RxJava 2 a null result from
     * the callable reaches onError as a NullPointerException, so a failed lookup takes the error
     * path.
     */
    private Observable<MembershipInfo> createMembershipObservable() {
        return Observable.fromCallable(this::fetchMembershipInfo);
    }

    /**
     * onNext shows the membership dialog, whose dismissal continues the start-up chain, while
     * onError continues the chain directly.
     */
    private DisposableObserver<MembershipInfo> createMembershipObserver() {
        return new DisposableObserver<MembershipInfo>() {
            @Override
            public void onComplete() {
                // Runs after onNext on success; only the progress is closed here.
                loadingProgress.dismiss();
            }

            @Override
            public void onError(Throwable e) {
                loadingProgress.dismiss();

                // Same greeting-or-survey choice as onCreateView, made here because no membership
                // dialog will appear to continue the chain.
                if (!CommonUtilities.greetingMessageShown) {
                    if (CommonUtilities.moduleSettingManagers.isEmpty() || CommonUtilities.moduleSettingManagers.get("GREETING_MESSAGE").isEnabled()) {
                        fetchGreetingMessage();
                        CommonUtilities.greetingMessageShown = true;
                    }
                } else {
                    fetchSurveys();
                }
            }

            @Override
            public void onNext(MembershipInfo membershipInfo) {
                // The outer-class reference is needed because the parameter shadows the field.
                ResidenceHomeBottomMenuFragment.this.membershipInfo = membershipInfo;
                // The first-time flag is cleared only once the dialog is shown, so a user whose
                // lookup fails still counts as first-time on the next view.
                if (accountSettingManager.isFirstTimeUser()) {
                    showMembershipDialog();
                    accountSettingManager.setFirstTimeUser(false);
                }

            }
        };
    }

    /**
     * Each flag starts true and is cleared only by an entry that is present with isEnabled false;
     * an empty settings map or a missing key leaves the module open. Example: a map holding just
     * CONTACTS, disabled, turns off contactsEnabled and leaves documents and defect reports
     * enabled.
     */
    private void loadModuleFlags() {
        //Check e-Documents Module
        if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
            if (CommonUtilities.moduleSettingManagers.containsKey("E-DOCUMENTS")) {
                if (!CommonUtilities.moduleSettingManagers.get("E-DOCUMENTS").isEnabled())
                    documentsEnabled = false;
            }
        }

        //Checking Contacts Module
        if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
            if (CommonUtilities.moduleSettingManagers.containsKey("CONTACTS")) {
                if (!CommonUtilities.moduleSettingManagers.get("CONTACTS").isEnabled())
                    contactsEnabled = false;
            }
        }

        //Checking Defect Report Module
        if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
            if (CommonUtilities.moduleSettingManagers.containsKey("DEFECT_REPORT")) {
                if (!CommonUtilities.moduleSettingManagers.get("DEFECT_REPORT").isEnabled())
                    defectReportEnabled = false;
            }
        }
    }

    /**
     * Runs from doOnSubscribe, before the request starts, on the subscribing main thread, and
     * shows the loading progress.
     */
    private void onMembershipLoaded(Disposable subscription) {
        loadingProgress.show();
    }

    /**
     * Runs on the IO thread. It uses the app's own RequestParams and sendRequest rather than the
     * shared loopj field, so it does not touch the AsyncTasks' request state. The null it returns
     * on failure becomes an error through fromCallable.
     */
    private MembershipInfo fetchMembershipInfo() {
        WebService webService = new WebService();
        RequestParams requestParams = new RequestParams();
        requestParams.putStringParam("sAction", "getMembershipInfo");
        requestParams.putStringParam("sToken", token);
        requestParams.putStringParam("sApplication", "ANDROID");

        serviceResult = webService.sendRequest(requestParams);
        if (serviceResult.isSuccess()) {
            return new MembershipInfo(serviceResult.getDataObject());
        } else {
            return null;
        }
    }

    /**
     * Opens the membership screen over this one with a back-stack entry, like the other menu
     * items, but without any module flag check.
     */
    private void openMembership(View v) {
        currentFragment = new MembershipFragment();
        Bundle bundle = new Bundle();
        bundle.putString("FRAGMENT_FROM", logTag);
        currentFragment.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_container, currentFragment).hide(this).addToBackStack(logTag).commit();
    }

    /**
     * Same add-and-hide pattern for promotions; like the member card, it has no enabled flag.
     */
    private void openPromotion(View v) {
        currentFragment = new PromotionListingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("FRAGMENT_FROM", logTag);
        currentFragment.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_container, currentFragment).hide(this).addToBackStack(logTag).commit();
    }

    /**
     * Dismiss listener of the membership dialog. isAdded stops the chain when the dismissal comes
     * after this fragment has left its activity and getActivity would return null.
     */
    private void onGreetingDismissed(DialogInterface dialogInterface) {
        if (!isAdded()) return;
        if (!CommonUtilities.greetingMessageShown) {
            if (CommonUtilities.moduleSettingManagers.isEmpty() || CommonUtilities.moduleSettingManagers.get("GREETING_MESSAGE").isEnabled()) {
                fetchGreetingMessage();
                CommonUtilities.greetingMessageShown = true;
            }
        } else {
            fetchSurveys();
        }
    }

    /**
     * Three outcomes. With network and a passing device check, the task starts and pendingLogout
     * is cleared. If the device check fails, any progress dialog closes and a lost-connection
     * message shows. With no network, only the progress dialog closes. Callers set
     * greetingMessageShown whichever outcome occurred.
     */
    public void fetchGreetingMessage() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetGreetingMessage(greetingAction, token).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
        }
    }

    /**
     * Same three outcomes as fetchGreetingMessage. It is reached after the greeting dialog
     * appears, after a membership failure or dismissal once the greeting was shown, or directly
     * from onCreateView.
     */
    public void fetchSurveys() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetSurveys(surveyAction, token, applicationName, profileId).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
        }
    }

    /**
     * As an inner class, it writes its parse results straight into the fragment's fields, and
     * onPostExecute reads them on the main thread after doInBackground returns.
     */
    private class GetGreetingMessage extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String actionName;
        private final String token;

        GetGreetingMessage(String actionName, String token) {
            this.actionName = actionName;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            requestParams.put("sAction", actionName);
            requestParams.put("sToken", token);
            responseData = webService.invokeProjectService(requestParams);
            // parseBoolean yields true only for the text true, in any case, so a value such as 1
            // counts as failure.
            requestSucceeded = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));
            if (requestSucceeded) {
                try {
                    if (actionName == greetingAction) {
                        greetingArray = new JSONArray(responseData.get("data").toString());
                        // Only the first greeting in the array is used. An empty array or a
                        // missing key throws JSONException, which the catch turns into
                        // requestSucceeded false, so no dialog appears.
                        JSONObject jsonObject = greetingArray.getJSONObject(0);
                        greetingSubject = jsonObject.getString("subject");
                        greetingDescription = jsonObject.getString("description");
                        // loadImageSync blocks until the image is loaded, which is why it runs
                        // here on the worker thread.
                        greetingLogo = imageLoader.loadImageSync(jsonObject.getString("logo"));
                    }

                } catch (JSONException e) {
                    requestSucceeded = false;
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Marked loaded even when the request failed.
            CommonUtilities.greetingLoaded = true;
            // isAdded keeps a dialog from being built for a fragment that was detached while the
            // request ran.
            if (isAdded() && requestSucceeded) {
                showGreetingDialog(greetingLogo, greetingSubject, greetingDescription);
            }
        }
    }

    /**
     * Fetches this profile's survey state with the application name and profile id. The reply
     * nests three levels, data then setting then PROCESS, and every value read from it is a Y/N
     * string.
     */
    private class GetSurveys extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String actionName;
        private final String token, application, profileId;

        GetSurveys(String actionName, String token, String application, String profileId) {
            this.actionName = actionName;
            this.token = token;
            this.application = application;
            this.profileId = profileId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            requestParams.put("sAction", actionName);
            requestParams.put("sToken", token);
            requestParams.put("sApplication", application);
            requestParams.put("iProfileId", profileId);
            responseData = webService.invokeProjectService(requestParams);
            requestSucceeded = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));
            if (requestSucceeded) {
                try {
                    if (actionName == surveyAction) {
                        surveyObject = new JSONObject(responseData.get("data").toString());
                        enableSurvey = surveyObject.getString("enableSurvey");
                        // setting and PROCESS are read with getString and parsed again. This
                        // accepts either a nested object or a JSON string, since Android's
                        // org.json getString returns an object's JSON text.
                        JSONObject settingsObject = new JSONObject(surveyObject.getString("setting"));
                        surveyCompleted = settingsObject.getString("completed");
                        enableGift = settingsObject.getString("enableGift");
                        JSONObject processObject = new JSONObject(settingsObject.getString("PROCESS"));
                        userSurveyId = processObject.getString("userSurveyId");
                        surveyId = processObject.getString("surveyId");
                        allowSurvey1 = processObject.getString("allowSurvey1");
                        doneSurvey1 = processObject.getString("doneSurvey1");
                        allowSurvey2 = processObject.getString("allowSurvey2");
                        doneSurvey2 = processObject.getString("doneSurvey2");
                        allowSurvey3 = processObject.getString("allowSurvey3");
                        doneSurvey3 = processObject.getString("doneSurvey3");
                    }

                } catch (JSONException e) {
                    // Any missing key in the nested reply ends here, so onPostExecute saves
                    // nothing and launches no survey.
                    requestSucceeded = false;
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Settings are saved on every successful fetch, before deciding whether to launch a
            // survey.
            if (isAdded() && requestSucceeded) {
                accountSettingManager.saveUserSurveyId(userSurveyId);
                accountSettingManager.saveSurveyId(surveyId);
                accountSettingManager.saveEnableSurvey(enableSurvey);
                accountSettingManager.saveEnableGift(enableGift); //for survey gift
                // A survey launches only when it is enabled and not completed; then the first
                // section with allow Y and done N is chosen. Example: allowSurvey1 Y, doneSurvey1
                // Y, allowSurvey2 Y, doneSurvey2 N opens SurveyFormSection2Part1Fragment with only
                // the section-3 flags added.
                if (enableSurvey.equalsIgnoreCase("Y")) {
                    if (surveyCompleted.equalsIgnoreCase("N")) {
                        String gotoFragment = "";
                        Intent intent;
                        // Each branch adds the allow/done flags of only the sections after its
                        // own; the section-3 branch adds none.
                        if (allowSurvey1.equalsIgnoreCase("Y") && doneSurvey1.equalsIgnoreCase("N")) {
                            intent = new Intent(getActivity(), ResidentSurveyActivity.class);
                            gotoFragment = "SurveyFormSection1Fragment";
                            intent.putExtra("fragment_from", logTag);
                            intent.putExtra("enableGift", enableGift);
                            intent.putExtra("userSurveyId", userSurveyId);
                            intent.putExtra("surveyId", surveyId);
                            intent.putExtra("allowSurvey2",allowSurvey2);
                            intent.putExtra("doneSurvey2",doneSurvey2);
                            intent.putExtra("allowSurvey3",allowSurvey3);
                            intent.putExtra("doneSurvey3",doneSurvey3);
                        } else if (allowSurvey2.equalsIgnoreCase("Y") && doneSurvey2.equalsIgnoreCase("N")) {
                            gotoFragment = "SurveyFormSection2Part1Fragment";
                            intent = new Intent(getActivity(), ResidentSurveyActivity.class);
                            intent.putExtra("fragment_from", logTag);
                            intent.putExtra("enableGift", enableGift);
                            intent.putExtra("userSurveyId", userSurveyId);
                            intent.putExtra("surveyId", surveyId);
                            intent.putExtra("allowSurvey3",allowSurvey3);
                            intent.putExtra("doneSurvey3",doneSurvey3);
                        } else if (allowSurvey3.equalsIgnoreCase("Y") && doneSurvey3.equalsIgnoreCase("N")) {
                            gotoFragment = "SurveyFormDefectReportFragment";
                            intent = new Intent(getActivity(), ResidentSurveyActivity.class);
                            intent.putExtra("fragment_from", logTag);
                            intent.putExtra("enableGift", enableGift);
                            intent.putExtra("userSurveyId", userSurveyId);
                            intent.putExtra("surveyId", surveyId);
                        } else {
                            // No section is open, so no activity starts; returning here also keeps
                            // intent definitely assigned for the lines below.
                            return;
                        }

                        // The survey activity is told which fragment to show by name through
                        // goToFragment.
                        intent.putExtra("goToFragment", gotoFragment);
                        startActivity(intent);
                    }

                }
            }
        }
    }

    /**
     * Builds the greeting pop-up and, once it shows, starts the survey lookup, so a survey
     * activity can open while the greeting is still up.
     */
    private void showGreetingDialog(Bitmap logo, String subject, String description) {
        // Inflated without a parent because the dialog supplies its own window.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_greeting_message, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(true);
        // The cancel listener does nothing; cancelling by Back or by an outside touch simply
        // closes the dialog.
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        ImageView img_logo = (ImageView) view.findViewById(R.id.img_logo);
        TextView tv_subject = (TextView) view.findViewById(R.id.tv_subject);
        TextView tv_description = (TextView) view.findViewById(R.id.tv_message);
        LinearLayout dialog_cancel = (LinearLayout) view.findViewById(R.id.layout_root);
        // The greeting background drawable is set only from Lollipop; older versions keep the
        // layout's own background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog_cancel.setBackgroundResource(R.drawable.common_dialog_greeting);
        }

        img_logo.setImageBitmap(logo);
        tv_subject.setText(subject);
        // Html.fromHtml renders any markup in the description text.
        tv_description.setText(Html.fromHtml(description));

        greetingDialog = dialogBuilder.create();
        greetingDialog.setCanceledOnTouchOutside(true);
        // A transparent window background lets the layout's own background define the dialog's
        // visible shape.
        greetingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        greetingDialog.show();

        fetchSurveys();
    }

    /*** Membership code ****/
    private void showMembershipDialog() {
        // Reads membershipInfo, so it must run after onNext has stored it. formattedString stays
        // empty for an empty or null card number.
        String formattedString = "";
        if (!TextUtils.isEmpty(membershipInfo.getCardNo())) {
            // group the card number in blocks of four characters
            StringBuilder stringBuilder = new StringBuilder(membershipInfo.getCardNo());
            // i starts at 4 and steps by 5 because each inserted space shifts the later characters
            // one place. Example: 1234567890123456 gets spaces at 4, 9 and 14, giving 1234 5678
            // 9012 3456; the loop stops when i reaches the new length 19, so no trailing space is
            // added.
            for (int i = 4; i < stringBuilder.length(); i += 5) {
                stringBuilder.insert(i, ' ');
            }
            formattedString = stringBuilder.toString();
        }
        MembershipFullscreenDialog dialog = MembershipFullscreenDialog.newInstance(membershipInfo.getName(),
                formattedString,
                membershipInfo.getLatestNeighbourhoodName());
        // Dismissing this dialog continues the start-up chain through onGreetingDismissed.
        dialog.setDismissListener(this::onGreetingDismissed);
        // getFragmentManager is the manager this fragment itself belongs to.
        dialog.show(getFragmentManager(), MembershipFullscreenDialog.TAG);
    }

    /**
     * Must run after onCreateView has found the views, since every listener is set on a field
     * assigned there.
     */
    public void setupClickListeners() {

        memberCardLayout.setOnClickListener(this::openMembership);

        promotionLayout.setOnClickListener(this::openPromotion);

        // The toolbar's panic button works as the drawer home's (HomeFragment): a long press opens
        // the panic screen in place of the home, a tap only shows how to use it.
        toolbarIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                currentFragment = new PanicButtonNewFragment();
                // replace removes this fragment from the container and adds no back-stack entry,
                // so Back does not return to this screen.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, currentFragment).commit();
                return true;
            }
        });

        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "Tap and Hold for 3 seconds.", Toast.LENGTH_LONG).show();
            }
        });

        edocumentsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag was fixed in onCreate; when it is false, the access-denied dialog shows
                // instead of the screen.
                if (documentsEnabled) {
                    currentFragment = new ImportantDocumentTabFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", logTag);
                    currentFragment.setArguments(bundle);
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_container, currentFragment).hide(ResidenceHomeBottomMenuFragment.this).addToBackStack(logTag).commit();
                } else {
                    CommonUtilities.showAccessDeniedDialog(getActivity());
                }


            }
        });

        contactsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same add-and-hide pattern as documents, gated by contactsEnabled.
                if (contactsEnabled) {
                    currentFragment = new ImportantContactTabFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", logTag);
                    currentFragment.setArguments(bundle);
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_container, currentFragment).hide(ResidenceHomeBottomMenuFragment.this).addToBackStack(logTag).commit();
                } else {
                    CommonUtilities.showAccessDeniedDialog(getActivity());
                }


            }
        });

        defectReportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern again, gated by defectReportEnabled.
                if (defectReportEnabled) {
                    currentFragment = new DefectReportListingFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", logTag);
                    currentFragment.setArguments(bundle);
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_container, currentFragment).hide(ResidenceHomeBottomMenuFragment.this).addToBackStack(logTag).commit();
                } else {
                    CommonUtilities.showAccessDeniedDialog(getActivity());
                }


            }
        });
    }

    /**
     * Called only from onCreateView on API 33 and later, when the fragment is attached, so
     * requireActivity succeeds there.
     */
    private void requestNotificationPermission() {
        if (ContextCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The request is made whenever the permission is not yet granted. Request
            // code 102 is not handled in onRequestPermissionsResult.
            requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 102);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permission, grantResult);

        // Only request code 100 is handled. result ends true only when every entry is granted; an
        // empty grant array, as with a cancelled request, leaves it false.
        if (requestCode == 100) {
            boolean result = false;
            for (int i = 0; i < grantResult.length; i++) {
                if (grantResult[i] == PackageManager.PERMISSION_GRANTED) {
                    result = true;
                } else {
                    result = false;
                    break;
                }
            }

            if (result) {
                callPhone(phoneNumber);
            } else {
                // When the system would show a rationale for either permission, a custom dialog
                // offers to ask again; otherwise, as after a permanent denial, only a toast
                // appears.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.CALL_PHONE)
                        || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.READ_PHONE_STATE)) {
                    AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(getActivity());
                    TextView t2 = new TextView(getActivity());
                    t2.setText(getResources().getString(R.string.txt_allow_ipjh_access_contacts));
                    t2.setTextColor(getResources().getColor(R.color.common_text_color));
                    t2.setTypeface(null, Typeface.BOLD);
                    t2.setTextSize(18);
                    t2.setPadding(60, 50, 0, 0);
                    mAlertDialog.setCustomTitle(t2);
                    mAlertDialog.setMessage("Allow ResidentPlus make call and get contacts.");

                    mAlertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            // The retry asks only for CALL_PHONE, again under code 100, so a grant
                            // of that single permission makes result true and places the call.
                            requestPermissions(
                                    new String[]{android.Manifest.permission.CALL_PHONE},
                                    100);

                        }
                    });
                    mAlertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    mAlertDialog.show();
                } else {

                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                }
            }

        }

    }

    /**
     * ACTION_CALL dials at once and needs CALL_PHONE; it is wrapped in a chooser titled with the
     * txt_action_no_app string.
     */
    private void callPhone(String phoneNumber) {
        Intent dialIntent = new Intent(
                Intent.ACTION_CALL,
                Uri.parse("tel:" + phoneNumber));
        Intent intent = Intent.createChooser(dialIntent, getActivity().getResources().getString(R.string.txt_action_no_app));
        startActivity(intent);
        // The static flag is set after the activity starts, recording for other code that an
        // outside activity was launched.
        CommonUtilities.externalActivityLaunched = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 101 rechecks only CALL_PHONE and places the call when it is granted;
        // otherwise nothing happens.
        if (requestCode == 101) {
            if (ContextCompat.checkSelfPermission(getActivity(), callPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                callPhone(phoneNumber);
            }
        }
    }

}
