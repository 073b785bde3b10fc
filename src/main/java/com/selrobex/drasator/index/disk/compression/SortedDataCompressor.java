/*
 * Marks a DataCompressor as the sorted-input kind, redeclaring its three compressUntil methods
 * with unchanged signatures; the tree page manager takes this type rather than the plain
 * interface.
 */
package com.selrobex.drasator.index.disk.compression;

import com.selrobex.common.io.ByteWriter;

import java.io.IOException;

import shadow.com.google.common.google.common.collect.PeekingIterator;

/**
 * <p>
 * Sorted data implementation of a {@link DataCompressor}.
 * </p>
 * 
 */
public interface SortedDataCompressor<T> extends DataCompressor<T> {

    @Override
    int compressUntil(T[] theData, int theLength, int theMaxSize, ByteWriter theWriter) throws IOException;

    @Override
    int compressUntil(T[] theData, int theBegin, int theEnd, int theMaxSize, ByteWriter theWriter) throws IOException;

    @Override
    int compressUntil(PeekingIterator<T> theData, int theMaxSize, ByteWriter theWriter) throws IOException;

}
