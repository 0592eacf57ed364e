/*
 * Finds the first member, or pending member, whose stored id bytes equal the given service id's
 * binary form; otherwise empty.
 */
package org.whispersystems.signalservice.api.groupsv2;

import com.google.protobuf.ByteString;

import java.util.Collection;
import java.util.Optional;

import org.signal.libsignal.protocol.ServiceId;
import org.signal.storageservice.protos.groups.local.DecryptedMember;
import org.signal.storageservice.protos.groups.local.DecryptedPendingMember;

/**
 * Stand-in for the messaging library's group helpers: only the look-ups that the data layer calls.
 */
public final class DecryptedGroupUtil {

    private DecryptedGroupUtil() {
    }

    public static Optional<DecryptedMember> findMemberByAci(Collection<DecryptedMember> members, ServiceId.Aci aci) {
        ByteString aciBytes = ByteString.copyFrom(aci.toServiceIdBinary());
        return members.stream().filter(member -> member.getAciBytes().equals(aciBytes)).findFirst();
    }

    public static Optional<DecryptedPendingMember> findPendingByServiceId(Collection<DecryptedPendingMember> members, ServiceId serviceId) {
        ByteString serviceIdBytes = ByteString.copyFrom(serviceId.toServiceIdBinary());
        return members.stream().filter(member -> member.getServiceIdBytes().equals(serviceIdBytes)).findFirst();
    }
}
