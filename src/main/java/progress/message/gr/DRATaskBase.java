/*
 * Gives tasks a completion handshake. waitForCompletion waits on the task's monitor, and loops to
 * survive spurious wakeups, until setCompleted sets the flag and calls notifyAll.
 */
package progress.message.gr;

public abstract class DRATaskBase implements IDRATask
{
    boolean m_completed;

    public abstract Object getTargetObjectIdent();

    public abstract void execute();

    public boolean notifyDispatcher()
    {
        return true;
    }

    public synchronized void waitForCompletion()
        throws InterruptedException
    {
        while (!m_completed) wait();
    }

    public synchronized void setCompleted()
    {
        m_completed = true;
        notifyAll();
    }
}
