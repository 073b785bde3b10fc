/*
 * Maps node ids to path info (a depth plus a list of edge solutions), holding recent entries in a
 * bounded in-memory cache and spilling them into a DefaultHashTable when the cache fills. Writes
 * go through put or addEdge into the cache; once it holds CACHE_CAPACITY entries, every cached
 * entry is serialized through PathInfoIO and a flyweight byte reader into the table, and the cache
 * is emptied. Lookups through apply switch the table into reading mode, then merge the cache entry
 * with every table record for the node; a later flush stops reading mode again. Records are laid
 * out as the node long, then a long packing depth and edge count, then each edge's longs, and the
 * comparator and hashers key on the first long only.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;
import com.selrobex.memory.accessor.impl.byteaccessors.ByteArrayAccessor;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.Hasher;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.hashtable.DefaultHashTable;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.MemoryPathInfoMap;
import com.selrobex.drasator.plan.eval.operator.impl.NodePathInfo;
import com.selrobex.drasator.plan.eval.operator.impl.PathInfo;
import com.selrobex.drasator.plan.eval.operator.impl.PathInfoMap;

import java.io.IOException;
import java.util.List;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.primitives.Longs;

/**
 * <p>
 * Memory managed implementation of {@code PathInfoMap}
 * </p>
 */
public class MMPathInfoMap implements PathInfoMap {

    /**
     * maximum number of items to cache in the hash map in memory
     */
    private static final int CACHE_CAPACITY = SystemUtil.getPropertyAsInt("com.drasator.query.paths.cache.size", 1024);

    /**
     * hash map serving as a cache for new entries
     */
    private MemoryPathInfoMap mCache;

    /**
     * spillable data structure
     */
    private final DefaultHashTable mTable;

    /**
     * solution factory used to create the solutions holding edges read back from the table
     */
    private final SolutionFactory<?> mSolutionFactory;

    /**
     * i/o for solutions
     */
    private final SolutionIO<Solution> mSolutionIO;

    /**
     * i/o for path info tuples
     */
    private final PathInfoIO mPathInfoIO;

    /**
     * object being read or written
     */
    private final NodePathInfo mMutablePlanInfo = new NodePathInfo(-3, new PathInfo(0));

    /**
     * true if closed
     */
    private boolean mClosed = false;

    /**
     * true if the table has been put into reading mode
     */
    private boolean mReadReady = false;

    /**
     * true if there is anything in the table
     */
    private boolean mSpillableNonEmpty;

    /**
     * Uses the default cache capacity, read from the system property
     * com.drasator.query.paths.cache.size (1024 if unset).
     */
    private MMPathInfoMap(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemType, SolutionFactory<?> theSolutionFactory, OperationTracker theTracker) {
        this(theSpillingBufferSize, theMemoryContext, theMemType, theSolutionFactory, CACHE_CAPACITY, theTracker);
    }

    /**
     * Creates the spillable table keyed by node through PathInfoComparator, and sizes the
     * in-memory cache by theCacheCapacity.
     */
    MMPathInfoMap(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemType, SolutionFactory<?> theSolutionFactory, int theCacheCapacity, OperationTracker theTracker) {
        mTable = new DefaultHashTable(theSpillingBufferSize, theMemoryContext, new PathInfoComparator(), theTracker);
        mSolutionFactory = theSolutionFactory;
        // Must be assigned before PathInfoIO is built below, because each FlyweightPathInfoReader
        // reads mSolutionIO.byteSize() and its long accessor in its field initializers.
        mSolutionIO = theSolutionFactory.getSolutionIO();
        // The table is created once here; reset calls mTable.reset instead of creating it again.
        mTable.createHashTable();
        mPathInfoIO = new PathInfoIO();
        mSpillableNonEmpty = false;
        mCache = new MemoryPathInfoMap(theCacheCapacity);
    }

    @Override
    public void reset() {
        // Dropping the reading-mode flag makes the next apply call mTable.start again.
        mReadReady = false;
        mTable.reset();
        mMutablePlanInfo.setNode(-3);
        mMutablePlanInfo.setPathInfo(new PathInfo(0));
        // Without clearing this flag, apply would still look up the reset table on every call.
        mSpillableNonEmpty = false;
        mCache.reset();
    }

