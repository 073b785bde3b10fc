/*
 * Holds the statistics for one property: domain and range sizes, average in- and out-degrees, an
 * object-object cardinality and the range type, plus optional literal range statistics, per-object
 * counts, chain statistics and object join statistics. write emits the fixed numeric fields, then
 * a range-statistics block, then one byte packing the chain and object join markers, then the
 * chain block, and last a flagged object-count multiset. read consumes the same layout in the same
 * order. Object join statistics have no block of their own: when available they are injected into
 * a chain statistics object before writing and extracted again after reading. sizeInBytes sums the
 * same parts, so it must change whenever write does.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;

import java.io.IOException;
import java.util.function.Supplier;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;

/**
 * Statistics about a single property of the database, including its domain and range sizes, average degrees and the
 * associated chain and object join statistics.
 */
public class SinglePropertyStatistics implements Persistable {

	/**
	 * Range and domain sizes; getSize multiplies the range by the average in-degree.
	 */
	private long mRange, mDomain;
	private double mAvgInDegree, mAvgOutDegree, mObjectObjectCardinality;
	/**
	 * Null means no chain statistics were set; getChainStatistics then reports UNAVAILABLE, and
	 * getMarker treats null as the unavailable marker.
	 */
	private ChainStatistics mChainStatistics = null;
	private ObjectJoinCardinality mObjectJoinStatistics = null;
	/**
	 * Null means no per-object counts; getRawObjectCount then answers 0 and getObjectCount falls
	 * back to the rounded average in-degree.
	 */
	private ApproximateLongMultiset mObjectCounts = null;
	private PropertyStatistics.RangeType mRangeType = PropertyStatistics.RangeType.MIXED;
	private RangeStatistics mRangeStats = null;

	/**
	 * Factories indexed by marker value: 0 (available) builds a fresh object to read into, 1 gives
	 * an empty instance and 2 the unavailable one, so a decoded two-bit marker selects its factory
	 * directly.
	 */
	private static final Supplier<ChainStatistics>[] CHAIN_OBJECT_CREATORS = new Supplier[3];
	private static final Supplier<ObjectJoinCardinality>[] OBJECTSTATS_OBJECT_CREATORS = new Supplier[3];

	static {
		CHAIN_OBJECT_CREATORS[0] = () -> new PrecomputedChainStatistics(Sketches::createEmpty);
		CHAIN_OBJECT_CREATORS[1] = PrecomputedChainStatistics::empty;
		CHAIN_OBJECT_CREATORS[2] = () -> ChainStatistics.UNAVAILABLE;

		OBJECTSTATS_OBJECT_CREATORS[0] = () -> new PrecomputedObjectJoinCardinality();
		OBJECTSTATS_OBJECT_CREATORS[1] = ObjectJoinCardinality::getEmpty;
		OBJECTSTATS_OBJECT_CREATORS[2] = ObjectJoinCardinality::getUnavailable;
	}

	public SinglePropertyStatistics() {
	}

	/**
	 * Builds only the chain and object join parts from two markers, each of which must be 0, 1 or
	 * 2 to index the factory arrays; all numeric fields stay zero.
	 */
	@VisibleForTesting
	public SinglePropertyStatistics(byte theChainMarker, byte theObjectMarker) {
		assert theChainMarker < CHAIN_OBJECT_CREATORS.length && theObjectMarker < OBJECTSTATS_OBJECT_CREATORS.length;
		mChainStatistics = CHAIN_OBJECT_CREATORS[theChainMarker].get();
		mObjectJoinStatistics = OBJECTSTATS_OBJECT_CREATORS[theObjectMarker].get();
	}

	@VisibleForTesting
	public SinglePropertyStatistics(long theRange,
	                                long theDomain,
	                                double theAvgInDegree,
	                                double theAvgOutDegree,
	                                double theObjectObjectCardinality,
	                                PropertyStatistics.RangeType theRangeType,
	                                ChainStatistics theChainStatistics,
	                                ApproximateLongMultiset theObjectCounts,
	                                ObjectJoinCardinality theObjectJoinCardinality) {

		this.mRange = theRange;
		this.mDomain = theDomain;
		this.mAvgInDegree = theAvgInDegree;
		this.mAvgOutDegree = theAvgOutDegree;
		this.mObjectObjectCardinality = theObjectObjectCardinality;
		this.mRangeType = theRangeType;
		this.mChainStatistics = theChainStatistics;
		this.mObjectCounts = theObjectCounts;
		this.mObjectJoinStatistics = theObjectJoinCardinality;
	}

	protected void setObjectCounts(ApproximateLongMultiset theCounts) {
		mObjectCounts = theCounts;
	}

	public long getRawObjectCount(long theObject) {
		return mObjectCounts == null ? 0 : mObjectCounts.count(theObject);
	}

