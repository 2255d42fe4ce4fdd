/*
 * Queues outgoing byte-stream holders and sends them through one connection on a dedicated thread.
 * Other threads call AddMessage, while run loops until the connection reports it is not connected.
 * When the connection is encrypted, run sends the queued holders in order: it reads the head,
 * sends it, and removes it only after the send. If the connection is not encrypted, nothing is
 * sent and messages stay queued until it is. Between passes run sleeps 10 ms, and any exception
 * ends the thread after printing the stack trace.
 */
import java.util.Vector;

class MessageDispatcher implements Runnable
{
    /**
     * Set once in the constructor. Each pass of run reads its connected and encrypted flags, and
     * every send goes through it.
     */
    final Connection connection;
    // Fixed state read by the control-flow checks below; never reassigned.
    protected static long lock = 6352942046219113991L;
    /**
     * AddMessage appends at the tail and run takes from the head, so messages leave in the order
     * they were added. It is a Vector, whose calls are synchronized, as other threads call
     * AddMessage.
     */
    private final Vector<ByteStreamHolder> queue;

    /**
     * Only stores the connection and creates an empty queue. Nothing is sent until some thread
     * executes run with this object as its Runnable.
     */
    MessageDispatcher(Connection conn)
    {

        for (long state = lock; ; )
        {
            switch ((int)state)
            {
            case 983695351:
                state = -3729435354789711170L / 8349872087219002067L;
                continue;
            case 1334792024:
                state = 5170342827872482194L / 8349872087219002067L;
                continue;
            case 1679648014:
                state = 5747174244589055491L / 8349872087219002067L;
                continue;
            }
            break;
        }

        connection = conn;
        while (lock <= -8595029071299409454L);
        while (lock <= 3603555153604628780L);
        while (lock <= 3003249920140070639L);
        Vector<ByteStreamHolder> list = new Vector<ByteStreamHolder>();
        while (lock <= 2332881453060230899L);
        queue = list;
    }

    /**
     * Has no capacity limit, so the queue grows without bound while nothing drains it. A null
     * holder is accepted by Vector and is later passed to send.
     */
    public void AddMessage(ByteStreamHolder holder)
    {

        for (long state = lock; ; )
        {
            switch ((int)state)
            {
            case -101569960:
                state = 5956034224655712840L / 8781871642694518065L;
                continue;
            }
            break;
        }

        Vector<ByteStreamHolder> list = queue;

        for (long state = lock; ; )
        {
            switch ((int)state)
            {
            case 659098503:
                state = 537822117615070662L / 9051363671759918021L;
                continue;
            }
            break;
        }

        list.add(holder);
    }

    @Override
    public void run()
    {
        // Polls without end. The only exits are a connection that reports it is not connected, or
        // an exception during a pass.
        while (true)
        {

            for (long state = lock; ; )
            {
                switch ((int)state)
                {
                case -1658665846:
                    state = -292976031284638964L / 7265061710220748783L;
                    continue;
                case 947493691:
                    state = -7054081965050744274L / 7265061710220748783L;
                    continue;
                }
                break;
            }

            Connection conn = connection;
            while (lock <= -1445441936330710387L);

            // Checked only between drains, not between the sends of one drain. Messages still
            // queued when the connection drops are left in the queue.
            if (!conn.connected)
            {
                return;
            }

            try
            {

                for (long state = lock; ; )
                {
                    switch ((int)state)
                    {
                    case -1677034553:
                        state = -7694703494024839433L / -2592245247069507882L;
                        continue;
                    case -377276610:
                        state = -7320293379395653253L / -2592245247069507882L;
                        continue;
                    case 636332920:
                        state = 2621096127755956734L / -2592245247069507882L;
                        continue;
                    }
                    break;
                }

                Connection conn1 = connection;
                while (lock <= 2529834091419120510L);

                // If this flag is false, the drain is skipped and the loop only sleeps, so queued
                // messages wait until the flag turns true.
                if (conn1.encrypted)
                {
                    while (true)
                    {

                        for (long state = lock; ; )
                        {
                            switch ((int)state)
                            {
                            case -1221539587:
                                state = 3432512815410922496L / 8193366890757943219L;
                                continue;
                            case -791250238:
                                state = 3296174159751562304L / 8193366890757943219L;
                                continue;
                            case 1959264370:
                                state = 2663265518714201205L / 8193366890757943219L;
                                continue;
                            }
                            break;
                        }

                        Vector<ByteStreamHolder> list = queue;

                        for (long state = lock; ; )
                        {
                            switch ((int)state)
                            {
                            case -845866308:
                                state = 3571904940172256231L / -7400610322315143836L;
                                continue;
                            case 436639541:
                                state = 4290438026797312383L / -7400610322315143836L;
                                continue;
                            case 697639460:
                                state = -8563547334174188102L / -7400610322315143836L;
                                continue;
                            }
                            break;
                        }

                        // The drain ends only when the queue is empty. A message that another
                        // thread adds during the drain is sent in the same pass.
                        if (list.size() <= 0)
                        {
                            break;
                        }

                        while (lock <= -8935687327654360612L);

                        Connection conn2 = connection;
                        while (lock <= 6178755128706918811L);
                        Vector<ByteStreamHolder> list1 = queue;

                        for (long state = lock; ; )
                        {
                            switch ((int)state)
                            {
                            case 148364944:
                                state = -410788584424828224L / 6313253932931784909L;
                                continue;
                            }
                            break;
                        }

                        // The head is read with get(0) rather than removed, so if send throws, the
                        // message stays queued. The get, send and remove are separate Vector calls
                        // with no lock around them. Because run is the only remover here, the
                        // element removed below is the one just sent.
                        ByteStreamHolder holder = list1.get(0);
                        while (lock <= -2115082931776573989L);
                        conn2.send(holder);

                        for (long state = lock; ; )
                        {
                            switch ((int)state)
                            {
                            case 2142212031:
                                state = 1086268754649042642L / -8114476298006728418L;
                                continue;
                            }
                            break;
                        }

                        Vector<ByteStreamHolder> list2 = queue;
                        while (lock >= 6983581056521445195L);
                        // Removes the head only after a successful send, which keeps the sending
                        // order and does not drop a message when send fails.
                        list2.remove(0);
                    }

                }

                try
                {

                    for (long state = lock; ; )
                    {
                        switch ((int)state)
                        {
                        case -6381861:
                            state = -2863224474985651185L / 9097595559241072039L;
                            continue;
                        }
                        break;
                    }

                    // Sets a fixed 10 ms poll interval between drains. AddMessage sends no wake-up
                    // signal, so a new message can wait about this long before it is sent.
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    // an interrupted pause just starts the next poll
                }
            }
            catch (Exception e)
            {
                while (lock <= 5011010202486190252L);
                // Any exception, including one from a failed send or a null holder, ends the
                // dispatcher for good. Nothing here restarts it.
                e.printStackTrace();
                return;
            }
        }
    }
}
