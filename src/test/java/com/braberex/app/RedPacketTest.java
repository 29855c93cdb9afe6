/*
 * Robolectric tests drive the red-packet send, open and receiver-list screens, and the merchant
 * campaign and drop-point screens, against the fake `server` kept by the test base. Most tests log
 * a user in, set the device position and fund the wallet. They then work the screen through
 * clicks, typing and spinner choices, and check both what the screen shows and the JSON the server
 * stored. Helpers create red packets and drop points straight through `API`, so only the screen
 * under test is driven through its views. Intents are read from a started-activity queue, so
 * `dropStarted` must empty it before any click whose intent a test then inspects.
 */
package com.braberex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.braberex.api.handler.API;
import com.braberex.model.CustomHongbao;
import com.braberex.model.CustomPointer;
import com.braberex.model.Messages;
import com.braberex.model.Payment;
import com.braberex.model.Redbag;
import com.braberex.model.User;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Issue 11: send, open and list red packets; merchant campaigns with their drop points. */
public class RedPacketTest extends AppTestBase {
    /** Beijing, where the map draws in GCJ-02 while the device reports WGS-84. */
    private static final double LAT = 39.9042;
    /**
     * Every offset in these tests moves only the latitude, so this longitude stays the same for
     * every position used.
     */
    private static final double LNG = 116.4074;

    // ---- 66 Send a red packet -------------------------------------------------------------

