/*
 * Stores account and feature settings in one private SharedPreferences file, and a first-time-user
 * flag in a second file so that clearAll on the account file leaves that flag in place. Save
 * methods stage values on an editor created once in the constructor and commit at the end of each
 * call, so the values a call writes land in one write. Plain getters return the stored strings, or
 * null when unset. The parsing methods turn stored JSON text (defect report, approver info, block
 * details, contacts, hardware, roles and modules) into booleans, ints or lists of HashMaps, and
 * fall back to false, 0, empty text or the entries built so far when parsing fails. The load
 * methods rebuild static maps in CommonUtilities from the stored settings, so they must run after
 * the matching data has been saved.
 */
package com.ixririx.ipjh.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account settings and first-time flag stored in shared preferences
 */
public class AccountSettingManager {
    /**
     * accountPrefs holds every account setting. firstTimePrefs holds only the first_time_user
     * flag, which lets it outlive clearAll.
     */
    SharedPreferences firstTimePrefs, accountPrefs;
    /**
     * Each editor is created once and shared by every save method. A put stays pending until the
     * next commit on that editor, so each save method ends with commit to flush its own changes.
     */
    SharedPreferences.Editor firstTimeEditor, accountEditor;
    /**
     * Only used by the constructor to open the first-time file. The parsing methods that take a
     * Context parameter shadow this field with their own argument.
     */
    Context context;
    /**
     * Private, so only this app can read the file. The account file opened in the constructor
     * uses the same mode directly, not this field.
     */
    int prefMode = Context.MODE_PRIVATE; /*default*/

    /**
     * Opens both preference files and their editors up front, so every other method can read and
     * write without further setup.
     */
    public AccountSettingManager(Context context) {
        this.context = context;

        accountPrefs = context.getSharedPreferences("iPjHAccSettingsPref", Context.MODE_PRIVATE);
        accountEditor = accountPrefs.edit();

        firstTimePrefs = this.context.getSharedPreferences("firstTimePref", prefMode);
        firstTimeEditor = firstTimePrefs.edit();
    }

    /**
     * Raw JSON array text that loadModuleSettings parses. It is null until saveAccountSettings has
     * stored it.
     */
    public String getModuleSetting() {
        return accountPrefs.getString("module_setting", null);
    }

    /**
     * This getter and the other required_* getters return what their matching save methods stored.
     * They return null when nothing was saved or null was saved, because putString with null
     * removes the key.
     */
    public String getRequiredApproval() {
        return accountPrefs.getString("required_approval", null);
    }

    public String getRequiredGender() {
        return accountPrefs.getString("required_gender", null);
    }

    public String getRequiredIdentityType() {
        return accountPrefs.getString("required_identity_type", null);
    }

    public String getRequiredMobile() {
        return accountPrefs.getString("required_mobile", null);
    }

    /**
     * Written together with lockdetails by saveLockDetails.
     */
    public String getLatestUpdateSmartAccess() {
        return accountPrefs.getString("latest_update_smart_access", null);
    }

    /**
     * Written by saveSurveyId.
     */
    public String getSurveyId() {
        return accountPrefs.getString("survey_id", null);
    }

    /**
     * JSON array text that loadSystemRoles parses. It is written by saveAccountSettings.
     */
    public String getSystemRole() {
        return accountPrefs.getString("system_role", null);
    }

    public String getUserSurveyId() {
        return accountPrefs.getString("user_survey_id", null);
    }

    /**
     * JSON array text that getVisitorList parses. It is written by saveVisitorExtraField.
     */
    public String getVisitorExtraField() {
        return accountPrefs.getString("visitor_extra_field", null);
    }

    /**
     * Keeps only id and name from each stored entry, in stored order, and drops any other keys.
     * For example, [{"id":3,"name":"Note","x":1}] gives one map {id=3, name=Note}, with the id as
     * text because getString turns numbers into strings. Returns null only when nothing is saved.
     */
    public ArrayList<HashMap<String, Object>> getVisitorList(Context context) {
        String rawdata = getVisitorExtraField();
        if(rawdata == null) {
            Log.d("AccountSettingManager", "getVisitorList: No saved data for extra field");
            return null;
        }

        ArrayList<HashMap<String, Object>> visitorList_lv = new ArrayList<>();

        try {
            JSONArray visitorList = new JSONArray(rawdata);
            // An empty array gives an empty list, not null.
            for(int v=0; v<visitorList.length(); v++) {
                JSONObject visitorListObj = visitorList.getJSONObject(v);

                String vId = visitorListObj.getString("id");
                String vName = visitorListObj.getString("name");

                HashMap<String, Object> map = new HashMap<>();
                map.put("id", vId);
                map.put("name", vName);
                visitorList_lv.add(map);
            }
        } catch (JSONException e) {
            // An entry that is not an object, or that lacks id or name, ends the loop. The list
            // still holds the entries parsed before it and is returned as is.
            e.printStackTrace();
        }

        return visitorList_lv;
    }

    public String getVisitWatermark() {
        return accountPrefs.getString("visit_watermark", null);
    }

    /**
     * JSON object text that isApprover reads. saveAccountSettings also reads it to derive
     * kc_unrate_booking_id.
     */
    public String getApproverInfo() {
        return accountPrefs.getString("is_approver", null);
    }

