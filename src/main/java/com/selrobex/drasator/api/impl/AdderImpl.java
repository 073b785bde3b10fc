/*
 * An adder is a changer fixed to the Add change type, with nothing added beyond Changer.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.api.Adder;

/**
 * Adds statements through the change collector of a connection.
 */
final class AdderImpl extends Changer<Adder> implements Adder {

	AdderImpl(final AbstractConnection theConnection) {
		super(theConnection, ConnectionChangeType.Add);
	}
}
