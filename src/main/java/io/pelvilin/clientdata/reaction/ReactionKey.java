/*
 * Types a reaction's entity key, either new and random or built from stored bytes.
 */
package io.pelvilin.clientdata.reaction;

import io.pelvilin.clientdata.EntityKey;

/**
 * The entity key of a reaction.
 */
public class ReactionKey extends EntityKey {

    public ReactionKey() {
    }

    public ReactionKey(byte[] key) {
        super(key);
    }
}
