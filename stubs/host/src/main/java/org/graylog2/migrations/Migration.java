// Stand-in for the host's type of database migrations that plug-ins register.
package org.graylog2.migrations;

public abstract class Migration {
}
