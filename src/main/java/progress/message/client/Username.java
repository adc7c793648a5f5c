package progress.message.client;

import progress.message.zclient.ProgressPrincipal;

/**
 * A user known by name alone, as a client of a broker without security is.
 */
public class Username extends ProgressPrincipal
{
    public Username(String name)
    {
        super(name);
    }
}
