/*
 * Drives the virtual asset screens (mining page, team, trading and holdings) under Robolectric and
 * checks them against the test server's JSON records in server.money.mining and
 * server.money.wallets. Each test starts from two miners who named each other as their inviter.
 * Most tests first seed or rewind the server records directly: balances, check-in timestamps and
 * wallets. They then open a screen, click, confirm dialogs, and check both the text on screen and
 * what the server stored. Idling the main looper advances the screens' timers. Helpers at the end
 * build API requests, find views by their text and decode QR bitmaps.
 */
package com.braberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Issue 12: virtual assets, from the wallet's virtual asset page. */
public class VirtualAssetTest extends AppTestBase {
    /**
     * The L suffix makes this a long, so its multiples such as 24 * HOUR stay long when they are
     * added to System.currentTimeMillis.
     */
    private static final long HOUR = 3600 * 1000L;
    /**
     * A single client shared by the set-up code and all the helpers that write to the server.
     */
    private final API api = new API();
    private User me;
    private User bob;

    /** Bob joined with my invite code and I with his, so each is the other's team. */
    @Before
    public void twoMiners() {
        // Only the first user is logged in on the device; the second is just registered.
        me = startLoggedIn("800000001");
        bob = register(api, "800000002", "Bob");
        // Each miner's linkedIn is set to the other's mobile number before its miner account is
        // created; the team screen later shows the mobile number as the invite code.
        bob.setLinkedIn(me.getMobileNumber());
        assertTrue(api.createMinerAccountOnCloud(bob));
        me.setLinkedIn(bob.getMobileNumber());
        assertTrue(api.createMinerAccountOnCloud(me));
        forgetStartedActivities();
    }

