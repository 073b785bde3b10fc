/*
 * Characteristic sets are kept in a prefix tree the implementor supplies; adding puts each set
 * under its signature's keys, and size reports the tree's count.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.trie.PrefixTree;

import java.util.Collection;

public interface CharacteristicSets<T extends CharacteristicSet> extends AutoCloseable {

    public PrefixTree<T> getTrie();

    public default void addAll(Collection<T> theSets) {
        theSets.forEach(this::add);
    }

    public default void add(T theCharSet) {
        getTrie().put(theCharSet.signature().getKeys(), theCharSet);
    }

    public default long size() {
        return getTrie().size();
    }

    /**
     * Redeclaring close without a throws clause means callers of this interface need not catch the
     * checked exception that AutoCloseable allows.
     */
    @Override
    public void close();
}
