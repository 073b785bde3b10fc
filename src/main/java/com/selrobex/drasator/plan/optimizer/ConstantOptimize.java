package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Option;
import com.selrobex.common.collect.ArrayIterable;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BinaryPlanNodeBuilder;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValueClash;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.InitializeFunctions;
import com.selrobex.drasator.plan.update.ModifyPlanNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableBoolean;

import shadow.com.google.common.google.common.base.Predicates;
import shadow.com.google.common.google.common.collect.HashMultiset;
import shadow.com.google.common.google.common.collect.Multiset;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>Visitor which processes {@code VALUES} and various other nodes which perform variable bindings in order to detect constants. These constants can then
 * be used to optimize other parts of the query.</p>
 */
@OptionalOptimizer
public final class ConstantOptimize extends VisitingPlanNodeOptimizer {
    /**
     * When false, no constants or error variables are ever recorded, and getConstants substitutes
     * nothing.
     */
    public static final Option<Boolean> INLINE_CONSTANTS = Option.create("constants.inline", true);

    public static final String NAME = "constants";

    public ConstantOptimize() {
        super();
    }

    ConstantOptimize(Supplier<List<PlanNodeOptimizer>> theDownstreamOptimizers) {
        super(theDownstreamOptimizers);
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        return new ConstantOptimizeVisitor(theContext, mDownstreamOptimizers);
    }

    @Override
    public String toString() {
        return "ConstantOptimize";
    }

    static class ConstantOptimizeVisitor extends OptimizingVisitor {

        private final OptimizationContext mOptimizationContext;

        private final InitializeFunctions mInitializeFunctions;

        private Map<Integer, Constant> mVarToConstant;

        private final Set<Integer> mErrorVars;

        // flag indicating whether to record assured variable constants in a map for use in expression and plan node optimizations
        private final boolean mInlineConstants;

        // flag indicating whether the visitor has entered a service clause
        private boolean mInsideService = false;

        // flag indicating that the same variable has been assigned two different constant values
        private boolean mConstantClash = false;

        // inside a service, expressions mentioning variables not produced by the argument node are left untouched
        private final BiPredicate<Expression, PlanNode> mSkipInsideService = (expr, argument) ->
            mInsideService && CollectVariables.vars(expr).stream().anyMatch(var -> !argument.getAllVars().contains(var));

        ConstantOptimizeVisitor(final OptimizationContext theContext) {
            this(theContext, Collections::emptyList);
        }

        ConstantOptimizeVisitor(final OptimizationContext theContext, Supplier<List<PlanNodeOptimizer>> theDownstream) {
            // Service bodies are visited too, which is why mInsideService is tracked.
            super(EnumSet.of(Flag.OPTIMIZE_SERVICE_BODY), theDownstream);

            mOptimizationContext = theContext;

            // The comparator used to evaluate constant comparisons depends on the connection's
            // extended comparison setting.
            boolean isExtendedComparison =  mOptimizationContext.getConnection().getConnectionProperties().is(ConnectionContext.EXTENDED_COMPARISON);
            final LiteralComparator aLiteralComparator = isExtendedComparison ? LiteralComparator.EXTENDED : LiteralComparator.SPEC;

            mInitializeFunctions = new InitializeFunctions(aLiteralComparator);

            mInlineConstants = mOptimizationContext.get(INLINE_CONSTANTS);

            // When inlining is off, these are immutable empty collections. clear() on them does
            // nothing, and every put or add in this class is either guarded by mInlineConstants or
            // copies entries from these empty collections, so nothing is ever written to them.
            mVarToConstant =
                mInlineConstants ? new HashMap<>() : Collections.emptyMap();
            mErrorVars =
                mInlineConstants ? new HashSet<>() : Collections.emptySet();
        }

        private void addConstant(final int theVariable, final Constant theConstant) throws ValueClash {
            if (mInlineConstants) {
                // On a clash the map already holds the new constant when ValueClash is thrown,
                // because the put happens before the comparison.
                final Constant prev = mVarToConstant.put(theVariable, theConstant);
                if (prev != null && !prev.equals(theConstant)) {
                    // previously asserted constants clash, update flag to record this and throw ValueClash exception. the
                    // flag is used to prevent intermediate PlanNodes from being cached and then reused since they assume
                    // the previous constant expressions
                    mConstantClash = true;
                    throw new ValueClash(theVariable, prev.getValue().value(), theConstant.getValue().value());
                }
            }
        }

