package progress.message.zclient;

/**
 * What has a quality of protection: none (0), integrity (1) or privacy (2).
 */
public interface IQop
{
    public int getQOP();
}
