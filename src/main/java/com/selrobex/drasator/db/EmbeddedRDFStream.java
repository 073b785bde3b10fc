/*
 * Wraps a delegate stream and emits each embedded statement just before the statements that use it
 * as their subject. Only the last embedded statement is remembered, so a run of statements sharing
 * one gets it once. If the embedded statement appears again after a different one, it is emitted
 * again.
 */
package com.selrobex.drasator.db;

import java.io.IOException;

import javax.annotation.Nonnull;

import com.drasator.stark.Statement;
import com.drasator.stark.io.ForwardingRDFHandler;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFHandlerException;
import com.selrobex.common.rdf.rio.DelegatingRDFStream;
import com.selrobex.common.rdf.rio.RDFStream;

import shadow.com.google.common.google.common.base.Objects;

/**
 * An {@link RDFStream} that hands each embedded statement (the subject of an edge property) to the handler just
 * before the first statement of a run of statements using it as their subject, as {@link EmbeddedStatementSource}
 * does for statement sources.
 */
public class EmbeddedRDFStream extends DelegatingRDFStream {

	public EmbeddedRDFStream(final RDFStream theDelegate) {
		super(theDelegate);
	}

	@Override
	public void parse(final RDFHandler theHandler) throws IOException {
		super.parse(new ForwardingRDFHandler(theHandler) {
			private Statement mLastEmbedded = null;

			@Override
			public void handle(@Nonnull final Statement theStatement) throws RDFHandlerException {
				if (theStatement.subject() instanceof Statement) {
					final Statement aEmbedded = (Statement) theStatement.subject();
					// Guava's Objects.equal treats two null contexts as equal, so statements in
					// the default graph pass. Any graph mismatch throws InvalidRDF before anything
					// is emitted.
					if (!Objects.equal(theStatement.context(), aEmbedded.context())) {
						throw new InvalidRDF("Both the statement and its property statement must be in the same graph: " + theStatement);
					}
					// For example, the sequence <<a>> p 1, <<a>> q 2, <<b>> p 3 emits a, both a
					// statements, then b and its statement.
					if (!aEmbedded.equals(mLastEmbedded)) {
						mLastEmbedded = aEmbedded;
						mHandler.handle(aEmbedded);
					}
				}
				mHandler.handle(theStatement);
			}
		});
	}
}
