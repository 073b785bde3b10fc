/*
 * Implements a plan node that evaluates a set of expressions for each input binding of a single
 * argument node and binds each result to an integer variable id. BindPlanNodeImplBuilder collects
 * the bindings in insertion order and tracks whether a sort type is still valid as the argument
 * changes. In createNode it derives the rest: the sort type from SortTypeUtils.forBind, the
 * variable sets from the argument, the bound ids and every variable the expressions mention, and
 * the assured variables from BindNodeUtils. toBuilder turns a node back into a builder, and copy
 * makes a node with its own copies of the expressions.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.util.BindNodeUtils;
import com.selrobex.drasator.plan.util.SPARQLRenderer;
import com.selrobex.drasator.plan.util.SortTypeUtils;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Maps;

final class BindPlanNodeImpl extends AbstractUnaryPlanNode implements BindPlanNode {

    /**
     * Keys are variable ids, values the expressions that produce them. The order is the order in
     * which the builder received them.
     */
    private final ImmutableMap<Integer, Expression> mBindings;

    /**
     * Either given explicitly to the builder or derived from the argument in createNode.
     */
    private final SortType mSortType;

    private BindPlanNodeImpl(PlanNode theArg, SortType theSortType, double theCost, Cardinality theCardinality, ImmutableSet<Integer> theSubjVars, ImmutableSet<Integer> thePredVars, ImmutableSet<Integer> theObjVars, ImmutableSet<Integer> theContextVars, ImmutableSet<Integer> theAssuredVars, ImmutableSet<Integer> theAllVars, ImmutableMap<Integer, Expression> theBindings) {

        super(theArg, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
        mBindings = theBindings;
        mSortType = theSortType;
    }

    private BindPlanNodeImpl(BindPlanNodeImpl theNode) {
        super(theNode);

        // copy each of the binding expressions
        final ImmutableMap.Builder<Integer, Expression> aBuilder = ImmutableMap.builder();
        for (Map.Entry<Integer, Expression> aEntry : theNode.getBindings().entrySet()) {
            // Each expression is copied so the new node holds its own expression objects; keys are
            // plain ids, and the sort type is reused as is.
            aBuilder.put(aEntry.getKey(), aEntry.getValue().copy());
        }
        mBindings = aBuilder.build();
        mSortType = theNode.getSortType();
    }

    @Override
    public Set<Integer> getBoundVars() {
        // The bound ids are exactly the map's keys: bindings {5 -> e, 9 -> f} give {5, 9}.
        return mBindings.keySet();
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Bind;
    }

    @Override
    public SortType getSortType() {

        return mSortType;
    }

    @Override
    protected boolean canEquals(Object theObj) {

        return theObj instanceof BindPlanNodeImpl;
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        }
        else if (theObj == null) {
            return false;
        }
        else if (theObj instanceof BindPlanNode) {
            final BindPlanNode aNode = (BindPlanNode) theObj;
            // Accepts any BindPlanNode, not only this class. Bindings are compared as maps, which
            // ignores entry order, before the inherited checks run.
            return mBindings.equals(aNode.getBindings()) &&
                   super.equals(theObj);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {

        // Combines the bindings with the inherited hash.
        return Objects.hashCode(mBindings, super.hashCode());
    }

    @Override
    public String toString() {
        // Renders each entry as its SPARQL expression, then AS and the integer id, joined into
        // Bind(..., ...). A single binding to id 7 yields Bind(<expr> AS 7).
        return mBindings.entrySet().stream().map(theEntry -> SPARQLRenderer.SPARQLExpressionRenderer
                                                             .toSPARQLString(PlanVarInfo.EMPTY, theEntry.getValue()) + " AS " + theEntry.getKey())
                                            .collect(Collectors.joining(", ", "Bind(", ")"));
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {

        theVisitor.visit(this);
    }

    @Override
    public ImmutableMap<Integer, Expression> getBindings() {

        return mBindings;
    }

    /** {@inheritDoc} */
    @Override
    public BindPlanNodeBuilder toBuilder() {

        // The bindings go in through the Map overload. arg is called on a fresh builder with no
        // previous argument, so it cannot clear the sort type. sortType then restores the stored
        // value before cost and cardinality are set.
        return new BindPlanNodeImplBuilder().bindAll(mBindings)
                                            .arg(getArg())
                                            .sortType(mSortType)
                                            .cost(getCost())
                                            .cardinality(getCardinality());
    }

    @Override
    public PlanNode copy() {

        return new BindPlanNodeImpl(this);
    }

    static final class BindPlanNodeImplBuilder extends AbstractUnaryPlanNodeBuilder<BindPlanNode> implements BindPlanNodeBuilder {

        /**
         * The linked map keeps insertion order; rebinding an id replaces its expression but keeps
         * its first position.
         */
        private final Map<Integer, Expression> mBindings = Maps.newLinkedHashMap();

        @Override
        public ImmutableMap<Integer, Expression> getBindings() {

            // A snapshot; later builder changes do not show in it.
            return ImmutableMap.copyOf(mBindings);
        }

        @Override
        protected void validate() {
            // Rejects a node with no bindings, a state that bindTo with a null expression can
            // create by removing the last binding.
            Preconditions.checkState(!mBindings.isEmpty(), "Bind nodes must bind at least one variable");
            super.validate();
        }

        /** {@inheritDoc} */
        @Override
        public BindPlanNodeBuilder bindAll(Map<Integer, ? extends Expression> theBindings) {

            // Later entries overwrite earlier bindings for the same id. Unlike bindTo, a null
            // expression is stored rather than removing the binding, and ImmutableMap.copyOf
            // throws on it when the node is built.
            mBindings.putAll(theBindings);
            return this;
        }

        /** {@inheritDoc} */
        @Override
        public BindPlanNodeBuilder bindAll(Iterable<Map.Entry<Integer, ? extends Expression>> theBindings) {

            for (Map.Entry<Integer, ? extends Expression> aBinding : theBindings) {
                // Same overwrite rule as the Map overload, applied entry by entry in iteration
                // order.
                mBindings.put(aBinding.getKey(), aBinding.getValue());
            }

            return this;
        }

        /** {@inheritDoc} */
        @Override
        public BindPlanNodeBuilder bindTo(int theOutput, Expression theValueProvider) {

            // A null expression deletes any binding for the id; removing an id that is not bound
            // does nothing.
            if (theValueProvider == null) {
                mBindings.remove(Integer.valueOf(theOutput));
            }
            else {
                mBindings.put(theOutput, theValueProvider);
            }

            return this;
        }

        /** {@inheritDoc} */
        @Override
        public BindPlanNodeBuilder arg(PlanNode theNode) {

            // check if the given argument is sorted the same as the current argument
            if (mArg != null) {
                // Runs only when replacing an existing argument. If the new argument's sort type
                // differs, a sort type set earlier may no longer hold, so it is cleared and
                // createNode derives it again. The first arg call keeps any sort type already set.
                if (!theNode.getSortType().equals(mArg.getSortType())) {
                    // if not, then unset the sort type since it is no longer a valid sort type.
                    mSortType = null;
                }
            }

            super.arg(theNode);

            return this;
        }

        /** {@inheritDoc} */
        @Override
        public BindPlanNodeBuilder cardinality(Cardinality theCardinality) {

            super.cardinality(theCardinality);
            return this;
        }

        /** {@inheritDoc} */
        @Override
        public BindPlanNodeBuilder cost(double theCost) {

            super.cost(theCost);
            return this;
        }

        /** {@inheritDoc} */
        @Override
        public BindPlanNodeBuilder sortType(SortType theSortType) {

            // Any value, null included, replaces the current one; null leaves it to createNode to
            // derive.
            mSortType = theSortType;
            return this;
        }

        @Override
        protected BindPlanNode createNode() {

            // Null either because no sort type was given or because arg cleared it; derivation
            // uses the bindings and the argument's sort type.
            if (mSortType == null) {
                // attempt to get it from the input
                mSortType = SortTypeUtils.forBind(mBindings, mArg.getSortType());
            }

            final ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();
            aAllVars.addAll(mArg.getAllVars());
            // ImmutableSet.Builder drops duplicates, so an id that is both an argument variable
            // and bound, or used in several expressions, appears once.
            aAllVars.addAll(mBindings.keySet());

            final ExpressionVisitor aAddExprVars = new BaseExpressionVisitor() {

                @Override
                public void visit(Variable theVar) {

                    // Adds each variable a binding expression references, so allVars also covers
                    // what the expressions read.
                    aAllVars.add(Integer.valueOf(theVar.getName()));
                }
            };

            mBindings.values().forEach(e -> e.accept(aAddExprVars));

            // Cardinality and the subject, predicate, object and context sets come straight from
            // the argument, so a value passed to cardinality() is not used here. Cost is the
            // builder's value.
            return new BindPlanNodeImpl(mArg, mSortType, mCost, mArg.getCardinality(), mArg.getSubjectVars(), mArg.getPredicateVars(), mArg.getObjectVars(), mArg.getContextVars(), BindNodeUtils.getAssuredVars(SimpleVarInfos.fromPlanNode(mArg), mBindings), aAllVars.build(), ImmutableMap.copyOf(mBindings));
        }
    }
}
