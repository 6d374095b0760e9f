// Stand-in for the host's base of REST resources; every request runs as the host start's local admin.
package org.graylog2.shared.rest.resources;

import jakarta.ws.rs.ForbiddenException;

import org.apache.shiro.subject.Subject;
import org.zennoren.stubs.host.LocalAdmin;

public abstract class RestResource {
    protected Subject getSubject() {
        return LocalAdmin.subject();
    }

    protected boolean isPermitted(String permission, String instanceId) {
        return getSubject().isPermitted(permission + ":" + instanceId);
    }

    protected void checkPermission(String permission, String instanceId) {
        if (!isPermitted(permission, instanceId)) {
            throw new ForbiddenException("Not authorized to access resource id <" + instanceId + ">");
        }
    }
}
