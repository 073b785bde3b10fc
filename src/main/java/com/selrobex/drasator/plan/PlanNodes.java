package com.selrobex.drasator.plan;

import com.carrotsearch.hppc.IntObjectMap;
import com.selrobex.common.base.Functional;
import com.selrobex.common.hppc.CarrotUtil;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.optimizer.EmptyNodeOptimize;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.ScopeExpand;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.query.hints.Hint;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.vocabs.RDF;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ComparisonChain;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Ordering;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.common.google.common.primitives.Doubles;

/**
 * Extremely simple library for working with {@link PlanNode} implementations.
 * <p>
 * Largely this is split up into functions (e.g. predicates and comparators) and for creating the various nodes.
 *
 */
public final class PlanNodes {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlanNodes.class);
    /**
     * One visitor instance is shared by all calls to removeRedundantScope.
     */
    private static final OptimizingVisitor EMPTY_NODE_OPTIMIZER = new EmptyNodeOptimize.Visitor();

    private PlanNodes() {
        // Throwing rather than leaving the body empty also stops reflective instantiation.
        throw new AssertionError();
    }

    /**
     * Create a new {@link com.selrobex.drasator.plan.ServicePlanNode.ServicePlanNodeBuilder}
     */
    public static ServicePlanNode.ServicePlanNodeBuilder service() {
        return new ServicePlanNodeImpl.ServicePlanNodeBuilderImpl();
    }

    /**
     * Create a new {@link ServiceJoinPlanNode.ServiceJoinPlanNodeBuilder}
     */
    public static ServiceJoinPlanNode.ServiceJoinPlanNodeBuilder serviceJoin() {
        return new ServiceJoinPlanNode.ServiceJoinPlanNodeBuilder();
    }

    /**
     * Create a new {@link ServicePlanNode} for the provided {@link ServiceQuery}
     *
     * @param q the query to convert to a {@link ServicePlanNode}
     * @return a built {@link ServicePlanNode}
     */
    public static ServicePlanNode serviceOf(ServiceQuery q) {
        return new ServicePlanNodeImpl.ServicePlanNodeBuilderImpl().query(q).build();
    }

    /**
     * Create a new {@link DescribePlanNode.DescribePlanNodeBuilder}
     *
     * @param theNode the node to process
     * @return a new node builder
     */
    public static DescribePlanNode.DescribePlanNodeBuilder describe(PlanNode theNode) {
        return new DescribePlanNodeImpl.DescribePlanNodeBuilderImpl().arg(theNode);
    }

    /**
     * Create a new {@link ValidatePlanNode.ValidatePlanNodeBuilder}
     *
     * @return a new {@link ValidatePlanNode.ValidatePlanNodeBuilder}
     */
    public static ValidatePlanNode.ValidatePlanNodeBuilder validate() {
        return new ValidatePlanNodeImpl.ValidatePlanNodeBuilderImpl();
    }

    /**
     * Create a new {@link PathPlanNode.PathPlanNodeBuilder}
     *
     * @return a new {@link com.selrobex.drasator.plan.PathPlanNode.PathPlanNodeBuilder}
     */
    public static PathPlanNode.PathPlanNodeBuilder path() {
        return new PathPlanNodeImpl.PathPlanNodeBuilderImpl();
    }

    /**
     * Create a new {@link PropertyPathPlanNode.PropertyPathPlanNodeBuilder}
     *
     * @return a new {@link com.selrobex.drasator.plan.PropertyPathPlanNode.PropertyPathPlanNodeBuilder}
     */
    public static PropertyPathPlanNode.PropertyPathPlanNodeBuilder propertyPath() {
        return new PropertyPathPlanNodeImpl.PropertyPathPlanNodeBuilderImpl();
    }

    /**
     * Create a new {@link MinusPlanNode.MinusPlanNodeBuilder}
     *
     * @return a newly built {@link MinusPlanNode.MinusPlanNodeBuilder}
     */
    public static MinusPlanNode.MinusPlanNodeBuilder minus() {
        return new MinusPlanNodeImpl.MinusPlanNodeBuilderImpl();
    }

    /**
     * Create a new {@link ValuesPlanNode.ValuesPlanNodeBuilder}
     */
    public static ValuesPlanNode.ValuesPlanNodeBuilder values() {
        return new ValuesPlanNodeImpl.ValuesPlanNodeBuilderImpl();
    }

    /**
     * Create a new {@link GroupPlanNode.GroupPlanNodeBuilder}
     *
     * @return a newly built {@link GroupPlanNode.GroupPlanNodeBuilder}
     */
    public static GroupPlanNode.GroupPlanNodeBuilder group() {
        return new GroupPlanNodeImpl.GroupPlanNodeBuilderImpl();
    }

    /**
     * Create an {@link EmptyNode}
     *
     * @return an {@link EmptyNode}
     */
    public static EmptyNode empty() {
        return new EmptyNodeImpl();
    }

    /**
     * Create a new {@link SingletonNode}
     *
     * @return the {@link SingletonNode}
     */
    public static SingletonNode singleton() {
        return new SingletonNodeImpl();
    }

    /**
     * Create a {@link ScanNode.ScanNodeBuilder}
     *
     * @return a {@link ScanNode.ScanNodeBuilder}
     */
    public static ScanNode.ScanNodeBuilder scan() {
        return new ScanNodeImpl.ScanNodeBuilderImpl();
    }

    /**
     * Create a new {@link BindPlanNode.BindPlanNodeBuilder}
     *
     * @return a {@link BindPlanNode.BindPlanNodeBuilder} instance
     */
    public static BindPlanNode.BindPlanNodeBuilder bind() {
        return new BindPlanNodeImpl.BindPlanNodeImplBuilder();
    }

    public static UnnestPlanNode.UnnestPlanNodeBuilder unnest() {
        return new UnnestPlanNodeImpl.UnnestPlanNodeImplBuilder();
    }

    /**
     * Create a new {@link ScanNode} with the provided subject, predicate and object.
     *
     * @return a {@link ScanNode}
     */
    public static ScanNode scan(QueryTerm theSubj, QueryTerm thePred, QueryTerm theObj) {
        // Builds the scan with a null context term.
        return scan(theSubj, thePred, theObj, null);
    }

    /**
     * Create a new {@link ScanNode} with the provided subject, predicate, object and context
     *
     * @return a {@link ScanNode}
     */
    public static ScanNode scan(QueryTerm theSubj, QueryTerm thePred, QueryTerm theObj, QueryTerm theContext) {
        // Scans built this way always use SPO index order.
        return scan().order(IndexOrder.SPO).bgp(theSubj, thePred, theObj, theContext).build();
    }

    public static JoinPlanNode.JoinNodeBuilder join() {
        return new JoinPlanNodeImpl.JoinNodeBuilderImpl();
    }

    public static NaryJoinPlanNode.NaryJoinPlanNodeBuilder naryJoin() {
        return new NaryJoinPlanNodeImpl.NaryJoinPlanNodeBuilderImpl();
    }

    public static FilterPlanNode.FilterPlanNodeBuilder filter() {
        return new FilterPlanNodeImpl.FilterNodeBuilderImpl();
    }

    public static FilterPlanNode filter(Expression theFilter, PlanNode theNode) {
        return filter().constraint(theFilter).arg(theNode).build();
    }

    public static FilterPlanNode filter(Expression theFilter, PlanNode theNode, ImmutableSet<Integer> assuredVars) {
        return filter().constraint(theFilter).arg(theNode).assuredVars(assuredVars).build();
    }

    public static UnionPlanNode.UnionPlanNodeBuilder union() {
        return new UnionPlanNodeImpl.UnionPlanNodeBuilderImpl();
    }

    public static AllNodesPlanNode allNodes(int theVar) {
        return new AllNodesPlanNode(theVar);
    }
    public static AllNodesPlanNode allNodes(int theVar1, int theVar2) {
        return new AllNodesPlanNode(ImmutableSet.of(theVar1, theVar2));
    }

    /**
     * Create a new {@link OrderPlanNode.OrderPlanNodeBuilder}
     *
     * @return the node builder
     */
    public static OrderPlanNode.OrderPlanNodeBuilder order() {
        return new OrderPlanNodeImpl.OrderNodeBuilderImpl();
    }

    public static OrderLimitOffsetPlanNodeImpl.OrderLimitOffsetPlanNodeBuilderImpl orderLimitOffset() {
        return new OrderLimitOffsetPlanNodeImpl.OrderLimitOffsetPlanNodeBuilderImpl();
    }

    /**
     * Create a new {@link SortPlanNode.SortNodeBuilder}
     *
     * @return a {@link SortPlanNode.SortNodeBuilder} instance
     */
    public static SortPlanNode.SortNodeBuilder sort() {
        return new SortPlanNodeImpl.SortNodeBuilderImpl();
    }

    /**
     * Create a new {@link SortPlanNode} which will sort the results of {@code theArg} using the {@code theKey}
     *
     * @param theArg the argument
     * @param theKey the sort key
     * @return a {@link SortPlanNode} instance
     */
    public static SortPlanNode sort(PlanNode theArg, int theKey) {
        return sort().sort(theKey).arg(theArg).build();
    }

    /**
     * Create a new {@link ScopeNode.ScopeNodeBuilder}
     *
     * @return a {@link ScopeNode.ScopeNodeBuilder} instance
     */
    public static ScopeNode.ScopeNodeBuilder scope() {
        return new ScopeNodeImpl.ScopeNodeBuilderImpl();
    }

    public static ProjectionPlanNode.ProjectionPlanNodeBuilder projection(Projection theProjection) {
        return new ProjectionPlanNodeImpl.ProjectionPlanNodeBuilderImpl().projection(theProjection);
    }

    /**
     * Create a new {@link ProjectionPlanNode} with projection given by {@code theProjection} and argument {@code theArg}
     *
     * @param theProjection the projection
     * @param theArg the argument
     * @return a new {@link ProjectionPlanNode} instance
     */
    public static ProjectionPlanNode projection(Projection theProjection, PlanNode theArg) {
        return projection(theProjection).arg(theArg).build();
    }

    public static DistinctPlanNode distinct(PlanNode theArg) {
        return new DistinctPlanNodeImpl.DistinctPlanNodeBuilderImpl().arg(theArg).build();
    }

    public static ReducedPlanNode reduced(PlanNode theArg) {
        return new ReducedPlanNodeImpl.ReducedPlanNodeBuilderImpl().arg(theArg).build();
    }

    public static SlicePlanNode.SlicePlanNodeBuilder slice() {
        return new SlicePlanNodeImpl.SlicePlanNodeBuilderImpl();
    }

    /**
     * Create a new {@link SlicePlanNode} which will have {@code theLength} as a limit and {@code theOffset} as an offset
     *
     * @param theArg the argument
     * @param theOffset the offset
     * @param theLength the limit
     * @return a new {@link SlicePlanNode}
     */
    public static SlicePlanNode slice(PlanNode theArg, long theOffset, long theLength) {
        // theLength is passed as the limit.
        return slice().arg(theArg).offset(theOffset).limit(theLength).build();
    }

    /**
     * Create a new {@link JoinPlanNode} which will be an inner join of the {@code theLeft} and {@code theRight} nodes.
     *
     * @param theLeft the left, or outer side of the join
     * @param theRight the right, or inner side of the join
     * @return the created {@link JoinPlanNode}
     */
    public static JoinPlanNode join(PlanNode theLeft, PlanNode theRight) {
        // A plain inner join is built as a nested-loop join.
        return PlanNodes.join().left(theLeft).right(theRight).nestedLoop().build();
    }

    /**
     * Create a new {@link JoinPlanNode} which will be a left outer join of the {@code theLeft} and {@code theRight} nodes
     *
     * @param theLeft the left, or outer side, of the join
     * @param theRight the right, or inner side, of the join
     * @return the created {@link JoinPlanNode}
     */
    public static JoinPlanNode outerJoin(PlanNode theLeft, PlanNode theRight) {
        return join().left(theLeft).right(theRight).leftOuter().build();
    }

    /**
     * Create a new {@link NaryJoinPlanNode} that will be a natural join on {@code theJoinKey} of all the provided {@code theChildren}
     * nodes.
     *
     * @param theChildren the nodes to join together
     * @param theJoinKey the variable to join on
     * @return the created {@link NaryJoinPlanNode}
     */
    public static NaryJoinPlanNode naryJoin(PlanNode[] theChildren, int theJoinKey) {
        return PlanNodes.naryJoin().children(theChildren).joinKey(theJoinKey).build();
    }

    /**
     * Create a new {@link NaryJoinPlanNode} that will be a natural join of all the provided {@code theChildren nodes}
     *
     * @param theChildren the nodes to join together
     * @param theJoinKey the variable to join on
     * @return the created {@link NaryJoinPlanNode}
     */
    public static NaryJoinPlanNode naryJoin(Iterable<PlanNode> theChildren, int theJoinKey) {
        return naryJoin().joinKey(theJoinKey).children(theChildren).build();
    }

    /**
     * Create a new {@link UnionPlanNode} which will be a binary union of {@code theLeft} and {@code theRight}
     *
     * @param theLeft the left side of the union
     * @param theRight the right side of the union
     * @return the created {@link UnionPlanNode}
     */
    public static UnionPlanNode union(PlanNode theLeft, PlanNode theRight) {
        return union().children(theLeft, theRight).build();
    }

    /**
     * Create a new {@link UnionPlanNode} which union of the provided arguments
     *
     * @param theArgs the arguments to union
     * @return the created {@link UnionPlanNode}
     */
    public static UnionPlanNode union(Iterable<? extends PlanNode> theArgs) {
        return union().children(theArgs).build();
    }

    /**
     * Zero arguments give an Empty node and one argument is returned unwrapped; only two or more
     * build a union.
     */
    public static PlanNode unionReduced(Iterable<? extends PlanNode> theArgs) {
        final Iterator<? extends PlanNode> iterator = theArgs.iterator();

        if (!iterator.hasNext()) {
            return empty();
        }

        final PlanNode first = iterator.next();

        // The union is built from theArgs again rather than from the iterator, so theArgs must
        // allow a second iteration.
        return iterator.hasNext() ? union().children(theArgs).build() : first;
    }

    /**
     * Drops variables that no row binds. If every variable is assured, there is nothing to drop
     * and the node is returned unchanged. Example: vars {1,2,3} with rows {1=a} and {1=b,2=c}
     * drops 3 and rebuilds the rows over [1,2].
     */
    public static ValuesPlanNode valuesReduced(ValuesPlanNode values) {
        if (values.getAssuredVars().size() == values.getVars().size()) {
            return values;
        }

        final Set<Integer> drop = new HashSet<>(values.getVars());

        for (ValuesPlanNode.Bindings b : values.getBindings()) {
            // Each row removes the variables it binds from the drop candidates; the scan ends as
            // soon as no candidate is left.
            drop.removeIf(b::isBound);

            if (drop.isEmpty()) {
                break;
            }
        }

        // Nothing can be dropped, so the original node is returned rather than a copy.
        if (drop.isEmpty()) {
            return values;
        }

        final List<ValuesPlanNode.Bindings> bindings = new ArrayList<>();

        final List<Integer> vars = new ArrayList<>(Sets.difference(values.getVars(), drop));

        // When no row binds any variable, including the case of no rows at all, one variable is
        // kept so the node still has a variable list. Which one is kept depends on the iteration
        // order of getVars().
        if (vars.isEmpty()) {
            vars.add(values.getVars().iterator().next());
        }

        for (ValuesPlanNode.Bindings b : values.getBindings()) {
            final BindingsBuilder bindingsBuilder = bindingsBuilder();

            // Only bound values are copied, so unbound cells stay unbound in the rebuilt rows.
            vars.forEach(v -> {
                if (b.isBound(v)) {
                    bindingsBuilder.add(v, b.get(v));
                }
            });

            bindings.add(bindingsBuilder.build());
        }

        return values().setBindings(vars, bindings).build();
    }

    public static UnionPlanNode union(PlanNode... theArgs) {
        return union().children(theArgs).build();
    }

    public static ScopeNode scopeOf(ScanNode theScan, ScanNode... theScans) {
        ScopeNode.ScopeNodeBuilder aBuilder = PlanNodes.scope();

        aBuilder.addScan(theScan);

        for (ScanNode aScan : theScans) {
            aBuilder.addScan(aScan);
        }

        return aBuilder.build();
    }

    /**
     * Create a new {@code ScopeNode}.
     *
     * @param theScans the scan nodes to add (or join nodes)
     * @return the node
     */
    public static ScopeNode scopeOf(Iterable<? extends PlanNode> theScans) {
        ScopeNode.ScopeNodeBuilder aBuilder = PlanNodes.scope();

        // Scans are added as scans, and any other node is joined into the scope, in the order of
        // theScans.
        theScans.forEach(aNode -> {
            if (aNode instanceof ScanNode) {
                aBuilder.addScan((ScanNode) aNode);
            }
            else {
                aBuilder.join(aNode);
            }
        });

        return aBuilder.build();
    }

    /**
     * Create a new {@code ScopeNode}.
     *
     * @param theNode the first node to process
     * @param theNodes the remaining nodes
     * @return the node
     */
    public static ScopeNode scopeOf(PlanNode theNode, PlanNode... theNodes) {
        ScopeNode.ScopeNodeBuilder aBuilder = PlanNodes.scope();

        aBuilder.join(theNode);

        for (PlanNode aScan : theNodes) {
            aBuilder.join(aScan);
        }

        return aBuilder.build();
    }

    /**
     * Creates a {@link HintNode} that applies {@code theHints} over {@code theChild}.
     *
     * @param theChild the child node, {@code theHints} will be applied over this node.
     * @param theHints the hints to apply over {@code theChild}.
     * @return a {@link HintNode} instance.
     */
    public static HintNode hint(PlanNode theChild, Map<String, Hint<?>> theHints) {
        return new HintNodeImpl.HintNodeBuilderImpl().arg(theChild).hints(theHints).build();
    }

    /**
     * Creates a {@link HintNode} that applies {@code theHint} over {@code theChild}.
     *
     * @param theChild the child node, {@code theHint} will be applied over this node.
     * @param theHint the hint to apply over {@code theChild}.
     * @return a {@link HintNode} instance.
     */
    public static HintNode hint(PlanNode theChild, Hint<?> theHint) {
        // The hint is keyed by its own name, so a second hint with the same name cannot sit beside
        // it in this map.
        return new HintNodeImpl.HintNodeBuilderImpl().arg(theChild).hints(Collections.singletonMap(theHint.name(), theHint)).build();
    }

    /**
     * Creates a {@link ServiceTranslationResultPlanNode} from the result of a translation and its source
     *
     * @param theTranslated the result of the translation
     * @param theSource the source of the translation
     * @return The translation result node
     */
    public static ServiceTranslationResultPlanNode serviceTranslationResult(PlanNode theTranslated, LogicalServiceQuery theSource) {
        return new ServiceTranslationResultPlanNodeImpl.TranslationResultNodeBuilderImpl()
            .arg(theTranslated)
            .source(theSource)
            .build();
    }

    /**
     * Creates a materialized PlanNode over the provided variables
     *
     * @param id loop id
     * @param source the source of the materialized PlanNode
     * @param cardinality the cardinality
     * @param sortKey the sort var of the materialized PlanNode
     * @param vars the variables that occur in this node
     * @return the calculated materialized node
     */
    public static MaterializedSolutionsPlanNode distinctBlock(Object id, PlanNode source, Cardinality cardinality, int sortKey, int... vars) {
        // Projects the source down to vars and removes duplicates before wrapping it, so the block
        // holds distinct tuples over just those variables.
        return block(id, distinct(projection(Projection.project(vars), source)), cardinality, sortKey);
    }

    /**
     * The sort key must be a variable of the source; this is only checked when assertions are
     * enabled. The block starts with an empty solution sequence and the given id.
     */
    public static MaterializedSolutionsPlanNode block(Object id, PlanNode source, Cardinality cardinality, int sortKey) {
        assert source.getAllVars().contains(sortKey);
        return new MaterializedSolutionsPlanNodeImpl.MaterializedSolutionsPlanNodeBuilderImpl()
                    .solutions(SolutionSequences.empty())
                    .id(id)
                    .source(source)
                    .sortKey(sortKey)
                    .cardinality(cardinality)
                    .build();
    }

    /**
     * Create a materialized PlanNode over the provided variables
     *
     * @param id loop id
     * @param source the source of the materialized PlanNode
     * @param sortKey the sort var of the materialized PlanNode
     * @return the calculated materialized node
     */
    public static MaterializedSolutionsPlanNode distinctBlock(Object id, PlanNode source, int sortKey) {
        // Projects onto the sort key alone, with unknown cardinality.
        return distinctBlock(id, source, Cardinality.UNKNOWN, sortKey, sortKey);
    }

    public static MaterializedSolutionsPlanNode materializedSolutionsPlanNode(PlanNode theNode, SolutionSequence theSolutions, ExecutionContext theContext) throws DrasatorException {
        // Registration ties the closing of the sequence to the execution context. If the context
        // refuses it, the sequence is closed here before throwing, so it is not left open.
        if (theContext.registerClosable(theSolutions)) {
            return new MaterializedSolutionsPlanNodeImpl.MaterializedSolutionsPlanNodeBuilderImpl()
                .solutions(theSolutions)
                .source(theNode)
                .cardinality(Cardinality.of(theSolutions.size()))
                .build();
        }
        else {
            theSolutions.close();
            throw new OperatorException("Could not register SolutionSequence for MaterializedSolutionsPlanNode");
        }

    }

    /**
     * Returns a {@link Predicate} which tests if a {@link PlanNode} is a
     * {@link BinaryPlanNode}
     */
    public static Predicate<PlanNode> isBinary() {
        return new Is(BinaryPlanNode.class);
    }

    /**
     * Returns a {@link Predicate} which tests if a {@link PlanNode} is a {@link UnaryPlanNode}
     */
    public static Predicate<PlanNode> isUnary() {
        return new Is(UnaryPlanNode.class);
    }

    /**
     * Returns a {@link Predicate} which tests if a {@link PlanNode} is an OPTIONAL, i.e. an outer join.
     */
    public static Predicate<PlanNode> isOptional() {
        // The join test runs first, so the cast to JoinPlanNode is only reached for joins.
        return isJoin()
                .and(theNode -> ((JoinPlanNode) theNode).isOuter());
    }

    /**
     * Returns a {@link Predicate} which tests if a {@link PlanNode} is a {@link JoinPlanNode}
     */
    public static Predicate<PlanNode> isJoin() {
        return new Is(JoinPlanNode.class);
    }

    public static Predicate<ScanNode> isList() {
        return new IsList();
    }

    /**
     * Blocks made by block() carry the id they were given. materializedSolutionsPlanNode sets no
     * id, so its nodes do not count here.
     */
    public static boolean isBbjBlock(PlanNode theNode) {
        return theNode instanceof MaterializedSolutionsPlanNode && ((MaterializedSolutionsPlanNode) theNode).getId() != null;
    }

    /**
     * Returns true if {@code theNode} is a merge join, false otherwise
     *
     * @param theNode the node to test
     * @return true if {@code theNode} is a merge joint, false otherwise (e.g. it's not a join or not a merge join)
     */
    public static boolean isMergeJoin(PlanNode theNode) {
        return theNode instanceof JoinPlanNode && ((JoinPlanNode) theNode).getJoinType() == JoinType.Merge;
    }

    /**
     * Returns true if the given node is a {@link SolutionModifierPlanNode}, false otherwise.
     *
     * @param theNode the node to test
     * @return true if the node is a solution modifier type, false otherwise
     */
    public static boolean isSolutionModifier(PlanNode theNode) {
        return theNode instanceof SolutionModifierPlanNode;
    }

    /**
     * Binary nodes give a new mutable list of left then right, and unary nodes give an immutable
     * one-element list. Any node that is neither gives an empty list, even if it has children.
     */
    public static List<PlanNode> operandsOf(PlanNode theNode) {
        if (theNode instanceof BinaryPlanNode) {
            return Lists.newArrayList(((BinaryPlanNode)theNode).getLeft(), ((BinaryPlanNode)theNode).getRight());
        }
        else if (theNode instanceof UnaryPlanNode) {
            return Collections.singletonList(((UnaryPlanNode)theNode).getArg());
        }
        else {
            return Collections.emptyList();
        }
    }

    /**
     * Returns the {@link Projection} for the given node or {@link Optional#empty()} if the node does not produce
     * projected results.
     *
     * @param theNode the node whose results are to be inspected for a projection
     * @return the projection used to calculate the result or {@link Optional#empty()}
     */
    public static Optional<Projection> projectionOf(final PlanNode theNode) {
        // Only the projection visit is overridden, and it does not descend. If several projections
        // are reached, the last one visited is kept.
        ProjectionFinder aProjectionFinder = new ProjectionFinder();
        theNode.accept(aProjectionFinder);

        return aProjectionFinder.getProjection();
    }

    private static class ProjectionFinder extends BasePlanNodeVisitor {

        private Optional<Projection> mProjection = Optional.empty();

        public Optional<Projection> getProjection() {
            return mProjection;
        }

        @Override
        public void visit(ProjectionPlanNode theNode) {
            mProjection = Optional.of(theNode.getProjection());
        }
    }

    /**
     * Helper method to apply thePredicate to the input node or its children
     *
     * @param theNode
     *            the input node to apply the predicate to
     * @param thePredicate
     *            a predicate to apply to the theNode and its children
     * @return a list of Nodes that pass the test described by thePredicate
     */
    public static List<PlanNode> collect(final PlanNode theNode, final Predicate<PlanNode> thePredicate) {
        final List<PlanNode> aList = Lists.newArrayList();

        forEach(theNode, (thePlanNode) -> {
            if (thePredicate.test(thePlanNode)) {
                aList.add(thePlanNode);
            }
        });

        return aList;
    }

    /**
     * Visits each node contained in {@code theNode} performing the given {@link Consumer} on it
     *
     * @param theNode the node to visit
     * @param thePredicate the consumer to perform on visit
     */
    public static void forEach(final PlanNode theNode, final Consumer<PlanNode> thePredicate) {
        // super is not called, so only nodes the base visitor routes to defaultVisit reach the
        // consumer.
        theNode.accept(new BasePlanNodeVisitor() {
            @Override
            protected void defaultVisit(PlanNode theNode) {
                thePredicate.accept(theNode);
            }
        });
    }

    /**
     * Counts the number of nodes contained within {@code theNode} that match {@code thePredicate}
     * @param theRoot the node to visit and perform the predicate on
     * @param thePredicate the predicate to perform
     * @return the number of nodes visted that match {@code thePredicate}
     */
    public static int countNodes(PlanNode theRoot, Predicate<PlanNode> thePredicate) {
        final MutableInt aCounter = new MutableInt(0);

        // super.defaultVisit runs before the test, so whatever the base visitor does for this node
        // happens first. forEach, by contrast, does not call super.
        theRoot.accept(new BasePlanNodeVisitor() {
            @Override
            protected void defaultVisit(PlanNode theNode) {
                super.defaultVisit(theNode);

                if (thePredicate.test(theNode)) {
                    aCounter.increment();
                }
            }
        });

        return aCounter.intValue();
    }

    public static ScanNode parameterized(ScanNode scan, IndexOrder.Field field) {
        return new ParameterizedScanNodeImpl(scan, field);
    }

    static private class IsList implements Predicate<ScanNode> {

        @Override
        public boolean test(ScanNode theObject) {
            // A constant predicate is assumed to hold an IRI; the cast throws ClassCastException
            // for any other value. Only rdf:first and rdf:rest match.
            if (theObject.getPredicate().isConstant()) {
                IRI aURI = (IRI) theObject.getPredicate().getValue().value();
                return RDF.FIRST.equals(aURI) || RDF.REST.equals(aURI);
            }
            return false;
        }
    }

    /**
     * Returns an {@link Ordering comparator} which uses {@link PlanNode#getCardinality()} to prioritize the smaller
     * cardinality node
     *
     * @return an ordering by ascending cardinality
     */
    public static Ordering<PlanNode> orderByCardinality() {
        return Ordering.from(new CardinalityComparator());
    }

    static class CardinalityComparator implements Comparator<PlanNode> {

        @Override
        public int compare(PlanNode o1, PlanNode o2) {
            // Doubles.compare puts NaN after every other value, including positive infinity, and
            // -0.0 before 0.0.
            return Doubles.compare(o1.getCardinality().value(), o2.getCardinality().value());
        }
    }

    /**
     * Returns an {@link Ordering comparator} which uses {@link PlanNode#getCost()} to prioritize the smaller
     * cost node
     *
     * @return an ordering by ascending cost
     */
    public static Ordering<PlanNode> orderByCost() {
        return Ordering.from(new CostComparator());
    }

    static class CostComparator implements Comparator<PlanNode> {
        @Override
        public int compare(PlanNode o1, PlanNode o2) {
            // Uses the same NaN and signed-zero ordering as the cardinality comparator.
            return Doubles.compare(o1.getCost(), o2.getCost());
        }
    }

    /**
     * Returns a default comparator. This is an arbitrary comparator which uses the following, in this order
     *
     * <ol>
     * <li>PlanNodeType</li>
     * <li>Sort Key</li>
     * <li>Size of Assured Vars</li>
     * <li>String value</li>
     * </ol>
     *
     * @return a comparator
     */
    public static Comparator<PlanNode> comparator() {
        return DefaultComparator.Instance;
    }

    @SuppressWarnings("unused")
    enum DefaultComparator implements Comparator<PlanNode> {
        Instance;

        @Override
        public int compare(PlanNode o1, PlanNode o2) {
            // getSortType() must be non-null for both nodes here, unlike IsSorted, which checks
            // for null. Nodes equal in type, sort key, assured var count and string form compare
            // as equal.
            return ComparisonChain.start()
                    .compare(o1.getType(), o2.getType())
                    .compare(o1.getSortType().getSingleSortKey(), o2.getSortType().getSingleSortKey())
                    .compare(o1.getAssuredVars().size(), o2.getAssuredVars().size())
                    // Ordering needs to be deterministic, so fall back to the string form
                    .compare(o1.toString(), o2.toString())
                    .result();
        }
    }

    /**
     * Only assured vars are checked, so a variable the node may leave unbound gives false.
     */
    public static boolean usesVar(PlanNode theNode, int theVar) {
        return theNode.getAssuredVars().contains(theVar);
    }

    /**
     * tests if any node under {@code theNode} matches {@code thePred}
     *
     * @param theNode
     *            the root node to check
     * @param thePred
     *            returns true if it is matched operation, false otherwise.
     */
    public static boolean any(PlanNode theNode, Predicate<PlanNode> thePred) {
        AnyVisitor aVisitor = new AnyVisitor(thePred);

        theNode.accept(aVisitor);

        return aVisitor.isAny();
    }

    /**
     * Once a unary, binary or scope node matches, its children are skipped. The flag is never
     * reset, and sibling subtrees are still walked after a match.
     */
    private static final class AnyVisitor extends BasePlanNodeVisitor {
        private boolean any = false;

        private final Predicate<PlanNode> mPredicate;

        public boolean isAny() {
            return any;
        }

        private AnyVisitor(Predicate<PlanNode> thePredicate) {
            mPredicate = thePredicate;
        }

        /**
         * This does not call super, so a node routed here is tested but its children are not
         * visited.
         */
        @Override
        protected void defaultVisit(PlanNode theNode) {
            if (mPredicate.test(theNode)) {
                any = true;
            }
        }

        /**
         * Empty, property path, scan and singleton nodes are only tested, never descended into, so
         * the path inside a property path node is not inspected.
         */
        @Override
        public void visit(EmptyNode theNode) {
            if (mPredicate.test(theNode)) {
                any = true;
            }
        }

        @Override
        public void visit(PropertyPathPlanNode theNode) {
            if (mPredicate.test(theNode)) {
                any = true;
            }
        }

        @Override
        protected void unaryVisit(UnaryPlanNode theNode) {
            if (mPredicate.test(theNode)) {
                any = true;
            }
            else {
                super.unaryVisit(theNode);
            }
        }

        @Override
        protected void binaryVisit(BinaryPlanNode theNode) {
            if (mPredicate.test(theNode)) {
                any = true;
            }
            else {
                super.binaryVisit(theNode);
            }
        }

        @Override
        public void visit(ScanNode theNode) {
            if (mPredicate.test(theNode)) {
                any = true;
            }
        }

        @Override
        public void visit(ScopeNode theNode) {
            if (mPredicate.test(theNode)) {
                any = true;
            }
            else {
                super.visit(theNode);
            }
        }

        @Override
        public void visit(SingletonNode theNode) {
            if (mPredicate.test(theNode)) {
                any = true;
            }
        }
    }

    public enum Traverse {
        /**
         * Traverse into subqueries
         */
        SUBQUERY,
        /**
         * Traverse into {@link Exists} {@link PlanNode PlanNodes}
         */
        FILTER,
        /**
         * Traverse into {@link ServicePlanNode}s
         */
        SERVICE
    }

    public static Set<Traverse> DEFAULT_TRAVERSE = EnumSet.of(Traverse.SUBQUERY);

    public static Optional<PlanNode> find(PlanNode theNode, Predicate<PlanNode> thePred) {
        return find(theNode, thePred, DEFAULT_TRAVERSE);
    }


    /**
     * Performs a pre-order traversal of {@code theNode} looking for {@link PlanNode} instances
     * meeting {@code thePred}. Optionally pass {@link Traverse} options.
     *
     * @return a node meeting {@code thePred} or {@link Optional#empty()} if no node meets the predicate.
     */
    public static Optional<PlanNode> find(PlanNode theNode, Predicate<PlanNode> thePred, Set<Traverse> theTraverse) {
        final MutableObject<PlanNode> result = new MutableObject<>();

        // Every match overwrites the held value, so with several matches the result is the last
        // one visited, not the first.
        final FindVisitor aVisitor = new FindVisitor(thePred, theTraverse, result::setValue);
        theNode.accept(aVisitor);

        return Optional.ofNullable(result.getValue());
    }

    public static Set<PlanNode> findAll(PlanNode theNode, Predicate<PlanNode> thePred, Set<Traverse> theTraverse) {
        final Set<PlanNode> found = new HashSet<>();

        // A HashSet collects the matches, so equal nodes are reported once and visit order is not
        // kept.
        final FindVisitor aVisitor = new FindVisitor(thePred, theTraverse, found::add);
        theNode.accept(aVisitor);

        return found;
    }

    /**
     * A node that matches is reported and its subtree is not searched further. A match does not
     * stop the walk of sibling subtrees.
     */
    private static class FindVisitor extends BasePlanNodeVisitor {

        private final Predicate<PlanNode> mPredicate;
        private final Consumer<? super PlanNode> mMatchCallback;
        private final boolean mTraverseIntoSubqueries;
        private final ExpressionVisitor mExprVisitor;
        private final boolean mTraverseIntoServiceNodes;

        private FindVisitor(Predicate<PlanNode> thePredicate, Set<Traverse> theTraverse, Consumer<? super PlanNode> matchCallback) {
            mPredicate = thePredicate;
            mTraverseIntoSubqueries = theTraverse.contains(Traverse.SUBQUERY);
            mExprVisitor = !theTraverse.contains(Traverse.FILTER)
                           ? null
                           : new BaseExpressionVisitor() {
                               @Override
                               public void visit(Exists theExpr) {
                                   theExpr.getNode().accept(FindVisitor.this);
                               }
                           };
            mTraverseIntoServiceNodes = theTraverse.contains(Traverse.SERVICE);
            mMatchCallback = matchCallback;
        }

        /**
         * Not calling super means a node routed here is tested but not descended into.
         */
        @Override
        protected void defaultVisit(PlanNode theNode) {
            if (mPredicate.test(theNode)) {
                mMatchCallback.accept(theNode);
            }
        }

        @Override
        public void visit(ModifyPlanNode theNode) {
            if (mPredicate.test(theNode)) {
                mMatchCallback.accept(theNode);
            }
            else {
                // The WHERE part is searched first, then the DELETE and INSERT templates, either
                // of which may be null.
                theNode.getWhere().accept(this);

                final ProjectionPlanNode aDelete = theNode.getDelete();
                final ProjectionPlanNode aInsert = theNode.getInsert();

                if (aDelete != null) {
                    aDelete.accept(this);
                }

                if (aInsert != null) {
                    aInsert.accept(this);
                }
            }
        }

        @Override
        public void visit(ProjectionPlanNode theNode) {
            if (mPredicate.test(theNode)) {
                mMatchCallback.accept(theNode);
            }
            else if (mTraverseIntoSubqueries) {
                super.unaryVisit(theNode);
            }
        }

        @Override
        public void visit(FilterPlanNode theNode) {
            if (mPredicate.test(theNode)) {
                mMatchCallback.accept(theNode);
            }
            else {
                // With FILTER, the subplans of EXISTS expressions are searched by this same
                // visitor before the filter's argument, and their matches go to the same callback.
                if (mExprVisitor != null) {
                    theNode.getConstraint().accept(mExprVisitor);
                }
                    super.unaryVisit(theNode);
            }
        }


        @Override
        public void visit(ScopeNode theNode) {
            if (mPredicate.test(theNode)) {
                mMatchCallback.accept(theNode);
            }
            else {
                super.visit(theNode);
            }
        }

        @Override
        public void visit(ServicePlanNode theNode) {
            if (mPredicate.test(theNode)) {
                mMatchCallback.accept(theNode);
            } else if (mTraverseIntoServiceNodes) {
                ServiceQuery serviceQuery = theNode.getQuery();
                // Only PlanNodeBodyServiceQuery instances carry a plan body to search; other
                // service queries are skipped even when SERVICE is set.
                if (serviceQuery instanceof PlanNodeBodyServiceQuery) {
                    ((PlanNodeBodyServiceQuery) serviceQuery).body().accept(this);
                }

            }
        }
    }

    /**
     * Returns a {@link Predicate} which tests if a {@link PlanNode} is of the given type
     */
    public static Predicate<PlanNode> is(Class<? extends PlanNode> theClass) {
        return new Is(theClass);
    }

    private static final class Is implements Predicate<PlanNode> {

        private final Class<? extends PlanNode> mType;

        public Is(Class<? extends PlanNode> theType) {
            mType = theType;
        }

        @Override
        public boolean test(PlanNode theNode) {
            // isInstance also matches subclasses and implementations, and is false for null.
            return mType.isInstance(theNode);
        }
    }

    public static Predicate<PlanNode> isJoin(JoinType theJoinType) {
        return input -> input instanceof JoinPlanNode
            && ((JoinPlanNode) input).getJoinType() == theJoinType;
    }

    /**
     * Simple predicate to determine if {@code theNode} is a zero length path
     */
    public static boolean isZLP(PlanNode theNode) {
        // A zero-length path is one with minimum length 0 and an Empty path.
        return theNode instanceof PropertyPathPlanNode
               && ((PropertyPathPlanNode) theNode).getMinLength() == 0
               && ((PropertyPathPlanNode) theNode).getPath() instanceof EmptyNode;
    }

    public static boolean isKnownCost(double theCost) {
        // Only finite, non-NaN costs count as known; both infinities are unknown.
        return !Double.isNaN(theCost) && Double.compare(theCost, Double.POSITIVE_INFINITY) != 0 && !Double.isInfinite(theCost);
    }

    public static boolean isJoin(JoinPlanNode theJoin, JoinType theType) {
        return theJoin.getJoinType() == theType;
    }

    /**
     * A null sort type counts as not sorted.
     */
    private static final Predicate<PlanNode> IsSorted = theNode -> theNode.getSortType() != null && theNode.getSortType().isSorted();
    public static Predicate<PlanNode> isSorted() {
        return IsSorted;
    }

    /**
     * Starts a new {@link BindingsBuilder}
     * @return a bindings builder
     */
    public static BindingsBuilder bindingsBuilder() {
        return new BindingsBuilder();
    }

    public static BindingsBuilder checkedBindingsBuilder() {
        return new CheckedBindingsBuilder();
    }

    public static class BindingsBuilder {
        final IntObjectMap<Value> mBindings = CarrotUtil.newIntObjectMap();

        public BindingsBuilder add(int theVar, Value theValue) {
           // The new value is stored before the clash check, so when ValueClash is thrown the map
           // already holds the new value. Binding the same variable twice to an equal value is
           // allowed.
           final Value aPrev = mBindings.put(theVar, theValue);

            if (aPrev != null && !aPrev.equals(theValue)) {
                throw new ValueClash(theVar, aPrev, theValue);
            }
            return this;
        }

        public BindingsBuilder add(ValuesPlanNode.Binding theBinding) {
            return add(theBinding.getVariable(), theBinding.getValue());
        }

        public ValuesPlanNode.Bindings build() {
            return new BindingsImpl(mBindings);
        }
    }

    public static class CheckedBindingsBuilder extends BindingsBuilder {
        @Override
        public BindingsBuilder add(int theVar, Value theValue) {
            final Value aPrev = mBindings.put(theVar, theValue);

            if (aPrev != null && !aPrev.equals(theValue)) {
                throw new ValueClash(theVar, aPrev, theValue);
            }
            return this;
        }
    }

    public static ValuesPlanNode.Bindings bindings(ValuesPlanNode.Binding theBinding) {
        return bindingsBuilder().add(theBinding).build();
    }

    public static ValuesPlanNode.Binding binding(int theVar, Value theValue) {
        return new BindingImpl(theVar, theValue);
    }
    public static ScanNode asScan(final PlanNode theChild) {

        // Returns null rather than throwing for any non-scan node; the test is by node type, not
        // by instanceof.
        return theChild.getType() == PlanNodeType.Scan ? (ScanNode) theChild : null;
    }

    public static PlanNode nodeOrScopeUnwrapped(PlanNode theNode) {
        // Unwraps nested single-member scopes. A scope with a context, or with more than one
        // member, is kept, since unwrapping it would lose the context or the other members.
        while (theNode instanceof ScopeNode) {
            final ScopeNode theScope = (ScopeNode) theNode;
            if (theScope.getSize() == 1 && theScope.getContext() == null) {
                theNode = theScope.getAllNodes().iterator().next();
            }
            else {
                break;
            }
        }
        return theNode;
    }

    public static ScopeNode scopeOrNodeWrapped(PlanNode theNode) {
        // An existing scope is returned as is, not re-wrapped. Any other node becomes a one-member
        // scope through join.
        if (theNode instanceof ScopeNode) {
            return (ScopeNode) theNode;
        }
        return PlanNodes.scopeOf(theNode);
    }

    public static List<PlanNode> flattenUnions(Iterable<PlanNode> nodes) {
        List<PlanNode> flattened = Lists.newArrayList();
        for (final PlanNode node : nodes) {
            flattenUnion(node, flattened);
        }
        return flattened;
    }

    /**
     * If {@code theNode} or one of its descendents in the sense of {@link PlanNodes#getSingleScopeNode(PlanNode)} is a
     * {@link UnionPlanNode}, add all child nodes thereof to {@code theFlattened}, recursively.
     *
     * @param theNode   root node (pay attention to this when debugging)
     * @param theFlattened output
     */
    public static void flattenUnion(PlanNode theNode, Collection<PlanNode> theFlattened) {
        PlanNode aScopeNode = getSingleScopeNode(theNode);
        // Only a union that is the sole member of a scope is expanded. A bare UnionPlanNode, or a
        // scope of any other size, is added to the output as is.
        if (aScopeNode instanceof UnionPlanNode) {
            ((UnionPlanNode) aScopeNode).getChildNodes().forEach(n -> flattenUnion(n, theFlattened));
        }
        else {
            // The original node, scope wrapper included, is what gets added, not the unwrapped
            // member.
            theFlattened.add(theNode);
        }
    }

    private static PlanNode getSingleScopeNode(PlanNode theNode) {
        // Returns null for anything but a one-member scope; the caller's instanceof test is simply
        // false for null.
        if (theNode instanceof ScopeNode && ((ScopeNode) theNode).getSize() == 1) {
            return ((ScopeNode) theNode).getAllNodes().iterator().next();
        }
        return null;
    }

    /**
     * Flattens {@code theNodes} into a list of union operands and removes from each operand any scope that contains
     * all the nodes of another operand's scope. Operands that become empty are dropped.
     */
    public static PlanNode createNonRedundantUnion(Iterable<PlanNode> theNodes) {
        List<PlanNode> aResultNodes = Lists.newArrayList();

        // flattenUnions returns a list, so it can be walked again by the inner loop.
        final Iterable<PlanNode> aInputNodes = flattenUnions(theNodes);

        for (PlanNode aNode : aInputNodes) {
            PlanNode aResultNode = aNode;
            for (PlanNode aOtherNode : aInputNodes) {
                // Operands are matched by equality, so an operand is never pruned by itself or by an
                // equal copy. Every other scope operand is tried in turn, and the removals
                // accumulate in aResultNode.
                if (!aNode.equals(aOtherNode) && aOtherNode instanceof ScopeNode) {
                    final Collection<PlanNode> aScopeNodes = ((ScopeNode) aOtherNode).getAllNodes();
                    // A scope inside the current operand is redundant when it holds every node of
                    // the other operand's scope. For example, with operands scope{A} and
                    // scope{A,B}, the second is reduced to Empty because it contains all of {A}.
                    Predicate<ScopeNode> aRedundancyChecker = theNode -> theNode.getAllNodes().containsAll(aScopeNodes);
                    final PlanNode aNewResult = removeRedundantScope(aResultNode, aRedundancyChecker);
                    // Plans are rendered only when debug logging is on and the operand actually
                    // changed.
                    if (aNewResult != aResultNode && LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Root node:\n {}", PlanUtil.toString(aResultNode));
                        LOGGER.debug("Other node:\n {}", PlanUtil.toString(aOtherNode));
                        LOGGER.debug("Simplified:\n {}", PlanUtil.toString(aNewResult));
                    }
                    aResultNode = aNewResult;
                }
            }
            // Operands that became Empty are dropped. If all are dropped, unionReduced yields an
            // Empty node, and a single survivor is returned without a union around it.
            if (aResultNode.getType() != PlanNodeType.Empty) {
                aResultNodes.add(aResultNode);
            }
        }

        return PlanNodes.unionReduced(aResultNodes);
    }

    private static PlanNode removeRedundantScope(PlanNode theRootNode, Predicate<ScopeNode> theRedundancyChecker) {
        MutableBoolean hasRedundancy = new MutableBoolean(false);
        // Only scans, scopes and unions are rewritten. Unary, binary, other n-ary, property path
        // and all remaining nodes are returned as they are, so a redundant scope below a join,
        // filter or optional is never looked at.
        TransformingPlanNodeVisitor aVisitor = new TransformingPlanNodeVisitor() {
            @Override
            protected PlanNode transform(ScanNode theNode) {
                    // A bare scan is tested as if it were a one-scan scope, so the same
                    // containment rule applies to scans and scopes alike.
                    if (theRedundancyChecker.test(PlanNodes.scopeOf(theNode))) {
                        hasRedundancy.setTrue();
                        return PlanNodes.empty();
                    }
                return theNode;
            }

            @Override
            protected PlanNode transform(ScopeNode theNode) {
                if (theRedundancyChecker.test(theNode)) {
                    hasRedundancy.setTrue();
                    return PlanNodes.empty();
                }
                // A scope that is not redundant itself is still descended into, so redundant
                // scopes nested inside it can be replaced.
                return super.transform(theNode);
            }

            @Override
            protected PlanNode transform(UnionPlanNode theNode) {
                // The union is rebuilt from its own builder, so its settings are kept while each
                // child goes through this visitor.
                final NaryPlanNode.NaryPlanNodeBuilder<?> aBuilder = theNode.toBuilder();

                naryVisit(theNode, aBuilder);

                return aBuilder.build();
            }

            @Override
            protected PlanNode unaryTransform(UnaryPlanNode theNode) {
                return theNode;
            }
                @Override
            protected PlanNode binaryTransform(BinaryPlanNode theNode) {
                return theNode;
            }
            @Override
            protected PlanNode naryTransform(NaryPlanNode theNode) {
                return theNode;
            }
            @Override
            protected PlanNode defaultTransform(PlanNode theNode) {
                return theNode;
            }
            @Override
            protected PlanNode transform(PropertyPathPlanNode theNode) {
                return theNode;
            }
        };

        PlanNode aResult = TransformingPlanNodeVisitor.transform(theRootNode, aVisitor);

        // Only when some scan or scope was replaced is the empty-node optimizer run, to fold the
        // new Empty nodes into their parents. Otherwise the original root instance is returned, so
        // the caller can detect a change with a plain identity check.
        return hasRedundancy.isTrue()
               ? TransformingPlanNodeVisitor.transform(aResult, EMPTY_NODE_OPTIMIZER)
               : theRootNode;
    }

    public static ScanNode mapOverScanTerms(ScanNode node, UnaryOperator<QueryTerm> f) {
        // The context term is passed through the function too, and it is null for scans built
        // without a context.
        UnaryOperator<QueryTerm> wrappedF = Functional.wrapPartialWithIdentity(f);
        return node.toBuilder()
            .subject(wrappedF.apply(node.getSubject()))
            .predicate(wrappedF.apply(node.getPredicate()))
            .object(wrappedF.apply(node.getObject()))
            .context(wrappedF.apply(node.getContext()))
            .build();
    }

    /**
     * The context term is left out; only subject, predicate and object are passed.
     */
    public static void forEachTermNoContext(ScanNode node, Consumer<QueryTerm> f) {
        f.accept(node.getSubject());
        f.accept(node.getPredicate());
        f.accept(node.getObject());
    }

    public static QueryTerm getPathStart(PropertyPathPlanNode node) {
        // When the evaluation info is reversed, the stored start and end are swapped; getPathEnd
        // below mirrors this.
        return node.getEvaluationInfo().isReversed() ? node.getPathEnd() : node.getPathStart();
    }

    public static QueryTerm getPathEnd(PropertyPathPlanNode node) {
        return node.getEvaluationInfo().isReversed() ? node.getPathStart() : node.getPathEnd();
    }

    public static boolean isEmpty(PlanNode node) {
        // A scope counts as empty only when it has no members; a scope holding only Empty nodes is
        // not detected here.
        return node.getType() == PlanNodeType.Empty || (node instanceof ScopeNode && ((ScopeNode) node).getAllNodes().isEmpty());
    }

    public static boolean isSingleton(PlanNode node) {
        switch (node.getType()) {
            case Singleton:
                return true;
            case Scope:
                // A scope counts as a singleton when ScopeExpand reduces it to a SingletonNode.
                return ScopeExpand.expand(node) instanceof SingletonNode;
            default:
                return false;
        }
    }
}
