// Stand-in for the estate backend, which can't be had here: the BLE access actions (smart locks
// and barrier gates a user may open and the entries logged, lift boards per block and level, the
// lift/card configuration lists, BLE2 gate controllers and their card-sync transactions), each
// answered from the store (seed tables bleLock, ble2, ble2Card, bleLift; for a visitor, those of
// their visit's estate) and the request.
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class BleActions implements Dispatch.Domain {

    private static final String NULL = "null";
    private static final String[] LOCK_FIELDS = {"name", "pairingcode", "password", "serialno", "model"};

    @Override
    public void register(Dispatch d) {
        d.on("getSmartAccess", this::smartAccess);
        d.on("getVisitorSmartLock", this::visitorSmartLock);
        d.on("addResidentEntry", this::addResidentEntry);
        d.on("getBleLiftAcess", c -> liftAccess(c, false));
        d.on("getBleLiftAcessVisitor", c -> liftAccess(c, true));
        d.on("configBleController", this::configController);
        d.on("configBleCard", this::configCard);
        d.on("getBLE2", this::ble2List);
        d.on("getBLE2Transactions", this::ble2Transactions);
        d.on("syncBLE2UHFNo", this::syncBle2);
        d.on("completeSyncBLE2", this::completeSyncBle2);
    }

    private static List<JSONObject> ofCompany(Call c, String table) throws Dispatch.Fail {
        return c.store.where(table, "companyId", c.profile().optString("companyId"));
    }

    private static Object listOrNull(JSONArray list) {
        return list.length() == 0 ? NULL : list;
    }

    private static JSONArray nonEmpty(JSONArray list) throws Dispatch.Fail {
        if (list.length() == 0) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return list;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    /** [{Lock:[{name,pairingcode,password,serialno,model,type,ACCESSGROUP|BOOKING}]|"null", BLE2:[{id,name,type,address}]|"null"}]. */
    private Object smartAccess(Call c) throws Dispatch.Fail, JSONException {
        JSONArray locks = new JSONArray();
        for (JSONObject lock : ofCompany(c, "bleLock")) {
            JSONObject out = new JSONObject(lock, LOCK_FIELDS).put("type", lock.optString("type"));
            for (String schedule : new String[] {"ACCESSGROUP", "BOOKING"}) {
                if (lock.optString("type").equals(schedule)) {
                    out.put(schedule, lock.has(schedule) ? lock.get(schedule) : NULL);
                }
            }
            locks.put(out);
        }
        JSONArray gates = new JSONArray();
        for (JSONObject gate : ofCompany(c, "ble2")) {
            gates.put(new JSONObject().put("id", gate.optString("BLE2Id")).put("name", gate.optString("BLE2Name"))
                    .put("type", gate.optString("type")).put("address", gate.optString("BLE2Address")));
        }
        if (locks.length() == 0 && gates.length() == 0) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return new JSONArray().put(new JSONObject().put("Lock", listOrNull(locks)).put("BLE2", listOrNull(gates)));
    }

    /**
     * The rows of the table open to visitors (visitorAccess "Y") in the estate of iVisitorId's
     * visit, one the session's user makes; else "No Record".
     */
    private static List<JSONObject> ofVisit(Call c, String table) throws Dispatch.Fail {
        JSONObject visit = c.store.find("visitor", "visitorId", c.require("iVisitorId", Dispatch.NO_RECORD));
        if (visit == null || !visit.optString("visitorMemberId").equals(c.session().optString("userId"))) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : c.store.where(table, "companyId", visit.optString("companyId"))) {
            if ("Y".equals(row.optString("visitorAccess"))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The locks a visit opens: [{Lock:[{name,pairingcode,password,serialno,model}]}]. */
    private Object visitorSmartLock(Call c) throws Dispatch.Fail, JSONException {
        JSONArray locks = new JSONArray();
        for (JSONObject lock : ofVisit(c, "bleLock")) {
            locks.put(new JSONObject(lock, LOCK_FIELDS));
        }
        return new JSONArray().put(new JSONObject().put("Lock", nonEmpty(locks)));
    }

    /** Logs a check-in or check-out through a door or gate; returns the logged row. */
    private Object addResidentEntry(Call c) throws Dispatch.Fail, JSONException {
        JSONObject profile = c.profile();
        JSONObject entry = c.store.insert("residentEntry", "entryId", new JSONObject()
                .put("companyId", profile.optString("companyId"))
                .put("residentId", c.require("iResidentId", "Missing iResidentId"))
                .put("propertyId", c.param("iPropertyId"))
                .put("userType", c.param("sUserType"))
                .put("entryType", c.param("sEntryType"))
                .put("type", c.require("sType", "Missing sType"))
                .put("hardwareId", c.param("iHardwareId"))
                .put("remark", c.param("sRemark"))
                .put("time", now()));
        return new JSONArray().put(entry);
    }

    /** The bleLift rows grouped by block, then by the group field, each group listing the given fields of its rows. */
    private static JSONArray grouped(List<JSONObject> rows, String groupKey, String groupId, String[] groupFields,
            String[] rowFields) throws Dispatch.Fail, JSONException {
        Map<String, JSONObject> blocks = new LinkedHashMap<>();
        Map<String, JSONObject> groups = new LinkedHashMap<>();
        for (JSONObject row : rows) {
            String blockId = row.optString("blockId");
            JSONObject block = blocks.get(blockId);
            if (block == null) {
                block = new JSONObject().put("blockId", blockId).put("block", row.optString("block")).put(groupKey, new JSONArray());
                blocks.put(blockId, block);
            }
            String key = blockId + "/" + row.optString(groupId);
            JSONObject group = groups.get(key);
            if (group == null) {
                group = new JSONObject(row, groupFields).put("board", new JSONArray());
                groups.put(key, group);
                block.getJSONArray(groupKey).put(group);
            }
            group.getJSONArray("board").put(new JSONObject(row, rowFields));
        }
        return nonEmpty(new JSONArray(new ArrayList<>(blocks.values())));
    }

    /** [{blockId,block,level:[{levelId,levelNo,board:[{liftId,channelId,boardId,boardAddress,channel}]}]}]. */
    private Object liftAccess(Call c, boolean visitor) throws Dispatch.Fail, JSONException {
        return grouped(visitor ? ofVisit(c, "bleLift") : ofCompany(c, "bleLift"), "level", "levelId", new String[] {"levelId", "levelNo"},
                new String[] {"liftId", "channelId", "boardId", "boardAddress", "channel"});
    }

    /** [{blockId,block,lift:[{liftId,liftName,board:[{boardId,boardAddress,startId,endId}]}]}], one board once. */
    private Object configController(Call c) throws Dispatch.Fail, JSONException {
        List<JSONObject> boards = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (JSONObject row : ofCompany(c, "bleLift")) {
            if (!seen.contains(row.optString("boardId"))) {
                seen.add(row.optString("boardId"));
                boards.add(row);
            }
        }
        return grouped(boards, "lift", "liftId", new String[] {"liftId", "liftName"},
                new String[] {"boardId", "boardAddress", "startId", "endId"});
    }

    /** [{blockId,block,level:[{levelId,levelNo,board:[{channel,startId,endId}]}]}]. */
    private Object configCard(Call c) throws Dispatch.Fail, JSONException {
        return grouped(ofCompany(c, "bleLift"), "level", "levelId", new String[] {"levelId", "levelNo"},
                new String[] {"channel", "startId", "endId"});
    }

    private static List<JSONObject> transactions(Call c, String ble2Id) {
        return c.store.where("ble2Transaction", "BLE2Id", ble2Id);
    }

    /** [{BLE2Id,BLE2Name,BLE2Address,LAST_TRANSACTION:{date,totalCard,status}|"null"}]. */
    private Object ble2List(Call c) throws Dispatch.Fail, JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject gate : ofCompany(c, "ble2")) {
            List<JSONObject> done = transactions(c, gate.optString("BLE2Id"));
            out.put(new JSONObject(gate, new String[] {"BLE2Id", "BLE2Name", "BLE2Address"})
                    .put("LAST_TRANSACTION", done.isEmpty() ? NULL
                            : new JSONObject(done.get(done.size() - 1), new String[] {"date", "totalCard", "status"})));
        }
        return nonEmpty(out);
    }

    /** A gate's transactions, newest first: iLimit of those older than iLastId (all when 0 or absent). */
    private Object ble2Transactions(Call c) throws Dispatch.Fail, JSONException {
        c.profile();
        List<JSONObject> rows = transactions(c, c.require("iBLE2Id", Dispatch.NO_RECORD));
        long lastId = c.param("iLastId").isEmpty() ? 0 : Long.parseLong(c.param("iLastId"));
        int limit = c.param("iLimit").isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(c.param("iLimit"));
        JSONArray out = new JSONArray();
        for (int i = rows.size() - 1; i >= 0 && out.length() < limit; i--) {
            JSONObject row = rows.get(i);
            if (lastId <= 0 || row.optLong("id") < lastId) {
                out.put(new JSONObject(row, new String[] {"id", "date", "totalCard", "status"}));
            }
        }
        return nonEmpty(out);
    }

    /** Opens a sync of the gate's UHF cards: {TransactionId, UHF:[card numbers]}. */
    private Object syncBle2(Call c) throws Dispatch.Fail, JSONException {
        String ble2Id = c.require("iBLE2Id", Dispatch.NO_RECORD);
        if (c.store.find("ble2", "BLE2Id", ble2Id) == null) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        JSONArray cards = new JSONArray();
        for (JSONObject card : c.store.where("ble2Card", "BLE2Id", ble2Id)) {
            cards.put(card.optString("UHF"));
        }
        JSONObject transaction = c.store.insert("ble2Transaction", "id", new JSONObject()
                .put("BLE2Id", ble2Id).put("date", now()).put("totalCard", String.valueOf(cards.length()))
                .put("status", "Pending").put("by", c.profile().optString("profileId")));
        return new JSONObject().put("TransactionId", transaction.optString("id")).put("UHF", cards);
    }

    private Object completeSyncBle2(Call c) throws Dispatch.Fail, JSONException {
        c.profile();
        JSONObject transaction = c.store.find("ble2Transaction", "id", c.require("iTransactionId", Dispatch.NO_RECORD));
        if (transaction == null) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        transaction.put("status", "Completed").put("completed", now());
        return new JSONArray().put(new JSONObject(transaction, new String[] {"id", "date", "totalCard", "status"}));
    }
}
