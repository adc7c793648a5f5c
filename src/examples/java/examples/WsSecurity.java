package examples;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.MessageContext;
import org.apache.ws.security.policy.model.AlgorithmSuite;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.bradetec.ws.security.action.Signature;
import com.bradetec.ws.security.action.SupportingToken;
import com.bradetec.ws.security.action.TransportBindingAction;
import com.bradetec.ws.security.policy.WSSPConstants;
import com.bradetec.ws.security.policy.model.HttpsToken;
import com.bradetec.ws.security.policy.model.TransportToken;
import com.bradetec.ws.security.processingresult.SignatureResult;
import com.bradetec.ws.security.processingresult.TransportBindingResult;
import com.bradetec.ws.security.processingresult.ValidationStatus;
import com.bradetec.ws.security.provider.X509TrustManager;

/**
 * An example of a web-services handler chain's part with the broker's
 * web-service security checks, for one SOAP request whose body is signed
 * (RSA-SHA1, exclusive canonicalization, a direct reference to the
 * certificate) with the signer's certificate and that came to a URL over a
 * cipher suite. It builds the request's message context and the policy as a
 * handler would, runs the checks and prints their results:
 * the trust manager: whether a trust store holding the trusted certificate
 * trusts the signer's certificate;
 * the signature: against a policy that wants the body signed so, by an X.509
 * token issued by the trusted certificate's subject;
 * the transport binding: against a policy that wants HTTPS with the
 * algorithm suite Basic128.
 *
 * Usage: WsSecurity trustedCertificate signerCertificate url cipherSuite
 */
public class WsSecurity
{
    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String C14N = "http://www.w3.org/2001/10/xml-exc-c14n#";
    private static final String RSA_SHA1 = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";

    public static void main(String[] args) throws Exception
    {
        if (args.length != 4)
        {
            System.err.println("Usage: WsSecurity trustedCertificate signerCertificate url cipherSuite");
            System.exit(2);
        }
        X509Certificate trusted = certificate(args[0]);
        X509Certificate signer = certificate(args[1]);

        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("trusted", trusted);
        X509TrustManager trustManager = new X509TrustManager();
        trustManager.init(trustStore);
        System.out.println("Trust manager: " + signer.getSubjectX500Principal() + (trustManager.isTrusted(signer) ? " is" : " is not") + " trusted");

        MessageContext mc = new MessageContext(null);
        mc.setProperty(MessageContext.TRANS_URL, args[2]);
        mc.setProperty("X-HTTPS-WS-BindingCipherSuite", args[3]);
        Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element envelope = request.createElementNS(SOAP, "soapenv:Envelope");
        Element body = request.createElementNS(SOAP, "soapenv:Body");
        request.appendChild(envelope).appendChild(body);
        QName bodyName = new QName(SOAP, "Body");
        SignatureResult signature = new SignatureResult(body, signer, "DirectReference", new Vector(Arrays.asList(bodyName)), RSA_SHA1, C14N);
        SupportingToken token = new SupportingToken(WSSPConstants.QN_TOKENTYPE_X509V3, trusted.getSubjectX500Principal().getName(), null, null);
        ValidationStatus status = new ValidationStatus();
        boolean valid = signature.validate(new Signature(C14N, RSA_SHA1, "DirectReference", Arrays.asList(token), new QName[] {bodyName}, false),
                                           mc, status);
        System.out.println("Signature: " + (valid ? "valid" : "not valid") + ", signed parts " + status.getMessageParts()
                           + (status.getError() != null ? ", " + status.getError() : ""));

        AlgorithmSuite suite = new AlgorithmSuite();
        suite.setAlgorithmSuite("Basic128");
        TransportBindingResult transport = new TransportBindingResult(mc);
        valid = transport.validate(new TransportBindingAction(WSSPConstants.QN_TRANSPORT_BINDING, new TransportToken(new HttpsToken()), suite));
        System.out.println("Transport binding: " + (valid ? "valid" : "not valid") + (transport.getStatus() != null ? ", " + transport.getStatus() : ""));
    }

    private static X509Certificate certificate(String file) throws Exception
    {
        try (InputStream in = new FileInputStream(file))
        {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }
}
