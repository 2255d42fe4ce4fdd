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

        Connection connection = SocketConnector.getConnection(this.owner);
        // Teardown happens only if the connect is still under way (connecting) after the wait;
        // otherwise nothing changes.
        if (connection.connecting) {
            // Failures closing the socket are swallowed so the flag reset, onPause and session
            // restart still happen.
            try {
                connection.socket.close();
            } catch (Exception ignored) {
            }

            connection.running = true;
            connection.closed = false;
            connection.connected = false;
            connection.listener.onPause();
            connection.session.start();
        }

    }
}
