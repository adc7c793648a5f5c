package progress.message.net.ssl.jsafe;

import java.io.IOException;
import java.io.InputStream;

import com.bradetec.security.ssl.SSLUtil;

/**
 * Reads the files of keys and certificates for the JSAFE implementation.
 */
public final class jsafeKeyStore
{
    private jsafeKeyStore()
    {
    }

    /**
     * The data of the first PEM block of in.
     *
     * @exception IOException if in holds no PEM block
     */
    public static byte[] doReadPEM(InputStream in) throws IOException
    {
        return SSLUtil.readPEM(in);
    }
}
