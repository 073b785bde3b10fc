/*
 * Names the resource types built into the security system. Each has its id string from
 * SecurityConstants and a flag that marks the database types. fromString and toString convert
 * between the constants and their ids.
 */
package com.selrobex.drasator.security;

/**
 * The resource types known to the security system itself.
 */
public enum CoreResourceType implements SecurityResourceType {
	ALL(SecurityConstants.ALL_TYPE),
	USER(SecurityConstants.USER_TYPE),
	ROLE(SecurityConstants.ROLE_TYPE),
	ROLE_ASSIGNMENT(SecurityConstants.ROLE_ASSIGNMENT_TYPE),
	PERMISSION(SecurityConstants.PERMISSION_TYPE),
	DATABASE(SecurityConstants.DATABASE_TYPE, true),
	NAMED_GRAPH(SecurityConstants.NAMED_GRAPH_TYPE, true),
	DATABASE_METADATA(SecurityConstants.DATABASE_METADATA_TYPE, true),
	DATABASE_ADMIN(SecurityConstants.DATABASE_ADMIN_TYPE, true),
	STORED_QUERY(SecurityConstants.STORED_QUERY_TYPE),
	DBMS_ADMIN(SecurityConstants.DBMS_ADMIN_TYPE),
	DATA_SOURCE(SecurityConstants.DATA_SOURCE_TYPE),
	VIRTUAL_GRAPH(SecurityConstants.VIRTUAL_GRAPH_TYPE),
	SENSITIVE_PROPERTIES(SecurityConstants.SENSITIVE_PROPERTIES_TYPE, true);

	private final String mId;

	private final boolean mDatabaseType;

	/**
	 * A type built with only an id is not a database type.
	 */
	CoreResourceType(final String theId) {
		this(theId, false);
	}

	CoreResourceType(final String theId, final boolean theDatabaseType) {
		mId = theId;
		mDatabaseType = theDatabaseType;
	}

	@Override
	public String id() {
		return mId;
	}

	@Override
	public boolean isDatabaseType() {
		return mDatabaseType;
	}

	/**
	 * The type whose id is the given string (ignoring case), or null if no core type has that id
	 */
	public static CoreResourceType fromString(final String theStr) {
		// The lookup scans every constant and ignores case. Unlike ActionType.fromString, it
		// returns null instead of throwing, so callers must check for null. A null argument
		// matches no id and also yields null.
		for (CoreResourceType aType : values()) {
			if (aType.mId.equalsIgnoreCase(theStr)) {
				return aType;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return mId;
	}
}
