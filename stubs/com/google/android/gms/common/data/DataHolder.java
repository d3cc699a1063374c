/*
 * Stand-in for play-services-base's DataHolder: rows of named columns behind a data buffer. Once
 * closed (its buffer released) it can no longer be read.
 */
package com.google.android.gms.common.data;

import java.util.Arrays;
import java.util.List;

public final class DataHolder {
    private final List<String> columns;
    private final List<Object[]> rows;
    private boolean closed;

    public DataHolder(String[] columns, List<Object[]> rows) {
        this.columns = Arrays.asList(columns);
        this.rows = rows;
    }

    public int getCount() {
        return closed ? 0 : rows.size();
    }

    public String getString(String column, int row) {
        return (String) get(column, row);
    }

    public long getLong(String column, int row) {
        return (Long) get(column, row);
    }

    private Object get(String column, int row) {
        if (closed)
            throw new IllegalArgumentException("Buffer is no longer valid");
        return rows.get(row)[columns.indexOf(column)];
    }

    public void close() {
        closed = true;
    }
}
