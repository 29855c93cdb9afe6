// Stand-in for the app's backend: accounts, profiles, contacts, groups, map positions, bubbles and blogs.
package com.braberex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import static com.braberex.server.BackendServer.array;
import static com.braberex.server.BackendServer.str;

/**
 * Routes of API's CLOUD methods for account, social networks, contacts, groups, map and blogs (inventory api.md
 * 3.1-3.6). JSON keys are the model field names. BackendServer runs every route under one lock.
 */
public class SocialRoutes {
    private final BackendServer s;
    /** "<owner>|<other>" -> {accepted (owner's view: 1 accepted, -1 request sent), incoming, followedBy, following, blocked}. */
    private final Map<String, JsonObject> relations = new LinkedHashMap<>();
    /** owner -> (friend -> time the pointer was added). */
    private final Map<String, Map<String, Long>> pointers = new LinkedHashMap<>();
    private final Map<String, JsonObject> groups = new LinkedHashMap<>();
    /** groupId -> (memberId -> Member). */
    private final Map<String, Map<String, JsonObject>> members = new LinkedHashMap<>();
    /** uuid (or anonymous appId) -> latest Positioning. */
    private final Map<String, JsonObject> positions = new LinkedHashMap<>();
    private final Map<String, JsonObject> bubbles = new LinkedHashMap<>();
    private final List<JsonObject> socials = new ArrayList<>();
    private final Map<String, JsonObject> blogs = new LinkedHashMap<>();
    /** imageID -> {imageID, blogID, uuid}, recorded at upload. */
    private final Map<String, JsonObject> blogImages = new LinkedHashMap<>();
    private final List<JsonObject> remarks = new ArrayList<>();
    private int lastId;

