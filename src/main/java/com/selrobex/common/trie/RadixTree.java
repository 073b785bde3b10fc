/*
 * Stores values under keys of long elements in a compressed trie, where each RadixNode holds the
 * edge key it hangs under plus a run of further key elements in its path array, so a chain of
 * single children becomes one node. put and get go through search, which walks nodes with getChild
 * and passes along the previous element so the walk can step through a node's run. put then does
 * one of three things: it overwrites the value, splits a node whose run parts from the key, or
 * adds a new leaf. The subset and superset queries walk child keys against a sorted key and carry
 * the number of elements consumed so far. size counts stored values and nodes counts created
 * nodes, and clear resets both.
 */
package com.selrobex.common.trie;

import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.cursors.LongObjectCursor;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.function.Consumer;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Queues;

/**
 * <p>
 * A data structure which allows to efficiently store and retrieve data under a set of
 * long values e.g. the path in the trie.
 * </p>
 */
public class RadixTree<T> extends PrefixTree<T> {

    /**
     * The root has an empty run and no parent, so its lastInPath is the default parentKey of -1.
     */
    private final RadixNode<T> root = new RadixNode<>();
    /**
     * Number of keys holding a value; only put raises it and only clear resets it.
     */
    private long size = 0;
    /**
     * Nodes created by put, including intermediates made by a split.
     */
    private long nodes = 0;

    public RadixTree() {
        // An empty run makes getChild and getAnyChild treat the root as already at its end, so the
        // first key element is looked up among its children.
        root.setPath(new long[0]);
    }

    @Override
    public Node<T> getRoot() {
        return root;
    }

    @Override
    public boolean put(long[] theKey, T theValue) {
        Preconditions.checkNotNull(theValue);

        // search returns the deepest node reached and the elements consumed to get there. Whether
        // those elements end exactly at that node's last element decides which of the three
        // branches below runs.
        PathToNode<T> aSearchResult = search(theKey);
        RadixNode<T> aLastInTrie = aSearchResult.node;
        final int pathLength = aSearchResult.path.size();
        // The key was fully consumed and ends at the node's last element, so only the value
        // changes. An equal value returns false and leaves the counters as they are.
        if (aSearchResult.path.size() > 0 && theKey.length == aSearchResult.path.size() && aLastInTrie.lastInPath() == theKey[theKey.length - 1]) {
            if (aLastInTrie.getValue() != null && theValue.equals(aLastInTrie.getValue())){
                return false;
            } else {
                if (!aLastInTrie.isObjectNode()) {
                    size++;
                }
                aLastInTrie.setValue(theValue);
                return true;
            }
        } else if (aLastInTrie.getSubPath().length != 0 && aLastInTrie.lastInPath() != aSearchResult.path.get(aSearchResult.path.size() - 1)) {
            RadixNode<T> parent = (RadixNode<T>) aLastInTrie.getParent();
            RadixNode<T> intermediateNode = new RadixNode<>();
            nodes++;
            // The run is kept sorted, so a binary search finds where the consumed part ends inside
            // it.
            int matchIdx = Arrays.binarySearch(aLastInTrie.getSubPath(), aSearchResult.path.get(pathLength - 1));
            if (matchIdx < 0) {
                intermediateNode.setPath(new long[0]);
            } else {
                intermediateNode.setPath(Arrays.copyOfRange(aLastInTrie.getSubPath(), 0, matchIdx + 1));
            }
            RadixNode<T> previousChild = aLastInTrie;
            // Read here because the addChild call below overwrites parentKey with the new edge
            // key.
            long oldParentKey = previousChild.parentKey;
            intermediateNode.addChild(aLastInTrie.getSubPath()[matchIdx + 1], previousChild);
            previousChild.setPath(Arrays.copyOfRange(previousChild.getSubPath(),  matchIdx + 2, previousChild.getSubPath().length));

            // Storing the intermediate under the old edge key replaces the old node in the
            // parent's map, which keeps one child per key.
            parent.addChild(oldParentKey, intermediateNode);

            // The key ended inside the run, as [2,4] would in the example above, so the
            // intermediate node itself takes the value.
            if (aSearchResult.path.size() == theKey.length) {
                intermediateNode.setValue(theValue);
                size++;
                return true;
            }

            // theKey[pathLength] is the first element not found in the run. It becomes the new
            // leaf's edge key, and the rest of the key becomes the leaf's run.
            Node<T> newNode = intermediateNode.addChild(theKey[pathLength]);
            nodes++;
            newNode.setValue(theValue);

            long[] newPath = Arrays.copyOfRange(theKey, pathLength + 1, theKey.length);
            newNode.setPath(newPath);
            size++;
            return true;
        } else {
            // search stopped at a node's end, or at the root, with elements left over. The next
            // element becomes a new child's edge key and the rest of the key becomes that child's
            // run, so one node covers the whole remainder.
            int idx = aSearchResult.path.size();
            Node<T> newNode = aLastInTrie.addChild(theKey[idx]);
            nodes++;
            newNode.setValue(theValue);

            if (idx < theKey.length) {
                newNode.setPath(Arrays.copyOfRange(theKey, idx + 1, theKey.length));
            }
            size++;
            return true;
        }
    }