	/**
	 * The rounded average in-degree is both the answer without a multiset and the default passed
	 * to the multiset's lookup; for example, an average of 2.6 gives 3.
	 */
	public long getObjectCount(long theObject) {
		return mObjectCounts == null ? Math.round(mAvgInDegree) : mObjectCounts.count(theObject, Math.round(mAvgInDegree));
	}

	protected ApproximateLongMultiset getObjectCounts() {
		return mObjectCounts;
	}

	public double getObjectObjectCardinality() {
		return mObjectObjectCardinality;
	}

	protected void setObjectObjectCardinality(double theObjectObjectCardinality) {
		this.mObjectObjectCardinality = theObjectObjectCardinality;
	}

	protected void setAvgInDegree(double theAvgInDegree) {
		this.mAvgInDegree = theAvgInDegree;
	}

	protected void setAvgOutDegree(double theAvgOutDegree) {
		this.mAvgOutDegree = theAvgOutDegree;
	}

	protected void setChainStatistics(ChainStatistics theChainStatistics) {
		this.mChainStatistics = theChainStatistics;
	}

	protected void setObjectJoinStatistics(ObjectJoinCardinality theObjectJoinStatistics) {
		this.mObjectJoinStatistics = theObjectJoinStatistics;
	}

	public PropertyStatistics.RangeType getRangeType() {
		return mRangeType;
	}

	protected void setRangeType(PropertyStatistics.RangeType rangeType) {
		mRangeType = rangeType;
	}

	RangeStatistics getRangeStatistics() {
		return mRangeStats;
	}

	/**
	 * The array is wrapped without copying, so later changes by the caller show through.
	 */
	void setRangeStatistics(long[] stats) {
		mRangeStats = new RangeStatistics(stats);
	}

	/**
	 * Returns the average in-degree of this property, i.e. the average number of triples with this property per object.
	 * 
	 * @return the average in-degree for the given property
	 */
	public double getAverageInDegree() {
		return mAvgInDegree;
	}

	/**
	 * Returns the average out-degree of this property, i.e. the average number of triples with this property per subject.
	 * 
	 * @return the average out degree for the given property
	 */
	public double getAverageOutDegree() {
		return mAvgOutDegree;
	}

	public long getRangeSize() {
		return mRange;
	}

	protected void setRangeSize(long theRange) {
		mRange = theRange;
	}

	public long getDomainSize() {
		return mDomain;
	}

	protected void setDomainSize(long theDomain) {
		mDomain = theDomain;
	}

	public ChainStatistics getChainStatistics() {
		return mChainStatistics != null ? mChainStatistics : PrecomputedChainStatistics.UNAVAILABLE;
	}

	public ObjectJoinCardinality getObjectJoinStatistics() {
		return mObjectJoinStatistics != null ? mObjectJoinStatistics : ObjectJoinCardinality.UNAVAILABLE;
	}

	/**
	 * Four bytes for the int length prefix that write emits for every range type, plus eight bytes
	 * per stored long; for example, three longs give 4 + 24 = 28.
	 */
	private int rangeSize() {
		return 4 + (mRangeStats == null ? 0 : mRangeStats.length() * Long.BYTES);
	}

	private int chainStatisticsSize() {
		return mChainStatistics == null ? 0 : mChainStatistics.sizeInBytes();
	}

	/**
	 * Mirrors the branches of write. When real chain statistics exist, only the object join items
	 * are added, because they ride inside the chain block already counted by chainStatisticsSize.
	 * Otherwise a dummy chain block of DEFAULT_CHAINS_SIZE carries them. Empty or unavailable
	 * object join statistics add nothing.
	 */
	private int objectJoinStatisticsSize() {
		if (mChainStatistics != null && mChainStatistics.getMarker() != MARKER_EMPTY && mChainStatistics.getMarker() != MARKER_UNAVAILABLE
		    && getObjectJoinStatistics().getMarker() == MARKER_AVAILABLE) {
			// object join statistics are injected into the existing chain statistics
			return mObjectJoinStatistics.itemsSizeInBytes();
		}
		if (getObjectJoinStatistics().getMarker() == MARKER_AVAILABLE) {
			// a dummy chain statistics object is written to carry the object join statistics
			return DEFAULT_CHAINS_SIZE + mObjectJoinStatistics.itemsSizeInBytes();
		}
		return 0;
	}

	/**
	 * One flag byte always, plus a long and the multiset's own size when counts are present.
	 */
	private int objectCountsSize() {
		return Byte.BYTES + (mObjectCounts == null ? 0 : Long.BYTES + mObjectCounts.sizeInBytes());
	}

	/**
	 * Estimated number of triples, truncated toward zero; a range of 10 with an average in-degree
	 * of 2.5 gives 25.
	 */
	public long getSize() {
		return (long) (mRange * mAvgInDegree);
	}

