package com.selrobex.drasator.index;

import com.google.errorprone.annotations.Immutable;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;

@Immutable
public final class IndexOrderDependency {
    /**
     * The ternary index order
     */
    private final IndexOrder mTernaryOrder;

    /**
     * The binary index order
     */
    private final IndexOrder mBinaryOrder;

    /**
     * The unary index order
     */
    private final IndexOrder mUnaryOrder;

    /**
     * The context index
     */
    private final IndexOrder mContextOrder;

    /**
     * Creates a new <code>IndexOrderDependency</code> instance.
     *
     * @param theIndexes the indexes
     */
    public IndexOrderDependency(final IndexOrder... theIndexes) {
        // Orders must come as ternary, then optional binary, unary and C, in that sequence. Any of
        // the optional ones may be left out, but none may be reordered.
        final int n = theIndexes.length;
        Preconditions.checkArgument(n > 0, "Ternary index order cannot be null");

        mTernaryOrder = theIndexes[0];
        Preconditions.checkArgument(mTernaryOrder != null && mTernaryOrder.isTernary(), "First index order should be a ternary order");

        int i = 1;

        // Each slot takes the next argument only if it has the right kind, so (SPO, S, C) leaves
        // binary null.
        mBinaryOrder = i < n && theIndexes[i].isBinary() ? theIndexes[i++] : null;
        mUnaryOrder = i < n && theIndexes[i].isUnary() ? theIndexes[i++] : null;
        mContextOrder = i < n && theIndexes[i].isContext() ? theIndexes[i++] : null;

        // Arguments that were not consumed fail here, e.g. (SPO, C, S): S after C is never taken.
        Preconditions.checkArgument(i == n, "Invalid index orders");
    }


    /**
     * Returns the ternary order
     *
     * @return the ternary order
     */
    public IndexOrder ternary() {
        return mTernaryOrder;
    }

    /**
     * Returns the binary order
     *
     * @return the binary order
     */
    public IndexOrder binary() {
        return mBinaryOrder;
    }

    /**
     * Returns the unary order
     *
     * @return the unary order
     */
    public IndexOrder unary() {
        return mUnaryOrder;
    }

    /**
     * Returns the context order
     *
     * @return the context order
     */
    public IndexOrder context() {
        return mContextOrder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());

        sb.append("(");
        // Absent orders are left out of the text.
        Joiner.on(" - ").skipNulls().appendTo(sb, mTernaryOrder, mBinaryOrder, mUnaryOrder, mContextOrder);
        sb.append(")");

        return sb.toString();
    }

    public int indexCount() {
        // The ternary order is always present, so the count is 1 to 4.
        int count = 1;

        if (mBinaryOrder != null) {
            count++;
        }

        if (mUnaryOrder != null) {
            count++;
        }

        if (mContextOrder != null) {
            count++;
        }

        return count;
    }
}
