/** What a WatchdogThread watches: the sessions, when this was made, and whether it has run. */
public class ClientConnection {
    /** The delay in ms that WatchdogThread waits after createdAt. */
    static long delay = 1000;

    final PacketWriter[] sessions;
    /** The time in ms when this was made. */
    final long createdAt = System.currentTimeMillis();
    volatile boolean running;

    ClientConnection(PacketWriter[] sessions) {
        this.sessions = sessions;
    }
}
