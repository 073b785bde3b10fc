/*
 * Every callback is a no-op and nothing is stored.
 */
package com.clarkparsia.pellet.util.progress;

/**
 * A progress monitor that reports nothing and never cancels.
 */
public class SilentProgressMonitor implements ProgressMonitor {

	@Override
	public void setProgressTitle(final String theTitle) {
	}

	@Override
	public void setProgressLength(final int theLength) {
	}

	@Override
	public void setProgress(final int theProgress) {
	}

	@Override
	public int getProgress() {
		// Always 0, even after setProgress or incrementProgress.
		return 0;
	}

	@Override
	public void incrementProgress() {
	}

	@Override
	public void taskStarted() {
	}

	@Override
	public void taskFinished() {
	}

	@Override
	public boolean isCanceled() {
		// Always false, so a task using this monitor runs to its end.
		return false;
	}
}
