/*
 * Implements the shared encoding loop for DataCompressor: subclasses supply four hooks that write
 * or read one element, either on its own or relative to the element before it, plus an array
 * factory. Every array and iterator compress call funnels into compressUntil over a
 * PeekingIterator, which writes the first element standalone and each later one against its
 * predecessor, rolling back any element that overflows the writer or the byte limit. Reading
 * mirrors this in decompress and decompressLazy, and the ObjectWriter from writer uses the same
 * layout, so a stream must be read from the point where its writing began.
 */
package com.selrobex.drasator.index.disk.compression;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.ObjectWriter;
import com.selrobex.common.io.impl.AbstractObjectWriter;
import com.selrobex.common.io.mem.MemoryByteReader;
import com.selrobex.common.primitives.ArrayUtil;

import java.io.Flushable;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.PeekingIterator;

/**
 * <p>
 * Default implementation stubs for a {@link DataCompressor}.
 * </p>
 * 
 */
public abstract class AbstractDataCompressor<T> implements DataCompressor<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractDataCompressor.class);

    /**
     * Compresses a single element, restoring the writer position if the writer overflows.
     */
    public final boolean compress(final T theElement, final ByteWriter theWriter) throws IOException {
        
        long aPosition = theWriter.getPosition();

        compressTo(theWriter, theElement);
        
        if (theWriter.isOverflowed()) {

            // Rewinding drops the partial bytes so the writer holds only whole elements; the
            // caller learns of the overflow only through the false result.
            theWriter.setPosition(aPosition);
            
            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void compress(T[] theData, ByteWriter theWriter) throws IOException {
        compress(theData, theData.length, theWriter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void compress(T[] theData, int theLength, ByteWriter theWriter) throws IOException {
        // Integer.MAX_VALUE as the byte limit leaves writer overflow as the only way the loop
        // stops early; the element count it returns is dropped here.
        compressUntil(theData, theLength, Integer.MAX_VALUE, theWriter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void compress(PeekingIterator<T> theData, ByteWriter theWriter) throws
                                                                           IOException {
        compressUntil(theData, Integer.MAX_VALUE, theWriter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compressUntil(T[] theData, int theLength, int theMaxSize, ByteWriter theWriter) throws
                                                                                               IOException {
        return compressUntil(theData, 0, theLength, theMaxSize, theWriter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compressUntil(T[] theData, int theBegin, int theEnd, int theMaxSize, ByteWriter theWriter)
            throws IOException {
        // Wraps the slice in a PeekingIterator so arrays and iterators share one loop.
        return compressUntil(ArrayUtil.iterator(theData, theBegin, theEnd), theMaxSize, theWriter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compressUntil(PeekingIterator<T> theData, int theMaxSize, ByteWriter theWriter) throws IOException {

        // Computed as a long, so adding Integer.MAX_VALUE to the start position cannot overflow.
        // The limit is exclusive: an element whose end lands exactly on maxPosition is also rolled
        // back. With theMaxSize 10 and 4-byte elements, the first two end at 4 and 8, the third
        // would end at 12, so it is undone and 2 is returned.
        final long maxPosition = theWriter.getPosition() + theMaxSize;
        
        if (theData.hasNext()) {

            // Peeked, not taken: the iterator only advances once the element is known to fit, so a
            // rejected element is still at its head for the next call.
            T previous = theData.peek();

            int count = 0;

            long pos = theWriter.getPosition();
    
            compressTo(theWriter, previous);

            if (theWriter.isOverflowed() || (theWriter.getPosition() >= maxPosition)) {

                // Even the first element can be rejected, leaving count at 0 and the writer
                // position unchanged.
                theWriter.setPosition(pos);

            }
            else {

                count++;

                theData.next();

                while (theData.hasNext()) {

                    T next = theData.peek();

                    pos = theWriter.getPosition();

                    // Written relative to previous, so a reader must already have decoded previous
                    // before it can decode this one.
                    compressTo(theWriter, previous, next);

                    if (theWriter.isOverflowed() || (theWriter.getPosition() >= maxPosition)) {

                        theWriter.setPosition(pos);

                        break;

                    }

                    count++;

                    previous = theData.next();
                }
            }

            return count;
        }

        return 0;
    }

    public T[] decompress(byte[] theData) {
        try {
            return decompress(new MemoryByteReader(theData));
        } catch (IOException e) {
            LOGGER.warn("Problem decompressing " + theData.length + " bytes",e);
            // A failed read logs and yields an empty array; any elements already decoded are
            // dropped.
            return array(0);
        }
    }

    public PeekingIterator<T> decompressLazy(byte[] theData) {
        return decompressLazy(new MemoryByteReader(theData));
    }

    /**
     * Default implementation of the high level decompress with some heuristics in place to guess
     * the number of objects contained in the compressed data.
     * 
     * {@inheritDoc}
     */
    @Override
    public T[] decompress(ByteReader theData) throws IOException {
        
        final long length = theData.length();
        
        if (theData.getPosition() < (length)) {

            // Unknown sizes fall back to 8 bytes for the minimum and to that minimum for the
            // maximum.
            int compressedMinSize = compressedSize(compressedMinSize(), 8);
            
            int compressedMaxSize = compressedSize(compressedMaxSize(), compressedMinSize);
            
            // A weighted average leaning 9:1 toward the minimum. For min 2 and max 24 this is (18
            // + 24) / 10 = 4, so a 4000-byte reader presizes the list for 1000 elements, while
            // anything under 256 is raised to 256. The figure only sets capacity and does not
            // limit how many elements are read.
            int compressedAvgSize = (9 * compressedMinSize + compressedMaxSize) / 10;
            
            int expectedSize = Math.max(256, (int) (theData.length() / compressedAvgSize));

            List<T> triples = Lists.newArrayListWithCapacity(expectedSize);

            // The first element is decoded standalone, matching how compressUntil and the writer
            // encode it; the loop then reads each next one against the last until the reader's
            // length is reached, so the reader must end exactly where the compressed data ends.
            T previous = decompressFrom(theData);

            triples.add(previous);

            while (theData.getPosition() < length) {

                T current = decompressFrom(theData, previous);

                triples.add(current);
                
                previous = current;
                
            }

            return triples.toArray(array(triples.size()));
            
        }

        return array(0);
    }

    private int compressedSize(int compressedSize,
                               int defaultSize) {
        return compressedSize == DataCompressor.UNKNOWN ? (defaultSize) : compressedSize;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public PeekingIterator<T> decompressLazy(final ByteReader theData) {
        return new PeekingIterator<T>() {

            private static final boolean DEBUG = false;

            StringBuilder mDebug = null;

            private T curr = null;

            {
                // The first element is decoded while the iterator is built, so a failing reader
                // throws a RuntimeException from decompressLazy itself.
                updateCurrent();
            }

            private void updateCurrent() {
                try {
                    if (theData.getPosition() < theData.length()) {

                        // A null curr marks the first read, which uses the standalone decoder;
                        // afterwards each read is relative to the value just handed out.
                        if (curr == null) {
                            curr = decompressFrom(theData);
                        }
                        else {
                            curr = decompressFrom(theData, curr);
                        }

                    }
                    else {

                        // Null at the end is what hasNext reports; with assertions disabled, peek
                        // and next past the end return null.
                        curr = null;

                    }
                } catch (IOException e) {
                    throw new RuntimeException("Unexpected error while decompressing ", e);
                }
            }

            @Override
            public boolean hasNext() {
                return curr != null;
            }

            @Override
            public T peek() {
                assert (curr != null);

                return curr;
            }

            @Override
            public T next() {
                assert (curr != null);

                // The next element is decoded before this one is returned, so reading stays one
                // element ahead of the caller.
                T result = curr;

                updateCurrent();

                return result;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public ObjectWriter<T> writer(final ByteWriter theByteWriter) {
        return new AbstractObjectWriter<T>() {

            private T mPrevious;

            @Override
            public void write(T theElement)throws IOException {
                // Same layout as compressUntil: standalone for the first element written, relative
                // to the last one after that.
                if (mPrevious == null) {
                    compressTo(theByteWriter, theElement);
                }
                else {
                    compressTo(theByteWriter, mPrevious, theElement);
                }
                mPrevious = theElement;
            }

            @Override
            public void flush() throws IOException {
                // Clearing mPrevious makes the next write a standalone element again, so data
                // written after a flush can be decoded starting from that point.
                mPrevious = null;
                if (theByteWriter instanceof Flushable) {
                    ((Flushable) theByteWriter).flush();
                }
            }
        };
    }

    /**
     * The single-argument hooks handle the first element of a stream and the two-argument ones
     * every later element; each decompressFrom must read back exactly what the matching compressTo
     * writes.
     */
    protected abstract void compressTo(ByteWriter theWriter, T theElement) throws IOException;

    protected abstract void compressTo(ByteWriter theWriter, T thePrevious, T theElement) throws IOException;

    protected abstract T decompressFrom(ByteReader theReader) throws IOException;

    protected abstract T decompressFrom(ByteReader theReader, T thePrevious) throws IOException;

    protected abstract T[] array(int theSize);

    /**
     * {@inheritDoc}
     */
    @Override
    public int uncompressedSize() {
        // Returning UNKNOWN also keeps pages using such a compressor out of the tree page cache,
        // which checks uncompressedSize before storing a page.
        return DataCompressor.UNKNOWN;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compressedMinSize() {
        return DataCompressor.UNKNOWN;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compressedMaxSize() {
        return DataCompressor.UNKNOWN;
    }

}
