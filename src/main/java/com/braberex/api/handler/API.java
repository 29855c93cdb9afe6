/*
 * Client for the app's backend, plus local helpers for pickers, dates, order numbers, coordinate
 * conversion and payment encryption. Route methods pass a route name and a body to call, ok or
 * list. call turns the body into JSON with Gson, exchange POSTs it to server/route/ on a worker
 * thread and waits for the reply, and Gson parses the reply into the requested type. Failures
 * inside call are logged and become null, which ok maps to false and list maps to an empty list.
 * The server address is read from a system property on every request, so changing the property
 * redirects the requests that follow.
 */
package com.braberex.api.handler;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.braberex.model.*;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class API {
    /**
     * All calls share this one instance; Gson is thread-safe, so concurrent requests can use it.
     */
    private static final Gson GSON = new Gson();
    /**
     * This limit applies separately to connecting and to each read; exchange waits twice this long
     * in total.
     */
    private static final int TIMEOUT_MS = 20000;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Threads are created on demand and reused when idle, so parallel requests don't queue behind
     * each other; daemon threads don't keep the JVM from exiting.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "api-http");
        t.setDaemon(true);
        return t;
    });

    /**
     * The property is read on every call and a local default is used when it is unset; every route
     * URL and image URL is built from this value.
     */
    public String getServerURL() {
        return System.getProperty("braberex.server", "http://127.0.0.1:8080");
    }

    /**
     * Same lookup as the server URL, with its own property and a websocket default.
     */
    public String getChatServerUrl() {
        return System.getProperty("braberex.chat", "ws://127.0.0.1:8081");
    }

    /**
     * Gives server/getQRCode/type/uuid/, with type before uuid and a trailing slash; the arguments
     * are inserted as they are, without URL encoding.
     */
    public String getQRCodeImageURL(String uuid, String type) {
        return getServerURL() + "/getQRCode/" + type + "/" + uuid + "/";
    }

    /**
     * Accepts ASCII digits with an optional fractional part: "42" and "3.14" pass, while "-1",
     * ".5", "1." and "1e3" fail, and null gives false.
     */
    public boolean isNumeric(String s) {
        return s != null && s.matches("^\\d+(\\.\\d+)?$");
    }

    /**
     * Both UUID methods return a fresh random version 4 UUID string and behave the same.
     */
    public String getUUID() {
        return UUID.randomUUID().toString();
    }

    public String getNewAppUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Each picker helper builds a new VTResources and returns its list; the minute and client
     * lists come from static methods instead.
     */
    public List<String> getCountryCodeList() {
        return new VTResources().getCountryCodes();
    }

    public String[] getGender(Context ctx) {
        return new VTResources().getGender(ctx);
    }

    public List<String> getYearOfBirth() {
        return new VTResources().getYearOfBirth();
    }

    public List<String> getDistance() {
        return new VTResources().getDistance();
    }

    public List<String> getYearList() {
        return new VTResources().getYearList();
    }

    public List<String> getMonthList() {
        return new VTResources().getMonthList();
    }

    public List<String> getDayList() {
        return new VTResources().getDayList();
    }

    public List<String> getHourList() {
        return new VTResources().getHourList();
    }

    public List<String> getMinuteList() {
        return VTResources.getMinuteList();
    }

    public List<String> getEstClientList() {
        return VTResources.getEstClientList();
    }

    /**
     * Treats the year list as consecutive years starting at its first entry: if the list starts at
     * "1950", 1990 gives 40. Results are clamped to the list, and an empty list makes get(0)
     * throw.
     */
    public int getYearPosition(int year) {
        List<String> years = getYearList();
        return clamp(year - Integer.parseInt(years.get(0)), years.size());
    }

    /**
     * Assumes five-minute steps: 37 gives index 7, and values past the end clamp to the last
     * index.
     */
    public int getMinutePosition(int minute) {
        return clamp(minute / 5, getMinuteList().size());
    }

    /**
     * Matches the distance by its decimal string; a value not in the list gives -1, which becomes
     * 0 so the first entry is selected.
     */
    public int getDistancePosition(int distance) {
        return Math.max(0, getDistance().indexOf(String.valueOf(distance)));
    }

    public int getEstClientPostion(String clientVolume) {
        return Math.max(0, getEstClientList().indexOf(clientVolume));
    }

    /**
     * Gives ¥ when the configured server URL contains ".cn" anywhere and € otherwise; the device
     * locale plays no part.
     */
    public String getCurrencySign() {
        return getServerURL().contains(".cn") ? "\u00a5" : "\u20ac";
    }

    /**
     * Uses the device's default time zone; Locale.US keeps the digits ASCII whatever the device
     * language.
     */
    public String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * Appends length random decimal digits to prefix, so (4, "T") could give "T0831". Leading
     * zeros are kept, length 0 returns the prefix alone, and a null prefix makes the StringBuilder
     * constructor throw.
     */
    public String getOrderNumber(int length, String prefix) {
        StringBuilder sb = new StringBuilder(prefix);
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    /**
     * Points outside this latitude/longitude box are returned unchanged; inside it, offsets from
     * transformLat and transformLon are scaled to degrees and added.
     */
    public Gps convertGps84_To_Gcj02(double lat, double lon) {
        if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new Gps(lat, lon);
        }
        double a = 6378245.0;
        double ee = 0.00669342162296594323;
        // Both offsets are computed from the point's position relative to longitude 105 and
        // latitude 35.
        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        // magic is 1 − ee·sin²(lat); its square root and its 1.5 power give the two radii of
        // curvature used below.
        double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        // Dividing by the meridian radius a(1−ee)/magic^1.5 and multiplying by 180/π turns the
        // latitude offset into degrees.
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
        // The longitude offset is divided by the radius of the parallel, a/√magic·cos(lat), so the
        // same offset gives more degrees nearer the poles.
        dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new Gps(lat + dLat, lon + dLon);
    }

    /**
     * Converts the bag's position in place and returns the same object; both coordinates must be
     * non-null, or doubleValue throws.
     */
    public Redbag convertGps84_To_Gcj02(Redbag r) {
        Gps gps = convertGps84_To_Gcj02(r.getLatitude().doubleValue(), r.getLongitude().doubleValue());
        r.setLatitude(BigDecimal.valueOf(gps.getWgLat()));
        r.setLongitude(BigDecimal.valueOf(gps.getWgLon()));
        return r;
    }

    /**
     * Encrypts the UTF-8 JSON of the payment with AES/ECB/PKCS5 under the key built from the
     * literal. The result is URL-safe Base64 with no padding or line breaks, and any failure is
     * logged and returns null.
     */
    public String getAESEncrypt(Payment p) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("braberexpaykey16".getBytes(StandardCharsets.US_ASCII), "AES"));
            byte[] enc = cipher.doFinal(GSON.toJson(p).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(enc, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("API", "getAESEncrypt: " + e);
            return null;
        }
    }

    /**
     * The route strings are sent exactly as written, so renaming a method must leave its string
     * unchanged.
     */
    public User getLogin(User u) {
        return call("getLogin", u, User.class);
    }

    /**
     * ok is true only when the server answers with JSON true; an error, any other value or an
     * empty reply gives false.
     */
    public boolean getLogout(User u) {
        return ok("getLogout", u);
    }

    /**
     * args wraps the parameters in a JSON object with the keys u and action, in that order.
     */
    public boolean saveUserProfile(User u, String action) {
        return ok("saveUserProfile", args("u", u, "action", action));
    }

    public User getCloudUserInfo(User u) {
        return call("getCloudUserInfo", u, User.class);
    }

    public boolean checkInviteCodeOnCloud(String code) {
        return ok("checkInviteCodeOnCloud", args("code", code));
    }

    /**
     * Reads the whole stream into memory and closes it, then posts the bytes as octet-stream to
     * url itself instead of a route, with tag as a header. Unlike route calls, network and parse
     * failures are thrown to the caller, and the result is true only for a JSON true reply.
     */
    public boolean uploadPhoto(InputStream in, String url, String tag) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) != -1; ) {
            buf.write(b, 0, n);
        }
        in.close();
        return Boolean.TRUE.equals(GSON.fromJson(exchange(url, "application/octet-stream", buf.toByteArray(), tag), Boolean.class));
    }

    public boolean handleGroupChatBlocking(User u) {
        return ok("handleGroupChatBlocking", u);
    }

    /**
     * The anonymous TypeToken subclass keeps the list's element type at run time, so Gson builds
     * SocialNetworks objects instead of maps.
     */
    public List<SocialNetworks> getSoicalList() {
        return list("getSoicalList", args(), new TypeToken<List<SocialNetworks>>(){}.getType());
    }

    /**
     * This uses call, not list, so a failure returns null instead of an empty list; every list
     * route that uses call behaves the same way.
     */
    public List<UserSocials> getUserSocialList(UserSocials q) {
        return call("getUserSocialList", q, new TypeToken<List<UserSocials>>(){}.getType());
    }

    public boolean addNewSocialNetwork(UserSocials s) {
        return ok("addNewSocialNetwork", s);
    }

    public boolean deleteUserSocialNetwork(UserSocials s) {
        return ok("deleteUserSocialNetwork", s);
    }

    public List<Friends> getContactList(String uuid) {
        return list("getContactList", args("uuid", uuid), new TypeToken<List<Friends>>(){}.getType());
    }

    /**
     * A failed request or a null count reads as 0.
     */
    public int getNumberOfNew(String uuid) {
        Integer n = call("getNumberOfNew", args("uuid", uuid), Integer.class);
        return n == null ? 0 : n;
    }

    public List<Friends> getNewContactList(String uuid) {
        return call("getNewContactList", args("uuid", uuid), new TypeToken<List<Friends>>(){}.getType());
    }

    public Friends searchFriend(String key) {
        return call("searchFriend", args("key", key), Friends.class);
    }

    public Friends getFriendInfo(String ownerUuid, String otherUuid) {
        return call("getFriendInfo", args("ownerUuid", ownerUuid, "otherUuid", otherUuid), Friends.class);
    }

    public boolean addContact(String ownerUuid, String friendUuid) {
        return ok("addContact", args("ownerUuid", ownerUuid, "friendUuid", friendUuid));
    }

    public boolean acceptNewFriend(String ownerUuid, String friendUuid, int action) {
        return ok("acceptNewFriend", args("ownerUuid", ownerUuid, "friendUuid", friendUuid, "action", action));
    }

    public boolean deleteFriendSet(String ownerUuid, String friendUuid) {
        return ok("deleteFriendSet", args("ownerUuid", ownerUuid, "friendUuid", friendUuid));
    }

    /**
     * on is sent as a JSON boolean next to the two uuids.
     */
    public boolean setFollowedBy(String ownerUuid, String friendUuid, boolean on) {
        return ok("setFollowedBy", args("ownerUuid", ownerUuid, "friendUuid", friendUuid, "on", on));
    }

    public boolean setFollowing(String ownerUuid, String friendUuid, boolean on) {
        return ok("setFollowing", args("ownerUuid", ownerUuid, "friendUuid", friendUuid, "on", on));
    }

    public boolean blockFriendSet(String ownerUuid, String friendUuid, boolean on) {
        return ok("blockFriendSet", args("ownerUuid", ownerUuid, "friendUuid", friendUuid, "on", on));
    }

    public boolean addPointer(String ownerUuid, String friendUuid) {
        return ok("addPointer", args("ownerUuid", ownerUuid, "friendUuid", friendUuid));
    }

    public List<Friends> getPointerList(String uuid) {
        return call("getPointerList", args("uuid", uuid), new TypeToken<List<Friends>>(){}.getType());
    }

    public List<Groups> getOwnerGroupList(String uuid) {
        return list("getOwnerGroupList", args("uuid", uuid), new TypeToken<List<Groups>>(){}.getType());
    }

    public List<Member> getGroupMemberList(String groupId) {
        return list("getGroupMemberList", args("groupId", groupId), new TypeToken<List<Member>>(){}.getType());
    }

    public List<Member> getNonGroupMemberList(String groupId, String uuid) {
        return list("getNonGroupMemberList", args("groupId", groupId, "uuid", uuid), new TypeToken<List<Member>>(){}.getType());
    }

    public boolean saveGroup(Groups g) {
        return ok("saveGroup", g);
    }

    public boolean removeGroup(Groups g) {
        return ok("removeGroup", g);
    }

    public boolean exitGroup(Member m) {
        return ok("exitGroup", m);
    }

    public boolean addGroupMember(Member m) {
        return ok("addGroupMember", m);
    }

    public boolean removeGroupMember(Member m) {
        return ok("removeGroupMember", m);
    }

    public boolean submitUserRGP(Positioning p) {
        return ok("submitUserRGP", p);
    }

    public List<Positioning> getPositions(Positioning q) {
        return call("getPositions", q, new TypeToken<List<Positioning>>(){}.getType());
    }

    public List<BubbleMessage> getAllBubbleMessages(BubbleMessage q) {
        return list("getAllBubbleMessages", q, new TypeToken<List<BubbleMessage>>(){}.getType());
    }

    public boolean updateBubbleMessage(BubbleMessage m) {
        return ok("updateBubbleMessage", m);
    }

    public List<BlogImage> getMapViewBlogImages(VTimage q) {
        return call("getMapViewBlogImages", q, new TypeToken<List<BlogImage>>(){}.getType());
    }

    public List<LandOnMap> getLandTagsFromCloud(User u) {
        return call("getLandTagsFromCloud", u, new TypeToken<List<LandOnMap>>(){}.getType());
    }

    public List<Redbag> getCurrentAllRedbags(Wallet w) {
        return call("getCurrentAllRedbags", w, new TypeToken<List<Redbag>>(){}.getType());
    }

    public List<VTimage> getDynamicBlogs(String uuid) {
        return list("getDynamicBlogs", args("uuid", uuid), new TypeToken<List<VTimage>>(){}.getType());
    }

    public List<VTimage> getBlogsByBloggerID(String viewerUuid, String bloggerId, String viewerStatus) {
        return list("getBlogsByBloggerID", args("viewerUuid", viewerUuid, "bloggerId", bloggerId, "viewerStatus", viewerStatus),
                new TypeToken<List<VTimage>>(){}.getType());
    }

    public boolean saveBlog(VTimage b) {
        return ok("saveBlog", b);
    }

    public boolean deleteBlog(VTimage b) {
        return ok("deleteBlog", b);
    }

    public boolean deleteBlogImage(VTimage b) {
        return ok("deleteBlogImage", b);
    }

    public boolean addBlogRemark(BlogRemark r) {
        return ok("addBlogRemark", r);
    }

    public Redbag getPreRedbag(String uuid) {
        return call("getPreRedbag", args("uuid", uuid), Redbag.class);
    }

    public List<Messages> sendRedbag(Redbag r) {
        return call("sendRedbag", r, new TypeToken<List<Messages>>(){}.getType());
    }

    public Redbag getRedbagSet(Redbag q) {
        return call("getRedbagSet", q, Redbag.class);
    }

    public Redbag competeRedbag(Redbag q) {
        return call("competeRedbag", q, Redbag.class);
    }

    public List<Redbag> getRedbagParticipantList(Redbag q) {
        return call("getRedbagParticipantList", q, new TypeToken<List<Redbag>>(){}.getType());
    }

    public CustomHongbao getCustomHongbao(CustomHongbao q) {
        return call("getCustomHongbao", q, CustomHongbao.class);
    }

    public boolean saveCustomHongbao(CustomHongbao c) {
        return ok("saveCustomHongbao", c);
    }

    public List<CustomPointer> getCustomPointers(User u) {
        return list("getCustomPointers", u, new TypeToken<List<CustomPointer>>(){}.getType());
    }

    public boolean saveNewCustPointer(CustomPointer p) {
        return ok("saveNewCustPointer", p);
    }

    public boolean deleteCustomPointer(CustomPointer p) {
        return ok("deleteCustomPointer", p);
    }

    public Wallet getWallet(Wallet q) {
        return call("getWallet", q, Wallet.class);
    }

    public Wallet updateWallet(Wallet w) {
        return call("updateWallet", w, Wallet.class);
    }

    /**
     * The reply is parsed as a JSON string, and a failure gives null.
     */
    public String addWithdrawTask(Wallet w) {
        return call("addWithdrawTask", w, String.class);
    }

    public List<TransactionRecords> getTransactions(Wallet q) {
        return list("getTransactions", q, new TypeToken<List<TransactionRecords>>(){}.getType());
    }

    public Payment procesPayment(Payment p) {
        return call("procesPayment", p, Payment.class);
    }

    /**
     * A failed request or a null reply gives 0.
     */
    public int getTransactionID(Wallet q) {
        Integer n = call("getTransactionID", q, Integer.class);
        return n == null ? 0 : n;
    }

    /**
     * args() with no pairs sends an empty JSON object.
     */
    public AppInfo getCloudAppInfo() {
        return call("getCloudAppInfo", args(), AppInfo.class);
    }

    public Miner hasMinerAccount(User u) {
        return call("hasMinerAccount", u, Miner.class);
    }

    public boolean createMinerAccountOnCloud(User u) {
        return ok("createMinerAccountOnCloud", u);
    }

    public Miner getMinerInforFromCloud(User u) {
        return call("getMinerInforFromCloud", u, Miner.class);
    }

    public Miner checkinOnCloud(MinerCheckin c) {
        return call("checkinOnCloud", c, Miner.class);
    }

    public List<TeamMember> getMiningMembers(User u) {
        return list("getMiningMembers", u, new TypeToken<List<TeamMember>>(){}.getType());
    }

    public List<TaxInfo> getTaxInfo(User u) {
        return list("getTaxInfo", u, new TypeToken<List<TaxInfo>>(){}.getType());
    }

    public List<MinerLand> getMinerAssetList(User u) {
        return list("getMinerAssetList", u, new TypeToken<List<MinerLand>>(){}.getType());
    }

    public List<MinerTransaction> getMinerTransactions(MinerTransaction q) {
        return list("getMinerTransactions", q, new TypeToken<List<MinerTransaction>>(){}.getType());
    }

    public List<MinerLandTrade> getMinerLandTradeList(User u) {
        return list("getMinerLandTradeList", u, new TypeToken<List<MinerLandTrade>>(){}.getType());
    }

    public List<MinerOptionTrade> getMinerOptionTradeList(User u) {
        return list("getMinerOptionTradeList", u, new TypeToken<List<MinerOptionTrade>>(){}.getType());
    }

    public ReturnMessage sendMinerSaleOptionOrderToCloud(MinerSaleAsset a) {
        return call("sendMinerSaleOptionOrderToCloud", a, ReturnMessage.class);
    }

    public ReturnMessage sendMinerCancelSellingLandToCloud(MinerLand l) {
        return call("sendMinerCancelSellingLandToCloud", l, ReturnMessage.class);
    }

    public ReturnMessage sendMinerCancelSellingOptionToCloud(MinerOptionTrade t) {
        return call("sendMinerCancelSellingOptionToCloud", t, ReturnMessage.class);
    }

    public ReturnMessage sendMinerUseOptionBuyLandUpdateCloud(MinerLandTrade t) {
        return call("sendMinerUseOptionBuyLandUpdateCloud", t, ReturnMessage.class);
    }

    public ReturnMessage sendMinerBuyOptionUpdateCloud(MinerOptionTrade t) {
        return call("sendMinerBuyOptionUpdateCloud", t, ReturnMessage.class);
    }

    /**
     * Keeps i within 0..size-1: clamp(12, 10) is 9 and clamp(-3, 10) is 0. For size 0 the upper
     * bound is -1, and max still returns 0.
     */
    private static int clamp(int i, int size) {
        return Math.max(0, Math.min(size - 1, i));
    }

    /**
     * A polynomial in x and y plus sine terms at several periods, where x and y are the longitude
     * and latitude offsets passed in by convertGps84_To_Gcj02.
     */
    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * Same shape as transformLat with its own coefficients, but its periodic terms are taken in x.
     */
    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * Pairs alternate key and value, so args("a", 1, "b", 2) gives {a=1, b=2}. A non-String key
     * fails the cast, an odd count throws on kv[i + 1], and a repeated key keeps its last value;
     * LinkedHashMap keeps the JSON fields in call order.
     */
    private static Map<String, Object> args(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Boolean.TRUE.equals treats a null result, meaning failure, as false without unboxing it.
     */
    private boolean ok(String route, Object body) {
        return Boolean.TRUE.equals(call(route, body, Boolean.class));
    }

    /**
     * Replaces a null result with a new empty list, so callers can iterate without checking for
     * null.
     */
    private <T> List<T> list(String route, Object body, Type type) {
        List<T> r = call(route, body, type);
        return r == null ? new ArrayList<>() : r;
    }

    /**
     * Every exception, Gson parse errors included, is logged with the route name and turned into
     * null, so a failed request and a JSON null reply look the same to callers.
     */
    private <T> T call(String route, Object body, Type type) {
        try {
            byte[] data = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
            return GSON.fromJson(exchange(getServerURL() + "/" + route + "/", "application/json; charset=UTF-8", data, null), type);
        } catch (Exception e) {
            Log.e("API", route + ": " + e);
            return null;
        }
    }

    // Runs the HTTP POST on a worker thread (callers may be on the UI thread) and waits for the reply body.
    private String exchange(String url, String contentType, byte[] data, String tag) throws IOException {
        // The lambda's checked exceptions come back wrapped in ExecutionException when get is
        // called.
        Future<String> f = EXECUTOR.submit(() -> {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try {
                // The read timeout limits each wait for data, not the whole response.
                c.setConnectTimeout(TIMEOUT_MS);
                c.setReadTimeout(TIMEOUT_MS);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                // Route calls pass null here, so only uploadPhoto can set this header.
                if (tag != null) {
                    c.setRequestProperty("tag", tag);
                }
                // Declaring the length up front streams the body with Content-Length instead of
                // buffering it; writing any other number of bytes fails.
                c.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(data);
                }
                // Any status other than 200, including other 2xx codes, becomes an IOException
                // that names the URL.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + " -> HTTP " + c.getResponseCode());
                }
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] b = new byte[8192];
                    for (int n; (n = in.read(b)) != -1; ) {
                        buf.write(b, 0, n);
                    }
                }
                // The body is decoded as UTF-8 whatever charset the response declares.
                return new String(buf.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                // Runs on success and on error, releasing the connection.
                c.disconnect();
            }
        });
        try {
            // Waits twice TIMEOUT_MS (40 s), which covers a full connect timeout followed by one
            // read timeout.
            return f.get(2L * TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // An IOException from the worker is rethrown unchanged; any other cause is wrapped in
            // one.
            throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
        } catch (InterruptedException | TimeoutException e) {
            // Tries to stop the request by interrupting the worker; the caller's interrupt flag is
            // restored so code further up can still see it.
            f.cancel(true);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new IOException(e);
        }
    }
}
