/*
 * Drives the contact screens end to end under Robolectric. Each test seeds users and relations
 * directly through API, then walks the screens by clicking views and opening the intents each
 * activity starts, and finally checks both the views and the state read back through API. The
 * helpers at the bottom build the intents that the real screens would create, so a test can open a
 * deep screen without repeating the navigation, and they seed friendships, photos, social
 * accounts, positions and groups. Screens opened by the helpers depend on the login set earlier in
 * the same test by startLoggedIn.
 */
package com.braberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.braberex.api.handler.API;
import com.braberex.model.Friends;
import com.braberex.model.Groups;
import com.braberex.model.Member;
import com.braberex.model.Positioning;
import com.braberex.model.User;
import com.braberex.model.UserSocials;
import com.braberex.server.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.time.Duration;

/** Issue 6: contacts, contact requests, a contact's page and the pointer list, from the main menu. */
public class ContactsTest extends AppTestBase {
    /**
     * Client the tests use to seed and read back the same backend data that the screens show.
     */
    private final API api = new API();

    @Test
    public void contactListShowsContactsAndNewRequestCount() throws Exception {
        // addContact(requester, target) only sends a request, so Carol adds one new request for me
        // but is not a contact; only Bob, whom befriend accepts, appears in the list.
        User me = startLoggedIn("600000001");
        User bob = register(api, "600000002", "Bob");
        User carol = register(api, "600000003", "Carol");
        befriend(me, bob);
        photo(bob);
        api.addContact(carol.getUuid(), me.getUuid());

        ContactActivity contacts = open(fromMenu(R.id.menu_contact_btn), ContactActivity.class);
        ListView list = contacts.findViewById(R.id.contact_group_listView);
        // Without populateItems the ListView has no laid-out children, so getChildAt would return
        // null.
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("Bob Test", ((TextView) row.findViewById(R.id.contact_name_TxtView)).getText().toString());
        // The photo loads asynchronously, so the row's image is polled until the decoded bitmap
        // arrives.
        waitForPhoto(row.findViewById(R.id.contact_userImage_ImageView));
        TextView badge = contacts.findViewById(R.id.contact_newNumber_TxtView);
        // The badge counts Carol's unanswered request: one request, so the text is "1".
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void searchFindsUserOrShowsNoResult() {
        User me = startLoggedIn("600000001");
        User bob = register(api, "600000002", "Bob");
        ContactActivity contacts = open(fromMenu(R.id.menu_contact_btn), ContactActivity.class);
        contacts.findViewById(R.id.contact_newrequest_btn).performClick();
        CreateNewActivity requests = open(nextStarted(contacts), CreateNewActivity.class);
        requests.findViewById(R.id.createNew_find_btn).performClick();
        SearchActivity search = open(nextStarted(requests), SearchActivity.class);

        EditText input = search.findViewById(R.id.search_input_EditTxt);
        Button go = search.findViewById(R.id.search_search_btn);
        // A number with no registered user, expected to produce the no-result message and hide the
        // search button.
        input.setText("699999999");
        assertEquals(View.VISIBLE, go.getVisibility());
        // The search button takes the typed key as its own label.
        assertEquals("699999999", go.getText().toString());
        go.performClick();
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_noResultMsg_TxtView).getVisibility());
        assertEquals(View.INVISIBLE, go.getVisibility());

