package com.selrobex.drasator.security;

/**
 * Creates a {@link SystemSecurityManager}. Modules contribute factories to a set; the server chains those named in
 * its realms option, each one receiving the manager built before it.
 */
public interface SystemSecurityManagerFactory {

	/**
	 * The name by which the security manager is selected in the configuration
	 */
	String getName();

	/**
	 * Create a security manager standing alone
	 */
	SystemSecurityManager create() throws DrasatorSecurityException;

	/**
	 * Create a security manager on top of the given one
	 *
	 * @param theDelegate the manager created by the factories before this one, or null if none
	 */
	SystemSecurityManager create(SystemSecurityManager theDelegate) throws DrasatorSecurityException;
}
