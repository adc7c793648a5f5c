package progress.message.broker;

/**
 * Implements IQueueFactory
 */
public class QueueFactory implements IQueueFactory, QueueTypeConstants  {

	/**
	 * The first QueueFactory constructed becomes the shared instance; it stays null until then.
	 */
	private static volatile QueueFactory s_qFactory    = null;

	//Contexts
	private static volatile IQueueContext         s_queueCtx            = null;
	private static volatile ISavableQueueContext  s_savableQueueCtx     = null;
	private static volatile IQueueContext         s_temporaryQueueCtx   = null;
	
	//Queues
	private static volatile AgentDeadMessageQueue         s_admq        = null; 
	private static volatile DeadMessageQueue              s_dmq         = null;
	private static volatile AgentRoutingQueue             s_arq         = null;
	private static volatile RoutingQueue                  s_rq          = null;
	
    private static volatile AgentDelayedDeliveryQueue     s_addq        = null; 
    private static volatile DelayedDeliveryQueue          s_ddq         = null;
	
	private static volatile AgentRegistrar        s_reg                 = null;
	private static volatile AgentQueueProcessor   s_qproc               = null;
	
	private static final Object DOUBLE_CHECKED_LOCK_OBJ = new Object();
   
	/*
	 * Constructor; the first instance becomes the shared factory.
	 */
	public QueueFactory() {
		// Only the first construction sets the statics. An instance created later leaves them
		// untouched. s_reg must be set before any context is built, since both context builders
		// call it.
		if (s_qFactory == null) {
			synchronized (DOUBLE_CHECKED_LOCK_OBJ) {
				if (s_qFactory == null) {
					s_reg = AgentRegistrar.getAgentRegistrar();
					s_qproc = s_reg.getQueueProc();
					s_qFactory = this;
				}
			}
		}
	}
	
	/**
	 * Forgets the shared instance, its contexts and queues, as the broker stops; the next
	 * QueueFactory constructed becomes the shared instance of the next start.
	 */
	static void reset() {
		synchronized (DOUBLE_CHECKED_LOCK_OBJ) {
			s_qFactory = null;
			s_queueCtx = null;
			s_savableQueueCtx = null;
			s_temporaryQueueCtx = null;
			s_admq = null;
			s_dmq = null;
			s_arq = null;
			s_rq = null;
			s_addq = null;
			s_ddq = null;
		}
	}

	/*
	 * Retrieve the one and only instance of this class. 
	 */
	public static QueueFactory getQueueFactory() {
		return s_qFactory;
	}
	
	/**
	 * Create and return a new IAgentQueue of the appropriate type.
	 * 
	 * @param  qType    The type of queue to be created.
     * @param  qname    The name of the queue to be created.
     * @param  maxSize  The max size of the queue to be created.
     * 
	 * @return The IAgentQueue that was created.
	 */
	public IAgentQueue createAgentQueue( int qType, String qname, int maxSize ) {
		
		IAgentQueue iaq = null;

		// A pending queue has no agent wrapper here and an HTTP direct temporary queue exists only
		// here. Unknown types return null.
		switch( qType ) {
			case ADMINISTRATIVELY_CREATED_QUEUE:
				iaq = createAgentAdministrativelyCreatedQueue( qname, maxSize );
				break;				
            case TEMPORARY_QUEUE:        
            	iaq = createAgentTemporaryQueue( qname, maxSize );                
                break;
            case DEAD_MESSAGE_QUEUE:                    	
            	iaq = createAgentDeadMessageQueue( maxSize );                
                break;
            case ROUTING_QUEUE:                
            	iaq = createAgentRoutingQueue( maxSize );                
                break;
            case HTTP_DIRECT_TEMPORARY_QUEUE:        
            	iaq = createAgentHttpDirectTemporaryQueue( qname );
                break;
            case DELAYED_DELIVERY_QUEUE:        
            	iaq = createAgentDelayedDeliveryQueue( maxSize );
                break;
            default:
                break;
		}

		return  iaq;
	}

	/**
	 *  Creates the specified type of queue.
	 * 
	 * @param qType     The queue type to be created.
	 * @param qname     The name of the queue to be created.
	 * @param maxSize   The max size of the queue to be created.
	 * 
	 * @return The queue created.
	 */
	public BaseQueue createQueue( int qType, String qname, int maxSize) {
		
        BaseQueue q = null;

        // An HTTP direct temporary queue and any unknown type return null.
        switch( qType ) {
            case ADMINISTRATIVELY_CREATED_QUEUE:        
                q = createAdministrativelyCreatedQueue( qname, maxSize );                
                break;
            case TEMPORARY_QUEUE:        
                q = createTemporaryQueue( qname, maxSize );                
                break;
            case PENDING_QUEUE:        
                q = createPendingQueue( qname, maxSize );                
                break;
            case DEAD_MESSAGE_QUEUE:                    	
            	q = createDeadMessageQueue( maxSize );                
                break;
            case ROUTING_QUEUE:                
            	q = createRoutingQueue( maxSize );                
                break;
            case DELAYED_DELIVERY_QUEUE:        
            	q = createDelayedDeliveryQueue( maxSize );
                break;
            default:
                break;
        }

		return q;
	}
	
