// Stand-in for the estate backend, which can't be had here: the resident side of the visitor
// actions (invitations and their passes, the visit lists and calendar of a host, a visitor
// member's own visits, favourite visitors, today's pre-registered visitors, the units and
// residents a visitor picks when pre-registering, the visit pass e-mails, the pass page a share
// link opens), each answered from the store (seed tables visitor, favouriteVisitor,
// visitorFormSetting and visitorExtraField in stubs/server/seed/visitors_resident.json; extraField
// and outbox are filled by the actions) and the request.
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class VisitorResidentActions implements Dispatch.Domain {

    /** The fields of a favourite visitor that getMyFavouriteLists hands back as PERSONAL. */
    private static final String[] PERSONAL = {"name", "gender", "photo", "mobile", "email", "nationality", "identityType", "identityNo"};
    private static final String[] VEHICLE = {"vehicleType", "vehicleNo", "vehicleColor"};

    @Override
    public void register(Dispatch d) {
        d.on("getVisitor", this::visitor);
        d.on("getVisitors3", this::hostVisitors);
        d.on("getMyVisits2", this::myVisits);
        d.on("searchMyVisits", this::searchMyVisits);
        d.on("getInvitationDates", this::invitationDates);
        d.on("getInvitedVisitors", this::invitedVisitors);
        d.on("getEventDates", this::calendarDates);
        d.on("getEvents", this::calendarDay);
        d.on("sendInvitationToVisitor2", this::invite);
        d.on("sendInvitationToVisitor3", this::invite);
        d.on("updtPersonalNotes", this::personalNotes);
        d.on("addMyFavouriteList", this::addFavourite);
        d.on("getMyFavouriteLists", this::favourites);
        d.on("deleteMyFavouriteList", this::deleteFavourites);
        d.on("getTodayPreVisitors", c -> todayVisitors(c, ""));
        d.on("SearchTodayPreVisitors", c -> todayVisitors(c, c.param("sName")));
        d.on("getNeighbourhoodUnits", this::neighbourhoodUnits);
        d.on("searchUnitResidents", this::unitResidents);
        d.on("getBlockStreet", this::blockStreets);
        d.on("getUnitsByBlockStreet", this::unitsOfBlockStreet);
        d.on("getSearchUnit", this::searchUnit);
        d.on("getUnits2", this::units);
        d.on("getCompanySetting", c -> nonEmpty(rowsOf(c, "visitorFormSetting", "VehicleNo", "VehicleType", "Photo")));
        d.on("getExtraField", c -> nonEmpty(rowsOf(c, "visitorExtraField", "FieldId", "FieldName")));
        d.on("addPreVisitor", this::addPreVisitor);
        d.on("addExtraField", c -> put(c, "extraField", "value", c.param("sValue")));
        d.on("addVisitorPhoto", c -> put(c, null, "photo", c.param("sPhoto")));
        d.on("addRegularSchedule", this::regularSchedule);
        d.on("sendInvitationToNeighbour", this::inviteNeighbour);
        d.on("getNeighbourVisitor", this::neighbourVisitor);
        d.on("notifyVisitorNeighbour", this::notifyNeighbour);
        d.on("getAllMyVisitors", this::allMyVisitors);
        d.on("getMyLatestVisit", this::latestVisit);
        d.on("updtMyFavouriteList", this::updateFavourite);
        d.on("editMyFavouriteList", this::editFavourite);
        d.on("addMyNewFavouriteVisitor", this::newFavourite);
        for (String mail : new String[] {"PENDING_ONE_INDV_RESIDENT", "PENDING_ONE_GROUP_RESIDENT", "PENDING_MULTI_RESIDENT", "PENDING_RECURRING_RESIDENT"}) {
            d.on(mail, this::visitMail);
        }
        d.on("/visit_approval_process.php", this::passPage); // the pass page of a share link (StandInServer.raw)
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
    }

    private static JSONArray nonEmpty(JSONArray list) throws Dispatch.Fail {
        if (list.length() == 0) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return list;
    }

    /**
     * The list group of a visit as the screens filter them (sType): a visit still to come is
     * APPROVED, PENDING, UPCOMING_REJECTED or UPCOMING_CANCELLED; one whose day has passed is
     * EXPIRED, HISTORY_REJECTED or HISTORY_CANCELLED; a checked-in or -out visit is CHECKED_IN or
     * CHECKED_OUT.
     */
    static String group(JSONObject visit) {
        String status = visit.optString("status");
        boolean past = visit.optString("departDate", visit.optString("visitDate")).compareTo(today()) < 0;
        switch (status) {
            case "I":
                return "CHECKED_IN";
            case "O":
                return "CHECKED_OUT";
            case "R":
                return past ? "HISTORY_REJECTED" : "UPCOMING_REJECTED";
            case "C":
                return past ? "HISTORY_CANCELLED" : "UPCOMING_CANCELLED";
            case "P":
                return past ? "EXPIRED" : "PENDING";
            default:
                return past ? "EXPIRED" : "APPROVED";
        }
    }

    /** The visits whose group is in sType and whose name and day match the search, a page of them. */
    private static List<JSONObject> page(Call c, List<JSONObject> visits, String nameField) throws JSONException {
        List<String> groups = Arrays.asList(c.param("sType").split(","));
        String keyword = c.param("sKeyword").toLowerCase(Locale.ENGLISH);
        String from = c.param("sSearchFrom");
        String to = c.param("sSearchTo");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject visit : visits) {
            String date = visit.optString("visitDate");
            if ((c.param("sType").isEmpty() || groups.contains(group(visit)))
                    && visit.optString(nameField).toLowerCase(Locale.ENGLISH).contains(keyword)
                    && (from.isEmpty() || date.compareTo(from) >= 0) && (to.isEmpty() || date.compareTo(to) <= 0)) {
                found.add(visit);
            }
        }
        int offset = Math.min(found.size(), (int) Math.max(0, parseLong(c.param("iLastId"))));
        long limit = parseLong(c.param("iLimit"));
        int end = limit > 0 ? (int) Math.min(found.size(), offset + limit) : found.size();
        return found.subList(offset, end);
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONObject userOf(Call c, String userId) {
        JSONObject user = c.store.find("user", "userId", userId);
        return user == null ? new JSONObject() : user;
    }

    /** The visit of the given id, else "No Record". */
    private static JSONObject visitOf(Call c, String visitorId) throws Dispatch.Fail {
        JSONObject visit = c.store.find("visitor", "visitorId", visitorId);
        if (visit == null) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return visit;
    }

    /** [{VisitorName, ..., qrcode, sharelink, PersonalNote}] of one visit. */
    private Object visitor(Call c) throws Dispatch.Fail, JSONException {
        c.session();
        JSONObject v = visitOf(c, c.param("iVisitorId"));
        JSONObject host = userOf(c, v.optString("hostUserId"));
        JSONObject company = c.store.find("company", "companyId", v.optString("companyId"));
        JSONObject unit = c.store.find("unit", "unitId", v.optString("propertyId"));
        JSONObject out = new JSONObject()
                .put("VisitorName", v.optString("name")).put("RegFormType", v.optString("regFormType", "FULL"))
                .put("Sex", v.optString("gender")).put("Nationality", v.optString("nationality"))
                .put("ContactNo", v.optString("mobile")).put("VisitorEmail", v.optString("email"))
                .put("IdentityType", v.optString("identityType")).put("IdentityNo", v.optString("identityNo"))
                .put("WithVehicle", v.optString("vehicleNo").isEmpty() ? "N" : "Y")
                .put("VehicleType", v.optString("vehicleType")).put("VehicleNo", v.optString("vehicleNo"))
                .put("CompanyName", company == null ? "" : company.optString("companyName"))
                .put("Status", v.optString("status")).put("TrackingNo", v.optString("trackingNo"))
                .put("UserId", v.optString("hostUserId")).put("OwnerName", host.optString("userName"))
                .put("OwnerEmail", host.optString("email")).put("UnitNo", unit == null ? "" : unit.optString("unit"))
                .put("VisitType", v.optString("visitType")).put("VisitPurpose", v.optString("visitPurpose"))
                .put("CheckinType", v.optString("checkinType")).put("Photo", v.optString("photo"))
                .put("Remark", v.optString("remark")).put("VisitDate", v.optString("visitDate"))
                .put("VisitTime", v.optString("visitTime")).put("DepartDate", v.optString("departDate"))
                .put("DepartTime", v.optString("departTime")).put("CheckIn", v.optString("checkIn"))
                .put("CheckOut", v.optString("checkOut")).put("VisitorToken", v.optString("visitorToken"))
                .put("TotalVisitor", v.optInt("totalVisitor", 1)).put("qrcode", v.optString("visitorToken"))
                .put("sharelink", shareLink(c, v)).put("PersonalNote", v.optString("personalNote"));
        return new JSONArray().put(out);
    }

    /** The absolute link of the visit's pass page, under the host the app addressed. */
    private static String shareLink(Call c, JSONObject visit) {
        return c.link("http", "visit_approval_process.php?code=" + visit.optString("trackingNo"));
    }

    /** The pass page a share link opens: the visitor, the unit, the date and the code of the visit. */
    private Object passPage(Call c) throws Dispatch.Fail {
        JSONObject visit = c.store.find("visitor", "trackingNo", c.param("code"));
        if (visit == null) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        JSONObject unit = c.store.find("unit", "unitId", visit.optString("propertyId"));
        return "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body><h3>Visitor pass</h3><p>"
                + visit.optString("name") + "</p><p>Unit " + (unit == null ? "" : unit.optString("unit")) + "</p><p>"
                + visit.optString("visitDate") + " " + visit.optString("visitTime") + "</p><p>Code " + visit.optString("trackingNo")
                + "</p></body></html>";
    }

    /** The visitors the session's user hosts: getVisitors3. */
    private Object hostVisitors(Call c) throws Dispatch.Fail, JSONException {
        String userId = c.session().optString("userId");
        JSONArray out = new JSONArray();
        for (JSONObject v : page(c, c.store.where("visitor", "hostUserId", userId), "name")) {
            out.put(new JSONObject().put("visitorId", v.optString("visitorId"))
                    .put("regFormType", v.optString("regFormType", "FULL")).put("visitorType", v.optString("visitorType", "VISITOR"))
                    .put("visitorGender", v.optString("gender")).put("visitorName", v.optString("name"))
                    .put("visitorPhoto", v.optString("photo")).put("visitType", v.optString("visitType"))
                    .put("status", v.optString("status")).put("visitDate", v.optString("visitDate"))
                    .put("visitTime", v.optString("visitTime")).put("checkIn", v.optString("checkIn"))
                    .put("checkOut", v.optString("checkOut")));
        }
        return nonEmpty(out);
    }

    /** The visits the session's user (a visitor member) makes: getMyVisits2, searched by host name. */
    private Object myVisits(Call c) throws Dispatch.Fail, JSONException {
        String userId = c.session().optString("userId");
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject v : c.store.where("visitor", "visitorMemberId", userId)) {
            mine.add(new JSONObject(v.toString()).put("residentName", userOf(c, v.optString("hostUserId")).optString("userName")));
        }
        JSONArray out = new JSONArray();
        for (JSONObject v : page(c, mine, "residentName")) {
            JSONObject host = userOf(c, v.optString("hostUserId"));
            out.put(new JSONObject().put("visitorId", v.optString("visitorId"))
                    .put("regFormType", v.optString("regFormType", "FULL")).put("visitorType", v.optString("visitorType", "VISITOR"))
                    .put("residentName", host.optString("userName")).put("residentGender", host.optString("userGender"))
                    .put("residentPhoto", host.optString("userPhoto")).put("visitType", v.optString("visitType"))
                    .put("status", v.optString("status")).put("qrCode", v.optString("visitorToken"))
                    .put("visitDate", v.optString("visitDate")).put("visitTime", v.optString("visitTime"))
                    .put("checkIn", v.optString("checkIn")).put("checkOut", v.optString("checkOut")));
        }
        return nonEmpty(out);
    }

    /** A visitor member's visits by host name and days: searchMyVisits. */
    private Object searchMyVisits(Call c) throws Dispatch.Fail, JSONException {
        String userId = c.session().optString("userId");
        String name = c.param("sName").toLowerCase(Locale.ENGLISH);
        JSONArray out = new JSONArray();
        for (JSONObject v : c.store.where("visitor", "visitorMemberId", userId)) {
            JSONObject host = userOf(c, v.optString("hostUserId"));
            String date = v.optString("visitDate");
            if (host.optString("userName").toLowerCase(Locale.ENGLISH).contains(name)
                    && (c.param("sStartDate").isEmpty() || date.compareTo(c.param("sStartDate")) >= 0)
                    && (c.param("sEndDate").isEmpty() || date.compareTo(c.param("sEndDate")) <= 0)) {
                out.put(new JSONObject().put("VisitorId", v.optString("visitorId")).put("OwnerName", host.optString("userName"))
                        .put("VisitDate", date).put("VisitTime", v.optString("visitTime"))
                        .put("TrackingNo", v.optString("trackingNo")).put("Status", v.optString("status"))
                        .put("OwnerGender", host.optString("userGender")).put("Photo", host.optString("userPhoto")));
            }
        }
        return nonEmpty(out);
    }

    /** [{VisitDate}] of the days of sMonth/sYear on which the session's user has invited someone. */
    private Object invitationDates(Call c) throws Dispatch.Fail, JSONException {
        String month = String.format(Locale.ENGLISH, "%04d-%02d", parseLong(c.param("sYear")), parseLong(c.param("sMonth")));
        List<String> dates = new ArrayList<>();
        for (JSONObject v : c.store.where("visitor", "hostUserId", c.session().optString("userId"))) {
            String date = v.optString("visitDate");
            if (date.startsWith(month) && !dates.contains(date)) {
                dates.add(date);
            }
        }
        JSONArray out = new JSONArray();
        for (String date : dates) {
            out.put(new JSONObject().put("VisitDate", date));
        }
        return nonEmpty(out);
    }

    /**
     * The calendar's group of a visit of the user: MYVISIT when the user is the visitor; VISITORS
     * (INVITE when the user invited them) when the user hosts it; null when the visit is not the
     * user's or its group is not in the filter sType (empty: all).
     */
    private static String calendarGroup(Call c, JSONObject visit, String userId) {
        String group = userId.equals(visit.optString("visitorMemberId")) ? "MYVISIT"
                : !userId.equals(visit.optString("hostUserId")) ? null : "INVITE".equals(visit.optString("regFormType")) ? "INVITE" : "VISITORS";
        String filter = "," + c.param("sType") + ",";
        return group == null || filter.equals(",,") || filter.contains("," + group.replace("INVITE", "VISITORS") + ",") ? group : null;
    }

    /** [{date}] of the days of sYear-sMonth with a visit of the session's user. */
    private Object calendarDates(Call c) throws Dispatch.Fail, JSONException {
        String userId = c.session().optString("userId");
        String month = String.format(Locale.ENGLISH, "%04d-%02d-", parseLong(c.param("sYear")), parseLong(c.param("sMonth")));
        List<String> dates = new ArrayList<>();
        for (JSONObject v : c.store.table("visitor")) {
            String date = v.optString("visitDate");
            if (date.startsWith(month) && !dates.contains(date) && calendarGroup(c, v, userId) != null) {
                dates.add(date);
            }
        }
        JSONArray out = new JSONArray();
        for (String date : dates) {
            out.put(new JSONObject().put("date", date));
        }
        return nonEmpty(out);
    }

    /** [{type, participants:[{id, name, time, gender, photo, status, type}]}] of the session user's visits on a day. */
    private Object calendarDay(Call c) throws Dispatch.Fail, JSONException {
        String userId = c.session().optString("userId");
        String day = String.format(Locale.ENGLISH, "%04d-%02d-%02d", parseLong(c.param("sYear")), parseLong(c.param("sMonth")), parseLong(c.param("sDay")));
        Map<String, JSONArray> groups = new LinkedHashMap<>();
        for (JSONObject v : c.store.table("visitor")) {
            String group = calendarGroup(c, v, userId);
            if (group != null && v.optString("visitDate").equals(day)) {
                JSONObject who = "MYVISIT".equals(group) ? userOf(c, v.optString("hostUserId")) : null;
                groups.computeIfAbsent(group, g -> new JSONArray()).put(new JSONObject().put("id", v.optString("visitorId"))
                        .put("name", who == null ? v.optString("name") : who.optString("userName")).put("time", Store.reformat(v.optString("visitTime"), "hh:mm a", "HH:mm:ss"))
                        .put("gender", who == null ? v.optString("gender") : who.optString("userGender"))
                        .put("photo", who == null ? v.optString("photo") : who.optString("userPhoto"))
                        .put("status", v.optString("status")).put("type", v.optString("visitorType", "VISITOR")));
            }
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, JSONArray> group : groups.entrySet()) {
            out.put(new JSONObject().put("type", group.getKey()).put("participants", group.getValue()));
        }
        return nonEmpty(out);
    }

    /** The visitors the session's user has invited for the day sVisitDate. */
    private Object invitedVisitors(Call c) throws Dispatch.Fail, JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject v : c.store.where("visitor", "hostUserId", c.session().optString("userId"))) {
            if (v.optString("visitDate").equals(c.param("sVisitDate"))) {
                out.put(new JSONObject().put("VisitorId", v.optString("visitorId")).put("VisitorName", v.optString("name"))
                        .put("VisitDate", v.optString("visitDate")).put("VisitTime", Store.reformat(v.optString("visitTime"), "hh:mm a", "HH:mm:ss"))
                        .put("VisitPurpose", v.optString("visitPurpose")).put("Status", v.optString("status"))
                        .put("Sex", v.optString("gender")).put("Photo", v.optString("photo"))
                        .put("VisitorType", v.optString("visitorType", "VISITOR")));
            }
        }
        return nonEmpty(out);
    }

    /** "dd-MMM-yyyy, hh:mm a" (as the invitation screens send it) as {date, time}. */
    private static String[] dateTime(String text) throws Dispatch.Fail {
        try {
            Date date = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH).parse(text);
            return new String[] {new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date),
                    new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(date)};
        } catch (ParseException e) {
            throw new Dispatch.Fail("Invalid date: " + text);
        }
    }

    /** A resident invites a visitor (sendInvitationToVisitor2 with more details and a photo): the visit is stored approved and its pass handed back. */
    private Object invite(Call c) throws Dispatch.Fail, JSONException {
        JSONObject profile = c.profile();
        String name = c.require("sName", "Visitor name is required.");
        String[] arrive = dateTime(c.param("sVisitDateTime"));
        String[] depart = c.param("sDepartDateTime").isEmpty() ? arrive : dateTime(c.param("sDepartDateTime"));
        JSONObject visit = c.store.insert("visitor", "visitorId", new JSONObject()
                .put("companyId", profile.optString("companyId")).put("hostUserId", profile.optString("userId"))
                .put("propertyId", profile.optString("unitId")).put("visitorType", "VISITOR").put("regFormType", "INVITE")
                .put("name", name).put("identityNo", c.param("sIdentityNo")).put("vehicleNo", c.param("sVehicleNo"))
                .put("mobile", c.param("sMobile")).put("gender", c.param("sGender")).put("nationality", c.param("sNationality"))
                .put("identityType", c.param("sIdentityType")).put("checkinType", c.param("sCheckinType"))
                .put("vehicleType", c.param("sVehicleType")).put("vehicleColor", c.param("sVehicleColor"))
                .put("photo", c.files.containsKey("myVisitor1") ? "/uploads/visitor/" + c.files.get("myVisitor1").fileName : "")
                .put("visitType", c.param("sVisitType")).put("visitPurpose", c.param("sVisitPurpose"))
                .put("totalVisitor", c.param("sTotalVisitor").isEmpty() ? "1" : c.param("sTotalVisitor"))
                .put("platform", c.param("sPlatform")).put("visitDate", arrive[0]).put("visitTime", arrive[1])
                .put("departDate", depart[0]).put("departTime", depart[1]).put("status", "A")
                .put("checkIn", "").put("checkOut", "").put("visitorToken", UUID.randomUUID().toString())
                .put("trackingNo", UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ENGLISH)));
        return new JSONArray().put(new JSONObject().put("qrcode", visit.optString("visitorToken")).put("sharelink", shareLink(c, visit)));
    }

    /** The host's own note on a visit. */
    private Object personalNotes(Call c) throws Dispatch.Fail, JSONException {
        JSONObject visit = visitOf(c, c.param("iVisitorId"));
        if (!visit.optString("hostUserId").equals(c.session().optString("userId"))) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        visit.put("personalNote", c.param("sNotes"));
        return new JSONArray();
    }

    /** The visitor of a visit becomes one of the session user's favourites. */
    private Object addFavourite(Call c) throws Dispatch.Fail, JSONException {
        String userId = c.session().optString("userId");
        JSONObject v = visitOf(c, c.param("iVisitorId"));
        JSONObject favourite = new JSONObject().put("userId", userId).put("type", c.param("sType"))
                .put("visitorId", v.optString("visitorId")).put("name", v.optString("name"))
                .put("gender", v.optString("gender")).put("photo", v.optString("photo")).put("mobile", v.optString("mobile"))
                .put("email", v.optString("email")).put("nationality", v.optString("nationality"))
                .put("identityType", v.optString("identityType")).put("identityNo", v.optString("identityNo"))
                .put("vehicleType", v.optString("vehicleType")).put("vehicleNo", v.optString("vehicleNo"))
                .put("vehicleColor", v.optString("vehicleColor"));
        c.store.insert("favouriteVisitor", "favouriteId", favourite);
        return "";
    }

    /** [{id, PERSONAL:{...}, VEHICLE:{...}}] of the session user's favourite visitors, every key the list reads ("" when not stored). */
    private Object favourites(Call c) throws Dispatch.Fail, JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject f : c.store.where("favouriteVisitor", "userId", c.session().optString("userId"))) {
            out.put(new JSONObject().put("id", f.optString("favouriteId"))
                    .put("PERSONAL", fields(f, PERSONAL)).put("VEHICLE", fields(f, VEHICLE)));
        }
        return nonEmpty(out);
    }

    private static JSONObject fields(JSONObject row, String[] keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : keys) {
            out.put(key, row.optString(key));
        }
        return out;
    }

    /** Removes the session user's favourites named in arrFavouriteId (one id or a list). */
    private Object deleteFavourites(Call c) throws Dispatch.Fail {
        String userId = c.session().optString("userId");
        List<String> ids = Arrays.asList(c.param("arrFavouriteId").replaceAll("[\\[\\]\"\\s]", "").split(","));
        c.store.table("favouriteVisitor").removeIf(f -> f.optString("userId").equals(userId) && ids.contains(f.optString("favouriteId")));
        return "";
    }

    /** Today's pre-registered (not yet checked-in) visitors of iCompanyId whose name has the text. */
    private Object todayVisitors(Call c, String name) throws Dispatch.Fail, JSONException {
        c.session();
        JSONArray out = new JSONArray();
        for (JSONObject v : c.store.where("visitor", "companyId", c.param("iCompanyId"))) {
            if (v.optString("visitDate").equals(today()) && Arrays.asList("A", "P").contains(v.optString("status"))
                    && v.optString("name").toLowerCase(Locale.ENGLISH).contains(name.toLowerCase(Locale.ENGLISH))) {
                out.put(new JSONObject().put("VisitorId", v.optString("visitorId")).put("VisitorName", v.optString("name"))
                        .put("VisitTime", Store.reformat(v.optString("visitTime"), "hh:mm a", "HH:mm:ss")).put("Status", v.optString("status"))
                        .put("Sex", v.optString("gender")).put("Photo", v.optString("photo")));
            }
        }
        return nonEmpty(out);
    }

    /** [{blockStreetId, type, name, Unit:[{propertyid, unit}]}] of a neighbourhood. */
    private Object neighbourhoodUnits(Call c) throws Dispatch.Fail, JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject block : c.store.where("blockStreet", "companyId", c.param("iCompanyId"))) {
            JSONArray units = new JSONArray();
            for (JSONObject unit : c.store.where("unit", "blockStreetId", block.optString("blockStreetId"))) {
                units.put(new JSONObject().put("propertyid", unit.optString("unitId")).put("unit", unit.optString("unit")));
            }
            out.put(new JSONObject(block, new String[] {"blockStreetId", "type", "name"}).put("Unit", units));
        }
        return nonEmpty(out);
    }

    /** [{residentId, residentName}] of the unit iPropertyId whose names have sKeyword. */
    private Object unitResidents(Call c) throws Dispatch.Fail, JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject profile : c.store.where("profile", "unitId", c.param("iPropertyId"))) {
            JSONObject user = userOf(c, profile.optString("userId"));
            if (profile.optString("companyId").equals(c.param("iCompanyId"))
                    && user.optString("userName").toLowerCase(Locale.ENGLISH).contains(c.param("sKeyword").toLowerCase(Locale.ENGLISH))) {
                out.put(new JSONObject().put("residentId", profile.optString("userId")).put("residentName", user.optString("userName")));
            }
        }
        return nonEmpty(out);
    }

    /** The given fields of the rows of a table that belong to iCompanyId. */
    private static JSONArray rowsOf(Call c, String table, String... fields) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject row : c.store.where(table, "companyId", c.param("iCompanyId"))) {
            out.put(new JSONObject(row, fields));
        }
        return out;
    }

    /** Stores a value of the visit iVisitorId: on the visit itself, or as a row of a table of its own. */
    private static Object put(Call c, String table, String field, String value) throws Dispatch.Fail, JSONException {
        JSONObject visit = visitOf(c, c.require("iVisitorId", Dispatch.NO_RECORD));
        if (table == null) {
            visit.put(field, value);
        } else {
            c.store.table(table).add(new JSONObject().put("visitorId", visit.optString("visitorId"))
                    .put("fieldId", c.param("iFieldId")).put(field, value));
        }
        return new JSONArray();
    }

    /** A date as the screens send it (yyyy-MM-dd, dd-MMM-yyyy or dd MMM yyyy) as yyyy-MM-dd. */
    private static String isoDate(String text) {
        for (String pattern : new String[] {"yyyy-MM-dd", "dd-MMM-yyyy", "dd MMM yyyy"}) {
            try {
                SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.ENGLISH);
                in.setLenient(false);
                return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(in.parse(text));
            } catch (ParseException e) {
                // the next pattern
            }
        }
        return text;
    }

    /** [{BlockStreet}] of a neighbourhood. */
    private Object blockStreets(Call c) throws Dispatch.Fail, JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject block : c.store.where("blockStreet", "companyId", c.param("iCompanyId"))) {
            out.put(new JSONObject().put("BlockStreet", block.optString("name")));
        }
        return nonEmpty(out);
    }

    private static List<JSONObject> unitsOf(Call c, String companyId, String blockStreetName) {
        List<JSONObject> units = new ArrayList<>();
        for (JSONObject block : c.store.where("blockStreet", "companyId", companyId)) {
            if (blockStreetName.isEmpty() || block.optString("name").equals(blockStreetName)) {
                units.addAll(c.store.where("unit", "blockStreetId", block.optString("blockStreetId")));
            }
        }
        return units;
    }

    private static JSONObject unitRow(JSONObject unit) throws JSONException {
        return new JSONObject().put("PropertyId", unit.optString("unitId")).put("UnitNo", unit.optString("unit"));
    }

    /** [{PropertyId, UnitNo}] of a block or street of a neighbourhood. */
    private Object unitsOfBlockStreet(Call c) throws Dispatch.Fail, JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject unit : unitsOf(c, c.param("iCompanyId"), c.param("sBlockStreet"))) {
            out.put(unitRow(unit));
        }
        return nonEmpty(out);
    }

    /** [{BlockStreet, ChildUnit:[{PropertyId, UnitNo}]}] of the session's neighbourhood. */
    private Object units(Call c) throws Dispatch.Fail, JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject block : c.store.where("blockStreet", "companyId", c.profile().optString("companyId"))) {
            JSONArray children = new JSONArray();
            for (JSONObject unit : c.store.where("unit", "blockStreetId", block.optString("blockStreetId"))) {
                children.put(unitRow(unit));
            }
            out.put(new JSONObject().put("BlockStreet", block.optString("name")).put("ChildUnit", children));
        }
        return nonEmpty(out);
    }

    /** The residents of a neighbourhood's units that match the block/street, unit no and owner name given. */
    private Object searchUnit(Call c) throws Dispatch.Fail, JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject unit : unitsOf(c, c.param("iCompanyId"), c.param("sBlockStreet"))) {
            if (!c.param("sUnitNo").isEmpty() && !unit.optString("unit").equalsIgnoreCase(c.param("sUnitNo"))) {
                continue;
            }
            JSONObject block = c.store.find("blockStreet", "blockStreetId", unit.optString("blockStreetId"));
            JSONObject level = c.store.find("level", "levelId", unit.optString("levelId"));
            for (JSONObject profile : c.store.where("profile", "unitId", unit.optString("unitId"))) {
                JSONObject user = userOf(c, profile.optString("userId"));
                if (user.optString("userName").toLowerCase(Locale.ENGLISH).contains(c.param("sOwnerName").toLowerCase(Locale.ENGLISH))) {
                    boolean isBlock = "BLOCK".equals(block.optString("type"));
                    out.put(new JSONObject().put("UserId", user.optString("userId")).put("Name", user.optString("userName"))
                            .put("Email", user.optString("email")).put("PropertyId", unit.optString("unitId"))
                            .put("UnitBlock", isBlock ? block.optString("name") : "")
                            .put("UnitLevel", level == null ? "" : level.optString("level"))
                            .put("Street", isBlock ? "" : block.optString("name")));
                }
            }
        }
        return nonEmpty(out);
    }

    /** A visitor pre-registers a visit to a resident: stored pending the resident's approval. */
    private Object addPreVisitor(Call c) throws Dispatch.Fail, JSONException {
        String name = c.require("sVisitorName", "Visitor name is required.");
        JSONObject visit = c.store.insert("visitor", "visitorId", new JSONObject()
                .put("companyId", c.param("iCompanyId")).put("hostUserId", c.param("iHostId"))
                .put("propertyId", c.param("iPropertyId")).put("visitorMemberId", c.param("iVisitorMemberId"))
                .put("visitorType", "VISITOR").put("regFormType", "FULL").put("name", name)
                .put("email", c.param("sVisitorEmail")).put("mobile", c.param("sVisitorContactNo"))
                .put("gender", c.param("sSex")).put("nationality", c.param("sNationality"))
                .put("identityNo", c.param("sIdentityNo")).put("vehicleNo", c.param("sVehicleNo"))
                .put("vehicleType", c.param("sVehicleType")).put("visitType", c.param("sVisitType"))
                .put("visitPurpose", c.param("sVisitPurpose")).put("checkinType", c.param("sCheckinType"))
                .put("totalVisitor", c.param("sTotalVisitor").isEmpty() ? "1" : c.param("sTotalVisitor"))
                .put("group", new JSONArray(Arrays.asList(c.param("sVisitor1"), c.param("sVisitor2"), c.param("sVisitor3"),
                        c.param("sVisitor4"), c.param("sVisitor5"))))
                .put("platform", c.param("sPlatform")).put("deviceId", c.param("sDeviceId"))
                .put("visitDate", isoDate(c.param("sVisitDate"))).put("visitTime", c.param("sVisitTime"))
                .put("departDate", isoDate(c.param("sDepartDate").isEmpty() ? c.param("sVisitDate") : c.param("sDepartDate")))
                .put("departTime", c.param("sDepartTime")).put("status", "P").put("checkIn", "").put("checkOut", "")
                .put("visitorToken", UUID.randomUUID().toString())
                .put("trackingNo", UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ENGLISH)));
        return new JSONArray().put(new JSONObject().put("VisitorId", visit.optString("visitorId"))
                .put("TrackingNo", visit.optString("trackingNo")).put("VisitorToken", visit.optString("visitorToken")));
    }

    /** The days (and their arrival times) and period of a recurring visit. */
    private Object regularSchedule(Call c) throws Dispatch.Fail, JSONException {
        JSONObject visit = visitOf(c, c.require("iVisitorId", Dispatch.NO_RECORD));
        JSONObject schedule = new JSONObject();
        for (String day : new String[] {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"}) {
            schedule.put(day, c.param("s" + day)).put(day + "Time", c.param("s" + day + "Time"));
        }
        visit.put("RECURRING", schedule.put("StartDate", isoDate(c.param("sStartDate"))).put("EndDate", isoDate(c.param("sEndDate"))));
        return new JSONArray();
    }

    /** A resident invites a neighbour (by unit and name); the neighbour's visit is stored approved. */
    private Object inviteNeighbour(Call c) throws Dispatch.Fail, JSONException {
        JSONObject profile = c.profile();
        JSONObject neighbour = null;
        for (JSONObject other : c.store.where("profile", "unitId", c.param("iPropertyId"))) {
            JSONObject user = userOf(c, other.optString("userId"));
            if (!c.param("sName").isEmpty() && user.optString("userName").equalsIgnoreCase(c.param("sName"))) {
                neighbour = user;
            }
        }
        if (neighbour == null) {
            throw new Dispatch.Fail("Unit no and resident name do not match.");
        }
        String[] arrive = dateTime(c.param("sVisitDateTime"));
        String[] depart = c.param("sDepartDateTime").isEmpty() ? arrive : dateTime(c.param("sDepartDateTime"));
        c.store.insert("visitor", "visitorId", new JSONObject()
                .put("companyId", profile.optString("companyId")).put("hostUserId", profile.optString("userId"))
                .put("propertyId", profile.optString("unitId")).put("visitorMemberId", neighbour.optString("userId"))
                .put("neighbourUnitId", c.param("iPropertyId")).put("visitorType", "NEIGHBOUR").put("regFormType", "INVITE")
                .put("name", neighbour.optString("userName")).put("gender", neighbour.optString("userGender"))
                .put("photo", neighbour.optString("userPhoto")).put("visitType", c.param("sVisitType"))
                .put("visitPurpose", c.param("sVisitPurpose")).put("platform", c.param("sPlatform"))
                .put("visitDate", arrive[0]).put("visitTime", arrive[1]).put("departDate", depart[0]).put("departTime", depart[1])
                .put("status", "A").put("checkIn", "").put("checkOut", "").put("notified", "N").put("notifiedTime", "")
                .put("visitorToken", UUID.randomUUID().toString())
                .put("trackingNo", UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ENGLISH)));
        return new JSONArray().put(new JSONObject().put("name", neighbour.optString("userName"))
                .put("gender", neighbour.optString("userGender")).put("Photo", neighbour.optString("userPhoto")));
    }

    /** One invited neighbour's visit. */
    private Object neighbourVisitor(Call c) throws Dispatch.Fail, JSONException {
        c.session();
        JSONObject v = visitOf(c, c.param("iVisitorId"));
        JSONObject unit = c.store.find("unit", "unitId", v.optString("neighbourUnitId"));
        return new JSONArray().put(new JSONObject().put("Name", v.optString("name")).put("Status", v.optString("status"))
                .put("Unit", unit == null ? "" : unit.optString("unit")).put("VisitType", v.optString("visitType"))
                .put("Gender", v.optString("gender")).put("VisitPurpose", v.optString("visitPurpose"))
                .put("Photo", v.optString("photo")).put("Remark", v.optString("remark"))
                .put("VisitDate", v.optString("visitDate")).put("VisitTime", v.optString("visitTime"))
                .put("DepartDate", v.optString("departDate")).put("DepartTime", v.optString("departTime"))
                .put("VisitorToken", v.optString("visitorToken")).put("Notified", v.optString("notified", "N"))
                .put("NotifiedTime", v.optString("notifiedTime")));
    }

    /** Tells the invited neighbour again: the visit records when. */
    private Object notifyNeighbour(Call c) throws Dispatch.Fail, JSONException {
        c.session();
        visitOf(c, c.param("iVisitorId")).put("notified", "Y")
                .put("notifiedTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));
        return new JSONArray();
    }

    /** Everyone the session's user has hosted, once each (latest visit first), to pick as a favourite. */
    private Object allMyVisitors(Call c) throws Dispatch.Fail, JSONException {
        List<JSONObject> visits = new ArrayList<>(c.store.where("visitor", "hostUserId", c.session().optString("userId")));
        visits.sort((a, b) -> b.optString("visitDate").compareTo(a.optString("visitDate")));
        List<String> seen = new ArrayList<>();
        JSONArray out = new JSONArray();
        for (JSONObject v : visits) {
            String key = v.optString("name") + "|" + v.optString("mobile");
            if (!seen.contains(key)) {
                seen.add(key);
                JSONObject company = c.store.find("company", "companyId", v.optString("companyId"));
                out.put(new JSONObject().put("id", v.optString("visitorId")).put("type", v.optString("visitorType", "VISITOR"))
                        .put("name", v.optString("name")).put("gender", v.optString("gender")).put("mobile", v.optString("mobile"))
                        .put("photo", v.optString("photo")).put("date", v.optString("visitDate"))
                        .put("neighbourhood", company == null ? "" : company.optString("companyName")));
            }
        }
        if (out.length() == 0) {
            throw new Dispatch.Fail("No Visitor");
        }
        return out;
    }

    /** The session user's next (else latest) visit as a visitor. */
    private Object latestVisit(Call c) throws Dispatch.Fail, JSONException {
        JSONObject latest = null;
        for (JSONObject v : c.store.where("visitor", "visitorMemberId", c.session().optString("userId"))) {
            if (latest == null || v.optString("visitDate").compareTo(latest.optString("visitDate")) > 0) {
                latest = v;
            }
        }
        if (latest == null) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        JSONObject host = userOf(c, latest.optString("hostUserId"));
        JSONObject company = c.store.find("company", "companyId", latest.optString("companyId"));
        return new JSONArray().put(new JSONObject()
                .put("CompanyName", company == null ? "" : company.optString("companyName"))
                .put("CompanyLatitude", company == null ? "" : company.optString("latitude"))
                .put("CompanyLongitude", company == null ? "" : company.optString("longitude"))
                .put("OwnerName", host.optString("userName")).put("VisitDate", latest.optString("visitDate"))
                .put("VisitTime", latest.optString("visitTime")).put("TrackingNo", latest.optString("trackingNo"))
                .put("VisitType", latest.optString("visitType")).put("Mobile", host.optString("mobile"))
                .put("Email", host.optString("email")).put("DepartDate", latest.optString("departDate"))
                .put("DepartTime", latest.optString("departTime")));
    }

    private static JSONObject favouriteOf(Call c, String userId) throws Dispatch.Fail {
        for (JSONObject f : c.store.where("favouriteVisitor", "favouriteId", c.param("iFavouriteId"))) {
            if (f.optString("userId").equals(userId)) {
                return f;
            }
        }
        throw new Dispatch.Fail(Dispatch.NO_RECORD);
    }

    /** An existing favourite takes the details of the visitor of a visit. */
    private Object updateFavourite(Call c) throws Dispatch.Fail, JSONException {
        JSONObject favourite = favouriteOf(c, c.session().optString("userId"));
        JSONObject v = visitOf(c, c.param("iVisitorId"));
        favourite.put("type", c.param("sType")).put("visitorId", v.optString("visitorId"));
        for (String field : new String[] {"name", "gender", "photo", "mobile", "email", "nationality", "identityType", "identityNo", "vehicleType", "vehicleNo", "vehicleColor"}) {
            favourite.put(field, v.optString(field));
        }
        return "";
    }

    /** The favourite's fields as the app sends them (sName, sMobile, ...), and its photo when one is uploaded. */
    private static void fill(Call c, JSONObject favourite) throws JSONException {
        String[][] fields = {{"name", "sName"}, {"mobile", "sMobile"}, {"email", "sEmail"}, {"gender", "sGender"},
                {"nationality", "sNationality"}, {"identityType", "sIdentityType"}, {"identityNo", "sIdentityNo"},
                {"vehicleType", "sVehicleType"}, {"vehicleNo", "sVehicleNo"}, {"vehicleColor", "sVehicleColor"}};
        for (String[] field : fields) {
            if (c.params.containsKey(field[1])) {
                favourite.put(field[0], c.param(field[1]));
            }
        }
        Call.Upload photo = c.files.get("photo1");
        if (photo != null) {
            favourite.put("photo", "/uploads/favourite/" + photo.fileName);
        }
    }

    private Object editFavourite(Call c) throws Dispatch.Fail, JSONException {
        fill(c, favouriteOf(c, c.session().optString("userId")));
        return "";
    }

    private Object newFavourite(Call c) throws Dispatch.Fail, JSONException {
        JSONObject favourite = new JSONObject().put("userId", c.session().optString("userId")).put("type", "VISITOR");
        c.require("sName", "Name is required.");
        fill(c, favourite);
        c.store.insert("favouriteVisitor", "favouriteId", favourite);
        return "";
    }

    /**
     * A visit pass e-mail (the action names its kind) to sEmail, else to the host of the visit
     * sTrackNo (the new pre-registration holds no e-mail of the host): kept in the outbox, as no
     * mail can be sent here.
     */
    private Object visitMail(Call c) throws Dispatch.Fail, JSONException {
        JSONObject visit = c.param("sTrackNo").isEmpty() ? null : c.store.find("visitor", "trackingNo", c.param("sTrackNo"));
        String email = c.param("sEmail").isEmpty() && visit != null ? userOf(c, visit.optString("hostUserId")).optString("email") : c.param("sEmail");
        if (email.isEmpty()) {
            throw new Dispatch.Fail("Email is required.");
        }
        c.store.table("outbox").add(new JSONObject(c.params).put("kind", c.action()).put("sEmail", email));
        return new JSONArray();
    }
}
