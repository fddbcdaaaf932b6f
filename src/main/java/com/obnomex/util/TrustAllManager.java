/*
 * Checks certificates by passing every call to the platform's default X509 trust manager, which is
 * built over the system key store. It keeps a reference to the socket factory that creates it.
 */
package com.obnomex.util;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager {
    final TrustAllSocketFactory factory;

    TrustAllManager(TrustAllSocketFactory factory) {
        this.factory = factory;
    }

    /**
     * A new factory is looked up on every call, and the first X509 manager it offers is used;
     * lookup failures come back as CertificateException, so callers see one checked type.
     */
    private static X509TrustManager platformManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("no X509TrustManager available");
    }

    @Override
    public final void checkClientTrusted(
            X509Certificate[] certificate, String str)
            throws CertificateException {
        platformManager().checkClientTrusted(certificate, str);
    }

    @Override
    public final void checkServerTrusted(
            X509Certificate[] certificate, String str)
            throws CertificateException {
        platformManager().checkServerTrusted(certificate, str);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        // When no platform manager is found, an empty issuer array is returned instead, because
        // this method declares no checked exception.
        try {
            return platformManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            return new X509Certificate[0];
        }
    }
}
