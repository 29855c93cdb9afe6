// Stand-in for the backend's virtual asset services: miners, check-ins, land parcels and sale orders (API section 3.10).
package com.braberex.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.braberex.server.BackendServer.str;

/**
 * Options (the mined asset, BigDecimal scale 4) accrue at the miner's rate for a day after each check-in and are
 * credited when that day is over. Sale orders (saleType 0 options, 1 land) are paid in cash through the wallets of
 * MoneyRoutes, or for land also in options; the seller gets the price less VAT and commission (reference "taxInfo").
 * ReturnMessage ids as the app's screens read them: 1 order created, 101 done, -1 not a valid miner,
 * -2 not enough options to sell, -3 failed, -4 option order sold out, -5 land sold out, -102 not enough cash,
 * -103 not enough options.
 */
public class MiningRoutes {
    /**
     * Options a miner earns per day before any team bonus; newMiner copies it into each miner as
     * dailyRate.
     */
    static final int DAILY_RATE = 10;
    /**
     * Percentage added to the daily rate for each team member who is checked in when the leader
     * checks in.
     */
    static final int TEAM_RATE = 5;
    /**
     * One mining day in milliseconds (86,400,000); a check-in expires this long after it is made.
     */
    static final long DAY = 24 * 3600 * 1000L;

    /**
     * uuid -> miner JSON; entries are added only by createMiner, and each key equals that miner's
     * minerID.
     */
    public final Map<String, JsonObject> miners = new LinkedHashMap<>();
    /** landID -> the reference land; "minerID" is its owner, none while the platform holds it. */
    public final Map<String, JsonObject> lands = new LinkedHashMap<>();
    /**
     * orderID -> sale order; orders are never removed, only closed by setting orderStatus (0 open,
     * 1 sold, -3 cancelled).
     */
    public final Map<String, JsonObject> orders = new LinkedHashMap<>();
    /** MinerTransaction rows, oldest first. */
    public final List<JsonObject> history = new ArrayList<>();
    private final BackendServer s;
    /**
     * Cash wallets that land and option trades debit and credit.
     */
    private final MoneyRoutes money;

