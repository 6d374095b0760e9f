package org.zennoren.plugins.securityapp.investigations.notification;

import com.google.common.util.concurrent.AbstractIdleService;

/**
 * Notification service of investigations, started with the other services of the plug-in.
 */
public class InvestigationNotificationService extends AbstractIdleService {
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
