package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.recipient.RecipientRecord;

import java.util.Set;
import java.util.UUID;

/**
 * A row of the groups table with its recipient and members.
 */
public record GroupRecord(GroupKey key,
                          RecipientRecord recipient,
                          String title,
                          String description,
                          Integer disappearingTimer,
                          boolean active,
                          byte[] masterKey,
                          String inviteLinkUrl,
                          Integer revision,
                          UUID distributionId,
                          boolean whitelisted,
                          boolean archived,
                          boolean markedUnread,
                          long mutedUntilTimestamp,
                          boolean dontNotify,
                          boolean hideStory,
                          String profileAvatarFile,
                          Set<MembershipRecord> members) {
}
