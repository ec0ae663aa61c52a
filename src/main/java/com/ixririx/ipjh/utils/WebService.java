/*
 * Sends the app's requests to its backend and turns the JSON replies into either a Result object
 * or a shared result map. sendRequest makes a blocking OkHttp GET and hands the body to Result.
 * The four map-returning methods reset the responseData field and read sRequestType and sAction
 * out of the params, storing them in fields. They then choose a server path and run a
 * SyncHttpClient get or post, whose handler fills responseData before the method returns that same
 * map. The map, action, requestType, apiPath and callerName are instance fields, so a later call
 * on the same instance overwrites what an earlier caller was handed. A DB_ERROR reply can open the
 * maintenance dialog, whose button finishes the activity.
 */
package com.ixririx.ipjh.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.PanicButtonNewActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import timber.log.Timber;

public class WebService
{
	/**
	 * Shared reply map returned by every invoke method and uploadJsonAttachment; each call resets
	 * the keys success, data, error and reason, and success is always the string "true" or
	 * "false", never a Boolean.
	 */
	HashMap <String, Object> responseData = new HashMap <> ();
	/**
	 * Filled only by the Login and wsLogin cases of invokeProjectService and placed into
	 * responseData as data; it is never cleared, so a wsLogin after a Login on the same instance
	 * keeps the earlier keys and replaces only token.
	 */
	HashMap <String, String> sessionInfo = new HashMap <> ();

	/**
	 * Short class name of the code that called an invoke method, used only in log lines.
	 */
	String callerName = "";
	/**
	 * Set by sendRequest from RequestParams and by the invoke methods from the sAction pair; it
	 * keeps its last value when the params carry no sAction.
	 */
	String action = "";
	/**
	 * Reassigned by every request method before use, so this starting value matters only before
	 * the first call.
	 */
	String apiPath = "/webService/pjh_webservice.php";
	/**
	 * Only the exact string "GET" selects a get; any other value sent as sRequestType makes the
	 * invoke methods post, and the last value is kept across calls when no sRequestType pair is
	 * present.
	 */
	String requestType = "GET";

	/**
	 * 120000 ms is two minutes, used for OkHttp connect, read and write timeouts and for the
	 * SyncHttpClient timeout.
	 */
	final int timeoutMillis = 120000;
	/**
	 * Captured once at construction; showMaintenanceDialog builds its dialog with it and casts it
	 * to Activity when the OK button is pressed.
	 */
	Context context;
	private AlertDialog maintenanceDialog;

	/**
	 * Takes whatever activity context CommonUtilities reports as current at the moment of
	 * construction, so a WebService built on one screen keeps that screen's context even after the
	 * app moves on.
	 */
	public WebService ()
	{
		context = CommonUtilities.getCurrentActivityContext ();
	}


