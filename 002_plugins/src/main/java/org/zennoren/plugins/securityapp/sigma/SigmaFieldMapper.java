/*
 * A call rejects a missing condition or one with an aggregation pipe, drops the condition and
 * timeframe keys to get the selections, and splits the condition into tokens. A ConditionCompiler
 * parses the tokens top-down with one cursor that each of its methods moves forward, and any token
 * left over is an error. Each selection the condition names is expanded through definition, field
 * and value, and join wraps groups in parentheses so the query keeps the condition's precedence.
 */
package org.zennoren.plugins.securityapp.sigma;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zennoren.plugins.securityapp.sigma.query.SigmaQueryCreationException;

/**
 * Compiles a rule's detection to the search query string of its event definition: each selection
 * becomes a group of field terms (the fields of a map all match, the maps of a list any, the values
 * of a field any, or all with the "all" modifier), and the condition joins the groups with AND, OR
 * and NOT. Fields are searched as named.
 */
public class SigmaFieldMapper {
    /**
     * These keys are removed before lookup, so a condition can't name them as selections and
     * 'them' doesn't include them.
     */
    private static final Set<String> DETECTION_KEYWORDS = Set.of("condition", "timeframe");
    /**
     * Any other modifier, e.g. 'base64', makes field throw.
     */
    private static final Set<String> MODIFIERS = Set.of("contains", "startswith", "endswith", "all", "re");
    /**
     * Escaped with a backslash in wildcard terms; a phrase term quotes the text instead.
     */
    private static final String QUERY_SPECIAL_CHARACTERS = "+-&|!(){}[]^\"~:/\\";
    /**
     * A token is a single parenthesis or a run of other non-space characters, so 'not(a or b)'
     * gives not, (, a, or, b, ).
     */
    private static final Pattern TOKEN = Pattern.compile("\\(|\\)|[^\\s()]+");

    public String getQueryStringWithMappedFields(SigmaRule rule) throws SigmaQueryCreationException {
        final Object condition = rule.detection().get("condition");
        if (condition == null) {
            throw new SigmaQueryCreationException("The detection has no condition.");
        }
        // A list of conditions means any of them: ['a', 'b and c'] becomes '(a) or (b and c)'.
        final String conditionText = condition instanceof List<?> conditions
                ? String.join(" or ", conditions.stream().map(c -> "(" + c + ")").toList())
                : condition.toString();
        if (conditionText.contains("|")) {
            throw new SigmaQueryCreationException("Aggregations in the condition are not supported: " + conditionText);
        }
        // A copy, so dropping the keywords leaves the rule's map intact; it keeps the detection's
        // order, which sets the order of terms for 'of' quantifiers.
        final Map<String, Object> selections = new LinkedHashMap<>(rule.detection());
        selections.keySet().removeAll(DETECTION_KEYWORDS);

        final List<String> tokens = new ArrayList<>();
        final Matcher matcher = TOKEN.matcher(conditionText);
        while (matcher.find()) {
            tokens.add(matcher.group());
        }
        final ConditionCompiler compiler = new ConditionCompiler(tokens, selections);
        final String query = compiler.or();
        // or() stops at the first token it can't use, so for 'a b' with a known selection a it
        // returns after a, and b is reported here.
        if (compiler.position < tokens.size()) {
            throw new SigmaQueryCreationException("Unexpected [" + tokens.get(compiler.position) + "] in condition: " + conditionText);
        }
        return query;
    }

    /**
     * Recursive descent with the lowest precedence for or, then and, then not, parentheses,
     * quantifiers and selection names; position is the index of the next unread token.
     */
    private static final class ConditionCompiler {
        private final List<String> tokens;
        private final Map<String, Object> selections;
        private int position;

        ConditionCompiler(List<String> tokens, Map<String, Object> selections) {
            this.tokens = tokens;
            this.selections = selections;
        }

        /**
         * 'a or b and c' gives '(A OR (B AND C))', where A, B and C are the expanded selections.
         */
        String or() throws SigmaQueryCreationException {
            final List<String> parts = new ArrayList<>(List.of(and()));
            while (accept("or")) {
                parts.add(and());
            }
            return join(parts, " OR ");
        }

        String and() throws SigmaQueryCreationException {
            final List<String> parts = new ArrayList<>(List.of(factor()));
            while (accept("and")) {
                parts.add(factor());
            }
            return join(parts, " AND ");
        }

        String factor() throws SigmaQueryCreationException {
            final String token = next();
            if (token.equalsIgnoreCase("not")) {
                return "NOT " + factor();
            }
            if (token.equals("(")) {
                final String inner = or();
                if (!accept(")")) {
                    throw new SigmaQueryCreationException("Missing ) in condition.");
                }
                return inner;
            }
            // A token followed by 'of' is a quantifier, as in '1 of sel*' or 'all of them'.
            if (position < tokens.size() && tokens.get(position).equalsIgnoreCase("of")) {
                position++;
                final String pattern = next();
                final List<String> matched = new ArrayList<>();
                for (String name : selections.keySet()) {
                    // 'sel*' is quoted to \Qsel*\E and becomes \Qsel\E.*\Q\E, matching each name
                    // that starts with 'sel'; names match case-sensitively, while 'them' matches
                    // all of them.
                    if (pattern.equalsIgnoreCase("them") || name.matches(Pattern.quote(pattern).replace("*", "\\E.*\\Q"))) {
                        matched.add(selection(name));
                    }
                }
                if (matched.isEmpty()) {
                    throw new SigmaQueryCreationException("No selection matches [" + pattern + "] in condition.");
                }
                // '1' and 'any' join with OR and 'all' with AND; any other count, e.g. '2', is
                // rejected, but only after some selection has matched.
                if (token.equals("1") || token.equalsIgnoreCase("any")) {
                    return join(matched, " OR ");
                }
                if (token.equalsIgnoreCase("all")) {
                    return join(matched, " AND ");
                }
                throw new SigmaQueryCreationException("Unsupported quantifier [" + token + "] in condition.");
            }
            return selection(token);
        }

