/*
 * Rewrites a query plan so that variables fixed to one constant are substituted into the other
 * nodes of the same scope. A variable is fixed either by a BIND of constants over a singleton or
 * by a one-row VALUES. Each scope first collects variable-to-constant mappings from its joined
 * nodes through computeInlineMappings and combine. It then drops the nodes that were fully
 * absorbed, rewrites the rest with PlanNodeVarReplacer, and rebinds through a BIND over a
 * singleton any mapped variable the rewritten scope no longer assures. For outer joins, the left
 * side's nodes also feed mappings into the right side. Two different constants for one variable,
 * or a SERVICE whose constant IRI cannot be resolved, turn the affected part into an empty node
 * and make the reuse decision NEVER_REUSE.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.CancellablePlanNodeVisitor;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.ValueClash;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.drasator.stark.IRI;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Inline singleton values into the main query and linearize any BIND
 */
@OptionalOptimizer
public final class InlineBindAndSingletonValues extends VisitingPlanNodeOptimizer {

    @Override
    public String name() {
        return "inline.bind.values";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        // The supplier yields a single ConstantOptimize step as downstream work, built over a
        // fresh instance of this optimizer and an EqVarsInFilterOptimizer, and creates new
        // instances on each call.
        return new Visitor(theContext, () -> Collections.singletonList(new ConstantOptimize(() -> ImmutableList.of(new InlineBindAndSingletonValues(), new EqVarsInFilterOptimizer()))));
    }

    @Override
    public String toString() {
        return InlineBindAndSingletonValues.class.toString();
    }

    /**
     * Holds per-traversal state in mConstantClash and in the inherited mEmpty, mTransformed and
     * mReuseFunction fields; a fresh instance is created on each call to createOptimizingVisitor.
     */
    private static final class Visitor extends OptimizingVisitor {

        private static final Logger LOGGER = LoggerFactory.getLogger(InlineBindAndSingletonValues.class);

        /**
         * Run over a scope once the transformation of its children has set mEmpty.
         */
        private static final PlanNodeOptimizer EMPTY_OPTIMIZER = new EmptyNodeOptimize();

        private final OptimizationContext mContext;

        /**
         * Maps a service IRI to a service from the execution context's registry, with a graph
         * predicate that accepts every graph; it is handed to PlanNodeVarReplacer when a SERVICE
         * term is replaced by a constant.
         */
        private final Function<IRI, Optional<Service>> mServiceResolver;

        /**
         * Set when any scope hits a ValueClash and never reset, so getReuseDecisionFunction
         * returns NEVER_REUSE for the rest of this visitor's life.
         */
        private boolean mConstantClash = false;

        private Visitor(final OptimizationContext theContext, final Supplier<List<PlanNodeOptimizer>> theDownstream) {
            super(EnumSet.of(OptimizingVisitor.Flag.OPTIMIZE_SERVICE_BODY), theDownstream);

            mContext = theContext;
            mServiceResolver = iri -> theContext.getExecutionContext().getServiceRegistry().canEvaluate(iri, g -> true);
        }

        @Override
        protected PlanNode transform(final ServicePlanNode theNode) {
            // Only a logical service query that leaves term replacement to this code has its body
            // transformed; any other query type takes the default path.
            if (!(theNode.getQuery() instanceof LogicalServiceQuery)) {
                return defaultTransform(theNode);
            }

            final LogicalServiceQuery logicalQuery = (LogicalServiceQuery) theNode.getQuery();
            if (logicalQuery.customTermReplacement()) {
                return defaultTransform(theNode);
            }

            return transformServiceBody(theNode.toBuilder(), (LogicalServiceQuery) theNode.getQuery());
        }

        @Override
        public PlanNode transform(final BindPlanNode theNode) {
            // Only the argument is transformed and the bindings are kept as they are; the node's
            // own constants are inlined only when an enclosing scope treats it as a source.
            final BindPlanNode.BindPlanNodeBuilder aBuilder = theNode.toBuilder();

            currentParent(theNode);
            final PlanNode aArg = aBuilder.getArg();
            aArg.accept(this);

            aBuilder.arg(getNode());
            resetParent();
            return aBuilder.build();
        }

