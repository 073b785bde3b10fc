/*
 * Forwards every IndexReader query to the one reader given at construction, with no caching. Each
 * call therefore reflects the delegate's state at that moment. Subclasses override selected
 * methods and use the protected field for the rest.
 */
package com.selrobex.drasator.index.impl;

import com.selrobex.drasator.index.BinaryIndex;
import com.selrobex.drasator.index.ContextIndex;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.TernaryIndex;
import com.selrobex.drasator.index.UnaryIndex;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.cache.PlanCache;

import java.util.Set;

public class DelegatingIndexReader implements IndexReader {
	/**
	 * The delegate index
	 */
	protected final IndexReader mReader;


	/**
	 * Creates a new {@link com.selrobex.drasator.index.impl.DelegatingIndexReader} to delegate to the specified {@link IndexReader}.
	 * @param theReader
	 */
	public DelegatingIndexReader(final IndexReader theReader) {
		// Only the reference is kept, so the wrapper shares the wrapped reader's state and
		// lifetime.
		mReader = theReader;
	}

	@Override
	public PlanCache getPlanCache() {
		return mReader.getPlanCache();
	}

	public void close() throws IndexException {
		// Closing the wrapper closes the wrapped reader.
		mReader.close();
	}

	public MappingDictionary getMappings() {
		return mReader.getMappings();
	}

	/**
	 * Returns the statistics about this reader index.
	 * @return the delegate's statistics
	 */
	public SelectivityStatistics getStatistics(){
		return mReader.getStatistics();
	}

	public boolean isOpen() {
		return mReader.isOpen();
	}


	public long estimatedSize(){
		return mReader.estimatedSize();
	}

	public BinaryIndex getBinaryIndex(final IndexOrder theOrder){
		// The order is passed on as given. Which orders exist is whatever the delegate reports
		// from getOrders().
		return mReader.getBinaryIndex(theOrder);
	}
	public TernaryIndex getTernaryIndex(final IndexOrder theOrder){
		return mReader.getTernaryIndex(theOrder);
	}
	public UnaryIndex getUnaryIndex(final IndexOrder theOrder){
		return mReader.getUnaryIndex(theOrder);
	}
	public ContextIndex getContextIndex(){
		return mReader.getContextIndex();
	}

	public Set<IndexOrder> getOrders() {
		return mReader.getOrders();
	}

	public boolean isEmpty() {
		return mReader.isEmpty();
	}

	public boolean hasSingleContext() {
		return mReader.hasSingleContext();
	}

	/**
	 * No hasSingleContext() check is made here. Whatever the delegate returns or throws for a
	 * reader with several contexts passes straight through.
	 */
	public long getSingleContext() {
		return mReader.getSingleContext();
	}

	@Override
	public Metadata getIndexMetadata() {
		return mReader.getIndexMetadata();
	}
}
