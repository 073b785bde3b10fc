package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.impl.LeanSolutionFactory;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Bound;
import com.selrobex.drasator.plan.filter.expr.Coalesce;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.If;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.AllowsUnboundVariables;
import com.selrobex.drasator.plan.filter.functions.datetime.Now;
import com.drasator.stark.Value;
import com.drasator.stark.impl.BooleanLiteral;

import java.util.List;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * Optimize constant expressions in filters
 */
final class ConstantExpressionOptimization extends ParentAwareExpressionVisitor {

    /**
     * A boolean that indicates whether a constant expression has been evaluated
     */
    private boolean mEvaluatedConstantExpr = false; 

    /**
     * Stores all the mappings the Evaluator is aware of
     */
    private final MappingDictionary mMappings;

    /**
     * A constant, empty valuesolution
     */
    private final ValueSolution mEmpty;

    /**
     * A predicate that indicates whether a variable is bound, used for unused variable elimination
     */
    private final IntPredicate mIsVarBound;

    /**
     * A predicate that indicates whether all solutions are guaranteed to bind a particular variable
     */
    private final IntPredicate mIsVarAssured;

    /**
     * A function which converts variables to constants/expressions
     */
    private final IntFunction<Optional<Expression>> mVarToConstant;

    /**
     * Create a {@link ConstantExpressionOptimization}
     * 
     * @param theMappings the mappings for the query
     * @param theIsVarBound a predicate which indicates whether the variable is bound
     * @param theIsVarAssured a predicate which indicates whether all solutions are guaranteed to bind the variable
     */
    ConstantExpressionOptimization(final MappingDictionary theMappings,
                                   final IntPredicate theIsVarBound,
                                   final IntPredicate theIsVarAssured) {
        this(theMappings, theIsVarBound, theIsVarAssured, n -> Optional.empty());
    }

    /**
     * Create a {@link ConstantExpressionOptimization}
     * 
     * @param theMappings the mappings for the query
     * @param theIsVarBound a predicate which indicates whether the variable is bound
     * @param theIsVarAssured a predicate which indicates whether all solutions are guaranteed to bind the variable
     * @param theVarToConstant a function which provides a constant/expr provided we can infer one
     */
    ConstantExpressionOptimization(final MappingDictionary theMappings,
                                   final IntPredicate theIsVarBound,
                                   final IntPredicate theIsVarAssured,
                                   final IntFunction<Optional<Expression>> theVarToConstant) {
        mMappings   = theMappings;
        // Folded expressions are evaluated against this empty solution, which works because all
        // their arguments are constants.
        mEmpty      = new ValueSolution(LeanSolutionFactory.EMPTY_SOLUTION, theMappings);
        mIsVarBound = theIsVarBound;
        mIsVarAssured = theIsVarAssured;
        mVarToConstant = theVarToConstant;
    }

    /**
     * Returns whether constant expressions were evaluated
     * @return true if constant expression were identified
     */
    boolean evaluatedConstantExpressions() {
        return mEvaluatedConstantExpr;
    }

    /**
     * Whether the expression is a constant or the NOW() function.
     *
     * @param expr the expression to test
     * @return true if the expression is constant
     */
    private boolean isConstant(final Expression expr) {
        return expr instanceof Constant || expr instanceof Now;
    }