    @Override
    public T get(long[] theKey) {
        RadixNode<T> aNode = getNodeForValue(theKey);
        return aNode == null ? null : aNode.getValue();
    }

    /**
     * Returns the node only when the whole key was consumed and ends exactly at the node's last
     * element. A key that ends inside a run, or that leaves elements unmatched, yields null, and
     * an empty key yields the root.
     */
    protected RadixNode<T> getNodeForValue(long[] theKey) {
        PathToNode<T> aLastInTrie = search(theKey);

        return aLastInTrie.path.size() == theKey.length && (aLastInTrie.path.isEmpty() || aLastInTrie.node.lastInPath() == aLastInTrie.path.get(aLastInTrie.path.size() - 1)) ? aLastInTrie.node : null;
    }

    private PathToNode<T> search(long[] theKey) {
        List<Long> aPath = Lists.newArrayList();
        RadixNode<T> aStart = root;
        RadixNode<T> aResult = null;
        // Lookups run on the normalized key, and aPath records each element the loop consumes.
        theKey = normalize(theKey);
        // getChild compares the previous element with the node's run to tell whether the walk is
        // still inside that run.
        long prevKey = -1;
        int height;
        for (height = 0; height < theKey.length && aStart != null; height++) {
            aResult = aStart;
            // This may return the same node when the element is the next one in its run, so a node
            // with a run of k elements is visited k+1 times in a row.
            aStart = aStart.getChild(theKey[height], prevKey);
            prevKey = theKey[height];
            aPath.add(theKey[height]);
        }

        // value not found
        if (aStart == null || (height != aPath.size()  && aStart.lastInPath() != theKey[height-1])) {
            // The element that found no node is dropped so the path lists only matched elements,
            // and the last node reached is returned instead.
            aPath.remove(aPath.size()-1);
            return new PathToNode<>(aResult, aPath);
        }
        return new PathToNode<>(aStart, aPath);
    }

    @Override
    public Collection<Node<T>> getMatchingStartNodes(long[] theKey) {
        Queue<Node<T>> aFrontier = Queues.newArrayDeque();
        Queue<Node<T>> aNextFrontier = Queues.newArrayDeque();

        aFrontier.add(root); // the root element is always a starting node

        // Runs one round per key element: each frontier node holding the element, either as a
        // child key or anywhere in its own run, passes that node to the next frontier. An empty
        // key returns just the root.
        for(int i = 0; i < theKey.length && (!aFrontier.isEmpty()); i++) {
            long aKeyElement = theKey[i];

            while(!aFrontier.isEmpty()) {
                RadixNode<T> aNode = (RadixNode<T>) aFrontier.poll();

                // getAnyChild returns the node itself when the element is in its run, so the walk
                // can advance without leaving the node.
                final RadixNode<T> aNext = aNode.getAnyChild(aKeyElement);
                if(aNext != null) {
                    aNextFrontier.add(aNext);
                }

                // in a subset hierarchy all values that are lower could be relevant for the subsets
                for (LongObjectCursor<Node<T>> c : aNode.getChildren()) {
                    if (c.key < aKeyElement) {
                        // Smaller children join the current frontier and are tried against the
                        // same element in this round.
                        aFrontier.add(c.value);
                    }
                }
            }

            Queue<Node<T>> aSwap = aFrontier;
            aFrontier = aNextFrontier;
            aNextFrontier = aSwap;
        }

        return aFrontier;
    }

