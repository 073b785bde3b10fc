/*
 * Connects to servers by URL. acceptsURL tells whether a URL belongs to this driver. connect then
 * opens a database connection, and connectAdmin a server-wide one, both with the given options.
 */
package com.selrobex.drasator.api;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;

/**
 * Opens connections to servers whose URLs it accepts. Drivers are registered through {@link DriverModule}s.
 */
public interface Driver {

	/**
	 * Connect to the database the URL names
	 */
	Connection connect(String theURL, Options theOptions) throws DrasatorException;

	/**
	 * Open an admin connection to the server of the URL
	 */
	AdminConnection connectAdmin(String theURL, Options theOptions) throws DrasatorException;

	/**
	 * The driver's version, split into major and minor parts.
	 */
	int getMajorVersion();

	int getMinorVersion();

	/**
	 * Whether the driver can connect to the URL
	 */
	boolean acceptsURL(String theURL);
}
