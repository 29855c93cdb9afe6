/*
 * Shows the user's chat conversations as a list and opens one on tap. On creation it reads the
 * stored user and turns each stored contact, with its latest stored message, into a Dialog row. It
 * then registers the list adapter with the VTWebSocket application object so other screens can
 * update rows. A tap copies the chosen dialog into the application's current chattor before the
 * message screen starts, since that screen reads it in its own onCreate. Leaving through the back
 * button unregisters the adapter.
 */
package com.braberex.app.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.braberex.api.handler.API;
import com.braberex.app.ContactActivity;
import com.braberex.app.DatabaseAccess;
import com.braberex.app.R;
import com.braberex.app.chat.data.model.Chattor;
import com.braberex.app.chat.data.model.Dialog;
import com.braberex.app.chat.data.model.Message;
import com.braberex.app.chat.lib.dialogs.DialogsList;
import com.braberex.app.chat.lib.dialogs.DialogsListAdapter;
import com.braberex.model.ChatContact;
import com.braberex.model.ChatMessage;
import com.braberex.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DefaultDialogsActivity extends DemoDialogsActivity{

    private DialogsList                dialogsList;
    private API cloudAPI;
    /**
     * Set in initAdapter, so onDialogClick and goToPreviousPage rely on it having run during
     * onCreate.
     */
    private VTWebSocket vtWebSocket;
    private User user;
    private String senderID;
    private DatabaseAccess dbAccess;

    public static void open(Context context) {
        context.startActivity(new Intent(context, DefaultDialogsActivity.class));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_dialogs);

        cloudAPI = new API();
        dbAccess = DatabaseAccess.getInstance(getApplicationContext());
        user = dbAccess.getUser();
        dialogsList = findViewById(R.id.dialogsList);
        // initAdapter reads dbAccess, user and dialogsList, so it must follow the lines above.
        initAdapter();

        findViewById(R.id.dialogActivity_addNew_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ContactActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.dialog_goToProviousBt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToPreviousPage();
            }
        });
    }


    private void onNewMessage(final String dialogId, final Message message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    private void onNewDialog(Dialog dialog){
        dialogsAdapter.addItem(dialog);
    }

    public void goToPreviousPage(){
        vtWebSocket.setDialogsAdapter(null);
        this.finish();
    }

    public void closeCurrentPage(){
        this.finish();
    }

    @Override
    public void onDialogClick(Dialog dialog) {
        // The dialog's id goes in as sender and its owner as receiver. DefaultMessagesActivity
        // reads them back as friendID and ownerID and uses the dialog name as its title.
        final Chattor sentChattor = new Chattor();
        sentChattor.setGroupSenderName(dialog.getDialogName());
        sentChattor.setReceiverID(dialog.getOwnerID());
        sentChattor.setSenderID(dialog.getId());
        sentChattor.setType(dialog.getType());
        vtWebSocket.setCurrentChattorID(dialog.getId());
        vtWebSocket.setCurrentChattor(sentChattor);
        // Started only after the shared chattor is set, because the new screen reads it on
        // creation.
        DefaultMessagesActivity.open(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears the tapped row's unread count through the adapter registered with the
                // application, which initAdapter set to this screen's own.
                vtWebSocket.getDialogsAdapter().removeUnreadCount(dialog.getId());
            }
        });

    }

    private void initAdapter() {
        // imageLoader is built in the base class onCreate, which onCreate calls first.
        dialogsAdapter = new DialogsListAdapter<>(super.imageLoader);
        List<ChatContact> contacts = dbAccess.getAllChattors(user.getUuid());

        dialogsAdapter.setItems(getChattors(contacts));
        dialogsAdapter.setOnDialogClickListener(this);
        dialogsAdapter.setOnDialogLongClickListener(this);
        dialogsList.setAdapter(dialogsAdapter);
        vtWebSocket = (VTWebSocket) getApplication();
        // Registering the adapter lets the message screen update a dialog's row after the user
        // sends.
        vtWebSocket.setDialogsAdapter(dialogsAdapter);
    }

    /**
     * Builds one Dialog per contact, each with unread count 0. Any exception, such as an
     * unparsable send date, ends the loop, and only the dialogs built so far are returned.
     */
    public ArrayList<Dialog> getChattors(List<ChatContact> chattorList){

        ArrayList<Dialog> dialogs = new ArrayList<>();
        try{
            ArrayList<com.braberex.app.chat.data.model.User> users = new ArrayList<>();
            Date sendDate;

            ChatMessage lastMessage;
            Message message;
            com.braberex.app.chat.data.model.User friend;
            for (ChatContact chattor : chattorList) {
                // The row's author gets the contact type as its id and an empty name.
                friend = new com.braberex.app.chat.data.model.User(chattor.getType()+"", "", "png", false);
                lastMessage = dbAccess.getLastMessage(chattor.getIdentifier(), chattor.getOwnerId());
                // A stored message with no send date gives a Message built without a date.
                if(lastMessage.getSendDate() != null) {
                    sendDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(lastMessage.getSendDate());
                    message = new Message(chattor.getIdentifier(), friend, lastMessage.getText(), sendDate);
                }else{
                    message = new Message(chattor.getIdentifier(), friend, lastMessage.getText());
                }
                String url = chattor.getImageId();
                String name = chattor.getName();
                if(chattor.getType() == 1){
                    // Type 1 uses the contact's own picture from the server: identifier abc gives
                    // <server>/getImage/abc*80.jpg/. Types 5 and 3 take a fixed name and image,
                    // and any other type keeps the stored name and image id.
                    url = cloudAPI.getServerURL()+"/getImage/"+chattor.getIdentifier()+"*80.jpg/";
                }else if(chattor.getType() == 5){
                    name = getResources().getString(R.string.general_chat_group);
                    url = cloudAPI.getServerURL()+"/getImage/groupA50.png/";
                }else if(chattor.getType() == 3){
                    name = getResources().getString(R.string.announcement_group);
                    url = cloudAPI.getServerURL()+"/getImage/announcement50.png/";
                }
                // The same empty users list is shared by every dialog.
                dialogs.add(new Dialog(chattor.getOwnerId(), chattor.getIdentifier(), name, url, users, message, 0, chattor.getType()));
            }
        }catch(Exception e){
            e.printStackTrace();
        }


        return dialogs;
    }


}
