/*
 * Sends one request to merchantUrl + "/webService/ineighbour.php" through a SyncHttpClient, so
 * sendRequest blocks until the response handler has run and then returns the filled result map. It
 * chooses GET or POST, and how to read the data field, from the sRequestType and sAction values it
 * parses out of the params' string form. Both handlers write success ("true" or "false" as
 * strings), data and error into the result field, which is reset at the start of each call. A
 * response is judged by its "message" field when present, otherwise by its "status" field.
 */
package com.ixririx.ipjh.utils;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

/**
 * Connects to server, passes request via HTTP GET or POST method and gets response
 */
public class iMerchantWebService {
	HashMap<String, Object> result = new HashMap<String, Object>();
	HashMap<String, String> headers = new HashMap<String, String>();

	/**
	 * In milliseconds, that is two minutes.
	 */
	final int timeout = 120000;

	String caller = "";
	String action = "";
	/**
	 * requestType and action persist on the instance: a call without sRequestType reuses the
	 * previous call's value, and the first such call uses GET.
	 */
	String requestType = "GET";

	/**
	 *
	 * Constructor
	 */
	public iMerchantWebService() {

	}

	/**
	 * Sends request with the given parameters
	 *
	 * @param params
	 *            Set of Parameters
	 *
	 * @return success - boolean JSONObject returned by web service, data -
	 *         String containing the response data, error - String
	 *         containing error message
	 */
	public HashMap<String, Object> sendRequest(RequestParams params) {
		result.put("success", "false");
		result.put("data", null);
		result.put("error", "");

		// The class name of stack frame 3 is reduced twice for logging only. For example,
		// "com.a.Foo$Task" becomes "Foo$Task" and then "Foo".
		caller = getOuterName(getSimpleName(String.valueOf(Thread
				.currentThread().getStackTrace()[3].getClassName())));

		try {
			// Splits the params' string form into key=value pairs; for example,
			// "sAction=getX&sRequestType=POST" sets action to "getX" and requestType to "POST".
			// "sRequestType=" splits to a one-element array, so reading [1] throws; the catch logs
			// it and skips any later pairs.
			String[] elements = String.valueOf(params).split("&");
			String[][] elementElements = new String[elements.length][];
			int elementIndex = 0;
			for (String element : elements) {
				elementElements[elementIndex] = element.split("=");
				elementIndex++;
			}
			for (String[] elementElementElements : elementElements) {
				if (elementElementElements[0].equals("sRequestType")) {
					requestType = elementElementElements[1];
				}
				if (elementElementElements[0].equals("sAction")) {
					action = elementElementElements[1];
				}
			}
		} catch (Exception e) {
			Log.e("iMerchantWebService", "error:" + e);
		}

		AsyncHttpClient fd = new SyncHttpClient();
		fd.setTimeout(timeout);
		Log.d("iMerchantWebService", CommonUtilities.merchantUrl + "/webService/ineighbour.php?" + params);
		// Only the exact text "GET" selects GET; any other request type is sent as POST.
		if (requestType.equals("GET")) {
			fd.get(CommonUtilities.merchantUrl + "/webService/ineighbour.php?", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
									  byte[] responseBody) {
					try {
						JSONObject obj = new JSONObject(new String(responseBody,
								"UTF-8"));
						Log.i("iMerchantWebService", "caller:" + caller);
						String jsonResult = "";

						// When "message" is present it decides the outcome and "status" is not
						// read.
						if (obj.has("message")) {
							if(obj.getString("message").equals("Success"))
							{
								result.put("success", "true");
								switch (action) {
									default:
										result.put("data", String.valueOf(obj
												.getJSONArray("data")));
								}
							}
							else
							{
								result.put("success", "false");
								result.put("error", obj.getString("message"));
								jsonResult = "JSON response:" + result.get("error");
								Log.e("iMerchantWebService", jsonResult);
							}
						}
						else
						{
							if(obj.getString("status").equals("Success"))
							{
								result.put("success", "true");
								switch (action) {
									// For updateReview the data field is read as a plain string;
									// every other action reads it as a JSON array and stores that
									// array's text.
									case "updateReview":
										result.put("data", obj.getString("data"));
										break;
									default:
										result.put("data", String.valueOf(obj
												.getJSONArray("data")));
								}
							}
							else
							{
								result.put("success", "false");
								// Without a "message" field, the error text comes from the "data"
								// field.
								result.put("error", obj.getString("data"));
								jsonResult = "JSON response:" + result.get("error");
								Log.e("iMerchantWebService", jsonResult);
							}
						}
					} catch (JSONException e) {
						result.put(
								"error",
								"Error Occurred while parsing [Server's JSON response might be invalid]! e:"
										+ e);
						Log.e("iMerchantWebService", "" + result.get("error"));
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
									  byte[] responseBody, Throwable e) {
					// Only the error text is set here; success stays "false" from the reset at the
					// start of sendRequest.
					switch (statusCode) {
						case 404:
							result.put("error", "Requested resource not found");
							break;
						case 500:
							result.put("error", "Something went wrong at server end");
							break;
						default:
							result.put(
									"error",
									"Error("
											+ String.valueOf(statusCode)
											+ ") : Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well");
							break;
					}
					Log.e("iMerchantWebService", "" + result.get("error"));
				}
			});
		}
		else // For POST Method
		{
			fd.post(CommonUtilities.merchantUrl + "/webService/ineighbour.php?", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
									  byte[] responseBody) {

					String jsonString = "";
					try {
						jsonString = new String(responseBody, "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}

					try {
						JSONObject obj = new JSONObject(jsonString);
						String jsonResult = "";

						// The POST path never sets data, so callers get only success and error;
						// data stays null from the reset.
						if (obj.has("message")) {
							if(obj.getString("message").equals("Success"))
							{
								result.put("success", "true");
							}
							else
							{
								result.put("success", "false");
								result.put("error", obj.getString("message"));
								jsonResult = "JSON response:" + result.get("error");
								Log.e("iMerchantWebService", jsonResult);
							}
						}
						else
						{
							if(obj.getString("status").equals("Success"))
							{
								result.put("success", "true");
							}
							else
							{
								result.put("success", "false");
								// Unlike the GET path, the error text here is the "status" value
								// itself.
								result.put("error", obj.getString("status"));
								jsonResult = "JSON response:" + result.get("error");
								Log.e("iMerchantWebService", jsonResult);
							}
						}
					} catch (JSONException e) {
						result.put(
								"error",
								"Error Occurred while parsing [Server's JSON response might be invalid]! e:"
										+ e);
						Log.e("iMerchantWebService", result.get("error") + " response=" + jsonString);
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
									  byte[] responseBody, Throwable e) {
					switch (statusCode) {
						case 404:
							result.put("error", "Requested resource not found");
							break;
						case 500:
							result.put("error", "Something went wrong at server end");
							break;
						default:
							result.put(
									"error",
									"Error("
											+ String.valueOf(statusCode)
											+ ") : Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well");
							break;
					}
					Log.e("iMerchantWebService", "" + result.get("error"));
				}

				@Override
				public void onProgress(long byteWritten, long totalSize) {

				}
			});
		}

		return result;
	}

	/**
	 * Returns the text after the last dot, for example "a.b.C" gives "C"; text without a dot is
	 * returned unchanged, and null or empty gives "".
	 */
	private static String getSimpleName(String canonicalName) {
		if (canonicalName == null || "".equals(canonicalName))
			return "";
		int index = canonicalName.lastIndexOf('.');
		if (index < 0) {
			return canonicalName;
		}
		return canonicalName.substring(index + 1);
	}

	/**
	 * Cuts at the last '$', so "A$B$C" gives "A$B"; text without '$' is returned unchanged, and
	 * null or empty gives "".
	 */
	private static String getOuterName(String innerName) {
		if (innerName == null || "".equals(innerName))
			return "";
		int index = innerName.lastIndexOf('$');
		if (index < 0) {
			return innerName;
		}
		return innerName.substring(0, index);
	}
}
