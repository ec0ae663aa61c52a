// Stand-in for the estate backend, which can't be had here: the start-flow actions (lookups,
// login and profiles, sessions, account settings, the home screens' counts and greeting, sign-out,
// password reset, language, app version), each answered from the store and the request.
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

final class StartFlowActions implements Dispatch.Domain {

    /** The lookup tables getChecksum reports, in the order of their ids. */
    private static final List<String> CHECKSUM_TABLES = Arrays.asList("country", "timezone");
    private static final List<String> RESIDENT_TYPES = Arrays.asList("RESIDENT", "RESIDENTOWNER");
    private static final List<String> ADMIN_TYPES = Arrays.asList("OWNER", "STAFF", "COMMITTEE");
    private static final String NULL = "null";

    @Override
    public void register(Dispatch d) {
        d.on("getCountrys", c -> rows(c.store.table("country"), "CountryName", "Nationality"));
        d.on("getTimezone", c -> rows(c.store.table("timezone"), "name", "value"));
        d.on("getChecksum", this::checksum);
        d.on("Login2", this::login);
        d.on("getUserLoginProfiles", c -> new JSONArray().put(profiles(c.store, c.user())));
        d.on("getAllProfileNotificationCount", this::allProfileCounts);
        d.on("setSelectedLogin", this::selectLogin);
        d.on("getAccountSetting", this::accountSetting);
        d.on("checkSession2", this::checkSession);
        d.on("getNotificationCount2", c -> new JSONObject().put("count", unread(c.store, c.profile())));
        d.on("getAnnouncementCount2", this::announcementCount);
        d.on("getGreetingMessage", this::greeting);
        d.on("Logout", this::logout);
        d.on("resetPassword", this::resetPassword);
        d.on("updtLanguage", this::updateLanguage);
        d.on("getAppVersion", this::appVersion);
    }

    /** The given fields of each row; an empty table is "No Record". */
    private static JSONArray rows(List<JSONObject> table, String... fields) throws Dispatch.Fail, JSONException {
        if (table.isEmpty()) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        JSONArray out = new JSONArray();
        for (JSONObject row : table) {
            out.put(new JSONObject(row, fields));
        }
        return out;
    }

    /** [{id, tablename, hash}] for each table named in sTableName (comma-separated; all when empty). */
    private Object checksum(Call c) throws Dispatch.Fail, JSONException {
        List<String> names = c.param("sTableName").isEmpty() ? CHECKSUM_TABLES : Arrays.asList(c.param("sTableName").split(","));
        JSONArray out = new JSONArray();
        for (String name : names) {
            int id = CHECKSUM_TABLES.indexOf(name.trim());
            if (id >= 0) {
                String text = new JSONArray(c.store.table(CHECKSUM_TABLES.get(id))).toString();
                out.put(new JSONObject().put("id", id + 1).put("tablename", CHECKSUM_TABLES.get(id)).put("hash", md5Hex(text)));
            }
        }
        if (out.length() == 0) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return out;
    }

    /** Checks the e-mail and the password's MD5 hex, opens a session and returns the user and profiles. */
    private Object login(Call c) throws Dispatch.Fail, JSONException {
        JSONObject user = userByEmail(c.store, c.param("sUserName"));
        if (user == null || !user.optString("password").equalsIgnoreCase(c.param("sPassword"))) {
            throw new Dispatch.Fail("Invalid email or password.");
        }
        List<JSONObject> profiles = c.store.where("profile", "userId", user.optString("userId"));
        String token = UUID.randomUUID().toString().replace("-", "");
        c.store.insert("session", "sessionId", new JSONObject()
                .put("token", token)
                .put("userId", user.optString("userId"))
                .put("profileId", profiles.size() == 1 ? profiles.get(0).optString("profileId") : "")
                .put("status", "Active")
                .put("deviceModel", c.param("sDeviceModel"))
                .put("deviceVersion", c.param("sDeviceVersion"))
                .put("appVersion", c.param("sAppVersion"))
                .put("loginTime", System.currentTimeMillis()));
        JSONObject userOut = new JSONObject(user, new String[] {"userId", "userName", "userGender", "userIdentityNo", "userPhoto", "userLanguage"});
        return new JSONArray().put(profiles(c.store, user).put("TOKEN", token).put("USER", userOut));
    }

    private static JSONObject userByEmail(Store store, String email) {
        for (JSONObject row : store.table("user")) {
            if (!email.isEmpty() && row.optString("email").equalsIgnoreCase(email)) {
                return row;
            }
        }
        return null;
    }

