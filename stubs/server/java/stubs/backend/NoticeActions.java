// Stand-in for the estate backend, which can't be had here: announcements (tables announcement and
// announcementRead, a READ or DELETE mark per user; the sender's or an estate admin's delete removes
// it for everyone) and events (event, with its eventNotice, eventInquiry, eventInquiryReply,
// eventAttachment and eventParticipant rows). Every answer is built from those rows and what the
// app sent.
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class NoticeActions implements Dispatch.Domain {

    private static final String[] SHARES = {"shareManagement", "shareResidentOwner", "shareResident", "shareRent",
            "shareCommittee", "shareSecurity"};

    @Override
    public void register(Dispatch d) {
        d.on("getAnnouncements3", this::announcements);
        d.on("getAnnouncements2", this::announcementsOld);
        d.on("getAnnouncement3", this::announcement);
        d.on("updtAnnouncementStatus2", this::markAnnouncement);
        d.on("addAnnouncement3", c -> saveAnnouncement(c, new JSONObject()));
        d.on("editAnnouncement3", c -> saveAnnouncement(c, ownAnnouncement(c)));
        d.on("addAnnouncementAttachment", c -> attach(c, "ANNOUNCEMENT", c.require("iAnnouncementId", "Missing iAnnouncementId")));
        d.on("getEventList", this::eventList);
        d.on("getEventDetail", this::eventDetail);
        d.on("addEvent", this::addEvent);
        d.on("deleteEvent", c -> {
            c.store.table("event").remove(event(c));
            return new JSONArray();
        });
        d.on("getEventNotices", this::notices);
        d.on("addEventNotice", this::addNotice);
        d.on("addEventAttachment", c -> attach(c, c.require("sType", "Missing sType"), c.require("iTypeId", "Missing iTypeId")));
        d.on("deleteEventAttachment", this::deleteAttachment);
        d.on("addEventInquiry", this::addInquiry);
        d.on("getEventInquiryReplies", this::replies);
        d.on("addEventInquiryResponse", this::addReply);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    static JSONArray nonEmpty(JSONArray list) throws Dispatch.Fail {
        if (list.length() == 0) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return list;
    }

    private static String today() {
        return now().substring(0, 10);
    }

    /** The share flag of announcements meant for a profile type. */
    private static String shareOf(String type) {
        switch (type) {
            case "RESIDENT": return "shareResident";
            case "RESIDENTOWNER": return "shareResidentOwner";
            case "COMMITTEE": return "shareCommittee";
            case "OWNER": case "STAFF": return "shareManagement";
            default: return "shareSecurity";
        }
    }

    private static String mark(Call c, JSONObject announcement) throws Dispatch.Fail {
        for (JSONObject mark : c.store.where("announcementRead", "announcementId", announcement.optString("announcementId"))) {
            if (mark.optString("userId").equals(c.user().optString("userId"))) {
                return mark.optString("status");
            }
        }
        return "";
    }

    /** The company's announcements for the profile, newest first, that it has not deleted and that are posted. */
    private static JSONArray visibleAnnouncements(Call c) throws Dispatch.Fail, JSONException {
        JSONObject profile = c.profile();
        boolean admin = "shareManagement".equals(shareOf(profile.optString("type")));
        List<JSONObject> rows = c.store.where("announcement", "companyId", profile.optString("companyId"));
        JSONArray out = new JSONArray();
        for (int i = rows.size() - 1; i >= 0; i--) {
            JSONObject a = rows.get(i);
            boolean posted = !"N".equals(a.optString("postNow")) || a.optString("postTime").compareTo(now()) <= 0;
            boolean own = a.optString("senderId").equals(profile.optString("userId"));
            if ("A".equals(a.optString("status")) && !"DELETE".equals(mark(c, a))
                    && (own || admin || (posted && "Y".equals(a.optString(shareOf(profile.optString("type"))))))) {
                out.put(a);
            }
        }
        return out;
    }

    private static JSONObject withSender(Call c, JSONObject a) throws Dispatch.Fail, JSONException {
        JSONObject sender = c.store.find("user", "userId", a.optString("senderId"));
        JSONObject out = new JSONObject().put("announcementId", a.optString("announcementId"))
                .put("senderId", a.optString("senderId"))
                .put("senderName", sender == null ? "" : sender.optString("userName"))
                .put("senderGender", sender == null ? "" : sender.optString("userGender"))
                .put("senderPhoto", sender == null ? "" : sender.optString("userPhoto"))
                .put("title", a.optString("title")).put("content", a.optString("content"))
                .put("read", "READ".equals(mark(c, a)) ? "Y" : "N").put("status", a.optString("status"))
                .put("postNow", a.optString("postNow")).put("postTime", a.optString("postTime"))
                .put("createdTime", a.optString("createdTime")).put("modifiedTime", a.optString("modifiedTime"));
        for (String share : SHARES) {
            out.put(share, a.optString(share, "N"));
        }
        return out;
    }

    /** A page (iLastId = rows already shown, iLimit) of the announcements for the profile. */
    private Object announcements(Call c) throws Dispatch.Fail, JSONException {
        JSONArray all = visibleAnnouncements(c);
        int from = parse(c.param("iLastId"), 0);
        int limit = parse(c.param("iLimit"), 20);
        JSONArray page = new JSONArray();
        for (int i = from; i < all.length() && i < from + limit; i++) {
            page.put(withSender(c, all.getJSONObject(i)));
        }
        return nonEmpty(page);
    }

    static int parse(String value, int otherwise) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** The older lower-case list of getAnnouncements2. */
    private Object announcementsOld(Call c) throws Dispatch.Fail, JSONException {
        JSONArray page = (JSONArray) announcements(c);
        JSONArray out = new JSONArray();
        for (int i = 0; i < page.length(); i++) {
            JSONObject a = page.getJSONObject(i);
            out.put(new JSONObject().put("id", a.get("announcementId")).put("senderid", a.get("senderId"))
                    .put("sendername", a.get("senderName")).put("title", a.get("title")).put("content", a.get("content"))
                    .put("read", a.get("read")).put("createdtime", a.get("createdTime")).put("modifiedtime", a.get("modifiedTime"))
                    .put("sharemanagement", a.get("shareManagement")).put("shareresident", a.get("shareResident"))
                    .put("sharesecurity", a.get("shareSecurity")).put("gender", a.get("senderGender")).put("userphoto", a.get("senderPhoto")));
        }
        return out;
    }

    private static JSONObject visibleAnnouncement(Call c) throws Dispatch.Fail, JSONException {
        String id = c.require("iAnnouncementId", Dispatch.NO_RECORD);
        JSONArray all = visibleAnnouncements(c);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString("announcementId").equals(id)) {
                return all.getJSONObject(i);
            }
        }
        throw new Dispatch.Fail(Dispatch.NO_RECORD);
    }

    /** One announcement with its recipients (RESIDENT: blocks/streets and their levels) and ATTACHMENT. */
    private Object announcement(Call c) throws Dispatch.Fail, JSONException {
        JSONObject a = visibleAnnouncement(c);
        JSONObject out = withSender(c, a);
        JSONArray residents = new JSONArray();
        for (String pair : a.optString("streetLevels").split("\\|\\|")) {
            String[] typeId = pair.split(",");
            if (typeId.length < 2) {
                continue;
            }
            JSONObject level = "LEVEL".equalsIgnoreCase(typeId[0]) ? c.store.find("level", "levelId", typeId[1]) : null;
            JSONObject block = c.store.find("blockStreet", "blockStreetId", level == null ? typeId[1] : level.optString("blockStreetId"));
            if (block == null) {
                continue;
            }
            JSONObject row = null;
            for (int i = 0; i < residents.length(); i++) {
                if (residents.getJSONObject(i).optString("id").equals(block.optString("blockStreetId"))) {
                    row = residents.getJSONObject(i);
                }
            }
            if (row == null) {
                row = new JSONObject().put("id", block.optString("blockStreetId")).put("type", block.optString("type"))
                        .put("name", block.optString("name")).put("LEVEL", new JSONArray());
                residents.put(row);
            }
            if (level != null) {
                row.getJSONArray("LEVEL").put(new JSONObject().put("levelId", level.optString("levelId")).put("level", level.optString("level")));
            }
        }
        for (int i = 0; i < residents.length(); i++) {
            if (residents.getJSONObject(i).getJSONArray("LEVEL").length() == 0) {
                residents.getJSONObject(i).put("LEVEL", "null");
            }
        }
        JSONArray files = attachments(c, "ANNOUNCEMENT", a.optString("announcementId"), "attachmentId", "attachmentType", "attachmentName", "attachmentFile");
        out.put("RESIDENT", residents.length() == 0 ? "null" : residents).put("ATTACHMENT", files.length() == 0 ? "null" : files);
        return new JSONArray().put(out);
    }

    /** sStatusType READ or DELETE: the user's mark on the announcement, or the sender's or an estate admin's delete of it. */
    private Object markAnnouncement(Call c) throws Dispatch.Fail, JSONException {
        JSONObject a = visibleAnnouncement(c);
        String status = c.param("sStatusType").toUpperCase(Locale.ROOT);
        if (!"READ".equals(status) && !"DELETE".equals(status)) {
            throw new Dispatch.Fail("Missing sStatusType");
        }
        String userId = c.user().optString("userId");
        if ("DELETE".equals(status) && (userId.equals(a.optString("senderId")) || "shareManagement".equals(shareOf(c.profile().optString("type"))))) {
            c.store.table("announcement").remove(a);
            return new JSONArray();
        }
        for (JSONObject mark : c.store.where("announcementRead", "announcementId", a.optString("announcementId"))) {
            if (mark.optString("userId").equals(userId)) {
                mark.put("status", status);
                return new JSONArray();
            }
        }
        c.store.table("announcementRead").add(new JSONObject().put("userId", userId)
                .put("announcementId", a.optString("announcementId")).put("status", status));
        return new JSONArray();
    }

    private static JSONObject ownAnnouncement(Call c) throws Dispatch.Fail {
        JSONObject a = c.store.find("announcement", "announcementId", c.require("iAnnouncementId", Dispatch.NO_RECORD));
        if (a == null || !a.optString("companyId").equals(c.profile().optString("companyId"))) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return a;
    }

    /** Stores the form of EditAnnouncementFragment; the reply's data is the announcement id. */
    private Object saveAnnouncement(Call c, JSONObject a) throws Dispatch.Fail, JSONException {
        JSONObject profile = c.profile();
        a.put("title", c.require("sTitle", "Missing sTitle")).put("content", c.require("sContent", "Missing sContent"))
                .put("postNow", c.param("sPostNow")).put("postTime", c.param("sPostTime"))
                .put("streetLevels", c.param("sStreetLevels")).put("status", "A").put("modifiedTime", now());
        for (String share : SHARES) {
            a.put(share, "Y".equals(c.param("s" + Character.toUpperCase(share.charAt(0)) + share.substring(1))) ? "Y" : "N");
        }
        if (!a.has("announcementId")) {
            a.put("companyId", profile.optString("companyId")).put("senderId", profile.optString("userId")).put("createdTime", now());
            c.store.insert("announcement", "announcementId", a);
        }
        return a.optString("announcementId");
    }

    private static JSONArray attachments(Call c, String type, String typeId, String... keys) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject file : c.store.where("eventAttachment", "typeId", typeId)) {
            if (type.equals(file.optString("type"))) {
                out.put(new JSONObject().put(keys[0], file.optString("attachmentId")).put(keys[1], file.optString("attachmentType"))
                        .put(keys[2], file.optString("attachmentName")).put(keys[3], c.link("http", file.optString("attachment").substring(1))));
            }
        }
        return out;
    }

    /** Keeps each uploaded file (attachment1, ...) as an attachment of the notice, gallery or announcement. */
    private Object attach(Call c, String type, String typeId) throws Dispatch.Fail, JSONException {
        c.profile();
        if (c.files.isEmpty()) {
            throw new Dispatch.Fail("No file");
        }
        for (Call.Upload upload : c.files.values()) {
            String name = upload.fileName;
            c.store.insert("eventAttachment", "attachmentId", new JSONObject().put("type", type.toUpperCase(Locale.ROOT))
                    .put("typeId", typeId).put("attachmentName", name)
                    .put("attachmentType", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "")
                    .put("attachment", "/uploads/event/" + name));
        }
        return new JSONArray();
    }

    private Object deleteAttachment(Call c) throws Dispatch.Fail {
        JSONObject file = c.store.find("eventAttachment", "attachmentId", c.require("iAttachmentId", Dispatch.NO_RECORD));
        if (file == null) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        c.store.table("eventAttachment").remove(file);
        return new JSONArray();
    }

    // ---- events ----

    private static JSONObject event(Call c) throws Dispatch.Fail {
        JSONObject event = c.store.find("event", "eventId", c.require("iEventId", Dispatch.NO_RECORD));
        if (event == null || !event.optString("companyId").equals(c.profile().optString("companyId"))) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return event;
    }

    /** A cancelled, ended (I) or active event. */
    private static String status(JSONObject event) {
        return "Y".equals(event.optString("cancelled")) ? "C"
                : (event.optString("eventEndDate") + " " + event.optString("eventEndTime")).compareTo(now().substring(0, 16)) < 0 ? "I" : "A";
    }

    private static boolean participates(Call c, JSONObject event) throws Dispatch.Fail {
        for (JSONObject p : c.store.where("eventParticipant", "eventId", event.optString("eventId"))) {
            if (p.optString("userId").equals(c.user().optString("userId"))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject listed(Call c, JSONObject e) throws Dispatch.Fail, JSONException {
        return new JSONObject().put("eventId", e.optString("eventId")).put("eventName", e.optString("eventName"))
                .put("eventType", e.optString("eventType", "ONETIME")).put("eventStatus", status(e))
                .put("eventDate", e.optString("eventStartDate")).put("eventPhoto", e.optString("eventPhoto"))
                .put("participant", String.valueOf(c.store.where("eventParticipant", "eventId", e.optString("eventId")).size()))
                .put("participate", participates(c, e) ? "Y" : "N").put("requiredReg", e.optString("requiredReg", "N"))
                .put("regEndDate", e.optString("regEnd")).put("modifiedtime", e.optString("modifiedtime"));
    }

    /** [{Current, Upcoming, History}]: this month's events, later ones and ended ones, each a list or "null". */
    private Object eventList(Call c) throws Dispatch.Fail, JSONException {
        String keyword = c.param("sKeyword").toLowerCase(Locale.ROOT);
        String from = c.param("sSearchFrom");
        String to = c.param("sSearchTo");
        String month = today().substring(0, 7);
        JSONArray current = new JSONArray(), upcoming = new JSONArray(), history = new JSONArray();
        for (JSONObject e : c.store.where("event", "companyId", c.profile().optString("companyId"))) {
            String start = e.optString("eventStartDate");
            if (!e.optString("eventName").toLowerCase(Locale.ROOT).contains(keyword)
                    || (!from.isEmpty() && e.optString("eventEndDate").compareTo(from) < 0)
                    || (!to.isEmpty() && start.compareTo(to) > 0)) {
                continue;
            }
            JSONObject row = listed(c, e);
            (!"A".equals(status(e)) ? history : start.compareTo(month) < 0 || start.startsWith(month) ? current : upcoming).put(row);
        }
        if (current.length() + upcoming.length() + history.length() == 0) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return new JSONArray().put(new JSONObject().put("Current", current.length() == 0 ? "null" : current)
                .put("Upcoming", upcoming.length() == 0 ? "null" : upcoming).put("History", history.length() == 0 ? "null" : history));
    }

    /** [{Detail:[...], Participant:[...], Gallery:[...], Inquiry:[...]}]. */
    private Object eventDetail(Call c) throws Dispatch.Fail, JSONException {
        JSONObject e = event(c);
        JSONObject detail = new JSONObject(e, new String[] {"eventId", "eventName", "eventDesc"})
                .put("eventType", e.optString("eventType", "ONETIME")).put("requiredReg", e.optString("requiredReg", "N"))
                .put("eventStatus", status(e));
        // The event screens read dates as 28-Dec-2026 and times as 06:00 PM.
        for (String key : new String[] {"eventStartDate", "eventEndDate", "regStart", "regEnd", "eventStartTime", "eventEndTime"}) {
            detail.put(key, Store.reformat(e.optString(key), key.endsWith("Time") ? "HH:mm" : "yyyy-MM-dd", key.endsWith("Time") ? "hh:mm a" : "dd-MMM-yyyy"));
        }
        JSONArray participants = new JSONArray();
        for (JSONObject p : c.store.where("eventParticipant", "eventId", e.optString("eventId"))) {
            participants.put(person(c, p.optString("userId"), new JSONObject()));
        }
        JSONArray inquiries = new JSONArray();
        for (JSONObject q : c.store.where("eventInquiry", "eventId", e.optString("eventId"))) {
            inquiries.put(person(c, q.optString("userId"), new JSONObject().put("inquiryId", q.optInt("inquiryId"))
                    .put("message", q.optString("message")).put("createdtime", q.optString("createdtime"))));
        }
        return new JSONArray().put(new JSONObject().put("Detail", new JSONArray().put(detail)).put("Participant", participants)
                .put("Gallery", attachments(c, "GALLERY", e.optString("eventId"), "attachmentid", "attachmenttype", "attachmentname", "attachment"))
                .put("Inquiry", inquiries));
    }

    /** Adds name, gender, photo, mobile, email and unit of a user to the row. */
    private static JSONObject person(Call c, String userId, JSONObject row) throws JSONException {
        JSONObject user = c.store.find("user", "userId", userId);
        JSONObject profile = c.store.find("profile", "userId", userId);
        JSONObject unit = profile == null ? null : c.store.find("unit", "unitId", profile.optString("unitId"));
        return row.put("name", user == null ? "" : user.optString("userName")).put("gender", user == null ? "" : user.optString("userGender"))
                .put("photo", user == null ? "" : user.optString("userPhoto")).put("mobile", user == null ? "" : user.optString("mobile"))
                .put("email", user == null ? "" : user.optString("email")).put("unit", unit == null ? "" : unit.optString("unit"));
    }

    private Object addEvent(Call c) throws Dispatch.Fail, JSONException {
        JSONObject profile = c.profile();
        if (!"shareManagement".equals(shareOf(profile.optString("type"))) && !"COMMITTEE".equals(profile.optString("type"))) {
            throw new Dispatch.Fail(Dispatch.NOT_BELONGS, "admin only");
        }
        JSONObject e = c.store.insert("event", "eventId", new JSONObject().put("companyId", profile.optString("companyId"))
                .put("eventName", c.require("sEventName", "Missing sEventName")).put("eventDesc", c.param("sEventDesc"))
                .put("eventType", "ONETIME").put("eventStartDate", c.require("sStartDate", "Missing sStartDate"))
                .put("eventStartTime", c.param("sStartTime")).put("eventEndDate", c.require("sEndDate", "Missing sEndDate"))
                .put("eventEndTime", c.param("sEndTime")).put("requiredReg", "Y".equals(c.param("sRequiredReg")) ? "Y" : "N")
                .put("regStart", today()).put("regEnd", c.param("sStartDate")).put("eventPhoto", "").put("modifiedtime", now()));
        return new JSONArray().put(new JSONObject().put("eventId", e.optString("eventId")));
    }

    private Object notices(Call c) throws Dispatch.Fail, JSONException {
        JSONObject e = event(c);
        JSONArray out = new JSONArray();
        for (JSONObject n : c.store.where("eventNotice", "eventId", e.optString("eventId"))) {
            JSONArray files = attachments(c, "NOTICE", n.optString("noticeId"), "attachmentid", "attachmenttype", "attachmentname", "attachment");
            out.put(person(c, n.optString("userId"), new JSONObject().put("noticeId", n.optString("noticeId"))
                    .put("message", n.optString("message")).put("createdtime", n.optString("createdtime"))
                    .put("attachment", files.length() == 0 ? "" : files.toString())));
        }
        return nonEmpty(out);
    }

    /** sParticipant: whom the notice is for, as the app sends it; the reply gives the noticeId for its attachments. */
    private Object addNotice(Call c) throws Dispatch.Fail, JSONException {
        JSONObject e = event(c);
        JSONObject n = c.store.insert("eventNotice", "noticeId", new JSONObject().put("eventId", e.optString("eventId"))
                .put("userId", c.user().optString("userId")).put("message", c.require("sMessage", "Missing sMessage"))
                .put("participant", c.param("sParticipant")).put("createdtime", now()));
        return new JSONArray().put(new JSONObject().put("noticeId", n.optString("noticeId")));
    }

    private Object addInquiry(Call c) throws Dispatch.Fail, JSONException {
        JSONObject e = event(c);
        if (!"A".equals(status(e))) {
            throw new Dispatch.Fail("EVENT_" + ("C".equals(status(e)) ? "CANCELLED" : "EXPIRED"));
        }
        c.store.insert("eventInquiry", "inquiryId", new JSONObject().put("eventId", e.optString("eventId"))
                .put("userId", c.user().optString("userId")).put("message", c.require("sMessage", "Missing sMessage"))
                .put("createdtime", now()));
        return new JSONArray();
    }

    private static JSONObject inquiry(Call c) throws Dispatch.Fail {
        JSONObject q = c.store.find("eventInquiry", "inquiryId", c.require("iInquiryId", Dispatch.NO_RECORD));
        if (q == null) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        c.profile();
        return q;
    }

    private Object replies(Call c) throws Dispatch.Fail, JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject r : c.store.where("eventInquiryReply", "inquiryId", inquiry(c).optString("inquiryId"))) {
            out.put(person(c, r.optString("userId"), new JSONObject().put("message", r.optString("message"))
                    .put("createdtime", r.optString("createdtime"))));
        }
        return nonEmpty(out);
    }

    private Object addReply(Call c) throws Dispatch.Fail, JSONException {
        c.store.insert("eventInquiryReply", "replyId", new JSONObject().put("inquiryId", inquiry(c).optString("inquiryId"))
                .put("userId", c.user().optString("userId")).put("message", c.require("sMessage", "Missing sMessage"))
                .put("createdtime", now()));
        return new JSONArray();
    }
}
