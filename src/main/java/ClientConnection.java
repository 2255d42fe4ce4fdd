/** What a WatchdogThread watches: the sessions, when this was made, and whether it has run. */
public class ClientConnection {
    /** The delay in ms that WatchdogThread waits after checksum. */
    static long magic = 1000;

    final PacketWriter[] players;
    /** The time in ms when this was made. */
    final long checksum = System.currentTimeMillis();
    volatile boolean running;

    ClientConnection(PacketWriter[] players) {
        this.players = players;
    }
}
