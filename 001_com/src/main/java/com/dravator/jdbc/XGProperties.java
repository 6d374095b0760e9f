/*
 * Collects tuning values for result-set streaming and the connection pool. Each constant is parsed
 * once from a JVM system property at class initialization, falling back to a built-in default. The
 * two map builders package the stream values under their keys: one for ordinary streams and one
 * for active streams, which differs only by disabling single-stream read-ahead.
 * validateStreamProperties checks such a map for ranges and buffer budgets. The static block at
 * the end runs it on both maps, so a bad system property fails as soon as the class is
 * initialized.
 */
package com.dravator.jdbc;

import com.google.common.base.Preconditions;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Utility class to centralize the property keys and default values used throughout
 * the JDBC driver.
 */

public final class XGProperties {
  private XGProperties() {
  }

  /**
   * Each key serves twice: as the system property name read by the matching constant below, and as
   * the map key used by the stream maps and the validator.
   */
  public static final String MIN_RESULT_SET_BUFFERS_PER_RESPONSE_KEY = "com.dravator.jdbc.rs.min-buffers-per-response";
  public static final String MAX_RESULT_SET_BUFFERS_PER_RESPONSE_KEY = "com.dravator.jdbc.rs.max-buffers-per-response";
  public static final String MAX_PARALLEL_TCP_STREAMS_KEY = "com.dravator.jdbc.rs.max-parallel-tcp-streams";
  public static final String MAX_SEQUENCED_PARALLEL_TCP_STREAMS_KEY = "com.dravator.jdbc.rs.max-sequenced-parallel-tcp-streams";
  public static final String RESULT_SET_BUFFER_QUEUE_DEPTH_KEY = "com.dravator.jdbc.rs.buffer-queue-depth";
  public static final String SINGLE_TCP_STREAM_READ_AHEAD_KEY = "com.dravator.jdbc.rs.tcp-stream-read-ahead";
  public static final String PARALLEL_TCP_STREAM_READ_AHEAD_KEY = "com.dravator.jdbc.rs.parallel-tcp-stream-read-ahead";
  
  /**
   * Gets the properties for a stream.
   */
  public static Map<String, Integer> getDefaultStreamProperties() {
    // A new LinkedHashMap is built on every call, so callers may change their map without
    // affecting others. Iteration follows the insertion order shown here.
    final Map<String, Integer> ret = new LinkedHashMap<>();

    ret.put(MIN_RESULT_SET_BUFFERS_PER_RESPONSE_KEY, MIN_RESULT_SET_BUFFERS_PER_RESPONSE);
    ret.put(MAX_RESULT_SET_BUFFERS_PER_RESPONSE_KEY, MAX_RESULT_SET_BUFFERS_PER_RESPONSE);
    ret.put(MAX_PARALLEL_TCP_STREAMS_KEY, MAX_PARALLEL_TCP_STREAMS);
    ret.put(MAX_SEQUENCED_PARALLEL_TCP_STREAMS_KEY, MAX_SEQUENCED_PARALLEL_TCP_STREAMS);
    ret.put(RESULT_SET_BUFFER_QUEUE_DEPTH_KEY, RESULT_SET_BUFFER_QUEUE_DEPTH);
    ret.put(SINGLE_TCP_STREAM_READ_AHEAD_KEY, SINGLE_TCP_STREAM_READ_AHEAD);
    ret.put(PARALLEL_TCP_STREAM_READ_AHEAD_KEY, PARALLEL_TCP_STREAM_READ_AHEAD);

    return ret;
  }

  /**
   * Gets the properties for an active stream.
   *
   * Active streams do not support single stream read ahead.
   */
  public static Map<String, Integer> getRTAStreamProperties() {
    final Map<String, Integer> ret = new LinkedHashMap<>();

    ret.put(MIN_RESULT_SET_BUFFERS_PER_RESPONSE_KEY, MIN_RESULT_SET_BUFFERS_PER_RESPONSE);
    ret.put(MAX_RESULT_SET_BUFFERS_PER_RESPONSE_KEY, MAX_RESULT_SET_BUFFERS_PER_RESPONSE);
    ret.put(MAX_PARALLEL_TCP_STREAMS_KEY, MAX_PARALLEL_TCP_STREAMS);
    ret.put(MAX_SEQUENCED_PARALLEL_TCP_STREAMS_KEY, MAX_SEQUENCED_PARALLEL_TCP_STREAMS);
    ret.put(RESULT_SET_BUFFER_QUEUE_DEPTH_KEY, RESULT_SET_BUFFER_QUEUE_DEPTH);
    // Forced to 0 whatever the system property says, so the single-stream check in
    // validateStreamProperties becomes 1 + 0 <= queue depth for this map.
    ret.put(SINGLE_TCP_STREAM_READ_AHEAD_KEY, 0);
    ret.put(PARALLEL_TCP_STREAM_READ_AHEAD_KEY, PARALLEL_TCP_STREAM_READ_AHEAD);

    return ret;
  }
  
