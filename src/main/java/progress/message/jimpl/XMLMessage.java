package progress.message.jimpl;

/**
 * A JMS message whose body is an XML document, as text.
 */
public class XMLMessage extends TextMessage
{
    protected int getBodyType()
    {
        return XML;
    }
}
