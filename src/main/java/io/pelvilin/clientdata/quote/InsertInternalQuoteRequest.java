/*
 * Carries a quote to be stored, naming its messages by integer row ids rather than by keys,
 * together with the quoted body, its mentions and its type. All fields are final and set once in
 * the constructor. The mentions list is held as given, not copied.
 */
package io.pelvilin.clientdata.quote;

import io.pelvilin.clientdata.util.BodyRange;

import java.util.List;

/**
 * A quote to store by the row ids of its messages.
 */
public class InsertInternalQuoteRequest {

    private final Integer messageId;
    private final Integer quotedMessageId;
    private final String body;
    private final List<BodyRange> mentions;
    private final QuoteRecord.Type type;

    public InsertInternalQuoteRequest(Integer messageId, Integer quotedMessageId, String body, List<BodyRange> mentions, QuoteRecord.Type type) {
        this.messageId = messageId;
        this.quotedMessageId = quotedMessageId;
        this.body = body;
        this.mentions = mentions;
        this.type = type;
    }

    public Integer getMessageId() {
        return messageId;
    }

    public Integer getQuotedMessageId() {
        return quotedMessageId;
    }

    public String getBody() {
        return body;
    }

    public List<BodyRange> getMentions() {
        return mentions;
    }

    public QuoteRecord.Type getType() {
        return type;
    }
}
