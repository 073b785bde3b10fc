package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyable;
import com.selrobex.drasator.plan.filter.Expression;

import shadow.com.google.common.google.common.base.Objects;

/**
 * Specifies an {@link Expression} which should be used to order the results.  This could be either ascending, or descending.
 *
 */
public final class OrderBy implements Copyable<OrderBy> {

    private final boolean mIsAscending;

    private final Expression mProvider;

    /**
     * Constructor OrderBy creates a new OrderBy instance.
     *
     * @param theProvider  of type Expression
     * @param theAscending of type boolean
     */
    public OrderBy(final Expression theProvider, final boolean theAscending) {
        mProvider = theProvider;
        mIsAscending = theAscending;
    }

    private OrderBy(OrderBy theOrderBy) {
        mIsAscending = theOrderBy.mIsAscending;
        // Deep copy of the expression. Here mProvider must be non-null, while equals and hashCode
        // accept null.
        mProvider = theOrderBy.mProvider.copy();
    }

    /**
     * Creates a new ascending OrderBy instance.
     *
     * @param theProvider of type Expression
     * @return OrderBy
     */
    public static OrderBy asc(final Expression theProvider) {
        return new OrderBy(theProvider, true);
    }

    /**
     * Creates a new descending OrderBy instance.
     *
     * @param theProvider of type Expression
     * @return OrderBy
     */
    public static OrderBy desc(final Expression theProvider) {
        return new OrderBy(theProvider, false);
    }

    /**
     * Method isAscending returns the ascending of this OrderBy object.
     *
     * @return the ascending (type boolean) of this OrderBy object.
     */
    public boolean isAscending() {
        return mIsAscending;
    }

    /**
     * Method getExpression returns the expression of this OrderBy object.
     *
     * @return the expression (type Expression) of this OrderBy object.
     */
    public Expression getExpression() {
        return mProvider;
    }

    /**
     * @param theObj The object to compare
     * @return {@code true} iff the object is the same
     */
    @Override
    public boolean equals(final Object theObj) {
        if (this == theObj) {
            return true;
        }
        if (theObj == null || getClass() != theObj.getClass()) {
            return false;
        }

        OrderBy aOrderBy = (OrderBy) theObj;

        if (mIsAscending != aOrderBy.mIsAscending) {
            return false;
        }
        // Objects.equal treats two null expressions as equal.
        if (!Objects.equal(mProvider, aOrderBy.mProvider)) {
            return false;
        }

        return true;
    }

    /**
     * @return The hashCode of the object
     */
    @Override
    public int hashCode() {
        // Ascending adds 1 before mixing in the expression hash. For example, ascending with
        // expression hash 5 gives 31*1+5 = 36, and descending gives 5.
        int aResult = mIsAscending ? 1 : 0;
        aResult = 31 * aResult + (mProvider != null ? mProvider.hashCode() : 0);

        return aResult;
    }

    /**
     * @return A string representation of the object
     */
    @Override
    public String toString() {
        // Renders as ASC(expr) or DESC(expr).
        return (isAscending() ? "ASC" : "DESC") + '(' + mProvider + ')';
    }

    @Override
    public OrderBy copy() {
        return new OrderBy(this);
    }
}
