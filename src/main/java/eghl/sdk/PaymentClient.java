/*
 * Talks to the payment gateway for an app. startPayment opens the payment activity with the
 * caller's extras, and queryTransaction sends a signed GET to the gateway and turns its reply into
 * a QueryResult. The gateway URL and password come from the request bundle first and from manifest
 * meta-data otherwise, through the resolve and read methods, which PaymentUtils also calls through
 * the shared instance. buildQueryUrl signs the request with a SHA-256 hash of the password plus
 * the hash-key values, then appends the other parameters. The single instance holds no fields of
 * its own.
 */
package eghl.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import callback.PaymentCallback;
import constants.QueryKeys;
import model.QueryResult;

import com.ixririx.ipjh.R;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public final class PaymentClient {

    /**
     * Created on the first getInstance call and kept from then on.
     */
    private static PaymentClient instance;

    /**
     * Lazily creates the one instance; it is synchronized so two threads calling at once cannot
     * each build their own.
     */
    public static synchronized PaymentClient getInstance() {
        if (instance == null) {
            instance = new PaymentClient();
        }

        return instance;
    }

    private PaymentClient() {
    }

    /**
     * Returns a HurlStack built on TlsSocketFactory. If the TLS context cannot be created it
     * returns a plain default HurlStack, so the query still goes out with the platform's default
     * protocols.
     */
    private HttpStack newHttpStack() {
        HurlStack hurlStack;

        try {
            hurlStack = new HurlStack(null, new TlsSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
            AppLogger.log("EGHL", "Could not create new stack for TLS v1.2");
            hurlStack = new HurlStack();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            AppLogger.log("EGHL", "Could not create new stack for TLS v1.2");
            hurlStack = new HurlStack();
        }
        return hurlStack;
    }

    /**
     * Starts the payment page
     *
     * @param extras   bundle containing the params for the payment page
     * @param activity the activity from which the {@link com.obsaria.sdk.payment.PaymentActivity} is launched
     */
    public void startPayment(Bundle extras, Activity activity) {

        launchPaymentActivity(extras, activity);

    }

    /**
     * Query the server to get transaction details
     *
     * @param context  A context
     * @param bundle   A bundle representing the parameters to be sent to the server
     * @param callback A {@link PaymentCallback} that gets called when the request is processed by the server. This
     *                 callback receives a {@link QueryResult} which contains the status and other details, or an
     *                 error such as a {@link com.android.volley.VolleyError}
     */
    public void queryTransaction(Context context, Bundle bundle, final PaymentCallback callback) {
        AppLogger.log("EGHL", "executeQuery: ");
        // Works on a copy because buildQueryUrl removes the excluded keys from the bundle it is
        // given; the caller's bundle is left as it was.
        Bundle bundleCopy = new Bundle(bundle);
        // Either value may be null when neither the bundle nor the manifest provides it.
        String paymentGateway = resolvePaymentGateway(context, bundleCopy);

        String password = resolvePassword(context, bundleCopy);

        RequestQueue requestQueue;
        /*
         * Android 4.4 (API 19) and below do not enable TLS v1.2 by default,
         * therefore Volley gets a stack with a socket factory that enables it
         */
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            HttpStack stack = newHttpStack();
            requestQueue = Volley.newRequestQueue(context, stack);
        } else {
            requestQueue = Volley.newRequestQueue(context);
        }

        String query = buildQueryUrl(context, bundleCopy, password, paymentGateway, QueryKeys.HASH_KEYS,
                                     QueryKeys.EXCLUDED_KEYS);

        AppLogger.log("EGHL", "Query: " + query);
        // The gateway body is expected as key=value pairs joined by &. An empty body or an HTML
        // page is reported to the callback as an IOException instead of a result.
        Request<String> request = new StringRequest(Request.Method.GET, query,
                                                  new Response.Listener<String>() {
                                                      @Override
                                                      public void onResponse(final String response) {
                                                          AppLogger.log("EGHL", "onResponse: " + response);
                                                          if (TextUtils.isEmpty(response)) {
                                                              callback.onError(new IOException("No Response body from server"));
                                                              return;
                                                          }
                                                          if (isHtmlResponse(response)) {
                                                              callback.onError(new IOException("Unexpected response from the server"));
                                                              return;
                                                          }
                                                          // Prefixing '?' makes Uri read the whole body as a
                                                          // query. For a body of TxnStatus=1&TxnExists=0,
                                                          // getQueryParameter("TxnStatus") yields "1", and
                                                          // keys that are absent leave null in the result.
                                                          Uri uri = Uri.parse("?" + response);
                                                          String txnStatus = uri.getQueryParameter("TxnStatus");
                                                          String txnExists = uri.getQueryParameter("TxnExists");
                                                          String queryDesc = uri.getQueryParameter("QueryDesc");
                                                          String txnMessage = uri.getQueryParameter("TxnMessage");
                                                          QueryResult result = new QueryResult();
                                                          result.setTxnExists(txnExists);
                                                          result.setTxnStatus(txnStatus);
                                                          result.setQueryDesc(queryDesc);
                                                          result.setTxnMessage(txnMessage);
                                                          // buildJsonFromQuery returns an empty string when
                                                          // conversion fails, and in that case the original
                                                          // body is kept as the raw response.
                                                          String json = PaymentUtils.buildJsonFromQuery(uri);
                                                          if (!TextUtils.isEmpty(json)) {
                                                              result.setRawResponse(json);
                                                          } else {
                                                              result.setRawResponse(response);
                                                          }
                                                          callback.onSuccess(result);

                                                      }
                                                  },
                                                  new Response.ErrorListener() {
                                                      @Override
                                                      public void onErrorResponse(final VolleyError error) {
                                                          callback.onError(error);
                                                          AppLogger.logError("EGHL", "onErrorResponse: ", error);
                                                      }
                                                  });
        // Initial timeout of 0 ms, one retry and a backoff multiplier of 1. Volley's HurlStack
        // passes the timeout to HttpURLConnection, where 0 means waiting without a limit.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));

        // Each call makes a new queue, and the request runs asynchronously; Volley delivers the
        // listener callbacks on the main thread.
        requestQueue.add(request);

    }

    /**
     * The hash input is the password followed by each queryKeys value in array order, and a
     * missing key adds the text "null" through StringBuilder. For password p and values a and b,
     * the digest is taken over "pab".
     */
    private String buildQueryUrl(Context context, Bundle bundle, String password, String paymentGW, String[] queryKeys,
                                 String[] excludeKeys) {
        Uri.Builder builder = Uri.parse(paymentGW).buildUpon();

        StringBuilder hash = new StringBuilder();
        hash.append(password);
        for (String key : queryKeys) {
            hash.append(bundle.getString(key));
        }

        // The hash is computed before excludeKeys are removed, so excluded parameters can still be
        // signed without being sent.
        String hashValue = PaymentUtils.sha256Hex(hash.toString()).trim();
        for (String key : excludeKeys) {
            bundle.remove(key);
        }
        // Every remaining key is sent, and getString yields null for any value that is not a
        // String. HashValue and the sdk version are appended after all bundle parameters.
        for (String key : bundle.keySet()) {
            builder.appendQueryParameter(key, bundle.getString(key));
        }
        builder.appendQueryParameter("HashValue", hashValue);
        builder.appendQueryParameter("sdk", context.getString(R.string.sdk_version));
        return builder.build().toString();
    }

    /**
     * Only an exact, case-sensitive "<!DOCTYPE html>" prefix counts as HTML; any other body is
     * parsed as a query string.
     */
    private boolean isHtmlResponse(String response) {
        if (response.startsWith("<!DOCTYPE html>")) {
            return true;
        }
        return false;
    }

    /**
     * Request code 321 identifies the payment result in the launching activity's onActivityResult.
     */
    private void launchPaymentActivity(Bundle extras, Activity activity) {

        Intent intent = new Intent(activity, com.obsaria.sdk.payment.PaymentActivity.class);

        intent.putExtras(extras);
        activity.startActivityForResult(intent, 321);
    }

    /**
     * Returns null, logging the message, when the app info lookup fails, the manifest has no
     * meta-data bundle (caught as a NullPointerException) or the bundle has no password.
     */
    protected String readPasswordFromManifest(Context context) {
        String message = "Password not found. Set it via PaymentParams.Builder or add a meta-data in the Manifest with the name of com.epay.eghl.sdk.PASSWORD";

        try {
            ApplicationInfo app = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;

            String password = bundle.getString("com.epay.eghl.sdk.PASSWORD");
            if (password == null) {
                AppLogger.error("EGHL", message);
            }

            return password;
        } catch (PackageManager.NameNotFoundException e) {
            message = "Password not found. Set it via PaymentParams.Builder or add a meta-data in the Manifest with the name of com.epay.eghl.sdk.PAYMENT_GATEWAY";
            AppLogger.logError("EGHL", message, e);
        } catch (NullPointerException e) {
            AppLogger.logError("EGHL", message, e);
        }

        return null;
    }

    /**
     * Does the same lookup as readPasswordFromManifest, but for the gateway key. It returns null,
     * after logging the reason, when the package info, the meta-data bundle or the key is missing.
     */
    public String readGatewayFromManifest(Context context) {
        String message = "Payment Gateway not found. Set it via PaymentParams.Builder or add a meta-data in the Manifest with the name of com.epay.eghl.sdk.PAYMENT_GATEWAY";

        try {
            ApplicationInfo app = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;

            String gateway = bundle.getString("com.epay.eghl.sdk.PAYMENT_GATEWAY");
            if (gateway == null) {
                AppLogger.error("EGHL", message);
            }

            return gateway;
        } catch (PackageManager.NameNotFoundException e) {

            AppLogger.logError("EGHL", message, e);
        } catch (NullPointerException e) {
            AppLogger.logError("EGHL", message, e);
        }

        return null;
    }

    /**
     * The bundle's Password wins when it is neither missing nor empty; otherwise the manifest is
     * read, which may return null.
     */
    public String resolvePassword(Context context, Bundle bundleCopy) {

        String password;
        if (!TextUtils.isEmpty(bundleCopy.getString("Password"))) {
            password = bundleCopy.getString("Password");
        } else {
            password = readPasswordFromManifest(context);
        }
        return password;
    }

    /**
     * Follows the same rule as resolvePassword for PaymentGateway: an empty string in the bundle
     * falls back to the manifest value.
     */
    public String resolvePaymentGateway(Context context, Bundle bundleCopy) {

        String paymentGateway;
        if (!TextUtils.isEmpty(bundleCopy.getString("PaymentGateway"))) {
            paymentGateway = bundleCopy.getString("PaymentGateway");
        } else {
            paymentGateway = readGatewayFromManifest(context);
        }
        return paymentGateway;
    }
}
