/*
 * Robolectric tests drive the main map screen the way a new user does: logging in and out, people,
 * bubbles, red packets, blog photos and land on the map, the map buttons, tapping a person,
 * opening the map for one friend or group, and the menu. Each test seeds the test server, launches
 * the map, acts through views or the map's marker click listener, then waits for the server, the
 * chat socket or the map to reach the expected state. Markers are told apart only by the object
 * attached to them, so the marker helpers filter on that object's type and uuid.
 */
package com.braberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.braberex.api.handler.API;
import com.braberex.api.handler.Gps;
import com.braberex.app.chat.DefaultDialogsActivity;
import com.braberex.app.chat.VTWebSocket;
import com.braberex.model.BlogImage;
import com.braberex.model.BubbleMessage;
import com.braberex.model.Groups;
import com.braberex.model.LandOnMap;
import com.braberex.model.Member;
import com.braberex.model.Positioning;
import com.braberex.model.Redbag;
import com.braberex.model.User;
import com.braberex.model.UserSocials;
import com.braberex.model.VTimage;
import com.braberex.server.BackendServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.java_websocket.client.WebSocketClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/** Issue 4: the main map screen, AMapsActivity, as a new user meets it. */
public class MapScreenTest extends AppTestBase {

    /**
     * Real client used to seed and query the test server directly, bypassing the screen, so each
     * test can check what the screen itself sent.
     */
    private final API api = new API();

    // ---- log in and out ----

    @Test
    public void loginWarnsOnEmptyFieldsAndWrongPassword() {
        // A whitespace-only mobile gives the "mobile required" warning. A whitespace-only password
        // gives the wrong-credentials warning instead of its own message, and only a non-blank
        // wrong password reaches the server and fails there.
        person("611000001", "Ann", "Female");
        AMapsActivity activity = launchMap();
        logIn(activity, "  ", "pw");
        assertEquals(string(R.string.mobile_requried), latestDialogMessage());
        logIn(activity, "611000001", "  ");
        assertEquals(string(R.string.wrong_username_password), latestDialogMessage());
        logIn(activity, "611000001", "wrong");
        assertEquals(string(R.string.failedmessage), latestDialogMessage());
        // After three failures the login panel must still be showing and the local user must not
        // be marked logged in.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_panel_layout).getVisibility());
        assertFalse(db().getUser().isLogin());
    }

