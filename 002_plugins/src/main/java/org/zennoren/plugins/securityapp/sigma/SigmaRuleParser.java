/*
 * parse and validate share one path: load turns the YAML text into a map, and toRule checks the
 * required fields and compiles the detection with SigmaFieldMapper, both adding messages to one
 * error list. parse throws all collected messages joined by commas and otherwise returns the rule;
 * validate returns the list and can add checks on id, level, status and tags. The query built
 * during the check is thrown away.
 */
package org.zennoren.plugins.securityapp.sigma;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.zennoren.plugins.securityapp.sigma.query.SigmaQueryCreationException;

/**
 * Reads Sigma rules from their YAML source. A rule needs a title, a log source and a detection
 * whose condition compiles to a search query; the id (a UUID), level, status and tags are
 * optional and checked only when asked for.
 */
public class SigmaRuleParser {
    /**
     * Only validate checks a status; parse ignores it.
     */
    private static final Set<String> STATUSES = Set.of("stable", "test", "experimental", "deprecated", "unsupported");

    private final SigmaFieldMapper sigmaFieldMapper;

    @Inject
    public SigmaRuleParser(SigmaFieldMapper sigmaFieldMapper) {
        this.sigmaFieldMapper = sigmaFieldMapper;
    }

    /**
     * Reads the stream to its end (as UTF-8) without closing it.
     */
    public SigmaRule parse(InputStream source) throws SigmaRuleParsingException {
        final String text;
        try {
            text = new String(source.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SigmaRuleParsingException("Failed to read the Sigma rule: " + e.getMessage());
        }
        final List<String> errors = new ArrayList<>();
        final Map<String, Object> yaml = load(text, errors);
        // When load failed, errors already holds the reason, so toRule is skipped.
        final SigmaRule rule = yaml == null ? null : toRule(yaml, errors);
        if (!errors.isEmpty()) {
            throw new SigmaRuleParsingException(String.join(", ", errors));
        }
        return rule;
    }

    /**
     * The errors of the rule source; empty when it is a valid rule.
     */
    public List<String> validate(String source, boolean validateOptionalFields) {
        final List<String> errors = new ArrayList<>();
        final Map<String, Object> yaml = load(source, errors);
        // With no mapping there is nothing more to check, so only the YAML error is returned.
        if (yaml == null) {
            return errors;
        }
        // Only the errors that toRule adds are needed here; the optional checks below run even
        // when a required field failed.
        toRule(yaml, errors);
        if (validateOptionalFields) {
            final Object id = yaml.get(SigmaRule.FIELD_ID);
            if (id != null && !isUuid(id.toString())) {
                errors.add("The id [" + id + "] is no UUID.");
            }
            final Object level = yaml.get(SigmaRule.FIELD_LEVEL);
            if (level != null && level(level) == null) {
                errors.add("Unknown level [" + level + "].");
            }
            final Object status = yaml.get("status");
            if (status != null && !STATUSES.contains(status.toString())) {
                errors.add("Unknown status [" + status + "].");
            }
            final Object tags = yaml.get(SigmaRule.FIELD_TAGS);
            // toRule turns any tag into text, so parse accepts [attack.t1059, 5], but this check
            // rejects it because 5 is loaded as an integer.
            if (tags != null && !(tags instanceof List<?> list && list.stream().allMatch(String.class::isInstance))) {
                errors.add("The tags must be a list of strings.");
            }
        }
        return errors;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> load(String source, List<String> errors) {
        final Object yaml;
        try {
            // SafeConstructor builds only plain maps, lists and scalars; empty text loads as null
            // and fails the mapping check below.
            yaml = new Yaml(new SafeConstructor(new LoaderOptions())).load(source);
        } catch (YAMLException e) {
            errors.add("Invalid YAML: " + e.getMessage());
            return null;
        }
        if (!(yaml instanceof Map)) {
            errors.add("A Sigma rule must be a YAML mapping.");
            return null;
        }
        return (Map<String, Object>) yaml;
    }

    /**
     * The rule, after adding the errors of its required fields; null when there are any.
     */
    @SuppressWarnings("unchecked")
    private SigmaRule toRule(Map<String, Object> yaml, List<String> errors) {
        // Counted first, so only errors added here make the result null, even when the list
        // already held some.
        final int known = errors.size();
        final Object title = yaml.get(SigmaRule.FIELD_TITLE);
        // A title that is not text, e.g. a number, fails like a blank one.
        if (!(title instanceof String text) || text.isBlank()) {
            errors.add("The rule needs a title.");
        }
        if (!(yaml.get("logsource") instanceof Map)) {
            errors.add("The rule needs a logsource mapping.");
        }
        if (!(yaml.get(SigmaRule.FIELD_DETECTION) instanceof Map)) {
            errors.add("The rule needs a detection mapping.");
        }
        if (errors.size() > known) {
            return null;
        }
        // A tags value that is not a list is dropped, and list items are turned into text.
        final Object tags = yaml.get(SigmaRule.FIELD_TAGS);
        // A numeric id or description is stored as its text, e.g. 42 as '42'.
        final SigmaRule rule = SigmaRule.builder()
                .id(yaml.get(SigmaRule.FIELD_ID) == null ? null : yaml.get(SigmaRule.FIELD_ID).toString())
                .title((String) title)
                .description(yaml.get(SigmaRule.FIELD_DESCRIPTION) == null ? null : yaml.get(SigmaRule.FIELD_DESCRIPTION).toString())
                .level(level(yaml.get(SigmaRule.FIELD_LEVEL)))
                .tags(tags instanceof List<?> list ? list.stream().map(String::valueOf).toList() : null)
                .detection((Map<String, Object>) yaml.get(SigmaRule.FIELD_DETECTION))
                .build();
        try {
            // Compiled only to surface errors in the detection; the query string is dropped.
            sigmaFieldMapper.getQueryStringWithMappedFields(rule);
        } catch (SigmaQueryCreationException e) {
            errors.add(e.getMessage());
            return null;
        }
        return rule;
    }

    /**
     * An unknown level gives null, so parse keeps the rule without a level while validate reports
     * the level.
     */
    private static SigmaRule.Level level(Object level) {
        if (level == null) {
            return null;
        }
        try {
            return SigmaRule.Level.valueOf(level.toString().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The round trip rejects forms that UUID.fromString still accepts: '1-2-3-4-5' parses but
     * prints as 00000001-0002-0003-0004-000000000005, so it fails.
     */
    private static boolean isUuid(String id) {
        try {
            return UUID.fromString(id).toString().equalsIgnoreCase(id);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
