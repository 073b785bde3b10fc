/*
 * Base class for binary comparison expressions. It holds the operator and the LiteralComparator
 * used to order literals, and subclasses supply evaluate and copy. Two comparisons are equal only
 * if they have the same runtime class and operator and also pass AbstractExpression's own check.
 * hashCode mixes the operator into the parent hash to match. The Op enum gives each operator its
 * mirror for when the operands are swapped.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.LiteralComparator;

import shadow.com.google.common.google.common.base.Objects;

/**
 * Compare
 * <p>The base class for all binary comparisons.
 */
public abstract class Compare extends AbstractExpression implements ComparesLiterals {

    protected final Op mOp;

    /**
     * Defaults to EXTENDED; setLiteralComparator can replace it, and the copy constructor carries
     * it over so copies compare literals the same way.
     */
    protected LiteralComparator mLiteralComparator = LiteralComparator.EXTENDED;

    public Compare(Op theOp, Expression theLeftArg, Expression theRightArg) {
        super(theLeftArg, theRightArg);

        mOp = theOp;
    }

    Compare(Compare theCompare) {
        super(theCompare);

        mOp = theCompare.mOp;
        mLiteralComparator = theCompare.mLiteralComparator;
    }

    @Override
    public void setLiteralComparator(LiteralComparator theLiteralComparator) {
        mLiteralComparator = theLiteralComparator;
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    public Op getOp() {
        return mOp;
    }

    public static String toOpString(Op theOp) {
        switch (theOp) {
            case EQ:
                return "=";
            case NE:
                return "!=";
            case GT:
                return ">";
            case GTE:
                return ">=";
            case LT:
                return "<";
            case LTE:
                return "<=";
            default:
                return "";
        }
    }

    public String toString() {
        return getFirstArg() + " " + toOpString(mOp) + " " + getSecondArg();
    }

    public boolean equals(Object o) {
        if (o == this){
            return true;
        }

        // Comparing getClass() rather than using instanceof keeps a DefaultCompare from equalling
        // a CompareWithConstantLiteral with the same operator and arguments.
        if (o != null && o.getClass().equals(getClass())) {
            Compare aCompare = (Compare) o;

            return mOp == aCompare.mOp &&
                   super.equals(aCompare);
        }

        return false;
    }

    public int hashCode() {
        return Objects.hashCode(super.hashCode(), mOp);
    }

    /**
     * Possible comparison operations
     */
    public enum Op {
        /**
         * Equals comparison
         */
        EQ {
            // EQ and NE are symmetric, so swapping the operands leaves them unchanged.
            public Op invert() {
                return EQ;
            }
        },

        /**
         * Not equals comparison
         */
        NE {
            public Op invert() {
                return NE;
            }
        },

        /**
         * Greater than or equals comparison
         */
        GTE {
            // invert mirrors the operator for swapped operands rather than negating it: a >= b
            // holds exactly when b <= a, so GTE maps to LTE, not LT.
            public Op invert() {
                return LTE;
            }
        },

        /**
         * Greater than comparison
         */
        GT {
            public Op invert() {
                return LT;
            }
        },

        /**
         * Less than or equals comparison
         */
        LTE {
            public Op invert() {
                return GTE;
            }
        },

        /**
         * Less than comparison
         */
        LT {
            public Op invert() {
                return GT;
            }
        };

        /**
         * Invert the operation
         */
        public abstract Op invert();
    }
}
