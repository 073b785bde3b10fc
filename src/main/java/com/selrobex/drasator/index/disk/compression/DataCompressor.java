package com.selrobex.drasator.index.disk.compression;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.ObjectWriterFactory;

import java.io.IOException;

import shadow.com.google.common.google.common.collect.PeekingIterator;

/**
 * <p>
 * Provides a mechanism for compressing an array of data down into a byte array using some form of 
 * "compression" format which may reduce the size of the output data (though not necessarily).
 * </p>
 * 
 */
public interface DataCompressor<T> extends ObjectWriterFactory<T> {

    /**
     * Determines whether or not to use PFOR compression.
     */
    public static final boolean PFOR = false;

    /**
     * Sentinel returned by the size methods when a size is not known. AbstractDataCompressor
     * substitutes default sizes for it, and TreePageManagerImpl never caches pages whose
     * compressor reports it for uncompressedSize.
     */
    public static final int UNKNOWN = -1;
    
    /**
     * The uncompressed size of a single element, or {@link #UNKNOWN} if it is not known.
     * 
     * @return the uncompressed size of an element or else -1
     */
    int uncompressedSize();

    /**
     * Upper bound in bytes on one encoded element, or UNKNOWN. AbstractDataCompressor uses it only
     * to estimate how many elements a buffer holds.
     */
    int compressedMaxSize();

    /**
     * Lower bound in bytes on one encoded element, or UNKNOWN. AbstractDataCompressor weights it
     * nine times more than the maximum when estimating element counts.
     */
    int compressedMinSize();

    /**
     * <p>
     * Process the specified data from the input stream and return the collection of triples. The data input stream must 
     * have an available size which is equal to the size of the data compressed into the stream.
     * </p>
     * 
     * @param theData a data input stream
     * @return the raw data
     */
    T[] decompress(ByteReader theData) throws IOException;

    /**
     * <p>
     * An iterator equivalent of {@link #decompress(com.selrobex.common.io.ByteReader)}.
     * </p>
     *
     * @param theData a ByteReader
     * @return the data 
     * @throws java.io.IOException if there is a problem
     */
    PeekingIterator<T> decompressLazy(ByteReader theData) throws IOException;

    /**
     * <p>
     * Compresses the entire list of elements into the specified target. Every single element will be written into the output stream.
     * </p>
     * 
     * @param theData   the data to compress
     * @param theWriter the output stream into which to write the compressed data
     * @throws java.io.IOException if there is a problem
     */
    void compress(T[] theData, ByteWriter theWriter) throws IOException;

    /**
     * <p>
     * Compresses the entire list of elements into the specified target. Every single element will be written into the output stream.
     * </p>
     * 
     * @param theData    the data to compress
     * @param theLength  the length of the data
     * @param theWriter the output stream into which to write the compressed data
     * @throws java.io.IOException if there is a problem
     */
    void compress(T[] theData, int theLength, ByteWriter theWriter) throws IOException;
    
    /**
     * <p>
     * Compresses the entire iterator worth of elements into the specified target. Every single element will be written into the output stream.
     * </p>
     * 
     * @param theData    the data to compress
     * @param theWriter the output stream into which to write the compressed data
     * @throws java.io.IOException if there is a problem
     */
    void compress(PeekingIterator<T> theData, ByteWriter theWriter) throws IOException;

    /**
     * <p>
     * Attempts to compress the specified list until the total number of bytes written via the 
     * supplied {@link ByteWriter} reaches the target size in bytes.
     * </p>
     * 
     * @param theData         the data to compress
     * @param theLength       the length of the data
     * @param theMaxSize the number of bytes which should be written
     * @param theWriter      the writer to compress into
     *
     * @return the number of elements written
     * @throws java.io.IOException if there is a problem
     */
    int compressUntil(T[] theData, int theLength, int theMaxSize, ByteWriter theWriter) throws IOException;
    
    /**
     * <p>
     * Attempts to compress the specified list until the total number of bytes written via the 
     * supplied {@link ByteWriter} reaches the target size in bytes.
     * </p>
     * 
     * @param theData         the data to compress
     * @param theBegin       the index at which to start
     * @param theEnd         the index of the last element to compress
     * @param theMaxSize the number of bytes which should be written
     * @param theWriter      the writer to compress into
     *
     * @return the number of elements written
     * @throws java.io.IOException if there is a problem
     */
    int compressUntil(T[] theData, int theBegin, int theEnd, int theMaxSize, ByteWriter theWriter) throws IOException;

    /**
     * <p>
     * Attempts to compress the specified list until the total number of bytes written via the 
     * supplied {@link ByteWriter} reaches the target size in bytes.
     * </p>
     * 
     * @param theData         the data to compress
     * @param theMaxSize the number of bytes which should be written
     * @param theWriter      the writer to compress into
     *
     * @return the number of elements written
     * @throws java.io.IOException if there is a problem
     */
    int compressUntil(PeekingIterator<T> theData, int theMaxSize, ByteWriter theWriter) throws IOException;
}
