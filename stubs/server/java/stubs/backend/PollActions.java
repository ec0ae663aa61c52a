// Stand-in for the estate backend, which can't be had here: the e-polling actions. A poll (table
// poll) holds its questions and their lettered options; each vote is a row of pollVote (pollingId,
// userId, optionId), one set per voter, and every count and percentage is worked out from those
// rows. Status: A active, T past its expiry, C cancelled.
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class PollActions implements Dispatch.Domain {

    @Override
    public void register(Dispatch d) {
        d.on("getPollings", this::pollings);
        d.on("getPollings2", this::pollings);
        d.on("getPolling", c -> new JSONArray().put(view(c, poll(c), true)));
        d.on("getPolling2", c -> new JSONArray().put(view(c, poll(c), true)));
        d.on("addPolling", this::add);
        d.on("addPolling2", this::add);
        d.on("editPolling", c -> touch(poll(c).put("expiry", c.require("sExpiryDate", "Missing sExpiryDate"))));
        d.on("cancelPolling", c -> touch(poll(c).put("cancelled", "Y")));
        d.on("deletePolling", this::delete);
        d.on("doPolling", this::vote);
        d.on("doPolling2", this::vote);
        d.on("getAdminsAndCommittee", this::adminsAndCommittee);
        d.on("countSelectedRecipient", this::countRecipients);
    }

    /** The poll role of a profile type: ADMIN, COMMITTEE, RESIDENTOWNER or RESIDENT. */
    static String role(String profileType) {
        return "OWNER".equals(profileType) || "STAFF".equals(profileType) ? "ADMIN" : profileType;
    }

    private static JSONObject poll(Call c) throws Dispatch.Fail {
        JSONObject poll = c.store.find("poll", "pollingId", c.require("iPollingId", Dispatch.NO_RECORD));
        if (poll == null || !poll.optString("companyId").equals(c.profile().optString("companyId"))) {
            throw new Dispatch.Fail(Dispatch.NO_RECORD);
        }
        return poll;
    }

    private static Object touch(JSONObject poll) throws JSONException {
        poll.put("modifiedtime", NoticeActions.now());
        return new JSONArray();
    }

    private static Date expiry(JSONObject poll) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(poll.optString("expiry"));
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    private static String status(JSONObject poll) {
        return "Y".equals(poll.optString("cancelled")) ? "C" : expiry(poll).before(new Date()) ? "T" : "A";
    }

    /** The roles a poll is shared with; the first poll screens send ALL (owners and residents) or OWNER. */
    private static Set<String> participants(JSONObject poll) {
        String participant = poll.optString("participant");
        participant = "ALL".equals(participant) ? "RESIDENTOWNER,RESIDENT" : "OWNER".equals(participant) ? "RESIDENTOWNER" : participant;
        return new HashSet<>(Arrays.asList(participant.split(",")));
    }

    /** A poll as the app reads it, with the counts of the stored votes; questions only when asked. */
    private static JSONObject view(Call c, JSONObject poll, boolean withQuestions) throws Dispatch.Fail, JSONException {
        String userId = c.user().optString("userId");
        List<JSONObject> votes = c.store.where("pollVote", "pollingId", poll.optString("pollingId"));
        Set<String> voters = new HashSet<>();
        Set<String> mine = new HashSet<>();
        for (JSONObject vote : votes) {
            voters.add(vote.optString("userId"));
            if (vote.optString("userId").equals(userId)) {
                mine.add(vote.optString("optionId"));
            }
        }
        String status = status(poll);
        Set<String> roles = participants(poll);
        JSONObject creator = c.store.find("user", "userId", poll.optString("creatorId"));
        long days = Math.max(0, (expiry(poll).getTime() - System.currentTimeMillis() + 86399999L) / 86400000L);
        JSONObject out = new JSONObject()
                .put("pollingId", poll.optString("pollingId"))
                .put("pollingTittle", poll.optString("title"))
                .put("pollingDesc", poll.optString("desc"))
                .put("participant", poll.optString("participant"))
                .put("minimumResponse", poll.optString("minimumResponse", "0"))
                .put("maximunResponse", poll.optString("maxResponse", "0"))
                .put("winPercentage", poll.optString("winPercentage", "0"))
                .put("totalResponse", String.valueOf(voters.size()))
                .put("pollingStatus", status)
                .put("expiryDays", String.valueOf(days))
                .put("pollingExpiry", new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.ENGLISH).format(expiry(poll)))
                .put("modifiedtime", poll.optString("modifiedtime"))
                .put("canVote", "A".equals(status) && roles.contains(role(c.profile().optString("type"))) ? "Y" : "N")
                .put("voted", mine.isEmpty() ? "N" : "Y")
                .put("creatorId", poll.optString("creatorId"))
                .put("creatorName", creator == null ? "" : creator.optString("userName"))
                .put("creatorGender", creator == null ? "" : creator.optString("userGender"))
                .put("creatorPhoto", creator == null ? "" : creator.optString("userPhoto"))
                .put("hasAdmin", roles.contains("ADMIN") ? "Y" : "N")
                .put("hasCommittee", roles.contains("COMMITTEE") ? "Y" : "N")
                .put("hasResidentOwner", roles.contains("RESIDENTOWNER") ? "Y" : "N")
                .put("hasResident", roles.contains("RESIDENT") ? "Y" : "N");
        if (!withQuestions) {
            return out;
        }
        JSONArray questions = new JSONArray();
        JSONArray stored = poll.optJSONArray("questions");
        for (int q = 0; stored != null && q < stored.length(); q++) {
            JSONObject question = stored.getJSONObject(q);
            JSONArray options = new JSONArray();
            String selected = "";
            JSONArray storedOptions = question.getJSONArray("options");
            for (int o = 0; o < storedOptions.length(); o++) {
                JSONObject option = storedOptions.getJSONObject(o);
                String optionId = option.optString("optionId");
                int count = 0;
                for (JSONObject vote : votes) {
                    if (vote.optString("optionId").equals(optionId)) {
                        count++;
                    }
                }
                if (mine.contains(optionId)) {
                    selected = optionId;
                }
                options.put(new JSONObject().put("optionId", optionId).put("option", option.optString("option"))
                        .put("optionAnswer", option.optString("optionAnswer")).put("optionResponse", String.valueOf(count))
                        .put("responsePercentage", String.valueOf(voters.isEmpty() ? 0 : count * 100 / voters.size())));
            }
            questions.put(new JSONObject().put("question", question.optString("question"))
                    .put("questionDescription", question.optString("questionDescription"))
                    .put("answer", selected.isEmpty() ? "" : new JSONObject().put("selectedOptionId", selected))
                    .put("Options", options));
        }
        return out.put("Questions", questions);
    }

    /**
     * The company's polls matching sKeyword: with sType MY those the user created, otherwise those
     * shared with the user's role (an admin, sRole ADMIN, sees every poll).
     */
    private Object pollings(Call c) throws Dispatch.Fail, JSONException {
        String keyword = c.param("sKeyword").toLowerCase(Locale.ROOT);
        String userId = c.user().optString("userId");
        String role = role(c.profile().optString("type"));
        boolean mine = "MY".equals(c.param("sType"));
        JSONArray out = new JSONArray();
        for (JSONObject poll : c.store.where("poll", "companyId", c.profile().optString("companyId"))) {
            boolean own = poll.optString("creatorId").equals(userId);
            boolean shown = mine ? own : "ADMIN".equals(role) || own || participants(poll).contains(role);
            if (shown && poll.optString("title").toLowerCase(Locale.ROOT).contains(keyword)) {
                out.put(view(c, poll, "getPollings".equals(c.action())));
            }
        }
        return NoticeActions.nonEmpty(out);
    }

    /** sQuestions "Q1//Q2" (a question may carry "||description"), sOptions "A1||B1//A2||B2||C2". */
    private Object add(Call c) throws Dispatch.Fail, JSONException {
        JSONObject profile = c.profile();
        String title = c.param("sTitle").isEmpty() ? c.param("sTittle") : c.param("sTitle");
        if (title.isEmpty()) {
            throw new Dispatch.Fail("Missing sTitle");
        }
        String[] questionTexts = c.require("sQuestions", "Missing sQuestions").split("//");
        String[] optionTexts = c.require("sOptions", "Missing sOptions").split("//");
        JSONArray questions = new JSONArray();
        for (int q = 0; q < questionTexts.length; q++) {
            String[] question = questionTexts[q].split("\\|\\|", 2);
            JSONArray options = new JSONArray();
            String[] answers = q < optionTexts.length ? optionTexts[q].split("\\|\\|") : new String[0];
            for (int o = 0; o < answers.length; o++) {
                if (answers[o].isEmpty()) {
                    continue;
                }
                JSONObject id = c.store.insert("pollOptionId", "optionId", new JSONObject());
                options.put(new JSONObject().put("optionId", id.optString("optionId"))
                        .put("option", String.valueOf((char) ('A' + options.length()))).put("optionAnswer", answers[o]));
            }
            questions.put(new JSONObject().put("question", question[0])
                    .put("questionDescription", question.length > 1 ? question[1] : "").put("options", options));
        }
        c.store.insert("poll", "pollingId", new JSONObject()
                .put("companyId", profile.optString("companyId"))
                .put("creatorId", profile.optString("userId"))
                .put("title", title)
                .put("desc", c.param("sDescription"))
                .put("participant", c.require("sParticipant", "Missing sParticipant"))
                .put("minimumResponse", c.param("sResponse"))
                .put("winPercentage", c.param("sWinPercentage"))
                .put("maxResponse", c.param("iMaxResponse"))
                .put("expiry", c.require("sExpiryDate", "Missing sExpiryDate"))
                .put("modifiedtime", NoticeActions.now())
                .put("questions", questions));
        return new JSONArray();
    }

    private Object delete(Call c) throws Dispatch.Fail, JSONException {
        JSONObject poll = poll(c);
        if (!poll.optString("creatorId").equals(c.user().optString("userId"))) {
            throw new Dispatch.Fail(Dispatch.NOT_BELONGS, "iPollingId");
        }
        c.store.table("poll").remove(poll);
        c.store.table("pollVote").removeAll(c.store.where("pollVote", "pollingId", poll.optString("pollingId")));
        return new JSONArray();
    }

    /** iOptionsId: one option id per question, comma-joined. A voter's votes are taken once. */
    private Object vote(Call c) throws Dispatch.Fail, JSONException {
        JSONObject poll = poll(c);
        JSONObject shown = view(c, poll, false);
        if (!"Y".equals(shown.optString("canVote"))) {
            throw new Dispatch.Fail("NOT_ALLOWED");
        }
        if ("Y".equals(shown.optString("voted"))) {
            throw new Dispatch.Fail("VOTED");
        }
        Set<String> optionIds = new HashSet<>();
        JSONArray questions = poll.optJSONArray("questions");
        for (int q = 0; questions != null && q < questions.length(); q++) {
            JSONArray options = questions.getJSONObject(q).getJSONArray("options");
            for (int o = 0; o < options.length(); o++) {
                optionIds.add(options.getJSONObject(o).optString("optionId"));
            }
        }
        String[] chosen = c.require("iOptionsId", "Missing iOptionsId").split(",");
        for (String optionId : chosen) {
            if (!optionIds.contains(optionId.trim())) {
                throw new Dispatch.Fail("INVALID_OPTION");
            }
        }
        String userId = c.user().optString("userId");
        for (String optionId : chosen) {
            c.store.insert("pollVote", "voteId", new JSONObject().put("pollingId", poll.optString("pollingId"))
                    .put("userId", userId).put("optionId", optionId.trim()));
        }
        return new JSONArray();
    }

    /** The company's admins and committee members: [{admin:[{name}], committee:[{name}]}]. */
    private Object adminsAndCommittee(Call c) throws Dispatch.Fail, JSONException {
        JSONArray admins = new JSONArray();
        JSONArray committee = new JSONArray();
        for (JSONObject profile : c.store.where("profile", "companyId", c.profile().optString("companyId"))) {
            String role = role(profile.optString("type"));
            JSONObject user = c.store.find("user", "userId", profile.optString("userId"));
            if (user != null && ("ADMIN".equals(role) || "COMMITTEE".equals(role))) {
                ("ADMIN".equals(role) ? admins : committee).put(new JSONObject().put("name", user.optString("userName")));
            }
        }
        return new JSONArray().put(new JSONObject().put("admin", admins).put("committee", committee));
    }

    /** How many of the company's profiles have a role of sGroupList ("ADMIN,RESIDENT,"): [{count}]. */
    private Object countRecipients(Call c) throws Dispatch.Fail, JSONException {
        Set<String> groups = new HashSet<>(Arrays.asList(c.param("sGroupList").split(",")));
        int count = 0;
        for (JSONObject profile : c.store.where("profile", "companyId", c.profile().optString("companyId"))) {
            if (groups.contains(role(profile.optString("type")))) {
                count++;
            }
        }
        return new JSONArray().put(new JSONObject().put("count", String.valueOf(count)));
    }
}
