/*
 * Adds to Progress the calls a running task makes to report itself: adding work done or expected,
 * naming a stage and stopping. ProgressMonitor implements it and forwards these calls to a
 * delegate of this type. SILENT discards every call.
 */
package com.selrobex.common.base;

/**
 * Receives the progress made by a task.
 */
public interface ProgressReporter extends Progress {

    /**
     * A reporter that ignores everything.
     */
    ProgressReporter SILENT = new ProgressReporter() {
        @Override
        public void increment(final long theDelta) {
        }

        @Override
        public void incrementMaxProgress(final long theDelta) {
        }

        @Override
        public void stop() {
        }

        @Override
        public void stage(final String theStage) {
        }

        // Reports a maximum of 0, which readers of Progress treat as an unknown amount of work.
        @Override
        public long maxProgress() {
            return 0;
        }

        @Override
        public long current() {
            return 0;
        }

        @Override
        public String stage() {
            return null;
        }
    };

    /**
     * Adds to the work done.
     */
    void increment(long theDelta);

    /**
     * Adds to the work expected.
     */
    void incrementMaxProgress(long theDelta);

    /**
     * Marks the end of the task.
     */
    void stop();

    /**
     * Sets the stage the task is in.
     */
    void stage(String theStage);

    /**
     * Writes the current progress where this reporter writes it, if anywhere.
     */
    default void print() {
    }
}