  /**
   * The pool settings use keys under a different prefix and belong to neither stream map nor the
   * validation. A non-numeric value makes parseInt throw during class initialization.
   */
  public static final int CONNECTION_POOL_ACTIVATION_PERMITS = Integer.parseInt(
      System.getProperty("dravator.jdbc.connection.pool.activationPermits", "200"));

  public static final int CONNECTION_POOL_MIN_IDLE_PER_EDNPOINT = Integer.parseInt(
      System.getProperty("dravator.jdbc.connection.pool.minIdlePerEndpoint", "-1"));

  /**
   * The value is read as milliseconds and wrapped in a Duration; the default 30000 becomes 30
   * seconds.
   */
  public static final Duration CONNECTION_POOL_MIN_EVICTABLE_IDLE_TIME_MILLIS = Duration.ofMillis(Long.parseLong(
      System.getProperty("dravator.jdbc.connection.pool.softMinEvictableIdleTimeMillis", "30000")));

  public static final Duration CONNECTION_POOL_MILLIS_BETWEEN_EVICTION_RUNS = Duration.ofMillis(Long.parseLong(
      System.getProperty("dravator.jdbc.connection.pool.millisBetweenEvictionRuns", "30000")));

  public static final int CONNECTION_POOL_NUM_TESTS_PER_EVICTION_RUN = Integer.parseInt(
      System.getProperty("dravator.jdbc.connection.pool.numTestsPerEvictionRun", "100"));

  /**
   * Static fields are initialized in textual order, and all of these come before the static block
   * at the end. That ordering is what lets the validation see parsed values rather than zeros.
   */
  public static final int PARALLEL_TCP_STREAM_READ_AHEAD = Integer.parseInt(
      System.getProperty(PARALLEL_TCP_STREAM_READ_AHEAD_KEY, "2"));

  public static final int SINGLE_TCP_STREAM_READ_AHEAD = Integer.parseInt(
      System.getProperty(SINGLE_TCP_STREAM_READ_AHEAD_KEY, "3"));

  public static final int MAX_PARALLEL_TCP_STREAMS = Integer.parseInt(
      System.getProperty(MAX_PARALLEL_TCP_STREAMS_KEY, "16"));

  public static final int MAX_SEQUENCED_PARALLEL_TCP_STREAMS = Integer.parseInt(
      System.getProperty(MAX_SEQUENCED_PARALLEL_TCP_STREAMS_KEY, "3"));

  public static final int RESULT_SET_BUFFER_QUEUE_DEPTH = Integer.parseInt(
      System.getProperty(RESULT_SET_BUFFER_QUEUE_DEPTH_KEY, "64"));

  public static final int MAX_RESULT_SET_BUFFERS_PER_RESPONSE = Integer.parseInt(
      System.getProperty(MAX_RESULT_SET_BUFFERS_PER_RESPONSE_KEY, "16"));

  public static final int MIN_RESULT_SET_BUFFERS_PER_RESPONSE = Integer.parseInt(
      System.getProperty(MIN_RESULT_SET_BUFFERS_PER_RESPONSE_KEY, "4"));

