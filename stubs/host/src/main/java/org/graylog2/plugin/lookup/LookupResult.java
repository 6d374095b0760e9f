// Stand-in for the host's result of a lookup table lookup.
package org.graylog2.plugin.lookup;

public record LookupResult(Object singleValue) {
}
