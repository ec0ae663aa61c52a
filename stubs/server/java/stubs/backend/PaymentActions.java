// Stand-in for the estate backend, which can't be had here: the facility booking and payment
// actions (facilities, their courts and slots, the bookings made and their approval; invoices,
// the bank accounts they are paid to, payment requests handed to the payment gateway, payment
// history, statements and the "buzz" to management), answered from the store (seed tables
// facility, facilityCourt, facilitySlot, booking, invoice, paymentAccount, paymentSetting,
// payment, statement; stubs/server/seed/payments.json) and the request.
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

final class PaymentActions implements Dispatch.Domain {

    private static final String NULL = "null";
    /** The booking failures the booking screen tells apart ("Book limit reached" keeps its own text). */
    static final String BOOK_LIMIT = "Book limit reached";
    static final String SLOT_FULL = "SLOT_FULL";
    static final String BOOKING_DISABLED = "BOOKING_DISABLED";
    static final String NOT_SUBSCRIBED = "Not Subscribed";

    @Override
    public void register(Dispatch d) {
        d.on("getFacilities", this::facilities);
        d.on("getFacilityAvailableSlot", this::availableSlots);
        d.on("addBookFacility2", this::book);
        d.on("getMyFacilityBookings", c -> bookings(c, true));
        d.on("getFacilityBookings", c -> bookings(c, false));
        d.on("getFacilityBooking", this::booking);
        d.on("deleteBooking", this::deleteBooking);
        d.on("updtBookingStatus", this::updateBookingStatus);
        d.on("getMyInvoice", this::invoice);
        d.on("getMyInvoices2", this::invoices);
        d.on("getMyInvoicesPayment", this::invoicesByAccount);
        d.on("addInvoicePayment", c -> addPayment(c, "INVOICE", c.param("iTotalAmount"), "Invoice payment"));
        d.on("addOtherPayment", c -> addPayment(c, "OTHER", c.param("sAmount"), c.param("sDescription")));
        d.on("addPayment", c -> addPayment(c, "MANUAL", c.param("sAmount"), String.join(", ", nonEmpty(c,
                "sDescription1", "sDescription2", "sDescription3", "sDescription4"))));
        d.on("getPayments", c -> list(c.store.where("payment", "profileId", c.profile().optString("profileId")), "MANUAL"));
        d.on("getMyPaymentHistory", c -> list(c.store.where("payment", "profileId", c.profile().optString("profileId")), "Paid"));
        d.on("getMyStatement", this::statements);
        d.on("getPaymentSubscriptionStatus", this::subscription);
        d.on("sendPaymentBuzzToManagement", this::buzz);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    /** A date as the booking form sends it ("17-DEC-2026 ") in the stored form, yyyy-MM-dd. */
    private static String stored(String sent) {
        return Store.reformat(sent.trim(), "dd-MMM-yyyy", "yyyy-MM-dd");
    }

    /** A stored date (yyyy-MM-dd, or with HH:mm:ss) in the form the screen parses it. */
    private static String shown(String date, String pattern) {
        return Store.reformat(date, date.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd", pattern);
    }

    private static JSONArray nonEmpty(JSONArray rows) throws Dispatch.Fail {
        if (rows.length() == 0) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return rows;
    }

    private static List<String> nonEmpty(Call c, String... keys) {
        List<String> values = new ArrayList<>();
        for (String key : keys) {
            if (!c.param(key).isEmpty()) {
                values.add(c.param(key));
            }
        }
        return values;
    }

    /** Rows after iLastId (by position), at most iLimit, whose name matches sKeyword. */
    private static JSONArray page(Call c, List<JSONObject> rows, String idField, String nameField) {
        JSONArray out = new JSONArray();
        long lastId = c.param("iLastId").matches("\\d+") ? Long.parseLong(c.param("iLastId")) : 0;
        int limit = c.param("iLimit").matches("\\d+") ? Integer.parseInt(c.param("iLimit")) : Integer.MAX_VALUE;
        String keyword = c.param("sKeyword").toLowerCase(Locale.ENGLISH);
        for (JSONObject row : rows) {
            if ((lastId == 0 || row.optLong(idField) > lastId) && out.length() < limit
                    && row.optString(nameField).toLowerCase(Locale.ENGLISH).contains(keyword)) {
                out.put(row);
            }
        }
        return out;
    }

    private JSONObject facility(Call c, String id) throws Dispatch.Fail {
        JSONObject facility = c.store.find("facility", "id", id);
        if (facility == null || !facility.optString("companyId").equals(c.profile().optString("companyId"))) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return facility;
    }

    private Object facilities(Call c) throws Dispatch.Fail {
        return nonEmpty(page(c, c.store.where("facility", "companyId", c.profile().optString("companyId")), "id", "name"));
    }

    /** The slot ids of a facility already taken on a date by a booking that still stands. */
    private static List<String> takenSlots(Call c, String facilityId, String date) {
        List<String> taken = new ArrayList<>();
        for (JSONObject booking : c.store.where("booking", "facilityid", facilityId)) {
            String status = booking.optString("bookingstatus");
            if (booking.optString("bookingdate").equals(date) && !status.equals("R") && !status.equals("C")) {
                taken.addAll(Arrays.asList(booking.optString("slotIds").split(",")));
            }
        }
        return taken;
    }

    /** [{courtid, courtname, CourtChild:[{slotid, slotname}]}]: the courts with a slot still free on sDate. */
    private Object availableSlots(Call c) throws Dispatch.Fail, JSONException {
        JSONObject facility = facility(c, c.param("iFacilityId"));
        List<String> taken = takenSlots(c, facility.optString("id"), stored(c.param("sDate")));
        JSONArray courts = new JSONArray();
        for (JSONObject court : c.store.where("facilityCourt", "facilityId", facility.optString("id"))) {
            JSONArray slots = new JSONArray();
            for (JSONObject slot : c.store.where("facilitySlot", "courtid", court.optString("courtid"))) {
                if (!taken.contains(slot.optString("slotid"))) {
                    slots.put(new JSONObject().put("slotid", slot.optString("slotid")).put("slotname", slot.optString("slotname")));
                }
            }
            if (slots.length() > 0) {
                courts.put(new JSONObject().put("courtid", court.optString("courtid"))
                        .put("courtname", court.optString("courtname")).put("CourtChild", slots));
            }
        }
        return nonEmpty(courts);
    }

    private Object book(Call c) throws Dispatch.Fail, JSONException {
        JSONObject profile = c.profile();
        JSONObject facility = facility(c, c.param("iFacilityId"));
        String date = stored(c.require("sDate", Dispatch.NO_RECORD));
        String slots = c.require("iSlotsId", Dispatch.NO_RECORD);
        if (!"Y".equals(facility.optString("enablebooking"))) {
            throw new Dispatch.Fail(BOOKING_DISABLED);
        }
        List<String> taken = takenSlots(c, facility.optString("id"), date);
        for (String slot : slots.split(",")) {
            if (taken.contains(slot.trim())) {
                throw new Dispatch.Fail(SLOT_FULL);
            }
        }
        int standing = 0;
        for (JSONObject booking : c.store.where("booking", "profileId", profile.optString("profileId"))) {
            if (booking.optString("facilityid").equals(facility.optString("id"))
                    && booking.optString("bookingstatus").matches("P|A|AT")) {
                standing++;
            }
        }
        if (facility.has("bookLimit") && standing >= facility.optInt("bookLimit")) {
            throw new Dispatch.Fail(BOOK_LIMIT);
        }
        return new JSONArray().put(c.store.insert("booking", "bookingid", new JSONObject().put("facilityid", facility.optString("id"))
                .put("profileId", profile.optString("profileId")).put("companyId", profile.optString("companyId"))
                .put("bookingdate", date).put("slotIds", slots.replace(" ", ""))
                .put("bookingstatus", "Y".equals(facility.optString("autoapproval")) ? "AT" : "P")
                .put("bookingremark", "").put("latesttime", now())));
    }

    /** A booking as the lists and the details show it: the stored row with its facility, resident and slots. */
    private static JSONObject view(Call c, JSONObject booking) throws JSONException {
        JSONObject out = new JSONObject(booking.toString());
        JSONObject facility = c.store.find("facility", "id", booking.optString("facilityid"));
        if (facility != null) {
            out.put("facilityname", facility.optString("name")).put("facilitytype", facility.optString("type"))
                    .put("facilityicon", facility.optString("icon"));
        }
        JSONObject profile = c.store.find("profile", "profileId", booking.optString("profileId"));
        JSONObject user = profile == null ? null : c.store.find("user", "userId", profile.optString("userId"));
        JSONObject unit = profile == null ? null : c.store.find("unit", "unitId", profile.optString("unitId"));
        out.put("residentname", user == null ? "" : user.optString("userName")).put("unit", unit == null ? "" : unit.optString("unit"));
        JSONArray slots = new JSONArray();
        for (String id : booking.optString("slotIds").split(",")) {
            JSONObject slot = c.store.find("facilitySlot", "slotid", id);
            if (slot != null) {
                JSONObject court = c.store.find("facilityCourt", "courtid", slot.optString("courtid"));
                slots.put(new JSONObject().put("slotname", slot.optString("slotname"))
                        .put("courtname", court == null ? "" : court.optString("courtname")));
            }
        }
        // The screens parse "slot" again as a JSON array of {slotname, courtname}.
        return out.put("slot", slots.toString());
    }

    private Object bookings(Call c, boolean mine) throws Dispatch.Fail, JSONException {
        JSONObject profile = c.profile();
        List<JSONObject> rows = mine ? c.store.where("booking", "profileId", profile.optString("profileId"))
                : c.store.where("booking", "companyId", profile.optString("companyId"));
        List<JSONObject> views = new ArrayList<>();
        for (JSONObject booking : rows) {
            views.add(view(c, booking));
        }
        return nonEmpty(page(c, views, "bookingid", "facilityname"));
    }

    private JSONObject ownBooking(Call c, boolean admin) throws Dispatch.Fail {
        JSONObject profile = c.profile();
        JSONObject booking = c.store.find("booking", "bookingid", c.param("iBookingId"));
        if (booking == null || !booking.optString("companyId").equals(profile.optString("companyId"))
                || (!admin && !booking.optString("profileId").equals(profile.optString("profileId")))) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return booking;
    }

    private Object booking(Call c) throws Dispatch.Fail, JSONException {
        return new JSONArray().put(view(c, ownBooking(c, true)));
    }

    private Object deleteBooking(Call c) throws Dispatch.Fail {
        c.store.table("booking").remove(ownBooking(c, false));
        return new JSONArray();
    }

    /** A resident may only cancel their own booking; the estate's admins approve or reject any. */
    private Object updateBookingStatus(Call c) throws Dispatch.Fail, JSONException {
        String status = c.require("sStatus", Dispatch.NO_RECORD);
        boolean admin = !c.profile().optString("type").startsWith("RESIDENT");
        JSONObject booking = ownBooking(c, admin);
        booking.put("bookingstatus", status).put("bookingremark", c.param("sRemark")).put("latesttime", now());
        return new JSONArray().put(view(c, booking));
    }

    private List<JSONObject> myInvoices(Call c) throws Dispatch.Fail {
        return c.store.where("invoice", "profileId", c.profile().optString("profileId"));
    }

    private Object invoice(Call c) throws Dispatch.Fail, JSONException {
        for (JSONObject invoice : myInvoices(c)) {
            if (invoice.optString("invoiceId").equals(c.param("iInvoiceId"))) {
                JSONObject out = new JSONObject(invoice.toString());
                JSONArray payments = new JSONArray();
                for (JSONObject payment : c.store.where("payment", "status", "Paid")) {
                    if (String.valueOf(payment.optJSONArray("invoices")).contains("\"invoiceId\":\"" + invoice.optString("invoiceId") + "\"")) {
                        payments.put(new JSONObject().put("reference", payment.optString("referenceNo"))
                                .put("date", payment.optString("paymentDate")).put("paidType", payment.optString("paidType"))
                                .put("paymentType", payment.optString("paymentType")).put("paymentAmount", payment.optString("totalAmount")));
                    }
                }
                return new JSONArray().put(out.put("payment", payments.length() == 0 ? NULL : payments));
            }
        }
        throw new Dispatch.Fail(Dispatch.NO_RECORD);
    }

    private JSONObject setting(Call c) throws Dispatch.Fail {
        JSONObject setting = c.store.find("paymentSetting", "companyId", c.profile().optString("companyId"));
        if (setting == null) {
            throw new Dispatch.Fail(NOT_SUBSCRIBED);
        }
        return setting;
    }

    /** [{subscribed, setupOthPayment, invoices:[...]|"null"}]; sType "PENDING" keeps the unpaid ones. */
    private Object invoices(Call c) throws Dispatch.Fail, JSONException {
        JSONObject setting = setting(c);
        JSONArray invoices = new JSONArray();
        for (JSONObject invoice : myInvoices(c)) {
            String date = invoice.optString("invoiceDate");
            if ((!c.param("sType").equalsIgnoreCase("PENDING") || invoice.optString("status").equals("Pending"))
                    && (c.param("sSearchFrom").isEmpty() || date.compareTo(c.param("sSearchFrom")) >= 0)
                    && (c.param("sSearchTo").isEmpty() || date.compareTo(c.param("sSearchTo")) <= 0)) {
                invoices.put(new JSONObject(invoice.toString()).put("invoiceDate", shown(date, "dd MMM yyyy ")));
            }
        }
        invoices = page(c, toList(invoices), "invoiceId", "invoiceNo");
        return new JSONArray().put(new JSONObject().put("subscribed", setting.optString("subscribed"))
                .put("setupOthPayment", setting.optString("setupOthPayment"))
                .put("invoices", invoices.length() == 0 ? NULL : invoices));
    }

    private static List<JSONObject> toList(JSONArray rows) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            list.add(rows.optJSONObject(i));
        }
        return list;
    }

