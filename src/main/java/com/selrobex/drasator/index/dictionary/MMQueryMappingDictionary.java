/*
 * Keeps a query-time dictionary that hands out negative ids to values the wrapped base dictionary
 * does not know. Each (id, value) record goes into two off-heap hash tables: one keyed by the id
 * and one keyed by the serialized value bytes. add and getID probe the value table first, then the
 * base dictionary, and only then assign the next local id; getValue and getValues read the id
 * table for ids at or below START_ID and otherwise fall back to the base dictionary. One
 * IdValuePairByteReader serializes the record lazily and is fed to both tables, so an insert can
 * reuse the bytes of the lookup that just missed. A table must be stopped before a put and started
 * before a lookup or scan, and the two open flags track which state each table is in.
 */
package com.selrobex.drasator.index.dictionary;

import com.carrotsearch.hppc.BitMixer;
import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.hash.JenkinsHash;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.impl.AbstractByteReader;
import com.selrobex.common.rdf.model.ArrayLiteral;
import com.selrobex.common.rdf.model.TransientValue;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.HashTable;
import com.selrobex.memory.structure.Hasher;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.hashtable.DefaultHashTable;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.dht.dictionary.ValueIO;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.statistics.ByteArrayReader;
import com.selrobex.drasator.index.memory.MemoryMappingDictionary;
import com.selrobex.drasator.plan.eval.operator.PathLiteral;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.mmcollections.SolutionIO;
import com.drasator.stark.Value;
import com.drasator.stark.io.LanguageHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.AbstractIterator;
import shadow.com.google.common.google.common.collect.Iterators;

/**
 * Layers a local id space below START_ID over the delegated dictionary; local ids count down, so
 * the first added value gets -10, the next -11, and so on.
 */
public class MMQueryMappingDictionary extends DelegatingQueryMappingDictionary {
    private static final int DEFAULT_TYPE = 0;
    /**
     * Tags for the byte after the id; the two extra tags sit past the ValueIO.ValueType count so
     * they cannot collide with a value type.
     */
    private static final int PATH_LITERAL_TYPE = ValueIO.ValueType.values().length + 1;
    private static final int ARRAY_LITERAL_TYPE = PATH_LITERAL_TYPE + 1;
    /**
     * Size of the heap buffer readDefault reuses; payloads larger than this get a fresh array.
     */
    private static final int DATA_BUFFER_SIZE = 1024;

    /**
     * Upper bound of the local id range and the counter's start value; mLocalId equal to START_ID
     * means nothing has been stored locally yet, and ids above it belong to the base dictionary.
     */
    private static final int START_ID = -10;

    /**
     * Presents one (id, value) record as a ByteReader without building it whole: a record that
     * fits the 16 KiB buffer is read straight from it, while a longer one is re-serialized from
     * the start on demand, with the output skipping the bytes before the current position.
     */
    private static final class IdValuePairByteReader extends AbstractByteReader {
        private static final int PREFETCHED_BUFFER_SIZE = 16 * 1024;

        private long mId;
        private Value mValue;
        private ValueIO mValueIO;
        private String mStringValue;
        private MappingDictionary mNamespaceDict;
        private final byte[] mByteBuffer;
        private final BufferMemoryAccessor mByteBufferAccessor;

        /**
         * Used only for records longer than the buffer: where in the buffer the next read starts
         * and how many prefetched bytes remain.
         */
        private int mPrefetchedBufferPosition = 0;
        private int mPrefetchedBytesCount = 0;

        /**
         * Logical read position within the whole record, and the record length once setValue has
         * run (-1 after reset).
         */
        private int mPos = 0;
        private int mLength = -1;

        /**
         * Reusable outputs: a size-only one for measuring, one writing into heap arrays and one
         * writing to native addresses.
         */
        private final CalculateDataOutput mSizeDataOutput = new CalculateDataOutput();
        private final HeapDataOutput mHeapDataOutput = new HeapDataOutput();
        private final NativeDataOutput mNativeDataOutput = new NativeDataOutput();

        /**
         * Indexed by a path literal's serialization context key; readPathLiteral reads back
         * through the same list.
         */
        private final List<PathSerializationContext> mPathSerializationContexts;

        private IdValuePairByteReader(List<PathSerializationContext> thePathSerializationContexts) {
            mByteBuffer = new byte[PREFETCHED_BUFFER_SIZE];
            mByteBufferAccessor = new BufferMemoryAccessor(mByteBuffer);
            mPathSerializationContexts = thePathSerializationContexts;
        }