        private void addError(final int theVariable) {
            if (mInlineConstants) {
                mErrorVars.add(theVariable);
            }
        }

        /**
         * Constants are limited to variables accepted by the filter, which callers set to the
         * argument's assured variables. A variable bound in only some rows has no single value to
         * substitute. Error variables are returned regardless of the filter.
         */
        private IntFunction<Optional<Expression>> getConstants(final Predicate<Integer> filter) {
            // when constants are not inlined nothing is ever recorded
            assert mInlineConstants || (this.mVarToConstant.isEmpty() && this.mErrorVars.isEmpty());

            if (mInlineConstants) {
                return k -> {
                    Expression result = null;

                    if (filter.test(k)) {
                        result = mVarToConstant.get(k);
                    }

                    if (result == null && mErrorVars.contains(k)) {
                        result = Expressions.typeError();
                    }

                    return Optional.ofNullable(result);
                };
            }
            else {
                return k -> Optional.empty();
            }
        }

        private IntFunction<Optional<Expression>> getConstants() {
            return getConstants(Predicates.alwaysTrue());
        }

        @Override
        protected EmptyNode createEmpty() {
            // the whole plan is now considered empty, any previously assigned constants are no longer in the query scope
            mVarToConstant.clear();

            return super.createEmpty();
        }

        @Override
        protected PlanNode transform(final UnionPlanNode theNode) {
            // A child records at most one constant per variable, so a multiset count equal to the
            // number of children means every branch fixed the variable. For example, with three
            // branches, x=1,1,1 is pulled up; x=1,1,2 has two distinct elements and is dropped; x
            // fixed in only two branches has count 2 and is dropped.
            int i = 0;
            final PlanNode[] aMutatedChildren = new PlanNode[theNode.getChildNodes().size()];

            // keep track of how many times a variable has been assigned a constant value, only those assigned in all children are candidates for union
            Map<Integer, Multiset<Constant>> commonVarToConstants = new HashMap<>();
            Map<Integer, Integer> errorCounts = new HashMap<>();

            for (final PlanNode aChild : theNode.getChildNodes()) {
                aMutatedChildren[i++] = transformChild(aChild);

                // record the variables that have been assigned a constant
                for (final Map.Entry<Integer, Constant> entry : this.mVarToConstant.entrySet()) {
                    commonVarToConstants.computeIfAbsent(entry.getKey(), k -> HashMultiset.create()).add(entry.getValue());
                }

                // record the variables that have been assigned an error
                for (final Integer var : this.mErrorVars) {
                    errorCounts.put(var, errorCounts.getOrDefault(var, 0) + 1);
                }

                // clean up the variables assigned constants after processing each child branch
                this.mVarToConstant.clear();
                this.mErrorVars.clear();
            }

            // get constant assigned in all branches and assigned the same value, then pull them up to be applied to parents
            commonVarToConstants.entrySet().stream()
                .filter(e -> e.getValue().size() == theNode.getChildNodes().size() && e.getValue().elementSet().size() == 1)
                .forEach(e -> this.mVarToConstant.put(e.getKey(), e.getValue().iterator().next()));

            // get variables that ended with error values in all branches, then pull them up to be applied to parents
            errorCounts.entrySet().stream()
                .filter(e -> e.getValue() == theNode.getChildNodes().size())
                .forEach(e -> this.mErrorVars.add(e.getKey()));

            return theNode.toBuilder().children(new ArrayIterable<>(aMutatedChildren)).build();
        }

        @Override
        protected PlanNode transform(final OrderPlanNode theNode) {
            final OrderPlanNode.OrderPlanNodeBuilder aBuilder = theNode.toBuilder();

            unaryVisit(theNode, aBuilder);

            final ConstantExpressionOptimization aExprOptimizer =
                new ConstantExpressionOptimization(mOptimizationContext.getReader().getMappings(),
                                                   theNode.getArg().getAllVars()::contains,
                                                   theNode.getArg().getAssuredVars()::contains,
                                                   getConstants(theNode.getArg().getAssuredVars()::contains));

            // Keys are removed from this new list, so the node's own order list is never modified.
            final List<OrderBy> orders = new ArrayList<>(theNode.getOrder());

            for (Iterator<OrderBy> iter = orders.iterator(); iter.hasNext(); ) {
                final OrderBy current = iter.next();
                final Expression orderByExpr = Expressions.apply(current.getExpression(), aExprOptimizer);
                // A constant or type-error sort key has the same value in every row, so it
                // contributes nothing to the ordering.
                if (isConstant(orderByExpr) || Expressions.isTypeError(orderByExpr)) {
                    // throw away the constant sort since the argument result is constant in this variable
                    iter.remove();
                }
            }

            // When every sort key has been removed, the order node is dropped and its transformed
            // argument is returned.
            if (orders.isEmpty()) {
                // no sorting required so just move to the argument
                return aBuilder.getArg();
            }
            else {
                // a sorting condition remains so use results with the evaluated sort order
                return aBuilder.orderBy(orders).build();
            }
        }