    /**
     * Runs the same frontier walk, but each node carries pathLen: the number of key elements up to
     * and including its edge key, without its own run. When the last element is matched the run is
     * added, so the start nodes carry full key lengths.
     */
    private Collection<NodeWithPathLength<T>> getMatchingStartNodesWithPathLength(long[] theKey) {
        Queue<NodeWithPathLength<T>> aFrontier = Queues.newArrayDeque();
        Queue<NodeWithPathLength<T>> aNextFrontier = Queues.newArrayDeque();

        aFrontier.add(new NodeWithPathLength<>(root, 0)); // the root element is always a starting node

        for(int i = 0; i < theKey.length && (!aFrontier.isEmpty()); i++) {
            long aKeyElement = theKey[i];

            while(!aFrontier.isEmpty()) {
                NodeWithPathLength<T> aNode = aFrontier.poll();

                final RadixNode<T> aNext = aNode.node.getAnyChild(aKeyElement);
                if(aNext != null) {
                    int pathLength = 0;
                    // Moving into a child adds the current node's run plus the edge key. Staying
                    // in the same node adds nothing, because its run is not counted yet.
                    if(aNext != aNode.node) {
                        pathLength += aNode.node.path.length+1;
                    }

                    if(i < theKey.length - 1) {
                        aNextFrontier.add(new NodeWithPathLength<>(aNext, aNode.pathLen+pathLength));
                    }
                    else {
                        // Example: the root has pathLen 0 and an empty run, so matching 2 into a
                        // child with run [4,6,8] gives 0+0+1 = 1. If 2 was the last element, the
                        // run is added to give 4, the length of [2,4,6,8].
                        aNextFrontier.add(new NodeWithPathLength<>(aNext, aNode.pathLen+pathLength+aNext.path.length));
                    }
                }

               // in a subset hierarchy all values that are lower could be relevant for the subsets
                for (LongObjectCursor<Node<T>> c : aNode.node.getChildren()) {
                    if (c.key < aKeyElement) {
                        aFrontier.add(new NodeWithPathLength<>((RadixNode<T>) c.value, aNode.pathLen + aNode.node.path.length + 1));
                    }
                }
            }

            Queue<NodeWithPathLength<T>> aSwap = aFrontier;
            aFrontier = aNextFrontier;
            aNextFrontier = aSwap;
        }

        return aFrontier;
    }

    @Override
    public void visitMinSupersets(long[] theKey, Consumer<Node<T>> theConsumer) {
        visitMinSupersets(getMatchingStartNodesWithPathLength(theKey), theConsumer);
    }

