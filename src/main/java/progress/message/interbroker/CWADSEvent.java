package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.broker.BrokerSubscription;
import progress.message.broker.IClientContext;
import progress.message.broker.durable.CWADSInfo;
import progress.message.broker.durable.ESubscriptionNotFound;
import progress.message.client.EGeneralException;
import progress.message.util.DebugState;
import progress.message.zclient.Connection;
import progress.message.zclient.Message;
import progress.message.zclient.SessionConfig;

/**
 * This class is used by cwads to make a broadcast message on the 
 * admin queue, which is used by the dr to recreate the cwads in memory.
 * 
 */
public class CWADSEvent extends IBEvent 
{
    protected CWADSEvent(int eventType, IClientContext cc, BrokerSubscription sub) throws ESubscriptionNotFound
    {
        // The debug name is only passed when global debugging is on.
        super(DebugState.GLOBAL_DEBUG_ON ? "CWADSEvent" : null);
    
        // If the interbroker, its session or its connection is absent, construction returns early
        // and m_req and m_currentInfo stay null.
        Interbroker ib = Interbroker.getInterbroker();
        if (ib == null)
        {
            return;
        }
        
        InterbrokerSession ibs = ib.getIBSession();
        if (ibs == null)
        {
            return;
        }
        
        Connection conn = ibs.getConnection();
        if (conn == null)
        {
            return;
        }
        
        // The request is addressed to the CWADSUpdate subject under the admin prefix for this
        // connection's uid and application id.
        m_req = new Message(SessionConfig.getAdminPrefix(conn.getEffectiveUid(), conn.getApplicationId()) + ".CWADSUpdate");
        m_currentInfo = new CWADSInfo(cc, sub);
        m_currentInfo.setType(eventType);
        
        // A serialization failure is logged, not thrown, so the event is still built with whatever
        // the message holds.
        try 
        {
            //write the cwads info into the request message.
            m_currentInfo.serializeInfo(m_req);
        } catch (IOException ioe)
        {
            BrokerComponent.getBrokerComponent().logMessage("Error serializing cwads request", ioe, BrokerComponent.getLevelSevere());
        }
    }
    
    
    public void process(Interbroker ib)
    {
        try
        {
            // Failures from the update are logged; process() never throws EGeneralException.
            ib.processCWADSUpdate(this);
        }
        catch (EGeneralException e)
        {
            BrokerComponent.getBrokerComponent().logMessage("Error processing cwads update", e, BrokerComponent.getLevelSevere());
        }
    }

    /**
     * @return a copy of the request message
     */
    Message getMessage()
    {
        // Each caller gets its own clone, so sending or changing it leaves the stored request
        // untouched.
        return (Message)m_req.protectedClone();
    }

    private CWADSInfo m_currentInfo;
    private Message m_req;
    
}
