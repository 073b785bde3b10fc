/*
 * Mutable holder that is filled by its setters and addPermission before it is handed out.
 * getPermissions returns the live list, so additions show through both methods, and duplicates are
 * kept.
 */
package com.selrobex.drasator.catalog;

import java.util.ArrayList;
import java.util.List;

import com.drasator.stark.IRI;

/**
 * The status of the database that holds the data catalog.
 */
public final class CatalogDatabaseStatus {

	/**
	 * false until set.
	 */
	private boolean mDatabaseExists;

	private String mDatabaseName;

	private IRI mCatalogIdentity;

	private final List<String> mPermissions = new ArrayList<>();

	public boolean isDatabaseExists() {
		return mDatabaseExists;
	}

	public void setDatabaseExists(final boolean theDatabaseExists) {
		mDatabaseExists = theDatabaseExists;
	}

	public String getDatabaseName() {
		return mDatabaseName;
	}

	public void setDatabaseName(final String theDatabaseName) {
		mDatabaseName = theDatabaseName;
	}

	public IRI getCatalogIdentity() {
		return mCatalogIdentity;
	}

	public void setCatalogIdentity(final IRI theCatalogIdentity) {
		mCatalogIdentity = theCatalogIdentity;
	}

	/**
	 * @return the permissions the user has on the catalog database
	 */
	public List<String> getPermissions() {
		return mPermissions;
	}

	public void addPermission(final String thePermission) {
		mPermissions.add(thePermission);
	}
}
