package com.selrobex.memory.structure.iterator;

import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.input.TapeElementInput;

/**
 * An addressable iterator of a sorted array: the address is that of an index slot, and next gives
 * the element the slot points to.
 *
 * @param <T> the element input type
 */
public interface ConventionalAddressableTapeIterator<T extends TapeElementInput> extends AddressableTapeIterator, TapeIterator<T> {
}
