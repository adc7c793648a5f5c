package progress.message.net;

import java.io.IOException;

/**
 * A socket or acceptor is configured wrongly.
 */
public class ESocketConfigException extends IOException
{
    public ESocketConfigException(String reason)
    {
        super(reason);
    }
}
