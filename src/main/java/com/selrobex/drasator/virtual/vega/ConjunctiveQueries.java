/*
 * Static helpers for conjunctive queries. They build two special queries, a singleton with one row
 * and no columns and a guaranteed-empty query, convert any RelQuery into a ConjunctiveQuery, shift
 * field-reference inputs, and push field constraints into each input relation. Both special
 * queries are anonymous subclasses whose join short-circuits. Their compareTo orders them against
 * other RelQuery kinds through their Implementations constants.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.drasator.stark.Value;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.annotation.Nonnull;

import org.apache.calcite.rel.RelNode;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * Contains utility methods to operate on ConjunctiveQuery instances.
 */
public class ConjunctiveQueries {
    /**
     * Creates a ConjunctiveQuery that represents a single empty row and no columns.
     */
    public static ConjunctiveQuery singleton(RelBuilderContext theRelBldCtx) {
        // Acts as the identity for join: joining returns the other query unchanged, and it reports
        // being neither empty nor possibly empty.
        return new ConjunctiveQuery(theRelBldCtx) {
            @Override
            public boolean isEmpty() { return false; }
            @Override
            public boolean isEmptyGuaranteed() { return false; }
            @Override
            public boolean isSingleton() { return true; }
            @Override
            public Optional<RelQuery> join(RelQuery other) {
                return Optional.of(other);
            }
            @Override
            public String toString() {
                return "Singleton";
            }

            @Override
            public Implementations order() {
                return Implementations.SINGLETON_CQ;
            }

            @Override
            public int compareTo(@Nonnull RelQuery rq) {
                return compareOrder(rq);
            }
        };
    }

    public static Supplier<ConjunctiveQuery> emptySupplier(RelBuilderContext theRelBldCtx) {
        return () -> empty(theRelBldCtx);
    }

    /**
     * Produces a ConjunctiveQuery that yields no results from a RelBuilderContext,
     * which encapsulates the RelBuilder with all the settings, types, and variable context
     * required to build a low level logical query plan.
     */
    public static ConjunctiveQuery empty(RelBuilderContext theRelBldCtx) {
        // Join and both constrain methods return an empty Optional, and its relation comes from
        // the context's own empty query.
        return new ConjunctiveQuery(theRelBldCtx) {
            @Override
            public boolean isEmptyGuaranteed() { return true; }
            @Override
            public boolean isEmpty() { return true; }
            @Override
            public boolean isSingleton() { return false; }
            @Override
            public Optional<RelQuery> join(RelQuery other) {
                return Optional.empty();
            }
            @Override
            public Optional<ConjunctiveQuery> constrain(TermMap tm, Value val) {
                return Optional.empty();
            }
            @Override
            public Optional<ConjunctiveQuery> constrain(Expression expr) {
                return Optional.empty();
            }
            @Override
            public RelNode getRelNode() {
                return theRelBldCtx.empty().getRelNode();
            }
            @Override
            public String toString() {
                return "Empty";
            }

            @Override
            public Implementations order() {
                return Implementations.EMPTY_CQ;
            }

            @Override
            public int compareTo(@Nonnull RelQuery rq) {
                return compareOrder(rq);
            }
        };
    }

    /**
     * A ConjunctiveQuery is returned as the same instance, an empty RelQuery becomes a new empty
     * CQ, and anything else is wrapped as a single input.
     */
    public static ConjunctiveQuery toCq(RelBuilderContext theRelBuilderContext, RelQuery theRelQuery) {
        if (theRelQuery instanceof ConjunctiveQuery) {
            return (ConjunctiveQuery)theRelQuery;
        } else if (theRelQuery.isEmpty()) {
            return empty(theRelBuilderContext);
        } else {
            return wrapRelQuery(theRelBuilderContext, theRelQuery);
        }
    }

