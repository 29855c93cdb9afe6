package com.braberex.app.chat.lib.commons.models;

/**
 * Sender of a chat message. The avatar is returned as a URL string.
 */
public interface IUser {

    /**
     * Get id of a user
     * @return
     */
    String getId();

    /**
     * get user name
     * @return
     */
    String getName();

    /**
     * Get url avatar of a user in string type
     * @return
     */
    String getAvatar();
}
