/*
 * Reports a bad configuration value as a DrasatorException; besides the forwarding constructors it
 * offers create, which builds the message from the option's name.
 */
package com.selrobex.drasator.server;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.DrasatorException;

/**
 * A configuration value is not valid.
 */
public class InvalidConfigurationException extends DrasatorException {

	private static final long serialVersionUID = 1L;

	public InvalidConfigurationException(final String theMessage) {
		super(theMessage);
	}

	public InvalidConfigurationException(final Throwable theCause) {
		super(theCause);
	}

	public InvalidConfigurationException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}

	/**
	 * @param theOption the option with the invalid value
	 * @param theReason why the value is invalid
	 */
	public static InvalidConfigurationException create(final Option<?> theOption, final String theReason) {
		// For an option named port and the reason must be positive, the message is: Invalid value
		// for 'port': must be positive.
		return new InvalidConfigurationException(String.format("Invalid value for '%s': %s", theOption.getName(), theReason));
	}
}
