/*
 * Describes a quote by the keys of its messages, with Type mapping between an enum constant and
 * its stored integer code.
 */
package io.pelvilin.clientdata.quote;

import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.util.BodyRange;

import java.util.Arrays;
import java.util.List;

/**
 * A quote: the quoting message, the quoted one (null when unknown), the quoted body and its
 * mentions.
 */
public record QuoteRecord(QuoteKey key, MessageKey messageKey, MessageKey quotedMessageKey, String body, List<BodyRange> mentions, Type type) {

    public enum Type {
        NORMAL(0);

        public final int code;

        Type(int code) {
            this.code = code;
        }

        public static Type fromCode(int code) {
            // Searches the constants in order: fromCode(0) gives NORMAL, and any unknown code
            // throws NoSuchElementException.
            return Arrays.stream(values()).filter(type -> type.code == code).findFirst().orElseThrow();
        }
    }
}
