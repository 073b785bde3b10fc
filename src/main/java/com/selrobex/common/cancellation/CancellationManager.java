package com.selrobex.common.cancellation;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.SystemUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Stopwatch;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.inject.google.inject.Singleton;

/**
 * <p>This class manages cancellation points (mainly queries) to allow for databases to be cancelled (either for shutdown or backup or such).</p>
 */
@Singleton
public final class CancellationManager implements Disposable {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(CancellationManager.class);

	/**
	 * predisposed sets the value 1 by compare-and-set, and each dispose adds 2. So 0 means live, 1
	 * predisposed only, 2 or 3 disposed once, and 4 or more a repeated dispose. Any value above 0
	 * makes assertNotDisposed throw.
	 */
	private final AtomicInteger mDisposeCounter = new AtomicInteger(0);

	/**
	 * The timeout to wait for any active queries to finish after being cancelled
	 */
	private final int mCancelTimeoutMs;

	/**
	 * Timeout when getting the database semaphore
	 */
	private final int mDatabaseLockTimeoutMs;

	/**
     * The timeout in milliseconds for shutting down this database if there are still active cancellation points
     */
    private final int mShutdownTimeoutInMillis;

    /**
	 * Map of various cancellation points we need to keep track of to be able to clean up
	 */
	private final ConcurrentHashMap<String, List<CancellationPoint>> mCancellationPoints = new ConcurrentHashMap<>();

	/**
	 * Per-database locks, guarding the registration of cancellation points and exclusive operations on each database.
	 */
	private final ConcurrentMap<String, ReentrantLock> mDatabaseSemaphores = new ConcurrentHashMap<>();

	/**
	 * Global semaphore. Regular operations take a single permit before working with a database lock
	 * from {@link #mDatabaseSemaphores}; disposal takes all permits to get exclusive access.
	 */
	private final Semaphore mGlobalSemaphore = new java.util.concurrent.Semaphore(Integer.MAX_VALUE);

	/**
	 * If the database has been disposed of, hold a stack trace to the creation of it
	 */
	private final AtomicReference<Throwable> mDisposedStackTrace = new AtomicReference<>();

	/**
	 * Applying this function throws at once and never returns, so callers get a
	 * CancellationException carrying the cancellation message.
	 */
	private static final Function<String, ? extends RuntimeException> DEFAULT_THROWER = cause -> {throw new CancellationException(cause);};

	public CancellationManager() {
		// Defaults are a 30000 ms cancel wait and a 1000 ms database lock wait. The shutdown
		// timeout defaults to 0, which waitAll(boolean) treats as no limit.
		this(SystemUtil.getPropertyAsInt("cancellation.timeout.millis", 30000),
			 SystemUtil.getPropertyAsInt("cancellation.db.timeout.millis", 1000),
			 SystemUtil.getPropertyAsInt("cancellation.shutdown.timeout.millis", 0));
	}

	/**
	 * @param cancelTimeoutMs the time to wait for cancellation to terminate
	 */
	public CancellationManager(int cancelTimeoutMs, int databaseLockTimeoutMs, int disposeTimeoutMs) {
		mCancelTimeoutMs = cancelTimeoutMs;
		mDatabaseLockTimeoutMs = databaseLockTimeoutMs;
		mShutdownTimeoutInMillis = disposeTimeoutMs;

		LOGGER.debug("Cancel timeout: {}\nShutdown timeout: {}", mCancelTimeoutMs, mShutdownTimeoutInMillis);
	}

	/**
	 * Throws NullPointerException for null and IllegalArgumentException for an empty name.
	 */
	private static void checkDatabase(String theDatabaseName) {
	    Preconditions.checkNotNull(theDatabaseName);
	    Preconditions.checkArgument(!theDatabaseName.equals(""), "Database name should not be empty");
	}

    /**
     * Registers a new cancellation point with the manager.
     *
     * @return a new cancellation point
     */
	public CancellationPoint registerCancellationPoint(String theCancellationMessage, String theDatabaseName) {
		return registerCancellationPoint(theCancellationMessage, theDatabaseName, DEFAULT_THROWER);
	}

