/*
 * Estimates the fraction of bindings, from 0 to 1, that pass a filter expression by visiting the
 * expression tree. Each visit writes its estimate into one mutable field; composite expressions
 * evaluate their children through a helper that saves and restores that field, then combine the
 * child results. Comparisons are classed by whether each side is a constant, an expression over
 * exactly one variable, or something else. Only equality between a variable and a constant uses
 * index statistics, where the estimated count of matching triples is divided by the index size.
 * Every other case uses fixed guesses.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.statistics.TriplePatternStatistics;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.CancellableExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Coalesce;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.DefaultCompare;
import com.selrobex.drasator.plan.filter.expr.If;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.string.Contains;
import com.selrobex.drasator.plan.filter.functions.string.ContainsIgnoreCase;
import com.selrobex.drasator.plan.filter.functions.string.EndsWith;
import com.selrobex.drasator.plan.filter.functions.string.EqualsIgnoreCase;
import com.selrobex.drasator.plan.filter.functions.string.Regex;
import com.selrobex.drasator.plan.filter.functions.string.StartsWith;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.drasator.stark.impl.BooleanLiteral;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * Estimates the fraction of bindings that pass a filter expression
 */
public final class FilterSelectivityEstimator extends BaseExpressionVisitor {

    /**
     * Entry point: the estimate for the whole expression is whatever the visit leaves in
     * mSelectivity, which starts at 1.0.
     */
    public static double estimateSelectivity(IndexReader theReader, PlanVarInfo theInfo, Expression theExpression, CancelCheck theCancelCheck) {
        FilterSelectivityEstimator aEstimator = new FilterSelectivityEstimator(theReader, theInfo, theCancelCheck);
        theExpression.accept(aEstimator);
        return aEstimator.mSelectivity;
    }

    /**
     * Result of the most recent visit; visits that do not assign it leave the value it had before.
     */
    private double mSelectivity = 1.0;

    private final PlanVarInfo mVarInfo;

    private final IndexReader mReader;

    private final CancelCheck mCancelCheck;

    private FilterSelectivityEstimator(IndexReader theReader, PlanVarInfo theVarInfo, CancelCheck theCheck) {
        mReader = theReader;
        mVarInfo = theVarInfo;
        mCancelCheck = theCheck;
    }

    /**
     * Runs a nested visit from a clean 1 and restores the caller's value afterwards, so evaluating
     * one child never overwrites a result already computed for a sibling or parent.
     */
    private double selectivity(Expression theNode) {
        double aCurr = mSelectivity;
        mSelectivity = 1;
        theNode.accept(this);
        double aResult = mSelectivity;
        mSelectivity = aCurr;
        return aResult;
    }

    @Override
    protected void defaultVisit(Expression theProvider) {
        // Any expression type without its own handler is assumed to pass half of the bindings.
        mSelectivity = 0.5;
    }

    @Override
    public void visit(Variable theExpr) {
    }

    @Override
    public void visit(Constant theExpr) {
    }

    @Override
    public void visit(Not theExpr) {
        // Complement of the operand, for example an operand at 0.1 gives 0.9.
        mSelectivity = 1 - selectivity(theExpr.getArg());
    }

    @Override
    public void visit(SameTerm theExpr) {
        // SameTerm is estimated as an equality test between its first two arguments.
        mSelectivity = comparisonSelectivity(theExpr.getArgs().get(0), theExpr.getArgs().get(1), Compare.Op.EQ);
    }

