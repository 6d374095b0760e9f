/*
 * Holds a list of rows with a fetch summary; concat merges several batches into one, summing row
 * counts and combining end-marker flags.
 */
package com.dravator.util;

import com.dravator.jdbc.FetchSummary;

import java.util.ArrayList;
import java.util.List;

public class RowBatch
{
	private final List<Row> rows;
	private final FetchSummary summary;

	public RowBatch(final int numRows)
	{
		this.summary = new FetchSummary();
		this.rows = new ArrayList<>(numRows);
	}

	public RowBatch(final List<Row> seed)
	{
		this.summary = new FetchSummary();
		// The seed list is stored as given, so changes through either reference are shared.
		this.rows = seed;
	}

	public List<Row> getRows()
	{
		return this.rows;
	}

	public FetchSummary getSummary()
	{
		return this.summary;
	}

	public static RowBatch concat(final List<RowBatch> list)
	{
		int numRows = 0;
		for (final RowBatch batch : list)
		{
			// Total comes from each summary's count, not the list sizes.
			numRows += batch.summary.getNumRows();
		}

		final RowBatch agg = new RowBatch(new ArrayList<>(numRows));
		agg.summary.setNumRows(numRows);

		for (final RowBatch batch : list)
		{
			agg.rows.addAll(batch.rows);
			// Equivalent to OR: flags false, true, false end as true.
			agg.summary.setDemFound(!(!agg.summary.isDemFound() && !batch.summary.isDemFound()));
		}

		return agg;
	}

	@Override
	public String toString()
	{
		return this.summary.toString();
	}
}
