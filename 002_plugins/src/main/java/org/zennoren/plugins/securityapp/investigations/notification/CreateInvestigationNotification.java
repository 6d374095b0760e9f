package org.zennoren.plugins.securityapp.investigations.notification;

import org.zennoren.events.notifications.EventNotification;

/**
 * The notification that creates an investigation, registered by the investigations module.
 */
public class CreateInvestigationNotification implements EventNotification {
    public interface Factory extends EventNotification.Factory<CreateInvestigationNotification> {
    }
}
