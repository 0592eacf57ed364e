/*
 * Defines a two-column message table, an autoincrement _id and a non-null entity_key blob, and
 * takes its key lookups from EntityKeyData. MessageKey::new is the factory that turns stored bytes
 * into a key, and construct builds a record from the entity_key column alone.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.DatabaseLayer;
import io.pelvilin.clientdata.EntityKeyData;
import io.pelvilin.clientdata.Field;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import static io.pelvilin.clientdata.FieldBuilder.newField;

/**
 * Stores one row per message, keyed by a MessageKey entity key. Quotes and reactions refer to it
 * by _id.
 */
public class MessageData extends EntityKeyData<MessageDbRecord, MessageKey> {

    public static final String TABLE_NAME = "message";

    public enum Fields implements Field {
        ID(newField("_id", FieldType.INT).withPrimaryKey(true).withAutoincrement(true)),
        /**
         * withEntityKey marks the column that EntityKeyData looks up by; it adds nothing to the
         * SQL definition.
         */
        ENTITY_KEY(newField("entity_key", FieldType.BLOB).withEntityKey(true).withNullable(false));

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

    public MessageData(DatabaseLayer databaseLayer) {
        super(databaseLayer, TABLE_NAME, List.of(Fields.values()), MessageKey::new);
    }

    @Override
    public MessageDbRecord construct(ResultSet resultSet) throws SQLException {
        // The column is NOT NULL, so a stored row always yields key bytes here.
        return new MessageDbRecord(new MessageKey(Fields.ENTITY_KEY.getValue(resultSet)));
    }
}
