/*
 * Gathers timing, connection, status and endpoint details for one statement into an ordered map
 * and logs them as one JSON line through a dedicated log4j query logger. The caller sets the start
 * and complete timestamps. associateResults adds transfer figures from the result set.
 * updateMetrics adds connection, timing and status fields, and logMetrics serializes the map.
 * bytes_per_second is computed when associateResults runs, so it is only a number if both
 * timestamps were set before that call. The hostname is resolved once per class load and shared by
 * all instances.
 */
package com.dravator.jdbc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dravator.util.BuildInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.ThreadContext;

public class StructuredQueryMetrics {

    /**
     * Marks a timestamp that was never assigned; each derived timing field checks for it and
     * writes a text message instead of a number.
     */
    private static final long UNSET = -1;

    /**
     * Insertion order is kept so the JSON lists fields in the order they were first put; calling
     * updateMetrics again overwrites the keys in place.
     */
    private final Map<Object, Object> metrics = new LinkedHashMap<>();

    private final XGStatement stmt;
    private final XGConnection conn;
    private long startTimestamp = UNSET;
    private long completeTimestamp = UNSET;
    private long timeSpentCreateStmtMillis;
    private static final String hostname;
    private SocketAddress socketAddress; // Local address of the connection's socket

    private static final Logger LOGGER = Logger.getLogger("com.dravator.jdbc");
    private static final org.apache.logging.log4j.Logger QUERY_LOGGER = LogManager.getLogger("com.dravator.jdbc.QueryLogger");
    private static final ObjectMapper objectMapper = new ObjectMapper();

    static {
        // This fallback stays in place when the lookup throws, so a failed hostname lookup never
        // breaks class initialization.
        String tempHostname = "UnknownHost";
        try {
            tempHostname = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to get system hostname", e);
        }
        hostname = tempHostname;
    }

    public StructuredQueryMetrics(XGStatement stmt) {
        this.stmt = stmt;
        this.conn = this.stmt.conn;
        // Captured once at construction. When the connection reports no local address this is
        // null, which fails the instanceof check in updateMetrics and is logged as unknown
        // protocol.
        this.socketAddress = this.conn.getLocalAddress().orElse(null);
    }

    public void setCompleteTime(long queryCompleteTimestamp) {
        // A repeated assignment only logs a warning; the last value wins.
        if (completeTimestamp != UNSET) {
            LOGGER.log(Level.WARNING, "Query complete time assigned multiple times.");
        }
        completeTimestamp = queryCompleteTimestamp;
    }

    public void setStartTime(long queryStartTimestamp) {
        if (startTimestamp != UNSET) {
            LOGGER.log(Level.WARNING, "Query start time assigned multiple times.");
        }
        startTimestamp = queryStartTimestamp;
    }

    public void associateResults(XGResultSet res) {
        Optional<String> queryId = stmt.getQueryId();
        // If the result set has no metrics, nothing is added here, not even query_id.
        res.getMetrics().ifPresent(m -> {
            long totalBytes = m.getBytesRecovered();
            // rows_returned is the recovered row count minus one, so 1 recovered row is logged as
            // 0.
            long totalRows = m.getRowsRecovered() - 1;
            long firstByteTimestamp = m.getFirstByteTimestamp();
            long lastByteTimestamp = m.getLastByteTimestamp();

            metrics.put("query_id", queryId.orElse(null));
            metrics.put("first_byte_timestamp", firstByteTimestamp);
            metrics.put("last_byte_timestamp", lastByteTimestamp);
            metrics.put("bytes_returned", totalBytes);
            metrics.put("rows_returned", totalRows);
            // Computed as bytes divided by elapsed milliseconds, times 1000. For example, 5000
            // bytes over 250 ms gives 20000.0. With zero elapsed time, double division yields
            // Infinity, or NaN when no bytes were received.
            metrics.put("bytes_per_second", startTimestamp != UNSET && completeTimestamp != UNSET ?
                    ((double) totalBytes / (completeTimestamp - startTimestamp)) * 1000 :
                    "startTimeStamp or completeTimestamp unset");
        });
    }

