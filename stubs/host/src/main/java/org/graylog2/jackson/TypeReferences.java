// Stand-in for the host's shared Jackson type references.
package org.graylog2.jackson;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

public final class TypeReferences {
    public static final TypeReference<Map<String, String>> MAP_STRING_STRING = new TypeReference<>() {};

    private TypeReferences() {
    }
}
