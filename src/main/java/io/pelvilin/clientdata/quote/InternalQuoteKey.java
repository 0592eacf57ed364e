package io.pelvilin.clientdata.quote;

/**
 * A stored quote's row id and entity key.
 */
public record InternalQuoteKey(Integer id, QuoteKey quoteKey) {
}
