/*
 * Captures the query logger's output with a message-only appender and checks the single JSON line
 * written for a statement whose metrics are set by hand. The logger is cast to Log4j's core Logger
 * so that an appender and a level can be set in code.
 */
package com.dravator.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dravator.metrics.QueryMetrics;

import java.io.StringWriter;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.Test;

class StructuredQueryMetricsTest {
    @Test
    void writesOneJsonLinePerQuery() throws Exception {
        final StringWriter log = new StringWriter();
        final Logger logger = (Logger) LogManager.getLogger("com.dravator.jdbc.QueryLogger");
        // The pattern %m%n writes just the message and a newline, so the captured text parses as
        // one JSON object.
        final WriterAppender appender = WriterAppender.newBuilder().setName("test").setTarget(log)
                .setLayout(PatternLayout.newBuilder().withPattern("%m%n").build()).build();
        appender.start();
        logger.addAppender(appender);
        logger.setLevel(Level.INFO);

        // The properties argument is null. The statement below carries query id q-log, the same id
        // the metrics use.
        final XGConnectionInfo info = XGConnectionInfo.primaryConnection("u", "pw", "10.0.0.9", 5000, "url", "db",
                "1", XGConnection.Tls.OFF, null).build();
        final XGStatement stmt = new XGStatement(new XGConnection(info, Optional.empty()), "select 1",
                Optional.of("q-log"));
        final QueryMetrics metrics = new QueryMetrics("q-log");
        metrics.rowsRecv.incValue(3); // two rows and the data end marker
        metrics.bytesRecv.incValue(100);
        final StructuredQueryMetrics sqm = new StructuredQueryMetrics(stmt);
        sqm.setStartTime(1000);
        // Start 1000 and completion 1250 give the 250 ms runtime. 100 bytes over 0.25 s gives the
        // 400.0 bytes per second asserted.
        sqm.setCompleteTime(1250);
        sqm.associateResults(Results.of(List.of("a"), List.of("INT"), Optional.of(metrics), List.of()));
        sqm.updateMetrics();
        sqm.logMetrics();
        // Unregisters the q-log counters so that no other test sees metrics left under this id.
        metrics.removeAll();

        final JsonNode line = new ObjectMapper().readTree(log.toString());
        assertEquals("q-log", line.get("query_id").asText());
        assertEquals("select 1", line.get("sql").asText());
        // rows_returned is the received count of 3 minus one for the marker.
        assertEquals(2, line.get("rows_returned").asLong());
        assertEquals(400.0, line.get("bytes_per_second").asDouble());
        assertEquals(250, line.get("total_runtime_millis").asLong());
    }
}
