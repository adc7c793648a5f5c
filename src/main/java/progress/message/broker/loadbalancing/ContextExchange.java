package progress.message.broker.loadbalancing;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Properties;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.broker.Config;
import progress.message.client.EGeneralException;
import progress.message.interbroker.Interbroker;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.Subject;

/**
 * Asks the broker's neighbors for the values of their contexts
 * (BrokerContext.getValues), over the connections of the collective, and
 * answers theirs: on the broker's admin connection a neighbor's request
 * (REQUEST) is answered to that neighbor (REPLY), and a neighbor's reply
 * goes to the one who waits for it.
 */
public final class ContextExchange implements IMessageHandler
{
    private static final String REQUEST = "$ISYS.LB.CONTEXT";
    private static final String REPLY = "$ISYS.LB.CONTEXT_REPLY";
    private static final ContextExchange s_exchange = new ContextExchange();

    // neighbor id -> the values it answered
    private final HashMap<Long, Properties> m_replies = new HashMap<Long, Properties>();

    /** Binds the exchange on the broker's admin connection, as the broker starts. */
    public static void start(MessageHandler handler, Session session)
    {
        handler.bind("$ISYS.LB.#", s_exchange);
        session.submitJMSSubscription(new Subject("$ISYS.LB.#"), new Label(), null, false, false, 4, false);
    }

    /** The values of the context of the neighbor id, or null if it does not answer in time. */
    static Properties ask(long id) throws InterruptedException
    {
        return s_exchange.request(id);
    }

    private synchronized Properties request(long id) throws InterruptedException
    {
        m_replies.remove(id);
        try
        {
            Interbroker.getInterbroker().getIBSession().publish(id, new Message(REQUEST), Config.CLUSTER_CONNECT_TIMEOUT, false);
        }
        catch (EGeneralException e)
        {
            return null;
        }
        long end = System.currentTimeMillis() + Config.CLUSTER_CONNECT_TIMEOUT;
        while (!m_replies.containsKey(id) && System.currentTimeMillis() < end)
            wait(Math.max(1, end - System.currentTimeMillis()));
        return m_replies.remove(id);
    }

    public void handleMessage(Session s, Envelope envelope)
    {
        long sender = envelope.getMgram().getBrokerHandle().getSenderID();
        Message msg = envelope.getMessage();
        try
        {
            if (msg.getSubject().getSubjectString().equals(REQUEST))
            {
                StringWriter values = new StringWriter();
                new BrokerContext().getValues().store(values, null);
                Message reply = new Message(REPLY);
                reply.writeUTF(values.toString());
                Interbroker.getInterbroker().getIBSession().publish(sender, reply, Config.CLUSTER_CONNECT_TIMEOUT, false);
                return;
            }
            Properties values = new Properties();
            values.load(new StringReader(msg.readUTF()));
            synchronized (this)
            {
                m_replies.put(sender, values);
                notifyAll();
            }
        }
        catch (IOException | EGeneralException e)
        {
            BrokerComponent.logMessage(e, 2);
        }
    }
}
