// Stand-in for the host's signed-in user: one local admin who holds every permission.
package org.zennoren.stubs.host;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;

public final class LocalAdmin {
    public static final String NAME = "admin";

    private static final Subject SUBJECT = new Subject.Builder(new DefaultSecurityManager(new AdminRealm()))
            .principals(new SimplePrincipalCollection(NAME, "local"))
            .authenticated(true)
            .sessionCreationEnabled(false)
            .buildSubject();

    private LocalAdmin() {
    }

    public static Subject subject() {
        return SUBJECT;
    }

    private static class AdminRealm extends AuthorizingRealm {
        @Override
        protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
            final SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
            info.addStringPermission("*");
            return info;
        }

        @Override
        protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
            return null;
        }
    }
}
