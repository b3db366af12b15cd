package com.twilio.messaging.internal;

import android.content.Context;

/**
 * The platform's HTTP proxy, read once per process when the first client is created. The
 * connection uses it when ChatClient.Properties.isUseProxy() is set.
 */
public final class ProxyInfo {
    private static ProxyInfo instance;

    private final String host;
    private final int port;

    private ProxyInfo(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Keeps the first instance; later calls return it unchanged.
     */
    public static synchronized ProxyInfo createInstance(Context context) {
        if (instance == null) {
            String host = System.getProperty("http.proxyHost");
            String port = System.getProperty("http.proxyPort");
            instance = new ProxyInfo(host, host != null && port != null ? Integer.parseInt(port) : -1);
        }
        return instance;
    }

    public static synchronized ProxyInfo getInstance() {
        return instance;
    }

    /**
     * @return the proxy host, or null when no proxy is set
     */
    public String getHost() {
        return host;
    }

    /**
     * @return the proxy port, or -1 when no proxy is set
     */
    public int getPort() {
        return port;
    }
}
