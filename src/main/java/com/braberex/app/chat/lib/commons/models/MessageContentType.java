package com.braberex.app.chat.lib.commons.models;

/**
 * This interface defines method for content type messages which will extends the IMessage interface
 * Each content type defines different methods related to the type
 */
public interface MessageContentType extends IMessage {
    /**
     * Interface for implement a image message
     */
    interface Image extends IMessage {
        /**
         * image to be shown in the message list
         * @return url of the image
         */
        public String getImageUrl();
    }
}
