/*
 * Implements a blocking request/response transport over one java.net socket, plain or TLS, that
 * the Factory opens on the common pool. Each exchange writes a request buffer's whole backing
 * array, flushes, then reads a 4-byte length prefix and exactly that many body bytes. A negative
 * prefix is a server signal, and the exchange fails with ServerQuiesceException. I/O errors come
 * back as failed TransportResult values instead of failed stages. The transport owns request
 * buffers once passed in, and callers own response buffers.
 */
package com.dravator.transport;

import com.google.common.base.Preconditions;
import com.ibm.asyncutil.util.StageSupport;
import com.dravator.jdbc.SQLStates;
import com.dravator.jdbc.XGConnection;
import com.dravator.util.Executors;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.UnpooledByteBufAllocator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import jdk.net.ExtendedSocketOptions;

public class JavaNetDravatorWireV1Transport implements SimplexTransport<ByteBuf, ByteBuf> {

    private static final Logger LOGGER = Logger.getLogger("com.dravator.jdbc");

    /**
     * Unpooled heap buffers always have a backing array, which is what the hasArray precondition
     * in sendAndReceive and sendNoReceive checks.
     */
    private static final ByteBufAllocator BYTE_BUF_ALLOCATOR = UnpooledByteBufAllocator.DEFAULT;

    /**
     * 4 * 1024 * 1024 bytes requested for SO_RCVBUF and SO_SNDBUF; the OS may grant a different
     * size, which the connect log reports.
     */
    private static final int SOCK_BUFFER_SIZE = 4194304;

    @SuppressFBWarnings(value = "UNENCRYPTED_SOCKET", justification = "Unencrypted sockets are used for tls=OFF")
    public static class Factory implements SimplexTransportFactory<JavaNetDravatorWireV1Transport> {

        @Override
        public CompletionStage<TransportResult<JavaNetDravatorWireV1Transport>> connect(final String host,
                final int port, final XGConnection.Tls tls, final int connectTimeout) {
            LOGGER.log(Level.INFO, String.format("Trying to connect to IP: %s at port: %d", host, port));

            // Connecting and the TLS handshake block, so they run off the caller's thread. Errors
            // in the listed exception types complete the stage with a failSend result instead of
            // exceptionally.
            return CompletableFuture.supplyAsync(() -> {
                @SuppressWarnings("resource")
                Socket sock = null;
                BufferedInputStream in = null;
                BufferedOutputStream out = null;

                try {
                    // OFF opens a plain socket. UNVERIFIED, ON and VERIFY share one TLS path, and
                    // the XGTrustManager built from the mode decides how the server certificate is
                    // checked.
                    switch (tls) {
                    case OFF: {
                        LOGGER.log(Level.INFO, "Unencrypted connection");

                        sock = new Socket();
                        // Buffer sizes are set before connect because a receive buffer above 64
                        // KiB only takes effect if set before the TCP window is negotiated.
                        sock.setReceiveBufferSize(SOCK_BUFFER_SIZE);
                        sock.setSendBufferSize(SOCK_BUFFER_SIZE);

                        tryConfigureSocketOptions(sock);

                        // connectTimeout is in milliseconds; 0 means wait without limit.
                        sock.connect(new InetSocketAddress(host, port), connectTimeout);

                        LOGGER.log(Level.FINER, "[nio] JavaNet Unencrypted create input and output streams");
                        in = new BufferedInputStream(sock.getInputStream());
                        out = new BufferedOutputStream(sock.getOutputStream());
                        break;
                    }
                    case UNVERIFIED:
                    case ON:
                    case VERIFY: {
                        LOGGER.log(Level.FINER, "TLS Connection " + tls.name());
                        SSLContext sc = SSLContext.getInstance("TLS");
                        TrustManager[] tms = new TrustManager[]{new XGConnection.XGTrustManager(tls)};
                        // No key managers are passed, so no client certificate is offered; null
                        // randomness selects the default SecureRandom.
                        sc.init(null, tms, null);
                        SSLSocketFactory sslsocketfactory = sc.getSocketFactory();
                        SSLSocket sslsock = (SSLSocket) sslsocketfactory.createSocket();
                        sock = sslsock;
                        sslsock.setReceiveBufferSize(SOCK_BUFFER_SIZE);
                        sslsock.setSendBufferSize(SOCK_BUFFER_SIZE);
                        sslsock.setUseClientMode(true);

                        tryConfigureSocketOptions(sslsock);

                        sslsock.connect(new InetSocketAddress(host, port), connectTimeout);
                        // Handshaking explicitly makes certificate or protocol failures surface
                        // here as an IOException, which triggers the cleanup below, rather than on
                        // the first request.
                        sslsock.startHandshake();

                        LOGGER.log(Level.FINER, "[nio] JavaNet TLS create input and output streams");
                        in = new BufferedInputStream(sock.getInputStream(), 66536);
                        out = new BufferedOutputStream(sock.getOutputStream(), 66536);
                        break;
                    }
                    default:
                        break;
                    }

                    // Logs the values actually in effect after connect, which may differ from the
                    // requested 4 MiB buffers.
                    LOGGER.info(String.format("Socket:%n"
                            + "\thost: %s%n"
                            + "\tport: %d%n"
                            + "\tSO_RCVBUF: %d%n"
                            + "\tSO_SNDBUF: %d%n"
                            + "\tSO_KEEPALIVE: %s%n"
                            + "\tSO_TIMEOUT: %d",
                            host,
                            port,
                            sock.getReceiveBufferSize(),
                            sock.getSendBufferSize(),
                            sock.getKeepAlive(),
                            sock.getSoTimeout()));
                    // The socket and both streams now belong to the transport and are released by
                    // close().
                    return TransportResult.success(new JavaNetDravatorWireV1Transport(sock, in, out));
                } catch (IOException | NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
                    // Each resource closes in its own try, so a failure closing one does not stop
                    // the others. Locals are null until opened, so only what was created gets
                    // closed.
                    try {
                        if (in != null) {
                            LOGGER.log(Level.FINER, "[nio] JavaNet in.close");
                            in.close();
                            in = null;
                        }
                    } catch (IOException f) {
                        LOGGER.log(Level.WARNING, "Input stream failed to close", f);
                    }

                    try {
                        if (out != null) {
                            out.close();
                            out = null;
                        }
                    } catch (IOException f) {
                        LOGGER.log(Level.WARNING, "Output stream failed to close", f);
                    }

                    try {
                        if (sock != null) {
                            sock.close();
                            sock = null;
                        }
                    } catch (IOException f) {
                        LOGGER.log(Level.WARNING, "Socket failed to close", f);
                    }
                    // The original cause is kept inside the IOException and reported as a
                    // send-side failure.
                    return TransportResult.failSend(new IOException("Could not create socket", e));
                }
            }, Executors.commonPool());
        }

