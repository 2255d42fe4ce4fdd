import java.nio.ByteBuffer;

/** The session over one Connection to one host and port. */
public class PacketWriter {
    final Connection connection;
    private final String host;
    private final int port;

    PacketWriter(Connection connection, String host, int port) {
        this.connection = connection;
        this.host = host;
        this.port = port;
        connection.session = this;
    }

    /** Connects on a new thread. */
    void start() {
        new Thread(new SocketConnector(this.connection, this.host, this.port)).start();
    }

    /** Queues a packet of the given type whose payload is the current time in milliseconds. */
    void sendTimedPacket(byte type) {
        byte[] time = ByteBuffer.allocate(8).putLong(System.currentTimeMillis()).array();
        this.connection.messageQueue.AddMessage(new ByteStreamHolder(type, time));
    }
}