	/**
	 * Create a new AgentAdministrativelyCreatedQueue.
	 * 
	 * @param  qname         The name of the queue to be created.
	 * @param  maxSize       The max size of the queue to be created.
	 * 
	 * @return               The AgentAdministrativelyCreatedQueue just created.
	 */
	private IAgentQueue createAgentAdministrativelyCreatedQueue( String qname, int maxSize ) {
		
		// The cast holds because createAdministrativelyCreatedQueue always builds that type.
		AdministrativelyCreatedQueue acq = (AdministrativelyCreatedQueue) createAdministrativelyCreatedQueue( qname, maxSize );
		AgentAdministrativelyCreatedQueue aacq = new AgentAdministrativelyCreatedQueue( qname, acq, s_reg );
		
		return aacq;
	}
	
	/**
	 * Create and return a new AdministrativelyCreatedQueue.
	 * 
	 * @param  qname         The name of the queue to be created.
	 * @param  maxSize       The max size of the queue to be created.
	 * 
	 * @return The AdministrativelyCreatedQueue created.
	 */
	private BaseQueue createAdministrativelyCreatedQueue(String qname, int maxSize) {
		
        createSavableQueueContextWhenNecessary();

		// Every queue type is built with ten priority levels.
		int numPriorities = 10;
		BaseQueue q = new AdministrativelyCreatedQueue( qname, numPriorities, maxSize, s_savableQueueCtx, null );

		return q;
	}

	/**
	 * Create a new AgentTemporaryQueue
	 * 
	 * @param  qname         The name of the queue
	 * @param  maxSize       The max size of the queue
	 *  
	 * @return               The AgentTemporaryQueue object just created
	 */
	private IAgentQueue createAgentTemporaryQueue( String qname, int maxSize ) {
		
		// Temporary queues use the temporary context; the other queue types share the savable
		// context.
		TemporaryQueue tq = (TemporaryQueue) createTemporaryQueue( qname, maxSize );
		AgentTemporaryQueue atq = new AgentTemporaryQueue( qname, tq, s_reg );

		return atq;
	}
	
	/**
	 * Create a new TemporaryQueue
	 * 
	 * @param  qname         The name of the queue
	 * @param  maxSize       The max size of the queue
	 *  
	 * @return               The TemporaryQueue object just created
	 */
	private BaseQueue createTemporaryQueue(String qname, int maxSize) {
		
		if( s_temporaryQueueCtx == null )
			createTemporaryQueueContext();

		int numPriorities = 10;
		BaseQueue q = new TemporaryQueue( qname, numPriorities, maxSize, s_temporaryQueueCtx, null );

		return q;
	}
	
	/**
	 * Create a new PendingQueue
	 * 
	 * @param  qname         The name of the queue
	 * @param  maxSize       The max size of the queue
	 *  
	 * @return               The PendingQueue object just created
	 */
	private BaseQueue createPendingQueue(String qname, int maxSize) {
		
		createSavableQueueContextWhenNecessary();

		int numPriorities = 10;
		BaseQueue q = new PendingQueue( qname, numPriorities, maxSize, s_savableQueueCtx, null );

		return q;
	}
	
	
	/**
	 * Create an AgentDeadMessageQueue
	 * 
	 * @param  maxSize       The max size of the DeadMessageQueue to wrap
	 *  
	 * @return               The created AgentDeadMessageQueue
	 */
	private synchronized IAgentQueue createAgentDeadMessageQueue( int maxSize ) {
				
    	// The dead message, routing and delayed delivery queues are created once. Later calls
    	// return the existing instance and ignore maxSize.
    	if( s_admq != null ) 
    		return s_admq;

		// The return value is ignored; this call is made for its side effect of setting s_dmq.
		createDeadMessageQueue( maxSize );
		
		s_admq = new AgentDeadMessageQueue( "SonicMQ.deadMessage", s_dmq, s_reg );
	
		return s_admq;
	}
	
