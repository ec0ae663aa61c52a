// Stand-in for the estate backend, which can't be had here: the notification inbox (list, read,
// delete) and the push registration of devices, answered from the store and the request. Pushing
// itself is Google's service; a test or the start command hands the app's messaging service the
// message instead.
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class NotificationActions implements Dispatch.Domain {

    @Override
    public void register(Dispatch d) {
        d.on("getNotifications2", this::notifications);
        d.on("updtNotificationStatus", this::status);
        d.on("updtNotificationStatus2", this::status);
        d.on("deleteAllNotification", this::deleteAll);
        d.on("registerDevice", this::registerDevice);
        d.on("registerVisitorDevice", this::registerVisitorDevice);
    }

    private static List<JSONObject> inbox(Call c) throws Dispatch.Fail {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject n : c.store.where("notification", "profileId", c.profile().optString("profileId"))) {
            if (!"Y".equals(n.optString("deleted"))) {
                out.add(0, n);
            }
        }
        return out;
    }

    /** The profile's notifications, newest first, from offset iLastId, at most iLimit of them. */
    private Object notifications(Call c) throws Dispatch.Fail, JSONException {
        List<JSONObject> all = inbox(c);
        int from = c.param("iLastId").isEmpty() ? 0 : Integer.parseInt(c.param("iLastId"));
        int limit = c.param("iLimit").isEmpty() ? all.size() : Integer.parseInt(c.param("iLimit"));
        JSONArray out = new JSONArray();
        for (JSONObject n : all.subList(Math.min(from, all.size()), Math.min(from + limit, all.size()))) {
            JSONObject sender = c.store.find("user", "userId", n.optString("senderId"));
            out.put(new JSONObject().put("id", n.optString("notificationId"))
                    .put("userphoto", sender == null ? "" : sender.optString("userPhoto"))
                    .put("gender", sender == null ? "" : sender.optString("userGender"))
                    .put("title", n.optString("title")).put("createdtime", n.optString("createdTime"))
                    .put("content", n.optString("body")).put("read", n.optString("read", "N"))
                    .put("type", n.optString("type")).put("typeid", n.optString("typeId"))
                    .put("senderid", n.optString("senderId")));
        }
        if (out.length() == 0) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return out;
    }

    /** sStatusType READ marks the user's notification read, DELETE takes it out of the inbox. */
    private Object status(Call c) throws Dispatch.Fail, JSONException {
        JSONObject n = c.store.find("notification", "notificationId", c.require("iNotificationId", Dispatch.NO_RECORD));
        JSONObject profile = n == null ? null : c.store.find("profile", "profileId", n.optString("profileId"));
        if (profile == null || !profile.optString("userId").equals(c.session().optString("userId"))) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        n.put("DELETE".equalsIgnoreCase(c.param("sStatusType")) ? "deleted" : "read", "Y");
        return new JSONArray();
    }

    private Object deleteAll(Call c) throws Dispatch.Fail, JSONException {
        for (JSONObject n : inbox(c)) {
            n.put("deleted", "Y");
        }
        return new JSONArray();
    }

    /** Keeps the device's push token for the session's user, one row a device. */
    private Object registerDevice(Call c) throws Dispatch.Fail, JSONException {
        return device(c, c.session().optString("userId"), "");
    }

    private Object registerVisitorDevice(Call c) throws Dispatch.Fail, JSONException {
        return device(c, "", c.require("iVisitorId", Dispatch.NO_RECORD));
    }

    private static Object device(Call c, String userId, String visitorId) throws JSONException {
        JSONObject row = c.store.find("device", "deviceId", c.param("sDeviceId"));
        if (row == null) {
            row = c.store.insert("device", "id", new JSONObject().put("deviceId", c.param("sDeviceId")));
        }
        row.put("userId", userId).put("visitorId", visitorId).put("platform", c.param("sPlatform"))
                .put("owner", c.param("sOwner")).put("active", c.param("sActive"))
                .put("model", c.param("sModel")).put("regId", c.param("sRegId"));
        return new JSONArray();
    }
}
