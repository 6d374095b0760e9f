package com.dravator.util;

import java.util.Optional;

/**
 * The driver's version, taken from the manifest of the jar it was built into.
 */
public final class BuildInfo
{
	private BuildInfo()
	{
	}

	/**
	 * Empty when the classes are not loaded from the built jar.
	 */
	public static Optional<String> getVersion()
	{
		return Optional.ofNullable(BuildInfo.class.getPackage().getImplementationVersion());
	}
}
