package com.braberex.app.chat.data.model;

import com.braberex.app.chat.lib.commons.models.IDialog;

import java.util.List;

/**
 * One conversation of the local user (the owner): a friend or a group, with its last message and
 * unread count.
 */
public class Dialog implements IDialog<Message> {

    private String ownerID;
    private String id;
    private String dialogName;
    private String dialogPhoto;
    private List<User> users;
    private Message lastMessage;
    private int unreadCount;
    private int type;

    public Dialog(String ownerID, String id, String name, String photo,
                  List<User> users, Message lastMessage, int unreadCount, int type) {
        this.ownerID = ownerID;
        this.id = id;
        this.dialogName = name;
        this.dialogPhoto = photo;
        this.users = users;
        this.lastMessage = lastMessage;
        this.unreadCount = unreadCount;
        this.type = type;
    }

    public String getOwnerID() {
        return ownerID;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDialogName() {
        return dialogName;
    }

    @Override
    public String getDialogPhoto() {
        return dialogPhoto;
    }

    @Override
    public Message getLastMessage() {
        return lastMessage;
    }

    @Override
    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    @Override
    public int getUnreadCount() {
        return unreadCount;
    }

    @Override
    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getType() {
        return type;
    }
}
