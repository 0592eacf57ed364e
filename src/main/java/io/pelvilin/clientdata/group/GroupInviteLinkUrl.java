/*
 * Builds a shareable group link. A protobuf GroupInviteLink holding the master key and the group's
 * invite link password is serialized, encoded in URL-safe Base64 and appended to a fixed prefix.
 * forGroup computes the whole string once, and getUrl returns it.
 */
package io.pelvilin.clientdata.group;

import com.google.protobuf.ByteString;

import java.util.Base64;

import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.storageservice.protos.groups.GroupInviteLink;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;

/**
 * The invite link of a group: its master key and invite link password, serialized and encoded
 * URL-safe after the link prefix.
 */
public final class GroupInviteLinkUrl {

    private static final String GROUP_URL_PREFIX = "https://signal.group/#";

    private final String url;

    private GroupInviteLinkUrl(String url) {
        this.url = url;
    }

    public static GroupInviteLinkUrl forGroup(GroupMasterKey masterKey, DecryptedGroup group) {
        GroupInviteLink link = GroupInviteLink.newBuilder()
                .setGroupMasterKey(ByteString.copyFrom(masterKey.serialize()))
                .setInviteLinkPassword(group.getInviteLinkPassword())
                .build();
        // URL-safe Base64 writes - and _ in place of + and /. Without padding, 4 bytes give 6
        // characters instead of 8.
        return new GroupInviteLinkUrl(GROUP_URL_PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(link.toByteArray()));
    }

    public String getUrl() {
        return url;
    }
}
