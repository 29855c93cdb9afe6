/*
 * Shows one conversation and sends new text messages. onCreate takes the conversation from the
 * application's current chattor and fills the list from the database. It also registers its
 * adapter and the group-block flag with the VTWebSocket application object. A submitted text is
 * checked against the chat type and sent as Base64-encoded JSON over the shared WebSocket client.
 * Only after a successful send is it shown, pushed to the dialog list and stored on a background
 * thread. Leaving through the back button clears the shared current chattor and adapter.
 */
package com.braberex.app.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.braberex.api.handler.API;
import com.braberex.app.DatabaseAccess;
import com.braberex.app.R;
import com.braberex.app.chat.data.fixtures.MessagesFixtures;
import com.braberex.app.chat.data.model.Chattor;
import com.braberex.app.chat.data.model.Message;
import com.braberex.app.chat.lib.messages.MessageInput;
import com.braberex.app.chat.lib.messages.MessagesList;
import com.braberex.app.chat.lib.messages.MessagesListAdapter;
import com.braberex.app.chat.utils.AppUtils;
import com.braberex.model.ChatMessage;
import com.braberex.model.User;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.java_websocket.client.WebSocketClient;

    public class DefaultMessagesActivity extends DemoMessagesActivity
        implements MessageInput.InputListener,
            MessageInput.AttachmentsListener,
            MessageInput.TypingListener {

    private MessagesList messagesList;
    private API cloudAPI;
    private Intent intent;
    /**
     * Taken from the application in initApp, and sendMessageToServer uses it directly.
     */
    private WebSocketClient webSocketClient;
    private String ownerID;
    private User user;
    private VTWebSocket vtWebSocket;
    private String friendID;
    private MessageInput input;
    private String friendName;
    /**
     * Stays 0 when no current chattor is set, and onSubmit then refuses to send.
     */
    private int chattortype;
    private DatabaseAccess dbAccess;

    public static void open(Context context) {
        context.startActivity(new Intent(context, DefaultMessagesActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_default_messages);
        vtWebSocket = (VTWebSocket) getApplication();
        Chattor currentChattor = vtWebSocket.getCurrentChattor();
        // With no current chattor, the ids, name and type keep their defaults.
        if(currentChattor != null){
            friendName = currentChattor.getGroupSenderName();
            chattortype = currentChattor.getType();
            ownerID = currentChattor.getReceiverID();
            friendID = currentChattor.getSenderID();
        }

        messagesList = findViewById(R.id.messagesList);
        // The adapter must exist before initApp adds stored messages to it.
        initAdapter();
        ((Button)findViewById(R.id.chattor_name_bt)).setText(friendName);
        input = findViewById(R.id.input);
        input.setInputListener(this);
        input.setTypingListener(this);
        input.setAttachmentsListener(this);
        initApp();
        findViewById(R.id.chat_message_goToProviousBt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToPreviousPage();
            }
        });
    }

    public void goToPreviousPage(){
        final Thread thread = new Thread(){
            @Override
            public void run() {
                // Clearing these stops the application object from pointing at this screen's
                // adapter and conversation.
                vtWebSocket.setCurrentChattorID(null);
                vtWebSocket.setMessagesAdapter(null);
                vtWebSocket.setCurrentChattor(null);
                Intent intent = new Intent(Intent.ACTION_SCREEN_ON);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        };
        thread.start();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput toggles, so it shows the keyboard if it is already hidden.
        // HIDE_NOT_ALWAYS leaves a keyboard that was forced open alone.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Runs in one try block. If any stored date fails to parse, the remaining messages are
     * skipped, and so are the socket, adapter and block-flag registrations below.
     */
    public void initApp(){
        try {
            cloudAPI = new API();
            dbAccess = DatabaseAccess.getInstance(getApplicationContext());
            user = dbAccess.getUser();

            com.braberex.app.chat.data.model.User chatUser;
            Message message;
            String avatarUrl, authorId;
            // Loads this conversation's messages by friend id, owner id and chat type.
            List<ChatMessage> storedMessages = dbAccess.getAllMessage(friendID, ownerID, chattortype);
            for (ChatMessage msg : storedMessages) {
                // For sender abc the avatar is <server>/getImage/abc*80.jpg/. Group messages use
                // the group sender's id instead.
                avatarUrl = cloudAPI.getServerURL() + "/getImage/" + msg.getSenderID() + "*80.jpg/";
                // The author id is the sender type as text. A group
                // message written by this user gets "0", the id the adapter treats as its own, so
                // it shows as outgoing.
                authorId = msg.getSenderType()+"";
                if (msg.getSenderType() == 5) {
                    avatarUrl = cloudAPI.getServerURL() + "/getImage/" + msg.getGroupSenderID() + "*80.jpg/";
                    if (msg.getGroupSenderID().equalsIgnoreCase(user.getUuid())) {
                        authorId = "0";
                    }
                }

                chatUser = new com.braberex.app.chat.data.model.User(authorId, msg.getGroupSenderName(), avatarUrl, false);
                message = new Message(msg.senderID, chatUser, msg.getText(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(msg.getSendDate()));
                // Each message goes to the start, so the last one in the stored list ends up first
                // in the adapter.
                messagesAdapter.addToStart(message, true);
            }
            webSocketClient = vtWebSocket.getWebSocketClient();
            vtWebSocket.setMessagesAdapter(messagesAdapter);
            // onSubmit reads this flag back to decide whether group messages may be sent.
            vtWebSocket.setBlockGroupChat(user.isBlockGroupChat());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSubmit(CharSequence input) {
        if( chattortype == 1 || (chattortype != 3 && (chattortype == 5 && vtWebSocket.isBlockGroupChat()==false))){
            // Taken before sending, so the shown and the stored message carry the same time.
            Date date = new Date();
            // A message the socket did not take is neither shown nor stored, and stays typed.
            if(!sendToChatServer(friendID, input.toString())){
                showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.failedmessage));
                return false;
            }
            // Author id "0" with the outgoing flag matches the sender id the adapter was built
            // with, so the message shows as the user's own.
            com.braberex.app.chat.data.model.User friend = new com.braberex.app.chat.data.model.User("0", "", "", true);
            Message message = new Message(friendID, friend, input.toString(), date);
            messagesAdapter.addToStart(message, true);
            // With no dialog list registered this call throws, and the exception is only printed.
            // The message is still shown and stored.
            try {
                vtWebSocket.getDialogsAdapter().updateDialogWithMessage(friendID, message, true);
            }catch (Exception e){
                e.printStackTrace();
            }
            insertIntoDb(input.toString(), date);
            return true;
        }else{
            showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.no_right_to_ban_someone_msg));
        }


        return false;
    }

    /**
     * Action 2 carries message content,
     * with a timestamp in epoch milliseconds. Returns whether the socket took the message.
     */
    public boolean sendToChatServer(final String receiverID, final String msg){
        Chattor chattor = new Chattor();
        chattor.setSenderID(user.getUuid());
        chattor.setReceiverID(receiverID);
        chattor.setType(chattortype);
        chattor.setAction(2);
        chattor.setContent(msg);
        chattor.setTimestamp(Calendar.getInstance().getTimeInMillis());
        // Group messages carry the user's display name, ordered for the device locale.
        if(chattortype == 5){
            chattor.setGroupSenderName(getLocalUserName(user.getLastName(), user.getFirstName()));
        }

        return sendMessageToServer(chattor);
    }

    public boolean sendMessageToServer(Chattor chattor){
        try{
            // java.util.Base64 needs API level 26, so on older devices nothing is sent and false
            // is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The JSON text becomes bytes in the platform default charset, is Base64-encoded
                // and is sent as one text frame.
                String sendMessage = new String(Base64.getEncoder().encode(chattor.toJSON().toString().getBytes()), StandardCharsets.UTF_8);
                webSocketClient.send(sendMessage);
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stores the sent message off the UI thread. The date format matches the one initApp parses,
     * so stored dates read back.
     */
    public void insertIntoDb(final String msg, final Date date){
        final Thread thread = new Thread(){
            @Override
            public void run() {

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String senderName = getLocalUserName(user.getLastName(), user.getFirstName());
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setOwnerID(ownerID);
                chatMessage.setSenderID(friendID);
                // Sender type 0 marks a one-to-one message as sent by the user. Group and
                // announcement messages instead take the chat type and record the owner id and the
                // user's name as group sender.
                chatMessage.setSenderType(0);
                chatMessage.setSendDate(formatter.format(date));
                chatMessage.setText(msg);
                if(chattortype == 5 || chattortype == 3){
                    chatMessage.setGroupSenderID(ownerID);
                    chatMessage.setSenderType(chattortype);
                    chatMessage.setGroupSenderName(senderName);
                }
                dbAccess.storeChatMessage(chatMessage, ownerID, true);

            }
        };
        thread.start();
    }

    /**
     * Example: first name A and last name B give "A B", or "BA" under a zh-CN default locale.
     */
    private String getLocalUserName(String lastName, String firstName){
        Locale locale = Locale.getDefault();
        String senderName = firstName + " "+lastName;
        // Simplified Chinese puts the family name first, without a space
        if(locale.getLanguage().equalsIgnoreCase("zh") && locale.getCountry().equalsIgnoreCase("CN")){
            senderName = lastName+firstName;
        }
        return senderName;
    }

    @Override
    public void onAddAttachments() {
        // Adds a sample image message from the fixtures; nothing is sent or stored.
        messagesAdapter.addToStart(
                MessagesFixtures.getImageMessage(), true);
    }

    private void initAdapter() {
        // Sender id "0" makes messages whose author id is "0" show as outgoing.
        messagesAdapter = new MessagesListAdapter<>("0", super.imageLoader);
        messagesAdapter.enableSelectionMode(this);
        messagesAdapter.setLoadMoreListener(this);
        // Tapping an avatar only shows a toast with the author's name.
        messagesAdapter.registerViewClickListener(R.id.messageUserAvatar,
            (view, message) -> AppUtils.showToast(
                DefaultMessagesActivity.this,
                message.getUser().getName() + " avatar click",
                false));
        this.messagesList.setAdapter(messagesAdapter);
    }

    @Override
    public void onStartTyping() {
        Log.v("Typing listener", getString(R.string.start_typing_status));
    }

    @Override
    public void onStopTyping() {
        Log.v("Typing listener", getString(R.string.stop_typing_status));
    }
    private void showMessageDialog(String titleStr, String message){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(titleStr);
        alert.setMessage(message);
        // The OK button only closes the dialog.
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        alert.create().show();
    }

}
