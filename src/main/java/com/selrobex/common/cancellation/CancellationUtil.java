package com.selrobex.common.cancellation;

import com.selrobex.common.util.concurrent.DaemonExecutor;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.util.concurrent.Uninterruptibles;

/**
 * Utility functionality for {@link CancelCheck} executions
 * @see CancelCheck
 */
public class CancellationUtil {
  private static final int MONITOR_INTERVAL_MS = 500;

  public static void monitorAsync(Runnable process, Runnable killer, CancelCheck cancelCheck) {
    monitorAsync(() -> {
      process.run();
      return Optional.empty();
    }, killer, cancelCheck);
  }

  /**
   * Ensures that the given process is constantly checked for cancellation. When cancellation should occur, the provided
   * killer {@link Runnable} is executed.
   *
   * <p>
   * Note that the process and killer may run in separate threads, please make sure not to run shared memory between the
   * two Runnables, or else some guarantee of precise synchronization.
   * </p>
   *
   * @param process    the process to be executed
   * @param killer     the procedure to be executed when cancellation should occur
   * @param cancelCheck the cancellation check, either user- or system-defined
   */
  public static <T> T monitorAsync(Callable<T> process, Runnable killer, CancelCheck cancelCheck) {
    AtomicReference<Throwable> error = new AtomicReference<>(null);
    AtomicReference<T> result = new AtomicReference<>();
    CountDownLatch latch = new CountDownLatch(1);

    DaemonExecutor.get().execute(() -> {
      try {
        result.set(process.call());
      } catch (Throwable e) {
        error.set(e);
      } finally {
        latch.countDown();
      }
    });

    while (!Uninterruptibles.awaitUninterruptibly(latch, MONITOR_INTERVAL_MS, TimeUnit.MILLISECONDS)) {
      cancelCheck.check(err -> {
        killer.run();
      });
    }

    if (error.get() != null) {
      Throwables.throwIfUnchecked(error.get());
      // checked exceptions are wrapped
      throw new RuntimeException(error.get());
    }

    return result.get();
  }

  public static void monitorSync(Runnable process, Runnable killer, CancelCheck cancelCheck) {
    monitorSync(() -> {
      process.run();
      return null;
    }, killer, cancelCheck);
  }

  /**
   * Ensures that the given process is constantly checked for cancellation. When cancellation should occur, the provided
   * killer {@link Runnable} is executed.
   *
   * <p>
   * Note that the process and killer may run in separate threads, please make sure not to run shared memory between the
   * two Runnables, or else some guarantee of precise synchronization.
   * </p>
   *
   * @param process    the process to be executed
   * @param killer     the procedure to be executed when cancellation should occur
   * @param cancelCheck the cancellation check, either user- or system-defined
   */
  public static <T> T monitorSync(Callable<T> process, Runnable killer, CancelCheck cancelCheck) {
    CountDownLatch latch = new CountDownLatch(1);

    DaemonExecutor.get().execute(() -> {
      while (!Uninterruptibles.awaitUninterruptibly(latch, MONITOR_INTERVAL_MS, TimeUnit.MILLISECONDS)) {
        cancelCheck.check(err -> {
          killer.run();
        });
      }
    });

    try {
      return process.call();
    } catch (Exception e) {
      Throwables.throwIfInstanceOf(e, RuntimeException.class);
      // checked exceptions are wrapped
      throw new RuntimeException(e);
    } finally {
      latch.countDown();
    }
  }

}
