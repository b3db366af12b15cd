/*
 * STAND-IN: this file is part of the stand-in for the library's native core and the chat service,
 * which cannot be had (see the README). It is the native transport's part: it builds the TLS trust
 * from the certificate bundle that ChatClient hands to native code, as the transport did.
 */
package com.twilio.messaging.transport;

import com.twilio.messaging.internal.ProxyInfo;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Opens the stand-in's connection to its chat service. */
public final class StandInConnection {
    private static final Pattern PEM =
            Pattern.compile("-----BEGIN CERTIFICATE-----.+?-----END CERTIFICATE-----", Pattern.DOTALL);

    /**
     * Splits the bundle into its PEM blocks and trusts them through SslContextHelper.
     *
     * @param proxy the proxy to go through, or null for a direct connection
     * @return the route: "direct", or the proxy's host and port
     * @throws Exception when the bundle gives no trusted certificate
     */
    public static String open(String certsBundle, ProxyInfo proxy) throws Exception {
        List<String> blocks = new ArrayList<>();
        Matcher m = PEM.matcher(certsBundle);
        while (m.find()) {
            blocks.add(m.group());
        }
        SslContextHelper helper = new SslContextHelper(blocks.toArray(new String[0]));
        if (helper.getTrustManager().getAcceptedIssuers().length == 0) {
            throw new CertificateException("The certificate bundle gives no trusted certificate");
        }
        return proxy != null && proxy.getHost() != null ? proxy.getHost() + ":" + proxy.getPort() : "direct";
    }

    private StandInConnection() {}
}
