/*
 * Mutable holder filled through its setters and by adding to the lists that its getters return
 * live; nothing is copied.
 */
package com.selrobex.drasator.catalog;

import java.util.ArrayList;
import java.util.List;

/**
 * The status of the data catalog: its scheduler, providers and jobs.
 */
public final class CatalogStatus {

	private String mScheduler;

	private String mStartTime;

	/**
	 * 0 until set.
	 */
	private int mThreadCount;

	private final List<CatalogProviderStatus> mProviders = new ArrayList<>();

	private final List<CatalogJobStatus> mJobs = new ArrayList<>();

	public String getScheduler() {
		return mScheduler;
	}

	public void setScheduler(final String theScheduler) {
		mScheduler = theScheduler;
	}

	public String getStartTime() {
		return mStartTime;
	}

	public void setStartTime(final String theStartTime) {
		mStartTime = theStartTime;
	}

	public int getThreadCount() {
		return mThreadCount;
	}

	public void setThreadCount(final int theThreadCount) {
		mThreadCount = theThreadCount;
	}

	/**
	 * @return the providers; the list can be added to
	 */
	public List<CatalogProviderStatus> getProviders() {
		return mProviders;
	}

	/**
	 * @return the jobs; the list can be added to
	 */
	public List<CatalogJobStatus> getJobs() {
		return mJobs;
	}
}
