/*
 * Immutable snapshot of one job's name, group, fire times and states. Each value is kept as the
 * text it was given and is not parsed.
 */
package com.selrobex.drasator.catalog;

/**
 * The status of a scheduled job of the data catalog.
 */
public final class CatalogJobStatus {

	private final String mName;

	private final String mGroup;

	private final String mPreviousFireTime;

	private final String mNextFireTime;

	private final String mScheduleState;

	private final String mJobState;

	public CatalogJobStatus(final String theName, final String theGroup, final String thePreviousFireTime, final String theNextFireTime,
	                        final String theScheduleState, final String theJobState) {
		mName = theName;
		mGroup = theGroup;
		mPreviousFireTime = thePreviousFireTime;
		mNextFireTime = theNextFireTime;
		mScheduleState = theScheduleState;
		mJobState = theJobState;
	}

	public String getName() {
		return mName;
	}

	public String getGroup() {
		return mGroup;
	}

	public String getPreviousFireTime() {
		return mPreviousFireTime;
	}

	public String getNextFireTime() {
		return mNextFireTime;
	}

	public String getScheduleState() {
		return mScheduleState;
	}

	public String getJobState() {
		return mJobState;
	}

	@Override
	public String toString() {
		// For example, group g and name j begin the text as "g.j previous=...", and null fields
		// print as null.
		return String.format("%s.%s previous=%s next=%s schedule=%s job=%s", mGroup, mName, mPreviousFireTime, mNextFireTime, mScheduleState, mJobState);
	}
}
