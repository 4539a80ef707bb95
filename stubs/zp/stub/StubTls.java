/*
 * Builds the TLS setup in one call to create: it makes a temp dir, runs keytool there with a fresh
 * random password, loads the resulting PKCS12 store, and returns a server context that presents
 * the generated key and a client context whose trust store holds only that certificate; the
 * keystore and dir are deleted in a finally block, so this happens whether loading succeeds or
 * throws.
 */
package zp.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS for StubPayServer: a self-signed certificate for localhost / 127.0.0.1, made with the
 * JDK's keytool in a fresh temp dir (deleted again once loaded), and the two SSL contexts built
 * from it. The JDK's own provider (SunJSSE) is used when present, so that a provider a test
 * runner installs first does not change how the server or its client side behave.
 */
final class StubTls {

    private static final String ALIAS = "stub";
    private static final String JSSE = Security.getProvider("SunJSSE") != null ? "SunJSSE" : null;

    final SSLContext serverContext;
    /** Trusts exactly the stub's certificate. */
    final SSLContext clientContext;

    private StubTls(SSLContext serverContext, SSLContext clientContext) {
        this.serverContext = serverContext;
        this.clientContext = clientContext;
    }

    static StubTls create() throws IOException {
        File dir = java.nio.file.Files.createTempDirectory("zp-stub-tls").toFile();
        File keystore = new File(dir, "stub.p12");
        try {
            String password = new BigInteger(130, new SecureRandom()).toString(32);
            keytool(keystore, password);
            return load(keystore, password.toCharArray());
        } finally {
            keystore.delete();
            dir.delete();
        }
    }

    private static void keytool(File keystore, String password) throws IOException {
        Process process = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keystore.getAbsolutePath(),
                "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        String output = new String(StubPayServer.readAll(process.getInputStream()), "UTF-8");
        try {
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroy();
                throw new IOException("keytool did not finish");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while running keytool", e);
        }
        if (process.exitValue() != 0 || !keystore.isFile()) {
            throw new IOException("keytool failed (" + process.exitValue() + "): " + output);
        }
    }

    private static StubTls load(File keystore, char[] password) throws IOException {
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(keystore);
            try {
                keys.load(in, password);
            } finally {
                in.close();
            }
            String kmAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
            KeyManagerFactory kmf = JSSE != null
                    ? KeyManagerFactory.getInstance(kmAlgorithm, JSSE) : KeyManagerFactory.getInstance(kmAlgorithm);
            kmf.init(keys, password);
            SSLContext server = JSSE != null ? SSLContext.getInstance("TLS", JSSE) : SSLContext.getInstance("TLS");
            server.init(kmf.getKeyManagers(), null, null);

            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry(ALIAS, keys.getCertificate(ALIAS));
            String tmAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = JSSE != null
                    ? TrustManagerFactory.getInstance(tmAlgorithm, JSSE) : TrustManagerFactory.getInstance(tmAlgorithm);
            tmf.init(trusted);
            SSLContext client = JSSE != null ? SSLContext.getInstance("TLS", JSSE) : SSLContext.getInstance("TLS");
            client.init(null, tmf.getTrustManagers(), null);
            return new StubTls(server, client);
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot set up TLS for the stub server", e);
        }
    }
}
