/*
 * Each helper ignores its argument or passes it through. They fit method references that need a
 * fixed result, a boxed Boolean false or a null Void.
 */
package com.dravator.util;

import java.util.function.Function;

/**
 * Small functions passed to futures and iterators.
 */
public final class Functions
{
	private Functions()
	{
	}

	public static <A, T> Function<A, T> constant(final T value)
	{
		return ignored -> value;
	}

	public static <T> T identity(final T value)
	{
		return value;
	}

	public static <T> Boolean alwaysFalse(final T ignored)
	{
		return Boolean.FALSE;
	}

	public static <T> Void noopBoxedVoid(final T ignored)
	{
		return null;
	}
}
