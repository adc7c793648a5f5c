/*
 * Builds certificates once for the class: Certs gives the CA and server PEM files and runs
 * keytool, which adds three self-signed key pairs to keys.p12. One test checks trust decisions of
 * the X509 trust manager over a store of listed certificates, and of DefaultTrustManager with
 * security off. Another holds one SignatureResult against Signature policies that each change one
 * field, expecting a given error text, and checks what ProcessingResult collects. The last checks
 * TransportBindingResult against an HTTPS transport binding on the URL scheme and on the cipher
 * suite of the algorithm suite.
 */
package com.bradetec.ws.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.MessageContext;
import org.apache.ws.security.policy.model.AlgorithmSuite;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import com.bradetec.ws.security.action.Signature;
import com.bradetec.ws.security.action.SupportingToken;
import com.bradetec.ws.security.action.TransportBindingAction;
import com.bradetec.ws.security.policy.WSSPConstants;
import com.bradetec.ws.security.policy.model.HttpsToken;
import com.bradetec.ws.security.policy.model.TransportToken;
import com.bradetec.ws.security.processingresult.ProcessingResult;
import com.bradetec.ws.security.processingresult.SignatureResult;
import com.bradetec.ws.security.processingresult.SupportingTokenResult;
import com.bradetec.ws.security.processingresult.TransportBindingResult;
import com.bradetec.ws.security.processingresult.ValidationStatus;
import com.bradetec.ws.security.provider.DefaultTrustManager;

import progress.message.broker.Config;
import progress.message.net.ssl.Certs;

/**
 * The checks of web-service security that the handlers, absent here, make:
 * message contexts and policy actions are built as they would build them.
 */
public class WsSecurityTest
{
    private static final String C14N = "http://www.w3.org/2001/10/xml-exc-c14n#";
    private static final String RSA_SHA1 = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
    private static final QName BODY = new QName("urn:test", "Body");
    private static final QName HEADER = new QName("urn:test", "Header");

    private static Certs s_certs;
    private static KeyStore s_keys;

    /** The CA's certificates, and self-signed ones: listed, expired and unknown. */
    @BeforeClass
    public static void makeCerts() throws Exception
    {
        s_certs = new Certs();
        // Each run adds one alias to the same keys.p12 store, protected by Certs.PASSWORD.
        String keytool = System.getProperty("java.home") + "/bin/keytool -genkeypair -keyalg RSA -keystore keys.p12 -storepass " + Certs.PASSWORD;
        s_certs.run(keytool + " -alias listed -dname CN=listed");
        // It begins three days back and is valid for one day, so it expired two days ago.
        s_certs.run(keytool + " -alias expired -dname CN=expired -startdate -3d -validity 1");
        // Never put in the trust store below, so it stays unknown to the trust manager.
        s_certs.run(keytool + " -alias unknown -dname CN=unknown");
        s_keys = KeyStore.getInstance("PKCS12");
        s_keys.load(new FileInputStream(s_certs.file("keys.p12")), Certs.PASSWORD.toCharArray());
    }

