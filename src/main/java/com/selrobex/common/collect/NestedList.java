/*
 * Immutable singly linked list in which each node pairs an element with the rest of the list,
 * ending at one shared empty node. Each node stores its size when built, so size() is constant
 * time. concat prepends an iterator's elements onto an existing list, which it shares rather than
 * copies.
 */
package com.selrobex.common.collect;

import java.util.Iterator;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.UnmodifiableIterator;

public class NestedList<T> implements Iterable<T> {

  /**
   * The shared empty node: its null rest gives it size 0, and isNil tests for it by identity.
   */
  private static NestedList<Object> NIL = new NestedList<Object>(null, null);

  private final NestedList<T> rest;
  private final T first;
  private final int size;

  @SuppressWarnings("unchecked")
  public static<T> NestedList<T> nil() {
    return (NestedList<T>) NIL;
  }

  public static<T> NestedList<T> singleton(T element) {
    return new NestedList<T>(element, NestedList.<T>nil());
  }

  public static<T> NestedList<T> create(T first, NestedList<T> rest) {
    Preconditions.checkNotNull(rest);
    return new NestedList<T>(first, rest);
  }

  public static<T> NestedList<T> concat(Iterable<T> begin, NestedList<T> end) {
    return concat(begin.iterator(), end);
  }

  public static<T> NestedList<T> concat(Iterator<T> begin, NestedList<T> end) {
    // Recurses once per element of begin, building the tail first so the elements keep their
    // order; an empty begin returns end itself.
    return (begin.hasNext()) ? create(begin.next(), concat(begin, end))
                             : end;
  }

  private NestedList(T first, NestedList<T> rest) {
    this.first = first;
    this.rest = rest;
    this.size = (rest == null) ? 0 : rest.size + 1;
  }

  public T first() { return first; }

  public NestedList<T> rest() { return rest; }

  public boolean isNil() { return this == NIL; }

  public int size() { return size; }

  @Override
  public Iterator<T> iterator() {
    return new UnmodifiableIterator<T>() {
      private NestedList<T> curr = NestedList.this;

      @Override
      public boolean hasNext() {
        return !curr.isNil();
      }

      @Override
      public T next() {
        T value = curr.first;
        curr = curr.rest;
        return value;
      }
    };
  }

  @Override
  public String toString() {
    return Iterables.toString(this);
  }
}
