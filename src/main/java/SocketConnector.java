import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * This object is responsible for creating the socket connection to the
 * destination. Once the connection is created it delegates actual read and
 * write tasks to a PacketReader thread and the session's message queue.
 */
public class SocketConnector implements Runnable {
	/** The current session */
	final Connection session;

	/** The host to connect to */
	private final String host;

	/** The port to connect to */
	private final int port;

	public synchronized void doConnect(String aliasHost, int aliasPort) throws IOException {
		//Connect to the host through a socket
		session.socket = new Socket(aliasHost, aliasPort);
		// TCP keep-alive lets the OS detect a dead idle connection.
		session.socket.setKeepAlive(true);
		// Streams are assigned before the queue and reader threads start, so Thread.start makes
		// them visible to both threads.
		session.outputStream = new DataOutputStream(session.socket.getOutputStream());
		session.inputStream = new DataInputStream(session.socket.getInputStream());
		new Thread(session.messageQueue).start();

		// Ok, now we have connected to the host we need to create a thread that
		// waits for messages from the host. This thread will block until data
		// is available.
		session.inputThread = new Thread(new PacketReader(session));
		session.inputThread.start();

		// Send the initial packet to the host
		session.sendPacket(new Packet(-27));
		// Connecting is cleared and the listener notified only after sendPacket returns; any
		// exception before this skips both.
		session.connecting = false;
		session.listener.onConnected();
	}

	@Override
	public void run() {
		session.closed = false;
		new Thread(new DelayedShutdownTask(this)).start();
		session.connecting = true;
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		session.connected = true;
		try {
			doConnect(host, port);
		} catch (Exception e) {}
	}

	static Connection getConnection(SocketConnector connector) {
		return connector.session;
	}

	SocketConnector(final Connection session, final String host, final int port) {
		this.session = session;
		this.host = host;
		this.port = port;
	}
}
