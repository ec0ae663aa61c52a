// Stand-in for the estate backend, which can't be had here: the panic button and emergency contact
// actions (alerts with their location, photos, acknowledgement and comments, the alert notices to
// the estate's management and guards, a resident's emergency contacts and the unit's contact
// numbers), each answered from the store (tables panic, panicComment, notification,
// emergencyContact, unitContact) and the request.
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

final class PanicActions implements Dispatch.Domain {

    private static final String NULL = "null";
    /** The profile types that receive an alert and see every alert of the estate. */
    private static final List<String> RESPONDERS = Arrays.asList("OWNER", "COMMITTEE", "SECGUARD", "STAFF");

    @Override
    public void register(Dispatch d) {
        d.on("sendPanicAlert", this::send);
        d.on("stopPanicAlert", c -> update(c, "panicEnd", now(ALERT_TIME)));
        d.on("updtGPSLocation", this::location);
        d.on("uploadEmergencyPhotos", this::photos);
        d.on("acknowledgePanicIncident", this::acknowledge);
        d.on("getMyPanicEvents", this::events);
        d.on("getPanicEventDetail2", this::detail);
        d.on("getPanicComments2", c -> comments(c, panic(c)));
        d.on("addPanicComment2", this::addComment);
        d.on("addPanicCommentAttachment", this::addCommentAttachment);
        d.on("getNotifications", this::notifications);
        d.on("getEmergencyContacts", this::contacts);
        d.on("getEmergencyUnitsList", this::units);
        d.on("searchAddNeighbourAsEmyContact", this::addNeighbour);
        d.on("addEmergencyContact", this::addContact);
        d.on("deleteEmergencyLink", this::deleteContact);
        d.on("getEmergencyTenantSelection", this::selection);
        d.on("setActiveEmergencyContacts", this::setActive);
        d.on("addUnitContact", this::addUnitContact);
        d.on("deleteUnitContact", this::deleteUnitContact);
    }

    static String now() {
        return now("yyyy-MM-dd HH:mm:ss");
    }

