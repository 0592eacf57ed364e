package io.pelvilin.clientdata.reaction;

import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;

/**
 * A reaction to store by the keys of its message and author.
 */
public record CreateReactionRequest(MessageKey messageKey, RecipientKey authorRecipientKey, String emoji, long dateSent, long dateReceived) {
}
