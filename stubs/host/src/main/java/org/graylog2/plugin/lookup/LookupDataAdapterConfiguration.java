// Stand-in for the host's data adapter configuration type; implementations are told apart by "type".
package org.graylog2.plugin.lookup;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.graylog2.lookup.adapters.CSVFileDataAdapter;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes(@JsonSubTypes.Type(value = CSVFileDataAdapter.Config.class, name = CSVFileDataAdapter.NAME))
public interface LookupDataAdapterConfiguration {
    @JsonProperty("type")
    String type();
}
