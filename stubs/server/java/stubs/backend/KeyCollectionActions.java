// Stand-in for the estate backend, which can't be had here: key collection and vacant-possession
// appointments. A company's settings (kcSetting), working days (kcWorkingDay: MON..SUN), public
// holidays (kcHoliday), schedules (kcSchedule, a date range) with their time slots (kcSlot, each
// taking "maximum" bookings) and contact persons (kcContact) are seeded; bookings (kcBooking) are
// what the app books and updates, and every count, slot left and list is worked out from them.
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class KeyCollectionActions implements Dispatch.Domain {

    private static final String[] DAYS = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
    /** updtKCBooking's sType and the status it gives. */
    private static final Map<String, String> UPDATES = new LinkedHashMap<>();

    static {
        UPDATES.put("ADMIN_APPROVE", "APPROVED");
        UPDATES.put("ADMIN_REJECT", "DECLINED");
        UPDATES.put("ADMIN_CANCEL", "CANCELLED");
        UPDATES.put("ADMIN_COLLECTED", "COLLECTED");
        UPDATES.put("ADMIN_ABSENT", "ABSENT");
        UPDATES.put("MY_CANCEL", "CANCELLED");
    }

    @Override
    public void register(Dispatch d) {
        d.on("getKCAppointmentCount", this::appointmentCount);
        d.on("getKeyCollectionCalendar", this::calendar);
        d.on("getCompanyWorkingDay", this::workingDays);
        d.on("getCompanyPublicHoliday", this::holidays);
        d.on("getKCAppointments", c -> page(c, bookingRows(c, false), false));
        d.on("searchKCAppointments", c -> page(c, bookingRows(c, false), true));
        d.on("getVpAppointments", c -> page(c, bookingRows(c, true), true));
        d.on("getApprovedKCAppointments", this::approved);
        d.on("getKCBookingDetail", this::detail);
        d.on("editKCRemark", c -> {
            booking(c, c.require("iBookingId", Dispatch.NO_RECORD), true).put("remark", c.require("sRemark", "Missing sRemark")).put("modifiedTime", NoticeActions.now());
            return new JSONArray();
        });
        d.on("updtKCBooking", this::update);
        d.on("getKCBookingHistory", c -> history(c, c.store.where("kcBooking", "unitId", c.require("iPropertyId", Dispatch.NO_RECORD))));
        d.on("getKeyCollectionSlot", c -> slots(c, day(c.require("sDate", "Missing sDate"))));
        d.on("bookWalkInKCAppointment", this::bookWalkIn);
        d.on("bookMyKCAppointment", this::bookMine);
        d.on("getMyKCAppointment", this::mine);
        d.on("getMyKCAppointmentHistory", c -> history(c, c.store.where("kcBooking", "userId", c.user().optString("userId"))));
        d.on("addKCRating", this::rate);
    }

    private static String companyId(Call c) throws Dispatch.Fail {
        return c.profile().optString("companyId");
    }

    /** The estate's admins: its staff and owner, and the committee, whose home is the admins'. */
    private static boolean isStaff(Call c) throws Dispatch.Fail {
        String type = c.profile().optString("type");
        return "ADMIN".equals(PollActions.role(type)) || "COMMITTEE".equals(type);
    }

    private static JSONObject setting(Call c) throws Dispatch.Fail {
        JSONObject setting = c.store.find("kcSetting", "companyId", companyId(c));
        return setting == null ? new JSONObject() : setting;
    }

    private static List<JSONObject> bookings(Call c) throws Dispatch.Fail {
        return c.store.where("kcBooking", "companyId", companyId(c));
    }

    /** A booking of the company (staff) or of the user (otherwise). */
    private static JSONObject booking(Call c, String id, boolean staffOnly) throws Dispatch.Fail {
        JSONObject booking = c.store.find("kcBooking", "bookingId", id.trim());
        boolean staff = isStaff(c);
        if (booking == null || !booking.optString("companyId").equals(companyId(c))
                || (!staff && (staffOnly || !booking.optString("userId").equals(c.user().optString("userId"))))) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return booking;
    }

    private static int count(Call c, String date, String slotId, String... statuses) throws Dispatch.Fail {
        int n = 0;
        for (JSONObject b : bookings(c)) {
            for (String status : statuses) {
                if (b.optString("date").equals(date) && (slotId == null || b.optString("slotId").equals(slotId))
                        && b.optString("status").equals(status)) {
                    n++;
                }
            }
        }
        return n;
    }

    private Object appointmentCount(Call c) throws Dispatch.Fail, JSONException {
        int pending = 0;
        for (JSONObject b : bookings(c)) {
            pending += "PENDING".equals(b.optString("status")) ? 1 : 0;
        }
        JSONObject setting = setting(c);
        return new JSONObject().put("PENDING", String.valueOf(pending))
                .put("advanceBookingDay", setting.optString("advanceBookingDay", "0")).put("enableBooking", setting.optString("enableBooking", "N"));
    }

    /** The schedule covering the date, or null. */
    private static JSONObject schedule(Call c, String date) throws Dispatch.Fail {
        for (JSONObject s : c.store.where("kcSchedule", "companyId", companyId(c))) {
            if (s.optString("startDate").compareTo(date) <= 0 && s.optString("endDate").compareTo(date) >= 0) {
                return s;
            }
        }
        return null;
    }

    private static int maximum(Call c, JSONObject schedule) {
        int max = 0;
        for (JSONObject slot : c.store.where("kcSlot", "scheduleId", schedule.optString("scheduleId"))) {
            max += slot.optInt("maximum");
        }
        return max;
    }

    /** {APPROVED:[{date,maximumSlot,count,isFull}], PENDING:n} of sYear-sMonth. */
    private Object calendar(Call c) throws Dispatch.Fail, JSONException {
        String month = String.format(Locale.ENGLISH, "%s-%02d", c.require("sYear", "Missing sYear"), Integer.parseInt(c.require("sMonth", "Missing sMonth").trim()));
        Map<String, Integer> approved = new LinkedHashMap<>();
        int pending = 0;
        for (JSONObject b : bookings(c)) {
            String date = b.optString("date");
            if ("APPROVED".equals(b.optString("status")) && date.startsWith(month)) {
                approved.put(date, approved.containsKey(date) ? approved.get(date) + 1 : 1);
            }
            pending += "PENDING".equals(b.optString("status")) ? 1 : 0;
        }
        JSONArray days = new JSONArray();
        for (Map.Entry<String, Integer> day : approved.entrySet()) {
            JSONObject schedule = schedule(c, day.getKey());
            int max = schedule == null ? 0 : maximum(c, schedule);
            days.put(new JSONObject().put("date", day.getKey()).put("maximumSlot", String.valueOf(max))
                    .put("count", String.valueOf(day.getValue())).put("isFull", day.getValue() >= max ? "Y" : "N"));
        }
        return new JSONObject().put("APPROVED", days).put("PENDING", String.valueOf(pending));
    }

    private Object workingDays(Call c) throws Dispatch.Fail, JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject day : c.store.where("kcWorkingDay", "companyId", companyId(c))) {
            out.put(new JSONObject().put("day", day.optString("day")).put("open", day.optString("open")));
        }
        if (out.length() == 0) {
            throw new Dispatch.Fail("NO_WORKING_DAY");
        }
        return out;
    }

    private static boolean holiday(Call c, String date) throws Dispatch.Fail {
        for (JSONObject h : c.store.where("kcHoliday", "date", date)) {
            if (h.optString("companyId").equals(companyId(c))) {
                return true;
            }
        }
        return false;
    }

    /** The holidays of sYear (and sMonth when sent): [{name,date}]. */
    private Object holidays(Call c) throws Dispatch.Fail, JSONException {
        String prefix = c.require("sYear", "Missing sYear")
                + (c.param("sMonth").isEmpty() ? "" : String.format(Locale.ENGLISH, "-%02d", Integer.parseInt(c.param("sMonth").trim())));
        JSONArray out = new JSONArray();
        for (JSONObject h : c.store.where("kcHoliday", "companyId", companyId(c))) {
            if (h.optString("date").startsWith(prefix)) {
                out.put(new JSONObject().put("name", h.optString("name")).put("date", h.optString("date")));
            }
        }
        if (out.length() == 0) {
            throw new Dispatch.Fail("NO_PUBLIC_HOLIDAY");
        }
        return out;
    }

    private static String slotTime(Call c, JSONObject booking) {
        JSONObject slot = c.store.find("kcSlot", "id", booking.optString("slotId"));
        return slot == null ? "" : slot.optString("startTime") + " - " + slot.optString("endTime");
    }

    /** A booking as the staff lists show it. */
    private static JSONObject row(Call c, JSONObject b) throws JSONException {
        JSONObject user = c.store.find("user", "userId", b.optString("userId"));
        JSONObject unit = c.store.find("unit", "unitId", b.optString("unitId"));
        return new JSONObject().put("bookingId", b.optString("bookingId")).put("date", b.optString("date"))
                .put("time", slotTime(c, b)).put("status", b.optString("status"))
                .put("residentName", user == null ? "" : user.optString("userName"))
                .put("residentMobile", user == null ? "" : user.optString("mobile"))
                .put("residentGender", user == null ? "" : user.optString("userGender"))
                .put("residentPhoto", user == null ? "" : user.optString("userPhoto"))
                .put("unit", unit == null ? "" : unit.optString("unit")).put("unitId", b.optString("unitId"))
                .put("lotNo", unit == null ? "" : unit.optString("lotNo"))
                .put("outstandingAmount", unit == null ? "0.00" : unit.optString("outstandingAmount", "0.00"))
                .put("remark", b.optString("remark")).put("adminName", b.optString("adminName"))
                .put("createdTime", b.optString("createdTime")).put("modifiedTime", b.optString("modifiedTime"));
    }

    /** The company's bookings (staff only) with sStatus (any when empty) whose resident or unit holds sKeyword. */
    private static List<JSONObject> bookingRows(Call c, boolean vp) throws Dispatch.Fail, JSONException {
        if (!isStaff(c)) {
            throw new Dispatch.Fail(Dispatch.NOT_BELONGS, "staff only");
        }
        String status = c.param("sStatus");
        String keyword = c.param("sKeyword").toLowerCase(Locale.ROOT);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject b : bookings(c)) {
            JSONObject row = row(c, b);
            String text = (row.optString("residentName") + " " + row.optString("unit") + " " + row.optString("residentMobile")).toLowerCase(Locale.ROOT);
            if ((status.isEmpty() || status.equalsIgnoreCase("ALL") || status.equals(b.optString("status"))) && text.contains(keyword)) {
                out.add(row);
            }
        }
        return out;
    }

    /** The rows from iLastId (an offset), at most iLimit of them when paged. */
    private static JSONArray page(Call c, List<JSONObject> rows, boolean paged) throws Dispatch.Fail {
        int from = paged ? NoticeActions.parse(c.param("iLastId"), 0) : 0;
        int limit = paged ? NoticeActions.parse(c.param("iLimit"), 10) : rows.size();
        JSONArray out = new JSONArray();
        for (int i = from; i < rows.size() && i < from + limit; i++) {
            out.put(rows.get(i));
        }
        return NoticeActions.nonEmpty(out);
    }

    /** The slots of sDate with approved bookings: [{SLOT:{id,time,totalBookAvailable,totalBooked,adminInCharge}, BOOKINGS:[...]}]. */
    private Object approved(Call c) throws Dispatch.Fail, JSONException {
        String date = day(c.require("sDate", Dispatch.NO_RECORD));
        JSONObject schedule = schedule(c, date);
        JSONArray out = new JSONArray();
        for (JSONObject slot : schedule == null ? new ArrayList<JSONObject>() : c.store.where("kcSlot", "scheduleId", schedule.optString("scheduleId"))) {
            JSONArray list = new JSONArray();
            String admin = "";
            for (JSONObject b : bookings(c)) {
                if (b.optString("date").equals(date) && b.optString("slotId").equals(slot.optString("id")) && "APPROVED".equals(b.optString("status"))) {
                    list.put(row(c, b));
                    admin = b.optString("adminName");
                }
            }
            if (list.length() > 0) {
                out.put(new JSONObject().put("SLOT", new JSONObject().put("id", slot.optString("id"))
                        .put("time", slot.optString("startTime") + " - " + slot.optString("endTime"))
                        .put("totalBookAvailable", String.valueOf(Math.max(0, slot.optInt("maximum") - list.length())))
                        .put("totalBooked", String.valueOf(list.length())).put("adminInCharge", admin)).put("BOOKINGS", list));
            }
        }
        return NoticeActions.nonEmpty(out);
    }

    private Object detail(Call c) throws Dispatch.Fail, JSONException {
        return row(c, booking(c, c.require("iBookingId", Dispatch.NO_RECORD), false));
    }

    /** arrBookingId "1,2,3" with sType (see UPDATES); the reply's newVpId is the last booking updated. */
    private Object update(Call c) throws Dispatch.Fail, JSONException {
        String type = c.require("sType", "Missing sType");
        String status = UPDATES.get(type);
        if (status == null) {
            throw new Dispatch.Fail(Dispatch.NOT_BELONGS, "sType " + type);
        }
        String last = "";
        for (String id : c.require("arrBookingId", Dispatch.NO_RECORD).split(",")) {
            JSONObject b = booking(c, id, !"MY_CANCEL".equals(type));
            b.put("status", status).put("modifiedTime", NoticeActions.now());
            if (!c.param("sRemark").isEmpty()) {
                b.put("remark", c.param("sRemark"));
            }
            if (!"MY_CANCEL".equals(type)) {
                b.put("adminName", c.user().optString("userName"));
            }
            last = b.optString("bookingId");
        }
        return new JSONArray().put(new JSONObject().put("newVpId", last));
    }

    /** A page (iLastId offset, iLimit) of the bookings, newest first, with RATING where given. */
    private static Object history(Call c, List<JSONObject> rows) throws Dispatch.Fail, JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = rows.size() - 1; i >= 0; i--) {
            JSONObject b = rows.get(i);
            if (!b.optString("companyId").equals(companyId(c))) {
                continue;
            }
            out.add(new JSONObject().put("id", b.optString("bookingId")).put("date", b.optString("date"))
                    .put("status", b.optString("status")).put("adminName", b.optString("adminName"))
                    .put("remark", b.optString("remark")).put("createdTime", b.optString("createdTime"))
                    .put("modifiedTime", b.optString("modifiedTime")).put("RATING", b.has("RATING") ? b.get("RATING") : "null"));
        }
        return page(c, out, true);
    }

    /** sDate as the screens send it (2026-12-18, 18-DEC-2026 or 18-12-2026) as yyyy-MM-dd. */
    private static String day(String date) throws Dispatch.Fail {
        for (String pattern : new String[]{"yyyy-MM-dd", "d-MMM-yyyy", "d-M-yyyy"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
            format.setLenient(false);
            ParsePosition at = new ParsePosition(0);
            Date parsed = format.parse(date.trim(), at);
            if (parsed != null && at.getIndex() == date.trim().length()) {
                return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(parsed);
            }
        }
        throw new Dispatch.Fail("Invalid sDate");
    }

    private static String dayCode(String date) throws Dispatch.Fail {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(date));
            return DAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1];
        } catch (ParseException e) {
            throw new Dispatch.Fail("Invalid sDate");
        }
    }

    private static boolean closed(Call c, String date) throws Dispatch.Fail {
        JSONObject day = null;
        String code = dayCode(date);
        for (JSONObject d : c.store.where("kcWorkingDay", "companyId", companyId(c))) {
            day = code.equals(d.optString("day")) ? d : day;
        }
        return holiday(c, date) || (day != null && "N".equals(day.optString("open")));
    }

    /** {scheduleId,scheduleName,startDate,endDate,SLOT:[{id,startTime,endTime,availableSlot}]} of the date. */
    private Object slots(Call c, String date) throws Dispatch.Fail, JSONException {
        if (closed(c, date)) {
            throw new Dispatch.Fail("CLOSED_TODAY");
        }
        JSONObject schedule = schedule(c, date);
        if (schedule == null) {
            throw new Dispatch.Fail("NO_SCHEDULE_AVAILABLE");
        }
        JSONArray list = new JSONArray();
        for (JSONObject slot : c.store.where("kcSlot", "scheduleId", schedule.optString("scheduleId"))) {
            int left = slot.optInt("maximum") - count(c, date, slot.optString("id"), "PENDING", "APPROVED");
            if (left > 0) {
                list.put(new JSONObject().put("id", slot.optString("id")).put("startTime", slot.optString("startTime"))
                        .put("endTime", slot.optString("endTime")).put("availableSlot", String.valueOf(left)));
            }
        }
        if (list.length() == 0) {
            throw new Dispatch.Fail("NO_SLOT_AVAILABLE");
        }
        return new JSONObject().put("scheduleId", schedule.optString("scheduleId")).put("scheduleName", schedule.optString("scheduleName"))
                .put("startDate", schedule.optString("startDate")).put("endDate", schedule.optString("endDate")).put("SLOT", list);
    }

    /** Stores a booking of the slot for the unit, when the slot of that date still takes one. */
    private static JSONObject book(Call c, String userId, String unitId, String status, String adminName) throws Dispatch.Fail, JSONException {
        String date = day(c.require("sDate", "Missing sDate"));
        String slotId = c.require("iSlotId", "Missing iSlotId");
        JSONObject slot = c.store.find("kcSlot", "id", slotId);
        JSONObject schedule = schedule(c, date);
        if (slot == null || schedule == null || !slot.optString("scheduleId").equals(schedule.optString("scheduleId")) || closed(c, date)
                || count(c, date, slotId, "PENDING", "APPROVED") >= slot.optInt("maximum")) {
            throw new Dispatch.Fail("SLOT_FULL");
        }
        String now = NoticeActions.now();
        return c.store.insert("kcBooking", "bookingId", new JSONObject().put("companyId", companyId(c)).put("userId", userId)
                .put("unitId", unitId).put("date", date).put("slotId", slotId).put("status", status).put("adminName", adminName)
                .put("remark", "").put("createdTime", now).put("modifiedTime", now));
    }

    private static String openBooking(Call c, String unitId) throws Dispatch.Fail {
        for (JSONObject b : bookings(c)) {
            if (b.optString("unitId").equals(unitId) && ("PENDING".equals(b.optString("status")) || "APPROVED".equals(b.optString("status")))) {
                return b.optString("status");
            }
        }
        return null;
    }

    private Object bookWalkIn(Call c) throws Dispatch.Fail, JSONException {
        if (!isStaff(c)) {
            throw new Dispatch.Fail(Dispatch.NOT_BELONGS, "staff only");
        }
        String unitId = c.require("iPropertyId", "Missing iPropertyId");
        String open = openBooking(c, unitId);
        if (open != null) {
            throw new Dispatch.Fail(open + "_BOOKING_EXIST");
        }
        // iResidentId is a residentId of the block list: a profile of the unit.
        JSONObject resident = c.store.find("profile", "profileId", c.require("iResidentId", "Missing iResidentId"));
        if (resident == null || !unitId.equals(resident.optString("unitId"))) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        book(c, resident.optString("userId"), unitId, "APPROVED", c.user().optString("userName"));
        return new JSONArray();
    }

    private Object bookMine(Call c) throws Dispatch.Fail, JSONException {
        JSONObject profile = c.profile();
        if (!"Y".equals(setting(c).optString("enableBooking"))) {
            throw new Dispatch.Fail("DISABLED_BOOKING");
        }
        if (openBooking(c, profile.optString("unitId")) != null) {
            throw new Dispatch.Fail("BOOKING_EXIST");
        }
        book(c, profile.optString("userId"), profile.optString("unitId"),
                "AUTO".equals(setting(c).optString("approvalMethod")) ? "APPROVED" : "PENDING", "");
        return new JSONArray();
    }

    /** {DETAIL:{settings, hasOutstanding, collected, CONTACT_PERSON}, MY_BOOKING:[latest]|"null"} of the profile's unit. */
    private Object mine(Call c) throws Dispatch.Fail, JSONException {
        JSONObject profile = c.profile();
        JSONObject setting = setting(c);
        JSONObject unit = c.store.find("unit", "unitId", profile.optString("unitId"));
        JSONArray contacts = new JSONArray();
        for (JSONObject person : c.store.where("kcContact", "companyId", companyId(c))) {
            contacts.put(new JSONObject().put("name", person.optString("name")).put("mobile", person.optString("mobile")));
        }
        JSONObject latest = null;
        boolean collected = false;
        for (JSONObject b : c.store.where("kcBooking", "unitId", profile.optString("unitId"))) {
            latest = b;
            collected |= "COLLECTED".equals(b.optString("status"));
        }
        String outstanding = unit == null ? "0.00" : unit.optString("outstandingAmount", "0.00");
        JSONObject detail = new JSONObject().put("advanceBookingDay", setting.optString("advanceBookingDay", "0"))
                .put("enableBooking", setting.optString("enableBooking", "N")).put("approvalMethod", setting.optString("approvalMethod", "MANUAL"))
                .put("remark", setting.optString("remark")).put("allowOutstanding", setting.optString("allowOutstanding", "N"))
                .put("hasOutstanding", Double.parseDouble(outstanding) > 0 ? "Y" : "N").put("address", setting.optString("address"))
                .put("collected", collected ? "Y" : "N").put("CONTACT_PERSON", contacts.length() == 0 ? "null" : contacts);
        Object booking = "null";
        if (latest != null) {
            booking = new JSONArray().put(new JSONObject().put("id", latest.optString("bookingId")).put("date", latest.optString("date"))
                    .put("status", latest.optString("status")).put("adminName", latest.optString("adminName"))
                    .put("remark", latest.optString("remark")).put("createdTime", latest.optString("createdTime"))
                    .put("modifiedTime", latest.optString("modifiedTime")).put("RATING", latest.has("RATING") ? latest.get("RATING") : "null"));
        }
        return new JSONObject().put("DETAIL", detail).put("MY_BOOKING", booking);
    }

    /** iRating 1-5 and sRemark on the user's own collected booking, once. */
    private Object rate(Call c) throws Dispatch.Fail, JSONException {
        JSONObject b = booking(c, c.require("iBookingId", Dispatch.NO_RECORD), false);
        int rating = NoticeActions.parse(c.param("iRating"), 0);
        if (rating < 1 || rating > 5) {
            throw new Dispatch.Fail("Missing iRating");
        }
        if (!"COLLECTED".equals(b.optString("status")) || b.has("RATING")) {
            throw new Dispatch.Fail(Dispatch.NOT_BELONGS, "not to rate");
        }
        b.put("RATING", new JSONObject().put("rating", String.valueOf(rating)).put("remark", c.param("sRemark"))
                .put("createdTime", NoticeActions.now()));
        return new JSONArray();
    }
}
