/*
 * Defines the recipient table and builds records from its rows, with key lookups and updates
 * inherited from EntityKeyData. Group recipients are created with a fresh random RecipientKey. The
 * method returns that key so callers can later update the storage id, type or message expiry
 * through updateByKey. Columns left out of an insert take their defaults: NULL for type and the
 * optional blobs, false for blocked and 0 for expire_messages.
 */
package io.pelvilin.clientdata.recipient;

import io.pelvilin.clientdata.DatabaseLayer;
import io.pelvilin.clientdata.EntityKeyData;
import io.pelvilin.clientdata.Field;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldType;
import io.pelvilin.clientdata.group.GroupKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static io.pelvilin.clientdata.FieldBuilder.newField;

/**
 * Stores one row per recipient, keyed by a RecipientKey entity key. Groups and their channels
 * refer to it by _id.
 */
public class RecipientData extends EntityKeyData<RecipientRecord, RecipientKey> {

    public static final String TABLE_NAME = "recipient";

    public enum Fields implements Field {
        ID(newField("_id", FieldType.INT).withPrimaryKey(true).withAutoincrement(true)),
        ENTITY_KEY(newField("entity_key", FieldType.BLOB).withEntityKey(true).withNullable(false)),
        TYPE(newField("type", FieldType.TEXT).withDefaultNull()),
        GROUP_KEY(newField("group_key", FieldType.BLOB).withDefaultNull()),
        STORAGE_ID(newField("storage_id", FieldType.BLOB).withDefaultNull()),
        /**
         * The default false is written as 0 by withDefaultValue, and getValue reads it back with
         * getBoolean.
         */
        BLOCKED(newField("blocked", FieldType.BOOLEAN).withDefaultValue(false)),
        EXPIRE_MESSAGES(newField("expire_messages", FieldType.INT).withDefaultValue(0));

        public final Field field;

        Fields(FieldBuilder builder) {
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

    public RecipientData(DatabaseLayer databaseLayer) {
        super(databaseLayer, TABLE_NAME, List.of(Fields.values()), RecipientKey::new);
    }

    @Override
    public RecipientRecord construct(ResultSet resultSet) throws SQLException {
        // type and group_key may be NULL, so both are checked before conversion. A stored type
        // that is not one of RecipientRecord.Type's names makes valueOf throw
        // IllegalArgumentException.
        String type = Fields.TYPE.getValue(resultSet);
        byte[] groupKey = Fields.GROUP_KEY.getValue(resultSet);
        return new RecipientRecord(new RecipientKey(Fields.ENTITY_KEY.getValue(resultSet)),
                type == null ? null : RecipientRecord.Type.valueOf(type),
                groupKey == null ? null : new GroupKey(groupKey),
                Fields.STORAGE_ID.getValue(resultSet),
                Fields.BLOCKED.getValue(resultSet),
                Fields.EXPIRE_MESSAGES.getValue(resultSet));
    }

    public RecipientKey createGroupRecipient(GroupKey groupKey, byte[] storageId, boolean blocked) throws SQLException {
        RecipientKey key = new RecipientKey();
        // A HashMap is used because storageId may be null, which Map.of would reject; the column
        // then stores NULL.
        Map<Field, Object> values = new HashMap<>();
        values.put(Fields.ENTITY_KEY, key.getKey());
        // The type is stored by its enum name, which matches the valueOf in construct.
        values.put(Fields.TYPE, RecipientRecord.Type.GV2.name());
        values.put(Fields.GROUP_KEY, groupKey.getKey());
        values.put(Fields.STORAGE_ID, storageId);
        values.put(Fields.BLOCKED, blocked);
        databaseLayer.insert(TABLE_NAME).values(values).execute();
        return key;
    }

    public void updateGroupRecipient(RecipientKey key, byte[] storageId, RecipientRecord.Type type) throws SQLException {
        Map<Field, Object> values = new HashMap<>();
        values.put(Fields.STORAGE_ID, storageId);
        // type must not be null, since its name is taken.
        values.put(Fields.TYPE, type.name());
        updateByKey(key, values);
    }

    public void setExpireMessages(RecipientKey key, int expireMessages) throws SQLException {
        // Map.of works here because the boxed int is never null.
        updateByKey(key, Map.of(Fields.EXPIRE_MESSAGES, expireMessages));
    }
}
