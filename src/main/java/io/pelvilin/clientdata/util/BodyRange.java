package io.pelvilin.clientdata.util;

import org.signal.libsignal.protocol.ServiceId;

/**
 * A mention in a message body: the mentioned ACI over length characters from start.
 */
public record BodyRange(int start, int length, ServiceId.Aci mentionAci) {
}