        /**
         * theSize caps how much of the record is needed: at 8 or less only the id is written, so a
         * read of just the first 8 bytes never serializes the value.
         */
        private void serialize(BaseDataOutput theOutput, int theSize) throws IOException {
            theOutput.writeLong(mId);
            if (theSize <= 8) {
                return;
            }
            
            // PathLiteral and ArrayLiteral get their own tags; every other value is tagged
            // DEFAULT_TYPE and written by ValueIO together with its lexical form.
            if (mValue instanceof PathLiteral) {
                serializePathLiteral(theOutput);
            } else if (mValue instanceof ArrayLiteral) {
                serializeArrayLiteral(theOutput);
            } else {
                serializeDefault(theOutput);
            }
        }

        private void serializeDefault(BaseDataOutput theOutput) throws IOException {
            theOutput.writeByte((byte) DEFAULT_TYPE);
            // default value handling
            mValueIO.write(theOutput, mStringValue, mValue, mNamespaceDict, true);
        }

        /**
         * Layout after the id is the tag byte, an int count, then the longs copied raw; for 5
         * values the shift by 3 gives 40 bytes, so the record is 8 + 1 + 4 + 40 = 53 bytes.
         */
        private void serializeArrayLiteral(BaseDataOutput theOutput) {
            ArrayLiteral aArray = (ArrayLiteral) mValue;
            long[] aValues = aArray.getValues();
            theOutput.writeByte((byte) ARRAY_LITERAL_TYPE);
            theOutput.writeInt(aValues.length);
            theOutput.copyFromLongArray(aValues, 0, Utilities.multiplyIntPowerOfTwoAsInt(aValues.length, 3));
        }

        private void serializePathLiteral(BaseDataOutput theOutput) {
            PathLiteral aPath = (PathLiteral) mValue;
            Solution[] aEdges = aPath.getEdges();
            int aPathContextKey = aPath.getSerializationContextKey();
            // The key must index mPathSerializationContexts, because the edges are written with
            // that context's SolutionIO and readPathLiteral needs the same context to read them
            // back.
            Preconditions.checkArgument(aPathContextKey >= 0 && aPathContextKey < mPathSerializationContexts.size(),
                "Missing structural information for adding path literals to the query-time dictionary");

            SolutionIO<Solution> aEdgeIO = mPathSerializationContexts.get(aPathContextKey).getEdgeSolutionFactory()
                    .getSolutionIO();

            // Layout after the id is the tag, the context key, the edge count, then each edge's
            // bytes back to back with no per-edge length.
            theOutput.writeByte((byte) PATH_LITERAL_TYPE);
            theOutput.writeInt(aPathContextKey);
            theOutput.writeInt(aEdges.length);
            for (Solution aSolution : aEdges) {
                ByteReader r = aEdgeIO.getReader(aSolution);
                theOutput.read(r);
            }
        }

        @Override
        public long length() {
            return mLength;
        }

        @Override
        public long getPosition() {
            return mPos;
        }

        @Override
        public void setPosition(long thePosition) {
            // Dropping the prefetched bytes makes the next read of a long record refill the buffer
            // from the new position.
            mPrefetchedBytesCount = 0;
            mPrefetchedBufferPosition = 0;
            mPos = (int) thePosition;
        }

