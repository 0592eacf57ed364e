/*
 * Keeps a channel table that links each channel row to a recipient row by _id. Reads and writes
 * both go through RecipientData. createForRecipient resolves the caller's RecipientKey to its _id
 * before inserting, and construct maps a row's recipient_id back to a key with one further query
 * per row.
 */
package io.pelvilin.clientdata.channel;

import io.pelvilin.clientdata.BaseData;
import io.pelvilin.clientdata.DatabaseLayer;
import io.pelvilin.clientdata.Field;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldReference;
import io.pelvilin.clientdata.FieldType;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.recipient.RecipientKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import static io.pelvilin.clientdata.FieldBuilder.newField;

/**
 * Stores one channel per recipient; a channel is read back as the key of its recipient.
 */
public class ChannelData extends BaseData<RecipientKey> {

    public static final String TABLE_NAME = "channel";

    private final RecipientData recipientData;

    public enum Fields implements Field {
        ID(newField("_id", FieldType.INT).withPrimaryKey(true).withAutoincrement(true)),
        /**
         * UNIQUE allows one channel per recipient, so a second insert for the same recipient fails
         * with an SQLException. CASCADE removes the channel when its recipient row is deleted.
         */
        RECIPIENT_ID(newField("recipient_id", FieldType.INT).withNullable(false).withUnique(true)
                .withReference(RecipientData.TABLE_NAME, RecipientData.Fields.ID, FieldReference.OnDelete.CASCADE));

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

    public ChannelData(DatabaseLayer databaseLayer, RecipientData recipientData) {
        super(databaseLayer, TABLE_NAME, List.of(Fields.values()));
        this.recipientData = recipientData;
    }

    @Override
    public RecipientKey construct(ResultSet resultSet) throws SQLException {
        return recipientData.getKeyById(Fields.RECIPIENT_ID.getValue(resultSet));
    }

    public void createForRecipient(RecipientKey recipientKey) throws SQLException {
        // Map.of rejects a null value, so a key with no recipient row throws NullPointerException
        // before the insert runs.
        databaseLayer.insert(TABLE_NAME).values(Map.of(Fields.RECIPIENT_ID, recipientData.getIdByKey(recipientKey))).execute();
    }
}
