package robinserver;

import com.quarevik.businessontapp.model.enums.Endpoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The in-memory store of robinserver, the small working replacement of the app's backend for
 * tests and runs, with one handler per Endpoint doing that endpoint's work on it. User ids are
 * numbers, all other ids strings. The caller of a request is the user of the "token" it sends,
 * else the user or anonymous guest of its "sessionId" (any new session id gets a guest record).
 * Users and guests keep the same lists (likedItems, savedItems, alerts, ...); "u<id>" or
 * "s<sessionId>" names them in a post's likedBy and answers and a comment's likedBy and flaggedBy.
 */
class RobinStore {

    /**
     * Does one endpoint's work and returns its reply {"code":..,"data":..}.
     */
    interface Handler {
        JSONObject handle(Req req) throws Exception;
    }

    /**
     * Ends a request with a refusal (see check and need); its reply is sent as it is.
     */
    static class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final JSONObject reply;

        Refused(JSONObject reply) {
            super(reply.optString("data"));
            this.reply = reply;
        }
    }

    private static final String[] LISTS = {"likedItems", "savedItems", "commentedItems", "viewedItems", "dislikedItems",
            "likedComments", "flaggedComments", "hiddenChannels", "noticeKeys", "myContacts", "trophies", "tags", "alerts",
            "gcmTokens"};
    /** Left out when showing a user to someone else. */
    private static final String[] PRIVATE = {"alerts", "alertNum", "likedItems", "savedItems", "commentedItems",
            "viewedItems", "dislikedItems", "likedComments", "flaggedComments", "hiddenChannels", "noticeKeys"};
    /** The plain text fields USER_SAVE stores as sent. */
    private static final String[] FIELDS = {"name", "image", "bgImage", "color", "businessName", "businessUrl", "jobTitle",
            "businessPhone", "businessCity", "businessState", "businessEmail", "businessIndustry", "businessTalent",
            "skills", "hobby"};
    private static final String EXPIRED = "Your login has expired, please login again";
    private static final int PAGE = 20;
    private static final int TOP = 10;
    /** Comments a feed item carries; the card's "load more" asks POST_INSPECT for the rest. */
    private static final int FEED_COMMENTS = 10;

    private final JSONObject seed;
    private final Map<Integer, JSONObject> users = new LinkedHashMap<Integer, JSONObject>();
    private final Map<String, JSONObject> posts = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> comments = new HashMap<String, JSONObject>();
    private final Map<String, Integer> tokens = new HashMap<String, Integer>();
    private final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();
    private int nextId = 1;

    /**
     * Loads seed.json with every "{base}" replaced by the server's address, expands the posts'
     * tag ids to {_id, label} and gives users, posts and comments their empty lists.
     */
    RobinStore(String base, InputStream seedStream) throws IOException {
        try {
            seed = new JSONObject(new String(seedStream.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", base));
            for (JSONObject user : objects(seed.getJSONArray("users"))) {
                users.put(user.getInt("_id"), withLists(user));
            }
            Map<String, JSONObject> tags = new HashMap<String, JSONObject>();
            for (JSONObject tag : objects(seed.getJSONArray("tags"))) {
                tags.put(tag.getString("_id"), tag);
            }
            for (JSONObject post : objects(seed.getJSONArray("posts"))) {
                JSONArray tagIds = post.getJSONArray("tags");
                JSONArray postTags = new JSONArray();
                for (int i = 0; i < tagIds.length(); i++) {
                    postTags.put(tags.get(tagIds.getString(i)));
                }
                post.put("tags", postTags);
                newLists(post, "comments", "likedBy", "answers");
                for (JSONObject comment : objects(post.getJSONArray("comments"))) {
                    comment.put("postId", post.getString("_id"));
                    newLists(comment, "likedBy", "flaggedBy");
                    comments.put(comment.getString("_id"), comment);
                }
                posts.put(post.getString("_id"), post);
            }
        } catch (JSONException e) {
            throw new IOException("seed.json: " + e.getMessage(), e);
        }
    }

    Handler handler(Endpoint endpoint) {
        return switch (endpoint) {
            case COMMENT_CREATE -> this::commentCreate;
            case COMMENT_FLAG -> req -> commentToggle(req, "flaggedBy", "flaggedComments");
            case COMMENT_LIKE -> req -> commentToggle(req, "likedBy", "likedComments");
            case COMMENT_MODIFY_FOR_USER -> this::commentModify;
            case CONTENTTYPE_ALL -> req -> ok(seed.getJSONArray("channels"));
            case GCM_ALL -> req -> ok(seed.getJSONArray("noticeKeys"));
            case GCM_REGISTER -> this::gcmRegister;
            case GEN_TEMP_TOKEN -> req -> {
                check(isUser(caller(req)), 401, "Please log in first");
                return ok(json("_id", newToken(caller(req))));
            };
            case INTERACT -> this::interact;
            case INTERSTITIAL -> this::interstitial;
            case LEADERBOARD -> this::leaderboard;
            case POST_CREATE -> this::postCreate;
            case POST_INSPECT -> this::postInspect;
            case QUERY, QUERY_CHANNEL -> this::query;
            case SEARCH -> this::search;
            case SEARCH_USER -> this::searchUser;
            case SLIDESHOW_COMPLETE -> this::slideshowComplete;
            case SUBSCRIBE_A_NOTICE -> req -> notice(req, true);
            case UNSUBSCRIBE_TO_A_NOTICE -> req -> notice(req, false);
            case TROPHY_ALL -> this::trophyAll;
            case USER_ADD_CONTACT -> req -> contact(req, true);
            case USER_REMOVE_CONTACT -> req -> contact(req, false);
            case USER_ALERTS_CLEAR -> this::alertsRead;
            case USER_CLEAR_ALERT -> this::clearAlert;
            case USER_CLEAR_ALL_ALERT -> req -> {
                me(req).put("alerts", new JSONArray());
                return ok(true);
            };
            case USER_ANON_INSPECT -> this::inspectUser;
            case USER_FORGET_PASSWORD -> req -> {
                need(byEmail(req.get("emailAddress")), 400, "No account uses that email address");
                return ok("We sent instructions to reset your password to " + req.get("emailAddress"));
            };
            case USER_LOGIN -> this::login;
            case USER_MY_CONTACT -> this::myContacts;
            case USER_NEAR -> this::near;
            case USER_REGISTER -> this::register;
            case USER_SAVE -> this::save;
            case VALID_URL_KEY -> req -> ok(vanityFree(req.get("value"), userById(req.get("userId"))));
        };
    }

    // ---- users, sessions, account

    /**
     * emailAddress + password, or googlePlusCode "gtoken:<account email>" from the sign-in
     * stand-in, which logs in the user of that email and creates it when new.
     */
    private JSONObject login(Req req) throws Exception {
        String code = req.get("googlePlusCode");
        if (code != null) {
            check(code.startsWith("gtoken:") && code.length() > "gtoken:".length(), 400, "Google sign-in failed");
            String email = code.substring("gtoken:".length());
            JSONObject user = byEmail(email) != null ? byEmail(email) : newUser(email, "", email.split("@")[0]);
            return loggedIn(with(user, "googlePlusId", email), req.get("sessionId"));
        }
        JSONObject user = need(byEmail(req.get("emailAddress")), 400, "No account uses that email address");
        check(req.has("password") && req.get("password").equals(user.optString("password")), 400, "Wrong password");
        return loggedIn(user, req.get("sessionId"));
    }

    private JSONObject register(Req req) throws Exception {
        String email = req.get("emailAddress");
        String name = req.raw("name") == null ? "" : req.raw("name").trim();
        check(email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), 400, "Please enter a valid email address", "json");
        check(byEmail(email) == null, 400, "That email address is already taken", "json");
        check(req.has("password"), 400, "Please choose a password", "json");
        check(!name.isEmpty(), 400, "Please enter your name", "json");
        return loggedIn(newUser(email, req.get("password"), name), req.get("sessionId"));
    }

    /**
     * Stores every field sent. With a "password" (account edit) the current password must match
     * and newPassword, when given, must equal verifyPassword. vanityKey "false" clears the key.
     * Nothing is stored when any check fails.
     */
    private JSONObject save(Req req) throws Exception {
        JSONObject me = need(req.has("token") ? user(req) : caller(req), 401, EXPIRED);
        String password = req.raw("password");
        String newPassword = req.get("newPassword");
        String email = req.get("emailAddress");
        String vanity = req.get("vanityKey");
        check(password == null || password.equals(me.optString("password")), 400, "Your current password is wrong", "json");
        check(newPassword == null || newPassword.equals(req.raw("verifyPassword")), 400, "The new passwords do not match", "json");
        check(email == null || byEmail(email) == null || byEmail(email) == me, 400, "That email address is already taken", "json");
        check(vanity == null || vanity.equals("false") || vanityFree(vanity, me), 400, "This vanity url is not available");

        if (password != null && newPassword != null) {
            me.put("password", newPassword);
        }
        if (email != null) {
            me.put("emailAddress", email);
        }
        if (vanity != null) {
            with(me, "vanityKey", vanity.equals("false") ? "" : vanity,
                    "canonicalVanityKey", vanity.equals("false") ? "" : vanity.toLowerCase());
        }
        for (String field : FIELDS) {
            if (req.raw(field) != null) {
                me.put(field, req.raw(field));
            }
        }
        if (req.has("location")) {
            String[] lngLat = req.get("location").split(",");
            me.put("location", json("type", "Point", "coordinates",
                    new JSONArray().put(Double.parseDouble(lngLat[0].trim())).put(Double.parseDouble(lngLat[1].trim()))));
        }
        if (req.has("hasLocation")) {
            me.put("hasLocation", flag(req.get("hasLocation")));
            if (!flag(req.get("hasLocation"))) {
                me.remove("location");
            }
        }
        if (req.has("showProfile")) {
            me.put("showProfile", flag(req.get("showProfile")));
        }
        if (req.sent("hiddenChannels")) {
            me.put("hiddenChannels", new JSONArray(req.list("hiddenChannels")));
        }
        return ok(own(me));
    }

    /**
     * A user by "userId" or "_id" when that is someone else, else the caller's own data; the
     * schema too when getSchema is sent.
     */
    private JSONObject inspectUser(Req req) throws Exception {
        JSONObject me = caller(req);
        String id = req.has("userId") ? req.get("userId") : req.get("_id");
        JSONObject out;
        if (id != null && !(isUser(me) && id.equals("" + me.getInt("_id")))) {
            out = own(need(userById(id), 400, "This user could not be found"));
            for (String key : PRIVATE) {
                out.remove(key);
            }
        } else {
            out = own(me(req));
        }
        if (req.has("getSchema")) {
            out.put("schema", seed.getJSONObject("schema"));
        }
        return ok(out);
    }

    private JSONObject gcmRegister(Req req) throws Exception {
        JSONObject me = me(req);
        add(me.getJSONArray("gcmTokens"), need(req.get("gcmToken"), 400, "No registration id"));
        return ok(true);
    }

    private JSONObject notice(Req req, boolean subscribe) throws Exception {
        JSONObject me = me(req);
        String key = req.get("keyType");
        boolean known = false;
        for (JSONObject notice : objects(seed.getJSONArray("noticeKeys"))) {
            known |= notice.getString("key").equals(key);
        }
        check(known, 400, "Unknown notification type");
        set(me.getJSONArray("noticeKeys"), key, subscribe);
        return ok(me.getJSONArray("noticeKeys"));
    }

    private JSONObject contact(Req req, boolean add) throws Exception {
        JSONObject me = need(user(req), 401, EXPIRED, "error");
        JSONObject other = need(userById(req.get("contactUserId")), 400, "That user could not be found", "error");
        set(me.getJSONArray("myContacts"), "" + other.getInt("_id"), add);
        if (add && other != me) {
            alert(other, json("title", me.optString("name") + " added you to their contacts",
                    "content", "Tap to see their card", "icon", "", "image", me.optString("image"),
                    "userId", "" + me.getInt("_id")));
        }
        return ok(true);
    }

    /** An unread alert for "to", as the app's alerts list reads it: data.payload. */
    private static void alert(JSONObject to, JSONObject payload) throws Exception {
        to.getJSONArray("alerts").put(json("sendTime", System.currentTimeMillis(), "read", false,
                "data", json("payload", payload)));
    }

    /**
     * The contacts of the user "_id", or of the caller when no _id is sent.
     */
    private JSONObject myContacts(Req req) throws Exception {
        JSONObject owner = req.has("_id") ? need(userById(req.get("_id")), 400, "This user could not be found")
                : need(user(req), 401, "Please log in first");
        JSONArray out = new JSONArray();
        JSONArray ids = owner.getJSONArray("myContacts");
        for (int i = 0; i < ids.length(); i++) {
            if (userById(ids.getString(i)) != null) {
                out.put(card(userById(ids.getString(i))));
            }
        }
        return ok(out);
    }

    /**
     * Public profiles, nearest first from location[0] (longitude), location[1] (latitude) when
     * sent, of the businessIndustry when sent, PAGE records per page (page 0 first).
     */
    private JSONObject near(Req req) {
        JSONObject me = caller(req);
        String industry = req.get("businessIndustry");
        boolean located = req.has("location[0]") && req.has("location[1]");
        double lng = located ? Double.parseDouble(req.get("location[0]")) : 0;
        double lat = located ? Double.parseDouble(req.get("location[1]")) : 0;
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject user : users.values()) {
            if (user.optBoolean("showProfile") && user != me
                    && (industry == null || industry.equals(user.optString("businessIndustry")))
                    && (!located || (user.optBoolean("hasLocation") && user.has("location")))) {
                found.add(user);
            }
        }
        if (located) {
            found.sort(Comparator.comparingDouble(user -> distance(user, lng, lat)));
        }
        int page = req.getInt("page", 0);
        JSONArray records = new JSONArray();
        for (int i = page * PAGE; i < found.size() && i < (page + 1) * PAGE; i++) {
            records.put(card(found.get(i)));
        }
        return ok(json("count", found.size(), "page", page, "records", records));
    }

    /**
     * The users with a score in the interest "_id", highest first, TOP of them.
     */
    private JSONObject leaderboard(Req req) throws Exception {
        String tag = need(req.get("_id"), 400, "No interest given");
        List<JSONObject> ranked = new ArrayList<JSONObject>();
        for (JSONObject user : users.values()) {
            if (score(user, tag) > 0) {
                ranked.add(user);
            }
        }
        ranked.sort(Comparator.comparingInt(user -> -score(user, tag)));
        JSONArray out = new JSONArray();
        for (int i = 0; i < ranked.size() && i < TOP; i++) {
            JSONObject user = ranked.get(i);
            out.put(json("_id", user.optInt("_id"), "name", user.optString("name"), "image", user.optString("image"),
                    "position", i + 1));
        }
        return ok(out);
    }

    private JSONObject searchUser(Req req) throws Exception {
        String term = need(req.get("term"), 400, "Please enter a search term").toLowerCase();
        JSONArray out = new JSONArray();
        for (JSONObject user : users.values()) {
            String text = user.optString("name") + " " + user.optString("emailAddress") + " "
                    + user.optString("businessName") + " " + user.optString("jobTitle");
            if (user.optBoolean("showProfile") && text.toLowerCase().contains(term)) {
                out.put(card(user));
            }
        }
        return ok(out);
    }

    // ---- alerts

    private JSONObject alertsRead(Req req) throws Exception {
        for (JSONObject alert : objects(me(req).getJSONArray("alerts"))) {
            alert.put("read", true);
        }
        return ok(true);
    }

    private JSONObject clearAlert(Req req) throws Exception {
        JSONArray alerts = me(req).getJSONArray("alerts");
        int rank = req.getInt("alertRank", -1);
        check(rank >= 0 && rank < alerts.length(), 400, "No such alert");
        alerts.remove(rank);
        return ok(true);
    }

    // ---- posts

    /**
     * QUERY and QUERY_CHANNEL: posts of channelId, saved by or written by userId (or the caller)
     * when saved or myPosts is sent, having one of the tags filters[i], none of exclude[i];
     * pinned ones first with getPins, then newest first, at most limit; each with its first
     * FEED_COMMENTS comments.
     */
    private JSONObject query(Req req) throws Exception {
        JSONObject me = caller(req);
        JSONObject owner = req.has("userId") ? userById(req.get("userId")) : me;
        Set<String> exclude = new HashSet<String>(req.list("exclude"));
        List<String> filters = req.list("filters");
        String channel = req.get("channelId");
        boolean pins = req.has("getPins");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject post : posts.values()) {
            String id = post.getString("_id");
            if (!exclude.contains(id)
                    && (channel == null || channel.equals(post.optString("contentType")))
                    && (!req.has("saved") || (owner != null && contains(owner.getJSONArray("savedItems"), id)))
                    && (!req.has("myPosts") || (isUser(owner) && post.optInt("userId") == owner.getInt("_id")))
                    && (filters.isEmpty() || hasTag(post, filters))) {
                found.add(post);
            }
        }
        found.sort(Comparator.<JSONObject>comparingInt(post -> pins && post.optBoolean("pinned") ? 0 : 1)
                .thenComparingLong(post -> -post.optLong("publishDate")));
        JSONArray out = new JSONArray();
        for (int i = 0; i < found.size() && i < req.getInt("limit", Integer.MAX_VALUE); i++) {
            out.put(commentPage(postOut(found.get(i), me), 0, FEED_COMMENTS));
        }
        return ok(out);
    }

    /**
     * A post by "_id" or "shareKey", with up to three recommendedPosts sharing a tag with it;
     * only the comments from commentSkip on, commentLimit of them, when those are sent.
     */
    private JSONObject postInspect(Req req) throws Exception {
        JSONObject post = posts.get(req.get("_id"));
        for (JSONObject candidate : posts.values()) {
            if (post == null && req.has("shareKey") && req.get("shareKey").equals(candidate.optString("shareKey"))) {
                post = candidate;
            }
        }
        need(post, 400, "This post could not be found");
        List<String> tagIds = new ArrayList<String>();
        for (JSONObject tag : objects(post.getJSONArray("tags"))) {
            tagIds.add(tag.getString("_id"));
        }
        JSONArray recommended = new JSONArray();
        for (JSONObject other : posts.values()) {
            if (other != post && hasTag(other, tagIds) && recommended.length() < 3) {
                recommended.put(json("_id", other.getString("_id"), "title", other.optString("title"),
                        "tagline", other.optString("tagline"), "image", other.optString("image"), "type", other.optString("type"),
                        "contentType", other.optString("contentType"), "color", other.optString("color")));
            }
        }
        JSONObject out = commentPage(postOut(post, caller(req)), req.getInt("commentSkip", 0),
                req.getInt("commentLimit", Integer.MAX_VALUE));
        return ok(with(out, "recommendedPosts", recommended));
    }

    /**
     * Keeps only limit of the post's comments from skip on (commentCount still counts them all).
     */
    private static JSONObject commentPage(JSONObject out, int skip, int limit) throws JSONException {
        JSONArray all = out.getJSONArray("comments");
        JSONArray page = new JSONArray();
        for (int i = skip; i < all.length() && i - skip < limit; i++) {
            page.put(all.get(i));
        }
        return with(out, "comments", page);
    }

    /**
     * A "question", or a "choice" poll with inputStructure[choices][i], in the ask channel.
     */
    private JSONObject postCreate(Req req) throws Exception {
        JSONObject me = need(user(req), 401, EXPIRED);
        String type = "choice".equals(req.get("type")) ? "choice" : "question";
        List<String> choices = req.list("inputStructure[choices]");
        check(req.has("title"), 400, "Your question needs a title");
        check(type.equals("question") || choices.size() >= 2, 400, "A poll needs at least two choices");
        String channel = seed.getString("askChannel");
        String color = "";
        for (JSONObject contentType : objects(seed.getJSONArray("channels"))) {
            color = contentType.getString("_id").equals(channel) ? contentType.getString("hexColor") : color;
        }
        String id = "p" + nextId++;
        JSONObject post = json("_id", id, "type", type, "contentType", channel, "shareKey", id, "userId", me.getInt("_id"),
                "title", req.get("title"), "tagline", "", "content", req.raw("content") == null ? "" : req.raw("content"),
                "color", color, "publishDate", System.currentTimeMillis(), "tags", new JSONArray(),
                "comments", new JSONArray(), "likedBy", new JSONArray(), "answers", new JSONArray());
        if (type.equals("choice")) {
            post.put("inputStructure", json("choices", new JSONArray(choices)));
        }
        posts.put(id, post);
        return ok(postOut(post, me));
    }

    /**
     * action viewedPost, like, unlike, dislike, save, unsave, or answer (one "answer", or
     * answer[0..n-1] for the steps of a survey) on postId.
     */
    private JSONObject interact(Req req) throws Exception {
        JSONObject me = me(req);
        JSONObject post = need(posts.get(req.get("postId")), 400, "This post could not be found");
        String id = post.getString("_id");
        JSONArray likedBy = post.getJSONArray("likedBy");
        String action = req.get("action") == null ? "" : req.get("action");
        switch (action) {
            case "viewedPost":
                post.put("views", post.optInt("views") + 1);
                if (add(me.getJSONArray("viewedItems"), id)) {
                    addScore(me, post, 1);
                }
                return ok(json("_id", id, "views", post.getInt("views")));
            case "like":
            case "unlike":
            case "dislike":
                boolean like = action.equals("like");
                if (like && !contains(likedBy, key(me))) {
                    addScore(me, post, 2);
                }
                set(likedBy, key(me), like);
                set(me.getJSONArray("likedItems"), id, like);
                set(me.getJSONArray("dislikedItems"), id, action.equals("dislike"));
                return ok(json("_id", id, "likeCount", likedBy.length(), "likedItems", me.getJSONArray("likedItems")));
            case "save":
            case "unsave":
                set(me.getJSONArray("savedItems"), id, action.equals("save"));
                return ok(json("_id", id, "savedItems", me.getJSONArray("savedItems")));
            case "answer":
                List<String> values = req.list("answer");
                check(!post.optBoolean("isClosed"), 400, "This poll is closed");
                check(!values.isEmpty(), 400, "No answer given");
                JSONArray answers = post.getJSONArray("answers");
                boolean first = true;
                for (int i = answers.length() - 1; i >= 0; i--) {
                    if (answers.getJSONObject(i).getString("by").equals(key(me))) {
                        answers.remove(i);
                        first = false;
                    }
                }
                answers.put(json("by", key(me), "value", post.optJSONArray("inputStructure") != null
                        ? new JSONArray(values) : values.get(0)));
                if (first) {
                    addScore(me, post, 2);
                }
                return ok(addAnswers(json("_id", id), post, me));
            default:
                return fail(400, "Unknown action");
        }
    }

    private JSONObject search(Req req) throws Exception {
        String term = need(req.get("term"), 400, "Please enter a search term").toLowerCase();
        JSONArray out = new JSONArray();
        for (JSONObject post : posts.values()) {
            StringBuilder text = new StringBuilder(post.optString("title") + " " + post.optString("tagline") + " "
                    + post.optString("content"));
            for (JSONObject tag : objects(post.getJSONArray("tags"))) {
                text.append(' ').append(tag.optString("label"));
            }
            if (text.toString().toLowerCase().contains(term)) {
                out.put(postOut(post, caller(req)));
            }
        }
        return ok(out);
    }

    /**
     * Scores the lesson for the caller ("correct" answers of its drag-and-drop slides) and
     * awards the lesson's trophy; data.message is the HTML the last slide shows.
     */
    private JSONObject slideshowComplete(Req req) throws Exception {
        JSONObject me = me(req);
        JSONObject post = posts.get(req.get("_id"));
        check(post != null && post.optString("type").equals("slideshow"), 400, "This lesson could not be found");
        int total = 0;
        for (JSONObject slide : objects(post.getJSONArray("slides"))) {
            if (slide.optBoolean("enabled") && slide.optString("type").equals("drag_drop")) {
                total += slide.getJSONArray("questions").length();
            }
        }
        int correct = Math.min(req.getInt("correct", 0), total);
        addScore(me, post, 5 + correct);
        String message = "<p>Lesson complete.</p>";
        if (req.has("correct")) {
            message += "<p>You answered " + correct + " of " + total + " questions correctly.</p>";
        }
        for (JSONObject group : objects(seed.getJSONArray("trophies"))) {
            for (JSONObject trophy : objects(group.getJSONArray("trophies"))) {
                if (trophy.getString("_id").equals(post.optString("trophyId"))) {
                    add(me.getJSONArray("trophies"), trophy.getString("_id"));
                    message += "<p>You earned the " + trophy.optString("title") + " trophy.</p><img src=\""
                            + trophy.optString("icon") + "\">";
                }
            }
        }
        return ok(json("message", message, "correct", correct, "total", total));
    }

    private JSONObject trophyAll(Req req) throws Exception {
        JSONArray groups = seed.getJSONArray("trophies");
        JSONArray records = new JSONArray();
        for (int i = 0; i < groups.length() && i < req.getInt("limit", groups.length()); i++) {
            records.put(groups.get(i));
        }
        return ok(json("records", records));
    }

    /**
     * The newest enabled interstitial published after lastTimestamp, or {} when there is none.
     */
    private JSONObject interstitial(Req req) throws Exception {
        long last = req.has("lastTimestamp") ? Long.parseLong(req.get("lastTimestamp")) : 0;
        JSONObject newest = new JSONObject();
        for (JSONObject message : objects(seed.getJSONArray("interstitials"))) {
            long published = message.optLong("publishDate");
            if (message.optBoolean("enabled") && published > last && published > newest.optLong("publishDate")) {
                newest = message;
            }
        }
        return ok(newest);
    }

    // ---- comments

    /**
     * Adds the comment and gives the post's author an alert.
     */
    private JSONObject commentCreate(Req req) throws Exception {
        JSONObject me = need(user(req), 401, EXPIRED);
        JSONObject post = need(posts.get(req.get("postId")), 400, "This post could not be found");
        String content = need(req.get("content"), 400, "Your comment is empty");
        String postId = post.getString("_id");
        JSONObject comment = json("_id", "c" + nextId++, "postId", postId, "userId", me.getInt("_id"), "content", content,
                "publishDate", System.currentTimeMillis(), "disabledByUser", false,
                "likedBy", new JSONArray(), "flaggedBy", new JSONArray());
        post.getJSONArray("comments").put(comment);
        comments.put(comment.getString("_id"), comment);
        add(me.getJSONArray("commentedItems"), postId);
        addScore(me, post, 3);
        JSONObject author = users.get(post.optInt("userId"));
        if (author != null && author != me) {
            alert(author, json("title", me.optString("name") + " commented on \"" + post.optString("title") + "\"",
                    "content", content, "icon", "", "image", me.optString("image"), "postId", postId,
                    "userId", "" + me.getInt("_id")));
        }
        return ok(commentOut(comment));
    }

    /**
     * The author edits ("content") or deletes ("disabledByUser") a comment.
     */
    private JSONObject commentModify(Req req) throws Exception {
        JSONObject me = need(user(req), 401, EXPIRED);
        JSONObject comment = need(comments.get(req.get("_id")), 400, "This comment could not be found");
        check(comment.getInt("userId") == me.getInt("_id"), 400, "You can only change your own comments");
        if (req.has("disabledByUser")) {
            comment.put("disabledByUser", flag(req.get("disabledByUser")));
        }
        if (req.has("content")) {
            comment.put("content", req.get("content"));
        }
        return ok(commentOut(comment));
    }

    /**
     * COMMENT_LIKE and COMMENT_FLAG toggle the caller in the comment's likedBy or flaggedBy and
     * the comment in the caller's likedComments or flaggedComments: result 1 = now in, score =
     * the comment's like count.
     */
    private JSONObject commentToggle(Req req, String commentList, String callerList) throws Exception {
        JSONObject me = me(req);
        JSONObject comment = need(comments.get(req.get("_id")), 400, "This comment could not be found");
        boolean in = !contains(comment.getJSONArray(commentList), key(me));
        set(comment.getJSONArray(commentList), key(me), in);
        set(me.getJSONArray(callerList), comment.getString("_id"), in);
        return ok(json("_id", comment.getString("_id"), "result", in ? 1 : 0,
                "score", comment.getJSONArray("likedBy").length()));
    }

    // ---- what replies show

    /**
     * A user or guest as its owner sees it: no password, alertNum = unread alerts, each interest
     * with its percentile among the users scored in it.
     */
    private JSONObject own(JSONObject user) throws JSONException {
        JSONObject out = new JSONObject(user.toString());
        out.remove("password");
        out.remove("gcmTokens");
        int unread = 0;
        for (JSONObject alert : objects(user.getJSONArray("alerts"))) {
            unread += alert.optBoolean("read") ? 0 : 1;
        }
        out.put("alertNum", unread);
        for (JSONObject tag : objects(out.getJSONArray("tags"))) {
            int scored = 0;
            int below = 0;
            for (JSONObject other : users.values()) {
                int score = score(other, tag.getString("_id"));
                scored += score >= 0 ? 1 : 0;
                below += score >= 0 && score <= tag.optInt("score") ? 1 : 0;
            }
            tag.put("percentile", scored == 0 ? 0 : 100 * below / scored);
        }
        return out;
    }

    private JSONObject card(JSONObject user) {
        return json("_id", user.optInt("_id"), "name", user.optString("name"), "email", user.optString("emailAddress"),
                "image", user.optString("image"), "businessPhone", user.optString("businessPhone"),
                "businessName", user.optString("businessName"), "jobTitle", user.optString("jobTitle"));
    }

    /**
     * A post as the caller sees it: likeCount, authorId and the author's current name and image,
     * its comments and commentCount, and for polls and surveys the answers so far.
     */
    private JSONObject postOut(JSONObject post, JSONObject me) throws JSONException {
        JSONObject out = new JSONObject(post.toString());
        out.remove("likedBy");
        out.remove("answers");
        JSONArray postComments = new JSONArray();
        for (JSONObject comment : objects(post.getJSONArray("comments"))) {
            postComments.put(commentOut(comment));
        }
        with(out, "likeCount", post.getJSONArray("likedBy").length(), "comments", postComments,
                "commentCount", postComments.length());
        JSONObject author = users.get(post.optInt("userId"));
        if (author != null) {
            with(out, "authorId", author.getInt("_id"), "authorName", author.optString("name"),
                    "authorImage", author.optString("image"));
        }
        return post.has("inputStructure") ? addAnswers(out, post, me) : out;
    }

    /**
     * Adds the answers to a poll so far: results (one {label, count, value} per distinct answer,
     * every choice of a choice or boolean poll included; none for a survey), numAnswers, and
     * whether and what the caller answered (answered, myAnswer).
     */
    private static JSONObject addAnswers(JSONObject out, JSONObject post, JSONObject me) throws JSONException {
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        JSONObject input = post.optJSONObject("inputStructure");
        JSONArray choices = input == null ? null : input.optJSONArray("choices");
        if (post.optString("type").equals("boolean") && choices == null) {
            choices = new JSONArray().put("Yes").put("No");
        }
        for (int i = 0; choices != null && i < choices.length(); i++) {
            counts.put(choices.getString(i), 0);
        }
        JSONArray answers = post.getJSONArray("answers");
        String mine = null;
        for (JSONObject answer : objects(answers)) {
            String value = answer.optJSONArray("value") != null ? "" : answer.getString("value");
            mine = me != null && answer.getString("by").equals(key(me)) ? value : mine;
            if (input != null) {
                counts.merge(value, 1, Integer::sum);
            }
        }
        JSONArray results = new JSONArray();
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            double value = count.getKey().matches("-?\\d+(\\.\\d+)?") ? Double.parseDouble(count.getKey()) : 0;
            results.put(json("label", count.getKey(), "count", count.getValue(), "value", value));
        }
        return with(out, "results", results, "numAnswers", answers.length(), "answered", mine != null,
                "myAnswer", mine == null ? "" : mine);
    }

    /**
     * A comment with its like count (score), whether anyone reports it, its author's user id,
     * name and image, and its post's title.
     */
    private JSONObject commentOut(JSONObject comment) throws JSONException {
        JSONObject out = new JSONObject(comment.toString());
        out.remove("likedBy");
        out.remove("flaggedBy");
        JSONObject author = users.get(comment.getInt("userId"));
        return with(out, "score", comment.getJSONArray("likedBy").length(),
                "reported", comment.getJSONArray("flaggedBy").length() > 0,
                "disabledByUser", comment.optBoolean("disabledByUser"),
                "authorName", author == null ? "" : author.optString("name"),
                "authorImage", author == null ? "" : author.optString("image"),
                "postTitle", posts.get(comment.getString("postId")).optString("title"));
    }

    // ---- helpers

    static JSONObject ok(Object data) {
        return json("code", 200, "data", data);
    }

    /**
     * The message goes in "data" and "message", and under each of alsoUnder for the screens that
     * read it there ("json", "error").
     */
    static JSONObject fail(int code, String message, String... alsoUnder) {
        JSONObject reply = json("code", code, "data", message, "message", message);
        for (String key : alsoUnder) {
            with(reply, key, message);
        }
        return reply;
    }

    /**
     * Refuses the request with fail(code, message, alsoUnder) unless the condition holds.
     */
    private static void check(boolean condition, int code, String message, String... alsoUnder) throws Refused {
        if (!condition) {
            throw new Refused(fail(code, message, alsoUnder));
        }
    }

    private static <T> T need(T value, int code, String message, String... alsoUnder) throws Refused {
        check(value != null, code, message, alsoUnder);
        return value;
    }

    static JSONObject json(Object... keysAndValues) {
        return with(new JSONObject(), keysAndValues);
    }

    /**
     * Puts the pairs into obj and returns it.
     */
    static JSONObject with(JSONObject obj, Object... keysAndValues) {
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                obj.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return obj;
    }

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        return list;
    }

    private static void newLists(JSONObject obj, String... names) {
        for (String name : names) {
            if (!obj.has(name)) {
                with(obj, name, new JSONArray());
            }
        }
    }

    private static JSONObject withLists(JSONObject obj) {
        newLists(obj, LISTS);
        return obj;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds value once; true when it was not there before.
     */
    private static boolean add(JSONArray array, String value) {
        boolean added = !contains(array, value);
        if (added) {
            array.put(value);
        }
        return added;
    }

    /**
     * Makes value present in array or not.
     */
    private static void set(JSONArray array, String value, boolean present) {
        if (present) {
            add(array, value);
        }
        for (int i = array.length() - 1; i >= 0 && !present; i--) {
            if (array.optString(i).equals(value)) {
                array.remove(i);
            }
        }
    }

    private static boolean flag(String value) {
        return value.equals("1") || value.equalsIgnoreCase("true");
    }

    private static boolean isUser(JSONObject caller) {
        return caller != null && caller.has("_id");
    }

    private static String key(JSONObject caller) {
        return isUser(caller) ? "u" + caller.optInt("_id") : "s" + caller.optString("guestId");
    }

    private static boolean hasTag(JSONObject post, List<String> tagIds) throws JSONException {
        for (JSONObject tag : objects(post.getJSONArray("tags"))) {
            if (tagIds.contains(tag.getString("_id"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The user's score in an interest, -1 when it has none there.
     */
    private static int score(JSONObject user, String tagId) {
        for (JSONObject tag : objects(user.optJSONArray("tags"))) {
            if (tag.optString("_id").equals(tagId)) {
                return tag.optInt("score");
            }
        }
        return -1;
    }

    /**
     * Adds points to a user's score in each interest (tag) of the post.
     */
    private static void addScore(JSONObject user, JSONObject post, int points) throws JSONException {
        for (JSONObject tag : objects(post.getJSONArray("tags"))) {
            JSONObject mine = null;
            for (JSONObject entry : objects(user.getJSONArray("tags"))) {
                mine = entry.getString("_id").equals(tag.getString("_id")) ? entry : mine;
            }
            if (mine == null && isUser(user)) {
                mine = json("_id", tag.getString("_id"), "label", tag.getString("label"), "score", 0);
                user.getJSONArray("tags").put(mine);
            }
            if (mine != null) {
                mine.put("score", mine.getInt("score") + points);
            }
        }
    }

    /**
     * Kilometres from the user's location to (lng, lat).
     */
    private static double distance(JSONObject user, double lng, double lat) {
        JSONArray point = user.optJSONObject("location").optJSONArray("coordinates");
        double dLat = Math.toRadians(point.optDouble(1) - lat);
        double dLng = Math.toRadians(point.optDouble(0) - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(point.optDouble(1))) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    /**
     * A vanity key of 3 or more letters, digits, "-" or "_" that no other user has (case aside).
     */
    private boolean vanityFree(String vanity, JSONObject me) {
        if (vanity == null || !vanity.matches("[A-Za-z0-9_-]{3,}")) {
            return false;
        }
        for (JSONObject user : users.values()) {
            if (user != me && user.optString("canonicalVanityKey").equals(vanity.toLowerCase())) {
                return false;
            }
        }
        return true;
    }

    private JSONObject byEmail(String email) {
        for (JSONObject user : users.values()) {
            if (email != null && user.optString("emailAddress").equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private JSONObject userById(String id) {
        try {
            return users.get(Integer.parseInt(id));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private JSONObject newUser(String email, String password, String name) {
        int id = 1;
        for (int taken : users.keySet()) {
            id = Math.max(id, taken + 1);
        }
        JSONObject user = withLists(json("_id", id, "name", name, "emailAddress", email, "password", password,
                "image", "", "showProfile", true));
        users.put(id, user);
        return user;
    }

    /**
     * The user of the token sent, or null.
     */
    private JSONObject user(Req req) {
        Integer id = tokens.get(req.get("token"));
        return id == null ? null : users.get(id);
    }

    /**
     * The token's user, else the session's user or guest (made for a new session id), else null.
     */
    private JSONObject caller(Req req) {
        JSONObject user = user(req);
        if (user != null || !req.has("sessionId")) {
            return user;
        }
        return sessions.computeIfAbsent(req.get("sessionId"), id -> withLists(json("guestId", id)));
    }

    /**
     * The caller, or a 401 refusal when the request names neither a known token nor a session.
     */
    private JSONObject me(Req req) throws Refused {
        return need(caller(req), 401, "No session");
    }

    private String newToken(JSONObject user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.optInt("_id"));
        return token;
    }

    /**
     * Binds the session sent (or a new one) to the user and answers with a new token.
     */
    private JSONObject loggedIn(JSONObject user, String sessionId) {
        String session = sessionId == null ? UUID.randomUUID().toString() : sessionId;
        sessions.put(session, user);
        return ok(json("token", newToken(user), "sessionId", session, "_id", user.optInt("_id")));
    }
}