    MiningRoutes(BackendServer s, MoneyRoutes money) {
        this.s = s;
        this.money = money;
        // Each reference land is deep-copied, so ownership changes made here leave the reference
        // data untouched.
        for (JsonElement e : s.reference.getAsJsonArray("lands")) {
            JsonObject land = e.getAsJsonObject().deepCopy();
            lands.put(str(land, "landID"), land);
            // The image is registered under the land's serial number, its colour read as hex from
            // lineColor with the first character dropped.
            s.images.put(str(land, "serialNumber"), BackendServer.png(120, 38, Integer.parseInt(str(land, "lineColor").substring(1), 16)));
            // A land that arrives with an orderID starts on sale: an open saleType 1 order is
            // built for it with amount 1 and, as no tax is taken here, net equal to price.
            if (str(land, "orderID") != null) {
                JsonObject order = new JsonObject();
                order.addProperty("orderID", str(land, "orderID"));
                order.addProperty("minerID", str(land, "minerID"));
                order.addProperty("saleType", 1);
                order.addProperty("landID", str(land, "landID"));
                order.addProperty("amount", 1);
                for (String k : new String[]{"price", "priceInOption", "payment"}) {
                    order.add(k, land.get(k));
                }
                order.add("net", land.get("price"));
                order.addProperty("orderStatus", 0);
                orders.put(str(order, "orderID"), order);
            }
        }
        // Returns the miner's view, or null when the uuid has no miner account.
        s.route("hasMinerAccount", u -> miners.containsKey(str(u, "uuid")) ? view(miners.get(str(u, "uuid"))) : null);
        s.route("createMinerAccountOnCloud", this::createMiner);
        // Unlike hasMinerAccount, an unknown uuid still gets the view of a fresh miner that is not
        // stored, so the screen sees a zero balance rather than null.
        s.route("getMinerInforFromCloud", u -> {
            JsonObject m = miners.get(str(u, "uuid"));
            return view(m != null ? m : newMiner(str(u, "uuid"), null));
        });
        s.route("checkinOnCloud", this::checkin);
        // Lists the miners whose team leader is the given uuid; a member without a user record
        // gets an empty name and image.
        s.route("getMiningMembers", u -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject m : team(str(u, "uuid"))) {
                JsonObject user = s.user(str(m, "minerID"));
                JsonObject t = new JsonObject();
                t.add("teamMemberID", m.get("minerID"));
                t.addProperty("memberName", user == null ? "" : str(user, "firstName") + " " + str(user, "lastName"));
                t.addProperty("isCheckin", active(m));
                t.addProperty("image", user == null ? "" : str(user, "image"));
                list.add(t);
            }
            return list;
        });
        s.route("getTaxInfo", u -> s.reference.getAsJsonArray("taxInfo"));
        s.route("getLandTagsFromCloud", u -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject land : lands.values()) {
                // Map tags carry only position and colour fields, never owner or prices.
                list.add(copy(land, "landID", "coordinates", "serialNumber", "latitude", "longitude", "lineColor"));
            }
            return list;
        });
        s.route("getMinerAssetList", u -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject land : lands.values()) {
                // Only lands owned by this uuid; status 0 means the land has an open sale order, 1
                // that it is not on sale.
                if (str(land, "minerID") != null && str(land, "minerID").equals(str(u, "uuid"))) {
                    JsonObject row = copy(land, "landID", "minerID", "serialNumber", "countryName", "city", "acreage", "latitude", "longitude");
                    row.addProperty("status", landOrder(str(land, "landID")) != null ? 0 : 1);
                    list.add(row);
                }
            }
            return list;
        });
        s.route("getMinerTransactions", q -> {
            // Settling first makes a just-ended mining day show up as its credit row before the
            // list is built.
            if (miners.containsKey(str(q, "minerID"))) {
                settle(miners.get(str(q, "minerID")));
            }
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject t : history) {
                if (str(t, "minerID").equals(str(q, "minerID"))) {
                    // Inserting at the front turns the oldest-first history into newest first.
                    list.add(0, t);
                }
            }
            return list;
        });
        s.route("getMinerLandTradeList", u -> {
            List<JsonObject> list = new ArrayList<>();
            // Open land orders of other miners only; openOrders filters out the viewer's own.
            for (JsonObject o : openOrders(1, str(u, "uuid"))) {
                JsonObject row = copy(lands.get(str(o, "landID")), "serialNumber", "countryName", "city", "acreage", "latitude", "longitude");
                for (String k : new String[]{"orderID", "minerID", "price", "priceInOption", "payment"}) {
                    row.add(k, o.get(k));
                }
                list.add(row);
            }
            return list;
        });
        s.route("getMinerOptionTradeList", u -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject o : openOrders(0, str(u, "uuid"))) {
                list.add(copy(o, "orderID", "minerID", "amount", "price", "payment"));
            }
            return list;
        });
        s.route("sendMinerSaleOptionOrderToCloud", this::sale);
        // Land sales are cancelled by landID, so the open order of that land is looked up first;
        // no open order gives -3.
        s.route("sendMinerCancelSellingLandToCloud", l -> cancel(str(l, "minerID"), landOrder(str(l, "landID"))));
        s.route("sendMinerCancelSellingOptionToCloud", t -> cancel(str(t, "minerID"), orders.get(str(t, "orderID"))));
        s.route("sendMinerUseOptionBuyLandUpdateCloud", this::buyLand);
        s.route("sendMinerBuyOptionUpdateCloud", this::buyOption);
    }

    /**
     * Reads an options amount at scale 4, rounding half up, e.g. 1.23456 becomes 1.2346; a missing
     * or JSON null value gives 0.0000.
     */
    static BigDecimal options(JsonElement e) {
        return e == null || e.isJsonNull() ? BigDecimal.ZERO.setScale(4) : e.getAsBigDecimal().setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * Missing or null fields read as 0, so a buyLand request without priceInOption takes the cash
     * path.
     */
    private static double num(JsonObject o, String key) {
        return o.get(key) == null || o.get(key).isJsonNull() ? 0 : o.get(key).getAsDouble();
    }

    /**
     * Deep-copies just the listed keys, skipping absent ones, so replies share no JsonObjects with
     * stored state.
     */
    private static JsonObject copy(JsonObject from, String... keys) {
        JsonObject to = new JsonObject();
        for (String k : keys) {
            if (from.get(k) != null) {
                to.add(k, from.get(k).deepCopy());
            }
        }
        return to;
    }

    private static JsonObject reply(int id) {
        JsonObject r = new JsonObject();
        r.addProperty("messageID", id);
        return r;
    }

    /**
     * Timestamps are strings; empty checkInTimestamp and expireTimestamp mean the miner has never
     * checked in, which active and settle test. The rate and settled fields appear only at the
     * first check-in.
     */
    private JsonObject newMiner(String uuid, String teamLeaderID) {
        JsonObject m = new JsonObject();
        m.addProperty("minerID", uuid);
        m.addProperty("balance", BigDecimal.ZERO.setScale(4));
        m.addProperty("dailyRate", DAILY_RATE);
        m.addProperty("teamRate", TEAM_RATE);
        m.addProperty("createdTimestamp", String.valueOf(System.currentTimeMillis()));
        m.addProperty("blocked", 0);
        m.addProperty("checkInTimestamp", "");
        m.addProperty("expireTimestamp", "");
        m.addProperty("teamLeaderID", teamLeaderID);
        return m;
    }

    /** The invite code (User.linkedIn) is the mobile number of the inviter, who becomes the team leader. */
    private Object createMiner(JsonObject u) {
        // An existing account is only re-confirmed: a blocked one gives false, any other true, and
        // its team leader stays as it was.
        String uuid = str(u, "uuid");
        JsonObject m = miners.get(uuid);
        if (m != null) {
            if (m.get("blocked").getAsInt() == 1) {
                return false;
            }
            m.addProperty("blocked", 0);
            return true;
        }
        // A new account needs a registered user and an invite code that, trimmed, matches another
        // user's mobileNumber; the first match becomes team leader, and no match gives false with
        // no account created.
        String code = str(u, "linkedIn");
        for (Map.Entry<String, JsonObject> e : s.users.entrySet()) {
            if (code != null && s.user(uuid) != null && !e.getKey().equals(uuid) && code.trim().equals(str(e.getValue(), "mobileNumber"))) {
                miners.put(uuid, newMiner(uuid, e.getKey()));
                return true;
            }
        }
        return false;
    }

    /** A valid miner: exists and is not blocked. */
    private JsonObject miner(String uuid) {
        JsonObject m = uuid == null ? null : miners.get(uuid);
        return m != null && m.get("blocked").getAsInt() == 0 ? m : null;
    }

    /**
     * Scans all miners for those naming this leader; a null leader matches none.
     */
    private List<JsonObject> team(String leader) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : miners.values()) {
            if (leader != null && leader.equals(str(m, "teamLeaderID"))) {
                list.add(m);
            }
        }
        return list;
    }

    /**
     * Checked in means a non-empty expireTimestamp still in the future, so it turns false by
     * itself once the day passes.
     */
    private static boolean active(JsonObject m) {
        String expire = str(m, "expireTimestamp");
        return !expire.isEmpty() && Long.parseLong(expire) > System.currentTimeMillis();
    }

    /**
     * Counts team members whose day is still running; checkin uses it to size the team bonus.
     */
    private int checkedIn(String leader) {
        int n = 0;
        for (JsonObject t : team(leader)) {
            n += active(t) ? 1 : 0;
        }
        return n;
    }

    /** A finished day of mining is credited once: rate (options per second, fixed at check-in) x its length. */
    private void settle(JsonObject m) {
        // Returns early when the miner never checked in, the day is still running, or it was
        // already credited; settled is set below, so each check-in is credited once.
        String expire = str(m, "expireTimestamp");
        if (expire.isEmpty() || active(m) || m.get("settled").getAsBoolean()) {
            return;
        }
        // For a full day, expire minus checkIn is 86,400,000 ms, giving 86,400 s; at a rate of 11
        // / 86400 the credit is 11.0000 options.
        long seconds = (Long.parseLong(expire) - Long.parseLong(str(m, "checkInTimestamp"))) / 1000;
        BigDecimal earned = BigDecimal.valueOf(m.get("rate").getAsDouble() * seconds).setScale(4, RoundingMode.HALF_UP);
        m.addProperty("balance", options(m.get("balance")).add(earned));
        m.addProperty("settled", true);
        // Logged as tranType 0 with orderStatus 1, no order id and price -1.
        tx(str(m, "minerID"), null, 0, 1, earned, BigDecimal.valueOf(-1));
    }

    /**
     * Settles first so the returned balance includes a finished day; team counts and server time
     * go only on the copy, leaving the stored miner unchanged.
     */
    private JsonObject view(JsonObject m) {
        settle(m);
        JsonObject v = m.deepCopy();
        v.addProperty("totalMembers", team(str(m, "minerID")).size());
        v.addProperty("totalCheckInMembers", checkedIn(str(m, "minerID")));
        v.addProperty("currentTimestamp", String.valueOf(System.currentTimeMillis()));
        return v;
    }

    private Object checkin(JsonObject c) {
        JsonObject m = miner(str(c, "minerID"));
        // Invalid or blocked miners and requests without coordinates get null.
        if (m == null || c.get("latitude") == null || c.get("longitude") == null) {
            return null;
        }
        settle(m);
        // Checking in again while a day runs changes nothing and only returns the view, so the
        // rate cannot be reset mid-day.
        if (!active(m)) {
            long now = System.currentTimeMillis();
            // Options per second, fixed for the whole day: dailyRate 10, teamRate 5 and 2 members
            // checked in give 10 x (1 + 10 / 100.0) / 86400 = 11 / 86400; the 100.0 makes the
            // division floating point.
            double rate = m.get("dailyRate").getAsInt() * (1 + m.get("teamRate").getAsInt() * checkedIn(str(m, "minerID")) / 100.0) / 86400;
            m.addProperty("checkInTimestamp", String.valueOf(now));
            m.addProperty("expireTimestamp", String.valueOf(now + DAY));
            m.addProperty("rate", rate);
            // false marks the new day as owed, for settle to credit once it expires.
            m.addProperty("settled", false);
        }
        return view(m);
    }

    /**
     * Appends one history row stamped to the current minute; amount and price are stored as given.
     */
    private void tx(String minerID, String orderID, int tranType, int orderStatus, BigDecimal amount, BigDecimal price) {
        JsonObject t = new JsonObject();
        t.addProperty("minerID", minerID);
        t.addProperty("orderID", orderID);
        t.addProperty("tranDate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        t.addProperty("tranType", tranType);
        t.addProperty("orderStatus", orderStatus);
        t.addProperty("amount", amount);
        t.addProperty("price", price);
        history.add(t);
    }

    /** The seller's history row of an order takes the order's new status. */
    private void close(JsonObject order, int status) {
        // Rows of this order written for other miners, such as the buyer, keep their own status.
        order.addProperty("orderStatus", status);
        for (JsonObject t : history) {
            if (str(order, "orderID").equals(str(t, "orderID")) && str(t, "minerID").equals(str(order, "minerID"))) {
                t.addProperty("orderStatus", status);
            }
        }
    }

    /**
     * Open orders (status 0) of one sale type; a viewer excludes that miner's own orders, while
     * null includes all.
     */
    private List<JsonObject> openOrders(int saleType, String viewer) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : orders.values()) {
            if (o.get("saleType").getAsInt() == saleType && o.get("orderStatus").getAsInt() == 0
                    && (viewer == null || !viewer.equals(str(o, "minerID")))) {
                list.add(o);
            }
        }
        return list;
    }

    /**
     * Sold and cancelled orders are skipped, so a land can be listed again after either.
     */
    private JsonObject landOrder(String landID) {
        for (JsonObject o : openOrders(1, null)) {
            if (str(o, "landID").equals(landID)) {
                return o;
            }
        }
        return null;
    }

    /**
     * Looks up a taxInfo value by taxId, giving 0 for an unknown id; tax(1) and tax(2) make up the
     * sale charges and tax(3) is the smallest option amount that may be sold.
     */
    private int tax(int taxId) {
        for (JsonElement e : s.reference.getAsJsonArray("taxInfo")) {
            if (e.getAsJsonObject().get("taxId").getAsInt() == taxId) {
                return e.getAsJsonObject().get("value").getAsInt();
            }
        }
        return 0;
    }

    /** MinerSaleAsset: saleType 0 holds the options, 1 puts the miner's land on sale; payment as sent. */
    private Object sale(JsonObject a) {
        String minerID = str(a, "minerID");
        JsonObject m = miner(minerID);
        if (m == null) {
            return reply(-1);
        }
        // The client supplies the order id; a missing or already used one, or a price not above
        // zero, gives -3.
        String orderID = str(a, "saleOrderID");
        int saleType = a.get("saleType").getAsInt();
        BigDecimal price = MoneyRoutes.money(a.get("price"));
        BigDecimal amount = options(a.get("amount"));
        if (orderID == null || orders.containsKey(orderID) || price.signum() <= 0) {
            return reply(-3);
        }
        // Land sales need the seller to own the land with no open order on it; the amount sent is
        // then replaced by 1.
        if (saleType == 1) {
            JsonObject land = lands.get(str(a, "landID"));
            if (land == null || !minerID.equals(str(land, "minerID")) || landOrder(str(a, "landID")) != null) {
                return reply(-3);
            }
            amount = BigDecimal.ONE;
        } else {
            // Settled first so a finished day counts toward the balance checked below.
            settle(m);
            if (amount.signum() <= 0 || amount.compareTo(BigDecimal.valueOf(tax(3))) < 0) {
                return reply(-3);
            }
            if (amount.compareTo(options(m.get("balance"))) > 0) {
                return reply(-2);
            }
            // Options leave the balance when the order is made and come back only on cancel.
            m.addProperty("balance", options(m.get("balance")).subtract(amount));
        }
        // Charges are price x (tax 1 + tax 2) percent at scale 2: price 100.00 with values 5 and
        // 10 gives 15.00 and a net of 85.00, which a purchase credits to the seller.
        BigDecimal charges = price.multiply(BigDecimal.valueOf(tax(1) + tax(2))).movePointLeft(2).setScale(2, RoundingMode.HALF_UP);
        JsonObject order = new JsonObject();
        order.addProperty("orderID", orderID);
        order.addProperty("minerID", minerID);
        order.addProperty("saleType", saleType);
        order.addProperty("landID", str(a, "landID"));
        order.addProperty("amount", amount);
        order.addProperty("price", price);
        order.addProperty("priceInOption", 0);
        order.addProperty("payment", a.get("payment").getAsInt());
        order.addProperty("net", price.subtract(charges));
        order.addProperty("orderStatus", 0);
        orders.put(orderID, order);
        // The seller's history row uses tranType 2 for land and 1 for options; close later updates
        // its status.
        tx(minerID, orderID, saleType == 1 ? 2 : 1, 0, amount, price);
        return reply(1);
    }

    /**
     * Only the seller can cancel, and only an open order; an option order returns its held options
     * to the balance, while land simply stays with its owner.
     */
    private Object cancel(String minerID, JsonObject order) {
        JsonObject m = miner(minerID);
        if (m == null) {
            return reply(-1);
        }
        if (order == null || !minerID.equals(str(order, "minerID")) || order.get("orderStatus").getAsInt() != 0) {
            return reply(-3);
        }
        if (order.get("saleType").getAsInt() == 0) {
            m.addProperty("balance", options(m.get("balance")).add(options(order.get("amount"))));
        }
        close(order, -3);
        return reply(101);
    }

    /** MinerLandTrade: priceInOption above 0 pays in options (wallet record 11), else cash (10; seller 12). */
    private Object buyLand(JsonObject t) {
        String buyer = str(t, "minerID");
        JsonObject m = miner(buyer);
        if (m == null) {
            return reply(-1);
        }
        JsonObject order = orders.get(str(t, "orderID"));
        // Land orders only, never the buyer's own; an order no longer open gives -5.
        if (order == null || order.get("saleType").getAsInt() != 1 || buyer.equals(str(order, "minerID"))) {
            return reply(-3);
        }
        if (order.get("orderStatus").getAsInt() != 0) {
            return reply(-5);
        }
        String seller = str(order, "minerID");
        int payment = order.get("payment").getAsInt();
        BigDecimal paidOptions = BigDecimal.ZERO;
        BigDecimal paidCash = BigDecimal.ZERO;
        // The request's priceInOption only picks the currency; the amount charged is the order's
        // priceInOption, payment 1 orders refuse options and payment 3 orders refuse cash.
        if (num(t, "priceInOption") > 0) {
            paidOptions = options(order.get("priceInOption"));
            settle(m);
            if (payment == 1) {
                return reply(-3);
            }
            if (options(m.get("balance")).compareTo(paidOptions) < 0) {
                return reply(-103);
            }
            m.addProperty("balance", options(m.get("balance")).subtract(paidOptions));
            // Options go to the seller only if it has a miner account; a land with no owner
            // credits nobody.
            if (miners.containsKey(seller)) {
                JsonObject sm = miners.get(seller);
                sm.addProperty("balance", options(sm.get("balance")).add(paidOptions));
            }
            money.record(buyer, 11, "debt", paidOptions, money.newId());
        } else {
            paidCash = MoneyRoutes.money(order.get("price"));
            if (payment == 3) {
                return reply(-3);
            }
            // The buyer's wallet must cover the full price, while the seller, if there is one,
            // receives only the net.
            if (money.balance(buyer).compareTo(paidCash) < 0) {
                return reply(-102);
            }
            money.book(buyer, 10, "debt", paidCash);
            if (seller != null) {
                money.book(seller, 12, "credit", MoneyRoutes.money(order.get("net")));
            }
        }
        // Ownership moves to the buyer; its history row holds options paid as amount and cash as
        // price, one of them zero.
        lands.get(str(order, "landID")).addProperty("minerID", buyer);
        close(order, 1);
        tx(buyer, str(order, "orderID"), 4, 1, paidOptions, paidCash);
        return reply(101);
    }

    /** MinerOptionTrade: cash from the buyer's wallet (record 7), the net to the seller's (8), options to the buyer. */
    private Object buyOption(JsonObject t) {
        String buyer = str(t, "minerID");
        JsonObject m = miner(buyer);
        if (m == null) {
            return reply(-1);
        }
        JsonObject order = orders.get(str(t, "orderID"));
        if (order == null || order.get("saleType").getAsInt() != 0 || buyer.equals(str(order, "minerID"))) {
            return reply(-3);
        }
        if (order.get("orderStatus").getAsInt() != 0) {
            return reply(-4);
        }
        // The buyer pays the full price while the seller gets the net; the difference is the
        // charges worked out in sale.
        BigDecimal price = MoneyRoutes.money(order.get("price"));
        if (money.balance(buyer).compareTo(price) < 0) {
            return reply(-102);
        }
        money.book(buyer, 7, "debt", price);
        money.book(str(order, "minerID"), 8, "credit", MoneyRoutes.money(order.get("net")));
        // Options were taken from the seller when the order was made, so only the buyer's balance
        // changes here.
        m.addProperty("balance", options(m.get("balance")).add(options(order.get("amount"))));
        close(order, 1);
        tx(buyer, str(order, "orderID"), 3, 1, options(order.get("amount")), price);
        return reply(101);
    }
}
