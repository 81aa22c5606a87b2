// Stand-in for Google Nearby Connections' Payload (play-services-nearby is not served): bytes
// payloads only.
package com.google.android.gms.nearby.connection;

public final class Payload {

    /** Payload kinds; only bytes travel on the in-process medium. */
    public @interface Type {
        int BYTES = 1;
    }

    private final byte[] bytes;

    private Payload(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(bytes);
    }

    public int getType() {
        return Type.BYTES;
    }

    public byte[] asBytes() {
        return bytes;
    }
}
