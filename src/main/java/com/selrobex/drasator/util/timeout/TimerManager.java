package com.selrobex.drasator.util.timeout;

/**
 * Creates timers; a new timer is counting.
 */
public interface TimerManager {

	/**
	 * @return the timeout in milliseconds of a timer created without one
	 */
	long getDefaultTimeout();

	/**
	 * Create a timer with the default timeout.
	 *
	 * @param theName        the name of the timer, unique among the live timers
	 * @param theTimeoutTask what to run when the timer expires
	 * @return the timer
	 */
	Timer newTimer(String theName, Runnable theTimeoutTask);

	/**
	 * Create a timer.
	 *
	 * @param theName        the name of the timer, unique among the live timers
	 * @param theTimeout     the timeout in milliseconds
	 * @param theTimeoutTask what to run when the timer expires
	 * @return the timer
	 */
	Timer newTimer(String theName, long theTimeout, Runnable theTimeoutTask);
}
