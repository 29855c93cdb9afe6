// Stand-in for the backend's wallet, payment, top-up and red packet services (routes of API sections 3.7-3.9).
package com.braberex.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static com.braberex.server.BackendServer.str;

/**
 * Wallets, transaction records (types as RecordAdapter labels them), withdrawals, payments, top-ups,
 * red packets and custom red packet applications, all in memory. The core runs every route under its lock.
 */
public class MoneyRoutes {
    /** Red packet fee: rate x amount, at least 0.10 when the rate is above 0 (HongbaoActivity.validateAmount). */
    static final BigDecimal SERVICE_RATE = new BigDecimal("0.01");
    static final long REDBAG_LIFETIME = 24 * 3600 * 1000L;

    public final Map<String, JsonObject> wallets = new HashMap<>();
    public final List<JsonObject> records = new ArrayList<>();
    public final List<JsonObject> withdrawTasks = new ArrayList<>();
    public final Map<String, JsonObject> redbags = new LinkedHashMap<>();
    private final Map<String, List<BigDecimal>> redbagParts = new HashMap<>();
    private final Map<String, List<JsonObject>> redbagReceivers = new HashMap<>();
    private final Map<String, String> reservedRedbags = new HashMap<>();
    public final Map<String, JsonObject> customHongbaos = new HashMap<>();
    private final List<JsonObject> customPointers = new ArrayList<>();
    public final MiningRoutes mining;
    private final BackendServer s;
    private final Random random = new Random();
    private int nextId = 1000;

