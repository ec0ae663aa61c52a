// Stand-in for the estate backend, which can't be had here: the guard side of the visitor actions
// (a visitor's profile and visit, check-in and check-out, the second entry, blacklisting and the
// admin's decision, the guard's visitor lists and history, the walk-in registration and its lookups), each
// answered from the store (seed table visitor, shared with the resident side; the guard's rows in
// stubs/server/seed/visitors_guard.json) and the request.
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class VisitorGuardActions implements Dispatch.Domain {

    private static final String INVALID_VISITOR = "Invalid visitor id/token.";
    private static final String NULL = "null";

    @Override
    public void register(Dispatch d) {
        d.on("getVisitor2", this::visitor);
        d.on("checkInVisitor2", c -> checkIn(c, c.param("sReference")));
        d.on("checkOutVisitor2", this::checkOut);
        d.on("checkInOutVisitorSecondEntry", this::secondEntry);
        d.on("blacklistVisitor", this::blacklist);
        d.on("checkVisitorBlacklist", this::checkBlacklist);
        d.on("getNeighbourhoodVisitors", this::visitors);
        d.on("getNeighbourhoodVisitorsHistory", this::history);
        d.on("getUnitResidents", this::unitResidents);
        d.on("getCompanyVisitorPass", this::visitorPasses);
        d.on("getVisitorPreviousVisit2", this::previousVisit);
        d.on("addWalkInVisitor2", this::addWalkIn);
        d.on("getResidentDirectory", this::directory);
        d.on("checkinVisitor", c -> checkIn(c, c.param("sReference")));
        d.on("updtVisitorStatus", this::updateStatus);
        d.on("updtAndCheckinVisitor", this::updateAndCheckIn);
        d.on("getResident", this::resident);
        d.on("getCompany", this::company);
        d.on("getSecurityAssignedCompanys", this::assignedCompanies);
        d.on("searchResidentDirectory", this::searchDirectory);
    }

    private static String now() {
        return new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.ENGLISH).format(new Date());
    }

    /** The visit of iVisitorId in the session's company, else "Invalid visitor id/token.". */
    private static JSONObject visit(Call c) throws Dispatch.Fail {
        JSONObject visit = c.store.find("visitor", "visitorId", c.param("iVisitorId"));
        if (visit == null || !visit.optString("companyId").equals(c.profile().optString("companyId"))) {
            throw new Dispatch.Fail(INVALID_VISITOR);
        }
        return visit;
    }

    /** As visit(), and the sVisitorToken sent must be the visit's. */
    private static JSONObject visitWithToken(Call c) throws Dispatch.Fail {
        JSONObject visit = visit(c);
        if (!visit.optString("visitorToken").equals(c.param("sVisitorToken"))) {
            throw new Dispatch.Fail(INVALID_VISITOR);
        }
        return visit;
    }

    /** "HH:MMh" (or "nD HH:MMh") since check-in, the checked-in badge that the profile advances each minute. */
    private static String duration(JSONObject visit) {
        long minutes = Math.max(0, (System.currentTimeMillis() - visit.optLong("checkInMillis", System.currentTimeMillis())) / 60000);
        String time = String.format(Locale.ENGLISH, "%02d:%02dh", (minutes / 60) % 24, minutes % 60);
        return minutes >= 24 * 60 ? (minutes / (24 * 60)) + "D " + time : time;
    }

    /**
     * [{VISITOR:{...}, VISITATION:{...}}]: the visitor and the visit as the profile and scan screens
     * read them; the visit of iVisitorId, else of the scanned pass sQRCode (its token), else of the
     * checked-in holder of visitor pass sVisitorPassNo.
     */
    private Object visitor(Call c) throws Dispatch.Fail, JSONException {
        JSONObject v = null;
        if (!c.param("iVisitorId").isEmpty()) {
            v = visit(c);
        } else if (!c.param("sQRCode").isEmpty()) {
            v = c.store.find("visitor", "visitorToken", c.param("sQRCode"));
        } else {
            for (JSONObject held : c.store.where("visitor", "visitorPass", c.require("sVisitorPassNo", INVALID_VISITOR))) {
                v = "I".equals(held.optString("status")) ? held : v;
            }
        }
        if (v == null) {
            throw new Dispatch.Fail(INVALID_VISITOR);
        }
        JSONObject host = c.store.find("user", "userId", v.optString("hostUserId"));
        JSONObject unit = c.store.find("unit", "unitId", v.optString("propertyId"));
        JSONObject visitor = new JSONObject()
                .put("id", v.optString("visitorId"))
                .put("name", v.optString("name"))
                .put("gender", v.optString("gender"))
                .put("photo", v.optString("photo"))
                .put("IDphoto", v.optString("identityPhoto"))
                .put("mobile", v.optString("mobile"))
                .put("IDType", v.optString("identityType"))
                .put("IDNo", v.optString("identityNo"))
                .put("withVehicle", v.optString("vehicleNo").isEmpty() ? "N" : "Y")
                .put("vehicleNo", v.optString("vehicleNo"))
                .put("visitToken", v.optString("visitorToken"))
                .put("EXTRA_FIELD", v.has("extraField") ? v.optJSONArray("extraField").toString() : NULL);
        JSONObject blacklisted = v.has("blacklistedBy") ? new JSONObject()
                .put("blacklistedby", v.optString("blacklistedBy"))
                .put("blacklistedTime", v.optString("blacklistedTime"))
                .put("remark", v.optString("blacklistRemark")) : null;
        JSONObject visitation = new JSONObject()
                .put("neighbourhoodId", v.optString("companyId")).put("residentId", v.optString("hostUserId"))
                .put("residentName", host == null ? NULL : host.optString("userName"))
                .put("blockstreetId", unit == null ? NULL : unit.optString("blockStreetId")).put("unitId", v.optString("propertyId"))
                .put("unit", unit == null ? NULL : unit.optString("unit"))
                .put("qrCode", v.optString("visitorToken")).put("visitorPassId", v.optString("visitorPassId"))
                .put("visitType", v.optString("visitType"))
                .put("totalVisitor", v.optString("totalVisitor"))
                .put("visitPurpose", v.optString("visitPurpose"))
                .put("status", v.optString("status"))
                .put("visitPass", v.optString("visitorPass"))
                .put("visitDate", Store.reformat(v.optString("visitDate"), "yyyy-MM-dd", "dd MMM yyyy"))
                .put("visitTime", v.optString("visitTime"))
                .put("departDate", Store.reformat(v.optString("departDate"), "yyyy-MM-dd", "dd MMM yyyy"))
                .put("departTime", v.optString("departTime"))
                .put("checkin", v.optString("checkIn"))
                .put("checkout", v.optString("checkOut"))
                .put("checkedInDuration", "I".equals(v.optString("status")) ? duration(v) : "")
                .put("stayDuration", v.optString("stayDuration"))
                .put("checkInFootage", v.optString("checkInFootage"))
                .put("BLACKLISTED", blacklisted == null ? NULL : blacklisted.toString())
                .put("RECURRING", NULL)
                .put("checkin2", v.optString("checkIn2"))
                .put("checkout2", v.optString("checkOut2"))
                .put("checkin2Remak", v.optString("checkIn2Remark"));
        return new JSONArray().put(new JSONObject().put("VISITOR", visitor.toString()).put("VISITATION", visitation.toString()));
    }

    /** Checks in an approved or checked-out visit (not a blacklisted one) with its reference number. */
    private Object checkIn(Call c, String reference) throws Dispatch.Fail, JSONException {
        JSONObject v = visitWithToken(c);
        if (v.optString("status").startsWith("B") || v.optString("status").equals("PB")) {
            throw new Dispatch.Fail("BLACKLISTED");
        }
        v.put("status", "I").put("checkIn", now()).put("checkInMillis", System.currentTimeMillis())
                .put("checkOut", "").put("reference", reference).put("checkInBy", c.session().optString("userId"));
        return new JSONArray();
    }

    private Object checkOut(Call c) throws Dispatch.Fail, JSONException {
        JSONObject v = visitWithToken(c);
        if (!"I".equals(v.optString("status"))) {
            throw new Dispatch.Fail(INVALID_VISITOR);
        }
        long minutes = (System.currentTimeMillis() - v.optLong("checkInMillis", System.currentTimeMillis())) / 60000;
        v.put("status", "O").put("checkOut", now())
                .put("stayDuration", String.format(Locale.ENGLISH, "%d:%02d", minutes / 60, minutes % 60));
        return new JSONArray();
    }

    /** The second entry of a checked-in visitor: sType CHECKIN (out and back in) or CHECKOUT, with a remark. */
    private Object secondEntry(Call c) throws Dispatch.Fail, JSONException {
        JSONObject v = visitWithToken(c);
        if ("CHECKOUT".equals(c.param("sType"))) {
            v.put("checkOut2", now()).put("checkOut2Remark", c.param("sRemark"));
        } else {
            v.put("checkIn2", now()).put("checkIn2Remark", c.param("sRemark"));
        }
        return new JSONArray();
    }

    /**
     * sType GUARD_BLACKLIST marks the visit pending blacklist (PB) for an admin; ADMIN_BLACKLIST and
     * ADMIN_APPROVE_BLACKLIST blacklist it (B); ADMIN_REJECT_BLACKLIST takes it off the list again.
     */
    private Object blacklist(Call c) throws Dispatch.Fail, JSONException {
        JSONObject v = visitWithToken(c);
        JSONObject user = c.user();
        String type = c.param("sType");
        switch (type) {
            case "GUARD_BLACKLIST":
            case "ADMIN_BLACKLIST":
                v.put("statusBeforeBlacklist", v.optString("status"))
                        .put("status", type.equals("GUARD_BLACKLIST") ? "PB" : "B")
                        .put("blacklistedBy", user.optString("userName"))
                        .put("blacklistedTime", now())
                        .put("blacklistRemark", c.param("sRemark"));
                break;
            case "ADMIN_APPROVE_BLACKLIST":
                v.put("status", "B");
                break;
            case "ADMIN_REJECT_BLACKLIST":
                v.put("status", v.optString("statusBeforeBlacklist", "O"));
                v.remove("blacklistedBy");
                break;
            default:
                throw new Dispatch.Fail("Invalid type");
        }
        return new JSONArray();
    }

    /** {blacklisted: Y|N}: whether a visitor of this name or ID number is blacklisted in the company. */
    private Object checkBlacklist(Call c) throws Dispatch.Fail, JSONException {
        String company = c.profile().optString("companyId");
        for (JSONObject v : c.store.where("visitor", "companyId", company)) {
            boolean same = (!c.param("sIdentityNo").isEmpty() && v.optString("identityNo").equalsIgnoreCase(c.param("sIdentityNo")))
                    || (!c.param("sVisitorName").isEmpty() && v.optString("name").equalsIgnoreCase(c.param("sVisitorName")));
            if (same && "B".equals(v.optString("status"))) {
                return new JSONArray().put(new JSONObject().put("blacklisted", "Y"));
            }
        }
        return new JSONArray().put(new JSONObject().put("blacklisted", "N"));
    }

    /** The visits of the caller's company, newest first. */
    private static List<JSONObject> companyVisits(Call c) throws Dispatch.Fail {
        List<JSONObject> rows = new ArrayList<>(c.store.where("visitor", "companyId", c.profile().optString("companyId")));
        rows.sort((a, b) -> Long.compare(b.optLong("visitorId"), a.optLong("visitorId")));
        return rows;
    }

    /** True when the visit's name, ID number or car plate holds the keyword (lower case; empty holds all). */
    private static boolean holds(JSONObject v, String keyword) {
        return (v.optString("name") + " " + v.optString("identityNo") + " " + v.optString("vehicleNo")).toLowerCase(Locale.ENGLISH).contains(keyword);
    }

    /** The company's visits of sType CHECKED_IN / CHECKED_OUT / BLACKLISTED, newest first, paged by iLastId and iLimit. */
    private Object visitors(Call c) throws Dispatch.Fail, JSONException {
        String type = c.param("sType");
        String keyword = c.param("sKeyword").toLowerCase(Locale.ENGLISH);
        long lastId = c.param("iLastId").isEmpty() ? 0 : Long.parseLong(c.param("iLastId"));
        int limit = c.param("iLimit").isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(c.param("iLimit"));
        JSONArray out = new JSONArray();
        for (JSONObject v : companyVisits(c)) {
            String status = v.optString("status");
            boolean wanted = type.equals("CHECKED_IN") ? status.equals("I")
                    : type.equals("CHECKED_OUT") ? status.equals("O")
                    : type.equals("BLACKLISTED") && (status.equals("B") || status.equals("PB"));
            if (wanted && holds(v, keyword) && (lastId == 0 || v.optLong("visitorId") < lastId) && out.length() < limit) {
                out.put(new JSONObject()
                        .put("id", v.optString("visitorId")).put("name", v.optString("name")).put("gender", v.optString("gender"))
                        .put("photo", v.optString("photo")).put("identityPhoto", v.optString("identityPhoto")).put("status", status)
                        .put("identityType", v.optString("identityType")).put("identityNo", v.optString("identityNo"))
                        .put("vehicleType", v.optString("vehicleType")).put("vehicleNo", v.optString("vehicleNo"))
                        .put("visitTime", v.optString("visitTime")).put("checkIn", v.optString("checkIn")).put("checkOut", v.optString("checkOut"))
                        .put("checkedInDuration", status.equals("I") ? duration(v) : "")
                        .put("visitorPass", v.optString("visitorPass")).put("visitToken", v.optString("visitorToken")));
            }
        }
        if (out.length() == 0) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return out;
    }

    /**
     * [{VISITOR, RESIDENT}] (each as text) of the company's checked-out visits, newest first: those whose
     * name, ID number or car plate holds sKeyword and whose check-in day lies from sSearchFrom to
     * sSearchTo (yyyy-MM-dd, either may be left out); iLimit rows from row iLastId.
     */
    private Object history(Call c) throws Dispatch.Fail, JSONException {
        String keyword = c.param("sKeyword").toLowerCase(Locale.ENGLISH);
        int offset = c.param("iLastId").isEmpty() ? 0 : Integer.parseInt(c.param("iLastId"));
        int limit = c.param("iLimit").isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(c.param("iLimit"));
        JSONArray out = new JSONArray();
        int skipped = 0;
        for (JSONObject v : companyVisits(c)) {
            String day = Store.reformat(v.optString("checkIn"), "dd MMM yyyy", "yyyy-MM-dd");
            boolean matches = holds(v, keyword)
                    && (c.param("sSearchFrom").isEmpty() || day.compareTo(c.param("sSearchFrom")) >= 0)
                    && (c.param("sSearchTo").isEmpty() || day.compareTo(c.param("sSearchTo")) <= 0);
            if (!"O".equals(v.optString("status")) || !matches || skipped++ < offset || out.length() >= limit) {
                continue;
            }
            JSONObject host = c.store.find("user", "userId", v.optString("hostUserId"));
            JSONObject unit = c.store.find("unit", "unitId", v.optString("propertyId"));
            JSONObject visitor = new JSONObject().put("id", v.optString("visitorId"));
            for (String key : new String[] {"name", "gender", "photo", "identityType", "identityNo", "vehicleType", "vehicleNo",
                    "checkIn", "checkOut", "stayDuration", "visitorPass", "status", "identityPhoto"}) {
                visitor.put(key, v.optString(key));
            }
            JSONObject resident = new JSONObject().put("name", host == null ? "" : host.optString("userName"))
                    .put("unit", unit == null ? "" : unit.optString("unit"));
            out.put(new JSONObject().put("VISITOR", visitor.toString()).put("RESIDENT", resident.toString()));
        }
        if (out.length() == 0) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return out;
    }

    /** The residents (resident and owner profiles) of the unit iUnitId. */
    private Object unitResidents(Call c) throws Dispatch.Fail, JSONException {
        JSONObject unit = c.store.find("unit", "unitId", c.param("iUnitId"));
        JSONArray out = new JSONArray();
        for (JSONObject profile : c.store.where("profile", "unitId", c.param("iUnitId"))) {
            JSONObject user = c.store.find("user", "userId", profile.optString("userId"));
            JSONObject block = c.store.find("blockStreet", "blockStreetId", unit.optString("blockStreetId"));
            out.put(new JSONObject().put("Name", user.optString("userName")).put("Email", user.optString("email"))
                    .put("UserId", user.optString("userId")).put("Mobile", user.optString("mobile"))
                    .put("UnitNo", unit.optString("unit")).put("UnitBlock", block == null ? "" : block.optString("name"))
                    .put("UnitLevel", unit.optString("levelId")).put("Street", block == null ? "" : block.optString("name")));
        }
        if (out.length() == 0) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return out;
    }

    /** The company's visitor passes not held by a checked-in visitor: [{id, visitorPass, parkingLot}]. */
    private Object visitorPasses(Call c) throws Dispatch.Fail, JSONException {
        String company = c.profile().optString("companyId");
        JSONArray out = new JSONArray();
        for (JSONObject pass : c.store.where("visitorPass", "companyId", company)) {
            boolean held = false;
            for (JSONObject v : c.store.where("visitor", "visitorPass", pass.optString("visitorPass"))) {
                held |= "I".equals(v.optString("status"));
            }
            if (!held) {
                out.put(new JSONObject(pass, new String[] {"id", "visitorPass", "parkingLot"}));
            }
        }
        if (out.length() == 0) {
            throw new Dispatch.Fail("No visitor pass");
        }
        return out;
    }

    /**
     * [{RESULT, VISIT}] for the car plate or ID number sKeyword: BLACKLISTED or CHECKED_IN when its
     * latest visit is so, else ALLOW_CHECKIN with the latest visit (Visitor_Info, Visitation_Info).
     */
    private Object previousVisit(Call c) throws Dispatch.Fail, JSONException {
        String keyword = c.require("sKeyword", Dispatch.NO_RECORD);
        JSONObject latest = null;
        for (JSONObject v : c.store.where("visitor", "companyId", c.profile().optString("companyId"))) {
            if (keyword.equalsIgnoreCase(v.optString("identityNo")) || keyword.equalsIgnoreCase(v.optString("vehicleNo"))) {
                latest = latest == null || v.optLong("visitorId") > latest.optLong("visitorId") ? v : latest;
            }
        }
        if (latest == null) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        String status = latest.optString("status");
        String result = status.equals("B") ? "BLACKLISTED" : status.equals("I") ? "CHECKED_IN" : "ALLOW_CHECKIN";
        JSONObject info = new JSONObject(latest, new String[] {"name", "gender", "mobile", "identityType", "identityNo", "vehicleNo", "photo"});
        JSONObject visitation = new JSONObject().put("previousVisitDate", latest.optString("checkIn", latest.optString("visitDate")));
        JSONObject visit = new JSONObject().put("Visitor_Info", info).put("Visitation_Info", visitation);
        return new JSONArray().put(new JSONObject().put("RESULT", result).put("VISIT", visit));
    }

    /**
     * A guard registers a walk-in visitor of a resident's unit; the visit is stored checked in. With
     * iVisitorId the visitor's details are updated (the profile's edit).
     */
    private Object addWalkIn(Call c) throws Dispatch.Fail, JSONException {
        String name = c.require("sName", "Name required");
        JSONObject v;
        if (!c.param("iVisitorId").isEmpty()) {
            v = visit(c);
            // A walk-in of a pre-registered visitor (scanned pass) names the unit visited: the visit is checked in.
            if (!c.param("iResidentId").isEmpty()) {
                v.put("hostUserId", c.param("iResidentId")).put("propertyId", c.param("iPropertyId"))
                        .put("visitPurpose", c.param("sVisitPurpose")).put("totalVisitor", c.param("sTotalVisitor"))
                        .put("status", "I").put("checkIn", now()).put("checkInMillis", System.currentTimeMillis()).put("checkOut", "");
            }
        } else {
            String company = c.profile().optString("companyId");
            v = c.store.insert("visitor", "visitorId", new JSONObject()
                    .put("companyId", company).put("hostUserId", c.param("iResidentId")).put("propertyId", c.param("iPropertyId"))
                    .put("visitorType", "WALKIN").put("visitType", "ONE").put("visitPurpose", c.param("sVisitPurpose"))
                    .put("totalVisitor", c.param("sTotalVisitor")).put("status", "I").put("checkIn", now())
                    .put("checkInMillis", System.currentTimeMillis()).put("checkOut", "")
                    .put("visitorToken", java.util.UUID.randomUUID().toString()));
        }
        v.put("name", name).put("mobile", c.param("sMobile")).put("gender", c.param("sGender"))
                .put("identityNo", c.param("sIdentityNo")).put("vehicleNo", c.param("sVehicleNo"));
        return new JSONArray().put(new JSONObject().put("id", v.optString("visitorId")).put("visitToken", v.optString("visitorToken")));
    }

    /** {PropertyId, UnitNo, Unit, HomeTel, Resident:[{name, mobile}] as text} of a unit, as the directory screens read it. */
    private static JSONObject directoryUnit(Store store, JSONObject unit) throws JSONException {
        JSONArray residents = new JSONArray();
        for (JSONObject profile : store.where("profile", "unitId", unit.optString("unitId"))) {
            JSONObject user = store.find("user", "userId", profile.optString("userId"));
            residents.put(new JSONObject().put("name", user.optString("userName")).put("mobile", user.optString("mobile")));
        }
        return new JSONObject().put("PropertyId", unit.optString("unitId")).put("UnitNo", unit.optString("unit"))
                .put("Unit", unit.optString("unit")).put("HomeTel", unit.optString("homeTel"))
                .put("Resident", residents.toString());
    }

    /** [{BlockStreet, prefix, ChildUnit}] of the company, each unit as directoryUnit gives it. */
    private Object directory(Call c) throws Dispatch.Fail, JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject block : c.store.where("blockStreet", "companyId", c.profile().optString("companyId"))) {
            JSONArray units = new JSONArray();
            for (JSONObject unit : c.store.where("unit", "blockStreetId", block.optString("blockStreetId"))) {
                units.put(directoryUnit(c.store, unit).put("BlockStreet", block.optString("name")));
            }
            out.put(new JSONObject().put("BlockStreet", block.optString("name"))
                    .put("prefix", block.optString("name").substring(0, 1)).put("ChildUnit", units.toString()));
        }
        if (out.length() == 0) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return out;
    }

    /** The company's units whose unit number or a resident's name holds sKeyword. */
    private Object searchDirectory(Call c) throws Dispatch.Fail, JSONException {
        String keyword = c.param("sKeyword").toLowerCase(Locale.ENGLISH);
        JSONArray out = new JSONArray();
        for (JSONObject block : c.store.where("blockStreet", "companyId", c.profile().optString("companyId"))) {
            for (JSONObject unit : c.store.where("unit", "blockStreetId", block.optString("blockStreetId"))) {
                JSONObject row = directoryUnit(c.store, unit);
                StringBuilder text = new StringBuilder(row.optString("Unit"));
                JSONArray residents = new JSONArray(row.optString("Resident"));
                for (int i = 0; i < residents.length(); i++) {
                    text.append(' ').append(residents.getJSONObject(i).optString("name"));
                }
                if (text.toString().toLowerCase(Locale.ENGLISH).contains(keyword)) {
                    out.put(row);
                }
            }
        }
        if (out.length() == 0) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return out;
    }

    /** A scanned pass: sStatus I checks the visit in (with sReference), O checks it out, any other status is stored as sent. */
    private Object updateStatus(Call c) throws Dispatch.Fail, JSONException {
        String status = c.require("sStatus", "Invalid status");
        if (status.equals("I")) {
            return checkIn(c, c.param("sReference"));
        }
        if (status.equals("O")) {
            return checkOut(c);
        }
        visitWithToken(c).put("status", status).put("remark", c.param("sRemark"));
        return new JSONArray();
    }

    /** The guard corrects the visitor's details from the ID card and checks the visit in. */
    private Object updateAndCheckIn(Call c) throws Dispatch.Fail, JSONException {
        JSONObject v = visitWithToken(c);
        v.put("name", c.require("sName", "Name required")).put("nationality", c.param("sNationality"))
                .put("gender", c.param("sSex")).put("identityNo", c.param("sIdentityNo")).put("passportNo", c.param("sPassportNo"))
                .put("mobile", c.param("sMobile")).put("vehicleNo", c.param("sVehicleNo")).put("vehicleType", c.param("sVehicleType"));
        if (!c.param("sPhoto").isEmpty()) {
            v.put("photo", c.param("sPhoto"));
        }
        if (!c.param("sIdentityPhoto").isEmpty()) {
            v.put("identityPhoto", c.param("sIdentityPhoto"));
        }
        return checkIn(c, c.param("sReference"));
    }

    /** {neighbourhoodId, name, gender, photo, unit} of a resident's QR pass (iResidentId of the unit iPropertyId). */
    private Object resident(Call c) throws Dispatch.Fail, JSONException {
        JSONObject user = c.store.find("user", "userId", c.param("iResidentId"));
        JSONObject unit = c.store.find("unit", "unitId", c.param("iPropertyId"));
        JSONObject profile = null;
        for (JSONObject p : c.store.where("profile", "userId", c.param("iResidentId"))) {
            profile = p.optString("unitId").equals(c.param("iPropertyId")) ? p : profile;
        }
        if (user == null || unit == null || profile == null) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return new JSONObject().put("neighbourhoodId", profile.optString("companyId")).put("name", user.optString("userName"))
                .put("gender", user.optString("userGender")).put("photo", user.optString("userPhoto")).put("unit", unit.optString("unit"));
    }

    /** [{CompanyName, PropertyType, Logo}] of iCompanyId. */
    private Object company(Call c) throws Dispatch.Fail, JSONException {
        c.session();
        JSONObject company = c.store.find("company", "companyId", c.param("iCompanyId"));
        if (company == null) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return new JSONArray().put(new JSONObject().put("CompanyName", company.optString("companyName"))
                .put("PropertyType", company.optString("propertyType")).put("Logo", company.optString("companyLogo")));
    }

    /** [{CompanyId, CompanyName, Logo}] of the neighbourhoods the security company iSecurityCompanyId guards. */
    private Object assignedCompanies(Call c) throws Dispatch.Fail, JSONException {
        c.session();
        JSONArray out = new JSONArray();
        for (JSONObject a : c.store.where("securityAssignment", "securityCompanyId", c.param("iSecurityCompanyId"))) {
            JSONObject company = c.store.find("company", "companyId", a.optString("companyId"));
            if (company != null) {
                out.put(new JSONObject().put("CompanyId", company.optString("companyId"))
                        .put("CompanyName", company.optString("companyName")).put("Logo", company.optString("companyLogo")));
            }
        }
        if (out.length() == 0) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return out;
    }
}