    /**
     * A side counts as a variable when it is any expression containing exactly one variable
     * occurrence, so a function applied to one variable is estimated like the variable itself.
     */
    private double comparisonSelectivity(Expression theLeft, Expression theRight, Compare.Op theOp) {
        Constant aLeftConstant = Expressions.isConstant(theLeft) ? (Constant) theLeft : null;
        Constant aRightConstant = Expressions.isConstant(theRight) ? (Constant) theRight : null;
        Variable aLeftVar = getSingleVarFunctionArgument(theLeft);
        Variable aRightVar = getSingleVarFunctionArgument(theRight);


            boolean aLeftIsConstant = aLeftConstant != null;
            boolean aRightIsConstant = aRightConstant != null;
            boolean aLeftIsVar = aLeftVar != null;
            boolean aRightIsVar = aRightVar != null;

            if ((aLeftIsConstant || aLeftIsVar) && (aRightIsConstant || aRightIsVar)) {
                if (aLeftIsConstant && aRightIsConstant) {
                    // case 1: both are constants
                    long aLeftIndex = ((ProvidesLong) theLeft).longValue(null);
                    long aRightIndex = ((ProvidesLong) theRight).longValue(null);

                    switch (theOp) {
                        case GT:
                        case LT:
                        case LTE:
                        case GTE:
                            // constant-constant ordering comparisons are evaluated directly
                            return DefaultCompare.isTrue(null, theOp, theLeft, theRight, LiteralComparator.EXTENDED).isTrue() ? 1.0 : 0.0;
                        case EQ:
                            return aLeftIndex == aRightIndex ? 1.0 : 0.0;
                        case NE:
                            return aLeftIndex == aRightIndex ? 0.0 : 1.0;
                        default:
                            return 0.0;
                    }
                }
                else if (aLeftIsConstant || aRightIsConstant) {
                    // case 2: one is constant the second is a variable
                    int aVar = (aLeftIsVar ? aLeftVar : aRightVar).getName();
                    long aConst = aRightIsConstant ? ((ProvidesLong) theRight).longValue(null) : ((ProvidesLong) theLeft).longValue(null);

                    switch (theOp) {
                        case EQ:
                            return estimateVarEqualsConstantSelectivity(aVar, aConst);
                        case NE:
                            // Complement of the equality estimate, for example 0.02 for equality
                            // gives 0.98 for inequality.
                            return 1 - estimateVarEqualsConstantSelectivity(aVar, aConst);
                        case GT:
                        case GTE:
                        case LT:
                        case LTE:
                            // Range comparisons against a constant use a fixed guess of 0.1
                            // without consulting statistics.
                            return 0.1;
                        default:
                            return 0.0;
                    }
                }
                else {
                    // case 3: both are variables
                    return 0.5;
                }
            }
            else {
                // case 4: one or both are other expressions, conservative estimate
                return 0.5;
            }
        }


    /**
     * Returns the only variable occurring in the expression, or null when there is none or more
     * than one occurrence; a second occurrence, even of the same variable such as in ?x + ?x,
     * resets the counter to -1 through setAndCancel.
     */
    private Variable getSingleVarFunctionArgument(Expression theRoot) {
        MutableInt aVar = new MutableInt(-1);
        theRoot.accept(new CancellableExpressionVisitor(aVar) {
            @Override
            public void visit(Variable theVar) {
                if (aVar.getValue() < 0) {
                    aVar.setValue(theVar.getName());
                }
                else {
                    setAndCancel(-1);
                }
            }
        });
        // The -1 sentinel means no single variable was found; otherwise a fresh Variable term is
        // built from the recorded name.
        return aVar.getValue() >= 0 ? Expressions.variable(aVar.getValue()) : null;
    }

    @Override
    public void visit(And theExpr) {
        // Conjunction takes the lower of the two estimates, for example 0.1 and 0.5 give 0.1,
        // rather than multiplying them.
        mSelectivity = Math.min(selectivity(theExpr.getFirstArg()), selectivity(theExpr.getSecondArg()));
    }

    @Override
    public void visit(Or theExpr) {
        // Disjunction takes the higher of the two estimates, for example 0.1 and 0.5 give 0.5.
        mSelectivity = Math.max(selectivity(theExpr.getFirstArg()), selectivity(theExpr.getSecondArg()));
    }

