/*
 * Static helpers for the payment flow: they build the signed payment URL, turn a gateway query
 * string into JSON, compute SHA-256 hex digests and create a result Intent, along with small
 * network, asset and string utilities. buildPaymentUrl gets the password from PaymentClient and
 * hashes through sha256Hex, which uses toHex for its output. PaymentClient uses buildJsonFromQuery
 * to fill a query's raw response. No method keeps state between calls.
 */
package eghl.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import org.json.JSONObject;

import com.ixririx.ipjh.R;

import constants.PaymentKeys;

public class PaymentUtils {

    /**
     * TxnStatus is stored as an int extra, so readers must use getIntExtra, while the message and
     * the raw response are Strings.
     */
    public static Intent createResultIntent(
            int statusCode, String message, String rawResponse) {
        Intent intent = new Intent();
        intent.putExtra("TxnStatus", statusCode);
        intent.putExtra("TxnMessage", message);
        intent.putExtra("RawResponse", rawResponse);
        return intent;
    }

    /**
     * Returns null when extras is null. Works on a copy, drops EXCLUDED_KEYS, skips empty values,
     * and appends HashValue only when the supplied one is missing or empty.
     */
    public static String buildPaymentUrl(Context context, Bundle extras, String gatewayUrl) {


        String safePaymentUrl = null;

        if (extras != null) {
            Bundle bundle = new Bundle(extras);
            Uri uri = Uri.parse(gatewayUrl);
            Uri.Builder builder = uri.buildUpon();

            for (String param : PaymentKeys.EXCLUDED_KEYS) {
                bundle.remove(param);
            }

            for (String key : bundle.keySet()) {

                // String.valueOf turns non-String extras such as numbers into text. A null value
                // becomes "null", which is not empty and so is sent.
                String value = String.valueOf(bundle.get(key));
                if (!TextUtils.isEmpty(value)) {
                    builder.appendQueryParameter(key, value);
                }
            }

            if (TextUtils.isEmpty(bundle.getString("HashValue"))) { // no hash supplied, so compute it here

                // Reads the password from the original extras rather than the filtered copy, so a
                // Password listed in EXCLUDED_KEYS is still found here.
                String password = PaymentClient.getInstance()
                        .resolvePassword(
                                context,
                                extras);

                String[] mandatoryKeys = PaymentKeys.HASH_KEYS;
                StringBuilder stringBuilder = new StringBuilder();
                // Uses the same hash layout as PaymentClient.buildQueryUrl: the password, then
                // each HASH_KEYS value of the filtered copy in order, with "null" for any key that
                // is absent.
                stringBuilder.append(password);
                for (String key : mandatoryKeys) {
                    stringBuilder.append(bundle.getString(key));
                }
                String hash = sha256Hex(stringBuilder.toString()).trim();
                builder.appendQueryParameter("HashValue", hash);
            }

            // The sdk parameter comes after any HashValue, whether it was supplied in the extras
            // loop or computed just above.
            builder.appendQueryParameter("sdk", context.getString(R.string.sdk_version));

            safePaymentUrl = builder.toString();
            AppLogger.log("Utils", "buildPaymentURL: " + safePaymentUrl);
        }

        return safePaymentUrl;
    }

    public static String buildJsonFromQuery(Uri uri) {

        try {

            Set<String> queryParameterNames = uri.getQueryParameterNames();
            JSONObject jsonObject = new JSONObject();

            // Each name appears once, with its first value, and a null value is stored as an empty
            // string.
            for (String queryParameterName : queryParameterNames) {
                String queryParameter = uri.getQueryParameter(queryParameterName) != null ?
                                        uri.getQueryParameter(
                                                queryParameterName) :
                                        "";

                // indexOf returns the first match, so when the first carriage return is at index 0
                // none are removed; otherwise replace removes every one. For "12\r" the stored
                // value is "12", and the newline check below works the same way.
                if (queryParameter.indexOf("\r") > 0) {
                    queryParameter = queryParameter.replace("\r", "");
                }

                if (queryParameter.indexOf("\n") > 0) {
                    queryParameter = queryParameter.replace("\n", "");
                }
                jsonObject.put(queryParameterName, queryParameter);
            }

            // Any exception is logged and yields an empty string, which PaymentClient treats as no
            // JSON.
            return jsonObject.toString();
        } catch (Exception e) {
            AppLogger.logError("Utils", "Error converting to json", e);
        }
        return "";
    }

    public static String sha256Hex(String text)

    {
        MessageDigest digester = null;

        try {
            digester = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            AppLogger.log("hash sha256", e.toString());
        }
        digester.reset();
        // getBytes uses the platform default charset; the 32-byte digest becomes 64 lowercase hex
        // characters.
        byte[] digest = digester.digest(text.getBytes());
        return toHex(digest, 0, digest.length);
    }

    public static String stripQuery(String url) {
        int i = url.indexOf('?');
        if (i > 0) {
            url = url.substring(0, i);
        }
        return url;
    }

    static private String toHex(byte[] bytes, int start, int end)

    {
        String hex = "";
        for (int i = start; ; i++) {
            if (i >= end) {
                return hex;
            }
            int j = bytes[i];
            // signed byte to its unsigned value
            if (j < 0) {
                // Adding 255 and then 1 adds 256, so byte -1 becomes 255 and prints as "ff". Each
                // byte always gives two digits; for example, 10 gives "0a".
                j += 255;
                j++;
            }
            hex =
                    hex +
                            Integer.toHexString(j >> 4) +
                            Integer.toHexString(j & 0xF);

        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String readAssetText(Context context, String name)
            throws IOException {
        BufferedReader reader =
                new BufferedReader(
                        new InputStreamReader(context.getAssets()
                                                      .open(name)));

        StringBuilder stringBuilder = new StringBuilder();
        // readLine drops line terminators, so the lines are joined with no newline between them.
        String line = reader.readLine();
        while (line != null) {
            stringBuilder.append(line);
            line = reader.readLine();
        }
        reader.close();
        return stringBuilder.toString();
    }

    /**
     * For "a=1;b=2" this returns "a=1&b=2"; null, empty or semicolon-free input is returned
     * unchanged.
     */
    public static String replaceSemicolons(String value) {
        if (!TextUtils.isEmpty(value) && value.contains(";")) {
            return value.replace(";", "&");
        }
        return value;
    }
}
