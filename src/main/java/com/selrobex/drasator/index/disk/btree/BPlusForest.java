/*
 * Groups many disk B+ trees over one directory, backed by two page managers built from the
 * DiskOptions names and sizes. The pages manager holds tree pages shared by every tree, and the
 * keys manager holds each tree's key and position pages. createCollection wires both into a
 * BPlusTreeFactory for one collection spec, and createSorter gives bulk sorting a temporary
 * manager taken from the pages manager. freeUnusedPages reclaims tree pages no given tree refers
 * to, at most once per forest, while flush and close act on both managers, pages first.
 */
package com.selrobex.drasator.index.disk.btree;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Options;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexedCollectionManager;
import com.selrobex.drasator.index.IndexedCollectionSpec;
import com.selrobex.drasator.index.disk.DiskIndexUtils;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.btree.impl.DiskExternalSorter;
import com.selrobex.drasator.metadata.Metadata;

import java.io.Flushable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.BitSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Stopwatch;

/**
 * Create forests of disk-based BPlus Trees
 */
public final class BPlusForest implements Flushable, IndexedCollectionManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(BPlusForest.class);

    private final Metadata mOptions;

    private final Directory mDirectory;

    private final PageManager mPages;

    private final PageManager mKeys;

    /**
     * Set by the first freeUnusedPages call and never reset, so a second pass cannot run.
     */
    private boolean mFreed = false;

    private final MetricRegistry mMetricRegistry;

    private BPlusForest(final Metadata theOptions, final Directory theDirectory, final PageManager thePages, final PageManager theKeys, final MetricRegistry theMetricRegistry) {
        mOptions = theOptions;

        mDirectory = theDirectory;
        mPages = thePages;
        mKeys = theKeys;
        mMetricRegistry = theMetricRegistry;
    }

    /**
     * Wraps the path in a DiskDirectory whose files are opened through ChannelFile.
     */
    public static BPlusForest createForest(final Path theDirectory, final Metadata theOptions, final MetricRegistry theMetricRegistry) throws IOException {
        return createForest(new DiskDirectory(theDirectory, new ChannelFile.Factory()), theOptions, theMetricRegistry);
    }

    public static BPlusForest createForest(final DiskDirectory theDirectory, final Metadata theOptions, final MetricRegistry theMetricRegistry) throws IOException {
        return new BPlusForest(theOptions,
                                theDirectory,
                                createPages(theOptions).build(theDirectory),
                                createKeys(theOptions).build(theDirectory),
                                theMetricRegistry);
    }

    /**
     * Same as createForest except that clear() is called on both builders before they build.
     */
    public static BPlusForest createClearForest(final DiskDirectory theDirectory, final Metadata theOptions, final MetricRegistry theMetricRegistry) throws IOException {
        return new BPlusForest(theOptions,
                theDirectory,
                createPages(theOptions).clear().build(theDirectory),
                createKeys(theOptions).clear().build(theDirectory),
                theMetricRegistry);
    }

    /**
     * Both managers share the file and page sizes from the options, but differ in file name and in
     * single-page versus multi-page mode.
     */
    private static PageManagerBuilder createPages(final Metadata theOptions) {
        return new PageManagerBuilder()
                .fileName(theOptions.get(DiskOptions.PAGES_FILENAME))
                .singlePage()
                .fileSize(DiskOptions.fileSize(theOptions))
                .pageSize(DiskOptions.pageSize(theOptions));
    }

    private static PageManagerBuilder createKeys(final Metadata theOptions) {
        return new PageManagerBuilder()
                .fileName(theOptions.get(DiskOptions.KEYS_FILENAME))
                .multiPage()
                .fileSize(DiskOptions.fileSize(theOptions))
                .pageSize(DiskOptions.pageSize(theOptions));
    }

    public Metadata getOptions() {
        return mOptions;
    }

    public PageManager getPages() {
        return mPages;
    }

    public PageManager getKeys() {
        return mKeys;
    }

    public MetricRegistry getMetricRegistry() {
        return mMetricRegistry;
    }

    /**
     * This method will return all of the pages that are unknown by these trees to the free list
     * @param theTrees the trees
     */
    public void freeUnusedPages(final Iterable<BPlusTree<?>> theTrees) {
        if (mFreed) {
            LOGGER.error("Pages have already been freed");
            return;
        }

        // Set before the work starts, so a pass that fails partway is not retried either.
        mFreed = true;

        try {
            final Stopwatch w = Stopwatch.createStarted();

            final BitSet aUsedPages = new BitSet();

            for (BPlusTree<?> aTree : theTrees) {
                // Only pages reported by the trees' key cursors count as used; every other page
                // below the total is returned to the free list.
                for (KeysCursor<?> aKeysCursor : aTree.getKeys()) {
                    final long aPage = aKeysCursor.page;

                    // BitSet indexes are ints, so a page number at or above Integer.MAX_VALUE
                    // cannot be marked; the loop below stops short of such pages too, so they are
                    // never freed.
                    if (aPage < Integer.MAX_VALUE) {
                        aUsedPages.set((int) aPage);
                    }
                }
            }

            // Example: with 10 pages and cursors reporting pages 0, 3 and 4, pages 1, 2 and 5
            // through 9 are freed, seven in all.
            final int aTotalPageCount = (int) Math.min(mPages.size(), Integer.MAX_VALUE);

            for (int aPage = 0; aPage < aTotalPageCount; aPage++) {
                if (!aUsedPages.get(aPage)) {
                    mPages.freePage(aPage);
                }
            }

            final int aFreePageCount = mPages.getFreePageCount();

            LOGGER.debug(String.format("Processed %,d pages in %s and freed %,d pages%n", aTotalPageCount, w, aFreePageCount));
        }
        catch (Throwable e) {
            LOGGER.error("There was an error computing free pages, freed " + mPages.getFreePageCount() + " pages", e);
        }
    }

    @Override
    public <T> ExternalSorter<T> createSorter(final IndexedCollectionSpec<T> theType,
                                              final Options theOptions) throws IndexException {
        try {
            // use a temporary page manager separate from the main one
            return new DiskExternalSorter<>(mPages.createTempManager(), theOptions, theType.getCompressor(), theType.getComparator());
        } catch (IOException e) {
            throw new IndexException(e);
        }
    }

    @Override
    public <T> BPlusTree<T> createCollection(final IndexedCollectionSpec<T> theType, final boolean isEmpty) throws IndexException {
        try {
            // The spec supplies the page numbers of its key and position pages in the keys
            // manager; these two pages become the tree's KeysIO, while its tree pages live in the
            // shared pages manager.
            final Page aKeyPage = getKeys().getPage(theType.getKeyPage(), true);
            final Page aPosPage = getKeys().getPage(theType.getPositionsPage(), true);
            KeysIO<T> aKeysIO = DiskIndexUtils.getKeysIO(aKeyPage, aPosPage, theType.getCompressor());
            BPlusTreeFactory<T> aFactory = BPlusTreeFactory.<T>factory().metrics(mMetricRegistry).comparator(theType.getComparator()).compressor(theType.getCompressor()).keys(aKeysIO).pages(getPages());
            // An empty collection starts with fresh keys, while any other reads the keys already
            // stored through the KeysIO.
            return isEmpty ? aFactory.buildNew() : aFactory.build();
        }
        catch (IOException e) {
            throw new IndexException(e);
        }
    }

    @Override
    public void flush() throws IOException {
        mPages.flush();
        mKeys.flush();
    }

    @Override
    public synchronized void close() throws IOException {
        // The finally block makes sure the keys manager is closed even when closing the pages
        // manager throws.
        try {
            mPages.close();
        }
        finally {
            mKeys.close();
        }
    }

    public Directory getDirectory() {
        return mDirectory;
    }

    @Override
    public String toString() {
        // Labels the forest with the name of its directory's root folder, or with nothing when the
        // directory is not disk-based.
        final String aIndexName = mDirectory instanceof DiskDirectory
                                  ? ((DiskDirectory) mDirectory).getRootDir().getFileName().toString()
                                  : "";
        return "BPlusForest(" + aIndexName + ")";
    }
}
