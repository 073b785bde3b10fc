/*
 * Represents a union of relational queries as a flat, sorted list of non-empty argument queries,
 * and pushes joins, bindings and constraints into each argument instead of applying them to the
 * union as a whole. Most of these operations go through one helper that rebuilds the union and
 * collapses it to a single query, or to nothing, when few arguments survive. The combined
 * relational expression is built lazily through the builder context shared with other queries, and
 * then cached. Plan generation emits either one plan per argument or one plan for the combined
 * expression.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.SimpleVarInfo;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.drasator.stark.Value;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.calcite.rel.RelNode;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Streams;

public class UnionRelQuery extends AbstractRelQuery implements ToPlanNode {

    /**
     * Thrown by the constructor when flattening leaves more non-empty arguments than the limit;
     * joinToUnion catches it and falls back to a join that is not pushed into the arguments.
     */
    public static class UnionSizeThresholdExceeded extends DrasatorException {

        public UnionSizeThresholdExceeded(String message) {
            super(message);
        }
    }

    public static final int DEFAULT_MAX_ARG_SIZE = 1024;

    /**
     * Read once at class load from the system property, defaulting to 1024.
     */
    private static final int MAX_ARG_SIZE = SystemUtil.getPropertyAsInt("com.drasator.virtual.vega.union.arg.limit", DEFAULT_MAX_ARG_SIZE);

    private static final Logger LOGGER = LoggerFactory.getLogger(UnionRelQuery.class);

    private final RelBuilderContext mRelBldCtx;

    private final List<RelQuery> mArgs;

    /**
     * When false, toPlanNode emits one plan for the combined expression; it is false if the caller
     * asked for that or if any flattened nested union was built that way.
     */
    private final boolean mSeparatePlanNodes;

    /**
     * Cache filled by getRelQuery; null until first use.
     */
    @VisibleForTesting
    RelQuery mRelQuery;

    /**
     * Installed on the shared context only while getRelQuery builds the combined expression.
     */
    private final RelUnions.UnionStrategy mUnionStrategy;

    public UnionRelQuery(RelBuilderContext theRelBldCtx, List<RelQuery> theArgs) {
        this(theRelBldCtx, theArgs, true);
    }

    public UnionRelQuery(RelBuilderContext theRelBldCtx, List<RelQuery> theArgs, boolean theSeparatePlanNodes) {
        // Takes the context's union strategy as it is at construction time.
        this(theRelBldCtx, theArgs, theSeparatePlanNodes, theRelBldCtx.getUnionStrategy(), mergeAssuredVars(theArgs));
    }

    public UnionRelQuery(RelBuilderContext theRelBldCtx, List<RelQuery> theArgs, boolean theSeparatePlanNodes, RelUnions.UnionStrategy theUnionStrategy, Set<Integer> theAssuredVars) {
        super(theRelBldCtx, new RelQueryVarInfo(ImmutableMap.of(), theAssuredVars));
        mRelBldCtx = theRelBldCtx;
        this.mUnionStrategy = theUnionStrategy;

        MutableBoolean allSeparatePlanNodes = new MutableBoolean(theSeparatePlanNodes);
        // Each given argument is visited once to AND the separate-plan flag and merge variable
        // positions. Nested unions are then replaced by their own arguments, arguments known to be
        // empty are dropped, and the rest are sorted. The limit stops pulling once one more than
        // the maximum has been gathered, which is enough to detect overflow: with the default
        // 1024, 1500 non-empty arguments collect 1025 and the check below throws.
        mArgs = theArgs.stream().peek(q -> {
            allSeparatePlanNodes.setValue(allSeparatePlanNodes.getValue() && (!(q instanceof UnionRelQuery) || ((UnionRelQuery) q).mSeparatePlanNodes));
            getVarInfo().mergeVarPositions(q.getVarInfo());
        })
                       .flatMap(q -> q instanceof UnionRelQuery ? ((UnionRelQuery) q).getArgs().stream() : Stream.of(q))
                       .filter(r -> !r.isEmptyGuaranteed())
                       .limit(MAX_ARG_SIZE + 1)
                       .sorted()
                       .collect(Collectors.toList());
        mSeparatePlanNodes = allSeparatePlanNodes.booleanValue();

        if (mArgs.size() > MAX_ARG_SIZE) {
            throw new UnionSizeThresholdExceeded(
                    String.format("Abort planning: More than %s arguments in UnionRelQuery during VG translation. " +
                                          "Check your VG mappings or increase the com.drasator.virtual.vega.union.arg.limit system property.", MAX_ARG_SIZE)
            );
        }
    }

    public int size() {
        return mArgs.size();
    }

    public List<RelQuery> getArgs() {
        return mArgs;
    }

    /**
     * Unwraps a single argument; otherwise returns this union, even when it is empty.
     */
    public RelQuery simplify() {
        if (mArgs.size() == 1) {
            return Iterables.getLast(mArgs);
        } else {
            return this;
        }
    }

    /**
     * Tries a join between each given query and each argument and keeps the possible ones, e.g. 3
     * queries and 4 arguments give up to 12. The result plans arguments separately and uses the
     * context's current strategy, not this union's.
     */
    public UnionRelQuery expand2(Stream<RelQuery> queries) {
        Stream<RelQuery> newArgs = queries.flatMap(mappedq -> mArgs.stream()
                                                                   .map(arg -> RelQuery.join(arg, mappedq)))
                                          .filter(Optional::isPresent)
                                          .map(Optional::get);

        return new UnionRelQuery(mRelBldCtx, newArgs.collect(Collectors.toList()));
    }

    @Override
    public RelNode getRelNode() {
        return getRelQuery().getRelNode();
    }

    /**
     * Folds the arguments left to right with the context's union under this union's strategy. The
     * finally block restores the previous strategy so that other queries sharing the context are
     * unaffected. The get call cannot fail here because the non-empty branch has at least one
     * argument.
     */
    private RelQuery getRelQuery() {
        if (mRelQuery == null) {
            if (isEmptyGuaranteed()) {
                mRelQuery = mRelBldCtx.empty();
            } else {
                final RelUnions.UnionStrategy oldUnionStrategy = mRelBldCtx.getUnionStrategy();

                try {
                    mRelBldCtx.setUnionStrategy(mUnionStrategy);
                    mRelQuery = mArgs.stream()
                                     .map(RelQuery.class::cast)
                                     .reduce(mRelBldCtx::union)
                                     .get();
                } finally {
                    mRelBldCtx.setUnionStrategy(oldUnionStrategy);
                }

            }
        }

        return mRelQuery;
    }

    @Override
    public ImmutableMap<Integer, TermMap> getVarBindings() {
        return getRelQuery().getVarBindings();
    }

    @Override
    public boolean isEmptyGuaranteed() {
        // Empty arguments are removed in the constructor, so only an empty list guarantees no
        // rows.
        return mArgs.isEmpty();
    }

    /**
     * Maps each argument, drops those the mapping reports as empty, and intersects the survivors'
     * assured variables with this union's. No survivors give an empty result and one gives that
     * query unwrapped: a constraint that rules out two of three arguments returns the third
     * itself. Building the new union can throw UnionSizeThresholdExceeded.
     */
    private Optional<RelQuery> forAllArgs(Function<RelQuery,Optional<? extends RelQuery>> m) {
        final Set<Integer> newAssuredVars = new HashSet<>(getVarInfo().getAssuredVars());
        final List<RelQuery> newArgs = mArgs.stream()
                                            .map(m)
                                            .filter(Optional::isPresent)
                                            .map(Optional::get)
                                            .peek(q -> newAssuredVars.retainAll(q.getAssuredVars()))
                                            .collect(Collectors.toList());

        switch (newArgs.size()) {
            case 0:
                return Optional.empty();
            case 1:
                return Optional.of(Iterables.getLast(newArgs));
            default:
                return Optional.of(new UnionRelQuery(mRelBldCtx, newArgs, mSeparatePlanNodes, mUnionStrategy, newAssuredVars));
        }
    }

    /**
     * Same collapsing rules as forAllArgs, but keeps matching arguments unchanged.
     */
    public Optional<RelQuery> filterArgs(Predicate<RelQuery> condition) {
        final Set<Integer> newAssuredVars = new HashSet<>(getVarInfo().getAssuredVars());
        final List<RelQuery> newArgs = mArgs.stream()
                                            .filter(condition)
                                            .peek(q -> newAssuredVars.retainAll(q.getAssuredVars()))
                                            .collect(Collectors.toList());

        switch (newArgs.size()) {
            case 0:
                return Optional.empty();
            case 1:
                return Optional.of(Iterables.getLast(newArgs));
            default:
                return Optional.of(new UnionRelQuery(mRelBldCtx, newArgs, mSeparatePlanNodes, mUnionStrategy, newAssuredVars));
        }
    }

    /**
     * An empty list gives an empty set. This runs before flattening, so a nested union contributes
     * its own assured set.
     */
    private static Set<Integer> mergeAssuredVars(List<RelQuery> theArgs) {
        if (theArgs.size() == 0) {
            return Set.of();
        }

        final Set<Integer> assuredVars = new HashSet<>(theArgs.get(0).getAssuredVars());

        for (final RelQuery aQuery : theArgs.subList(1, theArgs.size())) {
            assuredVars.retainAll(aQuery.getAssuredVars());
        }

        return assuredVars;
    }

    @Override
    public Optional<RelQuery> join(RelQuery other) {
        return forAllArgs(q -> RelQuery.join(q, other));
    }

    /**
     * Joins each argument pair, and the constructor flattens the nested results. If that exceeds
     * the limit, e.g. 40 times 30 pairs against 1024, the two combined expressions are joined once
     * instead.
     */
    public Optional<RelQuery> joinToUnion(UnionRelQuery other) {
        try {
            return forAllArgs(arg -> other.forAllArgs(otherArg -> RelQuery.join(arg, otherArg)));
        } catch (UnionSizeThresholdExceeded e) {
            LOGGER.debug("Pushing join into union skipped to avoid excessive plan size.");
            final RelQuery join = mRelBldCtx.join(this.getRelQuery(), other.getRelQuery());
            return join.isEmptyGuaranteed() ? Optional.empty() : Optional.of(join);
        }
    }

    @Override
    public Optional<RelQuery> bind(int var, TermMap tm, boolean allowNull, SimpleVarInfo.VarPosition theVarPosition) {
        return forAllArgs(q -> q.bind(var, tm, allowNull, theVarPosition));
    }

    @Override
    public RelQuery unbind(int var) {
        return forAllArgs(q -> Optional.of(q.unbind(var))).get();
    }

    @Override
    public Optional<? extends RelQuery> constrain(TermMap tm, Value val) {
        return forAllArgs(q -> q.constrain(tm, val));
    }

    @Override
    public Optional<? extends RelQuery> constrain(Expression expr) {
        return forAllArgs(q -> q.constrain(expr));
    }

    @Override
    public RelQuery.Implementations order() {
        return RelQuery.Implementations.UNION;
    }

    /**
     * Orders by implementation kind, then argument count, then the first differing argument pair;
     * both unions must share one context. Because arguments are sorted on construction, the order
     * in which they were passed does not matter.
     */
    @Override
    public int compareTo(@Nonnull RelQuery o) {
        if (o == this) {
            return 0;
        }
        int c = compareOrder(o);
        if (c == 0) {
            UnionRelQuery other = (UnionRelQuery) o;
            Preconditions.checkArgument(mRelBldCtx == other.mRelBldCtx);
            c = Integer.compare(mArgs.size(), other.mArgs.size());
            if (c == 0) {
                c = Streams.zip(mArgs.stream(), other.mArgs.stream(), Pair::create)
                           .map(Pair.pairBiFunction(Comparable::compareTo))
                           .filter(i -> i != 0)
                           .findFirst().orElse(0);
            }
        }
        return c;
    }

    @Override
    public PlanNode toPlanNode(Function<RelQuery, PlanNode> relQueryImplementor) {
        switch (mArgs.size()) {
            case 0:
                return PlanNodes.empty();
            case 1:
                return relQueryImplementor.apply(Iterables.getLast(mArgs));
            default:
                if (mSeparatePlanNodes) {
                    return PlanNodes.unionReduced(Lists.transform(mArgs, relQueryImplementor::apply));
                } else {
                    RelQuery relQuery = getRelQuery();
                    return relQueryImplementor.apply(relQuery);
                }
        }
    }

    static UnionRelQuery singleton(RelBuilderContext relBldCtx) {
        return new UnionRelQuery(relBldCtx, List.of(ConjunctiveQueries.singleton(relBldCtx)));
    }

    /**
     * No arguments, so isEmptyGuaranteed is true.
     */
    static UnionRelQuery empty(RelBuilderContext relBldCtx) {
        return new UnionRelQuery(relBldCtx, List.of());
    }

    public static UnionRelQuery of(RelBuilderContext theRelBldCtx, List<RelQuery> theQueries) {
        return new UnionRelQuery(theRelBldCtx, theQueries);
    }
}
