package com.dravator.jdbc;

import com.dravator.auth.OpenIDAuthenticators;
import com.dravator.metrics.Gauge;
import com.dravator.transport.SimplexTransport;
import com.dravator.util.CaselessProperties;

import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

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

    private final XGConnectionInfo info;
    private final Optional<? extends SimplexTransport<?, ?>> transport;
    public final String connectedIp;
    public final int connectedPort;
    /** The server's version, as its handshake tells it; null before. */
    public volatile String serverVersion;
    /** Milliseconds spent waiting for handshakes not yet charged to a query. */
    public final DurationCounter handshakeDurationCounter = new DurationCounter();

    /**
     * A connection described by the info, over the transport once one is open.
     */
    public XGConnection(final XGConnectionInfo info, final Optional<? extends SimplexTransport<?, ?>> transport) {
        this.info = info;
        this.transport = transport;
        this.connectedIp = info.getIp();
        this.connectedPort = info.getPortNum();
    }

    public XGConnectionInfo getInfo() {
        return info;
    }

    public String getDB() {
        return info.getDatabase();
    }

    /**
     * The schema set on this connection; nothing here sets one, so null.
     */
    public String getSchemaLocal() {
        return null;
    }

    public Optional<SocketAddress> getLocalAddress() {
        return transport.flatMap(SimplexTransport::getLocalAddress);
    }

    /**
     * The server's further interfaces this connection may use, as the connection info names them.
     */
    public List<RemoteNode> getInterfaces() {
        return info.getHint_secondaryInterfaces() == null ? Collections.emptyList()
                : info.getHint_secondaryInterfaces();
    }

    /**
     * A running total that is read and cleared in one step.
     */
    public static final class DurationCounter {
        private final AtomicLong total = new AtomicLong();

        public void add(final long millis) {
            total.addAndGet(millis);
        }

        public long getAndReset() {
            return total.getAndSet(0);
        }
    }

    /**
     * The server-side session that connections opened for one client session share.
     */
    public static final class Session {
    }

    /**
     * One address of a server interface.
     */
    public static final class RemoteEndpoint {
        public final String host;
        public final List<String> translatedIPs;
        public final int port;
        public final int index;

        public RemoteEndpoint(final String host, final List<String> translatedIPs, final int port, final int index) {
            this.host = host;
            this.translatedIPs = translatedIPs;
            this.port = port;
            this.index = index;
        }
    }

    /**
     * A server interface and the endpoints it is reached at.
     */
    public static final class RemoteNode {
        public final List<RemoteEndpoint> endpoints;

        public RemoteNode(final List<RemoteEndpoint> endpoints) {
            this.endpoints = endpoints;
        }
    }

    /**
     * How the client signs in.
     */
    public enum HandshakeType {
        /** user name and password */
        GCM("gcm", false),
        /** OpenID device authorization grant */
        OAUTH_DEVICE_GRANT(OpenIDAuthenticators.OAUTH_DEVICE_GRANT, true),
        /** OpenID authorization code with PKCE */
        OAUTH_PKCE(OpenIDAuthenticators.OAUTH_PKCE, true);

        private final String key;
        private final boolean sso;

        HandshakeType(final String key, final boolean sso) {
            this.key = key;
            this.sso = sso;
        }

        /**
         * Whether the user signs in at an identity provider instead of giving a password.
         */
        public boolean sso() {
            return sso;
        }
    }

    /**
     * Connection properties that the driver reads.
     */
    public enum ConnectionProperty {
        HANDSHAKE("handshake");

        private final String key;

        ConnectionProperty(final String key) {
            this.key = key;
        }

        /**
         * The handshake the properties name, if any.
         *
         * @throws SQLException if the value names no handshake type
         */
        public Optional<HandshakeType> getHandshakeType(final CaselessProperties properties) throws SQLException {
            final String value = properties == null ? null : properties.getProperty(key);
            if (value == null) {
                return Optional.empty();
            }
            for (final HandshakeType type : HandshakeType.values()) {
                if (type.key.equalsIgnoreCase(value)) {
                    return Optional.of(type);
                }
            }
            throw SQLStates.INVALID_PROPERTY.cloneAndSpecify(key + "=" + value);
        }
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
