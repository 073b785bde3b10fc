package com.selrobex.memory.structure.sort.iterator;

import com.selrobex.memory.structure.input.TapeElementInput;

/**
 * A multi-input iterator whose elements are tape elements.
 */
public interface GenericMultiInputIterator extends MultiInputIterator {

    /**
     * @return the current element of input theInputId, valid until that input moves on
     */
    TapeElementInput getInput(int theInputId);
}
