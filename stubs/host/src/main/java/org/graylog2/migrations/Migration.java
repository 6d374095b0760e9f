// Stand-in for the host's type of database migrations that plug-ins register; the host start runs each once.
package org.graylog2.migrations;

public abstract class Migration {
    /** A registered migration that holds no work runs as nothing. */
    public void upgrade() {
    }
}
