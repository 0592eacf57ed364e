/*
 * Tests GroupData against real tables, starting from the schema text generated from field
 * declarations and its delete cascades. Most tests first import a group with create from a backup
 * record. They then drive it through update, updateWithAvatar, createOrUpdate or the lookups.
 * Results are read back through findByKey; where GroupRecord has no accessor, raw SQL row counts
 * are used instead. The helpers build a backup with a fixed title, derive the public group
 * identifier, build decrypted members and read CREATE statements.
 */
package io.pelvilin.clientdata.group;

import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.TablesTest;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserKey;

import java.sql.ResultSet;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.storageservice.protos.groups.GroupInviteLink;
import org.signal.storageservice.protos.groups.Member;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;
import org.signal.storageservice.protos.groups.local.DecryptedMember;
import org.signal.storageservice.protos.groups.local.DecryptedPendingMember;
import org.signal.storageservice.protos.groups.local.DecryptedTimer;
import org.thoughtcrime.securesms.backup.v2.proto.Backup;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.internal.storage.GroupV2Record;

import static org.junit.jupiter.api.Assertions.*;

class GroupDataTest extends TablesTest {

    /**
     * Only the master key and hideStory vary; the title is fixed to "Climbers" and whitelisted is
     * left unset.
     */
    private static Backup.Group backup(GroupMasterKey masterKey, boolean hideStory) {
        return Backup.Group.newBuilder().setMasterKey(ByteString.copyFrom(masterKey.serialize())).setHideStory(hideStory)
                .setSnapshot(Backup.GroupSnapshot.newBuilder().setTitle(Backup.GroupAttributeBlob.newBuilder().setTitle("Climbers")))
                .build();
    }

    /**
     * Derived from the master key through the group's public params, the value
     * getGroupByGroupIdentifier is queried with.
     */
    private static GroupIdentifier identifier(GroupMasterKey masterKey) {
        return GroupSecretParams.deriveFromMasterKey(masterKey).getPublicParams().getGroupIdentifier();
    }

    /**
     * aciBytes takes the binary service-id form, not the string form.
     */
    private static DecryptedMember member(ServiceId.Aci aci, Member.Role role, byte[] profileKey) {
        return DecryptedMember.newBuilder().setAciBytes(ByteString.copyFrom(aci.toServiceIdBinary())).setRole(role)
                .setProfileKey(ByteString.copyFrom(profileKey)).build();
    }

    /**
     * sqlite_master keeps each table's CREATE statement, so column clauses can be checked as text;
     * the name is spliced into the SQL and must be a plain table name.
     */
    private String tableSql(String table) throws Exception {
        try (ResultSet result = connection.createStatement().executeQuery("SELECT sql FROM sqlite_master WHERE name = '" + table + "'")) {
            return result.getString(1);
        }
    }

    @Test
    void createsTablesAsTheirFieldsDeclare() throws Exception {
        String groups = tableSql("groups");
        // Each substring is one clause generated from a field declaration: primary key with
        // autoincrement, a unique non-null foreign key cascading on delete, text and boolean
        // defaults, and SET NULL for a deleted quoted message.
        assertTrue(groups.contains("_id INTEGER PRIMARY KEY AUTOINCREMENT"));
        assertTrue(groups.contains("recipient_id INTEGER NOT NULL UNIQUE REFERENCES recipient(_id) ON DELETE CASCADE"));
        assertTrue(groups.contains("invite_link_url TEXT DEFAULT ''"));
        assertTrue(groups.contains("active BOOLEAN DEFAULT 1"));
        assertTrue(tableSql("group_membership").contains("group_id INTEGER NOT NULL DEFAULT 0 REFERENCES groups(_id) ON DELETE CASCADE"));
        assertTrue(tableSql("quote").contains("quoted_message_id INTEGER REFERENCES message(_id) ON DELETE SET NULL"));
        assertTrue(tableSql("reaction").contains("emoji TEXT NOT NULL"));

        GroupMasterKey masterKey = newMasterKey();
        GroupKey key = groupData.create(backup(masterKey, false));
        groupData.update(masterKey, DecryptedGroup.newBuilder().addMembers(member(accountAci, Member.Role.DEFAULT, randomBytes(32))).build());
        assertEquals(1, count("group_membership"));
        // Deleting every recipient row must cascade to groups and from there to group_membership;
        // SQLite applies this only when foreign keys are enforced on the connection.
        databaseLayer.delete("recipient").where(List.of()).execute();
        assertNull(groupData.findByKey(key));
        assertEquals(0, count("group_membership"));
    }

