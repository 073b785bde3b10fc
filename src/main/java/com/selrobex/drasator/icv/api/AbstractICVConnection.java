/*
 * Wraps an AbstractConnection and adds integrity-constraint checks on top of the delegated
 * connection. Subclasses supply the context-aware isValid, and the form that takes only
 * constraints forwards to it with ContextSets.LOCAL.
 */
package com.selrobex.drasator.icv.api;

import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.impl.AbstractConnection;
import com.selrobex.drasator.api.impl.DelegatingConnection;
import com.selrobex.drasator.icv.Constraint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * ICV specific connection details. Adds access to ICV specific APIs to this connection.
 *
 */
public abstract class AbstractICVConnection extends DelegatingConnection implements ICVConnection {

	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractICVConnection.class);
	protected AbstractICVConnection(final AbstractConnection theConnection) {
		super(theConnection);
	}

	@Override
	public final boolean isValid(final Constraint... theConstraints) throws DrasatorException {
		// A call without explicit contexts always validates against ContextSets.LOCAL, and the
		// method is final so subclasses cannot change that default.
		return isValid(ContextSets.LOCAL, theConstraints);
	}

	@Override
	protected AbstractConnection getConnection() {
		// Narrows the delegate's static type so that subclasses can call AbstractConnection
		// methods without casting it themselves.
		return (AbstractConnection) super.getConnection();
	}

	protected void assertOpen(final String theMessage) throws DrasatorException {
		// A closed connection fails with IllegalStateException carrying theMessage, not with
		// DrasatorException.
		Preconditions.checkState(isOpen(), theMessage);
	}
}
