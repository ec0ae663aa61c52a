package com.ixririx.ipjh.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.ixririx.ipjh.DrawerNew.NavDrawerItemChildNew;
import com.ixririx.ipjh.DrawerNew.NavDrawerItemNew;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.helper.Notifications;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * State and helpers shared by every screen: the server URLs, the progress and message dialogs,
 * the network checks, the settings maps that AccountSettingManager fills, and text, date and
 * hex helpers.
 */
public class CommonUtilities {

    private static final String TAG = "CommonUtilities";

    // ---- Server URLs ----------------------------------------------------------------------

    /** Host of the live server (no trailing slash); the system property ipjh.server.url sets it. */
    public static String liveServerUrl = System.getProperty("ipjh.server.url", "http://127.0.0.1:8080");
    /** Host of the test (SIT) server; the system property ipjh.test.server.url, else the live one. */
    public static String testServerUrl = System.getProperty("ipjh.test.server.url", liveServerUrl);
    /** The web host that LoginActivity recognises as the SIT one. */
    static final String TEST_WEB_URL = "https://test.i-neighbour.com";

    public static String appServerUrl;
    public static String merchantUrl;
    public static String adHubUrl;
    public static String baseUrl;
    public static String serverUrl;
    public static String urlShortenerUrl;
    public static boolean serverSwitchEnabled = false;
    public static boolean isOfflineMode = false;

    static {
        useProductionUrls();
    }

    /** Points every server field at the live server. */
    public static void useProductionUrls() {
        setServerUrls(liveServerUrl, liveServerUrl);
    }

    /** Points every server field at the test (SIT) server; web links use the SIT web host. */
    public static void useTestUrls() {
        setServerUrls(testServerUrl, TEST_WEB_URL);
    }

    private static void setServerUrls(String api, String web) {
        appServerUrl = api;
        merchantUrl = api;
        adHubUrl = api;
        serverUrl = api;
        urlShortenerUrl = api + "/shorten.php";
        baseUrl = web;
    }

    public static String getAppBaseUrl() {
        return appServerUrl;
    }

    public static String getUserAgent() {
        return "ipjh/" + appVersionCode + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    // ---- Device values for push registration (the *Url names hold device data) -------------

    public static String apiUrl, reportUrl, clientCode, imageUrl, appBaseUrl;
    public static String devicePlatform, deviceOwner, deviceActive, deviceModel, deviceUniqueId;
    public static String appVersionCode = "";

    // ---- Screen and session state ----------------------------------------------------------

    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);
    /** Set by the screens; WebService leaves out its maintenance dialog on SplashScreen and LoginActivity. */
    public static String currentActivityName = "";
    /** The role of the home screen last opened: RESIDENT, ADMIN or SECURITY. */
    public static String lastFragmentName = "";
    public static String currentTag = "";
    public static String projectCode = "";
    public static String pendingNotificationId;
    public static String pendingNotificationType;
    public static final int OCR_TYPE_IC = 1;
    public static final int OCR_TYPE_LICENSE = 2;

    public static boolean pendingLogout, X, x, externalActivityLaunched, backNavigated, contactSyncRequested;
    public static boolean accountSettingLoaded, isModuleSettingLoaded, isSystemRoleLoaded, isMenuAvailabilityLoaded;
    public static boolean isMenuLoaded, isModuleLoaded, isHomeMenuLoaded, hasPendingModule, moduleSettingPending;
    public static boolean clickEnabled = true, itemClickEnabled = true;
    public static boolean cameraPermissionGranted, isCameraPermissionGranted, isStoragePermissionGranted, locationPermissionGranted;
    public static boolean dataLoaded, isDataLoaded, fromNotification, greetingLoaded, greetingMessageShown, iAdFlag;
    public static boolean isAccessDenied, isAccountActivated, isAdvertisementEnabled, isAdvertisementShowing;
    public static boolean isAutoRefreshEnabled, isDebugMode, isDemoMode, isDrawerEnabled, isFirstLaunch, isLoggingOut;
    public static boolean isNotificationEnabled, isProfileLoaded, isRefreshing, isSessionExpired, loggedOut, loginRequired;
    public static Boolean firstLaunch = Boolean.TRUE, isFirstRequest = Boolean.TRUE, isRequestAllowed = Boolean.TRUE;

