package com.bradetec.net.http;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.PublishLimiterNotify;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.gr.RemoteBroker;
import progress.message.zclient.DebugThread;

/**
 * The remote broker of a routing connection of HTTP type: the routing queue
 * keeps the messages for its node in its pending queue, named after the
 * node, and its thread sends them (RemoteBrokerHelper.dispatchPendingQueue)
 * by its outbound handler, each time the routing queue tells it that the
 * pending queue is there.
 */
public class HttpRemoteBroker extends RemoteBroker
{
    private final HttpOutboundHandler m_handler;
    private final Sender m_sender;
    private boolean m_pending = false;

    public HttpRemoteBroker(RoutingConnectionInfo routingInfo)
    {
        m_handler = new HttpOutboundHandler(routingInfo);
        m_sender = new Sender();
        m_sender.setDaemon(true);
        m_sender.start();
    }

    public HttpOutboundHandler getOutboundHandler()
    {
        return m_handler;
    }

    public String getPendingQueueName()
    {
        return m_handler.getHttpRoutingInfo().getRoutingNodeName();
    }

    /** It is connected whenever a request can be made. */
    public boolean isConnected()
    {
        return true;
    }

    public boolean isHttp()
    {
        return true;
    }

    public boolean isOkToSend(PublishLimiterNotify notifyLimiter)
    {
        return true;
    }

    /** It keeps no record of what it sent. */
    public void expireSent()
    {
    }

    /** Whether its pending queue is on the routing queue: if so, its thread sends what it holds. */
    public synchronized void setPendingQueueExists(boolean exists)
    {
        m_pending |= exists;
        notifyAll();
    }

    /** Stops its thread. */
    public void close()
    {
        m_sender.shutdown();
    }

    private final class Sender extends DebugThread
    {
        Sender()
        {
            super("HttpRemoteBroker " + getPendingQueueName());
        }

        public void threadMain() throws InterruptedException
        {
            while (!isShuttingDown())
            {
                synchronized (HttpRemoteBroker.this)
                {
                    while (!m_pending)
                        HttpRemoteBroker.this.wait();
                    m_pending = false;
                }
                AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper().dispatchPendingQueue(HttpRemoteBroker.this);
            }
        }
    }
}