    @Test
    public void sendsRedPacketOfThreePartsFromWallet() {
        // The wallet gets 50 before the send screen is reached from the wallet's button, so the
        // later balance check starts from a known amount.
        User me = startLoggedIn("611000001");
        placeDeviceAt(LAT, LNG);
        fund(me, "50");
        HongbaoActivity send = openFromWallet(R.id.wallet_sendHongbaoPage_btn, HongbaoActivity.class);

        // The fee is 1% of the typed amount: 12.3 × 0.01 = 0.123, leaving 12.3 − 0.123 = 12.177,
        // both shown to three decimals.
        type(send, R.id.issueHongbao_amount_EditTxt, "12.3");
        assertEquals("€ 0.123", text(send, R.id.hongbao_serviceCost_amount_txtView));
        assertEquals("€ 12.177", text(send, R.id.issueHongbao_showAmount_TxtView));
        // Typing again replaces the amount and both labels are worked out again: 10 gives a fee of
        // 0.100 and a net of 9.900.
        type(send, R.id.issueHongbao_amount_EditTxt, "10");
        assertEquals("€ 0.100", text(send, R.id.hongbao_serviceCost_amount_txtView));
        assertEquals("€ 9.900", text(send, R.id.issueHongbao_showAmount_TxtView));
        type(send, R.id.issueHongbao_quantity_EditTxt, "3");
        type(send, R.id.issueHongbao_message_EditTxt, "Good luck");
        ((Spinner) send.findViewById(R.id.hongbao_distance_DropdownList)).setSelection(2);
        send.findViewById(R.id.issueHongbao_send_btn).performClick();

        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.sendredbagisdone), shadowOf(done).getMessage().toString());
        // The send screen finishes only after the success dialog is confirmed.
        clickOkOnLatestDialog();
        assertTrue(send.isFinishing());

        // The full typed 10 is taken from the wallet (50 − 10 = 40.00), while the stored bag
        // carries the net 9.90 after the 1% fee.
        assertEquals(new BigDecimal("40.00"), balance(me));
        // The newest money record is the debit written by this send.
        JsonObject record = server.money.records.get(server.money.records.size() - 1);
        assertEquals(3, record.get("type").getAsInt());
        assertEquals("debt", record.get("booking").getAsString());
        // Only one red packet exists in this test, so the first stored bag is the one just sent.
        JsonObject bag = server.money.redbags.values().iterator().next();
        assertEquals(me.getUuid(), bag.get("uuid").getAsString());
        assertEquals(new BigDecimal("9.90"), bag.get("amount").getAsBigDecimal());
        assertEquals(3, bag.get("quantity").getAsInt());
        assertEquals(100, bag.get("distance").getAsInt());
        assertEquals("Good luck", bag.get("message").getAsString());
        // The stored latitude must equal the position given to `placeDeviceAt` within 1e-9.
        assertEquals(LAT, bag.get("latitude").getAsDouble(), 1e-9);
    }

    @Test
    public void sendRefusesAmountOutOfRangeBadQuantityAndLowBalance() {
        // Each refusal below leaves the wallet and the server untouched, as the checks at the end
        // confirm.
        User me = startLoggedIn("611000002");
        placeDeviceAt(LAT, LNG);
        fund(me, "50");
        HongbaoActivity send = openFromWallet(R.id.wallet_sendHongbaoPage_btn, HongbaoActivity.class);
        Button sendBtn = send.findViewById(R.id.issueHongbao_send_btn);

        // 1001 is above the 1000 limit, so a dialog appears at once and the send button is
        // disabled until the amount is valid again.
        type(send, R.id.issueHongbao_amount_EditTxt, "1001");
        assertEquals(string(R.string.amountshouldbelessthan1000), latestDialogMessage());
        assertFalse(sendBtn.isEnabled());
        type(send, R.id.issueHongbao_amount_EditTxt, "60");
        assertTrue(sendBtn.isEnabled());
        // A quantity of zero is refused with the quantity dialog as soon as it is typed.
        type(send, R.id.issueHongbao_quantity_EditTxt, "0");
        assertEquals(string(R.string.quantityshouldbelessthan1000), latestDialogMessage());
        type(send, R.id.issueHongbao_quantity_EditTxt, "2");
        // 60 passes the amount check but is more than the balance of 50, so the refusal comes only
        // on the send click.
        sendBtn.performClick();
        assertEquals(string(R.string.amountislessthanbalance), latestDialogMessage());
        assertTrue(server.money.redbags.isEmpty());
        assertEquals(new BigDecimal("50.00"), balance(me));
    }

    @Test
    public void sendWithoutPositionSendsNothingAndARefusalIsNotAskedAgain() {
        User me = startLoggedIn("611000040");
        fund(me, "50");
        // Clearing what earlier screens started makes this screen's permission request the next
        // started intent.
        forgetStartedActivities();
        ActivityController<HongbaoActivity> screen = Robolectric.buildActivity(HongbaoActivity.class).setup();
        HongbaoActivity send = screen.get();
        // Robolectric reports the runtime permission request as a started activity with this
        // action.
        Intent ask = shadowOf(send).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        int denied = PackageManager.PERMISSION_DENIED;
        // The request is answered with two denial results and the same names it asked for.
        shadowOf(send).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{denied, denied}));
        // Resuming is where the screen could ask again, and the null intent shows that a refusal
        // is not asked again.
        screen.pause().resume();
        assertEquals(null, shadowOf(send).getNextStartedActivity());

        // With no position, the send click shows the position error instead of sending, and
        // nothing is debited.
        type(send, R.id.issueHongbao_amount_EditTxt, "5");
        type(send, R.id.issueHongbao_quantity_EditTxt, "1");
        send.findViewById(R.id.issueHongbao_send_btn).performClick();
        assertEquals(string(R.string.fetch_user_curr_position_error), latestDialogMessage());
        assertTrue(server.money.redbags.isEmpty());
        assertEquals(new BigDecimal("50.00"), balance(me));
    }

    // ---- 67 Attach a banner image ---------------------------------------------------------

    @Test
    public void attachesBannerUploadedUnderTheRedPacketId() throws Exception {
        User me = startLoggedIn("611000003");
        placeDeviceAt(LAT, LNG);
        fund(me, "50");
        // Storage read permission is granted beforehand, so picking the image needs no prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The real drawable bytes are used so that the upload can be compared byte for byte.
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable-nodpi/badge.png").toPath());
        Uri picked = installMediaStore().add(png);
        HongbaoActivity send = openFromWallet(R.id.wallet_sendHongbaoPage_btn, HongbaoActivity.class);

        // The banner button only reveals the image panel, and the photo is chosen from a button
        // inside it.
        send.findViewById(R.id.issuHongbao_banner_ImageBtn).performClick();
        assertEquals(View.VISIBLE, send.findViewById(R.id.issueHongbao_image_control_panel).getVisibility());
        // Earlier intents are dropped, so the next started intent is the pick request.
        dropStarted(send);
        send.findViewById(R.id.issueHongbao_choosePhotoBtn).performClick();
        Intent pick = shadowOf(send).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked content Uri comes back as the result of the pick request.
        shadowOf(send).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        ImageView preview = send.findViewById(R.id.issueHongbao_advertising_ImageView);
        // The preview is loaded off the click, so the test polls until the drawable is set.
        waitFor(() -> preview.getDrawable() != null);

        type(send, R.id.issueHongbao_amount_EditTxt, "5");
        type(send, R.id.issueHongbao_quantity_EditTxt, "1");
        send.findViewById(R.id.issueHongbao_send_btn).performClick();
        // The bag's image field is expected to hold the red packet id itself, and the upload is
        // stored under that same id.
        String id = server.money.redbags.keySet().iterator().next();
        assertEquals(id, server.money.redbags.get(id).get("image").getAsString());
        assertArrayEquals(png, server.images.get(id));
    }

    // ---- 68 Address of my current position -----------------------------------------------

    @Test
    @Config(shadows = FixedAddressGeocoder.class)
    public void showsAddressOfMyPositionOnBothForms() {
        // `FixedAddressGeocoder` is shadowed in, so both forms should show its fixed line after
        // their address button is tapped.
        startLoggedIn("611000004");
        placeDeviceAt(LAT, LNG);
        HongbaoActivity send = Robolectric.buildActivity(HongbaoActivity.class).setup().get();
        // Idling runs the position callbacks posted to the main looper before the address is asked
        // for.
        idle();
        send.findViewById(R.id.issueHongbao_showAddress_btn).performClick();
        assertEquals(FixedAddressGeocoder.ADDRESS_LINE, text(send, R.id.issueHongbao_showAddress_btn));

        CustomHongbaoActivity campaign = Robolectric.buildActivity(CustomHongbaoActivity.class).setup().get();
        idle();
        campaign.findViewById(R.id.issueCustomHongbao_showAddress_btn).performClick();
        assertEquals(FixedAddressGeocoder.ADDRESS_LINE, text(campaign, R.id.issueCustomHongbao_showAddress_btn));
    }

    // ---- 72 Open a red packet from the map -----------------------------------------------

    @Test
    public void twoUsersOpenRedPacketOnMapAndRepeatFindsItEmpty() {
        // `sendByApi` drops the packet at LAT/LNG. Receivers stand 0.0005° north, about 55 m away,
        // inside the packet's distance of 100.
        User sender = startLoggedIn("611000005");
        fund(sender, "50");
        String id = sendByApi(sender, "10", 3, 100);
        placeDeviceAt(LAT + 0.0005, LNG);

        // Two different users each take one of the three parts.
        for (String mobile : new String[]{"611000006", "611000007"}) {
            User receiver = registerAndLogIn(mobile, "R" + mobile);
            ShowHongbaoActivity open = openFromMap(id);
            assertEquals("Me Test", text(open, R.id.hongbao_userName_TxtView));
            assertEquals("Good luck", text(open, R.id.hongbao_message_TxtView));
            open.findViewById(R.id.hongbao_open_ImageView).performClick();
            BigDecimal part = balance(receiver);
            assertTrue(part.signum() > 0);
            // The amount label is "€" followed by the double value, so a part of 3.30 shows as
            // "€3.3".
            assertEquals("€" + part.doubleValue(), text(open, R.id.hongbao_amount_TxtView));
            assertEquals(View.VISIBLE, open.findViewById(R.id.hongbao_date_TxtView).getVisibility());
        }

        // One of three parts is still left, yet a repeat open by the user who already took a part
        // is expected to show the empty text.
        ShowHongbaoActivity again = openFromMap(id);
        again.findViewById(R.id.hongbao_open_ImageView).performClick();
        assertEquals(string(R.string.redbagisempty), text(again, R.id.hongbao_amount_TxtView));
    }

    @Test
    public void openingRedPacketNeedsLoginNearnessAndAPartLeft() {
        User sender = startLoggedIn("611000008");
        fund(sender, "50");
        String id = sendByApi(sender, "10", 3, 100);
        Intent fromMap = new Intent(RuntimeEnvironment.getApplication(), ShowHongbaoActivity.class)
                .putExtra("com.braberex.hongbaoid", id);
        // Clearing the login flag in the local database logs the user out without leaving the app.
        DatabaseAccess db = DatabaseAccess.getInstance(RuntimeEnvironment.getApplication());
        User loggedOut = db.getUser();
        loggedOut.setLogin(false);
        db.updateUser(loggedOut);
        placeDeviceAt(LAT, LNG);
        // The device is close enough, so the refusal can come only from the missing login.
        openAndTap(fromMap);
        assertEquals(string(R.string.not_login_add_contact), latestDialogMessage());

        registerAndLogIn("611000009", "Far");
        // 0.01° of latitude is about 1.1 km, far beyond the distance of 100.
        placeDeviceAt(LAT + 0.01, LNG);
        openAndTap(fromMap);
        assertEquals(string(R.string.distanceistoofar), latestDialogMessage());

        // Three other users take every part directly through the API.
        API api = new API();
        BigDecimal total = BigDecimal.ZERO;
        for (String mobile : new String[]{"611000010", "611000011", "611000012"}) {
            Redbag take = new Redbag();
            take.setRedbagID(id);
            take.setUuid(register(api, mobile, "Taker").getUuid());
            total = total.add(api.competeRedbag(take).getAmount());
        }
        // The parts add up to exactly the net 9.90 (10 minus the 1% fee), so the split loses
        // nothing.
        assertEquals(new BigDecimal("9.90"), total);
        // Back within range and logged in, the only reason left for a refusal is that no part
        // remains.
        placeDeviceAt(LAT, LNG);
        ShowHongbaoActivity late = openAndTap(fromMap);
        assertEquals(string(R.string.redbagisempty), text(late, R.id.hongbao_amount_TxtView));
    }

    @Test
    public void withoutPositionNoDropPointIsAddedAndOpeningWaitsForTheFix() {
        // No `placeDeviceAt` is called in this test, so the screens have no position.
        User sender = startLoggedIn("611000041");
        fund(sender, "50");
        String id = sendByApi(sender, "10", 3, 100);
        CustomHongbaoActivity campaign = Robolectric.buildActivity(CustomHongbaoActivity.class).setup().get();
        // Adding a drop point without a position shows the error and saves no point.
        campaign.findViewById(R.id.custom_hongbao_pointerBtn).performClick();
        assertEquals(string(R.string.fetch_user_curr_position_error), latestDialogMessage());
        assertTrue(new API().getCustomPointers(sender).isEmpty());

        User receiver = registerAndLogIn("611000042", "R");
        ShowHongbaoActivity open = openAndTap(new Intent(RuntimeEnvironment.getApplication(), ShowHongbaoActivity.class)
                .putExtra("com.braberex.hongbaoid", id));
        // The first tap is refused for lack of position. The same screen then succeeds once a fix
        // arrives, so it must pick up a position that comes later.
        assertEquals(string(R.string.fetch_user_curr_position_error), latestDialogMessage());
        placeDeviceAt(LAT, LNG);
        open.findViewById(R.id.hongbao_open_ImageView).performClick();
        assertTrue(balance(receiver).signum() > 0);
    }

    // ---- 73 Who received it and how much -------------------------------------------------

    @Test
    public void receiversListShowsBothReceiversAndAmounts() {
        User sender = startLoggedIn("611000013");
        fund(sender, "50");
        String id = sendByApi(sender, "10", 3, 100);
        API api = new API();
        String[] amounts = new String[2];
        // Users 611000020 and 611000021 take parts through the API, and their amounts are kept as
        // "€" followed by the plain `BigDecimal`, e.g. "€3.30".
        for (int i = 0; i < 2; i++) {
            Redbag take = new Redbag();
            take.setRedbagID(id);
            take.setUuid(register(api, "61100002" + i, "Taker").getUuid());
            amounts[i] = "€" + api.competeRedbag(take).getAmount();
        }
        placeDeviceAt(LAT, LNG);
        ShowHongbaoActivity open = Robolectric.buildActivity(ShowHongbaoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShowHongbaoActivity.class)
                        .putExtra("com.braberex.hongbaoid", id)).setup().get();

        // Queued intents are emptied, so the "more" click's intent is the next one read.
        dropStarted(open);
        open.findViewById(R.id.hongbao_more_ImageBtn).performClick();
        Intent more = shadowOf(open).getNextStartedActivity();
        assertEquals(ShowParticipantActivity.class.getName(), more.getComponent().getClassName());
        ShowParticipantActivity list = Robolectric.buildActivity(ShowParticipantActivity.class, more).setup().get();
        ListView rows = list.findViewById(R.id.showParticipant_list_ListView);
        // `populateItems` lays out the list rows, so the child views below exist.
        shadowOf(rows).populateItems();
        assertEquals(2, rows.getChildCount());
        // Rows are expected in the order the parts were taken, each with a non-empty time.
        for (int i = 0; i < 2; i++) {
            View row = rows.getChildAt(i);
            assertEquals(amounts[i], ((TextView) row.findViewById(R.id.participant_amount_TxtView)).getText().toString());
            assertFalse(((TextView) row.findViewById(R.id.participant_time_TxtView)).getText().toString().isEmpty());
        }
    }

    // ---- 69 Merchant campaign -------------------------------------------------------------

    @Test
    public void submitsCampaignWithTwoDropPoints() {
        User me = startLoggedIn("611000030");
        placeDeviceAt(LAT, LNG);
        // Both drop points are saved through the API before the screen opens, so it has to list
        // them on load.
        addPointByApi(me, LAT, LNG);
        addPointByApi(me, LAT + 0.001, LNG);
        CustomHongbaoActivity campaign = openFromWallet(R.id.wallet_customHongbaoPage_btn, CustomHongbaoActivity.class);
        assertEquals(2, pointerRows(campaign).size());

        type(campaign, R.id.custom_hongbao_entity_name_txt, "Tea House");
        // Hour spinner position 8 is stored as 9 h (9 × 3,600,000 = 32,400,000 ms), and position
        // 17 as 18 h.
        select(campaign, R.id.custom_hongbao_hour, 8);
        select(campaign, R.id.custom_hongbao_hour2, 17);
        // Moving the end day forward keeps the end date after the start.
        select(campaign, R.id.custom_hongbao_day2, 9);
        select(campaign, R.id.custom_hongbao_estimate_client, 1);
        campaign.findViewById(R.id.issueHongbao_send_btn).performClick();
        AlertDialog submitted = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.submit_custom_application), shadowOf(submitted).getMessage().toString());
        // The campaign screen finishes only once the submit dialog is confirmed.
        clickOkOnLatestDialog();
        assertTrue(campaign.isFinishing());

        JsonObject saved = server.money.customHongbaos.get(me.getUuid());
        assertEquals("Tea House", saved.get("name").getAsString());
        assertEquals("100 - 500", saved.get("clientVolume").getAsString());
        assertEquals(9 * 3600000, saved.get("startTime").getAsInt());
        assertEquals(18 * 3600000, saved.get("endTime").getAsInt());
        // A new application is stored with approved 0, which the next test shows as pending.
        assertEquals(0, saved.get("approved").getAsInt());
    }

    @Test
    public void campaignStatusShowsPendingApprovedOrDenied() {
        User me = startLoggedIn("611000031");
        placeDeviceAt(LAT, LNG);
        addPointByApi(me, LAT, LNG);
        CustomHongbao application = new CustomHongbao();
        application.setUuid(me.getUuid());
        application.setName("Tea House");
        application.setClientVolume("< 100");
        application.setDistance(50);
        application.setStartTime(9 * 3600000);
        application.setEndTime(18 * 3600000);
        // The application is saved through the API, so the screen only has to load it.
        assertTrue(new API().saveCustomHongbao(application));

        // While pending, the form is read-only: submit and add-point are hidden, and drop-point
        // rows are disabled.
        CustomHongbaoActivity pending = Robolectric.buildActivity(CustomHongbaoActivity.class).setup().get();
        assertEquals(string(R.string.custom_hongbao_pending), text(pending, R.id.custom_hongbao_confirmation_txtView));
        assertEquals("Tea House", text(pending, R.id.custom_hongbao_entity_name_txt));
        assertEquals(View.INVISIBLE, pending.findViewById(R.id.issueHongbao_send_btn).getVisibility());
        assertEquals(View.INVISIBLE, pending.findViewById(R.id.custom_hongbao_pointerBtn).getVisibility());
        assertFalse(pointerRows(pending).get(0).isEnabled());

        // The server's stored JSON is changed in place, and each newly built screen loads the
        // status again. 1 shows as approved with a visible modify button, and −1 shows as denied.
        server.money.customHongbaos.get(me.getUuid()).addProperty("approved", 1);
        CustomHongbaoActivity approved = Robolectric.buildActivity(CustomHongbaoActivity.class).setup().get();
        assertEquals(string(R.string.custom_hongbao_approved), text(approved, R.id.custom_hongbao_confirmation_txtView));
        assertEquals(string(R.string.modify), text(approved, R.id.issueHongbao_send_btn));
        assertEquals(View.VISIBLE, approved.findViewById(R.id.issueHongbao_send_btn).getVisibility());

        server.money.customHongbaos.get(me.getUuid()).addProperty("approved", -1);
        CustomHongbaoActivity denied = Robolectric.buildActivity(CustomHongbaoActivity.class).setup().get();
        assertEquals(string(R.string.custom_hongbao_denied), text(denied, R.id.custom_hongbao_confirmation_txtView));
    }

    @Test
    public void campaignChecksNameDropPointsDatesAndTimes() {
        startLoggedIn("611000032");
        placeDeviceAt(LAT, LNG);
        CustomHongbaoActivity campaign = Robolectric.buildActivity(CustomHongbaoActivity.class).setup().get();
        idle();
        View submit = campaign.findViewById(R.id.issueHongbao_send_btn);

        // Each click shows the first failing check only, in this order: name, drop points, times,
        // dates.
        submit.performClick();
        assertEquals(string(R.string.entity_name_empty), latestDialogMessage());
        type(campaign, R.id.custom_hongbao_entity_name_txt, "Tea House");
        submit.performClick();
        assertEquals(string(R.string.custom_pointer_empty), latestDialogMessage());
        // A drop point is added at the device position so the next check can be reached.
        campaign.findViewById(R.id.custom_hongbao_pointerBtn).performClick();
        submit.performClick();
        // With the spinners left as they start, the time check fails.
        assertEquals(string(R.string.start_time_later_end), latestDialogMessage());
        // Year spinner position 1 moves the start date past the end, which is the next refusal.
        select(campaign, R.id.custom_hongbao_year, 1);
        submit.performClick();
        assertEquals(string(R.string.start_date_later_end), latestDialogMessage());
        // No refused submit reached the server.
        assertTrue(server.money.customHongbaos.isEmpty());
    }

    // ---- 70 / 71 Drop points --------------------------------------------------------------

    @Test
    public void addsDropPointAtMyPosition() {
        User me = startLoggedIn("611000033");
        placeDeviceAt(LAT, LNG);
        CustomHongbaoActivity campaign = Robolectric.buildActivity(CustomHongbaoActivity.class).setup().get();
        idle();

        // The new point is saved at the device position, not at a converted map position, within
        // 1e-9.
        campaign.findViewById(R.id.custom_hongbao_pointerBtn).performClick();

        List<CustomPointer> saved = new API().getCustomPointers(me);
        assertEquals(1, saved.size());
        assertEquals(LAT, saved.get(0).getLatitude().doubleValue(), 1e-9);
        assertEquals(LNG, saved.get(0).getLongitude().doubleValue(), 1e-9);
        List<Button> rows = pointerRows(campaign);
        assertEquals(1, rows.size());
        // A row label begins with the point's number in full-width brackets, then its latitude.
        assertTrue(rows.get(0).getText().toString().startsWith("（1） 39.9042"));
    }

    @Test
    public void secondDropPointIsSavedWhereTheDeviceMovedTo() {
        User me = startLoggedIn("611000035");
        placeDeviceAt(LAT, LNG);
        CustomHongbaoActivity campaign = Robolectric.buildActivity(CustomHongbaoActivity.class).setup().get();
        View add = campaign.findViewById(R.id.custom_hongbao_pointerBtn);
        add.performClick();
        // Three minutes of main-looper time pass before the move, and the second point is expected
        // at the new spot, so the screen must use the newer fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        // 0.00225° is about 250 m north of the first point.
        moveDeviceTo(LAT + 0.00225, LNG);
        add.performClick();

        List<CustomPointer> saved = new API().getCustomPointers(me);
        assertEquals(2, saved.size());
        assertEquals(LAT + 0.00225, saved.get(1).getLatitude().doubleValue(), 1e-9);
    }

    @Test
    public void deletesDropPointAfterConfirming() {
        User me = startLoggedIn("611000034");
        placeDeviceAt(LAT, LNG);
        addPointByApi(me, LAT, LNG);
        addPointByApi(me, LAT + 0.001, LNG);
        CustomHongbaoActivity campaign = Robolectric.buildActivity(CustomHongbaoActivity.class).setup().get();

        // Tapping a row asks for confirmation, and confirming deletes that point on the server and
        // removes its row.
        pointerRows(campaign).get(0).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.are_sure_to_delete), shadowOf(confirm).getMessage().toString());
        clickOkOnLatestDialog();

        List<CustomPointer> left = new API().getCustomPointers(me);
        assertEquals(1, left.size());
        assertEquals(LAT + 0.001, left.get(0).getLatitude().doubleValue(), 1e-9);
        List<Button> rows = pointerRows(campaign);
        assertEquals(1, rows.size());
        // Each row's view id is the pointer id of the point it shows.
        assertEquals(left.get(0).getPointerId(), rows.get(0).getId());
    }

    // ---- helpers --------------------------------------------------------------------------

    /** Another user pays me the amount; the server credits that payer first. */
    private void fund(User me, String amount) {
        // The payer's wallet is written straight into the fake server, and the amount then reaches
        // `me` through the normal payment path. The payer uses a fixed mobile number, so each test
        // calls this once.
        API api = new API();
        User payer = register(api, "619999999", "Payer");
        JsonObject wallet = new JsonObject();
        wallet.addProperty("uuid", payer.getUuid());
        wallet.addProperty("balance", new BigDecimal(amount));
        server.money.wallets.put(payer.getUuid(), wallet);
        Payment payment = new Payment();
        payment.setUuid(payer.getUuid());
        payment.setReceiverID(me.getUuid());
        payment.setAmount(new BigDecimal(amount));
        assertTrue(api.procesPayment(payment).isDone());
    }

    private BigDecimal balance(User u) {
        // The wallet is read straight from the fake server, with no app code involved. The server
        // gives the balance with two decimals, e.g. 50.00.
        return server.money.wallets.get(u.getUuid()).get("balance").getAsBigDecimal();
    }

    /** A red packet sent as HongbaoActivity sends it, at LAT/LNG. */
    private static String sendByApi(User sender, String amount, int quantity, int distance) {
        API api = new API();
        // `getPreRedbag` gives a fresh bag for the sender, and the fields set here match what the
        // send screen fills in.
        Redbag bag = api.getPreRedbag(sender.getUuid());
        bag.setAmount(new BigDecimal(amount));
        bag.setQuantity(quantity);
        bag.setDistance(distance);
        bag.setMessage("Good luck");
        bag.setLatitude(BigDecimal.valueOf(LAT));
        bag.setLongitude(BigDecimal.valueOf(LNG));
        List<Messages> reply = api.sendRedbag(bag);
        // The first reply message must carry id 105, or the helper fails the test.
        assertEquals(105, reply.get(0).getMessageId());
        // The id is read back from the same bag object after sending.
        return bag.getRedbagID();
    }

    private static void addPointByApi(User me, double lat, double lng) {
        // The point is saved for the user directly, skipping the campaign screen.
        CustomPointer p = new CustomPointer();
        p.setUuid(me.getUuid());
        p.setLatitude(BigDecimal.valueOf(lat));
        p.setLongitude(BigDecimal.valueOf(lng));
        assertTrue(new API().saveNewCustPointer(p));
    }

    /** Opens the wallet, taps the button and follows the intent it builds. */
    private static <T extends Activity> T openFromWallet(int button, Class<T> target) {
        // Intents the wallet started when it opened are dropped, so `nextStarted` gets the one the
        // button click built.
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        dropStarted(wallet);
        wallet.findViewById(button).performClick();
        T activity = open(nextStarted(wallet), target);
        // Idling lets the opened screen finish its posted loading before the test uses it.
        idle();
        return activity;
    }

    /** Opens the map as the current user, waits for the red packet's marker and taps it. */
    private static ShowHongbaoActivity openFromMap(String id) {
        // Markers carry their `Redbag` as object, so the packet is found by id. Polling continues
        // until its marker has been added.
        AMapsActivity map = launchMap();
        AMap aMap = ((MapView) map.findViewById(R.id.map)).getMap();
        Marker[] marker = new Marker[1];
        waitFor(() -> {
            for (Marker m : aMap.getMarkers()) {
                if (m.getObject() instanceof Redbag && id.equals(((Redbag) m.getObject()).getRedbagID())) {
                    marker[0] = m;
                }
            }
            return marker[0] != null;
        });
        // Emptying the queue first (e.g. the map's permission request) makes the marker click's
        // intent the next one read.
        dropStarted(map);
        // Calling the listener directly stands in for a tap on the marker.
        aMap.getOnMarkerClickListener().onMarkerClick(marker[0]);
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(ShowHongbaoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getStringExtra("com.braberex.hongbaoid"));
        ShowHongbaoActivity open = Robolectric.buildActivity(ShowHongbaoActivity.class, intent).setup().get();
        idle();
        return open;
    }

    private static ShowHongbaoActivity openAndTap(Intent intent) {
        // The screen is built and idled before the tap, so anything it loads on start is already
        // in place.
        ShowHongbaoActivity open = Robolectric.buildActivity(ShowHongbaoActivity.class, intent).setup().get();
        idle();
        open.findViewById(R.id.hongbao_open_ImageView).performClick();
        return open;
    }

    private static List<Button> pointerRows(CustomHongbaoActivity campaign) {
        // Only children tagged "SNS_ACCOUNT" count as drop-point rows, and they are kept in panel
        // order.
        ViewGroup panel = campaign.findViewById(R.id.custom_hongbao_pointer_RelativeLayout);
        List<Button> rows = new ArrayList<>();
        for (int i = 0; i < panel.getChildCount(); i++) {
            if ("SNS_ACCOUNT".equals(panel.getChildAt(i).getTag())) {
                rows.add((Button) panel.getChildAt(i));
            }
        }
        return rows;
    }

    /** Forgets what earlier screens started (such as the map's permission request). */
    private static void dropStarted(Activity a) {
        // Each read removes one started intent, and idling between reads lets pending main-looper
        // work run.
        while (shadowOf(a).getNextStartedActivity() != null) {
            idle();
        }
    }

    /**
     * Sets the spinner's position by index, not by the value it shows.
     */
    private static void select(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
    }
}
