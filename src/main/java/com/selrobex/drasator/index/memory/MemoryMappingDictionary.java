package com.selrobex.drasator.index.memory;

import com.carrotsearch.hppc.ObjectLongScatterMap;
import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.BigArrayList;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.IOFile;
import com.selrobex.drasator.dht.dictionary.DictionaryListener;
import com.selrobex.drasator.dht.dictionary.ValueIO;
import com.selrobex.drasator.index.dictionary.DirectMappingDictionaryBuilder;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.drasator.stark.Value;

import java.io.IOException;
import java.util.Iterator;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.UnmodifiableIterator;
import shadow.com.google.common.google.common.io.Closeables;

/**
 * In-memory dictionary that maps values to dense 1-based ids, with optional persistence to an
 * IOFile laid out as an 8-byte count followed by the values in id order.
 */
public final class MemoryMappingDictionary implements MappingDictionary {

    /**
     * Builder that writes values at caller-chosen ids through map(), so ids can be set explicitly
     * instead of handed out by add().
     */
    public static final class Builder extends DirectMappingDictionaryBuilder<MemoryMappingDictionary> {

        public Builder(final IOFile theFile) {
            super(new MemoryMappingDictionary(theFile));
        }

        @Override
        public void add(final Value theValue, final long theID) throws IllegalArgumentException {
            mDict.map(theValue, theID);
        }

        @Override
        public ValueIO getValueIO() {
            return mDict.getValueIO();
        }

        @Override
        public long getID(final Value value) {
            return mDict.getID(value);
        }

        @Override
        public void persist() throws IOException {
            mDict.persist();
        }
    }

    // should we make this configurable one day?
    private final ValueSerializer mValueSerializer = new CompactValueSerializer();

    private final BigArrayList<Value> mLongToValue;

    private final ObjectLongScatterMap<Value> mValueToLong;

    private final IOFile mFile;

    /**
     * The next index that should be assigned to a value that doesn't yet exist in the dictionary.
     *
     * The dictionary is 1-indexed and not 0-indexed, thus 1 is the first index to assign.
     */
    private long currentIndex = 1;
    /**
     * While most dictionaries are immutable, in the case of SDFS they are mutable, which means we have to be able
     * to persist partially
     */
    private long nextPersistIndex = currentIndex;

    /**
     * Indicates the next position in the file that we could write a new value; we need this, b/c the AbstractIOFile
     * only return a position, not a length, thus we can't look at the position to see how much to write, so we need
     * to remember the next position where we can write.  This is not initially zero b/c we write the size in the first 8 bytes.
     */
    private long nextWritePosition = 8;

    public MemoryMappingDictionary() {
        this(null);
    }
    
    public MemoryMappingDictionary(final IOFile theFile) {
        mLongToValue = new BigArrayList<Value>();
        mValueToLong = new ObjectLongScatterMap<Value>();

        // Slot 0 holds null so that a value's position in the list equals its id; ids start at 1.
        mLongToValue.add(null);

        mFile = theFile;

        initFromFile(); 
    }

