/*
 * Stores groups in the "groups" table and keeps each one linked to a recipient row, a channel and
 * a set of membership rows. Backup import, storage-record sync and decrypted group-state updates
 * all find a group by the serialized group identifier derived from its master key, so they update
 * the row already stored for an identifier instead of adding another. A new group first gets a
 * recipient and a channel, and only then is its row inserted with a fresh entity key and a random
 * distribution id. An update from a decrypted group state deletes and re-inserts the membership
 * rows. Reading a row through construct also loads its recipient and member set, so every lookup
 * issues further queries, and SQL failures are logged and rethrown as IllegalArgumentException.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.DatabaseLayer;
import io.pelvilin.clientdata.EntityKeyData;
import io.pelvilin.clientdata.Field;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldReference;
import io.pelvilin.clientdata.FieldType;
import io.pelvilin.clientdata.channel.ChannelData;
import io.pelvilin.clientdata.keyvalue.AccountStorage;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserData;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;
import org.signal.storageservice.protos.groups.local.DecryptedMember;
import org.thoughtcrime.securesms.backup.v2.proto.Backup;
import org.whispersystems.signalservice.api.groupsv2.DecryptedGroupUtil;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.internal.storage.GroupV2Record;

import static io.pelvilin.clientdata.FieldBuilder.newField;

public class GroupData extends EntityKeyData<GroupRecord, GroupKey> {

    private final static Logger LOG = Logger.getLogger(GroupData.class.getName());
    /**
     * Other tables point at this name: MembershipData.Fields.GROUP_ID declares a cascading
     * reference to this table's _id.
     */
    public static final String TABLE_NAME = "groups";

    /**
     * Owned by this instance and created in the constructor with a reference back to it, so
     * membership rows can be translated between integer ids and group keys.
     */
    private final MembershipData membershipData;
    private final ChannelData channelData;
    private final RecipientData recipientData;
    private final UserData userData;
    private final AccountStorage accountStorage;

    /**
     * Column definitions for the groups table; the constructor hands all of them, in declaration
     * order, to the base class as the table layout.
     */
    public enum Fields implements Field {
        ID(newField("_id", FieldType.INT).withPrimaryKey(true).withAutoincrement(true)),
        ENTITY_KEY(newField("entity_key", FieldType.BLOB).withEntityKey(true).withNullable(false).withDefaultValue(0)),
        /**
         * Unique and required: each group has exactly one recipient row, and deleting that
         * recipient cascades to delete the group row.
         */
        RECIPIENT_ID(newField("recipient_id", FieldType.INT).withNullable(false).withUnique(true)
                .withReference(RecipientData.TABLE_NAME, RecipientData.Fields.ID, FieldReference.OnDelete.CASCADE)),
        TITLE(newField("title", FieldType.TEXT).withDefaultNull()),
        TIMESTAMP(newField("timestamp", FieldType.LONG).withDefaultValue(0)),
        ACTIVE(newField("active", FieldType.BOOLEAN).withDefaultValue(true)),
        /**
         * Filled with a random UUID string when a group is inserted; construct parses it with
         * UUID.fromString, so any non-null value must be valid UUID text or reading the row
         * throws.
         */
        DISTRIBUTION_ID(newField("distribution_id", FieldType.TEXT).withUnique(true).withDefaultNull()),
        MASTER_KEY(newField("master_key", FieldType.BLOB).withDefaultNull()),
        /**
         * Serialized group identifier derived from the master key; this is the column that
         * createOrUpdate and updateWithAvatar match on.
         */
        GROUP_IDENTIFIER(newField("group_identifier", FieldType.BLOB).withDefaultNull()),
        /**
         * An empty string means the group has no invite link; updateWithAvatar writes "" whenever
         * the group state has no invite link password.
         */
        INVITE_LINK_URL(newField("invite_link_url", FieldType.TEXT).withDefaultValue("")),
        REVISION(newField("revision", FieldType.INT).withDefaultNull()),
        DESCRIPTION(newField("description", FieldType.TEXT).withDefaultNull()),
        DISAPPEARING_TIMER(newField("disappearing_timer", FieldType.INT).withDefaultNull()),
        WHITELISTED(newField("whitelisted", FieldType.BOOLEAN).withDefaultValue(true)),
        ARCHIVED(newField("archived", FieldType.BOOLEAN).withDefaultValue(false)),
        MARKED_UNREAD(newField("markedUnread", FieldType.BOOLEAN).withDefaultValue(false)),
        MUTED_UNTIL_TIMESTAMP(newField("muted_until_timestamp", FieldType.LONG).withDefaultValue(0)),
        DONT_NOTIFY(newField("dontnotify", FieldType.BOOLEAN).withDefaultValue(false)),
        HIDE_STORY(newField("hidestory", FieldType.BOOLEAN).withDefaultValue(false)),
        /**
         * Written from the group state's avatar in updateWithAvatar; construct does not read it
         * and passes only the avatar file to the record.
         */
        PROFILE_AVATAR_URL(newField("profile_avatar_url", FieldType.SHORT_STRING).withDefaultNull()),
        PROFILE_AVATAR_FILE(newField("profile_avatar_file", FieldType.SHORT_STRING).withDefaultNull());

        public final Field field;

        /**
         * Each builder is built once, when the enum constant is initialised, and the resulting
         * Field is shared by every caller.
         */
        private Fields(FieldBuilder builder) {
            this.field = builder.build();
        }

        @Override
        public Field getFieldImpl() {
            return field;
        }

        @Override
        public String getTableName() {
            return TABLE_NAME;
        }
    }

    public GroupData(DatabaseLayer databaseLayer, ChannelData channelData, RecipientData recipientData, UserData userData, AccountStorage accountStorage) {
        super(databaseLayer, TABLE_NAME, List.of(Fields.values()), GroupKey::new);
        // MembershipData is given this instance so that its construct and listByGroup can call
        // getKeyById and getIdByKey on groups.
        this.membershipData = new MembershipData(databaseLayer, this, userData);
        this.channelData = channelData;
        this.recipientData = recipientData;
        this.userData = userData;
        this.accountStorage = accountStorage;
    }

    public MembershipData getMembershipData() {
        return membershipData;
    }

    @Override
    public void createTable() throws SQLException {
        super.createTable();
        membershipData.createTable();
    }


    @Override
    public GroupRecord construct(ResultSet resultSet) throws SQLException {
        UUID distributionId = null;
        // The distribution id is stored as text and turned into a UUID here; a null column leaves
        // the record's distribution id null.
        String rawDistributionId = Fields.DISTRIBUTION_ID.getValue(resultSet);
        if (rawDistributionId != null) {
            distributionId = UUID.fromString(rawDistributionId);
        }
        Integer recipientId = Fields.RECIPIENT_ID.getValue(resultSet);
        RecipientRecord recipient = null;
        // The recipient is only loaded when the column holds an id; a missing recipient gives a
        // record with a null recipient.
        if (recipientId != null) {
            recipient = recipientData.findById(recipientId);
        }

        GroupKey groupKey = new GroupKey(Fields.ENTITY_KEY.getValue(resultSet));
        // Runs another query through MembershipData for each constructed row, so reading many
        // groups costs one membership query per group.
        Set<MembershipRecord> groupMembers = getGroupMembers(groupKey);

        return new GroupRecord(groupKey,
                recipient,
                Fields.TITLE.getValue(resultSet),
                Fields.DESCRIPTION.getValue(resultSet),
                Fields.DISAPPEARING_TIMER.getValue(resultSet),
                Fields.ACTIVE.getValue(resultSet),
                Fields.MASTER_KEY.getValue(resultSet),
                Fields.INVITE_LINK_URL.getValue(resultSet),
                Fields.REVISION.getValue(resultSet),
                distributionId,
                Fields.WHITELISTED.getValue(resultSet),
                Fields.ARCHIVED.getValue(resultSet),
                Fields.MARKED_UNREAD.getValue(resultSet),
                Fields.MUTED_UNTIL_TIMESTAMP.getValue(resultSet),
                Fields.DONT_NOTIFY.getValue(resultSet),
                Fields.HIDE_STORY.getValue(resultSet),
                Fields.PROFILE_AVATAR_FILE.getValue(resultSet),
                groupMembers);
    }

    /**
     * Matches on the serialized identifier bytes and builds a record from the first matching row
     * only; no match gives an empty Optional.
     */
    public Optional<GroupRecord> getGroupByGroupIdentifier(GroupIdentifier groupIdentifier) {
        try {
            try (ResultSet result = databaseLayer.select(getFields())
                    .from(getTableName())
                    .where(List.of(new DatabaseLayer.BinaryOperandField(Fields.GROUP_IDENTIFIER, groupIdentifier.serialize()))).execute()) {
                if (result.next()) {
                    return Optional.of(construct(result));
                }
            }
            return Optional.empty();
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Two-step lookup: the recipient key is first turned into its integer id, and that id is
     * matched against RECIPIENT_ID. Unlike the other finders, a missing group is reported as null,
     * not as an empty Optional.
     */
    public GroupRecord getGroupByRecipientKey(RecipientKey groupRecipientKey) {
        try {
            Integer groupRecipientId = recipientData.getIdByKey(groupRecipientKey);
            if (groupRecipientId == null) {
                // the group does not exist ;-)
                return null;
            }
            try (ResultSet result = databaseLayer.select(getFields())
                    .from(getTableName())
                    .where(List.of(new DatabaseLayer.BinaryOperandField(Fields.RECIPIENT_ID, groupRecipientId)))
                    .execute()) {
                if (result.next()) {
                    return construct(result);
                }
            }
            return null;
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Matches the stored MASTER_KEY blob against the given bytes, so the caller must pass the same
     * serialized form that was stored.
     */
    public Optional<GroupRecord> getGroupByMasterKeyBytes(byte[] masterKeyBytes) {
        try {
            try (ResultSet result = databaseLayer.select(getFields())
                    .from(getTableName())
                    .where(List.of(new DatabaseLayer.BinaryOperandField(Fields.MASTER_KEY, masterKeyBytes))).execute()) {
                if (result.next()) {
                    return Optional.of(construct(result));
                }
            }
            return Optional.empty();
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }



    /**
     * Imports a group from a backup: an invalid master key ends in IllegalArgumentException before
     * anything is written. The group is stored with no storage id and as not blocked.
     */
    public GroupKey create(Backup.Group backup) {
        GroupMasterKey masterKey;
        try {
            masterKey = new GroupMasterKey(backup.getMasterKey().toByteArray());
        } catch (InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException("Can not create a group with an invalid masterkey");
        }
        // The group identifier is derived from the master key rather than stored in the backup, so
        // the same key always maps to the same row.
        GroupSecretParams groupSecretParams = GroupSecretParams.deriveFromMasterKey(masterKey);
        GroupIdentifier groupIdentifier = groupSecretParams.getPublicParams().getGroupIdentifier();
        // Map.ofEntries gives an immutable map; it is copied into a HashMap because the insert
        // path of createOrUpdate adds the entity key, recipient id and distribution id.
        Map<Field, Object> values = new HashMap<>(Map.ofEntries(
                Map.entry(Fields.TITLE, backup.getSnapshot().getTitle().getTitle()),
                Map.entry(Fields.MASTER_KEY, backup.getMasterKey().toByteArray()),
                Map.entry(Fields.GROUP_IDENTIFIER, groupIdentifier.serialize()),
                Map.entry(Fields.WHITELISTED, backup.getWhitelisted()),
                Map.entry(Fields.HIDE_STORY, backup.getHideStory())
        ));

        return createOrUpdate(groupIdentifier, values, null, false);
    }

    /**
     * Syncs a group from a storage-service record: whitelisted, archived, marked-unread and
     * muted-until come from the record, while DONT_NOTIFY and HIDE_STORY are always reset to
     * false. The record's blocked flag only takes effect when a new recipient has to be created.
     */
    public GroupKey createOrUpdate(StorageId storageId, GroupV2Record storageRecord) {
        byte[] masterKeyBytes = storageRecord.getMasterKey().toByteArray();
        GroupMasterKey masterKey;
        try {
            masterKey = new GroupMasterKey(masterKeyBytes);
        } catch (InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
        GroupSecretParams groupSecretParams = GroupSecretParams.deriveFromMasterKey(masterKey);
        GroupIdentifier groupIdentifier = groupSecretParams.getPublicParams().getGroupIdentifier();
        Map<Field, Object> values = new HashMap<>(Map.ofEntries(
                Map.entry(Fields.MASTER_KEY, masterKeyBytes),
                Map.entry(Fields.GROUP_IDENTIFIER, groupIdentifier.serialize()),
                Map.entry(Fields.WHITELISTED, storageRecord.getWhitelisted()),
                Map.entry(Fields.ARCHIVED, storageRecord.getArchived()),
                Map.entry(Fields.MARKED_UNREAD, storageRecord.getMarkedUnread()),
                Map.entry(Fields.MUTED_UNTIL_TIMESTAMP, storageRecord.getMutedUntilTimestamp()),
                Map.entry(Fields.DONT_NOTIFY, false),
                Map.entry(Fields.HIDE_STORY, false)
        ));

        return createOrUpdate(groupIdentifier, values, storageId.getRaw(), storageRecord.getBlocked());
    }
    
    /**
     * Shared path for create and sync. If a row with this identifier exists, the given columns are
     * overwritten and the group's recipient is updated with the storage id and type GV2. Otherwise
     * a recipient and channel are created, then the row is inserted. The values map must be
     * mutable and must not contain ENTITY_KEY, so the existing key stays valid on update.
     */
    private GroupKey createOrUpdate(GroupIdentifier groupIdentifier, Map<Field, Object> values, byte[] storageId, boolean blocked) {
        try {
            Optional<GroupRecord> exists = getGroupByGroupIdentifier(groupIdentifier);
            if (exists.isPresent()) {
                databaseLayer.update(getTableName()).values(values)
                        .where(List.of(new DatabaseLayer.BinaryOperandField(Fields.ENTITY_KEY, exists.get().key().getKey())))
                        .execute();
                // The row is read again only to reach its recipient key; orElseThrow would fire
                // only if the row vanished between the update and this read.
                GroupRecord groupRecord = getGroupByGroupIdentifier(groupIdentifier).orElseThrow();
                recipientData.updateGroupRecipient(groupRecord.recipient().key(), storageId, RecipientRecord.Type.GV2);
                // The key from the first lookup can be returned because the update never changes
                // ENTITY_KEY.
                return exists.get().key();
            } else {
                GroupKey groupKey = new GroupKey();
                // The recipient is created before the group row because RECIPIENT_ID is required
                // and its integer id is only known once the recipient exists.
                RecipientKey groupRecipientKey = recipientData.createGroupRecipient(groupKey, storageId, blocked);

                // A channel is opened for the new group's recipient before the group row itself is
                // inserted.
                channelData.createForRecipient(groupRecipientKey);

                values.put(Fields.ENTITY_KEY, groupKey.getKey());
                values.put(Fields.RECIPIENT_ID, recipientData.getIdByKey(groupRecipientKey));
                // A new random distribution id is assigned only on insert; later updates keep the
                // stored one.
                values.put(Fields.DISTRIBUTION_ID, UUID.randomUUID().toString());

                databaseLayer.insert(getTableName()).values(values).execute();
                return groupKey;
            }

        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Same as updateWithAvatar without an avatar file, so the stored PROFILE_AVATAR_FILE is left
     * unchanged.
     */
    public GroupKey update(GroupMasterKey masterKey, DecryptedGroup groupState) {
        return updateWithAvatar(masterKey, groupState, null);
    }

    /**
     * Applies a decrypted group state to a group that must already exist; if none has this
     * identifier, it throws IllegalStateException. It rewrites title, active flag, revision,
     * description, avatar URL, master key and invite link, replaces all membership rows, and
     * applies the disappearing-message timer when the state has one.
     */
    public GroupKey updateWithAvatar(GroupMasterKey masterKey, DecryptedGroup groupState, String avatarFile) {
        LOG.info("update group named " + groupState.getTitle() + " with avatar " + groupState.getAvatar());
        GroupSecretParams groupSecretParams = GroupSecretParams.deriveFromMasterKey(masterKey);
        GroupIdentifier groupIdentifier = groupSecretParams.getPublicParams().getGroupIdentifier();

        GroupRecord existing = getGroupByGroupIdentifier(groupIdentifier).orElseThrow(() -> new IllegalStateException("A group with GroupId " + groupIdentifier + " should already exist!"));

        // Requires the account's own ACI to decide whether this account still belongs to the
        // group.
        ServiceId.Aci aci = accountStorage.requireAci();

        // The group counts as active if the account is a full member or a pending member. For
        // example, an account that was removed appears in neither list, so ACTIVE becomes false.
        boolean active = DecryptedGroupUtil.findMemberByAci(groupState.getMembersList(), aci).isPresent()
                || DecryptedGroupUtil.findPendingByServiceId(groupState.getPendingMembersList(), aci).isPresent();

        Map<Field, Object> values = new HashMap<>(Map.ofEntries(
                Map.entry(Fields.TITLE, groupState.getTitle()),
                Map.entry(Fields.ACTIVE, active),
                Map.entry(Fields.REVISION, groupState.getRevision()),
                Map.entry(Fields.DESCRIPTION, groupState.getDescription()),
                Map.entry(Fields.PROFILE_AVATAR_URL, groupState.getAvatar()),
                Map.entry(Fields.MASTER_KEY, masterKey.serialize())
        ));
        // A null avatarFile leaves the previously stored file path in place instead of clearing
        // it.
        if (avatarFile != null) {
            values.put(Fields.PROFILE_AVATAR_FILE, avatarFile);
        }
        // No invite link password means no invite link, so the stored URL is cleared to an empty
        // string. Otherwise the URL is built from the master key and the group state.
        if (groupState.getInviteLinkPassword().isEmpty()) {
            values.put(Fields.INVITE_LINK_URL, "");
        } else {
            values.put(Fields.INVITE_LINK_URL, GroupInviteLinkUrl.forGroup(masterKey, groupState).getUrl());
        }

        try {
            // The integer id is fetched before the membership rows are touched; it is the GROUP_ID
            // value for both the delete and the re-insert.
            Integer existingId = getIdByKey(existing.key());

            databaseLayer.update(getTableName()).values(values).where(List.of(new DatabaseLayer.BinaryOperandField(Fields.ENTITY_KEY, existing.key().getKey()))).execute();

            // clear any existing membership records for this group
            databaseLayer.delete(membershipData.getTableName()).where(
                    List.of(new DatabaseLayer.BinaryOperandField(MembershipData.Fields.GROUP_ID, existingId))).execute();

            // store the new membership
            List<MembershipRecord> membershipRecords = getMembershipRecordsFromDecryptedMembers(existing.key(), groupState.getMembersList());

            // A group state with no members leaves the group with no membership rows, and the bulk
            // insert is skipped entirely.
            if (!membershipRecords.isEmpty()) {
                List<List<DatabaseLayer.InsertableField>> membershipValues = membershipRecords.stream()
                        .map(membership -> {
                            try {
                                // The lambda catches SQLException itself because checked
                                // exceptions cannot leave a stream mapping function; it is
                                // rethrown unchecked, like the rest of this class.
                                Integer userId = userData.getIdByKey(membership.userKey());
                                return List.of(
                                        new DatabaseLayer.InsertableField(MembershipData.Fields.GROUP_ID, existingId),
                                        new DatabaseLayer.InsertableField(MembershipData.Fields.USER_ID, userId),
                                        new DatabaseLayer.InsertableField(MembershipData.Fields.ROLE, membership.role().getNumber())
                                );
                            } catch (SQLException ex) {
                                LOG.log(Level.SEVERE, null, ex);
                                throw new IllegalArgumentException(ex);
                            }
                        })
                        .collect(Collectors.toList());
                databaseLayer.insert(membershipData.getTableName()).bulkValues(membershipValues).execute();
            }

            // The timer is only applied when the state has one; modifyExpirationTime writes it to
            // both the group row and its recipient.
            if (groupState.hasDisappearingMessagesTimer()) {
                modifyExpirationTime(existing.key(), groupState.getDisappearingMessagesTimer().getDuration());
            }

            return existing.key();
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Turns decrypted members into membership records. An ACI that fails to parse is logged and
     * that member is skipped. An ACI not yet known is stored as a new user together with the
     * member's profile key, and an invalid profile key is logged but the user is kept without it.
     * The result is sorted by user key and cannot be modified.
     */
    private List<MembershipRecord> getMembershipRecordsFromDecryptedMembers(GroupKey groupKey, List<DecryptedMember> decryptedMembers) {

        return decryptedMembers.stream()
                .map(member -> {
                    ServiceId.Aci aci = null;
                    try {
                        aci = ServiceId.Aci.parseFromBinary(member.getAciBytes().toByteArray());
                    } catch (ServiceId.InvalidServiceIdException ex) {
                        LOG.log(Level.SEVERE, null, ex);
                    }
                    if (aci == null) return null;
                    // unknown members are stored as new users with their profile key
                    UserKey userKey = userData.getByAci(aci);
                    if (userKey == null) {
                        userKey = userData.store(aci, null);
                        try {
                            userData.setProfileKey(userKey, new ProfileKey(member.getProfileKey().toByteArray()));
                        } catch (InvalidInputException ex) {
                            LOG.log(Level.SEVERE, null, ex);
                        }
                    }
                    // The user is re-read by key, so the record carries the stored user's key even
                    // when it was just created.
                    UserDbRecord user = userData.findByKey(userKey);
                    return new MembershipRecord(groupKey, user.key(), member.getRole());
                }).filter(membership -> membership != null)
                .sorted(Comparator.comparing(MembershipRecord::userKey))
                .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Modifies the expiration timer of the group and of its recipient.
     */
    public GroupRecord modifyExpirationTime(GroupKey groupKey, int duration) {
        try {
            // The group is read before the update only to get its recipient key; it is read again
            // afterwards so the returned record carries the new timer.
            GroupRecord group = findByKey(groupKey);
            databaseLayer.update(getTableName()).values(Map.of(Fields.DISAPPEARING_TIMER, duration)).where(List.of(new DatabaseLayer.BinaryOperandField(Fields.ENTITY_KEY, groupKey.getKey()))).execute();
            recipientData.setExpireMessages(group.recipient().key(), duration);
            return findByKey(groupKey);
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Returns a new set built from the membership table on each call; a group whose id cannot be
     * found yields an empty set.
     */
    public Set<MembershipRecord> getGroupMembers(GroupKey groupKey) {
        return membershipData.listByGroup(groupKey);
    }

}
