package com.selrobex.common.cancellation;

import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * A default stub implementation
 */
public final class DummyCancellationPoint implements CancellationPoint {
  private final AtomicReference<String> mCause = new AtomicReference<>(null);

  @Override
  public String getProcessDescription() {
    return "dummy";
  }

  @Override
  public void check() {
    if (mCause.get() != null) {
      throw new CancellationException(mCause.get());
    }
  }

  @Override
  public boolean isCancelled() {
    return mCause.get() != null;
  }

  @Override
  public void cancel() {
    cancel("Cancelled");
  }

  @Override
  public void cancel(String theCause) {
    Preconditions.checkNotNull(theCause);
    mCause.compareAndSet(null, theCause);
  }

  @Override
  public String getCancellationMessage() {
    return mCause.get();
  }

  @Override
  public void wait(long timeout, TimeUnit unit) {
    // dummy
  }

  @Override
  public void close() {
    // dummy
  }
}
