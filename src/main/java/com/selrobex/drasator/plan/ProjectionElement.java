package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyable;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.drasator.stark.Value;

import java.util.Objects;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * An element in a projection
 *
 *
 */
public final class ProjectionElement implements Copyable<ProjectionElement> {

    /**
     * The target index to place the projected result (the output)
     */
    private final int mProjectionTarget;

    /**
     * The values to project
     */
    private final QueryTerm mProjectionSource;

    /**
     * A reusable cursor for reading the projected value
     */
    private final Solution.VariableCursor mCursor = new Solution.VariableCursor();

    /**
     * Create a new projection element
     *
     * @param theProjectionSource the source term
     * @param theProjectionTarget the query target
     */
    public ProjectionElement(QueryTerm theProjectionSource, int theProjectionTarget) {
        // A null source is rejected here. Every later use of mProjectionSource relies on it being
        // non-null.
        mProjectionSource = Preconditions.checkNotNull(theProjectionSource);
        mProjectionTarget = theProjectionTarget;
    }

    /**
     * Create a new projection element from a simple variable
     *
     * @param theVar the variable
     * @return the new projection element
     */
    public static ProjectionElement of(int theVar) {
        // Source and target are the same variable, so toString prints just the number.
        return new ProjectionElement(Expressions.variable(theVar), theVar);
    }

    /**
     * Create a new projection element using a variable as a source
     *
     * @param theVar the variable
     * @return the projection element
     */
    public static ProjectionElement of(Variable theVar) {
        return new ProjectionElement(theVar, theVar.getName());
    }

    /**
     * Create a new projection element of a fixed value
     *
     * @param theValue the value to project
     * @param theVar the variable
     * @return the new projection element
     */
    public static ProjectionElement of(Value theValue, int theVar) {
        // A null value is rejected before it is turned into a constant.
        return new ProjectionElement(Expressions.constant(Preconditions.checkNotNull(theValue)), theVar);
    }

    /**
     * Create a new projection element of a fixed constant value
     *
     * @param theValue the constant value to project
     * @param theVar the variable
     * @return the new projection element
     */
    public static ProjectionElement of(Constant theValue, int theVar) {
        return new ProjectionElement(theValue, theVar);
    }

    /**
     * Apply the projection to the given input solution
     *
     * @param theSourceSolution the input solution
     * @param theSolution the solution to project to
     */
    public void apply(Solution theSourceSolution, Solution theSolution) {
        // The cursor is cleared first, so nothing read on an earlier call carries into this one.
        // It is shared by every call on this element, so concurrent apply calls on one instance
        // would overwrite each other's reads.
        mCursor.clear();

        mProjectionSource.readValue(mCursor, theSourceSolution);

        // The target name is set after the read, so it replaces any name the source wrote into the
        // cursor.
        mCursor.name = mProjectionTarget;

        theSolution.writeVariable(mCursor);
    }

    /**
     * Return the projection source
     *
     * @return the term
     */
    public QueryTerm getProjectionSource() {
        return mProjectionSource;
    }

    /**
     * Return the projection target
     *
     * @return the variable target
     */
    public int getProjectionTarget() {
        return mProjectionTarget;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so equal elements always share a
        // hash code.
        return Objects.hash(mProjectionSource, mProjectionTarget);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        else if (obj == this) {
            return true;
        }
        else if (obj instanceof ProjectionElement) {
            ProjectionElement aObj = (ProjectionElement) obj;
            return mProjectionTarget == aObj.mProjectionTarget && mProjectionSource.equals(((ProjectionElement) obj).mProjectionSource);
        }

        return false;
    }

    @Override
    public String toString() {
        StringBuilder aBuilder = new StringBuilder();

        // A variable copied to its own index prints as the bare number, for example "3". Any other
        // element prints as "<source> as <target>", for example "<source> as 5".
        if (mProjectionSource instanceof Variable) {
            int aSource = mProjectionSource.getName();

            if (aSource == mProjectionTarget) {
                return String.valueOf(aSource);
            }
        }

        return aBuilder.append(mProjectionSource).append(" as ").append(mProjectionTarget).toString();
    }

    @Override
    public ProjectionElement copy() {
        // The source is copied, while the target is a plain int. The new element gets its own
        // cursor, so the copy does not share read state with this one.
        return new ProjectionElement(mProjectionSource.copy(), mProjectionTarget);
    }
}
