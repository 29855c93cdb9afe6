/*
 * Tests groups from start to end under Robolectric: listing them from the contacts screen,
 * creating and renaming in EditGroupActivity, adding and removing members through contact
 * checkboxes, leaving, deleting, and showing a group in the pointer list and on the AMap screen.
 * Each test seeds users, friendships, groups and members through API, opens a screen and clicks.
 * It then checks both the intent started next and what the backend returns through API. Screens
 * are chained by passing the intent one activity started to start with the target class.
 */
package com.braberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.braberex.api.handler.API;
import com.braberex.model.Groups;
import com.braberex.model.Member;
import com.braberex.model.Positioning;
import com.braberex.model.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** Issue 7: groups, from the contacts screen's group button. */
public class GroupsTest extends AppTestBase {
    /**
     * Seeding and checking client; the tests compare what a screen did with what it reads back
     * from the server.
     */
    private final API api = new API();
    /**
     * The device user, logged in; bob and carol are only registered. All three are set up again
     * before each test.
     */
    private User me;
    private User bob;
    private User carol;

    /** Three users; Bob and Carol are my contacts, and Bob and Carol are contacts of each other. */
    @Before
    public void threeUsers() {
        me = startLoggedIn("700000001");
        bob = register(api, "700000002", "Bob");
        carol = register(api, "700000003", "Carol");
        befriend(me, bob);
        befriend(me, carol);
        befriend(bob, carol);
        // The map asked for location permissions on start.
        forgetStartedActivities();
    }