        @Override
        protected PlanNode transform(final JoinPlanNode theNode) {
            // Inner joins use the superclass handling; only outer joins need the left side to feed
            // values into the right.
            if (!theNode.isOuter()) {
                return super.transform(theNode);
            }

            final PlanNode aLeft = transformScope(PlanNodes.scopeOrNodeWrapped(theNode.getLeft()));
            // The right side is transformed as a whole before being wrapped, so its inner scopes
            // are optimized before constants from the left are applied to it.
            final ScopeNode aOldRight = PlanNodes.scopeOrNodeWrapped(TransformingPlanNodeVisitor.transform(theNode.getRight(), this));

            // we need to consider values from the left in transformation of the right
            final Iterator<PlanNode> aInliningSources = Iterators.concat(PlanNodes.scopeOrNodeWrapped(aLeft).getJoined().iterator(),
                                                                         aOldRight.getJoined().iterator());
            // Left nodes are not contained in the right scope, so they add mappings without being
            // dropped; only fully constant nodes of the right itself are removed. E.g. a left
            // BIND(5 AS ?x) over a singleton lets 5 replace ?x in the right's nodes that assure
            // ?x.
            final PlanNode aRight = transformScope(aOldRight, Iterators.transform(JoinedOperators.of(aInliningSources, n -> true), Pair::first));

            return theNode.toBuilder()
                          .left(aLeft)
                          .right(aRight)
                          .build();
        }

        private PlanNode transformScope(final ScopeNode theScope) {
            // mEmpty is saved and cleared so that only emptiness found inside this scope triggers
            // EMPTY_OPTIMIZER, and it is restored afterwards so the enclosing scope's state
            // survives.
            final boolean empty = mEmpty;
            mEmpty = false;

            ScopeNode scope = (ScopeNode) super.transform(theScope);

            if (mEmpty) {
                scope = PlanNodes.scopeOrNodeWrapped(EMPTY_OPTIMIZER.optimize(scope, mContext).getPlanNode());
            }

            mEmpty = empty;
            // Once its children are transformed, the scope inlines using its own joined nodes as
            // sources.
            return transformScope(scope, Iterators.transform(JoinedOperators.of(scope.getJoined().iterator(), n -> true), Pair::first));
        }

        private PlanNode transformScope(final ScopeNode theScope, final Iterator<PlanNode> theSources) {
            final PlanVarInfo varInfo = mContext.getPlanVarInfo();

            // Stays null until a source proves fully constant and belongs to this scope; such
            // sources are left out of the rebuilt scope because the mappings carry their values.
            Set<PlanNode> inlined = null;

            final Map<Integer, Constant> mappings = Maps.newHashMap();

            // build bindings
            while (theSources.hasNext()) {
                final PlanNode source = theSources.next();

                try {
                    // Sources from outside this scope, such as the left of an outer join, still
                    // add mappings but are never dropped.
                    if ((computeInlineMappings(source, mappings) == null) && theScope.contains(source)) {
                        inlined = inlined == null ? Sets.newHashSet() : inlined;
                        inlined.add(source);
                    }
                }
                catch (ValueClash theValueClash) {
                    // A clash means the scope cannot produce solutions, so the whole scope is
                    // replaced by an empty node and reuse is disabled.
                    mConstantClash = true;
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Constant values clash {} != {} for variable {}, query scope \n{}\nwill not produce any solutions",
                                     theValueClash.getFirst(),
                                     theValueClash.getSecond(),
                                     varInfo.getName(theValueClash.getVariable()),
                                     new ExplainRenderer().render(theScope, varInfo));
                    }
                    return createEmpty();
                }
            }

            // If the scope assures none of the mapped variables there is nothing to substitute, so
            // the scope comes back unwrapped and even fully constant sources are kept.
            if (Sets.intersection(mappings.keySet(), theScope.getAssuredVars()).isEmpty()) {
                return PlanNodes.nodeOrScopeUnwrapped(theScope);
            }

