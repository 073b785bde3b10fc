/*
 * Builds a directed graph from scan nodes and pulls subject stars out of it. Each scan becomes an
 * edge from its subject term to its object term, labeled with the scan itself. Scans that share a
 * subject therefore leave the same vertex. Scans can be added through the constructor or later
 * through addTriplePattern. getSubjectStarSubgraphs reads the graph as it stands when called.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.graph.DirectedGraph;
import com.selrobex.common.graph.DirectedGraphImpl;
import com.selrobex.common.graph.Edge;
import com.selrobex.common.graph.EdgeImpl;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * Finds star-shaped join queries in a query.
 */
public class RDFQueryGraph {
	
	private DirectedGraph<QueryTerm, ScanNode> mGraph = null;
	
	public RDFQueryGraph() {
		mGraph = new NoDuplicatesDirectedGraphImpl<>();
	}
	
	public RDFQueryGraph(Iterable<ScanNode> theScans) {
		this();
		for (ScanNode aScan : theScans) {
			addTriplePattern(aScan);
		}
	}

	public DirectedGraph<QueryTerm, ScanNode> getGraph() {
		return mGraph;
	}
	
	public void addTriplePattern(ScanNode theScan) {
		mGraph.addEdge(theScan, theScan.getSubject(), theScan.getObject());
	}
	
	public List<ScanNode[]> getSubjectStarSubgraphs() {
		return getSubjectStarSubgraphs(1);
	}
	
	/**
	 * Example with theMinSize 2: the scans (?x p ?a), (?x q ?b) and (?y r ?x) give ?x two outgoing
	 * edges and ?y one, so only the two-scan star of ?x is returned. Vertices that only appear as
	 * objects, such as ?a, have no outgoing edges, so they are skipped for any theMinSize of at
	 * least 1.
	 */
	public List<ScanNode[]> getSubjectStarSubgraphs(int theMinSize) {
		List<ScanNode[]> aStarJoins = Lists.newArrayListWithExpectedSize(1);
		for (QueryTerm aNode : mGraph.getVertices()) {
			Collection<Edge<QueryTerm, ScanNode>> aIncidents = mGraph.getOutgoingEdges(aNode);
			if (aIncidents.size() >= theMinSize) {
				ScanNode[] aStar = new ScanNode[aIncidents.size()];
				int i = 0;
				for (Edge<QueryTerm, ScanNode> aEdge : aIncidents) {
					aStar[i++] = aEdge.getLabel(); 
				}
				aStarJoins.add(aStar);
			}
		}
		// largest stars first
		Collections.sort(aStarJoins, new Comparator<ScanNode[]>() {
			public int compare(ScanNode[] o1, ScanNode[] o2) {
				// Sorts by length, descending; Collections.sort is stable, so stars of equal size
				// keep the vertex iteration order.
				return o2.length - o1.length;
			}
		});
		return aStarJoins;
	}
	
	private static class NoDuplicatesDirectedGraphImpl<V,E> extends DirectedGraphImpl<V, E> {
		public Edge<V, E> addEdge(E object, V start, V end) {
			Edge<V, E> edge = new EdgeImpl<V, E>(object, start, end);
			this.addVertex(start);
			this.addVertex(end);
			this.getOutgoingEdges(start).add(edge);
			this.getIncomingEdges(end).add(edge);
			this.mRoots = null;
			return edge;
		}
	};
}
