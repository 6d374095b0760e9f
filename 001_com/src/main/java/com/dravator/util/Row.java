package com.dravator.util;

import com.ibm.asyncutil.util.Either;
import com.dravator.jdbc.DataEndMarker;

import java.util.List;

/**
 * A row is either a list of column values or a {@link DataEndMarker}.
 */
public interface Row extends Either<List<Object>, DataEndMarker>
{
	/**
	 * A row holding a DataEndMarker is the right side of the Either.
	 */
	default boolean isDataEndMarker()
	{
		return this.isRight();
	}

	static Row create(List<Object> columnValues)
	{
		return new RowImpl(columnValues);
	}

	static Boolean containsDEM(List<Row> rows)
	{
		if (rows.isEmpty())
		{
			return false;
		}
		else
		{
			return rows.get(rows.size() - 1).isDataEndMarker();
		}
	}
}
