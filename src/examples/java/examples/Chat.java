package examples;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import progress.message.client.Credentials;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * An example client of the broker's client library. It connects to the
 * broker at a URL under an application id and subscribes to a subject
 * (durably, under the application id, if asked), prints each message that
 * arrives as "subject: text", publishes each line it reads to the subject
 * (at the priority, with the time to live and the delay of its delivery
 * in milliseconds it is given), and says when the broker drops the
 * connection. With expire=MS its subscription ends after that time. With
 * balance it lets the broker's load balancing send its connect to another
 * broker. With selector=EXPR it takes only the messages that the selector
 * selects; it connects as the user and password given, else as the
 * application id.
 *
 * Usage: Chat url applicationId subject [durable] [priority=N] [ttl=MS] [delay=MS] [expire=MS] [balance] [selector=EXPR]
 *        [user=NAME] [password=PW]
 */
public class Chat implements IMessageHandler
{
    public static void main(String[] args) throws Exception
    {
        if (args.length < 3)
        {
            System.err.println("Usage: Chat url applicationId subject [durable] [priority=N] [ttl=MS] [delay=MS] [expire=MS] [balance]"
                               + " [selector=EXPR] [user=NAME] [password=PW]");
            System.exit(2);
        }
        String subject = args[2];
        boolean durable = false;
        boolean balance = false;
        int priority = 4;
        int ttl = 0;
        long delay = 0;
        String selector = null;
        String user = args[1];
        String password = "";
        Label subscription = new Label();
        for (int i = 3; i < args.length; i++)
        {
            if (args[i].equals("durable"))
                durable = true;
            else if (args[i].equals("balance"))
                balance = true;
            else if (args[i].startsWith("priority="))
                priority = Integer.parseInt(args[i].substring(9));
            else if (args[i].startsWith("ttl="))
                ttl = Integer.parseInt(args[i].substring(4));
            else if (args[i].startsWith("delay="))
                delay = Long.parseLong(args[i].substring(6));
            else if (args[i].startsWith("expire="))
                subscription.setExpirationTime(System.currentTimeMillis() + Long.parseLong(args[i].substring(7)));
            else if (args[i].startsWith("selector="))
                selector = args[i].substring(9);
            else if (args[i].startsWith("user="))
                user = args[i].substring(5);
            else if (args[i].startsWith("password="))
                password = args[i].substring(9);
        }
        MessageHandler handler = new MessageHandler(new Chat(), true, false);
        handler.setGuaranteed(true);
        handler.bind(SessionConfig.getClientPrefix() + "brokerConnectionDropped", new IMessageHandler()
        {
            public void handleMessage(Session s, Envelope envelope)
            {
                System.out.println("The broker dropped the connection");
            }
        });
        Connection connection = new Connection(args[1], new Credentials(user, password), handler);
        connection.setEnableLoadBalancing(balance);
        connection.connect(args[0]);
        connection.getDefaultSession().submitJMSSubscription(new Subject(subject), subscription, selector, false, false, 4, durable);
        connection.startDelivery();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null)
        {
            Message msg = new Message();
            msg.setSubject(new Subject(subject));
            msg.setBody(line.getBytes(StandardCharsets.UTF_8));
            if (delay > 0)
                msg.getProperties().put("JMSDeliveryTime", System.currentTimeMillis() + delay);
            Label label = new Label();
            label.setPersistent(true);
            label.setPriority(priority);
            connection.getDefaultSession().publishMs(new Envelope(msg, label), ttl, true, null);
        }
        connection.disconnect(false);
    }

    public void handleMessage(Session s, Envelope envelope)
    {
        try
        {
            System.out.println(envelope.getMessage().getSubject() + ": "
                               + new String(envelope.getMessage().getBody(), StandardCharsets.UTF_8)
                               + (envelope.isSuccessor() ? " (redelivered)" : ""));
        }
        catch (java.io.IOException e)
        {
            System.out.println(e);
        }
        envelope.handlerDone(true);
    }
}
