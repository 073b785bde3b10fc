/*
 * Holds the state shared by value-node providers that read path-query solutions. It stores the int
 * variable of the focus node, the int variable of the value node, and the dictionary that turns
 * solution ids into values. Subclasses also keep the last focus node they looked up.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.drasator.index.dictionary.MappingDictionary;

/**
 * Base of the {@link ValueNodesProvider value node providers} which read the value nodes from the solutions of
 * a path query: the variable of the focus node ($this), the variable of the value node and the dictionary of the
 * ids of the solutions.
 */
abstract class AbstractValueNodesProvider implements ValueNodesProvider {

    /**
     * The variable of the focus node
     */
    protected final int mFocusVar;

    /**
     * The variable of the value node
     */
    protected final int mValueVar;

    /**
     * The dictionary of the ids of the solutions
     */
    protected final MappingDictionary mMappings;

    /**
     * The focus node of the last lookup, -1 before the first one
     */
    protected long mLastFocusNode = -1;

    /**
     * All three are set once here and never change, so one provider always reads the same two
     * variables.
     */
    AbstractValueNodesProvider(final int theFocusVar, final int theValueVar, final MappingDictionary theMappings) {
        mFocusVar = theFocusVar;
        mValueVar = theValueVar;
        mMappings = theMappings;
    }
}
