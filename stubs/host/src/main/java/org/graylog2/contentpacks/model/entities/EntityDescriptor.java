// Stand-in for the host's reference to a stored entity that goes into a content pack.
package org.graylog2.contentpacks.model.entities;

import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;

public record EntityDescriptor(ModelId id, ModelType type) {
    public static EntityDescriptor create(ModelId id, ModelType type) {
        return new EntityDescriptor(id, type);
    }
}
