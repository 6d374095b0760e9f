// Stand-in for the host's type of audit event type sets that plug-ins register.
package org.graylog2.audit;

import java.util.Set;

public interface PluginAuditEventTypes {
    Set<String> auditEventTypes();
}