        @Override
        protected PlanNode transform(final FilterPlanNode theNode) {
            final FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();

            unaryVisit(theNode, aBuilder);

            Expression aCondition = theNode.getConstraint();

            // The child is still visited, but a condition that depends on variables bound outside
            // the service argument is kept exactly as written.
            if (mSkipInsideService.test(aCondition, theNode.getArg())) {
                return aBuilder.build();
            }

            // initialize the BooleanFunction objects for this condition
            aCondition.accept(mInitializeFunctions);

            // attempt to evaluate the condition
            final ConstantExpressionOptimization aExprOptimizer =
                new ConstantExpressionOptimization(mOptimizationContext.getReader().getMappings(),
                                                   theNode.getArg().getAllVars()::contains,
                                                   theNode.getArg().getAssuredVars()::contains,
                                                   getConstants(aBuilder.getArg().getAssuredVars()::contains));

            aCondition = Expressions.apply(aCondition, aExprOptimizer);

            // A null condition counts as true. A constant or type error is evaluated with no
            // bindings and reduced to its effective boolean value; only true keeps the rows, while
            // false or error produces an empty node.
            if (aCondition == null || isConstant(aCondition) || Expressions.isTypeError(aCondition)) {
                final ValueOrError.Boolean aResult =
                    aCondition == null ? ValueOrError.Boolean.True : EvalUtil.ebv(aCondition.evaluate(null));

                mTransformed = true;

                // removed unnecessary filter or transform to EmptyNode
                return aResult.isTrue()
                    ? aBuilder.getArg()
                    : createEmpty();
            }
            else {
                // still constraints left
                mTransformed |= aExprOptimizer.evaluatedConstantExpressions();
                return aBuilder.constraint(aCondition).build();
            }
        }

        /**
         * Determine whether the given expression is a constant.
         */
        private boolean isConstant(final Expression theCondition) {
            return theCondition instanceof Constant;
        }

        @Override
        protected void binaryVisit(BinaryPlanNode theOldNode, final BinaryPlanNodeBuilder<?> theBuilder) {
            // The two branches are visited one after the other against the same shared map, so
            // each branch's constants are copied out and the map is cleared before the right
            // branch runs; otherwise right-side constants would mix with the left's. The same
            // constant for one variable from both branches is not a clash here: two different
            // values simply leave the variable out.
            currentParent(theOldNode);

            final PlanNode aNode = transformChild(theBuilder.getLeft());

            // save the left branch constant expressions
            Map<Integer, Constant> leftVarToConstants = new HashMap<>(mVarToConstant);
            Set<Integer> leftErrors = new HashSet<>(mErrorVars);

            // clear the map so it can be used by the right branch
            mVarToConstant.clear();
            mErrorVars.clear();

            theBuilder.left(aNode)
                .right(transformChild(theBuilder.getRight()));

            // save the right branch constants
            Map<Integer, Constant> rightVarToConstants = new HashMap<>(mVarToConstant);
            Set<Integer> rightErrors = new HashSet<>(mErrorVars);

            // clear to prepare for parent nodes needs
            mVarToConstant.clear();
            mErrorVars.clear();

            // re-initialize the map with variables that are exclusive to one branch or the other or are assigned the same constant value
            leftVarToConstants.entrySet().stream()
                .filter(e -> rightVarToConstants.containsKey(e.getKey()) || !theBuilder.getRight().getAllVars().contains(e.getKey()))
                .forEach(e -> mVarToConstant.put(e.getKey(), e.getValue()));

            rightVarToConstants.entrySet().stream()
                .filter(e -> leftVarToConstants.containsKey(e.getKey()) || !theBuilder.getLeft().getAllVars().contains(e.getKey()))
                .forEach(e -> {
                    final Constant c = mVarToConstant.get(e.getKey());
                    if (c != null && !c.equals(e.getValue())) {
                        mVarToConstant.remove(e.getKey());
                    }
                    else {
                        mVarToConstant.put(e.getKey(), e.getValue());
                    }
                });

            // Error variables follow the same rule as constants: they are kept if both branches
            // record them, or if only one branch mentions the variable.
            rightErrors.stream()
                .filter(v -> leftErrors.contains(v) || !theBuilder.getLeft().getAllVars().contains(v))
                .forEach(mErrorVars::add);

            leftErrors.stream()
                .filter(v -> rightErrors.contains(v) || !theBuilder.getRight().getAllVars().contains(v))
                .forEach(mErrorVars::add);

            resetParent();
        }

