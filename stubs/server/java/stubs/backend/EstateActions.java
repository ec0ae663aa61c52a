// Stand-in for the estate backend, which can't be had here: the estate's units and residents (the
// admin's block/street and unit lists, the owner's own unit: residents, contacts,
// vehicles, vacancy, adding a resident), the security company and its guards (view and edit), and
// the user's profile (view, edit, password, photo), each answered from the store (seed tables
// securityCompany, vehicle and the user, profile, unit, blockStreet and company rows) and the request.
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

final class EstateActions implements Dispatch.Domain {

    private static final String NULL = "null";
    private static final List<String> GUARD_TYPES = Arrays.asList("SECGUARD", "SECGUARDHS");
    /** The unit's occupancy as the owner sets it (O, R, V) and as the admin's unit list names it. */
    private static final java.util.Map<String, String> OCCUPANCY = java.util.Map.of("O", "OWNER", "R", "RENTAL", "V", "VACANT");
    private static final String[] COMPANY_FIELDS = {"companyName", "companyRegNo", "companyTelephone", "companyLogo",
            "companyLatitude", "companyLongitude", "companyAddress", "companyArea", "companyPostcode", "companyState",
            "companyCountry", "guardHouseTel", "guardHouseTel2", "companyEmail"};

    @Override
    public void register(Dispatch d) {
        d.on("getNeighbourhoodBlockStreet", this::blockStreets);
        d.on("getNeighbourhoodUnits2", this::units);
        d.on("getMyUnitInfo", this::myUnitInfo);
        d.on("getMyUnitInformation", this::myUnitInformation);
        d.on("addMyUnitResident", this::addResident);
        d.on("updtUnitStatus", this::unitStatus);
        d.on("getMyUnassignedBle2User", this::unassignedUsers);
        d.on("getMyVehicle", this::vehicle);
        d.on("updtMyVehicle", this::updateVehicle);
        d.on("getSecurityCompanyInfo", this::securityCompanyInfo);
        d.on("getSecurityCompany2", this::securityCompany);
        d.on("updtSecurityCompanyInfo2", this::updateSecurityCompany);
        d.on("getSecurityGuards", this::guards);
        d.on("getSecurityGuard2", this::guard);
        d.on("updtSecurityGuard2", this::updateGuard);
        d.on("getUser", this::user);
        d.on("getUser2", this::user2);
        d.on("updtUser2", this::updateUser);
        d.on("updtUserPassword", this::updatePassword);
        d.on("updtUserPhoto", this::updatePhoto);
    }

    private static JSONArray nonEmpty(JSONArray rows) throws Dispatch.Fail {
        if (rows.length() == 0) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return rows;
    }

    /** The session profile's estate; iCompanyId, when sent, must be it. */
    private static String companyId(Call c) throws Dispatch.Fail {
        String companyId = c.profile().optString("companyId");
        if (!c.param("iCompanyId").isEmpty() && !c.param("iCompanyId").equals(companyId)) {
            throw new Dispatch.Fail(Dispatch.NOT_BELONGS, "iCompanyId " + c.param("iCompanyId"));
        }
        return companyId;
    }

    private static JSONObject blockOf(Store store, JSONObject unit) {
        return store.find("blockStreet", "blockStreetId", unit.optString("blockStreetId"));
    }

