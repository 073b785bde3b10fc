package com.clarkparsia.pellet.hierarchy;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import shadow.com.google.common.google.common.base.Function;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.common.google.common.collect.UnmodifiableIterator;

/**
 * Class for iterating over {@link HierarchyNode}s
 */
public class HierarchyIterator<T> {

    /**
     * build() reinitialises and returns this same instance, so an iterator from an earlier build()
     * is reset by a later one. buildIterable() copies it instead.
     */
    private Itr<T> iterator;

    private HierarchyIterator(HierarchyNode<T> beginNode) {
        iterator = new Itr<T>(beginNode);
    }

    /**
     * Return a new hierarchy iterator starting from the <code>beginNode</code>
     *
     * @param beginNode the node to begin iteration from
     */
    public static <T> HierarchyIterator<T> create(HierarchyNode<T> beginNode) {
        return new HierarchyIterator<T>(beginNode);
    }

    /**
     * Modify the iteration so that it occurs from the bottom of the hierarchy upwards.
     */
    public HierarchyIterator<T> bottomUp() {
        // These settings only change flags on the shared Itr. They take effect at the next
        // build(), or the next iterator() call on an Iterable.
        iterator.bottomUp = true;
        return this;
    }

    /**
     * Modify the iteration so that it occurs from the top of hierarchy downwards.
     */
    public HierarchyIterator<T> topDown() {
        iterator.bottomUp = false;
        return this;
    }

    /**
     * Modify the direction of iteration
     *
     * @param direction the direction to iterate in
     */
    public HierarchyIterator<T> direction(Direction direction) {
        // NONE is rejected. Any direction other than UP means top-down.
        Preconditions.checkArgument(direction != Direction.NONE, "Invalid iteration direction: Direction.NONE");

        iterator.bottomUp = (direction == Direction.UP);

        return this;
    }

    /**
     * Exclude the last node in the iteration
     */
    public HierarchyIterator<T> excludeEnd() {
        iterator.excludeEnd = true;
        return this;
    }

    /**
     * Exclude the first node in the iteration
     */
    public HierarchyIterator<T> excludeBegin() {
        iterator.excludeBegin = true;
        return this;
    }

    /**
     * Allow duplicates during iteration
     */
    public HierarchyIterator<T> allowDuplicates() {
        iterator.allowDuplicates = true;
        return this;
    }

    /**
     * Build an {@link Iterator} over the Hierarchy nodes
     */
    public UnmodifiableIterator<HierarchyNode<T>> build() {
        iterator.init();
        return iterator;
    }

    /**
     * Build an {@link Iterator} using the specified function to map the traversed node to elements of a different type.
     *
     * @param function the function use to map the HierarchyNode to a different type
     */
    public <F> Iterator<F> build(Function<HierarchyNode<T>, F> function) {
        return Iterators.transform(build(), function);
    }

    /**
     * Build an {@link Iterable} over the Hierarchy nodes
     */
    public Iterable<HierarchyNode<T>> buildIterable() {
        return new Iterable<HierarchyNode<T>>(){
            @Override
            public Iterator<HierarchyNode<T>> iterator() {
                // Copies the settings as they are at this moment, so every iterator() call starts
                // an independent traversal.
                Itr<T> itr = iterator.copy();
                itr.init();
                return itr;
            }
        };
    }

    /**
     * Build an {@link Iterable} using the specified function to map the traversed node to elements of a different type.
     *
     * @param function the function use to map the HierarchyNode to a different type
     */
    public <F> Iterable<F> buildIterable(Function<HierarchyNode<T>, F> function) {
        return Iterables.transform(buildIterable(), function);
    }

    /**
     * Build an {@link ArrayList} containing the HierarchyNodes
     */
    public List<HierarchyNode<T>> buildList() {
        return Lists.newArrayList(build());
    }

    /**
     * Build an {@link ArrayList} containing the mapped elements
     *
     * @param function the function use to map the HierarchyNode to a different type
     */
    public <F> List<F> buildList(Function<HierarchyNode<T>, F> function) {
        return Lists.newArrayList(build(function));
    }

    /**
     * Build a {@link Set} containing the HierarchyNodes
     */
    public Set<HierarchyNode<T>> buildSet() {
        return Sets.newHashSet(build());
    }

    /**
     * Build a {@link Set} containing the mapped elements
     *
     * @param function the function use to map the HierarchyNode to a different type
     */
    public <F> Set<F> buildSet(Function<HierarchyNode<T>, F> function) {
        return Sets.newHashSet(build(function));
    }

    /**
     * A depth-first traversal that uses pending as a stack. visited holds the nodes that may not
     * be pushed again.
     */
    private static class Itr<T> extends UnmodifiableIterator<HierarchyNode<T>> {

        private List<HierarchyNode<T>> pending;

        private Set<HierarchyNode<T>> visited;

        private HierarchyNode<T> beginNode;

        private boolean bottomUp = false;

        private boolean excludeBegin = false;

        private boolean excludeEnd = false;

        private boolean allowDuplicates = false;

        public Itr(HierarchyNode<T> beginNode) {
            this.beginNode = beginNode;
        }

        /**
         * Copies only the settings; init() creates a fresh pending list and visited set.
         */
        private Itr<T> copy() {
            Itr<T> copy = new Itr<T>(beginNode);
            copy.bottomUp = this.bottomUp;
            copy.excludeBegin = this.excludeBegin;
            copy.excludeEnd = this.excludeEnd;
            copy.allowDuplicates = this.allowDuplicates;

            return copy;
        }

        private void init() {
            visited = Sets.newHashSet();
            pending = Lists.newArrayList();
            pending.add(beginNode);

            // Pre-marking the far end of the hierarchy as visited keeps it from ever being pushed.
            // The begin node is queued regardless, so starting at that end still returns it.
            if (excludeEnd) {
                Hierarchy<T> hierarchy = beginNode.getHierarchy();
                if (bottomUp) {
                    visited.add(hierarchy.getTop());
                }
                else {
                    visited.add(hierarchy.getBottom());
                }
            }

            // Consumes the begin node, which also queues its neighbours, so the traversal still
            // continues past it.
            if (excludeBegin) {
                next();
            }
        }

        @Override
        public boolean hasNext() {
            return !pending.isEmpty();
        }

        @Override
        public HierarchyNode<T> next() {
            if (pending.isEmpty()) {
                throw new NoSuchElementException();
            }

            // Removing the last element makes the traversal depth-first, with the most recently
            // pushed neighbour coming next.
            HierarchyNode<T> current = pending.remove(pending.size() - 1);
            // With duplicates allowed, nodes are never recorded, so a node reachable along several
            // paths is returned once per path. The end excluded in init() stays excluded.
            if (!allowDuplicates) {
                visited.add(current);
            }

            // Bottom-up follows supers; top-down follows subs.
            Iterable<HierarchyNode<T>> nextNodes = bottomUp ? current.getSupers() : current.getSubs();

            for (HierarchyNode<T> nextNode : nextNodes) {
                if (!visited.contains(nextNode)) {
                    pending.add(nextNode);
                    if (!allowDuplicates) {
                        visited.add(nextNode);
                    }
                }
            }

            return current;
        }
    }
}
