/*
 * Shows the settings screen: a toolbar with a back button, the Android and app versions, and the
 * current language, which can be changed from a dialog. When the fragment is created it copies the
 * signed-in user's session details into fields. Those fields are used later when a new language is
 * sent to the server. Picking a language sets `languageCode`, then `changeLanguage` applies the
 * locale, saves the code to the "iPjHAppPref" preferences and refreshes the label. For a logged-in
 * user it also runs `updtLanguage`, whose completion reopens the role's home screen. Both
 * `updateLanguageLabel` and `changeLanguage` read `prefs`, so `onCreateView` must assign it before
 * they run.
 */
package com.ixririx.ipjh.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.helper.LocaleHelper;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import timber.log.Timber;

import java.util.HashMap;

import com.loopj.android.http.RequestParams;

public class SettingFragment extends Fragment {

    /**
     * Log tag, built from the class's simple name.
     */
    public static final String TAG = SettingFragment.class.getSimpleName();
    private TextView toolbarTitle;
    private ImageButton toolbarIcon;
    /**
     * Two-letter server code of the language picked in the dialog (EN, MY, SC or TC). It is set by
     * `languageClickListener` just before `changeLanguage` reads it.
     */
    private String languageCode;
    private String savedLanguageCode;
    private String currentLanguageCode;
    private AlertDialog languageDialog;
    private SharedPreferences prefs;
    private LinearLayout languageChildLayout;
    private TextView languageText;
    private TextView androidVersionText;
    private TextView appVersionText;
    /**
     * Shared request parameters that `updtLanguage` fills on its background thread before calling
     * the web service.
     */
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> responseMap;
    Boolean responseSuccess;
    /**
     * Session values copied in `onCreate`. If no one is logged in they stay null, except the ones
     * that start as "".
     */
    private String token, userId, companyId, cloudCompanyId, userType = "", userName, companyName, companyLogo, profileId, userGender,
            userIdLicense, condoId, companyType, companyPropertyType, userPhoto, userAccountCount, userAccountsInfo = "", lotNo = "",
            unitNo = "", unitId = "";
    private String[] options = null;
    /**
     * True only when the session reported a logged-in user in `onCreate`. It decides whether a
     * language change is sent to the server.
     */
    Boolean loggedIn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SessionManager sessionManager = new SessionManager(getActivity());
        // Nothing is read when logged out, so `token` and `userId` are never filled for a server
        // call.
        if (sessionManager.isLoggedIn()) {
            loggedIn = true;
            HashMap<String, String> user = sessionManager.getUserDetails();
            userName = user.get("username");
            userGender = user.get("usergender");
            userIdLicense = user.get("userIdLicense");
            token = user.get("token");
            companyId = user.get("companyid");
            cloudCompanyId = user.get("cloudcompanyid");
            companyName = user.get("companyname");
            userType = user.get("usertype");
            companyLogo = user.get("companylogo");
            condoId = user.get("condoid");
            userId = user.get("userid");
            companyType = user.get("companytype");
            companyPropertyType = user.get("companypropertytype");
            userPhoto = user.get("userphoto");
            userAccountCount = user.get("useraccountcount");
            userAccountsInfo = user.get("useraccountsinfo");
            unitNo = user.get("unitno");
            lotNo = user.get("lotno");
            unitId = user.get("unitid");
            profileId = user.get("profileid");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_setting, container, false);

        // Keeps the soft keyboard hidden while this screen is visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        toolbarTitle = (TextView) v.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_settings));

