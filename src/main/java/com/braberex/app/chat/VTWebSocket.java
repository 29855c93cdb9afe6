/*
 * Application subclass that holds chat state shared between screens, which reach it by casting
 * getApplication(). That cast only succeeds when the manifest names this class as the application.
 * It keeps the WebSocket client, the shown dialog and message list adapters, the open conversation
 * and its id, the group-chat block flag and a main activity reference. Each is a public field with
 * a plain getter and setter.
 */
package com.braberex.app.chat;

import android.app.Application;

import com.braberex.app.AMapsActivity;
import com.braberex.app.chat.data.model.Chattor;
import com.braberex.app.chat.data.model.Dialog;
import com.braberex.app.chat.data.model.Message;
import com.braberex.app.chat.lib.dialogs.DialogsListAdapter;
import com.braberex.app.chat.lib.messages.MessagesListAdapter;

import org.java_websocket.client.WebSocketClient;

public class VTWebSocket extends Application {

    public WebSocketClient webSocketClient;
    /**
     * Set by the dialog list screen and reset to null when it leaves.
     */
    public DialogsListAdapter<Dialog> dialogsAdapter = null;
    public MessagesListAdapter<Message> messagesAdapter = null;
    /**
     * Set on a dialog tap and cleared to null when the message screen is left by its back button.
     */
    public String currentChattorID = null;
    /**
     * False until the message screen copies the user's setting in.
     */
    public boolean blockGroupChat;
    /**
     * Written on a dialog tap and read in DefaultMessagesActivity.onCreate.
     */
    public Chattor currentChattor;
    public AMapsActivity mainActivity;

    public void setWebSocketClient(WebSocketClient webSocketClient){
        this.webSocketClient = webSocketClient;
    }

    public WebSocketClient getWebSocketClient(){
        return this.webSocketClient;
    }

    public void setDialogsAdapter(DialogsListAdapter<Dialog> adapter){
        this.dialogsAdapter = adapter;
    }

    public DialogsListAdapter<Dialog> getDialogsAdapter(){
        return this.dialogsAdapter;
    }

    public void setMessagesAdapter(MessagesListAdapter<Message> adapter){
        this.messagesAdapter = adapter;
    }
    public MessagesListAdapter<Message> getMessagesAdapter(){
        return this.messagesAdapter;
    }
    public void setCurrentChattorID(String currentChattorID){
        this.currentChattorID = currentChattorID;
    }

    public String getCurrentChattorID(){
        return this.currentChattorID;
    }

    public void setBlockGroupChat(boolean blockGroupChat){
        this.blockGroupChat = blockGroupChat;
    }

    public boolean isBlockGroupChat(){
        return this.blockGroupChat;
    }

    public Chattor getCurrentChattor(){
        return this.currentChattor;
    }

    public void setCurrentChattor(Chattor currentChattor){
        this.currentChattor = currentChattor;
    }

   public void setMainActivity(AMapsActivity mainActivity){
        this.mainActivity = mainActivity;
   }

   public AMapsActivity getMainActivity(){
        return this.mainActivity;
   }
}
