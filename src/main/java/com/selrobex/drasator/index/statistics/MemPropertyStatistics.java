/*
 * Keeps per-property statistics in a map from property id to SinglePropertyStatistics and derives
 * query-wide figures from them. The static merge and reset methods each build a new map and wrap
 * it in a new instance whose chain totals are empty and whose average degrees are 1.0.
 * initialize() must then be called to get an instance that holds weighted average degrees,
 * per-property chain totals and the object-join sum. The chain getters read those totals and fall
 * back to property size times a global average degree for properties that have none. The instance
 * returned by initialize() shares the same backing map, so close() on either one empties both.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.carrotsearch.hppc.cursors.LongObjectCursor;
import com.carrotsearch.hppc.procedures.LongObjectProcedure;
import com.selrobex.common.base.SystemUtil;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;

import shadow.com.google.common.google.common.collect.Iterators;

public class MemPropertyStatistics implements PropertyStatistics {

	/**
	 * Read once at class load from a system property, defaulting to 1024; the object-join builder
	 * uses it as its cap on distinct predicates per object and as the size limit of its sampled
	 * map.
	 */
	static final int MAX_PROPERTIES = SystemUtil.getPropertyAsInt("com.drasator.query.statistics.properties.limit", 1024);

	/**
	 * Default backing map to store individual {@link SinglePropertyStatistics}
	 */
	private final LongObjectMap<SinglePropertyStatistics> mStatisticsMap;

	/**
	 * Global average inDegree
	 */
	private final double mGlobalAvgInDegree;

	/**
	 * Global average outDegree
	 */
	private final double mGlobalAvgOutDegree;

	/**
	 * Map associating predicates to the number of their occurrences in
	 * joins
	 */
	private final LongObjectMap<AggregatedChainCounts> mAggChainCounts;

	/**
	 * Upper bound on object-join cardinalities
	 */
	private final Long mObjectJoinCardinalitySum;

	/**
	 * Default constructor, prepares the output, also can be used for testing
	 */
	protected MemPropertyStatistics() {
		// Leaves both maps null; size(), forEach() and forProperty() check for that, while the
		// chain getters and close() read the maps directly.
		this(null, null, 1.0, 1.0, 0);
	}

	/**
	 * Creates statistics backed by the given map
	 */
	public MemPropertyStatistics(LongObjectMap<SinglePropertyStatistics> theStatisticsMap) {
		// Chain totals start empty and both average degrees start at 1.0, so until initialize()
		// runs every chain getter returns the plain property size.
		this(theStatisticsMap, new LongObjectHashMap<>(), 1.0, 1.0, 0);
	}

	/**
	 * Constructor
	 */
	private MemPropertyStatistics(LongObjectMap<SinglePropertyStatistics> theStatisticsMap,
										  LongObjectMap<AggregatedChainCounts> theCompositionDegreesMap,
										  double theGlobalAvgInDegree,
										  double theGlobalAvgOutDegree,
										  long theObjectJoinCardinalitySum) {
		mStatisticsMap = theStatisticsMap;
		mGlobalAvgInDegree = theGlobalAvgInDegree;
		mGlobalAvgOutDegree = theGlobalAvgOutDegree;
		mAggChainCounts = theCompositionDegreesMap;
		mObjectJoinCardinalitySum = theObjectJoinCardinalitySum;
	}

	@Override
	public MemPropertyStatistics initialize() {

		// Degrees are weighted by property size: sizes 10 and 30 with average in-degrees 2 and 4
		// give (20 + 120) / 40 = 3.5.
		double weightedInDegreeTotal = 0;
		double weightedOutDegreeTotal = 0;
		long totalSize = 0;
		long objectJoinCardinalitySum = 0;

		final LongObjectMap<AggregatedChainCounts> aggChainMap = new LongObjectHashMap<>();

		for(final LongObjectCursor<SinglePropertyStatistics> cursor : mStatisticsMap){
			final SinglePropertyStatistics propertyStat = cursor.value;
			final long property = cursor.key;
			final long propertyCardinality = propertyStat.getSize();
			weightedInDegreeTotal += propertyCardinality*propertyStat.getAverageInDegree();
			weightedOutDegreeTotal += propertyCardinality*propertyStat.getAverageOutDegree();
			totalSize += propertyCardinality;
			final ChainStatistics chainStat = propertyStat.getChainStatistics();

			// We must have gather statistics for the chains plan
			if(chainStat != ChainStatistics.UNAVAILABLE){
				// The left property gets an entry even when it has no composing properties, so its
				// left count reads 0 instead of falling back to the size estimate.
				AggregatedChainCounts leftChainCounts = aggChainMap.get(property);

				if(leftChainCounts == null){
					leftChainCounts = new AggregatedChainCounts();
					aggChainMap.put(property, leftChainCounts);
				}

				// Each composition count is credited twice: to the right property's right total
				// and to this property's left total.
				for(final long rightProperty : chainStat.getComposingProperties()){
					AggregatedChainCounts chainCounts = aggChainMap.get(rightProperty);

					final long chainCount = chainStat.countCompositions(rightProperty, 0L, -1L);
					if(chainCounts == null){
						chainCounts = new AggregatedChainCounts();
						chainCounts.mTotalRightCompositions += chainCount;
						aggChainMap.put(rightProperty, chainCounts);
					} else{
						chainCounts.mTotalRightCompositions += chainCount;
					}
					leftChainCounts.mTotalLeftCompositions += chainCount;
				}
				aggChainMap.put(property, leftChainCounts);
			}

			// Sum across all object-join statistics except in the general cases
			// where a join isn't available for any of the properties
			if(propertyStat.getObjectJoinStatistics().getMarker() == ObjectJoinCardinality.NON_EMPTY_MARKER){
				// Adds twice the total join cardinality, then takes off the property's own entry
				// once; a total of 10 with a self entry of 4 adds 2*10 - 4 = 16.
				objectJoinCardinalitySum += 2L*propertyStat.getObjectJoinStatistics().getTotalJoinCardinality();
				objectJoinCardinalitySum -= propertyStat.getObjectJoinStatistics().getJoinCardinality(property);
			}
		}

		// With no entries or only zero sizes, the averages become 0 rather than the 1.0 used
		// before initialization, which avoids dividing by zero.
		return new MemPropertyStatistics(mStatisticsMap, aggChainMap, totalSize > 0 ? weightedInDegreeTotal/totalSize : 0,
											 totalSize > 0 ? weightedOutDegreeTotal/totalSize : 0, objectJoinCardinalitySum);
	}

	@Override
	public double getLeftChainsCount(final long property) {
		// Uses the total recorded by initialize() when there is one; otherwise estimates size
		// times the global average out-degree, so size 50 with an average of 2.5 gives 125.
		final AggregatedChainCounts chainCounts = mAggChainCounts.get(property);
		if(chainCounts != null){
			return chainCounts.mTotalLeftCompositions;
		} else {
			SinglePropertyStatistics propertyStat = forProperty(property);
			return propertyStat.getSize()*mGlobalAvgOutDegree;
		}
	}

	@Override
	public double getRightChainsCount(final long property) {
		// Mirrors getLeftChainsCount but falls back on the global average in-degree.
		final AggregatedChainCounts chainCounts = mAggChainCounts.get(property);
		if(chainCounts != null){
			return chainCounts.mTotalRightCompositions;
		} else {
			SinglePropertyStatistics propertyStat = forProperty(property);
			return propertyStat.getSize()*mGlobalAvgInDegree;
		}
	}

	@Override
	public long getObjectJoinCardinalitySum() {
		return mObjectJoinCardinalitySum;
	}

	@Override
	public double getAvgInDegree() {
		return mGlobalAvgInDegree;
	}

	@Override
	public double getAvgOutDegree() {
		return mGlobalAvgOutDegree;
	}

	public static PropertyStatistics mergeBase(PropertyStatistics theStatistics, IndexedStatisticsMap<SinglePropertyStatistics> theNewBaseStatistics) {
		// Only properties present in the new base statistics are kept; old chains are carried over
		// when their marker is 0 and old object-join data when marked NON_EMPTY_MARKER, otherwise
		// theStatsObject keeps its own.
		LongObjectMap<SinglePropertyStatistics> aPropStatsMap = new LongObjectHashMap<>(theNewBaseStatistics.size());

		theNewBaseStatistics.forEach((theProperty, theStatsObject) -> {
			SinglePropertyStatistics aPrevious = theStatistics.forProperty(theProperty);

			if (aPrevious.getChainStatistics().getMarker() == 0) {
				theStatsObject.setChainStatistics(aPrevious.getChainStatistics());
			}

			if (aPrevious.getObjectJoinStatistics().getMarker() == ObjectJoinCardinality.NON_EMPTY_MARKER) {
				theStatsObject.setObjectJoinStatistics(aPrevious.getObjectJoinStatistics());
			}

			aPropStatsMap.put(theProperty, theStatsObject);
		});

		return new MemPropertyStatistics(aPropStatsMap);
	}

	public static PropertyStatistics mergeChains(PropertyStatistics theStatistics, IndexedStatisticsMap<PrecomputedChainStatistics> theNewChainStatistics) {
		// Starts from every existing entry so properties without new chains keep their data; a
		// property found only in the new chains gets a fresh SinglePropertyStatistics.
		LongObjectMap<SinglePropertyStatistics> aPropStatsMap = new LongObjectHashMap<>(theStatistics.size());

		theStatistics.forEach(aPropStatsMap::put);

		theNewChainStatistics.forEach((theProperty, theChains) -> {
			SinglePropertyStatistics aBaseStats = aPropStatsMap.get(theProperty);

			if (aBaseStats == null) {
				aBaseStats = new SinglePropertyStatistics();
			}

			// Sets the chains on the stored object itself, so when the source is a
			// MemPropertyStatistics, whose forEach hands out its own map values, the source sees
			// the change too.
			aBaseStats.setChainStatistics(theChains);

			aPropStatsMap.put(theProperty, aBaseStats);
		});

		return new MemPropertyStatistics(aPropStatsMap);
	}

	public static PropertyStatistics mergeObjectJoinStatistics(PropertyStatistics theStatistics, IndexedStatisticsMap<PrecomputedObjectJoinCardinality> theNewObjectJoinStatistics) {
		// Same pattern as mergeChains, applied to object-join statistics instead of chains.
		final LongObjectMap<SinglePropertyStatistics> aPropStatsMap = new LongObjectHashMap(theStatistics.size());

		theStatistics.forEach(aPropStatsMap::put);

		theNewObjectJoinStatistics.forEach((aProperty, aStatistic) -> {
			SinglePropertyStatistics aBaseStats = aPropStatsMap.get(aProperty);

			if (aBaseStats == null) {
				aBaseStats = new SinglePropertyStatistics();
			}

			aBaseStats.setObjectJoinStatistics(aStatistic);

			aPropStatsMap.put(aProperty, aBaseStats);
		});

		return new MemPropertyStatistics(aPropStatsMap);
	}

	public static PropertyStatistics resetChains(PropertyStatistics theStatistics) {
		return reset(theStatistics, true, false);
	}

	public static PropertyStatistics resetObjectJoinStatistics(PropertyStatistics theStatistics) {
		return reset(theStatistics, false, true);
	}

	/**
	 * Marks the chosen statistics unavailable on each existing object in place rather than on
	 * copies, then wraps them in a new instance that needs initialize() again.
	 */
	private static PropertyStatistics reset(PropertyStatistics theStatistics, boolean resetChains, boolean resetObjectJoin) {
		LongObjectMap<SinglePropertyStatistics> aPropStatsMap = new LongObjectHashMap(theStatistics.size());

		theStatistics.forEach((aProperty, aStatistic) -> {
			if (resetChains) {
				aStatistic.setChainStatistics(PrecomputedChainStatistics.UNAVAILABLE);
			}

			if (resetObjectJoin) {
				aStatistic.setObjectJoinStatistics(ObjectJoinCardinality.UNAVAILABLE);
			}

			aPropStatsMap.put(aProperty, aStatistic);
		});

		return new MemPropertyStatistics(aPropStatsMap);
	}

	@Override
	public Iterator<Map.Entry<Long, SinglePropertyStatistics>> iterator() {
		// HPPC reuses its cursor object while iterating, so key and value are copied into a
		// separate immutable entry for each element.
		return Iterators.transform(mStatisticsMap.iterator(),
										   cursor -> new AbstractMap.SimpleImmutableEntry<>(cursor.key, cursor.value));
	}

	@Override
	public void forEach(LongStatisticsConsumer<SinglePropertyStatistics> theConsumer) {
		if (mStatisticsMap != null) {
			// The cast selects HPPC's LongObjectProcedure overload of forEach for the method
			// reference.
			mStatisticsMap.forEach((LongObjectProcedure<SinglePropertyStatistics>) theConsumer::consume);
		}
	}

	@Override
	public int size() {
		return mStatisticsMap == null ? 0 : mStatisticsMap.size();
	}

	public static PropertyStatistics empty() {
		return new MemPropertyStatistics(new LongObjectHashMap<>());
	}

	@Override
	public SinglePropertyStatistics forProperty(long theProperty) {
		if (mStatisticsMap == null) {
			// Never returns null: a missing map and an unknown property both get a new default
			// SinglePropertyStatistics, which is not stored.
			return new SinglePropertyStatistics();
		}

		SinglePropertyStatistics aStats = mStatisticsMap.get(theProperty);
		return aStats != null ? aStats : new SinglePropertyStatistics();
	}

	@Override
	public void close() throws Exception {
		// The map is shared with instances produced by initialize(), so closing any of them
		// empties all of them.
		mStatisticsMap.clear();
	}

	/**
	 * Helper object to hold right and left composition counts of a property joined with another property
	 */
	private static final class AggregatedChainCounts {
		/**
		 * Total number of times this property appeared as the left side of a join with another property
		 */
		long mTotalLeftCompositions = 0;

		/**
		 * Total number of times another property appeared as the right side of a join with this property
		 */
		long mTotalRightCompositions = 0;
	}
}
