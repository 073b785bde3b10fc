/*
 * Immutable snapshot of one provider's name, type, schedule and last update, all held as text.
 */
package com.selrobex.drasator.catalog;

/**
 * The status of a provider of the data catalog: a source whose metadata the catalog loads on a schedule.
 */
public final class CatalogProviderStatus {

	private final String mName;

	private final String mType;

	private final String mSchedule;

	private final String mLastUpdate;

	public CatalogProviderStatus(final String theName, final String theType, final String theSchedule, final String theLastUpdate) {
		mName = theName;
		mType = theType;
		mSchedule = theSchedule;
		mLastUpdate = theLastUpdate;
	}

	public String getName() {
		return mName;
	}

	public String getType() {
		return mType;
	}

	public String getSchedule() {
		return mSchedule;
	}

	public String getLastUpdate() {
		return mLastUpdate;
	}

	@Override
	public String toString() {
		// For example, name p and type t give "p (t) schedule=... last update=...", and null
		// fields print as null.
		return String.format("%s (%s) schedule=%s last update=%s", mName, mType, mSchedule, mLastUpdate);
	}
}
