package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.functions.AllowsUnboundVariables;

/**
 * Exists
 * <p> Represents an EXISTS query usage inside a filter condition.
 */
public class Exists extends AbstractExpression implements AllowsUnboundVariables {
    /**
     * The sub-plan tested by this EXISTS.
     */
    private final PlanNode mNode;

    /**
     * Constructor
     */
    public Exists(PlanNode theNode) {
        // Built with no expression children; the plan is held in mNode instead.
        super();
        mNode = theNode;
    }

    /**
     * Copy constructor
     */
    protected Exists(Exists theExists) {
        super(theExists);
        // The plan is deep-copied so changes to a copy's plan do not reach the source.
        mNode = theExists.mNode.copy();
    }

    /**
     * @return the string representation of this EXISTS filter with its plan.
     */
    @Override
    public String toString() {
        // A multi-line plan puts the closing brace on its own line; a single-line plan keeps it on
        // the same line.
        String aValue = PlanUtil.toString(mNode).trim();
        return "Exists { " +  aValue + (aValue.contains("\n") 
                                        ? "\n"
                                        : " ") + "}";
    }

    /**
     * @return true if and only if the two objects are identical or (if not) if the other is an Exists with an equal plan and equal children.
     */
    @Override
    public boolean equals(Object theObj) {
        if (theObj == null) {
            return false;
        }

        if (theObj == this) {
            return true;
        }

        if (theObj instanceof Exists) {
            Exists aExists = (Exists) theObj;
            return mNode.equals(aExists.mNode) && super.equals(theObj);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses only the plan. This stays consistent with equals, since equal objects always have
        // equal plans.
        return mNode.hashCode();
    }

    public PlanNode getNode() {
        return mNode;
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public ValueOrError evaluate(ValueSolution theSolution) {
        // This expression always evaluates to false; the result does not depend on the solution.
        return ValueOrError.Boolean.False;
    }

    @Override
    public Exists copy() {
        return new Exists(this);
    }

    /**
     * Builds a new Exists around the given plan without copying this instance's plan or children.
     */
    public Exists copyForPattern(PlanNode pattern) {
        return new Exists(pattern);
    }
}