    @Override
    public void visitMaxSubsets(long[] theKey, Consumer<Node<T>> theConsumer) {
        ArrayDeque<NodeWithPathLength<T>> aToDo = Queues.newArrayDeque();
        List<NodeWithPathLength<T>> aSubsets = Lists.newArrayList();

        int aSize = 0;
        // push and poll both work on the head of the deque, so it acts as a stack and the walk is
        // depth first.
        aToDo.push(new NodeWithPathLength<>(root, 0));
        NodeWithPathLength<T> aNext;

        while((aNext = aToDo.poll()) != null) {
            if(aNext.node.value != null) {
                // A value node counts only if every element of its run is in theKey, and
                // binarySearch needs theKey sorted ascending.
                if(Arrays.stream(aNext.node.getSubPath()).allMatch(key -> Arrays.binarySearch(theKey, key) >= 0)) {
                    // Keeps any candidate at least as long as the best so far; shorter ones kept
                    // earlier are filtered out at the end.
                    if(aNext.pathLen >= aSize) {
                        aSubsets.add(aNext);
                        aSize = aNext.pathLen;
                    }
                }
            }

            for (LongObjectCursor<Node<T>> c : aNext.node.getChildren()) {
                // A child is entered only if its edge key and its whole run are in theKey, so
                // every node reached has a key that is a subset of theKey.
                if(Arrays.binarySearch(theKey, c.key) >= 0 && Arrays.stream(((RadixNode<T>) c.value).getSubPath()).allMatch(key -> Arrays.binarySearch(theKey, key) >= 0)) {
                    RadixNode<T> value = (RadixNode<T>) c.value;
                    // pathLen is the child's full key length: the parent's length, plus one for
                    // the edge key, plus the run.
                    aToDo.push(new NodeWithPathLength<>(value, aNext.pathLen+value.getSubPath().length+1));
                }
            }
        }

        // Only candidates whose length equals the final maximum reach the consumer, and there may
        // be several of them.
        final int aMaxSize = aSize;
        aSubsets.forEach(c -> {
            if (c.pathLen == aMaxSize) {
                theConsumer.accept(c.node);
            }
        });
    }

