// Stand-in for the host's search of views; only its id is read.
package org.zennoren.plugins.views.search;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public record Search(@JsonProperty("id") String id) {
}
