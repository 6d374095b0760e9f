// Stand-in for the host's list of content-pack model types (those the plug-ins use).
package org.graylog2.contentpacks.model;

public final class ModelTypes {
    public static final ModelType SEARCH_FILTER_V1 = ModelType.of("search_filter", "1");

    private ModelTypes() {
    }
}
