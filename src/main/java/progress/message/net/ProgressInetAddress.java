package progress.message.net;

import java.net.Inet6Address;
import java.net.InetAddress;

import progress.message.util.DebugState;
import progress.message.zclient.SessionConfig;

/**
 * An internet address of the broker's sockets.
 */
public class ProgressInetAddress
{
    private InetAddress m_address;

    public ProgressInetAddress(InetAddress address)
    {
        m_address = address;
    }

    public InetAddress getDelegateInetAddress()
    {
        return m_address;
    }

    /**
     * With debugging on, logs msg and whether the host uses IPv4 or IPv6.
     *
     * @param host the host whose addresses are shown, or null for this one
     */
    public static void showIPAddressDiagnostic(String msg, String host)
    {
        if (!DebugState.GLOBAL_DEBUG_ON)
            return;
        StringBuffer sb = new StringBuffer(msg);
        try
        {
            InetAddress[] addrs = host == null ? new InetAddress[] {InetAddress.getLocalHost()} : InetAddress.getAllByName(host);
            for (int i = 0; i < addrs.length; i++)
                sb.append(i == 0 ? ": " : ", ").append(addrs[i].getHostAddress()).append(addrs[i] instanceof Inet6Address ? " (IPv6)" : " (IPv4)");
        }
        catch (Exception e)
        {
            sb.append(": ").append(e);
        }
        SessionConfig.logMessage(sb.toString(), SessionConfig.getLevelInfo());
    }

    public String toString()
    {
        return m_address.getHostAddress();
    }
}
