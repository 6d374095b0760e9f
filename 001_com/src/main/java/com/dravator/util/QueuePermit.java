package com.dravator.util;

/**
 * A unit of queue capacity held by a producer until the item it was taken for is consumed.
 */
@FunctionalInterface
public interface QueuePermit
{
	void releasePermit();
}
