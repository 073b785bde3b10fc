/*
 * Wraps a source so that every statement is given one fixed context, whatever context it had, on
 * both the iterator path and the stream path.
 */
package com.selrobex.common.rdf;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.rdf.rio.DelegatingRDFStream;
import com.selrobex.common.rdf.rio.RDFStream;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Statements;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.TransformingRDFHandler;

import java.io.IOException;
import java.util.List;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>Statement Source impl which is used to wrap another statement source and override it's context
 * with the provided value
 * </p>
 *
 */
public class ContextOverrideStatementSource extends DelegatingStatementSource {

	private final Resource mContext;

	/**
	 * Package-private; StatementSources.usingContext is the way shown here to build one.
	 */
	ContextOverrideStatementSource(final StatementSource theStatementSource, final Resource theContext) {
		super(theStatementSource);

		mContext = theContext;
	}

	@Override
	public Resource getContext() {
		// A non-null value here makes StatementSources.withFallbackContext return this source
		// unchanged.
		return mContext;
	}

	@Override
	public StatementIterator statements() {
		final StatementIterator aIter = super.statements();

		// The anonymous iterator does not override namespaces(), so the interface default of empty
		// namespaces applies; close() pairs markReleased with this markCreated.
		return Disposables.markCreated(new StatementIterator() {
			@Override
			public Statement next() {
				return Statements.APPLY_CONTEXT.apply(aIter.next(), ContextOverrideStatementSource.this.mContext);
			}

			@Override
			public boolean hasNext() {
				return aIter.hasNext();
			}

			@Override
			public void close() {
				Disposables.markReleased(this);
				aIter.close();
			}
		});
	}

	@Override
	public List<RDFStream> streams() {
		// Lists.transform gives a lazy view, so each access to an element builds a new wrapping
		// stream whose parse sends statements through a handler that applies mContext.
		return Lists.transform(super.streams(), rdfStream -> new DelegatingRDFStream(rdfStream) {
			@Override
			public void parse(RDFHandler theHandler) throws IOException, InvalidRDF, RDFHandlerException {
				super.parse(new TransformingRDFHandler(theHandler, Statements.applyContext(ContextOverrideStatementSource.this.mContext)));
			}
		});
	}
}
