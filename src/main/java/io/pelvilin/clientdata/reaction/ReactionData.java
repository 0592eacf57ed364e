/*
 * Stores emoji reactions in the "reaction" table, each linking a message row and an author
 * recipient row with sent and received timestamps. MessageData and RecipientData translate between
 * keys and row ids. addReaction resolves both keys and delegates to addReactionInternal, which
 * mints a ReactionKey and inserts the row. findByMessageKey loads every reaction on a message, and
 * removeReaction deletes by message and author. construct turns the stored ids back into keys, and
 * SQL failures are logged and rethrown as IllegalArgumentException.
 */
package io.pelvilin.clientdata.reaction;

import io.pelvilin.clientdata.DatabaseLayer;
import io.pelvilin.clientdata.EntityKeyData;
import io.pelvilin.clientdata.Field;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldReference;
import io.pelvilin.clientdata.FieldType;
import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.recipient.RecipientKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import static io.pelvilin.clientdata.FieldBuilder.newField;
import static java.util.Map.entry;

public class ReactionData extends EntityKeyData<ReactionDbRecord, ReactionKey> {
    private final static Logger LOG = Logger.getLogger(ReactionData.class.getName());
    public final static String TABLE_NAME = "reaction";

    /**
     * Resolves message keys and ids in both directions for construct and the key-based methods.
     */
    private final MessageData messageData;
    /**
     * Resolves author recipient keys and ids in both directions, used the same way.
     */
    private final RecipientData recipientData;

    public enum Fields implements Field {
        ID(newField("_id", FieldType.INT)
                .withPrimaryKey(true)
                .withAutoincrement(true)),
        ENTITY_KEY(newField("entity_key", FieldType.BLOB)
                .withEntityKey(true)
                .withNullable(false)
                .withDefaultValue(0)),
        /**
         * Deleting the message cascades to its reactions.
         */
        MESSAGE_ID(newField("message_id", FieldType.INT)
                .withNullable(false)
                .withReference(MessageData.TABLE_NAME, MessageData.Fields.ID, FieldReference.OnDelete.CASCADE)),
        /**
         * Deleting the author recipient also cascades, removing that author's reactions.
         */
        RECIPIENT_ID(newField("recipient_id", FieldType.INT)
                .withNullable(false)
                .withReference(RecipientData.TABLE_NAME, RecipientData.Fields.ID, FieldReference.OnDelete.CASCADE)),
        DATE_SENT(newField("date_sent", FieldType.LONG)
                .withNullable(false)),
        DATE_RECEIVED(newField("date_received", FieldType.LONG)
                .withNullable(false)),
        EMOJI(newField("emoji", FieldType.TEXT)
                .withNullable(false));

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

    public ReactionData(DatabaseLayer databaseLayer, MessageData messageData, RecipientData recipientData) {
        super(databaseLayer, TABLE_NAME, List.of(Fields.values()), ReactionKey::new);
        this.messageData = messageData;
        this.recipientData = recipientData;
    }

    @Override
    public ReactionDbRecord construct(ResultSet resultSet) throws SQLException {
        // Each constructed row triggers two extra key lookups, one for the message and one for the
        // author.
        MessageKey messageKey = messageData.getKeyById(Fields.MESSAGE_ID.getValue(resultSet));
        RecipientKey authorRecipientKey = recipientData.getKeyById(Fields.RECIPIENT_ID.getValue(resultSet));
        return new ReactionDbRecord(new ReactionKey(Fields.ENTITY_KEY.getValue(resultSet)),
                messageKey,
                authorRecipientKey,
                Fields.DATE_SENT.getValue(resultSet),
                Fields.DATE_RECEIVED.getValue(resultSet),
                Fields.EMOJI.getValue(resultSet));
    }

    /**
     * Takes raw row ids and writes them without resolving them; the returned InternalReactionKey
     * pairs the generated _id with the new entity key.
     */
    public InternalReactionKey addReactionInternal(CreateInternalReactionRequest request) {
        try {
            ReactionKey key = new ReactionKey();
            // Map.ofEntries throws NullPointerException for any null value, such as a null emoji.
            // That exception is not caught below, and it is raised before any insert.
            Map<Field, Object> values = Map.ofEntries(
                 entry(Fields.ENTITY_KEY, key.getKey()),
                 entry(Fields.MESSAGE_ID, request.messageId()),
                 entry(Fields.RECIPIENT_ID, request.authorRecipientId()),
                 entry(Fields.DATE_SENT, request.dateSent()),
                 entry(Fields.DATE_RECEIVED, request.dateReceived()),
                 entry(Fields.EMOJI, request.emoji())
            );

            List<Integer> inserted = databaseLayer.insert(getTableName())
                    .values(values)
                    .returningId()
                    .execute();
            // Any result size other than one is reported as null.
            if (inserted.size() != 1) {
                return null;
            }
            // With returningId, element zero is the new row's _id.
            return new InternalReactionKey(inserted.get(0), key);
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Both keys must already exist, otherwise IllegalStateException. Only the entity key is
     * returned; the row id from the internal insert is dropped.
     */
    public ReactionKey addReaction(CreateReactionRequest request) {
        try {
            Integer messageId = messageData.getIdByKey(request.messageKey());
            if (messageId == null) {
                throw new IllegalStateException("A message with key " + request.messageKey() + " should exist!");
            }
            Integer authorRecipientId = recipientData.getIdByKey(request.authorRecipientKey());
            if (authorRecipientId == null) {
                throw new IllegalStateException("A recipient with key " + request.authorRecipientKey() + " should exist!");
            }
            // Arguments go in the order message id, author id, emoji, date sent, date received.
            return addReactionInternal(new CreateInternalReactionRequest(messageId,
                    authorRecipientId,
                    request.emoji(),
                    request.dateSent(),
                    request.dateReceived())).reactionKey();
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Returns an empty list both when the message key does not resolve and when the message has no
     * reactions. Rows come back in whatever order the query yields, since it has no ordering
     * clause.
     */
    public List<ReactionDbRecord> findByMessageKey(MessageKey messageKey) {
        try {
            Integer messageKeyId =  messageData.getIdByKey(messageKey);
            if (messageKeyId == null) {
                return new LinkedList<>();
            }
            try (ResultSet result = databaseLayer.select(getFields())
                    .from(getTableName())
                    .where(List.of(
                            new DatabaseLayer.BinaryOperandField(Fields.MESSAGE_ID, messageKeyId)
                    ))
                    .execute()) {
                List<ReactionDbRecord> reactions = new LinkedList<>();
                while (result.next()) {
                    reactions.add(construct(result));
                }
                return reactions;
            }
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Returns silently if either key does not resolve. Otherwise it deletes every row matching
     * both ids, so if one author has two reactions on the same message, both are removed.
     */
    public void removeReaction(MessageKey messageKey, RecipientKey authorRecipientKey) {
        try {
            Integer messageId = messageData.getIdByKey(messageKey);
            if (messageId == null) {
                return;

            }
            Integer authorRecipientId = recipientData.getIdByKey(authorRecipientKey);
            if (authorRecipientId == null) {
                return;

            }
            databaseLayer.delete(getTableName())
                    .where(List.of(
                            new DatabaseLayer.BinaryOperandField(Fields.MESSAGE_ID, messageId),
                            new DatabaseLayer.BinaryOperandField(Fields.RECIPIENT_ID, authorRecipientId)
                    ))
                    .execute();
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }
}
