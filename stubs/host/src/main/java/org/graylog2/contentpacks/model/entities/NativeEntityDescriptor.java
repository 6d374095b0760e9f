// Stand-in for the host's reference to an entity stored in the database and the content-pack entity it came from.
package org.graylog2.contentpacks.model.entities;

import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;

public record NativeEntityDescriptor(ModelId contentPackEntityId, ModelId id, ModelType type, String title) {
    public static NativeEntityDescriptor create(ModelId contentPackEntityId, String nativeId, ModelType type, String title) {
        return new NativeEntityDescriptor(contentPackEntityId, ModelId.of(nativeId), type, title);
    }
}