    /** [{account:[{id, accountName, bankName, bankNo}], invoice:[pending invoices paid to it]|"null"}] per bank account. */
    private Object invoicesByAccount(Call c) throws Dispatch.Fail, JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject account : c.store.where("paymentAccount", "companyId", c.profile().optString("companyId"))) {
            JSONArray invoices = new JSONArray();
            for (JSONObject invoice : myInvoices(c)) {
                if (invoice.optString("accountId").equals(account.optString("id")) && invoice.optString("status").equals("Pending")) {
                    invoices.put(invoice);
                }
            }
            if (invoices.length() > 0) {
                out.put(new JSONObject().put("account", new JSONArray().put(account)).put("invoice", invoices));
            }
        }
        return nonEmpty(out);
    }

    /**
     * Records a payment request and answers what the payment SDK needs to start it: the gateway
     * settings of the estate and the payer. It stays Pending: the gateway answers unpaid.
     */
    private Object addPayment(Call c, String paidType, String amount, String description) throws Dispatch.Fail, JSONException {
        JSONObject profile = c.profile();
        JSONObject user = c.user();
        JSONObject setting = setting(c);
        if (!amount.matches("\\d+(\\.\\d{1,2})?") || Double.parseDouble(amount) <= 0) {
            throw new Dispatch.Fail("INVALID_AMOUNT");
        }
        String email = c.param("sEmail").isEmpty() ? user.optString("email") : c.param("sEmail");
        JSONObject unit = c.store.find("unit", "unitId", profile.optString("unitId"));
        JSONObject payment = c.store.insert("payment", "id", new JSONObject().put("profileId", profile.optString("profileId"))
                .put("paidType", paidType).put("paymentType", "ONLINE").put("status", "Pending")
                .put("totalAmount", amount).put("amount", amount).put("description", description).put("email", email)
                .put("payerName", user.optString("userName")).put("payerEmail", email)
                .put("invoices", invoices(c, c.param("arrInvoices"))).put("invoiceno", c.param("sInvoiceNo"))
                .put("remark", c.param("sRemark")).put("unitno", unit == null ? "" : unit.optString("unit"))
                .put("createdtime", now()).put("paymentdate", now().substring(0, 10)).put("paymentDate", now().substring(0, 10))
                .put("paymentmonth", now().substring(0, 7)).put("sharelink", ""));
        String paymentId = "PJH" + payment.optString("id");
        payment.put("paymentid", paymentId).put("referenceno", paymentId).put("referenceNo", paymentId);
        return new JSONArray().put(new JSONObject().put("paymentid", paymentId).put("ordernumber", paymentId)
                .put("serviceid", setting.optString("serviceid")).put("password", setting.optString("password"))
                .put("merchantreturnurl", setting.optString("merchantreturnurl")).put("ghlgateway", setting.optString("ghlgateway"))
                .put("name", user.optString("userName")).put("mobile", user.optString("mobile")).put("email", email)
                .put("custip", "127.0.0.1"));
    }

    /** The invoices a payment covers, from arrInvoices ("invoiceId,amount||invoiceId,amount"). */
    private static JSONArray invoices(Call c, String list) throws JSONException {
        JSONArray out = new JSONArray();
        for (String item : list.split("\\|\\|")) {
            String[] parts = item.split(",");
            JSONObject invoice = c.store.find("invoice", "invoiceId", parts[0].trim());
            if (invoice != null) {
                out.put(new JSONObject().put("invoiceId", invoice.optString("invoiceId")).put("invoiceNo", invoice.optString("invoiceNo"))
                        .put("invoiceAmount", parts.length > 1 ? parts[1].trim() : invoice.optString("balance"))
                        .put("invoiceDate", invoice.optString("invoiceDate")));
            }
        }
        return out;
    }

    /** The manual payments (paidType MANUAL) or the paid ones (status Paid), newest first, with their invoices. */
    private Object list(List<JSONObject> payments, String which) throws Dispatch.Fail, JSONException {
        JSONArray out = new JSONArray();
        for (int i = payments.size() - 1; i >= 0; i--) {
            JSONObject payment = payments.get(i);
            if (payment.optString("paidType").equals(which) || payment.optString("status").equals(which)) {
                out.put(new JSONObject(payment.toString()).put("invoices", payment.optJSONArray("invoices") == null
                        ? new JSONArray() : payment.optJSONArray("invoices"))
                        .put("paymentDate", shown(payment.optString("createdtime"), "dd MMM yyyy, hh:mm aa")));
            }
        }
        return nonEmpty(out);
    }

    private Object statements(Call c) throws Dispatch.Fail, JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : c.store.where("statement", "profileId", c.profile().optString("profileId"))) {
            String date = row.optString("date");
            if ((c.param("sSearchFrom").isEmpty() || date.compareTo(c.param("sSearchFrom")) >= 0)
                    && (c.param("sSearchTo").isEmpty() || date.compareTo(c.param("sSearchTo")) <= 0)) {
                rows.add(new JSONObject(row.toString()).put("date", shown(date, "dd MMM yyyy"))
                        .put("html", c.link("http", row.optString("html"))));
            }
        }
        return nonEmpty(page(c, rows, "statementId", "name"));
    }

    private JSONObject buzzOf(Call c) throws Dispatch.Fail {
        return c.store.find("paymentBuzz", "profileId", c.profile().optString("profileId"));
    }

    private Object subscription(Call c) throws Dispatch.Fail, JSONException {
        JSONObject setting = setting(c);
        JSONObject buzz = buzzOf(c);
        return new JSONArray().put(new JSONObject().put("subscribed", setting.optString("subscribed")).put("buzzed", buzz == null ? "N" : "Y")
                .put("buzzedtime", buzz == null ? "" : buzz.optString("buzzedtime")));
    }

    /** Tells the management that the resident wants online payment; the last time is kept. */
    private Object buzz(Call c) throws Dispatch.Fail, JSONException {
        JSONObject buzz = buzzOf(c);
        if (buzz == null) {
            buzz = c.store.insert("paymentBuzz", "id", new JSONObject().put("profileId", c.profile().optString("profileId")));
        }
        buzz.put("buzzedtime", now());
        return new JSONArray().put(new JSONObject().put("buzzedtime", buzz.optString("buzzedtime")));
    }
}
