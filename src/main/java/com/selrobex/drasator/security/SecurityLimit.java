package com.selrobex.drasator.security;

/**
 * The limits the licence puts on users and roles.
 */
public interface SecurityLimit {

	/**
	 * Whether users may be created and deleted
	 */
	boolean isUsersEditable();

	/**
	 * The maximum number of users
	 */
	int getUsersLimit();

	/**
	 * Whether roles may be created and deleted
	 */
	boolean isRolesEditable();

	/**
	 * The maximum number of roles
	 */
	int getRolesLimit();
}
