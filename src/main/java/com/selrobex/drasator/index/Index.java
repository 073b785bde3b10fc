package com.selrobex.drasator.index;

import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.selrobex.drasator.process.Liveness;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Being AutoCloseable, an index can be opened in a try-with-resources block.
 */
public interface Index extends AutoCloseable {

	/**
	 * Narrows the exception of AutoCloseable.close to IndexException.
	 */
	@Override
	void close() throws IndexException;

	boolean isClosed();

	IndexData getData();

	IndexState getState();

	IndexData commit(IndexDataCommit commit, Liveness liveness) throws IndexException;

	void updateMetadata(Metadata m) throws IndexException;

	/**
	 * Returns the location on disk where this index lives. This can be either the root directory
	 * of the index, or an individual file.
	 */
	Path getLocation();

	MappingDictionary getMappings();

	SelectivityStatistics getStatistics();


	//---------------
	// opening connections

	IndexConnection openConnection() throws IndexException;

	IndexConnection openConnection(IsolationLevel theLevel) throws IndexException;

	/**
	 * Return the user options associated with this index
	 */
	Metadata getOptions();

	/**
	 * Optimize the index and associated objects
	 * @param theOptions optimization directives
	 */
	void optimize(Metadata theOptions, Liveness theLiveness)
	throws IndexException;

	default long size() {
		// Reads the size stored under IndexOptions.SIZE in the options rather than counting the
		// data, so it is only as current as that option.
		return getOptions().get(IndexOptions.SIZE);
	}

	long getVersion();

	/**
	 * Gets the name of this index.
	 */
	String getName();

	PlanCache getPlanCache();

	long estimateDiskSize() throws IOException;

	NGChangeListeners getNGChangeListeners();
}
