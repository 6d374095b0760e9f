// Stand-in for the host's output that receives routed messages for one destination.
package org.graylog2.outputs;

import java.util.List;

public interface FilteredMessageOutput {
    void writeFiltered(List<FilteredMessage> messages) throws Exception;
}
