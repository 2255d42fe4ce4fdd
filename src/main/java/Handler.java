/**
 * Implemented by the library's caller: a Connection hands it the session's events and every
 * packet but the key.
 */
public interface Handler {
    /** The connect succeeded and the key request is sent. */
    void onConnected();

    /** The stream ended while connected. */
    void onStart();

    /** A connect that never finished was torn down; the session starts again. */
    void onPause();

    /** A packet from the server. */
    void handle(ByteStreamHolder packet);
}
