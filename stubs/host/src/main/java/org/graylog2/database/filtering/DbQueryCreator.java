// Stand-in for the host's builder of MongoDB filters from a list query: free text matches the default field.
package org.graylog2.database.filtering;

import com.mongodb.client.model.Filters;

import java.util.List;
import java.util.regex.Pattern;

import org.bson.conversions.Bson;
import org.graylog2.rest.resources.entities.EntityAttribute;

public class DbQueryCreator {
    private final String defaultField;
    private final List<EntityAttribute> attributes;

    public DbQueryCreator(String defaultField, List<EntityAttribute> attributes) {
        this.defaultField = defaultField;
        this.attributes = attributes;
    }

    /** "field:value" filters on searchable attributes, and the query's text as a case-insensitive substring of the default field. */
    public Bson createDbQuery(List<String> filters, String query) {
        final List<Bson> parts = new java.util.ArrayList<>();
        for (String filter : filters) {
            final String[] pair = filter.split(":", 2);
            if (pair.length == 2 && attributes.stream().anyMatch(a -> a.id().equals(pair[0]) && a.searchable())) {
                parts.add(Filters.eq(pair[0], pair[1]));
            }
        }
        if (query != null && !query.isBlank()) {
            parts.add(Filters.regex(defaultField, Pattern.compile(Pattern.quote(query.trim()), Pattern.CASE_INSENSITIVE)));
        }
        return parts.isEmpty() ? Filters.empty() : Filters.and(parts);
    }
}
