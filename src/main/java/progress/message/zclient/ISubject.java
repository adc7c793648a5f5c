package progress.message.zclient;

/**
 * The subject (topic name) a message is published to or a subscription
 * listens on.
 */
public interface ISubject
{
    public String getSubjectString();
}
