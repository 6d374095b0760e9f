package org.zennoren.plugins.report.render;

import org.apache.shiro.session.Session;

/**
 * The web session of the user a report is rendered for; the browser presents its id as the
 * authentication cookie.
 */
public class WebSession {
    private final Session session;

    public WebSession(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }
}
