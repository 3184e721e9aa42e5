package com.brabelia.util;

/**
 * Debugging helpers shared by the resource adapter classes.
 */
public class UtilDebug {

	/**
	 * Reports a condition that does not hold on standard error. It never throws, so the caller
	 * goes on as if the assert had passed.
	 * @param message text that describes the expected condition
	 * @param condition the condition that should hold
	 */
	public static void assert_(String message, boolean condition) {
		// The message is built before the call, so it costs the same whether or not the check
		// passes.
		if (!condition) System.err.println("Assertion failed: " + message);
	}
}
