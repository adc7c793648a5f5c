/*
 * Message handler that replies to each request with the request envelope itself.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Session;

/**
 * Message handler that simply echoes all
 * messages sent to it.
 */

final class Echo implements IMessageHandler
{
    private AgentRegistrar m_reg;

    Echo(AgentRegistrar reg)
    {
	m_reg = reg;
    }

    public void     handleMessage(Session s,
				  Envelope env)
    {
	try {
	    // The same envelope serves as both the reply content and the request being answered.
	    s.reply(env, env);
	}
	catch (EGeneralException e) {
		// Reply failures are swallowed; they are logged only when the broker is not in shutdown.
		if (!Broker.isInShutdown()) {
			BrokerComponent.getComponentContext().logMessage(e, 2);
		}
	}

    }



}

//end Echo.java