    public SocialRoutes(BackendServer s) {
        this.s = s;
        // 3.1 account and profile
        s.route("getLogin", this::getLogin);
        s.route("getLogout", this::getLogout);
        s.route("saveUserProfile", this::saveUserProfile);
        s.route("getCloudUserInfo", q -> publicUser(s.user(str(q, "uuid"))));
        s.route("checkInviteCodeOnCloud", q -> findByMobile(str(q, "code")) != null);
        s.route("handleGroupChatBlocking", this::handleGroupChatBlocking);
        // 3.2 social-network accounts
        s.route("getSoicalList", q -> s.reference.getAsJsonArray("socialNetworks"));
        s.route("getUserSocialList", q -> array(filter(socials, r -> r.get("uuid").getAsString().equals(str(q, "uuid")))));
        s.route("addNewSocialNetwork", this::addNewSocialNetwork);
        s.route("deleteUserSocialNetwork", q -> socials.removeIf(r -> r.get("sId").getAsInt() == q.get("sId").getAsInt()
                && r.get("uuid").getAsString().equals(str(q, "uuid"))));
        // 3.3 contacts, relations, pointers
        s.route("getContactList", q -> array(related(str(q, "uuid"), r -> r.get("accepted").getAsInt() == 1)));
        s.route("getNumberOfNew", q -> related(str(q, "uuid"), r -> r.get("incoming").getAsBoolean()).size());
        s.route("getNewContactList", q -> array(related(str(q, "uuid"), r -> r.get("incoming").getAsBoolean())));
        s.route("searchFriend", q -> {
            JsonObject u = findByMobile(str(q, "key"));
            return u == null ? null : friend(null, str(u, "uuid"));
        });
        s.route("getFriendInfo", q -> friend(str(q, "ownerUuid"), str(q, "otherUuid")));
        s.route("addContact", this::addContact);
        s.route("acceptNewFriend", this::acceptNewFriend);
        s.route("deleteFriendSet", q -> {
            String owner = str(q, "ownerUuid"), other = str(q, "friendUuid");
            relations.remove(owner + "|" + other);
            relations.remove(other + "|" + owner);
            pointers.getOrDefault(owner, new LinkedHashMap<>()).remove(other);
            pointers.getOrDefault(other, new LinkedHashMap<>()).remove(owner);
            return true;
        });
        s.route("setFollowedBy", q -> setFlag(q, "followedBy"));
        s.route("setFollowing", q -> setFlag(q, "following"));
        s.route("blockFriendSet", q -> setFlag(q, "blocked"));
        s.route("addPointer", q -> {
            pointers.computeIfAbsent(str(q, "ownerUuid"), k -> new LinkedHashMap<>())
                    .putIfAbsent(str(q, "friendUuid"), System.currentTimeMillis());
            return true;
        });
        s.route("getPointerList", this::getPointerList);
        // 3.4 groups
        s.route("getOwnerGroupList", q -> array(groupsOf(str(q, "uuid"))));
        s.route("getGroupMemberList", q -> array(memberRows(str(q, "groupId"))));
        s.route("getNonGroupMemberList", this::getNonGroupMemberList);
        s.route("saveGroup", this::saveGroup);
        s.route("removeGroup", q -> {
            JsonObject g = groups.get(str(q, "groupId"));
            if (g == null || !Objects.equals(str(g, "ownerId"), str(q, "updatedBy"))) {
                return false;
            }
            groups.remove(str(g, "groupId"));
            members.remove(str(g, "groupId"));
            return true;
        });
        s.route("exitGroup", q -> membersOf(str(q, "groupId")).remove(str(q, "memberId")) != null);
        s.route("addGroupMember", q -> {
            JsonObject m = new JsonObject();
            copy(q, m, "groupId", "memberId", "addedBy", "updatedBy");
            membersOf(str(q, "groupId")).put(str(q, "memberId"), m);
            return true;
        });
        s.route("removeGroupMember", q -> membersOf(str(q, "groupId")).remove(str(q, "memberId")) != null);
        // 3.5 map
        s.route("submitUserRGP", this::submitUserRGP);
        s.route("getPositions", this::getPositions);
        s.route("getAllBubbleMessages", q -> array(filter(new ArrayList<>(bubbles.values()),
                b -> !str(b, "message").isEmpty())));
        s.route("updateBubbleMessage", q -> {
            JsonObject b = new JsonObject();
            b.addProperty("userID", str(q, "userID"));
            b.addProperty("message", str(q, "message") == null ? "" : str(q, "message"));
            b.addProperty("timestamp", String.valueOf(System.currentTimeMillis()));
            bubbles.put(str(q, "userID"), b);
            return true;
        });
        s.route("getMapViewBlogImages", this::getMapViewBlogImages);
        // 3.6 blogs
        s.route("getDynamicBlogs", q -> blogList(b -> str(b, "uuid").equals(str(q, "uuid"))
                || relation(str(q, "uuid"), str(b, "uuid")).get("accepted").getAsInt() == 1));
        s.route("getBlogsByBloggerID", q -> blogList(b -> str(b, "uuid").equals(str(q, "bloggerId"))));
        s.route("saveBlog", this::saveBlog);
        s.route("deleteBlog", this::deleteBlog);
        s.route("deleteBlogImage", q -> {
            JsonObject img = blogImages.get(str(q, "imageID"));
            if (img == null || !str(img, "uuid").equals(str(q, "uuid"))) {
                return false;
            }
            blogImages.remove(str(img, "imageID"));
            s.images.remove(str(img, "imageID"));
            return true;
        });
        s.route("addBlogRemark", this::addBlogRemark);
    }

    /** Called by the /uploadBlogImage/ route: the image belongs to blogID, which saveBlog may create later. */
    void addBlogImage(String uuid, String blogID, String imageID) {
        JsonObject img = new JsonObject();
        img.addProperty("imageID", imageID);
        img.addProperty("blogID", blogID);
        img.addProperty("uuid", uuid);
        blogImages.put(imageID, img);
    }

    // ---- 3.1 account and profile ----

    private Object getLogin(JsonObject q) {
        JsonObject u = findByMobile(str(q, "mobileNumber"));
        if (u == null || str(q, "password") == null || !str(q, "password").equals(str(u, "password"))) {
            return null;
        }
        u.addProperty("login", true);
        return publicUser(u);
    }

    private Object getLogout(JsonObject q) {
        JsonObject u = s.user(str(q, "uuid"));
        if (u != null) {
            u.addProperty("login", false);
        }
        JsonObject p = positions.get(str(q, "uuid"));
        if (p != null) {
            p.addProperty("online", 0);
        }
        return true;
    }

