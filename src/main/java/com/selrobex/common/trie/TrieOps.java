/*
 * Writes a PrefixTree's keys to a ByteWriter, rebuilds them from a ByteReader, and merges an
 * object into the nodes that best fit a key. persist writes the value count, then walks depth
 * first and writes each value node's key as the child-map keys from the root. read reads that many
 * keys back, sorts each one, and stores them all with one shared value, so the original values are
 * not kept.
 */
package com.selrobex.common.trie;

import com.carrotsearch.hppc.cursors.LongObjectCursor;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import shadow.com.google.common.google.common.collect.Lists;

public class TrieOps {

    public static <T> void persist(ByteWriter theWriter, PrefixTree<T> theTrie) throws IOException {
        theWriter.writeVLong(theTrie.size());
        persist(theWriter, theTrie.getRoot(),  Lists.newLinkedList());
    }

    private static <T> void persist(ByteWriter theWriter, Node<T> theNode, List<Long> theKeySoFar) throws IOException {
        if (theNode.getValue() != null) {
            theWriter.writeVInt(theKeySoFar.size());
            for (long aKey : theKeySoFar) {
                theWriter.writeVLong(aKey);
            }
        }
        for (LongObjectCursor<Node<T>> aCursor : theNode.getChildren()) {
            // The shared list grows before the recursion and shrinks after it, so it holds the
            // path to the current node.
            theKeySoFar.add(aCursor.key);
            persist(theWriter, aCursor.value, theKeySoFar);
            theKeySoFar.remove(theKeySoFar.size() - 1);
        }
    }

    /**
     * theEmptyValue must not be null because put rejects null. Sorting puts each key in the
     * ascending order that the tree's binary searches need.
     */
    public static <T> void read(ByteReader theReader, PrefixTree<T> theTrie, T theEmptyValue) throws IOException {
        long aSize = theReader.readVLong();
        for (int i = 0; i < aSize; i++) {
            int aKeyLength = theReader.readVInt();
            long[] aKey = new long[aKeyLength];
            for (int j = 0; j < aKey.length; j++) {
                aKey[j] = theReader.readVLong();
            }
            Arrays.sort(aKey);
            theTrie.put(aKey, theEmptyValue);
        }
    }

    /**
     * Uses the largest stored subsets of theKey if there are any, and otherwise the smallest
     * supersets. Returns false without calling the merger when neither exists.
     */
    public static <T> boolean merge(PrefixTree<T> theTrie, long[] theKey, T theObject, Merger<T> theMergeFunction) {
        List<Node<T>> aNodes = Lists.newArrayList();
        theTrie.visitMaxSubsets(theKey, aNodes::add);
        if (aNodes.isEmpty()) {
            theTrie.visitMinSupersets(theKey, aNodes::add);
        }
        if (aNodes.isEmpty()) {
            return false;
        }
        theMergeFunction.merge(theObject, aNodes);
        return true;
    }

    public interface Merger<T> {
        void merge(T theObject, List<Node<T>> theTTrieNode);
    }
}
