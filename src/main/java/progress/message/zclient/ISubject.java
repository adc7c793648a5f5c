package progress.message.zclient;

/**
 * The subject (topic name) a message is published to or a subscription
 * listens on.
 */
public interface ISubject
{
    public String getSubjectString();

    /**
     * The name of the destination as JMS names it: a queue's ($Q.name) name,
     * without the routing node it may begin with (node::name); a topic's
     * subject.
     */
    public String getJMSName();
}