        private String selection(String name) throws SigmaQueryCreationException {
            if (!selections.containsKey(name)) {
                throw new SigmaQueryCreationException("The condition names the unknown selection [" + name + "].");
            }
            return definition(selections.get(name));
        }

        /**
         * A map joins its fields with AND; a list joins its items with OR, recursing into maps; a
         * bare value becomes a term with no field. E.g. [{a: 1}, {b: 2}] gives '(a:1 OR b:2)'.
         */
        private String definition(Object definition) throws SigmaQueryCreationException {
            if (definition instanceof Map<?, ?> fields) {
                final List<String> parts = new ArrayList<>();
                for (Map.Entry<?, ?> field : fields.entrySet()) {
                    parts.add(field(String.valueOf(field.getKey()), field.getValue()));
                }
                return join(parts, " AND ");
            }
            final List<?> items = definition instanceof List<?> list ? list : List.of(definition);
            final List<String> parts = new ArrayList<>();
            for (Object item : items) {
                parts.add(item instanceof Map<?, ?> ? definition(item) : value(item, false, false));
            }
            return join(parts, " OR ");
        }

        private String field(String key, Object value) throws SigmaQueryCreationException {
            // 'CommandLine|contains|all' gives the field CommandLine and the modifiers contains
            // and all.
            final String[] parts = key.split("\\|");
            final String field = parts[0];
            final List<String> modifiers = Arrays.asList(parts).subList(1, parts.length);
            for (String modifier : modifiers) {
                if (!MODIFIERS.contains(modifier)) {
                    throw new SigmaQueryCreationException("Unsupported modifier [" + modifier + "] of field [" + parts[0] + "].");
                }
            }
            // A single value, even null, becomes a one-item list, and null then matches events
            // without the field; an empty list is an error.
            final List<?> values = value instanceof List<?> list ? list : Arrays.asList(value);
            if (values.isEmpty()) {
                throw new SigmaQueryCreationException("The field [" + parts[0] + "] has no values.");
            }
            final List<String> terms = new ArrayList<>();
            for (Object v : values) {
                if (v == null) {
                    terms.add("NOT _exists_:" + field);
                } else if (modifiers.contains("re")) {
                    // With re, the value is used as the regex between slashes with its slashes
                    // escaped, and the other modifiers don't apply to it.
                    terms.add(field + ":/" + v.toString().replace("/", "\\/") + "/");
                } else {
                    // contains adds wildcards on both sides, endswith a leading one and startswith
                    // a trailing one: 'whoami' with contains gives CommandLine:*whoami*.
                    terms.add(field + ":" + value(v, modifiers.contains("contains") || modifiers.contains("endswith"),
                            modifiers.contains("contains") || modifiers.contains("startswith")));
                }
            }
            return join(terms, modifiers.contains("all") ? " AND " : " OR ");
        }

        /**
         * A value as a query term: numbers and booleans as they are, plain text as a phrase, and
         * text with Sigma's wildcards (* and ?, unless escaped with \) as a wildcard term.
         */
        private static String value(Object value, boolean leadingWildcard, boolean trailingWildcard) {
            if (value instanceof Number || value instanceof Boolean) {
                return value.toString();
            }
            final String text = value.toString();
            final StringBuilder term = new StringBuilder(leadingWildcard ? "*" : "");
            // Any wildcard, whether added by a modifier or found in the text, turns the result
            // from a phrase into a term.
            boolean wildcard = leadingWildcard || trailingWildcard;
            for (int i = 0; i < text.length(); i++) {
                final char c = text.charAt(i);
                // A backslash before *, ? or \ stays an escape and adds no wildcard; a backslash
                // before anything else, or at the end, is escaped as a special character.
                if (c == '\\' && i + 1 < text.length() && "*?\\".indexOf(text.charAt(i + 1)) >= 0) {
                    term.append('\\').append(text.charAt(++i));
                } else if (c == '*' || c == '?') {
                    term.append(c);
                    wildcard = true;
                } else if (QUERY_SPECIAL_CHARACTERS.indexOf(c) >= 0 || Character.isWhitespace(c)) {
                    term.append('\\').append(c);
                } else {
                    term.append(c);
                }
            }
            // E.g. 'a b*' gives a\ b*, while 'cmd.exe' has no wildcard and gives the phrase
            // "cmd.exe".
            if (wildcard) {
                return term.append(trailingWildcard ? "*" : "").toString();
            }
            // The phrase is built from the raw text, so only backslashes and double quotes need
            // escaping.
            return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }

        /**
         * Matches case-insensitively and moves the cursor only on a match.
         */
        private boolean accept(String keyword) {
            if (position < tokens.size() && tokens.get(position).equalsIgnoreCase(keyword)) {
                position++;
                return true;
            }
            return false;
        }

        /**
         * Reached on an empty condition, or on one like 'a and' that ends after an operator.
         */
        private String next() throws SigmaQueryCreationException {
            if (position >= tokens.size()) {
                throw new SigmaQueryCreationException("The condition ends too early.");
            }
            return tokens.get(position++);
        }

        /**
         * A single part stays bare; more parts are wrapped, so a group nested in another keeps its
         * own operator.
         */
        private static String join(List<String> parts, String operator) {
            return parts.size() == 1 ? parts.get(0) : "(" + String.join(operator, parts) + ")";
        }
    }
}
