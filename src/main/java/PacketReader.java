/*
 * Reads framed packets from a connection's input stream in a loop and passes each one to the
 * connection's packet handler. Each frame is a one-byte tag, a two-byte big-endian length and then
 * the payload. Once a key packet has been seen, every later byte is passed through the
 * connection's scrambleByte before use. A failed read ends the loop; if the connection is still
 * marked connected, the listener is notified and the socket is released.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class PacketReader implements Runnable {
    final Connection connection;
    static long dispatchSeed = 8802364763142084439L;

    private ByteStreamHolder readPacket() throws Exception {
        DataInputStream dataInputStream = this.connection.inputStream;
        byte tag = dataInputStream.readByte();
        if (this.connection.encrypted) {
            tag = this.connection.scrambleByte(tag);
        }
        int length;
        if (this.connection.encrypted) {
            byte high = this.connection.inputStream.readByte();
            byte low = this.connection.inputStream.readByte();
            // Both bytes are masked with 255 so a negative byte does not sign-extend, e.g. high
            // 0x01 and low 0x2C give 300.
            length = (this.connection.scrambleByte(high) & 255) << 8
                    | this.connection.scrambleByte(low) & 255;
        } else {
            length = this.connection.inputStream.readUnsignedShort();
        }
        byte[] payload = new byte[length];
        int count = 0;
        int received = 0;
        // Read until the payload is complete or the stream ends
        while (count != -1 && received < length) {
            dataInputStream = this.connection.inputStream;
            // read may return fewer bytes than asked for, so the loop resumes at received; -1
            // stops it, and a zero length skips it entirely.
            count = dataInputStream.read(payload, received, length - received);
            if (count > 0) {
                received += count;
            }
        }
        // The count is updated before the short-read check, so a truncated packet is still added
        // to bytesReceived.
        this.connection.bytesReceived = this.connection.bytesReceived + (5 + received);
        if (received < length) {
            throw new EOFException();
        }
        if (this.connection.encrypted) {
            for (int i = 0; i < payload.length; ++i) {
                payload[i] = this.connection.scrambleByte(payload[i]);
            }
        }
        return new ByteStreamHolder(tag, payload);
    }

    @Override
    public synchronized void run() {
        while (true) {
            ByteStreamHolder byteStreamHolder = null;
            try {
                byteStreamHolder = readPacket();
            } catch (Exception exception) {
                // a failed read is treated as end of stream
            }
            // A null holder means readPacket threw, including on EOF.
            if (byteStreamHolder == null) {
                if (this.connection.connected) {
                    if (this.connection.listener != null) {
                        this.connection.listener.onStart();
                    }
                    if (this.connection.socket != null) {
                        this.connection.release();
                    }
                }
                return;
            }
            try {
                // tag -27 carries the key for the stream cipher
                if (byteStreamHolder.tag == -27) {
                    this.handleKeyPacket(byteStreamHolder);
                    // The key packet is consumed here and never reaches the packet handler.
                    continue;
                }
                this.connection.packetHandler.handle(byteStreamHolder);
            } catch (Exception exception) {
                // errors while handling a packet are ignored
            }
        }
    }

    private void handleKeyPacket(ByteStreamHolder byteStreamHolder) throws IOException {
        // The first payload byte is the key length; a negative value throws, and run ignores that
        // exception.
        byte[] byArray = new byte[byteStreamHolder.getDataInput().readByte()];
        this.connection.key = byArray;
        for (int i = 0; i < byArray.length; ++i) {
            this.connection.key[i] = byteStreamHolder.getDataInput().readByte();
        }
        // Each byte is XORed with the previous, already updated byte, giving running XORs, e.g.
        // [1,2,4] becomes [1,3,7].
        for (int i = 0; i < this.connection.key.length - 1; ++i) {
            byte[] key = this.connection.key;
            key[i + 1] = (byte) (key[i + 1] ^ this.connection.key[i]);
        }
        // Set only after the key is fully built, so the key packet itself is read with the earlier
        // setting.
        this.connection.encrypted = true;
    }

    public PacketReader(Connection connection) {
        this.connection = connection;
    }
}
