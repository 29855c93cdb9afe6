/*
 * Robolectric tests drive the app's chat screens end to end: each test logs the app's user in,
 * launches the map so the app opens its chat socket, and connects a second user through a ChatPeer
 * socket client, then waits until the server lists both as online. Messages the peer says come in
 * over the app's socket and are checked on the map badge, in notifications, in the conversation
 * list and in the open conversation. Messages typed in the app are checked as the JSON frames the
 * peer received. Helpers lay out each RecyclerView by hand to read its rows in adapter order, and
 * the peer is closed after every test.
 */
package com.braberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braberex.api.handler.API;
import com.braberex.app.chat.DefaultDialogsActivity;
import com.braberex.app.chat.DefaultMessagesActivity;
import com.braberex.app.chat.VTWebSocket;
import com.braberex.model.User;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Issue 9: chat between the app's user and a second user on a plain socket client, through the stand-in. */
public class ChatTest extends AppTestBase {
    /**
     * Receiver id of the general group; the app must send group messages (type 5) to it, and the
     * peer addresses its group messages to it.
     */
    private static final String GROUP = "VAN7RUTH_G3NER4L_9R0UP_0311_2021";

    /**
     * Set by meetOnChat at the start of each test; the user's uuid is the receiver of the peer's
     * direct messages and the sender of the app's frames.
     */
    private User me;
    private User bob;
    /**
     * Stays null if meetOnChat fails before it is built, which is why closePeer checks it.
     */
    private ChatPeer peer;
    private AMapsActivity map;

    /** Logs the app's user in, starts the map (which then opens its chat socket) and connects Bob. */
    private void meetOnChat() throws Exception {
        // The app's user must exist and be logged in before the map starts, since the map opens
        // the chat socket for that user.
        me = startLoggedIn("600000001");
        bob = register(new API(), "600000002", "Bob");
        map = launchMap();
        peer = new ChatPeer(server.chatUrl(), bob.getUuid());
        // Without this wait, the peer could say something before the app's socket is registered on
        // the server, and the message would never reach the app.
        waitFor(() -> server.chatOnline(me.getUuid()) && server.chatOnline(bob.getUuid()));
    }

    /**
     * Runs after every test, failed ones included; closeBlocking returns only once the peer's
     * socket is shut.
     */
    @After
    public void closePeer() throws InterruptedException {
        if (peer != null) {
            peer.closeBlocking();
        }
    }

    /**
     * The application object is a VTWebSocket, which holds the chat state the tests read: both
     * adapters, the current chattor id, the group-block flag and the socket client.
     */
    private static VTWebSocket app() {
        return (VTWebSocket) RuntimeEnvironment.getApplication();
    }

    /** The map's chat button opens the conversation list. */
    private DefaultDialogsActivity openList() {
        // The click only queues an intent on the map; nextStarted takes that intent and open
        // builds the list activity from it.
        map.findViewById(R.id.chatBtn).performClick();
        return open(nextStarted(map), DefaultDialogsActivity.class);
    }

