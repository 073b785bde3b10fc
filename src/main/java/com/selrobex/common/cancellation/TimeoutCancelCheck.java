package com.selrobex.common.cancellation;

import com.selrobex.common.timer.Timer;

/**
 * A {@link CancelCheck} that checks wrapped cancellation check, and also throws an exception if the given {@link Timer}
 * has run out of time. Useful to ensure a process is only run for a maximum amount of time.
 */
public class TimeoutCancelCheck implements CancelCheck {
  private final CancelCheck delegate;
  private final Timer timer;

  public TimeoutCancelCheck(CancelCheck theDelegate, Timer theTimer) {
    this.delegate = theDelegate;
    this.timer = theTimer;
  }

  private boolean isTimeout() {
    // timeout of 0 means a process shouldn't time out
    return this.timer.getElapsed() > this.timer.getTimeout() && this.timer.getTimeout() != 0;
  }

  @Override
  public void check() {
    this.delegate.check();
    this.timer.check();
  }

  @Override
  public boolean isCancelled() {
    return this.delegate.isCancelled() || isTimeout();
  }

  @Override
  public String getCancellationMessage() {
    String message = this.delegate.getCancellationMessage();
    if (message != null) {
      return message;
    }
    return isTimeout() ? "The process timed out" : null;
  }
}
