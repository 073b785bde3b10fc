/*
 * Property provider for the server's status; its only constructor is private and it declares no
 * members of its own.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.metadata.MetaPropertyProvider;

/**
 * The properties that describe the status of the server, registered with the other properties when
 * {@link com.selrobex.drasator.metadata.MetaProperties} loads.
 */
public final class SystemStatusOptions implements MetaPropertyProvider {

	private SystemStatusOptions() {
	}
}
