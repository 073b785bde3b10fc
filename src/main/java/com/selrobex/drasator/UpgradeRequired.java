/*
 * Unchecked error whose message names what needs upgrading and the auto-upgrade option to turn on.
 */
package com.selrobex.drasator;

/**
 * Data on disk was written by an older version and must be upgraded before this version can open it. The server
 * upgrades it when it is started with automatic upgrades enabled.
 */
public class UpgradeRequired extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UpgradeRequired() {
		this("the data in the home directory");
	}

	/**
	 * @param theWhat what needs the upgrade, e.g. "one or more databases"
	 */
	public UpgradeRequired(final String theWhat) {
		// The option name is read from AUTO_UPGRADE rather than written out, so the message
		// follows that option. With no argument, the subject is "the data in the home directory".
		super("An upgrade is required for " + theWhat + ". Start the server with '" + DrasatorConfiguration.AUTO_UPGRADE.getName()
		      + "=true' to upgrade it.");
	}
}
