/*
 * Stand-in for the game server, a host program that is not rebuilt here. It listens on 127.0.0.1
 * only, prints each packet it gets, answers the key request (tag -27) with a fresh random key, and
 * from then on sends each packet back to its client, both ways through the stream cipher.
 * Run: java stubs/GameServer.java PORT
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

public class GameServer implements Runnable {
    private final Socket socket;
    private byte[] key;
    private int readPosition, writePosition;

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("listening on 127.0.0.1:" + server.getLocalPort());
        while (true) {
            new Thread(new GameServer(server.accept())).start();
        }
    }

    GameServer(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        try (Socket client = this.socket) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            while (true) {
                byte tag = readByte(in);
                byte[] payload = new byte[(readByte(in) & 255) << 8 | readByte(in) & 255];
                for (int i = 0; i < payload.length; ++i) {
                    payload[i] = readByte(in);
                }
                System.out.println("packet tag " + tag + ", " + payload.length + " bytes");
                if (tag == -27) {
                    sendKey(out);
                } else {
                    write(out, tag, payload);
                }
            }
        } catch (IOException e) {
            System.out.println("client gone: " + e);
        }
    }

    /** A length byte, then each key byte XORed with the key byte before it; sent in the clear. */
    private void sendKey(DataOutputStream out) throws IOException {
        byte[] fresh = new byte[16];
        new SecureRandom().nextBytes(fresh);
        byte[] payload = new byte[1 + fresh.length];
        payload[0] = (byte) fresh.length;
        for (int i = 0; i < fresh.length; ++i) {
            payload[1 + i] = (byte) (i == 0 ? fresh[0] : fresh[i] ^ fresh[i - 1]);
        }
        this.key = null;
        write(out, (byte) -27, payload);
        this.key = fresh;
        this.readPosition = 0;
        this.writePosition = 0;
    }

    private byte readByte(DataInputStream in) throws IOException {
        byte b = in.readByte();
        if (this.key != null) {
            b ^= this.key[this.readPosition];
            this.readPosition = (this.readPosition + 1) % this.key.length;
        }
        return b;
    }

    private void write(DataOutputStream out, byte tag, byte[] payload) throws IOException {
        byte[] bytes = ByteBuffer.allocate(3 + payload.length)
                .put(tag).putShort((short) payload.length).put(payload).array();
        for (int i = 0; this.key != null && i < bytes.length; ++i) {
            bytes[i] ^= this.key[this.writePosition];
            this.writePosition = (this.writePosition + 1) % this.key.length;
        }
        out.write(bytes);
        out.flush();
    }
}
