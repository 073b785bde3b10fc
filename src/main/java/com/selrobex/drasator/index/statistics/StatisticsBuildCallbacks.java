package com.selrobex.drasator.index.statistics;

import com.selrobex.drasator.index.IndexOrder;

import java.util.Collection;

/**
 * A set of callbacks used during the process of building statistics to signal interested listeners of particular events being processed and the statistics which are being updated. They are invoked as
 * soon as the particular statistics were reported.
 * 
 * @param <CS> the type of characteristic sets at the core of the build process
 * @param <T> the type of {@link CharacteristicSets} produced
 */
public interface StatisticsBuildCallbacks<CS extends CharacteristicSet, T extends CharacteristicSets<CS>> {

	/**
	 * Emitted when the characteristic sets are built or modified.
	 * 
	 * @param theCharacteristicSets the resulting characteristic sets
	 */
	void characteristicSets(Collection<CS> theCharacteristicSets);

	/**
	 * Sets total data size callback.
	 * 
	 * @param theDataSize the total size of the data
	 */
	void dataSize(long theDataSize);

	/**
	 * Sets size of the specific index callback by its order.
	 * 
	 * @param theOrder the order of the index to set
	 * @param theSize the new size of the index
	 */
	void indexSize(IndexOrder theOrder, long theSize);

	/**
	 * Emitted when statistics for graphs have been reported.
	 * 
	 * @param theContextsCallback the update
	 */
	void contexts(ContextStatistics theContextsCallback);

	/**
	 * Emitted when the {@link TriplePatternStatistics} have been reported.
	 * 
	 * @param theTriplePatternStatistics the update
	 */
	void triplePatterns(TriplePatternStatistics theTriplePatternStatistics);

	/**
	 * Sets properties statistics callback.
	 * 
	 * @param theStats the statistics map
	 */
	void properties(IndexedStatisticsMap<SinglePropertyStatistics> theStats);

	/**
	 * Invoked when new chain statistics are generated or modified.
	 * 
	 * @param theChainStatistics the new chain statistics
	 */
	void chains(IndexedStatisticsMap<PrecomputedChainStatistics> theChainStatistics);

	/**
	 * Invoked when the chain statistics should be reset.
	 */
	void resetChains();

	/**
	 * Invoked when the object join statistics should be reset.
	 */
	void resetObjectJoinStatistics();

	/**
	 * Invoked when new {@link ObjectJoinCardinality} statistics are generated or modified.
	 * 
	 * @param theObjectJoinStatistics the new object join statistics
	 */
	void objectJoinStatistics(IndexedStatisticsMap<PrecomputedObjectJoinCardinality> theObjectJoinStatistics);

	/**
	 * Invoked when the statistics building was successfully completed.
	 */
	void onSuccess();

	/**
	 * Invoked in case of a failure during building process.
	 * 
	 * @param theError the error representing the failure
	 */
	void onError(Throwable theError);
}
