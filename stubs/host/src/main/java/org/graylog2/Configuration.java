// Stand-in for the host's server configuration bean; its settings come from the host start's properties file.
package org.graylog2;

import com.github.joschi.jadconfig.Parameter;

public class Configuration {
    @Parameter("is_cloud")
    private boolean isCloud = false;

    @Parameter("password_secret")
    private String passwordSecret;

    public boolean isCloud() {
        return isCloud;
    }

    public String getPasswordSecret() {
        return passwordSecret;
    }
}