    @Test
    void importsGroupFromBackup() throws Exception {
        GroupMasterKey masterKey = newMasterKey();
        GroupRecord group = groupData.findByKey(groupData.create(backup(masterKey, true)));
        assertEquals("Climbers", group.title());
        assertArrayEquals(masterKey.serialize(), group.masterKey());
        // whitelisted is false because the backup helper never sets it.
        assertFalse(group.whitelisted());
        assertTrue(group.hideStory());
        // A distribution id is generated on import even though the backup carries none.
        assertNotNull(group.distributionId());
        assertEquals(RecipientRecord.Type.GV2, group.recipient().type());
        assertFalse(group.recipient().blocked());
        // A backup import carries no storage-service id, so storageId stays null.
        assertNull(group.recipient().storageId());
        // Import also creates exactly one channel row for the group's recipient, matched through
        // the recipient's row id.
        assertEquals(1, count("channel WHERE recipient_id = " + recipientData.getIdByKey(group.recipient().key())));
    }

    @Test
    void appliesStorageRecordToKnownAndNewGroups() throws Exception {
        GroupMasterKey masterKey = newMasterKey();
        GroupKey key = groupData.create(backup(masterKey, true));
        // dontNotify is set in SQL on every row so the storage record below can be shown to reset
        // it.
        databaseLayer.update("groups").values(Map.of(GroupData.Fields.DONT_NOTIFY, true)).where(List.of()).execute();
        GroupRecord before = groupData.findByKey(key);
        // 5_000_000_000 is above the int maximum of about 2.1 billion, so reading it back intact
        // shows the timestamp is kept as a long.
        GroupV2Record record = GroupV2Record.newBuilder().setMasterKey(ByteString.copyFrom(masterKey.serialize()))
                .setArchived(true).setBlocked(true).setMutedUntilTimestamp(5_000_000_000L).build();

        // A record whose master key matches an existing group updates that group and returns its
        // existing key.
        assertEquals(key, groupData.createOrUpdate(new StorageId(new byte[]{7}), record));
        GroupRecord after = groupData.findByKey(key);
        // The recipient and distribution id survive. archived and muted come from the record.
        // dontNotify and hideStory are unset in the record, so both end up false.
        assertEquals(before.recipient().key(), after.recipient().key());
        assertEquals(before.distributionId(), after.distributionId());
        assertTrue(after.archived());
        assertEquals(5_000_000_000L, after.mutedUntilTimestamp());
        assertFalse(after.dontNotify());
        assertFalse(after.hideStory());
        // The storage id is replaced by the one passed in, yet blocked stays false for an existing
        // group although the record sets it.
        assertArrayEquals(new byte[]{7}, after.recipient().storageId());
        assertFalse(after.recipient().blocked());

        // An unknown master key creates a new group, taking blocked, storage id and archived from
        // the record, with a newly generated distribution id.
        GroupRecord created = groupData.findByKey(groupData.createOrUpdate(new StorageId(new byte[]{8}),
                record.toBuilder().setMasterKey(ByteString.copyFrom(randomBytes(32))).build()));
        assertTrue(created.recipient().blocked());
        assertArrayEquals(new byte[]{8}, created.recipient().storageId());
        assertTrue(created.archived());
        assertNotEquals(after.distributionId(), created.distributionId());
    }

