package com.selrobex.tx.api;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Strings;

/**
 * A PrepareResult indicates if the prepare was successful or not.  If it failed, then a reason may also be available.
 *
 */
public final class PrepareResult {

    /**
     * The default message for prepare phase failures.
     */
    public static final String DEFAULT_MSG = "Prepare phase failed for unspecified reasons, all transactions were rolled back.";

    /**
     * The result of the prepare phase
     */
    private final boolean mResult;

    /**
     * The reason why it failed, if applicable.
     */
    private final String mMsg;

    /**
     * Shared instances, so success() and failure() allocate nothing.
     */
    private static final PrepareResult SUCCESS = new PrepareResult(true, null);
    private static final PrepareResult DEFAULT_FAILURE = new PrepareResult(false, DEFAULT_MSG);

    /**
     * Private constructor to encourage use of the static factory methods
     *
     * @param theResult the result of the prepare
     * @param theReason the reason why the prepare failed
     */
    private PrepareResult(final boolean theResult, final String theReason) {
        mResult = theResult;
        mMsg = theReason;
    }

    /**
     * Return the success result.
     *
     * @return the result
     */
    public static PrepareResult success() {
        return SUCCESS;
    }

    /**
     * Return the basic failed result.
     *
     * @return the failed result
     */
    public static PrepareResult failure() {
        return DEFAULT_FAILURE;
    }

    /**
     * Return the failed result for reason.
     *
     * @param theMsg the reason for the failure of the prepare
     * @return the failed result
     */
    public static PrepareResult failure(final String theMsg) {
        return new PrepareResult(false, theMsg);
    }

    /**
     * The result succeeds only if both results succeed. Otherwise it is a failure carrying both
     * reasons.
     */
    public PrepareResult and(final PrepareResult theResult) {
        if (isSuccess() && theResult.isSuccess()) {
            return this;
        }

        // Null reasons count as empty, and trim drops the stray newline. For example,
        // success().and(failure("x")) gives reason "x", and failure("a").and(failure("b")) gives
        // "a\nb". Two null reasons give an empty reason, not null.
        return failure((Strings.nullToEmpty(mMsg) + "\n" + Strings.nullToEmpty(theResult.reason())).trim());
    }

    /**
     * Indicates if the prepare was successful.
     *
     * @return the result
     */
    public boolean isSuccess() {
        return mResult;
    }

    /**
     * The reason why the phase failed.
     *
     * @return reason for a failure, otherwise {@code null}
     */
    public String reason() {
        return mMsg;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mResult, mMsg);
    }

    @Override
    public boolean equals(final Object theObj) {
        if (theObj == null) {
            return false;
        }
        else if (theObj == this) {
            return true;
        }
        else if (theObj instanceof PrepareResult) {
            PrepareResult aResult = (PrepareResult) theObj;
            // Equality is by value, so failure(DEFAULT_MSG) equals failure().
            return mResult == aResult.mResult
                   && Objects.equal(mMsg, aResult.mMsg);
        }

        return false;
    }

    @Override
    public String toString() {
        return "Prepare " + (mResult ? "Successfull" : " Failed: " + mMsg);
    }
}
