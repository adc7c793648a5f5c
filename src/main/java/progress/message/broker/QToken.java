package progress.message.broker;

/**
 * The element that heads the messages of a priority in a queue's list.
 */
public class QToken extends QElement
{
}
