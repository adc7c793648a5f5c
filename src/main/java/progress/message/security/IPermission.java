package progress.message.security;

/**
 * The IPermission interface contains the supported permissions, following
 * the declaration style of other similar security classes.
 *
 */

public interface IPermission 
{

    /** An unknown permission, this should never be encountered. */
    public static final short UnknownPermission 	  =0x0000;
    /** Permission to publish to a queue/topic */
    public static final short PublishPermission           =0x0001;
    /** Permission to subscribe to a queue/topic */
    public static final short SubscribePermission         =0x0002;
    /** Permission to send guaranteed (persistent) messages */
    public static final short GuaranteedPermission	  =0x0004;
    /** Permission to browse a queue (not used) */
    public static final short BrowsePermission		  =0x0008;



    /** 
     * Check if the entry has a Publish permission 
     *
     * @return true if the permission is enabled, false otherwise.
     */
    public boolean isPublishPermission();

    /** 
     * Check if the entry has a Subscribe permission 
     *
     * @return true if the permission is enabled, false otherwise.
     */
    public boolean isSubscribePermission();

    /** 
     * Check if the entry has a Guaranteed permission 
     *
     * @return true if the permission is enabled, false otherwise.
     */
    public boolean isGuaranteedPermission();
}