	/**
	 * The terms cover what write emits: two degree doubles, the range and domain longs, the
	 * object-object double, the range-type short, then object counts, the marker byte, range
	 * statistics, and the chain and object join blocks.
	 */
	public int sizeInBytes() {
		return Double.BYTES * 2 + Long.BYTES * 2 + Double.BYTES + Short.BYTES + objectCountsSize() + Byte.BYTES + rangeSize() + chainStatisticsSize() + objectJoinStatisticsSize();
	}

	@Override
	public String toString() {
		return String.format("Domain: %d, Range: %d, avg in-degree: %.2f, avg out-degree: %.2f, type: %s", mDomain, mRange, mAvgInDegree, mAvgOutDegree, mRangeType);
	}

	private static final byte MARKER_AVAILABLE = 0; // available statistics
	private static final byte MARKER_EMPTY = 1; // present but empty statistics
	private static final byte MARKER_UNAVAILABLE = 2; // unavailable statistics
	/**
	 * Size of the carrier chain written when object join statistics must be stored without real
	 * chain statistics.
	 */
	static final int DEFAULT_CHAINS_SIZE = PrecomputedChainStatistics.createWithDummy().sizeInBytes();

	/**
	 * For example, chain marker 1 (empty) and object join marker 2 (unavailable) give 1 + (2 << 2)
	 * = 9, binary 1001; getChainMarker(9) returns 1 and getObjectJoinMarker(9) returns 2.
	 */
	protected static byte combineMarkers(byte theChainMarker, byte theObjectMarker) {
		// each marker has at most 4 values and fits within 2 bits
		assert theChainMarker < 4 && theObjectMarker < 4;
		return (byte) (theChainMarker + (theObjectMarker << 2)); // chain marker in the low 2 bits, object join marker in the next 2 bits
	}

	/**
	 * A null part counts as unavailable, so a record with neither part encodes as 2 + (2 << 2) =
	 * 10.
	 */
	private byte getMarker() {
		return combineMarkers(mChainStatistics != null ? mChainStatistics.getMarker() : MARKER_UNAVAILABLE, mObjectJoinStatistics != null ? mObjectJoinStatistics.getMarker() : MARKER_UNAVAILABLE);
	}

	protected static byte getChainMarker(byte theMarker) {
		byte mask = (byte) 0b0000_0011;
		return (byte) (theMarker & mask);
	}

	protected static byte getObjectJoinMarker(byte theMarker) {
		byte mask = (byte) 0b0000_1100;
		return (byte) ((byte) (theMarker & mask) >> 2);
	}

	/**
	 * The field order here must match read exactly, and sizeInBytes must count the same bytes.
	 */
	@Override
	public void write(ByteWriter theWriter) throws IOException {
		theWriter.writeDouble(mAvgInDegree);
		theWriter.writeDouble(mAvgOutDegree);

		theWriter.writeLong(mRange);
		theWriter.writeLong(mDomain);

		theWriter.writeDouble(mObjectObjectCardinality);
		theWriter.writeShort(PropertyStatistics.RangeType.to(mRangeType));

		// The int length is written for every range type so read can always consume it; only
		// literal ranges carry longs after it.
		assert mRangeStats == null || mRangeType == PropertyStatistics.RangeType.LITERAL;
		if (mRangeType == PropertyStatistics.RangeType.LITERAL) {
			if (mRangeStats != null) {
				theWriter.writeInt(mRangeStats.length());
				mRangeStats.write(theWriter);
			} else {
				theWriter.writeInt(0);
			}
		} else {
			theWriter.writeInt(0);
		}

		boolean injectedObjectJoinStats = false;

		byte combinedMarker = getMarker();
		byte chainMarker = getChainMarker(combinedMarker);
		byte objectMarker = getObjectJoinMarker(combinedMarker);

		theWriter.writeByte(combinedMarker);
		// Without object join statistics the marker already records them as unavailable, so the
		// chain block is written unchanged.
		if (mChainStatistics != null && mObjectJoinStatistics == null) {
			mChainStatistics.write(theWriter);
		} else if (mChainStatistics != null) {
			if (objectMarker == MARKER_AVAILABLE) {
				if (chainMarker == MARKER_EMPTY || chainMarker == MARKER_UNAVAILABLE) {
					// Empty or unavailable chain statistics cannot carry the injected items, so a
					// dummy full chain object replaces them for this write.
					mChainStatistics = PrecomputedChainStatistics.createWithDummy();
				}
				// inject them into chain statistics and store in the same format
				mChainStatistics.injectObjectJoinStatistics(mObjectJoinStatistics);
				injectedObjectJoinStats = true;
			}
			mChainStatistics.write(theWriter);

			if (injectedObjectJoinStats) {
				// Pulls the injected statistics out again and turns the chain statistics back into
				// the kind the original marker names, so writing leaves this object's marker
				// unchanged; the assertion below checks it.
				mChainStatistics = mChainStatistics.extractObjectJoinStatistics(ObjectJoinCardinality.getUnavailable(), chainMarker);
			}

			assert mChainStatistics.getMarker() == chainMarker;
		} else {
			// No chain block is written when the object join statistics are empty or unavailable;
			// the marker byte alone records that state.
			if (getObjectJoinStatistics().getMarker() == MARKER_AVAILABLE) {
				// if there is no chain statistics but we have correct Object join to be written, build pseudo-chain statistics and write them out
				ChainStatistics tmpChainStats = PrecomputedChainStatistics.createWithDummy();
				tmpChainStats.injectObjectJoinStatistics(mObjectJoinStatistics);
				tmpChainStats.write(theWriter);
			} // else don't write anything out since object join stats are either empty OR not available therefore there is effectively no statistics
		}

		// Flag 0 means a multiset follows; flag 1 means none.
		if (mObjectCounts != null) {
			theWriter.writeByte((byte) 0);
			LongSetsIO.writeApproximateMultiset(theWriter, mObjectCounts);
		} else {
			theWriter.writeByte((byte) 1);
		}
	}

