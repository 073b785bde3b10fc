package com.selrobex.drasator.security;

/**
 * Checks new passwords against the password policy of the server and turns them into the data that is stored.
 */
public interface PasswordPolicyEnforcer {

	/**
	 * Check the password against the policy and compute its stored form (hashes and time of change)
	 *
	 * @param thePassword the new password
	 * @return the data to store for the password
	 * @throws IllegalPasswordException if the password breaks the policy
	 */
	PasswordData getPasswordMetadata(char[] thePassword);
}
