package com.selrobex.drasator.security;

/**
 * A component holding security information that can be reloaded from its source.
 */
public interface Refreshable {

	/**
	 * Reload the security information
	 *
	 * @throws SecurityManagerException if it cannot be reloaded
	 */
	void refresh() throws SecurityManagerException;
}