	/**
	 * Create a cancellation point without registering a lock
	 * @param theCancellationPoint the cancellation point description
	 * @param theDatabaseName the database name on which operations will be carried
	 * @return a new cancellation point
	 */
    private CancellationPoint makeCancellationPoint(String theCancellationPoint, String theDatabaseName,
                                                    Function<String, ? extends RuntimeException> theCancellationThrower) {
    	// CopyOnWriteArrayList lets cancel and waitAll iterate over a snapshot while points are
    	// added or removed concurrently, without ConcurrentModificationException.
    	List<CancellationPoint> aCancellationPoints = mCancellationPoints.computeIfAbsent(theDatabaseName, k->new CopyOnWriteArrayList<>());

		// This takes no lock itself. Callers either hold the database lock, or run inside
		// executeExclusiveDatabaseOperation, which holds it.
		CancellationPoint aPoint = new DefaultCancellationPoint(theCancellationPoint, this, theDatabaseName, theCancellationThrower);
		mCancellationPoints.compute(theDatabaseName, (k, v) -> {
			List<CancellationPoint> aList = v != null ? v : aCancellationPoints;
			aList.add(aPoint);
			return aList;
		});

		LOGGER.debug("Registered a cancellation point for {} on {}", theCancellationPoint, theDatabaseName);

		return aPoint;
	}

    /**
	 * Registers a new cancellation point with the manager with a given cancellation exception.
	 *
	 * @return a new cancellation point
	 */
    public CancellationPoint registerCancellationPoint(String theCancellationPoint, String theDatabaseName,
                                                       Function<String, ? extends RuntimeException> theCancellationThrower) {
    	// Ensure the database name is valid
    	checkDatabase(theDatabaseName);

    	// First we get the database specific lock: we don't want additional query on database currently being cleaned
        ReentrantLock aDbLock = getDatabaseLock(theDatabaseName);

   		// Then acquire the global lock (if a cancellation is in progress it should abort this operation anyway)
               // or fail
		acquireSharedGlobalLock();

		// The try opens only after a permit was obtained, so the outer finally releases exactly
		// the one permit that was taken.
		try {
			// This still fails after predisposed or dispose was called, even when a permit was
			// available.
			assertNotDisposed();

			// Then we get the database lock
			if(!aDbLock.tryLock(mDatabaseLockTimeoutMs, TimeUnit.MILLISECONDS)) {
				//if we can't lock the database then we can't execute the process
				LOGGER.warn("Unable to acquire lock for database '" + theDatabaseName + "'");
				// Thrown inside the outer try, so the shared permit is still released.
				throw new IllegalStateException("Unable to acquire lock for database '" + theDatabaseName + "'");
			}

			try {
				CancellationPoint aPoint = makeCancellationPoint(theCancellationPoint, theDatabaseName, theCancellationThrower);

				// Here a new query is being run
				return aPoint;
			}
			finally {
				// The lock guards only the registration. The returned point stays listed until it
				// is unregistered.
				releaseDatabaseLock(aDbLock);
			}
		}
		catch (InterruptedException e) {
			//This error shouldn't happen if the database name is ok
			//logging the error and rethrowing it.
			LOGGER.warn("Unable to acquire lock for database {}", theDatabaseName, e);

			throw new RuntimeException(e);
		}
		finally {
		    releaseSharedGlobalLock();
		}
    }

    private void releaseDatabaseLock(ReentrantLock theDbLock)  {
        theDbLock.unlock();
	}

    private void releaseSharedGlobalLock()  {
    	mGlobalSemaphore.release(1);
    }

    private void releaseExclusiveGlobalLock() {
        mGlobalSemaphore.release(Integer.MAX_VALUE);
    }

    /**
     * Does not wait. It fails immediately while dispose holds the permits exclusively.
     */
    private void acquireSharedGlobalLock()  {
        if (!mGlobalSemaphore.tryAcquire(1)) {
            throw new IllegalStateException("The cancellation manager is being shutdown");
        }
    }

