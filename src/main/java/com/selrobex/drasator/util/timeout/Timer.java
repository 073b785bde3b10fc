/*
 * A restartable countdown with these rules: start counts from zero, and pause stops the count so
 * the timer can't expire. reset only acts on a counting timer, and after cancel the action will
 * not run. While the timer is paused, getElapsedTime reports 0.
 */
package com.selrobex.drasator.util.timeout;

/**
 * A timer that runs its action once the time it is started for has passed. It can be paused and started again,
 * and a restart counts from zero.
 */
public interface Timer {

	String getName();

	/**
	 * @return the timeout in milliseconds
	 */
	long getTimeout();

	/**
	 * Stop counting; a paused timer does not expire.
	 */
	void pause();

	/**
	 * @return whether the timer is counting
	 */
	boolean isStarted();

	/**
	 * Start counting from zero.
	 */
	void start();

	/**
	 * Count from zero again if the timer is counting.
	 */
	void reset();

	/**
	 * @return the milliseconds counted since the timer was started, 0 if it is paused
	 */
	long getElapsedTime();

	/**
	 * Stop the timer for good; its action will not run.
	 */
	void cancel();
}
