/*
 * Base for Guice modules that counts every module as enabled, whatever the configuration, unless a
 * subclass overrides isEnabled.
 */
package com.selrobex.drasator;

import shadow.com.google.inject.google.inject.AbstractModule;

/**
 * Base class for DrasatorModules
 */
public abstract class AbstractDrasatorModule extends AbstractModule implements DrasatorModule {
	@Override
	public boolean isEnabled(final DrasatorConfiguration theConfiguration) {
		return true;
	}
}