    @Override
    public void put(long theNode, PathInfo thePathInfo) {
        // Flushes only when the cache is full. For example, with the default 1024, the 1025th put
        // moves the 1024 cached entries into the table and leaves the cache holding just the new
        // one.
        if (mCache.size() >= CACHE_CAPACITY) {
            // The table is taken out of reading mode with stop before entries are written; the
            // next apply calls start again.
            if (mReadReady) {
                mTable.stop();
                mReadReady = false;
            }
            // Each entry becomes its own table record, so a node flushed in several rounds has
            // several records, which apply later merges.
            mCache.forEach(this::putSpillable);
            mCache.reset();
        }
        mCache.put(theNode, thePathInfo);
    }

    /**
     * Wraps the entry in a new NodePathInfo and hands the table the shared PathInfoIO reader,
     * which produces the record bytes on demand; I/O failures surface as OperatorException.
     */
    private void putSpillable(long theNode, PathInfo thePathInfo) {
        NodePathInfo aPathInfo = new NodePathInfo(theNode, thePathInfo);
        try {
            mTable.put(mPathInfoIO.getReader(aPathInfo));
            // Set only after a successful put, so apply skips the table lookup while nothing has
            // been spilled since construction or reset.
            mSpillableNonEmpty = true;
        } catch (IOException e) {
            throw new OperatorException(e);
        }
    }

    @Override
    public Solution addEdge(long theNode, PathInfo thePathInfo, Solution theEdge) {
        // The stored copy is separate from the caller's solution, which is returned unchanged.
        Solution aCopy = theEdge.copy();
        PathInfo aCached = mCache.apply(theNode);
        // A cached entry is changed in place and keeps its depth. Only when the node is not cached
        // is a new entry created with thePathInfo's depth, even if the node already has spilled
        // records; apply merges both.
        if (aCached != null) {
            aCached.addEdge(aCopy);
        } else {
            PathInfo aInfo = new PathInfo(thePathInfo.getDepth());
            aInfo.addEdge(aCopy);
            // Going through put means this new entry can trigger a flush of the full cache before
            // it is added.
            put(theNode, aInfo);
        }
        return theEdge;
    }

    @Override
    public void close() {
        // Guards against a second stop and dispose; apply checks mClosed, while put and addEdge do
        // not.
        if (!mClosed) {
            mClosed = true;
            mTable.stop();
            mTable.dispose();
        }
    }

    /**
     * Returns a fresh PathInfo combining the cached entry and every spilled record for the node,
     * or null when neither exists.
     */
    @Override
    public synchronized PathInfo apply(long theNode) {
        assertNotClosed();
        // Switches the table to reading mode on the first lookup after construction, reset or a
        // flush.
        if (!mReadReady) {
            mTable.start();
            mReadReady = true;
        }
        // Depth -1 is only a placeholder: a found entry overwrites it, and if nothing is found
        // null is returned instead.
        PathInfo aMutableInfo = new PathInfo(-1);
        boolean aFound = false;
        PathInfo aCached = mCache.apply(theNode);
        if (aCached != null) {
            aFound = true;
            aMutableInfo.setDepth(aCached.getDepth());
            // The list is new, so later addEdge calls on the cache do not change it; the solution
            // objects are shared with the cache, not copied.
            aMutableInfo.getEdges().addAll(aCached.getEdges());
        }
        if (mSpillableNonEmpty) {
            // The lookup reader carries only the node long, which is all the comparator and
            // hashers read, so it matches every record stored for that node.
            TapeIterator<?> aIterator = mTable.lookUpByKey(mPathInfoIO.getLookupReader(theNode));
            while (aIterator.hasNext()) {
                TapeElementInput aData = aIterator.next();
                PathInfo aInfo = mPathInfoIO.getElement(aData).getPathInfo();
                // Each record overwrites the depth, so when spilled records exist the result
                // carries the depth of the last record iterated, not the cached one.
                aMutableInfo.setDepth(aInfo.getDepth());
                // Copies are needed because getElement decodes into solutions that are reused for
                // every record.
                aInfo.getEdges().forEach(e -> aMutableInfo.addEdge(e.copy()));
                aFound = true;
            }
        }
        return aFound ? aMutableInfo : null;
    }

    private void assertNotClosed() {
        // checkArgument throws IllegalArgumentException once close has run.
        Preconditions.checkArgument(!mClosed, "Path info structure already disposed of");
    }


    /**
     * Writing streams an entry through a FlyweightPathInfoReader; reading decodes into the outer
     * shared mMutablePlanInfo, so a returned element is valid only until the next getElement call.
     */
    private class PathInfoIO implements ElementIO<NodePathInfo> {
        private final FlyweightPathInfoReader mReader = new FlyweightPathInfoReader();
        private final FlyweightPathInfoReader mLookupReader = new FlyweightPathInfoReader();
        private final List<Solution> mMutableEdges = Lists.newArrayList();

