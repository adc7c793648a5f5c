package progress.message.zclient;

/**
 * Hears when an asynchronous job, such as a publish, is done.
 */
public interface IJobCompletionListener
{
    public void jobCompleted();

    public void jobFailed(Throwable t);
}
