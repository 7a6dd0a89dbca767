/*
 * Builds the TLS pieces that the service clients install: a trust manager from the platform's
 * default algorithm and system key store, an SSL socket factory whose context uses only that trust
 * manager, and a host name verifier wrapping the default one. DEBUG_UNLOCK is read at every
 * verification, not when the verifier is built.
 */
package com.alvilix.common.rpc;

import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS settings of the service clients: the platform's default trust, so that the system's
 * trust store decides which servers are trusted. DEBUG_UNLOCK (debug builds) accepts any host name.
 */
public class ServiceSSLSocketClient {
    public static boolean DEBUG_UNLOCK = false;

    public static X509TrustManager getX509TrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system's default trust store.
            factory.init((KeyStore) null);
            // The cast expects the factory's first trust manager to be an X509TrustManager; any
            // exception here is rethrown as IllegalStateException.
            return (X509TrustManager) factory.getTrustManagers()[0];
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static SSLSocketFactory getSSLSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // uses the default source.
            context.init(null, new TrustManager[]{getX509TrustManager()}, null);
            return context.getSocketFactory();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static HostnameVerifier getHostnameVerifier() {
        final HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        // The flag is read on each call, so changing it later also affects verifiers already
        // handed out.
        return (hostname, session) -> DEBUG_UNLOCK || verifier.verify(hostname, session);
    }
}