    /**
     * Visit an expression's arguments to determine if the expression can be evaluated as a constant expression
     *
     * <p>Possible substitutions may occur during this process if the expression has type error arguments</p>
     *
     * @param theExpr the expression to visit
     */
    private void analyzeArguments(final Expression theExpr) {
        // Callers must not pass a type-error node itself. A type error is only ever substituted
        // for the expression, never folded again.
        assert !Expressions.isTypeError(theExpr) : "This method should not deal with functions which tolerate unbound inputs";

        // An argument-less expression is folded only when it is a Constant or NOW(). Any other
        // function with no arguments keeps aCanEval false and is left as is.
        boolean aCanEval = isConstant(theExpr) || theExpr.getArgs().size() > 0;

        // Now check the arguments of the expression to see if this expression is constant
        for (Expression aArg : theExpr.getArgs()) {
            // One non-constant argument is enough to keep the expression unevaluated, but the loop
            // continues so that a later type-error argument is still caught.
            aCanEval &= isConstant(aArg);

            if (Expressions.isTypeError(aArg)) {
                // If any of the arguments are type errors, the whole expression results in a type error
                replace(theExpr, Expressions.typeError());
                return;
            }
        }

        if (aCanEval) {
            // The entire expression can be evaluated, to a value or type error
            ValueOrError aNewValue = theExpr.evaluate(mEmpty);
            if (!aNewValue.isError()) {
                replace(theExpr, aNewValue.value());
            }
            else {
                // These functions may produce an error only because an argument was unbound, so
                // the original expression is kept rather than turned into a type error.
                if (theExpr instanceof AllowsUnboundVariables) {
                    // If the function allows for unbound variables, the evaluation
                    // of unbound variables caused the type error, so we can bail out
                    return;
                }

                replace(theExpr, Expressions.typeError());
            }
        }
    }

    private void replace(final Expression expr, final Expression newExpr) {
        mEvaluatedConstantExpr = true;
        // Any replacement, including one by a type error, counts as having evaluated a constant
        // expression.
        getParent().replaceArg(expr, newExpr);
    }

    private void replace(final Expression expr, final Value val) {
        // The folded value is added to the mappings so the new constant carries an id, like the
        // other constants in the plan.
        replace(expr, Expressions.constant(val, mMappings.add(val)));
    }

    @Override
    public void visitWithArgs(final Expression theExpr) {
        // Functions that tolerate unbound inputs are not descended into, so their variables are
        // never turned into type errors by visit(Variable).
        if (theExpr instanceof AllowsUnboundVariables) {
            return;
        }

        // Children are visited first, so analyzeArguments sees arguments that are already folded.
        super.visitWithArgs(theExpr);

        analyzeArguments(theExpr);
    }

    @Override
    public void visit(final Exists theExpression) {
        // EXISTS is never folded itself. Only its arguments are optimized.
        super.visitWithArgs(theExpression);
    }

    @Override
    public void visit(final Coalesce theExpression) {
        super.visitWithArgs(theExpression);

        final List<Expression> args = Lists.newArrayList();

        for (Expression arg : theExpression.getArgs()) {
            if (Expressions.isTypeError(arg)) {
                // type errors are dropped from the arguments
                continue;
            }
            else if (isConstant(arg)) {
                final ValueOrError result = arg.evaluate(mEmpty);
                // A constant folds the whole COALESCE only when no surviving argument precedes it.
                // For example, COALESCE(error, 5, ?x) becomes 5, while COALESCE(?x, 5) is kept.
                if (!result.isError() && args.isEmpty()) {
                    replace(theExpression, result.value());
                    return;
                }
            }

            args.add(arg);
        }

        // Every argument was a type error, so COALESCE has nothing to return.
        if (args.isEmpty()) {
            replace(theExpression, Expressions.typeError());
        }
        else if (args.size() == 1) {
            // A single surviving argument is the result of COALESCE, so the wrapper is dropped.
            replace(theExpression, args.get(0));
        }
        else if (args.size() < theExpression.getArgs().size()) {
            replace(theExpression, Expressions.coalesce(args));
        }
    }

    @Override
    public void visit(final If theExpr) {
        super.visitWithArgs(theExpr);

        if (Expressions.isTypeError(theExpr.getFirstArg())) {
            replace(theExpr, Expressions.typeError());
        }
        else {
            if (isConstant(theExpr.getFirstArg())) {
                final ValueOrError result = theExpr.getFirstArg().evaluate(mEmpty);
                if (result.isError()) {
                    replace(theExpr, Expressions.typeError());
                }
                else {
                    // With a constant condition, the untaken branch is discarded entirely. For
                    // example, IF(true, ?a, ?b) becomes ?a.
                    replace(theExpr, EvalUtil.ebv(result).isTrue() ? theExpr.getSecondArg() : theExpr.getThirdArg());
                }
            }
            // else nothing to do
        }
    }

