// Stand-in for the estate backend, which can't be had here: the defect-report actions (tickets of a
// unit with their items, photos, progress log, inquiries and replies, joint inspections, admin
// remarks, closing signature and rating), the admin's pre-VP inspection reports and the handover
// checklist with its form and print pages, each answered from the store (seed tables defectType,
// defectTicket, preVpLocation, preVpReport, handoverUnit, handoverItem) and what the app sent before.
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class DefectActions implements Dispatch.Domain {

    private static final String NULL = "null";

    @Override
    public void register(Dispatch d) {
        d.on("getDefectReports", this::reports);
        d.on("getDefectReportDetail", this::reportDetail);
        d.on("addDefectTicket", this::addTicket);
        d.on("getDefectType", c -> c.session() == null ? null : nonEmpty(rows(c.store.table("defectType"))));
        d.on("addDefectCase", this::addCase);
        d.on("editDefectCase", this::editCase);
        d.on("deleteDefectCase", c -> remove(c, "defectCase", "id", c.require("iCaseId", "INVALID_CASE")));
        d.on("uploadAttachment", this::upload);
        d.on("addAttachment", this::upload);
        d.on("deleteDefectAttachment", c -> remove(c, "attachment", "attachmentId", c.require("iAttachmentId", "INVALID_ATTACHMENT")));
        d.on("deletePreVpAttachment", c -> remove(c, "attachment", "attachmentId", c.require("iAttachmentId", "INVALID_ATTACHMENT")));
        d.on("deleteAttachment", this::deleteAttachments);
        d.on("editAttachmentRemark", this::editAttachmentRemarks);
        d.on("setDefectCompleted", c -> setStatus(c, "N", "Ticket submitted"));
        d.on("updtDefectTicketStatus", c -> setStatus(c, c.require("sStatus", "INVALID_STATUS"), "Status updated"));
        d.on("getDefectProgress", c -> nonEmpty(rows(c.store.where("defectLog", "ticketId", ticket(c).optString("ticketId")))));
        d.on("addDefectEnquiry", c -> log(c, "ENQUIRY", c.require("sMessage", "EMPTY_MESSAGE")));
        d.on("getEnquiryReply", c -> ticket(c) == null ? null : nonEmpty(rows(c.store.where("defectReply", "enquiryId", c.param("iEnquiryId")))));
        d.on("addDefectEnquiryReply", this::addReply);
        d.on("addDefectInspection", this::addInspection);
        d.on("updtDefectInspectionBatch", this::updateInspection);
        d.on("getDefectInspectionHistory", this::inspectionHistory);
        d.on("getLinkedDefect", this::linked);
        d.on("addDefectRemark", c -> new JSONArray().put(byUser(c, "defectRemark", "id").put("ticketId", ticket(c).optString("ticketId"))
                .put("remark", c.require("sRemark", "EMPTY_REMARK"))));
        d.on("getDefectRemarks", c -> nonEmpty(rows(c.store.where("defectRemark", "ticketId", ticket(c).optString("ticketId")))));
        d.on("addDefectSignature", this::addSignature);
        d.on("getDefectCloseRemark", c -> nonEmpty(rows(c.store.where("defectCloseRemark", "ticketId", ticket(c).optString("ticketId")))));
        d.on("addDefectSignatureAdmin", this::adminClose);
        d.on("reOpenUnsolvedCase", this::reopenCases);
        d.on("addDefectRating", this::rate);
        d.on("getPreVpReports", this::preVpReports);
        d.on("getPreVpReportDetail", c -> preVpDetail(c.store, preVp(c)));
        d.on("initPreVpReport", this::initPreVp);
        d.on("getPreVpLocation", c -> nonEmpty(rows(c.store.where("preVpLocation", "companyId", c.profile().optString("companyId")))));
        d.on("addPreVpCase", this::addPreVpCase);
        d.on("updtPreVpCase", this::updatePreVpCase);
        d.on("addPreVpRemark", c -> preVpLog(c, preVp(c), byUser(c, "preVpRemark", "remarkId").put("prevpId", preVp(c).optString("prevpId"))
                .put("type", c.param("sType")).put("remark", c.require("sRemark", "EMPTY_REMARK")), "PREVP_ADMIN_REMARK", ""));
        d.on("getPreVpRemarks", this::preVpRemarks);
        d.on("getPreVpHistoryLogs", this::preVpLogs);
        d.on("recommendPreVpReport", this::recommend);
        d.on("reopenPreVpReport", c -> preVpStatus(c, "P", "PREVP_TICKET_REOPEN"));
        d.on("setPreVpCompleted", c -> preVpStatus(c, "C", null));
        d.on("getHandoverBlocks", this::handoverBlocks);
        d.on("getHandoverUnits", this::handoverUnits);
        // the form and print pages the units link to (StandInServer.raw)
        d.on("/handover/form.php", this::handoverForm);
        d.on("/handover/print.php", c -> checklistPage(c, handoverUnit(c), false));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    private static JSONArray rows(List<JSONObject> rows) {
        JSONArray list = new JSONArray();
        for (JSONObject row : rows) {
            list.put(row);
        }
        return list;
    }

    private static JSONArray nonEmpty(JSONArray list) throws Dispatch.Fail {
        if (list.length() == 0) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return list;
    }

    /** A new row of the table stamped with the session user's name and the time. */
    private static JSONObject byUser(Call c, String table, String idField) throws Dispatch.Fail, JSONException {
        JSONObject user = c.user();
        return c.store.insert(table, idField, new JSONObject().put("name", user.optString("userName"))
                .put("userName", user.optString("userName")).put("gender", user.optString("userGender"))
                .put("photo", user.optString("userPhoto")).put("createdTime", now()));
    }

    /** The ticket iTicketId of the session's company. */
    private static JSONObject ticket(Call c) throws Dispatch.Fail {
        String companyId = c.profile().optString("companyId");
        JSONObject ticket = c.store.find("defectTicket", "ticketId", c.param("iTicketId"));
        if (ticket == null || !ticket.optString("companyId").equals(companyId)) {
            throw new Dispatch.Fail("INVALID_TICKET");
        }
        return ticket;
    }

    private static String remove(Call c, String table, String idField, String id) throws Dispatch.Fail {
        c.session();
        if (!c.store.table(table).removeAll(c.store.where(table, idField, id))) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return "";
    }

    private static JSONArray attachments(Store store, String type, String typeId) {
        JSONArray list = new JSONArray();
        for (JSONObject a : store.where("attachment", "typeId", typeId)) {
            if (a.optString("sType").matches(type)) {
                list.put(a);
            }
        }
        return list;
    }

    /** The ticket's list row: the tickets of the user's units, or all of the company for staff. */
    private Object reports(Call c) throws Dispatch.Fail, JSONException {
        JSONObject profile = c.profile();
        boolean staff = !profile.optString("type").startsWith("RESIDENT");
        JSONArray list = new JSONArray();
        for (JSONObject t : c.store.where("defectTicket", "companyId", profile.optString("companyId"))) {
            boolean mine = t.optString("userId").equals(profile.optString("userId")) || t.optString("unitId").equals(profile.optString("unitId"));
            if ((staff || mine) && matches(c, t)) {
                list.put(new JSONObject(t, new String[] {"ticketId", "ticketNo", "status", "createdTime", "modifiedTime",
                        "closeTime", "dueDate", "dayTaken", "unit", "name"}).put("RATING", t.has("RATING") ? t.get("RATING") : NULL));
            }
        }
        return nonEmpty(list);
    }

    /** The filter screen's status names and the ticket status codes they stand for. */
    private static final Map<String, String> FILTER_STATUS = Map.of("PENDING", "P", "NEW", "N", "IN_PROGRESS", "IP",
            "PENDING_SIGNATURE", "PS", "NON_DEFECT", "R", "CLOSED", "TC");

    /** The filter screen's choices: status, keyword (ticket no, unit or name), created between the dates. */
    private static boolean matches(Call c, JSONObject t) {
        String status = FILTER_STATUS.getOrDefault(c.param("sStatus"), c.param("sStatus")), keyword = c.param("sKeyword").toLowerCase(Locale.ENGLISH);
        String created = t.optString("createdTime");
        return (status.isEmpty() || status.equalsIgnoreCase(t.optString("status")))
                && (keyword.isEmpty() || (t.optString("ticketNo") + " " + t.optString("unit") + " " + t.optString("name")).toLowerCase(Locale.ENGLISH).contains(keyword))
                && (c.param("sStartDate").isEmpty() || created.compareTo(c.param("sStartDate")) >= 0)
                && (c.param("sEndDate").isEmpty() || created.substring(0, Math.min(10, created.length())).compareTo(c.param("sEndDate")) <= 0);
    }

    private Object reportDetail(Call c) throws Dispatch.Fail, JSONException {
        JSONObject t = ticket(c);
        JSONArray cases = new JSONArray();
        for (JSONObject k : c.store.where("defectCase", "ticketId", t.optString("ticketId"))) {
            cases.put(new JSONObject(k.toString()).put("ATTACHMENT", attachments(c.store, "DEFECT_CASE", k.optString("id")))
                    .put("ATTACHMENT_RECTIFIED", attachments(c.store, "DEFECT_CASE_RECTIFY", k.optString("id"))));
        }
        List<JSONObject> inspections = c.store.where("defectInspection", "ticketId", t.optString("ticketId"));
        JSONObject signature = c.store.find("defectSignature", "ticketId", t.optString("ticketId"));
        return new JSONObject(t.toString()).put("CASE", cases.length() == 0 ? NULL : cases)
                .put("JOINT_INSPECTION", new JSONObject().put("hadScheduled", inspections.isEmpty() ? "N" : "Y")
                        .put("DETAIL", inspections.isEmpty() ? NULL : inspections.get(inspections.size() - 1)))
                .put("SIGNATURE", signature == null ? NULL : signature).toString();
    }

    private Object addTicket(Call c) throws Dispatch.Fail, JSONException {
        JSONObject profile = c.profile();
        JSONObject unit = c.store.find("unit", "unitId", c.require("iPropertyId", "INVALID_UNIT"));
        if (unit == null) {
            throw new Dispatch.Fail("INVALID_UNIT");
        }
        JSONObject t = c.store.insert("defectTicket", "ticketId", new JSONObject().put("companyId", profile.optString("companyId"))
                .put("userId", profile.optString("userId")).put("unitId", unit.optString("unitId")).put("unit", unit.optString("unit"))
                .put("lotNo", unit.optString("lotNo")).put("residentId", c.param("iResidentId")).put("name", c.param("sName"))
                .put("relationship", c.param("sOwnerRelationship")).put("ownerType", c.param("sOwnerType"))
                .put("reportLocation", c.param("sReportLocation")).put("locationRemark", c.param("sLocationRemark"))
                .put("status", "D").put("createdTime", now()).put("modifiedTime", now()).put("closeTime", "").put("dueDate", "")
                .put("dayTaken", "0").put("isKeyReceived", "N").put("requireJointInspection", "N").put("allowOwnerClose", "Y")
                .put("hadLinkedDefect", "N").put("reopened", "N").put("allowAdminForceClose", "N").put("attempt", "0"));
        t.put("ticketNo", String.format(Locale.ENGLISH, "DR%05d", t.getLong("ticketId")));
        return new JSONObject().put("ticketId", t.getString("ticketId")).toString();
    }

    /** Type and item names from the seed's defect types. */
    private static JSONObject describe(Call c, JSONObject row) throws Dispatch.Fail, JSONException {
        JSONObject type = c.store.find("defectType", "id", c.require("iTypeId", "INVALID_TYPE"));
        if (type == null) {
            throw new Dispatch.Fail("INVALID_TYPE");
        }
        JSONArray items = type.getJSONArray("ITEM");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optString("id").equals(c.param("iItemId"))) {
                return row.put("typeId", type.optString("id")).put("type", type.optString("type")).put("itemId", c.param("iItemId"))
                        .put("item", items.getJSONObject(i).optString("item")).put("remark", c.param("sRemark")).put("location", c.param("sLocation"));
            }
        }
        throw new Dispatch.Fail("INVALID_ITEM");
    }

    private Object addCase(Call c) throws Dispatch.Fail, JSONException {
        JSONObject t = ticket(c);
        JSONObject k = describe(c, new JSONObject().put("ticketId", t.optString("ticketId")).put("status", "N").put("rejectRemark", ""));
        c.store.insert("defectCase", "id", k);
        k.put("code", String.valueOf(c.store.where("defectCase", "ticketId", t.optString("ticketId")).size()));
        return new JSONObject().put("caseId", k.getString("id")).toString();
    }

    private Object editCase(Call c) throws Dispatch.Fail, JSONException {
        ticket(c);
        JSONObject k = c.store.find("defectCase", "id", c.require("iCaseId", "INVALID_CASE"));
        if (k == null) {
            throw new Dispatch.Fail("INVALID_CASE");
        }
        describe(c, k);
        return new JSONArray();
    }

    /** The multipart upload of core/attachment.php and of addAttachment: one file kept with its type and owner. */
    private Object upload(Call c) throws Dispatch.Fail, JSONException {
        c.session();
        JSONArray links = new JSONArray();
        for (Call.Upload file : c.files.values()) {
            String format = file.fileName.substring(file.fileName.lastIndexOf('.') + 1);
            JSONObject row = c.store.insert("attachment", "attachmentId", new JSONObject().put("sType", c.require("sType", "INVALID_TYPE"))
                    .put("typeId", c.require("iTypeId", "INVALID_TYPE")).put("attachmentName", file.fileName)
                    .put("attachmentLink", "/uploads/" + file.fileName).put("attachmentFormat", format)
                    .put("attachmentType", c.param("sType").startsWith("PJH_PREVP_") ? c.param("sType").substring(10) : format.matches("(?i)mp4|3gp|mov") ? "VIDEO" : "IMAGE").put("attachmentRemark", c.param("Remark")));
            links.put(row.getString("attachmentLink"));
        }
        if (links.length() == 0) {
            throw new Dispatch.Fail("NO_FILE");
        }
        if ("addAttachment".equals(c.action())) {
            return new JSONArray().put(new JSONObject().put("imagePath", links.getString(0)));
        }
        return links.getString(0);
    }

    /** PUT {"Type":..., "AttachmentId":"1,2"}: the listed attachments are removed. */
    private Object deleteAttachments(Call c) throws Dispatch.Fail, JSONException {
        c.session();
        if (!(c.json instanceof JSONObject)) {
            throw new Dispatch.Fail("INVALID_BODY");
        }
        for (String id : ((JSONObject) c.json).optString("AttachmentId").split(",")) {
            remove(c, "attachment", "attachmentId", id.trim());
        }
        return new JSONArray();
    }

    /** PUT {"Type":..., "arrAttachment":[{"AttachmentId","Remark"}]}: each remark is stored. */
    private Object editAttachmentRemarks(Call c) throws Dispatch.Fail, JSONException {
        c.session();
        JSONArray list = c.json instanceof JSONObject ? ((JSONObject) c.json).optJSONArray("arrAttachment") : null;
        if (list == null) {
            throw new Dispatch.Fail("INVALID_BODY");
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject row = c.store.find("attachment", "attachmentId", list.getJSONObject(i).optString("AttachmentId"));
            if (row == null) {
                throw new Dispatch.Fail(Dispatch.NO_RECORD);
            }
            row.put("attachmentRemark", list.getJSONObject(i).optString("Remark"));
        }
        return new JSONArray();
    }

    /** A log line of the ticket's progress (type LOG) or an owner's inquiry (type ENQUIRY). */
    private static Object log(Call c, String type, String message) throws Dispatch.Fail, JSONException {
        JSONObject t = ticket(c);
        byUser(c, "defectLog", "id").put("ticketId", t.optString("ticketId")).put("type", type)
                .put("status", t.optString("status")).put("message", message).put("totalReply", "0");
        return new JSONArray();
    }

    private static Object setStatus(Call c, String status, String message) throws Dispatch.Fail, JSONException {
        JSONObject t = ticket(c);
        if ("N".equals(status) && c.store.where("defectCase", "ticketId", t.optString("ticketId")).isEmpty()) {
            throw new Dispatch.Fail("NO_DEFECT_ITEM");
        }
        t.put("status", status).put("modifiedTime", now());
        if ("TC".equals(status)) {
            t.put("closeTime", now());
        }
        return log(c, "LOG", message);
    }

    private Object addReply(Call c) throws Dispatch.Fail, JSONException {
        ticket(c);
        JSONObject enquiry = c.store.find("defectLog", "id", c.require("iEnquiryId", "INVALID_ENQUIRY"));
        if (enquiry == null) {
            throw new Dispatch.Fail("INVALID_ENQUIRY");
        }
        byUser(c, "defectReply", "id").put("enquiryId", enquiry.optString("id")).put("message", c.require("sMessage", "EMPTY_MESSAGE"));
        enquiry.put("totalReply", String.valueOf(c.store.where("defectReply", "enquiryId", enquiry.optString("id")).size()));
        return new JSONArray();
    }

    private Object addInspection(Call c) throws Dispatch.Fail, JSONException {
        JSONObject t = ticket(c);
        JSONArray schedules = new JSONArray();
        for (String n : new String[] {"1", "2"}) {
            if (!c.param("sDate" + n).isEmpty()) {
                schedules.put(new JSONObject().put("id", n).put("date", c.param("sDate" + n) + " " + c.param("sTime" + n)).put("status", "P"));
            }
        }
        if (schedules.length() == 0) {
            throw new Dispatch.Fail("EMPTY_SCHEDULE");
        }
        byUser(c, "defectInspection", "inspectionId").put("ticketId", t.optString("ticketId")).put("suggestedBy", c.param("sType"))
                .put("status", "P").put("remark", c.param("sRemark")).put("SCHEDULE", schedules);
        t.put("requireJointInspection", "Y");
        return new JSONArray();
    }

    /** sType is the answer to a proposed inspection: its first schedule approved (A) or the status given. */
    private Object updateInspection(Call c) throws Dispatch.Fail, JSONException {
        ticket(c);
        JSONObject inspection = c.store.find("defectInspection", "inspectionId", c.require("iInspectionId", "INVALID_INSPECTION"));
        if (inspection == null) {
            throw new Dispatch.Fail("INVALID_INSPECTION");
        }
        String type = c.require("sType", "INVALID_TYPE");
        inspection.put("status", type);
        if ("A".equals(type)) {
            inspection.getJSONArray("SCHEDULE").getJSONObject(0).put("status", "A");
        }
        return new JSONArray();
    }

    /** The history's status words for the inspection status codes. */
    private static final Map<String, String> INSPECTION_STATUS = Map.of("P", "PENDING", "A", "APPROVED", "AB", "ABSENT",
            "US", "UNSATISFIED", "EX", "EXPIRED");

    /** The ticket's inspections with their status in words; a pending one that a later one replaced reads RESCHEDULED. */
    private Object inspectionHistory(Call c) throws Dispatch.Fail, JSONException {
        List<JSONObject> all = c.store.where("defectInspection", "ticketId", ticket(c).optString("ticketId"));
        JSONArray list = new JSONArray();
        for (int i = 0; i < all.size(); i++) {
            String code = all.get(i).optString("status");
            list.put(new JSONObject(all.get(i).toString()).put("status", "P".equals(code) && i < all.size() - 1 ? "RESCHEDULED"
                    : INSPECTION_STATUS.getOrDefault(code, code)));
        }
        return nonEmpty(list);
    }

    private Object linked(Call c) throws Dispatch.Fail, JSONException {
        JSONObject t = ticket(c);
        JSONArray list = new JSONArray();
        for (JSONObject other : c.store.where("defectTicket", "unitId", t.optString("unitId"))) {
            if (!other.optString("ticketId").equals(t.optString("ticketId"))) {
                list.put(new JSONObject(other.toString()).put("RATING", other.has("RATING") ? other.get("RATING") : NULL));
            }
        }
        return nonEmpty(list);
    }

    private Object addSignature(Call c) throws Dispatch.Fail, JSONException {
        JSONObject t = ticket(c);
        c.store.table("defectSignature").add(new JSONObject().put("ticketId", t.optString("ticketId")).put("type", c.param("sType"))
                .put("name", c.param("sName").isEmpty() ? c.user().optString("userName") : c.param("sName")).put("relationship", c.param("sOwnerRelationship"))
                .put("remark", c.param("sRemark")).put("createdTime", now()).put("isForceClose", "N").put("closeTicketCode", c.param("sResidentType")));
        t.put("status", "TC").put("closeTime", now()).put("modifiedTime", now());
        return new JSONArray();
    }

    /** The staff's close: a close remark and signature kept, the ticket closed; arrCaseId names the unselected items, reopened. */
    private Object adminClose(Call c) throws Dispatch.Fail, JSONException {
        JSONObject t = ticket(c);
        String name = c.require("sName", "EMPTY_NAME");
        byUser(c, "defectCloseRemark", "id").put("ticketId", t.optString("ticketId")).put("remark", c.param("sRemark"))
                .put("ATTACHMENT", new JSONArray());
        c.store.table("defectSignature").add(new JSONObject().put("ticketId", t.optString("ticketId")).put("type", "ADMIN")
                .put("name", name).put("relationship", "").put("remark", c.param("sRemark"))
                .put("createdTime", now()).put("isForceClose", "N").put("closeTicketCode", ""));
        t.put("status", "TC").put("closeTime", now()).put("modifiedTime", now());
        if (!c.param("arrCaseId").isEmpty()) {
            reopenCases(c);
        }
        return "";
    }

    /** The listed items are reopened (RO) and so is the ticket (in progress). */
    private Object reopenCases(Call c) throws Dispatch.Fail, JSONException {
        JSONObject t = ticket(c);
        String ids = c.require("arrCaseId", "NO_DEFECT_ITEM");
        for (String id : ids.split(",")) {
            JSONObject k = c.store.find("defectCase", "id", id.trim());
            if (k == null || !k.optString("ticketId").equals(t.optString("ticketId"))) {
                throw new Dispatch.Fail("INVALID_CASE");
            }
            k.put("status", "RO");
        }
        t.put("status", "IP").put("reopened", "Y").put("closeTime", "").put("modifiedTime", now());
        return new JSONObject().put("ticketId", t.optString("ticketId")).toString();
    }

    private Object rate(Call c) throws Dispatch.Fail, JSONException {
        JSONObject t = ticket(c);
        int rating = Integer.parseInt(c.require("iRating", "INVALID_RATING"));
        if (rating < 1 || rating > 5) {
            throw new Dispatch.Fail("INVALID_RATING");
        }
        String remark = "Y".equals(c.param("sEncoded")) ? new String(Base64.getMimeDecoder().decode(c.param("sRemark")), StandardCharsets.UTF_8) : c.param("sRemark");
        t.put("RATING", new JSONObject().put("rating", String.valueOf(rating)).put("remark", remark).put("createdTime", now()));
        return new JSONArray();
    }

    private static JSONObject preVp(Call c) throws Dispatch.Fail {
        String companyId = c.profile().optString("companyId");
        JSONObject report = c.store.find("preVpReport", "prevpId", c.param("iPreVpId"));
        if (report == null || !report.optString("companyId").equals(companyId)) {
            throw new Dispatch.Fail("INVALID_PREVP");
        }
        return report;
    }

    private static JSONArray preVpCases(Store store, String preVpId) throws JSONException {
        JSONArray cases = new JSONArray();
        for (JSONObject k : store.where("preVpCase", "prevpId", preVpId)) {
            cases.put(new JSONObject(k.toString()).put("ATTACHMENT", attachments(store, "PJH_PREVP_REPORT_(BEFORE|AFTER)", k.optString("caseId"))));
        }
        return cases;
    }

    private static Object preVpDetail(Store store, JSONObject report) throws JSONException {
        JSONArray cases = preVpCases(store, report.optString("prevpId"));
        return new JSONObject(report.toString()).put("totalCase", String.valueOf(cases.length())).put("PREVP_CASE", cases).toString();
    }

    /** sType P: reports in progress; else the completed and recommended ones. */
    private Object preVpReports(Call c) throws Dispatch.Fail, JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject r : c.store.where("preVpReport", "companyId", c.profile().optString("companyId"))) {
            if ("PENDING".equals(c.param("sType")) == "P".equals(r.optString("prevpStatus"))) {
                list.put(new JSONObject(r.toString()).put("totalCase", String.valueOf(c.store.where("preVpCase", "prevpId", r.optString("prevpId")).size())));
            }
        }
        return nonEmpty(list);
    }

    /** The open report of the unit, or a new one. */
    private Object initPreVp(Call c) throws Dispatch.Fail, JSONException {
        JSONObject profile = c.profile();
        JSONObject unit = c.store.find("unit", "unitId", c.require("iPropertyId", "INVALID_UNIT"));
        if (unit == null) {
            throw new Dispatch.Fail("INVALID_UNIT");
        }
        for (JSONObject r : c.store.where("preVpReport", "unitId", unit.optString("unitId"))) {
            return new JSONObject().put("prevpId", r.optString("prevpId")).put("isNewReport", "N").put("prevpStatus", r.optString("prevpStatus")).toString();
        }
        String name = c.user().optString("userName");
        JSONObject r = c.store.insert("preVpReport", "prevpId", new JSONObject().put("companyId", profile.optString("companyId"))
                .put("unitId", unit.optString("unitId")).put("unit", unit.optString("unit")).put("prevpStatus", "P")
                .put("recommendVp", "N").put("comment", "").put("createdBy", name).put("updatedBy", name)
                .put("createdTime", now()).put("modifiedTime", now()));
        preVpLog(c, r, r, "PREVP_TICKET_CREATED", "");
        return new JSONObject().put("prevpId", r.optString("prevpId")).put("isNewReport", "Y").put("prevpStatus", "P").toString();
    }

    private static Object preVpLog(Call c, JSONObject report, JSONObject done, String type, String item) throws Dispatch.Fail, JSONException {
        byUser(c, "preVpLog", "logId").put("prevpId", report.optString("prevpId")).put("type", type)
                .put("logby", c.user().optString("userName")).put("location", done.optString("location")).put("item", item);
        report.put("updatedBy", c.user().optString("userName")).put("modifiedTime", now());
        return new JSONArray();
    }

    private Object addPreVpCase(Call c) throws Dispatch.Fail, JSONException {
        JSONObject report = preVp(c);
        JSONObject location = c.store.find("preVpLocation", "locationId", c.require("iLocationId", "INVALID_LOCATION"));
        if (location == null) {
            throw new Dispatch.Fail("INVALID_LOCATION");
        }
        String id = report.optString("prevpId");
        JSONObject k = c.store.insert("preVpCase", "caseId", new JSONObject().put("prevpId", id).put("locationId", location.optString("locationId"))
                .put("location", location.optString("location")).put("priority", c.param("sPriority")).put("status", c.param("sStatus"))
                .put("description", c.param("sDescription")).put("remark", c.param("sRemark"))
                .put("sequence", String.valueOf(c.store.where("preVpCase", "prevpId", id).size() + 1)).put("createdTime", now()).put("modifiedTime", now()));
        preVpLog(c, report, k, "PREVP_ITEM_ADDED", k.optString("sequence"));
        return new JSONObject().put("caseId", k.getString("caseId")).toString();
    }

    /** sType RECTIFICATION_REMARK: the case's rectification remark (its photo follows as an upload). */
    private Object updatePreVpCase(Call c) throws Dispatch.Fail, JSONException {
        JSONObject k = c.store.find("preVpCase", "caseId", c.require("iCaseId", "INVALID_CASE"));
        if (k == null || !"RECTIFICATION_REMARK".equals(c.param("sType"))) {
            throw new Dispatch.Fail(k == null ? "INVALID_CASE" : "INVALID_TYPE");
        }
        k.put("remark", c.param("sRemark")).put("modifiedTime", now());
        preVpLog(c, c.store.find("preVpReport", "prevpId", k.optString("prevpId")), k, "PREVP_ITEM_REMARK_UPDATED", k.optString("sequence"));
        return "";
    }

    private Object preVpRemarks(Call c) throws Dispatch.Fail, JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject r : c.store.where("preVpRemark", "prevpId", preVp(c).optString("prevpId"))) {
            if (r.optString("type").equals(c.param("sType"))) {
                list.put(new JSONObject(r.toString()).put("ATTACHMENT", attachments(c.store, "PREVP_REMARK", r.optString("remarkId"))));
            }
        }
        return nonEmpty(list);
    }

    /** The report's progress log from row iLastId (an offset), at most iLimit rows (all when not sent). */
    private Object preVpLogs(Call c) throws Dispatch.Fail {
        List<JSONObject> rows = c.store.where("preVpLog", "prevpId", preVp(c).optString("prevpId"));
        int from = Math.max(0, NoticeActions.parse(c.param("iLastId"), 0));
        int limit = NoticeActions.parse(c.param("iLimit"), rows.size());
        JSONArray out = new JSONArray();
        for (int i = from; i < rows.size() && i < from + limit; i++) {
            out.put(rows.get(i));
        }
        return nonEmpty(out);
    }

    private Object recommend(Call c) throws Dispatch.Fail, JSONException {
        JSONObject report = preVp(c);
        report.put("recommendVp", c.require("sRecommendVp", "INVALID_RECOMMENDATION")).put("comment", c.param("sComment")).put("prevpStatus", "R");
        preVpLog(c, report, report, "Y".equals(report.optString("recommendVp")) ? "PREVP_RECOMEND_YES_VP" : "PREVP_RECOMEND_NO_VP", "");
        return preVpDetail(c.store, report);
    }

    private static Object preVpStatus(Call c, String status, String type) throws Dispatch.Fail, JSONException {
        JSONObject report = preVp(c);
        if ("C".equals(status) && c.store.where("preVpCase", "prevpId", report.optString("prevpId")).isEmpty()) {
            throw new Dispatch.Fail("NO_DEFECT_ITEM");
        }
        report.put("prevpStatus", status).put("comment", c.param("sComment"));
        return type == null ? "" : preVpLog(c, report, report, type, "");
    }

    /** The company's blocks with their unit counts from the handover units. */
    private Object handoverBlocks(Call c) throws Dispatch.Fail, JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject block : c.store.where("blockStreet", "companyId", c.profile().optString("companyId"))) {
            List<JSONObject> units = c.store.where("handoverUnit", "blockId", block.optString("blockStreetId"));
            int handedOver = 0;
            for (JSONObject unit : units) {
                handedOver += "Y".equals(unit.optString("isHandover")) ? 1 : 0;
            }
            list.put(new JSONObject().put("blockId", Integer.parseInt(block.optString("blockStreetId"))).put("blockName", block.optString("name"))
                    .put("totalUnit", units.size()).put("totalUnitHandover", handedOver));
        }
        return nonEmpty(list);
    }

    /** The block's handover units, their links answered absolute (the print link as https, the only kind the app downloads). */
    private Object handoverUnits(Call c) throws Dispatch.Fail, JSONException {
        c.session();
        JSONArray list = new JSONArray();
        for (JSONObject unit : c.store.where("handoverUnit", "blockId", c.require("iBlockId", "INVALID_BLOCK"))) {
            JSONObject out = new JSONObject(unit.toString());
            for (String[] link : new String[][] {{"formLink", "http"}, {"formLinkPrint", "https"}}) {
                if (unit.optString(link[0]).startsWith("/")) {
                    out.put(link[0], c.link(link[1], unit.optString(link[0]).substring(1)));
                }
            }
            list.put(out);
        }
        return nonEmpty(list);
    }

    private static JSONObject handoverUnit(Call c) throws Dispatch.Fail {
        JSONObject unit = c.store.find("handoverUnit", "unitId", c.param("unitId"));
        if (unit == null) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return unit;
    }

    /** The unit's checklist form (every item to tick); its submit hands the unit over, and the answer's script tells the app. */
    private Object handoverForm(Call c) throws Dispatch.Fail, JSONException {
        JSONObject unit = handoverUnit(c);
        if (!"POST".equals(c.method)) {
            return checklistPage(c, unit, true);
        }
        unit.put("isHandover", "Y").put("handoverTime", now()).put("formLinkPrint", "/handover/print.php?unitId=" + unit.optString("unitId"));
        return "<html><body><p>" + unit.optString("unitNo") + " handed over " + unit.optString("handoverTime")
                + "</p><script>AndroidFunction.showToast('{\"sResult\":\"success\"}');</script></body></html>";
    }

    /** A plain page of the unit's checklist: its form's items, ticked once the unit is handed over, or as a form to tick. */
    private static String checklistPage(Call c, JSONObject unit, boolean form) {
        boolean done = "Y".equals(unit.optString("isHandover"));
        StringBuilder page = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body><h3>")
                .append(unit.optString("formName")).append("</h3><p>Unit ").append(unit.optString("unitNo")).append(" ")
                .append(unit.optString("name")).append("</p>").append(done ? "<p>Handed over " + unit.optString("handoverTime") + "</p>" : "")
                .append(form ? "<form method=\"post\">" : "");
        for (JSONObject item : c.store.where("handoverItem", "formId", unit.optString("formId"))) {
            page.append("<p>").append(form ? "<label><input type=\"checkbox\" name=\"item" + item.optString("itemId") + "\" required> "
                    : done ? "[x] " : "[ ] ").append(item.optString("item")).append(form ? "</label>" : "").append("</p>");
        }
        return page.append(form ? "<button type=\"submit\">Submit</button> <button type=\"button\" "
                + "onclick=\"AndroidFunction.showToast('{&quot;sResult&quot;:&quot;cancel&quot;}')\">Cancel</button></form>" : "")
                .append("</body></html>").toString();
    }
}
