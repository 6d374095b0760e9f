/*
 * Drives the plain-socket wire transport against a local WirePeer that records each request
 * payload and echoes it back. One test sends a length-prefixed frame and reads its echo, makes a
 * one-way send, writes raw bytes just before close to show they still arrive, then quiesces the
 * peer so a new connection's first request fails with ServerQuiesceException. The other test
 * connects to a port with no listener and expects a failed result rather than a thrown exception.
 */
package com.dravator.transport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravator.jdbc.XGConnection.Tls;

import io.netty.buffer.ByteBuf;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.zennoren.stubs.wire.WirePeer;

class JavaNetDravatorWireV1TransportTest {
    private static JavaNetDravatorWireV1Transport connect(final int port) {
        // Joins the connect future and unwraps the transport with orElseThrow, so a failed connect
        // fails the calling test right here.
        return new JavaNetDravatorWireV1Transport.Factory().connect("127.0.0.1", port, Tls.OFF, 2000)
                .toCompletableFuture().join().orElseThrow();
    }

    private static ByteBuf frame(final SimplexTransport<?, ?> transport, final String text) {
        final byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        // A frame is a 4-byte length followed by the UTF-8 payload; for "hello" that is the int 5
        // then 5 bytes, 9 bytes in all.
        return transport.allocate(4 + payload.length).writeInt(payload.length).writeBytes(payload);
    }

    private static String received(final WirePeer peer) throws InterruptedException {
        // Waits at most five seconds for the peer to record a request; a null from poll means
        // nothing arrived in time.
        final byte[] payload = peer.requests().poll(5, TimeUnit.SECONDS);
        assertNotNull(payload, "the peer saw no request");
        return new String(payload, StandardCharsets.UTF_8);
    }

    @Test
    void roundTripOneWaySendCloseAndQuiesce() throws Exception {
        try (WirePeer peer = new WirePeer(0)) {
            final JavaNetDravatorWireV1Transport transport = connect(peer.port());
            final TransportResult<ByteBuf> reply = transport.sendAndReceive(frame(transport, "hello"), null)
                    .toCompletableFuture().join();
            assertEquals("hello", reply.orElseThrow().toString(StandardCharsets.UTF_8));
            // The peer records only the payload, without the length prefix, so the recorded text
            // is just "hello".
            assertEquals("hello", received(peer));

            // A one-way send has no reply to carry, so success shows up as the Left side of the
            // result.
            assertTrue(transport.sendNoReceive(frame(transport, "one-way"), null).toCompletableFuture().join().isLeft());
            assertEquals("one-way", received(peer));
            // The peer echoes every request: read that echo, or closing with unread bytes resets the connection.
            transport.getInputStream().readNBytes(4 + "one-way".length());

            // Bytes still buffered when the transport closes reach the peer.
            final ByteBuf last = frame(transport, "last");
            transport.getOutputStream().write(last.array());
            transport.close().toCompletableFuture().join();
            assertEquals("last", received(peer));

            peer.quiesce();
            final JavaNetDravatorWireV1Transport second = connect(peer.port());
            final TransportResult<ByteBuf> refused = second.sendAndReceive(frame(second, "x"), null)
                    .toCompletableFuture().join();
            // The second connect still succeeds after quiesce; the refusal only shows up as the
            // exception of its first request.
            assertTrue(refused.getException() instanceof ServerQuiesceException);
            second.close();
        }
    }

    @Test
    void aRefusedPortGivesAFailedResult() throws Exception {
        final int port;
        // Binds an ephemeral port and closes it at once, so the connect below targets a port that
        // nothing listens on.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        final TransportResult<JavaNetDravatorWireV1Transport> result = new JavaNetDravatorWireV1Transport.Factory()
                .connect("127.0.0.1", port, Tls.OFF, 2000).toCompletableFuture().join();
        assertTrue(result.isException());
        // The failed result wraps a further cause, and the message checked is that inner cause's.
        assertEquals("Could not create socket", result.getException().getCause().getMessage());
    }
}