    @Override
    public void visit(final Bound theExpr) {
        super.visitWithArgs(theExpr);

        if (Expressions.isTypeError(theExpr.getArg())) {
            // A type-error argument here comes from an unbound variable in visit(Variable), so
            // BOUND is false rather than an error.
            replace(theExpr, Expressions.False(mMappings));
        }
        else if (isConstant(theExpr.getArg())) {
            // The variable was replaced by a constant, which means it is bound.
            replace(theExpr, Expressions.True(mMappings));
        }
    }

    @Override
    public void visit(final SameTerm theExpr) {
        super.visitWithArgs(theExpr);

        final Expression first = theExpr.getArgs().get(0);
        final Expression second = theExpr.getArgs().get(1);

        // Unlike most functions, sameTerm on a type-error argument is folded to false rather than
        // to a type error.
        if (Expressions.isTypeError(first) || Expressions.isTypeError(second)) {
            // If either of the arguments are type errors, the expression evaluates to false
            replace(theExpr, Expressions.False(mMappings));
        }
        else {
            if (first.equals(second)) {
                // this technically isn't correct if either argument is a variable that isn't necessarily bound -- a sameTerm(?x, ?x) needs to raise a type error if it is unbound
                // however, if the binding comes from some join, it follows that every solution is guaranteed to bind ?x assuming it appears in the remaining patterns

                final boolean constants = Expressions.isConstant(first);
                // Identical arguments are only folded to true when they cannot be unbound, that is
                // when they are constants or variables that every solution binds.
                if (constants || (Expressions.isVariable(first) && mIsVarAssured.test(((Variable) first).getName()))) {

                    replace(theExpr, Expressions.True(mMappings));
                    return;
                }
            }

            analyzeArguments(theExpr);
        }
    }

    @Override
    public void visit(final And theExpr) {
        super.visitWithArgs(theExpr);

        final boolean aLeftError = Expressions.isTypeError(theExpr.getFirstArg());
        final boolean aRightError = Expressions.isTypeError(theExpr.getSecondArg());

        // Only Constant counts here, not NOW(). isTrue evaluates without a solution and is only
        // called on these Constant operands.
        final boolean aLeftConst = theExpr.getFirstArg() instanceof Constant;
        final boolean aRightConst = theExpr.getSecondArg() instanceof Constant;

        if (aLeftError) {
            if (aRightError) {
                // Neither operand has a valid EBV, so the expression is a type error
                replace(theExpr, Expressions.typeError());
                return;
            }
            else if (aRightConst) {
                // error && true is an error, and error && false is false.
                if (isTrue(theExpr.getSecondArg())) {
                    // If the expression evaluates to true, and the other argument is a type error, the call results in a type error
                    replace(theExpr, Expressions.typeError());
                }
                else {
                    // If the expression evaluates to false, the other argument has no affect on the outcome
                    replace(theExpr, Expressions.constant(BooleanLiteral.FALSE, mMappings.add(BooleanLiteral.FALSE)));
                }

                return;
            }
        }
        
        if (aRightError && aLeftConst) {
            if (isTrue(theExpr.getFirstArg())) {
                replace(theExpr, Expressions.typeError());
            }
            else {
                replace(theExpr, Expressions.False(mMappings));
            }
        }
        else {
            if (aLeftConst) {
                if (aRightConst) {
                    replace(theExpr, (isTrue(theExpr.getFirstArg()) && isTrue(theExpr.getSecondArg())) ? Expressions.True(mMappings) : Expressions.False(mMappings));
                }
                else {
                    // true && x reduces to x, and false && x reduces to false.
                    replace(theExpr, isTrue(theExpr.getFirstArg()) ? theExpr.getSecondArg() : Expressions.False(mMappings));
                }
            }
            else if (aRightConst) {
                replace(theExpr, isTrue(theExpr.getSecondArg()) ? theExpr.getFirstArg() : Expressions.False(mMappings));
            }
        }
    }

