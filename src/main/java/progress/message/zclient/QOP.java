package progress.message.zclient;

import java.io.Serializable;

/**
 * The quality of protection that messages on a subject need: none (0),
 * integrity (1) or privacy (2).
 */
public class QOP implements IQop, Serializable
{
    private static final long serialVersionUID = 1L;

    private int m_qop;

    public QOP(int qop)
    {
        m_qop = qop;
    }

    public int getQOP()
    {
        return m_qop;
    }
}
