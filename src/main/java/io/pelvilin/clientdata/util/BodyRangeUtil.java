/*
 * Serializes mention ranges into one TEXT value and back. Each range becomes start, length and ACI
 * string joined by commas, and ranges are joined by semicolons, so two ranges read like
 * "0,4,uuid;5,3,uuid". rawToBodyRanges splits on the same separators and parses the fields in the
 * same order, giving back an equal list.
 */
package io.pelvilin.clientdata.util;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.signal.libsignal.protocol.ServiceId;

/**
 * Stores body ranges in a TEXT column as "start,length,aci" entries separated by ";".
 */
public final class BodyRangeUtil {

    private BodyRangeUtil() {
    }

    /**
     * A null or empty list is stored as null.
     */
    public static String bodyRangesToRaw(List<BodyRange> bodyRanges) {
        // Null and empty both store as null, so the column never holds an empty string.
        if (bodyRanges == null || bodyRanges.isEmpty()) {
            return null;
        }
        return bodyRanges.stream()
                .map(range -> range.start() + "," + range.length() + "," + range.mentionAci().toServiceIdString())
                .collect(Collectors.joining(";"));
    }

    /**
     * Null reads back as an empty list.
     */
    public static List<BodyRange> rawToBodyRanges(String raw) {
        if (raw == null) {
            return List.of();
        }
        // parts[2] parses as a UUID because an ACI's service-id string is its bare UUID.
        return Arrays.stream(raw.split(";"))
                .map(entry -> entry.split(","))
                .map(parts -> new BodyRange(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                        new ServiceId.Aci(UUID.fromString(parts[2]))))
                .collect(Collectors.toList());
    }
}