    /** Rows of a chat list as laid out on screen, in adapter order. */
    private static List<View> rows(Activity a, int listId) {
        // Idles first so that adapter updates posted by the socket are applied before the rows are
        // laid out.
        idle();
        RecyclerView list = a.findViewById(listId);
        // The activities have no real window, so the list is measured and laid out by hand in a
        // 1000 by 4000 pixel box; only rows that fit in it get child views.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        // Sized to the adapter's item count, so any row that was never given a child view stays
        // null in the result.
        View[] byPosition = new View[list.getAdapter().getItemCount()];
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Children need not be in adapter order, so each one is placed by its adapter
            // position; the messages list's adapter keeps the newest message at position 0.
            byPosition[list.getChildAdapterPosition(child)] = child;
        }
        List<View> rows = new ArrayList<>();
        for (View v : byPosition) {
            rows.add(v);
        }
        return rows;
    }

    /**
     * Matches the displayed name exactly, for example "Bob Test" or a group title read from
     * resources. It throws instead of returning null so that the failure names the missing
     * conversation.
     */
    private static View dialogRow(DefaultDialogsActivity list, String name) {
        for (View row : rows(list, R.id.dialogsList)) {
            if (text(row, R.id.dialogName).equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no conversation " + name);
    }

    /** Texts of the open conversation, newest first. */
    private static List<String> messages(DefaultMessagesActivity chat) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(chat, R.id.messagesList)) {
            texts.add(text(row, R.id.messageText));
        }
        return texts;
    }

    private DefaultMessagesActivity openConversation(DefaultDialogsActivity list, String name) {
        // Clicking a row queues the conversation screen's intent on the list, which nextStarted
        // then picks up.
        dialogRow(list, name).performClick();
        return open(nextStarted(list), DefaultMessagesActivity.class);
    }

    /**
     * Types and sends a message, then waits for the screen's storing thread: the app's database
     * handle is shared, so the next step must not touch it while that thread runs.
     */
    private static void type(DefaultMessagesActivity chat, String message) {
        ((EditText) chat.findViewById(R.id.messageInput)).setText(message);
        // Sending hands storage to a thread declared inside DefaultMessagesActivity. Java gives
        // nested and anonymous classes names of the form Outer$..., so the wait below lasts until
        // no thread of any such class is alive.
        chat.findViewById(R.id.messageSendButton).performClick();
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(DefaultMessagesActivity.class.getName() + "$")));
    }

    /** The map's unread badge, once it shows count. */
    private TextView waitForBadge(String count) {
        // Waits for the badge to be both visible and showing exactly the given count; a hidden
        // badge, or one showing "2" when "1" is expected, keeps the wait going.
        TextView badge = map.findViewById(R.id.dialogUnreadBubble);
        waitFor(() -> badge.getVisibility() == View.VISIBLE && count.equals(badge.getText().toString()));
        return badge;
    }

    /** Job 83: the list holds the general group and announcements with their last message and time. */
    @Test
    public void listShowsDefaultGroupsWithLastMessage() throws Exception {
        meetOnChat();
        // Type 5 is a group message; the extra field carries the sender name that group rows
        // display.
        peer.say(5, GROUP, "hello all", "groupSenderName", "Bob Test");
        // Waiting for the badge first makes sure the app has taken in the message before the list
        // reads it.
        waitForBadge("1");

        DefaultDialogsActivity list = openList();
        View group = dialogRow(list, string(R.string.general_chat_group));
        assertEquals("hello all", text(group, R.id.dialogLastMessage));
        assertFalse(text(group, R.id.dialogDate).isEmpty());
        // Nothing has been sent to announcements, so its row shows an empty last message but is
        // still listed.
        assertEquals("", text(dialogRow(list, string(R.string.announcement_group)), R.id.dialogLastMessage));
        // The list shows the adapter held by the application, so updates that arrive over the
        // socket reach this screen without going through it.
        assertSame(((RecyclerView) list.findViewById(R.id.dialogsList)).getAdapter(), app().getDialogsAdapter());
    }

    /** Job 84: a conversation opens with its stored history. */
    @Test
    public void conversationOpensWithStoredHistory() throws Exception {
        meetOnChat();
        // A type 1 message addressed to the app user's uuid is direct, and its conversation is
        // titled with the sender's name.
        peer.say(1, me.getUuid(), "are you there?");
        waitForBadge("1");

        DefaultMessagesActivity chat = openConversation(openList(), "Bob Test");
        assertEquals("Bob Test", ((TextView) chat.findViewById(R.id.chattor_name_bt)).getText().toString());
        assertEquals(List.of("are you there?"), messages(chat));
        // Incoming rows carry an avatar view, in contrast to the user's own rows checked in the
        // group test.
        assertNotNull(rows(chat, R.id.messagesList).get(0).findViewById(R.id.messageUserAvatar));
    }

    /** Jobs 85 and 16 (done): a direct exchange with Bob, kept in the list and history after the screens restart. */
    @Test
    public void directMessagesExchangedAndKept() throws Exception {
        meetOnChat();
        peer.say(1, me.getUuid(), "hi");
        waitForBadge("1");
        DefaultMessagesActivity chat = openConversation(openList(), "Bob Test");

        type(chat, "hello Bob");
        // peer.received collects every frame the peer gets; waiting for exactly one shows that a
        // single frame was sent.
        waitFor(() -> peer.received.size() == 1);
        JsonObject sent = peer.received.get(0);
        assertEquals(me.getUuid(), sent.get("senderID").getAsString());
        assertEquals(bob.getUuid(), sent.get("receiverID").getAsString());
        assertEquals(1, sent.get("type").getAsInt());
        assertEquals("hello Bob", sent.get("content").getAsString());
        // A successful send clears the input, unlike a refused or failed send, which keeps the
        // typed text.
        assertEquals("", ((EditText) chat.findViewById(R.id.messageInput)).getText().toString());
        peer.say(1, me.getUuid(), "fine, thanks");
        // Three rows are expected: the received "hi", the sent "hello Bob" and the reply.
        waitFor(() -> messages(chat).size() == 3);
        assertEquals(List.of("fine, thanks", "hello Bob", "hi"), messages(chat));

        // Fresh list and conversation activities show the same last message and history, which
        // shows they were stored and not only held by the first screens.
        DefaultDialogsActivity list = openList();
        assertEquals("fine, thanks", text(dialogRow(list, "Bob Test"), R.id.dialogLastMessage));
        assertEquals(List.of("fine, thanks", "hello Bob", "hi"), messages(openConversation(list, "Bob Test")));
    }

    /** Job 85: a message to the general group reaches Bob with my name; his reply shows and both are kept. */
    @Test
    public void groupMessagesExchangedAndKept() throws Exception {
        meetOnChat();
        DefaultMessagesActivity chat = openConversation(openList(), string(R.string.general_chat_group));

        type(chat, "hello group");
        waitFor(() -> peer.received.size() == 1);
        JsonObject sent = peer.received.get(0);
        assertEquals(5, sent.get("type").getAsInt());
        assertEquals(GROUP, sent.get("receiverID").getAsString());
        assertEquals("Me Test", sent.get("groupSenderName").getAsString());
        // When no block applies, blockID is sent as an empty string rather than left out.
        assertEquals("", sent.get("blockID").getAsString());
        peer.say(5, GROUP, "hi from Bob", "groupSenderName", "Bob Test");
        waitFor(() -> messages(chat).size() == 2);

        DefaultDialogsActivity list = openList();
        assertEquals("hi from Bob", text(dialogRow(list, string(R.string.general_chat_group)), R.id.dialogLastMessage));
        DefaultMessagesActivity again = openConversation(list, string(R.string.general_chat_group));
        assertEquals(List.of("hi from Bob", "hello group"), messages(again));
        View bobs = rows(again, R.id.messagesList).get(0);
        assertEquals("Bob Test", text(bobs, R.id.messageAuthor));
        // The user's own message, at position 1 since it is older, has no avatar view.
        assertNull(rows(again, R.id.messagesList).get(1).findViewById(R.id.messageUserAvatar));
    }

    /** Job 85 rules: announcements are read-only; a group block id stops my group messages, an unblock id allows them. */
    @Test
    public void announcementsAndBlockedGroupRefuseSending() throws Exception {
        meetOnChat();
        DefaultMessagesActivity news = openConversation(openList(), string(R.string.announcement_group));
        // Announcements refuse sending: an alert appears, the text stays in the input and no row
        // is added.
        type(news, "may I?");
        assertEquals(string(R.string.no_right_to_ban_someone_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("may I?", ((EditText) news.findViewById(R.id.messageInput)).getText().toString());
        assertTrue(messages(news).isEmpty());
        news.findViewById(R.id.chat_message_goToProviousBt).performClick();
        // Leaving a conversation clears the messages adapter on the application; waiting for that
        // keeps later messages from going to the closed screen.
        waitFor(() -> app().getMessagesAdapter() == null);

        // A type 3 message on the announcement channel whose blockID is the user's uuid blocks
        // group chat; the flag is then checked in the app, in its database and in the server's
        // user record.
        peer.say(3, "VAN7RUTH_4NN0UNCEMENT_0511_2021", "you are muted", "blockID", me.getUuid());
        waitFor(() -> app().isBlockGroupChat());
        assertTrue(DatabaseAccess.getInstance(RuntimeEnvironment.getApplication()).getUser().isBlockGroupChat());
        assertTrue(server.users.get(me.getUuid()).get("blockGroupChat").getAsBoolean());
        DefaultMessagesActivity group = openConversation(openList(), string(R.string.general_chat_group));
        type(group, "let me talk");
        assertEquals(string(R.string.no_right_to_ban_someone_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // A group message whose unblockID is the user's uuid lifts the block.
        peer.say(5, GROUP, "you may talk", "unblockID", me.getUuid());
        waitFor(() -> !app().isBlockGroupChat());
        type(group, "thanks");
        // Only one frame arrives because "may I?" and "let me talk" were refused before reaching
        // the socket.
        waitFor(() -> peer.received.size() == 1);
        assertEquals("thanks", peer.received.get(0).get("content").getAsString());
    }

    /** Job 85: a message the closed socket cannot send stays typed, with a warning, and is neither shown nor kept. */
    @Test
    public void unsentMessageIsNotShownOrKept() throws Exception {
        meetOnChat();
        DefaultMessagesActivity chat = openConversation(openList(), string(R.string.general_chat_group));
        // Closing the app's client makes the next send fail on the socket itself, not on a rule.
        app().getWebSocketClient().closeBlocking();
        type(chat, "anyone?");
        assertEquals(string(R.string.failedmessage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("anyone?", ((EditText) chat.findViewById(R.id.messageInput)).getText().toString());
        assertTrue(messages(chat).isEmpty());
        // A failed message also leaves the list's last message for the group empty.
        assertEquals("", text(dialogRow(openList(), string(R.string.general_chat_group)), R.id.dialogLastMessage));
    }

    /**
     * Job 16: with the list open a message from someone new adds a conversation, later ones count as
     * unread until it is opened, the open conversation shows them; back on the map a message raises
     * the badge and a notification.
     */
    @Test
    public void receivedMessagesReachListConversationAndMap() throws Exception {
        meetOnChat();
        DefaultDialogsActivity list = openList();
        peer.say(1, me.getUuid(), "ping");
        // The new conversation from an unknown sender appears as the first row of the already open
        // list.
        waitFor(() -> "Bob Test".equals(text(rows(list, R.id.dialogsList).get(0), R.id.dialogName)));
        assertEquals("ping", text(dialogRow(list, "Bob Test"), R.id.dialogLastMessage));
        peer.say(1, me.getUuid(), "pong");
        waitFor(() -> "pong".equals(text(dialogRow(list, "Bob Test"), R.id.dialogLastMessage)));
        // The first message created the conversation, so only "pong" counts as unread, giving "1".
        assertEquals("1", text(dialogRow(list, "Bob Test"), R.id.dialogUnreadCount));

        DefaultMessagesActivity chat = openConversation(list, "Bob Test");
        // Opening the conversation hides the unread count, and later messages keep it hidden while
        // the conversation is open.
        assertEquals(View.GONE, dialogRow(list, "Bob Test").findViewById(R.id.dialogUnreadCount).getVisibility());
        assertEquals(List.of("pong", "ping"), messages(chat));
        peer.say(1, me.getUuid(), "still there?");
        waitFor(() -> messages(chat).size() == 3);
        assertEquals(View.GONE, dialogRow(list, "Bob Test").findViewById(R.id.dialogUnreadCount).getVisibility());
        NotificationManager nm = (NotificationManager) map.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification is raised while the conversation is open.
        assertEquals(0, shadowOf(nm).size());

        chat.findViewById(R.id.chat_message_goToProviousBt).performClick();
        waitFor(() -> app().getMessagesAdapter() == null);
        // Leaving both the conversation and the list returns to the map, where incoming messages
        // raise the badge and a notification again.
        list.findViewById(R.id.dialog_goToProviousBt).performClick();
        peer.say(1, me.getUuid(), "bye");
        TextView badge = waitForBadge("1");
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("Bob Test", shadowOf(n).getContentTitle().toString());
        assertEquals("bye", shadowOf(n).getContentText().toString());
        // Tapping the notification opens the conversation list.
        assertEquals(DefaultDialogsActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("bye", text(dialogRow(openList(), "Bob Test"), R.id.dialogLastMessage));
        // Opening the list resets the map's badge to INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    /** Job 16: after leaving the conversation and the list with the device's back key, the map counts and notifies again. */
    @Test
    public void backKeyLeavesChatForMapAlerts() throws Exception {
        meetOnChat();
        map.findViewById(R.id.chatBtn).performClick();
        // Built through ActivityController so the full lifecycle can be driven. The loop below
        // presses back and destroys the conversation first and the list second, in stack order.
        ActivityController<DefaultDialogsActivity> list = Robolectric.buildActivity(DefaultDialogsActivity.class, nextStarted(map)).setup();
        dialogRow(list.get(), string(R.string.general_chat_group)).performClick();
        ActivityController<DefaultMessagesActivity> chat = Robolectric.buildActivity(DefaultMessagesActivity.class, nextStarted(list.get())).setup();
        for (ActivityController<?> screen : List.of(chat, list)) {
            screen.get().onBackPressed();
            screen.pause().stop().destroy();
        }
        peer.say(1, me.getUuid(), "back");
        waitForBadge("1");
        // Exactly one notification shows that the destroyed screens no longer take the message.
        assertEquals(1, shadowOf((NotificationManager) map.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    /** Job 40: the send-message button of a contact's page stores the contact and opens the list with it. */
    @Test
    public void contactPageStartsChat() throws Exception {
        meetOnChat();
        // Extra key the contact page reads to learn whose page it shows.
        Intent page = new Intent(map, ContactSettingActivity.class)
                .putExtra("com.braberex.dynamicblog.adapter.bloggerID", bob.getUuid());
        ContactSettingActivity contact = Robolectric.buildActivity(ContactSettingActivity.class, page).setup().get();
        contact.findViewById(R.id.contactSetting_sendMessage_btn).performClick();

        // The send button opened the list, and the second user's conversation is in it. The
        // frame's receiverID confirms that the stored contact is that user.
        DefaultMessagesActivity chat = openConversation(open(nextStarted(contact), DefaultDialogsActivity.class), "Bob Test");
        type(chat, "hi Bob");
        waitFor(() -> peer.received.size() == 1);
        assertEquals(bob.getUuid(), peer.received.get(0).get("receiverID").getAsString());
    }

    /** Job 88: the list's add button opens the contacts. */
    @Test
    public void addButtonOpensContacts() throws Exception {
        meetOnChat();
        API api = new API();
        // Adding the contact and then accepting it as the second user gives the contacts screen
        // exactly one entry to show.
        api.addContact(me.getUuid(), bob.getUuid());
        api.acceptNewFriend(bob.getUuid(), me.getUuid(), 1);
        DefaultDialogsActivity list = openList();
        list.findViewById(R.id.dialogActivity_addNew_btn).performClick();
        ContactActivity contacts = open(nextStarted(list), ContactActivity.class);
        waitFor(() -> ((ListView) contacts.findViewById(R.id.contact_group_listView)).getCount() == 1);
    }

    /** Job 86: the attach button adds the fixture image message to the conversation only. */
    @Test
    public void attachAddsFixtureImage() throws Exception {
        meetOnChat();
        DefaultMessagesActivity chat = openConversation(openList(), string(R.string.general_chat_group));
        // The attach button adds one image row to an otherwise empty group conversation.
        chat.findViewById(R.id.attachmentButton).performClick();
        List<View> shown = rows(chat, R.id.messagesList);
        assertEquals(1, shown.size());
        assertNotNull(shown.get(0).findViewById(R.id.messageImage));
    }

    /** Job 87: leaving a conversation returns to the list, through the SCREEN_ON filter the list declares. */
    @Test
    public void backLeavesConversationForList() throws Exception {
        meetOnChat();
        DefaultDialogsActivity list = openList();
        DefaultMessagesActivity chat = openConversation(list, string(R.string.general_chat_group));
        chat.findViewById(R.id.chat_message_goToProviousBt).performClick();
        List<Intent> started = new ArrayList<>();
        waitFor(() -> {
            // Polls the chat's started intents, skipping any without the SCREEN_ON action, until
            // that one appears.
            Intent next = shadowOf(chat).getNextStartedActivity();
            if (next != null && Intent.ACTION_SCREEN_ON.equals(next.getAction())) {
                started.add(next);
            }
            return !started.isEmpty();
        });
        Intent back = started.get(0);
        // The flags must be exactly CLEAR_TOP and SINGLE_TOP, so the existing list instance is
        // brought forward rather than a new one stacked.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
        // The intent names no component, so the package manager resolves it through the list's
        // declared filter.
        ResolveInfo target = chat.getPackageManager().resolveActivity(back, 0);
        assertEquals(DefaultDialogsActivity.class.getName(), target.activityInfo.name);
        // Leaving also clears the current chattor id, so incoming direct messages are no longer
        // treated as read in an open conversation.
        assertNull(app().getMessagesAdapter());
        assertNull(app().getCurrentChattorID());
    }

    /** Chat server rule: logging out on the map makes the server forget me. */
    @Test
    public void logoutLeavesChat() throws Exception {
        meetOnChat();
        map.findViewById(R.id.menu_logout_btn).performClick();
        // Logging out asks for confirmation first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !server.chatOnline(me.getUuid()));
        // Only the user who logged out goes offline; the peer's connection is unaffected.
        assertTrue(server.chatOnline(bob.getUuid()));
    }
}
