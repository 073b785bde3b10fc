package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.ArrayIterable;
import com.selrobex.common.graph.Edge;
import com.selrobex.common.graph.EdgeImpl;
import com.selrobex.common.trie.PrefixTree;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.AllNodesPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Stopwatch;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Queues;
import shadow.com.google.common.google.common.collect.Sets;

/**
 *
 * In addition to the statistics maintained by {@link AbstractStatistics}, this class provides
 * some additional statistics/utilities such as {@link CharacteristicSet}s and {@link SelectivityStatistics}.
 *
 */
public abstract class AbstractCharacteristicSetStatistics<CS extends CharacteristicSet, T extends CharacteristicSets<CS>> extends AbstractStatistics implements SelectivityStatistics {

    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractCharacteristicSetStatistics.class);

    /**
     * Constant specifying max capacity of all-purpose LRU cache.
     */
    private static final int MAX_CACHE_CAPACITY = 65536;

    /**
     * Collection of (meta-)characteristic sets
     */
    protected T mCharacteristicSets = null;

    /**
     * Predicate statistics
     */
    private PropertyStatistics mPropStatistics = PropertyStatistics.empty();

    /**
     * Triple pattern statistics
     */
    private TriplePatternStatistics mTPStatistics = TriplePatternStatistics.empty();

    /**
     * The size statistics
     */
    private IndexSizeStatistics mSizeStatistics = IndexSizeStatistics.empty();

    /**
     * All-purpose LRU cache into which all cardinality estimations are cached.
     */
    private final UpdateableEstimationCache<EstimationKeys.KeyWithDataset> mEstimationCache;

    public AbstractCharacteristicSetStatistics(Metadata theOptions) {
        // all-purpose LRU CARDINALITY_CACHE_CAPACITY
        final int aCacheCapacity = theOptions.get(IndexOptions.CARDINALITY_CACHE_CAPACITY);
        // A capacity of zero or less turns caching off with a dummy cache; larger values are
        // capped at MAX_CACHE_CAPACITY, so a setting of 100000 gives a cache of 65536 entries.
        mEstimationCache = aCacheCapacity > 0
                ? InMemoryEstimationCache.simple(Math.min(MAX_CACHE_CAPACITY, aCacheCapacity))
                : UpdateableEstimationCache.dummy();
    }

    /**
     * Initialize the predicate statistics by running required queries.
     */
    public AbstractCharacteristicSetStatistics<CS, T> initialize() {
        LOGGER.debug("Initializing statistics...");

        final Stopwatch timer = Stopwatch.createStarted();
        // Only the property statistics are initialized here; the other statistics keep whatever
        // their setters assigned.
        mPropStatistics = mPropStatistics.initialize();
        LOGGER.debug("Statistics initialization finished in {}ms", timer.elapsed(TimeUnit.MILLISECONDS));
        return this;
    }

    @Override
    public void close() throws IOException {
        // compareAndSet lets only the first of several close calls, including concurrent ones, run
        // closeInternal.
        if (mClosed.compareAndSet(false, true)) {
            closeInternal();
        }
    }

    protected void closeInternal() {
        if (mCharacteristicSets != null) {
            mCharacteristicSets.close();
        }
        // After close, getCharacteristicSets returns null, which the star-join paths treat as
        // having no statistics.
        mCharacteristicSets = null;
    }

    @Override
    public UpdateableEstimationCache<EstimationKeys.KeyWithDataset> getEstimationCache() {
        return mEstimationCache;
    }

    @Override
    public TriplePatternStatistics getTriplePatternStatistics() {
        assertNotClosed();
        return mTPStatistics;
    }

    protected void setTriplePatternStatistics(final TriplePatternStatistics theTriplePatternStatistics) {
        assert theTriplePatternStatistics != null;
        mTPStatistics = theTriplePatternStatistics;
    }

    @Override
    public IndexSizeStatistics getIndexSizeStatistics() {
        assertNotClosed();
        return mSizeStatistics;
    }

    protected void setIndexSizeStatistics(final IndexSizeStatistics theSizeStatistics) {
        assert theSizeStatistics != null;
        mSizeStatistics = theSizeStatistics;
    }

    public T getCharacteristicSets() {
        return mCharacteristicSets;
    }

    @SuppressWarnings("UnusedDeclaration")
    protected void setCharacteristicSets(T theSets) {
        assert theSets != null;
        mCharacteristicSets = theSets;
    }

    @Override
    public PropertyStatistics getPropertyStatistics() {
        assertNotClosed();
        // A null property statistics value is reported as empty rather than null.
        return mPropStatistics == null ? PropertyStatistics.empty() : mPropStatistics;
    }

    protected void setPropertyStatistics(PropertyStatistics theStats) {
        assert theStats != null;
        mPropStatistics = theStats;
    }

    @Override
    public Cardinality getCardinality(final Iterable<? extends PlanNode> theOperators, ConnectableConnection theConnection, Options theOptions, CancelCheck theCheck) {
        assertNotClosed();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Estimating cardinality for:\n{}\n{}", Joiner.on(System.lineSeparator()).join(Iterables.transform(theOperators,
                                                                                                                            PlanUtil::toString)), "----");
        }
        try {

            final IndexReader reader = theConnection.as(IndexConnection.class).get().getReader();
            // Zero, one or two operators are answered directly. A single operator whose own
            // cardinality is unknown falls through to the general algorithm below.
            Cardinality aCardinality = preprocess(theOperators, theConnection, reader, theOptions, theCheck);
            if (aCardinality.isKnown()) {
                return aCardinality;
            }

            // The order of these steps matters. Star merging needs the join graph, and it sets the
            // merged node's cardinality before the edges are estimated. The MST step needs a
            // selectivity for every edge, because its queue comparator looks each edge up in
            // mSelectivityMap.
            EstimationState aState = new EstimationState(theOperators, reader, theOptions, theCheck);
            // Create join/query graphs
            buildGraphs(aState);
            // Estimate star-joins
            estimateSubjectStarJoins(aState);
            // Estimate cardinalities for the remaining non-star joins
            estimateAllJoins(theConnection, aState);

            return estimateCardinalityViaMST(aState, reader.estimatedSize());

        } catch (Exception e) {
            // Any failure gives the largest operator cardinality (at least 1), marked RANDOM,
            // rather than propagating the exception.
            LOGGER.error("Exception occurred during cardinality estimation", e);
            //if there's an error in cardinality estimation, assign it the largest cardinality value
            return Cardinality.of(defaultCardinality(theOperators).value(), Accuracy.RANDOM);
        }
    }

    /**
     * Uses min-spanning tree in the provided join graph to estimate cardinality.
     *
     * @param theState
     * @return
     */
    private Cardinality estimateCardinalityViaMST(EstimationState theState, long theDataSize) {
        SimpleJoinGraph jGraph = theState.mJoinGraph;
        Set<PlanNode> notInMST = Sets.newIdentityHashSet();
        List<Edge<PlanNode, ?>> mst = new ArrayList<>();
        // Edges are taken in ascending selectivity order, so the tree grows along the most
        // selective joins first. Plan nodes are tracked by identity, not equals.
        Queue<Edge<PlanNode, ?>> todo = new PriorityQueue<>(Comparator.comparing(edge -> theState.mSelectivityMap.get(edge)));
        notInMST.addAll(jGraph.getGraph().getVertices());

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Constructing MST for the following nodes:\n{}{}", Joiner.on(System.lineSeparator())
                    .join(Iterables.transform(notInMST, PlanUtil::toString)), "-----");
        }
        // An empty join graph has no vertices to seed the tree; this also keeps isMST from being
        // called on an empty graph.
        if (notInMST.isEmpty()) {
            return Cardinality.of(Cardinality.MIN_VALUE);
        }
        //get first node, remove from MST, and push to todo
        PlanNode next = notInMST.iterator().next();
        notInMST.remove(next);
        addIncidentEdges(next, jGraph, todo, e -> true);
        boolean allInMST = true;
        while (true) {
            //get lowest selectivity edge
            Edge<PlanNode, ?> edge = todo.poll();
            if (edge == null) {

                // The queue drained while nodes remain, so the graph is disconnected. A new tree
                // is seeded from another node, giving a spanning forest whose components end up
                // multiplied as a cross product.
                if (!notInMST.isEmpty()) {
                    next = notInMST.iterator().next();
                    notInMST.remove(next);
                    addIncidentEdges(next, jGraph, todo, e -> true);
                    continue;
                }
                final Set<Edge<PlanNode, Integer>> cycleEdges;
                // allInMST stays true only if no polled edge joined two nodes already in the tree,
                // meaning no cycle was seen and the cycle edges need not be computed.
                if (allInMST) {
                    cycleEdges = Collections.emptySet();
                } else {
                    cycleEdges = theState.mJoinGraph.getCycleEdges(true, 4);
                    // This mutates the set returned by getCycleEdges, leaving only the cycle edges
                    // that were not chosen for the tree.
                    cycleEdges.removeAll(mst);
                }
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("MST:\n{}{}", Joiner.on(System.lineSeparator()).join(Iterables.transform(mst,
                                                                                                 mstEdge -> PlanUtil.toString(mstEdge.getStart())
                                                                                                         + System.lineSeparator()
                                                                                                         + "--"
                                                                                                         + theState.mSelectivityMap.get(mstEdge)
                                                                                                         + "->" + System.lineSeparator()
                                                                                                         + PlanUtil.toString(mstEdge.getEnd()))),
                                 "-----");
                }

                // This check runs only with assertions enabled; isMST either returns true or fails
                // an assertion.
                assert isMST(mst, jGraph);

                //now calculate overall join cardinality
                Accuracy accuracy = Accuracy.VERIFIED;
                double cardinality = 1.0;

                //if cardinality returns a constant as the object, indicating a filter so round to integer
                boolean round = false;
                // The result is the product of all node cardinalities, each tree edge applied once
                // through its selectivity, and the least accurate Accuracy seen among nodes and
                // edges.
                for (PlanNode node : jGraph.getGraph().getVertices()) {
                    cardinality *= node.getCardinality().value();
                    accuracy = Accuracy.takeLessAccurate(accuracy, node.getCardinality().accuracy());
                    round |= isObjectConstant(node);
                    for (Edge<PlanNode, ?> edge1 : jGraph.getGraph().getIncidentEdges(node)) {
                        if (mst.contains(edge1)) {
                            Selectivity sel = theState.mSelectivityMap.get(edge1);

                            //edges without a selectivity do not change the cardinality
                            if (sel != null) {
                                cardinality = sel.multiply(cardinality);
                                accuracy = Accuracy.takeLessAccurate(accuracy, sel.mAccuracy);
                            }
                        }
                        //avoid double processing of an edge
                        mst.remove(edge1);
                    }
                }
                //since our min-span-tree only contains 1 newEdge per triangle, add an additional selectivity factor for each right angle link
                for (Edge<?, ?> cycleEdge : cycleEdges) {
                    // Each cycle edge left out of the tree adds the cube root of its selectivity,
                    // so a selectivity of 0.001 scales the result by 0.1. The min caps the factor
                    // at 1 so it can never increase the cardinality.
                    final double sel = theState.mSelectivityMap.get(cycleEdge).value();
                    cardinality *= Math.min(1, Math.cbrt(sel)); //this gives us per node values per the newEdge selectivity (two nodes) with a max of no scaling
                    LOGGER.trace("Detected cycle edge not in MST: {}", cycleEdge);
                }
                // The result is rounded only if some node has a constant object, the same rule
                // used for a single join.
                cardinality = round ? Cardinality.round(cardinality, theDataSize) : cardinality;
                LOGGER.trace("Resulting cardinality: {}", cardinality);
                return Cardinality.of(cardinality, accuracy);
            } else {
                //a newly formed MST can start out processing separate edges from each triangle node (ie, webAuthor -> yearOfPublication -> publication)
                //in this case edge2 is selected, but the previous selected vertex was from edge1 not edge2
                //since in reality the typed node appears connected to the database newEdge, this will result in the cardinality of typed node join with year being applied
                //otherwise the database node will not be part of the MST
                LOGGER.trace("Next edge: {}", edge);
                // Every queued edge was added from a node already in the tree, so at least one end
                // is in the tree. The edge is taken only if its other end is still outside; if
                // both ends are already in, the edge closes a cycle.
                if (notInMST.remove(edge.getStart())) {
                    LOGGER.trace("Added to MST: {}", PlanUtil.toString(edge.getStart()));
                    mst.add(edge);
                    // The edge just taken is not re-queued from its new endpoint. Edges that close
                    // cycles can still be queued from both ends, and each poll of them only clears
                    // allInMST.
                    addIncidentEdges(edge.getStart(), jGraph, todo, e -> e != edge);
                } else if (notInMST.remove(edge.getEnd())) {
                    LOGGER.trace("Added to MST: {}", PlanUtil.toString(edge.getEnd()));
                    mst.add(edge);
                    addIncidentEdges(edge.getEnd(), jGraph, todo, e -> e != edge);
                } else {
                    allInMST = false;
                }
            }
        }
    }

    private void addIncidentEdges(PlanNode node, SimpleJoinGraph jGraph, Queue<Edge<PlanNode, ?>> todo, Predicate<Edge<PlanNode, ?>> filter) {
        jGraph.getGraph().getIncidentEdges(node).forEach(e -> {
                if (filter.test(e)) {
                    todo.add(e);
                }
            });
    }

    /**
     * Checks if the provided edges form a spanning tree.
     *
     * @param edges
     * @param jGraph
     * @return true if the provided edges form a spanning tree.
     */
    private boolean isMST(Collection<Edge<PlanNode, ?>> edges, SimpleJoinGraph jGraph) {
        // NO_EDGE marks the root of each traversed component. visited maps each node to the tree
        // edge that first reached it, so the walk does not step back along the edge it came in on.
        Edge<PlanNode, ?> NO_EDGE = new EdgeImpl<>(null, null);
        IdentityHashMap<PlanNode, Edge<PlanNode, ?>> visited = new IdentityHashMap<>();
        Queue<PlanNode> todo = Queues.newArrayDeque();
        // The graph must have at least one vertex here; the caller returns early when it is empty.
        PlanNode next = jGraph.getGraph().getVertices().iterator().next();
        todo.add(next);
        visited.put(next, NO_EDGE);
        while (true) {
            next = todo.poll();
            if (next != null) {
                boolean isolated = true;
                boolean inMST = false;
                Edge<PlanNode, ?> leading = visited.get(next);
                for (Edge<PlanNode, ?> edge : jGraph.getGraph().getIncidentEdges(next)) {
                    isolated = false;
                    if (edges.contains(edge)) {
                        inMST = true;
                        if (leading != edge) {
                            final PlanNode joined = edge.getOtherEnd(next);
                            Edge<PlanNode, ?> prev = visited.get(joined);
                            // A node reached a second time through a tree edge means the edges
                            // contain a cycle.
                            assert prev == null || prev == NO_EDGE : "Node " + joined + " visited twice while traversing the MST";
                            if (prev == null) {
                                todo.add(joined);
                                visited.put(joined, edge);
                            }
                        }
                    }
                }
                // Every node with any incident edge must be touched by at least one tree edge;
                // only isolated nodes may have none.
                assert inMST || isolated : "Node not in the MST: " + next;
            } else {
                // Nodes left unvisited belong to another component, so a new breadth-first walk
                // starts there, matching the forest built by estimateCardinalityViaMST.
                Set<PlanNode> remaining = Sets.difference(jGraph.getGraph().getVertices(), visited.keySet());
                if (remaining.isEmpty()) {
                    return true;
                } else {
                    next = remaining.iterator().next();
                    todo.add(next);
                    visited.put(next, NO_EDGE);
                }
            }
        }
    }

    /**
     * Estimates every join
     *  @param theConnection
     * @param theState
     */
    private void estimateAllJoins(ConnectableConnection theConnection, EstimationState theState) {
        final SimpleJoinGraph jgraph = theState.mJoinGraph;
        jgraph.getGraph().getVertices()
            .forEach(node -> jgraph.getGraph().getIncidentEdges(node)
            .forEach(edge -> estimateSelectivity(edge, theConnection, theState)));
    }

    private void estimateSelectivity(Edge<PlanNode, Integer> theEdge, ConnectableConnection theConnection, EstimationState theState) {
        // estimateAllJoins reaches each edge from both of its endpoints, so results are memoized
        // per edge instance and the second visit is skipped.
        if (!theState.mSelectivityMap.containsKey(theEdge)) {
            Integer joinKey = theEdge.getLabel();
            //there can be more than one candidate for join nodes hidden behind ScopeNodes
            //as we don't know which ones will be used during execution, find the pair with similar cardinalities
            PlanNode start = theEdge.getStart();
            PlanNode end = theEdge.getEnd();
            // The scope nodes' own cardinalities serve as the reference. The inner pair with the
            // smallest summed cardinality difference is chosen, and start and end are kept when
            // expand yields nothing for a side.
            double diff = Double.MAX_VALUE;
            //common case: a single node at start and end
            Iterable<PlanNode> rightNodes = expand(end, joinKey);
            PlanNode joinLeft = start;
            PlanNode joinRight = end;
            for (PlanNode left : expand(start, joinKey)) {
                double leftDiff = Math.abs(left.getCardinality().value() - start.getCardinality().value());
                for (PlanNode right : rightNodes) {
                    double rightDiff = Math.abs(right.getCardinality().value() - end.getCardinality().value());
                    if (leftDiff + rightDiff < diff) {
                        diff = leftDiff + rightDiff;
                        joinLeft = left;
                        joinRight = right;
                    }
                }
            }
            Selectivity joinSel = estimateJoinSelectivity(joinLeft,
                                                          joinRight,
                                                          joinKey,
                                                          theConnection,
                                                          theState.mReader,
                                                          theState.mOptions,
                                                          theState.mCheck);
            // The MST product and the cycle-edge scaling both rely on selectivities staying within
            // [0,1].
            assert joinSel.value() >= 0 && joinSel.value() <= 1 : "Invalid selectivity estimation outside of [0,1]: " + joinSel.value();
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Selectivity of Join(\n{}and\n{}) is {}", PlanUtil.toString(joinLeft), PlanUtil.toString(joinRight), joinSel);
            }
            theState.mSelectivityMap.put(theEdge, joinSel);
        }
    }

    /**
     * Non-scope nodes stand for themselves. A scope node expands to the inner nodes that assure
     * the join variable, and this may be empty.
     */
    private Iterable<PlanNode> expand(PlanNode theNode, Integer theVar) {
        if (!(theNode instanceof ScopeNode)) {
            return Collections.singleton(theNode);
        }
        return Iterables.filter(((ScopeNode) theNode).getAllNodes(), n -> n.getAssuredVars().contains(theVar));
    }

    /**
     * Handles single (trivial) cardinality estimation using {@link ScanNode} stored statistics without any trouble.
     *
     * @param theOperators
     * @param theConnection
     * @param theReader
     * @return either non-null instance of {@link Cardinality} capturing a simple estimation or {@link Cardinality#UNKNOWN} indicating
     *         that general algorithm should be run.
     */
    private Cardinality preprocess(final Iterable<? extends PlanNode> theOperators,
                                   ConnectableConnection theConnection,
                                   final IndexReader theReader,
                                   final Options theOptions,
                                   final CancelCheck theCheck) {
        // Only the first two operators are pulled here, and hasNext tells whether there is a
        // third. Zero operators give 0, one gives its own cardinality, two are joined directly,
        // and three or more give UNKNOWN.
        final Iterator<? extends PlanNode> aNodeIterator = theOperators.iterator();
        final PlanNode aFirst = Iterators.getNext(aNodeIterator, null);
        final PlanNode aSecond = Iterators.getNext(aNodeIterator, null);
        // zero or single operator is easy to handle
        if (aFirst == null) {
            return Cardinality.of(0.0);
        } else if (aSecond == null) {
            // in case it is ScanNode and cardinality is properly initialized.
            return aFirst.getCardinality();
        } else if (!aNodeIterator.hasNext()) {
            // handle just one join trivially
            Cardinality aCard = estimateJoinCardinality(aFirst, aSecond, theConnection, theReader, theOptions, theCheck);
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Estimation for a single join: {}", aCard);
            }
            // An unknown result for exactly two operators is replaced by MIN_VALUE, so this path
            // never falls through to the general algorithm.
            if (!aCard.isKnown()) { // -> avoid negative values
                aCard = Cardinality.of(Cardinality.MIN_VALUE);
            }
            return aCard;
        }

        return Cardinality.UNKNOWN;
    }

    /**
     * Helper method used to determine if the object is constant. This implies a filtering join and should
     * be reflected by integral cardinality estimations.
     *
     * @param node
     * @return
     */
    private boolean isObjectConstant(PlanNode node) {
        // For a property path, the check recurses into the path's node.
        return node instanceof ScanNode && ((ScanNode) node).getObject().isConstant()
                || node instanceof PropertyPathPlanNode && isObjectConstant(((PropertyPathPlanNode) node).getPath());
    }

    /**
     * Estimates cardinality of triple pattern JOIN triple pattern.
     *
     * @param theLeft
     * @param theRight
     * @param theConnection
     * @param theReader
     * @return
     */
    private Cardinality estimateJoinCardinality(final PlanNode theLeft,
                                                final PlanNode theRight,
                                                ConnectableConnection theConnection,
                                                final IndexReader theReader,
                                                final Options theOptions,
                                                final CancelCheck theCheck) {
        // Only estimate triple patterns joined with common var.
        // If they do not share same var, it is a cross product.
        final Set<Integer> aKeys = Sets.intersection(theLeft.getAllVars(), theRight.getAllVars());
        // Without a shared variable the join is a cross product, e.g. 100 x 50 = 5000, with the
        // less accurate of the two accuracies.
        if (aKeys.isEmpty()) {
            return Cardinality.of(theLeft.getCardinality().value() * theRight.getCardinality().value(), Accuracy.takeLessAccurate(theLeft.getCardinality().accuracy(),
                                                                                                                                 theRight.getCardinality().accuracy()));
        }
        final double crossProduct = theLeft.getCardinality().value() * theRight.getCardinality().value();
        //if cardinality returns a constant as the object, indicating a filter so round to integer
        final boolean round = isObjectConstant(theLeft) || isObjectConstant(theRight);

        if (theLeft instanceof ScanNode && theRight instanceof ScanNode) {
            ScanNode aLeftScan = (ScanNode) theLeft;
            ScanNode aRightScan = (ScanNode) theRight;

            // if both nodes are triple patterns with common variable in 'S' position, we can check for CS co-occurrence
            final boolean anOptimizedStarJoin = aLeftScan.getSubject().isVariable()
                                                && aLeftScan.getSubject().getName() == aRightScan.getSubject().getName();

            if (anOptimizedStarJoin) {
                final CharacteristicSets<?> aCharacteristicSets = getCharacteristicSets();
                // if we do not have any statistics... just quickly resort to default cardinality estimation
                if (aCharacteristicSets == null) {
                    return defaultCardinality(Arrays.asList(aLeftScan, aRightScan));
                }
                final Selectivity sel = CardinalityEstimations.estimateStarJoin(theReader,
                                                                                (PrefixTree<? extends CharacteristicSet>) aCharacteristicSets.getTrie(),
                                                                                Arrays.asList(aLeftScan, aRightScan));
                final double est = sel.multiply(crossProduct);
                return Cardinality.of(round ? Cardinality.round(est, theReader.estimatedSize()) : est, sel.mAccuracy);
            }
        }

        // When several variables are shared, only the first one from the intersection is used as
        // the join key.
        final Selectivity sel = estimateJoinSelectivity(theLeft, theRight, aKeys.iterator().next(), theConnection, theReader, theOptions, theCheck);
        final double est = sel.multiply(crossProduct);
        return Cardinality.of(round ? Cardinality.round(est, theReader.estimatedSize()) : est, sel.mAccuracy);
    }

    private Selectivity estimateJoinSelectivity(PlanNode theLeft,
                                                PlanNode theRight,
                                                int theJoinKey,
                                                ConnectableConnection theConnection,
                                                IndexReader theReader,
                                                Options theOptions,
                                                CancelCheck theCheck) {
        final Selectivity sel = estimateJoinSelectivityInternal(theLeft, theRight, theJoinKey, theConnection, theReader, theOptions, theCheck);
        //estimates of 0 selectivity are not very useful.  Instead, "infer" one solution which will be refined later during execution.
        //selectivity will also be mixed in with cardinality later, so there are actually time estimates that we are estimating...
        //TODO: Can we do better than 1/(l*r) without doing actual random sampling?
        final double onePerCrossProduct = 1.0 / (theLeft.getCardinality().value() * theRight.getCardinality().value());
        // Left 100 and right 50 give a floor of 1/5000. Anything smaller is replaced by one
        // solution over the cross product. If either cardinality is 0, the floor is infinite and
        // the replacement is always taken.
        if (sel.value() < onePerCrossProduct) {
            //instead of adding many 0 selectivities, just keep 1 + logic modification elsewhere?
            return new Selectivity(1, theLeft.getCardinality().value() * theRight.getCardinality().value(), sel.mRank, sel.mAccuracy);
        } else {
            return sel;
        }
    }

    private Selectivity estimateJoinSelectivityInternal(PlanNode theLeft,
                                                        PlanNode theRight,
                                                        int theJoinKey,
                                                        ConnectableConnection theConnection,
                                                        IndexReader theReader,
                                                        Options theOptions,
                                                        CancelCheck theCheck) {
        // if we join by subject or object of the triple pattern, or especially if we join two triple patterns
        // we can use some of the more specific statistics
        final ScanNode aLeftScan = PlanNodes.asScan(theLeft);
        final ScanNode aRightScan = PlanNodes.asScan(theRight);
        final boolean aBothScans = aLeftScan != null && aRightScan != null;
        // The left subject is the right object, so the right scan is passed first to
        // estimateChain; the argument order follows the object-to-subject direction.
        if (theLeft.getSubjectVars().contains(theJoinKey) && theRight.getObjectVars().contains(theJoinKey)) {
            if (aBothScans) {
                return CardinalityEstimations.estimateChain(aRightScan, aLeftScan, theReader);
            }
        } else if (theLeft.getObjectVars().contains(theJoinKey) && theRight.getSubjectVars().contains(theJoinKey)) {
            if (aBothScans) {
                return CardinalityEstimations.estimateChain(aLeftScan, aRightScan, theReader);
            }
        } else if (theLeft.getObjectVars().contains(theJoinKey) && theRight.getObjectVars().contains(theJoinKey) && aBothScans) {
            return CardinalityEstimations.estimateObjectJoin(aLeftScan, aRightScan, theReader);
        }

        // otherwise just do easier estimation of uninformed join
        final double aCrossProductCardinality = theLeft.getCardinality().value() * theRight.getCardinality().value();
        final boolean aLeftContextJoin = theLeft.getContextVars().contains(theJoinKey);
        final boolean aRightContextJoin = theRight.getContextVars().contains(theJoinKey);

        // The predicate-statistics checks must come first because the later branches are
        // fallbacks. Each is skipped when the other side joins on its context variable.
        if (aBothScans) {
            // during join ordering, we should try to do joins by unbound predicate last, but only if we have more than one triple pattern
            // there may be no way to avoid it, and we should join by it if we must
            // needs to come before other options, as fallback in other cases
            if (CardinalityEstimations.canUsePredicateStatistics(theLeft, theJoinKey) && !aRightContextJoin) {
                return CardinalityEstimations.estimateByPredicate((ScanNode) theLeft, theRight.getCardinality(), theJoinKey, theReader);
            } else if (CardinalityEstimations.canUsePredicateStatistics(theRight, theJoinKey) && !aLeftContextJoin) {
                return CardinalityEstimations.estimateByPredicate((ScanNode) theRight, theLeft.getCardinality(), theJoinKey, theReader);
            } else if (aLeftContextJoin && aRightContextJoin) {
                // Context join should be very selective
                // This takes care of the specific pattern ?s :p :o ?g1 . ?s2 :p :o2 ?g1
                return new Selectivity(1, 1, Selectivity.Rank.Other, Accuracy.PROBABLY_OFF);
            } else {
                // We could not find any information to provide a reasonable estimation.
                // This is the worst possible estimation, should be a cross product basically
                return new Selectivity(Math.max(aLeftScan.getCardinality().value(), aRightScan.getCardinality().value()),
                                       aCrossProductCardinality, Selectivity.Rank.Other, Accuracy.PROBABLY_OFF);
            }
        } else {
            if (theLeft instanceof AllNodesPlanNode) {
                // An all-nodes operand yields one match per its cardinality, e.g. 1 of 1000. It
                // yields 0 when it is empty.
                return new Selectivity(theLeft.getCardinality().value() == 0 ? 0 : 1, theLeft.getCardinality().value(), Selectivity.Rank.Other, Accuracy.POSSIBLY_OFF);
            } else if (theRight instanceof AllNodesPlanNode) {
                return new Selectivity(theRight.getCardinality().value() == 0 ? 0 : 1, theRight.getCardinality().value(), Selectivity.Rank.Other, Accuracy.POSSIBLY_OFF);
            } else if (theLeft instanceof ValuesPlanNode && CardinalityEstimations.canUsePredicateStatistics(theRight, theJoinKey)) {
                return CardinalityEstimations.estimateJoinWithValues((ValuesPlanNode) theLeft, (ScanNode) theRight, theJoinKey, theReader, theCheck);
            } else if (theRight instanceof ValuesPlanNode && CardinalityEstimations.canUsePredicateStatistics(theLeft, theJoinKey)) {
                return CardinalityEstimations.estimateJoinWithValues((ValuesPlanNode) theRight, (ScanNode) theLeft, theJoinKey, theReader, theCheck);
            } else if (theLeft instanceof ServicePlanNode) {
                Cardinality joinCard = ((ServicePlanNode) theLeft).getQuery().estimateJoinCardinality(theConnection, theOptions, theRight);
                // ServiceService rank is used only when both sides are services. The right-service
                // branch below is reached only when the left side is not a service, so it always
                // uses Other.
                return new Selectivity(joinCard.value(), aCrossProductCardinality, theRight instanceof ServicePlanNode ? Selectivity.Rank.ServiceService : Selectivity.Rank.Other, joinCard.accuracy());
            } else if (theRight instanceof ServicePlanNode) {
                Cardinality joinCard = ((ServicePlanNode) theRight).getQuery().estimateJoinCardinality(theConnection, theOptions, theLeft);
                return new Selectivity(joinCard.value(), aCrossProductCardinality, Selectivity.Rank.Other, joinCard.accuracy());
            } else if (CardinalityEstimations.canUsePredicateStatistics(theLeft, theJoinKey)) {
                return CardinalityEstimations.estimateByPredicate((ScanNode) theLeft, theRight.getCardinality(), theJoinKey, theReader);
            } else if (CardinalityEstimations.canUsePredicateStatistics(theRight, theJoinKey)) {
                return CardinalityEstimations.estimateByPredicate((ScanNode) theRight, theLeft.getCardinality(), theJoinKey, theReader);
            } else if (aLeftContextJoin || aRightContextJoin) {
                //See comment above in 'aBothScans' block
                return new Selectivity(1, 1, Selectivity.Rank.Other, Accuracy.PROBABLY_OFF);
            }
            // For joins involving other query nodes than scans, assume that they are not selective at all
            // it is especially important when the expected cardinality is only minimal
            return new Selectivity(CardinalityEstimations.uninformedJoinEstimation(theLeft, theRight.getCardinality()),
                                   aCrossProductCardinality, Selectivity.Rank.Other, Accuracy.PROBABLY_OFF);
        }
    }

    /**
     * Estimates the cardinalities of subject star joins and merges each star into a single node of the join graph.
     * @param theState
     */
    private void estimateSubjectStarJoins(EstimationState theState) {
        // Handle star joins first
        for (ScanNode[] star : theState.mQueryGraph.getSubjectStarSubgraphs(2)) {
            final Iterable<ScanNode> starScans = new ArrayIterable<>(star);
            final Cardinality cardinality;
            final CharacteristicSets<?> aCharacteristicSets = getCharacteristicSets();
            if (aCharacteristicSets != null) {
                final Selectivity sel = CardinalityEstimations.estimateStarJoin(theState.mReader, (PrefixTree<? extends CharacteristicSet>) aCharacteristicSets.getTrie(), starScans);
                // A zero selectivity becomes a cardinality of 0 directly, skipping the
                // cross-product multiplication.
                if (sel.value() == 0) {
                    LOGGER.debug("No statistics available for: " + Arrays.toString(star));
                    cardinality = Cardinality.of(sel.value(), sel.mAccuracy);
                } else {
                    double crossProduct = 1;
                    for (ScanNode s : starScans) {
                        // Scans with unknown cardinality are left out of the cross product rather
                        // than making it unknown.
                        if (s.getCardinality().isKnown()) {
                            crossProduct *= s.getCardinality().value();
                        }
                    }
                    cardinality = Cardinality.of(sel.multiply(crossProduct), sel.mAccuracy);
                }
            } else {
                //with no statistics, we return the largest cardinality among the patterns
                cardinality = defaultCardinality(starScans);
            }
            // The star's scans are replaced in the join graph by one merged node, which then
            // carries the star cardinality.
            PlanNode starNode = theState.mJoinGraph.merge(starScans);
            starNode.setCardinality(cardinality);
        }
    }

    private Cardinality defaultCardinality(final Iterable<? extends PlanNode> theNodes) {
        // Starting at 1 keeps the result at least 1, even for empty input or all-zero
        // cardinalities.
        double aCard = 1;
        for (PlanNode aScan : theNodes) {
            aCard = Math.max(aCard, aScan.getCardinality().value());
        }
        return Cardinality.of(aCard, Accuracy.POSSIBLY_OFF);
    }

    private void buildGraphs(EstimationState theState) {
        theState.mJoinGraph = new SimpleJoinGraph();
        theState.mQueryGraph = new RDFQueryGraph();
        for (final PlanNode aOp : theState.mOperators) {
            // Checked only with assertions enabled; later steps multiply these values.
            assert aOp.getCardinality().isKnown() : "Unknown cardinality for " + aOp;
            if (aOp instanceof ScanNode) {
                ScanNode scan = (ScanNode) aOp;
                //patterns with a constant subject are left out of the query graph
                if (!scan.getSubject().isConstant()) {
                    theState.mQueryGraph.addTriplePattern(scan);
                }
            }
            theState.mJoinGraph.addPlanNode(aOp);
        }
    }

    /**
     * potential TODO: move more variables & structures into the state, maybe
     * even extract some logic into separate classes?
     */
    private static class EstimationState {
        final Iterable<? extends PlanNode> mOperators;
        final IndexReader mReader;
        final Options mOptions;
        final CancelCheck mCheck;
        SimpleJoinGraph mJoinGraph;
        RDFQueryGraph mQueryGraph;
        /**
         * Keyed by identity: each edge instance of the join graph has its own selectivity.
         */
        IdentityHashMap<Edge<PlanNode, Integer>, Selectivity> mSelectivityMap = new IdentityHashMap<>();

        EstimationState(final Iterable<? extends PlanNode> theOperators,
                        final IndexReader theReader,
                        final Options theOptions,
                        final CancelCheck theCheck) {
            mOperators = theOperators;
            mReader = theReader;
            mOptions = theOptions;
            mCheck = theCheck;
        }
    }
}
