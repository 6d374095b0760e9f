// Stand-in for the host's version type, over a semantic version (the host stand-in is version 6.1.0).
package org.graylog2.plugin;

public class Version {
    /**
     * Fixed here; the host reads it from the version properties on its class path.
     */
    public static final Version CURRENT_CLASSPATH = new Version(com.github.zafarkhaja.semver.Version.of(6, 1, 0));

    private final com.github.zafarkhaja.semver.Version version;

    public Version(com.github.zafarkhaja.semver.Version version) {
        this.version = version;
    }

    public static Version from(int major, int minor, int patch) {
        return new Version(com.github.zafarkhaja.semver.Version.of(major, minor, patch));
    }

    public com.github.zafarkhaja.semver.Version getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version other && version.equals(other.version);
    }

    @Override
    public int hashCode() {
        return version.hashCode();
    }

    @Override
    public String toString() {
        return version.toString();
    }
}
