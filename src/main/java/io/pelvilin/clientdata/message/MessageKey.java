/*
 * Types a message's entity key, either new and random or built from stored bytes.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.EntityKey;

/**
 * The entity key of a message.
 */
public class MessageKey extends EntityKey {

    public MessageKey() {
    }

    public MessageKey(byte[] key) {
        super(key);
    }
}
