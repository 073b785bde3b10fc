/*
 * Supplies statement-source defaults: no context, a no-op close, and one stream built from the
 * subclass's statements(), context and estimatedCount().
 */
package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.drasator.stark.Resource;

import java.util.List;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Base implementation of the statement source.
 *
 */
public abstract class AbstractStatementSource implements StatementSource {

	@Override
	public Resource getContext() {
		return null;
	}

	/**
	 * By default, this is a no-op
	 */
	@Override
	public void close() {

	}

	@Override
	public List<RDFStream> streams() {
		// Subclasses that supply only statements() and a count still get a working stream list
		// from this method.
		return ImmutableList.of(RDFStreams.forStatements(this.statements(), getContext(), estimatedCount()));
	}
}
