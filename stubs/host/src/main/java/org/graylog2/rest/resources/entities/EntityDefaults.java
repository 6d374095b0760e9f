// Stand-in for the host's default sorting of a listed entity.
package org.graylog2.rest.resources.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

public record EntityDefaults(@JsonProperty("sort_field") String sortField, @JsonProperty("sort_order") String sortOrder) {
}