    public void updateMetrics() {
        // Make hostname available for other logs
        ThreadContext.put("sys", hostname);

        // Collect the connection's secondary interfaces
        Map<String, List<SerializableEndpoint>> secondaryInterfacesJson = new LinkedHashMap<>();
        List<XGConnection.RemoteNode> secondaryInterfacesList = conn.getInterfaces();
        for (int i = 0; i < secondaryInterfacesList.size(); i++) {
            List<SerializableEndpoint> endpoints = new ArrayList<>();
            XGConnection.RemoteNode secondaryInterface = secondaryInterfacesList.get(i);
            for (XGConnection.RemoteEndpoint endpoint : secondaryInterface.endpoints) {
                endpoints.add(new SerializableEndpoint(endpoint.host, endpoint.translatedIPs,
                        endpoint.port, endpoint.index));
            }
            // Keys follow list position, so the first node is sql0, the next sql1, and so on.
            secondaryInterfacesJson.put("sql" + i, endpoints);
        }

        // Update metrics
        metrics.put("user", conn.getInfo().getUser());
        metrics.put("database", conn.getDB());
        if (socketAddress instanceof InetSocketAddress) {
            metrics.put("client_ip", ((InetSocketAddress) socketAddress).getAddress());
            metrics.put("client_port", ((InetSocketAddress) socketAddress).getPort());
        } else {
            // Socket address is a different protocol
            metrics.put("client_ip", "Unknown protocol");
            metrics.put("client_port", "Unknown protocol");
        }
        metrics.put("client_session_id", XGConnection.sessionID);
        metrics.put("sql", stmt.getSql());
        metrics.put("total_runtime_millis", startTimestamp != UNSET
                && completeTimestamp != UNSET ? completeTimestamp - startTimestamp :
                "startTimeStamp or completeTimestamp unset");
        metrics.put("time_creating_stmt_millis", timeSpentCreateStmtMillis);
        metrics.put("time_awaiting_handshake_millis", conn.handshakeDurationCounter.getAndReset());
        metrics.put("timestamp_start", startTimestamp != UNSET ? startTimestamp : "startTimestamp unset");
        metrics.put("timestamp_complete", completeTimestamp != UNSET ? completeTimestamp :
                "completeTimesTamp unset");
        metrics.put("server_ip", conn.connectedIp);
        metrics.put("server_port", conn.connectedPort);
        metrics.put("driver_version", BuildInfo.getVersion().orElse("0.0"));
        metrics.put("server_version", conn.serverVersion);
        metrics.put("schema", conn.getSchemaLocal());
        // The first error takes precedence over any warnings. With neither errors nor warnings,
        // the OK values from SQLStates fill code, state and reason.
        SQLException reason = getReason(stmt.warnings, stmt.errors);
        metrics.put("code", reason == null ? SQLStates.OK.getSqlCode() : reason.getErrorCode());
        metrics.put("state", reason == null ? SQLStates.OK.getSqlState() : reason.getSQLState());
        metrics.put("reason", reason == null ? SQLStates.OK.getSqlReason() : reason.getMessage());
        metrics.put("warnings", stmt.warnings);
        try {
            // Jackson reads the private endpoint fields through their public getters. A conversion
            // failure stores null rather than aborting the update.
            metrics.put("secondary_interfaces", objectMapper.valueToTree(secondaryInterfacesJson));
        } catch (Exception e) {
            e.printStackTrace();
            metrics.put("secondary_interfaces", null);
        }
    }

    public void logMetrics() {
        try {
            // The whole map is serialized in one call. If serialization fails, the stack trace is
            // printed and no log line is written.
            QUERY_LOGGER.info(objectMapper.writeValueAsString(metrics));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used for query post-mortem logs to capture exceptions that caused the query to fail
     * @param warnings
     * @param errors
     * @return SQLException
     */
    private SQLException getReason(ArrayList<SQLWarning> warnings, ArrayList<SQLException> errors) {
        if (errors == null || errors.isEmpty()) {
            if (warnings == null || warnings.isEmpty()) {
                return null;
            } else {
                // A warning is wrapped in a new SQLException that carries only the message of the
                // first warning, so its error code is 0 and its SQL state is null.
                return new SQLException(warnings.get(0).getMessage());
            }
        } else {
            return errors.get(0);
        }
    }

    /**
     * Holds one endpoint so that Jackson can emit host, translatedIPs, port and index through the
     * getters below.
     */
    private static class SerializableEndpoint {

        private String host;
        private List<String> translatedIPs;
        private int port;
        private int index;

        public SerializableEndpoint(String host, List<String> translatedIPs, int port, int index) {
            this.host = host;
            this.translatedIPs = translatedIPs;
            this.port = port;
            this.index = index;
        }

        public String getHost() {
            return host;
        }

        public List<String> getTranslatedIPs() {
            return translatedIPs;
        }

        public int getPort() {
            return port;
        }

        public int getIndex() {
            return index;
        }
    }
}