  /**
   * A utility function to validate stream parameters.
   */
  public static void validateStreamProperties(final Map<String, Integer> properties) {
    // Every key must be present. get on a missing key returns null, and unboxing it throws
    // NullPointerException instead of the IllegalArgumentException that checkArgument raises on a
    // failed check.
    Preconditions.checkArgument(properties.get(PARALLEL_TCP_STREAM_READ_AHEAD_KEY) >= 0,
        String.format("%s (%s) must be >= 0",
            PARALLEL_TCP_STREAM_READ_AHEAD_KEY,
            properties.get(PARALLEL_TCP_STREAM_READ_AHEAD_KEY)));

    Preconditions.checkArgument(properties.get(SINGLE_TCP_STREAM_READ_AHEAD_KEY) >= 0,
        String.format("%s (%s) must be >= 0",
            SINGLE_TCP_STREAM_READ_AHEAD_KEY,
            properties.get(SINGLE_TCP_STREAM_READ_AHEAD_KEY)));

    Preconditions.checkArgument(properties.get(MAX_PARALLEL_TCP_STREAMS_KEY) >= 0,
        String.format("%s (%s) must be >= 0",
            MAX_PARALLEL_TCP_STREAMS_KEY,
            properties.get(MAX_PARALLEL_TCP_STREAMS_KEY)));

    Preconditions.checkArgument(properties.get(RESULT_SET_BUFFER_QUEUE_DEPTH_KEY) >= 0,
        String.format("%s (%s) must be >= 0",
            RESULT_SET_BUFFER_QUEUE_DEPTH_KEY,
            properties.get(RESULT_SET_BUFFER_QUEUE_DEPTH_KEY)));

    // Buffers per response must be strictly positive, while read-ahead, stream count and queue
    // depth may be zero.
    Preconditions.checkArgument(properties.get(MAX_RESULT_SET_BUFFERS_PER_RESPONSE_KEY) > 0,
        String.format("%s (%s) must be > 0",
            MAX_RESULT_SET_BUFFERS_PER_RESPONSE_KEY,
            properties.get(MAX_RESULT_SET_BUFFERS_PER_RESPONSE_KEY)));

    Preconditions.checkArgument(properties.get(MIN_RESULT_SET_BUFFERS_PER_RESPONSE_KEY) > 0,
        String.format("%s (%s) must be > 0",
            MIN_RESULT_SET_BUFFERS_PER_RESPONSE_KEY,
            properties.get(MIN_RESULT_SET_BUFFERS_PER_RESPONSE_KEY)));

    // The message names the product as the maximum number of buffers and the queue depth as the
    // available permits. With the defaults, 16 * (1 + 2) = 48 <= 64, so the check passes; raising
    // the parallel read-ahead to 4 gives 16 * 5 = 80, which fails.
    Preconditions.checkArgument(properties.get(MAX_PARALLEL_TCP_STREAMS_KEY) * (1 + properties.get(PARALLEL_TCP_STREAM_READ_AHEAD_KEY)) <=
        properties.get(RESULT_SET_BUFFER_QUEUE_DEPTH_KEY),
        String.format("Maximum number buffers (%s * (1 + %s)) exceeds available permits (%s), %s=%s, %s=%s, %s=%s",
            properties.get(MAX_PARALLEL_TCP_STREAMS_KEY),
            properties.get(PARALLEL_TCP_STREAM_READ_AHEAD_KEY),
            properties.get(RESULT_SET_BUFFER_QUEUE_DEPTH_KEY),
            MAX_PARALLEL_TCP_STREAMS_KEY, properties.get(MAX_PARALLEL_TCP_STREAMS_KEY),
            PARALLEL_TCP_STREAM_READ_AHEAD_KEY, properties.get(PARALLEL_TCP_STREAM_READ_AHEAD_KEY),
            RESULT_SET_BUFFER_QUEUE_DEPTH_KEY, properties.get(RESULT_SET_BUFFER_QUEUE_DEPTH_KEY)));

    // The same budget for one stream: with the defaults, 1 + 3 = 4 <= 64; for the active-stream
    // map, 1 + 0 = 1.
    Preconditions.checkArgument(1 + properties.get(SINGLE_TCP_STREAM_READ_AHEAD_KEY) <= properties.get(RESULT_SET_BUFFER_QUEUE_DEPTH_KEY),
        String.format("Maximum number of result set buffers (1 + %s) exceeds the configured maximum (%s), %s=%s, %s=%s",
            properties.get(SINGLE_TCP_STREAM_READ_AHEAD_KEY),
            properties.get(RESULT_SET_BUFFER_QUEUE_DEPTH_KEY),
            SINGLE_TCP_STREAM_READ_AHEAD_KEY, properties.get(SINGLE_TCP_STREAM_READ_AHEAD_KEY),
            RESULT_SET_BUFFER_QUEUE_DEPTH_KEY, properties.get(RESULT_SET_BUFFER_QUEUE_DEPTH_KEY)));
  }

  /**
   * Fail fast
   */
  static {
    // Runs once at class initialization, so an invalid system property surfaces as an
    // ExceptionInInitializerError on first use of the class. The block must stay after the
    // constant declarations; placed earlier, the buffer counts would still be 0 and the > 0 checks
    // would fail.
    validateStreamProperties(XGProperties.getDefaultStreamProperties());
    validateStreamProperties(XGProperties.getRTAStreamProperties());
  }
}
