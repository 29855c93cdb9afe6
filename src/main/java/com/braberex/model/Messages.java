/*
 * Wraps a single integer message id that is only readable.
 */
package com.braberex.model;

public class Messages {
    private int messageId;

    public int getMessageId() {
        return messageId;
    }
}
