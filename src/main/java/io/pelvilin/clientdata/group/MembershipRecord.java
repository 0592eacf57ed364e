package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.user.UserKey;

import org.signal.storageservice.protos.groups.Member;

/**
 * A user's membership of a group, with its role.
 */
public record MembershipRecord(GroupKey groupKey, UserKey userKey, Member.Role role) {
}
