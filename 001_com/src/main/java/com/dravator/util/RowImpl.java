/*
 * Holds either a column-value list or a data end marker, set by the constructor that was used.
 * fold picks its branch from which of the two fields is filled.
 */
package com.dravator.util;

import com.dravator.jdbc.DataEndMarker;

import java.util.List;
import java.util.function.Function;

/**
 * A row of column values, or the data end marker.
 */
public final class RowImpl implements Row
{
	private final List<Object> columnValues;
	private final DataEndMarker dem;

	public RowImpl(final List<Object> columnValues)
	{
		this.columnValues = columnValues;
		this.dem = null;
	}

	public RowImpl(final DataEndMarker dem)
	{
		this.columnValues = null;
		this.dem = dem;
	}

	@Override
	public <V> V fold(final Function<? super List<Object>, ? extends V> leftFn,
	        final Function<? super DataEndMarker, ? extends V> rightFn)
	{
		// Only the marker field decides the branch. A row built from a null list still takes the
		// left branch and receives null.
		return this.dem == null ? leftFn.apply(this.columnValues) : rightFn.apply(this.dem);
	}

	@Override
	public String toString()
	{
		return this.dem == null ? String.valueOf(this.columnValues) : "DEM";
	}
}
