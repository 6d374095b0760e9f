// Stand-in for the host's installed licence (the licence stand-in never holds one).
package org.zennoren.plugins.license.api;

public interface License {
    String id();

    String subject();

    boolean isDrawDownLicense();
}
