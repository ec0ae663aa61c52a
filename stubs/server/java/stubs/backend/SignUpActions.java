// Stand-in for the estate backend, which can't be had here: sign-up and activation (e-mail checks,
// visitor members, a resident owner's activation code, activation with a new or an existing
// account) and the neighbourhood search (nearby, recent, by name), adding, inviting and signing up
// a neighbourhood, and the buzz to a neighbourhood's management, each answered from the store
// (seed tables activationCode, recentVisit and the company rows) and the request.
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class SignUpActions implements Dispatch.Domain {

    static final String EMAIL_EXISTS = "Email already exist.";
    static final String NAME_EXISTS = "Neighbourhood name already exist.";
    private Dispatch dispatch;

    @Override
    public void register(Dispatch d) {
        dispatch = d;
        d.on("validateEmail", this::validateEmail);
        d.on("validateEmail2", c -> new JSONObject().put("exist", userByEmail(c.store, c.param("sEmail")) == null ? "N" : "Y"));
        d.on("getActivationCode", this::activationCode);
        d.on("signupVisitorMember2", this::signupVisitorMember);
        d.on("activateResidentOwnerAcc3", this::activateWithNewAccount);
        d.on("activateROWithExAcc", this::activateWithExistingAccount);
        d.on("getNearbyNeighbourhoods", c -> neighbourhoods(c, "state", c.param("sState")));
        d.on("getRecentVisitNeighbourhoodByUserId", c -> recent(c, "userId", c.param("iCompanyUserId")));
        d.on("getRecentVisitNeighbourhoodByDeviceId", c -> recent(c, "deviceId", c.param("sDeviceId")));
        d.on("searchNeighbourhoods", this::search);
        d.on("addNeighbourhood", this::addNeighbourhood);
        d.on("sendInviteNeighbourhood", this::invite);
        d.on("signupNeighbourhood", this::signupNeighbourhood);
        d.on("signupAddedNeighbourhood", this::signupAddedNeighbourhood);
        d.on("sendBuzzToManagement", this::buzz);
    }

    static JSONObject userByEmail(Store store, String email) {
        for (JSONObject row : store.table("user")) {
            if (!email.isEmpty() && row.optString("email").equalsIgnoreCase(email)) {
                return row;
            }
        }
        return null;
    }

    private static String freeEmail(Call c) throws Dispatch.Fail {
        String email = c.require("sEmail", "Invalid email.");
        if (userByEmail(c.store, email) != null) {
            throw new Dispatch.Fail(EMAIL_EXISTS);
        }
        return email;
    }

    /** Records a validation request for an e-mail that no account has yet (the real server mails it). */
    private Object validateEmail(Call c) throws Dispatch.Fail, JSONException {
        String email = freeEmail(c);
        c.store.insert("emailValidation", "validationId", new JSONObject().put("email", email)
                .put("code", UUID.randomUUID().toString().substring(0, 6)).put("time", System.currentTimeMillis()));
        return new JSONArray().put(new JSONObject().put("email", email));
    }

    /** The unit and owner an activation code is for; a code already used is NOT_BELONGS with the estate's operator. */
    private Object activationCode(Call c) throws Dispatch.Fail, JSONException {
        JSONObject code = c.store.find("activationCode", "code", c.require("sCode", "Invalid activation code."));
        if (code == null) {
            throw new Dispatch.Fail("Invalid activation code.");
        }
        JSONObject company = c.store.find("company", "companyId", code.optString("companyId"));
        if ("Y".equals(code.optString("used"))) {
            throw new Dispatch.Fail(Dispatch.NOT_BELONGS, new JSONObject().put("belongsTo", company == null ? "" : company.optString("belongsTo")));
        }
        return new JSONObject()
                .put("companyid", code.optString("companyId"))
                .put("propertyid", code.optString("unitId"))
                .put("occupancy", code.optString("occupancy"))
                .put("name", code.optString("name"))
                .put("email", code.optString("email"))
                .put("mobile", code.optString("mobile"))
                .put("exist", userByEmail(c.store, code.optString("email")) == null ? "N" : "Y")
                .put("belongsTo", company == null ? "" : company.optString("belongsTo"));
    }

    private static JSONObject newUser(Call c, String email) throws JSONException {
        JSONObject user = c.store.insert("user", "userId", new JSONObject()
                .put("email", email)
                .put("password", c.param("sPassword"))
                .put("userName", c.param("sName"))
                .put("userGender", c.param("sGender"))
                .put("userIdentityNo", c.param("sIdentityNo"))
                .put("identityType", c.param("sIdentityType"))
                .put("nationality", c.param("sNationality"))
                .put("country", c.param("sCountry"))
                .put("mobile", c.param("sMobile"))
                .put("userPhoto", "")
                .put("userLanguage", "EN"));
        EstateActions.keepUpload(c, user, "userPhoto", "Users");
        return user;
    }

    /** A visitor member: a new account (no estate profile) with a session of its own. */
    private Object signupVisitorMember(Call c) throws Dispatch.Fail, JSONException {
        JSONObject user = newUser(c, freeEmail(c));
        c.require("sPassword", "Invalid password.");
        String token = UUID.randomUUID().toString().replace("-", "");
        c.store.insert("session", "sessionId", new JSONObject().put("token", token)
                .put("userId", user.optString("userId")).put("profileId", "").put("status", "Active")
                .put("loginTime", System.currentTimeMillis()));
        return new JSONArray().put(new JSONObject().put("userId", user.optString("userId"))
                .put("token", token).put("userPhoto", user.optString("userPhoto")));
    }

    /** Makes the user the owner of iPropertyId (a RESIDENTOWNER profile), marks its codes used and logs in. */
    private Object ownUnit(Call c, JSONObject user, String password) throws Dispatch.Fail, JSONException {
        JSONObject unit = c.store.find("unit", "unitId", c.require("iPropertyId", Dispatch.NO_RECORD));
        JSONObject block = unit == null ? null : c.store.find("blockStreet", "blockStreetId", unit.optString("blockStreetId"));
        if (block == null) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        c.store.insert("profile", "profileId", new JSONObject().put("userId", user.optString("userId"))
                .put("type", "RESIDENTOWNER").put("companyId", block.optString("companyId"))
                .put("unitId", unit.optString("unitId"))
                .put("residentType", c.param("sOccupancyStatus").isEmpty() ? "OWNER" : c.param("sOccupancyStatus")));
        for (JSONObject code : c.store.where("activationCode", "unitId", unit.optString("unitId"))) {
            code.put("used", "Y");
        }
        Map<String, String> login = new HashMap<>();
        login.put("sAction", "Login2");
        login.put("sUserName", user.optString("email"));
        login.put("sPassword", password);
        login.put("sDeviceModel", c.param("sDeviceModel"));
        login.put("sDeviceVersion", c.param("sDeviceVersion"));
        login.put("sAppVersion", c.param("sAppVersion"));
        JSONObject reply = dispatch.run(new Call(c.path, c.method, login, new HashMap<>(), null, c.store));
        return reply.get("data");
    }

    private Object activateWithNewAccount(Call c) throws Dispatch.Fail, JSONException {
        String email = freeEmail(c);
        String password = c.require("sPassword", "Invalid password.");
        return ownUnit(c, newUser(c, email), password);
    }

    private Object activateWithExistingAccount(Call c) throws Dispatch.Fail, JSONException {
        JSONObject user = userByEmail(c.store, c.param("sEmail"));
        if (user == null || !user.optString("password").equalsIgnoreCase(c.param("sPassword"))) {
            throw new Dispatch.Fail("Invalid email or password.");
        }
        return ownUnit(c, user, c.param("sPassword"));
    }

    /** A neighbourhood as the search lists read it. */
    private static JSONObject listed(Store store, JSONObject company) throws JSONException {
        int units = 0;
        for (JSONObject block : store.where("blockStreet", "companyId", company.optString("companyId"))) {
            units += store.where("unit", "blockStreetId", block.optString("blockStreetId")).size();
        }
        boolean owner = false;
        for (JSONObject profile : store.where("profile", "companyId", company.optString("companyId"))) {
            owner |= "OWNER".equals(profile.optString("type"));
        }
        return new JSONObject()
                .put("CompanyId", company.optString("companyId"))
                .put("CompanyName", company.optString("companyName"))
                .put("CompanyArea", company.optString("area"))
                .put("PropertyType", company.optString("propertyType"))
                .put("CompanyStatus", company.optString("status", "A"))
                .put("CompanyTotalUnit", String.valueOf(units))
                .put("hasOwner", owner ? "Y" : "N")
                .put("CompanyLogo", company.optString("companyLogo"));
    }

    private static JSONArray listOrNoRecord(Store store, List<JSONObject> companies) throws Dispatch.Fail, JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject company : companies) {
            if ("NEIGHBOURHOOD".equals(company.optString("companyType"))) {
                out.put(listed(store, company));
            }
        }
        if (out.length() == 0) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return out;
    }

    private Object neighbourhoods(Call c, String field, String value) throws Dispatch.Fail, JSONException {
        List<JSONObject> found = new java.util.ArrayList<>();
        for (JSONObject company : c.store.table("company")) {
            if (company.optString(field).equalsIgnoreCase(value)) {
                found.add(company);
            }
        }
        return listOrNoRecord(c.store, found);
    }

    private Object recent(Call c, String field, String value) throws Dispatch.Fail, JSONException {
        List<JSONObject> found = new java.util.ArrayList<>();
        for (JSONObject visit : c.store.where("recentVisit", field, value)) {
            JSONObject company = c.store.find("company", "companyId", visit.optString("companyId"));
            if (company != null && !value.isEmpty() && !found.contains(company)) {
                found.add(company);
            }
        }
        return listOrNoRecord(c.store, found);
    }

    /** Neighbourhoods whose name holds sSearchString, of sPropertyType (unless ALL) and in sCountry when they are sent. */
    private Object search(Call c) throws Dispatch.Fail, JSONException {
        String text = c.param("sSearchString").toLowerCase();
        List<JSONObject> found = new java.util.ArrayList<>();
        for (JSONObject company : c.store.table("company")) {
            if (company.optString("companyName").toLowerCase().contains(text)
                    && (c.param("sPropertyType").isEmpty() || "ALL".equals(c.param("sPropertyType")) || company.optString("propertyType").equalsIgnoreCase(c.param("sPropertyType")))
                    && (c.param("sCountry").isEmpty() || company.optString("country").equalsIgnoreCase(c.param("sCountry")))) {
                found.add(company);
            }
        }
        return listOrNoRecord(c.store, found);
    }

    private static JSONObject companyByName(Store store, String name) {
        for (JSONObject company : store.table("company")) {
            if (company.optString("companyName").equalsIgnoreCase(name)) {
                return company;
            }
        }
        return null;
    }

    private static JSONObject newCompany(Call c, String status) throws Dispatch.Fail, JSONException {
        String name = c.require("sCompanyName", "Invalid neighbourhood name.");
        if (companyByName(c.store, name) != null) {
            throw new Dispatch.Fail(NAME_EXISTS);
        }
        JSONObject company = c.store.insert("company", "companyId", new JSONObject()
                .put("companyType", "NEIGHBOURHOOD").put("companyName", name)
                .put("propertyType", c.param("sPropertyType")).put("address", c.param("sCompanyAddress"))
                .put("area", c.param("sCompanyArea")).put("state", c.param("sCompanyState"))
                .put("country", c.param("sCompanyCountry")).put("status", status).put("belongsTo", "PJH")
                .put("companyLogo", ""));
        EstateActions.keepUpload(c, company, "companyLogo", "Company");
        return company;
    }

    private Object addNeighbourhood(Call c) throws Dispatch.Fail, JSONException {
        JSONObject company = newCompany(c, "P");
        return new JSONArray().put(new JSONObject().put("CompanyId", company.optString("companyId")).put("Companylogo", company.optString("companyLogo")));
    }

    private Object invite(Call c) throws Dispatch.Fail, JSONException {
        c.store.insert("neighbourhoodInvite", "inviteId", new JSONObject().put("name", c.param("sName"))
                .put("neighbourhood", c.require("sNeighbourhood", "Invalid neighbourhood name."))
                .put("email", c.require("sEmail", "Invalid email.")).put("time", System.currentTimeMillis()));
        return new JSONArray().put(new JSONObject().put("email", c.param("sEmail")));
    }

    /** The master admin (an OWNER profile) of a neighbourhood. */
    private static void masterAdmin(Call c, JSONObject company, String email) throws Dispatch.Fail, JSONException {
        JSONObject user = c.store.insert("user", "userId", new JSONObject().put("email", email)
                .put("password", c.require("sPassword", "Invalid password.")).put("userName", email)
                .put("userGender", "").put("userIdentityNo", "").put("userPhoto", "").put("userLanguage", "EN"));
        c.store.insert("profile", "profileId", new JSONObject().put("userId", user.optString("userId"))
                .put("type", "OWNER").put("companyId", company.optString("companyId")).put("unitId", ""));
    }

    private Object signupNeighbourhood(Call c) throws Dispatch.Fail, JSONException {
        String email = freeEmail(c);
        JSONObject company = newCompany(c, "P");
        masterAdmin(c, company, email);
        return new JSONArray().put(new JSONObject().put("CompanyId", company.optString("companyId")));
    }

    private Object signupAddedNeighbourhood(Call c) throws Dispatch.Fail, JSONException {
        String email = freeEmail(c);
        JSONObject company = c.store.find("company", "companyId", c.param("iCompanyId"));
        if (company == null) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        if ("Y".equals(listed(c.store, company).optString("hasOwner"))) {
            throw new Dispatch.Fail(NAME_EXISTS);
        }
        masterAdmin(c, company, email);
        return new JSONArray().put(new JSONObject().put("CompanyId", company.optString("companyId")));
    }

    private Object buzz(Call c) throws Dispatch.Fail, JSONException {
        if (c.store.find("company", "companyId", c.param("iCompanyId")) == null) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        c.store.insert("managementBuzz", "buzzId", new JSONObject().put("companyId", c.param("iCompanyId")).put("time", System.currentTimeMillis()));
        return new JSONArray();
    }
}
