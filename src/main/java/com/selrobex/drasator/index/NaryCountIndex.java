package com.selrobex.drasator.index;

import com.selrobex.common.cancellation.CancelCheck;

/**
 * An index that can also count matching entries, checking theCanceller for cancellation.
 */
public interface NaryCountIndex<C extends IndexCount> extends NaryIndex<C> {

    /**
     * Perform a count of the matching triples.
     * @param toCount count
     * @param theCanceller cancellation
     * @return count
     */
    long count(C toCount, CancelCheck theCanceller);

}