	/**
	 * Create a DeadMessageQueue
	 * 
	 * @param  maxSize       The max size of the queue
	 *  
	 * @return               The created DeadMessageQueue
	 */
	private synchronized BaseQueue createDeadMessageQueue( int maxSize ) {
		
		if( s_dmq != null ) 
			return s_dmq;
		
		createSavableQueueContextWhenNecessary();
		
		int numPriorities = 10;		
		// QueueCleanupThread matches this exact name to skip the queue during sweeps.
		s_dmq = new DeadMessageQueue( "SonicMQ.deadMessage", numPriorities, maxSize, s_savableQueueCtx, null );

		return s_dmq;
	}
	
	
	/**
	 * Create an AgentRoutingQueue
	 * 
	 * @param  maxSize       The max size of the RoutingQueue to wrap
	 *  
	 * @return               The created AgentRoutingQueue
	 */
	private synchronized IAgentQueue createAgentRoutingQueue( int maxSize ) {
				
		if( s_arq != null ) 
    		return s_arq;

		createRoutingQueue( maxSize );
		
		s_arq = new AgentRoutingQueue( "SonicMQ.routingQueue", s_rq, s_reg );
	
		return s_arq;
	}
	
	/**
	 * Create a RoutingQueue
	 * 
	 * @param  maxSize       The max size of the queue
	 *  
	 * @return               The created RoutingQueue
	 */
	private synchronized BaseQueue createRoutingQueue( int maxSize ) {
			
		if( s_rq != null ) 
			return s_rq;
		
		createSavableQueueContextWhenNecessary();
	
		int numPriorities = 10;
		s_rq = new RoutingQueue( "SonicMQ.routingQueue", numPriorities, maxSize, s_savableQueueCtx, null );
		
		return s_rq;
	}

	/**
	 * Create an AgentDelayedDeliveryQueue
	 * 
	 * @param  maxSize       The max size of the DelayedDeliveryQueue to wrap
	 *  
	 * @return               The created AgentDelayedDeliveryQueue
	 */
	private synchronized IAgentQueue createAgentDelayedDeliveryQueue( int maxSize ) {
				
		if( s_addq != null ) 
    		return s_addq;

		createDelayedDeliveryQueue( maxSize );
		
		s_addq = new AgentDelayedDeliveryQueue( "SonicMQ.delayedDeliveryQueue", s_ddq, s_reg );
	
		return s_addq;
	}

	/**
	 * Create a DelayedDeliveryQueue
	 * 
	 * @param  maxSize       The max size of the queue
	 *  
	 * @return               The created DelayedDeliveryQueue
	 */
	private synchronized BaseQueue createDelayedDeliveryQueue( int maxSize ) {
			
		if( s_ddq != null ) 
			return s_ddq;
		
		createSavableQueueContextWhenNecessary();
	
		int numPriorities = 10;
		s_ddq = new DelayedDeliveryQueue( "SonicMQ.delayedDeliveryQueue", numPriorities, maxSize, s_savableQueueCtx, null );
		
		return s_ddq;
	}
	
    /**
     * Internal utility to perform lazy init of the s_savableQueueCtx ref. 
     * 
     */
    private void createSavableQueueContextWhenNecessary() {
        if( s_savableQueueCtx == null )
            createSavableQueueContext();
    }
	
	/**
	 * Create an AgentHttpDirectTemporaryQueue
	 * 
	 * @param  qname         The name of the queue
	 *  
	 * @return               The created AgentHttpDirectTemporaryQueue
	 */
	private IAgentQueue createAgentHttpDirectTemporaryQueue(String qname) {
		// This type takes no maxSize and wraps no underlying queue.
		AgentHttpDirectTemporaryQueue ahdtq = new AgentHttpDirectTemporaryQueue( qname, s_reg );
		return ahdtq;
	}
	
	 /**
     * Create the single s_savableQueueCtx instance
     * 
     * @return The singleton s_savableQueueCtx instance
     */
    private ISavableQueueContext createSavableQueueContext() {
       
		// Double-checked creation depends on s_savableQueueCtx being volatile, so other threads
		// see the fully built context.
		if( s_savableQueueCtx == null ) {
			synchronized (DOUBLE_CHECKED_LOCK_OBJ) {			
				if( s_savableQueueCtx == null ) {
					s_savableQueueCtx = new SavableQueueContext( s_qproc, s_reg, s_reg.getFlowControlManager(), s_reg.getQueueMsgSaver() );
				}
			}
		}

		return s_savableQueueCtx;
    }
    
    /**
     * Create the single s_temporaryQueueCtx instance
     * 
     * @return The singleton s_temporaryQueueCtx instance
     */
	private IQueueContext createTemporaryQueueContext() {
		
		if( s_temporaryQueueCtx == null ) {			
			synchronized (DOUBLE_CHECKED_LOCK_OBJ) {			
				if( s_temporaryQueueCtx == null ) {
					s_temporaryQueueCtx = new TemporaryQueueContext( s_qproc, s_reg, s_reg.getFlowControlManager() );
				}
			}
		}
		
		return s_temporaryQueueCtx;
    }
}
