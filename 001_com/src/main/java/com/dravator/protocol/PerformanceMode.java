/*
 * Holds one process-wide mode, OFF until set; volatile, so each set is visible to later gets.
 */
package com.dravator.protocol;

public enum PerformanceMode {
	OFF,
	NETWORK,
	DATABASE; 

	private static volatile PerformanceMode CURRENT = OFF;

	public static PerformanceMode get() {
		return CURRENT;
	}

	public static void set(final PerformanceMode performanceMode) {
		CURRENT = performanceMode;
	}
}
