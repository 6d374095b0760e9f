package org.zennoren.plugins.securityapp.investigations.notification;

import org.zennoren.events.contentpack.entities.EventNotificationConfigEntity;

/**
 * Content-pack form of the {@link CreateInvestigationNotificationConfig}.
 */
public class CreateInvestigationNotificationConfigEntity implements EventNotificationConfigEntity {
}