    @Override
    public void clear() {
        super.clear();
        size = 0;
        nodes = 0;
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public long nodes() {
        return nodes;
    }

    /**
     * Breadth-first search from the start nodes for the shortest keys that hold a value.
     */
    private void visitMinSupersets(Collection<NodeWithPathLength<T>> theStartNodes, Consumer<Node<T>> theConsumer) {
        Queue<NodeWithPathLength<T>> aToDo = Queues.newArrayDeque();
        List<NodeWithPathLength<T>> aSupersets = Lists.newArrayList();

        int aSize = Integer.MAX_VALUE;
        theStartNodes.forEach(aToDo::add);

        NodeWithPathLength<T> aNext;
        while((aNext = aToDo.poll()) != null) {
            // A value node is recorded if no shorter one has been found, and its children are not
            // queued because their keys are longer.
            if(aNext.node.value != null) {
                if(aNext.pathLen <= aSize) {
                    aSize = aNext.pathLen;
                    aSupersets.add(aNext);
                }
            } else if(aNext.pathLen < aSize) {
                for (LongObjectCursor<Node<T>> c : aNext.node.getChildren()) {
                    RadixNode<T> node = (RadixNode<T>) c.value;
                    aToDo.add(new NodeWithPathLength<>(node, aNext.pathLen + 1 + node.getSubPath().length));
                }
            }
        }

        final int aMinSize = aSize;
        aSupersets.forEach(c -> {
            if (c.pathLen == aMinSize) {
                theConsumer.accept(c.node);
            }
        });
    }

    @Override
    public void print(Writer writer) throws IOException {
        writer.write("RadixTree\n");
        writer.write("Root\n");
        print(root, writer, 0);
        writer.flush();
    }

    /**
     * Writes a node's value, then each child's edge key followed by its subtree. The first child
     * stays on the current line and later ones are indented by height, and runs are not written.
     */
    private void print(Node<T> node, Writer writer, int height) throws IOException {
        if (node.isObjectNode()) {
            writer.write("\t" + (node.getValue() != null ? node.getValue().toString() : "null") + "\n");
            if (node.getChildren() != null && node.getChildren().iterator().hasNext()) {
                indent(height, writer);
            }
        }

        int indent = 0;

        for (LongObjectCursor childKey : node.getChildren()) {
            indent(indent, writer);

            writer.write("\t" + childKey.key);


            print(node.getChild(childKey.key), writer, height + 1);

            indent = height;
        }
    }

    /**
     * Its full key is the parent's full key, then parentKey, then path. getChild assumes the path
     * is sorted ascending and that its elements are all greater than parentKey.
     */
    public static class RadixNode<T> extends Node<T> {
        /**
         * The run of key elements after the edge key; it is null until setPath is called.
         */
        protected long[] path = null;
        private RadixNode<T> parent = null;
        /**
         * The edge key under the parent; the root keeps -1.
         */
        private long parentKey = -1;

        @Override
        RadixNode<T> addChild(long theKey) {
            if (children == null) {
                children = new LongObjectHashMap<Node<T>>();
            }

            RadixNode<T> aChild = new RadixNode<T>();
            // The back link lets getFullPath and the split in put reach the parent.
            aChild.setParent(this, theKey);
            children.put(theKey, aChild);

            return aChild;
        }

        /**
         * Re-parents an existing node; any child already stored under theKey is replaced.
         */
        RadixNode<T> addChild(long theKey, RadixNode<T> theChild) {
            if (children == null) {
                children = new LongObjectHashMap<>();
            }

            theChild.setParent(this, theKey);
            children.put(theKey, theChild);
            return theChild;
        }

        private void setParent(RadixNode<T> theParent, long theParentKey) {
            parent = theParent;
            parentKey = theParentKey;
        }

        @SuppressWarnings("unchecked")
        RadixNode<T> getChild(long theKey, long thePreviousKey) {
            // At the node's end, meaning an empty run or a previous element equal to the run's
            // last, the element is looked up among the children.
            if(path.length == 0 || thePreviousKey == path[path.length - 1]) {
                if (children == null) {
                    return null;
                }
                return (RadixNode<T>) children.get(theKey);
            }
            else {
                // Inside the run, the next run element must equal theKey. On entry the previous
                // element is parentKey, which is smaller than every run element, so binarySearch
                // returns -1 and path[0] is checked. Example: with run [4,6,8], previous element 2
                // and theKey 4, this returns this.
                int idx = Arrays.binarySearch(path, thePreviousKey);
                if (idx + 1 < path.length && path[idx+1] == theKey) {
                    return this;
                }
                return null;
            }
        }

        RadixNode<T> getAnyChild(long theKey) {
            RadixNode<T> child = children == null ? null : (RadixNode<T>) children.get(theKey);
            // Unlike getChild, this matches theKey at any position in the run.
            return child != null ? child : (Arrays.binarySearch(path, theKey) >= 0 ? this : null);
        }

        private List<Long> getFullPath(List<Long> thePath) {
            if (parent == null) {
                // Elements were gathered from the deepest node upward, so one reverse at the root
                // gives root-to-node order. Example: a node under edge 6 with run [8], whose
                // parent sits under edge 2 with run [4], gathers 8,6,4,2 and returns [2,4,6,8].
                Collections.reverse(thePath);
                return thePath;
            }
            else {
                for (int i = path.length - 1; i >= 0 ; i--) {
                    thePath.add(path[i]);
                }
                thePath.add(parentKey);
                return parent.getFullPath(thePath);
            }
        }

        List<Long> getFullPath() {
            return getFullPath(new ArrayList<Long>());
        }

        long[] getSubPath() {
            return path;
        }

        @Override
        public long[] getPath() {
            // Walks up to the root on every call, so the cost grows with depth.
            return getFullPath().stream().mapToLong(l -> l).toArray();
        }

        @Override
        void setPath(long[] thePath) {
            path = thePath;
        }

        long lastInPath() {
            // The last element of the node's full key; for a node with an empty run, that is its
            // edge key.
            return path.length > 0 ? path[path.length-1] : parentKey;
        }

        Node<T> getParent() {
            return parent;
        }
    }

    /**
     * Holds the deepest node search reached and the key elements consumed to reach it.
     */
    private static class PathToNode<T> {
        final List<Long> path;
        final RadixNode<T> node;

        PathToNode(RadixNode<T> theNode, List<Long> thePath) {
            node = theNode;
            path = thePath;
        }
    }

    /**
     * Pairs a node with a key length, counted under the convention of the method that creates it.
     */
    private static class NodeWithPathLength<T> {
        final RadixNode<T> node;
        final int pathLen;

        NodeWithPathLength(RadixNode<T> theNode, int theLen) {
            node = theNode;
            pathLen = theLen;
        }
    }
}
