/*
 * Builds a TLS SSLContext whose trust store holds only the PEM certificates passed in, and exposes
 * both the context and its X509 trust manager. All the work happens in the constructor.
 * Certificates that fail to parse are logged and skipped, while an unexpected set of trust
 * managers makes construction throw.
 */
package com.twilio.messaging.transport;

import com.twilio.messaging.internal.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class SslContextHelper {
    private static final Logger logger = Logger.getLogger(SslContextHelper.class);
    private final SSLContext mSSLContext;
    private final X509TrustManager mTrustManager;

    public SSLContext getSSLContext() {
        return mSSLContext;
    }

    public X509TrustManager getTrustManager() {
        return mTrustManager;
    }

    public SslContextHelper(String[] certStrings) throws Exception {

        // Create an empty keystore.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null parameters initializes an empty store; setCertificateEntry needs it
        // loaded.
        keyStore.load(null, null);

        // Add CAs from PEM-encoded strings.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        for (int i = 0; i < certStrings.length; i++) {
            String certString = certStrings[i].trim();
            // getBytes uses the platform default charset.
            InputStream is = new ByteArrayInputStream(certString.getBytes());
            try {
                Certificate cert = cf.generateCertificate(is);
                // The alias keeps the array index, so skipped entries leave gaps: with three
                // strings where the second fails, the aliases are entry0 and entry2.
                keyStore.setCertificateEntry("entry" + i, cert);
            } catch (Exception e) {
                // A parse failure does not abort construction; the remaining strings are still
                // processed.
                logger.e("Error parsing: \n" + certString, e);
            }
        }

        // Create a trust manager to get access to the X509TrustManager interface
        String algorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
        tmf.init(keyStore);

        // Get a new SSL context and initialize them with default key managers, custom trust managers,
        // and a good source of randomness.
        SSLContext context = SSLContext.getInstance("TLS");
        TrustManager[] trustManagers = tmf.getTrustManagers();
        context.init(null, trustManagers, new SecureRandom());

        // Exactly one X509TrustManager is expected.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:"
                    + Arrays.toString(trustManagers));
        }

        mSSLContext = context;
        // The check above guarantees that this cast succeeds.
        mTrustManager = (X509TrustManager) trustManagers[0];
    }
}
