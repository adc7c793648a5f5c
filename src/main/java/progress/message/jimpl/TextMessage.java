package progress.message.jimpl;

import java.nio.charset.StandardCharsets;

/**
 * A JMS message whose body is a text, carried in UTF-8.
 */
public class TextMessage extends progress.message.jclient.Message
{
    protected int getBodyType()
    {
        return TEXT;
    }

    public void setText(String text)
    {
        m_body = text.getBytes(StandardCharsets.UTF_8);
    }
}
