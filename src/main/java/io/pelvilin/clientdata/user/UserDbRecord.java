package io.pelvilin.clientdata.user;

import org.signal.libsignal.protocol.ServiceId;

/**
 * A user: its ACI and the serialized profile key, null when none is known.
 */
public record UserDbRecord(UserKey key, ServiceId.Aci aci, byte[] profileKey) {
}
