package com.selrobex.drasator.security;

import com.drasator.stark.Resource;

/**
 * Decides which named graphs of a database a user may read or write when named graph security is enabled.
 */
public interface NamedGraphSecurityManager {

	/**
	 * Whether the user may perform the action on the graph of the database
	 *
	 * @param theUser     the user name
	 * @param theDatabase the database name
	 * @param theAction   the action
	 * @param theGraph    the named graph
	 */
	boolean canAccess(String theUser, String theDatabase, ActionType theAction, Resource theGraph);

	/**
	 * The graphs of the database the user may perform the action on. Grants over many graphs are given as the
	 * wildcard contexts ({@link com.drasator.stark.Values#ALL_GRAPHS}, {@link com.drasator.stark.Values#LOCAL_GRAPHS},
	 * ...) they stand for.
	 */
	Iterable<Resource> hasAccessTo(String theUser, String theDatabase, ActionType theAction);
}