    @Test
    public void miningBalanceGrowsAndCountsDown() {
        // A real check-in is made first and then rewound. The start is set to one hour ago and the
        // expiry to 24 hours after the start, which leaves 23 hours of mining.
        checkin(me);
        JsonObject m = miner(me);
        long start = System.currentTimeMillis() - HOUR;
        m.addProperty("checkInTimestamp", String.valueOf(start));
        m.addProperty("expireTimestamp", String.valueOf(start + 24 * HOUR));
        // The screen reads the rewound timestamps when it is set up, so the records must be edited
        // before this line.
        ActivityController<VirtualAssetActivity> screen = Robolectric.buildActivity(VirtualAssetActivity.class).setup();
        VirtualAssetActivity page = screen.get();
        TextView balance = page.findViewById(R.id.va_mining_amount_txt);
        // An hour at 10 options a day.
        double first = Double.parseDouble(balance.getText().toString());
        assertEquals(10.0 / 24, first, 0.001);
        // After one second of idling, the remaining time is just under 23 hours, so the countdown
        // reads 22:59 and some seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String button = ((TextView) page.findViewById(R.id.va_checkin_btn)).getText().toString();
        assertTrue(button, button.startsWith("Mining 22:59:"));
        assertTrue(Double.parseDouble(balance.getText().toString()) > 10.0 / 24);
        // A minute on, it has grown by a minute's earnings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // The balance was first read 61 seconds ago (1 + 60 seconds of idling). At 10 options a
        // day each second earns 10/86400, about 0.000116, so the balance grows by about 0.00706;
        // the 0.0003 tolerance allows roughly 2.6 seconds of drift.
        assertEquals(first + 61 * 10.0 / 86400, Double.parseDouble(balance.getText().toString()), 0.0003);
        // Back: the countdown ends with the screen.
        page.findViewById(R.id.va_goToProviousBt).performClick();
        screen.pause().stop().destroy();
        // The label is captured after destroy. It must stay the same through two more seconds of
        // idling, which shows the countdown timer has stopped.
        button = text(page, R.id.va_checkin_btn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(button, text(page, R.id.va_checkin_btn));
    }

    @Test
    public void miningCountsWithDecimalCommas() {
        // With a German default locale, decimals are formatted with a comma. Three seconds at
        // 10/86400 per second earn about 0.00035, so the text must begin with 0,000.
        Locale.setDefault(Locale.GERMANY);
        checkin(me);
        VirtualAssetActivity page = Robolectric.buildActivity(VirtualAssetActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(text(page, R.id.va_mining_amount_txt).startsWith("0,000"));
    }

    @Test
    public void checkInAtMyPositionMinesForADay() {
        // A device position is set before the screen opens, so the check-in below is accepted.
        placeDeviceAt(52.37, 4.89);
        VirtualAssetActivity page = Robolectric.buildActivity(VirtualAssetActivity.class).setup().get();
        idle();
        TextView button = page.findViewById(R.id.va_checkin_btn);
        assertEquals("Check in", button.getText().toString());
        button.performClick();
        // A successful check-in leaves a non-empty check-in timestamp on the miner record.
        assertTrue(miner(me).get("checkInTimestamp").getAsString().length() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(button.getText().toString(), button.getText().toString().startsWith("Mining 23:59:"));
        // The day is over: the server credits it at the miner's rate.
        JsonObject m = miner(me);
        // Rewinding by 25 hours puts the expiry one hour in the past. A freshly opened screen then
        // shows the whole day's 10 options and offers a new check-in.
        long start = System.currentTimeMillis() - 25 * HOUR;
        m.addProperty("checkInTimestamp", String.valueOf(start));
        m.addProperty("expireTimestamp", String.valueOf(start + 24 * HOUR));
        page = Robolectric.buildActivity(VirtualAssetActivity.class).setup().get();
        assertEquals("10", ((TextView) page.findViewById(R.id.va_mining_amount_txt)).getText().toString());
        assertEquals("Check in", ((TextView) page.findViewById(R.id.va_checkin_btn)).getText().toString());
    }

    @Test
    public void checkInWithoutPositionIsRefused() {
        // No device position is placed here, so the click is refused: the error dialog appears and
        // the check-in timestamp stays an empty string.
        VirtualAssetActivity page = Robolectric.buildActivity(VirtualAssetActivity.class).setup().get();
        page.findViewById(R.id.va_checkin_btn).performClick();
        assertEquals(page.getString(R.string.fetch_user_curr_position_error), latestDialogMessage());
        assertEquals("", miner(me).get("checkInTimestamp").getAsString());
        // The user grants the location the screen asked for.
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        placeDeviceAt(52.37, 4.89);
        // Grants the permission by calling onRequestPermissionsResult directly with the recorded
        // request code; 0 is PackageManager.PERMISSION_GRANTED, given for both requested
        // permissions.
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0});
        page.findViewById(R.id.va_checkin_btn).performClick();
        assertTrue(miner(me).get("checkInTimestamp").getAsString().length() > 0);
    }

    @Test
    public void teamShowsMembersRateAndInviteCode() {
        // Only the second miner checks in. The third user links to the logged-in user but never
        // checks in, so the team has two members of whom one is active.
        checkin(bob);
        User carol = register(api, "800000003", "Carol");
        carol.setLinkedIn(me.getMobileNumber());
        assertTrue(api.createMinerAccountOnCloud(carol));
        VirtualAssetActivity page = Robolectric.buildActivity(VirtualAssetActivity.class).setup().get();
        page.findViewById(R.id.va_mining_team_btn).performClick();
        MinerTeamActivity team = start(MinerTeamActivity.class, nextStarted(page));
        assertEquals(me.getMobileNumber(), text(team, R.id.miner_invite_code));
        // 10 options a day, 5% more for one checked-in member: 0.4375 an hour.
        assertEquals("0.44 options/hour", text(team, R.id.mt_mining_rate_txt));
        // One checked-in member out of two gives 1/2.
        assertEquals("Mining team 1/2", text(team, R.id.mt_total_members_btn));
        ListView list = team.findViewById(R.id.mt_members_listView);
        // getView with a null convertView inflates a new row from the adapter's current data, with
        // no layout pass needed.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Bob Test", text(row, R.id.mt_miner_name_TxtView));
        ImageView tractor = row.findViewById(R.id.mt_tractor_ImageView);
        // The Robolectric shadow records which drawable resource the image was created from, which
        // tells the coloured tractor apart from the grey one.
        assertEquals(R.drawable.tractor, shadowOf(tractor.getDrawable()).getCreatedFromResId());
        // Carol has not checked in: grey tractor.
        row = list.getAdapter().getView(1, null, list);
        assertEquals("Carol Test", text(row, R.id.mt_miner_name_TxtView));
        tractor = row.findViewById(R.id.mt_tractor_ImageView);
        assertEquals(R.drawable.tractor_grey, shadowOf(tractor.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareInviteCode() {
        MinerTeamActivity team = Robolectric.buildActivity(MinerTeamActivity.class).setup().get();
        // The share button is found by its label, not by an id.
        byText(team, "Share").performClick();
        Intent chooser = nextStarted(team);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped inside the chooser as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Join me on the map", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Join my mining team with my invite code: 800000001", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contactQrCode() throws Exception {
        MinerTeamActivity team = Robolectric.buildActivity(MinerTeamActivity.class).setup().get();
        // On the team screen, the button with this id opens the contact QR screen.
        team.findViewById(R.id.va_asset_btn).performClick();
        Intent open = nextStarted(team);
        assertEquals(MyContactQRActivity.class.getName(), open.getComponent().getClassName());
        MyContactQRActivity qr = start(MyContactQRActivity.class, open);
        assertEquals("Me Test", text(qr, R.id.myqr_userName));
        // The QR bitmap must decode to "Contact:" followed by the user's uuid.
        assertEquals("Contact:" + me.getUuid(), qrText(qr.findViewById(R.id.myqr_QRImage)));
    }

    @Test
    public void paymentQrCode() throws Exception {
        MinerTeamActivity team = Robolectric.buildActivity(MinerTeamActivity.class).setup().get();
        team.findViewById(R.id.va_trading_btn).performClick();
        Intent open = nextStarted(team);
        assertEquals(MyPaymentQRActivity.class.getName(), open.getComponent().getClassName());
        MyPaymentQRActivity qr = start(MyPaymentQRActivity.class, open);
        assertEquals("Me Test", text(qr, R.id.myqrPayment_userName));
        assertEquals("Payment:" + me.getUuid(), qrText(qr.findViewById(R.id.myqrPayment_QRImage)));
    }

    @Test
    public void browseLandAndOptionOffers() {
        // The second miner is first credited 20 options and then lists them for €30. The land tab,
        // shown by default, lists three parcels from the server.
        offerOptions(bob, "MG000000001", 20, 30);
        VirtualAssetActivity page = Robolectric.buildActivity(VirtualAssetActivity.class).setup().get();
        page.findViewById(R.id.va_trading_btn).performClick();
        TradeActivity trade = start(TradeActivity.class, nextStarted(page));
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
        // A parcel with no option price hides its pay-with-options button.
        assertEquals(View.INVISIBLE, cashOnly.findViewById(R.id.trade_land_option_btn).getVisibility());
        // The tab buttons switch the same ListView between option orders and parcels.
        trade.findViewById(R.id.trade_option_btn).performClick();
        assertEquals(1, list.getAdapter().getCount());
        View option = list.getAdapter().getView(0, null, list);
        assertEquals("Order No. MG000000001", text(option, R.id.trade_option_orderID));
        assertEquals("Units: 20.0", text(option, R.id.trade_option_unit));
        assertEquals("Total price: €30.0", text(option, R.id.trade_option_price));
        // €30 / 20 units = €1.5 per unit.
        assertEquals("(€1.5/Units)", text(option, R.id.trade_option_per_unit));
        trade.findViewById(R.id.trade_land_btn).performClick();
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void buyLandWithOptions() {
        // Row 0 is the parcel priced at 500 options. A balance of 600 leaves exactly 100 after the
        // purchase.
        miner(me).addProperty("balance", 600);
        TradeActivity trade = Robolectric.buildActivity(TradeActivity.class).setup().get();
        ListView list = trade.findViewById(R.id.trade_listView);
        list.getAdapter().getView(0, null, list).findViewById(R.id.trade_land_option_btn).performClick();
        assertTrue(latestDialogMessage().contains("Do you want to pay with your options?"));
        clickOkOnLatestDialog();
        assertEquals("You have bought the land.", latestDialogMessage());
        clickOkOnLatestDialog();
        // The bought parcel leaves the listing, so three rows drop to two.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(me.getUuid(), server.money.mining.lands.get("L001").get("minerID").getAsString());
        assertEquals(0, new BigDecimal(100).compareTo(miner(me).get("balance").getAsBigDecimal()));
    }

    @Test
    public void buyLandWithCash() {
        // Row 1 is the cash-only parcel. A wallet of €250 minus its price leaves the €50 checked
        // below, so the price is €200.
        cash(me, 250);
        TradeActivity trade = Robolectric.buildActivity(TradeActivity.class).setup().get();
        ListView list = trade.findViewById(R.id.trade_listView);
        list.getAdapter().getView(1, null, list).findViewById(R.id.trade_land_cash_btn).performClick();
        assertTrue(latestDialogMessage().contains("Do you want to place this order?"));
        clickOkOnLatestDialog();
        assertEquals("You have bought the land.", latestDialogMessage());
        clickOkOnLatestDialog();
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
        assertTrue(latestDialogMessage().contains("Do you want to place this order?"));
        clickOkOnLatestDialog();
        assertEquals("You have bought the options.", latestDialogMessage());
        clickOkOnLatestDialog();
        assertEquals(0, list.getAdapter().getCount());
        // The buyer gains the 20 options and pays €30 out of €50, leaving €20.
        assertEquals(0, new BigDecimal(20).compareTo(miner(me).get("balance").getAsBigDecimal()));
        assertEquals(0, new BigDecimal(20).compareTo(server.money.wallets.get(me.getUuid()).get("balance").getAsBigDecimal()));
        // Bob gets the price less 10% VAT and 5% commission.
        assertEquals(0, new BigDecimal("25.50").compareTo(server.money.wallets.get(bob.getUuid()).get("balance").getAsBigDecimal()));
    }

    @Test
    public void purchasesRefusedShowTheirMessage() {
        // Each balance is one short: 499 options against the 500-option price, and €99 cash
        // against the €100 cash price of row 0.
        miner(me).addProperty("balance", 499);
        cash(me, 99);
        offerOptions(bob, "MG000000001", 20, 30);
        TradeActivity trade = Robolectric.buildActivity(TradeActivity.class).setup().get();
        ListView list = trade.findViewById(R.id.trade_listView);
        list.getAdapter().getView(0, null, list).findViewById(R.id.trade_land_option_btn).performClick();
        clickOkOnLatestDialog();
        assertEquals("Your balance is not enough.", latestDialogMessage());
        list.getAdapter().getView(0, null, list).findViewById(R.id.trade_land_cash_btn).performClick();
        clickOkOnLatestDialog();
        assertEquals("The amount is higher than your balance.", latestDialogMessage());
        // Someone else buys the parcel while it is still listed.
        cash(me, 100);
        // The parcel is sold behind the screen's back. The row that is still displayed now points
        // at a sold parcel, and after the refusal the list reloads with two rows.
        buyLandByApi(bob, "TD000000001", 100);
        list.getAdapter().getView(0, null, list).findViewById(R.id.trade_land_cash_btn).performClick();
        clickOkOnLatestDialog();
        assertEquals("Sorry, this land has already been sold.", latestDialogMessage());
        clickOkOnLatestDialog();
        assertEquals(2, list.getAdapter().getCount());
        trade.findViewById(R.id.trade_option_btn).performClick();
        View row = list.getAdapter().getView(0, null, list);
        // The option order is cancelled through the API while its row is still on screen, so the
        // buy that follows is refused.
        assertTrue(api.sendMinerCancelSellingOptionToCloud(optionOrder(bob, "MG000000001")).getMessageID() == 101);
        row.findViewById(R.id.trade_option_btn).performClick();
        clickOkOnLatestDialog();
        assertEquals("Sorry, these options have already been sold.", latestDialogMessage());
        // A blocked miner may not buy.
        miner(me).addProperty("blocked", 1);
        cash(me, 200);
        trade.findViewById(R.id.trade_land_btn).performClick();
        list.getAdapter().getView(0, null, list).findViewById(R.id.trade_land_cash_btn).performClick();
        clickOkOnLatestDialog();
        assertEquals("This user is not valid.", latestDialogMessage());
    }

    @Test
    public void inspectParcelOnMapOrLarge() {
        // The application object is cast to VTWebSocket to reach the map activity, whose camera
        // the view-on-map button moves.
        AMapsActivity map = ((VTWebSocket) RuntimeEnvironment.getApplication()).getMainActivity();
        AMap aMap = ((MapView) map.findViewById(R.id.map)).getMap();
        TradeActivity trade = Robolectric.buildActivity(TradeActivity.class).setup().get();
        ListView list = trade.findViewById(R.id.trade_listView);
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.trade_viewmap_btn).performClick();
        assertEquals(52.3731, aMap.getCameraTarget().latitude, 1e-9);
        assertEquals(4.8922, aMap.getCameraTarget().longitude, 1e-9);
        assertEquals(16f, aMap.getCameraZoom(), 0);
        Intent back = nextStarted(trade);
        assertEquals(AMapsActivity.class.getName(), back.getComponent().getClassName());
        // Only the reorder-to-front flag may be set, so the existing map screen is brought forward
        // instead of a new one being created.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.getFlags());
        row.findViewById(R.id.trade_land_ImageView).performClick();
        View overlay = trade.findViewById(R.id.trade_bigImage_layout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        ImageView big = trade.findViewById(R.id.trade_landBigImageView);
        // The large image loads asynchronously, so the test waits until a bitmap drawable has been
        // set.
        waitFor(() -> big.getDrawable() instanceof BitmapDrawable);
        assertEquals(120, ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth());
        trade.findViewById(R.id.trade_bigimage_cancelBtn).performClick();
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        // The same from my holdings.
        buyLandByApi(me, "TD000000002", 200);
        AssetActivity asset = Robolectric.buildActivity(AssetActivity.class).setup().get();
        View mine = landRow(asset, 0);
        mine.findViewById(R.id.asset_viewmap_btn).performClick();
        assertEquals(39.9087, aMap.getCameraTarget().latitude, 1e-9);
        assertEquals(AMapsActivity.class.getName(), nextStarted(asset).getComponent().getClassName());
        mine.findViewById(R.id.asset_land_ImageView).performClick();
        assertEquals(View.VISIBLE, asset.findViewById(R.id.asset_bigImage_layout).getVisibility());
        ImageView assetBig = asset.findViewById(R.id.asset_landBigImageView);
        waitFor(() -> assetBig.getDrawable() instanceof BitmapDrawable);
        asset.findViewById(R.id.asset_bigimage_cancelBtn).performClick();
        assertEquals(View.INVISIBLE, asset.findViewById(R.id.asset_bigImage_layout).getVisibility());
    }

    @Test
    public void holdingsShowLandOptionsAndTaxInfo() {
        // The parcel bought by API appears in holdings as on hold, with a button offering to sell
        // it.
        buyLandByApi(me, "TD000000001", 100);
        miner(me).addProperty("balance", new BigDecimal("42.5"));
        VirtualAssetActivity page = Robolectric.buildActivity(VirtualAssetActivity.class).setup().get();
        page.findViewById(R.id.va_asset_btn).performClick();
        AssetActivity asset = start(AssetActivity.class, nextStarted(page));
        assertEquals("42.5", text(asset, R.id.asset_options_txt));
        assertEquals("Commission: 5%", text(asset, R.id.asset_commision_rate));
        ListView list = asset.findViewById(R.id.asset_listView);
        assertEquals(1, list.getAdapter().getCount());
        View row = landRow(asset, 0);
        assertEquals("Serial number: NL0001", text(row, R.id.asset_land_serieal_number));
        assertEquals("Location: Amsterdam", text(row, R.id.asset_land_location));
        assertEquals("Acreage: 1200.5", text(row, R.id.asset_land_acreage));
        assertEquals("Status: On hold", text(row, R.id.asset_land_payment));
        assertEquals("Sell", text(row, R.id.asset_land_option_btn));
    }

    @Test
    public void sellOptions() {
        miner(me).addProperty("balance", new BigDecimal("42.5"));
        AssetActivity asset = Robolectric.buildActivity(AssetActivity.class).setup().get();
        byText(asset, "Sell options").performClick();
        assertEquals(View.VISIBLE, asset.findViewById(R.id.asset_sell_option_scroll_panel).getVisibility());
        // The label prefix is stripped to get the generated order number: MG followed by nine
        // digits.
        String order = text(asset, R.id.asset_sellOrderID).substring("Order No.".length());
        assertTrue(order, order.matches("MG\\d{9}"));
        assertEquals("Date:" + api.getCurrentDate(), text(asset, R.id.asset_sell_date));
        fill(asset, "20", "30");
        // 5% commission and 10% VAT.
        assertEquals("-€1.5", text(asset, R.id.asset_commision_amount));
        assertEquals("€3", text(asset, R.id.asset_vat_amount));
        // 30 − 1.5 − 3 = 25.5; the price per unit is 30 / 20 = 1.5.
        assertEquals("€25.5", text(asset, R.id.asset_net_income));
        assertEquals("€1.5Units", text(asset, R.id.asset_per_meter_price));
        submit(asset);
        assertEquals("Your option sale order has been created.", latestDialogMessage());
        clickOkOnLatestDialog();
        assertEquals(View.INVISIBLE, asset.findViewById(R.id.asset_sell_option_scroll_panel).getVisibility());
        // The 20 options for sale are deducted at once: 42.5 − 20 = 22.5.
        assertEquals("22.5", text(asset, R.id.asset_options_txt));
        JsonObject saved = server.money.mining.orders.get(order);
        // saleType 0 marks an option order; the land sale order below is stored with 1.
        assertEquals(0, saved.get("saleType").getAsInt());
        assertEquals(0, new BigDecimal(20).compareTo(saved.get("amount").getAsBigDecimal()));
        assertEquals(0, new BigDecimal("25.50").compareTo(saved.get("net").getAsBigDecimal()));
    }

    @Test
    public void sellOptionsChecksAmountAndPrice() {
        miner(me).addProperty("balance", new BigDecimal("42.5"));
        AssetActivity asset = Robolectric.buildActivity(AssetActivity.class).setup().get();
        byText(asset, "Sell options").performClick();
        // A price before the amount: the amount is asked for.
        type(asset, R.id.asset_sell_price_editText, "30");
        assertEquals("Price in options must be at least 10", latestDialogMessage());
        clickOkOnLatestDialog();
        ((EditText) asset.findViewById(R.id.asset_sell_option_editText)).setText("2x");
        assertEquals("Price in options must be at least 10", latestDialogMessage());
        clickOkOnLatestDialog();
        ((EditText) asset.findViewById(R.id.asset_sell_price_editText)).setText("3x");
        assertEquals("Total price must be at least 0", latestDialogMessage());
        clickOkOnLatestDialog();
        // 5 is below the minimum of 10 options; the next fill gives a price of 0, and the one
        // after asks for 50 options against a balance of 42.5.
        fill(asset, "5", "30");
        submit(asset);
        assertEquals("Virtual options:  must be at least 10", latestDialogMessage());
        clickOkOnLatestDialog();
        fill(asset, "20", "0");
        submit(asset);
        assertEquals("Total price:  must be at least 0", latestDialogMessage());
        clickOkOnLatestDialog();
        fill(asset, "50", "30");
        submit(asset);
        assertEquals("Your balance is not enough.", latestDialogMessage());
        clickOkOnLatestDialog();
        // None of the refused attempts may leave an option sale order on the server.
        assertTrue(server.money.mining.orders.values().stream().noneMatch(o -> o.get("saleType").getAsInt() == 0));
    }

    @Test
    public void putParcelUpForSale() {
        buyLandByApi(me, "TD000000001", 100);
        AssetActivity asset = Robolectric.buildActivity(AssetActivity.class).setup().get();
        landRow(asset, 0).findViewById(R.id.asset_land_option_btn).performClick();
        assertEquals(View.VISIBLE, asset.findViewById(R.id.asset_sell_option_scroll_panel).getVisibility());
        // A land sale hides the options amount field; only a price is entered.
        assertEquals(View.INVISIBLE, asset.findViewById(R.id.asset_sell_option_editText).getVisibility());
        assertEquals("Serial number:NL0001, Acreage: 1200.5, Location: Netherlands Amsterdam",
                text(asset, R.id.asset_sell_property_name));
        String order = text(asset, R.id.asset_sellOrderID).substring("Order No.".length());
        assertTrue(order, order.matches("TD\\d{9}"));
        ((EditText) asset.findViewById(R.id.asset_sell_price_editText)).setText("150");
        // 150 − 7.5 (5% commission) − 15 (10% VAT) = 127.5.
        assertEquals("€127.5", text(asset, R.id.asset_net_income));
        submit(asset);
        assertEquals("Your land sale order has been created.", latestDialogMessage());
        clickOkOnLatestDialog();
        View row = landRow(asset, 0);
        assertEquals("Status: On sale", text(row, R.id.asset_land_payment));
        assertEquals("Cancel", text(row, R.id.asset_land_option_btn));
        JsonObject saved = server.money.mining.orders.get(order);
        assertEquals(1, saved.get("saleType").getAsInt());
        assertEquals("L001", saved.get("landID").getAsString());
        assertEquals(0, new BigDecimal(150).compareTo(saved.get("price").getAsBigDecimal()));
    }

    @Test
    public void cancelLandSale() {
        buyLandByApi(me, "TD000000001", 100);
        MinerSaleAsset a = new MinerSaleAsset();
        a.setSaleOrderID("TD000000009");
        a.setMinerID(me.getUuid());
        a.setLandID("L001");
        a.setAmount(1);
        a.setPrice(150);
        a.setPayment(1);
        a.setSaleType(1);
        // A land sale order is created through the API, so the screen opens with the parcel
        // already on sale.
        assertEquals(1, api.sendMinerSaleOptionOrderToCloud(a).getMessageID());
        AssetActivity asset = Robolectric.buildActivity(AssetActivity.class).setup().get();
        View row = landRow(asset, 0);
        assertEquals("Cancel", text(row, R.id.asset_land_option_btn));
        row.findViewById(R.id.asset_land_option_btn).performClick();
        assertEquals("Do you want to cancel the sale of this land Serial number:NL0001?\n", latestDialogMessage());
        clickOkOnLatestDialog();
        assertEquals("The land sale order has been cancelled.", latestDialogMessage());
        clickOkOnLatestDialog();
        assertEquals("Status: On hold", text(landRow(asset, 0), R.id.asset_land_payment));
        // Cancellation stores orderStatus −3 on the order.
        assertEquals(-3, server.money.mining.orders.get("TD000000009").get("orderStatus").getAsInt());
    }

    @Test
    public void miningAndTradeHistory() {
        checkin(me);
        JsonObject m = miner(me);
        // An expired check-in adds a paid Mining income entry of 10, and the option sale adds a
        // second entry that is listed first.
        long start = System.currentTimeMillis() - 25 * HOUR;
        m.addProperty("checkInTimestamp", String.valueOf(start));
        m.addProperty("expireTimestamp", String.valueOf(start + 24 * HOUR));
        offerOptions(me, "MG000000002", 20, 30);
        AssetActivity asset = Robolectric.buildActivity(AssetActivity.class).setup().get();
        asset.findViewById(R.id.showTransactionPanel_btn).performClick();
        View panel = asset.findViewById(R.id.asset_transations_scroll_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ListView list = asset.findViewById(R.id.asset_trans_list);
        assertEquals(2, list.getAdapter().getCount());
        View sale = list.getAdapter().getView(0, null, list);
        assertEquals("Order No.MG000000002", text(sale, R.id.trade_option_orderID));
        assertTrue(text(sale, R.id.trade_option_unit).startsWith("Date: " + api.getCurrentDate()));
        assertEquals("Status: On sale", text(sale, R.id.trade_option_price));
        assertEquals("Description: Sell options", text(sale, R.id.trade_option_payment));
        // A sale shows its options as a negative quantity.
        assertEquals(": -20", text(sale, R.id.asset_trans_option_quantity));
        assertEquals("Amount: €30", text(sale, R.id.asset_transaction_net));
        // Only the open sale can be cancelled; the paid mining entry hides its cancel button.
        assertEquals(View.VISIBLE, sale.findViewById(R.id.asset_trans_cancel).getVisibility());
        View mined = list.getAdapter().getView(1, null, list);
        assertEquals("Status: Paid", text(mined, R.id.trade_option_price));
        assertEquals("Description: Mining income", text(mined, R.id.trade_option_payment));
        assertEquals(": 10", text(mined, R.id.asset_trans_option_quantity));
        assertEquals(View.INVISIBLE, mined.findViewById(R.id.asset_trans_cancel).getVisibility());
        asset.findViewById(R.id.asset_close_transaction_list_btn).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void cancelOptionSaleOrder() {
        offerOptions(me, "MG000000002", 20, 30);
        AssetActivity asset = Robolectric.buildActivity(AssetActivity.class).setup().get();
        // offerOptions credited 20 options and the sale order then deducted them, so the balance
        // shows 0 until the order is cancelled.
        assertEquals("0", text(asset, R.id.asset_options_txt));
        asset.findViewById(R.id.showTransactionPanel_btn).performClick();
        ListView list = asset.findViewById(R.id.asset_trans_list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.asset_trans_cancel).performClick();
        assertEquals("No.:MG000000002\nPrice in options:20.0\nDo you want to cancel this option sale?\n", latestDialogMessage());
        clickOkOnLatestDialog();
        assertEquals("The order has been cancelled.", latestDialogMessage());
        clickOkOnLatestDialog();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Status: Cancel", text(row, R.id.trade_option_price));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.asset_trans_cancel).getVisibility());
        assertEquals("20", text(asset, R.id.asset_options_txt));
        assertEquals(-3, server.money.mining.orders.get("MG000000002").get("orderStatus").getAsInt());
    }

    /** The whole cycle on both miners' screens: I sell options and a parcel, Bob buys both, I cancel a second order. */
    @Test
    public void twoMinersTradeCycle() {
        // The logged-in user buys the parcel for €100, which leaves the wallet at 0. Then 40
        // options minus 20 for sale leaves 20, and minus 10 more leaves the 10 checked below.
        buyLandByApi(me, "TD000000001", 100);
        miner(me).addProperty("balance", 40);
        AssetActivity asset = Robolectric.buildActivity(AssetActivity.class).setup().get();
        byText(asset, "Sell options").performClick();
        fill(asset, "20", "30");
        submit(asset);
        clickOkOnLatestDialog();
        landRow(asset, 0).findViewById(R.id.asset_land_option_btn).performClick();
        ((EditText) asset.findViewById(R.id.asset_sell_price_editText)).setText("150");
        submit(asset);
        clickOkOnLatestDialog();
        byText(asset, "Sell options").performClick();
        fill(asset, "10", "12");
        submit(asset);
        clickOkOnLatestDialog();
        assertEquals("10", text(asset, R.id.asset_options_txt));

        // As the second miner, with €200: the trade list holds the two earlier parcels plus the
        // one just put on sale at index 2. Buying it for €150 leaves €50.
        logInAs(bob.getMobileNumber());
        cash(bob, 200);
        TradeActivity trade = Robolectric.buildActivity(TradeActivity.class).setup().get();
        ListView list = trade.findViewById(R.id.trade_listView);
        assertEquals(3, list.getAdapter().getCount());
        View land = list.getAdapter().getView(2, null, list);
        assertEquals("Serial number: NL0001", text(land, R.id.trade_land_serieal_number));
        land.findViewById(R.id.trade_land_cash_btn).performClick();
        clickOkOnLatestDialog();
        assertEquals("You have bought the land.", latestDialogMessage());
        trade.findViewById(R.id.trade_option_btn).performClick();
        // Two option orders are listed, the 20-unit and the 10-unit one. Buying the 20 units for
        // €30 leaves €20 in the wallet.
        assertEquals(2, list.getAdapter().getCount());
        View options = list.getAdapter().getView(0, null, list);
        assertEquals("Units: 20.0", text(options, R.id.trade_option_unit));
        options.findViewById(R.id.trade_option_btn).performClick();
        clickOkOnLatestDialog();
        assertEquals("You have bought the options.", latestDialogMessage());

        // Back as the first user: the sold parcel is gone from holdings, and the newest order
        // (−10) is at the top of the history.
        logInAs(me.getMobileNumber());
        asset = Robolectric.buildActivity(AssetActivity.class).setup().get();
        assertEquals(0, ((ListView) asset.findViewById(R.id.asset_listView)).getAdapter().getCount());
        asset.findViewById(R.id.showTransactionPanel_btn).performClick();
        ListView history = asset.findViewById(R.id.asset_trans_list);
        View second = history.getAdapter().getView(0, null, history);
        assertEquals(": -10", text(second, R.id.asset_trans_option_quantity));
        second.findViewById(R.id.asset_trans_cancel).performClick();
        clickOkOnLatestDialog();
        assertEquals("The order has been cancelled.", latestDialogMessage());
        clickOkOnLatestDialog();
        // Cancelling returns the 10 options: 10 + 10 = 20.
        assertEquals("20", text(asset, R.id.asset_options_txt));
        assertEquals(bob.getUuid(), server.money.mining.lands.get("L001").get("minerID").getAsString());
        assertEquals(0, new BigDecimal(20).compareTo(miner(bob).get("balance").getAsBigDecimal()));
        assertEquals(0, new BigDecimal(20).compareTo(server.money.wallets.get(bob.getUuid()).get("balance").getAsBigDecimal()));
        // Both prices less 10% VAT and 5% commission.
        assertEquals(0, new BigDecimal("153.00").compareTo(server.money.wallets.get(me.getUuid()).get("balance").getAsBigDecimal()));
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject miner(User u) {
        // Returns the server's stored record for the user. Tests edit it in place with
        // addProperty, and the server sees those edits.
        return server.money.mining.miners.get(u.getUuid());
    }

    private void checkin(User u) {
        MinerCheckin c = new MinerCheckin();
        c.setMinerID(u.getUuid());
        // The same coordinates that placeDeviceAt uses elsewhere.
        c.setLatitude(new BigDecimal("52.37"));
        c.setLongitude(new BigDecimal("4.89"));
        assertNotNull(api.checkinOnCloud(c));
    }

    private static View landRow(AssetActivity asset, int position) {
        ListView list = asset.findViewById(R.id.asset_listView);
        // A null convertView makes the adapter inflate a new row.
        return list.getAdapter().getView(position, null, list);
    }

    /** Types the amount of options and the price into the open sell panel. */
    private static void fill(AssetActivity asset, String options, String price) {
        ((EditText) asset.findViewById(R.id.asset_sell_option_editText)).setText(options);
        ((EditText) asset.findViewById(R.id.asset_sell_price_editText)).setText(price);
    }

    private static void submit(AssetActivity asset) {
        View submit = asset.findViewById(R.id.asset_sell_option_submit_btn);
        // Checking isEnabled first means a click on a disabled button fails the test instead of
        // silently doing nothing.
        assertTrue(submit.isEnabled());
        submit.performClick();
    }

    private void cash(User u, int amount) {
        JsonObject w = new JsonObject();
        w.addProperty("uuid", u.getUuid());
        // put replaces any earlier wallet, so repeated calls set the balance instead of adding to
        // it. setScale(2) stores amounts such as 250.00.
        w.addProperty("balance", new BigDecimal(amount).setScale(2));
        server.money.wallets.put(u.getUuid(), w);
    }

    private void offerOptions(User seller, String orderID, int amount, int price) {
        JsonObject m = miner(seller);
        // The seller is first credited the amount, so after the sale order deducts it the seller's
        // earlier balance is unchanged.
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

    /**
     * Only the miner id and order id are set, which is all the cancel request here uses.
     */
    private static MinerOptionTrade optionOrder(User u, String orderID) {
        MinerOptionTrade t = new MinerOptionTrade();
        t.setMinerID(u.getUuid());
        t.setOrderID(orderID);
        return t;
    }

    private void buyLandByApi(User buyer, String orderID, int price) {
        // The buyer is given exactly the price in cash, so the wallet is at zero after the
        // purchase.
        cash(buyer, price);
        MinerLandTrade t = new MinerLandTrade();
        t.setMinerID(buyer.getUuid());
        t.setOrderID(orderID);
        t.setPrice(price);
        assertEquals(101, api.sendMinerUseOptionBuyLandUpdateCloud(t).getMessageID());
    }

    /**
     * Breadth-first search of the view tree, starting from the decor view. It returns the first
     * TextView, buttons included, whose text equals the given string, and throws AssertionError if
     * there is none.
     */
    private static View byText(Activity a, String text) {
        List<View> todo = new ArrayList<>();
        todo.add(a.getWindow().getDecorView());
        while (!todo.isEmpty()) {
            // Taking from the front makes the search breadth-first, so when two views share a text
            // the shallower one wins.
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

    /**
     * setup() resumes the activity before it is returned.
     */
    private static <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * Waits for the QR bitmap, copies its ARGB pixels and decodes them with ZXing. A bitmap with
     * no readable code throws, which fails the test.
     */
    private static String qrText(ImageView view) throws Exception {
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels);
        // The server draws a clean barcode; without PURE_BARCODE the finder search misses about one code in 150.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }
}
