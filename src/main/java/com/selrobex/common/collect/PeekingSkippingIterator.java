package com.selrobex.common.collect;

import shadow.com.google.common.google.common.collect.PeekingIterator;

/**
 * A {@link SkippingIterator} whose next element can be looked at without moving.
 */
public interface PeekingSkippingIterator<T> extends SkippingIterator<T>, PeekingIterator<T> {
}
