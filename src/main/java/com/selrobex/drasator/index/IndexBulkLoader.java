/*
 * The contract of a bulk load. Callers fill the dictionary builder and the quad updater, then call
 * build once to get the finished index. Loading stages are printed to the optional progress
 * stream, and events go to the registered listeners. The cancel check lets a long load stop early.
 */
package com.selrobex.drasator.index;

import java.io.PrintStream;
import java.util.Optional;

import com.drasator.stark.Namespace;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.dictionary.MappingDictionaryBuilder;
import com.selrobex.drasator.metadata.Metadata;

/**
 * Creates a new index from data given in bulk: values go to the {@link #getMappings() dictionary}, quads to the
 * {@link #updater() updater}, and {@link #build()} builds the indexes, the statistics and the index itself.
 */
public interface IndexBulkLoader extends AutoCloseable {

	/**
	 * The stages of a bulk load, as reported to the progress reporter
	 */
	enum LOADING_STAGE {
		PARSING,
		INDEXING,
		STATISTICS
	}

	/**
	 * The events of a bulk load sent to the {@link EventListener}s
	 */
	enum IndexBulkLoadingEvent {
		DictionaryBuilt,
		IndexBuilt,
		IndexingError,
		StatisticsComputed,
		StatisticsError
	}

	/**
	 * Notified of the events of a bulk load, on the loading thread
	 */
	interface EventListener {
		/**
		 * Runs on the loading thread, so a slow listener holds up the load.
		 */
		void onEvent(IndexBulkLoadingEvent theEvent);
	}

	/**
	 * @return the cancellation check of the load
	 */
	CancelCheck getCancelCheck();

	/**
	 * @return the dictionary the values of the data are added to
	 */
	MappingDictionaryBuilder getMappings();

	/**
	 * @return the updater the quads of the data are added to
	 */
	IndexUpdater<Quad> updater();

	/**
	 * Build the index from the data added
	 */
	Index build() throws IndexException;

	/**
	 * @return where to print the progress of the load, if anywhere
	 */
	Optional<PrintStream> getProgressOutput();

	void addNamespace(String thePrefix, String theNamespace);

	Iterable<Namespace> getNamespaces();

	/**
	 * @return the options of the index
	 */
	Metadata getOptions();

	void registerListener(EventListener theListener);

	/**
	 * Overrides AutoCloseable.close without a throws clause, so closing a loader in
	 * try-with-resources needs no checked-exception handling.
	 */
	@Override
	void close();
}
