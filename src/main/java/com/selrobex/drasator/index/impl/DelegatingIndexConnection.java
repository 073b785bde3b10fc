/*
 * Forwards every IndexConnection call to the single connection given at construction and returns
 * its result unchanged. Subclasses extend it and override only the methods whose behaviour they
 * need to change, reaching the wrapped connection through the protected field or getDelegate().
 * Transaction calls (begin, prepare, commit, rollback) are forwarded as they come, so their
 * required order is the delegate's.
 */
package com.selrobex.drasator.index.impl;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.cache.PlanCache;

public class DelegatingIndexConnection implements IndexConnection {
	/**
	 * The delegate connection
	 */
	protected final IndexConnection mConnection;


	/**
	 * Construct a new {@link com.selrobex.drasator.index.impl.DelegatingIndexConnection} backed by the specified delegate
	 * @param theConnection
	 */
	public DelegatingIndexConnection(final IndexConnection theConnection) {
		// Only the reference is stored, so this wrapper and any other holder of the delegate act
		// on the same connection.
		mConnection = theConnection;
	}

	public Metadata getOptions() {
		return mConnection.getOptions();
	}
	public boolean isOpen() {
		return mConnection.isOpen();
	}

	public IndexReader getReader() {
		return mConnection.getReader();
	}

	public IndexWriter getWriter() throws IndexException {
		return mConnection.getWriter();
	}

	public PlanCache getPlanCache() {
		return mConnection.getPlanCache();
	}

	@Override
	public void close() throws IndexException {
		// Closing the wrapper closes the wrapped connection too.
		mConnection.close();
	}

	@Override
	public IndexReader newReader() {
		return mConnection.newReader();
	}

	public Index getIndex() {
		return mConnection.getIndex();
	}

	public void begin(final CancelCheck check) throws IndexException {
		// The cancel check is handed over unchanged. Transaction state lives only in the delegate,
		// which is why isInTransaction also just asks it.
		mConnection.begin(check);
	}

	public void rollback() throws IndexException {
		mConnection.rollback();
	}

	public void prepare() throws IndexException {
		mConnection.prepare();
	}

	public boolean isInTransaction() {
		return mConnection.isInTransaction();
	}

	/**
	 * The CommitResult comes straight from the delegate.
	 */
	public CommitResult commit() throws IndexException {
		return mConnection.commit();
	}

	@Override
	public CommitResult changes() throws IndexException {
		return mConnection.changes();
	}

	/**
	 * Return the delegate
	 * @return the delegate connection
	 */
	public IndexConnection getDelegate() {
		// Returns the wrapped connection itself, so callers can reach it past any override a
		// subclass adds.
		return mConnection;
	}

	@Override
	public Txn getTransaction() {
		return mConnection.getTransaction();
	}

	@Override
	public MappingDictionary getMappings() {
		return mConnection.getMappings();
	}

	@Override
	public SelectivityStatistics getStatistics() {
		return mConnection.getStatistics();
	}
}
