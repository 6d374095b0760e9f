// Stand-in for the search cluster's query-string matching of event documents: field:value, field:"value",
// field:(a OR b), bare words, AND (also implied), OR, NOT and parentheses.
package org.zennoren.events.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class EventsQuery {
    private final List<String> tokens;
    private int position;

    private EventsQuery(List<String> tokens) {
        this.tokens = tokens;
    }

    /** A blank query matches every document. */
    static Predicate<Map<String, Object>> parse(String query) {
        final EventsQuery parser = new EventsQuery(tokenize(query == null ? "" : query));
        if (parser.tokens.isEmpty()) {
            return document -> true;
        }
        final Predicate<Map<String, Object>> predicate = parser.or();
        if (parser.position != parser.tokens.size()) {
            throw new IllegalArgumentException("Unexpected <" + parser.tokens.get(parser.position) + "> in query: " + query);
        }
        return predicate;
    }

    private Predicate<Map<String, Object>> or() {
        Predicate<Map<String, Object>> predicate = and();
        while (peek("OR")) {
            position++;
            predicate = predicate.or(and());
        }
        return predicate;
    }

    private Predicate<Map<String, Object>> and() {
        Predicate<Map<String, Object>> predicate = unary();
        while (position < tokens.size() && !peek("OR") && !peek(")")) {
            if (peek("AND")) {
                position++;
            }
            predicate = predicate.and(unary());
        }
        return predicate;
    }

    private Predicate<Map<String, Object>> unary() {
        if (peek("NOT")) {
            position++;
            return unary().negate();
        }
        if (peek("(")) {
            position++;
            final Predicate<Map<String, Object>> predicate = or();
            expect(")");
            return predicate;
        }
        final String token = next();
        final int colon = token.startsWith("\"") ? -1 : token.indexOf(':');
        if (colon < 0) {
            final String word = unquote(token);
            return document -> contains(document, word);
        }
        final String field = token.substring(0, colon);
        final List<String> values = new ArrayList<>();
        if (colon < token.length() - 1) {
            values.add(unquote(token.substring(colon + 1)));
        } else if (peek("(")) {
            position++;
            values.add(unquote(next()));
            while (peek("OR")) {
                position++;
                values.add(unquote(next()));
            }
            expect(")");
        } else {
            values.add(unquote(next()));
        }
        return document -> values.stream().anyMatch(value -> matches(lookup(document, field), value));
    }

    private static boolean matches(Object actual, String value) {
        if (actual == null) {
            return false;
        }
        if (actual instanceof Collection<?> collection) {
            return collection.stream().anyMatch(element -> matches(element, value));
        }
        // The comparison is on the exact, case-sensitive string form of the value, and only a lone
        // * acts as a wildcard. The search cluster's query_string also takes wildcards inside a
        // term, such as ab*, and matches analyzed text fields by term rather than by the whole
        // value.
        return "*".equals(value) || String.valueOf(actual).equals(value);
    }

    private static boolean contains(Map<String, Object> document, String word) {
        // A bare word counts as found when it is a substring of the string form of any top-level
        // value. So it also matches inside nested maps and lists, and inside longer words, where
        // the search cluster matches only whole terms.
        return "*".equals(word) || document.values().stream().anyMatch(value -> String.valueOf(value).contains(word));
    }

    static Object lookup(Map<String, Object> document, String path) {
        Object value = document;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> map)) {
                return null;
            }
            value = map.get(part);
        }
        return value;
    }

    private boolean peek(String token) {
        return position < tokens.size() && tokens.get(position).equals(token);
    }

    private String next() {
        if (position >= tokens.size()) {
            throw new IllegalArgumentException("Query ends too early");
        }
        return tokens.get(position++);
    }

    private void expect(String token) {
        if (!token.equals(next())) {
            throw new IllegalArgumentException("Missing <" + token + "> in query");
        }
    }

    private static String unquote(String token) {
        if (token.length() >= 2 && token.startsWith("\"") && token.endsWith("\"")) {
            return token.substring(1, token.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return token;
    }

    /** Words, quoted strings (kept with their quotes) and parentheses; "field: value" is read as "field:value". */
    private static List<String> tokenize(String query) {
        final List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < query.length()) {
            final char c = query.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')') {
                tokens.add(String.valueOf(c));
                i++;
            } else {
                final StringBuilder token = new StringBuilder();
                i = readWord(query, i, token);
                if (token.charAt(token.length() - 1) == ':') {
                    int j = i;
                    while (j < query.length() && Character.isWhitespace(query.charAt(j))) {
                        j++;
                    }
                    if (j < query.length() && query.charAt(j) != '(' && query.charAt(j) != ')') {
                        i = readWord(query, j, token);
                    }
                }
                tokens.add(token.toString());
            }
        }
        return tokens;
    }

    private static int readWord(String query, int start, StringBuilder token) {
        int i = start;
        while (i < query.length() && !Character.isWhitespace(query.charAt(i)) && query.charAt(i) != '(' && query.charAt(i) != ')') {
            if (query.charAt(i) == '"') {
                token.append(query.charAt(i++));
                while (i < query.length() && query.charAt(i) != '"') {
                    if (query.charAt(i) == '\\' && i + 1 < query.length()) {
                        token.append(query.charAt(i++));
                    }
                    token.append(query.charAt(i++));
                }
                token.append('"');
                i++;
            } else {
                token.append(query.charAt(i++));
            }
        }
        return i;
    }
}
