/*
 * Drives MapsActivity, the Google Maps home screen, under Robolectric against the test backend,
 * after seeding people, positions, blog photos and red packets through API. Each test launches the
 * screen and takes its GoogleMap from the map fragment. Markers are found by the object in each
 * marker's tag: a Positioning for a person, a BlogImage for a blog photo, a Redbag for a red
 * packet, and no tag for one marker. Taps go through the map's marker click listener, and the
 * intent the screen starts next is checked for its target class and extras. Background work is
 * awaited by polling a condition with waitFor.
 */
package com.braberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.braberex.api.handler.API;
import com.braberex.model.BlogImage;
import com.braberex.model.Positioning;
import com.braberex.model.Redbag;
import com.braberex.model.User;
import com.braberex.model.UserSocials;
import com.braberex.model.VTimage;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.braberex.server.BackendServer;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/** Issue 13: the Google Maps main screen, MapsActivity. */
public class GoogleMapScreenTest extends AppTestBase {

    /**
     * Seeding client; what it saves is what the launched screen later reads and draws.
     */
    private final API api = new API();

    // ---- start ----

    @Test
    public void explicitIntentWithExtrasShowsTheFriend() {
        User bob = person("612000002", "Bob", "Man");
        at(bob, 52.10, 5.10);
        redPacket(person("612000001", "Ann", "Female"), 52.20);
        // The three extras ask the screen to focus on one friend: action callFromPointer, the
        // friend's uuid and type Friend.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class)
                .putExtra("com.braberex.action", "callFromPointer")
                .putExtra("com.braberex.uuid", bob.getUuid())
                .putExtra("com.braberex.type", "Friend");
        GoogleMap map = map(launch(intent));
        assertNotNull(personMarker(map, bob));
        // In friend view the camera centres on that friend at zoom 18, and red packets are not
        // drawn even though one exists on the server.
        assertEquals(52.10, map.getCameraTarget().latitude, 1e-9);
        assertEquals(18, map.getCameraZoom(), 0);
        assertNull(marker(map, o -> o instanceof Redbag));
    }

    // ---- log in and out ----

