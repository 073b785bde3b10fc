/*
 * Base for batch aggregates: it keeps the operator context and, if that context has an execution
 * context, its mapping dictionary. It also holds one shared value inliner that subclasses use to
 * turn IDs into values. close does nothing here.
 */
package com.selrobex.drasator.plan.eval.vector.aggregates;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.ValueInliner;
import com.selrobex.drasator.index.dictionary.ValueInlinerFactory;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.vector.BatchOpContext;

public abstract class AbstractAggregate implements BatchAggregate {

    protected static final ValueInliner INLINER = ValueInlinerFactory.create();

    protected final BatchOpContext mContext;
    protected final MappingDictionary mMappings;

    public AbstractAggregate(BatchOpContext cxt) {
        mContext = cxt;
        ExecutionContext exec = mContext.getExecutionContext();
        // mMappings is left null when the context has no execution context, so later add or getID
        // calls depend on one being present.
        if (exec != null) {
            mMappings = exec.getMappings();
        } else {
            mMappings = null;
        }
    }

    @Override
    public void close() { }
}