    public static CountDownTimer sessionTimer, retryTimer;
    public static Dialog updateDialog;

    // ---- Settings maps (filled by AccountSettingManager) ------------------------------------

    public static final HashMap<String, SystemRoleManager> systemRoleManagers = new HashMap<>();
    public static final HashMap<String, ModuleSettingManager> moduleSettingManagers = new HashMap<>();
    public static final HashMap<String, MenuAvailabilityManager> menuAvailabilityManagers = new HashMap<>();
    public static final HashMap<String, String> notificationToggles = new HashMap<>();
    public static final List<Notifications> notificationList = new ArrayList<>();
    public static final List<String> notificationModule = new ArrayList<>();
    public static final List<String> pendingModules = new ArrayList<>();

    // ---- Drawer state ------------------------------------------------------------------------

    public static final List<NavDrawerItemNew> drawerItems = new ArrayList<>();
    public static final List<NavDrawerItemNew> navDrawerItems = new ArrayList<>();
    public static final List<NavDrawerItemNew> residentDrawerItems = new ArrayList<>();
    public static final HashMap<String, List<NavDrawerItemChildNew>> drawerChildItems = new HashMap<>();
    public static final HashMap<String, List<NavDrawerItemChildNew>> navDrawerChildItems = new HashMap<>();
    public static final Map<String, List<NavDrawerItemNew>> drawerItemsByGroup = new LinkedHashMap<>();
    public static BaseExpandableListAdapter drawerExpandAdapter, navDrawerAdapter;
    /** The bottom menu of the home screen that is shown; each home sets it in onCreate. */
    public static AHBottomNavigation bottomNavigation;

    // ---- Network ----------------------------------------------------------------------------

