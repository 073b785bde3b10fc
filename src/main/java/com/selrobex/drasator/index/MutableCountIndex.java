package com.selrobex.drasator.index;

/**
 * A counting index that can be changed; the counts given to its updaters are added to those in the index.
 */
public interface MutableCountIndex<C extends IndexCount> extends MutableNaryIndex<C>, NaryCountIndex<C> {
}
