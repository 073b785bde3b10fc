package com.selrobex.drasator;

/**
 * Defines a module that has a dependency on a drasator configuration.
 */
public interface DrasatorModule extends shadow.com.google.inject.google.inject.Module {

	/**
	 * Returns whether this module should be loaded when using the given configuration.
	 */
	boolean isEnabled(DrasatorConfiguration theConfiguration);
}
