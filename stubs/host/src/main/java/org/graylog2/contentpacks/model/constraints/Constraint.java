// Stand-in for the host's requirement that a content-pack entity puts on the installing system.
package org.graylog2.contentpacks.model.constraints;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(@JsonSubTypes.Type(value = GraylogVersionConstraint.class, name = "server-version"))
public interface Constraint {
}
