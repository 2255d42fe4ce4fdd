import java.nio.charset.StandardCharsets;

/**
 * Starts one session and prints what it sees: Example HOST PORT MESSAGE...
 * Each MESSAGE goes out as a tag-1 packet, and a WatchdogThread sends one timed packet.
 */
public class Example implements Handler {
    public static void main(String[] args) {
        Connection connection = new Connection(new Example());
        PacketWriter session = new PacketWriter(connection, args[0], Integer.parseInt(args[1]));
        for (int i = 2; i < args.length; ++i) {
            byte[] text = args[i].getBytes(StandardCharsets.UTF_8);
            connection.messageQueue.AddMessage(new ByteStreamHolder((byte) 1, text));
        }
        session.start();
        new WatchdogThread(new ClientConnection(new PacketWriter[] {session})).start();
    }

    @Override
    public void onConnected() {
        System.out.println("connected");
    }

    @Override
    public void onStart() {
        System.out.println("connection lost");
    }

    @Override
    public void onPause() {
        System.out.println("connect timed out, trying again");
    }

    @Override
    public void handle(ByteStreamHolder packet) {
        System.out.println("packet " + packet.tag + ": " + new String(packet.data, StandardCharsets.UTF_8));
    }
}