    @Test
    void updatesGroupFromDecryptedState() throws Exception {
        GroupMasterKey masterKey = newMasterKey();
        GroupKey key = groupData.create(backup(masterKey, false));
        ServiceId.Aci other = new ServiceId.Aci(UUID.randomUUID());
        byte[] profileKey = randomBytes(32);
        // Title, description, revision, avatar path, two members, an invite password and a 60
        // timer are applied in one call.
        DecryptedGroup state = DecryptedGroup.newBuilder().setTitle("Ropes").setDescription("Weekly").setRevision(3).setAvatar("avatars/1")
                .addMembers(member(accountAci, Member.Role.ADMINISTRATOR, randomBytes(32)))
                .addMembers(member(other, Member.Role.DEFAULT, profileKey))
                .setInviteLinkPassword(ByteString.copyFrom(randomBytes(16)))
                .setDisappearingMessagesTimer(DecryptedTimer.newBuilder().setDuration(60)).build();

        // updateWithAvatar also records the local avatar file name and returns the group's key.
        assertEquals(key, groupData.updateWithAvatar(masterKey, state, "avatar.jpg"));
        GroupRecord group = groupData.findByKey(key);
        assertEquals("Ropes", group.title());
        assertEquals("Weekly", group.description());
        assertEquals(3, group.revision());
        // GroupRecord exposes no avatar path, so a row count on profile_avatar_url checks it.
        assertEquals(1, count("groups WHERE profile_avatar_url = 'avatars/1'"));
        assertEquals("avatar.jpg", group.profileAvatarFile());
        // active is true because the account ACI is among the members.
        assertTrue(group.active());
        assertEquals(60, group.disappearingTimer());
        // The timer is copied onto the group's recipient as expireMessages.
        assertEquals(60, group.recipient().expireMessages());
        String prefix = "https://signal.group/#";
        assertTrue(group.inviteLinkUrl().startsWith(prefix));
        // The link is the prefix followed by a URL-safe Base64 GroupInviteLink message; decoding
        // it must recover the master key and the password.
        GroupInviteLink link = GroupInviteLink.parseFrom(Base64.getUrlDecoder().decode(group.inviteLinkUrl().substring(prefix.length())));
        assertArrayEquals(masterKey.serialize(), link.getGroupMasterKey().toByteArray());
        assertEquals(state.getInviteLinkPassword(), link.getInviteLinkPassword());
        // A member the users table had not seen gets a user row carrying that member's profile
        // key.
        UserKey otherKey = userData.getByAci(other);
        assertArrayEquals(profileKey, userData.findByKey(otherKey).profileKey());
        assertEquals(Set.of(new MembershipRecord(key, userData.getByAci(accountAci), Member.Role.ADMINISTRATOR),
                new MembershipRecord(key, otherKey, Member.Role.DEFAULT)), group.members());

        // The second state lists only other, now as administrator, and sets no invite password,
        // timer or avatar.
        groupData.update(masterKey, DecryptedGroup.newBuilder().setTitle("Ropes").addMembers(member(other, Member.Role.ADMINISTRATOR, profileKey)).build());
        group = groupData.findByKey(key);
        // Memberships are replaced, not merged: the account's row is gone and other's role
        // changed.
        assertEquals(Set.of(new MembershipRecord(key, otherKey, Member.Role.ADMINISTRATOR)), group.members());
        // With no password the invite link becomes the empty string.
        assertEquals("", group.inviteLinkUrl());
        // active turns false because the account is no longer a member.
        assertFalse(group.active());
        // The timer and avatar file keep their earlier values because this state omits them.
        assertEquals(60, group.disappearingTimer());
        assertEquals("avatar.jpg", group.profileAvatarFile());
        // Still two users, so other's existing user row was reused rather than duplicated.
        assertEquals(2, count("users"));

        // Being a pending member, listed by service id, also makes the group active.
        groupData.update(masterKey, DecryptedGroup.newBuilder().addPendingMembers(DecryptedPendingMember.newBuilder()
                .setServiceIdBytes(ByteString.copyFrom(accountAci.toServiceIdBinary()))).build());
        assertTrue(groupData.findByKey(key).active());
    }

