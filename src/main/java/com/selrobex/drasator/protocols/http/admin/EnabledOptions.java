/*
 * Single boolean member named enabled; it reads as false when the body leaves it out.
 */
package com.selrobex.drasator.protocols.http.admin;

/**
 * A flag: whether a user is enabled (also the reply of the auto-created check).
 */
public final class EnabledOptions extends JsonOptionsObject {

	private boolean enabled;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(final boolean theEnabled) {
		enabled = theEnabled;
	}
}
