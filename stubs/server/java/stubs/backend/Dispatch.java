// Stand-in for the estate backend, which can't be had here: the sAction dispatch. Each domain's
// actions are one class of this package that implements Domain and is listed in domains(); its
// register() calls on("action", call -> data) for each action. A handler reads the request through
// Call and the data through Store, returns the reply's data (a JSONArray; a JSONObject or String
// only for the actions that WebService reads as text, i.e. its "string" lists) and throws Fail
// with the error code the app compares (NO_RECORD for an empty list, ...). The reply is then
// {"status":"Success","data":...} or {"status":"Fail","data":code[,"reason":...]}.
package stubs.backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class Dispatch {

    /** One domain's actions; register() names each action and its handler. */
    public interface Domain {
        void register(Dispatch dispatch);
    }

    public interface Action {
        Object run(Call call) throws Fail, JSONException;
    }

    /** A refusal: {"status":"Fail","data":code}, with "reason" only where the app reads it (NOT_BELONGS). */
    public static final class Fail extends Exception {
        final String code;
        final Object reason;

        public Fail(String code) {
            this(code, null);
        }

        public Fail(String code, Object reason) {
            super(code);
            this.code = code;
            this.reason = reason;
        }
    }

    public static final String NO_RECORD = "No Record";
    public static final String INVALID_TOKEN = "INVALID_TOKEN";
    public static final String NOT_BELONGS = "NOT_BELONGS";

    /** The domains of this server; a part adds its class here. */
    private static Domain[] domains() {
        return new Domain[] {
                new StartFlowActions(),
                new NotificationActions(),
                new BleActions(),
                new VisitorResidentActions(),
                new EstateActions(),
                new SignUpActions(),
                new PaymentActions(),
                new GuestActions(),
                new KeyCollectionActions(),
                new NoticeActions(),
                new PollActions(),
                new VisitorGuardActions(),
                new DefectActions(),
                new PanicActions(),
                new ReportActions(),
                new CameraActions(),
        };
    }

    private final Map<String, Action> actions = new HashMap<>();

    Dispatch() {
        for (Domain domain : domains()) {
            domain.register(this);
        }
    }

    public void on(String action, Action handler) {
        if (actions.put(action, handler) != null) {
            throw new IllegalStateException("Two handlers for " + action);
        }
    }

    JSONObject run(Call call) {
        try {
            Action action = actions.get(call.action());
            try {
                if (action == null) {
                    throw new Fail("Unknown action: " + call.action());
                }
                return new JSONObject().put("status", "Success").put("data", action.run(call));
            } catch (Fail fail) {
                JSONObject reply = new JSONObject().put("status", "Fail").put("data", fail.code);
                return fail.reason == null ? reply : reply.put("reason", fail.reason);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
