package com.selrobex.common.util.concurrent.locks;

import com.carrotsearch.hppc.IntLongHashMap;
import com.carrotsearch.hppc.IntLongMap;
import com.selrobex.common.base.Numbers;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MultiLock implementation that ensures the same thread will not lock the
 * same ID more than once.  Each lockable identifier should be a unique ID from
 * another identifier.
 */
public class PreciseMultiLock implements MultiLock {
	
	public static final Logger LOGGER = LoggerFactory.getLogger(PreciseMultiLock.class);
    /**
     * Number of separate locks to use internally
     */
    private static final int LOCK_COUNT = 32;

    /**
     * Mask for incoming IDs
     */
    private static final int LOCK_MASK = LOCK_COUNT - 1;

    /**
     * Locks
     */
    private final Lock[] locks = new Lock[LOCK_COUNT];

    /**
     * Conditions - one piggybacked to each lock
     */
    private final Condition[] conditions = new Condition[LOCK_COUNT];

    /**
     * Currently locked IDs to thread IDs, partitioned the same way as the locks and guarded by them
     */
    private final IntLongMap []lockingThreads;

    /**
     * Number of locks acquired
     */
    private long statsLocks = 0L;

    /**
     * Number of times a lock call had to wait for a locked identifier
     */
    private long statsWaits = 0L;

    /**
     * Number of times tryLock failed because the identifier was locked
     */
    private long statsFails = 0L;

    /**
     * Build a new MultiLock
     */
    public PreciseMultiLock() {
        // Stripe i owns locks[i], conditions[i] and lockingThreads[i], and that map is only
        // touched while locks[i] is held.
        lockingThreads = new IntLongMap[LOCK_COUNT];

        for (int i = 0; i < LOCK_COUNT; i++) {
            locks[i] = new ReentrantLock();
            conditions[i] = locks[i].newCondition();
            lockingThreads[i] = new IntLongHashMap();
        }
    }

    /**
     * Attempt to lock the identifier, if the identifier is currently locked, then
     * this will continuously wait until it can be acquired.
     *
     * @param theID the identifier
     */
    @Override
    public void lock(final int theID) {
        lock(theID, true);
    }

    /**
     * Attempt to lock the identifier, if the identifier is currently locked, then
     * it immediately returns false.
     *
     * @param theID the identifier
     * @return the lock status
     */
    @Override
    public boolean tryLock(final int theID) {
        return lock(theID, false);
    }

    /**
     * Attempt to lock the identifier.
     *
     * @param theID the identifier
     * @param theWaitIfLocked whether or not to wait or return false if the identifier is already locked
     * @return the lock status
     */
    private boolean lock(final int theID, final boolean theWaitIfLocked) {
        // The mask works only because LOCK_COUNT is a power of two. For example, ID 37 maps to
        // stripe 5 (37 & 31), and ID -1 maps to stripe 31.
        int lockIndex = theID & LOCK_MASK;
        Lock lock = locks[lockIndex];
        Condition condition = conditions[lockIndex];
        IntLongMap lockedIDs = lockingThreads[lockIndex];

        long currentThreadID = Thread.currentThread().getId();
        // Zero means "not locked" in the maps: heldBy returns 0 for free IDs, and the put below
        // expects 0 as the previous value.
        assert currentThreadID != 0;

        lock.lock();
        try {
            if (theWaitIfLocked) {
                // Not reentrant. If a thread waits on an ID it already holds, it blocks forever,
                // and tryLock returns false for it. The loop rechecks after every wake-up because
                // signals are shared across all IDs in a stripe.
                while (lockedIDs.containsKey(theID)) {
                    try {
                        statsWaits++;
                        // Interrupts are absorbed and waiting resumes, so lock(int) cannot be
                        // interrupted.
                        condition.await();
                    }
                    catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
            else if (lockedIDs.containsKey(theID)) {
                statsFails++;
                return false;
            }

            statsLocks++;
            long prevID = lockedIDs.put(theID, currentThreadID);
            assert prevID == 0;

            return true;
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Returns the id of the thread that has locked the query.
     *
     * @param theQueryID the query identifier
     * @return the id of the thread that has locked the query, or 0 if the query is not locked
     */
    public long heldBy(final int theQueryID) {
        // Takes the stripe lock so the read sees the latest lock and unlock on this stripe.
        int lockIndex = theQueryID & LOCK_MASK;
        Lock lock = locks[lockIndex];

        IntLongMap lockedIDs = lockingThreads[lockIndex];

        lock.lock();
        try {
            return lockedIDs.get(theQueryID);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Unlock identifier.
     *
     * @param theID identifier
     * @throws IllegalArgumentException if the current thread did not lock the data item
     */
    @Override
    public void unlock(final int theID) throws IllegalArgumentException {
        int lockIndex = theID & LOCK_MASK;

        Lock lock = locks[lockIndex];
        Condition condition = conditions[lockIndex];
        IntLongMap lockedIDs = lockingThreads[lockIndex];

        long currentThreadID = Thread.currentThread().getId();

        lock.lock();
        try {
            Long lockingThreadID = lockedIDs.get(theID);
            // An ID that is not held reads as 0, which never equals a thread ID, so unlocking it
            // throws.
            if (lockingThreadID == null || lockingThreadID != currentThreadID) {
                throw new IllegalArgumentException(String.format("Thread %s cannot unlock %d (%s != %s)", Thread.currentThread()
                        .getName(), theID, lockingThreadID, currentThreadID));
            }
            lockedIDs.remove(theID);

            // Wakes all waiters on this stripe. Those waiting for a different ID recheck and
            // wait again.
            condition.signalAll();
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public String toString() {
        return String.format("MultiLock[%d] (Locks: %s Waits: %s Fails: %s)", LOCK_COUNT, Numbers.readable(statsLocks),
                Numbers.readable(statsWaits), Numbers.readable(statsFails));
    }
}
