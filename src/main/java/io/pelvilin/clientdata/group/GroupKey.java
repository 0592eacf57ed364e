/*
 * Types a group's entity key, so equals never matches it with another key class.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.EntityKey;

/**
 * The entity key of a group.
 */
public class GroupKey extends EntityKey {

    public GroupKey() {
    }

    public GroupKey(byte[] key) {
        super(key);
    }
}
