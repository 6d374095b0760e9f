// Stand-in for the database server's end of the client wire protocol (length-framed echo, quiesce signal).
package org.zennoren.stubs.wire;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Listens on 127.0.0.1. Each request is a 4-byte big-endian length and that many bytes; each is
 * recorded and answered with the same framing and payload, or, once the peer quiesces, with the
 * length -1 alone. Start: {@code WirePeer PORT} (0 picks a free port).
 */
public final class WirePeer implements AutoCloseable {
    private final ServerSocket server;
    private final BlockingQueue<byte[]> requests = new LinkedBlockingQueue<>();
    private volatile boolean quiescing;

    public WirePeer(final int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        final Thread acceptor = new Thread(this::accept, "wire-peer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The payloads received so far, oldest first. */
    public BlockingQueue<byte[]> requests() {
        return requests;
    }

    /** From now on every request is refused with the quiesce signal. */
    public void quiesce() {
        quiescing = true;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket sock = server.accept();
                final Thread t = new Thread(() -> serve(sock), "wire-peer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(final Socket sock) {
        try (sock; DataInputStream in = new DataInputStream(sock.getInputStream());
                DataOutputStream out = new DataOutputStream(sock.getOutputStream())) {
            while (true) {
                final byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                requests.add(payload);
                if (quiescing) {
                    out.writeInt(-1);
                } else {
                    out.writeInt(payload.length);
                    out.write(payload);
                }
                out.flush();
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (IOException e) {
            System.err.println("wire peer: " + e);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(final String[] args) throws Exception {
        final WirePeer peer = new WirePeer(Integer.parseInt(args[0]));
        System.out.println("Wire peer listening on 127.0.0.1:" + peer.port());
        Thread.currentThread().join();
    }
}