    @Test
    void findsGroupByIdentifierRecipientAndMasterKey() throws Exception {
        GroupMasterKey masterKey = newMasterKey();
        GroupKey key = groupData.create(backup(masterKey, false));
        // All three lookups reach the same group, whether the caller starts from the derived
        // identifier, the recipient key or the raw master key bytes.
        GroupRecord group = groupData.getGroupByGroupIdentifier(identifier(masterKey)).orElseThrow();
        assertEquals(key, group.key());
        assertEquals(key, groupData.getGroupByRecipientKey(group.recipient().key()).key());
        assertEquals(key, groupData.getGroupByMasterKeyBytes(masterKey.serialize()).orElseThrow().key());

        // For a group that does not exist, the identifier and master-key lookups return empty
        // Optionals, while the recipient lookup returns null.
        GroupMasterKey unknown = newMasterKey();
        assertTrue(groupData.getGroupByGroupIdentifier(identifier(unknown)).isEmpty());
        assertTrue(groupData.getGroupByMasterKeyBytes(unknown.serialize()).isEmpty());
        assertNull(groupData.getGroupByRecipientKey(new RecipientKey()));
        // A recipient whose group key has no group row also yields null.
        assertNull(groupData.getGroupByRecipientKey(recipientData.createGroupRecipient(new GroupKey(), null, false)));
    }

    @Test
    void setsTimerOnGroupAndRecipient() throws Exception {
        // modifyExpirationTime returns the updated record, and 3600 lands on both the group and
        // its recipient.
        GroupRecord group = groupData.modifyExpirationTime(groupData.create(backup(newMasterKey(), false)), 3600);
        assertEquals(3600, group.disappearingTimer());
        assertEquals(3600, group.recipient().expireMessages());
    }

    @Test
    void listsMembersWithRoles() throws Exception {
        GroupMasterKey masterKey = newMasterKey();
        GroupKey key = groupData.create(backup(masterKey, false));
        groupData.update(masterKey, DecryptedGroup.newBuilder()
                .addMembers(member(accountAci, Member.Role.ADMINISTRATOR, randomBytes(32)))
                .addMembers(member(new ServiceId.Aci(UUID.randomUUID()), Member.Role.DEFAULT, randomBytes(32))).build());
        Set<MembershipRecord> members = groupData.getGroupMembers(key);
        // getGroupMembers matches the membership table's own listByGroup for the same key.
        assertEquals(members, groupData.getMembershipData().listByGroup(key));
        assertEquals(Set.of(Member.Role.ADMINISTRATOR, Member.Role.DEFAULT), members.stream().map(MembershipRecord::role).collect(Collectors.toSet()));
        // An unknown group key gives an empty set rather than null.
        assertTrue(groupData.getGroupMembers(new GroupKey()).isEmpty());
    }

    @Test
    void rejectsInvalidMasterKeysAndUnknownGroups() throws Exception {
        // 31 bytes is one short of a master key, so both the backup import and the storage path
        // throw IllegalArgumentException.
        ByteString invalid = ByteString.copyFrom(randomBytes(31));
        assertThrows(IllegalArgumentException.class, () -> groupData.create(Backup.Group.newBuilder().setMasterKey(invalid).build()));
        assertThrows(IllegalArgumentException.class,
                () -> groupData.createOrUpdate(new StorageId(new byte[]{1}), GroupV2Record.newBuilder().setMasterKey(invalid).build()));
        // Neither failed attempt leaves a group or recipient row behind.
        assertEquals(0, count("groups"));
        assertEquals(0, count("recipient"));
        GroupMasterKey unknown = newMasterKey();
        // update on a master key with no stored group throws IllegalStateException instead of
        // creating one.
        assertThrows(IllegalStateException.class, () -> groupData.update(unknown, DecryptedGroup.getDefaultInstance()));
    }
}
