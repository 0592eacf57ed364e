/*
 * Stores quotes in the "quote" table, each tied to the quoting message row and, when available, to
 * the quoted message row. MessageData converts between message keys and integer row ids in both
 * directions. addQuote resolves keys to ids before inserting. addQuoteInternal takes ids directly,
 * mints a fresh QuoteKey and returns the generated row id with it. findQuoteByMessageKey resolves
 * a key, selects the matching row and hands it to construct, which maps ids back to keys. Mentions
 * go through BodyRangeUtil in both directions, and every SQLException is logged and rethrown as
 * IllegalArgumentException.
 */
package io.pelvilin.clientdata.quote;

import io.pelvilin.clientdata.DatabaseLayer;
import io.pelvilin.clientdata.EntityKeyData;
import io.pelvilin.clientdata.Field;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldReference;
import io.pelvilin.clientdata.FieldType;
import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.util.BodyRangeUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import static io.pelvilin.clientdata.FieldBuilder.newField;

public class QuoteData extends EntityKeyData<QuoteRecord, QuoteKey> {
    private final static Logger LOG = Logger.getLogger(QuoteData.class.getName());
    public final static String TABLE_NAME = "quote";
    /**
     * Supplies the id/key lookups that construct, addQuote and findQuoteByMessageKey depend on.
     */
    private final MessageData messageData;

    /**
     * Column definitions for the quote table; each constant builds its Field once, when the enum
     * is initialised.
     */
    public enum Fields implements Field {
        ID(newField("_id", FieldType.INT)
                .withPrimaryKey(true)
                .withAutoincrement(true)),
        ENTITY_KEY(newField("entity_key", FieldType.BLOB)
                .withEntityKey(true)
                .withNullable(false)
                .withDefaultValue(0)),
        /**
         * Required link to the quoting message; addQuote throws rather than insert without it, and
         * deleting that message cascades to this row.
         */
        MESSAGE_ID(newField("message_id", FieldType.INT)
                .withNullable(false)
                .withReference(MessageData.TABLE_NAME, MessageData.Fields.ID, FieldReference.OnDelete.CASCADE)),
        /**
         * Nullable because the quoted original may be absent. Deleting the quoted message nulls
         * this reference and keeps the quote row; deleting the quoting message removes it.
         */
        QUOTED_MESSAGE_ID(newField("quoted_message_id", FieldType.INT)
                .withNullable(true)
                .withReference(MessageData.TABLE_NAME, MessageData.Fields.ID, FieldReference.OnDelete.SET_NULL)),
        BODY(newField("body", FieldType.TEXT)
                .withNullable(false)),
        /**
         * Holds the raw text from BodyRangeUtil.bodyRangesToRaw and is parsed back with
         * rawToBodyRanges in construct.
         */
        MENTIONS(newField("mentions", FieldType.TEXT)),
        /**
         * Stores the numeric code of QuoteRecord.Type, which construct maps back with fromCode.
         */
        TYPE(newField("type", FieldType.INT)
                .withNullable(false)
                .withDefaultValue(QuoteRecord.Type.NORMAL.code));

        public final Field field;

        Fields(FieldBuilder builder) {
            this.field = builder.build();
        }

        @Override
        public Field getFieldImpl() {
            return this.field;
        }

        @Override
        public String getTableName() {
            return TABLE_NAME;
        }
    }

    public QuoteData(DatabaseLayer databaseLayer, MessageData messageData) {
        super(databaseLayer, TABLE_NAME, List.of(Fields.values()), QuoteKey::new);
        this.messageData = messageData;
    }

