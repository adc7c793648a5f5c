package com.bradetec.ws.security.policy.model;

import com.bradetec.wsp.PolicyException;

import org.apache.ws.security.policy.model.AlgorithmSuite;

/**
 * The WS-SecurityPolicy algorithm suite names (Basic256, TripleDesRsa15,
 * Basic128Sha256 and so on) of TLS cipher suites and of a policy's
 * AlgorithmSuite: the symmetric cipher, then Sha256 for that digest, then
 * Rsa15 for the RSA 1.5 key wrap.
 */
public final class SonicAlgorithmSuiteUtils
{
    /** The names of the ciphers, and how a TLS cipher suite and an XML encryption algorithm name each. */
    private static final String[][] CIPHERS = {{"Basic256", "_AES_256_CBC_", "#aes256-cbc"}, {"Basic192", "_AES_192_CBC_", "#aes192-cbc"},
        {"Basic128", "_AES_128_CBC_", "#aes128-cbc"}, {"TripleDes", "_3DES_EDE_CBC_", "#tripledes-cbc"}};

    private SonicAlgorithmSuiteUtils()
    {
    }

    /** The suite of a TLS cipher suite (its JSSE name), or null if it is of none. */
    public static String getWSAlgorithmSuiteName(String cipherSuite)
    {
        for (int i = 0; i < CIPHERS.length; i++)
        {
            if (!cipherSuite.contains(CIPHERS[i][1]))
                continue;
            if (cipherSuite.endsWith("_SHA"))
                return CIPHERS[i][0];
            return cipherSuite.endsWith("_SHA256") ? CIPHERS[i][0] + "Sha256" : null;
        }
        return null;
    }

    /**
     * The name of the suite whose algorithms suite sets.
     *
     * @exception PolicyException if there is no suite, or it is of none
     */
    public static String getAlgorithmSuiteName(AlgorithmSuite suite) throws PolicyException
    {
        for (int i = 0; suite != null && i < CIPHERS.length; i++)
        {
            if (suite.getEncryption() != null && suite.getEncryption().endsWith(CIPHERS[i][2]))
                return CIPHERS[i][0] + (suite.getDigest().endsWith("#sha256") ? "Sha256" : "")
                    + (suite.getAsymmetricKeyWrap().endsWith("#rsa-1_5") ? "Rsa15" : "");
        }
        throw new PolicyException("TransportBinding has no known AlgorithmSuite");
    }
}