    /**
     * Blocks, interruptibly, until all Integer.MAX_VALUE permits are free, meaning no shared
     * holder remains.
     */
    private void acquireExclusiveGlobalLock() throws InterruptedException {
        mGlobalSemaphore.acquire(Integer.MAX_VALUE);
    }

    /**
     * Gets the database lock without holding the global lock -- means that the framework must be aware there is a potential
     * for deadlock!
     *
     * @param theDatabaseName the name of the database to get the lock for
     */
    private ReentrantLock getDatabaseLock(String theDatabaseName) {
        // computeIfAbsent makes concurrent callers for the same name share one lock instance.
        return mDatabaseSemaphores.computeIfAbsent(theDatabaseName, theSemaphore -> new ReentrantLock());
    }

    /**
     * Registers the database name, so it may be canceled later.
     *
     * This must be registered before anything is done on the database!
     *
     * @param theDatabaseName the database name, cannot be {@code null} or empty
     */
    public void registerDatabase(String theDatabaseName) {
        // This does no name check. A null name fails with a NullPointerException from
        // ConcurrentHashMap.
        getDatabaseLock(theDatabaseName);
    }

    /**
     * Unregisters the database from this manager
     * @param theDatabaseName the database to be unregistered
     */
    public void unregisterDatabase(String theDatabaseName) {
        ReentrantLock lock = mDatabaseSemaphores.get(theDatabaseName);
        if (lock != null) {
        	// Waits for the current holder before removing the lock. The next getDatabaseLock for
        	// this name then creates a new, distinct lock.
        	lock.lock();
        	try {
        		mDatabaseSemaphores.remove(theDatabaseName);
        	}
        	finally {
        		lock.unlock();
        	}
        }
    }

    /**
     * Any non-zero counter counts, so both predisposed and dispose make this throw.
     */
    private void assertNotDisposed() {
    	if (mDisposeCounter.get() > 0) {
    		throw new IllegalStateException("System has been disposed", mDisposedStackTrace.get());
    	}
    }

