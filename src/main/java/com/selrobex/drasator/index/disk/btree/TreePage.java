/*
 * Defines the contract for a sorted collection held in one storage page. It covers the page's ID,
 * first and last elements, iteration, serialized size and the compressor used to write the
 * collection back. A nested factory builds an instance over a given page for a given page manager.
 */
package com.selrobex.drasator.index.disk.btree;

import com.selrobex.common.collect.PeekingSkippingIterator;
import com.selrobex.common.io.Page;
import com.selrobex.drasator.index.ImmutableIndexedCollection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.io.IOException;

/**
 * <p>
 * Interface for the collection stored inside a page.
 * </p>
 */
public interface TreePage<T> extends ImmutableIndexedCollection<T> {

    /**
     * Factory interface for {@link TreePage}s.
     */
    public static interface Factory {

        /**
         * theNew chooses between starting an empty collection and decoding the page's existing
         * contents.
         */
        public <T> TreePage<T> create(TreePageManager<T> thePageManager, Page thePage, boolean theNew) throws IOException;
    }

    public long getID();

    public T getFirst();

    public T getLast();

    public boolean isEmpty();

    public void persist() throws IndexException;

    public SortedDataCompressor<T> compressor();

    public PeekingSkippingIterator<T> iterator();

    public int getByteCount();

    public int getMaxSize();
}
