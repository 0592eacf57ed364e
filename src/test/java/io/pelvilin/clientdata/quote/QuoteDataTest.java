/*
 * Tests how QuoteData maps message entity keys to message row ids. Quotes are stored by row id and
 * read back by key. A quoted message with no row is stored as null, while a quoting message with
 * no row is refused. Deleting the quoted message clears the reference.
 */
package io.pelvilin.clientdata.quote;

import io.pelvilin.clientdata.DatabaseLayer;
import io.pelvilin.clientdata.TablesTest;
import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.util.BodyRange;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.signal.libsignal.protocol.ServiceId;

import static org.junit.jupiter.api.Assertions.*;

class QuoteDataTest extends TablesTest {

    @Test
    void quotesMessageAgainstRowIds() throws Exception {
        MessageKey message = newMessage();
        MessageKey quoted = newMessage();
        QuoteKey key = new QuoteKey();
        assertEquals(key, quoteData.addQuote(new QuoteRecord(key, message, quoted, "hi", List.of(), QuoteRecord.Type.NORMAL)));
        // The stored row holds the messages' row ids, looked up by key, not the keys themselves.
        assertEquals(1, count("quote WHERE message_id = " + messageData.getIdByKey(message)
                + " AND quoted_message_id = " + messageData.getIdByKey(quoted)));

        MessageKey other = newMessage();
        // The quoted key has no message row, yet the quote is stored with no quoted message.
        quoteData.addQuote(new QuoteRecord(new QuoteKey(), other, new MessageKey(), "gone", List.of(), QuoteRecord.Type.NORMAL));
        assertNull(quoteData.findQuoteByMessageKey(other).quotedMessageKey());

        // An unknown quoting message instead throws IllegalStateException and stores nothing,
        // leaving 2 rows.
        assertThrows(IllegalStateException.class,
                () -> quoteData.addQuote(new QuoteRecord(new QuoteKey(), new MessageKey(), quoted, "hi", List.of(), QuoteRecord.Type.NORMAL)));
        assertEquals(2, count("quote"));

        // ON DELETE SET NULL on quoted_message_id keeps the quote after its target is deleted.
        databaseLayer.delete(MessageData.TABLE_NAME).where(List.of(
                new DatabaseLayer.BinaryOperandField(MessageData.Fields.ENTITY_KEY, quoted.getKey()))).execute();
        assertNull(quoteData.findQuoteByMessageKey(message).quotedMessageKey());
    }

    @Test
    void quotesByRowIds() throws Exception {
        MessageKey message = newMessage();
        // addQuoteInternal takes row ids directly; null mentions read back as an empty list.
        InternalQuoteKey inserted = quoteData.addQuoteInternal(
                new InsertInternalQuoteRequest(messageData.getIdByKey(message), null, "hi", null, QuoteRecord.Type.NORMAL));
        assertEquals(new QuoteRecord(inserted.quoteKey(), message, null, "hi", List.of(), QuoteRecord.Type.NORMAL),
                quoteData.findById(inserted.id()));
    }

    @Test
    void findsQuoteWithMentionsByMessageKey() throws Exception {
        MessageKey message = newMessage();
        MessageKey quoted = newMessage();
        List<BodyRange> mentions = List.of(new BodyRange(0, 4, accountAci), new BodyRange(5, 3, new ServiceId.Aci(UUID.randomUUID())));
        QuoteRecord quote = new QuoteRecord(new QuoteKey(), message, quoted, "@Ann @Bo", mentions, QuoteRecord.Type.NORMAL);
        quoteData.addQuote(quote);
        // Mentions come back equal after the round trip through the TEXT column.
        assertEquals(quote, quoteData.findQuoteByMessageKey(message));
        // Only the quoting message's key finds the quote; the quoted message or an unknown key
        // gives null.
        assertNull(quoteData.findQuoteByMessageKey(quoted));
        assertNull(quoteData.findQuoteByMessageKey(new MessageKey()));
    }
}
