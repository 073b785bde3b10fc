/*
 * Represents a relational query made of one Calcite RelNode plus the variable-to-TermMap bindings
 * held by the base class. Most rewrites are not done here: bind and value constraints convert the
 * query with ConjunctiveQueries.toCq and delegate to the result. Only a filter expression on a
 * VALUES node is applied directly, by stacking a filter on the node. unbind builds a new query
 * over the same RelNode rather than changing this one.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.plan.SimpleVarInfo;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.selrobex.drasator.virtual.vega.rdbms.ValuesTranslator;
import com.drasator.stark.Value;

import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;

import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Sets;

public class SimpleRelQuery extends AbstractRelQuery {

    private final RelNode mRelNode;

    public SimpleRelQuery(RelBuilderContext theRelBldCtx, RelNode theRelNode) {
        this(theRelBldCtx, theRelNode, new RelQueryVarInfo());
    }

    public SimpleRelQuery(RelBuilderContext theRelBldCtx, RelNode theRelNode, RelQueryVarInfo theVarInfo) {
        super(theRelBldCtx, theVarInfo.sortVarBindings());
        mRelNode = theRelNode;
    }

    @Override
    public RelNode getRelNode() {
        return mRelNode;
    }

    @Override
    public ImmutableMap<Integer, TermMap> getVarBindings() {
        // Returned as an ImmutableMap, so callers cannot alter the stored bindings through it.
        return ImmutableMap.copyOf(getVarInfo().getVarBindings());
    }

    @Override
    public RelQuery unbind(int var) {
        return new SimpleRelQuery(mRelBldCtx, mRelNode, getVarInfo().remove(var));
    }

    @Override
    public Optional<? extends RelQuery> bind(int var, TermMap tm, boolean allowNull, SimpleVarInfo.VarPosition theVarPosition) {
        return ConjunctiveQueries.toCq(mRelBldCtx, this).bind(var, tm, allowNull, theVarPosition);
    }

    @Override
    public Optional<? extends RelQuery> constrain(TermMap tm, Value val) {
        return ConjunctiveQueries.toCq(mRelBldCtx, this).constrain(tm, val);
    }

    @Override
    public Optional<? extends RelQuery> constrain(Expression expr) {
        if (ValuesTranslator.isValuesQuery(mRelNode)) {
            // Each variable in the expression is looked up in this query's bindings during
            // translation.
            RexNode rexNode = ExprToRexNode.translate(mRelBldCtx, expr, getVarInfo().getVarBindings()::get);

            // A filter that folds to constant false matches no row, so the query is dropped
            // instead of being built with it.
            if (rexNode.isAlwaysFalse()) {
                return Optional.empty();

            } else {
                // push puts the node on the RelBuilder stack, filter wraps it and build pops the
                // result, so the builder's stack ends as it began.
                return Optional.of(replaceRelNode(mRelBldCtx.mRelBuilder.push(mRelNode).filter(rexNode).build()));
            }

        } else {
            return ConjunctiveQueries.toCq(mRelBldCtx, this).constrain(expr);
        }

    }

    @Override
    public boolean isEmptyGuaranteed() {
        return false;
    }

    @Override
    public Implementations order() {
        return Implementations.SIMPLE;
    }

    @Override
    public int compareTo(@Nonnull RelQuery o) {
        int c = compareOrder(o);

        if (c == 0) {
            // The union of both queries' variable ids is walked in ascending order, and the first
            // variable that differs decides. With bindings on {1, 3} here and {1, 2} in o, and
            // equal bindings on 1, variable 2 is bound only in o, so this query sorts first with
            // -1.
            c = Sets.union(getVarBindings().keySet(), o.getRawVarBindings().keySet()).stream()
                .sorted()
                .map(var -> {

                    TermMap thisBinding = getVarBindings().get(var);
                    TermMap otherBinding = o.getRawVarBindings().get(var);

                    if (thisBinding != null && otherBinding == null) {
                        return 1;

                    } else if (thisBinding == null && otherBinding != null) {
                        return -1;

                    } else if (thisBinding != null && !thisBinding.equals(otherBinding)) {
                        // Different bindings on the same variable are ordered by their string
                        // forms.
                        return thisBinding.toString().compareTo(otherBinding.toString());

                    } else {
                        return 0;
                    }
                })
                .filter(comp -> comp != 0)
                .findFirst()
                .orElse(0);

            if (c == 0) {
                // Only when order and every binding tie does the RelNode digest string decide.
                return getRelNode().getDigest().compareTo(o.getRelNode().getDigest());
            }
        }

        return c;
    }
}
