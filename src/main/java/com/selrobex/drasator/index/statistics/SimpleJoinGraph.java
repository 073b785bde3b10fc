package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.IntObjectHashMap;
import com.selrobex.common.graph.Edge;
import com.selrobex.common.graph.EdgeImpl;
import com.selrobex.common.graph.Graph;
import com.selrobex.common.graph.GraphImpl;
import com.selrobex.common.graph.GraphUtils;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScopeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * A simple graph that represents the joins between nodes
 * A node can be connected to other nodes using more than one variable. An example of this would be a node with subject and object
 * on the same variable connected with a node having only the object on the same variable.
 */
public class SimpleJoinGraph {

    private final NoDuplicatesGraphImpl<PlanNode, Integer> mGraph;

    // Maps var name -> list of nodes having a value for the var
    private final IntObjectHashMap<List<PlanNode>> mVarNodeIndex;

    public SimpleJoinGraph(Iterator<? extends PlanNode> theNodes) {
        mGraph = new NoDuplicatesGraphImpl<>();
        mVarNodeIndex = new IntObjectHashMap<>();
        theNodes.forEachRemaining(this::addPlanNode);
    }

    public SimpleJoinGraph(Iterable<? extends PlanNode> theNodes) {
        this(theNodes.iterator());
    }

    public SimpleJoinGraph() {
        mGraph = new NoDuplicatesGraphImpl<>();
        mVarNodeIndex = new IntObjectHashMap<>();
    }

    public Graph<PlanNode, Integer> getGraph() {
        return mGraph;
    }

    public int[] getVariables() {
        return mVarNodeIndex.keys().toArray();
    }

    public void addPlanNode(PlanNode theNode) {
        // A node that is already present is ignored, so re-adding it creates no new edges.
        if (mGraph.addVertex(theNode)) {
            for (Integer aVar : theNode.getAssuredVars()) {
                List<PlanNode> aNodesWithTheSameVar = mVarNodeIndex.get(aVar);

                if (aNodesWithTheSameVar == null) {
                    aNodesWithTheSameVar = Lists.newArrayList();
                }

                // The new node gets one edge, labelled by the variable, to every earlier node
                // sharing that variable. Three nodes on one variable give 3 edges. Two nodes
                // sharing two variables get two edges.
                for (PlanNode aOtherNode : aNodesWithTheSameVar) {
                    mGraph.addEdge(aVar, aOtherNode, theNode);
                }

                aNodesWithTheSameVar.add(theNode);

                // Only a list that was just created is put into the map. Existing lists are
                // appended to in place.
                if (aNodesWithTheSameVar.size() == 1) {
                    mVarNodeIndex.put(aVar, aNodesWithTheSameVar);
                }
            }
        }

    }

    /**
     * The node is expected to have been added. Emptied lists stay in the index, so getVariables
     * still returns variables whose nodes were all removed.
     */
    public void removePlanNode(PlanNode theNode) {
        mGraph.removeVertex(theNode);

        for (Integer aVar : theNode.getAssuredVars()) {
            mVarNodeIndex.get(aVar).remove(theNode);
        }
    }

    public Iterable<PlanNode> getJoinedNodes(PlanNode theNode) {
        Iterable<Edge<PlanNode, Integer>> aIncidentEdges = mGraph.getIncidentEdges(theNode);

        // A node joined on several variables is returned once per edge.
        return aIncidentEdges == null ? Collections.emptyList() : Iterables.transform(aIncidentEdges, theNodeIntegerEdge -> theNodeIntegerEdge.getOtherEnd(theNode));

    }

    public boolean isConnected() {
        return GraphUtils.isConnected(mGraph);
    }

    public Set<Set<Edge<PlanNode, Integer>>> getCycles(boolean theDistinctLabels, int maxLength) {
        return GraphUtils.getCycles(mGraph, theDistinctLabels, maxLength);
    }

    public Set<Set<Edge<PlanNode, Integer>>> getCycles(boolean theDistinctLabels) {
        return getCycles(theDistinctLabels, Integer.MAX_VALUE);
    }

    public Set<Edge<PlanNode, Integer>> getCycleEdges(boolean theDistinctLabels, int maxLength) {
        return GraphUtils.getCycleEdges(mGraph, theDistinctLabels, maxLength);
    }

    public Set<Edge<PlanNode, Integer>> getCycleEdges(boolean theDistinctLabels) {
        return getCycleEdges(theDistinctLabels, Integer.MAX_VALUE);
    }

    public Collection<PlanNode> getNodesForVariable(int theVarName) {
        // This returns the stored list itself, which later adds and removes change.
        return mVarNodeIndex.getOrDefault(theVarName, Collections.emptyList());
    }

    public int size() {
        return mGraph.getVertices().size();
    }

    /**
     * Merges the nodes and replaces them with a scope node joining the nodes.
     * Returns the new node or the only node if this is a single node.
     */
    public PlanNode merge(Iterable<? extends PlanNode> nodes) {
        // An empty input returns null. A single node is returned with the graph left untouched.
        Iterator<? extends PlanNode> i = nodes.iterator();

        // If there is no nodes, return null.
        if (!i.hasNext()) {
            return null;
        }

        // If there is only one node, return it.
        PlanNode node = i.next();
        if (!i.hasNext()) {
            return node;
        }

        ScopeNode.ScopeNodeBuilder scope = PlanNodes.scope();

        while (true) {
            // Each node is removed before the scope node is added, so the new node is linked only
            // to the nodes that remain.
            removePlanNode(node);

            scope.join(node);

            if (!i.hasNext()) {
                break;
            }
            node = i.next();
        }

        ScopeNode join = scope.build();
        addPlanNode(join);
        return join;
    }

    private static class NoDuplicatesGraphImpl<V, E> extends GraphImpl<V, E> {

        @Override
        public Edge<V, E> addEdge(E object, V start, V end) {
            EdgeImpl<V, E> edge = new EdgeImpl<V, E>(object, start, end);
            getIncidentEdges(start).add(edge);
            getIncidentEdges(end).add(edge);
            return edge;
        }

        @Override
        public boolean addVertex(V vertex) {
            if (!getVertexMap().containsKey(vertex)) {
                getVertexMap().put(vertex, new ArrayList<Edge<V, E>>());
                return true;
            }
            else {
                return false;
            }
        }
    }

}
