/*
 * Wraps a byte array as a row key. The no-argument constructor draws 16 bytes from a shared
 * SecureRandom; the other constructor wraps bytes read back from the database.
 */
package io.pelvilin.clientdata;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The key by which callers name a row: 16 random bytes when new, stored in the entity_key column.
 * Equal, hashed and ordered by its bytes.
 */
public abstract class EntityKey implements Comparable<EntityKey> {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] key;

    protected EntityKey() {
        this.key = new byte[16];
        RANDOM.nextBytes(key);
    }

    protected EntityKey(byte[] key) {
        // The array is kept and returned without a copy, so writing into it changes equality and
        // hash.
        this.key = key;
    }

    public byte[] getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        // Equality requires the same class, so a GroupKey and a MessageKey with equal bytes are
        // not equal.
        return other != null && other.getClass() == getClass() && Arrays.equals(key, ((EntityKey) other).key);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(key);
    }

    @Override
    public int compareTo(EntityKey other) {
        return Arrays.compare(key, other.key);
    }
}
