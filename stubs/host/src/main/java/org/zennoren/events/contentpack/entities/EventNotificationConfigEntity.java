// Stand-in for the host's type of event notification settings in content packs.
package org.zennoren.events.contentpack.entities;

public interface EventNotificationConfigEntity {
}
