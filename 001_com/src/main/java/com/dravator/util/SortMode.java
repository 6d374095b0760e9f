package com.dravator.util;

/**
 * Whether batches from parallel streams come out in sequence-number order or as they arrive.
 */
public enum SortMode
{
	UNSORTED,
	SORTED
}