    @Test
    public void contactsGroupButtonListsMyGroups() {
        // g1 is mine, g2 is Bob's with me as a member, and g3 is Carol's without me. The list must
        // show Family and then Bob's club, and leave out Carol's group.
        saveGroup("g1", me, "Family");
        saveGroup("g2", bob, "Bob's club");
        addMember("g2", me, bob);
        saveGroup("g3", carol, "Not mine");
        ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class).setup().get();
        contacts.findViewById(R.id.contact_group_btn).performClick();
        // The intent the group button started is replayed into GroupActivity.
        GroupActivity groups = start(GroupActivity.class, nextStarted(contacts));
        ListView list = groups.findViewById(R.id.group_listView);
        assertEquals(List.of("Family", "Bob's club"), rowTexts(list, R.id.group_name_TxtView));
    }

    @Test
    public void createGroupSavesNameAsTyped() {
        GroupActivity groups = Robolectric.buildActivity(GroupActivity.class).setup().get();
        groups.findViewById(R.id.group_addNew_btn).performClick();
        Intent create = nextStarted(groups);
        // A new group opens with no group id, and its owner still sees the delete button.
        assertNull(create.getStringExtra("com.braberex.group.groupid"));
        EditGroupActivity edit = start(EditGroupActivity.class, create);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.group_delete_btn).getVisibility());
        EditText name = edit.findViewById(R.id.editGroup_name_EditTxt);
        // Each edit is saved at once: after one letter the server already lists a group named "F"
        // for me.
        name.append("F");
        assertEquals(List.of("F"), groupNames(me));
        name.append("riends");
        Groups saved = api.getOwnerGroupList(me.getUuid()).get(0);
        assertEquals("Friends", saved.getGroupName());
        // The group id is 36 characters long, the length of a UUID in text form, and the owner is
        // the device user.
        assertEquals(36, saved.getGroupId().length());
        assertEquals(me.getUuid(), saved.getOwnerId());
        // The page title follows the name as it is typed.
        assertEquals("Friends", ((TextView) edit.findViewById(R.id.editGroup_pagetitle_bt)).getText().toString());
    }

    @Test
    public void renameGroupFromList() {
        saveGroup("g1", me, "Family");
        GroupActivity groups = Robolectric.buildActivity(GroupActivity.class).setup().get();
        ListView list = groups.findViewById(R.id.group_listView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent open = nextStarted(groups);
        // A row click passes the group's id, owner and name to the edit screen, which fills its
        // name field from them.
        assertEquals("g1", open.getStringExtra("com.braberex.group.groupid"));
        assertEquals(me.getUuid(), open.getStringExtra("com.braberex.group.ownerid"));
        assertEquals("Family", open.getStringExtra("com.braberex.group.groupname"));
        EditGroupActivity edit = start(EditGroupActivity.class, open);
        EditText name = edit.findViewById(R.id.editGroup_name_EditTxt);
        assertEquals("Family", name.getText().toString());
        // Replacing the text saves the new name at once and also changes the page title.
        name.setText("Relatives");
        assertEquals(List.of("Relatives"), groupNames(me));
        assertEquals("Relatives", ((TextView) edit.findViewById(R.id.editGroup_pagetitle_bt)).getText().toString());
    }

    @Test
    public void addMembersByCheckingContacts() {
        saveGroup("g1", me, "Family");
        EditGroupActivity edit = start(EditGroupActivity.class, editIntent("g1", me, "Family"));
        edit.findViewById(R.id.group_addNewMember_btn).performClick();
        Intent select = nextStarted(edit);
        assertEquals("g1", select.getStringExtra("com.braberex.group.groupid"));
        GroupMemberSelectActivity page = start(GroupMemberSelectActivity.class, select);
        assertEquals("Family", ((TextView) page.findViewById(R.id.groupMember_pagetitle_bt)).getText().toString());
        ListView list = page.findViewById(R.id.groupMember_member_listView);
        // The selection list holds my two contacts, Bob and then Carol, and not me.
        assertEquals(List.of("Bob Test", "Carol Test"), rowTexts(list, R.id.groupMember_name_TxtView));
        CheckBox bobBox = list.getAdapter().getView(0, null, list).findViewById(R.id.vtgroupMember_checkBox);
        CheckBox carolBox = list.getAdapter().getView(1, null, list).findViewById(R.id.vtgroupMember_checkBox);
        // Bob is ticked once and Carol is ticked and then unticked, so Bob alone ends up a member,
        // with me as the one who added him.
        bobBox.performClick();
        carolBox.performClick();
        carolBox.performClick();
        // A row built again (scrolled back) shows Bob ticked.
        assertTrue(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.vtgroupMember_checkBox)).isChecked());
        List<Member> members = api.getGroupMemberList("g1");
        assertEquals(1, members.size());
        assertEquals(bob.getUuid(), members.get(0).getMemberId());
        assertEquals(me.getUuid(), members.get(0).getAddedBy());

        // The back button returns to EditGroupActivity with the group id and owner; a new instance
        // started from that intent lists Bob.
        page.findViewById(R.id.groupMember_goToProviousBt).performClick();
        Intent back = nextStarted(page);
        assertEquals("g1", back.getStringExtra("com.braberex.group.groupid"));
        assertEquals(me.getUuid(), back.getStringExtra("com.braberex.group.ownerid"));
        EditGroupActivity again = start(EditGroupActivity.class, back);
        ListView memberList = again.findViewById(R.id.group_member_listView);
        assertEquals(List.of("Bob Test"), rowTexts(memberList, R.id.editGroup_name_TxtView));
    }

    @Test
    public void uncheckRemovesAndCheckReaddsMemberIAdded() {
        saveGroup("g1", me, "Family");
        addMember("g1", bob, me);
        EditGroupActivity edit = start(EditGroupActivity.class, editIntent("g1", me, "Family"));
        ListView list = edit.findViewById(R.id.group_member_listView);
        CheckBox box = list.getAdapter().getView(0, null, list).findViewById(R.id.editGroup_checkBox);
        assertTrue(box.isChecked());
        assertTrue(box.isEnabled());
        box.performClick();
        assertTrue(api.getGroupMemberList("g1").isEmpty());
        assertFalse(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.editGroup_checkBox)).isChecked());
        box.performClick();
        List<Member> members = api.getGroupMemberList("g1");
        assertEquals(bob.getUuid(), members.get(0).getMemberId());
        assertEquals(me.getUuid(), members.get(0).getAddedBy());
    }

    @Test
    public void adminUnticksMemberAddedByAnother() {
        saveGroup("g1", me, "Family");
        addMember("g1", bob, me);
        addMember("g1", carol, bob);
        EditGroupActivity edit = start(EditGroupActivity.class, editIntent("g1", me, "Family"));
        ListView list = edit.findViewById(R.id.group_member_listView);
        // Carol was added by Bob, yet the owner's row for her is enabled, and unticking removes
        // only Carol.
        CheckBox carolBox = list.getAdapter().getView(1, null, list).findViewById(R.id.editGroup_checkBox);
        assertTrue(carolBox.isEnabled());
        carolBox.performClick();
        List<Member> members = api.getGroupMemberList("g1");
        assertEquals(1, members.size());
        assertEquals(bob.getUuid(), members.get(0).getMemberId());
    }

    @Test
    public void memberRowOpensTheirProfile() {
        saveGroup("g1", me, "Family");
        addMember("g1", carol, me);
        EditGroupActivity edit = start(EditGroupActivity.class, editIntent("g1", me, "Family"));
        ListView list = edit.findViewById(R.id.group_member_listView);
        // A member row opens AddContactActivity for that member with action addTo, and the page
        // shows her full name.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent profile = nextStarted(edit);
        assertEquals(AddContactActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(carol.getUuid(), profile.getStringExtra("com.braberex.contact.friendid"));
        assertEquals("addTo", profile.getStringExtra("com.braberex.contact.action"));
        AddContactActivity page = start(AddContactActivity.class, profile);
        assertEquals("Carol Test", ((TextView) page.findViewById(R.id.addContact_userName)).getText().toString());
    }

    @Test
    public void leaveGroupReturnsToGroupList() {
        saveGroup("g2", bob, "Bob's club");
        addMember("g2", me, bob);
        EditGroupActivity edit = start(EditGroupActivity.class, editIntent("g2", bob, "Bob's club"));
        // A member who is not the owner sees no delete button.
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.group_delete_btn).getVisibility());
        edit.findViewById(R.id.group_exit_btn).performClick();
        clickOkOnLatestDialog();
        assertTrue(api.getGroupMemberList("g2").isEmpty());
        GroupActivity groups = start(GroupActivity.class, nextStarted(edit));
        assertEquals(0, ((ListView) groups.findViewById(R.id.group_listView)).getCount());
        assertEquals(List.of("Bob's club"), groupNames(bob));
    }

    @Test
    public void deleteOwnGroupReturnsToGroupList() {
        saveGroup("g1", me, "Family");
        addMember("g1", bob, me);
        EditGroupActivity edit = start(EditGroupActivity.class, editIntent("g1", me, "Family"));
        edit.findViewById(R.id.group_delete_btn).performClick();
        // After OK, the deleted group no longer appears for me or for Bob, its member.
        clickOkOnLatestDialog();
        assertTrue(groupNames(me).isEmpty());
        assertTrue(groupNames(bob).isEmpty());
        GroupActivity groups = start(GroupActivity.class, nextStarted(edit));
        assertEquals(0, ((ListView) groups.findViewById(R.id.group_listView)).getCount());
    }

    @Test
    public void groupShowsInPointerListAndOnMapWithItsMembers() {
        saveGroup("g1", me, "Family");
        addMember("g1", bob, me);
        position(bob, "52.1");
        // Bob is a member with a position, while Carol has a position but is not in g1.
        position(carol, "52.2");
        PointerActivity pointers = Robolectric.buildActivity(PointerActivity.class).setup().get();
        ListView list = pointers.findViewById(R.id.pointerList_pointer_listView);
        // The pointer list has one row, the group, and tapping it opens the map with the group id
        // as uuid and type Group.
        assertEquals(1, list.getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent map = nextStarted(pointers);
        assertEquals("g1", map.getStringExtra("com.braberex.uuid"));
        assertEquals("Group", map.getStringExtra("com.braberex.type"));
        AMapsActivity amap = start(AMapsActivity.class, map);
        AMap aMap = ((MapView) amap.findViewById(R.id.map)).getMap();
        waitFor(() -> !aMap.getMarkers().isEmpty());
        List<String> titles = new ArrayList<>();
        for (Marker m : aMap.getMarkers()) {
            titles.add(m.getTitle());
        }
        // Only Bob, the group's one member, gets a marker.
        assertEquals(List.of("Bob Test"), titles);
    }

    @Test
    public void ownRowIsLockedAndOthersCannotDelete() {
        saveGroup("g2", bob, "Bob's club");
        addMember("g2", me, bob);
        addMember("g2", carol, bob);
        EditGroupActivity edit = start(EditGroupActivity.class, editIntent("g2", bob, "Bob's club"));
        ListView list = edit.findViewById(R.id.group_member_listView);
        for (int i = 0; i < 2; i++) {
            assertFalse(((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.editGroup_checkBox)).isEnabled());
        }
        Groups g = new Groups();
        g.setGroupId("g2");
        g.setOwnerId(bob.getUuid());
        g.setUpdatedBy(me.getUuid());
        // A delete request for Bob's group made with me as updater returns false, and the group
        // stays in Bob's list.
        assertFalse(api.removeGroup(g));
        assertEquals(List.of("Bob's club"), groupNames(bob));
    }

    // ---- helpers ----

    private void befriend(User a, User b) {
        // A contact needs a request from a and acceptance by b, and each call must report success.
        assertTrue(api.addContact(a.getUuid(), b.getUuid()));
        assertTrue(api.acceptNewFriend(b.getUuid(), a.getUuid(), 1));
    }

    private void saveGroup(String id, User owner, String name) {
        Groups g = new Groups();
        g.setGroupId(id);
        g.setOwnerId(owner.getUuid());
        // The owner is also recorded as the last updater.
        g.setUpdatedBy(owner.getUuid());
        g.setGroupName(name);
        assertTrue(api.saveGroup(g));
    }

    private void addMember(String groupId, User who, User by) {
        Member m = new Member();
        m.setGroupId(groupId);
        m.setMemberId(who.getUuid());
        m.setAddedBy(by.getUuid());
        // The person who adds a member is also recorded as the last updater.
        m.setUpdatedBy(by.getUuid());
        assertTrue(api.addGroupMember(m));
    }

    private void position(User who, String lat) {
        Positioning p = new Positioning();
        p.setUuid(who.getUuid());
        p.setType("Registered");
        // The latitude is given as a string so BigDecimal keeps the exact decimal; all positions
        // share longitude 4.3 and type Registered.
        p.setLatitude(new BigDecimal(lat));
        p.setLongitude(new BigDecimal("4.3"));
        assertTrue(api.submitUserRGP(p));
    }

    private List<String> groupNames(User u) {
        List<String> names = new ArrayList<>();
        // Reads the names through getOwnerGroupList, the same call the create and delete tests
        // check against.
        for (Groups g : api.getOwnerGroupList(u.getUuid())) {
            names.add(g.getGroupName());
        }
        return names;
    }

    private static Intent editIntent(String id, User owner, String name) {
        // The intent has no component; start sets the target class.
        return new Intent().putExtra("com.braberex.group.groupid", id)
                .putExtra("com.braberex.group.ownerid", owner.getUuid())
                .putExtra("com.braberex.group.groupname", name);
    }

    private static List<String> rowTexts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built fresh through the adapter with no view to reuse, so the text comes
            // from the adapter's data, including rows that are not on screen.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static <T extends Activity> T start(Class<T> c, Intent intent) {
        // The intent is copied before the class is set, so an intent taken from nextStarted is
        // left as it was.
        return Robolectric.buildActivity(c, new Intent(intent).setClass(
                RuntimeEnvironment.getApplication(), c)).setup().get();
    }
}
