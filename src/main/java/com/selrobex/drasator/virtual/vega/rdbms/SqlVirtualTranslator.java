/*
 * Translates query plan nodes into relational queries for a SQL-backed virtual graph, and falls
 * back to local evaluation where the node or the SQL dialect cannot express an operator. Each
 * translate override receives children already translated into RelQuery objects and returns a
 * TranslationResult. All of them build through the shared RelBuilderContext and its RelBuilder.
 * toPlanNode turns a finished RelQuery into a service plan node that runs the optimized query. Two
 * pieces of state span calls: the table expression recorded by a property path translation, which
 * toPlanNode consumes and clears, and a stack of hint restore actions that beginHint and endHint
 * must push and pop in nested pairs.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.VirtualHints;
import com.selrobex.drasator.virtual.vega.AggregateTranslator;
import com.selrobex.drasator.virtual.vega.BindTranslator;
import com.selrobex.drasator.virtual.vega.ConjunctiveQuery;
import com.selrobex.drasator.virtual.vega.ExprToRexNode;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelExecutor;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.RelQueryVarInfo;
import com.selrobex.drasator.virtual.vega.RelUnions;
import com.selrobex.drasator.virtual.vega.RelUtil;
import com.selrobex.drasator.virtual.vega.ScanMapper;
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.ToPlanNode;
import com.selrobex.drasator.virtual.vega.TranslationResult;
import com.selrobex.drasator.virtual.vega.UnionRelQuery;
import com.selrobex.drasator.virtual.vega.UnsupportedTranslation;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;
import com.selrobex.drasator.virtual.vega.VirtualServiceQuery;
import com.selrobex.drasator.virtual.vega.VirtualTranslator;
import com.selrobex.drasator.virtual.vega.calcite.TableExpressionQuery;
import com.selrobex.drasator.virtual.vega.mapping.ConstantTermMap;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.drasator.stark.Value;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;

public class SqlVirtualTranslator extends VirtualTranslator {
    protected final VirtualGraphMetadata mMetadata;

    protected final RelExecutor mRelExecutor;

    protected final RelBuilderContext mRelBldCtx;

    protected final MappedPredicateIndex mMappedPredicateIndex;

    /**
     * Passed to every service node built in toPlanNode as its silent flag.
     */
    protected final boolean mSilent;

    /**
     * Set only after a successful property path translation and reset to null in toPlanNode, so at
     * most one property path can be pending between two toPlanNode calls.
     */
    private TableExpressionQuery mTableExpr;

    /**
     * Each beginHint pushes the action that restores the previous union strategy, and endHint pops
     * and runs the newest one, so calls must nest; an endHint with no matching beginHint pops an
     * empty deque and throws.
     */
    private final Deque<Runnable> hintExits = new ArrayDeque<>();

    public SqlVirtualTranslator(VirtualGraphMetadata metadata,
                                RelExecutor relExecutor,
                                RelBuilderContext relBldCtx,
                                MappedPredicateIndex mappedPredicateIndex,
                                boolean silent) {
        mMetadata = metadata;
        mRelExecutor = relExecutor;
        mRelBldCtx = relBldCtx;
        mMappedPredicateIndex = mappedPredicateIndex;
        mSilent = silent;
    }

    @Override
    public TranslationResult translate(ProjectionPlanNode theNode, RelQuery theArg) {
        // A multiplexed projection falls back because getProjectedVarInfo reads only the first
        // projection expression.
        if (theNode.getProjection().isMultiplexed()) {
            return unaryFallback(theNode, theArg);
        }

        if (!(theArg instanceof ConjunctiveQuery)) {
            // For a non-conjunctive query the new bindings are looked up in its var bindings, and
            // the relational node is kept while only its variable info changes.
            final RelQueryVarInfo updatedVarInfo = getProjectedVarInfo(theNode, theArg, theArg.getVarBindings()::get);
            // Avoid wrapping the subquery in a new select when the projection is a no-op 
            if (updatedVarInfo.getVarBindings().equals(theArg.getVarBindings())) {
                return asTranslationResult(theArg);
            }
            // No new SQL select is built here; the projection is expressed by narrowing the
            // query's variable info over the same relational node.
            return asTranslationResult(new SimpleRelQuery(mRelBldCtx, theArg.getRelNode(), updatedVarInfo));
        }

        final ConjunctiveQuery cq = (ConjunctiveQuery) theArg;
        // A conjunctive query is looked up through its raw var bindings, while the no-op check
        // below still compares against getVarBindings.
        final RelQueryVarInfo updatedVarInfo = getProjectedVarInfo(theNode, cq, cq.getRawVarBindings()::get);
        if (updatedVarInfo.getVarBindings().equals(cq.getVarBindings())) {
            return asTranslationResult(cq);
        }
        return asTranslationResult(cq.updateVarInfo(updatedVarInfo));
    }

    private RelQueryVarInfo getProjectedVarInfo(final ProjectionPlanNode theNode,
                                                final RelQuery theRelQuery,
                                                final Function<Integer, TermMap> getVarBinding) {
        // Keyed by target variable id and kept in id order.
        final Map<Integer, TermMap> aNewVarBindings = new TreeMap<>();
        // Only the first expression is read, which the multiplexed check in translate guarantees
        // is the whole projection.
        final ProjectionExpression aElements = theNode.getProjection().iterator().next();
        final Set<Integer> newOtherVars = new HashSet<>();
        for (final ProjectionElement aElement : aElements) {
            final Expression aProjectionSource = aElement.getProjectionSource();
            final int targetVar = aElement.getProjectionTarget();

            if (aProjectionSource instanceof Variable) {
                final TermMap source = getVarBinding.apply(((Variable) aProjectionSource).getName());
                // A source variable with no binding in the input is dropped from the result rather
                // than bound to null.
                if (source != null) {
                    aNewVarBindings.put(targetVar, Preconditions.checkNotNull(source));
                }
            } else if (aProjectionSource instanceof Constant) {
                final Value value = ((Constant) aProjectionSource).getValue().value();
                aNewVarBindings.put(targetVar, new ConstantTermMap(value));
                newOtherVars.add(targetVar);
            }
        }
        // Variable positions come from the input's var info, but only for variables this node
        // mentions.
        final RelQueryVarInfo aVarInfo = new RelQueryVarInfo(aNewVarBindings, theNode.getAssuredVars())
            .mergeVarPositions(theRelQuery.getVarInfo(), theNode.getAllVars()::contains);
        aVarInfo.addAllOtherVars(newOtherVars);
        return aVarInfo;
    }

    @Override
    public TranslationResult translate(FilterPlanNode theNode, RelQuery theArg) {
        // An empty Optional from constrain becomes TranslationResult.EMPTY instead of a query.
        return theArg
            .constrain(theNode.getConstraint())
            .map(this::asTranslationResult)
            .orElse(TranslationResult.EMPTY);
    }

    @Override
    public TranslationResult translate(GroupPlanNode theNode, RelQuery theArg) {
        return asTranslationResult(new AggregateTranslator(mRelBldCtx, theNode.getGroupVars(), theNode.getAggregates(), theArg).translate());
    }

    @Override
    public TranslationResult translate(OrderPlanNode theNode, RelQuery theArg) {
        // Dialects that need ORDER BY at the root sort the input as it is; the others first reduce
        // it to a minimal projection.
        final RelQuery q = mRelBldCtx.getDialect().requiresOrderByAtRoot() ? theArg : mRelBldCtx.addMinimalProjection(theArg);
        // The pushed node is the input that the sort and build calls below consume.
        mRelBldCtx.mRelBuilder.push(q.getRelNode());
        final List<RexNode> aOrderExprs =
            theNode.getOrder()
                .stream()
                .map(ob -> {
                    final RexNode r = ExprToRexNode.translate(mRelBldCtx, ob.getExpression(), q.getVarBindings()::get);
                    return ob.isAscending() ? r : mRelBldCtx.mRelBuilder.desc(r);
                })
                // a constant (such as a mapping's class) orders nothing, and a SQL server may refuse it as a sort key
                .filter(r -> !RexUtil.isConstant(r))
                .collect(Collectors.toList());
        mRelBldCtx.mRelBuilder.sort(aOrderExprs);
        RelNode relNode = mRelBldCtx.mRelBuilder.build();
        // unwrap the sort since it is now at the root.
        if (mRelBldCtx.getDialect().requiresOrderByAtRoot()
            && relNode instanceof LogicalProject
            && ((LogicalProject) relNode).getInput() instanceof LogicalSort) {
            relNode = ((LogicalProject) relNode).getInput();
        }
        return asTranslationResult(q.replaceRelNode(relNode));
    }

    @Override
    public TranslationResult translate(BindPlanNode theNode, RelQuery theArg) {
        // The callback passed to BindTranslator ignores its argument, so bindings are translated
        // without any extra validation step.
        return asTranslationResult(
            BindTranslator.create(mRelBldCtx, theArg, noValidation -> {
            })
                .translate(theNode.getBindings()));
    }

    @Override
    public TranslationResult translate(PropertyPathPlanNode theNode, Function<PlanNode, TranslationResult> localFbTranslator) {
        // The visitor walks the whole path and rejects it on the first FilterPlanNode it meets,
        // which is how negated paths appear here.
        theNode.getPath().accept(new BasePlanNodeVisitor() {
            @Override
            public void visit(FilterPlanNode theNode) {
                throw new IllegalArgumentException("Negated property paths not supported in virtual graph queries");
            }
        });

        Value startNode = null;
        Value endNode = null;

        int pathStart;
        int pathEnd;
        final PlanNodeVarReplacer constReplacer = PlanNodeVarReplacer.create();
        if (theNode.getPathStart().isConstant()) {
            startNode = theNode.getPathStart().getValue().value();
            // A constant endpoint is replaced in the path by a variable with the fixed id given
            // here, so the path can be translated as a pattern of variables only.
            pathStart = 1000;
            constReplacer.constant(startNode, Expressions.variable(pathStart));
        } else {
            pathStart = theNode.getPathStart().getName();
        }

        if (theNode.getPathEnd().isConstant()) {
            endNode = theNode.getPathEnd().getValue().value();
            pathEnd = 1001;
            constReplacer.constant(endNode, Expressions.variable(pathEnd));
        } else {
            pathEnd = theNode.getPathEnd().getName();
        }

        // ?s path* ?o and the path contains everything
        if (theNode.getMinLength() == 0 && startNode == null && endNode == null) {
            throw new UnsupportedTranslation("Cannot translate an unconstrained zero-or-more property path (eg: ?s :someProp* ?o) to SQL. Consider a one-or-more operator (+ rather than *) or replace the start or end node variable with a constant.");
        }

        // translate the path without the constant start/end.
        final PlanNode pathNoConstants = TransformingPlanNodeVisitor.transform(theNode.getPath(), constReplacer);
        TranslationResult translatedPath = localFbTranslator.apply(pathNoConstants);
        // An empty path translation still has a result when the minimum length is zero and exactly
        // one endpoint is constant; for example, `:a :p* ?o` with nothing mapped for :p yields the
        // single row ?o = :a.
        if (translatedPath.isEmpty()) {
            if (theNode.getMinLength() == 0 && (startNode != null || endNode != null) && !(startNode != null && endNode != null)) {
                // if exactly one node is constant and the path is empty, then the zero hop is the result
                if (startNode != null) {
                    translatedPath = getZeroHopResult(localFbTranslator, startNode, pathEnd);
                } else {
                    translatedPath = getZeroHopResult(localFbTranslator, endNode, pathStart);
                }
            }
            return translatedPath;
        } else if (translatedPath.getType() != TranslationResult.Type.RelQuery) {
            // Some form of fallback was used
            return super.translate(theNode, localFbTranslator);
        }
        // A second property path before toPlanNode has cleared the pending table expression fails
        // here.
        Preconditions.checkState(mTableExpr == null, "Multiple or nested property paths not allowed");
        final PropertyPathTranslator translator = new PropertyPathTranslator(mRelBldCtx, translatedPath.getRelQuery().get(), pathStart, pathEnd);

        final RelQuery translatedPp = translator.buildRelQuery(startNode, endNode, theNode.getMinLength());
        if (translatedPp.isEmptyGuaranteed()) {
            // if only the start node is constant, the path is empty and the min length is 0, then the start hops to itself
            if (theNode.getMinLength() == 0 && startNode != null && endNode == null) {
                return TranslationResult.of(
                        PlanNodes.bind().bindTo(pathEnd, Expressions.constant(startNode)).arg(PlanNodes.singleton()).build());
            } else {
                return asTranslationResult(mRelBldCtx.empty());
            }
        }
        // Kept so that toPlanNode can set the final query body into this table expression.
        mTableExpr = translator.getTableExpr();

        return asTranslationResult(translatedPp);
    }

    /**
     * Builds a one-row VALUES node binding var to the constant and translates it with the same
     * translator the caller used for the path.
     */
    private TranslationResult getZeroHopResult(Function<PlanNode, TranslationResult> localFbTranslator, Value constant, int var) {
        ValuesPlanNode valuesPlanNode = PlanNodes.values()
            .setBindings(
                ImmutableList.of(var),
                ImmutableList.of(
                    PlanNodes.bindings(
                        PlanNodes.binding(var, constant)
                    )
                )
            ).build();
        return localFbTranslator.apply(valuesPlanNode);
    }

    @Override
    public TranslationResult translate(SlicePlanNode theNode, RelQuery theArg) {
        // Without LIMIT support the whole slice falls back.
        if (!mRelBldCtx.getDialect().supportsLimit()) {
            return unaryFallback(theNode, theArg);
        } else if (!mRelBldCtx.getDialect().supportsOffset() && theNode.getOffset() > 0) {
            final long offset = theNode.getOffset();
            final long newLimit = theNode.hasLimit() ? theNode.getLimit() + offset : -1;
            final TranslationResult translatedLimit = translate(theNode.toBuilder().offset(0).limit(newLimit).build(), theArg);
            // replace the limit parent
            return TranslationResult.of(PlanNodes.slice().offset(offset).arg(translatedLimit.toPlanNode()).build());
        }
        // Dialects needing manual limit or offset get them from ManualLimitTranslator instead of
        // the builder's limit.
        if ((mRelBldCtx.getDialect().requiresManualLimit() && theNode.hasLimit()) || (mRelBldCtx.getDialect().requiresManualOffset() && theNode.getOffset() > 0)) {
            return asTranslationResult(ManualLimitTranslator.translate(mRelBldCtx, theArg, theNode.getLimit(), theNode.getOffset()));
        } else {
            final int limit;
            // A limit of -1 means no limit, so the dialect's default is used to let an offset
            // still be emitted.
            if (theNode.getLimit() == -1) {
                limit = mRelBldCtx.getDialect().defaultLimitToUseWithOffset();
            } else if (theNode.getLimit() > Integer.MAX_VALUE) {
                // clamp limits that do not fit in an int
                limit = Integer.MAX_VALUE;
            } else {
                // At this point the limit fits in an int.
                limit = (int) theNode.getLimit();
            }

            return asTranslationResult(
                mRelBldCtx.transformRelNode(theArg, rb -> rb.limit((int) theNode.getOffset(), limit)));
        }
    }

    @Override
    public TranslationResult union(final RelQuery left, final RelQuery right) {
        // Wraps exactly the two branches in one union query.
        return asTranslationResult(new UnionRelQuery(mRelBldCtx, List.of(left, right), false));
    }

    @Override
    public TranslationResult translate(ReducedPlanNode theNode, RelQuery theArg) {
        // REDUCED allows but does not require dropping duplicates, so the input query is returned
        // unchanged.
        return asTranslationResult(theArg);
    }

    @Override
    public TranslationResult translate(DistinctPlanNode theNode, RelQuery theArg) {
        return asTranslationResult(DistinctTranslator.translate(mRelBldCtx, theArg));
    }

    @Override
    public TranslationResult translate(MinusPlanNode theNode, RelQuery left, RelQuery right) {
        // MINUS is never pushed into SQL and always uses the binary fallback.
        return binaryFallback(theNode, left, right);
    }

    @Override
    public TranslationResult translate(JoinPlanNode leftJoin, RelQuery left, RelQuery right) {
        return asTranslationResult(LeftJoinTranslator.translate(mRelBldCtx, leftJoin, left, right));
    }

    @Override
    public TranslationResult translate(ValuesPlanNode theNode) {
        return asTranslationResult(ValuesTranslator.translate(mRelBldCtx, theNode));
    }

    @Override
    public TranslationResult join(Collection<RelQuery> args) {
        // Joins the queries pairwise from left to right through the builder context; an empty
        // collection makes get() throw.
        return asTranslationResult(args.stream().reduce(mRelBldCtx::join).get());
    }

    @Override
    public PlanNode toPlanNode(RelQuery relQuery) {
        // Stays null only when the query is a ToPlanNode and no table expression is pending, the
        // one case that returns before optimized is read.
        RelQuery optimized = null;
        // A pending property path table expression receives this query as its body, replaces the
        // query's node, is optimized with the false flag, and is cleared so the next query does
        // not reuse it.
        if (mTableExpr != null) {
            mTableExpr.setBody(relQuery.getRelNode());
            relQuery = relQuery.replaceRelNode(mTableExpr);
            relQuery = mRelBldCtx.optimize(relQuery, false);
            optimized = relQuery;
            mTableExpr = null;
        } else if (!(relQuery instanceof ToPlanNode)) {
            optimized = mRelBldCtx.optimize(relQuery);
        }

        // A ToPlanNode converts itself, calling back into this method for its parts.
        if (relQuery instanceof ToPlanNode) {
            return ((ToPlanNode) relQuery).toPlanNode(this::toPlanNode);
        }
        // A query that optimizes to an empty relation becomes the empty plan node and issues no
        // service call.
        if (RelUtil.isEmpty(optimized.getRelNode())) {
            return TranslationResult.EMPTY.toPlanNode();
        }
        // The service query keeps both the unoptimized query and its optimized form.
        final VirtualServiceQuery q =
            new VirtualServiceQuery(mRelBldCtx, this, relQuery, optimized, mMetadata, mRelExecutor, new ValueGeneratorFactory.ValueGeneratorFactoryImpl(), true);
        return PlanNodes.service().silent(mSilent).query(q).cardinality(relQuery.getCardinality()).build();
    }

    @Override
    public TranslationResult translate(Iterable<ScanNode> theScans) {
        // A new ScanMapper is built on each call from the shared builder context and predicate
        // index.
        final ScanMapper aScanMapper = new ScanMapper(mRelBldCtx, mMappedPredicateIndex);
        return asTranslationResult(aScanMapper.mapScans(theScans).simplify());
    }

    @Override
    public void beginHint(final Map<String, Hint<?>> hints) {
        final RelUnions.UnionStrategy oldUnionStrategy = mRelBldCtx.getUnionStrategy();
        // The hint's union strategy applies only when present; otherwise the current strategy is
        // set again, so the paired endHint still has an entry to pop.
        mRelBldCtx.setUnionStrategy(Hints.getHintValue(hints, VirtualHints.UNION_STRATEGY, mRelBldCtx.getUnionStrategy()));
        hintExits.push(() -> mRelBldCtx.setUnionStrategy(oldUnionStrategy));
    }

    @Override
    public void endHint(final Map<String, Hint<?>> hints) {
        hintExits.pop().run();
    }

    @Override
    protected boolean equals(final VirtualTranslator o) {
        if (!(o instanceof SqlVirtualTranslator)) {
            return false;
        }
        // Two translators are equal when their metadata is equal, whatever their executor, builder
        // context or pending state.
        return mMetadata.equals(((SqlVirtualTranslator) o).mMetadata);
    }

    @Override
    public int hashCode() {
        // Hashes only the metadata, matching the metadata-only equality above.
        return Objects.hashCode(mMetadata);
    }
}
