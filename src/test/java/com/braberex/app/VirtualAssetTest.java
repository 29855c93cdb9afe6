package com.braberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.braberex.api.handler.API;
import com.braberex.app.chat.VTWebSocket;
import com.braberex.app.virtualasset.AssetActivity;
import com.braberex.app.virtualasset.MinerTeamActivity;
import com.braberex.app.virtualasset.TradeActivity;
import com.braberex.app.virtualasset.VirtualAssetActivity;
import com.braberex.model.MinerCheckin;
import com.braberex.model.MinerLandTrade;
import com.braberex.model.MinerOptionTrade;
import com.braberex.model.MinerSaleAsset;
import com.braberex.model.User;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Issue 12: virtual assets, from the wallet's virtual asset page. */
public class VirtualAssetTest extends AppTestBase {
    private static final long HOUR = 3600 * 1000L;
    private final API api = new API();
    private User me;
    private User bob;

    /** Bob joined with my invite code and I with his, so each is the other's team. */
    @Before
    public void twoMiners() {
        me = startLoggedIn("800000001");
        bob = register(api, "800000002", "Bob");
        bob.setLinkedIn(me.getMobileNumber());
        assertTrue(api.createMinerAccountOnCloud(bob));
        me.setLinkedIn(bob.getMobileNumber());
        assertTrue(api.createMinerAccountOnCloud(me));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    @Test
    public void miningBalanceGrowsAndCountsDown() {
        checkin(me);
        JsonObject m = miner(me);
        long start = System.currentTimeMillis() - HOUR;
        m.addProperty("checkInTimestamp", String.valueOf(start));
        m.addProperty("expireTimestamp", String.valueOf(start + 24 * HOUR));
        VirtualAssetActivity page = Robolectric.buildActivity(VirtualAssetActivity.class).setup().get();
        TextView balance = page.findViewById(R.id.va_mining_amount_txt);
        // An hour at 10 options a day.
        assertEquals(10.0 / 24, Double.parseDouble(balance.getText().toString()), 0.001);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String button = ((TextView) page.findViewById(R.id.va_checkin_btn)).getText().toString();
        assertTrue(button, button.startsWith("Mining 22:59:"));
        assertTrue(Double.parseDouble(balance.getText().toString()) > 10.0 / 24);
    }

    @Test
    public void checkInAtMyPositionMinesForADay() {
        locate(52.37, 4.89);
        VirtualAssetActivity page = Robolectric.buildActivity(VirtualAssetActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView button = page.findViewById(R.id.va_checkin_btn);
        assertEquals("Check in", button.getText().toString());
        button.performClick();
        assertTrue(miner(me).get("checkInTimestamp").getAsString().length() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(button.getText().toString(), button.getText().toString().startsWith("Mining 23:59:"));
        // The day is over: the server credits it at the miner's rate.
        JsonObject m = miner(me);
        long start = System.currentTimeMillis() - 25 * HOUR;
        m.addProperty("checkInTimestamp", String.valueOf(start));
        m.addProperty("expireTimestamp", String.valueOf(start + 24 * HOUR));
        page = Robolectric.buildActivity(VirtualAssetActivity.class).setup().get();
        assertEquals("10", ((TextView) page.findViewById(R.id.va_mining_amount_txt)).getText().toString());
        assertEquals("Check in", ((TextView) page.findViewById(R.id.va_checkin_btn)).getText().toString());
    }

    @Test
    public void checkInWithoutPositionIsRefused() {
        VirtualAssetActivity page = Robolectric.buildActivity(VirtualAssetActivity.class).setup().get();
        page.findViewById(R.id.va_checkin_btn).performClick();
        assertEquals(page.getString(R.string.fetch_user_curr_position_error), message());
        assertEquals("", miner(me).get("checkInTimestamp").getAsString());
    }

    @Test
    public void teamShowsMembersRateAndInviteCode() {
        checkin(bob);
        VirtualAssetActivity page = Robolectric.buildActivity(VirtualAssetActivity.class).setup().get();
        page.findViewById(R.id.va_mining_team_btn).performClick();
        MinerTeamActivity team = start(MinerTeamActivity.class, next(page));
        assertEquals(me.getMobileNumber(), text(team, R.id.miner_invite_code));
        // 10 options a day, 5% more for one checked-in member: 0.4375 an hour.
        assertEquals("0.44 options/hour", text(team, R.id.mt_mining_rate_txt));
        assertEquals("Mining team 1/1", text(team, R.id.mt_total_members_btn));
        ListView list = team.findViewById(R.id.mt_members_listView);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Bob Test", ((TextView) row.findViewById(R.id.mt_miner_name_TxtView)).getText().toString());
        ImageView tractor = row.findViewById(R.id.mt_tractor_ImageView);
        assertEquals(R.drawable.tractor, shadowOf(tractor.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareInviteCode() {
        MinerTeamActivity team = Robolectric.buildActivity(MinerTeamActivity.class).setup().get();
        byText(team, "Share").performClick();
        Intent chooser = next(team);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Join me on the map", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Join my mining team with my invite code: 800000001", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contactQrCode() throws Exception {
        MinerTeamActivity team = Robolectric.buildActivity(MinerTeamActivity.class).setup().get();
        team.findViewById(R.id.va_asset_btn).performClick();
        Intent open = nextAsync(team);
        assertEquals(MyContactQRActivity.class.getName(), open.getComponent().getClassName());
        MyContactQRActivity qr = start(MyContactQRActivity.class, open);
        assertEquals("Me Test", text(qr, R.id.myqr_userName));
        assertEquals("Contact:" + me.getUuid(), qrText(qr.findViewById(R.id.myqr_QRImage)));
    }

    @Test
    public void paymentQrCode() throws Exception {
        MinerTeamActivity team = Robolectric.buildActivity(MinerTeamActivity.class).setup().get();
        team.findViewById(R.id.va_trading_btn).performClick();
        Intent open = nextAsync(team);
        assertEquals(MyPaymentQRActivity.class.getName(), open.getComponent().getClassName());
        MyPaymentQRActivity qr = start(MyPaymentQRActivity.class, open);
        assertEquals("Me Test", text(qr, R.id.myqrPayment_userName));
        assertEquals("Payment:" + me.getUuid(), qrText(qr.findViewById(R.id.myqrPayment_QRImage)));
    }


    @Test
    public void browseLandAndOptionOffers() {
        offerOptions(bob, "MG000000001", 20, 30);
        VirtualAssetActivity page = Robolectric.buildActivity(VirtualAssetActivity.class).setup().get();
        page.findViewById(R.id.va_trading_btn).performClick();
        TradeActivity trade = start(TradeActivity.class, next(page));
        ListView list = trade.findViewById(R.id.trade_listView);
        assertEquals(3, list.getAdapter().getCount());
        View land = list.getAdapter().getView(0, null, list);
        assertEquals("Order No.: TD000000001", text(land, R.id.trade_land_orderID));
        assertEquals("Serial number: NL0001", text(land, R.id.trade_land_serieal_number));
        assertEquals("Location: Netherlands Amsterdam", text(land, R.id.trade_land_location));
        assertEquals("Price in cash: €100.0", text(land, R.id.trade_land_cash));
        assertEquals("Price in options: 500.0", text(land, R.id.trade_land_option));
        // Cash only: no option price.
        View cashOnly = list.getAdapter().getView(1, null, list);
        assertEquals(View.INVISIBLE, cashOnly.findViewById(R.id.trade_land_option_btn).getVisibility());
        trade.findViewById(R.id.trade_option_btn).performClick();
        assertEquals(1, list.getAdapter().getCount());
        View option = list.getAdapter().getView(0, null, list);
        assertEquals("Order No. MG000000001", text(option, R.id.trade_option_orderID));
        assertEquals("Units: 20.0", text(option, R.id.trade_option_unit));
        assertEquals("Total price: €30.0", text(option, R.id.trade_option_price));
        assertEquals("(€1.5/Units)", text(option, R.id.trade_option_per_unit));
        trade.findViewById(R.id.trade_land_btn).performClick();
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void buyLandWithOptions() {
        miner(me).addProperty("balance", 600);
        TradeActivity trade = Robolectric.buildActivity(TradeActivity.class).setup().get();
        ListView list = trade.findViewById(R.id.trade_listView);
        list.getAdapter().getView(0, null, list).findViewById(R.id.trade_land_option_btn).performClick();
        assertTrue(message().contains("Do you want to pay with your options?"));
        ok();
        assertEquals("You have bought the land.", message());
        ok();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(me.getUuid(), server.money.mining.lands.get("L001").get("minerID").getAsString());
        assertEquals(0, new BigDecimal(100).compareTo(miner(me).get("balance").getAsBigDecimal()));
    }

    @Test
    public void buyLandWithCash() {
        cash(me, 250);
        TradeActivity trade = Robolectric.buildActivity(TradeActivity.class).setup().get();
        ListView list = trade.findViewById(R.id.trade_listView);
        list.getAdapter().getView(1, null, list).findViewById(R.id.trade_land_cash_btn).performClick();
        assertTrue(message().contains("Do you want to place this order?"));
        ok();
        assertEquals("You have bought the land.", message());
        ok();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(me.getUuid(), server.money.mining.lands.get("L002").get("minerID").getAsString());
        assertEquals(0, new BigDecimal(50).compareTo(server.money.wallets.get(me.getUuid()).get("balance").getAsBigDecimal()));
    }

    @Test
    public void buyOptionsWithCash() {
        offerOptions(bob, "MG000000001", 20, 30);
        cash(me, 50);
        TradeActivity trade = Robolectric.buildActivity(TradeActivity.class).setup().get();
        trade.findViewById(R.id.trade_option_btn).performClick();
        ListView list = trade.findViewById(R.id.trade_listView);
        list.getAdapter().getView(0, null, list).findViewById(R.id.trade_option_btn).performClick();
        assertTrue(message().contains("Do you want to place this order?"));
        ok();
        assertEquals("You have bought the options.", message());
        ok();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, new BigDecimal(20).compareTo(miner(me).get("balance").getAsBigDecimal()));
        assertEquals(0, new BigDecimal(20).compareTo(server.money.wallets.get(me.getUuid()).get("balance").getAsBigDecimal()));
        // Bob gets the price less 10% VAT and 5% commission.
        assertEquals(0, new BigDecimal("25.50").compareTo(server.money.wallets.get(bob.getUuid()).get("balance").getAsBigDecimal()));
    }

    @Test
    public void purchasesRefusedShowTheirMessage() {
        miner(me).addProperty("balance", 499);
        cash(me, 99);
        offerOptions(bob, "MG000000001", 20, 30);
        TradeActivity trade = Robolectric.buildActivity(TradeActivity.class).setup().get();
        ListView list = trade.findViewById(R.id.trade_listView);
        list.getAdapter().getView(0, null, list).findViewById(R.id.trade_land_option_btn).performClick();
        ok();
        assertEquals("Your balance is not enough.", message());
        list.getAdapter().getView(0, null, list).findViewById(R.id.trade_land_cash_btn).performClick();
        ok();
        assertEquals("The amount is higher than your balance.", message());
        // Someone else buys the parcel while it is still listed.
        cash(me, 100);
        buyLandByApi(bob, "TD000000001", 100);
        list.getAdapter().getView(0, null, list).findViewById(R.id.trade_land_cash_btn).performClick();
        ok();
        assertEquals("Sorry, this land has already been sold.", message());
        ok();
        assertEquals(2, list.getAdapter().getCount());
        trade.findViewById(R.id.trade_option_btn).performClick();
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(api.sendMinerCancelSellingOptionToCloud(optionOrder(bob, "MG000000001")).getMessageID() == 101);
        row.findViewById(R.id.trade_option_btn).performClick();
        ok();
        assertEquals("Sorry, these options have already been sold.", message());
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject miner(User u) {
        return server.money.mining.miners.get(u.getUuid());
    }

    private void checkin(User u) {
        MinerCheckin c = new MinerCheckin();
        c.setMinerID(u.getUuid());
        c.setLatitude(new BigDecimal("52.37"));
        c.setLongitude(new BigDecimal("4.89"));
        assertNotNull(api.checkinOnCloud(c));
    }

    private static void locate(double lat, double lng) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    private void cash(User u, int amount) {
        JsonObject w = new JsonObject();
        w.addProperty("uuid", u.getUuid());
        w.addProperty("balance", new BigDecimal(amount).setScale(2));
        server.money.wallets.put(u.getUuid(), w);
    }

    private void offerOptions(User seller, String orderID, int amount, int price) {
        JsonObject m = miner(seller);
        m.addProperty("balance", m.get("balance").getAsBigDecimal().add(new BigDecimal(amount)));
        MinerSaleAsset a = new MinerSaleAsset();
        a.setSaleOrderID(orderID);
        a.setMinerID(seller.getUuid());
        a.setAmount(amount);
        a.setPrice(price);
        a.setPayment(1);
        a.setSaleType(0);
        assertEquals(1, api.sendMinerSaleOptionOrderToCloud(a).getMessageID());
    }

    private static MinerOptionTrade optionOrder(User u, String orderID) {
        MinerOptionTrade t = new MinerOptionTrade();
        t.setMinerID(u.getUuid());
        t.setOrderID(orderID);
        return t;
    }

    private void buyLandByApi(User buyer, String orderID, int price) {
        cash(buyer, price);
        MinerLandTrade t = new MinerLandTrade();
        t.setMinerID(buyer.getUuid());
        t.setOrderID(orderID);
        t.setPrice(price);
        assertEquals(101, api.sendMinerUseOptionBuyLandUpdateCloud(t).getMessageID());
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        return shadowOf(d).getMessage().toString();
    }

    private static View byText(Activity a, String text) {
        List<View> todo = new ArrayList<>();
        todo.add(a.getWindow().getDecorView());
        while (!todo.isEmpty()) {
            View v = todo.remove(0);
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                return v;
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    todo.add(((ViewGroup) v).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no view with text " + text);
    }

    private static Intent next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        return i;
    }

    /** OpenActivity starts its target from a background task. */
    private static Intent nextAsync(Activity a) {
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = shadowOf(a).getNextStartedActivity()) != null);
        return found[0];
    }

    private static <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static String qrText(ImageView view) throws Exception {
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