    /** Upsert by uuid (action is always "registerUser"); the mobile number is unique; "" keeps the password. */
    private Object saveUserProfile(JsonObject q) {
        JsonObject in = q.getAsJsonObject("u");
        String uuid = str(in, "uuid");
        String mobile = str(in, "mobileNumber");
        JsonObject other = findByMobile(mobile);
        if (uuid == null || uuid.isEmpty() || mobile == null || mobile.isEmpty()
                || (other != null && !str(other, "uuid").equals(uuid))) {
            return false;
        }
        JsonObject u = s.users.get(uuid);
        if (u == null) {
            u = new JsonObject();
            u.addProperty("userId", ++lastId);
            u.addProperty("uuid", uuid);
            u.addProperty("registered", true);
            u.addProperty("visible", true);
            u.addProperty("coronaed", false);
            u.addProperty("verified", false);
            u.addProperty("login", false);
            u.addProperty("interTime", 25);
            u.addProperty("blockGroupChat", false);
        }
        copy(in, u, "appId", "countryCode", "mobileNumber", "firstName", "lastName", "yearBirth", "gender");
        if (str(in, "password") != null && !str(in, "password").isEmpty()) {
            u.addProperty("password", str(in, "password"));
        }
        if (str(in, "linkedIn") != null && !str(in, "linkedIn").isEmpty()) {
            u.addProperty("linkedIn", str(in, "linkedIn"));
        }
        u.addProperty("image", s.images.containsKey(uuid) ? uuid : "");
        s.users.put(uuid, u);
        return true;
    }

    private Object handleGroupChatBlocking(JsonObject q) {
        JsonObject u = s.user(str(q, "uuid"));
        if (u != null) {
            u.addProperty("blockGroupChat", q.has("blockGroupChat") && q.get("blockGroupChat").getAsBoolean());
        }
        return u != null;
    }

    private JsonObject publicUser(JsonObject u) {
        if (u == null) {
            return null;
        }
        JsonObject copy = u.deepCopy();
        copy.remove("password");
        return copy;
    }

    private JsonObject findByMobile(String mobile) {
        for (JsonObject u : s.users.values()) {
            if (mobile != null && mobile.equals(str(u, "mobileNumber"))) {
                return u;
            }
        }
        return null;
    }

    // ---- 3.2 social-network accounts ----

    private Object addNewSocialNetwork(JsonObject q) {
        int snId = q.has("snId") ? q.get("snId").getAsInt() : -1;
        String account = str(q, "account");
        if (str(q, "uuid") == null || account == null || account.trim().isEmpty() || socialUrl(snId) == null) {
            return false;
        }
        JsonObject row = new JsonObject();
        row.addProperty("sId", ++lastId);
        row.addProperty("snId", snId);
        row.addProperty("uuid", str(q, "uuid"));
        row.addProperty("account", account.trim());
        socials.add(row);
        return true;
    }

    private String socialUrl(int snId) {
        for (JsonElement e : s.reference.getAsJsonArray("socialNetworks")) {
            if (e.getAsJsonObject().get("sId").getAsInt() == snId) {
                return str(e.getAsJsonObject(), "url");
            }
        }
        return null;
    }

    /** Full URL of the user's account on network snId, or null. */
    private String socialLink(String uuid, int snId) {
        for (JsonObject r : socials) {
            if (r.get("uuid").getAsString().equals(uuid) && r.get("snId").getAsInt() == snId) {
                return socialUrl(snId) + str(r, "account");
            }
        }
        return null;
    }

    // ---- 3.3 contacts, relations, pointers ----

    /** The owner's relation to other (a fresh default when there is none; not stored). */
    private JsonObject relation(String owner, String other) {
        JsonObject r = relations.get(owner + "|" + other);
        if (r == null) {
            r = new JsonObject();
            r.addProperty("accepted", 0);
            r.addProperty("incoming", false);
            r.addProperty("followedBy", false);
            r.addProperty("following", false);
            r.addProperty("blocked", false);
        }
        return r;
    }

    private JsonObject storedRelation(String owner, String other) {
        return relations.computeIfAbsent(owner + "|" + other, k -> relation(owner, other));
    }

    /** Friends view of other as the owner sees it (owner may be null or a group id); a group's row; null if unknown. */
    private JsonObject friend(String owner, String other) {
        JsonObject u = s.user(other);
        JsonObject p = positions.get(other);
        if (u == null && p == null) {
            return groups.containsKey(other) ? groupRow(groups.get(other)) : null;
        }
        JsonObject mine = relation(owner, other);
        JsonObject theirs = relation(other, owner);
        JsonObject f = new JsonObject();
        f.addProperty("friendId", other);
        f.addProperty("firstName", u == null || str(u, "firstName") == null ? "" : str(u, "firstName"));
        f.addProperty("lastName", u == null || str(u, "lastName") == null ? "" : str(u, "lastName"));
        f.addProperty("image", u == null || str(u, "image") == null ? "" : str(u, "image"));
        f.addProperty("accepted", mine.get("accepted").getAsInt());
        f.add("followedBy", mine.get("followedBy"));
        f.add("following", mine.get("following"));
        f.add("blocked", mine.get("blocked"));
        f.add("followedBy2", theirs.get("followedBy"));
        f.add("blocked2", theirs.get("blocked"));
        f.addProperty("online", p != null && p.get("online").getAsInt() == 1);
        f.addProperty("timestamp", p == null ? "" : str(p, "timestamp"));
        f.addProperty("facebook", socialLink(other, 1));
        f.addProperty("linkedIn", socialLink(other, 2));
        f.addProperty("twitter", socialLink(other, 3));
        return f;
    }