    private static X509Certificate pem(String name) throws Exception
    {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(s_certs.file(name)));
    }

    @Test
    public void theTrustManagersTrustListedSignersTheirIssuesAndUsers() throws Exception
    {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // Loading with null gives an empty store to fill.
        trust.load(null, null);
        trust.setCertificateEntry("ca", pem("ca.pem"));
        trust.setCertificateEntry("listed", s_keys.getCertificate("listed"));
        trust.setCertificateEntry("expired", s_keys.getCertificate("expired"));
        com.bradetec.ws.security.provider.X509TrustManager tm = new com.bradetec.ws.security.provider.X509TrustManager();
        tm.init(trust);
        assertTrue(tm.isTrusted((X509Certificate) s_keys.getCertificate("listed")));
        // server.pem is not itself an entry of the store; the test expects it to be trusted
        // through the ca entry.
        assertTrue(tm.isTrusted(pem("server.pem")));
        // Listed, yet rejected: an entry in the store does not outweigh the certificate's expiry.
        assertFalse(tm.isTrusted((X509Certificate) s_keys.getCertificate("expired")));
        assertFalse(tm.isTrusted((X509Certificate) s_keys.getCertificate("unknown")));

        // with security off, anyone gets in by any password, and a certificate as its CN
        Config.ENABLE_SECURITY = false;
        // Sets the static s_controller to null, so nothing kept in it from before ENABLE_SECURITY
        // changed can decide the two calls below.
        Field controller = DefaultTrustManager.AccessController.class.getDeclaredField("s_controller");
        controller.setAccessible(true);
        controller.set(null, null);
        assertEquals("anyone", new DefaultTrustManager().authenticate("anyone", "any").getName());
        assertEquals("server", new DefaultTrustManager().isTrusted(pem("server.pem")).getName());
    }

    @Test
    public void aSignatureIsValidatedAgainstThePolicy() throws Exception
    {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElementNS(HEADER.getNamespaceURI(), "Header"));
        X509Certificate cert = pem("server.pem");
        // The signature covers BODY only, signed by the server certificate, with a direct
        // reference to it.
        SignatureResult result = new SignatureResult(doc.getDocumentElement(), cert, "DirectReference", new Vector(Arrays.asList(BODY)),
                                                     RSA_SHA1, C14N);
        // Issuer CN=TestCA, and a subject the regular expression serv.* must match; the server
        // certificate passes both.
        SupportingToken token = new SupportingToken(WSSPConstants.QN_TOKENTYPE_X509V3, "CN=TestCA", "serv.*", "regexp");
        ValidationStatus status = new ValidationStatus();
        // The policy matches every field of the result and requires BODY, so validation passes and
        // leaves no error.
        assertTrue(result.validate(new Signature(C14N, RSA_SHA1, "DirectReference", Arrays.asList(token), new QName[] {BODY}, false), null,
                                   status));
        assertEquals(Arrays.asList(BODY), status.getMessageParts());
        assertNull(status.getError());

        // Each case below changes one field of the passing policy and expects validation to fail
        // with the error text that names it.
        assertFalse(validate(result, new Signature("urn:other", RSA_SHA1, null, null, null, false), "canonicalization algorithm not matched"));
        assertFalse(validate(result, new Signature(C14N, "urn:other", null, null, null, false), "signature algorithm not matched"));
        assertFalse(validate(result, new Signature(C14N, RSA_SHA1, "IssuerSerial", null, null, false), "token reference model not matched"));
        token = new SupportingToken(WSSPConstants.QN_TOKENTYPE_X509V3, "CN=OtherCA", null, null);
        // A token whose issuer differs makes validate return false without setting any error,
        // which the null argument checks.
        assertFalse(validate(result, new Signature(C14N, RSA_SHA1, null, Arrays.asList(token), null, false), null));
        // With exact matching, client is not the signer's subject, so the token fails again with
        // no error text.
        token = new SupportingToken(WSSPConstants.QN_TOKENTYPE_X509V3, null, "client", "exact");
        assertFalse(validate(result, new Signature(C14N, RSA_SHA1, null, Arrays.asList(token), null, false), null));
        // HEADER is the document's root element, and so present, but it is not among the signed
        // parts.
        assertFalse(validate(result, new Signature(C14N, RSA_SHA1, null, null, new QName[] {HEADER}, false), "found in message but not signed"));
        // Absent is not in the document at all; with the final flag true, it still fails as a
        // required part.
        assertFalse(validate(result, new Signature(C14N, RSA_SHA1, null, null, new QName[] {new QName("urn:test", "Absent")}, true),
                             "required message part not signed"));

        // a signature by a username token has no signer certificate
        SignatureResult byToken = new SignatureResult(doc.getDocumentElement(), null, null, new Vector(), RSA_SHA1, C14N);
        // Usernames come from the SupportingTokenResult and signers from signature results;
        // byToken has no certificate, so the signer list has one entry.
        ProcessingResult processed = new ProcessingResult("actor", new Vector(Arrays.asList(new SupportingTokenResult("alice"), result, byToken)));
        assertArrayEquals(new String[] {"alice"}, processed.getUsernames());
        assertArrayEquals(new String[] {cert.getSubjectX500Principal().getName()}, processed.getSigners());
        // With no results, getSigners gives null, not an empty array.
        assertNull(new ProcessingResult("actor", new Vector()).getSigners());
    }

    /** validate, whose status's error begins error (none if null). */
    private static boolean validate(SignatureResult result, Signature sig, String error)
    {
        ValidationStatus status = new ValidationStatus();
        boolean valid = result.validate(sig, null, status);
        // The error text is the assertion's message, so a failure shows which error the status
        // actually held.
        assertTrue(status.getError(), error == null ? status.getError() == null : status.getError().contains(error));
        return valid;
    }

    @Test
    public void aTransportBindingRequiresHttpsOfTheSuite() throws Exception
    {
        AlgorithmSuite suite = new AlgorithmSuite();
        // Basic128 takes the AES-128 suite at 1057 and rejects the AES-256 suite at 1061 as a
        // mismatch.
        suite.setAlgorithmSuite("Basic128");
        TransportBindingAction binding = new TransportBindingAction(WSSPConstants.QN_TRANSPORT_BINDING, new TransportToken(new HttpsToken()), suite);
        assertTrue(result("https://127.0.0.1/ws", "TLS_RSA_WITH_AES_128_CBC_SHA").validate(binding));
        TransportBindingResult http = result("http://127.0.0.1/ws", "TLS_RSA_WITH_AES_128_CBC_SHA");
        // The http scheme fails the binding even with a suite that matches.
        assertFalse(http.validate(binding));
        assertTrue(http.getStatus(), http.getStatus().contains("requires HTTPS"));
        TransportBindingResult other = result("https://127.0.0.1/ws", "TLS_RSA_WITH_AES_256_CBC_SHA");
        assertFalse(other.validate(binding));
        assertTrue(other.getStatus(), other.getStatus().contains("mismatch"));
    }

    private static TransportBindingResult result(String url, String cipherSuite) throws Exception
    {
        // The binding result reads its URL and cipher suite from these two properties of the
        // message context, which is built without an engine.
        MessageContext mc = new MessageContext(null);
        mc.setProperty(MessageContext.TRANS_URL, url);
        mc.setProperty("X-HTTPS-WS-BindingCipherSuite", cipherSuite);
        return new TransportBindingResult(mc);
    }
}