        @Override
        protected PlanNode transform(final JoinPlanNode theNode) {
            final JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();

            binaryVisit(theNode, aBuilder);

            if (theNode.getConstraint() != null) {
                Expression aCondition = theNode.getConstraint();

                final ConstantExpressionOptimization aExprOptimizer =
                    new ConstantExpressionOptimization(mOptimizationContext.getReader().getMappings(), theNode.getAllVars()::contains, theNode.getAssuredVars()::contains, getConstants());

                aCondition = Expressions.apply(aCondition, aExprOptimizer);

                if (aCondition != null && !isConstant(aCondition) && !Expressions.isTypeError(aCondition)) {
                    mTransformed |= aExprOptimizer.evaluatedConstantExpressions();
                    aBuilder.constraint(aCondition);
                }
                else {
                    // reduce the constraint to a ValueOrError
                    final ValueOrError.Boolean aResult =
                        aCondition == null ? ValueOrError.Boolean.True : EvalUtil.ebv(aCondition.evaluate(null));

                    mTransformed = true;

                    // The constraint has been reduced to a single value, so it is removed from the
                    // join.
                    aBuilder.constraint(null);

                    // For an outer join, a right side that can never match contributes no
                    // bindings, so it is replaced by an empty node.
                    if ((aResult.isFalse() || aResult.isError()) && theNode.isOuter()) {
                        // a constant false (or type error) on the right in an optional join can be converted into an empty node
                        aBuilder.right(createEmpty());
                    }
                }
            }

            return aBuilder.build();
        }

        @Override
        protected PlanNode transform(final BindPlanNode theNode) {
            final BindPlanNode.BindPlanNodeBuilder aBuilder = theNode.toBuilder();

            unaryVisit(theNode, aBuilder);

            final MutableBoolean aChanged = new MutableBoolean(false);
            final MutableBoolean aClash = new MutableBoolean(false);
            // This is a mutable copy that grows as each binding is processed, so a later binding
            // may refer to a variable bound earlier in the same node. The assured set is not
            // extended. A variable whose value is a type error is not added to it.
            final Set<Integer> boundVars = Sets.newHashSet(aBuilder.getArg().getAllVars());
            final Set<Integer> assuredVars = aBuilder.getArg().getAssuredVars();

            theNode.getBindings().forEach((var, expr) -> {
                if (mSkipInsideService.test(expr, aBuilder.getArg())) {
                    aBuilder.bindTo(var, expr);
                    boundVars.add(var);
                } else {
                    final ConstantExpressionOptimization aExprOptimizer =
                        new ConstantExpressionOptimization(mOptimizationContext.getReader().getMappings(),
                            boundVars::contains,
                            assuredVars::contains,
                            getConstants(aBuilder.getArg().getAssuredVars()::contains));

                     final Expression optimized = Expressions.apply(expr, aExprOptimizer);

                    aChanged.setValue(aChanged.booleanValue() || aExprOptimizer.evaluatedConstantExpressions());

                     aBuilder.bindTo(var, optimized);

                    // if the result is constant, then update the var so that it can be used by parent nodes
                    if (isConstant(optimized)) {
                        try {
                            addConstant(var, (Constant) optimized);
                        } catch (ValueClash e) {
                            // This returns from the lambda only, so the remaining bindings are
                            // still processed. The clash is recorded in aClash, which
                            // turns this node into an empty node below.
                            aClash.setTrue();
                            return;
                        }
                    }

                    // we record error values since they will produce an error in subsequent expressions so it's best to elide the expressions
                    if (!Expressions.isTypeError(optimized)) {
                        boundVars.add(var);
                    }
                    else {
                        addError(var);
                    }
                }
            });

            // Only a clash among this node's own bindings empties it. addConstant also sets
            // mConstantClash, so getReuseDecisionFunction returns NEVER_REUSE.
            if (aClash.booleanValue()) {
                return createEmpty();
            }

            mTransformed |= aChanged.booleanValue();

            return aBuilder.build();
        }

