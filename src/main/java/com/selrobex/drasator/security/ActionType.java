/*
 * Ties each permission action to its label from SecurityConstants. toString prints the label and
 * fromString parses it back, so the two round-trip.
 */
package com.selrobex.drasator.security;

/**
 * The actions a permission grants over a resource.
 */
public enum ActionType {
	CREATE(SecurityConstants.CREATE_PERMISSION),
	DELETE(SecurityConstants.DELETE_PERMISSION),
	READ(SecurityConstants.READ_PERMISSION),
	WRITE(SecurityConstants.WRITE_PERMISSION),
	GRANT(SecurityConstants.GRANT_PERMISSION),
	REVOKE(SecurityConstants.REVOKE_PERMISSION),
	EXECUTE(SecurityConstants.EXECUTE_PERMISSION),
	ALL(SecurityConstants.ALL_PERMISSION);

	private final String mLabel;

	ActionType(final String theLabel) {
		mLabel = theLabel;
	}

	/**
	 * The action named by the given string, ignoring case; {@code *} stands for {@link #ALL}.
	 *
	 * @throws IllegalArgumentException if the string names no action
	 */
	public static ActionType fromString(final String theStr) {
		// The wildcard string is tested before the label scan, so it maps to ALL whatever ALL's
		// own label is. A null argument matches nothing here or in the loop, so it ends in the
		// IllegalArgumentException.
		if (SecurityConstants.ALL_RESOURCE.equals(theStr)) {
			return ALL;
		}
		for (ActionType aType : values()) {
			if (aType.mLabel.equalsIgnoreCase(theStr)) {
				return aType;
			}
		}
		throw new IllegalArgumentException("Unknown action type: " + theStr);
	}

	@Override
	public String toString() {
		return mLabel;
	}
}
