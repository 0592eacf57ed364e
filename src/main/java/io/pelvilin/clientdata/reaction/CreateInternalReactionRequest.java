package io.pelvilin.clientdata.reaction;

/**
 * A reaction to store by the row ids of its message and author.
 */
public record CreateInternalReactionRequest(Integer messageId, Integer authorRecipientId, String emoji, Long dateSent, Long dateReceived) {
}