        /**
         * One reader per map is reused for key lookups. setPathInfo is never called on it, so its
         * length stays 8 bytes and it exposes just the node long.
         */
        ByteReader getLookupReader(long theNodeID) {
            mLookupReader.setPosition(0);
            mLookupReader.mPathInfo.setNode(theNodeID);
            return mLookupReader;
        }

        @Override
        public ByteReader getReader(NodePathInfo theInfo) {
            // Points the shared write reader at the given entry, so the reader must be consumed
            // before the next getReader call.
            mReader.setPathInfo(theInfo.getNode(), theInfo.getPathInfo());
            return mReader;
        }

        @Override
        public NodePathInfo getElement(ByteReader theBinaryData) {
            try {
                // Rewinds so decoding always starts at the node long.
                theBinaryData.setPosition(0);
                return readElement(theBinaryData);
            } catch (IOException e) {
                throw Utilities.rethrow(e);
            }
        }

        /**
         * Decodes the layout produced by PathInfoAccessStrategy: the node, then depth in the high
         * 32 bits and edge count in the low 32 bits, then one serialized solution per edge.
         */
        private NodePathInfo readElement(ByteReader theData) throws IOException {
            PathInfo aPathInfo = mMutablePlanInfo.getPathInfo();
            aPathInfo.getEdges().clear();
            mMutablePlanInfo.setNode(theData.readLong());
            // Example: depth 3 with 2 edges arrives as 0x0000000300000002, giving depth 3 from the
            // shift and a count of 2 from the int cast.
            long aDepthAndEdgeNum = theData.readLong();
            aPathInfo.setDepth((int) (aDepthAndEdgeNum >> 32));
            for (int i = 0; i < (int) aDepthAndEdgeNum; i++) {
                Solution aTarget;
                // Solutions in mMutableEdges are created on demand and reused across records, so a
                // record with 5 edges after one with 3 creates only 2 new solutions.
                if (mMutableEdges.size() > i) {
                    aTarget = mMutableEdges.get(i);
                } else {
                    aTarget = mSolutionFactory.newSolution();
                    mMutableEdges.add(aTarget);
                }
                // For each edge, the reader and the reused solution are passed to
                // mSolutionIO.writeTo.
                mSolutionIO.writeTo(theData, aTarget);
                aPathInfo.getEdges().add(aTarget);
            }
            return mMutablePlanInfo;
        }
    }

    /**
     * flyweight byte reader for {@code NodePathInfo}
     */
    private final class FlyweightPathInfoReader implements ByteReader {
        /**
         * Byte order used by the multi-byte reads other than readLong, which returns the computed
         * long directly.
         */
        private final boolean mBigEndian = ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN;
        /**
         * Exposes the entry as a sequence of longs; the number of longs per solution is
         * mSolutionIO.byteSize() divided by 8.
         */
        private final PathInfoAccessStrategy mStrategy = new PathInfoAccessStrategy(mSolutionIO.byteSize(), mSolutionIO.getSolutionLongAndByteAccessor());
        private final NodePathInfo mPathInfo = new NodePathInfo(-3, new PathInfo(0));
        /**
         * Starts at 8 bytes, one long; the lookup reader keeps this length because it never calls
         * setPathInfo.
         */
        private long mLength = 8;
        private long mPosition = 0;

        void setPathInfo(long theNode, PathInfo thePathInfo) {
            mPathInfo.setNode(theNode);
            mPathInfo.setPathInfo(thePathInfo);
            // Example: with 3 edges of 24 bytes each, the record is 16 + 72 = 88 bytes.
            mLength = (2 * Longs.BYTES) + thePathInfo.getEdges().size() * mSolutionIO.byteSize();
            mPosition = 0;
        }

        @Override
        public long length() throws IOException {
            return mLength;
        }

        @Override
        public long getPosition() throws IOException {
            return mPosition;
        }

        @Override
        public void setPosition(long thePosition) {
            mPosition = thePosition;
        }

        @Override
        public int read(byte[] theData) throws IOException {
            return read(theData, 0, theData.length);
        }

        @Override
        public int read(byte[] theData, int offset, int theLength) throws IOException {
            return writeToResource(ByteArrayAccessor.INSTANCE, theData, offset, theLength);
        }

        @Override
        public byte readByte() throws IOException {
            byte value = mStrategy.getByte(mPathInfo, mPosition);
            mPosition += 1;
            return value;
        }

        @Override
        public int readInt() throws IOException {
            int value = ByteOrderUtil.readInt(mStrategy, mPathInfo, mPosition, mBigEndian);
            mPosition += Integer.BYTES;
            return value;
        }

