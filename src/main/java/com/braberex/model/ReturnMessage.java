/*
 * Wraps the integer message id returned for a sent message. It can only be read.
 */
package com.braberex.model;

public class ReturnMessage {
    private int messageID;

    public int getMessageID() {
        return messageID;
    }
}
