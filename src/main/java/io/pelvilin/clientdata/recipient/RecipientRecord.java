/*
 * Holds one recipient row as read back; GV2 is the only type, and expireMessages carries the
 * group's disappearing timer.
 */
package io.pelvilin.clientdata.recipient;

import io.pelvilin.clientdata.group.GroupKey;

/**
 * A recipient: for a group, its group key, storage-service id and blocked flag.
 */
public record RecipientRecord(RecipientKey key, Type type, GroupKey groupKey, byte[] storageId, boolean blocked, int expireMessages) {

    public enum Type {
        GV2
    }
}