        /**
         * Enables TCP keepalive with 10 s idle before the first probe, a probe every 3 s, and 2
         * failed probes tolerated, so a silent peer is dropped after about 10 + 2 * 3 = 16 s.
         * Catching Throwable covers platforms where these extended options are unsupported.
         */
        private void tryConfigureSocketOptions(Socket sock) {
            /** Do not throw exception, make best effort to set socket options */
            try {
                sock.setOption(ExtendedSocketOptions.TCP_KEEPIDLE, 10);
                sock.setOption(ExtendedSocketOptions.TCP_KEEPCOUNT, 2);
                sock.setOption(ExtendedSocketOptions.TCP_KEEPINTERVAL, 3);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, String.format("Caught exception when trying to setOption"), ex);
            } catch (Throwable t) {
                LOGGER.log(Level.WARNING, String.format("Caught throwable when trying to setOption"), t);
            }

            try {
                // Keepalive is enabled in a separate try so it is still attempted when the
                // extended options fail; without it the timings above have no effect.
                sock.setKeepAlive(true);
            } catch (SocketException ex) {
                LOGGER.log(Level.WARNING, String.format("Caught exception when trying to setKeepAlive"), ex);
            } catch (Throwable t) {
                LOGGER.log(Level.WARNING, String.format("Caught Throwable when trying to setKeepAlive"), t);
            }
        }
    }

    /**
     * Set once by the constructor; isValid only reports whether all three are non-null.
     */
    private final Socket sock;
    private final BufferedInputStream in;
    private final BufferedOutputStream out;

    public JavaNetDravatorWireV1Transport(final Socket sock, final BufferedInputStream in,
            final BufferedOutputStream out) {
        this.sock = sock;
        this.in = in;
        this.out = out;
    }

    public Socket getSock() {
        return sock;
    }

    @Override
    public Optional<SocketAddress> getLocalAddress() {
        if (sock != null)
            return Optional.ofNullable(sock.getLocalSocketAddress());
        return Optional.empty();
    }

    @Override
    public Optional<SocketAddress> getRemoteAddress() {
        if (sock != null)
            return Optional.ofNullable(sock.getRemoteSocketAddress());
        return Optional.empty();
    }

    public BufferedInputStream getInputStream() {
        return this.in;
    }

    public BufferedOutputStream getOutputStream() {
        return this.out;
    }

    /**
     * Writes request.array() whole, ignoring reader and writer indexes, so a request must fill a
     * buffer from allocate(int) exactly. The request is released whether the write succeeds or
     * fails, so callers must not touch it afterwards.
     */
    @Override
    public CompletionStage<TransportResult<ByteBuf>> sendAndReceive(final ByteBuf request, final Ctx _ctx) {
        Preconditions.checkState(request.hasArray(), "Buffers must be allocated using SimplexTransport#allocate(int)");

        return CompletableFuture.supplyAsync(() -> {
            try {
                out.write(request.array());
                out.flush();
            } catch (Exception e) {
                return TransportResult.fail(TransportException.send(e));
            } finally {
                request.release();
            }

            final int messageLength;

            try {
                // Any failure while reading the 4-byte prefix is reported as a receive failure;
                // the request has already been sent by then.
                messageLength = getLength();
            } catch (Exception e) {
                return TransportResult.fail(TransportException.recv(e));
            }

            /*
             * Check the message length - negatives are used to communicate different server
             * signals
             */
            if (messageLength < 0) {
                /* Handle special message order signals */
                handleServerSignal(messageLength);
                // handleServerSignal returns for every value, so the signal only appears in the
                // message; a prefix of -1 gives "Send request rejected due to signal -1".
                return TransportResult
                        .fail(new ServerQuiesceException("Send request rejected due to signal " + messageLength));
            }

            // Sized exactly to the body. A length of 0 gives an empty buffer, and readBytes does
            // nothing.
            final ByteBuf byteBuf = allocate(messageLength);

            try {
                byte[] buf = byteBuf.array();
                readBytes(buf, messageLength);
                // Filling the array directly bypasses ByteBuf indexes, so without this the caller
                // would see zero readable bytes.
                byteBuf.writerIndex(messageLength);

                return TransportResult.success(byteBuf);
            } catch (IOException | SQLException e) {
                // The buffer never reaches the caller on failure, so it is released here. On
                // success the caller owns it and must release it.
                byteBuf.release();
                return TransportResult.fail(TransportException.recv(e));
            }
        }, Executors.commonPool());
    }

    /**
     * Same write-and-release rules as sendAndReceive, but no response bytes are read, so the stage
     * completes once the flush returns.
     */
    @Override
    public CompletionStage<TransportResult<Void>> sendNoReceive(final ByteBuf request, final Ctx ctx) {
        Preconditions.checkState(request.hasArray(), "Buffers must be allocated using SimplexTransport#allocate(int)");
        return CompletableFuture.supplyAsync(() -> {
            try {
                out.write(request.array());
                out.flush();
                return TransportResult.voidResult();
            } catch (Exception e) {
                return TransportResult.failSend(e);
            } finally {
                request.release();
            }
        }, Executors.commonPool());
    }

    @Override
    public ByteBuf allocate(final int capacity) {
        // Initial and maximum capacity are equal, so the buffer cannot grow; writing past capacity
        // fails instead of reallocating.
        return BYTE_BUF_ALLOCATOR.heapBuffer(capacity, capacity);
    }

    /**
     * The output stream is closed first so its close flushes any buffered bytes before the socket
     * goes away. Each close is tried independently, and errors are only logged; the returned stage
     * is already complete.
     */
    @Override
    public CompletionStage<Void> close() {
        try {
            out.close();
        } catch (IOException f) {
            LOGGER.log(Level.WARNING, "Error closing output buffer", f);
        }

        try {
            in.close();
        } catch (IOException f) {
            LOGGER.log(Level.WARNING, "Error closing input buffer", f);
        }

        try {
            sock.close();
        } catch (IOException f) {
            LOGGER.log(Level.WARNING, "Error closing socked", f);
        }

        return StageSupport.voidStage();
    }

    @Override
    public boolean isValid() {
        return this.sock != null && this.in != null && this.out != null;
    }

    /**
     * InputStream.read may return fewer bytes than asked, so it loops until length bytes are in
     * buf. End of stream first throws a copy of SQLStates.UNEXPECTED_EOF.
     */
    private void readBytes(final byte[] buf, final int length) throws IOException, SQLException {
        int count = 0;
        int bytesRead;
        while (count < length) {
            bytesRead = in.read(buf, count, length - count);
            if (bytesRead == -1)
                throw SQLStates.UNEXPECTED_EOF.clone();
            count += bytesRead;
        }
    }

    /**
     * Reads exactly four bytes with the same short-read loop, then decodes them big-endian via
     * readInt. For example, bytes 00 00 01 00 give 256, and FF FF FF FF give -1, a server signal.
     */
    private int getLength() throws SQLException, IOException {
        ByteBuf byteBuf = allocate(4);
        byte[] buf = byteBuf.array();
        int bytesRead, count = 0;
        while (count < 4) {
            bytesRead = in.read(buf, count, 4 - count);
            if (bytesRead == -1) {
                throw SQLStates.UNEXPECTED_EOF.clone();
            }
            count += bytesRead;
        }
        byteBuf.writerIndex(4);
        return byteBuf.readInt();
    }

    @SuppressFBWarnings(value = "UC_USELESS_VOID_METHOD", justification = "ported from legacy code")
    private void handleServerSignal(final int signal) {
        switch (signal) {
        default:
            return;
        }
    }

    @Override
    public String toString() {
        return String.format("JavaNetDravatorWireV1Transport [remote=%s, local=%s]",
                this.sock.getRemoteSocketAddress(),
                this.sock.getLocalSocketAddress());
    }
}
