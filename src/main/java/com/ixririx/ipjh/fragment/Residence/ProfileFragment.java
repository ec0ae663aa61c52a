/*
 * Shows the signed-in user's profile screen. onCreate reads the session and starts a background
 * getUser2 request. When it returns, the name, email, mobile, nationality and ID views are filled,
 * and a QR image built from the user and unit IDs is shown with a round photo, avatar or logo laid
 * over it. If the account settings allow it, a bottom-banner advert is loaded into a WebView once
 * the ad service's task has finished, and links in it open in another activity. Toolbar and row
 * buttons open the language, edit-profile and change-password dialogs or swap to other fragments
 * through the back stack. The three web-service tasks all write the fragment's shared request,
 * response and success fields, and each one touches views only while the fragment is still added.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.MyAccount.UserEditProfileFragment;
import com.ixririx.ipjh.helper.LocaleHelper;
import com.ixririx.ipjh.qrcode.QRCodeEncoder;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;
import com.ixririx.ipjh.utils.iAdWebService;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

/**
 * Android calls onCreate before onCreateView, so the session values and the getUser2 request set
 * up in onCreate are already in place when the views are built.
 */
public class ProfileFragment extends Fragment {

    /**
     * One string serves several roles: the log tag, the back-stack name, the FRAGMENT_FROM value
     * passed to the next fragment, and the key under which CommonUtilities keeps this screen's
     * advert state.
     */
    private String tag = "ProfileFragment";

    private TextView residentName;
    private TextView emailView,mobileView,countryView,idNoView;
    private ImageView residentPhoto;
    private LinearLayout advertLayout,emptyLayout;
    private ImageButton toolbarIcon,backButton;

    /**
     * Both values are sent as sAction. getUser2Task also compares its action against getUserAction
     * to decide whether the reply holds user data to parse.
     */
    private String getUserAction = "getUser2";
    private String updtPasswordAction = "updtUserPassword";
    private TextView toolbarTitle;
    /**
     * Every web-service task in this fragment puts its keys into this same object instead of
     * building a new one.
     */
    RequestParams request = new RequestParams();
    private String username,userId,unit,email,mobile,country,userType,token,userGender,condoId;
    /**
     * These defaults are replaced by the session values in onCreate whenever the user is logged
     * in.
     */
    private String unitNo="",unitId="",lotNo="",userPhoto;
    private String userAccountsInfo="";

    private SharedPreferences prefs;
    /**
     * logoBitmap is filled by the image loader's listener. avatarBitmap keeps the most recent QR
     * image with the avatar or logo overlaid.
     */
    private Bitmap logoBitmap = null, avatarBitmap;
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Written on a background thread by whichever web-service task ran last, and read back in that
     * task's onPostExecute.
     */
    HashMap<String, Object> response;

    JSONArray dataArray;
    /**
     * Holds the outcome of the last web-service call; getUser2Task also sets it to false when the
     * reply's JSON can't be parsed.
     */
    Boolean success;

    Fragment informationFragment = null;

    private WebView webView;
    /**
     * Set to true by the page, HTTP and SSL error callbacks of myWebViewClient.
     */
    private boolean webError=false;


    private String companyId,companyName,companyLogo,companyType,cloudCompanyId,companyPropertyType;
    private String userName,photo,idType,nationality,idNo,userAccountCount,profileId;
    private ImageView logoView;
    private AccountSettingManager accountSettings;
    iAdWebService adService;
    /**
     * Stays FALSE unless the session is logged in. changeLanguage only sends the language update
     * to the server when this is TRUE.
     */
    Boolean loggedIn = Boolean.FALSE;
    /**
     * Comes from the FRAGMENT_FROM argument and decides whether the toolbar back button is shown.
     */
    private String fragmentFrom="";
    private String selectedLanguage, languageCode;
    private String previousLanguageCode;
    /**
     * Holds whichever of the language or settings dialogs was opened last; the dismiss handlers
     * act on that instance.
     */
    private AlertDialog optionDialog;
    private AlertDialog passwordDialog;
    private ImageButton cancelButton;
    private String iadvEnable="";
    private String iadvSuspended="";
    private String iadvBottomBanner="";
    /**
     * Taken from CommonUtilities.isFragmentClosed(tag). It becomes true after the user closes the
     * banner with the cancel button.
     */
    private boolean adLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything below runs only for a logged-in session. Otherwise the fields keep their
        // defaults and no profile request is made.
        SessionManager session = new SessionManager(getActivity().getApplicationContext());

