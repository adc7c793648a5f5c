package progress.message.security;

/**
 * The Permission interface contains the supported permissions, following
 * the declaration style of other similar security classes.
 *
 */

public interface Permission 
{

    /**
     * Checks two Permission objects for equality.
     *
     * @param another Permission object to compare to 
     *
     * @return true if <i>another</i> Permission object has the same
     * permissions that this Permission has, 
     * false otherwise.
     */
    public boolean equals(Object another);


    /**
     * Returns a string describing this Permission.
     *
     * @return a string describing this Permission.
     */
    public String toString();
}
