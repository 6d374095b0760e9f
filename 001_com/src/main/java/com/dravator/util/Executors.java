package com.dravator.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;

public final class Executors
{
	private Executors()
	{
	}

	/**
	 * The pool that runs the driver's asynchronous work.
	 */
	public static ExecutorService commonPool()
	{
		return ForkJoinPool.commonPool();
	}
}