    /** Friends rows for every stored relation of owner that matches. */
    private List<JsonObject> related(String owner, Predicate<JsonObject> which) {
        List<JsonObject> rows = new ArrayList<>();
        relations.forEach((key, r) -> {
            if (key.startsWith(owner + "|") && which.test(r)) {
                JsonObject f = friend(owner, key.substring(owner.length() + 1));
                if (f != null) {
                    rows.add(f);
                }
            }
        });
        return rows;
    }

    private Object addContact(JsonObject q) {
        String owner = str(q, "ownerUuid"), other = str(q, "friendUuid");
        if (s.user(other) == null || other.equals(owner) || relation(owner, other).get("accepted").getAsInt() != 0) {
            return false;
        }
        storedRelation(owner, other).addProperty("accepted", -1);
        storedRelation(other, owner).addProperty("incoming", true);
        return true;
    }

    /** owner received the request from friend; 1 accepts, any value <= -1 rejects. */
    private Object acceptNewFriend(JsonObject q) {
        String owner = str(q, "ownerUuid"), requester = str(q, "friendUuid");
        storedRelation(owner, requester).addProperty("incoming", false);
        if (q.get("action").getAsInt() == 1) {
            storedRelation(owner, requester).addProperty("accepted", 1);
            storedRelation(requester, owner).addProperty("accepted", 1);
        } else if (relation(requester, owner).get("accepted").getAsInt() == -1) {
            storedRelation(requester, owner).addProperty("accepted", 0);
        }
        return true;
    }

    private Object setFlag(JsonObject q, String flag) {
        storedRelation(str(q, "ownerUuid"), str(q, "friendUuid")).addProperty(flag, q.get("on").getAsBoolean());
        return true;
    }

    /** Friends whose position the owner may follow (their followedBy flag), then the owner's groups (timestamp ""). */
    private Object getPointerList(JsonObject q) {
        String owner = str(q, "uuid");
        List<JsonObject> rows = new ArrayList<>();
        pointers.getOrDefault(owner, new LinkedHashMap<>()).forEach((other, added) -> {
            JsonObject f = friend(owner, other);
            if (f != null && relation(other, owner).get("followedBy").getAsBoolean()) {
                if (str(f, "timestamp").isEmpty()) {
                    f.addProperty("timestamp", String.valueOf(added));
                }
                rows.add(f);
            }
        });
        for (JsonObject g : groupsOf(owner)) {
            rows.add(groupRow(g));
        }
        return array(rows);
    }

    /** A group as a Friends row: its name, no photo, an empty timestamp (the app's mark of a group). */
    private JsonObject groupRow(JsonObject g) {
        JsonObject f = new JsonObject();
        f.addProperty("friendId", str(g, "groupId"));
        f.addProperty("firstName", str(g, "groupName") == null ? "" : str(g, "groupName"));
        f.addProperty("lastName", "");
        f.addProperty("image", "");
        f.addProperty("online", false);
        f.addProperty("timestamp", "");
        return f;
    }

    // ---- 3.4 groups ----

    private Map<String, JsonObject> membersOf(String groupId) {
        return members.computeIfAbsent(groupId, k -> new LinkedHashMap<>());
    }

    /** Groups the user owns or is a member of. */
    private List<JsonObject> groupsOf(String uuid) {
        return filter(new ArrayList<>(groups.values()), g -> Objects.equals(str(g, "ownerId"), uuid)
                || members.getOrDefault(str(g, "groupId"), Map.of()).containsKey(uuid));
    }

