package com.dravator.transport;

import com.dravator.jdbc.XGConnection;

import java.util.concurrent.CompletionStage;

/**
 * Opens transports to a server.
 */
public interface SimplexTransportFactory<T extends SimplexTransport<?, ?>> {
    /**
     * Connects to host:port with the given TLS mode, giving up after connectTimeout milliseconds.
     */
    CompletionStage<TransportResult<T>> connect(String host, int port, XGConnection.Tls tls, int connectTimeout);
}
