/*
 * Forwards every IndexWriter call to one wrapped writer. Because it extends ForwardingObject,
 * toString also reports the delegate through delegate(). The constructor is protected, so
 * instances come only from subclasses or this package.
 */
package com.selrobex.drasator.index.impl;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.MetaProperty;

import javax.annotation.Nullable;

import shadow.com.google.common.google.common.collect.ForwardingObject;

/**
 * Simple delegate {@code IndexWriter} implementation.
 *
 */
public class DelegatingIndexWriter extends ForwardingObject implements IndexWriter {

	/**
	 * The field is private, so subclasses reach the writer through delegate().
	 */
	private final IndexWriter mWriter;

	/**
	 * The reference is stored as given, and this wrapper shares the writer's transaction and open
	 * state.
	 */
	protected DelegatingIndexWriter(final IndexWriter theWriter) {
		mWriter = theWriter;
	}

	/**
	 * Returns the delegate writer.
	 */
	@Override
	protected IndexWriter delegate() {
		// ForwardingObject's toString relies on this method, and so do subclasses that need the
		// wrapped writer.
		return mWriter;
	}

	@Override
	public IndexUpdater<Quad> add() {
		// Returns the delegate's updater itself, so quads added through it never pass through this
		// wrapper. A subclass that wants to see them must override add and wrap the updater.
		return mWriter.add();
	}

	@Override
	public IndexUpdater<Quad> add(final long theExpectedAdds) {
		// The expected count is passed on unchanged.
		return mWriter.add(theExpectedAdds);
	}

	@Override
	public void add(final StatementSource theSource) throws IndexException {
		mWriter.add(theSource);
	}

	@Override
	public void clear() throws IndexException {
		mWriter.clear();
	}

	@Override
	public IndexReader getReader() {
		return mWriter.getReader();
	}

	@Override
	public IndexUpdater<Quad> remove() {
		return mWriter.remove();
	}

	@Override
	public IndexUpdater<Quad> remove(final long theExpectedRemoves) {
		return mWriter.remove(theExpectedRemoves);
	}

	@Override
	public void remove(final StatementSource theSource) throws IndexException {
		mWriter.remove(theSource);
	}

	@Override
	public <T> void set(final MetaProperty<T> theMetaProperty, final T theValue) {
		mWriter.set(theMetaProperty, theValue);
	}

	@Override
	public void close() throws IndexException {
		mWriter.close();
	}

	@Override
	public MappingDictionary getMappings() {
		return mWriter.getMappings();
	}

	@Override
	public boolean sync() throws IndexException {
		// The boolean is the delegate's own answer.
		return mWriter.sync();
	}

	@Override
	public boolean isOpen() {
		return mWriter.isOpen();
	}

	@Override
	public boolean isInTransaction() {
		return mWriter.isInTransaction();
	}

	@Override
	public void rollback() throws IndexException {
		mWriter.rollback();
	}

	@Override
	public void check() {
		// Cancellation state belongs to the wrapped writer. This call and the two cancellation
		// queries below only ask it.
		mWriter.check();
	}

	@Override
	public boolean isCancelled() {
		return mWriter.isCancelled();
	}

	@Nullable
	@Override
	public String getCancellationMessage() {
		return mWriter.getCancellationMessage();
	}
}