    private List<JsonObject> memberRows(String groupId) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject m : members.getOrDefault(groupId, Map.of()).values()) {
            rows.add(member(groupId, str(m, "memberId"), str(m, "addedBy"), str(m, "updatedBy")));
        }
        return rows;
    }

    private JsonObject member(String groupId, String memberId, String addedBy, String updatedBy) {
        JsonObject u = s.user(memberId);
        JsonObject m = new JsonObject();
        m.addProperty("groupId", groupId);
        m.addProperty("memberId", memberId);
        m.addProperty("firstName", u == null ? "" : str(u, "firstName"));
        m.addProperty("lastName", u == null ? "" : str(u, "lastName"));
        m.addProperty("addedBy", addedBy == null ? "" : addedBy);
        m.addProperty("updatedBy", updatedBy);
        return m;
    }

    /** The user's accepted contacts who are not in the group (which may not exist yet). */
    private Object getNonGroupMemberList(JsonObject q) {
        String groupId = str(q, "groupId");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject f : related(str(q, "uuid"), r -> r.get("accepted").getAsInt() == 1)) {
            if (!members.getOrDefault(groupId, Map.of()).containsKey(str(f, "friendId"))) {
                rows.add(member(groupId, str(f, "friendId"), "", null));
            }
        }
        return array(rows);
    }

    private Object saveGroup(JsonObject q) {
        JsonObject g = groups.get(str(q, "groupId"));
        if (g == null) {
            g = new JsonObject();
            g.addProperty("groupId", str(q, "groupId"));
            g.addProperty("ownerId", str(q, "ownerId") == null ? str(q, "updatedBy") : str(q, "ownerId"));
            groups.put(str(q, "groupId"), g);
        }
        g.addProperty("groupName", str(q, "groupName") == null ? "" : str(q, "groupName"));
        g.addProperty("updatedBy", str(q, "updatedBy"));
        return true;
    }

    // ---- 3.5 map ----

    /** Latest position per uuid (anonymous users by appId), stamped with the server time. */
    private Object submitUserRGP(JsonObject q) {
        String uuid = str(q, "uuid");
        if (uuid == null || uuid.isEmpty() || str(q, "latitude") == null || str(q, "longitude") == null) {
            return false;
        }
        JsonObject p = positions.computeIfAbsent(uuid, k -> new JsonObject());
        copy(q, p, "uuid", "type", "latitude", "longitude", "street", "city", "postcode", "country");
        p.addProperty("online", 1);
        p.addProperty("timestamp", String.valueOf(System.currentTimeMillis()));
        return true;
    }

    /**
     * "Friend": only the friend (q.uuid). "Group": the online members of group q.uuid
     * (owner included). Otherwise: everyone online but the viewer q.uuid and those who block the viewer.
     */
    private Object getPositions(JsonObject q) {
        String uuid = str(q, "uuid");
        String type = String.valueOf(str(q, "type"));
        List<JsonObject> rows = new ArrayList<>();
        if (type.equals("Friend")) {
            if (positions.containsKey(uuid)) {
                rows.add(positionView(positions.get(uuid)));
            }
        } else if (type.equals("Group")) {
            JsonObject g = groups.get(uuid);
            for (JsonObject p : online()) {
                String who = str(p, "uuid");
                if ((g != null && who.equals(str(g, "ownerId"))) || members.getOrDefault(uuid, Map.of()).containsKey(who)) {
                    rows.add(positionView(p));
                }
            }
        } else {
            for (JsonObject p : online()) {
                String who = str(p, "uuid");
                if (!who.equals(uuid) && !relation(who, uuid).get("blocked").getAsBoolean()) {
                    rows.add(positionView(p));
                }
            }
        }
        return array(rows);
    }

    private List<JsonObject> online() {
        return filter(new ArrayList<>(positions.values()), p -> p.get("online").getAsInt() == 1);
    }

    private JsonObject positionView(JsonObject p) {
        JsonObject u = s.user(str(p, "uuid"));
        JsonObject v = p.deepCopy();
        v.addProperty("firstName", u == null ? "" : str(u, "firstName"));
        v.addProperty("lastName", u == null ? "" : str(u, "lastName"));
        v.addProperty("gender", u == null || str(u, "gender") == null ? "" : str(u, "gender"));
        v.addProperty("coronaed", u != null && u.has("coronaed") && u.get("coronaed").getAsBoolean() ? 1 : 0);
        return v;
    }

    /** One BlogImage per located blog that has an image. */
    private Object getMapViewBlogImages(JsonObject q) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject b : blogs.values()) {
            JsonArray imgs = blogImagesOf(b);
            if (b.has("latitude") && b.has("longitude") && imgs.size() > 0) {
                rows.add(imgs.get(0).getAsJsonObject());
            }
        }
        return array(rows);
    }

    // ---- 3.6 blogs ----

    /** Creates or updates the blog; its images are those uploaded with its blogID. */
    private Object saveBlog(JsonObject q) {
        String blogID = str(q, "blogID");
        if (blogID == null || str(q, "uuid") == null) {
            return false;
        }
        JsonObject b = blogs.computeIfAbsent(blogID, k -> new JsonObject());
        copy(q, b, "blogID", "uuid", "latitude", "longitude", "street", "city", "postcode", "country");
        b.addProperty("content", str(q, "content") == null ? "" : str(q, "content"));
        if (!b.has("timestamp")) {
            b.addProperty("timestamp", String.valueOf(System.currentTimeMillis()));
        }
        return true;
    }

    private Object deleteBlog(JsonObject q) {
        JsonObject b = blogs.get(str(q, "blogID"));
        if (b == null || !str(b, "uuid").equals(str(q, "uuid"))) {
            return false;
        }
        String blogID = str(b, "blogID");
        blogs.remove(blogID);
        for (JsonElement img : blogImagesOf(b)) {
            blogImages.remove(str(img.getAsJsonObject(), "imageID"));
            s.images.remove(str(img.getAsJsonObject(), "imageID"));
        }
        remarks.removeIf(r -> blogID.equals(str(r, "blogID")));
        return true;
    }

    private Object addBlogRemark(JsonObject q) {
        String content = str(q, "content");
        if (str(q, "blogID") == null || !blogs.containsKey(str(q, "blogID")) || content == null || content.isEmpty()) {
            return false;
        }
        JsonObject r = new JsonObject();
        copy(q, r, "blogID", "bloggerID", "remarkerID", "content", "imageID");
        r.addProperty("remarkID", ++lastId);
        r.addProperty("blocked", 0);
        r.addProperty("timestamp", String.valueOf(System.currentTimeMillis()));
        remarks.add(r);
        return true;
    }

    /** VTimage rows of the matching blogs, newest first. */
    private JsonArray blogList(Predicate<JsonObject> which) {
        List<JsonObject> rows = filter(new ArrayList<>(blogs.values()), which);
        rows.sort(Comparator.comparing((JsonObject b) -> Long.parseLong(str(b, "timestamp"))).reversed());
        List<JsonObject> views = new ArrayList<>();
        for (JsonObject b : rows) {
            views.add(blogView(b));
        }
        return array(views);
    }

    private JsonObject blogView(JsonObject b) {
        JsonObject author = s.user(str(b, "uuid"));
        JsonObject v = b.deepCopy();
        v.addProperty("bloggerID", str(b, "uuid"));
        v.addProperty("firstName", author == null ? "" : str(author, "firstName"));
        v.addProperty("lastName", author == null ? "" : str(author, "lastName"));
        JsonArray imgs = blogImagesOf(b);
        if (imgs.size() > 0) {
            v.addProperty("imageID", str(imgs.get(0).getAsJsonObject(), "imageID"));
        }
        v.add("imageIDs", imgs);
        List<JsonObject> views = new ArrayList<>();
        for (JsonObject r : filter(remarks, r -> str(b, "blogID").equals(str(r, "blogID")))) {
            JsonObject remarker = s.user(str(r, "remarkerID"));
            JsonObject rv = new JsonObject();
            copy(r, rv, "remarkerID", "remarkID", "imageID", "content");
            rv.addProperty("remarkerFirstName", remarker == null ? "" : str(remarker, "firstName"));
            rv.addProperty("remarkerLastName", remarker == null ? "" : str(remarker, "lastName"));
            rv.addProperty("remarkerImag", remarker == null ? "" : str(remarker, "image"));
            views.add(rv);
        }
        v.add("remarks", array(views));
        return v;
    }

    /** BlogImage rows (imageID, blogID, the blog's latitude/longitude) of the images uploaded for the blog. */
    private JsonArray blogImagesOf(JsonObject b) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject img : blogImages.values()) {
            if (str(b, "blogID").equals(str(img, "blogID"))) {
                JsonObject row = new JsonObject();
                copy(img, row, "imageID", "blogID");
                copy(b, row, "latitude", "longitude");
                rows.add(row);
            }
        }
        return array(rows);
    }

    // ---- helpers ----

    private static List<JsonObject> filter(List<JsonObject> items, Predicate<JsonObject> which) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject o : items) {
            if (which.test(o)) {
                rows.add(o);
            }
        }
        return rows;
    }

    /** Copies the keys that from holds with a non-null value. */
    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys) {
            if (from.has(k) && !from.get(k).isJsonNull()) {
                to.add(k, from.get(k).deepCopy());
            }
        }
    }
}
