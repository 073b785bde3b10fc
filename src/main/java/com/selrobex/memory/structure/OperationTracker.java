/*
 * Every method has a default that does nothing, and onAcquiringMemory allows everything. A tracker
 * therefore overrides just the events it needs, and DEFAULT overrides none. Delegate forwards each
 * event to another tracker. A subclass can change one answer, such as refusing memory past a
 * limit, and pass the rest on.
 */
package com.selrobex.memory.structure;

/**
 * Hears what a memory-managed collection does: the operations it runs and the memory it takes and
 * gives back. {@link #onAcquiringMemory(long)} may refuse a block, which makes the collection
 * spill instead of growing; this is how a per-query memory budget is enforced.
 */
public interface OperationTracker {

    /**
     * A tracker that lets every acquisition through and ignores all events.
     */
    OperationTracker DEFAULT = new OperationTracker() {
    };

    /**
     * onStart, onNext and onDone take the operation kind, so one tracker can follow spilling and
     * sorting separately.
     */
    default void onStart(OperationType theOperationType) {
    }

    /**
     * A step of a running operation, e.g. the next pass of a sort.
     */
    default void onNext(OperationType theOperationType) {
    }

    default void onDone(OperationType theOperationType) {
    }

    default void onSpilling(long theBytes) {
    }

    /**
     * @return false to refuse theBytes; the collection then spills or fails
     */
    default boolean onAcquiringMemory(long theBytes) {
        // Always true here, so DEFAULT grants every request.
        return true;
    }

    /**
     * Comes after the acquisition is allowed, so a tracker counting usage can add bytes only once
     * they are actually taken.
     */
    default void onMemoryAcquired(long theBytes) {
    }

    default void onMemoryReleased(long theBytes) {
    }

    /**
     * Passes every event on to another tracker; subclasses override what they change.
     */
    class Delegate implements OperationTracker {
        /**
         * The tracker every event is forwarded to; a null delegate fails on the first event.
         */
        private final OperationTracker mDelegate;

        public Delegate(OperationTracker theDelegate) {
            mDelegate = theDelegate;
        }

        @Override
        public void onStart(OperationType theOperationType) {
            mDelegate.onStart(theOperationType);
        }

        @Override
        public void onNext(OperationType theOperationType) {
            mDelegate.onNext(theOperationType);
        }

        @Override
        public void onDone(OperationType theOperationType) {
            mDelegate.onDone(theOperationType);
        }

        @Override
        public void onSpilling(long theBytes) {
            mDelegate.onSpilling(theBytes);
        }

        @Override
        public boolean onAcquiringMemory(long theBytes) {
            // Returns the delegate's answer unchanged, so a budget check belongs in an override of
            // this method.
            return mDelegate.onAcquiringMemory(theBytes);
        }

        @Override
        public void onMemoryAcquired(long theBytes) {
            mDelegate.onMemoryAcquired(theBytes);
        }

        @Override
        public void onMemoryReleased(long theBytes) {
            mDelegate.onMemoryReleased(theBytes);
        }
    }
}
