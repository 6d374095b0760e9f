package com.dravator.cli.extract;

import com.dravator.util.Row;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a result set to delimited files: one line per row, fields joined by the field delimiter.
 */
public abstract class ResultSetExtractor {
    protected final ExtractConfiguration extractConfig;
    private String header;

    protected ResultSetExtractor(final ExtractConfiguration extractConfig) {
        this.extractConfig = extractConfig;
    }

    public abstract void extract(ResultSet resultSet, ResultSetMetaData resultSetMetaData)
            throws IllegalStateException, IOException, SQLException;

    /**
     * Takes the header line (the column labels) from the metadata.
     */
    protected void parseHeader(final ResultSetMetaData metaData) throws SQLException {
        final List<String> labels = new ArrayList<>();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            labels.add(metaData.getColumnLabel(i));
        }
        header = String.join(extractConfig.getFieldDelimiter(), labels);
    }

    /**
     * Opens file fileIndex, starting with the header line where the header mode asks for it.
     */
    protected RecordExtractorFactory.WriterHandle startNewWriter(final int fileIndex) throws IOException {
        final RecordExtractorFactory.WriterHandle handle = RecordExtractorFactory.open(extractConfig, fileIndex);
        if (extractConfig.getHeaderMode() == ExtractConfiguration.HeaderMode.FIRST_FILE && fileIndex == 0) {
            handle.getUnformattedSink().append(header).append(extractConfig.getRecordDelimiter());
        }
        return handle;
    }

    /**
     * The row's fields joined by the field delimiter; SQL NULL is an empty field.
     */
    protected String unpack(final Row row) {
        final StringBuilder line = new StringBuilder();
        final List<Object> values = row.left().orElseThrow(IllegalStateException::new);
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                line.append(extractConfig.getFieldDelimiter());
            }
            if (values.get(i) != null) {
                line.append(values.get(i));
            }
        }
        return line.toString();
    }
}