    @Override
    public QuoteRecord construct(ResultSet resultSet) throws SQLException {
        MessageKey messageKey = messageData.getKeyById(Fields.MESSAGE_ID.getValue(resultSet));
        // Uses findById instead of getKeyById so that a quote whose original is missing can still
        // be loaded.
        MessageDbRecord quotedMessage = messageData.findById(Fields.QUOTED_MESSAGE_ID.getValue(resultSet));
        // A null record yields a null quoted key instead of failing.
        MessageKey quotedMessageKey = quotedMessage == null ? null : quotedMessage.key();

        // ENTITY_KEY is the quote's own key, distinct from the integer _id.
        return new QuoteRecord(new QuoteKey(Fields.ENTITY_KEY.getValue(resultSet)),
                    messageKey,
                    quotedMessageKey,
                    Fields.BODY.getValue(resultSet),
                    BodyRangeUtil.rawToBodyRanges(Fields.MENTIONS.getValue(resultSet)),
                    QuoteRecord.Type.fromCode(Fields.TYPE.getValue(resultSet)));
    }

    public QuoteKey addQuote(QuoteRecord quote) {
        try {
            Integer messageId = messageData.getIdByKey(quote.messageKey());
            if (messageId == null) {
                throw new IllegalStateException("A message with key " + quote.messageKey() + " should exist!");
            }
            // The quoted id stays null when the record carries no quoted key or that key no longer
            // resolves; the row is still inserted.
            Integer quotedMessageId = null;
            if (quote.quotedMessageKey() != null) {
                quotedMessageId = messageData.getIdByKey(quote.quotedMessageKey());
            }
            if (quotedMessageId == null) {
                LOG.info("Original of quote not found -- could be expired or deleted");
            }

            Map<Field, Object> values = new HashMap<>();
            values.put(Fields.ENTITY_KEY, quote.key().getKey());
            values.put(Fields.MESSAGE_ID, messageId);
            values.put(Fields.QUOTED_MESSAGE_ID, quotedMessageId);
            values.put(Fields.BODY, quote.body());
            values.put(Fields.MENTIONS, BodyRangeUtil.bodyRangesToRaw(quote.mentions()));
            values.put(Fields.TYPE, quote.type().code);

            // No returningId here, because the caller already holds the quote's key.
            List<Integer> inserted = databaseLayer.insert(getTableName())
                    .values(values)
                    .execute();
            // Any affected-row count other than one is reported as null instead of an exception.
            if (inserted.size() != 1) {
                return null;
            }
            return quote.key();
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }

    public InternalQuoteKey addQuoteInternal(InsertInternalQuoteRequest request) {
        try {
            // A new key is minted here; the ids from the request are written as given, without a
            // lookup.
            QuoteKey quoteKey = new QuoteKey();
            Map<Field, Object> values = new HashMap<>();
            values.put(Fields.ENTITY_KEY, quoteKey.getKey());
            values.put(Fields.MESSAGE_ID, request.getMessageId());
            values.put(Fields.QUOTED_MESSAGE_ID, request.getQuotedMessageId());
            values.put(Fields.BODY, request.getBody());
            values.put(Fields.MENTIONS, BodyRangeUtil.bodyRangesToRaw(request.getMentions()));
            values.put(Fields.TYPE, request.getType().code);

            // returningId makes the result carry the generated _id, which is paired with the new
            // key below.
            List<Integer> inserted =  databaseLayer.insert(getTableName())
                    .values(values)
                    .returningId()
                    .execute();
            if (inserted.size() != 1) {
                return null;
            }
            return new InternalQuoteKey(inserted.get(0), quoteKey);
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Returns null when the message key does not resolve or no quote references that message. Only
     * the first matching row is read.
     */
    public QuoteRecord findQuoteByMessageKey(MessageKey messageKey) {
        try {
            Integer messageKeyId =  messageData.getIdByKey(messageKey);
            if (messageKeyId == null) {
                return null;
            }
            try (ResultSet result = databaseLayer.select(getFields())
                    .from(getTableName())
                    .where(List.of(
                            new DatabaseLayer.BinaryOperandField(Fields.MESSAGE_ID, messageKeyId)
                    ))
                    .execute()) {
                if (result.next()) {
                    return construct(result);
                } else {
                    return null;
                }
            }
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }
}