            final Set<PlanNode> ignored = MoreObjects.firstNonNull(inlined, Collections.emptySet());

            // Every node except the dropped sources is rewritten with the collected mappings.
            PlanNode scope = inline(theScope.getAllNodes()
                                            .stream()
                                            .filter(n -> !ignored.contains(n)),
                                    mappings);

            // Variables the rewritten scope no longer assures are bound back so they stay in the
            // solutions. E.g. with ?x mapped to 1 and no rewritten node still assuring ?x, BIND(1
            // AS ?x) over a singleton is joined next to the scope.
            final PlanNode bind = serializeBindings(Maps.filterKeys(mappings, var -> !scope.getAssuredVars().contains(var)));

            if (bind != null) {
                return PlanNodes.scopeOf(scope, bind);
            }

            return scope;
        }

        private PlanNode inline(final Stream<PlanNode> nodes, final Map<Integer, Constant> mappings) {
            final ScopeNode.ScopeNodeBuilder builder = PlanNodes.scope();

            // Records each variable service term that was replaced by its constant, so the
            // variable can be rebound above the scope once all nodes are rewritten.
            final Map<Integer, Expression> serviceVars = Maps.newHashMapWithExpectedSize(1);

            nodes.forEach(node -> {
                if (node instanceof ServicePlanNode) {
                    final ServicePlanNode serviceNode = (ServicePlanNode) node;
                    final ServiceQuery query = serviceNode.getQuery();
                    // Only a variable service term with a constant mapping is replaced; a constant
                    // term or an unmapped variable leaves the SERVICE untouched here.
                    final QueryTerm serviceTerm = query.serviceTerm().isVariable() ? mappings.get(query.serviceTerm().getName()) : null;
                    if (serviceTerm != null) {
                        serviceVars.put(query.serviceTerm().getName(), serviceTerm);
                        node = PlanNodeVarReplacer.replaceServiceTerm(serviceNode, serviceTerm, mServiceResolver, mContext.getExecutionContext().get(Plans.GRAPH_FILTER));
                        // A null result means the constant IRI gave no usable service or graph, so
                        // the node becomes empty and the plan is marked never to be reused.
                        if (node == null) {
                            LOGGER.debug("SERVICE " + serviceTerm + " is either unrecognized or the graph is not readable");
                            mReuseFunction = ReuseDecisionFunctions.NEVER_REUSE;
                            node = createEmpty();
                        }
                    }
                }

                final Set<Integer> assured = node.getAssuredVars();
                // Nodes that assure none of the mapped variables are joined unchanged.
                if (Sets.intersection(assured, mappings.keySet()).isEmpty()) {
                    builder.join(node);
                    return;
                }

                // Reaching here means at least one node is rewritten, which is reported through
                // the inherited mTransformed flag.
                mTransformed = true;

                // Service nodes get no inserted BIND, because their replaced service variable is
                // rebound on the BIND built at the end of this method; replacing a non-reusable
                // service forces NEVER_REUSE.
                final PlanNodeVarReplacer replacer = PlanNodeVarReplacer.create()
                                                                        .join()
                                                                        .insertBind(!(node instanceof ServicePlanNode))
                                                                        .nonReusableServiceReplacedHandler(() -> mReuseFunction = ReuseDecisionFunctions.NEVER_REUSE);

                // The replacer receives only the mappings for variables this node assures, and the
                // whole map when the node assures them all.
                if (assured.containsAll(mappings.keySet())) {
                    replacer.vars(mappings);
                }
                else {
                    replacer.vars(Maps.filterKeys(mappings, assured::contains));
                }

                builder.join(replacer.replace(node));
            });

            final ScopeNode scope = builder.build();
            if (serviceVars.isEmpty()) {
                return scope;
            }
            else {
                // The scope is wrapped in a BIND of the replaced service variables so they remain
                // visible above it.
                return PlanNodes.bind().arg(scope)
                                       .bindAll(serviceVars)
                                       .build();
            }
        }
        @Override
        protected PlanNode transform(final ScopeNode theNode) {
            return transformScope(theNode);
        }

        private PlanNode serializeBindings(final Map<Integer, Constant> theBindings) {
            // Returns null rather than an empty BIND when no variable needs rebinding.
            return theBindings.isEmpty() ? null : PlanNodes.bind().arg(PlanNodes.singleton()).bindAll(theBindings).build();
        }

        /**
         * If the node cannot be assured to be constant, return that node, else establish mappings and return null
         */
        PlanNode computeInlineMappings(final PlanNode theNode, final Map<Integer, Constant> theMappings) throws ValueClash {
            // Starts as the node itself, meaning not constant, and becomes null only when the node
            // proves fully constant.
            final MutableObject<PlanNode> aResult = new MutableObject<>(theNode);

            theNode.accept(new CancellablePlanNodeVisitor() {

                @Override
                protected void defaultVisit(final PlanNode theNode) {
                    // Any node kind other than BIND or VALUES counts as non-constant, and the
                    // visit is cancelled at once.
                    aResult.setValue(theNode);
                    cancel();
                }

                @Override
                public void visit(final BindPlanNode theNode) {
                    // try to inline assigned variable
                    boolean aAllInlinable = true;

                    // Each constant binding is added to the mappings even when other bindings of
                    // the same node are not constant, so a partly constant BIND contributes values
                    // while staying in the plan.
                    for (Map.Entry<Integer, Expression> aEntry : theNode.getBindings().entrySet()) {
                        if (Expressions.isConstant(aEntry.getValue())) {
                            InlineBindAndSingletonValues.combine(theMappings, aEntry.getKey(), (Constant) aEntry.getValue());
                        }
                        else {
                            aAllInlinable = false;
                        }
                    }

                    if (aAllInlinable) {
                        // Only a BIND of constants over a singleton, possibly wrapped in a scope,
                        // holds nothing else and can be dropped; over any other argument it is
                        // kept.
                        boolean aSingletonArg = PlanNodes.nodeOrScopeUnwrapped(theNode.getArg()) instanceof SingletonNode;
                        aResult.setValue(aSingletonArg ? null : theNode);
                    }
                }

                @Override
                public void visit(final ValuesPlanNode theNode) {
                    // Only a VALUES with exactly one row fixes each variable to one value; with
                    // more rows the result stays the node itself.
                    if (theNode.getBindings().size() == 1) {
                        aResult.setValue(null);
                        ValuesPlanNode.Bindings aBindings = Iterables.getOnlyElement(theNode.getBindings());
                        for (ValuesPlanNode.Binding aBinding : aBindings) {
                            // Each value is added to the reader's mappings, and the result of that
                            // call is passed with the value to build the constant.
                            InlineBindAndSingletonValues.combine(theMappings, aBinding.getVariable(),
                              Expressions.constant(aBinding.getValue(), mContext.getReader().getMappings().add(aBinding.getValue())));
                        }
                    }
                }
            });

            return aResult.getValue();
        }

        @Override
        protected boolean updatedVars() {
            return false;
        }

        @Override
        protected ReuseDecisionFunction getReuseDecisionFunction() {
            // A clash anywhere in this run overrides whatever reuse function the inherited state
            // holds.
            if (mConstantClash) {
                return ReuseDecisionFunctions.NEVER_REUSE;
            }

            return mReuseFunction;
        }
    }

    /**
     * The first constant for a variable is kept, a later one with an equal value is ignored, and a
     * different value throws ValueClash. E.g. ?x bound to "a" and then "a" again is accepted,
     * while "a" followed by "b" throws with ?x, "a" and "b".
     */
    static void combine(final Map<Integer, Constant> theBindings, final int theVar, final Constant theConstant) throws ValueClash {
        final Constant aPrev = theBindings.get(theVar);
        if (aPrev == null) {
            theBindings.put(theVar, theConstant);
        }
        else if (!aPrev.getValue().value().equals(theConstant.getValue().value())) {
            throw new ValueClash(theVar, aPrev.getValue().value(), theConstant.getValue().value());
        }
    }
}
