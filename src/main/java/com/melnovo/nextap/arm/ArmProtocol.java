/*
 * Holds the GATT UUIDs for the arm's service and its command, response and OTA characteristics,
 * plus the standard Client Characteristic Configuration descriptor, and turns text response lines
 * into Reply objects. parse accepts "session sequence OK|ERR [body]" and rejects anything else
 * with null. failure builds a local ERR reply with sequence 0 for errors raised on the phone.
 * Every Reply splits its body into a key=value map.
 */
package com.melnovo.nextap.arm;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Constants and parsers for the arm BLE protocol. */
public final class ArmProtocol {
    public static final UUID SERVICE =
            UUID.fromString("a5700001-9e2f-4d1b-9c3a-1f0e5c7b6a01");
    public static final UUID COMMAND = UUID.fromString(
            "a5700002-9e2f-4d1b-9c3a-1f0e5c7b6a01");
    public static final UUID RESPONSE = UUID.fromString(
            "a5700003-9e2f-4d1b-9c3a-1f0e5c7b6a01");
    public static final UUID OTA = UUID.fromString(
            "a5700004-9e2f-4d1b-9c3a-1f0e5c7b6a01");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private ArmProtocol() { }

    /** A response frame; key=value tokens of the body are collected into fields. */
    public static final class Reply {
        public final int session;
        public final long sequence;
        public final boolean ok;
        public final String body;
        public final Map<String, String> fields = new HashMap<>();

        private Reply(int session, long sequence, boolean ok, String body) {
            this.session = session;
            this.sequence = sequence;
            this.ok = ok;
            this.body = body;
            // A token becomes a field only if '=' appears after its first character: "=x" is
            // skipped, "a=b=c" maps a to "b=c", and a repeated key keeps its last value.
            for (String token : body.split("\\s+")) {
                int separator = token.indexOf('=');
                if (separator > 0) fields.put(token.substring(0, separator),
                        token.substring(separator + 1));
            }
        }
    }

    static Reply failure(int session, String body) {
        return new Reply(session, 0, false, body);
    }

    /** Returns null for malformed frames. */
    public static Reply parse(String line) {
        // The limit of 4 keeps the whole body, inner spaces included: "3 42 OK homed=1 x=2" gives
        // session 3, sequence 42 and body "homed=1 x=2".
        String[] parts = line.trim().split("\\s+", 4);
        if (parts.length < 3
                || !(parts[2].equals("OK") || parts[2].equals("ERR"))) return null;
        try {
            // Session must be a single digit 0 to 8 and sequence 1 to 9 digits, so both parse
            // without overflow.
            if (!parts[0].matches("[0-8]") || !parts[1].matches("[0-9]{1,9}")) return null;
            return new Reply(Integer.parseInt(parts[0]), Long.parseLong(parts[1]),
                    parts[2].equals("OK"), parts.length == 4 ? parts[3] : "");
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Parses a binary limit field of up to four bits; returns -1 for malformed values. */
    public static int limitBits(String raw) {
        // "101" gives 5 and "1111" gives 15; "10110" is too long and "12" has a non-binary digit,
        // so both give -1.
        if (raw == null || !raw.matches("[01]{1,4}")) return -1;
        return Integer.parseInt(raw, 2);
    }
}
