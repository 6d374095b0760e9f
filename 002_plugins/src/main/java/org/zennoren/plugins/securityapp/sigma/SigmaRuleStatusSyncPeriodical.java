package org.zennoren.plugins.securityapp.sigma;

import com.google.common.util.concurrent.AbstractScheduledService;

import jakarta.inject.Inject;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the Sigma rule status sync once a minute while the server runs.
 */
public class SigmaRuleStatusSyncPeriodical extends AbstractScheduledService {
    private static final Logger LOG = LoggerFactory.getLogger(SigmaRuleStatusSyncPeriodical.class);

    private final SigmaRuleStatusSyncService syncService;

    @Inject
    public SigmaRuleStatusSyncPeriodical(SigmaRuleStatusSyncService syncService) {
        this.syncService = syncService;
    }

    @Override
    protected void runOneIteration() {
        try {
            syncService.syncSigmaRuleEventStatus();
        } catch (Exception e) {
            // A failed run must not end the schedule.
            LOG.error("Sigma rule status sync failed", e);
        }
    }

    @Override
    protected Scheduler scheduler() {
        return Scheduler.newFixedDelaySchedule(0, 1, TimeUnit.MINUTES);
    }
}
