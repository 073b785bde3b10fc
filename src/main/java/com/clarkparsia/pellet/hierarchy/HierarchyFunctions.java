package com.clarkparsia.pellet.hierarchy;

import com.selrobex.common.base.DataKey;

import java.util.Set;

import shadow.com.google.common.google.common.base.Function;

/**
 * Contains common implementations of {@link Function} 
 */
public class HierarchyFunctions {

    /**
     * Get a {@link Function} that allows access to the representative element in the hierarchy nodes
     * @param <T> the kind of element in the hierarchy nodes
     */
    public static <T> Function<HierarchyNode<T>, T> representative() {
        // Each call returns a new stateless function.
        return new Function<HierarchyNode<T>, T>(){
            @Override
            public T apply(HierarchyNode<T> from) {
                return from.getElement();
            }
        };
    }

    /**
     * Get a {@link Function} that allows access to the elements of type T in the hierarchy nodes
     * @param <T> the kind of element in the hierarchy node elements
     */
    public static <T> Function<HierarchyNode<T>, Set<T>> elements() {
        // Returns the node's element set as getElements() gives it.
        return new Function<HierarchyNode<T>, Set<T>>(){
            @Override
            public Set<T> apply(HierarchyNode<T> from) {
                return from.getElements();
            }
        };
    }

    /**
     * Get a {@link Function} that allows access to the data of type V in the hierarchy nodes
     * @param key The data key to access the data     
     * @param <T> the kind of element in the hierarchy nodes
     * @param <V> the kind of data we access
     */
    public static <T, V> Function<HierarchyNode<T>, V> data(final DataKey<V> key) {
        // The key is captured when the function is made. The result is whatever getData returns
        // for that key, including for nodes without it.
        return new Function<HierarchyNode<T>, V>(){
            @Override
            public V apply(HierarchyNode<T> from) {
                return from.getData(key);
            }
        };
    }
}
