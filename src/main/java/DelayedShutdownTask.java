import java.net.Socket;

class DelayedShutdownTask implements Runnable {
    final SocketConnector owner;

    DelayedShutdownTask(SocketConnector owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Give the connection 15 seconds before tearing it down.
        try {
            // An interrupt ends the wait early, and the connecting check below still runs.
            Thread.sleep(15000L);
        } catch (InterruptedException ignored) {
        }

        SocketConnector connector = this.owner;
        Connection connection;
        // Teardown happens only if the connect is still under way (connecting) after the wait;
        // otherwise nothing changes.
        if ((connection = SocketConnector.getConnection(connector)).connecting) {
            // Failures closing the socket are swallowed so the flag reset, onPause and session
            // restart still happen.
            try {
                connector = this.owner;
                connection = SocketConnector.getConnection(connector);
                Socket socket = connection.socket;
                socket.close();
            } catch (Exception ignored) {
            }

            connector = this.owner;
            (connection = SocketConnector.getConnection(connector)).running = true;
            connector = this.owner;
            (connection = SocketConnector.getConnection(connector)).closed = false;
            connector = this.owner;
            (connection = SocketConnector.getConnection(connector)).connected = false;
            connector = this.owner;
            connection = SocketConnector.getConnection(connector);
            Handler listener = connection.listener;
            listener.onPause();
            connector = this.owner;
            connection = SocketConnector.getConnection(connector);
            PacketWriter session = connection.session;
            session.start();
        }

    }
}