        @Override
        public int readVInt() throws IOException {
            // Variable-length reads fall back to fixed-width reads, matching the fixed layout the
            // strategy produces.
            return readInt();
        }

        @Override
        public long readLong() throws IOException {
            // Returns the whole long containing mPosition, so longs are read at multiples of 8, as
            // readElement and the hashers do.
            long value = mStrategy.getLongAt(mPathInfo, mPosition);
            mPosition += Long.BYTES;
            return value;
        }

        @Override
        public long readVLong() throws IOException {
            return readLong();
        }

        @Override
        public double readDouble() throws IOException {
            double value = ByteOrderUtil.readDouble(mStrategy, mPathInfo, mPosition, mBigEndian);
            mPosition += Double.BYTES;
            return value;
        }

        @Override
        public float readFloat() throws IOException {
            float value = ByteOrderUtil.readFloat(mStrategy, mPathInfo, mPosition, mBigEndian);
            mPosition += Float.BYTES;
            return value;
        }

        @Override
        public short readShort() throws IOException {
            short value = ByteOrderUtil.readShort(mStrategy, mPathInfo, mPosition, mBigEndian);
            mPosition += Short.BYTES;
            return value;
        }

        @Override
        public String readString() throws IOException {
            throw new UnsupportedOperationException("");
        }

        @Override
        public int readNative(long address, int theLength) throws IOException {
            return writeToResource(ByteAccessor.MEMORY_ACCESSOR_BYTE_ACCESSOR, SystemMemoryAccessor.NATIVE_MEMORY, address, theLength);
        }

        /**
         * Copies bytes starting at mPosition into theResource at theOffset, computing each long
         * from the strategy. It writes a partial leading long when mPosition is not 8-aligned or
         * fewer than 8 bytes are requested, then whole longs, then a partial trailing long.
         * Example: from position 0, asking for 20 bytes of an 88-byte record writes longs 0 and 1
         * whole and the first 4 bytes of long 2 at offset 16, leaving mPosition at 20.
         */
        private <R> int writeToResource(ByteAccessor<R> theStrategy, R theResource, long theOffset, int theLength) throws IOException {
            // The count is capped by the record length; a zero-length request returns 0 without
            // moving mPosition.
            int aLengthToCopy = (int) Math.min(theLength, length());
            int aLength = aLengthToCopy;
            long aOffset = theOffset;
            if (aLength == 0) {
                return aLength;
            }

            // Splits the position into a long index and a byte offset within that long; for
            // example, position 12 gives long 1 and offset 4.
            int aLastIndex = Utilities.divideLongPowerOfTwoAsInt(mPosition, 3);
            int aBytesOffset = (int) Utilities.modPowerOfTwo(mPosition, 8);
            int aRemainingBytesToWrite = Math.min(8 - aBytesOffset, theLength);
            // With offset 4, this writes the remaining 4 bytes of long 1 first, then continues
            // from long 2 at the next output offset.
            if (aRemainingBytesToWrite < 8) {
                ByteOrderUtil.writeLong(theStrategy, theResource, aOffset, aBytesOffset, mStrategy.getLong(mPathInfo, aLastIndex), aRemainingBytesToWrite, mBigEndian);
                aLength -= aRemainingBytesToWrite;
                if (aLength <= 0) {
                    // all requested bytes fit within the first, partial long
                    mPosition += aRemainingBytesToWrite;
                    return aRemainingBytesToWrite;
                }
                ++aLastIndex;
                aOffset += aRemainingBytesToWrite;
            }

            // Whole longs left after the leading part; any leftover below 8 bytes is written from
            // the following long, starting at its byte 0.
            int aLongCount = Utilities.divideIntPowerOfTwoAsInt(aLength, 3);
            for (int i = 0; i < aLongCount; i++) {
                ByteOrderUtil.writeLong(theStrategy, theResource,
                        aOffset + Utilities.multiplyIntPowerOfTwoAsLong(i, 3), mStrategy.getLong(mPathInfo, aLastIndex + i), mBigEndian);
            }
            aRemainingBytesToWrite = Utilities.modPowerOfTwo(aLength, 8);
            if (aRemainingBytesToWrite != 0) {
                ByteOrderUtil.writeLong(theStrategy, theResource,
                        aOffset + Utilities.multiplyIntPowerOfTwoAsLong(aLongCount, 3), 0, mStrategy.getLong(mPathInfo, aLastIndex + aLongCount), aRemainingBytesToWrite, mBigEndian);
            }
            // Advances by the full copied count; the early return above advances only by the
            // leading bytes.
            mPosition += aLengthToCopy;
            return aLengthToCopy;
        }
    }

