/*
 * Runs the stream-property validator on the default and RTA maps, then on two altered copies that
 * must each fail with IllegalArgumentException. One copy has more parallel TCP streams than the
 * result-set buffer queue depth; the other has zero minimum buffers per response.
 */
package com.dravator.jdbc;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class XGPropertiesTest {

    @Test
    void defaultAndRtaMapsPassAndAnOverfullQueueFails() {
        XGProperties.validateStreamProperties(XGProperties.getDefaultStreamProperties());
        XGProperties.validateStreamProperties(XGProperties.getRTAStreamProperties());

        Map<String, Integer> tooMany = new HashMap<>(XGProperties.getDefaultStreamProperties());
        // Queue depth plus one is the smallest stream count that goes past the depth.
        tooMany.put(XGProperties.MAX_PARALLEL_TCP_STREAMS_KEY,
                tooMany.get(XGProperties.RESULT_SET_BUFFER_QUEUE_DEPTH_KEY) + 1);
        assertThrows(IllegalArgumentException.class, () -> XGProperties.validateStreamProperties(tooMany));

        Map<String, Integer> noBuffers = new HashMap<>(XGProperties.getDefaultStreamProperties());
        noBuffers.put(XGProperties.MIN_RESULT_SET_BUFFERS_PER_RESPONSE_KEY, 0);
        assertThrows(IllegalArgumentException.class, () -> XGProperties.validateStreamProperties(noBuffers));
    }
}