    /**
     * Intended to run an exclusive operation on database with name <code>theDatabaseName</code>, other operations will
     * be cancelled (if any)
     *
     * /!\ Should only be used in extreme circumstances
     *
     * We should be aware that if another database was already registered in the process, we should <b>not</b> be using this operation
     * as it will cancel all existing query and can cause problems depending of the health of the database.
     *
     * @param theDatabaseName the name of the database to run the operation against
     * @param theWorker the operation to run
     * @return the result of the operation
     */
	public <T> T executeExclusiveDatabaseOperation(String theDatabaseName, final String theProcessDescription, Runnable theForceClose, Callable<T> theWorker) {
	    checkDatabase(theDatabaseName);

	    // Start by acquiring the global lock, this will ensure any concurrent processes are waiting
	    acquireSharedGlobalLock();

		// The try opens after the permit was obtained, so the finally below releases only what was
		// taken.
		try {
			// Now get the lock for a re-registration of the database
			ReentrantLock aDbLock = getDatabaseLock(theDatabaseName);

			// Waits twice the lock timeout, and at least 1000 ms. The default of 1000 gives 2000
			// ms, and a setting of 200 gives 1000 ms.
			if (!aDbLock.tryLock(Math.max(mDatabaseLockTimeoutMs*2L, 1000L), TimeUnit.MILLISECONDS)) {
				LOGGER.warn("Unable to acquire lock for database '" + theDatabaseName + "'");
				throw new IllegalStateException("Unable to acquire lock for database '" + theDatabaseName + "'");
			}

			try {
				// Checked while holding both the shared permit and the database lock.
				assertNotDisposed();
				List<CancellationPoint> aCancellationPoints = mCancellationPoints.get(theDatabaseName);
				if (aCancellationPoints != null) {
					LOGGER.info("Cancelling all operations on {}", theDatabaseName);

					// loop over any active points and cancel them
					for (CancellationPoint thePoint : aCancellationPoints) {
						// cancel only signals the point. Each point finishes on its own, which is
						// why the loop below waits.
						thePoint.cancel();
					}

					// we will wait for each cancellation point to complete
					try {
						// With a force-close action, the first wait is short (the lock timeout)
						// before forcing. Without one, the full cancel timeout applies and a
						// timeout propagates. With defaults: wait 1000 ms, force close, then wait
						// up to 30000 ms more.
						int waitMs = theForceClose != null ? mDatabaseLockTimeoutMs : mCancelTimeoutMs;
						waitAll(aCancellationPoints, theProcessDescription, waitMs);
					}
					catch (IllegalStateException e) {
						if (theForceClose != null) {
							theForceClose.run();
							// A second timeout propagates as IllegalStateException, and the points
							// stay registered.
							waitAll(aCancellationPoints, theProcessDescription, mCancelTimeoutMs);
						}
						else {
							throw e;
						}
					}
					// we are done and can remove it
					mCancellationPoints.remove(theDatabaseName);

					LOGGER.info("Operations cancelled on {}", theDatabaseName);
				}

				try {
					LOGGER.info("Proceeding with " + theProcessDescription + " on " + theDatabaseName);

					// The worker runs while holding the database lock. Other threads registering
					// points on this database fail after the lock timeout; the same thread can
					// still register, because the lock is reentrant.
					return theWorker.call();
				}
				catch (Exception theE) {
					// Runtime exceptions pass through unchanged, and checked ones are wrapped.
					Throwables.throwIfInstanceOf(theE, RuntimeException.class);

					throw new RuntimeException(theE);
				}
			}
			finally {
				releaseDatabaseLock(aDbLock);
			}
		}
		catch (InterruptedException e) {
			LOGGER.warn("Unable to acquire lock for database {}", theDatabaseName, e);

			throw new RuntimeException(e);
		}
		finally {
			releaseSharedGlobalLock();
		}
	}

	/**
	 * No force-close action, so a timeout while waiting for active points fails the call.
	 */
	public <T> T executeExclusiveDatabaseOperation(String theDatabaseName, final String theProcessDescription, Callable<T> theWorker) {
		return executeExclusiveDatabaseOperation(theDatabaseName, theProcessDescription, null, theWorker);
	}

	public <T> T executeExclusiveDatabaseOperation(String theDatabaseName, final String theProcessDescription, Runnable theForceClose, CheckedFunction<CancellationPoint, T> theWorker) {
		return executeExclusiveDatabaseOperation(theDatabaseName, theProcessDescription, theForceClose, () -> {
			// The point is created inside the worker, after the existing points were cancelled and
			// removed, so it is not itself cancelled. Try-with-resources closes it whether the
			// worker returns or throws.
			try(CancellationPoint c = makeCancellationPoint(theProcessDescription, theDatabaseName, DEFAULT_THROWER)) {
				return theWorker.apply(c);
			}
		});
	}

	/**
	 * Unregisters a cancellation point
	 *
	 * @param theCancellationPoint the point to unregister
	 */
	void unregisterCancellationPoint(CancellationPoint theCancellationPoint, String theDatabaseName) {
		checkDatabase(theDatabaseName);

		List<CancellationPoint> aCancellationPoints = mCancellationPoints.get(theDatabaseName);

		if(aCancellationPoints != null){
			// Removal uses equals on the point.
			aCancellationPoints.remove(theCancellationPoint);

			LOGGER.debug("Unregistered a cancellation point for {} on {}", theCancellationPoint.getProcessDescription(), theDatabaseName);

			// Empty lists are dropped so the map holds only databases with points.
			// makeCancellationPoint recreates a list on demand.
			if(aCancellationPoints.size() == 0){
				mCancellationPoints.computeIfPresent(theDatabaseName, (k, v) -> v.isEmpty() ? null : v);
			}
		}
	}

