/*
 * Gives recipients their own EntityKey type, built with no arguments or from stored key bytes.
 */
package io.pelvilin.clientdata.recipient;

import io.pelvilin.clientdata.EntityKey;

/**
 * The entity key of a recipient.
 */
public class RecipientKey extends EntityKey {

    public RecipientKey() {
    }

    public RecipientKey(byte[] key) {
        super(key);
    }
}
