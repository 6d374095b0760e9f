package org.zennoren.plugins.securityapp.investigations.notification;

import org.zennoren.events.notifications.EventNotificationConfig;

/**
 * Settings of the {@link CreateInvestigationNotification}.
 */
public class CreateInvestigationNotificationConfig implements EventNotificationConfig {
}