    @Test
    public void loginWarnsOnEmptyFieldsAndWrongPassword() {
        person("612000001", "Ann", "Female");
        MapsActivity activity = launch();
        // A field that holds only a space still triggers the empty-field warning.
        logIn(activity, " ", "pw");
        assertEquals("Mobile number cannot be empty!", latestDialogMessage());
        logIn(activity, "612000001", " ");
        assertEquals("Password cannot be empty!", latestDialogMessage());
        logIn(activity, "612000001", "wrong");
        assertEquals(string(R.string.failedmessage), latestDialogMessage());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_panel_layout).getVisibility());
        // After all three failures the login panel stays open and the stored login flag, the
        // second slot of storedUser, is still "0".
        assertEquals("0", storedUser()[1]);
    }

    @Test
    public void loginWithMobileAndPassword() {
        User ann = person("612000001", "Ann", "Female");
        MapsActivity activity = launch();
        logIn(activity, "612000001", "pw");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.login_panel_layout).getVisibility());
        // The login is written to the local store in the background, so the test polls until the
        // stored uuid is Ann's and the flag is "1". Only then is the server record checked for
        // login true.
        waitFor(() -> ann.getUuid().equals(storedUser()[0]) && "1".equals(storedUser()[1]));
        assertTrue(server.users.get(ann.getUuid()).get("login").getAsBoolean());
        activity.findViewById(R.id.homeBtn).performClick();
        // Once logged in, the home button opens the logged-in menu instead of the one for guests.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_menu_relativeLayout).getVisibility());
    }

    @Test
    public void logoutWithoutConfirmGivesNewAnonymousUuid() {
        User ann = person("612000001", "Ann", "Female");
        MapsActivity activity = launch();
        logIn(activity, "612000001", "pw");
        // Waiting for the stored flag keeps the logout from racing the background login.
        waitFor(() -> "1".equals(storedUser()[1]));
        activity.findViewById(R.id.homeBtn).performClick();
        activity.findViewById(R.id.menu_logout_btn).performClick();
        String[] local = storedUser();
        // Logout puts a new uuid in the local store, resets the flag to "0", empties the third
        // stored field and marks Ann as logged out on the server.
        assertNotEquals(ann.getUuid(), local[0]);
        assertEquals("0", local[1]);
        assertEquals("", local[2]);
        assertFalse(server.users.get(ann.getUuid()).get("login").getAsBoolean());
        activity.findViewById(R.id.homeBtn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_menu_not_login_relativeLayout).getVisibility());
    }

    @Test
    public void closedScreenStopsReportingMyLocationAlsoAfterBackPresses() {
        placeDeviceAt(52.30, 4.90);
        DatabaseAccess db = DatabaseAccess.getInstance(RuntimeEnvironment.getApplication());
        User me = db.createUser(api.getUUID(), api.getNewAppUuid());
        // An interval of 1 makes location reports frequent enough to count within the short waits
        // below.
        me.setInterTime(1);
        db.updateUser(me);
        AtomicInteger reports = new AtomicInteger();
        // Counts only the reports whose uuid is this device's app id, so submissions by others do
        // not change the count. Returning true answers each report as accepted.
        server.route("submitUserRGP", q -> {
            if (me.getAppId().equals(BackendServer.str(q, "uuid"))) {
                reports.incrementAndGet();
            }
            return true;
        });
        ActivityController<MapsActivity> screen = Robolectric.buildActivity(MapsActivity.class).setup();
        // Back presses must not stop the screen from reporting: more than three reports still have
        // to arrive after them.
        for (int i = 0; i < 3; i++) {
            screen.get().onBackPressed();
        }
        waitFor(() -> reports.get() > 3);
        screen.pause().stop().destroy();
        // After destroy, two seconds let any report already under way arrive. The count taken then
        // must stay the same for three more seconds.
        long settled = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > settled);
        int atClose = reports.get();
        waitFor(() -> System.currentTimeMillis() > settled + 3000);
        assertEquals(atClose, reports.get());
    }

    // ---- what the map shows ----

    @Test
    public void mapReadyDrawsPeopleBlogPhotosAndRedPackets() throws Exception {
        User ann = person("612000001", "Ann", "Female");
        User bob = person("612000002", "Bob", "Man");
        at(ann, 52.11, 5.11);
        at(bob, 52.10, 5.10);
        blog(ann, "blog-1", 52.25);
        redPacket(ann, 52.20);
        GoogleMap map = map(launch());
        Marker man = personMarker(map, bob);
        // Bob, type Man, gets the man70 icon and his full name as title; Ann, type Female, gets
        // femal70.
        assertEquals("Bob Test", man.getTitle());
        assertEquals(52.10, man.getPosition().latitude, 1e-9);
        assertEquals(R.drawable.man70, man.getIcon().getResourceId());
        assertEquals(R.drawable.femal70, personMarker(map, ann).getIcon().getResourceId());
        Marker photo = marker(map, o -> o instanceof BlogImage);
        assertEquals(52.25, photo.getPosition().latitude, 1e-9);
        // The blog photo marker is built from the uploaded picture as a bitmap 100 pixels wide,
        // not from a drawable resource.
        assertEquals(100, photo.getIcon().getBitmap().getWidth());
        Marker packet = marker(map, o -> o instanceof Redbag);
        assertEquals(52.20, packet.getPosition().latitude, 1e-9);
        assertEquals(R.drawable.hongbao35, packet.getIcon().getResourceId());
    }

    @Test
    public void refreshDrawsNewPeopleAndPackets() {
        // People and packets are created after launch, so only the refresh button can bring them
        // onto the map.
        MapsActivity activity = launch();
        GoogleMap map = map(activity);
        User bob = person("612000002", "Bob", "Man");
        at(bob, 52.10, 5.10);
        redPacket(person("612000001", "Ann", "Female"), 52.20);
        activity.findViewById(R.id.refreshBtn).performClick();
        // Refresh shows a SpotsDialog while it loads; the test waits for both new markers and then
        // for the dialog to close.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof dmax.dialog.SpotsDialog);
        waitFor(() -> personMarker(map, bob) != null && marker(map, o -> o instanceof Redbag) != null);
        waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void relocateCentresOnTheRawFix() {
        moveDeviceTo(31.2304, 121.4737);
        MapsActivity activity = launch();
        GoogleMap map = map(activity);
        waitFor(() -> map.getCameraTarget() != null);
        // The device moves after the first camera placement, so the focus button must read the new
        // position.
        moveDeviceTo(31.2404, 121.4837);
        activity.findViewById(R.id.focusBtn).performClick();
        AlertDialog spinner = ShadowAlertDialog.getLatestAlertDialog();
        // Exact equality is used because the camera has to land on the reported coordinates
        // unchanged.
        waitFor(() -> map.getCameraTarget().latitude == 31.2404);
        assertEquals(121.4837, map.getCameraTarget().longitude, 1e-12);
        assertEquals(18, map.getCameraZoom(), 0);
        // After two device positions there is still exactly one marker without a tag.
        assertEquals(1, markers(map, o -> o == null).size());
        // The dialog taken right after the click must be closed by the time the camera has moved.
        assertFalse(spinner.isShowing());
    }

    @Test
    public void homeButtonLeavesFriendViewForTheWholeMap() throws Exception {
        User ann = person("612000001", "Ann", "Female");
        User bob = person("612000002", "Bob", "Man");
        at(bob, 52.10, 5.10);
        blog(ann, "blog-1", 52.25);
        redPacket(ann, 52.20);
        MapsActivity activity = launch(new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class)
                .putExtra("com.braberex.action", "callFromPointer")
                .putExtra("com.braberex.uuid", bob.getUuid())
                .putExtra("com.braberex.type", "Friend"));
        GoogleMap map = map(activity);
        // Friend view leaves blog photos off the map.
        assertNull(marker(map, o -> o instanceof BlogImage));
        User cat = person("612000003", "Cat", "Female");
        // Cat is placed after launch, so her marker can only come from the home button reloading
        // the whole map.
        at(cat, 52.12, 5.12);
        activity.findViewById(R.id.homeBtn).performClick();
        waitFor(() -> marker(map, o -> o instanceof BlogImage) != null && marker(map, o -> o instanceof Redbag) != null
                && personMarker(map, cat) != null);
        // Refresh now redraws the whole map, red packets included.
        redPacket(cat, 52.21);
        activity.findViewById(R.id.refreshBtn).performClick();
        // Two packets means the packet drawn earlier and Cat's new one are both on the map after
        // the refresh.
        waitFor(() -> markers(map, o -> o instanceof Redbag).size() == 2);
    }

    // ---- tapping markers ----

    @Test
    public void tappingPersonShowsPhotoSocialButtonsAndMore() throws Exception {
        User bob = person("612000002", "Bob", "Man");
        at(bob, 52.10, 5.10);
        // The picture is solid green, so a pixel from the info panel photo can show that this
        // upload is the one displayed.
        assertTrue(api.uploadPhoto(new ByteArrayInputStream(png(Color.GREEN)), api.getServerURL() + "/UploadUserImage/",
                bob.getUuid() + ";1"));
        UserSocials social = new UserSocials();
        social.setUuid(bob.getUuid());
        // Network id 2 turns out to be LinkedIn in the checks below: Facebook and Twitter stay
        // disabled, while LinkedIn is enabled and opens linkedin.com/in/ followed by the account.
        social.setSnId(2);
        social.setAccount("bob.test");
        assertTrue(api.addNewSocialNetwork(social));
        Positioning stranger = new Positioning();
        // An anonymous position has no account; tapping it shows the anonymous label and leaves
        // "more" disabled.
        stranger.setUuid("anon-app-id");
        stranger.setType("Anonymous");
        stranger.setLatitude(new BigDecimal("52.11"));
        stranger.setLongitude(new BigDecimal("5.11"));
        assertTrue(api.submitUserRGP(stranger));
        MapsActivity activity = launch();
        GoogleMap map = map(activity);
        TextView name = activity.findViewById(R.id.home_infoPanel_userName_TxtView);
        View more = activity.findViewById(R.id.home_infoPanel_more_TxtView);

        map.getOnMarkerClickListener().onMarkerClick(marker(map, o -> o instanceof Positioning
                && "anon-app-id".equals(((Positioning) o).getUuid())));
        assertEquals(string(R.string.anonymous), name.getText().toString());
        assertFalse(more.isEnabled());

        map.getOnMarkerClickListener().onMarkerClick(personMarker(map, bob));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_infoPanel_RelativeLayout).getVisibility());
        assertEquals("Bob Test", name.getText().toString());
        ImageView photo = activity.findViewById(R.id.home_infoPanel_userImge_ImageView);
        // The photo loads in the background; a green pixel at (1, 1) proves the uploaded image is
        // shown and not a placeholder.
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(1, 1) == Color.GREEN);
        assertFalse(activity.findViewById(R.id.home_infoPanel_facebook_ImageView).isEnabled());
        assertFalse(activity.findViewById(R.id.home_infoPanel_twitter_ImageView).isEnabled());
        View linkedIn = activity.findViewById(R.id.home_infoPanel_linkedin_ImageView);
        assertTrue(linkedIn.isEnabled());
        linkedIn.performClick();
        Intent view = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.linkedin.com/in/bob.test", view.getDataString());
        // For a registered person, "more" is enabled and opens AddContactActivity with the
        // friend's uuid and action addTo.
        assertTrue(more.isEnabled());
        more.performClick();
        Intent contact = nextStarted(activity);
        assertEquals(AddContactActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals(bob.getUuid(), contact.getStringExtra("com.braberex.contact.friendid"));
        assertEquals("addTo", contact.getStringExtra("com.braberex.contact.action"));
    }

    @Test
    public void tappingCoronaedPersonShowsNoPanel() {
        User bob = person("612000002", "Bob", "Man");
        // The coronaed flag is set on Bob's server record before he is placed on the map.
        server.users.get(bob.getUuid()).addProperty("coronaed", true);
        at(bob, 52.10, 5.10);
        MapsActivity activity = launch();
        GoogleMap map = map(activity);
        Marker m = personMarker(map, bob);
        assertNull(m.getTitle());
        map.getOnMarkerClickListener().onMarkerClick(m);
        // A coronaed person's marker has no title, and tapping it keeps the info panel hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.home_infoPanel_RelativeLayout).getVisibility());
    }

    @Test
    public void tappingBlogPhotoOpensTheBigImage() throws Exception {
        blog(person("612000001", "Ann", "Female"), "blog-1", 52.25);
        MapsActivity activity = launch();
        GoogleMap map = map(activity);
        map.getOnMarkerClickListener().onMarkerClick(marker(map, o -> o instanceof BlogImage));
        Intent next = nextStarted(activity);
        assertEquals(ShowBigImageFromMapActivity.class.getName(), next.getComponent().getClassName());
        // The big image screen gets only the blog id and loads the picture itself.
        assertEquals("blog-1", next.getStringExtra("com.braberex.blogID"));
        ImageView big = Robolectric.buildActivity(ShowBigImageFromMapActivity.class, next).setup().get()
                .findViewById(R.id.mapBigImage_ZoomageView);
        // Blue is the colour the blog helper uploads, so a blue pixel at (1, 1) shows that this
        // blog's picture reached the zoom view.
        waitForPicasso(() -> big.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) big.getDrawable()).getBitmap().getPixel(1, 1) == Color.BLUE);
    }

    @Test
    public void tappingRedPacketOpensIt() {
        Redbag bag = redPacket(person("612000001", "Ann", "Female"), 52.20);
        MapsActivity activity = launch();
        GoogleMap map = map(activity);
        map.getOnMarkerClickListener().onMarkerClick(marker(map, o -> o instanceof Redbag));
        Intent next = nextStarted(activity);
        assertEquals(ShowHongbaoActivity.class.getName(), next.getComponent().getClassName());
        // The red packet screen is opened with the id of the packet that was sent.
        assertEquals(bag.getRedbagID(), next.getStringExtra("com.braberex.hongbaoid"));
    }

    // ---- menu ----

    @Test
    public void menuButtonsOpenTheirScreens() {
        MapsActivity activity = launch();
        activity.findViewById(R.id.bloggerBtn).performClick();
        // Without login the blogger button only shows a warning.
        assertEquals(string(R.string.not_login_add_contact), latestDialogMessage());
        activity.findViewById(R.id.homeBtn).performClick();
        activity.findViewById(R.id.menu_registration_btn).performClick();
        // The guest menu's registration button opens ProfileActivity.
        assertEquals(ProfileActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        person("612000001", "Ann", "Female");
        logIn(activity, "612000001", "pw");
        int[] buttons = {R.id.menu_profile_btn, R.id.menu_setting_btn, R.id.menu_pointer_btn, R.id.menu_contact_btn,
                R.id.menu_viewblog_btn, R.id.bloggerBtn};
        Class<?>[] targets = {ProfileActivity.class, SettingsActivity.class, PointerActivity.class, ContactActivity.class,
                DynamicBlogsActivity.class, CreateBlogActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // The home menu is opened again before each item, because each click starts another
            // screen.
            activity.findViewById(R.id.homeBtn).performClick();
            activity.findViewById(buttons[i]).performClick();
            Intent next = nextStarted(activity);
            assertEquals(targets[i].getName(), next.getComponent().getClassName());
            // Of the six buttons, only the blogger button is expected to set
            // FLAG_ACTIVITY_CLEAR_TOP.
            assertEquals(buttons[i] == R.id.bloggerBtn, (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
    }

    // ---- helpers ----

    private static MapsActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class));
    }

    private static MapsActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume.
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        // The map asked for location permissions on start.
        forgetStartedActivities();
        return activity;
    }

    /** The map the screen's fragment hands out; onMapReady has run once setup() idled the looper. */
    private static GoogleMap map(MapsActivity activity) {
        // A one-slot array lets the callback hand the map back, and waitFor covers a callback that
        // comes late.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /**
     * Uploads a blue PNG keyed by owner uuid, blog id and image name joined with semicolons, then
     * saves the blog at the given latitude and longitude 5.25.
     */
    private void blog(User owner, String blogID, double lat) throws Exception {
        VTimage blog = new VTimage();
        blog.setBlogID(blogID);
        blog.setUuid(owner.getUuid());
        blog.setContent("Tulips");
        blog.setLatitude(BigDecimal.valueOf(lat));
        blog.setLongitude(BigDecimal.valueOf(5.25));
        assertTrue(api.uploadPhoto(new ByteArrayInputStream(png(Color.BLUE)), api.getServerURL() + "/uploadBlogImage/",
                owner.getUuid() + ";" + blogID + ";img-" + blogID + ";1"));
        assertTrue(api.saveBlog(blog));
    }

    /**
     * Gives the sender a wallet of 50.00, asks the API for a prefilled packet, sets 10.00 split
     * three ways at the given latitude and longitude 5.20, and sends it. The first result must
     * carry message id 105. The packet is returned so callers can compare its id.
     */
    private Redbag redPacket(User sender, double lat) {
        JsonObject wallet = new JsonObject();
        wallet.addProperty("uuid", sender.getUuid());
        wallet.addProperty("balance", new BigDecimal("50.00"));
        server.money.wallets.put(sender.getUuid(), wallet);
        Redbag bag = api.getPreRedbag(sender.getUuid());
        bag.setAmount(new BigDecimal("10.00"));
        bag.setQuantity(3);
        bag.setMessage("For you");
        bag.setLatitude(BigDecimal.valueOf(lat));
        bag.setLongitude(new BigDecimal("5.20"));
        assertEquals(105, api.sendRedbag(bag).get(0).getMessageId());
        return bag;
    }

    /**
     * Keeps the markers whose tag passes the test, in the map's order; a test for o == null picks
     * the untagged markers.
     */
    private static List<Marker> markers(GoogleMap map, Predicate<Object> which) {
        List<Marker> found = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            if (which.test(m.getTag())) {
                found.add(m);
            }
        }
        return found;
    }

    private static Marker marker(GoogleMap map, Predicate<Object> which) {
        List<Marker> found = markers(map, which);
        // Returns null when nothing matches, so callers can assert that a kind of marker is
        // absent.
        return found.isEmpty() ? null : found.get(0);
    }

    private static Marker personMarker(GoogleMap map, User u) {
        // Matches a person by the uuid in the Positioning tag; the tags of other people, blogs and
        // packets are skipped.
        return marker(map, o -> o instanceof Positioning && u.getUuid().equals(((Positioning) o).getUuid()));
    }
}