    /** The time now in the form the app parses (alert times "hh:mm:ss a, dd-MMM-yyyy", comments "dd-MMM-yyyy, hh:mm a"). */
    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date());
    }

    private static final String ALERT_TIME = "hh:mm:ss a, dd-MMM-yyyy";
    private static final String COMMENT_TIME = "dd-MMM-yyyy, hh:mm a";

    private static JSONArray nonEmpty(JSONArray list) throws Dispatch.Fail {
        if (list.length() == 0) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return list;
    }

    private static JSONObject user(Store store, String userId) {
        JSONObject user = store.find("user", "userId", userId);
        return user == null ? new JSONObject() : user;
    }

    /** The unit text of the user's resident profile, or "". */
    private static String unitOf(Store store, String userId) {
        for (JSONObject profile : store.where("profile", "userId", userId)) {
            JSONObject unit = store.find("unit", "unitId", profile.optString("unitId"));
            if (unit != null) {
                return unit.optString("unit");
            }
        }
        return "";
    }

    /** The alert iPanicId of the session's estate, else NO_RECORD. */
    private static JSONObject panic(Call c) throws Dispatch.Fail {
        JSONObject panic = c.store.find("panic", "panicId", c.param("iPanicId"));
        if (panic == null || !panic.optString("companyId").equals(c.profile().optString("companyId"))) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return panic;
    }

    /** [{iPanicId}]: a new alert of the session's user, and a notice to each responder of the estate. */
    private Object send(Call c) throws Dispatch.Fail, JSONException {
        JSONObject profile = c.profile();
        String type = c.param("sType").isEmpty() ? "EMERGENCY" : c.param("sType");
        JSONObject panic = c.store.insert("panic", "panicId", new JSONObject()
                .put("userId", profile.optString("userId")).put("companyId", profile.optString("companyId"))
                .put("type", type).put("coverage", c.param("sCover"))
                .put("latitude", c.param("sLatitude")).put("longitude", c.param("sLongitude"))
                .put("location", unitOf(c.store, profile.optString("userId")))
                .put("panicStart", now(ALERT_TIME)).put("startedAt", now()).put("panicEnd", "").put("acknowledged", "N")
                .put("acknowledgedType", "").put("acknowledgedTime", "").put("photos", new JSONArray()));
        JSONObject sender = user(c.store, profile.optString("userId"));
        for (JSONObject other : c.store.where("profile", "companyId", profile.optString("companyId"))) {
            if (RESPONDERS.contains(other.optString("type"))) {
                c.store.insert("notification", "notificationId", new JSONObject()
                        .put("profileId", other.optString("profileId")).put("userId", other.optString("userId"))
                        .put("title", type).put("body", sender.optString("userName") + " " + panic.optString("location"))
                        .put("read", "N").put("type", "PANIC").put("typeId", panic.optString("panicId"))
                        .put("senderId", profile.optString("userId")).put("createdTime", now()));
            }
        }
        return new JSONArray().put(new JSONObject().put("iPanicId", Integer.parseInt(panic.optString("panicId"))));
    }

    private static Object update(Call c, String field, String value) throws Dispatch.Fail, JSONException {
        panic(c).put(field, value);
        return new JSONArray();
    }

    private Object location(Call c) throws Dispatch.Fail, JSONException {
        JSONObject panic = panic(c);
        panic.put("latitude", c.require("sLatitude", "No latitude")).put("longitude", c.require("sLongitude", "No longitude"));
        return new JSONArray();
    }

    /** Keeps the names of the files emergencyPhoto1..n; they are served under /uploads/panic/ (answered as absolute links). */
    private Object photos(Call c) throws Dispatch.Fail, JSONException {
        JSONObject panic = panic(c);
        if (c.files.isEmpty()) {
            throw new Dispatch.Fail("No file");
        }
        for (Call.Upload upload : c.files.values()) {
            panic.getJSONArray("photos").put("uploads/panic/" + upload.fileName);
        }
        return new JSONArray();
    }

    /** The alert acknowledged from the app: its type is MOBILE (WEB and HARDWARE are the other ways the details screen knows). */
    private Object acknowledge(Call c) throws Dispatch.Fail, JSONException {
        JSONObject panic = panic(c);
        if ("Y".equals(panic.optString("acknowledged"))) {
            throw new Dispatch.Fail("Already acknowledged");
        }
        panic.put("acknowledged", "Y").put("acknowledgedType", "MOBILE").put("acknowledgedTime", now(ALERT_TIME));
        return new JSONArray();
    }

    /**
     * [{panic:{panicId,eventType,location,panicStart}, user:{name,unit,photo,gender}}]: sType MY the
     * user's own alerts, else every alert of the estate; sEventType, sKeyword and the dates filter;
     * iLastId is the row offset.
     */
    private Object events(Call c) throws Dispatch.Fail, JSONException {
        JSONObject profile = c.profile();
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject panic : c.store.where("panic", "companyId", profile.optString("companyId"))) {
            JSONObject sender = user(c.store, panic.optString("userId"));
            String day = panic.optString("startedAt");
            day = day.length() >= 10 ? day.substring(0, 10) : day;
            if (("MY".equals(c.param("sType")) && !panic.optString("userId").equals(profile.optString("userId")))
                    || (!c.param("sEventType").isEmpty() && !"ALL".equalsIgnoreCase(c.param("sEventType"))
                        && !panic.optString("type").equalsIgnoreCase(c.param("sEventType")))
                    || !(sender.optString("userName") + " " + panic.optString("location")).toLowerCase().contains(c.param("sKeyword").toLowerCase())
                    || (!c.param("sSearchFrom").isEmpty() && day.compareTo(c.param("sSearchFrom")) < 0)
                    || (!c.param("sSearchTo").isEmpty() && day.compareTo(c.param("sSearchTo")) > 0)) {
                continue;
            }
            rows.add(0, new JSONObject()
                    .put("panic", new JSONObject().put("panicId", panic.optString("panicId")).put("eventType", panic.optString("type"))
                            .put("location", panic.optString("location")).put("panicStart", panic.optString("panicStart")))
                    .put("user", new JSONObject().put("name", sender.optString("userName"))
                            .put("unit", unitOf(c.store, panic.optString("userId")))
                            .put("photo", sender.optString("userPhoto")).put("gender", sender.optString("userGender"))));
        }
        int from = Math.max(0, (int) parse(c.param("iLastId"), 0));
        int limit = (int) parse(c.param("iLimit"), rows.size());
        JSONArray out = new JSONArray();
        for (int i = from; i < rows.size() && i < from + limit; i++) {
            out.put(rows.get(i));
        }
        return nonEmpty(out);
    }

    private static long parse(String text, long otherwise) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** [{SenderDetail, PanicDetail, Contacts:[{type, contacts}]|"null", Comments|"null"}]. */
    private Object detail(Call c) throws Dispatch.Fail, JSONException {
        JSONObject panic = panic(c);
        JSONObject sender = user(c.store, panic.optString("userId"));
        JSONObject company = c.store.find("company", "companyId", panic.optString("companyId"));
        JSONObject panicDetail = new JSONObject().put("type", panic.optString("type")).put("coverage", panic.optString("coverage"));
        for (String field : new String[] {"location", "latitude", "longitude", "panicStart", "panicEnd", "acknowledged", "acknowledgedType", "acknowledgedTime"}) {
            panicDetail.put(field, panic.optString(field));
        }
        JSONArray photos = panic.getJSONArray("photos");
        for (int i = 0; i < 4; i++) {
            panicDetail.put("photo" + (i + 1), i < photos.length() ? c.link("http", photos.getString(i)) : "");
        }
        JSONArray family = new JSONArray();
        for (JSONObject contact : c.store.where("emergencyContact", "userId", panic.optString("userId"))) {
            if (!"N".equals(contact.optString("selected"))) {
                family.put(new JSONObject().put("name", contact.optString("name")).put("gender", contact.optString("gender"))
                        .put("photo", "").put("mobile", contact.optString("mobile")));
            }
        }
        JSONArray management = new JSONArray();
        JSONArray guards = new JSONArray();
        for (JSONObject other : c.store.where("profile", "companyId", panic.optString("companyId"))) {
            if (RESPONDERS.contains(other.optString("type"))) {
                JSONObject person = user(c.store, other.optString("userId"));
                (other.optString("type").equals("SECGUARD") ? guards : management).put(new JSONObject()
                        .put("name", person.optString("userName")).put("gender", person.optString("userGender"))
                        .put("photo", person.optString("userPhoto")).put("mobile", person.optString("mobile")));
            }
        }
        JSONArray contacts = new JSONArray();
        String[] types = {"EMERGENCY_CONTACT", "MANAGEMENT", "GUARD_HOUSE"};
        JSONArray[] lists = {family, management, guards};
        for (int i = 0; i < types.length; i++) {
            contacts.put(new JSONObject().put("type", types[i]).put("contacts", lists[i].length() > 0 ? lists[i] : NULL));
        }
        Object comments;
        try {
            comments = comments(c, panic);
        } catch (Dispatch.Fail none) {
            comments = NULL;
        }
        return new JSONArray().put(new JSONObject()
                .put("SenderDetail", new JSONObject().put("name", sender.optString("userName")).put("gender", sender.optString("userGender"))
                        .put("photo", sender.optString("userPhoto")).put("mobile", sender.optString("mobile"))
                        .put("unit", unitOf(c.store, panic.optString("userId")))
                        .put("unitLatitude", company == null ? "" : company.optString("latitude"))
                        .put("unitLongitude", company == null ? "" : company.optString("longitude")))
                .put("PanicDetail", panicDetail).put("Contacts", contacts).put("Comments", comments));
    }

    /** [{commenterName, commenterGender, commenterPhoto, comment, commentDate, attachment:[...]|"null"}]. */
    private static JSONArray comments(Call c, JSONObject panic) throws Dispatch.Fail, JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject comment : c.store.where("panicComment", "panicId", panic.optString("panicId"))) {
            JSONObject person = user(c.store, comment.optString("userId"));
            JSONArray files = comment.getJSONArray("attachments"), attachments = new JSONArray();
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                attachments.put(new JSONObject(file, new String[] {"attachmentName", "attachmentType"})
                        .put("attachmentFile", c.link("http", file.optString("attachmentFile"))));
            }
            out.put(new JSONObject().put("commenterName", person.optString("userName"))
                    .put("commenterGender", person.optString("userGender")).put("commenterPhoto", person.optString("userPhoto"))
                    .put("comment", comment.optString("comment")).put("commentDate", comment.optString("commentDate"))
                    .put("attachment", attachments.length() > 0 ? attachments : NULL));
        }
        return nonEmpty(out);
    }

    private Object addComment(Call c) throws Dispatch.Fail, JSONException {
        JSONObject panic = panic(c);
        JSONObject comment = c.store.insert("panicComment", "commentId", new JSONObject()
                .put("panicId", panic.optString("panicId")).put("userId", c.session().optString("userId"))
                .put("comment", c.require("sComment", "No comment")).put("commentDate", now(COMMENT_TIME)).put("attachments", new JSONArray()));
        return new JSONArray().put(new JSONObject().put("commentId", comment.optString("commentId")));
    }

    private Object addCommentAttachment(Call c) throws Dispatch.Fail, JSONException {
        JSONObject comment = c.store.find("panicComment", "commentId", c.param("iCommentId"));
        if (comment == null || !comment.optString("userId").equals(c.session().optString("userId")) || c.files.isEmpty()) {
            throw new Dispatch.Fail("Fail");
        }
        for (Call.Upload upload : c.files.values()) {
            // The screens tell the viewers apart by the file's extension (jpg, mp4, pdf...).
            String type = upload.fileName.substring(upload.fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
            comment.getJSONArray("attachments").put(new JSONObject().put("attachmentName", upload.fileName)
                    .put("attachmentType", type).put("attachmentFile", "uploads/panic/" + upload.fileName));
        }
        return new JSONArray();
    }

    /** The notices of sType (EMERGENCY_HISTORY: the alert notices) to the user iCompanyUserId, newest first. */
    private Object notifications(Call c) throws Dispatch.Fail, JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject notice : c.store.where("notification", "userId", c.param("iCompanyUserId"))) {
            if (!"EMERGENCY_HISTORY".equals(c.param("sType")) || "PANIC".equals(notice.optString("type"))) {
                rows.add(0, notice);
            }
        }
        int from = Math.max(0, (int) parse(c.param("iLastId"), 0));
        int limit = (int) parse(c.param("iLimit"), rows.size());
        JSONArray out = new JSONArray();
        for (int i = from; i < rows.size() && i < from + limit; i++) {
            JSONObject notice = rows.get(i);
            JSONObject sender = user(c.store, notice.optString("senderId"));
            out.put(new JSONObject().put("id", notice.optString("notificationId")).put("userphoto", sender.optString("userPhoto"))
                    .put("gender", sender.optString("userGender")).put("title", notice.optString("title"))
                    .put("createdtime", notice.optString("createdTime")).put("content", notice.optString("body"))
                    .put("read", notice.optString("read")).put("type", notice.optString("type"))
                    .put("typeid", notice.optString("typeId")).put("senderid", notice.optString("senderId")));
        }
        return nonEmpty(out);
    }

    /** [{id,name,mobile,photo,status,gender,linktoken,type,addedfrom,unitno,hasdevices}] of the user's contacts. */
    private Object contacts(Call c) throws Dispatch.Fail, JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject contact : c.store.where("emergencyContact", "userId", c.session().optString("userId"))) {
            JSONObject person = user(c.store, contact.optString("contactUserId"));
            out.put(new JSONObject().put("id", contact.optString("id")).put("name", contact.optString("name"))
                    .put("mobile", contact.optString("mobile")).put("photo", person.optString("userPhoto"))
                    .put("status", contact.optString("status", "ACTIVE")).put("gender", person.optString("userGender"))
                    .put("linktoken", contact.optString("linkToken")).put("type", contact.optString("type", "PUBLIC"))
                    .put("addedfrom", contact.optString("addedFrom", "LINK")).put("unitno", contact.optString("unitNo"))
                    .put("hasdevices", contact.has("contactUserId") ? "Y" : "N"));
        }
        return nonEmpty(out);
    }

    /** [{type, units:"[{PropertyType,PropertyId,UserId,UnitNo,Street,UnitBlock,UnitLevel}]"}]: every unit of the estate ("All") and those of the user's block or street ("Nearby"), the two groups the screen lists. */
    private Object units(Call c) throws Dispatch.Fail, JSONException {
        JSONObject mine = c.store.find("unit", "unitId", c.profile().optString("unitId"));
        JSONArray all = new JSONArray();
        JSONArray nearby = new JSONArray();
        for (JSONObject block : c.store.where("blockStreet", "companyId", c.profile().optString("companyId"))) {
            boolean landed = "STREET".equals(block.optString("type"));
            for (JSONObject unit : c.store.where("unit", "blockStreetId", block.optString("blockStreetId"))) {
                JSONObject level = c.store.find("level", "levelId", unit.optString("levelId"));
                JSONObject resident = c.store.find("profile", "unitId", unit.optString("unitId"));
                JSONObject row = new JSONObject().put("PropertyType", landed ? "LANDED" : "HIGHRISE").put("PropertyId", unit.optString("unitId"))
                        .put("UserId", resident == null ? "" : resident.optString("userId")).put("UnitNo", unit.optString("unit"))
                        .put("Street", landed ? block.optString("name") : "").put("UnitBlock", landed ? "" : block.optString("name"))
                        .put("UnitLevel", level == null ? "" : level.optString("level"));
                all.put(row);
                if (mine != null && mine.optString("blockStreetId").equals(block.optString("blockStreetId"))) {
                    nearby.put(row);
                }
            }
        }
        JSONArray out = new JSONArray();
        if (all.length() > 0) {
            out.put(new JSONObject().put("type", "All").put("units", all.toString()));
            out.put(new JSONObject().put("type", "Nearby").put("units", nearby.toString()));
        }
        return nonEmpty(out);
    }

    /** Adds the resident named sName of unit iPropertyId as a contact, with the app's two refusals. */
    private Object addNeighbour(Call c) throws Dispatch.Fail, JSONException {
        String me = c.session().optString("userId");
        String name = c.require("sName", "Unit no and resident do not match.");
        for (JSONObject profile : c.store.where("profile", "unitId", c.param("iPropertyId"))) {
            JSONObject person = user(c.store, profile.optString("userId"));
            if (person.optString("userName").equalsIgnoreCase(name) && !profile.optString("userId").equals(me)) {
                for (JSONObject contact : c.store.where("emergencyContact", "userId", me)) {
                    if (contact.optString("contactUserId").equals(profile.optString("userId"))) {
                        throw new Dispatch.Fail("Already invited as your emergency contact.");
                    }
                }
                JSONObject unit = c.store.find("unit", "unitId", c.param("iPropertyId"));
                c.store.insert("emergencyContact", "id", new JSONObject().put("userId", me)
                        .put("contactUserId", profile.optString("userId")).put("name", person.optString("userName"))
                        .put("mobile", person.optString("mobile")).put("status", "PENDING").put("type", "RESIDENT")
                        .put("addedFrom", "NEIGHBOUR").put("unitNo", unit == null ? "" : unit.optString("unit")).put("linkToken", ""));
                return new JSONArray();
            }
        }
        throw new Dispatch.Fail("Unit no and resident do not match.");
    }

    /** [{emergencyid, linktoken}]: a contact that signs up through the shared link. */
    private Object addContact(Call c) throws Dispatch.Fail, JSONException {
        JSONObject contact = c.store.insert("emergencyContact", "id", new JSONObject()
                .put("userId", c.session().optString("userId")).put("name", c.require("sName", "No name"))
                .put("mobile", c.require("sMobile", "No mobile")).put("status", "PENDING").put("type", "PUBLIC")
                .put("addedFrom", "LINK").put("unitNo", "").put("linkToken", UUID.randomUUID().toString().replace("-", "")));
        return new JSONArray().put(new JSONObject().put("emergencyid", contact.optString("id")).put("linktoken", contact.optString("linkToken")));
    }

    private Object deleteContact(Call c) throws Dispatch.Fail {
        JSONObject contact = c.store.find("emergencyContact", "id", c.param("iEmergencyId"));
        if (contact == null || !contact.optString("userId").equals(c.session().optString("userId"))) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        c.store.table("emergencyContact").remove(contact);
        return new JSONArray();
    }

    /** [{id,userid,mobile,status,name,gender,userphoto,selected}] of the user's contacts from row iLastId (an offset), at most iLimit (all when not sent). */
    private Object selection(Call c) throws Dispatch.Fail, JSONException {
        List<JSONObject> rows = c.store.where("emergencyContact", "userId", c.session().optString("userId"));
        int from = Math.max(0, (int) parse(c.param("iLastId"), 0));
        int limit = (int) parse(c.param("iLimit"), rows.size());
        JSONArray out = new JSONArray();
        for (int i = from; i < rows.size() && i < from + limit; i++) {
            JSONObject contact = rows.get(i);
            JSONObject person = user(c.store, contact.optString("contactUserId"));
            out.put(new JSONObject().put("id", contact.optString("id")).put("userid", contact.optString("contactUserId"))
                    .put("mobile", contact.optString("mobile")).put("status", contact.optString("status", "ACTIVE"))
                    .put("name", contact.optString("name")).put("gender", person.optString("userGender"))
                    .put("userphoto", person.optString("userPhoto")).put("selected", contact.optString("selected", "Y")));
        }
        return nonEmpty(out);
    }

    /** Marks the contacts listed in sEmergencyUsersId (comma-separated ids) active, the others not. */
    private Object setActive(Call c) throws Dispatch.Fail, JSONException {
        List<String> ids = Arrays.asList(c.param("sEmergencyUsersId").split(","));
        for (JSONObject contact : c.store.where("emergencyContact", "userId", c.session().optString("userId"))) {
            contact.put("selected", ids.contains(contact.optString("id")) ? "Y" : "N");
        }
        return new JSONArray();
    }

    private Object addUnitContact(Call c) throws Dispatch.Fail, JSONException {
        String unitId = c.profile().optString("unitId");
        if (unitId.isEmpty()) {
            throw new Dispatch.Fail(Dispatch.NOT_BELONGS);
        }
        c.store.insert("unitContact", "contactId", new JSONObject().put("unitId", unitId)
                .put("priority", c.param("sPriority")).put("name", c.require("sName", "No name")).put("mobile", c.require("sMobile", "No mobile")));
        return new JSONArray();
    }

    private Object deleteUnitContact(Call c) throws Dispatch.Fail {
        JSONObject contact = c.store.find("unitContact", "contactId", c.param("iContactId"));
        if (contact == null || !contact.optString("unitId").equals(c.profile().optString("unitId"))) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        c.store.table("unitContact").remove(contact);
        return new JSONArray();
    }
}
