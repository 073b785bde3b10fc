/*
 * A callback run once a query ends, with helpers for a handler that does nothing and for chaining
 * two handlers.
 */
package com.selrobex.drasator.query;

/**
 * Called when a query ends: when its result is closed, or when it fails.
 */
@FunctionalInterface
public interface OnQueryEnd {

	void handle();

	/**
	 * @return a handler doing nothing
	 */
	static OnQueryEnd noop() {
		return () -> {};
	}

	/**
	 * @return a handler calling the first handler then the second, which is called even if the first fails
	 */
	static OnQueryEnd both(final OnQueryEnd theFirst, final OnQueryEnd theSecond) {
		// The finally block runs the second handler even when the first throws; if both throw, the
		// second exception is the one propagated.
		return () -> {
			try {
				theFirst.handle();
			}
			finally {
				theSecond.handle();
			}
		};
	}
}
