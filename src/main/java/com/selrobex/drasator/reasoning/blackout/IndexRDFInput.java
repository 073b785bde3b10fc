/*
 * Exposes an index reader as a Pellet RDF input so a knowledge base can load statements from it.
 * Every lookup is restricted to a fixed array of graph ids. find returns a live iterator that the
 * caller must release through close, while contains opens and closes its own iterator. The reader
 * must stay open for as long as the input is used.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.pellet.rdf.AbstractRDFInput;
import com.clarkparsia.pellet.stark.StarkRDFFactory;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.QuadContexts;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 *
 * <p>
 * Simple RDF input backed by Drasator index reader. Require the index must remain open while the knowledge base is being used.
 * </p>
 * 
 */
public final class IndexRDFInput extends AbstractRDFInput<IndexReader, Statement, Value, com.drasator.stark.Resource, IRI, CloseableIterator<Statement>> {

	private static final StarkRDFFactory FACTORY = StarkRDFFactory.INSTANCE;

	private final long[] mGraphs;

	public IndexRDFInput(final IndexReader theIndex) {
		this(theIndex, null);
	}

	/**
	 * Create the input wrapping the index
	 */
	IndexRDFInput(final IndexReader theIndex, final long[] theGraphs) {
		super(FACTORY, theIndex);
		// A null or empty graph array becomes a one-element array holding -1, so QuadContexts.of
		// always receives at least one id.
		mGraphs = theGraphs == null || theGraphs.length == 0 ? new long[]{-1L} : theGraphs;
	}
	
	@Override
	public void close(final CloseableIterator<Statement> i) {
		i.close();
	}

	@Override
	public int size() {
		// The index gives a long estimate, which the cast narrows to int.
		return (int) graph.estimatedSize();
	}

	@Override
	public boolean contains(final com.drasator.stark.Resource subj, final IRI pred, final Value obj) {
		// contains rejects null parts with NullPointerException, while find passes its arguments
		// through unchecked.
		Preconditions.checkNotNull(subj);
		Preconditions.checkNotNull(pred);
		Preconditions.checkNotNull(obj);
		// try-with-resources closes the iterator once the check for a single match is done.
		try (CloseableIterator<Statement> i = Indexes.statements(graph, subj, pred, obj, QuadContexts.of(mGraphs))) {
			return i.hasNext();
		}
	}

	@Override
	public CloseableIterator<Statement> find(final com.drasator.stark.Resource subj, final IRI pred, final Value obj) {
		// Ownership passes to the caller, which must close the iterator, for example through close
		// above.
		return Indexes.statements(graph, subj, pred, obj, QuadContexts.of(mGraphs));
	}
}