    /**
     * Reads the havePermissionToCloseTicket flag from the stored defect report object. It is true
     * only when the value is Y in any letter case. Null or empty text, unparsable JSON and a
     * missing key all end at false. For example, {"havePermissionToCloseTicket":"y"} gives true,
     * {"havePermissionToCloseTicket":"N"} gives false, and {} gives false through the caught
     * exception.
     */
    public boolean hasPermissionToCloseTicket() {
        boolean hasPermission;
        String rawdata = getDefectReport();
        if(!TextUtils.isEmpty(rawdata)) {
            try {
                JSONObject defectReportObj = new JSONObject(rawdata);
                hasPermission = defectReportObj.getString("havePermissionToCloseTicket")
                        .equalsIgnoreCase("Y");
                return hasPermission;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Same rule as the defect-report flags, but it reads isApprover from the separate is_approver
     * object. {"isApprover":"Y"} gives true, and null, empty, unparsable text or a missing key
     * gives false.
     */
    public boolean isApprover() {
        boolean isApprover;
        String rawdata = getApproverInfo();
        if(!TextUtils.isEmpty(rawdata)) {
            try {
                JSONObject isApproverObj = new JSONObject(rawdata);
                isApprover = isApproverObj.getString("isApprover")
                        .equalsIgnoreCase("Y");
                return isApprover;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Same Y-in-any-case rule on the allowCloseTicketEarly key of the defect report. Any missing
     * data or parse error gives false.
     */
    public boolean canCloseTicketEarly() {
        boolean allowCloseTicketEarly;
        String rawdata = getDefectReport();
        if(!TextUtils.isEmpty(rawdata)) {
            try {
                JSONObject defectReportObj = new JSONObject(rawdata);
                allowCloseTicketEarly = defectReportObj.getString("allowCloseTicketEarly")
                        .equalsIgnoreCase("Y");
                return allowCloseTicketEarly;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Same Y-in-any-case rule on enableOwnerAddDefectInquiry. Defaults to false on any missing
     * data or parse error.
     */
    public boolean canOwnerAddDefectInquiry() {
        boolean canOwnerAddDefectInquiry;
        String rawdata = getDefectReport();
        if(!TextUtils.isEmpty(rawdata)) {
            try {
                JSONObject defectReportObj = new JSONObject(rawdata);
                canOwnerAddDefectInquiry = defectReportObj.getString("enableOwnerAddDefectInquiry")
                        .equalsIgnoreCase("Y");
                return canOwnerAddDefectInquiry;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Defaults to true until setFirstTimeUser has stored a value. Because it lives in its own
     * file, clearAll does not reset it.
     */
    public boolean isFirstTimeUser() {
        return firstTimePrefs.getBoolean("first_time_user", true);
    }

    /**
     * Defaults to true when never set. clearAll removes the key, so after clearAll this reads true
     * again until setLiveServer is called.
     */
    public boolean isLiveServer() {
        return accountPrefs.getBoolean("is_live_server", true);
    }

    /**
     * Same Y-in-any-case rule. The key is looked up exactly as AllowOwnerToReport with a capital
     * A, so the stored JSON must use that spelling, or the lookup throws and the result is false.
     */
    public boolean canOwnerReport() {
        boolean allowOwnerToReport;
        String rawdata = getDefectReport();
        if(!TextUtils.isEmpty(rawdata)) {
            try {
                JSONObject defectReportObj = new JSONObject(rawdata);
                allowOwnerToReport = defectReportObj.getString("AllowOwnerToReport")
                        .equalsIgnoreCase("Y");
                return allowOwnerToReport;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Stores all 22 arguments under keys named after them in one commit. It also derives
     * kc_unrate_booking_id from the is_approver JSON. A null argument deletes its key, because
     * putString with null acts as a remove. Keys this method does not list, such as
     * available_pass, lockdetails or survey_id, keep their earlier values.
     */
    public void saveAccountSettings(String facility_availability, String facility_require_booking,
                                    String smartlock_availability, String epicamera_availability, String ble2_availability,
                                    String blockdetails,
                                    String iadv_enable, String iadv_suspended, String iadv_popup_fullscreen,
                                    String iadv_bottom_banner, String iadv_scroller_adv,
                                    String blelift_availability,
                                    String emergency_contact,
                                    String panic_enable, String panic_latitude, String panic_longitude, String panic_radius,
                                    String system_role,
                                    String block_level,
                                    String module_setting,
                                    String defect_report,
                                    String is_approver) {
        /*Facility*/
        if(accountPrefs.getString("facility_availability", null) != null) {
            accountEditor.remove("facility_availability");
        }
        if(accountPrefs.getString("facility_require_booking", null) != null) {
            accountEditor.remove("facility_require_booking");
        }
        /*Smart Access*/
        if(accountPrefs.getString("smartlock_availability", null) != null) {
            accountEditor.remove("smartlock_availability");
        }
        /*EpiCamera*/
        if(accountPrefs.getString("epicamera_availability", null) != null) {
            accountEditor.remove("epicamera_availability");
        }
        /*BLE2*/
        if(accountPrefs.getString("ble2_availability", null) != null) {
            accountEditor.remove("ble2_availability");
        }
        /*Block Details*/
        if(accountPrefs.getString("blockdetails", null) != null) {
            accountEditor.remove("blockdetails");
        }
        /*IADV*/
        if(accountPrefs.getString("iadv_enable", null) != null) {
            accountEditor.remove("iadv_enable");
        }
        if(accountPrefs.getString("iadv_suspended", null) != null) {
            accountEditor.remove("iadv_suspended");
        }
        if(accountPrefs.getString("iadv_popup_fullscreen", null) != null) {
            accountEditor.remove("iadv_popup_fullscreen");
        }
        if(accountPrefs.getString("iadv_bottom_banner", null) != null) {
            accountEditor.remove("iadv_bottom_banner");
        }
        if(accountPrefs.getString("iadv_scroller_adv", null) != null) {
            accountEditor.remove("iadv_scroller_adv");
        }
        /*BLE Lift*/
        if(accountPrefs.getString("blelift_availability", null) != null) {
            accountEditor.remove("blelift_availability");
        }
        /*Emergency*/
        if(accountPrefs.getString("emergency_contact", null) != null) {
            accountEditor.remove("emergency_contact");
        }
        /*Panic*/
        if(accountPrefs.getString("panic_enable", null) != null) {
            accountEditor.remove("panic_enable");
        }
        if(accountPrefs.getString("panic_latitude", null) != null) {
            accountEditor.remove("panic_latitude");
        }
        if(accountPrefs.getString("panic_longitude", null) != null) {
            accountEditor.remove("panic_longitude");
        }
        if(accountPrefs.getString("panic_radius", null) != null) {
            accountEditor.remove("panic_radius");
        }

        /*System Role*/
        if(accountPrefs.getString("system_role", null) != null) {
            accountEditor.remove("system_role");
        }

        /*Block Level*/
        if(accountPrefs.getString("block_level", null) != null) {
            accountEditor.remove("block_level");
        }

        /*Module Settings*/
        if(accountPrefs.getString("module_setting", null) != null) {
            accountEditor.remove("module_setting");
        }

        /*Defect Report*/
        if(accountPrefs.getString("defect_report", null) != null) {
            accountEditor.remove("defect_report");
        }

        /*Is Approver*/
        if(accountPrefs.getString("is_approver", null) != null) {
            accountEditor.remove("is_approver");
        }

        /*Save*/
        /*Facility*/
        accountEditor.putString("facility_availability", facility_availability);
        accountEditor.putString("facility_require_booking", facility_require_booking);
        /*Smart Access*/
        accountEditor.putString("smartlock_availability", smartlock_availability);
        /*EpiCamera*/
        accountEditor.putString("epicamera_availability", epicamera_availability);
        /*BLE2*/
        accountEditor.putString("ble2_availability", ble2_availability);
        /*Block Details*/
        accountEditor.putString("blockdetails", blockdetails);
        /*IADV*/
        accountEditor.putString("iadv_enable", iadv_enable);
        accountEditor.putString("iadv_suspended", iadv_suspended);
        accountEditor.putString("iadv_popup_fullscreen", iadv_popup_fullscreen);
        accountEditor.putString("iadv_bottom_banner", iadv_bottom_banner);
        accountEditor.putString("iadv_scroller_adv", iadv_scroller_adv);
        /*BLE Lift*/
        accountEditor.putString("blelift_availability", blelift_availability);
        /*Emergency*/
        accountEditor.putString("emergency_contact", emergency_contact);
        /*Panic*/
        accountEditor.putString("panic_enable", panic_enable);
        accountEditor.putString("panic_latitude", panic_latitude);
        accountEditor.putString("panic_longitude", panic_longitude);
        accountEditor.putString("panic_radius", panic_radius);

                /*System Role*/
        accountEditor.putString("system_role", system_role);
                /*Block Level*/
        accountEditor.putString("block_level", block_level);
                /*Module Settings*/
        accountEditor.putString("module_setting", module_setting);
                /*Defect Report*/
        accountEditor.putString("defect_report", defect_report);
                /*Is Approver*/
        accountEditor.putString("is_approver", is_approver);

                /*For Survey submission*/
        if(!TextUtils.isEmpty(is_approver) && !is_approver.equalsIgnoreCase("null")) {
            // Only parsed when is_approver is neither empty nor the text null in any case. When
            // parsing is skipped, the earlier kc_unrate_booking_id is not touched and stays in the
            // file. Example: {"isApprover":"Y","unrateBookingId":"45"} stores 45.
            try {
                JSONObject is_approverObj = new JSONObject(is_approver);
                accountEditor.putString("kc_unrate_booking_id",
                        is_approverObj.getString("unrateBookingId"));
            } catch (JSONException e) {
                // Malformed JSON or a missing unrateBookingId only skips this one key. The 22
                // settings already staged are still committed below.
                Log.d("AccountSettingManager", "exception", e);
            }
        }

        // commit writes synchronously and returns a boolean that is ignored here. Every put staged
        // above, including the derived booking id, is written in this single call.
        accountEditor.commit();
    }

    /**
     * Every single-key saver below follows the same steps: stage the value, then commit at once,
     * so the value is on disk when the call returns. Passing null deletes the key.
     */
    public void saveAvailablePass(String available_pass) {
        if(accountPrefs.getString("available_pass", null) != null) {
            accountEditor.remove("available_pass");
        }

        accountEditor.putString("available_pass", available_pass);
        accountEditor.commit();
    }

    /**
     * saveAccountSettings also writes blockdetails, so the last commit wins. getBlockList and
     * getContactList both parse this value.
     */
    public void saveBlockDetails(String blockdetails) {
        if(accountPrefs.getString("blockdetails", null) != null) {
            accountEditor.remove("blockdetails");
        }

        accountEditor.putString("blockdetails", blockdetails);
        accountEditor.commit();
    }

    public void saveCompletionMsg(String completion_msg) {
        if(accountPrefs.getString("completion_msg", null) != null) {
            accountEditor.remove("completion_msg");
        }

        accountEditor.putString("completion_msg", completion_msg);
        accountEditor.commit();
    }

    public void saveDoneSurvey3(String done_survey3) {
        if(accountPrefs.getString("done_survey3", null) != null) {
            accountEditor.remove("done_survey3");
        }

        accountEditor.putString("done_survey3", done_survey3);
        accountEditor.commit();
    }

    public void saveEnableGift(String enable_gift) {
        if(accountPrefs.getString("enable_gift", null) != null) {
            accountEditor.remove("enable_gift");
        }

        accountEditor.putString("enable_gift", enable_gift);
        accountEditor.commit();
    }

    /**
     * Empties only the account file, and the first-time flag survives. Afterwards the string
     * getters return null, isLiveServer reads true and getOcrSettings returns its defaults.
     */
    public void clearAll() {
        accountEditor.clear();
        accountEditor.commit();
    }

    public void saveEnableSurvey(String enable_survey) {
        if(accountPrefs.getString("enable_survey", null) != null) {
            accountEditor.remove("enable_survey");
        }

        accountEditor.putString("enable_survey", enable_survey);
        accountEditor.commit();
    }

    /**
     * Removes only the booking id that saveAccountSettings derived. Removing a key that is absent
     * changes nothing.
     */
    public void removeKcUnrateBookingId() {
        accountEditor.remove("kc_unrate_booking_id");
        accountEditor.commit();
    }

    public void saveEnableSurvey3(String enable_survey3) {
        if(accountPrefs.getString("enable_survey3", null) != null) {
            accountEditor.remove("enable_survey3");
        }

        accountEditor.putString("enable_survey3", enable_survey3);
        accountEditor.commit();
    }

    /**
     * Copies 20 of the keys that saveAccountSettings writes; defect_report and is_approver are not
     * included. A key that was never saved still appears in the map, with a null value.
     */
    public HashMap<String, String> getAccountSettingsMap() {
        HashMap<String, String> loginSettings = new HashMap<>();

        loginSettings.put("facility_availability", accountPrefs.getString("facility_availability", null));
        loginSettings.put("facility_require_booking", accountPrefs.getString("facility_require_booking", null));
        loginSettings.put("smartlock_availability", accountPrefs.getString("smartlock_availability", null));
        loginSettings.put("epicamera_availability", accountPrefs.getString("epicamera_availability", null));
        loginSettings.put("blockdetails", accountPrefs.getString("blockdetails", null));
        loginSettings.put("ble2_availability", accountPrefs.getString("ble2_availability", null));
        loginSettings.put("iadv_enable", accountPrefs.getString("iadv_enable", null));
        loginSettings.put("iadv_suspended", accountPrefs.getString("iadv_suspended", null));
        loginSettings.put("iadv_popup_fullscreen", accountPrefs.getString("iadv_popup_fullscreen", null));
        loginSettings.put("iadv_bottom_banner", accountPrefs.getString("iadv_bottom_banner", null));
        loginSettings.put("iadv_scroller_adv", accountPrefs.getString("iadv_scroller_adv", null));
        loginSettings.put("blelift_availability", accountPrefs.getString("blelift_availability", null));
        loginSettings.put("emergency_contact", accountPrefs.getString("emergency_contact", null));
        loginSettings.put("panic_enable", accountPrefs.getString("panic_enable", null));
        loginSettings.put("panic_latitude", accountPrefs.getString("panic_latitude", null));
        loginSettings.put("panic_longitude", accountPrefs.getString("panic_longitude", null));
        loginSettings.put("panic_radius", accountPrefs.getString("panic_radius", null));
        loginSettings.put("system_role", accountPrefs.getString("system_role", null));
        loginSettings.put("block_level", accountPrefs.getString("block_level", null));
        loginSettings.put("module_setting", accountPrefs.getString("module_setting", null));

        return loginSettings;
    }

    public void saveHardwareInterlink(String hardware_interlink) {
        if(accountPrefs.getString("hardware_interlink", null) != null) {
            accountEditor.remove("hardware_interlink");
        }

        accountEditor.putString("hardware_interlink", hardware_interlink);
        accountEditor.commit();
    }

    /**
     * Returns the stored text as is, not as a boolean. Returns empty text when there is no defect
     * report, the JSON cannot be parsed or the key is missing, and the text null when the value is
     * JSON null.
     */
    public String getAllowSubmitCommonArea() {
        String rawdata = getDefectReport();
        if(!TextUtils.isEmpty(rawdata)) {
            try {
                JSONObject defectReportObj = new JSONObject(rawdata);
                return defectReportObj.getString("allowSubmitCommonArea");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    public void saveImportantContact(String important_contact) {
        if(accountPrefs.getString("important_contact", null) != null) {
            accountEditor.remove("important_contact");
        }

        accountEditor.putString("important_contact", important_contact);
        accountEditor.commit();
    }

    /**
     * Parses autoCloseTicketDay as an int. A JSON number also works, because getString turns it
     * into text. "7" or 7 gives 7, while "", "7.5" or a missing key gives 0, so a stored 0 cannot
     * be told apart from a failure.
     */
    public int getAutoCloseTicketDay() {
        int autoCloseTicketDay;
        String rawdata = getDefectReport();
        if(!TextUtils.isEmpty(rawdata)) {
            try {
                JSONObject defectReportObj = new JSONObject(rawdata);
                autoCloseTicketDay = Integer.parseInt(defectReportObj.getString("autoCloseTicketDay"));
                return autoCloseTicketDay;
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    /**
     * Writes to the first-time file through its own editor, so account saves and clearAll never
     * change this value.
     */
    public void setFirstTimeUser(boolean isFirstTimeUser) {
        firstTimeEditor.putBoolean("first_time_user", isFirstTimeUser);
        firstTimeEditor.commit();
    }

    public String getAvailablePass() {
        return accountPrefs.getString("available_pass", null);
    }

    /**
     * Stored as a boolean, unlike most keys here, which are strings. clearAll removes it.
     */
    public void setLiveServer(boolean isLiveServer) {
        accountEditor.putBoolean("is_live_server", isLiveServer);
        accountEditor.commit();
    }

    public String getBlockDetails() {
        return accountPrefs.getString("blockdetails", null);
    }

    public void saveLatestUpdate(String latest_update) {
        if(accountPrefs.getString("latest_update", null) != null) {
            accountEditor.remove("latest_update");
        }

        accountEditor.putString("latest_update", latest_update);
        accountEditor.commit();
    }

    /**
     * Walks the stored block details as sites, then units, then residents, and builds nested maps.
     * Each site map holds blockStreetId, type, name and an optional unitList. Each unit holds
     * propertyid, unit, status and an optional ResidentsList. Each resident holds an optional
     * residentList (residentId, residentName, residentType) and an optional contactList
     * (contactId, priority, contactName, mobile). Returns null only when nothing is saved.
     */
    public ArrayList<HashMap<String, Object>> getBlockList(Context context) {
        String rawdata = getBlockDetails();
        if(rawdata == null) {
            Log.d("AccountSettingManager", "getBlockList: No saved data for resident's block list");
            return null;
        }

        // Only sites_arrayList is returned. The other lists are given a fresh instance for each
        // parent, so every parent holds its own list.
        ArrayList<HashMap<String, Object>> sites_arrayList = new ArrayList<>(); // site level
        ArrayList<HashMap<String, Object>> blocks_arrayList = new ArrayList<>();
        ArrayList<HashMap<String, Object>> units_arrayList = new ArrayList<>(); // units level
        ArrayList<HashMap<String, Object>> residents_arrayList = new ArrayList<>(); // residents level
        ArrayList<HashMap<String, Object>> contacts_arrayList = new ArrayList<>(); // contact level

        try { // site
            JSONArray Site = new JSONArray(rawdata);
            for(int site=0;site<Site.length();site++) {
                JSONObject Site_obj = Site.getJSONObject(site);
                String siteId = Site_obj.getString("blockStreetId");
                String siteType = Site_obj.getString("type");
                String siteName = Site_obj.getString("name");

                // getString returns the unit array as JSON text, or the text null when the value
                // is JSON null. A missing Unit key throws and ends the whole walk.
                String siteUnit = Site_obj.getString("Unit"); // check if Site["Unit"] is available

                HashMap<String, Object> map_site = new HashMap<>();
                map_site.put("blockStreetId", siteId);
                map_site.put("type", siteType);
                map_site.put("name", siteName);

                // A site whose Unit value is null keeps only its three fields and gets no unitList
                // key, so callers must treat unitList as optional.
                if (!siteUnit.equalsIgnoreCase("null")) {
                    // units
                    JSONArray Unit = new JSONArray(Site_obj.getJSONArray("Unit").toString());
                    // A fresh list for each site. Without it, every site's unitList would be the
                    // same list and would collect the units of all sites.
                    units_arrayList = new ArrayList<>();
                    for(int unit=0;unit<Unit.length();unit++) {
                        JSONObject Unit_obj = Unit.getJSONObject(unit);
                        String propertyid = Unit_obj.getString("propertyid");
                        String unitName = Unit_obj.getString("unit");
                        String vacantStatus = Unit_obj.getString("status");
                        String unitResident = Unit_obj.getString("Residents");

                        HashMap<String, Object> map_unit = new HashMap<>();
                        map_unit.put("propertyid", propertyid);
                        map_unit.put("unit", unitName);
                        map_unit.put("status", vacantStatus);

                        if(!unitResident.equalsIgnoreCase("null")) {
                            // residents
                            JSONArray Resident = new JSONArray(Unit_obj.getJSONArray("Residents").toString());
                            // A fresh list for each unit, for the same reason as the unit list
                            // above.
                            residents_arrayList = new ArrayList<>();
                            for(int resident=0;resident<Resident.length();resident++) {
                                JSONObject Resident_obj = Resident.getJSONObject(resident);
                                String res_name = Resident_obj.getString("Resident");
                                String res_contact = Resident_obj.getString("Contact");

                                HashMap<String, Object> map_resident = new HashMap<>();

                                // The Resident key holds an array of resident details, which is
                                // stored under residentList. When it is JSON null, the map gets no
                                // residentList.
                                if(!res_name.equalsIgnoreCase("null")) {
                                    // resident details
                                    JSONArray ResDetail = new JSONArray(Resident_obj.getJSONArray("Resident").toString());
                                    ArrayList<HashMap<String, Object>> resDetails_arrayList = new ArrayList<>();
                                    for(int resDetail=0;resDetail<ResDetail.length();resDetail++) {
                                        JSONObject ResDetail_obj = ResDetail.getJSONObject(resDetail);
                                        String res_id = ResDetail_obj.getString("residentId");
                                        String res_name_detail = ResDetail_obj.getString("residentName");
                                        String res_type = ResDetail_obj.getString("residentType");

                                        HashMap<String, Object> map_resdetail = new HashMap<>();
                                        map_resdetail.put("residentId", res_id);
                                        map_resdetail.put("residentName", res_name_detail);
                                        map_resdetail.put("residentType", res_type);

                                        resDetails_arrayList.add(map_resdetail);
                                    }

                                    map_resident.put("residentList", resDetails_arrayList);
                                }

                                if(!res_contact.equalsIgnoreCase("null")) {
                                    // contact
                                    JSONArray Contact = new JSONArray(Resident_obj.getJSONArray("Contact").toString());
                                    // A fresh list for each resident that has contacts. The
                                    // contact's name key is stored under contactName in the output
                                    // map.
                                    contacts_arrayList = new ArrayList<>();
                                    for(int contact=0;contact<Contact.length();contact++) {
                                        JSONObject Contact_obj = Contact.getJSONObject(contact);
                                        String contactId = Contact_obj.getString("contactId");
                                        String contactPriority = Contact_obj.getString("priority");
                                        String contactName = Contact_obj.getString("name");
                                        String contactMobile = Contact_obj.getString("mobile");

                                        HashMap<String, Object> map_contact = new HashMap<>();
                                        map_contact.put("contactId", contactId);
                                        map_contact.put("priority", contactPriority);
                                        map_contact.put("contactName", contactName);
                                        map_contact.put("mobile", contactMobile);

                                        contacts_arrayList.add(map_contact);
                                    }

                                    map_resident.put("contactList", contacts_arrayList);
                                }

                                // Added even when both Resident and Contact were null, so a
                                // resident map can be empty.
                                residents_arrayList.add(map_resident);
                            }

                            map_unit.put("ResidentsList", residents_arrayList);
                        }

                        units_arrayList.add(map_unit);
                    }

                    map_site.put("unitList", units_arrayList);
                }

                sites_arrayList.add(map_site);
            }
        } catch (Exception e) {
            // Any failure, such as a missing key or a value that is not an array, stops the whole
            // walk. Sites finished before it are returned, and the site being built is dropped.
            e.printStackTrace();
        }

        return sites_arrayList;
    }

    /**
     * Both keys are staged and committed together, so the lift details and their update marker
     * change in the same write.
     */
    public void saveLiftDetails(String liftdetails, String latest_update_ble_lift) {
                /*BLE lifts*/
        if(accountPrefs.getString("liftdetails", null) != null) {
            accountEditor.remove("liftdetails");
        }
        accountEditor.putString("liftdetails", liftdetails);

                /*BLE lifts latest update*/
        if(accountPrefs.getString("latest_update_ble_lift", null) != null) {
            accountEditor.remove("latest_update_ble_lift");
        }
        accountEditor.putString("latest_update_ble_lift", latest_update_ble_lift);

        accountEditor.commit();
    }

    public String getCompletionMsg() {
        return accountPrefs.getString("completion_msg", null);
    }

    /**
     * Same pairing as saveLiftDetails, but under separate _myvisit keys that do not affect the
     * keys saveLiftDetails writes.
     */
    public void saveLiftDetailsMyVisit(String liftdetails_myvisit, String latest_update_ble_lift_myvisit) {
                /*BLE lifts*/
        if(accountPrefs.getString("liftdetails_myvisit", null) != null) {
            accountEditor.remove("liftdetails_myvisit");
        }
        accountEditor.putString("liftdetails_myvisit", liftdetails_myvisit);

                /*BLE lifts latest update*/
        if(accountPrefs.getString("latest_update_ble_lift_myvisit", null) != null) {
            accountEditor.remove("latest_update_ble_lift_myvisit");
        }
        accountEditor.putString("latest_update_ble_lift_myvisit", latest_update_ble_lift_myvisit);

        accountEditor.commit();
    }

    /**
     * Flattens every contact in the stored block details into one list, and tags each contact with
     * its site name and unit name. For example, a site named A with unit 01-01 and one resident
     * who has two contacts gives two maps, both with blockName A and unitName 01-01. Residents,
     * units or sites whose nested value is JSON null add nothing.
     */
    public ArrayList<HashMap<String, Object>> getContactList(Context context) {
        String rawdata = getBlockDetails();
        if(rawdata == null) {
            // This is the only parser here that shows a Toast, using the caller's context. It
            // returns null, whereas saved data with no contacts gives an empty list.
            Toast.makeText(context, "No saved data.", Toast.LENGTH_SHORT).show();
            return null;
        }

        // blockName and unitName are set by the outer loops and copied into every contact map
        // built inside them.
        String contactName, unitName, blockName, priority, mobile;
        ArrayList<HashMap<String, Object>> contactList = new ArrayList<>();

        try {
            JSONArray Site = new JSONArray(rawdata);
            for(int site=0;site<Site.length();site++) {
                JSONObject Site_obj = Site.getJSONObject(site);
                blockName = Site_obj.getString("name");

                String siteUnit = Site_obj.getString("Unit"); // check if Site["Unit"] is available
                if(!siteUnit.equalsIgnoreCase("null")) {
                    JSONArray Unit = new JSONArray(Site_obj.getJSONArray("Unit").toString());
                    for(int unit=0;unit<Unit.length();unit++) {
                        JSONObject Unit_obj = Unit.getJSONObject(unit);
                        unitName = Unit_obj.getString("unit");

                        String unitResident = Unit_obj.getString("Residents"); // check if Unit["Residents"] is available
                        if(!unitResident.equalsIgnoreCase("null")) {
                            JSONArray Resident = new JSONArray(Unit_obj.getJSONArray("Residents").toString());
                            for (int resident = 0; resident < Resident.length(); resident++) {
                                JSONObject Resident_obj = Resident.getJSONObject(resident);
                                String contactRes = Resident_obj.getString("Contact"); // check if Resident["Contact"] is available

                                if(!contactRes.equalsIgnoreCase("null")) {
                                    JSONArray Contact = new JSONArray(Resident_obj.getJSONArray("Contact").toString());
                                    for(int contact=0;contact<Contact.length();contact++) {
                                        JSONObject Contact_obj = Contact.getJSONObject(contact);
                                        priority = Contact_obj.getString("priority");
                                        contactName = Contact_obj.getString("name");
                                        mobile = Contact_obj.getString("mobile");

                                        HashMap<String, Object> map = new HashMap<>();
                                        map.put("blockName", blockName);
                                        map.put("unitName", unitName);
                                        map.put("priority", priority);
                                        map.put("contactName", contactName);
                                        map.put("mobile", mobile);
                                        contactList.add(map);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            Log.d("AccountSettingManager", "Contact list["+contactList.size()+"]: "+contactList);
        } catch (Exception e) {
            // A failure keeps the contacts already added and returns them. A missing key at any
            // level ends the whole walk.
            e.printStackTrace();
        }

        return contactList;
    }

    public void saveRequiredApproval(String requiredApproval) {
        if(accountPrefs.getString("required_approval", null) != null) {
            accountEditor.remove("required_approval");
        }

        accountEditor.putString("required_approval", requiredApproval);
        accountEditor.commit();
    }

    /**
     * Returns the six values boxed as Integer under their stored key names. Each key falls back to
     * its own default when it is not stored. This class never writes these keys, so clearAll
     * leaves the defaults in effect.
     */
    public HashMap<String, Object> getOcrSettings() {
        HashMap<String, Object> ocrSettings = new HashMap<>();
        ocrSettings.put("width_ocr", accountPrefs.getInt("width_ocr", 1200));
        ocrSettings.put("height_ocr", accountPrefs.getInt("height_ocr", 1600));
        ocrSettings.put("left_ocr", accountPrefs.getInt("left_ocr", 134));
        ocrSettings.put("top_ocr", accountPrefs.getInt("top_ocr", 628));
        ocrSettings.put("right_ocr", accountPrefs.getInt("right_ocr", 988));
        ocrSettings.put("bottom_ocr", accountPrefs.getInt("bottom_ocr", 1169));

        return ocrSettings;
    }

    public void saveRequiredGender(String requiredGender) {
        if(accountPrefs.getString("required_gender", null) != null) {
            accountEditor.remove("required_gender");
        }

        accountEditor.putString("required_gender", requiredGender);
        accountEditor.commit();
    }

    /**
     * JSON object text that every defect-report reader in this class parses again on each call. It
     * is null until saveAccountSettings stores it.
     */
    public String getDefectReport() {
        return accountPrefs.getString("defect_report", null);
    }

    public void saveRequiredIdentityType(String requiredIdentityType) {
        if(accountPrefs.getString("required_identity_type", null) != null) {
            accountEditor.remove("required_identity_type");
        }

        accountEditor.putString("required_identity_type", requiredIdentityType);
        accountEditor.commit();
    }

    /**
     * Returns the defectAdminRole text as is. Returns empty text when the report is missing,
     * cannot be parsed or lacks the key, and the text null for a JSON null value.
     */
    public String getDefectAdminRole() {
        String rawdata = getDefectReport();
        if(!TextUtils.isEmpty(rawdata)) {
            try {
                JSONObject defectReportObj = new JSONObject(rawdata);
                return defectReportObj.getString("defectAdminRole");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    public void saveRequiredMobile(String requiredMobile) {
        if(accountPrefs.getString("required_mobile", null) != null) {
            accountEditor.remove("required_mobile");
        }

        accountEditor.putString("required_mobile", requiredMobile);
        accountEditor.commit();
    }

    public String getEnableGift() {
        return accountPrefs.getString("enable_gift", null);
    }

    /**
     * Stores the lock details and latest_update_smart_access in one commit, so
     * getLatestUpdateSmartAccess always matches the lock details saved with it.
     */
    public void saveLockDetails(String lockdetails, String latest_update_smart_access) {
                /*Smart Access*/
        if(accountPrefs.getString("lockdetails", null) != null) {
            accountEditor.remove("lockdetails");
        }
        accountEditor.putString("lockdetails", lockdetails);

                /*Smart Access latest update*/
        if(accountPrefs.getString("latest_update_smart_access", null) != null) {
            accountEditor.remove("latest_update_smart_access");
        }
        accountEditor.putString("latest_update_smart_access", latest_update_smart_access);

        accountEditor.commit();
    }

    public String getImportantContact() {
        return accountPrefs.getString("important_contact", null);
    }

    /**
     * Same pairing as saveLockDetails, but under separate _myvisit keys.
     */
    public void saveLockDetailsMyVisit(String lockdetails_myvisit, String latest_update_smart_access_myvisit) {
                /*Smart Access*/
        if(accountPrefs.getString("lockdetails_myvisit", null) != null) {
            accountEditor.remove("lockdetails_myvisit");
        }
        accountEditor.putString("lockdetails_myvisit", lockdetails_myvisit);

                /*Smart Access latest update*/
        if(accountPrefs.getString("latest_update_smart_access_myvisit", null) != null) {
            accountEditor.remove("latest_update_smart_access_myvisit");
        }
        accountEditor.putString("latest_update_smart_access_myvisit", latest_update_smart_access_myvisit);

        accountEditor.commit();
    }

    /**
     * Builds one list of contacts: contacts from all folders come first, in folder order, and
     * direct contacts follow. Each map holds contactId, contactName, contactDesc, contactTel and
     * contactEmail, and folder names are not kept. Returns null for null or empty saved text.
     */
    public ArrayList<HashMap<String, Object>> getImportantContactList(Context context) {
        String rawdata = getImportantContact();
        if(TextUtils.isEmpty(rawdata)) {
            return null;
        }

        ArrayList<HashMap<String, Object>> importantContactList = new ArrayList<>();

        try {
            JSONObject Contact = new JSONObject(rawdata);

                        /*Contact Folder*/
            if(!Contact.getString("CONTACT_FOLDER").equalsIgnoreCase("null")) {
                JSONArray ContactFolder = Contact.getJSONArray("CONTACT_FOLDER");
                for(int c=0;c<ContactFolder.length();c++) {
                    JSONObject ContactFolder_obj = ContactFolder.getJSONObject(c);

                                /*Contact*/
                    if(!TextUtils.isEmpty(ContactFolder_obj.getString("CONTACT")) && !ContactFolder_obj.getString("CONTACT").equalsIgnoreCase("null")) {
                        // Parsing the text works for both forms of CONTACT.
                        JSONArray contactFolder_contacts = new JSONArray(ContactFolder_obj.getString("CONTACT"));
                        for(int cc=0;cc<contactFolder_contacts.length();cc++) {
                            JSONObject contactCC_obj = contactFolder_contacts.getJSONObject(cc);

                            String contactId = contactCC_obj.getString("contactId");
                            String contactName = contactCC_obj.getString("contactName");
                            String contactDesc = contactCC_obj.getString("contactDesc");
                            String contactTel = contactCC_obj.getString("contactTel");
                            String contactEmail = contactCC_obj.getString("contactEmail");

                            HashMap<String, Object> importantContact = new HashMap<>();
                            importantContact.put("contactId", contactId);
                            importantContact.put("contactName", contactName);
                            importantContact.put("contactDesc", contactDesc);
                            importantContact.put("contactTel", contactTel);
                            importantContact.put("contactEmail", contactEmail);
                            importantContactList.add(importantContact);
                        }
                    }
                }
            }

                        /*Contact only
                        *Note: The key name is different for "contact folder" and "contact only"
                        *i.e ...FOLDER & ...ONLY*/
            if(!Contact.getString("CONTACT_ONLY").equals("null")) {
                JSONArray ContactOnly = new JSONArray(Contact.getString("CONTACT_ONLY"));
                for(int contactOnly=0;contactOnly<ContactOnly.length();contactOnly++) {
                    JSONObject contactOnly_obj = ContactOnly.getJSONObject(contactOnly);

                    String contactId = contactOnly_obj.getString("contactId");
                    String contactName = contactOnly_obj.getString("contactName");
                    String contactDesc = contactOnly_obj.getString("contactDesc");
                    String contactTel = contactOnly_obj.getString("contactTel");
                    String contactEmail = contactOnly_obj.getString("contactEmail");

                    HashMap<String, Object> importantContact = new HashMap<>();
                    importantContact.put("contactId", contactId);
                    importantContact.put("contactName", contactName);
                    importantContact.put("contactDesc", contactDesc);
                    importantContact.put("contactTel", contactTel);
                    importantContact.put("contactEmail", contactEmail);
                    importantContactList.add(importantContact);
                }
            }

            Log.d("AccountSettingManager", "Important Contact list["+importantContactList.size()+"]: "+importantContactList);
        } catch (Exception e) {
            // A failure keeps the contacts added so far. For example, a bad direct contact keeps
            // all folder contacts and the direct contacts before it.
            e.printStackTrace();
        }

        return importantContactList;
    }

    public void saveSurveyId(String surveyId) {
        if(accountPrefs.getString("survey_id", null) != null) {
            accountEditor.remove("survey_id");
        }

        accountEditor.putString("survey_id", surveyId);
        accountEditor.commit();
    }

    public String getHardwareInterlink() {
        return accountPrefs.getString("hardware_interlink", null);
    }

    public void saveUserSurveyId(String userSurveyId) {
        if(accountPrefs.getString("user_survey_id", null) != null) {
            accountEditor.remove("user_survey_id");
        }

        accountEditor.putString("user_survey_id", userSurveyId);
        accountEditor.commit();
    }

    /**
     * Each entry becomes a map with the same nine keys. The fields its type does not use are null,
     * and DETAIL keeps the raw detail text.
     */
    public ArrayList<HashMap<String, Object>> getInterlinkedHardwares(Context context) {
        String rawdata = getHardwareInterlink();
        // Returns an empty list when nothing was saved. A parse failure returns the entries built
        // before it.
        if(rawdata == null) {
            Log.d("AccountSettingManager", "getInterlinkedHardwares: No saved data for interlinked hardware");
            return new ArrayList<>();
        }

        ArrayList<HashMap<String, Object>> interlinkedHardwaresList = new ArrayList<>();

        String model = null, serialNo = null, name = null, pairingCode = null, password = null, macAddress = null;

        try {
            JSONArray interlinkedHardwares = new JSONArray(rawdata);
            for(int h=0;h<interlinkedHardwares.length();h++) {
                JSONObject interlinkedHardwares_obj = interlinkedHardwares.getJSONObject(h);
                // Reset for each entry, so an entry of another type does not carry over the model,
                // name, password or other fields of an earlier smart lock.
                model = null; serialNo = null; name = null; pairingCode = null; password = null; macAddress = null;

                String action = interlinkedHardwares_obj.getString("action");
                String type = interlinkedHardwares_obj.getString("type");
                // getString gives the detail as text whether it is stored as a nested object or as
                // a string. The text is parsed below and also stored as is under DETAIL.
                String detail = interlinkedHardwares_obj.getString("DETAIL");

                JSONObject hardwareDetail = new JSONObject(detail);

                // The type must equal SMART_LOCK exactly. Any other value, including a lower-case
                // one, takes the macAddress branch, and that throws and ends the loop when
                // macAddress is missing.
                if(type.equals("SMART_LOCK")) {
                    model = hardwareDetail.getString("model");
                    name = hardwareDetail.getString("name");
                    pairingCode = hardwareDetail.getString("pairingCode");
                    password = hardwareDetail.getString("password");
                    serialNo = hardwareDetail.getString("serialNo");
                }
                else {
                    macAddress = hardwareDetail.getString("macAddress");
                }

                HashMap<String, Object> hardwareList = new HashMap<>();
                hardwareList.put("action", action);
                hardwareList.put("type", type);
                hardwareList.put("DETAIL", detail);
                hardwareList.put("model", model);
                hardwareList.put("name", name);
                hardwareList.put("pairingCode", pairingCode);
                hardwareList.put("password", password);
                hardwareList.put("macAddress", macAddress);
                hardwareList.put("serialNo", serialNo);
                interlinkedHardwaresList.add(hardwareList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return interlinkedHardwaresList;
    }

    /**
     * Stored as text. This class neither reads nor parses it.
     */
    public void saveVisitIntervalTime(String visit_interval_time) {
        if(accountPrefs.getString("visit_interval_time", null) != null) {
            accountEditor.remove("visit_interval_time");
        }

        accountEditor.putString("visit_interval_time", visit_interval_time);
        accountEditor.commit();
    }

    /**
     * Derived from is_approver by saveAccountSettings, and cleared only by removeKcUnrateBookingId
     * or clearAll.
     */
    public String getKcUnrateBookingId() {
        return accountPrefs.getString("kc_unrate_booking_id", null);
    }

    public void saveVisitorExtraField(String visitor_extra_field) {
        if(accountPrefs.getString("visitor_extra_field", null) != null) {
            accountEditor.remove("visitor_extra_field");
        }

        accountEditor.putString("visitor_extra_field", visitor_extra_field);
        accountEditor.commit();
    }

    public String getLatestUpdate() {
        return accountPrefs.getString("latest_update", null);
    }

    public void saveVisitWatermark(String visit_watermark) {
        if(accountPrefs.getString("visit_watermark", null) != null) {
            accountEditor.remove("visit_watermark");
        }

        accountEditor.putString("visit_watermark", visit_watermark);
        accountEditor.commit();
    }

    public String getLiftDetails() {
        return accountPrefs.getString("liftdetails", null);
    }

    /**
     * Rebuilds the static menu map with exactly five entries, one for each availability key. An
     * entry is on only when its stored value is exactly Y: y or a missing key counts as off,
     * because the default N fails the check.
     */
    public void loadMenuAvailability() {
        // Cleared first, so entries from a previously loaded account cannot survive into this one.
        CommonUtilities.menuAvailabilityManagers.clear();

        boolean isFacilityOn = accountPrefs.getString("facility_availability", "N")
                .equals("Y");
        CommonUtilities.menuAvailabilityManagers.put(
                "facility_availability",
                new MenuAvailabilityManager("facility_availability", isFacilityOn)
        );

        boolean isSmartLockOn = accountPrefs.getString("smartlock_availability", "N")
                .equals("Y");
        CommonUtilities.menuAvailabilityManagers.put(
                "smartlock_availability",
                new MenuAvailabilityManager("smartlock_availability", isSmartLockOn)
        );

        boolean isEpiCameraOn = accountPrefs.getString("epicamera_availability", "N")
                .equals("Y");
        CommonUtilities.menuAvailabilityManagers.put(
                "epicamera_availability",
                new MenuAvailabilityManager("epicamera_availability", isEpiCameraOn)
        );

        boolean isBle2On = accountPrefs.getString("ble2_availability", "N")
                .equals("Y");
        CommonUtilities.menuAvailabilityManagers.put(
                "ble2_availability",
                new MenuAvailabilityManager("ble2_availability", isBle2On)
        );

        boolean isBleLiftOn = accountPrefs.getString("blelift_availability", "N")
                .equals("Y");
        CommonUtilities.menuAvailabilityManagers.put(
                "blelift_availability",
                new MenuAvailabilityManager("blelift_availability", isBleLiftOn)
        );
    }

    public String getLiftDetailsMyVisit() {
        return accountPrefs.getString("liftdetails_myvisit", null);
    }

    /**
     * Clears the static module map first, so when nothing is saved the map stays empty. Each entry
     * of the stored array adds one manager keyed by its module value. A parse failure leaves the
     * entries added before it.
     */
    public void loadModuleSettings(Context context) {
        CommonUtilities.moduleSettingManagers.clear();

        String rawdata = getModuleSetting();
        if(rawdata != null) {
            try {
                JSONArray moduleSetting = new JSONArray(rawdata);
                for (int m = 0; m < moduleSetting.length(); m++) {
                    JSONObject moduleSetting_obj = moduleSetting.getJSONObject(m);

                    String moduleTag = moduleSetting_obj.getString("module");
                    // Only an exact Y enables the module; y is treated as disabled.
                    boolean isEnable = moduleSetting_obj.getString("enable").equals("Y"); // TODO: check if no need to consider case.

                    CommonUtilities.moduleSettingManagers.put(moduleTag, new ModuleSettingManager(moduleTag, isEnable));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getLatestUpdateBleLift() {
        return accountPrefs.getString("latest_update_ble_lift", null);
    }

    /**
     * Clears the static role map, then walks every role and its ACCESS array, and adds one manager
     * for each access entry. Each manager is keyed as title_module: for example, title Visitor
     * with module Approve gives the key Visitor_Approve.
     */
    public void loadSystemRoles(Context context) {
        CommonUtilities.systemRoleManagers.clear();

        String rawdata = getSystemRole();
        Log.d("AccountSettingManager", "rawdata: "+rawdata);

        // Null or empty text skips parsing and leaves the map empty.
        if(rawdata != null && !rawdata.equals("")) {
            try {
                JSONArray systemRole = new JSONArray(rawdata);
                for(int sR=0;sR<systemRole.length();sR++) {
                    JSONObject systemRole_obj = systemRole.getJSONObject(sR);

                    // ACCESS is read as text and parsed again, so both a nested array and a string
                    // that holds an array are accepted.
                    String access = systemRole_obj.getString("ACCESS");

                    /*Parse ACCESS array*/
                    JSONArray accessJson = new JSONArray(access);
                    for(int a=0;a<accessJson.length();a++) {
                        JSONObject accessObj = accessJson.getJSONObject(a);

                        String title = accessObj.getString("title");
                        String module = accessObj.getString("module");
                        String tag = title+"_"+module; /*Key: title_module*/
                        // visible and editable are true only for exactly 1. Any other value, such
                        // as 0 or Y, gives false, and a missing key throws.
                        boolean visible = accessObj.getString("allowView").equals("1"); // TODO: check no value
                        boolean editable = accessObj.getString("allowEdit").equals("1"); // TODO: check no value

                        CommonUtilities.systemRoleManagers.put(tag, new SystemRoleManager(tag, visible, editable));
                    }
                }
            } catch (Exception e) {
                // A failure stops all further roles, and entries added before it stay in the map.
                e.printStackTrace();
            }
        }
    }

    public String getLockDetails() {
        return accountPrefs.getString("lockdetails", null);
    }

    public String getLockDetailsMyVisit() {
        return accountPrefs.getString("lockdetails_myvisit", null);
    }

    /**
     * Same parsing as getAutoCloseTicketDay, applied to maximumItemPerTicket. "5" gives 5, and a
     * missing report, missing key or non-integer text gives 0.
     */
    public int getMaximumItemPerTicket() {
        int maximumItemPerTicket;
        String rawdata = getDefectReport();
        if(!TextUtils.isEmpty(rawdata)) {
            try {
                JSONObject defectReportObj = new JSONObject(rawdata);
                maximumItemPerTicket = Integer.parseInt(
                        defectReportObj.getString("maximumItemPerTicket")
                );
                return maximumItemPerTicket;
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }
}
