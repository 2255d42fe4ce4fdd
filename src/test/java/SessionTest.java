/*
 * Drives Connection and PacketWriter the way a caller would, against GameServer on the loopback
 * address, and checks what comes back. RecordingHandler turns every callback into a string on a
 * blocking queue, so the test thread can wait for events in the order they happen. GameServer
 * echoes every packet except the key request, so a packet arriving at the handler proves it was
 * sent, and in which order. Each test ends by calling release on its connection.
 */
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.jupiter.api.Test;

/** Sessions joined as a caller joins them, against the stand-in game server in stubs/. */
class SessionTest {
    /** Records each event, and each packet as "tag:payload". */
    static class RecordingHandler implements Handler {
        /**
         * Filled by whichever threads call the handler; a LinkedBlockingQueue makes each add safe
         * across threads and lets next wait.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        public void onConnected() { events.add("connected"); }
        public void onStart() { events.add("lost"); }
        public void onPause() { events.add("paused"); }
        /**
         * ISO_8859_1 maps every byte to exactly one char and back, so payload bytes survive the
         * round trip; the watchdog test relies on this to rebuild a long.
         */
        public void handle(ByteStreamHolder packet) { events.add(packet.tag + ":" + new String(packet.data, ISO_8859_1)); }

        String next(int seconds) throws InterruptedException {
            // Returns null when nothing arrives within the timeout, so the following assertion
            // fails instead of the test hanging.
            return events.poll(seconds, SECONDS);
        }
    }

    /** Serves each connection on the port with the stand-in game server. */
    static ServerSocket serve(int port) {
        try {
            // Port 0 picks any free port, which getLocalPort reports; the backlog is 50.
            ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            new Thread(() -> {
                try {
                    // When the returned socket is closed, accept throws, the catch below swallows
                    // it and this accepting thread ends.
                    while (true) {
                        new Thread(new GameServer(server.accept())).start();
                    }
                } catch (IOException closed) {
                }
            }).start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void queue(Connection connection, int tag, String text) {
        // The int tag is narrowed to a byte, so 1 stays 1, and the text becomes the payload bytes.
        connection.messageQueue.AddMessage(new ByteStreamHolder((byte) tag, text.getBytes(ISO_8859_1)));
    }

    @Test
    void messagesQueuedBeforeTheKeyAreSentEncryptedInOrderAndComeBack() throws Exception {
        try (ServerSocket server = serve(0)) {
            RecordingHandler handler = new RecordingHandler();
            Connection connection = new Connection(handler);
            PacketWriter session = new PacketWriter(connection, "127.0.0.1", server.getLocalPort());
            // Queued before start; the test expects both messages only after "connected" and in
            // queue order.
            queue(connection, 1, "hello");
            queue(connection, 2, "world");
            session.start();
            assertEquals("connected", handler.next(5));
            assertEquals("1:hello", handler.next(5));
            assertEquals("2:world", handler.next(5));
            assertTrue(connection.encrypted);
            connection.release();
        }
    }

    @Test
    void messagesAddedFromSeveralThreadsWhileSendingAreEachSentOnce() throws Exception {
        try (ServerSocket server = serve(0)) {
            RecordingHandler handler = new RecordingHandler();
            Connection connection = new Connection(handler);
            new PacketWriter(connection, "127.0.0.1", server.getLocalPort()).start();
            assertEquals("connected", handler.next(5));
            // Four threads each add 500 texts such as "3.499", giving 2000 distinct payloads,
            // which is exactly how many the loop below reads.
            Thread[] adders = new Thread[4];
            for (int t = 0; t < adders.length; ++t) {
                String prefix = t + ".";
                adders[t] = new Thread(() -> {
                    for (int i = 0; i < 500; ++i) {
                        queue(connection, 1, prefix + i);
                    }
                });
                adders[t].start();
            }
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < 2000; ++i) {
                String packet = handler.next(5);
                // A null means a packet was lost or late; a false from add means the same packet
                // arrived twice.
                assertTrue(packet != null && seen.add(packet), "lost or sent twice after " + seen.size() + ": " + packet);
            }
            connection.release();
        }
    }

    @Test
    void serverClosingCallsOnStartAndTheNextConnectStartsClean() throws Exception {
        // Accepted by hand rather than through serve, so the test holds the peer socket and can
        // close it.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            RecordingHandler handler = new RecordingHandler();
            Connection connection = new Connection(handler);
            PacketWriter session = new PacketWriter(connection, "127.0.0.1", server.getLocalPort());
            // Two rounds on one Connection and PacketWriter check that the second connect works
            // after the first link was released.
            for (String text : new String[] {"first", "second"}) {
                queue(connection, 1, text);
                session.start();
                Socket peer = server.accept();
                new Thread(new GameServer(peer)).start();
                assertEquals("connected", handler.next(5));
                assertEquals("1:" + text, handler.next(5));
                // Closing the server side ends the client's stream, which the test expects to
                // surface as onStart ("lost").
                peer.close();
                assertEquals("lost", handler.next(5));
                connection.inputThread.join(5000); // the reader calls onStart, then release()
                Thread.sleep(50); // the dispatcher polls every 10 ms and then sees it disconnected
                assertFalse(connection.connected);
                assertFalse(connection.encrypted);
            }
        }
    }

    @Test
    void watchdogSendsATimedPacketThroughTheFirstSession() throws Exception {
        try (ServerSocket server = serve(0)) {
            RecordingHandler handler = new RecordingHandler();
            Connection connection = new Connection(handler);
            PacketWriter session = new PacketWriter(connection, "127.0.0.1", server.getLocalPort());
            session.start();
            assertEquals("connected", handler.next(5));
            ClientConnection client = new ClientConnection(new PacketWriter[] {session});
            new WatchdogThread(client).start();
            String packet = handler.next(5);
            long now = System.currentTimeMillis();
            assertTrue(packet.startsWith("4:"), packet);
            // Dropping "4:" leaves the eight payload chars, which convert back to the eight time
            // bytes; getLong reads them big-endian, as putLong wrote them.
            long sent = ByteBuffer.wrap(packet.substring(2).getBytes(ISO_8859_1)).getLong();
            // The time must be no earlier than createdAt plus delay (1000 ms by default) and no
            // later than when the echo was read.
            assertTrue(sent >= client.createdAt + ClientConnection.delay && sent <= now, packet);
            assertTrue(client.running);
            connection.release();
        }
    }

    @Test
    void aConnectThatNeverFinishesIsTornDownAndRetried() throws Exception {
        // The probe finds a free port and closes at once, so nothing is listening there when the
        // session first connects.
        int port;
        try (ServerSocket probe = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        // A one-slot array lets the anonymous handler store the server; onPause starts it, so the
        // retry after the pause finds a listener.
        ServerSocket[] server = new ServerSocket[1];
        RecordingHandler handler = new RecordingHandler() {
            @Override
            public void onPause() {
                server[0] = serve(port);
                super.onPause();
            }
        };
        Connection connection = new Connection(handler);
        PacketWriter session = new PacketWriter(connection, "127.0.0.1", port);
        queue(connection, 1, "again");
        long started = System.nanoTime();
        session.start();
        assertEquals("paused", handler.next(20));
        // At least 14 s (14_000_000_000 ns) must pass before the pause, which is why the wait
        // above allows 20 s.
        assertTrue(System.nanoTime() - started >= 14_000_000_000L);
        assertEquals("connected", handler.next(5));
        assertEquals("1:again", handler.next(5));
        connection.release();
        server[0].close();
    }
}
