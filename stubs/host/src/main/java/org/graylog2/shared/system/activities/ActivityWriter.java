// Stand-in for the host's system activity log: entries go to the host's log.
package org.graylog2.shared.system.activities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityWriter {
    private static final Logger LOG = LoggerFactory.getLogger(ActivityWriter.class);

    public void write(Activity activity) {
        LOG.info("Activity of {}: {}", activity.caller().getSimpleName(), activity.message());
    }
}
