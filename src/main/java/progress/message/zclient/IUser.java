package progress.message.zclient;

/**
 * Where the users of the broker's security are looked up by name.
 */
public interface IUser
{
    /** The user of the given name, or null. */
    public ProgressPasswordUser getUser(String name);
}