	/**
	 * Cancels all cancellation points for all databases.
	 */
	public void cancel() {
		for (String theDatabaseName : mCancellationPoints.keySet()) {
			List<CancellationPoint> aCancellationPoints = mCancellationPoints.get(theDatabaseName);

			// keySet iteration is weakly consistent, so a key removed after it was listed yields
			// null here.
			if(aCancellationPoints == null){
				continue;
			}

			for (CancellationPoint thePoint : aCancellationPoints) {
				// Each failure is logged so that one failing point does not stop the rest from
				// being cancelled.
				try {
					thePoint.cancel();
				} catch (Throwable theException) {
					// We don't care
					LOGGER.info(theException.getMessage(), theException);
				}
			}
		}
	}

	public void predisposed() {
		// Only the first call, while the counter is still 0, records the trace and cancels. Later
		// calls, and calls after dispose, do nothing.
		if (mDisposeCounter.compareAndSet(0, 1)) {
			mDisposedStackTrace.set(new RuntimeException("System has been disposed"));

			// Cancel all the current processes
			cancel();
		}
	}

	/**
	 * Cancels all cancellation points for the specific database.
	 */
	public void cancel(String theDatabaseName) {
		checkDatabase(theDatabaseName);

		LOGGER.debug("Canceling operations on {}, if any", theDatabaseName);
		List<CancellationPoint> aCancellationPoints = mCancellationPoints.get(theDatabaseName);

		if(aCancellationPoints == null){
			return;
		}

		for (CancellationPoint thePoint : aCancellationPoints) {
			try {
				thePoint.cancel();
			} catch (Throwable theException) {
				// We don't care
				LOGGER.info(theException.getMessage(), theException);
			}
		}
	}

	@Override
	public void dispose() {
		// Dispose may be called twice, and we need to avoid race conditions
		// First we cancel all the current operations, and wait for them. We then grab an exclusive lock in order to ensure
		// we cancel and wait for any operations which may have gotten through in the meantime.

		// To ensure that the main [close] operations prevent anything from calling [cancel] we
		// use two bits in the counter; the first will be set in predispose, and the second will be set here
        // we will shut down the process only if we were the ones to set the flag
		if (mDisposeCounter.getAndAdd(2) > 1) {
			// A previous value above 1 means an earlier dispose already added 2. A previous value
			// of 0, or 1 from predisposed alone, proceeds.
			return;
		}

		// The first cancel runs without the exclusive lock, so running points get the signal while
		// in-flight registrations still hold permits.
		cancel();

        // Now, so that we can wait for any active processes to close, we need to ensure that no more processes can be created. To do so we'll
        // get an exclusive global lock to ensure we have the only opportunity for acting on the cancellation points.
		waitAll(false);

		// The preceding waitAll(false) made a single pass, waiting up to the cancel timeout for
		// each point, before taking every permit.
		try {
		    // From here on, registerCancellationPoint and executeExclusiveDatabaseOperation fail
		    // immediately with IllegalStateException.
		    acquireExclusiveGlobalLock();

            // If there is already a stack trace then we know we've already shutdown - nothing to do
            if (mDisposedStackTrace.get() != null) {
                // predisposed also sets this trace, so after predisposed dispose returns here and
                // skips the blocking wait. The finally still clears both maps and releases the
                // permits.
                return;
            }

            // Cancel and wait for any cancellation points that need to be brought down
			cancel();
			// This catches points registered between the first cancel and the exclusive acquire,
			// and repeats until none remain or the shutdown timeout passes.
			waitAll(true);

			// Set that we've completed
			mDisposedStackTrace.set(new RuntimeException());
		}
		catch (InterruptedException theE) {
			// Reset the fact that we're interrupted and let our caller know
			Thread.currentThread().interrupt();

			throw new IllegalStateException(theE);
		}
		finally {
		    // Runs on every exit, including the early return. After the permits are released,
		    // shared acquires succeed again but assertNotDisposed rejects them.
		    mCancellationPoints.clear();
		    mDatabaseSemaphores.clear();
		    releaseExclusiveGlobalLock();
		}
	}