    private Object blockStreets(Call c) throws Dispatch.Fail, JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject block : c.store.where("blockStreet", "companyId", companyId(c))) {
            if (block.optString("name").toLowerCase().contains(c.param("sKeyword").toLowerCase())) {
                out.put(new JSONObject().put("id", block.optString("blockStreetId")).put("name", block.optString("name")).put("type", block.optString("type")));
            }
        }
        return nonEmpty(out);
    }

    private static JSONObject person(Store store, JSONObject profile) throws JSONException {
        JSONObject user = store.find("user", "userId", profile.optString("userId"));
        user = user == null ? new JSONObject() : user;
        return new JSONObject().put("name", user.optString("userName")).put("gender", user.optString("userGender"))
                .put("photo", user.optString("userPhoto")).put("relation", profile.optString("residentType"))
                .put("mobile", user.optString("mobile")).put("email", user.optString("email"));
    }

    /** [[{unitId, unit, status, occupancyStatus, UNIT_OWNER, RESIDENTS}]] of one block or street. */
    private Object units(Call c) throws Dispatch.Fail, JSONException {
        JSONObject block = c.store.find("blockStreet", "blockStreetId", c.param("iBlockStreetId"));
        if (block == null || !block.optString("companyId").equals(companyId(c))) {
            throw new Dispatch.Fail(Dispatch.NOT_BELONGS, "iBlockStreetId " + c.param("iBlockStreetId"));
        }
        JSONArray units = new JSONArray();
        for (JSONObject unit : c.store.where("unit", "blockStreetId", block.optString("blockStreetId"))) {
            if (!unit.optString("unit").toLowerCase().contains(c.param("sKeyword").toLowerCase())) {
                continue;
            }
            JSONObject owner = person(c.store, new JSONObject());
            JSONArray residents = new JSONArray();
            for (JSONObject profile : c.store.where("profile", "unitId", unit.optString("unitId"))) {
                if ("RESIDENTOWNER".equals(profile.optString("type")) && owner.optString("name").isEmpty()) {
                    owner = person(c.store, profile);
                } else {
                    residents.put(person(c.store, profile));
                }
            }
            boolean pending = false;
            for (JSONObject code : c.store.where("activationCode", "unitId", unit.optString("unitId"))) {
                pending |= !"Y".equals(code.optString("used"));
            }
            String status = !owner.optString("name").isEmpty() ? "ACTIVE" : pending ? "PENDING" : "";
            units.put(new JSONObject().put("unitId", unit.optString("unitId")).put("unit", unit.optString("unit"))
                    .put("status", status).put("occupancyStatus", OCCUPANCY.getOrDefault(unit.optString("status"), ""))
                    .put("UNIT_OWNER", owner).put("RESIDENTS", residents.length() > 0 ? residents : NULL));
        }
        return new JSONArray().put(nonEmpty(units));
    }

    private static JSONObject address(Store store, JSONObject unit, JSONObject user) throws JSONException {
        JSONObject block = blockOf(store, unit);
        JSONObject level = store.find("level", "levelId", unit.optString("levelId"));
        boolean street = block != null && "STREET".equals(block.optString("type"));
        return new JSONObject().put("Name", user.optString("userName")).put("Email", user.optString("email"))
                .put("UserId", user.optString("userId")).put("Mobile", user.optString("mobile"))
                .put("UnitNo", unit.optString("unit")).put("UnitBlock", street || block == null ? "" : block.optString("name"))
                .put("UnitLevel", level == null ? "" : level.optString("level")).put("Street", street ? block.optString("name") : "");
    }

    private static JSONObject myUnit(Call c) throws Dispatch.Fail {
        JSONObject unit = c.store.find("unit", "unitId", c.profile().optString("unitId"));
        if (unit == null) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return unit;
    }

    private static JSONObject vehicleRow(Store store, JSONObject v) throws JSONException {
        JSONObject out = new JSONObject(v, new String[] {"vehicleId", "parkingLot", "vehicleType", "vehicleNo", "accessNo",
                "usingLPR", "usingRFID", "usingBLE", "rfidNo", "enable"});
        JSONArray users = new JSONArray();
        for (String id : v.optString("mobileUser").split(",")) {
            JSONObject profile = store.find("profile", "profileId", id.trim());
            if (profile != null) {
                users.put(new JSONObject().put("residentId", id.trim()).put("residentName", person(store, profile).optString("name")));
            }
        }
        return out.put("mobileUser", users.length() > 0 ? users : NULL);
    }

    /** [{unitStatus, myRole, masterTenantExist, Resident, Contact, Vehicle}] of the session's unit. */
    private Object myUnitInfo(Call c) throws Dispatch.Fail, JSONException {
        JSONObject unit = myUnit(c);
        JSONObject me = c.profile();
        JSONArray residents = new JSONArray();
        boolean masterTenant = false;
        for (JSONObject profile : c.store.where("profile", "unitId", unit.optString("unitId"))) {
            JSONObject p = person(c.store, profile);
            masterTenant |= "MASTER_TENANT".equals(profile.optString("residentType"));
            residents.put(new JSONObject().put("residentId", profile.optString("userId")).put("profileId", profile.optString("profileId"))
                    .put("name", p.optString("name")).put("email", p.optString("email")).put("gender", p.optString("gender"))
                    .put("photo", p.optString("photo")).put("relation", profile.optString("residentType"))
                    .put("status", profile.optString("status", "A")).put("activationCode", profile.optString("activationCode")));
        }
        for (JSONObject code : c.store.where("activationCode", "unitId", unit.optString("unitId"))) {
            if (!"Y".equals(code.optString("used"))) {
                residents.put(new JSONObject().put("residentId", "").put("profileId", "").put("name", code.optString("name"))
                        .put("email", code.optString("email")).put("gender", "").put("photo", "")
                        .put("relation", code.optString("occupancy")).put("status", "PA").put("activationCode", code.optString("code")));
            }
        }
        JSONArray contacts = new JSONArray();
        for (JSONObject contact : c.store.where("unitContact", "unitId", unit.optString("unitId"))) {
            contacts.put(new JSONObject(contact, new String[] {"contactId", "priority", "name", "mobile"}));
        }
        JSONArray vehicles = new JSONArray();
        for (JSONObject v : c.store.where("vehicle", "unitId", unit.optString("unitId"))) {
            vehicles.put(vehicleRow(c.store, v));
        }
        JSONObject vehicle = new JSONObject().put("totalMobileUser", String.valueOf(residents.length()))
                .put("Vehicle", vehicles.length() > 0 ? vehicles : NULL);
        return new JSONArray().put(new JSONObject().put("unitStatus", unit.optString("status"))
                .put("myRole", me.optString("residentType")).put("masterTenantExist", masterTenant ? "Y" : "N")
                .put("Resident", residents.length() > 0 ? residents : NULL)
                .put("Contact", contacts.length() > 0 ? contacts : NULL)
                .put("Vehicle", new JSONArray().put(vehicle)));
    }

    private Object myUnitInformation(Call c) throws Dispatch.Fail, JSONException {
        JSONObject user = c.user();
        if (!c.param("iCompanyUserId").isEmpty() && !c.param("iCompanyUserId").equals(user.optString("userId"))) {
            throw new Dispatch.Fail(Dispatch.NOT_BELONGS, "iCompanyUserId " + c.param("iCompanyUserId"));
        }
        return new JSONArray().put(address(c.store, myUnit(c), user));
    }

    /** A pending resident of the session's unit: an activation code and the link that carries it. */
    private Object addResident(Call c) throws Dispatch.Fail, JSONException {
        JSONObject unit = myUnit(c);
        String name = c.require("sName", "Invalid name.");
        String code = UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase();
        c.store.insert("activationCode", "activationId", new JSONObject().put("code", code)
                .put("companyId", c.profile().optString("companyId")).put("unitId", unit.optString("unitId"))
                .put("occupancy", c.param("sOwnerRelationship")).put("name", name).put("email", c.param("sEmail")).put("mobile", "").put("used", "N"));
        return new JSONObject().put("activationLink", "/activate.php?code=" + code);
    }

    private Object unitStatus(Call c) throws Dispatch.Fail, JSONException {
        JSONObject unit = myUnit(c);
        if (!unit.optString("unitId").equals(c.param("iPropertyId"))) {
            throw new Dispatch.Fail(Dispatch.NOT_BELONGS, "iPropertyId " + c.param("iPropertyId"));
        }
        unit.put("status", c.require("sUnitStatus", "Invalid unit status."));
        return new JSONArray();
    }

    /** The unit's residents that no vehicle of the unit has as a mobile user yet. */
    private Object unassignedUsers(Call c) throws Dispatch.Fail, JSONException {
        JSONObject unit = myUnit(c);
        StringBuilder assigned = new StringBuilder(",");
        for (JSONObject v : c.store.where("vehicle", "unitId", unit.optString("unitId"))) {
            assigned.append(v.optString("mobileUser")).append(',');
        }
        JSONArray out = new JSONArray();
        for (JSONObject profile : c.store.where("profile", "unitId", unit.optString("unitId"))) {
            if (!assigned.toString().contains("," + profile.optString("profileId") + ",")) {
                out.put(new JSONObject().put("residentId", profile.optString("profileId")).put("residentName", person(c.store, profile).optString("name")));
            }
        }
        return nonEmpty(out);
    }

    private static JSONObject myVehicle(Call c) throws Dispatch.Fail {
        JSONObject v = c.store.find("vehicle", "vehicleId", c.param("iVehicleId"));
        if (v == null || !v.optString("unitId").equals(myUnit(c).optString("unitId"))) {
            throw new Dispatch.Fail(Dispatch.NOT_BELONGS, "iVehicleId " + c.param("iVehicleId"));
        }
        return v;
    }

    private Object vehicle(Call c) throws Dispatch.Fail, JSONException {
        return new JSONArray().put(vehicleRow(c.store, myVehicle(c)));
    }

    /** Sets enable and adds/removes the mobile users (comma-separated profile ids) of the unit's vehicle. */
    private Object updateVehicle(Call c) throws Dispatch.Fail, JSONException {
        JSONObject v = myVehicle(c);
        List<String> users = new java.util.ArrayList<>();
        for (String id : v.optString("mobileUser").split(",")) {
            if (!id.trim().isEmpty()) {
                users.add(id.trim());
            }
        }
        users.removeAll(Arrays.asList(c.param("arrDeleteResidentId").split(",")));
        for (String id : c.param("arrAddResidentId").split(",")) {
            if (!id.trim().isEmpty() && !users.contains(id.trim())) {
                users.add(id.trim());
            }
        }
        if (!c.param("sEnable").isEmpty()) {
            v.put("enable", c.param("sEnable"));
        }
        v.put("mobileUser", String.join(",", users));
        return "Success";
    }

    private static JSONObject securityCompanyRow(Call c) throws Dispatch.Fail {
        JSONObject company = c.store.find("securityCompany", "companyId", companyId(c));
        if (company == null) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return company;
    }

    private static int guardCount(Store store, String companyId) {
        int count = 0;
        for (JSONObject profile : store.where("profile", "companyId", companyId)) {
            count += GUARD_TYPES.contains(profile.optString("type")) ? 1 : 0;
        }
        return count;
    }

    private Object securityCompanyInfo(Call c) throws Dispatch.Fail, JSONException {
        JSONObject s = securityCompanyRow(c);
        return new JSONArray().put(new JSONObject().put("CompanyName", s.optString("companyName"))
                .put("CompanyTelephone", s.optString("companyTelephone")).put("CompanyEmail", s.optString("companyEmail"))
                .put("Logo", s.optString("companyLogo")).put("CompanyAddress", s.optString("companyAddress"))
                .put("CompanyArea", s.optString("companyArea")).put("CompanyPostcode", s.optString("companyPostcode"))
                .put("CompanyState", s.optString("companyState")).put("CompanyCountry", s.optString("companyCountry"))
                .put("CompanyLatitude", s.optString("companyLatitude", NULL)).put("CompanyLongitude", s.optString("companyLongitude", NULL))
                .put("CompanyNo", s.optString("companyRegNo")).put("CompanySecurityGuardNo", String.valueOf(guardCount(c.store, s.optString("companyId")))));
    }

    private static JSONArray guardList(Store store, String companyId, boolean capitalised) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject profile : store.where("profile", "companyId", companyId)) {
            JSONObject user = store.find("user", "userId", profile.optString("userId"));
            if (user != null && GUARD_TYPES.contains(profile.optString("type"))) {
                out.put(capitalised
                        ? new JSONObject().put("UserId", user.optString("userId")).put("Name", user.optString("userName"))
                                .put("Photo", user.optString("userPhoto")).put("Gender", user.optString("userGender"))
                        : new JSONObject().put("id", user.optString("userId")).put("name", user.optString("userName"))
                                .put("gender", user.optString("userGender")).put("photo", user.optString("userPhoto")));
            }
        }
        return out;
    }

    /** The security company with its address in one line and its guards (GUARD). */
    private Object securityCompany(Call c) throws Dispatch.Fail, JSONException {
        JSONObject s = securityCompanyRow(c);
        JSONObject out = new JSONObject().put("companyId", s.optString("companyId"));
        for (String field : COMPANY_FIELDS) {
            out.put(field, s.optString(field));
        }
        String full = String.join(", ", s.optString("companyAddress"), s.optString("companyArea"),
                s.optString("companyPostcode") + " " + s.optString("companyState"), s.optString("companyCountry"));
        return out.put("fullAddress", full.replaceAll("^[, ]+|[, ]+$", "")).put("GUARD", guardList(c.store, s.optString("companyId"), false));
    }

    /** Keeps the file sent as photo1 and points the row's field at it under /uploads/<folder>/. */
    static void keepUpload(Call c, JSONObject row, String field, String folder) {
        Call.Upload photo = c.files.get("photo1");
        if (photo != null) {
            c.store.putFile(photo.fileName, photo.bytes);
            try {
                row.put(field, "/uploads/" + folder + "/" + photo.fileName);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private Object updateSecurityCompany(Call c) throws Dispatch.Fail, JSONException {
        JSONObject s = securityCompanyRow(c);
        s.put("companyName", c.require("sCompanyName", "Invalid company name."))
                .put("companyTelephone", c.param("sCompanyTelephone")).put("companyRegNo", c.param("sCompanyRegNo"))
                .put("guardHouseTel", c.param("sGuardHouseTel")).put("guardHouseTel2", c.param("sGuardHouseTel2"))
                .put("companyAddress", c.param("sCompanyAddress")).put("companyArea", c.param("sCompanyArea"))
                .put("companyPostcode", c.param("sCompanyPostcode")).put("companyState", c.param("sCompanyState"))
                .put("companyCountry", c.param("sCompanyCountry"));
        keepUpload(c, s, "companyLogo", "Company");
        return new JSONArray();
    }

    private Object guards(Call c) throws Dispatch.Fail, JSONException {
        return nonEmpty(guardList(c.store, companyId(c), true));
    }

    /** A guard of the session's estate, else NOT_BELONGS. */
    private static JSONObject estateGuard(Call c) throws Dispatch.Fail {
        String id = c.param("iSecurityGuardId");
        for (JSONObject profile : c.store.where("profile", "userId", id)) {
            if (GUARD_TYPES.contains(profile.optString("type")) && profile.optString("companyId").equals(companyId(c))) {
                return c.store.find("user", "userId", id);
            }
        }
        throw new Dispatch.Fail(Dispatch.NOT_BELONGS, "iSecurityGuardId " + id);
    }

    private Object guard(Call c) throws Dispatch.Fail, JSONException {
        JSONObject u = estateGuard(c);
        return new JSONObject().put("name", u.optString("userName")).put("gender", u.optString("userGender"))
                .put("nationality", u.optString("nationality")).put("email", u.optString("email"))
                .put("mobile", u.optString("mobile")).put("position", u.optString("position"))
                .put("passport", u.optString("userIdentityNo")).put("permit", u.optString("permitNo"))
                .put("photo", u.optString("userPhoto"));
    }

    private Object updateGuard(Call c) throws Dispatch.Fail, JSONException {
        JSONObject u = estateGuard(c);
        u.put("userName", c.require("sName", "Invalid name.")).put("userGender", c.param("sGender"))
                .put("permitNo", c.param("sPermitNo")).put("mobile", c.param("sMobile")).put("email", c.param("sEmail"))
                .put("nationality", c.param("sNationality")).put("userIdentityNo", c.param("sPassportNo"))
                .put("position", c.param("sPosition"));
        keepUpload(c, u, "userPhoto", "Users");
        return new JSONArray();
    }

    /** A user of the session's estate (iCompanyUserId), or the session's own user. */
    private static JSONObject estateUser(Call c) throws Dispatch.Fail {
        String id = c.param("iCompanyUserId");
        if (id.isEmpty() || id.equals(c.user().optString("userId"))) {
            return c.user();
        }
        for (JSONObject profile : c.store.where("profile", "userId", id)) {
            if (profile.optString("companyId").equals(c.profile().optString("companyId"))) {
                return c.store.find("user", "userId", id);
            }
        }
        throw new Dispatch.Fail(Dispatch.NOT_BELONGS, "iCompanyUserId " + id);
    }

    private static String unitName(Call c, JSONObject user) throws Dispatch.Fail {
        JSONObject unit = c.store.find("unit", "unitId", c.profile().optString("unitId"));
        return unit == null || !user.optString("userId").equals(c.user().optString("userId")) ? "" : unit.optString("unit");
    }

    private Object user(Call c) throws Dispatch.Fail, JSONException {
        JSONObject u = estateUser(c);
        return new JSONArray().put(new JSONObject().put("Name", u.optString("userName"))
                .put("CompanyId", c.profile().optString("companyId")).put("UnitNo", unitName(c, u))
                .put("Sex", u.optString("userGender")).put("Photo", u.optString("userPhoto"))
                .put("Nationality", u.optString("nationality")).put("Mobile", u.optString("mobile"))
                .put("Email", u.optString("email")).put("IdentityNo", u.optString("userIdentityNo"))
                .put("Telephone", u.optString("telephone")));
    }

    private Object user2(Call c) throws Dispatch.Fail, JSONException {
        JSONObject u = c.user();
        return new JSONArray().put(new JSONObject().put("name", u.optString("userName")).put("unit", unitName(c, u))
                .put("email", u.optString("email")).put("mobile", u.optString("mobile")).put("country", u.optString("country"))
                .put("nationality", u.optString("nationality")).put("idtype", u.optString("identityType"))
                .put("idno", u.optString("userIdentityNo")).put("photo", u.optString("userPhoto")));
    }

    private Object updateUser(Call c) throws Dispatch.Fail, JSONException {
        JSONObject u = c.user();
        u.put("userName", c.require("sName", "Invalid name.")).put("nationality", c.param("sNationality"))
                .put("mobile", c.param("sMobile")).put("userGender", c.param("sGender"))
                .put("userIdentityNo", c.param("sIdentityNo"));
        keepUpload(c, u, "userPhoto", "Users");
        return new JSONObject().put("photo", u.optString("userPhoto"));
    }

    /** Changes the session user's password when sPassword (MD5 hex) is the current one. */
    private Object updatePassword(Call c) throws Dispatch.Fail, JSONException {
        JSONObject u = estateUser(c);
        if (u != c.user()) {
            throw new Dispatch.Fail(Dispatch.NOT_BELONGS, "iCompanyUserId " + c.param("iCompanyUserId"));
        }
        if (!u.optString("password").equalsIgnoreCase(c.param("sPassword"))) {
            throw new Dispatch.Fail("Invalid current password.");
        }
        u.put("password", c.require("sNewPassword", "Invalid new password."));
        return new JSONArray();
    }

    /** Sets the photo (a file sent to upload_file.php) of the session user. */
    private Object updatePhoto(Call c) throws Dispatch.Fail, JSONException {
        JSONObject u = estateUser(c);
        if (u != c.user()) {
            throw new Dispatch.Fail(Dispatch.NOT_BELONGS, "iCompanyUserId " + c.param("iCompanyUserId"));
        }
        String photo = c.require("sPhoto", "Invalid photo.");
        u.put("userPhoto", photo.contains("/") ? photo : "/uploads/Users/" + photo);
        return new JSONArray();
    }
}
