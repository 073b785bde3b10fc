/*
 * Turns removal requests into changes of the RemoveWithPattern, RemoveContext and RemoveAll kinds
 * and applies them to the connection one by one; plain statement removals come from Changer with
 * the Remove kind.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.Change;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Remover;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.StatementPattern;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * Removes statements, patterns and graphs through the change collector of a connection.
 */
final class RemoverImpl extends Changer<Remover> implements Remover {

	RemoverImpl(final AbstractConnection theConnection) {
		super(theConnection, ConnectionChangeType.Remove);
	}

	@Override
	public Remover statements(final Resource theSubject, final IRI thePredicate, final Value theObject, final Resource... theContexts) throws DrasatorException {
		// Every removal checks the connection before applying any change.
		assertOpenConnection();

		// unset positions become the wildcard of statement patterns
		final Resource aSubject = theSubject == null ? StatementPattern.WILDCARD : theSubject;
		final IRI aPredicate = thePredicate == null ? StatementPattern.WILDCARD : thePredicate;
		final Value aObject = theObject == null ? StatementPattern.WILDCARD : theObject;

		// Each context gives its own pattern, and a null entry matches any graph: with contexts g1
		// and null, both (s,*,*,g1) and (s,*,*,*) are applied.
		if (theContexts != null && theContexts.length > 0) {
			for (Resource aContext : theContexts) {
				mConnection.apply(Change.of(ConnectionChangeType.RemoveWithPattern,
				                            (Object) Values.statement(aSubject, aPredicate, aObject, aContext == null ? StatementPattern.WILDCARD : aContext)));
			}
		}
		else {
			// No contexts, or a null array, remove the pattern from every graph.
			mConnection.apply(Change.of(ConnectionChangeType.RemoveWithPattern,
			                            (Object) Values.statement(aSubject, aPredicate, aObject, StatementPattern.WILDCARD)));
		}
		return this;
	}

	@Override
	public Remover context(final Resource theContext) throws DrasatorException {
		assertOpenConnection();

		// A null context is passed on unchanged.
		mConnection.apply(Change.of(ConnectionChangeType.RemoveContext, (Object) theContext));
		return this;
	}

	@Override
	public Remover all() throws DrasatorException {
		assertOpenConnection();

		// Clearing everything needs no value, so the change carries null.
		mConnection.apply(Change.of(ConnectionChangeType.RemoveAll, null));
		return this;
	}
}
