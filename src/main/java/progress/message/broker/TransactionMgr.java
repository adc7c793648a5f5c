/*
 * Stand-in for the broker's transaction manager, which the broker only calls
 * into: in memory, it keeps the global transactions under way, by id, with
 * their XA transaction ids. Nothing begins one yet, so ending one finds
 * none.
 */
package progress.message.broker;

import java.util.HashMap;

import progress.message.client.EXAThereIsNoXidException;

public final class TransactionMgr
{
    // transaction id -> its global transaction's xid
    private final HashMap<Integer, Object> m_globalTxns = new HashMap<Integer, Object>();

    /**
     * Ends the global transaction tid of xid.
     *
     * @exception ETxnNotFound if there is no transaction tid
     * @exception EXAThereIsNoXidException if tid is not xid's
     */
    public synchronized void endTxn(int tid, Object xid) throws InterruptedException
    {
        Object txnXid = m_globalTxns.get(tid);
        if (txnXid == null)
            throw new ETxnNotFound(tid);
        if (!txnXid.equals(xid))
            throw new EXAThereIsNoXidException(String.valueOf(xid));
        m_globalTxns.remove(tid);
    }
}