    /** True when the device has a connected network. */
    public static boolean isNetworkAvailable(Context context) {
        remember(context);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when the app server (appServerUrl) accepts a connection within five seconds. */
    public static boolean isDeviceCompatible() {
        final boolean[] reachable = {false};
        Thread probe = new Thread(() -> {
            try (Socket socket = new Socket()) {
                URL url = new URL(appServerUrl);
                int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
                socket.connect(new InetSocketAddress(url.getHost(), port), 5000);
                reachable[0] = true;
            } catch (Exception e) {
                Log.d(TAG, "server not reachable: " + e.getMessage());
            }
        });
        probe.start();
        try {
            probe.join(6000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return reachable[0];
    }

    // ---- Dialogs ----------------------------------------------------------------------------

    private static ProgressDialog progressDialog;
    private static final Map<String, Boolean> closedAdverts = new HashMap<>();
    private static Runnable taskTimeout;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static void remember(Context context) {
        Activity activity = activityOf(context);
        if (activity != null) {
            currentActivity = new WeakReference<>(activity);
        }
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** The activity that last used these helpers, or null. */
    public static Context getCurrentActivityContext() {
        return currentActivity.get();
    }

    /** Shows the one modal progress dialog with the message; a dialog already shown is replaced. */
    public static void showLoadingDialog(Context context, String message) {
        remember(context);
        Activity activity = activityOf(context);
        if (activity == null || activity.isFinishing()) return;
        dismissProgressDialog();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing()) progressDialog.dismiss();
            } catch (Exception e) {
                logException(TAG, e);
            }
            progressDialog = null;
        }
    }

    /**
     * Ends a download's wait that failed or paused: closes its progress dialog on the UI thread and,
     * for a failure, says so while the screen is still there (activity not null). Called from the
     * thread that polls the download.
     */
    public static void endDownloadWait(final Activity activity, final Dialog dialog, final boolean failed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                dialog.dismiss();
                if (failed && activity != null)
                    Toast.makeText(activity, "Unable to download the document", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static boolean isProgressDialogShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    /** A message with an OK button; with closeActivity the activity finishes when OK is pressed. */
    public static void showMessageDialog(Context context, String message, final boolean closeActivity) {
        remember(context);
        final Activity activity = activityOf(context);
        if (activity == null || activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    if (closeActivity) activity.finish();
                })
                .show();
    }

    public static void showAccessDeniedDialog(Context context) {
        showMessageDialog(context, context.getString(R.string.txt_access_denied), false);
    }

    /**
     * The screen a page stands in within the activity's frame: its tab host when the page is a
     * tab's page (the host is what the activity's manager holds and hides), else the page itself.
     */
    public static Fragment screenOf(Fragment page) {
        return page.getParentFragment() != null ? page.getParentFragment() : page;
    }

    /** A notification's title and body shown in the given layout; with closeActivity OK finishes. */
    public static void showNotificationDialog(final Activity activity, String title, String body,
                                              final boolean closeActivity, final LinearLayout layout) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(body)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    layout.setVisibility(View.GONE);
                    if (closeActivity) activity.finish();
                })
                .show();
    }

    /** Tells the user the estate's settings (type MODULE_SETTING or SYSTEM_ROLE) changed. */
    public static void showUpdateSettingDialog(final Activity activity, String type, String userType) {
        if (updateDialog != null && updateDialog.isShowing()) return;
        updateDialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.txt_settings_updated)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> activity.recreate())
                .show();
    }

    /** Shows the count on the drawer's notifications entry (the one with code 2). */
    public static void updateNotificationBadge(Activity activity, int count, String userType) {
        for (NavDrawerItemNew item : drawerItems) {
            if (item.getCode() == 2) item.setBadgeCount(count);
        }
        if (drawerExpandAdapter != null) drawerExpandAdapter.notifyDataSetChanged();
    }

    public static void initNotificationToggles() {
        for (String type : new String[]{"PANIC", "ANNOUNCEMENT", "REPORT", "PJH_NEW_PROMOTION",
                "KEY_COLLECTION_UPDATE", "KEY_COLLECTION_REMINDER", "KEY_COLLECTION_CREATED",
                "DEFECT_REPORT_RESIDENT", "DEFECT_REPORT_ADMIN", "DEFECT_REPORT_REMINDER", "DEFECT_REPORT_REMINDER_OWNER1",
                "DEFECT_REPORT_REMINDER_OWNER2", "DEFECT_REPORT_REMINDER_OWNER3", "DEFECT_REPORT_SUBMITTED_ADMIN",
                "DEFECT_REPORT_APPROVED_ADMIN", "DEFECT_REPORT_APPROVED_RESIDENT", "DEFECT_REPORT_REJECTED_ADMIN",
                "DEFECT_REPORT_REJECTED_RESIDENT", "DEFECT_REPORT_APPROVED_PARTIAL_RESIDENT", "DEFECT_REPORT_STATUS_PS_RESIDENT"}) {
            notificationToggles.put(type, "Y");
        }
    }

    /** Shows an AVLoadingIndicatorView (or any view). */
    public static void showLoader(View loader) {
        loader.setVisibility(View.VISIBLE);
    }

    public static void hideLoader(View loader) {
        loader.setVisibility(View.GONE);
    }

    // ---- Activities and tasks ---------------------------------------------------------------

    /** Phones stay in portrait; tablets may rotate. */
    public static void setOrientationByScreenSize(Activity activity) {
        remember(activity);
        int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size < Configuration.SCREENLAYOUT_SIZE_LARGE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /** Records the home role of the user type (RESIDENT, ADMIN or SECURITY) and hides the keyboard. */
    public static void navigateHomeByRole(FragmentActivity activity, String userType) {
        if (userType != null) {
            String type = userType.toUpperCase(Locale.ROOT);
            if (type.startsWith("RESIDENT")) lastFragmentName = "RESIDENT";
            else if (type.startsWith("SECGUARD")) lastFragmentName = "SECURITY";
            else if (type.equals("OWNER") || type.equals("STAFF") || type.equals("COMMITTEE")) lastFragmentName = "ADMIN";
        }
        if (activity != null && activity.getCurrentFocus() != null) {
            hideKeyboard(activity, activity.getCurrentFocus());
        }
    }

    @SuppressWarnings("unchecked")
    public static void executeAsyncTask(AsyncTask task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
    }

    /** Cancels the task, closes the progress dialog and tells the user when it runs over 60 s. */
    public static void startTaskTimeout(final AsyncTask task) {
        cancelTaskTimer();
        final Context context = currentActivity.get();
        taskTimeout = () -> {
            if (task.getStatus() == AsyncTask.Status.RUNNING) {
                task.cancel(true);
                dismissProgressDialog();
                if (context != null) showMessageDialog(context, context.getString(R.string.txt_request_time_out), false);
            }
        };
        mainHandler.postDelayed(taskTimeout, 60000);
    }

    public static void cancelTaskTimer() {
        if (taskTimeout != null) {
            mainHandler.removeCallbacks(taskTimeout);
            taskTimeout = null;
        }
    }

    /**
     * Ends the session: the server is told (action Logout, its answer not awaited), the session
     * store (SessionManager's "iNeighbourPref") is wiped and the login screen opened over a
     * cleared task.
     */
    public static void logout(String token, Activity activity) {
        isLoggingOut = true;
        RequestParams params = new RequestParams();
        params.put("sAction", "Logout");
        params.put("sToken", token);
        new AsyncHttpClient().post(appServerUrl + "/webService/pjh_webservice.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                Log.d(TAG, "Logout not confirmed by the server: " + error);
            }
        });
        activity.getSharedPreferences("iNeighbourPref", Context.MODE_PRIVATE).edit().clear().commit();
        Intent login = new Intent().setClassName(activity, "com.ixririx.ipjh.activity.LoginActivity");
        login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(login);
        isLoggingOut = false;
    }

    // ---- Keyboard ---------------------------------------------------------------------------

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Touching the root outside a text field hides the keyboard. */
    public static void attachHideKeyboardOnTouch(final Context context, View root) {
        root.setOnTouchListener((v, event) -> {
            hideKeyboard(context, v);
            return false;
        });
    }

    /** Hides the bottom menu while the keyboard covers more than a quarter of the root view. */
    public static void observeKeyboardVisibility(final View root) {
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            android.graphics.Rect visible = new android.graphics.Rect();
            root.getWindowVisibleDisplayFrame(visible);
            int hidden = root.getRootView().getHeight() - visible.bottom;
            isDrawerEnabled = hidden <= root.getRootView().getHeight() / 4;
        });
    }

    // ---- Adverts ----------------------------------------------------------------------------

    public static boolean isFragmentClosed(String tag) {
        return Boolean.TRUE.equals(closedAdverts.get(tag));
    }

    public static void markFragmentClosed(String tag) {
        closedAdverts.put(tag, true);
    }

    /** The drawer stays enabled while no advert ("single" type) is shown for the tag. */
    public static boolean updateAdvertisementState(String tag, String type, boolean shown) {
        isAdvertisementShowing = shown && !isFragmentClosed(tag);
        return !isAdvertisementShowing;
    }

    /** After five minutes the advert of the tag may show again. */
    public static void startAdvertisementTimer(final String tag) {
        mainHandler.postDelayed(() -> {
            isSessionExpired = false;
            closedAdverts.remove(tag);
        }, 5 * 60 * 1000);
    }

    /**
     * Polls the ad task of an iAdWebService every half second; once it has finished, the advert of
     * the tag is shown full screen (unless the user closed it; closing it marks the tag closed)
     * and its timer starts.
     */
    public static void startAdPolling(final AsyncTask task, final Object adService, final Activity activity,
                                      final String type, final String tag) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || task == null) return;
                if (task.getStatus() != AsyncTask.Status.FINISHED) {
                    mainHandler.postDelayed(this, 500);
                } else if (!isFragmentClosed(tag)) {
                    isSessionExpired = true;
                    isDrawerEnabled = updateAdvertisementState(tag, type, true);
                    startAdvertisementTimer(tag);
                    String url = ((iAdWebService) adService).getAdUrl();
                    if (url != null) {
                        android.webkit.WebView page = new android.webkit.WebView(activity);
                        page.loadUrl(url);
                        Dialog popup = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        popup.setContentView(page);
                        popup.setOnCancelListener(dialog -> markFragmentClosed(tag));
                        popup.show();
                    }
                }
            }
        }, 500);
    }

    // ---- Text -------------------------------------------------------------------------------

    /** Server text (HTML entities) as display text. */
    public static String encodeSecureValue(String value) {
        if (value == null) return null;
        return Html.fromHtml(value).toString();
    }

    /** User text for a request: HTML-escaped, as the server stores it. */
    public static String transformSecureValue(String value) {
        if (value == null) return null;
        return TextUtils.htmlEncode(value);
    }

    /** The password as sent in sPassword: MD5 of its UTF-8 bytes in lowercase hex. */
    public static String md5Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String capitalize(String value) {
        if (TextUtils.isEmpty(value)) return value;
        return value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1).toLowerCase(Locale.ROOT);
    }

    /** "WORK_VISIT" or "work visit" gives "Work Visit". */
    public static String formatVisitPurpose(String purpose) {
        if (purpose == null) return null;
        StringBuilder out = new StringBuilder();
        for (String word : purpose.replace('_', ' ').trim().split("\\s+")) {
            if (out.length() > 0) out.append(' ');
            out.append(capitalize(word));
        }
        return out.toString();
    }

    public static String generateRandomString(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        SecureRandom random = new SecureRandom();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) out.append(chars.charAt(random.nextInt(chars.length())));
        return out.toString();
    }

    /** Zero-pads on the left to the width, e.g. ("42", 5) gives "00042". */
    public static String padLeft(String value, int width) {
        StringBuilder out = new StringBuilder(value);
        while (out.length() < width) out.insert(0, '0');
        return out.toString();
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** At least one letter and one digit, no spaces. */
    public static boolean isValidPassword(String password) {
        return password != null && password.matches("^(?=.*[A-Za-z])(?=.*\\d)\\S+$");
    }

    /** Whether the path or URL names an "image" or a "video" file, by its extension. */
    public static boolean isFileType(String path, String type) {
        if (path == null || type == null) return false;
        String name = path.toLowerCase(Locale.ROOT);
        int query = name.indexOf('?');
        if (query >= 0) name = name.substring(0, query);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        Set<String> images = new HashSet<>(java.util.Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif"));
        Set<String> videos = new HashSet<>(java.util.Arrays.asList("mp4", "3gp", "mov", "mkv", "webm", "avi"));
        if (type.equalsIgnoreCase("image")) return images.contains(ext);
        if (type.equalsIgnoreCase("video")) return videos.contains(ext);
        return false;
    }

    public static void logException(String tag, Exception e) {
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }

    // ---- Dates ------------------------------------------------------------------------------

    /** "yyyy-MM-dd" as "dd MMM yyyy". */
    public static String formatDate(String value) {
        return DateUtils.convertDateFormat("yyyy-MM-dd", "dd MMM yyyy", value);
    }

    /** "HH:mm:ss" (or "HH:mm") as "hh:mm a". */
    public static String formatTime(String value) {
        String pattern = value != null && value.length() > 5 ? "HH:mm:ss" : "HH:mm";
        return DateUtils.convertDateFormat(pattern, "hh:mm a", value);
    }

    /** "yyyy-MM-dd HH:mm:ss" as "dd MMM yyyy, hh:mm a". */
    public static String formatDateTime(String value) {
        return DateUtils.convertDateFormat("yyyy-MM-dd HH:mm:ss", "dd MMM yyyy, hh:mm a", value);
    }

    public static String formatDateTime(Context context, String value) {
        return formatDateTime(value);
    }

    /** "yyyy-MM-ddTHH:mm:ss" (ISO, the T optional) as "dd MMM yyyy, hh:mm a". */
    public static String formatIsoDateTime(String value) {
        return value == null ? null : formatDateTime(value.replace('T', ' '));
    }

    /** "yyyy-MM-dd" as "dd-MMM-yyyy". */
    public static String formatIsoDateToDashedDate(String value) {
        return DateUtils.convertDateFormat("yyyy-MM-dd", "dd-MMM-yyyy", value);
    }

    /** "yyyy-MM-dd" as "dd-MMM-yyyy, EEEE". */
    public static String formatIsoDateToDashedDateText(String value) {
        return DateUtils.convertDateFormat("yyyy-MM-dd", "dd-MMM-yyyy, EEEE", value);
    }

    /** "yyyy-MM-dd" as "EEEE, dd MMM yyyy". */
    public static String toDisplayDate(String value) {
        return DateUtils.convertDateFormat("yyyy-MM-dd", "EEEE, dd MMM yyyy", value);
    }

    public static String getCurrentDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    /** "dd-MMM-yyyy, hh:mm a" as e.g. "5 minutes ago". */
    public static String getRelativeTimeFromDisplay(Context context, String value) {
        return relative(value, "dd-MMM-yyyy, hh:mm a");
    }

    /** "yyyy-MM-dd HH:mm:ss" (or ISO with T) as e.g. "5 minutes ago". */
    public static String getRelativeTimeFromIso(Context context, String value) {
        return value == null ? null : relative(value.replace('T', ' '), "yyyy-MM-dd HH:mm:ss");
    }

    private static String relative(String value, String pattern) {
        try {
            long time = new SimpleDateFormat(pattern, Locale.ENGLISH).parse(value).getTime();
            return android.text.format.DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
        } catch (ParseException | NullPointerException e) {
            return value;
        }
    }

    // ---- Device -----------------------------------------------------------------------------

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.contains("sdk");
    }

    /** Push registration is skipped on emulators. */
    public static boolean isGcmDisabled() {
        return isEmulator();
    }

    public static void vibrate(Context context, int millis) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) vibrator.vibrate(millis);
    }

    /** The icon drawn in the centre of the QR code bitmap. */
    public static Bitmap overlayBitmaps(Bitmap qr, Bitmap icon) {
        Bitmap out = Bitmap.createBitmap(qr.getWidth(), qr.getHeight(), qr.getConfig() != null ? qr.getConfig() : Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(qr, 0, 0, null);
        int size = Math.min(qr.getWidth(), qr.getHeight()) / 4;
        Bitmap small = Bitmap.createScaledBitmap(icon, size, size, true);
        canvas.drawBitmap(small, (qr.getWidth() - size) / 2f, (qr.getHeight() - size) / 2f, null);
        return out;
    }

    // ---- Hex (card reader APDUs) -------------------------------------------------------------

    public static byte[] hexStringToBytes(String hex) {
        hex = hex.replace(" ", "");
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    /** The first length bytes as uppercase hex. */
    public static String bytesToHexString(byte[] bytes, int length) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length && i < bytes.length; i++) out.append(String.format("%02X", bytes[i] & 0xff));
        return out.toString();
    }

    public static String hexToAscii(String hex) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            out.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return out.toString();
    }
}
