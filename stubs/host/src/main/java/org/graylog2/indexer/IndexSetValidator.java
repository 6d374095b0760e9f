// Stand-in for the host's check of a new index set configuration: a valid index prefix that no other set uses.
package org.graylog2.indexer;

import jakarta.inject.Inject;

import java.util.Objects;
import java.util.Optional;

import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indexset.IndexSetService;

public class IndexSetValidator {
    private final IndexSetService indexSetService;

    @Inject
    public IndexSetValidator(IndexSetService indexSetService) {
        this.indexSetService = indexSetService;
    }

    public Optional<Violation> validate(IndexSetConfig config) {
        if (config.indexPrefix() == null || !config.indexPrefix().matches("[a-z0-9][a-z0-9_+-]*")) {
            return Optional.of(new Violation("Index prefix must start with a letter or number, and can only contain lowercase letters, numbers, '_', '-' and '+'"));
        }
        // Only an identical prefix on another set counts as a clash here, whereas Graylog's
        // validator also rejects a prefix that starts with, or is the start of, another set's
        // prefix.
        if (indexSetService.findAll().stream().anyMatch(other -> other.indexPrefix().equals(config.indexPrefix()) && !Objects.equals(other.id(), config.id()))) {
            return Optional.of(new Violation("Index prefix \"" + config.indexPrefix() + "\" is used by another index set"));
        }
        return Optional.empty();
    }

    public record Violation(String message) {
    }
}