    private void initFromFile() {
        try {
            if (mFile != null) {
                if (mFile.length() == 0) {
                    return;
                }

                // Reading values back in file order with add() gives them ids 1..aSize again,
                // matching the order persist() wrote them.
                mFile.setPosition(0);
                final long aSize = mFile.readLong();
                for (long i = 0; i < aSize; ++i) {
                    final Value aValue = mValueSerializer.read(mFile);
                    // don't pass in the position, b/c we'll base the position off the mLongToValue map,
                    // so they'll be the same
                    add(aValue);
                }
                // The list also holds the slot-0 placeholder, so this is count + 1. For example, 3
                // loaded values give 4, the first id not yet on disk.
                nextPersistIndex = mLongToValue.size();
                // New values are appended after what was read, and never before the 8-byte count
                // header.
                nextWritePosition = Math.max(mFile.getPosition(), 8);
                assert aSize == size();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean hasIndex(final Value value) {
        // ObjectLongScatterMap.get returns 0 for an absent key, and 0 is never assigned as an id,
        // so 0 means "not present".
        return mValueToLong.get(value) != 0;
    }

    public boolean hasValue(final long theIndex) {
        return theIndex < mLongToValue.size() && mLongToValue.get(theIndex) != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long add(final Value theValue) {
        Preconditions.checkNotNull(theValue);
        
        long index = 0;

        // Id assignment and both structures change under one lock, so the map and the list never
        // disagree on an id.
        synchronized (this) {
            index = mValueToLong.get(theValue);
            if (index == 0) {
                // Ids are handed out in sequence and the list grows by one at the same time, so
                // list position stays equal to id.
                index = currentIndex++;
                mValueToLong.put(theValue, index);
                mLongToValue.add(theValue);
            }
        }

        return index;
    }

    /**
     * Maps the value to the given index, either appending it or overwriting the value at an existing index.
     */
    private void map(final Value theValue, final long index) throws IllegalArgumentException {
        Preconditions.checkNotNull(theValue);
        // An id may only overwrite an existing slot or extend the list by exactly one. For
        // example, with currentIndex 5 the allowed ids are 1..5.
        Preconditions.checkArgument(index > 0 && index <= currentIndex);

        synchronized (this) {
            if (index == currentIndex) {
                // make sure the index is at the right position
                currentIndex++;
                mLongToValue.add(theValue);
            } else {
                // this must always be an index < currentIndex, overwriting a previous value
                final Value aOldValue = mLongToValue.get(index);
                if (aOldValue != null) {
                    mValueToLong.remove(aOldValue);
                }
                mLongToValue.set(index, theValue);
                if (index < nextPersistIndex) {
                    // the slot is already on disk, so the next persist rewrites all values
                    nextPersistIndex = 1;
                    nextWritePosition = 8;
                }
            }
            mValueToLong.put(theValue, index);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getID(final Value value) {
        Preconditions.checkNotNull(value);
        long index = 0;
        
        synchronized (this) {
            index = mValueToLong.get(value);
            // -3 marks an unknown value
            index = index != 0 ? index : -3L;
        }

        return index;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Value getValue(final long theIndex, final boolean theUseCache) {
        // In-range index 0 returns the null placeholder.
        if (theIndex < 0 || theIndex >= mLongToValue.size()) {
            return null;
        }

        return mLongToValue.get(theIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getValues(final long[] theIndices, final Value[] results) {
        for (int i = 0; i < theIndices.length; i++) {
            // Only empty slots are filled, so values already present in results are kept; results
            // must be at least as long as theIndices.
            if (results[i] == null) {
                results[i] = getValue(theIndices[i], true);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long size() {
        return mValueToLong.size();
    }

    @Override
    public long getCacheHits() {
        return -1;
    }

    @Override
    public long getCacheMisses() {
        return -1;
    }

    @Override
    public CloseableIterator<Value> iterator() {
        Iterator<Value> result = mLongToValue.iterator();
        
        // get rid of the first entry (index 0) since this is actually not a valid value, only because we have a 
        // 1-indexed dictionary do we have an array with a non-addressable first element
        result.next();

        return CloseableIterator.toCloseable(result);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CloseableIterator<ObjectLongCursor<Value>> entries() {
        return CloseableIterator.toCloseable(new UnmodifiableIterator<ObjectLongCursor<Value>>() {

            // One cursor is reused for every next() call, so callers must copy key or value before
            // advancing. Here value is the id (1-based) and index is the 0-based position.
            private final ObjectLongCursor<Value> cursor = new ObjectLongCursor<Value>();
            // The size is taken once; values added during iteration are not visited.
            private final long size = size();
    
            {
                cursor.value = 0;
                cursor.index = -1;
            }
        
            @Override
            public boolean hasNext() {
                return cursor.value < size;
            }
        
            @Override
            public ObjectLongCursor<Value> next() {
                cursor.value += 1;
                cursor.key = mLongToValue.get(cursor.value);
                cursor.index++;
        
                return cursor;
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerDictionaryListener(final DictionaryListener theListener) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregisterDictionaryListener(final DictionaryListener theListener) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DictionaryListener getListener() {
        throw new UnsupportedOperationException("");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ValueIO getValueIO() {
        throw new UnsupportedOperationException("");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void persist() throws IOException {
        // Returns when there is no backing file or nothing has been added since the last persist.
        if (mFile == null || nextPersistIndex > size()) {
            return;
        }

        IOFile aTmpFile = null;

        try {
            final Directory aDir = mFile.getDirectory();
            final String aTmpFileName = "." + mFile.getName();

            // The temp file starts as a copy of what is already on disk, because persist(IOFile)
            // only appends from nextWritePosition and rewrites the count.
            if (aDir.fileExists(mFile.getName())) {
                aDir.copyFile(mFile.getName(), aTmpFileName);
            }

            aTmpFile = aDir.getFile(aTmpFileName, IOFile.Mode.READ_WRITE);

            persist(aTmpFile);

            aTmpFile.close();

            // The original is closed and deleted so the temp file can be moved into its name.
            if (mFile.getDirectory().fileExists(mFile.getName())) {
                mFile.close();                
                mFile.getDirectory().deleteFile(mFile.getName());
            }

            aDir.moveFilePersistently(aTmpFileName, mFile.getName());
        }
        finally {
            Closeables.close(aTmpFile, true);
        }
    }

    /**
     * The parameter shadows the field, so all writes here go to the file passed in.
     */
    private void persist(final IOFile mFile) throws IOException {
        final long count = size();
        mFile.setPosition(0);
        // The count at position 0 is rewritten on every persist so that it covers all values, old
        // and new.
        mFile.writeLong(count);

        mFile.setPosition(nextWritePosition);
        
        // The bound is inclusive because ids are 1-based. For example, count 5 with
        // nextPersistIndex 4 writes ids 4 and 5.
        while (nextPersistIndex <= count) {
            Value value = mLongToValue.get(nextPersistIndex++);
            mValueSerializer.write(value, mFile);
        }
        nextWritePosition = mFile.getPosition();

        mFile.persist();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        // Closing persists first, so unsaved values reach the file.
        persist();
        if (mFile != null) {
            mFile.close();
        }
    }

    @Override
    public void dispose() {
        // Unlike close(), this releases the file without persisting.
        if (mFile != null) {
            AutoCloser.close(mFile);
        }
    }
}
