/*
 * Keeps the trie structure in a wrapped in-memory PrefixTree but stores the values elsewhere,
 * through the abstract saveValueToDisk and getValueFromDisk hooks. Nodes written by put carry only
 * the missing marker in memory, and a bounded Guava LoadingCache keyed by path serves their values
 * on lookup. A disk result of null becomes the marker inside the cache, and get turns the marker
 * back into null for callers. Structural queries, size and printing go straight to the wrapped
 * tree.
 */
package com.selrobex.drasator.index.disk;

import com.selrobex.common.trie.Node;
import com.selrobex.common.trie.PrefixTree;
import com.selrobex.drasator.index.IndexException;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.cache.CacheBuilder;
import shadow.com.google.common.google.common.cache.CacheLoader;
import shadow.com.google.common.google.common.cache.LoadingCache;

/**
 * Provides a disk-based prefix tree
 *
 * <p>The in-memory prefix tree only holds the missing marker for keys put through {@link #put}; their values are
 * written to disk and loaded through a bounded cache on lookup.</p>
 */
public abstract class DiskPrefixTree<T> extends PrefixTree<T> implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DiskPrefixTree.class);

    /**
     * Wraps a path so the cache compares keys by array content rather than array identity; the
     * array is held as given, so a caller must not change it after using it as a key.
     */
    private static final class Key {

        final long[] mPath;

        public Key(final long[] thePath) {
            mPath = thePath;
        }

        @Override
        public boolean equals(final Object atheO) {
            if (this == atheO) return true;
            if (atheO == null || getClass() != atheO.getClass()) return false;
            final Key aaKey = (Key) atheO;
            return Arrays.equals(mPath, aaKey.mPath);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(mPath);
        }
    }

    protected final LoadingCache<Key, T> mCache;

    private final PrefixTree<T> mPrefixTree;

    protected final T mMissingMarker;

    protected DiskPrefixTree(final int theCacheSize, final T theMissingMarker, final PrefixTree<T> thePrefixTree) {
        mPrefixTree = thePrefixTree;
        mMissingMarker = theMissingMarker;
        mCache = CacheBuilder.newBuilder()
            .initialCapacity(theCacheSize)
            .maximumSize(theCacheSize)
            .concurrencyLevel(16)
            .build(new CacheLoader<Key, T>() {
                @Override
                public T load(Key key) throws Exception {
                    // Guava caches cannot hold null, so a value absent on disk is cached as the
                    // marker; an IOException here reaches get as an ExecutionException.
                    return MoreObjects.firstNonNull(getValueFromDisk(key.mPath), mMissingMarker);
                }
            });
    }



    @Override
    public void close() {
        // Only drops cached values; the wrapped tree and the disk storage are left untouched.
        mCache.invalidateAll();
    }

    /**
     * Stores the value directly in the in-memory tree, with no disk write and no cache
     * invalidation; getValue later returns such values and caches them.
     */
    public boolean add(final long[] key, final T value) {
        return mPrefixTree.put(key, value);
    }

    @Override
    public boolean put(final long[] key, final T value) {

        // The marker goes into the tree first, even when the value is the marker or the disk write
        // fails, so the path always exists afterwards. The method returns true only when a real
        // value was saved.
        mPrefixTree.put(key, mMissingMarker);
        if (value != mMissingMarker) {
            try {
                saveValueToDisk(key, value);
                // Drops any stale cached value so the next get reloads the new one from disk.
                mCache.invalidate(new Key(key));
                return true;
            }
            catch (IndexException e) {
                LOGGER.error("Error while adding a value to a disk-based trie", e);
                return false;
            }
        }
        return false;
    }

    private void cache(final long[] key, final T value) {
        mCache.put(new Key(key), value);
    }

    @Override
    public T get(final long[] key) {
        try {
            final T aResult = mCache.get(new Key(key));
            // Example: a path saved with put whose disk lookup returns null is cached as the
            // marker and reported here as null.
            return aResult == mMissingMarker ? null : aResult;
        }
        catch (ExecutionException theE) {
            // A load failure is logged and reported the same way as an absent value.
            LOGGER.warn("Can't load value for: " + Arrays.toString(key), theE);
            return null;
        }
    }

    @Override
    public T getValue(final Node<T> node) {
        // A real value held in the node, written through add, is cached under the node's path; a
        // marker means the value lives on disk and is fetched through the cache.
        final T value = node.getValue();
        if (value != mMissingMarker) {
            cache(node.getPath(), value);
        }
        else {
            return get(node.getPath());
        }
        return value;
    }

    @Override
    public Node<T> getRoot() {
        return mPrefixTree.getRoot();
    }

    @Override
    public long size() {
        return mPrefixTree.size();
    }

    @Override
    public long nodes() {
        return mPrefixTree.nodes();
    }

    @Override
    public Collection<Node<T>> getMatchingStartNodes(final long[] key) {
        return mPrefixTree.getMatchingStartNodes(key);
    }

    @Override
    public void visitMinSupersets(long[] theKey, Consumer<Node<T>> theConsumer) {
        mPrefixTree.visitMinSupersets(theKey, theConsumer);
    }

    @Override
    public void visitMaxSubsets(long[] theKey, Consumer<Node<T>> theConsumer) {
        mPrefixTree.visitMaxSubsets(theKey, theConsumer);
    }

    @Override
    public void print(final Writer writer) throws IOException {
        mPrefixTree.print(writer);
    }

    public final T getEmptyValue() {
        return mMissingMarker;
    }

    protected abstract T getValueFromDisk(long[] key) throws IOException;

    protected abstract void saveValueToDisk(long[] key, T value) throws IndexException;

    protected abstract void finish() throws IndexException;
}
