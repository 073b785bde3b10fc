package com.selrobex.drasator.index.statistics;

/**
 * Notifies about a specific type of update of statistics. These events are not necessarily distinct, and an update of one group of
 * statistics may be accompanied by events for other groups.
 * 
 */
public enum StatisticsUpdateEvent {
	/** Characteristic sets were changed */
	CharacteristicSets,

	/** Chains statistics were changed */
	ChainStatistics,

	/** Statistics of individual properties */
	PropertyStatistics,

	/** Statistics describing triple pattern cardinalities */
	TriplePatternStatistics,

	/** Object join cardinality statistics */
	ObjectJoinCardinalityStatistics,

	/** Statistics describing graphs */
	ContextStatistics,

	/** All statistics */
	GeneralStatistics,

	/** Size of the data **/
	DataSize,

	/** Size of the index **/
	IndexSize
}
