package com.selrobex.drasator;

import com.selrobex.drasator.security.PasswordData;
import com.selrobex.drasator.security.UserManager;

/**
 * Drasator Server specific user manager API with method signatures that differ
 * from the out-of-the-box UserManager
 */
public interface ServerUserManager extends UserManager {

	/**
	 * Takes PasswordData in place of a plain password.
	 */
	void addUser(final String theUserName,
			final boolean isSuperUser,
			final PasswordData theEncrypted);

	/**
	 * Takes the plain password and the PasswordData together.
	 */
	void changeUserPassword(final String theUserName,
			final char[] thePassword,
			final PasswordData theEncrypted);
}
