/*
 * Hands out disk-backed external sorters, each drawing a temporary page manager from one page
 * manager this factory opens over the given directory. The constructor builds that manager from
 * the disk options and fixes the estimated-size option shared by every sorter. createSorter takes
 * compression and comparator from the index order, and close releases the shared page manager.
 */
package com.selrobex.drasator.index.disk.rocks;

import com.selrobex.common.base.Options;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexUpdateOptions;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.btree.impl.DiskExternalSorter;
import com.selrobex.drasator.metadata.Metadata;

import java.io.IOException;

import shadow.com.google.common.google.common.primitives.Ints;

/**
 * <p>Creates {@link ExternalSorter} instances.</p>
 *
 */
public class ExternalSorterFactory implements AutoCloseable {

    private final PageManager mPages;
    private final Options mOptions;

    public ExternalSorterFactory(DiskDirectory theDirectory, Metadata theOptions) throws IOException {
        mPages = new PageManagerBuilder()
                .fileName(theOptions.get(DiskOptions.PAGES_FILENAME))
                .singlePage()
                .fileSize(theOptions.get(DiskOptions.FILESIZE))
                .pageSize(theOptions.get(DiskOptions.PAGESIZE))
                .clear()
                .build(theDirectory);

        // Saturated so an estimate above Integer.MAX_VALUE becomes 2147483647 instead of wrapping
        // to a negative int.
        int aEstimatedSize = Ints.saturatedCast(theOptions.get(IndexOptions.BULK_LOADER_ESTIMATED_SIZE));

        // One immutable options value reused for every sorter this factory creates.
        mOptions = Options.of(IndexUpdateOptions.ESTIMATED_SIZE, aEstimatedSize);
    }

    public <T> ExternalSorter<T> createSorter(IndexOrder theOrder) {
        try {
            return new DiskExternalSorter<>(mPages.createTempManager(),
                                            mOptions,
                                            IndexOrders.getCompression(theOrder),
                                            IndexOrders.getComparator(theOrder));
        }
        catch (IOException e) {
            // createSorter declares no checked exceptions, so a failure to create the temp manager
            // or sorter surfaces as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() throws IOException {
        // Closes the page manager from which every sorter's temp manager was created.
        mPages.close();
    }
}