	/**
	 * Reads the stream line by line and joins the lines with no separator, so a reply spread over
	 * several lines arrives as one line; an IOException ends reading and the text read so far is
	 * returned.
	 */
	private String readStream (InputStream inputStream)
	{
		BufferedReader bufferedReader = new BufferedReader (new InputStreamReader (inputStream));
		StringBuilder stringBuilder = new StringBuilder ();
		String line;
		try
		{
			while ((line = bufferedReader.readLine ()) != null)
			{
				stringBuilder.append (line);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace ();
		}
		return stringBuilder.toString ();
	}

	/**
	 * Drops everything from the last '$' on, so "Outer$Inner$1" becomes "Outer$Inner"; null or
	 * empty gives "", and a name without '$' is returned unchanged.
	 */
	private static String stripInnerClassSuffix (String a_className)
	{
		if ((a_className == null) || ("".equals (a_className)))
		{
			return "";
		}

		int nIdx = a_className.lastIndexOf ('$');
		if (nIdx < 0)
		{
			return a_className;
		}

		return a_className.substring (0, nIdx);
	}

	/**
	 * Keeps only what follows the last '.', so "a.b.Outer$1" becomes "Outer$1"; null or empty
	 * gives "", and a name without '.' is returned unchanged.
	 */
	private static String stripPackageName (String a_className)
	{
		if ((a_className == null) || ("".equals (a_className)))
		{
			return "";
		}

		int nIdx = a_className.lastIndexOf ('.');
		if (nIdx < 0)
		{
			return a_className;
		}

		return a_className.substring (nIdx + 1);
	}

	/**
	 * Makes one blocking GET with OkHttp and returns a new Result every time, so unlike the map
	 * methods it shares no reply state between calls. Every failure path stores a message in the
	 * Result instead of throwing to the caller.
	 */
	public Result sendRequest (RequestParams requestParams)
	{
		Result result = new Result ();
		action = requestParams.getAction ();
		apiPath = "/webService/pjh_webservice.php";
		// Five membership actions go to the membership script; every other action falls back to
		// the path reset on the line above, so a path left over from an earlier call never leaks
		// in.
		if (action.equals ("getMembershipInfo") ||
			action.equals ("getPromotionList") ||
			action.equals ("getPromotionDetail") ||
			action.equals ("getPromoCategory") ||
			action.equals ("redeemPromotion"))
		{
			apiPath = "/webService/membership_webservice.php";
		}

		// The base URL comes from CommonUtilities.getAppBaseUrl, not appServerUrl as used by the
		// map methods, and RequestParams.buildUrl adds the query.
		String url = requestParams.buildUrl (CommonUtilities.getAppBaseUrl () + apiPath);
		Timber.d (callerName + ": " + url);
		Log.d ("WebService", url);

		// A new client is built for every call, each with the two-minute limit on connecting,
		// reading and writing.
		OkHttpClient client = (new OkHttpClient.Builder ())
			.connectTimeout (timeoutMillis, TimeUnit.MILLISECONDS)
			.readTimeout (timeoutMillis, TimeUnit.MILLISECONDS)
			.writeTimeout (timeoutMillis, TimeUnit.MILLISECONDS)
			.build ();

		Request request = new Request.Builder ()
			.url (url)
			.header ("User-Agent", CommonUtilities.getUserAgent ())
			.build ();

		try
		{
			// execute() blocks the calling thread until a reply arrives or a timeout or I/O error
			// throws, which is caught below.
			Response response = client.newCall (request).execute ();
			// isSuccessful covers HTTP codes 200 to 299 only; any other code goes to
			// setErrorFromStatusCode without the body being read.
			if (response.isSuccessful ())
			{
				try
				{
					String body = response.body ().string ();
					result.parseResponse (body, action);
				}
				catch (Exception e)
				{
					result.setMessage (e.getMessage ());
					CommonUtilities.logException ("WebService", e);
				}
			}
			else
			{
				result.setErrorFromStatusCode (response.code ());
				Timber.e (result.getMessage ());
			}
		}
		catch (Exception e)
		{
			result.setMessage (e.getMessage ());
			CommonUtilities.logException ("WebService", e);
		}

		return result;
	}


	//************** Start Main Web Service and its function calls ******************//
	public HashMap <String, Object> invokeMainWebService (com.loopj.android.http.RequestParams params)
	{
		// The four keys are reset first, so a call that fails before any handler runs returns
		// success "false", data null and empty error and reason.
		responseData.put ("success", "false");
		responseData.put ("data", null);
		responseData.put ("error", "");
		//for NOT_BELONGS error
		responseData.put ("reason", "");

		// Reads the class name at stack index 3 and shortens it with the two helpers, for example
		// "com.x.ui.LoginActivity$2" becomes "LoginActivity".
		callerName = stripInnerClassSuffix (stripPackageName (String.valueOf (Thread.currentThread ().getStackTrace ()[3].getClassName ())));

		try
		{
			String queryParam = String.valueOf (params);
			// Splits the string form of params on '&' and each piece on '=';
			// "sAction=getX&sRequestType=POST" sets action to "getX" and requestType to "POST". A
			// piece without '=' throws when order[1] is read, and the catch below keeps whatever
			// was assigned before that point.
			String[] param = queryParam.split ("&");

			String[][] orderArray = new String[param.length][];

			int i = 0;
			for (String p : param)
				orderArray[i++] = p.split ("=");

			for (String[] order : orderArray)
			{
				if (order[0].equals ("sRequestType"))
				{
					requestType = (order[1]);
				}
				if (order[0].equals ("sAction"))
				{
					action = order[1];
				}
			}
		}
		catch (Exception e)
		{
			Log.e ("WebService", "error:" + e);
		}

		// SyncHttpClient runs the request and its handler callbacks on the calling thread, which
		// is why responseData is already filled when the method returns below.
		final AsyncHttpClient fileDownloader = new SyncHttpClient ();
		fileDownloader.setTimeout (timeoutMillis);

		String url = CommonUtilities.appServerUrl;
		String queryString = String.valueOf (params);
		// This method always targets the handover checklist script, whatever the action is.
		apiPath = "/api/app/core/handover_checklist.php";

		if (requestType.equals ("GET"))
		{
			fileDownloader.get (CommonUtilities.appServerUrl + apiPath, params, new AsyncHttpResponseHandler ()
			{
				@Override
				public void onFailure (int statusCode, Header[] headers, byte[] responseBody, Throwable error)
				{
					// A failed request leaves success at "false" from the reset and sets only
					// error: 404 and 500 get fixed texts, and any other code, including 0 when no
					// reply arrived, gets the generic text with the code in it.
					if (statusCode == 404)
					{
						responseData.put ("error", "Requested resource not found");
					}
					else if (statusCode == 500)
					{
						responseData.put ("error", "Something went wrong at server end");
						if (!(CommonUtilities.currentActivityName.equals ("SplashScreen")) && !(CommonUtilities.currentActivityName.equals ("LoginActivity")))
						{
							Log.d ("WebService", "onHappen3");
						}
					}
					else
					{
						responseData.put ("error", "Error(" + String.valueOf (statusCode) + ") : Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well");
					}
					Log.e ("WebService", responseData.get ("error") + "");
				}

				@Override
				public void onSuccess (int statusCode, Header[] headers, byte[] response)
				{
					String jsonResponse = null;
					try
					{
						jsonResponse = new String (response, "UTF-8");
						JSONObject jsonResult = new JSONObject (jsonResponse);
						Log.i ("WebService", "caller:" + callerName);

						// Success is recognised only by a status value exactly equal to "Success";
						// a missing status key throws JSONException and lands in the parse-error
						// catch.
						if (jsonResult.getString ("status").equals ("Success"))
						{
							responseData.put ("success", "true");
							// addDefectSignatureAdmin expects data as a plain string; every other
							// action expects a JSON array and stores its text. Because success is
							// set to "true" first, a data value of the wrong type throws here and
							// leaves success "true" with the parse error in error.
							switch (action)
							{
								case "addDefectSignatureAdmin":
									responseData.put ("data", jsonResult.getString ("data"));
									break;
								default:
									responseData.put ("data", String.valueOf (jsonResult.getJSONArray ("data")));
							}
						}
						else
						{
							// The server's data field holds the error code in this shape and is
							// copied into error.
							responseData.put ("success", "false");
							responseData.put ("error", jsonResult.getString ("data"));
							// NOT_BELONGS replies also carry a reason that callers read from the
							// reason key; DB_ERROR instead opens the maintenance dialog unless the
							// current screen is the splash or login screen.
							if (jsonResult.getString ("data").equals ("NOT_BELONGS"))
							{
								responseData.put ("reason", jsonResult.getString ("reason"));
							}
							else if (jsonResult.getString ("data").equals ("DB_ERROR"))
							{
								if (!CommonUtilities.currentActivityName.equals ("SplashScreen") && !CommonUtilities.currentActivityName.equals ("LoginActivity"))
								{
									Log.d ("WebService", "onHappen2: " + jsonResult.getString ("data"));
									showMaintenanceDialog ();
								}
							}
							Log.e ("WebService", "JSON response:" + responseData.get ("error"));
						}
					}
					catch (JSONException e)
					{
						responseData.put ("error", "Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
						Log.e ("WebService", responseData.get ("error") + "");
						e.printStackTrace ();
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace ();
					}
				}
			});
		}
		else
		{
			fileDownloader.post (CommonUtilities.appServerUrl + apiPath, params, new AsyncHttpResponseHandler ()
			{
				@Override
				public void onFailure (int statusCode, Header[] headers, byte[] responseBody, Throwable error)
				{
					if (statusCode == 404)
					{
						responseData.put ("error", "Requested resource not found");
					}
					else if (statusCode == 500)
					{
						responseData.put ("error", "Something went wrong at server end");
						if (!(CommonUtilities.currentActivityName.equals ("SplashScreen")) && !(CommonUtilities.currentActivityName.equals ("LoginActivity")))
						{
							Log.d ("WebService", "onHappen6");
						}
					}
					else
					{
						responseData.put ("error", "Error(" + String.valueOf (statusCode) + ") : Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well");
					}
					Log.e ("WebService", responseData.get ("error") + "");
				}

				@Override
				public void onSuccess (int statusCode, Header[] headers, byte[] response)
				{
					// Decoding is kept in its own try, so if it failed jsonResponse would stay ""
					// and the JSONObject constructor below would throw, ending in the parse-error
					// catch.
					String jsonResponse = "";
					try
					{
						jsonResponse = new String (response, "UTF-8");
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace ();
					}

					try
					{
						JSONObject jsonResult = new JSONObject (jsonResponse);

						if (jsonResult.getString ("status").equals ("Success"))
						{
							responseData.put ("success", "true");
							// The post branch lists its own set of string-data actions; any action
							// not named here must get a JSON array in data.
							switch (action)
							{
								case "uploadEmergencyPhotos":
								case "addDefectCloseRemark":
								case "addDefectSignatureAdmin":
								case "addVisitor3":
								case "updtNeighbourhoodInfo":
								case "updtSecurityCompanyInfo2":
								case "updtSecurityGuard2":
								case "editVisitor":
								case "addWalkInVisitor4":
								case "addMyNewFavouriteVisitor":
								case "addDefectAttachment":
								case "editMyFavouriteList":
								case "addEventAttachment":
								case "updtUser2":
								case "activateResidentOwnerAcc":
								case "addReportAttachment":
								case "editAnnouncement3":
								case "addAnnouncementAttachment":
								case "addAttachment":
									responseData.put ("data", jsonResult.getString ("data"));
									break;
								default:
									responseData.put ("data", String.valueOf (jsonResult.getJSONArray ("data")));
							}
						}
						else
						{
							responseData.put ("success", "false");
							responseData.put ("error", jsonResult.getString ("data"));
							// Unlike the get branch, a post failure never copies a reason, and the
							// screen check applies to the debug log as well as to the DB_ERROR
							// dialog.
							if (!(CommonUtilities.currentActivityName.equals ("SplashScreen")) && !(CommonUtilities.currentActivityName.equals ("LoginActivity")))
							{
								Log.d ("WebService", "onFail5: " + jsonResult.getString ("data"));
								if (jsonResult.getString ("data").equals ("DB_ERROR"))
								{
									showMaintenanceDialog ();
								}
							}
							Log.e ("WebService", "JSON response:" + responseData.get ("error"));
						}
					}
					catch (JSONException e)
					{
						responseData.put ("error", "Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
						Log.e ("WebService", responseData.get ("error") + " response=" + jsonResponse);
						e.printStackTrace ();
					}
				}
			});
		}

		return responseData;
	}


	public HashMap <String, Object> invokeAttachmentService (com.loopj.android.http.RequestParams params)
	{
		// Same flow as invokeMainWebService, but every request goes to the attachment script and
		// only uploadAttachment, deleteAttachment and, on get, addDefectSignatureAdmin return data
		// as a plain string.
		responseData.put ("success", "false");
		responseData.put ("data", null);
		responseData.put ("error", "");
		//for NOT_BELONGS error
		responseData.put ("reason", "");

		callerName = stripInnerClassSuffix (stripPackageName (String.valueOf (Thread.currentThread ().getStackTrace ()[3].getClassName ())));

		try
		{
			String queryParam = String.valueOf (params);
			String[] param = queryParam.split ("&");

			String[][] orderArray = new String[param.length][];

			int i = 0;
			for (String p : param)
				orderArray[i++] = p.split ("=");

			for (String[] order : orderArray)
			{
				if (order[0].equals ("sRequestType"))
				{
					requestType = (order[1]);
				}
				if (order[0].equals ("sAction"))
				{
					action = order[1];
				}
			}
		}
		catch (Exception e)
		{
			Log.e ("WebService", "error:" + e);
		}

		final AsyncHttpClient fileDownloader = new SyncHttpClient ();
		fileDownloader.setTimeout (timeoutMillis);

		String url = CommonUtilities.appServerUrl;
		String queryString = String.valueOf (params);
		// Fixed path; the action value chooses only how data is read, not where the request goes.
		apiPath = "/api/app/core/attachment.php";

		if (requestType.equals ("GET"))
		{
			fileDownloader.get (CommonUtilities.appServerUrl + apiPath, params, new AsyncHttpResponseHandler ()
			{
				@Override
				public void onFailure (int statusCode, Header[] headers, byte[] responseBody, Throwable error)
				{
					if (statusCode == 404)
					{
						responseData.put ("error", "Requested resource not found");
					}
					else if (statusCode == 500)
					{
						responseData.put ("error", "Something went wrong at server end");
						if (!(CommonUtilities.currentActivityName.equals ("SplashScreen")) && !(CommonUtilities.currentActivityName.equals ("LoginActivity")))
						{
							Log.d ("WebService", "onHappen3");
						}
					}
					else
					{
						responseData.put ("error", "Error(" + String.valueOf (statusCode) + ") : Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well");
					}
					Log.e ("WebService", responseData.get ("error") + "");
				}

				@Override
				public void onSuccess (int statusCode, Header[] headers, byte[] response)
				{
					String jsonResponse = null;
					try
					{
						jsonResponse = new String (response, "UTF-8");
						JSONObject jsonResult = new JSONObject (jsonResponse);
						Log.i ("WebService", "caller:" + callerName);

						if (jsonResult.getString ("status").equals ("Success"))
						{
							responseData.put ("success", "true");
							// In the get branch these three actions return data as a string; every
							// other action must return a JSON array or the parse-error catch runs
							// with success already "true".
							switch (action)
							{
								case "addDefectSignatureAdmin":
								case "uploadAttachment":
								case "deleteAttachment":
									responseData.put ("data", jsonResult.getString ("data"));
									break;
								default:
									responseData.put ("data", String.valueOf (jsonResult.getJSONArray ("data")));
							}
						}
						else
						{
							responseData.put ("success", "false");
							responseData.put ("error", jsonResult.getString ("data"));
							if (jsonResult.getString ("data").equals ("NOT_BELONGS"))
							{
								responseData.put ("reason", jsonResult.getString ("reason"));
							}
							else if (jsonResult.getString ("data").equals ("DB_ERROR"))
							{
								if (!CommonUtilities.currentActivityName.equals ("SplashScreen") && !CommonUtilities.currentActivityName.equals ("LoginActivity"))
								{
									Log.d ("WebService", "onHappen2: " + jsonResult.getString ("data"));
									showMaintenanceDialog ();
								}
							}
							Log.e ("WebService", "JSON response:" + responseData.get ("error"));
						}
					}
					catch (JSONException e)
					{
						responseData.put ("error", "Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
						Log.e ("WebService", responseData.get ("error") + "");
						e.printStackTrace ();
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace ();
					}
				}
			});
		}
		else
		{
			fileDownloader.post (CommonUtilities.appServerUrl + apiPath, params, new AsyncHttpResponseHandler ()
			{
				@Override
				public void onFailure (int statusCode, Header[] headers, byte[] responseBody, Throwable error)
				{
					if (statusCode == 404)
					{
						responseData.put ("error", "Requested resource not found");
					}
					else if (statusCode == 500)
					{
						responseData.put ("error", "Something went wrong at server end");
						if (!(CommonUtilities.currentActivityName.equals ("SplashScreen")) && !(CommonUtilities.currentActivityName.equals ("LoginActivity")))
						{
							Log.d ("WebService", "onHappen6");
						}
					}
					else
					{
						responseData.put ("error", "Error(" + String.valueOf (statusCode) + ") : Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well");
					}
					Log.e ("WebService", responseData.get ("error") + "");
				}

				@Override
				public void onSuccess (int statusCode, Header[] headers, byte[] response)
				{
					String jsonResponse = "";
					try
					{
						jsonResponse = new String (response, "UTF-8");
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace ();
					}

					try
					{
						JSONObject jsonResult = new JSONObject (jsonResponse);

						if (jsonResult.getString ("status").equals ("Success"))
						{
							responseData.put ("success", "true");
							// The post branch has no addDefectSignatureAdmin case, so on post that
							// action takes the array path.
							switch (action)
							{
								case "uploadAttachment":
								case "deleteAttachment":
									responseData.put ("data", jsonResult.getString ("data"));
									break;
								default:
									responseData.put ("data", String.valueOf (jsonResult.getJSONArray ("data")));
							}
						}
						else
						{
							responseData.put ("success", "false");
							responseData.put ("error", jsonResult.getString ("data"));
							if (!(CommonUtilities.currentActivityName.equals ("SplashScreen")) && !(CommonUtilities.currentActivityName.equals ("LoginActivity")))
							{
								Log.d ("WebService", "onFail5: " + jsonResult.getString ("data"));
								if (jsonResult.getString ("data").equals ("DB_ERROR"))
								{
									showMaintenanceDialog ();
								}
							}
							Log.e ("WebService", "JSON response:" + responseData.get ("error"));
						}
					}
					catch (JSONException e)
					{
						responseData.put ("error", "Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
						Log.e ("WebService", responseData.get ("error") + " response=" + jsonResponse);
						e.printStackTrace ();
					}
				}
			});
		}

		return responseData;
	}


	public HashMap <String, Object> invokeProjectService (com.loopj.android.http.RequestParams params)
	{
		// Same reset, caller lookup and parameter parsing as the other invoke methods, followed by
		// an action-based choice of script and two reply shapes handled on both get and post.
		responseData.put ("success", "false");
		responseData.put ("data", null);
		responseData.put ("error", "");
		//for NOT_BELONGS error
		responseData.put ("reason", "");

		callerName = stripInnerClassSuffix (stripPackageName (String.valueOf (Thread.currentThread ().getStackTrace ()[3].getClassName ())));

		try
		{
			String queryParam = String.valueOf (params);
			String[] param = queryParam.split ("&");

			String[][] orderArray = new String[param.length][];

			int i = 0;
			for (String p : param)
				orderArray[i++] = p.split ("=");

			for (String[] order : orderArray)
			{
				if (order[0].equals ("sRequestType"))
				{
					requestType = (order[1]);
				}
				if (order[0].equals ("sAction"))
				{
					action = order[1];
				}
			}
		}
		catch (Exception e)
		{
			Log.e ("WebService", "error:" + e);
		}

		final AsyncHttpClient fileDownloader = new SyncHttpClient ();
		fileDownloader.setTimeout (timeoutMillis);

		String url = CommonUtilities.appServerUrl;
		String queryString = String.valueOf (params);

		// Project and membership actions and three handover actions have their own scripts;
		// anything else, including an empty action, goes to the main web service script.
		if (action.equals ("getProject") ||
			action.equals ("getProjectNews") ||
			action.equals ("getProjectFAQ") ||
			action.equals ("addProjectRegistration") ||
			action.equals ("addProjectBookmark") ||
			action.equals ("getProjectNews2") ||
			action.equals ("getProjectEvents"))
		{
			apiPath = "/webService/project.php";
		}
		else if (action.equals ("getMembershipInfo"))
		{
			apiPath = "/webService/membership_webservice.php";
		}
		else if (action.equals ("getHandoverBlocks") ||
				 action.equals ("getHandoverUnits") ||
				 action.equals ("getCompanyAvailableForms"))
		{
			apiPath = "/api/app/core/handover_checklist.php";
		}
		else
		{
			apiPath = "/webService/pjh_webservice.php";
		}

		if (requestType.equals ("GET"))
		{
			fileDownloader.get (CommonUtilities.appServerUrl + apiPath, params, new AsyncHttpResponseHandler ()
			{
				@Override
				public void onFailure (int statusCode, Header[] headers, byte[] responseBody, Throwable error)
				{
					if (statusCode == 404)
					{
						responseData.put ("error", "Requested resource not found");
					}
					else if (statusCode == 500)
					{
						responseData.put ("error", "Something went wrong at server end");
						if (!(CommonUtilities.currentActivityName.equals ("SplashScreen")) && !(CommonUtilities.currentActivityName.equals ("LoginActivity")))
						{
							Log.d ("WebService", "onHappen3");
						}
					}
					else
					{
						responseData.put ("error", "Error(" + String.valueOf (statusCode) + ") : Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well");
					}
					Log.e ("WebService", responseData.get ("error") + "");
				}

				@Override
				public void onSuccess (int statusCode, Header[] headers, byte[] response)
				{
					String jsonResponse = null;
					try
					{
						jsonResponse = new String (response, "UTF-8");
						JSONObject jsonResult = new JSONObject (jsonResponse);
						Log.i ("WebService", "caller:" + callerName);

						// Replies come in two shapes: one with a non-empty message field, where
						// message "Success" means success, and one keyed on status. A reply whose
						// message is empty or missing is judged by status instead.
						if (jsonResult.has ("message") && !(jsonResult.getString ("message").equals ("")))
						{
							if (jsonResult.getString ("message").equals ("Success"))
							{
								responseData.put ("success", "true");
								switch (action)
								{
									case "logout":
										responseData.put ("data", "Success");
										break;
									// Login copies fourteen session fields into sessionInfo; a
									// missing one throws JSONException, which leaves success
									// "true" with a parse error while keeping any fields already
									// copied.
									case "Login":
										sessionInfo.put ("token", jsonResult.getString ("token"));
										sessionInfo.put ("userid", jsonResult.getString ("userid"));
										sessionInfo.put ("companyid", jsonResult.getString ("companyid"));
										sessionInfo.put ("companytype", jsonResult.getString ("companytype"));
										sessionInfo.put ("companypropertytype", jsonResult.getString ("companypropertytype"));
										sessionInfo.put ("usertype", jsonResult.getString ("usertype"));
										sessionInfo.put ("username", jsonResult.getString ("username"));
										sessionInfo.put ("usergender", jsonResult.getString ("usergender"));
										sessionInfo.put ("companyname", jsonResult.getString ("companyname"));
										sessionInfo.put ("condoid", jsonResult.getString ("condoid"));
										sessionInfo.put ("companylogo", jsonResult.getString ("companylogo"));
										sessionInfo.put ("userphoto", jsonResult.getString ("userphoto"));
										sessionInfo.put ("language", jsonResult.getString ("language"));
										sessionInfo.put ("profilenumber", jsonResult.getString ("profilenumber"));
										responseData.put ("data", sessionInfo);
										break;
									// wsLogin replaces only the token in the shared sessionInfo
									// map.
									case "wsLogin":
										sessionInfo.put ("token", jsonResult.getString ("token"));
										responseData.put ("data", sessionInfo);
										break;
									case "setActiveEmergencyContacts":
									case "updtUser":
									case "updtCompany":
									case "updtUnitStatus":
									case "updtVisitorStatus":
									case "updtSecurityCompanyInfo":
									case "sendEmailVisitorOneTime":
									case "sendEmailVisitorMultiple":
									case "sendEmailCheckInOut":
									case "sendEmailPreRegRegular":
									case "sendEmailVisitorRegular":
									case "sendEmailPreRegMultiple":
									case "sendEmailPreRegOneTime":
									case "createRegularVisitLog":
									case "addPreVisitor":
									case "addResident":
									case "addWalkInVisitor":
									case "addWalkInVisitor4":
									case "deleteResident":
									case "deletePendingResident":
									case "addDropOffVisitor":
									case "addExtraField":
									case "addVisitorPhoto":
									case "updtPushNotification":
									case "updtPersonalNotes":
									case "sendACSPushNotification":
									case "sendPushNotification":
									case "sendInvitationtoVisitor":
									case "stopPanicAlert":
									case "updtAndCheckinVisitor":
									case "checkinVisitor":
									case "deleteEmergencyLink":
									case "updtSecurityGuard":
									case "approveRejectVisitor":
									case "signupNeighbourhood":
									case "sendBuzzToManagement":
									case "updtGPSLocation":
									case "updtNotificationStatus":
									case "resetPassword":
									case "Logout":
									case "getNeighbourhoodInfo2":
									case "validateEmail2":
									case "activateROWithExAcc":
									case "activateResidentOwnerAcc3":
									case "getCompanyImportantDocuments2":
									case "getCompanyImportantContacts2":
									case "addReport3":
									case "deleteBooking":
									case "getCompanyPublicHoliday":
									case "getCompanyWorkingDay":
									case "updtUserPassword":
									case "getDefectCloseRemark":
									case "addDefectSignatureAdmin":

										responseData.put ("data", jsonResult.getString ("data"));

										break;
									default:
										responseData.put ("data", String.valueOf (jsonResult.getJSONArray ("data")));
										break;

								}
							}
							else
							{
								responseData.put ("success", "false");
								responseData.put ("error", jsonResult.getString ("message"));
								// In the message shape the error text comes from message, but data
								// is still read to check for DB_ERROR; a reply without data throws
								// here and the parse-error text replaces that message.
								if (jsonResult.getString ("data").equals ("DB_ERROR"))
								{
									if (!CommonUtilities.currentActivityName.equals ("SplashScreen") && !CommonUtilities.currentActivityName.equals ("LoginActivity"))
									{
										Log.d ("WebService", "onHappen1: " + jsonResult.getString ("data"));
										showMaintenanceDialog ();
									}
								}
								Log.e ("WebService", "JSON response:" + responseData.get ("error"));
							}
						}
						else if (jsonResult.getString ("status").equals ("Success"))
						{
							// The status-shaped list of string-data actions is longer and differs
							// from the message-shaped list above, so a new action may need adding
							// to both.
							responseData.put ("success", "true");
							switch (action)
							{
								case "getPreVpReportDetail":
								case "getPreVpReports":
								case "initPreVpReport":
								case "updtPreVpCase":
								case "addPreVpCase":
								case "editPreVpCase":
								case "setPreVpCompleted":
								case "recommendPreVpReport":
								case "reopenPreVpReport":
								case "deletePreVpAttachment":
								case "addDefectTicket":
								case "addDefectTicketV2":
								case "approveRejectDefect":
								case "addDefectCloseRemark":
								case "addDefectCase":
								case "getDefectReportDetail":
								case "updtDefectCase":
								case "updtDefectCaseV2":
								case "updtDefectTicketStatus":
								case "reOpenUnsolvedCase":
								case "getVPCalendar":
								case "getVPSlot":
								case "addAnnouncement3":
								case "editAnnouncement3":
								case "addMyUnitResident":
								case "getNotificationCount2":
								case "completeSyncBLE2":
								case "syncBLE2UHFNo":
								case "addMyFavouriteList":
								case "editMyFavouriteList":
								case "updtMyFavouriteList":
								case "updtMyVehicle":
								case "setSelectedLogin":
								case "deleteUnitContact":
								case "addUnitContact":
								case "acknowledgePanicIncident":
								case "updtAnnouncementStatus2":
								case "deleteEventAttachment":
								case "updtPushNotification":
								case "validateActivationCode":
								case "getPendingUnitOwner":
								case "deleteMyFavouriteList":
								case "addPreRegVisitor":
								case "Logout":
								case "getNeighbourhoodInfo2":
								case "getActivationCode":
								case "getAssistanceNumbers2":
								case "validateEmail2":
								case "activateROWithExAcc":
								case "activateResidentOwnerAcc3":
								case "getCompanyImportantContacts2":
								case "getCompanyImportantDocuments2":
								case "checkOutVisitor2":
								case "getSecurityCompany2":
								case "getSecurityGuard2":
								case "checkInOutVisitorSecondEntry":
								case "getResident":
								case "addResidentEntry":
								case "addReport3":
								case "getMyKCAppointment":
								case "getKCAppointmentCount":
								case "getKeyCollectionSlot":
								case "addKCRating":
								case "updtKCBooking":
								case "editReport2":
								case "updtNotificationStatus2":
								case "deleteAllNotification":
								case "getKCBookingDetail":
								case "getKeyCollectionCalendar":
								case "getMyKCAppointmentHistory":
								case "addDefectRating":
								case "setDefectCompleted":
								case "updtVisitorStatus2":
								case "addFeedbackReport":
								case "addFeedbackReportAdmin":
								case "addDefectSignature":
								case "addDefectKeyReceived":
								case "editDefectCase":
								case "deleteDefectCase":
								case "deleteDefectAttachment":
								case "getProject":
								case "getPJHUserSurvey":
								case "addPJHSurvey1":
								case "addPJHSurvey2":
								case "addPJHSurvey3":
								case "addDefectSignatureAdmin":

									responseData.put ("data", jsonResult.getString ("data"));
									break;
								default:
									responseData.put ("data", String.valueOf (jsonResult.getJSONArray ("data")));
							}
						}
						else
						{
							// The status-shaped failure mirrors invokeMainWebService: data becomes
							// error, NOT_BELONGS adds reason and DB_ERROR opens the dialog outside
							// the splash and login screens.
							responseData.put ("success", "false");
							responseData.put ("error", jsonResult.getString ("data"));
							if (jsonResult.getString ("data").equals ("NOT_BELONGS"))
							{
								responseData.put ("reason", jsonResult.getString ("reason"));
							}
							else if (jsonResult.getString ("data").equals ("DB_ERROR"))
							{
								if (!CommonUtilities.currentActivityName.equals ("SplashScreen") && !CommonUtilities.currentActivityName.equals ("LoginActivity"))
								{
									Log.d ("WebService", "onHappen2: " + jsonResult.getString ("data"));
									showMaintenanceDialog ();
								}
							}
							Log.e ("WebService", "JSON response:" + responseData.get ("error"));
						}
					}
					catch (JSONException e)
					{
						responseData.put ("error", "Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
						Log.e ("WebService", responseData.get ("error") + "");
						e.printStackTrace ();
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace ();
					}
				}
			});
		}
		else
		{
			fileDownloader.post (CommonUtilities.appServerUrl + apiPath, params, new AsyncHttpResponseHandler ()
			{
				@Override
				public void onFailure (int statusCode, Header[] headers, byte[] responseBody, Throwable error)
				{
					if (statusCode == 404)
					{
						responseData.put ("error", "Requested resource not found");
					}
					else if (statusCode == 500)
					{
						responseData.put ("error", "Something went wrong at server end");
						if (!(CommonUtilities.currentActivityName.equals ("SplashScreen")) && !(CommonUtilities.currentActivityName.equals ("LoginActivity")))
						{
							Log.d ("WebService", "onHappen6");
						}
					}
					else
					{
						responseData.put ("error", "Error(" + String.valueOf (statusCode) + ") : Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well");
					}
					Log.e ("WebService", responseData.get ("error") + "");
				}

				@Override
				public void onSuccess (int statusCode, Header[] headers, byte[] response)
				{
					String jsonResponse = "";
					try
					{
						jsonResponse = new String (response, "UTF-8");
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace ();
					}

					try
					{
						JSONObject jsonResult = new JSONObject (jsonResponse);

						// Unlike the get branch, the post branch checks only that message exists,
						// so an empty message counts as a message-shaped reply and, not being
						// "Success", is treated as a failure.
						if (jsonResult.has ("message"))
						{
							if (jsonResult.getString ("message").equals ("Success"))
							{
								responseData.put ("success", "true");
								switch (action)
								{
									case "uploadEmergencyPhotos":
									case "activateResidentOwnerAcc":
									case "uploadAttachment":

										responseData.put ("data", jsonResult.getString ("data"));
										break;
									default:
										responseData.put ("data", String.valueOf (jsonResult.getJSONArray ("data")));
								}
							}
							else
							{
								responseData.put ("success", "false");
								responseData.put ("error", jsonResult.getString ("message"));
								if (jsonResult.getString ("data").equals ("DB_ERROR"))
								{
									if (!CommonUtilities.currentActivityName.equals ("SplashScreen") && !CommonUtilities.currentActivityName.equals ("LoginActivity"))
									{
										Log.d ("WebService", "onHappen4: " + jsonResult.getString ("data"));
										showMaintenanceDialog ();
									}
								}
								Log.e ("WebService", "JSON response:" + responseData.get ("error"));
							}
						}
						else if (jsonResult.getString ("status").equals ("Success"))
						{
							responseData.put ("success", "true");
							switch (action)
							{
								case "addDefectAttachment":
								case "addAnnouncementAttachment":
								case "editAnnouncement3":
								case "addVisitor3":
								case "addEventAttachment":
								case "uploadEmergencyPhotos":
								case "addReportAttachment":
								case "activateResidentOwnerAcc":
								case "editMyFavouriteList":
								case "updtUser2":
								case "updtNeighbourhoodInfo":
								case "addMyNewFavouriteVisitor":
								case "addWalkInVisitor4":
								case "updtSecurityCompanyInfo2":
								case "updtSecurityGuard2":
								case "editVisitor":
								case "addDefectSignatureAdmin":
								case "addDefectCloseRemark":
								case "addAttachment":
								case "uploadAttachment":

									responseData.put ("data", jsonResult.getString ("data"));
									break;
								default:
									responseData.put ("data", String.valueOf (jsonResult.getJSONArray ("data")));
							}
						}
						else
						{
							responseData.put ("success", "false");
							responseData.put ("error", jsonResult.getString ("data"));
							if (!(CommonUtilities.currentActivityName.equals ("SplashScreen")) && !(CommonUtilities.currentActivityName.equals ("LoginActivity")))
							{
								Log.d ("WebService", "onFail5: " + jsonResult.getString ("data"));
								if (jsonResult.getString ("data").equals ("DB_ERROR"))
								{
									showMaintenanceDialog ();
								}
							}
							Log.e ("WebService", "JSON response:" + responseData.get ("error"));
						}
					}
					catch (JSONException e)
					{
						responseData.put ("error", "Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
						Log.e ("WebService", responseData.get ("error") + " response=" + jsonResponse);
						e.printStackTrace ();
					}
				}

				// Upload progress, shown only for emergency photo uploads
				@Override
				public void onProgress (long rawBytesWritten, long totalSize)
				{
					// The handler reads the shared action field, and it runs on the calling thread
					// with SyncHttpClient.
					if (action.equals ("uploadEmergencyPhotos"))
					{
						// Both long sizes are narrowed to int for the progress bar API, so the
						// ratio holds only while the total fits in an int; the bar is a static
						// field of PanicButtonNewActivity.
						PanicButtonNewActivity.progressBar.setMax ((int) totalSize);
						PanicButtonNewActivity.progressBar.setProgress ((int) rawBytesWritten);
					}
				}
			});
		}

		return responseData;
	}


	public HashMap <String, Object> uploadJsonAttachment (com.loopj.android.http.RequestParams params, JSONObject requestBody) throws IOException, JSONException
	{
		// Sends a JSON body by HTTP PUT to the attachment script, with the string form of params
		// appended as the query string. Network errors and non-JSON replies are thrown to the
		// caller rather than stored in the map.
		responseData.put ("success", "false");
		responseData.put ("data", null);
		responseData.put ("error", "");
		//for NOT_BELONGS error
		responseData.put ("reason", "");

		callerName = stripInnerClassSuffix (stripPackageName (String.valueOf (Thread.currentThread ().getStackTrace ()[3].getClassName ())));

		try
		{
			String queryParam = String.valueOf (params);
			String[] param = queryParam.split ("&");

			String[][] orderArray = new String[param.length][];

			int i = 0;
			for (String p : param)
				orderArray[i++] = p.split ("=");

			for (String[] order : orderArray)
			{
				if (order[0].equals ("sRequestType"))
				{
					requestType = (order[1]);
				}
				if (order[0].equals ("sAction"))
				{
					action = order[1];
				}
			}
		}
		catch (Exception e)
		{
			Log.e ("WebService", "error:" + e);
		}

		String queryParamsCombined = String.valueOf (params);
		// The query text is added to the URL as it is, so the params must already be in
		// "key=value&key=value" form.
		String customUrl = CommonUtilities.appServerUrl + "/api/app/core/attachment.php?" + queryParamsCombined;
		apiPath = "/api/app/core/attachment.php";

		URL url = new URL (customUrl);
		Log.d ("WebService", "webservice request link: " + customUrl);
		Log.d ("WebService", "webservice request body: " + requestBody.toString ());

		HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection ();
		// The body is written before getResponseCode below, which is the call that waits for the
		// server's reply.
		httpURLConnection.setRequestMethod ("PUT");
		httpURLConnection.setRequestProperty ("Content-Type", "application/json");
		httpURLConnection.setRequestProperty ("Accept", "application/json");
		httpURLConnection.setDoOutput (true);

		//writer
		try (OutputStream outputStream = httpURLConnection.getOutputStream ())
		{
			// The JSON text is sent as UTF-8 bytes, and try-with-resources closes the output
			// stream before the response code is read.
			byte[] input = requestBody.toString ().getBytes ("utf-8");
			outputStream.write (input, 0, input.length);
		}

		//reader
		if (httpURLConnection.getResponseCode () == HttpURLConnection.HTTP_OK)
		{
			// Only a code of exactly 200 reaches this branch; 201 or any other code is reported
			// only as the error "failed".
			String result = readStream (new BufferedInputStream (httpURLConnection.getInputStream ()));
			Log.d ("WebService", "responsefdc: " + result);
			JSONObject resultMsg = new JSONObject (result);
			// Here status is compared ignoring case, unlike the exact comparison in the invoke
			// methods, and a failing reply's error comes from message rather than data.
			if (resultMsg.getString ("status").equalsIgnoreCase ("Success"))
			{
				responseData.put ("success", "true");
				responseData.put ("data", resultMsg.getString ("data"));
			}
			else
			{
				responseData.put ("success", "false");
				responseData.put ("error", resultMsg.getString ("message"));
			}
		}
		else
		{
			responseData.put ("success", "false");
			responseData.put ("error", "failed");
		}

		return responseData;
	}
	//************** End Main Web Service and its function calls ******************//

	public void showMaintenanceDialog ()
	{
		// The view is inflated with the context that is current now, while the builder uses the
		// context captured at construction, so the two can belong to different screens.
		LayoutInflater layoutInflater = LayoutInflater.from (CommonUtilities.getCurrentActivityContext ());
		final View dialogView = layoutInflater.inflate (R.layout.dialog_action_success, null);
		final AlertDialog.Builder builder = new AlertDialog.Builder (context);
		builder.setView (dialogView);
		builder.setCancelable (false);
		ImageView image = dialogView.findViewById (R.id.img_photo);
		Button btnOk = dialogView.findViewById (R.id.btn_ok);
		TextView msg = dialogView.findViewById (R.id.tv_msg);
		LinearLayout layout = dialogView.findViewById (R.id.layout_root);
		// The rounded backgrounds are applied only on API 21 and above; older versions keep the
		// layout's own backgrounds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			layout.setBackgroundResource (R.drawable.common_dialog);
			btnOk.setBackgroundResource (R.drawable.common_dialog_button);
		}
		image.setImageDrawable (context.getResources ().getDrawable (R.drawable.icon_alert));
		// Creating and showing the dialog is posted to the main thread one second (1000 ms) later,
		// so this method can be reached from the handler thread, and the text and click listener
		// set below are in place before the dialog appears.
		Handler handler = new Handler (Looper.getMainLooper ());
		handler.postDelayed (new Runnable ()
		{
			@Override
			public void run ()
			{
				// The dialog is assigned here, before show, so the OK listener always finds it
				// set.
				maintenanceDialog = builder.create ();
				maintenanceDialog.getWindow ().setBackgroundDrawable (new ColorDrawable (Color.TRANSPARENT));
				maintenanceDialog.show ();
			}
		}, 1000);
		// The message joins two string resources, the maintenance notice and its detail text, on
		// separate lines.
		msg.setText (context.getResources ().getString (R.string.txt_server_under_maintenance) + "\n" + context.getResources ().getString (R.string.txt_under_maintenance_msg));
		btnOk.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				// After dismissing, the OK button finishes the context stored at construction,
				// which must be an Activity for this cast to work.
				maintenanceDialog.dismiss ();
				((Activity) context).finish ();
			}
		});
	}

}
