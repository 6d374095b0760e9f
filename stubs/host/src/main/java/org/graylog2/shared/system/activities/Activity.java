// Stand-in for the host's entry of the system activity log.
package org.graylog2.shared.system.activities;

public record Activity(String message, Class<?> caller) {
}
