/*
 * Typed OpenTelemetry span attribute keys for archiving work, kept as constants so that callers
 * share one key per attribute name instead of spelling out the strings.
 */
package org.zennoren.plugins.tracing;

import io.opentelemetry.api.common.AttributeKey;

/**
 * Span attribute keys that the plug-ins set on their traced work.
 */
public final class GraylogEnterpriseSemanticAttributes {
    public static final AttributeKey<String> ARCHIVE_INDEX_NAME = AttributeKey.stringKey("archive.index.name");
    /**
     * Declared as a long key, so values set through it are recorded as integer attributes rather
     * than strings.
     */
    public static final AttributeKey<Long> ARCHIVE_INDEX_SIZE = AttributeKey.longKey("archive.index.size");
    public static final AttributeKey<Long> ARCHIVE_INDEX_DOCUMENT_COUNT = AttributeKey.longKey("archive.index.document_count");
    public static final AttributeKey<String> ARCHIVE_ARCHIVE_ID = AttributeKey.stringKey("archive.archive.id");
    public static final AttributeKey<String> ARCHIVE_BACKEND_ID = AttributeKey.stringKey("archive.backend.id");
    public static final AttributeKey<String> ARCHIVE_BACKEND_TITLE = AttributeKey.stringKey("archive.backend.title");

    /**
     * The private constructor keeps this constants-only class from being instantiated elsewhere.
     */
    private GraylogEnterpriseSemanticAttributes() {
    }
}
