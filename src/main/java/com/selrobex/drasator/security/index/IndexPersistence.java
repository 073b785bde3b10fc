/*
 * Base for security stores that keep their data as statements in the index. It holds the shared
 * transactional connection and a query factory bound to it, offers adding and removing whole
 * statement sets, and offers setResourceValue to replace a property's value on a resource. refresh
 * does nothing unless a subclass overrides it.
 */
package com.selrobex.drasator.security.index;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUpdaters;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.security.Refreshable;
import com.selrobex.drasator.security.SecurityManagerException;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import java.util.Set;

abstract class IndexPersistence implements Refreshable {

	/**
	 * The variable name for URIs.
	 */
	static final String VAR_URI = "uri";

	/**
	 * The index connection to use
	 */
	final TransactionalConnectableRWConnection mConnection;

	/**
	 * The index query factory to use.
	 */
	final DefaultQueryFactory mQueryFactory;

	IndexPersistence(final TransactionalConnectableRWConnection theConnection, final String theIndexName, final CancellationManager theCancellationManager) {
		mConnection = theConnection;
		// The monitor is given as a lambda, so it is built from the cancellation manager and index
		// name only when the query factory asks for it.
		mQueryFactory = new DefaultQueryFactory(theConnection, () -> DefaultQueryFactory.getDefaultMonitor(theCancellationManager, theIndexName));
	}

	@Override
	public void refresh() throws SecurityManagerException {
		// no op by default.
	}
	/**
	 * Add the security metadata to the index.
	 *
	 * @param theGraph the metadata to add.
	 */
	protected final void add(final Set<Statement> theGraph) {
		// Writes go through the transactional connection, so they belong to whatever transaction
		// the caller has open.
		mConnection.add(MemoryStatementSource.of(theGraph));
	}

	/**
	 * Remove the security metadata from the index.
	 *
	 * @param theGraph the metadata to remove.
	 */
	protected final void delete(final Set<Statement> theGraph) {
		mConnection.remove(MemoryStatementSource.of(theGraph));
	}

	final void setResourceValue(final IRI theURI, final IRI theProperty, final Value theNewValue) throws SecurityManagerException {
		// Drops to the underlying index connection to work with dictionary ids and quads directly
		// instead of statements.
		final IndexConnection aIdxConn = mConnection.as(IndexConnection.class).get();
		final IndexReader aReader = aIdxConn.getReader();
		try {
			final MappingDictionary aDict = aReader.getMappings();
			// Each term is turned into its dictionary id; the subject and property ids then form
			// the lookup pattern and the new value's id forms the replacement quad.
			final long s = aDict.add(theURI);
			final long p = aDict.add(theProperty);
			final long o = aDict.add(theNewValue);

			// need to close the iter;
			try (CloseableIterator<Quad> aValues = Indexes.find(CancelCheck.DUMMY, aReader, s, p, 0L, QuadContexts.NO_CONTEXT)) {
				final IndexWriter aWriter = aIdxConn.getWriter();
				IndexUpdaters.update(aWriter.remove(), aValues);
				IndexUpdaters.update(aWriter.add(), Quads.create(s, p, o));
			}
		}
		catch (IndexException e) {
			// Index failures are turned into the security exception this method declares, keeping
			// the cause.
			throw new SecurityManagerException("There was a problem updating the index.", e);
		}
	}
}
