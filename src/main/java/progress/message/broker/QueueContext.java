package progress.message.broker;

/**
 * Concrete implementation of IQueueContext
 */
public class QueueContext implements IQueueContext
{
	/**
	 * @uml.property  name="m_aqp"
	 * @uml.associationEnd  
	 */
	private AgentQueueProcessor m_aqp;
	/**
	 * @uml.property  name="m_ar"
	 * @uml.associationEnd  
	 */
	private AgentRegistrar m_ar;
        
        /**
	 * @uml.property  name="m_fcm"
	 * @uml.associationEnd  
	 */
	private FlowControlManager m_fcm;

        /**
	 * Constructor
	 *  
	 */
	public QueueContext(AgentQueueProcessor aqp, AgentRegistrar ar, FlowControlManager fcm)
	{
		// The references are stored exactly as passed and are not checked, so each getter returns
		// whatever the caller supplied.
		m_aqp = aqp;
		m_ar = ar;
                m_fcm = fcm;
                
	}
	
	/**
	 * Retrieve a reference to the queue processor and return it to the caller.
	 * 
	 * @return The queue processor.
	 */
	public AgentQueueProcessor getAgentQueueProcessor()
	{
		return m_aqp;
	}

	/**
	 * Retrieve a reference to the agent registrar and return it to the caller.
	 * 
	 * @return The agent registrar.
	 */
	public AgentRegistrar getAgentRegistrar()
	{
		return m_ar;
	}

	/**
	 * Retrieve a reference to the FlowControlManager and return it to the caller.
	 * 
	 * @return The flow control manager.
	 */
	public FlowControlManager getFlowControlManager()
	{
		return m_fcm;
	}
}
