package com.selrobex.common.trie;

import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.carrotsearch.hppc.cursors.LongObjectCursor;

import java.util.Arrays;
import java.util.Collections;

/**
 * <p>Represents a node in a prefix tree. A node may have a value associated with it and children keyed by long
 * elements.</p>
 */
public class Node<T> {

    /** The value associated with this node, or null if it has none */
    protected T value = null;

    /** The children of this node keyed by element; created lazily when the first child is added */
    protected LongObjectMap<Node<T>> children;

    /**
     * The path under which this node is stored in the tree
     */
    protected long[] path = null;

    /**
     * An existing child under the same key is replaced, and its subtree is dropped.
     */
    Node<T> addChild(long key) {
        if (children == null) {
            children = new LongObjectHashMap<>();
        }

        Node<T> aChild = new Node<>();

        children.put(key, aChild);

        return aChild;
    }

    Node<T> getChild(long key) {
        // A node that never had a child has no map, so every lookup returns null.
        return children == null ? null : children.get(key);
    }

    void clear() {

        value = null;

        // The emptied map is kept for reuse. The path is left unchanged.
        if (children != null) {
            children.clear();
        }

    }

    Iterable<LongObjectCursor<Node<T>>> getChildren() {
        // Leaves have no map, so an empty list stands in to keep iteration uniform.
        return children == null ? Collections.emptyList() : children;
    }

    /**
     * <p>Returns a value associated with this (object) node</p>
     */
    public T getValue() {
        return value;
    }

    /**
     * Returns the path to this object node
     */
    public long[] getPath() {
        return path;
    }

    void setValue(T value) {
        this.value = value;
    }

    void setPath(long[] path) {
        this.path = path;
    }

    boolean isObjectNode() {
        // A null value means "no value", so null cannot itself be stored as a value. Setting null
        // turns an object node back into an inner node.
        return this.value != null;
    }

    @Override
    public String toString() {
        // Prints the value, or nothing, followed by the keys of the children.
        return (getValue() != null ? getValue().toString() : "") + (children == null ? "" : Arrays.toString(children.keys().toArray()));
    }
}