    public MoneyRoutes(BackendServer s) {
        this.s = s;
        s.onTopupPaid = this::topupPaid;
        s.route("getWallet", q -> wallet(str(q, "uuid")).deepCopy());
        s.route("updateWallet", this::updateWallet);
        s.route("addWithdrawTask", this::addWithdrawTask);
        s.route("getTransactions", q -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject r : records) {
                if (r.get("uuid").getAsString().equals(str(q, "uuid"))) {
                    list.add(0, r);
                }
            }
            return list;
        });
        s.route("procesPayment", this::procesPayment);
        s.route("getTransactionID", q -> record(str(q, "uuid"), -1, "", BigDecimal.ZERO, nextId++).get("transactionID"));
        s.route("getCloudAppInfo", q -> {
            JsonObject info = s.reference.getAsJsonObject("appInfo").deepCopy();
            info.addProperty("notifyUrl", s.notifyUrl());
            return info;
        });
        s.route("getPreRedbag", q -> {
            String id = "RB" + (nextId++) + Long.toString(System.currentTimeMillis(), 36);
            reservedRedbags.put(id, str(q, "uuid"));
            JsonObject r = new JsonObject();
            r.addProperty("redbagID", id);
            r.addProperty("uuid", str(q, "uuid"));
            r.addProperty("serviceCost", SERVICE_RATE);
            return r;
        });
        s.route("sendRedbag", this::sendRedbag);
        s.route("getRedbagSet", this::getRedbagSet);
        s.route("competeRedbag", this::competeRedbag);
        s.route("getRedbagParticipantList", q -> {
            expireRedbags();
            return redbagReceivers.get(str(q, "redbagID"));
        });
        s.route("getCurrentAllRedbags", q -> {
            expireRedbags();
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject bag : redbags.values()) {
                if (!redbagParts.get(str(bag, "redbagID")).isEmpty()) {
                    list.add(onMap(bag));
                }
            }
            return list;
        });
        s.route("getCustomHongbao", q -> customHongbaos.get(str(q, "uuid")));
        s.route("saveCustomHongbao", c -> {
            if (s.user(str(c, "uuid")) == null || str(c, "name") == null
                    || c.get("startDate").getAsLong() > c.get("endDate").getAsLong()
                    || c.get("startTime").getAsInt() >= c.get("endTime").getAsInt()) {
                return false;
            }
            JsonObject saved = c.deepCopy();
            saved.addProperty("approved", 0);
            customHongbaos.put(str(c, "uuid"), saved);
            return true;
        });
        s.route("getCustomPointers", u -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject p : customPointers) {
                if (str(p, "uuid").equals(str(u, "uuid"))) {
                    list.add(p);
                }
            }
            return list;
        });
        s.route("saveNewCustPointer", p -> {
            if (str(p, "uuid") == null) {
                return false;
            }
            JsonObject saved = p.deepCopy();
            saved.addProperty("pointerId", nextId++);
            saved.addProperty("timestamp", System.currentTimeMillis());
            customPointers.add(saved);
            return true;
        });
        s.route("deleteCustomPointer", p -> customPointers.removeIf(c -> str(c, "uuid").equals(str(p, "uuid"))
                && c.get("pointerId").getAsInt() == p.get("pointerId").getAsInt()));
        mining = new MiningRoutes(s, this);
    }

    /** Money in BigDecimal, scale 2; a missing value is 0.00. */
    static BigDecimal money(JsonElement e) {
        return e == null || e.isJsonNull() ? BigDecimal.ZERO.setScale(2) : e.getAsBigDecimal().setScale(2, RoundingMode.HALF_UP);
    }

    /** The wallet of uuid, created empty on first access. */
    JsonObject wallet(String uuid) {
        return wallets.computeIfAbsent(uuid, k -> {
            JsonObject w = new JsonObject();
            w.addProperty("uuid", k);
            w.addProperty("balance", BigDecimal.ZERO.setScale(2));
            return w;
        });
    }

    BigDecimal balance(String uuid) {
        return money(wallet(uuid).get("balance"));
    }

    /** Moves amount into (booking "credit") or out of (booking "debt") the wallet and records it. */
    JsonObject book(String uuid, int type, String booking, BigDecimal amount, int transactionID) {
        BigDecimal signed = booking.equals("debt") ? amount.negate() : amount;
        wallet(uuid).addProperty("balance", balance(uuid).add(signed));
        return record(uuid, type, booking, amount, transactionID);
    }

    JsonObject book(String uuid, int type, String booking, BigDecimal amount) {
        return book(uuid, type, booking, amount, newId());
    }

    int newId() {
        return nextId++;
    }

    /** A transaction record that moves no money (pending top-ups, land bought with options). */
    JsonObject record(String uuid, int type, String booking, BigDecimal amount, int transactionID) {
        JsonObject r = new JsonObject();
        r.addProperty("transactionID", transactionID);
        r.addProperty("uuid", uuid);
        r.addProperty("timestamp", String.valueOf(System.currentTimeMillis()));
        r.addProperty("type", type);
        r.addProperty("booking", booking);
        r.addProperty("amount", amount.setScale(2, RoundingMode.HALF_UP));
        records.add(r);
        return r;
    }

    private Object updateWallet(JsonObject q) {
        String[] keys = {"bankName", "accountHolder", "bankAccount"};
        for (String k : keys) {
            if (str(q, k) == null || str(q, k).trim().isEmpty()) {
                return null;
            }
        }
        JsonObject w = wallet(str(q, "uuid"));
        for (String k : keys) {
            w.addProperty(k, str(q, k).trim());
        }
        return w.deepCopy();
    }

    /** Wallet.balance carries the requested amount here (WithdrawActivity). */
    private Object addWithdrawTask(JsonObject q) {
        String uuid = str(q, "uuid");
        BigDecimal amount = money(q.get("balance"));
        JsonObject w = wallet(uuid);
        if (str(w, "bankName") == null || amount.signum() <= 0 || amount.compareTo(new BigDecimal(1000)) > 0
                || amount.compareTo(balance(uuid)) > 0) {
            return null;
        }
        JsonObject r = book(uuid, 2, "debt", amount);
        JsonObject task = w.deepCopy();
        task.addProperty("taskID", "WD" + r.get("transactionID").getAsInt());
        task.add("amount", r.get("amount"));
        task.add("timestamp", r.get("timestamp"));
        withdrawTasks.add(task);
        return str(task, "taskID");
    }

    private Object procesPayment(JsonObject p) {
        String payer = str(p, "uuid");
        String receiver = str(p, "receiverID");
        BigDecimal amount = money(p.get("amount"));
        JsonObject reply = p.deepCopy();
        reply.addProperty("isDone", false);
        if (s.user(payer) == null || s.user(receiver) == null || payer.equals(receiver) || amount.signum() <= 0
                || amount.compareTo(new BigDecimal(1000)) > 0 || amount.compareTo(balance(payer)) > 0) {
            return reply;
        }
        int id = nextId++;
        JsonObject r = book(payer, 4, "debt", amount, id);
        book(receiver, 5, "credit", amount, id);
        reply.addProperty("isDone", true);
        reply.addProperty("transactionID", id);
        reply.add("timestamp", r.get("timestamp"));
        reply.add("amount", r.get("amount"));
        return reply;
    }

    /** The decrypted Payment of a paid top-up: the pending record (type -1) becomes a top-up (type 1). */
    private void topupPaid(JsonObject p) {
        String uuid = str(p, "uuid");
        BigDecimal amount = money(p.get("amount"));
        for (JsonObject r : records) {
            if (r.get("type").getAsInt() == -1 && uuid != null && uuid.equals(str(r, "uuid"))
                    && r.get("transactionID").getAsInt() == p.get("transactionID").getAsInt()) {
                records.remove(r);
                book(uuid, 1, "credit", amount, r.get("transactionID").getAsInt());
                return;
            }
        }
    }

    /** Messages ids: 105 sent, -1 unknown user, -2 balance too low, -3 invalid request (id, amount, quantity). */
    private Object sendRedbag(JsonObject r) {
        String uuid = str(r, "uuid");
        String id = str(r, "redbagID");
        JsonObject user = s.user(uuid);
        if (user == null) {
            return messages(-1);
        }
        BigDecimal amount = money(r.get("amount"));
        int quantity = r.has("quantity") ? r.get("quantity").getAsInt() : 0;
        BigDecimal fee = SERVICE_RATE.multiply(amount).setScale(2, RoundingMode.HALF_UP);
        if (SERVICE_RATE.signum() > 0 && fee.compareTo(new BigDecimal("0.10")) < 0) {
            fee = new BigDecimal("0.10");
        }
        int cents = amount.subtract(fee).movePointRight(2).intValue();
        if (id == null || !uuid.equals(reservedRedbags.get(id)) || amount.compareTo(BigDecimal.ONE) < 0
                || amount.compareTo(new BigDecimal(1000)) > 0 || quantity < 1 || quantity > cents
                || r.get("latitude") == null || r.get("longitude") == null) {
            return messages(-3);
        }
        if (amount.compareTo(balance(uuid)) > 0) {
            return messages(-2);
        }
        reservedRedbags.remove(id);
        book(uuid, 3, "debt", amount);
        JsonObject bag = r.deepCopy();
        bag.addProperty("amount", amount.subtract(fee));
        bag.addProperty("firstName", str(user, "firstName"));
        bag.addProperty("lastName", str(user, "lastName"));
        bag.addProperty("timestamp", System.currentTimeMillis());
        redbags.put(id, bag);
        redbagParts.put(id, split(cents, quantity));
        redbagReceivers.put(id, new ArrayList<>());
        return messages(105);
    }

    /** cents split at random into quantity parts of at least 0.01 that add up to cents exactly. */
    List<BigDecimal> split(int cents, int quantity) {
        int[] parts = new int[quantity];
        double[] weights = new double[quantity];
        double sum = 0;
        for (int i = 0; i < quantity; i++) {
            weights[i] = random.nextDouble();
            sum += weights[i];
        }
        int left = cents - quantity;
        int given = 0;
        for (int i = 0; i < quantity; i++) {
            parts[i] = 1 + (int) Math.floor(left * weights[i] / sum);
            given += parts[i] - 1;
        }
        for (; given < left; given++) {
            parts[random.nextInt(quantity)]++;
        }
        List<BigDecimal> list = new ArrayList<>();
        for (int p : parts) {
            list.add(BigDecimal.valueOf(p, 2));
        }
        return list;
    }

    private static List<JsonObject> messages(int id) {
        JsonObject m = new JsonObject();
        m.addProperty("messageId", id);
        List<JsonObject> list = new ArrayList<>();
        list.add(m);
        return list;
    }

    /** Never null: ShowHongbaoActivity reads it without a check. */
    private Object getRedbagSet(JsonObject q) {
        expireRedbags();
        JsonObject bag = redbags.get(str(q, "redbagID"));
        if (bag == null) {
            bag = new JsonObject();
            bag.addProperty("redbagID", str(q, "redbagID"));
            bag.addProperty("uuid", "");
            bag.addProperty("firstName", "");
            bag.addProperty("lastName", "");
            bag.addProperty("message", "");
            bag.addProperty("latitude", 0);
            bag.addProperty("longitude", 0);
            bag.addProperty("distance", 0);
            return bag;
        }
        return onMap(bag);
    }

    /** One part per user while parts are left; null when empty, expired or already taken. */
    private Object competeRedbag(JsonObject q) {
        expireRedbags();
        String id = str(q, "redbagID");
        String uuid = str(q, "uuid");
        List<BigDecimal> parts = redbagParts.get(id);
        if (parts == null || parts.isEmpty() || s.user(uuid) == null) {
            return null;
        }
        for (JsonObject taken : redbagReceivers.get(id)) {
            if (uuid.equals(str(taken, "receiverID"))) {
                return null;
            }
        }
        BigDecimal part = parts.remove(parts.size() - 1);
        JsonObject r = book(uuid, 3, "credit", part);
        JsonObject won = new JsonObject();
        won.addProperty("redbagID", id);
        won.addProperty("uuid", str(redbags.get(id), "uuid"));
        won.addProperty("amount", part);
        won.addProperty("receiverID", uuid);
        won.addProperty("receiverAmount", part);
        won.add("receiverTimestamp", r.get("timestamp"));
        redbagReceivers.get(id).add(won);
        return won;
    }

    /** Bags older than a day close; what is left goes back to the issuer as a return (type 6). */
    private void expireRedbags() {
        long now = System.currentTimeMillis();
        for (JsonObject bag : redbags.values()) {
            List<BigDecimal> parts = redbagParts.get(str(bag, "redbagID"));
            if (!parts.isEmpty() && bag.get("timestamp").getAsLong() + REDBAG_LIFETIME < now) {
                BigDecimal left = BigDecimal.ZERO.setScale(2);
                for (BigDecimal p : parts) {
                    left = left.add(p);
                }
                parts.clear();
                book(str(bag, "uuid"), 6, "credit", left);
            }
        }
    }

    /** The bag as AMap draws it: positions are stored as sent (WGS-84) and handed out in GCJ-02. */
    private static JsonObject onMap(JsonObject bag) {
        JsonObject r = bag.deepCopy();
        double[] g = gcj02(bag.get("latitude").getAsDouble(), bag.get("longitude").getAsDouble());
        r.addProperty("latitude", BigDecimal.valueOf(g[0]));
        r.addProperty("longitude", BigDecimal.valueOf(g[1]));
        return r;
    }

    /** The public WGS-84 to GCJ-02 formula; identity outside China. */
    static double[] gcj02(double lat, double lon) {
        if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new double[]{lat, lon};
        }
        double a = 6378245.0;
        double ee = 0.00669342162296594323;
        double x = lon - 105.0;
        double y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{lat + dLat, lon + dLon};
    }
}
