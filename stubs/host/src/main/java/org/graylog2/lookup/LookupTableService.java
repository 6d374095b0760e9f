// Stand-in for the host's service of live lookup tables, built from the stored tables and their CSV file data adapters.
package org.graylog2.lookup;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.graylog2.lookup.adapters.CSVFileDataAdapter;
import org.graylog2.lookup.db.DBDataAdapterService;
import org.graylog2.lookup.db.DBLookupTableService;
import org.graylog2.lookup.dto.DataAdapterDto;
import org.graylog2.lookup.dto.LookupTableDto;

@Singleton
public class LookupTableService {
    private final DBLookupTableService dbTableService;
    private final DBDataAdapterService dbDataAdapterService;

    @Inject
    public LookupTableService(DBLookupTableService dbTableService, DBDataAdapterService dbDataAdapterService) {
        this.dbTableService = dbTableService;
        this.dbDataAdapterService = dbDataAdapterService;
    }

    /**
     * The table of this name with the values of its CSV file (a header row naming the columns), or
     * null when there is no such table or its data adapter is no CSV file adapter.
     */
    public LookupTable getTable(String name) {
        final LookupTableDto table = dbTableService.get(name).filter(t -> name.equals(t.name())).orElse(null);
        if (table == null) {
            return null;
        }
        final DataAdapterDto adapter = dbDataAdapterService.get(table.dataAdapterId()).orElse(null);
        if (adapter == null || !(adapter.config() instanceof CSVFileDataAdapter.Config config)) {
            return null;
        }
        // Unlike the host, which serves a table that is kept loaded and cached, this stub reads
        // the whole CSV file again on every call.
        return new LookupTable(name, readCsv(config));
    }

    private static Map<String, String> readCsv(CSVFileDataAdapter.Config config) {
        final List<String> lines;
        try {
            lines = Files.readAllLines(Path.of(config.path()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        final Map<String, String> values = new HashMap<>();
        if (lines.isEmpty()) {
            return values;
        }
        final String separator = Pattern.quote(config.separator());
        final List<String> header = Arrays.stream(lines.get(0).split(separator)).map(LookupTableService::unquote).toList();
        final int key = header.indexOf(config.keyColumn());
        final int value = header.indexOf(config.valueColumn());
        for (String line : lines.subList(1, lines.size())) {
            // Splits on the separator alone, so a quoted cell that holds the separator is cut
            // apart, where the host's CSV adapter honours its quote character.
            final String[] cells = line.split(separator, -1);
            if (cells.length > Math.max(key, value)) {
                values.put(unquote(cells[key]), unquote(cells[value]));
            }
        }
        return values;
    }

    private static String unquote(String cell) {
        final String trimmed = cell.trim();
        return trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")
                ? trimmed.substring(1, trimmed.length() - 1) : trimmed;
    }
}
