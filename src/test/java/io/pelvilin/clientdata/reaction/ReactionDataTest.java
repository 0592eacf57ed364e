/*
 * Tests ReactionData's keyed API over row ids. Reactions are added either by message and author
 * keys or directly by row ids. They are listed per message in insertion order and removed per
 * author and message. Authors are bare group recipients made with fresh group keys. That is enough
 * for a recipient row to exist.
 */
package io.pelvilin.clientdata.reaction;

import io.pelvilin.clientdata.TablesTest;
import io.pelvilin.clientdata.group.GroupKey;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ReactionDataTest extends TablesTest {

    /**
     * Only a recipient row is created here; no group row backs it.
     */
    private RecipientKey newAuthor() throws Exception {
        return recipientData.createGroupRecipient(new GroupKey(), null, false);
    }

    @Test
    void reactsToMessage() throws Exception {
        MessageKey message = newMessage();
        RecipientKey author = newAuthor();
        // The request's 10 and 20 come back as the record's two timestamps in the same order, as
        // longs.
        ReactionKey key = reactionData.addReaction(new CreateReactionRequest(message, author, "+1", 10, 20));
        assertEquals(new ReactionDbRecord(key, message, author, 10L, 20L, "+1"), reactionData.findByKey(key));

        // An unknown message key or author key makes addReaction throw IllegalStateException, and
        // neither attempt leaves a row.
        assertThrows(IllegalStateException.class, () -> reactionData.addReaction(new CreateReactionRequest(new MessageKey(), author, "+1", 10, 20)));
        assertThrows(IllegalStateException.class, () -> reactionData.addReaction(new CreateReactionRequest(message, new RecipientKey(), "+1", 10, 20)));
        assertEquals(1, count("reaction"));
    }

    @Test
    void reactsByRowIds() throws Exception {
        MessageKey message = newMessage();
        RecipientKey author = newAuthor();
        // addReactionInternal skips the key-to-id lookup, and findById maps the ids back to the
        // same keys.
        InternalReactionKey inserted = reactionData.addReactionInternal(new CreateInternalReactionRequest(
                messageData.getIdByKey(message), recipientData.getIdByKey(author), "+1", 10L, 20L));
        assertEquals(new ReactionDbRecord(inserted.reactionKey(), message, author, 10L, 20L, "+1"), reactionData.findById(inserted.id()));
    }

    @Test
    void listsReactionsOfMessage() throws Exception {
        MessageKey message = newMessage();
        RecipientKey first = newAuthor();
        RecipientKey second = newAuthor();
        ReactionKey one = reactionData.addReaction(new CreateReactionRequest(message, first, "+1", 1, 2));
        ReactionKey two = reactionData.addReaction(new CreateReactionRequest(message, second, "heart", 3, 4));
        // A reaction on another message must stay out of this message's list.
        reactionData.addReaction(new CreateReactionRequest(newMessage(), first, "+1", 5, 6));
        // The expected list follows insertion order: first's reaction, then second's.
        assertEquals(List.of(new ReactionDbRecord(one, message, first, 1L, 2L, "+1"), new ReactionDbRecord(two, message, second, 3L, 4L, "heart")),
                reactionData.findByMessageKey(message));
        // An unknown message gives an empty list, not null.
        assertTrue(reactionData.findByMessageKey(new MessageKey()).isEmpty());
    }

    @Test
    void removesEveryReactionOfAuthorOnMessage() throws Exception {
        MessageKey message = newMessage();
        MessageKey other = newMessage();
        RecipientKey author = newAuthor();
        RecipientKey second = newAuthor();
        reactionData.addReaction(new CreateReactionRequest(message, author, "+1", 1, 2));
        reactionData.addReaction(new CreateReactionRequest(message, author, "heart", 3, 4));
        ReactionKey kept = reactionData.addReaction(new CreateReactionRequest(message, second, "+1", 5, 6));
        reactionData.addReaction(new CreateReactionRequest(other, author, "+1", 7, 8));

        // Both the +1 and heart reactions by author on message go, while the other author's
        // reaction and author's reaction on another message stay.
        reactionData.removeReaction(message, author);
        assertEquals(List.of(kept), reactionData.findByMessageKey(message).stream().map(ReactionDbRecord::key).toList());
        assertEquals(1, reactionData.findByMessageKey(other).size());
    }
}
