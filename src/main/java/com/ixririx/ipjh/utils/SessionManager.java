/*
 * Keeps the login flag and the user's profile and company fields as strings in the private
 * SharedPreferences file "iNeighbourPref". One editor, created in the constructor, is shared by
 * every writer, and each writer commits synchronously before it returns. The two save methods set
 * IsLoggedIn to true and write their keys. getUserDetails reads those same keys back, and
 * isLoggedIn reads the flag that requireLogin checks before it opens LoginActivity.
 * logoutAndRedirect and clearSession remove every key, including the separately saved merchant
 * token.
 */
package com.ixririx.ipjh.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixririx.ipjh.activity.LoginActivity;

import java.util.HashMap;

public class SessionManager {
    int counter = 0;

    // Context
    Context context;

    // Shared Preferences
    SharedPreferences prefs;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;
    /**
     * The editor is made once and reused, so any puts from one method stay pending on the shared
     * editor until that method's commit writes them.
     */
    public SessionManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("iNeighbourPref",
                Context.MODE_PRIVATE);
        this.editor = prefs.edit();
    }

    /**
     * Starts LoginActivity only when IsLoggedIn is false or was never written; the calling screen
     * is left running.
     */
    public void requireLogin() {
        if (!isLoggedIn()) {
            Intent intent = new Intent(context, LoginActivity.class);
            // Closing all the Activities
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Add new Flag to start new Activity
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Staring Login Activity
            context.startActivity(intent);
        }
    }

    /**
     * For most company, condo, unit, profile and lot fields, a null argument is stored as "" so
     * readers get an empty string instead of getUserDetails' null default. For example, a null
     * CondoId makes getUserDetails return "" for "condoid". A null useraccountcount is stored as
     * "1". The token, userid and the user type, name, gender, licence and photo fields are written
     * exactly as passed.
     */
    public void saveFullSession(String token, String userId, String CompanyId,
                                String CloudCompanyId, String CompanyType, String CompanyPropertyType, String UserType, String Username, String UserGender,String UserIdLicense,
                                String CompanyName, String CondoId, String CompanyLogo,
                                String UserPhoto, String UserAccountsInfo, String UserAccountCount, String UnitNo, String UnitId, String ProfileId, String LotNo) {
        // Storing login value as TRUE
        editor.putBoolean("IsLoggedIn", true);
        editor.putString("token", token);
        editor.putString("userid", userId);

        if(CompanyId !=  null) {
            editor.putString("companyid", CompanyId);
        }else {
            editor.putString("companyid", "");
        }

        if(CloudCompanyId !=  null) {
            editor.putString("cloudcompanyid", CloudCompanyId);
        }else {
            editor.putString("cloudcompanyid", "");
        }

        if(CompanyType !=  null) {
            editor.putString("companytype", CompanyType);
        }else {
            editor.putString("companytype", "");
        }

        if(CompanyPropertyType !=  null) {
            editor.putString("companypropertytype", CompanyPropertyType);
        }else {
            editor.putString("companypropertytype", "");
        }

        editor.putString("usertype", UserType);
        editor.putString("username", Username);
        editor.putString("usergender", UserGender);
        editor.putString("userIdLicense", UserIdLicense);

        if(CompanyName !=  null) {
            editor.putString("companyname", CompanyName);
        }else {
            editor.putString("companyname", "");
        }

        if(CondoId !=  null) {
            editor.putString("condoid", CondoId);
        }else {
            editor.putString("condoid", "");
        }

        if(CompanyLogo !=  null) {
            editor.putString("companylogo", CompanyLogo);
        }else {
            editor.putString("companylogo", "");
        }

        editor.putString("userphoto", UserPhoto);

        if(UserAccountsInfo !=  null) {
            editor.putString("useraccountsinfo", UserAccountsInfo);
        }else {
            editor.putString("useraccountsinfo", "");
        }

        // A missing account count is stored as "1" rather than "", so code reading it finds a
        // numeric string.
        if(UserAccountCount !=  null) {
            editor.putString("useraccountcount", UserAccountCount);
        }else {
            editor.putString("useraccountcount", "1");
        }

        if(UnitNo !=  null) {
            editor.putString("unitno", UnitNo);
        }else {
            editor.putString("unitno", "");
        }

        if(UnitId !=  null) {
            editor.putString("unitid", UnitId);
        }else {
            editor.putString("unitid", "");
        }

        if(ProfileId !=  null) {
            editor.putString("profileid", ProfileId);
        }else {
            editor.putString("profileid", "");
        }

        if(LotNo !=  null) {
            editor.putString("lotno", LotNo);
        }else {
            editor.putString("lotno", "");
        }

        // commit changes
        editor.commit();
    }

    /**
     * Writes only the token and user-level keys. The company, condo, unit, profile and lot keys
     * are not removed, so they keep the values from any earlier saveFullSession.
     */
    public void saveBasicSession(String token, String userId, String Username, String UserGender,String UserIdLicense, String UserPhoto, String UserAccountsInfo, String UserAccountCount) {
        // Storing login value as TRUE
        editor.putBoolean("IsLoggedIn", true);
        editor.putString("token", token);
        editor.putString("userid", userId);
        editor.putString("username", Username);
        editor.putString("usergender", UserGender);
        editor.putString("userIdLicense", UserIdLicense);
        editor.putString("userphoto", UserPhoto);
        editor.putString("useraccountsinfo", UserAccountsInfo);
        editor.putString("useraccountcount", UserAccountCount);

        // commit changes
        editor.commit();
    }

    /**
     * Returns null until saveMerchantToken has stored a value, and again after the preferences are
     * cleared.
     */
    public String getMerchantToken() {
        return prefs.getString("i-merchant_token", null);
    }

    /**
     * Builds a new map on each call, using the same key names the save methods write. Any key that
     * was never saved maps to null. The login flag and the merchant token are not included.
     */
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();

        user.put("token", prefs.getString("token", null));
        user.put("userid", prefs.getString("userid", null));
        user.put("companyid", prefs.getString("companyid", null));
        user.put("cloudcompanyid", prefs.getString("cloudcompanyid", null));
        user.put("companytype", prefs.getString("companytype", null));
        user.put("companypropertytype", prefs.getString("companypropertytype", null));
        user.put("usertype", prefs.getString("usertype", null));
        user.put("companyname", prefs.getString("companyname", null));
        user.put("username", prefs.getString("username", null));
        user.put("usergender", prefs.getString("usergender", null));
        user.put("userIdLicense", prefs.getString("userIdLicense", null));
        user.put("condoid", prefs.getString("condoid", null));
        user.put("companylogo", prefs.getString("companylogo", null));
        user.put("userphoto", prefs.getString("userphoto", null));
        user.put("useraccountsinfo", prefs.getString("useraccountsinfo", null));
        user.put("useraccountcount", prefs.getString("useraccountcount", null));
        user.put("unitno", prefs.getString("unitno", null));
        user.put("unitid", prefs.getString("unitid", null));
        user.put("profileid", prefs.getString("profileid", null));
        user.put("lotno", prefs.getString("lotno", null));

        return user;
    }

    /**
     * Defaults to false, so a fresh install or a cleared file counts as logged out.
     */
    public boolean isLoggedIn() {
        return prefs.getBoolean("IsLoggedIn", false);
    }

    /**
     * Clearing removes every key, including IsLoggedIn and the merchant token, so isLoggedIn is
     * false afterwards. The synchronous commit finishes before LoginActivity starts, so the login
     * screen already sees the empty preferences.
     */
    public void logoutAndRedirect() {
        // Clearing all data from Shared Preferences
        editor.clear();
        editor.commit();

        // After logout redirect user to LoginActivity
        Intent i = new Intent(context, LoginActivity.class);
        // Closing all the Activities
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Staring Login Activity
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Performs the same full wipe as logoutAndRedirect but does not navigate anywhere.
     */
    public void clearSession() {
        // Clearing all data from Shared Preferences
        editor.clear();
        editor.commit();
    }

    /**
     * Stored on its own key without touching IsLoggedIn, so it survives later session saves but is
     * removed by either clear method.
     */
    public void saveMerchantToken(String i_merchant_token){
        // Storing i-merchant token
        editor.putString("i-merchant_token", i_merchant_token);

        // commit changes
        editor.commit();
    }
}