        @Override
        public long readLong() {
            try {
                // Small record: the whole record sits in mByteBuffer, so mPos indexes it directly.
                if (mLength <= mByteBuffer.length) {
                    final long aValue = mByteBufferAccessor.getLong(mPos);
                    mPos += Long.BYTES;
                    return aValue;
                }

                // Long record: refill the buffer if it has been drained, then read at the buffer
                // cursor and advance the logical and buffer cursors together.
                prefetch();

                if (mPrefetchedBytesCount > 0) {
                    final long aValue = mByteBufferAccessor.getLong(mPrefetchedBufferPosition);
                    mPos += Long.BYTES;

                    mPrefetchedBufferPosition += Long.BYTES;
                    mPrefetchedBytesCount -= Long.BYTES;

                    return aValue;
                } else {
                    throw new IllegalStateException("not enough bytes for read");
                }
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
        }

        /**
         * Runs only when the buffer is empty: the record is serialized again from the start into
         * mByteBuffer with mPos bytes skipped, so buffer index 0 holds the byte at mPos.
         */
        private void prefetch() throws IOException {
            if (mPrefetchedBytesCount == 0) {
                mHeapDataOutput.mPosition = 0;
                mHeapDataOutput.mWrittenBytes = 0;
                mHeapDataOutput.mBufferMemoryAccessor.setMemory(mByteBuffer);
                mHeapDataOutput.mWriteLimit = mByteBuffer.length;
                mHeapDataOutput.mSkippedBytes = mPos;
                serialize(mHeapDataOutput, mByteBuffer.length);

                mPrefetchedBytesCount = mHeapDataOutput.mWrittenBytes;
                mPrefetchedBufferPosition = 0;
            }
        }

        @Override
        public byte readByte() {
            try {
                if (mLength <= mByteBuffer.length) {
                    final byte aValue = mByteBufferAccessor.getByte(mPos);
                    mPos++;
                    return aValue;
                }

                prefetch();

                if (mPrefetchedBytesCount > 0) {
                    final byte aValue = mByteBufferAccessor.getByte(mPrefetchedBufferPosition);
                    mPos++;

                    mPrefetchedBytesCount--;
                    mPrefetchedBufferPosition++;

                    return aValue;
                } else {
                    throw new IllegalStateException("not enough bytes for read");
                }
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
        }

        @Override
        public int read(byte[] theData, int offset, int length) throws IOException {
            if (mLength <= mByteBuffer.length) {
                mByteBufferAccessor.copyToByteArray(mPos, theData, offset, length);
                mPos += length;
                return length;
            } else {
                // Long record: prefetched bytes are discarded and the record is serialized
                // straight into theData at offset, skipping the first mPos bytes and writing at
                // most length bytes; passing mPos + length as theSize lets a read of only the id
                // skip the value.
                mPrefetchedBytesCount = 0;
                mPrefetchedBufferPosition = 0;

                mHeapDataOutput.mPosition = offset;
                mHeapDataOutput.mWrittenBytes = 0;
                mHeapDataOutput.mBufferMemoryAccessor.setMemory(theData);
                mHeapDataOutput.mWriteLimit = length;
                mHeapDataOutput.mSkippedBytes = mPos;
                serialize(mHeapDataOutput, mPos + length);

                mPos += length;
                // The return value is the count the output wrote, while mPos advances by the full
                // length asked for.
                return mHeapDataOutput.mWrittenBytes;
            }
        }

        @Override
        public int readNative(long address, int length) {
            try {
                if (mLength <= mByteBuffer.length) {
                    mByteBufferAccessor.copyToNativeMemory(mPos, address, length);
                    mPos += length;
                    return length;
                } else {
                    // Same scheme as read, but the output writes to native memory starting at
                    // address.
                    mPrefetchedBytesCount = 0;
                    mPrefetchedBufferPosition = 0;

                    mNativeDataOutput.mPosition = 0;
                    mNativeDataOutput.mWrittenBytes = 0;
                    mNativeDataOutput.mBufferMemoryAccessor.setAddress(address);
                    mNativeDataOutput.mWriteLimit = length;
                    mNativeDataOutput.mSkippedBytes = mPos;
                    serialize(mNativeDataOutput, mPos + length);

                    mPos += length;
                    return mNativeDataOutput.mWrittenBytes;
                }
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
        }

        /**
         * Binds a new record and measures it, so after this call length() is exact and the
         * position is 0.
         */
        void setValue(long theId, Value theValue, MappingDictionary theNamespaceDict, ValueIO theValueIO) {
            reset();

            mId = theId;
            mValue = theValue;
            mValueIO = theValueIO;
            mNamespaceDict = theNamespaceDict;
            mStringValue = Value.lex(mValue);

            // Value.lex supplies the lexical string that serializeDefault hands to ValueIO.write
            // alongside the value.
            try {
                // serialize into the prefetch buffer; if it fills up, compute the full length with a size-only output
                mHeapDataOutput.mPosition = 0;
                mHeapDataOutput.mWrittenBytes = 0;
                mHeapDataOutput.mBufferMemoryAccessor.setMemory(mByteBuffer);
                mHeapDataOutput.mWriteLimit = mByteBuffer.length;
                mHeapDataOutput.mSkippedBytes = 0;
                serialize(mHeapDataOutput, mByteBuffer.length);

                // Fewer bytes than the buffer holds means the whole record fit and mLength is
                // final. Otherwise the buffer stays as the first prefetch window and a size-only
                // pass, told to skip the bytes already written, counts the rest: a 20000-byte
                // record fills 16384 bytes here and the size pass reaches 20000.
                if (mHeapDataOutput.mWrittenBytes < mByteBuffer.length) {
                    mPrefetchedBytesCount = 0;
                    mPrefetchedBufferPosition = 0;
                    mLength = mHeapDataOutput.mWrittenBytes;
                } else {
                    mPrefetchedBytesCount = mHeapDataOutput.mWrittenBytes;
                    mPrefetchedBufferPosition = 0;

                    mSizeDataOutput.mPosition = 0;
                    mSizeDataOutput.mWrittenBytes = mHeapDataOutput.mWrittenBytes;
                    mSizeDataOutput.mWriteLimit = Integer.MAX_VALUE;
                    mSizeDataOutput.mSkippedBytes = mHeapDataOutput.mWrittenBytes;
                    serialize(mSizeDataOutput, mByteBuffer.length);

                    mLength = mSizeDataOutput.mWrittenBytes;
                }
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
        }

        /**
         * Clears the cursors and both reusable outputs before a new record; setPosition(0) also
         * drops any prefetch.
         */
        private void reset() {
            mLength = -1;

            mPrefetchedBufferPosition = 0;
            mPrefetchedBytesCount = 0;

            mHeapDataOutput.reset();
            mNativeDataOutput.reset();

            setPosition(0);
        }
    }

    /**
     * The bytes within the tape are structured as follows:
     *
     * Bytes 0-7   - entry id
     *
     * The following are only present for some types
     *
     * Byte 8      - byte representing the type of the value
     * All following - bytes are serialized value, prefix is not used
     */

    private static class IdComparator implements Comparator {

        static final Comparator INSTANCE = new IdComparator();

        /**
         * Orders records by their leading id long only and never reads the value bytes, so
         * mIdToValue can be probed with an 8-byte key.
         */
        @Override
        public int compare(final TapeElementInput theLeftTapeElementInput, final TapeElementInput theRightTapeElementInput) {
            long aLeftValue = theLeftTapeElementInput.readLong();
            long aRightValue = theRightTapeElementInput.readLong();
            return Long.compare(aLeftValue, aRightValue);
        }

        /**
         * Both hashes read only the id; the partition hash runs it through BitMixer.mix instead of
         * Long.hashCode.
         */
        @Override
        public Hasher getHasher() {
            return theByteReader -> {
                try {
                    return Long.hashCode(theByteReader.readLong());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            };
        }

        @Override
        public Hasher getPartitionHasher() {
            return theByteReader -> {
                try {
                    return BitMixer.mix(theByteReader.readLong());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            };
        }
    }

    /**
     * Treats two records as equal when their bytes after the id match, so a probe carrying any
     * placeholder id, such as -3 in getID, finds the stored entry whatever its id.
     */
    private static class EntryValueComparator implements Comparator {

        @Override
        public int compare(final TapeElementInput theLeftTapeElementInput, final TapeElementInput theRightTapeElementInput) {
            // Compares the payloads a long at a time, then byte by byte for the tail, and breaks
            // ties by payload length; chunks compare as signed longs in the order the reader
            // returns them.
            setInputToStart(theLeftTapeElementInput, theRightTapeElementInput);

            final long aLeftLength = theLeftTapeElementInput.getElementLength() - 8L;
            final long aRightLength = theRightTapeElementInput.getElementLength() - 8L;

            final long aLimit = Math.min(aLeftLength, aRightLength);

            final int cmp = compareBytes(theLeftTapeElementInput, theRightTapeElementInput, aLimit);

            if (cmp != 0) {
                return cmp;
            }

            return Long.compare(aLeftLength, aRightLength);
        }

        private static void setInputToStart(TapeElementInput theLeftTapeElementInput, TapeElementInput theRightTapeElementInput) {
            try {
                theLeftTapeElementInput.setPosition(8L);
                theRightTapeElementInput.setPosition(8L);
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
        }

        private static int compareBytes(final TapeElementInput theLeftTapeElementInput, final TapeElementInput theRightTapeElementInput, long aLimit) {
            int aIndex;
            // With a limit of 13, one long covers bytes 0-7 and the byte loop covers bytes 8-12.
            for (aIndex = 0; aIndex + Long.BYTES <= aLimit; aIndex += Long.BYTES) {
                final long aLeftLong = theLeftTapeElementInput.readLong();
                final long aRightLong = theRightTapeElementInput.readLong();

                if (aLeftLong != aRightLong) {
                    return Long.compare(aLeftLong, aRightLong);
                }
            }

            for (; aIndex < aLimit; aIndex++) {
                final byte aLeftByte = theLeftTapeElementInput.readByte();
                final byte aRightByte = theRightTapeElementInput.readByte();

                if (aLeftByte != aRightByte) {
                    return Byte.compare(aLeftByte, aRightByte);
                }
            }

            return 0;
        }

        @Override
        public boolean equal(final TapeElementInput theLeftTapeElementInput, final TapeElementInput theRightTapeElementInput) {
            // Unequal payload lengths answer false without reading any bytes.
            setInputToStart(theLeftTapeElementInput, theRightTapeElementInput);

            final long aLeftLength = theLeftTapeElementInput.getElementLength() - 8L;
            final long aRightLength = theRightTapeElementInput.getElementLength() - 8L;

            if (aLeftLength != aRightLength) {
                return false;
            }

            return 0 == compareBytes(theLeftTapeElementInput, theRightTapeElementInput, aLeftLength);
        }

        /**
         * Hashes the same payload range that equal compares, skipping the id, so records with
         * equal value bytes but different ids hash alike.
         */
        @Override
        public Hasher getHasher() {
            return theByteReader -> {
                try {
                    theByteReader.setPosition(8);
                    return fnv1(theByteReader, (int) (theByteReader.length() - 8));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            };
        }

        @Override
        public Hasher getPartitionHasher() {
            return theByteReader -> {
                try {
                    theByteReader.setPosition(8);
                    return JenkinsHash.hash(theByteReader, (int) (theByteReader.length() - 8));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            };
        }
    }



    /**
     * Builds both tables with the context's block size, one keyed by IdComparator and one by
     * EntryValueComparator, plus a ValueIO for the given language handler and edge-property flag.
     */
    public static MMQueryMappingDictionary create(MemoryContext theMemoryContext, MappingDictionary theBaseDictionary, LanguageHandler theLangHandler, boolean theEdgeProperties) {

        DefaultHashTable theIdToValue = new DefaultHashTable(theMemoryContext.getBlockSize(), theMemoryContext, IdComparator.INSTANCE);
        theIdToValue.createHashTable();

        DefaultHashTable theValueToId = new DefaultHashTable(theMemoryContext.getBlockSize(), theMemoryContext, new EntryValueComparator());
        theValueToId.createHashTable();

        ValueIO theValueIO = new ValueIO(true, //FIXME: hardcoded
                true,
                DiskOptions.DICT_COMPRESS_LITERAL.getDefaultValue(),
                theLangHandler,
                theEdgeProperties);

        return new MMQueryMappingDictionary(theBaseDictionary, theIdToValue, theValueIO, theValueToId);
    }

    static {
        // Checked once at class load, so if ValueIO ever treats either tag as a valid type, class
        // initialization throws.
        Preconditions.checkArgument(!ValueIO.isValidType(PATH_LITERAL_TYPE), "PATH_LITERAL_TYPE must be exclusive of ValueIO.ValueType enum");
        Preconditions.checkArgument(!ValueIO.isValidType(ARRAY_LITERAL_TYPE), "ARRAY_LITERAL_TYPE must be exclusive of ValueIO.ValueType enum");
    }

    private boolean isClosed = false;

    /**
     * Next id to hand out; add decrements it and putDirect can move it lower.
     */
    private int mLocalId = START_ID;
    private final HashTable mIdToValue;
    private final ValueIO mValueIO;

    /**
     * Reused by readDefault for payloads up to DATA_BUFFER_SIZE bytes.
     */
    private final byte[] mBytes = new byte[DATA_BUFFER_SIZE];


    /**
     * True while mIdToValue is started for lookups or a scan; putEntry stops it before writing and
     * the readers start it again.
     */
    private boolean mIdToValueOpen = false;

    private final HashTable mValueToId;

    private boolean mValueToIdOpen = false;

    /**
     * Eight-byte reader holding only an id, used as the probe key for mIdToValue.
     */
    private final ByteArrayReader mByteArrayReader = new ByteArrayReader(new byte[Long.BYTES]);

    /**
     * Passed to ValueIO on both write and read, so namespace references in stored records resolve
     * against this same instance.
     */
    private final MappingDictionary mNamespaceDict = new MemoryMappingDictionary();

    private final IdValuePairByteReader mElementByteReader;

    private MMQueryMappingDictionary(MappingDictionary theDictionary, HashTable theIdToValue, ValueIO theValueIO, HashTable theValueToId) {
        super(theDictionary);

        mIdToValue = theIdToValue;
        mValueIO = theValueIO;
        mValueToId = theValueToId;

        // The reader shares the path context list that readPathLiteral also reads.
        mElementByteReader = new IdValuePairByteReader(mPathSerializationContexts);
    }

    /**
     * Writes one record into both tables, value table first. The id -3 means the record is already
     * loaded in mElementByteReader by the getLocal call that just missed, so it is rewound instead
     * of serialized again.
     */
    private void putEntry(long theId, Value theValue) {
        try {
            if (mValueToIdOpen) {
                mValueToId.stop();
                mValueToIdOpen = false;
            }
            if (theId != -3L) {
                mElementByteReader.setValue(theId, theValue, mNamespaceDict, mValueIO);
            } else {
                // reuse the value already loaded into the reader by the preceding lookup
                mElementByteReader.setPosition(0);
            }
            mValueToId.put(mElementByteReader);

            if (mIdToValueOpen) {
                mIdToValue.stop();
                mIdToValueOpen = false;
            }

            // The value-table put consumed the reader, so it is rewound before the id table reads
            // the same bytes.
            mElementByteReader.setPosition(0);
            mIdToValue.put(mElementByteReader);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stores a value under a caller-chosen negative id and moves the counter below it:
     * putDirect(-20, v) with mLocalId at -10 sets mLocalId to -21, so add cannot hand out -20
     * again.
     */
    void putDirect(int id, Value value) {
        Preconditions.checkArgument(id < 0);
        mLocalId = Math.min(id - 1, mLocalId);
        putEntry(id, value);
    }

    private long getLocal(Value theValue, long newId) {
        // Only called once something is stored; while mLocalId is START_ID both tables are empty
        // and callers skip the lookup.
        assert !isClosed && mLocalId != START_ID;

        if (!mValueToIdOpen) {
            mValueToId.start();
            mValueToIdOpen = true;
        }

        // newId goes into the probe record but the value comparator ignores it; add passes
        // mLocalId so that, on a miss, the loaded record already carries the id putEntry will
        // store.
        mElementByteReader.setValue(newId, theValue, mNamespaceDict, mValueIO);

        try(TapeIterator<?> aEntry = mValueToId.lookUpByKey(mElementByteReader)) {
            if (!aEntry.hasNext()) {
                // -3 tells add and getID that the value is not stored locally.
                return -3L;
            }

            TapeElementInput entryBytes = aEntry.next();
            // The matched record's first 8 bytes are its id.
            return entryBytes.readLong();
        }
    }

    private Value getLocal(long theId) {
        // Ids above START_ID are never local, so the table is not consulted.
        if (theId > START_ID) {
            return null;
        }

        if (!mIdToValueOpen) {
            mIdToValue.start();
            mIdToValueOpen = true;
        }

        mByteArrayReader.putLong(0, theId);
        mByteArrayReader.setPosition(0);
        try(TapeIterator<?> aEntry = mIdToValue.lookUpByKey(mByteArrayReader)) {
            if (!aEntry.hasNext()) {
                return null;
            }

            ByteReader aInputByteReader = aEntry.next();
            return deserializeValue(aInputByteReader, mNamespaceDict);
        }
    }

    @Override
    public long add(Value theValue) throws NullPointerException {
        if (isClosed) {
            throw new IllegalStateException("Dictionary is closed");
        }

        // Lookup order is the local table, then the base dictionary unless the value is a
        // TransientValue, which is never looked up there; a miss in both stores the value locally.
        long aId = -3L;
        if (mLocalId != START_ID) {
            aId = getLocal(theValue, mLocalId);
        }

        if (aId == -3L && !(theValue instanceof TransientValue)) {
            aId = super.getID(theValue);
        }

        if (aId == -3L) {
            // After a local lookup, -3 makes putEntry reuse the record loaded with id mLocalId; on
            // the very first add no lookup ran, so the record is serialized with START_ID. Either
            // way the stored id equals the returned one, and then the counter moves down by one.
            putEntry(mLocalId != START_ID ? -3L : mLocalId, theValue);
            aId = mLocalId--;
        }

        return aId;
    }

    @Override
    public long getID(Value theValue) {
        if (isClosed) {
            throw new IllegalStateException("Dictionary is closed");
        }

        if (mLocalId != START_ID) {
            // -3 is only a placeholder id in the probe, since the value comparator skips the id.
            long aId = getLocal(theValue, -3L);
            if (aId != -3L || theValue instanceof TransientValue) {
                // explanation for the second condition: we never store transient values in the base dictionary
                // but we still might have context-relative ids assigned to them
                return aId;
            }
        }

        return super.getID(theValue);
    }

    @Override
    public Value getValue(long theIndex, boolean theUseCache) throws NullPointerException {
        final Value aValue = getLocal(theIndex);

        if (aValue != null) {
            return aValue;
        }

        // A local id missing from the table yields null instead of going to the base dictionary.
        if (theIndex <= START_ID) {
            return null;
        }

        return super.getValue(theIndex, theUseCache);
    }

    @Override
    public void getValues(long[] theIndices, Value[] results) {
        if (isClosed) {
            throw new IllegalStateException("Dictionary is closed");
        }
        int numNotFound = 0;
        for (int i = 0; i < theIndices.length; i++) {
            long index = theIndices[i];
            // Filled slots and id 0 are skipped; misses at or below START_ID stay null and are not
            // counted, so the base dictionary is called only when some id above START_ID is still
            // unresolved, and it receives the whole arrays.
            if (results[i] == null && theIndices[i] != 0) {
                results[i] = getLocal(index);
                if (results[i] == null && index > START_ID) {
                    numNotFound++;
                }
            }
        }

        if (numNotFound > 0) {
            super.getValues(theIndices, results);
        }
    }

    /**
     * Scans the id table and stops it once the scan runs out; a scan abandoned midway leaves it
     * started until the next putEntry.
     */
    private Iterator<TapeElementInput> entryIterator() {
        if (!mIdToValueOpen) {
            mIdToValue.start();
            mIdToValueOpen = true;
        }

        final TapeIterator<?> entries = mIdToValue.keys();
        return new AbstractIterator<TapeElementInput>() {

            @Override
            protected TapeElementInput computeNext() {
                if (!entries.hasNext()) {
                    mIdToValue.stop();
                    mIdToValueOpen = false;
                    return endOfData();
                }
                return entries.next();
            }
        };
    }

    @Override
    public CloseableIterator<Value> iterator() {
        return CloseableIterator.toCloseable(Iterators.transform(entryIterator(),
                e -> deserializeValue(e, mNamespaceDict)));
    }

    @Override
    public CloseableIterator<ObjectLongCursor<Value>> entries() {
        // index numbers the entries in scan order; the id is read first because deserializeValue
        // moves the position past it.
        final MutableInt index = new MutableInt(0);
        return CloseableIterator.toCloseable(Iterators.transform(entryIterator(), e -> {
            final ObjectLongCursor<Value> c = new ObjectLongCursor<>();
            c.index = index.getAndIncrement();
            c.value = e.readLong();
            c.key = deserializeValue(e, mNamespaceDict);
            return c;
        }));
    }

    @Override
    public long size() {
        return cacheSize() + super.size();
    }

    public long cacheSize() {
        // Counts ids handed out below START_ID: with mLocalId at -13 this is 3, and ids skipped
        // over by putDirect are counted too.
        return START_ID - mLocalId;
    }

    @Override
    public void dispose() {
        // Repeat calls do nothing once isClosed is set, and add, getID and getValues throw after
        // that.
        if (!isClosed) {
            mIdToValue.dispose();
            mValueToId.dispose();
            isClosed = true;
        }
    }

    @Override
    public void close() throws IOException {
        // The base dictionary closes first, then the local tables are disposed.
        super.close();
        dispose();
    }

    /**
     * Reads back what serializeArrayLiteral wrote: an int count, then count longs, which is count
     * times 8 bytes.
     */
    private Value readArrayLiteral(ByteReader theInputByteReader) throws IOException {
        int aLength = theInputByteReader.readInt();
        long[] aArray = new long[aLength];
        theInputByteReader.readBuffer(aArray, 0,
                Utilities.multiplyIntPowerOfTwoAsInt(aLength, 3));
        return new ArrayLiteral(aArray);
    }

    /**
     * Reads back what serializePathLiteral wrote, filling a fresh solution from the context's
     * factory for each edge, and rebuilds the literal with that context's start and end variables.
     */
    private Value readPathLiteral(ByteReader theInputByteReader) throws IOException {
        int aPathContextKey = theInputByteReader.readInt();
        PathSerializationContext aPathEntry = mElementByteReader.mPathSerializationContexts.get(aPathContextKey);

        SolutionIO<Solution> aEdgeIO = aPathEntry.getEdgeSolutionFactory().getSolutionIO();
        int aLength = theInputByteReader.readInt();
        Solution[] aPath = new Solution[aLength];
        for (int aIndex = 0; aIndex < aLength; aIndex++) {
            Solution aEdge = aPathEntry.getEdgeSolutionFactory().newSolution();
            aEdgeIO.writeTo(theInputByteReader, aEdge);
            aPath[aIndex] = aEdge;
        }
        return new PathLiteral(aPath, aPathEntry.getStartVar(), aPathEntry.getEndVar(), aPathContextKey);
    }

    /**
     * Skips the id and dispatches on the tag byte; any tag other than the two literal tags,
     * DEFAULT_TYPE included, goes to ValueIO.
     */
    private Value deserializeValue(ByteReader theInputByteReader, MappingDictionary theNamespaceDict) {
        try {
            theInputByteReader.setPosition(Long.BYTES);
            final byte aType = theInputByteReader.readByte();
            if (aType == PATH_LITERAL_TYPE) {
                return readPathLiteral(theInputByteReader);
            } else if (aType == ARRAY_LITERAL_TYPE) {
                return readArrayLiteral(theInputByteReader);
            } else {
                return readDefault(theInputByteReader, theNamespaceDict);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private Value readDefault(ByteReader theInputByteReader, MappingDictionary theNamespaceDict) throws IOException {
        // Payload length is the record length minus the id and the tag byte; a 50-byte record
        // leaves 41 bytes to decode.
        int aLength = (int) theInputByteReader.length() - Long.BYTES - Byte.BYTES;
        byte[] aBuffer = mBytes;
        if (aBuffer.length < aLength) {
            aBuffer = new byte[aLength];
        }
        theInputByteReader.read(aBuffer, 0, aLength);

        ByteBuffer aByteBuffer = ByteBuffer.wrap(aBuffer, 0, aLength);
        // The buffer is set to the platform byte order, as ByteOrderUtil reports it, before
        // ValueIO decodes it.
        aByteBuffer.order(ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

        return mValueIO.read(aByteBuffer, theNamespaceDict);
    }

    /**
     * 32-bit FNV-1 offset basis and prime.
     */
    private static final int FNV1_32_INIT = 0x811c9dc5;
    private static final int FNV1_PRIME_32 = 0x01000193;

    private static int fnv1_old(ByteReader theByteReader, int size) {
        try {
            int hash = FNV1_32_INIT;
            for (int i = 0; i < size; i++) {
                hash *= FNV1_PRIME_32;
                hash ^= Byte.toUnsignedInt(theByteReader.readByte());
            }
            return hash;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Folds the four bytes of data into hash, most significant first, multiplying before each xor
     * as FNV-1 does; on big-endian platforms the int is byte-reversed first.
     */
    private static int fnv1_32(int hash, int data) {
        if (ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN) {
            data = Integer.reverseBytes(data);
        }
        hash *= FNV1_PRIME_32;
        hash ^= data >>> 24 & 0xFF;
        hash *= FNV1_PRIME_32;
        hash ^= data >>> 16 & 0xFF;
        hash *= FNV1_PRIME_32;
        hash ^= data >>> 8 & 0xFF;
        hash *= FNV1_PRIME_32;
        hash ^= data & 0xFF;
        return hash;
    }

    /**
     * Hashes size bytes as longs, then ints, then single bytes: a size of 13 takes one long (as
     * its high and then its low int), no int, since 4 bytes do not remain, and then five single
     * bytes.
     */
    private static int fnv1(ByteReader theByteReader, int size) {
        try {
            int hash = FNV1_32_INIT;
            int i = 0;
            for (; i + 8 <= size; i += Long.BYTES) {
                long data = theByteReader.readLong();
                hash = fnv1_32(hash, (int) (data >>> 32));
                hash = fnv1_32(hash, (int) data);
            }
            for (; i + 4 <= size; i += Integer.BYTES) {
                int data = theByteReader.readInt();
                hash = fnv1_32(hash, data);
            }
            for (; i < size; i++) {
                hash *= FNV1_PRIME_32;
                hash ^= Byte.toUnsignedInt(theByteReader.readByte());
            }
            return hash;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
