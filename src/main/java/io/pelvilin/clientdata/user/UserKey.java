/*
 * Gives users their own EntityKey type, built with no arguments or from stored bytes.
 */
package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.EntityKey;

/**
 * The entity key of a user.
 */
public class UserKey extends EntityKey {

    public UserKey() {
    }

    public UserKey(byte[] key) {
        super(key);
    }
}
