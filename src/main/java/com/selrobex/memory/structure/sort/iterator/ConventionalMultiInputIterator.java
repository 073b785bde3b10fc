package com.selrobex.memory.structure.sort.iterator;

import com.selrobex.memory.structure.input.TapeElementInput;

/**
 * A multi-input iterator whose inputs are elements of type T.
 *
 * @param <T> the element input type
 * @param <F> the type of the factory of element inputs
 */
public interface ConventionalMultiInputIterator<T extends TapeElementInput, F> extends MultiInputIterator {

    /**
     * @return the current element of input theInputId
     */
    T getInput(int theInputId);

    /**
     * @return the current element of input theInputId, as an object of its own that stays valid
     * while the other inputs are read
     */
    T createInput(int theInputId, F theTapeElementInputFactory);
}
