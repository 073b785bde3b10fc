/*
 * Extends Iterator with stepping back through hasPrevious and previous.
 */
package com.selrobex.common.collect;

import java.util.Iterator;

/**
 * An iterator that can also move backwards.
 */
public interface BidirectionalIterator<T> extends Iterator<T> {

    boolean hasPrevious();

    T previous();
}
