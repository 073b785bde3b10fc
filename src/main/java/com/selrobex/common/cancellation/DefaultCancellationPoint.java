package com.selrobex.common.cancellation;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.util.concurrent.SettableFuture;

/**
 * Allows to wrap any node in the pipeline with the cancellation point. I.e, some process, that can be stopped in the
 * middle. This cancellation point can be stopped by calling {@link CancellationPoint#cancel()} method.
 */
public final class DefaultCancellationPoint implements CancellationPoint {
  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultCancellationPoint.class);
  private final String mDatabaseName;
  private final String mProcessDescription;
  private final Throwable mThrowable;
  private final SettableFuture<Boolean> mRootFuture;
  private final CancellationManager mCancellationManager;
  private final Function<String, ? extends RuntimeException> mCancellationThrower;
  private final AtomicBoolean mClosed = new AtomicBoolean(false);
  private final AtomicReference<String> mCause = new AtomicReference<>(null);

  DefaultCancellationPoint(String theProcessDescription,
                           CancellationManager theCancellationManager,
                           String theDatabaseName,
                           Function<String, ? extends RuntimeException> theCancellationThrower) {
    mDatabaseName = theDatabaseName;
    mRootFuture = SettableFuture.create();
    mProcessDescription = theProcessDescription;
    mCancellationThrower = theCancellationThrower;
    mCancellationManager = theCancellationManager;
    mThrowable = new RuntimeException("");
  }

  @Override
  @Nullable
  public String getCancellationMessage() {
    String cause = mCause.get();
    if (cause != null) {
      if (cause.isEmpty()) {
        return this.mCancellationThrower.apply(cause).getMessage();
      } else {
        return cause;
      }
    } else {
      return null;
    }
  }

  @Override
  public String getProcessDescription() {
    return mProcessDescription;
  }

  public static Supplier<CancellationPoint> wrap(CancellationPoint theCancellationPoint) {
    return () -> theCancellationPoint;
  }

  @Override
  public void check() {
    if (mCause.get() != null) {
      throw mCancellationThrower.apply(mCause.get());
    }
  }

  @Override
  public boolean isCancelled() {
    return mCause.get() != null;
  }

  @Override
  public void cancel() {
    cancel(mProcessDescription + " has been cancelled");
  }

  @Override
  public void cancel(String theCause) {
    Preconditions.checkNotNull(theCause);
    if (mCause.compareAndSet(null, theCause)) {
      LOGGER.info(theCause);
    }
  }

  @Override
  public void wait(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
    try {
      mRootFuture.get(timeout, unit);
    } catch (TimeoutException theE) {
      LOGGER.warn("This cancellation point hasn't been closed, please report this stack trace to support:", mThrowable);
      throw theE;
    }
  }

  /**
   * After this call, the cancellation point will be no longer listened, so any executed process will be able to
   * run even after the cancellation was initiated.
   */
  @Override
  public void close() {
    if (!mClosed.compareAndSet(false, true)) {
      return;
    }
    try {
      mRootFuture.set(true);
    } finally {
      mCancellationManager.unregisterCancellationPoint(this, mDatabaseName);
    }
  }

  @Override
  public String toString() {
    return mProcessDescription + ". Database: " + mDatabaseName;
  }

  public String getDatabaseName() {
    return mDatabaseName;
  }
}