        @Override
        protected PlanNode transform(final ValuesPlanNode theNode) {
            // record any singleton binding as a constant assignment
            if (theNode.getBindings().size() == 1) {
                final ValuesPlanNode.Bindings aBindings = theNode.getBindings().get(0);

                for (final ValuesPlanNode.Binding aBinding : aBindings) {
                    try {
                        addConstant(aBinding.getVariable(),
                                    Expressions.constant(aBinding.getValue(),
                                                         mOptimizationContext.getExecutionContext().getMappings().add(aBinding.getValue())));
                    } catch (ValueClash e) {
                        return createEmpty();
                    }
                }
            }

            // The node itself is still transformed normally; the step above only records
            // constants.
            return super.transform(theNode);
        }

        @Override
        protected PlanNode transform(final ProjectionPlanNode theNode) {
            // The inner constants are collected in a throwaway map and discarded; the outer map is
            // put back unchanged.
            if (theNode.getProjection().isMultiplexed()) {
                // since the substitutions can result in a variable having multiple values at a given point, then we need to ignore constants from below so return early
                final Map<Integer, Constant> old = mVarToConstant;

                mVarToConstant = new HashMap<>();

                final PlanNode transformed = super.transform(theNode);

                mVarToConstant = old;

                return transformed;
            }

            final ProjectionPlanNode.ProjectionPlanNodeBuilder aBuilder = theNode.toBuilder();
            Map<Integer, Constant> outerMap = mVarToConstant;
            // A fresh map collects only the constants produced by the argument, so projection
            // sources are matched against the inner scope and not against outer constants.
            mVarToConstant = new HashMap<>();
            unaryVisit(theNode, aBuilder);
            Map<Integer, Constant> projectedVars = new HashMap<>();

            for (ProjectionExpression expr : theNode.getProjection()) {
                for (final ProjectionElement elem : expr) {
                    QueryTerm source = elem.getProjectionSource();
                    try {
                        if (source.isVariable() && mVarToConstant.containsKey(source.getName())) {
                            // Two projection elements targeting the same variable with different
                            // constants clash in the inner map.
                            addConstant(elem.getProjectionTarget(), mVarToConstant.get(source.getName()));
                            projectedVars.put(elem.getProjectionTarget(), mVarToConstant.get(source.getName()));
                        } else if (source.isConstant()) {
                            // since the value is constant, we don't have to worry about being multiplexed
                            addConstant(elem.getProjectionTarget(), (Constant) source);
                            projectedVars.put(elem.getProjectionTarget(), (Constant) source);
                        }
                    }
                    catch (ValueClash clash) {
                        // the variable is resolved to two different constants, so no result is possible
                        return createEmpty();
                    }
                }
            }

            // restore the outer constants, then overlay any that were projected
            mVarToConstant = outerMap;

            // Projected constants are merged back into the outer scope. An outer constant that
            // differs for the same variable means no row can match.
            for (Map.Entry<Integer, Constant> e : projectedVars.entrySet()) {
                try {
                    addConstant(e.getKey(), e.getValue());
                } catch (ValueClash clash) {
                    // the variable is resolved to two different constants, so no result is possible
                    return createEmpty();
                }
            }

            return aBuilder.build();
        }

        @Override
        protected PlanNode transform(final ServicePlanNode theNode) {
            mInsideService = true;
            try {
                // The flag is cleared in finally so that it is reset even if the transform throws.
                return super.transform(theNode);
            } finally {
                mInsideService = false;
            }
        }

        @Override
        protected ModifyPlanNode.ModifyPlanNodeBuilder transformDeleteAndInsert(final ModifyPlanNode theNode) {
            // the DELETE/INSERT patterns are left untouched since their variables may not be bound depending on the data
            return theNode.toBuilder();
        }

        @Override
        protected ReuseDecisionFunction getReuseDecisionFunction() {
            // Plans rewritten using constants depend on those exact values, so they must not be
            // reused.
            if (mConstantClash) {
                return ReuseDecisionFunctions.NEVER_REUSE;
            }
            else {
                return mTransformed ? ReuseDecisionFunctions.NEVER_REUSE : ReuseDecisionFunctions.ALWAYS_REUSE;
            }
        }
    }
}