    /** {COUNT, PROFILE:[{"<type>": {ProfileId, COMPANY|"null", UNIT|"null"}}]|"null"} of a user. */
    private static JSONObject profiles(Store store, JSONObject user) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject profile : store.where("profile", "userId", user.optString("userId"))) {
            JSONObject company = store.find("company", "companyId", profile.optString("companyId"));
            JSONObject unit = store.find("unit", "unitId", profile.optString("unitId"));
            JSONObject detail = new JSONObject()
                    .put("ProfileId", profile.optString("profileId"))
                    .put("COMPANY", company == null ? NULL : new JSONObject(company,
                            new String[] {"companyId", "cloudCompanyId", "companyType", "companyName", "companyLogo"}))
                    .put("UNIT", unit == null ? NULL : new JSONObject(unit, new String[] {"unitId", "unit", "lotNo"}));
            list.put(new JSONObject().put(profile.optString("type"), detail));
        }
        return new JSONObject().put("COUNT", list.length()).put("PROFILE", list.length() == 0 ? NULL : list);
    }

    private static int unread(Store store, JSONObject profile) {
        int count = 0;
        for (JSONObject n : store.where("notification", "profileId", profile.optString("profileId"))) {
            if (!"Y".equals(n.optString("read"))) {
                count++;
            }
        }
        return count;
    }

    private Object allProfileCounts(Call c) throws Dispatch.Fail, JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject profile : c.store.where("profile", "userId", c.user().optString("userId"))) {
            out.put(new JSONObject().put("profileId", profile.optString("profileId")).put("count", unread(c.store, profile)));
        }
        return out;
    }

    /** Makes the user's profile of iCompanyId and iPropertyId (empty for a profile without a unit) the session's. */
    private Object selectLogin(Call c) throws Dispatch.Fail, JSONException {
        JSONObject session = c.session();
        String unitId = NULL.equals(c.param("iPropertyId")) ? "" : c.param("iPropertyId");
        for (JSONObject profile : c.store.where("profile", "userId", session.optString("userId"))) {
            if (profile.optString("companyId").equals(c.param("iCompanyId")) && profile.optString("unitId").equals(unitId)) {
                session.put("profileId", profile.optString("profileId"));
                return profile.optString("profileId");
            }
        }
        throw new Dispatch.Fail(Dispatch.NOT_BELONGS, "iCompanyId " + c.param("iCompanyId"));
    }

    /** Every section the app reads, for the profile's type; "null" where a module is off or nothing applies. */
    private Object accountSetting(Call c) throws Dispatch.Fail, JSONException {
        Store store = c.store;
        JSONObject profile = c.profile();
        String type = profile.optString("type");
        JSONObject company = store.find("company", "companyId", profile.optString("companyId"));
        if (company == null) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        JSONObject modules = company.optJSONObject("modules");
        modules = modules == null ? new JSONObject() : modules;
        boolean resident = RESIDENT_TYPES.contains(type);
        boolean admin = ADMIN_TYPES.contains(type);

        JSONObject s = new JSONObject();
        s.put("FACILITY", on(modules, "FACILITIES") ? new JSONArray().put(new JSONObject().put("available", "Y")
                .put("facilityRequireBooking", company.optString("facilityRequireBooking", "N"))) : NULL);
        s.put("SMART_LOCK", on(modules, "SMART_LOCK") ? available() : NULL);
        s.put("EPI_CAMERA", on(modules, "EPICAMERA") ? available() : NULL);
        s.put("BLE2", "Y".equals(company.optString("ble2")) ? available() : NULL);
        s.put("IADV", company.has("iadv") ? new JSONArray().put(company.getJSONObject("iadv")) : NULL);
        s.put("BLE_LIFT", on(modules, "BLE_LIFT") ? available() : NULL);

        JSONArray contacts = new JSONArray();
        for (JSONObject contact : store.where("emergencyContact", "userId", profile.optString("userId"))) {
            contacts.put(new JSONObject(contact, new String[] {"id", "name", "mobile"}));
        }
        s.put("EMERGENCY_CONTACT", resident && contacts.length() > 0 ? contacts : NULL);
        s.put("PANIC", resident && on(modules, "PANIC_BUTTON") ? new JSONArray().put(new JSONObject()
                .put("enablePanic", "Y")
                .put("latitude", company.optString("latitude"))
                .put("longitude", company.optString("longitude"))
                .put("radius", company.optString("panicRadius"))) : NULL);

        s.put("BLOCK", resident ? NULL : blocks(store, company, false));
        JSONObject role = store.find("systemRole", "roleId", profile.optString("roleId"));
        s.put("SYSTEM_ROLE", admin && role != null ? new JSONArray().put(role) : NULL);
        s.put("BLOCK_LEVEL", resident ? NULL : blocks(store, company, true));

        JSONArray moduleSetting = new JSONArray();
        for (Iterator<String> names = modules.keys(); names.hasNext(); ) {
            String module = names.next();
            moduleSetting.put(new JSONObject().put("module", module).put("enable", modules.getString(module)));
        }
        s.put("MODULE_SETTING", moduleSetting.length() > 0 ? moduleSetting : NULL);

        JSONObject defect = company.optJSONObject("defectReport");
        s.put("DEFECT_REPORT", on(modules, "DEFECT_REPORT") && defect != null ? new JSONObject(defect.toString())
                .put("havePermissionToCloseTicket", admin ? "Y" : "N") : NULL);
        s.put("KEY_COLLECTION", on(modules, "KEY_COLLECTION") ? new JSONObject()
                .put("isApprover", admin ? "Y" : "N").put("unrateBookingId", "") : NULL);

        JSONArray extraFields = new JSONArray();
        for (JSONObject field : store.where("extraField", "companyId", company.optString("companyId"))) {
            extraFields.put(field);
        }
        s.put("VISITOR_SETTING", new JSONObject()
                .put("WALKIN_SETTING", company.optJSONObject("walkinSetting") == null ? NULL : company.getJSONObject("walkinSetting"))
                .put("EXTRA_FIELD", extraFields.length() > 0 ? extraFields : NULL));
        s.put("VISITOR_PASS", new JSONArray().put(new JSONObject().put("available", company.optString("visitorPass", "N"))));
        JSONArray hardware = new JSONArray(store.where("hardware", "companyId", company.optString("companyId")));
        s.put("INTERLINK_WITH_HARDWARE", hardware);
        s.put("RESIDENT_SETTING", company.optJSONObject("residentSetting") == null ? NULL : company.getJSONObject("residentSetting"));
        return new JSONArray().put(s);
    }

    private static boolean on(JSONObject modules, String module) {
        return "Y".equals(modules.optString(module));
    }

    private static JSONArray available() throws JSONException {
        return new JSONArray().put(new JSONObject().put("available", "Y"));
    }

    /**
     * The estate's blocks and streets: with levels [{blockStreetId,type,name,LEVEL}] or with units,
     * their residents and contacts [{blockStreetId,type,name,Unit:[{propertyid,unit,status,Residents}]}]
     * (status A: an active unit; residentType: the profile type, RESIDENTOWNER or RESIDENT).
     */
    private static Object blocks(Store store, JSONObject company, boolean levels) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject block : store.where("blockStreet", "companyId", company.optString("companyId"))) {
            JSONObject b = new JSONObject(block, new String[] {"blockStreetId", "type", "name"});
            JSONArray children = new JSONArray();
            if (levels) {
                for (JSONObject level : store.where("level", "blockStreetId", block.optString("blockStreetId"))) {
                    children.put(new JSONObject(level, new String[] {"levelId", "level"}));
                }
                b.put("LEVEL", children.length() > 0 ? children : NULL);
            } else {
                for (JSONObject unit : store.where("unit", "blockStreetId", block.optString("blockStreetId"))) {
                    children.put(new JSONObject()
                            .put("propertyid", unit.optString("unitId"))
                            .put("unit", unit.optString("unit"))
                            .put("status", "A")
                            .put("Residents", residents(store, unit)));
                }
                b.put("Unit", children.length() > 0 ? children : NULL);
            }
            out.put(b);
        }
        return out.length() > 0 ? out : NULL;
    }

    private static Object residents(Store store, JSONObject unit) throws JSONException {
        JSONArray people = new JSONArray();
        for (JSONObject profile : store.where("profile", "unitId", unit.optString("unitId"))) {
            JSONObject user = store.find("user", "userId", profile.optString("userId"));
            people.put(new JSONObject()
                    .put("residentId", profile.optString("profileId"))
                    .put("residentName", user == null ? "" : user.optString("userName"))
                    .put("residentType", profile.optString("type")));
        }
        JSONArray contacts = new JSONArray();
        for (JSONObject contact : store.where("unitContact", "unitId", unit.optString("unitId"))) {
            contacts.put(new JSONObject(contact, new String[] {"contactId", "priority", "name", "mobile"}));
        }
        if (people.length() == 0 && contacts.length() == 0) {
            return NULL;
        }
        return new JSONArray().put(new JSONObject()
                .put("Resident", people.length() > 0 ? people : NULL)
                .put("Contact", contacts.length() > 0 ? contacts : NULL));
    }

    /** [{status: Active|Inactive, belongsTo}]; an unknown or ended token is Inactive rather than a failure. */
    private Object checkSession(Call c) throws JSONException {
        JSONObject session = c.store.find("session", "token", c.param("sToken"));
        boolean active = session != null && !c.param("sToken").isEmpty() && "Active".equals(session.optString("status"));
        String belongsTo = "";
        if (active) {
            String profileId = session.optString("profileId");
            List<JSONObject> profiles = c.store.where("profile", "userId", session.optString("userId"));
            JSONObject profile = profileId.isEmpty() ? (profiles.isEmpty() ? null : profiles.get(0))
                    : c.store.find("profile", "profileId", profileId);
            JSONObject company = profile == null ? null : c.store.find("company", "companyId", profile.optString("companyId"));
            belongsTo = company == null ? "" : company.optString("belongsTo");
        }
        return new JSONArray().put(new JSONObject().put("status", active ? "Active" : "Inactive").put("belongsTo", belongsTo));
    }

    /** [{count}] of the announcements shared with the profile's type that the user has neither read nor deleted. */
    private Object announcementCount(Call c) throws Dispatch.Fail, JSONException {
        JSONObject profile = c.profile();
        String type = profile.optString("type");
        String share = RESIDENT_TYPES.contains(type) ? ("RESIDENT".equals(type) ? "shareResident" : "shareResidentOwner")
                : "COMMITTEE".equals(type) ? "shareCommittee" : ADMIN_TYPES.contains(type) ? "shareManagement" : "shareSecurity";
        int count = 0;
        for (JSONObject a : c.store.where("announcement", "companyId", profile.optString("companyId"))) {
            boolean seen = false;
            for (JSONObject mark : c.store.where("announcementRead", "announcementId", a.optString("announcementId"))) {
                seen |= mark.optString("userId").equals(profile.optString("userId"));
            }
            if ("A".equals(a.optString("status")) && "Y".equals(a.optString(share)) && !seen) {
                count++;
            }
        }
        return new JSONArray().put(new JSONObject().put("count", count));
    }

    /** [{subject, description, logo}] of the estate's greetings, when its GREETING_MESSAGE module is on. */
    private Object greeting(Call c) throws Dispatch.Fail, JSONException {
        JSONObject profile = c.profile();
        JSONObject company = c.store.find("company", "companyId", profile.optString("companyId"));
        JSONObject modules = company == null ? null : company.optJSONObject("modules");
        if (modules == null || !on(modules, "GREETING_MESSAGE")) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return rows(c.store.where("greeting", "companyId", profile.optString("companyId")), "subject", "description", "logo");
    }

    private Object logout(Call c) throws Dispatch.Fail, JSONException {
        c.session().put("status", "Inactive").put("logoutTime", System.currentTimeMillis());
        return "Success";
    }

    /** Gives a known e-mail's user a new password (stored as its MD5 hex, as login compares) and keeps the mail that carries it in the outbox. */
    private Object resetPassword(Call c) throws Dispatch.Fail, JSONException {
        String email = c.require("sEmail", "Invalid email.");
        JSONObject user = userByEmail(c.store, email);
        if (user == null) {
            throw new Dispatch.Fail("Email not found.");
        }
        String password = UUID.randomUUID().toString().substring(0, 8);
        user.put("password", md5Hex(password));
        c.store.table("outbox").add(new JSONObject().put("kind", c.action()).put("sEmail", user.optString("email"))
                .put("password", password).put("time", System.currentTimeMillis()));
        return new JSONArray().put(new JSONObject().put("email", user.optString("email")));
    }

    /** Sets the session user's language (iCompanyUserId, when sent, must be that user). */
    private Object updateLanguage(Call c) throws Dispatch.Fail, JSONException {
        JSONObject user = c.user();
        String userId = c.param("iCompanyUserId");
        if (!userId.isEmpty() && !userId.equals(user.optString("userId"))) {
            throw new Dispatch.Fail(Dispatch.NOT_BELONGS, "iCompanyUserId " + userId);
        }
        user.put("userLanguage", c.require("sLanguage", "Invalid language.").toUpperCase());
        return new JSONArray().put(new JSONObject().put("userId", user.optString("userId")).put("userLanguage", user.optString("userLanguage")));
    }

    /** [{version}] of the latest app for the platform in sType. */
    private Object appVersion(Call c) throws Dispatch.Fail, JSONException {
        c.session();
        return rows(c.store.where("appVersion", "platform", c.param("sType").toUpperCase()), "version");
    }

    static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
