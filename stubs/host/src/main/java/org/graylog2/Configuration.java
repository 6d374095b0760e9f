// Stand-in for the host's server configuration bean; its settings come from the host start's properties file.
package org.graylog2;

import com.github.joschi.jadconfig.Parameter;

public class Configuration {
    @Parameter("password_secret")
    private String passwordSecret;

    /** The stand-in host is a self-managed server, never a cloud host (which would skip licence checks). */
    public boolean isCloud() {
        return false;
    }

    public String getPasswordSecret() {
        return passwordSecret;
    }
}
