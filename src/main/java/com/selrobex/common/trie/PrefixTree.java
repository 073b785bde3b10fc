package com.selrobex.common.trie;

import com.carrotsearch.hppc.cursors.LongObjectCursor;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Queues;

/**
 * <p>Prefix trie representation of sets of long numbers mapping these sets to arbitrary values
 * </p>
 */
public abstract class PrefixTree<T> {
    /**
     * Returns a root node
     */
    public abstract Node<T> getRoot();

    /**
     * <p>Associates a set with a value.</p>
     *
     * @param key   a set represented as long[] array
     * @param value a value to associate
     * @return true if tree hasn't seen the set before and false otherwise.
     */
    public abstract boolean put(long[] key, T value);

    /**
     * Returns a value associated with a given key.
     *
     * @param key a set represented as long[] array
     * @return a value associated with a given key or null if no such value exists
     */
    public abstract T get(long[] key);

    /**
     * Sorts the key in ascending order.
     *
     * @param key a set to normalize (it is sorted in place)
     * @return the normalized set
     */
    protected long[] normalize(long[] key) {

        // Sorts the caller's array in place, so the same elements in any order map to one path.
        // Duplicate elements are kept.
        Arrays.sort(key);

        return key;
    }

    /**
     * Returns all values in the trie reachable from the start nodes matching the given key
     */
    public Collection<T> getAllMatchingValues(long[] key) {
        // If one start node lies below another, its values are collected once per traversal that
        // reaches it.
        Collection<Node<T>> aFrontier = getMatchingStartNodes(key);

        final List<T> aMatchingValues = Lists.newArrayList();

        for (Node<T> aNode : aFrontier) {
            traverse(aNode, aMatchingValues);
        }

        return aMatchingValues;
    }

    /** Traverses the trie by starting at the given node and adds all terminal node values to the given terminals collection. */
    public void traverse(Node<T> start, Collection<T> terminals) {

        // With no visited set, markVisited always returns true. The cycle check below can fire
        // only if markVisited is overridden.
        Set<Node<T>> visited = null;

        // Start de-queuing the 'todo' queue to emulate breadth-first traversal
        Deque<Node<T>> todo = Queues.newArrayDeque();
        todo.add(start);

        Node<T> next;
        while ((next = todo.poll()) != null) {

            if (!markVisited(visited, next)) {
                assert false : "A cycle is detected in a trie";
                continue;
            }

            if (next.isObjectNode()) {
                // Goes through the overridable getValue. The assertion requires an override to
                // return non-null for every object node.
                T value = getValue(next);
                assert value != null;
                terminals.add(value);
            }

            // Children come out in hash-map order, so the values are not in key order.
            for (LongObjectCursor<Node<T>> cursor : next.getChildren()) {
                todo.add(cursor.value);
            }
        }
    }

    /**
     * returns the value associated with the node (subclasses may override this to derive the value differently)
     */
    public T getValue(Node<T> node) {
        return node.getValue();
    }

    /**
     * Returns the nodes in the trie from which matching for the given array of longs starts
     *
     * @param key a set of long elements
     * @return a collection of Nodes
     */
    public abstract Collection<Node<T>> getMatchingStartNodes(long[] key);

    /**
     * <p>Visits minimal supersets of a given key by invoking a visitor callback for every superset.</p>
     */
    public abstract void visitMinSupersets(long[] key, Consumer<Node<T>> visitor);

    /**
     * <p>Visits maximal subsets of a given key by invoking a visitor callback for every subset.</p>
     */
    public abstract void visitMaxSubsets(long[] key, Consumer<Node<T>> visitor);

    /** clears all the nodes in the tree */
    public void clear() {
        // Clearing the root's child map drops every subtree below it.
        getRoot().clear();
    }

    boolean markVisited(Set<Node<T>> visited, Node<T> next) {
        return visited == null || visited.add(next);
    }

    /** Returns the number of values (non-null objects) in the trie */
    public abstract long size();

    /** Returns the number of nodes in the trie */
    public abstract long nodes();

    /**  Returns a copy of all the values associated with the trie */
    public List<T> values() {
        List<T> values = Lists.newArrayList();
        traverse(getRoot(), values);

        // Checked only when assertions are enabled.
        assert values.size() == size();

        return values;
    }

    /** Prints the contents of this tree to the given Writer */
    public abstract void print(Writer writer) throws IOException;

    protected void indent(int size, Writer writer) throws IOException {
        for (int i = 0; i < size; i++) {
            // One tab is written per indentation level.
            writer.write("\t");
        }
    }

}
