package examples;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Enumeration;

import progress.message.security.cert.X500Name;
import progress.message.security.cert.X509Certificate;
import progress.message.security.keystore.EKeyStoreException;
import progress.message.security.keystore.KeyStore;

/**
 * An example of a key tool's part with the broker's encrypted key store: it
 * loads the store of the file, or creates it if there is none, carries out
 * a command, prints what comes back and saves the store:
 *
 * keygen ALIAS DN [RSA|DSA] [SIZE] generates a key pair for the distinguished
 *                                  name and prints its certificate signing request (PEM)
 * import ALIAS FILE                imports a certificate (PEM or DER), one a CA signed for the request, say
 * importchain ALIAS FILE           imports a certificate chain (PEM, or PKCS#7)
 * export ALIAS                     prints the certificate (PEM)
 * exportchain ALIAS FILE           writes the certificate chain (PKCS#7)
 * list                             the aliases, with what each holds
 *
 * Usage: Keys storeFile password command [arguments]
 */
public class Keys
{
    public static void main(String[] args) throws Exception
    {
        if (args.length < 3)
        {
            System.err.println("Usage: Keys storeFile password keygen|import|importchain|export|exportchain|list [arguments]");
            System.exit(2);
        }
        File file = new File(args[0]);
        KeyStore store;
        try
        {
            if (file.exists())
            {
                try (InputStream in = new FileInputStream(file))
                {
                    store = KeyStore.load(in, args[1]);
                }
            }
            else
                store = KeyStore.newStore();
            run(store, args);
        }
        catch (EKeyStoreException e)
        {
            System.out.println("Failed: " + e.getMessage());
            System.exit(1);
            return;
        }
        try (OutputStream out = new FileOutputStream(file))
        {
            store.save(out, args[1]);
        }
        System.out.println("Saved " + file);
    }

    private static void run(KeyStore store, String[] args) throws Exception
    {
        String command = args[2];
        if (command.equals("keygen"))
        {
            int type = args.length > 5 && args[5].equalsIgnoreCase("DSA") ? KeyStore.DSA : KeyStore.RSA;
            byte[] request = store.keygen(args[3], type, args.length > 6 ? Integer.parseInt(args[6]) : 2048, new X500Name(args[4]));
            System.out.println(pem("CERTIFICATE REQUEST", request));
        }
        else if (command.equals("import") || command.equals("importchain"))
        {
            try (InputStream in = new FileInputStream(args[4]))
            {
                if (command.equals("import"))
                    store.importCertificate(args[3], in, KeyStore.BASE64);
                else
                    store.importCertificateChain(args[3], in, KeyStore.BASE64);
            }
            System.out.println("Imported " + store.getCertificate(args[3]).length + " certificate(s) for " + args[3]);
        }
        else if (command.equals("export"))
        {
            ByteArrayOutputStream cert = new ByteArrayOutputStream();
            store.exportCertificate(args[3], cert);
            System.out.println(pem("CERTIFICATE", cert.toByteArray()));
        }
        else if (command.equals("exportchain"))
        {
            try (OutputStream out = new FileOutputStream(args[4]))
            {
                store.exportCertificateChain(args[3], out);
            }
            System.out.println("Wrote " + args[4]);
        }
        else if (command.equals("list"))
        {
            for (Enumeration aliases = store.aliases(); aliases.hasMoreElements(); )
            {
                String alias = (String) aliases.nextElement();
                System.out.print(alias + ":" + (store.hasKey(alias) ? " private key" : "") + (store.hasCSR(alias) ? " request" : ""));
                if (store.hasCert(alias))
                {
                    X509Certificate[] chain = store.getCertificate(alias);
                    System.out.print(" certificate " + chain[0].getCertificate().getSubjectX500Principal() + " issued by "
                                     + chain[0].getCertificate().getIssuerX500Principal() + " (chain of " + chain.length + ")");
                }
                System.out.println();
            }
        }
        else
            throw new EKeyStoreException("No such command: " + command);
    }

    private static String pem(String type, byte[] der)
    {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der) + "\n-----END " + type + "-----";
    }
}
