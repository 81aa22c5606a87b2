package com.syraren.offline;

/**
 * Thread-safe router that forwards outgoing audio bytes to the registered
 * {@link Sender} and incoming packets to the registered {@link Receiver}.
 */
public final class AudioRouter {

    private static volatile Sender sender;
    private static volatile Receiver receiver;

    private AudioRouter() {}

    /** Receives audio bytes to be sent onwards. */
    public interface Sender {
        void sendAudioBytes(byte[] bytes);
    }

    /** Receives incoming framed audio packets. */
    public interface Receiver {
        void onAudioPacket(byte[] bytes, String sender);
    }

    /**
     * Passing null unregisters. send then drops bytes silently, and receive does the same for
     * packets.
     */
    public static void setSender(Sender s) { sender = s; }

    public static void setReceiver(Receiver r) { receiver = r; }

    public static void send(byte[] bytes) {
        // The volatile field is read once, so the null check and the call use the same handler
        // even if another thread replaces it.
        Sender s = sender;
        if (s != null) s.sendAudioBytes(bytes);
    }

    public static void receive(byte[] bytes, String sender) {
        Receiver r = receiver;
        if (r != null) r.onAudioPacket(bytes, sender);
    }
}
