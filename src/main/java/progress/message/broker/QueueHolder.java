/*
 * Holds one queue's settings: name, type string, maximum size, save threshold and the global,
 * read-exclusive and clustered flags, all fixed by the constructor. It also holds message group
 * settings, which are filled in later through setters and start out as false, null or -1. Getters
 * return the stored values unchanged, and nothing here checks that they are valid.
 */
package progress.message.broker;

public class QueueHolder
{
    /**
	 * @uml.property  name="m_qName"
	 */
    private String m_qName = null;
    /**
	 * @uml.property  name="m_qType"
	 */
    private String m_qType = null;
    /**
	 * @uml.property  name="m_maxSize"
	 */
    private int m_maxSize = 0;

    /**
     * Has no setter, so the value given to the constructor is the only one it ever holds.
     */
    private int m_saveThreshold = 0;
    
    /**
	 * @uml.property  name="m_global"
	 */
    private boolean m_global = false;
    /**
	 * @uml.property  name="m_readExclusive"
	 */
    private boolean m_readExclusive = false;
    /**
	 * @uml.property  name="m_clustered"
	 */
    private boolean m_clustered = false;

    /**
     * Stores each argument as given, with no checks, so null names or negative sizes are kept
     * exactly as passed.
     */
    public QueueHolder(String qName, String qType, int maxSize, int saveThreshold, boolean global, boolean readExclusive, boolean clustered)
    {
        m_qName = qName;
        m_qType = qType;
        m_maxSize = maxSize;
        m_saveThreshold = saveThreshold;
        m_global = global;
        m_readExclusive = readExclusive;
        m_clustered = clustered;
    }

    /**
	 * @return
	 * @uml.property  name="m_qName"
	 */
    public String getQueueName()
    {
        return m_qName;
    }
    /**
	 * @return
	 * @uml.property  name="m_qType"
	 */
    public String getQueueType()
    {
        return m_qType;
    }
    /**
	 * @return
	 * @uml.property  name="m_maxSize"
	 */
    public int getMaxSize()
    {
        return m_maxSize;
    }
    
    public int getSaveThreshold()
    {
        return m_saveThreshold;
    }
    /**
	 * @return
	 * @uml.property  name="m_global"
	 */
    public boolean isGlobal()
    {
        return m_global;
    }
    /**
	 * @return
	 * @uml.property  name="m_readExclusive"
	 */
    public boolean isReadExclusive()
    {
        return m_readExclusive;
    }
    /**
	 * @return
	 * @uml.property  name="m_clustered"
	 */
    public boolean isClustered()
    {
        return m_clustered;
    }

    /**
     * Nulls only the name and type. Size, threshold, flags and message group settings keep their
     * values, so after this call getQueueName returns null while getMaxSize still returns the
     * original size.
     */
    public void clear()
    {
        m_qName = null;
        m_qType = null;
    }

    /*
     * These properties are used when the queue represents a logical MessageGroup.
     */
    private boolean m_isMessageGroupEnabled = false;
    /**
     * Stays null until setMessageGroupIDPropertyName is called, even when message groups are
     * enabled.
     */
    private String m_messageGroupIDPropertyName = null;
    /**
     * -1 means "not set" for this and the next two fields. The setters accept any int, so passing
     * -1 puts a field back to its unset value.
     */
    private int m_messageGroupIdleTimeout = -1; // seconds
    private int m_messageGroupMaxWaitTime = -1; // seconds
    private int m_messageGroupMinReceivers = -1;

    /**
	 * @param
	 * @uml.property  name="m_isMessageGroupEnabled"
	 */
    public void setMessageGroupEnabled(boolean b){
    	m_isMessageGroupEnabled = b;
    }

    /**
     * @return
	 * @uml.property  name="m_isMessageGroupEnabled"
	 */
    public boolean isMessageGroupEnabled(){
    	return m_isMessageGroupEnabled;
    }

    /**
	 * @param
	 * @uml.property  name="m_messageGroupIDPropertyName"
	 */
    public void setMessageGroupIDPropertyName(String gid){
    	m_messageGroupIDPropertyName = gid;
    }

    /**
     * @return
	 * @uml.property  name="m_messageGroupIDPropertyName"
	 */
    public String getMessageGroupIDPropertyName(){
    	return m_messageGroupIDPropertyName;
    }

    /**
	 * @param
	 * @uml.property  name="m_messageGroupIdleTimeout"
	 */
    public void setMessageGroupIdleTimeoutInSeconds(int idleTimeout){
    	m_messageGroupIdleTimeout = idleTimeout;
    }

    /**
     * @return
	 * @uml.property  name="m_messageGroupIdleTimeout"
	 */
    public int getMessageGroupIdleTimeoutInSeconds(){
    	return m_messageGroupIdleTimeout;
    }

    /**
	 * @param
	 * @uml.property  name="m_messageGroupMaxWaitTime"
	 */
    public void setMessageGroupMaxWaitTimeInSeconds(int maxWaitTime){
    	m_messageGroupMaxWaitTime = maxWaitTime;
    }

    /**
     * @return
	 * @uml.property  name="m_messageGroupMaxWaitTime"
	 */
    public int getMessageGroupMaxWaitTimeInSeconds(){
    	return m_messageGroupMaxWaitTime;
    }

    /**
	 * @param
	 * @uml.property  name="m_messageGroupMinReceivers"
	 */
    public void setMessageGroupMinReceivers(int minReceivers){
    	m_messageGroupMinReceivers = minReceivers;
    }

    /**
     * @return
	 * @uml.property  name="m_messageGroupMinReceivers"
	 */
    public int getMessageGroupMinReceivers(){
    	return m_messageGroupMinReceivers;
    }
}
