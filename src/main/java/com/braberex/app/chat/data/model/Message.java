package com.braberex.app.chat.data.model;

import com.braberex.app.chat.lib.commons.models.IMessage;
import com.braberex.app.chat.lib.commons.models.MessageContentType;

import java.util.Date;

/**
 * A chat message. The id is the conversation id, so it is not unique per message. The image URL
 * is null for text messages.
 */
public class Message implements IMessage, MessageContentType.Image {

    private String id;
    private String text;
    private Date createdAt;
    private User user;
    private String imageUrl;

    public Message(String id, User user, String text) {
        this(id, user, text, new Date());
    }

    public Message(String id, User user, String text, Date createdAt) {
        this.id = id;
        this.user = user;
        this.text = text;
        this.createdAt = createdAt;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