    private static ConjunctiveQuery wrapRelQuery(RelBuilderContext relBuilderContext, RelQuery relQuery) {
        // The wrapped query has one input, no field constraints and no projection expressions; its
        // variable info is rebuilt from the bindings and assured variables and then merged with
        // the source's variable positions.
        return new ConjunctiveQuery(relBuilderContext,
                Collections.singletonList(relQuery.getRelNode()),
                new FieldConstraints(),
                ImmutableList.of(),
                new RelQueryVarInfo(
                        relQuery.getVarBindings(),
                        relQuery.getAssuredVars()
                ).mergeVarPositions(relQuery.getVarInfo()));
    }

    /**
     * Returns a function that shifts the input of a field reference by the given amount.
     * An input of -1 denotes a constant and is left unchanged.
     */
    public static UnaryOperator<FieldRef> incFieldRefInputBy(int inc) {
        // For example, with inc 2, input 0 becomes 2 and input 3 becomes 5, while -1 stays -1.
        return FieldRef.liftOverInput(input -> input == -1 ? input : input + inc);
    }

    /**
     * Applies constant and same-input field equalities as filters on each input; the remaining constraints are kept.
     */
    public static ConjunctiveQuery pushFiltersToInputs(RelBuilderContext relBldCtx, ConjunctiveQuery cq) {
        // A copy, so that replacing filtered inputs by index leaves the original query's list
        // untouched.
        List<RelNode> inputs = Lists.newArrayList(cq.getInputs());

        FieldConstraints oldFc = cq.getFieldConstraints();
        FieldConstraints.Builder newFc = new FieldConstraints.Builder();

        // Each input is pushed, filtered, and built back off the builder before the next one, so
        // the builder stack is balanced on every iteration.
        for (int input=0; input<inputs.size(); input++) {
            relBldCtx.mRelBuilder.push(inputs.get(input));
            // Constant comparisons are sorted by field reference so the filter order is
            // deterministic.
            oldFc.constantsForInput(input).sorted(Comparator.comparing(Pair::first))
                    .map(Pair.pairBiFunction(relBldCtx::exprToConstantComparison))
                    .forEach(relBldCtx.mRelBuilder::filter);
            // Equalities with both sides on this input are sorted and made distinct, so a
            // duplicated pair becomes one filter.
            oldFc.pairsForInputFilterTargetNoConst(input, FieldRef.isInput(input)).sorted(Pair.comparator()).distinct()
                    .map(Pair.pairBiFunction(relBldCtx.mRelBuilder::equals))
                    .forEach(relBldCtx.mRelBuilder::filter);
            // Equalities whose other side lies in a different input cannot be applied here and are
            // carried into the new constraints.
            oldFc.pairsForInputFilterTargetNoConst(input, FieldRef.isInput(input).negate())
                    .forEach(Pair.pairBiConsumer(newFc::addFieldEquality));

            RelNode relNode = relBldCtx.mRelBuilder.build();
            // One input that is provably empty makes the whole conjunction empty, so the method
            // returns at once without processing the remaining inputs.
            if (RelUtil.isEmpty(relNode)) {
                return empty(relBldCtx);
            } else {
                inputs.set(input, relNode);
            }
        }

        // Entries keyed to input -1 are not tied to any relation and are carried over unchanged,
        // as is the opaque constraint.
        oldFc.constantsForInput(-1).forEach(Pair.pairBiConsumer(newFc::addConstantEquality));
        oldFc.pairsForInput(-1).forEach(Pair.pairBiConsumer(newFc::addFieldEquality));

        oldFc.getOpaqueConstraint().ifPresent(constraint -> newFc.addConstraint(relBldCtx, constraint));

        // Filters keep each input's row type, so the existing projection expressions and variable
        // info remain valid for the filtered inputs.
        return new ConjunctiveQuery(
                relBldCtx,
                inputs,
                newFc.build(),
                cq.getProjExprs(),
                cq.getVarInfo()
        );
    }
}