    @Override
    public void visit(final Or theExpr) {
        super.visitWithArgs(theExpr);

        final boolean aLeftError = Expressions.isTypeError(theExpr.getFirstArg());
        final boolean aRightError = Expressions.isTypeError(theExpr.getSecondArg());

        final boolean aLeftConst = theExpr.getFirstArg() instanceof Constant;
        final boolean aRightConst = theExpr.getSecondArg() instanceof Constant;

        if (aLeftError) {
            if (aRightError) {
                // Neither operand has a valid EBV, so the expression is a type error
                replace(theExpr, Expressions.typeError());
                return;
            }
            else if (aRightConst) {
                // If the expression evaluates to true, then the type error has no affect on the outcome
                // If the expression evaluates to false, and the other argument is a type error, the call results in a type error
                replace(theExpr, isTrue(theExpr.getSecondArg()) ? Expressions.True() : Expressions.typeError());
                return;
            }
        }
        
        if (aRightError && aLeftConst) {
            replace(theExpr, isTrue(theExpr.getFirstArg()) ? Expressions.True() : Expressions.typeError());
        }
        else {
            if (aLeftConst) {
                if (aRightConst) {
                    replace(theExpr, (!isTrue(theExpr.getFirstArg()) && !isTrue(theExpr.getSecondArg())) ? Expressions.False(mMappings) : Expressions.True(mMappings));
                }
                else {
                    // true || x reduces to true, and false || x reduces to x.
                    replace(theExpr, isTrue(theExpr.getFirstArg()) ? Expressions.True(mMappings) : theExpr.getSecondArg());
                }
            }
            else if (aRightConst) {
                replace(theExpr, isTrue(theExpr.getSecondArg()) ? Expressions.True(mMappings) : theExpr.getFirstArg());
            }
        }
    }

    @Override
    public void visit(final Compare compare) {
        // The arguments are read before the children are visited, so the equality test compares
        // unfolded arguments.
        final Expression first = compare.getFirstArg();
        final Expression second = compare.getSecondArg();

        if (compare.getOp() == Compare.Op.EQ && first.equals(second)) {
            // this technically isn't correct if either argument is a variable that isn't necessarily bound -- a (?x = ?x) needs to raise a type error if ?x is unbound

            final boolean constants = Expressions.isConstant(first);
            if (constants || (Expressions.isVariable(first) && mIsVarAssured.test(((Variable) first).getName()))) {
                // once necessary (in)equality is established: the rule of thumb is that if it's a constant expression: then it's always the same.
                // otherwise: conservatively compare them if they're variables
                getParent().replaceArg(compare, Expressions.True(mMappings));
                return;
            }
        }

        // This runs this class's override, so the comparison is folded after its children.
        visitWithArgs(compare);
    }
    
    private static boolean isTrue(Expression theExpr) {
        // A null solution is passed. This holds only because callers pass Constant expressions,
        // which need no bindings.
        return EvalUtil.ebv(theExpr.evaluate(null)).isTrue();
    }

    @Override
    public void visit(final Variable theVar) {
        // This check removes filters containing variables which are not bound,
        // it must be done in this optimization rather than being built into each expression
        // so that unbound vars with a holistic view are caught

        if (!mIsVarBound.test(theVar.getName())) {
            // The type error then propagates upward through the rules above, for example making
            // BOUND false or removing an AND.
            replace(theVar, Expressions.typeError());
        }
        else {
            // A bound variable may still be replaced when a constant or expression can be inferred
            // for it. The default constructor never supplies one.
            mVarToConstant.apply(theVar.getName())
                          .ifPresent(c -> replace(theVar, c));
        }
    }
}