        // have logged in
        if (session.isLoggedIn()) {
            loggedIn = Boolean.TRUE;

            // Each value is read from the session map by key. A key that isn't there gives null.
            HashMap<String, String> user = session.getUserDetails();
            username = user.get("username");
            userGender= user.get("usergender");
            companyId = user.get("companyid");
            cloudCompanyId = user.get("cloudcompanyid");
            companyName = user.get("companyname");
            userType = user.get("usertype");
            companyLogo = user.get("companylogo");
            userId = user.get("userid");
            token = user.get("token");
            companyType = user.get("companytype");
            companyPropertyType = user.get("companypropertytype");
            condoId=user.get("condoid");
            userPhoto= user.get("userphoto");

            userAccountsInfo= user.get("useraccountsinfo");
            userAccountCount = user.get("useraccountcount");

            unitNo = user.get("unitno");
            lotNo = user.get("lotno");
            unitId= user.get("unitid");
            profileId= user.get("profileid");

            // Arguments are read only in this logged-in branch. If there are none, fragmentFrom
            // stays empty and the back button stays hidden.
            Bundle bundle = this.getArguments();
            if(bundle!=null) {
                fragmentFrom = bundle.getString("FRAGMENT_FROM");
                Log.d(tag,"bundle: "+bundle);
            }

            accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
            HashMap<String, String> accSetting = accountSettings.getAccountSettingsMap();
            iadvEnable = accSetting.get("iadv_enable");
            iadvSuspended = accSetting.get("iadv_suspended");
            iadvBottomBanner = accSetting.get("iadv_bottom_banner");

            // Sets the shared CommonUtilities.isDebugMode flag only when iadv_enable is Y,
            // iadv_suspended is N and iadv_bottom_banner is Y, ignoring case. An empty or literal
            // "null" enable value stops the check early. onCreateView reads the flag to decide
            // whether to show the banner. Nothing here sets it back to false.
            if (iadvEnable != null) {
                if (!iadvEnable.isEmpty() ) {
                    if(!iadvEnable.equalsIgnoreCase("null")) {
                        if(iadvEnable.equalsIgnoreCase("Y")) {
                            if(iadvSuspended.equalsIgnoreCase("N")){
                                if(iadvBottomBanner.equalsIgnoreCase("Y")) {
                                    CommonUtilities.isDebugMode = true;
                                }
                            }
                        }
                    }
                }
            }
            // Starts the profile request before the view is inflated. The reply is applied to the
            // views in getUser2Task.onPostExecute.
            getUser(getUserAction, token);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        toolbarTitle = (TextView)rootView.findViewById(R.id.toolbar_profile_title);
        // The toolbar title is left blank on this screen, and the settings icon is shown instead.
        toolbarTitle.setText("");

        toolbarIcon = (ImageButton)rootView.findViewById(R.id.toolbar_profile_icon);
        toolbarIcon.setVisibility(View.VISIBLE);
        toolbarIcon.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.ic_action_settings));

        backButton = (ImageButton)rootView.findViewById(R.id.toolbar_back_btn);
        // The back button shows only when this screen was opened with FRAGMENT_FROM set to
        // MoreUserMenuFragment, matched ignoring case. When shown, it pops the back stack.
        if(fragmentFrom.equalsIgnoreCase("MoreUserMenuFragment")){
            backButton.setVisibility(View.VISIBLE);
        }else{
            backButton.setVisibility(View.GONE);
        }
        backButton.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.round_back_btn));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                (getActivity()).getSupportFragmentManager().popBackStack();
            }
        });

        // The same preferences file holds languageCode, which changeLanguage compares against and
        // updates.
        prefs = getActivity().getApplicationContext().getSharedPreferences("iPjHAppPref", Context.MODE_PRIVATE);

        logoView = (ImageView)rootView.findViewById(R.id.img_logo);
        residentPhoto = (ImageView)rootView.findViewById(R.id.img_resident_photo);
        residentName = (TextView)rootView.findViewById(R.id.tv_resident_name);
        emailView = (TextView)rootView.findViewById(R.id.tv_email);
        mobileView = (TextView)rootView.findViewById(R.id.tv_mobile);
        countryView = (TextView)rootView.findViewById(R.id.tv_country);
        idNoView = (TextView)rootView.findViewById(R.id.tv_id_no);
        emptyLayout = (LinearLayout)rootView.findViewById(R.id.ll_empty_layout);
        advertLayout = (LinearLayout)rootView.findViewById(R.id.ll_advertisement);
        webView = (WebView)rootView.findViewById(R.id.webView);
        cancelButton = (ImageButton)rootView.findViewById(R.id.img_cancel);

        // The transparent background lets the layout behind show through until the advert page has
        // drawn.
        webView.setBackgroundColor(Color.TRANSPARENT);

        Log.d(tag,"isadvertised: "+CommonUtilities.isDebugMode);
        // When adverts are enabled, the state is first refreshed through updateAdvertisementState.
        // adLoaded then tells whether the user has closed this screen's banner. With adverts off,
        // the banner area is swapped for the empty placeholder.
        if(CommonUtilities.isDebugMode) {

            CommonUtilities.isDrawerEnabled= CommonUtilities.updateAdvertisementState(tag,"single",CommonUtilities.isSessionExpired);
            adLoaded = CommonUtilities.isFragmentClosed(tag);
            // The banner has not been closed, so load it. If isSessionExpired is still false, set
            // it to true, record the state and start the advert timer for this tag.
            if(!adLoaded) {
                loadAdvertisement();
                if(!CommonUtilities.isSessionExpired) {
                    CommonUtilities.isSessionExpired = true;
                    CommonUtilities.isDrawerEnabled= CommonUtilities.updateAdvertisementState(tag,"single",true);
                    CommonUtilities.startAdvertisementTimer(tag);
                }
            } else {
                // The banner was closed earlier. It is reloaded only when isSessionExpired is
                // false and isDrawerEnabled is true; the session flag and timer are then updated
                // as in the branch above.
                if(!CommonUtilities.isSessionExpired) {
                    if(CommonUtilities.isDrawerEnabled) {
                        loadAdvertisement();//reload advert
                        CommonUtilities.isSessionExpired = true;
                        CommonUtilities.isDrawerEnabled= CommonUtilities.updateAdvertisementState(tag,"single",true);
                        CommonUtilities.startAdvertisementTimer(tag);
                    }
                }
            }
        }else{
            advertLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }

        // The logo loads asynchronously with memory and disk caching. The listener sets the image
        // whenever a non-null bitmap arrives.
        if (companyLogo != null && !companyLogo.equals("")) {
            final DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
            logoBitmap = null;
            imageLoader.loadImage(companyLogo, imageOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    logoBitmap = loadedImage;
                    if (loadedImage != null) logoView.setImageBitmap(loadedImage);
                }
            });
            // logoBitmap is non-null here only if the listener already ran before loadImage
            // returned. Otherwise a local placeholder is shown until the listener replaces it.
            if (logoBitmap != null) {
                try {
                    logoView.setImageBitmap(logoBitmap);
                } catch (Exception e) {
                    Log.e(tag, "image loader Error :" + e.getMessage());
                }

            } else {
                logoView.setVisibility(View.VISIBLE);
                if(companyPropertyType.equals("HIGHRISE"))
                    logoView.setImageResource(R.drawable.default_background);
                if(companyPropertyType.equals("LANDED"))
                    logoView.setImageResource(R.drawable.default_background);
                else
                    logoView.setImageResource(R.drawable.default_background);
            }
        } else {
            // With no logo URL, a local drawable is chosen by testing companyPropertyType. The
            // literal comes first so a null type does not throw.
            logoView.setVisibility(View.VISIBLE);
            if("HIGHRISE".equals(companyPropertyType))
                logoView.setImageResource(R.drawable.icn_neighbourhood_highrise);
            if("LANDED".equals(companyPropertyType))
                logoView.setImageResource(R.drawable.icn_neighbourhood_landed);
            else
                logoView.setImageResource(R.drawable.default_background);
        }

        // The QR payload is "R", the user ID, a dash and the unit ID. For example, userId "15" and
        // unitId "3" give "R15-3". This plain QR is shown at once; the getUser2 reply later
        // replaces it with an overlaid version built from the same payload.
        String myUnitID = "R"+userId+"-"+unitId;
        String qrcodeData = myUnitID;

        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(
                qrcodeData,
                null,
                "TEXT_TYPE",
                BarcodeFormat.QR_CODE.toString(),
                500);

        Bitmap qrcodeBitmap;
        // If encoding fails, the stack trace is printed and the photo view keeps whatever it had.
        try {

            qrcodeBitmap = qrCodeEncoder.encodeAsBitmap();
            residentPhoto.setImageBitmap(qrcodeBitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        // The settings icon opens the dialog that offers edit profile and change password.
        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingDialog();
            }
        });

        LinearLayout textButton = rootView.findViewById(R.id.btn_language);
        // The language row is wired through a method reference to onLanguageClicked, which opens
        // the language dialog.
        textButton.setOnClickListener(this::onLanguageClicked);

        LinearLayout btnInfo = rootView.findViewById(R.id.btn_information);

        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // navigateHomeByRole is called before the fragment swap below.
                CommonUtilities.navigateHomeByRole(getActivity(),userType);

                // This fragment is removed and InformationFragment is added to frame_container.
                // The transaction is put on the back stack under tag, so Back reverses the swap,
                // and FRAGMENT_FROM tells the new fragment where it came from.
                informationFragment = new InformationFragment();
                if (informationFragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", tag);
                    informationFragment.setArguments(bundle);
                    (getActivity()).getSupportFragmentManager().beginTransaction().remove(ProfileFragment.this)
                            .add(R.id.frame_container, informationFragment)
                            .addToBackStack(tag)
                            .commit();
                }
            }
        });

        residentPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setImageBitmap stores a BitmapDrawable, so the cast matches images set that way.
                // The preview shows that bitmap full screen on a translucent theme. It closes
                // through its close button, Back, or a touch outside.
                BitmapDrawable drawable = (BitmapDrawable) residentPhoto.getDrawable();
                Bitmap bitmap = drawable.getBitmap();
                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setContentView(R.layout.dialog_image_preview);
                Button btnIvClose = (Button) dialog.findViewById(R.id.btnIvClose);
                ImageView mImage = (ImageView) dialog.findViewById(R.id.iv_preview_image);
                mImage.setImageBitmap(bitmap);
                btnIvClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the banner shows the empty placeholder and records the closure with
                // markFragmentClosed(tag). The next onCreateView then reads it through
                // isFragmentClosed.
                advertLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                CommonUtilities.markFragmentClosed(tag);
            }
        });

        return rootView;
    }

    /**
     * Builds an iAdWebService for the "MOBILEBOTTOMBANNER" slot from the token and cloud company
     * ID, and sets up the WebView. It then shows the banner and loads getAdUrl once
     * iAdWebService.task reports FINISHED.
     */
    public  void loadAdvertisement(){

        adService = new iAdWebService(getActivity(),token,cloudCompanyId, "MOBILEBOTTOMBANNER");

        // JavaScript is on for the ad page. Pinch zoom is allowed without on-screen controls. The
        // wide viewport with overview mode fits the page to the view's width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        Log.d(tag,"link: "+adService.getAdUrl());

        // Custom chrome and view clients are attached before loading, so link clicks go through
        // openUri.
        webView.setWebChromeClient(new MyWebChromeClient (getActivity()));
        webView.setWebViewClient(new myWebViewClient());
        // Clearing the cache and history makes each call fetch the advert page again rather than
        // reuse a stored copy.
        webView.clearCache(true);
        webView.clearHistory();

        // If the ad task is still running, a one-second CountDownTimer polls it. Each onFinish
        // restarts the same timer, stored in CommonUtilities.retryTimer, until the status is
        // FINISHED, and only then shows the banner and loads the URL. For example, a task that
        // ends after 2.5 seconds is seen on the third onFinish, about 3 seconds in.
        if(iAdWebService.task.getStatus() != AsyncTask.Status.FINISHED) {
            CommonUtilities.retryTimer = new CountDownTimer(1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    Log.d(tag, "seconds remaining: " + millisUntilFinished / 1000);
                }

                public void onFinish() {
                    Log.d(tag, "Task status: " + iAdWebService.task.getStatus());
                    if (iAdWebService.task.getStatus() != AsyncTask.Status.FINISHED) { //Task not complete
                        Log.d(tag, "Task is finished.");
                        CommonUtilities.retryTimer.start();
                    } else { //Task complete,show advertisement webview
                        advertLayout.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(View.GONE);
                        webView.loadUrl(adService.getAdUrl());
                        Log.d(tag,"end");
                    }
                }
            }.start();

        }else{
            // The task had already finished, so the banner is shown and the advert URL is loaded
            // right away.
            advertLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            webView.loadUrl(adService.getAdUrl());
        }
    }

    /**
     * Returns a new ARGB bitmap that keeps only the pixels inside a circle centred on the input.
     * The radius is half the width. A 60 by 60 icon gives a circle centred at (30,30) with radius
     * 30, and the corners become transparent.
     */
    public Bitmap circleCrop(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
        paint.setAntiAlias(true);
        // Clearing to fully transparent means everything outside the circle stays see-through in
        // the output.
        canvas.drawARGB(0,0,0,0);
        paint.setColor(color);
        canvas.drawCircle(bitmap.getWidth()/2,bitmap.getHeight()/2,bitmap.getWidth()/2,paint);
        // SRC_IN keeps each source pixel only where the circle was drawn. The grey paint colour
        // therefore matters only for its opaque alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap,rect,rect,paint);
        return output;
    }

    /**
     * Starts getUser2Task only when a network is available and CommonUtilities.isDeviceCompatible
     * passes, then clears pendingLogout. In either failure case it dismisses any progress dialog
     * and shows a message, lost connection or no internet, instead of making the request.
     */
    public void  getUser (String action, String token){
        if (CommonUtilities.isNetworkAvailable(getActivity()))
            if (CommonUtilities.isDeviceCompatible()) {
                new ProfileFragment.getUser2Task(action, token).execute();
                CommonUtilities.pendingLogout = Boolean.FALSE;
            }else {
                CommonUtilities.dismissProgressDialog();
                String msg=getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg,false );
            }
        else {
            CommonUtilities.dismissProgressDialog();
            String msg=getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg,false );
        }
    }

    /**
     * Fetches the user's profile on a background thread into the fragment's fields. Its
     * onPostExecute then shows them and builds the QR image, either at once or through
     * DownloadImageTask2.
     */
    private class getUser2Task extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action,token;

        getUser2Task(String action, String token) {
            this.action = action;
            this.token = token;

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Request the user profile from the web service
            request.put("sAction", action);
            request.put("sToken", token);

            response =  webService.invokeProjectService(request);
            // Boolean.parseBoolean gives true only for the text "true", ignoring case. Any other
            // value, including "1", counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    if(action==getUserAction){
                        // Only the first object of the "data" array is read. A missing key throws
                        // JSONException, which marks the call as failed so onPostExecute leaves
                        // the views untouched.
                        dataArray = new JSONArray(response.get("data").toString());
                        JSONObject result = dataArray.getJSONObject(0);
                        userName =  result.getString("name");
                        unit = result.getString("unit");
                        email = result.getString("email");
                        mobile = result.getString("mobile");
                        country = result.getString("country");
                        nationality = result.getString("nationality");
                        idType = result.getString("idtype");
                        idNo = result.getString("idno");
                        photo = result.getString("photo");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(tag, "Fail to catch json data. ");
                    // Turning a parse error into failure keeps onPostExecute from reading profile
                    // fields that were never assigned.
                    success = false;
                }
            } else {
                Log.e(tag, "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * Draws the QR payload and lays the app logo over it. The logo is scaled to 60 by 60 and
         * cut into a circle first. The result is kept in avatarBitmap and shown in the photo view.
         */
        private void drawQrCode(QRCodeEncoder qrCodeEncoder){

            try {
                Bitmap qrcodeBitmap = qrCodeEncoder.encodeAsBitmap();
                Bitmap icon = BitmapFactory.decodeResource(getResources(),R.drawable.icn_pjh_logo);

                Bitmap.createScaledBitmap(icon, 160, 160, true);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                icon.compress(Bitmap.CompressFormat.JPEG, 60, bytes);
                icon = Bitmap.createScaledBitmap(icon, 60, 60, true);
                icon = circleCrop(icon);

                Bitmap overlay = CommonUtilities.overlayBitmaps(qrcodeBitmap, icon);
                avatarBitmap = overlay;
                residentPhoto.setImageBitmap(avatarBitmap);

            } catch (WriterException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // iAdFlag is set on every completion of this task, whether the request succeeded or
            // not.
            CommonUtilities.iAdFlag = true;
            // The reply may arrive after the fragment has been detached. At that point getActivity
            // and the views can no longer be used, so nothing is applied.
            if(isAdded()) {
                if (success) {
                    // A literal "null" or blank photo value means there is no photo, so the QR
                    // image gets the app logo. Otherwise the photo URL is downloaded and overlaid
                    // by DownloadImageTask2.
                    if (photo.equals("null") || photo.trim().equals("") || photo == null) {
                        final String myUnitID = "R"+userId+"-"+unitId;
                        final String qrcodeData = myUnitID;
                        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(
                                qrcodeData,
                                null,
                                "TEXT_TYPE",
                                BarcodeFormat.QR_CODE.toString(),
                                500);

                        getActivity().runOnUiThread(() -> drawQrCode(qrCodeEncoder));
                    } else {
                        new ProfileFragment.DownloadImageTask2(residentPhoto).execute(photo);
                    }

                    residentName.setText(userName);

                    // Each optional field is shown only when it is non-empty. For example, a
                    // mobile of "" hides mobileView rather than leaving a blank row.
                    if(!email.equals("")){
                        emailView.setVisibility(View.VISIBLE);
                        emailView.setText(email);
                    }else{
                        emailView.setVisibility(View.GONE);
                    }

                    if(!mobile.equals("")){
                        mobileView.setVisibility(View.VISIBLE);
                        mobileView.setText(mobile);
                    }else{
                        mobileView.setVisibility(View.GONE);
                    }

                    // The country row shows the nationality value from the reply, not the country
                    // value.
                    if(!nationality.equals("")){
                        countryView.setVisibility(View.VISIBLE);
                        countryView.setText(nationality);
                    }else{
                        countryView.setVisibility(View.GONE);
                    }

                    if(!idNo.equals("")){
                        idNoView.setVisibility(View.VISIBLE);
                        idNoView.setText(idNo);
                    }else{
                        idNoView.setVisibility(View.GONE);
                    }
                }
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }

    /**
     * Downloads a profile photo on a background thread. It then lays the photo, cropped round,
     * over the user's QR image; if the download gives no bitmap, a default avatar is used instead.
     */
    public class DownloadImageTask2 extends AsyncTask<String, Void, Bitmap> {

        ImageView imageView;
        Bitmap bitmap = null;


        public DownloadImageTask2(ImageView imageView) {

            this.imageView = imageView;
        }

        /**
         * Used when the photo download gives no bitmap. It chooses a default avatar from userType
         * and userGender, scales it to 60 by 60, crops it round and overlays it on the QR image.
         */
        private  void loadImage(QRCodeEncoder qrCodeEncoder) {
            try {
                Bitmap qrcodeBitmap = qrCodeEncoder.encodeAsBitmap();
                Bitmap icon = null;

                // For visitors, the gender letter M or F, ignoring case, picks the male or female
                // visitor picture, and any other value falls back to male. SECGUARDHS and SECGUARD
                // get the security logo. Every other type gets the male or female user picture,
                // chosen the same way.
                if (userType.equals("visitor")) {
                    if (userGender.equalsIgnoreCase("M")) {
                        icon = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo_male_visitor);
                    } else if (userGender.equalsIgnoreCase("F")) {
                        icon = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo_female_visitor);
                    } else {
                        icon = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo_male_visitor);
                    }
                } else if(userType.equals("SECGUARDHS") ||  userType.equals("SECGUARD")){
                    icon = BitmapFactory.decodeResource(getResources(), R.drawable.default_security_logo);
                } else{
                    try {
                        if (userGender.equalsIgnoreCase("M")) {
                            icon = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo_male_user);
                        } else if (userGender.equalsIgnoreCase("F")) {
                            icon = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo_female_user);
                        } else {
                            icon = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo_male_user);
                        }
                    } catch (Exception e) {
                        Log.e(tag, "Error :" + e.getMessage());
                    }
                }

                Bitmap.createScaledBitmap(icon, 160, 160, true);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                icon.compress(Bitmap.CompressFormat.JPEG, 60, bytes);

                icon  = Bitmap.createScaledBitmap(icon, 60, 60, true);
                icon = circleCrop(icon);

                Bitmap overlay = CommonUtilities.overlayBitmaps(qrcodeBitmap, icon);
                avatarBitmap = overlay;
                residentPhoto.setImageBitmap(avatarBitmap);

            } catch (WriterException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Bitmap doInBackground(String... urls) {

            // Only the first URL passed to execute is used.
            String imageUrl = urls[0];

            final DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
            // loadImageSync blocks, which is acceptable here because doInBackground runs off the
            // UI thread. Memory and disk caching let a later call reuse the image.
            bitmap = imageLoader.loadImageSync(imageUrl, imageOptions);
            return  bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // bitmap is the field set in doInBackground and holds the same image as result. It
            // decides between the downloaded photo and the default avatar.
            if(isAdded()) {
                if (bitmap != null){
                    // A one-element array lets the lambda below replace the image at each step,
                    // since a captured local variable cannot be reassigned.
                    Bitmap[] bitmapArray ={result};
                    // The new thread does nothing but post the lambda back to the UI thread, so
                    // the scaling, cropping and view update all run there.
                    new Thread(() -> getActivity().runOnUiThread(() -> {
                        Bitmap.createScaledBitmap(bitmapArray[0], 160, 160, true);
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        bitmapArray[0].compress(Bitmap.CompressFormat.JPEG,60, bytes);
                        // The photo is scaled to 60 by 60 and cropped round before it is overlaid,
                        // matching the size used for the default avatars.
                        bitmapArray[0]  = Bitmap.createScaledBitmap(bitmapArray[0], 60, 60, true);
                        bitmapArray[0]  = circleCrop(bitmapArray[0]);

                        final String myUnitID = "R"+userId+"-"+unitId;
                        final String qrcodeData = myUnitID;
                        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(
                                qrcodeData,
                                null,
                                "TEXT_TYPE",
                                BarcodeFormat.QR_CODE.toString(),
                                500);
                        try {
                            Bitmap qrcodeBitmap = qrCodeEncoder.encodeAsBitmap();
                            Bitmap icon = BitmapFactory.decodeResource(getResources(),R.drawable.default_background);
                            // If the cropped photo is present it is overlaid on the QR image;
                            // otherwise the default_background drawable is used. An error is
                            // logged, and the bitmap already in the array is shown.
                            if(bitmapArray[0] != null) {
                                Bitmap overlay = CommonUtilities.overlayBitmaps(qrcodeBitmap, bitmapArray[0]);
                                bitmapArray[0] = overlay;
                            }else {
                                Bitmap overlay = CommonUtilities.overlayBitmaps(qrcodeBitmap, icon);
                                bitmapArray[0] = overlay;
                            }
                        } catch (WriterException e) {
                            e.printStackTrace();
                        }catch (Exception e){
                            Log.d(tag,"Error :"+e.getMessage());
                        }
                        avatarBitmap = bitmapArray[0];
                        imageView.setImageBitmap(bitmapArray[0]);
                    })).start();

                }else{
                    // Download failed, so the QR image is built with a default avatar through
                    // loadImage, again run on the UI thread.
                    final String myUnitID = "R"+userId+"-"+unitId;
                    final String qrcodeData = myUnitID;
                    QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(
                            qrcodeData,
                            null,
                            "TEXT_TYPE",
                            BarcodeFormat.QR_CODE.toString(),
                            500);
                    new Thread(() -> getActivity().runOnUiThread(() -> loadImage(qrCodeEncoder))).start();
                }
            }
        }
    }

    private void onLanguageClicked(View view) {
        showLanguageDialog();
    }

    /**
     * Bound to the Cancel button of the language dialog. It closes the dialog without changing the
     * language.
     */
    private void dismissLanguageDialog(View view){
        optionDialog.dismiss();
    }

    /**
     * The dialog cannot be dismissed by Back or an outside touch; the user must pick a language or
     * press Cancel. The rounded dialog backgrounds are applied only on Lollipop and newer.
     */
    private void showLanguageDialog(){

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_language_option, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        Button btnChineseSimplifed = (Button) dialogView.findViewById(R.id.btn_chinese_simplified);
        Button btnChineseTraditional = (Button) dialogView.findViewById(R.id.btn_chinese_traditional);
        Button btnEnglish = (Button) dialogView.findViewById(R.id.btn_english);
        Button btnMelayu = (Button) dialogView.findViewById(R.id.btn_melayu);
        Button btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);
        LinearLayout layout_root = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            btnCancel.setBackgroundResource(R.drawable.common_dialog_button_white);
        }

        optionDialog = builder.create();
        // A transparent window background lets the layout's own rounded background show as the
        // dialog's shape.
        optionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        optionDialog.show();

        btnChineseSimplifed.setOnClickListener(languageClickListener);
        btnChineseTraditional.setOnClickListener(languageClickListener);
        btnEnglish.setOnClickListener(languageClickListener);
        btnMelayu.setOnClickListener(languageClickListener);
        btnCancel.setOnClickListener(this::dismissLanguageDialog);
    }

    /**
     * Closes the dialog, then maps the pressed button to a stored language code and a locale code:
     * SC with "zh", TC with "za", EN with "en", MY with "ms". An unknown view ID changes nothing.
     * languageCode is then re-read from preferences after any change.
     */
    private View.OnClickListener languageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            optionDialog.dismiss();
            switch (view.getId())
            {
                case R.id.btn_chinese_simplified:
                    selectedLanguage = "SC";
                    changeLanguage("zh");
                    break;
                case R.id.btn_chinese_traditional:
                    selectedLanguage = "TC";
                    changeLanguage("za");
                    break;
                case R.id.btn_english:
                    selectedLanguage = "EN";
                    changeLanguage("en");
                    break;
                case R.id.btn_melayu:
                    selectedLanguage = "MY";
                    changeLanguage("ms");
                    break;
            }
            languageCode = prefs.getString("languageCode","");
        }
    };

    /**
     * Applies the locale at once. It saves selectedLanguage and, for a logged-in user, sends it to
     * the server only when it differs from the stored code. For example, stored "EN" with English
     * picked does nothing more, while stored "EN" with Melayu picked saves "MY" and starts
     * updtLanguage.
     */
    public void changeLanguage(String lang){
        LocaleHelper.setLocale(new ContextWrapper(getActivity()), lang);
        previousLanguageCode = prefs.getString("languageCode","");
        if (!previousLanguageCode.equals(selectedLanguage)) {
            // commit writes the preference synchronously, so the new code is stored before the
            // request starts and before the activity is recreated.
            prefs.edit().putString("languageCode",selectedLanguage).commit();
            if (loggedIn) {
                updtLanguage profileUpdtLanguage = new updtLanguage("updtLanguage", token, userId, selectedLanguage);
                profileUpdtLanguage.execute();
            }
        }
    }

    /**
     * Sends the chosen language for the company user to the server behind a loading dialog. When
     * it finishes, the activity is recreated so the new locale takes effect. The server's success
     * value is stored but does not change what happens next.
     */
    public class updtLanguage extends AsyncTask<String, Context, Void> {
        WebService webService = new WebService();
        private final String action,token,companyUserId, language;

        public updtLanguage(String action, String token, String companyUserId, String language) {
            this.action = action;
            this.token = token;
            this.companyUserId = companyUserId;
            this.language = language;
        }

        @Override
        protected Void doInBackground(String... params) {

            // Send the selected language to the web service
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iCompanyUserId", companyUserId);
            request.put("sLanguage", language);

            response =  webService.invokeProjectService(request);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            CommonUtilities.dismissProgressDialog();
            if(isAdded()) {
                //recreate activity
                getActivity().recreate();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String msg=getResources().getString(R.string.loading_progress);
            CommonUtilities.showLoadingDialog(getActivity(), msg);

        }

    }

    /**
     * The settings dialog can be cancelled by Back or an outside touch. Each button closes it
     * before acting.
     */
    private void showSettingDialog(){

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_setting_option, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(true);

        Button btnEditProfile = (Button) dialogView.findViewById(R.id.btn_edit_profile);
        Button btnChangePass = (Button) dialogView.findViewById(R.id.btn_change_password);
        LinearLayout layout_root = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
        }

        optionDialog = builder.create();
        optionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        optionDialog.show();

        btnEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                optionDialog.dismiss();

                // Edit profile follows the same pattern as the information button:
                // navigateHomeByRole is called, then this fragment is replaced by
                // UserEditProfileFragment on the back stack.
                CommonUtilities.navigateHomeByRole(getActivity(),userType);
                Fragment fragment = new UserEditProfileFragment();
                FragmentManager fragmentManager = (getActivity()).getSupportFragmentManager();
                Bundle bundle = new Bundle();
                // These values are set by a successful getUser2 reply; before that they are still
                // null. userGender comes from the session instead.
                bundle.putString("userName",userName);
                bundle.putString("userEmail",email);
                bundle.putString("userMobile",mobile);
                bundle.putString("userGender",userGender);
                bundle.putString("userNationality",nationality);
                bundle.putString("userIdLicense",idNo);
                bundle.putString("userPhoto",photo);
                fragment.setArguments(bundle);
                fragmentManager.beginTransaction().remove(ProfileFragment.this)
                        .add(R.id.frame_container, fragment)
                        .addToBackStack(tag)
                        .commit();

            }
        });

        btnChangePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                optionDialog.dismiss();

                showChangePasswordDialog();

            }
        });
    }

    /**
     * Checks the three password fields, hashes the current and new passwords and starts
     * updtUserPassword. The dialog stays open until the user cancels or confirms the success
     * message.
     */
    private void showChangePasswordDialog(){

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_change_password, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        Button btnSave = (Button) dialogView.findViewById(R.id.btn_save);
        Button btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);
        EditText currentPassword = (EditText) dialogView.findViewById(R.id.edt_cur_password);
        EditText newPassword = (EditText) dialogView.findViewById(R.id.edt_new_password);
        EditText retypePassword = (EditText) dialogView.findViewById(R.id.edt_retype_password);
        LinearLayout linear_error = (LinearLayout)dialogView.findViewById(R.id.linear_error);
        TextView tv_error = (TextView)dialogView.findViewById(R.id.tv_error);
        LinearLayout layout_root = (LinearLayout)dialogView.findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            btnSave.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnCancel.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                currentPassword.setError(null);
                newPassword.setError(null);
                retypePassword.setError(null);

                // Store values at the time of the change attempt.
                String curPass = currentPassword.getText().toString();
                String newPass = newPassword.getText().toString();
                String retypePass = retypePassword.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // Check that all the fields are filled.
                if (TextUtils.isEmpty(retypePass)) {
                    retypePassword.setError(getString(R.string.error_field_required));
                    focusView = retypePassword;
                    cancel = true;
                }
                if (TextUtils.isEmpty(newPass)){
                    newPassword.setError(getString(R.string.error_field_required));
                    focusView = newPassword;
                    cancel = true;
                }
                if (TextUtils.isEmpty(curPass)) {
                    currentPassword.setError(getString(R.string.error_field_required));
                    focusView = currentPassword;
                    cancel = true;
                }

                // focusView is non-null whenever cancel is true, because every branch that sets
                // cancel also sets it.
                if (cancel) {
                    // There was an error; don't submit and focus the first
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    // A mismatch is reported before the strength check, and both use the inline
                    // error row rather than field errors.
                    if (!newPass.equals(retypePass)){
                        linear_error.setVisibility(View.VISIBLE);
                        tv_error.setText(getResources().getString(R.string.txt_password_not_match));
                    } else if (!CommonUtilities.isValidPassword(newPass) || newPass.length() < 8){
                        linear_error.setVisibility(View.VISIBLE);
                        tv_error.setText(getResources().getString(R.string.txt_password_requirement));
                    } else {
                        linear_error.setVisibility(View.GONE);
                        tv_error.setText("");

                        // Both passwords are passed through CommonUtilities.md5Hex, and the hashed
                        // forms are what get sent to the server.
                        curPass = CommonUtilities.md5Hex(curPass);
                        newPass = CommonUtilities.md5Hex(newPass);

                        // The same network and device checks as getUser, applied before the
                        // password request is started.
                        if (CommonUtilities.isNetworkAvailable(getActivity())) {
                            if (CommonUtilities.isDeviceCompatible()) {
                                new updtUserPassword(updtPasswordAction, token, userId, curPass, newPass).execute();
                                CommonUtilities.pendingLogout = Boolean.FALSE;
                            } else {
                                CommonUtilities.dismissProgressDialog();
                                String msg=getResources().getString(R.string.lost_connection_to_host);
                                CommonUtilities.showMessageDialog(getActivity(), msg,false );
                            }
                        } else {
                            String msg=getResources().getString(R.string.no_internet_connection);
                            CommonUtilities.showMessageDialog(getActivity(), msg,true );
                        }
                    }
                }
            }
        });
        // The dialog is created after the Save listener is attached. The Cancel listener is
        // attached after show, and it only closes this dialog.
        passwordDialog = builder.create();
        passwordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        passwordDialog.show();
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordDialog.dismiss();
            }
        });
    }

    /**
     * Posts the user ID with the hashed current and new passwords behind a loading dialog, then
     * reports the result in an alert.
     */
    private class updtUserPassword extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action,token,companyUserId, password, newPassword;

        updtUserPassword(String action, String token, String companyUserId, String password, String newPassword) {
            this.action = action;
            this.token = token;
            this.companyUserId = companyUserId;
            this.password = password;
            this.newPassword = newPassword;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Send the password change to the web service
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iCompanyUserId", companyUserId);
            request.put("sPassword", password);
            request.put("sNewPassword", newPassword);

            response =  webService.invokeProjectService(request);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();
            if(isAdded()) {
                AlertDialog.Builder builder;

                // On success, pressing OK also cancels the change-password dialog. On failure, the
                // server's message is shown and the password dialog stays open for another
                // attempt.
                if (success) {

                    builder = new AlertDialog.Builder(getActivity());

                    builder.setMessage(getResources().getString(R.string.txt_password_changed_success))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                    passwordDialog.cancel();
                                }
                            });

                } else{

                    // The failure text is read from the reply's "error" entry.
                    String errorMsg = response.get("error").toString();

                    builder = new AlertDialog.Builder(getActivity());

                    builder.setMessage(errorMsg)
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                }
                            });
                }

                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String msg=getResources().getString(R.string.loading_progress);
            CommonUtilities.showLoadingDialog(getActivity(), msg);

        }

    }

    //Advertisement WebView Chrome Client class
    private class MyWebChromeClient extends WebChromeClient {

        Context context=null ;
        public MyWebChromeClient (Context context){
            this.context = context ;
        }
        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
        }
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }
        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                                   JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
        }
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
        @Override
        public void onReceivedTouchIconUrl(WebView webView, String url,
                                           boolean precomposed) {
            super.onReceivedTouchIconUrl(webView, url, precomposed);
        }
    }

    /**
     * Most callbacks defer to WebViewClient. Load errors of any kind are recorded in webError, and
     * link navigation is sent to openUri.
     */
    public class myWebViewClient extends WebViewClient {
        @Override
        public void doUpdateVisitedHistory(WebView view, String url,
                                           boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
        }
        @Override
        public void onFormResubmission(WebView view, Message dontResend,
                                       Message resend) {
            super.onFormResubmission(view, dontResend, resend);
        }
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(tag,"onpagefinished: "+url);
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
        /**
         * The page, HTTP and SSL error callbacks only log and set webError; they do not call the
         * superclass.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            Log.d(tag,"onreceivederror");
            webError =true;
        }
        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                                              HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                        WebResourceResponse errorResponse) {
            Log.d(tag,"onreceivedhttperror");
            webError = true;
        }
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            Log.d(tag,"onreceivedsslerror");
            webError = true;
        }
        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
        }
        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            super.onUnhandledKeyEvent(view, event);
        }
        /**
         * On API 24 and newer, WebView calls the request-based overload. Each link is passed to
         * openUri, and returning true stops the WebView from loading the link itself.
         */
        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Open every link in another Activity that handles URLs
            return openUri(request.getUrl());
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            return openUri(uri);
        }
    }

    /**
     * Starts an ACTION_VIEW activity for the link and returns true to mark it handled. A null URI
     * returns false, which leaves the WebView to load it.
     */
    private boolean openUri(Uri uri) {
        if (uri != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
        return false;
    }
}