    /**
     * Read-only ByteAccessor that computes the bytes of a NodePathInfo on the fly instead of
     * keeping a serialized buffer. Long 0 is the node, long 1 packs depth and edge count, and the
     * remaining longs are the edges' longs in order.
     */
    private static class PathInfoAccessStrategy implements ByteAccessor<NodePathInfo> {

        static final int longMask = Long.BYTES - 1;

        private final SolutionIO.SolutionByteAccessor mSolutionAccessor;

        private final int mSolutionLongSize;

        PathInfoAccessStrategy(int theSolutionSize, SolutionIO.SolutionByteAccessor theSolutionAccessor) {
            // Converts the solution byte size into longs; for example, 24 bytes gives 3.
            mSolutionLongSize = theSolutionSize >> 3;
            mSolutionAccessor = theSolutionAccessor;
        }

        long getLongAt(NodePathInfo thePathInfo, long theOffset) {
            return getLong(thePathInfo, (int)(theOffset >> 3));
        }

        long getLong(NodePathInfo thePathInfo, int theLongIndex) {
            PathInfo aInfo = thePathInfo.getPathInfo();
            switch (theLongIndex) {
                case 0:
                    return thePathInfo.getNode();
                case 1:
                    // Depth goes in the high half, and the mask keeps the edge count from
                    // sign-extending into it. A depth of -1 fills the high half with ones and
                    // still decodes to -1 through the arithmetic shift in readElement.
                    return (((long) aInfo.getDepth()) << 32) | (aInfo.getEdges().size() & 0xffffffffl);
                default:
                    int aIndex = theLongIndex - 2;
                    List<Solution> aEdges = aInfo.getEdges();
                    // Example with 3 longs per solution: long index 7 gives aIndex 5, which is
                    // solution 1, its long 2.
                    int aSolutionIndex = aIndex / mSolutionLongSize;
                    int aSolutionLongIndex= aIndex % mSolutionLongSize;
                    Solution aSolution = aEdges.get(aSolutionIndex);
                    return mSolutionAccessor.getLong(aSolution, aSolutionLongIndex);

            }

        }

        @Override
        public byte getByte(NodePathInfo thePathInfo, long theOffset) {
            // Picks byte n of the long, counting from the least significant end; for example,
            // offset 10 selects long 1 shifted right 16 bits, its third-lowest byte.
            int longIndex = (int) (theOffset >> 3);
            long value = getLong(thePathInfo, longIndex);
            int bytePosition = (int) (theOffset & longMask);
            int bitsPosition = bytePosition << 3;
            return (byte) (value >> bitsPosition);
        }

        @Override
        public void putByte(NodePathInfo solution, long offset, byte value) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * comparator and hashers for {@code NodePathInfo}, keyed by the node
     */
    private static class PathInfoComparator implements Comparator {

        /**
         * The bucket hash uses only the first long of the record, the node, so a lookup reader
         * carrying just the node hashes the same as every stored record for it.
         */
        private final Hasher mHasher = theByteReader -> {
            try {
                return Longs.hashCode(theByteReader.readLong());
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
        };
        /**
         * The partition hash mixes the node's high and low 32-bit halves through Jenkins rounds, a
         * function different from the bucket hash above.
         */
        private final Hasher mPartitionHasher = theByteReader -> {
            int aHash;
            try {
                long aNode = theByteReader.readLong();
                int k = (int) (aNode >> 32);
                aHash = HashUtils.jenkinsRound(0, k);
                k = (int) aNode;
                aHash = HashUtils.jenkinsRound(aHash, k);
                return HashUtils.jenkinsFinal(aHash);
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
        };

        @Override
        public int compare(TapeElementInput theLeft, TapeElementInput theRight) {
            // Orders by the first long only, so all records with the same node compare equal,
            // whatever their depth or edges.
            return Longs.compare(theLeft.readLong(), theRight.readLong());
        }

        @Override
        public Hasher getHasher() {
            return mHasher;
        }

        @Override
        public Hasher getPartitionHasher() {
            return mPartitionHasher;
        }
    }

    /**
     * Each call of the returned factory builds a separate map with the default cache capacity.
     */
    public static PathInfoMap.PathInfoMapFactory factory(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemType, SolutionFactory<?> theSolutionFactory, OperationTracker theTracker) {
        return () -> new MMPathInfoMap(theSpillingBufferSize, theMemoryContext, theMemType, theSolutionFactory, theTracker);
    }
}
