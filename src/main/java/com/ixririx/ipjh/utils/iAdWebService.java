/*
 * Requests a single ad record for a token and ad type from the project web service on a background
 * AsyncTask, then builds the ad's display URL on adHubUrl. The constructor calls loadAd
 * immediately. loadAd first checks the network and device compatibility, and if either check fails
 * it dismisses the progress dialog and shows a message. The task writes advId and advType in
 * doInBackground and adUrl in onPostExecute into the outer instance's fields, so getAdUrl and
 * getAdvType return null until a successful run has finished.
 */
package com.ixririx.ipjh.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.ixririx.ipjh.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * Fetches an ad's id and type from the server and builds its display URL
 */
public class iAdWebService {
    private String action = "getIadv";
    private String token;
    private Activity activity;

    /* variables for getIadvTask */
    public static getIadvTask task;
    Boolean success;
    HashMap<String, Object> response;
    JSONArray dataArray;
    /**
     * Shared by every run of the task; each run puts the same three keys again, overwriting the
     * earlier values.
     */
    RequestParams params = new RequestParams();

    /* input data */
    private String company;

    /* return contents */
    private String adUrl;
    private String advType;
    private String advId;
    private String type;


    /**
     *
     * Constructor
     */
    public iAdWebService(Activity activity, String token, String company, String type) {
        this.activity = activity;
        this.token = token;
        this.company = company;
        this.type = type;

        // Construction itself starts the request, so callers should read the getters only after
        // the task completes.
        loadAd();
    }

    public String getAdvType() {
        return advType;
    }

    public String getAdUrl() {
        return adUrl;
    }

    /* launch the ad (getIadv) task */
    public void loadAd() {

        if (CommonUtilities.isNetworkAvailable(activity)) {
            if (CommonUtilities.isDeviceCompatible()) {
                task = new getIadvTask(action, token, type);
                task.execute();

                CommonUtilities.pendingLogout = false;  // reset back to false every time

            } else {
                // No task is started on this path, so the progress dialog is closed here before
                // the message is shown.
                CommonUtilities.dismissProgressDialog();
                String message = activity.getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(activity, message, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            String message = activity.getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(activity, message, false);
        }

    }

    /**
     * Async Task to get the ad data (getIadv) from the web service
     */
    public class getIadvTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String adType;
        WebService webService = new WebService();

        getIadvTask(String action, String token, String type) {
            this.action = action;
            this.token = token;
            this.adType = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params1) {
            params.put("sAction", action);
            params.put("sToken", token);
            params.put("sType", adType);

            response = webService.invokeProjectService(params);
            // Boolean.parseBoolean is true only for the text "true", ignoring case; any other
            // value takes the failure branch.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    if (action == iAdWebService.this.action) {
                        // The data field is parsed as a JSON array and only its first element is
                        // read. An empty array makes getJSONObject(0) throw a JSONException, which
                        // is caught below and leaves advId and advType unchanged.
                        dataArray = new JSONArray(response.get("data").toString());
                        JSONObject resultsObject = dataArray.getJSONObject(0);

                        /* get ad's data */
                        advId = resultsObject.getString("advId");
                        advType = resultsObject.getString("advType");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("iAdWebService", "Fail to catch json data. ");
                }
            } else {
                Log.e("iAdWebService", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // get the display data and  set it into adUrl
            if (success) {
                // Runs on the main thread after doInBackground. For example, company "C1" and
                // advId "42" give adHubUrl + "/app/ad.php?iCompany=C1&iAdId=42".
                adUrl = CommonUtilities.adHubUrl + "/app/ad.php" + "?iCompany=" + company + "&iAdId=" + advId;
                Log.d("frag", "diplaylink: " + adUrl + " advtype: " + advType);

            }
        }
    }

}
