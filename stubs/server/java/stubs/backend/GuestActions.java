// Stand-in for the estate backend, which can't be had here: the guest-mode actions (property
// projects by category, their news, events and FAQ, bookmarks and registrations of interest), the
// e-loyalty membership and its promotions and redemptions, the in-app ads (an ad service, not
// rebuilt: plain ad entries from the seed, and a plain page for each) and the merchant directory's
// REST paths (nearby stores, categories, a store's details and products) with its store reviews.
// Answered from the store (seed tables projectCategory, project, projectNews, projectEvent,
// projectFaq, projectTagCategory, projectBookmark, membership, promotion, promoCategory, promoCode, iadv,
// merchantStore, merchantCategory, merchantProduct; stubs/server/seed/guest.json) and the request.
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class GuestActions implements Dispatch.Domain {

    private static final String NULL = "null";

    @Override
    public void register(Dispatch d) {
        d.on("getProject", this::projects);
        d.on("getProjectNews2", c -> rows(c.store.table("projectNews")));
        d.on("getProjectEvents", c -> rows(c.store.table("projectEvent")));
        d.on("getProjectFAQ", c -> rows(c.store.table("projectFaq")));
        d.on("addProjectBookmark", this::bookmark);
        d.on("addProjectRegistration", this::register);
        d.on("getMembershipInfo", this::membership);
        d.on("getPromotionList", this::promotions);
        d.on("getPromotionDetail", this::promotion);
        d.on("getPromoCategory", c -> rows(c.store.table("promoCategory")));
        d.on("redeemPromotion", this::redeem);
        d.on("getIadv", this::ad);
        d.on("updateReview", this::review);
        // the paths that answer without the sAction envelope (StandInServer.raw)
        d.on("/app/ad.php", this::adPage);
        d.on("/rest/nearbystore.php", this::nearbyStores);
        d.on("/rest/category.php", c -> new JSONObject().put("category", new JSONArray(c.store.table("merchantCategory"))));
        d.on("/rest/manage_products.php", c -> new JSONObject().put("Products",
                new JSONArray(c.store.where("merchantProduct", "storeid", c.param("storeid")))));
        d.on("/rest/detail_store.php", c -> new JSONObject().put("Stores",
                new JSONArray(c.store.where("merchantStore", "store_id", c.param("store_id")))));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    private static JSONArray rows(List<JSONObject> rows) throws Dispatch.Fail {
        if (rows.isEmpty()) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return new JSONArray(rows);
    }

    /** A project with the bookmark of the user iCompanyUserId ("Y"/"N"). */
    private static JSONObject project(Call c, JSONObject project) throws JSONException {
        JSONObject bookmark = null;
        for (JSONObject row : c.store.where("projectBookmark", "projectId", project.optString("projectId"))) {
            if (row.optString("userId").equals(c.param("iCompanyUserId"))) {
                bookmark = row;
            }
        }
        return new JSONObject(project.toString()).put("userBookmark", bookmark == null ? "N" : bookmark.optString("bookmark"));
    }

    /** {CATEGORY:[{catId, catName, PROJECT:[...]|"null"}], FEATURED_PROJECT:[...]|"null", TAG_CATEGORY:[{tagCatName, TAG:[{tagName}]}]}. */
    private Object projects(Call c) throws Dispatch.Fail, JSONException {
        JSONArray categories = new JSONArray();
        JSONArray featured = new JSONArray();
        for (JSONObject category : c.store.table("projectCategory")) {
            JSONArray projects = new JSONArray();
            for (JSONObject project : c.store.where("project", "catId", category.optString("catId"))) {
                projects.put(project(c, project));
                if ("Y".equals(project.optString("featured"))) {
                    featured.put(project(c, project));
                }
            }
            categories.put(new JSONObject().put("catId", category.optString("catId")).put("catName", category.optString("catName"))
                    .put("PROJECT", projects.length() == 0 ? NULL : projects));
        }
        if (categories.length() == 0) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return new JSONObject().put("CATEGORY", categories).put("FEATURED_PROJECT", featured.length() == 0 ? NULL : featured)
                .put("TAG_CATEGORY", new JSONArray(c.store.table("projectTagCategory")));
    }

    private Object bookmark(Call c) throws Dispatch.Fail, JSONException {
        String userId = c.session().optString("userId");
        String projectId = c.require("iProjectId", Dispatch.NO_RECORD);
        if (c.store.find("project", "projectId", projectId) == null) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        JSONObject row = null;
        for (JSONObject bookmark : c.store.where("projectBookmark", "projectId", projectId)) {
            if (bookmark.optString("userId").equals(userId)) {
                row = bookmark;
            }
        }
        if (row == null) {
            row = c.store.insert("projectBookmark", "id", new JSONObject().put("projectId", projectId).put("userId", userId));
        }
        row.put("bookmark", "Y".equals(c.param("sBookmark")) ? "Y" : "N");
        return NULL;
    }

    /** A guest's interest in a project: name, a phone and the e-mail are needed. */
    private Object register(Call c) throws Dispatch.Fail, JSONException {
        String projectId = c.require("iProjectId", Dispatch.NO_RECORD);
        if (c.store.find("project", "projectId", projectId) == null) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        JSONObject row = new JSONObject().put("projectId", projectId).put("name", c.require("sName", "EMPTY_NAME"))
                .put("email", c.require("sEmail", "EMPTY_EMAIL")).put("mobile", c.require("sMobile", "EMPTY_MOBILE"))
                .put("createdTime", now());
        for (String key : new String[] {"sAddress", "sCity", "sPostcode", "sOfficeNo", "sHouseNo", "sProjectType", "sPrecinct"}) {
            row.put(key, c.param(key));
        }
        return new JSONArray().put(c.store.insert("projectRegistration", "id", row));
    }

    private JSONObject member(Call c) throws Dispatch.Fail {
        return c.store.find("membership", "userId", c.session().optString("userId"));
    }

    private Object membership(Call c) throws Dispatch.Fail {
        JSONObject member = member(c);
        if (member == null) {
            throw new Dispatch.Fail("NO_MEMBERSHIP");
        }
        return member;
    }

    private static String today() {
        return now().substring(0, 10);
    }

    /** Running promotions whose title has sKeyword, of the categories in arrCategoryId, after iLastId. */
    private Object promotions(Call c) throws Dispatch.Fail {
        List<JSONObject> out = new ArrayList<>();
        String keyword = c.param("sKeyword").toLowerCase(Locale.ENGLISH);
        // PromotionFilterFragment sends the ids joined by commas, Base64-encoded.
        String categories = new String(java.util.Base64.getDecoder().decode(c.param("arrCategoryId")), java.nio.charset.StandardCharsets.UTF_8);
        long lastId = c.param("iLastId").matches("\\d+") ? Long.parseLong(c.param("iLastId")) : 0;
        int limit = c.param("iLimit").matches("\\d+") ? Integer.parseInt(c.param("iLimit")) : Integer.MAX_VALUE;
        for (JSONObject promotion : c.store.table("promotion")) {
            if (promotion.optString("endDate").compareTo(today()) >= 0 && out.size() < limit
                    && (lastId == 0 || promotion.optLong("promoId") > lastId)
                    && promotion.optString("title").toLowerCase(Locale.ENGLISH).contains(keyword)
                    && (categories.isEmpty() || ("," + categories + ",").contains("," + promotion.optString("categoryId") + ","))) {
                out.add(promotion);
            }
        }
        return rows(out);
    }

    private JSONObject promotionRow(Call c) throws Dispatch.Fail {
        JSONObject promotion = c.store.find("promotion", "promoId", c.param("iPromoId"));
        if (promotion == null) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return promotion;
    }

    private List<JSONObject> redemptions(Call c, JSONObject promotion, boolean mine) throws Dispatch.Fail {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : c.store.where("redemption", "promoId", promotion.optString("promoId"))) {
            if (!mine || row.optString("userId").equals(c.session().optString("userId"))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The promotion with what is left to redeem and the user's last redemption ("null" if none). */
    private Object promotion(Call c) throws Dispatch.Fail, JSONException {
        JSONObject promotion = promotionRow(c);
        List<JSONObject> mine = redemptions(c, promotion, true);
        int left = promotion.optInt("standardMaxRedeem") - redemptions(c, promotion, false).size();
        return new JSONObject(promotion.toString()).put("remainingRedemption", String.valueOf(Math.max(left, 0)))
                .put("LAST_REDEMPTION", mine.isEmpty() ? NULL : mine.get(mine.size() - 1));
    }

    /** FULLY_REDEEMED when none is left, USER_REDEMPTION_EXCEEDED past uniqueUserRedeem, NO_MEMBERSHIP without a card. */
    private Object redeem(Call c) throws Dispatch.Fail, JSONException {
        JSONObject promotion = promotionRow(c);
        if (member(c) == null) {
            throw new Dispatch.Fail("NO_MEMBERSHIP");
        }
        if (redemptions(c, promotion, false).size() >= promotion.optInt("standardMaxRedeem")) {
            throw new Dispatch.Fail("FULLY_REDEEMED");
        }
        if (redemptions(c, promotion, true).size() >= promotion.optInt("uniqueUserRedeem", 1)) {
            throw new Dispatch.Fail("USER_REDEMPTION_EXCEEDED");
        }
        JSONObject row = c.store.insert("redemption", "redeemId", new JSONObject().put("promoId", promotion.optString("promoId"))
                .put("userId", c.session().optString("userId")).put("redeemTime", now()));
        String code = "UNIQUE".equals(promotion.optString("codeType"))
                ? promotion.optString("promoId") + "-" + row.optString("redeemId") : promotion.optString("standardCode");
        return row.put("redeemCodeId", row.optString("redeemId")).put("redeemCode", code);
    }

    /** [{advId, advType}]: the estate's running ad of the type asked for. */
    private Object ad(Call c) throws Dispatch.Fail, JSONException {
        for (JSONObject ad : c.store.where("iadv", "companyId", c.profile().optString("companyId"))) {
            if (ad.optString("advType").equalsIgnoreCase(c.param("sType"))) {
                return new JSONArray().put(new JSONObject().put("advId", ad.optString("advId")).put("advType", ad.optString("advType")));
            }
        }
        throw new Dispatch.Fail(Dispatch.NO_RECORD);
    }

    /** The ad's plain page: its title and text. */
    private Object adPage(Call c) throws Dispatch.Fail {
        JSONObject ad = c.store.find("iadv", "advId", c.param("iAdId"));
        if (ad == null || !ad.optString("companyId").equals(c.param("iCompany"))) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return "<html><body><h3>" + ad.optString("title") + "</h3><p>" + ad.optString("text") + "</p></body></html>";
    }

    private Object review(Call c) throws Dispatch.Fail, JSONException {
        JSONObject store = c.store.find("merchantStore", "store_id", c.require("iStoreId", Dispatch.NO_RECORD));
        String rating = c.param("iRating");
        if (store == null || !rating.matches("[1-5]")) {
            throw new Dispatch.Fail("INVALID_REVIEW");
        }
        c.store.insert("merchantReview", "id", new JSONObject().put("storeId", store.optString("store_id"))
                .put("rating", rating).put("review", c.param("sReview")));
        int count = 0;
        double sum = 0;
        for (JSONObject review : c.store.where("merchantReview", "storeId", store.optString("store_id"))) {
            count++;
            sum += review.optDouble("rating");
        }
        String average = String.format(Locale.ENGLISH, "%.1f", sum / count);
        store.put("ratting", average).put("overall", average).put("total_review", String.valueOf(count));
        return "Review saved";
    }

    /** {"Stores":[...]} nearest first from lat/long, rows from..to (of a category_id, matching search); a page past the end is {"id":{"id":"0"}}. */
    private Object nearbyStores(Call c) throws JSONException {
        double lat = parse(c.param("lat"));
        double lng = parse(c.param("long"));
        String search = c.param("search").toLowerCase(Locale.ENGLISH);
        List<JSONObject> stores = new ArrayList<>();
        for (JSONObject store : c.store.table("merchantStore")) {
            if ((c.param("category_id").isEmpty() || store.optString("categoery_id").equals(c.param("category_id")))
                    && store.optString("name").toLowerCase(Locale.ENGLISH).contains(search)) {
                double km = distanceKm(lat, lng, parse(store.optString("lat")), parse(store.optString("long")));
                stores.add(new JSONObject(store.toString()).put("latitude", store.optString("lat"))
                        .put("longitude", store.optString("long")).put("distance", String.format(Locale.ENGLISH, "%.2f", km)));
            }
        }
        stores.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
        int from = (int) parse(c.param("from"));
        int to = c.param("to").isEmpty() ? stores.size() : (int) parse(c.param("to"));
        JSONArray page = new JSONArray();
        for (int i = Math.max(from, 0); i < Math.min(to, stores.size()); i++) {
            page.put(stores.get(i));
        }
        return page.length() == 0 && from > 0 ? new JSONObject().put("id", new JSONObject().put("id", "0")) : new JSONObject().put("Stores", page);
    }

    private static double parse(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
