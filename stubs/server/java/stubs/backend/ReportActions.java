// Stand-in for the estate backend, which can't be had here: the feedback/incident report actions
// (reports with attachments, admin remarks, progress updates and their comments, status), the
// satisfaction survey, the estate's important contacts and e-documents (the files served under
// /uploads/documents/), its committee members and assistance numbers, each answered from the store
// (tables incident, report, reportAttachment, reportRemark, reportComment, survey, contactFolder,
// importantContact, documentFolder, importantDocument, committeeMember, assistance) and the request.
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class ReportActions implements Dispatch.Domain {

    private static final String NULL = "null";
    /** The profile types that manage the estate's reports. */
    private static final List<String> ADMINS = Arrays.asList("OWNER", "COMMITTEE", "STAFF");
    private static final String RESOLVED = "RS";

    @Override
    public void register(Dispatch d) {
        d.on("getIncidents2", c -> rows(ofCompany(c, "incident"), "id:incidentId", "name", "priority"));
        d.on("getMyUnitNo", this::myUnit);
        d.on("addReport3", this::addReport);
        d.on("addReportAttachment", this::addAttachment);
        d.on("getReportsByCategory", this::byCategory);
        d.on("getReports2", this::reports);
        d.on("getFeedbackReport", this::detail);
        d.on("updtReportStatus2", this::status);
        d.on("addReportRemark", c -> addRemark(c, "REMARK"));
        d.on("addReportProgress", c -> addRemark(c, "PROGRESS"));
        d.on("getReportComments2", this::comments);
        d.on("addProgressComment", this::addComment);
        d.on("getPJHUserSurvey", this::survey);
        d.on("addPJHSurvey1", c -> answer(c, "1"));
        d.on("addPJHSurvey2", c -> answer(c, "2"));
        d.on("addPJHSurvey3", c -> answer(c, "3"));
        d.on("getAssistanceNumbers", c -> rows(ofCompany(c, "assistance"), "GuardHouseTel1", "GuardHouseTel2"));
        d.on("getCompanyImportantContacts2", c -> folders(c, "contactFolder", "importantContact", "CONTACT",
                "contactId", "contactName", "contactDesc", "contactTel", "contactEmail", "contactPhoto"));
        d.on("getCompanyImportantDocuments2", this::documents);
        d.on("getCommitteeMember2", this::committee);
    }

    private static List<JSONObject> ofCompany(Call c, String table) throws Dispatch.Fail {
        return c.store.where(table, "companyId", c.profile().optString("companyId"));
    }

    /** The rows' fields ("out:in" renames one), or NO_RECORD. */
    private static JSONArray rows(List<JSONObject> table, String... fields) throws Dispatch.Fail, JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject row : table) {
            JSONObject o = new JSONObject();
            for (String field : fields) {
                String[] names = field.split(":");
                o.put(names[0], row.optString(names[names.length - 1]));
            }
            out.put(o);
        }
        if (out.length() == 0) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return out;
    }

    private static Object listOrNull(JSONArray list) {
        return list.length() == 0 ? NULL : list;
    }

    private static String unitOf(Call c) throws Dispatch.Fail {
        JSONObject unit = c.store.find("unit", "unitId", c.profile().optString("unitId"));
        return unit == null ? "" : unit.optString("unit");
    }

    private Object myUnit(Call c) throws Dispatch.Fail, JSONException {
        String unit = unitOf(c);
        if (unit.isEmpty()) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return new JSONArray().put(new JSONObject().put("unit", unit));
    }

    /** The report iReportId of the session's estate that the user may see, else NO_RECORD. */
    private static JSONObject report(Call c, String id) throws Dispatch.Fail {
        JSONObject report = c.store.find("report", "reportId", id);
        JSONObject profile = c.profile();
        if (report == null || !report.optString("companyId").equals(profile.optString("companyId"))
                || !(ADMINS.contains(profile.optString("type")) || report.optString("userId").equals(profile.optString("userId"))
                     || "Y".equals(report.optString("sharePublic")))) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return report;
    }

    /** [{reportid}]: a new report (status N) of the incident type iIncidentId. */
    private Object addReport(Call c) throws Dispatch.Fail, JSONException {
        JSONObject profile = c.profile();
        JSONObject incident = c.store.find("incident", "incidentId", c.param("iIncidentId"));
        if (incident == null || !incident.optString("companyId").equals(profile.optString("companyId"))) {
            throw new Dispatch.Fail("Invalid incident");
        }
        int count = c.store.where("report", "companyId", profile.optString("companyId")).size();
        JSONObject report = c.store.insert("report", "reportId", new JSONObject()
                .put("companyId", profile.optString("companyId")).put("userId", profile.optString("userId"))
                .put("incidentId", incident.optString("incidentId")).put("caseId", String.format(Locale.ENGLISH, "FR%05d", count + 1))
                .put("priority", c.param("sPriority").isEmpty() ? incident.optString("priority") : c.param("sPriority"))
                .put("locationRemark", c.param("sLocationRemark")).put("location", c.param("sLocation"))
                .put("remark", c.param("sRemark")).put("allowShare", c.param("sAllowShare")).put("sharePublic", "N")
                .put("status", "N").put("createdTime", PanicActions.now()).put("updatedTime", PanicActions.now()).put("resolvedTime", ""));
        for (Call.Upload upload : c.files.values()) {
            attach(c, report.optString("reportId"), "REPORT", upload, c.param("sDescription"));
        }
        return new JSONArray().put(new JSONObject().put("reportid", Integer.parseInt(report.optString("reportId"))));
    }

    private static void attach(Call c, String typeId, String type, Call.Upload upload, String description) throws JSONException {
        // The screens tell the viewers apart by the file's extension (jpg, mp4, pdf...).
        c.store.insert("reportAttachment", "attachmentId", new JSONObject().put("type", type).put("typeId", typeId)
                .put("attachmentType", upload.fileName.substring(upload.fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH))
                .put("attachmentName", upload.fileName).put("attachment", "uploads/report/" + upload.fileName)
                .put("description", description));
    }

    private Object addAttachment(Call c) throws Dispatch.Fail, JSONException {
        report(c, c.param("iTypeId"));
        if (c.files.isEmpty()) {
            throw new Dispatch.Fail("No file");
        }
        for (Call.Upload upload : c.files.values()) {
            attach(c, c.param("iTypeId"), c.param("sType"), upload, c.param("sDescription"));
        }
        return new JSONArray();
    }

    /** The reports the user may see in the tab sType (RESOLVED, else the open ones). */
    private static List<JSONObject> visible(Call c, String tab) throws Dispatch.Fail {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject report : ofCompany(c, "report")) {
            try {
                report(c, report.optString("reportId"));
            } catch (Dispatch.Fail hidden) {
                continue;
            }
            if ("RESOLVED".equals(tab) == RESOLVED.equals(report.optString("status"))) {
                out.add(report);
            }
        }
        return out;
    }

    /** [{total, type:[{typeId,typeName,typeStatus,latestReportTime,latestUpdateTime,count}]}]. */
    private Object byCategory(Call c) throws Dispatch.Fail, JSONException {
        List<JSONObject> reports = visible(c, c.param("sType"));
        JSONArray types = new JSONArray();
        for (JSONObject incident : ofCompany(c, "incident")) {
            int count = 0;
            String latest = "", updated = "";
            for (JSONObject report : reports) {
                if (report.optString("incidentId").equals(incident.optString("incidentId"))) {
                    count++;
                    latest = report.optString("createdTime").compareTo(latest) > 0 ? report.optString("createdTime") : latest;
                    updated = report.optString("updatedTime").compareTo(updated) > 0 ? report.optString("updatedTime") : updated;
                }
            }
            if (count > 0) {
                types.put(new JSONObject().put("typeId", incident.optString("incidentId")).put("typeName", incident.optString("name"))
                        .put("typeStatus", incident.optString("priority")).put("latestReportTime", latest)
                        .put("latestUpdateTime", updated).put("count", String.valueOf(count)));
            }
        }
        if (types.length() == 0) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return new JSONArray().put(new JSONObject().put("total", String.valueOf(reports.size())).put("type", types));
    }

    /** [{"My Report": [...]|"null", "Others": [...]|"null"}] of the type iIncidentId matching sKeyword. */
    private Object reports(Call c) throws Dispatch.Fail, JSONException {
        String me = c.profile().optString("userId");
        JSONArray mine = new JSONArray(), others = new JSONArray();
        JSONObject incident = c.store.find("incident", "incidentId", c.param("iIncidentId"));
        for (JSONObject report : visible(c, c.param("sType"))) {
            String text = (report.optString("caseId") + " " + report.optString("location") + " " + report.optString("remark")).toLowerCase();
            if (!report.optString("incidentId").equals(c.param("iIncidentId")) || !text.contains(c.param("sKeyword").toLowerCase())) {
                continue;
            }
            (report.optString("userId").equals(me) ? mine : others).put(new JSONObject()
                    .put("reportid", report.optString("reportId")).put("caseid", report.optString("caseId"))
                    .put("incidentname", incident == null ? "" : incident.optString("name"))
                    .put("locationremark", report.optString("locationRemark")).put("location", report.optString("location"))
                    .put("reportstatus", report.optString("status")).put("resolvedtime", report.optString("resolvedTime"))
                    .put("createdtime", report.optString("createdTime")));
        }
        if (mine.length() == 0 && others.length() == 0) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return new JSONArray().put(new JSONObject().put("My Report", listOrNull(mine)).put("Others", listOrNull(others)));
    }

    private static JSONArray attachments(Call c, String type, String typeId) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject a : c.store.where("reportAttachment", "typeId", typeId)) {
            if (a.optString("type").equals(type)) {
                out.put(new JSONObject().put("attachmentid", a.optString("attachmentId")).put("attachmenttype", a.optString("attachmentType"))
                        .put("attachmentname", a.optString("attachmentName")).put("attachment", c.link("http", a.optString("attachment"))));
            }
        }
        return out;
    }

    /** [{caseid, ..., reportattachment, adminremark, progress}] of iReportId. */
    private Object detail(Call c) throws Dispatch.Fail, JSONException {
        JSONObject report = report(c, c.param("iReportId"));
        JSONObject incident = c.store.find("incident", "incidentId", report.optString("incidentId"));
        JSONObject reporter = c.store.find("user", "userId", report.optString("userId"));
        JSONArray remarks = new JSONArray(), progress = new JSONArray();
        for (JSONObject remark : c.store.where("reportRemark", "reportId", report.optString("reportId"))) {
            JSONObject admin = c.store.find("user", "userId", remark.optString("userId"));
            JSONArray files = attachments(c, remark.optString("kind"), remark.optString("remarkId"));
            JSONObject o = new JSONObject().put("adminname", admin.optString("userName")).put("admingender", admin.optString("userGender"))
                    .put("adminphoto", admin.optString("userPhoto")).put("remark", remark.optString("remark"))
                    .put("createdtime", remark.optString("createdTime")).put("attachment", files.length() == 0 ? "" : files.toString());
            if (!"REMARK".equals(remark.optString("kind"))) {
                JSONArray comments = new JSONArray();
                for (JSONObject comment : c.store.where("reportComment", "progressId", remark.optString("remarkId"))) {
                    comments.put(new JSONObject(comment, new String[] {"commentId", "comment", "createdTime"}));
                }
                progress.put(o.put("progressid", remark.optString("remarkId")).put("type", remark.optString("kind")).put("comments", listOrNull(comments)));
            } else {
                remarks.put(o.put("remarkid", remark.optString("remarkId")));
            }
        }
        JSONArray files = attachments(c, "REPORT", report.optString("reportId"));
        return new JSONArray().put(new JSONObject()
                .put("caseid", report.optString("caseId")).put("incidentname", incident == null ? "" : incident.optString("name"))
                .put("priority", report.optString("priority")).put("location", report.optString("location"))
                .put("remark", report.optString("remark")).put("allowshare", report.optString("allowShare"))
                .put("sharepublic", report.optString("sharePublic")).put("status", report.optString("status"))
                .put("createdtime", report.optString("createdTime")).put("reportedby", reporter == null ? "" : reporter.optString("userName"))
                .put("incidentid", report.optString("incidentId")).put("reporterid", report.optString("userId"))
                .put("reportattachment", listOrNull(files)).put("adminremark", listOrNull(remarks)).put("progress", listOrNull(progress)));
    }

    /** sStatus RS resolves, RO reopens (an admin, or the reporter for their own report); logged as a LOG progress entry. */
    private Object status(Call c) throws Dispatch.Fail, JSONException {
        JSONObject report = report(c, c.param("iReportId"));
        String status = c.require("sStatus", "No status");
        if (!Arrays.asList(RESOLVED, "RO", "IP", "N").contains(status)) {
            throw new Dispatch.Fail("Invalid status");
        }
        report.put("status", status).put("updatedTime", PanicActions.now()).put("resolvedTime", RESOLVED.equals(status) ? PanicActions.now() : "");
        c.store.insert("reportRemark", "remarkId", new JSONObject().put("reportId", report.optString("reportId")).put("kind", "LOG")
                .put("userId", c.profile().optString("userId")).put("remark", status).put("createdTime", PanicActions.now()));
        return new JSONArray();
    }

    /** An admin's remark or progress update (which puts a new report in progress). */
    private Object addRemark(Call c, String kind) throws Dispatch.Fail, JSONException {
        JSONObject report = report(c, c.param("iReportId"));
        if (!ADMINS.contains(c.profile().optString("type"))) {
            throw new Dispatch.Fail(Dispatch.NOT_BELONGS, "sUserType " + c.profile().optString("type"));
        }
        c.store.insert("reportRemark", "remarkId", new JSONObject().put("reportId", report.optString("reportId")).put("kind", kind)
                .put("userId", c.profile().optString("userId")).put("remark", c.require("sRemark", "No remark")).put("createdTime", PanicActions.now()));
        if ("PROGRESS".equals(kind) && "N".equals(report.optString("status"))) {
            report.put("status", "IP");
        }
        report.put("updatedTime", PanicActions.now());
        return new JSONArray();
    }

    private static JSONObject progress(Call c) throws Dispatch.Fail {
        report(c, c.param("iReportId"));
        JSONObject progress = c.store.find("reportRemark", "remarkId", c.param("iProgressId"));
        if (progress == null || !progress.optString("reportId").equals(c.param("iReportId"))) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return progress;
    }

    private Object comments(Call c) throws Dispatch.Fail, JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject comment : c.store.where("reportComment", "progressId", progress(c).optString("remarkId"))) {
            JSONObject user = c.store.find("user", "userId", comment.optString("userId"));
            rows.add(new JSONObject(comment, new String[] {"commentId", "comment", "createdTime"})
                    .put("name", user.optString("userName")).put("gender", user.optString("userGender")).put("photo", user.optString("userPhoto")));
        }
        return rows(rows, "commentid:commentId", "name", "gender", "photo", "comment", "createdtime:createdTime");
    }

    private Object addComment(Call c) throws Dispatch.Fail, JSONException {
        c.store.insert("reportComment", "commentId", new JSONObject().put("progressId", progress(c).optString("remarkId"))
                .put("userId", c.profile().optString("userId")).put("comment", c.require("sComment", "No comment")).put("createdTime", PanicActions.now()));
        return new JSONArray();
    }

    private static JSONObject surveyOf(Call c) throws Dispatch.Fail {
        JSONObject survey = c.store.find("survey", "profileId", c.profile().optString("profileId"));
        if (survey == null) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return survey;
    }

    /** {enableSurvey, setting:{completed, enableGift, PROCESS:{userSurveyId, surveyId, allowSurveyN, doneSurveyN}}}. */
    private Object survey(Call c) throws Dispatch.Fail, JSONException {
        JSONObject survey = surveyOf(c);
        JSONObject process = new JSONObject().put("userSurveyId", survey.optString("userSurveyId")).put("surveyId", survey.optString("surveyId"));
        boolean completed = true;
        for (String n : new String[] {"1", "2", "3"}) {
            process.put("allowSurvey" + n, survey.optString("allowSurvey" + n)).put("doneSurvey" + n, survey.optString("doneSurvey" + n, "N"));
            completed &= !"Y".equals(survey.optString("allowSurvey" + n)) || "Y".equals(survey.optString("doneSurvey" + n));
        }
        return new JSONObject().put("enableSurvey", survey.optString("enableSurvey")).put("setting", new JSONObject()
                .put("completed", completed ? "Y" : "N").put("enableGift", survey.optString("enableGift")).put("PROCESS", process));
    }

    /** Keeps section n's answers (every parameter but the session's) and marks it done. */
    private Object answer(Call c, String n) throws Dispatch.Fail, JSONException {
        JSONObject survey = surveyOf(c);
        if (!survey.optString("userSurveyId").equals(c.param("iUserSurveyId")) || !"Y".equals(survey.optString("allowSurvey" + n))) {
            throw new Dispatch.Fail("Invalid survey");
        }
        JSONObject answers = new JSONObject(c.params);
        answers.remove("sToken");
        answers.remove("sAction");
        survey.put("answers" + n, answers).put("doneSurvey" + n, "Y");
        return new JSONArray();
    }

    /** {FOLDER: [{FolderId, FolderName, ITEM: [...]|"null"}]|"null", ONLY: [...]|"null"} of the estate. */
    private static JSONObject folders(Call c, String folderTable, String itemTable, String item, String... fields) throws Dispatch.Fail, JSONException {
        JSONArray folders = new JSONArray(), loose = new JSONArray();
        List<JSONObject> items = ofCompany(c, itemTable);
        for (JSONObject folder : ofCompany(c, folderTable)) {
            JSONArray inside = new JSONArray();
            for (JSONObject row : items) {
                if (row.optString("folderId").equals(folder.optString("folderId"))) {
                    inside.put(new JSONObject(row, fields));
                }
            }
            folders.put(new JSONObject().put("FolderId", folder.optString("folderId")).put("FolderName", folder.optString("folderName"))
                    .put(item, listOrNull(inside)));
        }
        for (JSONObject row : items) {
            if (row.optString("folderId").isEmpty()) {
                loose.put(new JSONObject(row, fields));
            }
        }
        if (folders.length() == 0 && loose.length() == 0) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return new JSONObject().put(item + "_FOLDER", listOrNull(folders)).put(item + "_ONLY", listOrNull(loose));
    }

    /**
     * As folders(); a document with "text" is kept as the file its link names, for the app to
     * download. A served file's link is answered whole, with the https the app downloads over
     * (this stand-in itself listens on plain http; the device's download manager fetches it).
     */
    private Object documents(Call c) throws Dispatch.Fail, JSONException {
        for (JSONObject document : ofCompany(c, "importantDocument")) {
            String link = document.optString("documentLink");
            if (link.startsWith("uploads/")) {
                document.put("documentLink", c.link("https", link));
            }
            if (document.has("text") && c.store.file(link.substring(link.lastIndexOf('/') + 1)) == null) {
                c.store.putFile(link.substring(link.lastIndexOf('/') + 1), document.optString("text").getBytes(StandardCharsets.UTF_8));
            }
        }
        return folders(c, "documentFolder", "importantDocument", "DOCUMENT",
                "documentId", "documentName", "documentType", "documentFormat", "documentLink");
    }

    /** [{fodername, foderperiod, members:[{name,mobile,gender,position,status,remarks,duration,unit,share,isEmergencyContact,photo}]}]. */
    private Object committee(Call c) throws Dispatch.Fail, JSONException {
        JSONArray groups = new JSONArray();
        List<String> names = new ArrayList<>();
        for (JSONObject member : ofCompany(c, "committeeMember")) {
            int g = names.indexOf(member.optString("folder"));
            if (g < 0) {
                names.add(member.optString("folder"));
                groups.put(new JSONObject().put("fodername", member.optString("folder")).put("foderperiod", member.optString("period"))
                        .put("members", new JSONArray()));
                g = names.size() - 1;
            }
            JSONObject user = c.store.find("user", "userId", member.optString("userId"));
            JSONObject profile = c.store.find("profile", "userId", member.optString("userId"));
            JSONObject unit = profile == null ? null : c.store.find("unit", "unitId", profile.optString("unitId"));
            groups.getJSONObject(g).getJSONArray("members").put(new JSONObject(member,
                    new String[] {"position", "status", "remarks", "duration", "share", "isEmergencyContact"})
                    .put("name", user.optString("userName")).put("mobile", user.optString("mobile")).put("gender", user.optString("userGender"))
                    .put("unit", unit == null ? "" : unit.optString("unit")).put("photo", user.optString("userPhoto")));
        }
        if (groups.length() == 0) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return groups;
    }
}
