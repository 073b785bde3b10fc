package com.selrobex.common.util.concurrent;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>
 * An abstraction around the execution of multiple tasks, allowing for tasks to run concurrently or sequentially
 * </p>
 *
 */
public abstract class ExecutionGroup {

    /**
     * Add the task to be executed
     *
     * @param theTask the task to be executed
     * @return a reference to this
     */
    public ExecutionGroup add(Callable<?> theTask) {
        performAdd(theTask);
        return this;
    }

    /**
     * Add the tasks to be executed
     *
     * @param theTasks the tasks to be executed
     * @return a reference to this
     */
    public ExecutionGroup addAll(Iterator<Callable<?>> theTasks) {
        while (theTasks.hasNext()) {
            performAdd(theTasks.next());
        }
        return this;
    }

    /**
     * Add the tasks to be executed
     *
     * @param theTasks the tasks to be executed
     * @return a reference to this
     */
    public ExecutionGroup addAll(Iterable<Callable<?>> theTasks) {
        for (Callable<?> aTask : theTasks) {
            performAdd(aTask);
        }
        return this;
    }

    /**
     * Add the task to be executed
     *
     * @param theTask the task to be executed
     */
    protected abstract void performAdd(Callable<?> theTask);

    /**
     * Execute the tasks and wait for them to finish.  This method will block until all of the task have been executed.
     * If an error occurs during the execution of any of the tasks, an exception will be thrown indicating this.
     *
     * @throws ExecutionException   thrown if an exception or error occurs during the execution of one of the tasks.
     * @throws InterruptedException thrown if the thread is interrupted during execution
     */
    public abstract void executeAndWait() throws ExecutionException, InterruptedException;

    /**
     * Execute the tasks, waiting for them to finish is optional.  It is recommended to call {@link Future#get} on
     * the return {@link Future}s to ensure that no errors occurred during execution.
     *
     * @return the {@link Future}s for all the execution of the tasks
     * @throws ExecutionException   thrown if an exception or error occurs during the execution of one of the tasks.
     * @throws InterruptedException thrown if the thread is interrupted during execution
     */
    public abstract Iterable<Future<?>> execute() throws ExecutionException, InterruptedException;

    /**
     * Returns true if this execution group is currently executing, false otherwise.
     *
     * @return true if this execution group is currently executing, false otherwise.
     */
    public abstract boolean isExecuting();

    /**
     * Returns a view of this execution group which uses concurrent (multi-thread parallel) execution using
     * the provided executor service to run the tasks.
     *
     * @param theExecutorService the executor service to run the tasks.
     * @return a view of this execution group which uses concurrent (multi-thread parallel) execution using
     * the provided executor service to run the tasks.
     */
    public static ExecutionGroup concurrent(final ExecutorService theExecutorService) {
        // Tasks are submitted when added, so they start running before execute or executeAndWait
        // is called.
        return new ExecutionGroup() {

            private final BlockingQueue<Future<?>> mFutures = new LinkedBlockingQueue<>();

            @Override
            public Iterable<Future<?>> execute() {
                // Returns the live queue, not a copy. executeAndWait drains this same queue, so
                // futures it has already waited on no longer show up here.
                return mFutures;
            }

            @Override
            public void executeAndWait() throws ExecutionException, InterruptedException {
                AtomicReference<Exception> aException = new AtomicReference<>();

                // Each future is removed as it is awaited. A failure does not stop the loop, so
                // every remaining future is still awaited or cancelled, and a second call only
                // sees tasks added since.
                for (Future<?> aFuture; (aFuture = mFutures.poll()) != null; ) {
                    try {
                        aFuture.get();
                    }
                    catch (InterruptedException ie) {
                        // On interrupt, the current task and all still-queued tasks are cancelled.
                        // The loop keeps polling, so the cancelled futures are drained too and add
                        // CancellationExceptions as suppressed errors.
                        aFuture.cancel(true);
                        mFutures.forEach(f -> f.cancel(true));
                        addSuppressed(aException, ie);
                    }
                    catch (Exception e) {
                        addSuppressed(aException, e);
                    }
                }

                // The first failure is the primary exception and later ones are attached as
                // suppressed. Task failures normally arrive wrapped in ExecutionException by
                // Future.get.
                Exception err = aException.get();

                if (err != null) {
                    Throwables.throwIfInstanceOf(err, ExecutionException.class);
                    Throwables.throwIfInstanceOf(err, InterruptedException.class);
                    Throwables.throwIfInstanceOf(err, RuntimeException.class);

                    // Only checked exceptions outside the declared types reach this wrap.
                    throw new RuntimeException(err);
                }
            }

            // The first exception recorded wins and every later one is added to it.
            private void addSuppressed(AtomicReference<Exception> theBase, Exception theNext) {
                if (!theBase.compareAndSet(null, theNext)) {
                    theBase.get().addSuppressed(theNext);
                }
            }

            @Override
            protected void performAdd(Callable<?> theTask) {
                mFutures.add(theExecutorService.submit(theTask));
            }

            @Override
            public boolean isExecuting() {
                // Stays true until executeAndWait has drained the queue, even if every task has
                // already finished.
                return !mFutures.isEmpty();
            }
        };
    }

    /**
     * Returns a view of this execution group which uses sequential (single-thread, non-parallel) execution on the
     * calling thread.
     *
     * @return a view of this execution group which uses sequential (single-thread, non-parallel) execution on the
     * calling thread.
     */
    public static ExecutionGroup sequential() {
        return new ExecutionGroup() {

            private final BlockingQueue<Callable<?>> mTasks = new LinkedBlockingQueue<>();

            @Override
            public Iterable<Future<?>> execute() {
                List<Future<?>> aFutures = Lists.newArrayList();
                for (Callable<?> aTask; (aTask = mTasks.poll()) != null; ) {
                    FutureTask<?> aFuture = new FutureTask<>(aTask);
                    aFuture.run();
                    aFutures.add(aFuture);
                }
                return aFutures;
            }

            @Override
            public void executeAndWait() throws ExecutionException, InterruptedException {
                Exception aException = null;

                // Tasks run one at a time on the calling thread, in the order added, and each is
                // removed before it runs. A failing task does not stop the ones after it.
                for (Callable<?> aTask; (aTask = mTasks.poll()) != null; ) {
                    try {
                        aTask.call();
                    }
                    catch (Exception e) {
                        // Only the most recent failure is kept for rethrowing.
                        aException = e;
                    }
                }

                if (aException != null) {
                    // Task exceptions are rethrown as-is and are not wrapped in ExecutionException
                    // as in the concurrent group. Other checked exceptions become
                    // RuntimeException.
                    Throwables.throwIfInstanceOf(aException, ExecutionException.class);
                    Throwables.throwIfInstanceOf(aException, InterruptedException.class);
                    Throwables.throwIfInstanceOf(aException, RuntimeException.class);

                    throw new RuntimeException(aException);
                }
            }

            @Override
            protected void performAdd(Callable<?> theTask) {
                mTasks.add(theTask);
            }

            @Override
            public boolean isExecuting() {
                // True while tasks remain queued, both before and during executeAndWait.
                return !mTasks.isEmpty();
            }
        };
    }
}
