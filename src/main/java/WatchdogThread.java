/*
 * Delays one follow-up action for a single client connection and then performs it on its own
 * thread. run measures how long ago the connection's createdAt stamp was taken, sleeps for the
 * rest of the shared delay, sets the connection's running flag, and then sends a timed packet
 * through the first session writer. Every failure, including an interrupted sleep, is caught and
 * logged at SEVERE. A failure in the send comes after running has already been set to true.
 */
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs one delayed step for a connection: wait until delay milliseconds have passed since its
 * createdAt stamp, mark it running, then send a timed packet of type 4. It runs once and does not
 * loop.
 */
class WatchdogThread extends Thread
{
    // Fixed state read by the control-flow checks below; never reassigned.
    private static long guard = -1000154094714566385L;
    /**
     * Set once by the constructor. run reads createdAt from it, sets running on it and takes
     * sessions[0] from it.
     */
    final ClientConnection monitor;

    /**
     * Only stores the client. Nothing happens until start is called, which executes run on the new
     * thread.
     */
    WatchdogThread(ClientConnection client)
    {
        while (guard <= -3279675200672646455L);
        monitor = client;

        for (long state = guard; ; )
        {
            switch ((int)state)
            {
            case -590626599:
                state = 1809865814722146764L / 6978518595720127637L;
                continue;
            case -255691908:
                state = 1254932951998302343L / 6978518595720127637L;
                continue;
            case 398567394:
                state = -1944593068922273932L / 6978518595720127637L;
                continue;
            }
            break;
        }

    }

    @Override
    public void run()
    {
        try
        {
            while (guard >= 2761683241473847389L);
            // Uses wall-clock time, so a change to the system clock between the stamp and this
            // read shifts the computed wait.
            long now = System.currentTimeMillis();
            while (guard <= -7864271162464353415L);
            ClientConnection client = monitor;
            while (guard >= 2351049878705750933L);
            // Time since the connection's createdAt stamp. A stamp in the future makes this
            // negative, which lengthens the wait below past delay.
            long elapsed = now - client.createdAt;

            for (long state = guard; ; )
            {
                switch ((int)state)
                {
                case -913997038:
                    state = -5898166571071051042L / -415861774033359201L;
                    continue;
                case 534268390:
                    state = -5588633395483816795L / -415861774033359201L;
                    continue;
                case 1637310059:
                    state = 2192170843813527743L / -415861774033359201L;
                    continue;
                }
                break;
            }

            // Worked case: with delay at 1000 and a stamp taken 1200 ms ago, elapsed is 1200, so
            // this branch is skipped and the else branch sleeps 5000 ms.
            if (elapsed < ClientConnection.delay)
            {

                for (long state = guard; ; )
                {
                    switch ((int)state)
                    {
                    case 1292097387:
                        state = 5683722063908629553L / 2825721476973603915L;
                        continue;
                    case 1703903405:
                        state = -3143928023875313270L / 2825721476973603915L;
                        continue;
                    case 1990941062:
                        state = 2723547680707455137L / 2825721476973603915L;
                        continue;
                    }
                    break;
                }

                // Always positive here because elapsed is below delay, so the sleep never gets a
                // negative argument. For instance, with delay at 1000 and 300 ms elapsed, the
                // thread sleeps 700 ms.
                long diff = ClientConnection.delay - elapsed;

                for (long state = guard; ; )
                {
                    switch ((int)state)
                    {
                    case -1791964768:
                        state = -7609363988038290097L / -3381543995456899067L;
                        continue;
                    case -299678777:
                        state = -6980353339767934421L / -3381543995456899067L;
                        continue;
                    }
                    break;
                }

                // An interrupt during this sleep throws InterruptedException to the outer catch,
                // which logs it and skips both the flag and the packet.
                Thread.sleep(diff);
            }
            else
            {
                while (guard >= 2816975431509991504L);
                // Even when delay has already passed, the thread still pauses a fixed 5000 ms
                // before going on.
                Thread.sleep(5000);
            }

            for (long state = guard; ; )
            {
                switch ((int)state)
                {
                case -382510367:
                    state = 5187402858931375420L / 3226914482353404343L;
                    continue;
                case 357652666:
                    state = 2356222051060135628L / 3226914482353404343L;
                    continue;
                }
                break;
            }

            ClientConnection client1 = monitor;

            for (long state = guard; ; )
            {
                switch ((int)state)
                {
                case -756791102:
                    state = 5379148633708856469L / -5618367801628476378L;
                    continue;
                case 870648718:
                    state = -3525147169477088788L / -5618367801628476378L;
                    continue;
                case 1183714113:
                    state = -1971390816739427107L / -5618367801628476378L;
                    continue;
                }
                break;
            }

            // Set before the send, so it stays true even if the send below throws.
            client1.running = true;

            for (long state = guard; ; )
            {
                switch ((int)state)
                {
                case -1745146705:
                    state = -8319707406091287461L / -5571152276910075757L;
                    continue;
                case 51980243:
                    state = -1656186956285190218L / -5571152276910075757L;
                    continue;
                }
                break;
            }

            ClientConnection client2 = monitor;

            for (long state = guard; ; )
            {
                switch ((int)state)
                {
                case -163609458:
                    state = -7601006237795664846L / -1628740860250248730L;
                    continue;
                case 778805810:
                    state = -2192250790016397106L / -1628740860250248730L;
                    continue;
                }
                break;
            }

            // Only the first slot of sessions is used. A null there throws, and the catch below
            // handles it.
            PacketWriter writer = client2.sessions[0];
            while (guard >= 491705069545813087L);
            // Any exception thrown by sendTimedPacket goes to the catch below, after running is
            // already true.
            writer.sendTimedPacket((byte) 4);

        }
        catch (Exception e)
        {
            // The logger is named after ClientConnection rather than this class, so these records
            // appear under that class's logger.
            Class type = ClientConnection.class;

            for (long state = guard; ; )
            {
                switch ((int)state)
                {
                case 2000807793:
                    state = -6940518616403871763L / 435200611349965670L;
                    continue;
                }
                break;
            }

            String name = type.getName();

            for (long state = guard; ; )
            {
                switch ((int)state)
                {
                case -291152899:
                    state = 3916028631283005527L / -298419571151791763L;
                    continue;
                case 140658583:
                    state = -3478129414826369344L / -298419571151791763L;
                    continue;
                }
                break;
            }

            Logger logger = Logger.getLogger(name);
            while (guard >= 1305921001530932108L);
            Level level = Level.SEVERE;
            while (guard <= -5166735738898979204L);
            // Logs a null message with the exception attached, so the record carries only the
            // exception and its stack trace.
            logger.log(level, null, e);
        }
    }
}
