package progress.message.zclient;

/**
 * Session MessageProcessor: responsible for processing all incoming messages
 */
final class SessionMessageProcessor extends DebugThread {
    /* Private data
     */
    private MessageHandler m_handler;

    // this is used to count how many instances there are
    private static int m_instanceCount = 0;
    
    // id passed to the message handler when fetching the next work item
    int m_id;
    
    /* Constructors
     */

    /**
     * Constructs a new SessionMessageProcessor
     * @param mh the owning message handler, the message handler name is used
     *           to help identify the threads during debugging.
     * @param id the id passed to the handler for each work item
     * @param appid the name appended to the thread name
     */
    public SessionMessageProcessor(MessageHandler mh, int id, String appid) {
        // The static counter numbers every instance in the thread name, e.g.
        // "SessionMessageProcessor (3) 7: handlerName, appid".
        super("SessionMessageProcessor (" + (++m_instanceCount) + ") " + id + ": " +
              (mh != null && mh.getName() != null ? mh.getName() + ", " : "") +
              appid);
        m_handler = mh;
        m_id = id;
    }
    
    /* Public instance methods
     */

    /**
     * Run Message Processor:
     *   process work items from the message handler until interrupted or shut down
     */
    @Override
    public void threadMain() {
        if (DEBUG) { debug("starting"); }
        
        // With SessionConfig.DEBUG set, m_handler must not be null here.
        if (SessionConfig.DEBUG) {
            System.out.println("handler = " + m_handler);
            System.out.println("message box = " + m_handler.getMessageQueue());
        }

        // Ends on interrupt, shutdown, an InterruptedException from the handler, or broker exit.
        // Broker exit is checked only after each work item.
        while (! Thread.interrupted() && !isShuttingDown()) {
            try {
                // handle a single work item from the queue
                m_handler.doNextWorkItem(m_id);
                // try to maximize likelihood of other threads getting CPU
                Thread.yield();
            } catch (InterruptedException e) {
                break;
            }
            if (SessionConfig.IN_BROKER && SessionConfig.BROKER_EXITING) {
                break;
            }
        }

        return;
    }
}
