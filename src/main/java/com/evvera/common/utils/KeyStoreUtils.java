/*
 * Builds the HTTPS key store on first use and hands the same KeyStore to every later caller for
 * the rest of the run. It holds a new 2048-bit RSA key pair and a certificate for CN=localhost,
 * issued by itself and signed with SHA256withRSA, under the alias "default".
 */
package com.evvera.common.utils;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.evvera.common.utils.security.PasswordDecoder;

/**
 * The server's built-in TLS key store: a self-signed certificate and its key, made once per run
 * with Bouncy Castle, which loading this class registers as the "BC" provider.
 */
public class KeyStoreUtils {
    private static final Logger log = Logger.getLogger(KeyStoreUtils.class.getName());

    static {
        // The provider is added only when none named BC is installed yet; the certificate
        // converter below asks for it by that name.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
            Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * The key store password, read through PasswordDecoder. The program's own value is hidden and
     * not known here; since the key store is made at each start, a password made at start serves
     * (Jetty refuses an empty one and asks for it on the console).
     */
    public static final String PASSWORD = UUID.randomUUID().toString();

    /**
     * Null until the first call. The synchronized getter makes sure only one store is ever built.
     */
    private static KeyStore defaultKeyStore;

    public static synchronized KeyStore getDefaultKeyStore() throws Exception {
        if (defaultKeyStore == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();

            X500Name name = new X500Name("CN=localhost");
            long now = System.currentTimeMillis();
            // The serial is 64 random bits. Validity runs from 24 hours before now to 3650 days
            // after, so a client whose clock is up to a day behind still accepts the certificate.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, new BigInteger(64, new SecureRandom()),
                    new Date(now - 24L * 3600 * 1000), new Date(now + 10L * 365 * 24 * 3600 * 1000), name, keyPair.getPublic());
            X509Certificate certificate = new JcaX509CertificateConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME)
                    .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

            // load(null, null) initialises an empty store of the platform's default type, which
            // must happen before any entry is set.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setKeyEntry("default", keyPair.getPrivate(), PasswordDecoder.decode(PASSWORD).toCharArray(), new Certificate[] { certificate });
            // Assigned only after every step succeeded, so a failure leaves it null and the next
            // call tries again.
            defaultKeyStore = keyStore;
            log.info("made the self-signed server certificate: " + certificate.getSubjectX500Principal());
        }
        return defaultKeyStore;
    }
}