        input.setText("600000002");
        go.performClick();
        Intent profile = nextStarted(search);
        // A match opens the profile screen in "addTo" mode for the found user's uuid rather than
        // showing a result list.
        assertEquals(AddContactActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob.getUuid(), profile.getStringExtra("com.braberex.contact.friendid"));
        assertEquals("addTo", profile.getStringExtra("com.braberex.contact.action"));
    }

    @Test
    public void profileShowsNamePhotoAndSocials() throws Exception {
        startLoggedIn("600000001");
        User bob = register(api, "600000002", "Bob");
        photo(bob);
        addSocial(bob, 2, "bob-test");

        AddContactActivity profile = open(searchIntent("600000002"), AddContactActivity.class);
        assertEquals("Bob Test", ((TextView) profile.findViewById(R.id.addContact_userName)).getText().toString());
        ImageView photo = profile.findViewById(R.id.addContact_userImage);
        waitForPhoto(photo);
        LinearLayout socials = profile.findViewById(R.id.addContact_snsLinearLayout);
        // One social account gives exactly one child view in the socials row.
        assertEquals(1, socials.getChildCount());
        socials.getChildAt(0).performClick();
        Intent web = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.linkedin.com/in/bob-test", web.getDataString());

        // Tapping the small photo shows the enlarged layout, whose image view loads the photo
        // separately and is waited for in its own right.
        photo.performClick();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.addContacts_bigImage_layout).getVisibility());
        ImageView big = profile.findViewById(R.id.addContacts_userBigImageView);
        waitForPhoto(big);
    }

    @Test
    public void profileThatFailsToLoadSaysSoAndStillOpensPosts() {
        startLoggedIn("600000001");
        User bob = register(api, "600000002", "Bob");
        Intent intent = searchIntent("600000002");
        // The failing route is set only after the intent is built, so the search runs against the
        // normal backend and only the profile screen's getFriendInfo call fails.
        server.route("getFriendInfo", q -> {
            throw new IllegalStateException("down");
        });
        AddContactActivity profile = open(intent, AddContactActivity.class);
        assertEquals(string(R.string.failedmessage), latestDialogMessage());
        // Even after the load fails, the posts button still opens BlogActivity for the uuid that
        // came in with the intent.
        profile.findViewById(R.id.addContact_viewBlog_btn).performClick();
        Intent blog = nextStarted(profile);
        assertEquals(BlogActivity.class.getName(), blog.getComponent().getClassName());
        assertEquals(bob.getUuid(), blog.getStringExtra("com.braberex.blog.bloggerid"));
    }

    @Test
    public void sendContactRequestThenPending() {
        User me = startLoggedIn("600000001");
        User bob = register(api, "600000002", "Bob");
        AddContactActivity profile = open(searchIntent("600000002"), AddContactActivity.class);
        Button action = profile.findViewById(R.id.addContact_action_btn);
        assertEquals(profile.getString(R.string.add_to_contact), action.getText().toString());
        action.performClick();
        AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(profile.getString(R.string.add_request_sent), shadowOf(sent).getMessage().toString());
        // The request reaches the server at once; Bob's new-request count goes from 0 to 1 before
        // the dialog is closed.
        assertEquals(1, api.getNumberOfNew(bob.getUuid()));

        // Confirming the dialog finishes this profile and starts a fresh one, which then reads the
        // pending state back from the server.
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(profile::isFinishing);
        AddContactActivity reloaded = open(nextStarted(profile), AddContactActivity.class);
        Button pending = reloaded.findViewById(R.id.addContact_action_btn);
        assertEquals(reloaded.getString(R.string.confirmation_pending), pending.getText().toString());
        // A pending request shows as a disabled button, so a second request cannot be sent.
        assertFalse(pending.isEnabled());
    }

    @Test
    public void acceptOneRequestRejectAnother() {
        User me = startLoggedIn("600000001");
        User bob = register(api, "600000002", "Bob");
        User carol = register(api, "600000003", "Carol");
        // Requests are listed in the order they were sent, so row 0 is Bob and row 1 is Carol.
        api.addContact(bob.getUuid(), me.getUuid());
        api.addContact(carol.getUuid(), me.getUuid());

        ContactActivity contacts = open(fromMenu(R.id.menu_contact_btn), ContactActivity.class);
        contacts.findViewById(R.id.contact_newrequest_btn).performClick();
        CreateNewActivity requests = open(nextStarted(contacts), CreateNewActivity.class);
        ListView list = requests.findViewById(R.id.createNew_listView);
        shadowOf(list).populateItems();
        assertEquals(2, list.getCount());
        Button accept = list.getChildAt(0).findViewById(R.id.createNew_accept_btn);
        assertEquals("Bob Test", ((TextView) list.getChildAt(0).findViewById(R.id.createNew_name_TxtView)).getText().toString());
        accept.performClick();
        // Each answer button disables itself after one click, so the same request cannot be
        // answered twice.
        assertFalse(accept.isEnabled());
        Button reject = list.getChildAt(1).findViewById(R.id.createNew_reject_btn);
        reject.performClick();
        assertFalse(reject.isEnabled());

        // A fresh ContactActivity rereads the server, so the list and the badge reflect both
        // answers.
        ContactActivity mine = Robolectric.buildActivity(ContactActivity.class).setup().get();
        ListView myList = mine.findViewById(R.id.contact_group_listView);
        assertEquals(1, myList.getCount());
        assertEquals(bob.getUuid(), ((Friends) myList.getItemAtPosition(0)).getFriendId());
        // Once neither request is pending, the badge is hidden rather than showing 0.
        assertEquals(View.INVISIBLE, mine.findViewById(R.id.contact_newNumber_TxtView).getVisibility());
        // Accepting is mutual: Bob's own contact list now holds me.
        assertEquals(me.getUuid(), api.getContactList(bob.getUuid()).get(0).getFriendId());
        assertTrue(api.getContactList(carol.getUuid()).isEmpty());
        // A rejected request leaves no contact, and the stored relation keeps accepted at 0.
        assertEquals(0, api.getFriendInfo(carol.getUuid(), me.getUuid()).getAccepted());
    }

    @Test
    public void contactPageShowsNamePhotoSocialsAndSwitches() throws Exception {
        User me = startLoggedIn("600000001");
        User bob = register(api, "600000002", "Bob");
        befriend(me, bob);
        photo(bob);
        addSocial(bob, 1, "bob.fb");
        // Following Bob is stored as my setting, so only the following switch starts checked.
        api.setFollowing(me.getUuid(), bob.getUuid(), true);

        ContactSettingActivity page = open(contactRow(), ContactSettingActivity.class);
        assertEquals("Bob Test", ((TextView) page.findViewById(R.id.contactSetting_userName)).getText().toString());
        waitForPhoto(page.findViewById(R.id.contactSetting_userImage));
        LinearLayout socials = page.findViewById(R.id.contact_setting_snsLinearLayout);
        assertEquals(1, socials.getChildCount());
        socials.getChildAt(0).performClick();
        assertEquals("https://www.facebook.com/bob.fb", shadowOf(page).getNextStartedActivity().getDataString());
        assertTrue(((Switch) page.findViewById(R.id.ontactSetting_following_switch)).isChecked());
        assertFalse(((Switch) page.findViewById(R.id.ontactSetting_followedBy_switch)).isChecked());
        assertFalse(((Switch) page.findViewById(R.id.ontactSetting_blocking_switch)).isChecked());
    }

    @Test
    public void showContactOnMapOnlyWhenFollowed() {
        User me = startLoggedIn("600000001");
        User bob = register(api, "600000002", "Bob");
        befriend(me, bob);
        report(bob, "52.0", "5.0");

        ContactSettingActivity page = open(contactRow(), ContactSettingActivity.class);
        // Without Bob's permission the show-on-map button and the blocking switch both stay
        // disabled.
        assertFalse(page.findViewById(R.id.contactSetting_viewPointer_btn).isEnabled());
        assertFalse(page.findViewById(R.id.ontactSetting_blocking_switch).isEnabled());
        api.setFollowedBy(bob.getUuid(), me.getUuid(), true);
        // The page is reopened because it reads Bob's permission only when it is built.
        page = open(contactRow(), ContactSettingActivity.class);
        Button show = page.findViewById(R.id.contactSetting_viewPointer_btn);
        assertTrue(show.isEnabled());
        show.performClick();
        Intent map = nextStarted(page);
        assertEquals(AMapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("callFromPointer", map.getStringExtra("com.braberex.action"));
        assertEquals("Friend", map.getStringExtra("com.braberex.type"));
        assertEquals(bob.getUuid(), map.getStringExtra("com.braberex.uuid"));
        // Showing Bob on the map also puts him on my pointer list on the server.
        assertEquals(bob.getUuid(), api.getPointerList(me.getUuid()).get(0).getFriendId());
        // The marker comes from the position that report stored for Bob.
        assertMarker(open(map, AMapsActivity.class), "Bob Test");
    }

    @Test
    public void deleteContact() {
        User me = startLoggedIn("600000001");
        User bob = register(api, "600000002", "Bob");
        befriend(me, bob);
        ContactSettingActivity page = open(contactRow(), ContactSettingActivity.class);
        page.findViewById(R.id.contactSetting_deleteContact_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(R.string.deleteconfirmation), shadowOf(confirm).getMessage().toString());
        // Confirming finishes the page after deleting the relation on the server.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(page::isFinishing);
        assertTrue(api.getContactList(me.getUuid()).isEmpty());
        // Deleting removes the contact from both users' lists, not only from mine.
        assertTrue(api.getContactList(bob.getUuid()).isEmpty());
    }

    @Test
    public void switchesKeepServerStateWhenPageReopens() {
        User me = startLoggedIn("600000001");
        User bob = register(api, "600000002", "Bob");
        befriend(me, bob);
        // Bob's permission enables the switches; the switches themselves show my stored record for
        // Bob, which starts with all three flags false.
        api.setFollowedBy(bob.getUuid(), me.getUuid(), true);

        ContactSettingActivity page = open(contactRow(), ContactSettingActivity.class);
        int[] ids = {R.id.ontactSetting_followedBy_switch, R.id.ontactSetting_following_switch,
                R.id.ontactSetting_blocking_switch};
        for (int id : ids) {
            Switch s = page.findViewById(id);
            assertTrue(s.isEnabled());
            assertFalse(s.isChecked());
            // Each click is saved immediately, with no separate save step, as the server read
            // below shows.
            s.performClick();
        }
        Friends stored = api.getFriendInfo(me.getUuid(), bob.getUuid());
        assertTrue(stored.isFollowedBy() && stored.isFollowing() && stored.isBlocked());

        // A reopened page takes its switch states from the server, so all three come back checked.
        ContactSettingActivity again = open(contactRow(), ContactSettingActivity.class);
        for (int id : ids) {
            assertTrue(((Switch) again.findViewById(id)).isChecked());
        }
        ((Switch) again.findViewById(R.id.ontactSetting_following_switch)).performClick();
        // Clicking a checked switch clears the flag on the server as well.
        assertFalse(api.getFriendInfo(me.getUuid(), bob.getUuid()).isFollowing());
    }

    @Test
    public void pointerListShowsOnlineFriendAndGroup() {
        User me = startLoggedIn("600000001");
        User bob = register(api, "600000002", "Bob");
        pointersToBobAndTeam(me, bob);

        PointerActivity pointers = open(fromMenu(R.id.menu_pointer_btn), PointerActivity.class);
        ListView list = pointerRows(pointers);
        // One row for Bob as a pointer and one for the group Team, friends listed before groups.
        assertEquals(2, list.getCount());
        // The rows on screen change nothing in the list's data, so they are not drawn again and again.
        int[] changes = {0};
        // The observer is registered after populateItems, so only notifications sent from now on
        // are counted.
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Runs the paused main looper through one second of scheduled work, so any periodic
        // refresh would fire here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, changes[0]);
        View friendRow = list.getChildAt(0);
        assertEquals("Bob Test", ((TextView) friendRow.findViewById(R.id.pointer_name_TxtView)).getText().toString());
        // report sends an empty timestamp, so only the date's yyyy-MM-dd HH:mm:ss shape is
        // checked, not its value.
        assertTrue(((TextView) friendRow.findViewById(R.id.pointer_date_TxtView)).getText().toString()
                .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        ImageView sign = friendRow.findViewById(R.id.pointer_sign_ImageView);
        // The sign icon is identified by the drawable resource that it was created from.
        assertEquals(R.drawable.logo_blue35, shadowOf(sign.getDrawable()).getCreatedFromResId());
        View groupRow = list.getChildAt(1);
        // A group row's name text ends with a space after the group name.
        assertEquals("Team ", ((TextView) groupRow.findViewById(R.id.pointer_name_TxtView)).getText().toString());
        // The date field of a group row holds the group label instead of a time.
        assertEquals(pointers.getString(R.string.group),
                ((TextView) groupRow.findViewById(R.id.pointer_date_TxtView)).getText().toString());
    }

    @Test
    public void pointerRowsShowOnMapAndInformationOpensContactPage() {
        User me = startLoggedIn("600000001");
        User bob = register(api, "600000002", "Bob");
        pointersToBobAndTeam(me, bob);

        PointerActivity pointers = open(fromMenu(R.id.menu_pointer_btn), PointerActivity.class);
        ListView list = pointerRows(pointers);
        String[] names = {"Bob Test", "Team "};
        // The information button on each row, friend or group, opens the contact page headed by
        // that row's name.
        for (int row = 0; row < 2; row++) {
            list.getChildAt(row).findViewById(R.id.pointer_information_btn).performClick();
            ContactSettingActivity page = open(shadowOf(pointers).getNextStartedActivity(), ContactSettingActivity.class);
            assertEquals(names[row], ((TextView) page.findViewById(R.id.contactSetting_userName)).getText().toString());
        }

        // A row tap finishes the pointer list and opens the map for that pointer.
        shadowOf(list).performItemClick(0);
        Intent map = nextStarted(pointers);
        assertTrue(pointers.isFinishing());
        assertEquals("callFromPointer", map.getStringExtra("com.braberex.action"));
        assertEquals("Friend", map.getStringExtra("com.braberex.type"));
        assertMarker(open(map, AMapsActivity.class), "Bob Test");

        // The list is opened again because the first one is already finishing.
        PointerActivity again = open(fromMenu(R.id.menu_pointer_btn), PointerActivity.class);
        shadowOf(pointerRows(again)).performItemClick(1);
        Intent groupMap = nextStarted(again);
        assertEquals("Group", groupMap.getStringExtra("com.braberex.type"));
        // A group row passes the group id and the type "Group"; the map then shows the group's
        // member Bob.
        assertEquals("g1", groupMap.getStringExtra("com.braberex.uuid"));
        assertMarker(open(groupMap, AMapsActivity.class), "Bob Test");
    }

    @Test
    public void loggedOutCannotAddContact() {
        // Only the map is set up, and startLoggedIn is not called, so no user is logged in.
        Robolectric.buildActivity(AMapsActivity.class).setup();
        User bob = register(api, "600000002", "Bob");
        // The intent is built by hand with the same extras that the search screen adds.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddContactActivity.class)
                .putExtra("com.braberex.contact.friendid", bob.getUuid())
                .putExtra("com.braberex.contact.action", "addTo");
        AddContactActivity profile = open(intent, AddContactActivity.class);
        profile.findViewById(R.id.addContact_action_btn).performClick();
        assertEquals(profile.getString(R.string.not_login_add_contact),
                latestDialogMessage());
        // The refused request never reaches the server.
        assertEquals(0, api.getNumberOfNew(bob.getUuid()));
    }

    @Test
    public void myOwnPageHasNoDeleteOrSwitches() {
        User me = startLoggedIn("600000001");
        // My own uuid arrives through the extra that the blog adapter uses.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactSettingActivity.class)
                .putExtra("com.braberex.dynamicblog.adapter.bloggerID", me.getUuid());
        ContactSettingActivity page = open(intent, ContactSettingActivity.class);
        assertEquals("Me Test", ((TextView) page.findViewById(R.id.contactSetting_userName)).getText().toString());
        for (int id : new int[] {R.id.contactSetting_deleteContact_btn, R.id.ontactSetting_followedBy_switch,
                R.id.ontactSetting_following_switch, R.id.ontactSetting_blocking_switch}) {
            // On my own page, delete and all three switches are disabled.
            assertFalse(page.findViewById(id).isEnabled());
        }
    }

    // ---- helpers ----

    /** Opens the logged-in main menu and taps one of its buttons; returns the intent the menu starts. */
    private static Intent fromMenu(int button) {
        // The menu button and its layout live on the map screen that launchMap opens.
        AMapsActivity map = launchMap();
        map.findViewById(R.id.homeBtn).performClick();
        // The menu must be open before one of its buttons can be tapped.
        assertEquals(View.VISIBLE, map.findViewById(R.id.home_menu_relativeLayout).getVisibility());
        map.findViewById(button).performClick();
        return nextStarted(map);
    }

    /** The profile intent that SearchActivity builds for the given key. */
    private static Intent searchIntent(String key) {
        // Only the intent is returned and nothing is opened, so a caller can change the backend
        // before the profile screen loads.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.search_input_EditTxt)).setText(key);
        search.findViewById(R.id.search_search_btn).performClick();
        return nextStarted(search);
    }

    /** The intent that ContactActivity builds for a tap on its first row. */
    private static Intent contactRow() {
        // A new ContactActivity on each call, so the row reflects the current server state; in
        // these tests row 0 is Bob, the only contact.
        ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class).setup().get();
        ListView list = contacts.findViewById(R.id.contact_group_listView);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        return nextStarted(contacts);
    }

    /**
     * Returns the pointer list with its rows populated so that getChildAt and performItemClick
     * reach real rows.
     */
    private static ListView pointerRows(PointerActivity pointers) {
        ListView list = pointers.findViewById(R.id.pointerList_pointer_listView);
        shadowOf(list).populateItems();
        return list;
    }

    /** Bob lets me follow him, I put him on my pointer list, his phone reports a position; my group Team has him. */
    private void pointersToBobAndTeam(User me, User bob) {
        befriend(me, bob);
        api.setFollowedBy(bob.getUuid(), me.getUuid(), true);
        api.addPointer(me.getUuid(), bob.getUuid());
        report(bob, "52.0", "5.0");
        // The fixed id g1 is what the pointer tests expect in the map intent.
        Groups g = new Groups();
        g.setGroupId("g1");
        g.setOwnerId(me.getUuid());
        g.setUpdatedBy(me.getUuid());
        g.setGroupName("Team");
        api.saveGroup(g);
        Member m = new Member();
        m.setGroupId("g1");
        m.setMemberId(bob.getUuid());
        m.setAddedBy(me.getUuid());
        // Making Bob a member is what puts his marker on the group's map.
        api.addGroupMember(m);
    }

    private void photo(User u) throws Exception {
        // Uploads a generated 80 by 80 PNG through the same upload endpoint that the app posts to,
        // keyed by the user's uuid.
        api.uploadPhoto(new ByteArrayInputStream(BackendServer.png(80, 80, 0xFF0000)),
                server.url() + "/UploadUserImage/", u.getUuid() + ";1");
    }

    private static void waitForPhoto(ImageView view) {
        // The image view holds some other drawable until the download is decoded into a
        // BitmapDrawable.
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
    }

    private void befriend(User a, User b) {
        // a sends the request and b accepts it, which leaves each user on the other's contact
        // list.
        api.addContact(a.getUuid(), b.getUuid());
        api.acceptNewFriend(b.getUuid(), a.getUuid(), 1);
    }

    private void addSocial(User u, int snId, String account) {
        UserSocials s = new UserSocials();
        s.setUuid(u.getUuid());
        s.setSnId(snId);
        s.setAccount(account);
        // The server must accept the account, or the social-link tests would fail for an unrelated
        // reason.
        assertTrue(api.addNewSocialNetwork(s));
    }

    /** The user's phone reports a position, as the map does. */
    private void report(User u, String lat, String lng) {
        Positioning p = new Positioning();
        p.setUuid(u.getUuid());
        // Sent online as a registered user; the date shown in the pointer row does not come from
        // the empty timestamp passed here.
        p.setType("Registered");
        p.setLatitude(new BigDecimal(lat));
        p.setLongitude(new BigDecimal(lng));
        p.setOnline(1);
        p.setTimestamp("");
        assertTrue(api.submitUserRGP(p));
    }

    private static void assertMarker(AMapsActivity map, String title) {
        MapView view = map.findViewById(R.id.map);
        // Markers are added after the map loads its data, so the marker list is polled until a
        // marker with the wanted title appears.
        waitFor(() -> {
            for (Marker m : view.getMap().getMarkers()) {
                if (title.equals(m.getTitle())) {
                    return true;
                }
            }
            return false;
        });
    }
}
