package com.braberex.app.chat.lib.commons.models;

/**
 * A conversation as shown in the dialog list: its id, photo, name, last message and unread count.
 */
public interface IDialog<MESSAGE extends IMessage> {

    String getId();

    String getDialogPhoto();

    String getDialogName();

    MESSAGE getLastMessage();

    void setLastMessage(MESSAGE message);

    int getUnreadCount();

    void setUnreadCount(int unreadCount);
}
