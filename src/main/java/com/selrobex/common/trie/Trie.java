/*
 * Stores values under keys of long elements with one node per element, and records the full key on
 * each value node through setPath. put and get go through search, which follows one child per
 * element and reports how far the key matched; put then creates the missing tail of nodes. The
 * subset and superset queries share a frontier walk that lets smaller child keys be skipped. They
 * then use depth or the stored key length to keep only the largest subsets or the smallest
 * supersets. size counts stored values and nodes counts created nodes, and clear resets both.
 */
package com.selrobex.common.trie;

import com.carrotsearch.hppc.cursors.LongObjectCursor;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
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
public class Trie<T> extends PrefixTree<T> {

    /**
     * The root carries no edge key, and the empty key resolves to it.
     */
    private final Node<T> root = new Node<>();
    private long size = 0;
    private long nodes = 0;

    @Override
    public Node<T> getRoot() {
        return root;
    }

    @Override
    public boolean put(long[] theKey, T theValue) {
        Preconditions.checkNotNull(theValue);

        // search reports the deepest existing node and the elements matched to reach it, and the
        // loop creates one node for each remaining element.
        PathToNode<T> aLastInTrie = search(theKey);

        Node<T> aNode = aLastInTrie.node;
        for (int height = aLastInTrie.path.size(); height < theKey.length; height++) {
            long aKeyElement = theKey[height];
            aNode = aNode.addChild(aKeyElement);
            nodes++;
        }
        // A node that was not yet an object node adds one to size; an equal value already stored
        // returns false and changes nothing.
        if (!aNode.isObjectNode()) {
            size++;
        } else if (aNode.getValue() != null && theValue.equals(aNode.getValue())){
            return false;
        }
        aNode.setValue(theValue);
        // The full key is stored on the node, and visitMaxSubsets and visitMinSupersets read it
        // back through getPath.
        aNode.setPath(theKey);

        return true;
    }

    @Override
    public T get(long[] theKey) {
        Node<T> aNode = getNodeForValue(theKey);
        return aNode == null ? null : aNode.getValue();
    }

    @Override
    public T getValue(Node<T> node) {
        return node.getValue();
    }

    private Node<T> getNodeForValue(long[] theKey) {
        PathToNode<T> aLastInTrie = search(theKey);

        // Null unless every element matched; an empty key yields the root.
        return aLastInTrie.path.size() == theKey.length ? aLastInTrie.node : null;
    }

    public PathToNode<T> search(long[] theKey) {
        List<Long> aPath = Lists.newArrayList();
        Node<T> aStart = root;
        Node<T> aResult = null;
        theKey = normalize(theKey);

        int height;
        for (height = 0; height < theKey.length && aStart != null; height++) {
            aResult = aStart;
            aStart = aStart.getChild(theKey[height]);
            aPath.add(theKey[height]);
        }

        // value not found
        if (aStart == null) {
            // Drops the unmatched element so path holds only matched ones, and returns the last
            // node reached.
            aPath.remove(aPath.size()-1);
            return new PathToNode<>(aResult, aPath);
        }
        return new PathToNode<>(aStart, aPath);
    }

    @Override
    public Collection<T> getAllMatchingValues(long[] theKey) {
        // Each start node is handed to traverse with the shared result list.
        Collection<Node<T>> aFrontier = getMatchingStartNodes(theKey);
        List<T> aMatchingValues = Lists.newArrayList();

        for(Node<T> aNode : aFrontier) {
            traverse(aNode, aMatchingValues);
        }

        return aMatchingValues;
    }

