// Stand-in for the host's requirement that a content-pack entity puts on the installing system.
package org.graylog2.contentpacks.model.constraints;

public interface Constraint {
}
