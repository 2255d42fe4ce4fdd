import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * The state of one link to the server: its socket and streams, the threads that serve it, the
 * flags they share and the stream cipher.
 */
public class Connection {
    Socket socket;
    DataInputStream inputStream;
    DataOutputStream outputStream;
    Thread inputThread;
    final MessageDispatcher messageQueue = new MessageDispatcher(this);
    Handler listener;
    Handler packetHandler;
    PacketWriter session;
    volatile boolean connected, connecting, closed, running, encrypted;
    byte[] key;
    /** The bytes received, counted by PacketReader. */
    int bytesReceived;
    /** Where the next byte read and the next byte written meet the key. */
    private int readPosition, writePosition;

    Connection(Handler handler) {
        this.listener = handler;
        this.packetHandler = handler;
    }

    byte scrambleByte(byte b) {
        b ^= this.key[this.readPosition];
        this.readPosition = (this.readPosition + 1) % this.key.length;
        return b;
    }

    synchronized void send(ByteStreamHolder holder) throws IOException {
        byte[] bytes = ByteBuffer.allocate(3 + holder.data.length)
                .put(holder.tag).putShort((short) holder.data.length).put(holder.data).array();
        if (this.encrypted) {
            for (int i = 0; i < bytes.length; ++i) {
                bytes[i] ^= this.key[this.writePosition];
                this.writePosition = (this.writePosition + 1) % this.key.length;
            }
        }
        this.outputStream.write(bytes);
        this.outputStream.flush();
    }

    void sendPacket(Packet packet) throws IOException {
        send(packet);
    }

    /** Ends the link so that a later connect starts clean. */
    void release() {
        this.connected = false;
        this.encrypted = false;
        this.readPosition = 0;
        this.writePosition = 0;
        try {
            this.socket.close();
        } catch (IOException ignored) {
        }
    }
}
