package progress.message.gr;

/**
 * A task of the routing engine, which the task dispatcher of the
 * RemoteBrokerHelper runs in the order the tasks came, never two for the same
 * target at once.
 */
public interface IDRATask
{
    /** What the task works on, such as a pending queue's name; null for nothing that others wait for. */
    public Object getTargetObjectIdent();

    public void execute();

    /** Whether the dispatcher hears that the task is done, and lets the next one for its target run. */
    public boolean notifyDispatcher();

    /** Waits until the task is done. */
    public void waitForCompletion() throws InterruptedException;

    /** Marks the task done, once it executed. */
    public void setCompleted();
}
