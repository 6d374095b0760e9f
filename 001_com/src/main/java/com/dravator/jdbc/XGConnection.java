package com.dravator.jdbc;

import com.dravator.metrics.Gauge;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

/**
 * A connection to the database.
 */
public class XGConnection {
    /**
     * Identifies this client process in metrics and logs; one per JVM.
     */
    public static final String sessionID = UUID.randomUUID().toString();

    /**
     * Gauges of the connection pool shared by all connections. No pool is kept by this code, so
     * there are none.
     */
    public static List<Gauge> getConnectionPoolGauges() {
        return Collections.emptyList();
    }

    /**
     * How the connection to the server is secured.
     */
    public enum Tls {
        /** Plain TCP. */
        OFF,
        /** Encrypted; any server certificate is accepted. */
        UNVERIFIED,
        /** Encrypted; the server's certificate chain must lead to a CA the JVM trusts. */
        ON,
        /** As ON, and the certificate must also name the host connected to. */
        VERIFY
    }

    /**
     * Checks the server's certificate as the TLS mode asks.
     */
    public static class XGTrustManager extends X509ExtendedTrustManager {
        private final Tls tls;
        private final X509ExtendedTrustManager trusted;

        public XGTrustManager(final Tls tls) throws KeyStoreException, NoSuchAlgorithmException {
            this.tls = tls;
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            X509ExtendedTrustManager found = null;
            for (final TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509ExtendedTrustManager) {
                    found = (X509ExtendedTrustManager) tm;
                }
            }
            if (found == null) {
                throw new KeyStoreException("No X.509 trust manager available");
            }
            this.trusted = found;
        }

        private void checkHost(final String host, final X509Certificate[] chain) throws CertificateException {
            if (tls != Tls.VERIFY) {
                return;
            }
            try {
                new DefaultHostnameVerifier().verify(host, chain[0]);
            } catch (final SSLException e) {
                throw new CertificateException(e.getMessage(), e);
            }
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType, final Socket socket)
                throws CertificateException {
            if (tls != Tls.UNVERIFIED) {
                trusted.checkServerTrusted(chain, authType, socket);
                checkHost(((SSLSocket) socket).getHandshakeSession().getPeerHost(), chain);
            }
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType, final SSLEngine engine)
                throws CertificateException {
            if (tls != Tls.UNVERIFIED) {
                trusted.checkServerTrusted(chain, authType, engine);
                checkHost(engine.getPeerHost(), chain);
            }
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType)
                throws CertificateException {
            if (tls == Tls.VERIFY) {
                throw new CertificateException("The host to verify is not known");
            }
            if (tls != Tls.UNVERIFIED) {
                trusted.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType, final Socket socket)
                throws CertificateException {
            trusted.checkClientTrusted(chain, authType, socket);
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType, final SSLEngine engine)
                throws CertificateException {
            trusted.checkClientTrusted(chain, authType, engine);
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType)
                throws CertificateException {
            trusted.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return trusted.getAcceptedIssuers();
        }
    }
}