    @Override
    public Collection<Node<T>> getMatchingStartNodes(long[] theKey) {
        Queue<Node<T>> aFrontier = Queues.newArrayDeque();
        Queue<Node<T>> aNextFrontier = Queues.newArrayDeque();

        aFrontier.add(root); // the root element is always a starting node

        // Each round keeps only frontier nodes that have a child for the element and moves that
        // child to the next frontier. After the last round the frontier holds nodes reached by
        // matching every element in order, or just the root for an empty key.
        for(int i = 0; i < theKey.length && (!aFrontier.isEmpty()); i++) {
            long aKeyElement = theKey[i];

            while(!aFrontier.isEmpty()) {
                Node<T> aNode = aFrontier.poll();

                final Node<T> aNext = aNode.getChild(aKeyElement);
                if(aNext != null) {
                    aNextFrontier.add(aNext);
                }

                // in a subset hierarchy all values that are lower could be relevant for the subsets
                for (LongObjectCursor<Node<T>> c : aNode.getChildren()) {
                    if (c.key < aKeyElement) {
                        // Queued in the current frontier so they are tried against the same
                        // element in this round.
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

    @Override
    public void visitMinSupersets(long[] theKey, Consumer<Node<T>> theConsumer) {
        visitMinSupersets(getMatchingStartNodesWithPathLength(theKey), theConsumer);
    }

    @Override
    public void visitMaxSubsets(long[] theKey, Consumer<Node<T>> theConsumer) {
        ArrayDeque<Node<T>> aToDo = Queues.newArrayDeque();
        List<Node<T>> aSubsets = Lists.newArrayList();

        int aSize = 0;
        // push and poll both act on the head of the deque, so the walk is depth first.
        aToDo.push(root);
        Node<T> aNext;

        while((aNext = aToDo.poll()) != null) {
            if(aNext.getValue() != null) {
                if(aNext.getPath().length >= aSize) {
                    aSubsets.add(aNext);
                    aSize = aNext.getPath().length;
                }
            }

            for (LongObjectCursor<Node<T>> c : aNext.getChildren()) {
                // binarySearch needs theKey sorted ascending. Only children whose edge key is in
                // theKey are entered, so every node reached has a key that is a subset of theKey.
                if(Arrays.binarySearch(theKey, c.key) >= 0) {
                    aToDo.push(c.value);
                }
            }
        }

        // Only candidates whose stored key length equals the final maximum are emitted.
        final int aMaxSize = aSize;
        aSubsets.forEach(c -> {
            if (c.getPath().length == aMaxSize) {
                theConsumer.accept(c);
            }
        });
    }

    @Override
    public void clear() {
        root.clear();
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

    private void visitMinSupersets(Collection<NodeWithPathLength<T>> theStartNodes, Consumer<Node<T>> theConsumer) {
        Queue<NodeWithPathLength<T>> aToDo = Queues.newArrayDeque();
        List<Node<T>> aSupersets = Lists.newArrayList();

        int aSize = Integer.MAX_VALUE;
        theStartNodes.forEach(aToDo::add);

        NodeWithPathLength<T> aNext;
        while((aNext = aToDo.poll()) != null) {
            // A value node is recorded when no shorter one has been found, and its children are
            // not queued because they are deeper.
            if(aNext.node.getValue() != null) {
                if(aNext.pathLen <= aSize) {
                    aSize = aNext.pathLen;
                    aSupersets.add(aNext.node);
                }
            } else if(aNext.pathLen < aSize) {
                for (LongObjectCursor<Node<T>> c : aNext.node.getChildren()) {
                    aToDo.add(new NodeWithPathLength<>(c.value, aNext.pathLen + 1));
                }
            }
        }

        final int aMinSize = aSize;
        aSupersets.forEach(c -> {
            if (c.getPath().length == aMinSize) {
                theConsumer.accept(c);
            }
        });
    }

    /**
     * Works like getMatchingStartNodes, but pairs each node with its depth, adding one for every
     * edge crossed, including the skipped smaller children.
     */
    private Collection<NodeWithPathLength<T>> getMatchingStartNodesWithPathLength(long[] theKey) {
        Queue<NodeWithPathLength<T>> aFrontier = Queues.newArrayDeque();
        Queue<NodeWithPathLength<T>> aNextFrontier = Queues.newArrayDeque();

        aFrontier.add(new NodeWithPathLength<>(root, 0)); // the root element is always a starting node

        for(int i = 0; i < theKey.length && (!aFrontier.isEmpty()); i++) {
            long aKeyElement = theKey[i];

            while(!aFrontier.isEmpty()) {
                NodeWithPathLength<T> aNode = aFrontier.poll();

                final Node<T> aNext = aNode.node.getChild(aKeyElement);
                if(aNext != null) {
                    aNextFrontier.add(new NodeWithPathLength<>(aNext, aNode.pathLen+1));
                }

                // in a subset hierarchy all values that are lower could be relevant for the subsets
                for (LongObjectCursor<Node<T>> c : aNode.node.getChildren()) {
                    if (c.key < aKeyElement) {
                        aFrontier.add(new NodeWithPathLength<>(c.value, aNode.pathLen+1));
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
    public void print(Writer writer) throws IOException {
        writer.write("Trie\n");
        writer.write("Root\n");
        print(root, writer, 0);
        writer.flush();
    }

    /**
     * Writes the value of an object node, then each child's edge key followed by its subtree. The
     * first child stays on the current line and later ones are indented by height.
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
     * Holds the deepest node search reached and the matched key elements; a path shorter than the
     * key means the search stopped early.
     */
    protected static class PathToNode<T> {
        final List<Long> path;
        final Node<T> node;

        PathToNode(Node<T> theNode, List<Long> thePath) {
            node = theNode;
            path = thePath;
        }
    }


    /**
     * Pairs a node with its depth from the root.
     */
    private static class NodeWithPathLength<T> {
        final Node<T> node;
        final int pathLen;

        NodeWithPathLength(Node<T> theNode, int theLen) {
            node = theNode;
            pathLen = theLen;
        }
    }
}