    @Override
    public void visit(Compare theExpr) {
        mSelectivity = comparisonSelectivity(theExpr.getFirstArg(), theExpr.getSecondArg(), theExpr.getOp());
    }

    @Override
    public void visit(If theIf) {
        // Only the condition of the If contributes; the branch expressions are not visited.
        mSelectivity = selectivity(theIf.getFirstArg());
    }

    @Override
    public void visit(Coalesce theExpr) {
    }

    @Override
    public void visit(In theExpr) {
        // An IN list is estimated as the most selective single equality among its values; an empty
        // list yields 0.
        double aSel = 0;
        for (Expression aProvider : theExpr.getExprList()) {
            double aValSel = comparisonSelectivity(theExpr.getExpr(), aProvider, Compare.Op.EQ);
            if (aValSel > aSel) {
                aSel = aValSel;
            }
        }
        mSelectivity = aSel;
    }

    @Override
    public void visit(StringFunction theExpr) {
        if (theExpr instanceof EqualsIgnoreCase) {
            // Case-insensitive equality is estimated like a plain equality between its first two
            // arguments.
            mSelectivity = comparisonSelectivity(theExpr.getArgs().get(0), theExpr.getArgs().get(1), Compare.Op.EQ);
        }
        else if (theExpr instanceof Contains ||
                 theExpr instanceof ContainsIgnoreCase ||
                 theExpr instanceof Regex ||
                 theExpr instanceof EndsWith) {
            // arbitrary guess
            mSelectivity = 0.01;
        }
        else if (theExpr instanceof StartsWith) {
            mSelectivity = 0.1;
        }
        else {
            // other functions, average case estimate
            super.visit(theExpr);
        }
    }

    @Override
    public void visit(Root theExpr) {
        // Root visits its argument directly instead of going through selectivity(), so the child's
        // result becomes this visit's result.
        theExpr.getArg().accept(this);
    }


    /**
     * Placeholder variables that fill the unconstrained positions of the triple patterns passed to
     * the statistics.
     */
    static final QueryTerm one = Expressions.variable(1);
    static final QueryTerm two = Expressions.variable(2);
    static final QueryTerm three = Expressions.variable(3);

    /**
     * Estimates the selectivity of var = const by placing the constant in the position the
     * variable takes in the plan and dividing the estimated match count by the index size, for
     * example 200 matches out of 10,000 triples gives 0.02.
     */
    private double estimateVarEqualsConstantSelectivity(int theVar, long theConst) {
        long aSize = mReader.estimatedSize();
        QueryTerm aConstant = Expressions.constant(BooleanLiteral.TRUE, theConst);

        if (aSize == 0) {
            // An empty index returns 0 before any statistics lookup, which also avoids dividing by
            // zero.
            return 0.0;
        }

        if (mVarInfo == null) {
            // Without variable info the position is unknown, so the estimate falls back to 0.5.
            return 0.5;
        }

        TriplePatternStatistics aStats = mReader.getStatistics().getTriplePatternStatistics();

        if (mVarInfo.isSubject(theVar)) {
            return aStats.estimate(mReader, aConstant, one, two, QuadContexts.LOCAL, mCancelCheck).value() / (double) aSize;
        }
        else if (mVarInfo.isPredicate(theVar)) {
            return aStats.estimate(mReader, one, aConstant, two, QuadContexts.LOCAL, mCancelCheck).value() / (double) aSize;
        }
        else if (mVarInfo.isObject(theVar)) {
            return aStats.estimate(mReader, one, two, aConstant, QuadContexts.LOCAL, mCancelCheck).value() / (double) aSize;
        }
        else {
            // A variable that is not a subject, predicate or object is treated as a context, and
            // the constant is used as the context of a fully unbound pattern.
            return aStats.estimate(mReader, one, two, three, QuadContexts.of(theConst), mCancelCheck).value() / (double) aSize;
        }
    }
}
