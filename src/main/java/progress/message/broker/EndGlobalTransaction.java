/*
 * Ends a global transaction on request: it reads an xid object and a transaction id, asks the
 * registrar's transaction manager to end it, and replies with a short status code. Read and reply
 * errors are logged, not thrown.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EXAThereIsNoXidException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * This class implements an endGlobalTransaction message handler.
 */
public final class EndGlobalTransaction implements IMessageHandler
{

    private AgentRegistrar m_reg;

    EndGlobalTransaction(AgentRegistrar reg)
    {
		m_reg = reg;
    }

    public void     handleMessage(Session s,
								  Envelope env)
    {
		try {
			Message req = env.getMessage();
            Object xid = req.readObject();
			// Fields are read in stream order, so the request must carry the xid first and then
			// the int id.
			int tid = req.readInt();
		
            Message rep = new Message();
            
            // reply carries a status code for the end request
            try {
            	m_reg.getTransactionMgr().endTxn(tid, xid);
            	// Each caught transaction failure maps to its own status, so the requester still
            	// gets a reply; IO, class and interrupt errors skip the reply.
            	rep.writeShort(0);
            } catch (EXAThereIsNoXidException ex) {
            	rep.writeShort(12);
            } catch (ETxnNotFound ex) {
            	rep.writeShort(2);
            } catch (ETxnSequenceError ex) {
				rep.writeShort(3);
            }
            s.reply(rep, env);
		}
		catch (IOException e) {
			if (!Broker.isInShutdown()) {
				BrokerComponent.getComponentContext().logMessage(e, 2);
			}
		}
		catch (ClassNotFoundException e) {
			BrokerComponent.getComponentContext().logMessage(e, 2);
		}
		catch (InterruptedException e) {
			// Restores the interrupt flag so the calling thread still sees the interruption.
			Thread.currentThread().interrupt();
		}
    }
}
