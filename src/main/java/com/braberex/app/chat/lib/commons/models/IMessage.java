package com.braberex.app.chat.lib.commons.models;

import java.util.Date;

/**
 * A chat message as shown in the message list: its id, text, creation time and sender.
 */
public interface IMessage {
    /**
     * Get id of the message
     * @return
     */
    String getId();

    /**
     * Get text content of the message
     * @return
     */
    String getText();

    /**
     * Get time create message
     * @return
     */
    Date getCreatedAt();

    /**
     * Get Sender of the message
     * @return
     */
    IUser getUser();
}
