package com.dravator.jdbc;

import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.Optional;

/**
 * A statement run on a connection, with what the server said about it.
 */
public class XGStatement {
    public final XGConnection conn;
    /** Warnings and errors the server returned, first first. */
    public final ArrayList<SQLWarning> warnings = new ArrayList<>();
    public final ArrayList<SQLException> errors = new ArrayList<>();
    private final String sql;
    private final Optional<String> queryId;

    /**
     * @param queryId the id the server gave the query; empty before it ran
     */
    public XGStatement(final XGConnection conn, final String sql, final Optional<String> queryId) {
        this.conn = conn;
        this.sql = sql;
        this.queryId = queryId;
    }

    public String getSql() {
        return sql;
    }

    public Optional<String> getQueryId() {
        return queryId;
    }
}
