// Stand-in for the host's content-pack entity.
package org.graylog2.contentpacks.model.entities;

import org.graylog2.contentpacks.model.ModelId;

public interface Entity {
    ModelId id();
}
