/*
 * Log event carrying a list of per-client durable message counts and sizes; addStat builds the
 * list, and replay passes the whole list to RecoveryMgr.redoDurableStats.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import progress.message.util.StreamUtil;

public class DurableStatsEvent extends LogEvent
{
	public static class DurableStat
	{
		public long m_clientId;
		public long m_size;
		public long m_count;
	};
	/**
	 * Each entry is a DurableStat; getStats returns this same list, not a copy.
	 */
	private ArrayList m_stats = new ArrayList();

	DurableStatsEvent()
	{

	}

	public short type()
	{
	    return 65;
	}
	
	public void addStat(long clientId, long count, long size)
	{
	    DurableStat stat = new DurableStat();
	    stat.m_count = count;
	    stat.m_size = size;
	    stat.m_clientId = clientId;
	    m_stats.add(stat);
	}
	
	public ArrayList getStats()
	{
	    return m_stats;
	}
	
	protected int memSizeBody()
    {
	    // - number of values       4
	    // - m_count           8
	    // - m_size        		8
	    // - m_clientId        	8
	    int size = m_stats.size() * 24 + 4;
	    return size;
    }

	public int streamSizeBody()
    {
	    return 4 + m_stats.size() * 24;
    }

	public int serializedSizeBody()
    {
	    return streamSizeBody();
    }

	protected void writeBodyToLog(OutputStream out, long maxbytes)
	throws java.io.IOException, ELogEventTooLong
	{
		if (maxbytes < serializedSizeBody())
		{
			throw new ELogEventTooLong(this);
		}
		writeBody(out);
	}

	private void writeBody(OutputStream os)
	throws java.io.IOException 
	{
	    int size = m_stats.size();
	    // The count is written first so a reader knows how many 24-byte entries follow.
	    StreamUtil.writeInt(size, os);
	    if (size > 0)
	    {
	        Iterator iter = m_stats.iterator();
	        while (iter.hasNext())
	        {
	            DurableStat stat = (DurableStat)iter.next();
			    // Each entry is written as client id, count, size; readBodyFromStream reads them
			    // back in that order.
			    StreamUtil.writeLong(stat.m_clientId, os);
			    StreamUtil.writeLong(stat.m_count, os);
			    StreamUtil.writeLong(stat.m_size, os);
	        }
	    }
	}

	protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert)
    throws java.io.IOException 
    {
        writeBody(os);
    }

	protected void readBodyFromStream(InputStream in,boolean tteTTLConvert)
	throws java.io.IOException 
	{
        int size = StreamUtil.readInt(in);
        // A zero or negative count reads no entries; read entries are appended to whatever the
        // list already holds.
        if (size > 0)
        {
            for (int count=0; count < size; count++)
            {
                DurableStat stat = new DurableStat();
                stat.m_clientId = StreamUtil.readLong(in);
                stat.m_count = StreamUtil.readLong(in);
                stat.m_size = StreamUtil.readLong(in);
                m_stats.add(stat);
            }
        }
	}

	public void redo(RecoveryMgr rm)
	{
		rm.redoDurableStats(m_stats);
	}

	public String toString()
	{
		String result = super.toString() + "Durable Stats Event: ";
		Iterator iter = m_stats.iterator();
		while (iter.hasNext())
		{
		    result += "\n";
		    DurableStat stat = (DurableStat)iter.next();
		    result += "\tID: " + stat.m_clientId + " Count: " + stat.m_count + " Size: " + stat.m_size;
		}
		return result;
	}
}
