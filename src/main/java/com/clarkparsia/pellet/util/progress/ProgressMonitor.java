/*
 * Declares the callbacks a long task reports through: title, length, the current progress set or
 * incremented, start and finish events, and a cancel flag.
 */
package com.clarkparsia.pellet.util.progress;

/**
 * Follows the progress of a long task (classification, realization) and can ask it to stop.
 */
public interface ProgressMonitor {

	void setProgressTitle(String theTitle);

	void setProgressLength(int theLength);

	void setProgress(int theProgress);

	int getProgress();

	void incrementProgress();

	void taskStarted();

	void taskFinished();

	/**
	 * Whether the task should stop.
	 */
	boolean isCanceled();
}
