// Stand-in for the estate backend, which can't be had here: the live-view action, answering the
// CCTV cameras of the session's estate from the store (table camera).
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CameraActions implements Dispatch.Domain {

    @Override
    public void register(Dispatch d) {
        d.on("getCameras", this::cameras);
    }

    /** [{id, name, brand, model, location, url}] of the cameras of iCompanyId, which must be the session's estate. */
    private Object cameras(Call c) throws Dispatch.Fail, JSONException {
        String companyId = c.profile().optString("companyId");
        if (!companyId.equals(c.param("iCompanyId"))) {
            throw new Dispatch.Fail(Dispatch.NOT_BELONGS, "iCompanyId " + c.param("iCompanyId"));
        }
        JSONArray rows = new JSONArray();
        for (JSONObject camera : c.store.where("camera", "companyId", companyId)) {
            JSONObject row = new JSONObject().put("id", camera.optString("cameraId"));
            for (String key : new String[]{"name", "brand", "model", "location", "url"}) {
                row.put(key, camera.opt(key));
            }
            rows.put(row);
        }
        if (rows.length() == 0) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return rows;
    }
}
