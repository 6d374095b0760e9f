package com.dravator.jdbc;

import com.dravator.util.Row;
import com.dravator.util.RowImpl;

/**
 * The last row of a result: it holds no data and tells the cursor that no rows follow.
 */
public final class DataEndMarker {
    public static final DataEndMarker INSTANCE = new DataEndMarker();

    private DataEndMarker() {
    }

    /**
     * A row holding the marker.
     */
    public static Row row() {
        return new RowImpl(INSTANCE);
    }
}
