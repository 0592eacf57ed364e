/*
 * Types a quote's entity key, either new and random or built from stored bytes.
 */
package io.pelvilin.clientdata.quote;

import io.pelvilin.clientdata.EntityKey;

/**
 * The entity key of a quote.
 */
public class QuoteKey extends EntityKey {

    public QuoteKey() {
    }

    public QuoteKey(byte[] key) {
        super(key);
    }
}
