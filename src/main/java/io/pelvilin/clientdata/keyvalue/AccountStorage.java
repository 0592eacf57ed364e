/*
 * Holds the account's ACI once setAci has been called. requireAci is the read path, and it fails
 * until a non-null value has been set.
 */
package io.pelvilin.clientdata.keyvalue;

import org.signal.libsignal.protocol.ServiceId;

/**
 * The local account's own values that the tables need.
 */
public class AccountStorage {

    private ServiceId.Aci aci;

    public void setAci(ServiceId.Aci aci) {
        this.aci = aci;
    }

    /**
     * The account's ACI; IllegalStateException when none is set.
     */
    public ServiceId.Aci requireAci() {
        if (aci == null) {
            throw new IllegalStateException("The account has no ACI yet");
        }
        return aci;
    }
}