        // Hide toolbar navigation icon
        toolbarIcon = (ImageButton) v.findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);

        // Show toolbar back button
        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment fragment= fragmentManager.findFragmentById(R.id.frame_container);
        Log.d(TAG, "Count fragment: " + fragmentManager.getBackStackEntryCount() + " frag " + fragment);
        ImageButton toolbarBackBtn = v.findViewById(R.id.toolbar_back_btn);
        toolbarBackBtn.setVisibility(View.VISIBLE);

        fragmentManager.getBackStackEntryCount();
        // With an empty back stack there is nothing to pop. Instead this fragment is hidden and
        // the user menu is added over it without a back-stack entry; otherwise the top entry is
        // popped.
        toolbarBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentManager.getBackStackEntryCount() == 0) {
                    Fragment fragment = new MoreUserMenuFragment();
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.hide(SettingFragment.this);
                    transaction.add(R.id.frame_container, fragment);
                    transaction.commit();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });


        // Must be assigned before `updateLanguageLabel` and `changeLanguage` run, since both read
        // the saved "languageCode" from here.
        prefs = getActivity().getApplicationContext().getSharedPreferences("iPjHAppPref", Context.MODE_PRIVATE);

        languageChildLayout = (LinearLayout) v.findViewById(R.id.ll_language_child);
        androidVersionText = (TextView) v.findViewById(R.id.tv_android_version);
        appVersionText = (TextView) v.findViewById(R.id.tv_application_version);
        languageText = (TextView) v.findViewById(R.id.tv_language_text);

        showAppVersions();

        // Runs after `prefs` is set, so the label shows the saved language, or English when none
        // is saved.
        updateLanguageLabel();

        setupLanguageClick();

        return v;
    }

    /**
     * Fills both version labels. The app version line is the label text followed by ": V" and the
     * package `versionName`. For example, "1.4" gives "<label>: V1.4".
     */
    public void showAppVersions() {
        PackageManager manager = getActivity().getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo( getActivity().getPackageName(), 0);
            String version = info.versionName;
            appVersionText.setText(getResources().getString(R.string.txt_app_version) + ": V" + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String androidOS = Build.VERSION.RELEASE;
        androidVersionText.setText(getResources().getString(R.string.txt_android_version) + ": " + androidOS);
    }

    /**
     * Picks the home activity from the user's role. Owner, staff and committee users go to the
     * committee home unless the company type is PARTNER; resident roles go to the resident home.
     */
    public void navigateToHome() {
        Timber.tag(TAG).d(userType);
        Intent intent = null;
        switch (userType){
            case "OWNER":
            case "STAFF":
            case "COMMITTEE":
                if (companyType.equalsIgnoreCase("PARTNER")){
                } else {
                    //Go to Committee Home
                    intent = new Intent(getActivity(), CommitteeHomeActivityBM.class);
                }
                break;

            case "RESIDENTOWNER":
            case "RESIDENT":
                //Go to Resident Home
                intent = new Intent(getActivity(), ResidenceHomeActivityBM.class);
                break;
        }
        // Any other role leaves `intent` null, so nothing is started and the current activity
        // stays open.
        if(intent!=null) {
            // Clears any activities above an existing home instance and passes "caller" =
            // "SettingFragment" so the home screen knows where it was opened from.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Put fragment information to pass to Home Activity
            Bundle fragmentBundle = new Bundle();
            fragmentBundle.putString("caller", "SettingFragment");
            intent.putExtras(fragmentBundle);

            // Finishes the hosting activity before starting home, and turns off the transition
            // animation so the language switch looks like a redraw.
            requireActivity().finish();
            startActivity(intent);
            requireActivity().overridePendingTransition(0,0);
        }

    }

    public void setupLanguageClick() {
        languageChildLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showLanguageDialog();
            }
        });
    }

    private void showLanguageDialog() {

        LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
        // Inflated with no parent, because the dialog's own window supplies the layout parameters.
        View dialogView = dialogInflater.inflate(R.layout.dialog_language_option, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);

        Button chineseSimplifiedButton = (Button) dialogView.findViewById(R.id.btn_chinese_simplified);
        Button chineseTraditionalButton = (Button) dialogView.findViewById(R.id.btn_chinese_traditional);
        Button englishButton = (Button) dialogView.findViewById(R.id.btn_english);
        Button melayuButton = (Button) dialogView.findViewById(R.id.btn_melayu);
        Button CancelButton = (Button) dialogView.findViewById(R.id.btn_cancel);
        final LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        // Set the background color of dialog box
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The rounded dialog background and white cancel-button style are applied only on
            // Lollipop and later.
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            CancelButton.setBackgroundResource(R.drawable.common_dialog_button_white);
        }

        languageDialog = dialogBuilder.create();

        // A transparent window background lets the layout's own drawable define the dialog's
        // visible shape.
        languageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        languageDialog.show();

        // All four language buttons share one listener, which tells them apart by view id.
        chineseSimplifiedButton.setOnClickListener(languageClickListener);
        chineseTraditionalButton.setOnClickListener(languageClickListener);
        englishButton.setOnClickListener(languageClickListener);
        melayuButton.setOnClickListener(languageClickListener);

        CancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                languageDialog.dismiss();
            }
        });
    }

    /**
     * Dismisses the dialog, then maps the tapped button to a server code and a locale tag. English
     * maps to "EN"/"en", Melayu to "MY"/"ms", Simplified Chinese to "SC"/"zh", and Traditional
     * Chinese to "TC"/"za".
     */
    private View.OnClickListener languageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            languageDialog.dismiss();

            switch (v.getId()) {
                case R.id.btn_english:
                    languageCode = "EN";
                    changeLanguage("en");
                    break;
                case R.id.btn_melayu:
                    languageCode = "MY";
                    changeLanguage("ms");
                    break;
                case R.id.btn_chinese_simplified:
                    languageCode = "SC";
                    changeLanguage("zh");
                    break;
                case R.id.btn_chinese_traditional:
                    languageCode = "TC";
                    changeLanguage("za");
                    break;
            }
        }
    };

    /**
     * The locale is applied on every pick, but saving, the server call and the label update happen
     * only when `languageCode` differs from the saved code.
     */
    public void changeLanguage(String langCode) {
        LocaleHelper.setLocale(new ContextWrapper(getActivity()), langCode);

        // The default "EN" means that picking English with nothing saved is treated as no change.
        // Nothing is written, and the label still reads English through its fallback.
        savedLanguageCode = prefs.getString("languageCode", "EN");

        // Example: saved "EN", then the user taps Melayu. `languageCode` is "MY", so "MY" is saved
        // and, for a logged-in user, sent as the "updtLanguage" action.
        if (!savedLanguageCode.equals(languageCode)) {

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("languageCode", languageCode).apply();

            // By this point the new code has already been saved to preferences, so a logged-out
            // user only gets the label updated, without the server call.
            if(!loggedIn) {
                updateLanguageLabel();
                return;
            }
            //send language to server
            new updtLanguage("updtLanguage", token, userId, languageCode).execute();
            updateLanguageLabel();
        }

    }

    /**
     * Sends the chosen language to the project web service. `onPreExecute` shows a loading dialog
     * on the UI thread, and `doInBackground` posts the request off the UI thread. `onPostExecute`
     * then closes the dialog and navigates home.
     */
    public class updtLanguage extends AsyncTask<String, Context, Void> {

        private final String action;
        private final String token;
        private final String userId;
        private final String language;

        WebService webService = new WebService();

        public updtLanguage(String action, String token, String userId, String language) {

            this.action = action;
            this.token = token;
            this.userId = userId;
            this.language = language;
        }

        /**
         * Writes the fragment's shared `requestParams`, `responseMap` and `responseSuccess` fields
         * instead of local ones.
         */
        @Override
        protected Void doInBackground(String... params) {
            // send the selected language to the server

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyUserId", userId);
            requestParams.put("sLanguage", language);

            responseMap = webService.invokeProjectService(requestParams);

            // The "success" entry is stored as a Boolean, but nothing in this class checks it
            // before navigating.
            responseSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {

            CommonUtilities.dismissProgressDialog();

            // Both navigations run after the request, whatever the server answered.
            navigateToHome();
            CommonUtilities.navigateHomeByRole(getActivity(), userType);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Turns the saved code into a display name. AR, SC, TC, EN and MY are matched ignoring case;
     * an empty or unknown code shows English.
     */
    private void updateLanguageLabel() {
        currentLanguageCode = prefs.getString("languageCode", "");

        String languageLabel = "";

        if(currentLanguageCode.equalsIgnoreCase("AR")) {
            languageLabel = getResources().getString(R.string.txt_arabic);

        } else if (currentLanguageCode.equalsIgnoreCase("SC")) {
            languageLabel = getResources().getString(R.string.txt_chinese_simplified);

        } else if (currentLanguageCode.equalsIgnoreCase("TC")) {
            languageLabel = getResources().getString(R.string.txt_chinese_traditional);

        } else if (currentLanguageCode.equalsIgnoreCase("EN")) {
            languageLabel = getResources().getString(R.string.txt_english);

        } else if (currentLanguageCode.equalsIgnoreCase("MY")) {
            languageLabel = getResources().getString(R.string.txt_bahasa_melayu);

        } else {
            languageLabel = getResources().getString(R.string.txt_english);
        }

        languageText.setText(languageLabel);
    }

}
