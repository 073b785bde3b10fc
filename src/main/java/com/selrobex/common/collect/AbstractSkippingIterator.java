package com.selrobex.common.collect;

import com.selrobex.common.base.CloseableIterator;

import java.util.Comparator;
import java.util.NoSuchElementException;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * A bit simplistic implementation of the {@link PeekingSkippingIterator#skipTo(Object)} API. Basically takes a guava-
 * like implementation of the {@link java.util.Iterator} API and implements the rest via setting some properties during
 * the iteration.
 *
 * @param <T> the base iterator's type.
 */
public abstract class AbstractSkippingIterator<T> implements PeekingSkippingIterator<T>, CloseableIterator<T> {
  private State state = State.NOT_READY;
  private T next;

  protected final Comparator<T> mComparator;

  /**
   * Constructs the iterator with a comparator, to be used by the convenience methods.
   *
   * @param theComparator the comparator.
   */
  public AbstractSkippingIterator(Comparator<T> theComparator) {
    assert (theComparator != null);
    mComparator = theComparator;
  }

  @Override
  public Comparator<T> comparator() {
    return mComparator;
  }

  @Override
  public long estimatedSize() {
    return -1L;
  }

  /**
   * Default implementation just throws the unsupported operation exception.
   */
  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  /**
   * To be implemented by subclasses with an iteration. Skipping uses {@link #computeSkipTo(Object)} instead.
   *
   * @return next element in the sequence, or the result of {@link #endOfData()} if the iteration has ended
   */
  protected abstract T computeNext();

  /**
   * To be implemented by subclasses
   *
   * @param theElement the element to be skipped to.
   * @return an element {@code e} so that {@code comparator.compare(e, element) >= 0}. {@code null} if the iteration has ended.
   */
  protected abstract T computeSkipTo(T theElement);

  /**
   * Will call the {@link #computeSkipTo(Object)} and check the return value against the provided bound. If the
   * constraint is not met, the state will be changed to BEYOND_BOUND, so the caller only has to check the {@code state}.
   *
   * @param theElement the element to be skipped to.
   * @param theBound   the upper bound till where to skip.
   * @return same as {@link #computeSkipTo(Object)}
   */
  protected T computeSkipTo(T theElement, T theBound) {
    T result = computeSkipTo(theElement);
    if (!isLessOrEqualThan(result, theBound)) {
      state = State.BEYOND_BOUND;
    }
    return result;
  }

  /**
   * Utility method, which should check the given elements on some upper bound.
   *
   * @param theElement the element
   * @param theBound   the bound.
   * @return {@code true} if the value exists, and it is less or equal to the bound.
   */
  public boolean isLessOrEqualThan(T theElement, T theBound) {
    return theElement != null && (theBound == null || mComparator.compare(theElement, theBound) <= 0);
  }

  /**
   * Returns the next element.
   *
   * @return the next element
   * @throws java.util.NoSuchElementException if the iteration has no more elements.
   */
  @Override
  public final T next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    state = State.NOT_READY;
    return next;
  }

  /**
   * Implementations should call this method whenever the iteration ended.
   *
   * @return {@code null}
   */
  protected final T endOfData() {
    next = null;
    if (state != State.CLOSED) {
      state = State.DONE;
    }
    return null;
  }

  @Override
  public final boolean hasNext() {
    main:
    while (true) {
      switch (state) {
        case DONE:
          return false;
        case CLOSED:
          assertOpen();
          return false;
        case READY:
          return true;
        case BEYOND_BOUND:
        case NOT_READY:
          return tryToComputeNext();
        case LAZY_RESET:
          performReset();
          state = State.NOT_READY;
          continue main;
        default:
          throw new IllegalStateException();
      }
    }
  }

  private boolean tryToComputeNext() {
    next = computeNext();
    switch (state) {
      case DONE:
      case CLOSED:
        return false;
      default: {
        state = State.READY;
        return true;
      }
    }
  }

  private boolean tryToSkip(T theElement, T theBound) {
    next = computeSkipTo(theElement, theBound);
    if (next != null) {
      switch (state) {
        case BEYOND_BOUND:
          state = State.READY;
          return false;
        default: {
          state = State.READY;
          return true;
        }
      }
    }

    if (theBound == null) {
      endOfData();
    } else {
      state = State.NOT_READY;
    }
    return false;
  }

  /**
   * Closes the iterator.
   */
  @Override
  public void close() {
    state = State.CLOSED;
  }

  /**
   * Returns the next element in the iteration, without advancing the iteration.
   *
   * @return the next element in the iteration.
   * @throws java.util.NoSuchElementException if the iteration has no upcoming elements.
   */
  @Override
  public final T peek() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    return next;
  }

  @Override
  public final boolean skipTo(T theElement) {
    return skipTo(theElement, null);
  }

  @Override
  public final boolean skipTo(T theElement, T theBound) {
    assert isLessOrEqualThan(theElement, theBound);

    main:
    while (true) {
      switch (state) {
        case DONE:
          return false;
        case CLOSED:
          assertOpen();
          return false;
        case READY: {
          if (mComparator.compare(next, theElement) >= 0) {
            return isLessOrEqualThan(next, theBound);
          }
          state = State.NOT_READY;
          continue main;
        }
        case NOT_READY: {
          validateSkipTarget(theElement);
          return tryToSkip(theElement, theBound);
        }
        case LAZY_RESET: {
          if (next == null || mComparator.compare(next, theElement) >= 0) {
            performReset();
          }
          state = State.NOT_READY;
          continue main;
        }
        default:
          throw new IllegalStateException();
      }
    }
  }

  /**
   * This is called before skipping to the given target. This is available to the subclasses, so they could
   * check the parameters they need.
   *
   * @param theElement the element that needs to be checked.
   */
  protected void validateSkipTarget(T theElement) {
  }

  /**
   * Will change the state, so the iterator is reset lazily.
   */
  @Override
  public final void reset() {
    assertOpen();
    state = State.LAZY_RESET;
  }

  /**
   * Checks whether the iterator is closed.
   *
   * @return {@code true} if the iterator is closed.
   */
  protected boolean isClosed() {
    return state == State.CLOSED;
  }

  /**
   * Utility assertion method, which throws exception if the iterator is closed.
   *
   * @throws IllegalStateException if iterator is closed.
   */
  protected void assertOpen() {
    Preconditions.checkState(!isClosed(), "The iterator has been closed: " + getClass().getSimpleName());
  }

  /**
   * Sets the state back to not ready, so the next element is computed again.
   */
  protected final void resetState() {
    state = State.NOT_READY;
  }

  /**
   * Will be called during the iterator reset, only when needed.
   */
  protected abstract void performReset();

  private enum State {
    DONE,
    READY,
    NOT_READY,
    CLOSED,
    LAZY_RESET,
    BEYOND_BOUND
  }
}
