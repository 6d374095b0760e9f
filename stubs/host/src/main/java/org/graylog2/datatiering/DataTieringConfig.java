// Stand-in for the host's data tiering setting of an index set; plug-ins register the concrete types as Jackson subtypes.
package org.graylog2.datatiering;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
public interface DataTieringConfig {
}
