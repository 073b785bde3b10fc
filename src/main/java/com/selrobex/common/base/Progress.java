/*
 * Lets callers read how far a task has got: the work expected, the work done and an optional stage
 * name. Default is an immutable snapshot of these three values. Its text form leaves out the parts
 * that are unset.
 */
package com.selrobex.common.base;

/**
 * The progress of a task: the amount of work done out of the work expected, and the stage it is in.
 */
public interface Progress {

    /**
     * Returns the amount of work expected, 0 if unknown.
     */
    long maxProgress();

    /**
     * Returns the amount of work done.
     */
    long current();

    /**
     * Returns the name of the current stage, or {@code null}.
     */
    String stage();

    /**
     * A fixed progress.
     */
    final class Default implements Progress {

        private final long mMaxProgress;

        private final long mCurrent;

        private final String mStage;

        /**
         * Takes the values as given, without checking that current is within maxProgress.
         */
        public Default(final long theMaxProgress, final long theCurrent, final String theStage) {
            mMaxProgress = theMaxProgress;
            mCurrent = theCurrent;
            mStage = theStage;
        }

        @Override
        public long maxProgress() {
            return mMaxProgress;
        }

        @Override
        public long current() {
            return mCurrent;
        }

        @Override
        public String stage() {
            return mStage;
        }

        @Override
        public String toString() {
            // Stage "Load", current 5 and maximum 20 give "Load: 5/20"; with no stage and maximum
            // 0 it gives just "5".
            return (mStage == null ? "" : mStage + ": ") + mCurrent + (mMaxProgress > 0 ? "/" + mMaxProgress : "");
        }
    }
}