    @Test
    public void loginWithMobileAndPasswordOpensChatSocket() {
        User ann = person("611000001", "Ann", "Female");
        AMapsActivity activity = launchMap();
        logIn(activity, "611000001", "pw");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.login_panel_layout).getVisibility());
        // The locally stored user must take Ann's uuid with a login flag of "1" before her chat
        // socket counts as online.
        waitFor(() -> ann.getUuid().equals(storedUser()[0]) && "1".equals(storedUser()[1]));
        waitFor(() -> server.chatOnline(ann.getUuid()));
        activity.findViewById(R.id.homeBtn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_menu_relativeLayout).getVisibility());
    }

    @Test
    public void logoutAfterConfirmGivesNewAnonymousUuidAndLeavesChat() {
        User ann = person("611000001", "Ann", "Female");
        AMapsActivity activity = launchMap();
        logIn(activity, "611000001", "pw");
        waitFor(() -> server.chatOnline(ann.getUuid()));
        // Ann's socket is captured now because the application's client reference is replaced on
        // the next login, and the end of the test checks this exact instance.
        WebSocketClient annSocket = ((VTWebSocket) activity.getApplication()).getWebSocketClient();
        activity.findViewById(R.id.homeBtn).performClick();
        activity.findViewById(R.id.menu_logout_btn).performClick();
        // Logout only happens after the confirmation dialog, so nothing is checked before OK is
        // pressed.
        assertEquals(string(R.string.sure_to_logout), latestDialogMessage());
        clickOkOnLatestDialog();
        // After logout the stored uuid must differ from Ann's, the login flag must be "0" and the
        // third stored field must be emptied, while the server marks Ann as logged out.
        String[] local = storedUser();
        assertNotEquals(ann.getUuid(), local[0]);
        assertEquals("0", local[1]);
        assertEquals("", local[2]);
        assertFalse(server.users.get(ann.getUuid()).get("login").getAsBoolean());
        waitFor(() -> !server.chatOnline(ann.getUuid()));

        // The next login opens its own chat socket and closes Ann's.
        User bob = person("611000002", "Bob", "Man");
        logIn(activity, "611000002", "pw");
        waitFor(() -> server.chatOnline(bob.getUuid()));
        waitFor(annSocket::isClosed);
    }

    @Test
    public void loggedOutUserIsAskedToLogIn() {
        // Bob gets a position so that a person marker exists to tap while nobody is logged in.
        User bob = person("611000002", "Bob", "Man");
        at(bob, 52.10, 5.10);
        AMapsActivity activity = launchMap();
        AMap map = map(activity);
        waitFor(() -> personMarker(map, bob) != null);
        map.getOnMarkerClickListener().onMarkerClick(personMarker(map, bob));
        assertEquals(string(R.string.not_login), latestDialogMessage());
        // The info panel must stay hidden, so the tap is refused before any person details are
        // shown.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.home_infoPanel_RelativeLayout).getVisibility());
        clickOkOnLatestDialog();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_panel_layout).getVisibility());

        // The bubble button gives the same not-logged-in message as a marker tap, while chat and
        // blogger give the add-contact variant.
        activity.findViewById(R.id.bubbleBtn).performClick();
        assertEquals(string(R.string.not_login), latestDialogMessage());
        activity.findViewById(R.id.chatBtn).performClick();
        assertEquals(string(R.string.not_login_add_contact), latestDialogMessage());
        activity.findViewById(R.id.bloggerBtn).performClick();
        assertEquals(string(R.string.not_login_add_contact), latestDialogMessage());
        // The only activities the screen may have started are permission requests, which proves
        // none of the refused taps opened a screen.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started.getAction());
        }
    }

    // ---- people and my location ----

    @Test
    public void peopleAppearWithTheirIconSets() {
        // Three genders are seeded so each icon set can be compared: Man and Female share a size
        // but differ in pixels, and Other has its own size.
        User bob = person("611000002", "Bob", "Man");
        User cat = person("611000003", "Cat", "Female");
        User dee = person("611000004", "Dee", "Other");
        at(bob, 52.10, 5.10);
        at(cat, 52.11, 5.11);
        at(dee, 52.12, 5.12);
        AMap map = map(launchMap());
        waitFor(() -> personMarker(map, dee) != null && personMarker(map, cat) != null && personMarker(map, bob) != null);
        Marker man = personMarker(map, bob);
        Marker female = personMarker(map, cat);
        Marker other = personMarker(map, dee);
        // The title is expected as the first name followed by Test, and each marker carries five
        // icons.
        assertEquals("Bob Test", man.getTitle());
        assertEquals(52.10, man.getPosition().latitude, 1e-9);
        assertEquals(5, man.getIcons().size());
        assertEquals(150, man.getIcons().get(0).getBitmap().getWidth());
        assertEquals(225, female.getIcons().get(0).getBitmap().getHeight());
        assertFalse(man.getIcons().get(0).getBitmap().sameAs(female.getIcons().get(0).getBitmap()));
        assertEquals(130, other.getIcons().get(0).getBitmap().getWidth());
        assertEquals(190, other.getIcons().get(0).getBitmap().getHeight());
    }

    @Test
    public void reportsMyLocationUnderAppIdAndAgainAfterMoving() {
        // A location fix is set before launch so the first report has something to send.
        moveDeviceTo(52.30, 4.90);
        launchMap();
        String appId = db().getUser().getAppId();
        // The position is reported under the app id, not the user uuid, and the uuid lookup just
        // after confirms that nothing is stored under the uuid.
        waitFor(() -> latitudeOnServer(appId) == 52.30);
        assertNull(positionOnServer(db().getUser().getUuid()));
        moveDeviceTo(52.31, 4.90);
        waitFor(() -> latitudeOnServer(appId) == 52.31);
    }

    @Test
    public void closedMapStopsItsPeriodicWorkAlsoAfterBackPresses() {
        placeDeviceAt(52.30, 4.90);
        // A user with an interval of 1 is saved before launch so the periodic work repeats quickly
        // enough to be counted.
        User me = db().createUser(api.getUUID(), api.getNewAppUuid());
        me.setInterTime(1);
        db().updateUser(me);
        AtomicInteger calls = new AtomicInteger();
        // Both routes count only requests carrying this user's id. Red packets are asked for with
        // the uuid, while positions are reported with the app id.
        server.route("getCurrentAllRedbags", q -> counted(calls, q, me.getUuid(), new JsonArray()));
        server.route("submitUserRGP", q -> counted(calls, q, me.getAppId(), true));
        ActivityController<AMapsActivity> screen = Robolectric.buildActivity(AMapsActivity.class).setup();
        // Three back presses come before the wait, so the test also covers work started or left
        // running around back presses.
        for (int i = 0; i < 3; i++) {
            screen.get().onBackPressed();
        }
        // At least five counted requests across both routes must show that the periodic work is
        // really running before the screen is closed.
        waitFor(() -> calls.get() > 4);
        screen.pause().stop().destroy();
        // The first idle period lets requests already in flight finish. Any call counted in the
        // following three seconds would mean a loop outlived the destroyed activity.
        idleFor(2000);
        int atClose = calls.get();
        idleFor(3000);
        assertEquals(atClose, calls.get());
    }

    // ---- bubbles ----

    @Test
    public void bubblesShowOverTheirPeople() {
        User bob = person("611000002", "Bob", "Man");
        at(bob, 52.10, 5.10);
        // The bubble text is stored Base64-encoded, the same form the screen is later expected to
        // send.
        BubbleMessage bubble = new BubbleMessage();
        bubble.setUserID(bob.getUuid());
        bubble.setMessage(b64("Hello from Bob"));
        api.updateBubbleMessage(bubble);
        AMap map = map(launchMap());
        // A bubble is a marker whose attached object is the BubbleMessage itself, placed at its
        // owner's position and drawn 275 pixels wide.
        waitFor(() -> marker(map, o -> o instanceof BubbleMessage) != null);
        Marker m = marker(map, o -> o instanceof BubbleMessage);
        assertEquals(bob.getUuid(), ((BubbleMessage) m.getObject()).getUserID());
        assertEquals(52.10, m.getPosition().latitude, 1e-9);
        assertEquals(275, m.getIcons().get(0).getBitmap().getWidth());
    }

    @Test
    public void postBubbleStoresItAndSendsTheBubbleFrame() throws Exception {
        User ann = person("611000001", "Ann", "Female");
        User bob = person("611000002", "Bob", "Man");
        // Bob joins chat as a separate peer so the test can read the frames Ann's posting
        // broadcasts.
        ChatPeer bobChat = new ChatPeer(server.chatUrl(), bob.getUuid());
        AMapsActivity activity = launchMap();
        logIn(activity, "611000001", "pw");
        waitFor(() -> server.chatOnline(ann.getUuid()) && server.chatOnline(bob.getUuid()));
        activity.findViewById(R.id.bubbleBtn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bubbleMsg_panel_layout).getVisibility());
        ((EditText) activity.findViewById(R.id.bubbleMsg_editText)).setText("Coffee anyone?");
        // Non-empty text enables submit, and submitting hides the panel before the server round
        // trip completes.
        assertTrue(activity.findViewById(R.id.bubbleMsg_submit_btn).isEnabled());
        activity.findViewById(R.id.bubbleMsg_submit_btn).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bubbleMsg_panel_layout).getVisibility());
        waitFor(() -> b64("Coffee anyone?").equals(bubbleOnServer(ann.getUuid())));
        waitFor(() -> !bobChat.received.isEmpty());
        // The broadcast frame must have action 2 and type 8, with Ann as sender and the encoded
        // text as content.
        JsonObject frame = bobChat.received.get(0);
        assertEquals(2, frame.get("action").getAsInt());
        assertEquals(8, frame.get("type").getAsInt());
        assertEquals(ann.getUuid(), frame.get("senderID").getAsString());
        assertEquals(b64("Coffee anyone?"), frame.get("content").getAsString());
        // Bob has no marker on this map: his bubble is passed over and the frame is handled to its end.
        bobChat.say(8, "", b64("Hi Ann"));
        waitFor(() -> ShadowLog.getLogsForTag("Received message").stream().anyMatch(l -> l.msg.contains(b64("Hi Ann"))));
        // Closing Bob's peer releases its socket so it cannot carry over into other tests.
        bobChat.close();
    }

    @Test
    public void bubbleTextIsCutToItsLimitsAndEmptyTextWarns() {
        person("611000001", "Ann", "Female");
        AMapsActivity activity = launchMap();
        logIn(activity, "611000001", "pw");
        EditText text = activity.findViewById(R.id.bubbleMsg_editText);
        // The field keeps 87 of 100 ASCII letters but only 39 of 50 CJK characters, so its limit
        // depends on which characters are typed.
        text.setText("a".repeat(100));
        assertEquals(87, text.getText().length());
        text.setText("中".repeat(50));
        assertEquals(39, text.getText().length());
        text.setText("");
        View submit = activity.findViewById(R.id.bubbleMsg_submit_btn);
        // Even with submit disabled, a click still shows the empty-message warning.
        assertFalse(submit.isEnabled());
        submit.performClick();
        assertEquals(string(R.string.empty_message_warning), latestDialogMessage());
    }

    @Test
    public void clearMyBubbleAfterConfirm() {
        User ann = person("611000001", "Ann", "Female");
        BubbleMessage bubble = new BubbleMessage();
        bubble.setUserID(ann.getUuid());
        bubble.setMessage(b64("Old news"));
        api.updateBubbleMessage(bubble);
        AMapsActivity activity = launchMap();
        logIn(activity, "611000001", "pw");
        activity.findViewById(R.id.bubbleBtn).performClick();
        // The clear button is found by position as the first child of the submit button's parent,
        // so reordering that layout breaks this lookup.
        ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.bubbleMsg_submit_btn).getParent();
        buttons.getChildAt(0).performClick();
        assertEquals(string(R.string.delete_bubMesg), latestDialogMessage());
        clickOkOnLatestDialog();
        // The bubble counts as cleared once the server returns no message for Ann.
        waitFor(() -> bubbleOnServer(ann.getUuid()) == null);
    }

    // ---- red packets, blog photos, land ----

    @Test
    public void redPacketOnMapOpensItsPacket() {
        User ann = person("611000001", "Ann", "Female");
        person("611000002", "Bob", "Man");
        // Ann's wallet holds 50.00 so that a 10.00 packet split over three shares can be sent.
        JsonObject wallet = new JsonObject();
        wallet.addProperty("uuid", ann.getUuid());
        wallet.addProperty("balance", new BigDecimal("50.00"));
        server.money.wallets.put(ann.getUuid(), wallet);
        Redbag bag = api.getPreRedbag(ann.getUuid());
        bag.setAmount(new BigDecimal("10.00"));
        bag.setQuantity(3);
        bag.setMessage("For you");
        bag.setLatitude(new BigDecimal("52.20"));
        bag.setLongitude(new BigDecimal("5.20"));
        // The packet is sent through the API, not the screen, and its result must carry message id
        // 105.
        assertEquals(105, api.sendRedbag(bag).get(0).getMessageId());
        AMapsActivity activity = launchMap();
        // Bob, not the sender Ann, logs in on the map, so the packet marker is tapped by someone
        // else.
        logIn(activity, "611000002", "pw");
        AMap map = map(activity);
        waitFor(() -> marker(map, o -> o instanceof Redbag) != null);
        Marker m = marker(map, o -> o instanceof Redbag);
        assertEquals(52.20, m.getPosition().latitude, 1e-9);
        map.getOnMarkerClickListener().onMarkerClick(m);
        // Tapping the packet must open the packet screen with the packet's id as an extra.
        Intent next = nextStarted(activity);
        assertEquals(ShowHongbaoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(bag.getRedbagID(), next.getStringExtra("com.braberex.hongbaoid"));
    }

    @Test
    public void blogPhotosOnMapGoAwayWhenTheBlogIsDeleted() throws Exception {
        User ann = person("611000001", "Ann", "Female");
        VTimage blog = new VTimage();
        blog.setBlogID("blog-1");
        blog.setUuid(ann.getUuid());
        blog.setContent("Tulips");
        blog.setLatitude(new BigDecimal("52.25"));
        blog.setLongitude(new BigDecimal("5.25"));
        // The image is uploaded before the blog is saved, and the path string ties it to Ann,
        // blog-1 and img-1.
        api.uploadPhoto(new ByteArrayInputStream(png(Color.GREEN)), api.getServerURL() + "/uploadBlogImage/",
                ann.getUuid() + ";blog-1;img-1;1");
        api.saveBlog(blog);
        AMapsActivity activity = launchMap();
        AMap map = map(activity);
        waitFor(() -> marker(map, o -> o instanceof BlogImage) != null);
        Marker m = marker(map, o -> o instanceof BlogImage);
        assertEquals("blog-1", ((BlogImage) m.getObject()).getBlogID());
        assertEquals(52.25, m.getPosition().latitude, 1e-9);
        // A blog photo marker is drawn 126 pixels wide, and tapping it only opens the large view
        // once someone is logged in.
        assertEquals(126, m.getIcons().get(0).getBitmap().getWidth());
        logIn(activity, "611000001", "pw");
        map.getOnMarkerClickListener().onMarkerClick(m);
        Intent big = nextStarted(activity);
        assertEquals(ShowBigImageFromMapActivity.class.getName(), big.getComponent().getClassName());
        assertEquals("blog-1", big.getStringExtra("com.braberex.blogID"));

        // The blog is deleted on the server, bypassing the screen, so only the refresh button can
        // make its photo marker go away.
        assertTrue(api.deleteBlog(blog));
        activity.findViewById(R.id.refreshBtn).performClick();
        waitFor(() -> marker(map, o -> o instanceof BlogImage) == null);
    }

    @Test
    public void landParcelsShowTagAndRedBoundary() {
        // No land is created here, so the three parcels must already exist on the test server when
        // the map loads.
        AMap map = map(launchMap());
        waitFor(() -> markers(map, o -> o instanceof LandOnMap).size() == 3 && map.getPolylines().size() == 3);
        Marker tag = marker(map, o -> o instanceof LandOnMap && "L001".equals(((LandOnMap) o).getLandID()));
        // Each parcel gets a 300 by 95 tag marker and a red boundary line of exactly five points.
        assertEquals(52.3731, tag.getPosition().latitude, 1e-9);
        assertEquals(300, tag.getIcons().get(0).getBitmap().getWidth());
        assertEquals(95, tag.getIcons().get(0).getBitmap().getHeight());
        for (Polyline line : map.getPolylines()) {
            assertEquals(Color.RED, line.getColor());
            assertEquals(5, line.getPoints().size());
        }
    }

    // ---- buttons on the map ----

    @Test
    public void focusRecentresOnMyLocationInGcj02() {
        moveDeviceTo(31.2304, 121.4737);
        AMapsActivity activity = launchMap();
        AMap map = map(activity);
        // The expected camera target is the device fix converted from WGS-84 to GCJ-02, compared
        // for exact equality.
        Gps first = api.convertGps84_To_Gcj02(31.2304, 121.4737);
        waitFor(() -> map.getCameraTarget() != null && map.getCameraTarget().latitude == first.getWgLat());
        // The camera is moved to another city first, so the focus button must actually move it
        // back rather than leave it in place.
        activity.zoomInLand(39.9, 116.4);
        moveDeviceTo(31.2404, 121.4837);
        activity.findViewById(R.id.focusBtn).performClick();
        Gps moved = api.convertGps84_To_Gcj02(31.2404, 121.4837);
        waitFor(() -> map.getCameraTarget().latitude == moved.getWgLat());
        assertEquals(moved.getWgLon(), map.getCameraTarget().longitude, 1e-12);
        // The converted latitude must differ from the raw one, proving the camera did not use the
        // raw WGS-84 value.
        assertNotEquals(31.2404, moved.getWgLat(), 1e-6);
        assertEquals(18, map.getCameraZoom(), 0);
        // Exactly one marker with no attached object may remain after two fixes and a focus press.
        assertEquals(1, markers(map, o -> o == null).size());
    }

    @Test
    public void refreshRedrawsPeopleAndReconnectsChat() {
        User ann = person("611000001", "Ann", "Female");
        AMapsActivity activity = launchMap();
        logIn(activity, "611000001", "pw");
        VTWebSocket app = (VTWebSocket) activity.getApplication();
        waitFor(() -> server.chatOnline(ann.getUuid()));
        // The socket present before refresh is kept so the test can require a different, open
        // client afterwards.
        WebSocketClient before = app.getWebSocketClient();
        User bob = person("611000002", "Bob", "Man");
        // Bob is placed after the map loaded, so only the refresh can bring his marker onto the
        // map.
        at(bob, 52.10, 5.10);
        AMap map = map(activity);
        activity.findViewById(R.id.refreshBtn).performClick();
        // Refresh shows a SpotsDialog progress dialog at once, before any reload finishes.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof dmax.dialog.SpotsDialog);
        waitFor(() -> personMarker(map, bob) != null);
        waitFor(() -> app.getWebSocketClient() != before && app.getWebSocketClient().isOpen());
    }

    @Test
    public void shareOffersTheAppLink() {
        AMapsActivity activity = launchMap();
        activity.findViewById(R.id.shareBtn).performClick();
        // Sharing goes through a chooser that wraps an ACTION_SEND carrying the share text and a
        // separate "url" extra.
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(string(R.string.share_message), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("http://www.mapshare.example", send.getStringExtra("url"));
    }

    // ---- tapping a person, opening for one person or group ----

    @Test
    public void tappingPersonShowsInfoPanelSocialButtonsAndMore() {
        person("611000001", "Ann", "Female");
        User bob = person("611000002", "Bob", "Man");
        at(bob, 52.10, 5.10);
        UserSocials social = new UserSocials();
        social.setUuid(bob.getUuid());
        social.setSnId(1);
        social.setAccount("bob.test");
        assertTrue(api.addNewSocialNetwork(social));
        // A position submitted with the type Anonymous and an app-style id stands for someone with
        // no account.
        Positioning stranger = new Positioning();
        stranger.setUuid("anon-app-id");
        stranger.setType("Anonymous");
        stranger.setLatitude(new BigDecimal("52.11"));
        stranger.setLongitude(new BigDecimal("5.11"));
        api.submitUserRGP(stranger);
        AMapsActivity activity = launchMap();
        logIn(activity, "611000001", "pw");
        AMap map = map(activity);
        waitFor(() -> personMarker(map, bob) != null
                && marker(map, o -> o instanceof Positioning && "anon-app-id".equals(((Positioning) o).getUuid())) != null);

        map.getOnMarkerClickListener().onMarkerClick(
                marker(map, o -> o instanceof Positioning && "anon-app-id".equals(((Positioning) o).getUuid())));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_infoPanel_RelativeLayout).getVisibility());
        // An anonymous marker shows the anonymous label with "more" hidden, since there is no
        // account to add as a contact.
        assertEquals(string(R.string.anonymous), text(activity, R.id.home_infoPanel_userName_TxtView));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.home_infoPanel_more_TxtView).getVisibility());

        map.getOnMarkerClickListener().onMarkerClick(personMarker(map, bob));
        assertEquals("Bob Test", text(activity, R.id.home_infoPanel_userName_TxtView));
        LinearLayout socials = activity.findViewById(R.id.home_infoPanel_sns_layout);
        // Bob's single social account becomes one button, and tapping it opens a view intent built
        // from the network's page and his account name.
        assertEquals(1, socials.getChildCount());
        socials.getChildAt(0).performClick();
        Intent view = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.facebook.com/bob.test", view.getDataString());

        activity.findViewById(R.id.home_infoPanel_more_TxtView).performClick();
        Intent more = nextStarted(activity);
        // "More" opens the add-contact screen with Bob's uuid as the friend id and the action
        // "addTo".
        assertEquals(AddContactActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(bob.getUuid(), more.getStringExtra("com.braberex.contact.friendid"));
        assertEquals("addTo", more.getStringExtra("com.braberex.contact.action"));
        activity.findViewById(R.id.home_infoPanel_close_btn).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.home_infoPanel_RelativeLayout).getVisibility());
    }

    @Test
    public void openedForOneFriendOrGroupShowsOnlyThem() {
        User ann = person("611000001", "Ann", "Female");
        User bob = person("611000002", "Bob", "Man");
        User cat = person("611000003", "Cat", "Female");
        at(ann, 52.09, 5.09);
        at(bob, 52.10, 5.10);
        at(cat, 52.11, 5.11);
        // Ann owns the group and Cat is only a member, so the group map must include the owner as
        // well as the members.
        Groups group = new Groups();
        group.setGroupId("group-1");
        group.setGroupName("Hikers");
        group.setOwnerId(ann.getUuid());
        group.setUpdatedBy(ann.getUuid());
        assertTrue(api.saveGroup(group));
        Member member = new Member();
        member.setGroupId("group-1");
        member.setMemberId(cat.getUuid());
        member.setAddedBy(ann.getUuid());
        assertTrue(api.addGroupMember(member));

        AMap friendMap = map(launchMap(pointerIntent(bob.getUuid(), "Friend")));
        // The wait ends once no dialog is showing. It also passes at once if no dialog has been
        // shown yet.
        waitFor(() -> !progressShowing());
        // Opened for a friend, the map shows only that one person, centred on him at zoom 18.
        assertEquals(1, markers(friendMap, o -> o instanceof Positioning).size());
        assertNotNull(personMarker(friendMap, bob));
        assertEquals(52.10, friendMap.getCameraTarget().latitude, 1e-9);
        assertEquals(18, friendMap.getCameraZoom(), 0);

        AMap groupMap = map(launchMap(pointerIntent("group-1", "Group")));
        waitFor(() -> !progressShowing());
        // Opened for the group, Ann and Cat appear and Bob, who is outside the group, does not.
        assertEquals(2, markers(groupMap, o -> o instanceof Positioning).size());
        assertNotNull(personMarker(groupMap, ann));
        assertNotNull(personMarker(groupMap, cat));
        assertNull(personMarker(groupMap, bob));
    }

    // ---- menu ----

    @Test
    public void menuButtonsOpenTheirScreens() {
        AMapsActivity activity = launchMap();
        activity.findViewById(R.id.homeBtn).performClick();
        // Registration is the one menu entry tried before login, and it opens the profile screen.
        activity.findViewById(R.id.menu_registration_btn).performClick();
        assertEquals(ProfileActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        person("611000001", "Ann", "Female");
        logIn(activity, "611000001", "pw");
        int[] buttons = {R.id.menu_profile_btn, R.id.menu_setting_btn, R.id.menu_pointer_btn, R.id.menu_contact_btn,
                R.id.menu_viewblog_btn, R.id.bloggerBtn, R.id.chatBtn};
        Class<?>[] targets = {ProfileActivity.class, SettingsActivity.class, PointerActivity.class, ContactActivity.class,
                DynamicBlogsActivity.class, CreateBlogActivity.class, DefaultDialogsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // The menu is opened again before every button. Blogger and chat are map buttons, but
            // they run through the same loop.
            activity.findViewById(R.id.homeBtn).performClick();
            activity.findViewById(buttons[i]).performClick();
            Intent next = nextStarted(activity);
            assertEquals(targets[i].getName(), next.getComponent().getClassName());
            if (buttons[i] == R.id.bloggerBtn) {
                // Only the blogger intent must carry FLAG_ACTIVITY_CLEAR_TOP.
                assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            }
        }
    }

    @Test
    public void savedProfileReturnsToTheMapInsteadOfStackingANewOne() {
        person("611000001", "Ann", "Female");
        AMapsActivity activity = launchMap();
        logIn(activity, "611000001", "pw");
        activity.findViewById(R.id.homeBtn).performClick();
        activity.findViewById(R.id.menu_profile_btn).performClick();
        // The profile is built from the intent the menu actually started, so it sees the same
        // extras the app passes.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, nextStarted(activity)).setup().get();
        profile.findViewById(R.id.saveProfileBt).performClick();
        assertEquals(string(R.string.profile_updated), latestDialogMessage());
        clickOkOnLatestDialog();
        waitFor(profile::isFinishing);
        // The profile must finish without starting any AMapsActivity, so returning to the map
        // never stacks a second map.
        for (Intent started; (started = shadowOf(profile).getNextStartedActivity()) != null; ) {
            assertNotEquals(AMapsActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    // ---- helpers ----

    private static AMapsActivity launchMap(Intent intent) {
        // setup() takes the activity through create, start and resume, so the map, listeners and
        // initial requests are live on return.
        return Robolectric.buildActivity(AMapsActivity.class, intent).setup().get();
    }

    /**
     * These are the extras the screen checks to open for one uuid, with a type of Friend or Group.
     */
    private static Intent pointerIntent(String uuid, String type) {
        return new Intent(RuntimeEnvironment.getApplication(), AMapsActivity.class)
                .putExtra("com.braberex.uuid", uuid)
                .putExtra("com.braberex.action", "callFromPointer")
                .putExtra("com.braberex.type", type);
    }

    /**
     * Positions are asked for as a viewer with type All and searched for the matching uuid. It
     * returns null when there is no match.
     */
    private Positioning positionOnServer(String uuid) {
        Positioning viewer = new Positioning();
        viewer.setUuid("viewer");
        viewer.setType("All");
        for (Positioning p : api.getPositions(viewer)) {
            if (uuid.equals(p.getUuid())) {
                return p;
            }
        }
        return null;
    }

    private double latitudeOnServer(String uuid) {
        Positioning p = positionOnServer(uuid);
        // Returning 0 instead of throwing when no position exists lets the polling waits keep
        // retrying until the report arrives.
        return p == null ? 0 : p.getLatitude().doubleValue();
    }

    /** Counts a request made for this uuid, as the screen's periodic work makes them, and answers it. */
    static Object counted(AtomicInteger calls, JsonObject request, String uuid, Object answer) {
        // Requests for other ids still get the same answer but are not counted.
        if (uuid.equals(BackendServer.str(request, "uuid"))) {
            calls.incrementAndGet();
        }
        return answer;
    }

    /** Runs the main looper for this long. */
    static void idleFor(long millis) {
        // The deadline is fixed once, and waitFor keeps running until the wall clock passes it.
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private String bubbleOnServer(String uuid) {
        // It fetches every bubble with an empty query and returns the still-encoded message for
        // the uuid, or null when that user has none.
        for (BubbleMessage b : api.getAllBubbleMessages(new BubbleMessage())) {
            if (uuid.equals(b.getUserID())) {
                return b.getMessage();
            }
        }
        return null;
    }

    private static AMap map(Activity activity) {
        // The map is reached through the MapView with id map in the activity's layout.
        return ((MapView) activity.findViewById(R.id.map)).getMap();
    }

    private static List<Marker> markers(AMap map, Predicate<Object> which) {
        List<Marker> found = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            // Markers are matched only on their attached object. Null is passed to the predicate
            // too, and the focus test relies on that to count object-less markers.
            if (which.test(m.getObject())) {
                found.add(m);
            }
        }
        return found;
    }

    private static Marker marker(AMap map, Predicate<Object> which) {
        List<Marker> found = markers(map, which);
        // It returns the first match in the map's marker order, or null when none match.
        return found.isEmpty() ? null : found.get(0);
    }

    private static Marker personMarker(AMap map, User u) {
        // A person marker is one whose object is a Positioning with the user's uuid, so the same
        // user can only be found by this uuid.
        return marker(map, o -> o instanceof Positioning && u.getUuid().equals(((Positioning) o).getUuid()));
    }

    private static boolean progressShowing() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest alert dialog is checked, and it counts as showing only while isShowing
        // is true.
        return d != null && d.isShowing();
    }

    private static DatabaseAccess db() {
        // It returns the app-wide database instance for the test application, shared by the screen
        // and the tests.
        return DatabaseAccess.getInstance(RuntimeEnvironment.getApplication());
    }

    private static String b64(String text) {
        // It uses UTF-8 with the standard Base64 alphabet, the same form the tests expect for
        // stored and sent bubble text.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
