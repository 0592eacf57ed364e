package org.whispersystems.signalservice.api.storage;

/**
 * Stand-in for the messaging library's storage-service id: the raw bytes of a record's id.
 */
public final class StorageId {

    private final byte[] raw;

    public StorageId(byte[] raw) {
        this.raw = raw;
    }

    public byte[] getRaw() {
        return raw;
    }
}
