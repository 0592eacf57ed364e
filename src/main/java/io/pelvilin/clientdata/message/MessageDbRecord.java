package io.pelvilin.clientdata.message;

/**
 * A message, as far as quotes and reactions name it.
 */
public record MessageDbRecord(MessageKey key) {
}
