package examples;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

import progress.message.client.Credentials;
import progress.message.client.EGeneralException;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;

/**
 * An example client of the broker's queues. It connects to the broker at a
 * URL under an application id and then, by its command:
 * send: sends each line it reads to the queue (with the time to live and
 * the delay in milliseconds it is given, persistent unless told), and says
 * when each went;
 * receive: prints each message of the queue, one at a time, with its
 * properties, and acknowledges it unless told noack; it ends when its input
 * ends, closing its receiver;
 * nowait: takes one message of the queue if it holds one now;
 * browse: prints the messages the queue holds;
 * temporary: creates a temporary queue, prints its name and receives on it;
 * request: sends each line it reads as a request to a subject, and prints
 * the reply;
 * endtxn: asks the broker to end the global transaction of the id given, and
 * prints the status it answers.
 * A receiver or browser takes only the messages that selector=EXPR selects;
 * it connects as the user and password given, else as the application id.
 *
 * Usage: Queues url applicationId send|receive|nowait|browse QUEUE [ttl=MS] [delay=MS] [nonpersistent] [noack] [selector=EXPR]
 *        [user=NAME] [password=PW]
 *        Queues url applicationId temporary [noack]
 *        Queues url applicationId request SUBJECT
 *        Queues url applicationId endtxn ID
 */
public class Queues implements IMessageHandler
{
    private final LinkedBlockingQueue<Envelope> m_received = new LinkedBlockingQueue<Envelope>();

    public static void main(String[] args) throws Exception
    {
        if (args.length < 3 || (args.length < 4 && !args[2].equals("temporary")))
        {
            System.err.println("Usage: Queues url applicationId send|receive|nowait|browse|temporary|request|endtxn QUEUE|SUBJECT|ID [options]");
            System.exit(2);
        }
        Queues client = new Queues();
        MessageHandler handler = new MessageHandler(client, true, false);
        handler.setGuaranteed(true);
        String user = args[1];
        String password = "";
        for (int i = 3; i < args.length; i++)
        {
            if (args[i].startsWith("user="))
                user = args[i].substring(5);
            else if (args[i].startsWith("password="))
                password = args[i].substring(9);
        }
        Connection connection = new Connection(args[1], new Credentials(user, password), handler);
        connection.connect(args[0]);
        connection.startDelivery();
        try
        {
            client.run(connection.getDefaultSession(), args);
        }
        catch (EGeneralException e)
        {
            System.out.println("Failed: " + e.getMessage());
        }
        connection.disconnect(false);
    }

    private void run(Session session, String[] args) throws Exception
    {
        String command = args[2];
        boolean temporary = command.equals("temporary");
        String name = temporary ? session.createTemporaryQueue() : args[3];
        int ttl = 0;
        long delay = 0;
        boolean persistent = true;
        boolean ack = true;
        String selector = null;
        for (int i = temporary ? 3 : 4; i < args.length; i++)
        {
            if (args[i].startsWith("ttl="))
                ttl = Integer.parseInt(args[i].substring(4));
            else if (args[i].startsWith("delay="))
                delay = Long.parseLong(args[i].substring(6));
            else if (args[i].equals("nonpersistent"))
                persistent = false;
            else if (args[i].equals("noack"))
                ack = false;
            else if (args[i].startsWith("selector="))
                selector = args[i].substring(9);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        if (command.equals("send") || command.equals("request"))
        {
            while ((line = in.readLine()) != null)
            {
                Message msg = new Message(command.equals("send") ? "$Q." + name : name);
                msg.setBody(line.getBytes(StandardCharsets.UTF_8));
                if (delay > 0)
                    msg.getProperties().put("JMSDeliveryTime", System.currentTimeMillis() + delay);
                Label label = new Label();
                label.setPersistent(persistent);
                if (command.equals("request"))
                    System.out.println("Reply: " + text(session.request(new Envelope(msg, label), 10000)));
                else
                {
                    session.publishMs(new Envelope(msg, label), ttl, true, null);
                    System.out.println("Sent");
                }
            }
        }
        else if (command.equals("endtxn"))
        {
            Message msg = new Message("$SYS.END_GLOBAL_TRANSACTION");
            msg.writeObject("xid-" + name);
            msg.writeInt(Integer.parseInt(name));
            System.out.println("Status: " + session.request(new Envelope(msg), 10000).readShort());
        }
        else if (command.equals("receive") || command.equals("temporary"))
        {
            if (command.equals("temporary"))
                System.out.println("Temporary queue: " + name);
            session.openQueueReceiver(name, selector);
            final boolean acknowledge = ack;
            Thread reader = new Thread(() -> receive(session, name, acknowledge));
            reader.setDaemon(true);
            reader.start();
            while (in.readLine() != null)
                ;
            session.closeQueueReceiver(name);
        }
        else if (command.equals("nowait") || command.equals("browse"))
        {
            boolean browse = command.equals("browse");
            if (browse)
                session.openQueueBrowser(name, selector);
            else
                session.openQueueReceiver(name, selector);
            session.getQueueMessages(name, (short) (browse ? 3 : 2), browse ? Integer.MAX_VALUE : 1);
            while (true)
            {
                Envelope env = m_received.take();
                String subject = env.getMessage().getSubject().getSubjectString();
                if (subject.endsWith(".queueEmpty") || subject.endsWith(".endOfBrowse"))
                {
                    System.out.println(browse ? "End of browse" : "Queue empty");
                    break;
                }
                if (subject.startsWith(SessionConfig.getClientPrefix()))
                    continue;
                print(env, ack);
                if (!browse)
                    break;
            }
        }
    }

    /** Asks for one message at a time and prints each. */
    private void receive(Session session, String name, boolean ack)
    {
        try
        {
            while (true)
            {
                session.getQueueMessages(name, (short) 1, 1);
                Envelope env;
                do
                    env = m_received.take();
                while (env.getMessage().getSubject().getSubjectString().startsWith(SessionConfig.getClientPrefix()));
                print(env, ack);
            }
        }
        catch (InterruptedException | EGeneralException e)
        {
            // ends with the client
        }
    }

    private void print(Envelope env, boolean ack)
    {
        System.out.println(text(env.getMessage()) + (env.isSuccessor() ? " (redelivered)" : "")
                           + (env.getMessage().getProperties().isEmpty() ? "" : " " + env.getMessage().getProperties()));
        env.handlerDone(ack);
    }

    private static String text(Message msg)
    {
        try
        {
            return new String(msg.getBody(), StandardCharsets.UTF_8);
        }
        catch (java.io.IOException e)
        {
            return e.toString();
        }
    }

    public void handleMessage(Session s, Envelope envelope)
    {
        m_received.add(envelope);
    }
}