	@Override
	public void read(ByteReader theReader) throws IOException {
		mAvgInDegree = theReader.readDouble();
		mAvgOutDegree = theReader.readDouble();

		mRange = theReader.readLong();
		mDomain = theReader.readLong();

		mObjectObjectCardinality = theReader.readDouble();
		mRangeType = PropertyStatistics.RangeType.of(theReader.readShort());

		final int rangeStatsLen = theReader.readInt();
		// A length of zero leaves the range statistics as they were before reading.
		if (rangeStatsLen > 0) {
			assert mRangeType == PropertyStatistics.RangeType.LITERAL;
			RangeStatistics rangeStats = new RangeStatistics(new long[rangeStatsLen]);
			rangeStats.read(theReader);
			mRangeStats = rangeStats;
		}

		final byte aMarker = theReader.readByte();

		byte chainMarker = getChainMarker(aMarker);
		byte objectMarker = getObjectJoinMarker(aMarker);

		// A value of 3 in either two-bit marker has no factory. With assertions off, both parts
		// fall back to empty instances and no chain bytes are read.
		if (chainMarker >= CHAIN_OBJECT_CREATORS.length || objectMarker >= OBJECTSTATS_OBJECT_CREATORS.length) {
			assert false : "Invalid byte marker: " + aMarker;
			mChainStatistics = ChainStatistics.empty();
			mObjectJoinStatistics = ObjectJoinCardinality.getEmpty();
		} else {
			mChainStatistics = CHAIN_OBJECT_CREATORS[chainMarker].get();
			mObjectJoinStatistics = OBJECTSTATS_OBJECT_CREATORS[objectMarker].get();

			// object join statistics were written inside chain statistics, so read them through a full chain statistics object
			if (objectMarker == MARKER_AVAILABLE) {
				// When object join statistics were written, they sit inside a full chain block, so
				// that block must be read through a full chain object whatever the chain marker
				// says.
				mChainStatistics = CHAIN_OBJECT_CREATORS[MARKER_AVAILABLE].get();
			}

			mChainStatistics.read(theReader);
			// Moves the injected items into the object join instance chosen by the marker and
			// turns the chain statistics back into the kind the chain marker names.
			mChainStatistics = mChainStatistics.extractObjectJoinStatistics(mObjectJoinStatistics, chainMarker);
		}

		// Any nonzero flag yields a dummy multiset rather than null.
		if (theReader.readByte() == 0) {
			mObjectCounts = LongSetsIO.readApproximateMultiset(theReader, Sketches::createEmpty);
		} else {
			mObjectCounts = ApproximateLongMultiset.dummy();
		}
	}

	/**
	 * Stores range statistics.
	 * 
	 */
	static final class RangeStatistics implements Persistable {
		/**
		 * The length is not stored by this class; the enclosing record writes it before these
		 * values, and read must size the array from it.
		 */
		final long[] mStats;

		RangeStatistics(long[] stats) {
			mStats = stats;
		}

		long[] getData() {
			return mStats;
		}

		@Override
		public void write(ByteWriter theWriter) throws IOException {
			for (long aStat : mStats) {
				theWriter.writeLong(aStat);
			}
		}

		/**
		 * Fills the existing array in place, so its length decides how many longs are consumed.
		 */
		@Override
		public void read(ByteReader theReader) throws IOException {
			for (int i = 0; i < mStats.length; i++) {
				mStats[i] = theReader.readLong();
			}
		}

		int length() {
			return mStats.length;
		}
	}
}