	/**
	 * Each round waits up to the cancel timeout for every point. With block false, only one round
	 * runs. With block true, rounds repeat until no point times out or the shutdown timeout has
	 * elapsed; 0 means no limit. Time is checked only between rounds, so the total can overrun:
	 * with a 60000 ms shutdown timeout and a 30000 ms cancel timeout, one stuck point gives about
	 * two rounds.
	 */
	private void waitAll(boolean block) {
		final boolean checkEndTime = mShutdownTimeoutInMillis > 0;
		final Stopwatch timer = checkEndTime
				? Stopwatch.createStarted()
				: null;

		do {
	        List<CancellationPoint> blocking = new ArrayList<>();
	        for (String theDatabaseName : mCancellationPoints.keySet()) {
	            List<CancellationPoint> aCancellationPoints = mCancellationPoints.get(theDatabaseName);
	            if (aCancellationPoints == null) {
	                continue;
	            }

	            for (CancellationPoint thePoint : aCancellationPoints) {
	                try {
	                    // Only a TimeoutException marks a point as still blocking. Other failures
	                    // are logged and the point counts as done.
	                    thePoint.wait(mCancelTimeoutMs, TimeUnit.MILLISECONDS);
	                }
	                catch (TimeoutException ex) {
	                    blocking.add(thePoint);
	                } catch (Throwable theException) {
	                    // We don't care
	                    LOGGER.info(theException.getMessage(), theException);
	                }
	            }
	        }

	        if (blocking.isEmpty()) {
	            return;
	        }

	        LOGGER.warn("Waiting for remaining '{}' cancellation points: {}", blocking.size(),
	                blocking.stream().map(CancellationPoint::getProcessDescription).collect(Collectors.toSet()));
		}
		while (block && (!checkEndTime || timer.elapsed(TimeUnit.MILLISECONDS) < mShutdownTimeoutInMillis));

        // Reached only when some points are still blocking; with block false, after the single
        // round.
        LOGGER.error("Shutting down despite having remaining cancellation points");
    }

	/**
	 * waitTimeMs is one budget shared by all points, not a per-point limit. With 1000 ms, if the
	 * first point takes 700 ms, the next one gets at most 300 ms.
	 */
	private void waitAll(List<CancellationPoint> aCancellationPoints, final String theProcessDescription,
						 final int waitTimeMs) {
		Preconditions.checkNotNull(aCancellationPoints);
		Stopwatch timer = Stopwatch.createStarted();

		for (CancellationPoint thePoint : aCancellationPoints) {
			try {
				long remain = Duration.ofMillis(waitTimeMs).minus(timer.elapsed()).toMillis();
				// Once the budget is spent, the remaining points are not waited on, and the
				// elapsed check below throws.
				if (remain > 0) {
					thePoint.wait(remain, TimeUnit.MILLISECONDS);
				}
			}
			catch (TimeoutException theE) {
				throw new IllegalStateException("Can't execute process '" + theProcessDescription +
						"' due to current active process " + thePoint);
			} catch (Throwable theException) {
				Throwables.throwIfInstanceOf(theException, RuntimeException.class);

				throw new RuntimeException(theException);
			}
			if (timer.elapsed(TimeUnit.MILLISECONDS) > waitTimeMs) {
				throw new IllegalStateException("Can't execute process '" + theProcessDescription +
						"' due to too many active processes");
			}
		}
	}

	public void wait(String dbname, final String theProcessDescription,
					 final int waitTimeMs) {
		// An unknown database gives an empty list, so this returns at once.
		List<CancellationPoint> cps = mCancellationPoints.getOrDefault(dbname, ImmutableList.of());
		waitAll(cps, theProcessDescription, waitTimeMs);
	}

	@VisibleForTesting
	public int countCancellationPoint(String db) {
		return mCancellationPoints.getOrDefault(db, ImmutableList.of()).size();
	}

	public interface CheckedFunction<T, R> {

		R apply(T theInput) throws Exception;
	}
}
