package org.zennoren.plugins.securityapp;

import org.graylog2.database.entities.EntityScope;

/**
 * Entity scope of the security app's entities, registered by the security app module.
 */
public final class SecurityEventScope extends EntityScope {
    public static final String NAME = "SECURITY_EVENT";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isMutable() {
        return true;
    }
}
