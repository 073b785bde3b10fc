package com.selrobex.drasator.plan.filter;

import org.apache.commons.lang3.mutable.Mutable;

/**
 * <p>A base class for implementing ExpressionVisitor that adds the ability to cancel.  Cancellation is required to stop
 * the visiting, or to stop returning results (e.g., in a map).  In these cases, it's helpful to not have to go to the
 * overhead of making sure you don't run over elements once you've found what you're looking for.  Just cancel.</p>
 */
public class CancellableExpressionVisitor<T> extends BaseExpressionVisitor implements Mutable<T> {

    /**
     * Never reset once set, so a visitor instance stays cancelled for the rest of its life.
     */
    private boolean mCancelled = false;

    private final Mutable<T> mFlag;

    /**
     * Create a new visitor with the underlying mutable as the flag.
     */
    public CancellableExpressionVisitor(Mutable<T> theFlag) {
        mFlag = theFlag;
    }

    /**
     * Cancel the current traversal
     */
    protected void cancel() {
        mCancelled = true;
    }

    /**
     * Set the flag and cancel
     * @param value the value to set on the flag
     */
    protected void setAndCancel(T value) {
        // The value is stored before cancelling, so it is already in place when the traversal
        // stops.
        setValue(value);
        cancel();
    }

    /**
     * Delegates to the shared flag, so whoever holds that Mutable reads the result after
     * traversal.
     */
    @Override
    public void setValue(T value) {
        mFlag.setValue(value);
    }

    @Override
    public T getValue() {
        return mFlag.getValue();
    }

    /**
     * Return whether this operator is cancelled
     *
     * @return whether cancel has been called
     */
    protected boolean isCancelled() {
        return mCancelled;
    }

    @Override
    protected void visitWithArgs(Expression theExpression) {
        for (Expression aArg : theExpression.getArgs()) {
            // Checked before each argument, so nothing after the cancelling argument is visited.
            if (mCancelled) {
                break;
            }

            aArg.accept(this);
        }

        // If any argument cancelled, the parent expression itself is not visited either.
        if (!mCancelled) {
            defaultVisit(theExpression);
        }

    }
}
