package io.pelvilin.clientdata.reaction;

import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;

/**
 * A reaction of an author on a message.
 */
public record ReactionDbRecord(ReactionKey key, MessageKey messageKey, RecipientKey authorRecipientKey, Long dateSent, Long dateReceived, String emoji) {
}
