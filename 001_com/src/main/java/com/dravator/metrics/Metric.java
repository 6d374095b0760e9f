/*
 * Describes a metric as a supplier of a value that also carries a path, a data type and units,
 * with each subclass choosing its counter type. A MetricPath joins a base path and a list of
 * NamedTags into one full-path string. That string alone decides equality and hashing. NamedTag
 * pairs a tag kind with a string id and renders itself as lowercase-kind:id, which is the form
 * create() joins into the bracketed suffix.
 */
package com.dravator.metrics;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public abstract class Metric<T> implements Supplier<T> {
    public static enum DataType {
        LONG,
    }

    public static enum CounterType {
        INCREMENTAL_VALUE, INSTANTANEOUS_VALUE,
    }

    public static enum Units {
        UNITLESS, NANOSECONDS, MILLISECONDS, SECONDS, BYTES,
    }

    /** Available tags that can be added to a metric when registered */
    public static enum Tag {
        ID, QUERY_ID, CLIENT_SESSION_ID,
    }

    public static class NamedTag {
        private final Tag m_tag;
        private final String m_id;

        public static NamedTag of(final Tag type, final String id) {
            return new NamedTag(type, id);
        }

        /**
         * The int is turned into its decimal string, so of(Tag.ID, 7) equals of(Tag.ID, "7") and
         * hashes the same.
         */
        public static NamedTag of(final Tag type, final int id) {
            return new NamedTag(type, Integer.toString(id));
        }

        private NamedTag(final Tag tag, final String id) {
            // Both parts are rejected when null, so hashCode, equals and toString can dereference
            // them without checks.
            Objects.requireNonNull(tag);
            Objects.requireNonNull(id);
            m_tag = tag;
            m_id = id;
        }

        public Tag tag() {
            return m_tag;
        }

        public String id() {
            return m_id;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + m_tag.hashCode();
            result = prime * result + m_id.hashCode();
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            NamedTag other = (NamedTag)obj;
            return Objects.equals(m_tag, other.m_tag) && Objects.equals(m_id, other.m_id);
        }

        @Override
        public String toString() {
            // For example, of(Tag.QUERY_ID, "q1") prints as "query_id:q1".
            return String.format("%s:%s", m_tag.name().toLowerCase(), id());
        }
    }

    /** A Metric Path consists of a base path and a list of tags */
    public static class MetricPath {
        private final String m_basePath;
        private final List<NamedTag> m_tags;
        private final String m_fullPath;

        /**
         * Creates a new metric path which will sort the tags and create a full path.
         * The full path is created as a combination of the base path plus a comma separate list of tags enclosed in brackets,
         * where each tag is of the form tag:id.
         */
        public static MetricPath create(final String basePath, final List<NamedTag> tags) {
            Objects.requireNonNull(basePath);
            Objects.requireNonNull(tags);
            // With no tags the full path is the bare base path with no brackets; for example,
            // "dummy" stays "dummy".
            if(tags.isEmpty()) {
                return new MetricPath(basePath, tags, basePath);
            }
            // Tags are ordered by the declaration order of Tag (ID, QUERY_ID, CLIENT_SESSION_ID),
            // so callers listing the same tags in any order get the same full path. Stream sorting
            // is stable here, so two tags of the same kind keep their list order. The tags() list
            // itself keeps the caller's order.
            final String tagListSuffix = tags.stream().sorted((first, second) -> first.tag().compareTo(second.tag())).map(NamedTag::toString).collect(Collectors.joining(","));
            // For example, base "query.rowsRecv" with tags [CLIENT_SESSION_ID "s", QUERY_ID "q"]
            // yields "query.rowsRecv[query_id:q,client_session_id:s]".
            final String fullPath = String.format("%s[%s]", basePath, tagListSuffix);
            return new MetricPath(basePath, tags, fullPath);
        }

        /**
         * Creates a new metric path whose full path is given explicitly instead of being computed in the format specified by {@link MetricPath#create(String, List)}.
         */
        public static MetricPath createWithFullPath(final String basePath, final List<NamedTag> tags, final String fullPathOverride) {
            Objects.requireNonNull(basePath);
            Objects.requireNonNull(tags);
            Objects.requireNonNull(fullPathOverride);
            // The override is not checked against the base path or tags. Since equality uses only
            // this string, such a path equals any computed path with the same text.
            return new MetricPath(basePath, tags, fullPathOverride);
        }

        private MetricPath(final String basePath, final List<NamedTag> tags, final String fullPath) {
            m_basePath = basePath;
            // The caller's list is kept by reference, so later changes to it show up in tags() but
            // never in the already built full path.
            m_tags = tags;
            m_fullPath = fullPath;
        }

        public String basePath() {
            return m_basePath;
        }

        public List<NamedTag> tags() {
            return m_tags;
        }

        public String fullPath() {
            return m_fullPath;
        }

        @Override
        public int hashCode() {
            // Base path and tags take no part in hashing or equality; only the full path does.
            return m_fullPath.hashCode();
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            MetricPath other = (MetricPath)obj;
            return Objects.equals(m_fullPath, other.m_fullPath);
        }

        @Override
        public String toString() {
            return m_fullPath;
        }
    }

    private final MetricPath m_path;
    private final DataType m_dataType;
    private final Units m_units;

    /**
     * Package-private, so only classes in this package can subclass Metric. No argument is
     * null-checked here.
     */
    Metric(final MetricPath path, final DataType dataType, final Units units) {
        m_path = path;
        m_dataType = dataType;
        m_units = units;
    }

    public final MetricPath path() {
        return m_path;
    }

    public final DataType dataType() {
        return m_dataType;
    }

    public final Units units() {
        return m_units;
    }

    public abstract CounterType counterType();
}
