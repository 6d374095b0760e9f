// Stand-in for the host's map from stored entities to the ids they get in a content pack.
package org.graylog2.contentpacks;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;

public class EntityDescriptorIds {
    private final Map<EntityDescriptor, String> ids;

    private EntityDescriptorIds(Map<EntityDescriptor, String> ids) {
        this.ids = ids;
    }

    /** Gives each descriptor a new content-pack id. */
    public static EntityDescriptorIds of(EntityDescriptor... descriptors) {
        return new EntityDescriptorIds(Arrays.stream(descriptors)
                .collect(Collectors.toMap(d -> d, d -> UUID.randomUUID().toString(), (a, b) -> a)));
    }

    public String getOrThrow(String nativeId, ModelType type) {
        final String id = ids.get(EntityDescriptor.create(ModelId.of(nativeId), type));
        if (id == null) {
            throw new IllegalStateException("Couldn't find entity " + nativeId + " of type " + type);
        }
        return id;
    }
}
